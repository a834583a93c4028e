/*
 * Turns an HTML-like page string into a flat array of HtmlTag objects. wrapBody trims or adds the
 * body markers. parseHtml scans for known tags, turns the text between them into "p" tags through
 * addText, reads quoted attributes with parseAttribute and indexOfUnescaped, and recurses into
 * container tags to build their children. Two cursors drive the scan: startIndex marks where
 * pending text begins, and currentIndex marks where the next search for '<' starts. Any exception
 * ends a parse quietly and keeps what was collected so far.
 */
package unnamed;

import java.util.Vector;

import calrarel.CalraRel;
import galaxy.Midlet;

public final class HtmlParser2 {

    static {
        CalraRel.classLoaded("dn");
    }

    /**
     * Cuts everything before a "<body" found past position 0, prepends "<body>" when there is
     * none, and appends "</body>" when no "</body" occurs. For example, "<html><body>hi" becomes
     * "<body>hi" and then "<body>hi</body>". An exception returns the text as it stood at that
     * point.
     */
    public static String wrapBody(String text) {
        try {
            int index = 0;
            if ((index = text.indexOf("<body")) > 0) {
                text = text.substring(index);
            } else if (index < 0) {
                text = "<body>" + text;
            }
            int end = 0;
            if ((end = text.indexOf("</body")) < 0) {
                text = text + "</body>";
            }
            System.gc();
        } catch (Exception ex) {
        }
        return text;

    }

