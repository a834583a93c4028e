/*
 * Keeps a Vector of AvatarWidget users and a Canvas2 list, made by the host, whose entries mirror
 * them. addUser replaces any user with the same objectId, sets its tier to the given state and
 * adds a list entry with an icon chosen by state and drawMode. Each updateTimers call ages users
 * by lastTickTime. A tier 1 user turns tier 3 after 10 seconds and its entry gets the drawMode
 * icon or none. A tier 2 user is removed after 30 seconds unless paused. attachTo copies the list
 * into a stage.
 */
package unnamed;

import java.util.Vector;

import galaxy.Midlet;
import calrarel.CalraRel;

/**
 * Keeps the member list and its menu entries in step. Entries are keyed "-" + the user's
 * objectId.
 */
public final class UserInfoList {

    private Canvas2 m_UserInfo;
    private Vector m_Users;     // member list
    private AvatarWidget currentUser; // user currently checked by updateTimers
    /**
     * Counts users added with state 1 or 3 that were not already present, less re-adds of a
     * non-tier-2 user with state 2. clearUsers resets it.
     */
    private int joins_count = 0;
    /**
     * While true, timed-out tier 2 users are kept, but tier 1 timeouts still run.
     */
    private boolean m_Paused = false;

    static {
        CalraRel.classLoaded("cy");
        String[] encoded = {"1336#1352#1378#1344#1357#1369", "1336#1357#1371#1339#1355#1376",
                "1339#1355#1369#1342#1358#1378", "1340#1352#1373#1336#1355#1373", "1336#1352#1371#1339#1352#1377#1340",
                "1336#1356#1375#1335#1353#1374#1337", "1336#1360#1370#1336#1361#1377#1341",
                "1340#1354#1378#1340#1354#1369#1335", "1341#1360#1374#1341#1355#1370#1344",
                "1344#1353#1375#1339#1358#1370#1342", "1338#1360#1369#1336#1356"};
    }

    public UserInfoList(Platform host) {
        m_Users = new Vector();

        m_UserInfo = host.createList((String) null);
    }

    public void pause() {
        m_Paused = true;
    }

    public void resume() {
        m_Paused = false;
    }

    /**
     * An existing user with this id is removed first, so re-adding never duplicates. States other
     * than 1 and 3 are appended with the part icon. States 1 and 3 are inserted first.
     */
    public void addUser(AvatarWidget user, int state) {
        if (user == null) {
            return;
        }
        int selectedId = m_UserInfo.getSelectedId();
        int id = user.objectId;
        AvatarWidget joined = findUser(id);
        if (joined != null && joined.tier != 2 && state == 2) {
            joins_count--;
        }
        // Removing first means a re-add leaves one Vector element and one list entry. hasUser then
        // stops state 1 or 3 from counting the same user twice.
        boolean hasUser = removeUser(user.objectId);
        m_Users.addElement(user);
        user.setTier(state);
        int giftIcon = 0;
        ListItem2 icon = null;
        TextItem4 item;
        if (state != 1 && state != 3) {
            item = m_UserInfo.addTextItem(user.title, "-" + id);
            icon = SkinResources.getImageEntry(SkinResources.ICON_PART);
            Midlet.sout("part icon");
        } else {
            item = m_UserInfo.addItem(user.title, "-" + id);
            if (state == 1) {
                icon = SkinResources.getImageEntry(SkinResources.ICON_JOIN);
                Midlet.sout("join icon");
            } else {
                //-- gift wrap icon
                if (user.drawMode == 4) {
                    // drawMode 4 and 3 pick the fixed image names "10025" and "10001". Other modes
                    // leave a state 3 entry without an icon.
                    giftIcon = 10025;
                } else if (user.drawMode == 3) {
                    giftIcon = 10001;
                }
                if (giftIcon != 0) {
                    ImageManager.addFlags(2);
                    icon = ImageManager.getImageEntry("" + giftIcon);
                }
            }
            if (!hasUser)
                joins_count++;
        }
        if (icon != null) {
            item.setIconData(icon);
            Midlet.sout("userInfo. set icon");
        }
        // The selected entry's id read before the changes ("-" + the user's id, as a number) is
        // passed back as its name to restore the selection.
        m_UserInfo.selectByName("" + selectedId);
    }

