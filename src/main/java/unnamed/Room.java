package unnamed;

import javax.microedition.lcdui.TextField;

import galaxy.Midlet;
import calrarel.CalraRel;

/**
 * The game's room, which a page's button opens by the controller's "room" command: the chat log
 * of the button's family (ChatPanel for family A, ChatLog for family B) over its scene (co,
 * PlanetScene), fed by that family's line connection to the game's server (ClientThread,
 * ClientThread2). Each frame the lines received are routed by their first word (WORDS) to the
 * scene's methods or to the chat log, and the lines queued are sent. The canvas keeps the room on
 * its screen stack and hands its keys and taps to the scene or the chat log; leaving the room ends
 * the connection.
 */
public final class Room implements ActionHandler, ItemListener {

    /**
     * The first word of a line from the server, each naming the method that reads the rest of the
     * line; a method with a second argument takes it after " :" (e.g. "group 7 3 60 -10 0 1 5 1 0
     * 0 :Dock"). "title" names the room in the chat log's title too; "me" gives the player's own
     * object; "say" adds the text after " :" to the chat log, sent by the object of the number
     * before it, which blinks.
     */
    public static final String[] WORDS = {"title", "me", "planets", "join", "move", "levels", "leave",
        "values", "status", "mode", "name", "weather", "bars", "sky", "sprites", "group", "groupmove",
        "groupsize", "grouppoints", "groupstate", "grouparea", "groupdel", "records", "command",
        "message", "type", "say"};

    /** Longest line of the connection. */
    private static final int LINE_SIZE = 2048;

    public final boolean familyB;
    public final co sceneA;
    public final ChatPanel chatA;
    public final PlanetScene sceneB;
    public final ChatLog chatB;
    /** The scene and the chat log, whichever family they are of, for the canvas's dispatch. */
    public final Object scene;
    public final Object chat;
    private ClientThread lineA;
    private ClientThread2 lineB;

    static {
        CalraRel.classLoaded("es");
    }

    /**
     * A room of the family of the window it is opened from, the screen wide. The chat log takes
     * the upper half, from the top of the screen where its taps are reckoned from (in its larger
     * view all of the room above the soft key bar), and the scene the lower half, where its strip
     * leaves a line above it for the selected object's title and one below it for its caption.
     */
    public Room(Platform canvas, boolean familyB) {
        this.familyB = familyB;
        int width = Platform.screenWidth;
        // the room ends at the top of the soft key bar
        int bottom = familyB ? canvas.softKeyBar.top : Platform.screenHeight - canvas.commandBar.height;
        int half = bottom / 2;
        int line = TextRenderer.getLineHeight(4);
        int strip = bottom - half - 2 * line;
        if (familyB) {
            this.sceneA = null;
            this.chatA = null;
            this.sceneB = new PlanetScene(canvas);
            this.sceneB.setBounds(0, bottom - line, width, strip);
            this.chatB = new ChatLog(canvas.keyMapper);
            this.chatB.setSize(width, half);
            this.chatB.setSizes(half, bottom);
            this.chatB.show();
            this.chatB.refresh();
            this.scene = this.sceneB;
            this.chat = this.chatB;
        } else {
            this.sceneB = null;
            this.chatB = null;
            this.sceneA = new co(canvas);
            this.sceneA.setBounds(0, bottom - line, width, strip);
            this.chatA = new ChatPanel(canvas.keyMapper2);
            this.chatA.setSize(width, half);
            this.chatA.setHeights(half, bottom);
            this.chatA.show();
            this.chatA.scrollToEnd();
            this.scene = this.sceneA;
            this.chat = this.chatA;
        }
    }

    /**
     * Connects to the game's server at host:port and starts the connection's thread. Returns null
     * when connected, otherwise the connection's error text.
     */
    public final String open(String host, String port) {
        if (this.familyB) {
            this.lineB = new ClientThread2();
            if (!this.lineB.open(host, port, LINE_SIZE)) {
                return this.lineB.lastResponse;
            }
            this.lineB.start();
        } else {
            this.lineA = new ClientThread();
            if (!this.lineA.open(host, port, LINE_SIZE)) {
                return this.lineA.currentText;
            }
            this.lineA.start();
        }
        return null;
    }

    /** The frame's work: the lines received are routed, the lines queued are sent. */
    public final void frame() {
        String line;
        while ((line = this.familyB ? this.lineB.nextIncoming() : this.lineA.poll()) != null) {
            route(line);
        }
        if (this.familyB) {
            this.lineB.flushOutgoing();
        } else {
            this.lineA.flushOutgoing();
        }
    }

    /** Queues a line to be sent on the connection. */
    public final void send(String line) {
        if (this.familyB) {
            this.lineB.queueOutgoing(line);
        } else {
            this.lineA.send(line);
        }
    }

