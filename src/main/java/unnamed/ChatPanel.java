package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import galaxy.Midlet;
import calrarel.CalraRel;

/**
 * Scrolling chat log of wrapped rows; every row of one message carries the same message number,
 * which selection, copying and highlighting use to treat a message as a unit.
 */
public final class ChatPanel extends WidgetBase {
    public int maxItems;
    private Vector items;
    private int sideMargin;
    private int borderHeight;
    private int contentTop;
    private int rowHeight;
    public static int topPadding;
    public static int bottomPadding;
    public static int sidePadding;
    public static int scrollBarWidth;
    private ScrollBar2 scrollBar;
    private int normalHeight;
    private int expandedHeight;
    public boolean expanded;
    private int selectedIndex;
    private int selectedType;
    public boolean autoScroll2;
    private long lastActivityTime;
    private long idleTimeout;
    private boolean idleWarned;
    private static boolean showTimestamps;
    private int messageCount;
    private long lastTapTime;
    private long doubleTapWindow;
    private static int logHeight;
    private int savedBottomPadding;
    public static int smallHeight;
    public static int largeHeight;
    private static boolean infoVisible;
    private static int mode;

    static {
        CalraRel.classLoaded("du");
        topPadding = 4;
        bottomPadding = 4;
        sidePadding = 5;
        scrollBarWidth = 12;
        showTimestamps = true;
        logHeight = 20;
        smallHeight = 10;
        largeHeight = 74;
        infoVisible = true;
        mode = 0;
    }

    public ChatPanel(final KeyMapper2 keys) {
        super(keys);
        this.maxItems = 50;
        this.autoScroll2 = true;
        this.idleTimeout = 300000L;
        this.doubleTapWindow = 500L;
        this.rowHeight = TextRenderer.getLineHeight(2);
        this.selectable = true;
        this.items = new Vector();
        this.scrollBar = new ScrollBar2();
        this.iconShown = false;
        // Instance creation overwrites the static paddings and scroll bar width set in the static
        // block, so every panel shares the last values written.
        ChatPanel.topPadding = 0;
        ChatPanel.bottomPadding = 2;
        this.savedBottomPadding = ChatPanel.bottomPadding;
        ChatPanel.scrollBarWidth = 8;
        // Info area width fits a bracketed two-digit tag in font 3 plus four pixels.
        ChatPanel.logHeight = 4 + TextRenderer.stringWidth("[50]", 3);
        this.sideMargin = ChatPanel.sidePadding + ChatPanel.scrollBarWidth;
    }

    // Splits a message into text parts and embedded head images, at most n images
    private static Vector parseMessage(String s, final int n) {
        final Vector v = new Vector();
        int n2 = 0;
        try {
            while (s != null) {
                if (n > 0 && n2 == n) {
                    v.addElement(new CaptionItem(s, -1, -1));
                    break;
                }
                final String[] splitEntry;
                if ((splitEntry = ImageLoader.findImageCode(s)) == null) {
                    v.addElement(new CaptionItem(s, -1, -1));
                    break;
                }
                final String s2 = splitEntry[0];
                final int int1;
                // Text before the image code is kept only when the code does not start the string.
                if ((int1 = Integer.parseInt(splitEntry[1])) > 0) {
                    v.addElement(new CaptionItem(s.substring(0, int1), -1, -1));
                }
                final int parseCode = StringUtil.parseInt(splitEntry[2]);
                final CaptionItem captionItem = new CaptionItem(ImageLoader.getElement(parseCode), s2, -1);
                v.addElement(captionItem);
                // Skips past the prefix and the image code itself; stops when nothing follows.
                final int next = int1 + s2.length();
                ++n2;
                if (next >= s.length()) {
                    break;
                }
                s = s.substring(next);
            }
        } catch (final Exception ex) {
        }
        return v;
    }

    public final TextLine2 addMessage(final String s, final int n, final String s2, final Element element) {
        return this.appendMessage(s, n, s2, 4, -1, element);
    }

    public final TextLine2 addStyledMessage(final String s, final int n, final String s2, final int n2, final int n3) {
        return this.appendMessage(s, n, s2, n2, n3, null);
    }

