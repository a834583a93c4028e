/*
 * A node of a layout tree: it owns a growable array of child groups and a bounding rectangle, and
 * it positions, aligns, hit-tests and paints its children recursively. layout flows the children
 * left to right into lines within a width. A line closes on overflow, on a sized label or at the
 * last child; the line is then shifted for horizontal alignment, and fitHeight aligns its members
 * vertically. moveBy carries a whole subtree along, and both alignment passes move children this
 * way. paint culls children against the browser viewport when this group is the browser's current
 * one.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import galaxy.Midlet;
import calrarel.CalraRel;

public class LayoutGroup {
   /**
    * Horizontal alignment: 1 centers, 2 aligns right, and any other value leaves content at the
    * left.
    */
   public int align;
   public int backColor;

   public boolean bordered;
   public LayoutGroup[] children;
   public int childCount;
   public int borderColor;
   public final Rect bounds;
   public int fixedWidth;
   public boolean filled;
   public LayoutGroup parent;
   public int valign;
   public int weight;
   public final Fonts host;
   /**
    * The host browser's viewport, stored by paint and shared by every group.
    */
   private static Rect visibleArea;

   static {
      CalraRel.classLoaded("bw");
   }

   public LayoutGroup(final Fonts owner) {
      super();
      bounds = new Rect();
      host = owner;
      childCount = 0;
      borderColor = 0;
      backColor = 0xffffff;
      filled = false;
      bordered = false;
      align = 0;
      valign = 0;
   }

   public final void setAlignment(final int alignment) {
      for(int index = 0; index < this.childCount; ++index) {
         this.children[index].setAlignment(alignment);
      }

      this.align = alignment;
   }

   /**
    * Re-aligns children that are already placed, row by row. A child whose x lies left of the
    * row's running extent starts a new row: the finished row is shifted by an offset taken from
    * width minus the summed content widths, and the child is handled again. For example, width 200
    * and a row width of 120 give an offset of 40 for centering and 80 for right alignment.
    */
   public final void layoutRows(final int width, final int alignment) {
      int offset = 0;
      int rowWidth = 0;
      int rowEnd = 0;
      int rowExtent = 0;

      for(int index = 0; index < this.childCount; ++index) {
         this.children[index].setAlignment(alignment);
         if (this.children[index].bounds.getX() >= rowExtent) {
            rowWidth += this.children[index].getContentWidth();
            // Sized labels add to the row width but don't advance the extent.
            if (!ScalableLabel.isSized(this.children[index])) {
               rowExtent = rowWidth;
            }

            if (index == this.childCount - 1) {
               int rowStart = rowEnd;
               rowEnd = index + 1;
               if (this.children[index].align == 1) {
                  offset = (width - rowWidth) / 2;
               } else if (this.children[index].align == 2) {
                  offset = width - rowWidth;
               }

               for(int member = rowStart; member < rowEnd; ++member) {
                  this.children[member].moveBy(offset, 0);
               }
            }
         } else {
            rowExtent = 0;
            int rowStart = rowEnd;
            rowEnd = index;
            if (this.children[index].align == 1) {
               offset = (width - rowWidth) / 2;
            } else if (this.children[index].align == 2) {
               offset = width - rowWidth;
            }

            for(int member = rowStart; member < rowEnd; ++member) {
               this.children[member].moveBy(offset, 0);
            }

            rowWidth = 0;
            // handle this child again as the start of a new row
            --index;
         }
      }

   }

   public final void setVerticalAlign(final int alignment) {
      for(int index = 0; index < this.childCount; ++index) {
         this.children[index].setVerticalAlign(alignment);
      }

      this.valign = alignment;
   }

   public final void addChild(final LayoutGroup child) {
      // The array grows by 10 slots when the group is empty as well as when it is full.
      if (this.childCount == 0 || this.childCount == this.children.length) {
         this.children = growArray(this.children, 10);
      }

      this.children[this.childCount] = child;
      ++this.childCount;
      child.parent = this;
   }

   public final void insertChildren(final LayoutGroup anchor, final LayoutGroup[] items) {
      this.insertChildrenAt(anchor, items, 0);
   }

   /**
    * Puts the items in place of anchor and moves the later children toward the end. It returns
    * without change when items is null or anchor is not a direct child. Example with shift 0:
    * children A,B,C, anchor B and items X,Y give A,X,Y,C and a count of 4.
    */
   public final void insertChildrenAt(final LayoutGroup anchor, final LayoutGroup[] items, final int shift) {
      if (items == null) {
         return;
      }

      int anchorIndex = -1;

      for(int index = 0; index < this.childCount; ++index) {
         if (this.children[index] == anchor) {
            anchorIndex = index;
            break;
         }
      }

      if (anchorIndex < 0) {
         return;
      }

      int start = anchorIndex + shift;
      int added = items.length - 1 + shift;
      int missing;
      if ((missing = this.childCount + added - this.children.length) > 0) {
         this.children = growArray(this.children, missing);
      }

      // Copies run backward so that no child is overwritten before it has moved.
      for(int index = this.childCount - 1 + added; index >= start + added; --index) {
         this.children[index] = this.children[index - added];
      }

      for(int index = 0; index <= added - shift; ++index) {
         this.children[start + index] = items[index];
      }

      this.childCount += added;
   }

   public static LayoutGroup[] growArray(final LayoutGroup[] array, final int extra) {
      if (array == null) {
         return new LayoutGroup[extra];
      } else {
         final LayoutGroup[] grown = new LayoutGroup[array.length + extra];
         System.arraycopy(array, 0, grown, 0, array.length);
         return grown;
      }
   }

   /**
    * Returns null when area misses this group, and a selectable ScrollBox2 returns itself without
    * looking at its children. Any intersecting child returns non-null, so the first such child
    * wins, except that a hit on a non-selectable table is passed over. If no child matches, this
    * group is returned.
    */
   public final LayoutGroup pick(final Rect area) {
      if (!this.bounds.intersects(area)) {
         return null;
      }

      if (this instanceof ScrollBox2 && ((ScrollBox2)this).selectable) {
         return this;
      }

      for(int index = 0; index < this.childCount; ++index) {
         LayoutGroup hit;
         // A selectable table also has its row chosen from the area's top-left corner.
         if ((hit = this.children[index].pick(area)) instanceof Table) {
            if (!((Table)hit).selectable) {
               Midlet.sout("skip table selection");
               continue;
            }

            ((Table)hit).pickRow(area.getX(), area.getY());
         }

         if (hit != null) {
            return hit;
         }
      }

      return this;
   }

   public final void collectInto(final Vector list) {
      list.addElement(this);

      for(int index = 0; index < this.childCount; ++index) {
         this.children[index].collectInto(list);
      }

   }

   /**
    * A group without children only moves and keeps its size. Otherwise the bounds start at width
    * by zero and grow by union with each child that is placed.
    */
   public void layout(final int x, final int y, int width) {
      this.bounds.setPosition(x, y);
      if (this.childCount == 0) {
         return;
      }

      if (this.fixedWidth > 0) {
         width = this.fixedWidth;
      }

      this.bounds.setSize(width, 0);
      boolean addGap = false;
      int lineX = 0;
      int lineY = 0;
      int lineHeight = 0;
      int available = 0;
      int index = 0;
      int lineCount = 0;
      // The font size index given to sized labels, taken from the last wrapped text met; it is 2
      // until then.
      int fontIndex = 2;
      boolean retry = false;

      while(index < this.childCount) {
         Platform.yieldThread();
         boolean overflow = false;
         boolean deferred = false;
         LayoutGroup child = this.children[index];
         boolean sized = ScalableLabel.isSized(child);
         WrappedTextItem text = null;
         if (child instanceof Row) {
            if (Row.isWrapping(child)) {
               text = (WrappedTextItem)child;
            }
         } else if (child instanceof WrappedTextItem) {
            text = (WrappedTextItem)child;
         }

         // A link, wrapping text, text field or choice item on a line adds a 2 pixel gap below
         // that line.
         if (Row.hasLink(child) || Row.isWrapping(child) || child instanceof TextItem2 || child instanceof ChoiceItem) {
            addGap = true;
         }

         // a split child is laid out again with the same available width
         if (!retry) {
            available = width - lineX;
         }

         retry = false;
         if (text != null) {
            fontIndex = text.fontIndex;
            int firstWordWidth;
            // A first word narrower than half the group but wider than the room left moves the
            // text to the next line. Example: width 240 with 40 pixels left defers a 60 pixel
            // word, but not a 130 pixel one.
            if ((firstWordWidth = text.measureFirstWordWidth()) < this.bounds.getWidth2() / 2 && firstWordWidth > available) {
               deferred = true;
            }

            // Text that starts a new line is trimmed, unless the previous child is a sized label,
            // and text left empty is skipped.
            if (!deferred && lineX == 0 && index > 0 && !ScalableLabel.isSized(this.children[index - 1])) {
               text.trimText();
               if (text.text != null && text.text.length() == 0) {
                  ++index;
                  continue;
               }
            }
         }

         if (!deferred) {
            if (sized) {
               ScalableLabel.setFontSize(fontIndex);
            }

            child.layout(x + lineX, y + lineY, available);
            if (text != null && text.splitPending) {
               retry = true;
               continue;
            }

            // A child that is too wide is accepted at the start of a line. Mid-line it is not
            // consumed: the line closes and the next pass retries the child at x 0.
            overflow = child.bounds.getWidth2() > available;
            if (lineX == 0 && overflow || !overflow) {
               this.bounds.union(child.bounds);
               lineHeight = Math.max(lineHeight, child.bounds.getHeight());
               if (child instanceof FormField) {
                  lineHeight += 8;
               }

               lineX += child.bounds.getWidth2();
               ++lineCount;
               ++index;
            }
         }

         // close the current line and align its members
         if (deferred || sized || overflow || index == this.childCount) {
            // Right alignment shifts by all of the unused width and centering by half of it. For
            // example, width 240 with 180 used shifts by 60 or by 30.
            int shift = this.align == 2 ? width - lineX : this.align == 1 ? width - lineX >> 1 : 0;

            // The line's members are the lineCount children just before index.
            for(; lineCount > 0; --lineCount) {
               if (this.children[index - lineCount] instanceof Table) {
                  ((Table)this.children[index - lineCount]).moveTo(shift, 0);
               } else {
                  this.children[index - lineCount].moveBy(shift, 0);
               }

               this.children[index - lineCount].fitHeight(lineHeight);
            }

            lineCount = 0;
            lineY += lineHeight;
            if (addGap) {
               lineY += 2;
            }

            addGap = false;
            lineX = 0;
            lineHeight = 0;
            // A sized child that follows a line closed for another reason is stepped over without
            // being laid out.
            if (!sized && index < this.childCount && ScalableLabel.isSized(this.children[index])) {
               ++index;
            }
         }

         if (child instanceof Table) {
            lineX += child.bounds.getWidth2();
            // A table is followed by its hoisted cell items, which are not laid out on their own.
            index += ((Table)child).itemCount;
            // Clearing the count keeps a later line close from shifting the table or its cells.
            lineCount = 0;
         }
      }
   }

   public static int defaultSpacing() {
      return 0;
   }

   public final void moveBy(final int dx, final int dy) {
      this.bounds.translate(dx, dy);
      this.shiftChildren(dx, dy);
   }

   public final void shiftChildren(final int dx, final int dy) {
      for(int index = 0; index < this.childCount; ++index) {
         this.children[index].moveBy(dx, dy);
      }

   }

   /**
    * Form fields and tables are left alone, and so is any group already that tall. Plain groups
    * stretch to the line height, while text, choice and checkbox items keep their own height. The
    * excess then moves the group down by half for valign 1 or in full for valign 2; for example, a
    * 20 high group in a 30 high line with valign 1 moves down 5.
    */
   public final void fitHeight(final int height) {
      if (!(this instanceof FormField) && !(this instanceof Table)) {
         int excess;
         if ((excess = height - this.bounds.getHeight()) > 0) {
            if (!(this instanceof ScalableLabel) && !(this instanceof TextItem2) && !(this instanceof WrappedTextItem) && !(this instanceof ChoiceItem) && !(this instanceof CheckBox)) {
               this.bounds.height = height;
            }

            int offset;
            if (this.valign == 1) {
               offset = excess / 2;
            } else if (this.valign == 2) {
               offset = excess;
            } else {
               offset = 0;
            }

            if (offset != 0) {
               this.bounds.translate(0, offset);

               for(int index = 0; index < this.childCount; ++index) {
                  this.children[index].moveBy(0, offset);
               }
            }
         }
      }
   }

   public void paint(final Graphics g) {
      if (this.filled) {
         this.bounds.fillRect(g, this.backColor);
      }

      if (this.host.browser != null && this.host.browser.isCurrent(this)) {
         visibleArea = this.host.browser.viewport;
         int top = visibleArea.getY();
         int bottom = visibleArea.getBottom();
         // lastRight holds the right edge of the last non-table child. A child starting left of it
         // begins a new row, and that row ends the loop once it lies more than half a viewport
         // below the bottom, unless the child is a sized label.
         int lastRight = 0;
         if (this.childCount > 0) {
            lastRight = this.children[0].bounds.getX();
         }

         // stop at the first row starting well below the visible area
         for(int index = 0; index < this.childCount && (this.children[index].bounds.getX() >= lastRight || this.children[index].bounds.getY() <= bottom + visibleArea.getHeight() / 2 || ScalableLabel.isSized(this.children[index])); ++index) {
            if (this.children[index].bounds.getBottom() > top && this.children[index].bounds.getY() < bottom) {
               this.children[index].paint(g);
            }

            if (!(this.children[index] instanceof Table)) {
               lastRight = this.children[index].bounds.getRight();
            }
         }
      } else {
         for(int index = 0; index < this.childCount; ++index) {
            this.children[index].paint(g);
         }
      }

      if (this.bordered) {
         this.paintBorder(g);
      }

   }

   public final void paintBorder(final Graphics g) {
      this.bounds.drawRect(g, this.borderColor);
   }

   /**
    * Uses |= rather than a short-circuiting operator, so every child is asked even after one
    * reports dirty.
    */
   public boolean isDirty() {
      boolean dirty = false;

      for(int index = 0; index < this.childCount; ++index) {
         dirty |= this.children[index].isDirty();
      }

      return dirty;
   }

   /**
    * The result is the widest child extent measured from the leftmost child's x. For example,
    * children at x 10 width 50 and x 70 width 40 give 100.
    */
   public int getContentWidth() {
      if (this.childCount == 0) {
         return this.bounds.getWidth2();
      } else {
         int maxWidth = 0;
         int minX = this.children[0].bounds.getX();

         for(int index = 1; index < this.childCount; ++index) {
            minX = Math.min(minX, this.children[index].bounds.getX());
         }

         for(int index = 0; index < this.childCount; ++index) {
            int offset = this.children[index].bounds.getX() - minX;
            int extent;
            if ((extent = this.children[index].getContentWidth() + offset) > maxWidth) {
               maxWidth = extent;
            }
         }

         return maxWidth;
      }
   }

   public final int getContentHeight() {
      if (this.childCount == 0) {
         return this.bounds.getHeight();
      } else {
         int maxHeight = 0;
         int minY = this.children[0].bounds.getY();

         for(int index = 1; index < this.childCount; ++index) {
            minY = Math.min(minY, this.children[index].bounds.getY());
         }

         for(int index = 0; index < this.childCount; ++index) {
            int offset = this.children[index].bounds.getY() - minY;
            int extent;
            if ((extent = this.children[index].getContentHeight() + offset) > maxHeight) {
               maxHeight = extent;
            }
         }

         return maxHeight;
      }
   }

   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("bw");
   }

   /**
    * Drops the stored viewport reference.
    */
   public static void staticSuperCleaningRoutine() {
      visibleArea = null;
   }
}
