/*
 * Holds a scrollable, selectable list of ListItem rows in a growable array, of which the first
 * itemCount entries are live. Insertion, key, pointer and removal paths all go through
 * selectIndex, which keeps selectedItem equal to items[selectedIndex] and scrolls the visible
 * window to keep it in view. paint and handleClick lay rows out from the same top offset, and
 * refreshScrollBar sizes the shared ScrollBar from visibleCount and itemCount. The padding statics
 * are shared by every list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class ItemList extends Widget {
    /**
     * Only entries below itemCount are rows; slots past it may be null or hold stale references.
     */
    public ListItem[] items;
    public ListItem selectedItem;
    public int selectedIndex;
    public int sidePadding;
    public ScrollBar scrollBar;
    /**
     * Height of the first row inserted into an empty list; paint spaces every row by it.
     */
    public int itemHeight;
    public static int padTop;
    public static int padBottom;
    public static int padLeft;
    public static int padRight;
    public int listX;
    public int listY;
    public int listWidth;
    public int rowSize;
    private Rect2 hitBox;


    public ItemList(KeyMapper keys) {
        super(keys);
        hitBox = new Rect2();
        // Starts with room for 20 rows and grows by 10 when full.
        items = new ListItem[20];
        padLeft = 8;
        padTop = 8;
        padRight = 12;
        // Small screens get tighter padding; these statics are shared by all lists.
        if (Platform.screenWidth < 150) {
            padLeft = 4;
            // padBottom is set only here; otherwise it keeps its value from the static
            // initializer.
            padBottom = 4;
            padTop = 4;
            padRight = 10;
        }

        sidePadding = padLeft + padRight;
        visibleCount = 5;
        selectable = true;
        scrollBar = new ScrollBar();
    }

    public final int getContentHeight() {
        // Screen y where the first row starts.
        return posY + padTop + titleHeight();
    }

    public final ListItem addItem(String text, String name) {
        // Inserts at position 0, so each call puts its row first, with no icon and fire result 4.
        return insertItem(text, name, -1, 4, 0);
    }

    public final ListItem addItemSized(String text, String name, int iconId, int fireResult) {
        return insertItem(text, name, iconId, fireResult, itemCount);
    }

    /**
     * pos is clamped into 0..itemCount. For example, with 3 rows and pos 1, rows 2 and 1 move up
     * one slot and the new row goes to index 1. The new row becomes the selection directly,
     * without selectIndex.
     */
    public final ListItem insertItem(String text, String name, int iconId, int fireResult, int pos) {
        // Rows are narrower than the widget by sidePadding, and status panels lose another 10 px.
        int itemWidth = width - sidePadding;
        if (this instanceof StatusPanel) {
            itemWidth -= 10;
        }

        ListItem newItem = new ListItem(text, name, iconId, fireResult, itemWidth, font);
        if (pos < 0) {
            pos = 0;
        }

        if (pos > itemCount) {
            pos = itemCount;
        }

        if (itemCount >= items.length) {
            items = growItems(items, 10);
        }

        if (pos != itemCount) {
            for (int i = itemCount; i > pos; --i) {
                items[i] = items[i - 1];
            }
        }

        items[pos] = newItem;
        selectedItem = newItem;
        selectedIndex = pos;
        if (itemCount == 0) {
            itemHeight = newItem.height;
        }

        ++itemCount;
        scrollTo(0, false);
        return newItem;
    }

    public static ListItem[] growItems(ListItem[] array, int added) {
        ListItem[] newArray = new ListItem[array.length + added];
        System.arraycopy(array, 0, newArray, 0, array.length);
        return newArray;
    }

    public final ListItem addNumberItem(String text, int value) {
        return addItemSized(text, "" + value, -1, 4);
    }

    public final ListItem addLabelItem(String text, String name) {
        return addItemSized(text, name, -1, 4);
    }

    public final ListItem addNumberItemAt(String text, int value, int iconId) {
        return addItemSized(text, "" + value, iconId, 4);
    }

    public final void clear() {
        for (int i = 0; i < itemCount; ++i) {
            items[i] = null;
        }

        itemCount = 0;
    }

    /**
     * Puts the bar at the right edge, inset by its width plus 4, and makes it one pixel shorter
     * than the visible rows. For example, with posX 0, width 100 and a bar width of 6, it sits at
     * x 90.
     */
    private void refreshScrollBar() {
        int barY = padTop + titleHeight();
        int barpadding = ScrollBar.getBarWidth();
        barY += posY;
        int scrollHeight = visibleCount * itemHeight;
        barpadding += 4;
        --scrollHeight;
        int xPos = posX + width - barpadding;
        scrollBar.setBounds(xPos, barY, scrollHeight);
        scrollBar.setScale(visibleCount, itemCount);
    }

    /**
     * Any key yields 5 unless a branch sets another code. Fire or the left soft key returns the
     * selected row's fireResult, and the right soft key returns 2.
     */
    public int processKeys() {
        if (super.processKeys() == -1) {
            return 0;
        } else {
            result = 0;
            int key = keys.getKeyBits();
            if (key != 0) {
                result = 5;
            }

            boolean paging = keys.repeated;
            if (selectedItem != null && (KeyMapper.isFireMask(key) || KeyMapper.isLeftSoftMask(key))) {
                result = selectedItem.fireResult;
            } else if (KeyMapper.isRightSoftMask(key)) {
                result = 2;
            } else if (keys.isDown()) {
                int previous;
                // A repeated key pages: it first selects the row just past one end of the window
                // so that the window moves, then goes back to the previous row, pulled onto the
                // window's edge if it left the view.
                if (!paging) {
                    selectNext(1);
                } else {
                    previous = selectedIndex;
                    selectIndex(firstVisible + visibleCount);
                    if (previous < firstVisible) {
                        previous = firstVisible;
                    }

                    selectIndex(previous);
                }

                result = 5;
            } else if (keys.isUp()) {
                int previous;
                if (!paging) {
                    selectPrevious(1);
                } else {
                    previous = selectedIndex;
                    selectIndex(firstVisible - 1);
                    if (previous >= firstVisible + visibleCount) {
                        previous = firstVisible + visibleCount - 1;
                    }

                    selectIndex(previous);
                }

                result = 5;
            } else if (key == 2) {
                selectPrevious(itemCount);
                result = 5;
            } else if (key == 128) {
                selectNext(itemCount);
                result = 5;
            } else if (keys.isHeld(8)) {
                selectPrevious(visibleCount - 1);
                result = 5;
            } else if (keys.isHeld(512)) {
                selectNext(visibleCount - 1);
                result = 5;
            }

            return result;
        }
    }

    public final int tick() {
        if (super.tick() == -1) {
            return -1;
        } else {
            // Only the selected row is ticked.
            if (selectedItem != null) {
                selectedItem.tick();
            }

            return 0;
        }
    }

    public int paint(Graphics g) {
        if (super.paintFrame(g, false) == -1) {
            return -1;
        } else {
            listY = getContentHeight();
            listWidth = width - sidePadding;
            listX = posX + padLeft;
            int x = listX;

            int i;
            // The rows drawn run from firstVisible to visibleEnd; the selected one gets a
            // background fill first.
            for (i = firstVisible; i < visibleEnd; ++i) {
                if (i == selectedIndex) {
                    g.setColor(GuiSkin.colorBackground);
                    g.fillRect(x, listY + 1, listWidth, itemHeight - 1);
                }

                items[i].paint(g, listX, listY);
                listY += itemHeight;
            }

            scrollBar.paint(g);
            return 0;
        }
    }

    public final void setSize(int width, int height) {
        super.setSize(width, height);
    }

    public final void reset() {
        // Layout must be set from itemHeight before the scroll bar is sized from visibleCount.
        setLayout(itemHeight, padTop, padBottom);
        // With itemCount 0, selectIndex returns at once and the selection is left as it was.
        selectIndex(0);
        scrollTo(selectedIndex, false);
        refreshScrollBar();
    }

    /**
     * Width is the widest text end plus 20, clamped to min..max. For example, a widest row of 70
     * with min 100 gives 100.
     */
    public final void fitWidth(int min, int max) {
        int maxWidth = 0;

        int i;
        for (i = 0; i < itemCount; ++i) {
            if (items[i].getTextEnd() > maxWidth) {
                maxWidth = items[i].getTextEnd();
            }
        }

        maxWidth += 20;
        if (maxWidth < min) {
            maxWidth = min;
        }

        if (maxWidth > max) {
            maxWidth = max;
        }

        width = maxWidth;
    }

    public final void selectNext(int j) {
        selectIndex(selectedIndex + j);
    }

    public final void selectPrevious(int i) {
        selectIndex(selectedIndex - i);
    }

    /**
     * The index is clamped to 0..itemCount-1. On a change, scrolling stops on the old row and
     * starts on the new one, which needs selectedItem set beforehand. The window is then moved:
     * with firstVisible 0 and visibleCount 5, index 7 scrolls to 3.
     */
    public final ListItem selectIndex(int index) {
        if (itemCount == 0) {
            return null;
        } else {
            if (index < 0) {
                index = 0;
            }

            if (index > itemCount - 1) {
                index = itemCount - 1;
            }

            int previous = selectedIndex;
            selectedIndex = index;
            if (selectedIndex != previous) {
                selectedItem.resetScroll(false);
                selectedItem = items[selectedIndex];
                selectedItem.resetScroll(true);
                if (selectedIndex > firstVisible + visibleCount - 1) {
                    scrollTo(selectedIndex - (visibleCount - 1), false);
                }

                if (firstVisible > 0 && selectedIndex < firstVisible) {
                    scrollTo(selectedIndex, false);
                }

                scrollBar.moveTo(firstVisible);
            }

            return selectedItem;
        }
    }

    public final ListItem selectByLabel(String s) {
        int found;
        if ((found = indexOfLabel(s)) != -1) {
            return selectIndex(found);
        } else {
            return null;
        }
    }

    /**
     * Returns the first row whose title equals s, or -1.
     */
    public final int indexOfLabel(String s) {
        int found = -1;

        for (int i = 0; i < itemCount; ++i) {
            if (items[i].title.equals(s)) {
                found = i;
                break;
            }
        }

        return found;
    }

    /**
     * removeAt does not change itemCount, so the count is lowered here afterwards; the selection
     * is then clamped to the new last row.
     */
    public final void removeItem(String label) {
        int index;
        if ((index = indexOfLabel(label)) != -1) {
            removeAt(index);
            --itemCount;
            if (itemCount != 0) {
                if (selectedIndex >= itemCount) {
                    selectedIndex = itemCount - 1;
                }

                selectedItem = items[selectedIndex];
            }
        }
    }

    /**
     * Shifts later rows down by one using the current itemCount; the old last slot keeps its
     * reference.
     */
    public final void removeAt(int index) {
        if (itemCount != 1) {
            for (int i = index; i < itemCount - 1; ++i) {
                items[i] = items[i + 1];
            }

        } else {
            items[0] = null;
        }
    }

    public final String getSelectedName() {
        // "-1" stands for no selection; getSelectedValue parses the same title as a number.
        return selectedItem == null ? "-1" : selectedItem.title;
    }

    public final int getSelectedValue() {
        return selectedItem == null ? -1 : StringUtil.parseInt(selectedItem.title);
    }

    public final String getSelectedText() {
        return selectedItem == null ? null : selectedItem.text;
    }

    public final ItemRecord getSelectedAction() {
        return selectedItem == null ? null : selectedItem.listener;
    }

    /**
     * hitState ends as -1 for a miss, 0 for a new row and 1 for a tap on the row already selected.
     * Unlike paint, it uses each row's own height, and it relies on listWidth from the last paint.
     */
    public final void handleClick(int px, int py) {
        // Row positions must match paint, which starts rows at top plus padTop plus the title
        // height.
        listY = posY + padTop + titleHeight();
        listX = posX + padLeft;
        hitState = -1;
        for (int i = firstVisible; i < visibleEnd; ++i) {
            rowSize = items[i].height;
            hitBox.setBounds(listX, listY, listWidth, rowSize);
            if (hitBox.contains(px, py)) {
                hitState = 0;
                if (selectedIndex == i) {
                    hitState = 1;
                }

                selectIndex(i);
                break;
            }

            listY += rowSize;
        }
    }

    public int handlePointer(int px, int py) {
        int code = super.handlePointer(px, py);
        if (code < 0) {
            return code;
        } else if (code == 2) {
            keys.pressKey(262144);
            return 0;
        } else if (hitState < 0) {
            return 0;
        } else {
            // With confirmOnSecondTap set, only a second tap on the same row reports 1.
            return confirmOnSecondTap && hitState < 1 ? 0 : 1;
        }
    }

    public final void replaceText(String find, String replace) {
        String text;
        for (int i = 0; i < itemCount; ++i) {
            if ((text = items[i].text) != null) {
                int index;
                if ((index = text.indexOf(find)) >= 0) {
                    // Only the first occurrence in each row's text is replaced.
                    String newText = text.substring(0, index) + replace + text.substring(index + find.length());
                    items[i].setText(newText);
                }
            }
        }

    }

    public final boolean isEmpty() {
        if (itemCount == 0) {
            return true;
        } else {
            return false;
        }

    }

    public final int getCount() {
        return itemCount;
    }

    public final ListItem findItemById(int id) {
        for (int i = 0; i < itemCount; ++i) {
            if (items[i].getId() == id) {
                return items[i];
            }
        }

        return null;
    }

    public final ListItem getItem(int index) {
        return items[index];
    }

    /**
     * Bubble sort by descending priority, repeated until a pass makes no swap. Only a strictly
     * greater priority swaps, so rows with equal priority keep their order.
     */
    public final void sortByValue() {
        if (itemCount >= 2) {
            int swapped = 1;

            while (swapped == 1) {
                swapped = 0;
                for (int i = 0; i < itemCount - 1; ++i) {
                    if (items[i + 1].priority > items[i].priority) {
                        ListItem saved = items[i];
                        items[i] = items[i + 1];
                        items[i + 1] = saved;
                        swapped = 1;
                    }
                }
            }

        }
    }

    /**
     * An empty list reports 0.
     */
    public final int getMinValue() {
        if (itemCount == 0) {
            return 0;
        } else {
            int min = items[0].priority;

            for (int i = 1; i < itemCount; ++i) {
                if (items[i].priority < min) {
                    min = items[i].priority;
                }
            }

            return min;
        }
    }

    public final String getSelectedDescription() {
        return selectedItem == null ? null : selectedItem.hint;
    }

    /**
     * Shares the other list's ListItem objects in an array sized exactly, so the next insert grows
     * it. The source must hold at least one row, since its first row sets the selection and
     * itemHeight.
     */
    public final void copyFrom(ItemList from) {
        clear();
        itemCount = from.itemCount;
        items = new ListItem[itemCount];

        for (int i = 0; i < itemCount; ++i) {
            items[i] = from.getItem(i);
        }

        selectedItem = items[0];
        selectedIndex = 0;
        itemHeight = selectedItem.height;
    }

    static {
        CalraRel.classLoaded("bn");

        padTop = 8;
        padBottom = 8;
        padLeft = 8;
        padRight = 12;
    }

    /**
     * Repeats the static initializer: the same call and the same padding values.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bn");
        padTop = 8;
        padBottom = 8;
        padLeft = 8;
        padRight = 12;
    }

    public static void staticSuperCleaningRoutine() {
        padTop = 0;
        padBottom = 0;
        padLeft = 0;
        padRight = 0;
    }
}
