package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * Central image resource manager for the application.
 *
 * Handles three different sources of data:
 * 1. Static images loaded from bundled resource files
 * 2. Server-side images downloaded over HTTP
 * 3. View descriptors and object entries downloaded from the server
 */
public final class ImageManager
{
    /**
     * In-memory cache, keyed by prefixed string key.
     * Shared by images ("img_") and views ("view_").
     */
    private static Hashtable imageCache;

    /**
     * Queue for newly-allocated entries waiting to be processed.
     */
    private static Vector pendingEntries;

    /**
     * Queue of downloads waiting to start; taken before pendingEntries.
     */
    private static Vector downloadQueue;

    /**
     * True while a download is in progress.
     */
    private static boolean downloadActive;

    /**
     * Downloader instance, reused for all transfers.
     */
    private static DownloadTask downloader;

    /**
     * Current image being downloaded (null if not downloading an image).
     */
    private static ListItem2 currentImage;

    /**
     * Current view being downloaded (null if not downloading a view).
     */
    private static Element currentView;

    /**
     * Current object entry being downloaded (null if not downloading an obj).
     */
    private static KeyValue currentObj;

    /**
     * Base server URL for server pictures.
     */
    private static String serverPicsUrl;

    /**
     * Base URL for view descriptor requests.
     */
    private static String objViewUrl;

    /**
     * Completed object entries pending consumption by takeObjResult().
     */
    private static Vector objResults;

    /**
     * 1x1 pixel placeholder image.
     */
    private static Image placeholder;

    /**
     * Linear ID allocator. Called to generate sequential integer IDs for
     * static image slots. Used at class-init time.
     */
    private static int counterValue;

    /**
     * Bitmask of behavior flags, logged and reset to 0 by each
     * loadImage() call.
     */
    private static int behaviorFlags;

    /** Singleton instance, set by the first constructor call. */
    private static ImageManager instance;

    // Image IDs, allocated sequentially from 103 in the static initializer. As the callers use
    // them: positiveUnitsId and negativeUnitsId start the positive and negative rating units,
    // avatarPlaceholderId is the avatar placeholder, nimbsId and aurasId start the nimbs and auras,
    // effectId and effectAltId are the two effect images, checkBoxId and checkBoxCheckedId the empty
    // and checked check box, menuIconId and softKeyMenuIconId the menu icon for keys and for touch,
    // defaultHeadId and defaultBodyId the default head and body, and iconBaseId the first of the
    // eight drawIcon icons.
    public static int baseId;
    public static int frameId;
    public static int positiveUnitsId;

    public static int slotD;
    public static int slotE;

    public static int negativeUnitsId;
    public static int avatarPlaceholderId;
    public static int nimbsId;

    public static int aurasId;
    public static int effectId;
    public static int effectAltId;
    public static int slotL;
    public static int slotM;
    public static int slotN;
    public static int checkBoxId;
    public static int checkBoxCheckedId;
    public static int menuIconId;
    public static int softKeyMenuIconId;
    public static int defaultHeadId;
    public static int defaultBodyId;
    public static int iconBaseId;

    static {
        CalraRel.classLoaded("cm");
        // Ids start at 103, just above the jar range 2..102 that readImageSet treats as static
        // head and body images, so slot ids never collide with those.
        baseId = setCounter(103);
        frameId = nextId();

        // Each bare nextId() reserves one id without naming it; removing or adding a call shifts
        // every later slot, and the named slots are the ids stored in the cache.
        positiveUnitsId = nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        slotD = nextId();
        slotE = nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        negativeUnitsId = nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        avatarPlaceholderId = nextId();
        nimbsId = nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        aurasId = nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        effectId = nextId();
        effectAltId = nextId();
        slotL = nextId();
        slotM = nextId();
        slotN = nextId();
        checkBoxId = nextId();
        checkBoxCheckedId = nextId();
        nextId();
        menuIconId = nextId();
        softKeyMenuIconId = nextId();
        defaultHeadId = nextId();
        defaultBodyId = nextId();
        iconBaseId = nextId();
        // Jumps the counter past iconBaseId so that iconBaseId + 0 .. iconBaseId + 7 stay free for
        // the eight icons drawn by drawIcon.
        addToCounter(8);
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();
        nextId();

        // Initialize state
        imageCache = new Hashtable();
        pendingEntries = new Vector();
        downloadQueue = new Vector();
        downloader = new DownloadTask();

        // Base server URLs
        serverPicsUrl = "http://cdn.vendor.example/server_pics/";
        objViewUrl = "http://cdn.vendor.example/services/obj_scripts/get_obj_view.php?id=";
        objResults = new Vector();
        // The counter is only needed during id allocation, so it is reset once the slot ids are
        // fixed.
        counterValue = 0;
    }

    // =====================================================================
    //  INITIALIZATION
    // =====================================================================

    public ImageManager()
    {
        if (instance == null)
        {
            // Only the first instance is kept; the resource loaders use instance.getClass(), so
            // init() must run before any of them.
            instance = this;
        }
    }

    /**
     * Startup routine. Loads the static images from the
     * "_res/res1" resource file into the cache, then calls
     * AvatarWidget.finishMotion().
     */
    public static void init()
    {
        // Must come before loadImageArray, which dereferences instance to find the resource
        // stream.
        new ImageManager();
        
        String resPath = "/res/" + "_res/res1";
        loadImageArray(resPath, true);
        AvatarWidget.finishMotion();
    }

