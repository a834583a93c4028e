/*
 * A modal box drawn over a browser screen. It shows marked-up content and reports the user's
 * choice through result and pendingAction. It can also show a three-box spinner and a touch close
 * icon. showConfirm builds a page from body text plus two buttons, loads it with setBody, centers
 * and sizes the box with layout, and then blocks closing. tick lifts the block once closeDelay has
 * passed and then shows the soft key labels. state chooses the labels and the drawing: 2 gives
 * OK/Cancel, 3 draws the spinner, and 4 is confirm mode with Yes/No on the page.
 */
package unnamed;

import galaxy.Midlet;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class ConfirmBox extends BrowserScreen 
{
    /**
     * Set from the touch-device flag in the constructor; dismiss clears it in state 3.
     */
    private boolean showCloseIcon = true;
    /**
     * Cycles 0 to 3; paint fills the box whose index (1 to 3) matches, so frame 0 shows only
     * outlines.
     */
    private int spinnerFrame = 0;
    public int focusIndex;
    public String title;
    /**
     * Time at which setCloseAllowed(false) blocked closing; canCloseNow measures closeDelay from
     * here.
     */
    private long blockedSince;
    private String body;
    private int spinnerX;
    private int spinnerY;
    private boolean closeAllowed = true;
    public boolean closeOnBack = true;
    private long closeDelay = 2000L;
    private long lastFrameTime = 0L;
    private long frameDelay = 250L;
    /**
     * The shown code acts on values 2, 3 and 4.
     */
    public int state;
    /**
     * The cell sizes are static, so updateSizes in any constructor changes them for every box.
     */
    private static int cellWidth;
    private static int cellHeight;
    private static int cellGap;
    /**
     * Three cells plus two gaps: 8*3+4*2 = 32, or 16*3+8*2 = 64 on large touch screens.
     */
    private static int spinnerSpan;
    private String yesLabel;
    private String noLabel;
    /**
     * Stays false until the constructor ends, so label updates before then leave the soft keys
     * unchanged.
     */
    public boolean ready;
    public Object parent;
    private boolean cancelled;
    /**
     * Set to 1 by setCancelAction and handleKeys, and to 2 by setOkAction.
     */
    public int pendingAction;
    public String yesUrl;
    public String noUrl;
    /**
     * 0 means no choice yet; 4 counts as both positive and negative in isPositive and isNegative.
     */
    public int result;
    public BrowserScreen child;

    static 
    {
        CalraRel.classLoaded("ak");
        cellWidth = 8;
        cellHeight = 4;
        cellGap = 4;
        spinnerSpan = cellWidth * 3 + cellGap * 2;
    }

    public ConfirmBox(int yOffset, int height, Platform device, KeyMapper keyMapper, PointerState pointerState, SoftKeyBar softKeyBar)
    {
        super(device, keyMapper, pointerState);
        this.softKeys = softKeyBar;
        this.height = height;

        // Must run before the spinner placement below, which reads cellHeight.
        updateSizes();

        this.dirty = true;
        this.showCloseIcon = Platform.isTouchDevice();

        this.layoutAt(yOffset, height);
        // The spinner's place in this first size, where a box loading its page shows it; layout()
        // moves it once the box has its page.
        this.spinnerX = this.x + this.width - 10;
        this.spinnerY = this.layoutY + (this.contentHeight - cellHeight) / 2;

        if (Widget.iconImage != null)
        {
            int extra;
            if (!Platform.isLargeScreen())
            {
                extra = 10;
            }
            else
            {
                extra = 16;
            }

            // The icon hit box is the image plus padding, e.g. a 20x20 image gives 30x30, or 36x36
            // on large screens.
            int newWidth = Widget.iconImage.getWidth() + extra;
            int newHeight = Widget.iconImage.getHeight() + extra;

            this.iconBox.setSize(newWidth, newHeight);
        }

        this.ready = true;
    }

    // Sets the spinner box dimensions according to the screen
    private static void updateSizes()
    {
        // Only large touch screens get the doubled cells.
        if (Platform.isLargeScreen() && Platform.isTouchDevice())
        {
            cellWidth = 16;
            cellHeight = 8;
            cellGap = 8;
        }
        else
        {
            cellWidth = 8;
            cellHeight = 4;
            cellGap = 4;
        }
        spinnerSpan = cellWidth * 3 + cellGap * 2;
    }

    public final void updateLabels()
    {
        // Any state other than 2 or 4 clears both labels.
        if (this.state == 2)
        {
            this.yesLabel = "OK";
            this.noLabel = Labels.getString(Labels.CANCEL);
        }
        else if (this.state == 4)
        {
            this.yesLabel = Labels.getString(Labels.YES);
            this.noLabel = Labels.getString(Labels.NO);
        }
        else
        {
            this.noLabel = null;
            this.yesLabel = null;
        }
    }

    private void setLabels(String yes, String no)
    {
        this.yesLabel = yes;
        this.noLabel = no;
        // If either label is missing, both are replaced by the state's defaults, so one custom
        // label paired with a null is discarded.
        if (this.yesLabel == null || this.noLabel == null)
        {
            this.updateLabels();
        }
    }

    private void showButtons()
    {
        this.showButtonsIfReady(false);
    }

    public final void showButtonsIfReady(boolean force)
    {
        if (!this.ready)
        {
            return;
        }
        // force skips only the busy check; the box must still be ready and visible.
        if (!force && Platform.isBusy())
        {
            return;
        }
        if (!this.visible)
        {
            return;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("msgbox.show buttons");
        Midlet.sout(sb.toString());

        // In state 4 the choice is made with the page buttons built by showConfirm, so both soft
        // keys are cleared.
        if (this.state != 4)
        {
            this.softKeys.showLabels(this.yesLabel, this.noLabel);
        }
        else
        {
            this.softKeys.showLabels(null, null);
        }
    }

    /**
     * Unlike showButtonsIfReady, this ignores visibility, and a busy platform always stops it.
     */
    private void showCancelOnly()
    {
        if (!this.ready)
        {
            return;
        }
        if (Platform.isBusy())
        {
            return;
        }

        if (this.state != 4)
        {
            this.softKeys.showLabels(null, this.noLabel);
        }
        else
        {
            this.softKeys.showLabels(null, null);
        }
    }

    public final void setBody(String content)
    {
        if (content == null)
        {
            return;
        }
        try
        {
            // Loading runs with the platform lock released, and the previous lock state is put
            // back afterwards; exceptions from loading are dropped.
            boolean wasLocked = Platform.isLocked();
            Platform.setLocked(false);
            this.loadContent(content);
            Platform.setLocked(wasLocked);
        }
        catch (Exception ex)
        {
            // swallowed
        }
    }

    public final void drawTitle(String text)
    {
        if (text == null)
        {
            return;
        }
        String normalized = WordWrapFont.normalize(text);
        // Wraps to the box width less 10 pixels and the icon box width.
        TextRenderer.wrapLines(normalized, this.width - 10 - this.iconBox.getWidth(), 1, 3);
    }

    public final int paint(Graphics g)
    {
        int color = GuiSkin.colorChatBackground;
        int barOffset = GuiSkin.getBarOffset() * 2;
        // The header is a rounded rectangle two thirds of the bar offset tall. The plain rectangle
        // from y+10 then covers its lower rounded corners, e.g. with a bar offset of 30: rounded
        // height 20, square part 10 to 40.
        Rect2.fillRoundedRect(g, this.x, this.y, this.width, barOffset / 3, 12, 12, color);
        Rect2.fillRect(g, this.x, this.y + 10, this.width, GuiSkin.getBarOffset(), color);
        int result = super.paint(g);
        // -1 from the screen's paint skips the frame, spinner and icon, and is passed on.
        if (result == -1)
        {
        }
        else
        {
            GuiSkin.drawFrame(g, this.x, this.y, this.width, this.height, 0);

            if (this.state == 3)
            {
                this.paintSpinner(g);
            }

            if (this.showCloseIcon)
            {
                int ofs = Widget.getIconOffset();
                // The icon is centered half a bar offset in from the top-right corner, then moved
                // by getIconOffset.
                int ix = this.x + this.width - GuiSkin.getBarOffset() / 2 - ofs;
                int iy = this.y + GuiSkin.getBarOffset() / 2 + ofs;
                Widget.iconImage.draw(g, ix, iy, Graphics.HCENTER | Graphics.VCENTER);
            }
            result = 0;
        }
        return result;
    }

    // Draws three boxes, the current one filled, advancing every frameDelay ms
    private void paintSpinner(Graphics g)
    {
        // Frames advance by elapsed time, not by paint count, so the spinner speed does not depend
        // on how often the box is painted.
        if (System.currentTimeMillis() - this.lastFrameTime >= this.frameDelay)
        {
            this.spinnerFrame++;
            this.spinnerFrame = (this.spinnerFrame % 4);
            this.lastFrameTime = System.currentTimeMillis();
        }

        int x = this.spinnerX;
        int y = this.spinnerY;
        // With span 32, the boxes start at spinnerX-32, -20 and -8, so the third box ends at
        // spinnerX.
        int px = x - spinnerSpan;
        int f = 1;

        while (f <= 3)
        {
            g.setColor(GuiSkin.colorBlack);

            if (f == this.spinnerFrame)
            {
                // One pixel larger because MIDP drawRect outlines cover width+1 by height+1, so
                // filled and outlined boxes match.
                int fillW = cellWidth + 1;
                int fillH = cellHeight + 1;
                g.fillRect(px, y, fillW, fillH);
            }
            else
            {
                g.drawRect(px, y, cellWidth, cellHeight);
            }

            int step = cellWidth + cellGap;
            px += step * 1;
            f++;
        }
    }

    public final void layout()
    {
        // The height only shrinks to fit the page: e.g. page 100, bar 20, gap 4 gives 128, so a
        // 200-tall box becomes 128, while a 100-tall box stays 100.
        int h = this.height;

        if (this.page != null)
        {
            int maxH = this.page.getPageHeight();
            int margin = 2 * BrowserScreen.gap;
            h = maxH + GuiSkin.getBarOffset();
            h += margin;
        }

        if (h < this.height)
        {
            this.height = h;
        }

        // centerVertically sets x and layoutY; y takes the top edge, and layoutY then moves below
        // the title bar.
        this.centerVertically();
        this.y = this.layoutY;
        this.layoutY += GuiSkin.getBarOffset();
        this.contentHeight = this.height - GuiSkin.getBarOffset();

        if (this.page != null)
        {
            // The page sits one gap below the title bar.
            int pageY = this.layoutY + BrowserScreen.gap;
            this.page.resizeView(pageY, this.x, false);
        }

        this.positionCloseIcon();

        this.spinnerX = this.x + this.width - 10;
        this.spinnerY = this.layoutY + (this.contentHeight - cellHeight) / 2;
    }

    // Centers the box on the screen and returns the vertical shift
    public final int centerVertically()
    {
        int oldY = this.layoutY;

        // E.g. screen 240 and box 200 give x = 20.
        this.x = (Platform.screenWidth - this.width) / 2;

        this.layoutY = Platform.getCenterY(this) - this.height / 2;

        // The result is the vertical shift, positive when the box moved down.
        return this.layoutY - oldY;
    }

    private void positionCloseIcon()
    {
        if (!this.showCloseIcon)
        {
            return;
        }

        // offset is half the padding, e.g. box 30 and image 20 give 5; the box is then placed 2
        // pixels in from the right edge and moved by that offset.
        int offset = (this.iconBox.getWidth() - Widget.iconImage.getWidth()) / 2;

        int iconLeft = this.width - this.iconBox.getWidth();
        int posX = this.x + iconLeft - 2 + offset;
        int posY = this.y + 2 - offset;
        this.iconBox.setPosition(posX, posY);
    }

    public final void hideButtons()
    {
        this.updateFocus(false);
    }

    public final int handleKeys()
    {
        // In the spinner state the right soft key is cleared here, so the check below fails and
        // the spinner cannot be cancelled with it.
        if (this.state == 3 && KeyMapper.isRightSoftMask(this.keys.getKeyBits()))
        {
            this.keys.clearAll();
        }

        if (KeyMapper.isRightSoftMask(this.keys.getKeyBits()))
        {
            this.result = 4;
            return 2;
        }

        // Defaults are reset before the screen's key handling, which may change result.
        this.pendingAction = 1;
        this.result = 0;

        int result = super.handleKeys();
        if (result == -1)
        {
            return 0;
        }
        else if (this.result != 0)
        {
            return 2;
        }

        int keyBits = this.keys.getKeyBits();
        // Without focusable elements the screen's answer is ignored, so fire or the left soft key
        // can close the box.
        if (!this.page.hasFocusable)
        {
            result = 0;
        }

        // Fire or the left soft key closes the box only when closing is allowed and the page has
        // no button.
        if (result == 0
                && this.closeAllowed
                && this.page != null
                && !this.page.hasButton
                && (KeyMapper.isFireMask(keyBits) || KeyMapper.isLeftSoftMask(keyBits)))
        {
            this.result = 4;
            return 2;
        }

        return result;
    }

    // True for states 2 and 4 once closeDelay has passed since closing was blocked
    private boolean canCloseNow()
    {
        // E.g. blocked at time T with closeDelay 2000: true from T+2000 onward.
        if ((this.state == 2 || this.state == 4) && System.currentTimeMillis() - this.blockedSince >= this.closeDelay)
        {
            return true;
        }
        return false;
    }

    public final void close()
    {
        this.dismiss(true);
    }

    private void dismiss(boolean reset)
    {
        // The screen's close runs first; reset then restores the state's default labels.
        super.close();

        if (reset)
        {
            this.updateLabels();

            if (this.state == 4)
            {
                this.closeAllowed = false;
            }
        }

        if (this.state == 3)
        {
            this.showCloseIcon = false;
        }

        // closeAllowed always ends equal to closeOnBack; when that is false, the block timer
        // restarts.
        this.setCloseAllowed(this.closeOnBack);
    }

    public final int tick()
    {
        int result = super.tick();
        if (result == -1)
        {
            return -1;
        }

        // While blocked, each tick checks the delay; the first tick that lifts the block shows the
        // buttons.
        if (!this.closeAllowed)
        {
            this.closeAllowed = this.canCloseNow();
            if (this.closeAllowed)
            {
                StringBuffer sb = new StringBuffer();
                sb.append("allowClose.show cancel");
                Midlet.sout(sb.toString());
                this.showButtons();
            }
        }

        if (this.cancelled)
        {
            return 1;
        }
        return 0;
    }

    // Follows the parent chain while it consists of confirm boxes
    public final ConfirmBox getRootBox()
    {
        // Returns the farthest ConfirmBox ancestor, e.g. parent A and grandparent B (both boxes)
        // under a plain screen gives B; it returns null when parent is not a ConfirmBox.
        ConfirmBox box = null;
        Object node = this.parent;

        while (node != null)
        {
            if (!(node instanceof ConfirmBox))
            {
                break;
            }
            box = (ConfirmBox) node;
            node = box.parent;
        }

        return box;
    }

    public final void setCloseAllowed(boolean value)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("fnSetAllowClose, value = ");
        sb.append(value);
        Midlet.sout(sb.toString());

        this.closeAllowed = value;

        if (this.closeAllowed)
        {
            this.showButtons();
        }
        else
        {
            this.showCancelOnly();
            // The timestamp is taken only when blocking, for canCloseNow.
            this.blockedSince = System.currentTimeMillis();
        }
    }

    public final int onPointerPressed()
    {
        int x = this.pointer.currentX;
        int y = this.pointer.currentY;

        // The close icon reacts only on release; a hit resets the pointer and presses key bit
        // 0x40000.
        if (this.showCloseIcon && this.pointer.isReleased())
        {
            boolean hit = this.iconBox.contains(x, y);
            if (hit)
            {
                this.pointer.reset();
                this.keys.pressKey(0x40000);
                return 1;
            }
        }

        // Presses outside the box are not passed to the screen.
        if (this.hitTest(x, y))
        {
            super.onPointerPressed();
        }

        // A handled release is cleared so it is not seen again.
        if (this.pointer.isReleased())
        {
            this.pointer.reset();
        }

        return 0;
    }

    private boolean hitTest(int x, int y)
    {
        return Rect2.containsPoint(this.x, this.y, this.width, this.height, x, y);
    }

    public final boolean isPositive()
    {
        // setOkAction and setCancelAction both set result 4 and differ only in pendingAction.
        if (this.result != 2 && this.result != 4)
        {
            return false;
        }
        return true;
    }

    public final boolean isNegative()
    {
        if (this.result != 3 && this.result != 4)
        {
            return false;
        }
        return true;
    }

    public final void setOkAction()
    {
        this.pendingAction = 2;
        this.result = 4;
    }

    public final void setCancelAction()
    {
        this.pendingAction = 1;
        this.result = 4;
    }

    public final boolean matchesTitle(String title)
    {
        return StringUtil.sameText(this.title, title);
    }

    // Builds the confirm page with yes/no buttons and shows it
    public final void showConfirm(String bodyText, String yes, String no, String yesUrl, String noUrl, boolean silent)
    {
        // State 4 gives the default labels YES and NO when no labels are passed in.
        this.state = 4;
        this.body = bodyText;
        this.yesUrl = yesUrl;
        this.noUrl = noUrl;

        this.setLabels(yes, no);

        StringBuffer hsb = new StringBuffer();
        hsb.append(this.body);
        // The page is body, a line break, a 30% spacer, then a centered table holding the two
        // button tags with ids confirm_yes and confirm_no.
        hsb.append("<br><space h=\"30%\" /><table align=\"center\"><tr><td w=\"100%\">");
        String head = hsb.toString();

        StringBuffer markup = new StringBuffer();
        markup.append(head);
        markup.append(PageView.makeButtonTag(this.yesLabel, null, "confirm_yes"));
        markup.append("    ");
        markup.append(PageView.makeButtonTag(this.noLabel, null, "confirm_no"));
        markup.append("</td></tr></table><space h=\"10\" />");

        this.setBody(markup.toString());

        this.page.findNext(0);

        // Scrolls up by the whole page height so the view starts at the top of the new page.
        this.page.scrollBy(0, -this.page.getPageHeight());

        // Layout runs after loading, so the height can shrink to fit the page.
        this.layout();

        if (silent)
        {
            // Silent mode closes without resetting labels.
            this.dismiss(false);
        }

        // Closing stays blocked until closeDelay has passed; tick then re-enables it.
        this.setCloseAllowed(false);
    }

    /**
     * Repeats the static initializer and resets the cell sizes to the small values.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("ak");
        cellWidth = 8;
        cellHeight = 4;
        cellGap = 4;
        spinnerSpan = cellWidth * 3 + cellGap * 2;
    }

    public static void staticSuperCleaningRoutine()
    {
        // After this, spinnerSpan stays 0 until a constructor or staticClinitSuperClone sets the
        // sizes again.
        cellWidth = 0;
        cellHeight = 0;
        cellGap = 0;
        spinnerSpan = 0;
    }
}
