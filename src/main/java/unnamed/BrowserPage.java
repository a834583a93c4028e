/*
 * Builds a scrollable, focusable page from markup and handles painting, scrolling, taps and key
 * focus for it. loadPage parses the text with HtmlParser2 and walks the tag tree through
 * parseChildren and createElement, which turn each tag into a LayoutGroup subclass under a root
 * group. finishLoad then lays that tree out at the viewport origin, derives the scroll limits and
 * collects the focusable items. Scrolling moves the whole tree with moveBy instead of shifting a
 * drawing origin, so item bounds are screen coordinates and visibility checks test them against
 * viewport directly. Focus moves over pageItems by selectedIndex, and Rows made from one tag share
 * a groupId so they are highlighted and stepped over as one link. Some fields are static and so
 * shared by every instance; staticSuperCleaningRoutine clears them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import galaxy.Midlet;
import calrarel.CalraRel;

public final class BrowserPage {
    /**
     * Root of the laid-out tree; null until loadPage runs, which is why paint, updateScrollbars
     * and the item accessors test it, while pollUpdates, handleDrag and collectFocusables expect a
     * page to be loaded.
     */
    private LayoutGroup page;
    private Fonts context;
    /**
     * Used as a point rather than an area: selectAt places it at a tap for page.pick, and
     * handleDrag moves it by each drag delta.
     */
    private Rect scrollPoint;
    /**
     * setFocus assigns this and selectedItem the same object; this copy is typed as TextSource so
     * activateSelected can call onRefresh on it.
     */
    private TextSource focusedItem;
    /**
     * scrollX and scrollY stay within 0 to maxScrollX and 0 to maxScrollY because scrollBy clamps
     * every change; the maxima come from updateScrollbars.
     */
    private int scrollX, scrollY, maxScrollX, maxScrollY;
    public ScrollBar2 verticalScrollbar, horizontalScrollbar;
    /**
     * Focusable items in the order page.collectInto returns them, filtered by collectFocusables;
     * selectedIndex indexes into it and is -1 when the selected item is not in it.
     */
    public Vector pageItems;
    private LayoutGroup selectedItem;
    private int selectedIndex;
    /**
     * hlink tags kept by registerHyperlink, at most one per name, and read by substituteValues.
     */
    private Vector hyperlinks = new Vector();
    /**
     * Image URLs polled by loadImages; an entry that begins with '+' is looked up without the '+'
     * and marks the request for saving to RMS.
     */
    public Vector pendingImageUrls = new Vector();
    /**
     * Clip rectangle for paint: the viewport, made 8 pixels shorter whenever there is horizontal
     * scrolling, so the horizontal bar is not drawn over.
     */
    public Rect  frame     = new Rect();
    public Rect  viewport  = new Rect();

    /**
     * Static, so shared by all pages; set from the scrollbar thumb width and capped at 10 in the
     * constructor.
     */
    private static int scrollbarHeight;

    public boolean hasButton, hasSelectable;
    /**
     * Static counter bumped once per a or img tag; its value becomes the groupId of every Row made
     * from that tag.
     */
    private static int linkCounter;
    private AutoRefreshTask refresher;
    private long lastImageCheck;

    /**
     * Milliseconds between loadImages runs in pollUpdates.
     */
    private long imageCheckInterval = 1000L;

    public String currentUrl;
    /**
     * Static; set by selectAt to the picked item when Row.isActivatable accepts it, else null.
     */
    private static Row focusedLink;

    /**
     * Order matters: updateLayout and layout need context first, layout runs with page still null
     * so it only places the scrollbars, and scrollPoint must exist before selectAt or handleDrag.
     */
    public BrowserPage(Fonts context) 
	{
        this.context = context;
        this.verticalScrollbar = new ScrollBar2();
        this.horizontalScrollbar = new ScrollBar2(1);
        scrollbarHeight = ScrollBar2.getThumbWidth();
        // Caps the horizontal bar height at 10 pixels even when the thumb is wider.
        if (scrollbarHeight > 10) scrollbarHeight = 10;
        this.updateLayout(true);
        this.layout();
        this.scrollPoint = new Rect();
    }

    /**
     * The viewport height is context.height minus Fonts.barHeight whether or not bars are used;
     * useBars only moves the top down by barHeight. Example: height 320, barHeight 20, layoutY 0
     * and useBars gives a viewport from y 20 with height 300, and a frame of height 292 when
     * maxScrollX is above 0.
     */
    private void updateLayout(boolean useBars) 
	{
        int windowHeight = context.height;
        int height = windowHeight - Fonts.barHeight;
        int x = context.x + Fonts.margin;
        int y = context.layoutY;
        if (useBars)
        y += Fonts.barHeight;
        int screenWidthEffective = context.getWidth();
        viewport.setBounds(x, y, screenWidthEffective, height);

        // maxScrollX is whatever the last updateScrollbars left, so from the constructor it is 0
        // and the frame takes the full viewport height.
        int barSpace = (maxScrollX > 0) ? 8 : 0;
        frame.setBounds(viewport.getX(), viewport.getY(), viewport.getWidth2(), viewport.getHeight() - barSpace);
    }

    /**
     * The first parsed tag is taken as the root, and only its children become items of the new
     * page.
     */
    public final boolean loadPage(String html, String url) 
	{
        HtmlTag[] pageTags = HtmlParser2.parseHtml(html);
        HtmlTag root = pageTags[0];

        // Collects garbage before building the new tree, so the previous page's tree, no longer
        // needed once page is replaced, can be freed.
        System.gc();
        currentUrl = url;
        this.page = new LayoutGroup(context);
        this.page.setAlignment(0);

        int screenWidthEffective = context.getWidth();
        // Set before parsing because children size themselves from parent.fixedWidth, for example
        // a percent width or a missing w.
        page.fixedWidth = screenWidthEffective;
        this.parseChildren(root.children, page);
        Rect rect = new Rect(page.bounds.getX(), page.bounds.getY(), page.bounds.getWidth2(), page.bounds.getHeight());
        // Layout, scroll limits and focus are all computed in finishLoad, after the whole tree
        // exists.
        this.finishLoad();
        return false;
    }

    /**
     * Requests only images whose Row is on screen and not yet held by ImageManager; entries are
     * not removed here, so every poll walks the full list again and off-screen images are asked
     * for once they scroll into view.
     */
    private void loadImages() 
	{
        // Nothing is requested while the context reports busy; the next pollUpdates retries.
        if (pendingImageUrls.isEmpty() || context.isBusy()) return;

        int i = 0;
        while (i < pendingImageUrls.size()) 
		{
            String name;
            String href = name = (String) pendingImageUrls.elementAt(i);
            boolean delayed = false;
            if (name.startsWith("+")) 
			{
                delayed = true;
                href = name.substring(1);
            }

            // The match is by substring of the Row's sourcePath, so a short URL can match a longer
            // path.
            Row img = findImage(this.page, href);

            if (img == null) 
				Midlet.sout(new StringBuffer().append("img is null, url = ").append(href).toString());

            if (img != null) 
			{
                // Item bounds are screen coordinates after scrolling, so this intersect means the
                // image is currently visible.
                if (this.viewport.intersects(img.bounds)) 
				{
                    if (!ImageManager.hasImage(href)) 
					{
                        ImageManager.addFlags(2);
                        ListItem2 picture = ImageManager.requestImage(href, context);
                        // saveToRms is only set on a picture that is not finished yet.
                        if (!picture.isDone())
                        picture.saveToRms = delayed;
                    }
                }
            }
            ++i;
        }

    }

    private Row findImage(LayoutGroup group, String href) 
	{
        // A null group or one with no children yields null, which ends the recursion at leaves
        // that are not images.
        if (group == null || group.childCount == 0) return null;

        for (int i = 0; i < group.childCount; ++i) 
		{
            Row image;
            // An image Row is tested directly; any other child is searched as a group in its own
            // right.
            if (Row.isImage(group.children[i])) 
			{
                image = (Row) group.children[i];
            }
			else {
                image = findImage(group.children[i], href);
                if (image == null) continue;
            }

            String src;
            // A match is any Row whose sourcePath contains the URL as a substring, and the first
            // one in child order wins. A nested group is searched depth-first and its result is
            // still tested against the substring.
            if ((src = image.sourcePath) != null && src.indexOf(href) >= 0) 
                return image;
        }

        return null;
    }

    /**
     * Recomputes the scrollbar geometry and scroll limits with the top bar counted in the content
     * height.
     */
    public final void layout() 
	{
        updateScrollbars(true);
    }

    /**
     * Places both bars along the viewport edges, then derives the scroll limits from the page
     * size. Example: page 250 by 500, barHeight 20, viewport 240 by 300 gives maxScrollX 10, so 8
     * pixels are kept for the bar and maxScrollY is 520 minus 292, which is 228.
     */
    private void updateScrollbars(boolean useBars) 
	{
        int scrollShift = 0;
        int barY = 0;

        // When the close icon is shown, the vertical bar starts two thirds of the icon box height
        // lower and is shortened by the same amount.
        if (!this.context.hideCloseIcon) 
           scrollShift = this.context.iconBox.getHeight() * 2 / 3;

        int barX = this.viewport.getRight();
        this.verticalScrollbar.setBounds(barX, this.viewport.getY() + 2 + scrollShift, this.viewport.getHeight() - 4 - scrollShift);

        barY = this.viewport.getBottom() - scrollbarHeight;
        this.horizontalScrollbar.setBounds(this.viewport.getX(), barY, this.viewport.getWidth2());

        if (this.page != null) 
		{
            int actualHeight = this.page.bounds.getHeight();
            // With useBars the content counts as barHeight taller, which leaves room to scroll
            // past the bar.
            if (useBars) actualHeight += Fonts.barHeight;
            int actualWidth = this.page.bounds.getWidth2();
            this.maxScrollX = actualWidth - this.viewport.getWidth2();
            if (this.maxScrollX < 0) 
			{
                this.maxScrollX = 0;
            }
            // Same 8-pixel allowance as frame, so content is not hidden behind the horizontal bar.
            int barSpace = (this.maxScrollX > 0) ? 8 : 0;
            this.maxScrollY = actualHeight - (this.viewport.getHeight() - barSpace);
            if (this.maxScrollY < 0) {
                this.maxScrollY = 0;
            }
            // The bars get the visible size and the full content size; syncOffset in scrollBy
            // later gives them the current offset.
            this.verticalScrollbar.setExtent(this.viewport.getHeight(), actualHeight);
            this.horizontalScrollbar.setExtent(this.viewport.getWidth2(), actualWidth);
        }
    }

    /**
     * Gathers all candidates, keeps TextSource items that Row.isSkipped does not reject, and drops
     * Table and ScrollBox2 items not marked selectable. The first survivor gets focus without
     * scrolling.
     */
    private Vector collectFocusables() 
	{
        int remove;
        Vector focusableItems = new Vector();
        int vectorIndex = 0;
        page.collectInto(focusableItems);
        vectorIndex = 0;
        while (vectorIndex < focusableItems.size()) 
		{
            remove = 0;
            LayoutGroup item;
            // A non-TextSource item fails here, and Row.isSkipped also excludes items of the right
            // type.
            if (!(((item = (LayoutGroup) focusableItems.elementAt(vectorIndex)) instanceof TextSource)) || Row.isSkipped(item)) 
                remove = 1;
            if (item instanceof Table && !((Table) item).selectable) 
                remove = 1;
            if (item instanceof ScrollBox2 && !((ScrollBox2) item).selectable) 
                remove = 1;
            if (remove == 1) 
			{
                focusableItems.removeElementAt(vectorIndex);
                // Removing shifts the next element into this index, so the index is stepped back
                // to test that element on the next pass.
                --vectorIndex;
            }
            ++vectorIndex;
        }
        this.pageItems = focusableItems;
        if (!this.pageItems.isEmpty()) 
		{
            this.hasSelectable = true;
            LayoutGroup firstFocusable = (LayoutGroup) this.pageItems.firstElement();
            // No scroll on load, so the page keeps its initial position even if the first
            // focusable item is far down.
            this.setFocus(firstFocusable, false);
        }
        return focusableItems;
    }

    public static void clearFocusedLink() 
	{
        if (focusedLink != null) 
		{
            focusedLink = null;
        }
    }

    /**
     * Tap handling. focusState ends as 1 when the tap hits the already focused item, 0 when a new
     * visible TextSource item gets focus, and -1 when the tap hits nothing focusable; the return
     * value is true in the first two cases.
     */
    public final boolean selectAt(int x, int y) 
	{
        clearFocusedLink();
        this.setScrollPoint(x, y);
        this.context.focusState = 0;
        LayoutGroup item;
        // focusedLink is updated on every tap, even when focus does not change.
        focusedLink = Row.isActivatable(item = this.page.pick(this.scrollPoint)) ? (Row) item : null;
        if (this.focusedItem != null && item == this.focusedItem) 
		{
            this.context.focusState = 1;
            return true;
        }

        boolean focusable;

        focusable = true;
        // page.pick can return null, and an item that lies off screen is not focusable either.
        if (item != null && item.bounds.intersects(this.viewport)) 
            focusable = true;
        else
            focusable = false;

        if (!(item instanceof TextSource) || Row.isSkipped(item)) 
            focusable = false;

        if (focusable) 
		{
            this.setFocus(item, true);
        } 
		else 
		{
            this.context.focusState = -1;
        }
        return focusable;
    }

    /**
     * Activates the selected item only while it is visible. With useFocus it also needs a
     * focusState that is not negative, and when context.focusLocked is set it needs state 1, which
     * selectAt only sets on a second tap on the same item.
     */
    public final boolean activateSelected(boolean useFocus) 
	{
        LayoutGroup item;
        if ((item = this.selectedItem) == null || !item.bounds.intersects(this.viewport)) return false;

        boolean activate;
        activate = true;

        // && binds tighter than ||, so focusLocked only matters together with a state below 1.
        if (useFocus && (this.context.focusState < 0 || this.context.focusLocked && this.context.focusState < 1)) 
            activate = false;

        if (activate) 
		{
            // focusedItem is the same object as selectedItem, since setFocus sets both.
            this.focusedItem.onRefresh();
            return true;
        }

        return false;
    }

    /**
     * No translation is applied because scrolling has already moved every item's bounds.
     */
    public final void paint(Graphics g) 
	{
        // fill saves the clip and narrows it to the frame; restoreClip brings the saved one back
        this.frame.saveClip(g);
        if (this.page != null) 
		{
            this.page.paint(g);
        }
        StringUtil.restoreClip(g);
    }

    /**
     * Drawn separately from paint, and paint restores the clip before returning, so the bars are
     * not clipped to frame.
     */
    public final void paintScrollbars(Graphics g) 
	{
        this.verticalScrollbar.paint(g);
        this.horizontalScrollbar.paint(g);
    }

    /**
     * Turns a list of sibling tags into children of parent. createElement returns null for tags
     * that add their own items to parent or produce nothing, and nothing is added for those.
     */
    private void parseChildren(HtmlTag[] tags, LayoutGroup parent) 
	{
        int i = 0;
        while (i < tags.length) 
		{
            // Yields once per tag so other threads can run during a long parse.
            Platform.yieldThread();

            boolean skipItem = false;

            // an empty paragraph directly followed by a line break is skipped
            if (tags[i].name.equals("p") 
			&& tags[i].text != null 
			&& tags[i].text.trim().length() == 0 
			&& i + 1 < tags.length 
			&& tags[i + 1].name.equals("br")) 
            skipItem = true;

            if (!skipItem) 
			{
                LayoutGroup child;
                child = this.createElement(tags[i], parent);

                if (child != null) 
				{
                    parent.addChild(child);
                }
            }
            ++i;
        }
        // Runs after every list, including each nested list reached through recursion.
        System.gc();
    }

    /**
     * Dispatches by tag name. An a or img tag, rait and p add their items to parent themselves,
     * and hlink only registers the tag; these, like a scrollbox without children and any unknown
     * tag name, return null, so unknown tags are dropped together with their children.
     */
    private LayoutGroup createElement(HtmlTag tag, LayoutGroup parent) 
	{
        LayoutGroup element = null;
        if (tag.name.equals("p")) 
		{
            element = this.parseParagraph(tag, parent);
        } 
		else if (tag.name.equals("br")) 
		{
            // A br becomes whatever ScalableLabel.getInstance returns for this context.
            element = ScalableLabel.getInstance(this.context);
        } 
		else if (!tag.name.equals("a") && !tag.name.equals("img")) 
		{
            if (tag.name.equals("space")) 
			{
                String value;
                int w, h;
                boolean percent;
                h = 0;
                percent = false;
                w = 0;

                if ((value = tag.getAttribute("w")) != null) 
				{
                    if (percent = value.endsWith("%")) 
                        value = value.substring(0, value.length() - 1);

                    w = StringUtil.parseInt(value);
                }

                if ((value = tag.getAttribute("h")) != null) 
				{
                    if (percent = value.endsWith("%")) 
                        value = value.substring(0, value.length() - 1);

                    h = StringUtil.parseInt(value);
                }

                element = new ScalableLabel(this.context, w, h, percent);
            } 
			else if (tag.name.equals("hlink")) 
			{
                this.registerHyperlink(tag);
            } 
			else if (tag.name.equals("input")) 
			{
                TextItem2 input;
                boolean noSmiles = false;
                String smiles;
                // Only an explicit smiles="0" turns smileys off; a missing attribute leaves them
                // on.
                if ((smiles = tag.getAttribute("smiles")) != null && smiles.equals("0")) 
					noSmiles = true;

                element = (input = new TextItem2(
				tag.getAttribute("name"), 
				tag.getAttribute("value"), 
				tag.getAttribute("phone"), noSmiles,
				this.context));
				
                String size;
                if ((size = tag.getAttribute("size")) != null) 
				{
                    // Integer.parseInt throws NumberFormatException on a non-numeric size.
                    input.maxSize = Integer.parseInt(size);
                }
                int parentWidth = parent.fixedWidth;
                int w = 0;
                String widthAttr = tag.getAttribute("w");
                // A percent width becomes the item's weight; any other width is resolved in
                // pixels. Example: with parent width 240 and no w, parseSize returns 240, which is
                // reduced to 237.
                if (BrowserPage.isPercent(widthAttr)) 
				{
                    element.weight = Integer.parseInt(widthAttr.substring(0, widthAttr.length() - 1));
                } 
				else 
				{
                    w = BrowserPage.parseSize(widthAttr, parentWidth);
                    if (w == parentWidth) w -= 3;
                    element.fixedWidth = w;
                }
            } 
			else if (tag.name.equals("select")) 
			{
                element = this.createSelect(tag);
            } 
			else if (tag.name.equals("chbox")) 
			{
                element = new CheckBox(tag.getAttribute("name"), tag.getAttribute("value"), this.context);
            } 
			else if (tag.name.equals("rait")) 
			{
                Vector raitVector;
                // Each tag string from AvatarWidget becomes an image added straight to parent, and
                // element is then nulled so the caller adds nothing more.
                if (!(raitVector = AvatarWidget.buildImageTags(Integer.parseInt(tag.getAttribute("ic")))).isEmpty()) 
				{
                    int i = 0;
                    while (i < raitVector.size()) 
					{
                        String imageTag = (String) raitVector.elementAt(i);
                        LayoutGroup img;
                        if ((img = this.createImage(HtmlParser2.parseHtml(imageTag)[0])) != null) 
						{
                            parent.addChild(img);
                        } 
						else 
						{
                            Midlet.sout("error in parse tag RAIT");
                        }
                        ++i;
                    }
                }
                element = null;
            } 
			else if (tag.name.equals("table")) 
			{
                element = this.createTable(tag, parent);
            } 
			else if (tag.name.equals("pers")) 
			{
                // A head attribute selects the head and body form of FormField; without it the
                // field is built from params, w and h.
                if (tag.getAttribute("head") != null) 
				{
                    int head = StringUtil.parseInt(tag.getAttribute("head"));
                    int body = StringUtil.parseInt(tag.getAttribute("body"));
                    boolean changeHead = false;
                    boolean changeBody = false;
                    boolean show_default = false;

                    String temp;
                    if ((temp = tag.getAttribute("change_head")) != null && temp.equals("1")) 
                    changeHead = true;
					
                    if ((temp = tag.getAttribute("change_body")) != null && temp.equals("1")) 
                    changeBody = true;
                    
                    if ((temp = tag.getAttribute("show_default")) != null && temp.equals("1")) 
                    show_default = true;
                    String name = tag.getAttribute("name");
                    element = new FormField(name, head, body, changeHead, changeBody, show_default, this.context);
                } 
				else 
				{
                    String params = tag.getAttribute("params");
                    int width = StringUtil.parseInt(tag.getAttribute("w"));
                    int height = StringUtil.parseInt(tag.getAttribute("h"));
                    element = new FormField(params, width, height, this.context);
                }
                // Only one link kind is set: hint wins over href, and href over a title list;
                // confirm is applied on its own in any case.
                String href = tag.getAttribute("href");
                String hint = tag.getAttribute("hint");
                String title;

                if (hint != null) 
				{
                    ((Row) element).setHint(hint);
                } 
				else if (href != null) 
				{
                    ((Row) element).setLink(href, tag.getAttribute("action"));
                } 
				else 
				{
                    if ((title = tag.getAttribute("title")) != null) 
                    ((Row) element).setList(title, tag.getAttribute("lst"), tag.getAttribute("lst_action"));
                }
                String conf;
                if ((conf = tag.getAttribute("confirm")) != null) 
                ((Row) element).setConfirm(conf, tag.getAttribute("btn_yes"), tag.getAttribute("btn_no"));
            } 
			else if (tag.name.equals("scrollbox")) 
			{
                HtmlTag[] children;
                // A scrollbox with no child tags produces nothing.
                if ((children = tag.children) != null) 
				{
                    int w = 0;
                    int h = 0;
                    boolean percent = false;
                    int dy = 0;
                    String value;
                    if ((value = tag.getAttribute("w")) != null) 
                    w = BrowserPage.parseSize(value, parent.fixedWidth);
					
                    // Example: h="200%" with a font-3 line height of 14 gives 28 pixels; h="50"
                    // gives 50.
                    if ((value = tag.getAttribute("h")) == null) 
					{
                        h = 100;
                        percent = true;
                    } 
					else 
					{
                        if (percent = value.endsWith("%")) 
                        value = value.substring(0, value.length() - 1);
                        h = StringUtil.parseInt(value);
                    }
					// With no height given, the box defaults to 100 percent, which is scaled
					// against the line height of font 3, not the page height.
					if (percent) 
                    h = h * TextRenderer.getLineHeight(3) / 100;
                    if ((value = tag.getAttribute("dy")) != null) 
                    dy = StringUtil.parseInt(value);
					
                    boolean selectable = true;
                    if ((value = tag.getAttribute("clickable")) != null && value.equals("0")) 
                    selectable = false;
					
                    // Child tags are created with the box as their parent, so they are added to it
                    // rather than to the page.
                    element = new ScrollBox2(this.context, w, h, dy, tag.getAttribute("action"), selectable);
                    int i = 0;
                    while (i < children.length) 
					{
                        LayoutGroup child;
                        if ((child = this.createElement(children[i], element)) != null) 
                        element.addChild(child);
                        ++i;
                    }

                }
            } 
			else if (tag.name.equals("refresh")) 
			{
                int time = StringUtil.parseInt(tag.getAttribute("time"));
                String ref = tag.getAttribute("url");
                // Kept in refresher so startRefresh and stopRefresh reach it; a later refresh tag
                // replaces the earlier one there.
                element = new AutoRefreshTask(this.context, ref, time);
                this.refresher = (AutoRefreshTask) element;
            } 
			else if (tag.name.equals("hr")) 
			{
                String widthAttr = tag.getAttribute("w");
                // Missing attributes default to full parent width, height 1 and colour -1.
                if (widthAttr == null) widthAttr = "100%";
                int itemW = BrowserPage.parseSize(widthAttr, parent.fixedWidth);

                String heightAttr = tag.getAttribute("h");
                if (heightAttr == null) heightAttr = "1";
                int itemH = StringUtil.parseInt(heightAttr);

                String colorAttr = tag.getAttribute("color");
                if (colorAttr == null) colorAttr = "-1";
                int itemColor = BrowserPage.parseColor(colorAttr);

                element = new ScalableLabel(this.context, itemW, itemH, itemColor);
            } 
			else if (tag.name.equals("portal")) 
			{
                int h = StringUtil.parseInt(tag.getAttribute("h"));
                element = new ProgressBar(this.context, tag.getAttribute("colors"), h, tag.getAttribute("rand"));
            }

        } 
		else 
		{
            if (tag.name.equals("img")) 
			{
                // Marking the tag as an image sends it down the image branch of createTextElement.
                tag.setAttribute("image", "1");
            }
            this.createTextElement(tag, parent);
        }
        return element;
    }

    /**
     * Builds the items for an a or img tag and adds them to parent: a single Row for a button, one
     * image, or one Row per chunk of the text. Every call takes a fresh groupId, so all chunks of
     * one tag share it and focus treats them as one link.
     */
    private void createTextElement(HtmlTag tag, LayoutGroup parent) 
	{
        String value = tag.text;
        String linkHref = tag.getAttribute("href");
        String hint = tag.getAttribute("hint");
        String confirm = tag.getAttribute("confirm");
        String title = tag.getAttribute("title");
        String list = tag.getAttribute("lst");
        String listAction = tag.getAttribute("lst_action");
        String linkAction = tag.getAttribute("action");

        // The action is lower-cased only here; createImage and the pers branch pass action as
        // written.
        if (linkAction != null) 
            linkAction = linkAction.toLowerCase();

        String tmp = tag.getAttribute("button");
        boolean isButton = tmp != null && tmp.equals("1");
        tmp = tag.getAttribute("image");
        boolean isImage = tmp != null && tmp.equals("1");
        tmp = tag.getAttribute("image_anim");
        if (tmp != null && tmp.equals("1")) 
        isImage = true;

        // Example: the third a tag parsed since the counter was last cleared gets groupId "3".
        BrowserPage.linkCounter += 1;
        String groupId = new StringBuffer().append("").append(BrowserPage.linkCounter).toString();

        LayoutGroup element = null;

        // Text comes from the tag body first, then the text attribute, and is never null past this
        // point.
        if (value == null) 
            value = tag.getAttribute("text");

        if (value == null) 
            value = "";

        Vector subChunks = null;

        if (isButton) 
		{
            element = new Row(tag.getAttribute("name"), value, linkHref, linkAction, tag.getAttribute("param"), tag.getAttribute("cmd"), tag.getAttribute("phone"), tag.getAttribute("code"), tag.getAttribute("sms_extra"), this.context);
            String widthAttr = tag.getAttribute("w");
            int parentWidth = parent.fixedWidth;
            int width = 0;
            // Without w the button width stays 0.
            if (widthAttr != null) 
				width = BrowserPage.parseSize(widthAttr, parentWidth);

            element.fixedWidth = width;
            if (confirm != null) 
            ((Row) element).setConfirm(confirm, tag.getAttribute("btn_yes"), tag.getAttribute("btn_no"));
            parent.addChild(element);
            this.hasButton = true;
        } 
		else if (isImage) 
		{
            element = this.createImage(tag);
            if (element != null) 
				parent.addChild(element);
            else 
				Midlet.sout("create element link, image == null");
        } 
		else 
		{
            subChunks = new Vector();
            // HtmlParser2.addText splits the text into chunk tags, some of which can be marked
            // image="1".
            HtmlParser2.addText(value, subChunks, true);

            int i = 0;
            while (i < subChunks.size()) 
			{
                HtmlTag txtPart;
                boolean image;
                String imageAttr = (txtPart = (HtmlTag) subChunks.elementAt(i)).getAttribute("image");
                image = (imageAttr != null && imageAttr.equals("1"));
                // An image chunk inherits href, hint, title, lst and lst_action from the tag, but
                // not action or confirm; a text chunk uses hint first, then title, then href, and
                // only the href case takes confirm.
                if (image) 
				{
                    if (linkHref != null) 
                        txtPart.setAttribute("href", linkHref);

                    if (hint != null) 
                        txtPart.setAttribute("hint", hint);

                    if (title != null) 
                        txtPart.setAttribute("title", title);

                    if (list != null) 
                        txtPart.setAttribute("lst", list);

                    if (listAction != null) 
                        txtPart.setAttribute("lst_action", listAction);

                    element = this.createImage(txtPart);
                } 
				else if (hint != null) 
				{
                    element = new Row(txtPart.text, hint, this.context);
                } 
				else if (title != null) 
				{
                    element = new Row(txtPart.text, title, list, listAction, this.context);
                } 
				else 
				{
                    element = new Row(txtPart.text, linkHref, linkAction, this.context);
                    if (confirm != null) 
                    ((Row) element).setConfirm(confirm, tag.getAttribute("btn_yes"), tag.getAttribute("btn_no"));
                }
                // createImage returns a Row, so the cast holds for image chunks as well as text
                // ones.
                if (element != null) 
                ((Row) element).groupId = groupId;
                if (element != null) 
				{
                    parent.addChild(element);
                }
                ++i;
            }
        }
    }

    /**
     * Adds one item per chunk of the paragraph text straight to parent and returns null, so
     * createElement's caller adds nothing for a p tag.
     */
    private WrappedTextItem parseParagraph(HtmlTag tag, LayoutGroup parent) 
	{
        LayoutGroup element;
        // parseIntOrZero gives 0 for a missing font, but throws NumberFormatException for a
        // non-numeric one.
        int font = BrowserPage.parseIntOrZero(tag.getAttribute("font"));
        // parseColor throws NullPointerException when color is missing, and the catch lets such a
        // paragraph continue.
        try 
		{
            BrowserPage.parseColor(tag.getAttribute("color"));
        } 
		catch (NullPointerException ex) 
		{
        }
        String value = tag.text;
        Vector pieces = new Vector();
        HtmlParser2.addText(value, pieces, true);
        element = null;

        int i = 0;
        while (i < pieces.size()) 
		{
            HtmlTag txtPart;
            boolean image;
            String imgStr = (txtPart = (HtmlTag) pieces.elementAt(i)).getAttribute("image");
            image = (imgStr != null && imgStr.equals("1"));
            if (!image) 
			{
                element = new WrappedTextItem(txtPart.text, font, this.context);
                HtmlTag[] children;
                // The paragraph's child tags are nested inside the item for each text chunk.
                if ((children = tag.children) != null && children.length > 0) 
                this.parseChildren(children, element);
            } 
			else 
			{
                element = this.createImage(txtPart);
            }

            if (element != null) 
				parent.addChild(element);

            ++i;
        }
        return null;
    }

    /**
     * Builds an image Row from w, h and src, attaches at most one of hint, link or list plus an
     * optional confirm, and registers still images through Fonts.attachImage.
     */
    private LayoutGroup createImage(HtmlTag tag) 
	{
        int wImg;
        int hImg;
        wImg = 0;
        hImg = 0;
        // Integer.parseInt throws NumberFormatException on a missing or non-numeric value, so w is
        // kept if only h fails, and whatever is left unparsed stays 0.
        try 
		{
            wImg = Integer.parseInt(tag.getAttribute("w"));
            hImg = Integer.parseInt(tag.getAttribute("h"));
        } 
		catch (NumberFormatException ex) 
		{
        }
        String srcString = tag.getAttribute("src");

        String storeStr;
        boolean store = false;
        // Store is chosen by store="1" or by a src whose first character is a digit.
        if ((storeStr = tag.getAttribute("store")) != null && storeStr.equals("1")) 
        store = true;
        else
        if (srcString != null && java.lang.Character.isDigit(srcString.charAt(0))) 
        store = true;

        String href;
        String hint;
        hint = tag.getAttribute("hint");

        String tmp;
        boolean anim = false;
        if ((tmp = tag.getAttribute("image_anim")) != null && tmp.equals("1")) 
        anim = true;
        if ((tmp = tag.getAttribute("anim")) != null && tmp.equals("1")) 
        anim = true;

        Row img = null;
        // Either image_anim="1" or anim="1" picks the animated constructor, which also takes frame
        // timing, frame sequence and the store flag.
        if (!anim) 
		{
            img = new Row(wImg, hImg, srcString, this.context);
        } 
		else 
		{
            img = new Row(wImg, hImg, srcString, tag.getAttribute("frames_delay"), tag.getAttribute("frames_seq"), store, this.context);
        }

        String title;
        // Same priority as elsewhere: hint, then href with its action, then a title list.
        if (hint != null) 
		{
            img.setHint(hint);
        } 
		else 
		{
            if ((href = tag.getAttribute("href")) != null) 
            img.setLink(href, tag.getAttribute("action"));
			else 
			{
                if ((title = tag.getAttribute("title")) != null) 
                img.setList(title, tag.getAttribute("lst"), tag.getAttribute("lst_action"));
            }
        }
        String confirm;
        if ((confirm = tag.getAttribute("confirm")) != null) 
        img.setConfirm(confirm, tag.getAttribute("btn_yes"), tag.getAttribute("btn_no"));
        // Animated images and images without src are not attached.
        if (!anim && srcString != null) 
            Fonts.attachImage(img, this, store);
        return img;
    }

    /**
     * Reads table-wide attributes first, then walks the child tags as rows and their children as
     * cells, so the table is configured before the per-row and per-cell settings override it.
     */
    private LayoutGroup createTable(HtmlTag tag, LayoutGroup parent) 
	{
        int bgcolor = -1;
        int parentWidth;
        int width;
        int padding;
        String tabWidth;
        String tabInset;

        String bgcolorAttr;
        if ((bgcolorAttr = tag.getAttribute("bgcolor")) != null) 
		{
            bgcolor = BrowserPage.parseColor(bgcolorAttr);
        }
        String align = tag.getAttribute("align");
        int halign = BrowserPage.parseAlign(align);
        String valign = tag.getAttribute("valign");
        int valignType = BrowserPage.parseVAlign(valign);
        Table table = new Table(tag, bgcolor, halign, valignType, this.context);
        parentWidth = parent.fixedWidth;
        tabWidth = tag.getAttribute("w");
        // A missing w gives the full parent width; "50%" with parent width 240 gives 120.
        width = BrowserPage.parseSize(tabWidth, parentWidth);
        table.fixedWidth = width;
        Midlet.sout(new StringBuffer().append("page.tableW = ").append(width).toString());
        padding = 0;
        // padding sets both directions; padding-x and padding-y are read after it, so each
        // overrides its own axis.
        if ((tabInset = tag.getAttribute("padding")) != null) 
		{
            padding = StringUtil.parseInt(tabInset);
            table.setPadding(padding);
        }
        if ((tabInset = tag.getAttribute("padding-x")) != null) 
		{
            padding = StringUtil.parseInt(tabInset);
            table.paddingX = padding;
        }
        if ((tabInset = tag.getAttribute("padding-y")) != null) 
		{
            padding = StringUtil.parseInt(tabInset);
            table.paddingY = padding;
        }

        String border;
        if ((border = tag.getAttribute("border")) != null && border.equals("1")) 
		{
            table.setAllBorders(true);
        }
        String bordercolor;
        int color;
        if ((bordercolor = tag.getAttribute("bordercolor")) != null) 
		{
            color = BrowserPage.parseColor(bordercolor);
            table.setAllBorderColors(color);
        } 
		else 
		{
            // Without its own bordercolor, the table takes the border colour of a bordered parent.
            if (parent.bordered) 
			{
                table.setAllBorderColors(parent.borderColor);
            }
        }

        String margin;
        int offset;
        if ((margin = tag.getAttribute("margin")) != null) 
		{
            offset = StringUtil.parseInt(margin);
            table.offsetY = offset;
        }
        String colBgcolor;
        int separator;
        // The attribute has the form "column:color", split at the first ':'; a colon at
        // position 0 or no colon ignores the attribute.
        if ((colBgcolor = tag.getAttribute("col_bgcolor")) != null && (separator = colBgcolor.indexOf(':')) > 0) 
		{
            table.setColumnFillColor(StringUtil.parseInt(colBgcolor.substring(0, separator)), BrowserPage.parseColor(colBgcolor.substring(separator + 1, colBgcolor.length())));
        }

        String clickable;
        if ((clickable = tag.getAttribute("clickable")) != null && clickable.equals("1")) 
		{
            table.selectable = true;
        }

        String minColWidth;
        if ((minColWidth = tag.getAttribute("min_col_width")) != null) 
		{
            table.setAllMinWidths(BrowserPage.parseSize(minColWidth, parent.fixedWidth));
        }

        String nowrap;
        if ((nowrap = tag.getAttribute("nowrap")) != null && nowrap.equals("1")) 
		{
            table.setAllAutoSize(true);
        }
        HtmlTag[] rowTags;
        // A table without children is returned empty.
        if ((rowTags = tag.children) == null) 
            return table;
        int rowTagCount = rowTags.length;

        // r counts every child tag, so a non-tr child still uses up a row index.
        int r = 0;
        while (r < rowTagCount) 
		{
            HtmlTag rowTag;
            HtmlTag[] cellTags;
            // A tr without children is skipped like any non-tr tag.
            if ((rowTag = rowTags[r]).name.equals("tr") && (cellTags = rowTag.children) != null) 
			{
                String attrStr;
                if ((attrStr = rowTag.getAttribute("bgcolor")) != null) 
                table.setRowFillColor(r, BrowserPage.parseColor(attrStr));

                if ((attrStr = rowTag.getAttribute("valign")) != null) 
                table.setRowVAlign(r, BrowserPage.parseVAlign(attrStr));

                if ((attrStr = rowTag.getAttribute("align")) != null) 
                table.setRowAlign(r, BrowserPage.parseAlign(attrStr));

                if ((attrStr = rowTag.getAttribute("border")) != null) 
				{
                    if (attrStr.equals("1")) 
                    table.setRowBordered(r, true);
					else 
                    table.setRowBordered(r, false);

                }

                if ((attrStr = rowTag.getAttribute("bordercolor")) != null) 
                table.setRowBorderColor(r, BrowserPage.parseColor(attrStr));

                int cellTagCount = cellTags.length;
                int col = 0;
                while (col < cellTagCount) 
				{
                    HtmlTag td;
                    LayoutGroup cell;
                    // Non-td children are skipped but still advance the column index.
                    if ((td = cellTags[col]).name.equals("td")) 
					{
                        (cell = table.getCell(col, r)).fixedWidth = table.fixedWidth;
                        // Each cell starts at the full table width, so percent sizes inside it
                        // resolve against the table, not the column.
                        String cellWidth = td.getAttribute("w");
                        int columnWidth = 0;
                        if (cellWidth != null) 
						{
                            columnWidth = BrowserPage.parseSize(cellWidth, table.fixedWidth);
                        }
                        // Called for every td, with 0 when w is absent.
                        table.growColumnWidth(col, columnWidth);

                        if ((attrStr = td.getAttribute("bgcolor")) != null) 
                        table.setCellFillColor(col, r, BrowserPage.parseColor(attrStr));

                        if ((attrStr = td.getAttribute("valign")) != null) 
                        table.setCellVAlign(col, r, BrowserPage.parseVAlign(attrStr));

                        if ((attrStr = td.getAttribute("align")) != null) 
                        table.setCellAlign(col, r, BrowserPage.parseAlign(attrStr));

                        if ((attrStr = td.getAttribute("border")) != null) 
						{
                            if (attrStr.equals("1")) 
                            table.setCellBorder(col, r, true);
							else 
                            table.setCellBorder(col, r, false);
                        }

                        if ((attrStr = td.getAttribute("bordercolor")) != null) 
                        table.setCellBorderColor(col, r, BrowserPage.parseColor(attrStr));

                        String attrTmp;
                        // A cell's min_col_width resolves percent against the table's parent
                        // width, not the table width.
                        if ((attrTmp = td.getAttribute("min_col_width")) != null) 
                        table.setColumnMinWidth(col, BrowserPage.parseSize(attrTmp, parent.fixedWidth));

                        if ((attrTmp = td.getAttribute("nowrap")) != null) 
						{
                            if (attrTmp.equals("1")) 
                            table.setColumnAutoSize(col, true);
							else 
                            table.setColumnAutoSize(col, false);
                        }

                        HtmlTag[] cellChildren;
                        // Cell contents are built with the cell as parent.
                        if ((cellChildren = td.children) != null) 
                        this.parseChildren(cellChildren, cell);
                    }

                    ++col;
                }
            }

            ++r;
        }
        return table;
    }

    /**
     * Two passes over the children: the first counts option tags to size the arrays, the second
     * fills them and measures each label in font 2.
     */
    private ChoiceItem createSelect(HtmlTag tag) 
	{
        ChoiceItem select;
        HtmlTag[] tags = tag.children;
        int count = 0;
        int pos = 0;
        pos = 0;
        while (pos < tags.length) 
		{
            if (tags[pos].name.equals("option")) 
                ++count;

            ++pos;
        }

        String[] options = new String[count];

        String[] values = new String[count];

        // Labels narrower than 20 pixels leave the floor in place; 16 is added afterwards.
        // Example: labels of 35 and 60 pixels give a width of 76, and labels all under 20 give 36.
        int position = 0;
        int minWidth = 20;
        int labelWidth;
        int i = 0;
        while (i < tags.length) 
		{
            if (tags[i].name.equals("option")) 
			{
                // A missing value attribute leaves a null entry in values.
                options[position] = TextWrapper.normalize(tags[i].getAttribute("text"));
                values[position] = tags[i].getAttribute("value");
                if (options[position] != null && (labelWidth = Fonts.getFont(2).stringWidth(options[position])) > minWidth) 
                    minWidth = labelWidth;

                ++position;
            }
            ++i;
        }
        minWidth += 16;
        (select = new ChoiceItem(tag.getAttribute("name"), options, values, tag.getAttribute("sel"), this.context)).fixedWidth = minWidth;
        return select;
    }

    /**
     * Missing means 0; non-numeric text throws NumberFormatException.
     */
    private static int parseIntOrZero(String s) 
	{
        if (s != null) 
        {
            return Integer.parseInt(s);
        }
        return 0;
    }

    /**
     * A leading '#' means hexadecimal digits, anything else is decimal. A null string throws
     * NullPointerException from charAt, which parseParagraph relies on.
     */
    private static int parseColor(String s) 
	{
        if (s.charAt(0) == '#') 
		{
            return BrowserPage.parseHexColor(s.substring(1));
        }
		else 
		{
            return Integer.parseInt(s);
        }
    }

    /**
     * Each character is weighted by 16 to the power of its distance from the end; a character that
     * is not a hex digit counts as 0 but still takes a place. Example: "1a" gives 1*16 + 10 = 26,
     * and "FF8000" gives 0xFF8000.
     */
    private static int parseHexColor(String s) 
	{
        int result = 0;
        int length = s.length();
        int i = 0;
        int digit = 0;
        while (i < length) 
		{
            char ch;
            if ((ch = s.charAt(i)) >= '0' && ch <= '9') 
			{
                digit = ch - 48;
            }
			else 
			{
                if (ch >= 'A' && ch <= 'F') 
				{
                    digit = 10 + (ch - 65);
                }
				else 
				{
                    if (ch >= 'a' && ch <= 'f') 
					{
                        digit = 10 + (ch - 97);
                    }
                }
            }
            // Shifting by the position times 4 picks the power of 16, 4 bits per digit.
            result += digit * (1 << ((length - i - 1) << 2));
            digit = 0;
            ++i;
        }
        return result;
    }

    /**
     * center gives 1, top gives 0, anything else including null gives 2.
     */
    private static int parseVAlign(String s) 
	{
        if (s != null) 
		{
            if (s.equals("center")) 
            {
                return 1;
            } 
			else if (s.equals("top")) 
			{
                return 0;
            }
        }
        return 2;
    }

    /**
     * center gives 1, right gives 2, anything else including null gives 0.
     */
    private static int parseAlign(String s) 
	{
        if (s != null) 
		{
            if (s.equals("center")) 
            {
                return 1;
            }
            if (s.equals("right")) 
            {
                return 2;
            }
        }
        return 0;
    }

    /**
     * True only for a non-null string ending in '%'.
     */
    private static boolean isPercent(String s) 
	{
        if (s == null) 
            return false;

        if (s.endsWith("%")) 
            return true;

        return false;
    }

    /**
     * Null yields max; a trailing '%' yields that percent of max, rounded down by integer
     * division; otherwise the number is taken as pixels. Example: "50%" with max 237 gives 118.
     */
    private static int parseSize(String str, int max) 
	{
        if (str == null) 
            return max;

        int last = str.length() - 1;

        return str.charAt(last) == '%' ? Integer.parseInt(str.substring(0, last)) * max / 100 : Integer.parseInt(str);
    }

    /**
     * Meant to be called repeatedly; each call may start image requests and then reports whether
     * the page tree is dirty.
     */
    public final boolean pollUpdates() 
	{
        long currentTime;
        if ((currentTime = System.currentTimeMillis()) - this.lastImageCheck >= this.imageCheckInterval) 
		{
            this.loadImages();
            // The clock is read again after loading, so the time spent in loadImages does not
            // count toward the next interval.
            this.lastImageCheck = System.currentTimeMillis();
        }
        // The return value reports whether the page needs repainting; image loading is throttled
        // separately to once per imageCheckInterval, 1000 ms by default.
        if (this.page.isDirty()) 
            return true;
        return false;
    }

    /**
     * Steps must run in this order: laying out gives page its size, layout then gives the scroll
     * limits, and only then can the scroll be clamped and the frame fitted. collectFocusables
     * comes last so focus lands on laid-out, positioned items.
     */
    private void finishLoad() 
	{
        int spacing = 0;
        int x = this.viewport.getX();
        int y = this.viewport.getY();
        this.page.layout(x, y, 0);
        spacing = LayoutGroup.defaultSpacing();
        this.layout();
        // A horizontal shift by the default spacing, clamped by scrollBy, so nothing moves when
        // the page fits the width.
        this.scrollBy(spacing, 0);

        int barSpace = (this.maxScrollX > 0) ? 8 : 0;
        // Repeats the frame sizing from updateLayout now that maxScrollX is known.
        this.frame.setBounds(this.viewport.getX(), this.viewport.getY(), this.viewport.getWidth2(), this.viewport.getHeight() - barSpace);

        this.collectFocusables();
        System.gc();
    }

    private void setScrollPoint(int x, int y) 
	{
        this.scrollPoint.setPosition(x, y);
    }

    /**
     * Moves the drag point by the delta, keeps it within the page size, and scrolls by the same
     * delta only when the point leaves the viewport area shrunk by 10 pixels on the right and
     * bottom, or when forceScroll is set.
     */
    public final void handleDrag(int dx, int dy, boolean forceScroll) 
	{
        this.scrollPoint.translate(dx, dy);
        int x = this.scrollPoint.getX();
        int y = this.scrollPoint.getY();
        if (x < 0) x = 0;
        if (y < 0) y = 0;

        if (x > this.page.bounds.getWidth2()) x = this.page.bounds.getWidth2() - 10;

        if (y > this.page.bounds.getHeight()) y = this.page.bounds.getHeight() - 10;

        this.scrollPoint.setPosition(x, y);
        // Each value is positive only when the point lies past that edge. Example: viewport height
        // 300, scrollY 0 and point y 295 give bottom = 295 - 290 = 5, which scrolls.
        int left = this.scrollPoint.getX() - this.scrollX;
        int top = this.scrollPoint.getY() - this.scrollY;
        int right = this.scrollPoint.getX() - (this.viewport.getWidth2() + this.scrollX - 10);
        int bottom = this.scrollPoint.getY() - (this.viewport.getHeight() + this.scrollY - 10);
        if (forceScroll || left < 0 || top < 0 || right > 0 || bottom > 0) 
		{
            this.scrollBy(dx, dy);
        }
    }

    /**
     * Clamps the move so scrollX and scrollY stay within 0 and their maxima, then moves the tree
     * the opposite way. Example: scrollY 220, maxScrollY 228 and dy 20 give a move of 8, leaving
     * scrollY at 228.
     */
    public final void scrollBy(int dx, int dy) 
	{
        int valueX = 0;
        int valueY = 0;
        if (dx == 0 && dy == 0) 
        return;
        valueX = dx;
        valueY = dy;
        if (this.scrollX + valueX < 0) 
            valueX = -this.scrollX;

        if (this.scrollY + valueY < 0) 
            valueY = -this.scrollY;

        if (this.scrollX + valueX > this.maxScrollX) 
            valueX = this.maxScrollX - this.scrollX;

        if (this.scrollY + valueY > this.maxScrollY) 
            valueY = this.maxScrollY - this.scrollY;

        // When clamping leaves nothing to do, the tree, scrollbars and repaint are untouched.
        if (valueX == 0 && valueY == 0) 
            return;

        this.scrollX += valueX;
        this.scrollY += valueY;
        this.page.moveBy(valueX * -1, valueY * -1);
        this.verticalScrollbar.syncOffset(this.scrollY);
        this.horizontalScrollbar.syncOffset(this.scrollX);
        this.context.requestRepaint();
    }

    /**
     * step is the scroll amount used when the previous item is not on screen.
     */
    public final LayoutGroup focusPrevious(int step) 
	{
        return this.moveFocus(-1, -step);
    }

    /**
     * step is the scroll amount used when the next item is not on screen.
     */
    public final LayoutGroup focusNext(int step) 
	{
        return this.moveFocus(1, step);
    }

    /**
     * Returns the item as a Row only when Row.isSkipped does not exclude it, else null.
     */
    private static Row asLink(LayoutGroup item) 
	{
        if (item instanceof Row && !Row.isSkipped(item)) 
        {
            return (Row) item;
        } else 
            return null;
    }

    /**
     * Returns null for any index outside pageItems, including the -1 that moveFocus can produce.
     */
    private LayoutGroup itemAt(int i) 
	{
        if (this.pageItems.isEmpty()) 
            return null;

        if (i >= 0 && i < this.pageItems.size()) 
			return (LayoutGroup) this.pageItems.elementAt(i);
        else 
			return null;
    }

    /**
     * Steps one item in direction dir past Rows of the selected link group. A visible target is
     * focused and returned; otherwise the page scrolls by scroll, the nearest item inside the
     * viewport is focused if the selection went off screen, and null is returned. Exceptions are
     * swallowed and also give null.
     */
    private LayoutGroup moveFocus(int dir, int scroll) 
	{
        LayoutGroup item;
        LayoutGroup focused = null;
        item = null;

        int index;
        // With no selection selectedIndex can be -1, so moving forward starts at index 0.
        index = this.selectedIndex + dir;

        Row selectedLink = BrowserPage.asLink(this.selectedItem);
        String groupId = null;
        if (selectedLink != null) 
        groupId = selectedLink.groupId;

        String otherGroupId = null;
        try 
		{
            // skip the following items that belong to the same link group
            if ((item = this.itemAt(index)) != null && groupId != null) 
			{
                while ((item = this.itemAt(index)) != null) 
				{
                    Row link;
                    if ((link = BrowserPage.asLink(item)) == null) break;

                    if (link != null) 
						otherGroupId = link.groupId;

                    if (otherGroupId == null || !otherGroupId.equals(groupId)) break;

                    index += dir;
                }
            }

            // itemAt returns null past either end, which leads to scrolling instead.
            if (item != null && this.viewport.intersects(item.bounds)) 
			{
                this.setFocus(item, true);
                focused = item;
            } 
			else 
			{
                this.scrollBy(0, scroll);
                if (this.selectedItem != null && !this.viewport.intersects(this.selectedItem.bounds)) 
				{
                    // After moving down the topmost visible item is focused, after moving up the
                    // last one that ends above the viewport bottom.
                    if (dir > 0) 
                        this.focusAboveY(this.viewport.getY());
					else 
                        this.focusBelowY(this.viewport.getBottom());

                }
            }
        } 
		catch (Exception ex) 
		{
        }
        return focused;
    }

    /**
     * Clears the old item, selects the new one and, when asked, scrolls it toward view by at most
     * a third of the viewport height per call. Finally moves the group highlight from the old link
     * group to the new one and repaints.
     */
    private void setFocus(LayoutGroup item, boolean scrollToItem) 
	{
        this.focusedItem = (TextSource) item;
        LayoutGroup prevItem = this.selectedItem;
        this.selectedItem = item;
        this.updateIndex(this.selectedItem);
        if (prevItem != null) 
		{
            ((TextSource) prevItem).onClear();
        }
        if (this.selectedItem != null) 
		{
            ((TextSource) this.selectedItem).onSelect();
        }
        if (scrollToItem) 
		{
            // A negative topDiff scrolls up by that amount; otherwise a positive bottomDiff
            // scrolls down.
            int topDiff = Rect.difference(this.selectedItem.bounds.getY(), this.viewport.getY());

            int bottomDiff = 5 + Rect.adjust(this.selectedItem.bounds.getY(), this.selectedItem.bounds.getHeight(), this.viewport.getBottom());

            int dy = 0;
            if (topDiff < 0) 
			{
                dy = topDiff;
            } 
			else if (bottomDiff > 0) 
			{
                dy = bottomDiff;
                // newY is where the item's top lands after scrolling. Example: viewport top 20,
                // item top 40, bottomDiff 100 gives newY -60, so dy becomes 100 - 80 = 20 and the
                // top lands at 20.
                int newY = this.selectedItem.bounds.getY() - bottomDiff;
                if (newY < this.viewport.getY()) 
                    dy -= this.viewport.getY() - newY;

            }

            // Example: a 300-pixel viewport allows at most 100 pixels either way per call.
            if (Math.abs(dy) > this.viewport.getHeight() / 3) 
                dy = this.viewport.getHeight() / 3 * (dy < 0 ? -1 : 1);

            this.scrollBy(0, dy);
        }

        // The old group is deselected before the new one is selected, so moving within one group
        // leaves it selected.
        if (this.selectedItem != prevItem && prevItem != null) 
            this.updateLinkGroup((TextSource) prevItem, false);

        this.updateLinkGroup((TextSource) this.selectedItem, true);
        this.context.requestRepaint();
    }

    /**
     * Selects or deselects every Row in pageItems that shares the item's groupId; an item that is
     * not a Row or has no groupId changes nothing.
     */
    private void updateLinkGroup(TextSource item, boolean select) 
	{
        String groupId = null;
        if (item instanceof Row) 
            groupId = ((Row) item).groupId;

        if (groupId == null) return;

        int i = this.pageItems.size() - 1;
       while (i >= 0) 
	   {
            if ((item = (TextSource) this.pageItems.elementAt(i)) instanceof Row) 
			{
                Row link = (Row) item;
                if (groupId.equals(link.groupId)) 
				{
                    if (select) link.select();
                    else link.deselect();
                }
            }
            --i;
        }
    }

    /**
     * indexOf yields -1 when the item is not in pageItems.
     */
    private void updateIndex(LayoutGroup item) 
	{
        this.selectedIndex = this.pageItems.indexOf(item);
    }

    /**
     * Returns -1 when nothing is selected or the selection is off screen, 13 for a text input, the
     * FormField's own type, 14 for a choice or list, 15 for a framed Row, 12 for a Row with no URL
     * that is not a list, and 14 for other Rows. Any other item type gives -1.
     */
    public final int getFocusType() 
	{
        int type = -1;
        if (this.selectedItem == null) return -1;

        if (!this.viewport.intersects(this.selectedItem.bounds)) 
            return -1;

        if (this.selectedItem instanceof TextItem2) 
            type = 13;
		else if (this.selectedItem instanceof FormField) 
            type = ((FormField) this.selectedItem).getItemType();
		else if (this.selectedItem instanceof ChoiceItem || Row.isList(this.selectedItem)) 
            type = 14;
		else if (this.selectedItem instanceof Row) 
		{
            Row link;
            if ((link = (Row) this.selectedItem).framed) 
                type = 15;
			else if (!link.hasUrl() && !Row.isList(this.selectedItem)) 
                type = 12;
			else 
                type = 14;
        }
        return type;
    }

    /**
     * Only a selected text input takes the text; other items ignore it.
     */
    public final void setInputText(String suggestion) 
	{
        if (this.selectedItem == null) return;

        if (this.selectedItem instanceof TextItem2) 
        ((TextItem2) this.selectedItem).setText(suggestion);
    }

    /**
     * A page step is the viewport height minus 10, limited by the vertical scrollbar's
     * getMinOffset.
     */
    public final void scrollUpPage() 
	{
        int amount = this.viewport.getHeight() - 10;
        if (amount > this.verticalScrollbar.getMinOffset()) 
            amount = this.verticalScrollbar.getMinOffset();
        this.scrollAndFocus(-amount, true);
    }

    /**
     * Limited by getMaxOffset instead, then focus moves to the last item ending above the viewport
     * bottom.
     */
    public final void scrollDownPage() 
	{
        int amount = this.viewport.getHeight() - 10;
        if (amount > this.verticalScrollbar.getMaxOffset()) 
            amount = this.verticalScrollbar.getMaxOffset();
        this.scrollAndFocus(amount, false);
    }

    /**
     * Scrolls by the full getMinOffset upward and focuses from the top.
     */
    public final void scrollToTop() 
	{
        this.scrollAndFocus(-this.verticalScrollbar.getMinOffset(), true);
    }

    /**
     * Scrolls by the full getMaxOffset downward and focuses from the bottom.
     */
    public final void scrollToBottom() 
	{
        this.scrollAndFocus(this.verticalScrollbar.getMaxOffset(), false);
    }

    /**
     * After an upward scroll focus goes to an item at or below the viewport top, after a downward
     * one to an item ending at or above its bottom.
     */
    private void scrollAndFocus(int dy, boolean upward) 
	{
        if (dy != 0) 
            this.scrollBy(0, dy);
        
		if (upward) 
			this.focusAboveY(this.viewport.getY());
        else 
			this.focusBelowY(this.viewport.getBottom());
        
    }

    /**
     * Scans from the last item backward and stops at the first one whose top is above targetY, so
     * bestMatch is the earliest item in the trailing run that starts at or below it. It is focused
     * only if visible and not already selected.
     */
    private LayoutGroup focusAboveY(int targetY) 
	{
        if (this.pageItems.isEmpty()) return null;

        Object bestMatch = null;
        LayoutGroup item = null;
        int i = this.pageItems.size() - 1;
        while (i >= 0) 
		{
            item = (LayoutGroup) this.pageItems.elementAt(i);
            if (item.bounds.getY() < targetY) break;
            bestMatch = item;
            --i;
        }
        if (bestMatch != null && bestMatch != this.selectedItem && this.viewport.intersects(((LayoutGroup) bestMatch).bounds)) 
        this.setFocus((LayoutGroup) bestMatch, true);
        return (LayoutGroup) bestMatch;
    }

    /**
     * Scans forward and stops at the first item whose bottom passes targetY, so bestMatch is the
     * item before it. Unlike focusAboveY, the current selection can be focused again, which
     * scrolls it back into view.
     */
    private LayoutGroup focusBelowY(int targetY) 
	{
        if (this.pageItems.isEmpty()) return null;

        Object bestMatch = null;
        LayoutGroup item = null;
        int i = 0;
        while (i < this.pageItems.size()) 
		{
            item = (LayoutGroup) this.pageItems.elementAt(i);
            if (item.bounds.getBottom() > targetY) break;
            bestMatch = item;
            ++i;
        }
        if (bestMatch != null && this.viewport.intersects(((LayoutGroup) bestMatch).bounds)) 
        this.setFocus((LayoutGroup) bestMatch, true);
        return (LayoutGroup) bestMatch;
    }

    /**
     * Counts only the root's direct children, not nested items.
     */
    public final int getItemCount() 
	{
        int n;
        if (this.page == null) 
            n = 0;
        else 
            n = this.page.childCount;
        return n;
    }

    /**
     * Indexes the root's direct children; out of range or no page gives null.
     */
    public final LayoutGroup getItem(int idx) 
	{
        if (this.page == null) 
            return null;

        if (idx >= 0 && idx < this.page.childCount) 
            return this.page.children[idx];
        else 
            return null;
    }

    /**
     * The first hlink with a given name is kept; later tags with the same name are ignored.
     */
    private void registerHyperlink(HtmlTag tag) 
	{
        int bound = this.hyperlinks.size();
        int i = 0;
        while (i < bound) 
		{
            HtmlTag existing;
            if ((existing = (HtmlTag) this.hyperlinks.elementAt(i)).getAttribute("name").equals(tag.getAttribute("name"))) 
				return;
            ++i;
        }
        this.hyperlinks.addElement(tag);
    }

    /**
     * Replaces each "#name#" marker with that hlink's value, in registration order. Example: name
     * "id" with value "42" turns "a?x=#id#" into "a?x=42".
     */
    public final String substituteValues(String url) 
	{
        String result = url;
        int bound = this.hyperlinks.size();
        int i = 0;
        while (i < bound) 
		{
            result = StringUtil.replaceAll(result, new StringBuffer().append("#").append(((HtmlTag) this.hyperlinks.elementAt(i)).getAttribute("name")).append("#").toString(), ((HtmlTag) this.hyperlinks.elementAt(i)).getAttribute("value"));

            ++i;
        }
        return result;
    }

    public final int getContentHeight() 
	{
        int height;
        if (this.page != null) 
            height = this.page.bounds.getHeight();
        else 
            height = 0;
        return height;
    }

    /**
     * The tree is moved by the gap between the new origin and the current viewport before
     * updateLayout recomputes the viewport from context; x is offset by Fonts.margin as in
     * updateLayout.
     */
    public final void setPosition(int y, int x, boolean flagBarVisible) 
	{
        int left = x + Fonts.margin;
        int deltaY = y - this.viewport.getY();
        int deltaX = left - this.viewport.getX();
        if (this.page != null) 
            this.page.moveBy(deltaX, deltaY);
        this.updateLayout(flagBarVisible);
        this.updateScrollbars(flagBarVisible);
    }

    /**
     * Builds markup that createTextElement reads as a button. Example: name "OK", link "u" and no
     * action give <a button="1" href="u">  OK  </a>.
     */
    public static String buildButtonTag(String name, String link, String action) 
	{
        String tag = "<a button=\"1\"";
        if (link != null) 
		{
            tag = new StringBuffer().append(tag).append(" href=\"").append(link).append("\"").toString();
        }
        if (action != null) 
		{
            tag = new StringBuffer().append(tag).append(" action=\"").append(action).append("\"").toString();
        }
        return new StringBuffer().append(tag).append(">  ").append(name).append("  </a>").toString();
    }

    /**
     * Calls pause on the refresh task, if the page has one.
     */
    public final void startRefresh() 
	{
        if (this.refresher != null) 
            this.refresher.pause();
    }

    /**
     * Calls resume on the refresh task, if the page has one.
     */
    public final void stopRefresh() 
	{
        if (this.refresher != null) 
            this.refresher.resume();
    }

    /**
     * True only when the item is this page's root group itself, compared by identity.
     */
    public final boolean isCurrent(LayoutGroup item) 
	{
        if (item == null) return false;
        if (item != this.page) return false;
        return true;
    }

    static {
        CalraRel.classLoaded("dm");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("dm");
    }

    /**
     * Resets the static state that all pages share: the bar height, the link counter behind
     * groupIds, and the tapped link.
     */
    public static void staticSuperCleaningRoutine() {
        scrollbarHeight = 0;
        linkCounter = 0;
        focusedLink = null;
    }
}
