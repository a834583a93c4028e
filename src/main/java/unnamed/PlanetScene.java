/*
 * Keeps a strip of animated objects, planets (Character, type 1) and stations (AnimatedGroup, type
 * 2), in one static array that is sorted by horizontal center, and rebuilds it from
 * space-separated text messages that are split, parsed and turned into inserts, removals, moves
 * and property changes. A selected object and its index drive horizontal scrolling: when
 * followSelection is set, offsetX is recomputed so the selected object sits at the middle of the
 * strip. update() is meant to run once per tick; it advances animations, moves finished objects to
 * a pending list, re-sorts and scrolls the clan caption, and paint() then draws the gradient,
 * tiles, bars, snow, objects by layer and aura power, the title and the skinned frame. The object
 * array, its count, the scroll offsets, background image and margin are static, so all instances
 * share them.
 */
package unnamed;

import galaxy.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class PlanetScene 
{
    /**
     * Allocated with 20 slots by the first setBars call and set back to null by reset; only the
     * first barCount entries are meaningful.
     */
    private Cell[]    bars;                  // bars collection (cells) of BarList
    private int       barCount;              // bars count of BarList
    /**
     * Set false by setBars and true by update once the game is active and no object is animating,
     * so each bar copies its frame once per setBars call.
     */
    private boolean   barsFinished;
    public  String    label;                 // last word of the name
    /**
     * Left edge of the strip; originY is its top, derived in setBounds from the bottom edge, the
     * height and the margin.
     */
    private int       originX;               
    public  int       originY;               
    public  int       width;                 // size of zone at strip field occupied by planets
    private int       height;              
    /**
     * Number of filled leading slots in objects; slots from objectCount up are null after a
     * removal or clearAll.
     */
    private static int       objectCount;
    /**
     * Number of entries of drawList that paint walks, set at the start of each paint call.
     */
    private static int       drawCount; 
    /**
     * Shared list of planets and stations, kept in ascending order of getCenterX by sortObjects;
     * addObject grows it by 10 slots when full.
     */
    private static AnimatedContainer[] objects;
    public  AnimatedContainer   selected;
    /**
     * Stations added through addStation, each held once; removeStation takes them out again.
     */
    private Vector    groupList = new Vector();
    public  Character   focusedPlanet;         // planet with focusedId
    /**
     * Id of the planet whose render mode, effect and caption survive a reinsertion and whose
     * activity keeps update from treating the scene as still.
     */
    public  int       focusedId;
    /**
     * Horizontal scroll added to every object's x when testing visibility, drawing and hit
     * testing.
     */
    private static int       offsetX;
    /**
     * Bottom edge of the strip, set by setBounds and passed as the vertical origin when objects
     * are drawn and hit-tested.
     */
    private static int       offsetY;
    private static CachedImage      background;           // image to paint planets background
    /**
     * Kept in step with selected by sortObjects, selectIndex, selectObject and removeObjectById,
     * so objects[selectedIndex] is the selected object after those calls.
     */
    private int       selectedIndex;         // index of object in planets queue that is currently selected
    /**
     * Gap between the strip bottom and the bottomY given to setBounds, and between the strip and
     * the caption drawn by paintCaption.
     */
    private static int       margin;               
    /**
     * Raised by insertPlanet and lowered by removeObject when a planet really left the list;
     * countText holds the same number as text.
     */
    private int       planetCount          = 0;
    public  String    countText              = "0";
    private SnowEffect   snowEffect;

    /**
     * Cleared at the start of the next update, so callers of getPending must read it before that.
     */
    private static Vector     finishedObjects;        // objects whose animation finished at the last update
    /**
     * Image names gathered by clearAll from the old list; reset compares them with the names still
     * in use.
     */
    private static Vector     imageNames;
    /**
     * Flat list of triples: start color, end color and percent of the strip height; null makes
     * paintGradient use a single default band.
     */
    public  int[]     gradientStops;
    /**
     * Snapshot of the objects that were on screen when clearAll ran; while it is non-null, paint
     * draws it instead of the live list and paintPlanets draws nothing. reset sets it back to
     * null.
     */
    private AnimatedContainer[]    visibleObjects;
    /**
     * When true, centerSelected scrolls offsetX so the selected object is centered; refresh sets
     * it back to true.
     */
    public  boolean   followSelection        = true;
    /**
     * Title of the object selected when the snapshot was taken, shown as the strip title while the
     * snapshot is drawn.
     */
    private String    selectedName;
    private AnimatedContainer[]    drawList;
    private boolean   showTiles;
    /**
     * Time of the last title scroll step; scrollText may set it 2000 ms ahead to hold the text
     * still before the next step.
     */
    private long      textTimer;
    /**
     * True means the title is not scrolled; resetTextWrap returns at once while it is set.
     */
    private boolean   textDone              = true;
    private String    visibleText;
    private String    fullText;      // full text to scroll
    private int       textMaxWidth;
    /**
     * Index of the first title character shown while scrolling; scrollText raises it by one per
     * step and resets it to 0 at the end.
     */
    private int       textOffset;
    /**
     * Milliseconds between two title scroll steps, checked against textTimer in paint.
     */
    private long      textDelay             = 250;
    /**
     * True while the shown title window still cuts text off on the right, so scrollText keeps
     * advancing instead of looping back.
     */
    private boolean   scrollWrap;
    private boolean   captionWrap;
    private boolean   captionDone           = true;
    /**
     * Last menu label the caption was built from; update compares it with the selected planet's
     * label to see whether wrapping must restart.
     */
    private String    captionSource;   
    public  String    caption;              // clan caption to show under planet box
    private String    captionFull;         // full clan caption to scroll
    /**
     * Width the caption must fit, taken from Platform.screenWidth in update.
     */
    private int       captionMaxWidth;
    private int       captionOffset;
    private int       captionWidth;         // current text width
    /**
     * Time of the last caption scroll step, set 2000 ms ahead after a restart or loop so the
     * caption pauses.
     */
    private long      captionTimer;
    private long      captionDelay         = 250;
    /**
     * Raw x percents given to placeBar, kept with barLevels so applyBars can place the bars again
     * after setBounds changes the size.
     */
    private int[]     barValues;
    private int[]     barLevels;

    static 
    {
    	CalraRel.classLoaded("ar");
    	// The pending and image-name vectors exist once per class load and are shared by all
    	// instances.
    	finishedObjects = new Vector();
        imageNames      = new Vector();
    }

    /**
     * Replaces the shared objects array with 50 empty slots, loads background entry 1 and sets the
     * margin through resetLayout.
     */
    public PlanetScene(Platform screen)
    {
        objects    = new AnimatedContainer[50];
        background = ResourceManager.getImageEntry(1, false, false);
        snowEffect    = new SnowEffect();
        resetLayout();
    }
    
    /**
     * Loads the fire icon from the skin and leaves margin at 0.
     */
    public static void resetLayout()
    {
        GuiSkin.getImage(GuiSkin.iconFireAlias);
        margin = 3;
        margin = 0;
    }

    /**
     * Returns a copy gap slots longer with the extra slots null; e.g. 50 slots and gap 10 give 60.
     */
    private static AnimatedContainer[] growArray(AnimatedContainer[] src, int gap)
    {
        AnimatedContainer[] arr = new AnimatedContainer[src.length + gap];
        System.arraycopy(src, 0, arr, 0, src.length);
        return arr;
    }

    /**
     * bottomY is the lower edge the strip sits on, so the top is computed upward; e.g. bottomY
     * 200, height 80 and margin 0 give originY 120 and offsetY 200. Snow and bars are re-placed
     * because they depend on the new size.
     */
    public final void setBounds(int x, int bottomY, int width, int height) 
    {
        originX = x;
        this.height = height;
        originY = bottomY - this.height - margin;
        this.width = width;
        offsetY = originY + this.height;
        snowEffect.setBounds(originX, originY, this.width, this.height);
        applyBars();
    }
    
    /**
     * Keeps only the text after the last space when that space is past index 0; e.g. "Red Giant"
     * becomes "Giant", while " Giant" with its space at index 0 is kept whole before normalizing.
     */
    public final void setLabel(String k)
    {
        int index = k.lastIndexOf(' ');
        if (index > 0)
        {
            k = k.substring(index + 1);
        }
        label = WordWrapFont.normalize(k);
    }
    
    /**
     * Equals the bottomY passed to setBounds minus margin.
     */
    public final int getBottom()
    {
        return originY + height;
    }

    /**
     * Tests the strip rectangle itself, not the objects inside it.
     */
    public final boolean containsPoint(int x, int y)
    {
        return Rect2.containsPoint(originX, originY, width, height, x, y);
    }

    /**
     * Adds without sorting; parsePlanets uses it, so a bulk load is unsorted until a later
     * sortObjects call.
     */
    private Character addPlanet(Character o)
    {
        return insertPlanet(o, false);
    }

    /**
     * Any planet with the same id is removed first, which lowers planetCount, so reinserting an id
     * replaces it and leaves the count unchanged. For the focused id, appearance comes from the
     * old focused instance and the new one becomes focusedPlanet with its frame off. With sort
     * true, the list is re-sorted and the selection recentered.
     */
    private Character insertPlanet(Character o, boolean sort) 
    {
        int id = o.objectId;
        // May also move the selection, because removeObjectById picks a new selected object when
        // the old one goes.
        removeObject(id);
        if (id == focusedId) 
        {
            if (focusedPlanet != null) 
            {
            	o.renderMode = focusedPlanet.renderMode;       // keep appearance style 
            	o.setEffect(focusedPlanet.effectId);
            	o.caption   = focusedPlanet.caption;
            }
            focusedPlanet = o;
            focusedPlanet.showFrame = false;
        }
        addObject(o);
        if (sort) 
        {
            sortObjects();
        }
        planetCount++;
        countText = "" + planetCount;
        return o;
    }

    /**
     * Replaces any station with the same id, keeps groupList free of duplicates and always
     * re-sorts, so stations land at their x order at once.
     */
    private AnimatedGroup addStation(AnimatedGroup g) 
    {
        removeStation(g.objectId);
            
        addObject(g);
        if (!groupList.contains(g)) 
        {
            groupList.addElement(g);
        }
        sortObjects();
        return g;
    }

    /**
     * Appends at objectCount; e.g. adding the 51st object to a 50-slot array first grows it to 60.
     */
    private static void addObject(AnimatedContainer o) 
    {
        if (objectCount >= objects.length) 
        {
            objects = growArray(objects, 10);
        }
        objects[objectCount] = o;
        objectCount++;
    }

    /**
     * Removes a planet (type 1) only; a removal is detected by objectCount dropping, and only then
     * are planetCount and countText lowered. Returns the selection after removal, not the removed
     * object.
     */
    private AnimatedContainer removeObject(int id) 
    {
        int i = objectCount;
        AnimatedContainer o = removeObjectById(id, 1);    // type 1 - planet
        if (objectCount < i) 
        {
            planetCount--;
            countText = "" + planetCount;
        }
        return o;
    }

    /**
     * Removes the first object matching both id and type by shifting later entries down one slot,
     * then repairs the selection and returns the selected object, not the removed one. With no
     * match the selection is returned unchanged; when the list becomes empty, selection is cleared
     * and null returned.
     */
    private AnimatedContainer removeObjectById(int id, int type)
    {
        if (objectCount == 0) 
        {
            return null;
        }
        int index = -1;
        for (int i = 0; i < objectCount; i++) 
        {
            if ((objects[i].objectId != id) || (objects[i].objectType != type)) 
            {
                continue;
            }
            index = i;
            // move next planets one step down
            for (int k = i; k < (objectCount - 1); k++) 
            {
                objects[k] = objects[k + 1];
            }
            // Clearing the freed last slot keeps objects[objectCount..] null.
            objects[objectCount - 1] = null;    // remove reference to do not disturb garbage collector
            objectCount--;
            break;
        }
        if (index < 0) 
        {
            return selected;
        }
        if (objectCount == 0) 
        {
            selectedIndex = 0;
            selected      = null;
            return null;    // deleted object was last
        }
        // move to left if after cursor or the selected
        int newIndex = selectedIndex;
        // Clamps a cursor now past the end; e.g. 4 objects with selectedIndex 3, removing one
        // leaves count 3 and the cursor moves to 2.
        if (selectedIndex >= objectCount) 
        {
            newIndex = objectCount - 1;
        } 
        else 
        if ((index >= 0) && (index <= selectedIndex)) 
        {
            newIndex--;     // compensate move if the left object was removed
        }
        if (newIndex < 0) 
        {
            newIndex = 0;
        }
        selectIndex(newIndex);
        return selected;
    }
   
	/**
	 * Reads fields from pos in this order: title, label, id, zOrder when withOrder, level, then
	 * either one value for applyLevel (level >= 0) or |level| image records, then x, then three
	 * colors when withColors. Any parse error or read past the end is swallowed, and the partly
	 * filled Character is returned.
	 */
	private static Character parsePlanet(String[] arr, int pos, boolean withOrder, boolean withColors)
	{
	  int level = 0;
	  int i = pos;
	  BarList bars = new BarList();
	  // Marks that image cells were built here, which later triggers the pending layout and base
	  // size.
	  int ownImages = 0;   // 1 when the planet got its own images
	  Character character = new Character();
	  try
	  {
	    character.setTitle(arr[i++]);
	    character.setLabel(arr[i++]);
	    character.objectId   = Integer.parseInt(arr[i++]);
	    if(withOrder)
	    {
	      character.zOrder = Integer.parseInt(arr[i++]);
	    }
	    level= Integer.parseInt(arr[i++]);
	    if (level >= 0)
	    {
	        character.applyLevel(level, Integer.parseInt(arr[i++]));
	    }
	    else // negative value is the count of images
        {
	      int count = Math.abs(level);
	      if (Platform.useCustomImages())
	      {
	    	  ownImages = 1;
	    	  for(int k = 0; k < count; k ++)
	    	  {
	    	    String imageName = arr[i++];
	    	    int x = scaleX(Integer.parseInt(arr[i++]));
	    	    // y is scaled with the same factor as x.
	    	    int y = scaleX(Integer.parseInt(arr[i++]));
	    	    int anchor = Integer.parseInt(arr[i++]);
	    	              // Parsed only to move past the fifth field of the record.
	    	              Integer.parseInt(arr[i++]);
	    	    CachedImage imageSource = new CachedImage(imageName);
	    	    Cell cell = new Cell(imageSource);
	    	    cell.setPosition(x, y);
	    	    cell.anchor= anchor;
	    	    bars.addFrame(cell);
	    	  }
	    	  character.addItem(bars);
	      }
	      else
	      {
	        character.applyLevel(Character.headId, Character.bodyId);
	        // Without custom images the default head and body are used and the image records are
	        // skipped, five fields each.
	        i+=count*5;
	      }
	    }
	    // Objects are placed at y 0; vertical placement comes from offsetY at draw time.
	    character.setPosition(scaleX(Integer.parseInt(arr[i++])),0);
	    if (ownImages == 1)
	    {
	      character.layoutPending= true;
	      character.applyBaseSize();
	    }
	    if (withColors)
	    {
	      // The third color uses arr[i] without advancing, as it is the last field read.
	      character.setColors(StringUtil.parseColor(arr[i++]), StringUtil.parseColor(arr[i++]), StringUtil.parseColor(arr[i]), - 1);
	    }
	  }
	  catch (Exception e)
	  {}
	  return character;
	}

    /**
     * Parses back-to-back planet records without zOrder or colors; the level is the fourth field
     * (title, label, id, level). A record with level >= 0 takes 6 fields; a negative level n takes
     * 5 + 5·|n|, e.g. level -2 takes 15. Unlike parsePlanet, a bad or missing level field here
     * throws out of this method.
     */
    public final Vector parsePlanets(String k)
    {
        final int ELEMENT_COUNT = 6;
        String message = k.trim();
        String[] arr = StringUtil.split(message);
        final int COUNT = arr.length;
        Vector v = new Vector();
        int i = 0;
        while (i < COUNT)
        {
            Character p = parsePlanet(arr, i, false, false);
            int level = Integer.parseInt(arr[i + 3]);
            if (level < 0)
            {
                i += 5 + 5 * Math.abs(level);   // five fields for each image
            }
            else
            {
                i += ELEMENT_COUNT;
            }
            addPlanet(p);
            v.addElement(p);
        }
        return v;
    }

    /**
     * Only horizontal extent counts; touching an edge counts as hidden. E.g. width 240, offsetX
     * -100 and an object from 330 to 400 shifts to 230..300, which starts before 240, so it is
     * visible.
     */
    private boolean isVisible(AnimatedContainer o) 
    {
        if (((o.getRight2() + offsetX) <= 0) || ((o.getLeft2() + offsetX) >= width)) 
        {
            return false; // object invisible
        }
        return true;
    }

    /**
     * Expects "<id> <x>"; unknown ids are ignored, and the focused planet moves with forward false
     * when it is off screen.
     */
    public final void updatePlanetState(String k)
    {
        String[] arr = StringUtil.split(k);
        Character p = getPlanet(Integer.parseInt(arr[0]));
        if (p == null) 
        {
        	return;
        }
        boolean forward = true;
        if ((p == focusedPlanet) && !isVisible(p)) 
        {
            forward = false;
        }
        p.startMove(scaleX(Integer.parseInt(arr[1])), forward);
    }
    
    /**
     * Doubles coordinates on double-scale platforms, e.g. 35 becomes 70; otherwise returns x as
     * is.
     */
    public static int scaleX(int x)
    {
        if (!Platform.isDoubleScale()) 
        {
            return x;
        } 
        else 
        {
            return x * 2;
        }
    }
    
    /**
     * Float form of scaleX, so fractional station positions keep their precision.
     */
    private static float scaleF(float x)
    {
        if (!Platform.isDoubleScale()) 
        {
            return x;
        } 
        else 
        {
            return x * 2;
        }
    }

    /**
     * Inverse of scaleX with integer division, so odd values round down: 71 gives 35.
     */
    public static int unscaleX(int x)
    {
        if (!Platform.isDoubleScale()) 
        {
            return x;
        } 
        else 
        {
            return x / 2;
        }
    }

    /**
     * Parses one full record with zOrder and colors and inserts it sorted. The planet only starts
     * its join animation when it lands on screen.
     */
    public final Character addPlanetFromData(String k)
    {
        String message = k.trim();
        String[] arr = StringUtil.split(message);
        Character p = parsePlanet(arr, 0, true, true);
        p = insertPlanet(p, true);
        if (p.objectId == focusedId) 
        {
            // restore focused planet
            selectPlanet(focusedId);
        }
        if (isVisible(p))
        {
            p.join();
        }
        return p;
    }

    /**
    * <id1> <power1> <id2> <power2> {..}
    */
    public final void setPlanetValues(String k) 
    {
        // Reads id and power in pairs; ids with no live planet are skipped.
        String[] arr = StringUtil.split(k);
        final int COUNT = arr.length;
        for (int i = 0; i < COUNT; i += 2) 
        {
            Character p = getPlanet(Integer.parseInt(arr[i]));
            if (p == null) 
            {
                continue;
            }
            p.setPower(Integer.parseInt(arr[i + 1]));
        }
    }
    
    /**
     * Expects "<id> <zOrder> <color> <color> <color>"; a known planet is recolored and sent off
     * through movePlanet, and null is returned for an unknown id.
     */
    public final Character updatePlanetFromData(String k) 
    { 
        String[] arr = StringUtil.split(k);
        final int id = Integer.parseInt(arr[0]);
        Character p = getPlanet(id);
        if (p != null) 
        {
            p.zOrder = Integer.parseInt(arr[1]);
            p.setColors(StringUtil.parseColor(arr[2]), StringUtil.parseColor(arr[3]), StringUtil.parseColor(arr[4]), -1);
			movePlanet(p, 1);
        } 
        else 
        {
            new StringBuffer().append("\u0423\u043b\u0435\u0442\u0430\u0435\u0442 \u0438\u0433\u0440\u043e\u043a, \u043a\u043e\u0442\u043e\u0440\u043e\u0433\u043e \u043d\u0435\u0442 \u0432 \u0441\u043f\u0438\u0441\u043a\u0435 \u0438\u0433\u0440\u043e\u043a\u043e\u0432 \u043f\u043b\u0430\u043d\u0435\u0442\u044b! id = ").append(id).toString();
        }
        return p;
    }

    /**
     * An off-screen planet is removed at once; a visible one starts its leave animation and is
     * removed later by update when its update returns 1.
     */
    public final void movePlanet(Character p, int attackCount)
    {
        if (!isVisible(p)) 
        {
            removeObject(p.objectId);
        } 
        else 
        {
            p.startLeave(attackCount);
        }
    }

    /**
     * The id is the second field; the first and the third to fifth fields go to setBadge.
     */
    public final void setPlanetBounds(String k) 
    {
        String[] arr = StringUtil.split(k);
        Character p = getPlanet(Integer.parseInt(arr[1]));
        if (p != null) 
        {
            p.setBadge(Integer.parseInt(arr[0]), Integer.parseInt(arr[2]), Integer.parseInt(arr[3]), Integer.parseInt(arr[4]));
        }         
    }

    /**
    * <id> <type> <text> 
    */
    public static void setPlanetNote(String k, String userId)
    {
        String[] arr = StringUtil.split(k);
        final int id = Integer.parseInt(arr[0]);
        final int type= Integer.parseInt(arr[1]);
        String buf;
        if (type== 0)
        {
            final int index = k.indexOf(' ', k.indexOf(' ') + 1) + 1;
            buf = k.substring(index);
            Character.addMenuItem(id, buf, userId);
        }
    }

    /**
     * A null planet is ignored; after removal the list is re-sorted and the selection recentered.
     */
    public final void removePlanet(Character p)
    {
        if (p == null) 
        {
            return;
        }
        removeObject(p.objectId);
        sortObjects();
    }

    /**
     * Blinks only a planet that is currently on screen.
     */
    public final void tapPlanet(Character p) 
    {
        if ((p == null) || !isVisible(p)) 
        {
            return;
        }
        p.blink();
    }

    /**
     * With no snapshot the live list is drawn and the title is the selected object's title when it
     * is framed; with a snapshot, that list and selectedName are used. Drawing goes back to front:
     * background, snow back layer, layer -1 stations, auras by power, planets and layer-0
     * stations, the selected object, layer 1 stations, title, snow, then the frame. Any exception
     * skips the rest of the frame.
     */
    public final void paint(Graphics canvas, boolean showTitle)
    {
        fullText = null;
        if (visibleObjects == null)        // have no filtered list - show all
        {
            drawList = objects;
            drawCount = objectCount;
            if ((selected != null)          // if selected is framed, its title is shown
                    && (selected.showFrame))
            {
            	fullText = selected.title;
            }
        } 
        else    // filtered - show result
        {
            drawList = visibleObjects;
            drawCount = visibleObjects.length;
            fullText = selectedName;
        }
        paintBackground(canvas);
        snowEffect.paintBackLayer(canvas);
        try
        {
            int min = 0, lim = 0;
            int count = Character.auraThresholds.length;
            int i;
            
            // station bottom
            for (i = drawCount - 1; i >= 0; i--)
            {
                if ((drawList[i] != selected) && (drawList[i] instanceof AnimatedGroup) && (drawList[i].layer == -1))
                {
                    paintObject(canvas, drawList[i]);
                }
            }

            if ((selected != null) && (selected.layer == -1))
            {
                paintObject(canvas, selected);
            }

            // planet aura
            for (i = 0; i <= count; i++)
            {
                min = (i - 1 < 0) ? 0 : Character.auraThresholds[i - 1];
                if (i < count)
                {
                    lim = Character.auraThresholds[i];
                }

                for (int j = 0; j < drawCount; j++) 
                {
                    if ((drawList[j] != selected) && (drawList[j] instanceof Character)) 
                    {
                        Character p = (Character) drawList[j];
                        int power = p.power;
                        if (((power >= min) && (power < lim)) || ((i == count) && (power >= min))) 
                        {
                            paintPlanet(canvas, p);
                        }
                    }
                }
            }
            // The selected planet's aura goes on top of all other auras.
            if ((selected != null) && (selected instanceof Character)) 
            {
                paintPlanet(canvas, (Character) selected);
            }
            // planets
            for (i = 0; i < count; i++)
            {
                min = (i - 1 < 0) ? 0 : Character.auraThresholds[i - 1];
                if (i < count)
                {
                    lim = Character.auraThresholds[i];
                }
                for (int j = drawCount - 1; j >= 0; j--) 
                {
                    if (drawList[j] == selected) 
                    {
                        continue;
                    }
                    if ((drawList[j] instanceof AnimatedGroup) && (drawList[j].layer != 0)) 
                    {
                        continue;   // not time to render station
                    }
                    int power;
                    if (!(drawList[j] instanceof Character) 
                            || ((power = ((Character) drawList[j]).power) < min) || (power >= lim) || ((i == count) && (power < min))) 
                    {
                        paintObject(canvas, drawList[j]);
                    }
                }
            }
            // The selected object is drawn above the middle layer when it is a planet or a layer-0
            // station.
            if ((selected != null) && ((selected instanceof Character) || (selected instanceof AnimatedGroup) && (((AnimatedGroup) selected).layer == 0))) 
            {
                paintObject(canvas, selected);
            }
            // station
            for (i = drawCount - 1; i >= 0; i--)
            {
                if ((drawList[i] instanceof AnimatedGroup) && (((AnimatedGroup) drawList[i]).layer == 1)) 
                {
                    paintObject(canvas, drawList[i]);
                }
            }
            if ((selected != null) && (selected instanceof AnimatedGroup) && (((AnimatedGroup) selected).layer == 1)) 
            {
                paintObject(canvas, selected);
            }

            // title
            if (showTitle && (fullText != null))
            {
                visibleText = fullText;
                // Steps the scroll once textDelay has passed since textTimer; a timer set in the
                // future gives the pause at each loop.
                if (!textDone && ((System.currentTimeMillis() - textTimer) >= textDelay)) 
                {
                    textTimer = System.currentTimeMillis();
                    scrollText();
                }
                // Title is drawn horizontally centered on the strip at its top edge.
                int x = originX + width / 2;
                int y = originY;

                TextRenderer.drawString(canvas, visibleText, x, y, 1, 4);
            }
    
            snowEffect.paint(canvas);

            // frame around the strip
            final int leftCornerId = GuiSkin.imageFour;  
            final int sideId = GuiSkin.imageThree;  
            final int topEdgeId = GuiSkin.imageFive;  
            final int rightCornerId = GuiSkin.imageSix;  

            // Corner pieces overlap the strip top by the border width, so they are drawn
            // cornerHeight above originY.
            int cornerHeight = GuiSkin.getImage(leftCornerId).getHeight() - GuiSkin.getBorderWidth();
            int leftCornerWidth  = GuiSkin.getImage(leftCornerId).getWidth();
            int rightCornerWidth  = GuiSkin.getImage(rightCornerId).getWidth();

            GuiSkin.getGuiImage(leftCornerId).draw(canvas, originX, originY - cornerHeight, 0);
            GuiSkin.getGuiImage(rightCornerId).draw(canvas, originX + width - rightCornerWidth, originY - cornerHeight, 0);

            // The top edge fills the width left between the two corners.
            int topEdgeWidth = (width - (leftCornerWidth + rightCornerWidth));
            StringUtil.tileImage(canvas, GuiSkin.getImage(topEdgeId), originX + leftCornerWidth, originY - cornerHeight, topEdgeWidth, 0, 0);

            StringUtil.tileImage(canvas, GuiSkin.getImage(sideId), originX, originY + GuiSkin.getBorderWidth(), 0, height - GuiSkin.getBorderWidth(), 0);
            int sideWidth = GuiSkin.getImage(sideId).getWidth();
            // The right side is the left side image drawn mirrored against the right edge.
            StringUtil.tileImageMirrored(canvas, GuiSkin.getImage(sideId), originX + width - sideWidth, originY + GuiSkin.getBarHeight(), 0, height - GuiSkin.getBarHeight(), 0);
		}
        catch (Exception err)
        {
        }
    }
    
    /**
     * Shows the whole title when it fits textMaxWidth; otherwise takes the suffix from textOffset
     * and adds character widths until one overflows. E.g. max 50 and 6-pixel characters: 8
     * characters make 48, the ninth makes 54, so 8 are shown. When the suffix fits entirely,
     * scrollWrap turns false, marking the end.
     */
    private void resetTextWrap()// new text to scroll
    {
        if (textDone) 
        {
            return;
        }
        int width = TextRenderer.stringWidth(fullText, 4);
        if (width <= textMaxWidth) 
        {
            visibleText = fullText;
            textDone = true;
            return;
        }
        width  = 0;
        visibleText = fullText.substring(textOffset);
        int length    = visibleText.length();
        int breakPos = -1;
        scrollWrap    = true;
        for (int i = 0; i < length; i++) 
        {
            width += TextRenderer.charWidth(visibleText.charAt(i), 4);
            if (width > textMaxWidth) 
            {
                breakPos = i;
                break;            // character index to break, others copy
            }
            if (i == (length - 1)) 
            {
                breakPos = length;
                scrollWrap = false;
            }
        }
        if (breakPos != -1) 
        {
            visibleText = visibleText.substring(0, breakPos);
        }
    }

    /**
     * While text is cut off, advances one character. At the end, with offset past 0, it holds for
     * 2000 ms and jumps back to the start; at offset 0 it rebuilds the window and holds.
     */
    private void scrollText() 
    {
        if (scrollWrap) 
        {
            textOffset++;
            resetTextWrap();
            return;
        }
        // loop over and start from beginning
        if (textOffset > 0) 
        {
            textTimer = System.currentTimeMillis() + 2000;
            textOffset = 0;
        } 
        else 
        {
            resetTextWrap();
            textTimer = System.currentTimeMillis() + 2000;
        }
    }

    /**
     * Drawn just below the strip bottom plus margin, at x width / 2.
     */
    public final void paintCaption(Graphics canvas)
    {
        if (caption == null) 
        {
            return;
        }
        int x = width / 2;
        int y = originY + height + margin;
		TextRenderer.drawString(canvas, caption, x, y, 1, 4);
    }

    /**
     * Same windowing as resetTextWrap for the caption; when it fits, captionWidth records its
     * width. An offset at or past the end leaves the previous caption unchanged.
     */
    private void resetCaptionWrap() 
    {
        if (captionDone) 
        {
            return;
        }
        int w = TextRenderer.stringWidth(captionFull, 4);

        if (w <= captionMaxWidth)
        {
            caption = captionFull;
            captionDone = true;
            captionWidth = w;
            return;
        }
        int charWidth = 0;
        // wrap text
        if (captionOffset >= captionFull.length())
        {
            return;
        }
        caption = captionFull.substring(captionOffset);
        int strLength = caption.length();
        int breakPos = -1;
        captionWrap = true;
        for (int j = 0; j < strLength; j++) 
        {
            charWidth += TextRenderer.charWidth(caption.charAt(j), 4);
            if (charWidth > captionMaxWidth) 
            {
                breakPos = j;
                break;                // character index to break, others copy
            }
            if (j == (strLength - 1)) 
            {
                breakPos = strLength;
                captionWrap = false;
            }
        }

        if (breakPos != -1) 
        {
            caption = caption.substring(0, breakPos);
        }
    }

    /**
     * Same loop as scrollText, using the caption fields and the same 2000 ms hold at each end.
     */
    private void scrollCaption() 
    {
        if (captionWrap) 
        {
            captionOffset++;
            resetCaptionWrap();
            return;
        }
        // loop over and start from beginning
        if (captionOffset > 0) 
        {
            captionTimer = System.currentTimeMillis() + 2000;
            captionOffset = 0;
        } 
        else 
        {
            resetCaptionWrap();
            captionTimer = System.currentTimeMillis() + 2000;
        }
    }

    /**
     * Does nothing while a snapshot is shown; otherwise calls drawIfActive on visible planets,
     * from the end of the list back.
     */
    public final void paintPlanets(Graphics canvas) 
    {
        if (visibleObjects != null) 
        {
            return;
        }
        for (int i = objectCount - 1; i >= 0; i--) 
        {
            if (!(objects[i] instanceof Character)) 
            {
                continue;
            }
            if (!isVisible(objects[i])) 
            {
                continue;
            }
            Character p = (Character) objects[i];
            p.drawIfActive(canvas, offsetX, offsetY);
        }
    }

    /**
     * Draws only the aura; the body is drawn by paintObject.
     */
    private void paintPlanet(Graphics canvas, Character p) 
    {
        if (!isVisible(p))
        {
            return;
        }
        p.drawAura(canvas, offsetX, offsetY);
    }

    /**
     * Returns whether the object was on screen and therefore drawn.
     */
    private boolean paintObject(Graphics canvas, AnimatedContainer o) 
    {
        if (!isVisible(o))
        {
            return false;
        }
        o.paintItems(canvas, offsetX, offsetY);
        return true;
    }

    /**
     * Tiles the background across the strip, scrolling with offsetX. The first x is pulled to zero
     * or below so the left edge is covered; e.g. tile width 64 and offsetX 100 give 36, then -28,
     * and tiles follow at 36, 100 and on up to the strip width.
     */
    private void paintTiles(Graphics canvas)
    {
        int width = background.getWidth();
        if (width == 0) 
        {
            return;
        }

        int xpos = (offsetX % width);
        if (xpos > 0) 
        {
            xpos -= width;
        }
        for (; xpos < this.width; xpos += width) 
        {
			background.draw(canvas, xpos, originY + 5, 0);	
        }
    }

    /**
     * Takes a snapshot of the visible objects first so paint keeps showing them while the list is
     * rebuilt, and records the image names in use before the slots are nulled. Selection, focus,
     * groups and planet count are then reset; the snapshot stays until reset.
     */
    public final void clearAll()
    {
        collectVisible();
        collectNames(imageNames);
        for (int i = 0; i < objectCount; i++)
        {
            objects[i] = null;
        }
		objectCount    = 0;
        selected       = null;
        selectedIndex  = 0;
        focusedPlanet  = null;
        groupList.removeAllElements();
        planetCount = 0;
    }
    
    /**
     * Drops the snapshot, bars, gradient, tiles and snow, then hands the names gathered at
     * clearAll and the names in use now to removeUnusedImages. bars is nulled first, so bar images
     * are not counted in the current list.
     */
    public final void reset() 
    {
        visibleObjects = null;
        selectedName = null;
        bars = null;
        barCount = 0;
        gradientStops = null;
        showTiles = false;
        snowEffect.destroy();
        snowEffect.clearPileIfActive();
        Vector arr = new Vector();
        collectNames(arr);
        // remove non-standard images
        ResourceManager.removeUnusedImages(imageNames, arr);
        Midlet.sout("planet. remove all non-standard images");
    }

    /**
     * Exchange sort by getCenterX, ascending; equal centers are not swapped. selectedIndex follows
     * the selected object through each swap, then the view recenters.
     */
    private AnimatedContainer sortObjects() 
    {
        if (objectCount == 0)
        {
            return null;
        }
        // simple one sort
        for (int i = 0; i < objectCount; i++)
        {
            for (int j = i + 1; j < objectCount; j++)
            {
                if (objects[j].getCenterX() < objects[i].getCenterX())
                {
                	AnimatedContainer swapped = objects[i];
                    objects[i] = objects[j];
                    objects[j] = swapped;
                    if (objects[i] == selected) 
                    {
                        selectedIndex = i;
                    }
                    if (objects[j] == selected)
                    {
                        selectedIndex = j;
                    }
                }
            }
        }
        centerSelected();
        return selected;
    }

    /**
     * Returns false only when index is already at the end in the step direction. A dirty or
     * unselectable neighbour is skipped by recursing further; e.g. index 2, step 1, object 3
     * unselectable and 4 selectable selects 4. It returns true even if no selectable object was
     * found.
     */
    private boolean moveSelection(int index, int step)
    {
        if (((step < 0) && (index <= 0)) || ((step > 0) && (index >= (objectCount - 1))))
        {
            return false;
        }
        boolean ok = selectIndex(index + step);
        if (!ok) 
        {
        	moveSelection(index + step, step);
        }
        return true;               
    }
    
    public final AnimatedContainer selectPrevious()
    { 
        moveSelection(selectedIndex, - 1);
        return selected;
    }

    public final AnimatedContainer selectNext()
    {
        moveSelection(selectedIndex, 1);
        return selected;
    }
  
    /**
     * Turns following back on before sorting, so sortObjects recenters the selection.
     */
    public final void refresh() 
    { 
    	followSelection = true;      // center selection
        sortObjects();
    }
    
    /**
     * Runs one tick: clears last tick's pending list, then updates each object. Result 1 means
     * finished: the object is added to the pending list and removed by id as a planet, and i stays
     * put because the next object moved into its slot. Result 2 only asks for a re-sort.
     * activeAnimation collects layout changes and the focused planet's activity.
     */
    public final AnimatedContainer update(boolean gameActive) 
    {
        if (!finishedObjects.isEmpty()) 
        {
            // remove complete objects from previous circle
            finishedObjects.removeAllElements();
        }

        boolean activeAnimation = false;
        boolean needSort = false;
        int i = 0;
        while (i < objectCount)
        {
        	// Pending layout is applied only to objects on screen while the game is active.
        	if (gameActive && isVisible(objects[i])) 
        	{
                objects[i].applyPendingLayout();
            }

            int result = objects[i].update();
            if (result == 1)    // finished: collect and remove
            {
                finishedObjects.addElement(objects[i]);
                removeObject(objects[i].objectId);
                needSort = true;
                continue;       // the next object has moved to this index
            } 
            if (result == 2)
            {
                needSort = true;
            }
            activeAnimation |= objects[i].layoutChanged;

            if ((objects[i] instanceof Character) && ((objects[i].objectId == focusedId))) 
            {
                activeAnimation |= ((Character) objects[i]).isActive();
            }
            i++;
        }
        // When the game is active and nothing moves, each bar copies its frame once, until setBars
        // clears barsFinished.
        if (gameActive && !barsFinished && !activeAnimation) 
        {
            for (int j = 0; j < barCount; j++)
            {
                bars[j].copyFrame();
            }
            barsFinished = true;
        }
        if (needSort == true)
        {
            sortObjects();
        }
        
        centerSelected();
        if (gameActive) 
        {
        	snowEffect.update();
        }  
        
        Character p = getSelectedPlanet();
        if (p == null)
        {         // planet not selected
            // Without a selected planet or a non-empty menu label, all caption state is cleared,
            // so the next label restarts wrapping.
            captionFull  = caption  = captionSource    = null;
            return selected;
        }
        captionFull = p.menuLabel; 
        if ((captionFull == null) || (captionFull.length() == 0)) 
        {
            captionFull  = caption  = captionSource    = null;
            return selected;
        }
        boolean newClan = true;
        // Wrapping restarts when the label differs from the last one or the screen width has
        // changed.
        if ((newClan = !StringUtil.sameText(captionSource, captionFull) || captionMaxWidth != Platform.screenWidth))
        {
        	captionOffset = 0;
        	captionMaxWidth = Platform.screenWidth;
        	
	        Midlet.sout("scrollKlanWidth = "+captionMaxWidth);
            // Widths of 10 or less are skipped; the caption then stays as it was.
            if (captionMaxWidth > 10)
            {                 
                captionDone = false;
                resetCaptionWrap();
                captionSource = captionFull;
                if (captionDone == false)
                {
                    // caption did't fit field
                    captionWidth = captionMaxWidth;
                }
                captionTimer = System.currentTimeMillis() + 2000;
            } 
        }
        // Scrolls one step every captionDelay ms after the 2000 ms start pause set above.
        if (!captionDone && ((System.currentTimeMillis() - captionTimer) >= captionDelay)) 
        {
            captionTimer = System.currentTimeMillis();
            scrollCaption();
        }
        return selected;
    }
    
    /**
     * Returns the shared vector itself; its contents last until the next update clears it.
     */
    public static Vector getPending() 
    {
        return finishedObjects;
    }

    /**
     * Scrolls so the selected center lands at width / 2; e.g. width 240 and center 400 give
     * offsetX -280, drawing it at 120. Returns 0 in both cases.
     */
    private int centerSelected()
    {
        if ((selected != null) && followSelection) 
        {
            offsetX = width / 2 - selected.getCenterX();
            return 0;
        }
        return 0;
    }

    /**
     * Centers on an arbitrary x; with followSelection set, the next centerSelected call overrides
     * it.
     */
    public final int setCenterX(int x) 
    { 
        offsetX = width / 2 - x;
        return 0;
    }

    /**
     * Returns the first object matching id and type, skipping dirty ones so they cannot be found.
     */
    private static AnimatedContainer findObject(int id, int type) 
    {
        for (int i = 0; i < objectCount; i++) 
        {
            if (!objects[i].dirty && (objects[i].objectId == id) && (objects[i].objectType == type)) 
            {
                return objects[i];
            }
        }
        return null;
    }

    public final Character getPlanet(int id)
    {
        return (Character) findObject(id, 1);
    }
    
    /**
     * Returns null for an index outside 0..objectCount-1 or a slot holding a station.
     */
    private static Character getPlanetAt(int index)
    {
        if ((index < 0) || (index >= objectCount)) 
        {
            return null;
        }
        if (!(objects[index] instanceof Character))
        {
            return null;
        }
        return (Character) objects[index];
    }

    public final Character getPlanetByName(String name) 
    {
        return (Character) findByName(name, 1);
    }

    /**
     * Compares titles with equals, so matching is exact and case-sensitive; dirty objects are
     * skipped.
     */
    private static AnimatedContainer findByName(String name, int type) 
    {
        for (int i = 0; i < objectCount; i++) 
        {
            if (!objects[i].dirty && (objects[i].objectType == type) && objects[i].title.equals(name)) 
            {
                return objects[i];
            }
        }
        return null;
    }

    public final Character getSelectedPlanet()
    {
        return selected instanceof Character ? (Character) selected : null;
    }

    /**
     * <id1> <frame1> {.. same for others }
     */
    public final void setPlanetLevels(String k)
    { 
        String[] arr = StringUtil.split(k);
        Character p;
        try 
        {
            for (int i = 0; i < arr.length; i += 2) 
            {
                p = getPlanet(Integer.parseInt(arr[i]));
                if (p == null) 
                {
                    continue;
                }
                p.initFrame(Integer.parseInt(arr[i + 1]));
            }
        } 
        catch (Exception e) {
        }
    }

    /**
     * Expects "<id> <level>" then one value for applyLevel, or |level| image records of five
     * fields starting at the third field. The planet's image names go into imageNames before its
     * items are cleared; a parse error after that leaves it partly rebuilt.
     */
    public final void applyPlanetData(String k)
    {
        int count = 0,
            index = 0;
    	
		String[] arr = StringUtil.split(k);
        BarList bars = new BarList();
    	try 
    	{
    	    index++;
            Character p = getPlanet(Integer.parseInt(arr[0]));
            if (p == null) 
            {
                return;
            }

            // Recording the names first keeps the old images listed for the cleanup in reset.
            p.collectLabels(imageNames);
            p.clearItems();
            index++;
            final int LEVEL   = Integer.parseInt(arr[1]);
            if (LEVEL >= 0)
            {
                p.applyLevel(LEVEL, Integer.parseInt(arr[2]));
            }
            else
            {
                if (Platform.useCustomImages())
                {
                	count= Math.abs(LEVEL);
                	for(int i = 0; i < count; i ++)
                	{
                	  String imageName = arr[index++];
                	  int x = scaleX(Integer.parseInt(arr[index++]));
                	  int y = scaleX(Integer.parseInt(arr[index++]));
                	  int anchor = Integer.parseInt(arr[index++]);
                	  Integer.parseInt(arr[index++]);
                	  CachedImage imageSource = new CachedImage(imageName);
                	  Cell cell = new Cell(imageSource);
                	  cell.setPosition(x, y);
                	  cell.anchor= anchor;
                	  bars.addFrame(cell);
                	}
                	p.addItem(bars);
                	// A rebuilt planet is marked not ready with layout pending, so update applies
                	// its layout once it is on screen.
                	p.ready = false;
                	p.layoutPending= true;
                }
                else
                {
                    p.applyLevel(Character.headId, Character.bodyId);
                }
            }
        }
    	catch (Exception e)
    	{
    	}
    }

    /**
     * Selects by id as a planet; returns null and keeps the selection when no live planet has that
     * id.
     */
    public final Character selectPlanet(int id) 
    {
        return (Character) selectObject(id, 1);
    }

    /**
     * Unlike selectIndex, this checks only dirty, not selectable. When id is focusedId,
     * focusedPlanet is updated too.
     */
    private AnimatedContainer selectObject(int id, int type)
    {
        AnimatedContainer focus = null;
        for (int i = 0; i < objectCount; i++) 
        {
            if (objects[i].dirty || (objects[i].objectId != id) || (objects[i].objectType != type)) 
            {
                continue;
            }
            focus = objects[i];
            selectedIndex = i;
            break;
        }

        if (focus != null) 
        {
        	selected = focus;
            centerSelected();
            if (id == focusedId) 
            {
            	focusedPlanet = (Character) focus;
            }
        } 
        else 
        {
            Midlet.sout("object not found by id " + id);
        }
        return focus;
    }

    // collect all images (to find unused after)
    private void collectNames(Vector arr)
    {
        int i;
        for (i = 0; i < objectCount; i++) {
            objects[i].collectLabels(arr);
        }

        if (bars != null) {
            int j;
            for (j = 0; j < barCount; j++) {
                String sourceName = bars[j].getSource();
                if ((sourceName == null) || (arr.indexOf(sourceName) >= 0)) {
                    continue;
                }
                arr.addElement(sourceName);
            }
        }
    }

    // keep the objects currently on screen to show while the list is rebuilt
    private void collectVisible() {
        Vector arr = new Vector();
        for (int i = 0; i < objectCount; i++) {
            if (isVisible(objects[i])) {
                arr.addElement(objects[i]);
            }
        }
        if (arr.isEmpty()) {
            return;
        }
        visibleObjects = new AnimatedContainer[arr.size()];
        arr.copyInto(visibleObjects);
        if (selected != null) {
            selectedName = selected.title;
        }
    }

    /**
     * Returns the planets whose status area contains the point, in list order.
     */
    public static Vector planetsAt(int x, int y) {
        Vector arr = new Vector();
        for (int i = 0; i < objectCount; i++) {
            if (objects[i] instanceof Character) {
                Character p = (Character) objects[i];
                if (p.hitTestStatus(x, y, offsetX, offsetY)) {
                    arr.addElement(objects[i]);
                }
            }
        }

        return arr;
    }

    /**
     * One hit is selected directly. With several, front-layer hits win over middle ones and middle
     * over back ones, and within a layer the lowest list index, the leftmost after sorting, wins.
     * Returns the selection, which stays the previous one if selectIndex refuses, or null when
     * nothing was hit.
     */
    public final AnimatedContainer pickAt(int x, int y)
    {
        Vector hits = new Vector();
        Vector indices = new Vector();

        for (int i = 0; i < objectCount; i++) {
            if (objects[i].hitTest(x, y, offsetX, offsetY)) {
                hits.addElement(objects[i]);
                // The list index is stored as text in a Vector and parsed back below.
                indices.addElement(String.valueOf(i));
            }
        }

        final int COUNT = indices.size();

        if (COUNT == 1) {
            selectIndex(Integer.parseInt((String) indices.firstElement()));
            return selected;
        } else if (COUNT > 1) {
            // priority selection
            AnimatedContainer[] back = new AnimatedContainer[COUNT], middle = new AnimatedContainer[COUNT], front = new AnimatedContainer[COUNT];
            int backCount = 0, middleCount = 0, frontCount = 0;
            int[] backIndex = new int[COUNT], middleIndex = new int[COUNT], frontIndex = new int[COUNT];
            // The bucket arrays are indexed by hit position, so they have gaps; the scan below
            // takes the first non-empty slot.
            for (int i = 0; i < COUNT; i++) {
                AnimatedContainer o = (AnimatedContainer) hits.elementAt(i);
                int j = Integer.parseInt((String) indices.elementAt(i));
                switch (o.layer) {
                    case -1:
                        back[i] = o;
                        backIndex[i] = j;
                        backCount++;
                        break;
                    case 0:
                        middle[i] = o;
                        middleIndex[i] = j;
                        middleCount++;
                        break;
                    case 1:
                        front[i] = o;
                        frontIndex[i] = j;
                        frontCount++;
                        break;
                }
            }

            // select top (first in paint list)
            int idx = -1;
            AnimatedContainer[] scan = null;
            int[] scanIndex = null;

            if (frontCount > 0) {
                scan = front;
                scanIndex = frontIndex;
            } else if (middleCount > 0) {
                scan = middle;
                scanIndex = middleIndex;
            } else if (backCount > 0) {
                scan = back;
                scanIndex = backIndex;
            }

            for (int i = 0; i < COUNT; i++) {
                if (scan[i] != null) {
                    idx = scanIndex[i];
                    break;
                }
            }

            if (idx >= 0) {
                selectIndex(idx);
                return selected;
            }
        }

        return null;
    }
    
    /**
     * index must lie within 0..objectCount-1. A dirty or unselectable object is refused with false
     * and the selection left alone.
     */
    private boolean selectIndex(int index) 
    {
        if (objects[index].dirty || (objects[index].selectable == false)) 
        {
            return false;
        }
        selectedIndex = index;
        selected = objects[index];
        centerSelected();
        return true;
    }

    /**
     * Mode 4 is exclusive: any planet already in mode 4 drops to 2 and the target takes 4, after a
     * full pass. Other modes change only the target and return at once. Returns null when no
     * planet has that id.
     */
    public final Character setPlanetState(String k, int renderMode)
    {
        String[] arr = StringUtil.split(k);
        final int PLANET_ID = Integer.parseInt(arr[0]);
        Character found = null;
        for (int i = 0; i < objectCount; i++)
        {        
            Character p = getPlanetAt(i);
            if (p == null) 
            {
                continue;
            }
            if (renderMode == 4)
            {
                // only one planet keeps mode 4, others fall back to 2
                if (p.renderMode == 4)
                {
                    p.renderMode = 2;
                }
                if (p.objectId == PLANET_ID)
                {
                    p.renderMode = renderMode;
                    found = p;
                }
            } else if (p.objectId == PLANET_ID)
            {
                p.renderMode = renderMode;
                return p;
            }
        }
        return found;
    }

    public final Character setPlanetLabel(String k)
    {
        String[] arr = StringUtil.split(k);
        Character p = getPlanet(Integer.parseInt(arr[0]));
        if (p != null)
        {
            p.setLabel(arr[1]);
        }
        return p;
    }

    public final void stopEffect()
    {
        snowEffect.destroy();
    }

    /**
     * The snow effect is always stopped first: 1 starts state 1, 2 clears the pile, 3 starts state
     * 2, and other modes leave it stopped.
     */
    public final void applyEffect(String k)
    {
        String[] arr = StringUtil.split(k);
        int mode = StringUtil.parseInt(arr[0]);
        snowEffect.destroy();
        if (mode == 1)
        {
            snowEffect.setState(1);
            return;
        }
        if (mode == 2)
        {
            snowEffect.clearPileIfActive();
            return;
        }
        if (mode == 3)
        {
            snowEffect.setState(2);
        }
    }

    /**
     * Restarts the effect after stopEffect.
     */
    public final void resumeEffect()
    {
        snowEffect.reset();
    }

    /**
     * Compares character codes: true when their difference is at most limit plus
     * Character.rowHeightAt(limit).
     */
    public static boolean isNear(char first, char second, int limit)
    {
        if (Math.abs(first - second) > limit + Character.rowHeightAt(limit))
        {
            return false;
        }
        return true;
    }

    /**
    * Gradient triples <color from> <color to> <percent of height>, optional tile image id at the end
    */
    public final void setBackground(String k)
    {
        showTiles = false;
        String[] arr = StringUtil.split(k);
        int length = arr.length;
        int count = length - arr.length % 3;
        gradientStops = new int[count];
        for (int i = 0; i < count; i++)
        {
            gradientStops[i] = StringUtil.parseColor(arr[i]);
        }
        if (length % 3 != 0)
        {
            showTiles = true;
            int imageId = StringUtil.parseInt(arr[length - 1]);
            if (imageId < 0)
            {
                background = ResourceManager.getImageEntry(1, true, true);
                return;
            }
            background = ResourceManager.getImageEntry(imageId, true, true);
        }
        else if (length > 3
                && (arr[length - 1].equals("0") || arr[length - 2].equals("0") || arr[length - 3].equals("0")))
        {
            showTiles = true;
            background = ResourceManager.getImageEntry(1, true, true);
        }
    }

    private void paintBackground(Graphics canvas)
    {
        // Painted one line taller than the strip.
        paintGradient(canvas, gradientStops, originX, originY, width, height + 1);
        if (showTiles)
        {
            paintTiles(canvas);
        }
        paintBars(canvas);
    }

    /**
     * Band height is percent of h; the last band, or one followed by an all-zero triple, takes the
     * rest so rounding leaves no gap. E.g. h 81 with 30 and 70 percent: 30·81/100 = 24, then the
     * last band gets 81 - 24 = 57.
     */
    private void paintGradient(Graphics canvas, int[] colors, int x, int y, int w, int h)
    {
        if (colors == null)
        {
            (colors = new int[3])[0] = 3223857;
            colors[1] = 3223857;
            colors[2] = 100;
        }
        int count = colors.length - colors.length % 3;
        int top = y;
        for (int i = 0; i < count; i += 3)
        {
            int bandHeight = colors[i + 2] * h / 100;
            // the last band takes the rest of the height
            if (i + 3 >= colors.length || colors[i + 3] == 0 && colors[i + 4] == 0 && colors[i + 5] == 0)
            {
                bandHeight = y + h - top;
            }
            paintBand(canvas, colors[i], colors[i + 1], x, top, bandHeight, w);
            top += bandHeight;
        }
    }

    private void paintBand(Graphics canvas, int from, int to, int x, int y, int h, int w)
    {
        if (h == 0)
        {
            return;
        }
        int red = from >> 16 & 0xff;
        int green = from >> 8 & 0xff;
        int blue = from & 0xff;
        int red2 = to >> 16 & 0xff;
        int green2 = to >> 8 & 0xff;
        int blue2 = to & 0xff;
        int redStep = stepInterval(red, red2, h);
        int redDelta = stepDelta(red, red2, h);
        int greenStep = stepInterval(green, green2, h);
        int greenDelta = stepDelta(green, green2, h);
        int blueStep = stepInterval(blue, blue2, h);
        int blueDelta = stepDelta(blue, blue2, h);
        for (int line = 0; line < h; line++)
        {
            if (line != 0)
            {
                if (line % redStep == 0)
                {
                    red += redDelta;
                }
                if (line % greenStep == 0)
                {
                    green += greenDelta;
                }
                if (line % blueStep == 0)
                {
                    blue += blueDelta;
                }
            }
            if (red >= 256)
            {
                red = 255;
            }
            if (blue >= 256)
            {
                blue = 255;
            }
            if (green >= 256)
            {
                green = 255;
            }
            if (red < 0)
            {
                red = 0;
            }
            if (blue < 0)
            {
                blue = 0;
            }
            if (green < 0)
            {
                green = 0;
            }
            canvas.setColor(red, green, blue);
            canvas.drawLine(x, y + line, x + w, y + line);
        }
    }

    // lines between two changes of a color component
    private static int stepInterval(int from, int to, int steps)
    {
        // Equal colors give an interval of the full band, so the channel never changes inside it.
        if (to == from)
        {
            return steps;
        }
        if (steps < Math.abs(to - from))
        {
            return 1;
        }
        return steps / Math.abs(to - from);
    }

    // change of a color component at each step
    private static int stepDelta(int from, int to, int steps)
    {
        if (to == from)
        {
            return 0;
        }
        // Less change than lines means one unit per interval, in the direction of the change.
        if (Math.abs(to - from) < steps)
        {
            if (to > from)
            {
                return 1;
            }
            return -1;
        }
        return (to - from) / steps;
    }

    /**
    * <image> <x percent> <y percent> <frame> {.. same for others }
    */
    public final void setBars(String k)
    {
        if (bars == null)
        {
            bars = new Cell[20];
            barValues = new int[20];
            barLevels = new int[20];
        }
        String[] arr = StringUtil.split(k);
        int count = arr.length / 4;
        if (count > 20)
        {
            count = 20;
        }
        for (int i = 0; i < count; i++)
        {
            try
            {
                bars[i] = new Cell(arr[i * 4], false);
                // force is true because barCount is not updated until after the loop.
                placeBar(i, Integer.parseInt(arr[i * 4 + 1]), Integer.parseInt(arr[i * 4 + 2]), true);
                bars[i].anchor = Integer.parseInt(arr[i * 4 + 3]);
            }
            catch (Exception e) {}
        }
        barCount = count;
        barsFinished = false;
    }

    /**
     * Stores the raw percents, then clamps y to 7..98 and shifts it to 0..91 before scaling to the
     * height. E.g. height 182 and y 50 give 43·182/91 = 86; x 25 on width 240 gives 60. Positions
     * are relative to the strip origin used by paintBars.
     */
    private void placeBar(int index, int xPercent, int yPercent, boolean force)
    {
        if (!force && (index < 0 || index >= barCount))
        {
            return;
        }
        barValues[index] = xPercent;
        barLevels[index] = yPercent;
        if (yPercent < 7)
        {
            yPercent = 7;
        }
        if (yPercent > 98)
        {
            yPercent = 98;
        }
        yPercent -= 7;
        int x = xPercent * width / 100;
        int y = yPercent * height / 91;
        bars[index].setPosition(x, y);
    }

    /**
     * Re-applies the stored percents so bars follow the new width and height from setBounds.
     */
    private void applyBars()
    {
        for (int i = 0; i < barCount; i++)
        {
            placeBar(i, barValues[i], barLevels[i], false);
        }
    }

    private void paintBars(Graphics canvas)
    {
        for (int i = 0; i < barCount; i++)
        {
            bars[i].paint(canvas, originX, originY);
        }
    }

    /**
     * Also true when neither a selection nor a focused planet is set.
     */
    public final boolean isFocused()
    {
    	if (selected == focusedPlanet)
    	{
        	return true;
    	}
    	return false;
    }

    /**
     * Expects "<id> <type> <x> <y> <faction> <count>", count port ids, then count triples of image
     * id, x and y. Station floats are truncated before scaling, and y is negated so positive
     * values rise above the strip bottom; point offsets are not negated. E.g. "7 1 10.6 20.2 3 2
     * 100 101 5 0 0 6 10 10" gives two ports with images 5 at (0,0) and 6 at (10,10).
     */
    public final AnimatedGroup addStationFromData(String k, String short_name) 
    {
        String[] arr = StringUtil.split(k);
        int index = 0,
            id = Integer.parseInt(arr[index++]), 
            type = Integer.parseInt(arr[index++]),
            posX = scaleX((int) Float.parseFloat(arr[index++])), posY = scaleX(-(int) Float.parseFloat(arr[index++])), 
            faction = Integer.parseInt(arr[index++]), 
            count = Integer.parseInt(arr[index++]); // port/depot count
        int[] ids = new int[count], imageIds = new int[count];
        int[][] points = new int[count][2];
        int i;
        for (i = 0; i < count; i++) 
        {
            ids[i] = Integer.parseInt(arr[index++]);
        }
        for (i = 0; i < count; i++) 
        {
            imageIds[i] = Integer.parseInt(arr[index++]);
            points[i][0] = scaleX(Integer.parseInt(arr[index++]));
            points[i][1] = scaleX(Integer.parseInt(arr[index++]));
        }

        AnimatedGroup g = new AnimatedGroup(id, short_name, type, faction, posX, posY, ids, imageIds, points);
        addStation(g);
        return g;
    }

    /**
     * <id> <x> <y>
     */
    public final void moveStation(String k)
    {
        String[] arr = StringUtil.split(k);
        AnimatedGroup g = getStation(Integer.parseInt(arr[0]));
        if (g == null) 
        {
            return;
        }
        g.placeAt(scaleF(Float.parseFloat(arr[1])), scaleF(-Float.parseFloat(arr[2])));
    }

    /**
     * <id> <x> <y> <radius> <countPorts>
     */
    public final void setStationSize(String k)
    {
        String[] arr = StringUtil.split(k);
        AnimatedGroup g = getStation(Integer.parseInt(arr[0]));
        if (g == null) 
        {
            return;
        }
        g.animateTo(
        		scaleX((int)Float.parseFloat(arr[1])), 
        		scaleX(-(int)Float.parseFloat(arr[2])), 
        		scaleX((int)Float.parseFloat(arr[3])), 
        		Integer.parseInt(arr[4]));
    }

    /**
    * <id> <count> <values>
    */
    public final void setStationPath(String k) 
    {
        String[] arr = StringUtil.split(k);
        AnimatedGroup g = getStation(Integer.parseInt(arr[0]));
        if (g == null) 
        {
            return;
        }
        int count = Integer.parseInt(arr[1]);
        int i,
            index = 2;
        int[] values = new int[count];

        for (i = 0; i < count; i++) 
        {
            values[i] = Integer.parseInt(arr[index++]);
        }
        g.selectItems(values);
    }

    public static void applyStationText(String name) 
    {
        AnimatedGroup.loadRecord(name);
    }

    public final void setStationType(String k)
    {
        String[] arr = StringUtil.split(k);
        AnimatedGroup g = getStation(Integer.parseInt(arr[0]));
        if (g != null) 
        {
            g.stateId = Integer.parseInt(arr[1]);
        }
    }

    /**
     * Takes two points, each with y negated, then a final integer for animateTo.
     */
    public final void setStationShape(String k) 
    {
        String[] arr = StringUtil.split(k);
        AnimatedGroup g = getStation(Integer.parseInt(arr[0]));
        if (g == null) 
        {
            return;
        }
        g.animateTo(scaleF(Float.parseFloat(arr[1])), scaleF(-Float.parseFloat(arr[2])), scaleF(Float.parseFloat(arr[3])), scaleF(-Float.parseFloat(arr[4])), Integer.parseInt(arr[5]));
    }
    
    private AnimatedGroup getStation(int id)
    {
        // Stations are found by objectId; findStation matches groupId instead.
        return (AnimatedGroup) findObject(id, 2);    // type 2 - station
    }

    /**
     * Removes a station by id, drops it from groupList and deletes its group's entries only when
     * no station of that group is left. The returned value is the selection after removal, not the
     * station.
     */
    public final AnimatedContainer removeStation(int id) 
    {
        AnimatedGroup g = getStation(id);
        if (g == null) 
        {
            return null;
        }
        AnimatedContainer item = removeObjectById(id, 2);
        groupList.removeElement(g);
        deleteStationById(g.groupId, true);
        return item;
    }

    /**
     * Removes every station whose groupId equals parentId in one pass; i is stepped back so the
     * shifted slot is checked again. Each removal at or before the cursor lowers newIndex. E.g. A
     * S1 B S2 C with C selected at 4: removing both stations leaves C at 2.
     */
    public final Vector removeStationsOf(int parentId) 
    {
        int newIndex = selectedIndex;
        AnimatedGroup g;
        Vector vect = new Vector();
        for (int i = 0; i < objectCount; i++) 
        {
            if ((objects[i] instanceof AnimatedGroup) && (((g = (AnimatedGroup) objects[i]).groupId == parentId))) 
            {
                for (int j = i; j < objectCount; j++) 
                {
                    objects[j] = (j + 1 < objectCount) ? objects[j + 1] : null;
                }
                if (i <= newIndex) 
                {
                    newIndex--;      // the selected moved one step down, or was removed
                }
                objectCount--;
                i--;
                vect.addElement(g);
            }
        }
        // restore selection: the selected at its new place, or else the next or previous object
        if (!vect.contains(selected)) 
        {
            selectedIndex = newIndex;
        }
        else if (!moveSelection(newIndex, 1) && !moveSelection(newIndex + 1, - 1)) 
        {
            selectedIndex = 0;
            selected      = null;
        }

        deleteStationById(parentId, false);
        return vect;
    }

    public final AnimatedGroup getSelectedStation() 
    {
        if ((selected == null) || !(selected instanceof AnimatedGroup)) 
        {
            return null;
        }
        return (AnimatedGroup) selected;
    }

    /**
     * Matches by groupId and returns the first station of that group in list order.
     */
    public static AnimatedGroup findStation(int id) 
    {
        AnimatedGroup g;
        for (int i = 0; i < objectCount; i++) 
        {
            if ((objects[i] instanceof AnimatedGroup) && (((g = (AnimatedGroup) objects[i]).groupId == id))) 
            {
                return g;
            }
        }
        return null;
    }

    public static String getStationName(int id)
    {
        final AnimatedGroup STATION = findStation(id);
        if (STATION != null)
        {
            return STATION.title;
        }
        return "<unknown>";
    }

    /**
     * Group ids are kept as decimal strings, each once, in list order.
     */
    public static Vector getStationIds()
    { 
        // collect uniq ids of stations
        Vector ids = new Vector();

        for (int i = 0; i < objectCount; i++) 
        {
            if (!(objects[i] instanceof AnimatedGroup))
            {
                continue;
            }
            String id = (new StringBuffer()).append("").append(((AnimatedGroup) objects[i]).groupId).toString();

            if (!ids.contains(id)) 
            {
                ids.addElement(id);
            }
        }

        return ids;
    }
    
    // when allStations is true, the entries are removed only if no station of the group is left
    private static void deleteStationById(int id, boolean allStations)
    {
        // With allStations false, the group entries and menu items are removed without checking
        // the list.
        boolean stationExist = false;
        if (!allStations)
        {
            AnimatedGroup.removeEntry(id);
            Character.removeMenuItems(id);
        }
        else
        {
            for (int i = 0; i < objectCount; i++)
            {
                if ((objects[i] instanceof AnimatedGroup) && (((AnimatedGroup) objects[i]).groupId == id))
                {
                    stationExist = true;
                    break;
                }
            }
        
            if (!stationExist)
            {
                AnimatedGroup.removeEntry(id);
                Character.removeMenuItems(id);
            }
        }
    }
    
    /*
    * <id> <tag> <text>
    */
    public static void setStationNote(String a, String userId) 
    {
        // The tag field is not checked; everything after the second space is stored as the text
        // for the id.
        String[] arr = StringUtil.split(a);
        AnimatedGroup.putEntry(StringUtil.parseInt(arr[0]), a.substring(a.indexOf(' ', a.indexOf(' ') + 1) + 1), userId);
    }
	
	/**
	 * Repeats the static initializer: logs the class load and replaces both shared vectors with
	 * empty ones.
	 */
	public static void staticClinitSuperClone(){
		CalraRel.classLoaded("ar");
		finishedObjects = new Vector();
        imageNames      = new Vector();
	}

	/**
	 * Clears the shared static state; objects becomes null, so a new PlanetScene must be built
	 * before any object is added or painted.
	 */
	public static void staticSuperCleaningRoutine(){
		objectCount = 0;
		drawCount = 0;
		objects = null;
		offsetX = 0;
		offsetY = 0;
		background = null;
		margin = 0;
		finishedObjects = null;
		imageNames = null;
	}
}
