/*
 * Turns a parsed markup tree into a tree of layout elements, lays it out inside a viewport,
 * scrolls it, and tracks which focusable element is selected. loadPage parses the text.
 * createChildren and createElement then build elements by tag name, with createTable,
 * createSelect, createImage, parseText and parseParagraph handling the larger cases. finishLayout
 * lays the tree out, sizes the scroll bars through relayout, and builds the focus list. Scrolling
 * moves the whole page tree by the negated offset, so element bounds stay in screen coordinates
 * and the viewport tests compare them directly. findNext, findPrevious, selectAt and the
 * page-scroll methods move focus through focusables, and updateAndCheckReady is polled to request
 * downloads for visible images.
 */
package unnamed;

import galaxy.Midlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class PageView {
    private Container           page;
    private BrowserScreen         screen;
    /**
     * Cursor point used by selectAt as the hit-test location and moved by moveCursor. It is not
     * the scroll offset, which scrollX and scrollY hold.
     */
    private Rect2           scrollPosition;
    private Focusable             focusedElement;
    /**
     * Current scroll offset. scrollBy keeps it between 0 and maxScrollX, and scrollY between 0 and
     * maxScrollY.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Largest allowed scroll offsets. layoutPage recomputes them from the page size against the
     * viewport, and they are 0 when the page fits.
     */
    private int maxScrollX;
    private int maxScrollY;
    public  ScrollBar     verticalScrollbar;
    public  ScrollBar     horizontalScrollbar;
    /**
     * Focusable elements in tree order, rebuilt by collectFocusable after each layout. Focus
     * navigation indexes into this list.
     */
    public  Vector         focusables;
    /**
     * Holds the same object as focusedElement after setFocus. This field is typed as Container so
     * bounds can be read, while the other is typed as Focusable.
     */
    private Container      currentElement;
    /**
     * Position of currentElement in focusables, or -1 when it is not in the list (Vector.indexOf).
     */
    private int                 focusIndex;
    private Vector         variables = new Vector();
    /**
     * Image URLs checked by loadImages. A leading "+" marks an entry whose download should be
     * saved with the reload flag.
     */
    public  Vector         pendingImages = new Vector();
    /**
     * contentRect is the viewport minus 8 pixels of height when horizontal scrolling is possible.
     * It is the clip used by paint.
     */
    public  Rect2   contentRect = new Rect2();
    public  Rect2   viewport = new Rect2();
    /**
     * Static and shared by every PageView. It is capped at 10 in the constructor and sets how far
     * above the viewport bottom the horizontal bar sits.
     */
    private      static int scrollbarHeight;
    public         boolean hasButton;
    public         boolean hasFocusable;
    /**
     * Static counter that gives every a or img tag a new group id. It keeps counting across pages
     * until staticSuperCleaningRoutine resets it.
     */
    private      static int linkCounter;
    private RefreshTimer      refresher;
    private long                lastImageCheck;
    /**
     * Milliseconds between loadImages passes in updateAndCheckReady.
     */
    private long                imageCheckInterval = 1000;

    public              String         url;
    /**
     * Last link element hit by selectAt, cleared on each new tap.
     */
    private              static LinkItem2    lastLink;


    public PageView(BrowserScreen screen) {
        this.screen = screen;
        // The scroll bars must exist before updateViewport and relayout run, because layoutPage
        // sets their bounds. page is still null here, so relayout places only the bars.
        verticalScrollbar = new ScrollBar();
        horizontalScrollbar = new ScrollBar(1);
        scrollbarHeight = ScrollBar.getBarWidth();
        if (scrollbarHeight > 10) scrollbarHeight = 10;
        updateViewport(true);
        relayout();
        scrollPosition = new Rect2();
    }

    /**
     * With extraHeight true the viewport top moves down by the bottom inset while the height stays
     * reduced by it. For example, contentHeight 300 and bottomInset 20 give height 280 with top at
     * layoutY + 20. contentRect loses 8 pixels of height when the last layoutPage found horizontal
     * overflow.
     */
    private void updateViewport(boolean extraHeight) {
	    int screenHeight = screen.contentHeight;
        int height = screenHeight - BrowserScreen.bottomInset;
        int left = screen.x + BrowserScreen.margin;
		int top = screen.layoutY + (extraHeight ? BrowserScreen.bottomInset : 0);
        int width = screen.getWidth();
        viewport.setBounds(left, top, width, height);

		int barSpace = 0;
		if (maxScrollX > 0){
			barSpace = 8;
		}
        contentRect.setBounds(viewport.getLeft(), viewport.getTop(), viewport.getWidth(), viewport.getHeight() - barSpace);
    }


    /**
     * Builds a fresh element tree from text, lays it out and rebuilds focus. Everything from the
     * previous page in page is replaced. The shown code returns false in every case.
     */
    public final boolean loadPage(String text, String url) {
        final HtmlElement[] tags = HtmlParser.parseTags(text);
        // The first parsed tag acts as the root, and only its children become elements.
        final HtmlElement root = tags[0];
        System.gc();
        this.url = url;

        page = new Container(screen);
        page.setHorizontalAlign(0);
		int w = screen.getWidth();
		// fixedWidth acts as the available width throughout layout: children read it as the base
		// for percent widths and default widths.
		page.fixedWidth = w;

		// Children read page.fixedWidth while they are built, so it must be set first.
		createChildren(root.children, page);
		Rect2 absPos = new Rect2(
				page.bounds.getLeft(),
				page.bounds.getTop(),
				page.bounds.getWidth(),
				page.bounds.getHeight());

        // Layout, scroll limits and focus all need the finished tree, so this runs after
        // createChildren.
        finishLayout();
        return false;
    }

    /**
     * Requests downloads only for images that are on screen and not yet held by ResourceManager.
     * Nothing runs while the screen is downloading. Entries stay in pendingImages, so each pass
     * rechecks them all, and an image scrolled into view later gets picked up on a following pass.
     */
    private void loadImages() {
        if (pendingImages.isEmpty() || screen.isDownloading()) return;

        for (int i = 0; i < pendingImages.size(); ++i) {
            String url = (String) pendingImages.elementAt(i);
            boolean reload = false;
            // A "+" prefix is stripped before lookup and marks the download for saving. For
            // example, "+pic.png" searches for "pic.png" and sets saveToRms to true if that entry
            // has not finished.
            if (url.startsWith("+")) {
                reload = true;
                url = url.substring(1);
            }
            final LinkItem2 img = findImage(page, url);
            if (img == null) {
                Midlet.sout("img is null, url = " + url);
            }
            if (img != null &&
                viewport.intersectsRect(img.bounds) &&
                !ResourceManager.hasImage(url))
            {
                ResourceManager.addBehaviorFlag(2);
                final CachedImage entry = ResourceManager.getImageEntry(url, screen);
                // saveToRms is set only while the entry is still loading.
                if (!entry.isDone()) entry.saveToRms = reload;
            }
        }
    }

    /**
     * Depth-first search for a deferred image element whose sourcePath contains url as a
     * substring. A url of "a.png" therefore matches a sourcePath of "img/a.png". Deferred elements
     * that do not match are skipped. Other children are searched recursively, and the first match
     * in tree order is returned. A null or childless container gives null.
     */
    private LinkItem2 findImage(Container element, String url) {
        if (element == null || element.childCount == 0) {
            return null;
        }
        LinkItem2 img = null;
        for (int i = 0; i < element.childCount; ++i) {
            if (LinkItem2.isDeferred(element.children[i])) {
                img = (LinkItem2) element.children[i];
            } else if ((img = findImage(element.children[i], url)) == null) continue;
            final String src = img.sourcePath;
            if (src != null && src.indexOf(url) >= 0) return img;
        }
        return null;
    }


    /**
     * Always includes the bottom inset in the page height, the same as the layout done at load
     * time.
     */
    public final void relayout() {
        layoutPage(true);
    }

    /**
     * With extraHeight true, the bottom inset is added to the page height so the last content can
     * scroll above the bottom edge.
     */
    private void layoutPage(boolean extraHeight) {
		// When the header is shown, the vertical bar is shortened from the top by two thirds of
		// the header height. For example, a 30-pixel header moves the bar down by 20 and shortens
		// it by 20, on top of the 2-pixel offset and the 4 pixels taken off its length.
		int shiftTopHeight = 0;
        if(!screen.headerHidden)
		    shiftTopHeight = screen.headerRect.getHeight()*2/3;
        int barOffset = 2;
        int barHeight = 4;
        int barLeft = viewport.getRight();
        verticalScrollbar.setBounds(barLeft, viewport.getTop() + barOffset + shiftTopHeight, viewport.getHeight() - barHeight - shiftTopHeight);

        // The horizontal bar runs along the viewport bottom, raised by the capped bar height.
        int y = viewport.getBottom() - scrollbarHeight;
        horizontalScrollbar.setBounds(viewport.getLeft(), y, viewport.getWidth());

        if ( page != null ) {
			int pageHeight = page.bounds.getHeight();
			if (extraHeight)
				pageHeight += BrowserScreen.bottomInset;
	        int pageWidth = page.bounds.getWidth();
			// Example: page width 260 in a 240-wide viewport gives maxScrollX 20, which also
			// reserves 8 pixels for the horizontal bar. A page height of 500 plus an inset of 20
			// in a 280-high viewport then gives maxScrollY = 520 - (280 - 8) = 248.
			maxScrollX = pageWidth - viewport.getWidth();
			if (maxScrollX < 0) maxScrollX = 0;
			int barSpace = 0;
			if (maxScrollX > 0){
				barSpace = 8;
			}
			maxScrollY = pageHeight - (viewport.getHeight() - barSpace);
			if (maxScrollY < 0) maxScrollY = 0;
			// The bars are scaled to the page size including the inset, which matches maxScrollY.
			verticalScrollbar.setScale(viewport.getHeight(), pageHeight);
			horizontalScrollbar.setScale(viewport.getWidth(), pageWidth);
        }
    }

    /**
     * Builds the focus list in tree order. It keeps focusable elements only, and drops images,
     * and tables and scroll boxes that are not selectable.
     */
    private Vector collectFocusable() {
        Container element = null;
        final Vector vector = new Vector();
        // collectAll fills the vector with the whole tree, and the loop below removes the entries
        // that cannot take focus.
        page.collectAll(vector);
        for (int i = 0; i < vector.size(); ++i) {
            boolean remove = false;
            if (!((element = (Container) vector.elementAt(i)) instanceof Focusable) ||
                LinkItem2.isPlainImage(element)
            ) {
                remove = true;
            }
            if (element instanceof TableView &&
                !((TableView)element).selectable) remove = true;
            if (element instanceof ScrollBox &&
                !((ScrollBox) element).selectable) remove = true;
            if (remove == true) {
                vector.removeElementAt(i);
                // Stepping back keeps the loop from skipping the element that moved into the
                // removed slot.
                i--;
            }
        }
        focusables = vector;
        if (!focusables.isEmpty()) {
            hasFocusable = true;
            // The first focusable is selected without scrolling, so the page keeps its initial
            // position.
            setFocus((Container) focusables.firstElement(), false);
        }
        return vector;
    }

    public static void clearLastLink() {
        if (lastLink != null) lastLink = null;
    }

    /**
     * Hit-tests the tap point and records the outcome in screen.touchResult: 1 when the tapped
     * element is already focused, -1 when nothing focusable and visible was hit, and 0 when focus
     * moved to the tapped element. activateLink reads this value to decide whether a touch may
     * activate.
     */
    public final boolean selectAt(int x, int y) {
        clearLastLink();
        setCursor(x, y);
        screen.touchResult = 0;
        // The cursor is moved to the tap first, because findAt tests against scrollPosition.
        final Container element = page.findAt(scrollPosition);
        if (LinkItem2.isLink(element)) {
            lastLink = (LinkItem2) element;
        }
        // A second tap on the focused element is reported as confirmed and does not refocus or
        // scroll.
        if (focusedElement != null &&
            element == focusedElement)
        {
            screen.touchResult = 1;
            return true;
        }
        boolean focusable = true;
        // Elements hit outside the viewport, such as under a bar area, do not take focus.
        if (element == null ||
            !element.bounds.intersectsRect(viewport)) focusable = false;
        if (!(element instanceof Focusable) || LinkItem2.isPlainImage(element)) focusable = false;
        if (focusable) {
            setFocus(element, true);
        } else {
            screen.touchResult = -1;
        }
        return focusable;
    }

    /**
     * With useFocus true, the activation comes from a touch. It is refused after a missed tap. When
     * confirmOnSecondTap is set, it is also refused unless the tap hit the already focused
     * element.
     */
    public final boolean activateLink(boolean useFocus) {
        // Activation needs a current element that is at least partly visible. focusedElement and
        // currentElement hold the same object after setFocus, so activate runs on the element that
        // was tested here.
        final Container element = currentElement;
        if (currentElement == null ||
            !element.bounds.intersectsRect(viewport))
        {
            return false;
        }
        boolean v = true;
        // Example: with confirmOnSecondTap set, a first tap that focused a link leaves touchResult
        // at 0, so activation is refused. A second tap on the same link gives 1 and activates it.
        if (useFocus && (screen.touchResult < 0 || (screen.confirmOnSecondTap && screen.touchResult < 1))) {
            v = false;
        }
        if (v) {
            focusedElement.activate();
            return true;
        }
        return false;
    }


    public final void paint(Graphics graphics) {
        // Saves the clip and narrows it to the content; restoreClip brings it back.
        contentRect.saveClip(graphics);
        if (page != null) page.paint(graphics);
        StringUtil.restoreClip(graphics);
    }

    /**
     * Draws both bars. This is separate from paint, which clips to contentRect.
     */
    public final void paintBars(Graphics graphics) {
        verticalScrollbar.paint(graphics);
        horizontalScrollbar.paint(graphics);
    }




    /**
     * Builds each tag into element in order. Tags whose builders add elements themselves, or that
     * produce nothing, return null and are skipped here.
     */
    private void createChildren(HtmlElement[] tags, Container element) {
        for (int i = 0; i < tags.length; ++i) {
            // Yields on every tag so other threads can run during long page builds.
            Platform.yieldThread();
            // an empty paragraph followed by a line break is skipped
            if (tags[i].tagName.equals("p") == true &&
                tags[i].text != null &&
                0 == tags[i].text.trim().length() &&
                (i + 1 < tags.length) &&
                tags[i + 1].tagName.equals("br") == true) {
                continue;
            }
            final Container newElement = createElement(tags[i], element);
            if (newElement != null) {
                element.addChild(newElement);
            }
        }
        System.gc();
    }

    /**
     * Maps one tag to a new element, or returns null. For p, a, img, rait and hlink, and for
     * unknown tags, null comes back because the element is either added directly to the parent or
     * not created at all.
     */
    private Container createElement(HtmlElement tag, Container element) {
        Container newElement = null;
        if (tag.tagName.equals("p") == true) {
            // parseParagraph adds its pieces to element itself and returns null.
            newElement = parseParagraph(tag, element);
        } else if (tag.tagName.equals("br") == true) {
            newElement = Caption.getInstance(screen);
        } else if (tag.tagName.equals("a") == true ||
			tag.tagName.equals("img") == true
        ) {
			//	custom tag IS img
			if (tag.tagName.equals("img") == true)
				tag.setAttribute("image", "1");
            parseText(tag, element);
        } else if (tag.tagName.equals("space") == true) {
            // A spacer Caption. Missing w or h leave 0, and a trailing "%" is stripped before
            // parsing.
            int width = 0;
            int height = 0;
			boolean percent = false;
			String widthString = tag.getAttribute("w");
			if (widthString != null) {
				// The same flag is overwritten by the height check below. The Caption receives the
				// percent state of h when h is present.
				if (percent = widthString.endsWith("%")){
					widthString = widthString.substring(0, widthString.length()-1);
				}
				width = StringUtil.parseInt(widthString);
			}
			String heightString = tag.getAttribute("h");
			if (heightString != null) {
				if (percent = heightString.endsWith("%")){
					heightString = heightString.substring(0, heightString.length()-1);
				}
				height = StringUtil.parseInt(heightString);
			}
			newElement = new Caption(screen, width, height, percent);
        } else if (tag.tagName.equals("hlink") == true) {
            // Defines a URL variable for applyVariables. No element is created.
            addVariable(tag);
        } else if (tag.tagName.equals("input") == true) {
            // Text input field. The size attribute sets maxSize and must be numeric, or parseInt
            // throws.
            boolean noSmiles = false;
			String smilesString = tag.getAttribute("smiles");
			// noSmiles becomes true only when the attribute is "0".
			if (smilesString != null && smilesString.equals("0")) {
				noSmiles = true;
			}
            newElement = new TextItem(tag.getAttribute("name"),
                tag.getAttribute("value"),
                tag.getAttribute("phone"),
                noSmiles,
                screen);
			String sizeString = tag.getAttribute("size");
			if (sizeString != null) {
				((TextItem) newElement).maxSize = Integer.parseInt(sizeString);
			}
			int w = element.fixedWidth;
            // A percent width is stored as the raw percentage in weight, and fixedWidth keeps
            // its default. An absolute width goes to fixedWidth.
            if (isPercent(tag.getAttribute("w"))) {
                // Example: w="50%" stores 50 in weight.
                newElement.weight = Integer.parseInt(tag.getAttribute("w").substring(0, tag.getAttribute("w").length() - 1));
            } else {
                // With no w, parseDimension returns the container width, and that value is reduced
                // by 3. A 240-wide container gives fixedWidth 237. An absolute w equal to the
                // container width is reduced the same way.
                w = parseDimension(tag.getAttribute("w"), w);
                if (w == element.fixedWidth) w -= 3;
                newElement.fixedWidth = w;
            }
        } else if (tag.tagName.equals("select") == true) {
            newElement = createSelect(tag);
        } else if (tag.tagName.equals("chbox") == true) {
            newElement = new CheckBox2(tag.getAttribute("name"),
                tag.getAttribute("value"),
                screen);
        } else if (tag.tagName.equals("rait") == true) {
            // Character here is not java.lang.Character, which has no buildAnimFrames. Each
            // returned string is parsed as markup, and its first tag becomes an image that is
            // added straight to element.
            final Vector imageTags = Character.buildAnimFrames(Integer.parseInt(tag.getAttribute("ic")));
            if (imageTags.isEmpty() != true) {
                for (int i = 0; i < imageTags.size(); ++i) {
                    String tagText = (String) imageTags.elementAt(i);
                    newElement = createImage(HtmlParser.parseTags(tagText)[0]);
                    if (newElement != null) {
                        element.addChild(newElement);
                    } else {
                        Midlet.sout("error in parse tag RAIT");
                    }
                }
            }
            // Reset so createChildren does not add the last frame a second time.
            newElement = null;
        } else if (tag.tagName.equals("table") == true) {
            newElement = createTable(tag, element);
        } else if (tag.tagName.equals("pers") == true) {
            // Without a head attribute the item is built from params and a w by h size. With head,
            // the head and body numbers and three "1" flags are used instead.
            final String head = tag.getAttribute("head");
            if (head == null) {
                newElement = new LinkItem(
                    tag.getAttribute("params"),
                    StringUtil.parseInt(tag.getAttribute("w")),
                    StringUtil.parseInt(tag.getAttribute("h")),
                    screen);
            } else {
                final int headW = StringUtil.parseInt(tag.getAttribute("head")),
						bodyW = StringUtil.parseInt(tag.getAttribute("body"));
				boolean changeHead = false;
				boolean changeBody = false;
				boolean showDefault = false;
				String changeHeadS = tag.getAttribute("change_head"),
						changeBodyS = tag.getAttribute("change_body"),
						showDefaultS = tag.getAttribute("show_default");
				if (changeHeadS != null && changeHeadS.equals("1"))
					changeHead = true;
				if (changeBodyS != null && changeBodyS.equals("1"))
					changeBody = true;
				if (showDefaultS != null && showDefaultS.equals("1"))
					showDefault = true;

                newElement = new LinkItem(
                    tag.getAttribute("name"),
                    headW,
					bodyW,
					changeHead,
					changeBody,
					showDefault,
                    screen);
            }
            // Same precedence as createImage: a hint wins over href, and href wins over a title
            // list. confirm is applied whatever the branch.
            final String href = tag.getAttribute("href"),
					hint = tag.getAttribute("hint");
            if (hint != null) {
                ((LinkItem2) newElement).setHint(hint);
            } else if (href != null) {
                ((LinkItem2) newElement).setAction(href, tag.getAttribute("action"));
            } else {
                String title = tag.getAttribute("title");
                if (title != null) {
                    ((LinkItem2) newElement).setList(title, tag.getAttribute("lst"), tag.getAttribute("lst_action"));
                }
            }
            String confirm = tag.getAttribute("confirm");
            if (confirm != null) {
                ((LinkItem2) newElement).setConfirm(
                    confirm, tag.getAttribute("btn_yes"), tag.getAttribute("btn_no"));
            }
        } else if (tag.tagName.equals("scrollbox") == true) {
            // A scrollbox with no children produces no element.
            if (tag.children != null) {
				int width = 0, scrollHeight = 0, height = 0;
				String widthString = tag.getAttribute("w");
				if (widthString != null) {
					width = parseDimension(widthString, element.fixedWidth);
				}
				String heightString = tag.getAttribute("h");
				boolean percent = false;
				// Percent heights are a share of TextRenderer.getLineHeight(3), not of the
				// container. A missing h means 100%, which is one line. For example, h="200%" with
				// a 15-pixel line gives 30.
				if (heightString == null) {
					percent = true;
					height = 100;
				} else {
					if (percent = heightString.endsWith("%")){
						heightString = heightString.substring(0, heightString.length()-1);
					}
					height = StringUtil.parseInt(heightString);
				}
				if (percent) {
					height = height * TextRenderer.getLineHeight(3) / 100;
				}
				// dy sets the scroll height and stays 0 when absent.
				String scrollheightString = tag.getAttribute("dy");
				if (scrollheightString != null) {
					scrollHeight = StringUtil.parseInt(scrollheightString);
				}
				boolean clickable = true;
				String clickableString = tag.getAttribute("clickable");
				if (clickableString != null && clickableString.equals("0"))
					clickable = false;
                newElement = new ScrollBox(screen, width, height, scrollHeight, tag.getAttribute("action"), clickable);
                for (int i = 0; i < tag.children.length; ++i) {
                    // Children are built with the box as their parent, so their sizes read its
                    // fixedWidth.
                    Container childElement = createElement(tag.children[i], newElement);
                    if (childElement != null) {
                        newElement.addChild(childElement);
                    }
                }
            }
        } else if (tag.tagName.equals("refresh") == true) {
			int time = StringUtil.parseInt(tag.getAttribute("time"));
            newElement = new RefreshTimer(screen, tag.getAttribute("url"), time);
			// Only the last refresh tag on a page is kept for startRefresh and stopRefresh.
			refresher = (RefreshTimer) newElement;
		} else if (tag.tagName.equals("hr") == true) {
			// Defaults are full container width, height 1 and color "-1". "-1" contains no "#", so
			// parseColor reads it as decimal -1.
			int width = 0, height = 1, color = 0xFFFFFFFF;
			String w = tag.getAttribute("w");
			if (w == null) w = "100%";
			width = parseDimension(w, element.fixedWidth);
			String h = tag.getAttribute("h");
			if (h == null) h = "1";
			height = StringUtil.parseInt(h);
			String colorValue = tag.getAttribute("color");
			if (colorValue == null) colorValue = "-1";
			color = parseColor(colorValue);
			newElement = new Caption(screen, width, height, color);
		} else if (tag.tagName.equals("portal") == true) {
			int height = StringUtil.parseInt(tag.getAttribute("h"));
			newElement = new GradientBar(screen, tag.getAttribute("colors"), height, tag.getAttribute("rand"));
		}
        return newElement;
    }


    /**
     * Turns one a or img tag into link elements added directly to element. A button attribute of
     * "1" gives a single button. An image flag gives a single image. Otherwise the text is split
     * into pieces, each becoming its own link or inline image. Every element made here shares one
     * new groupId, which lets focus treat them as one link.
     */
    private void parseText(HtmlElement tag, Container element) {
        String text = tag.text;
        final String href = tag.getAttribute("href"),
                hint = tag.getAttribute("hint"),
				confirm = tag.getAttribute("confirm"),
				title = tag.getAttribute("title"),
				lst = tag.getAttribute("lst"),
				lstAction = tag.getAttribute("lst_action");
        String action = tag.getAttribute("action");
        if (action != null) {
            // Lower-cased so later comparisons of action values do not depend on case.
            action = action.toLowerCase();
        }
        final String buttonAttr = tag.getAttribute("button");
        final boolean button = buttonAttr != null && buttonAttr.equals("1");
        String imageAttr = tag.getAttribute("image");
		boolean image = imageAttr != null && imageAttr.equals("1");
        imageAttr = tag.getAttribute("image_anim");
        // Either image="1" or image_anim="1" selects the image path.
        image = image || (imageAttr != null && imageAttr.equals("1"));
        linkCounter++;
        final String groupId = "" + linkCounter;
        // Text comes from the tag body, then from a text attribute, and finally falls back to "".
        if (text == null) text = tag.getAttribute("text");
        if (text == null) {
            text = "";
        }
        Container newElement = null;
        if (button) {
            newElement = new LinkItem2(tag.getAttribute("name"),
                    text, href, action,
                    tag.getAttribute("param"),
                    tag.getAttribute("cmd"),
                    tag.getAttribute("phone"),
                    tag.getAttribute("code"),
                    tag.getAttribute("sms_extra"),
                    screen);
			int width = 0;
			String widthString = tag.getAttribute("w");
			if (widthString != null) {
				width = parseDimension(widthString, element.fixedWidth);
			}
			// A button has no width by default. fixedWidth is 0 unless w is given.
			newElement.fixedWidth = width;
			if (confirm != null) {
				((LinkItem2) newElement).setConfirm(confirm, tag.getAttribute("btn_yes"), tag.getAttribute("btn_no"));
			}
            element.addChild(newElement);
            // hasButton records that the page holds at least one button. It is never cleared in
            // this class.
            hasButton = true;
            return;
        }
        if (image) {
			newElement = createImage(tag);
			if (newElement != null)
				element.addChild(newElement);
			else
				Midlet.sout("create element link, image == null");
            return;
        }
        Vector pieces = new Vector();
        // Splits the text into pieces. Pieces with image="1" are inline images, and the rest are
        // text runs.
        HtmlParser.parseText(text, pieces, true);
        for (int i = 0; i < pieces.size(); ++i) {
            final HtmlElement linkTag = (HtmlElement) pieces.elementAt(i);
            boolean img = false;
            final String value = linkTag.getAttribute("image");
			img = value != null && value.equals("1");
            if (img) {
				// The link's target and list attributes are copied onto an inline image, so
				// tapping it behaves like tapping the surrounding link text.
				if (href != null) linkTag.setAttribute("href", href);
				if (hint != null) linkTag.setAttribute("hint", hint);
				if (title != null) linkTag.setAttribute("title", title);
				if (lst != null) linkTag.setAttribute("lst", lst);
				if (lstAction != null) linkTag.setAttribute("lst_action", lstAction);
				newElement = createImage(linkTag);
            } else
			if (hint != null) {
                newElement = new LinkItem2(linkTag.text, hint, screen);
            } else if (title != null) {
                newElement = new LinkItem2(linkTag.text, title,lst, lstAction, screen);
            } else {
                newElement = new LinkItem2(linkTag.text, href, action, screen);
				if (confirm != null) {
					((LinkItem2) newElement).setConfirm(confirm, tag.getAttribute("btn_yes"), tag.getAttribute("btn_no"));
				}
            }
            // Group ids let syncSameLink highlight all pieces of a wrapped link together and let
            // findFocusable step over them as one.
            if (newElement != null)
                ((LinkItem2) newElement).groupId = groupId;
            if (newElement != null)
                element.addChild(newElement);
        }
    }

    /**
     * Adds one element per piece of the paragraph text to element: a TextEntry in the font from
     * the font attribute (0 when absent), or an image. Returns null so the caller adds nothing
     * more.
     */
    private TextEntry parseParagraph(HtmlElement tag, Container element) {
        int font = parseIntOrZero(tag.getAttribute("font"));
		String colorS = null;
		int color = 0;
		try {
			colorS = tag.getAttribute("color");
			color = parseColor(colorS);
		} catch (NullPointerException ex) {}
        Vector pieces = new Vector();
		String text = tag.text;
        HtmlParser.parseText(text, pieces, true);
        for (int i = 0; i < pieces.size(); ++i) {
            final HtmlElement textTag = (HtmlElement) pieces.elementAt(i);
            boolean image = false;
            final String value = textTag.getAttribute("image");
			image = value != null && value.equals("1");
            Container newElement = null;
            if (!image) {
                newElement = new TextEntry(textTag.text, font, screen);
                // The paragraph's child tags are built into each text piece. A paragraph that
                // splits into several pieces therefore builds its children once per piece.
                if (tag.children != null &&
                    tag.children.length > 0) {
                    createChildren(tag.children, newElement);
                }
            } else {
                newElement = createImage(textTag);
            }
            if (newElement != null)
                element.addChild(newElement);
        }
        return null;
    }


    /**
     * Builds a LinkItem2 image from the w, h and src attributes, attaches a hint, an action or a
     * list, plus an optional confirm, and starts loading for static images.
     */
    private Container createImage(HtmlElement img) {
        int width, height;
		width = height = 0;
        try {
            String tmp = img.getAttribute("w");
            // Integer.parseInt throws NumberFormatException on null. A missing w leaves both sizes
            // 0, and a bad h keeps the width but leaves height 0.
            width = Integer.parseInt(tmp);
            tmp = img.getAttribute("h");
            height = Integer.parseInt(tmp);
        } catch (NumberFormatException ex) {
        }
        final String    url = img.getAttribute("src");
        final String    store = img.getAttribute("store");
        boolean cache = false;
        // Caching is on when store="1" or when src starts with a digit.
        if (store != null && store.equals("1")) cache = true;
        else if (url != null && java.lang.Character.isDigit(url.charAt(0))) cache = true;
        final String    href = img.getAttribute("href");
        final String    hint = img.getAttribute("hint");

        boolean anim = false;
        String tmp = img.getAttribute("image_anim");
        // Either image_anim="1" or anim="1" selects the animated constructor, which gets the frame
        // delay and sequence.
        anim = anim || (tmp != null && tmp.equals("1"));
        tmp = img.getAttribute("anim");
        anim = anim || (tmp != null && tmp.equals("1"));

        LinkItem2 imgElem = null;
        if (!anim) {
            imgElem = new LinkItem2(width, height, url, screen);
        } else {
            imgElem = new LinkItem2(width, height, url,
                    img.getAttribute("frames_delay"),
                    img.getAttribute("frames_seq"),
                    cache,
                    screen);
        }

		if (hint != null) {
            imgElem.setHint(hint);
        } else if (href != null) {
            imgElem.setAction(href, img.getAttribute("action"));
        } else {
            String title = img.getAttribute("title");
            if (title != null) {
                imgElem.setList(title, img.getAttribute("lst"), img.getAttribute("lst_action"));
            }
		}
		String confirm = img.getAttribute("confirm");
		if (confirm != null) {
			imgElem.setConfirm(confirm, img.getAttribute("btn_yes"), img.getAttribute("btn_no"));
		}

        if (!anim && url != null) {
            // Only static images with a source start loading here. Animated ones are given their
            // settings and are not loaded by this method.
            BrowserScreen.loadImageInto(imgElem, this, cache);
        }
        return imgElem;
    }

    /**
     * Builds a TableView from table attributes, then walks tr and td children to set per-row and
     * per-cell styling and build each cell's content. A missing w makes the table as wide as the
     * container.
     */
    private Container createTable(HtmlElement tag, Container element) {
		final String bgcolor = tag.getAttribute("bgcolor");
		int color = -1;
		if (bgcolor != null) color = parseColor(bgcolor);
		String align = tag.getAttribute("align");
		int alignType = parseAlign(align);
		String valign = tag.getAttribute("valign");
        int valignType = parseVAlign(valign);
        final TableView table = new TableView(tag, color, alignType, valignType, screen);
		final String w = tag.getAttribute("w");
		int width = parseDimension(w, element.fixedWidth);
		table.fixedWidth = width;
		Midlet.sout("page.tableW = " + width);

        String padding = tag.getAttribute("padding");
        if (padding != null) table.setPadding(StringUtil.parseInt(padding));
        padding = tag.getAttribute("padding-x");
        if (padding != null) table.horizontalPadding = StringUtil.parseInt(padding);
        padding = tag.getAttribute("padding-y");
        if (padding != null) table.verticalPadding = StringUtil.parseInt(padding);
        String border = tag.getAttribute("border");
        if (border != null && border.equals("1")) table.setBordered(true);
        String bordercolor = tag.getAttribute("bordercolor");
        if (bordercolor != null) {
			table.setAllBorderColors(parseColor(bordercolor));
        } else if (element.hasBorder) {
            table.setAllBorderColors(element.borderColor);
        }
        String margin = tag.getAttribute("margin");
        if (margin != null) table.topMargin = StringUtil.parseInt(margin);
        String columnColor = tag.getAttribute("col_bgcolor");
        int index = -1;
        // Expects "column:color". For example, "2:#FF0000" colors column 2 with 0xFF0000. A colon
        // at position 0 or no colon skips it.
        if (columnColor != null && (index = columnColor.indexOf(':')) > 0) {
            int col = StringUtil.parseInt(columnColor.substring(0, index));
            table.setColumnColor(col, parseColor(columnColor.substring(index + 1, columnColor.length())));
        }
		String clickable = tag.getAttribute("clickable");
        if (clickable != null && clickable.equals("1")) table.selectable = true;
        String minColWidth = tag.getAttribute("min_col_width");
        if (minColWidth != null) table.setAllColumnMinWidths(parseDimension(minColWidth, element.fixedWidth));
        String nowrap = tag.getAttribute("nowrap");
        if (nowrap != null && nowrap.equals("1")) table.setAllColumnsFixed(true);
        if (tag.children == null) return table;
        int nRows = tag.children.length;
        // Row numbers are child positions, so a non-tr child still uses up a row index. If the
        // first child is not tr, the first tr becomes row 1.
        for (int row = 0; row < nRows; ++row) {
            final HtmlElement tr = tag.children[row];
            if (tr.tagName.equals("tr") == true) {
                if (tr.children == null) continue;

                String value = tr.getAttribute("bgcolor");
                if (value != null) {
					table.setRowColor(row, parseColor(value));
                }
				value = tr.getAttribute("valign");
                if (value != null) {
                    table.setRowVAlign(row, parseVAlign(value));
                }
                value = tr.getAttribute("align");
                if (value != null) {
                    table.setRowAlign(row, parseAlign(value));
                }
                 border = tr.getAttribute("border");
                if (border != null) {
                    if (border.equals("1")) {
                        table.setRowBordered(row, true);
                    } else {
                        table.setRowBordered(row, false);
                    }
                }
                bordercolor = tr.getAttribute("bordercolor");
                if (bordercolor != null) {
                    table.setRowBorderColor(row, parseColor(bordercolor));
                }

                int nCols = tr.children.length;
                for (int col = 0; col < nCols; ++col) {
                    final HtmlElement td = tr.children[col];
                    if (td.tagName.equals("td") == true) {
                        final Container cell = table.getCell(col, row);
						// Each cell starts with the table width as its available width, and a cell
						// w is taken as a percent of the table width.
						cell.fixedWidth = table.fixedWidth;
						String cellWidth = td.getAttribute("w");
						int columnWidth = 0;
						if (cellWidth != null) {
							columnWidth = parseDimension(cellWidth, table.fixedWidth);
						}
                        // Called with 0 when the cell has no w.
                        table.ensureColumnWidth(col, columnWidth);

                        value = td.getAttribute("bgcolor");
                        if (value != null) {
                            table.setCellColor(col, row, parseColor(value));
                        }
                        value = td.getAttribute("valign");
                        if (value != null) {
                            table.setCellVAlign(col, row, parseVAlign(value));
                        }
                        value = td.getAttribute("align");
                        if (value != null) {
                            table.setCellAlign(col, row, parseAlign(value));
                        }

                        border = td.getAttribute("border");
                        if (border != null) {
                            if (border.equals("1")) {
                                table.setCellBordered(col, row, true);
                            } else {
                                table.setCellBordered(col, row, false);
                            }
                        }
                        bordercolor = td.getAttribute("bordercolor");
                        if (bordercolor != null) {
                            table.setCellBorderColor(col, row, parseColor(bordercolor));
                        }
                        minColWidth = td.getAttribute("min_col_width");
                        // A per-cell min_col_width percent is taken from the container width, not
                        // the table width.
                        if (minColWidth != null) table.setColumnMinWidth(col, parseDimension(minColWidth, element.fixedWidth));
                        nowrap = td.getAttribute("nowrap");
                        if (nowrap != null) {
                            if (nowrap.equals("1")) {
                                table.setColumnFixed(col, true);
                            } else {
                                table.setColumnFixed(col, false);
                            }
                        }
                        if (td.children != null) {
                            createChildren(td.children, cell);
                        }
                    }
                }
            }
        }
        return table;
    }

    /**
     * Two passes over the children: the first counts option tags to size the arrays, the second
     * fills texts and values. Width is the widest option text in font 2, at least 20, plus 16. For
     * example, texts 35 and 52 pixels wide give 68.
     */
    private OptionItem createSelect(HtmlElement select) {
        int count = 0;
        final HtmlElement[] tags = select.children;
        for (int i = 0; i < tags.length; ++i) {
            if (tags[i].tagName.equals("option"))
                ++count;
        }
        final String[] texts = new String[count];
        final String[] values = new String[count];
        int j = 0;
        int width = 20;
        for (int i = 0; i < tags.length; ++i) {
            if (!tags[i].tagName.equals("option")) continue;
            texts[j] = WordWrapFont.normalize(tags[i].getAttribute("text"));
            values[j] = tags[i].getAttribute("value");
            if (texts[j] != null) {
                int textWidth;
                if ((textWidth = TextRenderer.getFont(2).stringWidth(texts[j]))
						> width) {
                    width = textWidth;
                }
            }
            ++j;
        }
        width += 16;
        final OptionItem newElement =
			new OptionItem(select.getAttribute("name"),
				texts, values,
				select.getAttribute("sel"),
				screen);
		newElement.fixedWidth = width;
        return newElement;
    }


    /**
     * null gives 0. A non-numeric value throws NumberFormatException.
     */
    private static int parseIntOrZero(String value) {
        int v = 0;
        if (value != null) v = Integer.parseInt(value);
        return v;
    }

    /**
     * "#" followed by hex digits is read as hex, and anything else as a signed decimal. null or ""
     * throws.
     */
    private static int parseColor(String color) {
        if (color.charAt(0) == '#') {
            return parseHexColor(color.substring(1));
        } else {
            return Integer.parseInt(color);
        }
    }

    /**
     * Adds each digit times 16 to the power of its place from the right. For example, "FF8000"
     * gives 15*2^20 + 15*2^16 + 8*2^12 = 16744448, which is 0xFF8000. Characters that are not hex
     * digits count as 0 and still take up a place.
     */
    private static int parseHexColor(String value) {
        int color = 0;
        int digit = 0;
        int length = value.length();
        for (int i = 0; i < length; ++i) {
            final char c = value.charAt(i);
            if (c >= '0' && c <= '9') {
                digit = c - '0';
            } else if (c >= 'A' && c <= 'F') {
                digit = 10 + (c - 'A');
            } else if (c >= 'a' && c <= 'f') {
                digit = 10 + (c - 'a');
            }
            color += digit * (1 << ((length - i - 1) * 4));
            digit = 0;
        }
        return color;
    }

    /**
     * "center" gives 1, "top" gives 0, and anything else, including null, gives 2.
     */
    private static int parseVAlign(String value) {
        if (value != null) {
            if (value.equals("center")) {
                return 1;
            } else if (value.equals("top")) {
                return 0;
            }
        }
        return 2;
    }

    /**
     * "center" gives 1, "right" gives 2, and anything else, including null, gives 0.
     */
    private static int parseAlign(String value) {
        if (value != null) {
            if (value.equals("center")) {
                return 1;
            } else if (value.equals("right")) {
                return 2;
            }
        }
        return 0;
    }

	private static boolean isPercent(String value) {
		if (value == null) return false;
		if (value.endsWith("%")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * null gives the base. "50%" with base 240 gives 120. "120" gives 120. Percent results use
	 * integer division, so 33% of 100 gives 33. A value that is not numeric throws
	 * NumberFormatException.
	 */
	private static int parseDimension(String value, int percentBaseValue) {
		if (value == null) return percentBaseValue;
		int val = 0;
		int len = value.length() - 1;
		if (value.charAt(len) == '%') {
			val = Integer.parseInt(value.substring(0, len));
			val = val * percentBaseValue / 100;
		} else {
			val = Integer.parseInt(value);
		}
		return val;
	}


    /**
     * Runs loadImages at most once per imageCheckInterval and reports whether the page tree needs
     * repainting. lastImageCheck starts at 0, so the first call always checks images.
     */
    public final boolean updateAndCheckReady() {
        long time = System.currentTimeMillis();
        if (time - lastImageCheck >= imageCheckInterval) {
            loadImages();
            lastImageCheck = System.currentTimeMillis();
        }
        if (page.isDirty()) {
            return true;
        }
        return false;
    }


    /**
     * Lays the tree out at the viewport origin, then sets scroll limits and focus.
     */
    private void finishLayout() {
        int realX = viewport.getLeft();
		page.layout(realX, viewport.getTop(), 0);
		int padding = Container.defaultPadding();
		// The scroll limits depend on the page size that layout has just produced.
		relayout();
		// Shifts the view right by the default padding. scrollBy clamps this to maxScrollX, so it
		// does nothing when the page is no wider than the viewport.
		scrollBy(padding, 0);

		// contentRect is recomputed here because maxScrollX was only known after relayout.
		int barSpace = 0;
        if (maxScrollX > 0) barSpace = 8;
        contentRect.setBounds(viewport.getLeft(), viewport.getTop(),
                viewport.getWidth(), viewport.getHeight() - barSpace);
		// Runs last, because focus selection and its scrolling need final bounds.
		collectFocusable();
        System.gc();
    }


    private void setCursor(int x, int y) {
        scrollPosition.setPosition(x, y);
    }


    /**
     * Moves the cursor, keeps it inside the page, and scrolls by the same delta when the cursor
     * leaves the view or reposition is true. For example, page width 300 and x 320 put x back at
     * 290.
     */
    public final void moveCursor(int deltaX, int deltaY, boolean reposition) {
        scrollPosition.move(deltaX, deltaY);

        int x = scrollPosition.getLeft();
        int y = scrollPosition.getTop();
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        if (x > page.bounds.getWidth()) {
			x = page.bounds.getWidth() - 10;
        }
        if (y > page.bounds.getHeight()) {
			y = page.bounds.getHeight() - 10;
        }
        scrollPosition.setPosition(x, y);
        final int left   = scrollPosition.getLeft()
				- scrollX;
        final int top    = scrollPosition.getTop()
				- scrollY;
        // right and bottom measure the overshoot past the right and bottom edges, each with a
        // 10-pixel margin.
        final int right  = scrollPosition.getLeft()
				- (viewport.getWidth() + scrollX - 10);
        final int bottom = scrollPosition.getTop()
				- (viewport.getHeight() + scrollY - 10);
        // left or top below 0 means the cursor is above or left of the visible area.
        if (reposition ||
            left < 0 || top < 0 ||
            right > 0  || bottom > 0)
        {
            scrollBy(deltaX, deltaY);
        }
    }



    /**
     * Clamps the request to the scroll limits, then moves the page the opposite way and updates
     * the bars. For example, scrollY 40 with deltaY -60 scrolls by -40 to reach 0. Nothing moves
     * and no repaint happens when both clamped values are 0.
     */
    public final void scrollBy(int deltaX, int deltaY) {
        if (deltaX == 0 && deltaY == 0) return;
        int valueX = deltaX;
        int valueY = deltaY;
        if (scrollX + valueX < 0) {
            valueX = -scrollX;
        }
        if (scrollY + valueY < 0) {
            valueY = -scrollY;
        }
        if (scrollX + valueX > maxScrollX) {
            valueX = maxScrollX - scrollX;
        }
        if (scrollY + valueY > maxScrollY) {
            valueY = maxScrollY - scrollY;
        }
        if (valueX == 0 && valueY == 0) {
            return;
        }
        scrollX += valueX;
        scrollY += valueY;
        // Content moves opposite to the scroll, so scrolling down shifts the page up.
        page.move(valueX * -1, valueY * -1);
        verticalScrollbar.moveTo(scrollY);
        horizontalScrollbar.moveTo(scrollX);
        screen.requestRepaint();
    }


    /**
     * The step is negated, so moving to an earlier item scrolls up.
     */
    public final Container findPrevious(int step) {
        return findFocusable(-1, -step);
    }

    public final Container findNext(int step) {
        return findFocusable(1, step);
    }


    /**
     * Returns the element only if it is a link item that is not a plain image; anything else gives
     * null.
     */
    private static LinkItem2 asLink(Container element) {
        if (element instanceof LinkItem2 && !LinkItem2.isPlainImage(element)) {
            return (LinkItem2) element;
        }
        return null;
    }

    /**
     * Returns null for an empty list or an index out of range.
     */
    private Container itemAt(int index) {
        if (focusables.isEmpty()) return null;
        if (index >= 0 && index < focusables.size()) {
            return (Container)
                focusables.elementAt(index);
        }
        return null;
    }


    /**
     * Moves focus one item forward or back. Items sharing the current link's groupId are skipped.
     * If the target is missing or off screen, the page scrolls by scrollValue instead. If the
     * focused item then leaves the view, focus is taken from the new top or bottom edge. Returns
     * an element only when focus moved to it directly. Example: with focusIndex 3 and items 4 and
     * 5 in the same group as item 3, index advances to 6. Exceptions are caught and give null.
     */
    private Container findFocusable(int indexValue, int scrollValue) {
        Container element = null;
        int index = focusIndex + indexValue;
        LinkItem2 sourceElement = asLink(currentElement);
        String caption = null;
        if (sourceElement != null) {
            caption = sourceElement.groupId;
        }
        LinkItem2 textElement = null;
        String captionCheck = null;
        try {
            element = itemAt(index);
            if (element != null) {
                if (currentElement != null &&
                    caption != null) {
                    // skip the parts of the link that is focused now
                    while ((element = itemAt(index)) != null &&
                        (textElement = asLink(element)) != null) {
                        if (textElement != null) {
                            captionCheck = textElement.groupId;
                        }
                        if (captionCheck == null ||
                            !captionCheck.equals(caption))
                        {
                            break;
                        }
                        index += indexValue;
                    }
                }
            }
            if (element == null || !viewport.intersectsRect(element.bounds)) {
                scrollBy(0, scrollValue);
                if (currentElement != null &&
                    !viewport.intersectsRect(
                        currentElement.bounds))
                {
                    if (indexValue > 0) {
                        // Focus jumps to the first item entering from the edge the view moved
                        // toward.
                        focusFromTop(viewport.getTop());
                    } else {
                        focusFromBottom(viewport.getBottom());
                    }
                    return null;
                }
            } else {
                setFocus(element, true);
                return element;
            }
        } catch (Exception ex) { }
        return null;
    }


    /**
     * Makes element current, deselects the previous one, and optionally scrolls it into view. It
     * then updates the highlight of whole link groups.
     */
    private void setFocus(Container element, boolean scrollToItem) {
        focusedElement = (Focusable) element;
        final Container oldElement = currentElement;
        currentElement = element;
        // The index is updated first so the next findNext or findPrevious starts from this
        // element.
        updateIndex(currentElement);
        if (oldElement != null) {
            ((Focusable) oldElement).deselect();
        }
        if (currentElement != null) {
            ((Focusable) currentElement).select();
        }
        if (scrollToItem) {
			int topDelta = Rect2.subtract(currentElement.bounds.getTop(), viewport.getTop());
			int bottomDelta = 5 + Rect2.addThenSubtract(currentElement.bounds.getTop(), currentElement.bounds.getHeight(), viewport.getBottom());
            int delta = 0;
            if (topDelta < 0) {
                delta = topDelta;
            } else if (bottomDelta > 0) {
                delta = bottomDelta;
				// If scrolling down by the bottom overshoot would push the element's top above the
				// viewport, the delta is cut by that excess so the top stays visible.
				int top = currentElement.bounds.getTop() - bottomDelta;
                if (top < viewport.getTop()) {
                    delta -= viewport.getTop() - top;
                }
            }
            // One focus change scrolls at most a third of the viewport. With height 300, a delta
            // of 250 becomes 100 and -150 becomes -100.
            if (Math.abs(delta) > viewport.getHeight() / 3) {
                delta = viewport.getHeight() / 3 * (delta < 0 ? -1 : 1);
            }
            scrollBy(0, delta);
        }
        if (currentElement != oldElement &&
            oldElement != null) {
            // The old group is cleared before the new group is selected. If both are the same
            // group, it ends up selected.
            syncSameLink((Focusable) oldElement, false);
        }
        syncSameLink((Focusable) currentElement, true);
        screen.requestRepaint();
    }


    /**
     * Selects or deselects every link in focusables that shares element's groupId. Anything that
     * is not a LinkItem2, or has no groupId, does nothing.
     */
    private void syncSameLink(Focusable element, boolean focus) {
        String caption = null;
        if (element instanceof LinkItem2) {
            caption = ((LinkItem2) element).groupId;
        }
        if (caption == null) return;
        Focusable nextElement = null;
        LinkItem2 textElement = null;
        for (int i = focusables.size() - 1; i >= 0; --i) {
            nextElement = (Focusable) focusables.elementAt(i);
            if (nextElement instanceof LinkItem2) {
                textElement = (LinkItem2) nextElement;
                if (caption.equals(textElement.groupId)) {
                    if (focus) {
                        textElement.select();
                    } else {
                        textElement.deselect();
                    }
                }
            }
        }
    }

    /**
     * Gives -1 when element is not in the list. The next findNext then tries index 0.
     */
    private void updateIndex(Container element) {
        focusIndex = focusables.indexOf(element);
    }


    /**
     * -1 when nothing is focused or the focused element is off screen. 13 is a text input. A
     * LinkItem reports its own type. 14 is an option list, a list link or a link with a hint. 15
     * is a framed link, and 12 any other link. LinkItem is tested before the LinkItem2 branches,
     * so its own type takes precedence.
     */
    public final int getFocusKind() {
        int kind = -1;
        if (currentElement == null) {
            return kind;
        }
        if (!viewport.intersectsRect(currentElement.bounds)) {
            return kind;
        }
        if (currentElement instanceof TextItem) {
            kind = 13;
        } else if (currentElement instanceof LinkItem) {
            kind = ((LinkItem) currentElement).getItemType();
        } else if (currentElement instanceof OptionItem ||
            LinkItem2.isList(currentElement)) {
            kind = 14;
        } else if (currentElement instanceof LinkItem2) {
            final LinkItem2 link = (LinkItem2) currentElement;
            if (link.framed) {
                kind = 15;
            } else if (link.hasHint() ||
                LinkItem2.isList(currentElement)) {
                kind = 14;
            } else {
                kind = 12;
            }
        }
        return kind;
    }

    /**
     * Does nothing unless the focused element is a text input.
     */
    public final void setInputText(String value) {
        if (currentElement == null) return;
        if (currentElement instanceof TextItem) {
            ((TextItem) currentElement).setText(value);
        }
    }


    /**
     * Steps one viewport height less 10 pixels, so the last lines stay in view, capped by the
     * bar's getProgress. With a 280-pixel viewport the step is 270. Focus then moves to the top
     * edge.
     */
    public final void scrollPageUp() {
        int delta = viewport.getHeight() - 10;
        if (delta > verticalScrollbar.getProgress()) {
            delta = verticalScrollbar.getProgress();
        }
        scroll(-delta, true);
    }

    public final void scrollPageDown() {
        int delta = viewport.getHeight() - 10;
        if (delta > verticalScrollbar.getRemaining()) {
            delta = verticalScrollbar.getRemaining();
        }
        scroll(delta, false);
    }

    /**
     * Scrolls by the bar's full progress, then takes focus from the top.
     */
    public final void scrollTop() {
        int delta = verticalScrollbar.getProgress();
        scroll(-delta, true);
    }

    public final void scrollBottom() {
        int delta = verticalScrollbar.getRemaining();
        scroll(delta, false);
    }

    /**
     * Focus is moved even when delta is 0, so paging at a limit still moves focus to the edge
     * element.
     */
    private void scroll(int delta, boolean upward) {
        if (delta != 0) {
            scrollBy(0, delta);
        }
        if (upward) {
            focusFromTop(viewport.getTop());
        } else {
            focusFromBottom(viewport.getBottom());
        }
    }


    /**
     * Walks backward and stops at the first element whose top lies above top. The result is the
     * earliest element of the trailing run that starts at or below top. For example, tops 10, 50,
     * 120 and 200 with top 100 give the element at 120. It is focused only if it differs from the
     * current one and is visible.
     */
    private Container focusFromTop(int top) {
        if (focusables.isEmpty()) return null;

        Container nextElement = null;
        Container element = null;

        for (int i = focusables.size() - 1; i >= 0; --i) {
			nextElement = (Container) focusables.elementAt(i);
			if (nextElement.bounds.getTop() < top)
                break;
            element = nextElement;
        }

        if (element != null &&
            element != currentElement &&
            viewport.intersectsRect(element.bounds))
        {
            setFocus(element, true);
        }
        return element;
    }

    /**
     * Walks forward and keeps the last element before the first one whose bottom passes bottom.
     * For example, bottoms 40, 90 and 160 with bottom 150 give the element at 90. It is focused
     * when visible, even if already current.
     */
    private Container focusFromBottom(int bottom) {
        if (focusables.isEmpty()) return null;

        Container nextElement = null;
        Container element = null;

        for (int i = 0; i < focusables.size(); ++i) {
			nextElement = (Container) focusables.elementAt(i);
			if (nextElement.bounds.getBottom() > bottom)
                break;
            element = nextElement;
        }

        if (element != null &&
            viewport.intersectsRect(element.bounds))
        {
            setFocus(element, true);
        }
        return element;
    }


    /**
     * Counts only the top-level children of the page.
     */
    public final int getElementCount() {
        if (page == null) return 0;
        return page.childCount;
    }

    public final Container getElement(int index) {
        if (page == null) return null;
        if (index >= 0 && index < page.childCount) {
            return page.children[index];
        }
        return null;
    }


    /**
     * Keeps the first definition of each name, and later hlink tags with the same name are
     * ignored.
     */
    private void addVariable(HtmlElement tag) {
        HtmlElement existing = null;
        for (int i = 0; i < variables.size(); ++i) {
            existing = (HtmlElement) variables.elementAt(i);
            if (existing.getAttribute("name").equals(tag.getAttribute("name"))) {
                return;
            }
        }
        variables.addElement(tag);
    }

    /**
     * Replaces each "#name#" in url with that variable's value, in definition order. For example,
     * a variable sid with value 42 turns "/go?s=#sid#" into "/go?s=42".
     */
    public final String applyVariables(String url) {
        HtmlElement tag = null;
        for (int i = 0; i < variables.size(); ++i) {
            tag = (HtmlElement) variables.elementAt(i);
            url = StringUtil.replaceAll(url, "#" + tag.getAttribute("name") + "#",
                    tag.getAttribute("value"));
        }
        return url;
    }


    public final int getPageHeight() {
        if (page != null) {
            return page.bounds.getHeight();
        }
        return 0;
    }


    /**
     * Moves the page by the shift of the viewport origin so content keeps its scroll position,
     * then recomputes the viewport, bars and limits. The deltas must be read before updateViewport
     * overwrites the viewport. For example, an old top of 20 and a new top of 40 move the page
     * down 20.
     */
    public final void resizeView(int top, int left, boolean extraHeight) {
        int deltaY = top - viewport.getTop();
        int x = left + BrowserScreen.margin;
        int deltaX = x - viewport.getLeft();
        if (page != null) page.move(deltaX, deltaY);
        updateViewport(extraHeight);
        layoutPage(extraHeight);
    }


    /**
     * Builds markup that parseText turns into a button, padded with two spaces on each side. For
     * example, "OK" with href "/x" gives <a button="1" href="/x">  OK  </a>.
     */
    public static String makeButtonTag(String text, String href, String action) {
        String tag = "<a button=\"1\"";
        if (href != null) {
            tag += " href=\"" + href + "\"";
        }
        if (action != null) {
            tag += " action=\"" + action + "\"";
        }
        tag += ">" + "  " + text + "  " + "</a>";
        return tag;
    }


    /**
     * Called when a reload of the window starts: the page's refresh timer is paused until
     * stopRefresh, which restarts its full interval.
     */
    public final void startRefresh() {
        if (refresher != null) refresher.pause();
    }

    public final void stopRefresh() {
        if (refresher != null) refresher.resume();
    }


    /**
     * True only for the current page's own root container.
     */
    public final boolean isRootPage(Container element) {
        if (element != null && element == page) return true;
        return false;
    }

    static {
        // Reports "bo" to CalraRel when the class loads. staticClinitSuperClone makes the same
        // call on demand.
        CalraRel.classLoaded("bo");
    }
    public static void staticClinitSuperClone(){CalraRel.classLoaded("bo");}

    /**
     * Resets the static state shared by all instances, so group id numbering restarts and the last
     * tapped link is forgotten.
     */
    public static void staticSuperCleaningRoutine(){
         scrollbarHeight= 0;
         linkCounter= 0;
         lastLink= null;
    }
}
