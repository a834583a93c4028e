/*
 * Maps a scroll value in 0..range onto a thumb that slides along a track, vertical when
 * orientation is 2 and horizontal otherwise. Callers set geometry with setBounds, then proportions
 * with setScale, which reads trackSize, then move the thumb with moveTo or scroll. The bar image
 * and its width are static and shared by every bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class ScrollBar {
    private int value;
    private int minValue;

    private int range;
    private int x;
    private int y;
    private int length;
    private static Image barImage;

    private static int barWidth;
    private static int margin;
    private static int minThumb;
    private int tileHeight;

    private int thumbPos;
    private int trackStart;
    private int travel;
    private int thumbLength;
    private int trackSize;
    private int visibleSize;
    private int totalSize;
    private boolean enabled;
    private int orientation;

    public ScrollBar() {
        visibleSize = 300;
        totalSize = 500;

        enabled = false;
        this.orientation = 2; // vertical
        loadResources(false);
    }

    public ScrollBar(int orientation) {
        visibleSize = 300;
        totalSize = 500;

        enabled = false;
        this.orientation = orientation;
        loadResources(false);
    }

    /**
     * Loads the shared image once; force reloads it.
     */
    public static void loadResources(boolean force) {
        if(!(barImage == null) && !force) {
            return;
        }

        barImage = GuiSkin.getImage(GuiSkin.iconTab);
        barWidth = barImage.getWidth();

        minThumb = 15;
    }

    public final void setBounds(int x, int y, int length) {
        this.x = x;
        this.y = y;
        this.length = length;
        // A nonzero margin is widened by one pixel on each end, so margin 2 leaves length minus 6
        // for the track.
        int inset = margin;
        if(inset > 0) {
            inset++;
        }

        trackSize = this.length - (2 * inset);
        if(orientation == 2) {
            trackStart = this.y + inset;
        } else {
            trackStart = this.x + inset;
        }

        // The thumb returns to the track start but value is left as it was.
        thumbPos = trackStart;
    }

    /**
     * Example: a track of 100 with 5 visible of 20 gives range 15, a thumb of 25 and travel 75. A
     * range of 0 or less disables the bar, and then scroll and paint do nothing.
     */
    public final void setScale(int visible, int total) {
        visibleSize = visible;
        totalSize = total;
        range = totalSize - visibleSize;
        if(range <= 0) {
            enabled = false;

            return;
        }

        enabled = true;
        thumbLength = (trackSize * visibleSize) / totalSize;
        if(thumbLength < minThumb) {
            thumbLength = minThumb;
        }

        tileHeight = barImage.getHeight();
        if(tileHeight > trackSize) {
            tileHeight = trackSize;
        }

        if(thumbLength > trackSize) {
            thumbLength = trackSize;
        }

        travel = trackSize - thumbLength;
    }

    /**
     * The value is clamped first, then scaled onto travel: with travel 75 and range 15, value 6
     * puts the thumb 30 px past trackStart.
     */
    private int setValue(int val) {
        value = val;
        clamp();
        if(range != 0) {
            thumbPos = trackStart + ((travel * value) / range);
        }
        return value;
    }

    /**
     * Returns 1 if the value moved and 0 if it was already at a limit.
     */
    public final int scroll(int delta, boolean scaled) {
        if(!enabled) {
            return 0;
        }

        if(scaled) {
            // A scaled delta is converted by total/visible: 1 with scale 5 of 20 becomes 4.
            delta = (delta * totalSize) / visibleSize;
        }

        int oldValue = value;
        setValue(value + delta);
        if(value != oldValue) {
            return 1;
        } else {
            return 0;
        }
    }

    private void clamp() {
        if(value < minValue) {
            value = minValue;
        }
        if(value > range) {
            value = range;
        }
    }

    public final int getPosition() {
        return -value;
    }

    public final void moveTo(int position) {
        setValue(position);
    }

    public final void paint(Graphics g) {
        if(!enabled) {
            return;
        }

        // The clip limits the image tiles to the thumb, so the last tile is cut at the thumb's
        // end.
        StringUtil.saveClip(g);
        if(orientation == 2) {
            // The vertical track is filled, while the horizontal one is only outlined.
            Rect2.fillRect(g, x, y, barWidth, length, GuiSkin.colorHighlight);
            StringUtil.clipRect(g, x, thumbPos, barWidth, thumbLength);
            for(int i = thumbPos; i < thumbPos + thumbLength; i += tileHeight) {
                g.drawImage(barImage, x, i, 0);
            }

        } else {
            Rect2.drawRect(g, x, y, length, barWidth, GuiSkin.colorHighlight);
            StringUtil.clipRect(g, thumbPos, y, thumbLength, barWidth);
            for(int i = thumbPos; i < thumbPos + thumbLength; i += tileHeight) {
                // Each tile is rotated by 90 degrees so the vertical image runs along the
                // horizontal bar.
                StringUtil.drawTransformed(g, barImage, i, y, javax.microedition.lcdui.game.Sprite.TRANS_ROT90, 0);
            }
        }

        StringUtil.restoreClip(g);
    }

    public final int getRemaining() {
        return range - value;
    }

    public final int getProgress() {
        return value - minValue;
    }

    public static int getBarWidth() {
        return barWidth;
    }

    static {
        CalraRel.classLoaded("bm");
    }

    /**
     * Repeats the static initializer's call.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bm");
    }

    public static void staticSuperCleaningRoutine() {
        barImage = null;
        barWidth = 0;
        margin = 0;
        minThumb = 0;
    }
}
