/*
 * Loads a stored URL once through the inherited host after a set delay, using isDirty as its timer
 * tick, and isDirty always returns false. startTime holds the state: -1 means paused, 0 means the
 * clock starts on the next tick, and any other value is the tick time the wait began. After the
 * load, pendingUrl is null, so later ticks do nothing.
 */
package unnamed;

import galaxy.Midlet;

import calrarel.CalraRel;

public final class AutoRefreshTask extends LayoutGroup {
    private String pendingUrl;
    private long startTime;
    private long intervalMillis;

    static {
        CalraRel.classLoaded("cg");
    }

    public AutoRefreshTask(Fonts fonts, String url, int seconds) {
        super(fonts);
        this.pendingUrl = url;
        // Multiplying by 1000L widens to long before the product is formed, so a large seconds
        // value cannot overflow int; for example, 30 gives 30000.
        this.intervalMillis = seconds * 1000L;
    }

    @Override
    public final boolean isDirty() {
        if (this.startTime < 0L) {
            return false;
        }
        if (this.startTime == 0L) {
            this.startTime = System.currentTimeMillis();
        }
        if (System.currentTimeMillis() - this.startTime >= this.intervalMillis) {
            triggerRefresh();
        }
        return false;
    }

    private void triggerRefresh() {
        if (this.pendingUrl != null) {
            Midlet.sout("do refresh");
            this.host.loadUrl(this.pendingUrl, false);
            this.pendingUrl = null;
        }
    }

    public final void pause() {
        this.startTime = -1L;
        Midlet.sout("pause");
    }

    public final void resume() {
        this.startTime = 0L;
        Midlet.sout("resume");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cg");
    }

    public static void staticSuperCleaningRoutine() {}
}
