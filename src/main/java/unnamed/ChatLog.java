package unnamed;

import galaxy.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * Chat transcript display widget with optional timestamps,
 * inline emoticons, row colors, a selection cursor
 * and scrollable history.
 * 
 * <p>The chat log displays a scrollable list of messages with
 * sender names, emoticon images, and optional timestamps. A double tap
 * at the end of the log toggles a larger view. When no message has
 * arrived for a while, a notice is added to the log.</p>
 */
public final class ChatLog extends Widget
{
	/**
	 * Static defaults are applied when the class loads; the same values are restored by
	 * staticClinitSuperClone and cleared by staticSuperCleaningRoutine, so these three places must
	 * stay in sync.
	 */
	static
	{
		CalraRel.classLoaded("c");
		topPadding = 4;
		gapSize = 4;
		leftPadding = 5;
		textInset = 12;
		showTimestamps = true;
		labelWidth = 20;
		narrowInset = 10;
		wideInset = 74;
		showLabels = true;
		titleShift = 0;
	}

    /** Maximum number of rows stored in the log */
    public int maxEntries = 50;
    
    /** The collection of TextLine entries */
    private Vector entries;
    
    // Layout metrics
    
    /** Horizontal space of the widget not used by text */
    private int sideMargin;
    
    /** Header height plus the gap above the text area */
    private int reservedHeight;
    
    /** Top padding plus the label height */
    private int headerHeight;
    
    /** Height of each text row */
    private int rowHeight;
    
    /** Top padding of the entire widget in pixels */
    public static int topPadding;
    
    /** Gap between controls and the text area */
    public static int gapSize;
    
    /** Inset of the chat area relative to the widget body */
    public static int leftPadding;
    
    /** Extra horizontal space added to the side margin */
    public static int textInset;
    
    /** The vertical scroll bar sub-widget */
    private ScrollBar scrollBar;
    
    /** Collapsed height (normal configuration) */
    private int normalSize;
    
    /** Expanded height */
    private int expandedSize;
    
    /** Whether the chat log is currently in expanded mode */
    public boolean expanded;

    /** Whether a selection cursor moves through the messages;
     * otherwise keys just scroll the view. */
    public boolean cursorMode = true;

    /** Index of the selected row */
    private int selectedIndex;
    
    /** Message number of the selected row */
    private int selectedMessage;
    
    // Timing / idle detection
    
    /** System time of last received message */
    private long lastMessageTime;
    
    /** Time without messages until the idle notice is shown */
    private long idleTimeout = 5*60*1000; // 5 minutes
    
    /** Whether an idle notice has been issued */
    private boolean idleWarned;
    
    // Configuration
    
    /** Whether to show timestamps with messages */
    private static boolean showTimestamps;
    
    // Internal state
    
    /** Counter of added messages, used as message number */
    private int entryCounter;
    
    /** Time of last tap (for double-tap detection) */
    private long lastTapTime;
    
    /** Double-tap window duration */
    private long doubleTapWindow = 500;
    
    /** Label width (width of "[50]" plus padding) */
    private static int labelWidth;
    
    /** Saved gap size for expanded mode */
    private int savedGap;
    
    // Static configuration
    
    /** Title text inset on the left in portrait and on the right in landscape */
    public static int narrowInset;
    
    /** Title text inset on the right in portrait and on the left in landscape */
    public static int wideInset;
    
    /** Whether to show labels in the UI */
    private static boolean showLabels;
    
    /** Extra shift of the title text to the right */
    private static int titleShift;
    
    /**
     * Creates a new ChatLog with the specified key mapper.
     * 
     * @param keys the key mapper for input handling
     */
    public ChatLog(KeyMapper keys) {
        super(keys);
        rowHeight = TextRenderer.getLineHeight(2);
        selectable = true;
        entries = new Vector();
        scrollBar = new ScrollBar();
        iconShown = false;
        
        // Small config resets
        topPadding = 0;
        gapSize = 2;
        savedGap = gapSize;
        textInset = 8;
        // The label width is measured from the widest count label, "[50]", plus 4 pixels of
        // padding.
        labelWidth = 4 + TextRenderer.stringWidth("[50]", 3);
        // The side margin is computed once here from the reset textInset; later changes to
        // leftPadding or textInset do not affect an existing instance.
        sideMargin = leftPadding + textInset;
    }
    
