/*
 * A checkbox widget inside a layout group. It draws the shared unchecked image, overlays the
 * checked image when set, and outlines its bounds while highlighted. The state string is "1" when
 * checked and becomes "0" when a toggle turns it off. getTitle and getValue expose the label and
 * that string through TextSource, onRefresh toggles, and onSelect and onClear switch the
 * highlight.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class CheckBox extends LayoutGroup implements TextSource {
    private String label;
    /**
     * Any initial state other than "1", including null, starts unchecked, but the given string is
     * kept unchanged until the first toggle rewrites it.
     */
    public String state;
    private boolean highlighted;
    private boolean checked;

    /**
     * Loaded by the first instance and shared by all; staticSuperCleaningRoutine drops both so the
     * next constructor reloads them.
     */
    private static Image checkedImage;
    private static Image uncheckedImage;

    static {
        CalraRel.classLoaded("en");
    }

    public CheckBox( String label, String initState, Fonts fonts ) {
        super( fonts );
        this.label = label;
        state = initState;
        setVerticalAlign( 2 );

        if( state != null ) {
            if( state.equals( "1" ) ) {
                checked = true;
            }
        }
        if( checkedImage == null ) {
            checkedImage = ImageManager.getImageById( ImageManager.checkBoxCheckedId );
            uncheckedImage = ImageManager.getImageById( ImageManager.checkBoxId );
        }
    }

    public final void paint( Graphics graphics ) {
        int x = bounds.getX();
        int y = bounds.getY();
        int w = bounds.getWidth2();
        int h = bounds.getHeight();
        int spacing = 2;

        graphics.drawImage( uncheckedImage, x + spacing, y + spacing, 0 );
        if( checked ) {
            // The checked image is drawn over the unchecked one at the same 2 pixel offset rather
            // than replacing it.
            graphics.drawImage( checkedImage, x + spacing, y + spacing, 0 );
        }

        if( highlighted ) {
            Rect.drawRect( graphics, x, y, w, h, SkinResources.COLOR_TRANSPARENT );
        }
    }

    /**
     * The box is square, sized to the image width plus 4, leaving a 2 pixel margin each side.
     */
    public final void layout( int x, int y, int width ) {
        bounds.setPosition( x, y );

        int imageWidth = ImageManager.getImageById( ImageManager.checkBoxId ).getWidth();
        int spacing = 4;
        bounds.setSize( spacing + imageWidth, spacing + imageWidth );
    }

    public final void onRefresh() {
        if( !checked ) {
            checked = true;
            state = "1";
        } else {
            checked = false;
            state = "0";
        }
    }

    public final void onSelect() {
        highlighted = true;
    }

    public final void onClear() {
        highlighted = false;
    }

    // from TextSource interface
    public final String getTitle() {
        return label;
    }

    // from TextSource interface
    public final String getValue() {
        return state;
    }


    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("en");
    }

    public static void staticSuperCleaningRoutine() {
        checkedImage = null;
        uncheckedImage = null;
    }
}
