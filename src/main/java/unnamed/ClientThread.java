/*
 * Runs a line client over a SocketClient. open() connects and creates both queues, then start()
 * runs a loop that every 500 ms moves incoming lines into pendingLines until requestStop() is
 * seen. Other threads read lines with poll() or hasPending() and queue lines with send(). Queued
 * lines go out only when a caller invokes flushOutgoing(), which adds CRLF to each. Each queue is
 * locked on its own Vector, and a write error stores its text in lastError and drops the
 * connection.
 */
package unnamed;

import java.util.Vector;

import galaxy.Midlet;

import calrarel.CalraRel;

public final class ClientThread extends Thread {
    private SocketClient connection;
    private volatile boolean stopRequested;
    public String lastError;
    private Vector pendingLines;
    private Vector outgoingLines;

    static {
        CalraRel.classLoaded("cf");
    }

    /**
     * Connects to the line server at host:port (a socket, see SocketClient); bufferSize bounds one
     * incoming line. Must be called before start(); the queues created here are what the null
     * checks elsewhere guard against.
     */
    public final boolean open(String host, String port, int bufferSize) {
        this.pendingLines = new Vector();
        this.outgoingLines = new Vector();
        this.connection = new SocketClient("UTF-8", bufferSize);
        this.lastError = this.connection.connect(host, port);
        return this.connection.connected;
    }

    private void closeConnection() {
        if (this.connection != null) {
            this.connection.close();
            this.connection = null;
            // The flag is reset together with the connection, and run() returns right after
            // calling this on a stop request.
            this.stopRequested = false;
        }
    }

    public final String poll() {
        if (this.pendingLines == null) {
            return null;
        }
        synchronized (this.pendingLines) {
            if (this.pendingLines.isEmpty()) {
                return null;
            }
            String line = (String) this.pendingLines.firstElement();
            // Lines come out in arrival order because the oldest sits at index 0; null means
            // nothing is queued or open() has not run.
            this.pendingLines.removeElementAt(0);
            return line;
        }
    }

    private void enqueue(String line) {
        if (this.pendingLines == null) {
            return;
        }
        synchronized (this.pendingLines) {
            this.pendingLines.addElement(line);
        }
    }

    public final boolean hasPending() {
        if (this.pendingLines == null) {
            return false;
        }
        boolean result;
        synchronized (this.pendingLines) {
            result = !this.pendingLines.isEmpty();
        }
        return result;
    }

    public final void send(String line) {
        if (this.outgoingLines == null) {
            return;
        }
        synchronized (this.outgoingLines) {
            this.outgoingLines.addElement(line);
            Midlet.sout(new StringBuffer().append("client: ").append(line).toString());
        }
    }

    private String readLine() {
        String line = null;
        // a failed send on a caller's thread may set connection to null meanwhile
        SocketClient connection = this.connection;
        if (connection != null && connection.hasData()) {
            line = connection.readLine();
        }
        return line;
    }

    private void writeLine(String line) {
        if (this.connection == null) {
            return;
        }
        String result;
        // A non-null result from write is treated as an error text: it is kept in lastError and
        // the connection is closed.
        if ((result = this.connection.sendText(line)) != null) {
            this.lastError = result;
            closeConnection();
        }
    }

    private void pump() {
        if (this.connection == null) {
            return;
        }
        String line;
        // Drains every line the socket has ready on this tick and stops at the first null, which
        // readLine gives when no data waits or the connection is gone.
        while ((line = readLine()) != null) {
            enqueue(line);
        }
    }

    public final void flushOutgoing() {
        // Needs open() first, since outgoingLines is created there. The lock is held for the whole
        // drain, so send() on other threads waits. Each line is removed after writeLine returns,
        // so once a failed write closes the connection, the remaining lines are removed unsent.
        synchronized (this.outgoingLines) {
            while (!this.outgoingLines.isEmpty()) {
                writeLine(new StringBuffer().append((String) this.outgoingLines.firstElement()).append("\r\n").toString());
                this.outgoingLines.removeElementAt(0);
            }
        }
    }

    public final void run() {
        while (true) {
            StringUtil.sleep(500L);
            if (this.stopRequested) {
                closeConnection();
                return;
            }
            pump();
        }
    }

    public final boolean isReady() {
        if (this.connection == null) {
            return false;
        }
        return this.connection.connected;
    }

    public final void requestStop() {
        // The loop sees this volatile flag within about one 500 ms sleep and then closes the
        // connection.
        this.stopRequested = true;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cf");
    }

    public static void staticSuperCleaningRoutine() {}
}
