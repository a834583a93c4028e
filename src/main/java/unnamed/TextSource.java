/*
 * Interface for an item that handles select, clear and refresh and reports a title and a value.
 */
package unnamed;

public interface TextSource {
    void onSelect();

    void onClear();

    void onRefresh();

    String getTitle();

    String getValue();
}
