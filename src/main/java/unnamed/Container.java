package unnamed;

import galaxy.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

//a class-container for screen controls
//children are laid out in rows and aligned inside the container

public class Container
{
    public Container[] children;
    public Container parent;
    public final Rect2 bounds;
    public int horizontalAlign;
    public int verticalAlign;

    //number of children added to this container
    public int childCount;
    //owning screen (used for overlay clipping)
    public final BrowserScreen owner;

    //layout properties
    public int borderColor;
    public int backgroundColor;
    public int weight;
    public int fixedWidth;

    public boolean hasBackground;
    public boolean hasBorder;
    //internal
    private static Rect2 viewport;

    static
    {
	CalraRel.classLoaded("a");
    }

    public Container(BrowserScreen screen)
    {
	bounds = new Rect2();
	owner = screen;
	childCount = 0;

	borderColor = 0x00000000;
	backgroundColor = 0x00ffffff;

	hasBackground = false;
	hasBorder = false;

	horizontalAlign = 0;
	verticalAlign = 0;
    }

    public final void setHorizontalAlign(int alignment)
    {
	for (int idx = 0; idx < childCount; idx++)
	    children[idx].setHorizontalAlign(alignment);

	this.horizontalAlign = alignment;
    }

    //FIXME optimize
    public final void layoutFlow(int width, int alignment)
    {
	//set alignment for every child
	int rowWidth = 0;
	int offset = 0;
	int rowExtent = 0;
	int lineStart = 0;
	// Children are grouped into rows: a row continues while each child's left edge does not step
	// back past the running right edge, and a step back starts a new row.
	for (int idx = 0; idx < childCount; idx++)
	{
	    children[idx].setHorizontalAlign(alignment);
	    if (children[idx].bounds.getLeft() >= rowExtent)
	    {
		// Accumulates the row's content width, so for widths 30 and 50 the row is 80 wide before
		// alignment.
		rowWidth += children[idx].getContentWidth();
		if (!Caption.isCaption(children[idx]))
		{
		    // Captions add to the row width but do not advance the edge used to detect the next
		    // row.
		    rowExtent = rowWidth;
		}
		if (idx == childCount - 1)
		{
		    int rowStart = lineStart;
		    int rowEnd = idx + 1;
		    // The alignment of the last child in the row decides the shift of the whole row: 1
		    // centres it, 2 pushes it right, and other values reuse the previous shift.
		    if (children[idx].horizontalAlign == 1)
			offset = (width - rowWidth) / 2;
		    else if (children[idx].horizontalAlign == 2)
			offset = width - rowWidth;
		    int idx1 = rowStart;
		    do
		    {
			if (idx1 >= rowEnd)
			    break;
			children[idx1].move(offset, 0);
			idx1++;
		    }
		    while (true);
		}
	    }
	    else
	    {
		// The row ending before this child is shifted, then the counter steps back so this child
		// is tested again as the first of a new row.
		rowExtent = 0;
		int rowStart = lineStart;
		int rowEnd = idx;
		if (children[idx].horizontalAlign == 1)
		    offset = (width - rowWidth) / 2;
		else if (children[idx].horizontalAlign == 2)
		    offset = width - rowWidth;
		int idx1 = rowStart;
		do
		{
		    if (idx1 >= rowEnd)
			break;
		    children[idx1].move(offset, 0);
		    idx1++;
		}
		while (true);
		rowWidth = 0;
		lineStart = rowEnd;
		idx--;
	    }
	}
    }

    public final void setVerticalAlign(int alignment)
    {
	for (int idx = 0; idx < childCount; idx++)
	    children[idx].setVerticalAlign(alignment);

	this.verticalAlign = alignment;
    }

    //FIXME optimize this mechanism
    //the problem is that we can have an ambigous child, i.e. we can insert two same containers
    public final void addChild(Container c)
    {
	//just append
	if (childCount == 0 || childCount == children.length)
	    children = growArray(children, 10);

	children[childCount] = c;
	childCount++;

	// The same container can be added twice; both slots then point to it and its parent is this
	// container.
	c.parent = this;
    }

