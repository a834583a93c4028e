package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * Group of item rows that can be moved to a target position along a parabolic
 * arc or a straight line, with a bounding box used for hit testing.
 */
public abstract class AnimatedContainer extends Rect2 {

	public String title = "";
	public int objectId;
	public boolean dirty;
	/** 1 for a character, 2 for a station group; the scene finds objects by id and type. */
	public int objectType;
	/** Items */
	private BarList[] items;
	private int itemCount;
	public Vector children = new Vector();
	public int rowCount;
	public boolean animating;
	public Cell selected;
	public boolean layoutChanged;
	public boolean layoutPending;
	public boolean selectable = true;
	public boolean showFrame = true;
	private long duration;
	private static int easingCurve;
	private int curveType;
	public int startX;
	public int startY;
	public int targetX;
	public int targetY;
	public int stepCounter;
	public int steps = 30;

	public int layer = 0;

	public double curveA;
	public double curveB;
	public double arcHeight;
	public double deltaX;
	private long startTime;
	private boolean justFinished;
	private Rect2 bounds = new Rect2();

	public AnimatedContainer() {
		// Room for 10 items at most; addItem does not grow the array.
		items = new BarList[10];
		width = 30;
		height = 30;
	}

	/**
	 * Add an item to this screen
	 */
	public final BarList addItem(BarList item) {
		items[itemCount] = item;
		itemCount++;

		// Adding an item resets the selection to the first cell of item 0.
		selected = getFirstEntry();
		recomputeBounds();

		return item;
	}

	/**
	 * Paint all items in this screen at the current offset.
	 * 
	 * @param g
	 *            Graphics context
	 * @param offsetX
	 *            horizontal offset
	 * @param offsetY
	 *            vertical offset
	 */
	public void paintItems(Graphics g, int offsetX, int offsetY) {
		int x = offsetX + this.left;
		int y = offsetY + this.top;

		int idx = itemCount - 1;
		// Paints in reverse order so item 0 is drawn last, on top.
		for (; idx >= 0; idx--) {
			items[idx].paint(g, x, y);
		}
	}

	/**
	 * Clear all items from this screen
	 */
	public void clearItems() {
		for (int i = 0; i < itemCount; i++) {
			items[i] = null;
		}

		itemCount = 0;
	}

	/**
	 * Update all items; while a layout change is pending, checks whether all
	 * cells have finished and then recomputes the bounds.
	 * 
	 * @return 2 when the container has reached its target position, else 0
	 */
	public int update() {
		boolean stillLayouting = false;

		for (int i = 0; i < itemCount; ++i) {
			items[i].update();

			if (layoutChanged && !stillLayouting) {
				int itemCellCount = items[i].frameCount;
				// While a layout change is pending, an item with no cells counts as still laying
				// out.
				if (itemCellCount == 0) {
					stillLayouting = true;
				}

				for (int j = 0; j < itemCellCount; ++j) {
					if (!(items[i].getFrame(j)).isReady()) {
						stillLayouting = true;
					}
				}
			}
		}

		if (layoutChanged) {
			// Bounds are recomputed only once every cell has finished.
			layoutChanged = stillLayouting;

			if (!stillLayouting) {
				recomputeBounds();
			}
		}

		int r = 0;
		if (animating) {
			// update positions
			r = stepAnimation();
			if (r != 0) {
				return r;
			}
		}

		// return status message
		if (justFinished) {
			justFinished = false;
			return 2;
		}

		// no change
		return 0;
	}

	public final void applyPendingLayout() {
		if (!layoutPending) {
			return;
		}

		for (int i = 0; i < itemCount; i++) {
			// Finishes every cell now, and the next update recomputes the bounds.
			items[i].reloadFrames();
		}

		layoutPending = false;
		layoutChanged = true;
	}

	/**
	 * Sort items within this container by priority, then by sort key.
	 */
	public final void sortItems() {
		if (itemCount < 2) {
			return;
		}

		int itemIdx = 0;
		final int MAX_ENTRIES = itemCount;

		final int[] groupSizes = new int[MAX_ENTRIES];
		int prevKey = 0;
		int curKey;
		int groupIdx = 0;
		int i;
		// Sorts by descending priority, then by descending sortKey within each run of equal
		// priority, in place, with selection-style swaps.
		final BarList[] arr = items; 

		// first pass: sort by priority
		for (i = 0; i < itemCount; ++i) {
			curKey = (arr[i]).depth;

			for (int j = i + 1; j < itemCount; ++j) {
				if ((arr[j]).depth > curKey) {
					swapItems(i, j);
					curKey = (arr[i]).depth;
				}
			}

			// groupSizes counts the items in each run, e.g. priorities 5,5,3 give sizes 2,1.
			if ((i > 0) && (curKey != prevKey)) {
				++groupIdx;
			}

			++groupSizes[groupIdx];
			prevKey = curKey;
		}

		itemIdx = 0;
		groupIdx = 0;

		// second pass: sort each group of equal priority by sort key
		while (itemIdx < itemCount) {
			int currentGroupSize = groupSizes[groupIdx];

			if (currentGroupSize >= 2) {
				int groupEnd = itemIdx + groupSizes[groupIdx];

				for (int j = itemIdx; j < groupEnd; ++j) {
					curKey = (arr[j]).maxDepth;

					for (int k = j + 1; k < groupEnd; ++k) {
						if ((arr[k]).maxDepth > curKey) {
							swapItems(k, j);
							curKey = (arr[j]).maxDepth;
						}
					}
				}
			}

			itemIdx += currentGroupSize;
			++groupIdx;
		}
	}

