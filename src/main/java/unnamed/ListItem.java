/*
 * Shows one list row: an optional icon, then a single line of text that scrolls sideways when it
 * is wider than the space left. The constructor prepares the shared icons, then the icon, then the
 * text layout, then the height, because the text width depends on the icon. wrapText cuts the text
 * from scrollOffset to what fits in maxTextWidth. tick must be called repeatedly: it steps the
 * scroll every scrollInterval, with a 2-second pause at each end. resetScroll also swaps a shared
 * icon between the normal and selected images; both shared icons are static and used by every
 * item.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class ListItem{

    /** Базовое смещение текста */
    private int textX;
    /** Максимальная длина текста */
    private int maxTextWidth;
    /** Ширина иконки */
    private int iconWidth;
    /**
     * Either one of the two shared statics, an icon from the ImageLoader cache, or a view built
     * for this item; null means no icon.
     */
    private BarList icon;
    /** Шрифт текста */
    private int fontId;
    /** Заголовок */
    public String title;
    /** Результат, который список возвращает при выборе строки */
    public int fireResult;
    /** Текст */
    public String text;
    /** Видимый текст */
    private String visibleText;
    /** Смещение символов при прокрутке */
    private int scrollOffset;
    /** Время паузы */
    private long pauseUntil;
    /** Задержка */
    private long scrollInterval;
    /** Флаг переполнения текста */
    private boolean textOverflows;
    /**
     * True once the icon came from a shared id; only then does resetScroll swap the normal and
     * selected icons.
     */
    private boolean useSharedIcon;
    /**
     * Built lazily by rebuildSharedIcons and cleared by staticSuperCleaningRoutine.
     */
    private static BarList sharedIconOne = null;
    private static BarList sharedIconTwo = null;
    /** Подсказка */
    public String caption;
    /** Индекс ряда */
    public int priority;
    /** Ширина значения */
    private int textWidth;
    /** Значение */
    public String hint;
    public ItemRecord listener;
    /** Общая ширина */
    private int totalWidth;
    /** Высота текста */
    private int textHeight;
    /**
     * Row height: textHeight plus 2.
     */
    public int height;

    /** Конструктор. Создание элемента списка. (text, title, iconId, fireResult, width, fontId) */
    public ListItem(String text, String title, int iconId, int fireResult, int width, int fontId)
    {
        scrollInterval = 250L;
        // Must run before loadIcon, which assigns these statics to the item.
        rebuildSharedIcons(false);
        this.title = title;
        this.fireResult = fireResult;
        totalWidth = width;
        this.fontId = fontId;
        // The icon is loaded before setText, so the available text width already excludes the
        // icon.
        loadIcon(iconId);
        setText(text);
        layoutHeight();
    }

    public static void rebuildSharedIcons(boolean force)
    {
        // Built once unless forced; items already holding the old icons keep them until
        // resetScroll reloads them.
        if (sharedIconOne == null || force)
        {
            sharedIconOne = new BarList(GuiSkin.getImage(GuiSkin.getItemIconIndex()), 1, Graphics.LEFT | Graphics.VCENTER);
            sharedIconTwo = new BarList(GuiSkin.getImage(GuiSkin.getItemIconSelectedIndex()), 1, Graphics.LEFT | Graphics.VCENTER);
        }
    }

    /** Метод для отображения текста */
    public final void setText(String text)
    {
        // Null text leaves the current text as it is. Wrapping starts from the current
        // scrollOffset, or from 0 when the new text ends before it.
        if (text == null)
        {
            return;
        }
        this.text = text;
        int length = this.text.length();
        if (scrollOffset >= length)
        {
            scrollOffset = 0;
        }
        layoutWidths();
        wrapText();
        // Full unscrolled width, used by getTextEnd.
        textWidth = TextRenderer.stringWidth(this.text, fontId);
    }

    private void layoutWidths()
    {
        // 3 pixels of padding, plus the icon width and another 3 when there is an icon. iconWidth
        // 14 with totalWidth 100 gives textX 20 and maxTextWidth 80.
        textX = 3;
        if (icon != null)
        {
            textX += iconWidth + 3;
        }
        maxTextWidth = totalWidth - textX;
    }

    private void loadIcon(int iconId)
    {
        BarList cachedIcon = null;
        // An id that is not shared and not positive leaves the icon as it was, which is null in
        // the constructor.
        if (iconId == GuiSkin.getItemIconIndex())
        {
            icon = sharedIconOne;
            useSharedIcon = true;
        } else
        if (iconId == GuiSkin.getItemIconSelectedIndex())
        {
            icon = sharedIconTwo;
            useSharedIcon = true;
        } else
        if (iconId > 0 && (cachedIcon = ImageLoader.getCachedIcon(iconId)) == null)
        {
            ResourceManager.addBehaviorFlag(1);
            icon = new BarList(ResourceManager.getImageEntry(iconId, true, true), Graphics.LEFT | Graphics.VCENTER);
        }
        // A cached icon takes priority; otherwise the icon just assigned is applied so the widths
        // are recomputed.
        if (cachedIcon == null)
        {
            setIconView(icon);
        } else
        {
            setIconView(cachedIcon);
        }
    }

    /** Убираем иконку */
    public final void clearIcon()
    {
        icon = null;
        updateIconWidth();
        layoutWidths();
    }

    private void setIconView(BarList icon)
    {
        this.icon = icon;
        updateIconWidth();
        layoutWidths();
    }

    /** Задаем картинку иконки */
    public final void setIconImage(CachedImage img)
    {
        icon = new BarList(img, Graphics.LEFT | Graphics.VCENTER);
        updateIconWidth();
        layoutWidths();
    }

    /** Получаем картинку иконки */
    public final CachedImage getIconImage()
    {
        // icon must not be null here.
        return icon.getImage();
    }

    private void updateIconWidth()
    {
        if (icon != null)
        {
            // Icons whose first frame has flag 3 take a fixed width of 14.
            if (icon.getFrameFlag() == 3)
            {
                iconWidth  = 14;
                return;
            }
            {
                iconWidth = icon.getWidth();
                icon.getHeight();
                return;
            }
        } else
        {
            iconWidth = 0;
            return;
        }
    }

    private void layoutHeight()
    {
        textHeight = TextRenderer.getLineHeight(fontId);
        // Large screens get 1.5 times the line height: 12 becomes 18, which gives a height of 20.
        if (Platform.isLargeScreen())
        {
            textHeight = 3 * textHeight / 2;
        }
        height = textHeight + 2;
    }

    /** Отрисовка */
    public final void paint(Graphics g, int x, int y)
    {
        if(icon != null)
        {
            // Advances any icon animation on each paint, so it plays only while the row is
            // painted.
            icon.update();
            int iconX = x + 3 ;
            int iconY = y + 1 + textHeight / 2 + 1;
            icon.paintAt(g, iconX, iconY, Graphics.LEFT | Graphics.VCENTER);
        }
        if(visibleText != null)
        {
            int drawTextX = x + textX;
            int drawTextY = y + textHeight / 2 + 1 - 1;
            TextRenderer.drawString(g, visibleText, drawTextX, drawTextY, 2, fontId);
        }
    }

    private void wrapText()
    {
        if (text == null)
        {
            return;
        }
        if (text.length() == 0)
        {
            visibleText = "";
            return;
        }
        int width = 0;
        visibleText = text.substring(scrollOffset);
        int length = visibleText.length();
        // Widths are summed until the first character that overflows, and the characters before it
        // are kept. With maxTextWidth 20 and width 6 per character, the fourth character reaches
        // 24, so 3 are shown.
        int charsOnLine = -1;
        textOverflows = true;
        for (int i = 0; i < length; i++)
        {
            width += TextRenderer.charWidth(visibleText.charAt(i), fontId);
            if (width > maxTextWidth)
            {
                charsOnLine = i;
                break;
            }
            if (i == length - 1)
            {
                charsOnLine = length;
                textOverflows = false;
            }
        }
        if (charsOnLine != -1)
        {
            visibleText = visibleText.substring(0, charsOnLine);
        }
    }

    /**
     * While the tail still overflows, shift by one character. Once it fits, pause 2 seconds on the
     * tail and jump scrollOffset back to 0 without rewrapping. The next step then sees offset 0,
     * so resetScroll redraws from the start and pauses again.
     */
    private void scrollText()
    {
        if (textOverflows)
        {
            scrollOffset++;
            wrapText();
            return;
        }
        if (scrollOffset > 0)
        {
            pauseUntil = System.currentTimeMillis() + 2000L;
            scrollOffset = 0;
        } else
        {
            // Passing true also switches a shared icon to the selected image.
            resetScroll(true);
        }
    }

    /** Перезапускаем прокрутку */
    public final void resetScroll(boolean selected)
    {
        scrollOffset = 0;
        wrapText();
        if (selected)
        {
            pauseUntil = System.currentTimeMillis() + 2000L;
        }
        if (useSharedIcon)
        {
            if (selected)
            {
                loadIcon(GuiSkin.getItemIconSelectedIndex());
            } else
            {
                loadIcon(GuiSkin.getItemIconIndex());
            }
        }
    }

    /** Прокрутка с заданной задержкой */
    public final void tick()
    {
        // pauseUntil serves as the time of the last step, and setting it 2000 ms ahead delays the
        // next step by 2250 ms at the default interval.
        if (System.currentTimeMillis() - pauseUntil >= scrollInterval)
        {
            pauseUntil = System.currentTimeMillis();
            scrollText();
        }
    }

    /** Возвращает завершение пункта */
    public final int getTextEnd()
    {
        // Uses the full text width, so the result can extend past totalWidth while the text is
        // scrolled.
        return textX + textWidth;
    }

    /** Возвращает номер из заголовка */
    public final int getId()
    {
        return StringUtil.parseInt(title);
    }


    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("bl");
    }

    public static void staticSuperCleaningRoutine()
    {
        // Cleared statics are rebuilt by the next constructor through rebuildSharedIcons.
        sharedIconOne = null;
        sharedIconTwo = null;
    }


    static
    {
        CalraRel.classLoaded("bl");
    }
}
