package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import galaxy.Midlet;
import calrarel.CalraRel;

public final class BrowserPage {
    private LayoutGroup page;
    private Fonts context;
    private Rect scrollPoint;
    private TextSource focusedItem;
    private int scrollX, scrollY, maxScrollX, maxScrollY;
    public ScrollBar2 verticalScrollbar, horizontalScrollbar;
    public Vector pageItems;
    private LayoutGroup selectedItem;
    private int selectedIndex;
    private Vector hyperlinks = new Vector();
    public Vector pendingImageUrls = new Vector();
    public Rect  frame     = new Rect();
    public Rect  viewport  = new Rect();

    private static int fontHeight;

    public boolean hasButton, hasSelectable;
    private static int linkCounter;
    private AutoRefreshTask refresher;
    private long lastRefreshTime;

    private long refreshInterval = 1000L;

    public String currentUrl;
    private static Row focusedLink;

    public BrowserPage(Fonts context) 
	{
        this.context = context;
        this.verticalScrollbar = new ScrollBar2();
        this.horizontalScrollbar = new ScrollBar2(1);
        fontHeight = ScrollBar2.getThumbWidth();
        if (fontHeight > 10) fontHeight = 10;
        this.updateLayout(true);
        this.layout();
        this.scrollPoint = new Rect();
    }

    private void updateLayout(boolean useBars) 
	{
        int bottomTabHeight = context.height;
        int bottomTabHeight_ = bottomTabHeight - Fonts.barHeight;
        int causeLayoutInt = context.x + Fonts.margin;
        int t = context.cursorY;
        if (useBars)
        t += Fonts.barHeight;
        int screenWidthEffective = context.getWidth();
        viewport.setBounds(causeLayoutInt, t, screenWidthEffective, bottomTabHeight_);

        int viewHeight = (maxScrollX > 0) ? 8 : 0;
        frame.setBounds(viewport.getX(), viewport.getY(), viewport.getWidth2(), viewport.getHeight() - viewHeight);
    }

    public final boolean loadPage(String opt, String readLine) 
	{
        HtmlTag[] pageTags = HtmlParser2.parseHtml(opt);
        HtmlTag holder = pageTags[0];

        System.gc();
        currentUrl = readLine;
        this.page = new LayoutGroup(context);
        this.page.setAlignment(0);

        int screenWidthEffective = context.getWidth();
        page.fixedWidth = screenWidthEffective;
        this.parseChildren(holder.children, page);
        Rect rect = new Rect(page.bounds.getX(), page.bounds.getY(), page.bounds.getWidth2(), page.bounds.getHeight());
        this.finishLoad();
        boolean flag = false;
        return flag;
    }

    private void loadImages() 
	{
        // Nothing is requested while the context reports it is busy; pollUpdates retries on its
        // next interval.
        if (pendingImageUrls.isEmpty() || context.isBusy()) return;

        int i = 0;
        while (i < pendingImageUrls.size()) 
		{
            String name;
            // A leading '+' marks a delayed image; the marker is stripped before the URL is
            // matched and requested.
            String href = name = (String) pendingImageUrls.elementAt(i);
            boolean delayed = false;
            if (name.startsWith("+")) 
			{
                delayed = true;
                href = name.substring(1);
            }

            Row img = findLinkContaining(this.page, href);

            if (img == null) 
				Midlet.sout(new StringBuffer().append("img is null, url = ").append(href).toString());

            if (img != null) 
			{
                // Images are requested only once their Row is visible in the viewport and not
                // already held by ImageManager, so off-screen images load as the user scrolls.
                if (this.viewport.intersects(img.bounds)) 
				{
                    if (!ImageManager.hasImage(href)) 
					{
                        ImageManager.addFlags(2);
                        ListItem2 li = ImageManager.requestImage(href, context);
                        if (!li.isInteractive())
                        li.enabled = delayed;
                    }
                }
            }
            ++i;
        }

    }

    private Row findLinkContaining(LayoutGroup pageTemp, String href) 
	{
        if (pageTemp == null || pageTemp.childCount == 0) return null;

        for (int i = 0; i < pageTemp.childCount; ++i) 
		{
            Row io;
            if (Row.isRowType(pageTemp.children[i])) 
			{
                io = (Row) pageTemp.children[i];
            }
			else {
                io = findLinkContaining(pageTemp.children[i], href);
                if (io == null) continue;
            }

            String linkHref;
            // A match is any Row whose searchText contains the URL as a substring, and the first
            // one in child order wins. A nested group is searched depth-first and its result is
            // still tested against the substring.
            if ((linkHref = io.searchText) != null && linkHref.indexOf(href) >= 0) 
                return io;
        }

        return null;
    }

    public final void layout() 
	{
        updateScrollbars(true);
    }

    private void updateScrollbars(boolean useBars) 
	{
        int scrollShift = 0;
        int viewHeight2 = 0;

        // Without a bottom bar, the vertical scroll bar is shifted down by two thirds of the
        // bottom bar's height.
        if (!this.context.hasBottomBar) 
           scrollShift = this.context.cursor.getHeight() * 2 / 3;

        int verticalY = this.viewport.getRight();
        this.verticalScrollbar.setBounds(verticalY, this.viewport.getY() + 2 + scrollShift, this.viewport.getHeight() - 4 - scrollShift);

        viewHeight2 = this.viewport.getBottom() - fontHeight;
        this.horizontalScrollbar.setBounds(this.viewport.getX(), viewHeight2, this.viewport.getWidth2());

        if (this.page != null) 
		{
            int actualHeight = this.page.bounds.getHeight();
            if (useBars) actualHeight += Fonts.barHeight;
            int actualWidth = this.page.bounds.getWidth2();
            this.maxScrollX = actualWidth - this.viewport.getWidth2();
            if (this.maxScrollX < 0) 
			{
                this.maxScrollX = 0;
            }
            // A horizontal overflow reserves 8 pixels at the bottom for the horizontal scroll bar,
            // which reduces the usable height and so raises the vertical scroll limit.
            int xOverflow = (this.maxScrollX > 0) ? 8 : 0;
            this.maxScrollY = actualHeight - (this.viewport.getHeight() - xOverflow);
            if (this.maxScrollY < 0) {
                this.maxScrollY = 0;
            }
            this.verticalScrollbar.setExtent(this.viewport.getHeight(), actualHeight);
            this.horizontalScrollbar.setExtent(this.viewport.getWidth2(), actualWidth);
        }
    }

