/*
 * A thread that sends one text message to a phone number through a message connection and records
 * the outcome for a caller that polls it. After run, finished is true and sent tells whether send
 * returned normally. On a failure other than IllegalArgumentException, errorText holds the error
 * label followed by details formatted from the template.
 */
package unnamed;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import calrarel.CalraRel;
import calrarel.io.FakeConnector;

public final class SmsSender extends Thread {
    private String address;
    private String message;
    private String details;
    public boolean sent = false;
    /**
     * Volatile so that a thread polling for completion sees the write made at the end of run.
     */
    public volatile boolean finished = false;
    public String errorText;

    static {
        CalraRel.classLoaded("eq");
    }

    public SmsSender( String phone, String text, String details ) {
        address = phone;
        message = text;
        this.details = details;
        finished = false;
    }

    public final void run() {
        finished = false;
        MessageConnection messageConnection = null;
        try {
            messageConnection = (MessageConnection) FakeConnector.open( "sms://" + address );
            TextMessage textMessage = (TextMessage) messageConnection.newMessage( "text" );
            textMessage.setPayloadText( message );
            messageConnection.send( textMessage );
            sent = true;
        } catch( Exception e ) {
            sent = false;
            // An IllegalArgumentException leaves errorText as it was, so the caller sees sent
            // false without a new message.
            if( !( e instanceof IllegalArgumentException ) ) {
                String detailsHtml = buildDetailsHtml();
                errorText = Labels.getString( Labels.SMS_ERROR ) + detailsHtml;
            }
        } finally {
            if( messageConnection != null ) {
                try {
                    messageConnection.close();
                } catch( Exception e ) {
                    // the message's outcome is already kept in sent and errorText
                }
            }
        }
        finished = true;
    }

    /**
     * Returns "" when details is null. Otherwise the template's <text> and <phone> are filled with
     * details and the address, each wrapped in a font 1 paragraph, and the result follows a line
     * break.
     */
    private String buildDetailsHtml() {
        String detailsHtml = "";
        if( details != null ) {
            String smsTemplate = Labels.getString( Labels.SMS_TEMPLATE );
            smsTemplate = StringUtil.replaceAll( smsTemplate, "<text>", "<p font=\"1\">" + details + "</p>" );
            detailsHtml = "<br>" + StringUtil.replaceAll( smsTemplate, "<phone>", "<p font=\"1\">" + address + "</p>" );
        }
        return detailsHtml;
    }

    public final String getDescription() {
        String detailsHtml = buildDetailsHtml();
        return Labels.getString( Labels.SMS_TITLE ) + detailsHtml;
    }


    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("eq");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