    public final void insertChildren(Container c, Container[] items)
    {
	insertChildrenAfter(c, items, 0);
    }

    public final void insertChildrenAfter(Container c, Container[] items, int offset)
    {
	if (items == null)
	    return;

	// Only the first slot holding c, compared by identity, is used; nothing happens when c is not
	// a child.
	int anchorIndex = -1;
	for (int idx = 0; idx < childCount; idx++)
	    if (children[idx] == c)
	    {
		anchorIndex = idx;
		break;
	    }

	if (anchorIndex < 0)
	    return;

	//1. find start index and number of items to append
	int start = anchorIndex + offset;
	// With offset 0 and three items, added is 2, so the item list replaces c in its slot and the
	// children after it shift by two.
	int added = items.length - 1 + offset;
	//2. correct array size
	int missing = childCount + added - children.length;
	if (missing > 0)
	    children = growArray(children, missing);
	//3. move back (added)
	int idx = childCount - 1 + added;
	// The copy runs from the end backwards so that no child is overwritten before it has been
	// moved.
	do
	{
	    if (idx < start + added)
		break;
	    children[idx] = children[idx - added];
	    idx--;
	}
	while (true);
	//4. perform a copy operation
	idx = 0;
	do
	{
	    if (idx > added - offset)
		break;
	    children[start + idx] = items[idx];
	    idx++;
	}
	while (true);

	childCount += added;
    }

    public static Container[] growArray(Container[] source, int by)
    {
	if (source == null)
	    return new Container[by];

	Container[] dest = new Container[source.length + by];
	System.arraycopy(source, 0, dest, 0, source.length);
	return dest;
    }

    //find last control position in case of layered interface (instead of simple container data)
    public final Container findAt(Rect2 pointer)
    {
	//early clip check here
	if (bounds.intersectsRect(pointer) == false)
	    return null;

	// A selectable scroll box takes the hit itself and its children are not searched.
	if (this instanceof ScrollBox)
	    if (((ScrollBox) this).selectable)
		return this;

	for (int idx = 0; idx < childCount; idx++)
	{
	    Container result = children[idx].findAt(pointer);
	    // A table that is not selectable is skipped so the search goes on to the next child; a
	    // selectable table selects the row under the pointer before being returned.
	    if (result instanceof TableView)
	    {	//handle here automatically
		if (((TableView) result).selectable == false)
		{
		    Midlet.sout("skip table selection");
		    continue;
		}
		((TableView) result).selectAt(pointer.getLeft(), pointer.getTop());
	    }

	    if (result != null)
		return result;
	}
	// When no child matches, the container itself is the hit, because its own bounds intersect the
	// pointer.
	return this;
    }

    //collect all controls (self included) in a flat array of containers
    public final void collectAll(Vector list)
    {
	list.addElement(this);

	for (int c = 0; c < childCount; c++)
	    children[c].collectAll(list);
    }