    private Vector collectFocusables() 
	{
        int i1;
        Vector focusableItems = new Vector();
        int vectorIndex = 0;
        page.collectInto(focusableItems);
        vectorIndex = 0;
        while (vectorIndex < focusableItems.size()) 
		{
            i1 = 0;
            LayoutGroup item;
            // Only TextSource items that are not skipped stay focusable; tables and scroll boxes
            // also need their clickable or selectable flag. The index is stepped back after a
            // removal so the next element, which shifts into this slot, is not missed.
            if (!(((item = (LayoutGroup) focusableItems.elementAt(vectorIndex)) instanceof TextSource)) || Row.isSkipped(item)) 
                i1 = 1;
            if (item instanceof Table && !((Table) item).selectable) 
                i1 = 1;
            if (item instanceof ScrollBox2 && !((ScrollBox2) item).selectable) 
                i1 = 1;
            if (i1 == 1) 
			{
                focusableItems.removeElementAt(vectorIndex);
                --vectorIndex;
            }
            ++vectorIndex;
        }
        this.pageItems = focusableItems;
        // The first focusable item is focused without scrolling so the page keeps its initial
        // position.
        if (!this.pageItems.isEmpty()) 
		{
            this.hasSelectable = true;
            LayoutGroup firstFocusable = (LayoutGroup) this.pageItems.firstElement();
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

    public final boolean selectAt(int x, int y) 
	{
        clearFocusedLink();
        this.setScrollPoint(x, y);
        this.context.focusState = 0;
        LayoutGroup item;
        // focusedLink is set only when the picked item is an activatable Row, and is cleared first
        // on every tap.
        focusedLink = Row.isActivatable(item = this.page.pick(this.scrollPoint)) ? (Row) item : null;
        // A second tap on the already focused item sets focusState to 1, which activateSelected
        // treats as a confirmed activation.
        if (this.focusedItem != null && item == this.focusedItem) 
		{
            this.context.focusState = 1;
            return true;
        }

        boolean i2;

        i2 = true;
        // A tap counts only on a visible, focusable item; otherwise focusState becomes -1 so a
        // following activation is refused.
        if (item != null && item.bounds.intersects(this.viewport)) 
            i2 = true;
        else
            i2 = false;

        if (!(item instanceof TextSource) || Row.isSkipped(item)) 
            i2 = false;

        if (i2) 
		{
            this.setFocus(item, true);
        } 
		else 
		{
            this.context.focusState = -1;
        }
        return i2;
    }

    public final boolean activateSelected(boolean useFocus) 
	{
        LayoutGroup item;
        if ((item = this.selectedItem) == null || !item.bounds.intersects(this.viewport)) return false;

        boolean activate;
        activate = true;

        // In focus mode activation is refused after a missed tap, and while focus is locked it
        // also needs the confirming second tap.
        if (useFocus && (this.context.focusState < 0 || this.context.focusLocked && this.context.focusState < 1)) 
            activate = false;

        if (activate) 
		{
            this.focusedItem.onRefresh();
            return true;
        }

        return false;
    }

    public final void paint(Graphics g) 
	{
        // fill saves the clip and narrows it to the frame; restoreClip brings the saved one back
        this.frame.fill(g);
        if (this.page != null) 
		{
            this.page.paint(g);
        }
        StringUtil.restoreClip(g);
    }

    public final void paintScrollbars(Graphics g) 
	{
        this.verticalScrollbar.paint(g);
        this.horizontalScrollbar.paint(g);
    }

    private void parseChildren(HtmlTag[] t, LayoutGroup item) 
	{
        int i = 0;
        while (i < t.length) 
		{
            // Parsing yields between tags so a large page does not starve other threads.
            Platform.yieldThread();

            boolean skipItem = false;

            // an empty paragraph directly followed by a line break is skipped
            if (t[i].name.equals("p") 
			&& t[i].text != null 
			&& t[i].text.trim().length() == 0 
			&& i + 1 < t.length 
			&& t[i + 1].name.equals("br")) 
            skipItem = true;

            if (!skipItem) 
			{
                LayoutGroup LayoutGroup;
                LayoutGroup = this.createElement(t[i], item);

                if (LayoutGroup != null) 
				{
                    item.addChild(LayoutGroup);
                }
            }
            ++i;
        }
        System.gc();
    }

    private LayoutGroup createElement(HtmlTag lo, LayoutGroup item) 
	{
        LayoutGroup LayoutGroup = null;
        if (lo.name.equals("p")) 
		{
            LayoutGroup = this.parseParagraph(lo, item);
        } 
		else if (lo.name.equals("br")) 
		{
            LayoutGroup = ScalableLabel.getInstance(this.context);
        } 
		else if (!lo.name.equals("a") && !lo.name.equals("img")) 
		{
            if (lo.name.equals("space")) 
			{
                String tp;
                int w, h;
                boolean isW;
                h = 0;
                isW = false;
                w = 0;

                if ((tp = lo.getAttribute("w")) != null) 
				{
                    if (isW = tp.endsWith("%")) 
                        tp = tp.substring(0, tp.length() - 1);

                    w = StringUtil.parseInt(tp);
                }

                if ((tp = lo.getAttribute("h")) != null) 
				{
                    // The percent flag is shared with the width, so a percent height overrides the
                    // width's flag and a plain height clears it.
                    if (isW = tp.endsWith("%")) 
                        tp = tp.substring(0, tp.length() - 1);

                    h = StringUtil.parseInt(tp);
                }

                LayoutGroup = new ScalableLabel(this.context, w, h, isW);
            } 
			else if (lo.name.equals("hlink")) 
			{
                this.registerHyperlink(lo);
            } 
			else if (lo.name.equals("input")) 
			{
                TextItem2 hi;
                boolean pick = false;
                String ptype;
                if ((ptype = lo.getAttribute("smiles")) != null && ptype.equals("0")) 
					pick = true;

                LayoutGroup = (hi = new TextItem2(
				lo.getAttribute("name"), 
				lo.getAttribute("value"), 
				lo.getAttribute("phone"), pick,
				this.context));
				
                String bf;
                if ((bf = lo.getAttribute("size")) != null) 
				{
                    int mode = Integer.parseInt(bf);
                    hi.mode = mode;
                }
                int mw = item.fixedWidth;
                int w = 0;
                String pw = lo.getAttribute("w");
                // A percentage width becomes a layout weight instead of a fixed pixel width; only
                // one of the two is set.
                if (BrowserPage.isPercent(pw)) 
				{
                    String temp = pw.substring(0, pw.length() - 1);
                    LayoutGroup.weight = Integer.parseInt(temp);
                } 
				else 
				{
                    w = BrowserPage.parseSize(pw, mw);
                    // A width equal to the parent's full width is shrunk by 3, so an input with no
                    // width or "100%"-equivalent absolute value stays just inside its container.
                    if (w == mw) w -= 3;
                    LayoutGroup.fixedWidth = w;
                }
            } 
			else if (lo.name.equals("select")) 
			{
                LayoutGroup = this.createSelect(lo);
            } 
			else if (lo.name.equals("chbox")) 
			{
                LayoutGroup = new CheckBox(lo.getAttribute("name"), lo.getAttribute("value"), this.context);
            } 
			else if (lo.name.equals("rait")) 
			{
                Vector raitVector;
                // The ic attribute is required; a missing or non-numeric value throws from
                // Integer.parseInt.
                if (!(raitVector = AvatarWidget.buildImageTags(Integer.parseInt(lo.getAttribute("ic")))).isEmpty()) 
				{
                    int pth = 0;
                    while (pth < raitVector.size()) 
					{
                        String imgwrt = (String) raitVector.elementAt(pth);
                        LayoutGroup img;
                        if ((img = this.createImage(HtmlParser2.parseHtml(imgwrt)[0])) != null) 
						{
                            item.addChild(img);
                        } 
						else 
						{
                            Midlet.sout("error in parse tag RAIT");
                        }
                        ++pth;
                    }
                }
                // The rating items were already added to the parent, so nothing is returned for
                // the caller to add again.
                LayoutGroup = null;
            } 
			else if (lo.name.equals("table")) 
			{
                LayoutGroup = this.createTable(lo, item);
            } 
			else if (lo.name.equals("pers")) 
			{
                if (lo.getAttribute("head") != null) 
				{
                    int head = StringUtil.parseInt(lo.getAttribute("head"));
                    int body = StringUtil.parseInt(lo.getAttribute("body"));
                    boolean ch_head = false;
                    boolean ch_body = false;
                    boolean show_default = false;

                    String temp;
                    if ((temp = lo.getAttribute("change_head")) != null && temp.equals("1")) 
                    ch_head = true;
					
                    if ((temp = lo.getAttribute("change_body")) != null && temp.equals("1")) 
                    ch_body = true;
                    
                    if ((temp = lo.getAttribute("show_default")) != null && temp.equals("1")) 
                    show_default = true;
                    String name = lo.getAttribute("name");
                    LayoutGroup = new FormField(name, head, body, ch_head, ch_body, show_default, this.context);
                } 
				else 
				{
                    String params = lo.getAttribute("params");
                    int wwr = StringUtil.parseInt(lo.getAttribute("w"));
                    int hhp = StringUtil.parseInt(lo.getAttribute("h"));
                    LayoutGroup = new FormField(params, wwr, hhp, this.context);
                }
                String href = lo.getAttribute("href");
                String hint = lo.getAttribute("hint");
                String title;

                // Only one action is attached: a hint wins over a link, and a link wins over a
                // title list. A confirmation can be added alongside any of them.
                if (hint != null) 
				{
                    ((Row) LayoutGroup).setHint(hint);
                } 
				else if (href != null) 
				{
                    ((Row) LayoutGroup).setLink(href, lo.getAttribute("action"));
                } 
				else 
				{
                    if ((title = lo.getAttribute("title")) != null) 
                    ((Row) LayoutGroup).setList(title, lo.getAttribute("lst"), lo.getAttribute("lst_action"));
                }
                String conf;
                if ((conf = lo.getAttribute("confirm")) != null) 
                ((Row) LayoutGroup).setConfirm(conf, lo.getAttribute("btn_yes"), lo.getAttribute("btn_no"));
            } 
			else if (lo.name.equals("scrollbox")) 
			{
                HtmlTag[] c;
                if ((c = lo.children) != null) 
				{
                    int w = 0;
                    int h = 0;
                    boolean hperc = false;
                    int dy = 0;
                    String bf;
                    if ((bf = lo.getAttribute("w")) != null) 
                    w = BrowserPage.parseSize(bf, item.fixedWidth);
					
                    if ((bf = lo.getAttribute("h")) == null) 
					{
                        h = 100;
                        hperc = true;
                    } 
					else 
					{
                        // The percent flag comes from the explicit height's suffix; without a
                        // suffix h is used as an absolute value.
                        if (hperc = bf.endsWith("%")) 
                        bf = bf.substring(0, bf.length() - 1);
                        h = StringUtil.parseInt(bf);
                    }
					// With no height given, the box defaults to 100 percent, which is scaled
					// against the line height of font 3, not the page height.
					if (hperc) 
                    h = h * TextRenderer.getLineHeight(3) / 100;
                    if ((bf = lo.getAttribute("dy")) != null) 
                    dy = StringUtil.parseInt(bf);
					
                    boolean selectable = true;
                    if ((bf = lo.getAttribute("clickable")) != null && bf.equals("0")) 
                    selectable = false;
					
                    LayoutGroup = new ScrollBox2(this.context, w, h, dy, lo.getAttribute("action"), selectable);
                    int i = 0;
                    while (i < c.length) 
					{
                        LayoutGroup child;
                        if ((child = this.createElement(c[i], LayoutGroup)) != null) 
                        LayoutGroup.addChild(child);
                        ++i;
                    }

                }
            } 
			else if (lo.name.equals("refresh")) 
			{
                int time = StringUtil.parseInt(lo.getAttribute("time"));
                String ref = lo.getAttribute("url");
                LayoutGroup = new AutoRefreshTask(this.context, ref, time);
                // The page keeps the last refresh tag seen, so startRefresh and stopRefresh act on
                // that one only.
                this.refresher = (AutoRefreshTask) LayoutGroup;
            } 
			else if (lo.name.equals("hr")) 
			{
                String str_w = lo.getAttribute("w");
                if (str_w == null) str_w = "100%";
                int itemW = BrowserPage.parseSize(str_w, item.fixedWidth);

                String str_h = lo.getAttribute("h");
                if (str_h == null) str_h = "1";
                int itemH = StringUtil.parseInt(str_h);

                String str_color = lo.getAttribute("color");
                if (str_color == null) str_color = "-1";
                int itemColor = BrowserPage.parseColor(str_color);

                LayoutGroup = new ScalableLabel(this.context, itemW, itemH, itemColor);
            } 
			else if (lo.name.equals("portal")) 
			{
                int h = StringUtil.parseInt(lo.getAttribute("h"));
                LayoutGroup = new ProgressBar(this.context, lo.getAttribute("colors"), h, lo.getAttribute("rand"));
            }

        } 
		else 
		{
            // Both a and img tags go through the text-element path; img is marked with image="1"
            // so it becomes an image item. These tags add their items to the parent directly and
            // return null.
            if (lo.name.equals("img")) 
			{
                lo.setAttribute("image", "1");
            }
            this.createTextElement(lo, item);
        }
        return LayoutGroup;
    }

    private void createTextElement(HtmlTag lo, LayoutGroup item) 
	{
        String value = lo.text;
        String linkHref = lo.getAttribute("href");
        String hint = lo.getAttribute("hint");
        String phone = lo.getAttribute("confirm");
        String cmd = lo.getAttribute("title");
        String search = lo.getAttribute("lst");
        String searchValue = lo.getAttribute("lst_action");
        String linkAction = lo.getAttribute("action");

        if (linkAction != null) 
            linkAction = linkAction.toLowerCase();

        String tmp = lo.getAttribute("button");
        boolean isButton = tmp != null && tmp.equals("1");
        tmp = lo.getAttribute("image");
        boolean isImage = tmp != null && tmp.equals("1");
        tmp = lo.getAttribute("image_anim");
        if (tmp != null && tmp.equals("1")) 
        isImage = true;

        // Every text or link element gets a fresh group id; all Rows made from one tag share it,
        // so a link wrapped into several pieces is focused and highlighted as a unit.
        BrowserPage.linkCounter += 1;
        String storeLink = new StringBuffer().append("").append(BrowserPage.linkCounter).toString();

        LayoutGroup LayoutGroup = null;

        if (value == null) 
            value = lo.getAttribute("text");

        if (value == null) 
            value = "";

        Vector subChunks = null;

        // A button becomes a single Row and gets no group id, unlike text pieces.
        if (isButton) 
		{
            LayoutGroup = new Row(lo.getAttribute("name"), value, linkHref, linkAction, lo.getAttribute("param"), lo.getAttribute("cmd"), lo.getAttribute("phone"), lo.getAttribute("code"), lo.getAttribute("sms_extra"), this.context);
            String w = lo.getAttribute("w");
            int mw = item.fixedWidth;
            int wi = 0;
            if (w != null) 
				wi = BrowserPage.parseSize(w, mw);

            LayoutGroup.fixedWidth = wi;
            if (phone != null) 
            ((Row) LayoutGroup).setConfirm(phone, lo.getAttribute("btn_yes"), lo.getAttribute("btn_no"));
            item.addChild(LayoutGroup);
            this.hasButton = true;
        } 
		else if (isImage) 
		{
            LayoutGroup = this.createImage(lo);
            if (LayoutGroup != null) 
				item.addChild(LayoutGroup);
            else 
				Midlet.sout("create element link, image == null");
        } 
		else 
		{
            subChunks = new Vector();
            HtmlParser2.addText(value, subChunks, true);

            int i = 0;
            while (i < subChunks.size()) 
			{
                HtmlTag txtPart;
                boolean pre;
                String pImg = (txtPart = (HtmlTag) subChunks.elementAt(i)).getAttribute("image");
                pre = (pImg != null && pImg.equals("1"));
                // An inline image inside link text inherits the link's href, hint, title and list
                // attributes so it acts like the rest of the link.
                if (pre) 
				{
                    if (linkHref != null) 
                        txtPart.setAttribute("href", linkHref);

                    if (hint != null) 
                        txtPart.setAttribute("hint", hint);

                    if (cmd != null) 
                        txtPart.setAttribute("title", cmd);

                    if (search != null) 
                        txtPart.setAttribute("lst", search);

                    if (searchValue != null) 
                        txtPart.setAttribute("lst_action", searchValue);

                    LayoutGroup = this.createImage(txtPart);
                } 
				else if (hint != null) 
				{
                    LayoutGroup = new Row(txtPart.text, hint, this.context);
                } 
				else if (cmd != null) 
				{
                    LayoutGroup = new Row(txtPart.text, cmd, search, searchValue, this.context);
                } 
				else 
				{
                    LayoutGroup = new Row(txtPart.text, linkHref, linkAction, this.context);
                    if (phone != null) 
                    ((Row) LayoutGroup).setConfirm(phone, lo.getAttribute("btn_yes"), lo.getAttribute("btn_no"));
                }
                if (LayoutGroup != null) 
                ((Row) LayoutGroup).groupId = storeLink;
                if (LayoutGroup != null) 
				{
                    item.addChild(LayoutGroup);
                }
                ++i;
            }
        }
    }

    private WrappedTextItem parseParagraph(HtmlTag lo, LayoutGroup item) 
	{
        LayoutGroup LayoutGroup;
        // A font attribute that is present but not numeric throws NumberFormatException to the
        // caller.
        int font = BrowserPage.parseIntOrZero(lo.getAttribute("font"));
        // The color is parsed only to validate it; the result is not used, and a missing color
        // raises NullPointerException in parseColor, which is swallowed.
        try 
		{
            BrowserPage.parseColor(lo.getAttribute("color"));
        } 
		catch (NullPointerException ex) 
		{
        }
        String value = lo.text;
        Vector v = new Vector();
        HtmlParser2.addText(value, v, true);
        LayoutGroup = null;

        int i = 0;
        while (i < v.size()) 
		{
            HtmlTag txtPart;
            boolean pre;
            String imgStr = (txtPart = (HtmlTag) v.elementAt(i)).getAttribute("image");
            pre = (imgStr != null && imgStr.equals("1"));
            if (!pre) 
			{
                LayoutGroup = new WrappedTextItem(txtPart.text, font, this.context);
                HtmlTag[] c;
                if ((c = lo.children) != null && c.length > 0) 
                this.parseChildren(c, LayoutGroup);
            } 
			else 
			{
                LayoutGroup = this.createImage(txtPart);
            }

            if (LayoutGroup != null) 
				item.addChild(LayoutGroup);

            ++i;
        }
        // Paragraph pieces are already added to the parent inside the loop, so null is returned to
        // keep createElement from adding anything more.
        return null;
    }

    private LayoutGroup createImage(HtmlTag lo) 
	{
        int wImg;
        int hImg;
        wImg = 0;
        hImg = 0;
        // If w fails to parse, h is never read and both stay 0; if only h fails, w keeps its
        // parsed value.
        try 
		{
            wImg = Integer.parseInt(lo.getAttribute("w"));
            hImg = Integer.parseInt(lo.getAttribute("h"));
        } 
		catch (NumberFormatException linksPart2UrlsRef) 
		{
        }
        String srcString = lo.getAttribute("src");

        String storeStr;
        boolean store = false;
        if ((storeStr = lo.getAttribute("store")) != null && storeStr.equals("1")) 
        store = true;
        else
        if (srcString != null && java.lang.Character.isDigit(srcString.charAt(0))) 
        store = true;

        String href;
        String hint;
        hint = lo.getAttribute("hint");

        String tmp;
        boolean anim = false;
        if ((tmp = lo.getAttribute("image_anim")) != null && tmp.equals("1")) 
        anim = true;
        if ((tmp = lo.getAttribute("anim")) != null && tmp.equals("1")) 
        anim = true;

        Row img = null;
        if (!anim) 
		{
            img = new Row(wImg, hImg, srcString, this.context);
        } 
		else 
		{
            img = new Row(wImg, hImg, srcString, lo.getAttribute("frames_delay"), lo.getAttribute("frames_seq"), store, this.context);
        }

        String cmd;
        if (hint != null) 
		{
            img.setHint(hint);
        } 
		else 
		{
            if ((href = lo.getAttribute("href")) != null) 
            img.setLink(href, lo.getAttribute("action"));
			else 
			{
                if ((cmd = lo.getAttribute("title")) != null) 
                img.setList(cmd, lo.getAttribute("lst"), lo.getAttribute("lst_action"));
            }
        }
        String val;
        if ((val = lo.getAttribute("confirm")) != null) 
        img.setConfirm(val, lo.getAttribute("btn_yes"), lo.getAttribute("btn_no"));
        // Only static images with a source are passed to Fonts.attachImage; animated ones are
        // built with their frame data in the Row constructor.
        if (!anim && srcString != null) 
            Fonts.attachImage(img, this, store);
        return img;
    }

    private LayoutGroup createTable(HtmlTag lo, LayoutGroup item) 
	{
        int bgcolor = -1;
        int mw;
        int wi;
        int ins;
        String tabWidth;
        String tabInset;

        String tst;
        if ((tst = lo.getAttribute("bgcolor")) != null) 
		{
            bgcolor = BrowserPage.parseColor(tst);
        }
        String align = lo.getAttribute("align");
        int halign = BrowserPage.parseAlign(align);
        String valign = lo.getAttribute("valign");
        int val = BrowserPage.parseVAlign(valign);
        Table table = new Table(lo, bgcolor, halign, val, this.context);
        mw = item.fixedWidth;
        tabWidth = lo.getAttribute("w");
        wi = BrowserPage.parseSize(tabWidth, mw);
        table.fixedWidth = wi;
        Midlet.sout(new StringBuffer().append("page.tableW = ").append(wi).toString());
        ins = 0;
        if ((tabInset = lo.getAttribute("padding")) != null) 
		{
            ins = StringUtil.parseInt(tabInset);
            table.setPadding(ins);
        }
        if ((tabInset = lo.getAttribute("padding-x")) != null) 
		{
            ins = StringUtil.parseInt(tabInset);
            table.paddingX = ins;
        }
        if ((tabInset = lo.getAttribute("padding-y")) != null) 
		{
            ins = StringUtil.parseInt(tabInset);
            table.paddingY = ins;
        }

        String attrScan;
        if ((attrScan = lo.getAttribute("border")) != null && attrScan.equals("1")) 
		{
            table.setAllBorders(true);
        }
        String rowStr;
        int bwi;
        if ((rowStr = lo.getAttribute("bordercolor")) != null) 
		{
            bwi = BrowserPage.parseColor(rowStr);
            table.setAllBorderColors(bwi);
        } 
		else 
		{
            // Without an explicit border color the table inherits the parent's border color, but
            // only when the parent is bordered.
            if (item.bordered) 
			{
                table.setAllBorderColors(item.borderColor);
            }
        }

        String rowStr2;
        int bwi2;
        if ((rowStr2 = lo.getAttribute("margin")) != null) 
		{
            bwi2 = StringUtil.parseInt(rowStr2);
            table.offsetY = bwi2;
        }
        String rowStr3;
        int colIndex;
        // The attribute has the form "column:color", split at the first ':' (code 58); a colon at
        // position 0 or no colon ignores the attribute.
        if ((rowStr3 = lo.getAttribute("col_bgcolor")) != null && (colIndex = rowStr3.indexOf(58)) > 0) 
		{
            table.setRowFillColor(StringUtil.parseInt(rowStr3.substring(0, colIndex)), BrowserPage.parseColor(rowStr3.substring(colIndex + 1, rowStr3.length())));
        }

        String attrInt;
        if ((attrInt = lo.getAttribute("clickable")) != null && attrInt.equals("1")) 
		{
            table.selectable = true;
        }

        String attrInt3;
        if ((attrInt3 = lo.getAttribute("min_col_width")) != null) 
		{
            table.setAllMinWidths(BrowserPage.parseSize(attrInt3, item.fixedWidth));
        }

        String attrInt4;
        if ((attrInt4 = lo.getAttribute("nowrap")) != null && attrInt4.equals("1")) 
		{
            table.setAllAutoSize(true);
        }
        HtmlTag[] c;
        if ((c = lo.children) == null) 
            return table;
        int cl = c.length;

        int r = 0;
        while (r < cl) 
		{
            HtmlTag rowTag;
            HtmlTag[] cls;
            // Only tr children that have children of their own are read; the row index r still
            // counts every child, so skipped tags leave gaps in row numbering.
            if ((rowTag = c[r]).name.equals("tr") && (cls = rowTag.children) != null) 
			{
                String attrStr;
                if ((attrStr = rowTag.getAttribute("bgcolor")) != null) 
                table.setColumnFillColor(r, BrowserPage.parseColor(attrStr));

                if ((attrStr = rowTag.getAttribute("valign")) != null) 
                table.setColumnAlign(r, BrowserPage.parseVAlign(attrStr));

                if ((attrStr = rowTag.getAttribute("align")) != null) 
                table.setColumnPadding(r, BrowserPage.parseAlign(attrStr));

                if ((attrStr = rowTag.getAttribute("border")) != null) 
				{
                    if (attrStr.equals("1")) 
                    table.setColumnBorders(r, true);
					else 
                    table.setColumnBorders(r, false);

                }

                if ((attrStr = rowTag.getAttribute("bordercolor")) != null) 
                table.setColumnBorderColor(r, BrowserPage.parseColor(attrStr));

                int lcl = cls.length;
                int s = 0;
                while (s < lcl) 
				{
                    HtmlTag td;
                    LayoutGroup tblItem;
                    // Non-td children are skipped but still advance the column index s.
                    if ((td = cls[s]).name.equals("td")) 
					{
                        (tblItem = table.getCell(s, r)).fixedWidth = table.fixedWidth;
                        String cellStr = td.getAttribute("w");
                        int cwi = 0;
                        if (cellStr != null) 
						{
                            cwi = BrowserPage.parseSize(cellStr, table.fixedWidth);
                        }
                        table.growColumnWidth(s, cwi);

                        if ((attrStr = td.getAttribute("bgcolor")) != null) 
                        table.setCellFillColor(s, r, BrowserPage.parseColor(attrStr));

                        if ((attrStr = td.getAttribute("valign")) != null) 
                        table.setCellAlign(s, r, BrowserPage.parseVAlign(attrStr));

                        if ((attrStr = td.getAttribute("align")) != null) 
                        table.setCellPadding(s, r, BrowserPage.parseAlign(attrStr));

                        if ((attrStr = td.getAttribute("border")) != null) 
						{
                            if (attrStr.equals("1")) 
                            table.setCellBorder(s, r, true);
							else 
                            table.setCellBorder(s, r, false);
                        }

                        if ((attrStr = td.getAttribute("bordercolor")) != null) 
                        table.setCellBorderColor(s, r, BrowserPage.parseColor(attrStr));

                        String attrTmp;
                        if ((attrTmp = td.getAttribute("min_col_width")) != null) 
                        table.setColumnMinWidth(s, BrowserPage.parseSize(attrTmp, item.fixedWidth));

                        if ((attrTmp = td.getAttribute("nowrap")) != null) 
						{
                            if (attrTmp.equals("1")) 
                            table.setColumnAutoSize(s, true);
							else 
                            table.setColumnAutoSize(s, false);
                        }

                        HtmlTag[] cec;
                        if ((cec = td.children) != null) 
                        this.parseChildren(cec, tblItem);
                    }

                    ++s;
                }
            }

            ++r;
        }
        return table;
    }

    private ChoiceItem createSelect(HtmlTag lo) 
	{
        ChoiceItem hc;
        HtmlTag[] info = lo.children;
        int items = 0;
        int pos = 0;
        pos = 0;
        // A first pass counts options so the arrays can be sized exactly before the second pass
        // fills them in the same order.
        while (pos < info.length) 
		{
            if (info[pos].name.equals("option")) 
                ++items;

            ++pos;
        }

        String[] options = new String[items];

        String[] values = new String[items];

        int position = 0;
        int minWidth = 20;
        int softWrapInline;
        int i = 0;
        while (i < info.length) 
		{
            if (info[i].name.equals("option")) 
			{
                options[position] = TextWrapper.normalize(info[i].getAttribute("text"));
                values[position] = info[i].getAttribute("value");
                // The widest option label in font 2 sets the width, never below 20 pixels; 16 is
                // then added for the control's decoration.
                if (options[position] != null && (softWrapInline = Fonts.getFont(2).stringWidth(options[position])) > minWidth) 
                    minWidth = softWrapInline;

                ++position;
            }
            ++i;
        }
        minWidth += 16;
        (hc = new ChoiceItem(lo.getAttribute("name"), options, values, lo.getAttribute("sel"), this.context)).fixedWidth = minWidth;
        return hc;
    }

    private static int parseIntOrZero(String s) 
	{
        if (s != null) 
        {
            return Integer.parseInt(s);
        }
        return 0;
    }

    private static int parseColor(String s) 
	{
        // A leading '#' selects hex parsing, anything else is read as a decimal integer; a null or
        // empty string throws here, so callers pass only present values or a default such as "-1".
        if (s.charAt(0) == '#') 
		{
            return BrowserPage.parseHexColor(s.substring(1));
        }
		else 
		{
            return Integer.parseInt(s);
        }
    }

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
            // Each hex digit is weighted by 16 to the power of its distance from the end, so "1F"
            // gives 1*16 + 15 = 31; characters outside 0-9, A-F and a-f add nothing because digit
            // is reset to 0 each pass.
            result += digit * (1 << ((length - i - 1) << 2));
            digit = 0;
            ++i;
        }
        return result;
    }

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

