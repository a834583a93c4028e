package unnamed;

import calrarel.CalraRel;

/**
 * Reads one 2048-byte block on a separate thread and reports success as 1 and failure as -1
 * through Platform.setResult.
 */
public final class BlockReader extends Thread
{
    private final Platform owner;

    public BlockReader(Platform owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        // Reads up to 2048 bytes into the owner's buffer at the shared offset. The result goes to
        // Platform's static result, not to this thread.
        Platform.setResult(Platform.getStream(owner).read(Platform.getBuffer(owner), Platform.getOffset(), 2048) ? 1 : -1);
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("bd");
    }

    public static void staticSuperCleaningRoutine()
    {
    }

    static 
    {
		CalraRel.classLoaded("bd");
    }
}
