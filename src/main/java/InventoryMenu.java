/*
 * Runs a three-category item screen in four modes chosen by inherited flags: shop buying when
 * busy, selling when suspended, battle use when inputLocked, and the use/discard bag otherwise.
 * onEnter sets the starting focus for the mode and loads images. drawExtra repaints the category
 * row, the frames and a 7-column item grid each frame. handleKeyAction sends keys to the confirm
 * popup, to the category row while transitioning is true, or to the grid. pendingFocus picks the
 * list and cursor indexes it. price, canSell and selectedSlot are filled while painting or
 * selecting, and read back when the popup confirms.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Singleton screen with screenId 2, created only through getInstance.
 */
public class InventoryMenu extends Screen {
    // 布局：类别图标行 + 物品网格 + 描述面板
    static InventoryMenu instance;

    /**
     * Left and right on the category row wrap between 0 and categoryCount - 1, and paintRow
     * centres the boxes from this count, so it has to match the three icons that onEnter loads and
     * onExit releases.
     */
    byte categoryCount = 3; // 类别图标数量
    /**
     * The array is sized from categoryCount when the object is built. paintRow indexes icons up to
     * categoryCount - 1.
     */
    Image[] icons = new Image[categoryCount]; // 类别图标
    /**
     * -1 means no priced item. paintItems resets it on every paint of the hovered cell, and the
     * shop OK path sets it again for the chosen item. Buying spends it in full, while selling
     * refunds price / 5 with integer division, so 23 gives 4 and prices 1 to 4 give 0.
     */
    short price = -1; // 物品价格（买入/卖出）
    /**
     * Written only while suspended, both in paintItems and on OK; a nonzero codes entry for the
     * item makes it true.
     */
    boolean canSell; // 是否可出售
    short panelHeight = 51;
    byte slotOffset; // 图标水平居中偏移
    /**
     * Direction of the focused icon's bounce cycle in paintRow; handleKeyAction sets it back to
     * true whenever the category row handles a key.
     */
    boolean bouncingUp = true; // 图标弹跳向上/向下
    byte bounceOffset = 0; // 框弹跳偏移
    byte iconBounce = 0; // 图标弹跳偏移
    /**
     * Holds an item id, not a grid position: OK copies it from the shop list or from
     * slotIds[cursor]. OK first resets it to -1, so a value of 0 or more means a real entry was
     * picked; the confirm branch then passes it to add, remove or useItem.
     */
    public static byte selectedSlot; // 已选物品编号
    /**
     * Set on the use path together with saving screenId into prevScreenId and opening screen 0.
     */
    public static boolean equipPending = false; // 使用第一类物品时置位
    public static boolean itemPending = false; // 使用第二类中类型2的物品时置位

    /**
     * Creates the screen on the first call and returns that same object on later calls.
     */
    static InventoryMenu getInstance() {
        if (instance == null) {
            instance = new InventoryMenu();
        }
        return instance;
    }

    private InventoryMenu() {//private默认为了防止被其它类访问，可以确保单例唯一
        // This id is what handleKeyAction copies into prevScreenId before it switches to screen 0.
        screenId = 2;
    }

    /**
     * Picks the starting focus for each mode. Shop and sell start on the category row
     * (transitioning true) with category 1 focused. Battle starts inside the grid on cell 0 of
     * category 1. The normal bag focuses no category and sets cursor to -1, so paintItems
     * highlights nothing. scrollPos starts at 0 in every mode.
     */
    void onEnter() {
        itemCount = 4;
        Screen.loadImages();
        // busy and suspended are tested before inputLocked, so shop or sell mode wins if the
        // battle flag is also set.
        if (busy || suspended) { // 商店/出售模式
            active = false;
            transitioning = true;
            pendingFocus = 1;
            scrollPos = 0;
            cursor = 0;
        } else if (inputLocked) { // 战斗模式
            active = false;
            transitioning = false;
            pendingFocus = 1;
            scrollPos = 0;
            cursor = 0;
        } else { // 正常模式
            active = true;
            transitioning = false;
            pendingFocus = -1;
            scrollPos = 0;
            cursor = -1;
        }
        // The icon sheet is loaded once and kept across visits, while the score icon and the three
        // category icons are fetched on every entry; onExit releases only the category icons.
        if (iconSheet == null) {
            iconSheet = ImageLoader.getImage(178);
        }
        scoreIcon = ImageLoader.getImage(164);
        icons[0] = ImageLoader.getImage(ImageLoader.byteIds3[0]);
        icons[1] = ImageLoader.getImage(ImageLoader.byteIds3[1]);
        icons[2] = ImageLoader.getImage(ImageLoader.byteIds3[2]);
        // Three rows is the visible minimum; handleKeyAction recomputes this value when category 0
        // is focused.
        slotCount = 3;
    }

