package unnamed;

import static calrarel.Emulator.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.Emulator;

/**
 * Both SMS senders against the stand-in radio (stubs/org/microemu/cldc/sms), which writes each
 * sent message to the outbox file as its number, a tab and its text, and refuses one without a
 * number.
 */
public class SmsTest {

    private static final int UP = -1, DOWN = -2, FIRE = -5;

    private static File outbox;

    @BeforeClass
    public static void launch() throws Exception {
        outbox = File.createTempFile("sms-outbox", ".txt");
        System.setProperty("sms.outbox", outbox.getPath());
        Browse.launch();
    }

    @Before
    public void emptyOutbox() {
        // Deleting the file, rather than emptying it, makes outboxText give "" until the next
        // send.
        outbox.delete();
    }

    private static String outboxText() throws Exception {
        // A missing file means nothing was sent.
        return outbox.exists() ? new String(Files.readAllBytes(outbox.toPath()), "UTF-8") : "";
    }

    /**
     * On the SMS page of each family, reached from the start page: the button without a number is
     * refused by the radio, the one with a number sends its code with its extra text.
     */
    @Test
    public void smsButtonsOfBothFamiliesSendTheirCodeAndOneWithoutANumberIsRefused() throws Exception {
        Browse.reset();
        Browse.follow(Browse.root, "sms.php");
        firesBothButtonsAndOnlyTheFirstSends("+70001234567\tPAY 42\n");
        // Cleared between the families, so the second check sees only family B's send.
        outbox.delete();
        Browse.openFamilyB("browser_bsms");
        firesBothButtonsAndOnlyTheFirstSends("+70007654321\tPAYB 7\n");
    }

    // the page's first button is focused: down to the one without a number, fire, up, and fire
    private static void firesBothButtonsAndOnlyTheFirstSends(String sent) throws Exception {
        // The button without a number is fired first. The outbox must then hold only the second
        // fire's message.
        key(DOWN);
        key(FIRE);
        key(UP);
        key(FIRE);
        // The send runs on the sender's thread. Wait for text in the file before comparing.
        Emulator.waitFor(() -> outboxText().length() > 0);
        assertEquals(sent, outboxText());
    }

    @Test
    public void bothSendersSendOnTheirThreadAndReportSent() throws Exception {
        SmsSender sender = new SmsSender("+70001", "code 1", "note");
        sender.start();
        // The join waits at most 5 s. A sender still running shows up as a failed finished or done
        // assertion.
        sender.join(5000);
        assertTrue(sender.finished);
        assertTrue(sender.sent);
        assertNull(sender.errorText);
        SmsSender2 sender2 = new SmsSender2("+70002", "код 2", null);
        sender2.start();
        sender2.join(5000);
        assertTrue(sender2.done);
        assertTrue(sender2.sent);
        assertNull(sender2.errorText);
        // One line per send, in send order. The Cyrillic text comes back intact as UTF-8.
        assertEquals("+70001\tcode 1\n+70002\tкод 2\n", outboxText());
    }

    @Test
    public void aSendTheRadioRefusesGivesTheErrorTextWithTheNoteAndNumber() throws Exception {
        String error = Labels.getString(Labels.SMS_ERROR);
        // no number: the radio refuses the message
        SmsSender sender = new SmsSender("", "code", "Топливо");
        sender.start();
        sender.join(5000);
        assertTrue(sender.finished);
        assertFalse(sender.sent);
        // The number part is empty because no number was given.
        assertEquals(error + "<br>Текст <p font=\"1\">Топливо</p> на номер <p font=\"1\"></p>",
                sender.errorText);
        // without a note the error text has no details
        SmsSender2 sender2 = new SmsSender2("", "code", null);
        sender2.start();
        sender2.join(5000);
        assertTrue(sender2.done);
        assertFalse(sender2.sent);
        assertEquals(error, sender2.errorText);
        SmsSender2 noted = new SmsSender2("", "code", "note");
        noted.start();
        noted.join(5000);
        assertTrue(noted.errorText.endsWith("<br>Текст <p font=\"1\">note</p> на номер <p font=\"1\"></p>"));
        // Refused sends write nothing.
        assertEquals("", outboxText());
    }
}
