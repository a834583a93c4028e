/*
 * Runs the same list scenario on both list families through a `Rows` adapter, so one set of steps
 * and assertions covers each family's own member names. Keys and taps go through the emulator and
 * are handled on the canvas's thread, so each check that depends on input waits until the list
 * reflects it. Further tests age members by moving their timestamps back and check the member
 * lists' menu entries across pause and resume. The last test checks both families'
 * menu-description readers, their tag lookup and reference substitution. The canvas and its top
 * screen are shared by every test; each test that shows a list leaves it with the right soft key
 * and waits until it is no longer on top.
 */
package unnamed;

import static calrarel.Emulator.display;
import static calrarel.Emulator.field;
import static calrarel.Emulator.key;
import static calrarel.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.Emulator;

/**
 * The lists of both families as the controller makes and shows them (createList/createItemList,
 * showList): rows with icons, keys and taps select, rows are added, found and removed by id, a
 * row too wide scrolls its text; the member lists keep their menu entries in step; a menu
 * description is read into a list's entries and chosen.
 */
public class ListsTest {

    private static final int UP = -1;
    private static final int DOWN = -2;
    private static final int FIRE = -5;
    private static final int RIGHT_SOFT = -7;
    /**
     * Row 4 gets this text so that, once selected, it is too wide to show whole and its text
     * scrolls.
     */
    private static final String WIDE = "a row far too wide for the list to show it whole";

    /**
     * Set once by `launch` and used by every test to create lists and read pointer state.
     */
    private static Platform canvas;

    @BeforeClass
    public static void launch() throws Exception {
        canvas = Emulator.launchHostedMidlet();
    }

    /** One family's list, seen through the members its callers use. */
    abstract static class Rows {
        /**
         * The family's list object; compared by identity with `Platform.topScreen()` to tell
         * whether it is the one shown.
         */
        Object widget;

        /** Appends a row with the shared icon. */
        abstract void add(String label, int id);
        /** Inserts a row first. */
        abstract void addFirst(String label, int id);
        abstract void show();
        abstract int selected();
        abstract int first();
        abstract int size();
        abstract Object find(int id);
        abstract void remove(int id);
        abstract Object row(int index);
        /** The middle of visible row r. */
        abstract int[] at(int r);
        /**
         * The canvas's own pointer flag, true between a handled press and its release; `tap` waits
         * on it.
         */
        abstract boolean pointerDown();
        /** The row's icon, and the shared icon of a selected or an unselected row. */
        abstract Object icon(Object row) throws Exception;
        /**
         * The shared icons are static fields of the family's row class. A row's `icon` field is
         * compared with them by identity, so a row showing the right icon must hold that very
         * object.
         */
        abstract Object sharedIcon(boolean selected) throws Exception;
    }

    private Rows listA() {
        final Canvas2 list = canvas.createList("people");
        return new Rows() {
            { widget = list; }
            void add(String label, int id) { list.addNumberedItemAt(label, id, SkinResources.getItemIconIndex()); }
            // The id is passed as a string; the scenario asserts that the row lands at index 0 and
            // is found by id 0.
            void addFirst(String label, int id) { list.addItem(label, "" + id); }
            void show() { Platform.showList(list); }
            int selected() { return list.selectedIndex; }
            int first() { return list.scrollPos; }
            int size() { return list.size(); }
            Object find(int id) { return list.findItemById(id); }
            void remove(int id) { list.removeItem("" + id); }
            Object row(int index) { return list.getItem(index); }
            // The x is 20 px in from the list's left edge. The y treats `getContentHeight()` as
            // the top of the first visible row: with a content height of 20 and rows 16 high, r =
            // 1 gives 20 + 16 + 8 = 44. Row r counts from the first visible row, so the index
            // tapped depends on the scroll position.
            int[] at(int r) {
                return new int[] {list.posX + 20, list.getContentHeight() + r * list.itemHeight + list.itemHeight / 2};
            }
            boolean pointerDown() { return canvas.pointerTracker.moved; }
            Object icon(Object row) throws Exception { return field(row, "icon"); }
            Object sharedIcon(boolean sel) throws Exception {
                return field(TextItem4.class, sel ? "selectedIcon" : "defaultIcon");
            }
        };
    }

