/*
 * Draws one character in a scene: a head cell stacked on a body cell, or a parsed set of custom
 * cells, plus aura and nimbus images picked from a power value, a fire or light tag, a bouncing
 * status icon, an orbiting frame effect and a flickering bar during join and leave animations.
 * finishAnimation must pick the small- or large-screen tables before any layout or drawing,
 * because rebuildLayout, drawTag and the frame code read those active arrays. update drives
 * everything per tick: container update, join/leave counter, blink and frame step, with paint
 * split over paintItems, drawIfActive and drawAura. Static vectors of menu items, type records and
 * status overrides are shared by all instances and feed fillMenu.
 */
package unnamed;

import galaxy.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * A container object with objectType 1 whose shared images and screen-size constants are static
 * and loaded on first construction.
 */
public final class Character extends AnimatedContainer {
    static {
        CalraRel.classLoaded("n");
    }

    public static int bodyId = ResourceManager.bodyCode;
    public static int headId = ResourceManager.headCode;
    /**
     * Unit denominations for buildAnimFrames, taken greedily from largest to smallest; 130 becomes
     * one 75, two 25 and one 5.
     */
    private static int[] animFrameSteps = new int[]{5, 25, 75, 375, 1875, 9375, 46875, 234375};
    /**
     * Ascending, so setPower keeps the last index met: a power of 600 passes 100 and 500 and gives
     * aura index 1.
     */
    public static int[] auraThresholds = new int[]{100, 500, 1000, 5000, 10000};

    /**
     * Active per-level head lift, indexed by level minus 1; 49 entries, the same count as
     * moveOffsets and stepSpacings, so a level that survives rebuildLayout is also in range for
     * drawTag.
     */
    public static int[] yOffsets;
    public static int[] yOffsetsSmall = new int[]{-5, -3, -3, -1, -1, -2, -1, -2, -2, -2, -4, -2, -6, -2, -3, -2, -2, -2, -5, -5, -1, -2, -2, -1, -1, -1, -2, -10, -3, -2, -9, -8, -6, -4, -6, -2, -3, -4, -1, -5, -2, -1, -2, -2, -3, -2, -1, -1, -1};
    public static int[] yOffsetsLarge = new int[]{-7, -7, -6, -7, -13, -5, -5, -6, -5, -6, -5, -5, -9, -5, -7, -5, -2, -6, -8, -7, -6, -5, -5, -6, -6, -6, -10, -19, -5, -5, -24, -20, -16, -11, -17, -4, -5, -2, -6, -8, -4, -3, -4, -4, -7, -4, -2, -4, -6};
    public int zOrder;

    /**
     * Active per-stage body height, indexed by stage minus 1; 51 entries, so stage 53 falls
     * outside and uses the body height fallback.
     */
    public static int[] rowHeights;
    public static int[] rowHeightsSmall = new int[]{28, 30, 28, 29, 28, 29, 26, 26, 28, 26, 26, 28, 27, 27, 29, 30, 27, 27, 13, 28, 28, 17, 26, 28, 26, 24, 33, 29, 28, 28, 28, 28, 27, 29, 27, 28, 29, 29, 29, 30, 29, 29, 28, 30, 28, 29, 28, 28, 29, 30, 18};
    public static int[] rowHeightsLarge = new int[]{81, 79, 84, 82, 82, 80, 79, 82, 76, 82, 81, 80, 75, 76, 76, 82, 76, 72, 45, 74, 74, 36, 75, 80, 63, 46, 76, 67, 81, 67, 81, 76, 74, 83, 78, 80, 82, 83, 81, 80, 71, 79, 81, 86, 80, 78, 80, 83, 79, 82, 43};
    /**
     * Active tag offsets for renderMode 3, indexed by level minus 1; the large variant holds the
     * same values as stepSpacingsLarge.
     */
    public static int[] moveOffsets;
    public static int[] moveOffsetsSmall = new int[]{-2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, -5, 0, 0, 1, 1, 1, 1, 1, -1, 1, 1, 1, 1, -10, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -3, 1, 1, 1};
    public static int[] moveOffsetsLarge = new int[]{-13, -4, -4, -6, -14, -5, -8, -6, -3, -7, -4, -4, -7, -19, -6, -6, -4, -4, -4, -4, -6, -6, -6, -7, -4, -5, -37, -6, -6, -4, -19, -7, -6, -3, -12, -3, -4, -4, -3, -3, -4, -2, -2, -3, -4, -11, -6, -4, -12};
    /**
     * Active tag offsets for every render mode other than 3, subtracted from the tag's y in
     * drawTag.
     */
    public static int[] stepSpacings;
    public static int[] stepSpacingsSmall = new int[]{-10, -7, -7, -7, -7, -7, -11, -9, -3, -10, -5, -10, -6, -14, -8, -5, -7, -9, -9, -9, -9, -8, -10, -9, -8, -11, -18, -6, -7, -6, -9, -4, -6, -9, -8, -9, -7, -7, -6, -7, -7, -7, -5, -7, -6, -9, -7, -6, -6};
    public static int[] stepSpacingsLarge = new int[]{-13, -4, -4, -6, -14, -5, -8, -6, -3, -7, -4, -4, -7, -19, -6, -6, -4, -4, -4, -4, -6, -6, -6, -7, -4, -5, -37, -6, -6, -4, -19, -7, -6, -3, -12, -3, -4, -4, -3, -3, -4, -2, -2, -3, -4, -11, -6, -4, -12};

    public String menuLabel;

    /**
     * -1 means no power was set; drawAura draws nothing until setPower stores a non-negative
     * magnitude.
     */
    public int power = -1;
    public int effectId = 0;
    public int prevEffectId = 0;
    public String caption;
    public int level;
    public int stage;
    /**
     * 3 draws the light icon and 4 the fire icon in drawTag; setLabel sets these only from a
     * prefix and otherwise keeps the previous mode.
     */
    public int renderMode = 2;
    /**
     * Set when the power passed to setPower was negative; selects negative nimbus images and
     * suppresses the aura.
     */
    private boolean reversed;
    private boolean blinking;
    private boolean leaving;
    private boolean joining;
    public long lastActionTime;
    /**
     * Grows by animStep to just past animLimit, then shrinks back to 0; also the bar width in
     * drawBar.
     */
    private int animCounter;
    /**
     * 0 while the counter rises, 1 while it falls; reset only by resetAnim.
     */
    private int animPhase;
    /**
     * Whether the character body is drawn during a join or leave; flipped once at the peak of the
     * counter.
     */
    private boolean visible;
    /**
     * -1 means unset, and only then do resetAnim and setColors fill in a scheme.
     */
    private int barColor = -1;
    private int barBorder;
    private int barTickColor;

