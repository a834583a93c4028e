/*
 * Modal message and confirmation dialog built on Fonts: it centres itself on screen, renders HTML
 * content and reports how it was closed through result and pendingAction. showConfirm fills the
 * content with text plus two in-page buttons, shrinks the dialog to fit and blocks closing. tick
 * then polls canClose until the delay since setAllowClose(false) has passed, and turns closing
 * back on. The key and pointer handlers clear result before delegating to Fonts, so any result set
 * during that handling ends the dialog with a return of 2. hideDialog follows the pending row when
 * pendingAction is 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import galaxy.Midlet;
import calrarel.CalraRel;

public final class CloseDialog extends Fonts {
    /**
     * When false, the key handler ignores fire and left soft key as close keys, and tick keeps
     * polling canClose.
     */
    private boolean allowClose;
    public boolean enabled;
    private int spinnerY;
    private int spinnerX;

    /**
     * The spinner advances one frame per 250 ms, so a full four-frame cycle takes about one
     * second.
     */
    private long frameInterval;
    private long closeDelay;
    /**
     * Time at which closing was last turned off; canClose measures closeDelay from here.
     */
    private long blockedSince;
    private long lastFrameTime;
    /**
     * Cycles 0 to 3. Frame 0 fills no cell, and frames 1 to 3 fill the matching cell.
     */
    private int spinnerFrame;
    
    public int visibleLines;
    public int state;
    public int pendingAction;

    /**
     * These sizes are static, so they are shared by all dialogs, and each constructor call to
     * initSizes rewrites them for every instance.
     */
    private static int cellWidth;
    private static int cellHeight;
    private static int cellGap;
    private static int spinnerSpan;
    
    public Object parent;
    public boolean ready;
    public int result;
    public String pattern;

    private boolean pressed;
    private String text;
    public String yesUrl;
    public String noUrl;
    public Fonts content;
    /** The row to follow once the confirmation is answered yes. */
    public Row pending;
    
    private boolean showCloseIcon;
    private String noLabel;
    private String yesLabel;

    static {
        CalraRel.classLoaded("ch");
        cellWidth = 8;
        cellHeight = 4;
        cellGap = 4;
        // With the default sizes the three cells and two gaps span 8*3 + 4*2 = 32 pixels.
        spinnerSpan = cellWidth * 3 + cellGap * 2;
    }

    public CloseDialog(int width, int height,
            Platform platform, KeyMapper2 keyMapper, 
            PointerTracker pointerTracker, CommandBar commandBar) {
        super(platform, keyMapper, pointerTracker);
        spinnerFrame = 0;
        closeDelay = 2000;
        allowClose = true;
        lastFrameTime = 0;
        frameInterval = 250;
        enabled = true;
        showCloseIcon = true;
        this.commandBar = commandBar;
        // height is stored before place runs; layoutDialog later only ever shrinks it to fit the
        // content.
        this.height = height;
        initSizes();
        dirty = true;
        showCloseIcon = Platform.isTouchDevice();
        place(width, height);
        // The icon box is padded beyond the icon, by 10 pixels or by 16 on large screens, to give
        // a bigger tap target than the image itself.
        if (WidgetBase.iconImage != null) {
            int offset = 10;
            if (Platform.isLargeScreen()) {
                offset = 16;
            }
            iconBox.setSize(WidgetBase.iconImage.getWidth() + offset, WidgetBase.iconImage.getHeight() + offset);
        }
        // Set last, so showButtons and showCancelOnly do nothing while the constructor is still
        // running.
        ready = true;
    }

    private static void initSizes() {
        // Only a large touch screen doubles the sizes, giving a span of 16*3 + 8*2 = 64 pixels.
        if (Platform.isLargeScreen() && Platform.isTouchDevice()) {
            cellWidth = 16;
            cellHeight = 8;
            cellGap = 8;
        } else {
            cellWidth = 8;
            cellHeight = 4;
            cellGap = 4;
        }
        spinnerSpan = cellWidth * 3 + cellGap * 2;
    }

    /**
     * Labels are derived from state alone: state 2 gives OK and cancel, state 4 gives yes and no,
     * and any other state clears both.
     */
    public final void updateLabels() {
        if (state == 2) {
            yesLabel = "OK";
            noLabel = Labels.getString(Labels.CANCEL);
        } else if (state == 4) {
            yesLabel = Labels.getString(Labels.YES);
            noLabel = Labels.getString(Labels.NO);
        } else {
            noLabel = null;
            yesLabel = null;
        }
    }

    private void setLabels(String yes, String no) {
        this.yesLabel = yes;
        this.noLabel = no;
        // If either label is null both are replaced, so passing a yes label with a null no label
        // still ends with the two default captions.
        if (this.yesLabel == null || this.noLabel == null) {
            updateLabels();
        }
    }

    private void showCloseButton() {
        showButtons(false);
    }

    public final void showButtons(boolean force) {
        if (!ready) {
            return;
        }
        // A forced call ignores the busy check, but it still needs the dialog to be ready and
        // visible.
        if (!force && Platform.isBusy()) {
            return;
        }
        if (!visible) {
            return;
        }
        Midlet.sout("msgbox.show buttons");
        // In state 4 the answers are buttons inside the page, so the soft key bar is cleared.
        if (state == 4) {
            commandBar.showTexts(null, null);
        } else {
            commandBar.showTexts(yesLabel, noLabel);
        }
    }

    private void showCancelOnly() {
        if (!ready) {
            return;
        }
        if (Platform.isBusy()) {
            return;
        }
        if (state == 4) {
            commandBar.showTexts(null, null);
        } else {
            commandBar.showTexts(null, noLabel);
        }
    }

    public final void showHtml(String html) {
        if (html == null) {
            return;
        }
        try {
            // Locking is lifted only for loadHtml, and the earlier lock state is put back
            // afterwards.
            boolean wasLocked = Platform.isLocked();
            Platform.setLocked(false);
            loadHtml(html);
            Platform.setLocked(wasLocked);
        } catch (Exception e) {
            return;
        }
    }

    public final int paintDialog(Graphics graphics) {
        int color = SkinResources.COLOR_FRAME;
        // The rounded fill covers the upper two thirds of the title band; the plain fill starting
        // 10 pixels lower squares off the bottom corners, so only the top corners stay rounded.
        Rect.fillRoundRect(graphics, this.x, this.top, this.width, SkinResources.getFireHeight() * 2 / 3, 12, 12, color);
        Rect.fillRect(graphics, this.x, this.top + 10, this.width, SkinResources.getFireHeight(), color);

        // When the base paint reports -1, the panel, spinner and icon are skipped and -1 is passed
        // on.
        if (super.paintDialog(graphics) == -1) {
            return -1;
        }

        SkinResources.drawPanel(graphics, this.x, this.top, this.width, height, 0);
        if (state == 3) {
            drawSpinner(graphics);
        }

        if (showCloseIcon) {
            int offset = WidgetBase.getIconOffset();
            int left = this.x + this.width - SkinResources.getFireHeight() / 2 - offset;
            int top = this.top + SkinResources.getFireHeight() / 2 + offset;
            WidgetBase.iconImage.paint(graphics, left, top, 
                    Graphics.HCENTER | Graphics.VCENTER);
        }
        return 0;
    }
    
    private void drawSpinner(Graphics g) {
        // Frames advance on paint calls rather than on a timer, so the spinner moves only while
        // the dialog is being repainted.
        if (System.currentTimeMillis() - lastFrameTime >= frameInterval) {
            spinnerFrame++;
            spinnerFrame %= 4;
            lastFrameTime = System.currentTimeMillis();
        }

        int startX = spinnerX;
        int startY = spinnerY;
        // Cells sit at offsets 0, 12 and 24 with the default sizes, so the last one ends exactly
        // at spinnerX.
        int x = startX - spinnerSpan;
        for (int i = 1; i <= 3; i++) {
            g.setColor(SkinResources.COLOR_TRANSPARENT);
            if (i == spinnerFrame) {
                g.fillRect(x, startY, cellWidth + 1, cellHeight + 1);
            } else {
                g.drawRect(x, startY, cellWidth, cellHeight);
            }
            x += 1 * (cellWidth + cellGap);
        }
    }

    public final void layoutDialog() {
        int height = this.height;
        // Without a browser the current height is kept. With one, for content 100, fire height 30
        // and margin 4 the target is 138, which replaces a height of 200 but never grows a smaller
        // one.
        if (browser != null) {
            int padding = 2 * Fonts.margin;
            height = browser.getContentHeight() + SkinResources.getFireHeight() + padding;
        }
        if (height < this.height) {
            this.height = height;
        }
        // This must run before top is read, because it moves layoutY.
        centerVertically();
        this.top = layoutY;
        layoutY += SkinResources.getFireHeight();
        // The area below the title band holds the content and the vertically centred spinner.
        contentHeight = this.height - SkinResources.getFireHeight();
        if (browser != null) {
            int top = layoutY + Fonts.margin;
            browser.setPosition(top, x, false);
        }
        positionCloseIcon();
        spinnerX = this.x + width - 10;
        spinnerY = layoutY + (contentHeight - cellHeight) / 2;
    }

    public final int centerVertically() {
        int top = layoutY;
        // The dialog is centred horizontally, and vertically around the point given by
        // getCenterY. The return value is how far layoutY moved.
        this.x = (Platform.screenWidth - width) / 2;
        this.layoutY = Platform.getCenterY(this);
        this.layoutY -= height / 2;
        return layoutY - top;
    }

    private void positionCloseIcon() {
        if (!showCloseIcon) {
            return;
        }
        // With a box 10 wider than the icon, the offset is 5, so the box lands 23 pixels in from
        // the right edge and 3 pixels above top.
        int offset = (iconBox.getWidth2() - WidgetBase.iconImage.getWidth()) / 2;
        int left = this.x + width - iconBox.getWidth2() - 2 + offset;
        int top = this.top + 2 - offset;
        iconBox.setPosition(left, top);
    }

    public final void hideButtons() {
        setButtons(false);
    }

    public final int handleKeyEvent() {
        int result = 0;
        int keyPressed;
        // In state 3 the right soft key press is cleared first, so it cannot close the dialog
        // through the check below.
        if (state == 3) {
            if (KeyMapper2.isRightSoftKey(keys.getPressed())) {
                keys.reset();
            }
        }
        if (KeyMapper2.isRightSoftKey(keys.getPressed())) {
            this.result = 4;
            return 2;
        }
        // Both values are reset before delegating, so a result set by a button handler during the
        // base handling, such as setOkAction, is detected right after.
        pendingAction = 1;
        this.result = 0;
        if ((result = super.handleKeyEvent()) == -1) {
            return 0;
        }
        if (this.result != 0) {
            return 2;
        }
        keyPressed = keys.getPressed();
        if (!browser.hasSelectable) {
            result = 0;
        }
        // Fire or left soft key closes the dialog with result 4 only when closing is allowed and
        // the page has no button of its own.
        if (result == 0 && allowClose && browser != null && !browser.hasButton) {
            if (KeyMapper2.isFireMask(keyPressed) || KeyMapper2.isLeftSoftKey(keyPressed)) {
                this.result = 4;
                return 2;
            }
        }
        return result;
    }

    private boolean canClose() {
        if (this.state == 2 || this.state == 4) {
            // Closing is re-enabled only in states 2 and 4, and only once 2000 ms have passed
            // since blockedSince.
            if (System.currentTimeMillis() - blockedSince >= closeDelay) {
                return true;
            }
            return false;
        }
        return false;
    }

    public final void hideDialog() {
        hideDialogWithReset(true);
        // a confirmation answered yes goes on with the row it was asked for
        if (pending != null && pendingAction == 2) {
            // pending is cleared before follow runs, so a later hide will not follow the same row
            // again.
            Row link = pending;
            pending = null;
            link.follow();
        }
    }

    private void hideDialogWithReset(boolean reset) {
        super.hideDialog();
        // A reset restores the default labels from state, which drops any custom captions given to
        // showConfirm.
        if (reset) {
            this.updateLabels();
            if (this.state == 4) {
                this.allowClose = false;
            }
        }
        if (state == 3) {
            showCloseIcon = false;
        }
        // This runs last, so the allowClose value left behind is always enabled; when that is
        // false it also restarts the delay.
        setAllowClose(enabled);
    }

    public final int tick() {
        int result;
        if ((result = super.tick()) == -1) {
            return -1;
        }
        if (!this.allowClose) {
            // This polls canClose on every tick until it reports true, and then shows the close
            // button once.
            this.allowClose = canClose();
            if (this.allowClose) {
                Midlet.sout("allowClose.show cancel");
                showCloseButton();
            }
        }
        result = 0;
        if (this.pressed) {
            result = 1;
        }
        return result;
    }

    /**
     * The chain is walked while each parent is a CloseDialog. The last one reached is returned, or
     * null if the direct parent is not a CloseDialog; this dialog itself is never returned.
     */
    public final CloseDialog getRootDialog() {
        CloseDialog current = null;
        Object next = this.parent;
        while (next != null && next instanceof CloseDialog) {
            current = (CloseDialog)next;
            next = current.parent;
        }
        return current;
    }

    public final void setAllowClose(boolean value) {
        Midlet.sout(new StringBuffer().append("fnSetAllowClose, value = ").append(value).toString());
        this.allowClose = value;
        if (this.allowClose) {
            showCloseButton();
        } else {
            showCancelOnly();
            // The timestamp is taken after the buttons change, and canClose counts the close delay
            // from it.
            this.blockedSince = System.currentTimeMillis();
        }
    }

    public final int handlePointer() {
        int x = pointerTracker.currentX;
        int y = pointerTracker.currentY;
        if (showCloseIcon && pointerTracker.isReleased()) {
            if (iconBox.containsPoint(x, y)) {
                pointerTracker.reset();
                // tapping the close icon acts as a soft key press
                keys.setPressed(262144);
                return 1;
            }
        }
        // Touches outside the dialog are not forwarded, except on the soft key labels, but they are
        // still consumed below. As with a key, a result set meanwhile closes the dialog.
        if (hitTest(x, y) || commandBar.hitTest(x, y) >= 0) {
            // As in the key handler, result is cleared first so that a result set by the forwarded
            // touch can be detected.
            pendingAction = 1;
            this.result = 0;
            if (super.handlePointer() == 1 && keys.getPressed() != 0) {
                return 1;
            }
            if (this.result != 0) {
                return 2;
            }
        }
        // A release anywhere else is consumed, so it does not carry over to the next event.
        if (pointerTracker.isReleased()) {
            pointerTracker.reset();
        }
        return 0;
    }

    private boolean hitTest(int x, int y) {
        return Rect.containsPoint(this.x, this.top, width, height, x, y);
    }

    public final boolean isPositive() {
        // Result 4, set by the close paths and by both action setters, counts as positive and also
        // as negative.
        if (result == 2 || result == 4) {
            return true;
        }
        return false;
    }

    public final boolean isNegative() {
        if (result == 3 || result == 4) {
            return true;
        }
        return false;
    }

    public final void showText(String text) {
        if (text == null) {
            return;
        }
        String textToShow = TextWrapper.normalize(text);
        // The wrap width leaves 10 pixels plus the icon box width, so the text does not run under
        // the close icon.
        TextRenderer.wrapText(textToShow, width - 10 - iconBox.getWidth2(), 1, 3);
    }

    public final boolean matchesPattern(String value) {
        return StringUtil.sameText(pattern, value);
    }

    /**
     * state is set to 4 before setLabels, so a null yes or no label falls back to the yes and no
     * labels used as the button captions.
     */
    public final void showConfirm(String text, String yes, String no, String yesUrl, String noUrl, boolean silent) {
        state = 4;
        this.text = text;
        this.yesUrl = yesUrl;
        this.noUrl = noUrl;
        setLabels(yes, no);
        // The markup is the text, a spacer, and a centred table holding the yes and no buttons,
        // separated by four spaces.
        String str = "<br><space h=\"30%\" /><table align=\"center\"><tr><td w=\"100%\">";
        str = new StringBuffer().append(this.text).append(str).toString();
        str = new StringBuffer().append(str).append(BrowserPage.buildButtonTag(this.yesLabel, null, "confirm_yes")).toString();
        str = new StringBuffer().append(str).append("    ").append(BrowserPage.buildButtonTag(this.noLabel, null, "confirm_no")).toString();
        showHtml(new StringBuffer().append(str).append("</td></tr></table><space h=\"10\" />").toString());
        browser.focusNext(0);
        // Scrolling back by the whole content height puts the view at the top of the new content.
        browser.scrollBy(0, -browser.getContentHeight());
        layoutDialog();
        if (silent) {
            // A silent confirm is hidden without resetting labels, so the custom captions survive.
            hideDialogWithReset(false);
        }
        // This comes last so that blockedSince starts the 2000 ms delay. tick polls
        // canClose and turns closing back on once the delay has passed.
        setAllowClose(false);
    }

    public final void setOkAction() {
        // With pendingAction 2, hideDialog goes on to follow the pending row.
        pendingAction = 2;
        result = 4;
    }

    public final void setCancelAction() {
        pendingAction = 1;
        result = 4;
    }

    /**
     * Restores the default small sizes from the static initialiser, whatever the screen; initSizes
     * must run again for large touch sizes.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ch");
        cellWidth = 8;
        cellHeight = 4;
        cellGap = 4;
        spinnerSpan = cellWidth * 3 + cellGap * 2;
    }

    public static void staticSuperCleaningRoutine() {
        // After this the spinner has zero-sized cells and a span of 0 until the sizes are set
        // again.
        cellWidth = 0;
        cellHeight = 0;
        cellGap = 0;
        spinnerSpan = 0;
    }
}
