/*
 * Runs a singleton three-tab item screen over the potion, weapon and armor bags, in modes picked
 * by inherited flags: plain inventory, shop buying (dialogOpen), selling (popupOpen) and battle
 * use (busy). init sets the starting focus and loads the tab images, paintContent draws the tab
 * row and a 7-by-3 item grid, and onKey moves focus between the tab row (transitioning true) and
 * the grid. pendingState holds the tab, state the absolute cell index, scrollIndex the top visible
 * row and segmentCount the total rows. Confirmed choices pass through GameState.commandMenu, and
 * onClose frees the tab images that init reloads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemMenu extends GameScreen
{

     /**
      * Lazily creates the one shared menu, and every later call returns that same object, so its
      * fields keep their values between openings.
      */
     static ItemMenu getInstance()
    {
        if(instance == null)
            instance = new ItemMenu();
        return instance;
    }

    /**
     * Starts with three tabs, price -1 as the marker for no price, a rising bob, and selected 2;
     * onKey saves selected and sets it to 0 before opening a submenu.
     */
    private ItemMenu()
    {
        slotCount = 3;
        slotImages = new Image[3];
        price = -1;
        panelY = 51;
        bobbingUp = true;
        bobOffset = 0;
        liftOffset = 0;
        selected = 2;
    }

    void init()
    {
        itemCount = 4;
        GameScreen.loadImages();
        // In shop or sell mode input starts disabled and focus starts on the tab row with the
        // weapon tab (1) chosen and cell 0 current.
        if(dialogOpen || popupOpen)
        {
            inputEnabled = false;
            transitioning = true;
            pendingState = 1;
            scrollIndex = 0;
            state = 0;
        } else
        {
            // In battle use focus starts directly on the grid, still on tab 1 and cell 0, because
            // the tab row cannot be entered there.
            if(busy)
            {
                inputEnabled = false;
                transitioning = false;
                pendingState = 1;
                scrollIndex = 0;
                state = 0;
            } else
            {
                // Plain inventory starts with no tab and no cell chosen (-1 for both) and input
                // enabled.
                inputEnabled = true;
                transitioning = false;
                pendingState = -1;
                scrollIndex = 0;
                state = -1;
            }
        }
        // The sprite sheet is loaded once and kept, while the badge and the three tab images are
        // fetched on every init because onClose drops the tab images.
        if(spriteSheet == null)
            spriteSheet = ImageLoader.getImage(178);
        badgeImage = ImageLoader.getImage(164);
        slotImages[0] = ImageLoader.getImage((int)ImageLoader.byteIds3[0]);
        slotImages[1] = ImageLoader.getImage((int)ImageLoader.byteIds3[1]);
        slotImages[2] = ImageLoader.getImage((int)ImageLoader.byteIds3[2]);
        // Three rows are visible at once; onKey raises this when a potion list needs more rows.
        segmentCount = 3;
    }

    /**
     * The tab row sits at y 70 in battle, shop and sell modes and paintItems is skipped there; in
     * plain inventory paintItems runs first and the tabs sit at y 99. The two outlines frame the
     * grid and the text panel before the grid contents are drawn over them.
     */
    void paintContent(Graphics g)
    {
        paintCounter(g);
        if(busy || dialogOpen || popupOpen)
        {
            paintRow(g, 70);
        } else
        {
            paintItems(g);
            paintRow(g, 99);
        }
        drawOutline(g, 36, 84, 167, 105);
        drawOutline(g, 36, 193, 167, 50);
        paintItems2(g);
    }

    void paintRow(Graphics g, int y)
    {
        // Centres the tab row: with three tabs the offset is (5 - 3) * 13 = 26 pixels, and tabs
        // are 29 pixels apart.
        columnOffset = (byte)((5 - slotCount) * 13);
        if(busy)
        {
            // In battle only the weapon tab is drawn; 16 - -13 is 29, the same x as tab index 1 in
            // the loop below.
            g.drawImage(tileImage, (columnOffset + originX + 16) - -13, y, 20);
            g.drawImage(slotImages[1], (columnOffset + originX + 16) - -13, y - 7, 20);
        } else
        {
            for(int i = 0; i < slotCount; i++)
                if(pendingState == i)
                {
                    // the selected tab bobs up and down while the tab row has focus
                    if(!transitioning)
                    {
                        bobOffset = 0;
                        liftOffset = 3;
                    } else
                    if(bobbingUp)
                    {
                        if(bobOffset >= 3)
                        {
                            if(liftOffset >= 3)
                                bobbingUp = false;
                            else
                                liftOffset++;
                        } else
                        {
                            bobOffset++;
                        }
                    } else
                    if(bobOffset <= 0)
                    {
                        if(liftOffset <= 0)
                            bobbingUp = true;
                        else
                            liftOffset--;
                    } else
                    {
                        bobOffset--;
                    }
                    // The tile rises by bobOffset and the icon rises by liftOffset on top of its
                    // usual 7-pixel offset, so the icon trails the tile.
                    g.drawImage(tileImage, columnOffset + originX + 29 * i, y - bobOffset, 20);
                    g.drawImage(slotImages[i], columnOffset + originX + 29 * i, (y - 7) - liftOffset, 20);
                } else
                {
                    g.drawImage(tileImage, columnOffset + originX + 29 * i, y, 20);
                    g.drawImage(slotImages[i], columnOffset + originX + 29 * i, y - 7, 20);
                }

        }
    }

    /**
     * Draws the grid cells, the text for the highlighted cell, the item icons and the scrollbar.
     * Cells are 16 pixels square with gaps of 5 across and 6 down, giving a pitch of 21 by 22
     * pixels.
     */
    void paintItems2(Graphics g)
    {
        int colGap = 5;
        int rowGap = 6;
        byte itemId = -1;
        int itemTotal = 0;
        StringBuffer description = null;
        StringBuffer title = null;
        // Looks up the item under the cursor, from the shop id lists in shop mode and from the bag
        // kinds otherwise. itemId stays -1 when the cursor is past the end of the list or no cell
        // is current.
        if(state >= 0)
            if(dialogOpen)
            {
                if(pendingState == 0)
                {
                    itemTotal = GameState.shopPotionIds.length;
                    if(state < itemTotal)
                        itemId = GameState.shopPotionIds[state];
                } else
                if(pendingState == 1)
                {
                    itemTotal = GameState.shopWeaponIds.length;
                    if(state < itemTotal)
                        itemId = GameState.shopWeaponIds[state];
                } else
                if(pendingState == 2)
                {
                    itemTotal = GameState.shopArmorIds.length;
                    if(state < itemTotal)
                        itemId = GameState.shopArmorIds[state];
                }
            } else
            {
                if(pendingState == 0)
                {
                    itemTotal = GameState.potionBag.count;
                    if(state < itemTotal)
                        itemId = GameState.potionBag.kinds[state];
                } else
                if(pendingState == 1)
                {
                    itemTotal = GameState.weaponBag.count;
                    if(state < itemTotal)
                        itemId = GameState.weaponBag.kinds[state];
                } else
                if(pendingState == 2)
                {
                    itemTotal = GameState.armorBag.count;
                    if(state < itemTotal)
                        itemId = GameState.armorBag.kinds[state];
                }
            }
        for(int col = 0; col < 7; col++)
        {
            for(int row = 0; row < 3; row++)
            {
                // A cell's absolute index is col + (scrollIndex + row) * 7. For example, with
                // scrollIndex 1, the cell at row 0, col 2 is index 9. The highlight and its text
                // appear only while the grid has focus.
                drawSelector(g, (46 + col * (16 + colGap)) - 3, 114 + row * (16 + rowGap), false);
                if(col + scrollIndex * 7 + row * 7 == state && !transitioning)
                {
                    drawSelector(g, (46 + col * (16 + colGap)) - 3, (114 + row * (16 + rowGap)) - 1, true);
                    description = new StringBuffer();
                    title = new StringBuffer();
                    // price is reset before each lookup, so an empty cell shows no price and no
                    // sell line.
                    price = -1;
                    if(pendingState == 0)
                    {
                        if(itemId >= 0 && state < itemTotal)
                        {
                            // Description lines are joined with "^". Only bonuses above zero are
                            // added, and the use-level line comes last with no trailing separator.
                            description.append((new StringBuffer()).append(GameState.potionTable.texts[itemId]).append("^").toString());
                            if(GameState.potionTable.healthBonus[itemId] > 0)
                                description.append((new StringBuffer()).append("\u751F\u547D\u503C\uFF1A+").append(GameState.potionTable.healthBonus[itemId]).append("^").toString());
                            if(GameState.potionTable.energyBonus[itemId] > 0)
                                description.append((new StringBuffer()).append("\u5185\u529B\u503C\uFF1A+").append(GameState.potionTable.energyBonus[itemId]).append("^").toString());
                            if(GameState.potionTable.attackBonus[itemId] > 0)
                                description.append((new StringBuffer()).append("\u653B\u51FB\uFF1A+").append(GameState.potionTable.attackBonus[itemId]).append("^").toString());
                            if(GameState.potionTable.defenseBonus[itemId] > 0)
                                description.append((new StringBuffer()).append("\u9632\u5FA1\uFF1A+").append(GameState.potionTable.defenseBonus[itemId]).append("^").toString());
                            if(GameState.potionTable.agilityBonus[itemId] > 0)
                                description.append((new StringBuffer()).append("\u654F\u6377\uFF1A+").append(GameState.potionTable.agilityBonus[itemId]).append("^").toString());
                            description.append((new StringBuffer()).append("\u4F7F\u7528\u7B49\u7EA7\uFF1A").append(GameState.potionTable.useLevels[itemId]).toString());
                            title.append(GameState.potionTable.names[itemId]);
                            // Outside the shop the title gets the held count from the bag's
                            // descriptions at the same index.
                            if(!dialogOpen)
                                title.append((new StringBuffer()).append(" ").append(GameState.potionBag.descriptions[state]).append("\u4E2A").toString());
                            if(popupOpen)
                                sellable = GameState.potionTable.codes[itemId] != 0;
                            // Potion prices come from the lengths table, and the same field feeds
                            // both the shop price and the sell price.
                            price = GameState.potionTable.lengths[itemId];
                        }
                    } else
                    if(pendingState == 1)
                    {
                        if(itemId >= 0 && state < itemTotal)
                        {
                            // For weapons and armor the description comes from the names table and
                            // the title from the amounts table.
                            description = new StringBuffer(GameState.weaponTable.names[itemId]);
                            title.append(GameState.weaponTable.amounts[itemId]);
                            if(!dialogOpen)
                                title.append((new StringBuffer()).append(" ").append(GameState.weaponBag.descriptions[state]).append("\u4E2A").toString());
                            if(popupOpen)
                                sellable = GameState.weaponTable.sellable[itemId] != 0;
                            price = GameState.weaponTable.prices[itemId];
                        }
                    } else
                    if(pendingState == 2)
                    {
                        if(itemId >= 0 && state < itemTotal)
                        {
                            description = new StringBuffer(GameState.armorTable.names[itemId]);
                            title.append(GameState.armorTable.amounts[itemId]);
                            if(!dialogOpen)
                                title.append((new StringBuffer()).append(" ").append(GameState.armorBag.descriptions[state]).append("\u4E2A").toString());
                            if(popupOpen)
                                sellable = GameState.armorTable.sellable[itemId] != 0;
                            price = GameState.armorTable.prices[itemId];
                        }
                    }
                    // The shop shows the full price. Sell mode shows a fifth of it, so 120 becomes
                    // 24, or a refusal when the item cannot be sold; in sell mode the price set
                    // here is the one the confirm step in onKey pays out.
                    if(dialogOpen)
                    {
                        if(price >= 0)
                            GameState.drawText(g, (new StringBuffer()).append("\u4EF7\u683C\uFF1A").append(price).toString(), 60, 92, 20, 0, 0xffffff);
                    } else
                    if(popupOpen && price >= 0)
                        if(!sellable)
                            GameState.drawText(g, "\u6B64\u7269\u54C1\u4E0D\u80FD\u51FA\u552E", 74, 92, 20, 0, 0xffffff);
                        else
                            GameState.drawText(g, (new StringBuffer()).append("\u552E\u4EF7\uFF1A").append(price / 5).toString(), 74, 92, 20, 0, 0xffffff);
                    // title is always set once this branch runs, so the title and text box are
                    // drawn even for an empty cell, with empty text.
                    if(title != null)
                    {
                        GameState.drawText(g, title.toString(), 120, 199, 17, 0, 0xffffff);
                        GameState.drawTextBox(g, description.toString(), 46, 239 + GameState.font.getHeight() - 40, 0, 0, 0xffffff, 155, 36 - GameState.font.getHeight());
                        clipToFrame(g);
                    }
                }
            }

        }

        // Visible icon slots 0 to 20 map to absolute index slot + scrollIndex * 7, placed by slot
        // % 7 and slot / 7. Negative ids mark empty entries and get no icon.
        if(dialogOpen)
        {
            if(pendingState == 0)
            {
                // The potion shop loop stops at 21 visible slots or at the end of the list,
                // whichever comes first.
                for(int slot = 0; slot < 21 && slot + scrollIndex * 7 < GameState.shopPotionIds.length; slot++)
                    if(GameState.shopPotionIds[slot + scrollIndex * 7] >= 0)
                        drawSprite(g, GameState.potionTable.flags[GameState.shopPotionIds[slot + scrollIndex * 7]], 46 + slot % 7 * 21 - 2, 115 + (slot / 7) * 22);

            } else
            if(pendingState == 1)
            {
                for(int slot = 0; slot < GameState.shopWeaponIds.length; slot++)
                    if(GameState.shopWeaponIds[slot + scrollIndex * 7] >= 0)
                        drawSprite(g, GameState.weaponTable.icons[GameState.shopWeaponIds[slot + scrollIndex * 7]], 46 + slot % 7 * 21 - 2, 115 + (slot / 7) * 22);

            } else
            if(pendingState == 2)
            {
                for(int slot = 0; slot < GameState.shopArmorIds.length; slot++)
                    if(GameState.shopArmorIds[slot + scrollIndex * 7] >= 0)
                        drawSprite(g, GameState.armorTable.icons[GameState.shopArmorIds[slot + scrollIndex * 7]], 46 + slot % 7 * 21 - 2, 115 + (slot / 7) * 22);

            }
        } else
        {
            if(pendingState == 0)
            {
                // The bag potion loop stops at 21 slots or at the bag count.
                for(int slot = 0; slot < 21 && slot < GameState.potionBag.count; slot++)
                    if(GameState.potionBag.kinds[slot + scrollIndex * 7] >= 0)
                    {
                        drawSprite(g, GameState.potionTable.flags[GameState.potionBag.kinds[slot + scrollIndex * 7]], 46 + slot % 7 * 21 - 2, 115 + (slot / 7) * 22);
                    }
            } else
            if(pendingState == 1)
            {
                for(int slot = 0; slot < GameState.weaponBag.count; slot++)
                    drawSprite(g, GameState.weaponTable.icons[GameState.weaponBag.kinds[slot + scrollIndex * 7]], 46 + slot % 7 * 21 - 2, 115 + (slot / 7) * 22);

            } else
            if(pendingState == 2)
            {
                for(int slot = 0; slot < GameState.armorBag.count; slot++)
                    drawSprite(g, GameState.armorTable.icons[GameState.armorBag.kinds[slot + scrollIndex * 7]], 46 + slot % 7 * 21 - 2, 115 + (slot / 7) * 22);

            }
        }
        // The scrollbar appears only when there are more than three rows, positioned by the cursor
        // row state / 7.
        if(segmentCount > 3)
            drawScrollbar(g, 203 - (scrollbarWidth + 4), 99, 75, (int)(state / 7));
    }

    /**
     * Keys go, in order of precedence, to an open command menu, then to the tab row while
     * transitioning is true, otherwise to the grid. Values 1, 2, 5, 6 and 8 equal the MIDP Canvas
     * UP, LEFT, RIGHT, DOWN and FIRE game actions.
     */
    void onKey(int keyCode)
    {
        label0:
        {
            // While the command menu is active it takes every key. Only a result of 1 carries on
            // to act on the choice; any other result returns.
            if(!GameState.commandMenu.active)
                break label0;
            if(GameState.commandMenu.handleKey(keyCode) != 1)
                return;
            // Buying checks the price again, spends it, then adds selectedItem to the bag of the
            // current tab, but only if the cursor still points at a real shop entry.
            if(dialogOpen)
            {
                if(!GameState.canAfford(price))
                    return;
                GameState.spend(price);
                switch(pendingState)
                {
                case 0:
                    if(state < GameState.shopPotionIds.length && GameState.shopPotionIds[state] >= 0)
                        GameState.potionBag.addItem(selectedItem);
                    break;

                case 1:
                    if(state < GameState.shopWeaponIds.length && GameState.shopWeaponIds[state] >= 0)
                        GameState.weaponBag.addItem(selectedItem);
                    break;

                case 2:
                    if(state < GameState.shopArmorIds.length && GameState.shopArmorIds[state] >= 0)
                        GameState.armorBag.addItem(selectedItem);
                    break;
                }
                return;
            }
            // Selling proceeds only in command mode 0. It removes the item and pays a fifth of
            // price, for example 50 gives 10 gold, using the price the last paint set for the
            // highlighted item.
            if(popupOpen)
            {
                if(GameState.commandMenu.mode != 0)
                    return;
                switch(pendingState)
                {
                case 0:
                    GameState.potionBag.removeItem(selectedItem);
                    break;

                case 1:
                    GameState.weaponBag.removeItem(selectedItem);
                    break;

                case 2:
                    GameState.armorBag.removeItem(selectedItem);
                    break;
                }
                if(price > 0)
                    GameState.gainGold(price / 5);
                return;
            }
            // In plain inventory, mode 0 means use. Using a potion saves the tab and selection,
            // sets equipPending, puts both cursors at 0 and opens submenu 0, so the submenu's code
            // handles the potion.
            if(GameState.commandMenu.mode == 0)
            {
                switch(pendingState)
                {
                case 0:
                    if(state < GameState.potionBag.count && GameState.potionBag.kinds[state] >= 0)
                    {
                        defaultValue = pendingState;
                        savedSelection = selected;
                        ItemMenu.equipPending = true;
                        state = 0;
                        selected = 0;
                        GameState.openSubmenu(selected);
                    }
                    return;

                case 1:
                    if(state < GameState.weaponBag.count && GameState.weaponBag.kinds[state] >= 0)
                    {
                        // Weapon type 2 opens the submenu with upgradePending set, type 3 equips
                        // straight away, type 5 is consumed for its effects, and any other type
                        // shows a refusal.
                        if(GameState.weaponTable.types[GameState.weaponBag.kinds[state]] == 2)
                        {
                            savedSelection = selected;
                            defaultValue = pendingState;
                            ItemMenu.upgradePending = true;
                            state = 0;
                            selected = 0;
                            GameState.openSubmenu(selected);
                        } else
                        if(GameState.weaponTable.types[GameState.weaponBag.kinds[state]] == 3)
                            GameState.instance.equipItem(state, selectedItem);
                        else
                        if(GameState.weaponTable.types[GameState.weaponBag.kinds[state]] == 5)
                        {
                            // Both effect fields are applied in turn: 1 adds powers (or durations)
                            // copies of kind 3, 2 adds that many of kind 7, and 11 sets forceSkip
                            // and applies player effect 0. For example, effect 1 with powers 2
                            // adds two kind-3 items. The used item is then removed once.
                            switch(GameState.weaponTable.effects[GameState.weaponBag.kinds[state]])
                            {
                            case 1:
                                for(int n = 0; n < GameState.weaponTable.powers[GameState.weaponBag.kinds[state]]; n++)
                                    GameState.weaponBag.addItem((byte)3);

                                break;

                            case 2:
                                for(int n = 0; n < GameState.weaponTable.powers[GameState.weaponBag.kinds[state]]; n++)
                                    GameState.weaponBag.addItem((byte)7);

                                break;

                            case 11:
                                GameState.forceSkip = true;
                                Player.applyEffect((byte)0);
                                break;
                            }
                            switch(GameState.weaponTable.effects2[GameState.weaponBag.kinds[state]])
                            {
                            case 1:
                                for(int n = 0; n < GameState.weaponTable.durations[GameState.weaponBag.kinds[state]]; n++)
                                    GameState.weaponBag.addItem((byte)3);

                                break;

                            case 2:
                                for(int n = 0; n < GameState.weaponTable.durations[GameState.weaponBag.kinds[state]]; n++)
                                    GameState.weaponBag.addItem((byte)7);

                                break;

                            case 11:
                                GameState.forceSkip = true;
                                Player.applyEffect((byte)0);
                                break;
                            }
                            GameState.weaponBag.removeItem(selectedItem);
                        } else
                        {
                            GameState.showMessage("\u6B64\u5904\u4E0D\u80FD\u4F7F\u7528\u8BE5\u7269\u54C1");
                        }
                    }
                    return;

                case 2:
                    GameState.showMessage("\u6B64\u7269\u54C1\u4E0D\u80FD\u4F7F\u7528");
                    return;
                }
                return;
            }
            // Any command mode other than 0 discards. Discarding is refused when the potion code
            // or the sellable flag is 0, the same test selling uses.
            switch(pendingState)
            {
            case 0:
                if(GameState.potionTable.codes[GameState.potionBag.kinds[state]] == 0)
                    GameState.showMessage("\u6B64\u7269\u54C1\u4E0D\u80FD\u4E22\u5F03");
                else
                    GameState.potionBag.removeItem(selectedItem);
                break;

            case 1:
                if(GameState.weaponTable.sellable[GameState.weaponBag.kinds[state]] == 0)
                    GameState.showMessage("\u6B64\u7269\u54C1\u4E0D\u80FD\u4E22\u5F03");
                else
                    GameState.weaponBag.removeItem(selectedItem);
                break;

            case 2:
                if(GameState.armorTable.sellable[GameState.armorBag.kinds[state]] == 0)
                    GameState.showMessage("\u6B64\u7269\u54C1\u4E0D\u80FD\u4E22\u5F03");
                else
                    GameState.armorBag.removeItem(selectedItem);
                break;
            }
            return;
        }
        if(transitioning)
        {
            // focus is on the tab row
            switch(keyCode)
            {
            // Closing from shop or sell releases the tab images, clears both mode flags and sets
            // menuIndex to 0; plain inventory closes through reset.
            case -7:
                if(dialogOpen || popupOpen)
                {
                    onClose();
                    releaseImages();
                    dialogOpen = false;
                    popupOpen = false;
                    GameState.menuIndex = 0;
                } else
                {
                    reset();
                }
                break;

            case -6:
            case 6:
            case 8:
                // Entering the grid puts the cursor on cell 0 and stops the bob.
                state = 0;
                transitioning = false;
                bobOffset = 0;
                liftOffset = 0;
                break;

            case 1:
                // Up on the tab row closes only the plain inventory; the other modes ignore it.
                if(!busy && !dialogOpen && !popupOpen)
                    reset();
                break;

            case 2:
                // Left and right cycle through the tabs and wrap, so left from tab 0 goes to tab 2
                // and right from tab 2 goes to tab 0.
                if(pendingState > 0)
                    pendingState--;
                else
                    pendingState = (byte)(slotCount - 1);
                break;

            case 5:
                if(pendingState < slotCount - 1)
                    pendingState++;
                else
                    pendingState = 0;
                break;
            }
            // Row count is ceil(count / 7) with a minimum of 3, counting the shop list in a shop
            // and the bag otherwise. For example, 16 potions give 3 rows and 23 give 4. Weapon
            // and armor always use 3.
            switch(pendingState)
            {
            case 0:
                segmentCount = (byte)((dialogOpen ? GameState.shopPotionIds.length : GameState.potionBag.count) / 7);
                if((dialogOpen ? GameState.shopPotionIds.length : GameState.potionBag.count) % 7 != 0)
                    segmentCount++;
                if(segmentCount < 3)
                    segmentCount = 3;
                break;

            case 1:
                segmentCount = 3;
                break;

            case 2:
                segmentCount = 3;
                break;
            }
            // Every key handled on the tab row restarts the bob from its low point with a 1-pixel
            // icon lift.
            bobbingUp = true;
            bobOffset = 0;
            liftOffset = 1;
        } else
        {
            // focus is on the item grid
            switch(keyCode)
            {
            case -7:
                // Back in battle frees the images and starts battle action 3 with no target;
                // elsewhere it cancels the screen.
                if(busy)
                {
                    onClose();
                    releaseImages();
                    BattleController.startAction(3, -1);
                } else
                {
                    cancel();
                }
                break;

            case -6:
            case 8:
                // The selection is cleared first, so a cell that fails its checks opens no confirm
                // menu.
                selectedItem = -1;
                if(busy)
                {
                    // In battle only the weapon tab can be used. The item kind becomes the battle
                    // target index, and the type picks the action: type 2 targets directly in
                    // battle mode 1 and otherwise starts action 2, and type 1 is refused while the
                    // battle phase is 3.
                    if(pendingState != 1)
                    {
                        GameState.showMessage("\u6B64\u5904\u4E0D\u80FD\u4F7F\u7528");
                    } else
                    if(GameState.weaponBag.kinds[state] != -1)
                    {
                        BattleController.targetMode = 2;
                        BattleController.targetIndex = GameState.weaponBag.kinds[state];
                        if(GameState.weaponTable.types[GameState.weaponBag.kinds[state]] == 2)
                        {
                            if(GameState.battleMode == 1)
                                BattleController.setTarget((byte)0, BattleController.defaultTarget);
                            else
                                BattleController.startAction(2, 5);
                        } else
                        if(GameState.weaponTable.types[GameState.weaponBag.kinds[state]] == 3)
                            BattleController.startAction(9, 5);
                        else
                        if(GameState.weaponTable.types[GameState.weaponBag.kinds[state]] == 0)
                            BattleController.startAction(1, 5);
                        else
                        if(GameState.weaponTable.types[GameState.weaponBag.kinds[state]] == 1)
                        {
                            if(BattleController.phase == 3)
                                GameState.showMessage("\u6B64\u5904\u4E0D\u80FD\u4F7F\u7528");
                            else
                                BattleController.startAction(8, 5);
                        } else
                        {
                            GameState.showMessage("\u6B64\u5904\u4E0D\u80FD\u4F7F\u7528");
                        }
                    }
                } else
                if(dialogOpen)
                {
                    switch(pendingState)
                    {
                    case 0:
                        if(state < GameState.shopPotionIds.length && GameState.shopPotionIds[state] >= 0)
                        {
                            selectedItem = GameState.shopPotionIds[state];
                            price = GameState.potionTable.lengths[selectedItem];
                        }
                        break;

                    case 1:
                        if(state < GameState.shopWeaponIds.length && GameState.shopWeaponIds[state] >= 0)
                        {
                            selectedItem = GameState.shopWeaponIds[state];
                            price = GameState.weaponTable.prices[selectedItem];
                        }
                        break;

                    case 2:
                        if(state < GameState.shopArmorIds.length && GameState.shopArmorIds[state] >= 0)
                        {
                            selectedItem = GameState.shopArmorIds[state];
                            price = GameState.armorTable.prices[selectedItem];
                        }
                        break;
                    }
                    // The shop confirm menu opens only when the price can be paid; otherwise a
                    // shortage message is shown.
                    if(selectedItem >= 0)
                    {
                        if(GameState.canAfford(price))
                            GameState.commandMenu.show("\u786E\u5B9A\u4E70\u5165", ButtonIds.confirm);
                        else
                            GameState.showMessage("\u94DC\u94B1\u4E0D\u8DB3");
                    }
                } else
                if(popupOpen)
                {
                    switch(pendingState)
                    {
                    case 0:
                        if(state < GameState.potionBag.count && GameState.potionBag.kinds[state] >= 0)
                        {
                            selectedItem = GameState.potionBag.kinds[state];
                            sellable = GameState.potionTable.codes[selectedItem] != 0;
                        }
                        break;

                    case 1:
                        if(state < GameState.weaponBag.count && GameState.weaponBag.kinds[state] >= 0)
                        {
                            selectedItem = GameState.weaponBag.kinds[state];
                            sellable = GameState.weaponTable.sellable[selectedItem] != 0;
                        }
                        break;

                    case 2:
                        if(state < GameState.armorBag.count && GameState.armorBag.kinds[state] >= 0)
                        {
                            selectedItem = GameState.armorBag.kinds[state];
                            sellable = GameState.armorTable.sellable[selectedItem] != 0;
                        }
                        break;
                    }
                    // The sell confirm menu opens only for sellable items.
                    if(selectedItem >= 0)
                        if(sellable)
                            GameState.commandMenu.show("\u786E\u5B9A\u5356\u51FA", ButtonIds.confirm);
                        else
                            GameState.showMessage("\u8BE5\u7269\u54C1\u4E0D\u80FD\u51FA\u552E");
                } else
                {
                    switch(pendingState)
                    {
                    case 0:
                        if(state < GameState.potionBag.count && GameState.potionBag.kinds[state] >= 0)
                            selectedItem = GameState.potionBag.kinds[state];
                        break;

                    case 1:
                        if(state < GameState.weaponBag.count && GameState.weaponBag.kinds[state] >= 0)
                            selectedItem = GameState.weaponBag.kinds[state];
                        break;

                    case 2:
                        if(state < GameState.armorBag.count && GameState.armorBag.kinds[state] >= 0)
                            selectedItem = GameState.armorBag.kinds[state];
                        break;
                    }
                    // In plain inventory a valid cell opens the info command menu, whose mode
                    // later chooses between use and discard.
                    if(selectedItem >= 0)
                        GameState.commandMenu.show(null, ButtonIds.info);
                }
                break;

            case 1:
                // Up from the top row leaves the grid except in battle. Otherwise the cursor moves
                // up a row and scrolls when it was on the first visible row: with scrollIndex 1
                // and state 9, 9 / 7 is 1, so scrollIndex becomes 0 and state 2.
                if(state < 7)
                {
                    if(!busy)
                        cancel();
                } else
                {
                    if(state / 7 == scrollIndex)
                        scrollIndex--;
                    state -= 7;
                }
                break;

            case 2:
                // Left steps back one cell and scrolls up when leaving column 0 of the top visible
                // row. From cell 0 it wraps to the last cell and shows the last three rows; with 4
                // rows that is state 27 and scrollIndex 1.
                if(state > 0)
                {
                    if(state % 7 == 0 && scrollIndex > 0)
                        if(state / 7 == scrollIndex)
                            scrollIndex--;
                    state--;
                } else
                {
                    state = (byte)(7 * segmentCount - 1);
                    scrollIndex = (byte)(segmentCount - 3);
                }
                break;

            case 5:
                // Right steps forward and scrolls when the cursor enters the row just below the
                // visible three: with 4 rows and scrollIndex 0, going from 20 to 21 sets
                // scrollIndex 1. From the last cell it wraps to 0 and the top.
                if(state < 7 * segmentCount - 1)
                {
                    state++;
                    if(scrollIndex < segmentCount - 3)
                        if((scrollIndex + 3) * 7 == state)
                            scrollIndex++;
                } else
                {
                    state = 0;
                    scrollIndex = 0;
                }
                break;

            case 6:
                // Down moves one row and scrolls when leaving the last visible row: with state 15
                // and scrollIndex 0, 15 / 7 is 2, which equals 0 + 3 - 1, so scrollIndex becomes 1
                // and state 22. From the last row it wraps to the same column in row 0.
                if(state < 7 * (segmentCount - 1))
                {
                    if(state / 7 == scrollIndex + 3 - 1)
                        scrollIndex++;
                    state += 7;
                } else
                {
                    state %= 7;
                    scrollIndex = 0;
                }
                break;
            }
        }
    }

    /**
     * Drops the three tab images both here and in the loader cache; init must run again before
     * paintRow draws them.
     */
    void onClose()
    {
        slotImages[0] = null;
        slotImages[1] = null;
        slotImages[2] = null;
        ImageLoader.removeImage(ImageLoader.byteIds3[0]);
        ImageLoader.removeImage(ImageLoader.byteIds3[1]);
        ImageLoader.removeImage(ImageLoader.byteIds3[2]);
    }

    static ItemMenu instance;
    /**
     * Tab count; it sets the tab wrap range and the row centring offset.
     */
    byte slotCount;
    Image slotImages[];
    /**
     * Price of the current item; -1 means none is shown.
     */
    short price;
    /**
     * Whether the item under the cursor may be sold or discarded.
     */
    boolean sellable;
    short panelY;
    byte columnOffset;
    boolean bobbingUp;
    /**
     * Pixels the chosen tab's tile is raised, from 0 to 3.
     */
    byte bobOffset;
    /**
     * Extra pixels the chosen tab's icon is raised, from 0 to 3.
     */
    byte liftOffset;
    /**
     * Item id picked for the pending command, or -1; it is static so the confirm step and other
     * screens read the same value.
     */
    public static byte selectedItem;
    /**
     * Set just before the potion submenu opens, for that submenu's code to read.
     */
    public static boolean equipPending = false;
    public static boolean upgradePending = false;

}
