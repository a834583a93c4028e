/*
 * Draws a scroll bar whose thumb follows a list's scroll position. The owner calls setBounds to
 * place the track, then setExtent to size the thumb from the visible and total counts, then
 * syncOffset or scroll to move it. paint draws nothing until setExtent finds more total than
 * visible. The thumb image and its width are static and shared by every bar.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * Thumb position tracks a value clamped to min..range, where range = total - visible. length is
 * the track length along the scroll axis, not its thickness. Orientation 2 is vertical.
 */
public final class ScrollBar2
{

    private int			value;
    private int			min;
    private int			range;
    private int			x;
    private int			y;
    private int			length;
    private static Image	thumbImage;
    private static int		thumbWidth;
    private static int		margin;
    private static int		thumbMinSize;
    private int				thumbTileHeight;
    private int				thumbPos;
    private int				trackStart;
    private int				travel;
    private int				thumbLength;
    private int				trackSize;
    private int				visibleSize	= 300;
    private int				totalSize	= 500;
    private boolean			scrollable;
    private int				orientation;

    static
    {
        CalraRel.classLoaded("dk");
    }

    public ScrollBar2()
    {
        this(2);
    }

    public ScrollBar2(int orientation)
    {
        this.orientation = orientation;
        initThumbImage(false);
    }

    public static void initThumbImage(boolean force)
    {
        // Loads the image only once; force reloads it from SkinResources even when one is already
        // set.
        if (thumbImage == null || force)
        {
            thumbImage = SkinResources.getImageAt(SkinResources.SPRITE_SCROLL_ITEM);
            thumbWidth = thumbImage.getWidth();
            thumbMinSize = 15;
        }
    }

    public final void setBounds(int x, int y, int length)
    {
        this.x = x;
        this.y = y;
        this.length = length;
        // A positive margin insets the track by margin + 1 at each end, so a margin of 2 on a 100
        // px track leaves 94.
        int inset = margin;
        if (inset > 0)
            inset++;
        trackSize = this.length - 2 * inset;
        if (orientation == 2)
            trackStart = this.y + inset;
        else
            trackStart = this.x + inset;
        // The thumb goes back to the start of the track, while the offset value itself is kept.
        thumbPos = trackStart;
    }

    /**
     * Must follow setBounds, because the thumb is sized from trackSize. With a 94 px track, 5
     * visible and 20 total, range is 15, the thumb is 94*5/20 = 23 px and travel is 71. Thumbs
     * under 15 px are widened, and the thumb and tile height are capped at the track size.
     */
    public final void setExtent(int visible, int total)
    {
        visibleSize = visible;
        totalSize = total;
        range = totalSize - visibleSize;
        if (range <= 0)
        {
            scrollable = false;
            return;
        }
        else
        {
            scrollable = true;
            thumbLength = trackSize * visibleSize / totalSize;
            if (thumbLength < thumbMinSize)
                thumbLength = thumbMinSize;
            thumbTileHeight = thumbImage.getHeight();
            if (thumbTileHeight > trackSize)
                thumbTileHeight = trackSize;
            if (thumbLength > trackSize)
                thumbLength = trackSize;
            travel = trackSize - thumbLength;
            return;
        }
    }

    /**
     * Clamps the value, then maps it linearly onto the travel: value 6 of range 15 with travel 71
     * puts the thumb 28 px into the track.
     */
    private int setOffset(int newValue)
    {
        value = newValue;
        clampOffset();
        // Skipping range 0 keeps the division from being by zero.
        if (range != 0)
            thumbPos = trackStart + travel * value / range;
        return value;
    }

    /**
     * When scaled, delta is scaled by total/visible, so 1 with 20/5 moves 4. Returns 1 only if the
     * clamped value changed.
     */
    public final int scroll(int delta, boolean scaled)
    {
        if (!scrollable)
            return 0;
        if (scaled)
            delta = delta * totalSize / visibleSize;
        int oldValue = value;
        setOffset(value + delta);
        if (value != oldValue)
            return 1;
        else
            return 0;
    }

    private void clampOffset()
    {
        if (value < min)
            value = min;
        if (value > range)
            value = range;
    }

    public final int getNegativeOffset()
    {
        return -value;
    }

    public final void syncOffset(int position)
    {
        setOffset(position);
    }

    /**
     * The vertical bar fills the track, clips to the thumb rectangle and tiles the thumb image
     * down it, so the last tile is cut at the thumb's end. The horizontal bar outlines the track
     * and tiles the image rotated 90 degrees. The caller's clip is saved before drawing and
     * restored after.
     */
    public final void paint(Graphics g)
    {
        if (!scrollable)
            return;
        StringUtil.saveClip(g);
        if (orientation == 2)
        {
            Rect.fillRect(g, x, y, thumbWidth, length, SkinResources.COLOR_HIGHLIGHT);
            StringUtil.clipRect(g, x, thumbPos, thumbWidth, thumbLength);
            for (int i = thumbPos; i < thumbPos + thumbLength; i += thumbTileHeight)
                g.drawImage(thumbImage, x, i, 0);

        }
        else
        {
            Rect.drawRect(g, x, y, length, thumbWidth, SkinResources.COLOR_HIGHLIGHT);
            StringUtil.clipRect(g, thumbPos, y, thumbLength, thumbWidth);
            for (int i = thumbPos; i < thumbPos + thumbLength; i += thumbTileHeight)
                StringUtil.drawTransformed(g, thumbImage, i, y, javax.microedition.lcdui.game.Sprite.TRANS_ROT90, 0);

        }
        StringUtil.restoreClip(g);
    }

    /**
     * Steps left before the value reaches range; getMinOffset gives the steps above min.
     */
    public final int getMaxOffset()
    {
        return range - value;
    }

    public final int getMinOffset()
    {
        return value - min;
    }

    public static int getThumbWidth()
    {
        return thumbWidth;
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("dk");
    }

    /**
     * Clears the shared thumb data; the next constructor reloads it through initThumbImage.
     */
    public static void staticSuperCleaningRoutine()
    {
        thumbImage = null;
        thumbWidth = 0;
        margin = 0;
        thumbMinSize = 0;
    }

}
