/*
 * Keeps one cache of game images keyed by id and fills it from packed JAR resources, the RMS image
 * store (RmsImageCache) and HTTP downloads. Its static initializer also fixes the numeric ids of
 * the built-in images. Callers ask getImageEntry for an image; on a cache miss it tries RMS and
 * then queues a CachedImage whose image arrives later. Downloads run one at a time through a
 * shared DownloadTask. queueImage, createView and createText enqueue work, startDownload starts
 * the next item, and finishCurrentDownload must be polled to collect the bytes and move on. The
 * cache hashtable doubles as the lock for cache lookups, while each queue is locked on itself.
 */
package unnamed;

import galaxy.Midlet;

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
 * All state is static. The constructor only records the first instance, whose class is used to
 * locate JAR resources.
 */
public final class ResourceManager {

    /**
     * Set by the first constructor call only. loadImagesFromStream and the loadImagesFromResource
     * overloads call getClass on it, so createInstance must run before them.
     */
    private static ResourceManager instance = null;
    /**
     * Holds 103, the value the id counter starts from, so the first built-in id handed out is 104.
     */
    public static int initialId;
    /**
     * Running id counter used only by the static initializer and staticClinitSuperClone, which
     * both reset it to 0 when done.
     */
    private static int counter = 0;
    /**
     * Maps string keys to entries: "img_<id>" and "img_jar_<id>" hold CachedImage objects, and
     * "view_<id>" holds the BarList objects stored by getView. Its own monitor guards most
     * compound lookups and updates in this class.
     */
    private static Hashtable imageCache;
    /**
     * Work items (CachedImage, BarList or NamedValue) for the default cache, views and texts; they
     * are served only once downloadQueue is empty.
     */
    private static Vector pendingQueue;
    /**
     * Holds CachedImage requests made for a container other than imageCache. startDownload takes
     * from it first, and cancelQueuedImages can drop its items.
     */
    private static Vector downloadQueue;
    /**
     * True from the moment startDownload hands a URL to the downloader until finishDownload sees
     * it finished, so at most one download is started at a time.
     */
    private static boolean downloading = false;
    private static DownloadTask downloader;
    /**
     * Holds the item being downloaded. startDownload checks currentImage before currentView and
     * currentText when it builds the URL. finishDownload clears all three, but keeps currentImage
     * for an alias retry.
     */
    private static CachedImage currentImage;
    private static BarList currentView;
    private static NamedValue currentText;
    private static String imageUrlBase;
    private static String viewUrlBase;
    /**
     * Holds finished text requests, including failed ones whose value stays null, until takeText
     * claims them.
     */
    private static Vector textResults;
    /**
     * A 1x1 image created at the end of each readImages pass and used by applyPlaceholder.
     */
    private static Image placeholder;
    /**
     * Flags ORed in by addBehaviorFlag. getImageEntry only logs them and then resets them to 0, so
     * they last for one lookup at most.
     */
    private static int behaviorFlags = 0;
    public static int idStart;
    public static int positiveUnitsId;
    public static int idThree;
    public static int idFour;
    public static int negativeUnitsId;
    public static int avatarPlaceholderId;
    public static int nimbsId;
    public static int aurasId;
    public static int effectId;
    public static int effectAltId;
    public static int idEleven;
    public static int idTwelve;
    public static int idThirteen;
    public static int checkBoxId;
    public static int checkBoxCheckedId;
    public static int menuIconId;
    public static int softKeyMenuIconId;
    public static int headCode;
    public static int bodyCode;
    public static int iconBaseId;

