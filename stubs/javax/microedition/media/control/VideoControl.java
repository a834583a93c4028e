/*
 * Stand-in for javax.microedition.media.control.VideoControl of the Mobile Media API (JSR-135),
 * which MicroEmulator 2.0.4 does not have: the members the hosted midlet's camera classes call.
 * The stand-in camera of Manager.createPlayer("capture://...") gives one.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

    /** initDisplayMode mode that shows the video on a Canvas given as the argument. */
    int USE_DIRECT_VIDEO = 1;

    /**
     * Chooses where the video is shown; for USE_DIRECT_VIDEO the argument is the Canvas and the
     * result is null.
     */
    Object initDisplayMode(int mode, Object arg);

    /** Places the video's top left corner, in the Canvas's coordinates. */
    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setVisible(boolean visible);

    /**
     * Takes a picture of what the camera shows, encoded as imageType asks ("encoding=jpeg",
     * "encoding=png"); null asks for the default encoding, PNG.
     */
    byte[] getSnapshot(String imageType) throws MediaException;
}
