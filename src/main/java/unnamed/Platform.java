package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import galaxy.Midlet;
import calrarel.CalraRel;
import calrarel.FakeDisplay;
import calrarel.misc.PublicKeys;

/**
 * The midlet's one canvas and screen controller. It loads the bundled resources while drawing
 * their progress, then runs the loop: each frame it passes the queued key and pointer events to the
 * key mappers and pointer states of both families, ticks the open screen, hands it the input and
 * paints the screen stack. Windows, dialogs and lists are kept on a stack: the one on top gets the
 * input, and closing it shows the one under it again. Screen size and device flags are read from
 * the canvas and from the keys it has seen.
 */
public final class Platform extends Canvas implements PublicKeys, Runnable {

    /** The game server's start page, opened once the resources are loaded. */
    public static final String START_PAGE = "http://app.gameserver.example/index.php";

    /** The running canvas: it opens the windows and video is shown on it. */
    public static Platform canvas;
    public static int screenWidth;
    public static int screenHeight;
    /** Text the input boxes offer to put into their text. */
    public static String pendingText;
    /** Id of the view (orbit group) the player is in; the scene's menus mark its entries. */
    public static int activeViewMode;

    // Values mixed into the hashes of MenuItem, ItemRecord, ChatPanel, ChatLog and WidgetBase and
    // multiplied by the sizes of the bundled images while they load.
    public static long resourceHash;
    public static long mixConstant;
    public static long seedFactor;
    public static long hashBase;
    public static String hashSource;

    /** The screens, bottom first; the last one is shown on top and gets the input. */
    private static Vector screens;
    /** The input box a page's text field is being edited in, until its text comes back. */
    private static InputBox inputBox;
    /** The text boxes the lists of both families edit a row's text in, made on first use. */
    private static InputBox textScreen;
    private static TextInputScreen inputScreen;
    /** Where the pointer was when a drag over a chat log last moved it a row. */
    private static int dragY;
    private static boolean locked;
    private static boolean loading;
    private static int progressTotal;
    private static int progressDone;
    private static boolean qwertySeen;
    private static boolean keypadSeen;
    private static boolean softKeySeen;
    /** The block read in progress: where it goes, its thread and its result (0 while it runs). */
    private static final Object BLOCK_LOCK = new Object();
    /**
     * These three are read and written under BLOCK_LOCK; result is 0 while the read runs, 1 when
     * it ended well and -1 when it failed.
     */
    private static int offset;
    private static int result;
    private static Thread blockThread;

    /**
     * Frame length in ms; about 20 frames a second when the work is quick.
     */
    private static final int FRAME_TIME = 50;
    /**
     * Longest time in ms that stop waits for the loop thread.
     */
    private static final int STOP_WAIT = 1000;
    /** Longest wait for one block of a download. */
    private static final int BLOCK_WAIT = 20000;
    private static final int LARGE_SCREEN = 240;
    private static final int DOUBLE_SCALE_SCREEN = 480;
    /** Heap a device needs for the large skin and for the planets' own images. */
    private static final long LARGE_HEAP = 1024 * 1024;
    /** Below this heap the JAR's bodies and heads are kept in RMS rather than in memory. */
    private static final long SMALL_HEAP = 512 * 1024;

    /**
     * Kinds in an event's first slot; takeInput treats any kind not listed as a pointer release.
     */
    private static final int KEY_PRESS = 1;
    private static final int KEY_REPEAT = 2;
    private static final int KEY_RELEASE = 3;
    private static final int POINTER_PRESS = 4;
    private static final int POINTER_DRAG = 5;
    private static final int POINTER_RELEASE = 6;

    public final Midlet midlet;
    /** Key and pointer state of family B's screens (BrowserScreen, ItemList ...). */
    public final KeyMapper keyMapper;
    public final PointerState pointerState;
    /** Key and pointer state of family A's screens (Fonts, WidgetBase ...). */
    public final KeyMapper2 keyMapper2;
    public final PointerTracker pointerTracker;
    /** Soft key bar of the family A windows. */
    public CommandBar commandBar;
    /** Soft key bar of the family B windows (BrowserScreen, ConfirmBox). */
    public SoftKeyBar softKeyBar;

    /** Events from the event thread, each an int[3]: kind, key code or x, y. */
    private final Vector events;
    private Thread loop;
    private boolean running;
    /**
     * Touched only by the loop thread.
     */
    private boolean loaded;
    /** The transfer a block is being read from, and the buffer the block goes into. */
    private DownloadTask stream;
    private byte[] buffer;
    /** The person (FormField or LinkItem) whose editor is open, which the values picked go to. */
    private Object person;
    /**
     * Held by a frame's work and by the painting of the stack: the fonts measure and draw with
     * shared scratch values, so a paint the system asks for must wait until the work is done.
     */
    private final Object frameLock = new Object();

    static {
        // The same steps as staticClinitSuperClone; keep the two alike.
        CalraRel.classLoaded("e");
        screens = new Vector();
        pendingText = "";
    }

    public Platform(Midlet midlet) {
        this.midlet = midlet;
        // canvas is set before anything else here, because the static helpers and repaintProgress
        // go through it.
        canvas = this;
        this.events = new Vector();
        this.keyMapper = new KeyMapper(this);
        this.pointerState = new PointerState();
        this.keyMapper2 = new KeyMapper2(this);
        this.pointerTracker = new PointerTracker();
        updateSize();
    }

    // ---- The loop ----

    /** Starts the loop thread, or lets the running one go on. */
    public final void start() {
        // Under the events lock, like stop, so a start and a stop cannot run through each other.
        synchronized (this.events) {
            if (this.running) {
                return;
            }
            this.running = true;
            this.loop = new Thread(this);
            this.loop.start();
        }
    }

    /**
     * Stops the loop and waits, for a second at most, until its thread has finished the frame it
     * is in (a frame waiting for a paint on the caller's thread cannot finish meanwhile).
     */
    public final void stop() {
        synchronized (this.events) {
            this.running = false;
            this.events.notifyAll();
            long end = System.currentTimeMillis() + STOP_WAIT;
            long rest;
            // A stop called on the loop thread itself does not wait for its own end; waiting on
            // events lets the lock go, so the loop can finish its frame and clear loop.
            while (this.loop != null && this.loop != Thread.currentThread()
                    && (rest = end - System.currentTimeMillis()) > 0) {
                try {
                    this.events.wait(rest);
                } catch (InterruptedException e) {
                }
            }
            // Cleared even when the second ran out, so a later start makes a new thread.
            this.loop = null;
        }
    }

    private boolean isRunning() {
        synchronized (this.events) {
            return this.running;
        }
    }

