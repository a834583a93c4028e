/*
 * Loads a bitmap font made of image strips and draws strings with it one glyph at a time. loadFont
 * reads a header and then one strip per group through readPage. readPage fills the per-glyph
 * width, source-x and strip-index arrays, and the per-strip image, y offset and height arrays. A
 * glyph's slot is its position in the inherited allChars string, so drawString, charWidth and
 * stringWidth find characters with indexOf and read those shared arrays. Characters missing from
 * allChars advance by spaceWidth, and the static fields are scratch state shared by every
 * instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import galaxy.Midlet;
import calrarel.CalraRel;

public final class BitmapFont2 extends TextWrapper
{
	private int		lineHeight;
	private int		spaceWidth;
	private int		spacing         = 0;
	private int		pageCount;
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
	 * The glyph arrays are sized from TextWrapper.loadFontData before any strip is read. readPage
	 * fills slots 0, 1, 2 and on in stream order, so the strips must list characters in the same
	 * order as allChars. Any exception stops reading and keeps the strips loaded so far.
	 */
	public final void loadFont(String folder, String fileName)
	{
		InputStream is = CalraRel.getResourceAsStream(getClass(), new StringBuffer().append(folder).append(fileName)
				.toString(), "di");
		DataInputStream dis = new DataInputStream(is);
		Midlet.sout(new StringBuffer().append("font.file = ").append(folder).append(fileName).append(", useDelta = ")
				.append(useDelta).toString());
		try
		{
			int charCountAll = 0;
			dis.readInt();
			int total = TextWrapper.loadFontData();
			glyphImageIndex = new int[total];
			glyphWidths = new int[total];
			glyphSrcX = new int[total];
			lineHeight = dis.readByte();
			if (useDelta)
				lineHeight += 0;
			spaceWidth = dis.readByte();
			spacing = dis.readByte();
			baseline = dis.readByte();
			if (useDelta)
				baseline += 0;
			// The page count byte is read to keep the stream aligned, but the number of strips
			// actually read comes from groupCount.
			pageCount = dis.readByte();
			int size = 0;
			pageCount = groupCount;
			glyphImages = new Image[pageCount];
			glyphYOffsets = new int[pageCount];
			glyphHeights = new int[pageCount];
			size = pageCount;
			// charCountAll carries the next free glyph slot from one strip to the next.
			for (int i = 0; i < size; i++)
				charCountAll = readPage(dis, i, charCountAll, false);

			dis.close();
		}
		catch (Exception _ex)
		{
		}
		try
		{
			dis.close();
			is.close();
		}
		catch (IOException ioexception)
		{
		}
		// Drops the last strip's PNG buffer so the following gc can reclaim it.
		imageBytes = null;
		System.gc();
	}

	/**
	 * Reads one strip: its characters, one width byte per character, a y offset, then a
	 * length-prefixed PNG. Source x accumulates, so widths 5, 3, 4 give srcX 0, 5, 8. Returns the
	 * next free glyph slot. When skipHeader is set, an int and five bytes are skipped first.
	 */
	private int readPage(DataInputStream dis, int pageIndex, int charCountAll, boolean skipHeader) throws IOException
	{
		if (skipHeader)
		{
			dis.readInt();
			dis.readByte();
			dis.readByte();
			dis.readByte();
			dis.readByte();
			dis.readByte();
		}
		String chSet = StringUtil.readString(dis);
		int count = chSet.length();
		int offset = 0;
		for (int i = 0; i < count; i++)
		{
			glyphWidths[charCountAll] = dis.readByte();
			glyphSrcX[charCountAll] = offset;
			glyphImageIndex[charCountAll] = pageIndex;
			offset += glyphWidths[charCountAll];
			charCountAll++;
		}

		glyphYOffsets[pageIndex] = dis.readByte();
		int dataStart = 0;
		int byteCount = dis.readInt();
		imageBytes = new byte[byteCount];
		dis.readFully(imageBytes, dataStart, byteCount);
		glyphImages[pageIndex] = Image.createImage(imageBytes, dataStart, byteCount);
		glyphHeights[pageIndex] = glyphImages[pageIndex].getHeight();
		return charCountAll;
	}

	/**
	 * anchor picks which point of the text box x and y name. 1 and 4 centre horizontally; 3, 6 and
	 * 7 right-align; 2, 4 and 7 centre vertically; 5 and 6 bottom-align; any other value keeps
	 * top-left. For example, a 40 px string with anchor 1 at x 100 starts at 80. The return value
	 * is the pen advance, which equals stringWidth(s) because spacing is added after every
	 * character here too.
	 */
	public final int drawString(Graphics g, String s, int x, int y, int anchor)
	{
		if (s == null)
			return 0;
		int length = s.length();
		if (length == 0)
			return 0;
		switch (anchor)
		{
		case 1:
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
		int endIndex = 0;
		// endIndex and anchor are both set to i, so each outer pass draws exactly one character.
		for (int i = 0; i < length; i += endIndex - anchor, i++)
		{
			s.charAt(i);
			endIndex = i;
			anchor = i;
			for (int j = i; j <= endIndex; j++)
			{
				char ch = s.charAt(j);
				charIndex = allChars.indexOf(ch);
				if (charIndex >= 0)
				{
					imageIndex = glyphImageIndex[charIndex];
					// Each glyph is cut from its strip at srcX with the strip's full height. It is
					// drawn at y plus baseline plus the strip's y offset, so all glyphs of one
					// strip share a vertical position.
					g.drawRegion(glyphImages[imageIndex], glyphSrcX[charIndex], 0, glyphWidths[charIndex],
							glyphHeights[imageIndex], 0, drawX, y + baseline + glyphYOffsets[imageIndex], 0);
					drawX += glyphWidths[charIndex];
				}
				else
					drawX += spaceWidth * 1;
				// Spacing follows every character, known or not, so the pen moves by glyph width +
				// spacing or by spaceWidth + spacing.
				drawX += spacing * 1;
			}

			drawX += 0;
		}

		return drawX - x;
	}

	/**
	 * Matches how drawString moves the pen: glyph width plus spacing, or spaceWidth plus spacing
	 * for a character not in allChars.
	 */
	public final int charWidth(char c)
	{
		charIndex = allChars.indexOf(c);
		if (charIndex != -1)
			return glyphWidths[charIndex] + spacing;
		else
			return spaceWidth + spacing;
	}

	public final int stringWidth(String s)
	{
		if (s == null)
			return 0;
		int length = s.length();
		if (length == 0)
		{
			return 0;
		} else
		{
			int width = 0;
			for (int i = 0; i < length; i++)
				width += charWidth(s.charAt(i));

			return width;
		}
	}

	public final int getLineHeight()
	{
		return lineHeight;
	}

	/**
	 * The colours come from the strip images; the argument has no effect.
	 */
	public final void setColor(int color)
	{
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("di");
		useDelta = true;
	}

	/**
	 * Resets the static scratch fields and clears useDelta; staticClinitSuperClone and the static
	 * initializer set useDelta back to true.
	 */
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
