/*
 * Draws a check box as a box icon with a tick icon over it. activate toggles it and keeps value as
 * "1" or "0" in step with the checked flag, while select and deselect switch a black border that
 * shows focus. The two icons are static, loaded by the first constructor and shared by every box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class CheckBox2 extends Container implements Focusable
{

	private String label;
	public String value;
	private boolean highlighted;
	private boolean checked;
	private static Image checkedIcon;
	private static Image boxIcon;

	static
	{
		CalraRel.classLoaded("v");
	}

	public CheckBox2(String label, String value, BrowserScreen screen)
	{
		super(screen);
		this.label = label;
		this.value = value;
		this.setVerticalAlign(2);

		// Only the value "1" starts the box checked; null or any other value leaves it clear.
		if (value != null && value.equals("1"))
		{
			this.checked = true;
		}

		// Both icons are loaded together, so testing one is enough; after
		// staticSuperCleaningRoutine clears them, the next constructor loads them again.
		if (checkedIcon == null)
		{
			checkedIcon = ResourceManager.getImage(ResourceManager.checkBoxCheckedId);
			boxIcon = ResourceManager.getImage(ResourceManager.checkBoxId);
		}
	}

	public final void paint(Graphics g)
	{
		int x = bounds.getLeft();
		int y = bounds.getTop();
		int w = bounds.getWidth();
		int h = bounds.getHeight();

		g.drawImage(boxIcon, x + 2, y + 2, 0);

		if (this.checked)
		{
			g.drawImage(checkedIcon, x + 2, y + 2, 0);
		}

		if (this.highlighted)
		{
			Rect2.drawRect(g, x, y, w, h, GuiSkin.colorBlack);
		}
	}

	public final void layout(int x, int y, int width)
	{
		this.bounds.setPosition(x, y);
		// The square is the icon width plus 2 pixels on each side, matching the x + 2, y + 2
		// offset that paint uses; the width argument is not used.
		int size = 4 + ResourceManager.getImage(ResourceManager.checkBoxId).getWidth();
		this.bounds.setSize(size, size);
	}

	public final void activate()
	{
		if (!this.checked)
		{
			this.checked = true;
			this.value = "1";
		}
		else
		{
			this.checked = false;
			this.value = "0";
		}
	}

	public final void select()
	{
		this.highlighted = true;
	}

	public final void deselect()
	{
		this.highlighted = false;
	}

	public final String getLabel()
	{
		return this.label;
	}

	public final String getValue()
	{
		return this.value;
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("v");
	}

	public static void staticSuperCleaningRoutine()
	{
		checkedIcon = null;
		boxIcon = null;
	}
}
