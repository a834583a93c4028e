package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * A piece of a page that can be acted on: link text, a hint, a list, a button, an image (still or
 * animated) or, through FormField, a person. rowType tells the action: 0 none, 1 hint, 2 link,
 * 3 list; a person starts at 6 until an action is set.
 */
public class Row extends WrappedTextItem implements TextSource {
    public int rowType;
    public String rowLabel;
    public String url;
    public String action;
    public String sourcePath;
    public String groupId;
    public boolean framed;
    private String listTitle;
    private String listItems;
    private String listActions;
    private String confirmText;
    private String confirmYes;
    private String confirmNo;
    private String buttonName;
    private String buttonParam;
    private String phone;
    private String smsCode;
    private String smsExtra;
    private ListItem2 picture;
    private Image shownImage;
    private int imageWidth;
    private int imageHeight;
    private int[] frameSeq;
    private int[] frameDelays;
    private int frame;
    private long frameTime;
    private boolean selected;
    private int plainDecoration;

    static {
        // The static initializer and staticClinitSuperClone make the same call.
        CalraRel.classLoaded("by");
    }

    /**
     * A button: its label is value; name and param go with the form when it is followed, and a
     * phone number makes it send the code, with sms_extra after it, as an SMS first.
     */
    public Row(String name, String value, String href, String action, String param, String cmd, String phone, String code, String smsExtra, Fonts fonts) {
        super(value, 0, fonts);
        this.buttonName = name;
        this.buttonParam = param;
        // This must be set before setLink runs, because setLink checks framed. That check makes
        // every button a link (rowType 2) even when it has no href and no action.
        this.framed = true;
        this.phone = phone;
        this.smsCode = code;
        this.smsExtra = smsExtra;
        // A button acts even without a URL, e.g. the confirm_yes and confirm_no buttons of a
        // dialog, and a cmd stands for the action when none is given.
        setLink(href, action != null ? action : cmd);
        this.setVerticalAlign(1);
    }

    /** Text that shows a hint when followed. */
    public Row(String text, String hint, Fonts fonts) {
        super(text, 0, fonts);
        setHint(hint);
    }

    /** Text that offers a list of choices when followed. */
    public Row(String text, String title, String items, String actions, Fonts fonts) {
        super(text, 0, fonts);
        setList(title, items, actions);
    }

    /** Link text; with no href it is plain text and is not focused. */
    public Row(String text, String href, String action, Fonts fonts) {
        super(text, 0, fonts);
        setLink(href, action);
    }

    /** A still image; a zero size takes the image's own. */
    public Row(int w, int h, String src, Fonts fonts) {
        super((String) null, 0, fonts);
        this.imageWidth = w;
        this.imageHeight = h;
        this.sourcePath = src;
    }

    /**
     * An animated image: src is a strip of frames each w wide, framesSeq lists the frames to show
     * ("0,1,2,1") and framesDelay the time of each in milliseconds (one value for all, or one per
     * step). It is requested at once, and kept in the store when store is set.
     */
    public Row(int w, int h, String src, String framesDelay, String framesSeq, boolean store, Fonts fonts) {
        this(w, h, src, fonts);
        // A null framesSeq leaves frameSeq null, and then paint always shows the strip from its
        // left edge. For example, "0,1,2,1" gives {0, 1, 2, 1}.
        this.frameSeq = parseInts(framesSeq);
        // A single value such as "150" is used for every step, because isDirty falls back to the
        // first delay.
        this.frameDelays = parseInts(framesDelay);
        if (src != null) {
            this.picture = store ? ImageManager.getImageEntryByName(src, true, true) : ImageManager.requestImage(src, fonts);
        }
    }

    /** A row without text, as FormField draws itself. */
    public Row(Fonts fonts, int rowType) {
        super((String) null, 0, fonts);
        this.rowType = rowType;
    }

    /** The rest of a wrapped piece, acting like the piece it was cut from. */
    public Row(Row source, String text) {
        // sourcePath and the button, phone and SMS fields are not copied. The rest is therefore
        // always a text piece.
        super(source, text);
        this.rowType = source.rowType;
        this.rowLabel = source.rowLabel;
        this.url = source.url;
        this.action = source.action;
        this.groupId = source.groupId;
        this.framed = source.framed;
        this.listTitle = source.listTitle;
        this.listItems = source.listItems;
        this.listActions = source.listActions;
        this.confirmText = source.confirmText;
        this.confirmYes = source.confirmYes;
        this.confirmNo = source.confirmNo;
        // The rest starts deselected with the plain decoration, even when its source is focused.
        this.decoration = source.plainDecoration;
        this.plainDecoration = source.plainDecoration;
    }

