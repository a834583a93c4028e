/*
 * Pairs abstract font metrics and drawing, supplied by a subclass whose constructor registers
 * itself as instance, with static text utilities built on them. wrap breaks a string greedily by
 * summing charWidth per char, cutting at the latest space, vowel hyphen point or punctuation
 * before the overflow, and leaves hyphenated line indices in static fields until the next call.
 * loadFontData needs an instance and fills the char groups and mapping tables that mapChars and
 * tokenize read. filterWords masks configured word-plus-postfix matches with fwChar.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import galaxy.Midlet;
import calrarel.CalraRel;

public abstract class TextWrapper {
	/**
	 * Concatenation of all char groups, null until loadFontData runs; mapChars treats it as the
	 * set of known chars.
	 */
	public static String allChars;
	public static TextWrapper instance;
	public static String[] charGroups;
	public static int groupCount;
	
	private static int hyphenCount;
	
	/**
	 * Indices of lines from the latest wrap that end with an added hyphen, or null when there are
	 * none.
	 */
	private static int[] hyphenPositions;
	public static String sourceChars;
	private static String targetChars;
	
	private static String ligatureFrom;
	private static String ligatureTo;
	
	private static String[] fwWords;
	private static String[] fwPostfixes;
	private static String[] fwAllowed;
	private static char fwChar;
	
	public abstract int getLineHeight();

	public abstract void setColor(int color);
	
	public abstract int charWidth(char ch);
	public abstract int stringWidth(String str);
	
	public abstract int drawString(Graphics g, String s, int x, int y, int align);
	
	static {
		CalraRel.classLoaded("cq");
		sourceChars = "";
		targetChars = "";
		ligatureFrom = "";
		ligatureTo = "";
		
	}
	
	public TextWrapper() {
		instance = this;
	}
	
	public static int getHyphenCount() {
		return hyphenCount;
	}
	
	public static int[] getHyphenPositions() {
		return hyphenPositions;
	}
	
	public final String[] wrap(String str, int maxWidth, int maxLines, boolean useHyphenator) {
		return this.wrap(str, maxWidth, maxLines, -1, useHyphenator);
	}
	
	/**
	 * Returns null for null or empty text and a one-element array when all of it fits. Otherwise,
	 * e.g. "hello world" overflowing at 'r' with its last space at 5, "hello" is emitted, the cut
	 * moves past the space to 6, and "world" is trimmed and rescanned from 0. A maxLines above 0
	 * caps the line count.
	 */
	public final String[] wrap(String text, int maxWidth, int maxLines, int maxHyphenation, boolean useHyphenator) {
		String[] lines = null;
		TextWrapper.hyphenCount = 0;
		TextWrapper.hyphenPositions = null;
		if (text == null) {
			return null;
		}
		int textLength;
		if ((textLength = text.length()) == 0) {
			return null;
		}
		if (this.stringWidth(text) <= maxWidth) {
			lines = new String[1];
			lines[0] = text;
			return lines;
		}
		Vector lineVec = new Vector();
		Vector hyLines = new Vector();
		int lastBreakPos = 0;
		int itemWidth = 0;
		// break kind: 1 space, 2 hyphen point, 3 punctuation, 0 forced
		int lastBreakType = -1;
		int hyphenPos = 0;
		int pos = 0;		
		String lastBreakText = null;
		int hyphenCharWidth = 0;
		if (useHyphenator) {  
			// When hyphenating, a hyphen's width is reserved so a hyphen point is taken only if the
			// added "-" still fits.
			hyphenCharWidth = this.charWidth('-');
		}
		do {
			if (textLength <= 0) {
				break;
			}
			char ch;
			if ((ch = text.charAt(pos)) == ' ') {
				lastBreakPos = pos;
				lastBreakType = 1;
			}
			itemWidth += this.charWidth(ch);
			if ((itemWidth < maxWidth)) {
				// A hyphen point is tested only while the reserved hyphen still fits, and it
				// replaces any earlier space as the latest candidate.
				if ((itemWidth + hyphenCharWidth > maxWidth) || ((hyphenPos = findHyphenPoint(text, pos, lastBreakPos)) < 0)) {
					pos++;
				} else {
					lastBreakPos = hyphenPos;
					lastBreakType = 2;
					pos++;
				}
			} else {
				// On overflow, walks the punctuation breaks after the latest candidate and keeps
				// the last one before pos, which then wins as type 3.
				int index = lastBreakPos;
				int lastBreak;
				do {
					lastBreak = index;
				} while ((index = findBreak(text, index + 1)) >= 0 && index < pos);
				if (lastBreak != lastBreakPos) {
					lastBreakPos = lastBreak;
					lastBreakType = 3;
				}
				// With no candidate, or maxHyphenation of 0, the line is cut hard at the overflow char.
				if (lastBreakPos == 0 || maxHyphenation == 0) {
					lastBreakPos = pos;
					lastBreakType = 0;
				}
				// Hyphen and punctuation breaks keep their own char at the end of the line, while
				// a space break is stepped over below so it starts neither line.
				if (lastBreakType == 2 || lastBreakType == 3) {
					lastBreakPos++;
				}
				lastBreakText = text.substring(0, lastBreakPos);
				if ((lastBreakType == 2) && (useHyphenator)) {
					lastBreakText = lastBreakText + "-";
					TextWrapper.hyphenCount++;
					// Stores this line's index, not its text, as a string, which is parsed back
					// into hyphenPositions at the end.
					hyLines.addElement("" + lineVec.size());
				}
				lineVec.addElement(lastBreakText);
				if (lastBreakType == 1) {
					lastBreakPos++;
					hyphenCount--;
				}
				text = text.substring(lastBreakPos);
				text = StringUtil.trimLeading(text);
				lastBreakPos = 0;
				textLength = text.length();
				pos = 0;
				lastBreakType = -1;
				itemWidth = 0;
				if (this.stringWidth(text) <= maxWidth) {
					lineVec.addElement(text);
					break;
				} 
				if (maxLines > 0) {
					if (lineVec.size() >= maxLines) {
						break;
					}
				}
			}			
		} while (true);
		lines = new String[lineVec.size()];
		lineVec.copyInto(lines);
		if (!hyLines.isEmpty()) {
			TextWrapper.hyphenPositions = new int[hyLines.size()];
			for (int i = 0; i < TextWrapper.hyphenPositions.length; i++) {
				TextWrapper.hyphenPositions[i] = StringUtil.parseInt((String) hyLines.elementAt(i));
			}
		}
		return lines;
	}
	

	/**
	 * Accepts a vowel at pos after a non-vowel, at least 2 chars after prev, with the next
	 * punctuation and space both more than 2 chars ahead. For "banana", pos 3 qualifies: 'n'
	 * precedes it, 3-0 is at least 2, and with neither found both distances are 6-3=3. Index 0 is
	 * never read as prevChar, so pos 0 and 1 never qualify.
	 */
	private static int findHyphenPoint(String str, int pos, int prev) {
		int currentChar = str.charAt(pos);
		int prevChar = 0;
		if (pos - 1 > 0) {
			prevChar = str.charAt(pos - 1);
		}
		int length = str.length();
		if ((("АаЕеЁёИиОоУуЫыЭэЮюЯяAaEeIiOoUuYy".indexOf(currentChar) >= 0)) && (prevChar != 0) 
				&& (!("АаЕеЁёИиОоУуЫыЭэЮюЯяAaEeIiOoUuYy".indexOf(prevChar) >= 0)) && (pos - prev >= 2)) {
			int nextPunct = findBreak(str, pos);
			int nextSpace = str.indexOf(" ", pos + 1);
			if (nextPunct < 0) {
				nextPunct = length;
			}
			if (nextSpace < 0) {
				nextSpace = length;
			}
			if ((nextPunct - pos > 2) && (nextSpace - pos > 2)) {
				return pos;
			} 
		}
		return -1;
	}
	
	/**
	 * Returns the smallest index at or after pos holding any listed symbol, or -1 if none occurs;
	 * e.g. "ab,c.d" from 0 gives 2.
	 */
	public static int findBreak(String s, int pos) {
		String symbols = ",.;:-!?+=_~*/\\()[]{}@#$%^&";
		int minimum = 1000000;
		for (int i = 0; i < symbols.length(); i++) {
			int found;
			if (((found = s.indexOf(symbols.charAt(i), pos)) >= 0) && (found < minimum)) {
				minimum = found;
			}
		}
		if (minimum == 1000000) {
			minimum = -1;
		}
		return minimum;
	}
	

	public static String normalize(String text) {
		return mapChars(text, false);
	}

	/**
	 * A char found in sourceChars becomes the char at the same index in targetChars, en and em
	 * dashes become '-', and any other char missing from allChars becomes a space, so allChars
	 * must be loaded first.
	 */
	public static String mapChars(String str, boolean yieldOften) {
		if (str == null) {
			return null;
		}
		int length;
		if ((length = str.length()) == 0) {
			return "";
		}
		StringBuffer out = new StringBuffer();
		int i = 0;
		int k;
		char ch;
		do {
			if (i >= length) {
				break;
			}
			if ((k = TextWrapper.sourceChars.indexOf(ch = str.charAt(i))) >= 0) {
				ch = TextWrapper.targetChars.charAt(k);
			} else if ((ch != '\u2013') && (ch != '\u2014')) {
				if (TextWrapper.allChars.indexOf(ch) < 0) {
					ch = ' ';
				}
			} else {
				ch = '-';
			}
			out.append(ch);
			// With yieldOften set, yields the CPU every 50 chars so long strings do not block other
			// work.
			if ((yieldOften) && (i % 50 == 0)) {
				Platform.yieldThread();
			}
			i++;
		} while (true);
		return out.toString();
	}
	

	/**
	 * A null words argument turns filterWords into a no-op; the other arguments must then be
	 * non-null.
	 */
	public static void setFwRules(String words, String postfixes, String allowed, char fwChar) {	    
		if (words == null) {
			fwWords = null;
			return;
		}
		String trimmedWords = words.trim();
		String trimmedPostfixes = postfixes.trim();
		String trimmedAllowed = allowed.trim();
		TextWrapper.fwWords = StringUtil.split(trimmedWords);
		TextWrapper.fwPostfixes = StringUtil.split(trimmedPostfixes);
		TextWrapper.fwAllowed = StringUtil.split(trimmedAllowed);
		TextWrapper.fwChar = fwChar;
		Midlet.sout("FW words = " + trimmedWords);
		Midlet.sout("FW postfixes = " + trimmedPostfixes);
		Midlet.sout("FW allowed = " + trimmedAllowed);
		Midlet.sout("FW char = " + fwChar);
	}
	

	/**
	 * Lowercases str, drops spaces, applies the ligature map and keeps only chars found in a char
	 * group other than 4, 5 and 8. Each kept char becomes a CharNode with its loop index, linked
	 * after the previous one; filterWords reads the chain through CharNode.getHead.
	 */
	public static String tokenize(String str) {
		StringBuffer out = new StringBuffer();
		String lowercase = str.toLowerCase();
		int length = str.length();
		CharNode last = null;
		CharNode.reset();
		for (int i = 0; i < length; i++) {
			char ch;
			if ((ch = lowercase.charAt(i)) != ' ') {
				int j;
				if ((j = TextWrapper.ligatureFrom.indexOf(ch)) >= 0) {
					ch = TextWrapper.ligatureTo.charAt(j);
				}
				for (j = 0; j < TextWrapper.groupCount; j++) {
					if (((j == 4) || (j == 5) || (j == 8)) || (TextWrapper.charGroups[j].indexOf(ch) < 0)) {
						continue;
					}
					out.append(ch);
					CharNode cur = new CharNode(ch, i);
					if (last != null) {
						last.setNext(cur);
					}
					last = cur;
					break;
				}
			}
		}
		return out.toString();
	}

	/**
	 * Returns the end node of the first fwAllowed pattern that CharNode.findMatch matches from
	 * start, or null.
	 */
	public static CharNode matchAllowed(CharNode start) {
		CharNode result = null;
		for (int i = 0; i < TextWrapper.fwAllowed.length; i++) {
			if ((result = CharNode.findMatch(start, TextWrapper.fwAllowed[i])) != null) {
				return result;
			}			
		}
		return null;
	}

	/**
	 * An allowed match is skipped whole; otherwise each word is tried with every postfix, and the
	 * first match copies the pending source text, then writes one fwChar per matched char when
	 * fwChar is above 0. E.g. a match over positions 4 to 7 with textOutPos 0 copies chars 0-3,
	 * appends 4 fwChars and moves textOutPos to 8.
	 */
	public static String filterWords(String str) {
		if (fwWords == null) {
			return str;
		}
		StringBuffer out = new StringBuffer();
		tokenize(str);
		int textOutPos = 0;
		CharNode node = CharNode.getHead();
		while (node != null) {
			int quit = 0;
			CharNode allowedEnd;
			if ((allowedEnd = matchAllowed(node)) != null) {
				node = allowedEnd;
				Midlet.sout("char1 = " + node.ch);
				node = node.next;
				continue;
			}
			for (int n = 0; n < TextWrapper.fwWords.length; n++) {
				int k = 0;
				while (k < TextWrapper.fwPostfixes.length) {
					CharNode matchEnd;
					if ((matchEnd = CharNode.findMatch(node, TextWrapper.fwWords[n] + TextWrapper.fwPostfixes[k])) == null) {
						k++;
						continue;
					}
					int startPos = node.pos;
					out.append(str.substring(textOutPos, startPos));
					// Source text between matches is copied through, and the matched range is
					// consumed up to matchEnd's index.
					textOutPos = matchEnd.pos + 1;
					if (fwChar > 0) {
						StringUtil.appendChars(out, TextWrapper.fwChar, textOutPos - startPos);
					}
					node = matchEnd;
					quit = 1;
					break;
				}
				if (quit == 1) {
					Midlet.sout("break");
					break;
				}
			}
			node = node.next;
		}
		int length;
		// Source text after the last match is copied as is, and an empty out falls back to str
		// unchanged.
		if (0 < str.length() && (length = str.length()) > textOutPos) {
			out.append(str.substring(textOutPos, length));
		}
		if (out.length() > 0) {
			return out.toString();
		}
		return str;
	}

	/**
	 * Reads the resource only while allChars is null. It skips an int, reads a group count, that
	 * many groups concatenated into allChars, then the source, target, ligature-from and
	 * ligature-to strings; read errors are swallowed, leaving the fields as far as they were read.
	 */
	public static int loadFontData() {
		if (allChars != null) {
			return allChars.length();
		}	
		InputStream is = CalraRel.getResourceAsStream(TextWrapper.instance.getClass(), "/res/fonts/f", "cq");
		DataInputStream dis = new DataInputStream(is);
		try {
			dis.readInt();
			TextWrapper.groupCount = StringUtil.parseInt(StringUtil.readString(dis));
			charGroups = new String[TextWrapper.groupCount];
			TextWrapper.allChars = "";
			for (int i = 0; i < TextWrapper.groupCount; i++) {
				String group;
				TextWrapper.allChars = (TextWrapper.allChars +  (group = StringUtil.readString(dis)));
				charGroups[i] = group;
			}
			TextWrapper.sourceChars = StringUtil.readString(dis);
			TextWrapper.targetChars = StringUtil.readString(dis);
			TextWrapper.ligatureFrom = StringUtil.readString(dis);
			TextWrapper.ligatureTo = StringUtil.readString(dis);
		} catch (Exception ex) {
		}
		try {
			dis.close();
			is.close();
		} catch (IOException exception) {
			;
		}
		return TextWrapper.allChars.length();
	}

	/**
	 * Repeats the static initializer, restoring empty mapping strings.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("cq");
		sourceChars = "";
		targetChars = "";
		ligatureFrom = "";
		ligatureTo = "";
	}

	/**
	 * After this, mapChars and tokenize need the mapping strings set again by loadFontData or
	 * staticClinitSuperClone.
	 */
	public static void staticSuperCleaningRoutine() {
		TextWrapper.allChars = null;
		TextWrapper.instance = null;
		TextWrapper.charGroups = null;
		TextWrapper.groupCount = 0;
		TextWrapper.sourceChars = null;
		TextWrapper.targetChars = null;
		TextWrapper.hyphenCount = 0;
		TextWrapper.hyphenPositions = null;
		TextWrapper.ligatureFrom = null;
		TextWrapper.ligatureTo = null;
		TextWrapper.fwWords = null;
		TextWrapper.fwPostfixes = null;
		TextWrapper.fwAllowed = null;
		TextWrapper.fwChar = '\000';
	}

}
