/*
 * Moves the player 2 px per call on GameCore.maps[0] and draws the player sprite with an optional
 * indicator animation above it. move fills the shared SlotState probe arrays through computeBounds
 * and tests the leading edge with isPixelWalkable. It then either shifts TileMap.targetX/Y or,
 * when one leading corner is blocked but the middle is clear, stores a sideways direction in
 * pendingDir and calls itself once with it. paint advances the indicator and calls
 * GameCore.stepWalkAnimation after drawing the sprite.
 */
import javax.microedition.lcdui.Graphics;

public class MoveController {
    AnimPlayer sprite;
    AnimPlayer indicator;
    /**
     * When true, paint drops the indicator once its animation finishes; when false it stays until
     * setIndicator receives -1.
     */
    boolean indicatorVisible;
    /**
     * Sideways direction chosen by move when one leading corner is blocked, or -1 for none.
     */
    byte pendingDir = -1;
    boolean sliding;
    /**
     * Maps directions 0 to 7 onto sprite actions in pairs: 0 and 1 use action 2, 2 and 3 action 0,
     * 4 and 5 action 1, 6 and 7 action 3.
     */
    public static final int[] dirIndex = new int[]{2, 2, 0, 0, 1, 1, 3, 3};

    void paint(Graphics g, int x, int y) {
        if (indicator != null) {
            // The indicator sits 8 px right of and 24 px above the sprite position, since 16 - 40
            // is -24.
            indicator.draw(g, x + 8, y + 16 - 40, false, false);
            indicator.nextFrame();
            if (indicatorVisible && indicator.isFinished()) {
                indicator = null;
                indicatorVisible = false;
            }
        }
        sprite.draw(g, x, y, false, false);
        GameCore.instance.stepWalkAnimation();
    }

    void setIndicator(byte dir, byte mode) {
        if (dir == -1) {
            indicator = null;
            return;
        }
        indicator = ImageLoader.getAnim("look", "/look.png");
        indicator.setAction(dir);
        // A mode above 0 makes the indicator one-shot, removed by paint after it finishes; 0 or
        // less keeps it on screen.
        indicatorVisible = mode > 0;
    }

    /**
     * Sets five probe points around TileMap.targetX/Y: 0 is the middle, 3 and 4 the left edge, 1
     * and 2 the right edge, each 7 px above or below the middle row. For 100, 50: 0 = (107,55), 3
     * = (100,48), 4 = (100,62), 1 = (114,48), 2 = (114,62).
     */
    void computeBounds() {
        SlotState.slotIds[0] = TileMap.targetX + 7;
        SlotState.slotCounts[0] = TileMap.targetY + 5;
        SlotState.slotIds[3] = TileMap.targetX;
        SlotState.slotCounts[3] = (TileMap.targetY - 7) + 5;
        SlotState.slotIds[4] = TileMap.targetX;
        SlotState.slotCounts[4] = TileMap.targetY + 7 + 5;
        SlotState.slotIds[1] = TileMap.targetX + 14;
        SlotState.slotCounts[1] = (TileMap.targetY - 7) + 5;
        SlotState.slotIds[2] = TileMap.targetX + 14;
        SlotState.slotCounts[2] = TileMap.targetY + 7 + 5;
    }

