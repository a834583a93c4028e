/*
 * Holds a mutable rectangle as left, top, width and height, with static helpers that test overlap
 * and point containment on raw coordinates and draw or fill rectangles on an LCDUI Graphics. The
 * instance methods pass their own fields to those helpers, and fromClip and readClip take the
 * rectangle from the current clip of a Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class Rect2
{

	public int left;
	public int top;
	public int width;
	public int height;

	static
	{
		CalraRel.classLoaded("r");
	}

	public Rect2()
	{

	}


	public Rect2(int left, int top, int width, int height)
	{
		this.setBounds(left, top, width, height);
	}

	public final void setBounds(int left, int top, int width, int height)
	{
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}

	public void setPosition(int left, int top)
	{
		this.left = left;
		this.top = top;
	}

	public final void move(int dx, int dy)
	{
		this.left += dx;
		this.top += dy;
	}

	public final void setSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public int getLeft()
	{
		return this.left;
	}

	public int getRight()
	{
		return this.left + this.width;
	}

	public int getTop()
	{
		return this.top;
	}

	public int getBottom()
	{
		return this.top + this.height;
	}

	public int getWidth()
	{
		return this.width;
	}

	public int getHeight()
	{
		return this.height;
	}

	/**
	 * Touching edges count as overlapping. Example: (0, 0, 10, 10) against (10, 0, 5, 5) overlaps,
	 * since 0 + 10 < 10 is false. Once result is false, every later check keeps it false.
	 */
	public static boolean overlaps(int x, int y, int w, int h, int ox, int oy, int ow, int oh)
	{
		boolean result = true;

		if (!result || x + w < ox)
		{
			result = false;
		}

		if (!result || y + h < oy)
		{
			result = false;
		}

		if (!result || x > ox + ow)
		{
			result = false;
		}

		if (!result || y > oy + oh)
		{
			result = false;
		}

		return result;
	}

	public static boolean overlapsRect(int x, int y, int w, int h, Rect2 other)
	{
		return overlaps(x, y, w, h, other.getLeft(), other.getTop(), other.getWidth(), other.getHeight());
	}

	/**
	 * Bounds are inclusive on both ends: a rectangle at x 0 with width 10 contains px 0 through
	 * 10, which is eleven columns.
	 */
	public static boolean containsPoint(int x, int y, int w, int h, int px, int py)
	{
		boolean result = true;

		if (!result || px < x)
		{
			result = false;
		}

		if (!result || py < y)
		{
			result = false;
		}

		if (!result || px > x + w)
		{
			result = false;
		}

		if (!result || py > y + h)
		{
			result = false;
		}

		return result;
	}

	public static int subtract(int a, int b)
	{
		return a - b;
	}

	public static int addThenSubtract(int a, int b, int c)
	{
		return a + b - c;
	}

	/**
	 * A color of -1 keeps whatever color is already set on g.
	 */
	public static void fillRect(Graphics g, int x, int y, int w, int h, int color)
	{
		if (color != -1)
		{
			g.setColor(color);
		}

		g.fillRect(x, y, w, h);
	}

	/**
	 * Unlike fillRect and drawRect, this has no -1 case; the color is always applied.
	 */
	public static void fillRoundedRect(Graphics g, int x, int y, int w, int h, int arcW, int arcH, int color)
	{
		g.setColor(color);
		g.fillRoundRect(x, y, w, h, arcW, arcH);
	}

	public static void fillRect(Graphics g, Rect2 r, int color)
	{
		fillRect(g, r.left, r.top, r.width, r.height, color);
	}

	public static void drawRect(Graphics g, int x, int y, int w, int h, int color)
	{
		if (color != -1)
		{
			g.setColor(color);
		}

		// Graphics.drawRect covers width + 1 pixels, so passing w - 1 and h - 1 makes the outline
		// exactly w by h pixels.
		g.drawRect(x, y, w - 1, h - 1);
	}

	public final boolean intersectsBounds(int x, int y, int w, int h)
	{
		return overlaps(this.left, this.top, this.width, this.height, x, y, w, h);
	}

	public final boolean intersectsRect(Rect2 r)
	{
		return this.intersectsBounds(r.left, r.top, r.width, r.height);
	}

	public final boolean contains(int x, int y)
	{
		return containsPoint(this.left, this.top, this.width, this.height, x, y);
	}

	public final void fill(Graphics g, int color)
	{
		fillRect(g, this.left, this.top, this.width, this.height, color);
	}

	public final void drawBorder(Graphics g, int color)
	{
		drawRect(g, this.left, this.top, this.width, this.height, color);
	}

	/**
	 * Example: a 20 by 10 rectangle with insets 2 and 1 draws a 16 by 8 outline that starts 2
	 * pixels right and 1 pixel down.
	 */
	public final void drawInset(Graphics g, int insetX, int insetY, int color)
	{
		drawRect(g, this.left + insetX, this.top + insetY, this.width - 2 * insetX, this.height - 2 * insetY, color);
	}

	public final void saveClip(Graphics g)
	{
		StringUtil.saveClip(g, this.left, this.top, this.width, this.height);
	}

	public static Rect2 fromClip(Graphics g)
	{
		return new Rect2(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
	}

	public static void readClip(Graphics g, Rect2 out)
	{
		out.setBounds(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
	}

	/**
	 * All four edges come from the old values before anything is written. Example: (0, 0, 10, 10)
	 * joined with (5, 5, 10, 10) gives (0, 0, 15, 15).
	 */
	public final void unionWith(Rect2 other)
	{
		int newLeft = Math.min(this.left, other.left);
		int newTop = Math.min(this.top, other.top);
		int newRight = Math.max(this.left + this.width, other.left + other.width);
		int newBottom = Math.max(this.top + this.height, other.top + other.height);
		this.setSize(newRight - newLeft, newBottom - newTop);
		this.setPosition(newLeft, newTop);
	}

	/**
	 * Draws the bottom and right edges in the first color and the top and left edges in the
	 * second. With offset 0, the right and bottom lines lie at left + width and top + height, one
	 * pixel beyond the outline that drawRect draws.
	 */
	public static void drawBox(Graphics g, Rect2 r, int colorBottomRight, int colorTopLeft)
	{
		int offset = 0;

		g.setColor(colorBottomRight);
		g.drawLine(r.left - offset, r.top + r.height - offset, r.left + r.width - offset, r.top + r.height - offset);
		g.drawLine(r.left + r.width - offset, r.top, r.left + r.width - offset, r.top + r.height - offset);

		g.setColor(colorTopLeft);
		g.drawLine(r.left, r.top, r.left, r.top + r.height - offset);
		g.drawLine(r.left, r.top, r.left + r.width - offset, r.top);
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("r");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
