package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * Selectable list of TextItem4 rows with a scrollbar. Only items[0..totalCount) are live.
 */
public class Canvas2 extends WidgetBase
{
	public TextItem4[]	items;
	public TextItem4	selectedItem;
	public int			selectedIndex;
	public int			margin2;
	public ScrollBar2	scrollBar;
	public int			itemHeight;
	public static int	padX;
	public static int	padY;
	public static int	innerPadX;
	public static int	innerPadY;
	public int			itemX;
	public int			itemY;
	public int			itemWidth;
	public int			itemHeightTmp;
	private Rect		touchRect		= new Rect();

	/**
	 * The padding fields are static and shared by all instances, and each constructor overwrites
	 * them. padY changes only on small screens; otherwise it keeps its current value.
	 */
	public Canvas2(KeyMapper2 keymapper)
	{
		super(keymapper);
		items = new TextItem4[20];
		innerPadX = 8;
		padX = 8;
		innerPadY = 12;
		if (Platform.screenWidth < 150)
		{
			innerPadX = 4;
			padY = 4;
			padX = 4;
			innerPadY = 10;
		}
		// Horizontal space lost to padding: 8 + 12 = 20, or 4 + 10 = 14 on small screens.
		margin2 = innerPadX + innerPadY;
		visibleCount = 5;
		selectable = true;
		scrollBar = new ScrollBar2();
	}

	public final int getContentHeight()
	{
		return posY + padX + getIconHeight();
	}

	public final TextItem4 addItem(String s, String s1)
	{
		// Inserts at position 0, ahead of existing rows.
		return insertItem(s, s1, -1, 4, 0);
	}

	public final TextItem4 appendItem(String s, String s1, int i, int j)
	{
		return insertItem(s, s1, i, j, totalCount);
	}

	/**
	 * Position k is clamped to 0..totalCount, the array grows by 10 when full, and later rows
	 * shift right. The new row becomes the selection. Row height is taken only from the first
	 * item, and every row is drawn at that height.
	 */
	public final TextItem4 insertItem(String s, String s1, int i, int j, int k)
	{
		int l = width - margin2;
		if (this instanceof StatusItem)
			l -= 10;
		TextItem4 textitem2 = new TextItem4(s, s1, i, j, l, colorId);
		if (k < 0)
			k = 0;
		if (k > totalCount)
			k = totalCount;
		if (totalCount >= items.length)
			items = growArray(items, 10);
		if (k != totalCount)
			for (int i1 = totalCount; i1 > k; i1--)
				items[i1] = items[i1 - 1];

		items[k] = textitem2;
		selectedItem = textitem2;
		selectedIndex = k;
		if (totalCount == 0)
			itemHeight = textitem2.height;
		totalCount++;
		setScrollPosition(0, false);
		return textitem2;
	}

	public static TextItem4[] growArray(TextItem4[] atextitem2, int i)
	{
		TextItem4[] atextitem2_1 = new TextItem4[atextitem2.length + i];
		System.arraycopy(atextitem2, 0, atextitem2_1, 0, atextitem2.length);
		return atextitem2_1;
	}

	public final TextItem4 addNumberedItem(String s, int i)
	{
		// The name is the number as text, so getSelectedId and findItemById can parse it back.
		return appendItem(s, "" + i, -1, 4);
	}

	public final TextItem4 addTextItem(String s, String s1)
	{
		return appendItem(s, s1, -1, 4);
	}

	public final TextItem4 addNumberedItemAt(String s, int i, int j)
	{
		return appendItem(s, "" + i, j, 4);
	}

	public final void clearItems()
	{
		for (int i = 0; i < totalCount; i++)
			items[i] = null;

		totalCount = 0;
	}

	/**
	 * The bar sits at the right edge, thumb width + 4 wide. Its track spans the visible rows:
	 * itemHeight 20 and 5 rows give 99. Its extent is counted in rows.
	 */
	private void layoutScrollBar()
	{
		int i = padX + getIconHeight();
		int j = ScrollBar2.getThumbWidth() + 4;
		int k = posY + i;
		int l = itemHeight * visibleCount - 1;
		int i1 = posX + width - j;
		scrollBar.setBounds(i1, k, l);
		scrollBar.setExtent(visibleCount, totalCount);
	}

