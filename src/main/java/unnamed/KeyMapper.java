/*
 * Turns device key codes into single-bit masks and tracks both the last pressed mask and the set
 * of held masks. keyCodeToMask resolves a code in a fixed order: QWERTY letters first, then the
 * canvas game action, then the detected soft key codes, then a table of common codes. pressKey and
 * setKeys store the mask in lastKey and OR it into heldKeys, releaseKey clears only the held bit,
 * and the clear methods reset either side. The is* queries accept either the keypad digit bit or
 * the game action bit for each direction and for fire.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import calrarel.CalraRel;

public final class KeyMapper {

    private int leftSoftKey;
    private int rightSoftKey;
    /**
     * Bitwise OR of every mask pressed and not yet released.
     */
    public int heldKeys;
    /**
     * Mask of the most recent press; releaseKey leaves it set until clearPressed or a consuming
     * read clears it.
     */
    private int lastKey;
    private Canvas canvas;
    public boolean repeated;

    public KeyMapper(Canvas canvas) {
        this.canvas = canvas;
        // The empty name matches none of the named branches in initKeyCodes, so soft keys come
        // from the class probes and key name scans.
        initKeyCodes("");
    }

    public final int pressKeyAndGetBits(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        pressKey(mask);
        // This is the mask just stored by pressKey, or 0 when the code maps to nothing.
        return lastKey;
    }

    public final int releaseKey(int keyCode) {
        int mask = keyCodeToMask(keyCode);

        // Only heldKeys loses the bit, so isHeld still reports a released key while lastKey equals
        // its mask.
        heldKeys &= ~mask;

        return mask;
    }

    public final void clearPressed() {
        lastKey = 0;
        repeated = false;
    }

    public final void clearActive() {
        heldKeys = 0;
    }

    public final void clearAll() {
        clearActive();
        clearPressed();
    }

    /**
     * Map a key code to a mask bit: 1..512 for the keys 0..9, 1024 left,
     * 2048 right, 4096 up, 8192 down, 16384 fire, 32768 star, 65536 pound,
     * 131072 left soft key and 262144 right soft key.
     */
    private int keyCodeToMask(int keyCode) {

        // These letters are checked before game actions, so on a QWERTY device they act as soft
        // keys even where the canvas maps them to directions.
        if (Platform.hasQwerty()) {
            if (keyCode == 'q'
                    || keyCode == 'w'
                    || keyCode == 'e'
                    || keyCode == 'a'
                    || keyCode == ' '
                    || keyCode == '\n') {
                return 131072;
            }

            if (keyCode == 'i'
                    || keyCode == 'o'
                    || keyCode == 'p'
                    || keyCode == '\b') {
                return 262144;
            }
        }

        int gameAction = 0;
        try {
            // getGameAction rejects codes it does not know; the catch leaves gameAction at 0 so
            // the code falls through to the soft key and table checks.
            gameAction = canvas.getGameAction(keyCode);
        } catch (Exception e) {
            // ignore
        }

        if (Canvas.FIRE == gameAction) {
            // A digit that is also a game action keeps its digit bit, so '5' gives 32 rather than
            // 16384; isFire accepts both bits, so either way it reports fire.
            if (keyCode == '5') {
                return 32;
            }
            // fallback to canvas fire mask
            return 16384;
        }

        if (Canvas.UP == gameAction) {
            if (keyCode == '2') {
                return 4;
            }
            return 4096;
        }

        if (Canvas.RIGHT == gameAction) {
            if (keyCode == '6') {
                return 64;
            }
            return 2048;
        }

        if (Canvas.LEFT == gameAction) {
            if (keyCode == '4') {
                return 16;
            }
            return 1024;
        }

        if (Canvas.DOWN == gameAction) {
            if (keyCode == '8') {
                return 256;
            }
            return 8192;
        }

        // fallback hardware-specific soft keys mapping
        if (keyCode == leftSoftKey) {
            return 131072;
        }

        if (keyCode == rightSoftKey) {
            return 262144;
        }

        // map common soft key values to masks
        switch (keyCode) {
            // These cover common soft key codes on devices where detection found nothing, or found
            // a different pair.
            case -22:
            case -7:
            case 22:
                return 262144;
            case -21:
            case -6:
            case 21:
                return 131072;
            case Canvas.KEY_POUND:
                return 65536;
            case Canvas.KEY_STAR:
                return 32768;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 32;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;

            default:
                break;
        }

        return 0;
    }

    public final void pressKey(int keyMask) {
        setKeys(keyMask, false);
    }

    public final void setKeys(int keyBits, boolean repeated) {
        lastKey = keyBits;
        // Held keys accumulate, so pressing up (4096) and then fire (16384) leaves heldKeys at
        // 20480.
        heldKeys |= lastKey;
        this.repeated = repeated;
    }

    public final int getKeyBits() {
        return getKeyBitsConsume(false);
    }

    /**
     * With consume set, the press is reported once and the next read returns 0 until another key
     * is pressed.
     */
    public final int getKeyBitsConsume(boolean consume) {
        if (!consume) {
            return lastKey;
        }

        int value = lastKey;
        lastKey = 0;
        return value;
    }

    public final boolean isHeld(int mask) {
        // The equality test matches masks that are not single bits, which the bitwise test alone
        // would miss once heldKeys is cleared.
        if ((mask & heldKeys) != 0 || lastKey == mask) {
            return true;
        }

        return false;
    }

    public final boolean isLeft() {
        // Keypad 4 (16) and the left game action (1024) both count as left; the other direction
        // checks pair their bits the same way.
        if (isHeld(16) || isHeld(1024)) {
            return true;
        }

        return false;
    }

    public final boolean isRight() {
        if (isHeld(64) || isHeld(2048)) {
            return true;
        }

        return false;
    }

    public final boolean isUp() {
        if (isHeld(4) || isHeld(4096)) {
            return true;
        }

        return false;
    }

    public final boolean isDown() {
        if (isHeld(256) || isHeld(8192)) {
            return true;
        }

        return false;
    }

    public final boolean isFire() {
        if (isHeld(32) || isHeld(16384)) {
            return true;
        }

        return false;
    }

    /**
     * Static mask checks (compare raw key mask)
     */
    public static boolean isLeftMask(int mask) {
        // These compare the whole mask for equality, so a combined value such as 1040 is not
        // counted as left.
        if (mask == 16 || mask == 1024) {
            return true;
        }

        return false;
    }

    public static boolean isRightMask(int mask) {
        if (mask == 64 || mask == 2048) {
            return true;
        }

        return false;
    }

    public static boolean isFireMask(int mask) {
        if (mask == 32 || mask == 16384) {
            return true;
        }

        return false;
    }

    public static boolean isSoftKeyMask(int mask) {

        if (mask == 131072 || mask == 262144 || mask == 65536
                || mask == 32768) {
            return true;
        }

        return false;
    }

    public static boolean isLeftSoftMask(int mask) {

        // Star counts as the left soft key and pound as the right soft key in the two checks
        // below.
        if (mask == 131072 || mask == 32768) {
            return true;
        }

        return false;
    }

    public static boolean isRightSoftMask(int mask) {
        if (mask == 262144 || mask == 65536) {
            return true;
        }

        return false;
    }

    public final boolean hasAnyKey() {

        if (lastKey != 0 || heldKeys != 0) {
            return true;
        }

        return false;
    }

    /**
     * Initialize soft key codes based on platform and available canvas keyName
     * mappings.
     */
    private final void initKeyCodes(String platformName) {
        // If a platform is specified, prefer it
        if (platformName.toUpperCase().equals("MOTOROLA")) {
            // A key name containing "SOFT" for -21 selects the negative pair; otherwise the
            // positive 21/22 pair is taken.
            if (canvas.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                leftSoftKey = -21;
                rightSoftKey = -22;
            } else {
                leftSoftKey = 21;
                rightSoftKey = 22;
            }
            return;
        }

        if (platformName.toUpperCase().equals("LG")) {
            leftSoftKey = -202;
            rightSoftKey = -203;
            return;
        }

        if (platformName.toUpperCase().equals("NOKIA")) {
            leftSoftKey = -6;
            rightSoftKey = -7;
            return;
        }

        if (platformName.toUpperCase().equals("SIEMENS")) {
            leftSoftKey = -1;
            rightSoftKey = -4;
            return;
        }

        // default heuristics
        leftSoftKey = 0;
        rightSoftKey = 0;

        try {
            // Some Siemens classes
            Class.forName("com.siemens.mp.game.Light");
            leftSoftKey = -1;
            rightSoftKey = -4;
            return;
        } catch (ClassNotFoundException ex) {
        }

        try {
            Class.forName("com.motorola.phonebook.PhoneBookRecord");
            if (canvas.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                leftSoftKey = -21;
                rightSoftKey = -22;
            } else {
                leftSoftKey = 21;
                rightSoftKey = 22;
            }
            return;
        } catch (ClassNotFoundException ex) {
        }

        // search for soft keys in device
        try {
            // The checks run in order, so when several codes are named as soft keys the last
            // match, -6/-7, wins.
            if (canvas.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                leftSoftKey = 21;
                rightSoftKey = 22;
            }
            if (canvas.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                leftSoftKey = -21;
                rightSoftKey = -22;
            }
            if (canvas.getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
                leftSoftKey = -6;
                rightSoftKey = -7;
            }
        } catch (Exception ex) {
        }

        int max = 127;
        // Scans codes -127 to 126; a name containing "SOFT" and "1" sets the left key and one
        // containing "2" sets the right, overriding the earlier checks.
        for (int i = -max; i < max; ++i) {
            try {
                if (canvas.getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
                    if (canvas.getKeyName(i).indexOf("1") >= 0) {
                        leftSoftKey = i;
                    }
                    if (canvas.getKeyName(i).indexOf("2") >= 0) {
                        rightSoftKey = i;
                    }
                }
            } catch (Exception ex) {
                // A code without a name sets the common -6/-7 pair while no soft key is found yet;
                // later codes in the loop may still overwrite it.
                if (leftSoftKey == 0 && rightSoftKey == 0) {
                    leftSoftKey = -6;
                    rightSoftKey = -7;
                }
            }
        }
    }

    static {
        CalraRel.classLoaded("bg");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bg");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
