package unnamed;

import calrarel.CalraRel;

/**
 * Singly linked list of characters; head and count are static and shared by every node.
 */
public final class CharNode {
    public char ch;
    public int pos;
    public CharNode next;

    private static CharNode head;
    private static int count;

    static {
        CalraRel.classLoaded("em");
    }

    public CharNode( char ch, int pos ) {
        this.ch = ch;
        this.pos = pos;
    }

    /**
     * The first link of an empty list also makes this node the head and counts it, so two links
     * give count 3.
     */
    public final void setNext( CharNode node ) {
        next = node;
        if( count == 0 ) {
            head = this;
            ++count;
        }
        ++count;
    }

    /**
     * Returns the node holding the last character when start spells the whole string, or null; a
     * chain shorter than the string also returns null since current runs out. An empty string
     * throws at charAt.
     */
    public static CharNode findMatch( CharNode start, String pattern ) {
        int len = pattern.length();
        if( count < len ) {
            return null;
        }
        boolean match = true;
        CharNode current = start;
        int index = 0;
        while( true ) {
            if( current == null ) {
                break;
            }
            if( current.ch != pattern.charAt( index++ ) ) {
                match = false;
                break;
            }
            if( index >= len ) {
                break;
            }
            current = current.next;
        }
        if( match == true ) {
            return current;
        }
        return null;
    }

    public static CharNode getHead() {
        return head;
    }

    public static void reset() {
        head = null;
        count = 0;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("em");
    }

    public static void staticSuperCleaningRoutine() {
        head = null;
        count = 0;
    }

}
