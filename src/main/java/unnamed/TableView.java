package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import galaxy.Midlet;
import calrarel.CalraRel;

/**
 * Table of a page: a grid of Container cells built from a "table" HtmlElement. Every per-cell
 * array is indexed [column][row]. After layout the cells' children are hoisted into the parent
 * right after the table, so the parent paints and hit-tests them; the table itself paints only
 * the cell backgrounds, the borders and the focused row.
 */
public final class TableView extends Container implements Focusable
{
	/**
	 * Cells are indexed [column][row], like every other per-cell array.
	 */
	private Container cells[][];
	private int columnCount;
	private int rowCount;
	private int columnWidths[];
	private int rowHeights[];
	private int minColumnWidths[];
	private int cellColors[][];
	private int borderColors[][];
	private boolean borderEnabled[][];
	private int cellAligns[][];
	private int cellVAligns[][];
	private boolean columnFixed[];
	private boolean bordered;
	private boolean filled;
	/**
	 * A value of -1 means no row is focused.
	 */
	private int focusedRow = -1;

	// space kept above and below the rows
	public int topMargin;
	public int horizontalPadding;
	public int verticalPadding;
	// number of hoisted children that follow the table in its parent
	public int itemCount;
	// a clickable table takes the focus and highlights the row under the pointer
	public boolean selectable;

	static
	{
		CalraRel.classLoaded("ci");
	}

	/**
	 * The grid size comes from the tag: the rows are its "tr" children, the columns the "td"
	 * children of the first row. A negative color leaves the cells unfilled.
	 */
	public TableView(HtmlElement tag, int color, int align, int valign, BrowserScreen screen)
	{
		super(screen);
		columnCount = countColumns(tag);
		rowCount = countRows(tag);
		cells = new Container[columnCount][rowCount];
		cellColors = new int[columnCount][rowCount];
		borderColors = new int[columnCount][rowCount];
		borderEnabled = new boolean[columnCount][rowCount];
		cellAligns = new int[columnCount][rowCount];
		cellVAligns = new int[columnCount][rowCount];
		columnWidths = new int[columnCount];
		minColumnWidths = new int[columnCount];
		columnFixed = new boolean[columnCount];
		rowHeights = new int[rowCount];

		for (int y = 0; y < rowCount; y++)
		{
			for (int x = 0; x < columnCount; x++)
			{
				cells[x][y] = new Container(screen);
				// Each cell's parent is the table. The parent is only changed for the hoisted
				// children, when they are inserted after the table.
				cells[x][y].parent = this;
				cellColors[x][y] = color;
				cellAligns[x][y] = align;
				cellVAligns[x][y] = valign;
				borderColors[x][y] = 0xaaaaaa;
				// This runs once per column, from the first row, giving each column a default
				// minimum of 16.
				if (y == 0)
					minColumnWidths[x] = 16;
			}
		}
		// filled only ever turns on. A later negative colour just leaves that cell unfilled.
		filled |= (color >= 0);
		setHorizontalAlign(align);
	}

	private static int countRows(HtmlElement tag)
	{
		int count = 0;
		if (tag.children == null)
			return 0;
		for (int i = 0; i < tag.children.length; i++)
			if (tag.children[i].tagName.equals("tr"))
				count++;
		return count;
	}

	// counts the "td" cells of the first "tr" row
	private static int countColumns(HtmlElement tag)
	{
		int count = 0;
		if (tag.children == null)
			return 0;
		for (int i = 0; i < tag.children.length; i++)
		{
			if (tag.children[i].tagName.equals("tr"))
			{
				HtmlElement[] tds = tag.children[i].children;
				// If the first row has no children, the table has no columns, whatever the later
				// rows hold.
				if (tds == null)
					return 0;
				for (int j = 0; j < tds.length; j++)
					if (tds[j].tagName.equals("td"))
						count++;
				// Only the first "tr" is counted, so every row gets that many cells.
				break;
			}
		}
		return count;
	}

	public final Container getCell(int col, int row)
	{
		return cells[col][row];
	}

	public final void setPadding(int padding)
	{
		horizontalPadding = verticalPadding = padding;
	}

	public final void setBordered(boolean border)
	{
		bordered = border;
		for (int x = 0; x < columnCount; x++)
			for (int y = 0; y < rowCount; y++)
				borderEnabled[x][y] = border;
	}

	public final void setAllBorderColors(int color)
	{
		for (int x = 0; x < columnCount; x++)
			for (int y = 0; y < rowCount; y++)
				borderColors[x][y] = color;
	}

	public final void setAllColumnMinWidths(int width)
	{
		for (int x = 0; x < columnCount; x++)
		{
			minColumnWidths[x] = width;
			// Setting a minimum clears the fixed flag, so it overrides an earlier
			// setAllColumnsFixed.
			columnFixed[x] = false;
		}
	}