    /**
     * Returns null for a null or empty body and adds nothing. Style 4 shows an action line with
     * the element between name and body, styles 1 and 5 expand image codes, and others add the
     * body as plain text.
     */
    private TextLine2 appendMessage(String s, final int n, final String s2, final int n2, final int n3, final Element element) {
        if (s2 == null) {
            return null;
        }
        if (s2.length() == 0) {
            return null;
        }
        TextLine2 newRow2 = null;
        final int toFill = 0;
        try {
            String s3 = "";
            if (ChatPanel.showTimestamps) {
                s3 = "(" + StringUtil.formatTime(System.currentTimeMillis()) + ") ";
            }
            final int totalCount = this.totalCount;
            boolean autoScroll = false;
            // Remembers whether the view was already at the bottom before adding, so the log only
            // follows new rows when the user had not scrolled up.
            if (this.scrollPos + this.visibleCount >= this.totalCount) {
                autoScroll = true;
            }
            // Line breaks in the body become spaces since rows are wrapped by width.
            String s4 = StringUtil.replaceAll(s2, "<br>", " ");
            final String s7 = TextWrapper.normalize(s);
            if (s != null) {
                s = s3 + s7 + ":";
                s4 = " " + s4;
            }
            final String body = s4;
            // Style 1 gets no timestamp on the body; style 5 puts it on the name line, even
            // without a sender.
            if (ChatPanel.showTimestamps && n2 != 1) {
                if (n2 == 5) {
                    if (s == null) {
                        s = s3;
                    }
                } else {
                    s4 = s3 + s4;
                }
            }
            ++this.messageCount;
            Vector parseMessage;
            if (n2 != 1 && n2 != 5) {
                if (n2 == 4) {
                    parseMessage = new Vector();
                    parseMessage.addElement(new CaptionItem("* " + s7 + ": ", -1, -1));
                    final CaptionItem captionItem = new CaptionItem(element, "", -1);
                    parseMessage.addElement(captionItem);
                    final CaptionItem captionItem2 = new CaptionItem(body, -1, -1);
                    parseMessage.addElement(captionItem2);
                    // The action line already holds the sender, so the separate sender line is
                    // dropped.
                    s = null;
                } else {
                    parseMessage = new Vector();
                    parseMessage.addElement(new CaptionItem(s4, -1, -1));
                }
            } else {
                parseMessage = parseMessage(s4, 10);
            }
            // Row text width is the panel width minus the side padding and scroll bar width.
            final int n4 = this.width - this.sideMargin;
            if (s != null) {
                final String[] array = TextRenderer.wrapText(s, n4, -1, 1);
                final int[] hyphenPositions = TextWrapper.getHyphenPositions();
                if (array != null) {
                    for (int i = toFill; i < array.length; ++i) {
                        newRow2 = newRow(this.items, this.messageCount, n4, n3, n, s7);
                        final int stringWidth = TextRenderer.stringWidth(array[i], 1);
                        newRow2.addItem(array[i], 1, stringWidth);
                        if (StringUtil.containsIndex(i, hyphenPositions)) {
                            newRow2.trailingHyphen = true;
                        }
                    }
                }
            }
            // Makes sure the body has a row to start on when no sender line was made.
            if (newRow2 == null) {
                newRow2 = newRow(this.items, this.messageCount, n4, n3, n, s7);
            }
            int n5 = (n2 != 1 && n2 != 5) ? 1 : 2;
            fillRows(this.items, parseMessage, newRow2, n5, n4, this.messageCount, n3, n, s7);
            // The count of removed rows is reused to shift the scroll position and selection by
            // the same amount, so they keep pointing at the same content.
            n5 = this.trimOldMessages();
            this.totalCount = this.items.size();
            if (n5 > 0) {
                this.setScrollPosition(this.scrollPos - n5, false);
                if (this.autoScroll2) {
                    this.selectedIndex -= n5;
                }
            }
            if (this.autoScroll2) {
                // Follows to the newest row only when the previous message was selected, or this
                // is the first message.
                if (this.selectedType == this.messageCount - 1 || this.messageCount == 1) {
                    this.setSelectedIndex(this.totalCount - 1);
                } else {
                    this.setSelectedIndex(this.selectedIndex);
                }
            } else if ((this.scrollPos == 0 && this.totalCount > this.visibleCount && totalCount < this.visibleCount) || autoScroll) {
                this.setScrollPosition(this.totalCount, false);
            }
            this.updateScrollBar();
            this.scrollBar.syncOffset(this.scrollPos);
            // Only messages with a sender in styles 1 and 5, or style 2 messages, reset the idle
            // timer; the idle warning (style 3) never does.
            if (((n2 == 1 || n2 == 5) && s7 != null) || n2 == 2) {
                this.lastActivityTime = System.currentTimeMillis();
                this.idleWarned = false;
            }
        } catch (final Exception ex) {
        }
        return newRow2;
    }

