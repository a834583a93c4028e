package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * The smiles table: the bundled smile images, the text codes that stand for them in chat and page
 * text, and the status text the user keeps for each smile. Smile n (1 .. count) is image n - 1 of
 * the pack "/res/_res/smiles" (laid out as ResourceManager.readAllImages reads it) and answers to
 * the image id 1000 + n, the range that ImageManager and ResourceManager hand over to this table.
 * It serves both families: ListItem2 and Element entries to family A, CachedImage and BarList
 * entries to family B, each made once per smile.
 */
public final class ImageLoader {

    /** Smile n has the image id FIRST_ID + n. */
    private static final int FIRST_ID = 1000;
    /** Icons in text lines are drawn from their top left corner. */
    private static final int ICON_ANCHOR = Graphics.TOP | Graphics.LEFT;

    /** The code of smile n is codes[n - 1]. */
    private static String[] codes;
    /**
     * Null when the pack is missing or unreadable; there are no smiles then.
     */
    private static Image[] images;
    /** Number of smiles: codes that have an image. */
    private static int count;
    /**
     * The entry tables below are filled lazily, one object per smile made on first use and reused
     * after.
     */
    private static ListItem2[] entries;
    private static CachedImage[] cachedEntries;
    private static Element[] elements;
    private static BarList[] icons;
    /** Status text per smile number (Integer to String), kept in the SMILE_STATUSES store. */
    private static Hashtable statuses;

    static {
        CalraRel.classLoaded("au");
        init();
    }

    private ImageLoader() {
    }

    private static void init() {
        codes = new String[] {"<smile>", "<sad>", "<wink>", "<grin>", "<tongue>", "<wow>", "<meh>",
                "<kiss>", "<cool>", "<cry>", "<angry>", "<blush>", "<confused>", "<angel>"};
        images = null;
        try {
            // A missing or unreadable pack only leaves the table without smiles.
            InputStream in = CalraRel.getResourceAsStream(ImageLoader.class, "/res/_res/smiles", "au");
            if (in != null) {
                DataInputStream dis = new DataInputStream(in);
                images = ResourceManager.readAllImages(dis);
                dis.close();
            }
        } catch (Exception e) {
            images = null;
        }
        // Without the pack there are no smiles, and text keeps its codes as they are.
        count = images == null ? 0 : Math.min(codes.length, images.length);
        entries = new ListItem2[count];
        cachedEntries = new CachedImage[count];
        elements = new Element[count];
        icons = new BarList[count];
        statuses = new Hashtable();
        loadStatuses();
    }

    /**
     * Index into the tables of the smile with image id imageId, or -1 if it is no smile.
     */
    private static int indexOf(int imageId) {
        // Example: id 1001 gives index 0, id 1000 gives -1, and 1000 + count gives count - 1.
        int index = imageId - FIRST_ID - 1;
        if (index < 0 || index >= count) {
            return -1;
        }
        return index;
    }

    /**
     * Finds the first smile code in text. Returns {code, offset of the code in text, image id of
     * the smile}, the numbers as decimal strings, or null if text holds no code. Of two codes
     * starting at the same offset the longer one wins.
     */
    public static String[] findImageCode(String text) {
        int best = -1;
        int bestOffset = -1;
        // Only the first count codes are searched, so codes without an image stay plain text.
        for (int i = 0; i < count; i++) {
            int offset = text.indexOf(codes[i]);
            if (offset < 0) {
                continue;
            }
            if (best < 0 || offset < bestOffset
                    || (offset == bestOffset && codes[i].length() > codes[best].length())) {
                best = i;
                bestOffset = offset;
            }
        }
        if (best < 0) {
            return null;
        }
        // Example: "hi <sad>" gives {"<sad>", "3", "1002"}.
        return new String[] {codes[best], String.valueOf(bestOffset),
                String.valueOf(FIRST_ID + best + 1)};
    }

    /**
     * Width and height of a smile image (the pack's smiles are all of one size); 0 without smiles.
     */
    public static int getIconSize() {
        if (count == 0) {
            return 0;
        }
        // The first image's width stands for both sides of every smile.
        return images[0].getWidth();
    }

