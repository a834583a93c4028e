package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.Emulator;

/**
 * The rules under family B's pages, in the running midlet: how HtmlParser reads tags and
 * attributes, how PageView lays text and tables out, which items take the focus in which order,
 * and how a link's placeholders get the form values. Pages are built as a window builds the
 * markup it has loaded (BrowserScreen.loadContent), in a window of the screen's size.
 */
public class PageViewTest {

    private static BrowserScreen window;

    @BeforeClass
    public static void launch() throws Exception {
        Platform canvas = Emulator.launchHostedMidlet();
        window = new BrowserScreen(canvas, canvas.keyMapper, canvas.pointerState);
        // Laid out from the top with the screen's height, so the page's viewport matches the
        // screen.
        window.layoutAt(0, Platform.screenHeight);
    }

    private static PageView build(String markup) {
        PageView before = window.page;
        window.loadContent(markup);
        // loadContent can keep the old page when building fails, so a new object is required here.
        assertNotSame("the page was not built", before, window.page);
        return window.page;
    }

    // the page's elements of the class, in page order
    private static Vector elements(PageView page, Class<?> type) {
        Vector found = new Vector();
        for (int i = 0; i < page.getElementCount(); i++) {
            if (type.isInstance(page.getElement(i))) {
                found.addElement(page.getElement(i));
            }
        }
        return found;
    }

    @Test
    public void tagsAttributesAndTextAreParsed() throws Exception {
        assertEquals("<body><p>x</p></body>", HtmlParser.ensureBody("<p>x</p>"));
        // Text before <body> is dropped.
        assertEquals("<body>x</body>", HtmlParser.ensureBody("head<body>x"));
        HtmlElement[] tags = HtmlParser.parseTags(HtmlParser.ensureBody(
                "<p font=\"1\">Hi <b>you</b></p><br/><a href=\"x?a=1&b=2\" title=\"say \\\"hi\\\" a\\\\b\">go</a>"
                + "<img src=\"p\" w=\"5\"/>tail<table><tr><td>c</td></tr></table>"));
        assertEquals(1, tags.length);
        assertEquals("body", tags[0].tagName);
        HtmlElement[] c = tags[0].children;
        // The children are p, br, a, img, the "tail" paragraph and the table.
        assertEquals(6, c.length);
        // an unknown tag stays in the text
        assertEquals("p", c[0].tagName);
        assertEquals("1", c[0].getAttribute("font"));
        assertEquals("Hi <b>you</b>", c[0].text);
        assertEquals("br", c[1].tagName);
        // escaped quotes and backslashes in a value
        assertEquals("a", c[2].tagName);
        assertEquals("x?a=1&b=2", c[2].getAttribute("href"));
        // In the markup, the value reads say \"hi\" a\\b.
        assertEquals("say \"hi\" a\\b", c[2].getAttribute("title"));
        assertEquals("go", c[2].text);
        // a self-closed tag has attributes and no text; text between tags is a paragraph
        assertEquals("img", c[3].tagName);
        assertEquals("5", c[3].getAttribute("w"));
        assertNull(c[3].getAttribute("h"));
        assertNull(c[3].text);
        assertEquals("tail", c[4].text);
        // container tags hold their children
        HtmlElement td = c[5].children[0].children[0];
        assertEquals("td", td.tagName);
        assertEquals("c", td.children[0].text);
        // a br cut off before its '>' ends the page
        assertEquals(2, HtmlParser.parseTags("<p>x</p><br").length);
    }

    @Test
    public void paragraphWrapsInsideThePageWidth() throws Exception {
        String text = "This paragraph is long enough to wrap over several rows of the window, word after word after word.";
        PageView page = build("<p>" + text + "</p>");
        Vector rows = elements(page, TextEntry.class);
        // More than two rows, so that at least one row is neither first nor last.
        assertTrue(rows.size() > 2);
        StringBuffer joined = new StringBuffer();
        int top = -1;
        for (int i = 0; i < rows.size(); i++) {
            TextEntry row = (TextEntry) rows.elementAt(i);
            assertTrue(row.bounds.getRight() <= page.viewport.getRight());
            // Strictly increasing tops: each row lies below the one before.
            assertTrue(row.bounds.getTop() > top);
            top = row.bounds.getTop();
            // a word split over two rows ends its first row with a hyphen
            if (row.text.endsWith("-")) {
                joined.append(row.text.substring(0, row.text.length() - 1));
            } else {
                // Rows break at spaces, so a space is put back; trim drops the last one.
                joined.append(row.text).append(' ');
            }
        }
        assertEquals(text, joined.toString().trim());
    }

