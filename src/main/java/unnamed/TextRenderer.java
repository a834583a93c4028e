package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * Draws, measures and wraps text by font number. Each number has one font object of each family:
 * a WordWrapFont for family B (getFont) and a TextWrapper for family A (getWrapper). Font n is the
 * bitmap font file "/res/fonts/f" + n when that file exists, and otherwise the device's default
 * font drawn in that number's colour. Both families read the same files, so drawing and measuring
 * give the same result whichever family's object does it; wrapping goes through the family whose
 * hyphen results the caller reads afterwards.
 */
public final class TextRenderer
{
    /**
     * Fonts 0 to FONT_COUNT - 1; any other number draws with font 0.
     */
    public static final int FONT_COUNT = 5;
    private static final String FONT_FOLDER = "/res/fonts/";
    /**
     * Colours of the device-font stand-ins, matching the bitmap fonts: 0 page text, 1 names,
     * 2 message text, 3 soft keys and bars, 4 captions on the map.
     */
    private static final int[] FONT_COLORS = {0x000000, 0x1a3c8c, 0x202020, 0xffffff, 0xffe060};
    private static WordWrapFont[] fonts;
    private static TextWrapper[] wrappers;

    static
    {
        CalraRel.classLoaded("p");
    }

    /**
     * Loads every font of both families and their shared character tables; later calls do
     * nothing. Must run before WordWrapFont.normalize or TextWrapper.normalize is used.
     */
    public static synchronized void init()
    {
        // Both arrays are filled before fonts is set, so a non-null fonts means init has finished.
        if (fonts != null)
            return;
        // Built in locals and published only at the end, so getFont never sees a half-filled
        // array.
        WordWrapFont[] newFonts = new WordWrapFont[FONT_COUNT];
        TextWrapper[] newWrappers = new TextWrapper[FONT_COUNT];
        for (int i = 0; i < FONT_COUNT; i++)
        {
            String fileName = "f" + i;
            if (hasFile(fileName))
            {
                BitmapFont font = new BitmapFont();
                font.loadFont(FONT_FOLDER, fileName);
                newFonts[i] = font;
                BitmapFont2 wrapper = new BitmapFont2();
                wrapper.loadFont(FONT_FOLDER, fileName);
                newWrappers[i] = wrapper;
            }
            else
            {
                // TextPainter.setColor and FontTextRenderer.setColor set the draw colour.
                TextPainter font = new TextPainter();
                // FONT_COLORS needs at least FONT_COUNT entries, one per font number.
                font.setColor(FONT_COLORS[i]);
                newFonts[i] = font;
                FontTextRenderer wrapper = new FontTextRenderer();
                wrapper.setColor(FONT_COLORS[i]);
                newWrappers[i] = wrapper;
            }
        }
        // The bitmap fonts load the character tables themselves; the device-font stand-ins need
        // them too, for normalize and the word filter.
        WordWrapFont.loadFont();
        TextWrapper.loadFontData();
        // wrappers is set before fonts because getFont and getWrapper test only fonts; once fonts
        // is non-null, wrappers is already filled.
        wrappers = newWrappers;
        fonts = newFonts;
    }

    private static boolean hasFile(String fileName)
    {
        // A null stream means the file is absent; the stream is opened only for this test and
        // closed at once, and a failed close still counts as present.
        InputStream in = CalraRel.getResourceAsStream(TextRenderer.class, FONT_FOLDER + fileName, "p");
        if (in == null)
            return false;
        try
        {
            in.close();
        }
        catch (Exception e)
        {
        }
        return true;
    }

    /**
     * Family B's font object for the number.
     */
    public static WordWrapFont getFont(int font)
    {
        if (fonts == null)
            init();
        // Out-of-range numbers fall back to font 0 rather than failing.
        if (font < 0 || font >= FONT_COUNT)
            font = 0;
        return fonts[font];
    }

    /**
     * Family A's font object for the number.
     */
    public static TextWrapper getWrapper(int font)
    {
        if (fonts == null)
            init();
        if (font < 0 || font >= FONT_COUNT)
            font = 0;
        return wrappers[font];
    }

    /**
     * Draws the text with the font's own alignment codes (0 top left, 1 centred across, 2 centred
     * down, 3 right, 4 centred both ways, 5 bottom, 6 bottom right, 7 right and centred down) and
     * returns the width drawn.
     */
    public static int drawString(Graphics g, String text, int x, int y, int align, int font)
    {
        return getFont(font).drawString(g, text, x, y, align);
    }

    public static int stringWidth(String text, int font)
    {
        return getFont(font).stringWidth(text);
    }

    public static int charWidth(char ch, int font)
    {
        return getFont(font).charWidth(ch);
    }

    public static int getLineHeight(int font)
    {
        return getFont(font).getLineHeight();
    }

    /**
     * Wraps with family A's font, hyphenating, so TextWrapper.getHyphenCount and
     * getHyphenPositions describe the result. A lineCount of 0 or less gives every line.
     */
    public static String[] wrapText(String text, int width, int lineCount, int font)
    {
        return getWrapper(font).wrap(text, width, lineCount, true);
    }

    /**
     * Wraps with family B's font, hyphenating, so WordWrapFont.getHyphenCount and
     * getHyphenPositions describe the result. A lineCount of 0 or less gives every line.
     */
    public static String[] wrapLines(String text, int width, int lineCount, int font)
    {
        return getFont(font).wrap(text, width, lineCount, true);
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("p");
    }

    public static void staticSuperCleaningRoutine()
    {
        // After clearing, the next getFont or getWrapper runs init again and reloads every font.
        fonts = null;
        wrappers = null;
    }
}