    // =====================================================================
    //  ID ALLOCATOR
    // =====================================================================

    private static int setCounter(int v)
    {
        return counterValue = v;
    }

    private static int addToCounter(int v)
    {
        return counterValue += v;
    }

    private static int nextId()
    {
        return ++counterValue;
    }

    // =====================================================================
    //  RMS STORAGE MODE
    // =====================================================================

    public static void useRmsStorage()
    {
        // The running transfer is cancelled before the url is switched, so the downloader never
        // continues with the old target.
        downloader.cancel();
        downloader.url = "rms";
        downloader.start();
    }

    // =====================================================================
    //  CACHE MANAGEMENT SECTION
    // =====================================================================

    public static void clearImageCache()
    {
        synchronized (imageCache)
        {
            Enumeration keys = imageCache.keys();
            while (keys.hasMoreElements())
            {
                String key = (String) keys.nextElement();
                if (key.startsWith("img_"))
                {
                    // Type 1 marks images read from the jar resource file; they stay cached
                    // because there is no download path to bring them back.
                    if (((ListItem2) imageCache.get(key)).type != 1)
                    {
                        imageCache.remove(key);
                    }
                }
            }
        }

        // RMS copies are cleared as well, so a later loadImage with checkRms cannot restore the
        // removed entries from storage.
        RmsStore.removeAllImages();
    }

    /**
     * Removes cached images whose keys are in the first list but not
     * in the keep list. Static images (type 1) are never removed.
     *
     * @param candidates image keys to check
     * @param inUse      image keys to keep
     */
    public static void removeUnusedImages(Vector candidates,
                                          Vector inUse)
    {
        synchronized (imageCache)
        {
            for (int i = 0; i < candidates.size(); i++)
            {
                String key = (String) candidates.elementAt(i);
                // A key survives only if it appears in the keep list; an empty keep list removes
                // every non-static key in the first list.
                if (!inUse.contains(candidates.elementAt(i)))
                {
                    // jar image - remove "img_" prefix
                    if (key.startsWith("img_jar_"))
                    {
                        // Turns "img_jar_N" into "jar_N", so the lookup below uses "img_jar_N",
                        // the key readImageSet and loadImage store jar images under.
                        key = key.substring(4);
                    }

                    ListItem2 item;
                    if ((item = (ListItem2)
                            imageCache.get("img_" + key)) == null)
                    {
                        // Falls back to the short name, so a full server URL and its bare file
                        // name find the same cache entry.
                        key = stripServerPrefix(key);
                        item = (ListItem2) imageCache.get(
                                    "img_" + key);
                    }

                    if (item != null && item.type != 1)
                    {
                        imageCache.remove("img_" + key);
                        galaxy.Midlet.sout(
                            "remove from hash, key = " + key);
                    }
                }
            }
        }
    }

    // =====================================================================
    //  STATUS QUERIES
    // =====================================================================

    public static boolean isDownloadFinished()
    {
        // Returns the downloader's finished flag, not downloadActive, so it reports whether the
        // last transfer has completed.
        return downloader.finished;
    }

    public static boolean isDownloadReady()
    {
        return downloader.isReady();
    }

    /**
     * Removes a cached image by URL. Tries both full key and stripped key.
     *
     * @param url the image URL or file path
     * @return true if the image was found and removed
     */
    public static boolean removeImage(String url)
    {
        String key = "img_" + url;

        synchronized (imageCache)
        {
            // try full key first
            if (imageCache.remove(key) == null)
            {
                // try stripped key
                key = "img_" + stripServerPrefix(url);
                if (imageCache.remove(key) == null)
                {
                    return false;
                }
            }
            return true;
        }
    }

    // =====================================================================
    //  IMAGE ACCESS SECTION
    // =====================================================================

    /**
     * Loads an image by its integer slot ID.
     * Delegates to getCachedImage(String) with String.valueOf(id).
     *
     * @param id the image slot ID
     * @return the loaded Image, or null if not available
     */
    public static Image getImageById(int id)
    {
        return getCachedImage(String.valueOf(id));
    }

    private static Image getCachedImage(String url)
    {
        ListItem2 item;
        // A null result means the image is neither cached nor stored; allowCreate is false, so no
        // download is started from here.
        if ((item = loadImage(url, true, false, imageCache)) == null)
        {
            return null;
        }
        return item.image;
    }

    /**
     * Gets a ListItem2 wrapper for the given image key.
     * Behavior: checkRms=true, allowCreate=true, target=imageCache
     *
     * @return the entry or null
     */
    public static ListItem2 getImageEntry(String key)
    {
        return loadImage(key, true, true, imageCache);
    }

    /**
     * Gets an image entry by integer ID.
     *
     * @param id         the image ID
     * @param checkRms   if true, also look the image up in RMS
     * @param allowCreate if true, create a download slot if not found
     * @return the entry or null
     */
    public static ListItem2 getImageEntryById(int id, boolean checkRms,
            boolean allowCreate)
    {
        return getImageEntryByName(String.valueOf(id), checkRms, allowCreate);
    }

    /**
     * Gets an image entry by key name.
     *
     * @param key        the image key (name, URL, or slot ID string)
     * @param checkRms   if true, also look the image up in RMS
     * @param allowCreate if true, create a download slot if not found
     * @return the entry or null
     */
    public static ListItem2 getImageEntryByName(String key, boolean checkRms,
            boolean allowCreate)
    {
        return loadImage(key, checkRms, allowCreate, imageCache);
    }

