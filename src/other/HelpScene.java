/*
 * Shows the help text in a scrolling box under a banner header. init loads the banner and takes
 * GameState.texts[2] as the text. paintContent stores whether drawScrollText reports more text
 * below, and onKey lets the view scroll down only while that holds. onClose frees the banner
 * again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HelpScene extends GameScreen
{
    static HelpScene instance;

    static Image banner;

    static boolean canScroll;

    static HelpScene getInstance()
    {
        if (instance == null)
        {
            instance = new HelpScene();
        }

        return instance;
    }

    void init()
    {
        GameScreen.loadImages();
        banner = ImageLoader.getImage(171);
        title = GameState.texts[2];
        disableInput();
        this.scrollIndex = 0;
    }

    void paintHeader(Graphics graphics)
    {
        this.baseX = ((byte)(52 + 0));
        // With input disabled, the bounce is pinned at offset 0 and step 3, so the header draws at
        // a fixed height.
        if (!inputEnabled)
        {
            bounceOffset = 0;
            bounceStep = 3;
        }

        graphics.drawImage(tileImage, this.baseX + this.originX + 0, 69 - bounceOffset, 20);
        // The banner is clipped to a 25 by 13 window placed at the bounce step's height.
        graphics.setClip(this.baseX + this.originX, 63 - bounceStep, 25, 13);
        graphics.drawImage(banner, this.baseX + this.originX + 0, 63 - bounceStep, 20);
        this.clipToFrame(graphics);
    }

    void paintContent(Graphics graphics)
    {
        this.paintHeader(graphics);
        this.drawOutline(graphics, 36, 84, 167, 159);
        canScroll = GameState.drawScrollText(graphics, title, 46, 96, 0, 16777215, 0, 155, 140, this.scrollIndex);
    }

    void onKey(int key)
    {
        switch (key)
        {
            case -7:
                // Back with savedSelection 120 sets screenState to 11; any other value swaps the
                // selection instead.
                if (this.savedSelection == 120)
                {
                    GameState.screenState = 11;
                    break;
                }

                this.swapSelection();
                break;
            case 1:
                if (this.scrollIndex > 0)
                {
                    --this.scrollIndex;
                }

                break;
            case 6:
            case 8:
                // canScroll comes from the last paint, so scrolling down stops once the final part
                // of the text is shown.
                if (canScroll)
                {
                    ++this.scrollIndex;
                }

                break;
            default:
                break;
        }

    }

    void onClose()
    {
        title = "";
        banner = null;
        ImageLoader.removeImage(171);
    }
}
