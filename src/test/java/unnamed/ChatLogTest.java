package unnamed;

import static calrarel.Emulator.display;
import static calrarel.Emulator.field;
import static calrarel.Emulator.key;
import static calrarel.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.Emulator;

/**
 * The chat logs of both families (ChatPanel, ChatLog) on the hosted midlet's canvas, pushed at
 * the top of the screen, where the room shows them: messages are added and wrapped into rows
 * that share a message number, the log follows the newest one, a message is selected as a unit by
 * the arrow keys and by a tap, a double tap goes to the end and there toggles the larger view, a
 * drag moves it as the arrow keys do, smile codes become images.
 */
public class ChatLogTest {

    private static final int UP = -1;
    private static final int DOWN = -2;
    /**
     * Long enough to wrap into two rows at screen width, which the row count below relies on.
     */
    private static final String MEDIUM = "one two three four five six seven eight nine ten";

    private static Platform canvas;
    /**
     * Set by openPanel and openLog so that closeLog can close the widget; it stays null in a test
     * that opened none.
     */
    private Log open;

    @BeforeClass
    public static void launch() throws Exception {
        canvas = Emulator.launchHostedMidlet();
    }

    /** Timestamps off, so that rows do not depend on the clock (they are tested on their own). */
    @Before
    public void noTimestamps() {
        ChatPanel.setTimestamps(false);
        ChatLog.setTimestamps(false);
    }

    @After
    public void closeLog() {
        // Timestamps go back on for the next test, since these tests turn them off and on.
        ChatPanel.setTimestamps(true);
        ChatLog.setTimestamps(true);
        if (open != null) {
            Platform.close(open.widget);
        }
    }

    /** One family's log, seen through the members its callers use. */
    abstract static class Log {
        final Object widget;

        Log(Object widget) {
            this.widget = widget;
        }

        abstract Object add(String from, int id, String text, int style);
        abstract int selectedId();
        abstract String selectedLabel();
        abstract String selectedText();
        abstract int rows();
        abstract int first();
        abstract int visible();
        abstract boolean expanded();
        /** Whether the family's pointer state holds a press not yet released. */
        abstract boolean pointerDown();
        /** The image the log shows for smile 1. */
        abstract Object smile();
        abstract void setMaxRows(int rows);
        /** Gives the log its height and lays it out again, as the room does when it opens. */
        abstract void layout(int height);
        abstract void toggleView();
        /** The pieces of every row, each {message number, type, image or null, text}. */
        abstract Vector pieces() throws Exception;
    }

    /** Family A's log, screen wide and 100 px high (5 rows), 160 px in the larger view. */
    private Log openPanel() {
        final ChatPanel log = new ChatPanel(canvas.keyMapper2);
        log.setSize(Platform.screenWidth, 100);
        log.setHeights(100, 160);
        log.setText("chat");
        log.show();
        // Laid out before the push, so the first paint already has its rows.
        log.relayout();
        Platform.push(log);
        open = new Log(log) {
            Object add(String from, int id, String text, int style) {
                return log.addStyledMessage(from, id, text, style, -1);
            }
            int selectedId() { return log.getSelectedValue(); }
            String selectedLabel() { return log.getSelectedLabel(); }
            String selectedText() { return log.getSelectedText(); }
            int rows() { return log.totalCount; }
            int first() { return log.scrollPos; }
            int visible() { return log.visibleCount; }
            boolean expanded() { return log.expanded; }
            // The two families keep their pointer state in different objects on the canvas.
            boolean pointerDown() { return canvas.pointerTracker.moved; }
            Object smile() { return ImageLoader.getElement(1001); }
            void setMaxRows(int rows) { log.maxItems = rows; }
            void layout(int height) { log.setHeights(height, 160); log.relayout(); }
            void toggleView() { log.toggleExpanded(); }
            Vector pieces() throws Exception {
                Vector out = new Vector();
                Vector rows = field(log, "items");
                for (int i = 0; i < rows.size(); i++) {
                    TextLine2 row = (TextLine2) rows.elementAt(i);
                    Vector items = field(row, "items");
                    for (int k = 0; k < items.size(); k++) {
                        CaptionItem c = (CaptionItem) items.elementAt(k);
                        // Each piece as {message number, type, image, text}, which piecesOf reads.
                        out.addElement(new Object[] {row.messageNumber, c.type, c.icon, c.text});
                    }
                }
                return out;
            }
        };
        return open;
    }