    /**
     * Gets an image entry, creating a download for the given target if the
     * image is not found. A target other than imageCache puts the download
     * into the priority queue.
     *
     * @param key    the image key
     * @param target queue selector for a new download
     * @return the entry
     */
    public static ListItem2 requestImage(String key, Object target)
    {
        return loadImage(key, true, true, target);
    }

    /**
     * Core image loading routine. Routes image requests to the right cache
     * or starts a download if not already in memory.
     *
     * <p><b>Numeric keys:</b> values from 1000 to 1999 are served by
     * ImageLoader (the smiles), values from 501 to 999 by SkinResources (minus 500).</p>
     *
     * <p><b>Lookup order:</b></p>
     * <ol>
     *   <li>imageCache hashmap by full key: "img_" + name</li>
     *   <li>imageCache hashmap by stripped URL key: "img_" + stripped</li>
     *   <li>imageCache hashmap by jar key: "img_jar_" + name</li>
     *   <li>RMS persistent storage (3 paths)</li>
     * </ol>
     *
     * @param key         the image key name (string representation)
     * @param checkRms    if true, also looks the image up in RMS
     * @param allowCreate if true, allocates a download slot if image is
     *                    not found in any cache
     * @param target      selects the download queue for a new download
     * @return entry or null
     */
    private static ListItem2 loadImage(String key, boolean checkRms,
            boolean allowCreate, Object target)
    {
        galaxy.Midlet.sout("resmng.get image = " + key +
                           ", behav = " + behaviorFlags);
        // Flags set through addFlags apply only until the next lookup, which logs and clears them.
        behaviorFlags = 0;

        String originalKey = key;

        // numeric resource ID range check
        int resId = StringUtil.parseInt(key);
        // Routes numeric keys: 1000..1999 go to ImageLoader, 501..999 to SkinResources with 500
        // subtracted (e.g. 742 becomes skin entry 242); all others fall through to the cache
        // lookup.
        if (resId < 2000)
        {
            if (resId >= 1000)
            {
                return ImageLoader.getEntry(resId);
            }
            if (resId > 500)
            {
                return SkinResources.getImageEntry(resId - 500);
            }
        }

        ListItem2 item = null;

        synchronized (imageCache)
        {
            // 1) check memory cache
            item = (ListItem2)
                   imageCache.get("img_" + key);

            // 2) check stripped key
            if (item == null)
            {
                String stripped = stripServerPrefix(key);
                item = (ListItem2)
                       imageCache.get("img_" + stripped);
            }

            // 3) check jar cache (jar images only)
            if (item == null && Platform.jarImagesInRms())
            {
                item = (ListItem2)
                       imageCache.get("img_jar_" + key);
            }

            // 4) check RMS
            if (item == null)
            {
                String rmsKey;
                if (checkRms)
                {
                    // rmsKey follows whichever lookup succeeds, so the cached entry is stored
                    // under the same key it was found by.
                    rmsKey = "img_" + key;

                    // try original key
                    item = RmsStore.loadImage(key);

                    // try stripped key
                    if (item == null)
                    {
                        String stripped = stripServerPrefix(key);
                        rmsKey = "img_" + stripped;
                        item = RmsStore.loadImage(stripped);

                        // try jar path
                        if (item == null && Platform.jarImagesInRms())
                        {
                            rmsKey = "img_jar_" + key;
                            item = RmsStore.loadImage(rmsKey);
                        }
                    }

                    if (item != null)
                    {
                        imageCache.put(rmsKey, item);
                        galaxy.Midlet.sout(
                            "resmng. load from rms, key = " + rmsKey);
                    }
                }

                // 5) need download
                if (item == null && allowCreate)
                {
                    // The new entry is cached right away under the unstripped key, so repeated
                    // requests before the download ends return the same entry instead of queuing
                    // another.
                    item = createImageDownload(key, target);
                    imageCache.put("img_" + key, item);
                    galaxy.Midlet.sout(
                        "resmng.need download.put to hash = " + key);

                    // originalKey and key are never reassigned, so their lengths are always equal
                    // and hint is never set on this path.
                    if (originalKey.length() != key.length())
                    {
                        item.hint = originalKey;
                    }
                }
            }
        }

        return item;
    }

    /**
     * Queues a download of an image without putting it into the cache.
     * The downloaded data is not saved to RMS.
     *
     * @param url       the image URL or filename
     * @param foreground whether the download runs at normal priority; a background one runs at
     *                   the lowest thread priority
     * @return entry for tracking download progress
     */
    public static ListItem2 fetchImage(String url, boolean foreground)
    {
        ListItem2 item =
            createDownloadEntry(url, imageCache, foreground);
        // Disabling the entry keeps finishDownload from saving its bytes to RMS.
        item.saveToRms = false;
        return item;
    }

    // =====================================================================
    //  VIEW LOADING SECTION
    // =====================================================================

    /**
     * Requests a view descriptor from the server.
     *
     * <p>This enqueues a view descriptor lookup on the pending-
     * entry queue, caches the new Element under "view_" + viewId and
     * returns it immediately. Its data is filled in when the
     * download completes.</p>
     *
     * @param viewId the server-side view ID
     * @return Element entry for tracking download progress
     */
    public static Element getView(int viewId)
    {
        Element view;
        synchronized (imageCache)
        {
            view = createViewEntry(viewId);
            // Every call queues a new download and replaces any cached view with the same id.
            imageCache.put("view_" + viewId, view);
            galaxy.Midlet.sout("resmng.get view = " + viewId);
        }
        return view;
    }

