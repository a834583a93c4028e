package unnamed;

/**
 * A page element that can take the focus: the page view moves the focus with select and deselect
 * and runs the focused element with activate.
 */
public interface Focusable {
    /**
     * Called when the focus moves onto the element; deselect follows when it leaves.
     */
    void select();

    void deselect();

    void activate();

    /** Name under which a form element sends its value (null for none). */
    String getLabel();

    /** Value a form element sends with a followed link. */
    String getValue();
}
