/*
 * Holds one parsed tag: its name, text, attributes and child elements. Static tables list every
 * tag name recognised and the names that may contain other elements, and isKnownTag and
 * isContainerTag search them one entry at a time.
 */
package unnamed;

import java.util.Hashtable;

import calrarel.CalraRel;

public final class HtmlElement
{

	public final String tagName;
	public String text;
	private Hashtable attributes;
	public HtmlElement[] children;
	private static String[] knownTags;
	private static String[] containerTags;

	static
	{
		CalraRel.classLoaded("s");
		knownTags = new String[]
		{
			"scrollbox", "pers", "hr", "space", "portal", "p", "hlink", "a", "table", "tr", "td", "body",
			"br", "select", "option", "input", "img", "chbox", "rait", "refresh"
		};
		containerTags = new String[]
		{
			"body", "table", "tr", "td", "select", "scrollbox"
		};
	}

	public HtmlElement(String tagName)
	{
		this.tagName = tagName;
		this.attributes = new Hashtable();
	}

	public static boolean isKnownTag(String name)
	{
		boolean result;
		if (name == null)
		{
			result = false;
		}
		else if (!name.equals("br/") && !name.equals("br;"))
		{
			int i;
			for (i = 0; i < knownTags.length; ++i)
			{
				if (name.equals(knownTags[i]))
				{
					break;
				}
			}

			// The loop stops at the first match, so the index reaches the table length only when
			// no name matched.
			result = i != knownTags.length;
		}
		else
		{
			result = true;
		}

		return result;
	}

	public static boolean isContainerTag(String name)
	{
		if (name == null)
		{
			return false;
		}
		int i;
		for (i = 0; i < containerTags.length; ++i)
		{
			if (name.equals(containerTags[i]))
			{
				break;
			}
		}

		return i != containerTags.length;
	}

	/**
	 * Hashtable rejects a null key or value with NullPointerException, so both must be set;
	 * setting a key again replaces its earlier value.
	 */
	public final void setAttribute(String key, String value)
	{
		this.attributes.put(key, value);
	}

	public final String getAttribute(String key)
	{
		// Returns null when the attribute was never set.
		return (String) this.attributes.get(key);
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("s");
		knownTags = new String[]
		{
			"scrollbox", "pers", "hr", "space", "portal", "p", "hlink", "a", "table", "tr", "td", "body",
			"br", "select", "option", "input", "img", "chbox", "rait", "refresh"
		};
		containerTags = new String[]
		{
			"body", "table", "tr", "td", "select", "scrollbox"
		};
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
