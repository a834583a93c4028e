package unnamed;

import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;
import calrarel.Emulator;

/**
 * What the browser tests share: the start window of the launched midlet, a user's taps and keys
 * on it and on the family B windows it opens, and the screen painted into an image.
 */
final class Browse {
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Set by launch and shared by every test class in the run; all helpers below read canvas and
     * root unchecked, so launch must run first.
     */
    static Platform canvas;
    /** The window the midlet opens on its start page. */
    static Fonts root;

    private Browse() {
    }

    /** Launches the hosted midlet (once per test class) and waits for its start page. */
    static void launch() throws Exception {
        canvas = Emulator.launchHostedMidlet();
        root = (Fonts) Platform.topScreen();
        waitLoaded(root, Platform.START_PAGE);
    }

    /** Closes what a test left over the start window and brings back the start page. */
    static void reset() throws Exception {
        // The whole step repeats until it holds, closing one covering window per round. It closes
        // only while the platform is idle and reloads only while root is idle, so a load in
        // progress is left to finish. The work runs inside paused so it never lands mid-frame.
        Emulator.waitFor(() -> {
            paused(() -> {
                if (Platform.topScreen() != root && !Platform.isBusy()) {
                    Platform.close(Platform.topScreen());
                }
                if (!root.isBusy() && !Platform.START_PAGE.equals(root.browser.currentUrl)) {
                    root.loadUrl(Platform.START_PAGE, false);
                }
            });
            return Platform.topScreen() == root && !root.isBusy()
                    && Platform.START_PAGE.equals(root.browser.currentUrl);
        });
    }

    /**
     * Waits until the window shows the page whose address ends in url and is on top, and the
     * frame that showed it has ended.
     */
    static void waitLoaded(Fonts w, String url) throws Exception {
        Emulator.waitFor(() -> !w.isBusy() && Platform.topScreen() == w && w.browser != null
                && w.browser.currentUrl != null && w.browser.currentUrl.endsWith(url));
        // An empty paused run returns only after the running frame has ended: the loop is stopped
        // first, and the run waits its turn on the event thread.
        paused(() -> { });
    }

    /** Waits until the window is on top again and the frame that closed what covered it has ended. */
    static void waitTop(Fonts w) throws Exception {
        Emulator.waitFor(() -> Platform.topScreen() == w);
        paused(() -> { });
    }

    /** From the start page, opens one of the sample pages (stubs/server/files/pages) by taps. */
    static void openSample(String page) throws Exception {
        follow(root, "pages/index.html");
        follow(root, page);
    }

    /** Taps the link to href on the window's page and waits for its page. */
    static void follow(Fonts w, String href) throws Exception {
        tap(link(w, href));
        waitLoaded(w, href);
    }

    /**
     * As a user opens a family B page: a tap on the start page's "Family B pages" button opens a
     * window on the index page, where a tap on the link to page follows it (with page null the
     * window stays on the index page).
     */
    static BrowserScreen openFamilyB(String page) throws Exception {
        reset();
        tap(link(root, "browser_bindex"));
        Emulator.waitFor(() -> Platform.topScreen() instanceof BrowserScreen);
        BrowserScreen w = (BrowserScreen) Platform.topScreen();
        waitShows(w, "browser_bindex");
        if (page != null) {
            tapLink(w, page);
            waitShows(w, page);
        }
        return w;
    }

    /** A tap on the family B window's link to href; the caller waits for what it does. */
    static void tapLink(BrowserScreen w, String href) throws Exception {
        // The first matching link in element order wins; the tap lands 5 px inside its top-left
        // corner.
        for (int i = 0; i < w.page.getElementCount(); i++) {
            Container link = w.page.getElement(i);
            if (link instanceof LinkItem2 && href.equals(Emulator.field(link, "href"))) {
                tap(link.bounds.getLeft() + 5, link.bounds.getTop() + 5);
                return;
            }
        }
        throw new AssertionError("no link to " + href);
    }

    /** Waits until the family B window shows the page whose address holds "/" + page. */
    static void waitShows(BrowserScreen w, String page) throws Exception {
        // Greater than 0, not at least 0: "/" + page must come after the start of the address.
        Emulator.waitFor(() -> !w.isDownloading() && w.page.url != null && w.page.url.indexOf("/" + page) > 0);
    }

    /**
     * Moves the focus down to the row, as a user reaches a row below the screen by the down key,
     * and presses fire on it.
     */
    static void fire(Fonts w, Row row) throws Exception {
        // One DOWN per round, and each waits until the selection has moved, so no key is sent
        // before the last one was handled.
        while (Emulator.field(w.browser, "selectedItem") != row) {
            Object before = Emulator.field(w.browser, "selectedItem");
            Emulator.key(DOWN);
            Emulator.waitFor(() -> Emulator.field(w.browser, "selectedItem") != before);
        }
        Emulator.key(FIRE);
    }

    /**
     * Moves the focus of the family B window by the key (UP or DOWN), as a user does, to the link
     * whose attribute (the field of that name) holds value.
     */
    static void focus(BrowserScreen w, String attribute, String value, int key) throws Exception {
        // Same pacing as fire: the next key is sent only after the focus has left the element it
        // was on.
        while (!value.equals(Emulator.field(Emulator.field(w.page, "focusedElement"), attribute))) {
            Object before = Emulator.field(w.page, "focusedElement");
            Emulator.key(key);
            Emulator.waitFor(() -> Emulator.field(w.page, "focusedElement") != before);
        }
    }

