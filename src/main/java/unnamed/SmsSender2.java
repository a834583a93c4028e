package unnamed;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import calrarel.CalraRel;
import calrarel.io.FakeConnector;

/**
 * An alternative class for sending sms messages. It simply sends the message in
 * another thread and populates a class member with the result of the operation.
 */
public final class SmsSender2
extends Thread
{
    /**
     * Registers the class with CalraRel under the same key as staticClinitSuperClone().
     */
    static
    {
        CalraRel.classLoaded("y");
    }

    public SmsSender2(final String phone, final String text, final String note)
    {
        this.phone = phone;
        this.text  = text;
        this.note  = note;
        this.done  = false;
    } /* ctor */    
    
    // Outputs
    public boolean sent = false;
    
    public volatile boolean done = false;       // this boolean informs (when set to <b>true</b>) 
                                // the consumer class that
                                // the outcome of the message is ready.
    
    public String errorText; // text of error that occured

    public final void run()
    {
        // Cleared first so that a rerun reports nothing ready until this run's outcome is written.
        done = false;
        
        MessageConnection conn = null;
        try
        {
            conn = (MessageConnection)FakeConnector.open("sms://" + phone);
            final TextMessage msg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(text);
            conn.send(msg);
            sent = true;
        }
        catch (final Exception e)
        {
            sent = false;
          
            // Invalid arguments leave no error text.
            if (!(e instanceof IllegalArgumentException))
            {
                final String detail = buildDetailHtml();  // html detail of message
                errorText = Labels.getString(Labels.SMS_ERROR) + detail;
            }
        } /* catch */
        finally
        {
            if (conn != null)
            {
                try
                {
                    conn.close();
                }
                catch (final Exception e)
                {
                    // the message's outcome is already kept in sent and errorText
                }
            }
        }
        
        // Written last, after sent and errorText; consumers should read those only once this is
        // true.
        done = true;
        
    } /* SmsSender2.run() */
    
    private final String buildDetailHtml()
    {
        String detail = "";
        // Without a note the detail is empty and the phone number is not shown either.
        if (null != this.note)
            detail += "<br>" + 
                        StringUtil.replaceAll(
                            StringUtil.replaceAll(Labels.getString(Labels.SMS_TEMPLATE), "<text>",  "<p font=\"1\">" + this.note + "</p>"),
                            "<phone>", "<p font=\"1\">" + this.phone + "</p>");
        return detail;
    }

    /** Generates a simple report. */
    public final String describe()
    {
        final String detail = buildDetailHtml();  // html detail of message
        return Labels.getString(Labels.SMS_TITLE) + detail;
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("y");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
    
    //
    // Privates fields
    //
    private String phone;   // Phone number
    private String text;    // Text to send
    private String note;    // Note
    
} /* SmsSender2 class */
