/*
 * Shows a scrollable help page under a single header image. onEnter loads the image and the help
 * text, and onExit releases them. drawExtra sets hasMore on every frame, and handleKeyAction uses
 * it to block scrolling past the end.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class InfoScreen2 extends Screen
{
	public InfoScreen2()
	{
		super();
	}

	static InfoScreen2 getInstance()
	{
		if (instance == null)
		{
			instance = new InfoScreen2();
		}
		return instance;
	}

	void onEnter() {
		Screen.loadImages();
		headerImage = ImageLoader.getImage(171);
		textValue = GameCore.helpText[2];
		disableInput();
		scrollPos = 0;
	}

	void drawHeader(Graphics g)
	{
		// The offset of 52 places this single header 13 pixels further right than ActionPanel's
		// first box.
		columnOffset = (byte)(39+0+13);
		if (!active)
		{
			bounceX = 0;
			bounceY = 3;
		}
		g.drawImage(boxImage,columnOffset + originX+0,29-bounceX,20);
		g.setClip(columnOffset + originX, 23-bounceY, 25, 13);
		g.drawImage(headerImage,columnOffset + originX+0,23-bounceY,20);
		clipToPanel(g);
	}

	void drawExtra(Graphics g)
	{
		drawHeader(g);
		drawFrame(g, 76,44,167,159);
		hasMore = GameCore.drawPagedText(g,textValue,86,56, 0,16777215,0,155,140,scrollPos);
	}

	void handleKeyAction(int keyCode)
	{
		switch (keyCode)
		{
		case Canvas.UP:
			if (scrollPos > 0)
			{
				scrollPos--;
			}
			break;
		case Canvas.FIRE:
		case Canvas.DOWN:
			if (hasMore)
			{
				scrollPos++;
			}
			break;
		// If the previous screen id is 120, key -7 returns to the menu state. Otherwise it swaps
		// back.
		case -7:
			if (prevScreenId == 120)
			{
				GameCore.gameState = GameCore.STATE_MENU;
			}
			else
			{
			 	swapScreens();
			 }
			break;
		}
	}

	void onExit() {
		textValue = "";
		headerImage = null;
		ImageLoader.removeImage(171);
	}

	static InfoScreen2 instance;
	static Image headerImage;
	static boolean hasMore;
}