    /**
     * Order matters here: the category row and frames are drawn first and paintItems last, so
     * buttons, icons and text land on top of the frames.
     */
    void drawExtra(Graphics canvas) {
        drawScore(canvas);
        // Battle, shop and sell place the category row higher, at y=30, and skip drawItemRow.
        if (inputLocked || busy || suspended) {
            paintRow(canvas, 30); // 战斗/商店/出售：图标行在y=30
        } else {
            drawItemRow(canvas);
            paintRow(canvas, 59); // 正常模式：图标行在y=59
        }
        // 物品网格面板（7x3 = 21格）
        drawFrame(canvas, 76, 44, 167, 105);
        // 下方描述面板
        drawFrame(canvas, 76, 153, 167, 50);
        paintItems(canvas);
    }

    /**
     * Draws one box per category with its icon 7 pixels higher, stepping 29 pixels per box from
     * slotOffset + originX; anchor 20 is Graphics.TOP | LEFT. With three categories the boxes sit
     * at originX + 26, 55 and 84.
     */
    void paintRow(Graphics canvas, int y) {
        // Centers categoryCount boxes in the row. With 3 boxes the offset is (5 - 3) * 13 = 26.
        slotOffset = (byte) ((5 - categoryCount) * 13);
        if (inputLocked) { // 战斗模式只显示第二个类别图标
            // The lone box is drawn at the x of the middle box, 26 + 29 = 55 from originX.
            canvas.drawImage(boxImage, slotOffset + originX + 29, y, 20);
            canvas.drawImage(icons[1], slotOffset + originX + 29, y - 7, 20);
        } else {
            for (int i = 0; i < categoryCount; i++) {
                // Only the focused category animates, by one step per paint call.
                if (pendingFocus == i) {
                    // With the grid focused, the box rests and the icon stays raised by 3. While
                    // the row has focus, the box rises to 3 and then the icon rises to 3. The
                    // direction then flips, and the box drops to 0 before the icon does. From the
                    // reset values 0 and 1, the steps run: box 1, 2, 3; icon 2, 3; flip frame; box
                    // 2, 1, 0; icon 2, 1, 0; flip frame; repeat.
                    if (!transitioning) {
                        bounceOffset = 0;
                        iconBounce = 3;
                    } else if (bouncingUp) {
                        if (bounceOffset >= 3) {
                            if (iconBounce >= 3) {
                                bouncingUp = false;
                            } else {
                                iconBounce++;
                            }
                        } else {
                            bounceOffset++;
                        }
                    } else if (bounceOffset <= 0) {
                        if (iconBounce <= 0) {
                            bouncingUp = true;
                        } else {
                            iconBounce--;
                        }
                    } else {
                        bounceOffset--;
                    }
                    canvas.drawImage(boxImage, slotOffset + originX + 29 * i, y - bounceOffset, 20);
                    canvas.drawImage(icons[i], slotOffset + originX + 29 * i, y - 7 - iconBounce, 20);
                } else {
                    canvas.drawImage(boxImage, slotOffset + originX + 29 * i, y, 20);
                    canvas.drawImage(icons[i], slotOffset + originX + 29 * i, y - 7, 20);
                }
            }
        }
    }

