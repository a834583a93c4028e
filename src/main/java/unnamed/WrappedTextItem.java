/*
 * A layout item holding one run of text, in a font chosen by index, laid out within a width. It
 * paints with an optional underline, fill, marker or frame. When it has a first child, layout
 * places the child at the start and wraps the text beside it, using the remaining width for those
 * lines. Text that wraps further continues at the full width. With no children, text that
 * overflows one line is cut to its first line. The parent then receives a copy for that line, a
 * ScalableLabel break and a copy holding the trimmed remainder, and splitPending records the
 * split.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class WrappedTextItem extends LayoutGroup {
   public String text;
   private String[] lines;
   public int fontIndex;
   private int visibleLines;
   private int prefixWidth;
   private int padding = 2;
   /**
    * Derived from padding (2). doublePadding (4) is the top inset of button items, and twice
    * triplePadding (12) widens them.
    */
   private int doublePadding;
   private int triplePadding;
   /**
    * Picks the mark in paint: 2 a filled strip, 1 an underline (a marker for list rows), -1 a
    * marker, -2 a frame.
    */
   public int decoration;
   public boolean splitPending;

   static {
      CalraRel.classLoaded("dx");
   }

   public WrappedTextItem(String text, int fontIndex, Fonts fonts) {
      super(fonts);
      this.doublePadding = this.padding << 1;
      this.triplePadding = this.padding * 3;
      this.assignText(text);
      this.fontIndex = fontIndex;
      this.setVerticalAlign(2);
   }

   /**
    * Copies font index and parent so a split piece joins the same parent; decoration starts at 0
    * again.
    */
   public WrappedTextItem(WrappedTextItem source, String text) {
      super(source.host);
      this.doublePadding = this.padding << 1;
      this.triplePadding = this.padding * 3;
      this.assignText(text);
      this.fontIndex = source.fontIndex;
      this.parent = source.parent;
      this.setVerticalAlign(2);
   }

   private void assignText(String text) {
      this.text = TextWrapper.normalize(text);
   }

   public final void trimText() {
      if (this.text != null) {
         this.text = StringUtil.trimLeading(this.text);
      }

   }

   /**
    * Width of the text up to the end of its first word, counting leading whitespace. The word ends
    * at the first space, or just after an earlier break that findBreak reports. The trimmed lead
    * length is added back before measuring. Example: "  hello world" with no earlier break gives
    * end 5 + 2 = 7, so "  hello" is measured.
    */
   public final int measureFirstWordWidth() {
      if (this.text != null && this.text.length() != 0) {
         String stripped;
         int length = (stripped = StringUtil.trimLeading(this.text)).length();
         int end = stripped.indexOf(' ');
         if (end < 0) {
            end = length;
         }

         int breakIndex = TextWrapper.findBreak(stripped, 0);
         if (breakIndex < 0) {
            breakIndex = length;
         }

         if (breakIndex < end) {
            end = breakIndex + 1;
         }

         end += this.text.length() - length;
         return this.measureWidth(this.text.substring(0, end));
      } else {
         return 0;
      }
   }

   /**
    * Button items (Row.isButton) move 2 pixels right and get top padding. Wrapping is on except
    * for Row items whose isWrapping is false.
    */
   public void layout(int x, int y, int width) {
      this.splitPending = false;
      TextWrapper font = Fonts.getFont(this.fontIndex);
      boolean hasIcon = Row.isButton(this);
      int iconShift = 0;
      if (hasIcon) {
         iconShift = 2;
      }

      this.bounds.setPosition(x + iconShift, y);
      boolean hasText = this.text != null && this.text.length() > 0;
      boolean wrapping;
      if (this instanceof Row) {
         wrapping = Row.isWrapping(this);
      } else {
         wrapping = true;
      }

      int iconPadding = hasIcon ? this.doublePadding : 0;
      boolean isRow = this instanceof Row;
      if (this.childCount > 0) {
         // visibleLines is one more than the whole lines in the child's height; a 30-pixel child
         // with 12-pixel lines gives 3.
         this.children[0].layout(x + this.padding, y + iconPadding, width);
         this.prefixWidth = this.children[0].bounds.getWidth2();
         this.visibleLines = 1 + this.children[0].bounds.getHeight() / font.getLineHeight();
         Vector lineList = new Vector();
         int firstWidth = width - this.prefixWidth;
         String[] wrapped = font.wrap(this.text, firstWidth, this.visibleLines, true);
         // Lines beyond what wrap returned are not kept, so short text needs no second pass.
         this.visibleLines = Math.min(this.visibleLines, wrapped.length);

         for(int index = 0; index < this.visibleLines; ++index) {
            lineList.addElement(wrapped[index]);
         }

         // the remainder wraps at the full width below the prefix
         if (wrapped.length > this.visibleLines) {
            String[] rest = font.wrap(wrapped[wrapped.length - 1], width, -1, true);

            for(int index = 0; index < rest.length; ++index) {
               lineList.addElement(rest[index]);
            }
         }

         this.lines = new String[lineList.size()];
         lineList.copyInto(this.lines);
      } else {
         if (hasText && wrapping) {
            Vector parts = new Vector();
            String fullText = this.text;
            if (fullText.length() > 0) {
               if (!isRow) {
                  this.lines = font.wrap(fullText, width, 1, true);
               } else {
                  this.lines = font.wrap(fullText, width, 1, 0, false);
               }
            } else {
               this.lines = new String[]{""};
            }

            // this.text becomes only the first line; fullText keeps the original for the
            // remainder.
            String firstLine = this.lines[0];
            this.text = firstLine;
            int splitAt;
            // text did not fit on one line: split it into this line, a break and the rest
            if ((splitAt = firstLine.length() - TextWrapper.getHyphenCount()) < fullText.length()) {
               this.splitPending = true;
               parts.isEmpty();
               // The first piece is a copy of this item holding only the first line; a line-break
               // label and the remainder follow it.
               WrappedTextItem head = cloneWithText(this, firstLine);
               parts.isEmpty();
               parts.addElement(head);
               parts.addElement(ScalableLabel.getInstance(this.host));
               WrappedTextItem tail = cloneWithText(this, StringUtil.trimLeading(fullText.substring(splitAt)));
               parts.addElement(tail);
            }

            // When the text fit, parts stays empty and the parent is left unchanged.
            if (!parts.isEmpty()) {
               LayoutGroup[] items = new LayoutGroup[parts.size()];
               parts.copyInto(items);
               this.parent.insertChildren(this, items);
            }
         }

         // Without a child, the width shrinks to the measured first line, so the bounds fit the
         // text.
         if (hasText) {
            width = font.stringWidth(this.text);
         } else {
            width = 0;
         }
      }

      // Buttons add 12 pixels of width and 4 of height. The height is always one line, and
      // fixedWidth acts as a minimum. Example: width 50 on a button gives 62, and the bounds are
      // 64 after the 2-pixel shift.
      int totalWidth = width + (hasIcon ? this.triplePadding * 2 : 0);
      int totalHeight = iconPadding + 1 * font.getLineHeight();
      if (this.fixedWidth > totalWidth) {
         totalWidth = this.fixedWidth;
      }

      this.bounds.setSize(totalWidth + iconShift, totalHeight);
   }

   /**
    * Keeps the concrete type so splitting a Row yields Row pieces; returns null only when source
    * is null.
    */
   private static WrappedTextItem cloneWithText(WrappedTextItem source, String text) {
      WrappedTextItem copy = null;
      if (source instanceof Row) {
         copy = new Row((Row)source, text);
      } else if (source instanceof WrappedTextItem) {
         copy = new WrappedTextItem(source, text);
      }

      return copy;
   }

   /**
    * The first child is painted before the text. Buttons lower the text by padding and draw it
    * from the horizontal middle with anchor 1. Other items draw from the left edge with anchor 0.
    */
   public void paint(Graphics graphics) {
      if (this.childCount > 0) {
         this.children[0].paint(graphics);
      }

      if (this.text != null && this.text.length() != 0) {
         boolean hasIcon = Row.isButton(this);
         TextWrapper font;
         int lineHeight = (font = Fonts.getFont(this.fontIndex)).getLineHeight();
         int bottom = this.bounds.getBottom();
         int markHeight = lineHeight - 2;
         int boxWidth = this.bounds.getWidth2();
         int top = this.bounds.getY();
         int left = this.bounds.getX();
         int anchor = 0;
         if (hasIcon) {
            top += this.padding;
            anchor = 1;
         }

         // List rows draw decoration 1 as a marker instead of a plain underline.
         boolean boxed = Row.isList(this);
         int color = SkinResources.COLOR_TRANSPARENT;
         graphics.setColor(color);
         if (this.decoration == 2) {
            // The strip is markHeight + 1 tall and ends on the bottom edge.
            Rect.fillRect(graphics, left, bottom - markHeight, boxWidth, markHeight + 1, color);
         }

         if (this.decoration == 1) {
            int lineX = left;
            if (boxed) {
               StringUtil.drawMarker(graphics, lineX, bottom, boxWidth);
            } else {
               graphics.drawLine(lineX - 1, bottom, lineX + boxWidth, bottom);
            }
         } else if (this.decoration == -1) {
            StringUtil.drawMarker(graphics, left, bottom, boxWidth);
         }

         if (hasIcon) {
            left += this.bounds.getWidth2() / 2;
         }

         font.drawString(graphics, this.text, left, top, anchor);
         if (this.decoration == -2) {
            StringUtil.drawFrame(graphics, this.bounds.getX(), bottom - markHeight, boxWidth, markHeight, color);
         }

      }
   }

   public int getContentWidth() {
      return this.measureWidth(this.text);
   }

   /**
    * Measures with the item's own font, so widths match what paint draws.
    */
   public final int measureWidth(String text) {
      TextWrapper font = Fonts.getFont(this.fontIndex);
      return font.stringWidth(text);
   }

   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("dx");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