    /**
     * Loads the resources on the first start, opens the start page, then runs the frames. When
     * the last screen has closed, the midlet ends.
     */
    public final void run() {
        // Set before loading, so a restart after stop never loads again. If loading or the start
        // page fails, nothing is pushed, and the first frame finds the stack empty and ends the
        // midlet.
        if (!this.loaded) {
            this.loaded = true;
            try {
                loadResources();
                // Under frameLock because a paint the system asks for may already walk the stack.
                synchronized (this.frameLock) {
                    openStartPage();
                }
            } catch (Exception e) {
                Midlet.sout("start failed: " + e.toString());
            }
        }
        while (isRunning()) {
            long start = System.currentTimeMillis();
            try {
                frame();
            } catch (Exception e) {
                // A screen's failure costs its frame, not the loop.
                Midlet.sout("frame failed: " + e.toString());
            }
            // An empty stack ends the midlet. running and loop are cleared first, so a stop called
            // meanwhile does not wait for this thread.
            if (topScreen() == null) {
                synchronized (this.events) {
                    this.running = false;
                    this.loop = null;
                }
                this.midlet.notifyDestroyed();
                return;
            }
            // Keeps frames about 50 ms apart: a frame that took 30 ms waits 20 ms more, one that
            // took 60 ms does not wait.
            long rest = FRAME_TIME - (System.currentTimeMillis() - start);
            synchronized (this.events) {
                // A queued event skips the wait, and queue's notify cuts it short, so input is not
                // held back a whole frame.
                if (this.running && rest > 0 && this.events.isEmpty()) {
                    try {
                        this.events.wait(rest);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        // stop() waits for this.
        synchronized (this.events) {
            // Cleared only when it still names this thread: a thread that start made after a
            // timed-out stop keeps its entry.
            if (this.loop == Thread.currentThread()) {
                this.loop = null;
            }
            // Wakes a stop that is waiting for the frame to end.
            this.events.notifyAll();
        }
    }

    /**
     * The canvas is shown again, after the midlet was paused too: the loop goes on. A key released
     * while another screen was shown never reached the canvas, so no key stays held.
     */
    protected final void showNotify() {
        this.keyMapper.clearActive();
        this.keyMapper2.clearHeld();
        // Only the canvas that the midlet holds as its game restarts its loop.
        if (Midlet.game == this) {
            start();
        }
    }

    /**
     * Loads the bundled images of both families and the skins; the loaders report their progress
     * through setProgressTotal, advanceProgress and repaintProgress. Keys are locked meanwhile.
     */
    private void loadResources() {
        // loading is set before the first repaintProgress, because both paint and repaintProgress
        // check it.
        loading = true;
        locked = true;
        repaintProgress();
        // The fonts and their character tables come before anything that normalizes text.
        TextRenderer.init();
        // The record stores come first: their constructors read the keys of the images kept in
        // them, which the image loaders look up.
        new RmsStore();
        new RmsImageCache();
        ImageManager.init();
        ResourceManager.createInstance();
        new SkinResources(true);
        new GuiSkin(true);
        // The close and menu icon that the widgets share, taken as the first widget would take
        // it: the windows and boxes of a touch screen draw it from the start.
        if (isTouchDevice()) {
            WidgetBase.iconImage = ImageManager.getImageEntryById(ImageManager.menuIconId, false, false);
            Widget.iconImage = ResourceManager.getImageEntry(ResourceManager.menuIconId, false, false);
        }
        // The bar stops and input is taken again only after every loader has run.
        loading = false;
        locked = false;
        synchronized (this.events) {
            // Events queued during the loading are thrown away, so none of them reaches the start
            // page.
            this.events.removeAllElements();
        }
    }

    /** Opens a family A window on the server's start page. */
    private void openStartPage() {
        Fonts window = new Fonts(this, this.keyMapper2, this.pointerTracker);
        // The family A bar is made only here; open and openDialog read its height, so they need
        // the start page to have opened first.
        this.commandBar = new CommandBar(screenWidth, screenHeight, isTouchDevice());
        window.commandBar = this.commandBar;
        window.place(screenWidth, screenHeight - this.commandBar.height);
        push(window);
        window.loadUrl(START_PAGE, false);
    }

    /**
     * One frame: the next input event reaches the key mappers and pointer states, the top screen
     * is ticked and gets the input, the stack is painted and the pressed key is cleared.
     */
    private void frame() {
        // The work holds frameLock, but repaint and serviceRepaints come after it is let go:
        // serviceRepaints waits for paint on the event thread, and paint takes frameLock too, so
        // calling it inside would never return.
        synchronized (this.frameLock) {
            work();
        }
        repaint();
        serviceRepaints();
        // Cleared only after the paint, so a pressed key counts for exactly one frame: its tick,
        // its handler and its paint.
        this.keyMapper.clearPressed();
        this.keyMapper2.resetPressed();
    }

    /** A frame's work: the input, the top screen's tick and handlers, finished downloads. */
    private void work() {
        boolean keyPressed = takeInput();
        this.pointerState.commit();
        this.pointerTracker.commit();
        // A room takes its lines under the lists it shows too.
        Object[] stack = stackCopy();
        for (int i = 0; i < stack.length; i++) {
            if (stack[i] instanceof Room) {
                ((Room) stack[i]).frame();
            }
        }
        Object top = topScreen();
        if (top != null) {
            tickScreen(top);
            // The tick may close the screen or push another; the input goes to the screen only
            // while it is still on top.
            if (top == topScreen()) {
                int result = 0;
                if (keyPressed) {
                    result = keysToScreen(top);
                } else if (this.pointerTracker.isChanged() || this.pointerState.isActive()) {
                    result = pointerToScreen(top);
                }
                // 4 from a person's editor: the values picked go back to the person, and it
                // closes as on 2 from a screen's key or pointer handler.
                if (result == 4 && top instanceof DualValueSelector) {
                    ((FormField) this.person).setParts(((DualValueSelector) top).firstIndex, ((DualValueSelector) top).secondIndex);
                    result = 2;
                }
                if (result == 4 && top instanceof WheelTimePicker) {
                    ((LinkItem) this.person).setParts(((WheelTimePicker) top).headIndex, ((WheelTimePicker) top).bodyIndex);
                    result = 2;
                }
                // 2 from any handler, or from an editor's 4 above, closes the screen.
                if (result == 2) {
                    close(top);
                    // A tap whose release the closed screen has not yet taken must not reach the
                    // screen under it.
                    this.pointerTracker.reset();
                    this.pointerState.reset();
                }
            }
        }
        // A finished download is handed to what asked for it, and the next queued one starts.
        ImageManager.completeDownload();
        ResourceManager.finishCurrentDownload();
    }

    /**
     * Passes queued events to the key mappers and pointer states up to and including the first key
     * press or repeat, so that each key gets a frame of its own. A repeat marks the key as held
     * (the mappers' page-wise flag). While locked only releases get through. Returns true when a
     * key was pressed.
     */
    private boolean takeInput() {
        while (true) {
            int[] event;
            synchronized (this.events) {
                if (this.events.isEmpty()) {
                    return false;
                }
                event = (int[]) this.events.elementAt(0);
                this.events.removeElementAt(0);
            }
            // While locked, presses and drags are dropped, but releases get through, so no key or
            // pointer stays held.
            if (locked && event[0] != KEY_RELEASE && event[0] != POINTER_RELEASE) {
                continue;
            }
            switch (event[0]) {
                case KEY_PRESS:
                case KEY_REPEAT:
                    // Every key reaches the mappers of both families; the family of the screen on
                    // top decides which one it reads.
                    int bits = this.keyMapper.pressKeyAndGetBits(event[1]);
                    int bits2 = this.keyMapper2.pressKey(event[1]);
                    if (event[0] == KEY_REPEAT) {
                        this.keyMapper.setKeys(bits, true);
                        this.keyMapper2.setKeys(bits2, true);
                    }
                    // These are the two codes that a tap on the soft key bar presses, so seeing
                    // one means the device has soft keys.
                    if (bits == 131072 || bits == 262144) {
                        softKeySeen = true;
                    }
                    return true;
                case KEY_RELEASE:
                    this.keyMapper.releaseKey(event[1]);
                    this.keyMapper2.releaseKey(event[1]);
                    break;
                case POINTER_PRESS:
                    this.pointerState.press(event[1], event[2]);
                    this.pointerTracker.press(event[1], event[2]);
                    break;
                case POINTER_DRAG:
                    this.pointerState.drag(event[1], event[2]);
                    this.pointerTracker.drag(event[1], event[2]);
                    break;
                default:
                    this.pointerState.release();
                    this.pointerTracker.release();
                    break;
            }
        }
    }

    private void queue(int kind, int a, int b) {
        synchronized (this.events) {
            this.events.addElement(new int[] {kind, a, b});
            // Wakes the loop's frame wait. The loop is the only thread waiting for events here;
            // stop uses notifyAll.
            this.events.notify();
        }
    }

    // ---- Input from the event thread ----

    protected final void keyPressed(int keyCode) {
        CalraRel.globalKeyPressed(this, keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        CalraRel.globalKeyRepeated(this, keyCode);
    }

    protected final void keyReleased(int keyCode) {
        CalraRel.globalKeyReleased(this, keyCode);
    }

    public final void __keyPressed(int keyCode) {
        // Only a press is noted, not a repeat.
        noteKey(keyCode);
        queue(KEY_PRESS, keyCode, 0);
    }

    public final void __keyRepeated(int keyCode) {
        queue(KEY_REPEAT, keyCode, 0);
    }

    public final void __keyReleased(int keyCode) {
        queue(KEY_RELEASE, keyCode, 0);
    }

    /** Letter keys tell a QWERTY keyboard, digits, '*' and '#' a phone keypad. */
    private static void noteKey(int keyCode) {
        // 'q' or 'Q' marks a QWERTY keyboard, '5', '*' or '#' a keypad; other codes set neither
        // flag, and a flag once set stays until the class is cleaned.
        if (keyCode >= 'a' && keyCode <= 'z' || keyCode >= 'A' && keyCode <= 'Z') {
            qwertySeen = true;
        } else if (keyCode >= '0' && keyCode <= '9' || keyCode == '*' || keyCode == '#') {
            keypadSeen = true;
        }
    }

    /**
     * Pointer events are only queued here; the loop hands them to both families' pointer states.
     */
    protected final void pointerPressed(int x, int y) {
        queue(POINTER_PRESS, x, y);
    }

    protected final void pointerDragged(int x, int y) {
        queue(POINTER_DRAG, x, y);
    }

    protected final void pointerReleased(int x, int y) {
        // The release's coordinates are queued, but takeInput passes none of them to the pointer
        // states.
        queue(POINTER_RELEASE, x, y);
    }

    protected final void sizeChanged(int w, int h) {
        // Only the stored sizes change; nothing here re-places windows that are already open.
        updateSize();
    }

    private void updateSize() {
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    // ---- Painting ----

    protected final void paint(Graphics g) {
        // The bar is drawn without frameLock: the loader calls repaintProgress, and with it
        // serviceRepaints, from the loop thread.
        if (loading) {
            paintProgress(g);
            return;
        }
        synchronized (this.frameLock) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // A copy of the stack, so a push or close during the paint does not change the walk;
            // bottom first, so the top screen is drawn last.
            Object[] stack = stackCopy();
            for (int i = 0; i < stack.length; i++) {
                paintScreen(stack[i], g);
            }
        }
    }

    /** The loading bar across the middle of the screen. */
    private void paintProgress(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // On a 240 px wide screen the bar is 180 wide and starts at x 30.
        int width = screenWidth * 3 / 4;
        int x = (screenWidth - width) / 2;
        int y = screenHeight / 2 - 4;
        g.setColor(0x808080);
        g.drawRect(x, y, width, 8);
        // The filled part is in proportion, capped at full: with 178 px inside and 5 of 10 steps
        // done, it is 89 px wide; with no total set, it is 0.
        int done = progressTotal > 0 ? (width - 2) * Math.min(progressDone, progressTotal) / progressTotal : 0;
        g.setColor(0xFFFFFF);
        g.fillRect(x + 2, y + 2, done - 2, 5);
    }

    // ---- Loading progress ----

    /** Starts a loading pass of count steps. */
    public static void setProgressTotal(int count) {
        // Every loader pass starts the bar over from empty.
        progressTotal = count;
        progressDone = 0;
    }

    public static void advanceProgress(int steps) {
        progressDone += steps;
    }

    /** Draws the loading bar at once. */
    public static void repaintProgress() {
        if (canvas != null && loading) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    // ---- The screen stack ----

    /** Puts a screen on top of the stack; it is shown and gets the input from the next frame. */
    public static void push(Object screen) {
        // A screen pushed again is moved to the top, never kept twice.
        synchronized (screens) {
            screens.removeElement(screen);
            screens.addElement(screen);
        }
        // Needs the canvas to exist.
        canvas.repaint();
    }

    /**
     * Takes a screen off the stack and hides it; the one under it is on top again from the next
     * frame.
     */
    public static void close(Object screen) {
        synchronized (screens) {
            // A screen not on the stack is neither hidden nor repainted, so closing it twice is
            // harmless.
            if (!screens.removeElement(screen)) {
                return;
            }
        }
        // Outside the stack's lock: hideScreen reads the stack again, through topScreen and
        // roomOf, after the removal.
        hideScreen(screen);
        canvas.repaint();
    }

    /** Closes every screen, the top one first, as the midlet ends: a room ends its connection. */
    public static void closeAll() {
        Object top;
        while ((top = topScreen()) != null) {
            close(top);
        }
    }

    /** The room that shows the list, or null. */
    private static Room roomOf(Object list) {
        Object[] stack = stackCopy();
        for (int i = 0; i < stack.length; i++) {
            if (stack[i] instanceof Room && ((Room) stack[i]).list == list) {
                return (Room) stack[i];
            }
        }
        return null;
    }

    /** The screen on top of the stack, or null. */
    public static Object topScreen() {
        synchronized (screens) {
            return screens.isEmpty() ? null : screens.lastElement();
        }
    }

    private static Object[] stackCopy() {
        // The classes of a finished midlet are cleaned while the canvas may still be painted.
        if (screens == null) {
            return new Object[0];
        }
        synchronized (screens) {
            Object[] stack = new Object[screens.size()];
            screens.copyInto(stack);
            return stack;
        }
    }

    /*
     * Per-type screen dispatch. A screen type plugs in here: add one "instanceof" branch to each
     * of the methods below that calls the type's own tick, key, pointer, paint and hide members
     * (its key and pointer handlers return 2 to have the screen closed).
     */

    private static int tickScreen(Object screen) {
        // The room's scene and chat log are ticked; its soft keys write a message (left) and leave
        // (right).
        if (screen instanceof Room) {
            Room room = (Room) screen;
            if (room.familyB) {
                // Called in every tick, so the room's bar stays on its codes while the room is on
                // top.
                canvas.softKeyBar.showCode(8);
            } else {
                canvas.commandBar.showCode(8);
            }
            tickScreen(room.scene);
            // Returns the chat log's result; the scene's tick result is not used.
            return tickScreen(room.chat);
        }
        if (screen instanceof BrowserScreen) {
            // The text input's result goes to the window that opened it.
            if (inputScreen != null) {
                inputScreen.deliverResult();
            }
            // The windows under a box go on loading; the top one is ticked last.
            Object[] stack = stackCopy();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i] != screen && stack[i] instanceof BrowserScreen) {
                    ((BrowserScreen) stack[i]).tick();
                }
            }
            return ((BrowserScreen) screen).tick();
        }
        if (screen instanceof Fonts) {
            // Text edited in the input box goes back to the window that opened it.
            if (inputBox != null && inputBox.dispatchPending()) {
                // Cleared only once the text has come back; until then the box stays pending.
                inputBox = null;
                refreshDisplay();
            }
            // The windows under a box go on loading and animating; the top one is ticked last.
            Object[] stack = stackCopy();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i] != screen && stack[i] instanceof Fonts) {
                    ((Fonts) stack[i]).tick();
                }
            }
            return ((Fonts) screen).tick();
        }
        if (screen instanceof WidgetBase) {
            // The text box's result goes to the list that opened it, which shows the canvas again.
            if (textScreen != null) {
                textScreen.dispatchPending();
            }
            return ((WidgetBase) screen).tick();
        }
        if (screen instanceof Widget) {
            if (inputScreen != null) {
                inputScreen.deliverResult();
            }
            return ((Widget) screen).tick();
        }
        // The scenes run their objects' animations, the snow or rain and the caption's scrolling.
        if (screen instanceof PlanetScene2) {
            ((PlanetScene2) screen).update(true);
        }
        if (screen instanceof PlanetScene) {
            ((PlanetScene) screen).update(true);
        }
        return 0;
    }

