/*
 * Shows a group of image views that can slide between two points, with the visible subset and the
 * layer chosen by item ids. selectItems joins the ids into a space-separated key, adds the
 * matching views and reads the layer from a row that loadRecord stored for this group and key.
 * collectEntries uses that row's index list to fill the entry list kept by putEntry and
 * removeEntry. animateTo starts a timed linear move that update advances each frame, and placeAt
 * jumps and stops it; both vectors are static and shared by every group.
 */
package unnamed;

import galaxy.Midlet;

import java.util.Vector;

import calrarel.CalraRel;

public final class AnimatedGroup extends AnimatedContainer
{

	public int groupId;
	public int stateId;
	private int[] itemIds;
	private BarList[] groupItems;
	private int groupItemCount;
	/**
	 * Starts as "0", the key selectItems uses for an empty selection, so collectEntries before any
	 * selection looks up rows stored under "0".
	 */
	private String selectionKey = "0";
	private float animStartX;
	private float animStartY;
	private float animTargetX;
	private float animTargetY;
	private long animStartTime;
	private long animDuration;
	private boolean moving;
	private float currentX;
	private float currentY;
	/**
	 * Shared by every group; collectEntries returns this same vector, not a copy.
	 */
	private static Vector savedEntries;
	private static Vector recordRows;

	static
	{
		CalraRel.classLoaded("t");
		savedEntries = new Vector();
		recordRows = new Vector();
	}

	/**
	 * imageIds and positions need at least as many entries as itemIds, since view i takes its
	 * image and its x and y from index i.
	 */
	public AnimatedGroup(int id, String label, int groupId, int stateId, float startX, float startY, int[] itemIds, int[] imageIds, int[][] positions)
	{
		this.objectType = 2;
		this.objectId = id;
		this.title = label;
		this.groupId = groupId;
		this.stateId = stateId;
		this.placeAt(startX, startY);
		this.itemIds = itemIds;
		this.groupItems = new BarList[this.groupItemCount = itemIds.length];

		for (int i = 0; i < this.groupItemCount; ++i)
		{
			this.groupItems[i] = ResourceManager.getView(imageIds[i]);
			this.groupItems[i].setPosition(positions[i][0], positions[i][1]);
			this.groupItems[i].maxDepth = i;
		}
	}

	public final void placeAt(float x, float y)
	{
		this.currentX = x;
		this.currentY = y;
		this.left = (int) this.currentX;
		this.top = (int) this.currentY;
		this.moving = false;
		super.animating = false;
	}

	public final void animateTo(float startX, float startY, float targetX, float targetY, int duration)
	{
		this.animStartX = startX;
		this.animStartY = startY;
		this.animTargetX = targetX;
		this.animTargetY = targetY;
		this.animDuration = duration;
		this.animStartTime = System.currentTimeMillis();
		this.moving = true;
	}

	public final void selectItems(int[] ids)
	{
		// 1. Очищаем текущие элементы

		this.clearItems();
		// Example: ids {3, 7} give "3 7", the same single-space join loadRecord builds, so the
		// keys compare equal as strings.
		this.selectionKey = "";

		// 2. Формируем строку ключа вида "1 2 3"
		for (int i = 0; i < ids.length; ++i)
		{
			if (i > 0)
			{
				this.selectionKey = this.selectionKey + " ";
			}

			this.selectionKey = this.selectionKey + ids[i];
		}

		if (this.selectionKey.length() == 0)
		{
			this.selectionKey = "0";
		}

		// 3. Находим индексы элементов по их ID
		int[] indexes = this.findItemIndexes(ids);


		// 4. Сбрасываем и добавляем найденные элементы

		if (indexes != null)
		{
			for (int i = 0; i < indexes.length; ++i)
			{
				this.groupItems[indexes[i]].restartAnimation();
				this.addItem(this.groupItems[indexes[i]]);
				this.layoutChanged = true;
			}
		}


		// 5. Устанавливаем количество
		int count = lookupCount(this.selectionKey, "" + this.groupId);
		// No matching row gives layer 0.
		this.layer = count;

		this.sortItems();
	}

	/**
	 * Returns indexes into itemIds in the order of ids, each index once even if ids repeats, and
	 * every position holding a wanted id is taken. Example: itemIds {4, 9, 4} and ids {4} give {0,
	 * 2}. Returns null when nothing matches, so selectItems adds no views.
	 */
	private int[] findItemIndexes(int[] ids)
	{
		Vector indexes = new Vector();

		for (int i = 0; i < ids.length; ++i)
		{
			for (int j = 0; j < this.itemIds.length; ++j)
			{
				String indexStr = String.valueOf(j);
				if (this.itemIds[j] == ids[i] && !indexes.contains(indexStr))
				{
					indexes.addElement(indexStr);
					Midlet.sout("add index = " + indexStr);

				}
			}
		}

		if (indexes.isEmpty())
		{
			return null;
		}

		int[] result = new int[indexes.size()];

		for (int i = 0; i < result.length; ++i)
		{
			result[i] = StringUtil.parseInt((String) indexes.elementAt(i));
		}

		return result;
	}

