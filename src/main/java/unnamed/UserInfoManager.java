/*
 * Tracks users shown in a list, keeping each as a Character in a vector alongside a list row keyed
 * by "-" plus its objectId. addEntry replaces any earlier row for the same id and picks a join,
 * part or gift icon by state. tick, called repeatedly, turns rank 1 entries into rank 3 and
 * removes rank 2 entries unless paused. joinCount rises for newly listed state 1 or 3 rows and
 * falls when a listed entry not of rank 2 moves to state 2.
 */
package unnamed;

import galaxy.Midlet;

import java.util.Vector;

import calrarel.CalraRel;

public final class UserInfoManager
{
	private ItemList userStore;
	private Vector entries = new Vector();
	private Character currentEntry;
	private int joinCount;
	private boolean paused;

	static 
	{
		CalraRel.classLoaded("ba");
		String encoded[] = {
		    "1336#1352#1378#1344#1357#1369","1336#1357#1371#1339#1355#1376","1339#1355#1369#1342#1358#1378","1340#1352#1373#1336#1355#1373","1336#1352#1371#1339#1352#1377#1340","1336#1356#1375#1335#1353#1374#1337","1336#1360#1370#1336#1361#1377#1341","1340#1354#1378#1340#1354#1369#1335","1341#1360#1374#1341#1355#1370#1344","1344#1353#1375#1339#1358#1370#1342","1338#1360#1369#1336#1356"};
	}

	public UserInfoManager(Platform host)
	{
		userStore = host.createItemList((String) null);
	}

	public final void pause()
	{
		paused = true;
	}

	public final void resume()
	{
		paused = false;
	}

	public final void addEntry(Character user, int state)
	{
		if(user==null)
			return;
		// The selection is captured before rows are removed and added, and restored at the end by
		// its value as text.
		int selectedId=userStore.getSelectedValue();
		int id=user.objectId;
		Character joined=findEntry(id);
		// Example: a user added with state 1 raises joinCount to 1; adding it again with state 2
		// lowers it to 0, while re-adding it with state 3 leaves 1 because it was already listed.
		if(joined!=null && joined.rank!=2 && state==2)
			joinCount--;
		// Drops the old vector entry and row for this id, so the user appears once, at the end.
		boolean wasListed = removeEntry(user.objectId);
		entries.addElement(user);
		user.setRank(state);
		int giftIcon = 0;
		CachedImage icon = null;
		ListItem item;
		if(state==1 || state==3)
		{
			item = userStore.addItem(user.title, "-"+id);
			if(state==1)
			{
				icon = GuiSkin.getGuiImage(GuiSkin.iconJoin);
				Midlet.sout("join icon");
			} else
			{
				// Only render modes 4 and 3 map to an image entry; any other mode leaves the row
				// without an icon.
				if(user.renderMode==4)
					giftIcon = 10025;
				else
				if(user.renderMode==3)
					giftIcon = 10001;
				if(giftIcon!=0)
				{
					ResourceManager.addBehaviorFlag(2);
					icon = ResourceManager.getImageEntry(giftIcon+"");
				}
			}
			if(!wasListed)
				joinCount++;
		} else
		{
			item = userStore.addLabelItem(user.title, "-"+id);
			icon = GuiSkin.getGuiImage(GuiSkin.iconPart);
			Midlet.sout("part icon");
		}
		if(icon!=null)
		{
			item.setIconImage(icon);
			Midlet.sout("userInfo. set icon");
		}
		userStore.selectByLabel(selectedId+"");
	}

	// Entries of rank 1 expire after 10 s, entries of rank 2 after 30 s.
	public final void tick()
	{
		if(entries.isEmpty())
			return;
		long time = System.currentTimeMillis();
		for(int j = 0; j < entries.size(); j++)
		{
			currentEntry = (Character)entries.elementAt(j);
			int rank = currentEntry.rank;
			long lastTick = currentEntry.lastActionTime;
			int timeout = -1;
			if(rank==1) timeout = 10000; else
			if(rank==2) timeout = 30000;
			if(timeout>0 && time-lastTick>=timeout)
				onEntryTimeout(currentEntry.objectId, rank, currentEntry);
		}
	}

	private void onEntryTimeout(int id, int rank, Character user)
	{
		// A rank 1 entry stays listed: its join icon is replaced by the gift image for its render
		// mode, or cleared, and it becomes rank 3, which tick never times out.
		if(rank==1)
		{
			ListItem item;
			if((item=userStore.findItemById(-id))!=null)
			{
				int giftIcon = 0;
				if(user.renderMode==4)
					giftIcon = 10025;
				else
				if(user.renderMode==3)
					giftIcon = 10001;
				if(giftIcon!=0)
				{
					ResourceManager.addBehaviorFlag(2);
					item.setIconImage(ResourceManager.getImageEntry((new StringBuffer()).append("").append(giftIcon).toString()));
				} else
					item.clearIcon();
			}
			user.setRank(3);
			return;
		}
		else
		if(!paused)
		{
			// Rank 2 entries are removed only while not paused; a paused manager keeps them until
			// a tick after resume.
			removeEntry(id);
			return;
		}
	}

	/**
	 * Removes the first vector entry with this id and, found or not, the list row keyed by it;
	 * returns whether the vector held it.
	 */
	private boolean removeEntry(int id)
	{
		if(entries.isEmpty())
			return false;
		boolean found=false;
		for(int j = 0; j < entries.size(); j++)
		{
			Character user = (Character)entries.elementAt(j);
			if(user.objectId==id)
			{
				entries.removeElementAt(j);
				found = true;
				Midlet.sout("userinfo - remove, id = "+id);
				break;
			}
		}

		Midlet.sout("count1 = "+userStore.getCount());
		userStore.removeItem("-"+id);
		Midlet.sout("count2 = "+userStore.getCount());
		return found;
	}

	/**
	 * Returns the first entry with this id, or null.
	 */
	public final Character findEntry(int id)
	{
		if(entries.isEmpty())
			return null;
		for(int j = 0; j < entries.size(); j++)
		{
			Character user = (Character)entries.elementAt(j);
			if(user.objectId==id)
				return (Character)entries.elementAt(j);
		}

		return null;
	}

	public final void clear()
	{
		entries.removeAllElements();
		joinCount = 0;
		userStore.clear();
	}

	public final void saveTo(ItemList list)
	{
		list.copyFrom(userStore);
	}

	/**
	 * Repeats the work of the static initializer.
	 */
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("ba");
		String encoded[] = {
		    "1336#1352#1378#1344#1357#1369","1336#1357#1371#1339#1355#1376","1339#1355#1369#1342#1358#1378","1340#1352#1373#1336#1355#1373","1336#1352#1371#1339#1352#1377#1340","1336#1356#1375#1335#1353#1374#1337","1336#1360#1370#1336#1361#1377#1341","1340#1354#1378#1340#1354#1369#1335","1341#1360#1374#1341#1355#1370#1344","1344#1353#1375#1339#1358#1370#1342","1338#1360#1369#1336#1356"};
	}
	public static void staticSuperCleaningRoutine()
	{
	}
}
