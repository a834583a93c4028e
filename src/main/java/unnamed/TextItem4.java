/*
 * One list row: an optional icon followed by a single line of text cut to the row's width. When
 * the text does not fit, update moves a one-character window every 250 ms after a 2 s hold, so a
 * long label crawls across and then returns to its start. The layout fields depend on each other
 * in order: the icon sets iconWidth, which sets textX and maxTextWidth, which wrapText uses to
 * choose visibleText. The default and selected icons are static Elements shared by all rows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class TextItem4
{

    public String			name;
    public String			hint;
    public String			text;
    public String			description;
    public int				height;
    public int				index;
    public int				priority;
    public MenuItem			action;
    private String			visibleText;
    private int				scrollOffset;
    private long			lastScrollTime;
    private long			scrollDelay    = 250L;
    private boolean			textTruncated;
    private int				textX;
    private int				iconWidth;
    private int				textHeight;
    private int				textWidth;
    private int				maxWidth;
    private int				maxTextWidth;
    private Element			icon;
    private boolean			useSharedIcon;
    private int				font;
    private static Element	defaultIcon;
    private static Element	selectedIcon;

    static
    {
        CalraRel.classLoaded("dj");
    }

    public TextItem4(String text, String name, int iconId, int index, int maxWidth, int fontId)
    {
        initSharedIcons(false);
        this.name = name;
        this.index = index;
        this.maxWidth = maxWidth;
        font = fontId;
        // The icon is loaded before the text so that maxTextWidth already leaves room for it when
        // setText wraps.
        loadIcon(iconId);
        setText(text);
        computeHeight();
    }

    /**
     * Shared icons are built once. force makes them be rebuilt from SkinResources.
     */
    public static void initSharedIcons(boolean force)
    {
        if (defaultIcon == null || force)
        {
            defaultIcon = new Element(SkinResources.getImageAt(SkinResources.getItemIconIndex()), 1, 6);
            selectedIcon = new Element(SkinResources.getImageAt(SkinResources.getIconDotIndex()), 1, 6);
        }
    }

    public final void setText(String s)
    {
        if (s == null)
            return;
        text = s;
        int length = text.length();
        // A text that ends before the scroll offset is shown from its start.
        if (scrollOffset >= length)
            scrollOffset = 0;
        computeLayout();
        wrapText();
        // Full-text width, used by getTotalWidth when Canvas2 fits its width to the rows.
        textWidth = TextRenderer.stringWidth(text, font);
    }

    private void computeLayout()
    {
        // Text starts 3 px in, or after the icon plus another 3 px. A 14 px icon in a 100 px row
        // gives textX 20 and 80 px for text.
        textX = 3;
        if (icon != null)
            textX += iconWidth + 3;
        maxTextWidth = maxWidth - textX;
    }

    /**
     * The default and selected ids map to the shared icons and are flagged so resetScroll can swap
     * them. A positive id that ImageLoader does not have is loaded through ImageManager. Any other
     * id keeps the current icon.
     */
    private void loadIcon(int iconId)
    {
        Element element = null;
        if (iconId == SkinResources.getItemIconIndex())
        {
            icon = defaultIcon;
            useSharedIcon = true;
        }
        else if (iconId == SkinResources.getIconDotIndex())
        {
            icon = selectedIcon;
            useSharedIcon = true;
        }
        else if (iconId > 0 && (element = ImageLoader.getElement(iconId)) == null)
        {
            ImageManager.addFlags(1);
            icon = new Element(ImageManager.getImageEntryById(iconId, true, true), 6);
        }
        if (element == null)
        {
            setIcon(icon);
            return;
        }
        else
        {
            setIcon(element);
            return;
        }
    }

    public final void clearIcon()
    {
        icon = null;
        updateIconWidth();
        computeLayout();
    }

    private void setIcon(Element element)
    {
        icon = element;
        updateIconWidth();
        computeLayout();
    }

    public final void setIconData(ListItem2 item)
    {
        icon = new Element(item, 6);
        updateIconWidth();
        computeLayout();
    }

    public final ListItem2 getIconData()
    {
        // Requires an icon to be set.
        return icon.getImage();
    }

    private void updateIconWidth()
    {
        if (icon != null)
        {
            // Elements flagged 3 take a fixed 14 px.
            if (icon.getFlags() == 3)
            {
                iconWidth = 14;
                return;
            }
            iconWidth = icon.getWidth2();
            int i = icon.getHeight();
        }
        else
        {
            iconWidth = 0;
        }
    }

    private void computeHeight()
    {
        textHeight = TextRenderer.getLineHeight(font);
        // Large screens get 1.5 times the font's line height: a 12 px line gives textHeight 18 and
        // a row height of 20.
        if (Platform.isLargeScreen())
            textHeight = 3 * textHeight / 2;
        height = textHeight + 2;
    }

    public final void paint(Graphics g, int x, int y)
    {
        if (icon != null)
        {
            icon.tick();
            int iconY = y + 1 + textHeight / 2 + 1;
            icon.paintAt(g, x + 3, iconY, 6);
        }
        if (visibleText != null)
        {
            int textX = x + this.textX;
            int textY = (y + textHeight / 2 + 1) - 1;
            TextRenderer.drawString(g, visibleText, textX, textY, 2, font);
        }
    }

    /**
     * Takes the text from scrollOffset and keeps the longest prefix within maxTextWidth. With 6 px
     * characters and 20 px of room, the widths run 6, 12, 18, 24, so three characters show and
     * textTruncated stays true. The flag is cleared only when the last character fits.
     */
    private void wrapText()
    {
        if (text == null)
            return;
        if (text.length() == 0)
        {
            visibleText = "";
            return;
        }
        int width = 0;
        int j = 0;
        int cutPos = -1;
        visibleText = text.substring(scrollOffset);
        int length = visibleText.length();
        cutPos = -1;
        textTruncated = true;
        for (j = 0; j < length; j++)
        {
            width += TextRenderer.charWidth(visibleText.charAt(j), font);
            if (width > maxTextWidth)
            {
                cutPos = j;
                break;
            }
            if (j == length - 1)
            {
                cutPos = length;
                textTruncated = false;
            }
        }

        if (cutPos != -1)
            visibleText = visibleText.substring(0, cutPos);
    }

    /**
     * While the text is truncated, the window moves one character per step. Once the tail fits,
     * the offset returns to 0 with a 2 s hold, but visibleText is not rewrapped, so the tail stays
     * shown. The next step finds offset 0 and calls resetScroll(true), which shows the start and
     * holds again. Text that always fits goes straight to that third branch on every step.
     */
    private void scrollStep()
    {
        if (textTruncated)
        {
            scrollOffset++;
            wrapText();
        }
        else if (scrollOffset > 0)
        {
            lastScrollTime = System.currentTimeMillis() + 2000L;
            scrollOffset = 0;
        }
        else
        {
            resetScroll(true);
        }
    }

    /**
     * selected true marks the row as becoming selected: it starts with the 2 s hold and shows the
     * selected shared icon. selected false restores the default icon. Icons not loaded as shared
     * are left alone.
     */
    public final void resetScroll(boolean selected)
    {
        scrollOffset = 0;
        wrapText();
        if (selected)
            lastScrollTime = System.currentTimeMillis() + 2000L;
        // Shared icons are reloaded through loadIcon, which also refreshes iconWidth and the text
        // layout.
        if (useSharedIcon)
            if (selected)
            {
                loadIcon(SkinResources.getIconDotIndex());
                return;
            }
            else
            {
                loadIcon(SkinResources.getItemIconIndex());
                return;
            }
    }

    public final void update()
    {
        // Canvas2.tick calls this only for the selected row, so only that row scrolls.
        if (System.currentTimeMillis() - lastScrollTime >= scrollDelay)
        {
            lastScrollTime = System.currentTimeMillis();
            scrollStep();
        }
    }

    public final int getTotalWidth()
    {
        return textX + textWidth;
    }

    public final int getLabelId()
    {
        // Parses the name as a number; Canvas2.findItemById matches rows on it.
        return StringUtil.parseInt(name);
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("dj");
    }

    /**
     * After clearing, the next constructor rebuilds the shared icons through initSharedIcons.
     */
    public static void staticSuperCleaningRoutine()
    {
        defaultIcon = null;
        selectedIcon = null;
    }

}