    void move(byte dir) {
        // Probes are recomputed from the current target on every call, including the nested slide
        // call, so each test uses the latest position.
        computeBounds();
        GameCore.actionPressed = false;
        GameCore.playerDir = dir;
        // The action is set only when it differs, so repeated steps in one direction do not set it
        // again.
        if (this.sprite.getAction() != dirIndex[dir]) {
            this.sprite.setAction(dirIndex[dir], true, true);
        }
        GameCore.menuState = 2;
        // Cleared first so a slide direction from an earlier call cannot trigger here.
        pendingDir = (byte) -1;
        switch (dir) {
            case 0:
                // Up (0): both top corners are tested 2 px higher, e.g. (100,46) and (114,46) for
                // target 100,50, and if both are clear the target rises 2 px. Otherwise, with the
                // middle clear, a clear left corner slides left (4) and a clear right one slides
                // right (6).
                if (GameCore.maps[0].isPixelWalkable(SlotState.slotIds[3], SlotState.slotCounts[3] - 2) && GameCore.maps[0].isPixelWalkable(SlotState.slotIds[1], SlotState.slotCounts[1] - 2)) {
                    TileMap.targetY -= 2;
                    break;
                } else if (GameCore.maps[0].isPixelWalkable(SlotState.slotIds[0], SlotState.slotCounts[0] - 2)) {
                    if (GameCore.maps[0].isPixelWalkable(SlotState.slotIds[3], SlotState.slotCounts[3] - 2)) {
                        pendingDir = (byte) 4;
                        break;
                    } else if (GameCore.maps[0].isPixelWalkable(SlotState.slotIds[1], SlotState.slotCounts[1] - 2)) {
                        pendingDir = (byte) 6;
                        break;
                    }
                }
                break;
            case 2:
                // Down (2) mirrors up, testing the bottom corners 4 and 2 two pixels lower.
                if (GameCore.maps[0].isPixelWalkable(SlotState.slotIds[4], SlotState.slotCounts[4] + 2) && GameCore.maps[0].isPixelWalkable(SlotState.slotIds[2], SlotState.slotCounts[2] + 2)) {
                    TileMap.targetY += 2;
                    break;
                } else if (GameCore.maps[0].isPixelWalkable(SlotState.slotIds[0], SlotState.slotCounts[0] + 2)) {
                    if (GameCore.maps[0].isPixelWalkable(SlotState.slotIds[4], SlotState.slotCounts[4] + 2)) {
                        pendingDir = (byte) 4;
                        break;
                    } else if (GameCore.maps[0].isPixelWalkable(SlotState.slotIds[2], SlotState.slotCounts[2] + 2)) {
                        pendingDir = (byte) 6;
                        break;
                    }
                }
                break;
            case 4:
                // Left (4): the left-edge probes are tested 2 px further left; if only one is
                // clear and the middle is too, the slide goes up (0) for the upper corner or down
                // (2) for the lower.
                if (GameCore.maps[0].isPixelWalkable(SlotState.slotIds[3] - 2, SlotState.slotCounts[3]) && GameCore.maps[0].isPixelWalkable(SlotState.slotIds[4] - 2, SlotState.slotCounts[4])) {
                    TileMap.targetX -= 2;
                    break;
                } else if (GameCore.maps[0].isPixelWalkable(SlotState.slotIds[0] - 2, SlotState.slotCounts[0])) {
                    if (GameCore.maps[0].isPixelWalkable(SlotState.slotIds[3] - 2, SlotState.slotCounts[3])) {
                        pendingDir = (byte) 0;
                        break;
                    } else if (GameCore.maps[0].isPixelWalkable(SlotState.slotIds[4] - 2, SlotState.slotCounts[4])) {
                        pendingDir = (byte) 2;
                        break;
                    }
                }
                break;
            case 6:
                // Right (6) mirrors left, using the right-edge probes 1 and 2 two pixels further
                // right.
                if (GameCore.maps[0].isPixelWalkable(SlotState.slotIds[1] + 2, SlotState.slotCounts[1]) && GameCore.maps[0].isPixelWalkable(SlotState.slotIds[2] + 2, SlotState.slotCounts[2])) {
                    TileMap.targetX += 2;
                    break;
                } else if (GameCore.maps[0].isPixelWalkable(SlotState.slotIds[0] + 2, SlotState.slotCounts[0])) {
                    if (GameCore.maps[0].isPixelWalkable(SlotState.slotIds[1] + 2, SlotState.slotCounts[1])) {
                        pendingDir = (byte) 0;
                        break;
                    } else if (GameCore.maps[0].isPixelWalkable(SlotState.slotIds[2] + 2, SlotState.slotCounts[2])) {
                        pendingDir = (byte) 2;
                        break;
                    }
                }
                break;
        }
        // Blocked at one corner only: slide sideways around the obstacle
        // A slide does not slide again, or two blocked corners would send it back and forth.
        if (pendingDir != -1 && !sliding) {
            sliding = true;
            // The nested call also sets playerDir and the sprite action to the slide direction.
            move(pendingDir);
            sliding = false;
        }
    }
}