    /**
     * Number of random vertical ticks drawn per bar paint; like the fields below it, overwritten
     * per screen size by the constructor.
     */
    private static int barTickCount = 45;
    private static int barTickHeight = 5;
    public static int animLimit = 22;
    public static int animStep = 2;
    /**
     * Status icon position relative to the character origin, shared by drawStatus and
     * hitTestStatus so drawing and hit testing stay aligned.
     */
    private static int statusOffsetX = 9;
    private static int statusOffsetY = -57;

    private Cell headSprite;
    private Cell bodySprite;
    private static BarList sleepSprite;
    private static Image fireIcon;
    private static Image lightIcon;
    private static Image blankImage;
    private Image nimbusImage;
    private Image auraImage;
    private Image statusImage;
    public boolean ready;

    private long lastFrameTime;
    /**
     * Minimum milliseconds between frame-effect steps in advanceFrame.
     */
    private long frameInterval = 30;
    public static int[] frameXOffsets;
    public static int[] frameYOffsets;
    public static int[] frameXOffsetsSmall = new int[]{1000, 1000, -17, -19, -22, -21, -16, -8, 3, 10, 14, 12, 10};
    public static int[] frameYOffsetsSmall = new int[]{1000, 1000, 27, 26, 22, 18, 13, 11, 13, 18, 22, 25, 26};
    public static int[] frameXOffsetsLarge = new int[]{1000, 1000, -40, -43, -50, -48, -38, -20, 10, 26, 35, 33, 30};
    public static int[] frameYOffsetsLarge = new int[]{1000, 1000, 54, 52, 44, 36, 26, 22, 26, 34, 44, 50, 52};
    /**
     * -1 switches the frame effect off; otherwise an index into frameXOffsets and frameYOffsets.
     */
    private int frameIndex = -1;
    /**
     * +1 or -1, the way advanceFrame walks the offset tables.
     */
    private int frameDirection;
    private static CachedImage frameEffect;
    private static CachedImage frameEffectAlt;
    public int rank;
    /**
     * Optional view painted behind the character when its depth is negative and in front
     * otherwise.
     */
    private BarList badge;
    /**
     * Shared across all characters and returned by fillMenu.
     */
    private static Vector menuItems = new Vector();
    /**
     * Each entry is {menuStatus, objType, values...}, built by addTypeRecord and matched by
     * findTypeRecord.
     */
    private static Vector typeRecords = new Vector();

    /**
     * {key, value} pairs with at most one pair per key, kept by putStatusOverride.
     */
    private static Vector statusOverrides = new Vector();

    /**
     * Size of the sleep sprite, used by applyBaseSize to lay out custom characters.
     */
    private static int baseWidth = 0;
    private static int baseHeight = 0;

    /**
     * Layer-hiding bitmask replaced on every setBadge call.
     */
    private int flags;

    public Character() {
        objectType = 1;
        // Shared images load only on the first construction, or the first after
        // staticSuperCleaningRoutine nulls fireIcon.
        if (fireIcon == null) {
            fireIcon = ResourceManager.getImage(ResourceManager.initialId);
            lightIcon = ResourceManager.getImage(ResourceManager.idStart);
            blankImage = ResourceManager.getImage(ResourceManager.avatarPlaceholderId);
            frameEffect = ResourceManager.getImageEntry(ResourceManager.effectId, true, false);
            frameEffectAlt = ResourceManager.getImageEntry(ResourceManager.effectAltId, true, false);
            sleepSprite = new BarList();
            // The sleep sprite is the body with the head moved up by the body's height, so the
            // head sits exactly on top.
            Cell cell = new Cell(ResourceManager.getImageEntry(bodyId, false, false));
            sleepSprite.addFrame(cell);
            int height = cell.getHeight();
            cell = new Cell(ResourceManager.getImageEntry(headId, false, false));
            cell.move(0, -height);
            sleepSprite.addFrame(cell);

            baseWidth = sleepSprite.getWidth();
            baseHeight = sleepSprite.getHeight();

            if (!Platform.isLargeScreen()) {
                statusOffsetX = 9;
                statusOffsetY = -57;
            } else {
                statusOffsetX = 20;
                statusOffsetY = -120;
            }

        }
        // Screen-size constants are reset on every construction, outside the one-time block, so
        // they track the current screen.
        if (!Platform.isLargeScreen()) {
            animLimit = 22;
            animStep = 2;
            barTickCount = 45;
            barTickHeight = 5;
        } else {
            animLimit = 50;
            animStep = 4;
            barTickCount = 70;
            barTickHeight = 10;
        }
        // Keeps a {0, 0} entry in statusOverrides, replacing any older value stored for key 0.
        putStatusOverride(0, 0);
    }

    /**
     * Must run before applyLevel, drawTag or the frame effect, which index these arrays without
     * null checks.
     */
    public static void finishAnimation() {
        if (!Platform.isLargeScreen()) {
            rowHeights = rowHeightsSmall;
            yOffsets = yOffsetsSmall;
            moveOffsets = moveOffsetsSmall;
            stepSpacings = stepSpacingsSmall;
            frameXOffsets = frameXOffsetsSmall;
            frameYOffsets = frameYOffsetsSmall;
        } else {
            rowHeights = rowHeightsLarge;
            yOffsets = yOffsetsLarge;
            moveOffsets = moveOffsetsLarge;
            stepSpacings = stepSpacingsLarge;
            frameXOffsets = frameXOffsetsLarge;
            frameYOffsets = frameYOffsetsLarge;
        }
    }