    /** The same for family B. */
    private Log openLog() {
        final ChatLog log = new ChatLog(canvas.keyMapper);
        log.setSize(Platform.screenWidth, 100);
        log.setSizes(100, 160);
        log.setTitle("chat");
        log.show();
        log.refresh();
        Platform.push(log);
        open = new Log(log) {
            Object add(String from, int id, String text, int style) {
                return log.addStyledMessage(from, id, text, style, -1);
            }
            int selectedId() { return log.getSelectedId(); }
            String selectedLabel() { return log.getSelectedLabel(); }
            String selectedText() { return log.getSelectedText(); }
            int rows() { return log.itemCount; }
            int first() { return log.firstVisible; }
            int visible() { return log.visibleCount; }
            boolean expanded() { return log.expanded; }
            boolean pointerDown() { return canvas.pointerState.moved; }
            Object smile() { return ImageLoader.getCachedIcon(1001); }
            void setMaxRows(int rows) { log.maxEntries = rows; }
            void layout(int height) { log.setSizes(height, 160); log.refresh(); }
            void toggleView() { log.toggleExpanded(); }
            Vector pieces() throws Exception {
                Vector out = new Vector();
                Vector rows = field(log, "entries");
                for (int i = 0; i < rows.size(); i++) {
                    TextLine row = (TextLine) rows.elementAt(i);
                    Vector items = field(row, "items");
                    for (int k = 0; k < items.size(); k++) {
                        Caption2 s = (Caption2) items.elementAt(k);
                        out.addElement(new Object[] {row.messageNumber, s.kind, s.icon, s.text});
                    }
                }
                return out;
            }
        };
        return open;
    }

    /** A tap, its press and its release each in a frame of their own, as a finger gives them. */
    private static void tap(Log log, int x, int y) throws Exception {
        display().pointerPressed(x, y);
        waitFor(() -> log.pointerDown());
        display().pointerReleased(x, y);
        waitFor(() -> !log.pointerDown());
    }

    /** The middle of visible row r of a log at the top of the screen, under its title. */
    private static int rowY(int r) {
        int row = TextRenderer.getLineHeight(2);
        // Rows start under the title: with a 16 px title and 20 px rows, row 1's middle is 16 + 20
        // + 10 = 46.
        return SkinResources.getFireHeight() + r * row + row / 2;
    }

    private static void followsAndSelectsByKeysAndTaps(Log log) throws Exception {
        // Empty and null text both return null and add no row.
        assertNull("an empty message adds nothing", log.add("Ann", 1, "", 1));
        assertNull(log.add("Ann", 1, null, 1));
        assertEquals(0, log.rows());
        log.add("Ann", 7, "hello", 1);
        log.add("Bob", 8, MEDIUM, 1);
        log.add("Cid", 9, "hi", 1);
        log.add("Dan", 10, "ok", 1);
        log.add("Eve", 11, "fine", 1);
        assertEquals("Bob's message takes two rows", 6, log.rows());
        assertEquals("the log follows the newest message", 11, log.selectedId());
        assertEquals("Eve", log.selectedLabel());
        // Six rows with five visible put the first visible row at 1.
        assertEquals(1, log.first());

        // Three UPs from 11 reach 8: the selection moves by message, not by row.
        key(UP);
        key(UP);
        key(UP);
        waitFor(() -> log.selectedId() == 8);
        assertEquals("a message is selected and read back as a unit", "Bob: " + MEDIUM,
                log.selectedText());
        key(UP);
        waitFor(() -> log.selectedId() == 7);
        assertEquals("the selection moves the view", 0, log.first());
        assertEquals("Ann: hello", log.selectedText());
        log.add("Fay", 12, "bye", 1);
        assertEquals("a new message leaves an older selection alone", 7, log.selectedId());

        // With the view at the top, row 1 is the first row of Bob's message.
        tap(log, 20, rowY(1));
        waitFor(() -> log.selectedId() == 8);
        // A double tap away from the end goes to the end ...
        tap(log, 20, rowY(4));
        tap(log, 20, rowY(4));
        waitFor(() -> log.selectedId() == 12 && log.first() + log.visible() == log.rows());
        assertFalse(log.expanded());
        // ... and at the end it opens the larger view, and the next one closes it.
        tap(log, 20, rowY(4));
        tap(log, 20, rowY(4));
        waitFor(() -> log.expanded());
        // 160 px holds ten rows and 100 px holds five, as the next asserts check.
        assertEquals(10, log.visible());
        tap(log, 20, rowY(4));
        tap(log, 20, rowY(4));
        waitFor(() -> !log.expanded());
        assertEquals(5, log.visible());

        // A drag moves the log a message for each row height dragged, as the arrow keys do.
        int row = TextRenderer.getLineHeight(2);
        display().pointerPressed(20, rowY(2));
        waitFor(() -> log.pointerDown());
        int before = log.selectedId();
        // Each row height dragged down selects one message older, as a single UP would.
        display().pointerDragged(20, rowY(2) + row);
        waitFor(() -> log.selectedId() == before - 1);
        display().pointerDragged(20, rowY(2) + 2 * row);
        waitFor(() -> log.selectedId() == before - 2);
        display().pointerReleased(20, rowY(2) + 2 * row);
        waitFor(() -> !log.pointerDown());
    }

    @Test
    public void panelFollowsTheEndAndSelectsMessagesByKeysAndTaps() throws Exception {
        followsAndSelectsByKeysAndTaps(openPanel());
    }

    @Test
    public void logFollowsTheEndAndSelectsMessagesByKeysAndTaps() throws Exception {
        followsAndSelectsByKeysAndTaps(openLog());
    }

