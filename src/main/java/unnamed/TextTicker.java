/*
 * A one-line widget that scrolls text left when it is too wide, with a cyclic option selector at
 * its right end drawn as text labels or images. setBounds reserves width for the options and
 * recomputes the visible slice. tick, called repeatedly, advances the scroll every scrollDelay
 * milliseconds and pauses 2 seconds after a full pass. update moves the selection with the left
 * and right keys, wrapping around, and returns 3 on fire or the left soft key.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class TextTicker extends WidgetBase {
    private String fullText;
    private String visibleText;
    private String[] options;
    /**
     * Taken from whichever of options or images was set last; images win since they are set
     * second, and selection wraps within this count.
     */
    private int optionCount;
    public int selectedIndex;
    /**
     * Width left for the scrolling text once the options column is subtracted.
     */
    private int availableWidth = 170;
    public boolean truncated;
    private long lastScrollTime;
    private long scrollDelay = 250;
    private boolean textMode;
    private Image[] optionImages;
    public int marker;

    static {
        CalraRel.classLoaded("eo");
    }

    public TextTicker( KeyMapper2 screen, String text, String[] options, Image[] images, boolean textMode ) {
        super( screen );
        font = 2;
        setOptions( options );
        setOptionImages( images );
        this.textMode = textMode;
        setFullText( text );
    }

    private void setFullText( String text ) {
        fullText = text;
        updateVisibleText();
    }

    private void setOptions( String[] options ) {
        if( options == null ) {
            return;
        }
        this.options = options;
        optionCount = this.options.length;
    }

    private void setOptionImages( Image[] images ) {
        if( images == null ) {
            return;
        }
        optionImages = images;
        optionCount = optionImages.length;
    }

    public final void setBounds( int x, int y, int width, int height ) {
        super.setBounds( x, y, width, height );

        // The options column is a fixed 20 pixels in image mode; in text mode it is the widest
        // label in font 3 plus 5. Example: labels 30 and 42 wide give 47, leaving 153 of a 200
        // pixel width for text.
        int optionsWidth = 20;

        if( textMode == true ) {
            optionsWidth = 0;
            for( int i = 0; i < optionCount; i++ ) {
                int textWidth = TextRenderer.stringWidth( options[i], 3 );

                if( textWidth > optionsWidth ) {
                    optionsWidth = textWidth;
                }
            }

            optionsWidth += 5;
        }

        availableWidth = this.width - optionsWidth;

        updateVisibleText();
    }

    /**
     * Cuts the text from scrollPos to the longest prefix fitting availableWidth; truncated stays
     * true only if some character overflows.
     */
    private void updateVisibleText() {
        if( fullText == null ) {
            return;
        }
        if( fullText.length() == 0 ) {
            return;
        }
        if( scrollPos < 0 ) {
            scrollPos = 0;
        }
        visibleText = fullText.substring( scrollPos );
        int len = visibleText.length();
        int breakIndex = -1;
        truncated = true;
        // Example: with availableWidth 20 and 8 pixel characters, the running widths 8, 16, 24
        // break at index 2, so two characters show and truncated stays true.
        for( int i = 0, width = 0; i < len; i++ ) {
            width += TextRenderer.charWidth( visibleText.charAt( i ), font );
            if( width > availableWidth ) {
                breakIndex = i;
                break;
            }
            if( i == ( len - 1 ) ) {
                breakIndex = len;
                truncated = false;
            }
        }

        if( breakIndex != -1 ) {
            visibleText = visibleText.substring( 0, breakIndex );
        }
    }

    /**
     * While text is cut off, each step drops one leading character. When the end fits, a scrolled
     * ticker jumps back to the start and waits 2 seconds, and an unscrolled one resets with the
     * same pause, so short text stays still.
     */
    private void scrollOrAdvance() {
        if( truncated ) {
            scrollPos++;
            updateVisibleText();
        } else {
            if( scrollPos > 0 ) {
                lastScrollTime = System.currentTimeMillis() + 2000L;
                scrollPos = 0;
            } else {
                reset( true );
            }
        }
    }

    public final void reset( boolean autoScroll ) {
        scrollPos = 0;
        updateVisibleText();
        if( autoScroll == true ) {
            lastScrollTime = System.currentTimeMillis() + 2000L;
        }
    }

    /**
     * Setting lastScrollTime into the future delays scrolling, since delta stays negative until
     * then.
     */
    public final int tick() {
        long delta = System.currentTimeMillis() - lastScrollTime;
        if( delta >= scrollDelay ) {
            lastScrollTime = System.currentTimeMillis();
            scrollOrAdvance();
        }
        return 0;
    }

    public final int paint( Graphics graphics ) {
        int textX = posX + 0;

        TextRenderer.drawString( graphics, visibleText, textX, posY + ( areaHeight / 2 ), 2, font );

        if( textMode == true ) {
            if( options != null ) {
                TextRenderer.drawString( graphics, options[selectedIndex], posX + width, posY + ( areaHeight / 2 ), 7, 3 );
            }
        } else {
            if( optionImages != null ) {
                // The image's right edge lines up with posX + width.
                int imageX = posX + width - optionImages[selectedIndex].getWidth();
                graphics.drawImage( optionImages[selectedIndex], imageX, posY + ( areaHeight / 2 ), Graphics.VCENTER | Graphics.LEFT );
            }
        }

        return 0;
    }

    public final void paintBackground( Graphics graphics, int color ) {
        graphics.setColor( color );
        // The fill extends 2 pixels past the text area on each side.
        graphics.fillRect( posX - 2, posY, width + 4, areaHeight );
    }

    public final int update() {
        state = 0;

        int keyCode = keys.getPressed();

        if( keys.isRight() ) {
            selectedIndex++;
        } else if( keys.isLeft() ) {
            selectedIndex--;
        } else if( KeyMapper2.isFireMask( keyCode ) || KeyMapper2.isLeftSoftKey( keyCode ) ) {
            state = 3;
        }

        // Moving right from the last option wraps to 0, and moving left from 0 wraps to
        // optionCount - 1.
        if( selectedIndex >= optionCount ) {
            selectedIndex = 0;
        }

        if( selectedIndex < 0 ) {
            selectedIndex = optionCount - 1;
        }

        return state;
    }

    public final void advanceScroll() {
        selectedIndex++;
        if( selectedIndex >= optionCount ) {
            selectedIndex = 0;
        }
    }

    public final void drawAt( int x, int y ) {
        setLocation( posX + x, posY + y );
    }

    /**
     * Out-of-range indices are ignored and the current selection is kept.
     */
    public final void setSelectedIndex( int index ) {
        if( index < 0 ) {
            return;
        }
        if( index >= optionCount ) {
            return;
        }
        selectedIndex = index;
    }


    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("eo");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
