package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import galaxy.Midlet;
import calrarel.CalraRel;

/**
 * Family B's window that holds a page (PageView): a full-screen browser window with a title bar,
 * or, through ConfirmBox, a box over another window. It loads its pages through the resource
 * manager's text downloads, lays them out, draws them with their scroll bars, the open list and
 * the soft keys, and turns keys and pointer into focus moves, scrolling and link activation.
 * The canvas ticks the windows with tick(), gives the window on top the keys (handleKeys)
 * and the pointer (handlePointer), paints the stack with paint(Graphics) and calls hide() for
 * a window it takes off.
 */
public class BrowserScreen implements ItemListener
{
	// horizontal inset of the page inside the window
	public static int margin;
	// space kept under the page area of a window
	public static int bottomInset;
	// space between a box's title bar and its page
	public static int gap;
	// bottom of the title bar of the full-screen window: a list does not open above it
	public static int headerHeight;
	// default address of pages given without a host
	private static String pageUrlBase;
	// kinds of the text downloads, one per window
	private static int nextTextKind;

	public Platform device;
	public KeyMapper keys;
	public PointerState pointer;
	public SoftKeyBar softKeys;
	public PageView page;
	public ListPopup list;
	public String name;

	public int x;
	public int y;
	public int width;
	public int height;
	// top and height of the page area below the title bar
	public int layoutY;
	public int contentHeight;
	public Rect2 headerRect;
	public boolean headerHidden;
	// the corner icon of a box
	public Rect2 iconBox;

	// a repaint is wanted
	public boolean dirty;
	// the window is shown
	public boolean visible;

	// result of the last tap on the page (see PageView.selectAt) and of the last tap on the list
	public int touchResult;
	public int listTapResult;
	// a link or list row is followed only by a second tap on it
	public boolean confirmOnSecondTap;
	// the pointer moves the page (or the list) instead of tapping
	public boolean dragging;
	private boolean barDrag;

	private Vector history;
	private int textKind;
	private NamedValue pendingText;
	private String pendingUrl;
	private String confirmAction;

	static
	{
		CalraRel.classLoaded("ck");
		// Sets the defaults; staticClinitSuperClone sets them again after a cleanup.
		initStatics();
	}

	private static void initStatics()
	{
		margin = 2;
		bottomInset = 2;
		gap = 4;
		pageUrlBase = "http://app.gameserver.example/";
	}

	public BrowserScreen(Platform device, KeyMapper keys, PointerState pointer)
	{
		this.device = device;
		this.keys = keys;
		this.pointer = pointer;
		headerRect = new Rect2();
		iconBox = new Rect2();
		history = new Vector();
		list = new ListPopup(this);
		// Each window gets its own download kind (100, 101, ...), so takeText(textKind) picks up
		// only this window's page.
		textKind = 100 + nextTextKind++;
		visible = true;
		dirty = true;
	}

	/**
	 * Places the window with its top at top and the given height and makes its page (once). The
	 * full-screen window has a title bar and keeps the soft key bar's height free at the bottom;
	 * a box is narrower than the screen and has its title bar drawn by ConfirmBox.
	 */
	public final void layoutAt(int top, int height)
	{
		this.y = top;
		this.height = height;
		int bar = GuiSkin.getBarOffset();
		if (this instanceof ConfirmBox)
		{
			// A box is inset by gap + 4 on each side. With gap 4 on a 240-pixel screen the box is
			// 240 - 24 = 216 wide, at x 12.
			width = Platform.screenWidth - 2 * (gap + 4);
			x = (Platform.screenWidth - width) / 2;
			headerHidden = true;
			layoutY = top + bar;
			contentHeight = height - bar;
		}
		else
		{
			x = 0;
			width = Platform.screenWidth;
			headerRect.setBounds(x, top, width, bar);
			headerHidden = false;
			// This is static, so the last full-screen layout sets it for every window.
			headerHeight = headerRect.getBottom();
			layoutY = headerRect.getBottom();
			int bottom = top + height;
			if (softKeys != null)
				bottom = Math.min(bottom, softKeys.top);
			contentHeight = bottom - layoutY;
		}
		// The first layout makes the page; later ones keep it and only resize its view.
		if (page == null)
			page = new PageView(this);
		else
			page.resizeView(layoutY, x, true);
	}