    /**
     * Splits a text string into plain text and emoticon segments.
     * 
     * @param text the raw text string possibly containing emoticon markup
     * @param maxImages maximum number of emoticons to parse
     * @return vector of text segments (plain text and emoticons)
     */
    private static Vector parseMessage(String text, int maxImages) {
        // Each pass cuts off the text up to and including one tag, so input shrinks until no tag
        // is left or the limit is reached.
        String input = text;
        Vector result = new Vector();
        
        try {
            int count = 0;
            while (input != null) {
                // Once maxImages emoticons have been taken, the rest of the text stays plain,
                // even if it contains more tags; a value of zero or less means no limit.
                if (maxImages > 0 && count == maxImages) {
                    result.addElement(new Caption2(input, -1, -1));
                    return result;
                }
                
                // Parse next emoticon tag
                String[] tag = ImageLoader.findImageCode(input);
                if (tag == null) {
                    result.addElement(new Caption2(input, -1, -1));
                    return result;
                }
                
                String tagText = tag[0];
                // tag[1] holds the tag's start offset within the current remainder, not within the
                // original text.
                int tagBegin = Integer.parseInt(tag[1]);
                
                // Plain text before the tag
                if (tagBegin > 0) {
                    result.addElement(new Caption2(input.substring(0, tagBegin), -1, -1));
                }
                
                // Emoticon segment
                int emoticonIdx = StringUtil.parseInt(tag[2]);
                result.addElement(new Caption2(ImageLoader.getCachedIcon(emoticonIdx), tagText, -1));
                
                // Advance past the tag
                int end = tagBegin + tagText.length();
                count++;
                
                // A tag at the very end leaves nothing to add, so the loop stops without adding an
                // empty plain segment.
                if (end >= input.length()) {
                    break; // consumed entire string
                }
                input = input.substring(end);
            }
        } catch (Exception e) {
        }
        
        return result;
    }
    
    
    /**
     * Adds a new message to the chat log. Handles wrapping,
     * formatting, and auto-scroll behavior.
     * 
     * @param from the sender name (null for system messages)
     * @param id a numeric identifier for this message
     * @param message the message text
     * @param icon segment inserted after the sender name
     * @return the created TextLine entry, or null for an empty message
     */
    public final TextLine addMessage(String from, int id, String message,
                                     BarList icon) {
        return insertMessage(from, id, message, 4, -1, icon);
    }
    
    /**
     * Adds a new message with custom styling.
     * 
     * @param from the sender name
     * @param id a numeric identifier
     * @param message the message text
     * @param style the message kind
     * @param rowColor the row color
     * @return the created TextLine entry
     */
    public final TextLine addStyledMessage(String from, int id, String message,
                                           int style, int rowColor) {
        return insertMessage(from, id, message, style, rowColor, null);
    }
    
