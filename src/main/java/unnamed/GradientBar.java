package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class GradientBar extends Container
{
	private int colorStartR;
	private int colorStartG;
	private int colorStartB;
	private int cornerSize;
	private int barWidth;
	private int growing;

	static 
	{
		CalraRel.classLoaded("b");
	}

	public GradientBar(BrowserScreen controller, String s, int i, String s1)
	{
		super(controller);
		// The width leaves 4 px beyond the largest bar width the animation reaches.
		int j = Character.animLimit + 4;
		bounds.setSize(j,i);
		String s2[];
		// Color text is read as three hex parts split by ':'; with fewer parts the components stay
		// 0.
		if((s2=StringUtil.split(s,':'))!=null && s2.length >= 3)
		{
			colorStartR = StringUtil.parseHex(s2[0]);
			colorStartG = StringUtil.parseHex(s2[1]);
			colorStartB = StringUtil.parseHex(s2[2]);
		}
		cornerSize = i / 4;
		// Any non-null fourth argument replaces the parsed colors with random values.
		if(s1 != null)
		{
			int k = StringUtil.parseHex("ffffff");
			colorStartR = StringUtil.randomBetween(0, k);
			colorStartG = StringUtil.randomBetween(0, k);
			colorStartB = StringUtil.randomBetween(0, k);
		}
	}

	public final void paint(Graphics g)
	{
		// The bar is centered horizontally within the bounds.
		int i = bounds.getLeft() + (bounds.getWidth() - barWidth) / 2;
		Character.paintBar(g,i,i+barWidth,bounds.getTop(),bounds.getBottom(),cornerSize, colorStartR, colorStartG, colorStartB);
	}

	public final void layout(int x, int y, int w)
	{
		bounds.setPosition(x, y);
	}

	/**
	 * The width grows by the step until it passes the limit, then shrinks to 0 and grows again; it
	 * always reports dirty so the animation keeps running.
	 */
	public final boolean isDirty()
	{
		if(growing == 0)
		{
			barWidth += Character.animStep;
			if(barWidth > Character.animLimit)
				growing = 1;
		} else
		{
			barWidth -= Character.animStep;
			if(barWidth <= 0)
			{
				growing = 0;
				barWidth = 0;
			}
		}
		return true;
	}

	public static void staticClinitSuperClone()
	{
		 CalraRel.classLoaded("b");

	}
	public static void staticSuperCleaningRoutine()
	{
	}
}
