package calrarel.util;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * The launcher's information screen. Mode 0 is the about screen with the logo, mode 1 the
 * traffic counters of CalraRel. Any key or tap returns to the list.
 */
public class StatsCanvas extends Canvas {

    private static final String[] SOURCES = {"HTTP", "Сокеты", "Прочее"};

    private int mode;

    public void setMode(int mode) {
        this.mode = mode;
        repaint();
    }

    /**
     * The text of the current mode, a line per element. Counters are in bytes: sent, then
     * received, in total and in this session.
     */
    String[] getLines() {
        if (mode == 0) {
            return new String[]{"CalraRel",
                "Запуск нескольких мидлетов в одном приложении."};
        }
        // One heading, then three lines per source: name, total and session. With three sources
        // that is 1 + 3 * 3 = 10 lines.
        String[] lines = new String[1 + SOURCES.length * 3];
        lines[0] = "Трафик, байт (отправлено / получено)";
        for (int i = 0; i < SOURCES.length; i++) {
            lines[1 + i * 3] = SOURCES[i] + ":";
            // Index 0 of each counter pair is bytes sent, index 1 bytes received, as the heading
            // says.
            lines[2 + i * 3] = "  всего: " + CalraRel.totalTrafCounters[i][0]
                    + " / " + CalraRel.totalTrafCounters[i][1];
            lines[3 + i * 3] = "  за сеанс: " + CalraRel.sessionTrafCounters[i][0]
                    + " / " + CalraRel.sessionTrafCounters[i][1];
        }
        return lines;
    }

    /**
     * Breaks a line at spaces so that each piece fits the width; a word wider than the width
     * stands alone.
     */
    static Vector wrap(String line, Font font, int width) {
        Vector out = new Vector();
        int start = 0;
        int lastSpace = -1;
        // The loop runs to line.length() inclusive, so the end of the line is tested like a space.
        for (int i = 0; i <= line.length(); i++) {
            if (i == line.length() || line.charAt(i) == ' ') {
                // When the text up to this space is too wide, the line breaks at the previous
                // space. lastSpace > start keeps a single word from producing an empty piece.
                if (font.substringWidth(line, start, i - start) > width && lastSpace > start) {
                    out.addElement(line.substring(start, lastSpace));
                    start = lastSpace + 1;
                }
                lastSpace = i;
            }
        }
        // The remainder is the last piece, even when it is one word wider than the width. An empty
        // line gives one empty piece.
        out.addElement(line.substring(start));
        return out;
    }

    protected void paint(Graphics g) {
        int w = getWidth();
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, getHeight());
        int y = 4;
        // Without a logo the text starts at the 4-pixel top margin.
        if (mode == 0 && CalraRel.logo != null) {
            g.drawImage(CalraRel.logo, w / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += CalraRel.logo.getHeight() + 4;
        }
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        g.setColor(0x000000);
        String[] lines = getLines();
        for (int i = 0; i < lines.length; i++) {
            // w - 8 keeps a 4-pixel margin on both the left and the right.
            Vector pieces = wrap(lines[i], font, w - 8);
            for (int j = 0; j < pieces.size(); j++) {
                g.drawString((String) pieces.elementAt(j), 4, y, Graphics.LEFT | Graphics.TOP);
                y += font.getHeight();
            }
        }
    }

    protected void keyPressed(int keyCode) {
        CalraRel.calraRel.showList();
    }

    protected void pointerPressed(int x, int y) {
        CalraRel.calraRel.showList();
    }
}
