/*
 * Holds one party member's level, exp, stats, equipment and skills, plus up to four timed buff
 * icons over its battle sprite. Levelling runs gainExp, tryUpgrade, levelUp, then setLevel, which
 * rebuilds base stats from type and level before recalcStats adds equipped bonuses, and
 * learnSkillsAt. equip and unequip adjust the same totals piecemeal and move items to and from
 * GameCore.equipInv. A buff is armed by queueBuff, entered by addBuff with a turn count, counted
 * down by endTurn and painted by draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hero extends RoleLoader implements GameStrings {

	AnimPlayer portrait;
	byte type;
	byte level;
	/**
	 * Exp banked toward the next level; tryUpgrade subtracts each level's price from it.
	 */
	int exp;

	/**
	 * Added to (level+1)*6 to price the next level; setLevel rebuilds it as the sum of j*6 for j
	 * from 2 to level.
	 */
	int upgradeCost = 0;
	final byte slotCount;

	int maxHp;
	int maxMp;
	/**
	 * Index 0 current HP, 1 current MP, 2 attack, 3 defense, 4 speed.
	 */
	int[] stats;
	short atbStep;

	/**
	 * Kept in ascending order by addSkill, with 100 filling the tail.
	 */
	byte[] skills;
	/**
	 * Indexed by GameCore.equipData.category, holding the item id or -1.
	 */
	byte[] slots;

	/**
	 * These are parallel tables per hero type. When the level equals a key, the value at the same
	 * index is inserted into skills. For example, type 0 reaching level 9 adds 19.
	 */
	public static final byte[][] skillLevels = {
			{3, 9, 13, 18, 20, 24, 29, 35, 50},
			{12, 17, 20, 22, 28, 35, 48},
			{12, 18, 25, 29, 34, 48}};
	public static final byte[][] levelSkills = {
			{16, 19, 1, 23, 17, 2, 18, 3, 4},
			{21, 7, 17, 24, 8, 9, 10},
			{21, 22, 13, 18, 14, 15}};

	boolean enabled;
	/**
	 * Active buff ids in order of arrival; only the first count entries are valid and 10 marks an
	 * empty place. Buff ids index ready, views and moving, while timers runs parallel to queue
	 * positions.
	 */
	byte[] queue;
	boolean[] ready;
	byte[] timers;
	byte count;
	AnimPlayer[] views;
	boolean[] moving;
	/**
	 * Battle state: 0 standing, 1 defending, -1 fallen, -3 not in the party.
	 */
	byte state;
	/** Dropped by BattleManager.releaseResources when a battle ends. */
	Image effectImage;

	/**
	 * In slots, -1 means empty. In skills, 100 marks an unused place, and addSkill
	 * relies on it being the largest value.
	 */
	Hero(byte heroType) {
		this.slotCount = 6;
		this.stats = new int[5];
		this.skills = new byte[12];
		this.slots = new byte[5];
		this.enabled = true;
		this.queue = new byte[4];
		this.ready = new boolean[4];
		this.timers = new byte[4];
		this.views = new AnimPlayer[4];
		this.moving = new boolean[4];
		this.type = heroType;

		for (int i = 0; i < 5; ++i) {
			this.slots[i] = -1;
		}

		for (int j = 0; j < 12; ++j) {
			this.skills[j] = 100;
		}

	}

	/**
	 * The shift of (7, -2) is undone exactly by endDefend, so the two must be called in pairs or
	 * the sprite position drifts.
	 */
	void startDefend() {
		sprite.x += 7;
		sprite.y -= 2;
		state = 1;
	}

	void endDefend() {
		sprite.x -= 7;
		sprite.y += 2;
		state = 0;
	}

	/**
	 * While defending (state 1), the idle action 0 shows as action 4.
	 */
	void setAction(int i) {
		if (i == 0 && state == 1) {
			i = 4;
		}
		this.sprite.setAction(i);
	}

	void playAction(int i, boolean first, boolean second) {
		if (i == 0 && state == 1) {
			i = 4;
		}
		this.sprite.setAction(i, first, second);
	}

	/**
	 * Must run before any buff call, since it creates the views that addBuff and draw move and
	 * paint.
	 */
	void resetStatus() {
		for (int i = 0; i < 4; ++i) {
			this.queue[i] = 10;
			this.ready[i] = false;
			this.timers[i] = 0;
			this.views[i] = ImageLoader.getAnim("buff", "/buff.png");
			this.views[i].setAction(i);
			this.moving[i] = false;
		}

		this.count = 0;
	}

	boolean hasStatus(byte id) {
		boolean found = false;

		for (byte i = 0; i < this.count; ++i) {
			if (this.queue[i] == id) {
				found = true;
				break;
			}
		}

		return found;
	}

	/**
	 * Icons rest 40 px above the sprite; a rising icon climbs 10 px per frame, then snaps to that
	 * height and stops rising.
	 */
	void draw(Graphics g) {
		this.sprite.paint(g);
		int offset = 40;
		if (this.count > 0) {
			if (this.count == 1) {
				this.views[this.queue[0]].x = this.sprite.x;
				if (this.moving[this.queue[0]]) {
					if (this.views[this.queue[0]].y > this.sprite.y - offset) {
						this.views[this.queue[0]].y -= 10;
					} else {
						this.views[this.queue[0]].y = this.sprite.y - offset;
						this.moving[this.queue[0]] = false;
					}
				} else {
					this.views[this.queue[0]].y = this.sprite.y - offset;
				}

				this.views[this.queue[0]].paint(g);
				this.views[this.queue[0]].nextFrame();
			} else {
				int startX;
				// Centres count icons spaced 16 px apart on the sprite. With the sprite at x 100,
				// two icons land at 92 and 108, three at 84, 100 and 116.
				if (this.count % 2 == 0) {
					startX = this.sprite.x - this.count * 16 / 2 + 8;
				} else {
					startX = this.sprite.x - (this.count - 1) * 16 / 2;
				}

				for (int i = 0; i < this.count; ++i) {
					this.views[this.queue[i]].x = startX + i * 16;
					if (this.moving[this.queue[i]]) {
						if (this.views[this.queue[i]].y > this.sprite.y - offset) {
							this.views[this.queue[i]].y -= 10;
						} else {
							this.views[this.queue[i]].y = this.sprite.y - offset;
							this.moving[this.queue[i]] = false;
						}
					} else {
						this.views[this.queue[i]].y = this.sprite.y - offset;
					}

					this.views[this.queue[i]].paint(g);
					this.views[this.queue[i]].nextFrame();
				}
			}
		}

	}

	void reset() {}

	/**
	 * Advances the battle figure; BattleManager calls it every frame, also while command 41 hides
	 * the hero.
	 */
	void update() {
		this.sprite.nextFrame();
	}

	/**
	 * The equipment screen's figure: the battle role anim of this member (type 0 is "roleB").
	 */
	void createPortrait(byte type, byte index) {
		if (type == 0) {
			this.portrait = ImageLoader.getAnim("roleB" + index, "/roleB" + index + ".png");
		}
	}

	/**
	 * removeBuff shifts later entries down into place i, so i is stepped back to recheck that
	 * place. A buff whose timer is already 0 is removed on the first call.
	 */
	void endTurn() {
		for (int i = 0; i < count; ++i) {
			if (timers[i] > 0) {
				timers[i]--;
			}

			if (timers[i] == 0) {
				removeBuff(queue[i--]);
			}
		}

	}

	/**
	 * addBuff does nothing for an id unless this has armed it, and it disarms the id again.
	 */
	void queueBuff(byte id) {
		this.ready[id] = true;
	}

	/**
	 * An id already queued only gets its timer reset to duration and its icon restarted; a new id
	 * is appended at position count.
	 */
	void addBuff(byte id, byte duration) {
		if (this.ready[id]) {
			this.ready[id] = false;
			boolean found = false;

			for (int r = 0; r < count; ++r) {
				if (queue[r] == id) {
					found = true;
					this.views[this.queue[r]].x = sprite.x;
					this.views[this.queue[r]].y = this.sprite.y - 40;
					this.timers[r] = duration;
					this.moving[this.queue[r]] = true;
					return;
				}
			}

			if (!found) {
				queue[count] = id;
				timers[count] = duration;
				this.views[this.queue[count]].x = sprite.x;
				views[queue[count]].y = sprite.y - 40;
				moving[queue[count]] = true;
				++count;
			}
		}

	}

	/**
	 * Closes the gap by shifting later entries down one place and decrementing count.
	 */
	void removeBuff(byte id) {
		for (int j = 0; j < 4; ++j) {
			if (queue[j] == id) {
				--count;

				for (int k = j; k < 3; ++k) {
					queue[k] = queue[k + 1];
					timers[k] = timers[k + 1];
				}
			}
		}

		queue[3] = 10;
		timers[3] = 10;
	}

	byte skillCount() {
		byte filled = 0;
		for (int i = 0; i <= skills.length; ++i) {
			if (skills[i] < 0 || skills[i] == 100) {
				return filled;
			}

			++filled;
		}

		return filled;
	}

	/**
	 * Scales speed by the formation bonus as a percentage. Speed 11 with bonus 0 gives
	 * 11*100*220/10000 = 24.
	 */
	short atbSpeed() {
		this.atbStep = (short) (this.stats[4] * (100 + GameCore.formation.speedValue()) * 220 / 10000);
		return this.atbStep;
	}

	/**
	 * setLevel overwrites every stat, so current HP and MP come back full after a level-up.
	 */
	void levelUp() {
		++level;
		setLevel(level);
		learnSkillsAt(level);
	}

	/**
	 * The next level costs upgradeCost + (level+1)*6. At level 1 that is 0+12 = 12; at level 2 it
	 * is 12+18 = 30. At level 99, or level 45 and above on difficulty 0, the exp is still taken
	 * but no level is gained.
	 */
	boolean tryUpgrade() {
		if (this.upgradeCost + (this.level + 1) * 6 <= this.exp) {
			if (this.level == 99) {
				this.exp -= this.upgradeCost + (this.level + 1) * 6;
				return false;
			}

			if (this.level >= 45 && GameCore.difficulty == 0) {
				this.exp -= this.upgradeCost + (this.level + 1) * 6;
				return false;
			}

			this.exp -= this.upgradeCost + (this.level + 1) * 6;
			this.levelUp();
			return true;
		}

		return false;
	}

	/**
	 * Gains at most one level per call, however much exp is added.
	 */
	boolean gainExp(int i) {
		this.exp += i;
		return this.tryUpgrade();
	}

	/**
	 * Adds bonuses onto the current totals, so it relies on setLevel having just rebuilt the base
	 * values; it also refills current HP and MP to the new maxima.
	 */
	void recalcStats() {
		for (int i = 0; i < 5; ++i) {
			if (slots[i] >= 0) {
				maxHp += GameCore.equipData.firstStat[slots[i]];
				maxMp += GameCore.equipData.secondStat[slots[i]];
				stats[2] += GameCore.equipData.thirdStat[slots[i]];
				stats[3] += GameCore.equipData.fourthStat[slots[i]];
				stats[4] += GameCore.equipData.fifthStat[slots[i]];
			}
		}

		stats[0] = maxHp;
		stats[1] = maxMp;
	}

	/**
	 * For example, type 0 at level 10 gets HP 150, MP 80, speed 11, attack 35 and defense 33.
	 */
	void setLevel(byte lvl) {
		this.level = lvl;
		switch (this.type) {
		case 0:
			this.stats[0] = this.maxHp = 50 + lvl * 10; // hp
			this.stats[1] = this.maxMp = 30 + lvl * 5; // mp
			this.stats[4] = 10 + lvl / 10; // speed
			this.stats[2] = 15 + lvl * 20 / 10; // attack
			this.stats[3] = 13 + lvl * 20 / 10; // defense
			break;
		case 1:
			this.stats[0] = this.maxHp = 48 + lvl * 9;
			this.stats[1] = this.maxMp = 30 + lvl * 5;
			this.stats[4] = 10 + lvl / 8;
			this.stats[2] = 14 + lvl * 18 / 10;
			this.stats[3] = 12 + lvl * 19 / 10;
			break;
		case 2:
			this.stats[0] = this.maxHp = 42 + lvl * 9;
			this.stats[1] = this.maxMp = 40 + lvl * 7;
			this.stats[4] = 12 + lvl / 6;
			this.stats[2] = 12 + lvl * 16 / 10;
			this.stats[3] = 11 + lvl * 17 / 10;
		}

		// Level 3 gives 12+18 = 30; level 1 gives 0.
		int cost = 0;

		for (int j = 2; j <= lvl; ++j) {
			cost += j * 6;
		}

		this.upgradeCost = cost;
		this.recalcStats();
	}

	/**
	 * Any item already in the same category is unequipped first, returning it to inventory. Only
	 * the maxima change, so current HP and MP stay as they were.
	 */
	void equip(byte item) {
		if (this.slots[GameCore.equipData.category[item]] >= 0) {
			this.unequip(GameCore.equipData.category[item]);
		}

		this.maxHp += GameCore.equipData.firstStat[item];
		this.maxMp += GameCore.equipData.secondStat[item];
		this.stats[2] += GameCore.equipData.thirdStat[item];
		this.stats[3] += GameCore.equipData.fourthStat[item];
		this.stats[4] += GameCore.equipData.fifthStat[item];
		this.slots[GameCore.equipData.category[item]] = item;
		GameCore.equipInv.remove(item);
	}

	/**
	 * The slot must hold an item; a -1 would be used as an index.
	 */
	void unequip(byte slot) {
		byte item = this.slots[slot];
		this.maxHp -= GameCore.equipData.firstStat[item];
		this.maxMp -= GameCore.equipData.secondStat[item];
		this.stats[2] -= GameCore.equipData.thirdStat[item];
		this.stats[3] -= GameCore.equipData.fourthStat[item];
		this.stats[4] -= GameCore.equipData.fifthStat[item];
		this.slots[slot] = -1;
		GameCore.equipInv.add(item);
	}

	/**
	 * Inserts before the first larger entry, shifting the rest right and dropping the last. Adding
	 * 3 to 1, 16, 100... gives 1, 3, 16, 100...; an equal value goes after its twin, and with no
	 * larger entry nothing is added.
	 */
	void addSkill(byte value) {
		for (int j = 0; j < this.skills.length; ++j) {
			if (this.skills[j] > value) {
				for (int k = this.skills.length - 1; k > j; --k) {
					this.skills[k] = this.skills[k - 1];
				}

				this.skills[j] = value;
				return;
			}
		}

	}

	void learnSkillsAt(byte key) {
		for (int i = 0; i < skillLevels[this.type].length; ++i) {
			if (key == skillLevels[this.type][i]) {
				this.addSkill(levelSkills[this.type][i]);
			}
		}

	}

	/**
	 * Returns the skill learnt at that level or -1; type 1 at level 20 gives 17.
	 */
	byte skillAtLevel(byte key) {
		byte result = -1;

		for (int i = 0; i < skillLevels[this.type].length; ++i) {
			if (key == skillLevels[this.type][i]) {
				result = levelSkills[this.type][i];
			}
		}

		return result;
	}

	int getHp() {
		return this.stats[0];
	}

	int attack() {
		return this.stats[2];
	}

	int defense() {
		return this.stats[3];
	}

	boolean isAlive() {
		return this.stats[0] > 0;
	}

	boolean hasMp(int i) {
		return this.stats[1] >= i;
	}

	void addHp(int i) {
		this.stats[0] += i;
		if (this.stats[0] > this.maxHp) {
			this.stats[0] = this.maxHp;
		}

	}

	void addMp(int i) {
		this.stats[1] += i;
		if (this.stats[1] > this.maxMp) {
			this.stats[1] = this.maxMp;
		}

	}

	void takeDamage(int i) {
		this.stats[0] -= i;
		if (this.stats[0] < 0) {
			this.stats[0] = 0;
		}

	}

	void spendMp(int i) {
		this.stats[1] -= i;
		if (this.stats[1] < 0) {
			this.stats[1] = 0;
		}

	}

	void clearSkills() {
		for (int i = 0; i < 10; ++i) {
			this.skills[i] = 100;
		}

	}

	void clearSlots() {
		for (int i = 0; i < 5; ++i) {
			this.slots[i] = -1;
		}

	}
}
