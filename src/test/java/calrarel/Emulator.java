package calrarel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts CalraRel once in this JVM under MicroEmulator's headless device, with the midlets of
 * /META-INF/MIDLETS and the tests' own ones, and gives the tests the ways in that a user has:
 * keys, pointer and commands on the current screen.
 */
public final class Emulator {

    /** Lines added to the MIDLETS list after the project's own midlets. */
    private static final String[] TEST_MIDLETS = {
        "Тест,/m/df.png,calrarel.TestMidlet,тестовый мидлет",
        "строка без запятых"
    };
    /**
     * One tag line per entry of TEST_MIDLETS, in the same order; a "." line repeats the tag before
     * it, as LauncherTest checks.
     */
    private static final String[] TEST_TAGS = {"{tm}", "."};

    /**
     * Set before Headless.main runs, so a second call never boots the emulator again and only
     * waits.
     */
    private static boolean started;

    private Emulator() {
    }

    private static int httpPort;
    private static int linePort;

    /**
     * Starts the game server's stand-in (stubs/server) in this JVM on free ports and points the
     * emulator's connections at it as the run script does: http through it as a proxy, the code's
     * host names through stubs/server/hosts, the room to its room port. Call before start().
     */
    public static synchronized void startServer() throws Exception {
        if (httpPort == 0) {
            // before the first socket: the JVM reads the hosts file setting once, at its first
            // name lookup
            System.setProperty("jdk.net.hosts.file", "stubs/server/hosts");
            httpPort = freePort();
            linePort = freePort();
            String roomPort = String.valueOf(freePort());
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(httpPort));
            // the game's room connects to the stand-in's room port
            System.setProperty("room.port", roomPort);
            // Argument order is the files directory, then the http, line and room ports.
            server.StandInServer.main(new String[]{"stubs/server/files",
                String.valueOf(httpPort), String.valueOf(linePort), roomPort});
        }
    }

    /** The stand-in's port for line (socket) connections. */
    public static int linePort() {
        return linePort;
    }

    public static int freePort() throws IOException {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Launches the hosted midlet from the launcher's list as a user does and waits until it has
     * loaded its resources and its start page; returns its canvas.
     */
    public static unnamed.Platform launchHostedMidlet() throws Exception {
        startServer();
        start();
        javax.microedition.lcdui.List list = field("midletList");
        // As the user returns to the list (a running midlet is then shown again on launch).
        CalraRel.calraRel.showList();
        waitForCurrent(list);
        // The hosted midlet is the list's first entry.
        list.setSelectedIndex(0, true);
        command("launchCommand");
        // The launcher's screen is shown before the hosted page is loaded, so this only proves the
        // launch began.
        waitFor(() -> current() instanceof unnamed.Platform);
        // The window is pushed before its page is asked for, and its loader ends before the
        // page is laid out: the start page is open once the window on top holds a page.
        waitFor(() -> !unnamed.Platform.isBusy() && unnamed.Platform.topScreen() instanceof unnamed.Fonts
                && ((unnamed.Fonts) unnamed.Platform.topScreen()).browser != null);
        return (unnamed.Platform) current();
    }

    public static synchronized CalraRel start() throws Exception {
        if (!started) {
            started = true;
            // user.home points inside target, so the emulator's record stores and its file system
            // root live in the build directory; root1 must exist before the FileSystem
            // implementation and the log use it.
            File home = new File("target/emulator-home").getAbsoluteFile();
            new File(home, ".microemulator/filesystem/root1").mkdirs();
            System.setProperty("user.home", home.getPath());
            // Must come before Headless.main, because the launcher reads MIDLETS when it starts.
            writeMidlets();
            // The system class loader makes the tests and the running code share one set of
            // statics, such as CalraRel.calraRel and TestMidlet.last.
            Headless.main(new String[]{"--usesystemclassloader",
                "--impl", "org.microemu.cldc.file.FileSystem", "calrarel.CalraRel"});
        }
        // Every call waits, not only the first, until the launcher has started and shows a screen.
        waitFor(() -> CalraRel.calraRel != null && CalraRel.calraRel.started
                && current() != null);
        return CalraRel.calraRel;
    }

    /** Index in the list of the first test midlet. */
    public static int testMidletIndex() throws IOException {
        return mainCount();
    }

    private static int mainCount() throws IOException {
        // The first line of MIDLETS is the midlet count; the test midlets follow the project's
        // ones, so the first test midlet's index equals that count.
        return Integer.parseInt(mainMidlets().get(0).trim());
    }

    private static List<String> mainMidlets() throws IOException {
        try (InputStream in = new FileInputStream("target/classes/META-INF/MIDLETS")) {
            String text = new String(readAll(in), StandardCharsets.UTF_8);
            // Both \n and \r\n line ends are accepted; split drops trailing empty lines.
            return new ArrayList<>(Arrays.asList(text.split("\r?\n")));
        }
    }

    /** Writes the MIDLETS file that the tests' classpath finds first. */
    private static void writeMidlets() throws IOException {
        // Layout: the count N, then N midlet lines, then N tag lines; later lines are not copied.
        List<String> main = mainMidlets();
        int count = mainCount();
        List<String> out = new ArrayList<>();
        // With N = 3 the written file has 1 + 5 + 5 = 11 lines: count 5, three project lines, two
        // test lines, three project tags, two test tags.
        out.add(String.valueOf(count + TEST_MIDLETS.length));
        out.addAll(main.subList(1, 1 + count));
        out.addAll(Arrays.asList(TEST_MIDLETS));
        out.addAll(main.subList(1 + count, 1 + 2 * count));
        out.addAll(Arrays.asList(TEST_TAGS));
        // test-classes precedes classes on the test classpath, so this copy is read instead of the
        // project's.
        File file = new File("target/test-classes/META-INF/MIDLETS");
        file.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(String.join("\n", out).getBytes(StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(CalraRel.calraRel).getDisplayAccess();
    }

    /** A key pressed and released on the shown screen (UP -1, DOWN -2, LEFT -3, RIGHT -4). */
    public static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    public static Displayable current() {
        // Null until the launcher exists, so waitFor conditions can poll this before start has
        // finished.
        return CalraRel.calraRel == null ? null : CalraRel.calraRel.display.getCurrent();
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 20 s limit with 20 ms polls; an exception from the condition ends the wait at once.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    public static void waitForCurrent(Displayable d) throws Exception {
        waitFor(() -> current() == d);
    }

    /** A private field of CalraRel, as the launcher's screens and commands are kept. */
    @SuppressWarnings("unchecked")
    public static <T> T field(String name) throws Exception {
        Field f = CalraRel.class.getDeclaredField(name);
        f.setAccessible(true);
        // A static field is read with a null receiver.
        return (T) f.get(Modifier.isStatic(f.getModifiers()) ? null : CalraRel.calraRel);
    }

    /**
     * A private field of an object, or a static one of a class when o is the class, as the tests
     * read the state of the code they drive.
     */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) throws Exception {
        // Only fields declared in that exact class are found, not inherited ones.
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o instanceof Class ? null : o);
    }

    /**
     * Finishes the hosted midlet as a user does, by its finish command on the launcher's list, and
     * waits until it has ended.
     */
    public static void finishHostedMidlet() throws Exception {
        javax.microedition.lcdui.List list = field("midletList");
        // Shows the list directly, since finishCommand is on the launcher's list.
        display().setCurrent(list);
        waitForCurrent(list);
        list.setSelectedIndex(0, true);
        command("finishCommand");
        // The slot is emptied once the midlet has ended.
        waitFor(() -> ((FakeMIDlet[]) field("midlets"))[0] == null);
    }

    /** Fires one of the launcher's commands as a user's choice on the current screen does. */
    public static void command(String name) throws Exception {
        Command c = field(name);
        // The current screen is passed as the source, so the command acts as if chosen on whatever
        // is shown.
        display().commandAction(c, current());
    }
}
