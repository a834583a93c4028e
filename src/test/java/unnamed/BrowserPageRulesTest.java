/*
 * Tests the parsing, layout, focus and value rules of family A pages without putting them on
 * screen. Each layout test builds its own Fonts window through the window helper, inside the
 * Browse helper paused. The tests then check item bounds against the viewport and line height, or
 * paint the window into a screen-sized image and read pixels at those bounds. Only launchMidlet
 * keeps state across tests: it starts the midlet once, so the shared canvas exists before any
 * window is built.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Browse.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules beneath a family A page: tag and attribute parsing, wrapping and table layout, focus
 * order and value substitution, on pages laid out in a window of the canvas's size that is not
 * shown.
 */
public class BrowserPageRulesTest {

    @BeforeClass
    public static void launchMidlet() throws Exception {
        launch();
    }

    /** A window as the canvas makes them, with the page laid out in it. */
    private static Fonts window(String markup) throws Exception {
        // A one-slot array lets the lambda below hand the window it builds back to this method.
        Fonts[] window = new Fonts[1];
        paused(() -> {
            window[0] = new Fonts(canvas, canvas.keyMapper2, canvas.pointerTracker);
            // The window is sized to the full screen width and the height left above the command
            // bar before the markup is loaded into it.
            window[0].place(Platform.screenWidth, Platform.screenHeight - canvas.commandBar.height);
            window[0].loadHtml(markup);
        });
        return window[0];
    }

    private static Image paint(Fonts w) throws Exception {
        // The image is screen-sized, so pixels can be read directly at the item bounds of a window
        // placed at the screen's origin.
        Image image = Image.createImage(Platform.screenWidth, Platform.screenHeight);
        paused(() -> w.paintDialog(image.getGraphics()));
        return image;
    }

    @Test(timeout = 10000)
    public void parserReadsTagsAttributesTextAndKeepsWhatItDoesNotKnow() throws Exception {
        HtmlTag[] tags = HtmlParser2.parseHtml("<p font=\"1\">Hi</p><br><img src=\"a.png\" w=\"5\" />"
                + "<a href=\"say \\\"hi\\\"\">x<b>y</b></a>tail<br/><table><tr><td><p>c</p></td></tr></table>");
        String[] names = new String[tags.length];
        for (int i = 0; i < tags.length; i++) {
            names[i] = tags[i].name;
        }
        // Plain text between tags comes out as a tag named "p" that carries the text, so "tail" is
        // tags[4]. The b inside the link is not a tag of its own.
        assertArrayEquals(new String[] {"p", "br", "img", "a", "p", "br", "table"}, names);
        assertEquals("1", tags[0].getAttribute("font"));
        assertEquals("Hi", tags[0].text);
        assertEquals("5", tags[2].getAttribute("w"));
        // A self-closing tag such as this img has a null text, not an empty one.
        assertNull(tags[2].text);
        // escaped quotes in a value; an unknown tag stays in the text
        assertEquals("say \"hi\"", tags[3].getAttribute("href"));
        assertEquals("x<b>y</b>", tags[3].text);
        assertEquals("tail", tags[4].text);
        // The paragraph inside the cell is reached through table, tr, td and then p as successive
        // children.
        assertEquals("c", tags[6].children[0].children[0].children[0].text);
        // a tag that is not closed gets no text, and the text after it starts past its '>'
        tags = HtmlParser2.parseHtml("<a href=\"x\">open<br>");
        assertNull(tags[0].text);
        assertEquals("open", tags[1].text);
        assertEquals("br", tags[2].name);
        // a br cut off before its '>' ends the page
        assertEquals(2, HtmlParser2.parseHtml("<p>x</p><br").length);
        // a page without its body tag gets one
        assertEquals("<body><p>x</p></body>", HtmlParser2.wrapBody("<p>x</p>"));
        // Anything before the body tag is dropped.
        assertEquals("<body>x</body>", HtmlParser2.wrapBody("junk<body>x</body>"));
    }

