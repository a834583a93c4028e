package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * Base for the lists, pickers and panels driven by a KeyMapper: position, size, one title line that
 * scrolls sideways when too wide, an optional menu icon in the corner, and list scrolling counted in
 * items.
 */
public abstract class Widget {
   public int posX;
   public int posY;
   public int width;
   public int height;  // the height given to setSize
   public int drawHeight;  // the height drawn; setLayout cuts it down to the rows that fit
   public boolean visible;
   public boolean active = true;
   public String text;
   public String wrappedText;
   public int titleOffset;  // first title character shown while the title scrolls
   public int maxTextWidth;
   public int textWidth;
   public static int margin;
   public int fontId;  // title font
   public int font;  // font of the rows
   public int result;
   public int firstVisible;  // in item count
   public int visibleEnd;  // in item count, last seen item + 1
   public int visibleCount;
   public int itemCount;
   public KeyMapper keys;
   private long lastTick;  // for advanceScroll
   private long tickInterval = 250L;  // only every this period: advance advanceScroll
   public boolean selectable;
   public boolean hasOverflow;
   public boolean fitsOnLine;
   public boolean iconEnabled = true;
   public static CachedImage iconImage;
   private Rect2 iconRect = new Rect2();
   public boolean iconShown = true;
   public boolean confirmOnSecondTap;
   public int hitState;
   public int textX;
   public int textEnd;
   public int textY;

   static {
      CalraRel.classLoaded("cs");
   }

   public Widget(KeyMapper keys) {
      this.keys = keys;
      // Margin is static, so every instance resets it to 3 for all widgets.
      margin = 3;
      this.iconShown = Platform.isTouchDevice();
      // The icon image is shared and loaded once, on first construction with icons enabled.
      if (this.iconShown && iconImage == null) {
         int imageId;
         if (Platform.isTouchDevice() && Platform.hasSoftKeys()) {
            imageId = ResourceManager.softKeyMenuIconId;
         } else {
            imageId = ResourceManager.menuIconId;
         }

         iconImage = ResourceManager.getImageEntry(imageId, false, false);
      }

      // Sized whenever the shared image exists, even for a widget whose icon is hidden.
      if (iconImage != null) {
         // The hit rectangle is 16 px larger than the image: an 8 px touch border on each side.
         this.iconRect.setSize(iconImage.getWidth() + 16, iconImage.getHeight() + 16);
      }

   }

   /**
    * Returns 0 while visible and active, else -1, whether or not the title moved.
    */
   public int tick() {
      if (this.visible && this.active) {
         // The title advances at most once per tickInterval; lastTick set in the future makes a
         // pause.
         if (System.currentTimeMillis() - this.lastTick >= this.tickInterval) {
            this.lastTick = System.currentTimeMillis();
            this.advanceScroll();
         }

         return 0;
      } else {
         return -1;
      }
   }

   /**
    * With force false, a title that already fits is left as laid out.
    */
   private void refreshTitle() {
      this.layoutText(false);
   }

   public final void layoutText(boolean force) {
      // Text that already fits is not measured again.
      if (force || this.hasText() && !this.fitsOnLine) {
         // 6 px of horizontal padding; the icon, or the chat log's corners and count label, are
         // taken off as well.
         this.maxTextWidth = this.width - 6;
         if (this instanceof ChatLog) {
            this.maxTextWidth = this.width - 2 - (ChatLog.narrowInset + ChatLog.wideInset + ChatLog.getLabelWidth());
            this.maxTextWidth -= ChatLog.getTitleShift();
         } else if (this.iconShown) {
            this.maxTextWidth -= iconImage.getWidth();
         }

         this.textWidth = TextRenderer.stringWidth(this.text, this.fontId);
         if (this.textWidth <= this.maxTextWidth) {
            this.wrappedText = this.text;
            this.fitsOnLine = true;
            this.textX = ChatLog.getTitleLeftInset() + ChatLog.getTitleShift();
            // Ends 5 px beyond the title: textX 10 and a 60 px title give textEnd 75.
            this.textEnd = this.textX + this.textWidth + 5;
         } else {
            // Too long: cut the visible part starting at titleOffset.
            this.fitsOnLine = false;
            int lineWidth = 0;
            // titleOffset counts characters, so the shown part starts that many characters into
            // the title.
            this.wrappedText = this.text.substring(this.titleOffset);
            int length = this.wrappedText.length();
            this.hasOverflow = true;
            int index = 0;

            while(true) {
               if (index >= length) {
                  // Empty from titleOffset on: the text and positions keep their previous values.
                  index = -1;
                  break;
               }

               lineWidth += TextRenderer.charWidth(this.wrappedText.charAt(index), this.fontId);
               if (lineWidth > this.maxTextWidth) {
                  break;
               }

               if (index == length - 1) {
                  // The whole tail fits: scrolling stops, and advanceScroll then pauses and
                  // rewinds.
                  index = length;
                  this.hasOverflow = false;
                  break;
               }

               ++index;
            }

            if (index != -1) {
               // Keeps the characters before the first one that overflowed.
               this.wrappedText = this.wrappedText.substring(0, index);
               this.textWidth = TextRenderer.stringWidth(this.wrappedText, this.fontId);
               this.textX = ChatLog.getTitleLeftInset() + ChatLog.getTitleShift();
               // A scrolling title runs to the right inset instead of ending just after the text.
               this.textEnd = this.width - ChatLog.getTitleRightInset();
            }

         }
      }
   }

