/*
 * Lays out and paints one run of text in a font inside a parent Container. layout has two modes:
 * with a first child it flows the text beside that child and wraps the remainder at full width;
 * without one it fits the text on a single line and, if some is left over, asks the parent to
 * insert a copy holding the fitted part, a Caption marker and a copy holding the rest. paint draws
 * the child, an optional marker chosen by markerType, then the single text line, centred when the
 * entry has a border.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class TextEntry extends Container {
    public String text;
    public int fontId;
    private String[] lines;
    private int visibleLines;
    private int prefixWidth;
    private int padding = 2;
    /**
     * Field initialisers run in declaration order, so these two see padding already set to 2 and
     * become 4 and 6.
     */
    private int doublePadding = padding << 1;
    private int extraInset = padding * 3;
    /**
     * 2 draws a filled bar, 1 an underline (or a marker for list entries), -1 a marker, -2 a frame
     * around the text; other values draw nothing extra.
     */
    public int markerType;
    public boolean wrapped;

    static {
        CalraRel.classLoaded("f");
    }

    public TextEntry(String text, int fontId, BrowserScreen owner) {
        super(owner);
        this.setText(text);
        this.fontId = fontId;
        this.setVerticalAlign(2);
    }

    public TextEntry(TextEntry source, String text) {
        super(source.owner);
        this.setText(text);
        this.fontId = source.fontId;
        // The copy shares the parent, so the split pieces can be inserted beside the original in
        // the same container.
        this.parent = source.parent;
        this.setVerticalAlign(2);
    }

    private void setText(String text) {
        this.text = WordWrapFont.normalize(text);
    }

    public final void trimText() {
        if (text != null) {
            text = StringUtil.trimLeading(text);
        }
    }

    public final int measureFirstWordWidth() {
        if (text == null || text.length() == 0) {
            return 0;
        }
        String trimmed = StringUtil.trimLeading(text);
        int length = trimmed.length();
        int spacePos = trimmed.indexOf(' ');
        if (spacePos < 0) spacePos = length;
        int punctPos = WordWrapFont.findPunctuation(trimmed, 0);
        if (punctPos < 0) punctPos = length;
        if (punctPos < spacePos) spacePos = punctPos + 1;
        // Adds back the stripped leading whitespace so the width includes it: for "  ab, cd", if
        // findPunctuation reports the comma at 2 and the space is at 3, the end is 2+1=3 in the
        // trimmed text, plus 2, measuring "  ab,".
        int endIdx = spacePos + (text.length() - length);
        return measureWidth(text.substring(0, endIdx));
    }

    public void layout(int x, int y, int maxWidth) {
        this.wrapped = false;
        WordWrapFont font = TextRenderer.getFont(this.fontId);
        boolean hasBorder = LinkItem2.hasBorder(this);
        int padLeft = 0;
        if (hasBorder) {
            padLeft = 2;
        }
        this.bounds.setPosition(x + padLeft, y);
        boolean hasText = this.text != null && this.text.length() > 0;
        boolean wrapping = this instanceof LinkItem2
                ? LinkItem2.isWrapping(this)
                : true;
        int padTop = hasBorder ? this.doublePadding : 0;
        boolean isLink = this instanceof LinkItem2;
        if (this.childCount > 0) {
            this.children[0].layout(x + this.padding, y + padTop, maxWidth);
            this.prefixWidth = this.children[0].bounds.getWidth();
            // Counts how many lines fit beside the child: a child 30 high with 12-pixel lines
            // gives 1+2=3 lines at the narrowed width.
            this.visibleLines = 1 + this.children[0].bounds.getHeight() / font.getLineHeight();
            Vector lines = new Vector();
            int availWidth = maxWidth - this.prefixWidth;
            String[] initial = font.wrap(this.text, availWidth, this.visibleLines, true);
            this.visibleLines = Math.min(this.visibleLines, initial.length);
            for (int i = 0; i < this.visibleLines; i++) {
                lines.addElement(initial[i]);
            }
            if (initial.length > this.visibleLines) {
                // Any text beyond the lines beside the child is taken from the last wrapped
                // element and rewrapped at the full width.
                String[] wrapped = font.wrap(initial[initial.length - 1], maxWidth, -1, true);
                for (int i = 0; i < wrapped.length; i++) {
                    lines.addElement(wrapped[i]);
                }
            }
            this.lines = new String[lines.size()];
            lines.copyInto(this.lines);
        } else if (hasText && wrapping) {
            Vector parts = new Vector();
            String fullText = this.text;
            if (fullText.length() > 0) {
                if (!isLink) {
                    this.lines = font.wrap(fullText, maxWidth, 1, true);
                } else {
                    this.lines = font.wrap(fullText, maxWidth, 1, 0, false);
                }
            } else {
                this.lines = new String[]{""};
            }
            this.text = this.lines[0];
            // Hyphens added by the wrap are not part of the source text, so they are subtracted to
            // map back into fullText: "abcdefgh" wrapped to "abcd-" with one hyphen gives splitPos
            // 4 and a remainder of "efgh". This must be read straight after the wrap call.
            int hyphens = WordWrapFont.getHyphenCount();
            int splitPos = this.text.length() - hyphens;
            // text did not fit on one line: split it into the visible part, a separator and the rest
            if (splitPos < fullText.length()) {
                this.wrapped = true;
                Container content = TextEntry.copyWithText(this, this.text);
                Container marker = Caption.getInstance(this.owner);
                parts.isEmpty();
                Container rest = TextEntry.copyWithText(this, StringUtil.trimLeading(fullText.substring(splitPos)));
                parts.isEmpty();
                parts.addElement(content);
                parts.addElement(marker);
                parts.addElement(rest);
            }
            if (!parts.isEmpty()) {
                Container[] items = new Container[parts.size()];
                parts.copyInto(items);
                this.parent.insertChildren(this, items);
            }
            // After splitting, the entry's width is that of the fitted first line only.
            maxWidth = hasText ? font.stringWidth(this.text) : 0;
        } else {
            maxWidth = hasText ? font.stringWidth(this.text) : 0;
        }
        if (hasBorder) {
            // A border adds extraInset on both sides (12 pixels), besides the 2-pixel left shift
            // applied to the position.
            maxWidth += this.extraInset * 2;
        }
        int height = isLink ? 1 : 1;
        // Height is always one line, plus top padding when bordered.
        int minHeight = padTop + height * font.getLineHeight();
        int contentWidth = maxWidth;
        int contentHeight = minHeight;
        if (this.fixedWidth > contentWidth) {
            contentWidth = this.fixedWidth;
        }
        // fixedWidth acts as a minimum width.
        this.bounds.setSize(contentWidth + padLeft, contentHeight);
    }

    private static TextEntry copyWithText(TextEntry source, String text) {
        TextEntry result = null;
        if (source instanceof LinkItem2) {
            // Link entries are copied as LinkItem2 so the pieces keep the link behaviour and
            // border rules.
            result = new LinkItem2((LinkItem2) source, text);
        } else if (source instanceof TextEntry) {
            result = new TextEntry(source, text);
        }
        return result;
    }

    public void paint(Graphics g) {
        if (this.childCount > 0) {
            this.children[0].paint(g);
        }
        if (this.text == null || this.text.length() == 0) {
            return;
        }
        boolean hasBorder = LinkItem2.hasBorder(this);
        WordWrapFont font = TextRenderer.getFont(this.fontId);
        int lineHeight = font.getLineHeight();
        int y = this.bounds.getBottom();
        // Markers sit on the bottom edge and are two pixels shorter than a line.
        int markerHeight = lineHeight - 2;
        int w = this.bounds.getWidth();
        int textY = this.bounds.getTop();
        int textX = this.bounds.getLeft();
        int align = 0;
        if (hasBorder) {
            textY += this.padding;
            align = 1;
        }
        int extraPad = 0;
        boolean hasParams = LinkItem2.isList(this);
        int markerColor = GuiSkin.colorBlack;
        g.setColor(markerColor);
        if (this.markerType == 2) {
            // The bar is drawn before the text so the text appears on top of it; the -2 frame
            // below is drawn after.
            Rect2.fillRect(g, textX, y - markerHeight, w, markerHeight + 1, markerColor);
        }
        if (this.markerType == 1) {
            if (hasParams) {
                StringUtil.drawMarker(g, textX + extraPad, y, w);
            } else {
                g.drawLine(textX + extraPad - 1, y, textX + extraPad + w, y);
            }
        } else if (this.markerType == -1) {
            StringUtil.drawMarker(g, textX + extraPad, y, w);
        }
        int drawX = textX;
        if (hasBorder) {
            // Bordered text is drawn at the horizontal middle with centred alignment: for a width
            // of 80 the text is centred at left+40.
            drawX += this.bounds.getWidth() / 2;
        }
        font.drawString(g, this.text, drawX, textY, align);
        if (this.markerType == -2) {
            StringUtil.drawFrame(g, textX, y - markerHeight, w, markerHeight, markerColor);
        }
    }

    public int getContentWidth() {
        // After a split layout this is the width of the fitted part only, since text has been
        // replaced.
        return measureWidth(this.text);
    }

    public final int measureWidth(String text) {
        WordWrapFont font = TextRenderer.getFont(this.fontId);
        return font.stringWidth(text);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("f");
    }

    public static void staticSuperCleaningRoutine() {}
}
