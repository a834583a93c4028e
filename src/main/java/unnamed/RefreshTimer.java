package unnamed;

import galaxy.Midlet;

import calrarel.CalraRel;

public final class RefreshTimer extends Container 
{
    private String url;
    private long startTime;
    private long timeoutMs;

    static 
    {
        CalraRel.classLoaded("aj");
    }

    // interval is given in seconds
    public RefreshTimer(BrowserScreen screen, String urlString, int interval)
    {
        super(screen);
        this.url = urlString;
        // Seconds to milliseconds in long arithmetic: 30 gives 30000.
        this.timeoutMs = interval * 1000L;
    }

    // Triggers the refresh once the interval has elapsed; never reports dirty
    public final boolean isDirty()
    {
        // A negative startTime means paused. Zero means the interval starts counting at this call.
        if (this.startTime < 0)
        {
            return false;
        }
        else
        {
            if (this.startTime == 0)
            {
                this.startTime = System.currentTimeMillis();
            }
            long elapsed = System.currentTimeMillis() - this.startTime;
            if (elapsed >= this.timeoutMs)
            {
                this.refresh();
            }
            return false;
        }
    }

    // Loads the url once through the owning screen, then forgets it
    private void refresh()
    {
        if (this.url != null)
        {
            Midlet.sout("do refresh");
            this.owner.loadUrl(this.url, false);
            // Clearing url makes the refresh fire only once, even though elapsed stays past the
            // interval.
            this.url = null;
        }
    }

    public final void pause()
    {
        this.startTime = -1L;
        Midlet.sout("pause");
    }

    public final void resume()
    {
        this.startTime = 0L;
        Midlet.sout("resume");
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("aj");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