	// a fixed (nowrap) column is at least as wide as the table
	public final void setAllColumnsFixed(boolean fixed)
	{
		for (int x = 0; x < columnCount; x++)
			columnFixed[x] = fixed;
	}

	public final void setColumnMinWidth(int col, int width)
	{
		columnFixed[col] = false;
		minColumnWidths[col] = width;
	}

	public final void setColumnFixed(int col, boolean fixed)
	{
		columnFixed[col] = fixed;
	}

	// only ever widens a column
	public final void ensureColumnWidth(int col, int width)
	{
		if (width > columnWidths[col])
			columnWidths[col] = width;
	}

	public final void setColumnColor(int col, int color)
	{
		filled |= (color >= 0);
		for (int y = 0; y < rowCount; y++)
			cellColors[col][y] = color;
	}

	public final void setRowColor(int row, int color)
	{
		filled |= (color >= 0);
		for (int x = 0; x < columnCount; x++)
			cellColors[x][row] = color;
	}

	public final void setRowVAlign(int row, int valign)
	{
		for (int x = 0; x < columnCount; x++)
			cellVAligns[x][row] = valign;
	}

	public final void setRowAlign(int row, int align)
	{
		for (int x = 0; x < columnCount; x++)
			cellAligns[x][row] = align;
	}

	public final void setRowBordered(int row, boolean border)
	{
		// The table flag only ever turns on. Passing false clears this row's cells but not the
		// flag.
		bordered |= border;
		for (int x = 0; x < columnCount; x++)
			borderEnabled[x][row] = border;
	}

	public final void setRowBorderColor(int row, int color)
	{
		for (int x = 0; x < columnCount; x++)
			borderColors[x][row] = color;
	}

	public final void setCellColor(int col, int row, int color)
	{
		filled |= (color >= 0);
		cellColors[col][row] = color;
	}

	public final void setCellVAlign(int col, int row, int valign)
	{
		cellVAligns[col][row] = valign;
	}

	public final void setCellAlign(int col, int row, int align)
	{
		cellAligns[col][row] = align;
	}

	public final void setCellBordered(int col, int row, boolean border)
	{
		bordered |= border;
		borderEnabled[col][row] = border;
	}

	public final void setCellBorderColor(int col, int row, int color)
	{
		borderColors[col][row] = color;
	}

	/**
	 * The bounds start topMargin below y and keep topMargin below the rows too. Column widths are
	 * settled first (an unset width takes what is left of the table width, but
	 * not less than the column minimum), then the row heights; the cells are then moved into
	 * place and their children hoisted into the parent after the table.
	 */
	public final void layout(int x, int y, int width)
	{
		y += topMargin;
		bounds.setPosition(x, y);
		int cellX = x += horizontalPadding;
		int cellY = y += verticalPadding;
		int totalWidth = 0;
		int totalHeight = 0;
		int usedWidth = 0;
		for (int col = 0; col < columnCount; col++)
		{
			if (columnFixed[col])
				minColumnWidths[col] = fixedWidth;
			int colWidth = columnWidths[col];
			// An unset column takes the width that is left, but at least its minimum. For example,
			// with fixedWidth 240, used 100 and minimum 16, it gets 140. With 230 used, only 10 is
			// left, so it gets 16.
			if (colWidth == 0 && (colWidth = fixedWidth - usedWidth) < minColumnWidths[col])
				colWidth = minColumnWidths[col];
			// The content width excludes the padding on both sides. For example, 140 with padding
			// 2 gives 136.
			colWidth -= horizontalPadding << 1;
			for (int row = 0; row < rowCount; row++)
			{
				cells[col][row].fixedWidth = colWidth;
				// The cells are laid out left-aligned first. Their own align is applied below,
				// once the column width is settled.
				cells[col][row].setHorizontalAlign(0);
				cells[col][row].layout(0, 0, colWidth);
			}
			int contentWidth = measureColumnWidth(col);
			Midlet.sout("rw = " + contentWidth);
			// Until the second loop, columnWidths holds widths without padding. A wider cell
			// content widens a preset column.
			if (columnWidths[col] == 0 || contentWidth > columnWidths[col])
				columnWidths[col] = contentWidth;
			else
				columnWidths[col] = colWidth;
			// the horizontal align of a cell shifts each of its rows inside the column
			for (int row = 0; row < rowCount; row++)
				if (cellAligns[col][row] != 0)
					cells[col][row].layoutFlow(columnWidths[col], cellAligns[col][row]);
			// usedWidth includes the padding, so the next unset column gets only what is really
			// left.
			usedWidth += columnWidths[col] + (horizontalPadding << 1);
		}
		for (int row = 0; row < rowCount; row++)
			rowHeights[row] = measureRowHeight(row) + (verticalPadding << 1);
		for (int col = 0; col < columnCount; col++)
		{
			int colWidth = columnWidths[col] + (horizontalPadding << 1);
			totalWidth += colWidth;
			for (int row = 0; row < rowCount; row++)
			{
				// Row heights are summed only once, during the first column.
				if (col == 0)
					totalHeight += rowHeights[row];
				cells[col][row].setVerticalAlign(cellVAligns[col][row]);
				cells[col][row].move(cellX, cellY);
				// The cell is stretched to the row height without padding, so all the cells in a
				// row end at the same line.
				cells[col][row].stretchToHeight(rowHeights[row] - (verticalPadding << 1));
				cellY += rowHeights[row];
			}
			// from here on the widths include the padding
			columnWidths[col] = colWidth;
			cellX += colWidth;
			// The cells are placed column by column, so cellY restarts at the top row for each
			// column.
			cellY = y;
		}
		Vector items = new Vector();
		// Children are gathered row by row, left to right. activate relies on this order to find
		// the first item in a row.
		for (int row = 0; row < rowCount; row++)
			for (int col = 0; col < columnCount; col++)
				for (int i = 0; i < cells[col][row].childCount; i++)
					items.addElement(cells[col][row].children[i]);
		children = new Container[items.size()];
		items.copyInto(children);
		parent.insertChildrenAfter(this, children, 1);
		// moveTo and activate touch only these first itemCount children.
		itemCount = items.size();
		bounds.setSize(totalWidth, totalHeight + (topMargin << 1));
	}