    //main layout method to arrange internal components according to their aligns
    public void layout(int x, int y, int width)
    {
	bounds.setPosition(x, y);
	//nothing to arrange
	if (childCount == 0)
	    return;

	//change width if this was restricted
	if (fixedWidth > 0)
	    width = fixedWidth;

	bounds.setSize(width, 0);

	int shift = 0;
	int rightMostX = 0;
	int rowHeight = 0;
	int rowCount = 0;
	int freeSpace = 0;
	int fontSize = 2;
	boolean varHeight = false;
	boolean keepSameChild = false;

	// The counter only advances when a child is placed or skipped, so a child that does not fit is
	// laid out again at the start of the next row.
	for (int c = 0; c < childCount;)
	{
	    Platform.yieldThread();

	    Container current = children[c];

	    TextEntry textEntry = null;

	    boolean isTitle = Caption.isCaption(current);
	    if (current instanceof LinkItem2)
	    {
		if (LinkItem2.isWrapping(current))
		    textEntry = (TextEntry) current;
	    }
	    else if (current instanceof TextEntry)
		textEntry = (TextEntry) current;
	    boolean hasLink = LinkItem2.isLink(current);

	    //update touchable flag (only positive)
	    if (hasLink || LinkItem2.isWrapping(current) || current instanceof TextItem
		    || current instanceof OptionItem)
		varHeight = true;

	    //free space is kept while the same text item is laid out again
	    if (keepSameChild == false)
		freeSpace = width - rightMostX;
	    keepSameChild = false;

	    boolean keepForcedBreak = false;
	    if (textEntry != null)
	    {
		fontSize = textEntry.fontId;
		//a short line that does not fit goes to the next row
		int lineWidth = textEntry.measureFirstWordWidth();
		// For example, with a container 200 wide, a line 60 wide that finds only 40 free is sent
		// to a new row without being laid out here.
		if (lineWidth < bounds.getWidth() / 2 && lineWidth > freeSpace)
		    keepForcedBreak = true;

		//skip empty text items at the start of a row
		if (keepForcedBreak == false && rightMostX == 0 && c > 0 && Caption.isCaption(children[c - 1]) == false)
		{
		    textEntry.trimText();
		    if (textEntry.text != null && textEntry.text.length() == 0)
		    {
			c++;
			continue;
		    }
		}
	    }

	    //1. layout a child within this container
	    boolean needForcedBreak = false;

	    if (keepForcedBreak == false)
	    {
		if (isTitle)
		    Caption.setFontSize(fontSize);
		current.layout(x + rightMostX, y, freeSpace);
		//lay the same text item out again with the kept free space
		if (textEntry != null && textEntry.wrapped)
		{
		    keepSameChild = true;
		    continue;
		}

		needForcedBreak = current.bounds.getWidth() > freeSpace;
		// A child that is too wide is still placed when the row is empty; otherwise the loop would
		// never make progress.
		boolean fitsRow = (rightMostX == 0 && needForcedBreak) || needForcedBreak == false;
		if (fitsRow)
		{
		    bounds.unionWith(current.bounds);
		    //increase row height
		    rowHeight = Math.max(rowHeight, current.bounds.getHeight());
		    if (current instanceof LinkItem)
			rowHeight += 8;
		    rightMostX += current.bounds.getWidth();
		    rowCount++;
		    c++;
		}
	    }

	    //2. finish the row
	    if (keepForcedBreak || isTitle || needForcedBreak || c == childCount)
	    {
		//set item alignment
		shift = 0;
		if (horizontalAlign == 2)
		    shift = width - rightMostX;
		else if (horizontalAlign == 1)
		    shift = (width - rightMostX) >> 1;

		// Walks back over the rowCount children just placed and shifts each one by the row
		// alignment offset.
		for (; rowCount > 0; rowCount--)
		{
		    if (children[c - rowCount] instanceof TableView)
			((TableView) children[c - rowCount]).moveTo(shift, 0);
		    else
			children[c - rowCount].move(shift, 0);
		    children[c - rowCount].stretchToHeight(rowHeight);
		}
		rowCount = 0;
		y += rowHeight;
		//increase height of rows with interactive items
		if (varHeight == true)
		    y += 2;
		varHeight = false;
		rightMostX = 0;
		rowHeight = 0;
		//skip a title that follows the row
		if (!isTitle && c < childCount && Caption.isCaption(children[c]))
		    c++;
	    }

	    if (current instanceof TableView)
	    {
		rightMostX += current.bounds.getWidth();
		//skip the items belonging to the table
		c += ((TableView) current).itemCount;
		rowCount = 0;
	    }
	}
    }

    public static int defaultPadding()
    {
	return 0;
    }

    //MOVE
    public final void move(int dx, int dy)
    {
	bounds.move(dx, dy);
	moveChildren(dx, dy);
    }

    public final void moveChildren(int dx, int dy)
    {
	for (int c = 0; c < childCount; c++)
	    children[c].move(dx, dy);
    }

