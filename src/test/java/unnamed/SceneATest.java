package unnamed;

import static calrarel.Emulator.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.Emulator;

/**
 * Family A's scene (PlanetScene2, AvatarWidget, SelectableGroup, SnowEffect2) built from the server's data
 * lines as its parse methods' callers do, shown, ticked and steered on the hosted midlet's canvas.
 */
public class SceneATest {

    /** Bob, Ann (selected, with a clan caption) and Joe share head 7 and body 9. */
    private static final String PLANETS = "- Bob 2 7 9 40 Wolves Ann 3 7 9 110 - Joe 4 7 9 180";

    private static Platform canvas;
    private final ScenePixels px = new ScenePixels();
    private PlanetScene2 scene;

    @BeforeClass
    public static void launch() throws Exception {
        // One hosted midlet serves every test in the class.
        canvas = Emulator.launchHostedMidlet();
    }

    /**
     * A strip whose bottom line is y 150 (the characters stand on it), black, with the characters
     * of the line sorted by x, Ann selected.
     */
    private PlanetScene2 scene(int height, String planets) {
        scene = new PlanetScene2(canvas);
        scene.setBounds(0, 150, Platform.screenWidth, height);
        // Id 9 is the player's own character, used as Me in the arc test.
        scene.mainPlanetId = 9;
        scene.setGradient("0 0 100");
        if (planets != null) {
            scene.parsePlanets(planets);
            scene.refresh();
            scene.selectPlanetById(3);
        }
        return scene;
    }

    @After
    public void closeScene() {
        px.restore();
        if (scene != null) {
            // getPlanetsAt and findOrbitById are static, so the scene is closed and emptied before
            // the next test builds its own.
            Platform.close(scene);
            scene.clearPlanets();
            scene.clearAll();
        }
    }

    private static ListItem2 entry(int id) {
        return ImageManager.getImageEntryById(id, true, false);
    }

    @Test
    public void sceneFromDataLinesShowsAvatarsAtTheirPlacesWithTitleAndCaption() throws Exception {
        // Solid tints let a single pixel tell head, body, aura and effect apart; closeScene undoes
        // them.
        px.tint(ImageManager.getHeadImage(7), ScenePixels.RED);
        px.tint(ImageManager.getBodyImage(9), ScenePixels.BLUE);
        px.tint(entry(ImageManager.aurasId + 3), ScenePixels.GREEN);
        px.tint(entry(ImageManager.effectId), ScenePixels.YELLOW);
        px.tint(entry(ImageManager.effectAltId), ScenePixels.YELLOW);
        PlanetScene2 s = scene(90, PLANETS);
        s.setPlanetValue("3 7000");
        Platform.push(s);
        waitFor(() -> "Wolves".equals(s.nameLine));
        px.shoot(canvas);
        // Ann is centred (x 88), Bob and Joe at their distance from her: head over body.
        for (int x = 18; x <= 158; x += 70) {
            assertEquals(ScenePixels.RED, px.rgb(x, 113));
            assertEquals(ScenePixels.BLUE, px.rgb(x, 140));
        }
        // Ann's value 7000 shows the fourth aura beside her body; Bob has no value, no aura.
        assertEquals(ScenePixels.GREEN, px.rgb(72, 140));
        assertNotEquals(ScenePixels.GREEN, px.rgb(2, 140));
        // The selected one's name is the title line at the strip's top.
        assertTrue(px.anyBut(70, 60, 36, 10, 0));
        // The circling effect shows (its frames 0 and 1 lie off the strip).
        s.updateLevels("3 1");
        waitFor(() -> px.shoot(canvas).any(0, 0, 176, 150, ScenePixels.YELLOW));
    }

    @Test
    public void keysAndTapsMoveTheSelectionAndAWideCaptionScrolls() throws Exception {
        String clan = "SomeVeryVeryLongClanNameThatMustScroll";
        PlanetScene2 s = scene(90, PLANETS.replace("Wolves", clan));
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
        waitFor(() -> s.nameLine != null && clan.startsWith(s.nameLine));
        assertTrue(s.nameLine.length() < clan.length());
        // After one step the shown part starts at the second letter.
        waitFor(() -> s.nameLine.startsWith("ome"));
    }

