/*
 * Runs the hosted midlet once per class and drives it only through the emulator's key, command and
 * waitFor helpers, so every step is checked against what the display shows next. Both status
 * families go through one scenario by way of the Statuses adapter, which supplies the list, its
 * row texts, its box and its command field names. The scenario's steps depend on each other in
 * order: the edit leaves a long status that the scroll step needs, and the last step reads back
 * what leaving the list wrote to the record store.
 */
package unnamed;

import static calrarel.Emulator.current;
import static calrarel.Emulator.display;
import static calrarel.Emulator.field;
import static calrarel.Emulator.key;
import static calrarel.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.Emulator;
import calrarel.FakeDisplay;
import calrarel.util.KeyOptions;

/**
 * The status lists of both families (StatusItem, StatusPanel) and the phone's text boxes they edit
 * in (InputBox, TextInputScreen, shown through FakeDisplay): the left key toggles a status, the
 * right key opens the box with the prompt and the status, OK hands the text back, cancel keeps
 * it, paste fills the room left; leaving fills blank statuses with the defaults and stores them.
 * A page's text box offers insert, and the launcher's minimize command leaves it for the list.
 */
public class StatusInputTest {

    private static final int LEFT = -3;
    private static final int RIGHT = -4;
    private static final int DOWN = -2;
    private static final int RIGHT_SOFT = -7;

    /**
     * Launched once and shared by every test; a test knows a text box has closed when current() is
     * this canvas again.
     */
    private static Platform canvas;

    @BeforeClass
    public static void launch() throws Exception {
        canvas = Emulator.launchHostedMidlet();
    }

    /** The commands a screen shows (MicroEmulator keeps them package-private). */
    static Vector commands(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(d);
    }

    /**
     * Reads the box's private Command by field name and sends it through the display, as a soft
     * key choice would, so the box's own listener runs.
     */
    private static void command(TextBox box, String name) throws Exception {
        display().commandAction((Command) field(box, name), box);
    }

    /** One family's status list with rows for smiles 0 (never toggled), 1 and 2, all blank. */
    abstract static class Statuses {
        /**
         * The field names of each family's box commands; only cancel differs, cancelCommand
         * against backCommand.
         */
        Object widget;
        String ok;
        String cancel;
        String paste;

        abstract String text(int row);
        abstract Object row(int row);
        abstract TextBox box();
    }

    private Statuses statusesA() {
        // StatusItem takes keyMapper2, while StatusPanel below takes keyMapper.
        final StatusItem list = new StatusItem(canvas.keyMapper2);
        list.setFont(3, 2);
        list.setSize(Platform.screenWidth - 16, Platform.screenHeight - 16);
        list.setText("statuses");
        for (int i = 0; i < 3; i++) {
            // Every label starts blank, which is what leaving the list later fills with defaults.
            list.addNumberedItem("", i);
        }
        Platform.showList(list);
        return new Statuses() {
            {
                widget = list;
                ok = "okCommand";
                cancel = "cancelCommand";
                paste = "pasteCommand";
            }
            String text(int row) { return list.getItem(row).text; }
            Object row(int row) { return list.getItem(row); }
            // The box this family opens, getTextScreen here against getInputScreen for
            // StatusPanel; the test asserts the opened box is this same object.
            TextBox box() { return Platform.getTextScreen(); }
        };
    }

    private Statuses statusesB() {
        final StatusPanel list = new StatusPanel(canvas.keyMapper);
        list.setFont(3, 2);
        list.setSize(Platform.screenWidth - 16, Platform.screenHeight - 16);
        list.setTitle("statuses");
        for (int i = 0; i < 3; i++) {
            list.addNumberItem("", i);
        }
        Platform.showList(list);
        return new Statuses() {
            {
                widget = list;
                ok = "okCommand";
                cancel = "backCommand";
                paste = "pasteCommand";
            }
            String text(int row) { return list.getItem(row).text; }
            Object row(int row) { return list.getItem(row); }
            TextBox box() { return Platform.getInputScreen(); }
        };
    }

    /** The statuses stored by the last commit, by smile number. */
    private static Hashtable stored() throws Exception {
        // The record holds a count, then that many (int smile, UTF status) pairs; the int keys are
        // boxed to Integer, so stored.get(2) finds them.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(RmsStore.loadSmileStatuses()));
        Hashtable out = new Hashtable();
        for (int n = in.readInt(); n > 0; n--) {
            out.put(in.readInt(), in.readUTF());
        }
        return out;
    }

