package calrarel;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import calrarel.util.KeyOptions;

/**
 * The display of one hosted midlet. The midlet's screen is kept here as its pending screen and
 * reaches the real display only while the midlet is the launcher's current one; flushPending shows
 * it again when the midlet is brought back.
 */
public class FakeDisplay {

    /**
     * Put on the hosted midlet's forms, lists and text boxes as its options ask;
     * CalraRel.previewCommandAction turns it into a return to the list.
     */
    public static final Command cmdMINIMIZE = new Command("Свернуть", Command.SCREEN, 100);

    /**
     * Must be set through setRealDisplay before any hosted midlet shows a screen. Otherwise
     * setCurrent and flushPending fail on null.
     */
    private static Display realDisplay;

    /**
     * Keyed by the midlet instance, one FakeDisplay each. Entries leave only through clearPending.
     */
    private static Hashtable displays = new Hashtable();

    private final FakeMIDlet midlet;

    /**
     * The last screen the midlet set, kept even while the midlet is in the background. It is null
     * after setCurrent(null) or clearPending.
     */
    private Displayable pending;

    /**
     * Never reset on this object. In minimize mode 1 only the first qualifying screen over the
     * life of this display gets cmdMINIMIZE.
     */
    private boolean minimizeAdded;

    private FakeDisplay(FakeMIDlet midlet) {
        this.midlet = midlet;
    }

    public static void setRealDisplay(Display display) {
        realDisplay = display;
    }

    /**
     * Synchronized so that the lookup and the put act as one step. Two threads asking for the same
     * midlet then get the same display.
     */
    public static synchronized FakeDisplay getDisplay(FakeMIDlet midlet) {
        FakeDisplay display = (FakeDisplay) displays.get(midlet);
        if (display == null) {
            display = new FakeDisplay(midlet);
            displays.put(midlet, display);
        }
        return display;
    }

    /**
     * Forgets the midlet's display and its pending screen, so that nothing of a finished midlet
     * is shown again.
     */
    public static synchronized void clearPending(FakeMIDlet midlet) {
        // Removing the entry means the next getDisplay for this midlet builds a fresh display,
        // with no pending screen and minimizeAdded false.
        FakeDisplay display = (FakeDisplay) displays.remove(midlet);
        if (display != null) {
            display.pending = null;
        }
    }

    /**
     * Compares classes, not instances, so any instance of the current midlet's class counts as
     * current.
     */
    private boolean isCurrent() {
        return CalraRel.calraRel.currentMIDlet() == midlet.getClass();
    }

    private KeyOptions options() {
        // findMidlet answers -1 for a midlet it does not know, and then the launcher's currOptions
        // apply.
        int idx = CalraRel.calraRel.findMidlet(midlet);
        return idx == -1 ? CalraRel.currOptions : CalraRel.calraRel.midletOptions[idx];
    }

    /**
     * Adds cmdMINIMIZE to a form, list or text box whose kind is checked in the options'
     * minimizeFrom: mode 1 to the first such screen only, mode 2 to all of them.
     */
    private void addMinimize(Displayable d, KeyOptions options) {
        // kind indexes minimizeFrom: 0 form, 1 list, 2 text box. Any other screen, an alert for
        // instance, never gets the command.
        int kind = d instanceof Form ? 0 : d instanceof List ? 1 : d instanceof TextBox ? 2 : -1;
        if (kind == -1 || options.minimizeMode == 0 || !options.minimizeFrom[kind]) {
            return;
        }
        if (options.minimizeMode == 1 && minimizeAdded) {
            return;
        }
        // The flag is set in mode 2 as well, but only mode 1 reads it.
        minimizeAdded = true;
        d.addCommand(cmdMINIMIZE);
    }

    /**
     * This is the midlet's own idea of its screen, not what the real display shows. A background
     * alert is never recorded here.
     */
    public Displayable getCurrent() {
        return pending;
    }

    /**
     * The screen becomes the midlet's pending screen. It is shown at once while the midlet is
     * current; an alert of a midlet in the background shows over the launcher only when its
     * options allow alerts.
     */
    public void setCurrent(Displayable d) {
        KeyOptions options = options();
        // A null screen gets no command. It still becomes pending, and flushPending then leaves
        // the real display as it is.
        if (d != null) {
            addMinimize(d, options);
        }
        // A background alert is not kept as pending, so it does not come back when the midlet
        // returns. Without allowAlerts it is dropped. The alert of the current midlet takes the
        // normal path below.
        if (d instanceof Alert && !isCurrent()) {
            if (options.allowAlerts) {
                realDisplay.setCurrent(d);
            }
            return;
        }
        // Stored even when the midlet is in the background, so that flushPending can show it when
        // the midlet is brought back.
        pending = d;
        flushPending();
    }

    /**
     * Shows the pending screen on the real display when the midlet is current.
     */
    public void flushPending() {
        if (pending != null && isCurrent()) {
            realDisplay.setCurrent(pending);
        }
    }
}
