package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.TextField;

import galaxy.Midlet;
import calrarel.CalraRel;

/**
 * The game's room, which a page's button opens by the controller's "room" command: the chat log
 * of the button's family (ChatPanel for family A, ChatLog for family B) over its scene (PlanetScene2,
 * PlanetScene), fed by that family's line connection to the game's server (ClientThread,
 * ClientThread2). Each frame the lines received are routed by their first word (WORDS) to the
 * scene's methods or to the chat log, and the lines queued are sent. The people list (UserInfoList,
 * UserInfoManager) follows the scene's joins and parts. The canvas keeps the room on its screen
 * stack and hands its keys and taps to the scene or the chat log; the room shows the people list,
 * the selected object's menu, whose chosen entry it sends, and the status list over itself.
 * Leaving the room ends the connection.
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
    public final PlanetScene2 sceneA;
    public final ChatPanel chatA;
    public final PlanetScene sceneB;
    public final ChatLog chatB;
    /** The scene and the chat log, whichever family they are of, for the canvas's dispatch. */
    public final Object scene;
    public final Object chat;
    public final UserInfoList peopleA;
    public final UserInfoManager peopleB;
    /** The list the room shows over itself, the people or an object's menu, or null. */
    public Object list;
    private boolean menuShown;
    private final Platform canvas;
    private ClientThread lineA;
    private ClientThread2 lineB;

    static {
        // This runs once when the class is loaded. staticClinitSuperClone makes the same call.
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
        this.canvas = canvas;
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
            // The two heights are the chat log's half view and its larger view, which reaches the
            // soft key bar.
            this.chatB.setSizes(half, bottom);
            this.chatB.show();
            this.chatB.refresh();
            this.scene = this.sceneB;
            this.chat = this.chatB;
            this.peopleA = null;
            this.peopleB = new UserInfoManager(canvas);
        } else {
            this.sceneB = null;
            this.chatB = null;
            this.sceneA = new PlanetScene2(canvas);
            this.sceneA.setBounds(0, bottom - line, width, strip);
            this.chatA = new ChatPanel(canvas.keyMapper2);
            this.chatA.setSize(width, half);
            this.chatA.setHeights(half, bottom);
            this.chatA.show();
            this.chatA.relayout();
            this.scene = this.sceneA;
            this.chat = this.chatA;
            this.peopleA = new UserInfoList(canvas);
            this.peopleB = null;
        }
    }

    /**
     * Connects to the game's server at host:port and starts the connection's thread. Returns null
     * when connected, otherwise the connection's error text.
     */
    public final String open(String host, String port) {
        if (this.familyB) {
            this.lineB = new ClientThread2();
            // If opening fails the thread is never started, and the caller gets the connection's
            // error text instead of null.
            if (!this.lineB.open(host, port, LINE_SIZE)) {
                return this.lineB.lastError;
            }
            this.lineB.start();
        } else {
            this.lineA = new ClientThread();
            if (!this.lineA.open(host, port, LINE_SIZE)) {
                return this.lineA.lastError;
            }
            this.lineA.start();
        }
        return null;
    }

    /**
     * The frame's work: the lines received are routed, the lines queued are sent, and the people
     * who joined or left a while ago lose their marks.
     */
    public final void frame() {
        String line;
        // Every line received so far is routed in one frame before anything queued is sent.
        while ((line = this.familyB ? this.lineB.nextIncoming() : this.lineA.poll()) != null) {
            route(line);
        }
        if (this.familyB) {
            // Lines queued by send, including a menu entry or a "say" chosen this frame, go out
            // here.
            this.lineB.flushOutgoing();
            this.peopleB.tick();
        } else {
            this.lineA.flushOutgoing();
            this.peopleA.updateTimers();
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
        // A line with no space is all word with an empty rest, e.g. "title" gives word "title" and
        // rest "".
        int space = line.indexOf(' ');
        String word = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1);
        String second = null;
        // Only the first " :" splits the line, so the second argument keeps any later " :" as part
        // of its text. In "group 7 3 60 -10 0 1 5 1 0 0 :Dock", rest is "7 3 60 -10 0 1 5 1 0 0"
        // and second is "Dock". A line without " :" leaves second null.
        int mark = rest.indexOf(" :");
        if (mark >= 0) {
            second = rest.substring(mark + 2);
            rest = rest.substring(0, mark);
        }
        // The words in WORDS are distinct, so searching from the end finds the same index as
        // searching from the start. A miss ends at -1.
        int index = WORDS.length - 1;
        while (index >= 0 && !WORDS[index].equals(word)) {
            index--;
        }
        if (index < 0) {
            // the server's words the room does not act on are shown in the chat log
            if (this.familyB) {
                this.chatB.addStyledMessage(null, -1, line, 3, -1);
            } else {
                this.chatA.addStyledMessage(null, -1, line, 3, -1);
            }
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

    /**
     * The case numbers are indexes into WORDS, so reordering or inserting a word there shifts
     * every case below it. The default case is "say", the last word.
     */
    private void routeA(int index, String rest, String second) {
        PlanetScene2 s = this.sceneA;
        switch (index) {
            case 0:
                s.setPlanetName(rest);
                this.chatA.setText(s.planetName);
                break;
            case 1:
                s.mainPlanetId = Integer.parseInt(rest.trim());
                break;
            // "planets" selects s.mainPlanetId, so the "me" line has to arrive before it.
            case 2:
                Vector planets = s.parsePlanets(rest);
                s.refresh();
                s.selectPlanetById(s.mainPlanetId);
                for (int i = 0; i < planets.size(); i++) {
                    // The kinds passed to the people list are 3 for everyone listed by "planets",
                    // 1 for a "join" and 2 for a "leave".
                    this.peopleA.addUser((AvatarWidget) planets.elementAt(i), 3);
                }
                break;
            case 3:
                this.peopleA.addUser(s.addNewPlanet(rest), 1);
                break;
            case 4:
                s.updatePlanet(rest);
                break;
            case 5:
                s.updateLevels(rest);
                break;
            case 6:
                this.peopleA.addUser(s.loadPlanet(rest), 2);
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
                PlanetScene2.applyOrbitText(rest);
                break;
            case 23:
                PlanetScene2.applyOrbitCommand(rest, second);
                break;
            case 24:
                PlanetScene2.addPlanetMessage(rest, second);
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

    /**
     * The case numbers follow WORDS in the same way as routeA, and the default is "say".
     */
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
            // As in family A, the "me" line has to come first so that focusedId is set before the
            // selection.
            case 2:
                Vector planets = s.parsePlanets(rest);
                s.refresh();
                s.selectPlanet(s.focusedId);
                for (int i = 0; i < planets.size(); i++) {
                    this.peopleB.addEntry((Character) planets.elementAt(i), 3);
                }
                break;
            case 3:
                this.peopleB.addEntry(s.addPlanetFromData(rest), 1);
                break;
            case 4:
                s.updatePlanetState(rest);
                break;
            case 5:
                s.setPlanetLevels(rest);
                break;
            case 6:
                this.peopleB.addEntry(s.updatePlanetFromData(rest), 2);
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
                PlanetScene.applyStationText(rest);
                break;
            case 23:
                PlanetScene.setStationNote(rest, second);
                break;
            case 24:
                PlanetScene.setPlanetNote(rest, second);
                break;
            case 25:
                Character.addTypeRecord(rest);
                break;
            default:
                int number = Integer.parseInt(rest.trim());
                Character sender = s.getPlanet(number);
                this.chatB.addStyledMessage(sender != null ? sender.title : null, number, second, 1, -1);
                s.tapPlanet(sender);
                break;
        }
    }

    /**
     * Shows the people list over the room, with the room's title; while it is shown, the people
     * who left stay in it.
     */
    public final void showPeople() {
        if (this.familyB) {
            ItemList people = this.canvas.createItemList(this.chatB.text);
            this.peopleB.saveTo(people);
            // Pausing keeps people who left in the list while it is shown. listClosed resumes it,
            // so each pause is paired with that call.
            this.peopleB.pause();
            showList(people, false);
        } else {
            Canvas2 people = this.canvas.createList(this.chatA.text);
            this.peopleA.attachTo(people);
            this.peopleA.pause();
            showList(people, false);
        }
    }

    /** Shows the menu of the scene's selected object over the room, when it has entries. */
    public final void showMenu() {
        if (this.familyB) {
            AnimatedContainer selected = this.sceneB.selected;
            if (selected == null) {
                return;
            }
            ItemList menu = this.canvas.createItemList(selected.title);
            // Any selected object that is not a Character is treated as a group.
            if (selected instanceof Character) {
                ((Character) selected).fillMenu(menu);
            } else {
                ((AnimatedGroup) selected).collectEntries(menu);
            }
            // An empty menu is never shown, and list keeps whatever it held before.
            if (!menu.isEmpty()) {
                showList(menu, true);
            }
        } else {
            Scene selected = this.sceneA.selected;
            if (selected == null) {
                return;
            }
            Canvas2 menu = this.canvas.createList(selected.title);
            if (selected instanceof AvatarWidget) {
                ((AvatarWidget) selected).fillMenu(menu);
            } else {
                ((SelectableGroup) selected).collectItems(menu);
            }
            if (!menu.isEmpty()) {
                showList(menu, true);
            }
        }
    }

    private void showList(Object shown, boolean menu) {
        this.list = shown;
        // Only a menu sends on choose. For the people list menuShown is false, so choosing a
        // person does nothing more.
        this.menuShown = menu;
        if (this.familyB) {
            Platform.showList((ItemList) shown);
        } else {
            Platform.showList((Canvas2) shown);
        }
    }

    /**
     * The row selected in the room's list is chosen: an entry of an object's menu sends its line
     * to the server and the menu closes (2); a person is only selected (0).
     */
    public final int choose() {
        if (!this.menuShown) {
            return 0;
        }
        // buildText takes the group id and a vector holding just the one chosen entry. The result
        // is trimmed before it is sent.
        Vector entry = new Vector();
        if (this.familyB) {
            ItemRecord record = ((ItemList) this.list).getSelectedAction();
            entry.addElement(record);
            send(ItemRecord.buildText(record.groupId, entry).trim());
        } else {
            MenuItem item = ((Canvas2) this.list).getSelectedAction();
            entry.addElement(item);
            send(MenuItem.buildText(item.groupId, entry).trim());
        }
        // 2 tells the caller the menu closes, and 0 means a person was only selected.
        return 2;
    }

    /** The room's list has closed: the people who left may go from the people list again. */
    public final void listClosed() {
        this.list = null;
        if (this.familyB) {
            this.peopleB.resume();
        } else {
            this.peopleA.resume();
        }
    }

    /**
     * Shows the status list over the room: a row for each smile (after row 0, which has none)
     * with the status kept for it. The list toggles, edits and stores them itself.
     */
    public final void showStatuses() {
        int count = ImageLoader.getCount();
        String title = Labels.getString(Labels.STATUS_PROMPT);
        if (this.familyB) {
            StatusPanel statuses = new StatusPanel(this.canvas.keyMapper);
            statuses.setFont(3, 2);
            // The list is 16 pixels narrower and shorter than the screen.
            statuses.setSize(Platform.screenWidth - 16, Platform.screenHeight - 16);
            statuses.setTitle(title);
            // The loop runs from 0 through count inclusive, so count 5 gives six rows, with row 0
            // being the one that has no smile.
            for (int smile = 0; smile <= count; smile++) {
                statuses.addNumberItem(ImageLoader.getStatus(smile), smile);
            }
            Platform.showList(statuses);
        } else {
            StatusItem statuses = new StatusItem(this.canvas.keyMapper2);
            statuses.setFont(3, 2);
            statuses.setSize(Platform.screenWidth - 16, Platform.screenHeight - 16);
            statuses.setText(title);
            for (int smile = 0; smile <= count; smile++) {
                statuses.addNumberedItem(ImageLoader.getStatus(smile), smile);
            }
            Platform.showList(statuses);
        }
    }

    /** Opens the phone's text box for a message to the room. */
    public final void write() {
        if (this.familyB) {
            TextInputScreen box = Platform.getInputScreen();
            // The box starts empty, holds at most 255 characters and accepts any kind of input.
            // Request 0 comes back as the result's last argument.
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
        // Family A's result arrives here and follows the same path as family B.
        onResult(text, action, request);
    }

    /** The text box's result, family B; the canvas is shown again. */
    public final void onResult(String text, int action, int arg) {
        // Only OK (action 1) with non-empty text sends anything. Cancel or empty text still
        // refreshes the display.
        if (action == 1 && text.length() > 0) {
            // This is the number that the "me" line set.
            int me = this.familyB ? this.sceneB.focusedId : this.sceneA.mainPlanetId;
            // This has the same shape as the server's "say" line: the player's own object number,
            // then " :", then the text.
            send("say " + me + " :" + text);
        }
        Platform.refreshDisplay();
    }

    /** The room is left: the connection ends and the scene lets its objects go. */
    public final void close() {
        if (this.familyB) {
            // The line is null when open was never called, so close is safe to reach without a
            // connection.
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