    /** The pieces of message number n: its images, or its texts. */
    private static Vector piecesOf(Log log, int n, boolean images) throws Exception {
        Vector out = new Vector();
        Vector all = log.pieces();
        for (int i = 0; i < all.size(); i++) {
            Object[] p = (Object[]) all.elementAt(i);
            // Type 2 marks an image piece; every other type is text.
            if (((Integer) p[0]).intValue() == n && (((Integer) p[1]).intValue() == 2) == images) {
                out.addElement(images ? p[2] : p[3]);
            }
        }
        return out;
    }

    private static void smilesTimestampsAndBounds(Log log) throws Exception {
        String smile = ImageLoader.getDefaultStatus(1);
        log.add("Ann", 7, "hi " + smile, 1);
        assertEquals("a chat message shows a smile code as its image", 1, piecesOf(log, 1, true).size());
        assertSame(log.smile(), piecesOf(log, 1, true).elementAt(0));
        // The text before the code keeps its spaces, and no empty piece follows the image.
        assertEquals("a code at the end leaves no empty text", " hi ", piecesOf(log, 1, false).lastElement());
        assertEquals("the code is read back as text", "Ann: hi " + smile, log.selectedText());
        String many = "";
        // Twelve codes: ten become images and the last two stay text.
        for (int i = 0; i < 12; i++) {
            many += smile + " ";
        }
        log.add("Bob", 8, many, 1);
        assertEquals("at most ten smiles a message", 10, piecesOf(log, 2, true).size());
        String rest = "";
        for (int i = 0; i < piecesOf(log, 2, false).size(); i++) {
            rest += piecesOf(log, 2, false).elementAt(i);
        }
        // (a row break may take the space between the two)
        assertTrue("the rest stays text", rest.replace(" ", "").endsWith(smile + smile));
        // Style 2 with no sender is not a chat message, so its code is not turned into an image.
        log.add(null, 9, "see " + smile, 2);
        assertEquals("other kinds keep codes as text", 0, piecesOf(log, 3, true).size());
        ChatPanel.setTimestamps(true);
        ChatLog.setTimestamps(true);
        log.add("Cid", 10, "x", 1);
        assertTrue("a timestamp starts the sender's row",
                ((String) piecesOf(log, 4, false).elementAt(0)).matches("\\(\\d\\d:\\d\\d\\) Cid:"));
        assertEquals("and is left out when the text is read back", "Cid: x", log.selectedText());

        // Bounds: the keys stop at the newest and the oldest message; the oldest rows go first.
        log.setMaxRows(6);
        // More UPs than messages: the selection stops at the oldest, 7.
        key(DOWN);
        key(UP);
        key(UP);
        key(UP);
        key(UP);
        key(UP);
        waitFor(() -> log.selectedId() == 7);
        key(DOWN);
        key(DOWN);
        waitFor(() -> log.selectedId() == 9);
        // These rows push the total past six, so the oldest rows, message 1's among them, are
        // dropped.
        for (int i = 11; i < 14; i++) {
            log.add("Dan", i, "m" + i, 1);
        }
        assertEquals(6, log.rows());
        assertEquals("a dropped row does not move the selection", 9, log.selectedId());
        assertEquals(0, piecesOf(log, 1, false).size());
    }

    private static void keepsItsGapAndTellsChatFromNotices(Log log) throws Exception {
        // A notice without a sender is no chat: the idle notice follows on a log without chat.
        ChatPanel.setTimestamps(true);
        ChatLog.setTimestamps(true);
        log.add(null, -1, "notice", 5);
        // The idle notice arrives later as message 2, so it is polled.
        waitFor(() -> piecesOf(log, 2, false).size() > 0);

        // The 2 px gap under the rows: a collapsed log (10 px less) with room for five rows and a
        // pixel shows four, when it opens and after its larger view, however often laid out there.
        int row = TextRenderer.getLineHeight(2);
        // Height is 10 + title + 5 rows + 1. Collapsed, with 16 px title and 20 px rows, that is
        // 117 px, leaving 101 px for rows; five rows and the 2 px gap need 102, so four show.
        log.layout(10 + SkinResources.getFireHeight() + 5 * row + 1);
        assertEquals(4, log.visible());
        log.toggleView();
        assertTrue(log.expanded());
        // Laying out again while expanded must not change the four rows shown once it collapses.
        log.layout(10 + SkinResources.getFireHeight() + 5 * row + 1);
        log.toggleView();
        assertFalse(log.expanded());
        assertEquals(4, log.visible());
    }

    @Test
    public void panelKeepsItsGapAndTellsChatFromNotices() throws Exception {
        keepsItsGapAndTellsChatFromNotices(openPanel());
    }

    @Test
    public void logKeepsItsGapAndTellsChatFromNotices() throws Exception {
        keepsItsGapAndTellsChatFromNotices(openLog());
    }

    @Test
    public void panelRowsHoldSmilesTimestampsAndStayInBounds() throws Exception {
        smilesTimestampsAndBounds(openPanel());
    }

    @Test
    public void logRowsHoldSmilesTimestampsAndStayInBounds() throws Exception {
        smilesTimestampsAndBounds(openLog());
    }
}
