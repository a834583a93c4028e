/*
 * Parses one record of the form "type header :value" into a numeric code, a key with a leading
 * '#', an icon id, a kind and any trailing args, and keeps such records in a Vector that the
 * caller owns. Static helpers add records, remove them by group, look them up by key and rebuild a
 * group's text. fillList, fillByType and fillByMask copy matching records into an ItemList and
 * skip kind-3 records, which applyOverrides uses instead to replace a text prefix. Private readers
 * choose the sort priority and mask from different arg positions depending on kind. Every scan
 * overwrites the shared static lastItem.
 */
package unnamed;

import galaxy.Midlet;

import java.util.Vector;

import calrarel.CalraRel;

public final class ItemRecord {
	public int groupId;
	private int code;
	public String hashedKey;
	private int iconId;
	public int kind;
	public String text;
	private String[] args;
	private String line;
	private static ItemRecord lastItem =null;

	static { CalraRel.classLoaded("o"); }
	/**
	 * Header is split into fields: code, key (stored with a leading '#'), icon id, kind, then any
	 * remaining fields as 1-based args.
	 */
	public ItemRecord(int type, String header, String value) {
		// Fields that are missing leave code, iconId and kind at 0 and hashedKey and args null. A
		// non-numeric first, third or fourth field makes Integer.parseInt throw out of the
		// constructor. Example: the pieces ["5","abc","7","3","x"] give code 5, key "#abc", icon
		// 7, kind 3 and args {"x"}.
		String[] items = StringUtil.split(header);

		groupId = type;
		text = value;

		if (items.length > 0) code = Integer.parseInt(items[0]);
		if (items.length > 1) hashedKey = "#" + items[1];
		if (items.length > 2) iconId = Integer.parseInt(items[2]);
		if (items.length > 3) kind = Integer.parseInt(items[3]);
		if (items.length > 4) {
			args = new String[items.length - 4];
			for (int i = 4; i < items.length; i++)
				args[i - 4] = items[i];
		}

		// Keeps the record in its input form for buildText; type 2, header "5 abc" and value "hi"
		// give "2 5 abc :hi".
		line = String.valueOf(type) + ' ' + header + " :" + value;
	}

	/**
	 * Position 1 maps to the fifth header field. The result is null for 0, for negative positions,
	 * past the end, or when the header had four or fewer fields.
	 */
	public final String getArg(int position) {
		position--;
		if (args == null) return null;
		if (position < 0) return null;
		if (position >= args.length) return null;
		return args[position];
	}

	private int getArgCount() {
		if (args == null) return 0;
		return args.length;
	}

	/**
	 * Null when the header had no second field.
	 */
	public final String getResolvedKey() {
		return stripHash(hashedKey);
	}

// ======================
// STATIC METHODS
// ======================

	public static void clearItems(Vector store) {
		store.removeAllElements();
	}

	public static ItemRecord addItem(int type, String header, String value, Vector store) {
		lastItem = new ItemRecord(type, header, value);
		store.addElement(lastItem);
		return lastItem;
	}

	public static void removeItemsById(int type, Vector store) {
		for (int i = 0; i < store.size(); i++) {
			lastItem = (ItemRecord) store.elementAt(i);
			if (lastItem.groupId == type) {
				Midlet.sout("remove item = " + String.valueOf(lastItem.text));
				store.removeElementAt(i);
				// Steps back so the element that shifts into slot i after the removal is also
				// checked.
				i--;
			}
		}
	}

	/**
	 * The match is exact, so the key must include the '#', and the first matching record in store
	 * order wins.
	 */
	private static ItemRecord findByKey(String key, Vector store) {
		for (int i = 0; i < store.size(); i++) {
			lastItem = (ItemRecord) store.elementAt(i);
			// A record whose header had no second field has no key and matches none.
			if (key.equals(lastItem.hashedKey)) return lastItem;
		}
		return null;
	}

	public static String findTextByKey(String key, Vector store) {
		ItemRecord item = findByKey(key, store);
		if (item == null) return null;
		return item.text;
	}

	/**
	 * Holds every kind-3 override for the type.
	 */
	public static String applyOverrides(int type, String text, Vector store) {
		// The arrays are sized to the whole store as an upper bound; only the first count slots
		// are filled, and the null keys after them mark the end for replaceKey.
		String[] keys = new String[store.size()];
		String[] vals = new String[store.size()];
		int count = 0;

		for (int i = 0; i < store.size(); i++) {
			lastItem = (ItemRecord) store.elementAt(i);
			if (lastItem.groupId == type && lastItem.kind == 3) {
				keys[count] = lastItem.getArg(1);
				vals[count] = lastItem.text;
				count++;
			}
		}

		if (count == 0 || vals[0] == null) return text;
		// The result is null when text has no '#' after its first character.
		if (text != null) text = replaceKey(text, keys, vals);

		return text;
	}