    /**
     * Lays out the pieces across rows, starting in the given row and adding new rows as each
     * fills; any exception stops layout and keeps rows added so far.
     */
    private static void fillRows(final Vector vector, final Vector vector2, TextLine2 textLine2, final int n, final int n2, final int n3, final int n4, final int n5, final String s) {
        try {
            final int size = vector2.size();
            for (int i = 0; i < size; ++i) {
                final CaptionItem captionItem = (CaptionItem)vector2.elementAt(i);
                final int type = captionItem.type;
                if (type == 1) {
                    String text = captionItem.text;
                    if (text == null) {
                        continue;
                    }
                    if (text.equals("")) {
                        continue;
                    }
                    // A blank last text piece adds no trailing row.
                    if (i == size - 1 && text.trim().equals("")) {
                        break;
                    }
                    int remainingWidth;
                    // Less than 20 pixels left starts a new row instead of placing a sliver of
                    // text.
                    if ((remainingWidth = textLine2.remainingWidth()) < 20) {
                        textLine2 = newRow(vector, n3, n2, n4, n5, s);
                        remainingWidth = n2;
                        text = StringUtil.trimLeading(text);
                    }
                    int n6 = 0;
                    while (true) {
                        if (n6 > 0) {
                            textLine2 = newRow(vector, n3, n2, n4, n5, s);
                            remainingWidth = n2;
                            text = StringUtil.trimLeading(text);
                        }
                        ++n6;
                        if (text.length() <= 0) {
                            break;
                        }
                        final String[] wrapText = TextRenderer.wrapText(text, remainingWidth, 1, n);
                        final String line = wrapText[0];
                        textLine2.addItem(line, n, TextRenderer.stringWidth(line, n));
                        if (TextWrapper.getHyphenCount() > 0) {
                            textLine2.trailingHyphen = true;
                        }
                        // A hyphen inserted by wrapping is not part of the source, so it is
                        // subtracted before cutting off the consumed prefix.
                        final int n7 = line.length() - TextWrapper.getHyphenCount();
                        if (n7 >= text.length()) {
                            break;
                        }
                        text = text.substring(n7);
                    }
                } else {
                    int remainingWidth2;
                    // Moves an image to a new row when it does not fit in what is left of the
                    // current one.
                    if ((remainingWidth2 = textLine2.remainingWidth()) < captionItem.iconWidth) {
                        textLine2 = newRow(vector, n3, n2, n4, n5, s);
                    }
                    textLine2.addGlyph(captionItem.icon, captionItem.text);
                }
            }
        } catch (final Exception ex) {
        }
    }

    /**
     * Drops the oldest rows until at most maxItems remain and returns how many were dropped; rows,
     * not messages, are counted, so a message can lose its first rows.
     */
    private int trimOldMessages() {
        int size;
        int n = size = 0;
        if (this.items.size() > this.maxItems) {
            size = this.items.size() - this.maxItems;
            for (int i = 0; i < size; ++i) {
                this.items.removeElementAt(0);
            }
            n = size;
        }
        return n;
    }

    private static TextLine2 newRow(final Vector vector, final int n, final int n2, final int n3, final int spacing, final String text) {
        final TextLine2 textLine2 = new TextLine2(n, n2, n3);
        textLine2.spacing = spacing;
        textLine2.text = text;
        vector.addElement(textLine2);
        return textLine2;
    }

    public final void scrollToEnd() {
        this.layout(this.scrollPos);
    }

    private void layout(final int n) {
        this.applyHeight();
        this.contentTop = ChatPanel.topPadding + this.getIconWidth();
        this.borderHeight = this.contentTop + ChatPanel.bottomPadding;
        this.height = this.areaWidth;
        if (!this.expanded) {
            // The collapsed view gives up ten pixels of height.
            this.height -= 10;
        }
        this.visibleCount = (this.height - this.borderHeight) / this.rowHeight;
        Midlet.sout(new StringBuffer().append("drawHeight = ").append(this.height).append(", borderH = ").append(this.borderHeight).toString());
        // On screens 160 pixels high or less, a collapsed panel always shows at least three rows
        // even if they overflow.
        if (this.visibleCount < 3 && !this.expanded && Platform.screenHeight <= 160) {
            this.visibleCount = 3;
        }
        this.setScrollPosition(n, false);
        this.updateScrollBar();
        this.scrollBar.syncOffset(n);
    }