    /**
     * Empties the three shared registries; statusOverrides regains a {0, 0} entry on the next
     * construction.
     */
    public static void recomputeBounds() {
        typeRecords.removeAllElements();
        statusOverrides.removeAllElements();
        menuItems.removeAllElements();
    }

    private void recordTime() {
        lastActionTime = System.currentTimeMillis();
    }

    public final void setLabel(String label) {
        if (label.startsWith("+")) {
            renderMode = 3;
            label = label.substring(1);
        }

        if (label.startsWith("@")) {
            renderMode = 4;
            label = label.substring(1);
        }

        title = WordWrapFont.normalize(label);
    }

    public final void setTitle(String text) {
        // "-" means no menu label and is turned into null before normalization.
        if (text.equals("-")) {
            text = null;
        }

        menuLabel = WordWrapFont.normalize(text);
    }

    public final void setPower(int power) {
        this.power = power;
        // reversed is taken before clamping, so it stays true for every negative input.
        this.reversed = this.power < 0;
        // Any value below -100 becomes 100, so -250 ends as power 100 with reversed true.
        if (this.power < -100) {
            this.power = 100;
        }

        this.power = Math.abs(this.power);
        int nimbusIndex = -1;
        int auraIndex = -1;
        this.nimbusImage = null;
        this.auraImage = null;

        for (int i = 0; i < auraThresholds.length; ++i) {
            if (this.power >= auraThresholds[i]) {
                auraIndex = i;
            }
        }

        int capped = this.power;
        if (capped > 500000) {
            capped = 500000;
        }

        // Each band maps to a nimbus index, and some low results become -1. Traces: 600 gives 1;
        // 500 gives 0 and so -1; 250 gives 2; 150 gives 1 and so -1; 3000 gives 3; 7000 gives 2;
        // 10000 gives -1; 200000 gives 1; anything from 500000 gives 4.
        if (capped >= 10000) {
            nimbusIndex = capped / 100000 - 1;
        } else if (capped >= 5000) {
            nimbusIndex = capped / 1000 - 5;
            if (nimbusIndex == 0) {
                nimbusIndex = -1;
            }
        } else if (capped >= 1000) {
            nimbusIndex = capped / 1000;
            if (nimbusIndex < 2) {
                nimbusIndex = -1;
            }
        } else if (capped >= 500) {
            nimbusIndex = capped / 100 - 5;
            if (nimbusIndex == 0) {
                nimbusIndex = -1;
            }
        } else if (capped >= 100) {
            nimbusIndex = capped / 100;
            if (nimbusIndex < 2) {
                nimbusIndex = -1;
            }
        } else if (this.power >= 50) {
            nimbusIndex = 4;
        } else if (this.power >= 25) {
            nimbusIndex = 3;
        } else if (this.power >= 20) {
            nimbusIndex = 2;
        } else if (this.power >= 15) {
            nimbusIndex = 1;
        } else if (this.power >= 10) {
            nimbusIndex = 0;
        }

        // Image ids are consecutive from a base id, so the index is added to it; a reversed power
        // uses the negative-unit series.
        if (nimbusIndex >= 0) {
            int imageId;
            if (this.reversed) {
                imageId = ResourceManager.negativeUnitsId + nimbusIndex;
            } else {
                imageId = ResourceManager.nimbsId + nimbusIndex;
            }

            this.nimbusImage = ResourceManager.getImage(imageId);
            Midlet.sout("indexNimb = " + nimbusIndex);
        }

        // The aura applies only to non-negative powers; a reversed power never gets one here.
        if (auraIndex >= 0 && !this.reversed) {
            this.auraImage = ResourceManager.getImage(ResourceManager.aurasId + auraIndex);
            Midlet.sout("indexAura = " + auraIndex);
        }

        // With a reversed power between 100 and 499, blankImage is used as a marker. drawAll and
        // drawTag compare the nimbus to blankImage by reference to choose the substitute
        // drawing.
        if (auraIndex == 0 && this.reversed) {
            this.nimbusImage = blankImage;
        }

    }

    public final void setEffect(int effectId) {
        // The previous effect id is kept before the new one replaces it.
        this.prevEffectId = this.effectId;
        this.effectId = effectId;
        this.statusImage = ImageLoader.getStatusImage(effectId);
    }

    /**
     * Builds a character from split fields. A non-negative first field gives level, stage and then
     * power. A negative first field -n gives n groups of five fields (source, x, y, layer, unused)
     * and then power, so "-2" puts the power at index 11.
     */
    public static Character parseCharacter(String[] parts) {
        BarList customSprites = new BarList();
        Character character = new Character();
        int index = 0;
        int custom = 0;
        // index now points past parts[0]; the level path advances it once more, past the stage.
        index++;
        int first;
        if ((first = StringUtil.parseInt(parts[0])) >= 0) {
            index++;
            character.applyLevel(first, StringUtil.parseInt(parts[1]));
        } else {
            custom = 1;
            int count = Math.abs(first);
            for (int i = 0; i < count; i++) {
                String source = parts[index++];
                int x = Integer.parseInt(parts[index++]);
                int y = Integer.parseInt(parts[index++]);
                int layer = Integer.parseInt(parts[index++]);
                // the fifth field of each entry is parsed but not used
                Integer.parseInt(parts[index++]);
                CachedImage image = new CachedImage(source);
                Cell cell = new Cell(image);
                cell.setPosition(x, y);
                cell.anchor = layer;
                customSprites.addFrame(cell);
            }
            character.addItem(customSprites);
        }

        character.setPower(StringUtil.parseInt(parts[index]));
        // Custom characters are laid out to the sleep sprite's size. ready stays false, so drawAll
        // paints the container items instead of head and body.
        if (custom == 1) {
            character.layoutPending = true;
            character.applyBaseSize();
            character.applyPendingLayout();
        }

        return character;
    }

