package calrarel.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A record store used as an array: entry i is record i + 1, and each entry reads and writes
 * itself. A store that could not be opened holds nothing, and its calls do nothing.
 */
public class RecordArrayStore {

    /**
     * An object kept in a RecordArrayStore.
     */
    public interface Entry {

        void read(DataInputStream is) throws IOException;

        void write(DataOutputStream os) throws IOException;
    }

    /**
     * Only the starting capacity of the byte buffer; a longer entry is still written in full.
     */
    private final int recordSize;

    private RecordStore store;

    /**
     * recordSize is the number of bytes that an entry is expected to take.
     */
    public RecordArrayStore(int recordSize) {
        this.recordSize = recordSize;
    }

    public void open(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException ex) {
            // Null marks the store as unusable, and every other method checks it.
            store = null;
        }
    }

    public boolean isOpen() {
        return store != null;
    }

    public int size() {
        if (store == null) {
            return 0;
        }
        try {
            return store.getNumRecords();
        } catch (RecordStoreException ex) {
            return 0;
        }
    }

    private byte[] toBytes(Entry entry) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(recordSize);
        DataOutputStream os = new DataOutputStream(bytes);
        entry.write(os);
        // Flushed before toByteArray, so every written byte is in the array.
        os.flush();
        return bytes.toByteArray();
    }

    /**
     * Reads entry index into the given object; returns false when there is no such record or it
     * cannot be read.
     */
    public boolean load(int index, Entry entry) {
        if (store == null) {
            return false;
        }
        try {
            byte[] data = store.getRecord(index + 1);
            // A record shorter than read expects ends in an EOFException, which is an IOException,
            // so load returns false. The entry may by then hold some fields already read.
            entry.read(new DataInputStream(new ByteArrayInputStream(data)));
            return true;
        } catch (IOException ex) {
            return false;
        } catch (RecordStoreException ex) {
            return false;
        }
    }

    public boolean save(int index, Entry entry) {
        if (store == null) {
            return false;
        }
        try {
            byte[] data = toBytes(entry);
            // setRecord replaces an existing record only. An index at or past size() fails with a
            // RecordStoreException and returns false, so new entries go through add.
            store.setRecord(index + 1, data, 0, data.length);
            return true;
        } catch (IOException ex) {
            return false;
        } catch (RecordStoreException ex) {
            return false;
        }
    }

    /**
     * Appends the entry as the last one; returns its index, or -1 when it could not be written.
     */
    public int add(Entry entry) {
        if (store == null) {
            return -1;
        }
        try {
            byte[] data = toBytes(entry);
            // addRecord returns the new record id, and ids start at 1, so subtracting one gives
            // the index. This matches size() - 1 while no record has been deleted.
            return store.addRecord(data, 0, data.length) - 1;
        } catch (IOException ex) {
            return -1;
        } catch (RecordStoreException ex) {
            return -1;
        }
    }
}
