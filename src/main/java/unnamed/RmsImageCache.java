/*
 * Saves byte blobs, each as record 1 of its own RecordStore: galaxy data, skin and smile statuses,
 * plus an image cache. Cached images sit in numbered slots. Slot i holds store "RMSIMGB" + (i +
 * 1), or a store named after the key for img_jar keys. The keys and timestamps vectors run in
 * parallel, and "#" marks a freed slot that saveImage reuses. After changes the key list is
 * written back to RMSIMGB_KEYS. The constructor must run first: it creates the stores, loads the
 * key list and evicts old images.
 */
package unnamed;

import galaxy.Midlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;

/**
 * Хранит в RMS данные галактики, скины, статусы смайлов и кэш изображений.
 * Изображения лежат в хранилищах "RMSIMGB" + номер (или + ключ для img_jar),
 * список ключей и времён сохранения - в "RMSIMGB_KEYS". RmsStore keeps the images of the other
 * family under "RMSIMG"; apart from each other, the two key lists cannot hand out one slot twice.
 */
public final class RmsImageCache
{

    /**
     * Parallel to timestamps; an index here is also the slot number minus one.
     */
    private static Vector keys;
    /**
     * Save times in milliseconds, held as decimal strings and parsed back with Long.parseLong.
     */
    private static Vector timestamps;
    /**
     * Counts keys that are not "#".
     */
    private static int entryCount;
    
    public RmsImageCache() 
    {
	// Opening with create set to true makes sure each store exists, because readRecord, saveParams
	// and getStoreFreeSpace open stores without creating them. Any exception ends the constructor
	// early and skips the load and eviction.
	try {
	    CalraRel.openRecordStore("GALAXYRMS", true, "bs").closeRecordStore();
	    CalraRel.openRecordStore("GALAXYRMS2", true, "bs").closeRecordStore();
	    CalraRel.openRecordStore("SKIN", true, "bs").closeRecordStore();
	    CalraRel.openRecordStore("RMSIMGB_KEYS", true, "bs").closeRecordStore();
	    CalraRel.openRecordStore("SMILE_STATUSES", true, "bs").closeRecordStore();
	    
	    loadParams();
	    removeOldImages();
	    return;
	} 
	catch(Exception ex) {
	    return;
	}
    }

    public static int availableGalaxySpace()
    {
	return getStoreFreeSpace("GALAXYRMS");
    }
    
    private static int getStoreFreeSpace(String storeName)
    {
	// A store that cannot be opened reports 0 bytes free.
	int res = 0;
	try {
	    RecordStore rs;
	    rs = CalraRel.openRecordStore(storeName, false, "bs");
	    res = rs.getSizeAvailable();
	    rs.closeRecordStore();
	}
	catch(Exception ex) {}
	return res;
    }
    
    public static boolean saveGalaxy(byte data[])
    {
	return writeRecord("GALAXYRMS", data);
    }
    
    public static byte[] loadGalaxy()
    {
	return readRecord("GALAXYRMS");
    }
    

    public static boolean saveGalaxy2(byte data[])
    {
	return writeRecord("GALAXYRMS2", data);
    }
    
    public static byte[] loadGalaxy2()
    {
	return readRecord("GALAXYRMS2");
    }
    

    public static boolean saveSkin(byte data[])
    {
	return writeRecord("SKIN", data);
    }
    
    public static byte[] loadSkin()
    {
	return readRecord("SKIN");
    }
    
    
    
    private static byte[] serializeKeys()
    {
	ByteArrayOutputStream bo = new ByteArrayOutputStream();
	DataOutputStream out = new DataOutputStream(bo);
	byte data[] = null;
	int size = keys.size();
	try {
	    // Layout: a long save time (skipped by loadParams), an int count, then count pairs of UTF
	    // key and long timestamp. On an exception the result stays null, which makes saveParams
	    // fail.
	    out.writeLong(System.currentTimeMillis());
	    out.writeInt(size);
	    for (int i = 0; i < size; i++) {
		out.writeUTF((String)keys.elementAt(i));
		out.writeLong(Long.parseLong((String)timestamps.elementAt(i)));
	    }

	    out.flush();
	    data = bo.toByteArray();
	    out.close();
	    bo.close();
	} 
	catch (Exception e) {}
	return data;
    }

 
    
    private static boolean saveParams()
    {
	boolean rez = true;
	RecordStore rs = null;
	try
	{
	    byte data[] = serializeKeys();
	    Midlet.sout("rms.saveParams. data.length = " + data.length);
	    // Opened without create, so this relies on the constructor having made the store.
	    rs = CalraRel.openRecordStore("RMSIMGB_KEYS", false, "bs");
	    if(rs.getNumRecords() == 0)
		rs.addRecord(data, 0, data.length);
	    else
		rs.setRecord(1, data, 0, data.length);
	    rs.closeRecordStore();
	}
	catch(Exception ex)
	{
	    rez = false;
	    closeQuietly(rs);
	    Midlet.sout("rms.saveParams. rez = false");
	}
	return rez;
    }

