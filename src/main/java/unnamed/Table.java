/*
 * Lays out an HTML-like table: the row count comes from the "tr" children, the column count from
 * the first row's "td" cells, and each cell is a LayoutGroup that callers fill through getCell.
 * layout sizes each column from its cells' content and the configured or minimum widths, then
 * sizes each row from its tallest cell. It then positions the cells and inserts all their children
 * into the parent at index 1. paint draws per-cell borders and fills plus a frame around the row
 * chosen by pickRow. Every per-cell array is indexed [column][row].
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import galaxy.Midlet;
import calrarel.CalraRel;

public final class Table extends LayoutGroup implements TextSource {
	private LayoutGroup cells [][];
	private int columnCount;
	private int rowCount;
	private int columnWidths [];
	private int rowHeights [];
	private int cellHeights [][];
	private int minColumnWidths [];
	private int fillColors [][];
	private int borderColors [][];
	private boolean borderEnabled [][];
	private int cellAligns [][];
	private int cellVAligns [][];
	/**
	 * Vertical offset applied to the top and also added twice to the final height, as a margin
	 * above and below.
	 */
	public int offsetY;
	public int paddingX;
	public int paddingY;
	public int itemCount;
	public boolean redrawRequested;
	/** Set by clickable="1": the table takes the focus and a tap picks one of its rows. */
	public boolean selectable;
	private boolean columnAutoSize [];
	/**
	 * Index of the framed row, or -1 for none.
	 */
	private int focusedRow = -1;
	
	static {
		CalraRel.classLoaded("ec");
	}
	
	public Table(HtmlTag structure, int initialBg, int initialAlign, int initialVAlign, Fonts fonts) {
		super(fonts);
		columnCount = countColumns(structure);
		rowCount = countRows(structure);
		cells = new LayoutGroup[columnCount][rowCount];
		fillColors = new int[columnCount][rowCount];
		borderColors = new int[columnCount][rowCount];
		borderEnabled = new boolean[columnCount][rowCount];
		cellAligns = new int[columnCount][rowCount];
		cellVAligns = new int[columnCount][rowCount];
		cellHeights = new int[columnCount][rowCount];
		columnWidths = new int[columnCount];
		minColumnWidths = new int[columnCount];
		columnAutoSize = new boolean[columnCount];
		rowHeights = new int[rowCount];
		
		for (int y = 0; y < rowCount; y++) {
			for (int x = 0; x < columnCount; x++) {
				// Each cell defaults to a minimum width of 16, a 0xaaaaaa border, and the given
				// colors and alignments. A negative fill color means the cell is not filled.
				cells[x][y] = new LayoutGroup(fonts);
				fillColors[x][y] = initialBg;
				cellAligns[x][y] = initialAlign;
				cellVAligns[x][y] = initialVAlign;
				borderColors[x][y] = 0xaaaaaa;
				cells[x][y].parent = this;
				if (y == 0) {
					minColumnWidths[x] = 16;
				}
			}
		}
		// filled becomes true once any fill color is non-negative, so paint only returns early
		// when nothing has a fill or a border.
		filled |= (initialBg >= 0);
		setAlignment(initialAlign);
	}
	
	public final void setRowFillColor(int row, int fillColor) {
		filled |= (fillColor >= 0);
		for (int x = 0; x < columnCount; x++) {
			fillColors[x][row] = fillColor;
		}
	}
	
	public final void setColumnFillColor(int col, int fillColor) {
		filled |= (fillColor >= 0);
		for (int y = 0; y < rowCount; y++) {
			fillColors[col][y] = fillColor;
		}
	}
	
	public final void setColumnMinWidth(int col, int w) {
		// Autosize is turned off because layout would otherwise overwrite this minimum with the
		// full table width.
		columnAutoSize[col] = false;
		minColumnWidths[col] = w;
	}
	
	public final void setAllMinWidths(int w) {
		for (int x = 0; x < columnCount; x++) {
			minColumnWidths[x] = w;
			columnAutoSize[x] = false;
		}
	}
	
	public final void setColumnAutoSize(int col, boolean autosize) {
		columnAutoSize[col] = autosize;
	}
	
	public final void setAllAutoSize(boolean autosize) {
		for (int x = 0; x < columnCount; x++) {
			columnAutoSize[x] = autosize;
		}
	}
	
	public final void setRowVAlign(int row, int valign) {
		for (int x = 0; x < columnCount; x++) {
			cellVAligns[x][row] = valign;
		}
	}
	
	public final void setRowAlign(int row, int align) {
		for (int x = 0; x < columnCount; x++) {
			cellAligns[x][row] = align;
		}
	}
	
	/**
	 * Counts only direct "tr" children and returns 0 when the tag has no children.
	 */
	private static int countRows(HtmlTag tag) {
		HtmlTag inner [];
		int count = 0;
		if ((inner = tag.children) == null) {
			return 0;
		}
		for (int i = 0; i < inner.length; i++) {
			if (inner[i].name.equals("tr")) {
				count++;
			}
		}
		return count;
	}
	
	// Counts the "td" cells of the first "tr" row
	private static int countColumns(HtmlTag tag) {
		HtmlTag inner [];
		int count = 0;
		if ((inner = tag.children) == null) {
			return 0;
		}
		for (int i = 0; i < inner.length; i++) {
			if (inner[i].name.equals("tr")) {
				// Returns 0 when the first row has no children.
				if ((inner = inner[i].children) == null) {
					return 0;
				}
				for (int j = 0; j < inner.length; j++) {
					if (inner[j].name.equals("td")) {
						count++;
					}
				}
				break;
			}
		}
		return count;
	}
	
	public final LayoutGroup getCell(int x, int y) {
		return cells[x][y];
	}
	
	public final void paint(Graphics g) {
		if (!bordered && !filled) {
			return;
		}
		int top = bounds.getY();
		int cw;
		int ch;
		for (int y = 0; y < rowCount; y++, top += ch) {
			ch = rowHeights[y];
			int left = bounds.getX();
			for (int x = 0; x < columnCount; x++, left += cw) {
				cw = columnWidths[x];
				int insetH;
				int insetW;
				if (borderEnabled[x][y]) {
					g.setColor(borderColors[x][y]);
					// drawRect spans cw+1 by ch+1 pixels. The fill below starts one pixel inside
					// on the top and left so the border line stays visible.
					g.drawRect(left, top, cw, ch);
					insetH = 1;
					insetW = 1;
				} else {
					insetH = 0;
					insetW = 0;
				}
				if (fillColors[x][y] >= 0) {
					g.setColor(fillColors[x][y]);
					g.fillRect(left + insetW, top + insetH, cw - insetW, ch - insetH);
				}
			}
			// The focus frame spans the whole table width across that row.
			if (y == focusedRow) {
				StringUtil.drawFrame(g, bounds.getX(), top, bounds.getWidth2(), ch, 0x998822);
			}
		}
	}
	
	public final void layout(int x, int y, int width) {
		y += offsetY;
		bounds.setPosition(x, y);
		int cellX = x += paddingX;
		int cellY = y += paddingY;
		int totalWidth = 0;
		int totalHeight = 0;
		Vector items = new Vector();
		int usedWidth = 0;
		for (int col = 0; col < columnCount; col++) {
			if (columnAutoSize[col]) {
				// Autosized columns take the table's whole fixedWidth as their minimum.
				minColumnWidths[col] = fixedWidth;
			}
			int colWidth;
			// A configured nonzero width is used as-is. Otherwise the column gets the width left
			// after the earlier columns, raised to its minimum. For example, with fixedWidth 200,
			// padding 2 and an empty first cell content of 50, the first column gets 196 and ends
			// at 50, so usedWidth is 54 and the second column gets 146 - 4 = 142.
			if ((colWidth = columnWidths[col]) == 0 && (colWidth = fixedWidth - usedWidth) < minColumnWidths[col]) {
				colWidth = minColumnWidths[col];
			}
			colWidth -= paddingX << 1;
			for (int row = 0; row < rowCount; row++) {
				cells[col][row].fixedWidth = colWidth;
				// Cells are laid out left-aligned at the origin only to measure their content.
				// Cells with a nonzero alignment are re-laid out below once the column width is
				// final.
				cells[col][row].setAlignment(0);
				cells[col][row].layout(0, 0, colWidth);
			}
			int contentWidth = measureColumnWidth(col);
			Midlet.sout("rw = " + contentWidth);
			// Content wider than the configured width widens the column. Otherwise the padded-down
			// configured width is kept.
			if (columnWidths[col] == 0 || contentWidth > columnWidths[col]) {
				columnWidths[col] = contentWidth;
			} else {
				columnWidths[col] = colWidth;
			}
			for (int row = 0; row < rowCount; row++) {
				if (cellAligns[col][row] != 0) {
					cells[col][row].layoutRows(columnWidths[col], cellAligns[col][row]);
				}
			}
			usedWidth += columnWidths[col] + (paddingX << 1);
		}
		// Row heights are computed only after all column widths are fixed, because cell heights
		// depend on the width they were laid out in.
		updateRowHeights();
		for (int col = 0; col < columnCount; col++) {
			int colWidth = columnWidths[col];
			totalWidth += (colWidth += paddingX << 1);
			for (int row = 0; row < rowCount; row++) {
				int cellHeight = rowHeights[row] - (paddingY << 1);
				if (col == 0) {
					// Heights are summed once, during the first column only.
					totalHeight += rowHeights[row];
				}
				cells[col][row].setVerticalAlign(cellVAligns[col][row]);
				cells[col][row].moveBy(cellX, cellY);
				cells[col][row].fitHeight(cellHeight);
				cellY += rowHeights[row];
			}
			// Stores the width including padding, which paint and moveTo rely on. A later layout
			// will see this nonzero value as the configured width.
			columnWidths[col] = colWidth;
			cellX += colWidth;
			cellY = y;
		}
		// Children are collected row by row and inserted into the parent at index 1. itemCount
		// lets moveTo shift exactly these.
		for (int row = 0; row < rowCount; row++) {
			for (int col = 0; col < columnCount; col++) {
				for (int i = 0; i < cells[col][row].childCount; i++) {
					items.addElement(cells[col][row].children[i]);
				}
			}
		}
		children = new LayoutGroup[items.size()];
		items.copyInto(children);
		parent.insertChildrenAt(this, children, 1);
		itemCount = items.size();
		// The height includes offsetY both above and below the table.
		bounds.setSize(totalWidth, totalHeight + (offsetY << 1));
	}
	
	/**
	 * Only the itemCount cell children collected in layout are shifted along with the bounds.
	 */
	public final void moveTo(int dx, int dy) {
		bounds.translate(dx, dy);
		for (int i = 0; i < itemCount; i++) {
			children[i].moveBy(dx, dy);
		}
	}
	
	/**
	 * Only ever widens a column. The new width takes effect at the next layout, as a configured
	 * width.
	 */
	public final void growColumnWidth(int col, int newWidth) {
		if (newWidth > columnWidths[col]) {
			columnWidths[col] = newWidth;
		}
	}
	
	/**
	 * Returns 0 when every cell in the column is empty.
	 */
	private int measureColumnWidth(int col) {
		int width;
		int maxWidth = width = 0;
		for (int row = 0; row < rowCount; row++) {
			if ((width = cells[col][row].getContentWidth()) > maxWidth) {
				maxWidth = width;
			}
		}
		return maxWidth;
	}
	
	private int measureRowHeight(int row) {
		int height;
		int maxHeight = height = 0;
		for (int col = 0; col < columnCount; col++) {
			if ((height = cells[col][row].getContentHeight()) > maxHeight) {
				maxHeight = height;
			}
			// Records each cell's own height as a side effect.
			cellHeights[col][row] = height;
		}
		return maxHeight;
	}
	
	private void updateRowHeights() {
		for (int row = 0; row < rowCount; row++) {
			rowHeights[row] = measureRowHeight(row) + (paddingY << 1);
		}
	}
	
	public final void setCellFillColor(int col, int row, int fillColor) {
		filled |= (fillColor >= 0);
		fillColors[col][row] = fillColor;
	}
	
	public final void setCellVAlign(int col, int row, int valign) {
		cellVAligns[col][row] = valign;
	}
	
	public final void setCellAlign(int col, int row, int align) {
		cellAligns[col][row] = align;
	}
	
	public final void setPadding(int padding) {
		paddingY = paddingX = padding;
	}
	
	public final void setAllBorders(boolean has_border) {
		// Assigned here, so this setter can also turn borders off. The row and cell setters only
		// ever turn the flag on.
		bordered = has_border;
		for (int i = 0; i < columnCount; i++) {
			for (int j = 0; j < rowCount; j++) {
				borderEnabled[i][j] = has_border;
			}
		}
	}
	
	public final void setRowBordered(int row, boolean has_border) {
		bordered |= has_border;
		for (int i = 0; i < columnCount; i++) {
			borderEnabled[i][row] = has_border;
		}
	}
	
	public final void setCellBorder(int col, int row, boolean has_border) {
		bordered |= has_border;
		borderEnabled[col][row] = has_border;
	}
	
	public final void setAllBorderColors(int borderColor) {
		for (int i = 0; i < columnCount; i++) {
			for (int j = 0; j < rowCount; j++) {
				borderColors[i][j] = borderColor;
			}
		}
	}
	
	public final void setRowBorderColor(int row, int borderColor) {
		for (int col = 0; col < columnCount; col++) {
			borderColors[col][row] = borderColor;
		}
	}
	
	public final void setCellBorderColor(int col, int row, int borderColor) {
		borderColors[col][row] = borderColor;
	}
	
	public final void pickRow(int x, int y) {
		// Focus is cleared first, so a point outside every row leaves no row framed.
		int i = focusedRow = -1;
		int top = bounds.getY();
		Rect r = new Rect();
		for (i = 0; i < rowCount; i++) {
			// Rows are stacked from the table top using the same heights as paint. With heights 20
			// and 30, y at top + 25 picks row 1.
			r.setBounds(bounds.getX(), top, bounds.getWidth2(), rowHeights[i]);
			top += rowHeights[i];
			if (r.containsPoint(x, y)) {
				focusedRow = i;
				break;
			}
		}
	}
	
	/**
	 * The table supplies no text: these callbacks do nothing and the title and value are null.
	 */
	public final void onRefresh() { }
	
	public final void onSelect() { }
	
	public final void onClear() { }
	
	public final String getTitle() {
		return null;
	}
	
	public final String getValue() {
		return null;
	}
	
	public static void staticClinitSuperClone() {
		// Re-registers the class under the same key as the static block.
		calrarel.CalraRel.classLoaded("ec");
	}
	
	public static void staticSuperCleaningRoutine() {  }
}
