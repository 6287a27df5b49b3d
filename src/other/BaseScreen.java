/*
 * Shared base for the framed menu screens of a 240x320 MIDP game. It holds the screen state in
 * static fields: the page and cursor, input and dialog locks, the card bounce and the loaded
 * images. loadImages must run before paint, because paintFrame, paintArrows and paintCards draw
 * those images without null checks. paint draws the frame and arrows, restores the panel clip,
 * calls the overlay hook, then draws the HUD and world map when their flags are set. handleKey
 * moves the cursor through currentPage and sets flags that resetState, cancel and resume clear
 * later. The empty hooks onEnter, paintOverlay, handleOtherKey and onExit do nothing here.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BaseScreen implements GameTexts {
    public static boolean inputEnabled = true;

    public static boolean paused = false;
    public static boolean actionLocked = false;

    public static boolean dialogOpen = false;
    /**
     * Encodes row times ten plus column: page 12 is row 1, column 2. Pages of 100 and above turn
     * off cursor movement in handleKey, and page 103 accepts only the back key.
     */
    public static byte currentPage;
    public static byte storedPage;
    public static byte tempSlot;
    /**
     * -1 means no action is pending; the confirm keys and swapSelection set it to 0.
     */
    public static byte pendingAction = -1;
    public static byte savedSlot;

    public static Image arrowImage;
    public static Image frameImage;
    public static short frameBorderW;
    public static short frameBorderH;

    public static Image tileImage;
    public static short tileW;
    public static short tileH;
    public static Image centerImage;
    public static Image sideImage;
    public static short sideH;
    public static Image flashImage;
    /**
     * Frame index 0 to 3 into the four 24-pixel-wide frames of flashImage; drawSelector advances
     * it.
     */
    public static byte flashFrame = 0;
    public static short sideW;
    public static Image cardImage;
    public static Image cardBack;
    public static Image iconSheet;
    public static Image spareImage;
    public static Image titleImage;

    public static Image scoreIcon;
    public static Image extraImage;

    public static int cardOriginX = 50;
    public static String title;

    /**
     * bounceOffset lifts the selected card's back and bounceHeight lifts its face. Both move
     * between 0 and 3 pixels, and bouncingUp sets the direction.
     */
    public static boolean bouncingUp = true;
    public static byte bounceOffset = 0;
    public static byte bounceHeight = 0;

    byte cardCount;
    byte labelOffset;
    byte cardX;

    public static byte slotCount;
    public static byte scrollPos = 0;

    public final int cellsPerRow = 12;
    public final int cellHeight = 16;
    public final int cellWidth = 16;
    public final int labelWidth = 11;
    public final int padding = 4;
    public final int gapX = 20;
    public final int gapY = 20;

    public static byte cursorCol;
    public static byte cursorRow;

    public static byte savedPage;

    public static boolean pendingReset;

    void onEnter() {
    }

    /**
     * centerImage, cardImage and titleImage are loaded only when null, so they survive repeated
     * calls. The other images are reloaded on every call. sideW is fixed at 9 rather than read
     * from the image.
     */
    static void loadImages() {
        frameImage = ResourceLoader.loadImage(0);
        frameBorderW = (short) frameImage.getWidth();
        frameBorderH = (short) frameImage.getHeight();
        tileImage = ResourceLoader.loadImage(4);
        tileW = (short) tileImage.getWidth();
        tileH = (short) tileImage.getHeight();
        if (centerImage == null) {
            centerImage = ResourceLoader.loadImage(1);
        }
        sideImage = ResourceLoader.loadImage(6);
        sideH = (short) sideImage.getHeight();
        sideW = 9;
        if (cardImage == null) {
            cardImage = ResourceLoader.loadImage(2);
        }
        cardBack = ResourceLoader.loadImage(3);
        arrowImage = ResourceLoader.loadImage(5);
        if (titleImage == null) {
            titleImage = ResourceLoader.loadImage(11);
        }
    }

    void paint(Graphics screen) {
        paintFrame(screen);
        paintArrows(screen);
        // paintArrows leaves a 16x16 clip behind, so the panel clip must be restored before the
        // overlay draws.
        clipToPanel(screen);
        paintOverlay(screen);
        if (GameCore.redrawFlag) {
            GameCore.drawHud(screen);
        }
        if (GameCore.worldMap.actionQueued) {
            GameCore.worldMap.paint(screen);
        }
    }

    void paintScore(Graphics screen) {
        // Anchor 33 is BOTTOM|HCENTER: the icon is centred on x 95 and the score on x 120.
        screen.drawImage(scoreIcon, 95, 257, 33);
        screen.setColor(0);
        screen.drawString("" + GameCore.score, 120, 261, 33);
    }

    void paintOverlay(Graphics screen) {
    }

    void paintArrows(Graphics screen) {
        // Each arrow gets its own 16x16 clip. The left one uses BOTTOM|LEFT at x 34 and the right
        // one BOTTOM|RIGHT at x 206, so both sit inside the panel's 2-pixel side borders.
        screen.setClip(34, 244, 16, 16);
        screen.drawImage(arrowImage, 34, 260, 36);
        screen.setClip(191, 244, 16, 16);
        screen.drawImage(arrowImage, 206, 260, 40);
    }

    void paintFrame(Graphics screen) {
        clipToPanel(screen);
        // Two fills cover the panel body and the strip between the top corners, leaving the
        // corners for frameImage.
        screen.setColor(0xF2F1ED);
        screen.fillRect(32, frameBorderH + 58, 176, 204 - frameBorderH);
        screen.fillRect(frameBorderW + 32, 58, 176 - frameBorderW * 2, frameBorderH);
        screen.setColor(0);
        screen.fillRect(frameBorderW + 32, 58, 176 - frameBorderW * 2, 2);
        screen.fillRect(32, frameBorderH + 58, 2, 204 - frameBorderH);
        screen.fillRect(206, frameBorderH + 58, 2, 204 - frameBorderH);
        screen.fillRect(32, 260, 176, 2);
        screen.drawImage(frameImage, 32, 58, 0);
        // Transform 2 is the horizontal mirror: with anchor TOP|RIGHT at x 208, the same corner
        // image closes the top-right edge.
        screen.drawRegion(frameImage, 0, 0, frameBorderW, frameBorderH, 2, 208, 58, 24);
        // (120, 160) is the centre of the panel clip: 32 + 176/2 and 58 + 204/2.
        screen.drawImage(centerImage, 120, 160, 3);
    }

    void paintCards(Graphics screen) {
        int offset = 0;
        labelOffset = 0;
        // Pages above 4 raise the card strip by 13 pixels, so drawCard shows its second row. Pages
        // 10 to 19 also shift the row right by 75.
        if (currentPage > 4) {
            labelOffset = 13;
            switch (currentPage / 10) {
                default:
                    break;
                case 1:
                    offset = 75;
                    break;
            }
        }
        // Each missing card out of five adds 13 pixels to centre the row. Page 12 with three cards
        // gives cardX = 75 + 2 * 13 = 101, and card 2 is selected.
        cardX = (byte) (offset + (5 - cardCount) * 13);
        byte selected = (byte) (currentPage % 10);
        for (int index = 0; index < cardCount; index++) {
            if (index == selected) {
                // the selected card bobs up and down while input is enabled
                if (!inputEnabled) {
                    bounceOffset = 0;
                    bounceHeight = 3;
                } else if (bouncingUp) {
                    if (bounceOffset >= 3) {
                        if (bounceHeight >= 3) {
                            bouncingUp = false;
                        } else {
                            bounceHeight++;
                        }
                    } else {
                        bounceOffset++;
                    }
                } else if (bounceOffset <= 0) {
                    if (bounceHeight <= 0) {
                        bouncingUp = true;
                    } else {
                        bounceHeight--;
                    }
                } else {
                    bounceOffset--;
                }
                screen.drawImage(cardBack, cardX + cardOriginX + 29 * (index) - 0, 69 - bounceOffset, 20);
                drawCard(screen, cardImage, index, cardOriginX + 29 * (index) - 0, 63 - bounceHeight, 25, 13, 20);
            } else {
                screen.drawImage(cardBack, cardX + cardOriginX + 29 * (index) - 0, 69, 20);
                drawCard(screen, cardImage, index, cardOriginX + 29 * (index) - 0, 63, 25, 13, 20);
            }
        }
    }

    /**
     * The box grows by one pixel on every side. The gold fill sits inside the inner of two
     * outlines.
     */
    void drawFramedBox(Graphics screen, int x, int y, int w, int h) {
        x--;
        y--;
        w += 2;
        h += 2;
        screen.setColor(0xDAB25A);
        screen.fillRect(x + 2, y + 2, w - 4, h - 4);
        screen.setColor(0);
        screen.drawRect(x, y, w, h);
        screen.drawRect(x + 2, y + 2, w - 4, h - 4);
        // Corner tiles use TOP|LEFT as is, mirror 2 at TOP|RIGHT, transform 1 (mirror rotated 180)
        // at BOTTOM|LEFT and rotation 3 at BOTTOM|RIGHT. The offsets of w+1 and h+1 put them on
        // the outer edge of a drawRect that spans w+1 pixels.
        screen.drawImage(
                tileImage,
                x,
                y,
                0);
        screen.drawRegion(
                tileImage,
                0, 0,
                tileW, tileH,
                2,
                x + w + 1, y,
                24);
        screen.drawRegion(
                tileImage,
                0, 0,
                tileW, tileH,
                1,
                x, y + h + 1,
                36);
        screen.drawRegion(
                tileImage,
                0, 0,
                tileW, tileH,
                3,
                x + w + 1, y + h + 1,
                40);
    }

    /**
     * Same outline and corner tiles as drawFramedBox, but with no growth and no fill, so the area
     * underneath shows through.
     */
    void drawFrameOutline(Graphics screen, int x, int y, int w, int h) {
        screen.setColor(0);
        screen.drawRect(x, y, w, h);
        screen.drawRect(x + 2, y + 2, w - 4, h - 4);
        screen.drawImage(
                tileImage,
                x,
                y,
                0);
        screen.drawRegion(
                tileImage,
                0, 0,
                tileW, tileH,
                2,
                x + w + 1, y,
                24);
        screen.drawRegion(
                tileImage,
                0, 0,
                tileW, tileH,
                1,
                x, y + h + 1,
                36);
        screen.drawRegion(
                tileImage,
                0, 0,
                tileW, tileH,
                3,
                x + w + 1, y + h + 1,
                40);
    }

    void drawCard(Graphics screen, Image image, int index, int offsetX, int y, int w, int h, int anchor) {
        // The clip moves 29 pixels per index but the image only 4, so card i shows the window that
        // starts 25*i pixels into the strip. With w 25, the strip holds the cards side by side,
        // and labelOffset picks their 13-pixel row.
        screen.setClip(cardX + offsetX, y, w, h);
        screen.drawImage(image,
                cardX + cardOriginX + 4 * (index),
                y - labelOffset,
                anchor);
        // drawCard leaves the panel clip in place, which paintCards relies on between cards.
        clipToPanel(screen);
    }

    void drawSlider(Graphics screen, int x, int y, int height, int index) {
        screen.setColor(0);
        screen.drawRect(x, y + 3, sideW - 1, height - 6);
        screen.drawRect(x + 2, y + sideH - 3, sideW - 5, height - sideH);
        screen.drawImage(sideImage, x, y, 20);
        screen.drawRegion(sideImage,
                0, 0,
                sideW,
                sideH,
                1,
                x, y + height,
                36);
        // The track between the two end caps is split into slotCount - 1 steps. Height 100, sideH
        // 10 and five slots give (100 - 20 - 7) / 4 = 18 pixels per step.
        byte gap = (byte) ((height - sideH * 2 - 7) / (slotCount - 1));
        screen.setColor(0x858585);
        // The last slot is pinned to the bottom cap, so the rounding in gap cannot leave it short
        // of the end.
        if (index == slotCount - 1) {
            screen.fillRect(x + 3, y + height - sideH - 8, 3, 9);
        } else {
            screen.fillRect(x + 3, y + sideH + gap * index - 1, 3, 9);
        }
    }

    void drawSelector(Graphics screen, int x, int y, boolean selected) {
        if (selected) {
            screen.setClip(x, y, 20, 20);
            screen.setColor(0xF4E6C0);
            screen.fillRect(x, y, 20, 20);
            screen.setColor(0);
            screen.drawRect(x, y, 19, 19);
            // The 24x28 clip shows one flash frame. Shifting the image left by 24 * flashFrame
            // steps through the four frames on successive paints of a selected cell.
            screen.setClip(x - 3, y - 5, 24, 28);
            screen.drawImage(flashImage, x - flashFrame % 4 * 24 - 3, y - 2, 20);
            clipToPanel(screen);
            flashFrame++;
            if (flashFrame == 4) {
                flashFrame = 0;
            }
        } else {
            screen.setClip(x, y, 18, 18);
            screen.setColor(0xF0D18E);
            screen.fillRect(x, y, 18, 18);
            screen.setColor(0);
            screen.drawRect(x, y, 17, 17);
        }
    }

    void drawIcon(Graphics screen, byte iconIndex, int x, int y) {
        screen.setClip(x, y, 16, 16);
        // The sheet has 12 icons of 16x16 per row. Icon 14 is column 2, row 1, so the sheet is
        // drawn at x - 32, y - 16.
        screen.drawImage(iconSheet,
                x - iconIndex % 12 * 16,
                y - iconIndex / 12 * 16,
                20);
        clipToPanel(screen);
    }

    void handleKey(int key) {
        // -1000 is dropped at once. While the HUD is shown, the next key only dismisses it.
        if (key == -1000) {
            return;
        }
        if (GameCore.redrawFlag) {
            GameCore.redrawFlag = false;
            return;
        }
        if ((inputEnabled && currentPage < 100) && !pendingReset && !paused && !actionLocked && !dialogOpen) {
            cursorCol = (byte) (currentPage % 10);
            cursorRow = (byte) (currentPage / 10);
            switch (key) {
                // On pages 0 to 4 the back key -7 leaves the screen: it runs the exit hook, frees
                // the images and sets GameCore.currentScript to 0. On deeper pages it calls
                // swapSelection instead.
                case -7:
                    if (currentPage <= 4) {
                        onExit();
                        releaseImages();
                        GameCore.currentScript = 0;
                    } else {
                        swapSelection();
                    }
                    break;
                // 2 and 5 equal the Canvas LEFT and RIGHT game action values. Movement wraps
                // within the row: RIGHT on page 12 with three cards goes to page 10.
                case 2:
                    onExit();
                    if (cursorCol > 0) {
                        cursorCol--;
                    } else {
                        cursorCol = (byte) (cardCount - 1);
                    }
                    currentPage = (byte) (cursorRow * 10 + cursorCol);
                    GameCore.showPage(currentPage);
                    break;
                case 5:
                    onExit();
                    if (cursorCol < cardCount - 1) {
                        cursorCol++;
                    } else {
                        cursorCol = 0;
                    }
                    currentPage = (byte) (cursorRow * 10 + cursorCol);
                    GameCore.showPage(currentPage);
                    break;
                // Pages 2 and 40 request a reset to page 0, and every other page queues action 0.
                // Both lock input, which also stops the bounce.
                case 8:
                case 6:
                case -6:
                    if (currentPage == 2 || currentPage == 40) {
                        savedPage = 0;
                        pendingReset = true;
                    } else {
                        pendingAction = 0;
                    }
                    disableInput();
                    break;
                default:
                    break;
            }
        } else if (currentPage == 103 && key == -7) {
            pendingAction = -1;
            onExit();
            releaseImages();
            GameCore.currentScript = 0;
        } else {
            handleOtherKey(key);
        }
    }

    void handleOtherKey(int key) {
    }

    /**
     * Exchanges currentPage with storedPage, so a second call returns to the first page. It then
     * locks input and queues a reset to savedSlot.
     */
    void swapSelection() {
        byte tmp = storedPage;
        storedPage = currentPage;
        currentPage = tmp;
        GameCore.showPage(currentPage);
        disableInput();
        pendingReset = true;
        savedPage = savedSlot;
        pendingAction = 0;
        scrollPos = 0;
    }

    /**
     * Leaves input disabled and a reset pending. resetState or resume is needed before keys move
     * the cursor again.
     */
    void cancel() {
        pendingAction = -1;
        pendingReset = true;
        disableInput();
        scrollPos = 0;
    }

    /**
     * savedPage -1 means there is no reset target.
     */
    void resetState() {
        savedPage = -1;
        pendingReset = false;
        pendingAction = -1;
        enableInput();
        scrollPos = 0;
    }

    void onExit() {
    }

    void enableInput() {
        inputEnabled = true;
    }

    void disableInput() {
        inputEnabled = false;
        // The bounce restarts from rest, and paintCards then holds the selected face raised while
        // input stays off.
        bounceOffset = 0;
        bounceHeight = 0;
    }

    static void clipToPanel(Graphics screen) {
        // Panel area: x 32 to 207, y 58 to 261.
        screen.setClip(32, 58, 176, 204);
    }

    static void drawPanel(Graphics screen, int x, int y, int w, int h) {
        screen.setClip(x, y, w, h);
        screen.setColor(0xF2F1ED);
        // Loads the frame and centre images itself, so it works before loadImages has run.
        if (frameImage == null) {
            frameImage = ResourceLoader.loadImage(0);
            frameBorderW = (short) frameImage.getWidth();
            frameBorderH = (short) frameImage.getHeight();
            centerImage = ResourceLoader.loadImage(1);
        }
        screen.fillRect(x + frameBorderW, y, w - frameBorderW * 2, h);
        screen.fillRect(x,y + frameBorderH, w, h - frameBorderH * 2);
        screen.fillRect(x + frameBorderW, y + h + frameBorderH , w - frameBorderW * 2, h);
        screen.drawImage(centerImage, 120, y + (h >> 1), 3);
        screen.drawImage(frameImage, x, y, 0);
        // The anchor and transform pairs match the corner tiles in drawFramedBox: 40 with 3, 36
        // with 1 and 24 with 2.
        Log.drawCorner(screen, frameImage, x + w, y + h, 40, 3);
        Log.drawCorner(screen, frameImage, x, y + h, 36, 1);
        Log.drawCorner(screen, frameImage, x + w, y, 24, 2);
        screen.setColor(0x040200);
        screen.fillRect(x + frameBorderW, y, w - frameBorderW * 2, 2);
        screen.fillRect(x + frameBorderW, y + h - 2, w - frameBorderW * 2, 2);
        screen.fillRect(x, y + frameBorderH, 2, h - frameBorderH * 2);
        screen.fillRect(x + w - 2, y + frameBorderH, 2, h - frameBorderH * 2);
        // Restores the full 240x320 clip rather than the panel clip, so a caller that needs the
        // panel clip must set it again.
        screen.setClip(0, 0, 240, 320);
    }

    static void drawBox(Graphics screen, int  x, int y, int w, int h) {
        screen.setColor(0xFFFFFF);
        screen.fillRect(x, y, w, h);
        screen.setColor(0);
        screen.drawRect(x, y, w, h);
        screen.drawRect(x + 2, y + 2, w - 4, h - 4);
        if (tileImage == null) {
            tileImage = ResourceLoader.loadImage(4);
            tileW = (short) tileImage.getWidth();
            tileH = (short) tileImage.getHeight();
        }
        screen.drawImage(
                tileImage,
                x,
                y,
                0);
        screen.drawRegion(
                tileImage,
                0, 0,
                tileW, tileH,
                2,
                x + w + 1, y,
                24);
        screen.drawRegion(
                tileImage,
                0, 0,
                tileW, tileH,
                1,
                x, y + h + 1,
                36);
        screen.drawRegion(
                tileImage,
                0, 0,
                tileW, tileH,
                3,
                x + w + 1, y + h + 1,
                40);
    }

    static void drawTimer(Graphics screen) {
        clipToPanel(screen);
        drawPanel(screen, 32, 58, 176, 204);
        if (TimerDisplay.digitSheet == null) {
            TimerDisplay.digitSheet = ResourceLoader.loadImage(19);
            TimerDisplay.digitWidth = (short) TimerDisplay.digitSheet.getWidth();
            TimerDisplay.signImage = ResourceLoader.loadImage(20);
            TimerDisplay.signHalfWidth = (short) (TimerDisplay.signImage.getWidth() >> 1);
            // The digit sheet holds six glyphs stacked vertically, so each is a sixth of its
            // height.
            TimerDisplay.digitHeight = (byte) (TimerDisplay.digitSheet.getHeight() / 6);
        }
        int topOffset = 28;
        screen.setClip(
                67,
                58 + topOffset + 24 + 32,
                TimerDisplay.digitWidth,
                TimerDisplay.digitHeight);
        // The clip starts at y 142 and the image top at 142 - 2 * digitHeight. That always shows
        // the third glyph: with digitHeight 16 the image starts at 110 and rows 32 to 47 appear.
        screen.drawImage(
                TimerDisplay.digitSheet,
                67,
                58 + topOffset + 24 + (32 - TimerDisplay.digitHeight) * 2 - 32,
                20);
        // The half-width clip shows one half of signImage. When not flipped, the clip starts one
        // pixel past the image's midpoint, showing the right half. When flipped, the clip and
        // image start together at x 141, showing the left half.
        if (!GameCore.timerFlipped) {
            screen.setClip(
                    142,
                    58 + topOffset + 24 + 32,
                    TimerDisplay.signHalfWidth,
                    TimerDisplay.digitHeight);
            screen.drawImage(
                    TimerDisplay.signImage,
                    141 - TimerDisplay.signHalfWidth,
                    58 + topOffset + 24 + 32,
                    20);
        } else {
            screen.setClip(
                    141,
                    58 + topOffset + 24 + 32,
                    TimerDisplay.signHalfWidth,
                    TimerDisplay.digitHeight);
            screen.drawImage(
                    TimerDisplay.signImage,
                    141,
                    58 + topOffset + 24 + 32,
                    20);
        }
        clipToPanel(screen);
    }

    static void pause() {
        paused = true;
    }

    static void resume() {
        // Clears the input lock and pending reset as well as the pause, but leaves pendingAction
        // as it is.
        inputEnabled = true;
        pendingReset = false;
        paused = false;
    }

    /**
     * frameImage, centerImage and tileImage are neither nulled nor released here, so the frame and
     * boxes can still be drawn after leaving a screen.
     */
    void releaseImages() {
        sideImage = null;
        ResourceLoader.releaseImage(6);
        flashImage = null;
        cardImage = null;
        cardBack = null;
        arrowImage = null;
        scoreIcon = null;
        extraImage = null;
        titleImage = null;
        iconSheet = null;
        ResourceLoader.releaseImage(178);
        ResourceLoader.releaseImage(11);
        ResourceLoader.releaseImage(3);
        ResourceLoader.releaseImage(164);
        ResourceLoader.releaseImage(165);
        ResourceLoader.releaseImage(2);
        ResourceLoader.releaseImage(5);
        ResourceLoader.releaseImage(12);
        ResourceLoader.releaseImage(164);
        ResourceLoader.releaseImage(165);
    }
}
