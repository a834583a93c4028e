/*
 * Records pointer events in pending fields and copies them into the fields readers use only when
 * commit is called, so a frame reads one consistent snapshot of position, drag origin and the
 * press, move and release flags. Readers see a press, drag or release only after the next commit.
 * rebaseX and rebaseY move the drag origin to the current position, and a lock lets the gesture
 * end without a release being reported. Every y value is shifted by the static offset.
 */
package unnamed;

import galaxy.Midlet;

import calrarel.CalraRel;

public final class PointerState {
    static {
        CalraRel.classLoaded("ae");
    }
    public int currentX;
    public int currentY;
    private int prevX;
    private int prevY;
    public static int offset;
    private boolean justPressed;
    private boolean released;
    public boolean moved;
    private boolean locked;
    private int eventX;
    private int eventY;
    private int startX;
    private int startY;
    private boolean pressEvent;
    private boolean releaseEvent;
    private boolean moveEvent;

    public PointerState() {
        System.getProperty("microedition.platform");
        // offset is static, so creating any PointerState clears the shift for all of them.
        offset = 0;
    }

    public final void commit() {
        currentX = eventX;
        currentY = eventY;
        prevX = startX;
        prevY = startY;
        justPressed = pressEvent;
        moved = moveEvent;
        released = releaseEvent;
    }

    public final void press(int x, int y) {
        startX = x;
        eventX = x;
        eventY = startY = y + offset;
        pressEvent = true;
        // A press also counts as a move, so isActive is true on the frame of the press.
        moveEvent = true;
        releaseEvent = false;
        locked = false;
    }

    public final void drag(int x, int y) {
        eventX = x;
        eventY = y + offset;
        moveEvent = true;
    }

    public final void release() {
        // While locked, a release ends the move but never sets releaseEvent; the next press clears
        // the lock.
        if (locked) {
            moveEvent = false;
        } else {
            releaseEvent = true;
            moveEvent = false;
        }
    }

    public final boolean isActive() {
        return moved || released || justPressed;
    }

    public final void rebaseX(boolean unlockRequired) {
        // For example, with currentX 120 and prevX 100, deltaX is 20; after rebaseX it is 0, and
        // startX moves too so the next commit keeps the new origin.
        prevX = currentX;
        startX = currentX;
        locked = unlockRequired;
    }

    public final void rebaseY(boolean unlockRequired) {
        prevY = currentY;
        startY = currentY;
        locked = unlockRequired;
    }

    public final int deltaX() {
        return currentX - prevX;
    }

    public final int deltaY() {
        return currentY - prevY;
    }

    public final boolean wasTapped() {
        return readPress(true);
    }

    public final boolean readPress(boolean consume) {
        boolean result = justPressed;
        if (consume) {
            clearPress();
        }
        return result;
    }

    public final boolean isReleased() {
        return released;
    }

    /**
     * Clears both published and pending flags but keeps the coordinates.
     */
    public final void reset() {
        justPressed = false;
        released = false;
        moved = false;
        pressEvent = false;
        moveEvent = false;
        releaseEvent = false;
        Midlet.sout("pointer.flush");
    }

    /**
     * Also clears pressEvent so the next commit does not bring the press back.
     */
    public final void clearPress() {
        justPressed = false;
        pressEvent = false;
    }

    public final void lock() {
        locked = true;
    }

    // ---- Class lifecycle ----
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ae");
    }
    public static void staticSuperCleaningRoutine() {
        offset = 0;
    }
}
