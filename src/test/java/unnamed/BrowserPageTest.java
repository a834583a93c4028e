package unnamed;

import static calrarel.Emulator.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Browse.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.Emulator;

/**
 * Pages in the midlet's start window (family A), opened from the start page as a user does:
 * layout and drawing, scrolling, links and windows, forms, and pages that fail the parser's checks.
 * The pages are the stand-in's samples in stubs/server/files/pages.
 */
public class BrowserPageTest {

    @BeforeClass
    public static void launchMidlet() throws Exception {
        launch();
    }

    @Before
    public void backToStartPage() throws Exception {
        reset();
    }

    @Test
    public void pageIsLaidOutDrawnAndScrolledByKeysAndDrag() throws Exception {
        openSample("layout.html");
        BrowserPage page = root.browser;
        Rect view = page.viewport;
        // the paragraph wraps into lines inside the window, one under the other
        WrappedTextItem first = find(root, WrappedTextItem.class, 1);
        WrappedTextItem second = find(root, WrappedTextItem.class, 2);
        assertTrue(first.text.startsWith("A long paragraph"));
        assertTrue(first.bounds.getRight() <= view.getRight() && second.bounds.getRight() <= view.getRight());
        assertEquals(first.bounds.getBottom(), second.bounds.getY());
        // images and the spacer have their sizes; the table's columns split as its cells say
        Row image = find(root, Row.class, 0);
        Row missing = find(root, Row.class, 1);
        assertEquals(16, image.bounds.getWidth2());
        assertEquals(16, missing.bounds.getHeight());
        // the 10 x 10 spacer beside the first ends its line
        LayoutGroup spacer = page.getItem(indexOf(page, image) + 1);
        assertEquals(10, spacer.bounds.getWidth2());
        assertEquals(10, spacer.bounds.getHeight());
        assertEquals(image.bounds.getRight(), spacer.bounds.getX());
        assertEquals(image.bounds.getBottom(), missing.bounds.getY());
        Table table = find(root, Table.class, 0);
        WrappedTextItem cell1 = text(root, "Cell 1");
        WrappedTextItem cell2 = text(root, "Cell 2");
        WrappedTextItem cell3 = text(root, "Cell 3");
        assertEquals(root.getWidth() / 2, cell2.bounds.getX() - cell1.bounds.getX());
        assertEquals(cell1.bounds.getX(), cell3.bounds.getX());
        assertTrue(cell3.bounds.getY() > cell1.bounds.getBottom());

        // drawn: table border and cell colours, the missing image's placeholder frame, and no
        // frame once the other image has arrived
        Emulator.waitFor(() -> pixel(screen(), image.bounds.getX(), image.bounds.getY()) == 0xFFFFFF);
        Image shot = screen();
        assertEquals(0x808080, pixel(shot, table.bounds.getX(), table.bounds.getY()));
        assertEquals(0xFFDDDD, pixel(shot, table.bounds.getX() + 1, cell3.bounds.getY() + 1));
        assertEquals(SkinResources.COLOR_MID_GRAY, pixel(shot, missing.bounds.getX(), missing.bounds.getY()));

        // keys: '7' to the bottom, '1' back to the top; the scroll bar follows
        ScrollBar2 bar = page.verticalScrollbar;
        int top = cell1.bounds.getY();
        // More than 40 px remains below the view, so the later 40 px drag has room.
        assertTrue(bar.getMaxOffset() > 40);
        key('7');
        Emulator.waitFor(() -> bar.getMaxOffset() == 0);
        // At the bottom, cell1 has moved up by the whole scroll, which getMinOffset reports.
        assertEquals(top - bar.getMinOffset(), cell1.bounds.getY());
        // what follows the ticker box is drawn too
        ScalableLabel red = redLine();
        Emulator.waitFor(() -> red.bounds.getBottom() < view.getBottom());
        assertEquals(0xFF0000, pixel(screen(), red.bounds.getX() + 2, red.bounds.getY() + 1));
        key('1');
        Emulator.waitFor(() -> bar.getMinOffset() == 0);
        assertEquals(top, cell1.bounds.getY());

        // a drag of 40 px up scrolls the page 40 px and follows nothing
        press(60, 100);
        drag(60, 90);
        drag(60, 60);
        Emulator.display().pointerReleased(60, 60);
        Emulator.waitFor(() -> bar.getMinOffset() == 40);
        // Gives a tap, if the release were taken as one, time to load a page before the checks.
        Thread.sleep(200);
        assertSame(page, root.browser);
        assertSame(root, Platform.topScreen());
    }

    private static int indexOf(BrowserPage page, LayoutGroup item) {
        int i = 0;
        while (page.getItem(i) != item) {
            i++;
        }
        return i;
    }