    private static boolean loadParams()
    {
	byte data[] = readRecord("RMSIMGB_KEYS");
	if(data == null)
	    return false;
	boolean rez = true;
	ByteArrayInputStream bi = new ByteArrayInputStream(data);
	DataInputStream dis = new DataInputStream(bi);
	try {
	    // Per-entry failures set rez to false, but the loop still goes on to the next index.
	    dis.readLong();
	    int size = dis.readInt();
	    for(int i = 0; i < size; i++)
		try
		{
		    String key = dis.readUTF();
		    long timestamp = dis.readLong();
		    // Freed "#" slots are kept so that slot i still matches store "RMSIMGB" + (i + 1). Only
		    // real keys count towards entryCount.
		    keys.addElement(key);
		    timestamps.addElement(String.valueOf(timestamp));
		    if(!key.equals("#")) 
		    {
			entryCount++;
			continue;
		    }
		} 
		catch(Exception ex)
		{
		    rez = false;
		    continue;
		}
		
	    dis.close();
	    bi.close();
	} 
	catch(Exception ex)
	{
	    rez = false;
	}
	return rez;
    }

    // Удаляет изображения, начиная со старейших (7 дней и более), пока не освободится место
    private static void removeOldImages()
    {
	if(keys.isEmpty())
	    return;
	// Nothing is evicted while more than 1500000 bytes are free.
	if(availableGalaxySpace() > 1500000)
	{
	    Midlet.sout("rms.not del old - has enough memory");
	    return;
	}
	int cnt = 0;
	long day = 86400000L;
	// Each pass lowers the age limit by one day, from 7 days down to 0, and stops once more than
	// 50000 bytes are free. An image saved 3 days ago goes by the 2-day pass at the latest, and
	// the 0-day pass takes every image older than now. removeImage is told not to save, so the
	// list is written once here.
	for(int i = 7; i >= 0; i--)
	{
	    cnt += removeImagesOlderThan((long)i * day);
	    if(availableGalaxySpace() > 0xc350)
		break;
	}

	if(cnt > 0)
	    saveParams();
	Midlet.sout("rms. remove old image, cnt = " + cnt);
    }

    private static int removeImagesOlderThan(long expirationMs)
    {
	int size = keys.size();
	int result = 0;
	long now = System.currentTimeMillis();
	for(int i = 0; i < size; i++)
	{
	    String key = (String)keys.elementAt(i);
	    if(key.equals("#"))
		continue;
	    // Age is measured against the time this pass started.
	    if(now > Long.parseLong((String)timestamps.elementAt(i)) + expirationMs)
	    {
		removeImage(key, false);
		result++;
		Midlet.sout("rms. remove old image, key = " + key);
	    }
	}

	return result;
    }

    private static boolean removeImage(String key, boolean saveParams)
    {
	if(key.startsWith("img_jar_")) {
            return false;
        }
	
	int recId;
	boolean res = true;
        synchronized(keys) {
            int index = keys.indexOf(key);
            if(index < 0) {
                // no such key - нет такого ключа
                return false;
            }
            // The slot becomes "#" instead of being removed, so later slots keep their numbers;
            // its timestamp is left in place.
            keys.setElementAt("#", index);
            entryCount--;
            if(saveParams) {
                // сохраняем params
                saveParams();
            }
                recId = index + 1;
        }
        
	try
	{
            // The store is deleted outside the lock, after the key list has already been updated.
            CalraRel.deleteRecordStore("RMSIMGB" + recId, "bs");
	} catch(Exception ex) {
	    res = false;
            Midlet.sout("record not found");
        }
	return res;
    }
    
    /* Удаляет все записи изображений (кроме img_jar_) */
    public static boolean removeAllImages() {
        boolean rez = true;
        int removed = 0;
        synchronized(keys) {
            for(int i = 0; i < keys.size(); i++) {
                String key = (String)keys.elementAt(i); 
                // img_jar_ entries stay in the list; their stores are named by key, so a shifted
                // index does not touch them. With keys a, img_jar_x, b: a gets recId 1 and removed
                // becomes 1; img_jar_x is skipped at i 0; b is at i 1 and gets recId 1 + 1 + 1 =
                // 3.
                if(key.startsWith("img_jar_")) continue;
                // Removing moves the later keys down; removed counts the slots taken out before
                // this one, so recId stays the slot's own record number.
                int recId = i + 1 + removed;
                try {
                     Midlet.sout("rms. try to remove image, key = " + key);
                     keys.removeElementAt(i);
                     timestamps.removeElementAt(i);
                     i--;
                     removed++;
                     // A free "#" slot has no record left to delete.
                     if(key.equals("#")) continue;
                     entryCount--;
                     CalraRel.deleteRecordStore("RMSIMGB" + recId, "bs");
                } catch(Exception ex) {
                    rez = false;
                }
            }
            saveParams();
        }
        return rez;
    }