    private static void togglesEditsAndStores(Statuses list) throws Exception {
        // Read before any key, so that the toggled row can be compared with smile 1's default.
        String smile = ImageLoader.getDefaultStatus(1);
        // The first LEFT hits row 0, whose smile 0 the list never toggles; DOWN moves to row 1,
        // where LEFT fills in the default and the LEFT at 137 blanks it again.
        key(LEFT);
        key(DOWN);
        key(LEFT);
        // Keys are handled on the midlet's side, so each result is polled rather than read at
        // once.
        waitFor(() -> smile.equals(list.text(1)));
        assertEquals("row 0 is never toggled", "", list.text(0));
        key(LEFT);
        waitFor(() -> "".equals(list.text(1)));

        // The text the paste command inserts; it is set before the box opens.
        Platform.pendingText = "xyz";
        key(RIGHT);
        waitFor(() -> current() instanceof TextBox);
        TextBox box = (TextBox) current();
        assertSame("the list's own box", list.box(), box);
        assertEquals(Labels.getString(Labels.STATUS_PROMPT), box.getTitle());
        assertEquals("", box.getString());
        assertEquals(40, box.getMaxSize());
        assertFalse("the status box offers no insert", commands(box).contains(field(box, "insertCommand")));
        // 39 characters in a box of 40, so a paste of "xyz" has room for only "x".
        box.setString("0123456789012345678901234567890123456<b");
        command(box, list.paste);
        assertEquals("a paste takes the room left", "0123456789012345678901234567890123456<bx", box.getString());
        // Emptied so that no later paste in this run inserts "xyz".
        Platform.pendingText = "";
        command(box, list.ok);
        waitFor(() -> current() == canvas);
        // The status comes back with a space after '<', so "<bx" reads "< bx" and, as the message
        // says, the markup stays text.
        assertEquals("OK hands the text back, markup kept as text",
                "0123456789012345678901234567890123456< bx", list.text(1));

        // a box left numeric, with its digits, takes the status and its constraints
        box.setConstraints(TextField.NUMERIC);
        box.setString("5");
        key(RIGHT);
        waitFor(() -> current() == box);
        assertEquals("0123456789012345678901234567890123456< bx", box.getString());
        assertEquals(TextField.ANY, box.getConstraints());
        box.setString("other");
        // "other" is thrown away and the row keeps the status from the OK above.
        command(box, list.cancel);
        waitFor(() -> current() == canvas);
        assertEquals("cancel keeps the status", "0123456789012345678901234567890123456< bx", list.text(1));

        // the selected status scrolls; one shorter than the part scrolled off shows from its start
        waitFor(() -> ((Integer) field(list.row(1), "scrollOffset")).intValue() > 2);
        key(RIGHT);
        waitFor(() -> current() == box);
        box.setString("ab");
        command(box, list.ok);
        waitFor(() -> current() == canvas);
        assertEquals("ab", field(list.row(1), "visibleText"));

        // Leaving the list is what fills blank rows and writes the record that stored() reads.
        key(RIGHT_SOFT);
        waitFor(() -> Platform.topScreen() != list.widget);
        assertEquals("leaving fills a blank status with its default", ImageLoader.getDefaultStatus(2), list.text(2));
        Hashtable stored = stored();
        assertEquals(ImageLoader.getDefaultStatus(2), stored.get(2));
        assertEquals("ab", stored.get(1));
    }

    @Test
    public void statusItemTogglesEditsInTheTextBoxAndStores() throws Exception {
        togglesEditsAndStores(statusesA());
    }

    @Test
    public void statusPanelTogglesEditsInTheTextBoxAndStores() throws Exception {
        togglesEditsAndStores(statusesB());
    }

    @Test
    public void pageTextBoxInsertsAtTheCaretAndMinimizesToTheLauncher() throws Exception {
        // These options belong to the first midlet and outlive this test, so both values are saved
        // here and put back in finally.
        KeyOptions options = Emulator.start().midletOptions[0];
        int mode = options.minimizeMode;
        boolean onBoxes = options.minimizeFrom[2];
        try {
            options.minimizeMode = 0;
            Platform.open("hello", 0, TextField.ANY, true);
            waitFor(() -> current() instanceof InputBox);
            InputBox box = (InputBox) current();
            assertEquals("hello", box.getString());
            assertEquals(255, box.getMaxSize());
            assertFalse(commands(box).contains(FakeDisplay.cmdMINIMIZE));
            // Insert returns to the canvas and saves the caret, which sits after "hello", so the
            // ":)" inserted later lands at the end.
            command(box, "insertCommand");
            waitFor(() -> current() == canvas);
            box.insertText(":)");
            assertEquals("insert goes in at the caret the command saved", "hello:)", box.getString());

            // Minimize mode 2 together with minimizeFrom[2] is the case where the box offers the
            // launcher's minimize command, unlike the first box above.
            options.minimizeMode = 2;
            options.minimizeFrom[2] = true;
            Platform.open("again", 0, TextField.ANY, false);
            waitFor(() -> current() instanceof InputBox && current() != box);
            InputBox second = (InputBox) current();
            assertTrue(commands(second).contains(FakeDisplay.cmdMINIMIZE));
            // Minimize shows the launcher's midlet list; launchCommand there must bring back this
            // same box with its text.
            display().commandAction(FakeDisplay.cmdMINIMIZE, second);
            waitFor(() -> current() == Emulator.field("midletList"));
            Emulator.command("launchCommand");
            waitFor(() -> current() == second);
            assertEquals("the box comes back as it was", "again", second.getString());
            // Cancel closes the box and hands the display back to the canvas, which the next wait
            // checks.
            command(second, "cancelCommand");
            waitFor(() -> current() == canvas);
        } finally {
            options.minimizeMode = mode;
            options.minimizeFrom[2] = onBoxes;
        }
    }
}
