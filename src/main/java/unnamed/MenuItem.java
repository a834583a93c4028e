package unnamed;

import java.util.Vector;

import galaxy.Midlet;
import calrarel.CalraRel;

/**
 * One entry of a menu description, with helpers working on vectors of entries.
 */
public final class MenuItem
{
    // id of the group this item belongs to
    public int groupId;
    private int code;
    // Tag for this item, with a leading "#".
    public String tag;
    // Icon index of this item.
    private int iconId;
    // Kind of this item.
    public int kind;
    // Text shown for this item.
    public String text;
    // Fields after the fourth one
    private String[] args;
    private String summary;
    // Last item handled by the static helpers.
    private static MenuItem current;

    static {
        CalraRel.classLoaded("eg");
    }

	/**
	 * Creates an item from its space separated fields.
	 *
	 * @param groupId group id
	 * @param fields field string
	 * @param msg item text
	 */
    public MenuItem(int groupId, String fields, String msg)
    {
        int i;
        // Missing trailing fields leave code, iconId and kind at 0 and tag and args null, so later
        // tag lookups need a tag field present.
        String parts[] = StringUtil.split(fields);
        this.groupId = groupId;
        text = msg;

        if (parts.length > 0)
        {
            // A non-numeric first, third or fourth field throws NumberFormatException out of the
            // constructor.
            code = Integer.parseInt(parts[0]);
        }
        if (parts.length > 1)
        {
            tag = "#" + parts[1];
        }
        if (parts.length > 2)
        {
            iconId = Integer.parseInt(parts[2]);
        }
        if (parts.length > 3)
        {
            kind = Integer.parseInt(parts[3]);
        }
        if (parts.length > 4)
        {
            args = new String[parts.length - 4];
            for (i = 4; i < parts.length; i++)
            {
                args[i - 4] = parts[i];
            }
        }
        // Keeps the raw input so buildText can list the items, e.g. group 7, fields "3 a", text
        // "Go" gives "7 3 a :Go".
        summary = String.valueOf(groupId) + " " + fields + " :" + msg;
    }

	// argument numbers start at 1
	public final String getArg(int i) {
		// Shifts to a zero based index, so getArg(1) is the fifth field and getArg(0) is always
		// null.
		i--;
		return ((args == null) || (i < 0) || (i >= args.length)) ? null : args[i];
	}

	private int argCount() {
		// Counts the fields after the fourth; 0 when the field string had four or fewer.
		return (args == null) ? 0 : args.length;
	}

	public final String getTagName() {
		return stripHash(tag);
	}

	// --------------------- Setup Methods -------------------------------------------------------
	/**
	 * Removes all items.
	 */
	public static void clearAll(Vector items) {
		items.removeAllElements();
	}

	/**
	 * Creates an item and appends it to the given vector.
	 */
	public static MenuItem addItem(int groupId, String fields, String msg, Vector items) {
		current = new MenuItem(groupId, fields, msg);
		items.addElement(current);
		return current;
	}

	/**
	 * Removes all items of the given group.
	 */
	public static void removeItems(int groupId, Vector items) {
		int i = 0;

		while (i < items.size()) {
			current = (MenuItem) items.elementAt(i);
			if (current.groupId == groupId) {
				Midlet.sout("remove item = " + current.text);
				items.removeElementAt(i);
				// Steps back after a removal because the next element has shifted into index i.
				i--;
			}
			i++;
		}
	}

	private static MenuItem findByTag(String tag, Vector items) {
		int i = 0;

		while (i < items.size()) {
			current = (MenuItem) items.elementAt(i);

			// An item built with fewer than two fields has no tag and matches none.
			if (tag.equals(current.tag))
			{
				return current;
			}
			i++;
		}
		return null;
	}

	// --------------------- Getters ---------------------------------------------------------

	/**
	 * Returns the text of the item with the given tag, or null.
	 */
	public static String getTextByTag(String tag, Vector items) {
		MenuItem item = findByTag(tag, items);
		return (item == null) ? null : item.text;
	}

// search for arguments and substitute values

	/**
	 * Replaces the leading "#...#" reference of text with the text of a kind 3 item of the group.
	 */
	public static String substituteArgs(int groupId, String text, Vector items) {
		// Room for every kind 3 item of the group.
		String tags[] = new String[items.size()];
		String values[] = new String[items.size()];
		int j = 0;
		int i = 0;

		while (i < items.size()) {
			current = (MenuItem) items.elementAt(i);
			if ((current.groupId == groupId) && (current.kind == 3)) {
				tags[j] = current.getArg(1);
				values[j] = current.text;
				j++;
			}
			i++;
		}

		// With no kind 3 item in the group the text comes back unchanged.
		if ((j == 0) || (values[0] == null)) {
			return text;
		}

		if (text != null) {
			text = replaceRef(text, tags, values);
		}
		return text;
	}
    