    private static int keysToScreen(Object screen) {
        // Fire or the left soft key chooses the row of a list the room shows.
        Room owner = roomOf(screen);
        if (owner != null) {
            // The room's family decides which mapper the key is read from.
            int key = owner.familyB ? canvas.keyMapper.getKeyBits() : canvas.keyMapper2.getPressed();
            if (KeyMapper.isFireMask(key) || KeyMapper.isLeftSoftMask(key)) {
                return owner.choose();
            }
        }
        // Left and right go to the room's scene, the other keys to its chat log, but fire, which
        // shows the selected object's menu, 1 the people and 0 the statuses.
        if (screen instanceof Room) {
            Room room = (Room) screen;
            int key = room.familyB ? canvas.keyMapper.getKeyBits() : canvas.keyMapper2.getPressed();
            if (KeyMapper.isLeftSoftMask(key)) {
                room.write();
                return 0;
            }
            if (KeyMapper.isRightSoftMask(key)) {
                // The right soft key closes the room.
                return 2;
            }
            if (KeyMapper.isFireMask(key)) {
                room.showMenu();
                return 0;
            }
            if (key == 2) {
                room.showPeople();
                return 0;
            }
            if (key == 1) {
                room.showStatuses();
                return 0;
            }
            if (KeyMapper.isLeftMask(key) || KeyMapper.isRightMask(key)) {
                return keysToScreen(room.scene);
            }
            return keysToScreen(room.chat);
        }
        if (screen instanceof BrowserScreen) {
            return ((BrowserScreen) screen).handleKeys();
        }
        if (screen instanceof Fonts) {
            return ((Fonts) screen).handleKeyEvent();
        }
        if (screen instanceof WidgetBase) {
            return ((WidgetBase) screen).update();
        }
        if (screen instanceof Widget) {
            return ((Widget) screen).processKeys();
        }
        // The camera: fire takes the picture, which goes to the window under it, and closes it
        // as the right soft key does.
        if (screen instanceof CameraCapture) {
            int key = canvas.keyMapper2.getPressed();
            if (KeyMapper2.isFireMask(key)) {
                ((CameraCapture) screen).captureSnapshot();
            }
            return KeyMapper2.isFireMask(key) || KeyMapper2.isRightSoftKey(key) ? 2 : 0;
        }
        if (screen instanceof VideoCapture) {
            int key = canvas.keyMapper.getKeyBits();
            if (KeyMapper.isFireMask(key)) {
                ((VideoCapture) screen).captureSnapshot();
            }
            return KeyMapper.isFireMask(key) || KeyMapper.isRightSoftMask(key) ? 2 : 0;
        }
        // Left and right select the previous and the next object of a scene (family A's mapper
        // gives the left key its select code).
        if (screen instanceof PlanetScene2) {
            int key = canvas.keyMapper2.getPressed();
            if (KeyMapper2.isLeftMask(key)) {
                ((PlanetScene2) screen).selectPrevious();
            } else if (KeyMapper2.isRightMask(key)) {
                ((PlanetScene2) screen).selectNext();
            }
        }
        if (screen instanceof PlanetScene) {
            int key = canvas.keyMapper.getKeyBits();
            if (KeyMapper.isLeftMask(key)) {
                ((PlanetScene) screen).selectPrevious();
            } else if (KeyMapper.isRightMask(key)) {
                ((PlanetScene) screen).selectNext();
            }
        }
        return 0;
    }

