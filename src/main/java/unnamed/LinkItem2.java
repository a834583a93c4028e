package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/**
 * A link of a page: a piece of link text, a button, an image (static or animated) or, through
 * LinkItem, a person. kind tells what activating it does: 0 nothing, 1 shows the hint page, 2
 * follows href with its action, 3 offers the list of title/lst, 4 is a button (href with its
 * action, name and param), 6 a person without a link of its own.
 */
public class LinkItem2 extends TextEntry implements Focusable
{
	// size of an image element that has no size of its own and no image yet
	private static final int PLACEHOLDER_SIZE = 16;

	/**
	 * setHint, setAction and setList each overwrite this, so the last of them called decides what
	 * activate does.
	 */
	public int kind;
	// the same for all pieces made from one "a" tag, so they highlight as one link
	public String groupId;
	// drawn as a button, with a border
	public boolean framed;
	// image url of an image element
	public String sourcePath;

	private String name;
	private String href;
	private String action;
	private String hint;
	private String title;
	private String list;
	private String listAction;
	private String confirmText;
	private String confirmYes;
	private String confirmNo;
	private String param;
	private String cmd;
	private String phone;
	private String code;
	private String smsExtra;
	private boolean selected;

	// 0 text, 1 static image, 2 animated image
	private int imageMode;
	private int imageWidth;
	private int imageHeight;
	private CachedImage image;
	private boolean imageShown;
	private int[] frames;
	private int frameIndex;
	/**
	 * Frame length in milliseconds when no framesDelay is given.
	 */
	private int frameDelay = 200;
	private long frameTime;

	static
	{
		CalraRel.classLoaded("cj");
	}

	/**
	 * A button: text in a frame that follows href with its action; a phone makes it send the code
	 * (and the extra text) as a message first.
	 */
	public LinkItem2(String name, String text, String href, String action, String param, String cmd, String phone,
			String code, String smsExtra, BrowserScreen screen)
	{
		super(text, 2, screen);
		this.name = name;
		this.href = href;
		this.action = action;
		this.param = param;
		this.cmd = cmd;
		this.phone = phone;
		this.code = code;
		this.smsExtra = smsExtra;
		this.kind = 4;
		this.framed = true;
	}

	// link text that shows the page at hint in a box
	public LinkItem2(String text, String hint, BrowserScreen screen)
	{
		super(text, 2, screen);
		setHint(hint);
		this.markerType = 1;
	}

	// link text that offers the choices of lst, each following lstAction
	public LinkItem2(String text, String title, String lst, String lstAction, BrowserScreen screen)
	{
		super(text, 2, screen);
		setList(title, lst, lstAction);
		this.markerType = 1;
	}

	// link text that follows href
	public LinkItem2(String text, String href, String action, BrowserScreen screen)
	{
		super(text, 2, screen);
		setAction(href, action);
		this.markerType = 1;
	}

	/**
	 * A static image: it is drawn as a placeholder until the page has loaded it. A zero width or
	 * height takes the image's own once it is there.
	 */
	public LinkItem2(int width, int height, String url, BrowserScreen screen)
	{
		super((String) null, 2, screen);
		this.imageMode = 1;
		this.imageWidth = width;
		this.imageHeight = height;
		this.sourcePath = url;
	}

	/**
	 * An animated image: a strip of frames each width wide, shown in the order of framesSeq
	 * ("0,1,2,1"; all frames in turn when missing), framesDelay milliseconds each. It is requested
	 * at once; cache keeps the downloaded strip in the record store.
	 */
	public LinkItem2(int width, int height, String url, String framesDelay, String framesSeq, boolean cache,
			BrowserScreen screen)
	{
		// The chained constructor sets imageMode to 1; it is raised to 2 below.
		this(width, height, url, screen);
		this.imageMode = 2;
		if (framesDelay != null)
			this.frameDelay = Integer.parseInt(framesDelay);
		if (framesSeq != null)
		{
			String[] parts = StringUtil.split(framesSeq, ',');
			this.frames = new int[parts.length];
			for (int i = 0; i < parts.length; i++)
				this.frames[i] = Integer.parseInt(parts[i].trim());
		}
		if (url != null)
		{
			this.image = ResourceManager.getImageEntry(url, true, true);
			if (!cache)
				this.image.saveToRms = false;
		}
	}

