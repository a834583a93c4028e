package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Emulator;

/**
 * The hosted midlet's line connections (SocketClient and its two polling threads) against the
 * stand-in server's line port, which sends back every CR LF line as it came, and its downloads,
 * read block by block through the canvas.
 */
public class NetworkTest {

    /** A server name of the code's, which the run's hosts file points at the stand-in. */
    private static final String HOST = "app.gameserver.example";

    /**
     * Kept as text because SocketClient.connect and the threads' open take the port as a string.
     */
    private static String port;

    @BeforeClass
    public static void launch() throws Exception {
        Emulator.launchHostedMidlet();
        port = String.valueOf(Emulator.linePort());
    }

    /** Polls the client as ClientThread does (hasData, then readLine) until a line comes. */
    private static String nextLine(SocketClient client) throws Exception {
        String[] line = new String[1];
        // hasData comes first as in ClientThread. readLine can give null while a line is
        // incomplete, so the wait polls again until a whole line is returned.
        Emulator.waitFor(() -> client.hasData() && (line[0] = client.readLine()) != null);
        return line[0];
    }

    @Test
    public void downloadsAtTheSameTimeEachGetTheirOwnBlocks() throws Exception {
        // long.html takes two 2048-byte blocks
        String[] files = {"pages/long.html", "pages/layout.html", "pages/long.html", "pages/form.html"};
        DownloadTask[] tasks = new DownloadTask[files.length];
        for (int i = 0; i < files.length; i++) {
            // All tasks are started before any wait, so that the four downloads overlap.
            tasks[i] = new DownloadTask();
            tasks[i].url = "http://" + HOST + "/" + files[i];
            tasks[i].start();
        }
        for (int i = 0; i < files.length; i++) {
            DownloadTask task = tasks[i];
            Emulator.waitFor(() -> task.finished);
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files", files[i])), task.takeData());
        }
    }

    @Test
    public void socketSendsQueuedTextInOneFlushAndReadsTheLinesBackOnTheTrafficCounters()
            throws Exception {
        // The counters are for the whole session and shared by all tests, so only the difference
        // is checked.
        int written = CalraRel.sessionTrafCounters[1][0];
        int read = CalraRel.sessionTrafCounters[1][1];
        SocketClient client = new SocketClient("UTF-8", 256);
        // connect returns null on success and an error text otherwise.
        assertNull(client.connect(HOST, port));
        assertTrue(client.connected);
        // two lines in one text: 5 + 2 + 6 (three Cyrillic letters) + 2 bytes in one write
        assertNull(client.sendText("hello\r\nмир\r\n"));
        assertEquals(15, client.bytesSent);
        assertEquals("hello", nextLine(client));
        assertEquals("мир", nextLine(client));
        assertEquals(15, client.bytesReceived);
        // socket traffic is the launcher's source 1: written, then read bytes
        assertEquals(15, CalraRel.sessionTrafCounters[1][0] - written);
        assertEquals(15, CalraRel.sessionTrafCounters[1][1] - read);
        client.close();
        assertFalse(client.connected);
        // text given while not connected is not written
        assertNull(client.sendText("late\r\n"));
        assertEquals(15, client.bytesSent);
    }

    @Test
    public void refusedConnectionReturnsTheErrorText() throws Exception {
        SocketClient client = new SocketClient("UTF-8", 64);
        // nothing listens on port 1
        String error = client.connect("localhost", "1");
        assertTrue(error, error.startsWith("java.net.ConnectException"));
        assertFalse(client.connected);
        ClientThread2 thread = new ClientThread2();
        // ClientThread2.open reports failure as false and keeps the text in lastError.
        assertFalse(thread.open("localhost", "1", 64));
        assertTrue(thread.lastError, thread.lastError.startsWith("java.net.ConnectException"));
        assertFalse(thread.isConnected());
    }

    @Test
    public void linesAreSplitOnCrLfAcrossReadsWhenTheBufferHoldsLessThanTheData() throws Exception {
        // 9 bytes come back into an 8-byte buffer: the first read ends inside "cde\r\n", so the
        // rest of that line is kept and completed by the next read, a CR at its end included
        SocketClient client = new SocketClient("UTF-8", 8);
        assertNull(client.connect(HOST, port));
        client.sendText("ab\r\ncde\r\n");
        assertEquals("ab", nextLine(client));
        assertEquals("cde", nextLine(client));
        client.sendText("fghijk\r\n");
        assertEquals("fghijk", nextLine(client));
        // 9 bytes of the first text plus 8 of "fghijk\r\n".
        assertEquals(17, client.bytesReceived);
        client.close();
    }

