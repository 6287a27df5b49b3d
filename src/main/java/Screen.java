import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base class for every menu/screen. Screens form a small state machine
 * driven by {@link #screenId}; the drawItemRow method renders the tab bar
 * shared by the top-level menus.
 */
public class Screen implements GameStrings {

	/** false while the tab bar ignores arrow keys */
	public static boolean active = true;
	/** set by lock(); while set, keys go to the screen's own handler */
	public static boolean inputLocked = false;
	/** while set, keys go to the screen's own handler */
	public static boolean busy = false;
	/** while set, keys go to the screen's own handler */
	public static boolean suspended = false;
	/** current screen id (shared by all screens) */
	public static byte screenId;
	/** previous screen id, so cancel can go back to where we came from */
	public static byte prevScreenId;
	public static byte pendingCommand;
	/** screen-local cursor; -1 means none */
	public static byte cursor = -1;
	/** cursor saved when leaving for a submenu */
	public static byte savedCursor;
	/** arrows drawn in the bottom corners */
	public static Image arrowImage;
	public static short scrollbarWidth;
	/** strip of tab labels */
	public static Image tabImage;
	/** background drawn behind each tab */
	public static Image boxImage;
	/** icon sheet used by drawIcon, six icons per row */
	public static Image iconSheet;
	public static Image skillIconSheet;
	public static Image hintImage;
	public static Image digitStrip;
	/** icon drawn beside the score */
	public static Image scoreIcon;
	/** x origin of the tab row */
	public static int originX = 90;
	/** text source for screens that wrap a long string */
	public static String textValue;
	/** bounce direction used to animate the active tab */
	public static boolean bounceUp = true;
	/** bounce offset of the selected tab's background */
	public static byte bounceX = 0;
	/** bounce offset of the selected tab's label */
	public static byte bounceY = 0;
	/** number of tabs this instance draws */
	byte itemCount;
	/** vertical offset into the tab label strip */
	byte labelOffset;
	/** x offset of the tab row */
	byte columnOffset;
	/** number of steps on the scrollbar */
	public static byte slotCount;
	/** text scroll position (in lines) */
	public static byte scrollPos = 0;
	public final int tileRows = 6;
	public final int tileSize = 16;
	public final int tileSlots = 16;
	public final int lineSpacing = 11;
	public final int marginX = 4;
	public final int itemWidth = 20;
	public final int itemHeight = 20;
	/** tab index cached from the current screen id */
	public static byte subIndex;
	/** submenu family cached from the current screen id */
	public static byte groupIndex;
	/** queued focus while a transition is finishing */
	public static byte pendingFocus;
	/** true while a transition is running, blocks the tab bar */
	public static boolean transitioning;

	/** called when this screen is set as the current one */
	void onEnter() {
	}

	/** loads the images shared by the menu screens */
	static void loadImages() {
		// tabImage and digitStrip load only while null, but boxImage and arrowImage are fetched
		// again on every call. releaseImages nulls all four.
		scrollbarWidth = 9;
		if (tabImage == null) {
			tabImage = ImageLoader.getImage(2);
		}
		boxImage = ImageLoader.getImage(3);
		arrowImage = ImageLoader.getImage(5);
		if (digitStrip == null) {
			digitStrip = ImageLoader.getImage(11);
		}
	}

	/** draws the whole screen in back to front order */
	void render(Graphics g) {
		// Order matters, because each later draw paints over the earlier ones; the dialog comes
		// last so it covers the overlay.
		drawBackground(g);
		drawArrows(g);
		clipToPanel(g);
		drawExtra(g);
		// overlay / dialog sit on top of the screen
		if (GameCore.errorShown) {
			GameCore.drawMessage(g);
		}
		if (GameCore.confirmPopup.visible) {
			GameCore.confirmPopup.paint(g);
		}
	}

	/** draws the score at the bottom center */
	void drawScore(Graphics g) {
		g.drawImage(scoreIcon, 135, 217, 33);
		g.setColor(0);
		g.drawString("" + GameCore.money, 160, 221, 33);
	}

	/** subclass override: draws non background content into the clipped panel */
	void drawExtra(Graphics g) {
	}

	/** draws both arrows at the bottom corners */
	void drawArrows(Graphics g) {
		// Each 16x16 clip shows one corner of the same image: BOTTOM|LEFT at x 74 shows its left
		// end, and BOTTOM|RIGHT at x 246 shows its right end.
		g.setClip(74, 204, 16, 16);
		g.drawImage(arrowImage, 74, 220, 36);
		g.setClip(231, 204, 16, 16);
		g.drawImage(arrowImage, 246, 220, 40);
	}

	/** draws the rounded panel background */
	void drawBackground(Graphics g) {
		clipToPanel(g);
		g.setColor(0xf2f1ed);
		g.fillRoundRect(72, 18, 176, 204, 7, 7);
		g.setColor(0);
		g.drawRect(72, 19, 175, 201);
		g.drawRect(73, 18, 173, 203);
	}

	/** draws the tab row, bouncing the selected tab */
	void drawItemRow(Graphics g) {
		int panelX = 0;
		// Ids above 4 shift the label strip by 13; only ids 10 to 19 also move the row by 75.
		if (screenId > 4) {
			labelOffset = 13;
			switch (screenId / 10) {
			case 1:
				panelX = 75;
				break;
			default:
				break;
			}
		}
		// Each tab missing from five adds 13 px, so three tabs give an offset of 26 plus panelX.
		columnOffset = (byte) ((5 - itemCount) * 13 + panelX);
		byte subIndex = (byte) (screenId % 10);
		for (int col = 0; col < itemCount; col++) {
			if (col == subIndex) {
				// One step per frame: bounceX climbs to 3, then bounceY climbs to 3, then bounceX
				// falls to 0, then bounceY falls to 0, and the cycle repeats. While inactive, the
				// tab is held at 0 and 3.
				if (!active) {
					bounceX = 0;
					bounceY = 3;
				} else if (bounceUp) {
					if (bounceX < 3) {
						bounceX++;
					} else if (bounceY >= 3) {
						bounceUp = false;
					} else {
						bounceY++;
					}
				} else if (bounceX > 0) {
					bounceX--;
				} else if (bounceY > 0) {
					bounceY--;
				} else {
					bounceUp = true;
				}
				g.drawImage(boxImage, columnOffset + originX + 29 * col, 29 - bounceX, 20);
				drawClippedImage(g, tabImage, col, originX + 29 * col, 23 - bounceY, 25, 13, 20);
			} else {
				g.drawImage(boxImage, columnOffset + originX + 29 * col, 29, 20);
				drawClippedImage(g, tabImage, col, originX + 29 * col, 23, 25, 13, 20);
			}
		}
	}

	/** fills the panel backdrop then outlines a double rect */
	void drawPanel(Graphics g, int x, int y, int w, int h) {
		// The box is grown by 1 px on each side before filling, so the filled inner area matches
		// drawFrame's inner rect at the original bounds.
		x--;
		y--;
		w += 2;
		h += 2;
		g.setColor(0xdab25a);
		g.fillRect(x + 2, y + 2, w - 4, h - 4);
		g.setColor(0);
		g.drawRect(x, y, w, h);
		g.drawRect(x + 2, y + 2, w - 4, h - 4);
	}

	/** outlines a double rect */
	void drawFrame(Graphics g, int x, int y, int w, int h) {
		g.setColor(0);
		g.drawRect(x, y, w, h);
		g.drawRect(x + 2, y + 2, w - 4, h - 4);
	}

	/** clips and draws one tab label from the strip */
	void drawClippedImage(Graphics g, Image sheet, int index, int x, int y, int w, int h, int anchor) {
		g.setClip(columnOffset + x, y, w, h);
		g.drawImage(sheet, columnOffset + originX + 4 * index, y - labelOffset, anchor);
		clipToPanel(g);
	}

	/** draws a vertical slot rail with the cursor knob positioned at the given step */
	void drawScrollbar(Graphics g, int x, int y, int h, int index) {
		g.setColor(8750469);
		g.fillRect(x + 1, y + 7, 2, h - 7);
		g.setColor(0);
		g.fillTriangle(x + 2, y, x - 5, y + 7, x + 8, y + 7);
		g.fillTriangle(x + 2, y + h, x - 4, y + h - 7, x + 9, y + h - 7);
		// slotCount must be at least 2, or this divides by zero. With h 100 and slotCount 5, step
		// is (100 - 23) / 4 = 19.
		byte step = (byte) ((h - 16 - 7) / (slotCount - 1));
		// The last step is pinned to the bottom so that division rounding cannot leave it short of
		// the rail's end.
		if (index == slotCount - 1) {
			GameCore.fillCircle(g, x + 2, y + h - 5 - 8, 5);
		} else {
			GameCore.fillCircle(g, x + 2, y + 12 + step * index - 1, 5);
		}
	}

	/** draws a tiny framed action button; the selected state is larger and coloured differently */
	void drawButton(Graphics g, int x, int y, boolean selected) {
		if (selected) {
			g.setClip(x, y, 20, 20);
			g.setColor(0xf4e6c0);
			g.fillRect(x, y, 20, 20);
			g.setColor(0x33f033);
			g.drawRect(x, y, 19, 19);
		} else {
			g.setClip(x, y, 18, 18);
			g.setColor(0xf0d18e);
			g.fillRect(x, y, 18, 18);
			g.setColor(0);
			g.drawRect(x, y, 17, 17);
		}
	}

	/** picks one 16x16 icon out of the icon sheet and draws it at x, y */
	void drawIcon(Graphics g, byte index, int x, int y) {
		g.setClip(x, y, 16, 16);
		// Icon index 8 is column 2, row 1, so the sheet is shifted 32 px left and 16 px up under
		// the clip.
		g.drawImage(iconSheet, x - index % 6 * 16, y - index / 6 * 16, 20);
		clipToPanel(g);
	}

	/** screen state machine driven by key events */
	void handleKey(int key) {
		// Key -1000 is ignored entirely.
		if (key == -1000) {
			return;
		}
		// any key dismisses the overlay
		if (GameCore.errorShown) {
			GameCore.errorShown = false;
			return;
		}
		// tab bar navigation only while no flag blocks it
		if (active && screenId < 100 && !(transitioning || inputLocked || busy || suspended)) {
			subIndex = (byte) (screenId % 10);
			groupIndex = (byte) (screenId / 10);
			switch (key) {
			// previous tab
			case 2:
				// onExit runs before openScreen, so the old screen releases its resources before
				// the new one enters.
				onExit();
				if (subIndex > 0) {
					--subIndex;
				} else {
					subIndex = (byte) (itemCount - 1);
				}
				// An id is group * 10 + tab, so 23 is group 2, tab 3; going back from tab 0 wraps
				// to itemCount - 1.
				screenId = (byte) (groupIndex * 10 + subIndex);
				GameCore.openScreen(screenId);
				break;
			case -7:
				// Cancel on a top-level id (0 to 4) leaves the screen family: shared images are
				// released and the timer is reset.
				if (screenId > 4) {
					// inside a submenu, go back
					swapScreens();
					break;
				}
				// top level tab
				onExit();
				releaseImages();
				GameCore.subState = 0;
				break;
			// focus the panel of the selected tab
			case 6:
			case 8:
			case -6:
				// Screens 2 and 40 take focus through a transition with pendingFocus 0 instead of
				// setting the cursor directly.
				if (screenId != 2 && screenId != 40) {
					cursor = 0;
				} else {
					pendingFocus = 0;
					transitioning = true;
				}
				disableInput();
				break;
			// next tab
			case 5:
				onExit();
				if (subIndex < itemCount - 1) {
					++subIndex;
				} else {
					subIndex = 0;
				}
				screenId = (byte) (groupIndex * 10 + subIndex);
				GameCore.openScreen(screenId);
				break;
			default:
				break;
			}
		} else if (screenId == 103 && key == -7) {
			cursor = -1;
			onExit();
			releaseImages();
			GameCore.subState = 0;
		} else {
			// subclass logic
			handleKeyAction(key);
		}
	}

	/** subclass logic hook for the focused panel */
	void handleKeyAction(int key) {
	}

	/** swap back to the previous screen and restore its saved cursor as pending focus */
	void swapScreens() {
		// The ids are swapped rather than copied, so a second swap returns to this screen.
		byte previous = prevScreenId;
		prevScreenId = screenId;
		screenId = previous;
		GameCore.openScreen(screenId);
		disableInput();
		transitioning = true;
		pendingFocus = savedCursor;
		cursor = 0;
		scrollPos = 0;
	}

	/** clears the cursor and blocks the tab bar */
	void deactivate() {
		cursor = -1;
		transitioning = true;
		disableInput();
		scrollPos = 0;
	}

	/** reset state after a transition finishes */
	void activate() {
		pendingFocus = -1;
		transitioning = false;
		cursor = -1;
		enableInput();
		scrollPos = 0;
	}

	/** allow arrow keys again */
	void enableInput() {
		active = true;
	}

	/** block arrow keys */
	void disableInput() {
		// Resetting the bounce here means the selected tab starts from rest when input is enabled
		// again.
		active = false;
		bounceX = 0;
		bounceY = 0;
	}

	/** clip to the opaque page bounds */
	static void clipToPanel(Graphics g) {
		g.setClip(72, 18, 176, 204);
	}

	/** draws a framed rounded panel at the requested bounds */
	static void drawPanelFrame(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
		g.setColor(0xf2f1ed);
		g.fillRoundRect(x, y, w, h, 7, 7);
		g.setColor(0);
		g.drawRect(x + 1, y, w - 3, h - 1);
		g.drawRect(x, y + 1, w - 1, h - 3);
		// The clip is reset to the full 320x240 screen, not to the panel.
		g.setClip(0, 0, 320, 240);
	}

	/** fills a white box with a double border */
	static void fillBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xffffff);
		g.fillRect(x, y, w, h);
		g.setColor(0);
		g.drawRect(x, y, w, h);
		g.drawRect(x + 2, y + 2, w - 4, h - 4);
	}

	/** renders centered on/off sound toggle on the options panel */
	static void drawToggle(Graphics g) {
		clipToPanel(g);
		drawPanelFrame(g, 72, 18, 176, 204);
		if (!GameCore.soundOn) {
			GameCore.drawOutlinedText(g, PauseMenu.menuLabels[2] + "\u5173", 160, 120 - GameCore.lineHeight, 17, 14794359, 3615767);
		} else {
			GameCore.drawOutlinedText(g, PauseMenu.menuLabels[2] + "\u5f00", 160, 120 - GameCore.lineHeight, 17, 14794359, 3615767);
		}
		clipToPanel(g);
	}

	/** sets the input lock flag */
	static void lock() {
		inputLocked = true;
	}

	/** allows input again, clears the lock and marks the transition finished */
	static void unlock() {
		// unlock clears three flags, while lock sets only inputLocked.
		active = true;
		transitioning = false;
		inputLocked = false;
	}

	/** called when leaving the screen family, drops image refs and frees resources */
	void releaseImages() {
		tabImage = null;
		boxImage = null;
		arrowImage = null;
		scoreIcon = null;
		hintImage = null;
		digitStrip = null;
		iconSheet = null;
		ImageLoader.removeImage(0xb2);
		ImageLoader.removeImage(11);
		ImageLoader.removeImage(3);
		ImageLoader.removeImage(0xa4);
		ImageLoader.removeImage(0xa5);
		ImageLoader.removeImage(2);
		ImageLoader.removeImage(5);
		ImageLoader.removeImage(12);
		ImageLoader.removeImage(0xa4);
		ImageLoader.removeImage(0xa5);
	}

	/** called when leaving this screen */
	void onExit() {
	}
}