    @Test
    public void textWrapsIntoLinesOfTheWindowsWidth() throws Exception {
        String words = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen";
        Fonts w = window("<p>" + words + "</p><br><a href=\"a.html\">link</a><p> afterwards</p>");
        StringBuffer joined = new StringBuffer();
        int y = w.browser.viewport.getY();
        int line = Fonts.getFont(0).getLineHeight();
        // The walk stops at the first Row, the link, so only the wrapped paragraph is checked.
        // Each of its lines must start one line height below the one before it and end inside the
        // viewport.
        for (int i = 0; !(w.browser.getItem(i) instanceof Row); i++) {
            LayoutGroup item = w.browser.getItem(i);
            if (item instanceof WrappedTextItem) {
                assertTrue(item.bounds.getRight() <= w.browser.viewport.getRight());
                assertEquals(y, item.bounds.getY());
                joined.append(joined.length() > 0 ? " " : "").append(((WrappedTextItem) item).text);
                y += line;
            }
        }
        assertEquals(words, joined.toString());
        // The fourteen words need more than two lines at this window width.
        assertTrue(y > w.browser.viewport.getY() + 2 * line);
        // text after a link goes on in its line
        Row link = link(w, "a.html");
        assertEquals(link.bounds.getRight(), text(w, " afterwards").bounds.getX());
    }

    @Test
    public void tableSizesColumnsAndRowsColoursItsCellsAndHoistsTheirItems() throws Exception {
        // Worked layout: the padding of 2 puts a at table.x + 2. The first column is half the
        // window wide, and the second is as wide as b plus its padding.
        Fonts w = window("<table w=\"100%\" padding=\"2\" border=\"1\" bordercolor=\"#0000FF\" col_bgcolor=\"1:#00FF00\">"
                + "<tr bgcolor=\"#FF0000\"><td w=\"50%\"><p>a</p></td><td><p>b</p></td></tr>"
                + "<tr><td bgcolor=\"#FFFF00\"><p>one two three four five six</p></td><td><p>d</p></td></tr></table>");
        Table table = find(w, Table.class, 0);
        WrappedTextItem a = text(w, "a");
        WrappedTextItem b = text(w, "b");
        WrappedTextItem d = text(w, "d");
        int line = Fonts.getFont(0).getLineHeight();
        // the cells' items follow the table in the page
        assertSame(table, w.browser.getItem(0));
        assertEquals(w.browser.getItemCount() - 1, table.itemCount);
        // a column of 50% and one of its content; a row as tall as its tallest cell and padding
        assertEquals(w.getWidth() / 2, b.bounds.getX() - a.bounds.getX());
        assertEquals(table.bounds.getX() + 2, a.bounds.getX());
        assertEquals(a.bounds.getX() + w.getWidth() / 2 + b.getContentWidth() + 2, table.bounds.getRight());
        assertEquals(b.bounds.getX(), d.bounds.getX());
        WrappedTextItem tall = text(w, "one two three");
        // Row 1 is one line tall plus 2 of padding below it, and row 2 starts with 2 of padding
        // above it, so row 2's first line sits line + 4 below a.
        assertEquals(a.bounds.getY() + line + 4, tall.bounds.getY());
        // The six words wrap onto two lines in the half-width column. Row 1 (one line) plus row 2
        // (two lines) plus 4 of padding per row gives 3 * line + 8.
        assertEquals(3 * line + 8, table.bounds.getHeight());
        // cells are aligned to the bottom of their row by default
        assertEquals(table.bounds.getBottom() - 2, d.bounds.getBottom());
        // the row's colour covers its cells, a cell's own covers the column's, the border is drawn
        Image image = paint(w);
        int row1 = tall.bounds.getY();
        // Each pixel one left of a cell's text lies in that cell's padding. The row's red wins
        // over the green of column 1 in the first row, and the cell's yellow wins in the second
        // row.
        assertEquals(0xFF0000, pixel(image, a.bounds.getX() - 1, a.bounds.getY()));
        assertEquals(0xFF0000, pixel(image, b.bounds.getX() - 1, b.bounds.getY()));
        assertEquals(0xFFFF00, pixel(image, a.bounds.getX() - 1, row1));
        assertEquals(0x00FF00, pixel(image, b.bounds.getX() - 1, row1));
        // The table's top-left corner pixel is the border colour.
        assertEquals(0x0000FF, pixel(image, table.bounds.getX(), table.bounds.getY()));
        // without a border a cell's colour covers it from its edge and stops at the next cell
        w = window("<table><tr bgcolor=\"#FF0000\"><td><p>a</p></td><td bgcolor=\"#00FF00\"><p>b</p></td></tr></table>");
        table = find(w, Table.class, 0);
        b = text(w, "b");
        image = paint(w);
        assertEquals(0xFF0000, pixel(image, table.bounds.getX(), table.bounds.getY()));
        assertEquals(0x00FF00, pixel(image, b.bounds.getX(), table.bounds.getY()));
    }

