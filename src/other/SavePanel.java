/*
 * Runs the save screen as a lazily created single instance with two slots. init loads three
 * thumbnail images and the save summaries and highlights slot 0. paintContent draws each slot with
 * one thumbnail card per saved member, or a placeholder label when it is empty. onKey moves the
 * highlight with wrap-around, saves straight into an empty slot and asks before overwriting a used
 * one, then reloads the summaries. onClose drops the thumbnails and their loader images.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SavePanel extends GameScreen {
   static SavePanel instance;
   /**
    * Indexed by member position within a slot, so a slot can show at most three; onClose nulls it
    * and init rebuilds it.
    */
   public static Image[] thumbnails = new Image[3];

   static SavePanel getInstance() {
      if (instance == null) {
         instance = new SavePanel();
      }

      return instance;
   }

   void init() {
      GameScreen.loadImages();
      thumbnails = new Image[3];
      thumbnails[0] = ImageLoader.getImage(ImageLoader.byteIds1[0]);
      thumbnails[1] = ImageLoader.getImage(ImageLoader.byteIds1[1]);
      thumbnails[2] = ImageLoader.getImage(ImageLoader.byteIds1[2]);
      GameState.loadSaveInfo();
      // state is the highlighted slot, 0 or 1.
      this.state = 0;
   }

   void paintContent(Graphics g) {
      GameState.drawText(g, Labels.titles[0], 120, 66, 17, 14794359, 3615767);
      g.setClip(32, 58, 176, 204);

      // Boxes step down 77 pixels per slot while cards and labels step 76: slot 1's box starts at
      // y 171.
      for(int i = 0; i < 2; ++i) {
         if (this.state == i) {
            this.drawBox(g, 36, 94 + 77 * this.state, 167, 72);
         } else {
            this.drawOutline(g, 36, 94 + 77 * i, 167, 72);
         }

         for(int j = 0; j < GameState.saveMemberCounts[i]; ++j) {
            // Clips to a 38x44 card per member, 50 pixels apart: member 2 of slot 0 starts at x
            // 151, y 102.
            g.setClip(51 + 50 * j, 102 + 76 * i, 38, 44);
            g.setColor(16777215);
            g.fillRoundRect(51 + 50 * j, 102 + 76 * i, 37, 43, 6, 6);
            // Anchor 36 is BOTTOM|LEFT, so the image rises from y 146, the card's lower edge,
            // starting 18 pixels left of the card.
            g.drawImage(thumbnails[j], 51 + 50 * j - 18, 146 + 76 * i, 36);
            g.setColor(0);
            g.drawRoundRect(51 + 50 * j, 102 + 76 * i, 37, 43, 6, 6);
         }

         // Restores the panel clip that the per-card clips narrowed.
         g.setClip(32, 58, 176, 204);
         if (GameState.saveMemberCounts[i] > 0) {
            GameState.drawText(g, GameState.saveLabels[i], 60, 164 + 76 * i, 36, 0, 16777215);
         } else {
            GameState.drawText(g, "初涉江湖", 120, 122 + 76 * i, 17, 0, 16777215);
         }
      }

   }

   void onKey(int key) {
      if (GameState.confirmDialog.visible) {
         // Only when handleKey returns 1 and choice is 0 is the slot written; every other key goes
         // to the dialog alone.
         if (GameState.confirmDialog.handleKey(key) == 1 && GameState.confirmDialog.choice == 0) {
            // The same three calls, in the same order, as the direct save on an empty slot below.
            GameState.saveManager.writeSlot(this.state);
            GameState.saveManager.updateSlot(this.state);
            GameState.loadSaveInfo();
            GameState.showMessage("保存成功");
         }
      } else {
         switch(key) {
         // -7 leaves the screen, -6 and 8 save, 1 and 6 move the highlight between the two slots
         // with wrap-around.
         case -7:
            this.exitScreen();
            break;
         case -6:
         case 8:
            // A slot with members needs confirmation; the write then happens in the dialog branch
            // above.
            if (GameState.saveMemberCounts[this.state] > 0) {
               GameState.confirmDialog.show("是否覆盖当前进度", ButtonIds.yesNo);
            } else {
               GameState.saveManager.writeSlot(this.state);
               GameState.saveManager.updateSlot(this.state);
               GameState.loadSaveInfo();
               GameState.showMessage("保存成功");
            }
            break;
         case 1:
            --this.state;
            if (this.state < 0) {
               this.state = 1;
            }
            break;
         case 6:
            ++this.state;
            if (this.state >= 2) {
               this.state = 0;
            }
         }
      }

   }

   /**
    * thumbnails becomes null here, so init must run again before the next paint.
    */
   void onClose() {
      thumbnails = null;
      ImageLoader.removeImage(ImageLoader.byteIds1[0]);
      ImageLoader.removeImage(ImageLoader.byteIds1[1]);
      ImageLoader.removeImage(ImageLoader.byteIds1[2]);
   }
}
