/*
 * Shows a live camera preview on the game canvas and turns one snapshot into image bytes for a
 * BrowserScreen. The constructor opens an image capture player, falling back to video capture, and
 * starts it. captureSnapshot takes a snapshot, as JPEG where the device lists it, stops the player
 * and hands the bytes to the listener along with the stored file name, folder and extension.
 * cancelCapture only stops the player.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import calrarel.CalraRel;
import galaxy.Midlet;

public final class VideoCapture {
    private Player player;
    private VideoControl videoControl;
    public String fileName;
    public String folder;
    public String extension;
    private BrowserScreen listener;

    static {
        CalraRel.classLoaded("aq");
    }

    /**
     * Does nothing when the device does not report video capture support, leaving every field
     * null.
     */
    public VideoCapture(BrowserScreen listener, String fileName, String folder, String extension) {
        if (!isCaptureSupported()) {
            return;
        }

        this.extension = extension;
        this.folder = folder;
        this.fileName = fileName;
        this.listener = listener;

        try {
            try {
                this.player = Manager.createPlayer("capture://image");
            } catch (Exception e) {
                this.player = Manager.createPlayer("capture://video");
            }

            this.player.realize();
            this.videoControl = (VideoControl) this.player.getControl("VideoControl");
            this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, Platform.canvas);
            // The preview sits 2 pixels in from the left and top. It is 4 pixels narrower and 18
            // pixels shorter than the screen, which leaves 16 pixels below it.
            this.videoControl.setDisplayLocation(2, 2);
            this.videoControl.setDisplaySize(Platform.screenWidth - 4, Platform.screenHeight - 18);
            this.videoControl.setVisible(true);
            this.player.start();
        } catch (Exception e) {
            // the camera stays without a preview, and captureSnapshot fails
            Midlet.sout("camera: " + e);
        }
    }

    /**
     * Reads the standard MMAPI system property, which holds "true" only on devices that support
     * capture.
     */
    public static boolean isCaptureSupported() {
        return "true".equals(System.getProperty("supports.video.capture"));
    }

    private void stopPlayer() {
        if (this.player != null) {
            try {
                // null where the player failed before its control was had
                if (this.videoControl != null) {
                    this.videoControl.setVisible(false);
                }
                this.player.deallocate();
                this.player.close();
                this.player = null;
                this.videoControl = null;
            } catch (Exception e) {
            }
        }
    }

    public final boolean captureSnapshot() {
        byte[] snapshot = null;
        try {
            String encodings = System.getProperty("video.snapshot.encodings");
            if (encodings == null) {
                encodings = "";
            }

            // With neither encoding listed, the type stays null, which getSnapshot takes as the
            // device's default format.
            String imageType = null;
            if (encodings.indexOf("jpeg") != -1) {
                imageType = "encoding=jpeg";
            } else if (encodings.indexOf("jpg") != -1) {
                imageType = "encoding=jpg";
            }

            snapshot = this.videoControl.getSnapshot(imageType);
        } catch (Exception e) {
            stopPlayer();
            return false;
        }

        // The player is stopped before the listener runs, just as on the failure path.
        stopPlayer();
        this.listener.onCaptured(this.fileName, this.folder, this.extension, snapshot);
        return true;
    }

    public final void cancelCapture() {
        stopPlayer();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("aq");
    }
    public static void staticSuperCleaningRoutine() {
    }
}
