/*
 * Lays out and paints the softkey bar. setCode or setTexts fill the labels, layoutLabels turns
 * them into display texts and tap rectangles, paint draws the skin strip and texts, and hitTest
 * maps a point to 0 for left, 1 for right or -1. The bar sits above the given y, because setLayout
 * puts originY at y minus height. While locked is true, setCode and setTexts leave the labels as
 * they are, and visible gates both paint and hitTest.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * Softkey bar along the bottom of the screen: an optional left label (leftLabel) and right label
 * (rightLabel) drawn over a skinned strip.
 */
public final class CommandBar {
    private String rightLabel;
    private String leftLabel;
    private String rightText;
    private String leftText;
    /**
     * This image is shared by all bars. It is cleared by staticSuperCleaningRoutine and reloaded
     * by every constructor.
     */
    private static Image background;
    /**
     * The constructor sets this to 0 and nothing here changes it. paint places some strips at x
     * values counted from 0, such as inset and startX, and these line up with the bar only while
     * this stays 0.
     */
    private int originX;
    public int originY;
    private int width;
    public int height;
    public int defaultHeight;
    public int preferredHeight;
    private boolean visible;
    private Rect leftArea;
    private Rect rightArea;
    private int leftTextX;
    private int rightTextX;
    /**
     * When non-null and fullWidthBar is false, a two-label bar takes the per-label paint path
     * instead of the full-width strip.
     */
    public String captionOverride;
    private boolean locked;
    /**
     * Turns on the skinned frame: paint fills COLOR_FRAME, draws ICON_15 end caps and shortens the
     * tiled segments by the cap width.
     */
    public boolean hasButtons;
    public boolean showSeparator = true;
    public boolean fullWidthBar;
    public int textAreaWidth;
    private int maxLabelWidth;

    static {
        CalraRel.classLoaded("ce");
    }

    public CommandBar(int width, int y, boolean wideMode) {
        loadBackground();
        // height first comes from the background image, then both preferredHeight and
        // defaultHeight become the ICON_15 height, so both branches below give the same value.
        this.height = background.getHeight();
        this.preferredHeight = this.defaultHeight = this.height;
        this.preferredHeight = this.defaultHeight = SkinResources.getImageEntry(SkinResources.ICON_15).getHeight();
        if (wideMode) {
            this.height = this.preferredHeight;
        } else {
            this.height = this.defaultHeight;
        }
        this.originX = 0;
        // setLayout runs before leftArea and rightArea are created. This works only because no
        // label is set yet, so layoutLabels skips both rects.
        setLayout(width, y);
        this.visible = true;
        this.leftArea = new Rect();
        this.rightArea = new Rect();
    }

    public final void setLayout(int width, int y) {
        // y is the bottom edge: with y 320 and height 30, the bar covers rows 290 to 319.
        this.originY = y - this.height;
        this.width = width;
        layoutLabels();
    }

    public static void loadBackground() {
        background = SkinResources.getImageAt(SkinResources.SPRITE_SKIN_CHECK_ALIAS);
    }

    private void setTexts(String left, String right) {
        if (locked) {
            return;
        }
        this.leftLabel = TextWrapper.normalize(left);
        this.rightLabel = TextWrapper.normalize(right);
        layoutLabels();
    }

    public final void setCode(int code) {
        if (locked) {
            return;
        }
        this.leftLabel = null;
        this.rightLabel = null;
        // The returned array always has two elements, and a code with no case leaves both labels
        // null.
        String[] labels = getButtonLabels(code);
        this.leftLabel = labels[0];
        this.rightLabel = labels[1];
        layoutLabels();
    }

    /**
     * Maps a dialog code to left and right labels, either of which may be null. For example, 16
     * gives ADD and CANCEL, and unknown codes give two nulls.
     */
    public static String[] getButtonLabels(int code) {
        String left = null;
        String right = null;
        switch (code) {
            default:
                break;
            case 17:
                right = Labels.getString(Labels.CANCEL);
                break;
            case 19:
                left = Labels.getString(Labels.YES);
                right = Labels.getString(Labels.NO);
                break;
            case 18:
                right = Labels.getString(Labels.ALERT);
                break;
            case 16:
                left = Labels.getString(Labels.ADD);
                right = Labels.getString(Labels.CANCEL);
                break;
            case 15:
                left = Labels.getString(Labels.DELETE);
                break;
            case 14:
                left = Labels.getString(Labels.SAVE);
                break;
            case 13:
                left = Labels.getString(Labels.NO);
                break;
            case 12:
                left = Labels.getString(Labels.DETAILS);
                break;
            case 11:
                right = Labels.getString(Labels.HELP);
                break;
            case 9:
                left = Labels.getString(Labels.CONTINUE);
                right = Labels.getString(Labels.CANCEL);
                break;
            case 8:
                left = Labels.getString(Labels.ACTION);
                right = Labels.getString(Labels.CANCEL);
                break;
            case 7:
                // Fixed literal label, not taken from Labels.
                left = "\u041e\u041a";
                right = Labels.getString(Labels.ACCEPT);
                break;
            case 6:
                left = Labels.getString(Labels.RETRY);
                right = Labels.getString(Labels.ACCEPT);
                break;
            case 5:
                left = Labels.getString(Labels.CLOSE);
                right = Labels.getString(Labels.CANCEL);
                break;
            case 4:
                left = Labels.getString(Labels.NO);
                right = Labels.getString(Labels.CANCEL);
                break;
            case 3:
                left = Labels.getString(Labels.YES);
                right = Labels.getString(Labels.CANCEL);
                break;
            // Code 2 falls through to 1, so it shows the same left label as 1 plus the common
            // right label.
            case 2:
                right = Labels.getString(Labels.CANCEL);
                // falls through
            case 1:
                left = "OK";
                break;
        }
        return new String[]{left, right};
    }

