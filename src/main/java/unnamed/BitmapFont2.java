package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import galaxy.Midlet;
import calrarel.CalraRel;

/**
 * Bitmap font whose glyphs sit side by side in strip images. Each strip is one PNG, and a
 * character is drawn by its position in allChars.
 */
public final class BitmapFont2 extends TextWrapper
{
	private int		lineHeight;
	private int		spaceWidth;
	private int		spacing         = 0;
	private int		glyphCount;
	private Image[]	glyphImages;
	private int[]	glyphYOffsets;
	private int[]	glyphHeights;
	private int		baseline;
	private int[]	glyphWidths;
	private int[]	glyphImageIndex;
	private int[]	glyphSrcX;
	private static int		drawX;
	private static int		charIndex;
	private static int		imageIndex;
	private static byte[]	imageBytes;
	private static boolean	useDelta;

	/**
	 * Reads the header, then one strip per group. Any read error is caught and ignored, so the
	 * font keeps whatever strips loaded before the error.
	 */
	public final void loadFont(String s, String s1)
	{
		Object obj = null;
		Object obj1 = null;
		InputStream inputstream = CalraRel.getResourceAsStream(getClass(), new StringBuffer().append(s).append(s1)
				.toString(), "di");
		DataInputStream datainputstream = new DataInputStream(inputstream);
		Midlet.sout(new StringBuffer().append("font.file = ").append(s).append(s1).append(", useDelta = ")
				.append(useDelta).toString());
		try
		{
			int j = 0;
			int k = datainputstream.readInt();
			// Glyph slots are filled in file order across all strips. Lookups use
			// allChars.indexOf, so the character order in the file must match allChars.
			int l = TextWrapper.loadFontData();
			glyphImageIndex = new int[l];
			glyphWidths = new int[l];
			glyphSrcX = new int[l];
			lineHeight = datainputstream.readByte();
			int i1 = 0;
			if (useDelta)
				lineHeight += i1;
			spaceWidth = datainputstream.readByte();
			spacing = datainputstream.readByte();
			baseline = datainputstream.readByte();
			int j1 = 0;
			if (useDelta)
				baseline += j1;
			glyphCount = datainputstream.readByte();
			int k1 = 0;
			// The count byte from the header is consumed only to advance the stream. The strip
			// count actually used is groupCount.
			glyphCount = groupCount;
			glyphImages = new Image[glyphCount];
			glyphYOffsets = new int[glyphCount];
			glyphHeights = new int[glyphCount];
			k1 = glyphCount;
			// j carries the next free glyph slot from one strip to the next.
			for (int l1 = 0; l1 < k1; l1++)
				j = readGlyph(datainputstream, l1, j, false);

			datainputstream.close();
		}
		catch (Exception _ex)
		{
		}
		try
		{
			datainputstream.close();
			inputstream.close();
		}
		catch (IOException ioexception)
		{
		}
		// The shared PNG buffer is dropped so the last strip's bytes can be collected.
		imageBytes = null;
		System.gc();
	}

	/**
	 * Reads one strip: its characters, one width byte per character, a y offset, then a
	 * length-prefixed PNG. Source x accumulates, so widths 5, 3, 4 give srcX 0, 5, 8. Returns the
	 * next free glyph slot. When flag is set, an int and five bytes are skipped first.
	 */
	private int readGlyph(DataInputStream datainputstream, int i, int j, boolean flag) throws IOException
	{
		if (flag)
		{
			datainputstream.readInt();
			datainputstream.readByte();
			datainputstream.readByte();
			datainputstream.readByte();
			datainputstream.readByte();
			datainputstream.readByte();
		}
		String s = StringUtil.readString(datainputstream);
		int k = s.length();
		int l = 0;
		for (int i1 = 0; i1 < k; i1++)
		{
			glyphWidths[j] = datainputstream.readByte();
			glyphSrcX[j] = l;
			glyphImageIndex[j] = i;
			l += glyphWidths[j];
			j++;
		}

		glyphYOffsets[i] = datainputstream.readByte();
		int j1 = 0;
		int k1 = datainputstream.readInt();
		imageBytes = new byte[k1];
		datainputstream.readFully(imageBytes, j1, k1);
		glyphImages[i] = Image.createImage(imageBytes, j1, k1);
		glyphHeights[i] = glyphImages[i].getHeight();
		return j;
	}

	/**
	 * Anchor values 1 to 7 shift the start point by the string width and/or line height. Any other
	 * value draws from x, y as given. Returns the total advance.
	 */
	public final int drawString(Graphics g, String s, int x, int y, int anchor)
	{
		if (s == null)
			return 0;
		int l = s.length();
		if (l == 0)
			return 0;
		int align = anchor;
		switch (align)
		{
		case 1:
			// Integer division, so a width of 41 moves x left by 20.
			x -= stringWidth(s) / 2 * 1;
			break;

		case 2:
			y -= lineHeight / 2;
			break;

		case 3:
			x -= stringWidth(s);
			break;

		case 4:
			x -= stringWidth(s) / 2 * 1;
			y -= lineHeight / 2;
			break;

		case 5:
			y -= lineHeight;
			break;

		case 6:
			x -= stringWidth(s);
			y -= lineHeight;
			break;

		case 7:
			x -= stringWidth(s);
			y -= lineHeight / 2;
			break;
		}
		drawX = x;
		anchor = 0;
		int i1 = 0;
		// i1 and anchor are both set to k1, so each outer pass draws exactly one character.
		for (int k1 = 0; k1 < l; k1 += i1 - anchor, k1++)
		{
			char c = s.charAt(k1);
			i1 = k1;
			anchor = k1;
			for (int j1 = k1; j1 <= i1; j1++)
			{
				char c1 = s.charAt(j1);
				charIndex = allChars.indexOf(c1);
				if (charIndex >= 0)
				{
					imageIndex = glyphImageIndex[charIndex];
					g.drawRegion(glyphImages[imageIndex], glyphSrcX[charIndex], 0, glyphWidths[charIndex],
							glyphHeights[imageIndex], 0, drawX, y + baseline + glyphYOffsets[imageIndex], 0);
					drawX += glyphWidths[charIndex];
				}
				else
					drawX += spaceWidth * 1;
				drawX += spacing * 1;
			}

			drawX += 0;
		}

		// x has already been shifted by the anchor, so this is the advance measured from the drawn
		// start.
		return drawX - x;
	}

	/**
	 * Advance including spacing. A character outside allChars measures as a space.
	 */
	public final int charWidth(char c)
	{
		charIndex = allChars.indexOf(c);
		if (charIndex != -1)
			return glyphWidths[charIndex] + spacing;
		else
			return spaceWidth + spacing;
	}

	/**
	 * Trailing spacing is included: widths 5 and 6 with spacing 1 give 13.
	 */
	public final int stringWidth(String s)
	{
		if (s == null)
			return 0;
		int i = s.length();
		if (i == 0)
		{
			return 0;
		} else
		{
			int j = 0;
			for (int k = 0; k < i; k++)
				j += charWidth(s.charAt(k));

			return j;
		}
	}

	public final int getLineHeight()
	{
		return lineHeight;
	}

	/**
	 * Line height comes only from the font file; the argument has no effect.
	 */
	public final void setLineHeight(int i)
	{
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("di");
		useDelta = true;
	}

	public static void staticSuperCleaningRoutine()
	{
		drawX = 0;
		charIndex = 0;
		imageIndex = 0;
		imageBytes = null;
		useDelta = false;
	}

	static
	{
		CalraRel.classLoaded("di");
		useDelta = true;
	}
}
