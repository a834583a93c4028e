/*
 * Routes a reported class name to one of two static routines of the matching hosted class:
 * cleanClass runs its cleaning routine and reinitClass its re-initialising one. Both public entry
 * points pass the name and a flag to a single private chain of string tests. The first key equal
 * to the name picks the class, and the flag picks which of its two routines runs. A name that
 * matches no key falls through every test and returns without effect or report. The class keeps no
 * state of its own, so calls need no order beyond the one their callers keep.
 */
package calrarel;

/**
 * Runs the static cleaning and re-initialising routines of the hosted classes, found by the
 * names they report to CalraRel.classLoaded. A name that no hosted class reports is passed over.
 */
public final class ClassManager {

    /**
     * The constructor is private, so no instance is ever made and every entry point is reached
     * statically.
     */
    private ClassManager() {
    }

    /**
     * Passes clean=true, so the matched class runs staticSuperCleaningRoutine. For example,
     * cleanClass("bh") fails the "h" test, matches the second key and calls
     * unnamed.AnimatedContainer.staticSuperCleaningRoutine.
     */
    public static void cleanClass(String name) {
        run(name, true);
    }

    /**
     * Passes clean=false, so the same key reaches the staticClinitSuperClone routine instead.
     * Because both public methods share run, they accept exactly the same set of names, and a name
     * that cleanClass ignores is ignored here too.
     */
    public static void reinitClass(String name) {
        run(name, false);
    }

