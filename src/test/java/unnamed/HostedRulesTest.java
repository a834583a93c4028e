/*
 * Tests the input and drawing rules under the hosted midlet, using the emulator and one shared
 * Platform canvas. Both key mapper families must turn each key code into the same bit mask and
 * soft key. Both pointer families must publish a press, release or drag only at commit and report
 * a tap once. StringUtil's parsing, splitting, clip stack, tiling, time and random helpers are
 * checked too. The canvas and its static keyboard flags persist from one test to the next.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.Emulator;

/**
 * The rules under the hosted midlet's input and drawing: key masks and soft keys of both
 * families' key mappers, the pointer states' commit, and StringUtil's helpers.
 */
public class HostedRulesTest {

    private static Canvas device;

    /**
     * Runs once for the class, so every test works against the same canvas and emulator.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
        device = new Platform(new galaxy.Midlet());
    }

    /**
     * Returns family A's mask, then family B's, each from a fresh mapper so keys held by earlier
     * presses cannot leak into the result.
     */
    private static int[] masks(Canvas canvas, int key) {
        return new int[] {new KeyMapper(canvas).pressKeyAndGetBits(key), new KeyMapper2(canvas).pressKey(key)};
    }

    @Test
    public void keysMapToTheirMasksAlikeInBothFamilies() {
        // Each pair is a key code and its mask. Digits set bit 1<<digit: '5' gives 32 and '9'
        // gives 512. -1 is up and -4 is right, as checked below. -6/-7 and -21/22 both land on the
        // two soft key masks, and an unmapped letter gives 0.
        int[][] table = {
            {-1, 4096}, {-2, 8192}, {-3, 1024}, {-4, 2048}, {-5, 16384},
            {'0', 1}, {'2', 4}, {'4', 16}, {'5', 32}, {'6', 64}, {'8', 256}, {'9', 512},
            {'*', 32768}, {'#', 65536}, {-6, 131072}, {-7, 262144}, {-21, 131072}, {22, 262144},
            {'x', 0},
        };
        for (int i = 0; i < table.length; i++) {
            // Both families must agree, so the expected pair repeats one mask.
            int[] expected = {table[i][1], table[i][1]};
            assertArrayEquals("key " + table[i][0], expected, masks(device, table[i][0]));
        }

        // Masks are held until their key is released; the last pressed one until cleared.
        KeyMapper keys = new KeyMapper(device);
        keys.pressKeyAndGetBits(-1);
        keys.pressKeyAndGetBits(-4);
        assertTrue(keys.isUp() && keys.isRight());
        keys.releaseKey(-1);
        keys.releaseKey(-4);
        // Releasing -1 drops the up bit, but right stays set although -4 was released too, because
        // -4 was the last key pressed.
        assertFalse(keys.isUp());
        assertTrue("the last key counts until cleared", keys.isRight());
        // clearPressed also drops that last key, leaving no bits at all.
        keys.clearPressed();
        assertFalse(keys.hasAnyKey());

        // Star and pound count as the left and right soft keys.
        assertTrue(KeyMapper.isLeftSoftMask(32768) && KeyMapper.isRightSoftMask(65536));
        assertTrue(KeyMapper2.isLeftSoftKey(32768) && KeyMapper2.isRightSoftKey(65536));
        // 262144 is the right soft key; 16384, the mask of -5, is not a soft key.
        assertTrue(KeyMapper.isSoftKeyMask(262144) && !KeyMapper.isSoftKeyMask(16384));
    }

