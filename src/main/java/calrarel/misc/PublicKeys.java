package calrarel.misc;

/**
 * A hosted canvas whose key events pass through CalraRel.globalKeyPressed, globalKeyRepeated and
 * globalKeyReleased first; these are its own handlers, which the launcher calls when the key is
 * not held for a return to the list.
 */
public interface PublicKeys {

    /**
     * Each handler gets the key code the launcher received, unchanged.
     */
    void __keyPressed(int keyCode);

    void __keyRepeated(int keyCode);

    void __keyReleased(int keyCode);
}
