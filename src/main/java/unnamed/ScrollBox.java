/*
 * Shows its children in one horizontal row clipped to its box. When the row is wider than the box,
 * it scrolls the row left step by step as isDirty is polled, then jumps back to the start.
 * Children keep their laid-out positions; paint and isDirty shift them by the scroll offset only
 * for the length of each call. When selectable and selected it draws a frame, and activating it
 * runs its command on the owning screen.
 */
package unnamed;

import galaxy.Midlet;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class ScrollBox extends Container
	implements Focusable
{
	private Rect2 clip;
	private int scrollOffset;
	private int childrenWidth;
	private boolean selected;
	private String command;
	private long lastScrollTime;
	private long scrollIntervalMs;
	public boolean selectable;
	private int layoutDy;

	static 
	{
		CalraRel.classLoaded("az");
	}

	public ScrollBox(BrowserScreen screen, int width, int height, int dy, String cmd, boolean selectable)
	{
		super(screen);
		clip = new Rect2();
		scrollOffset = 0;
		childrenWidth = 0;
		selected = false;
		lastScrollTime = 0L;
		scrollIntervalMs = 200L;
		bounds.width = width;
		bounds.height = height;
		command = cmd;
		this.selectable = selectable;
		layoutDy = dy;
	}

	public final void layout(int x, int y, int w)
	{
		bounds.setPosition(x, y);
		childrenWidth = 0;
		// A height of 0 or less means size to the tallest child; that first layout sets the
		// height, so later layouts treat it as fixed.
		boolean autoHeight = true;
		if(bounds.getHeight()>0)
			autoHeight = false;
		for(int i=0; i<childCount; i++)
		{
			// Each child gets 10000 as its available width and starts where the previous one
			// ended.
			children[i].layout(x, y, 10000);
			if(!autoHeight)
				children[i].stretchToHeight(bounds.getHeight());
			x += children[i].bounds.getWidth();
			childrenWidth += children[i].bounds.getWidth();
		}
		// without a fixed height, all children take the height of the tallest one
		if(autoHeight)
		{
			int maxH=0;
			for(int i=0; i<childCount; i++)
			{
				int h = children[i].getContentHeight();
				if(h>maxH)
					maxH=h;
			}
			Midlet.sout("maxH = "+maxH);
			if(bounds.getHeight()>maxH)
				maxH=bounds.getHeight();
			for(int i=0; i<childCount; i++)
				children[i].stretchToHeight(maxH);
			Midlet.sout("scrollbox.maxH = "+maxH);
			bounds.height=maxH;
		}
		if(bounds.getWidth()==0)
			bounds.width=w;
		// Shifts every child down by the dy given to the constructor, after sizing.
		if(layoutDy!=0)
		{
			Midlet.sout("scrollbox.layout.dy = "+layoutDy);
			for(int i=0; i<childCount; i++)
				children[i].move(0, layoutDy);
		}
	}

	public final void paint(Graphics g)
	{
		Rect2.readClip(g, clip);
		bounds.saveClip(g);
		for(int i = 0; i < childCount; i++)
		{
			// Shift, paint, shift back, so the scroll offset never stays in the children's bounds.
			children[i].bounds.move(scrollOffset, 0);
			children[i].paint(g);
			children[i].bounds.move(-scrollOffset, 0);
		}

		// back to the clip saved by bounds.draw
		StringUtil.restoreClip(g);
		if(selectable && selected)
			StringUtil.drawFrame(g,bounds.getLeft(),bounds.getTop(),bounds.getWidth(),bounds.getHeight(),GuiSkin.colorBlack);
	}

	public final void select()
	{
		selected = true;
	}

	public final void deselect()
	{
		selected = false;
	}

	public final void activate()
	{
		owner.runCommand(command, (String[])null);
	}

	public final String getLabel()
	{
		return null;
	}

	public final String getValue()
	{
		return null;
	}

	// After a 2 s pause the content scrolls left by 5 px per interval, then starts over.
	public final boolean isDirty()
	{
		// Example: a 100 px box with 120 px of children waits 2.2 s, then steps through -5, -10,
		// -15, -20 every 200 ms. At -20 it waits another 2.2 s and returns to 0. If the children
		// fit, the offset stays 0.
		if(lastScrollTime == 0L)
			lastScrollTime = System.currentTimeMillis() + 2000L;
		if(System.currentTimeMillis() - lastScrollTime >= scrollIntervalMs)
			if(scrollOffset <= bounds.getWidth() - childrenWidth)
			{
				scrollOffset = 0;
				lastScrollTime = 0L;
			} else
			{
				scrollOffset -= 5;
				lastScrollTime = System.currentTimeMillis();
				if(scrollOffset <= bounds.getWidth() - childrenWidth)
					lastScrollTime = 0L;
			}
		
		boolean dirty = false;
		for(int i = 0; i < childCount; i++)
		{
			children[i].bounds.move(scrollOffset, 0);
			// Children are asked at their scrolled positions; the result is the OR of their
			// answers.
			dirty |= children[i].isDirty();
			children[i].bounds.move(-scrollOffset, 0);
		}

		return dirty;
	}

	public final int getContentWidth()
	{
		return bounds.getWidth();
	}

	public static void staticClinitSuperClone()
	{
		 CalraRel.classLoaded("az");

	}
	public static void staticSuperCleaningRoutine()
	{
	}
}
