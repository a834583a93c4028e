/*
 * Extends the list canvas so each row holds an editable status text, and blinks an icon beside the
 * selected row. update maps key masks to actions. The left mask switches the selected row between
 * an empty status and its default one. The right mask opens the shared text screen, which sends
 * the typed text back through handle. When update sees the state as highlighted or interactive,
 * saveStatuses fills each blank row with its default, commits everything and returns 2.
 */
package unnamed;

import galaxy.Midlet;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class StatusItem extends Canvas2 implements ActionHandler {
   private static ListItem2 statusIcon;

   static {
      CalraRel.classLoaded("dv");
   }

   /**
    * Each construction reloads the shared static icon, so it follows the current skin index.
    */
   public StatusItem(KeyMapper2 keyMapper) {
      super(keyMapper);
      loadStatusIcon();
      this.confirmOnSecondTap = true;
   }

   public static void loadStatusIcon() {
      statusIcon = SkinResources.getImageEntry(SkinResources.getIconDotIndex());
   }

   public final int paint(Graphics graphics) {
      int result;
      if ((result = super.paint(graphics)) == -1) {
         return -1;
      } else {
         // getContentHeight() serves as the top of the first visible row. Rows count from
         // scrollPos, so the icon's y is that top plus the selected row's offset in the window.
         // Its x is 20 pixels in from the right edge.
         this.itemY = this.getContentHeight() + (this.selectedIndex - this.scrollPos) * this.itemHeight;
         this.itemX = this.posX + this.width - 20;
         // blinking icon: shown for 1.5 s of every 2 s
         if (this.selectedIndex > 0 && System.currentTimeMillis() % 2000L < 1500L) {
            statusIcon.paint(graphics, this.itemX, this.itemY + this.itemHeight / 2, Graphics.VCENTER | Graphics.LEFT);
         }

         return 0;
      }
   }

   /**
    * The two edge buttons are tested only when the base hit test returns a positive code. A press
    * within one icon size of the left edge posts key mask 1024. One within an icon size of the
    * right edge posts 2048. Either case replaces the base result with 0.
    */
   public final int handlePointerPress(int x, int y) {
      int result;
      if ((result = super.handlePointerPress(x, y)) > 0) {
         this.itemX = this.posX + this.padLeft;
         int buttonWidth = ImageLoader.getIconSize();
         if (x > this.itemX && x < this.itemX + buttonWidth) {
            this.keys.setPressed(1024);
            result = 0;
         }

         if (x > this.itemX + this.itemWidth - buttonWidth && x < this.itemX + this.itemWidth) {
            this.keys.setPressed(2048);
            result = 0;
         }
      }

      return result;
   }

   public final int update() {
      this.state = super.update();
      if (!this.isInteractive() && !this.isHighlighted()) {
         int pressed = this.keys.getPressed();
         boolean select = KeyMapper2.isLeftMask(pressed);
         boolean right = KeyMapper2.isRightMask(pressed);
         // Row 0 is never toggled or edited, matching paint, which shows no icon for it.
         if (this.selectedIndex > 0 && select) {
            // toggle between an empty status and the default one
            String current = this.currentStatus();
            String status = "";
            if (current.equals("")) {
               if (this.selectedItem != null) {
                  status = ImageLoader.getDefaultStatus(this.selectedItem.getLabelId());
                  this.applyStatus(status);
               }
            } else {
               this.applyStatus("");
            }

            // After a toggle, status holds the default text if the row was empty and "" if it had
            // text. Passing current as previous lets setStatus save only when the text actually
            // changes.
            this.updateStatus(status, current);
         } else if (this.selectedIndex > 0 && right) {
            String current = this.currentStatus();
            // The text screen opens with the current status as its starting text, and its result
            // comes back through handle.
            Platform.getTextScreen().setup(Labels.getString(Labels.STATUS_PROMPT), current, 40, 0);
            Platform.getTextScreen().setInsertEnabled(false);
            Platform.getTextScreen().openForHandler(this);
         }

         return this.state;
      } else {
         this.saveStatuses();
         return 2;
      }
   }

   private void applyStatus(String status) {
      if (this.selectedItem != null) {
         this.selectedItem.setText(status);
      }

   }

   private String currentStatus() {
      return this.selectedItem != null ? this.selectedItem.text : null;
   }

   /**
    * Action 1 accepts the typed text. Each '<' gets a space after it before normalizing. previous
    * is null, so setStatus compares against the row's current text. The display is refreshed for
    * every action.
    */
   public final void handle(String input, int action, int extra) {
      if (action == 1) {
         this.updateStatus(TextWrapper.normalize(StringUtil.replaceAll(input, "<", "< ")), (String)null);
      }

      Platform.refreshDisplay();
   }

   /**
    * A null or blank status is only logged, not rejected. A change is written with
    * ImageLoader.saveStatus. commit runs only when save is true, and updateStatus always passes
    * false, so committing is left to saveStatuses.
    */
   private void setStatus(String status, String previous, boolean save) {
      if (status == null || status.trim().length() == 0) {
         Midlet.sout("status.len is null");
      }

      if (previous == null) {
         previous = this.currentStatus();
      }

      if (previous == null || !previous.equals(status)) {
         this.applyStatus(status);
         // Reads selectedItem without a null check, so this needs a current item when the status
         // differs.
         ImageLoader.saveStatus(status, this.selectedItem.getLabelId());
         if (save) {
            this.saveStatuses();
         }
      }

   }

   private void updateStatus(String status, String previous) {
      this.setStatus(status, previous, false);
   }

   /**
    * Checks every item below totalCount. Each null or blank text is replaced by the default for
    * that item's label and saved, then one commit follows the loop.
    */
   private void saveStatuses() {
      for(int index = 0; index < this.totalCount; ++index) {
         String status = this.items[index].text;
         if (status == null || status.trim().length() == 0) {
            String defaultStatus = ImageLoader.getDefaultStatus(this.items[index].getLabelId());
            this.items[index].setText(defaultStatus);
            ImageLoader.saveStatus(defaultStatus, this.items[index].getLabelId());
            Midlet.sout(new StringBuffer().append("set default status: ").append(defaultStatus).toString());
         }
      }

      Midlet.sout("save emo statuses");
      ImageLoader.commit();
   }

   public static void staticClinitSuperClone() {
      CalraRel.classLoaded("dv");
   }

   public static void staticSuperCleaningRoutine() {
      statusIcon = null;
   }
}