    public void updateTimers() {
        if (m_Users.isEmpty()) {
            return;
        }
        long time = System.currentTimeMillis();
        // handleTimeout can remove the current user from the Vector. The next user then shifts
        // into index i and is checked on the following call instead.
        for (int i = 0; i < m_Users.size(); i++) {
            currentUser = (AvatarWidget) m_Users.elementAt(i);
            int tier = currentUser.tier;
            long lastTick = currentUser.lastTickTime;
            // Tiers other than 1 and 2, such as 3, never time out.
            int timeout = -1;
            if (tier == 1) {
                timeout = 10000;
            } else if (tier == 2) {
                timeout = 30000;
            }
            // For example, tier 1 with lastTickTime 5000 times out on the first call at or after
            // 15000.
            if (timeout > 0 && time - lastTick >= timeout) {
                handleTimeout(currentUser.objectId, tier, currentUser);
            }
        }
    }

    private void handleTimeout(int id, int tier, AvatarWidget user) {
        if (tier == 1) {
            // List entries are named "-" + id, so id 42 is looked up as -42.
            TextItem4 item = m_UserInfo.findItemById(-id);
            if (item != null) {
                //-- set GW icon
                int giftIcon = 0;
                if (user.drawMode == 4) {
                    giftIcon = 10025;
                } else if (user.drawMode == 3) {
                    giftIcon = 10001;
                }
                if (giftIcon != 0) {
                    ImageManager.addFlags(2);
                    item.setIconData(ImageManager.getImageEntry("" + giftIcon));
                } else {
                    item.clearIcon();
                }
            }
            // Tier 3 has no timeout, so this user stays until it is re-added or the list is
            // cleared.
            user.setTier(3);
            return;
        }
        // lastTickTime is not touched, so a paused tier 2 user is removed on the first call after
        // resume.
        if (!m_Paused)
            removeUser(id);
    }

    /**
     * Removes only the first matching user, but removes the list entry named "-" + id whether or
     * not a user was found. Returns whether a user was removed.
     */
    private boolean removeUser(int id) {

        if (m_Users.isEmpty()) {
            return false;
        }
        boolean result = false;
        for (int i = 0; i < m_Users.size(); i++) {
            if (((AvatarWidget) m_Users.elementAt(i)).objectId == id) {
                m_Users.removeElementAt(i);
                result = true;
                Midlet.sout("userinfo - remove, id = " + id);
                break;
            }
        }
        Midlet.sout("count1 = " + m_UserInfo.size());
        m_UserInfo.removeItem("-" + id);
        Midlet.sout("count2 = " + m_UserInfo.size());
        return result;
    }

    /**
     * Linear scan, and the first user with that objectId is returned.
     */
    public AvatarWidget findUser(int id) {
        if (m_Users.isEmpty()) {
            return null;
        }
        for (int i = 0; i < m_Users.size(); i++) {
            if (((AvatarWidget) m_Users.elementAt(i)).objectId == id) {
                return (AvatarWidget) m_Users.elementAt(i);
            }
        }
        return null;
    }

    public void clearUsers() {
        m_Users.removeAllElements();
        joins_count = 0;
        m_UserInfo.clearItems();
    }

    public void attachTo(Canvas2 stage) {
        stage.copyFrom(m_UserInfo);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cy");
        String[] encoded = {"1336#1352#1378#1344#1357#1369", "1336#1357#1371#1339#1355#1376",
                "1339#1355#1369#1342#1358#1378", "1340#1352#1373#1336#1355#1373", "1336#1352#1371#1339#1352#1377#1340",
                "1336#1356#1375#1335#1353#1374#1337", "1336#1360#1370#1336#1361#1377#1341",
                "1340#1354#1378#1340#1354#1369#1335", "1341#1360#1374#1341#1355#1370#1344",
                "1344#1353#1375#1339#1358#1370#1342", "1338#1360#1369#1336#1356"};
    }

    public static void staticSuperCleaningRoutine() {}
}
