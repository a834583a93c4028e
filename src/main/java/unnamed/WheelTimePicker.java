package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * Two stacked image dials, hour drawn above minute, each picking an image by index and changed
 * with the arrow buttons or keys.
 */
public final class WheelTimePicker
extends Widget
{
        static
        {
                CalraRel.classLoaded("z");
        }

        /**
         * When <b>true</b>, index 0 (the default item) is allowed for both
         * dials; when <b>false</b>, the lowest index is 1.
         */
        public boolean circular;

        /** Index of the upper dial, up to 49; wraps around at both ends. */
        public int hourIndex = -1;

        /** Index of the lower dial, up to 51; wraps around at both ends. */
        public int minuteIndex = -1;

        /**
         * When <b>true</b> the hour dial can be modified,
         * <b>false</b> otherwise.
         */
        public boolean hourEnabled;

        /**
         * When <b>true</b> the minute dial can be modified,
         * <b>false</b> otherwise.
         */
        public boolean minuteEnabled;

        /** The decrease button's bounding rectangle. */
        public Rect2 decreaseButton = new Rect2(0, 0, 30, 30);

        /** The increase button's bounding rectangle. */
        public Rect2 increaseButton = new Rect2(0, 0, 30, 30);

        /** The title, if any. */
        public String title;

        /** Creates a new instance of <code>WheelTimePicker</code>. */
        public WheelTimePicker(final KeyMapper owner)
        {
                super(owner);
        }

        private void updateLayout()
        {
                // Dial indexes are 1-based into the Character tables. Index 0 uses the
                // image's own height. The initial -1 leaves the previous value untouched.
                final int i1 = hourIndex-1;
                final int i2 = minuteIndex-1;

                if (minuteIndex==0)
                        minuteRowHeight = minuteColumn.getHeight();
                else if (i2>=0)
                        minuteRowHeight = Character.rowHeights[i2];

                // The hour dial sits directly above the minute row, raised further by the table
                // offset.
                if (hourIndex==0)
                        hourOffset = minuteRowHeight;
                else if (i1>=0)
                        hourOffset = minuteRowHeight + Character.yOffsets[i1];

                // The bottom edge of the minute dial, 10 px above the widget's bottom.
                centerY = posY + height - 10;

                placeArrows();
        }

        private void placeArrows()
        {
                int y = 0;

                // Centres the arrows on the active dial. Any other column value puts them at the
                // top of the screen.
                if (activeColumn==0)
                        y = centerY - hourOffset - hourHeight/2;
                else if (activeColumn==1)
                        y = centerY - minuteRowHeight/2;

                // The buttons are 30 px wide, so each keeps a 5 px margin from its side of the
                // widget.
                final int decX = posX+5, incX = posX+width-35;
                // Half of the 30 px button height, so the button's centre lines up with y.
                y -= 15;

                decreaseButton.setPosition(decX, y);
                increaseButton.setPosition(incX, y);
        }

        private void setHourIndex(final int value)
        {
                final int prev = hourIndex;
                final int min0 = circular?0:1;
                // Wraps at both ends. With circular false, 50 becomes 1 and 0 becomes 49. With
                // circular true, 50 becomes 0 and -1 becomes 49.
                final int min = value>49?min0:value, idx = min<min0?49:min;
                // Index 0 loads the image for ResourceManager.headCode instead of an indexed one.
                final int lbl = idx==0?ResourceManager.headCode:idx;

                // The image is reloaded only on a real change. The initial -1 makes the first call
                // always load.
                if (idx!=prev)
                {
                        hourIndex  = idx;
                        hourColumn = ResourceManager.getHeadImage(lbl);
                        hourHeight = hourColumn.getHeight();
                        updateLayout();
                        placeArrows();
                }
        }

        private void setMinuteIndex(final int value)
        {
                final int prev = minuteIndex;
                final int min0 = circular?0:1;
                // Same wrapping as the hour dial but with a top index of 51.
                final int min = value>51?min0:value, idx = min<min0?51:min;
                final int lbl = idx==0?ResourceManager.bodyCode:idx;

                if (idx!=prev)
                {
                        minuteIndex  = idx;
                        minuteColumn = ResourceManager.getBodyImage(lbl);
                        minuteHeight = minuteColumn.getHeight();
                        updateLayout();
                        placeArrows();
                }
        }

        private void step(final int val)
        {
                // A key or tap on a disabled dial does nothing.
                if (activeColumn==0 && hourEnabled)
                        setHourIndex(hourIndex + val);
                else if (activeColumn==1 && minuteEnabled)
                        setMinuteIndex(minuteIndex + val);
        }

        public final void setValue(final int h, final int m, final boolean sound)
        {
                setHourIndex(h);
                setMinuteIndex(m);
        }

        public final int handlePointer(final int x, final int y)
        {
                int ht = super.handlePointer(x, y);

                // This base-class result is passed to the owner as a key press and counted as
                // handled.
                if (ht==2)
                {
                        keys.pressKey(262144);
                        return 0;
                }

                ht = super.processKeys();
                // A negative priority passes straight through. Any other non-zero value is
                // forwarded as the same key press.
                if (ht<0)
                        return ht;

                else if (ht!=0)
                {
                        keys.pressKey(262144);
                        return 0;
                }

                // The arrows are tested before the widget bounds.
                if (decreaseButton.contains(x, y))
                {
                        step(-1);
                        return 0;
                }

                if (increaseButton.contains(x, y))
                {
                        step(1);
                        return 0;
                }

                final int lx = x - this.posX;

                if (lx<0 || lx>width || y<this.posY || y>this.posY+height)
                        return -1;

                // The two row tests are independent. Where both match, the hour dial, tested last,
                // becomes active.
                if (y<centerY && y>centerY-minuteHeight)
                {
                        activeColumn = 1;
                        updateLayout();
                        placeArrows();
                }

                if (y<centerY-hourOffset && y>centerY-hourOffset-hourHeight)
                {
                        activeColumn = 0;
                        updateLayout();
                        placeArrows();
                }

                return 0;
        }

        public final int processKeys()
        {
                int rv = super.processKeys();
                if (rv<0) return rv;

                rv = 0;
                result = 0;
                final int keyBits = keys.getKeyBits();

                // Left and right change the active dial. Up and down move between the dials, and
                // the wrap below keeps the column at 0 or 1.
                if (keys.isLeft())
                        step(-1);
                else if (keys.isRight())
                        step(1);
                else if (keys.isUp())
                        activeColumn--;
                else if (keys.isDown())
                        activeColumn++;
                else if (KeyMapper.isFireMask(keyBits) || KeyMapper.isLeftSoftMask(keyBits))
                {
                        // Fire and the left soft key report 4 and the right soft key reports 2,
                        // mirrored in result. Everything else reports 0.
                        rv = 4;
                        result = 4;
                }
                else if (KeyMapper.isRightSoftMask(keyBits))
                {
                        rv  = 2;
                        result = 2;
                }

                if (activeColumn>=2)
                        activeColumn = 0;

                if (activeColumn<0)
                        activeColumn = 1;

                placeArrows();
                return rv;
        }

        public final int paint(final Graphics g)
        {
                final int ty = super.paint(g);
                if (ty==-1) return -1;
                final int cx = posX + width/2, cy = centerY;
                boolean enabled = true;
                g.setColor(GuiSkin.colorBackground);

                if (activeColumn==0)
                {
                        g.fillRect(posX+7, cy - hourOffset - hourHeight, width-14, hourHeight);
                        enabled = hourEnabled;
                }
                else if (activeColumn==1)
                {
                        g.fillRect(posX+7, cy - minuteRowHeight, width-14, minuteRowHeight);
                        enabled = minuteEnabled;
                }

                // Both images are bottom-anchored: minute at centerY, hour hourOffset above it.
                minuteColumn.draw(g, cx, cy, Graphics.BOTTOM|Graphics.HCENTER);

                final int hy = cy - hourOffset;
                hourColumn.draw(g, cx, hy, Graphics.BOTTOM|Graphics.HCENTER);

                // The arrows are drawn only while the active dial is enabled.
                if (enabled)
                {
                        final Image arrowsu = GuiSkin.getImage(GuiSkin.iconChat);
                        final int dy = decreaseButton.getTop() + decreaseButton.getHeight()/2;
                        StringUtil.drawImage(g, arrowsu, decreaseButton.getLeft() + decreaseButton.getWidth()/2, dy, Graphics.VCENTER | Graphics.HCENTER);
                        g.drawImage(arrowsu, increaseButton.getLeft() + decreaseButton.getWidth()/2, dy, Graphics.VCENTER | Graphics.HCENTER);
                }

                return 0;
        }

        // Overriden.
        public final void onTick()
        {
            // This comes before updateLayout() because centerY is derived from y.
            centerVertically();

            updateLayout();
            placeArrows();
            placeIcon();
        }

        public static void staticClinitSuperClone()
        {
                CalraRel.classLoaded("z");
        }

        public static void staticSuperCleaningRoutine()
        {
        }

        private int hourHeight;
        private int minuteHeight;
        private int hourOffset;
        private int activeColumn;
        private int minuteRowHeight;
        private int centerY;
        private CachedImage hourColumn;
        private CachedImage minuteColumn;
}
