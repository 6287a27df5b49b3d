"""Game data tables and battle data: /item.bin, /equip.bin, /other.bin, /skill.bin, /enemy.bin,
/yu_skill_len.bin, /yu_skill.bin, the battle anims (roleB0-2, e4/e5, skillB, buff) and the battle
images BattleManager loads by id. Stdlib only; run it from anywhere:  python3 tools/make_battle_data.py

Every table is a byte count and then whole records, field for field as the reader reads them
(ItemTable, EquipTable, OtherTable, SkillTable, UnitRecord). Where the meaning of a field is not
certain, the values are chosen so that any reading of it still gives a working game (see the notes
at each table)."""
import os
from datalib import Out, png, anim, RES

# ---------------------------------------------------------------- /item.bin (ItemTable)
# record: UTF name, UTF description, short price, short sell price, byte flags, byte slot,
# byte targetType (0 one enemy, 1 all enemies, 2 one hero, 3 all heroes), byte firstEffect
# (1 HP, 2 MP, 5 damage, 10 revive), short firstAmount, byte secondEffect, short secondAmount,
# byte last. flags/slot/last (icon, sellable, ...) are 1 for every item.
# Ids that the code names: 17 is the special item (BattleManager: damage to all enemies).
ITEMS = [
    # name, description, price, target, effect1, amount1, effect2, amount2
    ("金疮药", "恢复一人50点生命值。", 20, 2, 1, 50, 0, 0),
    ("大还丹", "恢复一人200点生命值。", 80, 2, 1, 200, 0, 0),
    ("回气散", "恢复一人40点内力值。", 30, 2, 2, 40, 0, 0),
    ("还魂丹", "复活一人并恢复50点生命值。", 150, 2, 10, 50, 0, 0),
    ("八珍汤", "恢复全体80点生命值。", 120, 3, 1, 80, 0, 0),
    ("清心丸", "恢复全体30点内力值。", 100, 3, 2, 30, 0, 0),
    ("雷火弹", "对一个敌人造成60点伤害。", 40, 0, 5, 60, 0, 0),
    ("霹雳弹", "对全体敌人造成40点伤害。", 90, 1, 5, 40, 0, 0),
    ("玉露丸", "恢复一人80点生命值和30点内力值。", 90, 2, 1, 80, 2, 30),
    ("小还丹", "恢复一人100点生命值。", 40, 2, 1, 100, 0, 0),
    ("人参", "恢复一人300点生命值。", 150, 2, 1, 300, 0, 0),
    ("灵芝", "恢复一人100点内力值。", 150, 2, 2, 100, 0, 0),
    ("续命丹", "复活一人并恢复200点生命值。", 400, 2, 10, 200, 0, 0),
    ("十全大补汤", "恢复全体200点生命值。", 300, 3, 1, 200, 0, 0),
    ("醒神汤", "恢复全体80点内力值。", 300, 3, 2, 80, 0, 0),
    ("飞刀", "对一个敌人造成120点伤害。", 80, 0, 5, 120, 0, 0),
    ("火药包", "对全体敌人造成100点伤害。", 200, 1, 5, 100, 0, 0),
    ("天雷符", "对全体敌人造成999点伤害。", 500, 1, 5, 999, 0, 0),
    ("止血草", "恢复一人30点生命值。", 10, 2, 1, 30, 0, 0),
    ("干粮", "恢复一人40点生命值。", 10, 2, 1, 40, 0, 0),
]
SPECIAL_ITEM = 17