	// width of the page: the window less the insets and the vertical scroll bar
	public final int getWidth()
	{
		// Example: width 240, margin 2 and a 4-pixel bar give 240 - 4 - 4 = 232.
		return width - 2 * margin - ScrollBar.getBarWidth();
	}

	public final void requestRepaint()
	{
		dirty = true;
	}

	// a page of this window is being downloaded
	public final boolean isDownloading()
	{
		return pendingText != null;
	}

	/**
	 * Shows an image of a page: one in memory or in the record store is set at once; another is
	 * left to the page, which requests it when it is on screen ("+" keeps it in the record store).
	 */
	public static void loadImageInto(LinkItem2 image, PageView page, boolean cache)
	{
		CachedImage entry = ResourceManager.getImageEntry(image.sourcePath, true, false);
		if (entry != null)
			image.setImage(entry);
		else
			page.pendingImages.addElement(cache ? "+" + image.sourcePath : image.sourcePath);
	}

	/**
	 * Requests the page at url; it replaces the shown page when it has come in (see update). With
	 * remember, the page shown now is kept to go back to. The page's refresh timer is paused
	 * while the new page loads.
	 */
	public void loadUrl(String url, boolean remember)
	{
		if (url == null)
			return;
		// A URL without a scheme is taken as relative to pageUrlBase.
		if (url.indexOf("://") < 0)
			url = pageUrlBase + url;
		// Only with remember is the current page pushed, so goBack (remember false) does not add
		// to the history.
		if (remember && page.url != null)
			history.addElement(page.url);
		// startRefresh pauses the timer and stopRefresh resumes it, as updateFocus shows; tick
		// ends the pause when the download is done.
		page.startRefresh();
		pendingUrl = url;
		// A newer request replaces pendingText, and its result is the one shown.
		pendingText = ResourceManager.createText(url, textKind);
		Midlet.sout("browser.load = " + url);
		if (this instanceof ConfirmBox)
			((ConfirmBox) this).state = 3;
		requestRepaint();
	}

	/**
	 * Shows markup as the page of this window, in a new PageView (the page's scroll position,
	 * focus, variables and buttons start afresh): a text without a body gets one. Markup the page
	 * cannot be built from (a non-numeric size, a missing attribute) stops the building where it
	 * fails: the page shown before stays.
	 */
	public final void loadContent(String content)
	{
		list.close();
		// The page is built aside and swapped in only after loadPage returns, so a parse failure
		// leaves the old page.
		PageView loaded = new PageView(this);
		try
		{
			loaded.loadPage(HtmlParser.ensureBody(content), pendingUrl);
			page = loaded;
		}
		catch (RuntimeException ex)
		{
			Midlet.sout("browser.page error = " + ex);
		}
		// Runs after a failure too, so the timer paused by loadUrl resumes.
		page.stopRefresh();
		updateSoftKeys();
		requestRepaint();
	}

	/**
	 * Follows a link of the page: "confirm_yes" and "confirm_no" answer the box the link is in,
	 * "back" goes back and "close" closes the window; a button's cmd (params[1]) that names a
	 * command of the controller runs it; any other link loads url (its #name#
	 * placeholders filled with the form values and the page's variables) in this window, or, from a
	 * box, in the window below the box.
	 */
	public final void runCommand(String url, String[] params)
	{
		// Only params[0] is the action, compared in lower case. Null or empty params mean a plain
		// link.
		String action = params != null && params.length > 0 ? params[0] : null;
		if (action != null)
			action = action.toLowerCase();
		// Any confirm_ action other than confirm_yes counts as no.
		if (this instanceof ConfirmBox && action != null && action.startsWith("confirm_"))
		{
			if (action.equals("confirm_yes"))
				((ConfirmBox) this).setOkAction();
			else
				((ConfirmBox) this).setCancelAction();
			return;
		}
		if ("back".equals(action))
		{
			goBack();
			return;
		}
		if ("close".equals(action))
		{
			close();
			return;
		}
		// The controller gets the first chance at a button's cmd; true means it handled it and no
		// URL is loaded.
		if (params != null && params.length > 1 && device.runCommand(params[1], url, this))
			return;
		if (url == null)
			return;
		// Placeholders are filled before the box check, so a box hands its parent a finished URL.
		url = substituteValues(url);
		if (this instanceof ConfirmBox)
		{
			ConfirmBox box = (ConfirmBox) this;
			// A box does not load the link itself. It keeps the URL as its yes answer, which
			// boxClosed follows in the parent.
			box.yesUrl = url;
			box.setOkAction();
			return;
		}
		loadUrl(url, true);
	}

