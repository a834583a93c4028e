/*
 * Drives the launcher's list through the emulator: listing, launching the test midlet, failed
 * starts, pause and resume, minimizing, finishing, and routing a held or short key press. setUp
 * restarts the launcher, clears TestMidlet's flags, sets the test midlet's hold delay to 300 and
 * shows the list. finish sends finishCommand for the test midlet and waits for its slot in midlets
 * to be null, so each test begins with no running instance. The icon badges are used as index 0
 * stopped, 1 paused and 2 running.
 */
package calrarel;

import static calrarel.Emulator.command;
import static calrarel.Emulator.current;
import static calrarel.Emulator.display;
import static calrarel.Emulator.field;
import static calrarel.Emulator.waitFor;
import static calrarel.Emulator.waitForCurrent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The launcher's list: start, launch, return, relaunch, finish, and the midlet's own calls.
 */
public class LauncherTest {

    /**
     * The launcher, its list and the test midlet's row index, set again before every test.
     */
    private CalraRel launcher;
    private List list;
    private int idx;

    @Before
    public void setUp() throws Exception {
        launcher = Emulator.start();
        list = field("midletList");
        idx = Emulator.testMidletIndex();
        TestMidlet.failOnStart = false;
        TestMidlet.destroyOnStart = false;
        // The hold delay decides how long a key must stay down before the launcher takes the user
        // back to the list; the key tests depend on it.
        launcher.midletOptions[idx].delay = 300;
        display().setCurrent(list);
        waitForCurrent(list);
    }

    @After
    public void finish() throws Exception {
        TestMidlet.failOnStart = false;
        TestMidlet.destroyOnStart = false;
        display().setCurrent(list);
        waitForCurrent(list);
        // Selects the midlet's row so that finishCommand acts on the test midlet.
        list.setSelectedIndex(idx, true);
        command("finishCommand");
        waitFor(() -> ((FakeMIDlet[]) field("midlets"))[idx] == null);
    }

    private TestMidlet launch() throws Exception {
        list.setSelectedIndex(idx, true);
        command("launchCommand");
        // Waits for both the filled slot and a screen other than the list, so startApp has already
        // shown its screen.
        waitFor(() -> ((FakeMIDlet[]) field("midlets"))[idx] != null
                && current() != list);
        return TestMidlet.last;
    }

    private Image icon(int badge) throws Exception {
        // midletIcons holds, for each row, an array of icons indexed by badge.
        return ((Image[][]) field("midletIcons"))[idx][badge];
    }

    @Test
    public void startListsEachLineWithItsIconAtItsMidletsIndex() throws Exception {
        String[] tags = field("midletTags");
        assertEquals("Тест", list.getString(idx));
        assertEquals("the line without commas is listed as it stands", "строка без запятых",
                list.getString(idx + 1));
        assertEquals(idx + 2, list.size());
        for (int i = 0; i < list.size(); i++) {
            assertNotNull(list.getImage(i));
        }
        assertEquals("a '.' tag line repeats the previous tag", tags[idx], tags[idx + 1]);

        // it has no class: its launch shows the error alert and badges its own icon stopped
        list.setSelectedIndex(idx + 1, true);
        command("launchCommand");
        waitFor(() -> current() instanceof Alert
                && list.getImage(idx + 1) == ((Image[][]) field("midletIcons"))[idx + 1][0]);
        // A failed launch leaves the row's slot empty.
        assertNull(((FakeMIDlet[]) field("midlets"))[idx + 1]);
    }

    @Test
    public void launchShowsTheMidletsScreenAndTheRunningBadge() throws Exception {
        TestMidlet m = launch();
        waitForCurrent(m.canvas);
        assertSame(icon(2), list.getImage(idx));
        // currentMIDlet gives the class of the midlet that is in front.
        assertSame(TestMidlet.class, launcher.currentMIDlet());
    }

    @Test
    public void aStartThatThrowsShowsTheErrorAlertAndLeavesNothingStarted() throws Exception {
        TestMidlet.failOnStart = true;
        list.setSelectedIndex(idx, true);
        command("launchCommand");
        // the alert is shown first, then the slot and the icon are cleared
        waitFor(() -> current() instanceof Alert && ((FakeMIDlet[]) field("midlets"))[idx] == null
                && list.getImage(idx) == icon(0));
        assertTrue(((Alert) current()).getString().indexOf("отказ") != -1);
    }

