/*
 * Holds a name, a value and an int index in public mutable fields, all set by the constructor; the
 * static initializer and staticClinitSuperClone make the same classLoaded call.
 */
package unnamed;

import calrarel.CalraRel;

public final class KeyValue {

    public String name;
    public String value;
    public int index;

    static {
        CalraRel.classLoaded("do");
    }

    public KeyValue(String name, String value, int index) {
        this.name = name;
        this.value = value;
        this.index = index;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("do");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