    // =====================================================================
    //  DOWNLOADS QUEUE AND MANAGEMENT
    // =====================================================================

    /**
     * Enqueues a new image item for download in the foreground.
     *
     * @param url      the image URL or filename
     * @param target   selects the download queue
     * @return new entry
     */
    private static ListItem2 createImageDownload(String url, Object target)
    {
        return createDownloadEntry(url, target, true);
    }

    /**
     * Core factory for entry allocation. Creates a ListItem2 with type
     * 3, adds it to pendingEntries if target is imageCache and to the
     * priority downloadQueue otherwise, and calls processQueue().
     *
     * @param url        the image URL or filename
     * @param target     selects the download queue
     * @param foreground whether the download runs at normal thread priority
     * @return new ListItem2
     */
    private static ListItem2 createDownloadEntry(String url, Object target,
            boolean foreground)
    {
        ListItem2 item = new ListItem2(url, 3);
        item.foreground = foreground;

        // Reference comparison: any target other than the imageCache object itself, including
        // null, sends the item to the priority queue.
        if (target != imageCache)
        {
            synchronized (downloadQueue)
            {
                downloadQueue.addElement(item);
            }
        }
        else
        {
            synchronized (pendingEntries)
            {
                pendingEntries.addElement(item);
            }
        }

        // Starts the download at once if the downloader is idle; otherwise the item waits until
        // finishDownload takes it from the queue.
        processQueue();

        return item;
    }

    /**
     * Creates an empty Element entry and adds it to pendingEntries.
     *
     * @param viewId the server-side view ID
     * @return new Element
     */
    private static Element createViewEntry(int viewId)
    {
        Element entry = new Element(viewId);

        synchronized (pendingEntries)
        {
            pendingEntries.addElement(entry);
        }

        processQueue();

        return entry;
    }

    /**
     * Creates a KeyValue entry whose name is the URL to download
     * and adds it to pendingEntries.
     *
     * @param url the URL to download
     * @param id  the ID used to take the result
     * @return the new entry
     */
    public static KeyValue createObjEntry(String url, int id)
    {
        // The URL goes in as the name and the id as the index, which takeObjResult matches later.
        KeyValue entry = new KeyValue(url, null, id);

        synchronized (pendingEntries)
        {
            pendingEntries.addElement(entry);
        }

        processQueue();

        return entry;
    }

    /**
     * Starts the next queued download if none is running.
     * Called every time a new entry is created or a download completes.
     */
    private static boolean processQueue()
    {
        return startNextDownload(null);
    }

    /**
     * Starts downloading the next item:
     * <ol>
     *   <li>If preset != null, use it directly</li>
     *   <li>otherwise take downloadQueue first (has priority), then pendingEntries</li>
     * </ol>
     *
     * <p>The URL to download is:</p>
     * <ul>
     *   <li>for an image: the full URL of its key</li>
     *   <li>for a view: objViewUrl + view id</li>
     *   <li>for an object entry: its name</li>
     * </ul>
     *
     * @param preset if non-null, download this entry directly
     * @return true if a download was started, false if queue empty or busy
     */
    private static boolean startNextDownload(Object preset)
    {
        // Only one transfer runs at a time; downloadActive is cleared only by finishDownload.
        if (downloadActive)
        {
            return false;
        }

        Object current = preset;
        if (preset == null)
        {
            // try downloadQueue first
            synchronized (downloadQueue)
            {
                if (!downloadQueue.isEmpty())
                {
                    current = downloadQueue.firstElement();
                    downloadQueue.removeElementAt(0);
                }
                else
                {
                    // then try pendingEntries
                    synchronized (pendingEntries)
                    {
                        if (!pendingEntries.isEmpty())
                        {
                            current = pendingEntries.firstElement();
                            pendingEntries.removeElementAt(0);
                        }
                        else
                        {
                            return false; // no more
                        }
                    }
                }
            }
        }

        // classify the current entry
        if (current != null)
        {
            if (current instanceof ListItem2)
            {
                // Only one of currentImage, currentView and currentObj is set at a time;
                // finishDownload clears all three before the next start, except when retrying an
                // image.
                currentImage = (ListItem2) current;
            }
            else if (current instanceof Element)
            {
                currentView = (Element) current;
            }
            else if (current instanceof KeyValue)
            {
                currentObj = (KeyValue) current;
            }
        }

        // determine download URL and parameters
        String url = null;
        boolean foreground = true;
        boolean noCache = false;

        if (currentImage != null)
        {
            // The cache key is turned into a download URL: a bare name like "x" becomes
            // serverPicsUrl + "x.png".
            url = toFullUrl(currentImage.text);
            noCache = true;
            foreground = currentImage.foreground;
        }
        else if (currentView != null)
        {
            // Element.zOrder carries the view id given to createViewEntry and is appended to the
            // view query URL.
            url = objViewUrl + currentView.zOrder;
        }
        else if (currentObj != null)
        {
            url = currentObj.name;
        }

        // start the HTTP download
        downloader.url = url;
        downloader.noCache = noCache;
        downloader.start(foreground);
        downloadActive = true;

        galaxy.Midlet.sout("resmng.start download = " + url);
        return true;
    }