    /**
     * Replaces the current cells with a head chosen by level and a body chosen by stage, positions
     * them through rebuildLayout, and sets ready so drawAll and drawTag use them.
     */
    public final BarList applyLevel(int level, int stage) {
        this.clearItems();
        // Stage 1000 is an alias for 53. Stage 53 loads its body by raw resource id instead of
        // through getBodyImage.
        if (stage == 1000) {
            stage = 53;
        }

        this.level = level;
        this.stage = stage;
        BarList sprites = new BarList();
        boolean special;
        if (stage == 53) {
            special = true;
        } else {
            special = false;
        }

        this.headSprite = new Cell(ResourceManager.getHeadImage(level));
        CachedImage bodyImage;
        if (!special) {
            bodyImage = ResourceManager.getBodyImage(stage);
        } else {
            bodyImage = ResourceManager.getImageEntry(stage, true, false);
        }

        this.bodySprite = new Cell(bodyImage);
        // A cell reporting flag 3 marks the layout as pending, and advance rebuilds the head
        // position once that layout has settled.
        if (this.headSprite.getFlag() == 3 || this.bodySprite.getFlag() == 3) {
            this.layoutPending = true;
        }

        this.rebuildLayout();
        // The head is added before the body, as the frame order of the returned list.
        sprites.addFrame(this.headSprite);
        sprites.addFrame(this.bodySprite);
        this.addItem(sprites);
        this.ready = true;
        return sprites;
    }

    /**
     * Stacks the head cell above the body. The lift is the row height for the stage plus the y
     * offset for the level, and both tables are 1-based.
     */
    private void rebuildLayout() {
        if (this.headSprite != null && this.bodySprite != null) {
            int rowHeight;
            int yOffset = 0;
            int stageIndex = this.stage - 1;
            int levelIndex = this.level - 1;
            // A stage outside the table falls back to the body's own height minus 1.
            if (stageIndex >= 0 && stageIndex < rowHeights.length) {
                rowHeight = rowHeights[stageIndex];
            } else {
                rowHeight = this.bodySprite.getHeight() - 1;
            }

            if (levelIndex >= 0 && levelIndex < yOffsets.length) {
                yOffset = yOffsets[levelIndex];
            } else {
                // A level outside the table is reset to 0, and drawTag treats 0 as having no
                // per-level adjustment. rowHeights and yOffsets must have been set by
                // finishAnimation before this runs.
                this.level = 0;
            }

            // Small-screen trace: stage 1 and level 1 give 28 plus -5, so the head sits 23 pixels
            // above the body origin.
            this.headSprite.setPosition(0, -(yOffset + rowHeight));
        }
    }

    /**
     * Dropping the cell references makes rebuildLayout a no-op and makes drawAll skip head and
     * body until applyLevel runs again.
     */
    public final void clearItems() {
        super.clearItems();
        this.headSprite = null;
        this.bodySprite = null;
    }

    /**
     * Storing a rank also restarts the blink window and the status bounce phase, since both are
     * timed from lastActionTime.
     */
    public final void setRank(int rank) {
        this.rank = rank;
        this.recordTime();
    }

    /**
     * A leave overrides a running join. visible starts true, so the flip at the peak hides the
     * character for the shrinking half.
     */
    public final void startLeave(int scheme) {
        this.dirty = true;
        this.leaving = true;
        this.joining = false;
        this.visible = true;
        this.resetAnim(scheme);
        this.recordTime();
    }

    /**
     * showFrame is set even when the join is ignored. visible starts false, so the character
     * appears at the peak of the animation.
     */
    public final void join() {
        this.showFrame = true;
        // A join is ignored while a join or leave is already running. Only a missing color is
        // filled in.
        if (!this.joining && !this.leaving) {
            this.joining = true;
            this.leaving = false;
            this.visible = false;
            this.resetAnim(4);
            this.recordTime();
        } else {
            if (this.barColor == -1) {
                this.setColorScheme(4);
            }

            Midlet.sout("JOIN while join");
        }

    }

    /**
     * Blinking stays on until 1.5 s after lastActionTime, and any later recordTime extends it.
     */
    public final void blink() {
        this.blinking = true;
        this.recordTime();
    }

    /**
     * Animated moves go through animateTo with the target as x and 0 as y; otherwise the position
     * is set at once.
     */
    public final void startMove(int target, boolean animated) {
        if (animated) {
            this.animateTo(target, 0, -1, -1);
        } else {
            this.setPosition2(target, 0);
        }

    }

    /**
     * Restarts the counter from the rising phase; a colour already set, including by setColors, is
     * kept.
     */
    private void resetAnim(int scheme) {
        this.animCounter = 0;
        this.animPhase = 0;
        if (this.barColor == -1) {
            this.setColorScheme(scheme);
        }

    }

    /**
     * A color of -1 with fallbackScheme -1 leaves the bar unset, so the next resetAnim fills it
     * from its own scheme.
     */
    public final void setColors(int color, int border, int tickColor, int fallbackScheme) {
        this.barColor = color;
        this.barBorder = border;
        this.barTickColor = tickColor;
        if (this.barColor == -1 && fallbackScheme != -1) {
            this.setColorScheme(fallbackScheme);
        }

    }

    /**
     * Schemes 1 and 4 draw white, and 2 and 3 draw red. Any other scheme leaves the previous color
     * in place but still resets the border and tick colour.
     */
    private void setColorScheme(int scheme) {
        if (scheme != 4 && scheme != 1) {
            if (scheme == 2) {
                // 16711680 is 0xFF0000 red; 16777215 below is 0xFFFFFF white.
                this.barColor = 16711680;
            } else if (scheme == 3) {
                this.barColor = 16711680;
            }
        } else {
            this.barColor = 16777215;
        }

        this.barBorder = 6447871;
        this.barTickColor = 0;
    }

    /**
     * The bar runs vertically from graphics row 0 down to y, horizontally centred on x plus left.
     */
    private void drawBar(Graphics g, int x, int y) {
        // The bar spans ±animCounter/2 around the offset, so it grows and shrinks with the join
        // and leave animation.
        paintBar(g, x + this.left - this.animCounter / 2, x + this.left + this.animCounter / 2, 0, y, barTickCount, this.barColor, this.barBorder, this.barTickColor);
    }

