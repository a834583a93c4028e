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
 * The downloader of the image managers: fetches url on a thread of its own, one transfer at a
 * time. The manager polls finished and then takes the bytes; a transfer that failed finishes with
 * no data. Cancelling finishes the running transfer at once, without data, and a transfer that
 * still ends afterwards is dropped.
 */
public final class DownloadTask implements Runnable {

    /** Address of the next transfer. */
    public String url;
    /** Asks proxies on the way for a fresh copy instead of a cached one. */
    public boolean noCache;
    /** Set when the last transfer has ended, with or without data. */
    public boolean finished;
    private byte[] data;
    /** Counts the transfers, so a cancelled one cannot publish its result. */
    private int generation;
    private Connection connection;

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
                ok = http.getResponseCode() == HttpConnection.HTTP_OK;
            }
            if (ok) {
                in = ((InputConnection) conn).openInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, n);
                }
                result = out.toByteArray();
            }
        } catch (Exception e) {
            // An address that cannot be opened or a broken transfer both end without data.
            result = null;
        }
        close(in, conn);
        synchronized (this) {
            if (gen == generation) {
                connection = null;
                data = result;
                finished = true;
            }
        }
    }

    /**
     * Ends the running transfer without data; its connection is closed so that a blocked read
     * returns.
     */
    public final void cancel() {
        Connection conn;
        synchronized (this) {
            generation++;
            conn = connection;
            connection = null;
            data = null;
            finished = true;
        }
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
