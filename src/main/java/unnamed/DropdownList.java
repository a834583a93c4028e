/*
 * Shows a ChoiceItem's options as a pop-up list placed just below or just above the item, and
 * tracks a highlighted row and a first visible row. When the user confirms, it writes the
 * highlighted index back to the item. open must run first, because it sets the row height, the
 * window size, the bounds and the starting selection that every other call reads. Key moves shift
 * the highlight and scroll the window after it, while scrolling shifts the window and drags the
 * highlight along. A pointer press goes through dragTo, which records a focus state on the shared
 * Fonts host, and handleRelease reads that state to decide whether to commit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import galaxy.Midlet;
import calrarel.CalraRel;

public final class DropdownList {
   /**
    * Index of the highlighted item, kept inside the visible window by clampSelection and
    * clampScroll.
    */
   private int selected;
   /**
    * Index of the item drawn in the first visible row.
    */
   private int top;
   private int visibleRows;
   private int itemCount;
   private ChoiceItem menu;
   public boolean active;
   private final Rect bounds;
   private Fonts host;
   private TextWrapper font;
   public int rowHeight;
   public ScrollBar2 scrollBar;

   static {
      CalraRel.classLoaded("bx");
   }

   public DropdownList(final Fonts owner) {
      super();
      bounds = new Rect();
      host = owner;
      this.scrollBar = new ScrollBar2();
   }

   /**
    * Rows are 30 pixels tall on touch devices and one font line tall otherwise.
    */
   public final void open(final ChoiceItem choice, final TextWrapper textFont) {
      if (Platform.isTouchDevice()) {
         this.rowHeight = 30;
      } else {
         this.rowHeight = textFont.getLineHeight();
      }

      this.menu = choice;
      this.itemCount = this.menu.items.length;
      this.font = textFont;
      int listY = choice.bounds.getBottom();
      int fullHeight = this.rowHeight * this.itemCount;
      // Room above is measured from the title bar height down to the item, and room below from the
      // item down to 20 pixels above the screen bottom.
      int spaceTop = choice.bounds.getY() - Fonts.barHeight;
      int spaceBottom = Platform.screenHeight - 20 - choice.bounds.getBottom();
      Midlet.sout("spaceBottom = " + spaceBottom);
      int space;
      boolean expandDown;
      // Opens upward only when the rows don't all fit below and there is more room above. Example:
      // rowHeight 20 and 12 items need 240; with 100 below and 180 above, the list goes up with 9
      // rows, is 180 high and ends at the item's top.
      if (spaceBottom < fullHeight && spaceBottom < spaceTop) {
         space = spaceTop;
         expandDown = false;
         Midlet.sout("expand up");
      } else {
         space = spaceBottom;
         expandDown = true;
         Midlet.sout("expand down");
      }

      // Only whole rows fit, and never more rows than there are items.
      this.visibleRows = space / this.rowHeight;
      this.visibleRows = Math.min(this.visibleRows, this.itemCount);
      int listHeight = this.visibleRows * this.rowHeight;
      if (!expandDown) {
         listY = choice.bounds.getY() - listHeight;
      }

      int listWidth = choice.bounds.getWidth2() - 4;
      int listX = choice.bounds.getX();
      this.bounds.setPosition(listX, listY);
      this.bounds.setSize(listWidth, listHeight);
      this.selected = choice.selectedIndex;
      // The window starts at the selection and clampScroll pulls it back. With 12 items, 9 visible
      // rows and selection 11, top becomes 3, so row 11 is the last one shown.
      this.top = this.selected;
      this.active = true;
      // The scroll bar sits at the list's right edge, one pixel inside its top and bottom.
      int barX = this.bounds.getRight() - ScrollBar2.getThumbWidth();
      this.scrollBar.setBounds(barX, this.bounds.getY() + 1, listHeight - 2);
      this.scrollBar.setExtent(this.visibleRows, this.itemCount);
      this.clampScroll();
   }

   public final boolean isPointInside(final int x, final int y) {
      return this.bounds.containsPoint(x, y);
   }

   public final void close() {
      this.menu = null;
      this.active = false;
   }

   /**
    * The row is found from the window top plus the number of whole rows between the list's top
    * edge and the point.
    */
   public final void dragTo(final int x, final int y) {
      // focusState is -1 outside the list, 0 when the press moved the selection, and 1 when it hit
      // the row already selected.
      this.host.focusState = -1;
      if (this.bounds.containsPoint(x, y)) {
         int offsetY = y - this.bounds.getY();
         int previous = this.selected;
         this.selected = this.top + offsetY / this.rowHeight;
         this.host.focusState = 0;
         if (this.selected == previous) {
            this.host.focusState = 1;
         }

      }
   }

   public final boolean isPointOver(final int x, final int y) {
      return this.bounds.containsPoint(x, y);
   }

   /**
    * Commits only after a press inside the list. While the host has focus locked, only a press on
    * the row that was already highlighted commits, so the first tap just moves the highlight.
    */
   public final void handleRelease() {
      if (this.host.focusState >= 0) {
         if (!this.host.focusLocked || this.host.focusState >= 1) {
            this.confirm();
         }
      }
   }

   public final void confirm() {
      this.menu.setSelectedIndex(this.selected);
      this.close();
   }

   /**
    * Only the sign matters: each call scrolls one row, and zero does nothing.
    */
   public final void scrollBy(final int direction) {
      if (direction > 0) {
         this.scrollDown();
      } else if (direction < 0) {
         this.scrollUp();
      }
   }

   private void scrollUp() {
      --this.top;
      this.clampScroll();
   }

   private void scrollDown() {
      ++this.top;
      this.clampScroll();
   }

   public final void selectPrevious() {
      --this.selected;
      this.clampSelection();
   }

   public final void selectNext() {
      ++this.selected;
      this.clampSelection();
   }

   /**
    * Clamps the highlight to a valid index, then scrolls just enough to keep it visible.
    */
   private void clampSelection() {
      if (this.selected < 0) {
         this.selected = 0;
      } else if (this.selected >= this.itemCount) {
         this.selected = this.itemCount - 1;
      }

      if (this.selected < this.top) {
         this.top = this.selected;
      } else if (this.selected >= this.top + this.visibleRows) {
         this.top = this.selected - this.visibleRows + 1;
      }

      this.scrollBar.syncOffset(this.top);
   }

   /**
    * Works in the opposite order to clampSelection: it clamps the window to the item range first,
    * then pulls the highlight into the window.
    */
   private void clampScroll() {
      if (this.top < 0) {
         this.top = 0;
      } else if (this.top + this.visibleRows >= this.itemCount) {
         this.top = this.itemCount - this.visibleRows;
      }

      if (this.selected < this.top) {
         this.selected = this.top;
      } else if (this.selected >= this.top + this.visibleRows) {
         this.selected = this.top + this.visibleRows - 1;
      }

      this.scrollBar.syncOffset(this.top);
   }

   public final void paint(final Graphics g) {
      if (this.active) {
         final int end = this.top + this.visibleRows;
         final int listY = this.bounds.getY();
         final int listX = this.bounds.getX();
         // The highlight bar stops short of the scroll bar thumb.
         final int highlightWidth = this.bounds.getWidth2() - ScrollBar2.getThumbWidth();
         this.bounds.fillRect(g, 0xa0a0a0);
         // The width is narrowed by 7 while the clip is set from it and restored after the rows
         // are drawn; both changes must stay paired or the bounds shrink on every paint.
         this.bounds.width = this.bounds.getWidth2() - 7;
         this.bounds.saveClip(g);
         final String[] items = this.menu.items;
         final int textX = listX + 2;
         int rowY = listY - 1;

         for(int row = this.top; row < end; ++row) {
            if (row == this.selected) {
               g.setColor(SkinResources.COLOR_CHAT_BACKGROUND);
               g.fillRect(listX, rowY, highlightWidth, this.rowHeight);
            }

            this.font.drawString(g, items[row], textX, rowY, 0);
            rowY += this.rowHeight;
         }

         StringUtil.restoreClip(g);
         this.bounds.width = this.bounds.getWidth2() + 7;
         this.scrollBar.paint(g);
      }
   }

   /**
    * Repeats the static initializer's call.
    */
   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("bx");
   }

   /**
    * The class has no static fields, so there is nothing to reset.
    */
   public static void staticSuperCleaningRoutine() {
   }
}
