package unnamed;

import java.util.Hashtable;

import calrarel.CalraRel;

/**
 * Parsed HTML tag with name and attributes.
 *
 */
public final class HtmlTag {
    public final String name;
    public String text;

    private Hashtable attributes;
    public HtmlTag[] children;

    /**
     * Names are compared case-sensitively against these lists.
     */
    private static String[] knownTags;

    private static String[] containerTags;

    static {
        CalraRel.classLoaded("ek");
        knownTags = new String[] {
            "scrollbox", "pers", "hr", "space", "portal", "p", "hlink", "a", "table",
            "tr", "td", "body", "br", "select", "option", "input",
            "img", "chbox", "rait", "refresh"};
        // Every container tag is also in knownTags.
        containerTags = new String[] {"body", "table", "tr", "td", "select", "scrollbox"};
    }

	/**
	 * Create a tag descriptor with the given name.
	 *
	 @param name tag name
	 */
    public HtmlTag(String name) {
        this.name = name;
        // Attribute keys and values must not be null, as Hashtable rejects null with an exception.
        this.attributes = new Hashtable();
    }

	/**
	 * Check if the name matches one of the tags recognized by this parser.
	 *
	 @param name tag name to check
	 @return boolean
	 */
    public static boolean isKnownTag(String name) {
        if (name == null) {
            return false;
        }

        // Self closing and semicolon forms of br also count, though the list holds only "br".
        if (name.equals("br/") || name.equals("br;")) {
            return true;
        }
        for (int i = 0; i < knownTags.length; i++) {
            if (name.equals(knownTags[i])) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Check if the name is a container tag.
	 *
	 @param name tag name to check
	 @return boolean
	 */
    public static boolean isContainerTag(String name) {
        if (name == null) {
            return false;
        }
        for (int i = 0; i < containerTags.length; i++) {
            if (name.equals(containerTags[i])) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Set an attribute value.
	 *
	 @param key attribute name
	 @param value attribute value
	 */
    public final void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

	/**
	 * Get an attribute value.
	 *
	 @param key attribute name
	 @return attribute value or null
	 */
    public final String getAttribute(String key) {
        return (String) attributes.get(key);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ek");
        // Rebuilds the same lists as the static initializer, so both stay in step when one list
        // changes.
        knownTags = new String[] {
            "scrollbox", "pers", "hr", "space", "portal", "p", "hlink", "a", "table",
            "tr", "td", "body", "br", "select", "option", "input",
            "img", "chbox", "rait", "refresh"};
        containerTags = new String[] {"body", "table", "tr", "td", "select", "scrollbox"};
    }

    public static void staticSuperCleaningRoutine() {
    }

}