    public static HtmlTag[] parseHtml(String page) {
        Vector parsedHtml = new Vector();

        String tagName = "";
        boolean parsingFinished = false;
        int startIndex = 0;
        int currentIndex = 0;
        int textLength = page.length();
        String text = null;

        try {
            while (!parsingFinished) {
                // When no '<' is left, newStartIndex is -1 and the name checks below are skipped,
                // so the remaining text is flushed as the last paragraph further down.
                int newStartIndex = page.indexOf('<', currentIndex);
                int endOfTag = page.indexOf(' ', newStartIndex);
                //first check ' ' then '>', for case <table rowSpan="4">
                int closeBracketPos = page.indexOf('>', newStartIndex);
                if (closeBracketPos < 0) {
                    closeBracketPos = textLength;
                }
                // The tag name ends at whichever comes first, a space or '>', or at the page end
                // when there is no '>'.
                if ((endOfTag > closeBracketPos) || (endOfTag < 0)) {
                    endOfTag = closeBracketPos;
                }

                //if tag is not correct - its name is too short or it isn't found in our knownTags list -> skip
                if (newStartIndex >= currentIndex) {
                    // A '<' followed directly by a space or '>' has an empty name and is skipped.
                    // Skipping here, like skipping an unknown tag, moves only currentIndex, so the
                    // skipped markup stays inside the pending text that starts at startIndex.
                    if (endOfTag < newStartIndex + 2) {
                        currentIndex = endOfTag + 1;
                        continue;
                    } else {
                        tagName = page.substring(newStartIndex + 1, endOfTag);
                        if (!HtmlTag.isKnownTag(tagName)) {
                            currentIndex = endOfTag + 1;
                            continue;
                        }
                    }
                }

                //2. если нашли начало тега
                if (newStartIndex > startIndex) { //text precedes the tag
                    // Text between the end of the previous tag and this one becomes a paragraph,
                    // added before the tag itself.
                    text = page.substring(startIndex, newStartIndex);
                    addText(text, parsedHtml, false);

                } else if (newStartIndex < 0) {//если это вообще последний тег
                    // Everything from startIndex to the page end becomes the final paragraph, and
                    // scanning stops.
                    text = page.substring(startIndex);
                    addText(text, parsedHtml, false);
                    break;
                }
                //processing <br> tag manually
                if ((tagName.length() == 2 || tagName.length() == 3) && tagName.startsWith("br")) {
                    // The "br" name covers "<br>", "<br/>" and "<br ...>". If another '<' comes
                    // before its '>', the br is kept as text: startIndex moves back to its '<' so
                    // it joins the following text, and the scan resumes at that next '<'.
                    int brEnd = page.indexOf(">", newStartIndex + 3);
                    int nextTag = page.indexOf("<", newStartIndex + 3);
                    if (nextTag > 0 && nextTag < brEnd) {
                        currentIndex = nextTag;
                        startIndex = newStartIndex;
                    } else {
                        parsedHtml.addElement(new HtmlTag("br"));
                        // a br without its '>' ends the page (at -1 the scan would start again
                        // at 0 and never end)
                        if (brEnd < 0) {
                            brEnd = textLength;
                        }
                        currentIndex = brEnd + 1;
                        startIndex = brEnd + 1;
                    }
                    if (currentIndex >= textLength) {
                        parsingFinished = true;
                    }
                    continue;
                }

                //3.a create tag
                HtmlTag tag = new HtmlTag(tagName);
                parsedHtml.addElement(tag);
                // Attribute parsing starts at the space or '>' that ended the name.
                currentIndex = endOfTag;

                //3.b parse attributes
                int closingBracket;
                int closingTag;
                while (true) {
                    Platform.yieldThread();
                    // An '=' counts only when it comes before the next '>' and before any "/>".
                    // Each parsed attribute moves currentIndex just past its closing quote, so the
                    // loop walks a="1" b="2" one pair at a time.
                    closingBracket = page.indexOf('>', currentIndex);
                    int curIndexOfEquals = page.indexOf('=', currentIndex);
                    closingTag = page.indexOf("/>", currentIndex);

                    //between '<tag' and '>' MUST be equals, or we should stop
                    if ((closingBracket >= curIndexOfEquals)
                            &&
                            ((closingTag < 0)
                                    ||
                                    (closingTag >= curIndexOfEquals))
                            && (curIndexOfEquals >= 0)
                            ) {
                        currentIndex = parseAttribute(tag, page, currentIndex) + 1;
                    } else {
                        break;
                    }
                }

                //3.c a self-closed tag, such as img, ends right after "/>"
                if ((closingTag >= 0) && (closingTag < closingBracket)) {
                    // From here on, closingBracket is the first position after the tag: just past
                    // "/>" here, or past the '>' or the closing tag below.
                    closingBracket = closingTag + 2;
                } else {
                    //3.d a closed tag: its content runs up to the matching "</tag"
                    String endedTagName = "</" + tagName;
                    // The content ends at the first "</name" after the '>', whatever nesting lies
                    // between. For "<b>hi</b>x" the '>' is at 2 and "</b" at 5, so the text is
                    // "hi" (indexes 3 to 5) and the scan resumes at 5 + 3 + 1 = 9, the "x".
                    int closingTagPos = page.indexOf(endedTagName, closingBracket);

                    if (closingTagPos > 0) {
                        if (HtmlTag.isContainerTag(tagName)) {
                            //new recursive call for tags that can have tags as children
                            HtmlTag[] children = parseHtml(page.substring(closingBracket + 1, closingTagPos));
                            tag.children = children;
                            if (tagName.equals("table")){
                                for (int i=0; i<children.length; i++){
                                    // Logs each direct child of a table whose name is not table,
                                    // tr or td.
                                    if (!children[i].name.equals("table") && !children[i].name.equals("tr") && !children[i].name.equals("td")){
                                        Midlet.sout("in table = " + children[i].name);
                                    }
                                }
                            }
                        } else {
                            text = page.substring(closingBracket + 1, closingTagPos);
                            tag.text = text;
                        }
                        // The + 1 steps over the '>' expected right after "</name".
                        closingBracket = closingTagPos + endedTagName.length() + 1;
                    } else if (closingBracket >= 0) {
                        // without a closing tag, the text after it starts past its '>'
                        closingBracket++;
                    }
                }

                // Reaching the page end stops the loop; otherwise both cursors restart right after
                // the tag.
                if (closingBracket >= textLength) {
                    parsingFinished = true;
                } else {
                    //text up to the next tag is taken from here
                    startIndex = closingBracket;
                    currentIndex = closingBracket;
                }
            }
        } catch (Exception ex) {
        }
        // Returns null only when nothing was collected before the scan ended or failed.
        if (parsedHtml.isEmpty()) {
            return null;
        } else {
            return vectorToArray(parsedHtml);
        }
    }

