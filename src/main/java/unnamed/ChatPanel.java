/*
 * Keeps a scrolling chat log in which each message becomes one or more fixed-height TextLine2
 * rows, and every row of a message carries the same message number. appendMessage splits the text
 * into caption pieces, either through parseMessage or directly. It then wraps an optional sender
 * label and those pieces into rows with newRow and fillRows, trims the oldest rows beyond
 * maxItems, and finally adjusts the scroll position or the selection. In cursor mode the selection
 * is a row index together with the message that row belongs to, so key movement, highlighting and
 * the getSelected* queries all act on whole messages. layout derives the number of visible rows
 * from the height that applyHeight chooses (normal or expanded), and paint draws only the rows
 * from scrollPos to scrollEnd. tick appends a single idle notice once idleTimeout passes without
 * recorded activity.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import galaxy.Midlet;
import calrarel.CalraRel;

public final class ChatPanel extends WidgetBase {
    /**
     * Limit on stored rows, not on messages; after each append trimOldMessages drops the oldest
     * rows above it.
     */
    public int maxItems;
    /**
     * TextLine2 rows in display order with the oldest at index 0; appends and clear keep
     * totalCount equal to its size.
     */
    private Vector items;
    /**
     * Width subtracted from the widget width before wrapping: side padding plus scroll bar width,
     * which is 5 + 8 = 13 after construction.
     */
    private int sideMargin;
    private int borderHeight;
    private int contentTop;
    /**
     * Pixel height of every row, used both when painting and when mapping a tap's y coordinate to
     * a row.
     */
    private int rowHeight;
    public static int topPadding;
    public static int bottomPadding;
    public static int sidePadding;
    public static int scrollBarWidth;
    private ScrollBar2 scrollBar;
    private int normalHeight;
    private int expandedHeight;
    public boolean expanded;
    /**
     * Row index into items; selectedMessage holds that row's message number, so the highlight
     * covers every row of the message.
     */
    private int selectedIndex;
    private int selectedMessage;
    public boolean cursorMode;
    /**
     * Time of the last message counted as activity; tick compares it with idleTimeout, and
     * idleWarned stops the notice from repeating until new activity arrives.
     */
    private long lastActivityTime;
    private long idleTimeout;
    private boolean idleWarned;
    private static boolean showTimestamps;
    /**
     * Number given to the next message; it counts only messages that pass the null and empty
     * checks, and clear resets it.
     */
    private int messageCount;
    /**
     * Time of the first tap of a possible double tap; -1 after a double tap or a key press, so the
     * next tap starts a new pair.
     */
    private long lastTapTime;
    private long doubleTapWindow;
    private static int labelWidth;
    /**
     * Bottom padding to restore when the panel collapses, because the expanded mode sets the
     * shared padding to zero.
     */
    private int savedBottomPadding;
    public static int narrowInset;
    public static int wideInset;
    private static boolean infoVisible;
    private static int titleShift;

    static {
        CalraRel.classLoaded("du");
        // Defaults for the shared static layout values; the constructor overwrites several of
        // them, which changes them for every instance.
        topPadding = 4;
        bottomPadding = 4;
        sidePadding = 5;
        scrollBarWidth = 12;
        showTimestamps = true;
        labelWidth = 20;
        narrowInset = 10;
        wideInset = 74;
        infoVisible = true;
        titleShift = 0;
    }

    public ChatPanel(final KeyMapper2 keys) {
        super(keys);
        this.maxItems = 50;
        this.cursorMode = true;
        // The idle timeout is 300000 ms (five minutes) and the double-tap window is 500 ms.
        this.idleTimeout = 300000L;
        this.doubleTapWindow = 500L;
        this.rowHeight = TextRenderer.getLineHeight(2);
        this.selectable = true;
        this.items = new Vector();
        this.scrollBar = new ScrollBar2();
        this.iconShown = false;
        // These assignments change static fields shared by all panels, replacing the defaults from
        // the static initializer.
        ChatPanel.topPadding = 0;
        ChatPanel.bottomPadding = 2;
        // Stores the value 2 so that applyHeight can restore it after expanded mode has zeroed the
        // padding.
        this.savedBottomPadding = ChatPanel.bottomPadding;
        ChatPanel.scrollBarWidth = 8;
        // The label width fits a bracketed two-digit tag in font 3 plus four pixels.
        ChatPanel.labelWidth = 4 + TextRenderer.stringWidth("[50]", 3);
        this.sideMargin = ChatPanel.sidePadding + ChatPanel.scrollBarWidth;
    }

    // Splits a message into text parts and embedded head images, at most maxImages images
    private static Vector parseMessage(String text, final int maxImages) {
        final Vector v = new Vector();
        int count = 0;
        try {
            while (text != null) {
                // Once maxImages images have been emitted, the rest of the text stays one text
                // piece even if it holds more codes; a maxImages of zero or less means no limit.
                if (maxImages > 0 && count == maxImages) {
                    v.addElement(new CaptionItem(text, -1, -1));
                    break;
                }
                final String[] splitEntry;
                // By how the result is used, element 0 is the matched code text, element 1 its
                // start offset as a string and element 2 the image id.
                if ((splitEntry = ImageLoader.findImageCode(text)) == null) {
                    v.addElement(new CaptionItem(text, -1, -1));
                    break;
                }
                final String tagText = splitEntry[0];
                final int tagBegin;
                if ((tagBegin = Integer.parseInt(splitEntry[1])) > 0) {
                    v.addElement(new CaptionItem(text.substring(0, tagBegin), -1, -1));
                }
                final int imageId = StringUtil.parseInt(splitEntry[2]);
                v.addElement(new CaptionItem(ImageLoader.getElement(imageId), tagText, -1));
                // For example, with "hi :a: there" and a three-character code at offset 3, the
                // pieces are "hi " and the image, and the loop continues on " there" from offset
                // 6.
                final int next = tagBegin + tagText.length();
                ++count;
                // A code that ends the text stops the loop, so no empty trailing piece is added.
                if (next >= text.length()) {
                    break;
                }
                text = text.substring(next);
            }
        } catch (final Exception ex) {
        }
        return v;
    }

    /**
     * Uses style 4, which shows "* sender: ", then the given element as an image, then the
     * message, with no row colour (-1).
     */
    public final TextLine2 addMessage(final String from, final int id, final String message, final Element element) {
        return this.appendMessage(from, id, message, 4, -1, element);
    }

    /**
     * Passes no element; only style 4 uses one.
     */
    public final TextLine2 addStyledMessage(final String from, final int id, final String message, final int style, final int rowColor) {
        return this.appendMessage(from, id, message, style, rowColor, null);
    }

    private TextLine2 appendMessage(String name, final int id, final String message, final int style, final int rowColor, final Element element) {
        // A null or empty message adds nothing and returns null, and messageCount stays unchanged.
        if (message == null) {
            return null;
        }
        if (message.length() == 0) {
            return null;
        }
        TextLine2 row = null;
        try {
            String timestamp = "";
            if (ChatPanel.showTimestamps) {
                timestamp = "(" + StringUtil.formatTime(System.currentTimeMillis()) + ") ";
            }
            final int originalCount = this.totalCount;
            boolean autoScroll = false;
            // Records whether the last row was already visible before this append, so that new
            // rows can be kept in view in scroll mode.
            if (this.scrollPos + this.visibleCount >= this.totalCount) {
                autoScroll = true;
            }
            // Rows hold a single line, so each "<br>" becomes a space.
            String content = StringUtil.replaceAll(message, "<br>", " ");
            final String sender = TextWrapper.normalize(name);
            // With a sender, the label becomes timestamp + sender + ":" and the body gains a
            // leading space to separate it from the label.
            if (name != null) {
                name = timestamp + sender + ":";
                content = " " + content;
            }
            // Keeps the content before any timestamp prefix; the style 4 layout uses this form.
            final String body = content;
            // Style 1 gets no timestamp in its content; style 5 puts the timestamp in the label
            // only when there is no sender; all other styles prefix the content.
            if (ChatPanel.showTimestamps && style != 1) {
                if (style == 5) {
                    if (name == null) {
                        name = timestamp;
                    }
                } else {
                    content = timestamp + content;
                }
            }
            ++this.messageCount;
            Vector lines;
            // Styles 1 and 5 are scanned for inline images, at most 10; style 4 builds a fixed
            // three-piece line with no separate label; other styles use the content as one text
            // piece.
            if (style != 1 && style != 5) {
                if (style == 4) {
                    lines = new Vector();
                    lines.addElement(new CaptionItem("* " + sender + ": ", -1, -1));
                    lines.addElement(new CaptionItem(element, "", -1));
                    lines.addElement(new CaptionItem(body, -1, -1));
                    name = null;
                } else {
                    lines = new Vector();
                    lines.addElement(new CaptionItem(content, -1, -1));
                }
            } else {
                lines = parseMessage(content, 10);
            }
            final int availableWidth = this.width - this.sideMargin;
            // The label is wrapped in font 1, one row per wrapped line. The last label row stays
            // current, so the body continues on it. Hyphen positions flag lines that were split
            // mid-word, so getSelectedText joins them without a space.
            if (name != null) {
                final String[] wrapped = TextRenderer.wrapText(name, availableWidth, -1, 1);
                final int[] hyphenPositions = TextWrapper.getHyphenPositions();
                if (wrapped != null) {
                    for (int i = 0; i < wrapped.length; ++i) {
                        row = newRow(this.items, this.messageCount, availableWidth, rowColor, id, sender);
                        final int stringWidth = TextRenderer.stringWidth(wrapped[i], 1);
                        row.addItem(wrapped[i], 1, stringWidth);
                        if (StringUtil.containsIndex(i, hyphenPositions)) {
                            row.trailingHyphen = true;
                        }
                    }
                }
            }
            // Without a label, the message starts on a fresh row.
            if (row == null) {
                row = newRow(this.items, this.messageCount, availableWidth, rowColor, id, sender);
            }
            // Styles 1 and 5 draw their body in font 2; all other styles use font 1.
            int bodyFont = (style != 1 && style != 5) ? 1 : 2;
            fillRows(this.items, lines, row, bodyFont, availableWidth, this.messageCount, rowColor, id, sender);
            // The count of removed rows shifts the scroll position and selection by the same
            // amount, so they keep pointing at the same content.
            int dropped = this.trimOldMessages();
            this.totalCount = this.items.size();
            if (dropped > 0) {
                this.setScrollPosition(this.scrollPos - dropped, false);
                if (this.cursorMode) {
                    this.selectedIndex -= dropped;
                }
            }
            // In cursor mode, the selection follows the new message only if the previous newest
            // message was selected or this is the first message. For example, with message 7
            // selected and message 8 arriving, the last row is selected. Otherwise the current
            // index is applied again so that it is clamped and stays visible.
            if (this.cursorMode) {
                if (this.selectedMessage == this.messageCount - 1 || this.messageCount == 1) {
                    this.setSelectedIndex(this.totalCount - 1);
                } else {
                    this.setSelectedIndex(this.selectedIndex);
                }
            } else if ((this.scrollPos == 0 && this.totalCount > this.visibleCount && originalCount < this.visibleCount) || autoScroll) {
                this.setScrollPosition(this.totalCount, false);
            }
            this.updateScrollBar();
            this.scrollBar.syncOffset(this.scrollPos);
            // Only styles 1 and 5 with a sender, plus style 2, count as activity; the style 3 idle
            // notice does not, so it never restarts the timer.
            if (((style == 1 || style == 5) && sender != null) || style == 2) {
                this.lastActivityTime = System.currentTimeMillis();
                this.idleWarned = false;
            }
        } catch (final Exception ex) {
        }
        return row;
    }

    /**
     * Places the pieces into rows starting from the given row. New rows are opened with newRow as
     * needed, and each one carries the same message number, colour, sender id and name.
     */
    private static void fillRows(final Vector rows, final Vector pieces, TextLine2 row, final int font, final int width, final int messageNumber, final int rowColor, final int id, final String name) {
        try {
            final int size = pieces.size();
            for (int i = 0; i < size; ++i) {
                final CaptionItem captionItem = (CaptionItem)pieces.elementAt(i);
                final int type = captionItem.type;
                if (type == 1) {
                    String text = captionItem.text;
                    if (text == null) {
                        continue;
                    }
                    if (text.equals("")) {
                        continue;
                    }
                    // A last text piece made only of whitespace is dropped rather than given a row
                    // of its own.
                    if (i == size - 1 && text.trim().equals("")) {
                        break;
                    }
                    int remainingWidth;
                    // When fewer than 20 pixels are left on the current row, the text starts on a
                    // new row without its leading spaces.
                    if ((remainingWidth = row.remainingWidth()) < 20) {
                        row = newRow(rows, messageNumber, width, rowColor, id, name);
                        remainingWidth = width;
                        text = StringUtil.trimLeading(text);
                    }
                    // Every pass after the first opens a new row. wrapText, limited to one line,
                    // returns the longest first line that fits in remainingWidth.
                    int wrapAttempt = 0;
                    while (true) {
                        if (wrapAttempt > 0) {
                            row = newRow(rows, messageNumber, width, rowColor, id, name);
                            remainingWidth = width;
                            text = StringUtil.trimLeading(text);
                        }
                        ++wrapAttempt;
                        if (text.length() <= 0) {
                            break;
                        }
                        final String[] chunks = TextRenderer.wrapText(text, remainingWidth, 1, font);
                        final String line = chunks[0];
                        row.addItem(line, font, TextRenderer.stringWidth(line, font));
                        if (TextWrapper.getHyphenCount() > 0) {
                            row.trailingHyphen = true;
                        }
                        // Wrapping can add hyphens that are not in the source text, so they are
                        // subtracted. For example, "abcdefgh" wrapped to "abcd-" with one hyphen
                        // consumes 4 characters and continues with "efgh".
                        final int consumed = line.length() - TextWrapper.getHyphenCount();
                        if (consumed >= text.length()) {
                            break;
                        }
                        text = text.substring(consumed);
                    }
                } else {
                    // An image starts a new row when the current row lacks room for its icon
                    // width; it is still added if it is wider than a whole row.
                    if (row.remainingWidth() < captionItem.iconWidth) {
                        row = newRow(rows, messageNumber, width, rowColor, id, name);
                    }
                    row.addGlyph(captionItem.icon, captionItem.text);
                }
            }
        } catch (final Exception ex) {
        }
    }

    /**
     * Removes rows from the front until at most maxItems remain and returns how many were removed;
     * 53 rows with a limit of 50 gives 3. The first kept message can lose its earlier rows.
     */
    private int trimOldMessages() {
        int size;
        int removed = size = 0;
        if (this.items.size() > this.maxItems) {
            size = this.items.size() - this.maxItems;
            for (int i = 0; i < size; ++i) {
                this.items.removeElementAt(0);
            }
            removed = size;
        }
        return removed;
    }

    /**
     * Creates a row, tags it with the sender id and name, and appends it to rows before returning
     * it.
     */
    private static TextLine2 newRow(final Vector rows, final int messageNumber, final int width, final int rowColor, final int id, final String name) {
        final TextLine2 row = new TextLine2(messageNumber, width, rowColor);
        row.senderId = id;
        row.senderName = name;
        rows.addElement(row);
        return row;
    }

    public final void relayout() {
        this.layout(this.scrollPos);
    }

    /**
     * applyHeight must run first because everything after it reads the resulting size. A collapsed
     * panel loses 10 pixels of row space. For example, a height of 100, a border of 2 and a
     * rowHeight of 16 give 6 visible rows.
     */
    private void layout(final int startLine) {
        this.applyHeight();
        this.contentTop = ChatPanel.topPadding + this.titleBarHeight();
        this.borderHeight = this.contentTop + ChatPanel.bottomPadding;
        this.height = this.areaHeight;
        if (!this.expanded) {
            this.height -= 10;
        }
        this.visibleCount = (this.height - this.borderHeight) / this.rowHeight;
        Midlet.sout(new StringBuffer().append("drawHeight = ").append(this.height).append(", borderH = ").append(this.borderHeight).toString());
        // On screens at most 160 pixels high, a collapsed panel always shows at least 3 rows, even
        // if they overflow.
        if (this.visibleCount < 3 && !this.expanded && Platform.screenHeight <= 160) {
            this.visibleCount = 3;
        }
        this.setScrollPosition(startLine, false);
        this.updateScrollBar();
        this.scrollBar.syncOffset(startLine);
    }

    /**
     * Places the bar 3 pixels in from the right edge and 4 below the title. Its height is the
     * panel height minus the title and 6, plus 2 more when expanded.
     */
    private void updateScrollBar() {
        final int labelH = this.titleBarHeight();
        int sbX = this.posX + this.width - ScrollBar2.getThumbWidth();
        final int sbY = this.posY + labelH + 4;
        int sbH = this.height - labelH - 9;
        sbH += 3;
        if (this.expanded) {
            sbH += 2;
        }
        sbX -= 3;
        this.scrollBar.setBounds(sbX, sbY, sbH);
        this.scrollBar.setExtent(this.visibleCount, this.totalCount);
    }

    public final int paint(final Graphics graphics) {
        // The frame is drawn first and the rows on top. In landscape the two corner images are
        // swapped and both are drawn with transform 2.
        Rect.fillRect(graphics, this.posX, this.posY, this.width, this.areaHeight, SkinResources.COLOR_FRAME);
        ListItem2 cornerTL;
        ListItem2 cornerTR;
        int leftTransform;
        int rightTransform;
        if (!Platform.isLandscape()) {
            cornerTL = SkinResources.getImageEntry(SkinResources.ICON_INDEX);
            cornerTR = SkinResources.getImageEntry(SkinResources.ICON_HALF_WIDTH);
            leftTransform = 0;
            rightTransform = 0;
        } else {
            cornerTL = SkinResources.getImageEntry(SkinResources.ICON_HALF_WIDTH);
            cornerTR = SkinResources.getImageEntry(SkinResources.ICON_INDEX);
            rightTransform = (leftTransform = 2);
        }
        StringUtil.drawTransformed(graphics, cornerTL.image, this.posX, this.posY, leftTransform, 0);
        final int cornerH = cornerTL.getHeight();
        final int tlw = cornerTL.getWidth();
        final int trw = cornerTR.getWidth();
        final int activeWidth = Platform.screenWidth - (tlw + trw);
        StringUtil.tileImage(graphics, SkinResources.getImageAt(SkinResources.ICON_HALF_HEIGHT), this.posX + tlw, this.posY, activeWidth, 0, 0);
        StringUtil.drawTransformed(graphics, cornerTR.image, this.posX + this.width - trw, this.posY, rightTransform, 0);
        int bottomH = 0;
        // When collapsed, the side edges stop short of the bottom by the height of the music icon
        // minus getFiveValue.
        if (!this.expanded) {
            bottomH = SkinResources.getImageAt(SkinResources.ICON_MUSIC).getHeight() - SkinResources.getFiveValue();
        }
        StringUtil.tileImage(graphics, SkinResources.getImageAt(SkinResources.ICON_HALF_LEFT), this.posX, this.posY + cornerH, 0, this.areaHeight - cornerH - bottomH, 0);
        final ListItem2 edgeR = SkinResources.getImageEntry(SkinResources.ICON_HALF_LEFT);
        final int edgeW = edgeR.getWidth();
        StringUtil.tileImage(graphics, edgeR.image, Platform.screenWidth - edgeW, this.posY + cornerH, 0, this.areaHeight - cornerH - bottomH, 0);
        // A result of -1 from the base paint stops drawing; a positive result means a title was
        // drawn, so the rows start below it.
        final int result = super.paint(graphics);
        if (result == -1) {
            return -1;
        }
        int curY = this.posY + ChatPanel.topPadding;
        if (result > 0) {
            curY += this.titleBarHeight();
        }
        int baseX = this.posX + ChatPanel.sidePadding;
        final int drawX = this.posX + ChatPanel.sidePadding;
        for (int i = this.scrollPos; i < this.scrollEnd; ++i) {
            final TextLine2 row = (TextLine2)this.items.elementAt(i);
            final int message = row.messageNumber;
            int rowColor = row.rowColor;
            // In cursor mode, every row of the selected message gets the chat background colour
            // instead of its own; a colour of -1 means no fill.
            if (this.cursorMode && message == this.selectedMessage) {
                rowColor = SkinResources.COLOR_CHAT_BACKGROUND;
            }
            if (rowColor != -1) {
                graphics.setColor(rowColor);
                graphics.fillRect(baseX - 1, curY + 1, this.width - this.sideMargin + 2, this.rowHeight);
            }
            row.paint(graphics, drawX, curY);
            curY += this.rowHeight;
        }
        this.scrollBar.paint(graphics);
        return 0;
    }

    /**
     * Empties the log and resets all counters and the selection, but leaves the idle timer
     * unchanged.
     */
    public final void clear() {
        this.items.removeAllElements();
        this.messageCount = 0;
        this.selectedMessage = 0;
        this.selectedIndex = 0;
        this.totalCount = 0;
        this.setScrollPosition(0, false);
        this.updateScrollBar();
    }

    public final void reset() {
        this.clear();
        // Unlike clear, also restarts the idle timer and allows a new idle notice.
        this.lastActivityTime = System.currentTimeMillis();
        this.idleWarned = false;
    }

    public final int handlePointerPress(final int x, final int y) {
        final int handled;
        if ((handled = super.handlePointerPress(x, y)) != 0) {
            return handled;
        }
        if (y < this.areaHeight) {
            // A second tap within doubleTapWindow scrolls to the end if the view is not already
            // there; otherwise it toggles the expanded state without scrolling first.
            if (this.lastTapTime > 0L && System.currentTimeMillis() - this.lastTapTime <= this.doubleTapWindow) {
                this.lastTapTime = -1L;
                if (this.scrollPos + this.visibleCount < this.totalCount) {
                    this.scrollToEnd();
                } else {
                    this.toggleExpandedQuiet();
                    Platform.refreshDisplay();
                }
            } else {
                this.lastTapTime = System.currentTimeMillis();
            }
        }
        return 0;
    }

    public final void onPointerReleased(final int x, final int y) {
        if (super.handlePointerPress(x, y) != 0) {
            return;
        }
        if (y < this.areaHeight) {
            int tapRow;
            // Maps the tap to a visible row, clamped to the last one. For example, y 40, a title
            // of 12, top padding 0 and rowHeight 14 give row 2.
            if ((tapRow = (y - this.titleBarHeight() - ChatPanel.topPadding) / this.rowHeight) > this.visibleCount - 1) {
                tapRow = this.visibleCount - 1;
            }
            this.setSelectedIndex(this.scrollPos + tapRow);
            System.currentTimeMillis();
        }
    }

    public final int update() {
        if (super.update() == -1) {
            return 0;
        }
        this.state = 0;
        int dy = 0;
        // Any key activity cancels a pending double tap.
        if (this.keys.getPressed() != 0 || this.keys.held != 0) {
            this.lastTapTime = -1L;
        }
        if (this.keys.isDown()) {
            dy = 1;
        } else if (this.keys.isUp()) {
            dy = -1;
        }
        // Only when expanded, holding key code 8 or 512 pages by one screen less a row and sets
        // state 1.
        if (this.expanded) {
            if (this.keys.isHeld(8)) {
                this.state = 1;
                dy = -(this.visibleCount - 1);
            } else if (this.keys.isHeld(512)) {
                this.state = 1;
                dy = this.visibleCount - 1;
            }
        }
        // Without cursor mode, keys just scroll the view; the scroll bar is resynced only when the
        // position actually moved.
        if (!this.cursorMode) {
            final int previousPos = this.scrollPos;
            this.setScrollPosition(this.scrollPos + dy, false);
            if (this.scrollPos != previousPos) {
                this.scrollBar.syncOffset(this.scrollPos);
            }
        } else if (dy != 0) {
            // A single press moves by whole messages. A repeated key pages instead: it selects the
            // row just past the view edge, which scrolls the view, and then puts the selection
            // back on the old row, clamped into the new view.
            if (!this.keys.repeated) {
                this.moveSelection(dy, false);
            } else {
                int previousIndex = this.selectedIndex;
                if (dy > 0) {
                    this.moveSelection(this.scrollPos + this.visibleCount, true);
                    if (previousIndex < this.scrollPos) {
                        previousIndex = this.scrollPos;
                    }
                    this.setSelectedIndex(previousIndex);
                } else {
                    this.moveSelection(this.scrollPos - 1, true);
                    if (previousIndex >= this.scrollPos + this.visibleCount) {
                        previousIndex = this.scrollPos + this.visibleCount - 1;
                    }
                    this.setSelectedIndex(previousIndex);
                }
            }
        }
        return this.state;
    }

    /**
     * Returns -1 for an index outside items.
     */
    private int messageAt(final int index) {
        if (index < 0 || index >= this.items.size()) {
            return -1;
        }
        final TextLine2 row;
        if ((row = (TextLine2)this.items.elementAt(index)) != null) {
            return row.messageNumber;
        }
        return -1;
    }

    // Moves the selection, skipping the remaining rows of the currently selected message
    private void moveSelection(int target, final boolean absolute) {
        if (this.totalCount == 0) {
            return;
        }
        // Relies on selectedIndex being a valid row whenever totalCount is nonzero.
        final int selectedMessage = ((TextLine2)this.items.elementAt(this.selectedIndex)).messageNumber;
        final int previousIndex = this.selectedIndex;
        target = ((absolute ? 0 : this.selectedIndex) + target);
        if (target < 0) {
            target = 0;
        }
        if (target >= this.totalCount) {
            target = this.totalCount - 1;
        }
        if (target == previousIndex) {
            return;
        }
        int direction;
        if (target > previousIndex) {
            direction = 1;
        } else {
            direction = -1;
        }
        // When the target is still inside the selected message, the code walks in the same
        // direction until it leaves that message. At the view's edge it stops one row outside the
        // view so that the view scrolls. For example, with a message on rows 4 to 6 and row 4
        // selected, down selects row 7.
        if (this.messageAt(target) == selectedMessage) {
            while (target >= 0 && target < this.totalCount && this.messageAt(target) == selectedMessage) {
                if (target <= this.scrollPos) {
                    target = this.scrollPos - 1;
                    break;
                }
                if (target >= this.scrollPos + this.visibleCount) {
                    target = this.scrollPos + this.visibleCount;
                    break;
                }
                target += direction;
            }
        }
        this.setSelectedIndex(target);
    }

    /**
     * Clamps the index to the stored rows and scrolls as little as possible to show it. With no
     * rows the index becomes -1, so selectedMessage becomes -1.
     */
    private void setSelectedIndex(int index) {
        if (index < 0) {
            index = 0;
        }
        if (index >= this.totalCount) {
            index = this.totalCount - 1;
        }
        if (this.scrollPos > index) {
            this.scrollPos = index;
        }
        if (this.scrollPos + this.visibleCount <= index) {
            this.scrollPos = index - this.visibleCount + 1;
        }
        this.selectedIndex = index;
        this.selectedMessage = this.messageAt(this.selectedIndex);
        this.setScrollPosition(this.scrollPos, false);
        this.scrollBar.syncOffset(this.scrollPos);
    }

    public static char[] mixChars(final int src, final String key, final char[] chars, final long keyId, final int[] magnitudes, int accum) {
        final String text = new String(chars);
        for (int i = 0; i < text.length(); ++i) {
            final int index = StringUtil.alphabet.indexOf("" + text.charAt(i));
            magnitudes[i] += ((accum | StringUtil.alphabet.charAt(index)));
            magnitudes[i] += (int)(src + keyId);
            accum += magnitudes[i];
            magnitudes[i] += (int)Platform.mixConstant;
            chars[i] = StringUtil.alphabet.charAt(Math.abs(magnitudes[i] % StringUtil.alphabet.length()));
        }
        return null;
    }

    /**
     * The heights take effect at the next layout through applyHeight.
     */
    public final void setHeights(final int normalHeight, final int expandedHeight) {
        this.normalHeight = normalHeight;
        this.expandedHeight = expandedHeight;
    }

    private void setExpanded(final boolean expanded, final boolean scrollFirst) {
        if (expanded == this.expanded) {
            return;
        }
        // When expanding with scrollFirst, a call that scrolled to the end stops there, so it
        // takes a second call to expand.
        if (scrollFirst && !this.expanded) {
            if (this.scrollToEnd()) {
                return;
            }
        }
        this.expanded = expanded;
        this.layout(this.scrollPos);
        // After the new layout, the end of the log is forced into view in scroll mode.
        this.updateView(true);
    }

    private void applyHeight() {
        if (this.expanded) {
            // Bottom padding is saved before zeroing, so collapsing restores it; a padding already
            // zeroed by an earlier call while expanded is not saved.
            if (ChatPanel.bottomPadding != 0) {
                this.savedBottomPadding = ChatPanel.bottomPadding;
            }
            ChatPanel.bottomPadding = 0;
            this.setSize(this.width, this.expandedHeight);
        } else {
            ChatPanel.bottomPadding = this.savedBottomPadding;
            this.setSize(this.width, this.normalHeight);
        }
    }

    public static void setInfoVisible(final boolean infoVisible) {
        ChatPanel.infoVisible = infoVisible;
    }

    public static void setTitleShift(final int titleShift) {
        ChatPanel.titleShift = titleShift;
    }

    public static int getTitleShift() {
        return ChatPanel.titleShift;
    }

    /**
     * The wide inset is on the left in landscape and on the right in portrait; getTitleRightInset
     * mirrors this.
     */
    public static int getTitleLeftInset() {
        if (Platform.isLandscape()) {
            return ChatPanel.wideInset;
        }
        return ChatPanel.narrowInset;
    }

    public static int getTitleRightInset() {
        if (!Platform.isLandscape()) {
            return ChatPanel.wideInset;
        }
        return ChatPanel.narrowInset;
    }

    /**
     * Draws the text wrapped in brackets at the base widget's text end position, using anchor 3
     * when it does not fit on the line; draws nothing when the info is hidden.
     */
    public final void paintTitle(final Graphics graphics, final String s) {
        if (!ChatPanel.infoVisible) {
            return;
        }
        int anchor;
        if (!this.fitsOnLine) {
            anchor = 3;
        } else {
            anchor = 0;
        }
        TextRenderer.drawString(graphics, new StringBuffer().append("[").append(s).append("]").toString(), this.textEnd, this.textY, anchor, this.fontId);
    }

    /**
     * Hidden info reserves no width.
     */
    public static int getLabelWidth() {
        if (ChatPanel.infoVisible) {
            return ChatPanel.labelWidth;
        }
        return 0;
    }

    public final boolean scrollToEnd() {
        return this.updateView(false);
    }

    /**
     * In cursor mode, always selects the last row and reports a change when the selected message
     * was older than the newest. In scroll mode, moves to the end when not already there or when
     * forced.
     */
    private boolean updateView(final boolean forceScroll) {
        boolean changed = false;
        if (this.cursorMode) {
            if (this.selectedMessage < this.messageCount) {
                changed = true;
            }
            this.setSelectedIndex(this.totalCount - 1);
        } else if (this.scrollPos + this.visibleCount < this.totalCount || forceScroll) {
            this.setScrollPosition(this.totalCount, false);
            this.scrollBar.syncOffset(this.scrollPos);
            changed = true;
        }
        return changed;
    }

    public final void toggleExpanded() {
        this.setExpanded(!this.expanded, true);
    }

    private void toggleExpandedQuiet() {
        this.setExpanded(!this.expanded, false);
    }

    public final int tick() {
        if (super.tick() < 0) {
            return -1;
        }
        // The notice is added only once per idle period and only when the log has rows.
        if (!this.idleWarned && this.totalCount > 0 && System.currentTimeMillis() - this.lastActivityTime >= this.idleTimeout) {
            this.sendIdleWarning();
        }
        return 0;
    }

    private void sendIdleWarning() {
        // The time shown is now minus idleTimeout, so the notice reports when the idle period
        // began.
        final String idleSince = StringUtil.formatTime(System.currentTimeMillis() - this.idleTimeout);
        this.addStyledMessage(null, -1, "** " + Labels.getString(Labels.IDLE_WARNING) + " " + idleSince, 3, SkinResources.COLOR_PANEL_A);
        this.idleWarned = true;
    }

    public static void setTimestamps(final boolean showTimestamps) {
        ChatPanel.showTimestamps = showTimestamps;
    }

    /**
     * Joins the rows of the selected message, including any label rows, with a space between rows
     * unless the previous row ended with a hyphen.
     */
    public final String getSelectedText() {
        String text = "";
        boolean first = true;
        boolean needsSpace = false;
        for (int i = 0; i < this.items.size(); ++i) {
            final TextLine2 row;
            if ((row = (TextLine2)this.items.elementAt(i)).messageNumber == this.selectedMessage) {
                if (!first && needsSpace) {
                    text = text + " ";
                } else {
                    first = false;
                }
                needsSpace = !row.trailingHyphen;
                text = text + row.getText();
            }
        }
        return text;
    }

    /**
     * Takes the sender name from the first row of the selected message, or null when no row
     * matches.
     */
    public final String getSelectedLabel() {
        for (int i = 0; i < this.items.size(); ++i) {
            final TextLine2 row;
            if ((row = (TextLine2)this.items.elementAt(i)).messageNumber == this.selectedMessage) {
                return row.senderName;
            }
        }
        return null;
    }

    /**
     * Takes the sender id from the first row of the selected message, or -1 when none matches.
     */
    public final int getSelectedValue() {
        for (int i = 0; i < this.items.size(); ++i) {
            final TextLine2 row;
            if ((row = (TextLine2)this.items.elementAt(i)).messageNumber == this.selectedMessage) {
                return row.senderId;
            }
        }
        return -1;
    }

    /**
     * Sets the shared static values back to the same values the static initializer assigns.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("du");
        ChatPanel.topPadding = 4;
        ChatPanel.bottomPadding = 4;
        ChatPanel.sidePadding = 5;
        ChatPanel.scrollBarWidth = 12;
        ChatPanel.showTimestamps = true;
        ChatPanel.labelWidth = 20;
        ChatPanel.narrowInset = 10;
        ChatPanel.wideInset = 74;
        ChatPanel.infoVisible = true;
        ChatPanel.titleShift = 0;
    }

    /**
     * Zeroes every shared static value and clears both flags.
     */
    public static void staticSuperCleaningRoutine() {
        ChatPanel.topPadding = 0;
        ChatPanel.bottomPadding = 0;
        ChatPanel.sidePadding = 0;
        ChatPanel.scrollBarWidth = 0;
        ChatPanel.showTimestamps = false;
        ChatPanel.labelWidth = 0;
        ChatPanel.narrowInset = 0;
        ChatPanel.wideInset = 0;
        ChatPanel.infoVisible = false;
        ChatPanel.titleShift = 0;
    }

}
