/*
 * Shows two save slots with party portraits, moves a cursor between them and writes the game to
 * the chosen slot, asking first before overwriting an occupied one. onEnter() loads the portraits
 * and slot records that drawExtra() and the keys read, and onExit() releases the portraits.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SavePage extends Screen
{
  static SavePage getInstance()
  {
    if (instance == null) {
      instance = new SavePage();
    }
    return instance;
  }

  void onEnter()
  {
    loadImages();

    portraits = new Image[3];

    portraits[0] = ImageLoader.getImage(ImageLoader.byteIds1[0]);
    portraits[1] = ImageLoader.getImage(ImageLoader.byteIds1[1]);
    portraits[2] = ImageLoader.getImage(ImageLoader.byteIds1[2]);

    // Refreshes GameCore.slotPartySizes and slotLabels, which drawing and the overwrite check
    // read.
    GameCore.loadRecordData();
    this.cursor = 0;
  }

  void drawExtra(Graphics g) {
    GameCore.drawOutlinedText(g, PauseMenu.menuLabels[0], 160, 26, 17, 14794359, 3615767);

    g.setClip(72, 18, 176, 204);

    for (int i = 0; i < 2; i++) {
      // The selected slot is drawn as a filled panel and the other as a plain frame.
      if (this.cursor == i) drawPanel(g, 76, 54 + 77 * this.cursor, 167, 72);
      else drawFrame(g, 76, 54 + 77 * i, 167, 72);

      for (int j = 0; j < GameCore.slotPartySizes[i]; j++) {
        // Each party member gets a white rounded card 50 pixels apart, and the portrait is clipped
        // to that card.
        g.setClip(91 + 50 * j, 62 + 76 * i, 38, 44);

        g.setColor(16777215);
        g.fillRoundRect(91 + 50 * j, 62 + 76 * i, 37, 43, 6, 6);

        g.drawImage(portraits[j], 91 + 50 * j - 18, 106 + 76 * i, 36);

        g.setColor(0);
        g.drawRoundRect(91 + 50 * j, 62 + 76 * i, 37, 43, 6, 6);
      }

      g.setClip(72, 18, 176, 204);
      // Party size 0 marks an empty slot, which shows fixed placeholder text instead of its label.
      if (GameCore.slotPartySizes[i] > 0)
        GameCore.drawOutlinedText(g, GameCore.slotLabels[i], 100, 124 + 76 * i, 36, 0, 16777215);
      else
        GameCore.drawOutlinedText(g, "初涉江湖", 160, 82 + 76 * i, 17, 0, 16777215);
    }
  }

  void handleKeyAction(int key) {
    if (GameCore.confirmPopup.visible) {
      // While the overwrite prompt is open it takes every key, and only a confirmed first choice
      // (index 0) saves.
      if (GameCore.confirmPopup.handleKey(key) == 1)
      {
        if (GameCore.confirmPopup.selectedIndex == 0) {
          boolean saved = GameCore.instance.saveGame(this.cursor);
          if (saved) {
            // The save time is written only after a successful save, while records are reloaded
            // either way so the slot display updates.
            GameCore.instance.saveTime(this.cursor);
          }

          GameCore.loadRecordData();

          GameCore.showMessage(saved ? "保存成功" : "保存失败");
        }
      }
    } else
      switch (key) {
      case -6:
      case 8:
        // An occupied slot asks before saving; an empty one is saved at once.
        if (GameCore.slotPartySizes[this.cursor] > 0) {
          GameCore.confirmPopup.setContent("是否覆盖当前进度", GameStrings.yesNoLabels);
        }
        else
        {
          boolean saved = GameCore.instance.saveGame(this.cursor);
          if (saved) {
            GameCore.instance.saveTime(this.cursor);
          }

          GameCore.loadRecordData();

          GameCore.showMessage(saved ? "保存成功" : "保存失败");
        }

        break;
      case -7:
        swapScreens();
        break;
      case 1:
        // Up and down wrap between the two slots.
        this.cursor = (byte)(this.cursor - 1);
        if (this.cursor < 0) this.cursor = 1;
        break;
      case 6:
        this.cursor = (byte)(this.cursor + 1);
        if (this.cursor >= 2) this.cursor = 0;
        break;
      }
  }

  void onExit()
  {
	  portraits = null;

	  ImageLoader.removeImage(ImageLoader.byteIds1[0]);
	  ImageLoader.removeImage(ImageLoader.byteIds1[1]);
	  ImageLoader.removeImage(ImageLoader.byteIds1[2]);
  }

  static SavePage instance;
  public static Image[] portraits = new Image[3];
}