	/**
	 * Returns 0 when idle, 5 after navigation or any key, 2 for the right soft key, or the
	 * selected item's index for the left keys. An item index of 0, 2 or 5 is therefore
	 * indistinguishable from those states.
	 */
	public int update()
	{
		if (super.update() == -1)
			return 0;
		state = 0;
		int i = screen.getPressed();
		if (i != 0)
			state = 5;
		boolean flag = screen.dirty;
		if (selectedItem != null && (KeyMapper2.isLeftCode(i) || KeyMapper2.isLeftSoftKey(i)))
			state = selectedItem.index;
		else if (KeyMapper2.isRightSoftKey(i))
			state = 2;
		else if (screen.isDown())
		{
			if (!flag)
				selectNext(1);
			else
			{
				// Fast scroll first selects just past the window to force a page scroll. It then
				// moves the selection back, clamped inside the new window.
				int j = selectedIndex;
				selectIndex(scrollPos + visibleCount);
				if (j < scrollPos)
					j = scrollPos;
				selectIndex(j);
			}
			state = 5;
		}
		else if (screen.isUp())
		{
			if (!flag)
				selectPrevious(1);
			else
			{
				int k = selectedIndex;
				selectIndex(scrollPos - 1);
				if (k >= scrollPos + visibleCount)
					k = (scrollPos + visibleCount) - 1;
				selectIndex(k);
			}
			state = 5;
		}
		else if (i == 2)
		{
			selectPrevious(totalCount);
			state = 5;
		}
		else if (i == 128)
		{
			selectNext(totalCount);
			state = 5;
		}
		else if (screen.isHeld(8))
		{
			selectPrevious(visibleCount - 1);
			state = 5;
		}
		else if (screen.isHeld(512))
		{
			selectNext(visibleCount - 1);
			state = 5;
		}
		return state;
	}

	/**
	 * Drives text scrolling of the selected row only.
	 */
	public final int tick()
	{
		int i;
		if ((i = super.tick()) == -1)
			return -1;
		if (selectedItem != null)
			selectedItem.update();
		return 0;
	}

	public int paint(Graphics g)
	{
		int i = super.paintFrame(g, false);
		if (i == -1)
			return -1;
		itemY = getContentHeight();
		itemWidth = width - margin2;
		itemX = posX + innerPadX;
		int k = itemX;
		for (int l = scrollPos; l < scrollEnd; l++)
		{
			if (l == selectedIndex)
			{
				g.setColor(SkinResources.COLOR_CHAT_BACKGROUND);
				g.fillRect(k, itemY + 1, itemWidth, itemHeight - 1);
			}
			items[l].paint(g, itemX, itemY);
			itemY += itemHeight;
		}

		scrollBar.paint(g);
		return 0;
	}

	public final void setFont(int i, int j)
	{
		super.setFont(i, j);
	}

	/**
	 * Selection and scroll position are set before the scrollbar is laid out, because its thumb
	 * position comes from scrollPos.
	 */
	public final void relayout()
	{
		layoutLines(itemHeight, padX, padY);
		selectIndex(0);
		setScrollPosition(selectedIndex, false);
		layoutScrollBar();
	}