    private Rows listB() {
        final ItemList list = canvas.createItemList("people");
        return new Rows() {
            { widget = list; }
            void add(String label, int id) { list.addNumberItemAt(label, id, GuiSkin.getItemIconIndex()); }
            void addFirst(String label, int id) { list.addItem(label, "" + id); }
            void show() { Platform.showList(list); }
            int selected() { return list.selectedIndex; }
            int first() { return list.firstVisible; }
            int size() { return list.getCount(); }
            Object find(int id) { return list.findItemById(id); }
            void remove(int id) { list.removeItem("" + id); }
            Object row(int index) { return list.getItem(index); }
            int[] at(int r) {
                return new int[] {list.posX + 20, list.getContentHeight() + r * list.itemHeight + list.itemHeight / 2};
            }
            boolean pointerDown() { return canvas.pointerState.moved; }
            Object icon(Object row) throws Exception { return field(row, "icon"); }
            Object sharedIcon(boolean sel) throws Exception {
                return field(ListItem.class, sel ? "sharedIconTwo" : "sharedIconOne");
            }
        };
    }

    /**
     * Waits for the canvas to register the press before releasing, and for the release before
     * returning, so the caller's next check sees a tap already handled.
     */
    private static void tap(Rows rows, int[] at) throws Exception {
        display().pointerPressed(at[0], at[1]);
        waitFor(() -> rows.pointerDown());
        display().pointerReleased(at[0], at[1]);
        waitFor(() -> !rows.pointerDown());
    }

    private static void selectsAddsFindsAndRemoves(Rows rows) throws Exception {
        for (int i = 1; i <= 10; i++) {
            rows.add(i == 4 ? WIDE : "row " + i, i);
        }
        // Ids 1 to 10 are appended and id 0 is put first, giving 11 rows where the row at index i
        // has id i.
        rows.addFirst("first", 0);
        rows.show();
        assertSame(rows.widget, Platform.topScreen());
        assertEquals(11, rows.size());
        assertEquals(0, rows.selected());
        assertSame("a row inserted first", rows.row(0), rows.find(0));

        // From row 0, UP is expected to leave the selection at 0. If it wrapped to row 10, the two
        // DOWNs could not end on 2.
        key(UP);
        key(DOWN);
        key(DOWN);
        waitFor(() -> rows.selected() == 2);
        assertSame("the selected row shows the selected icon", rows.sharedIcon(true), rows.icon(rows.row(2)));
        assertSame("the one it left shows the plain icon", rows.sharedIcon(false), rows.icon(rows.row(1)));
        // Twelve DOWNs from row 2 would reach 14, so the selection is expected to stop at the last
        // row, 10. If DOWN wrapped, it would end on 14 mod 11 = 3.
        for (int i = 0; i < 12; i++) {
            key(DOWN);
        }
        waitFor(() -> rows.selected() == 10);
        assertEquals("the view follows the selection", 3, rows.first());
        // Removes the selected last row; with 10 rows left, the selection is expected at 9, the
        // new last index.
        rows.remove(10);
        assertEquals(10, rows.size());
        assertEquals("the selection stays within the rows", 9, rows.selected());
        assertNull(rows.find(10));
        assertSame(rows.row(3), rows.find(3));

        // Scrolled to first visible row 3, visible row 1 is index 3 + 1 = 4, the wide row.
        tap(rows, rows.at(1));
        waitFor(() -> rows.selected() == 4);
        Object wide = rows.row(4);
        // The scroll offset is read by reflection and only grows over later frames, so the test
        // waits for it.
        waitFor(() -> ((Integer) field(wide, "scrollOffset")).intValue() > 0);
        assertEquals("only the selected row scrolls", 0, ((Integer) field(rows.row(5), "scrollOffset")).intValue());

        key(RIGHT_SOFT);
        waitFor(() -> Platform.topScreen() != rows.widget);
    }

