/*
 * Spacer or colored block within a LayoutGroup layout, in three forms. The first is a shared
 * instance whose height is two thirds of a text line. The second is a label sized in pixels, or in
 * space widths and percent of line height. The third is a box filled with backColor. Font metrics
 * are static and shared by all labels; setFontSize recomputes them and drops the shared instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class ScalableLabel extends LayoutGroup {
    private static int fontHeight;
    private static int spaceWidth;
    private static int defaultColor;
    private boolean hasSize;
    private boolean hasColor;
    private static int fontSize;
    private static ScalableLabel instance;

    static {
        CalraRel.classLoaded("dr");
        defaultColor = 13290186;
        fontSize = -1;
    }

    /**
     * The instance is rebuilt after setFontSize or staticSuperCleaningRoutine cleared it, so its
     * height follows the current font.
     */
    public static ScalableLabel getInstance(Fonts screen) {
        if (instance == null) {
            instance = new ScalableLabel(screen);
        }
        return instance;
    }

    private ScalableLabel(Fonts screen) {
        super(screen);
        initMetrics();
        bounds.setSize(0, fontHeight * 2 / 3);
        hasSize = true;
    }

    /**
     * With flexible set, cols counts space widths and rows is a percentage of the line height, so
     * with a 20-pixel line, rows 150 gives 30 pixels. Only a positive rows value makes isSized
     * report the label.
     */
    public ScalableLabel(Fonts screen, int cols, int rows, boolean flexible) {
        super(screen);
        initMetrics();
        if (!flexible) {
            bounds.setSize(cols, rows);
        } else {
            bounds.setSize(cols * spaceWidth, rows * fontHeight / 100);
        }
        if (rows > 0)
            hasSize = true;
    }

    /**
     * A color of -1 picks the default color. Only labels built here paint a fill or clip their
     * width.
     */
    public ScalableLabel(Fonts screen, int width, int height, int color) {
        super(screen);
        bounds.setSize(width, height);
        if (color == -1)
            color = defaultColor;
        backColor = color;
        hasColor = true;
    }

    private static void initMetrics() {
        if (fontSize < 0)
            fontSize = 2;
        // Metrics are cached until setFontSize clears them; zero means not yet computed.
        if (fontHeight == 0) {
            fontHeight = TextRenderer.getLineHeight(fontSize);
        }
        if (spaceWidth == 0) {
            spaceWidth = TextRenderer.charWidth(' ', fontSize);
        }
    }

    public static boolean isSized(LayoutGroup w) {
        if (w instanceof ScalableLabel && ((ScalableLabel) w).hasSize)
            return true;
        return false;
    }

    /**
     * Colored boxes are narrowed to maxWidth when wider; other labels only take the position.
     */
    public final void layout(int x, int y, int maxWidth) {
        bounds.setPosition(x, y);
        if (!hasColor)
            return;
        int w = Math.min(bounds.getWidth2(), maxWidth);
        bounds.width = w;
    }

    public final void paint(Graphics g) {
        if (!hasColor)
            return;
        bounds.fillRect(g, backColor);
    }

    /**
     * Labels already built keep sizes computed with the old metrics; only new labels and the
     * rebuilt shared instance use the new ones.
     */
    public static void setFontSize(int sz) {
        if (fontSize != sz) {
            fontSize = sz;
            fontHeight = 0;
            spaceWidth = 0;
            initMetrics();
            instance = null;
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("dr");
        defaultColor = 13290186;
        fontSize = -1;
    }

    /**
     * Until staticClinitSuperClone puts fontSize back to -1, initMetrics keeps a font size of 0
     * instead of choosing 2.
     */
    public static void staticSuperCleaningRoutine() {
        fontHeight = 0;
        spaceWidth = 0;
        defaultColor = 0;
        fontSize = 0;
        instance = null;
    }
}
