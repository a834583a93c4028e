package unnamed;

import galaxy.Midlet;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * A row item with two modes: DB_MODE draws a head and body image
 * chosen by grid position and opens a browser when activated;
 * CARD_MODE draws avatar content built from text.
 */
public final class FormField extends Row {
    // Cell dimensions for DB mode
    private static int cellWidth;
    private static int cellHeight;

    static {
        CalraRel.classLoaded("ca");
        cellWidth = 75;
        cellHeight = 75;
    }
    
    // Instance fields
    public String name;
    private int gridX, gridY;
    private boolean hasBorder;
    private boolean selectable;
    private boolean flexibleSize;
    private boolean highlighted;
    
    // Display mode
    private int mode; // 0 = DB_MODE, 1 = CARD_MODE
    
    // Head and body images for DB mode
    private ListItem2 topLabel;
    private ListItem2 bottomLabel;
    private int offsetTop, offsetBottom;
    
    // Avatar sub-widget for CARD mode
    private AvatarWidget content;
    
    /**
     * Creates a FormField with a grid position (DB_MODE).
     */
    public FormField(String name, int gxId, int byId, boolean border,
                      boolean selectable, boolean flexible, Fonts fonts) {
        // Both constructors use row type 6.
        super(fonts, 6);
        // The Rect created here is discarded right away.
        new Rect();
        this.name = name;
        this.hasBorder = border;
        this.selectable = selectable;
        this.flexibleSize = flexible;
        setPosition(gxId, byId);
        mode = 0; // DB_MODE
        
        // Cell sizes are static, so every DB_MODE field created later sets the size for all of
        // them.
        if (!Platform.isLargeScreen()) {
            cellWidth = 75;
            cellHeight = 75;
        } else {
            cellWidth = 150;
            cellHeight = 170;
        }
    }
    
    /**
     * Creates a FormField with custom dimensions (CARD_MODE).
     */
    public FormField(String text, int width, int height, Fonts fonts) {
        super(fonts, 6);
        new Rect();
        bounds.setSize(width, height);
        String[] lines = StringUtil.split(text);
        setLines(lines);
        mode = 1; // CARD_MODE
        setVerticalAlign(0);
    }
    
    /**
     * Sets the content lines for CARD_MODE.
     */
    private void setLines(String[] lines) {
        content = AvatarWidget.parse(lines);
    }
    
    /**
     * Overrides layout to enforce cell sizing in DB_MODE.
     */
    public final void layout(int x, int y, int height) {
        int adjustedX = x;
        Midlet.sout("layout pers");
        if (mode == 0) {
            bounds.setSize(cellWidth, cellHeight);
            // DB_MODE fields always take the fixed cell size, ignore the given height, and are
            // shifted 10 pixels right; both modes are shifted 4 pixels down.
            adjustedX += 10;
        }
        bounds.setPosition(adjustedX, y + 4);
    }
    
    /**
     * Highlights this form field.
     */
    public final void select() {
        highlighted = true;
    }
    
    /**
     * Removes highlight from this form field.
     */
    public final void deselect() {
        highlighted = false;
    }
    
    /**
     * Activates the form field. In DB_MODE, a person that may be changed opens its editor, and
     * any other opens a "browser" view; in CARD_MODE, activates normally.
     */
    public final void activate() {
        if (mode == 0 && (hasBorder || selectable)) {
            Platform.canvas.edit(this, gridX, gridY, hasBorder, selectable, flexibleSize);
        } else if (mode == 0) {
            // Open browser on selecting a DB_MODE field
            Platform.canvas.open("browser" + "_" + name, gridX, gridY, hasBorder, selectable, flexibleSize);
        } else {
            super.activate();
        }
    }
    
    /**
     * Returns the name of this form field, under which the page's form sends its value.
     */
    public final String getTitle() {
        return name;
    }
    
    /**
     * Returns a cell coordinate key string, the value the page's form sends.
     */
    public final String getValue() {
        // For example, grid 3, 7 gives "3:7".
        return "" + gridX + ":" + gridY;
    }
    
