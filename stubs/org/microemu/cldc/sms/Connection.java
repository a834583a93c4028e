/*
 * Stand-in for the SMS radio, which MicroEmulator 2.0.4 and this machine lack. MicroEmulator's
 * Connector opens "sms://..." with the class org.microemu.cldc.sms.Connection (a
 * ConnectionImplementation); this one answers with a MessageConnection that writes every sent
 * message to the outbox file instead of a radio: one line per message, the number, a tab, and the
 * text with backslash, CR and LF written as \\, \r and \n, in UTF-8. The file is named by the
 * system property sms.outbox, default ~/.microemulator/sms-outbox.txt.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    private static final String PREFIX = "sms://";

    private String address;

    private boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (!name.startsWith(PREFIX)) {
            throw new IllegalArgumentException("not an sms URL: " + name);
        }
        address = name;
        return this;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("message type not supported: " + type);
        }
        SmsTextMessage msg = new SmsTextMessage();
        msg.setAddress(address);
        return msg;
    }

    /**
     * A message whose address holds no number is refused, as the network refuses it.
     */
    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        // A null message also ends here, as IllegalArgumentException, where JSR-120 specifies
        // NullPointerException.
        if (!(msg instanceof TextMessage)) {
            throw new IllegalArgumentException("only text messages are sent");
        }
        String number = numberOf(msg.getAddress());
        if (number.length() == 0) {
            throw new IOException("no recipient number");
        }
        // JSR-120 refuses a payload longer than the protocol allows with IllegalArgumentException;
        // this stub has no length check.
        String text = ((TextMessage) msg).getPayloadText();
        write(number + "\t" + escape(text == null ? "" : text) + "\n");
        System.out.println("sms to " + number + ": " + text);
    }

    public void close() throws IOException {
        closed = true;
    }

    // "sms://+123:5000" gives "+123"; null or "sms://" give ""
    private static String numberOf(String address) {
        if (address == null || !address.startsWith(PREFIX)) {
            return "";
        }
        String number = address.substring(PREFIX.length());
        int port = number.indexOf(':');
        if (port >= 0) {
            number = number.substring(0, port);
        }
        return number.trim();
    }

    private static String escape(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static File outbox() {
        String name = System.getProperty("sms.outbox");
        if (name != null && name.length() > 0) {
            return new File(name);
        }
        return new File(new File(System.getProperty("user.home"), ".microemulator"), "sms-outbox.txt");
    }

    private static synchronized void write(String line) throws IOException {
        File file = outbox();
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        OutputStream out = new FileOutputStream(file, true);
        try {
            out.write(line.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static final class SmsTextMessage implements TextMessage {

        private String address;

        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