    private void layoutLabels() {
        int textWidth = 0;
        this.leftText = null;
        this.rightText = null;
        if (this.leftLabel != null) {
            // Each area is 5 pixels wider than its measured text. A 40-pixel left text gives a
            // 45-pixel area at originX, with the text starting 2 pixels inside.
            this.leftText = new StringBuffer().append("* ").append(this.leftLabel).toString();
            textWidth = 5 + TextRenderer.stringWidth(this.leftText, 3);
            this.leftArea = new Rect(this.originX, this.originY, textWidth, this.height);
            this.leftTextX = leftArea.getX() + 2;
        }
        if (this.rightLabel != null) {
            if (!Platform.isTouchUi()) {
                // On a non-touch UI the right text gets a "# " prefix, the way the left one gets
                // "* ".
                this.rightText = new StringBuffer().append("# ").append(this.rightLabel).toString();
            } else {
                this.rightText = this.rightLabel;
            }
            textWidth = 5 + TextRenderer.stringWidth(this.rightText, 3);
            // The right area ends flush with the right edge: width 240 and a 45-pixel area start
            // it at originX + 195.
            this.rightArea = new Rect(this.originX + width - textWidth, this.originY, textWidth, this.height);
            this.rightTextX = this.rightArea.getX();
        }
        // An absent label counts as 0, so a rect left over from an earlier layout is ignored.
        this.maxLabelWidth = Math.max(leftLabel != null ? this.leftArea.getWidth2() : 0,
                rightLabel != null ? this.rightArea.getWidth2() : 0);
        // Reserves the wider label on both sides plus 20 pixels: 240 - 2 * 45 - 20 leaves 130.
        this.textAreaWidth = this.width - 2 * this.maxLabelWidth - 20;
    }

    public final void show() {
        this.visible = true;
    }

    /**
     * The bar becomes visible even when locked keeps the labels from changing.
     */
    public final void showCode(int code) {
        show();
        setCode(code);
    }

    public final void showTexts(String left, String right) {
        show();
        setTexts(left, right);
    }

    public final void hide() {
        this.visible = false;
    }