    @Test
    public void tableColumnsTakeTheirWidthsAndTheCellsFollowTheTable() throws Exception {
        PageView page = build("<table padding=\"2\"><tr><td w=\"50%\"><p>a</p></td><td><p>bbb</p></td></tr>"
                + "<tr><td><p>c</p></td><td align=\"right\"><p>d</p></td></tr></table><br><p>after</p>");
        // Element 0 is the table, 1 to 4 are the cells, 5 is the br and 6 is "after".
        TableView table = (TableView) page.getElement(0);
        // the cells' items come right after the table, row by row
        Container a = page.getElement(1), b = page.getElement(2), c = page.getElement(3), d = page.getElement(4);
        assertEquals("bbb", ((TextEntry) b).text);
        assertEquals("d", ((TextEntry) d).text);
        // a cell's padding; a column of 50% of the page; a column without a width fits its items
        assertEquals(table.bounds.getLeft() + 2, a.bounds.getLeft());
        assertEquals(table.bounds.getTop() + 2, a.bounds.getTop());
        assertEquals(a.bounds.getLeft() + page.viewport.getWidth() / 2, b.bounds.getLeft());
        // For example, with a 240-px viewport and b 18 px wide: 120 + 18 + 4 = 142.
        assertEquals(page.viewport.getWidth() / 2 + b.bounds.getWidth() + 4, table.bounds.getWidth());
        // rows are as high as their items plus the padding; align right moves an item to the right
        assertEquals(a.bounds.getBottom() + 4, c.bounds.getTop());
        // All four cells hold one text row, so both rows have a's height.
        assertEquals(2 * (a.bounds.getHeight() + 4), table.bounds.getHeight());
        assertEquals(b.bounds.getRight(), d.bounds.getRight());
        // what follows the table starts below it
        assertTrue(page.getElement(6).bounds.getTop() >= table.bounds.getBottom());
    }

    @Test
    public void focusGoesToLinksFormItemsAndClickableTablesInPageOrder() throws Exception {
        PageView page = build("<img src=\"q\" w=\"5\" h=\"5\"/><a href=\"one\">a link with text long enough to go over two rows</a>"
                + "<br><table><tr><td><p>no</p></td></tr></table>"
                + "<scrollbox h=\"10\" clickable=\"0\"><p>no</p></scrollbox><chbox name=\"c\"/>"
                + "<table clickable=\"1\"><tr><td><a href=\"b_sent\">r1</a></td></tr><tr><td><a href=\"b_hint\">r2</a></td></tr></table>");
        Vector focus = page.focusables;
        // the pieces of the split link, the check box, the clickable table and the links in it; an
        // image without a link, a table and a scroll box that are not clickable take no focus
        LinkItem2 first = (LinkItem2) focus.elementAt(0);
        int box = 1;
        // Every piece of the split link shares the first piece's groupId; box ends on the first
        // item after them.
        while (focus.elementAt(box) instanceof LinkItem2) {
            assertEquals(first.groupId, ((LinkItem2) focus.elementAt(box)).groupId);
            box++;
        }
        assertTrue(box >= 2);
        assertTrue(focus.elementAt(box) instanceof CheckBox2);
        assertTrue(focus.elementAt(box + 1) instanceof TableView);
        // The link's pieces (box items), then the check box, the table, r1 and r2.
        assertEquals(box + 4, focus.size());
        // the focus starts on the link, whose pieces light up together, and passes them as one
        LinkItem2 last = (LinkItem2) focus.elementAt(box - 1);
        assertEquals(-2, first.markerType);
        assertEquals(-2, last.markerType);
        page.findNext(10);
        assertEquals(1, first.markerType);
        assertEquals(1, last.markerType);
        page.findPrevious(10);
        assertEquals(-2, last.markerType);
        // a tap on a clickable table's row and its activation follow that row's link
        LinkItem2 r2 = (LinkItem2) focus.elementAt(box + 3);
        // One pixel inside r2's top left corner, so that the point is within its bounds.
        page.selectAt(r2.bounds.getLeft() + 1, r2.bounds.getTop() + 1);
        assertTrue(page.activateLink(true));
        // (the window is not on the canvas' stack: it is ticked here as the canvas ticks its windows)
        Emulator.waitFor(() -> window.tick() == 0 && !window.isDownloading());
        assertTrue(window.page.url.endsWith("/b_hint"));
        assertNotSame(page, window.page);
    }

