package galaxy;

import java.io.IOException;
import java.io.InputStream;

import calrarel.CalraRel;
import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import unnamed.Platform;

/**
 * The hosted midlet's main class: it shows the game canvas and runs its loop, which loads the
 * bundled resources and opens the start page. Log lines go to the launcher's log.
 */
public class Midlet extends FakeMIDlet {

    /** The game canvas. */
    public static Platform game;

    static {
        // Reports this class as loaded under "h"; staticClinitSuperClone repeats the same call.
        CalraRel.classLoaded("h");
    }

    public static void sout(String line) {
        CalraRel.out.println(line);
    }

    /**
     * Tells whether this is the KCell edition of the midlet: that edition ships its own GUI set
     * under /res/_kcell. The answer is logged before the skin loaders name the file they read.
     */
    public static boolean fnIsVersionKCell() {
        boolean kcell = false;
        // Only whether the resource exists matters; the stream is closed unread.
        InputStream in = CalraRel.getResourceAsStream(Midlet.class, "/res/_kcell/gui_kcell1", "h");
        if (in != null) {
            kcell = true;
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        sout("version kcell = " + kcell);
        return kcell;
    }

    /** Shows the canvas and sets its loop going; a resumed midlet goes on where it stopped. */
    protected void startApp() {
        // The canvas is kept on resume so the game keeps its state; destroyApp clears it.
        if (game == null) {
            game = new Platform(this);
        }
        FakeDisplay.getDisplay(this).setCurrent(game);
        game.start();
    }

    protected void pauseApp() {
        if (game != null) {
            game.stop();
        }
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.stop();
            // Runs after stop. game is cleared last, so a later startApp builds a new canvas.
            Platform.closeAll();
            game = null;
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("h");
    }

    public static void staticSuperCleaningRoutine() {
        // Drops the canvas without stopping it; destroyApp is the path that stops it.
        game = null;
    }
}