	/**
	 * Puts the values of the page's form items (text fields, check boxes, lists, buttons) in
	 * place of their "#name#" placeholders, then the page's hlink variables.
	 */
	public final String substituteValues(String url)
	{
		Vector items = page.focusables;
		for (int i = 0; items != null && i < items.size(); i++)
		{
			Focusable item = (Focusable) items.elementAt(i);
			String label = item.getLabel();
			String value = item.getValue();
			// An item without a label or value leaves its placeholder for applyVariables.
			if (label != null && value != null)
				url = StringUtil.replaceAll(url, "#" + label + "#", value);
		}
		return page.applyVariables(url);
	}

	// back to the page shown before, or, with none, the window closes
	public final void goBack()
	{
		if (history.isEmpty())
		{
			close();
			return;
		}
		// The popped URL loads with remember false, so it is not pushed again.
		String url = (String) history.lastElement();
		history.removeElementAt(history.size() - 1);
		loadUrl(url, false);
	}

	/**
	 * Opens a box over this window: with markup it shows it, with url it loads that page (the box
	 * shows its spinner until the page is in). Its OK or Cancel closes it.
	 */
	public final ConfirmBox openBox(String markup, String url)
	{
		ConfirmBox box = newBox();
		box.state = 2;
		box.updateLabels();
		if (markup != null)
		{
			box.setBody(markup);
			box.layout();
			box.showButtonsIfReady(true);
		}
		else
		{
			// the box keeps its first size until the page is in: its height only ever shrinks
			box.loadUrl(url, false);
		}
		return box;
	}

	/**
	 * Asks text in a box with yes and no buttons (default labels when null); yes follows url with
	 * its action in this window.
	 */
	public final ConfirmBox openConfirm(String text, String yes, String no, String url, String action)
	{
		ConfirmBox box = newBox();
		// Only one action is kept: a second confirm before the first box closes overwrites it.
		confirmAction = action;
		// Placeholders are filled now, from this window's page.
		box.showConfirm(text, yes, no, url == null ? null : substituteValues(url), null, false);
		return box;
	}

	private ConfirmBox newBox()
	{
		// Two thirds of the screen, centred. On a 320-pixel screen h is 213 and the top is 53.
		int h = Platform.screenHeight * 2 / 3;
		ConfirmBox box = new ConfirmBox((Platform.screenHeight - h) / 2, h, device, keys, pointer, softKeys);
		box.parent = this;
		// Pushed first: with the box on top, this window's updateSoftKeys leaves the bar alone.
		Platform.push(box);
		updateFocus(false);
		return box;
	}

	/**
	 * Called when the box over this window has closed: its answer is followed here, then the
	 * window has the focus again.
	 */
	private void boxClosed(ConfirmBox box)
	{
		// Focus comes back before the answer runs, so the timer and labels are restored first.
		updateFocus(true);
		// pendingAction 2 is yes, which follows yesUrl with the stored action. Anything else
		// follows noUrl with no action.
		String url = box.pendingAction == 2 ? box.yesUrl : box.noUrl;
		if (url != null)
		{
			String action = box.pendingAction == 2 ? confirmAction : null;
			// The stored action goes through runCommand's checks, so "back" or "close" work as
			// confirm actions.
			runCommand(url, new String[] { action });
		}
		confirmAction = null;
	}

