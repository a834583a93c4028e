package unnamed;

import static calrarel.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.Emulator;

/**
 * Family B's scene (PlanetScene, Character, AnimatedGroup, SnowEffect) built from the server's
 * data lines as its parse methods' callers do, shown, ticked and steered on the hosted midlet's
 * canvas.
 */
public class SceneBTest {

    /** Bob, Ann (selected, with a clan caption) and Joe share head 7 and body 9. */
    private static final String PLANETS = "- Bob 2 7 9 40 Wolves Ann 3 7 9 110 - Joe 4 7 9 180";

    private static Platform canvas;
    private final ScenePixels px = new ScenePixels();
    private PlanetScene scene;

    @BeforeClass
    public static void launch() throws Exception {
        // One hosted midlet serves every test in the class.
        canvas = Emulator.launchHostedMidlet();
    }

    /**
     * A strip whose bottom line is y 150 (the characters stand on it), black, with the characters
     * of the line sorted by x, Ann selected.
     */
    private PlanetScene scene(int height, String planets) {
        scene = new PlanetScene(canvas);
        scene.setBounds(0, 150, Platform.screenWidth, height);
        // Id 9 is the player's own character, used as Me in the arc test.
        scene.focusedId = 9;
        scene.setBackground("0 0 100");
        if (planets != null) {
            scene.parsePlanets(planets);
            scene.refresh();
            scene.selectPlanet(3);
        }
        return scene;
    }

    @After
    public void closeScene() {
        px.restore();
        if (scene != null) {
            // Scene lookups such as planetsAt are static, so the scene is closed and emptied
            // before the next test builds its own.
            Platform.close(scene);
            scene.clearAll();
            scene.reset();
        }
    }

    private static CachedImage entry(int id) {
        return ResourceManager.getImageEntry(id, true, false);
    }

    @Test
    public void sceneFromDataLinesShowsCharactersAtTheirPlacesWithTitleAndCaption() throws Exception {
        // Solid tints let a single pixel tell head, body, aura and label apart; closeScene undoes
        // them.
        px.tint(ResourceManager.getHeadImage(7), ScenePixels.RED);
        px.tint(ResourceManager.getBodyImage(9), ScenePixels.BLUE);
        px.tint(entry(ResourceManager.aurasId + 3), ScenePixels.GREEN);
        px.tint(entry(ResourceManager.effectId), ScenePixels.YELLOW);
        px.tint(entry(ResourceManager.effectAltId), ScenePixels.YELLOW);
        PlanetScene s = scene(90, PLANETS);
        s.setPlanetValues("3 7000");
        Platform.push(s);
        waitFor(() -> "Wolves".equals(s.caption));
        px.shoot(canvas);
        // Ann is centred (x 88), Bob and Joe at their distance from her: head over body.
        for (int x = 18; x <= 158; x += 70) {
            assertEquals(ScenePixels.RED, px.rgb(x, 113));
            assertEquals(ScenePixels.BLUE, px.rgb(x, 140));
        }
        // Ann's power 7000 shows the fourth aura beside her body; Bob has no power, no aura.
        assertEquals(ScenePixels.GREEN, px.rgb(72, 140));
        assertNotEquals(ScenePixels.GREEN, px.rgb(2, 140));
        // The selected one's name is the title line at the strip's top.
        assertTrue(px.anyBut(70, 60, 36, 10, 0));
        // The circling label shows (its frames 0 and 1 lie off the strip).
        s.setPlanetLevels("3 1");
        waitFor(() -> px.shoot(canvas).any(0, 0, 176, 150, ScenePixels.YELLOW));
    }

    @Test
    public void keysAndTapsMoveTheSelectionAndAWideCaptionScrolls() throws Exception {
        String clan = "SomeVeryVeryLongClanNameThatMustScroll";
        PlanetScene s = scene(90, PLANETS.replace("Wolves", clan));
        Platform.push(s);
        // Key -4 moves right and -3 left, one character per press.
        Emulator.key(-4);
        waitFor(() -> "Joe".equals(s.selected.title));
        // At the last one right stays there; left goes back one at a time.
        Emulator.key(-4);
        Emulator.key(-3);
        waitFor(() -> "Ann".equals(s.selected.title));
        Emulator.key(-3);
        waitFor(() -> "Bob".equals(s.selected.title));
        // Bob is centred now, so Ann stands at 110 + 48.
        ScenePixels.tap(158, 140);
        waitFor(() -> "Ann".equals(s.selected.title));
        // Her caption is wider than the screen: a part is shown, then it moves on by a letter.
        waitFor(() -> s.caption != null && clan.startsWith(s.caption));
        assertTrue(s.caption.length() < clan.length());
        // After one step the shown part starts at the second letter.
        waitFor(() -> s.caption.startsWith("ome"));
    }