    @Test
    public void textGoesOutAsUtf8AndLinesAreDecodedInTheClientsEncoding() throws Exception {
        SocketClient utf8 = new SocketClient("UTF-8", 64);
        utf8.connect(HOST, port);
        // two- and three-byte groups; a lead byte without its follower decodes as '?'
        utf8.sendText("Ж€\r\n");
        // Ж is 2 bytes and € is 3 in UTF-8, plus CR LF: 7.
        assertEquals(7, utf8.bytesSent);
        assertEquals("Ж€", nextLine(utf8));
        utf8.sendBytes(new byte[] {(byte) 0xC3, '(', '\r', '\n'});
        // 0xC3 needs a continuation byte, and '(' is not one.
        assertEquals("?(", nextLine(utf8));
        utf8.close();

        // another encoding decodes what comes in, but what goes out is still UTF-8
        SocketClient cp1251 = new SocketClient("windows-1251", 64);
        cp1251.connect(HOST, port);
        cp1251.sendText("Да\r\n");
        // Two Cyrillic letters at 2 UTF-8 bytes each, plus CR LF: 6.
        assertEquals(6, cp1251.bytesSent);
        // The echoed UTF-8 bytes are read back as windows-1251, one character per byte.
        assertEquals(new String("Да".getBytes("UTF-8"), "windows-1251"), nextLine(cp1251));
        cp1251.sendBytes(new byte[] {(byte) 0xC4, (byte) 0xE0, '\r', '\n'});
        assertEquals("Да", nextLine(cp1251));
        cp1251.close();
    }

    @Test
    public void readHeaderReturnsTheBodyAfterTheBlankLine() throws Exception {
        // the stand-in answers an http request line on its line port and closes the connection
        SocketClient client = new SocketClient("UTF-8", 4096);
        client.connect(HOST, port);
        client.sendText("GET /index.php HTTP/1.0\r\nHost: " + HOST + "\r\n\r\n");
        byte[] body = client.readBody();
        String text = new String(body, "UTF-8");
        assertTrue(text, text.startsWith("<body>"));
        assertTrue(text, text.trim().endsWith("</body>"));
        client.close();
    }

    @Test
    public void lineReadersQueueIncomingLinesSendQueuedLinesOnFlushAndStopOnRequest()
            throws Exception {
        ClientThread2 thread2 = new ClientThread2();
        assertTrue(thread2.open(HOST, port, 256));
        thread2.start();
        thread2.queueOutgoing("первый");
        thread2.queueOutgoing("second");
        // queued lines wait for the flush: nothing comes back before it
        Thread.sleep(700);
        assertFalse(thread2.hasIncoming());
        int written = CalraRel.sessionTrafCounters[1][0];
        thread2.flushOutgoing();
        // each line goes out CR LF ended: 12 + 2 and 6 + 2 bytes
        assertEquals(22, CalraRel.sessionTrafCounters[1][0] - written);
        Emulator.waitFor(() -> thread2.hasIncoming());
        assertEquals("первый", thread2.nextIncoming());
        Emulator.waitFor(() -> thread2.hasIncoming());
        assertEquals("second", thread2.nextIncoming());
        // With the queue empty, nextIncoming gives null rather than waiting.
        assertNull(thread2.nextIncoming());
        thread2.requestStop();
        // A bounded join, so that a thread that does not stop fails the assertion instead of
        // hanging the run.
        thread2.join(2000);
        assertFalse(thread2.isAlive());
        assertFalse(thread2.isConnected());

        ClientThread thread = new ClientThread();
        assertTrue(thread.open(HOST, port, 256));
        thread.start();
        thread.send("one");
        thread.send("два");
        Thread.sleep(700);
        assertFalse(thread.hasPending());
        written = CalraRel.sessionTrafCounters[1][0];
        thread.flushOutgoing();
        // "one" is 3 + 2 bytes; "два" is 6 + 2.
        assertEquals(5 + 8, CalraRel.sessionTrafCounters[1][0] - written);
        Emulator.waitFor(() -> thread.hasPending());
        assertEquals("one", thread.poll());
        Emulator.waitFor(() -> thread.hasPending());
        assertEquals("два", thread.poll());
        thread.requestStop();
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertFalse(thread.isReady());
    }
}