    /** The start page's "Room" button. */
    static Row roomButton() {
        for (int i = 0; i < root.browser.pageItems.size(); i++) {
            Object item = root.browser.pageItems.elementAt(i);
            if (item instanceof Row && "room".equals(((Row) item).action)) {
                return (Row) item;
            }
        }
        throw new AssertionError("no room button");
    }

    /**
     * Opens the game's room as a user does: by fire on the "Room" button of the start page
     * (family A) or of the family B index page. Waits until the room
     * has read the stand-in's room file.
     */
    static Room openRoom(boolean familyB) throws Exception {
        if (familyB) {
            // below the screen: the down key takes the focus to it
            focus(openFamilyB(null), "cmd", "room", DOWN);
            Emulator.key(FIRE);
        } else {
            reset();
            fire(root, roomButton());
        }
        Emulator.waitFor(() -> Platform.topScreen() instanceof Room);
        Room room = (Room) Platform.topScreen();
        // The room counts as loaded once planet 6 is in the scene and the chat holds more than one
        // entry; family B and family A keep these in different fields.
        Emulator.waitFor(() -> familyB ? room.sceneB.getPlanet(6) != null && room.chatB.itemCount > 1
                : room.sceneA.getPlanetById(6) != null && room.chatA.totalCount > 1);
        return room;
    }

    /** The focusable row of the window's page that links to href. */
    static Row link(Fonts w, String href) {
        for (int i = 0; i < w.browser.pageItems.size(); i++) {
            Object item = w.browser.pageItems.elementAt(i);
            if (item instanceof Row && href.equals(((Row) item).url)) {
                return (Row) item;
            }
        }
        throw new AssertionError("no link to " + href);
    }

    /** The first item of the window's page (hoisted table cells included) of the class. */
    static <T> T find(Fonts w, Class<T> type, int skip) {
        for (int i = 0; i < w.browser.getItemCount(); i++) {
            LayoutGroup item = w.browser.getItem(i);
            // skip counts matches, not items: 0 gives the first instance of the class, 1 the
            // second. With fewer than skip + 1 matches this throws an AssertionError.
            if (type.isInstance(item) && skip-- == 0) {
                return type.cast(item);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The text item of the window's page that shows text. */
    static WrappedTextItem text(Fonts w, String text) {
        for (int i = 0; i < w.browser.getItemCount(); i++) {
            LayoutGroup item = w.browser.getItem(i);
            if (item instanceof WrappedTextItem && text.equals(((WrappedTextItem) item).text)) {
                return (WrappedTextItem) item;
            }
        }
        throw new AssertionError("no text " + text);
    }

    /** A tap in the middle of the item. */
    static void tap(LayoutGroup item) throws Exception {
        // For example, bounds at (10, 20) sized 40 x 16 give a tap at (30, 28).
        tap(item.bounds.getX() + item.bounds.getWidth2() / 2, item.bounds.getY() + item.bounds.getHeight() / 2);
    }

    /** A tap; the caller waits for what it does. */
    static void tap(int x, int y) throws Exception {
        press(x, y);
        Emulator.display().pointerReleased(x, y);
    }

    /** A press, seen by the canvas before the next pointer event is sent. */
    static void press(int x, int y) throws Exception {
        Emulator.display().pointerPressed(x, y);
        // The wait keeps the release that tap sends next from overtaking the press.
        Emulator.waitFor(() -> canvas.pointerTracker.currentX == x && canvas.pointerTracker.currentY == y);
    }

    /**
     * A drag step, seen by the canvas before the next pointer event is sent, as with press.
     */
    static void drag(int x, int y) throws Exception {
        Emulator.display().pointerDragged(x, y);
        Emulator.waitFor(() -> canvas.pointerTracker.currentX == x && canvas.pointerTracker.currentY == y);
    }

    /** The screen as the canvas paints it, painted on the event thread that paints the canvas. */
    static Image screen() throws Exception {
        Image image = Image.createImage(Platform.screenWidth, Platform.screenHeight);
        paused(() -> canvas.paint(image.getGraphics()));
        return image;
    }

    /**
     * Runs code while the canvas's loop is stopped, on the event thread that paints the canvas,
     * so that it overlaps neither the loop's frame nor a paint.
     */
    static void paused(Runnable code) throws Exception {
        // The loop stops before the code is queued, and it restarts even if the code threw. The
        // error is rethrown only afterwards, on the test thread.
        canvas.stop();
        CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the event thread hand the throwable back. The latch makes the
        // write visible before the test thread reads it.
        Throwable[] error = new Throwable[1];
        Display.getDisplay(CalraRel.calraRel).callSerially(() -> {
            try {
                code.run();
            } catch (Throwable e) {
                error[0] = e;
            }
            done.countDown();
        });
        // No timeout: if the queued code never runs, only the test's own timeout ends the wait.
        done.await();
        canvas.start();
        if (error[0] != null) {
            throw new AssertionError(error[0]);
        }
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns alpha in the top byte; the mask drops it, so results compare with
        // 0xRRGGBB constants such as 0xFF0000.
        return rgb[0] & 0xFFFFFF;
    }

    /** The left and right labels the command bar shows. */
    static String[] labels() throws Exception {
        return new String[] {(String) Emulator.field(canvas.commandBar, "leftLabel"), (String) Emulator.field(canvas.commandBar, "rightLabel")};
    }

}
