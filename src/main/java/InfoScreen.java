import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text screen showing GameCore.helpText[0] in a scrolling panel.
 */
public class InfoScreen extends Screen {

	static InfoScreen instance;
	/** label of the second tab */
	static Image titleImage;
	/** label of the first tab */
	static Image bannerImage;
	/** true while more text remains below the panel */
	static boolean scrollable;

	static InfoScreen getInstance() {
		if (instance == null) {
			instance = new InfoScreen();
		}
		return instance;
	}

	void onEnter() {
		Screen.loadImages();
		titleImage = ImageLoader.getImage(0xaa);
		bannerImage = ImageLoader.getImage(0xa9);
		// Only helpText[0] is shown.
		textValue = GameCore.helpText[0];
		// With input disabled, the base handleKey skips the tab bar and routes keys to this
		// screen's handleKeyAction.
		disableInput();
		scrollPos = 0;
	}

	void drawBanner(Graphics g) {
		// A fixed offset of 39, rather than one computed from itemCount; the two tabs sit 29 px
		// apart.
		columnOffset = (byte) (39 + 0);
		if (!active) {
			bounceX = 0;
			bounceY = 3;
		}
		g.drawImage(boxImage, columnOffset + originX + 0, 29 - bounceX, 20);
		g.setClip(columnOffset + originX, 23 - bounceY, 25, 13);
		g.drawImage(bannerImage, columnOffset + originX + 0, 23 - bounceY, 20);
		Screen.clipToPanel(g);
		g.drawImage(boxImage, columnOffset + originX + 29, 29, 20);
		g.drawImage(titleImage, columnOffset + originX + 29, 23, 20);
	}

	void drawExtra(Graphics g) {
		drawBanner(g);
		drawFrame(g, 76, 44, 167, 159);
		// drawPagedText reports whether text remains below, so the down keys stop advancing at
		// the end and the up key stops at 0.
		scrollable = GameCore.drawPagedText(g, textValue, 86, 56, 0, 16777215, 0, 155, 140, scrollPos);
	}

	void handleKeyAction(int key) {
		switch (key) {
		case -7:
			if (prevScreenId == 120) {
				GameCore.gameState = GameCore.STATE_MENU;
			} else {
				swapScreens();
			}
			break;
		case 1:
			if (scrollPos > 0) {
				scrollPos--;
			}
			break;
		case 2:
		case 5:
			screenId = 122;
			GameCore.openScreen(screenId);
			break;
		case 6:
		case 8:
			if (scrollable) {
				scrollPos++;
			}
			break;
		}
	}

	void onExit() {
		textValue = "";
		bannerImage = null;
		titleImage = null;
		ImageLoader.removeImage(0xa9);
		ImageLoader.removeImage(0xaa);
	}

}
