/*
 * Holds one row of text and bar segments laid out left to right, each placed at a running
 * horizontal offset, and tracks the tallest segment as the row height. Callers add segments, then
 * paint the row or read back its plain text. All instances share one static segment reference that
 * each loop uses and clears when done.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class TextLine
{
    /**
     * Caption2 segments in the order they were added; painting and getText walk them in that
     * order.
     */
    private Vector items;
    private int offset;
    private int width;
    /**
     * Height of the tallest segment added so far; it stays 0 while the line is empty.
     */
    private int lineHeight;
    /**
     * Shared by every TextLine as a loop variable and set back to null after each loop, so it
     * holds no segment between calls.
     */
    private static Caption2 current;
    public int rowColor;
    public int messageNumber;
    public boolean trimEnd;
    public int senderId;
    public String senderName;

    /**
     * The x argument is stored as messageNumber; the running offset starts at 0, so the first
     * segment is placed at the left edge.
     */
    public TextLine(int x, int width, int rowColor)
    {
        this.messageNumber = x;
        this.width = width;
        this.rowColor = rowColor;
        items = new Vector();
    }

    public final Caption2 add(String text, int font, int width)
    {
        return add(text, font, width, -1);
    }

    public final Caption2 add(String text, int font, int width, int marker)
    {
        // The segment gets the current offset, then offset moves by the width the caller gives,
        // not by a width measured here.
        current = new Caption2(text, font, offset);
        current.decoration = marker;
        items.addElement(current);
        offset += width;
        lineHeight = Math.max(lineHeight, TextRenderer.getLineHeight(font));
        return current;
    }

    public final Caption2 add(BarList bar, String text)
    {
        if(bar == null)
            return null;

        current = new Caption2(bar, text, offset);
        items.addElement(current);
        // Bars advance the offset by their own width rather than by a caller-supplied width.
        int w = bar.getWidth();
        offset += w;
        lineHeight = Math.max(lineHeight, bar.getHeight());
        return current;
    }

    public final void paint(Graphics g, int x, int y)
    {
        int size = items.size();
        for(int i = 0; i < size; i++)
        {
            current = (Caption2)items.elementAt(i);
            // Draws every segment at the vertical middle of the row, so with lineHeight 12 and y
            // 40 each segment gets 46.
            current.draw(g, x, y + lineHeight / 2);
        }

        current = null;
    }

    public final void paint(Graphics g, int x, int y, boolean filled, int color)
    {
        for(int i = 0; i < items.size(); i++)
        {
            current = (Caption2)items.elementAt(i);
            current.drawHighlighted(g, x, y, filled, color);
        }

        current = null;
    }

    /**
     * Negative once the added widths exceed the line width.
     */
    public final int getFreeWidth()
    {
        return width - offset;
    }

    public final String getText()
    {
        if(items.isEmpty())
            return "";
        String text = "";
        int size = items.size();
        for(int i = 0; i < size; i++)
        {
            current = (Caption2)items.elementAt(i);
            String itemText = current.text;
            // a leading "(xxxxx) " prefix on the first segment is dropped
            if(i == 0 && itemText.length() >= 8)
            {
                int len = 8;
                if(itemText.charAt(0) == '(' && itemText.charAt(len - 2) == ')')
                    itemText = itemText.substring(len);
            }
            text += itemText;
        }

        current = null;
        // trimEnd removes the last character of the joined text.
        if(trimEnd)
            text = text.substring(0, text.length() - 1);
        return text;
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("as");
    }

    /**
     * Clears only the shared segment reference; instance data is left as it is.
     */
    public static void staticSuperCleaningRoutine()
    {
        current = null;
    }

    static 
    {
		calrarel.CalraRel.classLoaded("as");
    }
}