def make_items():
    o = Out().b(len(ITEMS))
    for name, desc, price, target, e1, a1, e2, a2 in ITEMS:
        o.utf(name).utf(desc).h(price, price // 2)
        o.b(1, 1)                    # flags, slot
        o.b(target, e1).h(a1)        # targetType, firstEffect, firstAmount
        o.b(e2).h(a2)                # secondEffect, secondAmount
        o.b(1)                       # last byte
    o.save("/item.bin")


# ---------------------------------------------------------------- /equip.bin (EquipTable)
# record: UTF name, UTF description, short price, short sell price, byte flags, byte category
# (flagsA: 0 weapon, 1..4 the other slots; Hero.slotOf), byte roleCode (flagsB: for weapons 1, 2
# or 3 = GameCore.roleIndex of the hero who can wear it; Inventory files weapons by it), byte
# flagsC, short HP, short MP, short attack, short defense (shortsA/B/E/F = getStat 0..3), byte
# agility (flagsD = getStat 4), byte codes. flags/flagsC/codes (icon, required level, ...) are 1.
# Ids the code names: new game equips 15 and 33 on hero 0; joinHero equips 20/30/40/50 (hero 1)
# and 0/30/40/50 (hero 2). So ids go in tens: 0-9 weapons of role 2 (hero 2), 10-19 of role 1
# (hero 0), 20-29 of role 3 (hero 1), 30-39 category 1 (armour), 40-49 category 2 (head), 50-59
# category 3 (feet), 60-69 category 4 (ornament).
EQUIP_GROUPS = [
    # base name, category, roleCode, stat index raised (0 HP 1 MP 2 attack 3 defense 4 agility)
    ("枪", 0, 2, 2), ("剑", 0, 1, 2), ("刀", 0, 3, 2),
    ("衣", 1, 0, 3), ("冠", 2, 0, 3), ("靴", 3, 0, 4), ("佩", 4, 0, 0),
]
GRADES = ["铁", "钢", "青铜", "精钢", "寒铁", "紫金", "玄铁", "龙鳞", "七星", "轩辕"]


def make_equip():
    records = []
    for base, category, role, stat in EQUIP_GROUPS:
        for grade_index, grade in enumerate(GRADES):
            stats = [0, 0, 0, 0, 0]
            stats[stat] = (grade_index + 1) * (20 if stat == 0 else 2 if stat == 4 else 5)
            price = 50 * (grade_index + 1) * (grade_index + 1)
            records.append((grade + base, "%s%s。" % (grade, base), price, category, role, stats))
    o = Out().b(len(records))
    for name, desc, price, category, role, stats in records:
        o.utf(name).utf(desc).h(price, price // 2)
        o.b(1, category, role, 1)                  # flags, flagsA, flagsB, flagsC
        o.h(stats[0], stats[1], stats[2], stats[3])  # shortsA, shortsB, shortsE, shortsF
        o.b(stats[4], 1)                           # flagsD, codes
    o.save("/equip.bin")
    return records


# ---------------------------------------------------------------- /other.bin (OtherTable)
# record: UTF name, UTF description, short, short, byte, byte (all numbers 0: quest items have
# no price). Kept to a few: GameCore.otherInv holds only 2 different ones.
OTHERS = [
    ("书信", "一封没有拆开的书信。"),
    ("令牌", "出入城门用的令牌。"),
    ("钥匙", "一把生锈的钥匙。"),
    ("玉佩", "一块温润的玉佩。"),
    ("地图", "附近一带的地图。"),
]


def make_others():
    o = Out().b(len(OTHERS))
    for name, desc in OTHERS:
        o.utf(name).utf(desc).h(0, 0).b(0, 0)
    o.save("/other.bin")


# ---------------------------------------------------------------- /skill.bin (SkillTable)
# record: UTF name, UTF description, byte types, byte levels, byte targetType (costs; 0 one enemy,
# 1 all enemies, 2 one hero, 3 all heroes; also SkillPage's skillKind), byte effectType (rates;
# 0 damage, 1 heal HP, 2 restore MP, 3 stun the target, 4 poison instead of damage (enemies)), short power (durations; % of a normal
# hit for attacks, HP/MP for support), byte tags, byte groups, short values, byte states, byte MP
# cost (extras), byte marks.
# The six other bytes and the short (types, levels, tags, groups, values, states, marks) carry
# the menu-use flag (0 = usable outside battle), icon, hit rate, hit count, second effect and
# second hit rate. They all hold the same value U: 0 for support skills usable in the menu, 100
# for the rest (always hits, one hit, no second effect, not usable in the menu).
# Skill ids the code names: 0 (new game), 1-4, 6-24 (Hero level tables and ScriptRunner), so
# there must be 25 skills; 5 is learned by no hero and is the enemy skill. Hero 0 learns 16
# (a heal) at level 3 and 19 (an area attack) at level 9.
ENEMY_SKILL = 5
SKILLS = [
    # name, description, target, effect, power, mp, script
    ("重击", "全力一击,造成150%伤害。", 0, 0, 150, 5, "hit"),
    ("连环斩", "造成160%伤害。", 0, 0, 160, 6, "hit"),
    ("定身术", "攻击一个敌人并使其定身两回合。", 0, 3, 50, 6, "stun"),
    ("横扫千军", "攻击全体敌人。", 1, 0, 80, 8, "all"),
    ("破军斩", "造成250%伤害。", 0, 0, 250, 12, "hit"),
    ("毒牙", "敌人的技能:使一人中毒三回合。", 2, 4, 0, 0, "enemy"),
    ("疾风刺", "造成180%伤害。", 0, 0, 180, 7, "hit"),
    ("回气诀", "恢复一人内力值。", 2, 2, 30, 0, "mp"),
    ("落叶飞花", "攻击全体敌人。", 1, 0, 100, 12, "all"),
    ("妙手回春", "恢复全体生命值。", 3, 1, 40, 12, "healall"),
    ("点穴手", "攻击一个敌人并使其定身两回合。", 0, 3, 80, 10, "stun"),
    ("烈火掌", "造成200%伤害。", 0, 0, 200, 10, "hit"),
    ("金针渡穴", "恢复一人生命值。", 2, 1, 60, 8, "heal"),
    ("天女散花", "攻击全体敌人。", 1, 0, 120, 16, "all"),
    ("起死回生", "复活一人。", 2, 7, 50, 20, "revive"),
    ("清心诀", "恢复全体内力值。", 3, 2, 20, 0, "mpall"),
    ("回春术", "恢复一人生命值。", 2, 1, 30, 4, "heal"),
    ("雷霆万钧", "攻击全体敌人。", 1, 0, 150, 20, "all"),
    ("大挪移", "造成220%伤害。", 0, 0, 220, 12, "hit"),
    ("万剑归宗", "攻击全体敌人。", 1, 0, 180, 25, "all"),
    ("降龙掌", "造成300%伤害。", 0, 0, 300, 18, "hit"),
    ("疗伤术", "恢复一人生命值。", 2, 1, 100, 12, "heal"),
    ("回天术", "恢复全体生命值。", 3, 1, 80, 20, "healall"),
    ("夺魄", "攻击一个敌人并使其定身两回合。", 0, 3, 120, 14, "stun"),
    ("八方风雨", "攻击全体敌人。", 1, 0, 220, 30, "all"),
]
MENU_SCRIPTS = ("heal", "mp", "healall", "mpall", "revive")


def make_skills():
    o = Out().b(len(SKILLS))
    for name, desc, target, effect, power, mp, script in SKILLS:
        u = 0 if script in MENU_SCRIPTS else 100
        o.utf(name).utf(desc)
        o.b(u, u)                 # types, levels
        o.b(target, effect)       # targetType, effectType
        o.h(power)                # power
        o.b(u, u).h(u).b(u)       # tags, groups, values, states
        o.b(mp)                   # MP cost
        o.b(u)                    # marks
    o.save("/skill.bin")


# ---------------------------------------------------------------- /enemy.bin (UnitRecord)
# record (UnitRecord.readFrom): UTF name, byte spriteId, byte level, byte skillId, int HP, short
# exp, short gold, byte agility (that BuffManager.atbSpeed turns into the gauge speed), byte tier,
# byte slot, short MP, short attack, short defense, then six byte lists (byte count + bytes).
# The other bytes all hold 5: every enemy uses anim "e5" and, when it has MP, the enemy skill 5
# (an enemy whose MP is not 0 always casts it, which deals its MP as damage).
# The six lists are read as (ids, rates) pairs for equipment, items and quest items; both lists
# of a pair hold the same value, so the pair reads the same either way round: equipment 19 and
# item 19 drop at rate 19 (%), quest items never drop (GameCore.otherInv holds only 2).
# GameStrings.nodeAdjacency picks random enemies 0..10; ScriptRunner op 0x0D group 3 is 11, 10,
# 10 (a boss and two guards), so there are 12.
ENEMIES = [
    # name, HP, agility, attack, defense, exp, money, MP
    ("野狗", 40, 8, 14, 4, 15, 5, 0),
    ("山贼", 60, 9, 16, 6, 8, 12, 0),
    ("毒蛇", 50, 11, 12, 4, 9, 6, 10),
    ("强盗", 80, 9, 18, 8, 12, 20, 0),
    ("野狼", 70, 12, 20, 6, 12, 8, 0),
    ("金兵", 100, 10, 22, 10, 16, 25, 0),
    ("刀客", 120, 11, 24, 10, 20, 30, 16),
    ("黑熊", 180, 8, 28, 14, 26, 20, 0),
    ("金兵头目", 250, 10, 30, 16, 40, 60, 0),
    ("狱卒", 150, 10, 26, 12, 24, 30, 0),
    ("刺客", 140, 14, 28, 10, 30, 40, 22),
    ("金兵统领", 600, 12, 90, 30, 200, 300, 0),
]
ENEMY_SPRITE = 5
DROP = 19


def make_enemies():
    o = Out().b(len(ENEMIES))
    b = ENEMY_SPRITE
    for name, hp, agility, attack, defense, exp, money, mp in ENEMIES:
        o.utf(name).b(b, b, b).i(hp)
        o.h(exp, money)
        o.b(agility, b, b)
        o.h(mp, attack, defense)
        for values in ([DROP], [DROP], [DROP], [DROP], [], []):
            o.b(len(values), *values)
    o.save("/enemy.bin")


# ---------------------------------------------------------------- battle scripts
# yu_skill_len.bin: argument count of each opcode 0..50 (BattleManager.stepScript).
ARG_COUNTS = [1, 1, 1, 1, 4, 4, 3, 3, 1, 4, 4, 4, 4, 6, 4, 0, 1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 1,
              1, 1, 1, 0, 0, 2, 2, 1, 1, 4, 4, 5, 1, 0, 0, 0, 0, 2, 3, 3, 2, 2]

# Opcodes used (stepScript): 0 flash, 1 shake X, 2 shake Y, 3 blackout (arg frames); 8 hero actor
# plays sequence arg (AnimPlayer.setAction may loop it, so a strike is always followed by
# sequence 0); 18 enemy to the hero, 20 enemy home (each one frame); 22 apply enemy deaths (waits while they fly off); 23 apply hero deaths;
# 24 popup of damageResults[0] on the target (arg: 1 damage, 0 HP gain, -1 MP gain); 25 wait
# until the popups are gone; 28 pause arg frames; 29 popup on every target (arg as 24);
# 34 status arg1 for arg2 turns on the target; 41 arg 1 shows every unit; 43 target stops
# defending; 44 revive the target; 45 actor starts defending.
# The effect opcodes (9-14, 38-40: BattleEffect), the moves 15-17/19 (heroes strike where they
# stand) and the fades (47-50) are not used.
WAIT, HERO_DEATHS, ENEMY_DEATHS = (25,), (23,), (22,)
FILLER = (28, 1)
ROWS = {
    0: WAIT,              # every script ends here: popups gone
    1: HERO_DEATHS,
    2: ENEMY_DEATHS,
    3: (8, 1),            # hero strikes (sequence 1)
    4: (8, 0),            # hero stands again (sequence 0)
    5: (18,),             # enemy steps before the hero
    6: (20,),             # enemy steps home
    7: (28, 4),           # strike pause
    8: (2, 4),            # shake Y 4 frames (area item)
    9: (28, 4),           # enemy strike pause
    10: (8, 0),           # hero idle
    11: (0, 6),           # flash 6 frames
    12: (0, 4),           # flash 4 frames (critical)
    13: (1, 6),           # shake X 6 frames
    15: (24, 1),          # damage popup on the target
    16: (41, 1),          # show every unit
    19: (29, 1),          # damage popups on all targets
    24: (8, 2),           # hero casts / uses an item (sequence 2)
    25: (8, 2),           # hero casts (special item)
    27: (28, 10),         # pause after the last enemy falls
    28: (28, 6),
    29: (28, 8),
    31: (24, 0),          # HP gain popup on the target
    32: (24, -1),         # MP gain popup on the target
    33: (29, 0),          # HP gain popups on the party
    34: (29, -1),         # MP gain popups on the party
    35: (44,),            # revive the target
    41: FILLER,           # (item effect 4: nothing more)
    42: (45,),            # (item effect 3: defend)
    43: FILLER,
    44: FILLER,
    47: (45,),            # defend command
    48: (43,),            # an enemy hit ends the target's defence
    54: (28, 2),
    55: (28, 4),
    61: (3, 4),           # blackout 4 frames
    63: (2, 6),           # shake Y 6 frames
    73: (28, 8),
    74: (41, 1),
    75: (0, 2),           # short flash (skills)
    76: (34, 3, 2),       # stun (status 3) on the target for 2 turns
    77: (34, 2, 3),       # poison (status 2) on the target for 3 turns
}
ROW_COUNT = 78

# Rows BattleManager names (its *Anim arrays); they are listed here only to check the rows exist.
NAMED = {
    "attackAnimA": [3, 7, 15, 2, 4, 0], "attackAnimB": [3, 12, 7, 13, 15, 2, 4, 0],
    "enemyAttackAnimA": [5, 9, 15, 1, 6, 0], "enemyAttackAnimB": [5, 12, 9, 13, 15, 1, 6, 0],
    "magicAnimA": [24, 7, 15, 2, 0], "magicAnimB": [24, 8, 19, 2, 0], "defeatAnim": [27],
    "itemAnimA": [24, 28, 31, 0], "itemAnimB": [24, 28, 32, 0], "itemAnimC": [24, 28, 31, 35, 0],
    "itemAnimD": [24, 29, 33, 0], "itemAnimE": [24, 29, 34, 0],
    "specialAnim": [25, 73, 61, 11, 19, 63, 13, 55, 13, 54, 12, 2, 74, 0],
    "guardAnim": [24, 28, 42], "guardAnimB": [24, 29, 43], "poisonAnim": [0],
    "fleeAnim": [24, 28, 41], "rowAnim": [24, 28, 44], "defendAnim": [47], "guardHitAnim": [48],
}

# Skill scripts by kind (row lists).
SCRIPTS = {
    "hit": [3, 75, 15, 2, 4, 0],           # one enemy
    "stun": [3, 75, 15, 76, 2, 4, 0],      # one enemy, then stunned
    "all": [24, 75, 19, 2, 0],             # all enemies
    "heal": [24, 28, 31, 0],               # one hero, HP
    "mp": [24, 28, 32, 0],                 # one hero, MP
    "revive": [24, 28, 31, 35, 0],         # one fallen hero
    "healall": [24, 29, 33, 0],            # the party, HP
    "mpall": [24, 29, 34, 0],              # the party, MP
    "enemy": [5, 9, 15, 77, 1, 6, 0],      # enemy skill on one hero: poison
}


def make_scripts():
    Out().b(len(ARG_COUNTS), *ARG_COUNTS).save("/yu_skill_len.bin")
    o = Out().b(ROW_COUNT)
    for r in range(ROW_COUNT):
        row = ROWS.get(r, FILLER)
        assert len(row) == 1 + ARG_COUNTS[row[0]], (r, row)
        o.b(*row)
    for name, rows in NAMED.items():
        assert all(r in ROWS for r in rows), name
    o.b(len(SKILLS))
    for skill in SKILLS:
        rows = SCRIPTS[skill[6]]
        o.b(len(rows), *rows)
    o.save("/yu_skill.bin")


# ---------------------------------------------------------------- anims and images
def make_anims():
    # Heroes: one 32x48 body, feet at (x, y). Sequences: 0 stand, 1 strike (scripts put
    # sequence 0 after it, as setAction may loop), 2 cast (the standing frame, so a looping cast
    # looks like standing), 3 hurt, 4 defend, 5 win, 6 fallen (playAction(6) in command 23),
    # 7 spare.
    for i, colour in enumerate([(60, 90, 200, 255), (60, 160, 200, 255), (160, 80, 200, 255)]):
        png("/roleB%d.png" % i, 32, 48, colour)
        anim("/roleB%d.anim" % i, [(0, 0, 32, 48)],
             [[(0, 0, -16, -48)], [(0, 0, -24, -48)], [(4, 0, -24, -32)]],
             [[(0, 4)], [(1, 3), (1, 3), (0, 1)], [(0, 3), (0, 3), (0, 1)], [(1, 2), (0, 1)],
              [(0, 1)], [(0, 1)], [(2, 1)], [(0, 1)]])
    # Enemies: every record uses sprite 5; e4 is written too, since ImageLoader.releaseAnim
    # pairs e5 with e4.png. 40x40, feet at (x, y); sequences 0-3 all stand.
    for n in (4, ENEMY_SPRITE):
        png("/e%d.png" % n, 40, 40, (200, 60, 60, 255))
        anim("/e%d.anim" % n, [(0, 0, 40, 40)], [[(0, 0, -20, -40)]], [[(0, 4)]] * 4)
    # skillB: the mover BattleManager positions in commands 15-20 (one frame).
    png("/skillB.png", 16, 16)
    anim("/skillB.anim", [(0, 0, 16, 16)], [[(0, 0, -8, -16)]], [[(0, 1)]])
    # buff: icon i (frame i, sequence i) for status i = 0 attack up, 1 defence up, 2 poison,
    # 3 stun.
    png("/buff.png", 64, 16, (255, 255, 0, 255))
    anim("/buff.anim", [(16 * i, 0, 16, 16) for i in range(4)],
         [[(0, i, -8, -16)] for i in range(4)], [[(i, 4)] for i in range(4)])


def make_images():
    # ImageLoader ids: 186 background (tiled across 320), 174 cursor, 64-67 and 175-177 gauge
    # icons (clipped 19x23), 54/55 hp bar and frame, 56/57 mp bar and frame (bars clipped to 74
    # px), 62/63 party HP/MP bars (clipped to 48 and 74 px), 13-15 and 58-60 name plates.
    images = [
        ("/battle0.png", 160, 210, (70, 100, 70, 255)),
        ("/shouzhi.png", 12, 12, (255, 255, 255, 255)),
        ("/hp.png", 74, 6, (220, 30, 30, 255)), ("/hp_k.png", 78, 10, (0, 0, 0, 0)),
        ("/mp.png", 74, 6, (30, 60, 220, 255)), ("/mp_k.png", 78, 10, (0, 0, 0, 0)),
        ("/allhp.png", 48, 5, (220, 30, 30, 255)), ("/allmp.png", 74, 5, (30, 60, 220, 255)),
    ]
    for i in range(7):
        colour = (200, 60, 60, 255) if i == 3 else (60, 90, 200, 255)
        images.append(("/battlehead%d.png" % i, 19, 23, colour))
    for i in range(3):
        images.append(("/rolename%d.png" % i, 48, 14, (0, 0, 0, 0)))
        images.append(("/role_name%d.png" % i, 48, 14, (0, 0, 0, 0)))
    for name, w, h, colour in images:
        png(name, w, h, colour)


if __name__ == "__main__":
    make_items()
    make_equip()
    make_others()
    make_skills()
    make_enemies()
    make_scripts()
    make_anims()
    make_images()
    print("battle data written to", os.path.normpath(RES))
