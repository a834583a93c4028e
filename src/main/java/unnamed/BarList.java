/*
 * Draws one view in one of five modes kept in mode: 1 stacks every frame, 2 plays a timed frame
 * sequence, 3 tiles one image as a grid, 4 draws a filled or outlined rectangle, and 5 draws text.
 * loadFromData parses key/value text and passes it to one private setter, which sets mode and that
 * mode's fields; the image constructors build mode-1 views directly. A sequence starts paused, and
 * paintAt draws nothing while paused. update must be called repeatedly: it unpauses once every
 * frame is ready, then advances frames by their durations. updateBounds keeps bounds and the
 * inherited size equal to the union of the frame rectangles.
 */
package unnamed;

import galaxy.Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class BarList extends Rect2
{

    /** Размеры */
    private Rect2   bounds;

    /**
     * Fixed-capacity storage: addFrame never grows it, so there are five slots after the default
     * constructor and one after the image constructors; setFrames swaps in a whole new array.
     */
    private Cell[]  frames;
    /** Количество кадров */
    public int      frameCount;
    /**
     * 1 stacked frames, 2 sequence, 3 grid, 4 rectangle, 5 text; paintAt and update branch on this
     * value.
     */
    private int     mode;
    /**
     * Position inside sequence; currentFrame is the frames index taken from sequence at this
     * position.
     */
    private int     frameIndex;
    private int     currentFrame;
    private int     sequenceLength;
    /**
     * Shared by two modes: in mode 2 a value of 2 makes the sequence loop, and in mode 4 a value
     * of 1 fills the rectangle instead of outlining it.
     */
    private int     animType;
    private long    lastFrameTime;
    /**
     * Milliseconds the current frame stays shown; 0 stops update from advancing further.
     */
    private long    frameDelay;
    private int     frameDurations[];
    private int     sequence[];
    private int     fillColor;
    private int     borderWidth;
    private String  text;
    private WordWrapFont font;
    private int     textAlign;
    private CachedImage  gridImage;
    private int     gridCols;
    private int     gridRows;
    private int     gridGapX;
    private int     gridGapY;
    /**
     * Extra x shift added per row and y shift added per column, so non-zero values skew the grid.
     */
    private int     gridStepX;
    private int     gridStepY;
    /** Выравнивание */
    public int      alignment;
    /** Ставим или убираем с паузы */
    public boolean  paused;
    /** Максимальная глубина */
    public int      maxDepth;
    /** Глубина */
    public int      depth;

    /**
     * Empty mode-1 view with room for five frames through addFrame.
     */
    public BarList()
    {
        alignment = 0;
        bounds = new Rect2();
        mode = 1;
        frames = new Cell[5];
    }

    public BarList(int align)
    {
        this();
        alignment = align;
    }

    /**
     * One-frame mode-1 view; align becomes that frame's default anchor.
     */
    public BarList(Image img, int flag, int align)
    {
        alignment = 0;
        bounds = new Rect2();
        mode = 1;
        frames = new Cell[1];
        Cell f = new Cell(img, flag);
        f.anchor = align;
        addFrame(f);
    }

    public BarList(CachedImage img, int align)
    {
        alignment = 0;
        bounds = new Rect2();
        mode = 1;
        frames = new Cell[1];
        Cell f = new Cell(img);
        f.anchor = align;
        addFrame(f);
    }

    /** Получить флаг кадра */
    public final int getFrameFlag()
    {
        // Flag of the first frame, or 0 when there are no frames.
        if (frames == null || frameCount <= 0)
        {
            return 0;
        } else
        {
            return frames[0].getFlag();
        }
    }

    /** Подгружаем данные в виде массива */
    public final void loadFromData(byte data[])
    {
        String view;
        // data must not be null because data.length is read first; undecodable data leaves the
        // view unchanged.
        if ((view = TextDecoder.decode(data, 0, data.length)) == null)
        {
            return;
        }
        Midlet.sout("VIEW data = " + view);
        KeyValueParser parser = new KeyValueParser(view);
        mode = parser.getInt("type");
        depth = parser.getInt("depth");
        // Negative depth is clamped to 0.
        if (depth < 0)
        {
            depth = 0;
        }
        // Modes 1 and 2 share the keys imgid, imgpos, align, time and seq; a missing key leaves
        // its array null, but imgid must be present because the loaders read imgid.length.
        if (mode == 1 || mode == 2)
        {
            int imgid[] = null;
            int imgpos[][] = null;
            int align[] = null;
            int time[] = null;
            int seq[] = null;
            String p;
            if ((p = parser.getString("imgid")) != null)
            {
                imgid = KeyValueParser.parseIntArray(p);
            }
            if ((p = parser.getString("imgpos")) != null)
            {
                imgpos = KeyValueParser.parseIntMatrix(p);
            }
            if ((p = parser.getString("align")) != null)
            {
                align = KeyValueParser.parseIntArray(p);
            }
            if ((p = parser.getString("time")) != null)
            {
                time = KeyValueParser.parseIntArray(p);
            }
            if ((p = parser.getString("seq")) != null)
            {
                seq = KeyValueParser.parseIntArray(p);
            }
            int loop = parser.getInt("animType");
            // Only mode 2 uses time, seq and animType; mode 1 keeps just ids, positions and
            // anchors.
            if (mode != 1)
            {
                loadAnimation(imgid, imgpos, align, time, seq, loop);
            } else
            {
                loadImageFrames(imgid, imgpos, align);
            }
        } else
        if (mode == 4)
        {
            int w = parser.getInt("w");
            int h = parser.getInt("h");
            w = PlanetScene.scaleX(w);
            h = PlanetScene.scaleX(h);
            int color = 0;
            String c;
            if ((c = parser.getString("color")) != null)
            {
                color = StringUtil.parseColor(c);
            }
            int style = parser.getInt("rectType");
            int lw = parser.getInt("lineWidth");
            // Line widths of 0 or below become 1, so the border branch in paintAt always has a
            // width.
            if (lw <= 0)
            {
                lw = 1;
            }
            setRect(w, h, color, style, lw);
        } else
        if (mode == 5)
        {
            setText(parser.getString("text"), parser.getInt("align"), parser.getInt("color"), parser.getInt("font"));
        } else
        if (mode == 3)
        {
            int imageId = parser.getInt("align");
            // Defaults when keys are absent: grid at 0,0, one column by one row, no gaps and no
            // skew.
            int posArr[] = {
                0, 0
            };
            int dimArr[] = {
                1, 1
            };
            int gap[] = {
                0, 0
            };
            int shift[] = {
                0, 0
            };
            String p;
            if ((p = parser.getString("pos")) != null)
            {
                posArr = KeyValueParser.parseIntArray(p);
            }
            if ((p = parser.getString("dim")) != null)
            {
                dimArr = KeyValueParser.parseIntArray(p);
            }
            if ((p = parser.getString("dxy")) != null)
            {
                gap = KeyValueParser.parseIntArray(p);
            }
            if ((p = parser.getString("dxy1")) != null)
            {
                shift = KeyValueParser.parseIntArray(p);
            }
            // Position, gap and skew values are scaled with PlanetScene.scaleX; the column and row
            // counts are not.
            setGrid(imageId, PlanetScene.scaleX(posArr[0]), PlanetScene.scaleX(posArr[1]), dimArr[0], dimArr[1], PlanetScene.scaleX(gap[0]), PlanetScene.scaleX(gap[1]), PlanetScene.scaleX(shift[0]), PlanetScene.scaleX(shift[1]));
        }
    }

    /**
     * imgpos and align, when given, need at least imgid.length entries; each frame is appended
     * through addFrame, so the count is also limited by the frames capacity.
     */
    private void loadImageFrames(int imgid[], int imgpos[][], int align[])
    {
        mode = 1;
        for (int i = 0; i < imgid.length; i++)
        {
            Midlet.sout("view.load pic = " + imgid[i]);
            Cell f = new Cell((new StringBuffer()).append("").append(imgid[i]).toString(), true);
            if (imgpos != null)
            {
                // The data y is negated, so a positive value moves the frame up the screen.
                f.setPosition(PlanetScene.scaleX(imgpos[i][0]), -PlanetScene.scaleX(imgpos[i][1]));
            }
            if (align != null)
            {
                f.anchor = align[i];
            }
            addFrame(f);
        }

    }

    /**
     * Unlike loadImageFrames, builds a new array of exactly imgid.length frames and hands it to
     * setSequence, so there is no capacity limit.
     */
    private void loadAnimation(int imgid[], int imgpos[][], int align[], int time[], int seq[], int animType)
    {
        sequenceLength = imgid.length;
        Cell framesA[] = new Cell[sequenceLength];
        for (int i = 0; i < sequenceLength; i++)
        {
            Midlet.sout("view.load pic = " + imgid[i]);
            Cell f = new Cell((new StringBuffer()).append("").append(imgid[i]).toString(), true);
            if (imgpos != null)
            {
                f.setPosition(PlanetScene.scaleX(imgpos[i][0]), -PlanetScene.scaleX(imgpos[i][1]));
            }
            if (align != null)
            {
                f.anchor = align[i];
            }
            framesA[i] = f;
        }

        setSequence(framesA, time, seq, animType);
    }

    private void setRect(int w, int h, int color, int style, int lw)
    {
        mode = 4;
        animType = style;
        borderWidth = lw;
        fillColor = color;
        setSize(w, h);
    }

    private void setText(String text, int align, int color, int fontId)
    {
        mode = 5;
        this.text = text;
        font = TextRenderer.getFont(color);
        font.setColor(fontId);
        textAlign = align;
    }

    private void setGrid(int id, int left, int top, int col, int row, int gapX, int gapY, int shiftX, int shiftY)
    {
        mode = 3;
        // The image may not be loaded yet; paintAt draws the grid only once isDone returns true.
        gridImage = ResourceManager.getImageEntry(String.valueOf(id));
        gridCols = col;
        gridRows = row;
        gridGapX = gapX;
        gridGapY = gapY;
        gridStepX = shiftX;
        gridStepY = shiftY;
        setPosition(left, top);
    }

    /** Добавить кадр анимации */
    public final Cell addFrame(Cell frame)
    {
        // frameCount must be below frames.length, or the write throws
        // ArrayIndexOutOfBoundsException.
        frames[frameCount] = frame;
        frameCount++;
        updateBounds();
        return frame;
    }

    private void setFrames(Cell frames[])
    {
        this.frames = frames;
        frameCount = frames.length;
        updateBounds();
    }

    /** Установка последовательности анимации */
    public final void setSequence(Cell frames[], int durs[], int seq[], int loop)
    {
        // Pausing first hides the view and makes update wait until every new frame is ready before
        // restartAnimation starts playback.
        pauseAnimation();
        setFrames(frames);
        frameDurations = durs;
        // With no seq, frames play in order: durs of length 3 gives seq {0, 1, 2}. durs must then
        // be non-null.
        if (seq == null)
        {
            seq = new int[durs.length];
            for (int i = 0; i < seq.length; i++)
            {
                seq[i] = i;
            }

        }
        sequence = seq;
        // frameDurations is indexed by frameIndex, so durs needs at least seq.length entries.
        sequenceLength = seq.length;
        setLoopMode(loop);
    }

    private void setLoopMode(int loop)
    {
        mode = 2;
        animType = loop;
    }

    /** Расрисовка с заданными координатами */
    public final void paint(Graphics g, int x, int y)
    {
        paintAt(g, x, y, -1);
    }

    /** Расрисовка с заданными координатами с центрированием */
    public final void paintAligned(Graphics g, int x, int y)
    {
        paintAt(g, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Расрисовка с заданными координатами и выравниванием */
    public final void paintAt(Graphics g, int x, int y, int anc)
    {
        if (paused)
        {
            return;
        }
        if (mode == 1)
        {
            // Drawn from last to first, so frame 0 ends up on top.
            for (int i = frameCount - 1; i >= 0; i--)
            {
                frames[i].paintAt(g, x + left, y + top, anc);
            }

        } else
        if (mode == 2 && frameIndex < sequenceLength)
        {
            frames[currentFrame].paintAt(g, x + left, y + top, anc);
        } else
        if (mode == 4)
        {
            g.setColor(fillColor);
            if (animType == 1)
            {
                g.fillRect(x + left, y + top, width, height);
            } else
            if (borderWidth == 1)
            {
                g.drawRect(x + left, y + top, width, height);
            } else
            {
                // A thick border is built from four filled strips inside width by height. For
                // example, width 20 and borderWidth 3 put the right strip at left + 17, 3 pixels
                // wide.
                int left = x + this.left;
                int top = y + this.top;
                g.fillRect(left, top, width, borderWidth);
                g.fillRect(left, top + height - borderWidth, width, borderWidth);
                g.fillRect(left, top, borderWidth, height);
                g.fillRect(left + width - borderWidth, top, borderWidth, height);
            }
        } else
        if (mode == 5)
        {
            if (font != null)
            {
                font.drawString(g, text, x + left, y + top, textAlign);
            }
        } else
        if (mode == 3 && gridImage != null && gridImage.isDone())
        {
            int drawX = 0;
            int drawY = 0;
            int gridImageWidth = gridImage.getWidth();
            int gridImageHeight = gridImage.getHeight();
            for (int row = 0; row < gridRows; row++)
            {
                for (int col = 0; col < gridCols; col++)
                {
                    // Column step is the image width plus the gap, and each row adds gridStepX.
                    // With width 10, gap 2 and stepX 4, column 2 of row 1 lands at x + left + 24 +
                    // 4.
                    drawX = (x + left + col * (gridImageWidth + gridGapX)) + row * gridStepX;
                    drawY = (y + top + row * (gridImageHeight + gridGapY)) + col * gridStepY;
                    gridImage.draw(g, drawX, drawY, 0);
                }

            }

        }
    }

    /**
     * With no frames, bounds and size stay as they were.
     */
    private void updateBounds()
    {
        if (frameCount == 0)
        {
            return;
        }
        int minX = frames[0].getLeft();
        int minY = frames[0].getTop();
        int maxX = frames[0].getRight();
        int maxY = frames[0].getBottom();
        for (int i = 1; i < frameCount; i++)
        {
            if (frames[i].getLeft() < minX)
            {
                minX = frames[i].getLeft();
            }
            if (frames[i].getTop() < minY)
            {
                minY = frames[i].getTop();
            }
            if (frames[i].getRight() > maxX)
            {
                maxX = frames[i].getRight();
            }
            if (frames[i].getBottom() > maxY)
            {
                maxY = frames[i].getBottom();
            }
        }

        // Union of the frame rectangles. Frames spanning x -5..5, y -10..0 and x 0..8, y -4..2
        // give bounds (-5, -10, 13, 12).
        bounds.setBounds(minX, minY, maxX - minX, maxY - minY);
        // Only the size follows the bounds; left and top of the view are not changed.
        setSize(bounds.getWidth(), bounds.getHeight());
    }

    /** Получаем границы */
    public final Rect2 getBounds(boolean recompute)
    {
        // Without recompute, the bounds returned are those from the last addFrame, setFrames or
        // recompute, even if frames have moved since.
        if (recompute)
        {
            updateBounds();
        }
        return bounds;
    }

    /** Загрузка всех кадров */
    public final void reloadFrames()
    {
        // Replaces each frame's image with the entry looked up by that image's path; every frame
        // must have a non-null image.
        for (int i = 0; i < frameCount; i++)
        {
            CachedImage c = frames[i].frame;
            CachedImage cimage = ResourceManager.getImageEntry(c.path);
            frames[i].frame = cimage;
        }

    }

    /** Получить кадр по заданному индексу */
    public final Cell getFrame(int i)
    {
        // Any index outside 0..frameCount-1 gives null.
        if (i < 0 || i > frameCount - 1)
        {
            return null;
        } else
        {
            return frames[i];
        }
    }

    /** Получить изображение первого кадра */
    public final CachedImage getImage()
    {
        if (frameCount == 0)
        {
            return null;
        } else
        {
            return frames[0].frame;
        }
    }

    /** Обновление */
    public final void update()
    {
        if (mode == 2)
        {
            if (paused)
            {
                // While paused, readiness is polled on every call; zero frames count as all ready,
                // so playback restarts at once.
                boolean allReady = true;
                for (int i = 0; i < frameCount; i++)
                {
                    if (frames[i].isReady())
                    {
                        continue;
                    }
                    allReady = false;
                    break;
                }

                if (allReady)
                {
                    paused = false;
                    restartAnimation();
                }
                return;
            }
            // Advances at most one frame per call, even if several durations have elapsed.
            if (frameDelay > 0L && System.currentTimeMillis() - lastFrameTime >= frameDelay)
            {
                frameIndex++;
                // Looping wraps the index: with a length of 3, index 2 goes to 3 and then to 0.
                if (animType == 2)
                {
                    frameIndex %= sequenceLength;
                }
                if (frameIndex < sequenceLength)
                {
                    currentFrame = sequence[frameIndex];
                    frameDelay = frameDurations[frameIndex];
                    lastFrameTime = System.currentTimeMillis();
                } else
                {
                    // Past the end with no looping, the delay becomes 0 so later calls do nothing.
                    frameDelay = 0L;
                }
            }
        }
    }

    /** Перезапуск анимации */
    public final void restartAnimation()
    {
        // An empty sequence is ignored; otherwise playback starts from the first entry and its
        // duration.
        if (sequenceLength > 0)
        {
            lastFrameTime = System.currentTimeMillis();
            frameDelay = frameDurations[0];
            frameIndex = 0;
            currentFrame = sequence[frameIndex];
        }
    }

    private void pauseAnimation()
    {
        paused = true;
    }

    /**
     * Repeats the registration call made by the static initializer.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("bj");
    }

    public static void staticSuperCleaningRoutine()
    {
    }


    static
    {
        CalraRel.classLoaded("bj");
    }
}
