package misc;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * The launcher's log: what is printed goes to the given stream and to the file at the given
 * file:// URL. When the file cannot be opened, the log goes to the stream alone.
 */
public class LogPrintStream extends PrintStream {

    public LogPrintStream(PrintStream console, String fileUrl) {
        super(new Tee(console, openFile(fileUrl)));
    }

    private static OutputStream openFile(String fileUrl) {
        try {
            FileConnection file = (FileConnection) Connector.open(fileUrl, Connector.READ_WRITE);
            if (!file.exists()) {
                file.create();
            }
            // Opening at fileSize appends to an existing log instead of overwriting it.
            return file.openOutputStream(file.fileSize());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Writes each byte to the console and, while it can, to the file.
     */
    private static class Tee extends OutputStream {

        private final PrintStream console;

        private OutputStream file;

        Tee(PrintStream console, OutputStream file) {
            this.console = console;
            this.file = file;
        }

        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            console.write(b, off, len);
            if (file != null) {
                try {
                    file.write(b, off, len);
                    // Flushed on every write, so the file holds the log up to the last line
                    // written.
                    file.flush();
                } catch (IOException ex) {
                    // After the first write failure the file is dropped and only the console gets
                    // output.
                    file = null;
                }
            }
        }

        public void flush() throws IOException {
            // The file needs no flush here; each write already flushes it.
            console.flush();
        }

        public void close() throws IOException {
            if (file != null) {
                file.close();
                file = null;
            }
        }
    }
}
