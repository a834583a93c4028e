package calrarel.util;

/**
 * Events of the phone that the launcher passes on to its resident midlets.
 */
public interface ResidentListener {

    /**
     * Takes no arguments; the other events carry their data as strings.
     */
    void dropped();

    void notice(String note);

    void received(String from, String msg, int id);

    void ring(String number, String friend);
}