    private void updateScrollBar() {
        final int iconWidth = this.getIconWidth();
        int n = this.posX + this.width - ScrollBar2.getThumbWidth();
        final int n2 = this.posY + iconWidth + 4;
        int n3 = this.height - iconWidth - 9;
        n3 += 3;
        if (this.expanded) {
            n3 += 2;
        }
        n -= 3;
        this.scrollBar.setBounds(n, n2, n3);
        this.scrollBar.setExtent(this.visibleCount, this.totalCount);
    }

    public final int paint(final Graphics graphics) {
        Rect.fillRect(graphics, this.posX, this.posY, this.width, this.areaWidth, SkinResources.COLOR_FRAME);
        ListItem2 imageEntry;
        ListItem2 imageEntry2;
        int n;
        int n2;
        if (!Platform.isLandscape()) {
            imageEntry = SkinResources.getImageEntry(SkinResources.ICON_INDEX);
            imageEntry2 = SkinResources.getImageEntry(SkinResources.ICON_HALF_WIDTH);
            n = 0;
            n2 = 0;
        } else {
            imageEntry = SkinResources.getImageEntry(SkinResources.ICON_HALF_WIDTH);
            imageEntry2 = SkinResources.getImageEntry(SkinResources.ICON_INDEX);
            n2 = (n = 2);
        }
        StringUtil.drawTransformed(graphics, imageEntry.image, this.posX, this.posY, n, 0);
        final int height = imageEntry.getHeight();
        final int width = imageEntry.getWidth();
        final int width2 = imageEntry2.getWidth();
        // The top edge is tiled across the full screen width less the two corner images.
        final int n3 = Platform.screenWidth - (width + width2);
        StringUtil.tileImage(graphics, SkinResources.getImageAt(SkinResources.ICON_HALF_HEIGHT), this.posX + width, this.posY, n3, 0, 0);
        StringUtil.drawTransformed(graphics, imageEntry2.image, this.posX + this.width - width2, this.posY, n2, 0);
        int height2 = 0;
        if (!this.expanded) {
            // When collapsed, the side edges stop above the bottom image height less a skin
            // offset.
            height2 = SkinResources.getImageAt(SkinResources.ICON_MUSIC).getHeight() - SkinResources.getFiveValue();
        }
        StringUtil.tileImage(graphics, SkinResources.getImageAt(SkinResources.ICON_HALF_LEFT), this.posX, this.posY + height, 0, this.areaWidth - height - height2, 0);
        final ListItem2 imageEntry3 = SkinResources.getImageEntry(SkinResources.ICON_HALF_LEFT);
        final int width3 = imageEntry3.getWidth();
        StringUtil.tileImage(graphics, imageEntry3.image, Platform.screenWidth - width3, this.posY + height, 0, this.areaWidth - height - height2, 0);
        final int paint = super.paint(graphics);
        if (paint == -1) {
            return -1;
        }
        int n4 = this.posY + ChatPanel.topPadding;
        if (paint > 0) {
            n4 += this.getIconWidth();
        }
        int fontColor = 0;
        int color = 0;
        int n5 = this.posX + ChatPanel.sidePadding;
        final int n6 = this.posX + ChatPanel.sidePadding;
        for (int i = this.scrollPos; i < this.scrollEnd; ++i) {
            final TextLine2 textLine2 = (TextLine2)this.items.elementAt(i);
            final int top = textLine2.top;
            int n7 = textLine2.left;
            // With selection on, every row of the selected message gets the highlight colour.
            if (this.autoScroll2 && top == this.selectedType) {
                n7 = SkinResources.COLOR_CHAT_BACKGROUND;
            }
            if (n7 != -1) {
                graphics.setColor(n7);
                graphics.fillRect(n5 - 1, n4 + 1, this.width - this.sideMargin + 2, this.rowHeight);
            }
            textLine2.paint(graphics, n6, n4);
            n4 += this.rowHeight;
        }
        this.scrollBar.paint(graphics);
        return 0;
    }