    @Test
    public void dataLinesAddUpdateMoveAndRemoveACharacterAndListItsMessages() throws Exception {
        PlanetScene s = scene(90, PLANETS);
        Platform.push(s);
        Character eve = s.addPlanetFromData("Newcomers Eve 6 0 7 9 140 #ffffff 6447871 0");
        assertSame(eve, s.getPlanet(6));
        // The count includes Eve with the three parsed ones.
        assertEquals("4", s.countText);
        s.setPlanetValues("6 700");
        s.setPlanetState("6", 4);
        s.setPlanetLabel("6 Evelyn");
        assertEquals(700, eve.power);
        assertEquals(4, eve.renderMode);
        assertEquals("Evelyn", eve.title);
        // It moves along the arc to its new place.
        s.updatePlanetState("6 200");
        waitFor(() -> eve.left == 200 && !eve.animating);
        // A message for the station kind 3 is an entry of the character's menu.
        s.addStationFromData("7 3 60 -10 0 1 5 1 0 0", "Dock");
        Character.addTypeRecord("3 0 1 5");
        PlanetScene.setPlanetNote("3 0 1 5 0 0", "Say hi");
        ItemList menu = canvas.createItemList("menu");
        eve.fillMenu(menu);
        // The entry joins the station's name and the note.
        assertEquals("Dock: Say hi", menu.getItem(0).text);
        // It flies away: no longer found, and gone once the bar has shrunk.
        s.updatePlanetFromData("6 1 #ff0000 0 0");
        assertNull(s.getPlanet(6));
        waitFor(() -> "3".equals(s.countText));
    }

    @Test
    public void animationsFinishAndStationRecordsAreAddedLoadedAndRemoved() throws Exception {
        PlanetScene s = scene(90, PLANETS);
        s.selectPlanet(2);
        Platform.push(s);
        // A newcomer joins with the bar and is no longer busy once it has shrunk.
        Character eve = s.addPlanetFromData("- Eve 6 0 7 9 100 -1 0 0");
        assertTrue(eve.isActive());
        waitFor(() -> !eve.isActive());
        // A station at x 60 stands between Bob and Ann; its records come and go with it.
        PlanetScene.applyStationText("3 1 1 5 1 6");
        PlanetScene.setStationNote("3 0 2 6 0 0", "Dock here");
        AnimatedGroup dock = s.addStationFromData("7 3 60 -10 0 1 5 1 0 0", "Dock");
        s.setStationPath("7 1 5");
        assertEquals(1, dock.layer);
        // Server y -10 flips to 10 on this unscaled screen.
        assertEquals(10, dock.top);
        // Bob is selected, and the station at 60 comes right after his 40.
        s.selectNext();
        assertSame(dock, s.selected);
        ItemList menu = canvas.createItemList("menu");
        dock.collectEntries(menu);
        assertEquals("Dock here", menu.getItem(0).text);
        // It slides to x 130 in 200 ms.
        s.setStationShape("7 60 -10 130 -10 200");
        waitFor(() -> dock.left == 130 && dock.top == 10);
        // It rises 30 straight up in 300 ms, through the heights between.
        s.setStationSize("7 130 20 -1 300");
        boolean between = false;
        while (dock.animating) {
            // Screen y 10 is server -10 and -20 is server 20, a rise of 30; only the strictly
            // in-between heights count.
            between |= dock.top < 10 && dock.top > -20;
            Thread.sleep(5);
        }
        assertTrue(between);
        assertEquals(-20, dock.top);
        s.removeStation(7);
        Vector records = dock.collectEntries(canvas.createItemList("menu"));
        assertEquals(0, records.size());
        // A station removed with its kind while selected: Eve after it is selected.
        AnimatedGroup gate = s.addStationFromData("8 5 60 -10 0 1 5 1 0 0", "Gate");
        s.setStationPath("8 1 5");
        s.refresh();
        s.selectPlanet(2);
        assertSame(gate, s.selectNext());
        s.removeStationsOf(5);
        // Eve at 100 comes next after the gate at 60.
        assertEquals("Eve", s.selected.title);
    }

    @Test
    public void snowAndRainStartFallPileAndStop() throws Exception {
        PlanetScene s = scene(20, null);
        s.applyEffect("1");
        Platform.push(s);
        // Flakes show once below the strip's top (130), then pile on its bottom line (150).
        waitFor(() -> px.shoot(canvas).any(0, 131, 176, 19, ScenePixels.FLAKE));
        waitFor(() -> px.shoot(canvas).any(0, 150, 176, 1, ScenePixels.PILE));
        s.applyEffect("3");
        waitFor(() -> px.shoot(canvas).any(0, 131, 176, 20, ScenePixels.RAIN));
        assertFalse(px.any(0, 150, 176, 1, ScenePixels.PILE));
        // Closing the scene stops the rain.
        Platform.close(s);
        // Painting the closed scene straight into the capture shows what it draws by itself.
        px.shoot(g -> s.paint(g, true));
        assertFalse(px.any(0, 0, 176, 176, ScenePixels.RAIN));
    }