    @Test
    public void focusFollowsThePageOrderAndAWrappedLinkIsOneStop() throws Exception {
        // The long link wraps into two Rows. Focus should skip the plain text, the link without
        // href and the scrollbox marked clickable 0.
        Fonts w = window("<p>text</p><a href=\"1.html\">a first link that is long enough to wrap over two lines</a><br>"
                + "<a>no address</a><br><input name=\"n\" value=\"\" /><br><chbox name=\"c\" value=\"1\" /><br>"
                + "<table clickable=\"1\"><tr><td><p>t</p></td></tr></table><br>"
                + "<scrollbox clickable=\"0\"><p>s</p></scrollbox><br><a href=\"2.html\">second</a>");
        BrowserPage page = w.browser;
        Row first = (Row) page.pageItems.elementAt(0);
        Row rest = (Row) page.pageItems.elementAt(1);
        assertEquals(first.groupId, rest.groupId);
        // Both rows of the wrapped link share a groupId and show decoration -2 while the link
        // holds the focus. Once the focus moves on, the first row shows 1.
        assertEquals(-2, rest.decoration);
        int step = Fonts.getFont(0).getLineHeight();
        TextItem2 input = find(w, TextItem2.class, 0);
        assertSame(input, page.focusNext(step));
        assertEquals(1, first.decoration);
        assertSame(find(w, CheckBox.class, 0), page.focusNext(step));
        assertSame(find(w, Table.class, 0), page.focusNext(step));
        assertSame(link(w, "2.html"), page.focusNext(step));
        // The six focusable entries are the two link rows, the input, the check box, the table and
        // the second link.
        assertEquals(6, page.pageItems.size());
        page.focusPrevious(step);
        page.focusPrevious(step);
        assertSame(input, page.focusPrevious(step));
        // Going back from the input lands on the wrapped link's second row.
        assertSame(rest, page.focusPrevious(step));
        assertEquals(-2, first.decoration);
    }

    @Test
    public void focusOnAnItemTallerThanTheViewKeepsItsTopInView() throws Exception {
        // Fifteen paragraphs make the table taller than the viewport, and it starts below the
        // first link.
        Fonts w = window("<a href=\"1.html\">first</a><br><table clickable=\"1\"><tr><td>"
                + "<p>1</p><br><p>2</p><br><p>3</p><br><p>4</p><br><p>5</p><br><p>6</p><br><p>7</p><br><p>8</p><br>"
                + "<p>9</p><br><p>10</p><br><p>11</p><br><p>12</p><br><p>13</p><br><p>14</p><br><p>15</p></td></tr></table>");
        BrowserPage page = w.browser;
        Table table = find(w, Table.class, 0);
        assertTrue(table.bounds.getY() > page.viewport.getY());
        assertTrue(table.bounds.getHeight() > page.viewport.getHeight());
        assertSame(table, page.focusNext(Fonts.getFont(0).getLineHeight()));
        // Focusing an item taller than the view scrolls until its top meets the viewport's top.
        assertEquals(page.viewport.getY(), table.bounds.getY());
    }

    @Test
    public void hlinkValuesFillTheMarksOfAnAddress() throws Exception {
        Fonts w = window("<hlink name=\"a\" value=\"1\" /><hlink name=\"a\" value=\"2\" /><hlink name=\"b\" value=\"x y\" /><p>v</p>");
        // A repeated hlink name keeps its first value (a=1). A mark with no hlink (#c#) stays as
        // written, every occurrence of a mark is filled, and the space in "x y" is kept as is.
        assertEquals("p?a=1&b=x y&c=#c#&again=1", w.browser.substituteValues("p?a=#a#&b=#b#&c=#c#&again=#a#"));
    }

    @Test
    public void paintingAPageLeavesTheClipAsItFoundIt() throws Exception {
        // The scrollbox sets its own clip while it paints its ticker.
        Fonts w = window("<p>before</p><br><scrollbox w=\"50\" h=\"20\"><p>a ticker in a box</p></scrollbox><p>after</p>");
        Image image = Image.createImage(Platform.screenWidth, Platform.screenHeight);
        int[] clip = new int[4];
        paused(() -> {
            Graphics g = image.getGraphics();
            w.browser.paint(g);
            clip[0] = g.getClipX();
            clip[1] = g.getClipY();
            clip[2] = g.getClipWidth();
            clip[3] = g.getClipHeight();
        });
        // After browser.paint the clip must again cover the whole image.
        assertArrayEquals(new int[] {0, 0, Platform.screenWidth, Platform.screenHeight}, clip);
    }
}