    @Test
    public void listSelectsByKeysAndTapsAndKeepsRowsById() throws Exception {
        selectsAddsFindsAndRemoves(listA());
    }

    @Test
    public void itemListSelectsByKeysAndTapsAndKeepsRowsById() throws Exception {
        selectsAddsFindsAndRemoves(listB());
    }

    @Test
    public void listsOfBothFamiliesHighlightTheSelectedRowFromTheirFirstPaint() throws Exception {
        // One row each, added without any key press, so the colour checked below comes from the
        // first paint alone.
        Canvas2 listA = canvas.createList("people");
        listA.addNumberedItemAt("row", 1, SkinResources.getItemIconIndex());
        ItemList list = canvas.createItemList("people");
        list.addNumberItemAt("row", 1, GuiSkin.getItemIconIndex());
        ScenePixels px = new ScenePixels();
        // each list is shown and painted before the canvas's loop paints it
        synchronized (field(canvas, "frameLock")) {
            Platform.showList(listA);
            px.shoot(canvas);
        }
        int y = listA.getContentHeight() + listA.itemHeight / 2;
        // The pixel sits 2 px inside the row's right edge at its vertical middle. It is compared
        // with the skin colour constant masked to its low 24 bits.
        assertEquals(SkinResources.COLOR_CHAT_BACKGROUND & 0xffffff, px.rgb(listA.itemX + listA.itemWidth - 2, y));
        // Leaves list A and waits until it is gone before showing list B, so the second shot
        // paints only list B.
        key(RIGHT_SOFT);
        waitFor(() -> Platform.topScreen() != listA);
        synchronized (field(canvas, "frameLock")) {
            Platform.showList(list);
            px.shoot(canvas);
        }
        y = list.getContentHeight() + list.itemHeight / 2;
        assertEquals(GuiSkin.colorBackground & 0xffffff, px.rgb(list.listX + list.listWidth - 2, y));
        key(RIGHT_SOFT);
        waitFor(() -> Platform.topScreen() != list);
    }

    @Test
    public void memberListKeepsItsMenuEntriesInStep() throws Exception {
        UserInfoList users = new UserInfoList(canvas);
        AvatarWidget ann = member(5, "Ann");
        AvatarWidget bob = member(6, "Bob");
        AvatarWidget cid = member(7, "Cid");
        // Ann is added twice, first with 1 and then with 3, yet she remains one entry, listed
        // first.
        users.addUser(ann, 1);
        users.addUser(bob, 2);
        users.addUser(cid, 3);
        users.addUser(ann, 3);
        Canvas2 menu = canvas.createList(null);
        // Writes the member entries into the menu; it is called again after each change so the
        // menu reflects the list's current state.
        users.attachTo(menu);
        assertEquals("one entry a member, joined ones first", 3, menu.size());
        assertEquals("Ann", menu.getItem(0).text);
        // A member's entry uses the negated member id, here -6 for Bob's id 6.
        assertEquals("Bob", menu.findItemById(-6).text);
        assertNotNull(field(menu.findItemById(-6), "icon"));

        AvatarWidget dan = member(8, "Dan");
        users.addUser(dan, 1);
        // Timestamps are moved back instead of waiting: Dan's 11 s passes the 10 s join limit in
        // the assertion below, and Bob's 31 s is old enough to be dropped once the list is no
        // longer paused.
        dan.lastTickTime -= 11000;
        bob.lastTickTime -= 31000;
        // Pausing before the timer update keeps Bob through this update.
        users.pause();
        users.updateTimers();
        assertEquals("a join older than 10 s becomes a plain member", 3, dan.tier);
        assertNull("and loses its join icon", field(findRow(users, menu, -8), "icon"));
        assertSame("a paused list keeps those who left", bob, users.findUser(6));
        users.resume();
        users.updateTimers();
        assertNull(users.findUser(6));
        // After the rebuild the entries are Ann, Cid and Dan, still 3.
        users.attachTo(menu);
        assertEquals(3, menu.size());
        assertNull("their entry goes with them", menu.findItemById(-6));
    }

