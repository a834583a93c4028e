/*
 * Turns an HTML string into a flat or nested array of HtmlElement objects. ensureBody wraps the
 * page in body tags. parseTags walks the string from '<' to '<', reads attributes through
 * parseAttribute and indexOfUnescaped, and recurses into container tags. It hands the text between
 * tags to parseText as "p" elements. Any exception inside parseTags ends the scan and keeps what
 * was collected so far.
 */
package unnamed;

import galaxy.Midlet;

import java.util.Vector;

import calrarel.CalraRel;

public final class HtmlParser {
    static {
        CalraRel.classLoaded("bp");
    }

    /**
     * Drops anything before "<body" and adds a missing "<body>" or "</body>"; for example
     * "x<body>y" becomes "<body>y</body>". If an exception is thrown, such as on null input, the
     * string is returned as far as it got.
     */
    public static String ensureBody(String html) {
        try {
            int index;
            if ((index = html.indexOf("<body")) > 0) {
                html = html.substring(index);
            } else if (index < 0) {
                html = new StringBuffer().append("<body>").append(html).toString();
            }

            if ((index = html.indexOf("</body")) < 0) {
                html = new StringBuffer().append(html).append("</body>").toString();
            }

            System.gc();
        } catch (Exception ignored) {
        }

        return html;
    }

    /**
     * Returns null when nothing was parsed, so the children of an empty container come back as
     * null. Example: "<b>hi</b>" gives a "b" element with text "hi". The closing tag is found at
     * 5, and the scan then resumes at 5+3+1 = 9, the string length, which ends the loop.
     */
    public static HtmlElement[] parseTags(String html) {
        Vector elements = new Vector();
        String tagName = "";
        boolean parsedAll = false;
        int textStart = 0;
        int i = 0;
        int length = html.length();

        try {
            while (!parsedAll) {
                int tagStart = html.indexOf('<', i);
                int attrEnd = html.indexOf(' ', tagStart);
                int tagEnd;
                if ((tagEnd = html.indexOf('>', tagStart)) < 0) {
                    tagEnd = length;
                }

                if (attrEnd > tagEnd || attrEnd < 0) {
                    attrEnd = tagEnd;
                }

                // Tags with an empty name (such as "<>" or "< ") and tags not known to HtmlElement
                // are skipped without moving textStart, so their characters end up in the next
                // text element.
                if (tagStart >= i) {
                    if (attrEnd < tagStart + 2) {
                        i = attrEnd + 1;

                        continue;
                    }

                    tagName = html.substring(tagStart + 1, attrEnd);
                    if (!HtmlElement.isKnownTag(tagName)) {
                        i = attrEnd + 1;

                        continue;
                    }
                }

                // With no further '<', the rest of the string becomes the last text element and
                // the method returns.
                if (tagStart > textStart) {
                    parseText(html.substring(textStart, tagStart), elements, false);
                } else if (tagStart < 0) {
                    parseText(html.substring(textStart), elements, false);

                    return toArray(elements);
                }

                // Names of two or three characters that start with "br" are taken as line breaks;
                // every other tag gets an element.
                if (tagName.length() != 2 && tagName.length() != 3 || !tagName.startsWith("br")) {
                    HtmlElement element = new HtmlElement(tagName);
                    elements.addElement(element);
                    i = attrEnd;

                    int closePos;
                    int selfClose;
                    // Attributes are read while an '=' comes before both the next '>' and the next
                    // "/>"; each pass resumes just past the closing quote of the value.
                    while (true) {
                        Platform.yieldThread();
                        closePos = html.indexOf('>', i);
                        int equalsPos = html.indexOf('=', i);
                        selfClose = html.indexOf("/>", i);
                        if (closePos < equalsPos || selfClose >= 0 && selfClose < equalsPos || equalsPos < 0) {
                            break;
                        }

                        i = parseAttribute(element, html, i) + 1;
                    }

                    // A "/>" before the '>' closes the tag on the spot; otherwise the content
                    // reaches up to the first "</name" after the '>'.
                    if (selfClose >= 0 && selfClose < closePos) {
                        closePos = selfClose + 2;
                    } else {
                        String closingTag = new StringBuffer().append("</").append(tagName).toString();
                        int closingPos;
                        if ((closingPos = html.indexOf(closingTag, closePos)) > 0) {
                            // Container tags are parsed again on their inner string; all other
                            // tags keep their content as raw text.
                            if (HtmlElement.isContainerTag(tagName)) {
                                HtmlElement[] children = parseTags(html.substring(closePos + 1, closingPos));
                                element.children = children;
                                if (tagName.equals("table")) {
                                    for (int j = 0; j < children.length; ++j) {
                                        if (!children[j].tagName.equals("table")
                                                && !children[j].tagName.equals("tr")
                                                && !children[j].tagName.equals("td")) {
                                            // Inside a table, any child other than table, tr or td
                                            // is reported through Midlet.sout but still kept.
                                            Midlet.sout(new StringBuffer().append("in table = ").append(children[j].tagName)
                                                    .toString());
                                        }
                                    }
                                }
                            } else {
                                element.text = html.substring(closePos + 1, closingPos);
                            }

                            // Skips "</name" plus one character, taken to be its '>'.
                            closePos = closingPos + closingTag.length() + 1;
                        } else if (closePos >= 0) {
                            // without a closing tag, the text after it starts past its '>'
                            ++closePos;
                        }
                    }

                    if (closePos >= length) {
                        parsedAll = true;

                        continue;
                    }

                    textStart = closePos;
                    i = closePos;

                    continue;
                }

                // <br>: when another tag opens before its '>', scanning resumes at that tag
                int afterBr = tagStart + 3;
                int brEnd = html.indexOf(">", afterBr);
                int nextTag;
                if ((nextTag = html.indexOf("<", afterBr)) > 0 && nextTag < brEnd) {
                    i = nextTag;
                    textStart = tagStart;
                } else {
                    elements.addElement(new HtmlElement("br"));
                    // a br without its '>' ends the page (at -1 the scan would start again at 0
                    // and never end)
                    if (brEnd < 0) {
                        brEnd = length;
                    }
                    textStart = i = brEnd + 1;
                }

                if (i >= length) {
                    parsedAll = true;
                }
            }
        } catch (Exception ex) {
        }

        // An empty result is null rather than an empty array.
        if (elements.isEmpty()) {
            return null;
        }

        return toArray(elements);
    }

