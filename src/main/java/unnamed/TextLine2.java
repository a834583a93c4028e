/*
 * Builds one row of caption items from left to right: each text or glyph is placed at the x offset
 * equal to the width already used, that offset then grows by the item's width, and the row height
 * tracks the tallest item. getText joins the item texts back into plain text. The static lastItem
 * is shared by all rows and is set to null after each loop.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class TextLine2 {
	private Vector items;
	private int width;
	private int usedWidth;
	private int maxHeight;
	private static CaptionItem lastItem;
	public int rowColor;
	public int messageNumber;
	public boolean trailingHyphen;
	public int senderId;
	public String senderName;
	
	static  {
		CalraRel.classLoaded("cp");
	}
	
	/**
	 * The first argument is stored as messageNumber, and rowColor is only stored.
	 */
	public TextLine2(int top, int width, int rowColor) {
		this.messageNumber = top;
		this.width = width;
		this.rowColor = rowColor;
		this.items = new Vector();
	}
	
	public final CaptionItem addItem(String text, int font, int width) {
		return this.addItem(text, font, width, -1);
	}
	
	/**
	 * The width argument is taken as given, not measured, so it alone advances usedWidth. A
	 * decorMode of -1 is what the three-argument overload passes.
	 */
	public final CaptionItem addItem(String text, int font, int width, int decorMode) {
		TextLine2.lastItem = new CaptionItem(text, font, this.usedWidth);
		TextLine2.lastItem.decorMode = decorMode;
		this.items.addElement(TextLine2.lastItem);
		this.usedWidth += width;
		this.maxHeight = Math.max(this.maxHeight, TextRenderer.getLineHeight(font));
		return TextLine2.lastItem;
	}
	
	/**
	 * A null glyph adds nothing and returns null; otherwise the glyph's own getWidth2 and
	 * getHeight size its slot.
	 */
	public final CaptionItem addGlyph(Element glyph, String text) {
		if (glyph == null) {
			return null;
		}
		TextLine2.lastItem = new CaptionItem(glyph, text, this.usedWidth);
		this.items.addElement(TextLine2.lastItem);
		this.usedWidth += glyph.getWidth2();
		this.maxHeight = Math.max(this.maxHeight, glyph.getHeight());
		return TextLine2.lastItem;
	}
	
	/**
	 * Every item gets top plus half the tallest item height as its vertical reference, while the
	 * highlighted variant below passes top unchanged.
	 */
	public final void paint(Graphics g, int left, int top) {
		int size = this.items.size();
		int i = 0;
		do {
			if (i < size) {
				CaptionItem item = (CaptionItem) this.items.elementAt(i);
				TextLine2.lastItem = item;
				item.paint(g, left, top + this.maxHeight / 2);
				i++;
			} else {
				break;
			}
		} while (true);
		TextLine2.lastItem = null;
	}
	
	public final void paint(Graphics g, int left, int top, boolean filled, int color) {
		int j = 0;
		do {
			if (j < this.items.size()) {
				TextLine2.lastItem = (CaptionItem) this.items.elementAt(j);
				TextLine2.lastItem.paintHighlighted(g, left, top, filled, color);
				j++;
			} else {
				break;
			}
		} while (true);
		TextLine2.lastItem = null;
	}
	
	/**
	 * Goes negative once items have been added past the row width, since the add methods do not
	 * check it.
	 */
	public final int remainingWidth() {
		return this.width - this.usedWidth;
	}
	
	public final String getText() {
		if (this.items.isEmpty()) {
			return "";
		}
		String text = "";
		int size = this.items.size();
		int i = 0;
		do {
			String s;
			if (i < size) {
				TextLine2.lastItem = (CaptionItem) this.items.elementAt(i);
				s = TextLine2.lastItem.text;
				// A first item of at least 8 chars with '(' at index 0 and ')' at index 6 loses
				// its first 8 chars, e.g. "(12:34) hi" becomes "hi".
				if (i == 0 && s.length() >= 8 && s.charAt(0) == '(' && s.charAt(6) == ')') {
					s = s.substring(8);
				}
				text = text + s;
				i++;
			} else {
				break;
			}
		} while (true);
		TextLine2.lastItem = null;
		String s = text;
		// With trailingHyphen set, the last char of the joined text is removed.
		if (this.trailingHyphen) {
			s = text.substring(0, text.length() - 1);
		}
		return s;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("cp");
	}

	public static void staticSuperCleaningRoutine() {
		TextLine2.lastItem = null;
	}
	
}