    // Перемешивает dst по символам keyArray, возвращает errors плюс число изменений
    public static int mixKeys(char keyArray[], int dst[], int errors)
    {
	// Runs four rounds over dst, so an empty dst returns errors unchanged. keyArray must be at
	// least as long as dst. With length 4 at step 5, i is 1, and if dst[1] is 3 then j is |15 + 3|
	// % 4 = 2.
	for(int step = 0; step < dst.length * 4; step++)
	{
	    int i = step % dst.length;
	    int j = Math.abs(step * dst[i] + dst[i]) % dst.length;
	    if(!PlanetScene.isNear(keyArray[i], keyArray[j], dst.length))
	    {
		// A failed pair bumps the element midway between i and j, then adds each key char to the
		// other's element.
		dst[(i + j) / 2]++;
		dst[i] += keyArray[j];
		dst[j] += keyArray[i];
		errors++;
	    }
	}

	return errors;
    }

    public static boolean saveImage(String key, byte data[])
    {
	if(data == null)
	    return false;
	// append means no "#" slot was free, so the key is appended at the end.
	int index = 0;
	boolean newKey = false;
	boolean append = false;
	synchronized(keys) {
            // Slot choice: an existing key keeps its slot, otherwise the first "#" is used,
            // otherwise the list end. With keys a, #, b, a new key c takes slot index 1 and store
            // RMSIMGB2.
            index = keys.indexOf(key);
            if(index < 0)
            {
                newKey = true;
                index = keys.indexOf("#");
                if(index < 0)
                {
                    index = keys.size();
                    append = true;
                }
            }
        }
	
        int recId = index + 1; 
        String storeSuffix = "" + recId;
        if(key.startsWith("img_jar")) storeSuffix = key;
            
        
        Midlet.sout("recId = " + storeSuffix);
	// The data is written outside the lock. The list changes only after a successful write, so a
	// failed write leaves the key list untouched.
	if(!writeRecord("RMSIMGB" + storeSuffix, data)) {
	    Midlet.sout("can't save image to rms");
	    return false;
	}
        
        synchronized(keys) {
            if(newKey)
            {
                if(!append)
                {
                    keys.setElementAt(key, index);
                    timestamps.setElementAt(""+System.currentTimeMillis(), index);
                } else
                {
                    keys.addElement(key);
                    timestamps.addElement(""+System.currentTimeMillis());
                }
                entryCount++;
            } else {
                timestamps.setElementAt(""+System.currentTimeMillis(), index);
            }
            saveParams();
        }
	return true;
    }

    public static CachedImage loadImage(String key)
    {
	// Returns null for an unknown key or an empty store. Image.createImage throws on data it
	// cannot decode, and that exception is not caught here.
	int index = keys.indexOf(key);
	if(index < 0)
	    return null;
	CachedImage res = null;
        String storeSuffix = ""+(index + 1);
        if(key.startsWith("img_jar")) storeSuffix = key;
        
	byte data[] = readRecord("RMSIMGB" + storeSuffix);
	if(data != null)
	{
	    Image img = Image.createImage(data, 0, data.length);
	    res = new CachedImage(key, 2);
	    res.setImage(img);
	}
	return res;
    }

    private static void closeQuietly(RecordStore rs)
    {
	try
	{
	    rs.closeRecordStore();
	} catch(Exception ex) {}
    }
    

    private static boolean writeRecord(String storeName, byte data[])
    {
	boolean rez = true;
	RecordStore rs = null;
	try
	{
	    // Each store holds one record with id 1; the first write adds it and later writes
	    // overwrite it.
	    rs = CalraRel.openRecordStore(storeName, true, "bs");
	    if(rs.getNumRecords() == 0)
		rs.addRecord(data, 0, data.length);
	    else
		rs.setRecord(1, data, 0, data.length);
	    rs.closeRecordStore();
	}
	catch(Exception ex)
	{
	    closeQuietly(rs);
	    rez = false;
	}
	return rez;
    }

    private static byte[] readRecord(String storeName)
    {
	byte rez[] = null;
        
	try
	{
	    // Opened without create, so a missing store yields null rather than a new store.
	    RecordStore rs = CalraRel.openRecordStore(storeName, false, "bs");
	    if(rs.getNumRecords() > 0)
		rez = rs.getRecord(1);
	    rs.closeRecordStore();
	}
	catch(Exception ex) {}
	return rez;
    }

    public static boolean saveSmileStatuses(byte data[])
    {
	return writeRecord("SMILE_STATUSES", data);
    }

    public static byte[] loadSmileStatuses()
    {
	return readRecord("SMILE_STATUSES");
    }
    
    public static boolean hasEnoughSpace()
    {
	int avail = getStoreFreeSpace("GALAXYRMS");
        Midlet.sout("rms.avail = " + avail);
	// Uses the same 50000-byte level at which removeOldImages stops evicting.
	if(avail > 50000) return true;
        return false;
    }

    static 
    {
	CalraRel.classLoaded("bs");
	keys = new Vector();
	timestamps = new Vector();
    }
    
    public static void staticClinitSuperClone()
    {
	CalraRel.classLoaded("bs");
	keys = new Vector();
	timestamps = new Vector();
    }

    public static void staticSuperCleaningRoutine()
    {
	// After this, staticClinitSuperClone must run again before any key method, since they use both
	// vectors directly.
	keys = null;
	timestamps = null;
	entryCount = 0;
    }
    
    
    
}