    public final void stretchToHeight(int h)
    {
	// Links and tables keep their height and their position when a row is taller than they are.
	if (this instanceof LinkItem || this instanceof TableView)
	    return;
	int extra = h - bounds.getHeight();
	if (extra > 0)
	{
	    // Text controls keep their own height but are still moved for vertical alignment.
	    if (this instanceof Caption || this instanceof TextItem || this instanceof TextEntry
			|| this instanceof OptionItem || this instanceof CheckBox2)
	    {	//text controls keep their own height
	    }
	    else //or new height
		bounds.height = h;

	    //apply vertical align
	    int yAlign = 0;
	    if (verticalAlign == 1)
		yAlign = extra / 2;
	    else if (verticalAlign == 2)
		yAlign += extra;

	    if (yAlign != 0)
	    {
		bounds.move(0, yAlign);
		for (int c = 0; c < childCount; c++)
		{
		    children[c].move(0, yAlign);
		}
	    }
	}
    }

    public void paint(Graphics g)
    {
	if (hasBackground)
	{
	    bounds.fill(g, backgroundColor);
	}

	//optimize (for bounds < visible clipRect)
	if (owner.page != null && owner.page.isRootPage(this))
	{
	    viewport = owner.page.viewport;

	    int clipY = viewport.getTop();
	    int clipBottom = viewport.getBottom();
	    int lastRight = 0;
	    if (childCount > 0)
		lastRight = children[0].bounds.getLeft();
	    for (int c = 0; c < childCount; c++)
	    {
		//1L) clip one row later
		if (children[c].bounds.getLeft() < lastRight
			&& children[c].bounds.getTop() > clipBottom + viewport.getHeight() / 2
			&& Caption.isCaption(children[c]) == false)
		    break;

		// Only children that overlap the viewport vertically are painted.
		if (children[c].bounds.getBottom() > clipY
			&& children[c].bounds.getTop() < clipBottom)
		    children[c].paint(g);

		//2L) recompute lastRight
		if (children[c] instanceof TableView == false)
		    lastRight = children[c].bounds.getRight();
	    }
	}
	//no clipping here
	else
	    for (int c = 0; c < childCount; c++)
		children[c].paint(g);

	if (hasBorder)
	    paintBorder(g);
    }

    public final void paintBorder(Graphics g)
    {
	bounds.drawBorder(g, borderColor);
    }

    //look ahead if any control wants to be repainted
    public boolean isDirty()
    {
	boolean result = false;
	// Every child is asked, even after one reports dirty, because the results are OR'ed together
	// with no early exit.
	for (int c = 0; c < childCount; c++)
	    result |= children[c].isDirty();
	return result;
    }

    //return preferred layout width in case of variable-width layout
    //this is a heavy-weight function.
    public int getContentWidth()
    {
	//for no children, simply return occupied size
	if (this.childCount == 0)
	    return bounds.getWidth();

	// The width is measured from the leftmost child edge to the furthest child content edge, so
	// the container's own position does not matter.
	int maxWidth = 0, left = 0;

	//NOTE normalization is not necessary
	left = children[0].bounds.getLeft();
	//3. find minX for other items
	for (int c = 1; c < childCount; c++)
	{
	    left = Math.min(left, children[c].bounds.getLeft());
	}
	//4. look for natural child occupied rect
	for (int i = 0; i < childCount; i++)
	{
	    int leftOffset = children[i].bounds.getLeft() - left;
	    int extent = leftOffset + children[i].getContentWidth();
	    if (extent > maxWidth)
		maxWidth = extent;
	}
	return maxWidth;
    }

    //FIXME reuse width code
    public final int getContentHeight()
    {
	//for no children, simply return occupied size
	if (this.childCount == 0)
	    return bounds.getHeight();

	int maxHeight = 0;
	int top = 0;

	//NOTE normalization is not necessary
	top = children[0].bounds.getTop();
	//3. find minY for other items
	for (int c = 1; c < childCount; c++)
	{
	    top = Math.min(top, children[c].bounds.getTop());
	}
	//4. look for natural child occupied rect
	for (int i = 0; i < childCount; i++)
	{
	    // The height is measured from the topmost child edge to the lowest child content bottom.
	    int extent = children[i].bounds.getTop() - top + children[i].getContentHeight();
	    if (extent > maxHeight)
		maxHeight = extent;
	}
	return maxHeight;
    }

    public static void staticClinitSuperClone()
    {
	CalraRel.classLoaded("a");
    }

    public static void staticSuperCleaningRoutine()
    {
	// Drops the shared reference to the overlay clip rectangle.
	viewport = null;
    }
}
