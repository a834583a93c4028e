/*
 * Persists byte arrays in device record stores, each holding one record that is read or
 * overwritten as record 1. Each image gets its own store, named "RMSIMG" plus its slot number + 1,
 * or "RMSIMG" plus the key itself for keys starting with "img_jar". Keys and their last-save times
 * sit in parallel Vectors that are serialized to the RMSIMG_KEYS store. A deleted key leaves a "#"
 * placeholder so later slots keep their store numbers, and saveImage reuses the first such slot.
 * The constructor creates the fixed stores, loads the key list and prunes old images when space
 * runs low.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;
import galaxy.Midlet;

public final class RmsStore {
    /**
     * Position p names store RMSIMG(p + 1), except for "img_jar" keys, whose store is named by the
     * key; "#" marks a free slot.
     */
    private static Vector keys;
    /**
     * Last-save time of the key at the same position, stored as a decimal string of milliseconds.
     */
    private static Vector timestamps;
    /**
     * Number of keys that are not "#".
     */
    private static int entryCount;

    static {
        CalraRel.classLoaded("dq");
        keys = new Vector();
        timestamps = new Vector();
    }

    public RmsStore() {
        try {
            // Opening with create set makes each fixed store exist, so the later opens with create
            // unset can find these stores.
            CalraRel.openRecordStore("GALAXYRMS", true, "dq").closeRecordStore();
            CalraRel.openRecordStore("GALAXYRMS2", true, "dq").closeRecordStore();
            CalraRel.openRecordStore("SKIN", true, "dq").closeRecordStore();
            CalraRel.openRecordStore("RMSIMG_KEYS", true, "dq").closeRecordStore();
            CalraRel.openRecordStore("SMILE_STATUSES", true, "dq").closeRecordStore();
            loadKeys();
            removeOldImages();
        } catch (Exception ex) {
        }
    }

    public static int galaxyAvailableSize() {
        return availableSize("GALAXYRMS");
    }

    /**
     * Returns 0 when the store cannot be opened, which hasEnoughSpace reads as no room.
     */
    private static int availableSize(String rmsId) {
        RecordStore rs;
        int availSize = 0;
        try {
            rs = CalraRel.openRecordStore(rmsId, false, "dq");
            availSize = rs.getSizeAvailable();
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
        return availSize;
    }

    public static boolean saveGalaxy(byte[] data) {
        return writeRecord("GALAXYRMS", data);
    }

    public static byte[] loadGalaxy() {
        return readRecord("GALAXYRMS");
    }

    public static boolean saveGalaxy2(byte[] data) {
        return writeRecord("GALAXYRMS2", data);
    }

    public static byte[] loadGalaxy2() {
        return readRecord("GALAXYRMS2");
    }

    public static boolean saveSkin(byte[] data) {
        return writeRecord("SKIN", data);
    }

    public static byte[] loadSkin() {
        return readRecord("SKIN");
    }

    /**
     * Layout: the save time as a long, the key count as an int, then each key as a UTF string
     * followed by its timestamp as a long. loadKeys reads the same order and ignores the save
     * time. Returns null if writing fails.
     */
    private static byte[] serializeKeys() {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bo);
        byte[] data = null;
        int cnt = keys.size();
        try {
            out.writeLong(System.currentTimeMillis());
            out.writeInt(cnt);
            for (int i = 0; i < cnt; i++) {
                out.writeUTF((String) keys.elementAt(i));
                out.writeLong(Long.parseLong((String) timestamps.elementAt(i)));
            }
            out.flush();
            data = bo.toByteArray();
            out.close();
            bo.close();
        } catch (Exception ex) {
        }
        return data;
    }

    private static boolean saveKeys() {
        boolean rez = true;
        RecordStore rs = null;
        try {
            byte[] data = serializeKeys();
            Midlet.sout(new StringBuffer().append("rms.saveParams. data.length = ").append(data.length).toString());
            // The first save adds the store's only record, and later saves overwrite record 1. A
            // null from serializeKeys or any store error lands in the catch and returns false.
            if ((rs = CalraRel.openRecordStore("RMSIMG_KEYS", false, "dq")).getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            rez = false;
            closeStore(rs);
            Midlet.sout("rms.saveParams. rez = false");
        }
        return rez;
    }

    /**
     * Appends to whatever the vectors already hold. Returns false when no key record exists or an
     * entry cannot be read; a bad entry does not stop the loop.
     */
    private static boolean loadKeys() {
        byte[] data = readRecord("RMSIMG_KEYS");
        if (data == null) {
            return false;
        }
        boolean rez = true;
        ByteArrayInputStream bi = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bi);
        try {
            long saveTime = in.readLong();
            int cnt = in.readInt();
            for (int i = 0; i < cnt; i++) {
                try {
                    String key = in.readUTF();
                    long timestamp = in.readLong();
                    keys.addElement(key);
                    timestamps.addElement(String.valueOf(timestamp));
                    if (!key.equals("#")) {
                        entryCount++;
                    }
                } catch (Exception ex) {
                    rez = false;
                }
            }
            in.close();
            bi.close();
        } catch (Exception ex) {
            rez = false;
        }
        return rez;
    }

    private static void removeOldImages() {
        if (keys.isEmpty()) {
            return;
        }
        // Pruning starts only when 1,500,000 bytes or fewer are free. It then deletes images older
        // than 7 days, then 6, and so on down to 0 days, which takes every non-jar image saved
        // before now, stopping once more than 50,000 bytes are free. Keys already turned into "#"
        // are not counted again on later passes, and the key list is saved once at the end.
        if (galaxyAvailableSize() > 1500000) {
            Midlet.sout("rms.not del old - has enough memory");
            return;
        }
        int cnt = 0;
        // One day is 86,400,000 ms, so the first pass uses an age of 7 * 86,400,000 = 604,800,000
        // ms.
        long DAY = 86400000L;
        for (int i = 7; i >= 0; i--) {
            cnt += removeImagesOlderThan(i * DAY);
            if (galaxyAvailableSize() > 50000) {
                break;
            }
        }
        if (cnt > 0) {
            saveKeys();
        }
        Midlet.sout(new StringBuffer().append("rms. remove old image, cnt = ").append(cnt).toString());
    }

    /**
     * Counts every non-"#" key older than age, whatever removeImage returns for it; the key list
     * is not saved here.
     */
    private static int removeImagesOlderThan(long age) {
        int cnt = keys.size();
        int res = 0;
        long currentTime = System.currentTimeMillis();
        for (int i = 0; i < cnt; i++) {
            String key = (String) keys.elementAt(i);
            if (!key.equals("#")) {
                long timestamp = Long.parseLong((String) timestamps.elementAt(i));
                if (currentTime > timestamp + age) {
                    removeImage(key, false);
                    res++;
                    Midlet.sout(new StringBuffer().append("rms. remove old image, key = ").append(key).toString());
                }
            }
        }
        return res;
    }

    /**
     * Keys starting with "img_jar_" are never removed. The slot becomes "#" instead of being taken
     * out, so the slots after it keep their store numbers, and its old timestamp stays in place.
     * The slot's whole store is then deleted; a failed delete returns false with the slot already
     * freed.
     */
    private static boolean removeImage(String key, boolean saveKeys) {
        if (key.startsWith("img_jar_")) {
            return false;
        }
        boolean res = true;
        int recId = 0;
        synchronized (keys) {
            int keyPos = keys.indexOf(key);
            if (keyPos < 0) {
                return false;
            }
            keys.setElementAt("#", keyPos);
            entryCount--;
            if (saveKeys) {
                saveKeys();
            }
            recId = keyPos + 1;
        }
        try {
            CalraRel.deleteRecordStore(new StringBuffer().append("RMSIMG").append(recId).toString(), "dq");
        } catch (Exception ex) {
            res = false;
            Midlet.sout("record not found");
        }
        return res;
    }

    /**
     * Takes every non-jar key out of both vectors, compacting them, and deletes its store. Jar
     * keys may move to lower slots, which leaves their images in place because their stores are
     * named by the key, not by the slot. The key list is saved once at the end, even when a delete
     * failed.
     */
    public static boolean removeAllImages() {
        boolean res = true;
        int removed = 0;
        synchronized (keys) {
            for (int i = 0; i < keys.size(); i++) {
                String key = (String) keys.elementAt(i);
                if (!key.startsWith("img_jar_")) {
                    // Removing moves the later keys down; removed counts the slots taken out
                    // before this one, so recId stays the slot's own record number.
                    int recId = i + 1 + removed;
                    try {
                        Midlet.sout(new StringBuffer().append("rms. try to remove image, key = ").append(key).toString());
                        keys.removeElementAt(i);
                        timestamps.removeElementAt(i);
                        i--;
                        removed++;
                        // A free "#" slot has no record left to delete.
                        if (key.equals("#")) {
                            continue;
                        }
                        entryCount--;
                        CalraRel.deleteRecordStore(new StringBuffer().append("RMSIMG").append(recId).toString(), "dq");
                    } catch (Exception ex) {
                        res = false;
                    }
                }
            }
            saveKeys();
        }
        return res;
    }

    /**
     * Makes dst.length * 4 passes that visit the indexes in turn, pairing each with a partner
     * index taken from dst[idx] and i. When PlanetScene2.closeEnough rejects the two src
     * characters, it bumps the midpoint slot, adds each character into the other's dst slot and
     * counts one more error. src must be at least as long as dst.
     */
    public static int mixKeys(char[] src, int[] dst, int errors) {
        int size = dst.length;
        for (int i = 0; i < size * 4; i++) {
            int idx = i % size;
            int other = Math.abs(i * dst[idx] + dst[idx]) % size;
            if (!PlanetScene2.closeEnough(src[idx], src[other], size)) {
                dst[(idx + other) / 2]++;
                dst[idx] += src[other];
                dst[other] += src[idx];
                errors++;
            }
        }
        return errors;
    }

    /**
     * Picks the slot first: the key's own slot if it is known, else the first "#" slot, else a new
     * one at the end. For example, with keys ["a", "#", "b"] a new key "c" takes slot 1 and is
     * written to RMSIMG2. The data is written before the key list changes, so a failed write
     * returns false and leaves the list as it was. Saving an existing key only refreshes its
     * timestamp.
     */
    public static boolean saveImage(String key, byte[] data) {
        if (data == null) {
            return false;
        }
        int recId = 0;
        int keyPos = -1;
        boolean append = false;
        boolean newKey = false;
        synchronized (keys) {
            keyPos = keys.indexOf(key);
            if (keyPos < 0) {
                newKey = true;
                keyPos = keys.indexOf("#");
                if (keyPos < 0) {//no free slot, append at the end
                    append = true;
                    keyPos = keys.size();
                }
            }
        }
        recId = keyPos + 1;
        String storeSuffix = new StringBuffer().append("").append(recId).toString();
        if (key.startsWith("img_jar")) {
            storeSuffix = key;
        }

        Midlet.sout(new StringBuffer().append("recId = ").append(storeSuffix).toString());
        if (!writeRecord(new StringBuffer().append("RMSIMG").append(storeSuffix).toString(), data)) {
            Midlet.sout("can't save image to rms");
            return false;
        }

        synchronized (keys) {
            if (newKey) { //если записываем новую
                if (!append) { //reuse the free slot
                    keys.setElementAt(key, keyPos);
                    timestamps.setElementAt(new StringBuffer().append("").append(System.currentTimeMillis()).toString(), keyPos);
                } else { //append at the end
                    keys.addElement(key);
                    timestamps.addElement(new StringBuffer().append("").append(System.currentTimeMillis()).toString());
                }
                entryCount++;
            } else {
                timestamps.setElementAt(new StringBuffer().append("").append(System.currentTimeMillis()).toString(), keyPos);
            }
            saveKeys();
        }
        return true;
    }

    /**
     * Returns null when the key is unknown or its store holds no record.
     */
    public static ListItem2 loadImage(String key) {
        int keyPos = keys.indexOf(key);
        if (keyPos < 0) {
            return null;
        }
        ListItem2 record = null;
        Image image = null;
        int recId = keyPos + 1;
        String storeSuffix = new StringBuffer().append("").append(recId).toString();
        if (key.startsWith("img_jar")) {
            storeSuffix = key;
        }
        byte[] data;
        if ((data = readRecord(new StringBuffer().append("RMSIMG").append(storeSuffix).toString())) != null) {
            image = Image.createImage(data, 0, data.length);
            record = new ListItem2(key, 2);
            record.setImage(image);
        }
        return record;
    }

    private static void closeStore(RecordStore rs) {
        try {
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * Creates the store if needed. An empty store gets the data as its first record; otherwise
     * record 1 is overwritten. Any failure closes the store and returns false.
     */
    private static boolean writeRecord(String recordId, byte[] data) {
        boolean rez = true;
        RecordStore rs = null;
        try {
            if ((rs = CalraRel.openRecordStore(recordId, true, "dq")).getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
            closeStore(rs);
            rez = false;
        }
        return rez;
    }

    /**
     * Returns null when the store does not exist, cannot be opened or holds no records.
     */
    private static byte[] readRecord(String recordId) {
        byte[] data = null;
        try {
            RecordStore rs;
            if ((rs = CalraRel.openRecordStore(recordId, false, "dq")).getNumRecords() > 0) {
                data = rs.getRecord(1);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
        return data;
    }

    public static boolean saveSmileStatuses(byte[] data) {
        return writeRecord("SMILE_STATUSES", data);
    }

    public static byte[] loadSmileStatuses() {
        return readRecord("SMILE_STATUSES");
    }

    /**
     * True only when the GALAXYRMS store reports more than 50,000 bytes free, the same level at
     * which pruning stops.
     */
    public static boolean hasEnoughSpace() {

        int available = availableSize("GALAXYRMS");
        Midlet.sout(new StringBuffer().append("rms.avail = ").append(available).toString());
        if (available <= 50000) {

            return false;
        } else {
            return true;
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("dq");
        keys = new Vector();
        timestamps = new Vector();
    }

    /**
     * Leaves keys and timestamps null until staticClinitSuperClone creates fresh empty vectors;
     * entryCount is zeroed along with them.
     */
    public static void staticSuperCleaningRoutine() {
        keys = null;
        timestamps = null;
        entryCount = 0;
    }
}
