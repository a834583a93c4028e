package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * One piece of a text row, either text (type 1) or an image (type 2), drawn at offsetX from the
 * row's x.
 */
public final class TextSegment {
   public int offsetX;
   public int type;  // 1: text, 2: image
   private int fontId;
   public int marker;
   private int textWidth;
   private int textHeight;
   public BarList font;  // the image of a type 2 segment
   public String text;
   public int minWidth;  // width of the image

   static {
      CalraRel.classLoaded("ct");
   }

   private TextSegment(int type, String text, int fontId, BarList image, int offsetX) {
      this.type = type;
      this.text = text;
      this.fontId = fontId;
      this.font = image;
      this.offsetX = offsetX;
      // Measured once here for the highlight underline and fill.
      this.textWidth = TextRenderer.stringWidth(text, fontId);
      this.textHeight = TextRenderer.getLineHeight(fontId);
      if (image != null) {
         this.minWidth = image.getWidth();
      }

   }

   public TextSegment(String text, int fontId, int offsetX) {
      this(1, text, fontId, (BarList)null, offsetX);
   }

   public TextSegment(BarList image, String text, int offsetX) {
      // Image segments pass font -1; their text is only kept for getText.
      this(2, text, -1, image, offsetX);
   }

   public final void paint(Graphics graphics, int x, int y) {
      if (this.type == 1) {
         TextRenderer.drawString(graphics, this.text, x + this.offsetX, y, 2, this.fontId);
      } else {
         // The image animates on plain paints only; the highlighted paint does not advance it.
         this.font.update();
         // Centred vertically on y, 1 px lower.
         this.font.paint(graphics, x + this.offsetX, y - this.font.getHeight() / 2 + 1);
      }

   }

   public final void paint(Graphics graphics, int x, int y, boolean filled, int color) {
      if (this.type == 1) {
         // Only marker 2 is highlighted: a filled box when filled, otherwise an underline.
         if (this.marker == 2) {
            int textX = x + this.offsetX;
            graphics.setColor(color);
            if (!filled) {
               graphics.drawLine(textX, y + this.textHeight, textX + this.textWidth, y + this.textHeight);
            } else {
               graphics.fillRect(textX, y + 1, this.textWidth, this.textHeight);
            }
         }

         TextRenderer.drawString(graphics, this.text, x + this.offsetX, y, 0, this.fontId);
      } else {
         this.font.paint(graphics, x + this.offsetX, y + 1);
      }

   }

   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("ct");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
