/*
 * A single-line text field with an optional label. The label is drawn at the widget's top, and the
 * frame is pushed down by labelOffset when the label is not empty. firstVisible scrolls the text
 * sideways. setText, scrollBack and setFrameSize each rebuild visibleText as the part from
 * firstVisible that fits the frame width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class TextPanel extends Widget
{

    public Rect2 frame;
    public String label;
    private String text;
    private String visibleText;
    private int labelOffset;

    public TextPanel(KeyMapper keyMapper)
    {
	super(keyMapper);
	frame = new Rect2();
	label = "";
	text = "";
	visibleText = "";
	// One line of font size 3 plus a 1 px gap.
	labelOffset = 1 + TextRenderer.getLineHeight(3);
    }

    public final void setText(String text)
    {
	this.text = text;
	visibleText = this.text;
	// A 12-character text gives 7; texts shorter than 5 characters give a negative count. text
	// must not be null.
	itemCount = this.text.length() - 5;
	// A text that ends before the scroll offset is shown from its start.
	if(firstVisible >= this.text.length())
	    firstVisible = 0;
	wrapText();
    }

    // Обрезает видимый текст по ширине поля, начиная с firstVisible
    private void wrapText()
    {
	if(text == null)
	    return;
	if(text.length() == 0)
	    return;
	int lineWidth = 0;
	// Keeps the characters from firstVisible that fit within width - 5 pixels. The cut falls before
	// the first character that overflows.
	visibleText = text.substring(firstVisible);
	int visibleLength = visibleText.length();
	int stringEnd = -1;
	// With width 40 the limit is 35: at 8 px per character the fifth reaches 40, so stringEnd is 4
	// and four characters (32 px) stay. When every character fits, the whole rest is kept.
	int maxWidth = width - 5;
	for(int i = 0; i < visibleLength; i++)
	{
	    lineWidth += TextRenderer.charWidth(visibleText.charAt(i), 3);
	    if(lineWidth > maxWidth)
	    {
		stringEnd = i;
		break;
	    }
	    if(i == visibleLength - 1)
		stringEnd = visibleLength;
	}

	if(stringEnd != -1)
	    visibleText = visibleText.substring(0, stringEnd);
    }

    public final void scrollBack()
    {
	int oldOffset = firstVisible;
	firstVisible--;
	scrollTo(firstVisible, false);
	// When scrollTo leaves the offset unchanged, the old clipping still holds.
	if(firstVisible != oldOffset)
	    wrapText();
    }


    public final void setPosition(int posX, int posY)
    {
	this.posX = posX;
	this.posY = posY;
	int frameY = this.posY;
	if(label.length() > 0)
	    frameY += labelOffset;
	frame.setPosition(this.posX, frameY);
    }

    public final int paintFrame(Graphics g, boolean focused)
    {
	int x = posX;
	TextRenderer.drawString(g, label, x, posY, 0, 2);
	frame.fill(g, 0xffffff);
	Rect2.drawBox(g, frame, GuiSkin.colorTabInactive, GuiSkin.colorLight);
	if(focused)
	{
	    // Focus draws two black rings just outside the frame.
	    Rect2.drawRect(g, frame.getLeft() - 1, frame.getTop() - 1, frame.getWidth() + 2, frame.getHeight() + 2, GuiSkin.colorBlack);
	    Rect2.drawRect(g, frame.getLeft() - 2, frame.getTop() - 2, frame.getWidth() + 4, frame.getHeight() + 4, GuiSkin.colorBlack);
	}
	
        x = this.posX + 3;
	TextRenderer.drawString(g, visibleText, x, frame.getTop(), 0, 3);
	// Always returns 0.
	return 0;
    }

    public final boolean contains(int x, int y)
    {
	return frame.contains(x, y);
    }



    public final void updateRect()
    {
	// Sets the frame to the whole widget area, label strip included.
	frame.setBounds(posX, posY, width, height);
    }

    public final void paintFrame(Graphics g)
    {
	Rect2.drawRect(g, posX, posY, width, height, GuiSkin.colorBlack);
	Rect2.drawRect(g, posX - 1, posY - 1, width + 2, height + 2, GuiSkin.colorBlack);
    }

    public final void move(int dx, int dy)
    {
	posX += dx;
	posY += dy;
	// Shifting the frame too keeps it at the same spot under the label.
	frame.move(dx, dy);
    }

    public final void setFrameSize(int w, int h)
    {
	frame.setSize(w, h);
	// updateBounds runs first because wrapText reads the width it sets.
	updateBounds();
	wrapText();
    }

    private void updateBounds()
    {
	width = frame.getWidth();
	if(label.length() == 0)
	    height = frame.getHeight();
	else
	    height = frame.getHeight() + labelOffset;
	drawHeight = height;
    }

    static 
    {
        CalraRel.classLoaded("bu");
    }
    
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("bu");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
    
}