    /**
     * Only the id and title are set; the member's timestamp is left as its constructor sets it.
     */
    private static AvatarWidget member(int id, String name) {
        AvatarWidget user = new AvatarWidget();
        user.objectId = id;
        user.title = name;
        return user;
    }

    /**
     * Rebuilds the menu first, so the found entry reflects the member's current tier.
     */
    private static TextItem4 findRow(UserInfoList users, Canvas2 menu, int id) {
        users.attachTo(menu);
        return menu.findItemById(id);
    }

    @Test
    public void memberStoreKeepsItsListEntriesInStep() throws Exception {
        // The same steps on family B, whose store, member class, tick method and rank field use
        // other names.
        UserInfoManager users = new UserInfoManager(canvas);
        Character ann = character(5, "Ann");
        Character bob = character(6, "Bob");
        users.addEntry(ann, 1);
        users.addEntry(bob, 2);
        users.addEntry(character(7, "Cid"), 3);
        users.addEntry(ann, 3);
        ItemList menu = canvas.createItemList(null);
        users.saveTo(menu);
        assertEquals("one entry a member, joined ones first", 3, menu.getCount());
        assertEquals("Ann", menu.getItem(0).text);
        assertEquals("Bob", menu.findItemById(-6).text);

        Character dan = character(8, "Dan");
        users.addEntry(dan, 1);
        dan.lastActionTime -= 11000;
        bob.lastActionTime -= 31000;
        users.pause();
        users.tick();
        assertEquals("a join older than 10 s becomes a plain member", 3, dan.rank);
        users.saveTo(menu);
        assertNull("and loses its join icon", field(menu.findItemById(-8), "icon"));
        assertSame("a paused list keeps those who left", bob, users.findEntry(6));
        users.resume();
        users.tick();
        assertNull(users.findEntry(6));
        users.saveTo(menu);
        assertEquals(3, menu.getCount());
        assertNull("their entry goes with them", menu.findItemById(-6));
    }

    private static Character character(int id, String name) {
        Character user = new Character();
        user.objectId = id;
        user.title = name;
        return user;
    }