    private static HtmlTag[] vectorToArray(Vector parsedHtml) {
        HtmlTag[] result = new HtmlTag[parsedHtml.size()];
        parsedHtml.copyInto(result);
        return result;
    }

    /**
     * Reads one name="value" pair starting at currentIndex. The name is the trimmed text before
     * the '=', and the value lies between the next two quotes not escaped by a backslash, with \"
     * and \\ turned into " and \. For href="a\"b" this sets href to a"b and returns the index of
     * the closing quote, which the caller steps past.
     */
    private static int parseAttribute(HtmlTag tag, String page, int currentIndex) {
        int equalsPos = page.indexOf('=', currentIndex);
        String name = page.substring(currentIndex, equalsPos).trim();
        int quotePos = indexOfUnescaped(page, '"', '\\', equalsPos);
        int endQuotePos = indexOfUnescaped(page, '"', '\\', quotePos + 1);
        String value = page.substring(quotePos + 1, endQuotePos);
        value = StringUtil.replaceAll(value, "\\\"", "\"");
        value = StringUtil.replaceAll(value, "\\\\", "\\");
        tag.setAttribute(name, value);
        return endQuotePos;
    }

    /**
     * Finds the next occurrence not escaped. An odd run of escape characters right before a match
     * means it is escaped, so the search goes on after it; an even run means the escapes pair
     * among themselves. So a quote after \\ is a real quote, and a quote after \ is not. A result
     * of -1 or 0 is returned at once, since nothing can precede position 0.
     */
    private static int indexOfUnescaped(String page, char character, char escapingCharacter, int startPos) {
        int index = startPos;
        do {
            index = page.indexOf(character, index);
            if (index > 0) {
                int escapeCount = 0;
                for (int i = index - 1; i >= 0; i--) {
                    if (page.charAt(i) == escapingCharacter) {
                        escapeCount++;
                    } else {
                        break;
                    }
                }
                if ((escapeCount & 1) == 0) {
                    return index;
                } else {
                    index++;
                }
            } else {
                return index;
            }
        } while (true);
    }

    /**
     * With expectImages false, or with whitespace-only text, the whole text becomes one unchanged
     * "p" tag; parseHtml always passes false. Otherwise the text is split at each image code from
     * ImageLoader.findImageCode, whose result gives the code, its start index as a string and the
     * image source. The text before each code becomes a "p" tag, and the code becomes an "a" tag
     * marked as an icon-sized image.
     */
    public static void addText(String text, Vector container, boolean expectImages) {
        //if expect Images, we need to create new HtmlTag for each image tag, else we leave text block untouched
        if (text.trim().length() != 0 && expectImages) {
            String remaining = text;
            while (remaining != null) {
                String[] imageDefinition = ImageLoader.findImageCode(remaining);
                if (imageDefinition != null) {
                    String imageTag = imageDefinition[0];
                    int imageTagStartIndex = Integer.parseInt(imageDefinition[1]);
                    if (imageTagStartIndex != 0) {
                        HtmlTag paragraph = new HtmlTag("p");
                        paragraph.text = remaining.substring(0, imageTagStartIndex);
                        container.addElement(paragraph);
                    }
                    HtmlTag tag = new HtmlTag("a");
                    tag.setAttribute("image", "1");
                    tag.setAttribute("src", imageDefinition[2]);
                    tag.setAttribute("w", "" + ImageLoader.getIconSize());
                    tag.setAttribute("h", "" + ImageLoader.getIconSize());
                    container.addElement(tag);

                    // The next pass starts just after the code, so a 2-character code at 5 resumes
                    // at 7. A code that ends the text ends the loop with no trailing paragraph.
                    int movePosition = imageTagStartIndex + imageTag.length();
                    if (movePosition < remaining.length()) {
                        remaining = remaining.substring(movePosition);
                    } else remaining = null;
                } else { //all other html text
                    HtmlTag paragraph = new HtmlTag("p");
                    paragraph.text = remaining;
                    container.addElement(paragraph);
                    break;
                }
            }
        } else {
            HtmlTag paragraph = new HtmlTag("p");
            paragraph.text = text;
            container.addElement(paragraph);
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("dn");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
