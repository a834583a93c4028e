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
    public String target;
    private int width;
    private int height;
    private boolean centered;
    private boolean editable;
    private boolean fixedSize;
    private boolean focused;
    private int mode;
    private CachedImage bottomImage;
    private CachedImage sideImage;
    private int offset;
    private int baseOffset;
    private Character content2;

    /**
     * Mode 0: an item drawn from a head part and a body part that opens a "browser_" screen for
     * target when activated.
     */
    public LinkItem(String targetUrl, int w, int h, boolean centerH, boolean centerV, boolean flag, BrowserScreen screen) {
        super(screen, 6);
        new Rect2();
        target = targetUrl;
        centered = centerH;
        editable = centerV;
        fixedSize = flag;
        setSize(w, h);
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
    public LinkItem(String text, int textValue, int textType, BrowserScreen theme) {
        super(theme, 6);
        new Rect2();
        bounds.setSize(textValue, textType);
        setLines(StringUtil.split(text));
        mode = 1;
        setVerticalAlign(0);
    }

    private void setLines(String[] lines) {
        content2 = Character.parseCharacter(lines);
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
        if (mode == 0 && (centered || editable)) {
            Platform.canvas.edit(this, width, height, centered, editable, fixedSize);
        } else if (mode == 0) {
            Platform.canvas.openScreen(new StringBuffer().append("browser_").append(target).toString(), width, height, centered, editable, fixedSize);
        } else {
            super.activate();
        }
    }

    public final String getLabel() {
        return target;
    }

    public final String getValue() {
        return new StringBuffer().append("").append(width).append(":").append(height).toString();
    }

    public final void paint(Graphics g) {
        if (mode == 0) {
            if (focused = this.focused) {
                bounds.drawInset(g, -2, -2, GuiSkin.colorBlack);
            }
            int cx = bounds.getLeft() + bounds.getWidth() / 2;
            int baseY = bounds.getBottom() - 5;
            // Anchor 33 is HCENTER|BOTTOM, so both images stand on baseY; the head is raised by
            // offset so it sits on top of the body.
            sideImage.draw(g, cx, baseY, 33);
            baseY -= offset;
            bottomImage.draw(g, cx, baseY, 33);
        } else if (content2 != null) {
            int x = bounds.getLeft() + 1;
            int y = bounds.getTop() + 2;
            int w = bounds.getWidth() - 3;
            int h = bounds.getHeight() - 2;
            bounds.draw(g);
            int cx = bounds.getLeft() + bounds.getWidth() / 2;
            int baseY = bounds.getBottom();
            content2.drawAura(g, cx, baseY);
            content2.drawAll(g, cx, baseY);
            if (focused = this.focused) {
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
     * Codes are 1 to 49 for the head and 1 to 51 for the body; the stored width and height keep
     * the chosen codes, which getSubtitle reports.
     */
    public final void setSize(int w, int h) {
        if (!fixedSize) {
            // Unless fixedSize is set, zero becomes 1, so the current-part branches below are
            // reached only with fixedSize.
            if (w == 0) {
                w = 1;
            }
            if (h == 0) {
                h = 1;
            }
        }
        int headCode = w;
        int bodyCode = h;
        // negative codes pick a random part, zero uses the current one, large values are clamped
        if (w <= -1) {
            w = 1 + StringUtil.randomInt(49);
            headCode = w;
        } else if (w == 0) {
            headCode = ResourceManager.headCode;
        } else if (w >= 49) {
            headCode = w = 49;
        }
        if (h <= -1) {
            h = 1 + StringUtil.randomInt(51);
            bodyCode = h;
        } else if (h == 0) {
            bodyCode = ResourceManager.bodyCode;
        } else if (h >= 51) {
            bodyCode = h = 51;
        }
        width = w;
        height = h;
        w--;
        h--;
        bottomImage = ResourceManager.getHeadImage(headCode);
        sideImage = ResourceManager.getBodyImage(bodyCode);
        // h is one below the code here, so it is -1 exactly when the current body was chosen, and
        // that image's own height is used.
        if (h + 1 == 0) {
            baseOffset = sideImage.getHeight();
        } else if (h >= 0) {
            baseOffset = Character.rowHeights[h];
        }
        if (w + 1 == 0) {
            offset = baseOffset;
        } else if (w >= 0) {
            offset = baseOffset + Character.yOffsets[w];
        }
    }

    public final boolean isDirty() {
        if (content2 != null) {
            content2.advance();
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
        if (hasUrl() || LinkItem2.hasParams(this)) {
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
