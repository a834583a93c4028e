package unnamed;

import galaxy.Midlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class GuiSkin
{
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
	public static CachedImage images[];
	private static int imageCounter;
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
	public static int colorDisabled;
	public static int colorShadow;
	public static int imageNineteen;
	public static int imageTwenty;
	public static int imageTwentyOne;
	public static int frameEdge;
	public static int frameMiddle;
	public static int frameEdgeAlt;
	public static int frameEdgeSelected;
	public static int frameEdgeSelectedAlt;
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
	public static int imageCountBase;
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
		// Image ids count up from 1; the skin probe id is 6, and the fire id 10 follows three
		// skipped ids.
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
		colorDisabled = indexCounter++;
		colorShadow = indexCounter++;
		imageNineteen = indexCounter++;
		imageTwenty = indexCounter++;
		imageTwentyOne = indexCounter++;
		indexCounter++;
		indexCounter++;
		frameEdge = indexCounter++;
		frameMiddle = indexCounter++;
		frameEdgeAlt = indexCounter++;
		frameEdgeSelected = indexCounter++;
		frameEdgeSelectedAlt = indexCounter++;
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
		imageCountBase = extraRangeEnd - extraRangeStart + 1;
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

	public GuiSkin(boolean flag)
	{
		if(flag)
		{
			byte[] abyte0;
			// An invalid or missing stored skin falls back to the built-in image set.
			if(!isSkinValid(abyte0=RmsImageCache.loadSkin()))
			{
				Midlet.sout("incorrect skin, set default");
				// The fallback instance fills the static table and reads colors and fire images
				// itself; the early return skips doing that twice.
				new GuiSkin(false);
				return;
			} else
			{
				loadSkin(abyte0);
			}
		} else
		{
			Image aimage[] = null;
			Midlet.fnIsVersionKCell();
			byte byte0 = 0;
			// The value is 1 only when the large GUI is not in use, which selects the first
			// resource file.
			byte0 |= (!Platform.isLargeScreen()?1:0);
			String s;
			if(byte0==1)
				s="/res/_neo/gui_neo1";
			else
				s="/res/_neo/gui_neo2";
			Midlet.sout((new StringBuffer()).append("file = ").append(s).toString());
			initImages(aimage=ResourceManager.loadImagesFromResource(s));
		}
		// Colors must be read after the image table exists, since the color strip is one of its
		// slots.
		readSkinColors();
		loadFireImages();
	}

	public GuiSkin(byte abyte0[])
	{
		loadSkin(abyte0);
		readSkinColors();
		loadFireImages();
	}

	/**
	 * Fire images go into slots past the skin images, so they must be loaded after initImages has
	 * sized the table.
	 */
	private static void loadFireImages()
	{
		String s = "/res/fire";
		if(Platform.hasLargeFire())
			s = (new StringBuffer()).append(s).append("2").toString();
		Midlet.sout((new StringBuffer()).append("fire.path = ").append(s).toString());
		Image aimage[] = ResourceManager.loadImagesFromResource(s,false);
		for(int i = 0; i < aimage.length; i++)
			images[fireImageStart + i] = new CachedImage(aimage[i]);

	}

	public static int getColorDisabled()
	{
		return colorDisabled;
	}

	public static int getColorShadow()
	{
		return colorShadow;
	}

	private static void loadSkin(byte abyte0[])
	{
		// A null skin falls back to the default images instead of failing.
		if(abyte0 == null)
		{
			new GuiSkin(false);
			return;
		}
		try
		{
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
			DataInputStream datainputstream;
			// The whole table is rebuilt from the stream, replacing any earlier images.
			initImages(ResourceManager.readAllImages(datainputstream = new DataInputStream(bytearrayinputstream)));
			datainputstream.close();
			bytearrayinputstream.close();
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
	 * Only the probe image is read; its height must fit the screen mode, at most 17 px for small
	 * GUIs and at least 17 px for large ones.
	 */
	public static boolean isSkinValid(byte abyte0[])
	{
		if(abyte0 == null)
			return false;
		try
		{
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
			DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
			Image image = ResourceManager.readImageAt(datainputstream,iconSkinProbe);
			datainputstream.close();
			bytearrayinputstream.close();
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

	private static void initImages(Image aimage[])
	{
		int i;
		// Room is left past the loaded images for the extra range, the button to fire span and 12
		// more slots, so fire images written at fixed indices stay in bounds.
		images = new CachedImage[(i=aimage.length) + imageCountBase + imageSpan + 12];
		for(int j = 0; j < i; j++)
		{
			images[j] = new CachedImage(aimage[j]);
			// Marks these entries as loaded from the skin set.
			images[j].kind = 1;
		}

	}

	// The skin may carry a one pixel high strip whose pixels override the default colors.
	private static void readSkinColors()
	{
		int i = colorStripIndex;
		Image image;
		if((image=images[i].image)==null)
			return;
		// Only a strip exactly one pixel high is taken as a color table.
		if(image.getHeight()!=1)
			return;
		int j = image.getHeight();
		int k = image.getWidth();
		int ai[] = new int[image.getHeight()*image.getWidth()];
		int l = image.getWidth();
		try
		{
			// Needs at least seven pixels; a shorter strip throws, which is caught and leaves the
			// remaining defaults.
			image.getRGB(ai,0,l,0,0,image.getWidth(),image.getHeight());
			colorBackground = ai[0];
			colorSelection = ai[1];
			colorBorder = ai[2];
			colorBlack = ai[3];
			colorChatBackground = ai[4];
			colorBorderAlt = ai[5];
			colorHighlight = ai[6];
			Midlet.sout((new StringBuffer()).append("COLOR_CHAT_BACKGROUND = ").append(colorChatBackground).toString());
		}
		catch(Exception exception) { }
		// Dependent widgets are refreshed even when the color read failed, so they pick up the
		// current table.
		SoftKeyBar.loadBackground();
		ScrollBar.loadResources(true);
		PlanetScene.resetLayout();
		StatusPanel.refreshScrollBar();
		ListItem.rebuildSharedIcons(true);
		DigitPicker.loadImages();
	}

	/**
	 * Out of range indices give null rather than throwing.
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

	public static Image getImage(int i)
	{
		CachedImage cachedimage;
		if((cachedimage=getGuiImage(i))==null)
			return null;
		else
			return images[i].image;
	}

	public static void drawFrame(Graphics g, int i, int j, int k, int l, int i1)
	{
		drawFrameEx(g, i, j, k, l, i1, true);
	}

	public static void drawFrameEx(Graphics g, int i, int j, int k, int l, int i1, boolean flag)
	{
		// The frame is widened by the margin on both sides and grown downward by it.
		int j1 = i1;
		i -= j1;
		k += 2 * j1;
		l += j1;
		int k1;
		int l1;
		if(!flag)
		{
			k1 = frameEdge;
			l1 = frameEdgeAlt;
		} else
		{
			k1 = frameEdgeSelected;
			l1 = frameEdgeSelectedAlt;
		}
		getGuiImage(k1).draw(g,i,j,0);
		int i2 = getImage(k1).getWidth();
		// The top right corner is the top left image drawn with transform 2.
		StringUtil.drawTransformed(g,getImage(k1),(i + k) - i2,j,2,0);
		int j2 = getImage(k1).getWidth();
		int k2 = getImage(k1).getHeight();
		StringUtil.tileImage(g,getImage(l1),(i + j2),j,k - 2 * j2,0,0);
		// The lower part starts below the top edge, so the height shrinks by the same amount.
		j += k2;
		l -= k2;
		int l2 = getImage(frameEdge).getHeight();
		// Bottom corners reuse the unselected edge image even when the selected style is drawn.
		StringUtil.drawTransformed(g,getImage(frameEdge),i,(j + l) - l2,1,0);
		int i3 = getImage(frameEdge).getWidth();
		StringUtil.drawTransformed(g,getImage(frameEdge),(i + k) - i3,(j + l) - l2,3,0);
		int j3 = getImage(frameEdge).getWidth();
		int innerWidth = k - 2 * j3;
		int innerHeight = l - (0 + getImage(frameEdge).getHeight());
		int k3 = getImage(frameEdgeAlt).getHeight();
		StringUtil.tileImageTransformed(g,getImage(frameEdgeAlt),(i + j3),(j + l) - k3,innerWidth,0,0,3);
		StringUtil.tileImage(g,getImage(frameMiddle),i,j + 0,0,innerHeight,0);
		int l3 = getImage(frameMiddle).getWidth();
		StringUtil.tileImageMirrored(g,getImage(frameMiddle),(i + k) - l3,j + 0,0,innerHeight,0);
	}

	public static int getBarOffset()
	{
		return images[barImage].image.getHeight() - 3;
	}

	public static void drawCursor(Graphics g, int i, int j)
	{
		int k = cursorImage;
		g.drawImage(images[k].image,i,j,Graphics.BOTTOM|Graphics.HCENTER);
	}

	public static void drawButton(Graphics g, int i, int j, int k, int l)
	{
		StringUtil.tileImage(g, images[buttonImage].image,i,j,k,l,0);
	}

	public static int getBorderWidth()
	{
		return 5;
	}


	public static int getBarHeight()
	{
		return 19;
	}

	/**
	 * Repeats the static initializer so all values can be restored after
	 * staticSuperCleaningRoutine.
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
		colorDisabled = indexCounter++;
		colorShadow = indexCounter++;
		imageNineteen = indexCounter++;
		imageTwenty = indexCounter++;
		imageTwentyOne = indexCounter++;
		indexCounter++;
		indexCounter++;
		frameEdge = indexCounter++;
		frameMiddle = indexCounter++;
		frameEdgeAlt = indexCounter++;
		frameEdgeSelected = indexCounter++;
		frameEdgeSelectedAlt = indexCounter++;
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
		imageCountBase = extraRangeEnd - extraRangeStart + 1;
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
	 * Resets the colors and drops the image table; the indices keep their values until
	 * staticClinitSuperClone runs again.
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
