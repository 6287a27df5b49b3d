/*
 * Boots the game. The constructor stores the singleton and display and creates the GameCore canvas
 * once. startApp shows it only while nothing is current, so a resume after pauseApp leaves it as
 * is, and pauseApp forwards hideNotify.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point: owns the display and shows the game canvas.
 */
public final class RPGMIDlet extends MIDlet {
    public static RPGMIDlet instance;
    private static Display display;
    public static GameCore gameScreen;
    public RPGMIDlet() {
        instance = this;
        display = Display.getDisplay(this);
        if (gameScreen == null) {
            gameScreen = new GameCore();
        }
    }

    public void startApp() {
        if (display.getCurrent() == null) {
            display.setCurrent(gameScreen);
            gameScreen.showNotify();
        }
    }

    public void pauseApp() {
        gameScreen.hideNotify();
    }
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
