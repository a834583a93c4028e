package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import galaxy.Midlet;
import calrarel.CalraRel;

/**
 * A window that holds a page (family A): a title strip of barHeight on top, the page below it and
 * the command bar along the bottom. Keys and taps go to the page; following a link downloads the
 * next page, and the window goes back through the pages it came by. CloseDialog is the same window
 * shown as a box over another one.
 */
public class Fonts implements ActionHandler {
    /** Height of the title strip, the same as a dialog's header. */
    public static int barHeight;
    /** Space kept between the window's edge and its page. */
    public static int margin;

    public final Platform platform;
    public final KeyMapper2 keys;
    public final PointerTracker pointerTracker;
    public CommandBar commandBar;
    public BrowserPage browser;
    public DropdownList dropdown;
    public int x;
    public int top;
    public int layoutY;
    public int width;
    public int height;
    public int contentHeight;
    /** The close icon's tap area; a tap there is the right soft key. */
    public Rect iconBox;
    /** Set when the window has no close icon, so the scroll bar may start at the top. */
    public boolean hideCloseIcon;
    public boolean visible;
    public boolean dirty;
    /** -1 after a tap that hit nothing, 0 after one that moved the focus, 1 after a second tap. */
    public int focusState;
    /** Set when a link is followed only on the second tap. */
    public boolean focusLocked;
    /**
     * Addresses of the pages left by following links, the newest last.
     */
    private Vector history;
    private String loadedUrl;
    /**
     * Non-null while a page is being fetched. Further loads are refused, and following the focused
     * item is held back until tick takes the result.
     */
    private DownloadTask loader;
    /**
     * Spinner box over the window during a remembered load; tick closes it.
     */
    private CloseDialog busy;
    private boolean dragging;
    private int dragX;
    private int dragY;

    static {
        CalraRel.classLoaded("bz");
        margin = 2;
    }

    public Fonts(Platform platform, KeyMapper2 keys, PointerTracker pointerTracker) {
        this.platform = platform;
        this.keys = keys;
        this.pointerTracker = pointerTracker;
        this.iconBox = new Rect();
        this.history = new Vector();
        this.dropdown = new DropdownList(this);
        // barHeight is shared by every window and read from the skin once;
        // staticSuperCleaningRoutine sets it back to 0 so that it is read again.
        if (barHeight == 0) {
            barHeight = SkinResources.getFireHeight();
        }
        this.visible = true;
    }

    /**
     * Gives the window its size; a full window then takes the whole width from the left edge and
     * its page starts below the title strip.
     */
    public final void place(int width, int height) {
        this.width = width;
        this.height = height;
        this.contentHeight = height - barHeight;
        if (WidgetBase.iconImage != null) {
            // The tap area is 10 px larger than the icon, 5 on each side: a 16 x 16 icon gets a 26
            // x 26 area.
            this.iconBox.setSize(WidgetBase.iconImage.getWidth() + 10, WidgetBase.iconImage.getHeight() + 10);
        }
        // The tap area sits in the window's top right corner, inside the title strip.
        this.iconBox.setPosition(this.x + width - this.iconBox.getWidth2(), this.top);
        if (this.browser != null) {
            this.browser.setPosition(this.layoutY, this.x, true);
        }
        this.dirty = true;
    }

    /** The text fonts of the pages, by number. */
    public static TextWrapper getFont(int index) {
        return TextRenderer.getWrapper(index);
    }

    /**
     * Gives an image row its picture: at once when the store holds it, otherwise the page asks for
     * it once it scrolls into view ('+' marks an image to be kept).
     */
    public static void attachImage(Row img, BrowserPage page, boolean store) {
        ListItem2 picture = ImageManager.getImageEntryByName(img.sourcePath, true, false);
        if (picture != null) {
            img.setPicture(picture);
        } else {
            // Requested later, when the page scrolls to the image; "+" is put before the path so
            // the row is kept in the store.
            page.pendingImageUrls.addElement(store ? "+" + img.sourcePath : img.sourcePath);
        }
    }

    /** Width the page may use: the window less its margins and the scroll bar. */
    public final int getWidth() {
        // Example: a 240 px window with margin 2 and a 6 px thumb leaves 240 - 4 - 6 = 230 px.
        return this.width - 2 * margin - ScrollBar2.getThumbWidth();
    }

