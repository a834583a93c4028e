/*
 * Measures and draws text with one Font, the platform default, and one colour set by setColor.
 * drawString puts that colour and font on the Graphics and moves the given point by an align code,
 * so the text is centred, right-aligned or bottom-aligned around it. It then draws with anchor 0
 * and returns the text width.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class FontTextRenderer extends TextWrapper {

    private Font font = Font.getDefaultFont();
    /**
     * Stays 0 until setColor is called.
     */
    private int color;

    static {
        CalraRel.classLoaded("cz");
    }

    private final void applyFont(Graphics g) {

        g.setColor(color);
        g.setFont(font);
    }

    public final int getLineHeight() {
        return font.getHeight();
    }

    public final int charWidth(char ch) {
        return this.font.charWidth(ch);
    }

    public final int stringWidth(String s) {
        return this.font.stringWidth(s);
    }

    public final void setColor(int colour) {
        this.color = colour;
    }

    /**
     * For example, align 4 with text 40 wide and a font 12 high at (100, 50) draws from (80, 44).
     * Any code outside 1 to 6 leaves the point as given. The returned width is the same whatever
     * the align code.
     */
    public final int drawString(Graphics g, String text, int x, int y, int align) {
        applyFont(g);
        int w = font.stringWidth(text);
        int h = font.getHeight();
        switch (align) {
            case 1:    //-- horizontal centre
                x -= stringWidth(text) / 2;
                break;
            case 2:    //-- vertical centre
                y -= (h / 2);
                break;
            case 3:    //-- right
                x -= stringWidth(text);
                break;
            case 4:    //-- centre centre
                x -= (stringWidth(text) / 2);
                y -= (h / 2);
                break;
            case 5:    //-- bottom
                y -= h;
                break;
            case 6:    //-- right bottom
                x -= stringWidth(text);
                y -= h;
                break;
            default:
                break;
        }

        g.drawString(text, x, y, 0);
        return w;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cz");
    }

    public static void staticSuperCleaningRoutine() {}
}