    /**
     * Each name is tested with String.equals, which is exact and case-sensitive, so "H" or "h "
     * match nothing. The name must not be null: the first test calls name.equals, which throws
     * NullPointerException before any routine runs. An empty or unknown name passes all 129 tests
     * and the method returns quietly, so a misspelt reported name gives no error. Each branch runs
     * exactly one routine, chosen by clean, and never both.
     */
    private static void run(String name, boolean clean) {
        // This first key is the only one whose class sits in the galaxy package; all the later
        // branches call into the unnamed package.
        if (name.equals("h")) {
            // Every branch has the same shape: one key, then one class with both routines on a
            // single line. A new hosted class needs such a branch with a key unlike all the
            // others. With a repeated key, the earlier branch would always win and the later one
            // could never be reached.
            if (clean) { galaxy.Midlet.staticSuperCleaningRoutine(); } else { galaxy.Midlet.staticClinitSuperClone(); }
        } else if (name.equals("bh")) {
            // equals compares the whole string, so "bh" does not match the earlier "h" test even
            // though it ends with the same letter. Keys such as "b", "bh", "bb" and "bi" therefore
            // stay distinct.
            if (clean) { unnamed.AnimatedContainer.staticSuperCleaningRoutine(); } else { unnamed.AnimatedContainer.staticClinitSuperClone(); }
        } else if (name.equals("t")) {
            if (clean) { unnamed.AnimatedGroup.staticSuperCleaningRoutine(); } else { unnamed.AnimatedGroup.staticClinitSuperClone(); }
        } else if (name.equals("bd")) {
            if (clean) { unnamed.BlockReader.staticSuperCleaningRoutine(); } else { unnamed.BlockReader.staticClinitSuperClone(); }
        } else if (name.equals("cg")) {
            if (clean) { unnamed.AutoRefreshTask.staticSuperCleaningRoutine(); } else { unnamed.AutoRefreshTask.staticClinitSuperClone(); }
        } else if (name.equals("ef")) {
            if (clean) { unnamed.AvatarWidget.staticSuperCleaningRoutine(); } else { unnamed.AvatarWidget.staticClinitSuperClone(); }
        } else if (name.equals("bj")) {
            if (clean) { unnamed.BarList.staticSuperCleaningRoutine(); } else { unnamed.BarList.staticClinitSuperClone(); }
        } else if (name.equals("bk")) {
            // BitmapFont has its own key, "bk", and BitmapFont2 is reached only through "di"
            // below. Cleaning or re-initialising one of them leaves the other's static state
            // untouched.
            if (clean) { unnamed.BitmapFont.staticSuperCleaningRoutine(); } else { unnamed.BitmapFont.staticClinitSuperClone(); }
        } else if (name.equals("di")) {
            // This branch serves only BitmapFont2. To reset both font classes, a caller must pass
            // both keys.
            if (clean) { unnamed.BitmapFont2.staticSuperCleaningRoutine(); } else { unnamed.BitmapFont2.staticClinitSuperClone(); }
        } else if (name.equals("dm")) {
            if (clean) { unnamed.BrowserPage.staticSuperCleaningRoutine(); } else { unnamed.BrowserPage.staticClinitSuperClone(); }
        } else if (name.equals("ck")) {
            if (clean) { unnamed.BrowserScreen.staticSuperCleaningRoutine(); } else { unnamed.BrowserScreen.staticClinitSuperClone(); }
        } else if (name.equals("ag")) {
            if (clean) { unnamed.CachedImage.staticSuperCleaningRoutine(); } else { unnamed.CachedImage.staticClinitSuperClone(); }
        } else if (name.equals("cn")) {
            if (clean) { unnamed.CameraCapture.staticSuperCleaningRoutine(); } else { unnamed.CameraCapture.staticClinitSuperClone(); }
        } else if (name.equals("dl")) {
            if (clean) { unnamed.Canvas2.staticSuperCleaningRoutine(); } else { unnamed.Canvas2.staticClinitSuperClone(); }
        } else if (name.equals("bt")) {
            if (clean) { unnamed.Caption.staticSuperCleaningRoutine(); } else { unnamed.Caption.staticClinitSuperClone(); }
        } else if (name.equals("g")) {
            if (clean) { unnamed.Caption2.staticSuperCleaningRoutine(); } else { unnamed.Caption2.staticClinitSuperClone(); }
        } else if (name.equals("dy")) {
            if (clean) { unnamed.CaptionItem.staticSuperCleaningRoutine(); } else { unnamed.CaptionItem.staticClinitSuperClone(); }
        } else if (name.equals("bi")) {
            if (clean) { unnamed.Cell.staticSuperCleaningRoutine(); } else { unnamed.Cell.staticClinitSuperClone(); }
        } else if (name.equals("em")) {
            if (clean) { unnamed.CharNode.staticSuperCleaningRoutine(); } else { unnamed.CharNode.staticClinitSuperClone(); }
        } else if (name.equals("u")) {
            // CharNode2 is reached through the single-letter key "u", while CharNode above uses
            // "em". The numbered classes get keys of their own, not derived from the base class's
            // key.
            if (clean) { unnamed.CharNode2.staticSuperCleaningRoutine(); } else { unnamed.CharNode2.staticClinitSuperClone(); }
        } else if (name.equals("n")) {
            if (clean) { unnamed.Character.staticSuperCleaningRoutine(); } else { unnamed.Character.staticClinitSuperClone(); }
        } else if (name.equals("c")) {
            if (clean) { unnamed.ChatLog.staticSuperCleaningRoutine(); } else { unnamed.ChatLog.staticClinitSuperClone(); }
        } else if (name.equals("du")) {
            if (clean) { unnamed.ChatPanel.staticSuperCleaningRoutine(); } else { unnamed.ChatPanel.staticClinitSuperClone(); }
        } else if (name.equals("en")) {
            if (clean) { unnamed.CheckBox.staticSuperCleaningRoutine(); } else { unnamed.CheckBox.staticClinitSuperClone(); }
        } else if (name.equals("v")) {
            if (clean) { unnamed.CheckBox2.staticSuperCleaningRoutine(); } else { unnamed.CheckBox2.staticClinitSuperClone(); }
        } else if (name.equals("dd")) {
            if (clean) { unnamed.ChoiceItem.staticSuperCleaningRoutine(); } else { unnamed.ChoiceItem.staticClinitSuperClone(); }
        } else if (name.equals("cf")) {
            if (clean) { unnamed.ClientThread.staticSuperCleaningRoutine(); } else { unnamed.ClientThread.staticClinitSuperClone(); }
        } else if (name.equals("ai")) {
            if (clean) { unnamed.ClientThread2.staticSuperCleaningRoutine(); } else { unnamed.ClientThread2.staticClinitSuperClone(); }
        } else if (name.equals("ch")) {
            if (clean) { unnamed.CloseDialog.staticSuperCleaningRoutine(); } else { unnamed.CloseDialog.staticClinitSuperClone(); }
        } else if (name.equals("ce")) {
            if (clean) { unnamed.CommandBar.staticSuperCleaningRoutine(); } else { unnamed.CommandBar.staticClinitSuperClone(); }
        } else if (name.equals("ak")) {
            if (clean) { unnamed.ConfirmBox.staticSuperCleaningRoutine(); } else { unnamed.ConfirmBox.staticClinitSuperClone(); }
        } else if (name.equals("a")) {
            // Single-letter keys such as "a" sit among two-letter ones. Since no key repeats, the
            // order of branches does not change which class is chosen. It only decides how many
            // equals calls run before a match.
            if (clean) { unnamed.Container.staticSuperCleaningRoutine(); } else { unnamed.Container.staticClinitSuperClone(); }
        } else if (name.equals("db")) {
            // BlockReader2 ("db") sits here rather than next to BlockReader ("bd"). This changes
            // nothing in the result, because each key matches exactly one branch wherever it
            // stands.
            if (clean) { unnamed.BlockReader2.staticSuperCleaningRoutine(); } else { unnamed.BlockReader2.staticClinitSuperClone(); }
        } else if (name.equals("br")) {
            if (clean) { unnamed.DigitPicker.staticSuperCleaningRoutine(); } else { unnamed.DigitPicker.staticClinitSuperClone(); }
        } else if (name.equals("dp")) {
            if (clean) { unnamed.DigitPicker2.staticSuperCleaningRoutine(); } else { unnamed.DigitPicker2.staticClinitSuperClone(); }
        } else if (name.equals("av")) {
            if (clean) { unnamed.DownloadTask.staticSuperCleaningRoutine(); } else { unnamed.DownloadTask.staticClinitSuperClone(); }
        } else if (name.equals("bx")) {
            if (clean) { unnamed.DropdownList.staticSuperCleaningRoutine(); } else { unnamed.DropdownList.staticClinitSuperClone(); }
        } else if (name.equals("er")) {
            if (clean) { unnamed.DualValueSelector.staticSuperCleaningRoutine(); } else { unnamed.DualValueSelector.staticClinitSuperClone(); }
        } else if (name.equals("dh")) {
            if (clean) { unnamed.Element.staticSuperCleaningRoutine(); } else { unnamed.Element.staticClinitSuperClone(); }
        } else if (name.equals("cz")) {
            if (clean) { unnamed.FontTextRenderer.staticSuperCleaningRoutine(); } else { unnamed.FontTextRenderer.staticClinitSuperClone(); }
        } else if (name.equals("bz")) {
            if (clean) { unnamed.Fonts.staticSuperCleaningRoutine(); } else { unnamed.Fonts.staticClinitSuperClone(); }
        } else if (name.equals("ca")) {
            if (clean) { unnamed.FormField.staticSuperCleaningRoutine(); } else { unnamed.FormField.staticClinitSuperClone(); }
        } else if (name.equals("b")) {
            if (clean) { unnamed.GradientBar.staticSuperCleaningRoutine(); } else { unnamed.GradientBar.staticClinitSuperClone(); }
        } else if (name.equals("ay")) {
            if (clean) { unnamed.GuiSkin.staticSuperCleaningRoutine(); } else { unnamed.GuiSkin.staticClinitSuperClone(); }
        } else if (name.equals("s")) {
            if (clean) { unnamed.HtmlElement.staticSuperCleaningRoutine(); } else { unnamed.HtmlElement.staticClinitSuperClone(); }
        } else if (name.equals("bp")) {
            if (clean) { unnamed.HtmlParser.staticSuperCleaningRoutine(); } else { unnamed.HtmlParser.staticClinitSuperClone(); }
        } else if (name.equals("dn")) {
            if (clean) { unnamed.HtmlParser2.staticSuperCleaningRoutine(); } else { unnamed.HtmlParser2.staticClinitSuperClone(); }
        } else if (name.equals("ek")) {
            if (clean) { unnamed.HtmlTag.staticSuperCleaningRoutine(); } else { unnamed.HtmlTag.staticClinitSuperClone(); }
        } else if (name.equals("au")) {
            if (clean) { unnamed.ImageLoader.staticSuperCleaningRoutine(); } else { unnamed.ImageLoader.staticClinitSuperClone(); }
        } else if (name.equals("cm")) {
            if (clean) { unnamed.ImageManager.staticSuperCleaningRoutine(); } else { unnamed.ImageManager.staticClinitSuperClone(); }
        } else if (name.equals("ep")) {
            if (clean) { unnamed.InputBox.staticSuperCleaningRoutine(); } else { unnamed.InputBox.staticClinitSuperClone(); }
        } else if (name.equals("bn")) {
            if (clean) { unnamed.ItemList.staticSuperCleaningRoutine(); } else { unnamed.ItemList.staticClinitSuperClone(); }
        } else if (name.equals("o")) {
            if (clean) { unnamed.ItemRecord.staticSuperCleaningRoutine(); } else { unnamed.ItemRecord.staticClinitSuperClone(); }
        } else if (name.equals("bg")) {
            if (clean) { unnamed.KeyMapper.staticSuperCleaningRoutine(); } else { unnamed.KeyMapper.staticClinitSuperClone(); }
        } else if (name.equals("de")) {
            if (clean) { unnamed.KeyMapper2.staticSuperCleaningRoutine(); } else { unnamed.KeyMapper2.staticClinitSuperClone(); }
        } else if (name.equals("do")) {
            if (clean) { unnamed.KeyValue.staticSuperCleaningRoutine(); } else { unnamed.KeyValue.staticClinitSuperClone(); }
        } else if (name.equals("ax")) {
            if (clean) { unnamed.KeyValueParser.staticSuperCleaningRoutine(); } else { unnamed.KeyValueParser.staticClinitSuperClone(); }
        } else if (name.equals("ab")) {
            if (clean) { unnamed.Labels.staticSuperCleaningRoutine(); } else { unnamed.Labels.staticClinitSuperClone(); }
        } else if (name.equals("bw")) {
            if (clean) { unnamed.LayoutGroup.staticSuperCleaningRoutine(); } else { unnamed.LayoutGroup.staticClinitSuperClone(); }
        } else if (name.equals("ad")) {
            if (clean) { unnamed.LinkItem.staticSuperCleaningRoutine(); } else { unnamed.LinkItem.staticClinitSuperClone(); }
        } else if (name.equals("cj")) {
            if (clean) { unnamed.LinkItem2.staticSuperCleaningRoutine(); } else { unnamed.LinkItem2.staticClinitSuperClone(); }
        } else if (name.equals("bl")) {
            if (clean) { unnamed.ListItem.staticSuperCleaningRoutine(); } else { unnamed.ListItem.staticClinitSuperClone(); }
        } else if (name.equals("cd")) {
            if (clean) { unnamed.ListItem2.staticSuperCleaningRoutine(); } else { unnamed.ListItem2.staticClinitSuperClone(); }
        } else if (name.equals("aa")) {
            if (clean) { unnamed.ListPopup.staticSuperCleaningRoutine(); } else { unnamed.ListPopup.staticClinitSuperClone(); }
        } else if (name.equals("eg")) {
            if (clean) { unnamed.MenuItem.staticSuperCleaningRoutine(); } else { unnamed.MenuItem.staticClinitSuperClone(); }
        } else if (name.equals("bq")) {
            if (clean) { unnamed.NamedValue.staticSuperCleaningRoutine(); } else { unnamed.NamedValue.staticClinitSuperClone(); }
        } else if (name.equals("bf")) {
            if (clean) { unnamed.OptionItem.staticSuperCleaningRoutine(); } else { unnamed.OptionItem.staticClinitSuperClone(); }
        } else if (name.equals("bo")) {
            if (clean) { unnamed.PageView.staticSuperCleaningRoutine(); } else { unnamed.PageView.staticClinitSuperClone(); }
        } else if (name.equals("ar")) {
            // PlanetScene answers to "ar", while PlanetScene2 is the very last branch under "co".
            // The two are reset independently.
            if (clean) { unnamed.PlanetScene.staticSuperCleaningRoutine(); } else { unnamed.PlanetScene.staticClinitSuperClone(); }
        } else if (name.equals("e")) {
            // "e" matches only the exact one-letter string. Names such as "ee", "ef", "ek" and
            // "el" are caught by their own branches, not by this one.
            if (clean) { unnamed.Platform.staticSuperCleaningRoutine(); } else { unnamed.Platform.staticClinitSuperClone(); }
        } else if (name.equals("ae")) {
            if (clean) { unnamed.PointerState.staticSuperCleaningRoutine(); } else { unnamed.PointerState.staticClinitSuperClone(); }
        } else if (name.equals("cb")) {
            if (clean) { unnamed.PointerTracker.staticSuperCleaningRoutine(); } else { unnamed.PointerTracker.staticClinitSuperClone(); }
        } else if (name.equals("cx")) {
            if (clean) { unnamed.ProgressBar.staticSuperCleaningRoutine(); } else { unnamed.ProgressBar.staticClinitSuperClone(); }
        } else if (name.equals("ej")) {
            if (clean) { unnamed.Rect.staticSuperCleaningRoutine(); } else { unnamed.Rect.staticClinitSuperClone(); }
        } else if (name.equals("r")) {
            if (clean) { unnamed.Rect2.staticSuperCleaningRoutine(); } else { unnamed.Rect2.staticClinitSuperClone(); }
        } else if (name.equals("aj")) {
            if (clean) { unnamed.RefreshTimer.staticSuperCleaningRoutine(); } else { unnamed.RefreshTimer.staticClinitSuperClone(); }
        } else if (name.equals("ap")) {
            if (clean) { unnamed.ResourceManager.staticSuperCleaningRoutine(); } else { unnamed.ResourceManager.staticClinitSuperClone(); }
        } else if (name.equals("bs")) {
            if (clean) { unnamed.RmsImageCache.staticSuperCleaningRoutine(); } else { unnamed.RmsImageCache.staticClinitSuperClone(); }
        } else if (name.equals("dq")) {
            if (clean) { unnamed.RmsStore.staticSuperCleaningRoutine(); } else { unnamed.RmsStore.staticClinitSuperClone(); }
        } else if (name.equals("es")) {
            if (clean) { unnamed.Room.staticSuperCleaningRoutine(); } else { unnamed.Room.staticClinitSuperClone(); }
        } else if (name.equals("by")) {
            if (clean) { unnamed.Row.staticSuperCleaningRoutine(); } else { unnamed.Row.staticClinitSuperClone(); }
        } else if (name.equals("dr")) {
            if (clean) { unnamed.ScalableLabel.staticSuperCleaningRoutine(); } else { unnamed.ScalableLabel.staticClinitSuperClone(); }
        } else if (name.equals("df")) {
            if (clean) { unnamed.Scene.staticSuperCleaningRoutine(); } else { unnamed.Scene.staticClinitSuperClone(); }
        } else if (name.equals("bm")) {
            if (clean) { unnamed.ScrollBar.staticSuperCleaningRoutine(); } else { unnamed.ScrollBar.staticClinitSuperClone(); }
        } else if (name.equals("dk")) {
            if (clean) { unnamed.ScrollBar2.staticSuperCleaningRoutine(); } else { unnamed.ScrollBar2.staticClinitSuperClone(); }
        } else if (name.equals("az")) {
            if (clean) { unnamed.ScrollBox.staticSuperCleaningRoutine(); } else { unnamed.ScrollBox.staticClinitSuperClone(); }
        } else if (name.equals("cw")) {
            if (clean) { unnamed.ScrollBox2.staticSuperCleaningRoutine(); } else { unnamed.ScrollBox2.staticClinitSuperClone(); }
        } else if (name.equals("w")) {
            if (clean) { unnamed.ScrollText.staticSuperCleaningRoutine(); } else { unnamed.ScrollText.staticClinitSuperClone(); }
        } else if (name.equals("el")) {
            if (clean) { unnamed.SelectableGroup.staticSuperCleaningRoutine(); } else { unnamed.SelectableGroup.staticClinitSuperClone(); }
        } else if (name.equals("cv")) {
            if (clean) { unnamed.SkinResources.staticSuperCleaningRoutine(); } else { unnamed.SkinResources.staticClinitSuperClone(); }
        } else if (name.equals("eq")) {
            if (clean) { unnamed.SmsSender.staticSuperCleaningRoutine(); } else { unnamed.SmsSender.staticClinitSuperClone(); }
        } else if (name.equals("y")) {
            if (clean) { unnamed.SmsSender2.staticSuperCleaningRoutine(); } else { unnamed.SmsSender2.staticClinitSuperClone(); }
        } else if (name.equals("m")) {
            if (clean) { unnamed.SnowEffect.staticSuperCleaningRoutine(); } else { unnamed.SnowEffect.staticClinitSuperClone(); }
        } else if (name.equals("ee")) {
            if (clean) { unnamed.SnowEffect2.staticSuperCleaningRoutine(); } else { unnamed.SnowEffect2.staticClinitSuperClone(); }
        } else if (name.equals("ac")) {
            if (clean) { unnamed.SocketClient.staticSuperCleaningRoutine(); } else { unnamed.SocketClient.staticClinitSuperClone(); }
        } else if (name.equals("ah")) {
            if (clean) { unnamed.SoftKeyBar.staticSuperCleaningRoutine(); } else { unnamed.SoftKeyBar.staticClinitSuperClone(); }
        } else if (name.equals("be")) {
            if (clean) { unnamed.SoundPlayer.staticSuperCleaningRoutine(); } else { unnamed.SoundPlayer.staticClinitSuperClone(); }
        } else if (name.equals("dc")) {
            if (clean) { unnamed.SoundPlayer2.staticSuperCleaningRoutine(); } else { unnamed.SoundPlayer2.staticClinitSuperClone(); }
        } else if (name.equals("dg")) {
            if (clean) { unnamed.Sprite.staticSuperCleaningRoutine(); } else { unnamed.Sprite.staticClinitSuperClone(); }
        } else if (name.equals("dv")) {
            if (clean) { unnamed.StatusItem.staticSuperCleaningRoutine(); } else { unnamed.StatusItem.staticClinitSuperClone(); }
        } else if (name.equals("d")) {
            // As with "e", the one-letter "d" does not catch "dd", "dh" or the other keys starting
            // with d. Each of those has its own exact test.
            if (clean) { unnamed.StatusPanel.staticSuperCleaningRoutine(); } else { unnamed.StatusPanel.staticClinitSuperClone(); }
        } else if (name.equals("l")) {
            // StringUtil answers to "l". Like every branch, it is entered only when clean picks
            // one of its two routines, so a single call never runs both.
            if (clean) { unnamed.StringUtil.staticSuperCleaningRoutine(); } else { unnamed.StringUtil.staticClinitSuperClone(); }
        } else if (name.equals("ec")) {
            if (clean) { unnamed.Table.staticSuperCleaningRoutine(); } else { unnamed.Table.staticClinitSuperClone(); }
        } else if (name.equals("ci")) {
            if (clean) { unnamed.TableView.staticSuperCleaningRoutine(); } else { unnamed.TableView.staticClinitSuperClone(); }
        } else if (name.equals("ei")) {
            if (clean) { unnamed.TextBlock.staticSuperCleaningRoutine(); } else { unnamed.TextBlock.staticClinitSuperClone(); }
        } else if (name.equals("q")) {
            if (clean) { unnamed.TextBlock2.staticSuperCleaningRoutine(); } else { unnamed.TextBlock2.staticClinitSuperClone(); }
        } else if (name.equals("aw")) {
            if (clean) { unnamed.TextDecoder.staticSuperCleaningRoutine(); } else { unnamed.TextDecoder.staticClinitSuperClone(); }
        } else if (name.equals("f")) {
            if (clean) { unnamed.TextEntry.staticSuperCleaningRoutine(); } else { unnamed.TextEntry.staticClinitSuperClone(); }
        } else if (name.equals("x")) {
            if (clean) { unnamed.TextInputScreen.staticSuperCleaningRoutine(); } else { unnamed.TextInputScreen.staticClinitSuperClone(); }
        } else if (name.equals("bc")) {
            if (clean) { unnamed.TextItem.staticSuperCleaningRoutine(); } else { unnamed.TextItem.staticClinitSuperClone(); }
        } else if (name.equals("da")) {
            if (clean) { unnamed.TextItem2.staticSuperCleaningRoutine(); } else { unnamed.TextItem2.staticClinitSuperClone(); }
        } else if (name.equals("ds")) {
            if (clean) { unnamed.TextItem3.staticSuperCleaningRoutine(); } else { unnamed.TextItem3.staticClinitSuperClone(); }
        } else if (name.equals("dj")) {
            if (clean) { unnamed.TextItem4.staticSuperCleaningRoutine(); } else { unnamed.TextItem4.staticClinitSuperClone(); }
        } else if (name.equals("as")) {
            if (clean) { unnamed.TextLine.staticSuperCleaningRoutine(); } else { unnamed.TextLine.staticClinitSuperClone(); }
        } else if (name.equals("cp")) {
            if (clean) { unnamed.TextLine2.staticSuperCleaningRoutine(); } else { unnamed.TextLine2.staticClinitSuperClone(); }
        } else if (name.equals("bb")) {
            if (clean) { unnamed.TextPainter.staticSuperCleaningRoutine(); } else { unnamed.TextPainter.staticClinitSuperClone(); }
        } else if (name.equals("bu")) {
            if (clean) { unnamed.TextPanel.staticSuperCleaningRoutine(); } else { unnamed.TextPanel.staticClinitSuperClone(); }
        } else if (name.equals("p")) {
            if (clean) { unnamed.TextRenderer.staticSuperCleaningRoutine(); } else { unnamed.TextRenderer.staticClinitSuperClone(); }
        } else if (name.equals("eo")) {
            if (clean) { unnamed.TextTicker.staticSuperCleaningRoutine(); } else { unnamed.TextTicker.staticClinitSuperClone(); }
        } else if (name.equals("cq")) {
            if (clean) { unnamed.TextWrapper.staticSuperCleaningRoutine(); } else { unnamed.TextWrapper.staticClinitSuperClone(); }
        } else if (name.equals("cy")) {
            if (clean) { unnamed.UserInfoList.staticSuperCleaningRoutine(); } else { unnamed.UserInfoList.staticClinitSuperClone(); }
        } else if (name.equals("ba")) {
            if (clean) { unnamed.UserInfoManager.staticSuperCleaningRoutine(); } else { unnamed.UserInfoManager.staticClinitSuperClone(); }
        } else if (name.equals("aq")) {
            if (clean) { unnamed.VideoCapture.staticSuperCleaningRoutine(); } else { unnamed.VideoCapture.staticClinitSuperClone(); }
        } else if (name.equals("z")) {
            if (clean) { unnamed.WheelTimePicker.staticSuperCleaningRoutine(); } else { unnamed.WheelTimePicker.staticClinitSuperClone(); }
        } else if (name.equals("cs")) {
            if (clean) { unnamed.Widget.staticSuperCleaningRoutine(); } else { unnamed.Widget.staticClinitSuperClone(); }
        } else if (name.equals("dw")) {
            if (clean) { unnamed.WidgetBase.staticSuperCleaningRoutine(); } else { unnamed.WidgetBase.staticClinitSuperClone(); }
        } else if (name.equals("at")) {
            if (clean) { unnamed.WordWrapFont.staticSuperCleaningRoutine(); } else { unnamed.WordWrapFont.staticClinitSuperClone(); }
        } else if (name.equals("dx")) {
            if (clean) { unnamed.WrappedTextItem.staticSuperCleaningRoutine(); } else { unnamed.WrappedTextItem.staticClinitSuperClone(); }
        } else if (name.equals("co")) {
            // A name reaching this last test has already failed all 128 earlier ones, so "co"
            // costs 129 equals calls. A name that also fails here leaves run having changed
            // nothing. Moving frequently used keys nearer the top would shorten the search without
            // changing any result.
            if (clean) { unnamed.PlanetScene2.staticSuperCleaningRoutine(); } else { unnamed.PlanetScene2.staticClinitSuperClone(); }
        }
    }
}