    private static HtmlElement[] toArray(Vector v) {
        HtmlElement[] result = new HtmlElement[v.size()];
        v.copyInto(result);
        return result;
    }

    /**
     * The name is the trimmed text up to '='. The value is the text between the next two unescaped
     * quotes, with \" turned into " first and then \\ into \. The return value is the index of the
     * closing quote.
     */
    private static int parseAttribute(HtmlElement element, String html, int startIdx) {
        int equalsPos = html.indexOf('=', startIdx);
        String attributeName = html.substring(startIdx, equalsPos).trim();
        // Escaped quotes inside the value are skipped.
        int quotePos = indexOfUnescaped(html, '"', '\\', equalsPos);
        int attributeEnd = indexOfUnescaped(html, '"', '\\', quotePos + 1);
        element.setAttribute(attributeName, StringUtil.replaceAll(StringUtil.replaceAll(html.substring(quotePos + 1, attributeEnd), "\\\"", "\""), "\\\\", "\\"));
        return attributeEnd;
    }

    // returns the next position of target not preceded by an odd number of escape characters
    private static int indexOfUnescaped(String text, char target, char escapeChar, int startIdx) {
        int idx;

        // One backslash before the quote skips it and two accept it, since the two escape each
        // other. Returns -1 when no match is left.
        for (; (idx = text.indexOf(target, startIdx)) > 0; startIdx = idx + 1) {
            int count = 0;
            int i = idx - 1;

            while (i >= 0 && text.charAt(i) == escapeChar) {
                --i;
                ++count;
            }

            if (count % 2 == 0) {
                break;
            }
        }

        return idx;
    }

    /**
     * parseTags always passes false here, so it gets one "p" element per text run.
     */
    public static void parseText(String rawString, Vector elements, boolean autoPositioning) {
        if (rawString.trim().length() != 0 && autoPositioning) {
            String remaining = rawString;

            while (remaining != null) {
                String[] autoImage;
                // findImageCode gives the code, its offset within the text as a string, and the
                // image source. The text before the code becomes a "p", the code becomes an "a"
                // image element of icon size, and the loop goes on after the code.
                if ((autoImage = ImageLoader.findImageCode(remaining)) == null) {
                    HtmlElement textElement;
                    (textElement = new HtmlElement("p")).text = remaining;
                    elements.addElement(textElement);
                    break;
                }

                String imageCode = autoImage[0];
                int splitIndex;
                if ((splitIndex = Integer.parseInt(autoImage[1])) != 0) {
                    HtmlElement textElement;
                    (textElement = new HtmlElement("p")).text = remaining.substring(0, splitIndex);
                    elements.addElement(textElement);
                }

                HtmlElement imageLink;
                (imageLink = new HtmlElement("a")).setAttribute("image", "1");
                imageLink.setAttribute("src", autoImage[2]);
                imageLink.setAttribute("w", new StringBuffer().append("").append(ImageLoader.getIconSize()).toString());
                imageLink.setAttribute("h", new StringBuffer().append("").append(ImageLoader.getIconSize()).toString());
                elements.addElement(imageLink);
                if ((splitIndex += imageCode.length()) < remaining.length()) {
                    remaining = remaining.substring(splitIndex);
                } else {
                    remaining = null;
                }
            }
        } else {
            HtmlElement textElement;
            (textElement = new HtmlElement("p")).text = rawString;
            elements.addElement(textElement);
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bp");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
