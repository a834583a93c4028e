/*
 * Keeps one socket connection and two message queues that callers' threads and this polling thread
 * share. open must come first, because it creates both queues and the connection. The run loop
 * wakes every 500 ms and moves every line the connection has ready into the incoming queue. After
 * requestStop, the loop closes the connection and ends. Callers add lines with queueOutgoing and
 * send them on their own thread with flushOutgoing, and they take received lines with
 * nextIncoming. Each queue is guarded by synchronizing on that vector itself.
 */
package unnamed;

import galaxy.Midlet;

import java.util.Vector;

import calrarel.CalraRel;

public final class ClientThread2 extends Thread 
{
    /**
     * Set by open and cleared to null by closeConnection; both this thread and callers' threads
     * read it.
     */
    private SocketClient connection;
    /**
     * Volatile so that the polling thread sees a requestStop made on another thread.
     */
    private volatile boolean stopRequested;
    /**
     * Holds the text from connect, or the text of the last failed send.
     */
    public String lastError;
    /**
     * Received lines, oldest first; it stays null until open runs.
     */
    private Vector incoming;
    private Vector outgoing;

    static 
    {
        CalraRel.classLoaded("ai");
    }

    // Creates the queues and the connection, returns whether it is connected
    public final boolean open(String host, String port, int bufferSize)
    {
        this.incoming = new Vector();
        this.outgoing = new Vector();
        this.connection = new SocketClient("UTF-8", bufferSize);
        // lastError holds whatever connect returned, whether or not the connection succeeded.
        this.lastError = this.connection.connect(host, port);
        return this.connection.connected;
    }

    private void closeConnection()
    {
        if (this.connection != null)
        {
            this.connection.close();
            this.connection = null;
            // The flag is cleared only when a connection was actually closed.
            this.stopRequested = false;
        }
    }

    // Removes and returns the first received message, or null
    public final String nextIncoming()
    {
        // Before open the queue is null, so this returns null instead of throwing.
        if (this.incoming == null)
        {
            return null;
        }

        synchronized (this.incoming)
        {
            if (this.incoming.isEmpty())
            {
                return null;
            }

            // FIFO order: the oldest received line is handed out first.
            String result = (String) this.incoming.firstElement();
            this.incoming.removeElementAt(0);
            return result;
        }
    }

    private void addIncoming(String message)
    {
        // Without a queue the line is dropped.
        if (this.incoming == null)
        {
            return;
        }

        synchronized (this.incoming)
        {
            this.incoming.addElement(message);
        }
    }

    public final boolean hasIncoming()
    {
        if (this.incoming == null)
        {
            return false;
        }

        boolean result;
        synchronized (this.incoming)
        {
            result = !this.incoming.isEmpty();
        }
        return result;
    }

    public final void queueOutgoing(String message)
    {
        // Before open, messages are dropped without being logged.
        if (this.outgoing == null)
        {
            return;
        }

        synchronized (this.outgoing)
        {
            this.outgoing.addElement(message);
            // Each queued message is also logged with a "client: " prefix, while the queue lock is
            // held.
            StringBuffer sb = new StringBuffer();
            sb.append("client: ");
            sb.append(message);
            Midlet.sout(sb.toString());
        }
    }

    // Reads a line from the connection if data is available
    private String readResponse()
    {
        String result = null;
        // a failed send on a caller's thread may set connection to null meanwhile
        SocketClient connection = this.connection;

        if (connection != null)
        {
            // readLine is only called once hasData reports waiting input.
            if (connection.hasData())
            {
                result = connection.readLine();
            }
        }

        return result;
    }

    // Sends text; a non-null answer is an error that closes the connection
    private void sendLine(String message)
    {
        if (this.connection == null)
        {
            return;
        }

        // A null answer from sendText means the send succeeded.
        String result = this.connection.sendText(message);

        if (result != null)
        {
            this.lastError = result;
            // After this, connection is null, so later sends in the same flush return at once;
            // flushOutgoing still removes those messages from the queue.
            this.closeConnection();
        }
    }

    private void pumpResponses()
    {
        if (this.connection == null)
        {
            return;
        }

        String response = null;

        // Keeps going until readResponse returns null, so a single poll drains every line that is
        // ready.
        while (true)
        {
            response = this.readResponse();

            if (response == null)
            {
                break;
            }
            else
            {
                this.addIncoming(response);
            }
        }
    }

    // Sends all queued outgoing messages, each terminated by CRLF
    public final void flushOutgoing()
    {
        // Synchronizes on outgoing directly, so open must have run first.
        synchronized (this.outgoing)
        {
            while (!this.outgoing.isEmpty())
            {
                // Each message is removed only after its send returns, and the lock is held for
                // the whole flush, so queueOutgoing on other threads waits until the flush ends.
                String msg = (String) this.outgoing.firstElement();
                StringBuffer sb = new StringBuffer();
                sb.append(msg);
                sb.append("\r\n");
                this.sendLine(sb.toString());
                this.outgoing.removeElementAt(0);
            }
        }
    }

    // Polls the connection every 500 ms until a stop is requested
    public final void run()
    {
        while (true)
        {
            // The sleep comes before the stop check, so a stop takes effect within about 500 ms.
            StringUtil.sleep(500L);

            if (this.stopRequested)
            {
                // The connection is closed here on the polling thread, not by requestStop.
                this.closeConnection();
                return;
            }

            this.pumpResponses();
        }
    }

    public final boolean isConnected()
    {
        if (this.connection == null)
        {
            return false;
        }

        return this.connection.connected;
    }

    public final void requestStop()
    {
        // Only sets the flag; run does the closing on its next wake-up.
        this.stopRequested = true;
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("ai");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
