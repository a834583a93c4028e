package calrarel;

/**
 * A hosted midlet that stays resident: while it runs, the launcher hands it the events that
 * reach CalraRel as a ResidentListener.
 */
public abstract class FakeResidentMIDlet extends FakeMIDlet {

    /**
     * Each of the four receives one ResidentListener event as the launcher passes it on.
     */
    public abstract void dropped();

    public abstract void notice(String note);

    public abstract void received(String from, String msg, int id);

    public abstract void ring(String number, String friend);
}