	/**
	 * Widest row plus 20, clamped to i..j. If i > j, j wins.
	 */
	public final void fitWidth(int i, int j)
	{
		int k = 0;
		for (int l = 0; l < totalCount; l++)
		{
			if (items[l].getTotalWidth() > k)
				k = items[l].getTotalWidth();
		}

		k += 20;
		if (k < i)
			k = i;
		if (k > j)
			k = j;
		width = k;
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
	 * Clamps to the live range. On a change, the old row stops scrolling and the new one starts,
	 * and the window follows. With 5 visible rows and scrollPos 0, selecting 7 moves scrollPos to
	 * 3. Requires selectedItem to be non-null.
	 */
	public final TextItem4 selectIndex(int i)
	{
		if (totalCount == 0)
			return null;
		if (i < 0)
			i = 0;
		if (i > totalCount - 1)
			i = totalCount - 1;
		int j = selectedIndex;
		selectedIndex = i;
		if (selectedIndex != j)
		{
			selectedItem.resetScroll(false);
			selectedItem = items[selectedIndex];
			selectedItem.resetScroll(true);
			if (selectedIndex > (scrollPos + visibleCount) - 1)
				setScrollPosition(selectedIndex - (visibleCount - 1), false);
			if (scrollPos > 0 && selectedIndex < scrollPos)
				setScrollPosition(selectedIndex, false);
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
		int i = -1;
		for (int j = 0; j < totalCount; j++)
			if (items[j].name.equals(s))
			{
				i = j;
				break;
			}

		return i;
	}

	public final void removeItem(String s)
	{
		int i;
		if ((i = indexOfName(s)) == -1)
			return;
		removeAt(i);
		totalCount--;
		if (totalCount == 0)
			return;
		if (selectedIndex >= totalCount)
			selectedIndex = totalCount - 1;
		selectedItem = items[selectedIndex];
	}

	/**
	 * Shifts the tail left but leaves totalCount as is; the caller must decrement it.
	 */
	public final void removeAt(int i)
	{
		if (totalCount == 1)
		{
			items[0] = null;
			return;
		}
		for (int j = i; j < totalCount - 1; j++)
			items[j] = items[j + 1];

	}

	public final String getSelectedName()
	{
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
	 * Hit-tests visible rows using itemWidth from the last paint. anchorY is -1 for no hit, 0 for
	 * a newly selected row, 1 for the row that was already selected.
	 */
	public final void handleTouch(int i, int j)
	{
		itemY = posY + padX + getIconHeight();
		itemX = posX + innerPadX;
		anchorY = -1;
		for (int k = scrollPos; k < scrollEnd; k++)
		{
			itemHeightTmp = items[k].height;
			touchRect.setBounds(itemX, itemY, itemWidth, itemHeightTmp);
			if (touchRect.containsPoint(i, j))
			{
				anchorY = 0;
				if (selectedIndex == k)
					anchorY = 1;
				selectIndex(k);
				return;
			}
			itemY += itemHeightTmp;
		}

	}

	public int handlePointerPress(int i, int j)
	{
		int k;
		if ((k = super.handlePointerPress(i, j)) < 0)
			return k;
		if (k == 2)
		{
			screen.setPressed(0x40000);
			return 0;
		}
		if (anchorY < 0)
			return 0;
		// Returns 1 for a tap on the already-selected row, or for any row hit when needsUpdate is
		// false.
		return needsUpdate && anchorY < 1 ? 0 : 1;
	}

	/**
	 * Replaces only the first match in each row. setText then re-measures the row.
	 */
	public final void replaceText(String s, String s1)
	{
		int i = 0;
		for (int j = 0; j < totalCount; j++)
		{
			String s2;
			if ((s2 = items[j].text) == null)
				continue;
			if ((i = s2.indexOf(s)) < 0)
				continue;
			String s3 = (new StringBuffer()).append(s2.substring(0, i)).append(s1)
					.append(s2.substring(i + s.length())).toString();
			items[j].setText(s3);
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

	public final TextItem4 findItemById(int i)
	{
		for (int j = 0; j < totalCount; j++)
			if (items[j].getLabelId() == i)
				return items[j];

		return null;
	}

	public final TextItem4 getItem(int i)
	{
		return items[i];
	}

	/**
	 * Bubble sort, highest priority first. Equal priorities keep their order. The selection fields
	 * are not touched.
	 */
	public final void sortByPriority()
	{
		if (totalCount < 2)
			return;
		boolean flag = true;
		while (flag)
		{
			flag = false;
			for (int i = 0; i < totalCount - 1; i++)
				if (items[i + 1].priority > items[i].priority)
				{
					TextItem4 textitem2 = items[i];
					items[i] = items[i + 1];
					items[i + 1] = textitem2;
					flag = true;
				}

		}

	}

	public final int minPriority()
	{
		if (totalCount == 0)
			return 0;
		int i = items[0].priority;
		for (int j = 1; j < totalCount; j++)
			if (items[j].priority < i)
				i = items[j].priority;

		return i;
	}

	/**
	 * Returns hint, not description.
	 */
	public final String getSelectedDescription()
	{
		if (selectedItem == null)
			return null;
		else
			return selectedItem.hint;
	}

	/**
	 * Shares the other list's item objects. other must hold at least one item, because its first
	 * row sets the selection and the row height.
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
		padX = 8;
		padY = 8;
		innerPadX = 8;
		innerPadY = 12;
	}

	public static void staticSuperCleaningRoutine()
	{
		padX = 0;
		padY = 0;
		innerPadX = 0;
		innerPadY = 0;
	}

	static
	{
		CalraRel.classLoaded("dl");
		padX = 8;
		padY = 8;
		innerPadX = 8;
		innerPadY = 12;
	}
}