    @Test
    public void focusOnAnItemTallerThanTheViewKeepsItsTopInView() throws Exception {
        PageView page = build("<a href=\"one\">first</a><br><table clickable=\"1\"><tr><td>"
                + "<p>1</p><br><p>2</p><br><p>3</p><br><p>4</p><br><p>5</p><br><p>6</p><br><p>7</p><br><p>8</p><br>"
                + "<p>9</p><br><p>10</p><br><p>11</p><br><p>12</p><br><p>13</p><br><p>14</p><br><p>15</p></td></tr></table>");
        // Index 0 is the link "first".
        TableView table = (TableView) page.focusables.elementAt(1);
        assertTrue(table.bounds.getTop() > page.viewport.getTop());
        assertTrue(table.bounds.getHeight() > page.viewport.getHeight());
        assertSame(table, page.findNext(10));
        // The item's top is aligned with the top of the view, not its bottom with the view's
        // bottom.
        assertEquals(page.viewport.getTop(), table.bounds.getTop());
    }

    @Test
    public void linkPlaceholdersGetTheFormValuesThenThePagesVariables() throws Exception {
        build("<hlink name=\"v\" value=\"1\"/><hlink name=\"v\" value=\"2\"/><input name=\"t\" value=\"x y\"/>"
                + "<chbox name=\"c\" value=\"1\"/><chbox name=\"n\"/><select name=\"s\" sel=\"9\"><option text=\"A\" value=\"a\"/>"
                + "<option text=\"B\" value=\"b\"/></select><a button=\"1\" name=\"btn\" param=\"p\" href=\"q\">Go</a>");
        // z matches no form item or variable.
        String url = "q?t=#t#&c=#c#&n=#n#&s=#s#&v=#v#&btn=#btn#&z=#z#";
        // the first of two variables wins; a box without a value and an unknown name stay as they are;
        // a choice out of range is the first option
        assertEquals("q?t=x y&c=1&n=#n#&s=a&v=1&btn=p&z=#z#", window.substituteValues(url));
        // a ticked box unticked gives 0, and then ticked again 1
        CheckBox2 c = (CheckBox2) window.page.focusables.elementAt(1);
        c.activate();
        assertEquals("q?c=0", window.substituteValues("q?c=#c#"));
        c.activate();
        assertEquals("q?c=1", window.substituteValues("q?c=#c#"));
    }

    @Test
    public void missingOrNonNumericAttributes() throws Exception {
        PageView page = build("<img src=\"q\" w=\"x\" h=\"9\"/><img src=\"q\" w=\"7\" h=\"x\"/><br><hr />");
        // an image whose width or height cannot be read keeps the placeholder's 16 for it
        Container bad = page.getElement(0), half = page.getElement(1);
        // A width that cannot be read leaves both sizes at 16, even with a valid h; a height that
        // cannot be read keeps the given width.
        assertEquals(16, bad.bounds.getWidth());
        assertEquals(16, bad.bounds.getHeight());
        assertEquals(7, half.bounds.getWidth());
        assertEquals(16, half.bounds.getHeight());
        // a rule without attributes is the page's width, 1 high
        Container rule = page.getElement(3);
        assertEquals(page.viewport.getWidth(), rule.bounds.getWidth());
        assertEquals(1, rule.bounds.getHeight());
        // two variables without a name stop the building: the page before stays
        window.loadContent("<hlink value=\"1\"/><hlink value=\"2\"/><p>x</p>");
        assertSame(page, window.page);
    }
}