    /**
     * Core message insertion method that handles all the formatting
     * and multi-line text rendering.
     * 
     * @param name sender name (may have timestamp prepended)
     * @param id numeric identifier
     * @param message the message content
     * @param style message kind (1 and 5 parse emoticons, 4 writes "* sender: ")
     * @param rowColor row color passed to each new line
     * @param icon segment inserted after the sender in kind 4
     * @return the created TextLine entry
     */
    private TextLine insertMessage(String name, int id, String message,
                                   int style, int rowColor, BarList icon)
    {
        // Null and empty messages add no rows and do not advance entryCounter, so message numbers
        // stay contiguous.
        if (message == null) {
            return null;
        }
        if (message.length() == 0) {
            return null;
        }
        
        int originalCount = itemCount;
        // This is recorded before any rows are added, so later it tells whether the view was
        // showing the last row before this message arrived.
        boolean wasAtBottom = (firstVisible + visibleCount >= itemCount);
        TextLine entry = null;
        
        try {
            // Build timestamp prefix
            String timestamp = "";
            if (showTimestamps) {
                timestamp = "(" + StringUtil.formatTime(System.currentTimeMillis()) + ") ";
            }
            
            // Clean up message text
            String content = message;
            content = StringUtil.replaceAll(content, "<br>", " ");
            // The sender is normalized even when name is null; the result is only used when name
            // is non-null, as a row label, or to tell a message with a sender for the idle timer.
            String sender = WordWrapFont.normalize(name);
            
            // If there's a sender, build "sender:" header
            if (name != null) {
                name = timestamp + sender + ":";
                // The leading space separates the body from "sender:" when both end up on the same
                // row.
                content = " " + content; // leading space for body
            }
            // rawText keeps the body without a timestamp; kind 4 uses it because that layout does
            // not print the timestamp.
            String rawText = content;
            
            // Timestamp placement depends on the message kind
            if (showTimestamps && style != 1) {
                if (style == 5) {
                    if (name == null) {
                        name = timestamp;
                    }
                } else {
                    // Prepend timestamp to body
                    content = timestamp + content;
                }
            }
            
            // Every row of this message shares this number, and selection, highlighting and
            // getSelectedText all group rows by it. For example, the third accepted message uses 3
            // on all of its rows.
            entryCounter++;
            Vector lines;
            
            if (style != 1 && style != 5) {
                if (style == 4) {
                    // "* sender: " style
                    lines = new Vector();
                    lines.addElement(new Caption2("* " + sender + ": ", -1, -1));
                    lines.addElement(new Caption2(icon, "", -1));
                    lines.addElement(new Caption2(rawText, -1, -1));
                    // Clearing name skips the sender-header layout below and makes the idle-reset
                    // check treat this as a message without a sender.
                    name = null; // signal that header was already added
                } else {
                    lines = new Vector();
                    lines.addElement(new Caption2(content, -1, -1));
                }
            } else {
                // Parse at most 10 emoticons
                lines = parseMessage(content, 10);
            }
            
            // Layout the sender prefix line
            int availableWidth = width - sideMargin;
            
            if (name != null) {
                int fontStyle = 1;
                String[] wrapped = TextRenderer.wrapLines(name, availableWidth,
                                                         -1, fontStyle);
                int[] hyphenated = WordWrapFont.getHyphenPositions();
                if (wrapped != null) {
                    for (int i = 0; i < wrapped.length; i++) {
                        entry = newEntry(entries, entryCounter, availableWidth,
                                        rowColor, id, sender);
                        int w = TextRenderer.stringWidth(wrapped[i], fontStyle);
                        entry.add(wrapped[i], fontStyle, w);
                        // A header line broken with a hyphen is marked so that getSelectedText joins
                        // it to the next line without a space.
                        if (StringUtil.containsIndex(i, hyphenated)) {
                            entry.trimEnd = true;
                        }
                    }
                }
            }
            
            // Layout the body text
            if (entry == null) {
                entry = newEntry(entries, entryCounter, availableWidth,
                                rowColor, id, sender);
            }
            // Emoticon kinds (1 and 5) lay out the body in font style 2; everything else uses
            // style 1.
            int bodyFont = (style == 1 || style == 5) ? 2 : 1;
            appendLines(entries, lines, entry, bodyFont, availableWidth,
                       entryCounter, rowColor, id, sender);
            
            // Trim old entries
            int dropped = trimOldEntries();
            itemCount = entries.size();
            
            if (dropped > 0) {
                // The view keeps the same rows on screen after old rows have been removed from the
                // front.
                scrollTo(firstVisible - dropped, false);
                if (cursorMode) {
                    selectedIndex -= dropped;
                }
            }
            
            // Scroll to bottom if following
            if (cursorMode) {
                // The cursor jumps to the new message only if the previous message was selected or
                // this is the first one; otherwise it stays where the user put it.
                if (selectedMessage == entryCounter - 1 || entryCounter == 1) {
                    selectIndex(itemCount - 1);
                } else {
                    selectIndex(selectedIndex);
                }
            } else {
                // Without a cursor, the view jumps to the end when it was already at the bottom,
                // or when this message is the first to overflow a view that has not been scrolled.
                if ((firstVisible == 0 && (itemCount > visibleCount && originalCount < visibleCount)) || wasAtBottom) {
                    scrollTo(itemCount, false);
                }
            }
            
            updateScrollBar();
            scrollBar.moveTo(firstVisible);
            
            // Reset idle warning on new message
            if (((style == 1 || style == 5) && sender != null) || style == 2) {
                lastMessageTime = System.currentTimeMillis();
                idleWarned = false;
            }
        } catch (Exception e) {
        }
        
        return entry;
    }
    
    /**
     * Appends a list of text segments to the given text line,
     * wrapping across lines as needed.
     */
    
