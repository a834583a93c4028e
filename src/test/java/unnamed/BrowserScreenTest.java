package unnamed;

import static calrarel.Emulator.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.ui.CommandUI;

import calrarel.Emulator;

/**
 * Family B's browser window as the canvas shows it: the start page's button with the "window"
 * command opens it on the family B index page of the stand-in server (stubs/server/files/
 * browser_b*, b_*), whose links lead to the pages, and keys and taps reach it through the device
 * as a user's do.
 */
public class BrowserScreenTest {

    private static final int UP = -1, DOWN = -2, FIRE = -5, RIGHT_SOFT = -7;

    private static Platform canvas;

    @BeforeClass
    public static void launch() throws Exception {
        Browse.launch();
        canvas = Browse.canvas;
    }

    // the family B windows a test leaves open are closed; the start window stays
    @After
    public void closeWindows() throws Exception {
        Object top;
        // Closing a window can uncover another family B window, such as a person window over the
        // one it came from, so this loops until the top screen is no longer one.
        while ((top = Platform.topScreen()) instanceof BrowserScreen) {
            Platform.close(top);
        }
        Platform.refreshDisplay();
        // The next test starts only once the canvas is the current displayable again.
        Emulator.waitFor(() -> Emulator.current() == canvas);
    }

    private static BrowserScreen open(String page) throws Exception {
        return Browse.openFamilyB(page);
    }

    private static void waitShows(BrowserScreen w, String page) throws Exception {
        Browse.waitShows(w, page);
    }

    private static void tap(int x, int y) {
        Emulator.display().pointerPressed(x, y);
        Emulator.display().pointerReleased(x, y);
    }

    // a press, a move and a release, each taken by the canvas in a frame of its own
    private static void drag(int x, int y, int y2) throws Exception {
        PointerState p = canvas.pointerState;
        Emulator.display().pointerPressed(x, y);
        // Each wait lets the canvas take the event in a frame of its own; without them, a press
        // and a move could be taken together and the distance moved would be lost.
        Emulator.waitFor(() -> p.moved && p.currentY == y);
        Emulator.display().pointerDragged(x, y2);
        Emulator.waitFor(() -> p.currentY == y2);
        Emulator.display().pointerReleased(x, y2);
        // Only once the pointer state is inactive is the page's position final for the caller to
        // read.
        Emulator.waitFor(() -> !p.isActive());
    }

    /**
     * Paints the window into an image on the device's event thread, where the canvas' own paints
     * run (they share the clip stack); clip is the clip to start with, and is given back as
     * painting left it.
     */
    private static Image paint(BrowserScreen w, int[] clip) throws Exception {
        Image img = Image.createImage(Platform.screenWidth, Platform.screenHeight);
        boolean[] done = {false};
        // The paint runs through callSerially on the device's event thread, so it cannot
        // interleave with the canvas' own paints on the clip stack they share.
        Emulator.display().getDisplay().callSerially(() -> {
            Graphics g = img.getGraphics();
            g.setClip(clip[0], clip[1], clip[2], clip[3]);
            w.paint(g);
            clip[0] = g.getClipX();
            clip[1] = g.getClipY();
            clip[2] = g.getClipWidth();
            clip[3] = g.getClipHeight();
            done[0] = true;
        });
        Emulator.waitFor(() -> done[0]);
        return img;
    }

    private static Image paint(BrowserScreen w) throws Exception {
        return paint(w, new int[] {0, 0, Platform.screenWidth, Platform.screenHeight});
    }

