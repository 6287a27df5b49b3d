import javax.microedition.lcdui.Graphics;

/**
 * Menu screen 103: save progress, read progress, sound toggle, game help
 * and return to the main menu.
 */
public class PauseMenu extends Screen {

	static PauseMenu instance;
	/** menu labels: save progress, read progress, sound, game help, main menu */
	static final String[] menuLabels = new String[] {
		"\u4fdd\u5b58\u8fdb\u5ea6", "\u8bfb\u53d6\u8fdb\u5ea6", "\u58f0\u97f3\uff1a", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355"
	};

	/**
	 * Single shared instance, created on first use; the constructor is private, so every caller
	 * gets this object.
	 */
	static PauseMenu getInstance() {
		if (instance == null) {
			instance = new PauseMenu();
		}
		return instance;
	}

	private PauseMenu() {
		itemCount = 2;
		screenId = 103;
	}

	void onEnter() {
		Screen.loadImages();
		cursor = 0;
	}

	void drawExtra(Graphics g) {
		// Rows start at y 62 and step by lineHeight + 4, so with lineHeight 12 the five rows sit
		// at 62, 78, 94, 110 and 126. Anchor 17 is HCENTER|TOP, so x 160 centres each label.
		for (int i = 0; i < 5; i++) {
			clipToPanel(g);
			if (cursor == i) {
				// The sound row appends a suffix chosen by soundOn, so its text follows the flag
				// without changing menuLabels.
				if (i == 2) {
					// highlighted sound toggle row
					if (!GameCore.soundOn) {
						GameCore.drawOutlinedText(g, menuLabels[2] + "\u5173", 160, 62 + (GameCore.lineHeight + 4) * i, 17, 8511936, 1521452);
					} else {
						GameCore.drawOutlinedText(g, menuLabels[2] + "\u5f00", 160, 62 + (GameCore.lineHeight + 4) * i, 17, 8511936, 1521452);
					}
				} else {
					GameCore.drawOutlinedText(g, menuLabels[i], 160, 62 + (GameCore.lineHeight + 4) * i, 17, 8511936, 1521452);
				}
			} else if (i == 2) {
				// regular sound toggle row
				if (!GameCore.soundOn) {
					GameCore.drawOutlinedText(g, menuLabels[2] + "\u5173", 160, 62 + (GameCore.lineHeight + 4) * i, 17, 14794359, 3615767);
				} else {
					GameCore.drawOutlinedText(g, menuLabels[2] + "\u5f00", 160, 62 + (GameCore.lineHeight + 4) * i, 17, 14794359, 3615767);
				}
			} else {
				GameCore.drawOutlinedText(g, menuLabels[i], 160, 62 + (GameCore.lineHeight + 4) * i, 17, 14794359, 3615767);
			}
			clipToPanel(g);
		}
	}

	void handleKeyAction(int key) {
		if (GameCore.confirmPopup.visible) {
			// Only a finished dialog (handleKey returns 1) whose first choice was taken (result 0)
			// leaves for the main menu; any other answer just closes it.
			if (GameCore.confirmPopup.handleKey(key) == 1 && GameCore.confirmPopup.selectedIndex == 0) {
				// return to the main menu confirmed
				GameCore.resetWorld();
				GameCore.menuIndex = 0;
				GameCore.instance.showMainMenu();
			}
		} else {
			switch (key) {
			// Up and down wrap between row 0 and row 4.
			case 1:
				if (cursor > 0) {
					cursor--;
				} else {
					cursor = 4;
				}
				break;
			case 6:
				if (cursor < 4) {
					cursor++;
				} else {
					cursor = 0;
				}
				break;
			case -6:
			case 8:
				switch (cursor) {
				case 0:		// save progress
					// savedCursor and prevScreenId let the target screen's swapScreens come back
					// here with this row queued as pending focus.
					savedCursor = cursor;
					prevScreenId = 103;
					screenId = 102;
					GameCore.openScreen(screenId);
					break;
				case 1:		// read progress
					savedCursor = cursor;
					prevScreenId = 103;
					screenId = 101;
					GameCore.openScreen(screenId);
					break;
				case 2:		// sound on/off
					// playDefaultMusic runs after the flag flips; stopMusic is called only when
					// sound was just turned off.
					GameCore.soundOn = !GameCore.soundOn;
					GameCore.playDefaultMusic();
					if (!GameCore.soundOn) {
						GameCore.stopMusic();
					}
					break;
				case 3:		// game help
					savedCursor = cursor;
					prevScreenId = 103;
					screenId = 121;
					GameCore.openScreen(screenId);
					break;
				case 4:		// return to main menu (confirm)
					GameCore.confirmPopup.setContent("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355", GameStrings.yesNoLabels);
					break;
				}
				break;
			}
		}
	}

	void onExit() {
	}

}
