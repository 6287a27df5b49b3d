/*
 * Shows a scrollable help page with a two-box header. onEnter loads the header images and the help
 * text, and drawExtra draws them each frame. onExit releases what onEnter loaded. drawExtra stores
 * in hasMore whether text remains below the current page, and the DOWN/FIRE scroll reads that
 * flag.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ActionPanel extends Screen
{
	public ActionPanel()
	{
	super();
	}

	static ActionPanel getInstance()
	{
		if (instance == null)
		{
			instance = new ActionPanel();
		}
		return instance;
	}

	void onEnter() {
		Screen.loadImages();
		InfoScreen.titleImage = ImageLoader.getImage(170);
		InfoScreen.bannerImage = ImageLoader.getImage(169);
		textValue = GameCore.helpText[1];
		disableInput();
		scrollPos = 0;
	}

	void drawPanel(Graphics g)
	{
		// The header starts 39 pixels right of originX. While the panel is inactive, the bounce
		// offsets are held at 0 and 3 so the header stays still.
		columnOffset = (byte)(39+0);
		if (!active)
		{
			bounceX = 0;
			bounceY = 3;
		}
		g.drawImage(boxImage, columnOffset + originX+0, 29, 20);
		// The 25 by 13 clip limits the banner to the first box. clipToPanel then restores the
		// panel clip before the second box is drawn.
		g.setClip(columnOffset + originX, 23-bounceY, 25, 13);
		g.drawImage(InfoScreen.bannerImage, columnOffset + originX+0, 23, 20);
		clipToPanel(g);
		g.drawImage(boxImage, columnOffset + originX+29, 29-bounceX, 20);
		g.drawImage(InfoScreen.titleImage, columnOffset + originX+29, 23-bounceY, 20);
	}

	void drawExtra(Graphics g)
	{
		drawPanel(g);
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
		case Canvas.DOWN:
		case Canvas.FIRE:
			if (hasMore)
			{
				scrollPos++;
			}
			break;
		case Canvas.LEFT:
		case Canvas.RIGHT:
			// LEFT and RIGHT switch to screen 121 instead of scrolling.
			screenId = 121;
			GameCore.openScreen(screenId);
			break;
		// If the screen was opened from screen 120, key -7 sets game state 11. Otherwise it swaps
		// back to the previous screen.
		case -7:
			if (prevScreenId == 120)
			{
				GameCore.gameState = 11;
			}
			else
			{
				swapScreens();
			};
			break;
		}
	}

	void onExit() {
		textValue = "";
		InfoScreen.bannerImage = null;
		InfoScreen.titleImage = null;
		ImageLoader.removeImage(169);
		ImageLoader.removeImage(170);
	}

	static ActionPanel instance;
	static boolean hasMore;
}
