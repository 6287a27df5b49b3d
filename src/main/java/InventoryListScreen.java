/*
 * Shows the task list. Each element of GameCore.dialogues is cast to Task and drawn as its title
 * plus a main or side tag, and the highlighted task's description scrolls in the lower frame. One
 * instance is created lazily and reused. onEnter loads image 29 and sizes the window, drawExtra
 * paints, handleKeyAction moves the cursor and scroll window, and onExit drops the image again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InventoryListScreen extends Screen {
   static InventoryListScreen instance;
   public byte visibleCount;
   public static Image icon;
   public static byte iconWidth;
   public static byte iconHeight;

   static InventoryListScreen getInstance() {
      if (instance == null) {
         instance = new InventoryListScreen();
      }

      return instance;
   }

   private InventoryListScreen() {
      screenId = 3;
   }

   /**
    * Lists every dialogues entry. visibleCount is min(3, slotCount), and cursor -1 means
    * nothing is highlighted.
    */
   void onEnter() {
      itemCount = 4;
      icon = ImageLoader.getImage(29);
      iconWidth = (byte) icon.getWidth();
      iconHeight = (byte) icon.getHeight();
      slotCount = (byte)GameCore.dialogues.size();
      visibleCount = 3;
      if (slotCount < visibleCount) {
         visibleCount = slotCount;
      } else {
         visibleCount = 3;
      }

      cursor = -1;
      scrollPos = 0;
   }

   void drawExtra(Graphics g) {
      drawItemRow(g);
      drawFrame(g, 76, 44, 167, 78);
      drawFrame(g, 76, 126, 167, 77);
      if (slotCount > 0) {
         for(int i = 0; i < visibleCount; ++i) {
            // Row i shows entry i + scrollPos. scrollPos only moves when the cursor leaves the
            // window, so this index stays below slotCount.
            Task task = (Task)GameCore.dialogues.elementAt(i + scrollPos);
            if (cursor == i + scrollPos) {
               g.setColor(0);
               // Rows sit 23 px apart from y 51. The bar and the mirrored icon (transform 2,
               // anchor bottom-left) are placed at the bottom of the highlighted row.
               g.fillRect(93, 51 + 23 * i + 23 - iconHeight - 1, iconWidth - 7, 3);
               g.drawRegion(icon, 0, 0, iconWidth, iconHeight, 2, 91, 51 + 23 * i + 23 - 3, 36);
               GameCore.drawScrollingText(g, task.description, 88, 136, 0, 0, 16777215, 147, 55);
            }

            String label;
            // A positive kind gets the 支线 label; zero or negative gets 主线.
            if (task.kind > 0) {
               label = "（支线）";
            } else {
               label = "（主线）";
            }

            GameCore.drawOutlinedText(g, new StringBuffer().append(task.title).append(label).toString(), 96, 53 + 23 * i, 0, 0, 16777215);
         }
      }

      // The scrollbar appears only when something is highlighted and the list is longer than the
      // three-row window.
      if (cursor >= 0 && slotCount > visibleCount) {
         drawScrollbar(g, 243 - (scrollbarWidth + 4), 59, 48, cursor);
      }

   }

   void handleKeyAction(int keyCode) {
      switch(keyCode) {
      case -7:
         activate();
         break;
      case 1:
         if (cursor > 0) {
            // When the cursor is on the top visible row, the window shifts up one row first, so
            // the cursor stays on screen.
            if (cursor == scrollPos) {
               --scrollPos;
            }

            // Going up from the first entry (or from -1) hands control back through activate
            // instead of wrapping.
            --cursor;
         } else {
            activate();
         }
         break;
      case 6:
         if (cursor < slotCount - 1) {
            ++cursor;
            // scroll once the cursor moves below the last visible row
            if (cursor == scrollPos + visibleCount && slotCount > visibleCount) {
               ++scrollPos;
            }
         } else {
            // Down on the last entry wraps to the top. For example, with 5 tasks and cursor 4,
            // down sets cursor 0 and scrollPos 0.
            cursor = 0;
            scrollPos = 0;
         }
      }

   }

   /**
    * Releases icon 29, which onEnter loads again on the next visit.
    */
   void onExit() {
      icon = null;
      ImageLoader.removeImage(29);
   }
}