	/**
	 * Walks hashSource from index length-1 down to 0 in base 63, adding hashBase per character; a
	 * character missing from the alphabet counts as 0.
	 */
	public static long computeHash(long hash, int length, long multiplier) {
		// Example with length 2 and multiplier 1: character 1 adds its index times 1 plus
		// hashBase, then character 0 adds its index times 63 plus hashBase.
		for (int i = length - 1; i >= 0; i--) {
			int charIndex = StringUtil.alphabet.indexOf(Platform.hashSource.charAt(i)) + 1;
			hash += multiplier * (charIndex) + Platform.hashBase;
			multiplier *= 63L;
		}
		return hash;
	}

	private static String replaceKey(String text, String[] keys, String[] vals) {
		// The search starts at index 1, so a leading '#' does not end the code. For "#12#rest" the
		// code is "#12#", and an override whose arg 1 is "#12#" turns it into its value followed
		// by "rest"; the first matching override wins.
		int pos = text.indexOf("#", 1);
		if (pos < 0) return null;

		String code = text.substring(0, pos + 1);
		for (int i = 0; i < vals.length; i++) {
			if (keys[i] == null) break;
			if (keys[i].equals(code)) {
				text = vals[i] + text.substring(code.length());
				break;
			}
		}
		return text;
	}

	public static String stripHash(String s) {
		// Null and unprefixed strings come back as they are, and only one leading '#' is removed.
		if (s == null || !s.startsWith("#")) return s;
		return s.substring("#".length());
	}

	/**
	 * s must be non-null, because startsWith on null throws NullPointerException; the same holds
	 * for isHashed.
	 */
	public static String addHash(String s) {
		if (s.startsWith("#")) return s;
		return "#" + s;
	}

	public static boolean isHashed(String s) {
		return s.startsWith("#");
	}

	// подтягивание данных ====================================== START ====================

	private static int readPrimary(ItemRecord item) {
		// Defaults to arg 2. For kind 4 with arg 1 equal to "29", arg 2 is a count n and the value
		// is arg 4+n; args {"29","2","a","b","x","9"} give 9. Kinds 5 and 1 use arg 3, or the last
		// arg when there are fewer than three. A missing value reads as 0.
		String value = item.getArg(2);

		int mode = item.kind;

		if (mode == 4) {
			String key = item.getArg(1);

			if (String.valueOf(29).equals(key)) {
				int index = StringUtil.parseInt(item.getArg(2));
				value = item.getArg(4 + index);
			}

		} else if (mode == 5 || mode == 1) {
			int cnt = item.getArgCount();
			if (cnt >= 3) value = item.getArg(3);
			else value = item.getArg(cnt);
		}

		if (value == null) value = "0";

		return StringUtil.parseInt(value);
	}

	private static int readSecondary(ItemRecord item) {
		// Kinds without a rule read 0. For kind 4 with key "29" it reads arg 3+n, and for kinds 5
		// and 1 it reads arg 2.
		String value = "0";

		int mode = item.kind;

		if (mode == 4) {
			String key = item.getArg(1);

			if (String.valueOf(29).equals(key)) {
				int offset = StringUtil.parseInt(item.getArg(2));
				value = item.getArg(3 + offset);
			}

		} else if (mode == 5 || mode == 1) {
			value = item.getArg(2);
		}

		return StringUtil.parseInt(value);
	}

	private static String getLookupKey(ItemRecord item) {
		String key = item.hashedKey;

		// Kind 4 records are keyed by arg 1, which has no '#'; the others use the '#'-prefixed
		// key.
		if (item.kind == 4) key = item.getArg(1);

		return key;
	}

	private static String getListArgs(ItemRecord item) {
		String args = null;

		// Builds "n a1 ... an" from the count in arg 2 and the n args after it; args
		// {"29","2","a","b"} give "2 a b". Otherwise null.
		if (item.kind == 4) {
			String altKey = item.getArg(1);
			if (String.valueOf(29).equals(altKey)) {
				int pairs = StringUtil.parseInt(item.getArg(2));
				args = String.valueOf(pairs);
				for (int i = 0; i < pairs; i++)
					args += " " + item.getArg(3 + i);
			}
		}

		return args;
	}

	public static void fillList(ItemList list, int groupId, String key, Vector store,
							 boolean includeAll) {
		fillListFiltered(list, groupId, key, store, includeAll, null);
	}

