package unnamed;

import static calrarel.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Emulator;

/**
 * Server images, views and object entries of both image managers (A: ImageManager, B:
 * ResourceManager), downloaded from the stand-in server. Except where a page asks for its images,
 * the test holds the canvas's loop and does what each frame does for the downloads itself, so
 * that requests and completions never race with the loop's.
 */
public class ImageDownloadsTest {

    private static final String URL_A = "http://cdn.vendor.example/server_pics/";
    private static final String URL_B = "http://app.gameserver.example/server_pics/";

    private static Platform canvas;

    @BeforeClass
    public static void launch() throws Exception {
        Browse.launch();
        canvas = Browse.canvas;
    }

    @Before
    public void holdTheLoopAndForgetDownloadedImages() throws Exception {
        // Stopping the loop first keeps its frames from starting or finishing downloads while the
        // queues are emptied.
        canvas.stop();
        ImageManager.drainPendingEntries();
        ImageManager.cancelPendingDownloads();
        ResourceManager.takePendingCount();
        ResourceManager.cancelQueuedImages();
        // With the loop stopped, only this pumping can end a transfer already under way.
        pumpUntil(() -> !flag(ImageManager.class, "downloadActive")
                && !flag(ResourceManager.class, "downloading"));
        // Also empties the record-store copies, so every image below is downloaded again.
        ImageManager.clearImageCache();
        ResourceManager.clearImages();
    }

    @After
    public void releaseTheLoop() {
        // Runs even when a test fails, so the loop never stays stopped.
        canvas.start();
    }

    /** What a frame does for the downloads: hands a finished one over and starts the next. */
    private static void pumpUntil(Callable<Boolean> done) throws Exception {
        waitFor(() -> {
            // Each poll hands over a finished transfer and starts the next queued one in both
            // managers, as a frame would.
            ImageManager.completeDownload();
            ResourceManager.finishCurrentDownload();
            return done.call();
        });
    }

    private static boolean flag(Class<?> manager, String name) throws Exception {
        Field field = manager.getDeclaredField(name);
        field.setAccessible(true);
        // The flags are static, so no instance is passed.
        return field.getBoolean(null);
    }

    private static int httpBytesRead() {
        return CalraRel.sessionTrafCounters[0][1];
    }

    /** Records the images drawn on it. */
    private static final class Drawn extends Graphics {
        final List<Image> images = new ArrayList<>();

        public void drawImage(Image img, int x, int y, int anchor) {
            images.add(img);
        }
    }