    public final void paint(Graphics graphics) {
        if (!this.visible) {
            return;
        }
        boolean drawn = false;
        // After the adjustment below, texts are drawn at originY + height - 3; for example,
        // originY 290 and height 30 give 317.
        int y = this.originY + this.height - 1;
        if (this.hasButtons) {
            Rect.fillRect(graphics, this.originX, this.originY, this.width, this.height, SkinResources.COLOR_FRAME);
            if (this.showSeparator) {
                graphics.setColor(6710886);
                graphics.drawLine(this.originX, this.originY, this.originX + this.width, this.originY);
            }
        }
        y -= 2;
        // A framed bar with no labels draws only left cap, tiled ICON_2 middle and right cap, then
        // returns.
        if (this.hasButtons && this.leftLabel == null && this.rightLabel == null) {
            int inset = 0;
            int x = this.originX;
            SkinResources.getImageEntry(SkinResources.ICON_15).paint(graphics, this.originX, this.originY, 0);
            int capWidth = SkinResources.getImageEntry(SkinResources.ICON_15).getWidth();
            x += capWidth;
            int center = this.width - 2 * capWidth;
            StringUtil.tileImage(graphics, SkinResources.getImageAt(SkinResources.ICON_2), x, this.originY, center, 0, 0);
            StringUtil.drawImage(graphics, SkinResources.getImageAt(SkinResources.ICON_15), this.originX + this.width - capWidth, this.originY, 0);
            return;
        }
        // && binds tighter than ||, so the whole width is tiled as one strip when fullWidthBar is
        // set, or when both labels exist and captionOverride is null. drawn then skips the
        // per-label segments, so only the texts are added.
        if (this.fullWidthBar || this.captionOverride == null && this.leftLabel != null && this.rightLabel != null) {
            int inset = 0;
            int centerWidth = this.width;
            if (this.hasButtons) {
                SkinResources.getImageEntry(SkinResources.ICON_15).paint(graphics, this.originX, this.originY, 0);
                int capWidth = SkinResources.getImageEntry(SkinResources.ICON_15).getWidth();
                StringUtil.drawImage(graphics, SkinResources.getImageAt(SkinResources.ICON_15), this.originX + this.width - capWidth, this.originY, 0);
                inset = SkinResources.getImageEntry(SkinResources.ICON_15).getWidth();
                centerWidth = this.width - 2 * inset;
            }
            StringUtil.tileImage(graphics, SkinResources.getImageAt(SkinResources.ICON_2), inset, this.originY, centerWidth, 0, 0);
            drawn = true;
        }
        if (this.leftLabel != null) {
            if (!drawn) {
                // The left segment is maxLabelWidth long. With cap width 10 and maxLabelWidth 45,
                // ICON_2 covers 10 to 45, the ICON_3 divider sits at 45, and the ICON_4 fill
                // starts after it.
                int segment = maxLabelWidth;
                int x = this.originX;
                int leadInset = 0;
                if (this.hasButtons) {
                    SkinResources.getImageEntry(SkinResources.ICON_15).paint(graphics, this.originX, this.originY, 0);
                    int capWidth = leadInset = SkinResources.getImageEntry(SkinResources.ICON_15).getWidth();
                    x += capWidth;
                    segment -= capWidth;
                }
                StringUtil.tileImage(graphics, SkinResources.getImageAt(SkinResources.ICON_2), x, this.originY, segment, 0, 0);
                int dividerX = x + segment;
                SkinResources.getImageEntry(SkinResources.ICON_3).paint(graphics, dividerX, this.originY, 0);
                int textX = dividerX + SkinResources.getImageEntry(SkinResources.ICON_3).getWidth();
                // The fill runs to the right edge. It is shortened by the right area plus a
                // divider width when a right label exists, or by leadInset when a framed bar ends
                // with an ICON_5 cap.
                int fillWidth = this.width - textX;
                if (this.rightLabel != null) {
                    fillWidth -= this.rightArea.getWidth2() + SkinResources.getImageEntry(SkinResources.ICON_3).getWidth();
                } else if (this.hasButtons) {
                    int capWidth = SkinResources.getImageAt(SkinResources.ICON_5).getWidth();
                    StringUtil.drawImage(graphics, SkinResources.getImageAt(SkinResources.ICON_5), this.originX + this.width - capWidth, this.originY, 0);
                    fillWidth -= leadInset;
                }
                StringUtil.tileImage(graphics, SkinResources.getImageAt(SkinResources.ICON_4), textX, this.originY, fillWidth, 0, 0);
            }
            TextRenderer.drawString(graphics, this.leftText, this.leftTextX, y, 5, 3);
        }
        if (this.rightLabel != null) {
            if (!drawn) {
                // Mirrors the left side from the right edge: the ICON_2 segment ends at the right
                // cap, and an ICON_3 separator sits just left of it.
                int segment = maxLabelWidth;
                int x = this.originX + this.width;
                int trailInset = 0;
                if (this.hasButtons) {
                    int capWidth = SkinResources.getImageEntry(SkinResources.ICON_15).getWidth();
                    x -= capWidth;
                    segment -= capWidth;
                    StringUtil.drawImage(graphics, SkinResources.getImageAt(SkinResources.ICON_15), x, this.originY, 0);
                    trailInset = capWidth;
                }
                int barX = x - segment;
                StringUtil.tileImage(graphics, SkinResources.getImageAt(SkinResources.ICON_2), barX, this.originY, segment, 0, 0);
                int separatorX = barX - SkinResources.getImageEntry(SkinResources.ICON_3).getWidth();
                StringUtil.drawImage(graphics, SkinResources.getImageAt(SkinResources.ICON_3), separatorX, this.originY, 0);
                // With no left label, ICON_4 fills from the left edge, or from after an ICON_5 cap
                // on a framed bar, up to the separator.
                if (this.leftLabel == null) {
                    int fillWidth = separatorX;
                    int startX = 0;
                    if (this.hasButtons) {
                        SkinResources.getImageEntry(SkinResources.ICON_5).paint(graphics, this.originX, this.originY, 0);
                        fillWidth -= trailInset;
                        startX = trailInset;
                    }
                    StringUtil.tileImage(graphics, SkinResources.getImageAt(SkinResources.ICON_4), startX, this.originY, fillWidth, 0, 0);
                }
            }
            TextRenderer.drawString(graphics, this.rightText, this.rightTextX, y, 5, 3);
        }
    }

    public final int hitTest(int x, int y) {
        if (!this.visible) {
            return -1;
        }
        // The left area is tested first, so a point inside both returns 0, and a null label
        // disables its rect.
        if (this.leftLabel != null && this.leftArea.containsPoint(x, y)) {
            return 0;
        }
        if (this.rightLabel != null && this.rightArea.containsPoint(x, y)) {
            return 1;
        }
        return -1;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ce");
    }

    public static void staticSuperCleaningRoutine() {
        // The constructor reloads the image through loadBackground.
        background = null;
    }
}
