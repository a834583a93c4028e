/*
 * Draws an animated bar that widens and narrows inside a fixed box, painting it through
 * Character.paintBar with three colors. The colors come from a colon separated hex string or, when
 * rand is given, are picked at random. isDirty advances the animation on every call and always
 * asks for a repaint. paint centres the current width in the box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class GradientBar extends Container
{
	private int fillColor;
	private int edgeColor;
	private int tickColor;
	private int tickCount;
	private int barWidth;
	private int barDirection;

	static 
	{
		CalraRel.classLoaded("b");
	}

	public GradientBar(BrowserScreen controller, String colors, int height, String rand)
	{
		super(controller);
		int maxWidth = Character.animLimit + 4;
		bounds.setSize(maxWidth,height);
		String parts[];
		// Color text is read as three hex parts split by ':' (fill, edge and tick colors); with
		// fewer parts the colors stay 0.
		if((parts=StringUtil.split(colors,':'))!=null && parts.length >= 3)
		{
			fillColor = StringUtil.parseHex(parts[0]);
			edgeColor = StringUtil.parseHex(parts[1]);
			tickColor = StringUtil.parseHex(parts[2]);
		}
		// One tick per 4 px of height, so a height of 18 gives 4.
		tickCount = height / 4;
		if(rand != null)
		{
			int maxColor = StringUtil.parseHex("ffffff");
			fillColor = StringUtil.randomBetween(0, maxColor);
			edgeColor = StringUtil.randomBetween(0, maxColor);
			tickColor = StringUtil.randomBetween(0, maxColor);
		}
	}

	public final void paint(Graphics g)
	{
		// Centres the bar: in a 54 px box a 20 px bar starts 17 px in from the left.
		int x = bounds.getLeft() + (bounds.getWidth() - barWidth) / 2;
		Character.paintBar(g,x,x+barWidth,bounds.getTop(),bounds.getBottom(),tickCount, fillColor, edgeColor, tickColor);
	}

	public final void layout(int x, int y, int w)
	{
		bounds.setPosition(x, y);
	}

	public final boolean isDirty()
	{
		if(barDirection == 0)
		{
			// With a limit of 50 and a step of 10 the width runs 10, 20 … 60, then falls back to
			// 0; it can pass the limit by up to one step before turning.
			barWidth += Character.animStep;
			if(barWidth > Character.animLimit)
				barDirection = 1;
		} else
		{
			barWidth -= Character.animStep;
			if(barWidth <= 0)
			{
				barDirection = 0;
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
