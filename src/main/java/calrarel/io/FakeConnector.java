/*
 * Opens connections for the hosted midlets through the platform Connector and hands back stream
 * connections wrapped, so that the bytes read and written through them are counted. The URL's
 * scheme is mapped once to a traffic source when the connection is opened. Each stream opened
 * later gets its own counting wrapper holding that source. The wrappers report every successful
 * transfer to CalraRel.updateTraf and otherwise pass calls straight to the real connection or
 * stream.
 */
package calrarel.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import calrarel.CalraRel;

/**
 * Connector of the hosted midlets. A stream connection is handed back wrapped, so that the bytes
 * read and written through it are counted by CalraRel.updateTraf: source 0 for http and https,
 * 1 for socket and ssl, 2 for the rest; counter 0 for written bytes, 1 for read ones.
 */
public final class FakeConnector {

    private FakeConnector() {
    }

    /**
     * Passes the URL unchanged to Connector.open, so any IOException from opening propagates and
     * nothing is counted.
     */
    public static Connection open(String url) throws IOException {
        return wrap(url, Connector.open(url));
    }

    public static Connection open(String url, int mode) throws IOException {
        return wrap(url, Connector.open(url, mode));
    }

    static int sourceOf(String url) {
        if (url.startsWith("http:") || url.startsWith("https:")) {
            return 0;
        }
        if (url.startsWith("socket:") || url.startsWith("ssl:")) {
            return 1;
        }
        return 2;
    }

    /**
     * HttpConnection must be tested before StreamConnection, because in MIDP an HttpConnection is
     * also a StreamConnection. With the tests reversed, it would be wrapped as a plain
     * CountedConnection and lose its http methods. A connection that is neither kind comes back
     * unwrapped and its traffic is not counted.
     */
    private static Connection wrap(String url, Connection conn) {
        // An http connection keeps its http members, so that callers can ask for headers and the
        // response code.
        if (conn instanceof HttpConnection) {
            return new CountedHttpConnection((HttpConnection) conn, sourceOf(url));
        }
        if (conn instanceof StreamConnection) {
            return new CountedConnection((StreamConnection) conn, sourceOf(url));
        }
        return conn;
    }

    private static class CountedConnection implements StreamConnection {

        private final StreamConnection conn;

        private final int source;

        CountedConnection(StreamConnection conn, int source) {
            this.conn = conn;
            this.source = source;
        }

        /**
         * Each call opens a new underlying stream and wraps it with this connection's source, so
         * all streams of one connection count under the same source.
         */
        public InputStream openInputStream() throws IOException {
            return new CountedInput(conn.openInputStream(), source);
        }

        /**
         * The data stream is built on the counting stream, not on the real one, so bytes read
         * through it are counted too.
         */
        public DataInputStream openDataInputStream() throws IOException {
            return new DataInputStream(openInputStream());
        }

        public OutputStream openOutputStream() throws IOException {
            return new CountedOutput(conn.openOutputStream(), source);
        }

        public DataOutputStream openDataOutputStream() throws IOException {
            return new DataOutputStream(openOutputStream());
        }

        /**
         * Closing closes only the real connection. Streams already opened from it are closed
         * separately through their own close.
         */
        public void close() throws IOException {
            conn.close();
        }
    }

    private static final class CountedHttpConnection extends CountedConnection
            implements HttpConnection {

        /**
         * This field holds the same object that super keeps, typed as HttpConnection so the http
         * calls below can be delegated without casting.
         */
        private final HttpConnection conn;

        CountedHttpConnection(HttpConnection conn, int source) {
            super(conn, source);
            this.conn = conn;
        }

        public String getType() {
            return conn.getType();
        }

        public String getEncoding() {
            return conn.getEncoding();
        }

        public long getLength() {
            return conn.getLength();
        }

        public String getURL() {
            return conn.getURL();
        }

        public String getProtocol() {
            return conn.getProtocol();
        }

        public String getHost() {
            return conn.getHost();
        }

        public String getFile() {
            return conn.getFile();
        }

        public String getRef() {
            return conn.getRef();
        }

        public String getQuery() {
            return conn.getQuery();
        }

        public int getPort() {
            return conn.getPort();
        }

        public String getRequestMethod() {
            return conn.getRequestMethod();
        }

        public void setRequestMethod(String method) throws IOException {
            conn.setRequestMethod(method);
        }

        public String getRequestProperty(String key) {
            return conn.getRequestProperty(key);
        }

        public void setRequestProperty(String key, String value) throws IOException {
            conn.setRequestProperty(key, value);
        }

        public int getResponseCode() throws IOException {
            return conn.getResponseCode();
        }

        public String getResponseMessage() throws IOException {
            return conn.getResponseMessage();
        }

        public long getExpiration() throws IOException {
            return conn.getExpiration();
        }

        public long getDate() throws IOException {
            return conn.getDate();
        }

        public long getLastModified() throws IOException {
            return conn.getLastModified();
        }

        public String getHeaderField(String name) throws IOException {
            return conn.getHeaderField(name);
        }

        public int getHeaderFieldInt(String name, int def) throws IOException {
            return conn.getHeaderFieldInt(name, def);
        }

        public long getHeaderFieldDate(String name, long def) throws IOException {
            return conn.getHeaderFieldDate(name, def);
        }

        public String getHeaderField(int n) throws IOException {
            return conn.getHeaderField(n);
        }

        public String getHeaderFieldKey(int n) throws IOException {
            return conn.getHeaderFieldKey(n);
        }
    }

    private static final class CountedInput extends InputStream {

        private final InputStream in;

        private final int source;

        CountedInput(InputStream in, int source) {
            this.in = in;
            this.source = source;
        }

        /**
         * The end-of-stream result -1 is not counted, so each counted call stands for exactly one
         * byte received.
         */
        public int read() throws IOException {
            int b = in.read();
            if (b != -1) {
                CalraRel.updateTraf(source, 1, 1);
            }
            return b;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            int n = in.read(b, off, len);
            // Only a positive count is reported: a read that returns 0 or -1 adds nothing. A read
            // returning 512 adds updateTraf(source, 1, 512).
            if (n > 0) {
                CalraRel.updateTraf(source, 1, n);
            }
            return n;
        }

        /**
         * available only asks how many bytes could be read, so it reports no traffic.
         */
        public int available() throws IOException {
            return in.available();
        }

        public void close() throws IOException {
            in.close();
        }
    }

    private static final class CountedOutput extends OutputStream {

        private final OutputStream out;

        private final int source;

        CountedOutput(OutputStream out, int source) {
            this.out = out;
            this.source = source;
        }

        public void write(int b) throws IOException {
            out.write(b);
            // The byte is counted only after the real write returns. If the write throws, nothing
            // is added.
            CalraRel.updateTraf(source, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            // The whole len is counted after the write succeeds. For example, write(buf, 10, 100)
            // adds updateTraf(source, 0, 100), whatever the array's full length.
            CalraRel.updateTraf(source, 0, len);
        }

        public void flush() throws IOException {
            out.flush();
        }

        public void close() throws IOException {
            out.close();
        }
    }
}
