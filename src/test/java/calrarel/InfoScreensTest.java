/*
 * Covers the about and traffic StatsCanvas screens and the traffic counters that hosted
 * connections feed. A socket opened through FakeConnector to a local ServerSocket sends 5 bytes
 * and receives 3. Those counts must appear in the session and total counters at row 1 and on the
 * traffic screen. Resetting the traffic must clear only the totals, and the totals are then read
 * back from the "__/traf" record store.
 */
package calrarel;

import static calrarel.Emulator.command;
import static calrarel.Emulator.current;
import static calrarel.Emulator.display;
import static calrarel.Emulator.field;
import static calrarel.Emulator.waitFor;
import static calrarel.Emulator.waitForCurrent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.List;

import org.junit.Test;

import calrarel.io.FakeConnector;
import calrarel.util.RecordArrayStore;
import calrarel.util.StatsCanvas;
import calrarel.util.TrafficLines;

/**
 * About and traffic screens, and the traffic counters that hosted connections feed.
 */
public class InfoScreensTest {

    @Test
    public void aboutScreenShowsAndAnyKeyReturnsToTheList() throws Exception {
        Emulator.start();
        List list = field("midletList");
        command("aboutCommand");
        waitFor(() -> current() instanceof StatsCanvas);
        assertEquals("CalraRel", TrafficLines.of((StatsCanvas) current())[0]);
        // Any key, here code 49, leaves the about screen for the list.
        display().keyPressed(49);
        waitForCurrent(list);
    }

    @Test
    public void socketTrafficIsCountedShownAndTotalsAreResetAndStored() throws Exception {
        Emulator.start();
        List list = field("midletList");
        // Port 0 lets the system choose a free port.
        try (ServerSocket server = new ServerSocket(0)) {
            StreamConnection conn = (StreamConnection) FakeConnector.open(
                    "socket://localhost:" + server.getLocalPort(), Connector.READ_WRITE);
            try (Socket peer = server.accept()) {
                OutputStream out = conn.openOutputStream();
                out.write(new byte[]{1, 2, 3, 4, 5});
                out.flush();
                peer.getOutputStream().write(new byte[]{7, 8, 9});
                InputStream in = conn.openInputStream();
                byte[] buf = new byte[3];
                int got = 0;
                // A read may return fewer bytes than asked for, so it loops until all three have
                // arrived.
                while (got < 3) {
                    got += in.read(buf, got, 3 - got);
                }
            }
            conn.close();
        }
        // Row 1 holds the socket counts: column 0 is bytes sent (5), column 1 is bytes received
        // (3).
        assertEquals(5, CalraRel.sessionTrafCounters[1][0]);
        assertEquals(3, CalraRel.sessionTrafCounters[1][1]);
        assertEquals(5, CalraRel.totalTrafCounters[1][0]);

        command("trafficCommand");
        waitFor(() -> current() instanceof StatsCanvas);
        String[] lines = TrafficLines.of((StatsCanvas) current());
        assertEquals("Сокеты:", lines[4]);
        // The socket line ends with sent / received, here "5 / 3".
        assertTrue(lines[5], lines[5].endsWith("5 / 3"));
        display().keyPressed(49);
        waitForCurrent(list);

        command("resetTrafficCommand");
        // The reset is not done by the time command returns, so the test waits for the total to
        // reach zero.
        waitFor(() -> CalraRel.totalTrafCounters[1][0] == 0);
        assertEquals("session counters keep counting", 5, CalraRel.sessionTrafCounters[1][0]);
        // Adds 11 to row 0, column 1. After showList the stored totals must contain it.
        CalraRel.updateTraf(0, 1, 11);
        CalraRel.calraRel.showList();
        RecordArrayStore store = new RecordArrayStore(6);
        store.open("__/traf");
        // The live totals are swapped for a zeroed array so that load fills fresh values, then
        // restored so later tests see the launcher's counters.
        int[][] before = CalraRel.totalTrafCounters;
        CalraRel.totalTrafCounters = new int[3][2];
        store.load(0, CalraRel.calraRel);
        assertEquals("totals read back as the next start does", 11, CalraRel.totalTrafCounters[0][1]);
        assertEquals(0, CalraRel.totalTrafCounters[1][0]);
        CalraRel.totalTrafCounters = before;
    }
}
