/*
 * Hosts several bundled midlets inside one MIDlet. It reads their names, icons and classes from a
 * resource, lists them, and starts, pauses or stops each instance on request, swapping a state
 * badge on its list icon. Commands from the list and the options form are queued and handled one
 * at a time on a worker thread. Static helpers give each hosted midlet its own resource path and
 * record-store name prefix, found by matching a class name against per-midlet tag lines. The same
 * tags let the host record which classes each midlet loaded, to re-initialise them on launch and
 * clean them on stop, while a held global key brings back the list.
 */
package calrarel;

import calrarel.util.KeyBinder;
import calrarel.util.KeyOptions;
import calrarel.util.RecordArrayStore;
import calrarel.util.ResidentListener;
import calrarel.util.StatsCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import misc.LogPrintStream;

import calrarel.misc.PublicKeys;

public class CalraRel extends MIDlet implements CommandListener,
        ItemCommandListener, ResidentListener, RecordArrayStore.Entry {

    public Display display;
    /**
     * Set on the first startApp; the static key, command and resource helpers reach the instance
     * through it, so they rely on startApp having run.
     */
    public static CalraRel calraRel;

    /**
     * Class of the midlet in front, or null while the list is shown; showList clears it and
     * launchMidlet sets it.
     */
    private Class currentClass;
    
    /**
     * One options object per midlet, with the same index as the list; startApp overwrites the
     * defaults with stored records.
     */
    public KeyOptions[] midletOptions;
    /**
     * Options of the midlet most recently launched or brought to front; the global key handlers
     * read its key code and delay.
     */
    public static KeyOptions currOptions;
    
    private RecordArrayStore optionsStore;
    private RecordArrayStore trafficStore;
    
    /**
     * Taken from the first line of the midlets resource; stays 0 when the resource is missing,
     * which leaves the list empty.
     */
    private static int midletCount;
    private static String[] midletClassNames;
    private static String[] midletDescriptions;
    /**
     * Running instance per index, null when stopped; a non-null slot is what the pause, stop and
     * event-forwarding loops treat as running.
     */
    private static FakeMIDlet[] midlets;
    private static String[] midletTags;
    /**
     * Names of the classes reported through classLoaded for each midlet, in the order they were
     * first seen.
     */
    private static Vector[] midletClasses;
    /**
     * Set while a midlet is being stopped, so nested stop calls return at once; cleared only by
     * the next launch.
     */
    private boolean[] midletStopping;

    private KeyBinder keyBinder = new KeyBinder();

    private static Image defaultIcon;
    /**
     * Per midlet, slot 3 holds the base icon, and slots 0 to 2 hold it badged; slot 0 is shown
     * after a stop, 1 after a pause and 2 while running.
     */
    private Image[][] midletIcons;
    public static Image logo;

    /**
     * Indexed [source][direction]; totals are persisted through write and read, while session
     * counters live only in memory.
     */
    public static int[][] totalTrafCounters = new int[3][2];
    public static int[][] sessionTrafCounters = new int[3][2];

    private static Image[] stateBadges = new Image[3];

    static {
        // Each image falls back to a blank immutable image when its resource can't be read, so
        // buildIcons never draws a null image.
        try {
            defaultIcon =Image.createImage("/m/df.png");
        } catch (IOException ex) {
            defaultIcon = Image.createImage(Image.createImage(16, 16));
        }
        try {
            stateBadges[0] = Image.createImage("/m/st.png");
        } catch (IOException ex) {
            stateBadges[0] = Image.createImage(Image.createImage(8,8));
        }
        try {
            stateBadges[1] = Image.createImage("/m/ps.png");
        } catch (IOException ex) {
            stateBadges[1] = Image.createImage(Image.createImage(8, 8));
        }
        try {
            stateBadges[2] = Image.createImage("/m/rn.png");
        } catch (IOException ex) {
            stateBadges[2] = Image.createImage(Image.createImage(8, 8));
        }
        // On failure the logo stays null.
        try {
            logo = Image.createImage("/m/calrarel.png");
        } catch (IOException ex) {
        }

        infoScreen = new StatsCanvas();
                
        // The log file name carries the start time in milliseconds, so each run names a new file.
        out = new LogPrintStream(System.out,
            "file:///root1/log"+System.currentTimeMillis()+".txt");
    }

    
    /**
     * source must be 0 to 2 and direction 0 (sent) or 1 (received). Both counter tables grow
     * together.
     */
    public static void updateTraf(int source, int direction, int count) {
        // For example, updateTraf(1, 0, 512) adds 512 to both [1][0] cells; totals reach storage
        // at the next showList or traffic reset.
        totalTrafCounters[source][direction] += count;
        sessionTrafCounters[source][direction] += count;
    }

    /**
     * unconditional is not used; every running midlet is destroyed with destroyApp(true).
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        destroyAll(unconditional);
    }

    public void pauseApp() {
        // The list is put up so that the host shows it rather than a paused midlet when it comes
        // back.
        pauseAll();
        showList();
    }

    public boolean started = false;

    public void startApp() throws MIDletStateChangeException {
        // startApp runs again after every resume; only the first call builds state, and later
        // calls just show the list.
        if (!started) {
            started = true;
            calraRel = this;
            display = Display.getDisplay(this);
            FakeDisplay.setRealDisplay(display);

            // Must come before the options store is read, since it sizes midletOptions.
            loadMidlets();

            optionsStore = new RecordArrayStore(100);
            optionsStore.open("calrarel_options");
            // Records match midlets by position: with 5 midlets and 3 stored records, records 0 to
            // 2 are loaded and defaults for 3 and 4 are appended, keeping record i for midlet i.
            for (int i = 0; i < midletCount && i < optionsStore.size(); i++) {
                optionsStore.load(i, midletOptions[i]);
            }

            if (optionsStore.size() < midletCount) {
                for (int i = optionsStore.size(); i < midletCount; i++) {
                    optionsStore.add(midletOptions[i]);
                }
            }
            
            // Record 0 holds the six total counters in the layout written by write.
            trafficStore=new RecordArrayStore(6);
            trafficStore.open("__/traf");
            
            // When the store failed to open or is empty, the current zero totals become record 0;
            // otherwise the totals are restored from it.
            if (!trafficStore.isOpen() || trafficStore.size() <= 0) {
                trafficStore.add(this);
            } else {
                trafficStore.load(0, this);
            }

            midletList.setCommandListener(this);
            midletList.addCommand(minimizeCommand);
            midletList.addCommand(exitCommand);
            // Launch, finish and options act on the selected index, so they are offered only when
            // the list has entries.
            if (midletList.size() > 0) {
                midletList.addCommand(launchCommand);
                midletList.setSelectCommand(launchCommand);
                midletList.addCommand(finishCommand);
                midletList.addCommand(optionsCommand);
            }
            midletList.addCommand(aboutCommand);
            midletList.addCommand(trafficCommand);
            midletList.addCommand(resetTrafficCommand);

            optionsForm.setCommandListener(this);
            optionsForm.append(keyField);
            optionsForm.append(delayField);
            optionsForm.append(minimizeModeChoice);
            optionsForm.append(minimizeFromChoice);
            keyField.addCommand(keyCommand);
            optionsForm.append(allowAlertsChoice);
            keyField.setItemCommandListener(this);
            optionsForm.addCommand(okCommand);
            optionsForm.addCommand(cancelCommand);

            // Single worker that runs every queued command, including hosted startApp calls, off
            // the UI event thread and in arrival order.
            new Thread(new CommandProcessor()).start();
        }
        showList();
    }

    /**
     * Clears only the persisted totals and saves them at once; session counters keep counting.
     */
    private void resetTraffic() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 2; j++) {
                totalTrafCounters[i][j] = 0;
            }
        }
        trafficStore.save(0,this);
    }

    /**
     * Reads back the 24 bytes written by write, in the same source-major order: [0][0], [0][1],
     * [1][0] and so on.
     */
    public void read(DataInputStream is) throws IOException {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 2; j++) {
                totalTrafCounters[i][j] = is.readInt();
            }
        }
    }
    public void write(DataOutputStream o) throws IOException {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 2; j++) {
                o.writeInt(totalTrafCounters[i][j]);
            }
        }
    }

    private void saveOptions() {
        // The options command exists only for a non-empty list, so idx is a valid midlet index
        // here.
        int idx = midletList.getSelectedIndex();
        // A field left empty, or holding only a minus, keeps its saved value.
        try {
            midletOptions[idx].keyCode = Integer.parseInt(keyField.getString());
        } catch (NumberFormatException ex) {
            keyField.setString(midletOptions[idx].keyCode + "");
        }
        try {
            midletOptions[idx].delay = Integer.parseInt(delayField.getString());
        } catch (NumberFormatException ex) {
            delayField.setString(midletOptions[idx].delay + "");
        }
        // Fills the stored flag array in place from the three checkboxes; getSelectedFlags needs
        // an array of at least three entries.
        minimizeFromChoice.getSelectedFlags(midletOptions[idx].minimizeFrom);
        midletOptions[idx].minimizeMode = minimizeModeChoice.getSelectedIndex();
        midletOptions[idx].allowAlerts = allowAlertsChoice.isSelected(0);
        
        // Only this midlet's record is rewritten, and the list is shown even when a field was
        // reset.
        optionsStore.save(idx, midletOptions[idx]);

        showList();
    }

    private void loadOptions() {
        // Copies the selected midlet's options into the shared form; saveOptions reads them back
        // for the selected index, which can't change while the form hides the list.
        int idx = midletList.getSelectedIndex();
        keyField.setString(midletOptions[idx].keyCode + "");
        delayField.setString(midletOptions[idx].delay + "");
        // The stored mode must be 0, 1 or 2, the indexes of the three exclusive choices.
        minimizeModeChoice.setSelectedIndex(midletOptions[idx].minimizeMode, true);
        minimizeFromChoice.setSelectedFlags(midletOptions[idx].minimizeFrom);
        allowAlertsChoice.setSelectedIndex(0, midletOptions[idx].allowAlerts);
        display.setCurrent(optionsForm);
    }

    // Reads the midlet count, then one "name,icon,class,description" line
    // per midlet, then one tag line per midlet ("." repeats the previous one).
    private void loadMidlets() {
        // Without the resource nothing is read and the count stays 0.
        InputStream is = getClass().getResourceAsStream("/META-INF/MIDLETS");
        if (is != null) {
            try {
                midletCount = Integer.parseInt(readLine(is));

                midletDescriptions = new String[midletCount];
                midletClassNames = new String[midletCount];
                midlets = new FakeMIDlet[midletCount];
                midletStopping = new boolean[midletCount];
                midletIcons = new Image[midletCount][4];
                midletTags = new String[midletCount];
                midletOptions = new KeyOptions[midletCount];
                for (int i = 0; i < midletCount; i++) {
                    midletOptions[i] = new KeyOptions();
                }
                midletClasses = new Vector[midletCount];
                for (int i = 0; i < midletCount; i++) {
                    midletClasses[i] = new Vector();
                }
                for (int i = 0; i < midletCount; i++) {
                    String desc = readLine(is);
                    
                    // For "Game, /i/g.png, a.Game, A game" the three commas split out name "Game",
                    // icon "/i/g.png", class "a.Game" and description "A game"; any further commas
                    // stay in the description.
                    int p1 = desc.indexOf(',');
                    int p2 = desc.indexOf(',', p1 + 1);
                    int p3 = desc.indexOf(',', p2 + 1);
                    // A line with fewer than three commas is listed as it stands, with the default
                    // icon, so that list positions stay midlet indexes; it has no class to launch.
                    if (p1 == -1 || p2 == -1 || p3 == -1) {
                        midletIcons[i][3] = defaultIcon;
                        midletList.append(desc.trim(), defaultIcon);
                        continue;
                    }
                    
                    String displayName = desc.substring(0, p1).trim();
                    String iconPath = desc.substring(p1 + 1, p2).trim();
                    String className = desc.substring(p2 + 1, p3).trim();
                    String description = desc.substring(p3 + 1).trim();
                    
                    Image icon = defaultIcon;
                    // Any failure while loading the icon, including a bad path, keeps the default
                    // icon.
                    try {
                        icon = Image.createImage(iconPath);
                    } catch (Throwable ex) {
                    }

                    midletClassNames[i] = className;
                    midletDescriptions[i] = description;
                    midletIcons[i][3] = icon;

                    midletList.append(displayName, icon);
                }
                // Tag lines "{a.X}", ".", "{b.Y}" give midlets 0 and 1 the tag "{a.X}"; a leading
                // "." gives an empty tag because lastTag starts empty.
                String lastTag = "";
                for (int i = 0; i < midletCount; i++) {
                    String info = readLine(is);
                    if (info.equals(".")) {
                        info = lastTag;
                    } else {
                        lastTag = info;
                    }

                    midletTags[i] = info;
                }
                is.close();
            } catch (IOException ex) {
            }
        }

        for (int i = 0; i < midletCount; i++) {
            // A line that an I/O error left unread has no icon and no list entry to badge.
            if (midletIcons[i][3] != null) {
                buildIcons(i);
            }
        }
    }

    /**
     * Each state icon is the base icon with the badge anchored at its bottom-right corner; a 16x16
     * base with an 8x8 badge puts the badge over pixels 8 to 15 on both axes.
     */
    private void buildIcons(int idx) {
        Image baseIcon = midletIcons[idx][3];
        for (int badge = 0; badge < 3; badge++) {
            Image icon = Image.createImage(
                    baseIcon.getWidth(), baseIcon.getHeight());

            Graphics g = icon.getGraphics();
            g.drawImage(baseIcon, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(stateBadges[badge],
                    baseIcon.getWidth(), baseIcon.getHeight(),
                    Graphics.RIGHT | Graphics.BOTTOM);

            // Stores an immutable copy of the drawn image for the list.
            midletIcons[idx][badge] = Image.createImage(icon);
        }
    }
        
    /**
     * Returns null while the list is in front.
     */
    public Class currentMIDlet() {
        return currentClass;
    }

    public void showList() {
        // Saving here keeps the stored traffic totals current each time the user returns to the
        // list.
        trafficStore.save(0, this);
        currentClass = null;
        System.gc();
        display.setCurrent(midletList);
        backLight(true);
    }
    
    public void setCurrentClass(FakeMIDlet m) {
        currentClass = m.getClass();
    }
     
    /**
     * Starts the midlet at idx when its slot is empty, otherwise brings the running instance to
     * the front.
     */
    public void launchMidlet(int idx) {
        // Set first so the global key handlers use this midlet's key and delay from its first
        // screen on.
        currOptions = midletOptions[idx];

        if (midlets[idx] == null) {
            try {

                // Cleared before the start; a stop that happens during startApp sets it again.
                midletStopping[idx] = false;
                
                // Detached so no list command is queued while the start runs; the finally block
                // always reattaches it.
                midletList.setCommandListener(null);
                midletList.set(idx,
                        midletList.getString(idx),
                        midletIcons[idx][2]);

                // Re-initialises classes this midlet loaded in earlier runs, in load order; on a
                // first launch the list is empty.
                reloadClasses(idx);
                // A malformed resource line leaves the class name null, so forName throws and the
                // error path below runs.
                currentClass = Class.forName(midletClassNames[idx]);
                midlets[idx] = (FakeMIDlet) currentClass.newInstance();
                // startApp can lead to the midlet being stopped, which sets the flag and clears
                // its slot; the second check turns that into the error path.
                if (!midletStopping[idx]) {
                    midlets[idx].startApp();
                }
                if (midletStopping[idx]) {
                    throw new RuntimeException(
                            "Пиложение закрыто до старта.");
                }
            } catch (Throwable ex) {
                Alert alert = new Alert("Ошибка",
                        "Ошибка запуска:"+ex,
                        midletIcons[idx][1],
                        AlertType.ERROR);
                // The list is made current before the alert, so dismissing the alert returns to
                // the list.
                showList();

                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert);

                // Classes are cleaned only when an instance was created; the slot is cleared and
                // the stopped icon shown in every error case.
                if (midlets[idx] != null) {
                    try {
                        unloadClasses(idx);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                midlets[idx] = null;
                midletList.set(idx,
                        midletList.getString(idx),
                        midletIcons[idx][0]);
            } finally {
                midletList.setCommandListener(this);
            }
        } else {
            // Already running: it is switched in only when another midlet or the list is current,
            // calling flushPending on its FakeDisplay and showing the running icon.
            if (currentClass != midlets[idx].getClass()) {
                currentClass = midlets[idx].getClass();
                FakeDisplay.getDisplay(midlets[idx]).flushPending();
                midletList.set(idx,
                        midletList.getString(idx),
                        midletIcons[idx][2]);
            }
        }
    }

    /**
     * Cleans classes in reverse load order, collecting garbage after each one.
     */
    private void unloadClasses(int idx) {
        for (int j = midletClasses[idx].size() - 1; j >= 0; j--) {
            ClassManager.cleanClass(
                    (String) midletClasses[idx].elementAt(j));
            
            System.gc();
        }
    }

    private void reloadClasses(int idx) {
        for (int j = 0; j < midletClasses[idx].size(); j++) {
            ClassManager.reinitClass(
                    (String) midletClasses[idx].elementAt(j));
        }
    }

    /**
     * Stops the midlet at idx, calling its destroyApp only when destroy is true; a midlet that
     * reported its own destruction arrives with false.
     */
    private void stopMidlet(int idx, boolean destroy) {
        if (midletStopping[idx]) {
            return;
        }
        
        if (midlets[idx] != null) {
            midletStopping[idx] = true;
            // A state-change exception from destroyApp is ignored so that cleanup still runs.
            if (destroy) {
                try {
                    midlets[idx].destroyApp(true);
                } catch (MIDletStateChangeException ex) {
                }
            }

            FakeDisplay.clearPending(midlets[idx]);

            try {
                unloadClasses(idx);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
            // Emptying the slot marks the midlet stopped for every other method.
            midlets[idx] = null;
            midletList.set(idx,
                    midletList.getString(idx),
                    midletIcons[idx][0]);
        }
    }

    /**
     * Does nothing for an empty slot, so pauseAll can call it for every index.
     */
    private void pauseMidlet(int idx) {
        if (midlets[idx] != null) {
            midlets[idx].pauseApp();
            midletList.set(idx,
                    midletList.getString(idx),
                    midletIcons[idx][1]);
            System.gc();
        }
    }

    /**
     * Matches by identity and returns -1 for an instance the host doesn't hold.
     */
    public int findMidlet(FakeMIDlet inst) {
        for (int i = 0; i < midlets.length; i++) {
            if (midlets[i] == inst) {
                return i;
            }
        }
        return -1;
    }
    /**
     * The list is shown even when the instance is unknown.
     */
    public void midletPaused(FakeMIDlet inst) {
        int idx = findMidlet(inst);
        if (idx != -1) {
            pauseMidlet(idx);
        }
        showList();
    }
    public void midletDestroyed(FakeMIDlet inst) {
        int idx = findMidlet(inst);
        if (idx != -1) {
            stopMidlet(idx, false);
        }
        showList();
    }
    /**
     * Honoured only while the list is in front; with a midlet in front the request is dropped.
     */
    public void midletRequestedResume(FakeMIDlet inst) {
        if (currentClass == null) {
            launchMidlet(findMidlet(inst));
        }
    }

    /**
     * Restarts every running instance in list order; an exception from one stops the loop.
     */
    public void startAll() throws MIDletStateChangeException {
        for (int i = 0; i < midletCount; i++) {
            if (midlets[i] == null) {
                continue;
            }
            midlets[i].startApp();
        }
    }   

    public void pauseAll() {
        for (int i = 0; i < midletCount; i++) {
            pauseMidlet(i);
        }
    }

    public void destroyAll(boolean force) {
        for (int i = 0; i < midletCount; i++) {
            stopMidlet(i, true);
        }
    }

    /**
     * Only fills the form; the code takes effect when Ok runs saveOptions.
     */
    public void setKeyCode(int code) {
        keyField.setString(code + "");
        display.setCurrent(optionsForm);
    }

    /**
     * Called by the worker thread, which always passes a null displayable.
     */
    public void handleCommand(Command c, Displayable d) {
        if (c == exitCommand) {
            destroyAll(true);
            notifyDestroyed();
        } else if (c == minimizeCommand) {
            // Setting a null current displayable asks the platform to move the application to the
            // background.
            display.setCurrent(null);
        } else if (c == launchCommand) {
            launchMidlet(midletList.getSelectedIndex());
        } else if (c == finishCommand) {
            // The list is already in front, so no showList follows the stop.
            stopMidlet(midletList.getSelectedIndex(), true);
        } else if (c == aboutCommand) {
            infoScreen.setMode(0);
            display.setCurrent(infoScreen);
        } else if (c == trafficCommand) {
            infoScreen.setMode(1);
            display.setCurrent(infoScreen);
        } else if (c == resetTrafficCommand) {
            resetTraffic();
        } else if (c == optionsCommand) {
            loadOptions();
        } else if (c == okCommand) {
            saveOptions();
        } else if (c == cancelCommand) {
            showList();
        } else if (c == keyCommand) {
            keyBinder.show();
        }
    }

    // Commands are queued here and handled by CommandProcessor.
    public void commandAction(Command c, Displayable d) {
        synchronized (eventQueue) {
            eventQueue.addElement(c);
            eventQueue.notify();
        }
    }

    /**
     * Item commands, such as the key button, go through the same queue as screen commands.
     */
    public void commandAction(Command c, Item item) {
        synchronized (eventQueue) {
            eventQueue.addElement(c);
            eventQueue.notify();
        }
    }       

    /**
     * Reads one line as raw bytes and decodes it as UTF-8; Windows line ends lose their carriage
     * return.
     */
    public String readLine(InputStream is) throws IOException {
        int b;
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        // Stops at a newline or the end of the stream; at the end of the stream with nothing read
        // the result is an empty string.
        while ((b = is.read()) != -1 && b != '\n') {
            if (b == '\r') {
                continue;
            }
            bs.write((byte) b);
        }
        return getUtf8String(bs.toByteArray());
    }

    /**
     * Class names are matched as brace-wrapped tokens, so "a.B" isn't found inside "{a.Bc}"; the
     * first midlet whose tag holds the token wins.
     */
    private static int findMidletIndex(String className) {
        for (int i = 0; i < midletCount; i++) {
            if (midletTags[i].indexOf("{" + className + "}") != -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Records name once for the midlet owning it; names matching no tag are ignored.
     */
    public static void classLoaded(String name) {
        int midletIdx = findMidletIndex(name);
        if (midletIdx != -1) {
            if (!midletClasses[midletIdx].contains(name)) {
                midletClasses[midletIdx].addElement(name);
            }
        }
    }

    public static final PrintStream out;
    
    /**
     * Lower priority numbers are placed first among commands of a type, so launch leads and exit
     * comes last.
     */
    private Command launchCommand
            = new Command("Запустить", Command.OK, 1);
    private Command aboutCommand
            = new Command("О программе", Command.OK, 10);
    private Command trafficCommand
            = new Command("Трафик", Command.OK, 15);
    private Command resetTrafficCommand
            = new Command("Сбросить трафик", Command.OK, 80);
    private Command okCommand
            = new Command("Ok", Command.OK, 1);
    private Command cancelCommand
            = new Command("Отмена", Command.CANCEL, 1);
    private Command optionsCommand
            = new Command("Опции", Command.SCREEN, 20);
    private Command exitCommand
            = new Command("Выход", Command.SCREEN, 100);
    private Command minimizeCommand
            = new Command("Свернуть", Command.SCREEN, 90);
    private Command finishCommand
            = new Command("Завершить", Command.CANCEL, 50);
    
    /**
     * Entry positions equal midlet indexes, since loadMidlets appends one entry per resource line
     * it reads.
     */
    private List midletList = new List("Мидлеты", List.IMPLICIT);

    private Form optionsForm = new Form("Опции");
    private ChoiceGroup allowAlertsChoice
            = new ChoiceGroup("Разрешить всплывать:",
            Choice.MULTIPLE,
            new String[]{"Разрешить"},
            null);
    private ChoiceGroup minimizeModeChoice
            = new ChoiceGroup("Применить сворачивание:",
            Choice.EXCLUSIVE,
            new String[]{"Не применять", "Для первого", "Для всех"},
            null);
    private ChoiceGroup minimizeFromChoice
    = new ChoiceGroup("Сворачивать из:",
            Choice.MULTIPLE,
            new String[]{"Форма", "Список", "Текстовое поле"},
            null);
    private TextField keyField
            = new TextField("Кнопка:", "42", 4, TextField.NUMERIC);
    private TextField delayField
            = new TextField("Задержка:", "1500", 4, TextField.NUMERIC);
    private Command keyCommand
            = new Command("Уст. клавишу", Command.OK, 1);
 
    private static StatsCanvas infoScreen;

    /**
     * Also serves as the monitor that the listeners notify and the worker waits on.
     */
    private Vector eventQueue = new Vector();

    /**
     * A midlet at index 10 gets "_a" and one at index 0 gets "_0"; a class matching no tag gets an
     * empty prefix.
     */
    public static String getPrefix(String tag) {
        int idx = findMidletIndex(tag);
        return idx == -1 ?
            "" :
            "_" + Integer.toHexString(idx);
    }

    /**
     * For a tag owned by midlet 10, both "/img.png" and "img.png" resolve to "/_a/img.png".
     */
    public static String resolvePath(String file, String tag) {
        String prefix = getPrefix(tag);
        String fullName;
        if (file.startsWith("/")) {
            fullName = "/" + prefix + file;
        } else {
            fullName = "/" + prefix + "/" + file;
        }
        return fullName;
    }

    /**
     * For a tag owned by midlet 2, "save" becomes "_2/save"; the host's own "__/traf" can't
     * collide, since "_" is no hex digit.
     */
    public static String recordStoreName(String file, String tag) {
        return getPrefix(tag) + "/" + file;
    }

    /**
     * Each wrapper passes the prefixed name and its other arguments to the matching RecordStore
     * call.
     */
    public static RecordStore openRecordStore(
            String path, boolean create, String tag)
                throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {

        return RecordStore.openRecordStore(recordStoreName(path, tag), create);
    }
    public static RecordStore openRecordStore(
            String path,
            String vendor,
            String suite,
        String tag) throws RecordStoreNotFoundException, RecordStoreException {
        return RecordStore.openRecordStore(recordStoreName(path, tag), vendor, suite);
    }
    public static RecordStore openRecordStore(
            String path,
            boolean create,
            int auth,
            boolean write,
        String tag) throws RecordStoreFullException, RecordStoreNotFoundException, RecordStoreException {
        return RecordStore.openRecordStore(
                recordStoreName(path, tag), create, auth, write);
    }
    public static Image createImage(String path, String tag) throws IOException {
        return Image.createImage(resolvePath(path, tag));
    }
    public static void deleteRecordStore(String recordStoreName, String tag) throws RecordStoreNotFoundException, RecordStoreException {
        RecordStore.deleteRecordStore(recordStoreName(recordStoreName, tag));
    }
    public static InputStream getResourceAsStream(
            Class clazz, String path, String tag) {
        // Lookup is always relative to CalraRel's class; clazz is not used.
        return calraRel.getClass().getResourceAsStream(resolvePath(path, tag));
    }

    /**
     * Returns names without the prefix, so "_2/save" is listed as "save" for midlet 2, and gives
     * null when no store matches.
     */
    public static String[] listRecordStores(String tag) {
        String prefix = getPrefix(tag) + "/";
        int l = prefix.length();
        String[] stores = RecordStore.listRecordStores();
        Vector list = new Vector();
        String store;
        for (int i = 0; i < stores.length; i++) {
            store = stores[i];
            if (store.startsWith(prefix)) {
                list.addElement(store.substring(l));
            }
        }
        String result[] = null;
        if (list.size() > 0) {
            result = new String[list.size()];
            list.copyInto(result);
        }
        return result;
    }

    /**
     * Each resident event is forwarded to every running midlet that is a FakeResidentMIDlet, in
     * list order.
     */
    public void dropped() {
        for (int i = 0; i < CalraRel.midletCount; i++) {
            if (CalraRel.midlets[i] != null && CalraRel.midlets[i] instanceof FakeResidentMIDlet) {
                ((FakeResidentMIDlet)CalraRel.midlets[i]).dropped();
            }
        }
    }

    public void notice(String note) {
        for (int i = 0; i < CalraRel.midletCount; i++) {
            if (CalraRel.midlets[i] != null && CalraRel.midlets[i] instanceof FakeResidentMIDlet) {
                ((FakeResidentMIDlet)CalraRel.midlets[i]).notice(note);
            }
        }
    }

    public void received(String from, String msg, int id) {
        for (int i = 0; i < CalraRel.midletCount; i++) {
            if (CalraRel.midlets[i] != null && CalraRel.midlets[i] instanceof FakeResidentMIDlet) {
                ((FakeResidentMIDlet)CalraRel.midlets[i]).received(from, msg, id);
            }
        }
    }

    public void ring(String number,String friend) {
        for (int i = 0; i < CalraRel.midletCount; i++) {
            if (CalraRel.midlets[i] != null && CalraRel.midlets[i] instanceof FakeResidentMIDlet) {
                ((FakeResidentMIDlet)CalraRel.midlets[i]).ring(number, friend);
            }
        }
    }

    /**
     * State shared between the key callbacks and the hold timer's thread.
     */
    private static boolean keyReleased;
    private static boolean keyRepeated;
    private static Timer holdTimer;

    // Holding the minimize key for the configured delay returns to the list;
    // a shorter press is passed on to the midlet.
    public static void globalKeyPressed(PublicKeys canv, int keyCode) {
        if (keyCode == currOptions.keyCode) {
            keyReleased = false;
            keyRepeated = false;
            // Only one timer runs per hold; presses while it is pending don't restart it.
            if (holdTimer == null) {
                holdTimer = new Timer();
                holdTimer.schedule(new TimerTask() {

                    public void run() {
                        // Fires after the configured delay; if the key is still held it vibrates
                        // for 200 ms and shows the list.
                        if (!keyReleased) {
                            // Clearing the timer here makes the later release of this hold go
                            // nowhere.
                            holdTimer = null;
                            calraRel.display.vibrate(200);
                            calraRel.showList();
                        }
                    }
                }, currOptions.delay);
            }
        } else {
            canv.__keyPressed(keyCode);
        }
    }

    public static void globalKeyRepeated(PublicKeys canv, int keyCode) {
        if (keyCode == currOptions.keyCode) {
            // Repeats of the minimize key are only noted, to be replayed on release.
            keyRepeated = true;
        } else {
            canv.__keyRepeated(keyCode);
        }
    }

    public static void globalKeyReleased(PublicKeys canv, int keyCode) {
        if (keyCode == currOptions.keyCode) {
            keyReleased = true;
            // With a 1500 ms delay and a release at 400 ms, the timer is cancelled and the canvas
            // gets press, at most one repeat, then release.
            if (holdTimer != null) {
                holdTimer.cancel();
                holdTimer = null;
                canv.__keyPressed(keyCode);
                if (keyRepeated) {
                    canv.__keyRepeated(keyCode);
                }
                canv.__keyReleased(keyCode);
            }
        } else {
            canv.__keyReleased(keyCode);
        }
    }

    /**
     * Returns true when it consumed the command, here only the minimize command, which shows the
     * list.
     */
    public static boolean previewCommandAction(Object item, Command cmd, Displayable dsp) {
        if (cmd == FakeDisplay.cmdMINIMIZE) {
            calraRel.showList();
            return true;
        }
        return false;
    }

    public static String getUtf8String(byte[] byteArray) {
        return getUtf8String(byteArray, 0, byteArray.length);
    }

    // Decodes UTF-8 by prefixing the length and reading it back with readUTF.
    public static String getUtf8String(
            byte[] byteArray, int offset, int bytesToRead) {

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            // Bytes 0x41 0x42 become the stream 00 02 41 42, which readUTF decodes to "AB".
            dos.writeShort(bytesToRead);
            dos.write(byteArray, offset, bytesToRead);
            DataInputStream input = new DataInputStream(
                    new ByteArrayInputStream(os.toByteArray()));
            return input.readUTF();
        } catch (IOException e) {
            // Malformed input raises UTFDataFormatException, an IOException, so it also yields an
            // empty string.
            return "";
        }
    }

    public static void backLight(boolean enable) {
    }

    // Takes queued commands one by one and handles them.
    private class CommandProcessor implements Runnable {
        public void run() {
            Vector queue = eventQueue;
            while (true) {
                Command command;
                synchronized (queue) {
                    // Loops so that the queue is checked again after every wake-up or interrupt.
                    while (queue.isEmpty()) {
                        try {
                            queue.wait();
                        } catch (InterruptedException ex) {
                        }
                    }
                    // Takes the oldest command first.
                    command = (Command) queue.elementAt(0);
                    queue.removeElementAt(0);
                }
                // Handled outside the lock, so new commands can be queued while this one runs.
                handleCommand(command, null);
            }
        }
    }
}