    private static boolean isPercent(String s) 
	{
        if (s == null) 
            return false;

        if (s.endsWith("%")) 
            return true;

        return false;
    }

    private static int parseSize(String str, int max) 
	{
        int result;
        // A missing size means the full available width.
        if (str == null) 
            return max;

        int l = str.length() - 1;

        // A trailing '%' scales against max, so "50%" with max 240 gives 120; otherwise the text
        // is taken as an absolute size. A non-numeric value throws NumberFormatException to the
        // caller.
        result = str.charAt(l) == '%' ? Integer.parseInt(str.substring(0, l)) * max / 100 : Integer.parseInt(str);

        return result;
    }

    public final boolean pollUpdates() 
	{
        long currentTime;
        if ((currentTime = System.currentTimeMillis()) - this.lastRefreshTime >= this.refreshInterval) 
		{
            this.loadImages();
            this.lastRefreshTime = System.currentTimeMillis();
        }
        // The return value reports whether the page needs repainting; image loading is throttled
        // separately to once per refreshInterval, 1000 ms by default.
        if (this.page.isDirty()) 
            return true;
        return false;
    }

    private void finishLoad() 
	{
        int spacing = 0;
        int kx = this.viewport.getX();
        int ky = this.viewport.getY();
        // The page is laid out at the viewport origin before scroll limits are computed, since
        // those depend on the page's final size.
        this.page.layout(kx, ky, 0);
        spacing = LayoutGroup.defaultSpacing();
        this.layout();
        // The initial horizontal scroll by the default spacing is clamped by scrollBy, so it has
        // no effect when the page fits the width.
        this.scrollBy(spacing, 0);

        int viewHeight = (this.maxScrollX > 0) ? 8 : 0;
        this.frame.setBounds(this.viewport.getX(), this.viewport.getY(), this.viewport.getWidth2(), this.viewport.getHeight() - viewHeight);

        // Focusables are collected last, after scrolling, because setFocus compares item bounds
        // with the viewport.
        this.collectFocusables();
        System.gc();
    }

