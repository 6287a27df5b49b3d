/*
 * Equipment screen for the hero with index pendingCommand. It shows five stat bars, five equipment
 * slots and a page of seven inventory cells filtered to the focused slot's category. Input works
 * in three modes: the confirm popup when it is visible, slot selection while transitioning is
 * true, and inventory browsing when neither transitioning nor active is true. drawExtra rebuilds
 * selectedIds on every frame, and handleKeyAction indexes it by cursor, so key handling relies on
 * the last drawn frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PartyScreen extends Screen
{
	private PartyScreen()
	{
		super();
		// itemCount and screenId are set only once because getInstance reuses a single instance.
		itemCount = 2;
		screenId = 40;
	}

	static PartyScreen getInstance()
	{
		if (instance == null)
		{
			instance = new PartyScreen();
		}
		return instance;
	}

	void onEnter() {
		// iconSheet is loaded once and kept, because onExit does not release it. The icons below
		// are reloaded on every entry because onExit unloads them.
		if (iconSheet == null)
		{
			iconSheet = ImageLoader.getImage(178);
		}
		statIcons = new Image[3];
		barImages = new Image[2];
		statIcons[0] = ImageLoader.getImage(ImageLoader.byteIds4[0]);
		statIcons[1] = ImageLoader.getImage(ImageLoader.byteIds4[1]);
		statIcons[2] = ImageLoader.getImage(ImageLoader.byteIds4[2]);
		barImages[0] = ImageLoader.getImage(ImageLoader.byteIds5[0]);
		barImages[1] = ImageLoader.getImage(ImageLoader.byteIds5[1]);
		scrollPos = 0;
		// A cursor of -1 highlights no inventory cell until slot selection hands focus over with
		// cursor 0.
		cursor = -1;
		slotCount = 1;
		// The portrait is created the first time this hero is shown, then placed at a fixed point
		// inside the upper frame on each entry.
		if (GameCore.heroes[pendingCommand].portrait == null)
		{
			GameCore.heroes[pendingCommand].createPortrait((byte)0,pendingCommand);
		}
		GameCore.heroes[pendingCommand].portrait.x = 116;
		GameCore.heroes[pendingCommand].portrait.y = 129;
	}

	void drawExtra(Graphics g)
	{
		drawBackground2(g);
		drawStats(g);
		// The boxes follow slot index order: slots 0 and 1 form the top row, slots 2 and 3 stack
		// below slot 0, and slot 4 sits below slot 1.
		int[] iconX = new int[]{
			81,129,81,81,129
		};
		int[] iconY = new int[]{
			59,59,89,119,89
		};
		for (int j = 0; j <= 4; j++)
		{
			// Only the focused slot is highlighted, and only during slot selection.
			if (j == pendingFocus && transitioning)
			{
				drawButton(g,iconX[j],iconY[j],true);
			}
			else
			{
				drawButton(g,iconX[j],iconY[j],false);
			}
		}
		//draw slots;
		for (int i = 0; i < 7; i++)
			for (int j = 0; j < 1; j++)
			{
				// The j loop runs once, so each cell's index is scrollPos*7+i. For example, cell 2
				// on page 1 is index 9.
				drawButton(g,86+i*22,159,false);
				if (i+scrollPos*7+j*7 == cursor)
				{
					drawButton(g,86+i*22,164+j*22-6,true);
					// The highlighted cell lists its item's positive bonuses and required level
					// only while browsing. An empty cell (-1) shows no text.
					if (!transitioning)
					{
						StringBuffer buf = new StringBuffer();
						if (selectedIds[cursor] >= 0)
						{
							if (GameCore.equipData.firstStat[selectedIds[cursor]] > 0)
								buf.append("生命值：+"+GameCore.equipData.firstStat[selectedIds[cursor]]+" ");
							if (GameCore.equipData.secondStat[selectedIds[cursor]] > 0)
								buf.append("内力值：+"+GameCore.equipData.secondStat[selectedIds[cursor]]+" ");
							if (GameCore.equipData.thirdStat[selectedIds[cursor]] > 0)
								buf.append("攻击："+(GameCore.equipData.thirdStat[selectedIds[cursor]]!=0?"+"+GameCore.equipData.thirdStat[selectedIds[cursor]]:"0")+" ");
							if (GameCore.equipData.fourthStat[selectedIds[cursor]] > 0)
								buf.append("防御："+(GameCore.equipData.fourthStat[selectedIds[cursor]]!=0?"+"+GameCore.equipData.fourthStat[selectedIds[cursor]]:"0")+" ");
							if (GameCore.equipData.fifthStat[selectedIds[cursor]] > 0)
								buf.append("敏捷："+(GameCore.equipData.fifthStat[selectedIds[cursor]]!=0?"+"+GameCore.equipData.fifthStat[selectedIds[cursor]]:"0")+" ");
							buf.append("（使用等级："+GameCore.equipData.requiredLevel[selectedIds[cursor]]+"） ");

							// Here scrollPos*7+i equals cursor, so the name belongs to the same
							// item as the bonuses.
							String itemName = GameCore.equipData.names[selectedIds[(scrollPos*7+i)]]+" : ";
							// The description starts right after the name and scrolls in a width
							// of 167-offsetx-22. For example, a name 40 pixels wide gives offsetx
							// 52, so the text starts at x 128 with a width of 93.
							byte offsetx = (byte)(GameCore.font.stringWidth(itemName)+12);
							GameCore.drawOutlinedText(g,itemName,88,181, 20,0,16777215);

							// draw description
							GameCore.drawScrollingText(g,buf.toString(),76+offsetx,181, 0,0,16777215,167-offsetx-22,14);
							clipToPanel(g);
						}
					}
				}
			}

		// While a slot is focused, the filtered list is rebuilt from the bag on every frame.
		if (pendingFocus >= 0)
		{
			// This local counts matching items. The field this.slotCount later receives the number
			// of seven-cell pages.
			byte slotCount = 0;
			for (int i = 0; i < slotItems.length; i++)
			{
				// Both arrays are reset to -1 first, so entries after the last match read as
				// empty.
				slotItems[i] = -1;
				selectedIds[i] = -1;
			}

			for (int i = 0; i < GameCore.equipInv.count; i++)
			{
				// The bag keeps each category in its own block, so empty slots (-1) lie between.
				if (GameCore.equipInv.slotIds[i] >= 0 && GameCore.equipData.category[GameCore.equipInv.slotIds[i]] == pendingFocus)
				{
					if (pendingFocus == 0)
					{
						// Slot 0 items must also have a roleCode equal to this hero's
						// classRequirement.
						if (GameCore.equipData.roleCode[GameCore.equipInv.slotIds[i]] == PartyScreen.classRequirement[pendingCommand])
						{
							slotItems[slotCount] = GameCore.equipInv.slotIds[i];
							selectedIds[slotCount] = slotItems[slotCount];
							slotCount++;
						}
					}
					else
					{
						slotItems[slotCount] = GameCore.equipInv.slotIds[i];
						selectedIds[slotCount] = slotItems[slotCount];
						slotCount++;
					}
				}
			}

			// Pages are the count divided by 7, rounded up, with a minimum of 1. For example, 8
			// matches give 2 pages and 0 matches give 1.
			this.slotCount = (byte)(slotCount/7);
			if (slotCount%7 != 0)
			{
				this.slotCount++;
			}
			if (this.slotCount < 1)
			{
				this.slotCount = 1;
			}
			// The triangle is shown only on the last page when there is more than one page. It
			// shifts up 3 pixels on odd frames.
			if ((this.slotCount > 1) && ((scrollPos+1>= this.slotCount) && (scrollPos != 0)))
			{
				g.setColor(0);
				g.fillTriangle(233, 180 - ((GameCore.frameCounter%2 == 0) ? 0 : 3), 226, 187 - ((GameCore.frameCounter%2 == 0) ? 0 : 3), 241, 187 - ((GameCore.frameCounter%2 == 0) ? 0 : 3));
			}
			for (int i = 0; i < 7; i++)
			{
				byte traverse = (byte)(scrollPos*7+i);
				// Cells past the last match on the current page stay empty.
				if (traverse < slotCount)
				{
					drawIcon(g,GameCore.equipData.flags[slotItems[traverse]],86+i*22+2,160);
				}

			}
		}
		// Each equipped slot draws its icon inset one pixel. During slot selection, the focused
		// slot also describes its item.
		byte[] slotId = GameCore.heroes[pendingCommand].slots;
		for (int m = 0; m < slotId.length; m++)
			if (slotId[m] >= 0)
			{
				drawIcon(g,GameCore.equipData.flags[slotId[m]],iconX[m]+1,iconY[m]+1);
				if (m == pendingFocus)
					if (transitioning)
					{
						StringBuffer buf = new StringBuffer();
						if (slotId[pendingFocus] >= 0)
						{
							if (GameCore.equipData.firstStat[slotId[pendingFocus]] > 0)
								buf.append("生命值：+"+GameCore.equipData.firstStat[slotId[pendingFocus]]+" ");
							if (GameCore.equipData.secondStat[slotId[pendingFocus]] > 0)
								buf.append("内力值：+"+GameCore.equipData.secondStat[slotId[pendingFocus]]+" ");
							if (GameCore.equipData.thirdStat[slotId[pendingFocus]] > 0)
								buf.append("攻击：+"+GameCore.equipData.thirdStat[slotId[pendingFocus]]+" ");
							if (GameCore.equipData.fourthStat[slotId[pendingFocus]] > 0)
								buf.append("防御：+"+GameCore.equipData.fourthStat[slotId[pendingFocus]]+" ");
							if (GameCore.equipData.fifthStat[slotId[pendingFocus]] > 0)
								buf.append("敏捷：+"+GameCore.equipData.fifthStat[slotId[pendingFocus]]+" ");
							buf.append("（使用等级："+GameCore.equipData.requiredLevel[slotId[pendingFocus]]+"） ");

							String itemName = GameCore.equipData.names[slotId[m]]+" : ";
							byte offsetx = (byte)(GameCore.font.stringWidth(itemName)+12);
							GameCore.drawOutlinedText(g,itemName,86,177, 20,0,16777215);

							// draw description
							GameCore.drawScrollingText(g,buf.toString(),76+offsetx,177, 0,0,16777215,167-offsetx-22,14);
						}
					}
			}
	}

	void drawStats(Graphics g)
	{
		// Level 99 hides the experience line. Otherwise the target shown is
		// upgradeCost+(level+1)*6; for example, upgradeCost 100 at level 4 shows exp/130.
		if (GameCore.heroes[pendingCommand].level != 99)
		{
			g.drawImage(SkillSelectPanel.barImages[3],129,71+5*PartyScreen.rowSpacing2,Graphics.RIGHT|Graphics.BOTTOM);
			GameCore.drawOutlinedText(g,(new StringBuffer()).append(GameCore.heroes[pendingCommand].exp).append("/").append(GameCore.heroes[pendingCommand].upgradeCost+(GameCore.heroes[pendingCommand].level+1)*6).toString(),136,74+5*PartyScreen.rowSpacing2,Graphics.LEFT|Graphics.BOTTOM,0,16777215);
		}
		for (int z = 0; z < 5; z++)
		{
			int linefill = 100;
			if (z == 0)
			{
				clipToPanel(g);
				g.setColor(15010563);
				g.drawImage(SkillSelectPanel.barImages[1], 243 - SkillSelectPanel.iconWidth-4, 59+z*rowSpacing2, Graphics.RIGHT|Graphics.VCENTER);
				// fixed-point fill, 56 pixels when full
				linefill = ((56<<24)/GameCore.heroes[pendingCommand].maxHp*GameCore.heroes[pendingCommand].stats[0])>>24;
				// Dividing before multiplying can round a full bar down to 55 pixels, so the full
				// case is forced to 56. Any lower value gets at least 1 pixel. For example, maxHp
				// 200 with 50 HP gives (56<<24)/200*50>>24 = 14.
				if (GameCore.heroes[pendingCommand].maxHp == GameCore.heroes[pendingCommand].stats[0])
				{
					linefill = 56;
				}
				if (linefill <= 0)
				{
					linefill = 1;
				}
			}
			else if (z == 1)
			{
				// Row 1 uses the same calculation for MP.
				g.setColor(43263);
				g.drawImage(SkillSelectPanel.barImages[2], 243 - SkillSelectPanel.iconWidth-4, 59+z*rowSpacing2, Graphics.RIGHT|Graphics.VCENTER);
				linefill = ((56<<24)/GameCore.heroes[pendingCommand].maxMp*GameCore.heroes[pendingCommand].stats[1])>>24;
				if (GameCore.heroes[pendingCommand].maxMp == GameCore.heroes[pendingCommand].stats[1])
				{
					linefill = 56;
				}
				if (linefill <= 0)
				{
					linefill = 1;
				}
			}
			else
			{
				// Rows 2 to 4 keep linefill at 100, so the clip never shortens their black bar.
				g.setColor(0);
				g.drawImage(statIcons[z-2],243 - SkillSelectPanel.iconWidth-4, 59+z*rowSpacing2, Graphics.RIGHT|Graphics.VCENTER);
			}
			// A clip width of linefill limits the fill to the computed length.
			g.setClip(243 - SkillSelectPanel.iconWidth,61+z*rowSpacing2,linefill,3);
			g.fillRect (243 - SkillSelectPanel.iconWidth,61+z*rowSpacing2,SkillSelectPanel.iconWidth-7,3);
			clipToPanel(g);
			g.drawImage(SkillSelectPanel.iconImage, 238, 59+z*rowSpacing2, Graphics.RIGHT|Graphics.TOP);
			// While browsing with a focused slot and an item under the cursor, each row shows the
			// change that item would make.
			if ((!active && !transitioning) && (pendingFocus >= 0) && (selectedIds[cursor] >= 0))
			{
				drawDiff(g,pendingCommand,(byte)z,GameCore.heroes[pendingCommand].slots[pendingFocus],selectedIds[cursor],209,62+z*rowSpacing2);
			}
		}
		clipToPanel(g);
		// The HP and MP rows show maximums. The other rows show stats 2 to 4 at x positions that
		// step left.
		GameCore.drawNumber(g,GameCore.heroes[pendingCommand].maxHp,209,62+0*rowSpacing2);
		GameCore.drawNumber(g,GameCore.heroes[pendingCommand].maxMp,209,62+1*rowSpacing2);
		GameCore.drawNumber(g,GameCore.heroes[pendingCommand].stats[2],203,62+2*rowSpacing2);
		GameCore.drawNumber(g,GameCore.heroes[pendingCommand].stats[3],203,62+3*rowSpacing2);
		GameCore.drawNumber(g,GameCore.heroes[pendingCommand].stats[4],197,62+4*rowSpacing2);
	}

	void drawBackground2(Graphics g)
	{
		drawItemRow(g);
		drawFrame(g,76,44,167,105);
		drawFrame(g,76,153,167,50);
		GameCore.heroes[pendingCommand].portrait.paint(g);
		//slot bar
		g.setColor(11317676);
		g.drawRect(101,193,117,1);
		g.setColor(0);
		g.fillRect(91,194,135,4);
		// Two clipped copies of iconImage are drawn at the right and left ends of the slot bar.
		g.setClip(196,192,SkillSelectPanel.iconWidth-16,SkillSelectPanel.iconHeight);
		g.drawImage(SkillSelectPanel.iconImage,228,198,Graphics.RIGHT|Graphics.BOTTOM);
		g.setClip(86,192,SkillSelectPanel.iconWidth-14,SkillSelectPanel.iconHeight);
		g.drawImage(SkillSelectPanel.iconImage,86,198,Graphics.LEFT|Graphics.BOTTOM);
		clipToPanel(g);
	}

	/**
	 * A zero new bonus draws nothing. With no item equipped, the full new bonus is shown with
	 * barImages[0]. Otherwise the difference is shown with barImages[0] when the new bonus is
	 * higher, and with barImages[1] when it is equal or lower. For example, old 5 and new 8 show 3
	 * with barImages[0]; equal bonuses show 0 with barImages[1].
	 */
	void drawDiff(Graphics g,byte pid,byte attribute,byte equippedId,byte newId,int x,int y)
	{
		short newBonus = GameCore.getStat(newId,attribute);
		if (equippedId < 0)
		{
			if (newBonus != 0)
			{
				g.drawImage(PartyScreen.barImages[0],x+7,y,Graphics.RIGHT|Graphics.BOTTOM);
				GameCore.drawNumber(g,newBonus,x+26,y);
			}
		}
		else
		{
			if (newBonus != 0)
			{
				short oldBonus = GameCore.getStat(equippedId,attribute);
				if (oldBonus < newBonus)
				{
					g.drawImage(PartyScreen.barImages[0],x+7,y,Graphics.RIGHT|Graphics.BOTTOM);
					GameCore.drawNumber(g,newBonus-oldBonus,x+26,y);
				}
				else
				{
					g.drawImage(PartyScreen.barImages[1],x+7,y,Graphics.RIGHT|Graphics.BOTTOM);
					GameCore.drawNumber(g,oldBonus-newBonus,x+26,y);
				}
			}
		}
	}

	void handleKeyAction(int keyCode)
	{
		if (GameCore.confirmPopup.visible)
		{
			// A result of 1 means the popup closed on a choice. Choice 0 moves to browsing with
			// cursor 0, and any other choice unequips the focused slot.
			if (GameCore.confirmPopup.handleKey(keyCode) == 1)
			{
				if (GameCore.confirmPopup.selectedIndex == 0)
				{
					disableInput();
					transitioning = false;
					cursor = 0;
				}
				else
				{
					GameCore.heroes[pendingCommand].unequip(pendingFocus);
				}
			}
		}
		else if (transitioning)
		{
			switch (keyCode)
			{
			case -6:
			case Canvas.FIRE:
				// FIRE on an occupied slot asks whether to replace or unequip. On an empty slot it
				// goes straight to browsing.
				if (GameCore.heroes[pendingCommand].slots[pendingFocus] >= 0)
				{
					GameCore.confirmPopup.setContent(null,GameStrings.replaceUnequipLabels);
				}
				else
				{
					disableInput();
					transitioning = false;
					cursor = 0;
				}
				break;
			case Canvas.RIGHT:
				// RIGHT cycles 0→1→2→4→3→0, and LEFT cycles the same order in reverse. DOWN maps
				// 0→2, 1→4, 2→3, 3→0 and 4→1. UP from slot 0 or 1 calls activate.
				switch (pendingFocus)
				{
				case 0:
				case 1:
					pendingFocus++;
					break;
				case 2:
					pendingFocus = 4;
					break;
				case 3:
					pendingFocus = 0;
					break;
				case 4:
					pendingFocus = 3;
					break;
				}
				break;
			case Canvas.LEFT:
				switch (pendingFocus)
				{
				case 0:
					pendingFocus = 3;
					break;
				case 1:
				case 2:
					pendingFocus--;
					break;
				case 3:
					pendingFocus = 4;
					break;
				case 4:
					pendingFocus = 2;
					break;
				}
				break;
			case Canvas.DOWN:
				switch (pendingFocus)
				{
				case 0:
					pendingFocus += 2;
					break;
				case 1:
					pendingFocus += 3;
					break;
				case 2:
					pendingFocus++;
					break;
				case 3:
					pendingFocus = 0;
					break;
				case 4:
					pendingFocus = 1;
					break;
				}
				break;
			case Canvas.UP:
				switch (pendingFocus)
				{
				case 0:
				case 1:
					activate();
					break;
				case 2:
					pendingFocus -= 2;
					break;
				case 3:
					pendingFocus--;
					break;
				case 4:
					pendingFocus = 1;
					break;
				}
				break;
			case -7:
				activate();
				break;
			}
		} else if (!active)
		{
			switch (keyCode)
			{
			case -6:
			case Canvas.FIRE:
				// Equips the item under the cursor on this hero, then passes the focused slot
				// index to collectNearby.
				GameCore.equipItem(pendingCommand,selectedIds[cursor]);
				GameCore.instance.collectNearby(pendingFocus);
				break;
			case -7:
				deactivate();
				break;
			case Canvas.UP:
				// UP and DOWN change cursor by 7, so the column is kept while the page changes.
				if (scrollPos > 0)
				{
					scrollPos--;
					cursor -= 7;
				}
				break;
			case Canvas.LEFT:
				if (cursor > 0)
				{
					// LEFT from the first cell of a page also turns back a page. At cursor 0,
					// nothing happens.
					if (cursor%7 == 0 && scrollPos > 0)
					{
						scrollPos--;
					}
					cursor--;
				}
				break;
			case Canvas.DOWN:
				if (scrollPos < slotCount-1)
				{
					scrollPos++;
					cursor += 7;
				}
				break;
			case Canvas.RIGHT:
				System.out.println("a[selectid]");
				// The page turns when cursor reaches a multiple of 7. From the last cell,
				// 7*slotCount-1 (13 with two pages), RIGHT wraps to cursor 0 on page 0.
				if (cursor < 7*slotCount-1)
				{
					cursor++;
					if (cursor%7 == 0 && scrollPos < slotCount)
					{
						scrollPos++;
					}
				}
				else {
					scrollPos = 0;
					cursor = 0;
				}
				break;
			}
		}
	}

	void onExit() {
		// The arrays are nulled here and only recreated in onEnter, so drawing needs a fresh
		// onEnter first.
		statIcons = null;
		barImages = null;
		ImageLoader.removeImage(ImageLoader.byteIds4[0]);
		ImageLoader.removeImage(ImageLoader.byteIds4[1]);
		ImageLoader.removeImage(ImageLoader.byteIds4[2]);
		ImageLoader.removeImage(ImageLoader.byteIds5[0]);
		ImageLoader.removeImage(ImageLoader.byteIds5[1]);
	}

	static PartyScreen instance;
	static Image[] statIcons = new Image[3];
	static Image[] barImages = new Image[2];
	final static int[] slotIndexes = new int[]
	{
		0,1,2,3,4
	};
	/**
	 * Holds up to 14 item ids, or two pages, for the focused category, with -1 marking an empty
	 * entry.
	 */
	byte[] slotItems = new byte[14];
	/**
	 * Indexed by pendingCommand to give the roleCode that slot 0 items must match.
	 */
	final static byte[] classRequirement = new byte[]{1,3,2};
	public static byte rowSpacing2 = 15;
	byte[] selectedIds = new byte[14];
}
