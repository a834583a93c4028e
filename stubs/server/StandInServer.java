/*
 * Stand-in for the game's server, which is not rebuilt: a small program that the run script
 * starts beside the emulator. It answers
 *  - http requests, as a proxy (the emulator's http.proxyHost/http.proxyPort point at it) or
 *    directly, from plain files: the URL's path under the files folder, whatever the host, so
 *    "http://app.gameserver.example/server_pics/a.png" is files/server_pics/a.png; a path ending
 *    in "/" means its index.php (the start page); with a query, "<path>/<query>" is served
 *    when it exists (so ".../get_obj_view.php?id=7" is
 *    files/services/obj_scripts/get_obj_view.php/id=7), else the path itself;
 *  - line connections on a socket (the emulator's socket connections reach it through a hosts
 *    file, -Djdk.net.hosts.file, that names 127.0.0.1 for the code's host names): every line the
 *    client ends with CR LF is sent back as it came, ended with CR LF; a connection whose first
 *    line is an http request line ("GET /x HTTP/1.0") is answered as an http request and closed;
 *  - the game's room on the room port, where the room connects: the lines of the room file
 *    (files/room, the room as the server describes it) are sent first, each ended with CR LF, and
 *    then every line the client sends is sent back as on the line port.
 *
 * Usage: java -cp target/classes server.StandInServer [files folder] [http port] [line port]
 * [room port] (defaults: stubs/server/files, 8580, 8581, 8582). Each request is logged on
 * standard output.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public final class StandInServer {

    private final File files;

    private StandInServer(File files) {
        this.files = files;
    }

    public static void main(String[] args) throws IOException {
        File files = new File(args.length > 0 ? args[0] : "stubs/server/files");
        StandInServer server = new StandInServer(files);
        server.listen(args.length > 1 ? Integer.parseInt(args[1]) : 8580, HTTP);
        server.listen(args.length > 2 ? Integer.parseInt(args[2]) : 8581, LINES);
        server.listen(args.length > 3 ? Integer.parseInt(args[3]) : 8582, ROOM);
    }

    private static final int HTTP = 0;
    private static final int LINES = 1;
    private static final int ROOM = 2;

    private void listen(final int port, final int kind) throws IOException {
        final ServerSocket serverSocket = new ServerSocket(port);
        log(new String[] {"http", "line", "room"}[kind] + " connections on port " + port + ", files in "
                + files.getAbsolutePath());
        Thread acceptor = new Thread("accept " + port) {
            public void run() {
                while (true) {
                    final Socket socket;
                    try {
                        socket = serverSocket.accept();
                    } catch (IOException e) {
                        log("port " + port + ": " + e);
                        return;
                    }
                    new Thread("client " + socket.getPort()) {
                        public void run() {
                            serve(socket, kind);
                        }
                    }.start();
                }
            }
        };
        acceptor.start();
    }

    private void serve(Socket socket, int kind) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            if (kind == ROOM) {
                log("room " + socket.getPort() + ": the room file");
                String[] room = new String(read(new File(files, "room")), "UTF-8").split("\n");
                for (int i = 0; i < room.length; i++) {
                    out.write((room[i] + "\r\n").getBytes("UTF-8"));
                }
                out.flush();
            }
            byte[] line = readLine(in);
            if (line != null && (kind == HTTP || isRequestLine(line))) {
                answerHttp(new String(line, "ISO-8859-1"), in, out);
            } else {
                while (line != null) {
                    log("line " + socket.getPort() + ": " + new String(line, "UTF-8"));
                    out.write(line);
                    out.write('\r');
                    out.write('\n');
                    out.flush();
                    line = readLine(in);
                }
            }
        } catch (IOException e) {
            log("connection " + socket.getPort() + ": " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    // a line without its CR LF (a lone LF also ends it), or null at the end of the stream
    private static byte[] readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b = in.read();
        if (b < 0) {
            return null;
        }
        while (b >= 0 && b != '\n') {
            line.write(b);
            b = in.read();
        }
        byte[] bytes = line.toByteArray();
        if (bytes.length > 0 && bytes[bytes.length - 1] == '\r') {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 0, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return bytes;
    }

    private static boolean isRequestLine(byte[] line) throws IOException {
        String s = new String(line, "ISO-8859-1");
        return (s.startsWith("GET ") || s.startsWith("POST ") || s.startsWith("HEAD "))
                && (s.endsWith(" HTTP/1.0") || s.endsWith(" HTTP/1.1"));
    }

    private void answerHttp(String requestLine, InputStream in, OutputStream out) throws IOException {
        int contentLength = 0;
        byte[] header;
        while ((header = readLine(in)) != null && header.length > 0) {
            String h = new String(header, "ISO-8859-1");
            if (h.toLowerCase().startsWith("content-length:")) {
                contentLength = Integer.parseInt(h.substring("content-length:".length()).trim());
            }
        }
        // a posted body is read and not used: the answer is the file of the URL
        for (int i = 0; i < contentLength && in.read() >= 0; i++) {
        }
        String[] parts = requestLine.split(" ");
        String target = parts.length > 1 ? parts[1] : "/";
        File file = fileOf(target);
        byte[] body;
        String status;
        String type;
        if (file != null) {
            body = read(file);
            status = "200 OK";
            type = typeOf(file.getName());
        } else {
            body = ("<body><p>Not found: " + target + "</p></body>").getBytes("UTF-8");
            status = "404 Not Found";
            type = "text/html; charset=utf-8";
        }
        log("http " + requestLine + " -> " + status + (file != null ? " " + file.getPath() : ""));
        String head = "HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes("ISO-8859-1"));
        if (!requestLine.startsWith("HEAD ")) {
            out.write(body);
        }
        out.flush();
    }

    /**
     * The file of a request target, absolute ("http://host/path?query") or a path; null when there
     * is none or the path leaves the files folder.
     */
    File fileOf(String target) {
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int slash = target.indexOf('/', target.indexOf("//") + 2);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        String query = null;
        int q = target.indexOf('?');
        if (q >= 0) {
            query = target.substring(q + 1);
            target = target.substring(0, q);
        }
        String path = decode(target);
        if (path.endsWith("/")) {
            path += "index.php";
        }
        if (path.indexOf("..") >= 0) {
            return null;
        }
        if (query != null && query.length() > 0) {
            File withQuery = new File(files, path + "/" + decode(query).replace('/', '_').replace('\\', '_'));
            if (withQuery.isFile()) {
                return withQuery;
            }
        }
        File file = new File(files, path);
        return file.isFile() ? file : null;
    }

    private static String decode(String s) {
        try {
            return java.net.URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static String typeOf(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".gif")) {
            return "image/gif";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (n.endsWith(".txt")) {
            return "text/plain; charset=utf-8";
        }
        return "text/html; charset=utf-8";
    }

    private static byte[] read(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return bytes.toByteArray();
    }

    private static synchronized void log(String text) {
        System.out.println("stand-in server: " + text);
    }
}
