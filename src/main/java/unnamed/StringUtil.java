package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * Static helpers shared by both families: number parsing, splitting and replacing text, random
 * numbers, time formatting, a clip stack and image drawing helpers.
 */
public final class StringUtil
{
    /**
     * The 62 characters of key hashes and mixed keys, in digit order: a character's index plus 1
     * is its base-63 digit.
     */
    public static String alphabet;
    private static Random random;
    /**
     * Saved clip rectangles, each an int[4] of x, y, width and height; saveClip pushes,
     * restoreClip pops.
     */
    private static Vector clipStack;

    static
    {
        CalraRel.classLoaded("l");
        // The alphabet holds 62 characters, so an index plus 1 runs from 1 to 62 and no digit is
        // 0.
        alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        random = new Random();
        clipStack = new Vector();
    }

    /**
     * Decimal text to int; null, empty or non-numeric text gives 0. Surrounding spaces are
     * ignored.
     */
    public static int parseInt(String s)
    {
        if (s == null)
            return 0;
        try
        {
            // Values outside the int range also give 0, because Integer.parseInt rejects them.
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * Hex digits to int, e.g. "ff" gives 255; null or non-hex text gives 0.
     */
    public static int parseHex(String s)
    {
        if (s == null)
            return 0;
        try
        {
            // Eight hex digits above 7fffffff do not fit in an int and give 0. For example,
            // "ff0000" gives 16711680.
            return Integer.parseInt(s.trim(), 16);
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * A colour written "#rrggbb" (hex) or as a decimal number; null or bad text gives 0.
     */
    public static int parseColor(String s)
    {
        if (s == null)
            return 0;
        s = s.trim();
        // A lone "#" gives parseHex of "", which is 0.
        if (s.length() > 0 && s.charAt(0) == '#')
            return parseHex(s.substring(1));
        return parseInt(s);
    }

    /**
     * Splits at single spaces, e.g. "5 a  b" gives "5", "a", "", "b".
     */
    public static String[] split(String s)
    {
        // Only the space character separates fields. Tabs and other whitespace stay inside the
        // fields.
        return split(s, ' ');
    }

    /**
     * Splits at every separator; empty fields are kept, so n separators give n + 1 fields. Null
     * gives null.
     */
    public static String[] split(String s, char separator)
    {
        if (s == null)
            return null;
        Vector parts = new Vector();
        int start = 0;
        int pos;
        // Empty input gives one empty field, and a trailing separator gives a trailing empty
        // field. For example, "a,,b," gives "a", "", "b", "".
        while ((pos = s.indexOf(separator, start)) >= 0)
        {
            parts.addElement(s.substring(start, pos));
            start = pos + 1;
        }
        parts.addElement(s.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Splits like split(String, char) and parses each field with parseInt.
     */
    public static int[] splitToInts(String s, char separator)
    {
        String[] parts = split(s, separator);
        if (parts == null)
            return null;
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
            result[i] = parseInt(parts[i]);
        return result;
    }

    /**
     * Replaces every occurrence of from, scanning left to right; replaced text is not searched
     * again, so replacing "<" with "< " ends.
     */
    public static String replaceAll(String s, String from, String to)
    {
        // An empty from is refused here. indexOf("") matches at every position, and start would
        // never move past it.
        if (s == null || from == null || from.length() == 0)
            return s;
        int pos = s.indexOf(from);
        // When nothing matches, the same String object is returned.
        if (pos < 0)
            return s;
        StringBuffer out = new StringBuffer();
        int start = 0;
        while (pos >= 0)
        {
            out.append(s.substring(start, pos));
            out.append(to);
            start = pos + from.length();
            pos = s.indexOf(from, start);
        }
        out.append(s.substring(start));
        return out.toString();
    }

    /**
     * Drops leading spaces and control characters; the end of the text is kept as it is.
     */
    public static String trimLeading(String s)
    {
        if (s == null)
            return null;
        int i = 0;
        int length = s.length();
        // Everything at or below the space character counts, including tab, newline and NUL.
        while (i < length && s.charAt(i) <= ' ')
            i++;
        return i == 0 ? s : s.substring(i);
    }

    public static void appendChars(StringBuffer buf, char ch, int count)
    {
        // A count of 0 or less appends nothing.
        for (int i = 0; i < count; i++)
            buf.append(ch);
    }

    /**
     * Equal texts, where two nulls are equal and null never equals a text.
     */
    public static boolean sameText(String a, String b)
    {
        if (a == null)
            return b == null;
        return a.equals(b);
    }

    /**
     * Whether values[start..end-1] holds value; an end below 0 means the end of the array, and a
     * null array holds nothing.
     */
    public static boolean matchesFilter(int value, int[] values, int start, int end)
    {
        if (values == null)
            return false;
        // Only end is clamped to the array. start is used as given, so it must be between 0 and
        // the array length.
        if (end < 0 || end > values.length)
            end = values.length;
        for (int i = start; i < end; i++)
        {
            if (values[i] == value)
                return true;
        }
        return false;
    }

    /**
     * Whether the list holds index; a null list holds nothing.
     */
    public static boolean containsIndex(int index, int[] list)
    {
        return matchesFilter(index, list, 0, -1);
    }

    /**
     * Reads one string as written by DataOutputStream.writeUTF.
     */
    public static String readString(DataInputStream in) throws IOException
    {
        return in.readUTF();
    }

    /**
     * The time of day of a millisecond time as "hh:mm" in the device's time zone, e.g. "09:05".
     */
    public static String formatTime(long time)
    {
        // The default Calendar uses the device's time zone, so the same time can print differently
        // on different devices.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(time));
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        StringBuffer out = new StringBuffer();
        if (hours < 10)
            out.append('0');
        out.append(hours).append(':');
        if (minutes < 10)
            out.append('0');
        out.append(minutes);
        return out.toString();
    }

    /**
     * Width of the text in the device's default font; null measures 0.
     */
    public static int measureWidth(String s)
    {
        if (s == null)
            return 0;
        // This measures in the default font, not in the font the text is drawn with.
        return Font.getDefaultFont().stringWidth(s);
    }

    /**
     * A random number from 0 to bound - 1; a bound of 0 or less gives 0.
     */
    public static int randomInt(int bound)
    {
        if (bound <= 0)
            return 0;
        return random.nextInt(bound);
    }

    /**
     * A random number from min to max, both included.
     */
    public static int randomBetween(int min, int max)
    {
        // If max is below min, or the range overflows int, the bound is 0 or less and the result
        // is min. For example, 3 to 5 gives a bound of 3 and a result of 3, 4 or 5.
        return min + randomInt(max - min + 1);
    }

    /**
     * Pushes the current clip so that restoreClip can bring it back.
     */
    public static void saveClip(Graphics g)
    {
        // There is one stack for all callers, so every save needs exactly one restore, in nesting
        // order. After staticSuperCleaningRoutine the stack is null until staticClinitSuperClone
        // runs.
        clipStack.addElement(new int[] {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()});
    }

    /**
     * Pushes the current clip, then narrows it to the rectangle.
     */
    public static void saveClip(Graphics g, int x, int y, int width, int height)
    {
        saveClip(g);
        // clipRect intersects the new rectangle with the current clip, so the narrowed clip never
        // reaches outside the saved one.
        g.clipRect(x, y, width, height);
    }

    /**
     * Narrows the current clip to the rectangle without saving it.
     */
    public static void clipRect(Graphics g, int x, int y, int width, int height)
    {
        g.clipRect(x, y, width, height);
    }

    /**
     * Pops the clip saved last; with nothing saved the clip is left as it is.
     */
    public static void restoreClip(Graphics g)
    {
        int size = clipStack.size();
        if (size == 0)
            return;
        int[] clip = (int[]) clipStack.elementAt(size - 1);
        clipStack.removeElementAt(size - 1);
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Outlines the rectangle in the colour.
     */
    public static void drawFrame(Graphics g, int x, int y, int width, int height, int color)
    {
        g.setColor(color);
        // Graphics.drawRect covers width + 1 by height + 1 pixels.
        g.drawRect(x, y, width, height);
    }

    /**
     * A dotted line from x to x + width at y in the current colour: every other pixel is set.
     */
    public static void drawMarker(Graphics g, int x, int y, int width)
    {
        // Both ends are included. A width of 4 sets dots at x, x + 2 and x + 4.
        for (int i = 0; i <= width; i += 2)
            g.drawLine(x + i, y, x + i, y);
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor)
    {
        // An anchor of 0 is drawn as TOP | LEFT.
        g.drawImage(image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * Draws the whole image with a Sprite transform (e.g. 2 mirrors it, 3 turns it by 180
     * degrees, 5 by 90).
     */
    public static void drawTransformed(Graphics g, Image image, int x, int y, int transform, int anchor)
    {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * Repeats the image over width x height from x, y, cutting the last row and column at the
     * edge. A width or height of 0 means one image width or height.
     */
    public static void tileImage(Graphics g, Image image, int x, int y, int width, int height, int anchor)
    {
        tileImageTransformed(g, image, x, y, width, height, anchor, 0);
    }

    /**
     * tileImage with each tile mirrored left to right, for the right-hand copy of a left edge.
     */
    public static void tileImageMirrored(Graphics g, Image image, int x, int y, int width, int height, int anchor)
    {
        tileImageTransformed(g, image, x, y, width, height, anchor, 2);
    }

    /**
     * tileImage with each tile drawn with a Sprite transform; transforms 4 to 7 turn the tile by
     * 90 degrees, so its width and height swap. The anchor is not used: tiles run from the top
     * left corner x, y.
     */
    public static void tileImageTransformed(Graphics g, Image image, int x, int y, int width, int height,
            int anchor, int transform)
    {
        if (image == null)
            return;
        int tileWidth = image.getWidth();
        int tileHeight = image.getHeight();
        if (transform >= 4)
        {
            // The tiles step by the size of the turned tile, not by the size of the stored image.
            tileWidth = image.getHeight();
            tileHeight = image.getWidth();
        }
        // A width or height of 0 means one tile. A negative width or height draws nothing.
        if (width == 0)
            width = tileWidth;
        if (height == 0)
            height = tileHeight;
        if (width <= 0 || height <= 0 || tileWidth <= 0 || tileHeight <= 0)
            return;
        // The clip cuts off the overhang of the last row and column of tiles. It is restored
        // before returning.
        saveClip(g, x, y, width, height);
        for (int ty = y; ty < y + height; ty += tileHeight)
        {
            for (int tx = x; tx < x + width; tx += tileWidth)
            {
                if (transform == 0)
                    g.drawImage(image, tx, ty, Graphics.TOP | Graphics.LEFT);
                else
                    g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, tx, ty,
                            Graphics.TOP | Graphics.LEFT);
            }
        }
        restoreClip(g);
    }

    /**
     * Sleeps the current thread; an interruption only ends the sleep early.
     */
    public static void sleep(long millis)
    {
        try
        {
            // The wait may be shorter than millis if the thread is interrupted.
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
        }
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("l");
        // This sets every field again, which undoes staticSuperCleaningRoutine.
        alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        random = new Random();
        clipStack = new Vector();
    }

    public static void staticSuperCleaningRoutine()
    {
        // Until staticClinitSuperClone runs, randomInt and the clip helpers cannot be used.
        alphabet = null;
        random = null;
        clipStack = null;
    }
}
