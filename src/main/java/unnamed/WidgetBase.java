/*
 * Base for framed widgets with a title line. It holds position, size, title text and list scroll
 * state, and gives subclasses hit testing, alignment and painting. A title too wide for the frame
 * is cut to the part from scrollOffset that fits. tick moves that offset at most every
 * tickInterval milliseconds, so the title scrolls like a marquee and pauses two seconds at each
 * end. On touch devices one shared menu icon is loaded and drawn at the right end of the title.
 * layoutLines derives height from areaHeight and totalCount, then centres the widget, places the
 * icon and lays out the title again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public abstract class WidgetBase {
   public int posX;
   public int posY;
   public int width;
   /**
    * Height the widget may take; layoutLines derives height from it.
    */
   public int areaHeight;
   public boolean visible;
   public boolean active = true;
   public String text;
   /**
    * What is actually drawn: the whole text when it fits, otherwise the slice from scrollOffset
    * that fits maxTextWidth.
    */
   public String wrappedText;
   public int scrollOffset;
   public int maxTextWidth;
   public int textWidth;
   /**
    * Static, so every constructor resets it to 3 for all widgets.
    */
   public static int margin;
   public int fontId;
   public int font;
   public int extraSpace;
   /**
    * isHighlighted accepts 2 or 4 and isInteractive accepts 3 or 4, so state 4 counts as both.
    */
   public int state;
   public int height;
   public int scrollPos;  // in item count
   public int scrollEnd;  // in item count, last seen item + 1
   public int visibleCount;
   public int totalCount;
   public WidgetBase parent;
   public KeyMapper2 keys;
   private long lastTick;  // for advanceScroll
   private long tickInterval = 250L;  // only every this period: advance advanceScroll
   public boolean selectable;
   /**
    * True while characters remain past the cut; advanceScroll keeps stepping only while it is set.
    */
   public boolean hasOverflow;
   /**
    * Once true, refresh stops measuring until setText clears it or layoutText is forced.
    */
   public boolean fitsOnLine;
   public boolean iconEnabled = true;
   public static ListItem2 iconImage;
   /**
    * Touch hit box for the menu icon, 16 pixels larger than the image in each direction.
    */
   private Rect iconRect = new Rect();
   public boolean iconShown = true;
   public String filterText;
   public boolean confirmOnSecondTap;
   public boolean autoScroll = true;
   public int hitState;
   public int textX;
   public int textEnd;
   public int textY;

   static {
      CalraRel.classLoaded("dw");
   }

   /**
    * The icon is loaded only when none is cached. The soft-key variant is chosen when the device
    * is both touch and has soft keys. The hit box is sized whenever an image exists, even if this
    * widget does not show it.
    */
   public WidgetBase(KeyMapper2 screen) {
      this.keys = screen;
      margin = 3;
      this.iconShown = Platform.isTouchDevice();
      if (this.iconShown && iconImage == null) {
         int imageId;
         if (Platform.isTouchDevice() && Platform.hasSoftKeys()) {
            imageId = ImageManager.softKeyMenuIconId;
         } else {
            imageId = ImageManager.menuIconId;
         }

         iconImage = ImageManager.getImageEntryById(imageId, false, false);
      }

      if (iconImage != null) {
         this.iconRect.setSize(iconImage.getWidth() + 16, iconImage.getHeight() + 16);
      }

   }

   /**
    * Returns -1 when hidden or inactive. advanceScroll may set lastTick two seconds ahead, which
    * makes the elapsed time negative. Scrolling then resumes only after about 2250 ms (2000 plus
    * the 250 interval).
    */
   public int tick() {
      if (this.visible && this.active) {
         if (System.currentTimeMillis() - this.lastTick >= this.tickInterval) {
            this.lastTick = System.currentTimeMillis();
            this.advanceScroll();
         }

         return 0;
      } else {
         return -1;
      }
   }

   public final void refresh() {
      this.layoutText(false);
   }

   /**
    * When not forced, this does nothing for an empty title or one already marked as fitting.
    * Available width is width minus 6. For ChatPanel it is further reduced by the panel's insets,
    * label width and title shift. Otherwise it loses the menu icon width when the icon is shown.
    */
   public final void layoutText(boolean force) {
      if (force || force || this.hasText() && !this.fitsOnLine) {
         this.maxTextWidth = this.width - 6;
         if (this instanceof ChatPanel) {
            this.maxTextWidth = this.width - 2 - (ChatPanel.narrowInset + ChatPanel.wideInset + ChatPanel.getLabelWidth());
            this.maxTextWidth -= ChatPanel.getTitleShift();
         } else if (this.iconShown) {
            this.maxTextWidth -= iconImage.getWidth();
         }

         this.textWidth = TextRenderer.stringWidth(this.text, this.fontId);
         if (this.textWidth <= this.maxTextWidth) {
            this.wrappedText = this.text;
            this.fitsOnLine = true;
            this.textX = ChatPanel.getTitleLeftInset() + ChatPanel.getTitleShift();
            this.textEnd = this.textX + this.textWidth + 5;
         } else {
            // text too long: cut the visible part starting at scrollOffset
            this.fitsOnLine = false;
            // The loop adds character widths from the slice start until one would exceed
            // maxTextWidth. index then equals the number of characters kept. For example, with
            // maxTextWidth 50 and 6-pixel characters it stops at index 8 (sum 54), keeping 8
            // characters 48 pixels wide. If every character fits, index becomes length and
            // hasOverflow is cleared.
            int lineWidth = 0;
            this.wrappedText = this.text.substring(this.scrollOffset);
            int length = this.wrappedText.length();
            this.hasOverflow = true;
            int index = 0;

            while(true) {
               if (index >= length) {
                  index = -1;
                  break;
               }

               lineWidth += TextRenderer.charWidth(this.wrappedText.charAt(index), this.fontId);
               if (lineWidth > this.maxTextWidth) {
                  break;
               }

               if (index == length - 1) {
                  index = length;
                  this.hasOverflow = false;
                  break;
               }

               ++index;
            }

            // index is -1 only for an empty slice; then wrappedText stays empty and the text
            // bounds keep their old values.
            if (index != -1) {
               this.wrappedText = this.wrappedText.substring(0, index);
               this.textWidth = TextRenderer.stringWidth(this.wrappedText, this.fontId);
               int textStart = ChatPanel.getTitleLeftInset();
               int endInset = ChatPanel.getTitleRightInset();
               this.textX = textStart + ChatPanel.getTitleShift();
               this.textEnd = this.width - endInset;
            }

         }
      }
   }

   /**
    * While characters are still cut off, the title moves one character left. At the end, the
    * offset returns to 0 after a two-second pause, without a refresh. The next step then takes the
    * last branch: it lays the title out again from its start and pauses two more seconds before
    * scrolling again.
    */
   private void advanceScroll() {
      if (this.hasOverflow) {
         ++this.scrollOffset;
         this.refresh();
      } else if (this.scrollOffset > 0) {
         this.lastTick = System.currentTimeMillis() + 2000L;
         this.scrollOffset = 0;
      } else {
         this.refresh();
         this.lastTick = System.currentTimeMillis() + 2000L;
      }

   }

   public final boolean hasText() {
      boolean result = true;
      if (this.text == null) {
         result = false;
      } else if (this.text.length() == 0) {
         result = false;
      }

      return result;
   }

   /**
    * Both title heights are 0 when iconEnabled is false, otherwise the skin's value.
    */
   public final int titleBarHeight() {
      return !this.iconEnabled ? 0 : SkinResources.getFireHeight();
   }

   public final int titleHeight() {
      return !this.iconEnabled ? 0 : SkinResources.getFireHeight();
   }

   public final boolean isHighlighted() {
      boolean result = true;
      if (this.state != 2 && this.state != 4) {
         result = false;
      }

      return result;
   }

   public final boolean isInteractive() {
      boolean result = true;
      if (this.state != 3 && this.state != 4) {
         result = false;
      }

      return result;
   }

   /**
    * Refusing itself as parent keeps a one-step cycle out of the ancestor walk in isWithin.
    */
   public final void setParent(WidgetBase parent) {
      if (parent != this) {
         this.parent = parent;
      }

   }

   public int update() {
      if (this.visible && this.active) {
         return 0;
      } else {
         return -1;
      }
   }

   /**
    * Returns -1 when hidden, inactive or outside the widget. A press in the icon hit box gives 2.
    * A press in the title strip gives 6; that strip starts margin pixels below posY, is
    * titleBarHeight tall, and is tested only when there is text. Any other press inside gives 0.
    */
   public int handlePointerPress(int x, int y) {
      int result = -1;
      if (this.visible && this.active) {
         if (this.contains(x, y)) {
            result = 0;
            if (this.iconShown && this.iconRect.containsPoint(x, y)) {
               result = 2;
            } else if (this.hasText() && Rect.containsPoint(this.posX, this.posY + margin, this.width, this.titleBarHeight(), x, y)) {
               result = 6;
               return result;
            }
         }

         return result;
      } else {
         return result;
      }
   }

   /**
    * Clamps the first visible row so a full window fits. Past the end, it wraps to 0 or pins to
    * totalCount - visibleCount, and it is never below 0. Example: totalCount 12, visibleCount 5,
    * position 10 gives scrollPos 7 and scrollEnd 12; with wrap it gives 0 and 5.
    */
   public final void setScrollPosition(int position, boolean wrap) {
      this.scrollPos = position;
      if (this.scrollPos + this.visibleCount > this.totalCount) {
         if (wrap) {
            this.scrollPos = 0;
         } else {
            this.scrollPos = this.totalCount - this.visibleCount;
         }
      }

      if (this.scrollPos < 0) {
         this.scrollPos = 0;
      }

      this.scrollEnd = this.scrollPos + this.visibleCount;
      if (this.scrollEnd > this.totalCount) {
         this.scrollEnd = this.totalCount;
      }

   }

   /**
    * Fills values in place as a chain. The first entry comes from base and Platform.seedFactor.
    * Each later entry comes from base, its index and the previous entry. Each product is cut to
    * int. The returned number comes from StringUtil.randomBetween and does not depend on the
    * array.
    */
   public static int generateSeed(int[] values, long base) {
      values[0] = (int)((base + base + (long)Platform.seedFactor) * base);

      for(int index = 1; index < values.length; ++index) {
         values[index] = (int)((base + (long)index + (long)values[index - 1]) * base);
      }

      return StringUtil.randomBetween(10000, 1000000);
   }

   public int paint(Graphics graphics) {
      return this.paintFrame(graphics, false);
   }

   /**
    * Returns -1 when hidden, 1 when the title was drawn, else 0. ChatPanel skips the rounded frame
    * and panel background.
    */
   public int paintFrame(Graphics graphics, boolean skipText) {
      if (!this.visible) {
         return -1;
      } else {
         if (!(this instanceof ChatPanel)) {
            Rect.fillRoundRect(graphics, this.posX, this.posY, this.width, this.height, 15, 15, SkinResources.COLOR_FRAME);
            SkinResources.drawPanelWithState(graphics, this.posX, this.posY, this.width, this.height, 0, this.iconEnabled);
         }

         if (this.iconEnabled && !skipText) {
            this.paintText(graphics);
            return 1;
         }

         return 0;
      }
   }

   /**
    * A fitting title is drawn at the middle of the text area (posX + 5 + maxTextWidth / 2) with
    * anchor 1. A cut one is drawn at posX + 5 with anchor 0. ChatPanel uses textX with anchor 0 in
    * both cases. With offset -3, the icon is centred 3 pixels right of and 3 pixels above the
    * centre of a title-height square at the right end.
    */
   public final void paintText(Graphics graphics) {
      if (this.text != null) {
         this.textY = this.posY + getTextOffsetY();
         if (this.fitsOnLine) {
            int anchor = 1;
            int x = this.posX + 5 + this.maxTextWidth / 2;
            if (this instanceof ChatPanel) {
               x = this.textX;
               anchor = 0;
            }

            TextRenderer.drawString(graphics, this.wrappedText, x, this.textY, anchor, this.fontId);
         } else {
            int x = this.posX + 5;
            if (this instanceof ChatPanel) {
               x = this.textX;
            }

            TextRenderer.drawString(graphics, this.wrappedText, x, this.textY, 0, this.fontId);
         }
      }

      if (this.iconShown) {
         int offset = getIconOffset();
         iconImage.paint(graphics, this.posX + this.width - this.titleBarHeight() / 2 - offset, this.posY + this.titleBarHeight() / 2 + offset, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   public static int getTextOffsetY() {
      return 1;
   }

   public static int getIconOffset() {
      return -3;
   }

   public void setFont(int fontId, int colorId) {
      this.fontId = fontId;
      this.font = colorId;
      TextRenderer.stringWidth("23:00", this.fontId);
   }

   /**
    * Restarts the title from its first character; per tick, the first scroll step comes after
    * about 2250 ms.
    */
   public final void show() {
      this.visible = true;
      this.scrollOffset = 0;
      this.refresh();
      this.lastTick = System.currentTimeMillis() + 2000L;
   }

   /**
    * Only state 2 falls back to 0; other states survive hiding.
    */
   public final void hide() {
      this.visible = false;
      if (this.state == 2) {
         this.state = 0;
      }

   }

   /**
    * Clearing fitsOnLine makes refresh measure the new text again from offset 0.
    */
   public final void setText(String text) {
      this.text = TextWrapper.normalize(text);
      this.wrappedText = this.text;
      this.scrollOffset = 0;
      this.fitsOnLine = false;
      this.refresh();
   }

   public void setLocation(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public final void setSize(int width, int areaWidth) {
      this.width = width;
      this.areaHeight = areaWidth;
      // Height is set equal to areaHeight; layoutLines later reduces it to the rows that fit.
      this.height = this.areaHeight;
   }

   public void setBounds(int x, int y, int width, int areaWidth) {
      this.setSize(width, areaWidth);
      this.setLocation(x, y);
   }

   public final int getBottom() {
      return this.posY + this.height;
   }

   public final boolean contains(int x, int y) {
      return Rect.containsPoint(this.posX, this.posY, this.width, this.height, x, y);
   }

   public final int distanceY(int y) {
      return Rect.difference(this.posY, y);
   }

   public final int distanceFromBottom(int y) {
      return Rect.adjust(this.posY, this.areaHeight, y);
   }

   public final boolean intersects(Rect rect) {
      return Rect.intersectsRect(this.posX, this.posY, this.width, this.height, rect);
   }

   /**
    * Anchor 1 centres the widget on the point. 2 puts its top-right corner there, 3 its
    * bottom-left and 4 its bottom-right. Any other value puts the top-left corner there.
    */
   public final void alignTo(int x, int y, int anchor) {
      switch(anchor) {
      case 1:
         this.posX = x - this.width / 2;
         this.posY = y - this.height / 2;
         return;
      case 2:
         this.posX = x - this.width;
         this.posY = y;
         return;
      case 3:
         this.posX = x;
         this.posY = y - this.height;
         return;
      case 4:
         this.posX = x - this.width;
         this.posY = y - this.height;
         return;
      default:
         this.posX = x;
         this.posY = y;
      }
   }

   public final void centerOnScreen() {
      int centerY = Platform.getCenterY(this);
      this.alignTo(Platform.screenWidth / 2, centerY, 1);
   }

   /**
    * lineHeight 0 falls back to 16. visibleCount keeps every row the area allows even when there
    * are fewer items. setScrollPosition then clamps scrollPos to 0 for such short lists.
    */
   public final void layoutLines(int lineHeight, int top, int bottom) {
      int fixedHeight = top + bottom + this.titleBarHeight();
      if (lineHeight == 0) {
         lineHeight = 16;
      }

      // For example, areaHeight 200, fixed 40, line 16 gives 10 visible rows; height uses only as
      // many rows as there are items.
      int lines = (this.areaHeight - fixedHeight) / lineHeight;
      this.visibleCount = lines;
      lines = Math.min(lines, this.totalCount);
      this.height = fixedHeight + lines * lineHeight;
      this.centerOnScreen();
      this.layoutIcon();
      this.layoutText(true);
   }

   /**
    * inset is half the width difference between hit box and image, so the image is centred in the
    * box. gap is 3 on touch devices and margin otherwise.
    */
   public final void layoutIcon() {
      if (this.iconShown) {
         int inset = (this.iconRect.getWidth2() - iconImage.getWidth()) / 2;
         int gap = Platform.isTouchDevice() ? 3 : margin;
         this.iconRect.setPosition(this.posX + this.width - this.iconRect.getWidth2() - gap + inset, this.posY + gap - inset);
      }
   }

   public final boolean matchesFilter(String query) {
      return StringUtil.sameText(query, this.filterText);
   }

   /**
    * True for the widget itself or for any ancestor reached through parent links.
    */
   public final boolean isWithin(WidgetBase widget) {
      if (this == widget) {
         return true;
      } else {
         for(WidgetBase ancestor = this.parent; ancestor != null; ancestor = ancestor.parent) {
            if (ancestor == widget) {
               return true;
            }
         }

         return false;
      }
   }

   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("dw");
   }

   /**
    * Clearing the shared icon makes the next touch-device constructor load it again.
    */
   public static void staticSuperCleaningRoutine() {
      margin = 0;
      iconImage = null;
   }
}