    private static void appendLines(Vector entries, Vector segments, TextLine current,
                                    int style, int width, int messageNumber, int rowColor,
                                    int id, String name)
    {
        try {
            int count = segments.size();
            
            for (int i = 0; i < count; i++) {
                Caption2 segment = (Caption2) segments.elementAt(i);
                int type = segment.kind;
                
                if (type == 1) {
                    String text = segment.text;
                    if (text != null && !text.equals("")) {
                        if (i == count - 1 && text.trim().equals("")) {
                            break; // skip trailing whitespace
                        }
                        
                        // Start a new line if too little room is left
                        int freeWidth = current.getFreeWidth();
                        // If fewer than 20 pixels remain on the current row, text starts on a
                        // fresh row, with leading blanks removed so the row does not start with a
                        // space.
                        if (freeWidth < 20) {
                            current = newEntry(entries, messageNumber, width,
                                              rowColor, id, name);
                            freeWidth = width;
                            text = StringUtil.trimLeading(text);
                        }
                        
                        int wrapAttempt = 0;
                        do {
                            if (wrapAttempt > 0) {
                                current = newEntry(entries, messageNumber, width,
                                                 rowColor, id, name);
                                freeWidth = width;
                                text = StringUtil.trimLeading(text);
                            }
                            wrapAttempt++;
                            
                            // Stops on an empty remainder, which happens when stripping left
                            // nothing.
                            if (text.length() <= 0) break;
                            
                            String[] chunks = TextRenderer.wrapLines(text,
                                                                     freeWidth, 1, style);
                            String raw = chunks[0];
                            int rawWidth = TextRenderer.stringWidth(raw, style);
                            current.add(raw, style, rawWidth);
                            
                            // The hyphen count reflects the last wrapLines call; a hyphenated
                            // break marks the row for joining without a space in getSelectedText.
                            if (WordWrapFont.getHyphenCount() > 0) {
                                current.trimEnd = true;
                            }
                            
                            // The hyphen characters added by wrapping are not part of the source
                            // text, so they are subtracted before advancing. For example, "exam-"
                            // (5 chars) with one hyphen consumes 4 source characters.
                            int consumed = raw.length() - WordWrapFont.getHyphenCount();
                            if (consumed >= text.length()) {
                                break;
                            }
                            text = text.substring(consumed);
                        } while (true);
                    }
                } else {
                    // An emoticon that does not fit into the remaining width moves to a new row;
                    // it is never split.
                    if (current.getFreeWidth() < segment.iconWidth) {
                        current = newEntry(entries, messageNumber, width,
                                          rowColor, id, name);
                    }
                    current.add(segment.icon, segment.text);
                }
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Trims entries exceeding the maximum capacity by removing
     * from the front (oldest entries).
     * 
     * @return number of entries removed
     */
    private int trimOldEntries() {
        int removed = 0;
        // Rows, not messages, are counted, so the oldest message may lose only some of its rows.
        if (entries.size() > maxEntries) {
            removed = entries.size() - maxEntries;
            for (int i = 0; i < removed; i++) {
                // Each removal shifts the Vector, so removing from index 0 repeatedly drops the
                // oldest rows.
                entries.removeElementAt(0);
            }
        }
        return removed;
    }
    
    /**
     * Helper: creates a new entry and adds it to the entries collection.
     */
    private static TextLine newEntry(Vector entries, int messageNumber, int width,
                                     int rowColor, int id, String name) {
        TextLine entry = new TextLine(messageNumber, width, rowColor);
        entry.senderId = id;
        entry.senderName = name;
        entries.addElement(entry);
        return entry;
    }
    
    /**
     * Re-layouts the visible area in the current scroll position.
     */
    public final void refresh() {
        layout(firstVisible);
    }
    
    /**
     * Re-evaluates the vertical layout after position changes.
     * 
     * @param startLine the first visible line index
     */
    private void layout(int startLine) {
        // applySize must run first, since it changes the height and gap that the metrics below
        // depend on.
        applySize();
        headerHeight = topPadding + titleHeight();
        reservedHeight = headerHeight + gapSize;
        drawHeight = height;
        
        if (!expanded) {
            // The 10 pixels subtracted in collapsed mode leave room for the bottom border that
            // paint draws only when collapsed.
            drawHeight -= 10;
        }
        
        // For example, a drawHeight of 74, a reservedHeight of 20 and a rowHeight of 12 give 4
        // visible rows.
        visibleCount = (drawHeight - reservedHeight) / rowHeight;
        Midlet.sout("drawHeight = " + drawHeight + ", borderH = " + reservedHeight);
				
        // On small screens (class 160 or less), a collapsed view shows at least 3 rows even if
        // they overflow the computed height.
        if (visibleCount < 3) {
            if (!expanded) {
                if (Platform.screenHeight <= 160) {
                    visibleCount = 3;
                }
            }
        }
        
        scrollTo(startLine, false);
        updateScrollBar();
        scrollBar.moveTo(startLine);
    }
    
    /**
     * Updates the scroll bar positioning and scale to match
     * the current view state.
     */
    private void updateScrollBar() {
        int labelH = titleHeight();
        int sbX = posX + width - ScrollBar.getBarWidth();
        int sbY = posY + labelH + 4;
        int sbH = drawHeight - labelH - 9;
        // Net scroll bar height is drawHeight - labelH - 6, plus 2 more when expanded.
        sbH += 3;
        
        if (expanded) {
            sbH += 2;
        }
        
        sbX -= 3; // padding
        scrollBar.setBounds(sbX, sbY, sbH);
        scrollBar.setScale(visibleCount, itemCount);
    }
    
    /**
     * Paints the chat log content, borders, label, and visible entries.
     * 
     * @param g the graphics context to draw on
     * @return 0, or -1 if the superclass painting returned -1
     */
    public final int paint(Graphics g) {
        // Background
        Rect2.fillRect(g, posX, posY, width, height,
                         GuiSkin.colorChatBackground);
        
        // Border
        CachedImage cornerTL, cornerTR;
        int leftTransform, rightTransform;
        if (!Platform.isLandscape()) {
            cornerTL = GuiSkin.getGuiImage(GuiSkin.imageFirst);
            cornerTR = GuiSkin.getGuiImage(GuiSkin.imageTwo);
            leftTransform = 0;
            rightTransform = 0;
        } else {
            cornerTL = GuiSkin.getGuiImage(GuiSkin.imageTwo);
            cornerTR = GuiSkin.getGuiImage(GuiSkin.imageFirst);
            leftTransform = 2;
            rightTransform = 2;
        }

        // In landscape the two corner images are swapped, and they are drawn mirrored (transform
        // 2) instead of as they are (0).
        StringUtil.drawTransformed(g, cornerTL.image, posX,
                               posY, leftTransform, 0);
        
        int cornerH = cornerTL.getHeight();
        int tlw = cornerTL.getWidth();
        int trw = cornerTR.getWidth();
        // The top bar is stretched across the screen width, not the widget width, between the two
        // corners.
        int activeWidth = Platform.screenWidth - (tlw + trw);
        
        StringUtil.tileImage(g, GuiSkin.getImage(GuiSkin.barImage), posX + tlw,
                          posY, activeWidth, 0, 0);
        StringUtil.drawTransformed(g, cornerTR.image, posX + width - trw,
                               posY, rightTransform, 0);
        
        int bottomH = 0;
        if (!expanded) {
            // When expanded, the side edges reach the bottom of the widget, because no bottom
            // border is reserved.
            bottomH = GuiSkin.getImage(GuiSkin.imageFour).getHeight() - GuiSkin.getBorderWidth();
        }
        
        StringUtil.tileImage(g, GuiSkin.getImage(GuiSkin.imageThree), posX,
                          posY + cornerH,
                          0, height - cornerH - bottomH, 0);
        CachedImage edgeR = GuiSkin.getGuiImage(GuiSkin.imageThree);
        int edgeW = edgeR.getWidth();
        StringUtil.tileImage(g, edgeR.image, Platform.screenWidth - edgeW,
                          posY + cornerH,
                          0, height - cornerH - bottomH, 0);
        
        // Label
        int result = super.paint(g);
        // -1 from the superclass aborts painting of the rows and the scroll bar.
        if (result == -1) {
            return -1;
        }
        
        // Render visible entry rows
        int curY = posY + topPadding;
        // A positive result means a label was drawn, so the rows start below it.
        if (result > 0) {
            curY += titleHeight();
        }
        
        int drawX = posX + leftPadding;
        int baseX = drawX;
        
        for (int i = firstVisible; i < visibleEnd; i++) {
            TextLine entry = (TextLine) entries.elementAt(i);
            // The x field of a row holds its message number.
            int message = entry.messageNumber;
            int rowColor = entry.rowColor;
            
            // Highlight the selected message
            if (cursorMode && message == selectedMessage) {
                // Every row of the selected message is filled with the background color,
                // overriding its own row color.
                rowColor = GuiSkin.colorBackground;
            }
            
            // -1 means the row has no fill color.
            if (rowColor != -1) {
                g.setColor(rowColor);
                g.fillRect(baseX - 1, curY + 1,
                          width - sideMargin + 2, rowHeight);
            }
            
            entry.paint(g, drawX, curY);
            curY += rowHeight;
        }

        scrollBar.paint(g);
        return 0;
    }
    
    /**
     * Clears all chat entries and resets scroll state.
     */
    public final void clear() {
        entries.removeAllElements();
        // Restarting the counter at zero means message numbers begin again from 1 after a clear.
        entryCounter = 0;
        selectedMessage = 0;
        selectedIndex = 0;
        itemCount = 0;
        scrollTo(0, false);
        updateScrollBar();
    }
    
    /**
     * Resets the widget state (clears entries, clears idle timer).
     */
    public final void reset() {
        clear();
        // Resetting the timer prevents the idle notice from appearing right after a reset.
        lastMessageTime = System.currentTimeMillis();
        idleWarned = false;
    }
    
    /**
     * Handles stylus press events. Implements double-tap detection
     * for the expand/collapse toggle.
     * 
     * @param tx stylus X coordinate
     * @param ty stylus Y coordinate
     * @return result from super.handlePointer, or 0
     */
    
    public final int handlePointer(int tx, int ty) {
        int handled = super.handlePointer(tx, ty);
        if (handled != 0) {
            return handled;
        }
        
        if (ty < height) {
            // A second tap within doubleTapWindow (500 ms) counts as a double tap. lastTapTime is
            // set to -1 afterwards so that a third tap starts a new pair.
            if (lastTapTime > 0 &&
                (System.currentTimeMillis() - lastTapTime <=
                 doubleTapWindow))
            {
                // Double-tap detected
                lastTapTime = -1;
                // Check if we're scrolled to the bottom
                if (firstVisible + visibleCount >= itemCount) {
                    toggleExpandedQuiet();
                    Platform.refreshDisplay();
                } else {
                    scrollToEnd();
                }
            } else {
                lastTapTime = System.currentTimeMillis();
            }
        }
        return 0;
    }
    
    /**
     * Handles stylus tap for row selection.
     * 
     * @param tx stylus X coordinate
     * @param ty stylus Y coordinate
     */
    public final void handleTap(int tx, int ty) {
        // This uses the superclass press handler, as handlePointer does, so taps on the superclass
        // area are consumed before a row is chosen.
        if (super.handlePointer(tx, ty) != 0) {
            return;
        }
        
        if (ty < height) {
            // Taps above the first row give a negative index, which selectIndex clamps to 0. Taps
            // below the last visible row are clamped to it.
            int tapRow = (ty - titleHeight() - topPadding) / rowHeight;
            if (tapRow > visibleCount - 1) {
                tapRow = visibleCount - 1;
            }
            
            selectIndex(firstVisible + tapRow);
            System.currentTimeMillis();
        }
    }
    
    /**
     * Handles keyboard input for scrolling and selection navigation.
     * 
     * @return 1 if a page key was handled, otherwise 0
     */
    public final int processKeys() {
        // -1 from the superclass means the key was consumed there.
        if (super.processKeys() == -1) {
            return 0;
        }
        
        result = 0;
        int dy = 0;
        
        // Reset double-tap on any key
        if (keys.getKeyBits() != 0 || keys.heldKeys != 0) {
            // Any key press cancels a pending double tap.
            lastTapTime = -1;
        }
        
        // Arrow keys navigate by a single line.
        if (keys.isDown()) {
            dy = 1;
        } else if (keys.isUp()) {
            dy = -1;
        }

        // Page Up/Page Down for expanded pages.
        if (expanded) {
            // Key bits 8 and 512 page by one row less than the view, so one row stays visible
            // across pages; this only applies in expanded mode.
            if (keys.isHeld(8)) {
                dy = -(visibleCount - 1);
                result = 1;
            } else {
                if (keys.isHeld(512)) {
                    dy = visibleCount - 1;
                    result = 1;
                }
            }
        }
        
        // Without a selection cursor, just scroll the view.
        if (!cursorMode) {
            int previousIndex = firstVisible;
            // scrollTo is expected to clamp, so scrolling past either end leaves firstVisible
            // unchanged and the scroll bar is not moved.
            scrollTo(firstVisible + dy, false);
            if (firstVisible != previousIndex) {
                scrollBar.moveTo(firstVisible);
            }
        } else if (dy != 0) {
            // Move the cursor line if follow mode is on
            if (!keys.repeated) {
                // Simple line movement with arrows
                moveSelection(dy, false);
            } else {
                // Move the view by a page, then keep the cursor inside it.
                int previousIndex = selectedIndex;
                if (dy > 0) {
                    // The absolute move to the first row below the view pages down. The old cursor
                    // position is then restored if it is still visible, or clamped to the top of
                    // the new view.
                    moveSelection(firstVisible + visibleCount, true);
                    if (previousIndex < firstVisible) {
                        previousIndex = firstVisible;
                    }
                    selectIndex(previousIndex);
                } else {
                    // Mirror of the page-down case: move above the view, then keep the cursor
                    // within the new page, at its last row if needed.
                    moveSelection(firstVisible - 1, true);
                    if (previousIndex >= firstVisible + visibleCount) {
                        previousIndex = firstVisible + visibleCount - 1;
                    }
                    selectIndex(previousIndex);
                }
            }      
        }
        return result;
    }
    
    /**
     * Returns the message number of the row at the given index, or -1 if invalid.
     */
    private int messageAt(int i) {
        if (i < 0 || i >= entries.size()) {
            return -1;
        }
        TextLine e = (TextLine) entries.elementAt(i);
        // A row's message number; -1 means there is no such row.
        return (e != null) ? e.messageNumber : -1;
    }
    
    /**
     * Moves the selection cursor by a line delta or to an absolute position.
     */
    private void moveSelection(int target, boolean absolute)
    {
        if (itemCount == 0) {
            return;
        }
        
        // selectedIndex must be a valid row here; the itemCount check above only guards the empty
        // case.
        TextLine selectedEntry = (TextLine) entries.elementAt(selectedIndex);
        int selectedMessage = selectedEntry.messageNumber;
        int previousIndex = selectedIndex;
        
        int newI = 0;
        if (absolute) {
            newI = target;
        } else {
            newI = selectedIndex + target;
        }
        
        if (newI < 0) {
            newI = 0;
        }
        
        if (newI >= itemCount) {
            newI = itemCount - 1;
        }
        
        if (newI == previousIndex) {
            return;
        }
        
        // Scrolling up or down?
        int direction = newI > previousIndex ? 1 : -1;
        
        // Skip the remaining rows of the same message within the view
        if (messageAt(newI) == selectedMessage) {
            while (newI >= 0 && newI < itemCount &&
                   messageAt(newI) == selectedMessage)
            {
                if (newI <= firstVisible) {
                    newI = firstVisible - 1;
                    break;
                }
                if (newI >= firstVisible + visibleCount) {
                    newI = firstVisible + visibleCount;
                    break;
                }
                newI += direction;
            }
        }
        
        selectIndex(newI);
    }
    
    /**
     * Selects the item at the given index and scrolls to it.
     */
    private void selectIndex(int index) {
        // With itemCount 0, index ends up at -1, and messageAt then gives a selectedMessage of -1.
        if (index < 0) {
            index = 0;
        }
        if (index >= itemCount) {
            index = itemCount - 1;
        }
        if (firstVisible > index) {
            firstVisible = index;
        }
        // The view is shifted by the minimum amount needed to bring the index into view: the row
        // becomes either the first or the last visible row.
        if (firstVisible + visibleCount <= index) {
            firstVisible = index - visibleCount + 1;
        }
        
        selectedIndex = index;
        selectedMessage = messageAt(selectedIndex);
        scrollTo(firstVisible, false);
        scrollBar.moveTo(firstVisible);
    }
    
    /**
     * Replaces each char in place with a charset char derived from
     * the given numbers and accumulated magnitudes.
     * 
     * @param src added to each magnitude
     * @param key unused
     * @param chars character array, changed in place
     * @param keyId added to each magnitude
     * @param magnitudes magnitudes, changed in place
     * @param accum accumulator seed
     * @return always null
     */
    public static char[] mixChars(int src, String key, char[] chars,
                                  long keyId, int[] magnitudes, int accum)
    {
        // Each character must occur in StringUtil.alphabet; otherwise indexOf returns -1 and charAt
        // throws.
        String text = new String(chars);

        for (int i = 0; i < text.length(); i++) {
            // magnitudes must be at least as long as chars. accum carries each updated magnitude
            // into the next position, so every output character depends on all earlier ones.
            magnitudes[i] += ((accum | StringUtil.alphabet.charAt(StringUtil.alphabet.indexOf("" + text.charAt(i)))));
            magnitudes[i] = (int) (magnitudes[i] + (src + keyId));
			accum += magnitudes[i];
            magnitudes[i] += ((int) Platform.mixConstant);

            // Math.abs keeps the index non-negative when the sum is negative; the modulo keeps it
            // within the charset.
            chars[i] = StringUtil.alphabet.charAt(Math.abs(magnitudes[i] % StringUtil.alphabet.length()));
        }
        return null;
    }
    
    /**
     * Sets the collapsed and expanded sizes.
     */
    public final void setSizes(int small, int large) {
        normalSize = small;
        expandedSize = large;
    }
    
    /**
     * Switches between expanded and collapsed states.
     */
    private void setExpanded(boolean value, boolean scrollFirst) {
        if (value == expanded) {
            return;
        }
        
        // Expanding from a state that is not at the end first scrolls to the end and stops; only a
        // second request actually expands. Collapsing is never held back this way.
        if (scrollFirst && !expanded) {
            if (scrollToEnd()) {
                return;
            }
        }
        
        expanded = value;
        layout(firstVisible);
        // Forced scrolling means the view always snaps to the end after a size change when there
        // is no cursor.
        scrollIfNeeded(true);
    }
    
    /**
     * Updates height and gap values based on expanded state.
     */
    private void applySize() {
        if (expanded) {
            // The gap is saved before zeroing it, so collapsing can restore it; a gap already zeroed
            // by an earlier call while expanded is not saved.
            if (gapSize != 0) {
                savedGap = gapSize;
            }
            gapSize = 0;
            setSize(width, expandedSize);
        } else {
            gapSize = savedGap;
            setSize(width, normalSize);
        }
    }
    
    /**
     * Controls whether labels are shown in the UI.
     */
    public static void setLabelsVisible(boolean show) {
        showLabels = show;
    }
    
    /**
     * Sets the extra shift of the title text.
     */
    public static void setTitleShift(int value) {
        titleShift = value;
    }
    
    /**
     * Returns the extra shift of the title text.
     */
    public static int getTitleShift() {
        return titleShift;
    }
    
    /**
     * Returns the title text's left inset for the orientation.
     */
    public static int getTitleLeftInset() {
        return Platform.isLandscape() ? wideInset : narrowInset;
    }
    
    /**
     * Returns the title text's right inset for the orientation.
     */
    public static int getTitleRightInset() {
        return !Platform.isLandscape() ? wideInset : narrowInset;
    }
    
    /**
     * Draws the label text in brackets when labels are shown.
     */
    public final void drawLabel(Graphics g, String label)
    {
        if (!showLabels) {
            return;
        }
        
        int align = 0;
        // When the title does not fit on its line, the label is drawn right-aligned (font align
        // code 3) at textEnd.
        if (!fitsOnLine) {
            align = 3;
        }
        
        TextRenderer.drawString(g, "[" + label + "]",
                             textEnd, textY,
                             align, fontId);
    }
    
    /**
     * Returns the width reserved for the header label.
     */
    public static int getLabelWidth() {
        if(showLabels)
			return labelWidth;
		else
			return 0;
    }
    
    /**
     * Scrolls to the last line if not already at the end.
     * 
     * @return true if the latest message was not yet selected or shown
     */
    public final boolean scrollToEnd() {
        return scrollIfNeeded(false);
    }
    
    /**
     * Internal: moves the selection or the view to the end, the view
     * also when forced.
     * 
     * @return true if the latest message was not yet selected or the view moved
     */
    private boolean scrollIfNeeded(boolean forceScroll)
    {
        boolean changed = false;
        
        if (cursorMode) {
            // Any message newer than the selected one counts as not yet at the end, even after the
            // selection moves.
            if (selectedMessage < entryCounter) {
                changed = true;
            }
            selectIndex(itemCount - 1);
        } else {
            if (firstVisible + visibleCount < itemCount ||
                forceScroll)
            {
                scrollTo(itemCount, false);
                scrollBar.moveTo(firstVisible);
                changed = true;
            }
        }
        return changed;
    }
    
    /**
     * Toggles expanded/collapsed state.
     */
    public final void toggleExpanded() {
        setExpanded(!expanded, true);
    }
    
    /**
     * Internal: toggles without allowing scroll-to-end.
     */
    private void toggleExpandedQuiet() {
        setExpanded(!expanded, false);
    }
    
    /**
     * Tick update; checks for idle timeout and issues a notice.
     * 
     * @return 0 if OK, -1 if the superclass tick returned a negative value
     */
    public final int tick() {
        if (super.tick() < 0) {
            return -1;
        }
        
        if (!idleWarned) {
            if (itemCount > 0) {
                long now = System.currentTimeMillis();
                // The notice fires once per quiet period; idleWarned is cleared only by incoming
                // chat or reset. With no rows, no notice is issued.
                if (now - lastMessageTime >= idleTimeout) {
                    showIdleWarning();
                }
            }
        }
        return 0;
    }
    
    /**
     * Issues an idle notice in the chat log.
     */
    private void showIdleWarning() {
        // The time printed is the moment the quiet period began, that is now minus the timeout.
        String idleSince = StringUtil.formatTime(System.currentTimeMillis() - idleTimeout);
        addStyledMessage(null, -1, "** " + 
                         Labels.getString(Labels.IDLE_WARNING) +
                         " " + idleSince,
        		3, GuiSkin.colorBorder);
        idleWarned = true;
    }
    
    /**
     * Enables or disables timestamp display.
     */
    public static void setTimestamps(boolean show) {
        showTimestamps = show;
    }
    
    /**
     * Returns the text of the currently selected chat message.
     */
    public final String getSelectedText() {
        String result = "";
        boolean firstLine = true;
        boolean lastCanMerge = false;
        
        for (int i = 0; i < entries.size(); i++) {
            TextLine entry = (TextLine) entries.elementAt(i);
            if (entry.messageNumber == selectedMessage) {
                // Rows of the selected message are joined with a space, except after a row that
                // ended in a hyphenated break.
                if (!firstLine && lastCanMerge) {
                    result = result + " ";
                } else {
                    firstLine = false;
                }
                lastCanMerge = !entry.trimEnd;
                result = result +
                        entry.getText();
            }
        }
        return result;
    }
    
    /**
     * Returns the label text of the currently selected item.
     */
    public final String getSelectedLabel() {
        for (int i = 0; i < entries.size(); i++) {
            TextLine entry = (TextLine) entries.elementAt(i);
            if (entry.messageNumber == selectedMessage) {
                // The first row of the message carries the sender label; null means no row
                // matches.
                return entry.senderName;
            }
        }
        return null;
    }
    
    /**
     * Returns the sender id of the currently selected item.
     */
    public final int getSelectedId() {
        for (int i = 0; i < entries.size(); i++) {
            TextLine entry = (TextLine) entries.elementAt(i);
            if (entry.messageNumber == selectedMessage) {
                // senderId holds the id given when the message was added; -1 when nothing matches.
                return entry.senderId;
            }
        }
        return -1;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("c");
        topPadding = 4;
        gapSize = 4;
        leftPadding = 5;
        textInset = 12;
        showTimestamps = true;
        labelWidth = 20;
        narrowInset = 10;
        wideInset = 74;
        showLabels = true;
        titleShift = 0;
    }

    /**
     * All static fields are zeroed; staticClinitSuperClone must run again before the class is
     * used.
     */
    public static void staticSuperCleaningRoutine() {
        topPadding = 0;
        gapSize = 0;
        leftPadding = 0;
        textInset = 0;
        showTimestamps = false;
        labelWidth = 0;
        narrowInset = 0;
        wideInset = 0;
        showLabels = false;
        titleShift = 0;
    }
}
