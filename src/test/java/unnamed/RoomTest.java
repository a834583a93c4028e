package unnamed;

import static calrarel.Emulator.current;
import static calrarel.Emulator.field;
import static calrarel.Emulator.key;
import static calrarel.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.Emulator;

/**
 * The game's room of both families as the running midlet opens it: the "Room" button of the start
 * page (family A) and of the family B index page runs the controller's room command, which
 * connects to the stand-in server's room port. The stand-in sends the room file
 * (stubs/server/files/room: Bob, Ann, Joe, the player "Me" and the newcomer Eve, then Bob moves,
 * Joe leaves and snow falls) and then echoes what the room sends, so that the lines a test sends
 * come back as the server's.
 */
public class RoomTest {

    private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private final ScenePixels px = new ScenePixels();

    private static String roomPort;

    @BeforeClass
    public static void launch() throws Exception {
        Browse.launch();
        // The port is saved so that tests pointing the room elsewhere can have it restored after
        // each test.
        roomPort = System.getProperty("room.port");
    }

    @After
    public void leave() throws Exception {
        System.setProperty("room.port", roomPort);
        Browse.reset();
    }

    private static Room openA() throws Exception {
        return Browse.openRoom(false);
    }

    private static Room openB() throws Exception {
        return Browse.openRoom(true);
    }

    /** Job 1: the scene from the server's lines above the chat log, in each family. */
    @Test
    public void roomOpensWithTheServersSceneAboveItsChatLog() throws Exception {
        Room a = openA();
        AvatarWidget ann = a.sceneA.getPlanetById(3);
        assertEquals(110, ann.x);
        assertEquals("Wolves", ann.menuLabel);
        assertEquals(7000, ann.displayValue);
        // The room's current object is the one with id 9.
        assertSame(a.sceneA.getPlanetById(9), a.sceneA.currentPlanet);
        assertEquals("Гостиная", a.chatA.text);
        // These are later lines of the room file: object 2 moves to 20 and object 4 leaves.
        waitFor(() -> a.sceneA.getPlanetById(2).x == 20 && a.sceneA.getPlanetById(4) == null);
        // the chat log at the top, the scene's strip under it, a caption's line above the soft keys
        assertEquals(0, a.chatA.posY);
        assertTrue(a.sceneA.top >= a.chatA.getBottom());
        // The scene ends one caption line in font 4 above the command bar.
        assertEquals(Platform.screenHeight - Browse.canvas.commandBar.height,
                a.sceneA.getBottom() + TextRenderer.getLineHeight(4));
        Room b = openB();
        assertEquals(140, b.sceneB.getPlanet(6).left);
        assertEquals("Wolves", b.sceneB.getPlanet(3).menuLabel);
        assertEquals("Гостиная", b.chatB.text);
        // In family B, the caption line ends at the soft-key bar.
        assertEquals(Browse.canvas.softKeyBar.top, b.sceneB.getBottom() + TextRenderer.getLineHeight(4));
    }

    /**
     * Job 2: a message typed in the text box goes to the server and comes back to the log with the
     * player's name and its smile as an image; the arrow keys select a message and a double tap
     * shows the larger view over the scene.
     */
    @Test
    public void typedMessageComesBackWithItsSenderAndSmile() throws Exception {
        Room a = openA();
        ChatPanel log = a.chatA;
        key(LEFT_SOFT);
        waitFor(() -> current() instanceof InputBox);
        InputBox box = (InputBox) current();
        box.setString("hi <wink>");
        Emulator.display().commandAction((Command) field(box, "okCommand"), box);
        waitFor(() -> "Me".equals(log.getSelectedLabel()));
        // The text box is gone and the canvas is current again.
        assertSame(Browse.canvas, current());
        // The message carries 9, the same value as the id of the scene's current object.
        assertEquals(9, log.getSelectedValue());
        boolean smile = false;
        // These are the rows of the log and the pieces of the last row; one piece must carry the
        // smile image 1003.
        Vector rows = field(log, "items");
        Vector pieces = field(rows.lastElement(), "items");
        for (int i = 0; i < pieces.size(); i++) {
            smile |= ((CaptionItem) pieces.elementAt(i)).icon == ImageLoader.getElement(1003);
        }
        assertTrue(smile);
        // Up selects the message before, whose value is 6.
        key(UP);
        waitFor(() -> log.getSelectedValue() == 6);
        key(DOWN);
        waitFor(() -> log.getSelectedValue() == 9);
        // Two taps at the same point, 5 pixels inside the log's bottom, expand the log past the
        // scene's bottom.
        int y = log.getBottom() - 5;
        Browse.tap(20, y);
        Browse.tap(20, y);
        waitFor(() -> log.expanded && log.getBottom() > a.sceneA.getBottom());
    }