    @Test
    public void menuDescriptionIsReadIntoEntriesAndChosen() throws Exception {
        Vector items = new Vector();
        // Each description is a code, a tag and further fields. The fourth field differs between
        // the listed entries (0, 1), the reference entry (3) and the glowing-only entry (4, with
        // argument 28). Group 4 and code 13 test the filters.
        MenuItem.addItem(3, "12 open 0 0", "Open", items);
        MenuItem.addItem(3, "12 send 0 1 a b 7", "Send", items);
        MenuItem.addItem(3, "12 name 0 3 #n#", "Ann", items);
        MenuItem.addItem(3, "12 glow 0 4 28", "Glow", items);
        MenuItem.addItem(4, "12 other 0 0", "Other group", items);
        MenuItem.addItem(3, "13 more 0 0", "Other code", items);
        Canvas2 menu = canvas.createList("menu");
        // The code is given as "#12" here and as "12" below, and both select the "12" entries.
        MenuItem.populateMenu(menu, 3, "#12", items, false);
        assertEquals("only the group's shown entries of that code", 2, menu.size());
        assertEquals("Send", menu.getItem(1).text);
        assertEquals("#send", menu.getItem(1).name);
        assertEquals("its count is its third argument", 7, menu.getItem(1).priority);
        Canvas2 glowing = canvas.createList("menu");
        MenuItem.populateMenu(glowing, 3, "12", items, true);
        assertEquals("entry 28 only when glowing", "Glow", glowing.getItem(2).text);
        // `#n#` is replaced by the text of the group's reference entry whose argument is `#n#`,
        // here "Ann".
        assertEquals("the kind 3 entry names a reference", "Ann says", MenuItem.substituteArgs(3, "#n# says", items));

        Platform.showList(menu);
        // DOWN moves from Open to Send, and FIRE chooses it.
        key(DOWN);
        key(FIRE);
        waitFor(() -> menu.state == 4);
        assertSame("the chosen entry leads to its item", items.elementAt(1), menu.getSelectedAction());
        key(RIGHT_SOFT);
        waitFor(() -> Platform.topScreen() != menu);
        // Five of the six entries are in group 3, so only the group 4 entry is left.
        MenuItem.removeItems(3, items);
        assertEquals("a group's entries go at once", 1, items.size());
        assertEquals(4, ((MenuItem) items.elementAt(0)).groupId);

        // In both families, entries without a tag or a first argument are listed and do not stop
        // those after them; a tag is found past an entry without one; each of three kind 3
        // entries names its reference.
        Vector records = new Vector();
        // E0 has no tag, and E1 ("bare") has no argument after its fourth field; E3 to E5 are
        // three reference entries.
        String[] fields = {"12", "12 bare 0 4", "12 open 0 0", "12 a 0 3 #a#", "12 b 0 3 #b#",
            "12 c 0 3 #c#"};
        for (int i = 0; i < fields.length; i++) {
            MenuItem.addItem(5, fields[i], "E" + i, items);
            ItemRecord.addItem(5, fields[i], "E" + i, records);
        }
        Canvas2 listA = canvas.createList("menu");
        MenuItem.populateMenu(listA, 5, "12", items, false);
        // E2 lands at index 2 only if E0 and E1 are both listed before it, neither dropped nor
        // ending the fill.
        assertEquals("E2", listA.getItem(2).text);
        ItemList listB = canvas.createItemList("menu");
        ItemRecord.fillList(listB, 5, "12", records, false);
        assertEquals("E2", listB.getItem(2).text);
        assertEquals("E2", MenuItem.getTextByTag("#open", items));
        assertEquals("E2", ItemRecord.findTextByKey("#open", records));
        // The third reference, `#c#`, resolves to E5, so lookups go past the first two.
        assertEquals("E5 says", MenuItem.substituteArgs(5, "#c# says", items));
        assertEquals("E5 says", ItemRecord.applyOverrides(5, "#c# says", records));

        // the room's message, note and command lines: one without a tag adds its entry and does
        // not stop the next one of its object or group
        Vector[] kept = {field(AvatarWidget.class, "menuItems"), field(Character.class, "menuItems"),
            field(SelectableGroup.class, "records"), field(AnimatedGroup.class, "savedEntries")};
        // Sizes are taken before the calls because earlier tests may already have added to these
        // shared static vectors; only the growth is checked.
        int[] sizes = new int[kept.length];
        for (int i = 0; i < kept.length; i++) {
            sizes[i] = kept[i].size();
        }
        // Two passes, one untagged line and one tagged line, add one entry to each vector per
        // pass, so each grows by exactly 2.
        for (int i = 0; i < 2; i++) {
            String tag = i == 0 ? "" : " open 0 0";
            PlanetScene2.addPlanetMessage("9 0 12" + tag, "E" + i);
            PlanetScene.setPlanetNote("9 0 12" + tag, "E" + i);
            PlanetScene2.applyOrbitCommand("9 7 12" + tag, "E" + i);
            PlanetScene.setStationNote("9 7 12" + tag, "E" + i);
        }
        for (int i = 0; i < kept.length; i++) {
            assertEquals(sizes[i] + 2, kept[i].size());
        }
    }
}
