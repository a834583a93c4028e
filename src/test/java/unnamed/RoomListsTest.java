package unnamed;

import static calrarel.Emulator.current;
import static calrarel.Emulator.field;
import static calrarel.Emulator.key;
import static calrarel.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.Emulator;

/**
 * The lists the game's room shows over itself, as a user opens them in the room of each family:
 * 1 the people, fire the selected object's menu, 0 the statuses. The room is opened from the
 * start page and fed by the stand-in's room file (stubs/server/files/room), whose menu entries
 * are Ann's "Dock: Say hi" and the group Dock's "Dock here".
 */
public class RoomListsTest {

    /**
     * Key codes as the canvas receives them. The digit keys are sent as their characters.
     */
    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    @BeforeClass
    public static void launch() throws Exception {
        Browse.launch();
    }

    @After
    public void leave() throws Exception {
        Browse.reset();
    }

    private static Room openA() throws Exception {
        return Browse.openRoom(false);
    }

    /** The icon of a row of a list, null for none. */
    private static Object icon(TextItem4 row) throws Exception {
        return field(row, "icon");
    }

    /**
     * Job 1: the people list shows who is present, with the newcomer first and marked and the one
     * who left last and marked; a join and a part from the server add and mark their rows; rows
     * select by keys and taps, and the right soft key goes back to the room.
     */
    @Test
    public void peopleListFollowsJoinsAndParts() throws Exception {
        Room a = openA();
        key('1');
        waitFor(() -> Platform.topScreen() instanceof Canvas2);
        Canvas2 people = (Canvas2) Platform.topScreen();
        // Eve, the newcomer, is first and marked, and Joe, who left, is last and marked. Ann,
        // present all along, has no icon.
        assertEquals("Eve", people.getItem(0).text);
        assertNotNull(icon(people.getItem(0)));
        assertEquals("Ann", people.getItem(2).text);
        assertNull(icon(people.getItem(2)));
        assertEquals("Joe", people.getItem(4).text);
        assertNotNull(icon(people.getItem(4)));
        key(DOWN);
        waitFor(() -> people.selectedIndex == 1);
        key(RIGHT_SOFT);
        waitFor(() -> Platform.topScreen() == a);
        // Zoe joins, Bob leaves: the list shown again has Zoe first and Bob last
        a.send("join - Zoe 8 0 7 9 100 -1 0 0");
        a.send("leave 2 1 #ff0000 0 0");
        // Both lines must have reached the scene before the list opens again, or the list would be
        // built from the old people.
        waitFor(() -> a.sceneA.getPlanetById(2) == null && a.sceneA.getPlanetById(8) != null);
        key('1');
        waitFor(() -> Platform.topScreen() instanceof Canvas2);
        Canvas2 again = (Canvas2) Platform.topScreen();
        assertEquals("Zoe", again.getItem(0).text);
        assertEquals("Bob", again.getItem(again.size() - 1).text);
        // a tap selects a row
        Browse.tap(again.posX + 20, again.getContentHeight() + again.itemHeight * 5 / 2);
        waitFor(() -> again.selectedIndex == 2);
    }

    /**
     * Job 2: fire shows the selected object's menu; choosing an entry sends its line, which the
     * stand-in echoes back into the room's chat log; in family A by fire on Ann's entry, in family
     * B by a tap on the group Dock's entry.
     */
    @Test
    public void menuEntryChosenGoesToTheServerAndComesBack() throws Exception {
        Room a = openA();
        // Right moves the selection from the current object to the next one, Ann.
        key(RIGHT);
        waitFor(() -> "Ann".equals(a.sceneA.selected.title));
        key(FIRE);
        waitFor(() -> Platform.topScreen() instanceof Canvas2);
        Canvas2 menu = (Canvas2) Platform.topScreen();
        assertEquals("Dock: Say hi", menu.getItem(0).text);
        key(FIRE);
        waitFor(() -> Platform.topScreen() == a && a.chatA.getSelectedText().endsWith("3 1 5 0 0 :Say hi"));
        Room b = Browse.openRoom(true);
        key(LEFT);
        waitFor(() -> "Dock".equals(b.sceneB.selected.title));
        key(FIRE);
        waitFor(() -> Platform.topScreen() instanceof ItemList);
        ItemList groupMenu = (ItemList) Platform.topScreen();
        assertEquals("Dock here", groupMenu.getItem(0).text);
        // Five pixels below the padding and the title lands in the first entry.
        Browse.tap(groupMenu.posX + 20, groupMenu.posY + ItemList.padTop + groupMenu.titleHeight() + 5);
        waitFor(() -> Platform.topScreen() == b && b.chatB.getSelectedText().endsWith("3 2 6 0 0 :Dock here"));
    }

    /**
     * Job 3: 0 shows the statuses kept for the smiles; one edited in the text box is kept, the
     * blank ones get their defaults when the list is left, and all are there again after the
     * midlet has been finished and launched again.
     */
    @Test
    public void statusesAreEditedStoredAndKeptOverARestart() throws Exception {
        openA();
        key('0');
        waitFor(() -> Platform.topScreen() instanceof StatusItem);
        StatusItem list = (StatusItem) Platform.topScreen();
        // The list has one row more than ImageLoader's count.
        assertEquals(ImageLoader.getCount() + 1, list.size());
        key(DOWN);
        key(RIGHT);
        waitFor(() -> current() instanceof TextBox);
        TextBox box = (TextBox) current();
        box.setString("busy");
        // This runs the box's OK command directly, as choosing it would.
        Emulator.display().commandAction((Command) field(box, "okCommand"), box);
        waitFor(() -> "busy".equals(list.getItem(1).text));
        // Leaving the list is when the edited status is kept and the blank ones get their
        // defaults.
        key(RIGHT_SOFT);
        waitFor(() -> Platform.topScreen() instanceof Room);
        // After the relaunch, the rows must come from what was kept before finishing.
        Emulator.finishHostedMidlet();
        Browse.launch();
        openA();
        key('0');
        waitFor(() -> Platform.topScreen() instanceof StatusItem);
        StatusItem again = (StatusItem) Platform.topScreen();
        assertEquals("busy", again.getItem(1).text);
        assertEquals(ImageLoader.getDefaultStatus(2), again.getItem(2).text);
    }
    /**
     * The text box opened by the right key's press takes its release, so the canvas never sees
     * it: back on the family B window by the right soft key, fire still follows a link.
     */
    @Test
    public void keyReleasedOnTheTextBoxIsNotHeldOnTheCanvas() throws Exception {
        Browse.openRoom(true);
        key('0');
        waitFor(() -> Platform.topScreen() instanceof StatusPanel);
        key(DOWN);
        // The press and the release are sent apart, so the release arrives after the text box has
        // become current.
        Emulator.display().keyPressed(RIGHT);
        waitFor(() -> current() instanceof TextBox);
        Emulator.display().keyReleased(RIGHT);
        TextBox box = (TextBox) current();
        Emulator.display().commandAction((Command) field(box, "okCommand"), box);
        waitFor(() -> current() instanceof Platform);
        key(RIGHT_SOFT);
        waitFor(() -> Platform.topScreen() instanceof Room);
        key(RIGHT_SOFT);
        waitFor(() -> Platform.topScreen() instanceof BrowserScreen);
        BrowserScreen w = (BrowserScreen) Platform.topScreen();
        // The focus is moved upward until it reaches that link.
        Browse.focus(w, "href", "browser_bunclosed", UP);
        key(FIRE);
        Browse.waitShows(w, "browser_bunclosed");
    }
}
