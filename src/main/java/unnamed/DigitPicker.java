/*
 * Shows a row of decimal digits, each 0 to 9, that the user edits with the keys. processKeys moves
 * the selection left and right and passes up and down to changeDigit. changeDigit keeps the
 * integer in digitValues and the string that paint draws in digits in step for the selected slot.
 * The arrow images are static, so they are shared by every picker and are set by loadImages.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class DigitPicker extends Widget {
    /**
     * Drawn text of each digit, kept equal to String.valueOf of the matching digitValues entry.
     */
    private String[] digits;
    private int[] digitValues;
    private int selected;
    private static Image arrowUp;
    private static Image arrowDown;

    static {
        CalraRel.classLoaded("br");
    }

    public DigitPicker(KeyMapper keys, int count) {
        super(keys);
        // Every digit starts at 0.
        itemCount = count;
        digits = new String[count];
        digitValues = new int[count];
        for (int i = 0; i < count; ++i) {
            digits[i] = "0";
        }
    }

    /**
     * paint draws these images above and below the selected digit, so they are loaded before a
     * picker is painted.
     */
    public static void loadImages() {
        arrowUp = GuiSkin.getImage(GuiSkin.iconClose);
        arrowDown = GuiSkin.getImage(GuiSkin.iconSend);
    }

    public final int paint(Graphics g) {
        if (super.paint(g) == -1) {
            return -1;
        } else {
            int x = posX + 10;
            int y = posY + titleHeight() + 13;

            // Digits sit 15 px apart; the arrows are 5 px above and 16 px below the selected one.
            for (int i = 0; i < itemCount; ++i) {
                if (i == selected) {
                    g.drawImage(arrowUp, x, y - 5, 0);
                    g.drawImage(arrowDown, x, y + 16, 0);
                }

                TextRenderer.drawString(g, digits[i], x, y, 0, 3);
                x += 15;
            }

            return 0;
        }
    }

    /**
     * Left and right stop at the ends and do not wrap. All four checks run on every call, so a
     * move and a change can happen in the same call.
     */
    public final int processKeys() {
        if (keys.isRight() && selected < itemCount - 1) {
            ++selected;
        }

        if (keys.isLeft() && selected > 0) {
            --selected;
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
     * Wraps in both directions: 9 plus 1 gives 0, and 0 minus 1 gives 9.
     */
    private void changeDigit(int delta) {
        int val = digitValues[selected];
        val += delta;
        if (val > 9) {
            val = 0;
        }

        if (val < 0) {
            val = 9;
        }

        digitValues[selected] = val;
        digits[selected] = String.valueOf(val);
    }

    /**
     * Repeats the static initializer's call.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("br");
    }

    public static void staticSuperCleaningRoutine() {
        arrowUp = null;
        arrowDown = null;
    }
}