    private static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB, so the alpha byte is dropped to compare with 0xRRGGBB colours.
        return rgb[0] & 0xffffff;
    }

    private static int topOf(PageView page, int index) {
        return page.getElement(index).bounds.getTop();
    }

    @Test
    public void pageIsDrawnWithTableRulePortalAndImagePlaceholders() throws Exception {
        BrowserScreen w = open("browser_btable");
        PageView page = w.page;
        TableView table = (TableView) page.getElement(0);
        Container two = page.getElement(2);
        Container rule = page.getElement(7);
        // The clip is off the origin and smaller than the screen, so a paint that widened it to
        // the full screen or left a child's clip behind would show in the values read back.
        int[] clip = {1, 10, 170, 160};
        Image img = paint(w, clip);
        // the table's background, a cell's own one, the border colour, the rule's width and colour
        assertEquals(0xccccff, pixel(img, two.bounds.getLeft() - 2, table.bounds.getTop() + 1));
        assertEquals(0xffcccc, pixel(img, table.bounds.getRight() - 2, table.bounds.getTop() + 1));
        assertEquals(0x000080, pixel(img, table.bounds.getLeft(), table.bounds.getTop()));
        assertEquals(0xff0000, pixel(img, rule.bounds.getLeft() + 10, rule.bounds.getTop() + 1));
        assertEquals(page.viewport.getWidth() / 2, rule.bounds.getWidth());
        // painting (a scroll box, images, the page and its bars) gives the clip back as it found it
        assertEquals(1, clip[0]);
        assertEquals(10, clip[1]);
        assertEquals(170, clip[2]);
        assertEquals(160, clip[3]);
        // the portal's colours are fill:border:ticks; its bar grows and shrinks about its middle
        GradientBar portal = (GradientBar) page.getElement(9);
        int cx = portal.bounds.getLeft() + portal.bounds.getWidth() / 2;
        int cy = portal.bounds.getTop() + portal.bounds.getHeight() / 2;
        // The bar animates, so its middle pixel is polled across fresh paints until it shows the
        // fill colour.
        Emulator.waitFor(() -> pixel(paint(w), cx, cy) == 0x00ff00);
        // a missing image stays a light frame of its size; one the server has comes in
        LinkItem2 missing = (LinkItem2) page.getElement(13);
        LinkItem2 loaded = (LinkItem2) page.getElement(14);
        // Both images were asked for together: once the loaded one is in, the missing one still
        // deferred is more than a late load.
        Emulator.waitFor(() -> !LinkItem2.isDeferred(loaded));
        assertTrue(LinkItem2.isDeferred(missing));
        assertEquals(20, missing.bounds.getWidth());
        // Five pixels below the top, on the frame's left edge, clear of its corner.
        assertEquals(GuiSkin.colorLight, pixel(paint(w), missing.bounds.getLeft(), missing.bounds.getTop() + 5));
    }

    @Test
    public void pageScrollsByKeysAndByDragging() throws Exception {
        BrowserScreen w = open("browser_btable");
        PageView page = w.page;
        int top = topOf(page, 0);
        int viewport = page.viewport.getHeight();
        // Integer division gives the pixels the page moves per pixel dragged in the scroll bar:
        // with a 600 px page and a 200 px viewport it is 3, so a 10 px drag moves it 30 px.
        int factor = page.getPageHeight() / viewport;
        // At least 2, so that a scroll bar drag moves differently from a drag on the page.
        assertTrue(factor >= 2);
        // 3: a page down (the viewport less 10), 7: back to the top
        key('3');
        // With a 200 px viewport one press moves the page up by 190.
        Emulator.waitFor(() -> topOf(page, 0) == top - (viewport - 10));
        key('7');
        Emulator.waitFor(() -> topOf(page, 0) == top);
        // dragging the page moves it with the finger
        drag(80, 120, 80);
        assertEquals(top - 40, topOf(page, 0));
        drag(80, 80, 100);
        assertEquals(top - 20, topOf(page, 0));
        // dragging in the scroll bar's column moves it by page height / viewport height per pixel
        drag(page.viewport.getRight() + 2, 60, 70);
        assertEquals(top - 20 - 10 * factor, topOf(page, 0));
    }

    @Test
    public void linksTakeTheFocusByKeysAndAreFollowedByFireOrTap() throws Exception {
        BrowserScreen w = open("browser_blinks");
        PageView page = w.page;
        // the focus starts on the first link (12: plain link); down moves it to the hint link (14)
        assertEquals(12, page.getFocusKind());
        key(DOWN);
        Emulator.waitFor(() -> page.getFocusKind() == 14);
        key(UP);
        Emulator.waitFor(() -> page.getFocusKind() == 12);
        key(FIRE);
        waitShows(w, "browser_bsecond");
        // a link with action "back" goes back in the same window
        key(FIRE);
        waitShows(w, "browser_blinks");
        // a tap on a link focuses and follows it
        Container link = w.page.getElement(10);
        tap(link.bounds.getLeft() + 5, link.bounds.getTop() + 5);
        waitShows(w, "browser_bsecond");
        // a person that may not be changed opens another family B window on browser_<name>
        // through the canvas
        key(DOWN);
        Emulator.waitFor(() -> w.page.getFocusKind() == 13);
        key(FIRE);
        Emulator.waitFor(() -> Platform.topScreen() != w);
        BrowserScreen person = (BrowserScreen) Platform.topScreen();
        // The link's parameters reach the new window's url as its query string.
        waitShows(person, "browser_friend?head=3&body=5&change_head=0&change_body=0&show_default=0");
        // the right soft key goes back, and closes a window that has nothing to go back to; the
        // start window is on top again
        key(RIGHT_SOFT);
        Emulator.waitFor(() -> Platform.topScreen() == w);
        key(RIGHT_SOFT);
        waitShows(w, "browser_blinks");
        key(RIGHT_SOFT);
        waitShows(w, "browser_bindex");
        key(RIGHT_SOFT);
        Browse.waitTop(Browse.root);
    }

    // the command of the type on the screen shown, as a user picks it
    private static void command(int type) {
        Vector commands = Emulator.display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getCommandType() == type) {
                // The command goes to the current displayable, as a user's pick from its menu
                // does.
                Emulator.display().commandAction(c, Emulator.current());
                return;
            }
        }
        throw new AssertionError("no command of type " + type);
    }

    private static TextInputScreen waitForInput() throws Exception {
        Emulator.waitFor(() -> Emulator.current() instanceof TextInputScreen);
        return (TextInputScreen) Emulator.current();
    }

    @Test
    public void formValuesAreSentWithTheButtonsLink() throws Exception {
        BrowserScreen w = open("browser_bform");
        PageView page = w.page;
        // the text field (13) is edited in the text input; its OK puts the text in the field
        assertEquals(13, page.getFocusKind());
        key(FIRE);
        TextInputScreen input = waitForInput();
        assertEquals("bob", input.getString());
        assertEquals(TextField.ANY, input.getConstraints());
        // A plain text field offers two commands; the phone field below has a third.
        assertEquals(2, Emulator.display().getCurrentUI().getCommandsUI().size());
        input.setString("alice");
        command(Command.OK);
        Emulator.waitFor(() -> Emulator.current() == canvas);
        TextItem nick = (TextItem) page.getElement(1);
        // The field gets the text after the canvas is back, so its value is polled.
        Emulator.waitFor(() -> "alice".equals(nick.getValue()));
        // fire unticks the check box
        CheckBox2 agree = (CheckBox2) page.getElement(3);
        // The keys go in without waits between them; the device takes them in order.
        key(DOWN);
        key(FIRE);
        Emulator.waitFor(() -> "0".equals(agree.getValue()));
        // fire opens the choice's list; down and fire pick the next option
        OptionItem colour = (OptionItem) page.getElement(6);
        assertEquals("g", colour.getValue());
        key(DOWN);
        key(FIRE);
        Emulator.waitFor(() -> w.list.active);
        key(DOWN);
        key(FIRE);
        Emulator.waitFor(() -> !w.list.active);
        assertEquals("b", colour.getValue());
        // a tap on the choice opens its list under it, with the chosen row last; a tap picks a row
        tap(colour.bounds.getLeft() + 5, colour.bounds.getTop() + 5);
        Emulator.waitFor(() -> w.list.active);
        // Half a row below the choice's bottom is the list's first row; with the chosen "b" last,
        // that row holds "g".
        tap(colour.bounds.getLeft() + 5, colour.bounds.getBottom() + w.list.rowHeight / 2);
        Emulator.waitFor(() -> !w.list.active);
        assertEquals("g", colour.getValue());
        // a phone field takes a phone number of at most its size and offers the insert command;
        // Cancel leaves the field as it was
        key(DOWN);
        key(FIRE);
        input = waitForInput();
        assertEquals(TextField.PHONENUMBER, input.getConstraints());
        assertEquals(5, input.getMaxSize());
        assertEquals(3, Emulator.display().getCurrentUI().getCommandsUI().size());
        input.setString("123");
        command(Command.CANCEL);
        Emulator.waitFor(() -> Emulator.current() == canvas);
        // the button's link carries the values and the page's hlink variable
        key(DOWN);
        key(FIRE);
        // tel is empty because Cancel left it so, and col is "g" from the tap.
        waitShows(w, "b_sent?nick=alice&agree=0&col=g&tel=&sid=42");
    }

    @Test
    public void refreshReloadsAfterItsTimeButNotWhileABoxCoversTheWindow() throws Exception {
        BrowserScreen w = open("browser_brefresh");
        waitShows(w, "browser_bsecond");
        // with the hint box opened at once the timer waits; it starts again when the box closes
        BrowserScreen again = open("browser_brefresh");
        key(FIRE);
        Emulator.waitFor(() -> Platform.topScreen() instanceof ConfirmBox);
        ConfirmBox box = (ConfirmBox) Platform.topScreen();
        Emulator.waitFor(() -> box.state == 2);
        // This wait has to outlast the page's refresh time, so that a running timer would have
        // reloaded by now.
        Thread.sleep(3000);
        // The url is still the refresh page; indexOf > 0 needs something before the slash, as the
        // full url has.
        assertTrue(again.page.url.indexOf("/browser_brefresh") > 0);
        key(FIRE);
        Emulator.waitFor(() -> Platform.topScreen() == again);
        waitShows(again, "browser_bsecond");

        // a refresh weeks away (2200000 s) waits too
        again.loadContent("<refresh url=\"browser_brefresh\" time=\"2200000\"/>");
        PageView built = again.page;
        Thread.sleep(1000);
        assertFalse(again.isDownloading());
        // The same PageView object shows that nothing was built again.
        assertSame(built, again.page);
    }

    /**
     * Activates the focused hint link and paints its box at once, again until the paint falls
     * while the box loads its page; returns that box, with the image in painted[0].
     */
    private static ConfirmBox openLoadingBox(BrowserScreen w, Image[] painted) throws Exception {
        // A fast load can finish before the paint, so the box is closed and opened again, up to
        // five times, until the paint catches state 3.
        for (int tries = 0; tries < 5; tries++) {
            key(FIRE);
            Emulator.waitFor(() -> Platform.topScreen() instanceof ConfirmBox);
            ConfirmBox box = (ConfirmBox) Platform.topScreen();
            painted[0] = paint(box);
            if (box.state == 3) {
                return box;
            }
            // The box is closed and the window must be on top again before the next try, or the
            // next FIRE would go to the box.
            key(RIGHT_SOFT);
            Emulator.waitFor(() -> Platform.topScreen() == w);
        }
        throw new AssertionError("the box was never painted while loading");
    }

    @Test
    public void hintAndConfirmBoxesAnswerAndCloseBackToTheWindow() throws Exception {
        BrowserScreen w = open("browser_blinks");
        // while the hint box loads its page (state 3) it shows the spinner right of its middle
        key(DOWN);
        Image[] loading = {null};
        ConfirmBox hint = openLoadingBox(w, loading);
        int spinner = 0;
        // The 40 px column right of the middle, over the content's rows, is searched for black
        // spinner pixels.
        for (int x = hint.x + hint.width - 50; x < hint.x + hint.width - 10; x++) {
            for (int y = hint.layoutY; y < hint.layoutY + hint.contentHeight; y++) {
                // colorBlack is masked the way pixel masks, so alpha cannot spoil the comparison.
                spinner += pixel(loading[0], x, y) == (GuiSkin.colorBlack & 0xffffff) ? 1 : 0;
            }
        }
        assertTrue(spinner > 0);
        // then it shows the page (state 2, with OK and Cancel); fire closes it
        Emulator.waitFor(() -> hint.state == 2 && hint.page.getElementCount() > 0);
        assertEquals("The hint.", ((TextEntry) hint.page.getElement(0)).text);
        key(FIRE);
        Emulator.waitFor(() -> Platform.topScreen() == w);
        // the confirm box starts on No: fire answers No and the window stays on its page
        key(DOWN);
        key(FIRE);
        Emulator.waitFor(() -> Platform.topScreen() instanceof ConfirmBox);
        assertEquals(4, ((ConfirmBox) Platform.topScreen()).state);
        key(FIRE);
        Emulator.waitFor(() -> Platform.topScreen() == w);
        // a list link offers its choices as links in a box; a link in a box loads in the window
        // below it (by then the No has long been handed to the window)
        key(DOWN);
        key(FIRE);
        Emulator.waitFor(() -> Platform.topScreen() instanceof ConfirmBox);
        // Nothing has started loading and the page is unchanged, so the earlier No did not follow
        // its link.
        assertFalse(w.isDownloading());
        assertTrue(w.page.url.indexOf("/browser_blinks") > 0);
        ConfirmBox list = (ConfirmBox) Platform.topScreen();
        // The box's own page loads after it opens; both choice links must be focusable before
        // DOWN.
        Emulator.waitFor(() -> list.page.focusables != null && list.page.focusables.size() == 2);
        key(DOWN);
        key(FIRE);
        waitShows(w, "b_sent");
        assertSame(w, Platform.topScreen());
        // back on the links page: Yes on the confirmed link follows it
        key(RIGHT_SOFT);
        waitShows(w, "browser_blinks");
        key(DOWN);
        key(DOWN);
        key(FIRE);
        Emulator.waitFor(() -> Platform.topScreen() instanceof ConfirmBox);
        key(UP);
        key(FIRE);
        waitShows(w, "browser_bsecond");
    }

    // the soft key bar's left label is text: its tap area ends where "* text" ends
    private static boolean leftLabelIs(String text) {
        // The label starts 5 px in and is measured in font 3.
        int end = 5 + TextRenderer.stringWidth("* " + text, 3);
        int y = Platform.screenHeight - 2;
        // hitTest gives 0 for the left label, 1 for the right one and -1 outside both.
        return canvas.softKeyBar.hitTest(end - 1, y) == 0 && canvas.softKeyBar.hitTest(end + 1, y) == -1;
    }

    @Test
    public void softKeyBarShowsTheLabelsOfTheScreenOnTopAndTurnsTapsIntoSoftKeys() throws Exception {
        BrowserScreen w = open("browser_blinks");
        SoftKeyBar bar = canvas.softKeyBar;
        int y = Platform.screenHeight - 2;
        int right = Platform.screenWidth - 2;
        // a link has the focus: its action on the left, close on the right
        assertTrue(leftLabelIs(SoftKeyBar.labelsForCode(12)[0]));
        assertEquals(1, bar.hitTest(right, y));
        // the hint box has OK (and Cancel) once its page is in: a tap on OK closes it
        key(DOWN);
        key(FIRE);
        Emulator.waitFor(() -> Platform.topScreen() instanceof ConfirmBox && ((ConfirmBox) Platform.topScreen()).state == 2);
        Emulator.waitFor(() -> leftLabelIs("OK"));
        tap(1, y);
        Emulator.waitFor(() -> Platform.topScreen() == w);
        // so has the box of a list link from the start (seen after a key the box has taken)
        key(DOWN);
        key(DOWN);
        key(FIRE);
        Emulator.waitFor(() -> Platform.topScreen() instanceof ConfirmBox);
        ConfirmBox list = (ConfirmBox) Platform.topScreen();
        Emulator.waitFor(() -> list.page.focusables != null && list.page.focusables.size() == 2);
        key(DOWN);
        // The second link's marker shows the box has taken the DOWN before its labels are read.
        Emulator.waitFor(() -> ((LinkItem2) list.page.focusables.elementAt(1)).markerType == -2);
        assertTrue(leftLabelIs("OK"));
        assertEquals(1, bar.hitTest(right, y));
        key(RIGHT_SOFT);
        Emulator.waitFor(() -> Platform.topScreen() == w);
        // the confirm box answers by the buttons in its page: no labels
        key(UP);
        key(FIRE);
        Emulator.waitFor(() -> Platform.topScreen() instanceof ConfirmBox);
        Emulator.waitFor(() -> bar.hitTest(1, y) == -1 && bar.hitTest(right, y) == -1);
        key(RIGHT_SOFT);
        Emulator.waitFor(() -> Platform.topScreen() == w);
        // a tap on the window's right label is its right soft key: back, and with no history it
        // closes
        Emulator.waitFor(() -> bar.hitTest(right, y) == 1);
        tap(right, y);
        waitShows(w, "browser_bindex");
        tap(right, y);
        Emulator.waitFor(() -> Platform.topScreen() instanceof Fonts);
        assertNotSame(w, Platform.topScreen());
    }

    @Test
    public void parsersChecksShowInThePage() throws Exception {
        // an "a" without its closing tag: no text of its own, the text after it starts past its ">"
        BrowserScreen w = open("browser_bunclosed");
        PageView page = w.page;
        assertEquals("first<p>second", ((TextEntry) page.getElement(0)).text);
        assertEquals("", ((TextEntry) page.getElement(1)).text);
        assertEquals("link", ((TextEntry) page.getElement(2)).text);
        // a non-numeric size stops the building: the page shown before stays
        key(RIGHT_SOFT);
        waitShows(w, "browser_bindex");
        PageView index = w.page;
        Browse.tapLink(w, "b_badsize");
        Emulator.waitFor(() -> !w.isDownloading());
        // The same page object stays when the size is not a number, and so does its url.
        assertSame(index, w.page);
        assertTrue(w.page.url.indexOf("/browser_bindex") > 0);
    }
}
