package unnamed;

import static calrarel.Emulator.key;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Browse.*;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.Emulator;

/**
 * The boxes over a family A window (message, confirmation, list and the spinner while a page
 * loads), the command bar's labels and taps, and a page's refresh, which waits while a box covers
 * it. The pages are the stand-in's samples in stubs/server/files/pages.
 */
public class CloseDialogTest {

    @BeforeClass
    public static void launchMidlet() throws Exception {
        launch();
    }

    @Before
    public void backToStartPage() throws Exception {
        reset();
    }

    /** The box on top, once the frame that opened it has laid it out. */
    private static CloseDialog waitForBox() throws Exception {
        Emulator.waitFor(() -> Platform.topScreen() instanceof CloseDialog);
        // Running an empty step under paused lets the frame that pushed the box finish, so its
        // position and size are set before they are read.
        paused(() -> { });
        return (CloseDialog) Platform.topScreen();
    }

    @Test
    public void hintShowsAMessageBoxThatClosesWithOk() throws Exception {
        openSample("dialogs.html");
        key(FIRE);
        CloseDialog box = waitForBox();
        assertSame(root, box.parent);
        assertEquals(2, box.state);
        assertTrue(find(box, WrappedTextItem.class, 0).text.startsWith("This is the hint"));
        assertArrayEquals(new String[] {"OK", Labels.getString(Labels.CANCEL)}, labels());
        // the box's header strip is drawn over the window
        assertEquals(SkinResources.COLOR_FRAME & 0xFFFFFF, pixel(screen(), box.x + box.width / 2, box.top + 2));
        key(LEFT_SOFT);
        waitTop(root);
        // Once the box has closed, the window's own left label is back on the bar.
        assertEquals(CommandBar.getButtonLabels(12)[0], labels()[0]);
    }

    @Test
    public void confirmationFollowsTheLinkOnYesOnly() throws Exception {
        openSample("dialogs.html");
        key(DOWN);
        key(FIRE);
        CloseDialog box = waitForBox();
        assertEquals(4, box.state);
        // the answers are buttons on the box's page, so the command bar is empty
        assertArrayEquals(new String[] {null, null}, labels());
        key(RIGHT_SOFT);
        waitTop(root);
        // No is focused first
        key(FIRE);
        waitForBox();
        // This Fire lands on No, which closes the box and stays on the page.
        key(FIRE);
        waitTop(root);
        assertTrue(!root.isBusy() && root.browser.currentUrl.endsWith("pages/dialogs.html"));
        // Yes, focused and drawn with its frame around it, not beside it
        key(FIRE);
        CloseDialog third = waitForBox();
        // Up moves the focus from No to Yes, the box's first row.
        key(UP);
        Row yes = find(third, Row.class, 0);
        // Waiting for the frame's dark pixel just outside Yes's left edge shows that the focus has
        // moved before anything else is checked.
        Emulator.waitFor(() -> pixel(screen(), yes.bounds.getX() - 1, yes.bounds.getY() + 4) == 0);
        // Two pixels past the right edge is still white, so the frame hugs the row.
        assertEquals(0xFFFFFF, pixel(screen(), yes.bounds.getRight() + 2, yes.bounds.getBottom()));
        key(FIRE);
        waitLoaded(root, "pages/deleted.html");
    }

    @Test
    public void listBoxFollowsTheChoiceInTheWindowBelow() throws Exception {
        openSample("dialogs.html");
        key(DOWN);
        key(DOWN);
        key(FIRE);
        CloseDialog box = waitForBox();
        assertEquals(3, box.browser.pageItems.size());
        key(DOWN);
        key(FIRE);
        waitLoaded(root, "pages/colour.html?c=Green");
    }

    @Test
    public void spinnerBoxShowsWhileThePageLoads() throws Exception {
        // Port 0 lets the system pick a free port.
        try (ServerSocket server = new ServerSocket(0)) {
            // a followed link to an address that answers only when the test lets it
            paused(() -> root.loadUrl("http://localhost:" + server.getLocalPort() + "/slow.html", true));
            // The response is written only after the checks, so the box stays up for all of them.
            try (Socket request = server.accept()) {
                CloseDialog box = waitForBox();
                assertEquals(3, box.state);
                assertTrue(root.isBusy() && Platform.isBusy());
                assertArrayEquals(new String[] {null, null}, labels());
                // the spinner's first cell, right-aligned ten pixels in from the box's edge
                int y = box.layoutY + (box.contentHeight - 4) / 2;
                assertEquals(0, pixel(screen(), box.x + box.width - 10 - 32, y));
                // the box cannot be closed meanwhile
                key(RIGHT_SOFT);
                // Gives the key time to be handled; the same box must still be on top afterwards.
                Thread.sleep(300);
                assertSame(box, Platform.topScreen());
                OutputStream out = request.getOutputStream();
                // An HTTP/1.0 reply without a length ends when the socket closes at the end of
                // this block, which is what lets the load finish.
                out.write("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<body><p>Slow page</p></body>".getBytes("UTF-8"));
            }
        }
        waitLoaded(root, "/slow.html");
        text(root, "Slow page");
    }

    @Test
    public void commandBarShowsTheFocusLabelsAndTapsActAsSoftKeys() throws Exception {
        openSample("dialogs.html");
        CommandBar bar = canvas.commandBar;
        // Half the bar's height, so taps land on its labels.
        int barY = bar.originY + bar.height / 2;
        assertArrayEquals(new String[] {CommandBar.getButtonLabels(12)[0], CommandBar.getButtonLabels(17)[1]}, labels());
        key(DOWN);
        Emulator.waitFor(() -> CommandBar.getButtonLabels(14)[0].equals(labels()[0]));
        // the left label follows the link, which asks first; a tap on Yes answers the box
        tap(2, barY);
        CloseDialog box = waitForBox();
        tap(find(box, Row.class, 0));
        waitLoaded(root, "pages/deleted.html");
        // the right label goes back
        tap(Platform.screenWidth - 3, barY);
        waitLoaded(root, "pages/dialogs.html");
    }

    @Test
    public void refreshLoadsItsPageAfterTheDelayButNotWhileABoxCovers() throws Exception {
        openSample("refresh.html");
        long shown = System.currentTimeMillis();
        waitLoaded(root, "pages/refreshed.html");
        assertTrue(System.currentTimeMillis() - shown >= 1800);
        // a refresh keeps no history: back leads to the page before the refreshed one
        key(RIGHT_SOFT);
        waitLoaded(root, "pages/index.html");

        follow(root, "refresh.html");
        // Fire opens a box over the refresh page, and the box must hold the refresh back.
        key(FIRE);
        waitForBox();
        // 3000 ms is well past the 1800 ms the page waited above, so an unheld refresh would
        // already have run.
        Thread.sleep(3000);
        assertTrue(root.browser.currentUrl.endsWith("pages/refresh.html"));
        key(LEFT_SOFT);
        waitTop(root);
        long uncovered = System.currentTimeMillis();
        waitLoaded(root, "pages/refreshed.html");
        // the whole delay starts again once the box has closed
        assertTrue(System.currentTimeMillis() - uncovered >= 1800);

        // a refresh weeks away (2200000 s) waits too
        root.loadHtml("<body><refresh time=\"2200000\" url=\"refresh.html\" /></body>");
        Object built = root.browser;
        Thread.sleep(1000);
        assertFalse(root.isBusy());
        // The same browser object shows that no load began.
        assertSame(built, root.browser);
    }
}
