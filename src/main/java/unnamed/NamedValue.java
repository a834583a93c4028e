/*
 * Holds a name, a string value and an integer kind, all set by the constructor and left as public
 * fields; the static hooks repeat the initializer's call and clear nothing.
 */
package unnamed;

import calrarel.CalraRel;

public final class NamedValue {
    public String name;
    public String value;
    public int kind;

    static {
        CalraRel.classLoaded("bq");
    }

    public NamedValue(String name, String value, int kind) {
        this.name = name;
        this.value = value;
        this.kind = kind;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bq");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