    private static int pointerToScreen(Object screen) {
        // A tap on a label of the room's soft key bar is that key; the pointer goes to the chat log
        // and, below it, to the scene.
        if (screen instanceof Room) {
            Room room = (Room) screen;
            int x = room.familyB ? canvas.pointerState.currentX : canvas.pointerTracker.currentX;
            int y = room.familyB ? canvas.pointerState.currentY : canvas.pointerTracker.currentY;
            // A tap on a soft key label counts only on release; the state is reset so the same
            // release is not handled again as a tap.
            if (room.familyB && canvas.pointerState.isReleased() && canvas.softKeyBar.hitTest(x, y) >= 0) {
                canvas.pointerState.reset();
                canvas.keyMapper.pressKey(canvas.softKeyBar.hitTest(x, y) == 0 ? 131072 : 262144);
                return keysToScreen(room);
            }
            if (!room.familyB && canvas.pointerTracker.isReleased() && canvas.commandBar.hitTest(x, y) >= 0) {
                canvas.pointerTracker.reset();
                canvas.keyMapper2.setPressed(canvas.commandBar.hitTest(x, y) == 0 ? 131072 : 262144);
                return keysToScreen(room);
            }
            // Pointer input below the chat log's bottom goes to the scene.
            if (y >= (room.familyB ? room.chatB.posY + room.chatB.drawHeight : room.chatA.getBottom())) {
                // The other family's state saw the same events.
                if (room.familyB) {
                    canvas.pointerTracker.reset();
                } else {
                    canvas.pointerState.reset();
                }
                return pointerToScreen(room.scene);
            }
            return pointerToScreen(room.chat);
        }
        if (screen instanceof BrowserScreen) {
            // The family A state saw the same events: a window under this one must not take them
            // once this one has closed.
            if (canvas.pointerTracker.isChanged()) {
                canvas.pointerTracker.reset();
            }
            return ((BrowserScreen) screen).handlePointer();
        }
        if (screen instanceof Fonts) {
            // The family B state saw the same events: a family B window this one opens must not
            // take them.
            if (canvas.pointerState.isActive()) {
                canvas.pointerState.reset();
            }
            int result = ((Fonts) screen).handlePointer();
            // A tap on a soft key label or the close icon is handled as that key.
            if (result == 1 && canvas.keyMapper2.getPressed() != 0) {
                result = ((Fonts) screen).handleKeyEvent();
            }
            return result;
        }
        // The other family's state saw the same events: the next screen of that family must not
        // take them.
        if (screen instanceof WidgetBase) {
            if (canvas.pointerState.isActive()) {
                canvas.pointerState.reset();
            }
            return pointerToWidget((WidgetBase) screen);
        }
        if (screen instanceof Widget) {
            if (canvas.pointerTracker.isChanged()) {
                canvas.pointerTracker.reset();
            }
            return pointerToWidget((Widget) screen);
        }
        // A tap selects the scene's object under it.
        if (screen instanceof PlanetScene2 && canvas.pointerTracker.wasTapped()) {
            ((PlanetScene2) screen).pickItem(canvas.pointerTracker.currentX, canvas.pointerTracker.currentY);
        }
        if (screen instanceof PlanetScene && canvas.pointerState.wasTapped()) {
            ((PlanetScene) screen).pickAt(canvas.pointerState.currentX, canvas.pointerState.currentY);
        }
        return 0;
    }

