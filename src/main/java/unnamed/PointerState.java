package unnamed;

import galaxy.Midlet;

import calrarel.CalraRel;

/**
 * Buffers pointer events from the input thread, then publishes them all at once to the current and
 * prev fields through commit().
 */
public final class PointerState {
    static {
        CalraRel.classLoaded("ae");
    }
    public int currentX;
    public int currentY;
    private int prevX;
    private int prevY;
    public static int timeOffset;
    private boolean dragged;
    private boolean released;
    public boolean pressed;
    private boolean locked;
    private int eventX;
    private int eventTime;
    private int startX;
    private int startY;
    private boolean pressEvent;
    private boolean releaseEvent;
    private boolean moveEvent;

    public PointerState() {
        System.getProperty("microedition.platform");
        timeOffset = 0;
    }

    public final void commit() {
        currentX = eventX;
        // eventTime holds the event's y coordinate plus timeOffset, so currentY is that y as well.
        currentY = eventTime;
        prevX = startX;
        prevY = startY;
        dragged = pressEvent;
        pressed = moveEvent;
        released = releaseEvent;
    }

    public final void press(int x, int y) {
        startX = x;
        eventX = x;
        eventTime = startY = y + timeOffset;
        pressEvent = true;
        moveEvent = true;
        releaseEvent = false;
        locked = false;
    }

    public final void drag(int x, int y) {
        eventX = x;
        eventTime = y + timeOffset;
        moveEvent = true;
    }

    /**
     * While locked the release is swallowed, so isReleased stays false for this gesture.
     */
    public final void release() {
        if (locked) {
            moveEvent = false;
        } else {
            releaseEvent = true;
            moveEvent = false;
        }
    }

    public final boolean isActive() {
        return pressed || released || dragged;
    }

    /**
     * Rebases the x baseline on the current point so deltaX restarts from zero; locked suppresses
     * the coming release.
     */
    public final void startGesture(boolean unlockRequired) {
        prevX = currentX;
        startX = currentX;
        locked = unlockRequired;
    }

    public final void startMove(boolean unlockRequired) {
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

    public final boolean consumeDrag() {
        return checkDrag(true);
    }

    public final boolean checkDrag(boolean consume) {
        boolean result = dragged;
        if (consume) {
            clearDragState();
        }
        return result;
    }

    public final boolean isReleased() {
        return released;
    }

    public final void reset() {
        dragged = false;
        released = false;
        pressed = false;
        pressEvent = false;
        moveEvent = false;
        releaseEvent = false;
        Midlet.sout("pointer.flush");
    }

    /**
     * Also clears pressEvent so the next commit does not bring the drag back.
     */
    public final void clearDragState() {
        dragged = false;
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
        timeOffset = 0;
    }
}