	private void swapItems(int i, int j) {
		BarList t = items[i];
		items[i] = items[j];
		items[j] = t;
	}

	/**
	 * Get item by index
	 */
	public final BarList getItem(int nItemNo) {
		if (nItemNo < 0 || nItemNo > itemCount - 1) {
			return null;
		}

		return items[nItemNo];
	}

	/**
	 * Collect all unique keys from items in this container
	 */
	public final void collectLabels(Vector out) {
		for (int i = 0; i < itemCount; i++) {
			final BarList item = items[i];
			final int frameCount = item.frameCount;

			for (int j = 0; j < frameCount; j++) {
				Cell cell = item.getFrame(j);
				String key = cell.getSource();

				// Vector.indexOf uses equals, so keys are unique by value.
				if (key != null && out.indexOf(key) < 0) // check already taken
				{
					out.addElement(key);
				}
			}
		}
	}

	// ************************************************************************
	// HELPER METHODS
	// ************************************************************************

	/**
	 * Get the first entry of the first item of this screen
	 */
	public final Cell getFirstEntry() {
		BarList item = getItem(0);

		if (item == null) {
			return null;
		} else {
			return item.getFrame(0);
		}
	}

	/**
	 * Check if screen has any child containers.
	 * 
	 * @return true if has children
	 */
	public boolean hasChildren() {
		if (!children.isEmpty()) {
			return true;
		}

		return false;
	}

	// ************************************************************************
	// ANIMATION SUPPORT
	// ************************************************************************

	/**
	 * Animate this container to a target position using a parabolic arc. The
	 * arc height parameter controls the steepness of the arc; a negative value
	 * calculates it from the distance.
	 * 
	 * @param x
	 *            target X
	 * @param y
	 *            target Y
	 * @param aArcHeight
	 *            arc height (negative = auto)
	 * @param aTime
	 *            animation duration in milliseconds (negative = 600)
	 */
	public final void animateTo(int x, int y, int aArcHeight, int aTime) {
		// A new animation jumps the old one to its target and reports it finished on the next
		// update.
		if (animating) {
			justFinished = true;
			finishAnimation();

		}

		// Starting from the target does nothing.
		if (x == this.left && y == this.top) {
			return;
		}

		justFinished = false;
		startX = left;
		startY = top; // start position

		targetX = x;
		targetY = y; // target position
		duration = aTime;

		if (duration < 0) {
			duration = 600L;
		}

		arcHeight = aArcHeight;

		deltaX = targetX - startX; // calc distance

		if (arcHeight < 0) // automatic arc
		{
			// Automatic arc: half the horizontal distance, but 40 once that distance is over 40;
			// e.g. dx 60 gives 40, dx 30 gives 15.
			arcHeight = Math.abs(deltaX);

			if (arcHeight > 40) {
				arcHeight = 40;
			} else {
				arcHeight = arcHeight / 2;
			}
		}

		stepCounter = 1;

		// the curve y = a * u^2 + b * u, over the part u of the move done (0 at
		// the start, 1 at the target), passes through the start and the target
		// point and its vertex lies p above the start point; being over u and
		// not over x, it holds a vertical move too
		double p = arcHeight;

		// A minimum height keeps p positive so the division and square root below stay defined.
		if (p < .1) {
			p = .1;
		}

		final double x0 = startX;
		final double y0 = startY;
		final double dx = targetX - x0;
		// Screen y grows downward, so rise is positive when the target is higher.
		final double rise = -(targetY - y0);

		if (rise > 0) {
			// Raises the vertex above an upward target so that rise/p stays at most 1 and the
			// square root stays real.
			p += rise;
		}

		final double root = Math.sqrt(1.0 - rise / p);
		// Both curves reach rise at u 1 (a + b = rise) with vertex height p.
		final double b1 = (1.0 + root) * p * 2.0;
		final double b2 = (1.0 - root) * p * 2.0;
		final double a1 = -(b1 * b1) / (4.0 * p);
		final double a2 = -(b2 * b2) / (4.0 * p);

		// choose the solution whose vertex lies between start and target
		final double vertexX = -b1 / (2.0 * a1) * dx + x0;
		final double maxX = Math.max(x0, dx + x0);

		if (vertexX >= Math.min(x0, dx + x0) && vertexX <= maxX) {
			curveA = a1;
			curveB = b1;
		} else {
			curveA = a2;
			curveB = b2;
		}

		curveType = easingCurve;

		animating = true; // activate the animation
		startTime = System.currentTimeMillis();
	}

