/*
 * A scrolling list of TextItem4 rows with one selected row, driven by keys and pointer taps, with
 * a ScrollBar2 drawn beside it. Rows live packed in items[0..totalCount), and the visible window
 * runs from the inherited scrollPos to scrollEnd. selectIndex is the one place that moves the
 * selection: it restarts row scrolling, keeps the selection inside the window and keeps the scroll
 * bar in step. update turns keys into a state code, and tick animates only the selected row. paint
 * caches row geometry that handleTouch reuses for hit-testing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class Canvas2 extends WidgetBase
{
	public TextItem4[]	items;
	public TextItem4	selectedItem;
	public int			selectedIndex;
	public int			sidePadding;
	public ScrollBar2	scrollBar;
	public int			itemHeight;
	public static int	padTop;
	public static int	padBottom;
	public static int	padLeft;
	public static int	padRight;
	public int			itemX;
	public int			itemY;
	public int			itemWidth;
	public int			touchRowHeight;
	private Rect		touchRect		= new Rect();

	/**
	 * The padding fields are static and shared by all instances, and each constructor overwrites
	 * them. padBottom changes only on small screens; otherwise it keeps its current value.
	 */
	public Canvas2(KeyMapper2 keymapper)
	{
		super(keymapper);
		// Starts with room for 20 rows; insertItem grows the array by 10 at a time.
		items = new TextItem4[20];
		padLeft = 8;
		padTop = 8;
		padRight = 12;
		if (Platform.screenWidth < 150)
		{
			padLeft = 4;
			padBottom = 4;
			padTop = 4;
			padRight = 10;
		}
		sidePadding = padLeft + padRight;
		visibleCount = 5;
		selectable = true;
		scrollBar = new ScrollBar2();
	}

	public final int getContentHeight()
	{
		// Screen y where the first row starts: the widget's y, plus top padding, plus the title
		// height.
		return posY + padTop + titleHeight();
	}

	public final TextItem4 addItem(String text, String name)
	{
		// Inserts at the top (position 0) with no icon and result code 4, whereas appendItem adds
		// at the end.
		return insertItem(text, name, -1, 4, 0);
	}

	public final TextItem4 appendItem(String text, String name, int iconId, int fireResult)
	{
		return insertItem(text, name, iconId, fireResult, totalCount);
	}

	/**
	 * The position is clamped to 0..totalCount, the array grows by 10 when full, and later rows
	 * shift right. The new row becomes the selection. Row height is taken only from the first
	 * item, and every row is drawn at that height.
	 */
	public final TextItem4 insertItem(String text, String name, int iconId, int fireResult, int pos)
	{
		int rowWidth = width - sidePadding;
		// StatusItem rows are 10 px narrower.
		if (this instanceof StatusItem)
			rowWidth -= 10;
		TextItem4 newItem = new TextItem4(text, name, iconId, fireResult, rowWidth, font);
		if (pos < 0)
			pos = 0;
		if (pos > totalCount)
			pos = totalCount;
		if (totalCount >= items.length)
			items = growArray(items, 10);
		// Shifts rows right, from the end down to pos: inserting at 1 into [A, B, C] gives [A,
		// new, B, C].
		if (pos != totalCount)
			for (int i = totalCount; i > pos; i--)
				items[i] = items[i - 1];

		items[pos] = newItem;
		selectedItem = newItem;
		selectedIndex = pos;
		if (totalCount == 0)
			itemHeight = newItem.height;
		totalCount++;
		setScrollPosition(0, false);
		return newItem;
	}

	public static TextItem4[] growArray(TextItem4[] array, int added)
	{
		TextItem4[] newArray = new TextItem4[array.length + added];
		System.arraycopy(array, 0, newArray, 0, array.length);
		return newArray;
	}

	public final TextItem4 addNumberedItem(String text, int id)
	{
		return appendItem(text, "" + id, -1, 4);
	}

	public final TextItem4 addTextItem(String text, String name)
	{
		return appendItem(text, name, -1, 4);
	}

	public final TextItem4 addNumberedItemAt(String text, int id, int iconId)
	{
		return appendItem(text, "" + id, iconId, 4);
	}

	public final void clearItems()
	{
		for (int i = 0; i < totalCount; i++)
			items[i] = null;

		totalCount = 0;
	}

	private void layoutScrollBar()
	{
		int top = padTop + titleHeight();
		// The bar sits against the right edge, 4 px wider than the thumb, and spans visibleCount
		// rows. With itemHeight 20 and 5 visible rows it is 99 px long.
		int barWidth = ScrollBar2.getThumbWidth() + 4;
		int barY = posY + top;
		int barHeight = itemHeight * visibleCount - 1;
		int barX = posX + width - barWidth;
		scrollBar.setBounds(barX, barY, barHeight);
		scrollBar.setExtent(visibleCount, totalCount);
	}

	/**
	 * Returns 0 when no key is pressed and 5 for any other key or movement. The right soft key
	 * gives 2. Fire or the left soft key gives the selected row's index value, which is the
	 * fireResult passed at insertion. A base update of -1 also gives 0.
	 */
	public int update()
	{
		if (super.update() == -1)
			return 0;
		state = 0;
		int key = keys.getPressed();
		if (key != 0)
			state = 5;
		// While a direction key repeats, up and down move the window by a page instead of moving
		// one row.
		boolean paging = keys.repeated;
		if (selectedItem != null && (KeyMapper2.isFireMask(key) || KeyMapper2.isLeftSoftKey(key)))
			state = selectedItem.index;
		else if (KeyMapper2.isRightSoftKey(key))
			state = 2;
		else if (keys.isDown())
		{
			if (!paging)
				selectNext(1);
			else
			{
				// Selecting the row just past the window makes selectIndex scroll. The earlier row
				// is then reselected, or the first visible row if the old one scrolled out above.
				int previous = selectedIndex;
				selectIndex(scrollPos + visibleCount);
				if (previous < scrollPos)
					previous = scrollPos;
				selectIndex(previous);
			}
			state = 5;
		}
		else if (keys.isUp())
		{
			if (!paging)
				selectPrevious(1);
			else
			{
				// Mirror of the downward page: select the row above the window, then restore the
				// old row, capped at the last visible row.
				int previous = selectedIndex;
				selectIndex(scrollPos - 1);
				if (previous >= scrollPos + visibleCount)
					previous = (scrollPos + visibleCount) - 1;
				selectIndex(previous);
			}
			state = 5;
		}
		else if (key == 2)
		{
			// Asking for totalCount rows back is clamped by selectIndex to row 0; key 128 below
			// reaches the last row the same way.
			selectPrevious(totalCount);
			state = 5;
		}
		else if (key == 128)
		{
			selectNext(totalCount);
			state = 5;
		}
		else if (keys.isHeld(8))
		{
			// Held keys 8 and 512 move by one row less than a full window.
			selectPrevious(visibleCount - 1);
			state = 5;
		}
		else if (keys.isHeld(512))
		{
			selectNext(visibleCount - 1);
			state = 5;
		}
		return state;
	}

	public final int tick()
	{
		if (super.tick() == -1)
			return -1;
		if (selectedItem != null)
			selectedItem.update();
		return 0;
	}

	public int paint(Graphics g)
	{
		if (super.paintFrame(g, false) == -1)
			return -1;
		// Rows are drawn at the fixed itemHeight taken from the first inserted row. itemX and
		// itemWidth stay cached for handleTouch.
		itemY = getContentHeight();
		itemWidth = width - sidePadding;
		itemX = posX + padLeft;
		int x = itemX;
		for (int i = scrollPos; i < scrollEnd; i++)
		{
			if (i == selectedIndex)
			{
				// The selected row gets a filled band one pixel shorter than the row.
				g.setColor(SkinResources.COLOR_CHAT_BACKGROUND);
				g.fillRect(x, itemY + 1, itemWidth, itemHeight - 1);
			}
			items[i].paint(g, itemX, itemY);
			itemY += itemHeight;
		}

		scrollBar.paint(g);
		return 0;
	}

	public final void setFont(int fontId, int colorId)
	{
		super.setFont(fontId, colorId);
	}

	/**
	 * Lays out the rows, selects row 0, scrolls so it shows, then sizes the scroll bar for the
	 * current row count.
	 */
	public final void relayout()
	{
		layoutLines(itemHeight, padTop, padBottom);
		selectIndex(0);
		setScrollPosition(selectedIndex, false);
		layoutScrollBar();
	}

	/**
	 * Widest row plus 20, clamped to min..max. If min > max, max wins.
	 */
	public final void fitWidth(int min, int max)
	{
		int maxWidth = 0;
		for (int i = 0; i < totalCount; i++)
		{
			if (items[i].getTotalWidth() > maxWidth)
				maxWidth = items[i].getTotalWidth();
		}

		maxWidth += 20;
		if (maxWidth < min)
			maxWidth = min;
		if (maxWidth > max)
			maxWidth = max;
		width = maxWidth;
	}

	public final void selectNext(int i)
	{
		selectIndex(selectedIndex + i);
	}

	public final void selectPrevious(int i)
	{
		selectIndex(selectedIndex - i);
	}

	/**
	 * Clamps index to 0..totalCount-1 and does nothing more if it equals the current index.
	 * Otherwise the old row stops its text scroll and the new row starts with its hold delay. The
	 * window is then moved to include the new row: with 5 visible rows and scrollPos 0, index 7
	 * requests scroll position 3.
	 */
	public final TextItem4 selectIndex(int index)
	{
		if (totalCount == 0)
			return null;
		if (index < 0)
			index = 0;
		if (index > totalCount - 1)
			index = totalCount - 1;
		int previous = selectedIndex;
		selectedIndex = index;
		if (selectedIndex != previous)
		{
			selectedItem.resetScroll(false);
			selectedItem = items[selectedIndex];
			selectedItem.resetScroll(true);
			if (selectedIndex > (scrollPos + visibleCount) - 1)
				setScrollPosition(selectedIndex - (visibleCount - 1), false);
			if (scrollPos > 0 && selectedIndex < scrollPos)
				setScrollPosition(selectedIndex, false);
			// Keeps the thumb on the new scroll position.
			scrollBar.syncOffset(scrollPos);
		}
		return selectedItem;
	}

	public final TextItem4 selectByName(String s)
	{
		int i;
		if ((i = indexOfName(s)) != -1)
			return selectIndex(i);
		else
			return null;
	}

	public final int indexOfName(String s)
	{
		// The first matching name wins; the result is -1 when no row has that name.
		int found = -1;
		for (int i = 0; i < totalCount; i++)
			if (items[i].name.equals(s))
			{
				found = i;
				break;
			}

		return found;
	}

	public final void removeItem(String name)
	{
		int index;
		if ((index = indexOfName(name)) == -1)
			return;
		// removeAt only shifts the array, so the count is decremented here. A selection past the
		// new end moves to the last row.
		removeAt(index);
		totalCount--;
		if (totalCount == 0)
			return;
		if (selectedIndex >= totalCount)
			selectedIndex = totalCount - 1;
		selectedItem = items[selectedIndex];
	}

	public final void removeAt(int index)
	{
		// With one row only slot 0 is cleared; otherwise each later row moves one slot left.
		if (totalCount == 1)
		{
			items[0] = null;
			return;
		}
		for (int i = index; i < totalCount - 1; i++)
			items[i] = items[i + 1];

	}

	public final String getSelectedName()
	{
		// "-1" mirrors the id that getSelectedId reports when nothing is selected.
		if (selectedItem == null)
			return "-1";
		else
			return selectedItem.name;
	}

	public final int getSelectedId()
	{
		if (selectedItem == null)
			return -1;
		else
			return StringUtil.parseInt(selectedItem.name);
	}

	public final String getSelectedText()
	{
		if (selectedItem == null)
			return null;
		else
			return selectedItem.text;
	}

	public final MenuItem getSelectedAction()
	{
		if (selectedItem == null)
			return null;
		else
			return selectedItem.action;
	}

	/**
	 * Hit-tests visible rows using itemWidth from the last paint. hitState is -1 for no hit, 0 for
	 * a newly selected row, 1 for the row that was already selected.
	 */
	public final void handleTouch(int px, int py)
	{
		itemY = posY + padTop + titleHeight();
		itemX = posX + padLeft;
		hitState = -1;
		for (int i = scrollPos; i < scrollEnd; i++)
		{
			touchRowHeight = items[i].height;
			touchRect.setBounds(itemX, itemY, itemWidth, touchRowHeight);
			if (touchRect.containsPoint(px, py))
			{
				hitState = 0;
				if (selectedIndex == i)
					hitState = 1;
				selectIndex(i);
				return;
			}
			itemY += touchRowHeight;
		}

	}

	public int handlePointerPress(int px, int py)
	{
		int code;
		if ((code = super.handlePointerPress(px, py)) < 0)
			return code;
		// A base result of 2 becomes a key press, so the next update handles it.
		if (code == 2)
		{
			keys.setPressed(0x40000);
			return 0;
		}
		// Only a touch that hit a row, as found by handleTouch, reaches the result below.
		if (hitState < 0)
			return 0;
		// Returns 1 for a tap on the already-selected row, or for any row hit when confirmOnSecondTap is
		// false.
		return confirmOnSecondTap && hitState < 1 ? 0 : 1;
	}

	public final void replaceText(String find, String replace)
	{
		int index = 0;
		for (int i = 0; i < totalCount; i++)
		{
			String text;
			if ((text = items[i].text) == null)
				continue;
			// Only the first occurrence in each row is replaced: replacing "-" with "+" turns
			// "a-b-c" into "a+b-c". Rows with null text are skipped.
			if ((index = text.indexOf(find)) < 0)
				continue;
			String newText = (new StringBuffer()).append(text.substring(0, index)).append(replace)
					.append(text.substring(index + find.length())).toString();
			items[i].setText(newText);
		}

	}

	public final boolean isEmpty()
	{
		if (totalCount == 0)
			return true;
		return false;
	}

	public final int size()
	{
		return totalCount;
	}

	/**
	 * Matches on each row's name parsed as a number.
	 */
	public final TextItem4 findItemById(int id)
	{
		for (int i = 0; i < totalCount; i++)
			if (items[i].getLabelId() == id)
				return items[i];

		return null;
	}

	public final TextItem4 getItem(int index)
	{
		return items[index];
	}

	/**
	 * Bubble sort by descending priority, repeated until a pass makes no swap. Rows with equal
	 * priority keep their order, because only a strictly higher priority moves up.
	 */
	public final void sortByPriority()
	{
		if (totalCount < 2)
			return;
		boolean swapped = true;
		while (swapped)
		{
			swapped = false;
			for (int i = 0; i < totalCount - 1; i++)
				if (items[i + 1].priority > items[i].priority)
				{
					TextItem4 saved = items[i];
					items[i] = items[i + 1];
					items[i + 1] = saved;
					swapped = true;
				}

		}

	}

	public final int minPriority()
	{
		// An empty list reports 0.
		if (totalCount == 0)
			return 0;
		int min = items[0].priority;
		for (int i = 1; i < totalCount; i++)
			if (items[i].priority < min)
				min = items[i].priority;

		return min;
	}

	public final String getSelectedDescription()
	{
		if (selectedItem == null)
			return null;
		else
			return selectedItem.hint;
	}

	/**
	 * Shares the other list's row objects in an array sized exactly to its row count, so the next
	 * insert grows it. It selects row 0 and takes the row height from it, so other must not be
	 * empty.
	 */
	public final void copyFrom(Canvas2 other)
	{
		clearItems();
		totalCount = other.totalCount;
		items = new TextItem4[totalCount];
		for (int i = 0; i < totalCount; i++)
			items[i] = other.getItem(i);

		selectedItem = items[0];
		selectedIndex = 0;
		itemHeight = selectedItem.height;
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("dl");
		padTop = 8;
		padBottom = 8;
		padLeft = 8;
		padRight = 12;
	}

	/**
	 * Zeroes the shared padding; staticClinitSuperClone and the static initializer restore 8, 8, 8
	 * and 12.
	 */
	public static void staticSuperCleaningRoutine()
	{
		padTop = 0;
		padBottom = 0;
		padLeft = 0;
		padRight = 0;
	}

	static
	{
		CalraRel.classLoaded("dl");
		padTop = 8;
		padBottom = 8;
		padLeft = 8;
		padRight = 12;
	}
}
