package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * Two stacked image dials, head drawn above body, each picking an image by index and changed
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
        public boolean allowZero;

        /** Index of the upper dial, up to 49; wraps around at both ends. */
        public int headIndex = -1;

        /** Index of the lower dial, up to 51; wraps around at both ends. */
        public int bodyIndex = -1;

        /**
         * When <b>true</b> the hour dial can be modified,
         * <b>false</b> otherwise.
         */
        public boolean headEnabled;

        /**
         * When <b>true</b> the minute dial can be modified,
         * <b>false</b> otherwise.
         */
        public boolean bodyEnabled;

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
                final int headRow = headIndex-1;
                final int bodyRow = bodyIndex-1;

                if (bodyIndex==0)
                        bodyRowHeight = bodyImage.getHeight();
                else if (bodyRow>=0)
                        bodyRowHeight = Character.rowHeights[bodyRow];

                // The head dial sits directly above the body row, raised further by the table
                // offset.
                if (headIndex==0)
                        headOffset = bodyRowHeight;
                else if (headRow>=0)
                        headOffset = bodyRowHeight + Character.yOffsets[headRow];

                // The bottom edge of the body dial, 10 px above the widget's bottom.
                baseY = posY + height - 10;

                placeArrows();
        }

        private void placeArrows()
        {
                int y = 0;

                // Centres the arrows on the active dial. Any other focus value puts them at the
                // top of the screen.
                if (focus==0)
                        y = baseY - headOffset - headHeight/2;
                else if (focus==1)
                        y = baseY - bodyRowHeight/2;

                // The buttons are 30 px wide, so each keeps a 5 px margin from its side of the
                // widget.
                final int decX = posX+5, incX = posX+width-35;
                // Half of the 30 px button height, so the button's centre lines up with y.
                y -= 15;

                decreaseButton.setPosition(decX, y);
                increaseButton.setPosition(incX, y);
        }

        private void setHeadIndex(final int value)
        {
                final int prev = headIndex;
                final int min = allowZero?0:1;
                // Wraps at both ends. With allowZero false, 50 becomes 1 and 0 becomes 49. With
                // allowZero true, 50 becomes 0 and -1 becomes 49.
                final int wrapped = value>49?min:value, idx = wrapped<min?49:wrapped;
                // Index 0 loads the image for ResourceManager.headCode instead of an indexed one.
                final int code = idx==0?ResourceManager.headCode:idx;

                // The image is reloaded only on a real change. The initial -1 makes the first call
                // always load.
                if (idx!=prev)
                {
                        headIndex  = idx;
                        headImage = ResourceManager.getHeadImage(code);
                        headHeight = headImage.getHeight();
                        updateLayout();
                        placeArrows();
                }
        }

        private void setBodyIndex(final int value)
        {
                final int prev = bodyIndex;
                final int min = allowZero?0:1;
                // Same wrapping as the head dial but with a top index of 51.
                final int wrapped = value>51?min:value, idx = wrapped<min?51:wrapped;
                final int code = idx==0?ResourceManager.bodyCode:idx;

                if (idx!=prev)
                {
                        bodyIndex  = idx;
                        bodyImage = ResourceManager.getBodyImage(code);
                        bodyHeight = bodyImage.getHeight();
                        updateLayout();
                        placeArrows();
                }
        }

        private void step(final int delta)
        {
                // A key or tap on a disabled dial does nothing.
                if (focus==0 && headEnabled)
                        setHeadIndex(headIndex + delta);
                else if (focus==1 && bodyEnabled)
                        setBodyIndex(bodyIndex + delta);
        }

        public final void setValue(final int head, final int body, final boolean sound)
        {
                setHeadIndex(head);
                setBodyIndex(body);
        }

        public final int handlePointer(final int x, final int y)
        {
                int baseResult = super.handlePointer(x, y);

                // This base-class result is passed to the owner as a key press and counted as
                // handled.
                if (baseResult==2)
                {
                        keys.pressKey(262144);
                        return 0;
                }

                baseResult = super.processKeys();
                // A negative priority passes straight through. Any other non-zero value is
                // forwarded as the same key press.
                if (baseResult<0)
                        return baseResult;

                else if (baseResult!=0)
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

                // The two row tests are independent. Where both match, the head dial, tested last,
                // becomes active.
                if (y<baseY && y>baseY-bodyHeight)
                {
                        focus = 1;
                        updateLayout();
                        placeArrows();
                }

                if (y<baseY-headOffset && y>baseY-headOffset-headHeight)
                {
                        focus = 0;
                        updateLayout();
                        placeArrows();
                }

                return 0;
        }

        public final int processKeys()
        {
                int keyResult = super.processKeys();
                if (keyResult<0) return keyResult;

                keyResult = 0;
                result = 0;
                final int keyBits = keys.getKeyBits();

                // Left and right change the active dial. Up and down move between the dials, and
                // the wrap below keeps the focus at 0 or 1.
                if (keys.isLeft())
                        step(-1);
                else if (keys.isRight())
                        step(1);
                else if (keys.isUp())
                        focus--;
                else if (keys.isDown())
                        focus++;
                else if (KeyMapper.isFireMask(keyBits) || KeyMapper.isLeftSoftMask(keyBits))
                {
                        // Fire and the left soft key report 4 and the right soft key reports 2,
                        // mirrored in result. Everything else reports 0.
                        keyResult = 4;
                        result = 4;
                }
                else if (KeyMapper.isRightSoftMask(keyBits))
                {
                        keyResult  = 2;
                        result = 2;
                }

                if (focus>=2)
                        focus = 0;

                if (focus<0)
                        focus = 1;

                placeArrows();
                return keyResult;
        }

        public final int paint(final Graphics g)
        {
                if (super.paint(g)==-1) return -1;
                final int cx = posX + width/2, cy = baseY;
                boolean enabled = true;
                g.setColor(GuiSkin.colorBackground);

                if (focus==0)
                {
                        g.fillRect(posX+7, cy - headOffset - headHeight, width-14, headHeight);
                        enabled = headEnabled;
                }
                else if (focus==1)
                {
                        g.fillRect(posX+7, cy - bodyRowHeight, width-14, bodyRowHeight);
                        enabled = bodyEnabled;
                }

                // Both images are bottom-anchored: body at baseY, head headOffset above it.
                bodyImage.draw(g, cx, cy, Graphics.BOTTOM|Graphics.HCENTER);

                final int headY = cy - headOffset;
                headImage.draw(g, cx, headY, Graphics.BOTTOM|Graphics.HCENTER);

                // The arrows are drawn only while the active dial is enabled.
                if (enabled)
                {
                        final Image icon = GuiSkin.getImage(GuiSkin.iconChat);
                        final int buttonY = decreaseButton.getTop() + decreaseButton.getHeight()/2;
                        StringUtil.drawImage(g, icon, decreaseButton.getLeft() + decreaseButton.getWidth()/2, buttonY, Graphics.VCENTER | Graphics.HCENTER);
                        g.drawImage(icon, increaseButton.getLeft() + decreaseButton.getWidth()/2, buttonY, Graphics.VCENTER | Graphics.HCENTER);
                }

                return 0;
        }

        // Overriden.
        public final void onTick()
        {
            // This comes before updateLayout() because baseY is derived from y.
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

        private int headHeight;
        private int bodyHeight;
        private int headOffset;
        private int focus;
        private int bodyRowHeight;
        private int baseY;
        private CachedImage headImage;
        private CachedImage bodyImage;
}