    public final void clear() {
        this.items.removeAllElements();
        this.messageCount = 0;
        this.selectedType = 0;
        this.selectedIndex = 0;
        this.totalCount = 0;
        this.setScrollPosition(0, false);
        this.updateScrollBar();
    }

    public final void reset() {
        this.clear();
        this.lastActivityTime = System.currentTimeMillis();
        this.idleWarned = false;
    }

    public final int handlePointerPress(final int n, final int n2) {
        final int onPointerPressed;
        if ((onPointerPressed = super.handlePointerPress(n, n2)) != 0) {
            return onPointerPressed;
        }
        if (n2 < this.areaWidth) {
            // A second tap within the double-tap window first jumps to the newest rows; only when
            // already at the bottom does it toggle the expanded view. Clearing the stamp keeps a
            // third tap from counting as another double tap.
            if (this.lastTapTime > 0L && System.currentTimeMillis() - this.lastTapTime <= this.doubleTapWindow) {
                this.lastTapTime = -1L;
                if (this.scrollPos + this.visibleCount < this.totalCount) {
                    this.refresh2();
                } else {
                    this.collapseView();
                    Platform.refreshDisplay();
                }
            } else {
                this.lastTapTime = System.currentTimeMillis();
            }
        }
        return 0;
    }

    public final void onPointerReleased(final int n, final int n2) {
        final int onPointerPressed;
        if ((onPointerPressed = super.handlePointerPress(n, n2)) != 0) {
            return;
        }
        if (n2 < this.areaWidth) {
            int visibleCount;
            // Maps the tap height to a visible row, clamped to the last visible row.
            if ((visibleCount = (n2 - this.getIconWidth() - ChatPanel.topPadding) / this.rowHeight) > this.visibleCount - 1) {
                visibleCount = this.visibleCount - 1;
            }
            this.setSelectedIndex(this.scrollPos + visibleCount);
            System.currentTimeMillis();
        }
    }

    public final int update() {
        if (super.update() == -1) {
            return 0;
        }
        this.state = 0;
        int updateScrollPosition = 0;
        // Any pointer drag or movement cancels a pending double tap.
        if (this.screen.getPressed() != 0 || this.screen.held != 0) {
            this.lastTapTime = -1L;
        }
        if (this.screen.isDown()) {
            updateScrollPosition = 1;
        } else if (this.screen.isUp()) {
            updateScrollPosition = -1;
        }
        if (this.expanded) {
            // Page keys scroll one row less than a page, so one row stays visible, and only when
            // expanded.
            if (this.screen.isHeld(8)) {
                this.state = 1;
                updateScrollPosition = -(this.visibleCount - 1);
            } else if (this.screen.isHeld(512)) {
                this.state = 1;
                updateScrollPosition = this.visibleCount - 1;
            }
        }
        if (!this.autoScroll2) {
            final int scrollPos = this.scrollPos;
            this.setScrollPosition(this.scrollPos + updateScrollPosition, false);
            if (this.scrollPos != scrollPos) {
                this.scrollBar.syncOffset(this.scrollPos);
            }
        } else if (updateScrollPosition != 0) {
            // Page-wise mode moves the view a page, then puts the selection back, clamped into the
            // new page.
            if (!this.screen.dirty) {
                this.moveSelection(updateScrollPosition, false);
            } else {
                int n = this.selectedIndex;
                if (updateScrollPosition > 0) {
                    this.moveSelection(this.scrollPos + this.visibleCount, true);
                    if (n < this.scrollPos) {
                        n = this.scrollPos;
                    }
                    this.setSelectedIndex(n);
                } else {
                    this.moveSelection(this.scrollPos - 1, true);
                    if (n >= this.scrollPos + this.visibleCount) {
                        n = this.scrollPos + this.visibleCount - 1;
                    }
                    this.setSelectedIndex(n);
                }
            }
        }
        return this.state;
    }

    /**
     * Returns the message number of a row, or -1 when out of range.
     */
    private int typeAt(final int n) {
        if (n < 0 || n >= this.items.size()) {
            return -1;
        }
        final TextLine2 textLine2;
        if ((textLine2 = (TextLine2)this.items.elementAt(n)) != null) {
            return textLine2.top;
        }
        return -1;
    }

