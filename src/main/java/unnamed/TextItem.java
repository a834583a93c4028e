package unnamed;

import galaxy.Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import calrarel.CalraRel;

/**
 * Single-line text input field for a form. Layout sizes it to one line of font 2 and cuts the
 * stored text to the first wrapped line that fits the box width, and paint draws that line inside
 * a framed box. Activation hands the full text, the length limit and the input constraints to the
 * owning screen for editing, and getValue returns the full text rather than the shortened one.
 */
public final class TextItem extends Container implements Focusable {
    public String label;
    public String text;
    private boolean selected;
    public int maxSize;
    public String phone;
    private String displayText;
    private WordWrapFont font;
    private boolean insertAllowed;

    private static Rect2 highlight;

    public TextItem(String label, String text, String phone, boolean insertAllowed, BrowserScreen screen) {
        super(screen);
        this.label = label;
        this.text = WordWrapFont.normalize(text);
        this.phone = phone;
        this.insertAllowed = insertAllowed;
        font = TextRenderer.getFont(2);
    }

    public final void layout(int x, int y, int width) {
        // The box starts 2 pixels right of the given x, and its width is reduced by 2 below.
        super.bounds.setPosition(x + 2, y);
        WordWrapFont font = TextRenderer.getFont(2);
        int lineHeight = font.getLineHeight() + 2;
        // With no percentage, the width comes from fixedWidth as given.
        int newWidth = super.fixedWidth;

        // A positive weight is a percentage of the available width: width 200 with weight 50 gives
        // 100 and a box 98 wide; weight 100 gives 200, cut to 197 because it reaches the full
        // width, so the box is 195.
        if (super.weight > 0) {
            newWidth = width * super.weight / 100;

            if (newWidth >= width) {
                newWidth -= 3;
            }

            Midlet.sout("set width by percent, wd = " + newWidth);
            Midlet.sout("width = " + width);
        }

        super.bounds.setSize(newWidth - 2, lineHeight);
        // Rewraps the text because the displayed line depends on the width just set.
        setText(text);
    }

    public final void paint(Graphics g) {
        int top = super.bounds.getTop();
        int left = super.bounds.getLeft();
        int width = super.bounds.getWidth();
        int height = super.bounds.getHeight();

        int yIncrement = 1;

        highlight.setBounds(left, top + 2, width, height - 2);
        highlight.fill(g, 0xFFFFFF);
        Rect2.drawBox(g, highlight, GuiSkin.colorTabInactive, GuiSkin.colorLight);

        if (selected) {
            // The focus border sits 2 pixels outside the box on the left, right and top.
            highlight.setBounds(left - 2, top, width + 4, height + 2);
            highlight.drawBorder(g, GuiSkin.colorBlack);
        }

        // Large landscape screens move the text down 2 pixels instead of 1.
        if (Platform.isLandscape() && Platform.isLargeScreen()) {
            yIncrement++;
        }

        top += yIncrement;

        int textX = super.bounds.getLeft() + 2;

        font.drawString(g, displayText, textX, top, 0);
    }

    public final void select() {
        selected = true;
    }

    public final void deselect() {
        selected = false;
    }

    public final String getLabel() {
        return label;
    }

    public final String getValue() {
        return text;
    }

    public final void setText(String text) {
        this.text = text;

        // Null or empty text shows nothing; getValue still returns this.text as given.
        if (this.text == null || this.text.length() <= 0) {
            displayText = "";
            return;
        }

        // only the first wrapped line fits into the box
        displayText = font.wrap(this.text, super.bounds.getWidth() - 0, 1, false)[0];
    }

    public final void activate() {
        int constraints = TextField.ANY;
        boolean insert = insertAllowed;

        // A phone attribute of "1" asks for phone-number input and always offers the insert
        // command, whatever the constructor asked for.
        if (phone != null && phone.equals("1")) {
            constraints = TextField.PHONENUMBER;
            insert = true;
        }

        // maxSize, 0 unless set by other code, goes to the input screen as the length limit.
        owner.openInput(text, maxSize, constraints, insert);
    }

    static {
        CalraRel.classLoaded("bc");
        highlight = new Rect2();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bc");
        highlight = new Rect2();
    }

    public static void staticSuperCleaningRoutine() {
        highlight = null;
    }
}