    public final boolean isBusy() {
        return this.loader != null;
    }

    public final void requestRepaint() {
        this.dirty = true;
    }

    /**
     * Lays out a page given as markup and shows it; a page without a body tag gets one. A page
     * that fails its parser's checks throws before it replaces the page shown.
     */
    public final void loadHtml(String html) {
        BrowserPage page = new BrowserPage(this);
        // loadPage runs before any field changes, so markup that throws leaves the old page, its
        // dropdown and its focus untouched.
        page.loadPage(HtmlParser2.wrapBody(html), this.loadedUrl);
        if (this.browser != null) {
            // The page being replaced gets the same call as the page of a window that hides.
            this.browser.startRefresh();
        }
        this.browser = page;
        this.dropdown.close();
        this.focusState = 0;
        setButtons(true);
        this.dirty = true;
    }

    /**
     * Requests a page. With remember, the page shown now is kept so that the window can go back to
     * it and a spinner box shows while the page loads; a refresh passes false.
     */
    public final void loadUrl(String url, boolean remember) {
        // A second load while one runs is dropped, not queued.
        if (url == null || this.loader != null) {
            return;
        }
        // Only a remembered load adds to the history, so going back and refreshing do not push the
        // page again.
        if (remember && this.browser != null && this.browser.currentUrl != null) {
            this.history.addElement(this.browser.currentUrl);
        }
        if (remember) {
            // The box opens before the fetch starts, so it covers the window until tick closes it.
            this.busy = Platform.openDialog(this);
            this.busy.state = 3;
            this.busy.updateLabels();
            this.busy.showHtml("<br>");
            this.busy.layoutDialog();
            this.busy.showButtons(true);
        }
        // a link without a scheme is taken relative to the page shown, or to the start page
        if (url.indexOf("://") < 0) {
            String base = this.browser != null && this.browser.currentUrl != null ? this.browser.currentUrl : Platform.START_PAGE;
            if (base.indexOf('?') >= 0) {
                base = base.substring(0, base.indexOf('?'));
            }
            url = base.substring(0, base.lastIndexOf('/') + 1) + url;
        }
        this.loadedUrl = url;
        // the page is fetched fresh on a thread of the downloader; the tick lays it out
        this.loader = new DownloadTask();
        this.loader.url = url;
        // Pages are always requested fresh, never from a proxy's cache.
        this.loader.noCache = true;
        this.loader.start(true);
    }

    /**
     * Follows a link: its #name# marks are filled from the page's hlink values and then from
     * values, the name and value pairs of the page's form items.
     */
    public final void navigate(String url, String[] values) {
        if (url == null) {
            return;
        }
        if (this.browser != null) {
            // The page's own substitutes are filled first; values only fill the marks that remain.
            url = this.browser.substituteValues(url);
        }
        // Values come in name, value pairs; a trailing name without its value is ignored and a
        // null value becomes "". Example: {"q", "cat"} turns "s?x=#q#" into "s?x=cat".
        for (int i = 0; values != null && i + 1 < values.length; i += 2) {
            url = StringUtil.replaceAll(url, "#" + values[i] + "#", values[i + 1] == null ? "" : values[i + 1]);
        }
        loadUrl(url, true);
    }

    /**
     * Acts on a followed link: the dialog answers confirm_yes and confirm_no, back and close leave
     * the page, a button's cmd that names a command of the controller runs it, and any other link
     * is loaded with the values of the page's form.
     */
    public final void follow(String url, String action, Row link) {
        // An answer outside a box does nothing.
        if ("confirm_yes".equals(action) || "confirm_no".equals(action)) {
            if (this instanceof CloseDialog) {
                if (action.equals("confirm_yes")) {
                    ((CloseDialog) this).setOkAction();
                } else {
                    ((CloseDialog) this).setCancelAction();
                }
            }
            return;
        }
        if (this instanceof CloseDialog && ((CloseDialog) this).parent instanceof Fonts) {
            // a link in a box is followed by the window below it, and the box closes
            Fonts below = (Fonts) ((CloseDialog) this).parent;
            // The box closes before the window below acts on the link.
            Platform.close(this);
            below.follow(url, action, link);
            return;
        }
        if ("back".equals(action) || "close".equals(action)) {
            goBack();
            return;
        }
        // True when the controller took the action as its own command; then nothing is loaded.
        if (this.platform.runCommand(action, url, this)) {
            return;
        }
        navigate(url, collectValues(link));
    }