    @Test
    public void dataLinesAddUpdateMoveAndRemoveACharacterAndListItsMessages() throws Exception {
        PlanetScene2 s = scene(90, PLANETS);
        Platform.push(s);
        AvatarWidget eve = s.addNewPlanet("Newcomers Eve 6 0 7 9 140 #ffffff 6447871 0");
        assertSame(eve, s.getPlanetById(6));
        // The count includes Eve with the three parsed ones.
        assertEquals("4", s.countText);
        s.setPlanetValue("6 700");
        s.setPlanetMode("6", 4);
        s.setPlanetTitle("6 Evelyn");
        assertEquals(700, eve.displayValue);
        assertEquals(4, eve.drawMode);
        assertEquals("Evelyn", eve.title);
        // It moves along the arc to its new place.
        s.updatePlanet("6 200");
        waitFor(() -> eve.x == 200 && !eve.animating);
        // A message for the group kind 3 is an entry of the character's menu.
        s.createLink("7 3 60 -10 0 1 5 1 0 0", "Dock");
        AvatarWidget.addTypeRecord("3 0 1 5");
        PlanetScene2.addPlanetMessage("3 0 1 5 0 0", "Say hi");
        Canvas2 menu = canvas.createList("menu");
        eve.fillMenu(menu);
        // The entry joins the group's name and the message.
        assertEquals("Dock: Say hi", menu.getItem(0).text);
        // It flies away: no longer found, and gone once the bar has shrunk.
        s.loadPlanet("6 1 #ff0000 0 0");
        assertNull(s.getPlanetById(6));
        waitFor(() -> "3".equals(s.countText));
        // Eve is gone from the order, so Joe follows Ann.
        s.selectNext();
        assertEquals("Joe", s.selected.title);
    }

    @Test
    public void animationsFinishAndGroupRecordsAreAddedLoadedAndRemoved() throws Exception {
        PlanetScene2 s = scene(90, PLANETS);
        s.selectPlanetById(2);
        Platform.push(s);
        // A newcomer joins with the bar and is no longer busy once it has shrunk.
        AvatarWidget eve = s.addNewPlanet("- Eve 6 0 7 9 100 -1 0 0");
        assertTrue(eve.isBusy());
        waitFor(() -> !eve.isBusy());
        // A group at x 60 stands between Bob and Ann; its records come and go with it.
        PlanetScene2.applyOrbitText("3 1 1 5 1 6");
        PlanetScene2.applyOrbitCommand("3 0 2 6 0 0", "Dock here");
        SelectableGroup dock = s.createLink("7 3 60 -10 0 1 5 1 0 0", "Dock");
        s.setOrbitPoints("7 1 5");
        assertEquals(1, dock.layer);
        // Server y -10 flips to 10 on this unscaled screen.
        assertEquals(10, dock.y);
        // Bob is selected, and the group at 60 comes right after his 40.
        s.selectNext();
        assertSame(dock, s.selected);
        Canvas2 menu = canvas.createList("menu");
        dock.collectItems(menu);
        assertEquals("Dock here", menu.getItem(0).text);
        // It slides to x 130 in 200 ms.
        s.setOrbitArea("7 60 -10 130 -10 200");
        waitFor(() -> dock.x == 130 && dock.y == 10);
        // It rises 30 straight up in 300 ms, through the heights between.
        s.resizeOrbit("7 130 20 -1 300");
        boolean between = false;
        while (dock.animating) {
            // Screen y 10 is server -10 and -20 is server 20, a rise of 30; only the strictly
            // in-between heights count.
            between |= dock.y < 10 && dock.y > -20;
            Thread.sleep(5);
        }
        assertTrue(between);
        assertEquals(-20, dock.y);
        s.removeOrbitById(7);
        Vector records = dock.collectItems(canvas.createList("menu"));
        assertEquals(0, records.size());
        // A group showing none of its points, removed with its kind while selected: Eve after it is.
        SelectableGroup gate = s.createLink("8 5 60 -10 0 1 5 1 0 0", "Gate");
        s.setOrbitPoints("8 0");
        s.refresh();
        s.selectPlanetById(2);
        // Though it shows none of its points, the gate still takes its place after Bob.
        assertSame(gate, s.selectNext());
        s.removeOrbitsByKind(5);
        // Eve at 100 comes next after the gate at 60.
        assertEquals("Eve", s.selected.title);
    }

