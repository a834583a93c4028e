/*
 * Holds the global skin, all static: colours, a table of images and the index constants that name
 * slots in it. The static block sets default colours and numbers the sprite and icon slots in
 * order, skipping unnamed slots. Either constructor fills the table from stored skin bytes or, by
 * screen size, from a bundled resource. initColorsFromSkin then takes colours from the strip
 * image, and loadFireImages adds fire frames. An unreadable or rejected skin falls back to new
 * SkinResources(false), which fills the same static state. The draw helpers read their pieces from
 * the table.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import galaxy.Midlet;
import calrarel.CalraRel;

public final class SkinResources {
    public static int COLOR_CHAT_BACKGROUND;
    public static int COLOR_CHAT_TEXT;
    public static int COLOR_PANEL_A;
    public static int COLOR_PANEL_B;
    public static int COLOR_HIGHLIGHT;
    public static int COLOR_FRAME;
    public static int COLOR_TRANSPARENT;
    public static int COLOR_LIGHT_GRAY;
    public static int COLOR_DARK_GRAY;
    public static int COLOR_MID_GRAY;
    public static int COLOR_SHADOW;
    /**
     * Filled by setImages and loadFireImages. Slots that neither fills stay null.
     */
    public static ListItem2[] images;
    /**
     * Counter used only while numbering sprite slots. It ends at 23.
     */
    private static int spriteID;
    public static int SPRITE_LEFT;
    public static int SPRITE_RIGHT;
    public static int SPRITE_TOP;
    public static int SPRITE_BOTTOM;
    public static int SPRITE_SCROLL_ITEM;
    public static int SPRITE_SKIN_CHECK;
    public static int SPRITE_SKIN_CHECK_ALIAS;
    public static int SPRITE_LOGO;
    public static int SPRITE_LOGO_ALIAS;
    /**
     * Counter used only while numbering icon slots. It ends at 66, the same value as
     * FIRE_IMG_INDEX.
     */
    private static int iconID;
    public static int ICON_INDEX;
    public static int ICON_HALF_HEIGHT;
    public static int ICON_HALF_WIDTH;
    public static int ICON_HALF_LEFT;
    public static int ICON_MUSIC;
    public static int ICON_TIME;
    public static int ICON_0;
    public static int ICON_15;
    public static int ICON_2;
    public static int ICON_3;
    public static int ICON_4;
    public static int ICON_5;
    public static int ICON_8;
    public static int ICON_ITEM;
    public static int ICON_DOT;
    public static int ICON_MINUS;
    public static int ICON_MAN1;
    public static int ICON_MAN2;
    public static int ICON_FRAME_CORNER;
    public static int ICON_FRAME_SIDE;
    public static int ICON_FRAME_EDGE;
    public static int ICON_FRAME_TOP_CORNER;
    public static int ICON_FRAME_TOP_EDGE;
    public static int ICON_CURSOR;
    public static int ICON_NOTE;
    public static int ICON_JOIN;
    public static int ICON_PART;
    public static int ICON_LEAVE;
    public static int ICON_COLOR_STRIP;
    public static int ICON_WEAPON;
    public static int ICON_WEAPON1;
    public static int ICON_WEAPON2;
    public static int FIRE_ICON_START;
    public static int FIRE_ICON_COUNT;
    public static int ICON_FIRE_SMALL;
    public static int FIRE_ICON_END;
    public static int FIRE_ANIM_COUNT;
    public static int FIRE_IMG_INDEX;

    static {
        CalraRel.classLoaded("cv");
        // These defaults hold until initColorsFromSkin replaces the first seven from the skin
        // strip. Light gray, dark gray, mid gray and shadow are never replaced there.
        COLOR_CHAT_BACKGROUND = 5934338;
        COLOR_CHAT_TEXT = 16225309;
        COLOR_PANEL_A = 7829367;
        COLOR_PANEL_B = 7829367;
        COLOR_HIGHLIGHT = 11491840;
        COLOR_FRAME = 4079166;
        COLOR_TRANSPARENT = 0;
        COLOR_LIGHT_GRAY = 11184810;
        COLOR_DARK_GRAY = 4473924;
        COLOR_MID_GRAY = 13421772;
        COLOR_SHADOW = 3289650;
        // sprite indexes; skipped slots have no named constant
        spriteID = 0;
        // Slot 0 is skipped, so SPRITE_LEFT is 1. SPRITE_SKIN_CHECK comes out as 6 and SPRITE_LOGO
        // as 10.
        spriteID++;
        SPRITE_LEFT = spriteID++;
        SPRITE_RIGHT = spriteID++;
        SPRITE_TOP = spriteID++;
        SPRITE_BOTTOM = spriteID++;
        SPRITE_SCROLL_ITEM = spriteID++;
        SPRITE_SKIN_CHECK = spriteID++;
        // The alias shares slot 6 rather than taking a slot of its own.
        SPRITE_SKIN_CHECK_ALIAS = SPRITE_SKIN_CHECK;
        spriteID++;
        spriteID++;
        spriteID++;
        SPRITE_LOGO = spriteID++;
        SPRITE_LOGO_ALIAS = SPRITE_LOGO;
        spriteID++;
        spriteID++;
        spriteID++;
        spriteID++;
        spriteID++;
        spriteID++;
        spriteID++;
        spriteID++;
        spriteID++;
        spriteID++;
        spriteID++;
        spriteID++;
        // icon indexes; skipped slots have no named constant
        iconID = 0;
        // Counting from 0 with the skips, ICON_FRAME_CORNER is 24, ICON_CURSOR 31,
        // ICON_COLOR_STRIP 38 and ICON_WEAPON 39.
        ICON_INDEX = iconID++;
        ICON_HALF_HEIGHT = iconID++;
        ICON_HALF_WIDTH = iconID++;
        ICON_HALF_LEFT = iconID++;
        ICON_MUSIC = iconID++;
        ICON_TIME = iconID++;
        ICON_0 = iconID++;
        iconID++;
        iconID++;
        ICON_15 = iconID++;
        ICON_2 = iconID++;
        ICON_3 = iconID++;
        ICON_4 = iconID++;
        ICON_5 = iconID++;
        iconID++;
        iconID++;
        ICON_8 = iconID++;
        ICON_ITEM = iconID++;
        ICON_DOT = iconID++;
        ICON_MINUS = iconID++;
        ICON_MAN1 = iconID++;
        ICON_MAN2 = iconID++;
        iconID++;
        iconID++;
        ICON_FRAME_CORNER = iconID++;
        ICON_FRAME_SIDE = iconID++;
        ICON_FRAME_EDGE = iconID++;
        ICON_FRAME_TOP_CORNER = iconID++;
        ICON_FRAME_TOP_EDGE = iconID++;
        iconID++;
        iconID++;
        ICON_CURSOR = iconID++;
        ICON_NOTE = iconID++;
        ICON_JOIN = iconID++;
        ICON_PART = iconID++;
        ICON_LEAVE = iconID++;
        iconID++;
        iconID++;
        ICON_COLOR_STRIP = iconID++;
        ICON_WEAPON = iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        ICON_WEAPON1 = iconID++;
        ICON_WEAPON2 = iconID++;
        iconID++;
        iconID++;
        iconID++;
        FIRE_ICON_START = iconID++;
        // ICON_WEAPON is 39 and FIRE_ICON_START is 54, so this count is 16.
        FIRE_ICON_COUNT = FIRE_ICON_START - ICON_WEAPON + 1;
        ICON_FIRE_SMALL = iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        FIRE_ICON_END = iconID++;
        // ICON_FIRE_SMALL is 55 and FIRE_ICON_END is 65, which gives 11. The fire frames loaded
        // from resources start at FIRE_IMG_INDEX, slot 66.
        FIRE_ANIM_COUNT = FIRE_ICON_END - ICON_FIRE_SMALL + 1;
        FIRE_IMG_INDEX = FIRE_ICON_END + 1;
    }

    /**
     * With customGui the skin bytes come from RmsStore and must pass isValidSkin. Otherwise the
     * bundled image set is loaded.
     */
    public SkinResources(boolean customGui) {
        if (customGui) {
            byte[] data = RmsStore.loadSkin();
            if (!isValidSkin(data)) { //-- in case of invalid skin
                Midlet.sout("incorrect skin, set default");
                // The nested default constructor already fills the images, colours and fire
                // frames, so this one returns without touching the rejected bytes.
                new SkinResources(false);
                return;
            }
            // If reading fails inside loadSkin, the default set is loaded there, and the two calls
            // below then run again on it.
            loadSkin(data);

        } else {
            Midlet.fnIsVersionKCell();
            String path = "/res/_neo/gui_neo";
            // The path gets 1 when Platform.isLargeScreen() is false and 2 when it is true.
            int smallScreen = 0 | (!Platform.isLargeScreen() ? 1 : 0);
            if (smallScreen == 1)
                path += "1";
            else
                path += "2";
            Midlet.sout("file = " + path);
            Image[] images = ImageManager.loadImagesFromResourceAll(path);
            setImages(images);
        }
        initColorsFromSkin();
        loadFireImages();
    }

    /**
     * Builds the skin from the given bytes without the isValidSkin check that the customGui path
     * applies.
     */
    public SkinResources(byte data[]) {
        loadSkin(data);
        initColorsFromSkin();
        loadFireImages();
    }

    /**
     * Frame i of /res/fire, or of /res/fire2 when Platform.hasLargeFire(), goes to slot 66 + i.
     * setImages must therefore have sized the table first.
     */
    private static void loadFireImages() {
        String path = "/res/fire";
        if (Platform.hasLargeFire())
            path += "2";
        Midlet.sout("fire.path = " + path);
        Image[] fireImages = ImageManager.loadImagesFromResource(path, false);
        for (int i = 0, l = fireImages.length; i < l; i++) {
            // Fire frames are wrapped without setting type, unlike skin images, which get type 1.
            images[FIRE_IMG_INDEX + i] = new ListItem2(fireImages[i]);
        }
    }

    public static int getItemIconIndex() {
        return ICON_ITEM;
    }

    public static int getIconDotIndex() {
        return ICON_DOT;
    }

    /**
     * A null array or a read error falls back to the bundled default skin.
     */
    private static void loadSkin(byte[] data) {
        if (data == null) {
            new SkinResources(false);
            return;
        }

        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            Image[] images = ImageManager.readImages(dis);
            setImages(images);
            dis.close();
            bais.close();
            if (SkinResources.images == null) {
                new SkinResources(false);
            }
            return;
        } catch (Exception ex) {
            new SkinResources(false);
            return;
        }
    }

    /**
     * Reads only the image at SPRITE_SKIN_CHECK, slot 6. On a large skin on a large screen it must
     * be at least 17 pixels high, and otherwise at most 17, so exactly 17 passes both. Null bytes
     * or a missing image reject the skin.
     */
    public static boolean isValidSkin(byte[] data) {
        if (data == null)
            return false;
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            Image image = ImageManager.readImageAt(dis, SPRITE_SKIN_CHECK);
            dis.close();
            bais.close();
            if (image == null)
                return false;
            if (((!Platform.isLargeSkin() || !Platform.isLargeScreen()) && image.getHeight() > 17)
                    || (Platform.isLargeSkin() && Platform.isLargeScreen() && image.getHeight() < 17))
                return false;
        } catch (Exception ex) {
            // a skin that cannot be read here is still accepted
        }
        return true;
    }

    /**
     * The table gets 39 spare slots past the skin images: FIRE_ICON_COUNT 16, FIRE_ANIM_COUNT 11
     * and 12 more. For 66 skin images it holds 105 entries.
     */
    private static void setImages(Image[] images) {
        int count = images.length;
        SkinResources.images = new ListItem2[count + FIRE_ICON_COUNT + FIRE_ANIM_COUNT + 12];
        for (int i = 0; i < count; i++) {
            SkinResources.images[i] = new ListItem2(images[i]);
            SkinResources.images[i].type = 1;
        }

    }

    /**
     * The skin colours are read from the image at ICON_COLOR_STRIP (slot 38), pixel by pixel
     * from the left. The pixels map in order to chat background, chat text, panel A, transparent,
     * frame, panel B and highlight.
     */
    private static void initColorsFromSkin() {
        int n = ICON_COLOR_STRIP;

        Image image = images[n].image;

        if (image == null) {
            return;
        }

        // a one pixel high image holds the skin colours
        if (image.getHeight() != 1) {
            return;
        }
        image.getHeight();
        image.getWidth();

        int pixels[] = new int[image.getHeight() * image.getWidth()];
        n = image.getWidth();
        try {
            // The scan length equals the width, so the single row fills pixels from index 0. getRGB
            // returns ARGB, so each colour keeps its alpha byte. A strip narrower than 7 pixels
            // throws, leaving the earlier pixels assigned and the rest at their previous values.
            image.getRGB(pixels, 0, n, 0, 0, image.getWidth(), image.getHeight());
            COLOR_CHAT_BACKGROUND = pixels[0];
            COLOR_CHAT_TEXT = pixels[1];
            COLOR_PANEL_A = pixels[2];
            // Pixel 3 becomes COLOR_TRANSPARENT, the colour ScrollBox2 uses for its selection
            // frame.
            COLOR_TRANSPARENT = pixels[3];
            COLOR_FRAME = pixels[4];
            COLOR_PANEL_B = pixels[5];
            COLOR_HIGHLIGHT = pixels[6];
            Midlet.sout("COLOR_CHAT_BACKGROUND = " + COLOR_FRAME);
        } catch (Exception exception) {
        }
        // Reached after the colour assignments, and also when getRGB threw part way.
        CommandBar.loadBackground();
        ScrollBar2.initThumbImage(true);
        PlanetScene2.resetLayout();
        StatusItem.loadStatusIcon();
        TextItem4.initSharedIcons(true);
        DigitPicker2.loadImages();

    }

    /**
     * Out-of-range indexes give null. An in-range slot that was never filled also gives null.
     */
    public static ListItem2 getImageEntry(int n) {
        if (n < 0 || n > images.length - 1) {
            Midlet.sout("gui.getImage = null");
            return null;
        }
        return images[n];
    }

    /**
     * Goes through getImageEntry, so a bad index gives null instead of an exception.
     */
    public static Image getImageAt(int n) {
        if (getImageEntry(n) == null) {
            return null;
        }
        return images[n].image;
    }

    public static void drawPanel(Graphics g, int x, int y, int width, int height, int margin) {
        drawPanelWithState(g, x, y, width, height, margin, true);
    }

    /**
     * margin widens the panel by margin on the left and on the right, and adds margin to the
     * height. For example, x=10, width=100, margin=4 draws from x=6 with width 108. With flag false
     * the top row uses the same pieces as the bottom corners.
     */
    public static void drawPanelWithState(Graphics g, int x, int y, int width, int height, int margin, boolean flag) {
        int w = margin;
        x -= w;
        width += 2 * w;
        height += w;
        int topCorner;
        int topEdge;
        if (!flag) {
            topCorner = ICON_FRAME_CORNER;
            topEdge = ICON_FRAME_EDGE;
        } else {
            topCorner = ICON_FRAME_TOP_CORNER;
            topEdge = ICON_FRAME_TOP_EDGE;
        }
        // top corners and top edge
        getImageEntry(topCorner).paint(g, x, y, 0);
        w = getImageAt(topCorner).getWidth();
        // The right corner is the left corner mirrored, placed so that its right side meets x +
        // width.
        StringUtil.drawTransformed(g, getImageAt(topCorner), x + width - w, y, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, 0);
        w = getImageAt(topCorner).getWidth();
        int h = getImageAt(topCorner).getHeight();
        // The edge is tiled between the two corners. y and height then move past the top row so
        // that the rest fits under it.
        StringUtil.tileImage(g, getImageAt(topEdge), x + w, y, width - 2 * w, 0, 0);
        y += h;
        height -= h;
        // bottom corners and bottom edge
        h = getImageAt(ICON_FRAME_CORNER).getHeight();
        StringUtil.drawTransformed(g, getImageAt(ICON_FRAME_CORNER), x, y + height - h, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, 0);
        w = getImageAt(ICON_FRAME_CORNER).getWidth();
        StringUtil.drawTransformed(g, getImageAt(ICON_FRAME_CORNER), x + width - w, y + height - h, javax.microedition.lcdui.game.Sprite.TRANS_ROT180, 0);
        w = getImageAt(ICON_FRAME_CORNER).getWidth();
        // innerWidth is the span between the bottom corners, filled by the rotated bottom edge.
        int innerWidth = width - 2 * w;
        // For example, after the top row a height of 42 with an 8 pixel corner leaves 34 for the
        // side edges.
        int innerHeight = height - (0 + getImageAt(ICON_FRAME_CORNER).getHeight());
        h = getImageAt(ICON_FRAME_EDGE).getHeight();
        StringUtil.tileImageTransformed(g, getImageAt(ICON_FRAME_EDGE), x + w, y + height - h, innerWidth, 0, 0, javax.microedition.lcdui.game.Sprite.TRANS_ROT180);
        // side edges
        StringUtil.tileImage(g, getImageAt(ICON_FRAME_SIDE), x, y + 0, 0, innerHeight, 0);
        w = getImageAt(ICON_FRAME_SIDE).getWidth();
        // The right side is the left side mirrored.
        StringUtil.tileImageMirrored(g, getImageAt(ICON_FRAME_SIDE), x + width - w, y + 0, 0, innerHeight, 0);
    }

    public static int getFireHeight() {
        // The slot 1 image height less 3, so a 20 pixel image gives 17.
        return images[ICON_HALF_HEIGHT].image.getHeight() - 3;
    }

    public static void drawCursor(Graphics g, int x, int y) {
        int index = ICON_CURSOR;
        // BOTTOM | HCENTER puts the cursor above y, centred on x.
        g.drawImage(images[index].image, x, y, Graphics.BOTTOM | Graphics.HCENTER);
    }

    public static void drawFireIcon(Graphics g, int x, int y, int width, int height) {
        // Tiles the ICON_FIRE_SMALL image, slot 55, over width by height from (x, y).
        StringUtil.tileImage(g, images[ICON_FIRE_SMALL].image, x, y, width, height, 0);
    }

    public static int getFiveValue() {
        return 5;
    }

    public static int getNineteenValue() {
        return 19;
    }

    /**
     * Repeats the static initializer, restoring the default colours and the slot numbering after
     * staticSuperCleaningRoutine.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cv");
        COLOR_CHAT_BACKGROUND = 5934338;
        COLOR_CHAT_TEXT = 16225309;
        COLOR_PANEL_A = 7829367;
        COLOR_PANEL_B = 7829367;
        COLOR_HIGHLIGHT = 11491840;
        COLOR_FRAME = 4079166;
        COLOR_TRANSPARENT = 0;
        COLOR_LIGHT_GRAY = 11184810;
        COLOR_DARK_GRAY = 4473924;
        COLOR_MID_GRAY = 13421772;
        COLOR_SHADOW = 3289650;
        spriteID = 0;
        spriteID++;
        SPRITE_LEFT = spriteID++;
        SPRITE_RIGHT = spriteID++;
        SPRITE_TOP = spriteID++;
        SPRITE_BOTTOM = spriteID++;
        SPRITE_SCROLL_ITEM = spriteID++;
        SPRITE_SKIN_CHECK = spriteID++;
        SPRITE_SKIN_CHECK_ALIAS = SPRITE_SKIN_CHECK;
        spriteID++;
        spriteID++;
        spriteID++;
        SPRITE_LOGO = spriteID++;
        SPRITE_LOGO_ALIAS = SPRITE_LOGO;
        spriteID++;
        spriteID++;
        spriteID++;
        spriteID++;
        spriteID++;
        spriteID++;
        spriteID++;
        spriteID++;
        spriteID++;
        spriteID++;
        spriteID++;
        spriteID++;
        iconID = 0;
        ICON_INDEX = iconID++;
        ICON_HALF_HEIGHT = iconID++;
        ICON_HALF_WIDTH = iconID++;
        ICON_HALF_LEFT = iconID++;
        ICON_MUSIC = iconID++;
        ICON_TIME = iconID++;
        ICON_0 = iconID++;
        iconID++;
        iconID++;
        ICON_15 = iconID++;
        ICON_2 = iconID++;
        ICON_3 = iconID++;
        ICON_4 = iconID++;
        ICON_5 = iconID++;
        iconID++;
        iconID++;
        ICON_8 = iconID++;
        ICON_ITEM = iconID++;
        ICON_DOT = iconID++;
        ICON_MINUS = iconID++;
        ICON_MAN1 = iconID++;
        ICON_MAN2 = iconID++;
        iconID++;
        iconID++;
        ICON_FRAME_CORNER = iconID++;
        ICON_FRAME_SIDE = iconID++;
        ICON_FRAME_EDGE = iconID++;
        ICON_FRAME_TOP_CORNER = iconID++;
        ICON_FRAME_TOP_EDGE = iconID++;
        iconID++;
        iconID++;
        ICON_CURSOR = iconID++;
        ICON_NOTE = iconID++;
        ICON_JOIN = iconID++;
        ICON_PART = iconID++;
        ICON_LEAVE = iconID++;
        iconID++;
        iconID++;
        ICON_COLOR_STRIP = iconID++;
        ICON_WEAPON = iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        ICON_WEAPON1 = iconID++;
        ICON_WEAPON2 = iconID++;
        iconID++;
        iconID++;
        iconID++;
        FIRE_ICON_START = iconID++;
        FIRE_ICON_COUNT = FIRE_ICON_START - ICON_WEAPON + 1;
        ICON_FIRE_SMALL = iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        iconID++;
        FIRE_ICON_END = iconID++;
        FIRE_ANIM_COUNT = FIRE_ICON_END - ICON_FIRE_SMALL + 1;
        FIRE_IMG_INDEX = FIRE_ICON_END + 1;
    }

    /**
     * Zeroes the colours and counters and drops the table, while the named slot constants keep
     * their values. A constructor must run again before getImageEntry, which reads images.length.
     */
    public static void staticSuperCleaningRoutine() {
        COLOR_CHAT_BACKGROUND = 0;
        COLOR_CHAT_TEXT = 0;
        COLOR_PANEL_A = 0;
        COLOR_PANEL_B = 0;
        COLOR_HIGHLIGHT = 0;
        COLOR_FRAME = 0;
        COLOR_TRANSPARENT = 0;
        COLOR_LIGHT_GRAY = 0;
        COLOR_DARK_GRAY = 0;
        COLOR_MID_GRAY = 0;
        COLOR_SHADOW = 0;
        images = null;
        spriteID = 0;
        iconID = 0;
    }
}
