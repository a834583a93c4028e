/*
 * Supplies blank layout boxes: one shared box two thirds of a line tall, boxes sized in pixels or
 * text units, and boxes filled with a solid colour. Line height and space width are static and
 * kept for the current font size. setFontSize recomputes them and drops the shared box, so the
 * next getInstance builds it with the new metrics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class Caption extends Container
{

    private static int fontSize;
    private static int lineHeight;
    private static int spaceWidth;
    private static Caption instance;
    private boolean hasHeight;
    private boolean hasColor;
    private static int defaultColor;
	
    
    public static Caption getInstance(BrowserScreen screen)
    {
	if(instance == null)
	    instance = new Caption(screen);
	return instance;
    }

    private Caption(BrowserScreen screen)
    {
	super(screen);
	initMetrics();
	bounds.setSize(0, 2 * lineHeight / 3);
	hasHeight = true;
    }

    public Caption(BrowserScreen screen, int width, int height, boolean relative)
    {
	super(screen);
	initMetrics();
	// In relative mode, width counts space widths and height is a percentage of the line height:
	// width 3 and height 150, with a 4 px space and a 12 px line, give 12 by 18 px.
	if(!relative)
	    bounds.setSize(width, height);
	else
	    bounds.setSize(width * spaceWidth, (height * lineHeight) / 100);
	if(height > 0)
	    hasHeight = true;
    }

    public Caption(BrowserScreen screen, int width, int height, int color)
    {
	super(screen);
	bounds.setSize(width, height);
	// -1 selects the grey default. These boxes never set hasHeight, so isCaption is false for
	// them.
	if(color == -1)
	    color = defaultColor;
	backgroundColor = color;
	hasColor = true;
    }

    private static void initMetrics()
    {
	// A fontSize of -1 means no size has been set yet, so size 2 is used. Metrics are computed
	// only while they are still 0; setFontSize clears them.
	if(fontSize < 0)
	    fontSize = 2;
	if(lineHeight == 0)
	    lineHeight = TextRenderer.getLineHeight(fontSize);
	if(spaceWidth == 0)
	    spaceWidth = TextRenderer.charWidth(' ', fontSize);
    }

    public static boolean isCaption(Container c)
    {
	return c instanceof Caption && ((Caption)c).hasHeight;
    }

    public final void layout(int x, int y, int maxWidth)
    {
	bounds.setPosition(x, y);
	if(!hasColor)
	    return;
	// Only coloured boxes are clipped: a width of 300 with maxWidth 240 becomes 240.
	int width = java.lang.Math.min(bounds.getWidth(), maxWidth);
	bounds.width = width;
    }

    public final void paint(Graphics g)
    {
	if(!hasColor)
	    return;
	bounds.fill(g, backgroundColor);
    }


    public static void setFontSize(int size)
    {
	if(fontSize != size)
	{
	    fontSize = size;
	    lineHeight = 0;
	    spaceWidth = 0;
	    initMetrics();
	    // Boxes built earlier keep the sizes they were given.
	    instance = null;
	}
    }

    static 
    {
        CalraRel.classLoaded("bt");
        defaultColor = 0xcacaca;
        fontSize = -1;
    }
    
    
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("bt");
        defaultColor = 0xcacaca;
        fontSize = -1;
    }

    public static void staticSuperCleaningRoutine()
    {
        // Leaves fontSize at 0 rather than -1, so a later initMetrics keeps size 0 instead of
        // using 2.
        lineHeight = 0;
        spaceWidth = 0;
        defaultColor = 0;
        fontSize = 0;
        instance = null;
    }
    
    
    
    
    
}