    private static void paintScreen(Object screen, Graphics g) {
        // The room covers the screen.
        if (screen instanceof Room) {
            Room room = (Room) screen;
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            paintScreen(room.scene, g);
            paintScreen(room.chat, g);
            if (room.familyB) {
                canvas.softKeyBar.paint(g);
            } else {
                canvas.commandBar.paint(g);
            }
        }
        if (screen instanceof BrowserScreen) {
            ((BrowserScreen) screen).paint(g);
        }
        // A screen that is a CloseDialog is painted with paintDialog instead of the Fonts paint.
        if (screen instanceof CloseDialog) {
            ((CloseDialog) screen).paintDialog(g);
        } else if (screen instanceof Fonts) {
            ((Fonts) screen).paint(g);
        }
        if (screen instanceof WidgetBase) {
            ((WidgetBase) screen).paint(g);
        }
        if (screen instanceof Widget) {
            ((Widget) screen).paint(g);
        }
        // A scene's strip with its title line, then the bars of the joining and leaving objects
        // over it and the selected one's caption under it.
        if (screen instanceof PlanetScene2) {
            ((PlanetScene2) screen).paint(g, true);
            ((PlanetScene2) screen).paintPlanets(g);
            ((PlanetScene2) screen).paintName(g);
        }
        if (screen instanceof PlanetScene) {
            ((PlanetScene) screen).paint(g, true);
            ((PlanetScene) screen).paintPlanets(g);
            ((PlanetScene) screen).paintCaption(g);
        }
    }

    private static boolean isScreenBusy(Object screen) {
        if (screen instanceof BrowserScreen) {
            return ((BrowserScreen) screen).isDownloading();
        }
        if (screen instanceof Fonts) {
            return ((Fonts) screen).isBusy();
        }
        return false;
    }

    private static void hideScreen(Object screen) {
        if (screen instanceof BrowserScreen) {
            ((BrowserScreen) screen).hide();
        }
        if (screen instanceof Fonts) {
            ((Fonts) screen).hideDialog();
        }
        if (screen instanceof WidgetBase) {
            ((WidgetBase) screen).hide();
        }
        if (screen instanceof Widget) {
            ((Widget) screen).hide();
        }
        // A list that a room shows tells the room when it closes.
        Room owner = roomOf(screen);
        if (owner != null) {
            owner.listClosed();
        }
        // A room that is left ends its connection.
        if (screen instanceof Room) {
            // The scene and chat log are hidden before the room ends its connection.
            hideScreen(((Room) screen).scene);
            hideScreen(((Room) screen).chat);
            ((Room) screen).close();
        }
        // A closed camera stops its preview.
        if (screen instanceof CameraCapture) {
            ((CameraCapture) screen).close();
        }
        if (screen instanceof VideoCapture) {
            ((VideoCapture) screen).cancelCapture();
        }
        // A closed scene stops its snow or rain.
        if (screen instanceof PlanetScene2) {
            ((PlanetScene2) screen).stopAnimation();
        }
        if (screen instanceof PlanetScene) {
            ((PlanetScene) screen).stopEffect();
        }
        // The window under it, of either family, is on top again after a window or the room:
        // a family B window has the focus again, a family A window its labels and refresh.
        Object top = topScreen();
        // Focus and refresh come back only after a window or a room closes, not after a list,
        // editor or camera.
        boolean window = screen instanceof BrowserScreen || screen instanceof Fonts || screen instanceof Room;
        if (top instanceof BrowserScreen && window) {
            ((BrowserScreen) top).updateFocus(true);
        }
        if (top instanceof Fonts && window) {
            ((Fonts) top).showDialog();
        }
    }