    /**
     * The image entry of family A for image id imageId, or null if it is no smile.
     */
    public static ListItem2 getEntry(int imageId) {
        int index = indexOf(imageId);
        if (index < 0) {
            return null;
        }
        if (entries[index] == null) {
            entries[index] = new ListItem2(String.valueOf(imageId), images[index], 1);
        }
        return entries[index];
    }

    /**
     * The image entry of family B for image id imageId, or null if it is no smile.
     */
    public static CachedImage getCachedEntry(int imageId) {
        int index = indexOf(imageId);
        if (index < 0) {
            return null;
        }
        if (cachedEntries[index] == null) {
            cachedEntries[index] = new CachedImage(String.valueOf(imageId), images[index], 1);
        }
        return cachedEntries[index];
    }

    /**
     * The smile with image id imageId as an icon of family A, or null if it is no smile.
     */
    public static Element getElement(int imageId) {
        int index = indexOf(imageId);
        if (index < 0) {
            return null;
        }
        if (elements[index] == null) {
            elements[index] = new Element(images[index], 1, ICON_ANCHOR);
        }
        return elements[index];
    }

    /**
     * The smile with image id imageId as an icon of family B, or null if it is no smile.
     */
    public static BarList getCachedIcon(int imageId) {
        int index = indexOf(imageId);
        if (index < 0) {
            return null;
        }
        if (icons[index] == null) {
            icons[index] = new BarList(images[index], 1, ICON_ANCHOR);
        }
        return icons[index];
    }

    /**
     * The image of smile number smile (1 .. count) shown as a status over an avatar; 0 or any
     * other number gives null, which shows no status.
     */
    public static Image getStatusImage(int smile) {
        if (smile < 1 || smile > count) {
            return null;
        }
        return images[smile - 1];
    }

    /**
     * The status a smile starts with: its own code, which text drawing turns back into the smile.
     */
    public static String getDefaultStatus(int smile) {
        if (smile < 1 || smile > count) {
            return "";
        }
        return codes[smile - 1];
    }

    /** Number of smiles. */
    public static int getCount() {
        return count;
    }

    /** The status text kept for smile number smile, or "" when none is kept. */
    public static String getStatus(int smile) {
        // Integer keys compare by value, so a new Integer finds the entry put under an equal one.
        String status = (String) statuses.get(new Integer(smile));
        return status != null ? status : "";
    }

    /**
     * Keeps status as the status text of smile number smile; commit() writes the statuses out.
     */
    public static void saveStatus(String status, int smile) {
        // Held in memory only; nothing reaches the store until commit.
        statuses.put(new Integer(smile), status);
    }

    /**
     * Writes every status to the SMILE_STATUSES store: their number, then per status the smile
     * number and the text.
     */
    public static void commit() {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        try {
            // Written in the table's own order; the order does not matter, since loadStatuses
            // reads them back into a table.
            out.writeInt(statuses.size());
            Enumeration keys = statuses.keys();
            while (keys.hasMoreElements()) {
                Integer smile = (Integer) keys.nextElement();
                out.writeInt(smile.intValue());
                out.writeUTF((String) statuses.get(smile));
            }
            out.flush();
            RmsStore.saveSmileStatuses(bo.toByteArray());
            out.close();
        } catch (Exception e) {
            // On failure the statuses stay in memory and only a log line is written.
            galaxy.Midlet.sout("smile statuses not saved");
        }
    }

    /**
     * Reads back what commit() wrote, so that a later commit keeps the statuses of smiles not
     * touched since.
     */
    private static void loadStatuses() {
        byte[] data = RmsStore.loadSmileStatuses();
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int size = in.readInt();
            for (int i = 0; i < size; i++) {
                int smile = in.readInt();
                // A smile number given twice keeps its later text. A read that breaks keeps the
                // statuses read up to that point.
                statuses.put(new Integer(smile), in.readUTF());
            }
            in.close();
        } catch (Exception e) {
            galaxy.Midlet.sout("smile statuses not read");
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("au");
        init();
    }

    /**
     * Every table is null afterwards until init runs again through staticClinitSuperClone.
     */
    public static void staticSuperCleaningRoutine() {
        codes = null;
        images = null;
        count = 0;
        entries = null;
        cachedEntries = null;
        elements = null;
        icons = null;
        statuses = null;
    }
}
