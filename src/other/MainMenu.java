/*
 * A singleton screen showing two images over tiles, an outline box and a scrollable text list from
 * Game.titleNames[0]. init loads images 169 and 170 and resets scrolling, and onClose drops and
 * releases them. Keys 2 or 5 switch to screen 122, keys 1, 6 and 8 scroll, and -7 either sets next
 * screen 11 or swaps the selection.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenu extends GameScreen {

	static MainMenu instance;
	static Image frontImage;
	static Image backImage2;
	static boolean scrollable;

	static MainMenu getInstance() {
		if (instance == null) {
			instance = new MainMenu();
		}
		return instance;
	}

	void init() {
		loadImages();
		frontImage = ImageLoader.getImage(170);
		backImage2 = ImageLoader.getImage(169);
		title = Game.titleNames[0];
		disableInput();
		scrollIndex = 0;
	}

	void drawFront(Graphics g) {
		baseX =39+0;
		if (inputEnabled == false) {
			bounceOffset = 0;
			bounceStep = 3;
		}
		g.drawImage(tileImage, baseX + originX + 0, 69 - bounceOffset, 20);
		g.setClip(baseX + originX, 63 - bounceStep, 25, 13);
		g.drawImage(backImage2, baseX + originX + 0, 63 - bounceStep, 20);

		clipToFrame(g);
		g.drawImage(tileImage, baseX + originX + 29, 69, 20);
		g.drawImage(frontImage, baseX + originX + 29, 63, 20);

	}

	void paintContent(Graphics g) {
		drawFront(g);
		drawOutline(g, 36, 84, 167, 159);
		// drawList's result is kept in scrollable, which gates scrolling down in onKey, so
		// scrollIndex grows only while the last drawn frame reported true.
		scrollable = Game.drawList(g, title, 46, 96, 0, 16777215, 0, 155, 140, scrollIndex);
	}

	void onKey(int keyCode) {
		switch (keyCode) {
		case 2:
		case 5:
			selected = 122;
			Game.switchTo(selected);
			break;
		case 1:
			if (scrollIndex > 0) {
				--scrollIndex;
			}
			break;
		case 6:
		case 8:
			if (scrollable) {
				++scrollIndex;
			}
			break;
		case -7:
			if (savedSelection == 120) {
				Game.nextScreen = 11;
			} else {
				swapSelection();
			}
			break;
		}
	}

	void onClose() {
		title = "";
		backImage2 = null;
		frontImage = null;
		ImageLoader.removeImage(169);
		ImageLoader.removeImage(170);
	}
}
