/*
 * Shows a party list with one row per hero, each with a head image, name, level, and HP and MP
 * bars with numbers. It also picks the target hero for a pending equip, item use or skill cast,
 * which InventoryMenu or SkillPage flag. onEnter loads the images into the static fields,
 * drawExtra and drawItem paint the rows, and handleKeyAction moves the cursor or applies the
 * pending action. onExit releases the images and nulls the arrays, so drawing is only valid
 * between onEnter and onExit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Built lazily through getInstance; the private constructor keeps it to one shared instance.
 */
public class SkillSelectPanel extends Screen {
    static SkillSelectPanel instance;

    public static Image iconImage;
    /**
     * The byte casts in onEnter keep icon sizes as they are only up to 127 pixels.
     */
    public static byte iconWidth;
    public static byte iconHeight;
    public static Image headImages[] = new Image[3];
    public static Image nameImages[] = new Image[3];
    public static Image barImages[] = new Image[4];

    static SkillSelectPanel getInstance() {
        if (instance == null) {
            instance = new SkillSelectPanel();
        }
        return instance;
    }

    private SkillSelectPanel() {
        itemCount = 4;
        screenId = 0;
    }

    @Override
    void onEnter() {
        Screen.loadImages();
        // A cursor of -1 matches no row, so no row is highlighted until the cursor moves.
        cursor = -1;
        transitioning = false;
        // The screen becomes active here only when input is not locked.
        if (!inputLocked) {
            active = true;
        }
        scoreIcon = ImageLoader.getImage(164);
        iconImage =  ImageLoader.getImage(29);
        iconWidth = (byte) iconImage.getWidth();
        iconHeight = (byte) iconImage.getHeight();
        // The arrays are created again on each entry because onExit sets them to null.
        headImages = new Image[3];
        nameImages = new Image[3];
        barImages = new Image[4];
        headImages[0] = ImageLoader.getImage(ImageLoader.byteIds1[0]);
        headImages[1] = ImageLoader.getImage(ImageLoader.byteIds1[1]);
        headImages[2] = ImageLoader.getImage(ImageLoader.byteIds1[2]);
        nameImages[0] = ImageLoader.getImage(ImageLoader.byteIds2[0]);
        nameImages[1] = ImageLoader.getImage(ImageLoader.byteIds2[1]);
        nameImages[2] = ImageLoader.getImage(ImageLoader.byteIds2[2]);
        barImages[0] = ImageLoader.getImage(ImageLoader.shortIds2[0]);
        barImages[1] = ImageLoader.getImage(ImageLoader.shortIds2[1]);
        barImages[2] = ImageLoader.getImage(ImageLoader.shortIds2[2]);
        barImages[3] = ImageLoader.getImage(ImageLoader.shortIds2[3]);
        System.out.println("selectedid = " + savedCursor);
        
    }