    /**
     * Shows a form, list or text box of the midlet in place of the canvas; refreshDisplay brings
     * the canvas back.
     */
    public static void showDisplayable(Displayable displayable) {
        if (canvas != null) {
            FakeDisplay.getDisplay(canvas.midlet).setCurrent(displayable);
        }
    }

    /** Shows the canvas again, if another screen of the midlet covers it, and repaints it. */
    public static void refreshDisplay() {
        if (canvas != null) {
            FakeDisplay display = FakeDisplay.getDisplay(canvas.midlet);
            // The display changes only when another screen covers the canvas; the repaint happens
            // either way.
            if (display.getCurrent() != canvas) {
                display.setCurrent(canvas);
            }
            canvas.repaint();
        }
    }

    /** The y a dialog or widget is centred on: the middle of the screen. */
    public static int getCenterY(Object window) {
        return screenHeight / 2;
    }

    // ---- Family B windows ----

    /**
     * Opens a family B window on a person's page: name ("browser_" + the page) with the head and
     * body shown and whether each may be changed.
     */
    public final BrowserScreen openScreen(String name, int head, int body, boolean changeHead, boolean changeBody,
            boolean showDefault) {
        // With head 3, body 5 and only the head changeable, the url ends
        // "?head=3&body=5&change_head=1&change_body=0&show_default=0".
        BrowserScreen window = openScreen(name + "?head=" + head + "&body=" + body + "&change_head="
                + (changeHead ? 1 : 0) + "&change_body=" + (changeBody ? 1 : 0) + "&show_default=" + (showDefault ? 1 : 0));
        // name keeps the page without its query.
        window.name = name;
        return window;
    }

    /**
     * Opens a family B window on the page at url over the screen on top, which loses its focus
     * (a family B window) or pauses its refresh (a family A one) until the new window closes.
     */
    public final BrowserScreen openScreen(String url) {
        // The family B bar is made with the first family B window; a family B room draws and ticks
        // it, so that room needs the bar made already.
        if (this.softKeyBar == null) {
            this.softKeyBar = new SoftKeyBar(screenWidth, screenHeight, false);
        }
        BrowserScreen window = new BrowserScreen(this, this.keyMapper, this.pointerState);
        window.softKeys = this.softKeyBar;
        window.layoutAt(0, screenHeight);
        // cover acts on the current top, so it must come before the new window is pushed.
        cover();
        push(window);
        window.loadUrl(url, true);
        return window;
    }

    /**
     * Opens the editor of a person that may be changed (family B): head and body, each changeable
     * or not, 0 allowed for the default with showDefault. The values picked go to the person.
     */
    public final void edit(LinkItem person, int head, int body, boolean changeHead, boolean changeBody, boolean showDefault) {
        WheelTimePicker editor = new WheelTimePicker(this.keyMapper);
        editor.headEnabled = changeHead;
        editor.bodyEnabled = changeBody;
        editor.allowZero = showDefault;
        editor.setSize(screenWidth - 16, screenHeight - 16);
        editor.setValue(head, body, false);
        editor.onTick();
        editor.show();
        // Set before the editor is on top: a 4 from the editor hands its values to this person,
        // cast as LinkItem for a WheelTimePicker and as FormField for a DualValueSelector.
        this.person = person;
        push(editor);
    }

    /**
     * The controller's commands, which a page's button in window names in its cmd: "window" opens
     * a family B window on the button's page; "camera" shows the camera over the window, which
     * keeps its picture under the button's href, folder/name.format; "room" opens the game's room
     * of the window's family over it, connected to the game's server (the start page's host, the
     * port the run's room.port setting gives), or shows the connection's error in the window.
     * Returns false for a cmd that is not one of them.
     */
    public final boolean runCommand(String cmd, String url, Object window) {
        if ("window".equals(cmd)) {
            openScreen(url);
            return true;
        }
        if ("camera".equals(cmd)) {
            // "photos/me.jpg" gives folder "photos", name "me" and format "jpg". The url needs a
            // '/' and, after it, a '.'; otherwise substring throws.
            String folder = url.substring(0, url.lastIndexOf('/'));
            String name = url.substring(folder.length() + 1, url.lastIndexOf('.'));
            String format = url.substring(url.lastIndexOf('.') + 1);
            push(window instanceof Fonts ? (Object) new CameraCapture((Fonts) window, name, folder, format)
                    : new VideoCapture((BrowserScreen) window, name, folder, format));
            return true;
        }
        if ("room".equals(cmd)) {
            Room room = new Room(this, window instanceof BrowserScreen);
            String error = room.open(START_PAGE.substring("http://".length(), START_PAGE.indexOf('/', "http://".length())),
                    System.getProperty("room.port"));
            if (error == null) {
                cover();
                push(room);
            } else if (window instanceof Fonts) {
                ((Fonts) window).showMessage(error);
            } else {
                ((BrowserScreen) window).openBox(error, null);
            }
            // True even when the room failed, because the command was handled and its error shown.
            return true;
        }
        return false;
    }

    // ---- Family A windows ----

    /**
     * Opens a window on a person's page "browser_" + name, asking for the head and body shown and
     * whether each may be changed.
     */
    public final void open(String name, int head, int body, boolean changeHead, boolean changeBody, boolean showDefault) {
        Fonts window = new Fonts(this, this.keyMapper2, this.pointerTracker);
        window.commandBar = this.commandBar;
        window.place(screenWidth, screenHeight - this.commandBar.height);
        cover();
        push(window);
        window.loadUrl(name + "?head=" + head + "&body=" + body + "&change_head=" + (changeHead ? 1 : 0)
                + "&change_body=" + (changeBody ? 1 : 0) + "&show_default=" + (showDefault ? 1 : 0), true);
    }

    /**
     * Opens the editor of a person that may be changed (family A), as edit does for family B.
     */
    public final void edit(FormField person, int head, int body, boolean changeHead, boolean changeBody, boolean showDefault) {
        DualValueSelector editor = new DualValueSelector(this.keyMapper2);
        editor.firstEnabled = changeHead;
        editor.secondEnabled = changeBody;
        editor.allowZero = showDefault;
        editor.setSize(screenWidth - 16, screenHeight - 16);
        editor.setValues(head, body, false);
        editor.advanceScroll();
        editor.show();
        this.person = person;
        push(editor);
    }

    /** Opens a box over a window; the window's refresh is paused until the box closes. */
    public static CloseDialog openDialog(Fonts window) {
        // A 320 px high screen with a 20 px bar gives a box 320 - 40 - 16 = 264 px high.
        CloseDialog box = new CloseDialog(screenWidth - 16, screenHeight - 2 * canvas.commandBar.height - 16, canvas,
                canvas.keyMapper2, canvas.pointerTracker, canvas.commandBar);
        box.parent = window;
        cover();
        push(box);
        return box;
    }

