/*
 * Holds one GameScreen2 and forwards update and paint to it while it is shown. setContent raises
 * both static flags. Each static hide method resumes the script through GameState.resumeScript(0,
 * true) and clears one flag, so painting stops after hideContent while updating stops after either
 * hide.
 */
import javax.microedition.lcdui.Graphics;

public class ContentOverlay
{

    public ContentOverlay()
    {
    }

    public static void hideContent()
    {
        GameState.resumeScript(0, true);
        contentShown = false;
    }

    public static void hideOverlay()
    {
        GameState.resumeScript(0, true);
        overlayReady = false;
    }

    public void setContent(GameScreen2 gamescreen)
    {
        content = gamescreen;
        contentShown = true;
        overlayReady = true;
    }

    public void update()
    {
        if(!contentShown)
            return;
        if(!overlayReady)
        {
            return;
        } else
        {
            content.update();
            return;
        }
    }

    public void paintContent(Graphics g)
    {
        if(!contentShown)
            return;
        else
            content.paint(g);
    }

    private GameScreen2 content;
    static boolean contentShown = false;
    static boolean overlayReady = false;

}
