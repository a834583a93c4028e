/*
 * Shows one line of a source string in a box: the slice starting at scrollPos that fits in the box
 * width, measured character by character in font 3. A non-empty caption is drawn above the box and
 * pushes it down by a line height plus one. setSize2 and setText2 both recompute the visible
 * slice, which depends on the width set from the box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class TextItem3 extends WidgetBase {
    /**
     * Area where the text is drawn and hit-tested; the widget's width and height are derived from
     * it.
     */
    public Rect box;
    public String caption;
    private String source;
    private String visibleText;
    /**
     * Space above the box taken by a non-empty caption: one line height in font 3 plus one pixel.
     */
    private int gap;

    static {
        CalraRel.classLoaded("ds");
    }

    public TextItem3(KeyMapper2 keys) {
        super(keys);
        this.box = new Rect();
        this.caption = "";
        this.source = "";
        this.visibleText = "";
        this.gap = 1 + TextRenderer.getLineHeight(3);
    }

    public final void setText2(final String text) {
        this.source = text;
        this.visibleText = text;
        this.totalCount = this.source.length() - 5;
        // A text that ends before the scroll position is shown from its start.
        if (this.scrollPos >= this.source.length()) {
            this.scrollPos = 0;
        }
        this.wrapText();
    }

    // Cuts the text from the scroll position so that it fits into the box width
    private void wrapText() {
        if (this.source == null) {
            return;
        }
        if (this.source.length() == 0) {
            return;
        }
        int wrapPos = -1;
        int nextPos = 0;
        this.visibleText = this.source.substring(this.scrollPos);
        final int length = this.visibleText.length();
        // Five pixels of the width are held back from the text.
        final int adjustedWidth = this.width - 5;
        for (int i = 0; i < length; ++i) {
            nextPos += TextRenderer.charWidth(this.visibleText.charAt(i), 3);
            // Stops at the first character that would exceed the width and excludes it. For
            // example, an adjusted width of 25 with 6-pixel characters keeps 4 characters, because
            // the fifth reaches 30.
            if (nextPos > adjustedWidth) {
                wrapPos = i;
                break;
            }
            // The whole remainder fits, so it is kept entire.
            if (i == length - 1) {
                wrapPos = length;
            }
        }
        if (wrapPos != -1) {
            this.visibleText = this.visibleText.substring(0, wrapPos);
        }
    }

    /**
     * Recomputes the visible slice only if the scroll position actually changed.
     */
    public final void scrollUp() {
        final int scrollPos = this.scrollPos;
        this.setScrollPosition(--this.scrollPos, false);
        if (this.scrollPos != scrollPos) {
            this.wrapText();
        }
    }

    public final void setLocation(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
        int boxY = this.posY;
        // A non-empty caption occupies the top, so the box starts gap pixels lower.
        if (this.caption.length() > 0) {
            boxY += this.gap;
        }
        this.box.setPosition(this.posX, boxY);
    }

    public final void translate(final int dx, final int dy) {
        this.posX += dx;
        this.posY += dy;
        this.box.translate(dx, dy);
    }

    /**
     * The order matters: wrapText reads the width that refreshMetrics copies from the box.
     */
    public final void setSize2(final int w, final int h) {
        this.box.setSize(w, h);
        this.refreshMetrics();
        this.wrapText();
    }

    private void refreshMetrics() {
        this.width = this.box.getWidth2();
        if (this.caption.length() == 0) {
            this.areaHeight = this.box.getHeight();
        } else {
            this.areaHeight = this.box.getHeight() + this.gap;
        }
        this.height = this.areaHeight;
    }

    public final int paintFrame(final Graphics graphics, final boolean focused) {
        TextRenderer.drawString(graphics, this.caption, this.posX, this.posY, 0, 2);
        // The box is filled with white (0xFFFFFF) before its bevel; focus adds two outlines, one
        // and two pixels outside the box.
        this.box.fillRect(graphics, 16777215);
        Rect.drawBevel(graphics, this.box, SkinResources.COLOR_DARK_GRAY, SkinResources.COLOR_MID_GRAY);
        if (focused) {
            Rect.drawRect(graphics, this.box.getX() - 1, this.box.getY() - 1, this.box.getWidth2() + 2, this.box.getHeight() + 2, SkinResources.COLOR_TRANSPARENT);
            Rect.drawRect(graphics, this.box.getX() - 2, this.box.getY() - 2, this.box.getWidth2() + 4, this.box.getHeight() + 4, SkinResources.COLOR_TRANSPARENT);
        }
        TextRenderer.drawString(graphics, this.visibleText, this.posX + 3, this.box.getY(), 0, 3);
        return 0;
    }

    public final boolean contains2(final int x, final int y) {
        return this.box.containsPoint(x, y);
    }

    /**
     * The box is set to the whole widget area, including any caption space, unlike the offset that
     * setLocation applies.
     */
    public final void updateBounds() {
        this.box.setBounds(this.posX, this.posY, this.width, this.areaHeight);
    }

    public final void paintBorder(Graphics graphics) {
        Rect.drawRect(graphics, this.posX, this.posY, this.width, this.areaHeight, SkinResources.COLOR_TRANSPARENT);
        Rect.drawRect(graphics, this.posX - 1, this.posY - 1, this.width + 2, this.areaHeight + 2, SkinResources.COLOR_TRANSPARENT);
    }
    public static void staticClinitSuperClone() { CalraRel.classLoaded("ds");}
    public static void staticSuperCleaningRoutine() { }
}