    /**
     * The name and value of each form item of the page; of the buttons only the one followed
     * gives its own.
     */
    private String[] collectValues(Row button) {
        Vector pairs = new Vector();
        // The pairs are name then value, the layout navigate expects. Items without a title send
        // nothing.
        for (int i = 0; i < this.browser.pageItems.size(); i++) {
            TextSource item = (TextSource) this.browser.pageItems.elementAt(i);
            // Each page item is used both as a TextSource and as a LayoutGroup.
            if (item.getTitle() != null && (!Row.isButton((LayoutGroup) item) || item == button)) {
                pairs.addElement(item.getTitle());
                pairs.addElement(item.getValue());
            }
        }
        String[] values = new String[pairs.size()];
        pairs.copyInto(values);
        return values;
    }

    /** Goes back to the page before, or closes the window when there is none. */
    public final void goBack() {
        if (!this.history.isEmpty()) {
            String url = (String) this.history.lastElement();
            this.history.removeElementAt(this.history.size() - 1);
            // Loaded without remember, so going back does not add the page left to the history.
            loadUrl(url, false);
        } else {
            Platform.close(this);
        }
    }

    /** Shows a text in a message box over this window. */
    public final void showMessage(String text) {
        CloseDialog box = Platform.openDialog(this);
        box.state = 2;
        box.updateLabels();
        box.showHtml(text);
        box.layoutDialog();
        box.showButtons(true);
    }

    /**
     * Shows a list of choices in a box over this window: items holds the choices separated by
     * '|', and each follows action with "#value#" replaced by the choice.
     */
    public final void showList(String title, String items, String action) {
        // With items null the box shows only the title. Example: items "a|b" and action
        // "go?c=#value#" give links "go?c=a" and "go?c=b".
        String[] labels = items != null ? StringUtil.split(items, '|') : new String[0];
        StringBuffer page = new StringBuffer();
        if (title != null) {
            page.append("<p font=\"1\">").append(title).append("</p><br>");
        }
        for (int i = 0; i < labels.length; i++) {
            page.append("<a");
            if (action != null) {
                page.append(" href=\"").append(StringUtil.replaceAll(action, "#value#", labels[i])).append("\"");
            }
            page.append(">").append(labels[i]).append("</a><br>");
        }
        CloseDialog box = Platform.openDialog(this);
        box.state = 2;
        box.updateLabels();
        box.showHtml(page.toString());
        box.layoutDialog();
        box.showButtons(true);
    }

    /**
     * Asks before a row is followed: the row is followed when the box is answered yes. The labels
     * default to the box's yes and no.
     */
    public final void confirm(String text, String yes, String no, Row link) {
        CloseDialog box = Platform.openDialog(this);
        // The box keeps the row so that it can be followed after the answer.
        box.pending = link;
        box.showConfirm(text, yes, no, null, null, false);
    }

    /**
     * Keeps a snapshot taken for this window in the image store as folder/name.format, where a
     * page's image of that source finds it (an earlier entry of that source, such as a failed
     * download, is dropped from the memory cache), and shows the page again.
     */
    public final void onSnapshot(String name, String folder, String format, byte[] data) {
        if (data == null) {
            return;
        }
        RmsStore.saveImage(folder + "/" + name + "." + format, data);
        // The entry under that name leaves the memory cache, so the next lookup finds the image
        // just saved in the store.
        ImageManager.removeImage(folder + "/" + name + "." + format);
        if (this.browser != null) {
            // Reloaded without remember: the history does not change.
            loadUrl(this.browser.currentUrl, false);
        }
    }

    /** The text edited in the input box comes back here and is put into the focused field. */
    public final void handle(String text, int action, int requestId) {
        // Only action 1 puts the text into the page; any other leaves the field as it was.
        if (action == 1 && this.browser != null) {
            this.browser.setInputText(text);
            this.dirty = true;
        }
    }