    static {
        CalraRel.classLoaded("ap");
        initialId = setCounter(103);
        // This yields idStart = 104 and positiveUnitsId = 105. The ten bare calls after it reserve
        // 106 to 115.
        idStart = nextCounter();
        positiveUnitsId = nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        // idThree = 116 and idFour = 117. The twelve bare calls after them reserve 118 to 129.
        idThree = nextCounter();
        idFour = nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        // negativeUnitsId = 130, then 131 to 134 are reserved. avatarPlaceholderId = 135 and
        // nimbsId = 136, then 137 to 140 are reserved, and aurasId = 141.
        negativeUnitsId = nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        avatarPlaceholderId = nextCounter();
        nimbsId = nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        aurasId = nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        // effectId to checkBoxCheckedId take 146 to 152. The bare call reserves 153, then
        // menuIconId = 154 and softKeyMenuIconId = 155.
        effectId = nextCounter();
        effectAltId = nextCounter();
        idEleven = nextCounter();
        idTwelve = nextCounter();
        idThirteen = nextCounter();
        checkBoxId = nextCounter();
        checkBoxCheckedId = nextCounter();
        nextCounter();
        menuIconId = nextCounter();
        softKeyMenuIconId = nextCounter();
        // headCode = 156, bodyCode = 157 and iconBaseId = 158.
        headCode = nextCounter();
        bodyCode = nextCounter();
        iconBaseId = nextCounter();
        // Reserves the eight icon ids iconBaseId + 0 to iconBaseId + 7 (158 to 165) drawn by drawIcon.
        // The six calls after it reserve 167 to 172.
        addCounter(8);
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        // The cache, queues and downloader are built here, so the queue and cache methods work
        // once the class is loaded. staticSuperCleaningRoutine sets them to null again.
        imageCache = new Hashtable();
        pendingQueue = new Vector();
        downloadQueue = new Vector();
        downloader = new DownloadTask();
        imageUrlBase = "http://app.gameserver.example/server_pics/";
        viewUrlBase = "http://app.gameserver.example/services/obj_scripts/get_obj_view.php?id=";
        textResults = new Vector();
        // Resetting the counter leaves the ids already assigned unchanged, because only the
        // initializer and staticClinitSuperClone draw from it.
        counter = 0;
    }

    /**
     * Registers the instance that resource loading needs, loads the bundled packed file into the
     * cache while reporting progress, and then calls Character.finishAnimation.
     */
    public static void createInstance() {
        new ResourceManager();
        // Resolves to "/res/_res/res1", a file whose images carry ids, hence withIds is true.
        String resourcePath = "/res/" + "_res/res1";
        loadImagesFromJar(resourcePath, true);
        Character.finishAnimation();
    }

    /**
     * Only the first instance created is kept; later ones are not recorded.
     */
    public ResourceManager() {
        if (instance == null) {
            instance = this;
        }
    }

    private static int setCounter(int value) {
        counter = value;
        return counter;
    }

    private static int addCounter(int amount) {
        counter += amount;
        return counter;
    }

    private static int nextCounter() {
        // Pre-increments, so each call returns one more than the value the previous call returned.
        return ++counter;
    }

    /**
     * Cancels whatever the shared downloader is doing and restarts it with the URL "rms" instead
     * of a network address. The downloading flag and the current items are left as they were.
     */
    public static void setRmsMode() {
        downloader.cancel();
        downloader.url = "rms";
        downloader.start();
    }

    /**
     * Drops every cached "img_" entry except those of kind 1, which readImages gives to JAR
     * images. "view_" entries stay. Afterwards it calls RmsImageCache.removeAllImages.
     */
    public static void clearImages() {
        synchronized (imageCache) {
            Enumeration enumeration = imageCache.keys();
            String key;
            do {
                if (!enumeration.hasMoreElements()) {
                    break;
                }
                key = (String) enumeration.nextElement();
                // Also matches "img_jar_" keys, since they share the prefix.
                if (key.startsWith("img_")) {
                    CachedImage cachedImage = (CachedImage) imageCache.get(key);
                    if (cachedImage.kind != 1) {
                        imageCache.remove(key);
                    }
                }
            } while (true);
        }
        RmsImageCache.removeAllImages();
    }

    /**
     * For each candidate id that inUse does not contain, removes its cache entry unless the entry
     * is of kind 1. An "img_jar_" candidate loses its first four characters, so "img_jar_5"
     * becomes "jar_5" and is looked up as "img_jar_5". Other candidates are tried as given and
     * then in their stripUrlPrefix form.
     */
    public static void removeUnusedImages(Vector candidates, Vector inUse) {
        synchronized (imageCache) {
            int index = 0;
            for (index = 0; index < candidates.size(); index++) {
                String candidate = (String) candidates.elementAt(index);
                if (!inUse.contains(candidates.elementAt(index))) {
                    String imageId;
                    if (candidate.startsWith("img_jar_")) {
                        imageId = candidate.substring(4);
                    } else {
                        imageId = candidate;
                    }
                    CachedImage cachedImage;
                    if ((cachedImage = (CachedImage) imageCache.get("img_" + imageId)) == null) {
                        imageId = stripUrlPrefix(imageId);
                        cachedImage = (CachedImage) imageCache.get("img_" + imageId);
                    }
                    if (cachedImage != null && cachedImage.kind != 1) {
                        imageCache.remove("img_" + imageId);
                        Midlet.sout("remove from hash, key = " + imageId);
                    }
                }
            }
        }
    }

