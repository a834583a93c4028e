/*
 * Lets the user set a row of single decimal digits. update moves a cursor left or right and steps
 * the digit under it up or down, wrapping around at 0 and 9. paint draws every digit, with arrow
 * sprites above and below the selected one. Values and their display strings sit in parallel
 * arrays indexed by position, so paint only reads strings. loadImages fills the static sprites and
 * must run before the arrows are drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class DigitPicker2 extends WidgetBase {
    private String[] digitLabels;
    private int[] digitValues;
    private int selectedIndex;
    private static Image upArrowImage;
    private static Image downArrowImage;

    static {
        CalraRel.classLoaded("dp");
    }

    public DigitPicker2(KeyMapper2 keys, int count) {
        super(keys);
        // Every digit starts at 0.
        totalCount = count;
        digitLabels = new String[count];
        digitValues = new int[count];
        for (int i = 0; i < count; i++) {
            digitLabels[i] = "0";
        }
    }

    public static void loadImages() {
        upArrowImage = SkinResources.getImageAt(SkinResources.SPRITE_TOP);
        downArrowImage = SkinResources.getImageAt(SkinResources.SPRITE_RIGHT);
    }

    /**
     * A -1 from the base paint skips all drawing and is passed on. Digits sit 15 pixels apart
     * starting 10 pixels in, so digit 2 is drawn at posX + 40.
     */
    public final int paint(Graphics g) {
        if (super.paint(g) == -1)
            return -1;
        int x = posX + 10;
        int y = posY + titleBarHeight() + 13;
        for (int i = 0; i < totalCount; i++) {
            if (i == selectedIndex) {
                g.drawImage(upArrowImage, x, y - 5, 0);
                g.drawImage(downArrowImage, x, y + 16, 0);
            }
            TextRenderer.drawString(g, digitLabels[i], x, y, 0, 3);
            x += 15;
        }
        return 0;
    }

    /**
     * Each key is checked on its own, so pressing up and down in one frame steps +1 then -1 and
     * leaves the digit unchanged. The cursor stays within 0 to totalCount - 1.
     */
    public final int update() {
        if (keys.isRight()) {
            if (selectedIndex < totalCount - 1)
                selectedIndex++;
        }
        if (keys.isLeft()) {
            if (selectedIndex > 0)
                selectedIndex--;
        }
        if (keys.isUp()) {
            changeDigit(1);
        }
        if (keys.isDown()) {
            changeDigit(-1);
        }
        return 0;
    }

    /**
     * Wraps both ways, so 9 + 1 becomes 0 and 0 - 1 becomes 9, and rewrites the label to match.
     */
    private void changeDigit(int delta) {
        int value = digitValues[selectedIndex] + delta;
        if (value > 9) {
            value = 0;
        }
        if (value < 0) {
            value = 9;
        }
        digitValues[selectedIndex] = value;
        digitLabels[selectedIndex] = String.valueOf(value);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("dp");
    }

    /**
     * Drops the shared arrow images; loadImages must run again before the arrows can be painted.
     */
    public static void staticSuperCleaningRoutine() {
        upArrowImage = null;
        downArrowImage = null;
    }
}