    private void setScrollPoint(int x, int y) 
	{
        this.scrollPoint.setPosition(x, y);
    }

    public final void handleDrag(int dx, int dy, boolean forceScroll) 
	{
        this.scrollPoint.translate(dx, dy);
        int x = this.scrollPoint.getX();
        int y = this.scrollPoint.getY();
        if (x < 0) x = 0;
        if (y < 0) y = 0;

        // A point past the right or bottom edge is pulled back to 10 pixels inside the page.
        if (x > this.page.bounds.getWidth2()) x = this.page.bounds.getWidth2() - 10;

        if (y > this.page.bounds.getHeight()) y = this.page.bounds.getHeight() - 10;

        this.scrollPoint.setPosition(x, y);
        int i1 = this.scrollPoint.getX() - this.scrollX;
        int i2 = this.scrollPoint.getY() - this.scrollY;
        int i3 = this.scrollPoint.getX() - (this.viewport.getWidth2() + this.scrollX - 10);
        int i4 = this.scrollPoint.getY() - (this.viewport.getHeight() + this.scrollY - 10);
        // The view scrolls only when the point leaves the viewport or comes within 10 pixels of
        // its right or bottom edge, unless forceScroll is set.
        if (forceScroll || i1 < 0 || i2 < 0 || i3 > 0 || i4 > 0) 
		{
            this.scrollBy(dx, dy);
        }
    }

