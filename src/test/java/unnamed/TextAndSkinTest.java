package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Emulator;

/**
 * Text in the code's fonts and the skin, as the screens of the launched midlet draw them. The
 * canvas loop is stopped and the launcher's list shown (as when the midlet is paused in the
 * background), so that only the test paints.
 */
public class TextAndSkinTest {

    private static Platform canvas;

    @BeforeClass
    public static void launch() throws Exception {
        canvas = Emulator.launchHostedMidlet();
        canvas.stop();
        CalraRel.calraRel.showList();
        // Waits until the list is current, so the stopped canvas no longer paints before a test
        // does.
        Emulator.waitForCurrent(Emulator.field("midletList"));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The number of pixels in the box that differ from the colour. */
    private static int marked(Image image, int x, int y, int w, int h, int color) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            n += (rgb[i] & 0xFFFFFF) != color ? 1 : 0;
        }
        return n;
    }

    private static Image paint(Fonts window) {
        Image image = Image.createImage(Platform.screenWidth, Platform.screenHeight);
        window.paint(image.getGraphics());
        return image;
    }

    /** The lines joined again: a line ending in a hyphen was cut inside a word. */
    private static String join(String[] lines) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // A hyphen-ended line joins the next with no space; other lines get one, and trim
            // drops the last. {"мяг-", "ких чаю"} gives "мягких чаю".
            text.append(line.endsWith("-") ? line.substring(0, line.length() - 1) : line + " ");
        }
        return text.toString().trim();
    }

    @Test
    public void eachFontDrawsMeasuresAndWrapsText() {
        String text = "Съешь же ещё этих мягких французских булок, да выпей чаю. Quick brown fox 2024";
        for (int n = 0; n < TextRenderer.FONT_COUNT; n++) {
            // Both families' objects are the font file's, and they measure alike.
            assertTrue(TextRenderer.getFont(n) instanceof BitmapFont);
            assertTrue(TextRenderer.getWrapper(n) instanceof BitmapFont2);
            int width = TextRenderer.stringWidth(text, n);
            int sum = 0;
            for (int i = 0; i < text.length(); i++) {
                sum += TextRenderer.charWidth(text.charAt(i), n);
            }
            // A string's width is exactly the sum of its characters' widths.
            assertEquals(sum, width);
            assertEquals(width, TextRenderer.getWrapper(n).stringWidth(text));

            // Drawn within the measured box, on a grey that none of the font colours is.
            int h = TextRenderer.getLineHeight(n);
            // A margin of 10 pixels at each side and 2 above and below. Any drawing outside the
            // measured width shows up in the two side checks.
            Image image = Image.createImage(width + 20, h + 4);
            Graphics g = image.getGraphics();
            g.setColor(0x808080);
            g.fillRect(0, 0, width + 20, h + 4);
            assertEquals(width, TextRenderer.drawString(g, text, 10, 2, 0, n));
            // More pixels marked than the width, so the text was actually drawn.
            assertTrue(marked(image, 10, 0, width, h + 4, 0x808080) > width);
            assertEquals(0, marked(image, 0, 0, 10, h + 4, 0x808080));
            assertEquals(0, marked(image, 10 + width, 0, 10, h + 4, 0x808080));

            // Wrapped to a width alike by both families, each line within it, no text lost.
            for (int w = 40; w <= 90; w += 5) {
                String[] lines = TextRenderer.wrapText(text, w, 0, n);
                assertArrayEquals(lines, TextRenderer.wrapLines(text, w, 0, n));
                assertTrue(lines.length > 3);
                for (int i = 0; i < lines.length; i++) {
                    assertTrue(lines[i], TextRenderer.stringWidth(lines[i], n) <= w);
                }
                // (a word wider than the line is cut where it overflows, without a hyphen)
                assertEquals(text.replace(" ", ""), join(lines).replace(" ", ""));
            }
            // A third argument of 2 gives two lines; 0 gave all of them (more than 3 above).
            assertEquals(2, TextRenderer.wrapText(text, 60, 2, n).length);
        }
        // A number past the fonts draws in font 0.
        assertEquals(TextRenderer.getFont(0), TextRenderer.getFont(TextRenderer.FONT_COUNT));
    }

    @Test
    public void theFirstLineOfAWrapTellsHowMuchOfTheTextItTook() {
        // What TextBlock, TextBlock2 and WrappedTextItem do: the rest of the text after the first
        // line starts at the line's length less the hyphen count.
        String[] texts = {"мягких французских булок", "да выпей чаю и ещё чаю"};
        for (int t = 0; t < texts.length; t++) {
            String text = texts[t];
            String a = TextRenderer.wrapText(text, 50, 1, 0)[0];
            // With a first line "мяг-" of 4 characters and a hyphen count of 1, the rest starts at
            // index 3.
            String restA = text.substring(a.length() - TextWrapper.getHyphenCount());
            String b = TextRenderer.wrapLines(text, 50, 1, 0)[0];
            String restB = text.substring(b.length() - WordWrapFont.getHyphenCount());
            assertEquals(a, b);
            assertEquals(text, join(new String[] {a, restA}));
            assertEquals(restA, restB);
        }
        // Text that fits is one line; no text is no lines.
        assertArrayEquals(new String[] {"чаю"}, TextRenderer.wrapText("чаю", 50, 0, 0));
        // No text gives null rather than an empty array, and so does a null text.
        assertNull(TextRenderer.wrapLines("", 50, 0, 0));
        assertNull(TextRenderer.wrapText(null, 50, 0, 0));
    }

    @Test
    public void theSkinsColoursAndImagesAreWhatTheWindowDrawsWith() throws Exception {
        Fonts window = (Fonts) Platform.topScreen();
        // One pixel below the command bar's top, inside the soft key bar.
        int barY = canvas.commandBar.originY + 1;
        // The bundled skin: the title strip in the frame colour of its colour strip.
        assertEquals(0x3e3e3e, SkinResources.COLOR_FRAME & 0xFFFFFF);
        assertEquals(0x3e3e3e, pixel(paint(window), 1, 1));
        assertEquals(SkinResources.getImageEntry(SkinResources.ICON_15).getHeight(), canvas.commandBar.height);

        // A stored skin replaces it, loaded as the midlet's start loads skins: its colour strip
        // and its soft key bar images (solid green in this one) are what the window draws.
        byte[] skin;
        try (InputStream in = getClass().getResourceAsStream("/skin/gui_test")) {
            skin = new byte[in.available()];
            // available() is taken as the whole resource. The assert fails if a single read
            // returns less.
            assertEquals(skin.length, in.read(skin));
        }
        try {
            RmsStore.saveSkin(skin);
            // The constructors reload the skin from the store into the static colours and images
            // the window draws with.
            new SkinResources(true);
            new GuiSkin(true);
            assertEquals(0x123456, SkinResources.COLOR_FRAME & 0xFFFFFF);
            assertEquals(0x123456, GuiSkin.colorChatBackground & 0xFFFFFF);
            Image shot = paint(window);
            assertEquals(0x123456, pixel(shot, 1, 1));
            // The soft key bar image of the test skin is solid 0x00c000.
            assertEquals(0x00c000, pixel(shot, 1, barY));
        } finally {
            // A stored skin without its check image is refused: the bundled set comes back.
            RmsStore.saveSkin(new byte[4]);
            new SkinResources(true);
            new GuiSkin(true);
        }
        assertEquals(0x3e3e3e, SkinResources.COLOR_FRAME & 0xFFFFFF);
        assertEquals(0x3e3e3e, GuiSkin.colorChatBackground & 0xFFFFFF);
        Image shot = paint(window);
        assertEquals(0x3e3e3e, pixel(shot, 1, 1));
        // Only checks that the test skin's green is gone.
        assertNotEquals(0x00c000, pixel(shot, 1, barY));
    }

    @Test
    public void paintingPagesLeavesTheClipStackAsItWas() throws Exception {
        // The stack is private and static, so it is read by reflection. Its size before and after
        // each paint must match.
        java.lang.reflect.Field field = StringUtil.class.getDeclaredField("clipStack");
        field.setAccessible(true);
        Vector clips = (Vector) field.get(null);
        int saved = clips.size();
        paint((Fonts) Platform.topScreen());
        assertEquals(saved, clips.size());

        // A scroll box brings the clip back: the line after it is drawn too.
        Fonts window = new Fonts(canvas, canvas.keyMapper2, canvas.pointerTracker);
        window.commandBar = canvas.commandBar;
        // Sized to the screen less the command bar, as the midlet's own window is.
        window.place(Platform.screenWidth, Platform.screenHeight - canvas.commandBar.height);
        window.loadHtml("<scrollbox h=\"100%\"><p>inside inside inside inside inside inside</p></scrollbox>"
                + "<p>after</p>");
        Image shot = paint(window);
        assertEquals(saved, clips.size());
        // The row just past the first line in font 3, where "after" is drawn. With a viewport y of
        // 20 and a line height of 14, that is row 36.
        int below = window.browser.viewport.getY() + TextRenderer.getLineHeight(3) + 2;
        assertTrue(marked(shot, 0, below, Platform.screenWidth, 10, 0xFFFFFF) > 10);
    }
}
