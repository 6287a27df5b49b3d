import javax.microedition.lcdui.Graphics;

public class MoveController {
    Sprite sprite;
    Sprite indicator;
    boolean indicatorVisible;
    byte pendingDir = -1;
    /**
     * Maps a direction 0-7 to a sprite sequence. Each pair shares one, e.g. 0 and 1 both use
     * sequence 2.
     */
    public static final int[] dirIndex = new int[]{2, 2, 0, 0, 1, 1, 3, 3};

    void paint(Graphics g, int x, int y) {
        if (indicator != null) {
            // The indicator sits 8 px right of and 24 px above the sprite origin (16 - 40).
            indicator.paint(g, x + 8, y + 16 - 40, false, false);
            indicator.nextFrame();
            // Only a one-shot indicator (mode above 0) is dropped when its animation finishes.
            // Mode 0 keeps looping until setIndicator(-1).
            if (indicatorVisible && indicator.isFinished()) {
                indicator = null;
                indicatorVisible = false;
            }
        }
        sprite.paint(g, x, y, false, false);
        GameCore.game.flushFrame();
    }

    void setIndicator(byte dir, byte mode) {
        if (dir == -1) {
            indicator = null;
            return;
        }
        indicator = ResourceLoader.load("look", "/look.png");
        indicator.setSequence(dir);
        indicatorVisible = mode > 0;
    }

    /**
     * Sets five probe points around logs[0]: 0 is the middle, 3 and 4 the left edge, 1 and 2 the
     * right edge, each 7 px above or below the middle row. For posX 100, posY 50: 0 = (107,55), 3
     * = (100,48), 4 = (100,62), 1 = (114,48), 2 = (114,62).
     */
    void computeBounds() {
        CollisionBounds.xs[0] = GameCore.logs[0].posX + 7;
        CollisionBounds.ys[0] = GameCore.logs[0].posY + 5;
        CollisionBounds.xs[3] = GameCore.logs[0].posX;
        CollisionBounds.ys[3] = (GameCore.logs[0].posY - 7) + 5;
        CollisionBounds.xs[4] = GameCore.logs[0].posX;
        CollisionBounds.ys[4] = GameCore.logs[0].posY + 7 + 5;
        CollisionBounds.xs[1] = GameCore.logs[0].posX + 14;
        CollisionBounds.ys[1] = (GameCore.logs[0].posY - 7) + 5;
        CollisionBounds.xs[2] = GameCore.logs[0].posX + 14;
        CollisionBounds.ys[2] = GameCore.logs[0].posY + 7 + 5;
    }

    /**
     * Directions 0, 2, 4 and 6 step up, down, left and right by 2 px; other values only turn the
     * sprite. A step needs both leading corner probes clear. If one corner is blocked but the
     * middle probe and the other corner are clear, a sideways direction toward the open corner is
     * chosen instead.
     */
    void move(byte dir) {
        computeBounds();
        GameCore.battleMode = false;
        GameCore.buffScript = dir;
        // The sequence is set only when it changes, so the walk animation keeps running between
        // steps.
        if (this.sprite.getSequence() != dirIndex[dir]) {
            this.sprite.setSequence(dirIndex[dir], true, true);
        }
        GameCore.heroCount = 2;
        // Cleared here so a slide chosen by an earlier call is never repeated. The nested call
        // below recomputes the probes and clears it again.
        pendingDir = (byte) -1;
        switch (dir) {
            case 0:
                if (GameCore.logs[0].isClear(CollisionBounds.xs[3], CollisionBounds.ys[3] - 2) && GameCore.logs[0].isClear(CollisionBounds.xs[1], CollisionBounds.ys[1] - 2)) {
                    GameCore.logs[0].posY -= 2;
                    break;
                } else if (GameCore.logs[0].isClear(CollisionBounds.xs[0], CollisionBounds.ys[0] - 2)) {
                    if (GameCore.logs[0].isClear(CollisionBounds.xs[3], CollisionBounds.ys[3] - 2)) {
                        pendingDir = (byte) 4;
                        break;
                    } else if (GameCore.logs[0].isClear(CollisionBounds.xs[1], CollisionBounds.ys[1] - 2)) {
                        pendingDir = (byte) 6;
                        break;
                    }
                }
                break;
            case 2:
                if (GameCore.logs[0].isClear(CollisionBounds.xs[4], CollisionBounds.ys[4] + 2) && GameCore.logs[0].isClear(CollisionBounds.xs[2], CollisionBounds.ys[2] + 2)) {
                    GameCore.logs[0].posY += 2;
                    break;
                } else if (GameCore.logs[0].isClear(CollisionBounds.xs[0], CollisionBounds.ys[0] + 2)) {
                    if (GameCore.logs[0].isClear(CollisionBounds.xs[4], CollisionBounds.ys[4] + 2)) {
                        pendingDir = (byte) 4;
                        break;
                    } else if (GameCore.logs[0].isClear(CollisionBounds.xs[2], CollisionBounds.ys[2] + 2)) {
                        pendingDir = (byte) 6;
                        break;
                    }
                }
                break;
            case 4:
                if (GameCore.logs[0].isClear(CollisionBounds.xs[3] - 2, CollisionBounds.ys[3]) && GameCore.logs[0].isClear(CollisionBounds.xs[4] - 2, CollisionBounds.ys[4])) {
                    GameCore.logs[0].posX -= 2;
                    break;
                } else if (GameCore.logs[0].isClear(CollisionBounds.xs[0] - 2, CollisionBounds.ys[0])) {
                    if (GameCore.logs[0].isClear(CollisionBounds.xs[3] - 2, CollisionBounds.ys[3])) {
                        pendingDir = (byte) 0;
                        break;
                    } else if (GameCore.logs[0].isClear(CollisionBounds.xs[4] - 2, CollisionBounds.ys[4])) {
                        pendingDir = (byte) 2;
                        break;
                    }
                }
                break;
            case 6:
                if (GameCore.logs[0].isClear(CollisionBounds.xs[1] + 2, CollisionBounds.ys[1]) && GameCore.logs[0].isClear(CollisionBounds.xs[2] + 2, CollisionBounds.ys[2])) {
                    GameCore.logs[0].posX += 2;
                    break;
                } else if (GameCore.logs[0].isClear(CollisionBounds.xs[0] + 2, CollisionBounds.ys[0])) {
                    if (GameCore.logs[0].isClear(CollisionBounds.xs[1] + 2, CollisionBounds.ys[1])) {
                        pendingDir = (byte) 0;
                        break;
                    } else if (GameCore.logs[0].isClear(CollisionBounds.xs[2] + 2, CollisionBounds.ys[2])) {
                        pendingDir = (byte) 2;
                        break;
                    }
                }
                break;
        }
        // Blocked at one corner only: slide sideways around the obstacle
        if (pendingDir != -1) {
            move(pendingDir);
        }
    }
}