    /**
     * Paints this form field.
     */
    public final void paint(Graphics g) {
        if (mode == 0) {
            // ---------- DB_MODE ----------
            boolean hl = highlighted;
            if (hl) {
                bounds.fillRect(g, -2, -2, SkinResources.COLOR_TRANSPARENT);
            }
            
            int cx = bounds.getX() + bounds.getWidth2() / 2;
            int baseY = bounds.getBottom() - 5; // offset
            // Anchor 33 is HCENTER|BOTTOM in Graphics terms; the head is drawn offsetTop pixels
            // above the bottom of the body.
            bottomLabel.paint(g, cx, baseY, 33);
            baseY -= offsetTop;
            topLabel.paint(g, cx, baseY, 33);
        } else {
            // ---------- CARD_MODE ----------
            if (content != null) {
                int bx = bounds.getX() + 1;
                int by = bounds.getY() + 2;
                int bw = bounds.getWidth2() - 3; // offset
                int bh = bounds.getHeight() - 2; // offset
                
                // Fill the background
                bounds.fill(g);
                
                // Column center and baseline
                int cx = bounds.getX() + bounds.getWidth2() / 2;
                int baseY = bounds.getBottom();
                
                // Paint avatar content
                content.drawOverlays(g, cx, baseY);
                content.drawContent(g, cx, baseY);
                
                // Draw highlight rect if needed
                boolean hl = highlighted;
                if (hl) {
                    if (rowType != 2 && rowType != 3) {
                        if (rowLabel != null) {
                            bounds.drawRect(g, SkinResources.COLOR_TRANSPARENT);
                        }
                    } else {
                        StringUtil.drawFrame(g, bx, by,
                                                           bw, bh - 1,
                                                           SkinResources.COLOR_TRANSPARENT);
                    }
                }
                
                StringUtil.restoreClip(g);
            }
        }
    }
    
    /**
     * Sets the grid position for this form field.
     */
    public final void setPosition(int gxId, int byId) {
        // Unless the size is flexible, a 0 coordinate is turned into 1, so the default slot is
        // only used by flexible fields.
        if (!flexibleSize) {
            if (gxId == 0) {
                gxId = 1;
            }
            if (byId == 0) {
                byId = 1;
            }
        }
        
        int gx = gxId;
        int gy = byId;

        // X position
        if (gxId <= -1) {
            // Negative picks a random slot
            gxId = 1 + StringUtil.randomInt(49);
            gx = gxId;
        } else if (gxId == 0) {
            // Zero uses the default slot
            gx = ImageManager.slotS;
        } else if (gxId >= 49) {
            gxId = 49;
            gx = 49;
        }

        // Y position
        if (byId <= -1) {
            // The same rule applies on the Y axis, with a range of 1 to 51.
            byId = 1 + StringUtil.randomInt(51);
            gy = byId;
        } else if (byId == 0) {
            gy = ImageManager.slotT;
        } else if (byId >= 51) {
            byId = 51;
            gy = 51;
        }
        
        gridX = gxId;
        gridY = byId;
        
        // A 0 coordinate gives slot -1, so the offset table is not read for it.
        int slotX = gxId - 1;
        int slotY = byId - 1;
        
        // Resolve head and body images for DB_MODE
        topLabel = ImageManager.getHeadImage(gx);
        bottomLabel = ImageManager.getBodyImage(gy);
        
        // Offsets
        if (byId == 0) {
            // A default body slot uses the full body height as its offset.
            offsetBottom = bottomLabel.getHeight();
        } else if (slotY >= 0) {
            offsetBottom = AvatarWidget.yOffsets[slotY];
        }
        
        if (gxId == 0) {
            // With a default head slot, the head sits directly on the body top.
            offsetTop = offsetBottom;
        } else if (slotX >= 0) {
            offsetTop = AvatarWidget.xOffsets[slotX] + offsetBottom;
        }
    }
    
    /**
     * Invokes the avatar tick; always returns false.
     */
    public final boolean isDirty() {
        if (content != null) {
            content.tickBase();
        }
        return false;
    }
    
    /**
     * Returns the form field's width.
     */
    public final int getContentWidth() {
        return bounds.getWidth2();
    }
    
    /**
     * Returns the kind identifier of this row.
     */
    public final int getItemType() {
        int type = mode == 0 ? 13 : 14;
        // The loop runs at most once. Rows that are not locked and not empty report 12 when they
        // have a label, and otherwise their mode type (13 or 14); all other rows report 14.
        for (Row row = this; !hasUrl() && !Row.isSpecial(row);) {
            if (row.rowLabel != null) {
                type = 12;
            }
            return type;
        }
        type = 14;
        return type;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ca");
        cellWidth = 75;
        cellHeight = 75;
    }

    public static void staticSuperCleaningRoutine() {
        cellWidth = 0;
        cellHeight = 0;
    }
}