	private int measureColumnWidth(int col)
	{
		int max = 0;
		for (int row = 0; row < rowCount; row++)
		{
			int w = cells[col][row].getContentWidth();
			if (w > max)
				max = w;
		}
		return max;
	}

	private int measureRowHeight(int row)
	{
		int max = 0;
		for (int col = 0; col < columnCount; col++)
		{
			int h = cells[col][row].getContentHeight();
			if (h > max)
				max = h;
		}
		return max;
	}

	/**
	 * Moves the table and its hoisted children; the cell containers stay where they are.
	 */
	public final void moveTo(int dx, int dy)
	{
		// The hoisted children are moved along with the table, because the parent paints them. The
		// cells themselves keep their old positions.
		bounds.move(dx, dy);
		for (int i = 0; i < itemCount; i++)
			children[i].move(dx, dy);
	}

	public final void paint(Graphics g)
	{
		int top = bounds.getTop();
		for (int y = 0; y < rowCount; y++)
		{
			int h = rowHeights[y];
			int left = bounds.getLeft();
			for (int x = 0; x < columnCount; x++)
			{
				int w = columnWidths[x];
				int inset = 0;
				if (bordered && borderEnabled[x][y])
				{
					g.setColor(borderColors[x][y]);
					// drawRect covers w + 1 by h + 1 pixels, so the borders of neighbouring cells
					// share one line.
					g.drawRect(left, top, w, h);
					inset = 1;
				}
				if (filled && cellColors[x][y] >= 0)
				{
					g.setColor(cellColors[x][y]);
					// The fill starts inside the top and left border. Its right and bottom edges
					// reach the next cell's border line.
					g.fillRect(left + inset, top + inset, w - inset, h - inset);
				}
				left += w;
			}
			if (y == focusedRow)
				Rect2.drawRect(g, bounds.getLeft(), top, bounds.getWidth(), h + 1, GuiSkin.colorBlack);
			top += h;
		}
	}

	/**
	 * Focuses the row under the point; a point outside every row clears the row focus.
	 */
	public final void selectAt(int px, int py)
	{
		// Clearing first means a point outside every row leaves nothing focused.
		focusedRow = -1;
		int top = bounds.getTop();
		for (int i = 0; i < rowCount; i++)
		{
			// Only the vertical position matters. The row spans the full table width.
			if (Rect2.containsPoint(bounds.getLeft(), top, bounds.getWidth(), rowHeights[i], px, py))
			{
				focusedRow = i;
				break;
			}
			top += rowHeights[i];
		}
	}

	// focus from the keys starts at the first row
	public final void select()
	{
		if (focusedRow < 0 && rowCount > 0)
			focusedRow = 0;
	}

	public final void deselect()
	{
		focusedRow = -1;
	}

	/**
	 * Activates the first focusable item that lies in the focused row, so selecting a row of a
	 * clickable table follows that row's link.
	 */
	public final void activate()
	{
		if (focusedRow < 0)
			return;
		int top = bounds.getTop();
		for (int i = 0; i < focusedRow; i++)
			top += rowHeights[i];
		int bottom = top + rowHeights[focusedRow];
		for (int i = 0; i < itemCount; i++)
		{
			Container item = children[i];
			// An item belongs to a row when its top edge lies inside that row's band.
			if (item instanceof Focusable && item.bounds.getTop() >= top && item.bounds.getTop() < bottom)
			{
				((Focusable) item).activate();
				return;
			}
		}
	}

	public final String getLabel()
	{
		return null;
	}

	public final String getValue()
	{
		return null;
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("ci");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
