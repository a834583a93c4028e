/*
 * Buffers pointer input: press, drag and release write only pending fields, and commit copies them
 * into the current position, the start point and the justPressed, moved and released flags read by
 * the rest of the frame. getDeltaX and getDeltaY measure from the start point, which rebaseX and
 * rebaseY move to the current position. locked, set by lock or by a rebase, makes release drop the
 * up event, and every y gets the static offset added.
 */
package unnamed;

import galaxy.Midlet;

import calrarel.CalraRel;

public final class PointerTracker {
    public int currentX;
    public int currentY;
    private int savedX;
    private int savedY;
    public static int offset;
    private boolean justPressed;
    private boolean released;
    public boolean moved;
    private boolean locked;
    private int pendingX;
    private int pendingY;
    private int startX;
    private int startY;
    private boolean pendingDown;
    private boolean pendingUp;
    private boolean pendingMove;

    static {
        CalraRel.classLoaded("cb");
    }

    public PointerTracker() {
        System.getProperty("microedition.platform");
        offset = 0;
    }

    public final void commit() {
        currentX = pendingX;
        currentY = pendingY;
        savedX = startX;
        savedY = startY;
        justPressed = pendingDown;
        moved = pendingMove;
        released = pendingUp;
    }

    public final void press(int x, int y) {
        pendingX = startX = x;
        // press also sets the start point and clears locked, so after the next commit each gesture
        // starts unlocked with zero delta.
        pendingY = startY = y + offset;
        pendingDown = true;
        pendingMove = true;
        pendingUp = false;
        locked = false;
    }

    public final void drag(int x, int y) {
        pendingX = x;
        pendingY = y + offset;
        pendingMove = true;
    }

    public final void release() {
        if (locked) {
            // While locked, pendingUp stays false, so isReleased does not report the end of this
            // gesture.
            pendingMove = false;
            return;
        }
        pendingUp = true;
        pendingMove = false;
    }

    public final boolean isChanged() {
        return moved || released || justPressed;
    }

    public final void rebaseX(boolean locked) {
        savedX = startX = currentX;
        this.locked = locked;
    }

    public final void rebaseY(boolean locked) {
        savedY = startY = currentY;
        this.locked = locked;
    }

    public final int getDeltaX() {
        return currentX - savedX;
    }

    public final int getDeltaY() {
        return currentY - savedY;
    }

    public final boolean wasTapped() {
        return readTap(true);
    }

    public final boolean readTap(boolean clear) {
        // readTap(false) reads the press without consuming it. wasTapped consumes it, clearing
        // pendingDown too so the next commit does not bring it back.
        boolean result = justPressed;
        if (clear) {
            clearPress();
        }
        return result;
    }

    public final boolean isReleased() {
        return released;
    }

    public final void reset() {
        justPressed = false;
        released = false;
        moved = false;
        pendingDown = false;
        pendingMove = false;
        pendingUp = false;
        Midlet.sout("pointer.flush");
    }

    public final void clearPress() {
        justPressed = false;
        pendingDown = false;
    }

    public final void lock() {
        locked = true;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cb");
    }

    public static void staticSuperCleaningRoutine() {
        offset = 0;
    }
}