    @Test
    public void snowAndRainStartFallPileAndStop() throws Exception {
        PlanetScene2 s = scene(20, null);
        s.setAnimationMode("1");
        Platform.push(s);
        // Flakes show once below the strip's top (130), then pile on its bottom line (150).
        waitFor(() -> px.shoot(canvas).any(0, 131, 176, 19, ScenePixels.FLAKE));
        waitFor(() -> px.shoot(canvas).any(0, 150, 176, 1, ScenePixels.PILE));
        s.setAnimationMode("3");
        waitFor(() -> px.shoot(canvas).any(0, 131, 176, 20, ScenePixels.RAIN));
        assertFalse(px.any(0, 150, 176, 1, ScenePixels.PILE));
        // Closing the scene stops the rain.
        Platform.close(s);
        // Painting the closed scene straight into the capture shows what it draws by itself.
        px.shoot(g -> s.paint(g, true));
        assertFalse(px.any(0, 0, 176, 176, ScenePixels.RAIN));
    }

    @Test
    public void aGroupsViewsLieByDepthAndEachOfThemIsTicked() throws Exception {
        PlanetScene2 s = scene(90, PLANETS);
        // Two pictures of depth 1 (view 1), an animation and a rectangle of depth 0 (views 2, 3).
        SelectableGroup dock = s.createLink("7 3 60 -10 0 4 5 6 7 8 1 0 0 1 0 0 2 0 0 3 0 0", "Dock");
        s.setOrbitPoints("7 4 5 6 7 8");
        waitFor(() -> {
            int in = 0;
            for (int i = 0; i < 4; i++) {
                in += dock.getChild(i).spriteCount == 2 || dock.getChild(i).getWidth2() == 20 ? 1 : 0;
            }
            return in == 4;
        });
        // Shown again once they are in: by depth, then the later point first.
        s.setOrbitPoints("7 4 5 6 7 8");
        assertEquals(1, dock.getChild(1).depth);
        assertEquals(0, dock.getChild(2).depth);
        // The animation, after the rectangle that has no sprites, starts once its images are in.
        Element anim = dock.getChild(3);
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
        PlanetScene2 s = scene(90, "Cap +Zed 5 -1 2001 0 0 33 0 60 - Two 6 -2 2001 0 0 33 0 2002 16 0 33 0 75"
                + " - @Max 8 7 9 90");
        AvatarWidget zed = s.getPlanetById(5);
        AvatarWidget max = s.getPlanetById(8);
        assertEquals(60, zed.x);
        assertEquals(3, zed.drawMode);
        assertEquals("Zed", zed.title);
        assertEquals("Cap", zed.menuLabel);
        assertFalse(zed.built);
        Vector names = new Vector();
        zed.collectNames(names);
        assertEquals("2001", names.elementAt(0));
        assertEquals(90, max.x);
        assertEquals(4, max.drawMode);
        assertNull(max.menuLabel);
        assertEquals(9, max.row);
        // Values come as id and value pairs; a broken field ends the line.
        s.setPlanetValue("8 300 x 5 700");
        assertEquals(300, max.displayValue);
        // Zed's pair comes after the broken field, so his value stays -1.
        assertEquals(-1, zed.displayValue);
        // A single character: head, body and size, or its own sprites and then the size.
        AvatarWidget a = AvatarWidget.parse(new String[] {"7", "9", "700"});
        assertTrue(a.built);
        // The head, 7, lands in column and the last field is the value.
        assertEquals(7, a.column);
        assertEquals(700, a.displayValue);
        // -1 is followed by one sprite of five fields, so the value is the seventh field, 50.
        AvatarWidget b = AvatarWidget.parse(new String[] {"-1", "2001", "0", "0", "33", "0", "50"});
        assertFalse(b.built);
        assertEquals(50, b.displayValue);
        // A group line with fewer point fields than its count is refused.
        try {
            // Count 2 needs two points and then three fields for each, eight in all, but only four
            // follow the count.
            s.createLink("7 3 60 -10 0 2 5 1 0 0", "Dock");
            fail();
        } catch (IllegalArgumentException e) {
            assertNull(PlanetScene2.findOrbitById(3));
        }
    }

