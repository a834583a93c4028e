package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    static {
        CalraRel.classLoaded("ej");
    }

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        setBounds(x, y, width, height);
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

	/**
	 * Set X and Y position without changing size.
	 *
	 @param x left coordinate
	 @param y top coordinate
	 */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

	/**
	 * Translate by the given offsets.
	 *
	 @param dx delta X
	 @param dy delta Y
	 */
    public final void translate(int dx, int dy) {
        x = x + dx;
        y = y + dy;
    }

	/**
	 * Set width and height.
	 *
	 @param width new width
	 @param height new height
	 */
    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getRight() {
        return x + width;
    }

    public int getY() {
        return y;
    }

    public int getBottom() {
        return y + height;
    }

    public int getWidth2() {
        return width;
    }

    public int getHeight() {
        return height;
    }

	/**
	 * Check if two rectangles intersect.
	 *
	 @param x1 first left
	 @param y1 first top
	 @param w1 first width
	 @param h1 first height
	 @param x2 second left
	 @param y2 second top
	 @param w2 second width
	 @param h2 second height
	 @return boolean
	 */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges count as touching: rectangles that only share a border, or are one pixel apart,
        // are reported as intersecting.
        if (x1 + w1 >= x2 && y1 + h1 >= y2 && x1 <= x2 + w2 && y1 <= y2 + h2) {
            return true;
        }
        return false;
    }

    public static boolean intersectsRect(int x1, int y1, int w1, int h1, Rect rc) {
        return intersects(x1, y1, w1, h1, rc.getX(), rc.getY(), rc.getWidth2(), rc.getHeight());
    }

	/**
	 * Check if a point lies inside rectangle bounds.
	 *
	 @param x rect left
	 @param y rect top
	 @param w rect width
	 @param h rect height
	 @param px point X
	 @param py point Y
	 @return boolean
	 */
    public static boolean containsPoint(int x, int y, int w, int h, int px, int py) {
        // Bounds are inclusive on all sides, so a point at x + w or y + h still counts as inside.
        if (px >= x && py >= y && px <= x + w && py <= y + h) {
            return true;
        }
        return false;
    }

    public static int difference(int a, int b) {
        return a - b;
    }

    public static int adjust(int a, int b, int c) {
        return a + b - c;
    }

	/**
	 * Fill a rectangle with the given color.
	 *
	 @param g target graphics context
	 @param x left
	 @param y top
	 @param w width
	 @param h height
	 @param color color, -1 keeps the current one
	 */
    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        if (color != -1) {
            g.setColor(color);
        }
        g.fillRect(x, y, w, h);
    }

	/**
	 * Fill a rounded rectangle.
	 *
	 @param g target graphics context
	 @param x left
	 @param y top
	 @param w width
	 @param h height
	 @param arcW arc width
	 @param arcH arc height
	 @param color fill color
	 */
    public static void fillRoundRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH, int color) {
        g.setColor(color);
        g.fillRoundRect(x, y, w, h, arcW, arcH);
    }

	/**
	 * Fill a Rect instance.
	 *
	 @param g target graphics context
	 @param r rectangle to fill
	 @param color fill color
	 */
    public static void fillRect(Graphics g, Rect r, int color) {
        fillRect(g, r.x, r.y, r.width, r.height, color);
    }

	/**
	 * Draw a rectangle outline.
	 *
	 @param g target graphics context
	 @param x left
	 @param y top
	 @param w width
	 @param h height
	 @param color outline color, -1 keeps the current one
	 */
    public static void drawRect(Graphics g, int x, int y, int w, int h, int color) {
        if (color != -1) {
            g.setColor(color);
        }
        // Sizes are reduced by one because Graphics.drawRect draws an outline one pixel wider and
        // taller than its arguments.
        g.drawRect(x, y, w - 1, h - 1);
    }

	/**
	 * Check intersection with given rectangle bounds.
	 *
	 @param x rect left
	 @param y rect top
	 @param w rect width
	 @param h rect height
	 @return boolean
	 */
    public final boolean intersects(int x, int y, int w, int h) {
        return intersects(this.x, this.y, this.width, this.height, x, y, w, h);
    }

	/**
	 * Check intersection with another Rect.
	 *
	 @param r other rectangle
	 @return boolean
	 */
    public final boolean intersects(Rect r) {
        return intersects(r.x, r.y, r.width, r.height);
    }

	/**
	 * Check if a point lies inside this rectangle.
	 *
	 @param px point X
	 @param py point Y
	 @return boolean
	 */
    public final boolean containsPoint(int px, int py) {
        return containsPoint(x, y, width, height, px, py);
    }

	/**
	 * Fill with the given color.
	 *
	 @param g target graphics context
	 @param color fill color
	 */
    public final void fillRect(Graphics g, int color) {
        fillRect(g, x, y, width, height, color);
    }

	/**
	 * Draw a border around this rectangle.
	 *
	 @param g target graphics context
	 @param color border color
	 */
    public final void drawRect(Graphics g, int color) {
        drawRect(g, x, y, width, height, color);
    }

	/**
	 * Draw the outline of an inset sub-rectangle.
	 *
	 @param g target graphics context
	 @param hPadding horizontal padding
	 @param vPadding vertical padding
	 @param color outline color
	 */
    public final void drawInset(Graphics g, int hPadding, int vPadding, int color) {
        // Draws an outline, not a fill, inset by the padding on every side; width 20 with hPadding
        // 2 gives a 16 pixel wide outline.
        drawRect(g, x + hPadding, y + vPadding, width - 2 * hPadding, height - 2 * vPadding, color);
    }

	/**
	 * Save the current clip and narrow it to this rectangle; StringUtil.restoreClip undoes it.
	 *
	 @param g target graphics context
	 */
    public final void saveClip(Graphics g) {
        StringUtil.saveClip(g, x, y, width, height);
    }

	/**
	 * Create a Rect from the current clipping area.
	 *
	 @param g graphics context
	 @return Rect representing the clip bounds
	 */
    public static Rect fromClip(Graphics g) {
        return new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

	/**
	 * Read clip bounds into the given rectangle.
	 *
	 @param g graphics context
	 @param r rectangle to fill
	 */
    public static void readClip(Graphics g, Rect r) {
        r.setBounds(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

	/**
	 * Expand this rect to include another rect.
	 *
	 @param other other rectangle
	 */
    public final void union(Rect other) {
        int newX = Math.min(x, other.x);
        int newY = Math.min(y, other.y);
        int newRight = Math.max(x + width, other.x + other.width);
        int newBottom = Math.max(y + height, other.y + other.height);

        // Size is set first because it is worked out from the old position; both ends were already
        // read into locals.
        setSize(newRight - newX, newBottom - newY);
        setPosition(newX, newY);
    }

	/**
	 * Draw a 2D bevel border around the rect.
	 *
	 @param g target graphics context
	 @param r rectangle to outline
	 @param bottomRightColor color for bottom/right edges
	 @param topLeftColor color for top/left edges
	 */
    public static void drawBevel(Graphics g, Rect r, int bottomRightColor, int topLeftColor) {
        g.setColor(bottomRightColor);
        // The bottom and right lines sit at y + height and x + width, one pixel outside the area
        // drawInset covers.
        g.drawLine(r.x, r.y + r.height - 0, r.x + r.width - 0, r.y + r.height - 0);
        g.drawLine(r.x + r.width - 0, r.y, r.x + r.width - 0, r.y + r.height - 0);
        g.setColor(topLeftColor);
        g.drawLine(r.x, r.y, r.x, r.y + r.height - 0);
        g.drawLine(r.x, r.y, r.x + r.width - 0, r.y);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ej");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