    /**
     * Hands a line from the server to the method its first word names. A line with another word
     * is left, as is one that its method cannot read (cut short, a field that is not a number).
     */
    public final void route(String line) {
        int space = line.indexOf(' ');
        String word = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1);
        String second = null;
        int mark = rest.indexOf(" :");
        if (mark >= 0) {
            second = rest.substring(mark + 2);
            rest = rest.substring(0, mark);
        }
        int index = WORDS.length - 1;
        while (index >= 0 && !WORDS[index].equals(word)) {
            index--;
        }
        if (index < 0) {
            Midlet.sout("room. unknown line = " + line);
            return;
        }
        try {
            if (this.familyB) {
                routeB(index, rest, second);
            } else {
                routeA(index, rest, second);
            }
        } catch (RuntimeException e) {
            Midlet.sout("room. line not read = " + line + ", " + e.toString());
        }
    }

    private void routeA(int index, String rest, String second) {
        co s = this.sceneA;
        switch (index) {
            case 0:
                s.setPlanetName(rest);
                this.chatA.setText(s.planetName);
                break;
            case 1:
                s.mainPlanetId = Integer.parseInt(rest.trim());
                break;
            case 2:
                s.parsePlanets(rest);
                s.refresh();
                s.selectPlanetById(s.mainPlanetId);
                break;
            case 3:
                s.addNewPlanet(rest);
                break;
            case 4:
                s.updatePlanet(rest);
                break;
            case 5:
                s.updateLevels(rest);
                break;
            case 6:
                s.loadPlanet(rest);
                break;
            case 7:
                s.setPlanetValue(rest);
                break;
            case 8:
                s.setPlanetPosition(rest);
                break;
            case 9:
                s.setPlanetMode(rest, Integer.parseInt(second));
                break;
            case 10:
                s.setPlanetTitle(rest);
                break;
            case 11:
                s.setAnimationMode(rest);
                break;
            case 12:
                s.setBars(rest);
                break;
            case 13:
                s.setGradient(rest);
                break;
            case 14:
                s.loadPlanetState(rest);
                break;
            case 15:
                s.createLink(rest, second);
                break;
            case 16:
                s.moveOrbit(rest);
                break;
            case 17:
                s.resizeOrbit(rest);
                break;
            case 18:
                s.setOrbitPoints(rest);
                break;
            case 19:
                s.setOrbitState(rest);
                break;
            case 20:
                s.setOrbitArea(rest);
                break;
            case 21:
                s.removeOrbitById(Integer.parseInt(rest.trim()));
                break;
            case 22:
                co.applyOrbitText(rest);
                break;
            case 23:
                co.applyOrbitCommand(rest, second);
                break;
            case 24:
                co.addPlanetMessage(rest, second);
                break;
            case 25:
                AvatarWidget.addTypeRecord(rest);
                break;
            default:
                int number = Integer.parseInt(rest.trim());
                AvatarWidget sender = s.getPlanetById(number);
                this.chatA.addStyledMessage(sender != null ? sender.title : null, number, second, 1, -1);
                s.activatePlanet(sender);
                break;
        }
    }

    private void routeB(int index, String rest, String second) {
        PlanetScene s = this.sceneB;
        switch (index) {
            case 0:
                s.setLabel(rest);
                this.chatB.setTitle(s.label);
                break;
            case 1:
                s.focusedId = Integer.parseInt(rest.trim());
                break;
            case 2:
                s.parsePlanets(rest);
                s.refresh();
                s.selectPlanet(s.focusedId);
                break;
            case 3:
                s.addPlanetFromData(rest);
                break;
            case 4:
                s.updatePlanetState(rest);
                break;
            case 5:
                s.setPlanetLevels(rest);
                break;
            case 6:
                s.updatePlanetFromData(rest);
                break;
            case 7:
                s.setPlanetValues(rest);
                break;
            case 8:
                s.setPlanetBounds(rest);
                break;
            case 9:
                s.setPlanetState(rest, Integer.parseInt(second));
                break;
            case 10:
                s.setPlanetLabel(rest);
                break;
            case 11:
                s.applyEffect(rest);
                break;
            case 12:
                s.setBars(rest);
                break;
            case 13:
                s.setBackground(rest);
                break;
            case 14:
                s.applyPlanetData(rest);
                break;
            case 15:
                s.addStationFromData(rest, second);
                break;
            case 16:
                s.moveStation(rest);
                break;
            case 17:
                s.setStationSize(rest);
                break;
            case 18:
                s.setStationPath(rest);
                break;
            case 19:
                s.setStationType(rest);
                break;
            case 20:
                s.setStationShape(rest);
                break;
            case 21:
                s.removeStation(Integer.parseInt(rest.trim()));
                break;
            case 22:
                PlanetScene.deleteStation(rest);
                break;
            case 23:
                PlanetScene.setStationNote(rest, second);
                break;
            case 24:
                PlanetScene.setPlanetNote(rest, second);
                break;
            case 25:
                Character.parseStatusEntry(rest);
                break;
            default:
                int number = Integer.parseInt(rest.trim());
                Character sender = s.getPlanet(number);
                this.chatB.addStyledMessage(sender != null ? sender.title : null, number, second, 1, -1);
                s.tapPlanet(sender);
                break;
        }
    }

    /** Opens the phone's text box for a message to the room. */
    public final void write() {
        if (this.familyB) {
            TextInputScreen box = Platform.getInputScreen();
            box.configure(null, "", 255, TextField.ANY);
            box.showFor(this, 0);
        } else {
            InputBox box = Platform.getTextScreen();
            box.setup(null, "", 255, TextField.ANY);
            box.openWithRequest(this, 0);
        }
    }

    /** The text box's result, family A: OK sends the text as the player's message. */
    public final void handle(String text, int action, int request) {
        onResult(text, action, request);
    }

    /** The text box's result, family B; the canvas is shown again. */
    public final void onResult(String text, int action, int arg) {
        if (action == 1 && text.length() > 0) {
            int me = this.familyB ? this.sceneB.focusedId : this.sceneA.mainPlanetId;
            send("say " + me + " :" + text);
        }
        Platform.refreshDisplay();
    }

    /** The room is left: the connection ends and the scene lets its objects go. */
    public final void close() {
        if (this.familyB) {
            if (this.lineB != null) {
                this.lineB.requestStop();
            }
            this.sceneB.clearAll();
            this.sceneB.reset();
        } else {
            if (this.lineA != null) {
                this.lineA.requestStop();
            }
            this.sceneA.clearPlanets();
            this.sceneA.clearAll();
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("es");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
