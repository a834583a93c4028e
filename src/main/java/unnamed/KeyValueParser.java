package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import calrarel.CalraRel;

/**
 * Reads a view descriptor of the form "type=1&depth=0&imgid=5,6&imgpos=0,0;4,-2": pairs joined by
 * '&', a key and its value joined by '='. Lists of numbers are comma separated, and the rows of a
 * table of numbers are separated by ';'.
 */
public final class KeyValueParser {

    /**
     * Maps each key to its value, both trimmed. A key given twice keeps its last value, since put
     * replaces the earlier one.
     */
    private Hashtable values;

    static {
        CalraRel.classLoaded("ax");
    }

    public KeyValueParser(String text) {
        values = new Hashtable();
        Vector pairs = splitAt(text, '&');
        for (int i = 0; i < pairs.size(); i++) {
            String pair = (String) pairs.elementAt(i);
            int eq = pair.indexOf('=');
            // A pair without '=' carries no value and is left out.
            if (eq > 0) {
                // Both sides are trimmed, so "depth = 0" reads as key "depth" with value "0". A
                // pair that starts with '=' has an empty key and is dropped by the check above.
                values.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
    }

    /**
     * The value of key, or null if the descriptor has no such key.
     */
    public final String getString(String key) {
        return (String) values.get(key);
    }

    /**
     * The value of key as a number; a missing or non-numeric value gives 0.
     */
    public final int getInt(String key) {
        String value = getString(key);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * "1,2,3" gives {1, 2, 3}; a list with a non-numeric entry gives null.
     */
    public static int[] parseIntArray(String list) {
        // One bad entry rejects the whole list, so the caller gets either every number or null.
        Vector items = splitAt(list, ',');
        int[] result = new int[items.size()];
        try {
            for (int i = 0; i < result.length; i++) {
                result[i] = Integer.parseInt(((String) items.elementAt(i)).trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return result;
    }

    /**
     * "0,0;4,-2" gives {{0, 0}, {4, -2}}; a row that does not parse is null.
     */
    public static int[][] parseIntMatrix(String table) {
        Vector rows = splitAt(table, ';');
        int[][] result = new int[rows.size()][];
        for (int i = 0; i < result.length; i++) {
            // A row that fails to parse leaves a null entry while the other rows are kept, so each
            // row must be checked before use.
            result[i] = parseIntArray((String) rows.elementAt(i));
        }
        return result;
    }

    /**
     * Always returns at least one part: text without the separator comes back whole, and two
     * separators side by side give an empty part between them.
     */
    private static Vector splitAt(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int next;
        while ((next = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, next));
            start = next + 1;
        }
        parts.addElement(text.substring(start));
        return parts;
    }

    /**
     * Repeats the static initializer's call.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ax");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
