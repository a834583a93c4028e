/*
 * A scene holding a fixed set of image elements, each tied to an id, that shows only the elements
 * matching the current selection and can slide between positions. Two static tables are shared by
 * all instances. records holds menu items, where a re-added tag replaces the old item.
 * selectionRecords holds lines parsed by loadRecord as group id, count, key and index list.
 * setSelection builds a key from the chosen ids, shows the matching elements and takes the layer
 * for that group and key, while collectItems uses the index list for the same pair to mark menu
 * items.
 */
package unnamed;

import java.util.Vector;

import galaxy.Midlet;
import calrarel.CalraRel;

public final class SelectableGroup extends Scene {
    public int groupId;
    public int viewMode;
    private int[] itemIds;
    private Element[] items;
    private int itemCount;
    /**
     * Space-separated selected ids, or "0" when none were given; it is matched against the third
     * field of selection records.
     */
    private String selectionKey = "0";
    /**
     * The slide begun by startMove; posX and posY keep the exact position while x and y hold its
     * truncated ints.
     */
    private float animStartX;
    private float animStartY;
    private float animTargetX;
    private float animTargetY;
    private long animStartTime;
    private long animDuration;
    private boolean moving;
    private float posX;
    private float posY;

    /**
     * Shared by every instance; staticSuperCleaningRoutine nulls both and staticClinitSuperClone
     * recreates them empty.
     */
    private static Vector records;
    private static Vector selectionRecords;

    static {
        CalraRel.classLoaded("el");
        records = new Vector();
        selectionRecords = new Vector();
    }


    /**
     * ids, imageIds and offsets are read in parallel, so imageIds and offsets need at least as
     * many entries as ids; each element's priority is its index.
     */
    public SelectableGroup(int focusIndex, String title, int groupId, int viewMode, float x, float y, int[] ids, int[] imageIds, int[][] offsets) {
        objectType = 2;
        this.objectId = focusIndex;
        this.title = title;
        this.groupId = groupId;
        this.viewMode = viewMode;
        setPosition(x, y);
        itemIds = ids;
        itemCount = itemIds.length;
        items = new Element[itemCount];
        for( int i = 0; i < itemCount; i++ ) {
            items[i] = ImageManager.getView( imageIds[i] );
            items[i].setPosition( offsets[i][0], offsets[i][1] );
            items[i].priority = i;
        }
    }

    public final void setPosition( float x, float y ) {
        posX = x;
        posY = y;
        this.x = (int) posX;
        this.y = (int) posY;
        moving = false;
        // Setting a position directly stops any slide in progress.
        animating = false;
    }

    /**
     * Builds the space-separated key of the selected ids and shows the items that match them.
     *
     * @param ids
     */
    public final void setSelection( int[] ids ) {
        clear();

        selectionKey = "";
        for( int i = 0; i < ids.length; i++ ) {
            if( i > 0 ) {
                selectionKey += " ";
            }
            selectionKey += ids[i];
        }
        if( selectionKey.length() == 0 ) {
            selectionKey = "0";
        }
        // indicesOf returns null when no id matches: then no item is shown.
        int[] indices = indicesOf( ids );
        for( int i = 0; indices != null && i < indices.length; i++ ) {
            items[indices[i]].restart();
            add( items[indices[i]] );
            layoutPending = true;
        }
        // layer becomes the count stored by the first rule matching this group and key, or 0
        // when none matches.
        this.layer = findCount( selectionKey, "" + groupId );
        sortByZ();
    }

    /**
     * Returns element indices grouped by the order of ids, each index listed once. Indices pass
     * through the Vector as strings so contains compares by value. Example: itemIds {5, 9, 5} with
     * ids {5} gives {0, 2}.
     */
    private int[] indicesOf( int[] ids ) {
        Vector indices = new Vector();
        for( int i = 0; i < ids.length; i++ ) {
            for( int j = 0; j < itemIds.length; j++ ) {
                String index = String.valueOf( j );
                if( itemIds[j] == ids[i] && !indices.contains( index ) ) {
                    indices.addElement( index );
                    Midlet.sout( "add index = " + index );
                }
            }
        }

        if( indices.isEmpty() ) {
            return null;
        }

        int length = indices.size();
        int[] result = new int[length];

        for( int i = 0; i < length; i++ ) {
            String indexString = (String) indices.elementAt( i );
            result[i] = StringUtil.parseInt( indexString );
        }

        return result;
    }

