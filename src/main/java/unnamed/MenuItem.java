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
    private int value;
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
	 * @param mid group id
	 * @param fields field string
	 * @param msg item text
	 */
    public MenuItem(int mid, String fields, String msg)
    {
        int i;
        // Missing trailing fields leave code, value and kind at 0 and tag and args null, so later
        // tag lookups need a tag field present.
        String tmp[] = StringUtil.split(fields);
        groupId = mid;
        text = msg;

        if (tmp.length > 0)
        {
            // A non-numeric first, third or fourth field throws NumberFormatException out of the
            // constructor.
            code = Integer.parseInt(tmp[0]);
        }
        if (tmp.length > 1)
        {
            tag = "#" + tmp[1];
        }
        if (tmp.length > 2)
        {
            value = Integer.parseInt(tmp[2]);
        }
        if (tmp.length > 3)
        {
            kind = Integer.parseInt(tmp[3]);
        }
        if (tmp.length > 4)
        {
            args = new String[tmp.length - 4];
            for (i = 4; i < tmp.length; i++)
            {
                args[i - 4] = tmp[i];
            }
        }
        // Keeps the raw input so buildText can list the items, e.g. group 7, fields "3 a", text
        // "Go" gives "7 3 a :Go".
        summary = String.valueOf(mid) + " " + fields + " :" + msg;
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
	public static void clearAll(Vector m) {
		m.removeAllElements();
	}

	/**
	 * Creates an item and appends it to the given vector.
	 */
	public static MenuItem addItem(int mid, String fields, String msg, Vector items) {
		current = new MenuItem(mid, fields, msg);
		items.addElement(current);
		return current;
	}

	/**
	 * Removes all items of the given group.
	 */
	public static void removeItems(int mid, Vector items) {
		int i = 0;

		while (i < items.size()) {
			current = (MenuItem) items.elementAt(i);
			if (current.groupId == mid) {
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
	 * Replaces the leading "#...#" reference of state with the text of a kind 3 item of the group.
	 */
	public static String substituteArgs(int menuCode, String state, Vector items) {
		// Room for every kind 3 item of the group.
		String tags[] = new String[items.size()];
		String values[] = new String[items.size()];
		int j = 0;
		int i = 0;

		while (i < items.size()) {
			current = (MenuItem) items.elementAt(i);
			if ((current.groupId == menuCode) && (current.kind == 3)) {
				tags[j] = current.getArg(1);
				values[j] = current.text;
				j++;
			}
			i++;
		}

		// With no kind 3 item in the group the state comes back unchanged.
		if ((j == 0) || (values[0] == null)) {
			return state;
		}

		if (state != null) {
			state = replaceRef(state, tags, values);
		}
		return state;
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
		int t = text.indexOf("#", 1);

		if (t < 0) {
			// A state holding no second "#" becomes null, not the original text.
			return null;
		}

		String tag = text.substring(0, t + 1);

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

	private static int getCount(MenuItem ii) {
		int i;
		String c = null;
		String cmd;

		c = ii.getArg(2);
		i = ii.kind;

		if (i == 4) {
			cmd = ii.getArg(1);
			if (String.valueOf(29).equals(cmd)) {
				// For command 29 the count sits after the listed arguments; with 2 listed ones
				// argument 2 is "2" and the count is argument 6.
				c = ii.getArg(4 + StringUtil.parseInt(ii.getArg(2)));
			}
		}
		else if ((i == 5) || (i == 1)) {
			int k = ii.argCount();

			if (k >= 3) {
				c = ii.getArg(3);
			}
			else {
				// With fewer than three arguments the last one is used; with none getArg(0) gives
				// null and the count becomes 0.
				c = ii.getArg(k);
			}
		}

		if (c == null) {
			c = "0";
		}
		return StringUtil.parseInt(c);
	}

	private static int getMask(MenuItem ii) {
		int i;
		String m = "0";
		String cmd;

		i = ii.kind;

		if (i == 4) {
			cmd = ii.getArg(1);
			if (String.valueOf(29).equals(cmd)) {
				// The mask comes right after the listed arguments, one place before the count.
				m = ii.getArg(3 + StringUtil.parseInt(ii.getArg(2)));
			}
		}
		else if ((i == 5) || (i == 1)) {
			m = ii.getArg(2);
		}
		return StringUtil.parseInt(m);
	}

	private static String getKeyArg(MenuItem ii) {
		String key = ii.tag;

		if (ii.kind == 4) {
			key = ii.getArg(1);
		}
		return key;
	}

	// count followed by the listed arguments, for kind 4 items with command 29
	private static String getArgList(MenuItem ii) {
		int i;
		String mass = null;
		int k;
		String cmd;

		if (ii.kind == 4) {
			cmd = ii.getArg(1);
			if (String.valueOf(29).equals(cmd)) {
				k = StringUtil.parseInt(ii.getArg(2));

				mass = String.valueOf(k);
				for (i = 0; i < k; i++) {
					// A listed argument past the end is appended as the word "null".
					mass = mass + " " + ii.getArg(3 + i);
				}
			}
		}
		return mass;
	}

	/**
	 * Adds the items whose code matches the tag to the menu; mid -1 takes every group.
	 */
	public static void populateMenu(Canvas2 pda, int mid, String tag, Vector items, boolean glow) {
		populateFiltered(pda, mid, tag, items, glow, null);
	}

	private static void populateFiltered(Canvas2 pda, int mid, String tag, Vector items, boolean glow, String exclude[]) {
		int icon, i, m, cst;
		String expTg, keyArg;
		MenuItem ii;
		TextItem4 mii;

		try {
			expTg = stripHash(tag);	// tag may be #xxxx
			m = 0;
			for (i = 0; i < items.size(); i++) {
				ii = (MenuItem) items.elementAt(i);
				
				if (exclude != null) {
					String found = null;
					for (int z = 0; z < exclude.length; z++) {
						// Items whose first argument is in the exclude list are skipped before any
						// other check.
						if (exclude[z].equals(ii.getArg(1))) {
							found = exclude[z];
							break;
						}
					}
					if (found != null) {
						continue;
					}
				}
				
				cst = ii.kind;
				if ((cst == 3)) {	// kind 3 items only serve argument substitution
					continue;
				}
				
				if ((mid != -1) && (ii.groupId != mid)) {
					continue;
				}
				
				// Matches the item's numeric code, not its tag, against the tag given with any "#"
				// removed.
				if (expTg.equals(String.valueOf(ii.code))) {
					keyArg = getKeyArg(ii);
					cst = getCount(ii);
					icon = 0;
					
					if (ii.kind == 4) {
						// Items keyed 28 appear only when glow is set.
						if (String.valueOf(28).equals(keyArg)) {
							if (!glow) {
								continue;
							}
							icon = SkinResources.getIcon9Index();
						}
					} else if (ii.kind == 0) {
						icon = SkinResources.getIcon9Index();
					} else {
						icon = ii.value;
					}
					
					if (String.valueOf(10).equals(keyArg)) {
						icon = SkinResources.getIcon9Index();
					}
					
					if (icon == 0) {
						// An icon index of 0 is passed on as -1.
						icon = -1;
					}
					
					mii = pda.appendItem(ii.text, keyArg, icon, 4);
					mii.priority = cst;
					mii.action = ii;
				}
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Adds the group's items whose tag id passes the orbs check, prefixed with the orbit name.
	 */
	public static void populateOwned(Canvas2 pda, Vector m, int mid, int orbs[], int objMask) {
		int m2, id, kind, mv;
		int keyId, i, cst, imgId;
		String keyArg, args, id2;
		MenuItem ii;
		TextItem4 mii;

		try {

			keyArg = null;
			mv = 0;
			imgId = 0;

			for (i = 0; i < m.size(); i++) {
				ii = (MenuItem) m.elementAt(i);

				kind = ii.kind;
				if ((kind == 3)) {
					continue;
				}

				if ((ii.groupId != mid)) {
					continue;
				}

				keyId = 0;
				keyArg = getKeyArg(ii);
				id2 = ii.tag;
				id = StringUtil.parseInt(stripHash(id2));

				if (!StringUtil.matchesFilter(id, orbs, 2, -1)) {
					continue;
				}

				m2 = getMask(ii);
				// Bit 1 of the mask admits the item only when bit 1 of objMask is set too.
				if ((m2 & 1) != 0) {
					Midlet.sout("check mask == 1");
					if ((objMask & 1) == 0) {
						Midlet.sout("not ownrer");
						continue;
					}
				}

				cst = getCount(ii);

				args = null;

				if (kind == 4) {
					args = getArgList(ii);
				}
				else if (kind == 0) {
					keyId = SkinResources.getIcon9Index();
				}
				else {
					keyId = ii.value;
				}

				if (String.valueOf(10).equals(keyArg)) {
					// Key 10 always takes the getIconIndexH icon, over whatever the kind chose.
					keyId = SkinResources.getIcon9Index();
				}

				if (keyId == 0) {
					keyId = -1;
				}

				mii = pda.appendItem(PlanetScene2.getOrbitName(mid) + ": " + ii.text, keyArg, keyId, 4);
				mii.priority = cst;
				mii.description = args;
				mii.action = ii;
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Adds the group's items whose tag id passes the orbs check, keyed by their tags.
	 */
	public static void populateChecked(Canvas2 pda, Vector m, int mid, int orbs[], int objMask) {
		int flag, m2, kind, cmm;
		int keyId, i, cst;
		String keyArg;
		MenuItem ii;
		TextItem4 mii;

		try {
			for (i = 0; i < m.size(); i++) {
				ii = (MenuItem) m.elementAt(i);

				kind = ii.kind;
				if ((kind == 3)) {
					continue;
				}

				if ((ii.groupId != mid)) {
					continue;
				}

				keyArg = ii.tag;

				cmm = StringUtil.parseInt(stripHash(keyArg));
				if (!StringUtil.matchesFilter(cmm, orbs, 0, -1)) {
					continue;
				}

				keyId = ii.value;

				if (keyId == 0) {
					keyId = -1;
				}

				cst = getCount(ii);
				m2 = getMask(ii);

				// Same owner rule as in populateOwned, kept in a flag so the logging runs before
				// the skip.
				flag = 1;

				if ((m2 & 1) != 0) {
					Midlet.sout("check mask == 1 [" + ii.text + "]");
					Midlet.sout("objMask = " + objMask);
					if ((objMask & 1) == 0) {
						flag = 0;
						Midlet.sout("not ownrer");
					}
				}

				if (flag == 1) {
					mii = pda.appendItem(ii.text, keyArg, keyId, 4);
					mii.priority = cst;
					mii.action = ii;
				}
			}
		}
		catch (Exception e) {
		}
	}

	/**
	 * Joins the summaries of the group's items, one per line.
	 */
	public static String buildText(int appId, Vector m) {
		String t = "";
		MenuItem ii;
		for (int i = 0; i < m.size(); i++) {
			current = (MenuItem) m.elementAt(i);
			ii = current;
			if ((ii.groupId == appId)) {
				t = t + ii.summary + "\r\n";
			}
		}
		return t;
	}

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("eg");
    }

    public static void staticSuperCleaningRoutine() {
        current = null;
    }
}
