/*
 * Wraps one image entry with a position and an anchor. Bounds treat x as the horizontal centre and
 * y as the bottom edge, matching the default anchor, while painting uses whatever anchor is set
 * and adds yOffset, which the bounds ignore. Width and height come from the image and are 0 when
 * there is none.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class Sprite extends Rect {
    public ListItem2 image;
    public int anchor;
    public int yOffset;

    static { CalraRel.classLoaded("dg"); }

    /**
     * Every constructor sets the default anchor to Graphics.BOTTOM | Graphics.HCENTER.
     */
    public Sprite(ListItem2 img) { super(); this.anchor = Graphics.BOTTOM | Graphics.HCENTER; this.image = img; }

    /**
     * Wraps a ready Image in a new entry tagged with the given type, which getFlags later returns.
     */
    public Sprite(Image img, int type) { super(); this.anchor = Graphics.BOTTOM | Graphics.HCENTER; this.setImage(img, type); }

    /**
     * With useEntry true the manager's entry is taken as it is returned.
     */
    public Sprite(String name, boolean useEntry) {
        super();
        this.anchor = Graphics.BOTTOM | Graphics.HCENTER;
        if(useEntry) { this.image = ImageManager.getImageEntry(name); }
        else {
            ListItem2 src;
            // Falls back to a new ListItem2 named after the lookup key when the manager has no
            // entry for it.
            if((src = ImageManager.getImageEntryByName(name, true, false)) == null) src = new ListItem2(name);
            this.image = src;
        }
    }

    /**
     * Replaces the entry with whatever its lookup returns.
     */
    public final void refresh() { if(this.image == null) return; this.image = this.image.lookup(); }

    private void setImage(Image img, int type) { ListItem2 src = new ListItem2(img); src.type = type; this.image = src; }

    public final boolean isLoaded() { if(this.image != null) return this.image.isDone(); return false; }

    public final void paint(Graphics g, int dx, int dy) { this.paintAt(g, dx, dy, -1); }

    /**
     * A negative anchor means the sprite's own anchor.
     */
    public final void paintAt(Graphics g, int dx, int dy, int align) {
        if(this.image == null) return;
        if(align < 0) align = this.anchor;
        this.image.paint(g, dx + this.x, dy + this.y + this.yOffset, align);
    }

    /**
     * Halving is integer division: width 21 at x 100 gives edges 90 and 110, so an odd width loses
     * a pixel in the bounds.
     */
    public final int getX() { return this.x - this.getWidth2() / 2; }

    public final int getRight() { return this.x + this.getWidth2() / 2; }

    /**
     * The top edge is y minus the height, since y marks the bottom.
     */
    public final int getY() { return this.y - this.getHeight(); }

    public final int getBottom() { return this.y; }

    public final int getWidth2() { if(this.image == null) return 0; return this.image.getWidth(); }

    public final int getHeight() { if(this.image == null) return 0; return this.image.getHeight(); }

    public final void setPosition(int x, int y) { this.x = x; this.y = y; }

    public final String getSourceName() { if(this.image == null) return null; return this.image.text; }

    public final int getFlags() { if(this.image != null) return this.image.type; return 0; }

    /**
     * Repeats the class-load call made by the static initializer.
     */
    public static void staticClinitSuperClone() { CalraRel.classLoaded("dg"); }

    public static void staticSuperCleaningRoutine() {}
}
