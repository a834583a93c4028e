/*
 * Lays out styled text runs as a stack of fixed-width TextLine rows. Each addText continues on the
 * last row if it has at least 15 pixels free, wraps the rest onto new rows and recomputes height.
 * paintLines draws the rows top to bottom, lineHeight apart, passing the selection flag to each
 * row.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class TextBlock2 {
	private Vector items;
	private int maxWidth;
	public int height;
	private boolean selected;
	public String text;
	private int lineHeight;

	static {
		CalraRel.classLoaded("q");
	}

	public TextBlock2(int width) {
		items = new Vector();
		maxWidth = width;
	}

	public final void addText(String value, int style) {
		int font = 0;

		// Style 1 selects font 2, style 2 font 3, and any other style font 0.
		if (style == 1) font = 2;
		else if (style == 2) font = 3;

		TextLine line = null;

		if (!items.isEmpty()) line = (TextLine) items.lastElement();

		if (line == null) line = newLine();

		int freeWidth = line.getFreeWidth();

		if (freeWidth < 15) {
			line = newLine();
			freeWidth = maxWidth;
		}

		// Only a partly used row takes the first wrapped piece; the value is then cut after it,
		// corrected by WordWrapFont's hyphen count, and any rest starts a new row.
		if (freeWidth < maxWidth) {
			String[] wrapped = TextRenderer.wrapLines(value, freeWidth, 1, font);

			String firstRaw = (wrapped != null) ? wrapped[0] : "";

			int firstWidth = TextRenderer.stringWidth(firstRaw, font);
			line.add(firstRaw, font, firstWidth, style);

			value = value.substring(firstRaw.length() - WordWrapFont.getHyphenCount());
			if (value.length() > 0) line = newLine();
		}

		if (value.length() > 0) {
			String[] wrapped = TextRenderer.wrapLines(value, maxWidth, -1, font);

			for (int i = 0; i < wrapped.length; i++) {
				if (i > 0) line = newLine();
				int width = TextRenderer.stringWidth(wrapped[i], font);
				line.add(wrapped[i], font, width, style);
			}
		}

		// The spacing is fixed by the font of the first call, and height is rows times lineHeight
		// plus 2.
		if (lineHeight == 0) lineHeight = TextRenderer.getLineHeight(font);

		height = items.size() * lineHeight + 2;
	}

	private TextLine newLine() {
		TextLine line = new TextLine(0, maxWidth, 0);
		items.addElement(line);
		return line;
	}

	public final void paintLines(Graphics g, int absX, int absY) {
		int y = absY;

		for (int i = 0; i < items.size(); i++) {
			TextLine line = (TextLine) items.elementAt(i);
			line.paint(g, absX, y, selected, GuiSkin.colorBlack);
			y += lineHeight;
		}
	}

	public final void select() {
		selected = true;
	}

	public final void deselect() {
		selected = false;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("q");
	}

	public static void staticSuperCleaningRoutine() {
	}
} //class
