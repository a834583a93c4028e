/*
 * Models one avatar on a scene: head and body sprites or a sprite group parsed from text, a
 * numeric value that selects nimb and aura overlays, a status icon, a grow-and-shrink bar for
 * joining and leaving, and a small effect that circles the figure. The first constructor loads
 * images that all instances share. finishMotion must run before any layout, tag or frame-effect
 * code, because it points the active offset tables at the small-screen or large-screen set. Each
 * update advances the bar, the blink and the effect; paint or drawActive draws the figure, and
 * drawOverlays draws the nimb and aura in a separate pass. The static vectors of menu items, type
 * records and status overrides are shared by every instance and are read by fillMenu.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;
import galaxy.Midlet;

// Player avatar widget combining composite sprites, nimb/aura overlays, typed status icons, and menu actions.
public final class AvatarWidget extends Scene {
    /**
     * These are copied from ImageManager's defaults when the class initialises. bodyId and headId
     * build the lower and upper halves of the shared composite sprite, and drawTag also compares
     * column against headId.
     */
    public static int bodyId;
    public static int headId;
    /**
     * Unit values for buildImageTags. Each is five times the one before, except 75, which is three
     * times 25. An index into this array is also added to the base image id to get the tag's
     * image.
     */
    private static int[] sizeSteps;
    /**
     * setDisplaySize keeps the highest index whose threshold the value reaches as the aura index;
     * for example, 6000 gives index 3.
     */
    public static int[] sizeThresholds;
    /**
     * This is the active per-column set, and it stays null until finishMotion points it at
     * yOffsetsA or yOffsetsB.
     */
    public static int[] yOffsets;
    public static int[] yOffsetsA;
    public static int[] yOffsetsB;
    /**
     * This is the active per-row head-lift table, indexed by row - 1 in layoutSprites. It stays
     * null until finishMotion runs.
     */
    public static int[] rowHeights;
    public static int[] rowHeightsA;
    public static int[] rowHeightsB;
    /**
     * This is the active table drawTag uses in drawMode 3, indexed by column - 1. finishMotion
     * selects it.
     */
    public static int[] stepHeights;
    public static int[] stepHeightsA;
    public static int[] stepHeightsB;
    /**
     * This is the active table drawTag uses in every drawMode except 3, indexed by column - 1.
     */
    public static int[] stepOffsets;
    public static int[] stepOffsetsA;
    public static int[] stepOffsetsB;
    public int uiScale;
    /**
     * setCaption sets this; the caption "-" leaves it without text.
     */
    public String menuLabel;
    /**
     * A value of -1 means no value has been set, and drawOverlays then draws nothing. After
     * setDisplaySize it holds the absolute value.
     */
    public int displayValue;
    /**
     * hitTestStatus tests this id, not statusImage, so a non-zero id whose loader returned no
     * image can still be hit.
     */
    public int iconId;
    public int previousIconId;
    public String caption;
    /**
     * These select the head image and body image. layoutSprites sets column back to 0 when it is
     * outside the offset table.
     */
    public int column;
    public int row;
    /**
     * 2 by default; setText sets 3 for a "+" prefix and 4 for an "@" prefix. Only modes 3 and 4
     * draw an image in drawTag.
     */
    public int drawMode;
    /**
     * Set when the value passed to setDisplaySize is negative. It selects the negative unit images
     * for the nimb and suppresses the aura.
     */
    private boolean mirrored;
    /**
     * While this is set, update moves the head sprite up and down for 1500 ms after lastTickTime.
     */
    private boolean blinkPending;
    private boolean leaving;
    private boolean joining;
    /**
     * This is the shared time reference for the blink window and the status icon flicker. setTier,
     * startLeave, requestJoin and startBlink all reset it.
     */
    public long lastTickTime;
    /**
     * The current bar width in pixels. It grows by animStep and then shrinks back to 0.
     */
    private int animTimer;
    /**
     * 0 while the bar grows and 1 while it shrinks.
     */
    private int animPhase;
    /**
     * Decides whether the figure is drawn under the bar, and it flips at the bar's peak. A join
     * starts false, so the figure appears halfway through; a leave starts true, so the figure
     * vanishes halfway through.
     */
    private boolean animToggle;
    /**
     * -1 means no colour has been chosen yet, and resetAnim then picks colours from the state.
     */
    private int barColor;
    private int barBorder;
    private int barTickColor;
    /**
     * The constructor resets these for the screen size: 45 ticks of 5 pixels on small screens and
     * 70 ticks of 10 on large ones.
     */
    private static int barTickCount;
    private static int tickLength;
    /**
     * On small screens (22 and 2) the width runs 2, 4, up to 24. It passes 22 on the 12th update,
     * then falls back to 0 over 12 more, so one join or leave lasts 24 updates. Large screens use
     * 50 and 4, which gives 13 updates up and 13 down.
     */
    public static int animLimit;
    public static int animStep;
    /**
     * The status icon's offset from the avatar's anchor point: 9 and -57 on small screens, 20 and
     * -120 on large ones.
     */
    private static int statusOffsetX;
    private static int statusOffsetY;
    /**
     * buildSprites creates these, and clear drops them. The blink moves the head sprite.
     */
    private Sprite headSprite;
    private Sprite bodySprite;
    /**
     * A default body with a head stacked on top, built once and shared. drawContent paints it in
     * place of the real figure while layoutPending is set.
     */
    private static Element compositeSprite;
    /**
     * The first constructor loads these and the null check on tagImage guards that load, so they
     * are loaded again only after staticSuperCleaningRoutine nulls them.
     */
    private static Image tagImage;
    private static Image flagImage;
    /**
     * Besides being drawn, this image also serves as a marker. When nimbImage holds it,
     * drawContent draws the avatar as this single image instead of its sprites.
     */
    private static Image placeholderImage;
    /**
     * setDisplaySize recomputes both on every call and clears each one first, so a value with no
     * match leaves that overlay null.
     */
    private Image nimbImage;
    private Image auraImage;
    private Image statusImage;
    /**
     * Set by buildSprites. When true, the head and body are painted directly; otherwise painting
     * goes to the base scene.
     */
    public boolean built;
    private long lastFrameTime;
    /**
     * The shortest time in milliseconds between two frame-effect steps.
     */
    private long frameInterval;
    /**
     * These are the active 13-entry orbit offset tables selected by finishMotion. The X offset is
     * added to the avatar's x and the Y offset is subtracted from its y.
     */
    public static int[] frameOffsetsX;
    public static int[] frameOffsetsY;
    public static int[] frameOffsetsXA;
    public static int[] frameOffsetsYA;
    public static int[] frameOffsetsXB;
    public static int[] frameOffsetsYB;
    /**
     * -1 means the circling effect is off; otherwise it indexes the frame offset tables.
     */
    private int frameIndex;
    /**
     * Either +1 or -1, chosen at random by setFrameState.
     */
    private int frameDirection;
    private static ListItem2 frameEffect;
    /**
     * drawFrameEffect uses this image for frame indexes 6 to 9 and frameEffect for all other
     * indexes.
     */
    private static ListItem2 frameEffectAlt;
    public int tier;
    /**
     * Set by setEffect from ImageManager.getView. A negative depth draws it behind the figure;
     * zero or more draws it in front.
     */
    private Element extraSprite;
    /**
     * Shared by all instances. addMenuItem keeps at most one item per group and non-null tag.
     */
    private static Vector menuItems;
    /**
     * Each entry is {typeId, objType, values...}, added by addTypeRecord and matched by
     * findTypeRecord.
     */
    private static Vector typeRecords;
    /**
     * Each entry is {key, value} with a unique key. The constructor always registers key 0 with
     * value 0.
     */
    private static Vector statusOverrides;
    /**
     * The size of the shared composite sprite. resetLayout lays out at this size, and it stays 0
     * until the first constructor runs.
     */
    private static int layoutWidth;
    private static int layoutHeight;
    /**
     * Each bit hides one part: 1 the head, 2 the body or placeholder, 4 base-scene content, 8 the
     * overlays, 16 the tag image, 32 the flag image, 64 the status icon, 128 the frame effect.
     */
    private int hideFlags;

    static {
        CalraRel.classLoaded("ef");
        // These ids are read only when the class initialises or when staticClinitSuperClone runs,
        // so later changes to ImageManager's defaults are not seen until then.
        bodyId = ImageManager.defaultBodyId;
        headId = ImageManager.defaultHeadId;
        sizeSteps = new int[]{5, 25, 75, 375, 1875, 9375, 46875, 234375};
        sizeThresholds = new int[]{100, 500, 1000, 5000, 10000};
        // The low-res set of per-column y offsets, read as yOffsets[column - 1] once finishMotion
        // selects it.
        yOffsetsA = new int[]{
                -5, -3, -3, -1, -1, -2, -1, -2, -2, -2,
                -4, -2, -6, -2, -3, -2, -2, -2, -5, -5,
                -1, -2, -2, -1, -1, -1, -2, -10, -3, -2,
                -9, -8, -6, -4, -6, -2, -3, -4, -1, -5,
                -2, -1, -2, -2, -3, -2, -1, -1, -1
        };
        // The large-screen counterpart of yOffsetsA, with the same 49 columns.
        yOffsetsB = new int[]{
                -7, -7, -6, -7, -13, -5, -5, -6, -5, -6,
                -5, -5, -9, -5, -7, -5, -2, -6, -8, -7,
                -6, -5, -5, -6, -6, -6, -10, -19, -5, -5,
                -24, -20, -16, -11, -17, -4, -5, -2, -6, -8,
                -4, -3, -4, -4, -7, -4, -2, -4, -6
        };
        // This table has 51 rows. Row 53, which buildSprites also uses for 1000, falls outside it,
        // so layoutSprites uses the body height minus 1 for that row.
        rowHeightsA = new int[]{
                28, 30, 28, 29, 28, 29, 26, 26, 28, 26,
                26, 28, 27, 27, 29, 30, 27, 27, 13, 28,
                28, 17, 26, 28, 26, 24, 33, 29, 28, 28,
                28, 28, 27, 29, 27, 28, 29, 29, 29, 30,
                29, 29, 28, 30, 28, 29, 28, 28, 29, 30,
                18
        };
        rowHeightsB = new int[]{
                81, 79, 84, 82, 82, 80, 79, 82, 76, 82,
                81, 80, 75, 76, 76, 82, 76, 72, 45, 74,
                74, 36, 75, 80, 63, 46, 76, 67, 81, 67,
                81, 76, 74, 83, 78, 80, 82, 83, 81, 80,
                71, 79, 81, 86, 80, 78, 80, 83, 79, 82,
                43
        };
        stepHeightsA = new int[]{
                -2, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 0, -5, 0, 0, 1, 1, 1, 1,
                1, -1, 1, 1, 1, 1, -10, 1, 1, 1,
                1, 0, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 1, -3, 1, 1, 1
        };
        stepHeightsB = new int[]{
                -13, -4, -4, -6, -14, -5, -8, -6, -3, -7,
                -4, -4, -7, -19, -6, -6, -4, -4, -4, -4,
                -6, -6, -6, -7, -4, -5, -37, -6, -6, -4,
                -19, -7, -6, -3, -12, -3, -4, -4, -3, -3,
                -4, -2, -2, -3, -4, -11, -6, -4, -12
        };
        stepOffsetsA = new int[]{
                -10, -7, -7, -7, -7, -7, -11, -9, -3, -10,
                -5, -10, -6, -14, -8, -5, -7, -9, -9, -9,
                -9, -8, -10, -9, -8, -11, -18, -6, -7, -6,
                -9, -4, -6, -9, -8, -9, -7, -7, -6, -7,
                -7, -7, -5, -7, -6, -9, -7, -6, -6
        };
        stepOffsetsB = new int[]{
                -13, -4, -4, -6, -14, -5, -8, -6, -3, -7,
                -4, -4, -7, -19, -6, -6, -4, -4, -4, -4,
                -6, -6, -6, -7, -4, -5, -37, -6, -6, -4,
                -19, -7, -6, -3, -12, -3, -4, -4, -3, -3,
                -4, -2, -2, -3, -4, -11, -6, -4, -12
        };
        // These are small-screen starting values. Each constructor overwrites the bar and
        // animation values again to suit the current screen size.
        barTickCount = 45;
        tickLength = 5;
        animLimit = 22;
        animStep = 2;
        statusOffsetX = 9;
        statusOffsetY = -57;
        // Each table has 13 entries, so advanceFrame wraps the frame index between 0 and 12.
        frameOffsetsXA = new int[]{1000, 1000, -17, -19, -22, -21, -16, -8, 3, 10, 14, 12, 10};
        frameOffsetsYA = new int[]{1000, 1000, 27, 26, 22, 18, 13, 11, 13, 18, 22, 25, 26};
        frameOffsetsXB = new int[]{1000, 1000, -40, -43, -50, -48, -38, -20, 10, 26, 35, 33, 30};
        frameOffsetsYB = new int[]{1000, 1000, 54, 52, 44, 36, 26, 22, 26, 34, 44, 50, 52};
        // These start empty. recomputeBounds empties them again, and staticSuperCleaningRoutine
        // replaces them with null.
        menuItems = new Vector();
        typeRecords = new Vector();
        statusOverrides = new Vector();
    }

    /**
     * The frame index -1 starts the effect off, and the display value -1 keeps the overlays off
     * until setDisplaySize runs.
     */
    public AvatarWidget() {
        drawMode = 2;
        displayValue = -1;
        iconId = 0;
        previousIconId = 0;
        barColor = -1;
        objectType = 1;
        frameInterval = 30L;
        frameIndex = -1;
        // The shared images, effects and composite sprite are built only once across all
        // instances, keyed on tagImage being null.
        if (tagImage == null) {
            tagImage = ImageManager.getImageById(ImageManager.baseId);
            flagImage = ImageManager.getImageById(ImageManager.frameId);
            placeholderImage = ImageManager.getImageById(ImageManager.avatarPlaceholderId);
            frameEffect = ImageManager.getImageEntryById(ImageManager.effectId, true, false);
            frameEffectAlt = ImageManager.getImageEntryById(ImageManager.effectAltId, true, false);
            compositeSprite = new Element();
            // The body is added first and the head is moved up by the body's height, so the head
            // sits on top of the body and the bottom edge stays at 0.
            Sprite lowerSprite = new Sprite(ImageManager.getImageEntryById(bodyId, false, false));
            compositeSprite.addSprite(lowerSprite);
            int height = lowerSprite.getHeight();
            Sprite upperSprite = new Sprite(ImageManager.getImageEntryById(headId, false, false));
            upperSprite.translate(0, -height);
            compositeSprite.addSprite(upperSprite);
            // These are saved so resetLayout can lay out any avatar at the composite's size.
            layoutWidth = compositeSprite.getWidth2();
            layoutHeight = compositeSprite.getHeight();
            if (!Platform.isLargeScreen()) {
                statusOffsetX = 9;
                statusOffsetY = -57;
            } else {
                statusOffsetX = 20;
                statusOffsetY = -120;
            }
        }
        // Unlike the images, these statics are reset on every construction, so they follow the
        // screen size at the time the last avatar was built.
        if (!Platform.isLargeScreen()) {
            animLimit = 22;
            animStep = 2;
            barTickCount = 45;
            tickLength = 5;
        } else {
            animLimit = 50;
            animStep = 4;
            barTickCount = 70;
            tickLength = 10;
        }
        // This replaces any earlier key-0 entry, so fillMenu falls back to status 0 for key 0
        // after any avatar has been constructed.
        putStatusOverride(0, 0);
    }

    /**
     * This must run before layoutSprites, drawTag, setFrameState, advanceFrame or drawFrameEffect,
     * because all of them index the active tables, which start as null. Large screens get the B
     * set and small screens the A set.
     */
    public static void finishMotion() {
        if (!Platform.isLargeScreen()) {
            rowHeights = rowHeightsA;
            yOffsets = yOffsetsA;
            stepHeights = stepHeightsA;
            stepOffsets = stepOffsetsA;
            frameOffsetsX = frameOffsetsXA;
            frameOffsetsY = frameOffsetsYA;
            return;
        }
        rowHeights = rowHeightsB;
        yOffsets = yOffsetsB;
        stepHeights = stepHeightsB;
        stepOffsets = stepOffsetsB;
        frameOffsetsX = frameOffsetsXB;
        frameOffsetsY = frameOffsetsYB;
    }

    /**
     * This empties the tables for every instance, including the key-0 override that constructors
     * add, until the next constructor runs.
     */
    public static void recomputeBounds() {
        typeRecords.removeAllElements();
        statusOverrides.removeAllElements();
        menuItems.removeAllElements();
    }

    private void touchTimestamp() {
        lastTickTime = System.currentTimeMillis();
    }

    public final void setText(String text) {
        // The prefixes are checked in order, so "+@name" ends with drawMode 4 and the title
        // "name", while "@+name" gives drawMode 4 and the title "+name". Text with no prefix keeps
        // the previous drawMode.
        if (text.startsWith("+")) {
            drawMode = 3;
            text = text.substring(1);
        }
        if (text.startsWith("@")) {
            drawMode = 4;
            text = text.substring(1);
        }
        title = TextWrapper.normalize(text);
    }

    public final void setCaption(String text) {
        // A caption of exactly "-" is passed on as null, meaning no caption.
        if (text.equals("-")) {
            text = null;
        }
        menuLabel = TextWrapper.normalize(text);
    }

    public final void setDisplaySize(int size) {
        displayValue = size;
        // The sign is read before the value is clamped, so -250 gives mirrored true and, through
        // the next step, a value of 100.
        mirrored = displayValue < 0;
        // Mirrored values therefore never exceed 100 once abs is applied. Any value up to -101
        // becomes 100, which lands in aura index 0 and ends as the placeholder case.
        if (displayValue < -100) {
            displayValue = 100;
        }
        displayValue = Math.abs(displayValue);
        int nimbIndex = -1;
        int auraIndex = -1;
        nimbImage = null;
        auraImage = null;
        // The thresholds rise, so the last match wins. For example, 700 matches 100 and 500 and
        // gives aura index 1.
        for (int index = 0; index < sizeThresholds.length; index++) {
            if (displayValue >= sizeThresholds[index]) {
                auraIndex = index;
            }
        }
        // Values above 500000 are capped. The first branch then gives 500000 / 100000 - 1 = 4 at
        // most and 100000 gives 0; from 10000 to 99999 it gives -1, no nimb.
        int capped = displayValue;
        if (capped > 500000) {
            capped = 500000;
        }
        if (capped >= 10000) {
            nimbIndex = capped / 100000 - 1;
        } else if (capped >= 5000) {
            nimbIndex = capped / 1000 - 5;
            if (nimbIndex == 0) {
                nimbIndex = -1;
            }
        } else if (capped >= 1000) {
            // 1000 to 4999 keeps the thousands digit, so 3000 gives 3, while 1000 to 1999 gives 1,
            // which is turned into -1. The next two branches repeat this pattern in hundreds: 600
            // gives 1, 550 gives -1, 300 gives 3 and 150 gives -1.
            nimbIndex = capped / 1000;
            if (nimbIndex < 2) {
                nimbIndex = -1;
            }
        } else if (capped >= 500) {
            nimbIndex = capped / 100 - 5;
            if (nimbIndex == 0) {
                nimbIndex = -1;
            }
        } else if (capped >= 100) {
            nimbIndex = capped / 100;
            if (nimbIndex < 2) {
                nimbIndex = -1;
            }
        } else if (displayValue >= 50) {
            nimbIndex = 4;
        } else if (displayValue >= 25) {
            nimbIndex = 3;
        } else if (displayValue >= 20) {
            nimbIndex = 2;
        } else if (displayValue >= 15) {
            nimbIndex = 1;
        } else if (displayValue >= 10) {
            nimbIndex = 0;
        }
        // A mirrored value takes its nimb from the negative unit images, the same base id that
        // buildImageTags uses for negative values. For example, -30 gives nimb index 3 and the
        // image at negativeUnitsId + 3.
        if (nimbIndex >= 0) {
            int slot;
            if (mirrored) {
                slot = ImageManager.negativeUnitsId + nimbIndex;
            } else {
                slot = ImageManager.nimbsId + nimbIndex;
            }
            nimbImage = ImageManager.getImageById(slot);
            Midlet.sout("indexNimb = " + nimbIndex);
        }
        if (auraIndex >= 0 && !mirrored) {
            auraImage = ImageManager.getImageById(ImageManager.aurasId + auraIndex);
            Midlet.sout("indexAura = " + auraIndex);
        }
        // A mirrored value of exactly 100 has nimb index -1 and aura index 0, so this replaces the
        // nimb with the placeholder marker. drawContent then draws only the placeholder image.
        if (auraIndex == 0 && mirrored) {
            nimbImage = placeholderImage;
        }
    }

    /**
     * The old id is kept in previousIconId. The status image comes from ImageLoader and may be
     * null, which hides the icon without clearing iconId.
     */
    public final void setIconId(int iconId) {
        previousIconId = this.iconId;
        this.iconId = iconId;
        statusImage = ImageLoader.getStatusImage(iconId);
    }

    /**
     * A non-negative args[0] is the column, args[1] the row and args[2] the display value. A
     * negative args[0] of -n is followed by n records of five fields (name, dx, dy, anchor,
     * unused), with the display value after them. For example, -2 puts the value at args[11].
     */
    public static AvatarWidget parse(String[] args) {
        Element group = new Element();
        AvatarWidget avatar = new AvatarWidget();
        int pos;
        int multi;
        pos = 0;
        multi = 0;
        pos++;
        int code;

        if ((code = StringUtil.parseInt(args[0])) >= 0) {
            pos++;
            // This is passed to buildSprites as the row, not as a size.
            int size = StringUtil.parseInt(args[1]);
            avatar.buildSprites(code, size);
        } else {
            multi = 1;
            int count = Math.abs(code);
            for (int i = 0; i < count; i++) {
                String name = args[pos++];
                int dx = Integer.parseInt(args[pos++]);
                int dy = Integer.parseInt(args[pos++]);
                int anchor = Integer.parseInt(args[pos++]);
                // The fifth field is parsed and then dropped, but it must still be an integer, or
                // Integer.parseInt throws NumberFormatException.
                Integer.parseInt(args[pos++]);
                ListItem2 image = new ListItem2(name);
                Sprite sprite;
                sprite = new Sprite(image);
                sprite.setPosition(dx, dy);
                sprite.anchor = anchor;
                group.addSprite(sprite);
            }
            avatar.add(group);
        }
        // pos now points just past the consumed fields: 2 for the sprite form, or 1 + 5n for n
        // records.
        avatar.setDisplaySize(StringUtil.parseInt(args[pos]));
        // Only parsed sprite groups are marked changed and laid out at the composite sprite's
        // size. Avatars built from column and row rely on buildSprites and layoutSprites.
        if (multi == 1) {
            avatar.changed = true;
            avatar.resetLayout();
            avatar.flush();
        }
        return avatar;
    }

    public final Element buildSprites(int column, int row) {
        clear();
        // 1000 is treated as row 53, which loads its body by image id 53 instead of through
        // getBodyImage.
        if (row == 1000) {
            row = 53;
        }
        this.column = column;
        this.row = row;
        Element group = new Element();
        int special = row == 53 ? 1 : 0;
        headSprite = new Sprite(ImageManager.getHeadImage(column));
        ListItem2 image;
        if (special == 0) {
            image = ImageManager.getBodyImage(row);
        } else {
            image = ImageManager.getImageEntryById(row, true, false);
        }
        bodySprite = new Sprite(image);
        // If either sprite reports flags equal to 3, the scene is marked changed.
        if (headSprite.getFlags() == 3 || bodySprite.getFlags() == 3) {
            changed = true;
        }
        // The head is positioned before the group is added. tickBase runs this again once a
        // pending layout finishes.
        layoutSprites();
        group.addSprite(headSprite);
        group.addSprite(bodySprite);
        add(group);
        built = true;
        return group;
    }

    /**
     * The head is lifted by the row's height plus the column's y offset. Out-of-range rows fall
     * back to the body height minus 1, and out-of-range columns reset column to 0.
     */
    private void layoutSprites() {
        if (headSprite != null && bodySprite != null) {
            int yOffset = 0;
            int rowIndex = row - 1;
            int columnIndex = column - 1;
            int rowHeight;
            if (rowIndex >= 0 && rowIndex < rowHeights.length) {
                rowHeight = rowHeights[rowIndex];
            } else {
                rowHeight = bodySprite.getHeight() - 1;
            }
            if (columnIndex >= 0 && columnIndex < yOffsets.length) {
                yOffset = yOffsets[columnIndex];
            } else {
                // Column 0 later sends drawTag to its default offset instead of reading a table.
                column = 0;
            }
            // For example, on a small screen with row 2 and column 1, the row height is 30 and the
            // y offset is -5, so the head sits at y = -(-5 + 30) = -25, above the body.
            headSprite.setPosition(0, -(yOffset + rowHeight));
            return;
        }
    }

    public final void clear() {
        super.clear();
        headSprite = null;
        bodySprite = null;
    }

    public final void setTier(int tier) {
        this.tier = tier;
        // Resetting the timestamp also restarts the blink window and the status flicker phase.
        touchTimestamp();
    }

    /**
     * Leaving runs the same grow-and-shrink bar as joining. When it ends, update returns 1 once.
     */
    public final void startLeave(int state) {
        // The colour comes from state only when no colour has been set yet, through resetAnim.
        active = true;
        leaving = true;
        joining = false;
        animToggle = true;
        resetAnim(state);
        touchTimestamp();
    }

    public final void requestJoin() {
        // The avatar becomes visible even when the call is ignored. A repeat call while joining or
        // leaving only ensures a bar colour exists and does not restart the animation.
        visible = true;
        if (joining || leaving) {
            if (barColor == -1) {
                setColorsFor(4);
            }
            Midlet.sout("JOIN while join");
            return;
        }
        joining = true;
        leaving = false;
        // Starting hidden means the figure appears when the bar reaches its peak and flips
        // animToggle.
        animToggle = false;
        resetAnim(4);
        touchTimestamp();
    }

    public final void startBlink() {
        blinkPending = true;
        touchTimestamp();
    }

    /**
     * When animated, this delegates to the base class's animateTo; otherwise it places the avatar
     * at once with setPosition3. In both cases state is the first argument and 0 the second.
     */
    public final void setStatus(int state, boolean animated) {
        if (animated) {
            animateTo(state, 0, -1, -1);
        } else {
            setPosition3(state, 0);
        }
    }

    private void resetAnim(int state) {
        // The bar restarts from zero width in the growing phase, whatever animation was running
        // before.
        animTimer = 0;
        animPhase = 0;
        if (barColor == -1) {
            setColorsFor(state);
        }
    }

    public final void setColors(int color, int border, int tickColor, int fallback) {
        barColor = color;
        barBorder = border;
        barTickColor = tickColor;
        // When colour is -1 and a fallback state is given, setColorsFor also overwrites the border
        // and tick colours just passed in.
        if (barColor == -1 && fallback != -1) {
            setColorsFor(fallback);
        }
    }

    /**
     * States other than 1 to 4 leave barColor unchanged but still reset the border and tick colour.
     */
    private void setColorsFor(int state) {
        if (state == 4 || state == 1) {
            barColor = 16777215;
        } else if (state == 2) {
            barColor = 16711680;
        } else if (state == 3) {
            barColor = 16711680;
        }
        barBorder = 6447871;
        barTickColor = 0;
    }

    /**
     * The bar is centred on this.x, and its width equals animTimer. barTickCount is passed as the
     * tick count.
     */
    private void drawBar(Graphics graphics, int x, int y) {
        // For example, with x 0, this.x 40 and animTimer 10, the bar spans 35 to 45 across and
        // runs from 0 down to the y argument, so its height equals y.
        drawBarRect(graphics, x + this.x - animTimer / 2, x + this.x + animTimer / 2, 0, y,
                barTickCount, barColor, barBorder, barTickColor);
    }

    public static void drawBarRect(Graphics graphics, int left, int right, int top, int bottom,
                                   int tickCount, int fillColor, int borderColor, int tickColor) {
        // A zero width draws no fill, but the two border strips are still drawn.
        int width = right - left;
        int height = bottom - top;
        graphics.setColor(fillColor);
        graphics.fillRect(left, top, width, height);
        int borderWidth = Platform.isLargeScreen() ? 3 : 2;
        graphics.setColor(borderColor);
        // The borders sit just outside the fill, 2 pixels wide on small screens and 3 on large
        // ones.
        graphics.fillRect(left - borderWidth, top, borderWidth, height);
        graphics.fillRect(right, top, borderWidth, height);
        int tickSize = tickLength;
        int index;
        graphics.setColor(tickColor);
        // The ticks get new random positions on every paint, so they move from frame to frame.
        // Each tick starts no lower than bottom minus tickLength, which keeps its length within
        // the bar, and tickLength is read from the static field rather than passed in.
        for (index = 0; index < tickCount; index++) {
            int x = StringUtil.randomBetween(left, right);
            int y = StringUtil.randomBetween(top, bottom - tickSize);
            graphics.drawLine(x, y, x, y + tickSize);
        }
    }

    public final boolean isBusy() {
        return joining || leaving;
    }

    public final int tickBase() {
        // Reading layoutPending before the base update lets the code catch the moment it goes from
        // set to clear and place the head again.
        boolean wasPending = layoutPending;
        int base = super.update();
        if (built && wasPending && !layoutPending) {
            layoutSprites();
        }
        return base;
    }

    public final int update() {
        int base;
        // A non-zero result from the base scene is returned at once, and the join or leave bar
        // does not advance on that tick.
        if ((base = tickBase()) != 0) {
            return base;
        }
        long currentTimeMillis = System.currentTimeMillis();
        if (joining || leaving) {
            if (animPhase == 0) {
                animTimer += animStep;
                // The phase flips only once the width passes animLimit, so the peak is animLimit
                // plus up to one animStep, for example 24 when the limit is 22.
                if (animTimer > animLimit) {
                    animPhase = 1;
                    animToggle = !animToggle;
                }
            } else {
                animTimer -= animStep;
                if (animTimer <= 0) {
                    joining = false;
                    // A finished leave returns 1 exactly once, before the blink and frame effect
                    // are advanced; a finished join ends without a signal. animPhase stays 1, so
                    // resetAnim must run before the next animation.
                    if (leaving) {
                        leaving = false;
                        return 1;
                    }
                }
            }
        }
        if (blinkPending) {
            // After 1500 ms the head returns to offset 0 and the blink stops.
            if (currentTimeMillis - lastTickTime > 1500L) {
                blinkPending = false;
                setBlinkState(0);
            } else if ((currentTimeMillis - lastTickTime) % 200L > 100L) {
                setBlinkState(2);
            } else {
                setBlinkState(0);
            }
        }
        // The frame effect advances even while the figure is joining or leaving.
        advanceFrame();
        return 0;
    }

    private void setBlinkState(int state) {
        if (headSprite != null) {
            // This moves only the head sprite; the blink does nothing once clear has dropped the
            // sprites.
            headSprite.yOffset = state;
        }
    }

    /**
     * During joining or leaving the content is drawn by drawActive instead, so paint skips it.
     */
    public final void paint(Graphics graphics, int x, int y) {
        if (!visible || joining || leaving) {
            return;
        }
        drawContent(graphics, x, y);
    }

    public final void drawActive(Graphics graphics, int x, int y) {
        // This is the counterpart of paint: it draws only while joining or leaving.
        if (!visible || (joining || leaving) == false) {
            return;
        }
        // The figure is drawn only when animToggle is set, and the bar is always drawn over it.
        if (animToggle) {
            drawContent(graphics, x, y);
        }
        drawBar(graphics, x, y);
    }

    public final void drawContent(Graphics graphics, int x, int y) {
        // Parts are drawn from back to front: an extra sprite with negative depth, the figure, the
        // tag, the status icon, an extra sprite with depth 0 or more, and finally the frame
        // effect.
        if (extraSprite != null && extraSprite.depth < 0) {
            extraSprite.paint(graphics, x + this.x, y + this.y);
        }
        if (!layoutPending) {
            // The placeholder marker set by setDisplaySize replaces the whole figure with one
            // image anchored at its bottom centre.
            if (nimbImage != placeholderImage) {
                if (built) {
                    // The body is painted before the head, so the head overlaps it.
                    if (bodySprite != null && (hideFlags & 2) == 0) {
                        bodySprite.paint(graphics, x + this.x, y + this.y);
                    }
                    if (headSprite != null && (hideFlags & 1) == 0) {
                        headSprite.paint(graphics, x + this.x, y + this.y);
                    }
                } else if ((hideFlags & 4) == 0) {
                    super.paint(graphics, x, y);
                }
            } else if ((hideFlags & 2) == 0) {
                graphics.drawImage(placeholderImage, x + this.x, y + this.y, Graphics.HCENTER | Graphics.BOTTOM);
            }
            drawTag(graphics, x, y);
            drawStatus(graphics, x, y);
        } else {
            // While layout is pending, the shared composite sprite is drawn, with an animated icon
            // above it.
            compositeSprite.paintAt(graphics, x + this.x, y + this.y, Graphics.HCENTER | Graphics.BOTTOM);
            // This cycles through frames 0 to 7 and changes every 150 ms; for example, 1200 ms
            // gives 8 % 8 = 0.
            int frame = (int) ((System.currentTimeMillis() / 150L) % 8L);
            int iconY = y + this.y - 9;
            if (Platform.isLargeScreen()) {
                iconY -= 15;
            }
            ImageManager.drawIcon(graphics, x + this.x, iconY, Graphics.HCENTER | Graphics.BOTTOM, frame);
        }
        // Extra sprites with depth 0 or more are painted over the figure, tag and status icon.
        if (extraSprite != null && extraSprite.depth >= 0) {
            extraSprite.paint(graphics, x + this.x, y + this.y);
        }
        // The circling effect is drawn last, so it can pass in front of everything else.
        drawFrameEffect(graphics, x, y);
    }

    private void drawTag(Graphics graphics, int x, int y) {
        int offsetY = 0;
        if (nimbImage != placeholderImage) {
            if (firstSprite != null) {
                offsetY = firstSprite.getY();
            }
        } else {
            // In placeholder mode the tag is raised by the image's full height, which puts it at
            // the image's top edge.
            offsetY = -placeholderImage.getHeight();
        }
        if (built) {
            // Mode 3 lowers or raises the tag by the column's step height. Column 0 or headId uses
            // a fixed 1-pixel lift instead.
            if (drawMode == 3) {
                if (column > 0 && column != headId) {
                    offsetY -= stepHeights[column - 1];
                } else {
                    offsetY--;
                }
            } else {
                // In the other modes, subtracting the column's negative step offset lowers the
                // tag. For example, on a small screen in column 1, offset -10 adds 10, and column
                // 0 or headId adds a fixed 5. The head's blink offset is added on top.
                if (column > 0 && column != headId) {
                    offsetY -= stepOffsets[column - 1];
                } else {
                    offsetY += 5;
                }
                if (firstSprite != null) {
                    offsetY += firstSprite.yOffset;
                }
            }
        } else {
            offsetY--;
        }
        // Only mode 4 draws the tag image and only mode 3 the flag image, each with its own hide
        // bit; mode 2 works out the offset but draws nothing.
        if (drawMode == 4) {
            if ((hideFlags & 16) == 0) {
                graphics.drawImage(tagImage, x + this.x, y + this.y + offsetY, Graphics.HCENTER | Graphics.BOTTOM);
            }
        } else if (drawMode == 3 && (hideFlags & 32) == 0) {
            graphics.drawImage(flagImage, x + this.x, y + this.y + offsetY, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    public final void drawOverlays(Graphics graphics, int x, int y) {
        // The overlays are skipped until a display value has been set, and also while layout is
        // pending or when hide bit 8 is set.
        if (!visible || displayValue == -1 || layoutPending || (hideFlags & 8) != 0) {
            return;
        }
        // While joining or leaving, the overlays follow animToggle, so they appear and disappear
        // together with the figure.
        if (!joining && !leaving || animToggle) {
            drawNimbAndAura(graphics, x, y);
        }
    }

    private void drawNimbAndAura(Graphics graphics, int x, int y) {
        int offsetY = 0;
        // The aura is anchored at the avatar's bottom centre; mirrored values never have an aura.
        if (!mirrored && auraImage != null) {
            graphics.drawImage(auraImage, x + this.x, y + this.y, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (nimbImage != null && nimbImage != placeholderImage) {
            if (firstSprite != null) {
                // The nimb is placed one pixel above the first sprite's y, and the placeholder
                // marker is never drawn here.
                offsetY = firstSprite.getY() - 1;
            }
            graphics.drawImage(nimbImage, x + this.x, y + this.y + offsetY, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    private void drawStatus(Graphics graphics, int x, int y) {
        if (statusImage == null || (hideFlags & 64) != 0) {
            return;
        }
        int flicker = 0;
        // The icon drops 1 pixel during the second half of every 500 ms; for example, 300 ms since
        // lastTickTime gives 300 > 250, so 1.
        if ((System.currentTimeMillis() - lastTickTime) % 500L > 250L) {
            flicker = 1;
        }
        // Anchor 0 places the icon's top-left corner at the offset point.
        graphics.drawImage(statusImage, x + this.x + statusOffsetX, y + this.y + statusOffsetY + flicker, 0);
    }

    public final boolean hitTestStatus(int pointX, int pointY, int x, int y) {
        // The test checks iconId, not statusImage, but it obeys the same hide bit 64 as drawing.
        if (iconId == 0 || (hideFlags & 64) != 0) {
            return false;
        }
        // The hit box is the drawn icon's box without the 1-pixel flicker, a square of the
        // loader's icon size.
        return Rect.containsPoint(x + this.x + statusOffsetX, y + this.y + statusOffsetY,
                ImageLoader.getIconSize(), ImageLoader.getIconSize(), pointX, pointY);
    }

    /**
     * Greedy base-5 split, starting from the largest unit. For example, 105 becomes one 75 tag,
     * one 25 tag and one 5 tag. Negative values use only units up to 1875, the five images from
     * negativeUnitsId, and 0 returns an empty list.
     */
    public static Vector buildImageTags(int value) {
        int[] sizes = sizeSteps;
        Vector result = new Vector();
        boolean negative = value < 0;
        int baseSlot;
        if (value > 0) {
            baseSlot = ImageManager.positiveUnitsId;
        } else {
            if (value < 0) {
                baseSlot = ImageManager.negativeUnitsId;
            } else {
                return result;
            }
        }
        int abs = Math.abs(value);
        // Negative values skip indexes 5 to 7. A remainder below 5 produces no tag; for example, 7
        // gives a single 5 tag.
        for (int index = sizes.length - 1; index >= 0; index--) {
            if (negative != true || index <= 4) {
                if (abs >= sizes[index]) {
                    int count = abs / sizes[index];
                    if (count > 0) {
                        int slotId = baseSlot + index;
                        Image image = ImageManager.getImageById(slotId);
                        int width = image.getWidth();
                        int height = image.getHeight();
                        for (int i = 0; i < count; i++) {
                            String tag;
                            // Only the largest unit gets an animated tag, cycling through slotId,
                            // slotId + 1 and slotId + 2 in the order 0, 1, 2, 1 with 270 ms per
                            // frame. For example, 500000 gives two of these, then three 9375 tags,
                            // one 1875, three 375, one 75 and two 25.
                            if (index == sizes.length - 1) {
                                tag = "<a image_anim=\"1\" src=\"" + slotId + "~" + (slotId + 1) + "~" + (slotId + 2) + "\" w=\"" + width + "\" h=\"" + height + "\" frames_delay=\"270:270:270:270\" frames_seq=\"0:1:2:1\"></a>";
                            } else {
                                tag = "<a image=\"1\" src=\"" + (slotId) + "\" w=\"" + width + "\" h=\"" + height + "\"></a>";
                            }
                            result.addElement(tag);
                        }
                    }
                    // Only the remainder goes on to the smaller units.
                    abs %= sizes[index];
                }
            }
        }
        return result;
    }

    private void advanceFrame() {
        if (!hasFrame()) {
            return;
        }
        long currentTimeMillis;
        currentTimeMillis = System.currentTimeMillis();
        // There is at most one step per update, however much time has passed, and the index wraps
        // at either end, so 12 + 1 becomes 0 and 0 - 1 becomes 12.
        if (currentTimeMillis - lastFrameTime >= frameInterval) {
            frameIndex += frameDirection;
            if (frameIndex < 0) {
                frameIndex = frameOffsetsX.length - 1;
            }
            if (frameIndex >= frameOffsetsX.length) {
                frameIndex = 0;
            }
            lastFrameTime = currentTimeMillis;
        }
    }

    public final void setFrameState(int mode) {
        // Mode 0 stops the effect, and any other mode starts it at a random position with a random
        // direction taken from StringUtil.
        if (mode == 0) {
            frameIndex = -1;
            return;
        }
        lastFrameTime = System.currentTimeMillis();
        frameIndex = StringUtil.randomInt(frameOffsetsX.length);
        if (StringUtil.randomInt(100) < 50) {
            frameDirection = 1;
        } else {
            frameDirection = -1;
        }
    }

    private void drawFrameEffect(Graphics graphics, int x, int y) {
        if (!hasFrame()) {
            return;
        }
        // The X offset is shifted right by 3 and the Y offset is subtracted. For example,
        // small-screen index 4 draws at x - 19 and y - 22.
        int drawX = x + this.x + frameOffsetsX[frameIndex] + 3;
        if (frameIndex >= 6 && frameIndex <= 9) {
            frameEffectAlt.paint(graphics, drawX, y + this.y - frameOffsetsY[frameIndex], Graphics.HCENTER | Graphics.VCENTER);
        } else {
            frameEffect.paint(graphics, drawX, y + this.y - frameOffsetsY[frameIndex], Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    private boolean hasFrame() {
        // The effect runs only while frameIndex is set and hide bit 128 is clear.
        if (frameIndex != -1 && (hideFlags & 128) == 0) {
            return true;
        }
        return false;
    }

    public final void setEffect(int key, int value, int flags, int viewId) {
        // Every call clears the base-scene queue and the extra sprite and replaces all hide bits.
        // With a viewId of 0 nothing else changes, and any earlier override stays in place.
        queue.removeAllElements();
        extraSprite = null;
        hideFlags = flags;
        if (viewId != 0) {
            putStatusOverride(key, value);
            extraSprite = ImageManager.getView(viewId);
        }
    }

    private static void putStatusOverride(int key, int value) {
        // Any earlier entry for the key is removed and the new pair is appended at the end, so
        // each key appears at most once.
        for (int index = 0; index < statusOverrides.size(); index++) {
            int[] entry;
            if ((entry = (int[]) statusOverrides.elementAt(index))[0] == key) {
                statusOverrides.removeElementAt(index);
                break;
            }
        }
        statusOverrides.addElement(new int[]{key, value});
    }

    private static int[] findStatusOverride(int key) {
        for (int index = 0; index < statusOverrides.size(); index++) {
            int[] entry;
            if ((entry = (int[]) statusOverrides.elementAt(index))[0] == key) {
                return entry;
            }
        }
        return null;
    }

    public static int getOffsetY(int index) {
        // This always reads the small-screen table, whatever finishMotion selected, and wraps any
        // index into its 51 rows. For example, 53 and -53 both give remainder 2 after abs, so 28.
        return rowHeightsA[Math.abs(index % rowHeightsA.length)];
    }

    public final Vector fillMenu(Canvas2 menu) {
        // Each orbit id is a string. Its status comes from the override table, defaulting to 0,
        // and the pair of status and orbit id selects a type record.
        Vector orbitIds = PlanetScene2.listOrbitIds();
        for (int index = 0; index < orbitIds.size(); index++) {
            int objType = StringUtil.parseInt((String) orbitIds.elementAt(index));
            Midlet.sout("fillMenu. objType = " + objType);
            int[] statusEntry;
            int menuStatus;
            if ((statusEntry = findStatusOverride(objType)) != null) {
                menuStatus = statusEntry[1];
            } else {
                menuStatus = 0;
            }
            Midlet.sout("fillMenu. menuStatus = " + menuStatus);
            int[] typeEntry;
            if ((typeEntry = findTypeRecord(menuStatus, objType)) != null) {
                int viewModeSelected = 0;
                SelectableGroup group;
                group = PlanetScene2.findOrbitById(objType);
                // viewModeSelected is 1 only when the orbit belongs to the active view.
                if (group.viewMode == Platform.activeViewMode) {
                    viewModeSelected = 1;
                }
                // Both the shared menu items and this avatar's own queue are offered to the menu
                // with the same record.
                MenuItem.populateOwned(menu, menuItems, objType, typeEntry, viewModeSelected);
                MenuItem.populateOwned(menu, queue, objType, typeEntry, viewModeSelected);
            }
        }
        return menuItems;
    }

    private static int[] findTypeRecord(int status, int objType) {
        // The first match wins, so an older record added with the same status and object type
        // hides a newer one.
        for (int index = 0; index < typeRecords.size(); index++) {
            int[] entry;
            entry = (int[]) typeRecords.elementAt(index);
            if (entry[0] == status && entry[1] == objType) {
                return entry;
            }
        }
        return null;
    }

    public static void addTypeRecord(String text) {
        // The fields are object type, type id, a count n, then n values; the stored entry swaps
        // the first two. For example, 7, 2, 3, 10, 20, 30 becomes {2, 7, 10, 20, 30}.
        String[] parts = StringUtil.split(text);
        int pos = 0;
        pos++;
        int objType = StringUtil.parseInt(parts[0]);
        pos++;
        int typeId = StringUtil.parseInt(parts[1]);
        pos++;
        int count = 2 + StringUtil.parseInt(parts[2]);
        int[] entry = new int[count];
        entry[0] = typeId;
        entry[1] = objType;
        for (int index = 2; index < count; index++) {
            entry[index] = StringUtil.parseInt(parts[pos++]);
        }
        typeRecords.addElement(entry);
    }

    public final boolean hasPending() {
        // This combines the shared menu items with this avatar's own queue.
        return !menuItems.isEmpty() || !queue.isEmpty();
    }

    public static void addMenuItem(int groupId, String fields, String text) {
        MenuItem item = new MenuItem(groupId, fields, text);
        String itemTag = item.tag;
        int index = 0;
        while (index < menuItems.size()) {
            MenuItem existing;
            String existingTag;
            existingTag = (existing = (MenuItem) menuItems.elementAt(index)).tag;
            // Items with a null tag are never replaced. A matching item is removed and the new one
            // appended, so an updated item moves to the end of the list.
            if (existing.groupId == groupId && itemTag != null && itemTag.equals(existingTag)) {
                Midlet.sout("user. получили пункт который есть, обновим его = " + text);
                menuItems.removeElementAt(index);
                break;
            }
            index++;
        }
        menuItems.addElement(item);
    }

    public static void removeMenuItems(int groupId) {
        MenuItem.removeItems(groupId, menuItems);
    }

    public final void resetLayout() {
        // Before any constructor has run, both sizes are 0.
        layoutAt(layoutWidth, layoutHeight);
    }

    public static void staticClinitSuperClone() {
        // This repeats the static initializer's assignments, restoring the tables and empty
        // vectors after staticSuperCleaningRoutine. The active tables still need finishMotion, and
        // the shared images are reloaded by the next constructor because tagImage stays null.
        CalraRel.classLoaded("ef");
        bodyId = ImageManager.defaultBodyId;
        headId = ImageManager.defaultHeadId;
        sizeSteps = new int[]{5, 25, 75, 375, 1875, 9375, 46875, 234375};
        sizeThresholds = new int[]{100, 500, 1000, 5000, 10000};
        yOffsetsA = new int[]{
                -5, -3, -3, -1, -1, -2, -1, -2, -2, -2,
                -4, -2, -6, -2, -3, -2, -2, -2, -5, -5,
                -1, -2, -2, -1, -1, -1, -2, -10, -3, -2,
                -9, -8, -6, -4, -6, -2, -3, -4, -1, -5,
                -2, -1, -2, -2, -3, -2, -1, -1, -1
        };
        yOffsetsB = new int[]{
                -7, -7, -6, -7, -13, -5, -5, -6, -5, -6,
                -5, -5, -9, -5, -7, -5, -2, -6, -8, -7,
                -6, -5, -5, -6, -6, -6, -10, -19, -5, -5,
                -24, -20, -16, -11, -17, -4, -5, -2, -6, -8,
                -4, -3, -4, -4, -7, -4, -2, -4, -6
        };
        rowHeightsA = new int[]{
                28, 30, 28, 29, 28, 29, 26, 26, 28, 26,
                26, 28, 27, 27, 29, 30, 27, 27, 13, 28,
                28, 17, 26, 28, 26, 24, 33, 29, 28, 28,
                28, 28, 27, 29, 27, 28, 29, 29, 29, 30,
                29, 29, 28, 30, 28, 29, 28, 28, 29, 30,
                18
        };
        rowHeightsB = new int[]{
                81, 79, 84, 82, 82, 80, 79, 82, 76, 82,
                81, 80, 75, 76, 76, 82, 76, 72, 45, 74,
                74, 36, 75, 80, 63, 46, 76, 67, 81, 67,
                81, 76, 74, 83, 78, 80, 82, 83, 81, 80,
                71, 79, 81, 86, 80, 78, 80, 83, 79, 82,
                43
        };
        stepHeightsA = new int[]{
                -2, 1, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 0, -5, 0, 0, 1, 1, 1, 1,
                1, -1, 1, 1, 1, 1, -10, 1, 1, 1,
                1, 0, 1, 1, 1, 1, 1, 1, 1, 1,
                1, 1, 1, 1, 1, -3, 1, 1, 1
        };
        stepHeightsB = new int[]{
                -13, -4, -4, -6, -14, -5, -8, -6, -3, -7,
                -4, -4, -7, -19, -6, -6, -4, -4, -4, -4,
                -6, -6, -6, -7, -4, -5, -37, -6, -6, -4,
                -19, -7, -6, -3, -12, -3, -4, -4, -3, -3,
                -4, -2, -2, -3, -4, -11, -6, -4, -12
        };
        stepOffsetsA = new int[]{
                -10, -7, -7, -7, -7, -7, -11, -9, -3, -10,
                -5, -10, -6, -14, -8, -5, -7, -9, -9, -9,
                -9, -8, -10, -9, -8, -11, -18, -6, -7, -6,
                -9, -4, -6, -9, -8, -9, -7, -7, -6, -7,
                -7, -7, -5, -7, -6, -9, -7, -6, -6
        };
        stepOffsetsB = new int[]{
                -13, -4, -4, -6, -14, -5, -8, -6, -3, -7,
                -4, -4, -7, -19, -6, -6, -4, -4, -4, -4,
                -6, -6, -6, -7, -4, -5, -37, -6, -6, -4,
                -19, -7, -6, -3, -12, -3, -4, -4, -3, -3,
                -4, -2, -2, -3, -4, -11, -6, -4, -12
        };
        barTickCount = 45;
        tickLength = 5;
        animLimit = 22;
        animStep = 2;
        statusOffsetX = 9;
        statusOffsetY = -57;
        frameOffsetsXA = new int[]{1000, 1000, -17, -19, -22, -21, -16, -8, 3, 10, 14, 12, 10};
        frameOffsetsYA = new int[]{1000, 1000, 27, 26, 22, 18, 13, 11, 13, 18, 22, 25, 26};
        frameOffsetsXB = new int[]{1000, 1000, -40, -43, -50, -48, -38, -20, 10, 26, 35, 33, 30};
        frameOffsetsYB = new int[]{1000, 1000, 54, 52, 44, 36, 26, 22, 26, 34, 44, 50, 52};
        menuItems = new Vector();
        typeRecords = new Vector();
        statusOverrides = new Vector();
    }

    public static void staticSuperCleaningRoutine() {
        // The vectors become null, so staticClinitSuperClone must run before any new avatar is
        // built or any static table method is called. The A and B tables, sizeSteps and
        // sizeThresholds are kept.
        rowHeights = null;
        yOffsets = null;
        stepHeights = null;
        stepOffsets = null;
        barTickCount = 0;
        tickLength = 0;
        animLimit = 0;
        animStep = 0;
        statusOffsetX = 0;
        statusOffsetY = 0;
        compositeSprite = null;
        tagImage = null;
        flagImage = null;
        placeholderImage = null;
        frameOffsetsX = null;
        frameOffsetsY = null;
        frameEffect = null;
        frameEffectAlt = null;
        menuItems = null;
        typeRecords = null;
        statusOverrides = null;
        layoutWidth = 0;
        layoutHeight = 0;
    }


}
