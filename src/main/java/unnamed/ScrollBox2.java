/*
 * Shows its children in one row that scrolls left when they are wider than the box. layout places
 * the children side by side and sums their widths into childrenWidth, and repeated isDirty calls
 * move scrollOffset left in 5 pixel steps. paint and isDirty shift each child by scrollOffset only
 * for that call and shift it back, so the laid-out positions never change. layout must run before
 * isDirty, since the scroll limit depends on childrenWidth. onSelect and onClear toggle a frame,
 * and onRefresh navigates to the stored URL.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import galaxy.Midlet;
import calrarel.CalraRel;

public final class ScrollBox2 extends LayoutGroup implements TextSource {

    private Rect clip = new Rect();
    private int scrollOffset;
    private int childrenWidth;
    private boolean selected;
    private String actionUrl;
    private long lastScrollTime;
    /**
     * Minimum milliseconds between two 5 pixel scroll steps.
     */
    private long scrollDelay = 200L;
    public boolean selectable;
    /**
     * Vertical shift applied to every child at the end of layout.
     */
    private int layoutDy;

    static {
        CalraRel.classLoaded("cw");
    }

    public ScrollBox2(Fonts host, int width, int height, int layoutDy, String url, boolean selectable) {
        super(host);
        bounds.width = width;
        bounds.height = height;
        actionUrl = url;
        this.selectable = selectable;
        this.layoutDy = layoutDy;
    }

    /**
     * childrenWidth accumulates the children's widths, which is the total horizontal extent the
     * scroll in isDirty runs against.
     */
    public final void layout(int x, int y, int maxWidth) {
        bounds.setPosition(x, y);
        childrenWidth = 0;
        // A height of 0 or less at layout time means the box takes the largest getContentHeight
        // among its children.
        boolean autoHeight = bounds.getHeight() <= 0;

        //-- layout children horizontally
        for (int i = 0; i < childCount; i++) {
            // Children get a 10000 pixel limit rather than the box width, so the row may run past
            // the box and is then scrolled.
            children[i].layout(x, y, 10000);
            if (!autoHeight) {
                children[i].fitHeight(bounds.getHeight());
            }
            x += (children[i].bounds.getWidth2());
            childrenWidth += (children[i].bounds.getWidth2());
        }

        if (autoHeight) {
            // calculate content height
            int maxH = 0;
            for (int i = 0; i < childCount; i++) {
                int h = children[i].getContentHeight();
                if (h > maxH) {
                    maxH = h;
                }
            }
            Midlet.sout("maxH = " + maxH);
            if (bounds.getHeight() > maxH) {
                maxH = bounds.getHeight();
            }
            for (int i = 0; i < childCount; i++) {
                children[i].fitHeight(maxH);
            }
            Midlet.sout("scrollbox.maxH = " + maxH);
            bounds.height = maxH;

        }

        if (bounds.getWidth2() == 0)
            bounds.width = maxWidth;

        if (layoutDy != 0) {
            Midlet.sout("scrollbox.layout.dy = " + layoutDy);
            for (int i = 0; i < childCount; i++) {
                children[i].moveBy(0, layoutDy);
            }
        }
    }

    public final void paint(Graphics g) {

        Rect.readClip(g, clip);
        bounds.saveClip(g);

        //-- paint children
        for (int i = 0; i < childCount; i++) {
            // scrollOffset is 0 or negative, so the child is drawn shifted left. Undoing the shift
            // keeps its stored bounds at the laid-out spot.
            children[i].bounds.translate(scrollOffset, 0);
            children[i].paint(g);
            children[i].bounds.translate(-scrollOffset, 0);
        }

        // back to the clip saved by bounds.fill, as it was before the box
        StringUtil.restoreClip(g);

        //-- if selected - draw frame
        if (selectable && selected) {
            StringUtil.drawFrame(g, bounds.getX(), bounds.getY(),
                        bounds.getWidth2(), bounds.getHeight(),
                        SkinResources.COLOR_TRANSPARENT);
        }
    }

    public final void onSelect() {
        selected = true;
    }

    public final void onClear() {
        selected = false;
    }

    public final void onRefresh() {
        host.navigate(actionUrl, (String[]) null);
    }

    public final String getTitle() {
        return null;
    }

    public final String getValue() {
        return null;
    }

    public final boolean isDirty() {
        // wait two seconds before the first scroll step
        if (lastScrollTime == 0L) {
            lastScrollTime = System.currentTimeMillis() + 2000L;
        }
        if (System.currentTimeMillis() - lastScrollTime >= scrollDelay) {
            // The stop point is where the row's right end meets the box's right edge. For width
            // 100 and childrenWidth 130 the limit is -30, reached after six steps. lastScrollTime
            // 0 then gives a two second pause before the jump back to 0, and another before
            // scrolling restarts. Content no wider than the box gives a limit of 0 or more, so the
            // offset stays 0.
            if (scrollOffset <= bounds.getWidth2() - childrenWidth) {
                scrollOffset = 0;
                lastScrollTime = 0L;

            } else {
                scrollOffset -= 5;
                lastScrollTime = System.currentTimeMillis();
                if (scrollOffset <= bounds.getWidth2() - childrenWidth) {
                    lastScrollTime = 0L;
                }
            }
        }

        boolean dirty = false;

        for (int i = 0; i < childCount; i++) {
            children[i].bounds.translate(scrollOffset, 0);
            // The non-short-circuit | makes every child's isDirty run even after one reports true.
            dirty = dirty | children[i].isDirty();
            children[i].bounds.translate(-scrollOffset, 0);
        }
        return dirty;

    }

    public final int getContentWidth() {
        return bounds.getWidth2();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cw");
    }

    public static void staticSuperCleaningRoutine() {}
}
