/*
 * Checks the bundled images and the readers beneath the downloads against a hosted midlet that is
 * launched once and shared by every test. The bundled pack is read back here from a stream that
 * returns at most 7 bytes per read. Its ids are then looked up in both families' entry tables and
 * fed to both families' pack readers. The tests also check numeric-key lookups, head, body and
 * icon drawing, index reads from a second pack, the UTF-8 decoder and the key=value descriptor
 * parser. Each `resource` call opens a fresh stream, because every reader consumes the stream it
 * is given.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.Emulator;

/**
 * The images bundled with the midlet, as its start loads them, and the readers beneath the
 * downloads: the image pack formats, the text decoder and the view descriptor parser.
 */
public class ImageLoadingTest {

    /**
     * Runs once for the class, so all tests share the started midlet's static tables and counters.
     */
    @BeforeClass
    public static void launch() throws Exception {
        Emulator.launchHostedMidlet();
    }

    /** Records the images drawn on it. */
    private static final class Drawn extends Graphics {
        final List<Image> images = new ArrayList<>();

        /**
         * Only `drawImage` is overridden; it records the image and ignores position and anchor, so
         * a test can compare which images were drawn and in what order.
         */
        public void drawImage(Image img, int x, int y, int anchor) {
            images.add(img);
        }
    }