    /**
     * Fills x0..x1 by y0..y1, adds border strips just outside the left edge and from x1 rightward,
     * then draws count ticks of barTickHeight at fresh random spots, so the bar looks different on
     * every paint.
     */
    public static void paintBar(Graphics g, int x0, int x1, int y0, int y1, int count, int fillColor, int borderColor, int tickColor) {
        int barWidth = x1 - x0;
        int barHeight = y1 - y0;
        g.setColor(fillColor);
        g.fillRect(x0, y0, barWidth, barHeight);

        int borderThickness;
        if (Platform.isLargeScreen()) {
            borderThickness = 3;
        } else {
            borderThickness = 2;
        }

        g.setColor(borderColor);
        g.fillRect(x0 - borderThickness, y0, borderThickness, barHeight);
        g.fillRect(x1, y0, borderThickness, barHeight);
        int tickLength = barTickHeight;
        g.setColor(tickColor);

        for (int i = 0; i < count; ++i) {
            int tickX = StringUtil.randomBetween(x0, x1);
            int tickY = StringUtil.randomBetween(y0, y1 - tickLength);
            g.drawLine(tickX, tickY, tickX, tickY + tickLength);
        }

    }

    public final boolean isActive() {
        return this.joining || this.leaving;
    }

    /**
     * Captures layoutChanged before the container update. If it cleared during this update on a
     * ready character, the head is repositioned against the new cell sizes.
     */
    public final int advance() {
        boolean wasChanged = this.layoutChanged;
        int result = super.update();
        if (this.ready && wasChanged && !this.layoutChanged) {
            this.rebuildLayout();
        }

        return result;
    }

    /**
     * A non-zero value from the container update is passed through. A return of 1 means a leave
     * animation has just finished. Otherwise 0 is returned.
     */
    public final int update() {
        int result;
        if ((result = this.advance()) != 0) {
            return result;
        } else {
            long now = System.currentTimeMillis();
            // Small-screen trace with step 2 and limit 22: the counter climbs 2..24 over 12 ticks,
            // flips visibility, then falls 22..0 over 12 more, so a join or leave lasts 24
            // updates.
            if (this.joining || this.leaving) {
                if (this.animPhase == 0) {
                    this.animCounter += animStep;
                    if (this.animCounter > animLimit) {
                        this.animPhase = 1;
                        this.visible = !this.visible;
                    }
                } else {
                    this.animCounter -= animStep;
                    // When the counter reaches the bottom, a join just ends, but a leave also
                    // reports completion to the caller.
                    if (this.animCounter <= 0) {
                        // joining is cleared even during a leave. The leave return skips blink and
                        // frame handling for that tick.
                        this.joining = false;
                        if (this.leaving) {
                            this.leaving = false;
                            return 1;
                        }
                    }
                }
            }

            if (this.blinking) {
                // Blinking lasts 1.5 s from the last action and alternates the head offset every
                // 100 ms.
                if (now - this.lastActionTime > 1500L) {
                    this.blinking = false;
                    this.setBlinkState(0);
                } else if ((now - this.lastActionTime) % 200L > 100L) {
                    this.setBlinkState(2);
                } else {
                    this.setBlinkState(0);
                }
            }

            this.advanceFrame();
            return 0;
        }
    }

    /**
     * Shifts only the head by 0 or 2 pixels through its offsetY; it does nothing before
     * applyLevel.
     */
    private void setBlinkState(int state) {
        if (this.headSprite != null) {
            this.headSprite.offsetY = state;
        }

    }

    /**
     * Skipped while joining or leaving, when drawIfActive does the drawing instead.
     */
    public final void paintItems(Graphics gctx, int x, int y) {
        if (this.showFrame && !this.joining && !this.leaving) {
            this.drawAll(gctx, x, y);
        }
    }

    /**
     * The bar is drawn on every call during the animation; the character itself only in its
     * visible half.
     */
    public final void drawIfActive(Graphics g, int x, int y) {
        if (this.showFrame && (this.joining || this.leaving)) {
            if (this.visible) {
                this.drawAll(g, x, y);
            }

            this.drawBar(g, x, y);
        }
    }

    public final void drawAll(Graphics g, int x, int y) {
        if (this.badge != null && this.badge.depth < 0) {
            this.badge.paint(g, x + this.left, y + this.top);
        }

        // While the layout is changing, the sleep sprite and an animated icon stand in for the
        // character.
        if (!this.layoutChanged) {

            // The flags bits hide individual layers: 1 hides the head, 2 the body or blank
            // image, 4 the container items, 8 the aura, 16 the fire icon, 32 the light icon, 64
            // the status image, and 128 the frame effect.
            if (this.nimbusImage != blankImage) {
                if (this.ready) {
                    if (this.bodySprite != null && (this.flags & 2) == 0) {
                        this.bodySprite.paint(g, x + this.left, y + this.top);
                    }

                    if (this.headSprite != null && (this.flags & 1) == 0) {
                        this.headSprite.paint(g, x + this.left, y + this.top);
                    }
                } else if ((this.flags & 4) == 0) {
                    super.paintItems(g, x, y);
                }
            } else if ((this.flags & 2) == 0) {
                g.drawImage(blankImage, x + this.left, y + this.top, Graphics.HCENTER | Graphics.BOTTOM);
            }

            this.drawTag(g, x, y);
            this.drawStatus(g, x, y);
        } else {
            sleepSprite.paintAt(g, x + this.left, y + this.top, Graphics.HCENTER | Graphics.BOTTOM);
            // Eight icon frames of 150 ms each: at 1200 ms since the epoch the frame is 0, at 1350
            // ms it is 1.
            int frame = (int) (System.currentTimeMillis() / 150L % 8L);
            int iconY = y + this.top - 9;
            if (Platform.isLargeScreen()) {
                iconY -= 15;
            }

            ResourceManager.drawIcon(g, x + this.left, iconY, Graphics.HCENTER | Graphics.BOTTOM, frame);
        }

        // A badge with non-negative depth is drawn after the character so it covers it.
        if (this.badge != null && this.badge.depth >= 0) {
            this.badge.paint(g, x + this.left, y + this.top);
        }

        // The frame effect is drawn last in both branches, so it is never covered.
        this.drawFrameEffect(g, x, y);

    }

