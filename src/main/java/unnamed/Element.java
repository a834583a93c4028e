/*
 * Holds one drawable item whose type code picks how it paints: a stack of sprites (1), a timed
 * frame animation over sprites (2), a grid of one repeated image (3), a filled or outlined
 * rectangle (4), or a line of text (5). loadFromData parses key/value text into one of these
 * setups, and the private setters fix the type field to match. tick must be called regularly to
 * move an animation on, and paintAt draws by the current type at the given offset plus the
 * element's own x and y. Adding or replacing sprites goes through addSprite or setSprites, both of
 * which recompute the union bounds and the element's size.
 */
package unnamed;

import galaxy.Midlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class Element extends Rect {
    /**
     * Slots beyond spriteCount are unused; the array is replaced by a larger one when full, or by
     * the frame array of an animation.
     */
    private Sprite[] sprites;
    public int spriteCount;
    /**
     * Union of the sprites' rectangles in the element's own coordinates, not offset by its x and
     * y; getBounds hands out this same object.
     */
    private Rect bounds;
    /**
     * Type code as chosen in loadFromData: 1 sprites, 2 animation, 3 tiles, 4 rectangle, 5 text;
     * any other value paints nothing.
     */
    private int type;
    public int zOrder;
    /**
     * While true paintAt draws nothing; for an animation, tick clears it once every frame image
     * has loaded.
     */
    public boolean paused;
    /**
     * Position within frameOrder and frameTimes, not a sprite index; reaching frameCount ends a
     * non-looping animation.
     */
    private int frameIndex;
    /**
     * Index into sprites of the frame on show, taken from frameOrder.
     */
    private int currentFrame;
    private int frameCount;
    /**
     * For an animation, 2 makes the steps wrap around; for a rectangle it holds the style, where 1
     * means filled.
     */
    private int loopMode;
    /**
     * Millisecond start of the current step and how long it lasts; a duration of zero or less
     * stops tick from advancing.
     */
    private long frameStart;
    private long frameDuration;
    private int[] frameTimes;
    private int[] frameOrder;
    private int fillColor;
    private int strokeWidth;
    private String text;
    private TextWrapper textPainter;
    private int textAlign;
    private ListItem2 tileImage;
    private int tileCols;
    private int tileRows;
    private int tileSpacingX;
    private int tileSpacingY;
    private int tileOffsetX;
    private int tileOffsetY;
    /**
     * depth and priority are the keys Scene.sortByZ orders children by, both descending.
     */
    public int depth;
    public int priority;

    static { CalraRel.classLoaded("dh"); }

    /**
     * Starts as an empty sprite stack with room for five sprites before the array must grow.
     */
    public Element() { this.bounds = new Rect(); this.type = 1; this.sprites = new Sprite[5]; }

    public Element(int z) { this(); this.zOrder = z; }

    /**
     * Wraps a ready image as the single sprite of a type 1 element, drawn with the given anchor;
     * addSprite also sizes the element to the image.
     */
    public Element(Image img, int imageType, int anchor) {
        this.bounds = new Rect();
        this.type = 1;
        this.sprites = new Sprite[1];
        Sprite s = new Sprite(img, imageType);
        s.anchor = anchor;
        this.addSprite(s);
    }

    public Element(ListItem2 img, int anchor) {
        this.bounds = new Rect();
        this.type = 1;
        this.sprites = new Sprite[1];
        Sprite s = new Sprite(img);
        s.anchor = anchor;
        this.addSprite(s);
    }

    /**
     * Returns the type stored on the first sprite's image entry, or 0 when there are no sprites.
     */
    public final int getFlags() {
        if(this.spriteCount > 0) return this.sprites[0].getFlags();
        return 0;
    }

    /**
     * When decoding gives null nothing changes. Pixel values go through PlanetScene2.scaleX, while
     * counts such as tile columns and rows do not.
     */
    public final void loadFromData(byte[] data) {
        String str;
        if((str = TextDecoder.decode(data, 0, data.length)) == null) return;
        Midlet.sout(new StringBuffer().append("VIEW data = ").append(str).toString());
        KeyValueParser parser = new KeyValueParser(str);
        this.type = parser.getInt("type");
        this.depth = parser.getInt("depth");
        // A negative depth is clamped to 0.
        if(this.depth < 0) this.depth = 0;
        if(this.type == 1 || this.type == 2) {
            int[] time = null;
            int[] align = null;
            int[][] imgpos = (int[][])null;
            int[] imgid = null;
            int[] seq = null;
            String s;
            // Each array key is optional and a missing one leaves null; the loaders skip missing
            // positions and anchors but need ids, and an animation also needs times.
            if((s = parser.getString("imgid")) != null) imgid = KeyValueParser.parseIntArray(s);
            String p;
            if((p = parser.getString("imgpos")) != null) imgpos = KeyValueParser.parseIntMatrix(p);
            String a;
            if((a = parser.getString("align")) != null) align = KeyValueParser.parseIntArray(a);
            String t;
            if((t = parser.getString("time")) != null) time = KeyValueParser.parseIntArray(t);
            String sq;
            if((sq = parser.getString("seq")) != null) seq = KeyValueParser.parseIntArray(sq);
            int mode = parser.getInt("animType");
            // The only other value reaching here is 2, so this picks the animation loader.
            if(this.type != 1) this.loadAnimation(imgid, imgpos, align, time, seq, mode);
            else this.loadPictures(imgid, imgpos, align);
        } else if(this.type == 4) {
            int w = parser.getInt("w"), h = parser.getInt("h");
            // Both width and height are scaled with scaleX.
            int sw = PlanetScene2.scaleX(w), sh = PlanetScene2.scaleX(h);
            int color = 0;
            String cs;
            if((cs = parser.getString("color")) != null) color = StringUtil.parseColor(cs);
            int style = parser.getInt("rectType");
            int lw = parser.getInt("lineWidth");
            // A line width of zero or less becomes 1, the width drawn with drawRect.
            if(lw <= 0) lw = 1;
            this.setRect(sw, sh, color, style, lw);
        } else if(this.type == 5) {
            this.setText(parser.getString("text"), parser.getInt("align"), parser.getInt("color"), parser.getInt("font"));
        } else if(this.type == 3) {
            int imageId = parser.getInt("align");
            int[] posArr = {0, 0};
            String s;
            int[] v;
            // Each pair falls back to its default when the key is missing or gives fewer than two
            // numbers: position 0,0, one column and one row, no gap and no shift.
            if((s = parser.getString("pos")) != null && (v = KeyValueParser.parseIntArray(s)) != null && v.length >= 2) posArr = v;
            int[] dimArr = {1, 1};
            if((s = parser.getString("dim")) != null && (v = KeyValueParser.parseIntArray(s)) != null && v.length >= 2) dimArr = v;
            int[] gap = {0, 0};
            if((s = parser.getString("dxy")) != null && (v = KeyValueParser.parseIntArray(s)) != null && v.length >= 2) gap = v;
            int[] shift = {0, 0};
            if((s = parser.getString("dxy1")) != null && (v = KeyValueParser.parseIntArray(s)) != null && v.length >= 2) shift = v;
            // dxy is the spacing added between cells, and dxy1 shifts each row sideways and each
            // column vertically in paintAt.
            this.setTiles(imageId, PlanetScene2.scaleX(posArr[0]), PlanetScene2.scaleX(posArr[1]), dimArr[0], dimArr[1], PlanetScene2.scaleX(gap[0]), PlanetScene2.scaleX(gap[1]), PlanetScene2.scaleX(shift[0]), PlanetScene2.scaleX(shift[1]));
        }
    }

    /**
     * Builds one sprite per image id, looked up by its decimal name; a null id list leaves the
     * element empty.
     */
    private void loadPictures(int[] ids, int[][] pos, int[] align) {
        this.type = 1;
        if(ids == null) return;
        for(int i = 0; i < ids.length; i++) {
            Midlet.sout(new StringBuffer().append("view.load pic = ").append(ids[i]).toString());
            Sprite s = new Sprite(new StringBuffer().append("").append(ids[i]).toString(), true);
            // Data y counts upward, so it is negated for screen y, which grows downward; a
            // sprite's x and y are its bottom-centre point for bounds.
            if(hasPos(pos, i)) s.setPosition(PlanetScene2.scaleX(pos[i][0]), -PlanetScene2.scaleX(pos[i][1]));
            if(align != null && i < align.length) s.anchor = align[i];
            this.addSprite(s);
        }
    }

    private static boolean hasPos(int[][] pos, int i) {
        return pos != null && i < pos.length && pos[i] != null && pos[i].length >= 2;
    }

    /**
     * Checks the whole sequence before creating any sprite, so bad data returns with no frames
     * loaded.
     */
    private void loadAnimation(int[] ids, int[][] pos, int[] align, int[] times, int[] seq, int mode) {
        if(ids == null || times == null) return;
        int frames = seq != null ? seq.length : times.length;
        // Every played step needs a duration, so a sequence longer than the time list is rejected;
        // e.g. three times with seq 0,1,2,1 fails.
        if(frames > times.length) return;
        for(int i = 0; i < frames; i++) {
            int f = seq != null ? seq[i] : i;
            // Each sequence entry, or each index when there is no sequence, must name a listed
            // image; with no sequence this rejects a time list longer than the id list.
            if(f < 0 || f >= ids.length) return;
        }
        // One sprite per image id; setAnimation later resets frameCount to the sequence length.
        this.frameCount = ids.length;
        Sprite[] imgs = new Sprite[this.frameCount];
        for(int i = 0; i < this.frameCount; i++) {
            Midlet.sout(new StringBuffer().append("view.load pic = ").append(ids[i]).toString());
            Sprite s = new Sprite(new StringBuffer().append("").append(ids[i]).toString(), true);
            if(hasPos(pos, i)) s.setPosition(PlanetScene2.scaleX(pos[i][0]), -PlanetScene2.scaleX(pos[i][1]));
            if(align != null && i < align.length) s.anchor = align[i];
            imgs[i] = s;
        }
        this.setAnimation(imgs, times, seq, mode);
    }

    /**
     * The rectangle's style reuses loopMode; width and height come from setSize, not from sprites.
     */
    private void setRect(int w, int h, int color, int style, int lw) {
        this.type = 4;
        this.loopMode = style;
        this.strokeWidth = lw;
        this.fillColor = color;
        this.setSize(w, h);
    }

    private void setText(String txt, int align, int color, int font) {
        this.type = 5;
        this.text = txt;
        this.textPainter = TextRenderer.getWrapper(color);
        this.textPainter.setColor(font);
        this.textAlign = align;
    }

    /**
     * The image entry is fetched by the decimal id, and the grid starts at the element position
     * set here.
     */
    private void setTiles(int imageId, int x, int y, int cols, int rows, int gapX, int gapY, int shiftX, int shiftY) {
        this.type = 3;
        this.tileImage = ImageManager.getImageEntry(String.valueOf(imageId));
        this.tileCols = cols;
        this.tileRows = rows;
        this.tileSpacingX = gapX;
        this.tileSpacingY = gapY;
        this.tileOffsetX = shiftX;
        this.tileOffsetY = shiftY;
        this.setPosition(x, y);
    }

    /**
     * When full the array grows to twice its length plus one, e.g. 5 slots become 11 and 1 becomes
     * 3; bounds are recomputed after each add.
     */
    public final Sprite addSprite(Sprite s) {
        if(this.spriteCount >= this.sprites.length) {
            Sprite[] grown = new Sprite[this.sprites.length * 2 + 1];
            System.arraycopy(this.sprites, 0, grown, 0, this.spriteCount);
            this.sprites = grown;
        }
        this.sprites[this.spriteCount++] = s;
        this.recomputeBounds();
        return s;
    }

    /**
     * Takes the given array as the sprite store itself, so its length becomes spriteCount.
     */
    private void setSprites(Sprite[] imgs) {
        this.sprites = imgs;
        this.spriteCount = imgs.length;
        this.recomputeBounds();
    }

    /**
     * Pauses first so tick waits for every frame image to load before restarting at step 0.
     * Without a sequence the steps show images in order, one per time entry.
     */
    public final void setAnimation(Sprite[] imgs, int[] times, int[] seq, int mode) {
        this.pause();
        this.setSprites(imgs);
        this.frameTimes = times;
        if(seq == null) {
            seq = new int[times.length];
            for(int i = 0; i < seq.length; i++) seq[i] = i;
        }
        this.frameOrder = seq;
        // frameCount counts sequence steps, which may repeat images.
        this.frameCount = seq.length;
        this.setLoopMode(mode);
    }

    private void setLoopMode(int mode) { this.type = 2; this.loopMode = mode; }

    /**
     * An anchor of -1 lets each sprite use its own anchor.
     */
    public final void paint(Graphics g, int dx, int dy) { this.paintAt(g, dx, dy, -1); }

    public final void paintAligned(Graphics g, int dx, int dy) {this.paintAt(g, dx, dy, Graphics.HCENTER | Graphics.VCENTER);}

    public final void paintAt(Graphics g, int dx, int dy, int anchor) {
        if(this.paused) return;
        if(this.type == 1) {
            // Draws from the last sprite back to the first, so the first one added ends on top.
            for(int i = this.spriteCount - 1; i >= 0; i--) this.sprites[i].paintAt(g, dx + this.x, dy + this.y, anchor);
        } else if(this.type != 2 || this.frameIndex >= this.frameCount) {
            if(this.type == 4) {
                g.setColor(this.fillColor);
                // Style 1 fills; otherwise a one-pixel outline uses drawRect, which in MIDP covers
                // one pixel more in width and height than the given size.
                if(this.loopMode == 1) { g.fillRect(dx + this.x, dy + this.y, this.width, this.height); }
                else if(this.strokeWidth == 1) { g.drawRect(dx + this.x, dy + this.y, this.width, this.height); }
                else {
                    // Thicker outlines are four bands drawn inside the rectangle: top, bottom,
                    // left and right.
                    int ax = dx + this.x, ay = dy + this.y;
                    g.fillRect(ax, ay, this.width, this.strokeWidth);
                    g.fillRect(ax, ay + this.height - this.strokeWidth, this.width, this.strokeWidth);
                    g.fillRect(ax, ay, this.strokeWidth, this.height);
                    g.fillRect(ax + this.width - this.strokeWidth, ay, this.strokeWidth, this.height);
                }
            } else if(this.type == 5) {
                if(this.textPainter != null) this.textPainter.drawString(g, this.text, dx + this.x, dy + this.y, this.textAlign);
            } else if(this.type == 3) {
                // Tiles are skipped until the image has finished loading.
                if(this.tileImage != null && this.tileImage.isDone()) {
                    int tw = this.tileImage.getWidth(), th = this.tileImage.getHeight();
                    for(int r = 0; r < this.tileRows; r++) {
                        for(int c = 0; c < this.tileCols; c++) {
                            // Each cell steps by image size plus gap, plus the row and column
                            // shifts; e.g. tile width 20, gap 2 and row shift 5 put row 1, column
                            // 2 at x + 44 + 5.
                            int cx = dx + this.x + c * (tw + this.tileSpacingX) + r * this.tileOffsetX;
                            int cy = dy + this.y + r * (th + this.tileSpacingY) + c * this.tileOffsetY;
                            this.tileImage.paint(g, cx, cy, 0);
                        }
                    }
                }
            }
        } else {
            // Shows the sprite the sequence names for the current step.
            this.sprites[this.currentFrame].paintAt(g, dx + this.x, dy + this.y, anchor);
        }
    }

    /**
     * With no sprites the previous bounds and size stay.
     */
    private void recomputeBounds() {
        if(this.spriteCount == 0) return;
        int minX = this.sprites[0].getX(), minY = this.sprites[0].getY(), maxX = this.sprites[0].getRight(), maxY = this.sprites[0].getBottom();
        for(int i = 1; i < this.spriteCount; i++) {
            if(this.sprites[i].getX() < minX) minX = this.sprites[i].getX();
            if(this.sprites[i].getY() < minY) minY = this.sprites[i].getY();
            if(this.sprites[i].getRight() > maxX) maxX = this.sprites[i].getRight();
            if(this.sprites[i].getBottom() > maxY) maxY = this.sprites[i].getBottom();
        }
        this.bounds.setBounds(minX, minY, maxX - minX, maxY - minY);
        this.setSize(this.bounds.getWidth2(), this.bounds.getHeight());
    }

    /**
     * Returns the element's own Rect, so a change to it changes these bounds.
     */
    public final Rect getBounds(boolean recompute) {
        if(recompute) this.recomputeBounds();
        return this.bounds;
    }

    /**
     * Swaps each sprite's image for the entry the manager now gives under the same name; bounds
     * are not recomputed here.
     */
    public final void reloadImages() {
        for(int i = 0; i < this.spriteCount; i++) {
            ListItem2 src = this.sprites[i].image;
            ListItem2 fresh = ImageManager.getImageEntry(src.text);
            this.sprites[i].image = fresh;
        }
    }

    /**
     * Out-of-range indexes give null.
     */
    public final Sprite getSprite(int i) {
        if(i < 0 || i > this.spriteCount - 1) return null;
        return this.sprites[i];
    }

    public final ListItem2 getImage() {
        if(this.spriteCount == 0) return null;
        return this.sprites[0].image;
    }

    // Advances the animation; while paused, waits until every frame image is loaded.
    public final void tick() {
        if(this.type != 2) return;
        if(this.paused) {
            boolean ready = true;
            for(int i = 0; i < this.spriteCount; i++) {
                if(!this.sprites[i].isLoaded()) { ready = false; break; }
            }
            // Once all frames are loaded, playback starts over at the first step.
            if(ready == true) { this.paused = false; this.restart(); }
            return;
        }
        // A zero duration, whether from the end of play or from a zero time entry, halts here.
        if(this.frameDuration <= 0L) return;
        if(System.currentTimeMillis() - this.frameStart < this.frameDuration) return;
        this.frameIndex++;
        // In mode 2 the index wraps, e.g. with three steps it goes from 2 to 3 and then to 0; any
        // other mode stops at the end.
        if(this.loopMode == 2) this.frameIndex %= this.frameCount;
        if(this.frameIndex >= this.frameCount) { this.frameDuration = 0L; return; }
        this.currentFrame = this.frameOrder[this.frameIndex];
        // The duration is read by sequence step, not by image index.
        this.frameDuration = this.frameTimes[this.frameIndex];
        this.frameStart = System.currentTimeMillis();
    }

    /**
     * Resets to the first sequence step and its time; does nothing when there are no steps.
     */
    public final void restart() {
        if(this.frameCount > 0) {
            this.frameStart = System.currentTimeMillis();
            this.frameDuration = this.frameTimes[0];
            this.frameIndex = 0;
            this.currentFrame = this.frameOrder[this.frameIndex];
        }
    }

    private void pause() { this.paused = true; }

    /**
     * Repeats the class-load call made by the static initializer.
     */
    public static void staticClinitSuperClone() { CalraRel.classLoaded("dh"); }

    public static void staticSuperCleaningRoutine() {}
}
