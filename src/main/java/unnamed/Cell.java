package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * A drawable frame placed at (left, top), which the bounds methods treat as the frame's
 * bottom-centre point.
 */
public final class Cell extends Rect2
{

    /** Текущий кадр */
    public CachedImage frame;
    /** Выравнивание. Из <b>Graphics</b> */
    public int          anchor;
    /** Смещение по Y */
    public int          offsetY;


    /** Создание Cell с заданным кадром */
    public Cell(CachedImage f)
    {
        // Graphics.BOTTOM | Graphics.HCENTER matches getLeft, getRight and getTop, which measure
        // out from a bottom-centre point.
        anchor = Graphics.BOTTOM | Graphics.HCENTER;
        frame = f;
    }

    /** Создание Cell с заданным изображением и флагом. Из <b>BarList</b> */
    public Cell(Image img, int flag)
    {
        anchor = Graphics.BOTTOM | Graphics.HCENTER;
        setImage(img, flag);
    }

    /** Создание Cell с заданным источником и флагом */
    public Cell(String src, boolean useEntry)
    {
        anchor = Graphics.BOTTOM | Graphics.HCENTER;
        // With useEntry set, the entry is used as returned and may be null. Otherwise a missing
        // entry is replaced by a CachedImage built from src, so frame is never null on that path.
        if (useEntry)
        {
            frame = ResourceManager.getImageEntry(src);
            return;
        }
        CachedImage cimage = ResourceManager.getImageEntry(src, true, false);
        if (cimage == null)
        {
            cimage = new CachedImage(src);
        }
        this.frame = cimage;
    }

    /** Скопировать кадр */
    public final void copyFrame()
    {
        if (frame == null)
        {
            return;
        }
        // Replaces the frame with whatever resolve() returns. A null frame stays null.
        frame = frame.resolve();
    }

    private void setImage(Image image, int flag)
    {
        CachedImage cimage = new CachedImage(image);
        cimage.kind = flag;
        frame = cimage;
    }

    /** Возвращает активен ли кадр */
    public final boolean isReady()
    {
        if (frame != null)
        {
            return frame.isDone();
        }
        return false;
    }

    /** Отрисовка с заданными координатами */
    public final void paint(Graphics g, int x, int y)
    {
        paintAt(g, x, y, -1);
    }

    /** Отрисовка с заданными координатами и выравниванием */
    public final void paintAt(Graphics g, int x, int y, int anc)
    {
        if (frame == null)
        {
            return;
        }
        // A negative anchor means "use this cell's own anchor"; paint passes -1 for that.
        if (anc < 0)
        {
            anc = anchor;
        }
        frame.draw(g, x + left, y + top + offsetY, anc);
    }

    /** Возвращает левую границу*/
    public final int getLeft()
    {
        // Example: left 10, width 20 gives 0..20. With an odd width of 21 the integer halves give
        // 0..20 too, one pixel short of the width.
        return left - getWidth3() / 2;
    }

    /** Возвращает правую границу*/
    public final int getRight()
    {
        return left + getWidth3() / 2;
    }

    /** Возвращает верхнюю границу*/
    public final int getTop()
    {
        // Example: top 50, height 30 gives a top of 20. Without a frame, width and height are 0
        // and all four bounds collapse to (left, top).
        return top - getHeight();
    }

    /** Возвращает нижнюю границу*/
    public final int getBottom()
    {
        return top;
    }

    /** Возвращает ширину*/
    public final int getWidth3()
    {
        if (frame == null)
        {
            return 0;
        } else
        {
            return frame.getWidth();
        }
    }

    /** Возвращает высоту*/
    public final int getHeight()
    {
        if (frame == null)
        {
            return 0;
        } else
        {
            return frame.getHeight();
        }
    }

    /** Задаем позицию */
    public final void setPosition(int x, int y)
    {
        left = x;
        top = y;
    }

    /** Возвращает источник */
    public final String getSource()
    {
        if (frame == null)
        {
            return null;
        } else
        {
            return frame.path;
        }
    }

    /** Возвращает флаг */
    public final int getFlag()
    {
        if (frame != null)
        {
            return frame.kind;
        } else
        {
            return 0;
        }
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("bi");
    }

    public static void staticSuperCleaningRoutine()
    {
    }


    static
    {
        CalraRel.classLoaded("bi");
    }
}
