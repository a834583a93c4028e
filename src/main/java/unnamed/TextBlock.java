package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * A block of text lines with highlight support.
 *
 */
public final class TextBlock {

    public String label;

    private int width;
    public int height;
    private Vector lines = new Vector();

    private int lineHeight;
    private boolean highlighted;

    static {
        CalraRel.classLoaded("ei");
    }

	/**
	 * Create a block with the given width.
	 *
	 @param width total width for text wrapping
	 */
    public TextBlock(int width) {
        this.width = width;
    }

	/**
	 * Append text with the given style to this block.
	 *
	 @param text source text
	 @param style text style; 1 and 2 select other fonts
	 */
    public final void appendText(String text, int style) {
        int chunkWidth;
        int fontStyle = 0;

        if (style == 1) {
            fontStyle = 2;
        }
        else if (style == 2) {
            fontStyle = 3;
        }

        TextLine2 line = null;
        TextLine2 last = null;
        if (!lines.isEmpty()) {
            last = (TextLine2) lines.lastElement();
        }
        line = last;

        if (line == null) {
            line = newLine();
        }

        int remaining = line.remainingWidth();

        // if space left on line less than 15px drop to new line
        if (remaining < 15) {
            // Less than 15 pixels left on the last line is not worth filling, so the text starts
            // on a fresh line.
            line = newLine();
            remaining = width;
        }

        // True only when the last line already holds text; the first piece is wrapped to the space
        // left so it continues that line.
        if (remaining < width) {

            String prefix = "";
            String[] wrapped = TextRenderer.wrapText(text, remaining, 1, fontStyle);
            if (wrapped != null) {
                prefix = wrapped[0];
            }

            int pw = TextRenderer.stringWidth(prefix, fontStyle);
            line.addItem(prefix, fontStyle, pw, style);
            // Steps back by the hyphen count so characters replaced by an inserted hyphen are not
            // lost.
            text = text.substring(prefix.length() - TextWrapper.getHyphenCount());
            if (text.length() > 0) {
                line = newLine();
            }
        }

        if (text.length() > 0) {
            String[] chunks = TextRenderer.wrapText(text, width, -1, fontStyle);
            for (int i = 0; i < chunks.length; i++) {
                if (i > 0) {
                    line = newLine();
                }
                chunkWidth = TextRenderer.stringWidth(chunks[i], fontStyle);

                line.addItem(chunks[i], fontStyle, chunkWidth, style);
            }
        }

        // Line height is measured once, with the style of the first appended text, and used for
        // every line later.
        if (lineHeight == 0) {
            lineHeight = TextRenderer.getLineHeight(fontStyle);
        }
        // Two pixels of padding plus one line height per line; three lines of 12 pixels give 38.
        height = 2 + lineHeight * lines.size();
    }

    private TextLine2 newLine() {
        TextLine2 line = new TextLine2(0, width, 0);
        lines.addElement(line);
        return line;
    }

	/**
	 * Draw all lines starting at the given coordinates.
	 *
	 @param g target graphics context
	 @param x left X position
	 @param y top Y position
	 */
    public final void drawLines(Graphics g, int x, int y) {
        int itemY = y;

        for (int i = 0; i < lines.size(); i++) {
            TextLine2 line = (TextLine2) lines.elementAt(i);
            line.paint(g, x, itemY, highlighted, SkinResources.COLOR_TRANSPARENT);
            itemY = itemY + lineHeight;
        }
    }

	/** Mark all lines in this block as highlighted. */
    public final void setHighlighted() {
        highlighted = true;
    }

	/** Clear the highlight flag for all lines in this block. */
    public final void clearHighlighted() {
        highlighted = false;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ei");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