	/**
	 * Calculate one animation frame based on the parabola equation.
	 * 
	 * @return 2 when animation completes, else 0
	 */
	public final int stepCurve() {
		long elapsed = System.currentTimeMillis() - startTime;
		// Progress is measured in time, not frames, so the speed stays the same at any frame rate.
		double done = (double) elapsed / duration;

		left = startX + (int) (deltaX * done);
		top = startY - (int) (curveA * done * done + curveB * done);

		stepCounter++;
		// Snaps to the exact target once the duration has passed.
		if (elapsed >= duration) {
			finishAnimation();
			return 2;
		}

		return 0;
	}

	/**
	 * Animate linearly to the target positions, in x and y.
	 * 
	 * @return 2 when animation completes, else 0
	 */
	public final int stepLinear() {
		// Linear mode runs a fixed number of steps, e.g. with steps 30 it moves 1/30 of the
		// distance each update.
		left = startX + (stepCounter * (targetX - startX) / steps);
		top = startY + (stepCounter * (targetY - startY) / steps);

		if (stepCounter >= steps) {
			finishAnimation();
			return 2;
		}

		stepCounter++;
		return 0;
	}

	/**
	 * called when the animation comes to an end
	 */
	private void finishAnimation() {
		left = targetX;
		top = targetY;

		animating = false;
	}

	/**
	 * Immediately move to the given position; the next update reports the
	 * move as finished.
	 */
	public final void setPosition2(final int x, final int y) {
		this.left = x;
		this.top = y;
		justFinished = true;
	}

	/**
	 * Animate based on current curve type (parabola or linear).
	 * 
	 * @return 2 when animation completes, else 0
	 */
	private int stepAnimation() {
		// curveType is copied from easingCurve at start, so the parabola runs only while
		// easingCurve keeps that value.
		if (curveType == easingCurve) {
			// create an arch
			return stepCurve();
		}

		// just move from one point to another
		return stepLinear();
	}

	// ************************************************************************
	// HIT TESTING
	// ************************************************************************

	/**
	 * Set the bounding box to the given size, centred horizontally on 0 and
	 * ending at 0, the container's own position.
	 * 
	 * @param width
	 *            total width
	 * @param height
	 *            total height
	 */
	public final void layoutBounds(final int width, final int height) {
		// Centres the box horizontally on 0 and places its bottom at 0.
		final int x = -(width / 2);
		final int y = -(height);

		bounds.setBounds(x, y, width, height);
	}

	/**
	 * Recompute bounding box from all items. Called after layout changes.
	 */
	private void recomputeBounds() {
		if (itemCount == 0) {
			return;
		}

		Rect2 first;

		first = items[0].getBounds(true);

		int l = first.getLeft();
		int t = first.getTop();
		int r = first.getRight();
		int b = first.getBottom();

		for (int i = 1; i < itemCount; ++i) {
			Rect2 next = items[i].getBounds(true);

			if (next.getLeft() < l) {
				l = next.getLeft();
			}

			if (next.getTop() < t) {
				t = next.getTop();
			}

			if (next.getRight() > r) {
				r = next.getRight();
			}

			if (next.getBottom() > b) {
				b = next.getBottom();
			}
		}

		bounds.setBounds(l, t, r - l, b - t);
	}

	public final int getLeft2() {
		return left + bounds.getLeft();
	}

	public final int getRight2() {
		return left + bounds.getRight();
	}

	/**
	 * The position the scene orders objects by and centres the selection on; the bounds are laid
	 * out around it.
	 */
	public final int getCenterX() {
		return left;
	}

	public final boolean hitTest(int x, int y, int ox,
			int oy) {
		int offX = left + ox;
		int offY = top + oy;

		// Moves the shared bounds for the test and moves them back afterwards, so the stored
		// bounds stay relative.
		bounds.move(offX, offY);
		boolean res = bounds.contains(x, y);
		bounds.move(-offX, -offY);

		return res;
	}

	static {
		CalraRel.classLoaded("bh");
		easingCurve = 1;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bh");
		easingCurve = 1;
	}

	public static void staticSuperCleaningRoutine() {
		easingCurve = 0;
	}

}