	/**
	 * Adds a base 63 weighted sum of the first length characters of Platform.hashSource.
	 */
	public static long computeHash(long sum, int length, long mult) {
		// Reads from the last character back, so character length-1 gets weight mult, the one
		// before it 63*mult, and so on; each term also adds hashBase and counts an unknown
		// character as 0.
		int i = length - 1;

		while (i >= 0) {
			sum = sum + (mult * (StringUtil.alphabet.indexOf(Platform.hashSource.charAt(i)) + 1) + Platform.hashBase);
			mult *= 63;
			i--;
		}
		return sum;
	}

	private static String replaceRef(String text, String tags[], String values[]) {
		int i;
		// The search starts at index 1 so a leading "#" does not end the reference; for "#ab#rest"
		// the reference is "#ab#".
		int pos = text.indexOf("#", 1);

		if (pos < 0) {
			// A state holding no second "#" becomes null, not the original text.
			return null;
		}

		String tag = text.substring(0, pos + 1);

		i = 0;
		// Stops at the first empty slot, since slots are filled from index 0 upward.
		while ((i < values.length) && (tags[i] != null)) {
			if (tags[i].equals(tag)) {
				// Only the reference is swapped; for "#ab#rest" with value "X" the result is
				// "Xrest".
				return values[i] + text.substring(tag.length());
			}
			i++;
		}
		return text;
	}

	/**
	 * Removes a leading "#"; no tag stays null.
	 */
	public static String stripHash(String tag) {
		return ((tag == null) || !tag.startsWith("#")) ? tag : tag.substring("#".length());
	}

	/**
	 * Adds a leading "#" if missing.
	 */
	public static String addHash(String tag) {
		return tag.startsWith("#") ? tag : "#" + tag;
	}

	/**
	 * Tells whether the tag starts with "#".
	 */
	public static boolean isHashed(String tag) {
		return tag.startsWith("#");
	}

	private static int getCount(MenuItem item) {
		int kind;
		String value = null;
		String cmd;

		value = item.getArg(2);
		kind = item.kind;

		if (kind == 4) {
			cmd = item.getArg(1);
			if (String.valueOf(29).equals(cmd)) {
				// For command 29 the count sits after the listed arguments; with 2 listed ones
				// argument 2 is "2" and the count is argument 6.
				value = item.getArg(4 + StringUtil.parseInt(item.getArg(2)));
			}
		}
		else if ((kind == 5) || (kind == 1)) {
			int count = item.argCount();

			if (count >= 3) {
				value = item.getArg(3);
			}
			else {
				// With fewer than three arguments the last one is used; with none getArg(0) gives
				// null and the count becomes 0.
				value = item.getArg(count);
			}
		}

		if (value == null) {
			value = "0";
		}
		return StringUtil.parseInt(value);
	}

	private static int getMask(MenuItem item) {
		int kind;
		String mask = "0";
		String cmd;

		kind = item.kind;

		if (kind == 4) {
			cmd = item.getArg(1);
			if (String.valueOf(29).equals(cmd)) {
				// The mask comes right after the listed arguments, one place before the count.
				mask = item.getArg(3 + StringUtil.parseInt(item.getArg(2)));
			}
		}
		else if ((kind == 5) || (kind == 1)) {
			mask = item.getArg(2);
		}
		return StringUtil.parseInt(mask);
	}

	private static String getKeyArg(MenuItem item) {
		String key = item.tag;

		if (item.kind == 4) {
			key = item.getArg(1);
		}
		return key;
	}

	// count followed by the listed arguments, for kind 4 items with command 29
	private static String getArgList(MenuItem item) {
		int i;
		String list = null;
		int count;
		String cmd;

		if (item.kind == 4) {
			cmd = item.getArg(1);
			if (String.valueOf(29).equals(cmd)) {
				count = StringUtil.parseInt(item.getArg(2));

				list = String.valueOf(count);
				for (i = 0; i < count; i++) {
					// A listed argument past the end is appended as the word "null".
					list = list + " " + item.getArg(3 + i);
				}
			}
		}
		return list;
	}

	/**
	 * Adds the items whose code matches the tag to the menu; groupId -1 takes every group.
	 */
	public static void populateMenu(Canvas2 menu, int groupId, String tag, Vector items, boolean includeAll) {
		populateFiltered(menu, groupId, tag, items, includeAll, null);
	}