    public final void scrollBy(int dx, int dy) 
	{
        int i1 = 0;
        int i2 = 0;
        if (dx == 0 && dy == 0) 
        return;
        i1 = dx;
        i2 = dy;
        // Both deltas are clamped so scrollX stays in 0..maxScrollX and scrollY in 0..maxScrollY;
        // with scrollY 30 and maxScrollY 50, a delta of 40 becomes 20.
        if (this.scrollX + i1 < 0) 
            i1 = -this.scrollX;

        if (this.scrollY + i2 < 0) 
            i2 = -this.scrollY;

        if (this.scrollX + i1 > this.maxScrollX) 
            i1 = this.maxScrollX - this.scrollX;

        if (this.scrollY + i2 > this.maxScrollY) 
            i2 = this.maxScrollY - this.scrollY;

        if (i1 == 0 && i2 == 0) 
            return;

        this.scrollX += i1;
        this.scrollY += i2;
        // Scrolling moves the page content the opposite way while the viewport stays fixed, so
        // item bounds are always in screen coordinates.
        this.page.moveBy(i1 * -1, i2 * -1);
        this.verticalScrollbar.syncOffset(this.scrollY);
        this.horizontalScrollbar.syncOffset(this.scrollX);
        this.context.requestRepaint();
    }

    public final LayoutGroup focusPrevious(int step) 
	{
        return this.moveFocus(-1, -step);
    }