    /**
     * Job 3, family B: the server's lines add an object, update it, move it along its arc, show
     * its message, start and stop the rain and take the object away.
     */
    @Test
    public void serverLinesChangeTheScene() throws Exception {
        Room b = openB();
        PlanetScene s = b.sceneB;
        b.send("join - Zoe 7 0 7 9 60 -1 0 0");
        waitFor(() -> s.getPlanet(7) != null);
        Character zoe = s.getPlanet(7);
        // The lines are sent back to back, and the checks on all of them wait for the finished
        // move.
        b.send("values 7 700");
        b.send("mode 7 :4");
        b.send("name 7 Zoey");
        b.send("move 7 100");
        waitFor(() -> zoe.left == 100 && !zoe.animating);
        assertEquals(700, zoe.power);
        assertEquals(4, zoe.renderMode);
        assertEquals("Zoey", zoe.title);
        b.send("say 7 :hello");
        waitFor(() -> (Boolean) field(zoe, "blinking"));
        assertEquals("Zoey", b.chatB.getSelectedLabel());
        b.send("weather 3");
        // Rain is looked for across a strip 176 wide, from the top down to the scene's bottom.
        waitFor(() -> px.shoot(Browse.canvas).any(0, 0, 176, s.getBottom(), ScenePixels.RAIN));
        b.send("weather 0");
        waitFor(() -> !px.shoot(Browse.canvas).any(0, 0, 176, s.getBottom(), ScenePixels.RAIN));
        b.send("leave 7 1 #ff0000 0 0");
        waitFor(() -> s.getPlanet(7) == null);
    }

    /**
     * A room left while it snows, then a room of each family whose lines have no weather line:
     * the new room paints, and a weather line still starts its snow.
     */
    @Test
    public void aRoomWithoutWeatherAfterASnowyOnePaintsAndCanSnow() throws Exception {
        Room snowyA = openA();
        // The room file's weather line makes snow pile on the scene's bottom line.
        waitFor(() -> piles(snowyA.sceneA.getBottom()));
        key(RIGHT_SOFT);
        Browse.waitTop(Browse.root);
        Room snowyB = openB();
        waitFor(() -> piles(snowyB.sceneB.getBottom()));
        // a second stand-in whose room file is the stand-in's without its weather line
        File files = Files.createTempDirectory("room").toFile();
        String room = new String(Files.readAllBytes(new File("stubs/server/files/room").toPath()), "UTF-8");
        // Only the "weather 1" line is removed; the rest of the file is sent as before.
        Files.write(new File(files, "room").toPath(), room.replace("weather 1\n", "").getBytes("UTF-8"));
        String port = String.valueOf(Emulator.freePort());
        server.StandInServer.main(new String[] {files.getPath(), "0", "0", port});
        // leave() puts the saved port back after the test.
        System.setProperty("room.port", port);
        Room a = openA();
        // The new room must start without the previous room's snow.
        assertFalse(piles(a.sceneA.getBottom()));
        a.send("weather 1");
        waitFor(() -> piles(a.sceneA.getBottom()));
        Room b = openB();
        assertFalse(piles(b.sceneB.getBottom()));
        b.send("weather 1");
        waitFor(() -> piles(b.sceneB.getBottom()));
    }