	// a piece of a link text split over rows: it behaves as the source link
	public LinkItem2(LinkItem2 source, String text)
	{
		// Image fields are not copied, so a piece always has imageMode 0 and lays out as text.
		super(source, text);
		this.kind = source.kind;
		this.groupId = source.groupId;
		this.framed = source.framed;
		this.markerType = source.markerType;
		this.name = source.name;
		this.href = source.href;
		this.action = source.action;
		this.hint = source.hint;
		this.title = source.title;
		this.list = source.list;
		this.listAction = source.listAction;
		this.confirmText = source.confirmText;
		this.confirmYes = source.confirmYes;
		this.confirmNo = source.confirmNo;
		this.param = source.param;
		this.cmd = source.cmd;
		this.phone = source.phone;
		this.code = source.code;
		this.smsExtra = source.smsExtra;
	}

	// for LinkItem: no text, the given kind
	public LinkItem2(BrowserScreen screen, int kind)
	{
		super((String) null, 2, screen);
		this.kind = kind;
	}

	public final void setHint(String hint)
	{
		this.hint = hint;
		this.kind = 1;
	}

	public final void setAction(String href, String action)
	{
		this.href = href;
		this.action = action;
		this.kind = 2;
	}

	public final void setList(String title, String lst, String lstAction)
	{
		this.title = title;
		this.list = lst;
		this.listAction = lstAction;
		this.kind = 3;
	}

	// activating asks text first; the yes label follows the link, the no label stays
	public final void setConfirm(String text, String yes, String no)
	{
		this.confirmText = text;
		this.confirmYes = yes;
		this.confirmNo = no;
	}

	// the image of an image element, found in memory or in the record store
	public final void setImage(CachedImage entry)
	{
		this.image = entry;
	}

	public final boolean hasHint()
	{
		return hint != null;
	}

	// an element of the page that is a link (images without one are not)
	public static boolean isLink(Container c)
	{
		// Plain images and items built with kind 0 are not links.
		return c instanceof LinkItem2 && ((LinkItem2) c).kind != 0;
	}

	// an image that leads nowhere: it takes no focus
	public static boolean isPlainImage(Container c)
	{
		return c instanceof LinkItem2 && ((LinkItem2) c).imageMode != 0 && ((LinkItem2) c).kind == 0;
	}

	// a static image the page has still to load
	public static boolean isDeferred(Container c)
	{
		if (!(c instanceof LinkItem2))
			return false;
		LinkItem2 item = (LinkItem2) c;
		// True while there is no entry, or the entry has no image yet.
		return item.imageMode == 1 && (item.image == null || item.image.image == null);
	}

	// a list link: underlined with the marker, and its focus offers the choices
	public static boolean isList(Container c)
	{
		return c instanceof LinkItem2 && ((LinkItem2) c).kind == 3;
	}

	public static boolean hasBorder(Container c)
	{
		return c instanceof LinkItem2 && ((LinkItem2) c).framed;
	}

	// link text, which wraps and splits like other text
	public static boolean isWrapping(Container c)
	{
		// LinkItem is excluded although it extends this class, and so are framed buttons.
		if (!(c instanceof LinkItem2) || c instanceof LinkItem)
			return false;
		LinkItem2 item = (LinkItem2) c;
		return item.imageMode == 0 && !item.framed;
	}

	public void layout(int x, int y, int width)
	{
		if (imageMode == 0)
		{
			super.layout(x, y, width);
			return;
		}
		bounds.setPosition(x, y);
		int w = imageWidth;
		int h = imageHeight;
		if (image != null && image.image != null)
		{
			if (w == 0)
				w = imageMode == 2 && frames == null ? image.getHeight() : image.getWidth();
			if (h == 0)
				h = image.getHeight();
		}
		// Any size still zero falls back to 16 pixels, so an image that is not loaded yet still
		// takes up room on the page.
		if (w == 0)
			w = PLACEHOLDER_SIZE;
		if (h == 0)
			h = PLACEHOLDER_SIZE;
		bounds.setSize(w, h);
	}

	public void paint(Graphics g)
	{
		if (imageMode != 0)
		{
			paintImage(g);
			return;
		}
		if (framed)
		{
			bounds.fill(g, GuiSkin.colorLight);
			Rect2.drawBox(g, bounds, GuiSkin.colorTabInactive, 0xffffff);
			if (selected)
				bounds.drawInset(g, -1, -1, GuiSkin.colorBlack);
		}
		super.paint(g);
	}

	/**
	 * A loaded image is clipped to the bounds (an animated one shifted to its current frame); an
	 * image not loaded yet is a light frame of its size.
	 */
	private void paintImage(Graphics g)
	{
		int x = bounds.getLeft();
		int y = bounds.getTop();
		int w = bounds.getWidth();
		int h = bounds.getHeight();
		if (image != null && image.image != null)
		{
			int frame = 0;
			if (imageMode == 2)
				frame = frames != null ? frames[frameIndex] : frameIndex;
			StringUtil.saveClip(g, x, y, w, h);
			// The strip is shifted left by whole frames under the clip. With 16-pixel frames,
			// frame 2 draws at x - 32 and shows strip columns 32..47.
			image.draw(g, x - frame * w, y, 0);
			StringUtil.restoreClip(g);
		}
		else
		{
			Rect2.drawRect(g, x, y, w, h, GuiSkin.colorLight);
		}
		if (selected)
			bounds.drawInset(g, -1, -1, GuiSkin.colorBlack);
	}

