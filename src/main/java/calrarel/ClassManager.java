package calrarel;

/**
 * Runs the static cleaning and re-initialising routines of the hosted classes, found by the
 * names they report to CalraRel.classLoaded. A name that no hosted class reports is passed over.
 */
public final class ClassManager {

    private ClassManager() {
    }

    public static void cleanClass(String name) {
        run(name, true);
    }

    public static void reinitClass(String name) {
        run(name, false);
    }

    private static void run(String name, boolean clean) {
        if (name.equals("em")) {
            if (clean) { unnamed.CharNode.staticSuperCleaningRoutine(); } else { unnamed.CharNode.staticClinitSuperClone(); }
        } else if (name.equals("u")) {
            if (clean) { unnamed.CharNode2.staticSuperCleaningRoutine(); } else { unnamed.CharNode2.staticClinitSuperClone(); }
        } else if (name.equals("s")) {
            if (clean) { unnamed.HtmlElement.staticSuperCleaningRoutine(); } else { unnamed.HtmlElement.staticClinitSuperClone(); }
        } else if (name.equals("ek")) {
            if (clean) { unnamed.HtmlTag.staticSuperCleaningRoutine(); } else { unnamed.HtmlTag.staticClinitSuperClone(); }
        } else if (name.equals("do")) {
            if (clean) { unnamed.KeyValue.staticSuperCleaningRoutine(); } else { unnamed.KeyValue.staticClinitSuperClone(); }
        } else if (name.equals("bq")) {
            if (clean) { unnamed.NamedValue.staticSuperCleaningRoutine(); } else { unnamed.NamedValue.staticClinitSuperClone(); }
        }
    }
}
