/*
 * Tests the per-midlet options form. Values confirmed with okCommand must land in the launcher's
 * midletOptions entry and in the "calrarel_options" record store, one record per list line. Input
 * that does not parse must keep the old values, and the set-key command must take the next key
 * pressed. openOptions starts the emulator, selects the test midlet's row and waits for the form.
 */
package calrarel;

import static calrarel.Emulator.command;
import static calrarel.Emulator.display;
import static calrarel.Emulator.field;
import static calrarel.Emulator.waitForCurrent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import calrarel.util.KeyOptions;
import calrarel.util.RecordArrayStore;

/**
 * The options form of a midlet: its values are saved per midlet and read back at the next start,
 * and its key can be set by pressing it.
 */
public class OptionsTest {

    /** Opens the test midlet's options form from the launcher's list, as its command does. */
    private static Form openOptions() throws Exception {
        Emulator.start();
        List list = field("midletList");
        Form form = field("optionsForm");
        list.setSelectedIndex(Emulator.testMidletIndex(), true);
        command("optionsCommand");
        waitForCurrent(form);
        return form;
    }

    @Test
    public void optionsAreSavedPerMidletAndReadBackAtTheNextStart() throws Exception {
        openOptions();
        CalraRel launcher = Emulator.start();
        List list = field("midletList");
        int idx = Emulator.testMidletIndex();
        // 42 is the key the test midlet starts with, and another midlet's record also reads 42.
        assertEquals("42", ((TextField) field("keyField")).getString());

        ((TextField) field("keyField")).setString("35");
        ((TextField) field("delayField")).setString("700");
        ((ChoiceGroup) field("minimizeModeChoice")).setSelectedIndex(1, true);
        ((ChoiceGroup) field("minimizeFromChoice")).setSelectedIndex(2, true);
        ((ChoiceGroup) field("allowAlertsChoice")).setSelectedIndex(0, true);
        command("okCommand");
        waitForCurrent(list);

        KeyOptions saved = launcher.midletOptions[idx];
        assertEquals(35, saved.keyCode);
        assertEquals(700, saved.delay);

        // What startApp does on the next start of the launcher.
        RecordArrayStore store = new RecordArrayStore(100);
        store.open("calrarel_options");
        assertEquals("a record per line of MIDLETS", idx + 2, store.size());
        KeyOptions read = new KeyOptions();
        // load returns true when the record at that index exists, and fills the options from it.
        assertTrue(store.load(idx, read));
        assertEquals(35, read.keyCode);
        assertEquals(700, read.delay);
        assertEquals(1, read.minimizeMode);
        assertFalse(read.minimizeFrom[0]);
        assertTrue(read.minimizeFrom[2]);
        assertTrue(read.allowAlerts);
        KeyOptions other = new KeyOptions();
        // Record 0 belongs to another midlet's row and stays unchanged.
        assertTrue(store.load(0, other));
        assertEquals("another midlet keeps its own key", 42, other.keyCode);
    }

    @Test
    public void anEmptyOrMinusOnlyFieldKeepsItsValueAndLaterCommandsStillWork() throws Exception {
        Form form = openOptions();
        CalraRel launcher = Emulator.start();
        List list = field("midletList");
        int idx = Emulator.testMidletIndex();
        int key = launcher.midletOptions[idx].keyCode;
        int delay = launcher.midletOptions[idx].delay;
        ((TextField) field("keyField")).setString("");
        ((TextField) field("delayField")).setString("-");
        // Neither "" nor "-" is a number, so both fields keep their previous values.
        command("okCommand");
        waitForCurrent(list);
        assertEquals(key, launcher.midletOptions[idx].keyCode);
        assertEquals(delay, launcher.midletOptions[idx].delay);
        // Reopening the form and confirming it again shows that the commands still work after the
        // rejected input.
        command("optionsCommand");
        waitForCurrent(form);
        command("okCommand");
        waitForCurrent(list);
    }

    @Test
    public void setKeyTakesTheNextKeyPressed() throws Exception {
        Form form = openOptions();
        // keyCommand shows a KeyBinder, which takes the next key pressed and writes its code into
        // keyField.
        display().commandAction((javax.microedition.lcdui.Command) field("keyCommand"), form);
        Emulator.waitFor(() -> Emulator.current() instanceof calrarel.util.KeyBinder);
        display().keyPressed(53);
        waitForCurrent(form);
        assertEquals("53", ((TextField) field("keyField")).getString());
    }
}