	private static void fillListFiltered(ItemList list, int groupId, String key, Vector store,
										 boolean addAll, String[] filter) {
		// Any exception stops the filling silently, which keeps the entries added so far; a null
		// key already throws at filterKey.equals.
		try {
			String filterKey = stripHash(key);
			int icon = 0;
			int sortVal = 0;

			for (int i = 0; i < store.size(); i++) {
				lastItem = (ItemRecord) store.elementAt(i);

				// Records whose arg 1 appears in filter are skipped; fillList passes null, so
				// nothing is filtered there.
				if (filter != null) {
					String match = null;
					for (int j = 0; j < filter.length; j++) {
						if (filter[j].equals(lastItem.getArg(1))) {
							match = filter[j];
							break;
						}
					}
					if (match != null) continue;
				}

				int kind = lastItem.kind;

				if (kind == 3) continue;
				// A groupId of -1 matches every group; the key is then compared with the record's
				// numeric code, not its '#' key.
				if (groupId != -1 && lastItem.groupId != groupId) continue;
				if (!filterKey.equals(String.valueOf(lastItem.code))) continue;

				String itemKey = getLookupKey(lastItem);
				sortVal = readPrimary(lastItem);
				icon = 0;

				if (kind == 4) {
					// Kind 4 records keyed "28" appear only when addAll is set, and then with the
					// skin icon.
					if (String.valueOf(28).equals(itemKey)) {
						if (!addAll) continue;
						icon = GuiSkin.getItemIconIndex();
					}
				} else if (kind == 0) {
					icon = GuiSkin.getItemIconIndex();
				} else {
					icon = lastItem.iconId;
				}

				// Key "10" always gets the skin icon, whatever the kind.
				if (String.valueOf(10).equals(itemKey))
					icon = GuiSkin.getItemIconIndex();

				// 0 means no icon; -1 is the value passed for that.
				if (icon == 0) icon = -1;

				ListItem entry = list.addItemSized(lastItem.text, itemKey, icon, 4);
				entry.priority = sortVal;
				entry.listener = lastItem;
			}
		}
		catch (Exception ignored) {}
	}

	public static void fillByType(ItemList list, Vector store, int groupId,
								  int[] allowed, int mask) {

		try {
			String displayText = null;

			int sortVal = 0;
			String extra = null;
			int icon = 0;

			for (int i = 0; i < store.size(); i++) {
				lastItem = (ItemRecord) store.elementAt(i);

				int type = lastItem.kind;
				if (type == 3) continue;
				if (lastItem.groupId != groupId) continue;

				String itemKey = getLookupKey(lastItem);

				// The numeric part of the '#' key is checked against the allowed codes.
				int keyCode = StringUtil.parseInt(stripHash(lastItem.hashedKey));
				if (!StringUtil.matchesFilter(keyCode, allowed, 2, -1)) continue;

				icon = 0;
				int entityMask = readSecondary(lastItem);
				// A record with bit 1 set in its secondary value is listed only if the caller's
				// mask also has bit 1.
				if ((entityMask & 1) != 0) {
					Midlet.sout("check mask == 1");
					if ((mask & 1) == 0) {
						Midlet.sout("not ownrer");
						continue;
					}
				}

				sortVal = readPrimary(lastItem);

				extra = null;
				// Kind 4 gets a caption from getListArgs and keeps icon 0, which becomes -1 unless
				// the key is "10".
				if (type == 4) extra = getListArgs(lastItem);
				else if (type == 0) icon = GuiSkin.getItemIconIndex();
				else icon = lastItem.iconId;

				if (String.valueOf(10).equals(itemKey))
					icon = GuiSkin.getItemIconIndex();

				if (icon == 0) icon = -1;

				// Entries are shown as "<station name>: <text>" for this group.
				displayText = PlanetScene.getStationName(groupId) + ": " + lastItem.text;
				ListItem entry = list.addItemSized(displayText, itemKey, icon, 4);
				entry.priority = sortVal;
				entry.caption = extra;
				entry.listener = lastItem;
			}
		}
		catch (Exception ignored) {}
	}

	/**
	 * Unlike fillByType, this keeps the '#'-prefixed key, always uses the record's own icon, adds
	 * no caption or station prefix, and passes 0 rather than 2 to matchesFilter.
	 */
	public static void fillByMask(ItemList list, Vector store, int groupId,
								  int[] allowed, int mask) {
		try {
			int icon = 0;
			int sortVal = 0;
			int entityMask = 0;

			for (int i = 0; i < store.size(); i++) {
				lastItem = (ItemRecord) store.elementAt(i);

				int type = lastItem.kind;
				if (type == 3) continue;
				if (lastItem.groupId != groupId) continue;

				String itemKey = lastItem.hashedKey;

				int keyCode = StringUtil.parseInt(stripHash(lastItem.hashedKey));
				if (!StringUtil.matchesFilter(keyCode, allowed, 0, -1)) continue;

				icon = lastItem.iconId;
				if (icon == 0) icon = -1;

				sortVal = readPrimary(lastItem);
				entityMask = readSecondary(lastItem);

				boolean valid = true;

				if ((entityMask & 1) != 0) {
					Midlet.sout("check mask == 1 [" + lastItem.text + "]");
					Midlet.sout("objMask = " + mask);
					if ((mask & 1) == 0) {
						valid = false;
						Midlet.sout("not ownrer");
					}
				}

				if (!valid) continue;

				ListItem entry = list.addItemSized(lastItem.text, itemKey, icon, 4);
				entry.priority = sortVal;
				entry.listener = lastItem;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Joins the stored lines of one group in store order, each ending in CRLF; the result is ""
	 * when none match.
	 */
	public static String buildText(int type, Vector store) {
		String output = "";

		for (int i = 0; i < store.size(); i++) {
			lastItem = (ItemRecord) store.elementAt(i);
			if (lastItem.groupId == type)
				output = output + lastItem.line + "\r\n";
		}

		return output;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("o");
	}

	public static void staticSuperCleaningRoutine() {
		// Drops the reference left by the last scan.
		lastItem = null;
	}
} //class