    /**
     * First resolves the hovered item id, then draws 21 buttons with details and price on the
     * hovered one, then item icons on top, then the scrollbar.
     */
    void paintItems(Graphics canvas) {
        int i;
        // Buttons are 16 pixels wide with gaps of 5 and 6, giving a pitch of 21 across and 22
        // down. A button at column c, row r sits at x = 83 + 21c, y = 74 + 22r; for example,
        // column 2 of row 1 is at (125, 96).
        int h = 5;
        int yGap = 6;
        // Stays -1 when cursor is negative or past the list end, and that blocks all of the detail
        // text below.
        byte itemId = -1;
        int listSize = 0;
        StringBuffer details;
        StringBuffer description;
        // 根据类别获取悬停物品ID
        if (cursor >= 0) {
            // cursor indexes the whole list, not the visible page. The shop reads the shop id
            // arrays, which carry no counts, while the bag reads each inventory's slotIds bounded
            // by its count.
            if (busy) { // 商店模式
                if (pendingFocus == 0) {
                    listSize = GameCore.shopEquipIds.length;
                    if (cursor < listSize) {
                        itemId = GameCore.shopEquipIds[cursor];
                    }
                } else if (pendingFocus == 1) {
                    listSize = GameCore.shopItemIds.length;
                    if (cursor < listSize) {
                        itemId = GameCore.shopItemIds[cursor];
                    }
                } else if (pendingFocus == 2) {
                    listSize = GameCore.shopOtherIds.length;
                    if (cursor < listSize) {
                        itemId = GameCore.shopOtherIds[cursor];
                    }
                }
            } else { // 正常背包
                if (pendingFocus == 0) {
                    listSize = GameCore.equipInv.count;
                    if (cursor < listSize) {
                        itemId = GameCore.equipInv.slotIds[cursor];
                    }
                } else if (pendingFocus == 1) {
                    listSize = GameCore.itemInv.count;
                    if (cursor < listSize) {
                        itemId = GameCore.itemInv.slotIds[cursor];
                    }
                } else if (pendingFocus == 2) {
                    listSize = GameCore.otherInv.count;
                    if (cursor < listSize) {
                        itemId = GameCore.otherInv.slotIds[cursor];
                    }
                }
            }
        }
        // 绘制7列x3行按钮网格
        for (int col = 0; col < 7; col++) {
            for (int row = 0; row < 3; row++) {
                // 绘制按钮背景
                drawButton(canvas, 86 + col * (16 + h) - 3, 74 + row * (16 + yGap), false);
                // 悬停检测
                if (col + scrollPos * 7 + row * 7 == cursor && !transitioning) {
                    // A cell matches when (scrollPos + row) * 7 + col equals cursor; for example,
                    // scrollPos 1, row 0, col 2 is cell 9. The raised copy is drawn one pixel
                    // higher, and only while the grid has focus.
                    drawButton(canvas, 86 + col * (16 + h) - 3, 74 + row * (16 + yGap) - 1, true);
                    // 显示物品详情
                    details = new StringBuffer();
                    description = new StringBuffer();
                    // Reset on every hover so an empty or out-of-range cell shows no price; a
                    // price of 0 still shows.
                    price = -1;
                    if (pendingFocus == 0) { // 装备
                        if (itemId >= 0 && cursor < listSize) {
                            // Each part ends with ^. Only positive stats are listed, and the
                            // required level always comes last.
                            details.append(GameCore.equipData.names[itemId] + "^");
                            if (GameCore.equipData.firstStat[itemId] > 0) {
                                details.append("生命值：+" + GameCore.equipData.firstStat[itemId] + "^");
                            }
                            if (GameCore.equipData.secondStat[itemId] > 0) {
                                details.append("内力值：+" + GameCore.equipData.secondStat[itemId] + "^");
                            }
                            if (GameCore.equipData.thirdStat[itemId] > 0) {
                                details.append("攻击：+" + GameCore.equipData.thirdStat[itemId] + "^");
                            }
                            if (GameCore.equipData.fourthStat[itemId] > 0) {
                                details.append("防御：+" + GameCore.equipData.fourthStat[itemId] + "^");
                            }
                            if (GameCore.equipData.fifthStat[itemId] > 0) {
                                details.append("敏捷：+" + GameCore.equipData.fifthStat[itemId] + "^");
                            }
                            details.append("使用等级：" + GameCore.equipData.requiredLevel[itemId]);
                            description.append(GameCore.equipData.texts[itemId]);
                            if (!busy) {
                                // The owned count comes from slotCounts at the same cursor index.
                                // It is left out in the shop, whose lists have no counts.
                                description.append(" " + GameCore.equipInv.slotCounts[cursor] + "个");
                            }
                            if (suspended) {
                                // A codes entry of 0 marks the item as unsellable; handleKeyAction
                                // uses the same entry to refuse discarding.
                                canSell = GameCore.equipData.codes[itemId] != 0;
                            }
                            // The lengths entry serves as the item's price for this display, for
                            // buying and for the sell refund.
                            price = GameCore.equipData.lengths[itemId];
                        }
                    } else if (pendingFocus == 1) { // 道具
                        if (itemId >= 0 && cursor < listSize) {
                            // For items and other goods, the details text is just the name.
                            details = new StringBuffer(GameCore.itemData.names[itemId]);
                            description.append(GameCore.itemData.texts[itemId]);
                            if (!busy) {
                                description.append(" " + GameCore.itemInv.slotCounts[cursor] + "个");
                            }
                            if (suspended) {
                                canSell = GameCore.itemData.codes[itemId] != 0;
                            }
                            price = GameCore.itemData.lengths[itemId];
                        }
                    } else if (pendingFocus == 2) { // 其他
                        if (itemId >= 0 && cursor < listSize) {
                            details = new StringBuffer(GameCore.otherData.names[itemId]);
                            description.append(GameCore.otherData.texts[itemId]);
                            if (!busy) {
                                description.append(" " + GameCore.otherInv.slotCounts[cursor] + "个");
                            }
                            if (suspended) {
                                canSell = GameCore.otherData.codes[itemId] != 0;
                            }
                            price = GameCore.otherData.lengths[itemId];
                        }
                    }
                    // The shop shows the full price at x=100. The sell screen shows either a
                    // refusal or price / 5 at x=114. The normal bag shows no price line.
                    if (busy) {
                        if (price >= 0) {
                            GameCore.drawOutlinedText(canvas, "价格：" + price, 100, 52, 20, 0, 16777215);
                        }
                    } else if (suspended && price >= 0) {
                        if (!canSell) {
                            GameCore.drawOutlinedText(canvas, "此物品不能出售", 114, 52, 20, 0, 16777215);
                        } else {
                            GameCore.drawOutlinedText(canvas, "售价：" + (price / 5), 114, 52, 20, 0, 16777215);
                        }
                    }
                    if (description != null) {
                        // The description is centred on x=160 (anchor 17 is TOP | HCENTER) in the
                        // lower panel; the details go through drawScrollingText from x=86, and
                        // clipToPanel runs right after it.
                        GameCore.drawOutlinedText(canvas, description.toString(), 160, 159, 17, 0, 16777215);
                        GameCore.drawScrollingText(canvas, details.toString(), 86,
                                199 + GameCore.font.getHeight() - 40,
                                0, 0, 16777215, 155, 36 - GameCore.font.getHeight());
                        clipToPanel(canvas);
                    }
                }
            }
        }
        // 在按钮上绘制物品图标
        if (busy) {
            if (pendingFocus == 0) {
                // Shop equipment draws at most the 21 visible cells, taking ids from index
                // scrollPos * 7 onward. Each icon sits one pixel right of and below its button, at
                // 84 + 21 * (i % 7), 75 + 22 * (i / 7).
                for (i = 0; i < 21 && i + scrollPos * 7 < GameCore.shopEquipIds.length; i++) {
                    // Negative ids are empty entries and get no icon.
                    if (GameCore.shopEquipIds[i + scrollPos * 7] >= 0) {
                        drawIcon(canvas, GameCore.equipData.flags[GameCore.shopEquipIds[i + scrollPos * 7]],
                                86 + i % 7 * 21 - 2, 75 + i / 7 * 22);
                    }
                }
            } else if (pendingFocus == 1) {
                for (i = 0; i < GameCore.shopItemIds.length; i++) {
                    drawIcon(canvas, GameCore.itemData.flags[GameCore.shopItemIds[i + scrollPos * 7]],
                            86 + i % 7 * 21 - 2, 75 + i / 7 * 22);
                }
            } else if (pendingFocus == 2) {
                for (i = 0; i < GameCore.shopOtherIds.length; i++) {
                    if (GameCore.shopOtherIds[i + scrollPos * 7] >= 0) {
                        drawIcon(canvas, GameCore.otherData.flags[GameCore.shopOtherIds[i + scrollPos * 7]],
                                86 + i % 7 * 21 - 2, 75 + i / 7 * 22);
                    }
                }
            }
        } else if (pendingFocus == 0) {
            // The flags entry of each id in slotIds is the value that drawIcon receives.
            for (i = 0; i < 21 && i < GameCore.equipInv.count; i++) {
                if (GameCore.equipInv.slotIds[i + scrollPos * 7] >= 0) {
                    drawIcon(canvas, GameCore.equipData.flags[GameCore.equipInv.slotIds[i + scrollPos * 7]],
                            86 + i % 7 * 21 - 2, 75 + i / 7 * 22);
                }
            }
        } else if (pendingFocus == 1) {
            for (i = 0; i < GameCore.itemInv.count; i++) {
                drawIcon(canvas, GameCore.itemData.flags[GameCore.itemInv.slotIds[i + scrollPos * 7]],
                        86 + i % 7 * 21 - 2, 75 + i / 7 * 22);
            }
        } else if (pendingFocus == 2) {
            for (i = 0; i < GameCore.otherInv.count; i++) {
                drawIcon(canvas, GameCore.otherData.flags[GameCore.otherInv.slotIds[i + scrollPos * 7]],
                        86 + i % 7 * 21 - 2, 75 + i / 7 * 22);
            }
        }
        // 滚动条
        if (slotCount > 3) {
            // The bar sits flush against the grid frame's right edge (76 + 167 = 243) and is given
            // the cursor's row, cursor / 7; it appears only when the list needs more than three
            // rows.
            drawScrollbar(canvas, 243 - (scrollbarWidth + 4), 59, 75, cursor / 7);
        }
    }