	private static void populateFiltered(Canvas2 menu, int groupId, String tag, Vector items, boolean includeAll, String exclude[]) {
		int icon, i, sortVal;
		String filterKey, keyArg;
		MenuItem item;
		TextItem4 entry;

		try {
			filterKey = stripHash(tag);	// tag may be #xxxx
			for (i = 0; i < items.size(); i++) {
				item = (MenuItem) items.elementAt(i);
				
				if (exclude != null) {
					String found = null;
					for (int z = 0; z < exclude.length; z++) {
						// Items whose first argument is in the exclude list are skipped before any
						// other check.
						if (exclude[z].equals(item.getArg(1))) {
							found = exclude[z];
							break;
						}
					}
					if (found != null) {
						continue;
					}
				}
				
				if ((item.kind == 3)) {	// kind 3 items only serve argument substitution
					continue;
				}
				
				if ((groupId != -1) && (item.groupId != groupId)) {
					continue;
				}
				
				// Matches the item's numeric code, not its tag, against the tag given with any "#"
				// removed.
				if (filterKey.equals(String.valueOf(item.code))) {
					keyArg = getKeyArg(item);
					sortVal = getCount(item);
					icon = 0;
					
					if (item.kind == 4) {
						// Items keyed 28 appear only when includeAll is set.
						if (String.valueOf(28).equals(keyArg)) {
							if (!includeAll) {
								continue;
							}
							icon = SkinResources.getItemIconIndex();
						}
					} else if (item.kind == 0) {
						icon = SkinResources.getItemIconIndex();
					} else {
						icon = item.iconId;
					}
					
					if (String.valueOf(10).equals(keyArg)) {
						icon = SkinResources.getItemIconIndex();
					}
					
					if (icon == 0) {
						// An icon index of 0 is passed on as -1.
						icon = -1;
					}
					
					entry = menu.appendItem(item.text, keyArg, icon, 4);
					entry.priority = sortVal;
					entry.action = item;
				}
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Adds the group's items whose tag id passes the allowed check, prefixed with the orbit name.
	 */
	public static void populateOwned(Canvas2 menu, Vector items, int groupId, int allowed[], int objMask) {
		int entityMask, keyCode, kind;
		int icon, i, sortVal;
		String keyArg, args;
		MenuItem item;
		TextItem4 entry;

		try {

			keyArg = null;

			for (i = 0; i < items.size(); i++) {
				item = (MenuItem) items.elementAt(i);

				kind = item.kind;
				if ((kind == 3)) {
					continue;
				}

				if ((item.groupId != groupId)) {
					continue;
				}

				icon = 0;
				keyArg = getKeyArg(item);
				keyCode = StringUtil.parseInt(stripHash(item.tag));

				if (!StringUtil.matchesFilter(keyCode, allowed, 2, -1)) {
					continue;
				}

				entityMask = getMask(item);
				// Bit 1 of the mask admits the item only when bit 1 of objMask is set too.
				if ((entityMask & 1) != 0) {
					Midlet.sout("check mask == 1");
					if ((objMask & 1) == 0) {
						Midlet.sout("not ownrer");
						continue;
					}
				}

				sortVal = getCount(item);

				args = null;

				if (kind == 4) {
					args = getArgList(item);
				}
				else if (kind == 0) {
					icon = SkinResources.getItemIconIndex();
				}
				else {
					icon = item.iconId;
				}

				if (String.valueOf(10).equals(keyArg)) {
					// Key 10 always takes the getItemIconIndex icon, over whatever the kind chose.
					icon = SkinResources.getItemIconIndex();
				}

				if (icon == 0) {
					icon = -1;
				}

				entry = menu.appendItem(PlanetScene2.getOrbitName(groupId) + ": " + item.text, keyArg, icon, 4);
				entry.priority = sortVal;
				entry.description = args;
				entry.action = item;
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Adds the group's items whose tag id passes the allowed check, keyed by their tags.
	 */
	public static void populateChecked(Canvas2 menu, Vector items, int groupId, int allowed[], int objMask) {
		int valid, entityMask, kind, keyCode;
		int icon, i, sortVal;
		String keyArg;
		MenuItem item;
		TextItem4 entry;

		try {
			for (i = 0; i < items.size(); i++) {
				item = (MenuItem) items.elementAt(i);

				kind = item.kind;
				if ((kind == 3)) {
					continue;
				}

				if ((item.groupId != groupId)) {
					continue;
				}

				keyArg = item.tag;

				keyCode = StringUtil.parseInt(stripHash(keyArg));
				if (!StringUtil.matchesFilter(keyCode, allowed, 0, -1)) {
					continue;
				}

				icon = item.iconId;

				if (icon == 0) {
					icon = -1;
				}

				sortVal = getCount(item);
				entityMask = getMask(item);

				// Same owner rule as in populateOwned, kept in a flag so the logging runs before
				// the skip.
				valid = 1;

				if ((entityMask & 1) != 0) {
					Midlet.sout("check mask == 1 [" + item.text + "]");
					Midlet.sout("objMask = " + objMask);
					if ((objMask & 1) == 0) {
						valid = 0;
						Midlet.sout("not ownrer");
					}
				}

				if (valid == 1) {
					entry = menu.appendItem(item.text, keyArg, icon, 4);
					entry.priority = sortVal;
					entry.action = item;
				}
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Joins the summaries of the group's items, one per line.
	 */
	public static String buildText(int groupId, Vector items) {
		String text = "";
		MenuItem item;
		for (int i = 0; i < items.size(); i++) {
			current = (MenuItem) items.elementAt(i);
			item = current;
			if ((item.groupId == groupId)) {
				text = text + item.summary + "\r\n";
			}
		}
		return text;
	}

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("eg");
    }

    public static void staticSuperCleaningRoutine() {
        current = null;
    }
}