    /** Shows the labels for the focused item, or a box's own labels, or clears them. */
    public final void setButtons(boolean show) {
        // only the screen on top shows its labels
        if (this.commandBar == null || !this.visible || Platform.topScreen() != this) {
            return;
        }
        if (show && this instanceof CloseDialog) {
            ((CloseDialog) this).showButtons(false);
            return;
        }
        if (!show) {
            this.commandBar.showTexts(null, null);
            return;
        }
        // The right label always comes from set 17. The left one appears only when no page is
        // loading and the page reports a focus type of 0 or more.
        String[] right = CommandBar.getButtonLabels(17);
        String left = null;
        if (this.loader == null && this.browser != null) {
            int type = this.browser.getFocusType();
            if (type >= 0) {
                left = CommandBar.getButtonLabels(type)[0];
            }
        }
        this.commandBar.showTexts(left, right[1]);
    }

    /** Paints the whole window: title strip, page and command bar. */
    public void paint(Graphics g) {
        Rect.fillRect(g, this.x, this.top, this.width, barHeight, SkinResources.COLOR_FRAME);
        if (!this.hideCloseIcon && WidgetBase.iconImage != null) {
            WidgetBase.iconImage.paint(g, this.iconBox.getX() + this.iconBox.getWidth2() / 2, this.iconBox.getY() + this.iconBox.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        paintDialog(g);
        if (this.commandBar != null) {
            this.commandBar.paint(g);
        }
    }

    /** Paints the page with its scroll bars and an open drop-down list; -1 when hidden. */
    public int paintDialog(Graphics g) {
        // Cleared first, so a hidden window also counts as painted.
        this.dirty = false;
        if (!this.visible || this.browser == null) {
            return -1;
        }
        // the page lies on white, as a group's own fill is by default
        Rect.fillRect(g, this.x, this.browser.viewport.getY(), this.width, this.browser.viewport.getHeight(), 16777215);
        this.browser.paint(g);
        // the scroll bars lie beside the page, outside the clip of its frame
        g.setClip(0, 0, Platform.screenWidth, Platform.screenHeight);
        this.browser.paintScrollbars(g);
        this.dropdown.paint(g);
        return 0;
    }

    /**
     * Handles the key just pressed. Returns -1 when the window takes no keys, 2 when it is to
     * close, 1 when the key moved or followed something and 0 otherwise.
     */
    public int handleKeyEvent() {
        if (!this.visible || this.browser == null) {
            return -1;
        }
        // Every key marks the window for repainting, even one it does not handle.
        int key = this.keys.getPressed();
        this.dirty = true;
        // An open drop-down list takes every key and reports 1, so the page does not move under
        // it.
        if (this.dropdown.active) {
            if (key == 4096 || key == 4) {
                this.dropdown.selectPrevious();
            } else if (key == 8192 || key == 256) {
                this.dropdown.selectNext();
            } else if (KeyMapper2.isFireMask(key) || KeyMapper2.isLeftSoftKey(key)) {
                this.dropdown.confirm();
            } else if (KeyMapper2.isRightSoftKey(key)) {
                this.dropdown.close();
            }
            return 1;
        }
        // The scroll step is one line of font 0.
        int step = Fonts.getFont(0).getLineHeight();
        int result = 0;
        if (KeyMapper2.isFireMask(key) || KeyMapper2.isLeftSoftKey(key)) {
            // Fire is ignored while a page loads; the result stays 0.
            if (this.loader == null && this.browser.activateSelected(false)) {
                result = 1;
            }
        } else if (key == 4096 || key == 4) {
            this.browser.focusPrevious(step);
            result = 1;
        } else if (key == 8192 || key == 256) {
            this.browser.focusNext(step);
            result = 1;
        } else if (KeyMapper2.isLeftMask(key)) {
            this.browser.scrollBy(-step, 0);
            result = 1;
        } else if (KeyMapper2.isRightMask(key)) {
            this.browser.scrollBy(step, 0);
            result = 1;
        } else if (key == 2) {
            this.browser.scrollToTop();
            result = 1;
        } else if (key == 8) {
            this.browser.scrollUpPage();
            result = 1;
        } else if (key == 512) {
            this.browser.scrollDownPage();
            result = 1;
        } else if (key == 128) {
            this.browser.scrollToBottom();
            result = 1;
        } else if (KeyMapper2.isRightSoftKey(key) && !(this instanceof CloseDialog)) {
            goBack();
            result = 1;
        }
        // Labels are brought up to date after every key, since the focus may have moved.
        setButtons(true);
        return result;
    }

    /**
     * Handles the pointer: a tap on the command bar is its soft key, a tap on the close icon the
     * right soft key, a press focuses what is under it, a drag scrolls the page and a release
     * without a drag follows the focused item.
     */
    public int handlePointer() {
        if (!this.visible || this.browser == null) {
            return -1;
        }
        int px = this.pointerTracker.currentX;
        int py = this.pointerTracker.currentY;
        this.dirty = true;
        // A new press restarts the drag from the pressed point.
        if (this.pointerTracker.wasTapped()) {
            this.dragging = false;
            this.dragX = px;
            this.dragY = py;
            if (this.dropdown.active) {
                this.dropdown.dragTo(px, py);
                return 1;
            }
            this.browser.selectAt(px, py);
            return 1;
        }
        if (this.pointerTracker.moved && !this.dropdown.active) {
            int dx = px - this.dragX;
            int dy = py - this.dragY;
            // a move of a few pixels is still a tap
            if (this.dragging || dx * dx + dy * dy > 64) {
                this.dragging = true;
                // The page moves against the finger: dragging up scrolls the page down.
                this.browser.handleDrag(-dx, -dy, true);
                // The origin follows the pointer, so each move scrolls only by its own distance.
                this.dragX = px;
                this.dragY = py;
            }
            return 1;
        }
        if (this.pointerTracker.isReleased()) {
            this.pointerTracker.reset();
            int hit = this.commandBar != null ? this.commandBar.hitTest(px, py) : -1;
            // The close icon counts only when it is shown.
            if (hit >= 0 || !this.hideCloseIcon && this.iconBox.containsPoint(px, py)) {
                // the key is handled right after, as if it had been pressed
                this.keys.setPressed(hit == 0 ? 131072 : 262144);
                return 1;
            }
            if (this.dropdown.active) {
                if (this.dropdown.isPointInside(px, py)) {
                    this.dropdown.handleRelease();
                } else {
                    this.dropdown.close();
                }
                return 1;
            }
            // A release that ends a drag, or comes while a page loads, follows nothing.
            if (!this.dragging && this.loader == null && this.browser.activateSelected(true)) {
                setButtons(true);
                return 1;
            }
            setButtons(true);
        }
        return 0;
    }

    /** Hides the window as it closes; its refresh stops. */
    public void hideDialog() {
        this.visible = false;
        this.dropdown.close();
        if (this.browser != null) {
            this.browser.startRefresh();
        }
    }

    /**
     * The window is on top again after the box over it has closed: its labels come back and its
     * refresh, paused while it was covered, goes on.
     */
    public final void showDialog() {
        if (this.browser != null) {
            this.browser.stopRefresh();
        }
        setButtons(true);
        this.dirty = true;
    }

    /**
     * The window's tick: a fetched page is laid out, images and animations are polled. Returns -1
     * when hidden, otherwise 0.
     */
    public int tick() {
        if (!this.visible) {
            return -1;
        }
        if (this.loader != null && this.loader.finished) {
            // Data is taken before the loader is cleared. A failed fetch gives null, new String
            // then throws, and the catch below keeps the page shown.
            byte[] data = this.loader.takeData();
            this.loader = null;
            if (this.busy != null) {
                Platform.close(this.busy);
                this.busy = null;
            }
            // a page that does not arrive or fails its checks leaves the page shown as it is
            try {
                loadHtml(new String(data, "UTF-8"));
            } catch (Exception e) {
                Midlet.sout("page not shown: " + this.loadedUrl + ", " + e.toString());
            }
        }
        if (this.browser != null && this.browser.pollUpdates()) {
            this.dirty = true;
        }
        return 0;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bz");
        margin = 2;
    }

    public static void staticSuperCleaningRoutine() {
        // Back to 0, so the next window reads barHeight from the skin again.
        barHeight = 0;
        margin = 0;
    }
}