    /**
     * Three input states, in priority order: an open confirm popup takes every key, then the
     * category row while transitioning is true, then the item grid.
     */
    void handleKeyAction(int key) {
        int category;
        if (GameCore.confirmPopup.visible) {
            // Work happens only when handleKey returns 1; selectedIndex then tells which of the
            // two popup choices was taken.
            if (GameCore.confirmPopup.handleKey(key) == 1) {
                if (busy) { // 商店：确认买入
                    // Only mode 0 buys; gold is checked again at confirm, before spend runs.
                    if (GameCore.confirmPopup.selectedIndex != 0 || !GameCore.hasMoney(price)) {
                        return;
                    }
                    // Money is spent before the add. The add uses selectedSlot, the id captured on
                    // OK; the cursor check only confirms that the cell still holds an entry.
                    GameCore.spendMoney(price);
                    switch (pendingFocus) {
                        case 0:
                            if (cursor < GameCore.shopEquipIds.length && GameCore.shopEquipIds[cursor] >= 0) {
                                GameCore.equipInv.add(selectedSlot);
                            }
                            break;
                        case 1:
                            if (cursor < GameCore.shopItemIds.length && GameCore.shopItemIds[cursor] >= 0) {
                                GameCore.itemInv.add(selectedSlot);
                            }
                            break;
                        case 2:
                            if (cursor < GameCore.shopOtherIds.length && GameCore.shopOtherIds[cursor] >= 0) {
                                GameCore.otherInv.add(selectedSlot);
                            }
                            break;
                    }
                } else if (suspended) { // 出售：确认卖出，按价格的1/5退钱
                    if (GameCore.confirmPopup.selectedIndex == 0) {
                        switch (pendingFocus) {
                            case 0:
                                GameCore.equipInv.remove(selectedSlot);
                                break;
                            case 1:
                                GameCore.itemInv.remove(selectedSlot);
                                break;
                            case 2:
                                GameCore.otherInv.remove(selectedSlot);
                                break;
                        }
                        // price is whatever paintItems last stored for the hovered cell, since the
                        // sell OK path does not set it; a zero price refunds nothing.
                        if (price > 0) {
                            GameCore.addMoney(price / 5);
                        }
                    }
                } else { // 正常物品菜单
                    // Choice 0 runs the use path and any other choice runs the discard path.
                    if (GameCore.confirmPopup.selectedIndex == 0) {
                        switch (pendingFocus) {
                            case 0:
                                if (cursor < GameCore.equipInv.count && GameCore.equipInv.slotIds[cursor] >= 0) {
                                    // Equipment is used on another screen: the flag, prevScreenId
                                    // and savedCursor are set before screen 0 opens, and cursor is
                                    // reset to 0 for that screen.
                                    equipPending = true;
                                    prevScreenId = screenId;
                                    savedCursor = pendingFocus;
                                    cursor = 0;
                                    screenId = 0;
                                    GameCore.openScreen(screenId);
                                }
                                break;
                            case 1:
                                if (cursor < GameCore.itemInv.count && GameCore.itemInv.slotIds[cursor] >= 0) {
                                    // itemType decides the action. 2 opens screen 0 with itemPending
                                    // set, 3 is used on the whole party, 5 is consumed, and
                                    // anything else shows a message.
                                    category = GameCore.itemData.itemType[GameCore.itemInv.slotIds[cursor]];
                                    if (category == 2) {
                                        prevScreenId = screenId;
                                        savedCursor = pendingFocus;
                                        itemPending = true;
                                        cursor = 0;
                                        screenId = 0;
                                        GameCore.openScreen(screenId);
                                    } else if (category == 3) {
                                        // Type 3 passes both the grid cursor and the item id to
                                        // useItem.
                                        GameCore.instance.useItem(cursor, selectedSlot);
                                    } else if (category == 5) { // 消耗品：按两组效果处理后移除
                                        int times;
                                        // Both effect slots act the same way. Effect 1 adds item
                                        // id 3 and effect 2 adds item id 7, once per point of the
                                        // matching power. Effect 11 sets changingMap and enters
                                        // map 0, and other values do nothing. With effect 1 and
                                        // power 2, two copies of id 3 are added.
                                        switch (GameCore.itemData.itemEffect[GameCore.itemInv.slotIds[cursor]]) {
                                            case 1:
                                                for (times = 0; times < GameCore.itemData.itemPower[GameCore.itemInv.slotIds[cursor]]; times++) {
                                                    GameCore.itemInv.add((byte) 3);
                                                }
                                                break;
                                            case 2:
                                                for (times = 0; times < GameCore.itemData.itemPower[GameCore.itemInv.slotIds[cursor]]; times++) {
                                                    GameCore.itemInv.add((byte) 7);
                                                }
                                                break;
                                            case 11:
                                                GameCore.changingMap = true;
                                                MapScreen.enterMap((byte) 0);
                                                break;
                                        }
                                        // The second effect runs even after the first one has
                                        // started a map change.
                                        switch (GameCore.itemData.itemEffect2[GameCore.itemInv.slotIds[cursor]]) {
                                            case 1:
                                                for (times = 0; times < GameCore.itemData.itemPower2[GameCore.itemInv.slotIds[cursor]]; times++) {
                                                    GameCore.itemInv.add((byte) 3);
                                                }
                                                break;
                                            case 2:
                                                for (times = 0; times < GameCore.itemData.itemPower2[GameCore.itemInv.slotIds[cursor]]; times++) {
                                                    GameCore.itemInv.add((byte) 7);
                                                }
                                                break;
                                            case 11:
                                                GameCore.changingMap = true;
                                                MapScreen.enterMap((byte) 0);
                                                break;
                                        }
                                        // Removal comes after both effect lookups, since each of
                                        // them reads itemInv.slotIds[cursor].
                                        GameCore.itemInv.remove(selectedSlot);
                                    } else {
                                        GameCore.showMessage("\u6b64\u5904\u4e0d\u80fd\u4f7f\u7528\u8be5\u7269\u54c1");
                                    }
                                }
                                break;
                            case 2:
                                // Other goods cannot be used from this menu and always shows a message.
                                GameCore.showMessage("\u6b64\u7269\u54c1\u4e0d\u80fd\u4f7f\u7528");
                                break;
                        }
                    } else {
                        switch (pendingFocus) {
                            case 0:
                                // Discarding is refused when the item's codes entry is 0, the same
                                // entry that blocks selling.
                                if (GameCore.equipData.codes[GameCore.equipInv.slotIds[cursor]] == 0) {
                                    GameCore.showMessage("\u6b64\u7269\u54c1\u4e0d\u80fd\u4e22\u5f03");
                                } else {
                                    GameCore.equipInv.remove(selectedSlot);
                                }
                                break;
                            case 1:
                                if (GameCore.itemData.codes[GameCore.itemInv.slotIds[cursor]] == 0) {
                                    GameCore.showMessage("\u6b64\u7269\u54c1\u4e0d\u80fd\u4e22\u5f03");
                                } else {
                                    GameCore.itemInv.remove(selectedSlot);
                                }
                                break;
                            case 2:
                                if (GameCore.otherData.codes[GameCore.otherInv.slotIds[cursor]] == 0) {
                                    GameCore.showMessage("\u6b64\u7269\u54c1\u4e0d\u80fd\u4e22\u5f03");
                                } else {
                                    GameCore.otherInv.remove(selectedSlot);
                                }
                                break;
                        }
                    }
                }
            }
        } else if (transitioning) {
            // Keys on the category row. After any key, the row count and the bounce state below
            // are refreshed.
            switch (key) {
                case -7: // 返回
                    // Back from shop or sell closes the screen and clears both modes and subState.
                    // In normal mode it calls activate instead.
                    if (busy || suspended) {
                        // onExit and releaseImages free the screen's images before the mode flags
                        // are cleared.
                        onExit();
                        releaseImages();
                        busy = false;
                        suspended = false;
                        GameCore.subState = 0;
                    } else {
                        activate();
                    }
                    break;
                case -6:
                case 6:
                case 8: // 选择
                    // Selecting moves focus into the grid at cell 0 and leaves the box and icon at
                    // rest.
                    cursor = 0;
                    transitioning = false;
                    bounceOffset = 0;
                    iconBounce = 0;
                    break;
                case 1: // 上
                    // Up leaves the row only in the normal bag; battle, shop and sell ignore it.
                    if (!inputLocked && !busy && !suspended) {
                        activate();
                    }
                    break;
                case 2: // 左
                    // Left and right wrap: with three categories, left from 0 goes to 2 and right
                    // from 2 goes to 0.
                    if (pendingFocus > 0) {
                        pendingFocus--;
                    } else {
                        pendingFocus = (byte)(categoryCount - 1);
                    }
                    break;
                case 5: // 右
                    if (pendingFocus < categoryCount - 1) {
                        pendingFocus++;
                    } else {
                        pendingFocus = 0;
                    }
                    break;
            }
            // 更新滚动列表的行数
            switch (pendingFocus) {
                case 0:
                    // In the shop the rows are the shop's list, not the bag's.
                    int listed = busy ? GameCore.shopEquipIds.length : GameCore.equipInv.count;
                    // Category 0 rounds its list length up to whole rows of 7, with a floor of 3.
                    // 16 entries give 16 / 7 = 2, plus 1 for the remainder, so 3 rows; 25 entries
                    // give 4 rows, which enables scrolling and the scrollbar. Categories 1 and 2
                    // are fixed at three rows.
                    slotCount = (byte)(listed / 7);
                    if (listed % 7 != 0) {
                        slotCount++;
                    }
                    if (slotCount < 3) {
                        slotCount = 3;
                    }
                    break;
                case 1:
                case 2:
                    slotCount = 3;
                    break;
            }
            // The newly focused icon restarts its bounce going up, with the icon raised 1 pixel.
            bouncingUp = true;
            bounceOffset = 0;
            iconBounce = 1;
        } else {
            // Grid keys; the cursor moves over all 7 * slotCount cells, including empty ones.
            switch (key) {
                case -7: // 左软件/返回
                    // Back in battle closes the menu and reports choice 3 to the battle; elsewhere
                    // it hands focus back through deactivate.
                    if (inputLocked) { // 战斗模式直接返回
                        onExit();
                        releaseImages();
                        BattleManager.onMenuSelect(3, -1);
                    } else {
                        deactivate();
                    }
                    break;
                case -6:
                case 8: // 选择/OK
                    // Cleared first so that a stale id from an earlier press cannot open the popup
                    // on an empty cell.
                    selectedSlot = -1;
                    if (inputLocked) { // 战斗模式
                        // Battle accepts only category 1 items, and an empty slot (-1) returns
                        // without a message.
                        if (pendingFocus != 1) {
                            GameCore.showMessage("\u6b64\u5904\u4e0d\u80fd\u4f7f\u7528");
                        } else if (GameCore.itemInv.slotIds[cursor] == -1) {
                            return;
                        } else {
                            // The item id becomes the battle skill, and itemType picks the
                            // battle command. Type 1 is refused when battleType is 3.
                            BattleManager.actionType = 2;
                            BattleManager.skillIndex = GameCore.itemInv.slotIds[cursor];
                            category = GameCore.itemData.itemType[GameCore.itemInv.slotIds[cursor]];
                            if (category == 2) {
                                // Type 2 with a one-member party starts the command at once on
                                // actingUnit; with more members it goes through menu choice 2.
                                if (GameCore.partySize == 1) {
                                    BattleManager.beginCommand((byte) 0, BattleManager.actingUnit);
                                } else {
                                    BattleManager.onMenuSelect(2, 5);
                                }
                            } else if (category == 3) {
                                BattleManager.onMenuSelect(9, 5);
                            } else if (category == 0) {
                                BattleManager.onMenuSelect(1, 5);
                            } else if (category == 1) {
                                if (BattleManager.battleType == 3) {
                                    GameCore.showMessage("\u6b64\u5904\u4e0d\u80fd\u4f7f\u7528");
                                } else {
                                    BattleManager.onMenuSelect(8, 5);
                                }
                            } else {
                                GameCore.showMessage("\u6b64\u5904\u4e0d\u80fd\u4f7f\u7528");
                            }
                        }
                    } else if (busy) { // 商店购买
                        // Reads the id and price of the hovered shop entry; a cursor beyond the
                        // list leaves selectedSlot at -1, so nothing opens.
                        switch (pendingFocus) {
                            case 0:
                                if (cursor < GameCore.shopEquipIds.length && GameCore.shopEquipIds[cursor] >= 0) {
                                    selectedSlot = GameCore.shopEquipIds[cursor];
                                    price = GameCore.equipData.lengths[selectedSlot];
                                }
                                break;
                            case 1:
                                if (cursor < GameCore.shopItemIds.length && GameCore.shopItemIds[cursor] >= 0) {
                                    selectedSlot = GameCore.shopItemIds[cursor];
                                    price = GameCore.itemData.lengths[selectedSlot];
                                }
                                break;
                            case 2:
                                if (cursor < GameCore.shopOtherIds.length && GameCore.shopOtherIds[cursor] >= 0) {
                                    selectedSlot = GameCore.shopOtherIds[cursor];
                                    price = GameCore.otherData.lengths[selectedSlot];
                                }
                                break;
                        }
                        // Gold is checked here to show the message, and checked again when the
                        // purchase is confirmed.
                        if (selectedSlot >= 0) {
                            if (!GameCore.hasMoney(price)) {
                                GameCore.showMessage("\u94dc\u94b1\u4e0d\u8db3");
                            } else {
                                GameCore.confirmPopup.setContent("确定买入", GameStrings.yesNoLabels);
                            }
                        }
                    } else if (suspended) { // 出售物品
                        // canSell is refreshed from the chosen item, so the sell popup opens only
                        // for items with a nonzero codes entry.
                        switch (pendingFocus) {
                            case 0:
                                if (cursor < GameCore.equipInv.count && GameCore.equipInv.slotIds[cursor] >= 0) {
                                    selectedSlot = GameCore.equipInv.slotIds[cursor];
                                    canSell = GameCore.equipData.codes[selectedSlot] != 0;
                                }
                                break;
                            case 1:
                                if (cursor < GameCore.itemInv.count && GameCore.itemInv.slotIds[cursor] >= 0) {
                                    selectedSlot = GameCore.itemInv.slotIds[cursor];
                                    canSell = GameCore.itemData.codes[selectedSlot] != 0;
                                }
                                break;
                            case 2:
                                if (cursor < GameCore.otherInv.count && GameCore.otherInv.slotIds[cursor] >= 0) {
                                    selectedSlot = GameCore.otherInv.slotIds[cursor];
                                    canSell = GameCore.otherData.codes[selectedSlot] != 0;
                                }
                                break;
                        }
                        if (selectedSlot >= 0) {
                            if (canSell) {
                                GameCore.confirmPopup.setContent("确定卖出", GameStrings.yesNoLabels);
                            } else {
                                GameCore.showMessage("\u8be5\u7269\u54c1\u4e0d\u80fd\u51fa\u552e");
                            }
                        }
                    } else { // 用/弃菜单
                        switch (pendingFocus) {
                            case 0:
                                if (cursor < GameCore.equipInv.count && GameCore.equipInv.slotIds[cursor] >= 0) {
                                    selectedSlot = GameCore.equipInv.slotIds[cursor];
                                }
                                break;
                            case 1:
                                if (cursor < GameCore.itemInv.count && GameCore.itemInv.slotIds[cursor] >= 0) {
                                    selectedSlot = GameCore.itemInv.slotIds[cursor];
                                }
                                break;
                            case 2:
                                if (cursor < GameCore.otherInv.count && GameCore.otherInv.slotIds[cursor] >= 0) {
                                    selectedSlot = GameCore.otherInv.slotIds[cursor];
                                }
                                break;
                        }
                        // The bag opens an untitled use/discard popup for any non-empty entry.
                        if (selectedSlot >= 0) {
                            GameCore.confirmPopup.setContent(null, GameStrings.useDiscardLabels);
                        }
                    }
                    break;
                case 1: // 上
                    // Up from the top row leaves the grid, except in battle. Otherwise the page
                    // scrolls up when the cursor is on the top visible row; for example, scrollPos
                    // 1 and cursor 9 become scrollPos 0 and cursor 2.
                    if (cursor < 7) {
                        if (!inputLocked) {
                            deactivate();
                        }
                    } else {
                        if (cursor / 7 == scrollPos) {
                            scrollPos--;
                        }
                        cursor -= 7;
                    }
                    break;
                case 2: // 左
                    if (cursor > 0) {
                        // Left scrolls back a row only when moving off the first cell of the top
                        // visible row.
                        if (cursor % 7 == 0 && scrollPos > 0 && cursor / 7 == scrollPos) {
                            scrollPos--;
                        }
                        cursor--;
                    } else {
                        // Left from cell 0 wraps to the last cell and shows the last page; with
                        // slotCount 4 that is cursor 27 and scrollPos 1.
                        cursor = (byte)(7 * slotCount - 1);
                        scrollPos = (byte)(slotCount - 3);
                    }
                    break;
                case 5: // 右
                    if (cursor < 7 * slotCount - 1) {
                        cursor++;
                        // Right scrolls one row when the cursor steps onto the first cell below
                        // the visible rows, (scrollPos + 3) * 7; for example, stepping from 20 to
                        // 21 with scrollPos 0 sets scrollPos 1. The last cell wraps to 0 and the
                        // top page.
                        if (scrollPos < slotCount - 3 && (scrollPos + 3) * 7 == cursor) {
                            scrollPos++;
                        }
                    } else {
                        cursor = 0;
                        scrollPos = 0;
                    }
                    break;
                case 6: // 下
                    // Down is allowed above the bottom row and scrolls when leaving the bottom
                    // visible row, scrollPos + 2. From the bottom row it wraps to the same column
                    // of the top row; for example, cursor 16 with three rows becomes 2.
                    if (cursor < 7 * (slotCount - 1)) {
                        if (cursor / 7 == scrollPos + 3 - 1) {
                            scrollPos++;
                        }
                        cursor += 7;
                    } else {
                        cursor %= 7;
                        scrollPos = 0;
                    }
                    break;
            }
        }
    }

    /**
     * Drops the three category icon references and removes the same ids from ImageLoader that
     * onEnter loaded; iconSheet and scoreIcon are kept.
     */
    void onExit() {
        icons[0] = null;
        icons[1] = null;
        icons[2] = null;
        ImageLoader.removeImage(ImageLoader.byteIds3[0]);
        ImageLoader.removeImage(ImageLoader.byteIds3[1]);
        ImageLoader.removeImage(ImageLoader.byteIds3[2]);
    }
}