    /**
     * Null gives null, and each field goes through StringUtil.parseInt. So "" gives {0}, and "1,x"
     * gives {1, 0}.
     */
    private static int[] parseInts(String list) {
        if (list == null) {
            return null;
        }
        String[] parts = StringUtil.split(list, ',');
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            values[i] = StringUtil.parseInt(parts[i].trim());
        }
        return values;
    }

    /**
     * While the row is focused, the visible decoration stays the focus frame. The new plain value
     * takes effect on deselect.
     */
    private void setDecoration(int decoration) {
        this.plainDecoration = decoration;
        if (!this.selected) {
            this.decoration = decoration;
        }
    }

    public final void setHint(String hint) {
        this.rowLabel = hint;
        this.rowType = 1;
        // hints are marked with a dotted line
        setDecoration(-1);
    }

    public final void setLink(String href, String action) {
        this.url = href;
        this.action = action;
        // When there is no href, no action and no frame, the row keeps its current rowType and
        // decoration. Plain text therefore stays 0 and is skipped by focus.
        if (href != null || action != null || this.framed) {
            this.rowType = 2;
            // A button gets 0 because paint draws its box; other links get 1.
            setDecoration(this.framed ? 0 : 1);
        }
    }

    public final void setList(String title, String items, String actions) {
        this.listTitle = title;
        this.listItems = items;
        this.listActions = actions;
        this.rowType = 3;
        setDecoration(1);
    }

    /**
     * This does not change rowType. Only activate reads confirmText, so follow acts without
     * asking.
     */
    public final void setConfirm(String text, String yes, String no) {
        this.confirmText = text;
        this.confirmYes = yes;
        this.confirmNo = no;
    }

    public final boolean hasUrl() {
        return this.url != null;
    }

    /** An image row, found by its source when the image arrives. */
    public static boolean isImage(LayoutGroup item) {
        return item instanceof Row && ((Row) item).sourcePath != null;
    }

    /** A row with nothing to do when followed, so focus passes it by. */
    public static boolean isSkipped(LayoutGroup item) {
        // For any Row this is the exact opposite of isActivatable. Anything that is not a Row
        // fails both tests.
        return item instanceof Row && ((Row) item).rowType == 0;
    }

    public static boolean isActivatable(LayoutGroup item) {
        return item instanceof Row && ((Row) item).rowType != 0;
    }

    /** A row that offers a list. */
    public static boolean isList(LayoutGroup item) {
        return item instanceof Row && ((Row) item).rowType == 3;
    }

    /** A row with a link; lines holding one get a gap for the finger. */
    public static boolean hasLink(LayoutGroup item) {
        return item instanceof Row && ((Row) item).rowType == 2;
    }

    /** A text piece that wraps like plain text; buttons, images and persons do not. */
    public static boolean isWrapping(LayoutGroup item) {
        // FormField is tested separately so that it never wraps, even with no source and no frame.
        return item instanceof Row && ((Row) item).sourcePath == null && !((Row) item).framed && !(item instanceof FormField);
    }

    /** A button, drawn in a box with its label centred. */
    public static boolean isButton(LayoutGroup item) {
        return item instanceof Row && ((Row) item).framed;
    }

    /**
     * A framed button keeps its decoration, and paint draws the focus box around it instead.
     */
    public void select() {
        this.selected = true;
        // a button's frame goes round its box (paint), so it takes no line frame
        if (!this.framed) {
            this.decoration = -2;
        }
    }

    public void deselect() {
        this.selected = false;
        // This always restores the plain value, even if setDecoration ran while the row was
        // focused.
        this.decoration = this.plainDecoration;
    }

    public final void onSelect() {
        select();
    }

    public final void onClear() {
        deselect();
    }

    public final void onRefresh() {
        // A refresh follows the row, and it asks for confirmation first if confirmText is set.
        activate();
    }

    public String getTitle() {
        return this.buttonName;
    }

    public String getValue() {
        return this.buttonParam;
    }

    /**
     * Follows the row: a confirmation is asked first, and the window then acts on the hint, list
     * or link.
     */
    public void activate() {
        if (this.confirmText != null) {
            // The row itself is passed along so that the window can call follow on it once the
            // answer is yes.
            this.host.confirm(this.confirmText, this.confirmYes, this.confirmNo, this);
        } else {
            follow();
        }
    }

    /** Acts without asking; the window calls it once a confirmation is answered yes. */
    public final void follow() {
        // Rows of type 0 and 6 do nothing here.
        if (this.rowType == 1) {
            this.host.showMessage(this.rowLabel);
        } else if (this.rowType == 3) {
            this.host.showList(this.listTitle, this.listItems, this.listActions);
        } else if (this.rowType == 2) {
            if (this.phone != null && this.smsCode != null) {
                // The message is the code alone, or the code, a space and the extra. For example,
                // "ABC" and "7" give "ABC 7". After this the link is followed in either case.
                new SmsSender(this.phone, this.smsExtra == null ? this.smsCode : this.smsCode + " " + this.smsExtra, this.text).start();
            }
            this.host.follow(this.url, this.action, this);
        }
    }

    public void layout(int x, int y, int width) {
        if (this.sourcePath == null) {
            super.layout(x, y, width);
            return;
        }
        // An image row is never split across lines.
        this.splitPending = false;
        this.bounds.setPosition(x, y);
        int w = this.imageWidth;
        int h = this.imageHeight;
        if (this.picture != null && this.picture.image != null) {
            // an unsized image takes the size of its picture, one frame wide when animated
            if (w <= 0) {
                w = this.picture.getWidth();
            }
            if (h <= 0) {
                h = this.picture.getHeight();
            }
        }
        // Before its picture arrives, an unsized image is laid out at its given width and height,
        // which is 0 if none was given.
        this.bounds.setSize(w, h);
    }

    public void paint(Graphics g) {
        if (this.sourcePath == null) {
            if (this.framed) {
                Rect.drawBevel(g, this.bounds, SkinResources.COLOR_DARK_GRAY, SkinResources.COLOR_MID_GRAY);
                if (this.selected) {
                    // The focus box lies one pixel outside the button box.
                    Rect.drawRect(g, this.bounds.getX() - 1, this.bounds.getY() - 1, this.bounds.getWidth2() + 1, this.bounds.getHeight() + 1, SkinResources.COLOR_TRANSPARENT);
                }
            }
            super.paint(g);
            return;
        }
        int x = this.bounds.getX();
        int y = this.bounds.getY();
        int w = this.bounds.getWidth2();
        int h = this.bounds.getHeight();
        if (this.picture != null && this.picture.image != null) {
            // This records which image was drawn, so that isDirty can tell when the store hands
            // out a different one.
            this.shownImage = this.picture.image;
            int offset = 0;
            if (this.frameSeq != null && this.frameSeq.length > 0) {
                // This shifts the strip left by one frame width per frame index. For example,
                // frame 2 of 16-pixel frames gives an offset of 32, and the clip shows only that
                // frame.
                offset = this.frameSeq[this.frame] * w;
            }
            // The clip is saved and restored here so that later items are not cut to this image.
            StringUtil.saveClip(g);
            g.clipRect(x, y, w, h);
            g.drawImage(this.shownImage, x - offset, y, Graphics.TOP | Graphics.LEFT);
            StringUtil.restoreClip(g);
        } else {
            // the placeholder until the image arrives
            Rect.drawRect(g, x, y, w - 1, h - 1, SkinResources.COLOR_MID_GRAY);
        }
        if (this.selected) {
            Rect.drawRect(g, x - 1, y - 1, w + 1, h + 1, SkinResources.COLOR_TRANSPARENT);
        }
    }

    /**
     * An image row is dirty when its picture arrives or changes, and an animated one when its
     * frame moves on.
     */
    public boolean isDirty() {
        if (this.sourcePath == null) {
            return super.isDirty();
        }
        boolean dirty = false;
        // A row made without requesting its picture finds it here once the store has it.
        if (this.picture == null && ImageManager.hasImage(this.sourcePath)) {
            this.picture = ImageManager.getImageEntryByName(this.sourcePath, false, false);
        }
        // This is a reference comparison, so a replaced picture counts as a change.
        if (this.picture != null && this.picture.image != this.shownImage) {
            dirty = true;
        }
        if (this.frameSeq != null && this.frameSeq.length > 1) {
            long now = System.currentTimeMillis();
            // With no delays given, each step lasts 100 milliseconds.
            int delay = 100;
            if (this.frameDelays != null && this.frameDelays.length > 0) {
                // The delay is looked up by step index, not by frame number. Steps beyond the list
                // use the first delay.
                delay = this.frameDelays[this.frame < this.frameDelays.length ? this.frame : 0];
            }
            // The first check only starts the clock. The frame moves on at a later call.
            if (this.frameTime == 0L) {
                this.frameTime = now;
            } else if (now - this.frameTime >= delay) {
                // The step wraps back to 0, which keeps frame within the range of frameSeq.
                this.frame = (this.frame + 1) % this.frameSeq.length;
                this.frameTime = now;
                dirty = true;
            }
        }
        return dirty;
    }

    /** Gives the row the picture the image store holds for its source. */
    public final void setPicture(ListItem2 picture) {
        this.picture = picture;
    }

    public static void staticClinitSuperClone() {
        // This makes the same call as the static initializer.
        CalraRel.classLoaded("by");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