    @Test
    public void softKeysAreFoundByTheDevicesKeyNamesAndLettersOnceAKeyboardIsSeen() {
        // As on a phone, a code that is no key (0) has no name.
        Canvas named = new Canvas() {
            protected void paint(Graphics g) {
            }

            public String getKeyName(int code) {
                // Like a phone, this throws for code 0, so the mappers pass only if they survive
                // that when probing names.
                if (code == 0) {
                    throw new IllegalArgumentException();
                }
                return code == -40 ? "Soft 1" : code == -41 ? "Soft 2" : "Key " + code;
            }
        };
        // -40 and -41 have no fixed mask but become the soft keys through the names "Soft 1" and
        // "Soft 2". On the shared device, -40 has no such name and maps to 0.
        assertArrayEquals(new int[] {131072, 131072}, masks(named, -40));
        assertArrayEquals(new int[] {262144, 262144}, masks(named, -41));
        assertArrayEquals(new int[] {0, 0}, masks(device, -40));

        // The canvas learns the keyboard from the keys it gets: a letter makes q, w, e, a, space
        // and enter the left soft key and i, o, p and backspace the right; a digit ends the
        // touch-only labels.
        Platform canvas = (Platform) device;
        assertTrue(Platform.isTouchUi());
        // A digit ends touch-only mode but is no letter, so 'q' still maps to 0 just after.
        canvas.__keyPressed('5');
        assertFalse(Platform.isTouchUi());
        assertArrayEquals(new int[] {0, 0}, masks(device, 'q'));
        // 'z' is no soft letter itself, yet any letter marks a keyboard as present.
        canvas.__keyPressed('z');
        assertTrue(Platform.hasQwerty());
        assertArrayEquals(new int[] {131072, 131072}, masks(device, 'q'));
        assertArrayEquals(new int[] {131072, 131072}, masks(device, ' '));
        assertArrayEquals(new int[] {262144, 262144}, masks(device, 'p'));
        // Digits keep their masks once the keyboard is known.
        assertArrayEquals(new int[] {32, 32}, masks(device, '5'));
    }

    @Test
    public void pointerEventsShowAtTheNextCommitAndAPressOnce() {
        // Family A. A tap between two frames is seen whole at the commit, its press once.
        PointerTracker a = new PointerTracker();
        a.press(5, 6);
        a.release();
        // Before commit the tap is not visible yet.
        assertFalse(a.isChanged());
        a.commit();
        assertTrue(a.isReleased());
        assertEquals(5, a.currentX);
        assertTrue(a.wasTapped());
        // wasTapped answers true once, then false even without another commit.
        assertFalse(a.wasTapped());
        a.commit();
        assertFalse(a.wasTapped());
        // A drag moves from where the press was.
        a.press(10, 20);
        a.drag(30, 25);
        a.commit();
        assertTrue(a.moved && !a.isReleased());
        // The delta runs from the press to the drag: 30-10 gives 20 and 25-20 gives 5.
        assertEquals(20, a.getDeltaX());
        assertEquals(5, a.getDeltaY());
        // A locked gesture's release is swallowed.
        a.lock();
        a.release();
        a.commit();
        assertFalse(a.isReleased() || a.moved);

        // Family B, the same.
        PointerState b = new PointerState();
        b.press(5, 6);
        b.release();
        // isActive stays false until commit, as isChanged did for family A.
        assertFalse(b.isActive());
        b.commit();
        assertTrue(b.isReleased());
        assertEquals(5, b.currentX);
        assertTrue(b.wasTapped());
        assertFalse(b.wasTapped());
        b.commit();
        assertFalse(b.wasTapped());
        b.press(10, 20);
        b.drag(30, 25);
        b.commit();
        assertTrue(b.moved && !b.isReleased());
        assertEquals(20, b.deltaX());
        assertEquals(5, b.deltaY());
        b.lock();
        b.release();
        b.commit();
        assertFalse(b.isReleased() || b.moved);
    }