    // =====================================================================
    //  BEHAVIOR FLAGS
    // =====================================================================

    public static void addFlags(int flags)
    {
        behaviorFlags |= flags;
    }

    // =====================================================================
    //  COMPLETION HANDLING
    // =====================================================================

    /**
     * Handles a finished download. Reads the downloaded bytes, stores
     * them according to the kind of entry that was downloaded, and calls
     * processQueue() to start the next download.
     *
     * <p><b>Failure recovery (if data==null):</b></p>
     * <ul>
     *   <li>Image with a hint: the image is removed from the cache; if the
     *       hint image is available it is copied, otherwise the entry's
     *       text is swapped to the hint and downloaded again.</li>
     *   <li>Image without a hint: marked as failed (type 5).</li>
     *   <li>Object entry: added to objResults without a value.</li>
     * </ul>
     *
     * <p><b>Type routing:</b></p>
     * <ol>
     *   <li>Image: Image.createImage(data), stored in the ListItem2 and
     *       saved to RMS if enabled.</li>
     *   <li>View: Element.loadFromData(data).</li>
     *   <li>Object entry: decoded to a String and stored into objResults.</li>
     * </ol>
     *
     * @return true if the next download was started
     */
    private static boolean finishDownload()
    {
        if (!downloadActive)
        {
            return false;
        }

        // Polled completion: returns false until the downloader reports the transfer finished,
        // keeping the current entry in place.
        if (!downloader.finished)
        {
            return false;
        }

        byte[] data = null;
        int status = 0;

        // read downloaded data
        if ((data = downloader.takeData()) != null)
        {
            // --- SUCCESS BRANCH ---
            if (currentImage != null)
            {
                // 1. Image route: create image and store in RMS
                galaxy.Midlet.sout("resmng. end download. createImage, key = " + currentImage.text);
                // A download that returns bytes but no valid image throws here and costs the
                // canvas its frame; its bytes are already taken, so the next call ends it as a
                // failed download and the queue goes on.
                Image image = Image.createImage(data, 0, data.length);
                currentImage.setImage(image);
                // Type 4 marks an image downloaded from the server, so clearImageCache and
                // removeUnusedImages may drop it.
                currentImage.type = 4;

                if (currentImage.saveToRms)
                {
                    String rmsKey = stripServerPrefix(currentImage.text);
                    // Stored under the stripped name, so loadImage's second RMS lookup finds it
                    // again for both full URLs and bare names.
                    RmsStore.saveImage(rmsKey, data);
                }

                galaxy.Midlet.sout("resmng. end download image, key = " + currentImage.text);
            }
            else if (currentView != null)
            {
                // 2. View descriptor route
                currentView.loadFromData(data);
            }
            else if (currentObj != null)
            {
                // 3. Object route: store as String
                String value = TextDecoder.decode(data, 0, data.length);
                currentObj.value = value;
                objResults.addElement(currentObj);
            }
        }
        else
        {
            // --- FAILURE BRANCH ---
            status = 1;

            if (currentImage != null)
            {
                String hint = currentImage.hint;
                if (hint != null)
                {
                    // fall back to the hint key
                    removeImage(currentImage.text);
                    ListItem2 hintItem =
                        getImageEntryByName(hint, true, false);
                    if (hintItem == null)
                    {
                        // hint image not available - download it instead
                        currentImage.text = hint;
                        currentImage.hint = null;
                        // Marks that the same entry is to be downloaded again under its hint key
                        // instead of taking the next queued item.
                        status = 2; // will retry below
                    }
                    else
                    {
                        // hint image available - copy it
                        currentImage.copyFrom(hintItem);
                    }
                }
                else
                {
                    // no hint - mark as failed
                    currentImage.type = 5;
                }
            }
            else if (currentObj != null)
            {
                // failure - still add to results (without a value)
                objResults.addElement(currentObj);
            }
        }

        // reset state for next download
        downloadActive = false;
        currentView = null;
        currentObj = null;

        // status is 0 on success, 1 on failure and 2 only for the hint retry; only the hint retry
        // keeps currentImage.
        if (status < 2)
        {
            currentImage = null;
        }
        else if (status == 2)
        {
            // download the entry again under its hint key
            return startNextDownload(currentImage);
        }

        // kick off the next pending entry
        return processQueue();
    }

    // =====================================================================
    //  PUBLIC CONTROL INTERFACE
    // =====================================================================
    /**
     * Discards all entries waiting in pendingEntries.
     *
     * @return number of entries drained
     */
    public static int drainPendingEntries()
    {
        int count;
        synchronized (pendingEntries)
        {
            count = pendingEntries.size();
            // Only the normal queue is cleared; the priority downloadQueue and the transfer
            // already running are left alone. A drained image leaves the cache too, so the next
            // request downloads it again.
            for (int i = 0; i < count; i++)
            {
                if (pendingEntries.elementAt(i) instanceof ListItem2)
                {
                    removeImage(((ListItem2) pendingEntries.elementAt(i)).text);
                }
            }
            pendingEntries.removeAllElements();
        }
        return count;
    }

    /**
     * Cancels the queued downloads. For each queued
     * entry: cancels the downloader if it is the current image, removes
     * it from imageCache, and shifts the queue.
     */
    public static void cancelPendingDownloads()
    {
        synchronized (downloadQueue)
        {
            while (!downloadQueue.isEmpty())
            {
                ListItem2 item =
                    (ListItem2) downloadQueue.firstElement();
                String key = item.text;

                // Compared by key text, so a running transfer is cancelled only if its entry's key
                // matches a queued one.
                if (currentImage != null && currentImage.text.equals(key))
                {
                    downloader.cancel();
                }

                // Drops the queued entry from the cache so the next request creates a fresh
                // download.
                removeImage(key);
                downloadQueue.removeElementAt(0);
            }
        }
    }