    /**
     * The window on top is about to be covered by a new screen: a family A window pauses its
     * refresh, a family B window loses its focus.
     */
    private static void cover() {
        Object top = topScreen();
        // A family A window with no browser is covered without pausing anything.
        if (top instanceof Fonts && ((Fonts) top).browser != null) {
            ((Fonts) top).browser.startRefresh();
        }
        if (top instanceof BrowserScreen) {
            ((BrowserScreen) top).updateFocus(false);
        }
    }

    /** Opens the drop-down list of a page's choice in its window. */
    public static void open(ChoiceItem choice) {
        choice.host.dropdown.open(choice, Fonts.getFont(2));
    }

    /**
     * Edits a page's text field in an input box: maxSize characters at most (0 for the default
     * 255), constraints as in TextField, and insert offers the insert command. The text goes back
     * to the window on top.
     */
    public static void open(String text, int maxSize, int constraints, boolean insert) {
        Object top = topScreen();
        // Only a family A window on top gets an input box; under any other screen nothing opens.
        if (!(top instanceof Fonts)) {
            return;
        }
        InputBox box = new InputBox(FakeDisplay.getDisplay(canvas.midlet), canvas);
        // 0 or less means 255 characters.
        box.setup(null, text, maxSize > 0 ? maxSize : 255, constraints);
        box.setInsertEnabled(insert);
        // Kept so that the Fonts tick hands the text back and shows the canvas again.
        inputBox = box;
        box.openWithRequest((Fonts) top, 0);
    }

    /** Lets the loop and event threads run during a long parse or layout. */
    public static void yieldThread() {
        Thread.yield();
    }

    // ---- Block reads ----

    /**
     * Reads the next block of the transfer, up to 2048 bytes, into buf at off. The read runs on a
     * thread of its own (BlockReader) while the caller waits for its result, for BLOCK_WAIT at most:
     * a transfer whose server stops sending fails instead of waiting forever. One block is read at
     * a time (the method's lock; waiting gives up BLOCK_LOCK alone). Returns the count read, or -1
     * at the end of the data; a failed or overdue read throws.
     */
    public static synchronized int readBlock(DownloadTask transfer, byte[] buf, int off)
            throws IOException {
        synchronized (BLOCK_LOCK) {
            Platform owner = canvas;
            if (owner == null) {
                throw new IOException("no canvas");
            }
            owner.stream = transfer;
            owner.buffer = buf;
            offset = off;
            // Reset before each read: 0 means still running, so the wait loop ends only on the new
            // thread's report or on the deadline.
            result = 0;
            // blockThread is set before the thread starts, so the first report setResult takes is
            // from this read; the report itself waits until BLOCK_LOCK.wait below lets the lock
            // go.
            blockThread = new BlockReader(owner);
            blockThread.start();
            long end = System.currentTimeMillis() + BLOCK_WAIT;
            long rest;
            // Waits again after an interrupt or an early wakeup, with the time left recomputed;
            // when the deadline passes with result still 0, the read is reported as timed out.
            while (result == 0 && (rest = end - System.currentTimeMillis()) > 0) {
                try {
                    BLOCK_LOCK.wait(rest);
                } catch (InterruptedException e) {
                }
            }
            // A read that reports after this is not waited for any more: setResult drops it.
            blockThread = null;
            owner.stream = null;
            owner.buffer = null;
            if (result != 1) {
                throw new IOException(result == 0 ? "read timed out" : "read failed");
            }
            // The count comes from the transfer, not from result, which only tells success from
            // failure.
            return transfer.count;
        }
    }

    /** The transfer whose block is being read. */
    public static DownloadTask getStream(Platform owner) {
        return owner.stream;
    }

    /** The buffer the block goes into. */
    public static byte[] getBuffer(Platform owner) {
        return owner.buffer;
    }

    /** Where in the buffer the block goes. */
    public static int getOffset() {
        return offset;
    }

    /** The block thread's report: 1 when the read ended well, -1 when it failed. */
    public static void setResult(int value) {
        synchronized (BLOCK_LOCK) {
            // Only the thread of the read now waited for may report; a thread from a read that
            // timed out finds blockThread changed or null, and its result is dropped.
            if (Thread.currentThread() == blockThread) {
                result = value;
                BLOCK_LOCK.notifyAll();
            }
        }
    }

    // ---- Lists, chat logs and their text boxes ----

    /**
     * A family A list for this canvas: screen wide less 16 px, the title in the bar font and the
     * rows in the message font. showList lays it out and shows it.
     */
    public final Canvas2 createList(String title) {
        Canvas2 list = new Canvas2(this.keyMapper2);
        list.setFont(3, 2);
        list.setSize(screenWidth - 16, screenHeight - 16);
        list.setText(title);
        return list;
    }

    /** A family B list for this canvas, made as createList makes a family A one. */
    public final ItemList createItemList(String title) {
        ItemList list = new ItemList(this.keyMapper);
        list.setFont(3, 2);
        list.setSize(screenWidth - 16, screenHeight - 16);
        list.setTitle(title);
        return list;
    }

    /** Lays a list out for the rows it holds, selects the first and puts it on top. */
    public static void showList(Canvas2 list) {
        // The layout must come before show, which selects the first row.
        list.relayout();
        list.show();
        push(list);
    }

    public static void showList(ItemList list) {
        list.reset();
        list.show();
        push(list);
    }

    /** The text box a family A list edits a row's text in. */
    public static InputBox getTextScreen() {
        // Made on first use and kept; the family B box below is made the same way.
        if (textScreen == null) {
            textScreen = new InputBox(FakeDisplay.getDisplay(canvas.midlet), canvas);
        }
        return textScreen;
    }

    /** The text box a family B list edits a row's text in. */
    public static TextInputScreen getInputScreen() {
        if (inputScreen == null) {
            inputScreen = new TextInputScreen(FakeDisplay.getDisplay(canvas.midlet), canvas);
        }
        return inputScreen;
    }

    /** Shows an input box in place of the canvas; its handler's result brings the canvas back. */
    public static void show(InputBox box) {
        showDisplayable(box);
    }

    public static void showTextInput(TextInputScreen screen) {
        showDisplayable(screen);
    }

