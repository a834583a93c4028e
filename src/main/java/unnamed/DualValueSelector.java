/*
 * Lets the user step through two stacked image indices, a head image (0–49) drawn above a body
 * image (0–51), both loaded through ImageManager. focus picks which of the two is edited:
 * left/right keys or the two on-screen buttons change its index, and up/down move focus. Each
 * index change reloads the image and reruns updateMetrics and positionButtons, which place both
 * images and the buttons relative to baseY near the bottom of the widget area. paint reads both
 * images, so setValues or the setters must run before the first paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class DualValueSelector extends WidgetBase {

    public String title;
    private ListItem2 firstImage;
    private ListItem2 secondImage;
    private int firstOffset;
    /**
     * Height from the AvatarWidget table (or the image for index 0); used to stack the images and
     * size the highlight, while secondBarHeight is always the real image height and is used for
     * hit testing.
     */
    private int secondHeight;
    private int firstHeight;
    private int secondBarHeight;
    private int baseY;
    public int firstIndex = -1;
    public int secondIndex = -1;
    public boolean firstEnabled;
    public boolean secondEnabled;
    public boolean allowZero;
    /**
     * 0 edits the first (upper) image, 1 the second; update wraps it so it stays in that range.
     */
    private int focus;

    public Rect decrementButton = new Rect(0, 0, 30, 30);
    public Rect incrementButton = new Rect(0, 0, 30, 30);

    static {
        CalraRel.classLoaded("er");
    }

    public DualValueSelector(KeyMapper2 keys) {
        super(keys);
    }

    /**
     * Index 0 uses the loaded image's height. Any other index reads the tables at index-1, so
     * secondIndex 3 reads rowHeights[2]. A negative index keeps the old values. firstOffset stacks
     * the first image above the second.
     */
    private void updateMetrics() {
        int fIdx = firstIndex - 1;
        int sIdx = secondIndex - 1;
        if (secondIndex == 0) {
            secondHeight = secondImage.getHeight();
        } else if (sIdx >= 0) {
            secondHeight = AvatarWidget.rowHeights[sIdx];
        }
        if (firstIndex == 0) {
            firstOffset = secondHeight;
        } else if (fIdx >= 0) {
            firstOffset = AvatarWidget.yOffsets[fIdx] + secondHeight;
        }
        // Images are anchored at their bottom edge 10 pixels above the bottom of the area.
        baseY = posY + areaHeight - 10;
        positionButtons();
    }

    private void positionButtons() {
        int y = 0;
        if (focus == 0) {
            // Centres the 30-pixel buttons on the focused image: with baseY 190 and focus 1,
            // secondHeight 40, y becomes 190-20-15=155.
            y = baseY - firstOffset - firstHeight / 2;
        } else if (focus == 1) {
            y = baseY - secondHeight / 2;
        }
        int btnX = posX + 5;
        y -= 15;
        decrementButton.setPosition(btnX, y);
        // Right button keeps a 5-pixel margin: 30 wide, placed 35 from the right edge.
        int incX = posX + width - 35;
        incrementButton.setPosition(incX, y);
    }

    private void setFirstIndex(int index) {
        int oldIndex = firstIndex;
        int min = allowZero ? 0 : 1;
        // wrap around at both ends of the range
        if (index > 49) {
            // With allowZero false, 50 becomes 1 and 0 becomes 49; with allowZero true, -1 becomes
            // 49.
            index = min;
        }
        if (index < min) {
            index = 49;
        }
        // Index 0 has no image of its own and shows ImageManager.defaultHeadId instead.
        int slot = index == 0 ? ImageManager.defaultHeadId : index;
        // Setting the same index again skips the image reload and layout.
        if (index != oldIndex) {
            firstIndex = index;
            firstImage = ImageManager.getHeadImage(slot);
            firstHeight = firstImage.getHeight();
            updateMetrics();
            positionButtons();
        }
    }

    private void setSecondIndex(int index) {
        int oldIndex = secondIndex;
        int min = allowZero ? 0 : 1;
        // wrap around at both ends of the range
        if (index > 51) {
            index = min;
        }
        if (index < min) {
            index = 51;
        }
        // Index 0 shows ImageManager.defaultBodyId.
        int slot = index == 0 ? ImageManager.defaultBodyId : index;
        if (index != oldIndex) {
            secondIndex = index;
            secondImage = ImageManager.getBodyImage(slot);
            secondBarHeight = secondImage.getHeight();
            updateMetrics();
            positionButtons();
        }
    }

    private void adjust(int delta) {
        if (focus == 0 && firstEnabled) {
            setFirstIndex(firstIndex + delta);
        } else if (focus == 1 && secondEnabled) {
            setSecondIndex(secondIndex + delta);
        }
    }

    public final void setValues(int first, int second, boolean force) {
        setFirstIndex(first);
        setSecondIndex(second);
    }

    public final int handlePointerPress(int x, int y) {
        // Base handling comes first; a result of 2, or a non-zero base update, is turned into a
        // key press for the key loop and ends handling here.
        int baseResult = super.handlePointerPress(x, y);
        if (baseResult == 2) {
            keys.setPressed(262144);
            return 0;
        }
        if ((baseResult = super.update()) < 0) {
            return baseResult;
        }
        if (baseResult != 0) {
            keys.setPressed(262144);
            return 0;
        }
        // Buttons are tested before the area bounds, and act on whichever image has focus.
        if (decrementButton.containsPoint(x, y)) {
            adjust(-1);
            return 0;
        }
        if (incrementButton.containsPoint(x, y)) {
            adjust(1);
            return 0;
        }
        int dx = x - posX;
        if (dx < 0 || dx > width || y < posY || y > posY + areaHeight) {
            return -1;
        }
        if (y < baseY && y > baseY - secondBarHeight) {
            focus = 1;
            updateMetrics();
            positionButtons();
        }
        // This test runs after the second-image test, so where the two bands overlap the first
        // image gets focus.
        if (y < baseY - firstOffset && y > baseY - firstOffset - firstHeight) {
            focus = 0;
            updateMetrics();
            positionButtons();
        }
        return 0;
    }

    public final int update() {
        int updateResult = super.update();
        if (updateResult < 0) {
            return updateResult;
        }
        // state is reset each call, so a confirm (4) or back (2) result lasts for one update only.
        state = 0;
        int pressedKeys = keys.getPressed();
        if (keys.isLeft()) {
            adjust(-1);
        } else if (keys.isRight()) {
            adjust(1);
        } else if (keys.isUp()) {
            focus--;
        } else if (keys.isDown()) {
            focus++;
        } else if (KeyMapper2.isFireMask(pressedKeys) || KeyMapper2.isLeftSoftKey(pressedKeys)) {
            state = 4;
        } else if (KeyMapper2.isRightSoftKey(pressedKeys)) {
            state = 2;
        }
        // Focus wraps: down from 1 goes to 0, up from 0 goes to 1.
        if (focus >= 2) {
            focus = 0;
        }
        if (focus < 0) {
            focus = 1;
        }
        positionButtons();
        return state;
    }

    public final int paint(Graphics g) {
        if (super.paint(g) == -1) {
            return -1;
        }
        int centerX = posX + width / 2;
        int y = baseY;
        boolean showButtons = true;
        g.setColor(SkinResources.COLOR_CHAT_BACKGROUND);
        if (focus == 0) {
            // Highlight strip behind the focused image, inset 7 pixels on each side.
            g.fillRect(posX + 7, y - firstOffset - firstHeight, width - 14, firstHeight);
            showButtons = firstEnabled;
        } else if (focus == 1) {
            g.fillRect(posX + 7, y - secondHeight, width - 14, secondHeight);
            showButtons = secondEnabled;
        }
        // Both images are bottom-anchored and centred horizontally: the second at baseY, the first
        // firstOffset above it.
        secondImage.paint(g, centerX, y, Graphics.BOTTOM | Graphics.HCENTER);
        int firstY = y - firstOffset;
        firstImage.paint(g, centerX, firstY, Graphics.BOTTOM | Graphics.HCENTER);
        if (showButtons) {
            Image icon = SkinResources.getImageAt(SkinResources.SPRITE_LEFT);
            int cx = decrementButton.getX() + decrementButton.getWidth2() / 2;
            int cy = decrementButton.getY() + decrementButton.getHeight() / 2;
            StringUtil.drawImage(g, icon, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(icon, incrementButton.getX() + decrementButton.getWidth2() / 2, cy, Graphics.HCENTER | Graphics.VCENTER);
        }
        return 0;
    }

    public final void advanceScroll() {
        // Recentring can move posX and posY, so the metrics and buttons are recomputed afterwards.
        centerOnScreen();
        updateMetrics();
        positionButtons();
        layoutIcon();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("er");
    }

    public static void staticSuperCleaningRoutine() {}
}
