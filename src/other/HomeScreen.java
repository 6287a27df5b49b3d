/*
 * Singleton home screen that shows two fixed item icons over a scrollable text box holding
 * GameState.texts[1]. init loads the shared images plus two of its own and disables input, so
 * GameScreen.handleKey passes every key to onKey. onKey scrolls the text, moves the selection to
 * 121, or on key -7 either asks for screen 11 or swaps selections. onClose drops its own two
 * images.
 */
import javax.microedition.lcdui.Graphics;

public class HomeScreen extends GameScreen {
    static HomeScreen instance;
    /**
     * Result of the last drawTextBox call; onKey scrolls down only while it is true.
     */
    static boolean listEnd;

    static HomeScreen getInstance() {
        if (instance == null) {
            instance = new HomeScreen();
        }
        return instance;
    }

    void init() {
        GameScreen.loadImages();
        MainMenu.frontImage = ImageLoader.getImage(170);
        MainMenu.backImage2 = ImageLoader.getImage(169);
        title = GameState.texts[1];
        disableInput();
        scrollIndex = 0;
    }

    void paintHeader(Graphics g) {
        // With input disabled the bounce never advances, so both icons stay in the rest pose, with
        // bounceOffset 0 and bounceStep 3.
        baseX = (byte) (39 + 0);
        if (!inputEnabled) {
            bounceOffset = 0;
            bounceStep = 3;
        }
        g.drawImage(tileImage, baseX + originX + 0, 69, 20);
        // Only the back image is clipped to a 25x13 window; clipToFrame then restores the frame
        // before the front icon, 29 pixels to the right.
        g.setClip(baseX + originX, 63 - bounceStep, 25, 13);
        g.drawImage(MainMenu.backImage2, baseX + originX + 0, 63, 20);

        clipToFrame(g);
        g.drawImage(tileImage, baseX + originX + 29, 69 - bounceOffset, 20);
        g.drawImage(MainMenu.frontImage, baseX + originX + 29, 63 - bounceStep, 20);
    }

    void paintContent(Graphics g) {
        paintHeader(g);
        drawOutline(g, 36, 84, 167, 159);
        listEnd = GameState.drawTextBox(g, title, 46, 96, 0, 0xffffff, 0, 155, 140, scrollIndex);
    }

    void onKey(int key) {
        switch (key) {
            case -7:
                // Key -7 with savedSelection 120 requests screen 11 and does not swap.
                if (savedSelection == 120) {
                    GameState.nextScreen = 11;
                    return;
                } else {
                    swapSelection();
                    return;
                }
            case 1:
                if (scrollIndex > 0) {
                    scrollIndex -= 1;
                    return;
                }
                return;
            case 2:
            case 5:
                selected = 121;
                GameState.onSelectionChanged(selected);
                return;
            case 6:
            case 8:
                if (listEnd) {
                    scrollIndex += 1;
                    return;
                }
                return;
            default:
                return;
        }
    }

    void onClose() {
        // Clears the title and MainMenu's two image references, and removes the same loader
        // entries that init loaded.
        title = "";
        MainMenu.backImage2 = null;
        MainMenu.frontImage = null;
        ImageLoader.removeImage(169);
        ImageLoader.removeImage(170);
    }
}
