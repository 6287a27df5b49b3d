/*
 * Shows one party member's five equipment slots, the inventory items that fit the chosen slot, and
 * how equipping one of them would change each stat. onKey drives two cursor modes. With
 * transitioning set, pendingState (0 to 4) moves between the slot frames. After disableInput with
 * transitioning cleared, state walks an item list shown seven per page, scrollIndex being the page
 * and segmentCount the page count. paintContent rebuilds that list into slotItems and slotIds
 * every frame from the inventory. init loads the icons and onClose frees them again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene extends GameScreen
{
    static BattleScene instance;

    /**
     * Icons for the three stat rows below hp and mp, loaded in init.
     */
    static Image[] barIcons = new Image[3];

    static Image[] arrowIcons = new Image[2];

    static final int[] slotIndex =
    { 0, 1, 2, 3, 4 };

    /**
     * Up to 14 listed item ids, two pages of seven, with -1 marking an empty entry.
     */
    byte[] slotItems = new byte[14];

    /**
     * Indexed by memberIndex, this is the item class a member needs before a slot-0 item is
     * listed. Member 1, for example, only sees class 3.
     */
    static final byte[] classFilter =
    { 1, 3, 2 };

    /**
     * Vertical distance in pixels between the five stat rows in paintHeader; row 2 is drawn 30
     * pixels below row 0.
     */
    public static byte rowGap = 15;

    /**
     * Kept equal to slotItems. onKey and the info text read the chosen item from here by state.
     */
    byte[] slotIds = new byte[14];

    /**
     * Builds the single shared screen on the first call and returns that same instance afterwards.
     */
    static BattleScene getInstance()
    {
        if (instance == null)
        {
            instance = new BattleScene();
        }

        return instance;
    }

    private BattleScene()
    {
        this.itemCount = 2;
        this.selected = 40;
    }

    void init()
    {
        // The sprite sheet is loaded once and kept across openings, because onClose does not free
        // it.
        if (spriteSheet == null)
        {
            spriteSheet = ImageLoader.getImage(178);
        }

        this.barIcons = new Image[3];
        this.arrowIcons = new Image[2];
        this.barIcons[0] = ImageLoader.getImage(ImageLoader.byteIds4[0]);
        this.barIcons[1] = ImageLoader.getImage(ImageLoader.byteIds4[1]);
        this.barIcons[2] = ImageLoader.getImage(ImageLoader.byteIds4[2]);
        this.arrowIcons[0] = ImageLoader.getImage(ImageLoader.byteIds5[0]);
        this.arrowIcons[1] = ImageLoader.getImage(ImageLoader.byteIds5[1]);
        this.scrollIndex = 0;
        // State -1 matches no list position, so no item is highlighted until the item list is
        // entered with state 0.
        this.state = -1;
        this.segmentCount = 1;

        // The avatar is created on demand and pinned to a fixed pixel position inside the slot
        // panel.
        if (GameState.party[memberIndex].avatar == null)
        {
            GameState.party[memberIndex].createAvatar((byte) 0, memberIndex);
        }

        GameState.party[memberIndex].avatar.x = 76;
        GameState.party[memberIndex].avatar.y = 169;
    }

    void paintContent(Graphics graphics)
    {
        this.paintBackground(graphics);

        this.paintHeader(graphics);

        // Pixel positions of slot frames 0 to 4. Slots 0, 2 and 3 form the left column at x 41,
        // and slots 1 and 4 the right column at x 89.
        final int[] posX = new int[]
        { 41, 89, 41, 41, 89 };
        final int[] posY = new int[]
        { 99, 99, 129, 159, 129 };

        for (int index = 0; index <= 4; index++)
        {
            // Only the slot under the cursor in slot mode is drawn highlighted.
            if ((index != pendingState) || !transitioning)
            {
                drawSelector(graphics, posX[index], posY[index], false);
            }
            else
            {
                drawSelector(graphics, posX[index], posY[index], true);
            }
        }

        for (int i = 0; i < 7; i++)
        {
            // The inner loop runs once, so j is always 0 and each page is a single row of seven
            // boxes 22 pixels apart.
            for (int j = 0; j < 1; j++)
            {
                drawSelector(graphics, 46 + i * 22, 199, false);
                // The box matches when its absolute list position equals state: on page 1, box 2
                // matches state 9.
                if (i + scrollIndex * 7 + j * 7 == this.state)
                {
                    drawSelector(graphics, 46 + i * 22, 204 + j * 22 - 6, true);
                    StringBuffer info;
                    if ((!this.transitioning))
                    {
                        info = new StringBuffer();
                        if ((this.slotIds[state] >= 0))
                        {
                            if ((GameState.itemTable.healthBonus[this.slotIds[this.state]] > 0))
                            {
                                info.append(new StringBuffer().append("生命值：+").append(GameState.itemTable.healthBonus[this.slotIds[this.state]]).append(" ").toString());
                            }

                            if ((GameState.itemTable.energyBonus[this.slotIds[this.state]] > 0))
                            {
                                info.append(new StringBuffer().append("内力值：+").append(GameState.itemTable.energyBonus[this.slotIds[this.state]]).append(" ").toString());
                            }

                            if ((GameState.itemTable.attackBonus[this.slotIds[this.state]] > 0))
                            {
                                info.append(new StringBuffer().append("攻击：+").append(GameState.itemTable.attackBonus[this.slotIds[this.state]]).append(" ").toString());
                            }

                            if ((GameState.itemTable.defenseBonus[this.slotIds[this.state]] > 0))
                            {
                                info.append(new StringBuffer().append("防御：+").append(GameState.itemTable.defenseBonus[this.slotIds[this.state]]).append(" ").toString());
                            }

                            if ((GameState.itemTable.agilityBonus[this.slotIds[this.state]] > 0))
                            {
                                info.append(new StringBuffer().append("敏捷：+").append(GameState.itemTable.agilityBonus[this.slotIds[this.state]]).append(" ").toString());
                            }

                            info.append(new StringBuffer().append("（使用等级：").append(GameState.itemTable.useLevels[this.slotIds[this.state]]).append("） ").toString());
                            // Here i + scrollIndex * 7 equals state, so the label names the same
                            // item whose bonuses were just listed.
                            String label = new StringBuffer().append(GameState.itemTable.names[this.slotIds[i + this.scrollIndex * 7]]).append(" : ").toString();

                            // The label's width plus 12 pixels becomes the x offset of the bonus
                            // text and shrinks its wrapping width, so name and bonuses share the
                            // panel.
                            byte labelWidth = (byte)(GameState.font.stringWidth(label.toString()) + 12);
                            GameState.drawText(graphics, label, 48, 221, 20, 0, 16777215);
                            GameState.drawTextBox(graphics, info.toString(), 36 + labelWidth, 221, 0, 0, 16777215, 167 - labelWidth - 22, 14);
                            this.clipToFrame(graphics);
                        }
                    }
                }
            }
        }

        int count;
        if ((this.pendingState >= 0))
        {
            count = 0;

            // Every frame the list is cleared to -1 and then refilled in inventory order.
            for (int index = 0; index < slotItems.length; ++index)
            {
                this.slotItems[index] = (byte)-1;
                this.slotIds[index] = (byte)-1;
            }

            for (int index = 0; index < GameState.inventory.count; ++index)
            {
                if ((GameState.itemTable.slot[GameState.inventory.itemIds[index]] == this.pendingState))
                {
                    // Slot 0 items are filtered by the member's class through classFilter; every
                    // other slot lists each item of that slot.
                    if ((this.pendingState == 0))
                    {
                        if ((GameState.itemTable.classes[GameState.inventory.itemIds[index]] == classFilter[memberIndex]))
                        {
                            this.slotItems[count] = GameState.inventory.itemIds[index];
                            this.slotIds[count] = this.slotItems[count];
                            ++count;
                        }
                    }
                    else
                    {
                        this.slotItems[count] = GameState.inventory.itemIds[index];
                        this.slotIds[count] = this.slotItems[count];
                        ++count;
                    }
                }
            }

            // The page count is count divided by 7, rounded up, with at least 1. Nine items give 1
            // plus 1 for the remainder, so 2 pages; zero items still give 1 page.
            this.segmentCount = ((byte)(count / 7));
            if ((count % 7 != 0))
            {
                ++this.segmentCount;
            }

            if (this.segmentCount < 1)
            {
                this.segmentCount = 1;
            }

            if (segmentCount > 1)
            {
                // The triangle shows on the last page when that page is not the first. Its y moves
                // by 3 pixels on odd frameCounter values, so it jumps between two heights.
                if ((scrollIndex + 1 >= this.segmentCount) && this.scrollIndex != 0)
                {
                    graphics.setColor(0);
                    graphics.fillTriangle(193, 220 - (GameState.frameCounter % 2 == 0 ? 0 : 3), 186, 227 - (GameState.frameCounter % 2 == 0 ? 0 : 3), 201, 227 - (GameState.frameCounter % 2 == 0 ? 0 : 3));
                }
            }

            for (int index = 0; index < 7; ++index)
            {
                // Only entries below count are drawn, so the empty boxes on a partial page stay
                // blank.
                byte itemIndex = (byte)(index + this.scrollIndex * 7);
                if ((itemIndex < count))
                {
                    drawSprite(graphics, GameState.itemTable.flags[this.slotItems[itemIndex]], 46 + index * 22 + 2, 200);
                }
            }
        }

        // equipment is indexed by slot, with -1 for an empty slot, and each item is drawn inside
        // the frame of the same index.
        byte[] equipment = GameState.party[memberIndex].equipment;

        for (int index = 0; index < equipment.length; index++)
        {
            if (equipment[index] >= 0)
            {
                drawSprite(graphics, GameState.itemTable.flags[equipment[index]], posX[index] + 1, posY[index] + 1);
                // In slot mode, the slot under the cursor also gets its item name and bonuses
                // written in the lower panel, 4 pixels higher than the list's info line.
                if (index == this.pendingState && transitioning)
                {
                    StringBuffer info;
                    info = new StringBuffer();
                    if ((equipment[this.pendingState] >= 0))
                    {
                        if ((GameState.itemTable.healthBonus[equipment[this.pendingState]] > 0))
                        {
                            info.append(new StringBuffer().append("生命值：+").append(GameState.itemTable.healthBonus[equipment[this.pendingState]]).append(" ").toString());
                        }

                        if ((GameState.itemTable.energyBonus[equipment[this.pendingState]] > 0))
                        {
                            info.append(new StringBuffer().append("内力值：+").append(GameState.itemTable.energyBonus[equipment[this.pendingState]]).append(" ").toString());
                        }

                        if ((GameState.itemTable.attackBonus[equipment[this.pendingState]] > 0))
                        {
                            info.append(new StringBuffer().append("攻击：+").append(GameState.itemTable.attackBonus[equipment[this.pendingState]]).append(" ").toString());
                        }

                        if ((GameState.itemTable.defenseBonus[equipment[this.pendingState]] > 0))
                        {
                            info.append(new StringBuffer().append("防御：+").append(GameState.itemTable.defenseBonus[equipment[this.pendingState]]).append(" ").toString());
                        }

                        if ((GameState.itemTable.agilityBonus[equipment[this.pendingState]] > 0))
                        {
                            info.append(new StringBuffer().append("敏捷：+").append(GameState.itemTable.agilityBonus[equipment[this.pendingState]]).append(" ").toString());
                        }

                        info.append(new StringBuffer().append("（使用等级：").append(GameState.itemTable.useLevels[equipment[this.pendingState]]).append("） ").toString());
                        String label = new StringBuffer().append(GameState.itemTable.names[equipment[index]]).append(" : ").toString();

                        byte labelWidth = (byte)(GameState.font.stringWidth(label.toString()) + 12);
                        GameState.drawText(graphics, label, 46, 217, 20, 0, 16777215);
                        GameState.drawTextBox(graphics, info.toString(), 36 + labelWidth, 217, 0, 0, 16777215, 167 - labelWidth - 22, 14);
                    }
                }
            }
        }
    }

    void paintHeader(Graphics graphics)
    {
        // Level 99 hides the experience line. The target shown is baseExp + (level + 1) * 6, so
        // baseExp 100 at level 4 shows exp/130.
        if ((GameState.party[memberIndex].level != 99))
        {
            graphics.drawImage(Cursor.iconImages[3], 89, 111 + 5 * rowGap, 40);
            StringBuffer expText = new StringBuffer().append(GameState.party[memberIndex].exp).append("/");
            int baseExp = GameState.party[memberIndex].baseExp;
            int nextLevel = GameState.party[memberIndex].level + 1;
            GameState.drawText(graphics, expText.append(baseExp + nextLevel * 6).toString(), 96, 114 + 5 * rowGap, 36, 0, 16777215);
        }

        int barWidth = 0;

        for (int row = 0; row < 5; ++row)
        {
            if ((row == 0))
            {
                this.clipToFrame(graphics);
                // Row 0 sets the bar to 56 * stats[0] / hp but divides before multiplying. With hp
                // 200 and stats[0] 100, the quotient 4697620 times 100, shifted right by 24, gives
                // 27 rather than 28, so equal values are set to the full 56 explicitly below.
                graphics.setColor(15010563);
                graphics.drawImage(Cursor.iconImages[1], 203 - Cursor.cursorWidth - 4, 99 + row * rowGap, 10);
                // 939524096 is 56 << 24, so the bar is scaled to 56 pixels
                barWidth = 939524096 / GameState.party[memberIndex].hp * GameState.party[memberIndex].stats[0] >> 24;
                if (GameState.party[memberIndex].hp == GameState.party[memberIndex].stats[0])
                {
                    barWidth = 56;
                }

                // A value that rounds down to 0 still shows a 1-pixel bar.
                if (barWidth <= 0)
                {
                    barWidth = 1;
                }
            }
            else if (row == 1)
            {
                graphics.setColor(43263);
                graphics.drawImage(Cursor.iconImages[2], 203 - Cursor.cursorWidth - 4, 99 + row * rowGap, 10);
                // Row 1 scales the same way, using mp and stats[1].
                barWidth = 939524096 / GameState.party[memberIndex].mp * GameState.party[memberIndex].stats[1] >> 24;
                if (GameState.party[memberIndex].mp == GameState.party[memberIndex].stats[1])
                {
                    barWidth = 56;
                }

                if (barWidth <= 0)
                {
                    barWidth = 1;
                }
            }
            else
            {
                graphics.setColor(0);
                graphics.drawImage(barIcons[row - 2], 203 - Cursor.cursorWidth - 4, 99 + row * rowGap, 10);
                // Rows 2 to 4 clip at a fixed 100 pixels instead of a scaled width.
                barWidth = 100;
            }

            // The clip, not the rectangle, sets the bar length: the fill always spans cursorWidth
            // - 7 pixels and the clip cuts it to barWidth.
            graphics.setClip(203 - Cursor.cursorWidth, 101 + row * rowGap, barWidth, 3);
            graphics.fillRect(203 - Cursor.cursorWidth, 101 + row * rowGap, Cursor.cursorWidth - 7, 3);
            this.clipToFrame(graphics);
            graphics.drawImage(Cursor.cursorImage, 198, 99 + row * rowGap, 24);
            // The stat change appears only in item-list mode, with a slot chosen and a real item
            // under the cursor.
            if (!inputEnabled && !transitioning && (pendingState >= 0) && (slotIds[state] >= 0))
            {
                paintCompare(graphics, memberIndex, (byte) row, GameState.party[memberIndex].equipment[this.pendingState], this.slotIds[this.state], 169, 102 + row * rowGap);
            }

        }

        this.clipToFrame(graphics);
        GameState game = GameState.instance;
        GameState.drawNumber(graphics, GameState.party[memberIndex].hp, 169, 102 + 0 * rowGap);
        game = GameState.instance;
        GameState.drawNumber(graphics, GameState.party[memberIndex].mp, 169, 102 + 1 * rowGap);
        game = GameState.instance;
        GameState.drawNumber(graphics, GameState.party[memberIndex].stats[2], 163, 102 + 2 * rowGap);
        game = GameState.instance;
        GameState.drawNumber(graphics, GameState.party[memberIndex].stats[3], 163, 102 + 3 * rowGap);
        game = GameState.instance;
        GameState.drawNumber(graphics, GameState.party[memberIndex].stats[4], 157, 102 + 4 * rowGap);
    }

    void paintBackground(Graphics graphics)
    {
        // Items and outlines are painted first so the avatar and the bar decoration land on top.
        this.paintItems(graphics);

        this.drawOutline(graphics, 36, 84, 167, 105);
        this.drawOutline(graphics, 36, 193, 167, 50);
        GameState.party[memberIndex].avatar.paint(graphics);
        graphics.setColor(11317676);
        graphics.drawRect(61, 233, 117, 1);
        graphics.setColor(0);
        graphics.fillRect(51, 234, 135, 4);
        // The cursor image is drawn twice, each time clipped to a narrow window at one end of the
        // bar, and the full frame clip is restored afterwards.
        graphics.setClip(156, 232, Cursor.cursorWidth - 16, Cursor.cursorHeight);
        graphics.drawImage(Cursor.cursorImage, 188, 238, 40);
        graphics.setClip(46, 232, Cursor.cursorWidth - 14, Cursor.cursorHeight);
        graphics.drawImage(Cursor.cursorImage, 46, 238, 36);
        this.clipToFrame(graphics);
    }

    void paintCompare(Graphics graphics, byte member, byte stat, byte equippedItem, byte candidateItem, int x, int y)
    {
        int equippedValue = 0;
        short candidateValue = GameState.itemStat(candidateItem, stat);
        // With nothing equipped, any nonzero candidate value is shown as a gain with the up arrow.
        if ((equippedItem < 0))
        {
            if ((candidateValue != 0))
            {
                graphics.drawImage(this.arrowIcons[0], x + 7, y, 40);
                GameState.drawNumber(graphics, candidateValue, x + 26, y);
            }
        }
        else if ((candidateValue != 0))
        {
            equippedValue = GameState.itemStat(equippedItem, stat);
            // The arrow shows the direction of the change: equipped 5 and candidate 8 show
            // arrowIcons[0] with 3. Equal values fall to the else branch and show arrowIcons[1]
            // with 0.
            if ((equippedValue < candidateValue))
            {
                graphics.drawImage(this.arrowIcons[0], x + 7, y, 40);
                GameState.drawNumber(graphics, candidateValue - equippedValue, x + 26, y);
            }
            else
            {
                graphics.drawImage(this.arrowIcons[1], x + 7, y, 40);
                GameState.drawNumber(graphics, equippedValue - candidateValue, x + 26, y);
            }
        }
    }

    void onKey(int key)
    {
        // While the dialog is open it takes every key. A result of 1 means a choice was made:
        // choice 0 enters the item list at its first entry, and any other choice unequips the
        // current slot.
        if ((GameState.dialog.visible))
        {
            if ((GameState.dialog.handleKey(key) == 1))
            {
                if ((GameState.dialog.choice == 0))
                {
                    this.disableInput();
                    this.transitioning = false;
                    this.state = 0;
                }
                else
                {
                    GameState.party[memberIndex].unequip(pendingState);
                }
            }
        }
        else
        {
            // Key codes 1, 2, 5, 6 and 8 are the MIDP Canvas game-action values UP, LEFT, RIGHT,
            // DOWN and FIRE. -6 is handled like FIRE, and -7 backs out.
            if ((this.transitioning))
            {
                switch (key)
                {
                    case -7:
                        this.reset();
                        break;
                    case -6:
                    case 8:
                        // An occupied slot asks through the dialog first; an empty slot goes
                        // straight to the item list.
                        if ((GameState.party[memberIndex].equipment[pendingState] >= 0))
                        {
                            GameState.dialog.show(null, ButtonIds.equipPrompt);
                        }
                        else
                        {
                            this.disableInput();
                            this.transitioning = false;
                            this.state = 0;
                        }
                        break;
                    case 1:
                        // Up from slot 0 or 1 leaves slot mode through reset. Otherwise the cursor
                        // moves up its column, and slot 4 goes to 1.
                        switch (this.pendingState)
                        {
                            case 0:
                            case 1:
                                this.reset();
                                break;
                            case 2:
                                this.pendingState -= 2;
                                break;
                            case 3:
                                this.pendingState -= 1;
                                break;
                            case 4:
                                this.pendingState = 1;
                        }
                        break;
                    case 2:
                        // Left walks the ring 0, 3, 4, 2, 1 and back to 0; right below walks the
                        // same ring in reverse.
                        switch (this.pendingState)
                        {
                            case 0:
                                this.pendingState = 3;
                                break;
                            case 1:
                            case 2:
                                this.pendingState -= 1;
                                break;
                            case 3:
                                this.pendingState = 4;
                                break;
                            case 4:
                                this.pendingState = 2;
                        }
                        break;
                    case 5:
                        switch (this.pendingState)
                        {
                            case 0:
                            case 1:
                                this.pendingState += 1;
                                break;
                            case 2:
                                this.pendingState = 4;
                                break;
                            case 3:
                                this.pendingState = 0;
                                break;
                            case 4:
                                this.pendingState = 3;
                        }
                        break;
                    case 6:
                        // Down cycles 0, 2, 3 in the left column and 1, 4 in the right column.
                        switch (this.pendingState)
                        {
                            case 0:
                                this.pendingState += 2;
                                break;
                            case 1:
                                this.pendingState += 3;
                                break;
                            case 2:
                                this.pendingState += 1;
                                break;
                            case 3:
                                this.pendingState = 0;
                                break;
                            case 4:
                                this.pendingState = 1;
                        }
                        break;
                }
            }
            else if (!inputEnabled)
            {
                switch (key)
                {
                    case -7:
                        this.cancel();
                        break;
                    case -6:
                    case 8:
                        // Confirm equips the item under the cursor and passes the slot to onEquip.
                        GameState.equip(memberIndex, slotIds[state]);
                        GameState.instance.onEquip((int) pendingState);
                        break;
                    case 1:
                        // Up and down jump a whole page and keep the column: state 9 on page 1
                        // becomes 2 on page 0.
                        if (this.scrollIndex > 0)
                        {
                            --this.scrollIndex;
                            this.state -= 7;
                        }
                        break;
                    case 2:
                        if (this.state > 0)
                        {
                            // Left from the first box of a page turns back a page, so state 7 on
                            // page 1 becomes 6 on page 0; at state 0 nothing happens.
                            if (this.state % 7 == 0 && this.scrollIndex > 0)
                            {
                                --this.scrollIndex;
                            }

                            --this.state;
                        }
                        break;
                    case 5:
                        System.out.println("a[selectid]");
                        // Right advances up to the last box of the last page, 7 * segmentCount -
                        // 1, then wraps to state 0 on page 0. With 2 pages, state 13 wraps, and
                        // stepping from 6 to 7 turns to page 1. Empty boxes are stepped through
                        // too.
                        if (this.state < 7 * this.segmentCount - 1)
                        {
                            ++this.state;
                            if (this.state % 7 == 0 && this.scrollIndex < this.segmentCount)
                            {
                                ++this.scrollIndex;
                            }
                        }
                        else
                        {
                            this.scrollIndex = 0;
                            this.state = 0;
                        }
                        break;
                    case 6:
                        if (this.scrollIndex < this.segmentCount - 1)
                        {
                            ++this.scrollIndex;
                            this.state += 7;
                        }
                        break;
                }
            }

        }
    }

    void onClose()
    {
        // Frees what init loaded, apart from the sprite sheet; init loads the icons again on the
        // next opening.
        this.barIcons = null;
        this.arrowIcons = null;
        ImageLoader.removeImage(ImageLoader.byteIds4[0]);
        ImageLoader.removeImage(ImageLoader.byteIds4[1]);
        ImageLoader.removeImage(ImageLoader.byteIds4[2]);
        ImageLoader.removeImage(ImageLoader.byteIds5[0]);
        ImageLoader.removeImage(ImageLoader.byteIds5[1]);
    }
}
