/*
 * Lists one hero's skills four rows at a time with a scroll position, shows the highlighted
 * skill's description and cost, and hands the skill on when confirmed. With inputLocked set, the
 * choice is routed to BattleManager by skill type; otherwise a usable skill is recorded in static
 * fields and screen 0 is opened. The hero is GameCore.heroes[pendingCommand], and onEnter() must
 * run first to load the icon sheet, cursor sprite and skill count that drawing and keys use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SkillPage extends Screen
{
	private SkillPage() {
		this.itemCount = 2;
		this.screenId = 41;
	}

	static SkillPage getInstance() {
		if (instance == null) {
			instance = new SkillPage();
		}
		return instance;
	}

	void onEnter() {
		loadImages();
		if (this.inputLocked) {
			this.itemCount = 2;
		}

		this.skillIconSheet = ImageLoader.getImage(17);
		sprite = ImageLoader.getImage(29);
		spriteWidth = (byte)sprite.getWidth();
		spriteHeight = (byte)sprite.getHeight();
		// Cursor -1 means no row is highlighted, which hides the scrollbar and the description.
		this.cursor = -1;
		this.scrollPos = 0;
		this.slotCount = GameCore.heroes[this.pendingCommand].skillCount();
	}

	void drawExtra(Graphics g) {
		int frameIndex;
		if (this.inputLocked) {
			this.columnOffset = 39;
			frameIndex = 0;

			// While active the tab bounces in a loop, one step per draw: bounceX rises to 3, then
			// bounceY to 3, then bounceX falls to 0, then bounceY.
			if (active){
				if (this.bounceUp) {
					if (this.bounceX < 3)
						this.bounceX++;
					else if (this.bounceY < 3)
						this.bounceY++;
					else
						this.bounceUp = false;
				}
				else {
					if (this.bounceX > 0)
						this.bounceX--;
					else if (this.bounceY > 0)
						this.bounceY--;
					else {
						this.bounceUp = true;
					}
				}

			}
			else{
				// When inactive, the tab rests at bounceX 0 and bounceY 3.
				this.bounceX = 0;
				this.bounceY = 3;
			}

			this.labelOffset = 13;
			g.drawImage(this.boxImage, this.columnOffset + this.originX + frameIndex, 29 - this.bounceX, 20);

			g.setClip(this.columnOffset + this.originX, 23 - this.bounceY, 25, 13);
			g.drawImage(this.tabImage, this.columnOffset + this.originX - 25, 23 - this.bounceY - this.labelOffset, 20);

			clipToPanel(g);
			this.labelOffset = 0;
			g.drawImage(this.boxImage, this.columnOffset + this.originX + 29, 29, 20);
			drawClippedImage(g, this.tabImage, 1, this.originX + 29, 23, 25, 13, 20);
		}
		else {
			drawItemRow(g);
		}

		drawFrame(g, 76, 44, 167, 105);
		drawFrame(g, 76, 153, 167, 50);

		// A scrollbar appears only with a highlighted row and more than four skills.
		if ((this.cursor >= 0) && (this.slotCount > 4)) {
			drawScrollbar(g, 243 - (scrollbarWidth + 4), 59, 75, this.cursor);
		}

		byte[] skills = GameCore.heroes[this.pendingCommand].skills;

		for (byte j = 0; j < 4; j = (byte)(j + 1)) {
			// Visible row j shows skill j + scrollPos; rows are 23 pixels apart.
			if (this.cursor == j + this.scrollPos) {
				g.setColor(0);
				g.fillRect(117, 53 + 23 * j + 23 - spriteHeight - 1, spriteWidth - 7, 3);
				// The cursor sprite is drawn mirrored (transform 2) with its bottom-left corner on
				// the row.
				g.drawRegion(sprite, 0, 0, spriteWidth, spriteHeight, 2, 115, 53 + 23 * j + 23 - 3, 36);
				StringBuffer sb = new StringBuffer();
				// Entries below 0 or equal to 100 show no description.
				if ((skills[this.cursor] >= 0) && (skills[this.cursor] != 100)) {
					sb.append(GameCore.skillData.descriptions[skills[this.cursor]]);
					sb.append("^" + "消耗内力值：" + GameCore.skillData.cost[skills[this.cursor]]);
					GameCore.drawScrollingText(g, sb.toString(), 88, 161, 0, 0, 16777215, 147, 35);
				}
			}

			// Values of 100 or more leave the row blank.
			if (skills[(j + this.scrollPos)] >= 100) {
				continue;
			}

			drawSlot(g, GameCore.skillData.types[skills[(j + this.scrollPos)]], 96, 55 + 23 * j);
			g.setColor(0);
			GameCore.drawOutlinedText(g, GameCore.skillData.skillNames[skills[(j + this.scrollPos)]], 119, 53 + 23 * j + 14, 68, 0, 16777215);
		}
	}

	void handleKeyAction(int key) {
		// Keys 5 and 2 reopen sub screen 1 and set active; the key then falls into the next block,
		// which ignores it and returns.
		if (this.inputLocked && ((key == 5) || (key == 2))) {
			onExit();
			this.screenId = 1;
			this.active = true;
			BattleManager.openSubScreen(this.screenId);
		}

		if (this.active && this.inputLocked) {
			switch (key) {
			case 6:
			case 8:
				// Entering the list needs at least one skill; it disables input and highlights the
				// first row.
				if (this.slotCount > 0) {
					disableInput();
					this.scrollPos = 0;
					this.cursor = 0;
				}
				break;
			case -6:
				if (this.slotCount > 0) {
					disableInput();
					this.scrollPos = 0;
					this.cursor = 0;
				}break;
			case -7:
				if (this.inputLocked) {
					onExit();
					releaseImages();
					BattleManager.onMenuSelect((byte)3, -1);
				}break;
			default:
				break;
			}
			return;
		}

		switch (key) {
		case 6:
			System.out.println("HEIGHT_NUM = " + this.slotCount);
			// Down scrolls when leaving the bottom visible row and wraps to the top from the last
			// skill: with 6 skills, scrollPos 0 and cursor 3, it gives scrollPos 1 and cursor 4.
			if (this.cursor < this.slotCount - 1) {
				if (this.cursor == this.scrollPos + 4 - 1) this.scrollPos = (byte)(this.scrollPos + 1);
				this.cursor = (byte)(this.cursor + 1);
			}
			else {
				this.cursor = 0;
				this.scrollPos = 0; } break;
		case 1:
			// Up scrolls when the cursor is on the top visible row; from row 0 it calls
			// activate().
			if (this.cursor > 0) {
				if (this.cursor == this.scrollPos) {
					this.scrollPos = (byte)(this.scrollPos - 1);
				}
				this.cursor = (byte)(this.cursor - 1);
			} else {
				activate();
			}break;
		case 8:
		case -6:
			if (inputLocked) {
				byte skill = GameCore.heroes[pendingCommand].skills[cursor];
				if (skill == 100)
					break;
				// Only checked here: BattleManager.updateTurn spends the MP when the skill
				// runs. If MP runs short, nothing is dispatched.
				if (!GameCore.heroes[pendingCommand].hasMp(
						GameCore.skillData.cost[skill])) {
					GameCore.showMessage("内力值不够");
					break;
				}
				// skillType picks the battle menu route: kinds 0, 1 and 3 go to menus 1, 8 and 9,
				// and kind 2 goes to target selection.
				if(GameCore.skillData.skillType[skill]==0){
					BattleManager.skillIndex = skill;
					BattleManager.onMenuSelect((byte) 1,4);
				}
				else if(GameCore.skillData.skillType[skill]==1){
					BattleManager.skillIndex = skill;
					BattleManager.onMenuSelect((byte)8,4);
				}
				else if(GameCore.skillData.skillType[skill]==2){
					BattleManager.actionType = 1;
					// With a one-member party (partySize 1), the command starts at once on the acting
					// unit and target selection is skipped.
					if (GameCore.partySize == 1) {
						BattleManager.skillIndex = skill;
						BattleManager.beginCommand((byte)0, BattleManager.actingUnit);
					}
					else {
						BattleManager.skillIndex = skill;
						BattleManager.onMenuSelect((byte)2,4);
					}
				}
				else if(GameCore.skillData.skillType[skill]==3){
					BattleManager.skillIndex = skill;
					BattleManager.onMenuSelect((byte)9,4);
				}
			} else {
				// Outside battle, only skills whose levels entry is 0 may be used. The hero, slot,
				// screen and cursor are stored before switching to screen 0.
				if (GameCore.skillData.levels[GameCore.heroes[pendingCommand].skills[cursor]] == 0) {
					if (GameCore.heroes[pendingCommand].hasMp(GameCore.skillData.cost[GameCore.heroes[pendingCommand].skills[cursor]])) {

						prevScreenId = screenId;
						savedCursor = cursor;

						skillPending = true;

						savedHero = pendingCommand;
						savedSlot = cursor;

						cursor = 0;

						screenId = 0;
						GameCore.openScreen(screenId);
					}
					else {
						GameCore.showMessage("内力值不足");
						break;
					}

				} else {
					GameCore.showMessage("此技能无法这里使用");
				}
			}
			break;
		case -7:
			activate();
		}
	}

	void drawSlot(Graphics g, byte iconIndex, int x, int y) {
		g.setClip(x, y, this.cellWidth, this.cellHeight);
		// Icons sit in a grid of columns per row: index 5 with 2 columns of 16 pixels is column 1,
		// row 2, so the sheet shifts 16 left and 32 up under the clip.
		g.drawImage(this.skillIconSheet, x - iconIndex % this.columns * this.cellWidth, y - iconIndex / this.columns * this.cellHeight, 20);

		g.setClip(x - 1, y - 1, this.cellWidth + 2, this.cellHeight + 2);
		g.setColor(5908992);
		g.drawRect(x - 1, y - 1, this.cellWidth + 1, this.cellHeight + 1);
		// The clip is reset to the full 320 by 240 screen for later drawing.
		g.setClip(0, 0, 320, 240);
	}

	void onExit() {
		skillIconSheet = null;
		sprite = null;

		ImageLoader.removeImage(17);
		ImageLoader.removeImage(29);
		//這裡做退出場景在 需要執行的函數!
	}

	static SkillPage instance;
	/**
	 * Grid layout of the icon sheet used by drawSlot().
	 */
	public int columns = 2;

	public int cellWidth = 16;
	public int cellHeight = 16;

	public static Image sprite;
	public static byte spriteWidth;
	public static byte spriteHeight;

	/**
	 * Set together with savedHero and savedSlot when a skill is picked outside inputLocked mode.
	 */
	public static boolean skillPending = false;

	public static byte savedHero;
	public static byte savedSlot;
}