    public final LayoutGroup focusNext(int step) 
	{
        return this.moveFocus(1, step);
    }

    private static Row asLink(LayoutGroup lo) 
	{
        if (lo instanceof Row && !Row.isSkipped(lo)) 
        {
            return (Row) lo;
        } else 
            return null;
    }

    private LayoutGroup itemAt(int i) 
	{
        if (this.pageItems.isEmpty()) 
            return null;

        if (i >= 0 && i < this.pageItems.size()) 
			return (LayoutGroup) this.pageItems.elementAt(i);
        else 
			return null;
    }

    private LayoutGroup moveFocus(int dir, int scroll) 
	{
        LayoutGroup item;
        LayoutGroup focused = null;
        item = null;

        int index;
        index = this.selectedIndex + dir;

        Row selectedLink = BrowserPage.asLink(this.selectedItem);
        String tp1 = null;
        if (selectedLink != null) 
        tp1 = selectedLink.groupId;

        String tp2 = null;
        try 
		{
            // skip the following items that belong to the same link group
            if ((item = this.itemAt(index)) != null && tp1 != null) 
			{
                while ((item = (LayoutGroup) this.itemAt(index)) != null) 
				{
                    Row iol;
                    if ((iol = BrowserPage.asLink(item)) == null) break;

                    if (iol != null) 
						tp2 = iol.groupId;

                    if (tp2 == null || !tp2.equals(tp1)) break;

                    index += dir;
                }
            }

            // If the next item is off screen, the view scrolls instead, and focus moves to an item
            // at the new edge only when the old one has left the viewport.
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
                    if (dir > 0) 
                        this.focusAboveY(this.viewport.getY());
					else 
                        this.focusBelowY(this.viewport.getBottom());

                }
            }
        } 
		catch (Exception excRef) 
		{
        }
        return focused;
    }

    private void setFocus(LayoutGroup item, boolean keepMargin) 
	{
        // The item must be a TextSource; any other type throws ClassCastException here.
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
        if (keepMargin) 
		{
            // A negative top difference scrolls up to show the item's top; otherwise an item past
            // the bottom, plus a 5-pixel margin, scrolls down but never so far that its top leaves
            // the view.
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
                int newY = this.selectedItem.bounds.getY() - bottomDiff;
                if (newY < this.viewport.getY()) 
                    dy -= this.viewport.getY() - newY;

            }

            // One focus change scrolls at most a third of the viewport height; with a 300-pixel
            // viewport the step is capped at 100.
            if (Math.abs(dy) > this.viewport.getHeight() / 3) 
                dy = this.viewport.getHeight() / 3 * (dy < 0 ? -1 : 1);

            this.scrollBy(0, dy);
        }

        // The old link group is deselected before the new one is selected, so a shared group stays
        // selected.
        if (this.selectedItem != prevItem && prevItem != null) 
            this.updateLinkGroup((TextSource) prevItem, false);

        this.updateLinkGroup((TextSource) this.selectedItem, true);
        this.context.requestRepaint();
    }

    private void updateLinkGroup(TextSource rm, boolean select_deselect) 
	{
        String lgid = null;
        if (rm instanceof Row) 
            lgid = ((Row) rm).groupId;

        // Items without a group id are selected on their own by onSelect, with no group pass.
        if (lgid == null) return;

        int i = this.pageItems.size() - 1;
       while (i >= 0) 
	   {
            if ((rm = (TextSource) this.pageItems.elementAt(i)) instanceof Row) 
			{
                Row iol = (Row) rm;
                if (lgid.equals(iol.groupId)) 
				{
                    if (select_deselect) iol.select();
                    else iol.deselect();
                }
            }
            --i;
        }
    }

    private void updateIndex(LayoutGroup item) 
	{
        this.selectedIndex = this.pageItems.indexOf(item);
    }

    public final int getFocusType() 
	{
        int preliminaryItemType = -1;
        if (this.selectedItem == null) return -1;

        if (!this.viewport.intersects(this.selectedItem.bounds)) 
            return -1;

        if (this.selectedItem instanceof TextItem2) 
            preliminaryItemType = 13;
		else if (this.selectedItem instanceof FormField) 
            preliminaryItemType = ((FormField) this.selectedItem).getItemType();
		else if (this.selectedItem instanceof ChoiceItem || Row.isSpecial(this.selectedItem)) 
            preliminaryItemType = 14;
		else if (this.selectedItem instanceof Row) 
		{
            Row iol;
            if ((iol = (Row) this.selectedItem).flagged) 
                preliminaryItemType = 15;
			else if (!iol.hasUrl() && !Row.isSpecial(this.selectedItem)) 
                preliminaryItemType = 12;
			else 
                preliminaryItemType = 14;
        }
        return preliminaryItemType;
    }

    public final void setInputText(String suggestion) 
	{
        if (this.selectedItem == null) return;

        if (this.selectedItem instanceof TextItem2) 
        ((TextItem2) this.selectedItem).setText(suggestion);
    }

    public final void scrollUpPage() 
	{
        int amount = this.viewport.getHeight() - 10;
        // A page step is the viewport height less 10 pixels of overlap, capped at the distance
        // left to scroll.
        if (amount > this.verticalScrollbar.getMinOffset()) 
            amount = this.verticalScrollbar.getMinOffset();
        this.scrollAndFocus(-amount, true);
    }

    public final void scrollDownPage() 
	{
        int amount = this.viewport.getHeight() - 10;
        if (amount > this.verticalScrollbar.getMaxOffset()) 
            amount = this.verticalScrollbar.getMaxOffset();
        this.scrollAndFocus(amount, false);
    }

    public final void scrollToTop() 
	{
        this.scrollAndFocus(-this.verticalScrollbar.getMinOffset(), true);
    }

    public final void scrollToBottom() 
	{
        this.scrollAndFocus(this.verticalScrollbar.getMaxOffset(), false);
    }

    private void scrollAndFocus(int dy, boolean upward) 
	{
        if (dy != 0) 
            this.scrollBy(0, dy);
        
		if (upward) 
			this.focusAboveY(this.viewport.getY());
        else 
			this.focusBelowY(this.viewport.getBottom());
        
    }

    private LayoutGroup focusAboveY(int targetY) 
	{
        if (this.pageItems.isEmpty()) return null;

        Object bestMatch = null;
        LayoutGroup item = null;
        int i = this.pageItems.size() - 1;
        while (i >= 0) 
		{
            item = (LayoutGroup) this.pageItems.elementAt(i);
            // Walking back from the end, the last item kept is the first one whose top is at or
            // below targetY.
            if (item.bounds.getY() < targetY) break;
            bestMatch = item;
            --i;
        }
        if (bestMatch != null && bestMatch != this.selectedItem && this.viewport.intersects(((LayoutGroup) bestMatch).bounds)) 
        this.setFocus((LayoutGroup) bestMatch, true);
        return (LayoutGroup) bestMatch;
    }

    private LayoutGroup focusBelowY(int targetY) 
	{
        if (this.pageItems.isEmpty()) return null;

        Object bestMatch = null;
        LayoutGroup item = null;
        int i = 0;
        while (i < this.pageItems.size()) 
		{
            item = (LayoutGroup) this.pageItems.elementAt(i);
            // Walking from the start, the last item kept is the last whose bottom is at or above
            // targetY.
            if (item.bounds.getBottom() > targetY) break;
            bestMatch = item;
            ++i;
        }
        if (bestMatch != null && this.viewport.intersects(((LayoutGroup) bestMatch).bounds)) 
        this.setFocus((LayoutGroup) bestMatch, true);
        return (LayoutGroup) bestMatch;
    }

    public final int getItemCount() 
	{
        int n;
        if (this.page == null) 
            n = 0;
        else 
            n = this.page.childCount;
        return n;
    }

    public final LayoutGroup getItem(int idx) 
	{
        if (this.page == null) 
            return null;

        if (idx >= 0 && idx < this.page.childCount) 
            return this.page.children[idx];
        else 
            return null;
    }

    private void registerHyperlink(HtmlTag tag) 
	{
        int bound = this.hyperlinks.size();
        int i = 0;
        while (i < bound) 
		{
            HtmlTag loTemp;
            // Hyperlinks are kept unique by name; a later tag with a name already seen is ignored.
            // A tag without a name throws NullPointerException here.
            if ((loTemp = (HtmlTag) this.hyperlinks.elementAt(i)).getAttribute("name").equals(tag.getAttribute("name"))) 
				return;
            ++i;
        }
        this.hyperlinks.addElement(tag);
    }

    public final String substituteValues(String url) 
	{
        String result = url;
        int bound = this.hyperlinks.size();
        int i = 0;
        while (i < bound) 
		{
            // Each "#name#" in the URL is replaced with that hyperlink's value, in registration
            // order.
            result = StringUtil.replaceAll(result, new StringBuffer().append("#").append(((HtmlTag) this.hyperlinks.elementAt(i)).getAttribute("name")).append("#").toString(), ((HtmlTag) this.hyperlinks.elementAt(i)).getAttribute("value"));

            ++i;
        }
        return result;
    }

    public final int getContentHeight() 
	{
        int hh;
        if (this.page != null) 
            hh = this.page.bounds.getHeight();
        else 
            hh = 0;
        return hh;
    }

    public final void setPosition(int y, int x, boolean flagBarVisible) 
	{
        int x_ = x + Fonts.margin;
        // The page is moved by the difference between the new origin, plus the margin, and the old
        // viewport origin before the viewport itself is recomputed.
        int y_ = y - this.viewport.getY();
        int x_2 = x_ - this.viewport.getX();
        if (this.page != null) 
            this.page.moveBy(x_2, y_);
        this.updateLayout(flagBarVisible);
        this.updateScrollbars(flagBarVisible);
    }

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

    public final void startRefresh() 
	{
        // startRefresh pauses the refresh task and stopRefresh resumes it.
        if (this.refresher != null) 
            this.refresher.pause();
    }

    public final void stopRefresh() 
	{
        if (this.refresher != null) 
            this.refresher.resume();
    }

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

    public static void staticSuperCleaningRoutine() {
        // Static state is shared by all pages and is reset here so a later run starts from zero.
        fontHeight = 0;
        linkCounter = 0;
        focusedLink = null;
    }
}