   /**
    * Called from tick: steps one character while the tail overflows, then rewinds to 0 with a 2 s
    * hold.
    */
   private void advanceScroll() {
      if (this.hasOverflow) {
         ++this.titleOffset;
         this.refreshTitle();
      } else if (this.titleOffset > 0) {
         // After the end is reached: rewind to the start, and wait 2 s before the next step.
         this.lastTick = System.currentTimeMillis() + 2000L;
         this.titleOffset = 0;
      } else {
         this.refreshTitle();
         // At the start: lay out again, then hold 2 s before scrolling starts.
         this.lastTick = System.currentTimeMillis() + 2000L;
      }

   }

   public final boolean hasText() {
      return this.text != null && this.text.length() != 0;
   }

   /**
    * Without the icon bar there is no title strip, so handlePointer never reports 6 and setLayout
    * gives that height to rows.
    */
   public final int titleHeight() {
      return !this.iconEnabled ? 0 : GuiSkin.getBarOffset();
   }

   public final boolean isHighlighted() {
      // Results 2 and 4 count as highlighted; 3 and 4 as interactive, so 4 is both.
      return this.result == 2 || this.result == 4;
   }

   public final boolean isInteractive() {
      return this.result == 3 || this.result == 4;
   }

   public int processKeys() {
      if (this.visible && this.active) {
         return 0;
      } else {
         return -1;
      }
   }

   public int handlePointer(int x, int y) {
      int result = -1;
      if (this.visible && this.active) {
         if (this.contains(x, y)) {
            result = 0;
            // 2 for the icon, 6 for the title strip under the top margin, 0 for elsewhere inside,
            // and -1 outside or when hidden.
            if (this.iconShown && this.iconRect.contains(x, y)) {
               result = 2;
            } else if (this.hasText() && Rect2.containsPoint(this.posX, this.posY + margin, this.width, this.titleHeight(), x, y)) {
               result = 6;
            }
         }
      }

      return result;
   }

   public final void scrollTo(int position, boolean wrap) {
      // For example, 10 items, 4 visible, position 8: 8 + 4 passes 10, so firstVisible becomes 6
      // (0 with wrap) and visibleEnd 10 (4 with wrap). With 3 items the clamp gives 0 and
      // visibleEnd 3.
      this.firstVisible = position;
      // Past the end, wrap goes back to 0 and otherwise clamps so the last page is full; the clamp
      // to 0 below handles lists shorter than visibleCount.
      if (this.firstVisible + this.visibleCount > this.itemCount) {
         if (wrap) {
            this.firstVisible = 0;
         } else {
            this.firstVisible = this.itemCount - this.visibleCount;
         }
      }

      if (this.firstVisible < 0) {
         this.firstVisible = 0;
      }

      this.visibleEnd = this.firstVisible + this.visibleCount;
      if (this.visibleEnd > this.itemCount) {
         this.visibleEnd = this.itemCount;
      }

   }

   public int paint(Graphics graphics) {
      return this.paintFrame(graphics, false);
   }

   public int paintFrame(Graphics graphics, boolean skipText) {
      if (!this.visible) {
         return -1;
      } else {
         // The chat log draws its own frame from skin images.
         if (!(this instanceof ChatLog)) {
            // Corners of 15 px; drawHeight, not height, so the frame ends below the last row that
            // holds items.
            Rect2.fillRoundedRect(graphics, this.posX, this.posY, this.width, this.drawHeight, 15, 15, GuiSkin.colorChatBackground);
            GuiSkin.drawFrameEx(graphics, this.posX, this.posY, this.width, this.drawHeight, 0, this.iconEnabled);
         }

         // 1 when the title was painted, 0 for the frame only, and -1 when hidden.
         if (this.iconEnabled && !skipText) {
            this.paintText(graphics);
            return 1;
         }

         return 0;
      }
   }

