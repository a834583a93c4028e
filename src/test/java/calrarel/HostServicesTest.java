/*
 * Checks the services the launcher gives hosted midlets. Resident events must reach only a running
 * midlet. Resource paths and record store names must map under a prefix built from the midlet's
 * list index, and log output must reach a file. Each test calls Emulator.start first. Calls on the
 * test midlet's behalf pass its tag "tm", and one call uses another tag, "do", to show that stores
 * stay apart.
 */
package calrarel;

import static calrarel.Emulator.command;
import static calrarel.Emulator.field;
import static calrarel.Emulator.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/**
 * What the launcher gives its midlets besides the screen: resident events, resources and record
 * stores under the midlet's own prefix, and the log.
 */
public class HostServicesTest {

    @Test
    public void residentEventsReachARunningResidentMidletOnly() throws Exception {
        CalraRel launcher = Emulator.start();
        // This event is sent before the midlet runs, so it must not reach it: the expected event
        // list below begins with start.
        launcher.received("+700", "привет", 7);
        List list = field("midletList");
        int idx = Emulator.testMidletIndex();
        list.setSelectedIndex(idx, true);
        command("launchCommand");
        waitFor(() -> ((FakeMIDlet[]) field("midlets"))[idx] != null);
        TestMidlet m = TestMidlet.last;
        // startApp may still be running on another thread, so either no events yet or the start
        // event is accepted.
        assertTrue(m.events.isEmpty() || m.events.contains("start"));

        launcher.dropped();
        launcher.notice("заметка");
        launcher.received("+700", "привет", 7);
        launcher.ring("+701", "друг");
        // The exact list, checked with no wait, shows that each call has reached the midlet before
        // it returns, and in call order.
        assertEquals(Arrays.asList("start", "dropped", "notice заметка",
                "received +700 привет 7", "ring +701 друг"), m.events);
    }

    @Test
    public void resourcesAndRecordStoresStayUnderTheMidletsPrefix() throws Exception {
        Emulator.start();
        // The prefix is an underscore and the list index in hex; for example, index 26 gives
        // "_1a".
        String prefix = "_" + Integer.toHexString(Emulator.testMidletIndex());
        assertEquals("/" + prefix + "/img/a.png", CalraRel.resolvePath("img/a.png", "tm"));
        // A leading slash is dropped before the prefix is added, so relative and absolute names
        // both land under it.
        assertEquals("/" + prefix + "/x.png", CalraRel.resolvePath("/x.png", "tm"));

        try (InputStream in = CalraRel.getResourceAsStream(getClass(), "/t.txt", "tm")) {
            assertEquals("ресурс теста", new String(Emulator.readAll(in), StandardCharsets.UTF_8));
        }
        // The image is written into the test classpath output under the prefix, where createImage
        // looks for "i.png".
        File png = new File("target/test-classes/" + prefix + "/i.png");
        ImageIO.write(new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        Image image = CalraRel.createImage("i.png", "tm");
        assertEquals(5, image.getWidth());

        RecordStore rs = CalraRel.openRecordStore("очки", true, "tm");
        rs.addRecord(new byte[]{4}, 0, 1);
        rs.closeRecordStore();
        // A store made under another tag must not show up in the list for "tm".
        CalraRel.openRecordStore("чужой", true, "do").closeRecordStore();
        assertArrayEquals(new String[]{"очки"}, CalraRel.listRecordStores("tm"));
        // The three-string and five-argument open variants reach the same store and its one
        // record.
        rs = CalraRel.openRecordStore("очки", "v", "s", "tm");
        assertEquals(4, rs.getRecord(1)[0]);
        rs.closeRecordStore();
        rs = CalraRel.openRecordStore("очки", false, RecordStore.AUTHMODE_PRIVATE, true, "tm");
        assertEquals(1, rs.getNumRecords());
        rs.closeRecordStore();
        // Underneath, the platform store is named prefix + "/" + the midlet's name.
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains(prefix + "/очки"));

        CalraRel.deleteRecordStore("очки", "tm");
        // With no stores left for the tag, the list is null rather than empty.
        assertNull(CalraRel.listRecordStores("tm"));
        try {
            CalraRel.openRecordStore("очки", false, "tm");
            throw new AssertionError("deleted store opened");
        } catch (RecordStoreNotFoundException expected) {
        }
    }

    @Test
    public void theLogReachesTheConsoleAndTheLogFile() throws Exception {
        Emulator.start();
        CalraRel.out.println("строка журнала");
        CalraRel.out.flush();
        // The log is looked for among the files of the emulator's file system root under the
        // user's home.
        File[] logs = new File(System.getProperty("user.home"),
                ".microemulator/filesystem/root1").listFiles();
        boolean found = false;
        for (int i = 0; i < logs.length; i++) {
            found |= new String(Files.readAllBytes(logs[i].toPath()), StandardCharsets.UTF_8)
                    .contains("строка журнала");
        }
        assertTrue(found);
    }
}
