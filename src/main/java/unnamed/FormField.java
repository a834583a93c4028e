package unnamed;

import galaxy.Midlet;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * A row item with two modes: DB_MODE draws a head and body image
 * chosen by their codes and opens a browser when activated;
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
    private int head, body;
    private boolean changeHead;
    private boolean changeBody;
    private boolean showDefault;
    private boolean highlighted;
    
    // Display mode
    private int mode; // 0 = DB_MODE, 1 = CARD_MODE
    
    // Head and body images for DB mode
    private ListItem2 headImage;
    private ListItem2 bodyImage;
    private int offsetTop, offsetBottom;
    
    // Avatar sub-widget for CARD mode
    private AvatarWidget content;
    
    /**
     * Creates a FormField with head and body codes (DB_MODE).
     */
    public FormField(String name, int head, int body, boolean changeHead,
                      boolean changeBody, boolean showDefault, Fonts fonts) {
        // Both constructors use row type 6.
        super(fonts, 6);
        // The Rect created here is discarded right away.
        new Rect();
        this.name = name;
        this.changeHead = changeHead;
        this.changeBody = changeBody;
        this.showDefault = showDefault;
        setParts(head, body);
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
        if (mode == 0 && (changeHead || changeBody)) {
            Platform.canvas.edit(this, head, body, changeHead, changeBody, showDefault);
        } else if (mode == 0) {
            // Open browser on selecting a DB_MODE field
            Platform.canvas.open("browser" + "_" + name, head, body, changeHead, changeBody, showDefault);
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
     * Returns the head and body codes as "head:body", the value the page's form sends.
     */
    public final String getValue() {
        // For example, head 3 and body 7 give "3:7".
        return "" + head + ":" + body;
    }
    
    /**
     * Paints this form field.
     */
    public final void paint(Graphics g) {
        if (mode == 0) {
            // ---------- DB_MODE ----------
            if (highlighted) {
                bounds.drawInset(g, -2, -2, SkinResources.COLOR_TRANSPARENT);
            }
            
            int cx = bounds.getX() + bounds.getWidth2() / 2;
            int baseY = bounds.getBottom() - 5; // offset
            // The head is drawn offsetTop pixels above the bottom of the body.
            bodyImage.paint(g, cx, baseY, Graphics.BOTTOM | Graphics.HCENTER);
            baseY -= offsetTop;
            headImage.paint(g, cx, baseY, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            // ---------- CARD_MODE ----------
            if (content != null) {
                int bx = bounds.getX() + 1;
                int by = bounds.getY() + 2;
                int bw = bounds.getWidth2() - 3; // offset
                int bh = bounds.getHeight() - 2; // offset
                
                // Fill the background
                bounds.saveClip(g);
                
                // Column center and baseline
                int cx = bounds.getX() + bounds.getWidth2() / 2;
                int baseY = bounds.getBottom();
                
                // Paint avatar content
                content.drawOverlays(g, cx, baseY);
                content.drawContent(g, cx, baseY);
                
                // Draw highlight rect if needed
                if (highlighted) {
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
     * Sets the head and body codes of this form field.
     */
    public final void setParts(int head, int body) {
        // Unless showDefault is set, a 0 code is turned into 1, so the default part is only used
        // with showDefault.
        if (!showDefault) {
            if (head == 0) {
                head = 1;
            }
            if (body == 0) {
                body = 1;
            }
        }
        
        int headCode = head;
        int bodyCode = body;

        // Head code
        if (head <= -1) {
            // Negative picks a random slot
            head = 1 + StringUtil.randomInt(49);
            headCode = head;
        } else if (head == 0) {
            // Zero uses the default slot
            headCode = ImageManager.defaultHeadId;
        } else if (head >= 49) {
            head = 49;
            headCode = 49;
        }

        // Body code
        if (body <= -1) {
            // The same rule applies to the body, with a range of 1 to 51.
            body = 1 + StringUtil.randomInt(51);
            bodyCode = body;
        } else if (body == 0) {
            bodyCode = ImageManager.defaultBodyId;
        } else if (body >= 51) {
            body = 51;
            bodyCode = 51;
        }
        
        this.head = head;
        this.body = body;
        
        // A 0 code gives row -1, so the offset table is not read for it.
        int headRow = head - 1;
        int bodyRow = body - 1;
        
        // Resolve head and body images for DB_MODE
        headImage = ImageManager.getHeadImage(headCode);
        bodyImage = ImageManager.getBodyImage(bodyCode);
        
        // Offsets
        if (body == 0) {
            // A default body slot uses the full body height as its offset.
            offsetBottom = bodyImage.getHeight();
        } else if (bodyRow >= 0) {
            offsetBottom = AvatarWidget.rowHeights[bodyRow];
        }
        
        if (head == 0) {
            // With a default head slot, the head sits directly on the body top.
            offsetTop = offsetBottom;
        } else if (headRow >= 0) {
            offsetTop = AvatarWidget.yOffsets[headRow] + offsetBottom;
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
        for (Row row = this; !hasUrl() && !Row.isList(row);) {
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
