package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.Emulator;

/**
 * Sound and camera of the hosted midlet. Sound is checked through what the players decide (the
 * player's state, the volume kept, the throttle), so it passes with or without an audio device:
 * MicroEmulator's MIDI player keeps its states either way. The camera is the stand-in's
 * (stubs/javax/microedition/media/CapturePlayer), enabled by the run's capture properties.
 */
public class MediaTest {

    /** A 4-second MIDI note (src/test/resources/_0/res/tone.mid). */
    private static final String TONE = "/res/tone.mid";

    @BeforeClass
    public static void launch() throws Exception {
        Browse.launch();
    }


    /**
     * getDeclaredField looks only at the object's own class, so the field must be declared there
     * and not in a superclass; setAccessible lets private fields be written.
     */
    private static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static void call(Object o, String method) throws Exception {
        // getMethod finds public methods only, inherited ones included, and the method must take
        // no arguments.
        o.getClass().getMethod(method).invoke(o);
    }

    private static void stop(Object o, boolean release) throws Exception {
        // Reflection lets one helper serve both player classes, which share no type in this test.
        o.getClass().getMethod("stop", boolean.class).invoke(o, release);
    }

    private static int state(Object sound) throws Exception {
        // Reads the sound's current player, so it throws NullPointerException once the sound has
        // dropped it.
        return ((Player) Emulator.field(sound, "player")).getState();
    }

    /** The job on either player class: volume, end of media with and without looping, stop, release. */
    private static void playLoopStopRelease(Object sound) throws Exception {
        call(sound, "play");
        Player player = (Player) Emulator.field(sound, "player");
        assertEquals(Player.STARTED, player.getState());
        // The sound was made with 150, so 100 is the clamped top.
        assertEquals(100, ((Integer) Emulator.field(sound, "volume")).intValue());
        // the sound listens to its player (MicroEmulator's player keeps its listeners there)
        assertTrue(((java.util.Vector<?>) Emulator.field(player, "vListeners")).contains(sound));
        // the player reports the end of its media: it is closed and dropped, nothing restarts
        ((PlayerListener) sound).playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
        assertEquals(Player.CLOSED, player.getState());
        assertNull(Emulator.field(sound, "player"));
        // looping: the end of the media starts the sound again on a new player
        set(sound, "looping", Boolean.TRUE);
        call(sound, "play");
        player = (Player) Emulator.field(sound, "player");
        ((PlayerListener) sound).playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
        Player again = (Player) Emulator.field(sound, "player");
        assertNotSame(player, again);
        assertEquals(Player.STARTED, again.getState());
        // stop(false) pauses: the same player is kept and goes back to PREFETCHED. stop(true) then
        // closes and drops it.
        stop(sound, false);
        assertSame(again, Emulator.field(sound, "player"));
        assertEquals(Player.PREFETCHED, again.getState());
        stop(sound, true);
        assertNull(Emulator.field(sound, "player"));
        assertEquals(Player.CLOSED, again.getState());
    }

    @Test
    public void soundPlaysAtItsClampedVolumeLoopsStopsAndIsReleased() throws Exception {
        // Each class keeps its own static interval, so both are set to 0 so that an earlier start
        // in this run cannot make play skip.
        SoundPlayer.setMinInterval(0);
        playLoopStopRelease(new SoundPlayer(TONE, 150));
        SoundPlayer2.setMinInterval(0);
        playLoopStopRelease(new SoundPlayer2(TONE, 150));
    }

    private static void setMinInterval(Class<?> type, int interval) throws Exception {
        type.getMethod("setMinInterval", int.class).invoke(null, interval);
    }

    /** The throttle of either class: one minimum interval between the starts of all its players. */
    private static void skipsPlaysWithinTheInterval(Class<?> type) throws Exception {
        setMinInterval(type, 0);
        Object first = type.getConstructor(String.class, int.class).newInstance(TONE, 50);
        // The first start is made at interval 0 so that it counts as the last start for the
        // throttle.
        call(first, "play");
        setMinInterval(type, 60000);
        Object second = type.getConstructor(String.class, int.class).newInstance(TONE, 50);
        // With 60000 ms, this play falls inside the interval of the first one's start.
        call(second, "play");
        // The skipped play still leaves a player, readied but not started.
        assertEquals(Player.PREFETCHED, state(second));
        setMinInterval(type, 0);
        call(second, "play");
        assertEquals(Player.STARTED, state(second));
        // Both are released so that neither keeps sounding into later tests.
        stop(first, true);
        stop(second, true);
    }

    @Test
    public void playsCloserThanTheMinimumIntervalAreSkipped() throws Exception {
        skipsPlaysWithinTheInterval(SoundPlayer.class);
        skipsPlaysWithinTheInterval(SoundPlayer2.class);
    }

    /**
     * The screen as the emulator paints it, camera preview included; painted in the emulator's
     * event thread, so that it does not overlap the canvas's own painting.
     */
    private static Image screen() throws Exception {
        Image image = Image.createImage(Platform.screenWidth, Platform.screenHeight);
        // A one-element array because the lambda needs an effectively final variable; it is
        // written on the event thread and polled by waitFor.
        boolean[] painted = new boolean[1];
        Emulator.display().getDisplay().callSerially(() -> {
            Emulator.display().paint(image.getGraphics());
            painted[0] = true;
        });
        Emulator.waitFor(() -> painted[0]);
        return image;
    }

