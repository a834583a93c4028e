/*
 * Defines an abstract font whose subclasses measure and draw strings, and collects static text
 * routines around it: line wrapping, character normalization and masking of listed words. loadFont
 * reads the character groups and mapping tables from a resource; it needs instance, which the
 * constructor sets. normalize and mapChars then rely on those tables. wrap measures text with
 * charWidth and leaves the indices of hyphenated lines in hyphenCount and hyphenPositions for the
 * getters. setFilterRules must run before filterWords, which builds a CharNode2 chain with
 * mapChars and masks each matched word in the original text.
 */
package unnamed;

import galaxy.Midlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public abstract class WordWrapFont
{
    public static String charset;
    /**
     * Set by the most recent subclass constructor; loadFont uses its class to find the font
     * resource.
     */
    public static WordWrapFont instance;
    public static String charGroups[];
    public static int groupCount;
    public static String from;
    private static String to;
    private static int hyphenCount;
    /**
     * Indices of the result lines that end in an added hyphen, or null when the last wrap added
     * none.
     */
    private static int hyphenPositions[];
    private static String lowerFrom;
    private static String lowerTo;
    private static String words[];
    private static String postfixes[];
    private static String allowed[];
    private static char maskChar;

    public WordWrapFont()
    {
        instance = this;
    }

    public abstract int getLineHeight();

    public abstract void setColor(int color);

    public abstract int charWidth(char c);

    public abstract int stringWidth(String s);

    public abstract int drawString(Graphics graphics, String s, int x, int y, int align);

    public static int getHyphenCount()
    {
        return hyphenCount;
    }

    public static int[] getHyphenPositions()
    {
        return hyphenPositions;
    }

    /**
     * A maxHyphenation of -1 leaves no limit; 0 forces every break at the overflow position.
     */
    public final String[] wrap(String text, int lineWidth, int lineCount, boolean useHyphenator)
    {
        return wrap(text, lineWidth, lineCount, -1, useHyphenator);
    }

    public final String[] wrap(String text, int lineWidth, int lineCount, int maxHyphenation, boolean useHyphenator)
    {
        // The hyphen statistics are reset on every call, so they only ever describe the latest
        // wrap.
        hyphenCount = 0;
        hyphenPositions = null;
        if(text == null)
            return null;
        int textLen;
        if((textLen = text.length()) == 0)
            return null;
        // Text that fits whole comes back as a single line, and no hyphen data is recorded.
        if(stringWidth(text) <= lineWidth)
            return (new String[] {
                text
            });
        Vector lines = new Vector();
        Vector hyLines = new Vector();
        int itemWidth = 0;
        int lastBreakPos = 0;
        // break kinds: 0 forced, 1 space, 2 hyphen, 3 punctuation
        int lastBreakType = -1;
        int pos = 0;
        int hyphenCharWidth = 0;
        if(useHyphenator)
            hyphenCharWidth = charWidth('-');
        while(textLen > 0) 
        {
            char curChar = text.charAt(pos);
            if(curChar == ' ')
            {
                lastBreakPos = pos;
                lastBreakType = 1;
            }
            // Example with every character 10 wide and lineWidth 30, text "ab cd": the space at
            // position 2 records a space break, and the width there reaches 30. No punctuation
            // follows, so the line is "ab". The break moves past the space, and the remainder "cd"
            // fits, which ends the loop with ["ab", "cd"].
            itemWidth += charWidth(curChar);
            if(itemWidth >= lineWidth)
            {
                // move the break to the last punctuation before the current position
                int wrapPos = lastBreakPos;
                int oldWrapPos;
                do
                {
                    oldWrapPos = wrapPos;
                }
                while((wrapPos = findPunctuation(text, wrapPos + 1)) >= 0 && wrapPos < pos);
                if(oldWrapPos != lastBreakPos)
                {
                    lastBreakPos = oldWrapPos;
                    lastBreakType = 3;
                }
                // With no earlier break, the line is cut just before the overflowing character.
                // maxHyphenation is only compared with 0 here, so 0 forces this cut every time.
                if(lastBreakPos == 0 || maxHyphenation == 0)
                {
                    lastBreakPos = pos;
                    lastBreakType = 0;
                }
                // A hyphen or punctuation break keeps that character at the end of the current
                // line.
                if(lastBreakType == 2 || lastBreakType == 3)
                    lastBreakPos++;
                String lastBreakText = text.substring(0, lastBreakPos);
                if(lastBreakType == 2 && useHyphenator)
                {
                    lastBreakText += "-";
                    hyphenCount = hyphenCount + 1;
                    // The index of the line about to be added is stored as a string and parsed
                    // back into hyphenPositions at the end.
                    hyLines.addElement("" + lines.size());
                }
                lines.addElement(lastBreakText);
                if(lastBreakType == 1)
                {
                    lastBreakPos++;
                    hyphenCount = hyphenCount - 1;
                }
                text = text.substring(lastBreakPos);
                // Leading spaces of the remaining text are dropped, and the scan restarts at its
                // first character with the width at 0.
                text = StringUtil.trimLeading(text);
                lastBreakPos = 0;
                textLen = text.length();
                pos = 0;
                lastBreakType = -1;
                itemWidth = 0;
                if(stringWidth(text) <= lineWidth)
                {
                    lines.addElement(text);
                    break;
                }
                // Once lineCount lines exist, any remaining text is dropped and not returned.
                if(lineCount > 0 && lines.size() >= lineCount)
                    break;
                continue;
            }
            int hyphenPos;
            // A hyphen break is only recorded where the text so far plus a hyphen still fits on
            // the line.
            if(itemWidth + hyphenCharWidth <= lineWidth && (hyphenPos = findBreak(text, pos, lastBreakPos)) >= 0)
            {
                lastBreakPos = hyphenPos;
                lastBreakType = 2;
            }
            pos++;
        }
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        if(!hyLines.isEmpty())
        {
            int hlpCount = hyLines.size();
            hyphenPositions = new int[hlpCount];
            for(int i = 0; i < hlpCount; i++)
                hyphenPositions[i] = StringUtil.parseInt((String)hyLines.elementAt(i));

        }
        return result;
    }

    private static int findBreak(String text, int pos, int prev)
    {
        // A break is allowed at pos when the character there is in the listed set and the one
        // before is not. At least 2 characters must lie since prev, and the next punctuation and
        // the next space must each be more than 2 characters away.
        char ch = text.charAt(pos);
        char chb = '\0';
        // Position 1 never reads its predecessor, so chb stays 0 and positions 0 and 1 never
        // qualify.
        if(pos - 1 > 0)
            chb = text.charAt(pos - 1);
        int textLen = text.length();
        // Example: in "xtabcd", pos 2 holds 'a', which is in the set, and the 't' before it is
        // not. pos - prev is 2, and with no punctuation or space the distances are both 4, so 2 is
        // returned.
        if("\u0410\u0430\u0415\u0435\u0401\u0451\u0418\u0438\u041E\u043E\u0423\u0443\u042B\u044B\u042D\u044D\u042E\u044E\u042F\u044FAaEeIiOoUuYy".indexOf(ch) >= 0 && chb != 0)
        {
            if("\u0410\u0430\u0415\u0435\u0401\u0451\u0418\u0438\u041E\u043E\u0423\u0443\u042B\u044B\u042D\u044D\u042E\u044E\u042F\u044FAaEeIiOoUuYy".indexOf(chb) < 0 && pos - prev >= 2)
            {
                int nextPunct = -1;
                int nextSpace = -1;
                if((nextPunct = findPunctuation(text, pos)) < 0)
                    nextPunct = textLen;
                if((nextSpace = text.indexOf(" ", pos + 1)) < 0)
                    nextSpace = textLen;
                if(nextPunct - pos > 2 && nextSpace - pos > 2)
                    return pos;
            }
        }
        return -1;
    }

    public static int findPunctuation(String text, int start)
    {
        String chars = ",.;:-!?+=_~*/\\()[]{}@#$%^&";
        // 1000000 marks "not found" and is turned into -1. Otherwise the result is the smallest
        // index at or after start holding any listed character.
        int minPos = 1000000;
        int charsLen = chars.length();
        for(int i = 0; i < charsLen; i++)
        {
            char ch = chars.charAt(i);
            int pos;
            if((pos = text.indexOf(ch, start)) >= 0 && pos < minPos)
                minPos = pos;
        }

        if(minPos == 1000000)
            minPos = -1;
        return minPos;
    }

    public static String normalize(String in)
    {
        return normalize(in, false);
    }

    public static String normalize(String in, boolean yieldOften)
    {
        if(in == null)
            return null;
        int inLen;
        if((inLen = in.length()) == 0)
            return "";
        StringBuffer buf = new StringBuffer();
        for(int i = 0; i < inLen; i++)
        {
            char ch = in.charAt(i);
            int pos;
            // The from/to table is tried first, then the two long dashes become '-'. Any character
            // left outside charset becomes a space, so charset must already have been loaded by
            // loadFont.
            if((pos = from.indexOf(ch)) >= 0)
                ch = to.charAt(pos);
            else
            if(ch == '\u2013' || ch == '\u2014')
                ch = '-';
            else
            if(charset.indexOf(ch) < 0)
                ch = ' ';
            buf.append(ch);
            // With yieldOften set, the thread yields every 50 characters during long conversions.
            if(yieldOften && i % 50 == 0)
                Platform.yieldThread();
        }

        return buf.toString();
    }

    public static void setFilterRules(String ruleWords, String rulePostfixes, String ruleAllowed, char ruleChar)
    {
        // A null word list turns filtering off. Otherwise the other three strings are trimmed and
        // split too.
        if(ruleWords == null)
        {
            words = null;
            return;
        }
        ruleWords = ruleWords.trim();
        rulePostfixes = rulePostfixes.trim();
        ruleAllowed = ruleAllowed.trim();
        words = StringUtil.split(ruleWords);
        postfixes = StringUtil.split(rulePostfixes);
        allowed = StringUtil.split(ruleAllowed);
        maskChar = ruleChar;
        Midlet.sout((new StringBuffer()).append("FW words = ").append(ruleWords).toString());
        Midlet.sout((new StringBuffer()).append("FW postfixes = ").append(rulePostfixes).toString());
        Midlet.sout((new StringBuffer()).append("FW allowed = ").append(ruleAllowed).toString());
        Midlet.sout((new StringBuffer()).append("FW char = ").append(ruleChar).toString());
    }

    public static String mapChars(String text)
    {
        StringBuffer normalText = new StringBuffer();
        // Spaces are skipped and other characters are mapped through lowerFrom/lowerTo. A
        // character is kept only if it lies in a character group other than 4, 5 and 8. Each kept
        // character becomes a CharNode2 with its index in the lowercased copy, linked to the one
        // before.
        String inputLower = text.toLowerCase();
        int textLen = text.length();
        CharNode2 last = null;
        CharNode2.reset();
        for(int i = 0; i < textLen; i++)
        {
            char ch = inputLower.charAt(i);
            if(ch == ' ')
                continue;
            int pos = 0;
            if((pos = lowerFrom.indexOf(ch)) >= 0)
                ch = lowerTo.charAt(pos);
            for(int g = 0; g < groupCount; g++)
            {
                if(g == 4 || g == 5 || g == 8)
                    continue;
                String group = charGroups[g];
                if(group.indexOf(ch) < 0)
                    continue;
                normalText.append(ch);
                CharNode2 cur = new CharNode2(ch, i);
                if(last != null)
                    last.link(cur);
                last = cur;
                break;
            }

        }

        return normalText.toString();
    }

    /**
     * Returns the end node of the first allowed pattern matching at start, or null.
     */
    public static CharNode2 findRule(CharNode2 start)
    {
        int c = 0;
        // Patterns are tried in list order, and the first match wins.
        do
        {
            if(c >= allowed.length)
                break;
            String pattern = allowed[c];
            CharNode2 cur;
            if((cur = CharNode2.matchPrefix(start, pattern)) != null)
                return cur;
            c++;
        } while(true);
        return null;
    }

    public static String filterWords(String textIn)
    {
        if(words == null)
            return textIn;
        StringBuffer textOut = new StringBuffer();
        // Only the node chain built by mapChars is used here; the returned string is ignored.
        mapChars(textIn);
        int textOutPos = 0;
        int textInPos = 0;
        CharNode2 start = CharNode2.getFirst();
        CharNode2 p;
        while((p = start) != null) 
        {
            boolean found;
            found = false;
            CharNode2 cur = null;
            // Allowed sequences take priority over listed words.
            if((cur = findRule(p)) != null)
            {
                p = cur;
                Midlet.sout((new StringBuffer()).append("char1 = ").append(p.ch).toString());
                // an allowed sequence is skipped whole
                start = p.next;
                continue;
            }
            int c = 0;
            do
            {
                if(c >= words.length)
                    break;
                String word = words[c];
                int i = 0;
                // A word is only tried joined with a postfix, so every word is combined with each
                // postfix in turn.
                do
                {
                    if(i >= postfixes.length)
                        break;
                    String postfix = postfixes[i];
                    String pattern = word;
                    pattern += postfix;
                    CharNode2 matchEnd;
                    if((matchEnd = CharNode2.matchPrefix(p, pattern)) != null)
                    {
                        // Copies the original text up to the match, then writes maskChar once
                        // per matched original character instead of the match.
                        int startPos = p.pos;
                        String subStr = textIn.substring(textOutPos, startPos);
                        textOut.append(subStr);
                        textOutPos = matchEnd.pos + 1;
                        if(maskChar > '\0')
                            StringUtil.appendChars(textOut, maskChar, textOutPos - startPos);
                        found = true;
                        p = matchEnd;
                        break;
                    }
                    i++;
                } while(true);
                if(found)
                {
                    Midlet.sout("break");
                    break;
                }
                c++;
            } while(true);
            start = p.next;
        }
        // Whatever follows the last match is copied as it is; with no match this is the whole
        // input.
        if(textInPos < textIn.length())
        {
            int textInLen;
            if((textInLen = textIn.length()) > textOutPos)
            {
                String rest = textIn.substring(textOutPos, textInLen);
                textOut.append(rest);
            }
        }
        if(textOut.length() > 0)
            return textOut.toString();
        else
            return textIn;
    }

    public static int loadFont()
    {
        // Loading happens once; later calls return the cached charset length.
        if(charset != null)
            return charset.length();
        DataInputStream in = null;
        InputStream stream = null;
        stream = CalraRel.getResourceAsStream(instance.getClass(), "/res/fonts/f", "at");
        in = new DataInputStream(stream);
        try
        {
            // The resource starts with an int that is read and skipped. Then come the group count
            // as a string, one string per group, and the from, to, lowerFrom and lowerTo tables.
            in.readInt();
            String countText = null;
            countText = StringUtil.readString(in);
            groupCount = StringUtil.parseInt(countText);
            charGroups = new String[groupCount];
            charset = "";
            for(int i = 0; i < groupCount; i++)
            {
                String group = StringUtil.readString(in);
                charset += group;
                charGroups[i] = group;
            }

            from = StringUtil.readString(in);
            to = StringUtil.readString(in);
            lowerFrom = StringUtil.readString(in);
            lowerTo = StringUtil.readString(in);
        }
        catch(Exception ex) { }
        try
        {
            in.close();
            stream.close();
        }
        catch(IOException ioex) { }
        return charset.length();
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("at");
        // Empty tables let the indexOf lookups in normalize and mapChars run before loadFont.
        from = "";
        to = "";
        lowerFrom = "";
        lowerTo = "";
    }

    public static void staticSuperCleaningRoutine()
    {
        // Sets every static field back to null or zero, including the mapping tables, which the
        // static initializer had set to empty strings.
        charset = null;
        instance = null;
        charGroups = null;
        groupCount = 0;
        from = null;
        to = null;
        hyphenCount = 0;
        hyphenPositions = null;
        lowerFrom = null;
        lowerTo = null;
        words = null;
        postfixes = null;
        allowed = null;
        maskChar = '\0';
    }

    static 
    {
		calrarel.CalraRel.classLoaded("at");
        from = "";
        to = "";
        lowerFrom = "";
        lowerTo = "";
    }

}
