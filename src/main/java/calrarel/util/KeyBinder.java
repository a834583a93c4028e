/*
 * Shows a white full-screen prompt on the launcher's display once show() is called, and passes the
 * code of each key pressed on it to CalraRel.setKeyCode.
 */
package calrarel.util;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * Asks for a key: the next key pressed becomes the options form's key.
 */
public class KeyBinder extends Canvas {

    public void show() {
        CalraRel.calraRel.display.setCurrent(this);
    }

    protected void paint(Graphics g) {
        g.setColor(0xffffff);
        // Fill the whole canvas first so nothing from the previous screen shows through.
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        g.setFont(Font.getDefaultFont());
        g.drawString("Нажмите клавишу", getWidth() / 2, getHeight() / 2,
                Graphics.HCENTER | Graphics.BASELINE);
    }

    /**
     * Only presses are handled; repeats and releases use Canvas's empty defaults.
     */
    protected void keyPressed(int keyCode) {
        CalraRel.calraRel.setKeyCode(keyCode);
    }
}
