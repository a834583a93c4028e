package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * Font adapter that measures and draws with the device's default font in one stored colour.
 * drawString moves the given point by the width or height of the text according to a small anchor
 * code, then draws at the top-left of the result and returns the text width. For example, anchor 4
 * with text 18 wide and 12 high at (50, 40) draws at (41, 34).
 */
public final class TextPainter extends WordWrapFont {

	private int color;
	private Font font = Font.getDefaultFont();

	public final void setColor(int value) {
		color = value;
	}

	public final int charWidth(char ch) {
		return font.charWidth(ch);
	}

	public final int getLineHeight() {
		return font.getHeight();
	}

	public final int stringWidth(final String str) {
		return font.stringWidth(str);
	}

	/**
	 * Colour and font are set on each draw, so no state needs to be left in the Graphics context.
	 */
	private void applyState(final Graphics g) {
		g.setColor(color);
		g.setFont(font);
	}

	public final int drawString(final Graphics g, final String str, final int x,
			final int y, final int anchor) {
		int baseX = x;
		int baseY = y;

		applyState(g);

		int textWidth = font.stringWidth(str);
		int textHeight = font.getHeight();

		// shift the text so that (x, y) lies at the requested anchor point
		switch (anchor) {
		case 1: // horizontal centre
			baseX -= stringWidth(str) / 2;
			break;
		case 2: // vertical centre
			baseY -= textHeight / 2;
			break;
		case 3: // right
			baseX -= stringWidth(str);
			break;
		case 4: // centre
			baseX -= stringWidth(str) / 2;
			baseY -= textHeight / 2;
			break;
		case 5: // bottom
			baseY -= textHeight;
			break;
		case 6: // bottom right
			baseX -= stringWidth(str);
			baseY -= textHeight;
			break;
		default:
			break;
		}

		// draw plain text
		g.drawString(str, baseX, baseY, 0);

		return textWidth;
	}

	static {
		CalraRel.classLoaded("bb");
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bb");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
