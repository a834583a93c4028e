/*
 * Wraps an Image with its source path and a kind code, and stands in with stored fallback
 * dimensions while no image is held. setImage and the one-argument constructors set kind 4;
 * isFailed reads kind 5 as failure, and isDone treats every kind but 3 as finished. resolve looks
 * the entry up again by path through ResourceManager.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class CachedImage {
    static {
        CalraRel.classLoaded("ag");
    }
    public Image image;
    public String path;
    public String alias;
    private long lastUsed;
    public int kind;
    private int fallbackWidth;
    private int fallbackHeight;
    public boolean saveToRms = true;
    public boolean foreground = true;

    public CachedImage(String filePath) {
        path = filePath;
        ResourceManager.applyPlaceholder(this, 1);
        // Assigned after applyPlaceholder, so kind ends at 4 whatever that call set.
        kind = 4;
    }

    public CachedImage(String filePath, int tag) {
        path = filePath;
        kind = tag;
    }

    public CachedImage(String filePath, Image img, int tag) {
        path = filePath;
        kind = tag;
        image = img;
    }

    public CachedImage(Image img) {
        image = img;
        kind = 4;
    }

    public final boolean isFailed() {
        return kind == 5;
    }

    public final void copyFrom(CachedImage src) {
        // The Image is shared by reference, not duplicated; every field, including the private
        // timestamp and fallback size, is overwritten.
        image = src.image;
        path = src.path;
        alias = src.alias;
        lastUsed = src.lastUsed;
        kind = src.kind;
        fallbackWidth = src.fallbackWidth;
        fallbackHeight = src.fallbackHeight;
        saveToRms = src.saveToRms;
        foreground = src.foreground;
    }

    public final void setImage(Image img) {
        image = img;
        kind = 4;
    }

    public final int getWidth() {
        // Without an image the stored fallback size stands in; getHeight works the same way.
        if (image == null) {
            return fallbackWidth;
        }
        return image.getWidth();
    }

    public final int getHeight() {
        if (image == null) {
            return fallbackHeight;
        }
        return image.getHeight();
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        // Draws nothing when no image is held, so callers need no null check.
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    public final CachedImage resolve() {
        // Entries built from an Image alone have no path, so they resolve to null.
        if (path == null) {
            return null;
        }
        return ResourceManager.getImageEntry(path);
    }

    public final boolean isDone() {
        return kind != 3;
    }

    // ---- Class lifecycle ----
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ag");
    }
    public static void staticSuperCleaningRoutine() {
    }
}
