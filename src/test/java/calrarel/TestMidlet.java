/*
 * A hosted midlet for the tests that records, as strings in events, each lifecycle call, each
 * resident event, each command the launcher does not take and each canvas key. Static flags make
 * startApp throw or call notifyDestroyed, and last holds the most recently constructed instance so
 * tests can reach it after a launch. Canvas keys go first to the launcher's global key handlers,
 * and reach the recorded __key methods only as the launcher passes them on.
 */
package calrarel;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import calrarel.misc.PublicKeys;

/**
 * The tests' own hosted midlet: it shows a canvas whose keys go through the launcher, or a form,
 * and records what reaches it.
 */
public class TestMidlet extends FakeResidentMIDlet implements CommandListener {

    /**
     * These are volatile because the tests set and read them from a thread other than the one that
     * runs the midlet.
     */
    static volatile TestMidlet last;
    static volatile boolean failOnStart;
    static volatile boolean destroyOnStart;

    final Vector events = new Vector();
    final KeyCanvas canvas = new KeyCanvas();
    final Form form = new Form("форма");

    static {
        // Registers the tag "tm" with the launcher when the class loads; the host service tests
        // pass this tag.
        CalraRel.classLoaded("tm");
    }

    public TestMidlet() {
        last = this;
        form.setCommandListener(this);
    }

    protected void startApp() {
        // The start event is recorded before either flag acts, so tests see it even when the start
        // fails.
        events.addElement("start");
        if (failOnStart) {
            throw new IllegalStateException("отказ");
        }
        if (destroyOnStart) {
            // Ends itself before showing any screen; the launcher must report this and must not
            // call destroyApp.
            notifyDestroyed();
            return;
        }
        FakeDisplay.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        events.addElement("pause");
    }

    protected void destroyApp(boolean unconditional) {
        events.addElement("destroy " + unconditional);
    }

    public void commandAction(Command c, Displayable d) {
        // The launcher first gets to take its own commands, such as minimize; only commands it
        // leaves are recorded.
        if (!CalraRel.previewCommandAction(form, c, d)) {
            events.addElement("command " + c.getLabel());
        }
    }

    public void dropped() {
        events.addElement("dropped");
    }

    public void notice(String note) {
        events.addElement("notice " + note);
    }

    public void received(String from, String msg, int id) {
        events.addElement("received " + from + " " + msg + " " + id);
    }

    public void ring(String number, String friend) {
        events.addElement("ring " + number + " " + friend);
    }

    final class KeyCanvas extends Canvas implements PublicKeys {

        protected void paint(Graphics g) {
            g.fillRect(0, 0, getWidth(), getHeight());
        }

        protected void keyPressed(int keyCode) {
            // Keys are passed through the launcher so that it can apply the hold delay before the
            // canvas sees them.
            CalraRel.globalKeyPressed(this, keyCode);
        }

        protected void keyRepeated(int keyCode) {
            CalraRel.globalKeyRepeated(this, keyCode);
        }

        protected void keyReleased(int keyCode) {
            CalraRel.globalKeyReleased(this, keyCode);
        }

        public void __keyPressed(int keyCode) {
            events.addElement("pressed " + keyCode);
        }

        public void __keyRepeated(int keyCode) {
            events.addElement("repeated " + keyCode);
        }

        public void __keyReleased(int keyCode) {
            events.addElement("released " + keyCode);
        }
    }
}
