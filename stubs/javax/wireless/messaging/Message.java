/*
 * Stand-in for javax.wireless.messaging.Message of the Wireless Messaging API (JSR-120), which
 * MicroEmulator 2.0.4 does not have: the members the hosted midlet's SMS senders need.
 */
package javax.wireless.messaging;

/**
 * A message sent through a MessageConnection; its address is the "sms://" URL of the recipient.
 */
public interface Message {

    String getAddress();

    void setAddress(String address);
}