    @Test
    public void aStationsViewAfterOneWithoutCellsIsTicked() throws Exception {
        PlanetScene s = scene(90, PLANETS);
        // Two pictures of depth 1 (view 1), an animation and a rectangle of depth 0 (views 2, 3).
        AnimatedGroup dock = s.addStationFromData("7 3 60 -10 0 4 5 6 7 8 1 0 0 1 0 0 2 0 0 3 0 0", "Dock");
        s.setStationPath("7 4 5 6 7 8");
        waitFor(() -> {
            int in = 0;
            for (int i = 0; i < 4; i++) {
                in += dock.getItem(i).frameCount == 2 || dock.getItem(i).getWidth() == 20 ? 1 : 0;
            }
            return in == 4;
        });
        // Shown again once they are in: by depth, then the later point first, so the animation
        // comes after the rectangle, which has no cells; it starts once its images are in.
        s.setStationPath("7 4 5 6 7 8");
        BarList anim = dock.getItem(3);
        // The item at 3 is the animation, with its two frames.
        assertEquals(2, anim.frameCount);
        waitFor(() -> {
            // The animation advances only when ticked, so each poll ticks the scene.
            s.update(true);
            return !anim.paused;
        });
    }

    @Test
    public void dataLinesAreReadFieldByField() {
        // A record with its own sprites is 5 + 5 per sprite fields long, so the one after it is
        // read whole; "+" and "@" before a name set the draw mode, "-" is no caption.
        PlanetScene s = scene(90, "Cap +Zed 5 -1 2001 0 0 33 0 60 - Two 6 -2 2001 0 0 33 0 2002 16 0 33 0 75"
                + " - @Max 8 7 9 90");
        Character zed = s.getPlanet(5);
        Character max = s.getPlanet(8);
        assertEquals(60, zed.left);
        assertEquals(3, zed.renderMode);
        assertEquals("Zed", zed.title);
        assertEquals("Cap", zed.menuLabel);
        assertFalse(zed.ready);
        Vector names = new Vector();
        zed.collectLabels(names);
        assertEquals("2001", names.elementAt(0));
        assertEquals(90, max.left);
        assertEquals(4, max.renderMode);
        assertNull(max.menuLabel);
        // The body, 9, lands in stage.
        assertEquals(9, max.stage);
        // Powers come as id and power pairs.
        s.setPlanetValues("8 300 5 50");
        assertEquals(300, max.power);
        assertEquals(50, zed.power);
        // A single character: head, body and power, or its own sprites and then the power.
        Character a = Character.parseCharacter(new String[] {"7", "9", "700"});
        assertTrue(a.ready);
        // The head, 7, lands in level and the last field is the power.
        assertEquals(7, a.level);
        assertEquals(700, a.power);
        // -1 is followed by one sprite of five fields, so the power is the seventh field, 50.
        Character b = Character.parseCharacter(new String[] {"-1", "2001", "0", "0", "33", "0", "50"});
        assertFalse(b.ready);
        assertEquals(50, b.power);
    }

    @Test
    public void serverCoordinatesAreDoubledOnAScreenTwiceTheLargeSize() throws Exception {
        CachedImage tile = ResourceManager.getImageEntry("2001");
        waitFor(tile::isDone);
        px.tint(tile, ScenePixels.RED);
        int w = Platform.screenWidth;
        int h = Platform.screenHeight;
        try {
            // Scaling follows the static screen size, so the scene is built only after the size is
            // set.
            Platform.screenWidth = 480;
            Platform.screenHeight = 480;
            PlanetScene s = scene(90, PLANETS);
            // Bob's server x 40 doubles to 80.
            assertEquals(80, s.getPlanet(2).left);
            // The server's y grows upwards, the screen's downwards.
            AnimatedGroup dock = s.addStationFromData("7 3 60 -10 0 1 5 1 0 0", "Dock");
            // x 60 doubles to 120; y -10 flips and doubles to 20.
            assertEquals(120, dock.left);
            assertEquals(20, dock.top);
            s.moveStation("7 30.5 5");
            // 30.5 doubles to 61 and 5 to -10; unscaling 61 halves back to 30, dropping the
            // fraction.
            assertEquals(61, dock.left);
            assertEquals(-10, dock.top);
            assertEquals(30, PlanetScene.unscaleX(61));
            // A tile view's counts are no coordinates: two 16 px tiles in a row, as on a small screen.
            BarList tiles = new BarList();
            tiles.loadFromData("type=3&align=2001&dim=2,1".getBytes());
            px.shoot(g -> tiles.paint(g, 0, 0));
            // x 24 lies in the second tile (16 to 31), x 40 beyond it, and y 24 below the single
            // row.
            assertEquals(ScenePixels.RED, px.rgb(24, 8));
            assertNotEquals(ScenePixels.RED, px.rgb(40, 8));
            assertNotEquals(ScenePixels.RED, px.rgb(8, 24));
        } finally {
            // The screen sizes are static and shared with later tests, so they are put back even
            // when an assertion fails.
            Platform.screenWidth = w;
            Platform.screenHeight = h;
        }
        // With the size restored, coordinates pass through unscaled.
        assertEquals(30, PlanetScene.scaleX(30));
    }