    @Test
    public void stringHelpersParseSplitAndReplaceAsTheCallersExpect() {
        // Split on single spaces, so a double space leaves an empty field between "a" and "b".
        assertArrayEquals(new String[] {"5", "a", "", "b"}, StringUtil.split("5 a  b"));
        // A trailing separator gives a trailing empty string.
        assertArrayEquals(new String[] {"a", "b", ""}, StringUtil.split("a:b:", ':'));
        assertNull(StringUtil.split(null, ':'));
        // A field that is not a number becomes 0, and " 3" still reads as 3.
        assertArrayEquals(new int[] {1, 0, 3}, StringUtil.splitToInts("1,x, 3", ','));

        assertEquals(12, StringUtil.parseInt(" 12 "));
        assertEquals(-7, StringUtil.parseInt("-7"));
        assertEquals(0, StringUtil.parseInt("x"));
        assertEquals(0, StringUtil.parseInt(null));
        // '#' selects hex, otherwise decimal; hex that does not parse gives 0.
        assertEquals(0xff0000, StringUtil.parseColor("#ff0000"));
        assertEquals(255, StringUtil.parseColor("255"));
        assertEquals(0, StringUtil.parseColor("#zz"));

        assertEquals("a< b< c", StringUtil.replaceAll("a<b<c", "<", "< "));
        // An empty search string leaves the text as it is.
        assertEquals("abc", StringUtil.replaceAll("abc", "", "x"));
        // Only leading blanks, tab included, go; the inner and trailing spaces stay.
        assertEquals("ab c ", StringUtil.trimLeading(" \tab c "));
        assertTrue(StringUtil.sameText(null, null) && !StringUtil.sameText(null, "a"));

        int[] ids = {1, 5, 9};
        assertTrue(StringUtil.matchesFilter(9, ids, 2, -1));
        assertFalse(StringUtil.matchesFilter(5, ids, 2, -1));
        assertTrue(StringUtil.matchesFilter(1, ids, 0, 7));
        assertFalse(StringUtil.containsIndex(1, null));

        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 9);
        time.set(Calendar.MINUTE, 5);
        // formatTime zero-pads hour and minute, 9 and 5 to "09:05", in the same default zone the
        // Calendar used.
        assertEquals("09:05", StringUtil.formatTime(time.getTime().getTime()));

        boolean[] seen = new boolean[3];
        for (int i = 0; i < 300; i++) {
            // Both bounds are included: 300 draws must hit 3, 4 and 5.
            seen[StringUtil.randomBetween(3, 5) - 3] = true;
        }
        assertArrayEquals(new boolean[] {true, true, true}, seen);
        assertEquals(0, StringUtil.randomInt(0));
    }

    @Test
    public void clipsComeBackInTurnAndTilesStayInTheirBox() {
        Graphics g = Image.createImage(50, 50).getGraphics();
        g.setClip(0, 0, 50, 50);
        // Each save pushes the current clip and intersects the new rectangle with it. (12,0,20,20)
        // against (10,10,5,5) leaves x 12 to 15 and y 10 to 15, hence 12,10,3,5.
        StringUtil.saveClip(g, 10, 10, 5, 5);
        StringUtil.saveClip(g, 12, 0, 20, 20);
        assertArrayEquals(new int[] {12, 10, 3, 5}, clip(g));
        StringUtil.restoreClip(g);
        assertArrayEquals(new int[] {10, 10, 5, 5}, clip(g));
        StringUtil.restoreClip(g);
        // Pops come back in reverse order. The extra pop with nothing saved leaves the full clip
        // unchanged.
        StringUtil.restoreClip(g);
        assertArrayEquals(new int[] {0, 0, 50, 50}, clip(g));

        Image tile = Image.createImage(4, 4);
        Graphics t = tile.getGraphics();
        t.setColor(0xff0000);
        t.fillRect(0, 0, 4, 4);
        Image canvas = Image.createImage(40, 20);
        g = canvas.getGraphics();
        // 4x4 tiles fill the 10x6 box from (0,0), cut at its edge: red through x 9 and row 5,
        // white from x 10 and row 6.
        StringUtil.tileImage(g, tile, 0, 0, 10, 6, 0);
        // With a size of 0, one whole tile is drawn at x 20: red at x 23 on row 3, white at x 24
        // and on row 5.
        StringUtil.tileImage(g, tile, 20, 0, 0, 0, 0);
        // Tiling restores the image's full clip afterwards.
        assertArrayEquals(new int[] {0, 0, 40, 20}, clip(g));
        int[] row = new int[40];
        canvas.getRGB(row, 0, 40, 0, 5, 40, 1);
        // Alpha is masked off so only the colour is compared.
        assertEquals(0xff0000, row[9] & 0xFFFFFF);
        assertEquals(0xffffff, row[10] & 0xFFFFFF);
        assertEquals("one tile for a size of 0, not one row", 0xffffff, row[20] & 0xFFFFFF);
        canvas.getRGB(row, 0, 40, 0, 6, 40, 1);
        assertEquals(0xffffff, row[0] & 0xFFFFFF);
        canvas.getRGB(row, 0, 40, 0, 3, 40, 1);
        assertEquals(0xff0000, row[23] & 0xFFFFFF);
        assertEquals(0xffffff, row[24] & 0xFFFFFF);
    }

    private static int[] clip(Graphics g) {
        return new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
    }
}