    public static boolean isDownloadFinished() {
        return downloader.finished;
    }

    public static boolean isDownloadReady() {
        return downloader.isReady();
    }

    /**
     * Tries the key for the id as given, then the key for its stripUrlPrefix form, and reports
     * whether either removal found an entry.
     */
    public static boolean removeImage(String imageId) {
        String key = "img_" + imageId;
        synchronized (imageCache) {
            if (imageCache.remove(key) == null) {
                key = "img_" + stripUrlPrefix(imageId);
                if (imageCache.remove(key) == null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Looks up a numeric id with RMS allowed but without starting a download, and returns null
     * when no entry is found.
     */
    public static Image getImage(int imageId) {
        return loadImage(String.valueOf(imageId));
    }

    private static Image loadImage(String imageId) {
        CachedImage cachedImage;
        return (cachedImage = getImageEntry(imageId, true, false, imageCache)) == null ? null : cachedImage.image;
    }

    /**
     * Full lookup for a string id: the cache, then RMS, then a new download placed on
     * pendingQueue.
     */
    public static CachedImage getImageEntry(String imageId) {
        return getImageEntry(imageId, true, true, imageCache);
    }

    public static CachedImage getImageEntry(int imageId, boolean checkRms, boolean download) {
        return getImageEntry(String.valueOf(imageId), checkRms, download, imageCache);
    }

    public static CachedImage getImageEntry(String imageId, boolean checkRms, boolean download) {
        return getImageEntry(imageId, checkRms, download, imageCache);
    }

    /**
     * Works like the one-argument form, but a container other than imageCache sends any new
     * download to downloadQueue instead.
     */
    public static CachedImage getImageEntry(String imageId, Object container) {
        return getImageEntry(imageId, true, true, container);
    }

    /**
     * Resolves an id in a fixed order. First the special numeric ranges, then the cache under the
     * id, its stripped form and, where JAR images live in RMS, the "img_jar_" key. Next RMS is
     * tried under the same three keys, and last a new download entry is made. An entry loaded from
     * RMS is cached under the key that matched. The download entry is cached before its bytes
     * arrive, so repeated calls return the same pending object rather than queuing again.
     */
    private static CachedImage getImageEntry(String imgId, boolean checkRms, boolean download, Object container) {
        CachedImage cachedImage;
        Midlet.sout("resmng.get image = " + imgId + ", behav = " + behaviorFlags);
        behaviorFlags = 0;
        String originalId = imgId;
        int parseId = StringUtil.parseInt(imgId);
        // Numeric ids 1000 to 1999 are smile images (ImageLoader) and 501 to 999 are GUI images,
        // served without the cache. For example, 503 asks GuiSkin for image 3. Ids of 500 or less,
        // 2000 or more, or non-numeric fall through to the cache.
        if (parseId < 2000) {
            if (parseId >= 1000) {
                return ImageLoader.getCachedEntry(parseId);
            }
            if (parseId > 500) {
                return GuiSkin.getGuiImage(parseId - 500);
            }
        }
        synchronized (imageCache) {
            cachedImage = (CachedImage) imageCache.get("img_" + imgId);
            if (cachedImage == null) {
                String strippedId = stripUrlPrefix(imgId);
                cachedImage = (CachedImage) imageCache.get("img_" + strippedId);
            }
            // An "img_jar_" key exists only where readImages saved JAR bytes to RMS instead of
            // decoding them.
            if (cachedImage == null && Platform.jarImagesInRms()) {
                cachedImage = (CachedImage) imageCache.get("img_jar_" + imgId);
            }
            if (cachedImage == null) {
                if (checkRms) {
                    String cacheKey = "img_" + imgId;
                    cachedImage = RmsImageCache.loadImage(imgId);
                    if (cachedImage == null) {
                        String strippedId = stripUrlPrefix(imgId);
                        cacheKey = "img_" + strippedId;
                        cachedImage = RmsImageCache.loadImage(strippedId);
                        if (cachedImage == null && Platform.jarImagesInRms()) {
                            cacheKey = "img_jar_" + imgId;
                            cachedImage = RmsImageCache.loadImage(cacheKey);
                        }
                    }
                    if (cachedImage != null) {
                        imageCache.put(cacheKey, cachedImage);
                        Midlet.sout("resmng. load from rms, key = " + cacheKey);
                    }
                }
                if (cachedImage == null && download) {
                    cachedImage = requestImage(imgId, container);
                    imageCache.put("img_" + imgId, cachedImage);
                    Midlet.sout("resmng.need download.put to hash = " + imgId);
                    if (originalId.length() != imgId.length()) {
                        cachedImage.alias = originalId;
                    }
                }
            }
        }
        return cachedImage;
    }

    /**
     * Queues a new download even if the id is already cached, and leaves the entry out of the
     * cache. saveToRms is cleared so finishDownload will not write the bytes to RMS. The
     * foreground flag reaches the downloader when this entry's turn comes.
     */
    public static CachedImage fetchImage(String imageId, boolean foreground) {
        CachedImage cachedImage = queueImage(imageId, imageCache, foreground);
        cachedImage.saveToRms = false;
        return cachedImage;
    }

    /**
     * Queues a fresh view download on each call and replaces any earlier "view_" entry for the id.
     * finishDownload fills the BarList through loadFromData.
     */
    public static BarList getView(int viewId) {
        BarList view = null;
        synchronized (imageCache) {
            view = createView(viewId);
            imageCache.put("view_" + viewId, view);
            Midlet.sout("resmng.get view = " + viewId);
        }

        return view;
    }

    private static CachedImage requestImage(String imageId, Object container) {
        return queueImage(imageId, container, true);
    }

    /**
     * Creates an entry of kind 3 for the pending download. finishDownload changes it to 4 on
     * success and, when there is no alias, to 5 on failure. The entry joins downloadQueue or
     * pendingQueue according to the container, and a download starts if none is running.
     */
    private static CachedImage queueImage(String imageId, Object container, boolean foreground) {
        CachedImage cachedImage = new CachedImage(imageId, 3);
        cachedImage.foreground = foreground;
        // Only the identity of container matters: any object other than imageCache selects
        // downloadQueue.
        if (container != imageCache) {
            synchronized (downloadQueue) {
                downloadQueue.addElement(cachedImage);
            }
        } else {
            synchronized (pendingQueue) {
                pendingQueue.addElement(cachedImage);
            }
        }

        startNextDownload();
        return cachedImage;
    }

    private static BarList createView(int viewId) {
        BarList view = new BarList(viewId);
        synchronized (pendingQueue) {
            pendingQueue.addElement(view);
        }

        startNextDownload();
        return view;
    }

    /**
     * Queues the URL as a text download. The decoded result can later be claimed through takeText
     * with the same kind.
     */
    public static NamedValue createText(String url, int kind) {
        NamedValue text = new NamedValue(url, null, kind);
        synchronized (pendingQueue) {
            pendingQueue.addElement(text);
        }

        startNextDownload();
        return text;
    }

    private static boolean startNextDownload() {
        return startDownload(null);
    }

    /**
     * Starts downloading the given task, or the next queued one when none is given.
     * The download queue is served before the pending queue.
     */
    private static boolean startDownload(Object task) {
        // While a download runs, new work stays queued; finishDownload calls back here to start
        // the next item.
        if (downloading) {
            return false;
        } else {
            if (task == null) {
                // The locks are taken in the order downloadQueue, then pendingQueue. Any code that
                // holds both must keep that order to avoid deadlock.
                synchronized (downloadQueue) {
                    if (downloadQueue.isEmpty()) {
                        synchronized (pendingQueue) {
                            if (pendingQueue.isEmpty()) {
                                return false;
                            }

                            task = pendingQueue.firstElement();
                            pendingQueue.removeElementAt(0);
                        }
                    } else {
                        task = downloadQueue.firstElement();
                        downloadQueue.removeElementAt(0);
                    }
                }
            }

            // Only the field matching the task's type is set; finishDownload cleared the others
            // after the previous download.
            if (task != null) {
                if (task instanceof CachedImage) {
                    currentImage = (CachedImage) task;
                } else if (task instanceof BarList) {
                    currentView = (BarList) task;
                } else if (task instanceof NamedValue) {
                    currentText = (NamedValue) task;
                }
            }

            String url = null;
            boolean isImage = false;
            boolean foreground = true;
            if (currentImage != null) {
                url = resolveUrl(currentImage.path);
                isImage = true;
                foreground = currentImage.foreground;
            } else if (currentView != null) {
                url = viewUrlBase + currentView.alignment;
            } else if (currentText != null) {
                url = currentText.name;
            }

            downloader.url = url;
            downloader.noCache = isImage;
            downloader.start(foreground);
            downloading = true;
            Midlet.sout("resmng.start download = " + url);
            return true;
        }
    }

    public static void addBehaviorFlag(int flag) {
        behaviorFlags |= flag;
    }

    /**
     * Returns false unless a download is running and the downloader reports finished. Otherwise it
     * hands the bytes to the current item or handles the failure, clears the current items and
     * starts the next download, returning whether one started.
     */
    private static boolean finishDownload() {
        if (!downloading) {
            return false;
        } else if (downloader.finished) {
            // 0 means data arrived, 1 a failure handled here, and 2 a failure to retry under the
            // image's alias.
            byte status = 0;
            byte[] data;
            if ((data = downloader.takeData()) != null) {
                if (currentImage != null) {
                    Midlet.sout("resmng. end download. createImage, key = " + currentImage.path);
                    Image image = Image.createImage(data, 0, data.length);
                    currentImage.setImage(image);
                    currentImage.kind = 4;
                    // The RMS copy is stored under the stripped id, which is the second key
                    // getImageEntry tries.
                    if (currentImage.saveToRms) {
                        RmsImageCache.saveImage(stripUrlPrefix(currentImage.path), data);
                    }

                    Midlet.sout("resmng. end download image, key = " + currentImage.path);
                } else if (currentView != null) {
                    currentView.loadFromData(data);
                } else if (currentText != null) {
                    String value = TextDecoder.decode(data, 0, data.length);
                    currentText.value = value;
                    textResults.addElement(currentText);
                }
            } else {
                status = 1;
                if (currentImage != null) {
                    String alias;
                    // With an alias, the entry stored under the failed path is dropped. If the
                    // alias is found in the cache or RMS, the pending entry takes over that image;
                    // otherwise the same entry is retried with the alias as its path.
                    if ((alias = currentImage.alias) != null) {
                        removeImage(currentImage.path);
                        CachedImage existing;
                        if ((existing = getImageEntry(alias, true, false)) == null) {
                            currentImage.path = alias;
                            currentImage.alias = null;
                            status = 2;
                        } else {
                            currentImage.copyFrom(existing);
                        }
                    } else {
                        currentImage.kind = 5;
                    }
                } else if (currentText != null) {
                    // A failed text is still published, with its value left null as createText
                    // made it, so a caller polling takeText sees the request end.
                    textResults.addElement(currentText);
                }
            }

            downloading = false;
            currentView = null;
            currentText = null;
            if (status < 2) {
                currentImage = null;
            } else if (status == 2) {
                // retry the same image under its alias
                return startDownload(currentImage);
            }

            return startNextDownload();
        } else {
            return false;
        }
    }

    /**
     * Empties pendingQueue and returns how many items it held, removing the cache entry of each
     * queued image. An item already being downloaded is not affected.
     */
    public static int takePendingCount() {
        synchronized (pendingQueue) {
            int count = pendingQueue.size();
            // A discarded image leaves the cache too, so the next request downloads it again.
            for (int i = 0; i < count; i++) {
                if (pendingQueue.elementAt(i) instanceof CachedImage) {
                    removeImage(((CachedImage) pendingQueue.elementAt(i)).path);
                }
            }
            pendingQueue.removeAllElements();
            return count;
        }
    }

    /**
     * Cancels all images waiting in the download queue and removes them from the cache,
     * resetting the downloader if it is busy with one of them.
     */
    public static void cancelQueuedImages() {
        // Each pass takes the head element, so after the loop every item present at the start is
        // gone.
        synchronized (downloadQueue) {
            int queued = downloadQueue.size();
            for (int i = 0; i < queued; i++) {
                CachedImage queuedImage = (CachedImage) downloadQueue.firstElement();
                String path = queuedImage.path;
                // Matching by path also catches the running download, which already left the queue
                // when it started.
                if (currentImage != null && currentImage.path.equals(path)) {
                    downloader.cancel();
                }

                removeImage(path);
                downloadQueue.removeElementAt(0);
            }
            return;
        }
    }

    /**
     * Checks the cache only, under the id and its stripped form. RMS and the special numeric
     * ranges are not consulted, and a pending download entry counts as present.
     */
    public static boolean hasImage(String imageId) {
        String key = "img_" + imageId;
        synchronized (imageCache) {
            if (!imageCache.containsKey(key)) {
                String strippedKey = "img_" + stripUrlPrefix(imageId);
                return imageCache.containsKey(strippedKey);
            }
            return true;
        }
    }

    /**
     * Returns and removes the earliest stored result whose kind equals textClassId, or returns
     * null if none matches; other results stay for their own callers.
     */
    public static NamedValue takeText(int textClassId) {
        if (textResults.isEmpty()) {
            return null;
        }
        int resultsCount = textResults.size();
        for (int i = 0; i < resultsCount; i++) {
            NamedValue text = (NamedValue) textResults.elementAt(i);
            if (textClassId == text.kind) {
                textResults.removeElementAt(i);
                return text;
            }
        }
        return null;
    }

    /**
     * Must be called repeatedly, because nothing else collects a finished download or starts the
     * downloads queued behind it.
     */
    public static boolean finishCurrentDownload() {
        return finishDownload();
    }

    /**
     * Reduces an image URL to the image id used as cache key.
     */
    private static String stripUrlPrefix(String url) {
        // A string containing "server_pics/12.png" yields "12". A string containing only the host
        // text keeps what follows it, and any other string is returned unchanged.
        String result = url;
        int index;
        if ((index = result.indexOf("gameserver.example/")) >= 0) {
            int hostLength = "gameserver.example/".length();
            result = result.substring(index + hostLength);
        }

        String stripped;
        if ((index = url.indexOf("server_pics/")) >= 0) {
            int folderLength = "server_pics/".length();
            stripped = url.substring(index + folderLength);
            if (stripped.endsWith(".png")) {
                stripped = stripped.substring(0, stripped.length() - 4);
            }

            result = stripped;
        }

        return result;
    }

    /**
     * Loads the images of a packed resource file from the JAR into the image cache,
     * reporting the loading progress.
     */
    private static Image[] loadImagesFromJar(String filepath, boolean withIds) {
        return loadImagesFromStream(filepath, withIds, imageCache, true);
    }

    /**
     * Opens the named resource relative to the stored instance's class and reads it with
     * readImages into the given cache.
     */
    private static Image[] loadImagesFromStream(String filepath, boolean withIds, Hashtable cache, boolean trackProgress) {
        DataInputStream dataInputStream = null;

        InputStream inputStream = CalraRel.getResourceAsStream(instance.getClass(), filepath, "ap");
        dataInputStream = new DataInputStream(inputStream);
        return readImages(dataInputStream, withIds, cache, trackProgress);
    }

    /**
     * Loads the images of a packed resource file without caching them.
     */
    public static Image[] loadImagesFromResource(String filepath, boolean withIds) {
        DataInputStream dataInputStream = null;

        InputStream inputStream = CalraRel.getResourceAsStream(instance.getClass(), filepath, "ap");
        dataInputStream = new DataInputStream(inputStream);
        return readImages(dataInputStream, withIds);
    }

    /**
     * Meant for the layout read by readAllImages, where all sizes come before all bytes and no ids
     * are stored.
     */
    public static Image[] loadImagesFromResource(String filepath) {
        DataInputStream dataInputStream = null;
        InputStream inputStream = CalraRel.getResourceAsStream(instance.getClass(), filepath, "ap");
        dataInputStream = new DataInputStream(inputStream);
        return readAllImages(dataInputStream);
    }

    /**
     * Reads a packed image resource: an image count, then for each image an optional id,
     * its size and its bytes. Images in certain id ranges are stored in RMS, skipped or
     * cached depending on the device; the stream is closed afterwards.
     */
    private static Image[] readImages(DataInputStream dataInputStream, boolean withIds, Hashtable cache, boolean trackProgress) {
        // The three device checks are made once, before any image is read.
        boolean hasEnoughSpace = RmsImageCache.hasEnoughSpace();
        boolean storeJarImages = Platform.storeJarImagesInRms();
        boolean isPreloaded = Platform.jarImagesInRms();
        Image[] images = null;
        try {
            // If the stream fails midway, the loop stops and the array keeps nulls for the unread
            // images. The stream is still closed and the placeholder created.
            int count = dataInputStream.readInt();
            images = new Image[count];
            if (trackProgress) {
                Platform.setProgressTotal(count);
            }

            for (int i = 0; i < count; i++) {
                // Stays -1 when the file carries no ids. Such images take the non-storable branch
                // and share the key "img_unknown", so only the last of them stays cached.
                int id = -1;
                if (withIds) {
                    id = dataInputStream.readInt();
                }

                int size = dataInputStream.readInt();
                // Each tenth image, starting with index 7 (7, 17, 27 and so on), multiplies
                // Platform.resourceHash by its size.
                if (i % 10 == 7) {
                    Platform.resourceHash *= size;
                }

                boolean storable = false;
                // Together these cover ids 2 to 102. They are the ids that getBodyImage (2 to 52)
                // and getHeadImage (54 to 102) map their codes to.
                if ((
                        id >= 2
                                && id < 53)
                        || id == 53
                        || id >= 54 && id < 103) {
                    storable = true;
                }

                if (storable) {
                    // Where JAR images are kept in RMS and there is enough space, the raw bytes go
                    // to RMS under "img_jar_<id>" and are not decoded, so images[i] stays null.
                    if (storeJarImages && hasEnoughSpace) {
                        String rmsKey = "img_jar_" + id;
                        byte[] bytes = new byte[size];
                        dataInputStream.readFully(bytes, 0, size);
                        RmsImageCache.saveImage(rmsKey, bytes);
                    } else if (!isPreloaded) {
                        String imageId;
                        if (id >= 0) {
                            imageId = String.valueOf(id);
                        } else {
                            imageId = "unknown";
                        }

                        byte[] bytes = new byte[size];
                        dataInputStream.readFully(bytes, 0, size);
                        images[i] = Image.createImage(bytes, 0, size);
                        // Kind 1 marks JAR images, which clearImages and removeUnusedImages never
                        // evict.
                        CachedImage cachedImage = new CachedImage(imageId, images[i], 1);
                        cache.put("img_" + imageId, cachedImage);
                    } else {
                        // Where JAR images are already held in RMS, the bytes are skipped;
                        // getImageEntry loads them under the "img_jar_" key when asked.
                        dataInputStream.skipBytes(size);
                    }
                } else {
                    byte[] bytes = new byte[size];
                    dataInputStream.readFully(bytes, 0, size);
                    images[i] = Image.createImage(bytes, 0, size);
                    // With a null cache, as from loadImagesFromResource, the images are only
                    // returned.
                    if (cache != null) {
                        String imageId;
                        if (id >= 0) {
                            imageId = String.valueOf(id);
                        } else {
                            imageId = "unknown";
                        }
                        CachedImage cachedImage = new CachedImage(imageId, images[i], 1);

                        cache.put("img_" + imageId, cachedImage);
                    }
                }

                if (trackProgress) {
                    Platform.advanceProgress(1);
                    Platform.repaintProgress();
                }
            }
        } catch (IOException e) {
        }

        try {
            dataInputStream.close();
        } catch (IOException e) {
        }
        // Runs after every read, so the placeholder exists once any packed file has been loaded.
        createPlaceholder();
        return images;
    }

    private static Image[] readImages(DataInputStream dataInputStream,
                                      boolean withIds) {
        return readImages(dataInputStream, withIds, null, false);
    }

    /**
     * Reads an image count, then all image sizes, then the image bytes in the same order.
     */
    public static Image[] readAllImages(DataInputStream dataInputStream) {
        Image[] images = null;
        try {
            int count = dataInputStream.readInt();
            images = new Image[count];
            int[] sizes = new int[count];

            for (int i = 0; i < count; i++) {
                sizes[i] = dataInputStream.readInt();
            }

            for (int i = 0; i < count; i++) {
                byte[] bytes = new byte[sizes[i]];
                dataInputStream.readFully(bytes, 0, sizes[i]);
                images[i] = Image.createImage(bytes, 0, sizes[i]);
            }
        } catch (IOException e) {
        }

        // After a read error the array holds the images read so far, with nulls after them; it is
        // null if even the count could not be read.
        return images;
    }

    /**
     * Reads the same layout as readAllImages but decodes only one image, skipping the bytes before
     * it. A negative target yields image 0, and a target at or past the count yields null.
     */
    public static Image readImageAt(DataInputStream dataInputStream, int targetIndex) {
        Image image = null;

        try {
            int count = dataInputStream.readInt();
            int[] sizes = new int[count];

            int index;
            for (index = 0; index < count; index++) {
                sizes[index] = dataInputStream.readInt();
            }

            for (index = 0; index < count; index++) {
                if (index >= targetIndex) {
                    byte[] bytes = new byte[sizes[index]];
                    dataInputStream.readFully(bytes, 0, sizes[index]);
                    image = Image.createImage(bytes, 0, sizes[index]);
                    break;
                }

                dataInputStream.skipBytes(sizes[index]);
            }
        } catch (IOException e) {
        }

        return image;
    }

    /**
     * A code equal to the reserved headCode (156) is looked up in the cache only. Codes 1 to 49
     * map to image ids 54 to 102, so 3 becomes 56. Any other code is used unchanged as an id, with
     * RMS and download allowed.
     */
    public static CachedImage getHeadImage(int headCode) {
        CachedImage cachedImage = null;
        if (headCode == ResourceManager.headCode) {
            cachedImage = getImageEntry(headCode, false, false);
        } else {
            if (headCode > 0 && headCode <= 49) {
                headCode = 54 + headCode - 1;
            } else {
                Midlet.sout("non-std head = " + headCode);
            }

            cachedImage = getImageEntry(headCode, true, true);
        }
        return cachedImage;
    }

    /**
     * Codes 1 to 51 map to ids 2 to 52, so 1 becomes 2. The reserved bodyCode (157) itself is
     * looked up without RMS or download.
     */
    public static CachedImage getBodyImage(int bodyCode) {
        CachedImage cachedImage = null;
        if (bodyCode == ResourceManager.bodyCode) {
            cachedImage = getImageEntry(bodyCode, false, false);
        } else {
            if (bodyCode > 0 && bodyCode <= 51) {
                bodyCode = 2 + bodyCode - 1;
            } else {
                Midlet.sout("non-std body = " + bodyCode);
            }

            cachedImage = getImageEntry(bodyCode, true, true);
        }
        return cachedImage;
    }

    private static void createPlaceholder() {
        placeholder = Image.createImage(1, 1);
    }

    /**
     * Only mode 1 swaps in the 1x1 placeholder, which stays null until a packed resource file has
     * been read.
     */
    public static void applyPlaceholder(CachedImage entry, int mode) {
        if (entry == null) {
            return;
        }

        if (1 == mode) {
            entry.setImage(placeholder);
        }
    }

    public static void drawIcon(Graphics graphics, int x, int y, int anchor, int iconId) {
        // Icons 0 to 7 map to the ids reserved after iconBaseId. Out-of-range ids and icons not yet
        // cached draw nothing.
        if (iconId >= 0 && iconId <= 7) {
            Image icon = getImage(iconBaseId + iconId);
            if (icon == null) {
                return;
            }
            graphics.drawImage(icon, x, y, anchor);
        }
    }

    /**
     * A path without a dot gets ".png" appended, and one not starting with "http" gets the image
     * base prepended, so "12" becomes the base followed by "12.png".
     */
    public static String resolveUrl(String path) {
        String url = path;
        if (path.indexOf(".") < 0) {
            url = path + ".png";
        }

        if (!url.startsWith("http")) {
            url = imageUrlBase + url;
        }

        return url;
    }

    /**
     * Repeats the static initializer step for step, giving the same ids and fresh empty
     * containers. Run after staticSuperCleaningRoutine, it restores a usable state, apart from
     * instance, which stays null until the constructor runs again.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ap");
        initialId = setCounter(103);
        idStart = nextCounter();
        positiveUnitsId = nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        idThree = nextCounter();
        idFour = nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        negativeUnitsId = nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        avatarPlaceholderId = nextCounter();
        nimbsId = nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        aurasId = nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        effectId = nextCounter();
        effectAltId = nextCounter();
        idEleven = nextCounter();
        idTwelve = nextCounter();
        idThirteen = nextCounter();
        checkBoxId = nextCounter();
        checkBoxCheckedId = nextCounter();
        nextCounter();
        menuIconId = nextCounter();
        softKeyMenuIconId = nextCounter();
        headCode = nextCounter();
        bodyCode = nextCounter();
        iconBaseId = nextCounter();
        addCounter(8);
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        nextCounter();
        imageCache = new Hashtable();
        pendingQueue = new Vector();
        downloadQueue = new Vector();
        downloader = new DownloadTask();
        imageUrlBase = "http://app.gameserver.example/server_pics/";
        viewUrlBase = "http://app.gameserver.example/services/obj_scripts/get_obj_view.php?id=";
        textResults = new Vector();
        counter = 0;
    }

    /**
     * Drops all static state except the public ids, which keep their values. The queue and cache
     * methods then need staticClinitSuperClone before they can be used.
     */
    public static void staticSuperCleaningRoutine() {
        instance = null;
        imageCache = null;
        pendingQueue = null;
        downloadQueue = null;
        downloading = false;
        downloader = null;
        currentImage = null;
        currentView = null;
        currentText = null;
        imageUrlBase = null;
        viewUrlBase = null;
        textResults = null;
        placeholder = null;
        counter = 0;
        behaviorFlags = 0;
    }
}
