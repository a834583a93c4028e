/*
 * Stand-in for javax.wireless.messaging.MessageConnection of the Wireless Messaging API
 * (JSR-120), which MicroEmulator 2.0.4 does not have: the members the hosted midlet's SMS senders
 * need. Connector.open("sms://...") answers it with org.microemu.cldc.sms.Connection.
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    /** The type of newMessage for a TextMessage. */
    String TEXT_MESSAGE = "text";

    /**
     * Returns a message of the given type, addressed to the connection's recipient.
     *
     * @throws IllegalArgumentException for a type other than TEXT_MESSAGE
     */
    Message newMessage(String type);

    /**
     * Sends the message.
     *
     * @throws IOException when the network refuses it, as for a message without a recipient
     * @throws IllegalArgumentException for a message this connection cannot send
     */
    void send(Message msg) throws IOException, InterruptedIOException;
}