	// opens the list of an option item of the page
	public final void openList(OptionItem item)
	{
		list.open(item, TextRenderer.getFont(2));
		requestRepaint();
	}

	/**
	 * Opens the canvas' text input for a text field of the page: maxLength 0 allows 255
	 * characters; mode is the input constraint (3 phone number); insert offers the insert command.
	 */
	public final void openInput(String text, int maxLength, int mode, boolean insert)
	{
		TextInputScreen input = Platform.getInputScreen();
		// Zero or a negative maxLength gives the 255-character default.
		input.configure(null, text, maxLength > 0 ? maxLength : 255, mode);
		input.setInsertVisible(insert);
		input.show(this);
	}

	// the text input's answer: OK (1) puts the text in the focused field; the canvas comes back
	public final void onResult(String text, int action, int arg)
	{
		if (action == 1)
			page.setInputText(text);
		requestRepaint();
		Platform.refreshDisplay();
	}

	/**
	 * A snapshot of the camera is kept in the record store under folder/fileName.extension, in
	 * place of an earlier entry of that source in the memory cache, and the page is loaded again,
	 * so that it can show it.
	 */
	public final void onCaptured(String fileName, String folder, String extension, byte[] data)
	{
		// The cached image is dropped only after the save succeeded, so a failed save keeps the
		// old one.
		if (data != null && RmsImageCache.saveImage(folder + "/" + fileName + "." + extension, data))
			ResourceManager.removeImage(folder + "/" + fileName + "." + extension);
		// Reloading with remember false leaves the history unchanged.
		if (page.url != null)
			loadUrl(page.url, false);
	}

	/**
	 * Shows (true) or hides (false) the soft key labels of the window and resumes or pauses the
	 * page's refresh timer: the window gets or loses the top of the canvas.
	 */
	public final void updateFocus(boolean focused)
	{
		if (focused)
		{
			page.stopRefresh();
			updateSoftKeys();
		}
		else
		{
			page.startRefresh();
			// A box shares its parent's soft key bar, so only a full window clears the labels.
			if (softKeys != null && !(this instanceof ConfirmBox))
				softKeys.showLabels(null, null);
		}
		requestRepaint();
	}

	// left soft key: what the focused item does; right soft key: back. The bar shows the labels of
	// the screen on top: a link that has opened a box or window over this one leaves them alone.
	private void updateSoftKeys()
	{
		if (softKeys == null || this instanceof ConfirmBox || Platform.topScreen() != this)
			return;
		String[] labels = SoftKeyBar.labelsForCode(page.getFocusKind());
		softKeys.showLabels(labels[0], Labels.getString(Labels.CLOSE));
	}

	public void close()
	{
		visible = false;
		list.close();
		page.startRefresh();
		requestRepaint();
	}

	/**
	 * The pointer of the window on top, for the canvas: a tap on the soft key bar presses that
	 * soft key, then the window's own pointer handling runs; a key pressed by either is handled at
	 * once. Returns 2 when the window is to be closed: a box answered, or a window closed by a link.
	 */
	public final int handlePointer()
	{
		// Soft key taps count only on release, and not after a drag or with a list open.
		if (softKeys != null && pointer.isReleased() && !dragging && !list.active)
		{
			int soft = softKeys.hitTest(pointer.currentX, pointer.currentY);
			if (soft >= 0)
			{
				keys.pressKey(soft == 0 ? 131072 : 262144);
				pointer.reset();
			}
		}
		int result = onPointerPressed();
		// a box answered by a tapped button is done before handleKeys resets its answer
		if (this instanceof ConfirmBox && ((ConfirmBox) this).result != 0)
			return 2;
		if (keys.getKeyBits() != 0)
			result = handleKeys();
		// A window closed by a link during this call reports 2, whatever the handlers returned.
		return visible ? result : 2;
	}

