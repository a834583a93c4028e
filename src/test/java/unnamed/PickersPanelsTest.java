package unnamed;

import static calrarel.Emulator.field;
import static calrarel.Emulator.key;
import static calrarel.Emulator.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The pickers (DigitPicker, DigitPicker2, and the person editors WheelTimePicker and
 * DualValueSelector as the pages open them) and tickers (TextTicker, ScrollText) of both families
 * on the hosted midlet's canvas, changed by the keys and the arrow buttons within their ranges;
 * the text panels (TextPanel, TextBlock, TextBlock2) drawn into an image.
 */
public class PickersPanelsTest {

    /**
     * Key codes as the canvas receives them: the arrows and soft keys are negative, unlike the
     * digit keys.
     */
    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    private static final int RIGHT_SOFT = -7;
    private static final String WIDE = "a text far too wide to be shown at once in its place";
    private static final String[] OPTIONS = {"on", "off", "auto"};

    private static Platform canvas;

    @BeforeClass
    public static void launch() throws Exception {
        Browse.launch();
        canvas = Browse.canvas;
    }


    /**
     * Presses and releases the keys, then waits until the loop has taken the last release: every
     * press has had its frame by then, so a check that already held before the keys cannot pass
     * early and leave keys for the next screen.
     */
    private static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
        // The canvas's queue of key events its loop has not yet taken.
        Vector<?> events = field(canvas, "events");
        waitFor(() -> events.isEmpty());
    }

    /** Paints with a screen's own paint, as the canvas does, into a white image. */
    private static Image paint(Object screen) {
        Image image = Image.createImage(Platform.screenWidth, Platform.screenHeight);
        Graphics g = image.getGraphics();
        // The two families' screens have separate paint methods, and each must return 0 after
        // drawing.
        if (screen instanceof Widget) {
            assertEquals(0, ((Widget) screen).paint(g));
        } else {
            assertEquals(0, ((WidgetBase) screen).paint(g));
        }
        return image;
    }

    private static int count(Image image, int color) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            // getRGB gives opaque pixels with alpha 0xFF, so only the colour bits are compared. A
            // colour such as 0x123456, given without alpha, would otherwise never match.
            if ((rgb[i] & 0xFFFFFF) == (color & 0xFFFFFF)) {
                n++;
            }
        }
        return n;
    }

    private static void digitsWrapAndStopAtTheEnds(Object picker, String values, String selected)
            throws Exception {
        Platform.push(picker);
        // From all digits at 0, down wraps the first digit to 9, and three ups take it to 0, 1 and
        // then 2.
        keys(DOWN, UP, UP, UP);
        waitFor(() -> ((int[]) field(picker, values))[0] == 2);
        // The three downs take the first digit to 1, 0 and then wrap it to 9.
        keys(DOWN, DOWN, DOWN);
        waitFor(() -> ((int[]) field(picker, values))[0] == 9);
        // Up wraps 9 to 0. Left on the first digit stays there, and the third right stops on the
        // last digit (index 2), whose up makes it 1.
        keys(UP, LEFT, RIGHT, RIGHT, RIGHT, UP);
        waitFor(() -> ((Integer) field(picker, selected)).intValue() == 2);
        // The lefts stop on the first digit, whose down wraps 0 to 9. The middle digit was never
        // changed and stays 0.
        keys(LEFT, LEFT, LEFT, DOWN);
        waitFor(() -> ((Integer) field(picker, selected)).intValue() == 0);
        waitFor(() -> ((int[]) field(picker, values))[0] == 9);
        assertArrayEquals("9 and 1 wrap to 0, 0 and -1 to 9", new int[] {9, 0, 1}, (int[]) field(picker, values));
        paint(picker);
        Platform.close(picker);
    }

    @Test
    public void digitPickersWrapDigitsAndStopAtTheEnds() throws Exception {
        // The two pickers differ in their key mapper, in how they are placed and in the name of
        // their selection field.
        DigitPicker b = new DigitPicker(canvas.keyMapper, 3);
        b.layout(8, 40, 100, 60);
        b.show();
        digitsWrapAndStopAtTheEnds(b, "digitValues", "selected");
        DigitPicker2 a = new DigitPicker2(canvas.keyMapper2, 3);
        a.setBounds(8, 40, 100, 60);
        a.show();
        digitsWrapAndStopAtTheEnds(a, "digitValues", "selectedIndex");
    }

    /**
     * The person editors as a user opens them: family A's person "me" of pages/links.html (head 49,
     * body 51, both changeable, 0 allowed) in a DualValueSelector, family B's "bsecond" of
     * browser_bsecond (head 3, body 4, only the head changeable, no 0) in a WheelTimePicker. Left
     * and right step the focused part and wrap at the ends of its range, up and down move between
     * the parts, the arrow buttons step as the keys do; fire picks the values, which the person
     * then shows and its page's form sends; the right soft key leaves without a change.
     */
    @Test
    public void personEditorsStepAndWrapTheirPartsAndGiveThePickedValuesToThePerson() throws Exception {
        Browse.reset();
        Browse.openSample("links.html");
        FormField me = Browse.find(Browse.root, FormField.class, 2);
        Browse.tap(me);
        waitFor(() -> Platform.topScreen() instanceof DualValueSelector);
        DualValueSelector a = (DualValueSelector) Platform.topScreen();
        // The head starts at 49, the top of its range, so right wraps it to 0 and left takes it
        // back to 49.
        keys(RIGHT);
        waitFor(() -> a.firstIndex == 0);
        keys(LEFT);
        waitFor(() -> a.firstIndex == 49);
        keys(DOWN);
        waitFor(() -> ((Integer) field(a, "focus")).intValue() == 1);
        // The body starts at 51, its top, so increment wraps it to 0 and two decrements give 51
        // then 50. The 15-pixel offset lands inside the button.
        Browse.tap(a.incrementButton.getX() + 15, a.incrementButton.getY() + 15);
        waitFor(() -> a.secondIndex == 0);
        Browse.tap(a.decrementButton.getX() + 15, a.decrementButton.getY() + 15);
        Browse.tap(a.decrementButton.getX() + 15, a.decrementButton.getY() + 15);
        waitFor(() -> a.secondIndex == 50);
        Browse.screen();
        keys(Browse.FIRE);
        Browse.waitTop(Browse.root);
        assertEquals("49:50", me.getValue());
        // leaving the editor changes nothing
        Browse.tap(me);
        waitFor(() -> Platform.topScreen() instanceof DualValueSelector);
        // Right would have moved the head to 0, and the soft key drops that change.
        keys(RIGHT, RIGHT_SOFT);
        Browse.waitTop(Browse.root);
        assertEquals("49:50", me.getValue());
        Row save = Browse.link(Browse.root, "saved.html?me=#me#");
        // down scrolls the page until the link below, the last, has the focus
        waitFor(() -> {
            key(DOWN);
            return save.decoration == -2;
        });
        keys(Browse.FIRE);
        // The link's #me# is filled with the person's value.
        Browse.waitLoaded(Browse.root, "saved.html?me=49:50");

        BrowserScreen w = Browse.openFamilyB("browser_blinks");
        Browse.tapLink(w, "browser_bsecond");
        Browse.waitShows(w, "browser_bsecond");
        keys(DOWN, DOWN, Browse.FIRE);
        waitFor(() -> Platform.topScreen() instanceof WheelTimePicker);
        WheelTimePicker b = (WheelTimePicker) Platform.topScreen();
        // The head has no 0, so from 3 the lefts give 2, 1 and then wrap to 49. Increase wraps 49
        // back to 1.
        keys(LEFT, LEFT, LEFT);
        waitFor(() -> b.headIndex == 49);
        Browse.tap(b.increaseButton.getLeft() + 15, b.increaseButton.getTop() + 15);
        waitFor(() -> b.headIndex == 1);
        // the right key on the body, which may not be changed, does not move it
        keys(DOWN, RIGHT);
        Browse.screen();
        keys(Browse.FIRE);
        waitFor(() -> Platform.topScreen() == w);
        waitFor(() -> {
            key(DOWN);
            return w.page.getFocusKind() == 12;
        });
        keys(Browse.FIRE);
        // The head is 1 as picked, and the body is still 4.
        Browse.waitShows(w, "b_sent?bsecond=1:4");
    }

    @Test
    public void tickersScrollWideTextAndCycleTheirOptions() throws Exception {
        TextTicker a = new TextTicker(canvas.keyMapper2, WIDE, OPTIONS, null, true);
        a.setBounds(8, 60, 160, 20);
        Platform.push(a);
        // The wide text scrolls by itself, without a key.
        waitFor(() -> a.scrollPos > 1);
        keys(RIGHT);
        waitFor(() -> a.selectedIndex == 1);
        // The three options wrap: from 1, the lefts give 0, 2 and then 1, and the later rights
        // give 2 and then 0.
        keys(LEFT, LEFT, LEFT);
        waitFor(() -> a.selectedIndex == 1);
        keys(RIGHT, RIGHT);
        waitFor(() -> a.selectedIndex == 0);
        paint(a);
        Platform.close(a);

        ScrollText b = new ScrollText(canvas.keyMapper, WIDE, OPTIONS, null, true);
        b.layout(8, 60, 160, 20);
        Platform.push(b);
        waitFor(() -> b.firstVisible > 1);
        keys(RIGHT);
        waitFor(() -> b.selectedIndex == 1);
        keys(LEFT, LEFT, LEFT);
        waitFor(() -> b.selectedIndex == 1);
        keys(RIGHT, RIGHT);
        waitFor(() -> b.selectedIndex == 0);
        paint(b);
        Platform.close(b);
    }

    /** Pixels of the highlight colour in a text block of width 100, drawn as it is. */
    private static int highlight(Object block, int height, int color) {
        Image image = Image.createImage(120, height);
        if (block instanceof TextBlock) {
            ((TextBlock) block).drawLines(image.getGraphics(), 0, 0);
        } else {
            ((TextBlock2) block).paintLines(image.getGraphics(), 0, 0);
        }
        return count(image, color);
    }

    @Test
    public void textPanelsDrawTheirTextInTheBoxScrolledAndHighlighted() throws Exception {
        TextPanel panel = new TextPanel(canvas.keyMapper);
        panel.label = "name";
        panel.setText(WIDE);
        panel.setFrameSize(80, 20);
        panel.setPosition(10, 20);
        String shown = field(panel, "visibleText");
        assertTrue(WIDE.startsWith(shown) && shown.length() < WIDE.length());
        // With a frame width of 80, the shown prefix must fit 75 pixels in font 3, and the prefix
        // one character longer must not.
        assertTrue("the longest part that fits the box", TextRenderer.stringWidth(shown, 3) <= 75
                && TextRenderer.stringWidth(WIDE.substring(0, shown.length() + 1), 3) > 75);
        Image image = Image.createImage(Platform.screenWidth, Platform.screenHeight);
        // The image is filled with a non-white colour, so every white pixel counted comes from the
        // panel.
        image.getGraphics().setColor(0x123456);
        image.getGraphics().fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);
        panel.paint(image.getGraphics());
        int white = count(image, 0xFFFFFF);
        // The box is 80 by 20 = 1600 pixels. More than half of them but not all being white leaves
        // room for the text.
        assertTrue("a white box with the text in it", white > 80 * 20 / 2 && white < 80 * 20);
        panel.firstVisible = 3;
        // scrollBack moves the start back one character, from 3 to 2, and leaves it at 0 when it
        // is already 0.
        panel.scrollBack();
        assertEquals(2, panel.firstVisible);
        assertTrue(((String) field(panel, "visibleText")).startsWith(WIDE.substring(2, 10)));
        panel.firstVisible = 0;
        panel.scrollBack();
        assertEquals(0, panel.firstVisible);
        // a text shorter than the part scrolled off shows from its start, in either family's panel
        panel.firstVisible = 30;
        panel.setText("short");
        assertEquals("short", field(panel, "visibleText"));
        TextItem3 item = new TextItem3(canvas.keyMapper2);
        item.setText2(WIDE);
        item.setSize2(80, 20);
        item.scrollPos = 30;
        item.setText2("short");
        assertEquals("short", field(item, "visibleText"));

        int line = TextRenderer.getLineHeight(0);
        TextBlock a = new TextBlock(100);
        a.appendText(WIDE, 0);
        // A height above 2 plus two line heights shows the text was broken onto more lines at
        // width 100.
        assertTrue("the text wraps to the width", a.height > 2 + 2 * line);
        int color = SkinResources.COLOR_TRANSPARENT;
        int plain = highlight(a, a.height, color);
        // Highlighting changes nothing in style-0 text.
        a.setHighlighted();
        assertEquals("plain text has no highlight", plain, highlight(a, a.height, color));
        // The highlight is cleared first, so the count taken after appending is the link as drawn
        // unhighlighted.
        a.clearHighlighted();
        a.appendText("link", 2);
        int underlined = highlight(a, a.height, color);
        a.setHighlighted();
        assertTrue("a link is filled when highlighted", highlight(a, a.height, color) > underlined);

        TextBlock2 b = new TextBlock2(100);
        b.addText(WIDE, 0);
        assertTrue(b.height > 2 + 2 * line);
        color = GuiSkin.colorBlack;
        plain = highlight(b, b.height, color);
        b.select();
        assertEquals(plain, highlight(b, b.height, color));
        b.deselect();
        b.addText("link", 2);
        underlined = highlight(b, b.height, color);
        b.select();
        assertTrue(highlight(b, b.height, color) > underlined);
    }
}
