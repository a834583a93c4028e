package unnamed;

import static calrarel.Emulator.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Emulator;
import calrarel.FakeMIDlet;

/**
 * The record-store cache of both families (A: RmsStore, B: RmsImageCache) and the data kept
 * beside it, in the record stores of the running hosted midlet.
 */
public class ImageStoreTest {

    private static byte[] png;

    @BeforeClass
    public static void launch() throws Exception {
        Emulator.launchHostedMidlet();
        try (FileInputStream in = new FileInputStream("stubs/server/files/server_pics/2001.png")) {
            // available() on a local file gives its full size, and the assertion checks that the
            // single read filled the buffer.
            png = new byte[in.available()];
            assertEquals(png.length, in.read(png));
        }
    }

    /** Ends the hosted midlet from the launcher's list and launches it again. */
    private static void relaunch() throws Exception {
        CalraRel.calraRel.showList();
        javax.microedition.lcdui.List list = Emulator.field("midletList");
        Emulator.waitForCurrent(list);
        list.setSelectedIndex(0, true);
        Emulator.command("finishCommand");
        // Waits until the launcher's slot is cleared, so the launch that follows starts a fresh
        // instance.
        waitFor(() -> ((FakeMIDlet[]) Emulator.field("midlets"))[0] == null);
        Emulator.launchHostedMidlet();
    }

    private static List<String> stores() {
        String[] names = CalraRel.listRecordStores("dq");
        // listRecordStores gives null when the suite has no stores; that is treated as an empty
        // list.
        return names == null ? Collections.<String>emptyList() : Arrays.asList(names);
    }

    private static Object call(Class<?> store, String name, Object... args) throws Exception {
        // The method is matched by name and argument count only; the first declared match is
        // called and argument types are not checked.
        for (Method method : store.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // The store methods are static, hence the null target.
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Vector<?> keys(Class<?> store) throws Exception {
        Field field = store.getDeclaredField("keys");
        field.setAccessible(true);
        return (Vector<?>) field.get(null);
    }

    /** Job 4: images, galaxy data, skin and smile statuses are still there after a relaunch. */
    @Test
    public void storedImagesAndDataSurviveARelaunch() throws Exception {
        ListItem2 image = ImageManager.getImageEntry("2001");
        CachedImage imageB = ResourceManager.getImageEntry("2002");
        // The relaunch checks that these images come back from the store, so both entries must
        // reach 4 before it.
        waitFor(() -> image.type == 4 && imageB.kind == 4);
        // Data is saved through one family and read back through the other after the relaunch, so
        // both families share the galaxy and skin stores.
        assertTrue(RmsStore.saveGalaxy(new byte[] {1, 2}));
        assertTrue(RmsImageCache.saveGalaxy2(new byte[] {3}));
        assertTrue(RmsStore.saveSkin(new byte[] {4}));
        ImageLoader.saveStatus("away", 2);
        ImageLoader.commit();

        relaunch();
        assertNotNull(ImageManager.getImageEntryByName("2001", true, false).image);
        assertNotNull(ResourceManager.getImageEntry("2002", true, false).image);
        assertArrayEquals(new byte[] {1, 2}, RmsImageCache.loadGalaxy());
        assertArrayEquals(new byte[] {3}, RmsStore.loadGalaxy2());
        assertArrayEquals(new byte[] {4}, RmsImageCache.loadSkin());
        // A later commit keeps the statuses saved before the relaunch.
        ImageLoader.saveStatus("busy", 3);
        ImageLoader.commit();
        DataInputStream in =
                new DataInputStream(new ByteArrayInputStream(RmsStore.loadSmileStatuses()));
        Map<Integer, String> statuses = new HashMap<>();
        for (int n = in.readInt(); n > 0; n--) {
            statuses.put(in.readInt(), in.readUTF());
        }
        assertEquals("away", statuses.get(2));
        assertEquals("busy", statuses.get(3));
    }

    /** The space checks read the galaxy store: without it there is no room. */
    @Test
    public void spaceChecksAnswerFromTheGalaxyStore() throws Exception {
        assertTrue(RmsStore.hasEnoughSpace());
        assertTrue(RmsImageCache.hasEnoughSpace());
        byte[] galaxy = RmsStore.loadGalaxy();
        // With the galaxy store deleted, its available size is 0 and both families report no room.
        CalraRel.deleteRecordStore("GALAXYRMS", "dq");
        try {
            assertEquals(0, RmsStore.galaxyAvailableSize());
            assertFalse(RmsStore.hasEnoughSpace());
            assertFalse(RmsImageCache.hasEnoughSpace());
        } finally {
            // The store is recreated and its data put back, so later tests find it as before.
            CalraRel.openRecordStore("GALAXYRMS", true, "dq").closeRecordStore();
            if (galaxy != null) {
                RmsStore.saveGalaxy(galaxy);
            }
        }
        assertTrue(RmsStore.galaxyAvailableSize() > 50000);
    }

    @Test
    public void freedSlotsAreReusedAndRemoveAllKeepsOnlyJarImagesA() throws Exception {
        checkSlots(RmsStore.class, "RMSIMG");
    }

    @Test
    public void freedSlotsAreReusedAndRemoveAllKeepsOnlyJarImagesB() throws Exception {
        checkSlots(RmsImageCache.class, "RMSIMGB");
    }

    /**
     * Image n of the key list is kept in store prefix + n; a freed slot is marked "#" so that the
     * others keep their stores, and the next new key takes it. "img_jar_" images are named by
     * their key and stay when all images are removed.
     */
    private static void checkSlots(Class<?> store, String prefix) throws Exception {
        // Starting empty keeps the slot numbers predictable, since they follow the key list's
        // size.
        call(store, "removeAllImages");
        call(store, "saveImage", "img_jar_5", png);
        // Slots are numbered from 1. With only "img_jar_5" listed, first is 2, so "a", "b" and "c"
        // go to prefix+2, prefix+3 and prefix+4.
        int first = keys(store).size() + 1;
        for (String key : new String[] {"a", "b", "c"}) {
            assertEquals(true, call(store, "saveImage", key, png));
        }
        assertTrue(stores().contains(prefix + (first + 1)));
        call(store, "removeImage", "a", true);
        call(store, "removeImage", "b", true);
        assertFalse(stores().contains(prefix + first));
        assertFalse(stores().contains(prefix + (first + 1)));
        // "d" takes the first freed slot, "a"'s, and "b"'s slot stays marked "#".
        call(store, "saveImage", "d", png);
        assertEquals(Arrays.asList("d", "#", "c"), keys(store).subList(first - 1, first + 2));

        // What a relaunch does: the class starts afresh and the canvas reads the key list back.
        call(store, "staticSuperCleaningRoutine");
        call(store, "staticClinitSuperClone");
        store.getConstructor().newInstance();
        assertEquals(Arrays.asList("d", "#", "c"), keys(store).subList(first - 1, first + 2));
        assertNotNull(call(store, "loadImage", "c"));
        assertNotNull(call(store, "loadImage", "d"));

        assertEquals(true, call(store, "removeAllImages"));
        // Only the jar image's key is left, and its store is named by its key rather than by a
        // number.
        assertEquals(Arrays.asList("img_jar_5"), keys(store));
        assertNull(call(store, "loadImage", "c"));
        assertFalse(stores().contains(prefix + first));
        assertFalse(stores().contains(prefix + (first + 2)));
        assertNotNull(call(store, "loadImage", "img_jar_5"));
        assertTrue(stores().contains(prefix + "img_jar_5"));
    }
}
