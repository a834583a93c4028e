package unnamed;

import calrarel.CalraRel;

/**
 *  Thread for loading data: family A's twin of BlockReader, reading the same block of the canvas.
 *  The canvas serves both families and starts BlockReader.
 */
public final class BlockReader2
  extends Thread
{
  private final Platform platform;

  static 
  {
	CalraRel.classLoaded("db");
  }

  public BlockReader2(Platform platform) 
  {
	this.platform = platform;
  }

  /**
   * Same read as BlockReader, into the same buffer and the same static result. If both run, the
   * value left is from whichever finishes last.
   */
  public final void run() 
  {
    // The result is published as 1 on success or -1 on failure, for pollers to check.
    Platform.setResult(Platform.getStream(this.platform).read(Platform.getBuffer(this.platform), Platform.getOffset(), 2048) ? 1 : -1);
  }

  public static void staticClinitSuperClone()
  {
	CalraRel.classLoaded("db");
  }

  public static void staticSuperCleaningRoutine()
  {
  }
}
