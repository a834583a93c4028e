/*
 * Shows a one-line text field that draws only the part of its text that fits on the first wrapped
 * line. layout sets the width from a fixed value or from a percentage weight of the available
 * width, and then re-wraps the text, so a width change also changes the visible part. paint draws
 * the white bevelled box, a focus outline and that visible text. onRefresh opens the platform text
 * editor, with phone-number input when the phone attribute asks for it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import calrarel.CalraRel;

public final class TextItem2 extends LayoutGroup implements TextSource
{
    public String name;
    public String text;
    private boolean focused;

    public int maxSize;
    public String phone;

    private String visibleText;
    /**
     * Wrapping and drawing both use font 2, the same font that sets the layout height.
     */
    private TextWrapper renderer;
    private boolean insertAllowed;
    private static Rect rect = new Rect();

    public TextItem2(String name, String text, String phone, boolean insertAllowed, Fonts fonts)
    {
        super(fonts);
        this.name = name;
        this.text = TextWrapper.normalize(text);
        this.phone = phone;
        this.insertAllowed = insertAllowed;
        renderer = Fonts.getFont(2);
    }

    public final void layout(int x, int y, int width)
    {
        bounds.setPosition(x + 2, y);

        int height = Fonts.getFont(2).getLineHeight() + 2;

        int w = fixedWidth;
        // A positive weight is a percentage of the given width. With width 200, weight 50 gives
        // 100, and weight 100 gives 200, which is cut to 197. The bounds then take 2 px less.
        if (weight > 0)
        {
            w = (width * weight) / 100;
            if (w >= width) w -= 3;
            galaxy.Midlet.sout("set width by percent, wd = " + w);
            galaxy.Midlet.sout("width = " + width);
        }

        bounds.setSize(w - 2, height);
        // The text is re-wrapped after setSize, because wrapping reads the new bounds width.
        setText(text);
    }

    public final void paint(Graphics g)
    {
        int by = bounds.getY();
        int bx = bounds.getX();
        int bw = bounds.getWidth2();
        int bh = bounds.getHeight();

        // rect is static and shared by every TextItem2, so it is reset on every paint.
        rect.setBounds(bx, by + 2, bw, bh - 2);
        rect.fillRect(g, 16777215);

        Rect.drawBevel(g, rect, SkinResources.COLOR_DARK_GRAY, SkinResources.COLOR_MID_GRAY);
        if (focused)
        {
            rect.setBounds(bx - 2, by, bw + 4, bh + 2);
            rect.drawRect(g, SkinResources.COLOR_TRANSPARENT);
        }

        // The text sits 2 px down on large landscape screens and 1 px elsewhere.
        int textY = 0;
        if (Platform.isLandscape() && Platform.isLargeScreen()) textY = 2;
        else textY = 1;

        textY += by;
        int textX = bounds.getX() + 2;

        renderer.drawString(g, visibleText, textX, textY, 0);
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
        return name;
    }

    public final String getValue()
    {
        return text;
    }

    public final void setText(String text)
    {
        // The text is stored as given here, while the constructor normalizes it.
        this.text = text;
        if (this.text != null && this.text.length() > 0)
        {
            // Only the first line of the wrap is kept. For example, a long text in a narrow field
            // shows just its first fitting line.
            visibleText = renderer.wrap(this.text, bounds.getWidth2() - 0, 1, false)[0];
        }
        else
        {
            visibleText = "";
        }
    }

    public final void onRefresh()
    {
        int constraints = TextField.ANY;
        boolean insert = insertAllowed;
        // A phone attribute of "1" asks for phone-number input and always offers the insert
        // command, whatever the constructor said.
        if (phone != null && phone.equals("1"))
        {
            constraints = TextField.PHONENUMBER;
            insert = true;
        }
        Platform.open(text, maxSize, constraints, insert);
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("da");
        rect = new Rect();
    }

    public static void staticSuperCleaningRoutine()
    {
        rect = null;
    }

    static
    {
        CalraRel.classLoaded("da");
    }
}
