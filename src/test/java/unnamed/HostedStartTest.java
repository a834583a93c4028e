package unnamed;

import static calrarel.Emulator.command;
import static calrarel.Emulator.current;
import static calrarel.Emulator.display;
import static calrarel.Emulator.field;
import static calrarel.Emulator.waitFor;
import static calrarel.Emulator.waitForCurrent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;

import calrarel.CalraRel;
import calrarel.Emulator;
import calrarel.FakeMIDlet;

/**
 * The hosted midlet as the launcher's list starts it: loading progress and start page, input
 * reaching the open window, the launcher's hold key, and a fresh start after it has finished.
 */
public class HostedStartTest {

    private static FakeMIDlet running() throws Exception {
        // Reads the emulator's midlet table by reflection; slot 0 is null when no midlet is
        // running.
        return ((FakeMIDlet[]) field("midlets"))[0];
    }

    private static void press(int key) {
        // Pressed and released together, so no key stays held for the next step.
        display().keyPressed(key);
        display().keyReleased(key);
    }

    /** Waits until the window on top has a page other than the one given and nothing loads. */
    private static void waitForNewPage(Fonts window, BrowserPage old) throws Exception {
        // All three must hold at once: the load has finished, not merely begun.
        waitFor(() -> window.browser != old && !Platform.isBusy() && Platform.topScreen() == window);
    }

    /** The longest run of the loading bar's outline colour in one row of the device's screen. */
    private static int longestOutline(MutableImage screen) {
        int w = screen.getWidth();
        int[] row = new int[w];
        int longest = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            screen.getRGB(row, 0, w, 0, y, w, 1);
            int run = 0;
            for (int x = 0; x < w; x++) {
                // Any other colour ends the run.
                run = (row[x] & 0xFFFFFF) == 0x808080 ? run + 1 : 0;
                longest = Math.max(longest, run);
            }
        }
        return longest;
    }

    @Test
    public void launchShowsTheLoadingProgressThenTheStartPage() throws Exception {
        Emulator.startServer();
        Emulator.start();
        if (running() != null) {
            // A midlet left running by another test is finished, so this launch loads from scratch
            // and shows the bar.
            Emulator.finishHostedMidlet();
        }
        // The pictures the device shows while the midlet loads are checked for the loading bar.
        int[] loadingFrames = new int[1];
        // The display component is a private field, hence the reflection.
        Field context = org.microemu.device.j2se.J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        DisplayComponent screen = ((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay()))
                .getDisplayComponent();
        DisplayRepaintListener listener = image -> {
            // Counts only frames where the canvas is shown, is busy, has no window yet, and has an
            // outline at least three quarters of the screen wide (180 on a 240 screen).
            if (current() instanceof Platform && Platform.isBusy() && Platform.topScreen() == null
                    && longestOutline(image) >= Platform.screenWidth * 3 / 4) {
                loadingFrames[0]++;
            }
        };
        screen.addDisplayRepaintListener(listener);
        try {
            Platform canvas = Emulator.launchHostedMidlet();
            assertSame(canvas, galaxy.Midlet.game);
            // More than one frame means the bar was redrawn as loading went on.
            assertTrue("the bar is drawn as loading goes on", loadingFrames[0] > 1);
        } finally {
            screen.removeDisplayRepaintListener(listener);
        }
        Fonts window = (Fonts) Platform.topScreen();
        assertEquals(Platform.START_PAGE, window.browser.currentUrl);
        assertTrue("the page's link", window.browser.pageItems.size() > 0);
    }

    @Test
    public void keysAndPointerReachTheWindowAndTheHoldKeyLeavesItForTheList() throws Exception {
        Platform canvas = Emulator.launchHostedMidlet();
        Fonts window = (Fonts) Platform.topScreen();

        // Fire follows the page's link.
        BrowserPage page = window.browser;
        press(-5);
        waitForNewPage(window, page);

        // A tap on the right soft key's label is that key: back to the page before.
        page = window.browser;
        int x = Platform.screenWidth - 3;
        int y = canvas.commandBar.originY + canvas.commandBar.height / 2;
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        waitForNewPage(window, page);
        assertEquals(Platform.START_PAGE, window.browser.currentUrl);

        // Holding the launcher's key shows the list; launching again shows the same canvas.
        CalraRel launcher = Emulator.start();
        launcher.midletOptions[0].delay = 300;
        display().keyPressed(42);
        List list = field("midletList");
        waitForCurrent(list);
        // The key is released only after the list shows, so the press counts as a hold.
        display().keyReleased(42);
        list.setSelectedIndex(0, true);
        command("launchCommand");
        waitForCurrent(canvas);
        // Launching again reuses the running canvas and its window.
        assertSame(window, Platform.topScreen());

        // A short press of that key reaches the canvas: '*' is the left soft key there.
        page = window.browser;
        press(42);
        waitForNewPage(window, page);
    }

    @Test
    public void aFinishedMidletStartsFreshWhenLaunchedAgain() throws Exception {
        Platform first = Emulator.launchHostedMidlet();
        // Kept so the test can show the fonts are loaded again after a restart.
        WordWrapFont font = TextRenderer.getFont(0);
        // A letter key tells the canvas that the device has a keyboard.
        press('w');
        waitFor(() -> Platform.hasQwerty() && !Platform.isBusy());

        // Finished from the list: its classes' static state is cleaned.
        Emulator.finishHostedMidlet();
        assertNull(galaxy.Midlet.game);
        assertNull(Platform.canvas);
        assertNull(StringUtil.alphabet);

        Platform second = Emulator.launchHostedMidlet();
        assertNotSame(first, second);
        assertFalse(Platform.hasQwerty());
        assertEquals(62, StringUtil.alphabet.length());
        assertNotSame("the fonts are loaded again", font, TextRenderer.getFont(0));

        // The midlet ends itself too: the right soft key on the start page, with no page to go
        // back to, closes the last window. It starts afresh after that as well.
        press(-7);
        waitForCurrent(field("midletList"));
        // The list can be current before the midlet has gone from the table, so this waits as
        // well.
        waitFor(() -> running() == null);
        assertNotSame(second, Emulator.launchHostedMidlet());
        assertEquals(Platform.START_PAGE, ((Fonts) Platform.topScreen()).browser.currentUrl);
    }

    @Test
    public void aPaintWaitsForTheFrameUnderWay() throws Exception {
        Platform canvas = Emulator.launchHostedMidlet();
        // A window whose tick (where pages are laid out with the fonts that paint draws with)
        // holds its frame until the test lets it go.
        CountDownLatch ticking = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        Fonts window = new Fonts(canvas, canvas.keyMapper2, canvas.pointerTracker) {
            public int tick() {
                ticking.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.tick();
            }
        };
        // The paint runs on its own thread, so the test can see it block.
        Thread painter = new Thread(() -> canvas.paint(Image.createImage(10, 10).getGraphics()));
        Platform.push(window);
        try {
            // Painting only once the tick holds its frame; otherwise the paint could finish first.
            ticking.await();
            painter.start();
            // A paint still alive after 300 ms is waiting on the held frame.
            painter.join(300);
            assertTrue("the paint waits", painter.isAlive());
        } finally {
            // Released in finally, so a failed assertion never leaves the tick and the paint
            // blocked.
            release.countDown();
            Platform.close(window);
        }
        painter.join(2000);
        assertFalse(painter.isAlive());
    }
}