    // Moves the selection, skipping the remaining rows of the currently selected message
    private void moveSelection(int n, final boolean b) {
        if (this.totalCount == 0) {
            return;
        }
        final int selectedType = ((TextLine2)this.items.elementAt(this.selectedIndex)).top;
        int i = 0;
        final int selectedIndex = this.selectedIndex;
        n = ((b ? 0 : this.selectedIndex) + n);
        if (n < 0) {
            n = i;
        }
        if (n >= this.totalCount) {
            n = this.totalCount - 1;
        }
        if (n == selectedIndex) {
            return;
        }
        int n2;
        if (n > selectedIndex) {
            n2 = 1;
        } else {
            n2 = -1;
        }
        final int typeAt = this.typeAt(n);
        if (typeAt == selectedType) {
            while (n >= 0 && n < this.totalCount && this.typeAt(n) == selectedType) {
                if (n <= this.scrollPos) {
                    n = this.scrollPos - 1;
                    break;
                }
                if (n >= this.scrollPos + this.visibleCount) {
                    n = this.scrollPos + this.visibleCount;
                    break;
                }
                n += n2;
            }
        }
        this.setSelectedIndex(n);
    }

    /**
     * Clamps the index into the rows and scrolls just enough to keep it visible. With no rows the
     * index becomes -1.
     */
    private void setSelectedIndex(int scrollPos) {
        final int n = 0;
        if (scrollPos < 0) {
            scrollPos = n;
        }
        if (scrollPos >= this.totalCount) {
            scrollPos = this.totalCount - 1;
        }
        if (this.scrollPos > scrollPos) {
            this.scrollPos = scrollPos;
        }
        if (this.scrollPos + this.visibleCount <= scrollPos) {
            this.scrollPos = scrollPos - this.visibleCount + 1;
        }
        this.selectedIndex = scrollPos;
        this.selectedType = this.typeAt(this.selectedIndex);
        this.setScrollPosition(this.scrollPos, false);
        this.scrollBar.syncOffset(this.scrollPos);
    }

    public static char[] mixChars(final int n, final String s, final char[] array, final long n2, final int[] array2, int n3) {
        final String s2 = new String(array);
        for (int i = 0; i < s2.length(); ++i) {
            final int index = StringUtil.alphabet.indexOf("" + s2.charAt(i));
            array2[i] += ((n3 | StringUtil.alphabet.charAt(index)));
            array2[i] += (int)(n + n2);
            n3 += array2[i];
            array2[i] += (int)Platform.mixConstant;
            array[i] = StringUtil.alphabet.charAt(Math.abs(array2[i] % StringUtil.alphabet.length()));
        }
        return null;
    }

    /**
     * Applied only on the next layout.
     */
    public final void setHeights(final int normalHeight, final int expandedHeight) {
        this.normalHeight = normalHeight;
        this.expandedHeight = expandedHeight;
    }

