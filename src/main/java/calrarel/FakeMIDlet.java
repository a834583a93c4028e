package calrarel;

import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Base class of a midlet hosted by CalraRel. It has the life cycle of a MIDlet, but its calls to
 * notifyDestroyed, notifyPaused and resumeRequest go to the launcher, which runs it.
 */
public abstract class FakeMIDlet {

    protected abstract void startApp() throws MIDletStateChangeException;

    protected abstract void pauseApp();

    protected abstract void destroyApp(boolean unconditional)
            throws MIDletStateChangeException;

    /**
     * These three are final, so a hosted midlet cannot override them and keep its state changes
     * from reaching the launcher.
     */
    public final void notifyDestroyed() {
        CalraRel.calraRel.midletDestroyed(this);
    }

    public final void notifyPaused() {
        CalraRel.calraRel.midletPaused(this);
    }

    public final void resumeRequest() {
        CalraRel.calraRel.midletRequestedResume(this);
    }
}
