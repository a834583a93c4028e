/*
 * Draws the bottom bar that holds the left and right soft key labels, and maps taps to those two
 * keys. Labels arrive as text through showLabels or as a numeric code through showCode, and locked
 * freezes both paths. Each label change reruns layout, which builds the shown text and sizes each
 * side's hit area from the text width. Layout also derives sideWidth and textAreaWidth for center
 * content. paint picks one of three skin arrangements from these fields: a plain bar, one strip
 * tiled across, or separate left and right pieces.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class SoftKeyBar 
{
    private String rightLabel;
    private String leftLabel;
    private String rightText;
    private String leftText;
    /**
     * Shared by every bar; each constructor reloads it, and staticSuperCleaningRoutine clears it.
     */
    private static Image background;
    /**
     * Always 0 in the shown code, so the bar starts at the screen's left edge.
     */
    private int left;
    public int top;
    private int width;
    public int height;
    /**
     * Height of the imageNine corner piece; compactHeight is the background image height.
     */
    public int normalHeight;
    public int compactHeight;
    private boolean visible;
    /**
     * Tap area of the left label; layout replaces it whenever the label is set.
     */
    private Rect2 leftArea;
    private Rect2 rightArea;
    private int leftTextX;
    private int rightTextX;
    /**
     * Only read by paint, where a null value lets two labels share one tiled strip.
     */
    public String centerText;
    private boolean locked;
    /**
     * When set, paint fills a background and adds the corner pieces at both ends.
     */
    public boolean showArrows;
    public boolean showTopLine = true;
    public boolean fullWidthBar;
    /**
     * Width left for center content: the bar width less two of the wider side and 20 pixels.
     */
    public int textAreaWidth;
    private int sideWidth;

    static 
    {
        CalraRel.classLoaded("ah");
    }

    public SoftKeyBar(int width, int bottom, boolean compact)
    {
        loadBackground();
        
        // Starts at the background height, which is kept as the compact height.
        this.height = background.getHeight();
        this.compactHeight = this.height;
        this.normalHeight = GuiSkin.getGuiImage(GuiSkin.imageNine).getHeight();
        if (compact) 
        {
            this.height = this.compactHeight;
        } 
        else 
        {
            this.height = this.normalHeight;
        }
        
        this.left = 0;
        // Labels are still null here, so layout only computes textAreaWidth from the width.
        this.setBounds(width, bottom);
        this.visible = true;
        
        this.leftArea = new Rect2();
        this.rightArea = new Rect2();
    }

    // Places the bar so that its lower edge lies at the given y coordinate
    public final void setBounds(int width, int bottom)
    {
        // E.g. bottom 320 and height 30 put the top at 290.
        this.top = bottom - this.height;
        this.width = width;
        this.layout();
    }

    public static void loadBackground()
    {
        background = GuiSkin.getImage(GuiSkin.iconSkinPrimary);
    }

    private void setLabels(String left, String right)
    {
        // While locked, the current labels are kept.
        if (this.locked)
        {
            return;
        }
        else
        {
            // Both labels go through normalize before layout measures them.
            this.leftLabel = WordWrapFont.normalize(left);
            this.rightLabel = WordWrapFont.normalize(right);
            this.layout();
            return;
        }
    }

    public final void setCode(int code)
    {
        if (this.locked)
        {
            return;
        }
        else
        {
            // Unlike setLabels, code labels are not passed through normalize.
            this.leftLabel = null;
            this.rightLabel = null;
            String[] labels = labelsForCode(code);
            this.leftLabel = labels[0];
            this.rightLabel = labels[1];
            this.layout();
            return;
        }
    }

    // Maps a soft key code to its { left, right } labels
    public static String[] labelsForCode(int code)
    {
        String left = null;
        String right = null;

        switch (code)
        {
            // Code 2 sets Cancel on the right and falls into code 1 for OK on the left. Unknown
            // codes (0, 10, above 19) leave both null, which clears the bar.
            case 2:
                right = Labels.getString(Labels.CANCEL);
                // falls through
            case 1:
                left = "OK";
                break;
            case 3:
                left = Labels.getString(Labels.YES);
                right = Labels.getString(Labels.CANCEL);
                break;
            case 4:
                left = Labels.getString(Labels.NO);
                right = Labels.getString(Labels.CANCEL);
                break;
            case 5:
                left = Labels.getString(Labels.CLOSE);
                right = Labels.getString(Labels.CANCEL);
                break;
            case 6:
                left = Labels.getString(Labels.RETRY);
                right = Labels.getString(Labels.ACCEPT);
                break;
            case 7:
                left = "\u041e\u041a";
                right = Labels.getString(Labels.ACCEPT);
                break;
            case 8:
                left = Labels.getString(Labels.ACTION);
                right = Labels.getString(Labels.CANCEL);
                break;
            case 9:
                left = Labels.getString(Labels.CONTINUE);
                right = Labels.getString(Labels.CANCEL);
                break;
            case 11:
                right = Labels.getString(Labels.HELP);
                break;
            case 12:
                left = Labels.getString(Labels.DETAILS);
                break;
            case 13:
                left = Labels.getString(Labels.NO);
                break;
            case 14:
                left = Labels.getString(Labels.SAVE);
                break;
            case 15:
                left = Labels.getString(Labels.DELETE);
                break;
            case 16:
                left = Labels.getString(Labels.ADD);
                right = Labels.getString(Labels.CANCEL);
                break;
            case 17:
                right = Labels.getString(Labels.CANCEL);
                break;
            case 18:
                right = Labels.getString(Labels.ALERT);
                break;
            case 19:
                left = Labels.getString(Labels.YES);
                right = Labels.getString(Labels.NO);
                break;
            default:
                break;
        }

        // Always a new two-element array; either entry may be null.
        return new String[] { left, right };
    }

    // Lays out left and right text areas based on available width
    private void layout()
    {
        // Cleared first so that a removed label leaves no text behind.
        this.rightText = null;
        this.leftText = null;

        if (this.leftLabel != null)
        {
            this.leftText = new StringBuffer().append("* ").append(this.leftLabel).toString();
            // Area width is 5 plus the text width in font 3; the text starts 2 pixels inside.
            int leftWidth = 5 + TextRenderer.stringWidth(this.leftText, 3);
            this.leftArea = new Rect2(this.left, this.top, leftWidth, this.height);
            this.leftTextX = this.leftArea.getLeft() + 2;
        }

        if (this.rightLabel != null)
        {
            // The left label always gets a "* " prefix; the right one gets "# " only outside the
            // touch UI.
            if (!Platform.isTouchUi())
            {
                this.rightText = new StringBuffer().append("# ").append(this.rightLabel).toString();
            }
            else
            {
                this.rightText = this.rightLabel;
            }

            int rightWidth = 5 + TextRenderer.stringWidth(this.rightText, 3);
            // Right-aligned, e.g. width 240 and rightWidth 50 start the area at 190.
            this.rightArea = new Rect2(this.left + this.width - rightWidth, this.top, rightWidth, this.height);
            this.rightTextX = this.rightArea.getLeft();
        }

        int leftW = 0;
        if (this.leftLabel != null)
        {
            leftW = this.leftArea.getWidth();
        }

        int rightW = 0;
        if (this.rightLabel != null)
        {
            rightW = this.rightArea.getWidth();
        }

        // sideWidth is the wider side, e.g. 40 and 50 give 50, so textAreaWidth = 240-100-20 =
        // 120.
        if (leftW < rightW)
        {
            leftW = rightW;
        }
        this.sideWidth = leftW;
        this.textAreaWidth = this.width - 2 * this.sideWidth - 20;
    }

    public final void show()
    {
        this.visible = true;
    }

    public final void showCode(int code)
    {
        this.show();
        this.setCode(code);
    }

    public final void showLabels(String left, String right)
    {
        this.show();
        this.setLabels(left, right);
    }

    public final void hide()
    {
        this.visible = false;
    }

    // Draws the soft key bar background and labels
    public final void paint(Graphics g)
    {
        if (!this.visible)
        {
            return;
        }

        // After the 2-pixel lift below, text sits at top+height-3.
        int textY = this.top + this.height - 1;

        if (this.showArrows)
        {
            Rect2.fillRect(g, this.left, this.top, this.width, this.height, GuiSkin.colorChatBackground);
            if (this.showTopLine)
            {
                g.setColor(0x666666);
                g.drawLine(this.left, this.top, this.left + this.width, this.top);
            }
        }

        textY = textY - 2;

        // No labels: plain bar between the two corner pieces
        if (this.showArrows && this.leftLabel == null && this.rightLabel == null)
        {
            // Plain bar: imageNine at both ends and imageTen tiled between, e.g. width 240 with a
            // 10-wide corner tiles 10 to 230.
            int startX = this.left;
            GuiSkin.getGuiImage(GuiSkin.imageNine).draw(g, this.left, this.top, 0);
            int arrowW = GuiSkin.getGuiImage(GuiSkin.imageNine).getWidth();
            int tileX = startX + arrowW;
            int tileW = this.width - 2 * arrowW;
            Image tileImg = GuiSkin.getImage(GuiSkin.imageTen);
            StringUtil.tileImage(g, tileImg, tileX, this.top, tileW, 0, 0);
            StringUtil.drawImage(g, GuiSkin.getImage(GuiSkin.imageNine), this.left + this.width - arrowW, this.top, 0);
            return;
        }

        boolean drawnDefault = false;

        // A full-width bar, or two labels with no center text, tiles one piece across the whole bar.
        // drawnDefault then skips the per-side pieces below.
        if (this.fullWidthBar || (this.centerText == null && this.leftLabel != null && this.rightLabel != null))
        {
            int startX = 0;
            int tileWidth = this.width;

            if (this.showArrows)
            {
                GuiSkin.getGuiImage(GuiSkin.imageNine).draw(g, this.left, this.top, 0);
                int arrowW = GuiSkin.getGuiImage(GuiSkin.imageNine).getWidth();
                StringUtil.drawImage(g, GuiSkin.getImage(GuiSkin.imageNine), this.left + this.width - arrowW, this.top, 0);
                startX = GuiSkin.getGuiImage(GuiSkin.imageNine).getWidth();
                // The strip is tiled only between the two corner pieces.
                tileWidth = this.width - startX * 2;
            }

            Image tileImg = GuiSkin.getImage(GuiSkin.imageTen);
            StringUtil.tileImage(g, tileImg, startX, this.top, tileWidth, 0, 0);
            drawnDefault = true;
        }

        if (this.leftLabel != null)
        {
            if (!drawnDefault)
            {
                // Left side: corner, imageTen across sideWidth, imageEleven separator, then
                // imageTwelve over the middle. E.g. width 240, sideWidth 50, corner 10, separator
                // 6: imageTen 10 to 50, separator 50 to 56, and with a 50-wide right area the
                // middle runs 56 to 184.
                int tileWidth = this.sideWidth;
                int tileX = this.left;
                int leftEnd = 0;

                if (this.showArrows)
                {
                    GuiSkin.getGuiImage(GuiSkin.imageNine).draw(g, this.left, this.top, 0);
                    leftEnd = GuiSkin.getGuiImage(GuiSkin.imageNine).getWidth();
                    tileX = tileX + leftEnd;
                    tileWidth = tileWidth - leftEnd;
                }

                Image tileImg = GuiSkin.getImage(GuiSkin.imageTen);
                StringUtil.tileImage(g, tileImg, tileX, this.top, tileWidth, 0, 0);
                tileX = tileX + tileWidth;
                GuiSkin.getGuiImage(GuiSkin.imageEleven).draw(g, tileX, this.top, 0);
                int segmentWidth = GuiSkin.getGuiImage(GuiSkin.imageEleven).getWidth();
                tileX = tileX + segmentWidth;
                tileWidth = this.width - tileX;

                if (this.rightLabel != null)
                {
                    int rightW = this.rightArea.getWidth();
                    tileWidth = tileWidth - segmentWidth;
                    tileWidth = tileWidth - rightW;
                }
                else if (this.showArrows)
                {
                    int arrowW = GuiSkin.getImage(GuiSkin.imageThirteen).getWidth();
                    StringUtil.drawImage(g, GuiSkin.getImage(GuiSkin.imageThirteen), this.left + this.width - arrowW, this.top, 0);
                    // Without a right label the middle runs to the imageThirteen corner at the
                    // right end.
                    tileWidth = tileWidth - leftEnd;
                }

                Image tileImg2 = GuiSkin.getImage(GuiSkin.imageTwelve);
                StringUtil.tileImage(g, tileImg2, tileX, this.top, tileWidth, 0, 0);
            }

            // Label text is drawn even when the shared strip replaced the side pieces.
            TextRenderer.drawString(g, this.leftText, this.leftTextX, textY, 5, 3);
        }

        if (this.rightLabel != null)
        {
            if (!drawnDefault)
            {
                // Mirrors the left side from the right edge; with the numbers above, imageTen
                // covers 190 to 230 and the separator 184 to 190.
                int tileWidth = this.sideWidth;
                int tileX = this.left + this.width;
                int arrowW = 0;

                if (this.showArrows)
                {
                    arrowW = GuiSkin.getGuiImage(GuiSkin.imageNine).getWidth();
                    tileX = tileX - arrowW;
                    tileWidth = tileWidth - arrowW;
                    StringUtil.drawImage(g, GuiSkin.getImage(GuiSkin.imageNine), tileX, this.top, 0);
                }

                tileX = tileX - tileWidth;
                Image tileImg = GuiSkin.getImage(GuiSkin.imageTen);
                StringUtil.tileImage(g, tileImg, tileX, this.top, tileWidth, 0, 0);
                tileX = tileX - GuiSkin.getGuiImage(GuiSkin.imageEleven).getWidth();
                Image segmentImg = GuiSkin.getImage(GuiSkin.imageEleven);
                StringUtil.drawImage(g, segmentImg, tileX, this.top, 0);

                // Right label alone: imageThirteen at the left end, and imageTwelve fills up to
                // the separator.
                if (this.leftLabel == null)
                {
                    int fillX = 0;
                    int fillWidth = tileX;

                    if (this.showArrows)
                    {
                        GuiSkin.getGuiImage(GuiSkin.imageThirteen).draw(g, this.left, this.top, 0);
                        fillWidth = tileX - arrowW;
                        fillX = arrowW;
                    }

                    Image tileImg2 = GuiSkin.getImage(GuiSkin.imageTwelve);
                    StringUtil.tileImage(g, tileImg2, fillX, this.top, fillWidth, 0, 0);
                }
            }

            TextRenderer.drawString(g, this.rightText, this.rightTextX, textY, 5, 3);
        }
    }

    // Hit test: 0 for the left soft key, 1 for the right one, -1 otherwise
    public final int hitTest(int x, int y)
    {
        if (!this.visible)
        {
            return -1;
        }
        // The left area is checked first, so an overlap counts as the left key.
        if (this.leftLabel != null && this.leftArea.contains(x, y))
        {
            return 0;
        }
        if (this.rightLabel != null && this.rightArea.contains(x, y))
        {
            return 1;
        }
        return -1;
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("ah");
    }

    public static void staticSuperCleaningRoutine()
    {
        background = null;
    }
}
