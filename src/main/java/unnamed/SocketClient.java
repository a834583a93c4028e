/*
 * Sends text and reads CR LF terminated lines, or a body after a header, over one socket opened by
 * connect through FakeConnector. Outgoing text is joined in pendingText under lock and written by
 * flushPending, encoded with the shared static encoding, or as UTF-8 while forceUtf8 is set;
 * sendBytes writes raw bytes directly. Incoming bytes collect in buffer, where readPos and
 * bufferLength bound the unread region and needMoreData tells readLine to pull more before
 * extractLine splits off a line. readBody reuses the same buffer. Failures store text in lastError
 * and clear connected.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.UTFDataFormatException;
import java.io.UnsupportedEncodingException;

import javax.microedition.io.StreamConnection;

import calrarel.CalraRel;
import calrarel.io.FakeConnector;

public final class SocketClient {
    static {
        CalraRel.classLoaded("ac");
    }
    private final int bufferSize;
    private DataInputStream input;
    private DataOutputStream output;
    private StreamConnection connection;
    /**
     * Static, so the most recently constructed client sets the encoding for every instance and for
     * the static encode.
     */
    private static String encoding;
    private String pendingText;
    private Object lock = new Object();
    public static boolean forceUtf8;
    public boolean connected;
    public int bytesSent;
    private String lastError;
    public byte[] buffer;
    public int bufferLength;
    public int readPos;
    public int bytesReceived;
    /**
     * Starts true so the first readLine checks the stream before looking for a line.
     */
    public boolean needMoreData = true;
    public int checkCount = 0;
    private boolean cancelled;
    // 0 = not probed yet, 1 = first available() reported 10240 bytes, -1 = anything else
    private static int probeState;

    public SocketClient(String enc, int bufSize) {
        encoding = enc;
        forceUtf8 = false;
        // The second assignment wins, so after construction outgoing text is encoded as UTF-8
        // whatever enc says; enc still governs how received lines are decoded.
        forceUtf8 = true;
        bytesSent = 0;
        connected = false;
        bufferSize = bufSize;
        buffer = new byte[bufferSize];
    }

    public final void cancel() {
        cancelled = true;
    }

    /**
     * Returns null on success, or the exception text, also kept in lastError, on failure. Any text
     * still pending from before is dropped here.
     */
    public final String connect(String host, String port) {
        try {
            connection = (StreamConnection) FakeConnector.open("socket://" + host + ":" + port, 3);
            input = connection.openDataInputStream();
            output = connection.openDataOutputStream();
            pendingText = null;
            connected = true;
        } catch (Exception e) {
            lastError = e.toString();
            // close() releases what this attempt opened, which it does for a connected client only
            connected = connection != null;
            close();
            return lastError;
        }
        return null;
    }

    public final void close() {
        // Does nothing unless connected; errors while flushing or closing are ignored, and
        // connection is always cleared so a later connect starts fresh.
        if (connected) {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (Exception e) {
            }
            try {
                connection.close();
            } catch (Exception e) {
            }
            connection = null;
            connected = false;
        }
    }

    /**
     * Encodes inside the lock but writes outside it, so text appended by sendText during a slow
     * write lands in a fresh pendingText; flushes run one at a time, so writes keep their order.
     */
    private synchronized String flushPending() {
        String error = null;
        if (connected) {
            byte[] data = null;
            synchronized (lock) {
                if (pendingText != null) {
                    data = encodeString(pendingText, encoding, forceUtf8);
                    pendingText = null;
                }
            }
            if (data != null) {
                try {
                    output.write(data);
                    output.flush();
                    // Counts encoded bytes, not characters: one "é" adds 2.
                    bytesSent += data.length;
                } catch (Exception e) {
                    error = new StringBuffer().append(Labels.getString(Labels.WRITE_ERROR)).append(": ").toString();
                    error = new StringBuffer().append(error).append(e.toString()).toString();
                    lastError = error;
                    // pendingText was already cleared inside the lock, so the text that failed to
                    // write is lost, not retried.
                    connected = false;
                }
            }
        }
        return error;
    }

    /**
     * Returns one line without its CR LF, or null when no complete line is buffered yet, the
     * stream is closed, or reading throws. The stream is read only when the unread region is empty
     * or the last scan found no line, and each read is limited to the free space left in buffer.
     */
    public final String readLine() {
        String line = null;
        try {
            if (readPos == bufferLength || needMoreData) {
                int avail = input.available();
                while (avail > 0) {
                    int toRead = avail;
                    // For example, with bufferSize 8, bufferLength 5 and 10 bytes available, only
                    // 3 bytes are read now.
                    if (avail > bufferSize - bufferLength) {
                        toRead = bufferSize - bufferLength;
                    }
                    int bytesRead = input.read(buffer, bufferLength, toRead);
                    bytesReceived += bytesRead;
                    bufferLength += bytesRead;
                    line = extractLine();
                    if (line != null) {
                        return line;
                    }
                    // A full buffer without a CR LF stops reading; the bytes stay buffered for the
                    // next call.
                    if (bufferLength == bufferSize) {
                        break;
                    }
                    // A zero-byte read while available() reported data is taken as a closed
                    // connection.
                    if (bytesRead == 0) {
                        close();
                        return null;
                    }
                    avail = input.available();
                }
                // Nothing unread remains, so there is no line to return.
                if (readPos == bufferLength) {
                    return null;
                }
                needMoreData = false;
            }
            return extractLine();
        } catch (Exception e) {
            // Any stream exception yields null without changing connected.
            line = null;
        }
        return line;
    }

    private String extractLine() {
        String result = null;
        // Stops one short of bufferLength so buffer[i + 1] stays in range. For example, with
        // "ab\r\ncd" buffered from readPos 0, the match at i = 2 returns "ab" and leaves readPos
        // at 4; the next call finds no CR LF and moves "cd" to the front, leaving bufferLength 2.
        for (int i = readPos; i < bufferLength - 1; i++) {
            if (buffer[i] == '\r' && buffer[i + 1] == '\n') {
                result = decodeLine(buffer, encoding, readPos, i - readPos);
                readPos = i + 2;
                // Once everything is consumed both indexes return to 0, so the next read fills
                // from the start of buffer.
                if (readPos == bufferLength) {
                    readPos = 0;
                    bufferLength = 0;
                }
                needMoreData = false;
                break;
            }
        }
        if (result == null) {
            // no complete line yet: move the unread bytes to the start of the buffer
            for (int j = readPos; j < bufferLength; j++) {
                buffer[j - readPos] = buffer[j];
            }
            bufferLength -= readPos;
            readPos = 0;
            needMoreData = true;
        }
        return result;
    }

    /**
     * Text appended while not connected stays pending, but connect discards it. Returns the write
     * error text or null.
     */
    public final String sendText(String text) {
        synchronized (lock) {
            if (pendingText == null) {
                pendingText = text;
            } else {
                pendingText = new StringBuffer().append(pendingText).append(text).toString();
            }
        }
        return flushPending();
    }

    /**
     * Writes the bytes as given, without encoding or pendingText; when not connected they are
     * dropped and null is returned.
     */
    public final String sendBytes(byte[] data) {
        if (connected) {
            try {
                output.write(data);
                output.flush();
                bytesSent += data.length;
            } catch (Exception e) {
                String error = new StringBuffer().append(Labels.getString(Labels.WRITE_ERROR)).append(": ").toString();
                error = new StringBuffer().append(error).append(e.toString()).toString();
                lastError = error;
                connected = false;
                return error;
            }
        }
        return null;
    }

    /**
     * True when unread bytes are already buffered or the stream reports any available; checkCount
     * counts every call.
     */
    public final boolean hasData() {
        checkCount++;
        if (readPos != bufferLength) {
            return true;
        }
        try {
            int avail = input.available();
            // probeState is static, so only the first check made by any client since the last
            // reset is recorded.
            if (probeState == 0) {
                if (avail == 10240) {
                    probeState = 1;
                } else {
                    probeState = -1;
                }
            }
            return avail > 0;
        } catch (Exception e) {
            // A failing available() marks the client disconnected and reports no data.
            lastError = new StringBuffer().append("Exception: ").append(e.toString()).toString();
            connected = false;
            return connected;
        }
    }

    /**
     * UTF-8 goes through the lenient decoder below, which turns malformed bytes into "?"; other
     * encodings use the String constructor, falling back to the platform default when the name is
     * unsupported.
     */
    private static String decodeLine(byte[] data, String enc, int start, int len) {
        String result;
        if (enc.equals("UTF-8")) {
            try {
                result = decodeUtf8(data, start, len, true);
            } catch (UTFDataFormatException e) {
                result = new String(data, start, len);
            }
        } else {
            try {
                result = new String(data, start, len, enc);
            } catch (UnsupportedEncodingException e) {
                result = new String(data, start, len);
            }
        }
        return result;
    }

    public static byte[] encodeUtf8(String text) {
        return encodeString(text, "UTF-8", false);
    }

    public static byte[] encode(String text) {
        return encodeString(text, encoding, forceUtf8);
    }

    private static byte[] encodeString(String text, String enc, boolean forceUtf8Mode) {
        byte[] result;
        // forceUtf8Mode overrides whatever encoding was passed in.
        if (forceUtf8Mode) {
            enc = "UTF-8";
        }
        if (enc.equals("UTF-8")) {
            result = encodeUtf8Bytes(text);
        } else {
            try {
                result = text.getBytes(enc);
            } catch (UnsupportedEncodingException e) {
                result = text.getBytes();
            }
        }
        return result;
    }

    // modified UTF-8: the NUL character is written as two bytes
    private static byte[] encodeUtf8Bytes(String text) {
        // Characters 1 to 127 take one byte, 0 and 128 to 2047 two bytes, the rest three. Each
        // half of a surrogate pair is encoded on its own as three bytes. For example, "é" (233)
        // becomes 192|3 and 128|41, that is C3 A9.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == 0 || c >= 128) {
                if (c == 0 || (c >= 128 && c < 2048)) {
                    baos.write((byte) (192 | ((c >> 6) & 31)));
                    baos.write((byte) (128 | (c & 63)));
                    i++;
                } else {
                    baos.write((byte) (224 | ((c >> 12) & 15)));
                    baos.write((byte) (128 | ((c >> 6) & 63)));
                    baos.write((byte) (128 | (c & 63)));
                    i++;
                }
            } else {
                // write(int) keeps only the low 8 bits, which here hold the whole character.
                baos.write(c);
                i++;
            }
        }
        return baos.toByteArray();
    }

    /**
     * With lenient set, a bad continuation byte gives "?" and the index steps back so that byte is
     * read again as the start of a group: C3 41 decodes to "?A". Lead bytes F0 to FF and stray
     * continuation bytes give "?" and are skipped. A group cut off by the end of the array ends
     * decoding with "?" instead of throwing.
     */
    private static String decodeUtf8(byte[] data, int off, int len, boolean lenient) throws UTFDataFormatException {
        StringBuffer sb = new StringBuffer();
        try {
            int i = off;
            while (i < off + len) {
                byte b1 = data[i];
                if ((b1 & 128) == 0) {
                    // The high bit is clear, so the signed byte converts to the same char.
                    sb.append((char) b1);
                } else if ((b1 & 224) == 192) {
                    i++;
                    byte b2 = data[i];
                    if ((b2 & 192) == 128) {
                        sb.append((char) ((31 & b1) << 6 | (b2 & 63)));
                    } else if (lenient) {
                        sb.append("?");
                        i--;
                    } else {
                        throw new UTFDataFormatException("Illegal 2-byte group");
                    }
                } else if ((b1 & 240) == 224) {
                    i++;
                    byte b2 = data[i];
                    i++;
                    byte b3 = data[i];
                    if ((b2 & 192) == 128 && (b3 & 192) == 128) {
                        sb.append((char) ((15 & b1) << 12 | (63 & b2) << 6 | (b3 & 63)));
                    } else if (lenient) {
                        sb.append("?");
                        i -= 2;
                    } else {
                        throw new UTFDataFormatException("Illegal 3-byte group");
                    }
                } else if ((b1 & 240) == 240 || (b1 & 192) == 128) {
                    if (lenient) {
                        sb.append("?");
                    } else {
                        throw new UTFDataFormatException("Illegal first byte of a group");
                    }
                }
                i++;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            if (lenient) {
                sb.append("?");
            } else {
                throw new UTFDataFormatException("Unexpected EOF");
            }
        }
        return sb.toString();
    }

    /**
     * Reads until the stream ends, a read returns nothing, or cancel is called, and returns the
     * bytes after the first blank line (CR LF CR LF), or null on cancel or error. Until that blank
     * line is found, reads append to buffer; afterwards each read lands at index 0 and is copied
     * straight out.
     */
    public final byte[] readBody() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int totalBytes = 0;
        int headerEnd = -1;
        byte[] body = null;
        // cancel only stops a readBody already running, as each call clears the flag first.
        cancelled = false;
        try {
            while (!cancelled) {
                // If the header fills buffer with no blank line, this asks for zero bytes, gets 0,
                // and ends the loop with an empty body.
                int bytesRead = input.read(buffer, totalBytes, bufferSize - totalBytes);
                if (bytesRead <= 0) {
                    break;
                }
                if (headerEnd == -1) {
                    headerEnd = findHeaderEnd(buffer, totalBytes, totalBytes + bytesRead);
                    totalBytes += bytesRead;
                    if (headerEnd != -1) {
                        // For example, a first read of "HTTP\r\n\r\nXY" gives headerEnd 8 and
                        // writes the 2 bytes "XY".
                        baos.write(buffer, headerEnd, totalBytes - headerEnd);
                        totalBytes = 0;
                    }
                } else {
                    baos.write(buffer, totalBytes, bytesRead);
                    totalBytes = 0;
                }
            }
            body = baos.toByteArray();
        } catch (Exception e) {
            body = null;
        }
        // A cancel during a blocking read takes effect once that read returns, and the collected
        // bytes are discarded.
        if (cancelled) {
            body = null;
        }
        cancelled = false;
        return body;
    }

    // returns the index just past the first CR LF CR LF before end, the end of the data read, or -1
    private static int findHeaderEnd(byte[] data, int totalBytes, int end) {
        // Starting up to 4 bytes before the new data finds a blank line split across two reads.
        int start = totalBytes - 4;
        if (start < 0) {
            start = 0;
        }
        int i = start;
        // i stops at end - 4 so data[i + 3] stays within the bytes read.
        while (i <= end - 4) {
            if (data[i] != '\r' || data[i + 1] != '\n') {
                i++;
            } else if (data[i + 2] == '\r' && data[i + 3] == '\n') {
                return i + 4;
            } else {
                i++;
            }
        }
        return -1;
    }

    // ---- Class lifecycle ----
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ac");
    }
    /**
     * Clears the shared statics, so the next hasData probes again and encoding must be set by a
     * new constructor.
     */
    public static void staticSuperCleaningRoutine() {
        encoding = null;
        forceUtf8 = false;
        probeState = 0;
    }
}
