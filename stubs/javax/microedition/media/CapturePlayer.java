/*
 * Stand-in for a phone's camera, which MicroEmulator 2.0.4 and this machine lack: the player that
 * Manager.createPlayer("capture://image" or "capture://video") gives. Its VideoControl shows the
 * camera's picture, a moving test pattern, over the Canvas given to initDisplayMode, while the
 * player is started and the control visible; getSnapshot encodes the current picture as PNG
 * (the default) or JPEG.
 *
 * The preview is drawn by wrapping the emulator's DisplayAccess of the running MIDlet: its paint
 * paints the current Displayable and then, when that is the camera's Canvas, the picture.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VideoControl;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.DisplayableUI;

final class CapturePlayer implements Player {

    static final String PROTOCOL = "capture://";

    // time between two pictures of the preview, in milliseconds
    private static final int FRAME_TIME = 100;

    private final String locator;

    private int state = UNREALIZED;

    private final Vector listeners = new Vector();

    private final Camera camera = new Camera();

    private long startTime;

    CapturePlayer(String locator) {
        this.locator = locator;
    }

    public void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        prefetch();
        if (state != STARTED) {
            state = STARTED;
            startTime = System.currentTimeMillis();
            camera.update();
            notify(PlayerListener.STARTED, Long.valueOf(0));
        }
    }

    public void stop() throws MediaException {
        checkOpen();
        if (state == STARTED) {
            state = PREFETCHED;
            camera.update();
            notify(PlayerListener.STOPPED, Long.valueOf(getMediaTime()));
        }
    }

    public void deallocate() {
        checkOpen();
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
            }
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        if (state == CLOSED) {
            return;
        }
        state = CLOSED;
        camera.setVisible(false);
        notify(PlayerListener.CLOSED, null);
    }

    public long setMediaTime(long now) throws MediaException {
        checkRealized();
        // The argument is ignored and 0 is returned, unlike MMAPI, where setMediaTime moves the
        // media time and returns the time actually set.
        return 0;
    }

    public long getMediaTime() {
        checkOpen();
        if (state == STARTED) {
            return (System.currentTimeMillis() - startTime) * 1000;
        }
        // After stop this stub reports 0, unlike MMAPI, where a stopped player keeps the media
        // time it reached.
        return 0;
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        checkOpen();
        return TIME_UNKNOWN;
    }

    public String getContentType() {
        checkRealized();
        return "video/x-capture";
    }

    public void setLoopCount(int count) {
        // The count is ignored, unlike MMAPI, which throws IllegalArgumentException for 0 and
        // IllegalStateException while the player is started.
        checkOpen();
    }

    public void addPlayerListener(PlayerListener listener) {
        checkOpen();
        if (listener != null) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        checkOpen();
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        checkRealized();
        return new Control[] {camera};
    }

    public Control getControl(String type) {
        checkRealized();
        // A null type throws NullPointerException here, unlike MMAPI, whose getControl throws
        // IllegalArgumentException for null.
        if (type.equals("VideoControl") || type.equals(VideoControl.class.getName())) {
            return camera;
        }
        return null;
    }

    public String toString() {
        return "CapturePlayer[" + locator + "]";
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("player closed");
        }
    }

    private void checkRealized() {
        checkOpen();
        if (state == UNREALIZED) {
            throw new IllegalStateException("player not realized");
        }
    }

    private void notify(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    /**
     * The picture at a time: eight colour bars with a dark band that moves down once a second.
     */
    static int[] picture(int width, int height, long time) {
        final int[] bars = {0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xff0000, 0x0000ff, 0x000000};
        int[] rgb = new int[width * height];
        int band = (int) (time % 1000 * height / 1000);
        int bandHeight = Math.max(2, height / 10);
        for (int y = 0; y < height; y++) {
            boolean dark = y >= band && y < band + bandHeight;
            for (int x = 0; x < width; x++) {
                int c = bars[x * bars.length / width];
                if (dark) {
                    c = (c >> 2) & 0x3f3f3f;
                }
                rgb[y * width + x] = 0xff000000 | c;
            }
        }
        return rgb;
    }

    private final class Camera implements VideoControl, Runnable {

        private Canvas canvas;

        private int x;

        private int y;

        private int width;

        private int height;

        private boolean visible;

        private Overlay overlay;

        private Thread repainter;

        public Object initDisplayMode(int mode, Object arg) {
            if (canvas != null) {
                throw new IllegalStateException("display mode already set");
            }
            if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas)) {
                throw new IllegalArgumentException("only USE_DIRECT_VIDEO on a Canvas");
            }
            canvas = (Canvas) arg;
            width = canvas.getWidth();
            height = canvas.getHeight();
            return null;
        }

        public void setDisplayLocation(int x, int y) {
            checkMode();
            this.x = x;
            this.y = y;
            repaint();
        }

        public void setDisplaySize(int width, int height) throws MediaException {
            checkMode();
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("size " + width + "x" + height);
            }
            this.width = width;
            this.height = height;
            repaint();
        }

        public void setVisible(boolean visible) {
            // Before initDisplayMode this returns quietly, unlike MMAPI's VideoControl, which
            // throws IllegalStateException.
            if (canvas == null) {
                return;
            }
            this.visible = visible;
            update();
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            checkMode();
            String format = "png";
            if (imageType != null) {
                String encoding = imageType.toLowerCase();
                if (encoding.startsWith("encoding=")) {
                    encoding = encoding.substring("encoding=".length());
                }
                int end = encoding.indexOf('&');
                if (end >= 0) {
                    encoding = encoding.substring(0, end);
                }
                if (encoding.equals("jpeg") || encoding.equals("jpg")) {
                    format = "jpeg";
                } else if (!encoding.equals("png")) {
                    throw new MediaException("snapshot encoding not supported: " + imageType);
                }
            }
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            // The snapshot is the moving test pattern at the current time rather than a captured
            // image, sized to the display size set on the control.
            image.setRGB(0, 0, width, height, picture(width, height, System.currentTimeMillis()), 0, width);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, format, out);
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            return out.toByteArray();
        }

        private void checkMode() {
            if (canvas == null) {
                throw new IllegalStateException("initDisplayMode not called");
            }
        }

        /**
         * The preview runs while the control is visible and the player started: the overlay is
         * put over the display and a thread repaints the picture's area.
         */
        synchronized void update() {
            boolean showing = visible && state == STARTED;
            if (showing && overlay == null) {
                MIDletAccess access = MIDletBridge.getMIDletAccess();
                if (access != null && access.getDisplayAccess() != null) {
                    overlay = new Overlay(access, access.getDisplayAccess(), this);
                    access.setDisplayAccess(overlay);
                    repainter = new Thread(this, "capture preview");
                    repainter.setDaemon(true);
                    repainter.start();
                }
            } else if (!showing && overlay != null) {
                if (overlay.access.getDisplayAccess() == overlay) {
                    overlay.access.setDisplayAccess(overlay.display);
                }
                overlay = null;
                repainter = null;
                canvas.repaint();
            }
        }

        public void run() {
            while (Thread.currentThread() == repainter) {
                repaint();
                try {
                    Thread.sleep(FRAME_TIME);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private void repaint() {
            if (canvas != null && overlay != null) {
                canvas.repaint(x, y, width, height);
            }
        }

        void paint(Graphics g, Displayable current) {
            if (current != canvas || overlay == null) {
                return;
            }
            int w = width;
            int h = height;
            g.setClip(x, y, w, h);
            g.drawRGB(picture(w, h, System.currentTimeMillis()), 0, w, x, y, w, h, false);
        }
    }

    /**
     * The display of the running MIDlet, unchanged but for paint, which adds the preview.
     */
    private static final class Overlay implements DisplayAccess {

        final MIDletAccess access;

        final DisplayAccess display;

        private final Camera camera;

        Overlay(MIDletAccess access, DisplayAccess display, Camera camera) {
            this.access = access;
            this.display = display;
            this.camera = camera;
        }

        public void paint(Graphics g) {
            display.paint(g);
            camera.paint(g, display.getCurrent());
        }

        public void commandAction(Command c, Displayable d) {
            display.commandAction(c, d);
        }

        public Display getDisplay() {
            return display.getDisplay();
        }

        public void keyPressed(int keyCode) {
            display.keyPressed(keyCode);
        }

        public void keyRepeated(int keyCode) {
            display.keyRepeated(keyCode);
        }

        public void keyReleased(int keyCode) {
            display.keyReleased(keyCode);
        }

        public void pointerPressed(int x, int y) {
            display.pointerPressed(x, y);
        }

        public void pointerReleased(int x, int y) {
            display.pointerReleased(x, y);
        }

        public void pointerDragged(int x, int y) {
            display.pointerDragged(x, y);
        }

        public boolean isFullScreenMode() {
            return display.isFullScreenMode();
        }

        public void serviceRepaints() {
            display.serviceRepaints();
        }

        public Displayable getCurrent() {
            return display.getCurrent();
        }

        public DisplayableUI getCurrentUI() {
            return display.getCurrentUI();
        }

        public void setCurrent(Displayable d) {
            display.setCurrent(d);
        }

        public void sizeChanged() {
            display.sizeChanged();
        }

        public void repaint() {
            display.repaint();
        }

        public void clean() {
            display.clean();
        }
    }
}
