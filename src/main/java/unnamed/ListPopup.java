/*
 * A drop-down list shown over an option control. open sizes it from the row height and item count,
 * places it below the control or above it when there is more room above, and starts from the
 * control's selected index. Key moves shift the selection and drag topIndex along, while scrollBy
 * shifts topIndex and pulls the selection into view; both keep the scroll bar in step. Pointer
 * taps leave their result in the screen's listTapResult, which handleFire reads before select
 * writes the index back and closes the list.
 */
package unnamed;

import galaxy.Midlet;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class ListPopup
{
    private BrowserScreen screen;
    private final Rect2 bounds;

    public ScrollBar scrollBar;
    private OptionItem menu;

    private int selectedIndex;
    private int topIndex;
    private int itemCount;

    private int visibleCount;
    public int rowHeight;

    private WordWrapFont renderer;
    public boolean active;

    static
    {
	CalraRel.classLoaded("aa");
    }

    public ListPopup(BrowserScreen owner)
    {
	bounds = new Rect2();
	screen = owner;

	scrollBar = new ScrollBar();
    }

    public final void open(OptionItem choice, WordWrapFont textFont)
    {
	// On touch screens the rows are 30 pixels high whatever the font is.
	if (Platform.isTouchDevice())
	    rowHeight = 30;
	else
	    rowHeight = textFont.getLineHeight();
	this.menu = choice;
	itemCount = menu.options.length;
	this.renderer = textFont;

	int y = menu.bounds.getBottom();
	int height = rowHeight * itemCount;
	int spaceTop = menu.bounds.getTop() - BrowserScreen.headerHeight;
	// Room below the control, keeping 20 pixels at the screen bottom.
	int space = Platform.screenHeight - 20 - menu.bounds.getBottom();

	boolean down = false;
	Midlet.sout("spaceBottom = " + space);
	// Example: rowHeight 30 and 10 items need 300; with 200 below and 250 above, the list opens
	// upward, so visibleCount is 8, listHeight 240 and y is the control's top minus 240.
	if (space < height && space < spaceTop)
	{
	    space = spaceTop;
	    down = false;
	    Midlet.sout("expand up");
	}
	else
	{
	    down = true;
	    Midlet.sout("expand down");
	}

	visibleCount = space / rowHeight;
	visibleCount = Math.min(visibleCount, itemCount);

	int listHeight = visibleCount * rowHeight;

	if (down == false)
	    y = menu.bounds.getTop() - listHeight;

	int listWidth = menu.bounds.getWidth() - 4;
	int listX = menu.bounds.getLeft();

	bounds.setPosition(listX, y);
	bounds.setSize(listWidth, listHeight);

	selectedIndex = menu.selectedIndex;
	// topIndex starts at the selection and clampScroll then pulls it back so the window ends on
	// the last item: with 10 items, 8 visible and selection 7, topIndex becomes 2.
	topIndex = selectedIndex;

	active = true;

	//init scroll bounds
	int scrollLeft = bounds.getRight() - ScrollBar.getBarWidth();
	scrollBar.setBounds(scrollLeft, bounds.getTop() + 1, listHeight - 2);
	scrollBar.setScale(visibleCount, itemCount);
	clampScroll();
    }

    public final boolean containsPoint(int x, int y)
    {
	return bounds.contains(x, y);
    }

    public final void close()
    {
	menu = null;
	active = false;
    }

    //pointer stuff
    public final void handlePointer(int mX, int mY)
    {
	// listTapResult is -1 outside the list, 0 for a new row and 1 for a second tap on the selected
	// row.
	screen.listTapResult = -1;
	//cursor x and y are inside popup bounds
	if (bounds.contains(mX, mY))
	{
	    int offsetY = mY - bounds.getTop();
	    int oldRow =  selectedIndex;
	    // The row is counted from topIndex: with topIndex 3, rowHeight 30 and a tap 65 pixels
	    // below the top, the selection becomes 5.
	    selectedIndex = topIndex + offsetY / rowHeight;
	    screen.listTapResult = 0;
	    if (selectedIndex == oldRow)
		screen.listTapResult = 1;
	}
    }

    public final boolean isPointOnBounds(int px, int py)
    {
	return bounds.contains(px, py);
    }

    public final void handleFire()
    {
	// A tap outside the list never fires; while dragging, only a second tap on the already
	// selected row does.
	if (screen.listTapResult < 0 || (screen.dragging == true && screen.listTapResult < 1))
	    return;
	select();
    }

    //selector stuff
    public final void select()
    {
	// The index is written back before close, since close clears menu.
	menu.setSelectedIndex(selectedIndex);
	close();
    }

    public final void scrollBy(int scrollAmount)
    {
	if (scrollAmount > 0)
	    scrollDown();
	else if (scrollAmount < 0)
	    scrollUp();
    }

    private void scrollUp()
    {
	topIndex--;
	clampScroll();
    }

    private void scrollDown()
    {
	topIndex++;
	clampScroll();
    }

    public final void moveUp()
    {
	selectedIndex--;
	updateSelection();
    }

    public final void moveDown()
    {
	selectedIndex++;
	updateSelection();
    }

    private void updateSelection()
    {
	// Clamps the selection to the items, then scrolls the window by the smallest step that keeps
	// it visible.
	if (selectedIndex < 0)
	    selectedIndex = 0;
	else if (selectedIndex >= itemCount)
	    selectedIndex = itemCount - 1;

	//recompute
	if (selectedIndex < topIndex)
	    topIndex = selectedIndex;
	else if (selectedIndex >= topIndex + visibleCount)
	    topIndex = selectedIndex - visibleCount + 1;

	//update scroll bar
	scrollBar.moveTo(topIndex);
    }

    private void clampScroll()
    {
	// Clamps the window to the items, then moves the selection into the window, which is the
	// reverse of updateSelection.
	if (topIndex < 0)
	    topIndex = 0;
	else
	//max bottom crossing
	if (topIndex + visibleCount >= itemCount)
	    topIndex = itemCount - visibleCount;

	if (selectedIndex < topIndex)
	    selectedIndex = topIndex;
	else if (selectedIndex >= topIndex + visibleCount)
	    selectedIndex = topIndex + visibleCount - 1;

	//update scroll bar
	scrollBar.moveTo(topIndex);
    }

    public final void paint(Graphics g)
    {
	if (active == false)
	    return;

	int max = topIndex + visibleCount;
	int y = bounds.getTop();
	int x = bounds.getLeft();
	int w = bounds.getWidth() - ScrollBar.getBarWidth();

	// The grey background is filled over the full width before the clip is narrowed.
	bounds.fill(g, 0xa0a0a0);
	// The width is narrowed by 7 only while the clip is set from it, and is restored after the
	// rows are painted.
	bounds.width = bounds.getWidth() - 7;
	bounds.saveClip(g);

	String[] options = menu.options;
	int textX = x + 2;
	int rowY = y - 1;
	for (int i = topIndex; i < max; i++)
	{
	    if (i == selectedIndex)
	    {
		g.setColor(GuiSkin.colorBackground);
		g.fillRect(x, rowY, w, rowHeight);
	    }
	    renderer.drawString(g, options[i], textX + 0, rowY + 0, 0);
	    rowY += rowHeight;
	}
	StringUtil.restoreClip(g);
	// Restores the width changed before the clip was saved, so the next open or paint sees the
	// real width.
	bounds.width = bounds.getWidth() + 7;
	scrollBar.paint(g);
    }

    public static void staticClinitSuperClone()
    {
	CalraRel.classLoaded("aa");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