    @Test
    public void theMinimizeCommandReturnsToTheListAndLaunchAgainReturnsToTheMidlet()
            throws Exception {
        // With these options, the minimize command sent on the midlet's form takes the user back
        // to the list.
        launcher.midletOptions[idx].minimizeMode = 2;
        launcher.midletOptions[idx].minimizeFrom[0] = true;
        TestMidlet m = launch();
        FakeDisplay.getDisplay(m).setCurrent(m.form);
        waitForCurrent(m.form);
        display().commandAction(FakeDisplay.cmdMINIMIZE, m.form);
        waitForCurrent(list);
        // The launcher takes this command itself: previewCommandAction in TestMidlet returns true,
        // so no command event is recorded.
        assertFalse(m.events.contains("command Свернуть"));

        launch();
        waitForCurrent(m.form);
        // The second launch brings back the same instance instead of constructing a new one.
        assertSame(m, TestMidlet.last);
    }

    @Test
    public void holdingTheKeyReturnsToTheListAndAShortPressReachesTheCanvas() throws Exception {
        TestMidlet m = launch();
        waitForCurrent(m.canvas);
        // A press released before the hold delay passes through to the canvas.
        display().keyPressed(42);
        display().keyReleased(42);
        waitFor(() -> m.events.contains("released 42"));
        assertTrue(m.events.contains("pressed 42"));

        m.events.removeAllElements();
        // Held past the delay, the key takes the user back to the list, and its press never
        // reaches the canvas.
        display().keyPressed(42);
        waitForCurrent(list);
        display().keyReleased(42);
        // Gives a late delivery time to show up before the check.
        Thread.sleep(100);
        assertFalse(m.events.contains("pressed 42"));

        // With the list in front, a key press stays with the list.
        display().keyPressed(49);
        assertSame(list, current());
    }

    @Test
    public void finishDestroysTheMidletAndTheNextLaunchStartsFresh() throws Exception {
        TestMidlet first = launch();
        FakeDisplay.getDisplay(first).setCurrent(first.form);
        waitForCurrent(first.form);
        display().setCurrent(list);
        waitForCurrent(list);
        command("finishCommand");
        waitFor(() -> ((FakeMIDlet[]) field("midlets"))[idx] == null);
        assertTrue(first.events.contains("destroy true"));
        // Finishing also clears the midlet's current screen.
        assertNull(FakeDisplay.getDisplay(first).getCurrent());
        assertSame(icon(0), list.getImage(idx));

        TestMidlet second = launch();
        // After finish, the launch constructs a new instance.
        assertNotSame(first, second);
        waitForCurrent(second.canvas);
    }

    @Test
    public void aMidletThatDestroysItselfWhileStartingIsReportedAndNotDestroyedAgain()
            throws Exception {
        TestMidlet.destroyOnStart = true;
        list.setSelectedIndex(idx, true);
        command("launchCommand");
        waitFor(() -> current() instanceof Alert);
        assertNull(((FakeMIDlet[]) field("midlets"))[idx]);
        // A midlet that calls notifyDestroyed inside startApp gets no destroyApp call with either
        // value.
        assertFalse(TestMidlet.last.events.contains("destroy true"));
        assertFalse(TestMidlet.last.events.contains("destroy false"));
    }

    @Test
    public void notifyPausedShowsTheListAndResumeRequestBringsTheMidletBack() throws Exception {
        TestMidlet m = launch();
        waitForCurrent(m.canvas);
        // notifyPaused makes pauseApp run, shows the list and gives the row the paused badge.
        m.notifyPaused();
        waitForCurrent(list);
        assertTrue(m.events.contains("pause"));
        assertSame(icon(1), list.getImage(idx));

        m.resumeRequest();
        waitForCurrent(m.canvas);
        assertSame(icon(2), list.getImage(idx));
    }

    @Test
    public void notifyDestroyedEndsTheMidletWithoutDestroyApp() throws Exception {
        TestMidlet m = launch();
        // notifyDestroyed frees the slot without calling destroyApp.
        m.notifyDestroyed();
        waitForCurrent(list);
        assertNull(((FakeMIDlet[]) field("midlets"))[idx]);
        assertFalse(m.events.contains("destroy true"));
    }

    @Test
    public void minimizeLeavesTheRunningMidletToComeBackTo() throws Exception {
        TestMidlet m = launch();
        launcher.showList();
        waitForCurrent(list);
        // Minimizing leaves the instance running, so the next launch returns to its canvas.
        command("minimizeCommand");
        launch();
        waitForCurrent(m.canvas);
        assertSame(m, TestMidlet.last);
    }

    @Test
    public void anEarlyReleaseReplaysThePressOneRepeatAndTheRelease() throws Exception {
        TestMidlet m = launch();
        waitForCurrent(m.canvas);
        // Released before the hold delay, the press, one of the two repeats and the release are
        // replayed to the canvas in this order.
        display().keyPressed(42);
        display().keyRepeated(42);
        display().keyRepeated(42);
        display().keyReleased(42);
        waitFor(() -> m.events.contains("released 42"));
        assertEquals(java.util.Arrays.asList("start", "pressed 42", "repeated 42", "released 42"),
                m.events);
    }
}