    @Test
    public void serverCoordinatesAreDoubledOnAScreenTwiceTheLargeSize() throws Exception {
        ListItem2 tile = ImageManager.getImageEntry("2001");
        waitFor(tile::isDone);
        px.tint(tile, ScenePixels.RED);
        int w = Platform.screenWidth;
        int h = Platform.screenHeight;
        try {
            // Scaling follows the static screen size, so the scene is built only after the size is
            // set.
            Platform.screenWidth = 480;
            Platform.screenHeight = 480;
            PlanetScene2 s = scene(90, PLANETS);
            // Bob's server x 40 doubles to 80.
            assertEquals(80, s.getPlanetById(2).x);
            // The server's y grows upwards, the screen's downwards.
            SelectableGroup dock = s.createLink("7 3 60 -10 0 1 5 1 0 0", "Dock");
            // x 60 doubles to 120; y -10 flips and doubles to 20.
            assertEquals(120, dock.x);
            assertEquals(20, dock.y);
            s.moveOrbit("7 30.5 5");
            // 30.5 doubles to 61 and 5 to -10; unscaling 61 halves back to 30, dropping the
            // fraction.
            assertEquals(61, dock.x);
            assertEquals(-10, dock.y);
            assertEquals(30, PlanetScene2.unscaleX(61));
            // A tile view's counts are no coordinates: two 16 px tiles in a row, as on a small screen.
            Element tiles = new Element();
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
        assertEquals(30, PlanetScene2.scaleX(30));
    }

    @Test
    public void aTapPicksTheFrontmostObjectUnderItAndTheStatusIconHasItsOwnBox() throws Exception {
        PlanetScene2 s = scene(90, PLANETS);
        // Ann at 88: her status icon's box is 9 right of her and 57 above her feet.
        AvatarWidget ann = s.getPlanetById(3);
        ann.setIconId(2);
        // Ann stands at 88 with her feet on 150, so the box starts at x 97 and y 93: 98, 94 is
        // inside and 96 just left of it.
        assertSame(ann, PlanetScene2.getPlanetsAt(98, 94).elementAt(0));
        assertTrue(PlanetScene2.getPlanetsAt(96, 94).isEmpty());
        s.setPlanetPosition("0 3 0 64 0");
        assertTrue(PlanetScene2.getPlanetsAt(98, 94).isEmpty());
        // A group whose points have a record of layer 1 stands in front of Bob (x 40, at 18).
        PlanetScene2.applyOrbitText("4 1 1 5 0");
        SelectableGroup dock = s.createLink("7 4 40 0 0 1 5 1 0 0", "Dock");
        s.setOrbitPoints("7 1 5");
        // Layout settles over ticks, so picking waits until none is pending.
        waitFor(() -> {
            s.update(true);
            return !dock.layoutPending;
        });
        // The group at x 40 is drawn at 18 like Bob; layer 1 puts it in front, so it takes the
        // tap.
        assertSame(dock, s.pickItem(18, 145));
        // Now centred on x 40; a miss keeps the selection, above the group's view Bob is hit.
        assertNull(s.pickItem(60, 70));
        assertSame(dock, s.selected);
        // With x 40 centred, Bob also stands at 88, and at y 120 he is hit above the group's view.
        assertEquals("Bob", s.pickItem(88, 120).title);
        // Height 90 makes the strip span y 60 to 150.
        assertTrue(s.containsPoint(0, 60) && !s.containsPoint(0, 151));
    }

    @Test
    public void aMoveFollowsAnArcOverTheStripAndLandsOnItsTarget() throws Exception {
        PlanetScene2 s = scene(90, PLANETS + " - Me 9 7 9 900");
        AvatarWidget bob = s.getPlanetById(2);
        // The arc rises half the distance, at most 40.
        s.updatePlanet("2 70");
        // 40 to 70 is 30, so the peak is -15; the 2 allows for tick steps.
        assertEquals(-15, highestPoint(s, bob), 2);
        s.updatePlanet("2 170");
        // 70 to 170 is 100, and half of it, 50, is capped at 40.
        assertEquals(-40, highestPoint(s, bob), 2);
        assertEquals(170, bob.x);
        assertEquals(0, bob.y);
        // Landed past Ann, Bob comes after her.
        s.selectPlanetById(2);
        // The order follows x: Ann 110, Bob 170, Joe 180.
        assertEquals("Ann", s.selectPrevious().title);
        // A new target while moving first puts it on the old one.
        s.updatePlanet("2 60");
        s.update(true);
        s.updatePlanet("2 100");
        // The first move is cut short at 60 before the second starts.
        assertEquals(60, bob.x);
        highestPoint(s, bob);
        assertEquals(100, bob.x);
        // The player's own one off the strip is put there at once.
        s.updatePlanet("9 950");
        assertEquals(950, s.currentPlanet.x);
        assertFalse(s.currentPlanet.animating);
    }

    /** Ticks the scene until the move ends; returns the highest y it reached. */
    private static int highestPoint(PlanetScene2 s, AvatarWidget a) throws Exception {
        // Characters stand at y 0 and rise to negative y, so min keeps the peak; without a move
        // this returns 0.
        int top = 0;
        while (a.animating) {
            s.update(true);
            top = Math.min(top, a.y);
            Thread.sleep(5);
        }
        return top;
    }
}
