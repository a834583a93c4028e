package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.Emulator;

/**
 * What the scene tests look at and do: the canvas painted into an image, the bundled (blank)
 * images given a solid colour so that where the scene draws them shows, and a user's keys and taps.
 */
final class ScenePixels {

    static final int RED = 0xff0000;
    static final int BLUE = 0x0000ff;
    static final int GREEN = 0x00ff00;
    static final int YELLOW = 0xffff00;
    /** The snow's front flakes, the pile and the rain's front streaks as the effects draw them. */
    static final int FLAKE = 0xffffff;
    static final int PILE = 0xfefefe;
    static final int RAIN = 0x85d0ff;

    private final List<Object[]> tinted = new ArrayList<>();
    private int[] shot;
    private int width;

    /** Gives an image entry of family A a solid image of its size, until restore. */
    void tint(ListItem2 entry, int color) {
        tinted.add(new Object[] {entry, entry.image});
        entry.image = solid(entry.getWidth(), entry.getHeight(), color);
    }

    /** Gives an image entry of family B a solid image of its size, until restore. */
    void tint(CachedImage entry, int color) {
        tinted.add(new Object[] {entry, entry.image});
        entry.image = solid(entry.getWidth(), entry.getHeight(), color);
    }

    void restore() {
        for (Object[] t : tinted) {
            if (t[0] instanceof ListItem2) {
                ((ListItem2) t[0]).image = (Image) t[1];
            } else {
                ((CachedImage) t[0]).image = (Image) t[1];
            }
        }
        tinted.clear();
    }

    private static Image solid(int w, int h, int color) {
        int[] rgb = new int[w * h];
        // Alpha is forced opaque, so the pixel reads back as the given colour: 0xff0000 is stored
        // as 0xffff0000.
        java.util.Arrays.fill(rgb, 0xff000000 | color);
        return Image.createRGBImage(rgb, w, h, false);
    }

    /** Paints the canvas (its stack of screens) as the display would. */
    ScenePixels shoot(Platform canvas) {
        return shoot(canvas::paint);
    }

    ScenePixels shoot(Consumer<Graphics> painter) {
        // The width is kept with the pixels, so rgb indexes with the size the shot was taken at.
        width = Platform.screenWidth;
        Image img = Image.createImage(width, Platform.screenHeight);
        painter.accept(img.getGraphics());
        shot = new int[width * Platform.screenHeight];
        // Read with a scan length of width, so pixel (x, y) is at y * width + x; at width 240, (3,
        // 2) is index 483.
        img.getRGB(shot, 0, width, 0, 0, width, Platform.screenHeight);
        return this;
    }

    /**
     * shoot must have run first. Alpha is masked off, so this compares with the plain colour
     * constants.
     */
    int rgb(int x, int y) {
        return shot[y * width + x] & 0xffffff;
    }

    /** Whether a pixel of the area has the colour. */
    boolean any(int x, int y, int w, int h, int color) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if (rgb(i, j) == color) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether a pixel of the area has another colour. */
    boolean anyBut(int x, int y, int w, int h, int color) {
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if (rgb(i, j) != color) {
                    return true;
                }
            }
        }
        return false;
    }

    static void tap(int x, int y) {
        // Pressed and released at the same point, as one tap.
        Emulator.display().pointerPressed(x, y);
        Emulator.display().pointerReleased(x, y);
    }
}
