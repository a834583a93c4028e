/*
 * Turns raw device key codes into one-bit masks and keeps two pieces of input state: the mask of
 * the latest key, and an accumulated set of keys that are down. pressKey and setKeys write both
 * pieces. releaseKey removes a bit from the down set, and resetPressed, consumePressed and
 * clearHeld empty them. The query methods test those bits, while the static helpers classify a
 * single mask value. Soft-key codes differ between handsets, so the constructor detects them once,
 * and mapKeyCode compares against them before falling back to a fixed table.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import calrarel.CalraRel;

public final class KeyMapper2 {
    /**
     * These are the raw soft-key codes found by initKeyCodes. A value of 0 means detection found
     * no soft key.
     */
    private int leftSoftKeyCode;
    private int rightSoftKeyCode;
    /**
     * pressed holds only the mask of the most recent key. held collects the bits of every key
     * pressed since it was last cleared.
     */
    private int pressed;
    public int held;
    private Canvas canvas;
    public boolean repeated;

    public KeyMapper2(Canvas canvas) {
        this.canvas = canvas;
        // An empty vendor string matches none of the named vendors, so detection always runs
        // through the probing branch.
        initKeyCodes("");
    }

    public final int pressKey(int keyCode) {
        setPressed(mapKeyCode(keyCode));
        return pressed;
    }

    /**
     * Only the released key's bit leaves held. pressed keeps its value until resetPressed or
     * consumePressed clears it.
     */
    public final int releaseKey(int keyCode) {
        int key = mapKeyCode(keyCode);
        held &= ~key;
        return key;
    }

    public final void resetPressed() {
        pressed = 0;
        repeated = false;
    }

    public final void clearHeld() {
        held = 0;
    }

    public final void reset() {
        clearHeld();
        resetPressed();
    }

    /**
     * On QWERTY keyboards these character codes come before the game actions: q, w, e, a,
     * space and newline act as the left soft key, and i, o, p and backspace as the right.
     */
    private int mapKeyCode(int keyCode) {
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
        // If getGameAction throws, action stays 0, which matches no game action. The key then
        // falls through to the soft-key checks and the table.
        int action = 0;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }

        // A number key that doubles as a game action keeps its digit bit, while a separate key
        // gets the action bit. For example, KEY_NUM5 reported as FIRE gives 32, and a dedicated
        // fire key gives 16384. The other four directions follow the same rule.
        if (Canvas.FIRE == action) {
            if (keyCode == Canvas.KEY_NUM5) {
                return 32;
            }
            return 16384;
        }
        if (Canvas.LEFT == action) {
            if (keyCode == Canvas.KEY_NUM4) {
                return 16;
            }
            return 1024;
        }
        if (Canvas.UP == action) {
            if (keyCode == Canvas.KEY_NUM2) {
                return 4;
            }
            return 4096;
        }
        if (Canvas.RIGHT == action) {
            if (keyCode == Canvas.KEY_NUM6) {
                return 64;
            }
            return 2048;
        }
        if (Canvas.DOWN == action) {
            if (keyCode == Canvas.KEY_NUM8) {
                return 256;
            }
            return 8192;
        }
        // The detected soft-key codes are tested before the fixed table, so they take precedence
        // over any code listed there.
        if (keyCode == leftSoftKeyCode) {
            return 131072;
        } else if (keyCode == rightSoftKeyCode) {
            return 262144;
        }
        // In the fallback table, -7, 22 and -22 mean the right soft key, and -6, 21 and -21 mean
        // the left. Digit n maps to 1 << n, so KEY_NUM7 gives 128. Unknown codes give 0, which
        // sets no bit.
        switch (keyCode) {
            case -22:
            case 22:
            case -7:
                return 262144;
            case -21:
            case 21:
            case -6:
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
                return 0;
        }
    }

    public final void setPressed(int keyMask) {
        setKeys(keyMask, false);
    }

    /**
     * pressed is replaced while held is ORed. Pressing the 4-bit key and then the 16-bit key
     * leaves pressed at 16 and held at 20.
     */
    public final void setKeys(int keyBits, boolean repeated) {
        pressed = keyBits;
        held |= pressed;
        this.repeated = repeated;
    }

    public final int getPressed() {
        return consumePressed(false);
    }

    /**
     * With consume set, the value is read and then cleared, so a second call returns 0.
     */
    public final int consumePressed(boolean consume) {
        if (!consume) {
            return pressed;
        }
        int value = pressed;
        pressed = 0;
        return value;
    }

    /**
     * A key counts if any of its bits is in held, or if pressed equals the mask exactly. With
     * pressed 32 and held cleared to 0, isHeld(32) is still true.
     */
    public final boolean isHeld(int keyCodeMask) {
        return (held & keyCodeMask) != 0
                || pressed == keyCodeMask;
    }

    /**
     * Each direction accepts either its digit bit or its game-action bit.
     */
    public final boolean isLeft() {
        return isHeld(16) || isHeld(1024);
    }

    public final boolean isRight() {
        return isHeld(64) || isHeld(2048);
    }

    public final boolean isUp() {
        return isHeld(4) || isHeld(4096);
    }

    public final boolean isDown() {
        return isHeld(256) || isHeld(8192);
    }

    /**
     * Fire is the '5' bit (32) or the fire bit (16384), and left checks the '4' (16) and left
     * (1024) bits, as isFireMask and isLeftMask do.
     */
    public final boolean isFire() {
        return isHeld(32) || isHeld(16384);
    }

    /**
     * The static checks compare the whole mask, so a combined mask such as 16 | 1024 is not
     * reported as left.
     */
    public static boolean isLeftMask(int mask) {
        return mask == 16 || mask == 1024;
    }

    public static boolean isRightMask(int mask) {
        return mask == 64 || mask == 2048;
    }

    public static boolean isFireMask(int mask) {
        return mask == 32 || mask == 16384;
    }

    public static boolean isSoftKey(int key) {
        return key == 131072 || key == 262144 || key == 65536 || key == 32768;
    }

    /**
     * Star counts with the left soft key and pound with the right.
     */
    public static boolean isLeftSoftKey(int key) {
        return key == 131072 || key == 32768;
    }

    public static boolean isRightSoftKey(int key) {
        return key == 262144 || key == 65536;
    }

    public final boolean hasInput() {
        return pressed != 0 || held != 0;
    }

    // soft key codes by vendor name, else guessed from vendor classes and key names
    private final void initKeyCodes(String vendor) {
        // Vendor names are compared in upper case. A matching vendor sets both codes and skips all
        // probing.
        if (vendor.toUpperCase().equals("MOTOROLA")) {
            if (canvas.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                leftSoftKeyCode = -21;
                rightSoftKeyCode = -22;
            } else {
                leftSoftKeyCode = 21;
                rightSoftKeyCode = 22;
            }
        } else if (vendor.toUpperCase().equals("LG")) {
            leftSoftKeyCode = -202;
            rightSoftKeyCode = -203;
        } else if (vendor.toUpperCase().equals("NOKIA")) {
            leftSoftKeyCode = -6;
            rightSoftKeyCode = -7;
        } else if (vendor.toUpperCase().equals("SIEMENS")) {
            leftSoftKeyCode = -1;
            rightSoftKeyCode = -4;
        } else {
            // Both codes start at 0 (none found), and the presence of a vendor class checked
            // through Class.forName decides first.
            leftSoftKeyCode = 0;
            rightSoftKeyCode = 0;
            try {
                Class.forName("com.siemens.mp.game.Light");
                leftSoftKeyCode = -1;
                rightSoftKeyCode = -4;
            } catch (ClassNotFoundException e) {
                try {
                    Class.forName("com.motorola.phonebook.PhoneBookRecord");
                    if (canvas.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                        leftSoftKeyCode = -21;
                        rightSoftKeyCode = -22;
                    } else {
                        leftSoftKeyCode = 21;
                        rightSoftKeyCode = 22;
                    }
                } catch (ClassNotFoundException e1) {
                    // Each matching name check overrides the one before it, so -6/-7 beats
                    // -21/-22, which beats 21/22. Any exception here keeps the last match.
                    try {
                        if (canvas.getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
                            leftSoftKeyCode = 21;
                            rightSoftKeyCode = 22;
                        }
                        if (canvas.getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
                            leftSoftKeyCode = -21;
                            rightSoftKeyCode = -22;
                        }
                        if (canvas.getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
                            leftSoftKeyCode = -6;
                            rightSoftKeyCode = -7;
                        }
                    } catch (Exception e2) {
                    }
                    // The scan overwrites earlier guesses with any key name containing "SOFT" plus
                    // "1" or "2". A getKeyName failure sets -6 and -7 while no soft key is found yet.
                    for (int i = -127; i < 127; ++i) {
                        try {
                            if (canvas.getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
                                if (canvas.getKeyName(i).indexOf("1") >= 0) {
                                    leftSoftKeyCode = i;
                                }
                                if (canvas.getKeyName(i).indexOf("2") >= 0) {
                                    rightSoftKeyCode = i;
                                }
                            }
                        } catch (Exception e3) {
                            if (leftSoftKeyCode == 0 && rightSoftKeyCode == 0) {
                                leftSoftKeyCode = -6;
                                rightSoftKeyCode = -7;
                            }
                        }
                    }
                }
            }
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("de");
    }

    public static void staticSuperCleaningRoutine() {
    }

    static {
        calrarel.CalraRel.classLoaded("de");
    }
}