    /**
     * Checks if an image is in the cache (memory or stripped). Does NOT
     * check RMS storage. Quick check without triggering load or download.
     */
    public static boolean hasImage(String url)
    {
        String key = "img_" + url;
        boolean found;
        synchronized (imageCache)
        {
            found = imageCache.containsKey(key);
            if (!found)
            {
                key = "img_" + stripServerPrefix(url);
                found = imageCache.containsKey(key);
            }
        }
        return found;
    }

    /**
     * Retrieves and removes a completed object download result.
     * scans objResults for an entry with matching ID,
     * removes it from the vector, and returns it.
     *
     * @param id the object ID to search for
     * @return the KeyValue entry, or null if not found
     */
    public static KeyValue takeObjResult(int id)
    {
        if (objResults.isEmpty())
        {
            return null;
        }

        int count = objResults.size();
        for (int i = 0; i < count; i++)
        {
            KeyValue entry = (KeyValue) objResults.elementAt(i);
            // Returns the first entry with a matching id; duplicates stay for later calls. Failed
            // downloads also arrive here, with a null value.
            if (id == entry.index)
            {
                objResults.removeElementAt(i);
                return entry;
            }
        }
        return null;
    }

    /**
     * Triggers completion processing. Calls finishDownload()
     * which reads results and starts the next download.
     *
     * @return true if the next download was initiated
     */
    public static boolean completeDownload()
    {
        return finishDownload();
    }

    /**
     * Strips server prefix from a full URL to get the file name.
     * Converts "http://cdn.vendor.example/server_pics/x.png" to
     * "x"; only a ".png" extension after "server_pics/" is stripped.
     */
    private static String stripServerPrefix(String url)
    {
        String result = url;

        // Strip domain
        String domain = "vendor.example/";
        int idx = url.indexOf(domain);
        if (idx >= 0)
        {
            // The later server_pics match starts again from url, not result, so it overrides this
            // domain strip when both are present.
            result = url.substring(idx + domain.length());
        }

        // Strip server_pics prefix and .png extension
        String pics = "server_pics/";
        int picsIdx = url.indexOf(pics);
        if (picsIdx >= 0)
        {
            result = url.substring(picsIdx + pics.length());

            // Strip .png extension
            if (result.endsWith(".png"))
            {
                // e.g. ".../server_pics/x.png" gives "x", which matches the bare key that
                // toFullUrl expands back to the same URL.
                result = result.substring(0, result.length() - 4);
            }
        }

        return result;
    }

    // =====================================================================
    //  RESOURCE FILE LOADING
    // =====================================================================

    /**
     * Loads an array of images from a resource file in the JAR into
     * imageCache, updating the loading progress. Used by init.
     */
    private static Image[] loadImageArray(String resPath, boolean withIds)
    {
        return loadImageArrayFromResource(resPath, withIds, imageCache, true);
    }

    /**
     * Loads an image array from a resource path with caching options.
     *
     * @param resPath   path to the resource file
     * @param withIds   whether each image has an associated ID
     * @param cache     target cache (usually imageCache) or null
     * @param trackProgress whether to update the loading progress
     */
    private static Image[] loadImageArrayFromResource(String resPath, boolean withIds,
    Hashtable cache, boolean trackProgress)
    {
        // Uses instance.getClass(), so init() must have created the instance first.
        InputStream is = CalraRel.getResourceAsStream(instance.getClass(), resPath, "cm");
        DataInputStream dis = new DataInputStream(is);
        return readImageSet(dis, withIds, cache, trackProgress);
    }
    
    public static Image[] loadImagesFromResource(String resPath, boolean withIds)
    {
        InputStream is = CalraRel.getResourceAsStream(instance.getClass(), resPath, "cm");
        DataInputStream dis = new DataInputStream(is);
        return readImageSetNoCache(dis, withIds);
    }
    
    public static Image[] loadImagesFromResourceAll(String resPath)
    {
        InputStream is = CalraRel.getResourceAsStream(instance.getClass(), resPath, "cm");
        DataInputStream dis = new DataInputStream(is);
        return readImages(dis);
    }