	/**
	 * A static image reports dirty once, when the page's download of it has come in; an animated
	 * one each time its frame changes.
	 */
	public boolean isDirty()
	{
		if (imageMode == 1)
		{
			// An image without an entry from setImage is looked up by url once the page has it
			// loaded.
			if (image == null && sourcePath != null && ResourceManager.hasImage(sourcePath))
				image = ResourceManager.getImageEntry(sourcePath, true, false);
			// imageShown makes a static image report dirty only on the first call after it
			// arrives.
			if (!imageShown && image != null && image.image != null)
			{
				imageShown = true;
				return true;
			}
			return false;
		}
		if (imageMode == 2 && image != null && image.image != null)
		{
			long now = System.currentTimeMillis();
			// frameTime starts at 0, so the first call after the strip loads advances at once.
			// After that each frame lasts frameDelay milliseconds.
			if (now - frameTime < frameDelay)
				return false;
			frameTime = now;
			// Without a sequence, the frame count is the strip width over the frame width: 64 / 16
			// gives 4 frames. Math.max keeps a zero-width bound from dividing by zero.
			int count = frames != null ? frames.length : image.getWidth() / Math.max(1, bounds.getWidth());
			frameIndex++;
			if (frameIndex >= count)
				frameIndex = 0;
			return true;
		}
		return super.isDirty();
	}

	// an image or a button is as wide as its bounds
	public int getContentWidth()
	{
		if (imageMode != 0 || text == null)
			return bounds.getWidth();
		return super.getContentWidth();
	}

	/**
	 * Only link text carries marker 1. Selecting switches it to -2 and deselect switches it back;
	 * other markers are left alone.
	 */
	public void select()
	{
		selected = true;
		if (markerType == 1)
			markerType = -2;
	}

	public void deselect()
	{
		selected = false;
		if (markerType == -2)
			markerType = 1;
	}

	/**
	 * Follows the link through the window: a phone sends the code message first; a confirm text
	 * asks before following href; a hint shows its page in a box and a list its choices.
	 */
	public void activate()
	{
		// The message goes out whenever both phone and code are set, whatever the kind. start() is
		// called and activation carries on without waiting for a result.
		if (phone != null && code != null)
		{
			// A code "A1" with the extra text "x" sends "A1 x"; without an extra text only the
			// code is sent.
			String sms = smsExtra == null ? code : code + " " + smsExtra;
			new SmsSender2(phone, sms, text).start();
		}
		// Kinds 0 and 6 do nothing here beyond the message above.
		if (kind == 1)
		{
			owner.openBox(null, hint);
		}
		else if (kind == 3)
		{
			owner.openBox(buildList(), null);
		}
		else if (kind == 2 || kind == 4)
		{
			// Buttons (kind 4) and plain links (kind 2) share this path. cmd and param are null on
			// plain links, because only the button constructor and the piece copy set them.
			if (confirmText != null)
				owner.openConfirm(confirmText, confirmYes, confirmNo, href, action);
			else
				owner.runCommand(href, new String[] { action, cmd, param });
		}
	}

	/**
	 * The choices page of a list link: the title, then one link per choice of lst (separated by
	 * '|'), each following listAction with "#value#" replaced by the choice.
	 */
	private String buildList()
	{
		StringBuffer sb = new StringBuffer();
		if (title != null)
			sb.append("<p>").append(title).append("</p><br>");
		if (list != null)
		{
			String[] items = StringUtil.split(list, '|');
			for (int i = 0; i < items.length; i++)
			{
				// A listAction "/set?v=#value#" and the choice "red" give href "/set?v=red".
				// Without a listAction each choice is an "a" tag with no href.
				String target = listAction == null ? null : StringUtil.replaceAll(listAction, "#value#", items[i]);
				sb.append("<a");
				if (target != null)
					sb.append(" href=\"").append(target).append("\"");
				sb.append(">").append(items[i]).append("</a><br>");
			}
		}
		return sb.toString();
	}

	// a button submits its name with its param
	public String getLabel()
	{
		return name;
	}

	public String getValue()
	{
		return param;
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("cj");
	}

	public static void staticSuperCleaningRoutine()
	{
	}
}