   public final void paintText(Graphics graphics) {
      if (this.text != null) {
         this.textY = this.posY + 1;
         if (this.fitsOnLine) {
            // A title that fits is centred over the text area; a scrolling one is left-aligned.
            int anchor = 1;
            // Anchor 1 centres across: maxTextWidth 100 puts the centre at posX + 55.
            int x = this.posX + 5 + this.maxTextWidth / 2;
            if (this instanceof ChatLog) {
               x = this.textX;
               anchor = 0;
            }

            TextRenderer.drawString(graphics, this.wrappedText, x, this.textY, anchor, this.fontId);
         } else {
            int x = this.posX + 5;
            if (this instanceof ChatLog) {
               x = this.textX;
            }

            TextRenderer.drawString(graphics, this.wrappedText, x, this.textY, 0, this.fontId);
         }
      }

      if (this.iconShown) {
         int offset = getIconOffset();
         // With offset -3 the icon sits 3 px right of and 3 px above the centre of the bar's
         // right-hand square.
         iconImage.draw(graphics, this.posX + this.width - this.titleHeight() / 2 - offset, this.posY + this.titleHeight() / 2 + offset, Graphics.HCENTER | Graphics.VCENTER);
      }

   }

   public static int getIconOffset() {
      return -3;
   }

   public void setFont(int fontId, int font) {
      this.fontId = fontId;
      this.font = font;
   }

   public final void show() {
      this.visible = true;
      this.titleOffset = 0;
      this.refreshTitle();
      // A freshly shown widget holds still 2 s before the title starts scrolling.
      this.lastTick = System.currentTimeMillis() + 2000L;
   }

   public final void hide() {
      this.visible = false;
      // Only result 2 is cleared; 4, both highlighted and interactive, survives hiding.
      if (this.result == 2) {
         this.result = 0;
      }

   }

   public final void setTitle(String text) {
      // WordWrapFont.normalize needs TextRenderer.init to have run first.
      this.text = WordWrapFont.normalize(text);
      this.wrappedText = this.text;
      this.titleOffset = 0;
      // Clearing fitsOnLine makes refresh lay out the new title.
      this.fitsOnLine = false;
      this.refreshTitle();
   }

   public void setLocation(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public void setSize(int width, int height) {
      this.width = width;
      this.height = height;
      // setLayout later cuts the drawn height down to the rows that fit.
      this.drawHeight = this.height;
   }

   public void layout(int x, int y, int width, int height) {
      this.setSize(width, height);
      this.setLocation(x, y);
   }

   public boolean contains(int x, int y) {
      return Rect2.containsPoint(this.posX, this.posY, this.width, this.drawHeight, x, y);
   }

   /**
    * Anchors: 1 centre, 2 top right, 3 bottom left, 4 bottom right, anything else top left; all
    * use drawHeight, not height.
    */
   public final void alignTo(int x, int y, int anchor) {
      switch(anchor) {
      case 1:
         this.posX = x - this.width / 2;
         this.posY = y - this.drawHeight / 2;
         return;
      case 2:
         this.posX = x - this.width;
         this.posY = y;
         return;
      case 3:
         this.posX = x;
         this.posY = y - this.drawHeight;
         return;
      case 4:
         this.posX = x - this.width;
         this.posY = y - this.drawHeight;
         return;
      default:
         this.posX = x;
         this.posY = y;
      }
   }

   public final void centerVertically() {
      this.alignTo(Platform.screenWidth / 2, Platform.getCenterY(this), 1);
   }

   public final void setLayout(int lineHeight, int top, int bottom) {
      int fixedHeight = top + bottom + this.titleHeight();
      if (lineHeight == 0) {
         // 16 px per line when none is known, to avoid a division by zero.
         lineHeight = 16;
      }

      // For example, height 200, fixed 40 and lines of 16 give 10 visible rows; the drawn height
      // uses only as many rows as there are items.
      int lines = (this.height - fixedHeight) / lineHeight;
      // visibleCount keeps the full row count even when fewer items exist; only the drawn height
      // shrinks.
      this.visibleCount = lines;
      lines = Math.min(lines, this.itemCount);
      this.drawHeight = fixedHeight + lines * lineHeight;
      // Order matters: centring needs the new drawHeight, placeIcon the new position, and
      // layoutText(true) re-measures for the current width even if the title fitted before.
      this.centerVertically();
      this.placeIcon();
      this.layoutText(true);
   }

   public final void placeIcon() {
      if (this.iconShown) {
         // The image is centred in the larger touch rectangle, which so sits half the extra size
         // beyond the image edge.
         int inset = (this.iconRect.getWidth() - iconImage.getWidth()) / 2;
         int gap = Platform.isTouchDevice() ? 3 : margin;
         // For example, posX 0, width 200, a 20 px image in a 36 px rectangle and gap 3: inset 8
         // and rectangle x 169, so the image's right edge is 3 px from the widget edge; y is posY
         // - 5, putting the image top at posY + 3.
         this.iconRect.setPosition(this.posX + this.width - this.iconRect.getWidth() - gap + inset, this.posY + gap - inset);
      }
   }

   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("cs");
   }

   /**
    * Clears the shared image; the next constructor with icons shown loads it again.
    */
   public static void staticSuperCleaningRoutine() {
      margin = 0;
      iconImage = null;
   }
}