    /**
     * Places the fire or light icon above the head. The base height comes from the selected item's
     * top, or the blank image's height when the nimbus marker is set, and is then adjusted per
     * level and mode.
     */
    private void drawTag(Graphics g, int x, int y) {
        int offsetY = 0;
        if (this.nimbusImage != blankImage) {
            if (this.selected != null) {
                offsetY = this.selected.getTop();
            }
        } else {
            offsetY = -blankImage.getHeight();
        }

        if (this.ready) {
            if (this.renderMode == 3) {
                // Levels 0 and headId use fixed adjustments. Other levels index the 49-entry
                // tables, which rebuildLayout guarantees by resetting a level outside yOffsets to
                // 0.
                if (this.level > 0 && this.level != headId) {
                    offsetY -= moveOffsets[this.level - 1];
                } else {
                    offsetY--;
                }
            } else {
                if (this.level > 0 && this.level != headId) {
                    // Small-screen trace in mode 2 with level 3: stepSpacings[2] is -7, so the tag
                    // moves 7 pixels further down before the selected item's offset is added.
                    offsetY -= stepSpacings[this.level - 1];
                } else {
                    offsetY += 5;
                }

                if (this.selected != null) {
                    offsetY += this.selected.offsetY;
                }
            }
        } else {
            offsetY--;
        }

        if (this.renderMode == 4) {
            if ((this.flags & 16) == 0) {
                g.drawImage(fireIcon, x + this.left, y + this.top + offsetY, Graphics.HCENTER | Graphics.BOTTOM);
            }
        } else if (this.renderMode == 3 && (this.flags & 32) == 0) {
            g.drawImage(lightIcon, x + this.left, y + this.top + offsetY, Graphics.HCENTER | Graphics.BOTTOM);
        }

    }

    /**
     * Drawn in a separate pass from drawAll, so the caller decides the aura's layer relative to
     * the character.
     */
    public final void drawAura(Graphics gctx, int x, int y) {
        // During a join or leave, the aura follows the blink visibility.
        if (this.showFrame && this.power != -1 && !this.layoutChanged && (this.flags & 8) == 0 && (!this.joining && !this.leaving || this.visible)) {
            this.drawAuraImage(gctx, x, y);
        }
    }