    /** Ticks and paints an animation until it has shown its second frame, then its first again. */
    private static void assertPlaysInTurn(Runnable tick, Consumer<Graphics> paint, Image first,
            Image second) throws Exception {
        Drawn g = new Drawn();
        waitFor(() -> {
            tick.run();
            paint.accept(g);
            int shown = g.images.indexOf(second);
            // The second frame must follow the first drawing, and the first must come back after
            // it: one full round.
            return shown > 0 && g.images.lastIndexOf(first) > shown;
        });
        // The animation starts on its first frame.
        assertEquals(first, g.images.get(0));
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private static Row findRow(LayoutGroup group, String src) {
        for (int i = 0; i < group.childCount; i++) {
            LayoutGroup child = group.children[i];
            if (child instanceof Row && src.equals(((Row) child).sourcePath)) {
                return (Row) child;
            }
            // Depth-first search; null children are skipped.
            Row row = child == null ? null : findRow(child, src);
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    private static boolean paintsPlaceholder(Row row) {
        // The image is twice the screen height, so rows further down the page still land inside
        // it.
        Image image = Image.createImage(Platform.screenWidth, Platform.screenHeight * 2);
        row.paint(image.getGraphics());
        // The placeholder shows as mid grey at the row's top-left corner.
        return pixel(image, row.bounds.getX(), row.bounds.getY())
                == (SkinResources.COLOR_MID_GRAY & 0xFFFFFF);
    }

    /** Job 2, family A: a page's images as the browser asks for them by key. */
    @Test
    public void pageImagesDownloadAndAFailedOneKeepsThePlaceholder() throws Exception {
        Fonts window = Browse.root;
        // Here the loop runs, since the page asks for its images itself.
        canvas.start();
        try {
            // the pictures page, as a user follows its link from the start page
            Browse.reset();
            Browse.follow(window, "pictures.php");
            Field pageField = BrowserPage.class.getDeclaredField("page");
            pageField.setAccessible(true);
            LayoutGroup page = (LayoutGroup) pageField.get(window.browser);
            Row shown = findRow(page, "2001");
            Row missing = findRow(page, "missing");
            waitFor(() -> ImageManager.hasImage("2001") && ImageManager.hasImage("missing"));
            ListItem2 picture = ImageManager.getImageEntryByName("2001", false, false);
            ListItem2 failed = ImageManager.getImageEntryByName("missing", false, false);
            waitFor(() -> picture.type == 4 && failed.type == 5);
            assertEquals(16, picture.image.getWidth());
            assertNull(failed.image);
            waitFor(() -> !paintsPlaceholder(shown));
            assertTrue(paintsPlaceholder(missing));
            // A page image named by a number is kept in the record store.
            assertNotNull(RmsStore.loadImage("2001"));
        } finally {
            // Loaded with the loop stopped, then waited for, so the next test finds the start page
            // settled.
            canvas.stop();
            window.loadUrl(Platform.START_PAGE, false);
            canvas.start();
            waitFor(() -> Platform.START_PAGE.equals(window.browser.currentUrl)
                    && !Platform.isBusy());
        }
    }

    /** Job 2, family B: an image asked for by its URL, counted as http traffic and stored. */
    @Test
    public void imageByUrlDownloadsOnceCountsAsTrafficAndIsStored() throws Exception {
        String url = URL_B + "2002.png";
        Object screen = new Object();
        int before = httpBytesRead();
        CachedImage entry = ResourceManager.getImageEntry(url, screen);
        assertEquals(3, entry.kind);
        assertNull(entry.image);
        // A second request for the same URL returns the same entry, so the image is downloaded
        // once.
        assertSame(entry, ResourceManager.getImageEntry(url, screen));
        pumpUntil(() -> entry.kind != 3);
        assertEquals(4, entry.kind);
        assertEquals(16, entry.getWidth());
        assertTrue(httpBytesRead() - before >= 75);
        // Kept under the short name that both the URL and the bare key reduce to.
        assertNotNull(RmsImageCache.loadImage("2002"));
        assertNotNull(ResourceManager.getImageEntry("2002", true, false).image);
    }

    /** Job 3, family A: a picture view, an animation that waits for its frames, an object entry. */
    @Test
    public void viewsAndObjectEntryAreBuiltFromTheirDownloads() throws Exception {
        Element view = ImageManager.getView(1);
        Element animation = ImageManager.getView(2);
        KeyValue entry = ImageManager.createObjEntry(
                "http://cdn.vendor.example/services/obj_scripts/get_obj_view.php?id=3", 7);
        // The pump stops on the object entry's result; the views are checked afterwards.
        pumpUntil(() -> ImageManager.takeObjResult(7) != null);
        assertTrue(entry.value.startsWith("type=4&depth=0&w=20&h=10&color=#ff8000&"));
        assertEquals(1, view.depth);
        assertEquals(2, view.spriteCount);
        assertEquals("2001", view.getSprite(0).getSourceName());
        assertEquals("2002", view.getSprite(1).getSourceName());
        // The second sprite sits after the first image's width of 16, scaled for the screen.
        assertEquals(PlanetScene2.scaleX(16), view.getSprite(1).x);
        animation.tick();
        // Its frames are not in yet, so the animation holds.
        assertTrue(animation.paused);
        pumpUntil(() -> view.getSprite(0).image.type == 4 && view.getSprite(1).image.type == 4);
        Image first = view.getSprite(0).image.image;
        Image second = view.getSprite(1).image.image;
        Drawn g = new Drawn();
        view.paint(g, 0, 0);
        // Sprites are drawn in reverse order: the second first.
        assertEquals(Arrays.asList(second, first), g.images);

        animation.tick();
        assertFalse(animation.paused);
        // 300 ms a frame, then around again (animType 2).
        assertPlaysInTurn(animation::tick, frame -> animation.paint(frame, 0, 0), first, second);
    }

    /**
     * Job 3, family B: an animation that starts once its frames are in, a rectangle, and a text
     * whose download fails and is still handed over, without a value.
     */
    @Test
    public void animationWaitsForItsFramesAndAFailedTextIsHandedOver() throws Exception {
        BarList animation = ResourceManager.getView(2);
        BarList rectangle = ResourceManager.getView(3);
        NamedValue text = ResourceManager.createText(
                "http://app.gameserver.example/services/obj_scripts/get_obj_view.php?id=99", 8);
        pumpUntil(() -> ResourceManager.takeText(8) != null);
        // The failed text is still handed over, so the waiter is released, only without a value.
        assertNull(text.value);
        assertEquals(2, animation.frameCount);
        animation.update();
        assertTrue(animation.paused);
        pumpUntil(() -> animation.getFrame(1).isReady());
        animation.update();
        assertFalse(animation.paused);
        assertPlaysInTurn(animation::update, frame -> animation.paint(frame, 0, 0),
                animation.getFrame(0).frame.image, animation.getFrame(1).frame.image);

        Image image = Image.createImage(60, 60);
        rectangle.paint(image.getGraphics(), 5, 5);
        assertEquals(PlanetScene.scaleX(20), rectangle.width);
        assertEquals(0xff8000, pixel(image, 5, 5));
        // The fill covers both edges: from 5 to 4 + width inclusive.
        assertEquals(0xff8000, pixel(image, 4 + rectangle.width, 4 + rectangle.height));
        // One pixel past the right edge stays white.
        assertEquals(0xffffff, pixel(image, 5 + rectangle.width, 5));
    }

    /** Queue order: one transfer at a time, the priority queue before the plain one. */
    @Test
    public void oneDownloadAtATimeAndPriorityRequestsFirst() throws Exception {
        ListItem2 first = ImageManager.getImageEntry("2001");
        ListItem2 plain = ImageManager.getImageEntry("missing");
        ListItem2 priority = ImageManager.requestImage("2002", new Object());
        pumpUntil(() -> first.type != 3);
        // Only one transfer runs at a time, so both later requests still wait.
        assertEquals(3, priority.type);
        assertEquals(3, plain.type);
        pumpUntil(() -> priority.type != 3);
        // The priority request goes ahead of the plain one, although the plain one was queued
        // first.
        assertEquals(3, plain.type);
        pumpUntil(() -> plain.type != 3);
        assertEquals(5, plain.type);

        CachedImage firstB = ResourceManager.getImageEntry("2001");
        BarList plainB = ResourceManager.getView(3);
        CachedImage priorityB = ResourceManager.getImageEntry("2002", new Object());
        pumpUntil(() -> firstB.kind != 3);
        assertEquals(3, priorityB.kind);
        pumpUntil(() -> priorityB.kind != 3);
        // The plain view stays empty until the priority request has finished.
        assertEquals(0, plainB.width);
        pumpUntil(() -> plainB.width > 0);
    }

    /** URL forms: a bare key becomes a server_pics URL, and a server_pics URL finds its key. */
    @Test
    public void keysAndServerUrlsNameTheSameImage() throws Exception {
        // A bare number gets .png added; a path keeps its own extension.
        assertEquals(URL_A + "2001.png", ImageManager.toFullUrl("2001"));
        assertEquals(URL_A + "a/b.gif", ImageManager.toFullUrl("a/b.gif"));
        // A full URL passes through unchanged.
        assertEquals("http://other.example/c", ImageManager.toFullUrl("http://other.example/c"));
        assertEquals(URL_B + "2001.png", ResourceManager.resolveUrl("2001"));
        assertEquals(URL_B + "a/b.gif", ResourceManager.resolveUrl("a/b.gif"));

        ListItem2 entry = ImageManager.getImageEntry("2001");
        assertSame(entry, ImageManager.getImageEntry(URL_A + "2001.png"));
        pumpUntil(() -> entry.type == 4);
        // Removing by URL removes the key's entry.
        assertTrue(ImageManager.removeImage(URL_A + "2001.png"));
        assertFalse(ImageManager.hasImage("2001"));
        // Stored under the key, the image comes back from the record store by its URL as well.
        assertNotNull(ImageManager.getImageEntryByName(URL_A + "2001.png", true, false).image);
    }

    /** Job 5: cancelled and drained downloads never run, and unused images are released. */
    @Test
    public void cancelledDownloadsNeverRunAndUnusedImagesAreReleased() throws Exception {
        Object screen = new Object();
        ListItem2 running = ImageManager.requestImage("2001", screen);
        // Removing the key while its transfer runs makes that transfer end without an image.
        ImageManager.removeImage("2001");
        ListItem2 queued = ImageManager.requestImage("2001", screen);
        CachedImage runningB = ResourceManager.getImageEntry("2001", screen);
        CachedImage queuedB = ResourceManager.getImageEntry("q2", screen);
        ListItem2 drained = ImageManager.getImageEntry("2002");
        CachedImage drainedB = ResourceManager.getImageEntry("2002");
        // After these four calls, only the transfers already under way still finish.
        ImageManager.cancelPendingDownloads();
        ResourceManager.cancelQueuedImages();
        ImageManager.drainPendingEntries();
        ResourceManager.takePendingCount();
        assertFalse(ImageManager.hasImage("2001"));
        assertFalse(ResourceManager.hasImage("q2"));
        ListItem2 later = ImageManager.getImageEntry("2002");
        CachedImage laterB = ResourceManager.getImageEntry("2002");
        // later and laterB are asked for after the queues were emptied, so they alone download
        // 2002 again.
        pumpUntil(() -> running.type != 3 && later.type == 4
                && runningB.kind == 4 && laterB.kind == 4);
        // The transfer under way for a cancelled key ends without its image, and the queued and
        // drained ones never ran, while the same key asked for again is downloaded.
        assertEquals(5, running.type);
        assertEquals(3, queued.type);
        assertEquals(3, queuedB.kind);
        assertEquals(3, drained.type);
        assertEquals(3, drainedB.kind);

        Vector<String> shown = new Vector<>(Arrays.asList("2002", "2"));
        ImageManager.removeUnusedImages(shown, shown);
        assertTrue(ImageManager.hasImage("2002"));
        // It is the second list that keeps 2002 loaded; the first list alone does not.
        ImageManager.removeUnusedImages(shown, new Vector<>());
        assertFalse(ImageManager.hasImage("2002"));
        assertTrue(ImageManager.hasImage("2"));
        // Family B matches images by their full URL.
        ResourceManager.removeUnusedImages(new Vector<>(Arrays.asList(URL_B + "2002.png")),
                new Vector<>());
        assertFalse(ResourceManager.hasImage("2002"));
    }
}
