/*
 * Base class for a boxed menu screen: it draws a framed panel with a row of items, side arrows and
 * optional scrollbar, counter and selector, and turns key codes into selection moves and state
 * changes. All flags, images and the selection live in static fields, so every screen shares one
 * set of them. paint draws the frame and arrows, clips to the frame, then calls the paintContent
 * hook, and finally draws GameState's message and overlay on top. handleKey does the row
 * navigation itself only while no flag blocks it; otherwise it passes the key to the onKey hook.
 * Subclasses fill in init, paintContent, onKey and onClose.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen implements ButtonIds {
    /**
     * Cleared by disableInput and set by enableInput or clearFlags; while false, handleKey sends
     * keys to onKey, and paintItems holds the selected item still.
     */
    public static boolean inputEnabled = true;
    public static boolean busy = false;
    public static boolean dialogOpen = false;
    public static boolean popupOpen = false;
    public static short tickRate;
    /**
     * Set to 0 by the confirm keys and swapSelection, and to -1 by cancel, reset and the close
     * path in handleKey.
     */
    public static byte state = -1;
    public static Image cellImage;
    public static Image tileImage;
    public static Image spriteSheet;
    public static Image backImage;
    public static Image titleImage;
    public static Image badgeImage;
    public static Image iconImage;
    /**
     * Horizontal origin of the item row: item i's tile is drawn at baseX + originX + 29 * i.
     */
    public static int originX = 50;
    byte rowOffset;
    byte baseX;
    public static byte segmentCount;
    public static byte scrollIndex = 0;
    public final int maxItems = 6;
    public final int cellWidth = 16;
    public final int cellHeight = 16;
    public final int labelOffset = 11;
    public final int padding = 4;
    public final int iconSize = 20;
    public final int buttonSize = 20;
    public static byte selectedCol;
    public static byte selectedRow;
    /**
     * State staged for the end of a transition: defaultValue in swapSelection, 0 when selection 2
     * or 40 is confirmed, -1 in reset.
     */
    public static byte pendingState;
    public static byte pendingValue;
    public static boolean transitioning;
    // Encoded as row * 10 + column.
    public static byte selected;
    /**
     * Swapped with selected in swapSelection, so two calls in a row bring back the first
     * selection.
     */
    public static byte savedSelection;
    /**
     * Number of items in the row; left and right moves wrap the column within 0..itemCount-1.
     */
    byte itemCount;
    public static byte defaultValue;
    public static Image arrowImage;
    public static String title;
    public static boolean animatingUp = true;
    public static byte bounceOffset = 0;
    public static byte bounceStep = 0;





    public GameScreen() {
    }

    void init() {
    }

    /**
     * cellImage and titleImage load only when null, so they stay cached until releaseImages clears
     * them; tileImage and arrowImage load again on every call.
     */
    static void loadImages() {
        tickRate = 9;
        if (cellImage == null) {
            cellImage = ImageLoader.getImage(2);
        }
        tileImage = ImageLoader.getImage(3);
        arrowImage = ImageLoader.getImage(5);
        if (titleImage == null) {
            titleImage = ImageLoader.getImage(11);
        }
    }

    /**
     * The arrows set their own clips, so clipToFrame must run again before paintContent; the
     * message and overlay come last so they sit on top.
     */
    void paint(Graphics g) {
        paintFrame(g);
        paintArrows(g);
        clipToFrame(g);
        paintContent(g);
        if (GameState.messageShown) {
            GameState.paintMessage(g);
        }
        if (GameState.overlay.visible) {
            GameState.overlay.paint(g);
        }
    }

    /**
     * Anchor 33 is Graphics.HCENTER | BOTTOM, so the badge and the number are centred on their x.
     */
    void paintCounter(Graphics g) {
        g.drawImage(badgeImage, 95, 257, 33);
        g.setColor(0);
        g.drawString("" + GameState.counter, 120, 261, 33);
    }

    void paintContent(Graphics g) {
    }

    /**
     * Each arrow goes through a 16x16 clip, with the left one anchored BOTTOM|LEFT at 34 and the
     * right one BOTTOM|RIGHT at 206, so the left box shows the image's left 16 pixels and the
     * right box its right 16 pixels.
     */
    void paintArrows(Graphics g) {
        g.setClip(34, 244, 16, 16);
        g.drawImage(arrowImage, 34, 260, 36);
        g.setClip(190, 244, 16, 16);
        g.drawImage(arrowImage, 206, 260, 40);
    }

    void paintFrame(Graphics g) {
        clipToFrame(g);
        g.setColor(0xf2f1ed);
        g.fillRoundRect(32, 58, 176, 204, 7, 7);
        g.setColor(0);
        g.drawRect(32, 59, 175, 201);
        g.drawRect(33, 58, 173, 203);
    }

    /**
     * rowOffset of 13 picks the second 13-pixel band of cellImage when selected > 4. baseX centres
     * the row: selected 3 with itemCount 3 gives (5 - 3) * 13 = 26; selected 12 with itemCount 3
     * adds 75 for row 1, giving 101.
     */
    void paintItems(Graphics g) {
        int i = 0;
        rowOffset = 0;
        if (selected > 4) {
            rowOffset = 13;
            switch (selected / 10) {
                case 1:
                    i += 75;
                    break;
            }
        }
        baseX = (byte) (i + (5 - itemCount) * 13);
        byte col = (byte) (selected % 10);
        for (i = 0; i < itemCount; i++) {
            // While input is enabled, bounceOffset rises to 3, then bounceStep rises to 3, then
            // bounceOffset falls to 0 and bounceStep falls to 0, and the cycle repeats with one
            // step per paint.
            if (i == col) {
                // Bounce the selected item up and down while input is enabled.
                if (!inputEnabled) {
                    bounceOffset = 0;
                    bounceStep = 3;
                } else if (animatingUp) {
                    if (bounceOffset >= 3) {
                        if (bounceStep >= 3) {
                            animatingUp = false;
                        } else {
                            bounceStep += 1;
                        }
                    } else {
                        bounceOffset += 1;
                    }
                } else if (bounceOffset <= 0) {
                    if (bounceStep <= 0) {
                        animatingUp = true;
                    } else {
                        bounceStep -= 1;
                    }
                } else {
                    bounceOffset -= 1;
                }


                // The tile is raised by bounceOffset and the item's clip window by bounceStep, so
                // the two parts of the item move out of phase.
                g.drawImage(tileImage, baseX + originX + 29 * i, 69 - bounceOffset, 20);
                drawItemImage(g, cellImage, i, originX + 29 * i, 63 - bounceStep, 25, 13, 20);
            } else {
                g.drawImage(tileImage, baseX + originX + 29 * i, 69, 20);
                drawItemImage(g, cellImage, i, originX + 29 * i, 63, 25, 13, 20);
            }
        }
    }

    /**
     * Grows the box by one pixel on each side: drawBox(g, 10, 10, 20, 20) draws the outer border
     * at 9,9 sized 22x22 and fills 11,11 sized 18x18.
     */
    void drawBox(Graphics g, int x, int y, int w, int h) {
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

    void drawOutline(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.drawRect(x, y, w, h);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
    }

    /**
     * The clip sits at baseX + clipX but the image at baseX + originX + 4 * slot, so with clipX =
     * originX + 29 * slot the window shows columns 25 * slot to 25 * slot + 24 of the sheet,
     * shifted up by rowOffset. The frame clip is restored afterwards.
     */
    void drawItemImage(Graphics g, Image img, int slot, int clipX, int clipY, int clipW, int clipH, int anchor) {
        g.setClip(baseX + clipX, clipY, clipW, clipH);
        g.drawImage(img, baseX + originX + 4 * slot, clipY - rowOffset, anchor);
        clipToFrame(g);
    }

    void drawScrollbar(Graphics g, int x, int y, int h, int idx) {
        g.setColor(0x858585);
        g.fillRect(x + 1, y + 7, 2, h - 7);

        g.setColor(0);
        g.fillTriangle(x + 2, y, x - 5, y + 7, x + 8, y + 7);
        g.fillTriangle(x + 2, y + h, x - 4, (y + h) - 7, (x + 9), (y + h) - 7);

        // Needs segmentCount of at least 2. Example: h 100 and segmentCount 5 give step (100 - 23)
        // / 4 = 19, so idx 2 puts the marker at y + 49 and the last index is fixed at y + h - 13.
        byte step = (byte) (((h - 16) - 7) / (segmentCount - 1));
        if (idx == segmentCount - 1) {
            GameState.drawMarker(g, x + 2, ((y + h) - 5) - 8, 5);
        } else {
            GameState.drawMarker(g, x + 2, (y + 12 + idx * step) - 1, 5);
        }
    }

    /**
     * Leaves the clip set to the box; the caller must restore it.
     */
    void drawSelector(Graphics g, int x, int y, boolean active) {
        if (active) {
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

    /**
     * The sheet holds six 16-pixel sprites per row: id 8 is column 2, row 1, so the sheet is drawn
     * shifted by 32 and 16.
     */
    void drawSprite(Graphics g, byte id, int x, int y) {
        g.setClip(x, y, 16, 16);
        g.drawImage(spriteSheet, x - id % 6 * 16, y - id / 6 * 16, 20);
        clipToFrame(g);
    }

    void handleKey(int key) {
        if (key == -1000) {
            return;
        }
        // A shown message uses up the key that dismisses it.
        if (GameState.messageShown) {
            GameState.messageShown = false;
        } else if (inputEnabled && selected < 100 && !transitioning && !busy && !dialogOpen && !popupOpen) {
            selectedCol = (byte) (selected % 10);
            selectedRow = (byte) (selected / 10);
            switch (key) {
                // Both branches disable input, so no further key takes effect until reset,
                // enableInput or clearFlags runs.
                case -6:
                case 6:
                case 8:
                    if (selected != 2 && selected != 40) {
                        state = 0;
                    } else {
                        pendingState = 0;
                        transitioning = true;
                    }
                    disableInput();
                    return;
                case -7:
                    // Any selection past column 4 of row 0 swaps with savedSelection instead of
                    // closing.
                    if (selected > 4) {
                        swapSelection();
                        return;
                    }
                    onClose();
                    releaseImages();
                    GameState.menuState = 0;
                    return;
                case 2:
                    onClose();
                    if (selectedCol > 0) {
                        selectedCol -= 1;
                    } else {
                        // Wraps: with itemCount 3, selected 10 moves to column 2 and becomes 12.
                        selectedCol = (byte) (itemCount - 1);
                    }
                    selected = (byte) (selectedRow * 10 + selectedCol);
                    GameState.onSelectionChanged(selected);
                    return;
                case 5:
                    onClose();
                    if (selectedCol < itemCount - 1) {
                        selectedCol += (byte) 1;
                    } else {
                        selectedCol = 0;
                    }
                    selected = (byte) (selectedRow * 10 + selectedCol);
                    GameState.onSelectionChanged(selected);
                    return;
                default:
                    return;
            }
        } else if (selected != 103 || key != -7) {
            onKey(key);
        } else {
            state = -1;
            onClose();
            releaseImages();
            GameState.menuState = 0;
        }
    }

    void swapSelection() {
        byte tmp = savedSelection;
        savedSelection = selected;
        selected = tmp;
        GameState.onSelectionChanged(selected);
        // disableInput runs first, so the screen rests with no bounce while the transition runs.
        disableInput();
        transitioning = true;
        pendingState = defaultValue;
        state = 0;
        scrollIndex = 0;
    }

    void cancel() {
        state = -1;
        transitioning = true;
        disableInput();
        scrollIndex = 0;
    }

    /**
     * Undoes cancel and swapSelection: the transition ends, input returns and the scroll position
     * goes back to the top.
     */
    void reset() {
        pendingState = -1;
        transitioning = false;
        state = -1;
        enableInput();
        scrollIndex = 0;
    }

    void enableInput() {
        inputEnabled = true;
    }

    void disableInput() {
        inputEnabled = false;
        bounceOffset = 0;
        bounceStep = 0;
    }

    static void clipToFrame(Graphics g) {
        g.setClip(32, 58, 176, 204);
    }

    static void drawPanel(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.setColor(0xf2f1ed);
        g.fillRoundRect(x, y, w, h, 7, 7);
        g.setColor(0);
        g.drawRect(x + 1, y, w - 3, h - 1);
        g.drawRect(x, y + 1, w - 1, h - 3);
        g.setClip(0, 0, 240, 320);
    }

    static void drawWhiteBox(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xffffff);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x, y, w, h);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
    }

    static void drawSwitch(Graphics g) {
        clipToFrame(g);
        drawPanel(g, 32, 58, 176, 204);
        // The label is Labels.texts[2] followed by one of two characters picked by
        // GameState.optionEnabled, centred at x 120 one font height above y 160.
        String text = Labels.texts[2] + ((!GameState.optionEnabled ? "\u5173" : "\u5f00"));
        GameState.drawOutlinedString(g, text, 120, 160 - GameState.fontHeight, 17, 0xe1be77, 0x372c17);
        clipToFrame(g);
    }

    static void markBusy() {
        busy = true;
    }

    /**
     * Unlike reset, this leaves state, pendingState and scrollIndex as they are.
     */
    static void clearFlags() {
        inputEnabled = true;
        transitioning = false;
        busy = false;
    }

    /**
     * Nulls the static references and removes the loader entries, so the next loadImages fetches
     * cellImage and titleImage again.
     */
    void releaseImages() {
        cellImage = null;
        tileImage = null;
        arrowImage = null;
        badgeImage = null;
        iconImage = null;
        titleImage = null;
        spriteSheet = null;
        ImageLoader.removeImage(178);
        ImageLoader.removeImage(11);
        ImageLoader.removeImage(3);
        ImageLoader.removeImage(164);
        ImageLoader.removeImage(165);
        ImageLoader.removeImage(2);
        ImageLoader.removeImage(5);
        ImageLoader.removeImage(12);
        ImageLoader.removeImage(164);
        ImageLoader.removeImage(165);
    }

    void onClose() {
    }

    void onKey(int key) {
    }
}