    /**
     * The aura is anchored at the character's base; the nimbus sits 1 pixel above the selected
     * item's top, or at the base without a selection.
     */
    private void drawAuraImage(Graphics g, int x, int y) {
        int nimbusY = 0;
        if (!this.reversed && this.auraImage != null) {
            g.drawImage(this.auraImage, x + this.left, y + this.top, Graphics.HCENTER | Graphics.BOTTOM);
        }

        if (this.nimbusImage != null && this.nimbusImage != blankImage) {
            if (this.selected != null) {
                nimbusY = this.selected.getTop() - 1;
            }

            g.drawImage(this.nimbusImage, x + this.left, y + this.top + nimbusY, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * The icon drops by 1 pixel during the second half of each 500 ms cycle counted from
     * lastActionTime.
     */
    private void drawStatus(Graphics g, int x, int y) {
        if (this.statusImage != null && (this.flags & 64) == 0) {
            int bounce = 0;
            if ((System.currentTimeMillis() - this.lastActionTime) % 500L > 250L) {
                bounce = 1;
            }

            g.drawImage(this.statusImage, x + this.left + statusOffsetX, y + this.top + statusOffsetY + bounce, 0);
        }

    }

    /**
     * Tests against a square of the icon size at the drawn spot without the bounce. It checks
     * effectId rather than statusImage, so an effect id without an image is still hit-testable.
     */
    public final boolean hitTestStatus(int pointX, int pointY, int x, int y) {
        return this.effectId != 0 && (this.flags & 64) == 0 ? Rect2.containsPoint(x + this.left + statusOffsetX, y + this.top + statusOffsetY, ImageLoader.getIconSize(), ImageLoader.getIconSize(), pointX, pointY) : false;
    }

    /**
     * Turns an amount into a list of markup elements, one per unit image. Traces: 130 gives one
     * 75, two 25 and one 5. -20000 uses at most the 1875 step: ten 1875s, three 375s, one 75 and
     * two 25s. Zero gives an empty list, and a remainder below 5 is dropped.
     */
    public static Vector buildAnimFrames(int amount) {
        Vector frames = new Vector();
        int[] steps = animFrameSteps;
        boolean negative = amount < 0;
        int baseId;
        if (amount > 0) {
            baseId = ResourceManager.positiveUnitsId;
        } else {
            if (amount >= 0) {
                return frames;
            }

            baseId = ResourceManager.negativeUnitsId;
        }

        int remaining = Math.abs(amount);

        for (int step = steps.length - 1; step >= 0; --step) {
            if ((!negative || step <= 4) && remaining >= steps[step]) {
                int count;
                if ((count = remaining / steps[step]) > 0) {
                    int imageId = baseId + step;
                    Image image = ResourceManager.getImage(imageId);
                    int width = image.getWidth();
                    int height = image.getHeight();

                    for (int i = 0; i < count; ++i) {
                        String markup;
                        // The largest step is animated over three consecutive image ids and can
                        // only appear for positive amounts.
                        if (step == steps.length - 1) {
                            markup = "<a image_anim=\"1\" src=\"" + String.valueOf(imageId) + "~" + String.valueOf(imageId + 1) + "~" + String.valueOf(imageId + 2) + "\" w=\"" + String.valueOf(width) + "\" h=\"" + String.valueOf(height) + "\" frames_delay=\"270:270:270:270\" frames_seq=\"0:1:2:1\"></a>";
                        } else {
                            markup = "<a image=\"1\" src=\"" + String.valueOf(imageId) + "\" w=\"" + String.valueOf(width) + "\" h=\"" + String.valueOf(height) + "\"></a>";
                        }

                        frames.addElement(markup);
                    }
                }

                // The remainder carries to the next smaller step.
                remaining %= steps[step];
            }
        }

        return frames;
    }

    private void advanceFrame() {
        if (this.isFrameVisible()) {
            long now;
            // At most one step per call, however long the gap was, so a slow update rate slows the
            // effect.
            if ((now = System.currentTimeMillis()) - this.lastFrameTime >= this.frameInterval) {
                this.frameIndex += this.frameDirection;
                // The index wraps at both ends, so either direction cycles through all 13
                // positions.
                if (this.frameIndex < 0) {
                    this.frameIndex = frameXOffsets.length - 1;
                }

                if (this.frameIndex >= frameXOffsets.length) {
                    this.frameIndex = 0;
                }

                this.lastFrameTime = now;
            }
        }

    }

    public final void initFrame(int mode) {
        // Mode 0 turns the effect off; every other mode starts it.
        if (mode == 0) {
            this.frameIndex = -1;
        } else {
            this.lastFrameTime = System.currentTimeMillis();
            // Starts at a random frame in a random direction. Indices 0 and 1 hold 1000 in the
            // offset tables, which places the effect far off the character.
            this.frameIndex = StringUtil.randomInt(frameXOffsets.length);
            if (StringUtil.randomInt(100) < 50) {
                this.frameDirection = 1;
            } else {
                this.frameDirection = -1;
            }

        }
    }

    private void drawFrameEffect(Graphics g, int x, int y) {
        if (this.isFrameVisible()) {
            // The table y values are subtracted, so a larger value lifts the effect higher above
            // the character.
            int drawX = x + this.left + frameXOffsets[this.frameIndex] + 3;
            // Frames 6 to 9 use the alternate effect image.
            if (this.frameIndex >= 6 && this.frameIndex <= 9) {
                frameEffectAlt.draw(g, drawX, y + this.top - frameYOffsets[this.frameIndex], Graphics.HCENTER | Graphics.VCENTER);
            } else {
                frameEffect.draw(g, drawX, y + this.top - frameYOffsets[this.frameIndex], Graphics.HCENTER | Graphics.VCENTER);
            }

        }
    }

    /**
     * Hidden when switched off or when flag bit 128 is set.
     */
    private boolean isFrameVisible() {
        return this.frameIndex == -1 || (this.flags & 128) != 0 ? false : true;
    }

    /**
     * Always clears this character's own child items and badge and replaces flags. A zero viewId
     * leaves no badge and no status override.
     */
    public final void setBadge(int objType, int menuStatus, int flags, int viewId) {
        this.children.removeAllElements();
        this.badge = null;
        this.flags = flags;
        if (viewId != 0) {
            putStatusOverride(objType, menuStatus);
            this.badge = ResourceManager.getView(viewId);
        }
    }

    /**
     * Removes any pair with the same key before appending, so the newest pair for a key is always
     * last and unique.
     */
    private static void putStatusOverride(int key, int value) {
        for (int i = 0; i < statusOverrides.size(); ++i) {
            int[] pair;
            if ((pair = (int[]) statusOverrides.elementAt(i))[0] == key) {
                statusOverrides.removeElementAt(i);
                break;
            }
        }

        statusOverrides.addElement(new int[]{key, value});
    }

    private static int[] findStatusOverride(int key) {
        for (int i = 0; i < statusOverrides.size(); ++i) {
            int[] pair;
            if ((pair = (int[]) statusOverrides.elementAt(i))[0] == key) {
                return pair;
            }
        }

        return null;
    }

    /**
     * Always reads the small-screen table, wrapping the index: 53 gives index 2 (28) and -3 gives
     * index 3.
     */
    public static int rowHeightAt(int index) {
        return rowHeightsSmall[Math.abs(index % rowHeightsSmall.length)];
    }

    /**
     * For each station id, finds its menu status (0 without an override) and the matching type
     * record, then fills both the shared menu and this character's children. The selected flag is
     * 1 when the station's state matches the active view mode.
     */
    public final Vector fillMenu(ItemList list) {
        Vector stationIds = PlanetScene.getStationIds();
        for (int i = 0; i < stationIds.size(); ++i) {
            int objType = StringUtil.parseInt((String) stationIds.elementAt(i));
            Midlet.sout("fillMenu. objType = " + objType);
            int menuStatus;
            int[] pair;
            if ((pair = findStatusOverride(objType)) != null) {
                menuStatus = pair[1];
            } else {
                menuStatus = 0;
            }

            Midlet.sout("fillMenu. menuStatus = " + menuStatus);
            int[] typeEntry;
            if ((typeEntry = findTypeRecord(menuStatus, objType)) != null) {
                int viewModeSelected = 0;
                AnimatedGroup station;
                if ((station = PlanetScene.findStation(objType)).stateId == Platform.activeViewMode) {
                    viewModeSelected = 1;
                }

                ItemRecord.fillByType(list, menuItems, objType, typeEntry, viewModeSelected);
                ItemRecord.fillByType(list, this.children, objType, typeEntry, viewModeSelected);
            }
        }

        return menuItems;
    }

    /**
     * Returns the first match, so of duplicate records the earliest added wins.
     */
    private static int[] findTypeRecord(int menuStatus, int objType) {
        for (int i = 0; i < typeRecords.size(); ++i) {
            int[] entry;
            if ((entry = (int[]) typeRecords.elementAt(i))[0] == menuStatus && entry[1] == objType) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Fields are objType, menuStatus, a count n, then n values. They are stored as {menuStatus,
     * objType, values...}, so "7 1 2 10 20" becomes {1, 7, 10, 20}.
     */
    public static void addTypeRecord(String line) {
        String[] parts = StringUtil.split(line);
        int index = 0;
        index++;
        int objType = StringUtil.parseInt(parts[0]);
        index++;
        int menuStatus = StringUtil.parseInt(parts[1]);
        index++;
        int length;
        int[] entry;
        (entry = new int[length = 2 + StringUtil.parseInt(parts[2])])[0] = menuStatus;
        entry[1] = objType;

        for (int i = 2; i < length; ++i) {
            entry[i] = StringUtil.parseInt(parts[index++]);
        }

        typeRecords.addElement(entry);
    }

    /**
     * True when either the shared menu or this character's own children hold anything.
     */
    public final boolean hasChildren() {
        return menuItems.isEmpty() && this.children.isEmpty() ? false : true;
    }

    /**
     * Adds an item to the shared menu used by every character.
     */
    public static void addMenuItem(int groupId, String fields, String text) {
        ItemRecord record = new ItemRecord(groupId, fields, text);
        String hashedKey = record.hashedKey;

        ItemRecord existing;
        // An item with the same id and hashed key replaces the old one and moves to the end of the
        // list; one without a key replaces none.
        for (int i = 0; i < menuItems.size(); ++i) {
            String existingKey = (existing = (ItemRecord) menuItems.elementAt(i)).hashedKey;
            if (existing.groupId == groupId && hashedKey != null && hashedKey.equals(existingKey)) {
                Midlet.sout("user. получили пункт который есть, обновим его = " + text);
                menuItems.removeElementAt(i);
                break;
            }
        }

        menuItems.addElement(record);
    }

    public static void removeMenuItems(int groupId) {
        ItemRecord.removeItemsById(groupId, menuItems);
    }

    /**
     * Lays the character out to the sleep sprite's size, captured on first construction.
     */
    public final void applyBaseSize() {
        layoutBounds(baseWidth, baseHeight);
    }

    /**
     * Restores every static to its declared initial value, with fresh empty registries. It leaves
     * the active table references and the loaded images as they are, so finishAnimation must run
     * again to pick tables.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("n");
        bodyId = ResourceManager.bodyCode;
        headId = ResourceManager.headCode;
        animFrameSteps = new int[]{5, 25, 75, 375, 1875, 9375, 46875, 234375};
        auraThresholds = new int[]{100, 500, 1000, 5000, 10000};
        yOffsetsSmall = new int[]{-5, -3, -3, -1, -1, -2, -1, -2, -2, -2, -4, -2, -6, -2, -3, -2, -2, -2, -5, -5, -1, -2, -2, -1, -1, -1, -2, -10, -3, -2, -9, -8, -6, -4, -6, -2, -3, -4, -1, -5, -2, -1, -2, -2, -3, -2, -1, -1, -1};
        yOffsetsLarge = new int[]{-7, -7, -6, -7, -13, -5, -5, -6, -5, -6, -5, -5, -9, -5, -7, -5, -2, -6, -8, -7, -6, -5, -5, -6, -6, -6, -10, -19, -5, -5, -24, -20, -16, -11, -17, -4, -5, -2, -6, -8, -4, -3, -4, -4, -7, -4, -2, -4, -6};
        rowHeightsSmall = new int[]{28, 30, 28, 29, 28, 29, 26, 26, 28, 26, 26, 28, 27, 27, 29, 30, 27, 27, 13, 28, 28, 17, 26, 28, 26, 24, 33, 29, 28, 28, 28, 28, 27, 29, 27, 28, 29, 29, 29, 30, 29, 29, 28, 30, 28, 29, 28, 28, 29, 30, 18};
        rowHeightsLarge = new int[]{81, 79, 84, 82, 82, 80, 79, 82, 76, 82, 81, 80, 75, 76, 76, 82, 76, 72, 45, 74, 74, 36, 75, 80, 63, 46, 76, 67, 81, 67, 81, 76, 74, 83, 78, 80, 82, 83, 81, 80, 71, 79, 81, 86, 80, 78, 80, 83, 79, 82, 43};
        moveOffsetsSmall = new int[]{-2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, -5, 0, 0, 1, 1, 1, 1, 1, -1, 1, 1, 1, 1, -10, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, -3, 1, 1, 1};
        moveOffsetsLarge = new int[]{-13, -4, -4, -6, -14, -5, -8, -6, -3, -7, -4, -4, -7, -19, -6, -6, -4, -4, -4, -4, -6, -6, -6, -7, -4, -5, -37, -6, -6, -4, -19, -7, -6, -3, -12, -3, -4, -4, -3, -3, -4, -2, -2, -3, -4, -11, -6, -4, -12};
        stepSpacingsSmall = new int[]{-10, -7, -7, -7, -7, -7, -11, -9, -3, -10, -5, -10, -6, -14, -8, -5, -7, -9, -9, -9, -9, -8, -10, -9, -8, -11, -18, -6, -7, -6, -9, -4, -6, -9, -8, -9, -7, -7, -6, -7, -7, -7, -5, -7, -6, -9, -7, -6, -6};
        stepSpacingsLarge = new int[]{-13, -4, -4, -6, -14, -5, -8, -6, -3, -7, -4, -4, -7, -19, -6, -6, -4, -4, -4, -4, -6, -6, -6, -7, -4, -5, -37, -6, -6, -4, -19, -7, -6, -3, -12, -3, -4, -4, -3, -3, -4, -2, -2, -3, -4, -11, -6, -4, -12};
        barTickCount = 45;
        barTickHeight = 5;
        animLimit = 22;
        animStep = 2;
        statusOffsetX = 9;
        statusOffsetY = -57;
        frameXOffsetsSmall = new int[]{1000, 1000, -17, -19, -22, -21, -16, -8, 3, 10, 14, 12, 10};
        frameYOffsetsSmall = new int[]{1000, 1000, 27, 26, 22, 18, 13, 11, 13, 18, 22, 25, 26};
        frameXOffsetsLarge = new int[]{1000, 1000, -40, -43, -50, -48, -38, -20, 10, 26, 35, 33, 30};
        frameYOffsetsLarge = new int[]{1000, 1000, 54, 52, 44, 36, 26, 22, 26, 34, 44, 50, 52};
        menuItems = new Vector();
        typeRecords = new Vector();
        statusOverrides = new Vector();
    }

    /**
     * Drops the active tables, shared images and registries. Until staticClinitSuperClone runs,
     * the registry methods fail on null vectors, and the next constructor reloads the images
     * because fireIcon is null.
     */
    public static void staticSuperCleaningRoutine() {
        yOffsets = null;
        rowHeights = null;
        moveOffsets = null;
        stepSpacings = null;
        barTickCount = 0;
        barTickHeight = 0;
        animLimit = 0;
        animStep = 0;
        statusOffsetX = 0;
        statusOffsetY = 0;
        sleepSprite = null;
        fireIcon = null;
        lightIcon = null;
        blankImage = null;
        frameXOffsets = null;
        frameYOffsets = null;
        frameEffect = null;
        frameEffectAlt = null;
        menuItems = null;
        typeRecords = null;
        statusOverrides = null;
        baseWidth = 0;
        baseHeight = 0;
    }
}