    @Test
    public void aTapPicksTheFrontmostObjectUnderItAndTheStatusIconHasItsOwnBox() throws Exception {
        PlanetScene s = scene(90, PLANETS);
        // Ann at 88: her status icon's box is 9 right of her and 57 above her feet.
        Character ann = s.getPlanet(3);
        ann.setEffect(2);
        // Ann stands at 88 with her feet on 150, so the box starts at x 97 and y 93: 98, 94 is
        // inside and 96 just left of it.
        assertSame(ann, PlanetScene.planetsAt(98, 94).elementAt(0));
        assertTrue(PlanetScene.planetsAt(96, 94).isEmpty());
        s.setPlanetBounds("0 3 0 64 0");
        assertTrue(PlanetScene.planetsAt(98, 94).isEmpty());
        // A station whose points have a record of layer 1 stands in front of Bob (x 40, at 18).
        PlanetScene.applyStationText("4 1 1 5 0");
        AnimatedGroup dock = s.addStationFromData("7 4 40 0 0 1 5 1 0 0", "Dock");
        s.setStationPath("7 1 5");
        // Layout settles over ticks, so picking waits until it no longer changes.
        waitFor(() -> {
            s.update(true);
            return !dock.layoutChanged;
        });
        // The station at x 40 is drawn at 18 like Bob; layer 1 puts it in front, so it takes the
        // tap.
        assertSame(dock, s.pickAt(18, 145));
        // Now centred on x 40; a miss keeps the selection, above the station's view Bob is hit.
        assertNull(s.pickAt(60, 70));
        assertSame(dock, s.selected);
        // With x 40 centred, Bob also stands at 88, and at y 120 he is hit above the station's
        // view.
        assertEquals("Bob", s.pickAt(88, 120).title);
        // Height 90 makes the strip span y 60 to 150.
        assertTrue(s.containsPoint(0, 60) && !s.containsPoint(0, 151));
    }

    @Test
    public void aMoveFollowsAnArcOverTheStripAndLandsOnItsTarget() throws Exception {
        PlanetScene s = scene(90, PLANETS + " - Me 9 7 9 900");
        Character bob = s.getPlanet(2);
        // The arc rises half the distance, at most 40.
        s.updatePlanetState("2 70");
        // 40 to 70 is 30, so the peak is -15; the 2 allows for tick steps.
        assertEquals(-15, highestPoint(s, bob), 2);
        s.updatePlanetState("2 170");
        // 70 to 170 is 100, and half of it, 50, is capped at 40.
        assertEquals(-40, highestPoint(s, bob), 2);
        assertEquals(170, bob.left);
        assertEquals(0, bob.top);
        // Landed past Ann, Bob comes after her.
        s.selectPlanet(2);
        // The order follows x: Ann 110, Bob 170, Joe 180.
        assertEquals("Ann", s.selectPrevious().title);
        // A new target while moving first puts it on the old one.
        s.updatePlanetState("2 60");
        s.update(true);
        s.updatePlanetState("2 100");
        // The first move is cut short at 60 before the second starts.
        assertEquals(60, bob.left);
        highestPoint(s, bob);
        assertEquals(100, bob.left);
        // The player's own one off the strip is put there at once.
        s.updatePlanetState("9 950");
        assertEquals(950, s.focusedPlanet.left);
        assertFalse(s.focusedPlanet.animating);
    }

    /** Ticks the scene until the move ends; returns the highest y it reached. */
    private static int highestPoint(PlanetScene s, Character c) throws Exception {
        // Characters stand at y 0 and rise to negative y, so min keeps the peak; without a move
        // this returns 0.
        int top = 0;
        while (c.animating) {
            s.update(true);
            top = Math.min(top, c.top);
            Thread.sleep(5);
        }
        return top;
    }
}
