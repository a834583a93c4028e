package calrarel.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The options of one hosted midlet, as the launcher's options form edits them.
 */
public class KeyOptions implements RecordArrayStore.Entry {

    /** Key code that, held for delay milliseconds, returns to the list. */
    public int keyCode = 42;

    /**
     * Hold time in milliseconds; 1500 is one and a half seconds.
     */
    public int delay = 1500;

    /** 0: no minimize command, 1: on the first screen only, 2: on all screens. */
    public int minimizeMode;

    /** Screens that get the minimize command: form, list, text box. */
    public boolean[] minimizeFrom = new boolean[3];

    /** Alerts of the midlet may show while it runs in the background. */
    public boolean allowAlerts;

    /**
     * Reads the fields in the order write puts them: three ints, three booleans and one boolean,
     * which is 4 + 4 + 4 + 3 + 1 = 16 bytes. Changing either order or the array length makes
     * stored records unreadable.
     */
    public void read(DataInputStream is) throws IOException {
        keyCode = is.readInt();
        delay = is.readInt();
        minimizeMode = is.readInt();
        for (int i = 0; i < minimizeFrom.length; i++) {
            minimizeFrom[i] = is.readBoolean();
        }
        allowAlerts = is.readBoolean();
    }

    public void write(DataOutputStream os) throws IOException {
        os.writeInt(keyCode);
        os.writeInt(delay);
        os.writeInt(minimizeMode);
        for (int i = 0; i < minimizeFrom.length; i++) {
            os.writeBoolean(minimizeFrom[i]);
        }
        os.writeBoolean(allowAlerts);
    }
}
