/*
 * Shows a single-line label that scrolls its text one character at a time when it is too wide,
 * with the selected entry of a list of option strings or images drawn on the right. layout sets
 * the text width left beside the widest option, and wrapText cuts the visible part starting at
 * firstVisible to fit. tick advances the scroll at most every 250 ms, with 2-second pauses, while
 * processKeys, nextOption and selectIndex move selectedIndex within optionCount.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class ScrollText extends Widget
{

	private String text;
	private String visibleText;
	private String[] options;
	private int optionCount;
	public int selectedIndex;
	private int maxWidth = 170;
	public boolean hasMoreText;
	private long lastScrollTime;
	private long scrollDelay = 250;
	private boolean textMode;
	private Image[] images;
	public int marker;

	static
	{
		CalraRel.classLoaded("w");
	}

	public ScrollText(KeyMapper mapper, String content, String[] optionList, Image[] imageList, boolean useTextMode)
	{
		super(mapper);
		this.font = 2;
		this.setOptions(optionList);
		this.setImages(imageList);
		this.textMode = useTextMode;
		this.setText(content);
	}

	private void setText(String content)
	{
		this.text = content;
		this.wrapText();
	}

	private void setOptions(String[] optionList)
	{
		if (optionList == null)
		{
			return;
		}
		this.options = optionList;
		this.optionCount = this.options.length;
	}

	private void setImages(Image[] imageList)
	{
		if (imageList == null)
		{
			return;
		}
		this.images = imageList;
		// setImages runs after setOptions, so when both lists are given, optionCount is the number
		// of images.
		this.optionCount = imageList.length;
	}

	public final void layout(int x, int y, int w, int h)
	{
		super.layout(x, y, w, h);
		int maxOptionWidth = 0;

		int currentWidth;
		if (this.textMode)
		{
			int i;
			for (i = 0; i < this.optionCount; ++i)
			{
				currentWidth = TextRenderer.stringWidth(this.options[i], 3);
				if (currentWidth > maxOptionWidth)
				{
					maxOptionWidth = currentWidth;
				}
			}

			maxOptionWidth += 5;
		}
		else
		{
			maxOptionWidth = 20;
		}

		// Example: a widget 170 wide whose widest option is 30 gives maxWidth 170 - 35 = 135 in
		// text mode; image mode always reserves 20.
		this.maxWidth = this.width - maxOptionWidth;
		this.wrapText();
	}

	/**
	 * Shows the longest part of the text, from firstVisible, that fits in maxWidth. hasMoreText
	 * stays true when some text is cut off.
	 */
	private void wrapText()
	{
		if (this.text == null)
		{
			return;
		}
		if (this.text.length() == 0)
		{
			return;
		}
		int width = 0;
		if (this.firstVisible < 0)
		{
			this.firstVisible = 0;
		}
		this.visibleText = this.text.substring(this.firstVisible);
		int size = this.visibleText.length();
		int breakIndex = -1;
		this.hasMoreText = true;

		// Example: with maxWidth 20 and every character 6 wide, the running widths are 6, 12, 18
		// and 24, so the break is at i 3. Three characters show and hasMoreText stays true.
		for (int i = 0; i < size; ++i)
		{

			width += TextRenderer.charWidth(this.visibleText.charAt(i), this.font);
			if (width > this.maxWidth)
			{
				breakIndex = i;
				break;
			}

			if (i == size - 1)
			{
				breakIndex = size;
				this.hasMoreText = false;
			}
		}

		if (breakIndex != -1)
		{
			this.visibleText = this.visibleText.substring(0, breakIndex);
		}
	}

	/**
	 * Runs one step of the scroll cycle. While the text is cut off, it moves one character. Once
	 * the end fits, it sets firstVisible to 0 and pauses 2 seconds without rewrapping, so the tail
	 * is still shown. On the next step hasMoreText is still false and firstVisible is 0, so
	 * resetScroll shows the start and pauses again. Text that fits from the start only ever
	 * repeats this last case.
	 */
	private void scrollText()
	{
		if (this.hasMoreText)
		{
			++this.firstVisible;
			this.wrapText();
		}
		else if (this.firstVisible > 0)
		{
			this.lastScrollTime = System.currentTimeMillis() + 2000;
			this.firstVisible = 0;
		}
		else
		{
			this.resetScroll(true);
		}
	}

	public final void resetScroll(boolean delay)
	{
		this.firstVisible = 0;
		this.wrapText();
		if (delay)
		{
			this.lastScrollTime = System.currentTimeMillis() + 2000;
		}
	}

	public final int tick()
	{
		long now = System.currentTimeMillis();
		// After a pause, lastScrollTime lies in the future and the difference is negative, so the
		// next step comes 2250 ms after the pause was set.
		if (now - this.lastScrollTime >= this.scrollDelay)
		{
			this.lastScrollTime = System.currentTimeMillis();
			this.scrollText();
		}

		return 0;
	}

	public final int paint(Graphics g)
	{
		int centerY = this.posY + this.height / 2;
		int x = this.posX;
		TextRenderer.drawString(g, this.visibleText, x, centerY, 2, this.font);
		if (this.textMode)
		{
			if (this.options != null)
			{
				centerY = this.posY + this.height / 2;
				x = this.posX + this.width;
				TextRenderer.drawString(g, this.options[this.selectedIndex], x, centerY, 7, 3);
			}
		}
		else if (this.images != null)
		{
			x = this.posX + this.width - this.images[this.selectedIndex].getWidth();
			centerY = this.posY + this.height / 2;
			g.drawImage(this.images[this.selectedIndex], x, centerY, Graphics.VCENTER | Graphics.LEFT);
		}

		return 0;
	}

	public final void paintBackground(Graphics g, int color)
	{
		g.setColor(color);
		g.fillRect(this.posX - 2, this.posY, this.width + 4, this.height);
	}

	public final int processKeys()
	{
		// The code is stored in this.result as well as returned; 3 means the fire key or the left
		// soft key.
		int result = this.result = 0;
		int keys = this.keys.getKeyBits();
		if (this.keys.isRight())
		{
			++this.selectedIndex;
		}
		else if (this.keys.isLeft())
		{
			--this.selectedIndex;
		}
		else if (KeyMapper.isFireMask(keys) || KeyMapper.isLeftSoftMask(keys))
		{
			this.result = 3;
			result = this.result;
		}

		// Wraps around: with 3 options, right on index 2 gives 0 and left on index 0 gives 2.
		if (this.selectedIndex >= this.optionCount)
		{
			this.selectedIndex = 0;
		}

		if (this.selectedIndex < 0)
		{
			this.selectedIndex = this.optionCount - 1;
		}

		return result;
	}

	public final void nextOption()
	{
		++this.selectedIndex;
		if (this.selectedIndex >= this.optionCount)
		{
			this.selectedIndex = 0;
		}
	}

	public final void moveTo(int x, int y)
	{
		this.setLocation(this.posX + x, this.posY + y);
	}

	/**
	 * Out-of-range indexes are ignored and the current selection is kept.
	 */
	public final void selectIndex(int index)
	{
		if (index < 0 || index >= this.optionCount)
		{
			return;
		}
		this.selectedIndex = index;
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("w");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
