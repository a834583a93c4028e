/*
 * Shows a list whose rows carry editable status texts, with a blinking marker beside the selected
 * row. Row 0 is never edited. On other rows, the left key toggles the status between empty and the
 * default for that row's id, and the right key opens the input screen, whose answer returns
 * through onResult. Each change is stored through ImageLoader.saveStatus at once. Writing to
 * storage happens only in saveStatuses, which first fills any blank row with its default and runs
 * when the panel is interactive or highlighted.
 */
package unnamed;

import galaxy.Midlet;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class StatusPanel extends ItemList implements ItemListener
{
    /**
     * The icon is static, so it is shared by every panel and replaced whenever loadStatusIcon runs
     * again.
     */
    private static CachedImage indicator;

    public StatusPanel(KeyMapper keys)
    {
        super(keys);
        loadStatusIcon();
        confirmOnSecondTap = true;
    }

    public static void loadStatusIcon()
    {
        indicator = GuiSkin.getGuiImage(GuiSkin.getItemIconSelectedIndex());
    }

    public final int paint(Graphics g)
    {
        int state;

        if ((state = super.paint(g)) == -1) return -1;

        // blinking marker next to the selected row
        listY = getContentHeight() + (selectedIndex - firstVisible) * itemHeight;
        listX = posX + width - 20;

        // The marker skips row 0 and blinks on a 2000 ms cycle. It shows during the first 1500 ms,
        // so a time of 1700 ms into the cycle draws nothing.
        if ((selectedIndex > 0) && ((System.currentTimeMillis() % 2000) < 1500))
        {
            indicator.draw(g, listX, listY + (itemHeight / 2), Graphics.VCENTER | Graphics.LEFT);
        }
        return 0;
    }

    public final int handlePointer(int px, int py)
    {
        int state;
        // A touch inside an icon-wide strip at the left or right edge of the list becomes a press
        // of 1024 or 2048. It then returns 0 instead of the parent's positive result.
        if ((state = super.handlePointer(px, py)) > 0)
        {
            listX = posX + padLeft;
            int limit = ImageLoader.getIconSize();
            if (px > listX && px < listX + limit)
            {
                keys.pressKey(1024);
                state = 0;
            }
            if (px > listX + listWidth - limit && px < listX + listWidth)
            {
                keys.pressKey(2048);
                state = 0;
            }
        }
        return state;
    }

    public final int processKeys()
    {
        result = super.processKeys();

        // While the panel is interactive or highlighted, statuses are saved and 2 is returned
        // without handling the status keys.
        if (isInteractive() || isHighlighted())
        {
            saveStatuses();
            return 2;
        }
        
        // update status
        int keyBits = keys.getKeyBits();

        boolean leftPressed = KeyMapper.isLeftMask(keyBits);
        boolean rightPressed = KeyMapper.isRightMask(keyBits);

        // The text is changed before applyStatus, so oldText is passed explicitly. Otherwise
        // setStatus would compare the new text with itself and save nothing. For example, "busy"
        // is cleared to "", and "" against "busy" is stored.
        if ((selectedIndex > 0) && leftPressed)
        {
            String oldText = getStatusText();
            String newText = "";

            if (oldText.equals(""))
            {
                if (selectedItem != null)
                {
                    newText = ImageLoader.getDefaultStatus(selectedItem.getId());
                    setStatusText(newText);
                }
            }
            else
            {
                setStatusText("");
            }
            applyStatus(newText, oldText);
        }
        else if ((selectedIndex > 0) && rightPressed)
        {
            String oldText = getStatusText();
            // The prompt limits input to 40 characters and registers this panel as the listener,
            // which receives the reply in onResult.
            Platform.getInputScreen().configure(Labels.getString(Labels.STATUS_PROMPT), oldText, 40, 0);
            Platform.getInputScreen().setInsertVisible(false);
            Platform.getInputScreen().show(this);
        }
        return result;
    }

    private void setStatusText(String text)
    {
        if (selectedItem != null) selectedItem.setText(text);
    }

    private String getStatusText()
    {
        if (selectedItem != null) return selectedItem.text;
        return null;
    }

    public final void onResult(String input, int action, int index)
    {
        // Only action 1 applies the input. A space is inserted after each "<", the text is
        // normalized, and it is compared against the row's current text.
        if (action == 1)
        {
            input = StringUtil.replaceAll(input, "<", "< ");
            applyStatus(WordWrapFont.normalize(input), null);
        }
        Platform.refreshDisplay();
    }

    private void setStatus(String status, String oldStatus, boolean commit)
    {
        // A blank status is only logged here. It is still stored as given.
        if (status == null || status.trim().length() == 0)
        {
            Midlet.sout("status.len is null");
        }
        // apply status
        if (oldStatus == null) oldStatus = getStatusText();
        // Storing happens only when the text differs from the old one. Because commit is always
        // false from applyStatus, nothing is written out until saveStatuses.
        if (oldStatus == null || (!oldStatus.equals(status)))
        {
            setStatusText(status);
            ImageLoader.saveStatus(status, selectedItem.getId());
            if (commit) saveStatuses();
        }
    }

    private void applyStatus(String status, String oldStatus)
    {
        setStatus(status, oldStatus, false);
    }

    private void saveStatuses()
    {
        // Rows whose text is null or only whitespace get their default status, which is set and
        // stored. Then one commit writes everything.
        for (int i = 0; i < itemCount; i++)
        {
            String status;
            if ((status = items[i].text) == null || status.trim().length() == 0)
            {
                status = ImageLoader.getDefaultStatus(items[i].getId());
                items[i].setText(status);
                ImageLoader.saveStatus(status, items[i].getId());
                Midlet.sout("set default status: " + status);
            }
        }
        Midlet.sout("save emo statuses");
        ImageLoader.commit();
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("d");
    }

    public static void staticSuperCleaningRoutine()
    {
        indicator = null;
    }

    static
    {
        CalraRel.classLoaded("d");
    }
}
