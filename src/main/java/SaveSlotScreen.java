import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Load screen with two save slots.
 */
public class SaveSlotScreen extends Screen {

	static SaveSlotScreen instance;
	/** images drawn inside the slot boxes */
	public static Image[] slotImages = new Image[3];

	static SaveSlotScreen getInstance() {
		if (instance == null) {
			instance = new SaveSlotScreen();
		}
		return instance;
	}

	void onEnter() {
		Screen.loadImages();
		transitioning = true;
		cursor = 0;
		// load the three slot images
		slotImages = new Image[3];
		slotImages[0] = ImageLoader.getImage(ImageLoader.byteIds1[0]);
		slotImages[1] = ImageLoader.getImage(ImageLoader.byteIds1[1]);
		slotImages[2] = ImageLoader.getImage(ImageLoader.byteIds1[2]);
		GameCore.loadRecordData();
	}

	void drawExtra(Graphics g) {
		// prevScreenId 120 means this screen was opened from screen 120 rather than from the pause
		// menu; the title, cancel and confirm all branch on it.
		if (prevScreenId == 120) {
			GameCore.drawOutlinedText(g, "\u9009\u62e9\u6863\u6848", 160, 26, 17, 14794359, 3615767);
		} else {
			GameCore.drawOutlinedText(g, PauseMenu.menuLabels[1], 160, 26, 17, 14794359, 3615767);
		}
		g.setClip(72, 18, 176, 204);
		for (int slot = 0; slot < 2; slot++) {
			if (cursor == slot) {
				drawPanel(g, 76, 54 + 77 * cursor, 167, 72);
			} else {
				drawFrame(g, 76, 54 + 77 * slot, 167, 72);
			}
			int memberCount = GameCore.slotPartySizes[slot];
			for (int member = 0; member < memberCount; member++) {
				// Portrait tiles are 50 px apart: member 0 at x 91, member 1 at 141, member 2 at
				// 191. Each tile gets its own clip, and the panel clip is restored after the loop.
				g.setClip(91 + 50 * member, 62 + 76 * slot, 38, 44);
				g.setColor(16777215);
				g.fillRoundRect(91 + 50 * member, 62 + 76 * slot, 37, 43, 6, 6);
				// Anchor 36 is BOTTOM|LEFT, so the image's bottom edge sits at y 106 + 76 * slot
				// and its left edge 18 px left of the tile.
				g.drawImage(slotImages[member], 91 + 50 * member - 18, 106 + 76 * slot, 36);
				g.setColor(0);
				g.drawRoundRect(91 + 50 * member, 62 + 76 * slot, 37, 43, 6, 6);
			}
			g.setClip(72, 18, 176, 204);
			if (GameCore.slotPartySizes[slot] > 0) {
				GameCore.drawOutlinedText(g, GameCore.slotLabels[slot], 160, 124 + 76 * slot, 33, 0, 16777215);
			} else {
				GameCore.drawOutlinedText(g, GameStrings.titleLabels[1], 160, 82 + 76 * slot, 17, 0, 16777215);
			}
		}
	}

	void handleKeyAction(int key) {
		if (GameCore.confirmPopup.visible) {
			if (GameCore.confirmPopup.handleKey(key) == 1) {
				// The first choice clears state, loads the selected slot and recomputes the three
				// heroes' stats from their levels. From screen 120, the other choice asks for a new
				// game instead.
				if (GameCore.confirmPopup.selectedIndex == 0) {
					GameCore.resetWorld();
					GameCore.instance.loadGame(cursor);
					for (int i = 0; i < 3; i++) {
						GameCore.heroes[i].setLevel(GameCore.heroes[i].level);
					}
				} else if (prevScreenId == 120) {
					GameCore.requestNewGame();
				}
			}
		} else {
			switch (key) {
			// Cancel from screen 120 sets gameState 11 instead of swapping back to the previous
			// screen.
			case -7:
				if (prevScreenId == 120) {
					GameCore.gameState = GameCore.STATE_MENU;
				} else {
					swapScreens();
				}
				break;
			case 1:
				--cursor;
				if (cursor < 0) {
					cursor = 1;
				}
				break;
			case 6:
				++cursor;
				if (cursor >= 2) {
					cursor = 0;
				}
				break;
			case -6:
			case 8:
				if (prevScreenId == 120) {
					if (GameCore.slotPartySizes[cursor] > 0) {
						GameCore.confirmPopup.setContent(null, GameStrings.titleLabels);
					} else {
						GameCore.requestNewGame();
					}
				} else {
					// An occupied slot asks for confirmation first; an empty one is loaded at
					// once, with the same steps as a confirmed dialog.
					if (GameCore.slotPartySizes[cursor] > 0) {
						GameCore.confirmPopup.setContent("\u662f\u5426\u653e\u5f03\u5f53\u524d\u6e38\u620f", GameStrings.yesNoLabels);
					} else {
						GameCore.resetWorld();
						GameCore.instance.loadGame(cursor);
						for (int i = 0; i < 3; i++) {
							GameCore.heroes[i].setLevel(GameCore.heroes[i].level);
						}
					}
				}
				break;
			}
		}
	}

	void onExit() {
		// The static references are cleared as well as released, so the class keeps no hold on the
		// images after exit.
		slotImages[0] = null;
		slotImages[1] = null;
		slotImages[2] = null;
		ImageLoader.removeImage(ImageLoader.byteIds1[0]);
		ImageLoader.removeImage(ImageLoader.byteIds1[1]);
		ImageLoader.removeImage(ImageLoader.byteIds1[2]);
	}

}
