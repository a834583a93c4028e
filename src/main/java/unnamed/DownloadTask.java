package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

import calrarel.CalraRel;
import calrarel.io.FakeConnector;

/**
 * The downloader of the pages and image managers: fetches url on a thread of its own, one
 * transfer at a time, reading the body in blocks through Platform.readBlock. The manager polls
 * finished and then takes the bytes; a transfer that failed finishes with no data. Cancelling
 * finishes the running transfer at once, without data, and a transfer that still ends afterwards
 * is dropped.
 */
public final class DownloadTask implements Runnable {

    /** Address of the next transfer. */
    public String url;
    /** Asks proxies on the way for a fresh copy instead of a cached one. */
    public boolean noCache;
    /** Set when the last transfer has ended, with or without data. */
    public boolean finished;
    /**
     * Bytes of the last finished transfer; null while one runs, after a failure or a cancel, and
     * once takeData has handed them over.
     */
    private byte[] data;
    /** Counts the transfers, so a cancelled one cannot publish its result. */
    private int generation;
    /**
     * Connection of the running transfer, kept so that cancel can close it; null when no transfer
     * of the current generation holds one.
     */
    private Connection connection;
    /** The body this reader reads, block by block through the canvas. */
    private InputStream input;
    /** Bytes of the last block read, -1 at the end of the body. */
    public int count;

    static {
        CalraRel.classLoaded("av");
    }

    public DownloadTask() {
    }

    public final void start() {
        start(true);
    }

    /**
     * Starts fetching url. A background transfer (foreground false) runs at the lowest thread
     * priority so that it does not slow down drawing.
     */
    public final synchronized void start(boolean foreground) {
        // A thread of an earlier start that is still running now holds an old generation, so its
        // result is dropped when it ends.
        generation++;
        finished = false;
        data = null;
        Thread thread = new Thread(this);
        if (!foreground) {
            thread.setPriority(Thread.MIN_PRIORITY);
        }
        thread.start();
    }

    public final void run() {
        int gen;
        String target;
        boolean fresh;
        synchronized (this) {
            // Cancelled before this thread got to run: cancel() has already finished it.
            if (finished) {
                return;
            }
            // url and noCache are copied under the lock, so changing the fields later does not
            // alter a transfer already started.
            gen = generation;
            target = url;
            fresh = noCache;
        }
        byte[] result = null;
        Connection conn = null;
        InputStream in = null;
        try {
            conn = FakeConnector.open(target, Connector.READ);
            synchronized (this) {
                // Only the current transfer registers its connection. One cancelled while opening
                // is not kept here and is closed below.
                if (gen == generation) {
                    connection = conn;
                }
            }
            boolean ok = true;
            if (conn instanceof HttpConnection) {
                HttpConnection http = (HttpConnection) conn;
                if (fresh) {
                    http.setRequestProperty("Cache-Control", "no-cache");
                }
                // Any response other than 200 ends the transfer without data.
                ok = http.getResponseCode() == HttpConnection.HTTP_OK;
            }
            if (ok) {
                in = ((InputConnection) conn).openInputStream();
                // The body has a reader of its own: a transfer started after a cancel, on this
                // task, does not share it.
                DownloadTask body = new DownloadTask();
                body.input = in;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int n;
                // The loop ends when the block read reports -1, the end of the body.
                while ((n = Platform.readBlock(body, buffer, 0)) != -1) {
                    out.write(buffer, 0, n);
                }
                result = out.toByteArray();
            }
        } catch (Exception e) {
            // An address that cannot be opened or a broken transfer both end without data.
            result = null;
        }
        // Closed on every path, cancelled or not; a second close after cancel has closed it is
        // swallowed by close.
        close(in, conn);
        synchronized (this) {
            // A transfer cancelled or restarted in the meantime leaves data and finished to the
            // newer state.
            if (gen == generation) {
                connection = null;
                data = result;
                finished = true;
            }
        }
    }

    /**
     * Reads up to len bytes of the body into b at off, for the canvas's block thread; count keeps
     * how many. False when the read failed.
     */
    public final boolean read(byte[] b, int off, int len) {
        try {
            // InputStream.read gives -1 at the end of the body, which ends the download loop.
            count = input.read(b, off, len);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Ends the running transfer without data; its connection is closed so that a blocked read
     * returns.
     */
    public final void cancel() {
        Connection conn;
        synchronized (this) {
            // Raising the generation makes the running thread drop its result when it ends.
            generation++;
            conn = connection;
            connection = null;
            data = null;
            finished = true;
        }
        // Closed outside the lock, so the transfer thread's synchronized steps never wait on a
        // close that blocks.
        close(null, conn);
    }

    /**
     * True when the last transfer has ended with data that has not been taken yet.
     */
    public final synchronized boolean isReady() {
        return finished && data != null;
    }

    /**
     * Hands over the bytes of the last transfer (null if it failed) and forgets them.
     */
    public final synchronized byte[] takeData() {
        byte[] result = data;
        data = null;
        return result;
    }

    /**
     * Each close has its own try, so a stream that fails to close does not keep the connection
     * open. Failures are ignored.
     */
    private static void close(InputStream in, Connection conn) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception e) {
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("av");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
