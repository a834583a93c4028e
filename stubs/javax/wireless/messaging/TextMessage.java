/*
 * Stand-in for javax.wireless.messaging.TextMessage of the Wireless Messaging API (JSR-120),
 * which MicroEmulator 2.0.4 does not have: the members the hosted midlet's SMS senders need.
 */
package javax.wireless.messaging;

/**
 * A message whose payload is text.
 */
public interface TextMessage extends Message {

    String getPayloadText();

    void setPayloadText(String data);
}
