/*
 * Groups up to ten Elements at one position, paints them, keeps a union of their bounds and moves
 * the whole group along an arc or a straight line over time. update is the per-frame driver: it
 * ticks every child, finishes a pending bounds recompute once all sprite images are loaded, and
 * advances any running move, returning 2 when a move ends or the position was set, else 0. flush
 * marks images for reload and starts such a pending recompute. The bounds stay relative to the
 * scene's own x and y, so hit tests and edge queries add that position.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public abstract class Scene extends Rect {
    /**
     * Fixed at ten slots; add does not grow the array, so callers keep to that limit.
     */
    private Element[] children;
    private int count;
    public int objectId;
    public String title = "";
    /**
     * When set, flush reloads every child's images.
     */
    public boolean changed;
    /**
     * Set while bounds wait for child images to load; update clears it and recomputes.
     */
    public boolean layoutPending;
    public Sprite firstSprite;
    public boolean enabled = true;
    public boolean visible = true;
    public boolean active;
    public int objectType;
    public Vector queue = new Vector();
    /**
     * Static mode value that animateTo copies into motionType; 1 after class load, 0 after the
     * cleaning routine.
     */
    private static int loadState;
    private int motionType;
    public boolean animating;
    public double arcHeight;
    public int startX;
    public int startY;
    public int targetX;
    public int targetY;
    public double arcA;
    public double arcB;
    public double deltaX;
    /**
     * Number of update steps a linear move takes.
     */
    public int duration = 30;
    public int frame;
    private long startTime;
    private long durationMs;
    /**
     * Set by setPosition3 or an interrupted move so the next update reports a change with 2.
     */
    private boolean moved;
    /**
     * Union of child bounds relative to the scene's position.
     */
    private Rect bounds = new Rect();
    public int layer = 0;

    static {
        CalraRel.classLoaded("df");
        loadState = 1;
    }

    /**
     * Starts with ten child slots and a 30 by 30 size; recomputeBounds does not change width and
     * height.
     */
    public Scene() { this.children = new Element[10]; this.width = 30; this.height = 30; }

    /**
     * Caches the first child's first sprite and widens the bounds at each add.
     */
    public final Element add(Element e) {
        this.children[this.count++] = e;
        this.firstSprite = this.getFirstSprite();
        this.recomputeBounds();
        return e;
    }

    public void paint(Graphics g, int ox, int oy) {
        // Paints the last child first, so child 0, the highest depth after sortByZ, ends on top.
        for(int i = this.count - 1; i >= 0; i--) this.children[i].paint(g, ox + this.x, oy + this.y);
    }

    /**
     * Drops the references; firstSprite and bounds keep their last values.
     */
    public void clear() {
        for(int i = 0; i < this.count; i++) this.children[i] = null;
        this.count = 0;
    }

    public int update() {
        boolean pending = false;
        for(int i = 0; i < this.count; i++) {
            this.children[i].tick();
            // Stops checking once one child is found waiting; a child with no sprites also counts
            // as waiting.
            if(this.layoutPending && !pending) {
                int sc = this.children[i].spriteCount;
                if(sc == 0) pending = true;
                for(int j = 0; j < sc; j++) if(!this.children[i].getSprite(j).isLoaded()) pending = true;
            }
        }
        if(this.layoutPending) {
            this.layoutPending = pending;
            if(!pending) this.recomputeBounds();
        }
        int mr;
        // A finished move returns 2 at once; otherwise a pending position change reports 2 a
        // single time.
        if(this.animating && (mr = this.stepMotion()) != 0) return mr;
        if(this.moved) { this.moved = false; return 2; }
        return 0;
    }

    /**
     * Does nothing unless changed is set; afterwards layoutPending makes update recompute bounds
     * once the images are ready.
     */
    public final void flush() {
        if(!this.changed) return;
        for(int i = 0; i < this.count; i++) this.children[i].reloadImages();
        this.changed = false;
        this.layoutPending = true;
    }

    // Sorts children by depth (descending), then by priority within each group of equal depth.
    public final void sortByZ() {
        if(this.count < 2) return;
        int lastZ = 0, groupIndex = 0;
        // groupCounts[k] is the size of the k-th run of equal depth in the sorted order.
        int[] groupCounts = new int[this.count];
        // Each pass swaps the highest remaining depth into slot i; e.g. depths 1,3,3,2 become
        // 3,3,2,1 with run sizes 2,1,1.
        for(int i = 0; i < this.count; i++) {
            int curZ = this.children[i].depth;
            for(int j = i + 1; j < this.count; j++) {
                int z2 = this.children[j].depth;
                if(z2 > curZ) { Element tmp = this.children[j]; this.children[j] = this.children[i]; this.children[i] = tmp; curZ = z2; }
            }
            if(i > 0 && curZ != lastZ) groupIndex++;
            groupCounts[groupIndex]++;
            lastZ = curZ;
        }
        int gi = 0;
        // Each run holds at least one child, so start moves forward every pass and the loop ends
        // once all children are covered.
        for(int start = 0; start < this.count; gi++) {
            if(groupCounts[gi] >= 2) {
                int end = start + groupCounts[gi];
                for(int i = start; i < end; i++) {
                    int curPri = this.children[i].priority;
                    for(int j = i + 1; j < end; j++) {
                        int p2 = this.children[j].priority;
                        // Swapping is not stable, so children with equal keys may change order.
                        if(p2 > curPri) { Element tmp = this.children[j]; this.children[j] = this.children[i]; this.children[i] = tmp; curPri = p2; }
                    }
                }
            }
            start += groupCounts[gi];
        }
    }

    public final Element getChild(int i) {
        if(i < 0 || i > this.count - 1) return null;
        return this.children[i];
    }

    /**
     * Appends each distinct image name once, skipping sprites without an image and names already
     * in the vector.
     */
    public final void collectNames(Vector out) {
        for(int i = 0; i < this.count; i++) {
            Element c = this.children[i];
            int sc = c.spriteCount;
            for(int j = 0; j < sc; j++) {
                Sprite s = c.getSprite(j);
                String name;
                if((name = s.getSourceName()) != null && out.indexOf(name) < 0) out.addElement(name);
            }
        }
    }

    public final Sprite getFirstSprite() {
        Element c;
        if((c = this.getChild(0)) == null) return null;
        return c.getSprite(0);
    }

    public boolean hasPending() {
        if(!this.queue.isEmpty()) return true;
        return false;
    }

    public final void animateTo(int tx, int ty, int arc, int delay) {
        // A running move jumps to its own target and sets moved, so update still reports the
        // cut-short move.
        if(this.animating) { this.moved = true; this.finishMotion(); }
        // moved keeps whatever value it has when the call ends here.
        if(tx == this.x && ty == this.y) return;
        this.moved = false;
        this.startX = this.x; this.startY = this.y;
        this.targetX = tx; this.targetY = ty;
        this.durationMs = delay;
        // A negative delay means the default 600 ms.
        if(this.durationMs < 0L) this.durationMs = 600L;
        this.arcHeight = arc;
        this.deltaX = (double)(this.targetX - this.startX);
        // A negative arc takes its height from the horizontal distance: half of it, e.g. 15 for a
        // 30 pixel move, but 40 once the distance exceeds 40.
        if(this.arcHeight < 0.0d) {
            this.arcHeight = Math.abs(this.deltaX);
            if(this.arcHeight > 40.0d) this.arcHeight = 40.0d; else this.arcHeight /= 2.0d;
        }
        this.frame = 1;
        double arcH = this.arcHeight;
        // A floor of 0.1 keeps the divisions by arcH finite.
        if(arcH < 0.1d) arcH = 0.1d;
        double sx = (double)this.startX, sy = (double)this.startY;
        // dy counts upward, the opposite of screen y.
        double dx = (double)(this.targetX - this.startX), dy = -(double)(this.targetY - this.startY);
        // Raising the apex by an upward rise keeps dy below arcH, so the square root's argument
        // stays positive.
        if(dy > 0.0d) arcH += dy;
        // Two parabolas over the part of the move done (0 at the start, 1 at the target) pass
        // through both end points with the given apex height; pick the one whose apex lies between
        // start and target. Being over that part and not over x, they hold a vertical move too.
        double sqrtVal = Math.sqrt(1.0d - dy / arcH);
        // With arcH 20 and dy 0 the root is 1, so b1 is 80 and a1 is -80: height -80t^2 + 80t
        // peaks at 20 when t is 0.5 and is back to 0 at t = 1.
        double b1 = (1.0d + sqrtVal) * arcH * 2.0d;
        double b2 = (1.0d - sqrtVal) * arcH * 2.0d;
        double a1 = -(b1 * b1) / (4.0d * arcH);
        double a2 = -(b2 * b2) / (4.0d * arcH);
        double vertex = -b1 / (2.0d * a1) * dx + sx;
        double maxX = Math.max(sx, sx + dx);
        double minX = Math.min(sx, sx + dx);
        if(vertex >= minX && vertex <= maxX) { this.arcA = a1; this.arcB = b1; }
        else { this.arcA = a2; this.arcB = b2; }
        // The move records the current loadState, and stepMotion uses the arc step only while
        // loadState still equals it.
        this.motionType = loadState;
        this.animating = true;
        this.startTime = System.currentTimeMillis();
    }

    public final int stepArcMotion() {
        long elapsed = System.currentTimeMillis() - this.startTime;
        // t is the part of the move done, proportional to elapsed time; the parabola a*t^2 + b*t
        // gives height above the start, which is subtracted because screen y grows downward.
        double t = (double)elapsed / (double)this.durationMs;
        // E.g. 300 ms into a 600 ms move t is 0.5, so a 100 pixel move is 50 along and, with the
        // numbers above, 20 pixels up.
        this.x = this.startX + (int)(this.deltaX * t);
        this.y = this.startY - (int)(this.arcA * t * t + this.arcB * t);
        this.frame++;
        // Once the time is up the position snaps to the exact target and 2 is returned.
        if(elapsed >= this.durationMs) { this.finishMotion(); return 2; }
        return 0;
    }

    public final int stepLinearMotion() {
        // Moves by the fraction frame/duration with integer division, e.g. frame 15 of 30 over 60
        // pixels gives 30; at frame equal to duration the target is reached.
        this.x = this.startX + this.frame * (this.targetX - this.startX) / this.duration;
        this.y = this.startY + this.frame * (this.targetY - this.startY) / this.duration;
        if(this.frame >= this.duration) { this.finishMotion(); return 2; }
        this.frame++;
        return 0;
    }

    /**
     * Snapping to the target removes any rounding left by the last step.
     */
    private void finishMotion() {
        this.x = this.targetX;
        this.y = this.targetY;
        this.animating = false;
    }

    /**
     * Sets moved so the next update returns 2.
     */
    public final void setPosition3(int x, int y) { this.x = x; this.y = y; this.moved = true; }

    private int stepMotion() {
        if(this.motionType == loadState) return this.stepArcMotion();
        return this.stepLinearMotion();
    }

    /**
     * Centers the bounds horizontally on the origin and places them so their bottom edge sits at
     * the origin too, the scene's own position.
     */
    public final void layoutAt(int w, int h) { this.bounds.setBounds(-w / 2, -h, w, h); }

    /**
     * Child bounds are used as they are, without adding each child's own x and y; with no children
     * the old bounds stay.
     */
    private void recomputeBounds() {
        if(this.count == 0) return;
        Rect r = this.children[0].getBounds(true);
        int minX = r.getX(), minY = r.getY(), maxX = r.getRight(), maxY = r.getBottom();
        for(int i = 1; i < this.count; i++) {
            r = this.children[i].getBounds(true);
            if(r.getX() < minX) minX = r.getX();
            if(r.getY() < minY) minY = r.getY();
            if(r.getRight() > maxX) maxX = r.getRight();
            if(r.getBottom() > maxY) maxY = r.getBottom();
        }
        this.bounds.setBounds(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Edges in the parent's coordinates: scene position plus the local bounds.
     */
    public final int getLeft() { return this.x + this.bounds.getX(); }

    public final int getRight3() { return this.x + this.bounds.getRight(); }

    /**
     * The position the strip orders items by and centres the selection on; the bounds are laid out
     * around it.
     */
    public final int getSortKey() { return this.x; }

    /**
     * Shifts the shared bounds by the scene position plus the offset, tests the point, then shifts
     * them back so the stored bounds stay relative to the scene.
     */
    public final boolean containsPoint(int px, int py, int ox, int oy) {
        int bx = this.x + ox, by = this.y + oy;
        this.bounds.translate(bx, by);
        boolean result = this.bounds.containsPoint(px, py);
        this.bounds.translate(-bx, -by);
        return result;
    }

    /**
     * Redoes the static initializer's work, including setting loadState back to 1.
     */
    public static void staticClinitSuperClone() { CalraRel.classLoaded("df"); loadState = 1; }

    /**
     * With loadState at 0, moves started earlier no longer match it and step linearly, while new
     * ones record 0 and step as arcs.
     */
    public static void staticSuperCleaningRoutine() { loadState = 0; }
}