	/**
	 * Called by the canvas when it has taken the window off its stack: the window is closed, and
	 * a box hands its answer to the window below it.
	 */
	public final void hide()
	{
		close();
		// Only a box whose parent is a BrowserScreen hands back its answer.
		if (this instanceof ConfirmBox && ((ConfirmBox) this).parent instanceof BrowserScreen)
			((BrowserScreen) ((ConfirmBox) this).parent).boxClosed((ConfirmBox) this);
	}

	/**
	 * The timed work: a page that has come in is shown, the page's images and timers run. Returns
	 * -1 when the window is not shown.
	 */
	public int tick()
	{
		if (!visible)
			return -1;
		// takeText only signals that the download is done; the text is read from pendingText.
		if (pendingText != null && ResourceManager.takeText(textKind) != null)
		{
			NamedValue text = pendingText;
			// Cleared before loadContent, so isDownloading is false while the page is built.
			pendingText = null;
			if (text.value != null)
			{
				loadContent(text.value);
			}
			else
			{
				Midlet.sout("browser.load failed = " + text.name);
				// A failed load keeps the old page and resumes its timer.
				page.stopRefresh();
			}
			if (this instanceof ConfirmBox)
			{
				ConfirmBox box = (ConfirmBox) this;
				// The box shows its buttons whether or not the load worked, so it can still be
				// answered.
				box.state = 2;
				box.layout();
				box.showButtonsIfReady(true);
			}
		}
		if (page.getElementCount() > 0 && page.updateAndCheckReady())
			requestRepaint();
		if (this instanceof ConfirmBox && ((ConfirmBox) this).state == 3)
			requestRepaint();
		return 0;
	}

	/**
	 * Keys: up and down move the focus (or scroll where there is none), left and right scroll
	 * sideways, 1 and 3 scroll a page, 7 and 9 to the top and bottom, fire and the left soft key
	 * activate the focused item, the right soft key goes back. An open list takes the keys
	 * itself. Returns -1 when the window is not shown, 1 for a key used, 0 otherwise.
	 */
	public int handleKeys()
	{
		if (!visible)
			return -1;
		int key = keys.getKeyBits();
		if (key == 0)
			return 0;
		// Each scroll step is two line heights of font 2.
		int step = TextRenderer.getLineHeight(2) * 2;
		// An open list takes every key and reports it as used, so the page does not move.
		if (list.active)
		{
			if (keys.isUp())
				list.moveUp();
			else if (keys.isDown())
				list.moveDown();
			else if (keys.isFire() || KeyMapper.isLeftSoftMask(key))
				list.select();
			else if (KeyMapper.isRightSoftMask(key))
				list.close();
			requestRepaint();
			return 1;
		}
		// A link that does not activate counts as unused and causes no repaint.
		int used = 1;
		// Keys 2, 8, 128 and 512 are compared exactly, so a combination of bits matches none of
		// them.
		if (keys.isUp())
			page.findPrevious(step);
		else if (keys.isDown())
			page.findNext(step);
		else if (keys.isLeft())
			page.scrollBy(-step, 0);
		else if (keys.isRight())
			page.scrollBy(step, 0);
		else if (key == 2)
			page.scrollPageUp();
		else if (key == 8)
			page.scrollPageDown();
		else if (key == 128)
			page.scrollTop();
		else if (key == 512)
			page.scrollBottom();
		else if (keys.isFire() || KeyMapper.isLeftSoftMask(key))
			used = page.activateLink(false) ? 1 : 0;
		else if (KeyMapper.isRightSoftMask(key))
			goBack();
		else
			used = 0;
		if (used != 0)
		{
			updateSoftKeys();
			requestRepaint();
		}
		// a window closed by its back key or a link is taken away by the canvas
		return visible ? used : 2;
	}