	public final int update()
	{
		int result = 0;
		long currentTime;

		if (this.moving)
		{
			currentTime = System.currentTimeMillis();
			// Example: start 0, target 100, duration 500 and elapsed 250 give left 0 + 100 * 250 /
			// 500 = 50. A duration of 0 always takes the finishing branch, so this never divides
			// by 0.
			long elapsed = currentTime - this.animStartTime;

			if (elapsed >= this.animDuration)
			{
				this.currentX = this.animTargetX;
				this.currentY = this.animTargetY;
				this.moving = false;
				this.left = (int) this.currentX;
				this.top = (int) this.currentY;
				// Returns 2 only on the frame the move ends, skipping super.update for that frame;
				// currentX and currentY change only here, not during the move.
				return 2;
			}

			this.left = (int) (this.animStartX + (this.animTargetX - this.animStartX) * elapsed / this.animDuration);
			this.top = (int) (this.animStartY + (this.animTargetY - this.animStartY) * elapsed / this.animDuration);
		}

		if ((result = super.update()) != 0)
		{
			return result;
		}

		return 0;
	}

	public final Vector collectEntries(ItemList itemList)
	{
		boolean viewModeSelected = false;
		// Mode 1 is passed to fillByMask when the platform's active view mode equals stateId,
		// otherwise 0.
		if (Platform.activeViewMode == this.stateId)
		{
			viewModeSelected = true;
		}

		// With no matching row nothing is filled, but the shared vector is still returned.
		int[] indexes = lookupIndexes(this.selectionKey, "" + this.groupId);

		if (indexes != null)
		{
			ItemRecord.fillByMask(itemList, savedEntries, this.groupId, indexes, viewModeSelected ? 1 : 0);
		}

		return savedEntries;
	}

	/**
	 * An entry with the same groupId and hashedKey is removed before the new one is appended. So
	 * there is at most one such entry, and the newest is always last; one without a hashedKey
	 * replaces none.
	 */
	public static void putEntry(int groupId, String fields, String value)
	{
		// Ищем существующую запись с таким groupId и hashedKey
		ItemRecord newEntry = new ItemRecord(groupId, fields, value);

		String newKey = newEntry.hashedKey;

		for (int i = 0; i < savedEntries.size(); ++i)
		{
			ItemRecord existing = (ItemRecord) savedEntries.elementAt(i);
			String existingKey = existing.hashedKey;

			if (existing.groupId == groupId && newKey != null && newKey.equals(existingKey))
			{
				Midlet.sout("object. получили пункт который есть, обновим его = " + value);
				// Заменяем запись
				savedEntries.removeElementAt(i);
				break;
			}
		}

		// Добавляем новую запись
		savedEntries.addElement(newEntry);
	}

	// Формат: группа, количество, число токенов ключа, токены ключа, число индексов, индексы
	public static void loadRecord(String serialized)
	{
		// Example: tokens 5, 2, 2, 3, 7, 2, 0, 1 give group "5", count "2", key "3 7" and indexes
		// "0 1". Too few tokens for the stated counts make fields[pos++] throw
		// ArrayIndexOutOfBoundsException.
		String[] fields = StringUtil.split(serialized);
		int pos = 0;
		String key = "";
		String group = fields[pos++];
		String count = fields[pos++];
		String[] record;
		(record = new String[4])[0] = group;
		record[1] = count;
		int keyTokens = StringUtil.parseInt(fields[pos++]);

		for (int i = 0; i < keyTokens; ++i)
		{
			if (i > 0)
			{
				key = key + " ";
			}

			key = key + fields[pos++];
		}

		record[2] = key;
		int indexTokens = StringUtil.parseInt(fields[pos++]);
		String indexStr = "";

		for (int i = 0; i < indexTokens; ++i)
		{
			if (i > 0)
			{
				indexStr = indexStr + " ";
			}

			indexStr = indexStr + fields[pos++];
		}

		record[3] = indexStr;
		// Rows are appended without checking for a repeat of group and key; both lookups take the
		// first match, so the earliest row wins.
		recordRows.addElement(record);
	}

	private static int lookupCount(String key, String groupId)
	{
		for (int i = 0; i < recordRows.size(); ++i)
		{
			String[] recordField;
			if ((recordField = (String[]) recordRows.elementAt(i))[0].equals(groupId) && recordField[2].equals(key))
			{
				return StringUtil.parseInt(recordField[1]);
			}
		}

		return 0;
	}

	private static int[] lookupIndexes(String key, String groupId)
	{
		String indexes = null;

		for (int i = 0; i < recordRows.size(); ++i)
		{
			String[] recordField;
			if ((recordField = (String[]) recordRows.elementAt(i))[0].equals(groupId) && recordField[2].equals(key))
			{
				indexes = recordField[3];
				break;
			}
		}

		return indexes != null ? StringUtil.splitToInts(indexes, ' ') : null;
	}

	public static void removeEntry(int groupId)
	{
		ItemRecord.removeItemsById(groupId, savedEntries);
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("t");
		savedEntries = new Vector();
		recordRows = new Vector();
	}

	/**
	 * After this, the static methods and collectEntries need staticClinitSuperClone to run before
	 * the vectors are used again.
	 */
	public static void staticSuperCleaningRoutine()
	{
		savedEntries = null;
		recordRows = null;
	}
}