    /**
     * Reads a set of images from a resource DataInputStream.
     * Each image may have an integer ID. If caching, images are stored in the
     * provided hashtable under "img_" + String.valueOf(id). Also updates
     * the loading progress if trackProgress is set.
     *
     * @param in       DataInputStream positioned at the res file start
     * @param withIds  whether each image has an associated ID
     * @param cache    target cache hashtable to populate
     * @param trackProgress whether to update the loading progress
     */
    private static Image[] readImageSet(DataInputStream in, boolean withIds,
    Hashtable cache, boolean trackProgress)
    {
        // These three platform settings pick how images with ids 2..102 are handled: written to
        // RMS, loaded into memory, or skipped.
        boolean useRmsCache = RmsStore.hasEnoughSpace();
        boolean writeImmediate = Platform.storeJarImagesInRms();
        boolean jarImagesInRms = Platform.jarImagesInRms();

        Image[] images = null;
        try
        {
            // Read count
            int count = in.readInt();
            // Entries that go to RMS or are skipped leave their array slot null.
            images = new Image[count];

            // Set the loading progress total
            if (trackProgress)
            {
                Platform.setProgressTotal(count);
            }

            // Load and process each image
            for (int i = 0; i < count; i++)
            {
                int id = withIds ? in.readInt() : -1;
                int size = in.readInt();

                // mix some image sizes into the platform hash
                if (i % 10 == 7)
                {
                    // Multiplies the size of every tenth image, starting with index 7, into
                    // Platform.resourceHash; reordering or resizing the resource file changes the
                    // result.
                    Platform.resourceHash *= size;

                }

                // ID in range 2..52, 53, or 54..102
                boolean idInRange = (id >= 2 && id < 53)
                               || id == 53
                               || (id >= 54 && id < 103);

                if (idInRange)
                {
                    // Static range: store in RMS, load, or skip
                    if (writeImmediate && useRmsCache)
                    {
                        // Save to RMS immediately
                        byte[] data = new byte[size];
                        in.readFully(data, 0, size);
                        String key = "img_jar_" + id;
                        RmsStore.saveImage(key, data);
                    }
                    else if (!jarImagesInRms)
                    {
                        // Create Image in memory, store in hashtable
                        String key = id >= 0 ? String.valueOf(id) : "unknown";
                        byte[] data = new byte[size];
                        in.readFully(data, 0, size);
                        images[i] = Image.createImage(data, 0, size);
                        ListItem2 item = new ListItem2(key, images[i], 1);
                        cache.put("img_" + key, item);
                    }
                    else
                    {
                        // Skip the image data
                        in.skipBytes(size);
                    }
                }
                else
                {
                    // Other images: create Image and store in cache
                    byte[] data = new byte[size];
                    in.readFully(data, 0, size);
                    images[i] = Image.createImage(data, 0, size);
                    // A null cache, as used by readImageSetNoCache, returns the images without
                    // caching them.
                    if (cache != null)
                    {
                        String key = id >= 0 ? String.valueOf(id) : "unknown";
                        ListItem2 item = new ListItem2(key,
                                images[i], 1);
                        cache.put("img_" + key, item);
                    }
                }

                // Update loading progress
                if (trackProgress)
                {
                    Platform.advanceProgress(1);
                    Platform.repaintProgress();
                }
            }
        }
        catch (IOException ex)
        {
        }

        try
        {
            in.close();
        }
        catch (IOException ex1)
        {
        }

        // Create the 1x1 placeholder image
        createPlaceholder();

        return images;
    }

    /**
     * Read images without caching, returning just the Image objects.
     */
    private static Image[] readImageSetNoCache(DataInputStream in,
    boolean withIds)
    {
        return readImageSet(in, withIds, null, false);
    }
    
    /**
     * Reads all images from a stream laid out as a count, the sizes,
     * then the image data.
     */
    public static Image[] readImages(DataInputStream istr)
    {
        Image[] images = null;
        try
        {
            int count = istr.readInt();
            images = new Image[count];

            // Read all sizes first
            int[] sizes = new int[count];
            for (int i = 0; i < count; i++)
            {
                sizes[i] = istr.readInt();
            }

            // Then read and create all images
            for (int i = 0; i < count; i++)
            {
                byte[] data = new byte[sizes[i]];
                istr.readFully(data, 0, sizes[i]);
                images[i] = Image.createImage(data, 0, data.length);
            }
        }
        catch (IOException ex)
        {
        }
        return images;
    }

    /**
     * Reads a single image at the given index from a .res stream.
     * Reads images sequentially, skipping to the desired index, then
     * creating the image. This allows random-access loading from .res
     * files.
     *
     * @param istr  DataInputStream positioned at the res file start
     * @param index the index of the image to read (0-based)
     * @return the loaded Image, or null
     */
    public static Image readImageAt(DataInputStream istr, int index)
    {
        try
        {
            int count = istr.readInt();
            int[] sizes = new int[count];
            for (int i = 0; i < count; i++)
            {
                sizes[i] = istr.readInt();
            }

            // Skip to desired index
            for (int i = 0; i < count; i++)
            {
                // Returns the first image whose index is at or past the one requested; an index
                // past the end skips everything and returns null.
                if (i >= index)
                {
                    byte[] data = new byte[sizes[i]];
                    istr.readFully(data, 0, sizes[i]);
                    return Image.createImage(data, 0, data.length);
                }
                istr.skipBytes(sizes[i]);
            }
        }
        catch (IOException ex)
        {
        }
        return null;
    }

    // =====================================================================
    //  REMAINING PUBLIC HELPER METHODS
    // =====================================================================
    /**
     * Gets the image entry for a head ID.
     * If the ID equals defaultHeadId, only the memory cache is checked; returns null if not there.
     * Otherwise maps IDs 1..49 to their image IDs.
     */
    public static ListItem2 getHeadImage(int headId)
    {
        // defaultHeadId is looked up in memory only and never downloaded; a miss returns null.
        if (headId == defaultHeadId)
        {
            return getImageEntryById(headId, false, false);
        }

        // Map standard IDs to image IDs
        int imageId = headId;
        if (headId > 0 && headId <= 49)
        {
            // Head ids 1..49 map to image ids 54..102, e.g. head 1 gives 54 and head 49 gives 102.
            imageId = 54 + headId - 1;
        }
        else
        {
            galaxy.Midlet.sout("non-std head = "
                    + headId);
        }

        // Any other id is used as the image key unchanged and may start a download.
        return getImageEntryById(imageId, true, true);
    }