	/**
	 * The pointer: on an open list it picks a row; on the page it focuses what is under it and, released without a drag, activates it.
	 * Dragging the page scrolls it, dragging in the scroll bar's column scrolls by whole pages.
	 * Returns -1 when the window is not shown, 1 when the pointer was used up, 0 otherwise.
	 */
	public int onPointerPressed()
	{
		if (!visible)
			return -1;
		if (!pointer.isActive())
			return 0;
		int px = pointer.currentX;
		int py = pointer.currentY;
		if (pointer.wasTapped())
		{
			// a new press
			dragging = false;
			// A press right of the page viewport is in the scroll bar column; it scrolls instead
			// of selecting.
			barDrag = px >= page.viewport.getRight();
			// Rebased so that deltas count from the press point.
			pointer.rebaseX(false);
			pointer.rebaseY(false);
			// A press outside the open list sets listTapResult to -1, so the release closes the
			// list.
			if (list.active)
			{
				if (list.isPointOnBounds(px, py))
					list.handlePointer(px, py);
				else
					listTapResult = -1;
			}
			else if (!barDrag)
			{
				page.selectAt(px, py);
				updateSoftKeys();
			}
			requestRepaint();
		}
		else if (pointer.moved)
		{
			int dx = pointer.deltaX();
			int dy = pointer.deltaY();
			// A move of more than 4 pixels on either axis starts a drag; once dragging, every move
			// scrolls.
			if (dragging || dy > 4 || dy < -4 || dx > 4 || dx < -4)
			{
				dragging = true;
				// A bar drag scrolls in the pointer's direction, scaled by the page-to-viewport
				// ratio. A 900-high page in a 300 viewport moves 3 pixels per pointer pixel;
				// Math.max avoids dividing by zero.
				if (list.active)
					list.scrollBy(-dy);
				else if (barDrag)
					page.scrollBy(0, dy * Math.max(1, page.getPageHeight() / Math.max(1, page.viewport.getHeight())));
				else
					page.scrollBy(-dx, -dy);
				// Rebased after each scroll, so the next delta counts only the new movement.
				pointer.rebaseX(false);
				pointer.rebaseY(false);
				requestRepaint();
			}
		}
		if (pointer.isReleased())
		{
			if (list.active)
			{
				// A tap outside the list closes it; a drag or a tap inside fires the row.
				if (listTapResult < 0 && !dragging)
					list.close();
				else
					list.handleFire();
			}
			else if (!dragging && !barDrag && page.activateLink(true))
			{
				updateSoftKeys();
			}
			dragging = false;
			barDrag = false;
			pointer.reset();
			requestRepaint();
		}
		// Any active pointer counts as used.
		return 1;
	}

	/**
	 * Draws the window: the title bar of the full-screen window, the page area, the page with its
	 * scroll bars, the open list and the soft key bar. Returns -1 when the window is not shown.
	 */
	public int paint(Graphics g)
	{
		if (!visible)
			return -1;
		// Cleared before drawing, so a request made during paint stays for the next frame.
		dirty = false;
		if (!headerHidden)
		{
			// the full-screen window covers what is under it, soft key bar included
			Rect2.fillRect(g, x, y, width, height, GuiSkin.colorChatBackground);
			if (name != null)
				TextRenderer.drawString(g, name, headerRect.getLeft() + 4, headerRect.getTop() + 2, 0, 3);
		}
		// The page area is cleared to white before the page draws.
		Rect2.fillRect(g, x, layoutY, width, contentHeight, 0xffffff);
		// Clipped so the page and its bars stay in the page area. The list and the soft key bar
		// draw after the clip is restored.
		StringUtil.saveClip(g, x, layoutY, width, contentHeight);
		page.paint(g);
		page.paintBars(g);
		StringUtil.restoreClip(g);
		list.paint(g);
		// A box leaves the shared bar to the full window below it.
		if (softKeys != null && !(this instanceof ConfirmBox))
			softKeys.paint(g);
		return 0;
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("ck");
		initStatics();
	}

	/**
	 * Sets the statics to zero or null; staticClinitSuperClone sets the defaults again.
	 */
	public static void staticSuperCleaningRoutine()
	{
		margin = 0;
		bottomInset = 0;
		gap = 0;
		headerHeight = 0;
		pageUrlBase = null;
		nextTextKind = 0;
	}
}