    public final void startMove( float xFrom, float yFrom, float xTo, float yTo, int duration ) {
        animStartX = xFrom;
        animStartY = yFrom;
        animTargetX = xTo;
        animTargetY = yTo;
        animDuration = duration;
        animStartTime = System.currentTimeMillis();
        moving = true;
    }

    public final int update() {
        if( moving ) {
            // Once elapsed time reaches the duration, the group snaps to the target and returns 2,
            // skipping the base update for that call.
            long delta = System.currentTimeMillis() - animStartTime;
            if( delta >= animDuration ) {
                posX = animTargetX;
                posY = animTargetY;
                moving = false;
                x = (int) posX;
                y = (int) posY;
                return 2;
            }
            // A duration of 0 or less never reaches this division, since delta is then already at
            // or past animDuration.
            x = (int) (animStartX + ( animTargetX - animStartX ) * delta / animDuration);
            y = (int) (animStartY + ( animTargetY - animStartY ) * delta / animDuration);
        }
        int state = super.update();
        if( state != 0 ) {
            return state;
        }

        return 0;
    }

    public final Vector collectItems( Canvas2 canvas ) {
        // Passed as 1 only when Platform.activeViewMode equals this group's view mode.
        int viewModeSelected = 0;
        if( Platform.activeViewMode == viewMode ) {
            viewModeSelected = 1;
        }

        // Only the first selection record for this group and key supplies indices; with none,
        // records is returned unchanged.
        int[] indices = findIndices( selectionKey, "" + groupId );
        if( indices != null ) {
            MenuItem.populateChecked( canvas, records, groupId, indices, viewModeSelected );
        }
        return records;
    }

    /**
     * An item whose non-null tag equals that of an item already in the same group removes that
     * item, and the new one is appended at the end; a null tag is always appended.
     */
    public static void addRecord( int groupId, String fields, String text ) {
        MenuItem record = new MenuItem( groupId, fields, text );
        String tag = record.tag;

        for( int i = 0; i < records.size(); i++ ) {
            MenuItem testRecord = (MenuItem) records.elementAt( i );
            String testTag = testRecord.tag;
            if( testRecord.groupId == groupId && tag != null && tag.equals( testTag ) ) {
                Midlet.sout( "object. получили пункт который есть, обновим его = " + text );
                records.removeElementAt( i );
                break;
            }
        }
        records.addElement( record );
    }

    /**
     * Segments are read as group id, count, number of key tokens, the key tokens, number of index
     * tokens, the index tokens. Example: 4, 2, 2, 3, 7, 1, 0 stores {"4", "2", "3 7", "0"}.
     */
    public static void loadRecord( String line ) {
        String[] segments = StringUtil.split( line );
        int segment = 0;
        String tag = "";

        String[] record = new String[4];
        record[0] = segments[segment++];
        record[1] = segments[segment++];
        int count = StringUtil.parseInt( segments[segment++] );
        for( int i = 0; i < count; i++ ) {
            if( i > 0 ) {
                tag += " ";
            }
            tag += segments[segment++];
        }
        record[2] = tag;
        tag = "";
        count = StringUtil.parseInt( segments[segment++] );
        for( int i = 0; i < count; i++ ) {
            if( i > 0 ) {
                tag += " ";
            }
            tag += segments[segment++];
        }
        record[3] = tag;
        selectionRecords.addElement( record );
    }

    /**
     * Records are scanned in insertion order, so the earliest line for the same group and key
     * wins.
     */
    private static int findCount( String key, String id ) {
        for( int i = 0; i < selectionRecords.size(); i++ ) {
            String[] record = (String[]) selectionRecords.elementAt( i );
            if( !record[0].equals( id ) ) {
                continue;
            }
            if( !record[2].equals( key ) ) {
                continue;
            }
            return StringUtil.parseInt( record[1] );
        }
        return 0;
    }

    private static int[] findIndices( String key, String id ) {
        String selection = null;
        for( int i = 0; i < selectionRecords.size(); i++ ) {
            String[] record = (String[]) selectionRecords.elementAt( i );
            if( !record[0].equals( id ) ) {
                continue;
            }
            if( !record[2].equals( key ) ) {
                continue;
            }
            selection = record[3];
            break;
        }

        if( selection != null ) {
            return StringUtil.splitToInts( selection, ' ' );
        }

        return null;
    }

    public static void removeRecords( int groupId ) {
        MenuItem.removeItems( groupId, records );
    }


    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("el");
        records = new Vector();
        selectionRecords = new Vector();
    }

    public static void staticSuperCleaningRoutine() {
        records = null;
        selectionRecords = null;
    }
}
