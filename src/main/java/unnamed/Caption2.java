/*
 * Holds one caption that is either a text string in a font (kind 1) or a BarList icon (kind 2),
 * and paints it at a given origin shifted right by offsetX. The two public constructors fix the
 * kind and share a private one that measures the text once, so drawHighlighted can size its
 * underline or fill box without measuring again.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class Caption2 {
    public String text;
    private int font;
    private int textWidth;
    private int textHeight;
    public BarList icon;
    public int iconWidth;
    public int offsetX;
    /**
     * Only 1 selects the text path in both draw methods; any other value takes the icon path,
     * which then needs icon to be non-null.
     */
    public int kind;
    /**
     * Only value 2 has an effect, and only for text captions in drawHighlighted.
     */
    public int decoration;

    static {
        CalraRel.classLoaded("g");
    }

    private Caption2(int kind, String text, int font, BarList icon, int offsetX) {
        this.kind = kind;
        this.text = text;
        this.font = font;
        this.icon = icon;
        this.offsetX = offsetX;
        // Width and height are cached here, so assigning text later leaves the highlight box at
        // the old size.
        this.textWidth = TextRenderer.stringWidth(text, font);
        this.textHeight = TextRenderer.getLineHeight(font);
        if (icon != null) {
            this.iconWidth = icon.getWidth();
            icon.getHeight();
        }
    }

    public Caption2(String text, int font, int offsetX) {
        this(1, text, font, null, offsetX);
    }

    public Caption2(BarList icon, String text, int offsetX) {
        this(2, text, -1, icon, offsetX);
    }

    public final void draw(Graphics g, int x, int y) {
        if (this.kind == 1) {
            TextRenderer.drawString(g, this.text, x + this.offsetX, y, 2, this.font);
        } else {
            this.icon.update();
            int drawX = x + this.offsetX;
            BarList bar = this.icon;
            // Centres the icon vertically on y: an icon 20 high drawn at y=100 gets its top at
            // 100-10+1=91.
            bar.paint(g, drawX, y - bar.getHeight() / 2 + 1);
        }
    }

    public final void drawHighlighted(Graphics g, int x, int y, boolean filled, int color) {
        if (this.kind == 1) {
            if (this.decoration == 2) {
                int startX = x + this.offsetX;
                g.setColor(color);
                if (!filled) {
                    // Unfilled draws an underline one text height below y; filled covers the text
                    // box starting one pixel below y.
                    g.drawLine(startX, y + this.textHeight, startX + this.textWidth, y + this.textHeight);
                } else {
                    g.fillRect(startX, y + 1, this.textWidth, this.textHeight);
                }
            }
            TextRenderer.drawString(g, this.text, x + this.offsetX, y, 0, this.font);
        } else {
            // Unlike draw, the icon is neither updated nor centred here; its top sits one pixel
            // below y.
            this.icon.paint(g, x + this.offsetX, y + 1);
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("g");
    }

    public static void staticSuperCleaningRoutine() {}
}
