package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * Form field offering a fixed list of options. It is one text line high, shows the chosen option
 * inside a framed box and returns the entry at the same index in the parallel values array.
 * Activation asks the owning screen to open a list for it, and select and deselect only toggle the
 * focus border drawn by paint.
 */
public final class OptionItem extends Container implements Focusable {

    private String label;
    public final String[] options;
    private final String[] values;
    public int selectedIndex;
    private boolean selected;

    private static Rect2 highlight;

    public OptionItem(String label, String[] options, String[] values, String value,
            BrowserScreen parentScreen) {
        super(parentScreen);
        this.label = label;
        this.options = options;
        this.values = values;
        // The index from value is clamped by setSelectedIndex, so a bad value falls back to the
        // first option.
        setVerticalAlign(2);
        initSelection(value);
    }

    public final void layout(int x, int y, int width) {
        super.bounds.setPosition(x, y);

        WordWrapFont font = TextRenderer.getFont(2);
        // The height is one line of font 2 plus 2 pixels; the width argument is not used.
        int lineHeight = font.getLineHeight() + 2;

        int newWidth = super.fixedWidth;

        // Width comes from fixedWidth and is capped at the parent container's value.
        if (newWidth > super.parent.fixedWidth) {
            newWidth = super.parent.fixedWidth;
        }

        super.bounds.setSize(newWidth, lineHeight);
    }

    public final void setSelectedIndex(int index) {
        selectedIndex = index;

        // Any index outside the options array becomes 0; with three options, 5 and -1 both select
        // the first one.
        if (selectedIndex < 0 || selectedIndex >= options.length) {
            selectedIndex = 0;
        }
    }

    public final String getLabel() {
        return label;
    }

    public final String getValue() {
        // Reads values at the option index, so values needs at least as many entries as options.
        return values[selectedIndex];
    }

    public final void paint(Graphics g) {
        final int left = super.bounds.getLeft();
        final int top = super.bounds.getTop();
        final int width = super.bounds.getWidth();
        final int height = super.bounds.getHeight();

        // The shared highlight rectangle is reused for both boxes; staticSuperCleaningRoutine sets
        // it to null, so painting needs staticClinitSuperClone to have run again.
        highlight.setBounds(left + 2, top + 2, width - 6, height - 2);
        highlight.fill(g, 0xFFFFFF);
        Rect2.drawBox(g, highlight, GuiSkin.colorTabInactive, GuiSkin.colorLight);

        if (selected) {
            // The focus border extends past the filled box, 2 pixels below it.
            highlight.setBounds(left, top, width - 2, height + 2);
            highlight.drawBorder(g, GuiSkin.colorBlack);
        }

        highlight.saveClip(g);

        final String text = options[selectedIndex];
        final WordWrapFont font = TextRenderer.getFont(2);
        final int textX = left + 2 + 2;
        final int textY = top;

        font.drawString(g, text, textX, textY, 0);

        // Gives back the clip that highlight.draw narrowed to the box.
        StringUtil.restoreClip(g);
    }

    public final void select() {
        selected = true;
    }

    public final void deselect() {
        selected = false;
    }

    private void initSelection(String value) {
        int index;
        index = 0;

        // A null value keeps index 0.
        if (value != null) {
            // The value is the selected option's index as text; the options array is
            // not searched here.
            index = StringUtil.parseInt(value);
        }

        setSelectedIndex(index);
    }

    public final void activate() {
        owner.openList(this);
    }

    static {
        CalraRel.classLoaded("bf");
        highlight = new Rect2();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bf");
        highlight = new Rect2();
    }

    public static void staticSuperCleaningRoutine() {
        highlight = null;
    }

}