    /**
     * Whether the camera's picture is on the screen: its red bar (the sixth of eight, plain or
     * darkened by the moving band) at a quarter and at three quarters of its height.
     */
    private static boolean previewShown() throws Exception {
        Image screen = screen();
        // The preview is the screen less 2 px on the left and right and 18 px in height, with its
        // top 2 px down. For a 240 x 320 screen, w = 236 and h = 302. The column is 2 + 236 * 11 /
        // 16 = 164, the middle of the sixth eighth (10/16 to 12/16).
        int w = Platform.screenWidth - 4;
        int h = Platform.screenHeight - 18;
        int[] rgb = new int[2];
        screen.getRGB(rgb, 0, 1, 2 + w * 11 / 16, 2 + h / 4, 1, 1);
        screen.getRGB(rgb, 1, 1, 2 + w * 11 / 16, 2 + h * 3 / 4, 1, 1);
        for (int i = 0; i < 2; i++) {
            // A pixel counts as red only when green and blue are 0 and red is not. The darkening
            // lowers only the red, so the band still passes. Alpha is masked out.
            if ((rgb[i] & 0xffff) != 0 || (rgb[i] & 0xff0000) == 0) {
                return false;
            }
        }
        return true;
    }

    /** The picture the window's image of photos/me.jpg shows, or null. */
    private static Image photo(Object window) throws Exception {
        // The start-page window (Fonts) holds a BrowserPage of items; any other window is taken as
        // a BrowserScreen with a PageView.
        if (window instanceof Fonts) {
            BrowserPage page = ((Fonts) window).browser;
            for (int i = 0; i < page.getItemCount(); i++) {
                if (page.getItem(i) instanceof Row && "photos/me.jpg".equals(((Row) page.getItem(i)).sourcePath)) {
                    ListItem2 picture = Emulator.field(page.getItem(i), "picture");
                    // Null until the item has a picture.
                    return picture == null ? null : picture.image;
                }
            }
            return null;
        }
        PageView page = ((BrowserScreen) window).page;
        for (int i = 0; i < page.getElementCount(); i++) {
            if (page.getElement(i) instanceof LinkItem2 && "photos/me.jpg".equals(((LinkItem2) page.getElement(i)).sourcePath)) {
                CachedImage picture = Emulator.field(page.getElement(i), "image");
                return picture == null ? null : picture.image;
            }
        }
        return null;
    }

    /** A tap on the camera button of the camera page the window shows. */
    private static void tapCamera(Object window) throws Exception {
        if (window instanceof Fonts) {
            Browse.tap(Browse.link((Fonts) window, "photos/me.jpg"));
        } else {
            Browse.tapLink((BrowserScreen) window, "photos/me.jpg");
        }
    }

    /**
     * Takes a photo on the camera page (stubs/server/files/camera.php) shown in the window: its
     * button shows the camera over the canvas and fire takes the picture, which the page's image
     * then shows (a new one, of the preview's size, in place of what it showed before).
     */
    private static void takePhoto(Object window) throws Exception {
        // Kept so that the wait below can tell the new picture from the old one.
        Image before = photo(window);
        tapCamera(window);
        Emulator.waitFor(() -> previewShown());
        Emulator.key(Browse.FIRE);
        // Compared by identity: only a new Image object counts as the photo taken.
        Emulator.waitFor(() -> photo(window) != null && photo(window) != before);
        // The photo has the preview's size (w and h in previewShown).
        assertEquals(Platform.screenWidth - 4, photo(window).getWidth());
        assertEquals(Platform.screenHeight - 18, photo(window).getHeight());
        assertFalse(previewShown());
    }

    /**
     * The camera page of each family, reached from the start page: the right soft key leaves the
     * camera without a picture and the page stays as it was; fire takes one that the page shows.
     */
    @Test
    public void theCameraButtonTakesAPhotoThatThePageShows() throws Exception {
        System.setProperty("supports.video.capture", "true");
        System.setProperty("video.snapshot.encodings", "encoding=jpeg encoding=png");
        Browse.reset();
        Browse.follow(Browse.root, "camera.php");
        BrowserPage page = Browse.root.browser;
        tapCamera(Browse.root);
        Emulator.waitFor(() -> previewShown());
        // The right soft key leaves without a picture; the page object must stay the same one.
        Emulator.key(Browse.RIGHT_SOFT);
        Browse.waitTop(Browse.root);
        assertFalse(previewShown());
        assertSame(page, Browse.root.browser);
        takePhoto(Browse.root);
        // family B's, with no JPEG among the encodings: the camera's default, PNG
        System.setProperty("video.snapshot.encodings", "encoding=png");
        takePhoto(Browse.openFamilyB("camera.php"));
    }

    @Test
    public void withoutCaptureSupportNothingIsTaken() throws Exception {
        // Cleared so that the capture classes find no capture support. The time-based name keeps
        // images stored by earlier runs from matching.
        System.clearProperty("supports.video.capture");
        String name = "none" + System.currentTimeMillis();
        CameraCapture camera = new CameraCapture(Browse.root, name, "pics", "jpg");
        assertFalse(previewShown());
        assertNull(camera.name);
        assertFalse(camera.captureSnapshot());
        assertNull(RmsStore.loadImage("pics/" + name + ".jpg"));
        VideoCapture video = new VideoCapture(null, name, "pics", "png");
        assertFalse(previewShown());
        assertNull(video.fileName);
        assertFalse(video.captureSnapshot());
        assertNull(RmsImageCache.loadImage("pics/" + name + ".png"));
    }
}
