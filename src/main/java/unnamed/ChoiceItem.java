/*
 * Shows one entry from a list of labels as a one-line boxed field, and reports the matching entry
 * of a parallel values array. The constructor reads the initial option as a number and passes it
 * through setSelectedIndex, so paint and getValue always use an index inside the items range.
 * values therefore needs an entry at every index of items. Layout fixes the height to one font
 * line plus 2 px, and onRefresh hands the whole item to Platform.open.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class ChoiceItem extends LayoutGroup implements TextSource
{
    private String label;
    public final String[] items;
    private final String[] values;
    public int selectedIndex;
    private boolean focused;
    private static Rect rect = new Rect();

    public ChoiceItem(String label, String[] items, String[] values, String optionValue, Fonts fonts)
    {
        super(fonts);
        this.label = label;
        this.items = items;
        this.values = values;
        setAlignment(2);
        this.selectByValue(optionValue);
    }

    public final void layout(int x, int y, int width)
    {
        bounds.setPosition(x, y);
        int height = Fonts.getFont(2).getLineHeight() + 2;

        int w = fixedWidth;

        // The width is capped at the parent's fixed width. parent must not be null.
        if (w > parent.fixedWidth) w = parent.fixedWidth;
        bounds.setSize(w, height);
    }

    /**
     * An index outside the items range falls back to the first item. With three items, 3 and -1
     * both become 0.
     */
    public final void setSelectedIndex(int selectedIndex)
    {
        this.selectedIndex = selectedIndex;
        if (this.selectedIndex < 0 || this.selectedIndex >= items.length)
        {
            this.selectedIndex = 0;
        }
    }

    /**
     * A null option selects index 0. Any other option is parsed as a number and then clamped by
     * setSelectedIndex.
     */
    private void selectByValue(String value)
    {
        int index = 0;
        if (value != null)
        {
            index = StringUtil.parseInt(value);
        }
        setSelectedIndex(index);
    }

    public final void paint(Graphics g)
    {
        int bx = bounds.getX();
        int by = bounds.getY();
        int bw = bounds.getWidth2();
        int bh = bounds.getHeight();

        // rect is one static instance shared by every ChoiceItem, so it is reset on each paint.
        // The box is inset 2 px at the left and top, and is 6 px narrower and 2 px shorter than
        // the bounds.
        rect.setBounds(bx + 2, by + 2, bw - 6, bh - 2);
        rect.fillRect(g, 16777215);

        Rect.drawBevel(g, rect, SkinResources.COLOR_DARK_GRAY, SkinResources.COLOR_MID_GRAY);
        if (focused)
        {
            rect.setBounds(bx, by, bw - 2, bh + 2);
            rect.drawRect(g, SkinResources.COLOR_TRANSPARENT);
        }
        // The clip comes from whatever rect holds last. That is the focus outline when the item is
        // focused, and the inner box otherwise.
        rect.saveClip(g);
        Fonts.getFont(2).drawString(g, items[selectedIndex], bx + 2 + 2, by, 0);
        StringUtil.restoreClip(g);
    }

    public final void onSelect()
    {
        focused = true;
    }

    public final void onClear()
    {
        focused = false;
    }

    public final String getTitle()
    {
        return label;
    }

    public final String getValue()
    {
        return values[selectedIndex];
    }

    public final void onRefresh()
    {
        Platform.open(this);
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("dd");
        rect = new Rect();
    }

    /**
     * rect stays null after this, so paint needs staticClinitSuperClone to run before the next
     * frame.
     */
    public static void staticSuperCleaningRoutine()
    {
        rect = null;
    }

    static
    {
        CalraRel.classLoaded("dd");
    }
}
