/*
 * Holds one caption entry, either text in a given font (type 1) or an icon element (type 2), and
 * paints it at offsetX from an origin the caller passes in. The constructors measure the text
 * width and line height once. paintHighlighted reuses those sizes to draw its underline or box
 * without measuring again. paint advances the icon with tick and draws it centred on y.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class CaptionItem {
   public int offsetX;
   public int type;  // 1: text
   private int fontId;
   public int decorMode;
   private int textWidth;
   private int textHeight;
   public Element icon;
   public String text;
   public int iconWidth;

   static {
      CalraRel.classLoaded("dy");
   }

   private CaptionItem(int type, String text, int fontId, Element icon, int offsetX) {
      this.type = type;
      this.text = text;
      this.fontId = fontId;
      this.icon = icon;
      this.offsetX = offsetX;
      this.textWidth = TextRenderer.stringWidth(text, fontId);
      this.textHeight = TextRenderer.getLineHeight(fontId);
      if (icon != null) {
         // Only the icon width is kept; paint reads the icon height again on each call.
         this.iconWidth = icon.getWidth2();
         icon.getHeight();
      }

   }

   public CaptionItem(String text, int fontId, int offsetX) {
      this(1, text, fontId, null, offsetX);
   }

   public CaptionItem(Element icon, String text, int offsetX) {
      this(2, text, -1, icon, offsetX);
   }

   public final void paint(Graphics graphics, int x, int y) {
      if (this.type == 1) {
         TextRenderer.drawString(graphics, this.text, x + this.offsetX, y, 2, this.fontId);
      } else {
         this.icon.tick();
         int iconX = x + this.offsetX;
         this.icon.paint(graphics, iconX, y - this.icon.getHeight() / 2 + 1);
      }

   }

   /**
    * For text with decorMode 2, a mark is drawn in color before the text so the text sits over it.
    * With filled false it is a one-pixel line at y + textHeight across textWidth. With filled true
    * it is a textWidth by textHeight box starting one pixel below y. Icons are drawn at y + 1,
    * without the tick and vertical centring that paint applies.
    */
   public final void paintHighlighted(Graphics graphics, int x, int y, boolean filled, int color) {
      if (this.type == 1) {
         if (this.decorMode == 2) {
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
         this.icon.paint(graphics, x + this.offsetX, y + 1);
      }

   }

   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("dy");
   }

   public static void staticSuperCleaningRoutine() {
   }
}