    @Override
    void drawExtra(Graphics g) {
        drawScore(g);
        // The item row is hidden while a pending action is choosing a target hero.
        if (!InventoryMenu.equipPending && !InventoryMenu.itemPending && !SkillPage.skillPending) {
            drawItemRow(g);
        }

        int j = 1;
        // Rows are 54 pixels apart starting at y=44, and the cursor row gets a filled panel
        // instead of a frame.
        for (int i = 0; i < GameCore.partySize; ++i) {
            g.setClip(72, 18, 176, 204);

            if (cursor == i) {
                drawPanel(g, 76, 44 + 54 * i, 167, 51);
            } else {
                drawFrame(g, 76, 44 + 54 * i, 167, 51);
            }

            // draw bars, width scaled to 56 pixels in 8.24 fixed point
            for (int l=0 ; l<2 ; ++l) {
                if (l < 2) {
                    if (l == 0) {
                        // Example: maxHp 200 and HP 50 give 939524096/200 = 4697620, times 50 =
                        // 234881000, shifted right 24 = 14 pixels, which matches 56*50/200.
                        j = (56 << 24) / GameCore.heroes[i].maxHp * GameCore.heroes[i].stats[0] >> 24;
                        // Integer division truncates, so a full bar can fall short. With maxHp 3,
                        // 939524096/3*3 = 939524094, which shifts down to 55, so equal values are
                        // forced to 56.
                        if (GameCore.heroes[i].maxHp == GameCore.heroes[i].stats[0]) {
                            j = 56;
                        }
                        // An empty or negative value still shows a one-pixel sliver.
                        if (j <= 0) {
                            j = 1;
                        }
                        g.setColor(0xe50b03);
                    } else if (l == 1) {
                        // Same fixed-point scaling as the HP bar, using maxMp and stats[1].
                        j = (56 << 24) / GameCore.heroes[i].maxMp * GameCore.heroes[i].stats[1] >> 24;
                        if (GameCore.heroes[i].maxMp == GameCore.heroes[i].stats[1]) {
                            j = 56;
                        }
                        if (j <= 0) {
                            j = 1;
                        }
                        g.setColor(0xa8ff);
                    }
                    // The clip is only j pixels wide, so the wider fillRect below shows only j
                    // pixels of bar.
                    g.setClip(243 - iconWidth - 10,  73 + i * 54 + l * 15, j, 3);
                    g.fillRect(243 - iconWidth - 10, 73 + i * 54 + l * 15, iconWidth - 7, 3);
                    // Restores the panel clip after the narrow bar clip.
                    clipToPanel(g);
                    g.drawImage(iconImage, 228, 71 + i * 54 + l * 15, 24);
                    GameCore.drawFraction(g, GameCore.heroes[i].stats[0], GameCore.heroes[i].maxHp, 223, 73 + i * 54 + 0);
                    GameCore.drawFraction(g, GameCore.heroes[i].stats[1], GameCore.heroes[i].maxMp, 223, 73 + i * 54 + 15);
                    // drawItem leaves the clip at the full 320x240 screen, so the bar label below
                    // is drawn unclipped.
                    drawItem(g, i);
                    g.drawImage(barImages[1 + l], 142, 65 + 54 * i + l * 15, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    void drawItem(Graphics g, int i) {
        // Only the head image is clipped to the list panel.
        g.setClip(72, 18, 176, 204);
        g.drawImage(headImages[i], 76, 47 + 54 * i, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, 320, 240);
        g.drawImage(nameImages[i], 131, 49 + 54 * i, Graphics.LEFT | Graphics.TOP);
        g.drawImage(barImages[0], 201, 61 + 54 * i, Graphics.RIGHT | Graphics.BOTTOM);
        GameCore.drawNumber(g, GameCore.heroes[i].level, 216, 59 + 54 * i);
    }

    @Override
    void handleKeyAction(int keys) {
        switch (keys) {
            // With no pending action this key only calls activate(). Otherwise it goes back and
            // clears all three pending flags, which cancels the equip, item or skill choice.
            case -7:
                if (!InventoryMenu.equipPending && !InventoryMenu.itemPending && !SkillPage.skillPending) {
                    activate();
                    break;
                }
                swapScreens();
                InventoryMenu.equipPending = false;
                InventoryMenu.itemPending = false;
                SkillPage.skillPending = false;
                break;
            case -6:
            case 8:
               if (InventoryMenu.equipPending) {
                    // The hero under the cursor is equipped, and the screen stays open if GameCore
                    // reports an error.
                    GameCore.equipItem(cursor, InventoryMenu.selectedSlot);
                    if (!GameCore.errorShown) {
                        swapScreens();
                        InventoryMenu.equipPending = false;
                    }
               } else if (InventoryMenu.itemPending) {
                   // When only one of the selected item is left, the screen shows the item name
                   // with a message and returns after use. With more left it stays open so the
                   // item can be used on more heroes.
                   if (GameCore.itemInv.slotCounts[GameCore.itemInv.indexOf(InventoryMenu.selectedSlot)] == 1) {
                        GameCore.instance.useItem(cursor, InventoryMenu.selectedSlot);

                        if (!GameCore.errorShown) {
                            GameCore.showMessage(GameCore.itemData.names[InventoryMenu.selectedSlot] + "\u5df2\u6d88\u5931");
                            swapScreens();
                            InventoryMenu.itemPending = false;
                        }
                    } else {
                        GameCore.instance.useItem(cursor, InventoryMenu.selectedSlot);
                    }
                } else if (SkillPage.skillPending){

                    // The caster is SkillPage.savedHero and the target is the cursor row. The
                    // cost is checked before casting.
                    if (GameCore.heroes[SkillPage.savedHero].hasMp(GameCore.skillData.cost[GameCore.heroes[SkillPage.savedHero].skills[SkillPage.savedSlot]])) {
                        // The skill is read from the caster's skills at SkillPage.savedSlot, and
                        // its cost is looked up in skillData.
                        GameCore.instance.castSkill(SkillPage.savedHero, cursor, GameCore.heroes[SkillPage.savedHero].skills[SkillPage.savedSlot]);
                    } else {
                        // When MP is too low, the cast is dropped and the screen returns without
                        // casting.
                        GameCore.showMessage("\u5185\u529b\u503c\u4e0d\u8db3");
                        swapScreens();
                        SkillPage.skillPending = false;
                    }
                } else {
                    // With nothing pending, the chosen row is kept in savedCursor and
                    // pendingCommand, and the current screen is kept in prevScreenId before screen
                    // 40 opens.
                    prevScreenId = screenId;
                    savedCursor = cursor;
                    pendingCommand = savedCursor;
                    activate();
                    screenId = 40;
                    GameCore.openScreen(screenId);
                }
                break;
            case 1:
                // At the top row this key calls activate() when nothing is pending. During a
                // pending action it wraps to the last hero instead.
                if (cursor > 0) {
                    cursor--;
                } else if (!(InventoryMenu.equipPending || InventoryMenu.itemPending || SkillPage.skillPending)) {
                        activate();
                    break;
                } else {
                    cursor = (byte) (GameCore.partySize -1);
                    break;
                }
                break;
            case 6:
                // Moving down past the last hero wraps to the first row.
                if (cursor < GameCore.partySize -1) {
                    cursor++;
                } else {
                    cursor = 0;

                }
                break;
            default:
                break;
        }
    }

    @Override
    void onExit() {
        // Removes the same ids that onEnter loaded into iconImage and the three arrays.
        ImageLoader.removeImage(29);
        ImageLoader.removeImage(ImageLoader.byteIds1[0]);
        ImageLoader.removeImage(ImageLoader.byteIds1[1]);
        ImageLoader.removeImage(ImageLoader.byteIds1[2]);
        ImageLoader.removeImage(ImageLoader.byteIds2[0]);
        ImageLoader.removeImage(ImageLoader.byteIds2[1]);
        ImageLoader.removeImage(ImageLoader.byteIds2[2]);
        ImageLoader.removeImage(ImageLoader.shortIds2[0]);
        ImageLoader.removeImage(ImageLoader.shortIds2[1]);
        ImageLoader.removeImage(ImageLoader.shortIds2[2]);
        ImageLoader.removeImage(ImageLoader.shortIds2[3]);
        iconImage = null;

        headImages = null;
        nameImages = null;
        barImages = null;
    }
}
