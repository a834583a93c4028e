package unnamed;

import galaxy.Midlet;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class LinkItem extends LinkItem2 {
    static {
        CalraRel.classLoaded("ad");
    }
    private static int defaultWidth = 75;
    private static int defaultHeight = 75;
    public String name;
    private int head;
    private int body;
    private boolean changeHead;
    private boolean changeBody;
    private boolean showDefault;
    private boolean focused;
    private int mode;
    private CachedImage headImage;
    private CachedImage bodyImage;
    private int offset;
    private int baseOffset;
    private Character content;

    /**
     * Mode 0: an item drawn from a head part and a body part that opens a "browser_" screen for
     * name when activated.
     */
    public LinkItem(String name, int head, int body, boolean changeHead, boolean changeBody, boolean showDefault, BrowserScreen screen) {
        super(screen, 6);
        new Rect2();
        this.name = name;
        this.changeHead = changeHead;
        this.changeBody = changeBody;
        this.showDefault = showDefault;
        setParts(head, body);
        mode = 0;
        // The static defaults are shared by every instance and are reset by each mode 0
        // constructor according to the screen size.
        if (!Platform.isLargeScreen()) {
            defaultWidth = 75;
            defaultHeight = 75;
        } else {
            defaultWidth = 150;
            defaultHeight = 170;
        }
    }

    /**
     * Mode 1: a multi-line text item sized by the two ints.
     */
    public LinkItem(String text, int width, int height, BrowserScreen screen) {
        super(screen, 6);
        new Rect2();
        bounds.setSize(width, height);
        setLines(StringUtil.split(text));
        mode = 1;
        setVerticalAlign(0);
    }

    private void setLines(String[] lines) {
        content = Character.parseCharacter(lines);
    }

    public final void layout(int left, int top, int width) {
        int x = left;
        Midlet.sout("layout pers");
        if (mode == 0) {
            bounds.setSize(defaultWidth, defaultHeight);
            // Mode 0 items take the default size and are shifted 10 pixels right.
            x += 10;
        }
        bounds.setPosition(x, top + 4);
    }

    public final void select() {
        focused = true;
    }

    public final void deselect() {
        focused = false;
    }

    /** A person that may be changed opens its editor; any other its "browser_" screen. */
    public final void activate() {
        if (mode == 0 && (changeHead || changeBody)) {
            Platform.canvas.edit(this, head, body, changeHead, changeBody, showDefault);
        } else if (mode == 0) {
            Platform.canvas.openScreen(new StringBuffer().append("browser_").append(name).toString(), head, body, changeHead, changeBody, showDefault);
        } else {
            super.activate();
        }
    }

    public final String getLabel() {
        return name;
    }

    public final String getValue() {
        return new StringBuffer().append("").append(head).append(":").append(body).toString();
    }

    public final void paint(Graphics g) {
        if (mode == 0) {
            if (focused) {
                bounds.drawInset(g, -2, -2, GuiSkin.colorBlack);
            }
            int cx = bounds.getLeft() + bounds.getWidth() / 2;
            int baseY = bounds.getBottom() - 5;
            // Both images are anchored at their bottom centre on baseY; the head is raised by
            // offset so it sits on top of the body.
            bodyImage.draw(g, cx, baseY, Graphics.BOTTOM | Graphics.HCENTER);
            baseY -= offset;
            headImage.draw(g, cx, baseY, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (content != null) {
            int x = bounds.getLeft() + 1;
            int y = bounds.getTop() + 2;
            int w = bounds.getWidth() - 3;
            int h = bounds.getHeight() - 2;
            bounds.saveClip(g);
            int cx = bounds.getLeft() + bounds.getWidth() / 2;
            int baseY = bounds.getBottom();
            content.drawAura(g, cx, baseY);
            content.drawAll(g, cx, baseY);
            if (focused) {
                if (kind == 2 || kind == 3) {
                    StringUtil.drawFrame(g, x, y, w, h - 1, GuiSkin.colorBlack);
                } else if (text != null) {
                    bounds.drawBorder(g, GuiSkin.colorBlack);
                }
            }
            StringUtil.restoreClip(g);
        }
    }

    /**
     * Codes are 1 to 49 for the head and 1 to 51 for the body; the stored head and body keep
     * the chosen codes, which getValue reports.
     */
    public final void setParts(int head, int body) {
        if (!showDefault) {
            // Unless showDefault is set, zero becomes 1, so the current-part branches below are
            // reached only with showDefault.
            if (head == 0) {
                head = 1;
            }
            if (body == 0) {
                body = 1;
            }
        }
        int headCode = head;
        int bodyCode = body;
        // negative codes pick a random part, zero uses the current one, large values are clamped
        if (head <= -1) {
            head = 1 + StringUtil.randomInt(49);
            headCode = head;
        } else if (head == 0) {
            headCode = ResourceManager.headCode;
        } else if (head >= 49) {
            headCode = head = 49;
        }
        if (body <= -1) {
            body = 1 + StringUtil.randomInt(51);
            bodyCode = body;
        } else if (body == 0) {
            bodyCode = ResourceManager.bodyCode;
        } else if (body >= 51) {
            bodyCode = body = 51;
        }
        this.head = head;
        this.body = body;
        head--;
        body--;
        headImage = ResourceManager.getHeadImage(headCode);
        bodyImage = ResourceManager.getBodyImage(bodyCode);
        // body is one below the code here, so it is -1 exactly when the current body was chosen,
        // and that image's own height is used.
        if (body + 1 == 0) {
            baseOffset = bodyImage.getHeight();
        } else if (body >= 0) {
            baseOffset = Character.rowHeights[body];
        }
        if (head + 1 == 0) {
            offset = baseOffset;
        } else if (head >= 0) {
            offset = baseOffset + Character.yOffsets[head];
        }
    }

    public final boolean isDirty() {
        if (content != null) {
            content.advance();
        }
        return false;
    }

    public final int getContentWidth() {
        return bounds.getWidth();
    }

    /**
     * Any URL or parameters force type 14; otherwise text gives 12, and mode 0 without text gives
     * 13.
     */
    public final int getItemType() {
        int type = 14;
        if (mode == 0) {
            type = 13;
        }
        if (hasHint() || LinkItem2.isList(this)) {
            type = 14;
        } else if (text != null) {
            type = 12;
        }
        return type;
    }

    // ---- Class lifecycle ----
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ad");
        defaultWidth = 75;
        defaultHeight = 75;
    }
    public static void staticSuperCleaningRoutine() {
        defaultWidth = 0;
        defaultHeight = 0;
    }
}
