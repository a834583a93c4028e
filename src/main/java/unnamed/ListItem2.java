/*
 * Holds one image entry: its key text, a state code in type and two flags. It answers size and
 * paint requests whether or not the image is loaded.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * An image entry, named by text (an image key, a URL or an id): type 1 marks a bundled image that
 * stays cached (jar, skin and smile images), 2 one read from RMS, 3 one whose download is queued,
 * 4 one whose image is set and 5 a failed download.
 */
public final class ListItem2 {
    public Image image;
    public String text;
    public String hint;
    private long stamp;
    public int type;
    private int fallbackWidth;
    private int fallbackHeight;
    public boolean saveToRms = true;
    public boolean foreground = true;

    static {
        CalraRel.classLoaded("cd");
    }

    public ListItem2(String text) {
        this.text = text;
        ImageManager.applyPlaceholder(this, 1);
        // type is set after applyPlaceholder runs, so this entry ends as type 4 whatever that call
        // set.
        this.type = 4;
    }

    public ListItem2(String text, int type) {
        this.text = text;
        this.type = type;
    }

    public ListItem2(String text, Image image, int type) {
        this.text = text;
        this.type = type;
        this.image = image;
    }

    public ListItem2(Image image) {
        this.image = image;
        this.type = 4;
    }

    public final boolean isFailed() {
        return type == 5;
    }

    public final void copyFrom(ListItem2 other) {
        // The Image reference is shared with other, not duplicated.
        this.image = other.image;
        this.text = other.text;
        this.hint = other.hint;
        this.stamp = other.stamp;
        this.type = other.type;
        this.fallbackWidth = other.fallbackWidth;
        this.fallbackHeight = other.fallbackHeight;
        this.saveToRms = other.saveToRms;
        this.foreground = other.foreground;
    }

    public final void setImage(Image image) {
        this.image = image;
        this.type = 4;
    }

    public final int getWidth() {
        if (image == null) {
            // Without an image, the size is fallbackWidth and fallbackHeight, which here are only
            // set by copyFrom and are otherwise 0.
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

    public final void paint(Graphics graphics, int x, int y, int anchor) {
        // Nothing is drawn while image is null, so an unloaded entry paints as empty space.
        if (image != null) {
            graphics.drawImage(image, x, y, anchor);
        }
    }

    public final ListItem2 lookup() {
        if (text == null) {
            return null;
        }
        // Returns whatever ImageManager holds under text, which need not be this object.
        return ImageManager.getImageEntry(text);
    }

    public final boolean isDone() {
        // Only a queued download (type 3) counts as not done; a failed entry (5) counts as done.
        return type != 3;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cd");
    }

    public static void staticSuperCleaningRoutine() {}
}
