/*
 * Draws text from bitmap page images. loadFont reads a binary header and then, for each page, a
 * charset string, one width byte per character, a vertical offset and encoded image bytes. Each
 * character's index in the inherited charset maps to its page and to an x offset within that
 * page's strip. drawString shifts the start point by an alignment code, then copies each glyph's
 * column from its page; characters not in the charset only advance by defaultCharWidth. charWidth
 * and stringWidth give the same advance that drawString uses. The static scratch fields are shared
 * by every instance.
 */
package unnamed;

import galaxy.Midlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class BitmapFont extends WordWrapFont{

    /**
     * Used both as the line height and as the vertical unit for alignment.
     */
    private int ascent;
    private int defaultCharWidth;
    private int charSpacing = 0;
    private int pageCount;
    private Image pages[];
    private int pageOffsets[];
    private int pageHeights[];
    private int yOffset;
    private int charWidths[];
    private int charPage[];
    private int charSourceX[];
    /**
     * Static scratch values overwritten by drawString and charWidth on every call, so calls from
     * several threads would interfere.
     */
    private static int drawX;
    private static int charIndex;
    private static int pageIndex;
    /**
     * Holds only the current page's bytes while loading; cleared once loadFont finishes.
     */
    private static byte[] pageData;
    private static boolean useDelta;


    public BitmapFont()
    {
    }

    /**
     * Any exception stops loading where it happened and is swallowed, leaving later pages and
     * characters unset.
     */
    public final void loadFont(String folder, String fileName)
    {
        InputStream is = null;
        DataInputStream dis = null;
        is = CalraRel.getResourceAsStream(getClass(), (new StringBuffer()).append(folder).append(fileName).toString(), "bk");
        dis = new DataInputStream(is);
        Midlet.sout((new StringBuffer()).append("font.file = ").append(folder).append(fileName).append(", useDelta = ").append(useDelta).toString());
        try{
            int i = 0;
            int charCountAll = 0;
            dis.readInt();
            // The total character count comes from WordWrapFont.loadFont and sizes the three
            // per-character arrays.
            int total = WordWrapFont.loadFont();
            charPage = new int[total];
            charWidths = new int[total];
            charSourceX = new int[total];
            ascent = dis.readByte();
            if (useDelta)
            {
                ascent += 0;
            }
            defaultCharWidth = dis.readByte();
            charSpacing = dis.readByte();
            yOffset = dis.readByte();
            if (useDelta)
            {
                yOffset += 0;
            }
            // The byte is read to keep the stream in step; the page count actually used is the
            // inherited groupCount.
            pageCount = dis.readByte();
            pageCount = groupCount;
            pages = new Image[pageCount];
            pageOffsets = new int[pageCount];
            pageHeights = new int[pageCount];
            for (int size = pageCount; i < size; i++)
            {
                // readPage returns the running character count, so each page's characters continue
                // at the next charset index.
                charCountAll = readPage(dis, i, charCountAll, false);
            }

            dis.close();
        }catch(Exception ex) {};
        try{
            dis.close();
            is.close();
        }catch(IOException ex){}
        // Drops the last page buffer before asking for garbage collection.
        pageData = null;
        System.gc();
    }

    private int readPage(DataInputStream dis, int pageIndex, int charCountAll, boolean skipHeader)
        throws IOException
    {
        if (skipHeader)
        {
            // When skipHeader is set, a repeated header of one int and five bytes is skipped.
            dis.readInt();
            dis.readByte();
            dis.readByte();
            dis.readByte();
            dis.readByte();
            dis.readByte();
        }
        String chSet;
        // The length of the page's charset string gives the number of width bytes that follow.
        int counter = (chSet = StringUtil.readString(dis)).length();
        int offset = 0;
        for (int i = 0; i < counter; i++)
        {
            // Source x is the running sum of widths: widths 4, 6 and 5 give x offsets 0, 4 and 10.
            charWidths[charCountAll] = dis.readByte();
            charSourceX[charCountAll] = offset;
            charPage[charCountAll] = pageIndex;
            offset += charWidths[charCountAll] ;
            charCountAll++;
        }

        pageOffsets[pageIndex] = dis.readByte() ;
        // An int length, then that many image bytes decoded by Image.createImage.
        pageData = new byte[counter = dis.readInt()];
        dis.readFully(pageData, 0, counter);
        pages[pageIndex] = Image.createImage(pageData, 0, counter);
        pageHeights[pageIndex] = pages[pageIndex].getHeight() ;
        return charCountAll;
    }

    public final int drawString(Graphics g, String s, int x, int y, int align)
    {
        if (s == null)
        {
            return 0;
        }
        int length;
        if ((length = s.length()) == 0)
        {
            return 0;
        }
        // Codes 1 and 4 centre horizontally; 3, 6 and 7 right-align; 2, 4 and 7 move up by half
        // the ascent; 5 and 6 move up by the full ascent. For example, align 1 with a width of 12
        // starts 6 pixels to the left.
        switch (align)
        {
        case 1: // '\001'
            x -= stringWidth(s) / 2 ;
            break;

        case 4: // '\004'
            x -= stringWidth(s) / 2;
            y -= ascent / 2;
            break;
        case 2: // '\002'
            y -= ascent / 2;
            break;
        case 3: // '\003'
            x -= stringWidth(s);
            break;

        case 5: // '\005'
            y -= ascent;
            break;

        case 6: // '\006'
            x -= stringWidth(s);
            y -= ascent;
            break;
        case 7: // '\007'
            x -= stringWidth(s);
            y -= ascent / 2;
            break;
        default:
            break;
        }
        drawX = x;
        int startIndex = 0;
        int endIndex = 0;
        // startIndex and endIndex both equal i, so each outer pass draws exactly one character.
        for (int i = 0; i < length; i += (endIndex - startIndex) + 0, i++)
        {
            s.charAt(i);
            startIndex = i;
            endIndex = i;
            for (int j = startIndex; j <= endIndex; j++)
            {
                char ch = s.charAt(j);
                charIndex = charset.indexOf(ch);
                if (charIndex >= 0)
                {
                    pageIndex = charPage[charIndex];
                    // Copies the glyph's column at full page height, lowered by yOffset plus the
                    // page's own offset.
                    g.drawRegion(pages[pageIndex], charSourceX[charIndex], 0, charWidths[charIndex], pageHeights[pageIndex], 0, drawX, y+ yOffset + pageOffsets[pageIndex], 0);
                    drawX += charWidths[charIndex] ;
                } else
                {
                    drawX += defaultCharWidth ;
                }
                drawX += charSpacing ;
            }

            drawX += 0;
        }

        // Advance width including the trailing spacing: widths 4 and 6 with spacing 1 give 12.
        return drawX - x;
    }

    /** Высчитывает ширину заданного символа */
    public final int charWidth(char ch)
    {
        // Sets the shared charIndex as a side effect.
        if ((charIndex = charset.indexOf(ch)) != -1)
        {
            return charWidths[charIndex] + charSpacing;
        } else
        {
            return defaultCharWidth + charSpacing;
        }
    }

    /** Возвращает ширину заданной строки */
    public final int stringWidth(String st)
    {
        if (st == null)
        {
            return 0;
        }
        int length = st.length();
        if (length == 0)
        {
            return 0;
        }
        int width = 0;
        for (int i = 0; i < length; i++)
        {
            width += charWidth(st.charAt(i));
        }
        return width;
    }

    /** Возвращает высоту строки */
    public final int getLineHeight()
    {
        return ascent;
    }

    /**
     * Ignored; the colours come from the page images.
     */
    public final void setColor(int color)
    {
    }


    /**
     * Repeats the static initializer's work; staticSuperCleaningRoutine resets the same statics.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("bk");
        useDelta = true;
    }

    public static void staticSuperCleaningRoutine()
    {
        drawX = 0;
        charIndex = 0;
        pageIndex = 0;
        pageData = null;
        useDelta = false;
    }


    static
    {
        CalraRel.classLoaded("bk");
        useDelta = true;
    }
}