    /**
     * A press goes to the row under it, then to the widget; a release ends a tap on a chat log,
     * which selects the message under it; a drag over a chat log moves it a row for each row
     * height dragged, as the arrow keys do. A key the widget sets for a tap (the menu icon, a
     * row's buttons) is handled at once and stays no longer held than that.
     */
    private static int pointerToWidget(WidgetBase widget) {
        PointerTracker pointer = canvas.pointerTracker;
        KeyMapper2 keys = canvas.keyMapper2;
        int held = keys.held;
        int x = pointer.currentX;
        int y = pointer.currentY;
        int result = 0;
        // A tap starts the drag count from its own y.
        if (pointer.wasTapped()) {
            dragY = y;
            if (widget instanceof Canvas2) {
                ((Canvas2) widget).handleTouch(x, y);
            }
            result = widget.handlePointerPress(x, y);
            // a tap that activates a row of a list the room shows chooses it
            Room owner = roomOf(widget);
            // A 1 from the press on a list the room shows chooses the row, as fire does.
            if (result == 1 && owner != null) {
                result = owner.choose();
            }
        } else if (pointer.moved) {
            int step = dragStep(y);
            if (widget instanceof ChatPanel && step != 0) {
                keys.setPressed(step > 0 ? 4096 : 8192);
            }
        } else if (pointer.isReleased()) {
            // Reset before the chat log takes the tap, so the release is handled only once.
            pointer.reset();
            if (widget instanceof ChatPanel) {
                ((ChatPanel) widget).onPointerReleased(x, y);
            }
        }
        // A key that the tap or drag set is handled in this frame.
        if (keys.getPressed() != 0) {
            result = widget.update();
            keys.held = held;
        }
        return result;
    }

    private static int pointerToWidget(Widget widget) {
        PointerState pointer = canvas.pointerState;
        KeyMapper keys = canvas.keyMapper;
        int held = keys.heldKeys;
        int x = pointer.currentX;
        int y = pointer.currentY;
        int result = 0;
        if (pointer.wasTapped()) {
            dragY = y;
            if (widget instanceof ItemList) {
                ((ItemList) widget).handleClick(x, y);
            }
            result = widget.handlePointer(x, y);
            Room owner = roomOf(widget);
            if (result == 1 && owner != null) {
                result = owner.choose();
            }
        } else if (pointer.moved) {
            int step = dragStep(y);
            if (widget instanceof ChatLog && step != 0) {
                keys.pressKey(step > 0 ? 4096 : 8192);
            }
        } else if (pointer.isReleased()) {
            pointer.reset();
            if (widget instanceof ChatLog) {
                ((ChatLog) widget).handleTap(x, y);
            }
        }
        if (keys.getKeyBits() != 0) {
            result = widget.processKeys();
            keys.heldKeys = held;
        }
        return result;
    }

    /**
     * 1 when the pointer has been dragged down a message row's height since the last step (the
     * log moves back), -1 when up (on), else 0.
     */
    private static int dragStep(int y) {
        // With 12 px rows, dragY 100 and y 125, this returns 1 and sets dragY to 112; in the next
        // frame, with y still 125, it returns 1 again. A long drag thus moves one row per frame
        // until it catches up.
        int row = TextRenderer.getLineHeight(2);
        if (y - dragY >= row) {
            dragY += row;
            return 1;
        }
        if (dragY - y >= row) {
            dragY -= row;
            return -1;
        }
        return 0;
    }

    // ---- Device flags ----

    public static boolean isLargeScreen() {
        // The shorter side decides: 240x320 is large, 176x220 is not.
        return Math.min(screenWidth, screenHeight) >= LARGE_SCREEN;
    }

    /** A stored skin is taken in its large form on a large screen with the heap for its images. */
    public static boolean isLargeSkin() {
        // totalMemory is the heap the VM holds now, which can grow later, so the answer can change
        // between calls.
        return isLargeScreen() && Runtime.getRuntime().totalMemory() >= LARGE_HEAP;
    }

    /**
     * The scene draws the images a planet names for itself where the heap has room for them,
     * otherwise the standard images of its level.
     */
    public static boolean useCustomImages() {
        return Runtime.getRuntime().totalMemory() >= LARGE_HEAP;
    }

    /**
     * On a small heap the JAR's bodies and heads (ids 2 to 102) are kept in RMS and looked up
     * there, not held in memory.
     */
    public static boolean jarImagesInRms() {
        return Runtime.getRuntime().totalMemory() < SMALL_HEAP;
    }

    /**
     * The loaders copy those images to RMS while they read the JAR on every start; with too little
     * RMS space they skip them and the copies of an earlier start are used.
     */
    public static boolean storeJarImagesInRms() {
        return jarImagesInRms();
    }

    /** Scene coordinates from the server are doubled on screens twice the large size. */
    public static boolean isDoubleScale() {
        return Math.min(screenWidth, screenHeight) >= DOUBLE_SCALE_SCREEN;
    }

    public static boolean isLandscape() {
        return screenWidth > screenHeight;
    }

    public static boolean isTouchDevice() {
        // False before the canvas exists and after the class is cleaned.
        return canvas != null && canvas.hasPointerEvents();
    }

    /** A touch screen with no keypad key seen: key hints such as "# " are left out. */
    public static boolean isTouchUi() {
        return isTouchDevice() && !keypadSeen;
    }

    /** The larger fire images suit a large touch screen. */
    public static boolean hasLargeFire() {
        return isLargeScreen() && isTouchDevice();
    }

    public static boolean hasQwerty() {
        return qwertySeen;
    }

    public static boolean hasSoftKeys() {
        return softKeySeen;
    }

    /**
     * True while the midlet loads and while a window on the stack waits for its page; dialogs
     * keep their labels meanwhile.
     */
    public static boolean isBusy() {
        if (loading) {
            return true;
        }
        Object[] stack = stackCopy();
        for (int i = 0; i < stack.length; i++) {
            if (isScreenBusy(stack[i])) {
                return true;
            }
        }
        return false;
    }

    /** While locked, the loop drops key and pointer presses (the loading locks them). */
    public static boolean isLocked() {
        return locked;
    }

    public static void setLocked(boolean value) {
        // loadResources sets and clears the lock itself, so a value set while loading is lost when
        // the loading ends.
        locked = value;
    }

    // ---- Class lifecycle ----

    public static void staticClinitSuperClone() {
        // Brings back the stack and the pending text after staticSuperCleaningRoutine; push, close
        // and topScreen need it first, because they lock on the stack.
        CalraRel.classLoaded("e");
        screens = new Vector();
        pendingText = "";
    }

    public static void staticSuperCleaningRoutine() {
        canvas = null;
        screenWidth = 0;
        screenHeight = 0;
        pendingText = null;
        activeViewMode = 0;
        resourceHash = 0;
        mixConstant = 0;
        seedFactor = 0;
        hashBase = 0;
        hashSource = null;
        // With the stack null, only stackCopy and its callers still work.
        screens = null;
        inputBox = null;
        textScreen = null;
        inputScreen = null;
        dragY = 0;
        locked = false;
        loading = false;
        progressTotal = 0;
        progressDone = 0;
        qwertySeen = false;
        keypadSeen = false;
        softKeySeen = false;
    }
}