    /**
     * Gets the image entry for a body ID.
     * Same logic as getHeadImage but for body items.
     */
    public static ListItem2 getBodyImage(int bodyId)
    {
        if (bodyId == defaultBodyId)
        {
            return getImageEntryById(bodyId, false, false);
        }

        int imageId = bodyId;
        if (bodyId > 0 && bodyId <= 51)
        {
            // Body ids 1..51 map to image ids 2..52, e.g. body 1 gives 2 and body 51 gives 52.
            imageId = 2 + bodyId - 1;
        }
        else
        {
            galaxy.Midlet.sout("non-std body = "
                    + bodyId);
        }

        return getImageEntryById(imageId, true, true);
    }

    /**
     * Creates the 1x1 placeholder image.
     */
    private static void createPlaceholder()
    {
        placeholder = Image.createImage(1, 1);
    }

    /**
     * Sets the placeholder image on the entry if mode is 1.
     *
     * @param item   the image entry
     * @param mode   applies only if 1
     */
    public static void applyPlaceholder(ListItem2 item, int mode)
    {
        if (item == null)
        {
            return;
        }

        if (mode == 1)
        {
            // Any mode other than 1 leaves the entry's image unchanged.
            item.setImage(placeholder);
        }
    }

    /**
     * Draws an icon image at the given position.
     * The icons are the images iconBaseId + 0 .. iconBaseId + 7.
     *
     * @param g      the graphics context
     * @param cx      X position
     * @param cy      Y position
     * @param anchor anchor point for drawImage
     * @param iconIndex icon index (0..7)
     */
    public static void drawIcon(Graphics g, int cx, int cy,
    int anchor, int iconIndex)
    {
        // icon index
        if (iconIndex < 0 || iconIndex > 7)
        {
            return;
        }

        // Indices 0..7 use the eight ids reserved after iconBaseId by addToCounter(8).
        int imageId = iconBaseId + iconIndex;

        Image image = getImageById(imageId);
        if (image == null)
        {
            return;
        }

        g.drawImage(image, cx, cy, anchor);
    }

    /**
     * Constructs a full URL from a relative image name. If the URL
     * does not contain a dot (file extension), append ".png". If not
     * an HTTP URL, prepend serverPicsUrl.
     *
     * @param url the relative image filename
     * @return the full URL for the HTTP download
     */
    public static String toFullUrl(String url)
    {
        // append .png if no extension
        if (url.indexOf(".") < 0)
        {
            url = url + ".png";
        }

        // add server base if not already a full URL
        if (!url.startsWith("http"))
        {
            url = serverPicsUrl + url;
        }

        return url;
    }
    
	/**
	 * Repeats the static initializer step for step and must be kept in line with it, or the slot
	 * ids will differ between the two.
	 */
	public static void staticClinitSuperClone(){
	    CalraRel.classLoaded("cm");
	    baseId = setCounter(103);
	    frameId = nextId();

	    positiveUnitsId = nextId();
	    nextId();
	    nextId();
	    nextId();
	    nextId();
	    nextId();
	    nextId();
	    nextId();
	    nextId();
	    nextId();
	    nextId();
	    slotD = nextId();
	    slotE = nextId();
	    nextId();
	    nextId();
	    nextId();
	    nextId();
	    nextId();
	    nextId();
	    nextId();
	    nextId();
	    nextId();
	    nextId();
	    nextId();
	    nextId();
	    negativeUnitsId = nextId();
	    nextId();
	    nextId();
	    nextId();
	    nextId();
	    avatarPlaceholderId = nextId();
	    nimbsId = nextId();
	    nextId();
	    nextId();
	    nextId();
	    nextId();
	    aurasId = nextId();
	    nextId();
	    nextId();
	    nextId();
	    nextId();
	    effectId = nextId();
	    effectAltId = nextId();
	    slotL = nextId();
	    slotM = nextId();
	    slotN = nextId();
	    checkBoxId = nextId();
	    checkBoxCheckedId = nextId();
	    nextId();
	    menuIconId = nextId();
	    softKeyMenuIconId = nextId();
	    defaultHeadId = nextId();
	    defaultBodyId = nextId();
	    iconBaseId = nextId();
	    addToCounter(8);
	    nextId();
	    nextId();
	    nextId();
	    nextId();
	    nextId();
	    nextId();

	    // Initialize state
	    imageCache = new Hashtable();
	    pendingEntries = new Vector();
	    downloadQueue = new Vector();
	    downloader = new DownloadTask();

	    // Base server URLs
	    serverPicsUrl = "http://cdn.vendor.example/server_pics/";
	    objViewUrl = "http://cdn.vendor.example/services/obj_scripts/get_obj_view.php?id=";
	    objResults = new Vector();
	    counterValue = 0;
	}
    
	public static void staticSuperCleaningRoutine(){
		// Clears every static field, so staticClinitSuperClone and init() must run again before
		// the class is used.
		instance = null;
        imageCache = null;
        pendingEntries = null;
        downloadQueue = null;
        downloadActive = false;
        downloader = null;
        currentImage = null;
        currentView = null;
        currentObj = null;
        serverPicsUrl = null;
        objViewUrl = null;
        objResults = null;
        placeholder = null;
        counterValue = 0;
        behaviorFlags = 0;
	}
}