    /** Whether the canvas, painted, shows snow piled on the scene's bottom line. */
    private boolean piles(int bottom) {
        return px.shoot(Browse.canvas).any(0, bottom, 176, 1, ScenePixels.PILE);
    }

    /** Job 4: left and right select the next and previous object, a tap the one under it. */
    @Test
    public void keysAndTapsSelectAndTheCaptionShows() throws Exception {
        Room a = openA();
        PlanetScene2 s = a.sceneA;
        key(RIGHT);
        waitFor(() -> "Ann".equals(s.selected.title) && "Wolves".equals(s.nameLine));
        key(RIGHT);
        waitFor(() -> "Eve".equals(s.selected.title) && "Newcomers".equals(s.nameLine));
        key(LEFT);
        waitFor(() -> "Ann".equals(s.selected.title));
        // Ann is centred: Eve, 30 to her right, stands at 88 + 30
        Browse.tap(118, s.getBottom() - 5);
        waitFor(() -> "Eve".equals(s.selected.title));
    }

    /**
     * Job 5: the right soft key leaves the room and ends its connection; a connection that fails
     * shows its error in the window and opens no room; finishing the midlet ends the room's
     * connection and the next launch starts without a room.
     */
    @Test
    public void leavingEndsTheConnectionAndAFailedOneShowsItsError() throws Exception {
        Room a = openA();
        Thread line = field(a, "lineA");
        key(RIGHT_SOFT);
        Browse.waitTop(Browse.root);
        // Leaving ends the thread that reads the room's lines.
        waitFor(() -> !line.isAlive());
        // nothing listens on port 1
        System.setProperty("room.port", "1");
        // With the port changed, the room button connects to nothing and must show the error.
        Browse.fire(Browse.root, Browse.roomButton());
        waitFor(() -> Platform.topScreen() instanceof CloseDialog);
        CloseDialog box = (CloseDialog) Platform.topScreen();
        waitFor(() -> box.browser != null && box.browser.getItemCount() > 0);
        // the error text, hyphenated where the box wraps it
        assertTrue(((WrappedTextItem) box.browser.getItem(0)).text.startsWith("java.net.Connect"));
        Vector screens = field(Platform.class, "screens");
        // Only the root and the error dialog are on the stack, so no room was pushed.
        assertEquals(2, screens.size());
        // finished with its room open, the midlet ends the connection and starts without a room
        System.setProperty("room.port", roomPort);
        Room again = openA();
        Thread second = field(again, "lineA");
        Emulator.finishHostedMidlet();
        // Finishing the midlet ends the connection even while the room is open.
        waitFor(() -> !second.isAlive());
        Browse.launch();
        assertSame(Browse.root, Platform.topScreen());
    }

    /**
     * The routing: a known word reaches its method with the rest of the line and the text after
     * " :", an unknown one is shown in the chat log as it came, and a line its method cannot read
     * is dropped without stopping the lines after it.
     */
    @Test
    public void linesGoToTheMethodTheirFirstWordNames() throws Exception {
        Room a = openA();
        AvatarWidget ann = a.sceneA.getPlanetById(3);
        // The lines are routed directly while paused, so each assertion sees its own line's
        // effect.
        Browse.paused(() -> {
            a.route("values 3 500");
            assertEquals(500, ann.displayValue);
            a.route("group 8 4 90 -10 0 1 5 1 0 0 :Pier");
            assertEquals("Pier", PlanetScene2.getOrbitName(4));
            // "wave" is not a known word.
            a.route("wave 3 900");
            assertTrue(a.chatA.getSelectedText().endsWith("wave 3 900"));
            // Lines too short for their method are dropped: Ann keeps x 110, and the name line
            // after them still applies.
            a.route("values");
            a.route("move 3");
            assertEquals(110, ann.x);
            a.route("name 3 Anna");
            assertEquals("Anna", ann.title);
        });
    }
}