    /** A resource as a device's stream may hand it over: at most 7 bytes a read. */
    private static DataInputStream resource(String path) {
        return new DataInputStream(
                new FilterInputStream(ImageLoadingTest.class.getResourceAsStream(path)) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // Capping `len` at 7 makes every read short. A reader that assumes one
                        // `read` fills its buffer gets a partial image, while `readFully` and
                        // `readInt` loop until they have all their bytes.
                        return super.read(b, off, Math.min(len, 7));
                    }
                });
    }

    /** Reads the pack of images with ids by the loader's own reader, as the start does. */
    private static Hashtable<Object, Object> readPackWithIds(Class<?> loader, String reader)
            throws Exception {
        Hashtable<Object, Object> cache = new Hashtable<>();
        // The reader is looked up by name and by the parameter shape (stream, boolean, table,
        // boolean). It is invoked with a null target, so it must be static. Each call gets a new
        // empty table, so the returned size counts only what this read stored.
        Method read = loader.getDeclaredMethod(reader, DataInputStream.class, boolean.class,
                Hashtable.class, boolean.class);
        read.setAccessible(true);
        read.invoke(null, resource("/_0/res/_res/res1"), true, cache, false);
        return cache;
    }

    /**
     * Reads a static int field of `Platform` by reflection; the start's progress counters are
     * checked through it.
     */
    private static int progress(String name) throws Exception {
        Field field = Platform.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(null);
    }

    private static int[] widths(Image[] images) {
        int[] widths = new int[images.length];
        for (int i = 0; i < images.length; i++) {
            widths[i] = images[i].getWidth();
        }
        return widths;
    }

    /** Job 1: every image of the pack is there under its id; heads, bodies and icons use them. */
    @Test
    public void bundledImagesLoadWithIdsAndAreDrawn() throws Exception {
        // The pack is an int count, then for each image an int id, an int length and that many
        // bytes, which `skipBytes` passes over.
        DataInputStream pack = resource("/_0/res/_res/res1");
        int count = pack.readInt();
        // Both counters equal the count after launch, so the start counted the load through to its
        // last image.
        assertEquals(count, progress("progressTotal"));
        assertEquals(count, progress("progressDone"));
        for (int i = 0; i < count; i++) {
            int id = pack.readInt();
            pack.skipBytes(pack.readInt());
            // Each id in the pack is present in both families' tables, with state value 1.
            assertEquals(1, ImageManager.getImageEntryById(id, false, false).type);
            assertEquals(1, ResourceManager.getImageEntry(id, false, false).kind);
        }
        // Both families' readers read the whole pack from a stream of short reads.
        assertEquals(count, readPackWithIds(ImageManager.class, "readImageSet").size());
        assertEquals(count, readPackWithIds(ResourceManager.class, "readImages").size());

        ListItem2 head = ImageManager.getHeadImage(1);
        ListItem2 body = ImageManager.getBodyImage(51);
        assertEquals("54", head.text);
        assertEquals("52", body.text);
        assertSame(ResourceManager.getHeadImage(49).image, ResourceManager.getImage(102));
        assertSame(ResourceManager.getBodyImage(1).image, ResourceManager.getImage(2));

        Drawn g = new Drawn();
        // Only two of the four calls draw anything: family A at index 7 and family B at index 0.
        // The calls at index 8 and -1 add nothing, and the list order also shows the two drew in
        // call order.
        ImageManager.drawIcon(g, 0, 0, 33, 7);
        ImageManager.drawIcon(g, 0, 0, 33, 8);
        ResourceManager.drawIcon(g, 0, 0, 33, 0);
        ResourceManager.drawIcon(g, 0, 0, 33, -1);
        assertEquals(Arrays.asList(ImageManager.getImageById(ImageManager.iconBaseId + 7),
                ResourceManager.getImage(ResourceManager.iconBaseId)), g.images);
    }

    /** Ids 1001.. are the smiles and 501..999 the skin's images, never downloaded. */
    @Test
    public void numericKeysAreServedBySmilesAndSkins() {
        assertSame(ImageLoader.getEntry(1001), ImageManager.getImageEntry("1001"));
        assertSame(ImageLoader.getCachedEntry(1014), ResourceManager.getImageEntry("1014"));
        assertNull(ImageManager.getImageEntry("1015"));
        assertSame(SkinResources.getImageEntry(3), ImageManager.getImageEntry("503"));
        assertSame(GuiSkin.getGuiImage(3), ResourceManager.getImageEntry("503"));
        assertFalse(ImageManager.hasImage("1015"));
        assertFalse(ResourceManager.hasImage("503"));
        // For the first image code in the text, here `<angel>` and not the later `<smile>`, three
        // strings come back; text with no code gives null.
        assertArrayEquals(new String[] {"<angel>", "3", "1014"},
                ImageLoader.findImageCode("hi <angel> x <smile>"));
        assertNull(ImageLoader.findImageCode("no smile"));
        assertEquals(16, ImageLoader.getIconSize());
    }

    /** Packs laid out as a count, all sizes, then all images: read whole or one at an index. */
    @Test
    public void packsAreReadWholeOrAtAnIndex() throws Exception {
        String pack = "/unnamed/three-images";
        // The three images have widths 1, 2 and 3, so each width tells which position in the pack
        // was read.
        assertArrayEquals(new int[] {1, 2, 3}, widths(ImageManager.readImages(resource(pack))));
        assertArrayEquals(new int[] {1, 2, 3},
                widths(ResourceManager.readAllImages(resource(pack))));
        assertEquals(3, ImageManager.readImageAt(resource(pack), 2).getWidth());
        assertEquals(2, ResourceManager.readImageAt(resource(pack), 1).getWidth());
        assertEquals(1, ResourceManager.readImageAt(resource(pack), 0).getWidth());
        // Index 3 is one past the last image of a three-image pack, and both families return null
        // instead of throwing.
        assertNull(ImageManager.readImageAt(resource(pack), 3));
        assertNull(ResourceManager.readImageAt(resource(pack), 3));
    }

    @Test
    public void textDecoderReadsUtf8AndRejectsMalformedBytes() {
        // The bytes are 'a' (1 byte), é as C3 A9 (2 bytes) and € as E2 82 AC (3 bytes), 6 in all.
        byte[] text = {'a', (byte) 0xC3, (byte) 0xA9, (byte) 0xE2, (byte) 0x82, (byte) 0xAC};
        assertEquals("a\u00e9\u20ac", TextDecoder.decode(text, 0, 6));
        assertEquals("\u00e9", TextDecoder.decode(text, 1, 2));
        // Length 5 cuts the € sequence after its second byte, so the whole decode fails.
        assertNull(TextDecoder.decode(text, 0, 5));
        // A 2-byte lead followed by an ASCII byte instead of a continuation byte.
        assertNull(TextDecoder.decode(new byte[] {(byte) 0xC3, 'a'}, 0, 2));
        // A continuation byte with no lead byte.
        assertNull(TextDecoder.decode(new byte[] {(byte) 0x80}, 0, 1));
    }

    @Test
    public void viewDescriptorsParseIntoValuesListsAndTables() {
        // Pairs are split on '&' and each on its first '=' only, so `text` keeps "a=b". `flag` has
        // no '=' and reads as null. The spaces around `depth` and 7 are trimmed. `n=x1` is not a
        // number and reads as 0, as a missing key does. The empty key of `=9` is not found.
        KeyValueParser view = new KeyValueParser("type=2&text=a=b&flag& depth = 7 &n=x1&=9");
        assertEquals(2, view.getInt("type"));
        assertEquals("a=b", view.getString("text"));
        assertEquals(7, view.getInt("depth"));
        assertEquals(0, view.getInt("n"));
        assertEquals(0, view.getInt("missing"));
        assertNull(view.getString("flag"));
        assertNull(view.getString(""));
        // Elements are separated by commas with spaces allowed; one bad element makes the whole
        // result null.
        assertArrayEquals(new int[] {1, -2, 3}, KeyValueParser.parseIntArray("1, -2,3"));
        assertNull(KeyValueParser.parseIntArray("1,x"));
        // Rows are split on ';' and each is read as an int array; the bad row "z" becomes null
        // while the rows before it are kept.
        int[][] table = KeyValueParser.parseIntMatrix("0,0;4,-2;z");
        assertArrayEquals(new int[] {4, -2}, table[1]);
        assertNull(table[2]);
    }
}
