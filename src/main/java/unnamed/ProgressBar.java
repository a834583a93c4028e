package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * An animated bar that grows and shrinks about its centre on every refresh.
 */
public final class ProgressBar extends LayoutGroup {

    private int fillColor;
    private int edgeColor;
    private int tickColor;
    private int tickCount;
    private int barWidth;
    private int barDirection;

    static {
        CalraRel.classLoaded("cx");
    }

    /**
     * Width is AvatarWidget.animLimit + 4, and the height is given.
     */
    public ProgressBar(Fonts host, String colors, int height, String rand) {
        super(host);
        int maxWidth = AvatarWidget.animLimit + 4;
        bounds.setSize(maxWidth, height);

        // fill, edge and tick colours given in hex as "fill:edge:tick"
        String parts[];
        // Fewer than three parts leave every colour at 0.
        if ((parts = StringUtil.split(colors, ':')) != null && parts.length >= 3) {
            fillColor = StringUtil.parseHex(parts[0]);
            edgeColor = StringUtil.parseHex(parts[1]);
            tickColor = StringUtil.parseHex(parts[2]);
        }

        // For example, height 20 gives tickCount 5.
        tickCount = height / 4;

        // any rand argument switches to random colours
        if (rand != null) {
            int maxColor = StringUtil.parseHex("ffffff");
            fillColor = StringUtil.randomBetween(0, maxColor);
            edgeColor = StringUtil.randomBetween(0, maxColor);
            tickColor = StringUtil.randomBetween(0, maxColor);
        }
    }

    public final void layout(int x, int y, int maxWidth) {
        bounds.setPosition(x, y);
    }

    public final void paint(Graphics g) {
        // This centres the current bar width inside the bounds.
        int x = bounds.getX() + (bounds.getWidth2() - barWidth) / 2;
        AvatarWidget.drawBarRect(g, x, x + barWidth, bounds.getY(), bounds.getBottom(), tickCount, fillColor, edgeColor, tickColor);
    }

    /**
     * Ping-pongs between 0 and just past AvatarWidget.animLimit. It always returns true, so the bar
     * repaints on every check.
     */
    public final boolean isDirty() {
        if (barDirection == 0) {
            barWidth += AvatarWidget.animStep;
            if (barWidth > AvatarWidget.animLimit)
                barDirection = 1;
        } else {
            barWidth -= AvatarWidget.animStep;
            if (barWidth <= 0) {
                barDirection = 0;
                barWidth = 0;
            }
        }
        return true;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cx");
    }

    public static void staticSuperCleaningRoutine() {}
}
