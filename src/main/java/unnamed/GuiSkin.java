/*
 * Holds the GUI skin as static state shared by the whole program: the palette colors and one table
 * of cached images addressed by slot numbers that the static initializer computes. Constructing a
 * GuiSkin fills that table from a stored custom skin, from raw skin bytes or from the bundled
 * default resource. An optional one-pixel strip in the skin then overrides colors, and the fire
 * animation frames go into slots after the fixed ones. Any failure to read a custom skin falls
 * back to building the default skin. The draw helpers and getters read the table afterwards, so a
 * GuiSkin must be constructed before any of them is called.
 */
package unnamed;

import galaxy.Midlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class GuiSkin
{
	/**
	 * The skin strip can override background, selection, border, black, chat background, alternate
	 * border and highlight; the tab, light and dark colors always keep these defaults.
	 */
	public static int colorBackground;
	public static int colorSelection;
	public static int colorBorder;
	public static int colorBorderAlt;
	public static int colorHighlight;
	public static int colorChatBackground;
	public static int colorBlack;
	public static int colorTabActive;
	public static int colorTabInactive;
	public static int colorLight;
	public static int colorDark;
	/**
	 * Slot table filled by initImages and loadFireImages; slot numbers are the index fields below.
	 */
	public static CachedImage images[];
	private static int imageCounter;
	/**
	 * Numbered from 1 by imageCounter, apart from the table indices; iconSkinProbe comes out as 6
	 * and is the entry isSkinValid reads from skin data.
	 */
	public static int iconChat;
	public static int iconSend;
	public static int iconClose;
	public static int iconMenu;
	public static int iconTab;
	public static int iconSkinProbe;
	public static int iconSkinPrimary;
	public static int iconFire;
	public static int iconFireAlias;
	private static int indexCounter;
	public static int imageFirst;
	public static int barImage;
	public static int imageTwo;
	public static int imageThree;
	public static int imageFour;
	public static int imageFive;
	public static int imageSix;
	public static int imageNine;
	public static int imageTen;
	public static int imageEleven;
	public static int imageTwelve;
	public static int imageThirteen;
	public static int imageSixteen;
	public static int itemIcon;
	public static int itemIconSelected;
	public static int imageNineteen;
	public static int imageTwenty;
	public static int imageTwentyOne;
	public static int frameCorner;
	public static int frameSide;
	public static int frameEdge;
	public static int frameTopCorner;
	public static int frameTopEdge;
	public static int cursorImage;
	public static int imageThirtyTwo;
	public static int iconJoin;
	public static int iconPart;
	public static int imageThirtyFive;
	public static int colorStripIndex;
	public static int extraRangeStart;
	public static int imageFortyNine;
	public static int imageFifty;
	public static int extraRangeEnd;
	public static int extraRangeSpan;
	public static int buttonImage;
	public static int fireImageEnd;
	public static int imageSpan;
	public static int fireImageStart;

	static
	{
		CalraRel.classLoaded("ay");
		colorBackground = 0x5a8d02;
		colorSelection = 0xf7941d;
		colorBorder = 0x777777;
		colorBorderAlt = 0x777777;
		colorHighlight = 0xaf5a00;
		colorChatBackground = 0x3e3e3e;
		colorBlack = 0x000000;
		colorTabActive = 0xaaaaaa;
		colorTabInactive = 0x444444;
		colorLight = 0xcccccc;
		colorDark = 0x323232;
		imageCounter = 0;
		// Pre-increment makes the first icon 1, and each bare increment leaves a gap, so iconFire
		// ends up 10.
		iconChat = ++imageCounter;
		iconSend = ++imageCounter;
		iconClose = ++imageCounter;
		iconMenu = ++imageCounter;
		iconTab = ++imageCounter;
		iconSkinProbe = ++imageCounter;
		iconSkinPrimary = iconSkinProbe;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		iconFire = ++imageCounter;
		iconFireAlias = iconFire;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		// indices into the gui image table; skipped slots are unused
		indexCounter = 0;
		// Post-increment starts this table at 0: barImage is 1, itemIcon 17, the frame pieces 24
		// to 28, cursorImage 31, iconJoin 33, iconPart 34 and colorStripIndex 38.
		imageFirst = indexCounter++;
		barImage = indexCounter++;
		imageTwo = indexCounter++;
		imageThree = indexCounter++;
		imageFour = indexCounter++;
		imageFive = indexCounter++;
		imageSix = indexCounter++;
		indexCounter++;
		indexCounter++;
		imageNine = indexCounter++;
		imageTen = indexCounter++;
		imageEleven = indexCounter++;
		imageTwelve = indexCounter++;
		imageThirteen = indexCounter++;
		indexCounter++;
		indexCounter++;
		imageSixteen = indexCounter++;
		itemIcon = indexCounter++;
		itemIconSelected = indexCounter++;
		imageNineteen = indexCounter++;
		imageTwenty = indexCounter++;
		imageTwentyOne = indexCounter++;
		indexCounter++;
		indexCounter++;
		frameCorner = indexCounter++;
		frameSide = indexCounter++;
		frameEdge = indexCounter++;
		frameTopCorner = indexCounter++;
		frameTopEdge = indexCounter++;
		indexCounter++;
		indexCounter++;
		cursorImage = indexCounter++;
		imageThirtyTwo = indexCounter++;
		iconJoin = indexCounter++;
		iconPart = indexCounter++;
		imageThirtyFive = indexCounter++;
		indexCounter++;
		indexCounter++;
		colorStripIndex = indexCounter++;
		extraRangeStart = indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		imageFortyNine = indexCounter++;
		imageFifty = indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		extraRangeEnd = indexCounter++;
		// Span of the extra range inclusive of both ends; with start 39 and end 54 this is 16.
		extraRangeSpan = extraRangeEnd - extraRangeStart + 1;
		buttonImage = indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		fireImageEnd = indexCounter++;
		// Button image at 55 and fire end at 65 give a span of 11 slots.
		imageSpan = fireImageEnd - buttonImage + 1;
		// Fire images are stored right after the fixed table, starting at slot 66.
		fireImageStart = fireImageEnd + 1;
	}

	/**
	 * With customGui the skin stored by RmsImageCache is checked first; otherwise the bundled
	 * image set for the screen size is used. Colors and fire frames are loaded afterwards.
	 */
	public GuiSkin(boolean customGui)
	{
		if(customGui)
		{
			byte[] data;
			if(!isSkinValid(data=RmsImageCache.loadSkin()))
			{
				Midlet.sout("incorrect skin, set default");
				// The nested default construction loads images, colors and fire frames into the
				// shared static state, so this constructor returns without repeating them.
				new GuiSkin(false);
				return;
			} else
			{
				loadSkin(data);
			}
		} else
		{
			Midlet.fnIsVersionKCell();
			byte smallScreen = 0;
			// A screen that is not large selects gui_neo1, a large one gui_neo2.
			smallScreen |= (!Platform.isLargeScreen()?1:0);
			String path;
			if(smallScreen==1)
				path="/res/_neo/gui_neo1";
			else
				path="/res/_neo/gui_neo2";
			Midlet.sout((new StringBuffer()).append("file = ").append(path).toString());
			initImages(ResourceManager.loadImagesFromResource(path));
		}
		readSkinColors();
		loadFireImages();
	}

	/**
	 * Builds the skin from raw skin bytes; unreadable bytes make loadSkin switch to the default
	 * skin.
	 */
	public GuiSkin(byte data[])
	{
		loadSkin(data);
		readSkinColors();
		loadFireImages();
	}

	/**
	 * Copies the fire frames into slots 66 onward; devices with a large fire read /res/fire2
	 * instead of /res/fire. Must run after initImages, which creates the table.
	 */
	private static void loadFireImages()
	{
		String path = "/res/fire";
		if(Platform.hasLargeFire())
			path = (new StringBuffer()).append(path).append("2").toString();
		Midlet.sout((new StringBuffer()).append("fire.path = ").append(path).toString());
		Image fireImages[] = ResourceManager.loadImagesFromResource(path,false);
		for(int i = 0; i < fireImages.length; i++)
			images[fireImageStart + i] = new CachedImage(fireImages[i]);

	}

	public static int getItemIconIndex()
	{
		return itemIcon;
	}

	public static int getItemIconSelectedIndex()
	{
		return itemIconSelected;
	}

	/**
	 * Parses the whole skin from data into the table; null data, a null table or any read
	 * exception replaces it with the default skin by constructing GuiSkin(false).
	 */
	private static void loadSkin(byte data[])
	{
		if(data == null)
		{
			new GuiSkin(false);
			return;
		}
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis;
			initImages(ResourceManager.readAllImages(dis = new DataInputStream(bais)));
			dis.close();
			bais.close();
			if(images == null)
			{
				new GuiSkin(false);
				return;
			}
		}
		catch(Exception exception)
		{
			new GuiSkin(false);
			return;
		}
	}

	/**
	 * Reads only image 6 from the data. Unless the device has both a large skin and a large
	 * screen, an image taller than 17 px is rejected; with both, one shorter than 17 px is
	 * rejected. A height of exactly 17 passes either way, and a missing image fails.
	 */
	public static boolean isSkinValid(byte data[])
	{
		if(data == null)
			return false;
		try
		{
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			Image image = ResourceManager.readImageAt(dis,iconSkinProbe);
			dis.close();
			bais.close();
			if(image == null)
				return false;
			if((!Platform.isLargeSkin() || !Platform.isLargeScreen()) && image.getHeight() > 17)
				return false;
			if(Platform.isLargeSkin() && Platform.isLargeScreen() && image.getHeight() < 17)
				return false;
		}
		catch(Exception exception)
		{
			return true;
		}
		return true;
	}

	/**
	 * Rebuilds the table with room for the skin images plus 39 more slots (16 + 11 + 12); a skin
	 * of 60 images gives 99 slots. Only the first count slots are filled and marked kind 1 here;
	 * the rest stay null unless loadFireImages fills them.
	 */
	private static void initImages(Image skinImages[])
	{
		int count;
		images = new CachedImage[(count=skinImages.length) + extraRangeSpan + imageSpan + 12];
		for(int j = 0; j < count; j++)
		{
			images[j] = new CachedImage(skinImages[j]);
			images[j].kind = 1;
		}

	}

	// The skin may carry a one pixel high strip whose pixels override the default colors.
	private static void readSkinColors()
	{
		int index = colorStripIndex;
		Image image;
		// Without a strip image, or with one more than a single row high, the defaults stay and
		// the widget reloads at the end are skipped too.
		if((image=images[index].image)==null)
			return;
		if(image.getHeight()!=1)
			return;
		image.getHeight();
		image.getWidth();
		int pixels[] = new int[image.getHeight()*image.getWidth()];
		int scanLength = image.getWidth();
		try
		{
			image.getRGB(pixels,0,scanLength,0,0,image.getWidth(),image.getHeight());
			// Pixels are taken left to right in this order. getRGB returns ARGB values, so these
			// colors keep the strip's alpha byte. A strip narrower than 7 px throws inside the
			// try, keeping the colors already set, and the reloads below still run.
			colorBackground = pixels[0];
			colorSelection = pixels[1];
			colorBorder = pixels[2];
			colorBlack = pixels[3];
			colorChatBackground = pixels[4];
			colorBorderAlt = pixels[5];
			colorHighlight = pixels[6];
			Midlet.sout((new StringBuffer()).append("COLOR_CHAT_BACKGROUND = ").append(colorChatBackground).toString());
		}
		catch(Exception exception) { }
		// Runs only when a color strip was present, once the palette has been updated.
		SoftKeyBar.loadBackground();
		ScrollBar.loadResources(true);
		PlanetScene.resetLayout();
		StatusPanel.loadStatusIcon();
		ListItem.rebuildSharedIcons(true);
		DigitPicker.loadImages();
	}

	/**
	 * Range-checked slot access: an index below 0 or past the end logs and returns null, while an
	 * in-range slot may itself still be null.
	 */
	public static CachedImage getGuiImage(int i)
	{
		if(i >= 0 && i <= images.length - 1)
			return images[i];
		else
		{
			Midlet.sout("gui.getImage = null");
			return null;
		}
	}

	/**
	 * Returns the raw Image of a slot, or null when the slot is out of range or empty.
	 */
	public static Image getImage(int i)
	{
		if(getGuiImage(i)==null)
			return null;
		else
			return images[i].image;
	}

	public static void drawFrame(Graphics g, int x, int y, int width, int height, int margin)
	{
		drawFrameEx(g, x, y, width, height, margin, true);
	}

	/**
	 * The margin widens both sides and extends the bottom but not the top. flag true takes the top
	 * row from frameTopCorner and frameTopEdge, false from the plain frameCorner and frameEdge.
	 * Example: x 10, width 100, margin 5 becomes x 5, width 110.
	 */
	public static void drawFrameEx(Graphics g, int x, int y, int width, int height, int margin, boolean flag)
	{
		x -= margin;
		width += 2 * margin;
		height += margin;
		int topCorner;
		int topEdge;
		if(!flag)
		{
			topCorner = frameCorner;
			topEdge = frameEdge;
		} else
		{
			topCorner = frameTopCorner;
			topEdge = frameTopEdge;
		}
		getGuiImage(topCorner).draw(g,x,y,0);
		int topRightWidth = getImage(topCorner).getWidth();
		// The top right corner is the top left image drawn mirrored.
		StringUtil.drawTransformed(g,getImage(topCorner),(x + width) - topRightWidth,y,javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,0);
		int topCornerWidth = getImage(topCorner).getWidth();
		int topHeight = getImage(topCorner).getHeight();
		// The top edge fills the gap between the two corners: with 6 px corners and a width of 110
		// that is 98 px starting at x + 6.
		StringUtil.tileImage(g,getImage(topEdge),(x + topCornerWidth),y,width - 2 * topCornerWidth,0,0);
		// Everything after this works on the area below the top row.
		y += topHeight;
		height -= topHeight;
		int bottomHeight = getImage(frameCorner).getHeight();
		// Bottom corners reuse the plain corner image even when the top row uses the other style.
		StringUtil.drawTransformed(g,getImage(frameCorner),x,(y + height) - bottomHeight,javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,0);
		int bottomRightWidth = getImage(frameCorner).getWidth();
		StringUtil.drawTransformed(g,getImage(frameCorner),(x + width) - bottomRightWidth,(y + height) - bottomHeight,javax.microedition.lcdui.game.Sprite.TRANS_ROT180,0);
		int bottomCornerWidth = getImage(frameCorner).getWidth();
		int innerWidth = width - 2 * bottomCornerWidth;
		// The sides start right under the top row and stop one corner height above the bottom.
		int innerHeight = height - (0 + getImage(frameCorner).getHeight());
		int edgeHeight = getImage(frameEdge).getHeight();
		StringUtil.tileImageTransformed(g,getImage(frameEdge),(x + bottomCornerWidth),(y + height) - edgeHeight,innerWidth,0,0,javax.microedition.lcdui.game.Sprite.TRANS_ROT180);
		StringUtil.tileImage(g,getImage(frameSide),x,y + 0,0,innerHeight,0);
		int sideWidth = getImage(frameSide).getWidth();
		// The right side is the left side image mirrored.
		StringUtil.tileImageMirrored(g,getImage(frameSide),(x + width) - sideWidth,y + 0,0,innerHeight,0);
	}

	public static int getBarOffset()
	{
		// Bar image height less 3; a 19 px bar image gives 16.
		return images[barImage].image.getHeight() - 3;
	}

	public static void drawCursor(Graphics g, int x, int y)
	{
		int index = cursorImage;
		// Anchored at bottom centre, so (x, y) marks the middle of the cursor's bottom edge.
		g.drawImage(images[index].image,x,y,Graphics.BOTTOM|Graphics.HCENTER);
	}

	public static void drawButton(Graphics g, int x, int y, int width, int height)
	{
		// Tiles the button image over the whole given width and height.
		StringUtil.tileImage(g, images[buttonImage].image,x,y,width,height,0);
	}

	/**
	 * Fixed values, not taken from the skin images.
	 */
	public static int getBorderWidth()
	{
		return 5;
	}


	public static int getBarHeight()
	{
		return 19;
	}

	/**
	 * Repeats the static initializer: restores the default palette and recomputes every slot
	 * number with the same results.
	 */
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("ay");
		colorBackground = 0x5a8d02;
		colorSelection = 0xf7941d;
		colorBorder = 0x777777;
		colorBorderAlt = 0x777777;
		colorHighlight = 0xaf5a00;
		colorChatBackground = 0x3e3e3e;
		colorBlack = 0x000000;
		colorTabActive = 0xaaaaaa;
		colorTabInactive = 0x444444;
		colorLight = 0xcccccc;
		colorDark = 0x323232;
		imageCounter = 0;
		iconChat = ++imageCounter;
		iconSend = ++imageCounter;
		iconClose = ++imageCounter;
		iconMenu = ++imageCounter;
		iconTab = ++imageCounter;
		iconSkinProbe = ++imageCounter;
		iconSkinPrimary = iconSkinProbe;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		iconFire = ++imageCounter;
		iconFireAlias = iconFire;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		imageCounter++;
		indexCounter = 0;
		imageFirst = indexCounter++;
		barImage = indexCounter++;
		imageTwo = indexCounter++;
		imageThree = indexCounter++;
		imageFour = indexCounter++;
		imageFive = indexCounter++;
		imageSix = indexCounter++;
		indexCounter++;
		indexCounter++;
		imageNine = indexCounter++;
		imageTen = indexCounter++;
		imageEleven = indexCounter++;
		imageTwelve = indexCounter++;
		imageThirteen = indexCounter++;
		indexCounter++;
		indexCounter++;
		imageSixteen = indexCounter++;
		itemIcon = indexCounter++;
		itemIconSelected = indexCounter++;
		imageNineteen = indexCounter++;
		imageTwenty = indexCounter++;
		imageTwentyOne = indexCounter++;
		indexCounter++;
		indexCounter++;
		frameCorner = indexCounter++;
		frameSide = indexCounter++;
		frameEdge = indexCounter++;
		frameTopCorner = indexCounter++;
		frameTopEdge = indexCounter++;
		indexCounter++;
		indexCounter++;
		cursorImage = indexCounter++;
		imageThirtyTwo = indexCounter++;
		iconJoin = indexCounter++;
		iconPart = indexCounter++;
		imageThirtyFive = indexCounter++;
		indexCounter++;
		indexCounter++;
		colorStripIndex = indexCounter++;
		extraRangeStart = indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		imageFortyNine = indexCounter++;
		imageFifty = indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		extraRangeEnd = indexCounter++;
		extraRangeSpan = extraRangeEnd - extraRangeStart + 1;
		buttonImage = indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		indexCounter++;
		fireImageEnd = indexCounter++;
		imageSpan = fireImageEnd - buttonImage + 1;
		fireImageStart = fireImageEnd + 1;
	}

	/**
	 * Zeroes the palette and both counters and drops the image table; the slot number fields keep
	 * their values, and a GuiSkin has to be constructed again before images are read.
	 */
	public static void staticSuperCleaningRoutine()
	{
		colorBackground = 0;
		colorSelection = 0;
		colorBorder = 0;
		colorBorderAlt = 0;
		colorHighlight = 0;
		colorChatBackground = 0;
		colorBlack = 0;
		colorTabActive = 0;
		colorTabInactive = 0;
		colorLight = 0;
		colorDark = 0;
		images = null;
		imageCounter = 0;
		indexCounter = 0;
	}

}