    private void setExpanded(final boolean expanded, final boolean b) {
        if (expanded == this.expanded) {
            return;
        }
        // Expanding through the toggle first tries to jump to the newest rows; if that moved
        // anything, the view stays collapsed this time.
        if (b && !this.expanded) {
            final boolean refresh2;
            if (refresh2 = this.refresh2()) {
                return;
            }
        }
        this.expanded = expanded;
        this.layout(this.scrollPos);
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

    public static void setMode(final int mode) {
        ChatPanel.mode = mode;
    }

    public static int getMode() {
        return ChatPanel.mode;
    }

    public static int getMenuHeight() {
        if (Platform.isLandscape()) {
            return ChatPanel.largeHeight;
        }
        return ChatPanel.smallHeight;
    }

    public static int getPortraitHeight() {
        if (!Platform.isLandscape()) {
            return ChatPanel.largeHeight;
        }
        return ChatPanel.smallHeight;
    }

    public final void paintTitle(final Graphics graphics, final String s) {
        if (!ChatPanel.infoVisible) {
            return;
        }
        final int n = 0;
        int anchor;
        if (!this.fitsOnLine) {
            anchor = 3;
        } else {
            anchor = n;
        }
        TextRenderer.drawString(graphics, new StringBuffer().append("[").append(s).append("]").toString(), this.textEnd, this.textY, anchor, this.fontId);
    }

    public static int getInfoHeight() {
        if (ChatPanel.infoVisible) {
            return ChatPanel.logHeight;
        }
        return 0;
    }

    public final boolean refresh2() {
        return this.updateView(false);
    }

    private boolean updateView(final boolean b) {
        boolean b2 = false;
        if (this.autoScroll2) {
            // Reports a change when the selection was not on the newest message.
            if (this.selectedType < this.messageCount) {
                b2 = true;
            }
            this.setSelectedIndex(this.totalCount - 1);
        } else if (this.scrollPos + this.visibleCount < this.totalCount || b) {
            this.setScrollPosition(this.totalCount, false);
            this.scrollBar.syncOffset(this.scrollPos);
            b2 = true;
        }
        return b2;
    }

    public final void toggleExpanded() {
        this.setExpanded(!this.expanded, true);
    }

    private void collapseView() {
        this.setExpanded(!this.expanded, false);
    }

    public final int tick() {
        final int tick;
        if ((tick = super.tick()) < 0) {
            return -1;
        }
        // Warns once per idle period; the flag is only cleared by new activity or a reset.
        if (!this.idleWarned && this.totalCount > 0 && System.currentTimeMillis() - this.lastActivityTime >= this.idleTimeout) {
            this.sendIdleWarning();
        }
        return 0;
    }

    private void sendIdleWarning() {
        // The time shown is when the idle period began.
        final String s = StringUtil.formatTime(System.currentTimeMillis() - this.idleTimeout);
        this.addStyledMessage(null, -1, "** " + Labels.getString(Labels.IDLE_WARNING) + " " + s, 3, SkinResources.COLOR_PANEL_A);
        this.idleWarned = true;
    }

    public static void setTimestamps(final boolean showTimestamps) {
        ChatPanel.showTimestamps = showTimestamps;
    }

    /**
     * Joins all rows of the selected message, with a space between rows except after a row ending
     * in a wrap hyphen.
     */
    public final String getSelectedText() {
        String s = "";
        boolean first = true;
        boolean needsSpace = false;
        for (int i = 0; i < this.items.size(); ++i) {
            final TextLine2 textLine2;
            if ((textLine2 = (TextLine2)this.items.elementAt(i)).top == this.selectedType) {
                if (!first && needsSpace) {
                    s = s + " ";
                } else {
                    first = false;
                }
                needsSpace = !textLine2.trailingHyphen;
                s = s + textLine2.getText();
            }
        }
        return s;
    }

    /**
     * Returns the sender name stored on the first row of the selected message, or null if none.
     */
    public final String getSelectedLabel() {
        String text;
        for (int i = 0; i < this.items.size(); ++i) {
            final TextLine2 textLine2;
            if ((textLine2 = (TextLine2)this.items.elementAt(i)).top == this.selectedType) {
                text = textLine2.text;
                return text;
            }
        }
        text = null;
        return text;
    }

    /**
     * Returns the number stored on the first row of the selected message, or -1 if none.
     */
    public final int getSelectedValue() {
        int spacing;
        for (int i = 0; i < this.items.size(); ++i) {
            final TextLine2 textLine2;
            if ((textLine2 = (TextLine2)this.items.elementAt(i)).top == this.selectedType) {
                spacing = textLine2.spacing;
                return spacing;
            }
        }
        spacing = -1;
        return spacing;
    }

    /**
     * Sets the same statics as the static block, so state can be set up again after the cleaning
     * routine.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("du");
        ChatPanel.topPadding = 4;
        ChatPanel.bottomPadding = 4;
        ChatPanel.sidePadding = 5;
        ChatPanel.scrollBarWidth = 12;
        ChatPanel.showTimestamps = true;
        ChatPanel.logHeight = 20;
        ChatPanel.smallHeight = 10;
        ChatPanel.largeHeight = 74;
        ChatPanel.infoVisible = true;
        ChatPanel.mode = 0;
    }

    public static void staticSuperCleaningRoutine() {
        ChatPanel.topPadding = 0;
        ChatPanel.bottomPadding = 0;
        ChatPanel.sidePadding = 0;
        ChatPanel.scrollBarWidth = 0;
        ChatPanel.showTimestamps = false;
        ChatPanel.logHeight = 0;
        ChatPanel.smallHeight = 0;
        ChatPanel.largeHeight = 0;
        ChatPanel.infoVisible = false;
        ChatPanel.mode = 0;
    }

}