    private static ScalableLabel redLine() {
        // No end condition: find throws an AssertionError once no further label exists.
        for (int i = 0;; i++) {
            ScalableLabel label = find(root, ScalableLabel.class, i);
            if (label.backColor == 0xFF0000) {
                return label;
            }
        }
    }

    @Test
    public void linksTakeFocusFollowOpenAWindowAndGoBack() throws Exception {
        openSample("links.html");
        Row second = link(root, "page2.html");
        Row start = link(root, "../index.php");
        // the page paints, its persons included
        screen();
        // -2 marks the focused link; the page opens with focus on the link to page2.html.
        assertEquals(-2, second.decoration);
        key(DOWN);
        Emulator.waitFor(() -> start.decoration == -2);
        assertNotEquals(-2, second.decoration);
        key(UP);
        Emulator.waitFor(() -> second.decoration == -2);
        key(FIRE);
        waitLoaded(root, "pages/page2.html");
        key(RIGHT_SOFT);
        waitLoaded(root, "pages/links.html");

        // a person opens a window of its own on its browser_ page; back closes it
        tap(find(root, FormField.class, 0));
        // Waits past root and any CloseDialog for the person's own Fonts window.
        Emulator.waitFor(() -> Platform.topScreen() instanceof Fonts && Platform.topScreen() != root
                && !(Platform.topScreen() instanceof CloseDialog));
        Fonts person = (Fonts) Platform.topScreen();
        waitLoaded(person, "/browser_friend?head=3&body=5&change_head=0&change_body=0&show_default=0");
        // the window below paints too, with its person focused
        screen();
        key(RIGHT_SOFT);
        waitTop(root);
        assertTrue(root.browser.currentUrl.endsWith("pages/links.html"));
    }

    @Test
    public void formSendsItsValuesWithTheLink() throws Exception {
        openSample("form.html");
        TextItem2 nick = find(root, TextItem2.class, 0);
        CheckBox agree = find(root, CheckBox.class, 0);
        ChoiceItem color = find(root, ChoiceItem.class, 0);
        // The text field is focused first. The focus types -1, 14 and 15 below follow as the focus
        // moves to the check box, the choice and the button.
        assertEquals(13, root.browser.getFocusType());
        // the text field is edited in the input box
        key(FIRE);
        Emulator.waitFor(() -> Emulator.current() instanceof InputBox);
        InputBox box = (InputBox) Emulator.current();
        assertEquals("Bob", box.getString());
        box.setString("Ann");
        Emulator.display().commandAction((Command) Emulator.field(box, "okCommand"), box);
        Emulator.waitFor(() -> Emulator.current() == canvas && "Ann".equals(nick.text));
        // the check box flips
        key(DOWN);
        Emulator.waitFor(() -> root.browser.getFocusType() == -1);
        key(FIRE);
        Emulator.waitFor(() -> "1".equals(agree.state));
        // the choice opens its drop-down list, which picks the next option
        key(DOWN);
        Emulator.waitFor(() -> root.browser.getFocusType() == 14);
        assertEquals(1, color.selectedIndex);
        key(FIRE);
        Emulator.waitFor(() -> root.dropdown.active);
        key(DOWN);
        // DOWN then FIRE in the open list moves the choice from index 1 to 2.
        key(FIRE);
        Emulator.waitFor(() -> !root.dropdown.active);
        assertEquals(2, color.selectedIndex);
        // the button sends the page's values, its own and the hlink's
        key(DOWN);
        Emulator.waitFor(() -> root.browser.getFocusType() == 15);
        key(FIRE);
        // sid comes from the hlink, send=ok from the button, and the rest from the fields as
        // edited.
        waitLoaded(root, "pages/saved.html?sid=42&nick=Ann&agree=1&color=b&send=ok");
    }

    @Test
    public void pagesFailingTheParsersChecks() throws Exception {
        openSample("checks.html");
        BrowserPage checks = root.browser;
        // a font or rating number that is not a number: the page before stays
        for (String faulty : new String[] {"badfont.html", "badrait.html"}) {
            tap(link(root, faulty));
            // Waits on loadedUrl, not currentUrl: currentUrl stays on checks.html because the
            // faulty page is rejected.
            Emulator.waitFor(() -> ((String) Emulator.field(root, "loadedUrl")).endsWith(faulty));
            // Lets the frame that handled the rejection end before the checks.
            paused(() -> { });
            waitLoaded(root, "pages/checks.html");
            assertSame(checks, root.browser);
        }
        // an unclosed link gets no text, and what follows it past its '>' is plain text; a size
        // that is not a number leaves the image 0 x 0
        follow(root, "unclosed.html");
        assertEquals("", link(root, "page2.html").text);
        text(root, "Unclosed link");
        Row image = find(root, Row.class, 1);
        assertTrue(image.sourcePath.endsWith("none.png"));
        assertEquals(0, image.bounds.getWidth2() + image.bounds.getHeight());
    }
}
