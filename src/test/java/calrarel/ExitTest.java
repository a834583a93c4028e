/*
 * Launches the test midlet from the launcher's list and returns to the list. It then sends the
 * exit command, checks that the midlet's slot in midlets empties, and checks that its destroyApp
 * ran with unconditional true.
 */
package calrarel;

import static calrarel.Emulator.command;
import static calrarel.Emulator.field;
import static calrarel.Emulator.waitFor;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * Exit ends the launcher: every running midlet is destroyed first.
 */
public class ExitTest {

    @Test
    public void exitDestroysTheRunningMidlets() throws Exception {
        Emulator.start();
        List list = field("midletList");
        int idx = Emulator.testMidletIndex();
        list.setSelectedIndex(idx, true);
        command("launchCommand");
        waitFor(() -> ((FakeMIDlet[]) field("midlets"))[idx] != null);
        TestMidlet m = TestMidlet.last;
        // The exit command is sent from the list screen, so the list has to be back in front
        // before it is sent.
        CalraRel.calraRel.showList();
        Emulator.waitForCurrent(list);
        command("exitCommand");
        waitFor(() -> ((FakeMIDlet[]) field("midlets"))[idx] == null);
        assertTrue(m.events.contains("destroy true"));
    }
}
