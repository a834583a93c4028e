/*
 * Keeps a horizontally scrolling strip of scene items in one static array shared by every
 * instance: planets (AvatarWidget, objectType 1) and groups (SelectableGroup, objectType 2).
 * Space-separated command strings are parsed to add, change and remove these items. The strip is
 * painted in layers over a gradient background with bar sprites, a snow effect and a skinned
 * frame. selected and selectedIndex track the current item, and updateCameraOffset sets scrollX so
 * the selected item's sort key sits at the centre whenever autoScroll is on. update runs once per
 * tick to advance items, drop finished ones, re-sort and scroll the name text; paint draws either
 * the live array or a frozen visibleItems snapshot taken by clearPlanets. setBounds must run
 * before painting because it sets top, height and scrollY.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import galaxy.Midlet;
import calrarel.CalraRel;

public final class PlanetScene2
{
    // scene bounds
    public String planetName;
    /**
     * x of the strip's left edge. Used for painting and for the containsPoint rectangle, but not
     * by isVisible, which tests against 0..width.
     */
    private int left;
    /**
     * Visible width. It is the range isVisible tests against, and width / 2 is the x that
     * updateCameraOffset centres the selection on.
     */
    public int width;
    /**
     * Top edge, derived in setBounds from the bottom edge, height and marginTop.
     */
    public int top;
    /**
     * Strip height. Bar y positions and gradient band heights scale with it.
     */
    private int height;

    // planet objects
    private static int itemCount;
    /**
     * Live items, packed into slots 0..itemCount-1. Removal shifts the tail left and nulls the
     * freed slot, and registerItem grows the array by 10 when it is full. Being static, the list
     * is shared by all instances.
     */
    private static Scene[] items;
    /**
     * Number of drawItems entries paint walks this frame: itemCount for the live array, or the
     * snapshot length.
     */
    private static int drawCount;
    /**
     * Snapshot of the items that were on screen, built by buildVisibleList. While it is non-null,
     * paint draws it instead of the live array and paintPlanets draws nothing. clearAll sets it
     * back to null.
     */
    private Scene[] visibleItems;
    /**
     * The array paint draws this frame, either items or visibleItems.
     */
    private Scene[] drawItems;
    /**
     * Title of the selection at the moment the snapshot was taken, shown as the subtitle while the
     * snapshot is painted.
     */
    private String selectedName;

    /**
     * Current selection. selectIndex, selectItem, sortItems and the removal paths keep it in step
     * with selectedIndex.
     */
    public Scene selected;
    private int selectedIndex;

    /**
     * The item whose objectId equals mainPlanetId, set by selectPlanet and selectItem. When a
     * planet with that id is replaced, the old one's drawMode, icon and caption carry over to the
     * new one.
     */
    public AvatarWidget currentPlanet;

    /**
     * Horizontal offset added to every item x when hit-testing, painting and checking visibility.
     */
    private static int scrollX;
    /**
     * Baseline the items are drawn from. setBounds sets it to the strip's bottom edge.
     */
    private static int scrollY;
    /**
     * Image tiled across the top of the strip when showTiles is set. The constructor and
     * setGradient replace it.
     */
    private static ListItem2 tileImage;
    private static int marginTop;
    /**
     * Items removed during the latest update tick. It is cleared at the start of each tick and
     * handed out by getReservedItems.
     */
    private static Vector reservedItems;
    /**
     * Image names gathered from items and bars as they are cleared. clearAll passes them to
     * ImageManager together with the names still in use.
     */
    private static Vector imageCache;
    /**
     * Groups added through addLink, each held at most once.
     */
    private Vector groupList;

    /**
     * Id of the planet treated as the current one; compared in selectPlanet, addNewPlanet,
     * selectItem and update.
     */
    public int mainPlanetId;
    /**
     * When true, every selection change and sort recentres scrollX on the selected item. refresh
     * turns it back on.
     */
    public boolean autoScroll;
    private boolean showTiles;

    private SnowEffect2 snowEffect;

    // Subtitle properties
    private String subtitle;

    /**
     * Subtitle marquee state: textOffset counts leading characters skipped, textLine is the
     * visible slice, and textOverflow says the slice was cut at textMaxWidth. textTimer is the
     * time of the last step and textDelay the milliseconds between steps.
     */
    private boolean textOverflow;
    private boolean textDone;
    private String textLine;
    private int textMaxWidth;
    private int textOffset;
    private long textTimer;
    private long textDelay;

    // Selected planet title properties
    private String nameText;
    /**
     * Same marquee scheme as the subtitle, applied to the selected planet's menuLabel shown under
     * the strip; nameWidth records the width that was shown.
     */
    private boolean nameOverflow;
    private boolean nameDone;
    public String nameLine;
    private int nameMaxWidth;
    private int nameWidth;
    private int nameOffset;
    private long nameTimer;
    private long nameDelay;
    /**
     * Label that the name marquee was last started for; update restarts the marquee when the label
     * differs.
     */
    private String lastTitle;

    /**
     * Colour stops read in triples of start colour, end colour and percentage of the height; see
     * paintGradient. null means a default flat band.
     */
    public int[] gradientStops;
    /**
     * Planets added minus planets removed. countText holds the same number as a string.
     */
    private int planetCount;
    public String countText;

    /**
     * Up to 20 bar sprites. barValues holds each bar's x percentage and barTargets its y
     * percentage, so layoutBars can place them again after the bounds change.
     */
    private Sprite[] bars;
    private int barCount;
    /**
     * Set once the bars have been refreshed after the items settled; setBars clears it.
     */
    private boolean barsUpdated;
    private int[] barValues;
    private int[] barTargets;

    static
    {
        // Reports the class load to CalraRel under the given key; staticClinitSuperClone repeats
        // this.
        CalraRel.classLoaded("co");
    }
    static {
        // Creates the two shared vectors; staticClinitSuperClone creates them again after
        // staticSuperCleaningRoutine has set them to null.
        PlanetScene2.reservedItems = new Vector();
        PlanetScene2.imageCache = new Vector();
    }

    /**
     * Sets the scroll delays to 250 ms and starts the planet count at 0. Both marquees begin as
     * done, so nothing scrolls until new text arrives.
     */
    public PlanetScene2(final Platform widget) {
        this.textDone = true;
        this.nameDone = true;
        this.nameDelay = 250L;
        this.planetCount = 0;
        this.countText = "0";
        this.groupList = new Vector();
        this.autoScroll = true;
        this.textDelay = 250L;
        // Each construction replaces the shared items array with a fresh 50-slot array.
        PlanetScene2.items = new Scene[50];
        // Starts with image entry 1 as the tile; setGradient may replace it with another entry
        // later.
        PlanetScene2.tileImage = ImageManager.getImageEntryById(1, false, false);
        this.snowEffect = new SnowEffect2();
        resetLayout();
    }

    /**
     * Leaves marginTop at 0 when it returns, so setBounds puts the top exactly height above the
     * bottom edge.
     */
    public static void resetLayout() {
        SkinResources.getImageAt(SkinResources.SPRITE_LOGO_ALIAS);
        PlanetScene2.marginTop = 3;
        PlanetScene2.marginTop = 0;
    }

    /**
     * New slots past source.length are null; registerItem writes into the first of them.
     */
    private static Scene[] growItems(final Scene[] source, final int extra) {
        final Scene[] destination = new Scene[source.length + extra];
        System.arraycopy(source, 0, destination, 0, source.length);
        return destination;
    }

    /**
     * bottomY is the bottom edge. The strip sits height + marginTop above it, and scrollY is its
     * bottom line, from which items are drawn.
     */
    public final void setBounds(final int x, final int bottomY, final int width, final int height) {
        this.left = x;
        this.height = height;
        this.top = bottomY - this.height - PlanetScene2.marginTop;
        this.width = width;
        PlanetScene2.scrollY = this.top + this.height;
        // With bottomY 200, height 50 and marginTop 0, top is 150 and scrollY is 200. The snow
        // effect gets the same rectangle.
        this.snowEffect.setBounds(this.left, this.top, this.width, this.height);
        // Bars store percentages, so they must be placed again once width and height change.
        this.layoutBars();
    }

    /**
     * Keeps only the text after the last space, so "Red Giant" becomes "Giant". A space at index 0
     * is not cut because lastIndex must be above 0.
     */
    public final void setPlanetName(String s) {
        final int lastIndex = s.lastIndexOf(' ');
        if (lastIndex > 0) {
            s = s.substring(lastIndex + 1);
        }
        this.planetName = TextWrapper.normalize(s);
    }

    public final int getBottom() {
        return this.top + this.height;
    }

    public final boolean containsPoint(final int x, final int y) {
        return Rect.containsPoint(this.left, this.top, this.width, this.height, x, y);
    }

    /**
     * Registers without sorting. parsePlanets uses this path to add many planets in one batch.
     */
    private AvatarWidget addPlanet(final AvatarWidget planet) {
        return this.selectPlanet(planet, false);
    }

    /**
     * Adds or replaces a planet. Any earlier planet with the same id is removed first, and the new
     * one is appended. It is sorted into place only when sort is set.
     */
    private AvatarWidget selectPlanet(final AvatarWidget planet, final boolean sort) {
        final int planetId = planet.objectId;
        // removeItemById lowers planetCount when it finds the old entry, so the increment below
        // nets to zero for a replacement. A new id raises the count by one.
        this.removeItemById(planetId);
        if (planetId == this.mainPlanetId) {
            if (this.currentPlanet != null) {
                planet.drawMode = this.currentPlanet.drawMode;
                planet.setIconId(this.currentPlanet.iconId);
                planet.caption = this.currentPlanet.caption;
            }

            this.currentPlanet = planet;
            // The planet standing for mainPlanetId is registered with visible cleared.
            this.currentPlanet.visible = false;
        }
        registerItem(planet);
        if (sort) {
            this.sortItems();
        }
        ++this.planetCount;
        this.countText = "" + this.planetCount;
        return planet;
    }

    /**
     * Any group with the same objectId is removed first, so a repeated id replaces the old group
     * instead of adding a second one. A sort always follows.
     */
    private SelectableGroup addLink(final SelectableGroup selectableGroup) {
        this.removeOrbitById(selectableGroup.objectId);
        registerItem(selectableGroup);
        if (!this.groupList.contains(selectableGroup)) {
            this.groupList.addElement(selectableGroup);
        }
        this.sortItems();
        return selectableGroup;
    }

    /**
     * Appends at itemCount. When 50 slots are full, the array becomes 60 long and the item goes
     * into slot 50.
     */
    private static void registerItem(final Scene mapObject) {
        if (PlanetScene2.itemCount >= PlanetScene2.items.length) {
            PlanetScene2.items = growItems(PlanetScene2.items, 10);
        }
        PlanetScene2.items[PlanetScene2.itemCount] = mapObject;
        ++PlanetScene2.itemCount;
    }

    /**
     * Takes back the planetCount bump only when something was actually removed. When selectPlanet
     * replaces an existing planet, the remove and the add cancel out, so planetCount counts
     * distinct planets.
     */
    private Scene removeItemById(final int id) {
        final int itemCount = PlanetScene2.itemCount;
        final Scene item = this.removeItem(id, 1);
        if (PlanetScene2.itemCount < itemCount) {
            --this.planetCount;
            this.countText = "" + this.planetCount;
        }
        return item;
    }

    /**
     * Removes only the first item matching both id and type. When nothing matches, the list and
     * the selection stay as they were and the current selection is returned.
     */
    private Scene removeItem(final int id, final int type) {
        if (PlanetScene2.itemCount == 0) {
            return null;
        }
        int index = -1;
        for (int i = 0; i < PlanetScene2.itemCount; ++i) {
            if (PlanetScene2.items[i].objectId == id && PlanetScene2.items[i].objectType == type) {
                index = i;
                // Shifts the tail left by one to keep the array packed, then clears the old last
                // slot so it holds no stale reference.
                for (int j = i; j < PlanetScene2.itemCount - 1; ++j) {
                    PlanetScene2.items[j] = PlanetScene2.items[j + 1];
                }
                PlanetScene2.items[PlanetScene2.itemCount - 1] = null;
                --PlanetScene2.itemCount;
                break;
            }
        }
        if (index < 0) {
            return this.selected;
        }
        // An empty list leaves nothing to select, so the selection is cleared.
        if (PlanetScene2.itemCount == 0) {
            this.selectedIndex = 0;
            this.selected = null;
            return null;
        }
        // Keeps the selection on the same item where possible. With selectedIndex 3, removing
        // index 1 moves the selection to 2, and removing index 5 leaves it at 3. If selectIndex
        // refuses the item at newIndex, selected and selectedIndex keep their earlier values.
        int newIndex = this.selectedIndex;
        if (this.selectedIndex >= PlanetScene2.itemCount) {
            newIndex = PlanetScene2.itemCount - 1;
        }
        else if (index >= 0 && index <= this.selectedIndex) {
            --newIndex;
        }
        if (newIndex < 0) {
            newIndex = 0;
        }
        this.selectIndex(newIndex);
        return this.selected;
    }

    /**
     * Reads fields in this order: caption, text, id, an optional uiScale, a sprite count and a
     * slot, plus three colours when withColors is set. A non-negative count is followed by a
     * variant. A negative count is followed by five fields per sprite: image, x, y, anchor and one
     * field that is ignored. A parse error stops reading and returns the planet partly filled.
     */
    private static AvatarWidget parsePlanet(final String[] array, int i, final boolean withScale, final boolean withColors) {
        // Collects the sprites of the custom-image branch; it is attached to the planet only in
        // that branch.
        final Element element = new Element();
        boolean ownImages = false;
        final AvatarWidget planet = new AvatarWidget();
        try {
            planet.setCaption(array[i++]);
            planet.setText(array[i++]);
            planet.objectId = Integer.parseInt(array[i++]);
            if (withScale) {
                planet.uiScale = Integer.parseInt(array[i++]);
            }
            final int count = Integer.parseInt(array[i++]);
            if (count >= 0) {
                planet.buildSprites(count, Integer.parseInt(array[i++]));
            }
            else {
                final int spriteCount = Math.abs(count);
                // When custom images are off, the sprite fields are skipped and the planet gets
                // the shared default head and body ids.
                if (Platform.useCustomImages()) {
                    ownImages = true;
                    for (int j = 0; j < spriteCount; ++j) {
                        final String imageName = array[i++];
                        // Both coordinates go through scaleX, so on double scale "5 8" becomes 10
                        // and 16.
                        final int x = scaleX(Integer.parseInt(array[i++]));
                        final int y = scaleX(Integer.parseInt(array[i++]));
                        final int anchor = Integer.parseInt(array[i++]);
                        Integer.parseInt(array[i++]);
                        final ListItem2 imageSource = new ListItem2(imageName);
                        final Sprite sprite = new Sprite(imageSource);
                        sprite.setPosition(x, y);
                        sprite.anchor = anchor;
                        element.addSprite(sprite);
                    }
                    planet.add(element);
                }
                else {
                    planet.buildSprites(AvatarWidget.headId, AvatarWidget.bodyId);
                    // skip the five fields of every sprite
                    i += spriteCount * 5;
                }
            }
            // The x position follows the sprite block in either format; y is always 0.
            planet.setPosition(scaleX(Integer.parseInt(array[i++])), 0);
            // A planet built from its own images is marked changed and laid out again.
            if (ownImages) {
                planet.changed = true;
                planet.resetLayout();
            }
            if (withColors) {
                // The third colour is read without advancing i, and -1 is passed as the fourth
                // argument.
                planet.setColors(StringUtil.parseColor(array[i++]), StringUtil.parseColor(array[i++]), StringUtil.parseColor(array[i]), -1);
            }
        }
        catch (Exception ex) {

        }
        return planet;
    }

    public final Vector parsePlanets(final String s) {

        // Records follow one another with no separator. parsePlanet does not report how far it
        // read, so the loop below works out each record's length itself.
        final String[] array = StringUtil.split(s.trim());
        final int length = array.length;
        final Vector vector = new Vector();
        int i = 0;
        while (i < length) {
            final AvatarWidget planet = parsePlanet(array, i, false, false);
            // The count sits at offset 3 when no uiScale field is present. The stride then skips
            // this record: 6 fields for a plain count, or 5 + 5 per sprite for a negative count.
            final int count = Integer.parseInt(array[i + 3]);
            if (count < 0) {
                i += 5 + 5 * Math.abs(count);
            }
            else {
                i += 6;
            }
            // The returned vector holds the registered planets in input order. The list itself is
            // not sorted here.
            vector.addElement(addPlanet(planet));
        }
        return vector;
    }

    /**
     * True when any part of the item's left..right span, shifted by scrollX, overlaps 0..width.
     * With width 240 and scrollX -100, an item spanning 90..130 maps to -10..30 and counts as
     * visible.
     */
    private boolean isVisible(final Scene object) {
        return object.getRight3() + PlanetScene2.scrollX > 0 && object.getLeft() + PlanetScene2.scrollX < this.width;
    }

    /**
     * Input is "id value"; the value is scaled and passed to setStatus. An unknown id is ignored.
     */
    public final void updatePlanet(final String s) {
        final String[] split = StringUtil.split(s);
        final AvatarWidget planetById = this.getPlanetById(Integer.parseInt(split[0]));
        if (planetById == null) {
            return;
        }
        boolean forward = true;
        // Only the current planet can get forward = false, and only while it is off screen.
        if (planetById == this.currentPlanet && !this.isVisible(planetById)) {
            forward = false;
        }
        planetById.setStatus(scaleX(Integer.parseInt(split[1])), forward);
    }

    /**
     * Doubles a coordinate on double-scale screens, so 15 becomes 30; otherwise it returns the
     * value unchanged.
     */
    public static int scaleX(final int x) {
        if (!Platform.isDoubleScale()) {
            return x;
        }
        return x * 2;
    }

    private static float scaleFloat(final float x) {
        if (!Platform.isDoubleScale()) {
            return x;
        }
        return x * 2.0f;
    }

    /**
     * Halves with integer division on double-scale screens, so 31 becomes 15.
     */
    public static int unscaleX(final int x) {
        if (!Platform.isDoubleScale()) {
            return x;
        }
        return x / 2;
    }

    /**
     * Reads a single record that includes uiScale and the three colours, then sorts it into place.
     */
    public final AvatarWidget addNewPlanet(final String s) {
        final String[] split = StringUtil.split(s.trim());
        final AvatarWidget planet = this.selectPlanet(parsePlanet(split, 0, true, true), true);
        // Reselecting the main planet makes currentPlanet and the camera follow the new object.
        if (planet.objectId == this.mainPlanetId) {
            this.selectPlanetById(this.mainPlanetId);
        }
        // A join animation is requested only for planets currently on screen.
        if (this.isVisible(planet)) {
            planet.requestJoin();
        }
        return planet;
    }

    /**
     * Reads pairs of id and state. An unknown id skips its pair. An unmatched last id makes the
     * split[i + 1] read throw ArrayIndexOutOfBoundsException.
     */
    public final void updateLevels(final String s) {
        final String[] split = StringUtil.split(s);
        final int length = split.length;
        for (int i = 0; i < length; i += 2) {
            final AvatarWidget planetById = this.getPlanetById(Integer.parseInt(split[i]));
            if (planetById != null) {
                planetById.setFrameState(Integer.parseInt(split[i + 1]));
            }
        }
    }

    /**
     * Input is "id uiScale colour colour colour". A known planet is updated and then sent through
     * setItemState with state 1. An unknown id returns null.
     */
    public final AvatarWidget loadPlanet(final String s) {
        final String[] split = StringUtil.split(s);
        final int id = Integer.parseInt(split[0]);
        final AvatarWidget planetById = this.getPlanetById(id);
        if (planetById != null) {
            planetById.uiScale = Integer.parseInt(split[1]);
            planetById.setColors(StringUtil.parseColor(split[2]), StringUtil.parseColor(split[3]), StringUtil.parseColor(split[4]), -1);
            this.setItemState(planetById, 1);
        }
        else {
            new StringBuffer().append("\u0423\u043b\u0435\u0442\u0430\u0435\u0442 \u0438\u0433\u0440\u043e\u043a, \u043a\u043e\u0442\u043e\u0440\u043e\u0433\u043e \u043d\u0435\u0442 \u0432 \u0441\u043f\u0438\u0441\u043a\u0435 \u0438\u0433\u0440\u043e\u043a\u043e\u0432 \u043f\u043b\u0430\u043d\u0435\u0442\u044b! id = ").append(id).toString();
        }
        return planetById;
    }

    /**
     * A visible planet plays its leave animation and stays in the list; an off-screen one is
     * removed at once.
     */
    public final void setItemState(final AvatarWidget planet, final int state) {
        if (this.isVisible(planet)) {
            planet.startLeave(state);
            return;
        }
        this.removeItemById(planet.objectId);
    }

    /**
     * Field order is effect value, id, then three more values; the id is the second field.
     */
    public final void setPlanetPosition(final String s) {
        final String[] split = StringUtil.split(s);
        final AvatarWidget planetById = this.getPlanetById(Integer.parseInt(split[1]));
        if (planetById != null) {
            planetById.setEffect(Integer.parseInt(split[0]), Integer.parseInt(split[2]), Integer.parseInt(split[3]), Integer.parseInt(split[4]));
        }
    }

    /**
     * Input is "id kind text". Only kind 0 is handled, and the text is everything after the second
     * space, so "7 0 hello there" stores "hello there" for id 7.
     */
    public static void addPlanetMessage(final String s, final String userId) {
        final String[] split = StringUtil.split(s);
        final int id = Integer.parseInt(split[0]);
        if (Integer.parseInt(split[1]) == 0) {
            final int index = s.indexOf(' ', s.indexOf(' ') + 1);
            AvatarWidget.addMenuItem(id, s.substring(index + 1), userId);
        }

    }

    /**
     * Sorting afterwards also recentres the camera on the new selection.
     */
    public final void removePlanet(final AvatarWidget planet) {
        if (planet == null) {
            return;
        }
        this.removeItemById(planet.objectId);
        this.sortItems();
    }

    /**
     * Blinks only planets that are currently on screen.
     */
    public final void activatePlanet(final AvatarWidget planet) {
        if (planet == null || !this.isVisible(planet)) {
            return;
        }
        planet.startBlink();
    }

    /**
     * Drawing order: background, back-layer groups, planets banded by size, a middle pass,
     * front-layer groups, subtitle, snow front and frame. Later layers paint over earlier ones.
     * The selected item is held back in each layer and drawn after the rest of that layer. Any
     * exception stops the rest of the frame silently.
     */
    public final void paint(final Graphics graphics, final boolean showTitle) {
        this.subtitle = null;
        // Without a snapshot the subtitle is the live selection's title, shown only while that
        // item is visible.
        if (this.visibleItems == null) {
            this.drawItems = PlanetScene2.items;
            PlanetScene2.drawCount = PlanetScene2.itemCount;
            if (this.selected != null && this.selected.visible) {
                this.subtitle = this.selected.title;
            }
        }
        else {
            this.drawItems = this.visibleItems;
            PlanetScene2.drawCount = this.visibleItems.length;
            this.subtitle = this.selectedName;
        }
        this.paintBars(graphics);
        this.snowEffect.renderBack(graphics);
        try {
            int lim = 0;
            final int length = AvatarWidget.sizeThresholds.length;

            // Paint the groups of the back layer
            for (int i = PlanetScene2.drawCount - 1; i >= 0; --i) {
                if (this.drawItems[i] != this.selected && this.drawItems[i] instanceof SelectableGroup && this.drawItems[i].layer == -1) {
                    this.paintItem(graphics, this.drawItems[i]);
                }
            }
            if (this.selected != null && this.selected.layer == -1) {
                this.paintItem(graphics, this.selected);
            }
            // Paint the planets
            for (int j = 0; j <= length; ++j) {
                int min;
                if (j - 1 < 0) {
                    min = 0;
                }
                else {
                    min = AvatarWidget.sizeThresholds[j - 1];
                }
                if (j < length) {
                    lim = AvatarWidget.sizeThresholds[j];
                }
                for (int k = 0; k < PlanetScene2.drawCount; ++k) {
                    if (this.drawItems[k] != this.selected && this.drawItems[k] instanceof AvatarWidget) {
                        final AvatarWidget planet = (AvatarWidget)this.drawItems[k];
                        final int displayValue = planet.displayValue;
                        if ((displayValue >= min && displayValue < lim) || (j == length && displayValue >= min)) {
                            this.paintPlanet(graphics, planet);
                        }
                    }
                }
            }
            // The selected planet's overlay is drawn after all the other bands so it ends up on
            // top.
            if (this.selected != null && this.selected instanceof AvatarWidget) {
                this.paintPlanet(graphics, (AvatarWidget)this.selected);
            }
            for (int l = 0; l < length; ++l) {
                int min;
                if (l - 1 < 0) {
                    min = 0;
                }
                else {
                    min = AvatarWidget.sizeThresholds[l - 1];
                }
                if (l < length) {
                    lim = AvatarWidget.sizeThresholds[l];
                }
                for (int index = PlanetScene2.drawCount - 1; index >= 0; --index) {
                    if (this.drawItems[index] != this.selected && (!(this.drawItems[index] instanceof SelectableGroup) || this.drawItems[index].layer == 0) && (!(this.drawItems[index] instanceof AvatarWidget) || ((AvatarWidget)this.drawItems[index]).displayValue < min || ((AvatarWidget)this.drawItems[index]).displayValue >= lim || (l == length && ((AvatarWidget)this.drawItems[index]).displayValue < min))) {
                        this.paintItem(graphics, this.drawItems[index]);
                    }
                }
            }
            if (this.selected != null && (this.selected instanceof AvatarWidget || (this.selected instanceof SelectableGroup && this.selected.layer == 0))) {
                this.paintItem(graphics, this.selected);
            }
            // Front-layer groups are tested without excluding the selection.
            for (int index2 = PlanetScene2.drawCount - 1; index2 >= 0; --index2) {
                if (this.drawItems[index2] instanceof SelectableGroup && this.drawItems[index2].layer == 1) {
                    this.paintItem(graphics, this.drawItems[index2]);
                }
            }
            if (this.selected != null && this.selected instanceof SelectableGroup && this.selected.layer == 1) {
                this.paintItem(graphics, this.selected);
            }
            // The subtitle is reset to the full text on every frame. It only steps forward once
            // the delay since textTimer has passed, and is drawn centred on the strip at its top
            // edge.
            if (showTitle && this.subtitle != null) {
                this.textLine = this.subtitle;
                if (!this.textDone && System.currentTimeMillis() - this.textTimer >= this.textDelay) {
                    this.textTimer = System.currentTimeMillis();
                    this.advanceSubtitle();
                }
                TextRenderer.drawString(graphics, this.textLine, this.left + this.width / 2, this.top, 1, 4);
            }
            this.snowEffect.render(graphics);
            // The frame uses corner images above the top edge at both ends and a tiled strip
            // between them. Side images run down the left edge and, mirrored, down the right edge.
            final int cornerHeight = SkinResources.getImageAt(SkinResources.ICON_MUSIC).getHeight() - SkinResources.getFiveValue();
            final int leftCornerWidth = SkinResources.getImageAt(SkinResources.ICON_MUSIC).getWidth();
            final int rightCornerWidth = SkinResources.getImageAt(SkinResources.ICON_0).getWidth();
            SkinResources.getImageEntry(SkinResources.ICON_MUSIC).paint(graphics, this.left, this.top - cornerHeight, 0);
            SkinResources.getImageEntry(SkinResources.ICON_0).paint(graphics, this.left + this.width - rightCornerWidth, this.top - cornerHeight, 0);
            StringUtil.tileImage(graphics, SkinResources.getImageAt(SkinResources.ICON_TIME), this.left + leftCornerWidth, this.top - cornerHeight, this.width - (leftCornerWidth + rightCornerWidth), 0, 0);
            StringUtil.tileImage(graphics, SkinResources.getImageAt(SkinResources.ICON_HALF_LEFT), this.left, this.top + SkinResources.getFiveValue(), 0, this.height - SkinResources.getFiveValue(), 0);
            final int sideWidth = SkinResources.getImageAt(SkinResources.ICON_HALF_LEFT).getWidth();
            StringUtil.tileImageMirrored(graphics, SkinResources.getImageAt(SkinResources.ICON_HALF_LEFT), this.left + this.width - sideWidth, this.top + SkinResources.getNineteenValue(), 0, this.height - SkinResources.getNineteenValue(), 0);
        }
        catch (Exception ex) {

        }
    }

    /**
     * If the whole subtitle fits textMaxWidth, it is shown whole and marked done. Otherwise the
     * text from textOffset on is cut before the first character that overflows. With 6-pixel
     * characters and a 30-pixel limit, 5 characters fit and the 6th sets breakPos 5.
     */
    private void wrapSubtitle() {
        if (this.textDone) {
            return;
        }
        int lineWidth = 0;
        if (TextRenderer.stringWidth(this.subtitle, 4) <= this.textMaxWidth) {
            this.textLine = this.subtitle;
            this.textDone = true;
            return;
        }
        lineWidth = 0;
        this.textLine = this.subtitle.substring(this.textOffset);
        final int length = this.textLine.length();
        int breakPos = -1;
        this.textOverflow = true;
        for (int i = 0; i < length; ++i) {
            lineWidth += TextRenderer.charWidth(this.textLine.charAt(i), 4);
            if (lineWidth > this.textMaxWidth) {
                breakPos = i;
                break;
            }
            // Reaching the last character without overflowing means the tail fits, so textOverflow
            // is cleared and the scroll reaches its end.
            if (i == length - 1) {
                breakPos = length;
                this.textOverflow = false;
            }
        }
        if (breakPos != -1) {
            this.textLine = this.textLine.substring(0, breakPos);
        }
    }

    /**
     * Steps the marquee by one character while the slice is cut. When the tail fits and textOffset
     * is above 0, it rewinds to offset 0. At offset 0 it wraps the text again. Both rewind and
     * wrap set textTimer 2000 ms ahead, so with the 250 ms delay the next step comes about 2.25 s
     * later.
     */
    private void advanceSubtitle() {
        if (this.textOverflow) {
            ++this.textOffset;
            this.wrapSubtitle();
            return;
        }
        if (this.textOffset > 0) {
            this.textTimer = System.currentTimeMillis() + 2000L;
            this.textOffset = 0;
            return;
        }
        this.wrapSubtitle();
        this.textTimer = System.currentTimeMillis() + 2000L;
    }

    /**
     * Drawn centred on width / 2 just below the strip, without adding left.
     */
    public final void paintName(final Graphics graphics) {
        if (this.nameLine == null) {
            return;
        }
        TextRenderer.drawString(graphics, this.nameLine, this.width / 2, this.top + this.height + PlanetScene2.marginTop, 1, 4);
    }

    /**
     * Same cut as wrapSubtitle, but it records nameWidth when the whole name fits. It also stops
     * early once nameOffset has reached the end of the text.
     */
    private void wrapName() {
        if (this.nameDone) {
            return;
        }
        final int width = TextRenderer.stringWidth(this.nameText, 4);
        if (width <= this.nameMaxWidth) {
            this.nameLine = this.nameText;
            this.nameDone = true;
            this.nameWidth = width;
            return;
        }
        int lineWidth = 0;
        if (this.nameOffset >= this.nameText.length()) {
            return;
        }
        this.nameLine = this.nameText.substring(this.nameOffset);
        final int length = this.nameLine.length();
        int breakPos = -1;
        this.nameOverflow = true;
        for (int i = 0; i < length; ++i) {
            lineWidth += TextRenderer.charWidth(this.nameLine.charAt(i), 4);
            if (lineWidth > this.nameMaxWidth) {
                breakPos = i;
                break;
            }
            if (i == length - 1) {
                breakPos = length;
                this.nameOverflow = false;
            }
        }
        if (breakPos != -1) {
            this.nameLine = this.nameLine.substring(0, breakPos);
        }

    }

    /**
     * Same step, rewind and pause cycle as advanceSubtitle, driven from update instead of paint.
     */
    private void advanceName() {
        if (this.nameOverflow) {
            ++this.nameOffset;
            this.wrapName();
            return;
        }
        if (this.nameOffset > 0) {
            this.nameTimer = System.currentTimeMillis() + 2000L;
            this.nameOffset = 0;
            return;
        }
        this.wrapName();
        this.nameTimer = System.currentTimeMillis() + 2000L;
    }

    /**
     * Draws the active state of visible planets from the end of the array back to the start;
     * nothing is drawn while a snapshot is shown.
     */
    public final void paintPlanets(final Graphics graphics) {
        if (this.visibleItems != null) {
            return;
        }
        for (int i = PlanetScene2.itemCount - 1; i >= 0; --i) {
            if (PlanetScene2.items[i] instanceof AvatarWidget && this.isVisible(PlanetScene2.items[i])) {
                ((AvatarWidget)PlanetScene2.items[i]).drawActive(graphics, PlanetScene2.scrollX, PlanetScene2.scrollY);
            }
        }
    }

    private void paintPlanet(final Graphics graphics, final AvatarWidget planet) {
        if (this.isVisible(planet)) {
            planet.drawOverlays(graphics, PlanetScene2.scrollX, PlanetScene2.scrollY);
        }
    }

    /**
     * Returns whether the item was on screen and therefore painted.
     */
    private boolean paintItem(final Graphics graphics, final Scene mapObject) {
        if (this.isVisible(mapObject)) {
            mapObject.paint(graphics, PlanetScene2.scrollX, PlanetScene2.scrollY);
            return true;
        }
        return false;
    }

    /**
     * Tiles start at scrollX modulo the tile width so they move with the items. With tile width 32
     * and scrollX 40 the first tile is at -24; with scrollX -40 Java's remainder is -8, which is
     * kept. A zero width returns first because % by zero throws ArithmeticException.
     */
    private void paintTiles(final Graphics graphics) {
        final int tileWidth = PlanetScene2.tileImage.getWidth();
        if (tileWidth == 0) {
            return;
        }
        int xpos = PlanetScene2.scrollX % tileWidth;
        if (xpos > 0) {
            xpos -= tileWidth;
        }
        while (xpos < this.width) {
            PlanetScene2.tileImage.paint(graphics, xpos, this.top + 5, 0);
            xpos += tileWidth;
        }
    }

    /**
     * Takes the visible snapshot first, so paint keeps showing the last frame of items after the
     * list is emptied. Image names are gathered into imageCache before the references are dropped.
     * Because the list is static, this empties it for every instance.
     */
    public final void clearPlanets() {
        this.buildVisibleList();
        this.collectNames(PlanetScene2.imageCache);
        for (int i = 0; i < PlanetScene2.itemCount; ++i) {
            PlanetScene2.items[i] = null;
        }
        PlanetScene2.itemCount = 0;
        this.selected = null;
        this.selectedIndex = 0;
        this.currentPlanet = null;
        this.groupList.removeAllElements();
        this.planetCount = 0;
    }

    /**
     * Drops the snapshot, bars, gradient, tiles and snow. It then collects the names still used by
     * the remaining items and bars, and passes them with imageCache to
     * ImageManager.removeUnusedImages.
     */
    public final void clearAll() {
        this.visibleItems = null;
        this.selectedName = null;
        this.bars = null;
        this.barCount = 0;
        this.gradientStops = null;
        this.showTiles = false;
        this.snowEffect.releaseArrays();
        this.snowEffect.clearPile();
        final Vector vector = new Vector();
        this.collectNames(vector);
        ImageManager.removeUnusedImages(PlanetScene2.imageCache, vector);
        Midlet.sout("planet. remove all non-standard images");
    }

    /**
     * Exchange sort by ascending getSortKey in O(n squared) comparisons. Each swap checks both
     * swapped slots, so selectedIndex keeps following the selected object. The camera is recentred
     * at the end.
     */
    private Scene sortItems() {
        if (PlanetScene2.itemCount == 0) {
            return null;
        }
        for (int i = 0; i < PlanetScene2.itemCount; ++i) {
            for (int j = i + 1; j < PlanetScene2.itemCount; ++j) {
                if (PlanetScene2.items[j].getSortKey() < PlanetScene2.items[i].getSortKey()) {
                    final Scene mapObject = PlanetScene2.items[i];
                    PlanetScene2.items[i] = PlanetScene2.items[j];
                    PlanetScene2.items[j] = mapObject;
                    if (PlanetScene2.items[i] == this.selected) {
                        this.selectedIndex = i;
                    }
                    if (PlanetScene2.items[j] == this.selected) {
                        this.selectedIndex = j;
                    }
                }
            }
        }
        this.updateCameraOffset();
        return this.selected;
    }

    /**
     * Steps in direction step and recurses past items that selectIndex refuses. It returns false
     * only when already at the end in that direction, even if nothing after it could be selected.
     */
    private boolean moveSelection(final int index, final int step) {
        if ((step < 0 && index <= 0) || (step > 0 && index >= PlanetScene2.itemCount - 1)) {
            return false;
        }
        if (!this.selectIndex(index + step)) {
            this.moveSelection(index + step, step);
        }
        return true;
    }

    /**
     * Returns the selection, which is unchanged when there is nothing to move to in that
     * direction.
     */
    public final Scene selectPrevious() {
        this.moveSelection(this.selectedIndex, -1);
        return this.selected;
    }

    public final Scene selectNext() {
        this.moveSelection(this.selectedIndex, 1);
        return this.selected;
    }

    /**
     * Turning autoScroll back on lets the sort that follows pull the camera back onto the
     * selection.
     */
    public final void refresh() {
        this.autoScroll = true;
        this.sortItems();
    }

    /**
     * One animation tick. It flushes and updates each item, removes items that report 1, settles
     * the bars once all motion has stopped, re-sorts, and drives the name marquee for the selected
     * planet. It returns the selection.
     */
    public final Scene update(final boolean gameActive) {
        if (!PlanetScene2.reservedItems.isEmpty()) {
            PlanetScene2.reservedItems.removeAllElements();
        }
        boolean needSort = false;
        boolean activeAnimation = false;
        int i = 0;
        while (i < PlanetScene2.itemCount) {
            // Only on-screen items are flushed, and only while gameActive is set.
            if (gameActive && this.isVisible(PlanetScene2.items[i])) {
                PlanetScene2.items[i].flush();
            }
            // A result of 1 means the item is finished and leaves the list. A result of 2 means
            // its sort key may have changed.
            final int result = PlanetScene2.items[i].update();
            if (result == 1) {
                PlanetScene2.reservedItems.addElement(PlanetScene2.items[i]);
                this.removeItemById(PlanetScene2.items[i].objectId);
                needSort = true;
                // the removed item's slot now holds the next one
                continue;
            }
            if (result == 2) {
                needSort = true;
            }
            // activeAnimation stays true while any layout is pending or the main planet is busy.
            // The bars are refreshed once, only after everything has settled, and setBars clears
            // barsUpdated to re-arm this.
            activeAnimation |= PlanetScene2.items[i].layoutPending;
            if (PlanetScene2.items[i] instanceof AvatarWidget && PlanetScene2.items[i].objectId == this.mainPlanetId) {
                activeAnimation |= ((AvatarWidget)PlanetScene2.items[i]).isBusy();
            }
            ++i;
        }
        if (gameActive && !this.barsUpdated && !activeAnimation) {
            for (int j = 0; j < this.barCount; ++j) {
                this.bars[j].refresh();
            }
            this.barsUpdated = true;
        }
        // Sorting waits until after the loop, because swapping slots mid-loop would disturb the
        // index-based walk.
        if (needSort) {
            this.sortItems();
        }
        this.updateCameraOffset();
        if (gameActive) {
            this.snowEffect.update();
        }
        // Any selection that is not a planet clears the name text and the remembered title.
        final AvatarWidget selectedPlanet = this.getSelectedPlanet();
        if (selectedPlanet == null) {
            this.nameText = null;
            this.nameLine = null;
            this.lastTitle = null;
            return this.selected;
        }
        this.nameText = selectedPlanet.menuLabel;
        if (this.nameText != null && this.nameText.length() != 0) {
            // The marquee restarts when the label changes or when the screen width differs from
            // the last limit used. A width of 10 or less leaves it idle.
            final boolean newClan = !StringUtil.sameText(this.lastTitle, this.nameText) || this.nameMaxWidth != Platform.screenWidth;
            if (newClan) {
                this.nameOffset = 0;
                this.nameMaxWidth = Platform.screenWidth;
                Midlet.sout(new StringBuffer().append("scrollKlanWidth = ").append(this.nameMaxWidth).toString());
                if (this.nameMaxWidth > 10) {
                    this.nameDone = false;
                    this.wrapName();
                    this.lastTitle = this.nameText;
                    // A name that does not fit is recorded as taking the full width. The 2000 ms
                    // future timer holds the first scroll step back.
                    if (!this.nameDone) {
                        this.nameWidth = this.nameMaxWidth;
                    }
                    this.nameTimer = System.currentTimeMillis() + 2000L;
                }
            }
            if (!this.nameDone && System.currentTimeMillis() - this.nameTimer >= this.nameDelay) {
                this.nameTimer = System.currentTimeMillis();
                this.advanceName();
            }
            return this.selected;
        }
        this.nameText = null;
        this.nameLine = null;
        this.lastTitle = null;
        return this.selected;
    }

    /**
     * Returns the shared vector itself; its contents are cleared at the start of the next update.
     */
    public static Vector getReservedItems() {
        return PlanetScene2.reservedItems;
    }

    /**
     * Centres the selected item: with width 240 and sort key 500, scrollX becomes -380, so x 500
     * is drawn at 120. It always returns 0.
     */
    private int updateCameraOffset() {
        if (this.selected != null && this.autoScroll) {
            PlanetScene2.scrollX = this.width / 2 - this.selected.getSortKey();
            return 0;
        }
        return 0;
    }

    /**
     * Centres an arbitrary x without turning autoScroll off, so the next recentring on the
     * selection replaces it while autoScroll is on.
     */
    public final int setCameraX(final int x) {
        PlanetScene2.scrollX = this.width / 2 - x;
        return 0;
    }

    /**
     * Returns the first item that matches id and type and whose active flag is clear; active items
     * are skipped.
     */
    private static Scene findItem(final int id, final int type) {
        for (int i = 0; i < PlanetScene2.itemCount; ++i) {
            if (!PlanetScene2.items[i].active && PlanetScene2.items[i].objectId == id && PlanetScene2.items[i].objectType == type) {
                return PlanetScene2.items[i];
            }
        }
        return null;
    }

    public final AvatarWidget getPlanetById(final int id) {
        return (AvatarWidget)findItem(id, 1);
    }

    /**
     * Returns null for an out-of-range index or for a slot holding a group.
     */
    private static AvatarWidget getPlanetAt(final int index) {
        if (index < 0 || index >= PlanetScene2.itemCount) {
            return null;
        }
        if (PlanetScene2.items[index] instanceof AvatarWidget) {
            return (AvatarWidget)PlanetScene2.items[index];
        }
        return null;
    }

    public final AvatarWidget getPlanetByName(final String s) {
        return (AvatarWidget)findItemByName(s, 1);
    }

    /**
     * Matches titles exactly with equals, again skipping active items.
     */
    private static Scene findItemByName(final String name, final int type) {
        for (int i = 0; i < PlanetScene2.itemCount; ++i) {
            if (!PlanetScene2.items[i].active && PlanetScene2.items[i].objectType == type && PlanetScene2.items[i].title.equals(name)) {
                return PlanetScene2.items[i];
            }
        }
        return null;
    }

    public final AvatarWidget getSelectedPlanet() {
        if (this.selected instanceof AvatarWidget) {
            return (AvatarWidget)this.selected;
        }
        return null;
    }

    /**
     * Reads pairs of id and size. The i++ inside the body together with the loop's ++ moves i by
     * 2: "4 30 9 12" sets planet 4 to 30 and planet 9 to 12. An unknown id skips its value, and
     * the first parse error ends the loop.
     */
    public final void setPlanetValue(final String s) {
        final String[] split = StringUtil.split(s);
        for (int i = 0; i < split.length; ++i) {
            try {
                AvatarWidget planet;
                if ((planet = this.getPlanetById(Integer.parseInt(split[i++]))) == null) {
                    continue;
                }
                planet.setDisplaySize(Integer.parseInt(split[i]));
            }
            catch (Exception ex) {
                break;
            }
        }
    }

    /**
     * Input is "id count" followed by the variant, or by five fields per sprite when the count is
     * negative. The old image names go into imageCache before the planet is cleared. A parse error
     * leaves the planet cleared or partly rebuilt.
     */
    public final void loadPlanetState(final String s) {
        final String[] split = StringUtil.split(s);
        int index = 0;
        final Element element = new Element();
        try {
            // index is advanced past the id and count, so sprite fields for a negative count start
            // at split[2].
            ++index;
            final AvatarWidget planetById = this.getPlanetById(Integer.parseInt(split[0]));
            if (planetById == null) {
                return;
            }
            planetById.collectNames(PlanetScene2.imageCache);
            planetById.clear();
            ++index;
            final int count = Integer.parseInt(split[1]);
            if (count >= 0) {
                planetById.buildSprites(count, Integer.parseInt(split[2]));
                return;
            }
            if (Platform.useCustomImages()) {
                final int spriteCount = Math.abs(count);
                for (int i = 0; i < spriteCount; ++i) {
                    final String imageName = split[index++];
                    final int x = scaleX(Integer.parseInt(split[index++]));
                    final int y = scaleX(Integer.parseInt(split[index++]));
                    final int anchor = Integer.parseInt(split[index++]);
                    Integer.parseInt(split[index++]);
                    final ListItem2 imageSource = new ListItem2(imageName);
                    final Sprite sprite = new Sprite(imageSource);
                    sprite.setPosition(x, y);
                    sprite.anchor = anchor;
                    element.addSprite(sprite);
                }
                planetById.add(element);
                // Both flags are set after the new sprite element is attached.
                planetById.built = false;
                planetById.changed = true;
                return;
            }
            planetById.buildSprites(AvatarWidget.headId, AvatarWidget.bodyId);
        }
        catch (Exception ex) {
        }
    }

    public final AvatarWidget selectPlanetById(final int id) {
        return (AvatarWidget)this.selectItem(id, 1);
    }

    /**
     * Selects the first non-active match by id and type. Unlike selectIndex, it does not check
     * enabled. An id equal to mainPlanetId also becomes currentPlanet.
     */
    private Scene selectItem(final int id, final int type) {
        Scene mapObject = null;
        for (int i = 0; i < PlanetScene2.itemCount; ++i) {
            if (!PlanetScene2.items[i].active && PlanetScene2.items[i].objectId == id && PlanetScene2.items[i].objectType == type) {
                mapObject = PlanetScene2.items[i];
                this.selectedIndex = i;
                break;
            }
        }
        if (mapObject != null) {
            this.selected = mapObject;
            this.updateCameraOffset();
            if (id == this.mainPlanetId) {
                this.currentPlanet = (AvatarWidget)mapObject;
            }
        }
        else {
            Midlet.sout(new StringBuffer().append("object not found by id ").append(id).toString());
        }
        return mapObject;
    }

    /**
     * Adds the names of every item, then each bar's source name that is not already in the vector.
     */
    private void collectNames(final Vector vector) {
        for (int i = 0; i < PlanetScene2.itemCount; ++i) {
            PlanetScene2.items[i].collectNames(vector);
        }
        if (this.bars != null) {
            for (int j = 0; j < this.barCount; ++j) {
                final String sourceName;
                if ((sourceName = this.bars[j].getSourceName()) != null && vector.indexOf(sourceName) < 0) {
                    vector.addElement(sourceName);
                }
            }
        }
    }

    /**
     * Returns every planet whose status area is hit at the current scroll, in array order.
     */
    public static Vector getPlanetsAt(final int x, final int y) {
        final Vector vector = new Vector();
        for (int i = 0; i < PlanetScene2.itemCount; ++i) {
            if (PlanetScene2.items[i] instanceof AvatarWidget && ((AvatarWidget)PlanetScene2.items[i]).hitTestStatus(x, y, PlanetScene2.scrollX, PlanetScene2.scrollY)) {
                vector.addElement(PlanetScene2.items[i]);
            }
        }
        return vector;
    }

    /**
     * With one hit that item is selected. With several hits, the front layer (1) wins over the
     * middle (0), which wins over the back (-1), and within a layer the lowest array index wins.
     * Hits with any other layer value are ignored.
     */
    public final Scene pickItem(final int x, final int y) {
        final Vector hits = new Vector();
        final Vector indices = new Vector();
        for (int i = 0; i < PlanetScene2.itemCount; ++i) {
            if (PlanetScene2.items[i].containsPoint(x, y, PlanetScene2.scrollX, PlanetScene2.scrollY)) {
                hits.addElement(PlanetScene2.items[i]);
                indices.addElement(String.valueOf(i));
            }
        }
        // When selectIndex refuses the chosen item, the earlier selection is returned unchanged.
        final int size = indices.size();
        if (size == 1) {
            this.selectIndex(Integer.parseInt((String) indices.firstElement()));
            return this.selected;
        }
        if (size > 1) {
            final Scene[] back = new Scene[size];
            final Scene[] middle = new Scene[size];
            final Scene[] front = new Scene[size];
            final int[] backIndex = new int[size];
            final int[] middleIndex = new int[size];
            final int[] frontIndex = new int[size];
            int backCount = 0;
            int middleCount = 0;
            int frontCount = 0;
            for (int j = 0; j < size; ++j) {
                final Scene mapObject = (Scene) hits.elementAt(j);
                final int itemIndex = Integer.parseInt((String) indices.elementAt(j));
                final int spacing = mapObject.layer;
                if (spacing == -1) {
                    back[j] = mapObject;
                    backIndex[j] = itemIndex;
                    ++backCount;
                }
                else if (spacing == 0) {
                    middle[j] = mapObject;
                    middleIndex[j] = itemIndex;
                    ++middleCount;
                }
                else if (spacing == 1) {
                    front[j] = mapObject;
                    frontIndex[j] = itemIndex;
                    ++frontCount;
                }
            }
            int idx = -1;
            Scene[] scan = null;
            int[] scanIndex = null;
            // the front layer wins over the middle and back layers
            if (frontCount > 0) {
                scan = front;
                scanIndex = frontIndex;
            }
            else if (middleCount > 0) {
                scan = middle;
                scanIndex = middleIndex;
            }
            else if (backCount > 0) {
                scan = back;
                scanIndex = backIndex;
            }
            for (int k = 0; k < size; ++k) {
                if (scan[k] != null) {
                    idx = scanIndex[k];
                    break;
                }
            }
            if (idx >= 0) {
                this.selectIndex(idx);
                return this.selected;
            }
            return null;
        }
        return null;
    }

    /**
     * Refuses items that are active or not enabled and returns false. The index must lie in
     * 0..itemCount-1, because it is used without a bounds check.
     */
    private boolean selectIndex(final int selectedIndex) {
        if (!PlanetScene2.items[selectedIndex].active && PlanetScene2.items[selectedIndex].enabled) {
            this.selectedIndex = selectedIndex;
            this.selected = PlanetScene2.items[selectedIndex];
            this.updateCameraOffset();
            return true;
        }
        return false;
    }

    /**
     * Mode 4 is exclusive: every planet already in mode 4 drops to 2, and only the given id gets
     * 4, so the whole list is scanned. Any other mode sets only the matching planet and returns it
     * at once.
     */
    public final AvatarWidget setPlanetMode(final String s, final int drawMode) {
        final String[] split = StringUtil.split(s);
        final int planetId = Integer.parseInt(split[0]);
        AvatarWidget planet = null;
        for (int i = 0; i < PlanetScene2.itemCount; ++i) {
            final AvatarWidget planetAt;
            if ((planetAt = getPlanetAt(i)) != null) {
                if (drawMode == 4) {
                    if (planetAt.drawMode == 4) {
                        planetAt.drawMode = 2;
                    }
                    if (planetAt.objectId == planetId) {
                        planetAt.drawMode = drawMode;
                        planet = planetAt;
                    }
                }
                else if (planetAt.objectId == planetId) {
                    planetAt.drawMode = drawMode;
                    return planetAt;
                }
            }
        }
        return planet;
    }

    /**
     * Input is "id text". Only the second field becomes the new text, and the planet is returned,
     * or null when unknown.
     */
    public final AvatarWidget setPlanetTitle(final String s) {
        final String[] split = StringUtil.split(s);
        final AvatarWidget planetById;
        if ((planetById = this.getPlanetById(Integer.parseInt(split[0]))) != null) {
            planetById.setText(split[1]);
        }
        return planetById;
    }

    public final void stopAnimation() {
        this.snowEffect.releaseArrays();
    }

    /**
     * Snow arrays are released first in every case. Mode 1 gives snow mode 1, mode 2 clears the
     * pile, mode 3 gives snow mode 2, and any other value only releases.
     */
    public final void setAnimationMode(final String s) {
        final String[] args = StringUtil.split(s);
        final int mode = StringUtil.parseInt(args[0]);
        this.snowEffect.releaseArrays();
        if (mode == 1) {
            this.snowEffect.setMode(1);
            return;
        }
        if (mode == 2) {
            this.snowEffect.clearPile();
            return;
        }
        if (mode == 3) {
            this.snowEffect.setMode(2);
        }
    }

    public final void startAnimation() {
        this.snowEffect.restart();
    }

    /**
     * The characters are compared as their numeric UTF-16 values, so 'a' and 'c' are 2 apart.
     */
    public static boolean closeEnough(final char c, final char c2, final int limit) {
        // The allowed distance grows with limit by AvatarWidget.getOffsetY(limit).
        if (Math.abs(c - c2) > limit + AvatarWidget.getOffsetY(limit)) {
            return false;
        }
        return true;
    }

    /**
     * Whole triples become gradient stops, and every entry, percentages included, goes through
     * StringUtil.parseColor. With 7 fields, 6 become stops and the 7th is the tile image id, where
     * a negative id means entry 1. With no extra fields, a "0" in the last triple turns on tiles
     * with entry 1.
     */
    public final void setGradient(final String s) {
        this.showTiles = false;
        final String[] split = StringUtil.split(s);
        final int length = split.length;
        final int count = length - split.length % 3;
        this.gradientStops = new int[count];
        for (int i = 0; i < count; ++i) {
            this.gradientStops[i] = StringUtil.parseColor(split[i]);
        }
        if (length % 3 != 0) {
            this.showTiles = true;
            final int imageId;
            if ((imageId = StringUtil.parseInt(split[length - 1])) < 0) {
                PlanetScene2.tileImage = ImageManager.getImageEntryById(1, true, true);
                return;
            }
            PlanetScene2.tileImage = ImageManager.getImageEntryById(imageId, true, true);
        }
        else if (length > 3 && (split[length - 1].equals("0") || split[length - 2].equals("0") || split[length - 3].equals("0"))) {
            this.showTiles = true;
            PlanetScene2.tileImage = ImageManager.getImageEntryById(1, true, true);
        }
    }

    /**
     * The gradient covers height + 1 rows; tiles and bar sprites are drawn over it.
     */
    private void paintBars(final Graphics graphics) {
        this.paintGradient(graphics, this.gradientStops, this.left, this.top, this.width, this.height + 1);
        if (this.showTiles) {
            this.paintTiles(graphics);
        }
        this.paintBarItems(graphics);
    }

    /**
     * null falls back to one flat band covering 100 percent. Each band is its percentage of h, and
     * the last band stretches to the bottom so rounding leaves no gap. With h 101 and stops of 30
     * and 70 percent, the bands are 30 and 71 rows.
     */
    private void paintGradient(final Graphics graphics, int[] colors, final int x, final int top, final int w, final int h) {
        if (colors == null) {
            colors = new int[3];
            colors[0] = 3223857;
            colors[1] = 3223857;
            colors[2] = 100;
        }
        final int count = colors.length - colors.length % 3;
        int y = top;
        for (int i = 0; i < count; i += 3) {
            int bandHeight = colors[i + 2] * h / 100;
            // the last band fills the rest of the area
            if (i + 3 >= colors.length || (colors[i + 3] == 0 && colors[i + 4] == 0 && colors[i + 5] == 0)) {
                bandHeight = top + h - y;
            }
            this.paintGradientBand(graphics, colors[i], colors[i + 1], x, y, bandHeight, w);
            y += bandHeight;
        }
    }

    /**
     * Walks the band one row at a time. A channel changes by its delta on every row index that is
     * a multiple of its step, and is then clamped to 0..255. From 0 to 10 over 50 rows, red rises
     * by 1 at rows 5, 10 and onward, ending at 9 on the last row.
     */
    private void paintGradientBand(final Graphics graphics, final int from, final int to, final int x, final int y, final int h, final int w) {
        if (h == 0) {
            return;
        }
        int red = from >> 16 & 0xFF;
        int green = from >> 8 & 0xFF;
        int blue = from & 0xFF;
        final int red2 = to >> 16 & 0xFF;
        final int green2 = to >> 8 & 0xFF;
        final int blue2 = to & 0xFF;
        final int redStep = gradientStep(red, red2, h);
        final int redDelta = gradientDelta(red, red2, h);
        final int greenStep = gradientStep(green, green2, h);
        final int greenDelta = gradientDelta(green, green2, h);
        final int blueStep = gradientStep(blue, blue2, h);
        final int blueDelta = gradientDelta(blue, blue2, h);
        for (int i = 0; i < h; ++i) {
            if (i != 0) {
                if (i % redStep == 0) {
                    red += redDelta;
                }
                if (i % greenStep == 0) {
                    green += greenDelta;
                }
                if (i % blueStep == 0) {
                    blue += blueDelta;
                }
            }
            if (red >= 256) {
                red = 255;
            }
            if (blue >= 256) {
                blue = 255;
            }
            if (green >= 256) {
                green = 255;
            }
            if (red < 0) {
                red = 0;
            }
            if (blue < 0) {
                blue = 0;
            }
            if (green < 0) {
                green = 0;
            }
            graphics.setColor(red, green, blue);
            graphics.drawLine(x, y + i, x + w, y + i);
        }
    }

    /**
     * Returns how many rows pass between one-unit colour changes. Equal channels return steps, so
     * the channel never changes inside the band. Going from 0 to 10 over 50 rows gives a step of 5.
     */
    private static int gradientStep(final int from, final int to, final int steps) {
        if (to == from) {
            return steps;
        }
        if (steps < Math.abs(to - from)) {
            return 1;
        }
        return steps / Math.abs(to - from);
    }

    /**
     * Returns the amount added at each step. A change smaller than the band height moves by 1 per
     * step. A larger one moves by (to - from) / steps every row, so 0 to 100 over 50 rows adds 2
     * per row.
     */
    private static int gradientDelta(final int from, final int to, final int steps) {
        if (to == from) {
            return 0;
        }
        if (Math.abs(to - from) < steps) {
            if (to > from) {
                return 1;
            }
            return -1;
        }
        else {
            return (to - from) / steps;
        }
    }

    /**
     * Each bar takes four fields: image name, x percent, y percent and anchor. Anything past 20
     * bars or left over after whole groups is ignored. A bar whose fields fail to parse still
     * counts toward barCount. Clearing barsUpdated lets the next quiet update refresh the bars.
     */
    public final void setBars(final String s) {
        if (this.bars == null) {
            this.bars = new Sprite[20];
            this.barValues = new int[20];
            this.barTargets = new int[20];
        }
        final String[] split = StringUtil.split(s);
        int count;
        if ((count = split.length / 4) > 20) {
            count = 20;
        }
        for (int i = 0; i < count; ++i) {
            try {
                this.bars[i] = new Sprite(split[i * 4], false);
                this.setBarValue(i, Integer.parseInt(split[i * 4 + 1]), Integer.parseInt(split[i * 4 + 2]), true);
                this.bars[i].anchor = Integer.parseInt(split[i * 4 + 3]);
            }
            catch (Exception ex) {
            }
        }
        this.barCount = count;
        this.barsUpdated = false;
    }

    private void setBarValue(final int index, final int xPercent, int yPercent, final boolean force) {
        // A call from setBars passes force = true because barCount is not set until the loop ends.
        // Relayout passes false and so stays within barCount.
        if (!force && (index < 0 || index >= this.barCount)) {
            return;
        }
        this.barValues[index] = xPercent;
        this.barTargets[index] = yPercent;
        // The target is clamped to 7..98, then mapped onto the height:
        // y = (yPercent - 7) * height / 91. With height 91 and a target of 52, y is 45. The x
        // position is xPercent percent of the width.
        if (yPercent < 7) {
            yPercent = 7;
        }
        if (yPercent > 98) {
            yPercent = 98;
        }
        final int yLevel = yPercent - 7;
        final int x = xPercent * this.width / 100;
        final int y = yLevel * this.height / 91;
        this.bars[index].setPosition(x, y);
    }

    /**
     * Places every bar again from its stored percentages after setBounds changes the size.
     */
    private void layoutBars() {
        for (int i = 0; i < this.barCount; ++i) {
            this.setBarValue(i, this.barValues[i], this.barTargets[i], false);
        }
    }

    /**
     * Bar positions are relative to the strip's top-left corner.
     */
    private void paintBarItems(final Graphics graphics) {
        for (int i = 0; i < this.barCount; ++i) {
            this.bars[i].paint(graphics, this.left, this.top);
        }
    }

    /**
     * Also true when both are null.
     */
    public final boolean isCurrentSelected() {
        if (this.selected == this.currentPlanet) {
            return true;
        }
        return false;
    }

    /**
     * When nothing is visible it returns early, and visibleItems keeps whatever it held before.
     */
    private void buildVisibleList() {
        final Vector vector = new Vector();
        for (int i = 0; i < PlanetScene2.itemCount; ++i) {
            if (this.isVisible(PlanetScene2.items[i])) {
                vector.addElement(PlanetScene2.items[i]);
            }
        }
        if (vector.isEmpty()) {
            return;
        }
        vector.copyInto(this.visibleItems = new Scene[vector.size()]);
        if (this.selected != null) {
            this.selectedName = this.selected.title;
        }
    }

    /**
     * Input is "id type x y style count", then count ids, then count triples of image id, x and y.
     * x and y are parsed as floats, truncated toward zero and scaled, with y negated: "12.7"
     * becomes 12, or 24 on double scale. Each point needs four fields, which the count check
     * enforces before anything is allocated.
     */
    public final SelectableGroup createLink(final String s, final String title) {
        final String[] split = StringUtil.split(s);
        int index = 0;
        final int id = Integer.parseInt(split[index++]);
        final int type = Integer.parseInt(split[index++]);
        final int x = scaleX((int)Float.parseFloat(split[index++]));
        final int y = scaleX(-(int)Float.parseFloat(split[index++]));
        final int style = Integer.parseInt(split[index++]);
        final int count = Integer.parseInt(split[index++]);
        if (count < 0 || count > (split.length - index) / 4) {
            throw new IllegalArgumentException("invalid point count: " + count);
        }
        final int[] ids = new int[count];
        final int[] imageIds = new int[count];
        final int[][] points = new int[count][2];
        for (int i = 0; i < count; ++i) {
            ids[i] = Integer.parseInt(split[index++]);
        }
        for (int i = 0; i < count; ++i) {
            imageIds[i] = Integer.parseInt(split[index++]);
            points[i][0] = scaleX(Integer.parseInt(split[index++]));
            points[i][1] = scaleX(Integer.parseInt(split[index++]));
        }
        final SelectableGroup selectableGroup = new SelectableGroup(id, title, type, style, x, y, ids, imageIds, points);
        this.addLink(selectableGroup);
        return selectableGroup;
    }

    /**
     * Input is "id x y". The floats are scaled without truncation and y is negated, matching
     * createLink. An unknown id is ignored.
     */
    public final void moveOrbit(final String s) {
        final String[] split = StringUtil.split(s);
        final SelectableGroup orbitById;
        if ((orbitById = this.getOrbitById(Integer.parseInt(split[0]))) == null) {
            return;
        }
        orbitById.setPosition(scaleFloat(Float.parseFloat(split[1])), scaleFloat(-Float.parseFloat(split[2])));
    }

    /**
     * Input is "id x y size last". The first three are truncated and scaled with y negated; the
     * last is passed unscaled.
     */
    public final void resizeOrbit(final String s) {
        final String[] split = StringUtil.split(s);
        final SelectableGroup orbitById;
        if ((orbitById = this.getOrbitById(Integer.parseInt(split[0]))) == null) {
            return;
        }
        orbitById.animateTo(scaleX((int)Float.parseFloat(split[1])), scaleX(-(int)Float.parseFloat(split[2])), scaleX((int)Float.parseFloat(split[3])), Integer.parseInt(split[4]));
    }

    /**
     * Input is "id count values...". The count must not exceed the fields left, or
     * IllegalArgumentException is thrown.
     */
    public final void setOrbitPoints(final String s) {
        final String[] split = StringUtil.split(s);
        int index = 0;
        final SelectableGroup orbitById;
        if ((orbitById = this.getOrbitById(Integer.parseInt(split[index++]))) == null) {
            return;
        }
        final int count = Integer.parseInt(split[index++]);
        if (count < 0 || count > split.length - index) {
            throw new IllegalArgumentException("invalid point count: " + count);
        }
        final int[] values = new int[count];
        for (int i = 0; i < count; ++i) {
            values[i] = Integer.parseInt(split[index++]);
        }
        orbitById.setSelection(values);
    }

    public static void applyOrbitText(final String s) {
        SelectableGroup.loadRecord(s);
    }

    /**
     * Input is "id mode"; the second field goes straight into viewMode.
     */
    public final void setOrbitState(final String s) {
        final String[] split = StringUtil.split(s);
        final SelectableGroup orbitById;
        if ((orbitById = this.getOrbitById(Integer.parseInt(split[0]))) != null) {
            orbitById.viewMode = Integer.parseInt(split[1]);
        }
    }

    /**
     * Input is "id x y x y last". Both y values are negated, all four floats are scaled, and the
     * last field is passed as an int.
     */
    public final void setOrbitArea(final String s) {
        final String[] split = StringUtil.split(s);
        final SelectableGroup orbitById;
        if ((orbitById = this.getOrbitById(Integer.parseInt(split[0]))) == null) {
            return;
        }
        orbitById.startMove(scaleFloat(Float.parseFloat(split[1])), scaleFloat(-Float.parseFloat(split[2])), scaleFloat(Float.parseFloat(split[3])), scaleFloat(-Float.parseFloat(split[4])), Integer.parseInt(split[5]));
    }

    private SelectableGroup getOrbitById(final int id) {
        return (SelectableGroup)findItem(id, 2);
    }

    /**
     * Returns the new selection reported by removeItem, not the removed group. The group's kind is
     * released only when no other group of that kind is left.
     */
    public final Scene removeOrbitById(final int id) {
        final SelectableGroup orbitById;
        if ((orbitById = this.getOrbitById(id)) == null) {
            return null;
        }
        final Scene item = this.removeItem(id, 2);
        this.groupList.removeElement(orbitById);
        releaseOrbit(orbitById.groupId, true);
        return item;
    }

    /**
     * Removes in place. --i rechecks the slot that was just filled by the shift. The selection
     * index follows a shifted selected item; when the selected item is removed, the selection
     * moves to the next item, or to the previous one when there is no next, or to none.
     */
    public final Vector removeOrbitsByKind(final int parentId) {
        int newIndex = this.selectedIndex;
        final Vector vector = new Vector();
        for (int i = 0; i < PlanetScene2.itemCount; ++i) {
            if (PlanetScene2.items[i] instanceof SelectableGroup) {
                final SelectableGroup group = (SelectableGroup)PlanetScene2.items[i];
                if (group.groupId == parentId) {
                    for (int j = i; j < PlanetScene2.itemCount - 1; ++j) {
                        PlanetScene2.items[j] = PlanetScene2.items[j + 1];
                    }
                    if (i <= newIndex) {
                        --newIndex;
                    }
                    PlanetScene2.items[PlanetScene2.itemCount - 1] = null;
                    --PlanetScene2.itemCount;
                    --i;
                    vector.addElement(group);
                }
            }
        }
        // When the selected group survived, only its index needs adjusting. Otherwise the
        // selection moves forward from newIndex, then backward from newIndex + 1, and is cleared
        // if neither move succeeds.
        if (!vector.contains(this.selected)) {
            this.selectedIndex = newIndex;
        }
        else if (!this.moveSelection(newIndex, 1) && !this.moveSelection(newIndex + 1, -1)) {
            this.selectedIndex = 0;
            this.selected = null;
        }
        // All groups of this kind are gone, so the kind is released without checking.
        releaseOrbit(parentId, false);
        return vector;
    }

    public final SelectableGroup getSelectedOrbit() {
        if (this.selected != null && this.selected instanceof SelectableGroup) {
            return (SelectableGroup)this.selected;
        }
        return null;
    }

    /**
     * Input is "kind word text"; everything after the second space is stored as the record text
     * for that kind.
     */
    public static void applyOrbitCommand(final String s, final String userId) {
        final String[] split = StringUtil.split(s);
        SelectableGroup.addRecord(StringUtil.parseInt(split[0]), s.substring(s.indexOf(' ', s.indexOf(' ') + 1) + 1), userId);
    }

    /**
     * Looks groups up by groupId, not objectId, and returns the first group of that kind in array
     * order.
     */
    public static SelectableGroup findOrbitById(final int id) {
        for (int i = 0; i < PlanetScene2.itemCount; ++i) {
            if (PlanetScene2.items[i] instanceof SelectableGroup) {
                final SelectableGroup selectableGroup;
                if ((selectableGroup = (SelectableGroup)PlanetScene2.items[i]).groupId == id) {
                    return selectableGroup;
                }
            }
        }
        return null;
    }

    /**
     * Falls back to "<unknown>" when no group of that kind is present.
     */
    public static String getOrbitName(final int id) {
        final SelectableGroup orbitById;
        if ((orbitById = findOrbitById(id)) != null) {
            return orbitById.title;
        }
        return "<unknown>";
    }

    /**
     * Distinct groupIds as strings, in the order they are first seen.
     */
    public static Vector listOrbitIds() {
        final Vector vector = new Vector();
        for (int i = 0; i < PlanetScene2.itemCount; ++i) {
            if (PlanetScene2.items[i] instanceof SelectableGroup) {
                final String s = new StringBuffer().append("").append(((SelectableGroup)PlanetScene2.items[i]).groupId).toString();
                if (!vector.contains(s)) {
                    vector.addElement(s);
                }
            }
        }
        return vector;
    }

    /**
     * onlyIfLast = false releases the kind without checking. onlyIfLast = true releases it only
     * after its last group is gone.
     */
    private static void releaseOrbit(final int id, final boolean onlyIfLast) {
        if (!onlyIfLast) {
            SelectableGroup.removeRecords(id);
            AvatarWidget.removeMenuItems(id);
            return;
        }
        boolean orbitExists = false;
        for (int i = 0; i < PlanetScene2.itemCount; ++i) {
            if (PlanetScene2.items[i] instanceof SelectableGroup && ((SelectableGroup)PlanetScene2.items[i]).groupId == id) {
                orbitExists = true;
                break;
            }
        }
        // release only when no group of this kind is left
        if (!orbitExists) {
            SelectableGroup.removeRecords(id);
            AvatarWidget.removeMenuItems(id);
        }
    }

    /**
     * Repeats both static initialisers; it is needed after staticSuperCleaningRoutine has set the
     * vectors to null.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("co");
        PlanetScene2.reservedItems = new Vector();
        PlanetScene2.imageCache = new Vector();
    }

    /**
     * Resets every static field. items stays null until a constructor allocates it again, and
     * reservedItems and imageCache stay null until staticClinitSuperClone runs.
     */
    public static void staticSuperCleaningRoutine() {
        PlanetScene2.itemCount = 0;
        PlanetScene2.drawCount = 0;
        PlanetScene2.items = null;
        PlanetScene2.scrollX = 0;
        PlanetScene2.scrollY = 0;
        PlanetScene2.tileImage = null;
        PlanetScene2.marginTop = 0;
        PlanetScene2.reservedItems = null;
        PlanetScene2.imageCache = null;
    }
}
