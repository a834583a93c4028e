package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * An animated bar that grows and shrinks about its centre on every refresh.
 */
public final class ProgressBar extends LayoutGroup {

    private int colorStartR;
    private int colorStartG;
    private int colorStartB;
    private int barStep;
    private int barWidth;
    private int barDirection;

    static {
        CalraRel.classLoaded("cx");
    }

    /**
     * Width is AvatarWidget.animLimit + 4, and height is step.
     */
    public ProgressBar(Fonts host, String gradient, int step, String color) {
        super(host);
        int maxWidth = AvatarWidget.animLimit + 4;
        bounds.setSize(maxWidth, step);

        // gradient colour given as "r:g:b"
        String s_tmpgc[];
        // Fewer than three parts leave every start component at 0.
        if ((s_tmpgc = StringUtil.split(gradient, ':')) != null && s_tmpgc.length >= 3) {
            colorStartR = StringUtil.parseHex(s_tmpgc[0]);
            colorStartG = StringUtil.parseHex(s_tmpgc[1]);
            colorStartB = StringUtil.parseHex(s_tmpgc[2]);
        }

        // For example, step 20 gives barStep 5.
        barStep = step / 4;

        // any colour argument switches to random colour components
        if (color != null) {
            int c = StringUtil.parseHex("ffffff");
            colorStartR = StringUtil.randomBetween(0, c);
            colorStartG = StringUtil.randomBetween(0, c);
            colorStartB = StringUtil.randomBetween(0, c);
        }
    }

    public final void layout(int x, int y, int maxWidth) {
        bounds.setPosition(x, y);
    }

    public final void paint(Graphics g) {
        // This centres the current bar width inside the bounds.
        int x = bounds.getX() + (bounds.getWidth2() - barWidth) / 2;
        AvatarWidget.drawBarRect(g, x, x + barWidth, bounds.getY(), bounds.getBottom(), barStep, colorStartR, colorStartG, colorStartB);
    }

    /**
     * Ping-pongs between 0 and just past max_gradient_value. It always returns true, so the bar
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
