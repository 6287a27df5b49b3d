import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles in a new game: how they begin, the five commands, winning, statuses and losing; then, in
 * a second new game, a missed poison bite, a party of two, a formation and a poison death. The
 * steps share one emulator and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    static final String B = "BattleManager";

    @BeforeClass
    public static void newGame() throws Exception {
        GameHarness.start();
        // 是 at the music prompt, then 确定 at the activation dialog
        for (int i = 0; i < 20 && GameHarness.num("GameCore", "gameState") != 11; i++)
            GameHarness.press(GameHarness.LEFT_SOFT, 1500);
        assertEquals(11, GameHarness.num("GameCore", "gameState"));
        key(GameHarness.FIRE);                             // 开始游戏
        assertEquals(17, GameHarness.num("GameCore", "gameState"));
        key(GameHarness.FIRE);                             // the empty slot
        assertTrue(GameHarness.waitFor("GameCore", "gameState", 1, 30000));
    }

    static Object hero() throws Exception {
        return ((Object[]) GameHarness.get("GameCore", "heroes"))[0];
    }

    static int heroInt(String field) throws Exception {
        return ((Number) GameHarness.get(hero(), GameHarness.type("Hero"), field)).intValue();
    }

    static int heroStat(int i) throws Exception {
        return ((int[]) GameHarness.get(hero(), GameHarness.type("Hero"), "stats"))[i];
    }

    static Object enemy(int slot) throws Exception {
        return ((Object[]) GameHarness.get(B, "units"))[slot];
    }

    static int enemyHp(int slot) throws Exception {
        Object stats = GameHarness.get(enemy(slot), GameHarness.type("BuffManager"), "stats");
        return ((Number) GameHarness.get(stats, GameHarness.type("UnitRecord"), "currentHp")).intValue();
    }

    /**
     * Presses a key and waits until the game loop has taken it (lastKey back at -1000) and has
     * drawn one more frame, so a slow machine neither drops nor merges presses.
     */
    static void key(int code) throws Exception {
        GameHarness.press(code, 0);
        for (int t = 0; GameHarness.num("GameCore", "lastKey") != -1000; t += 10) {
            if (t > 15000)
                throw new AssertionError("key " + code + " not taken");
            Thread.sleep(10);
        }
        int frame = GameHarness.num("GameCore", "frameCounter");
        for (int t = 0; t < 15000 && GameHarness.num("GameCore", "frameCounter") == frame; t += 10)
            Thread.sleep(10);
    }

    /** Waits until the hero's command menu is up (or the battle ends). */
    static void waitForCommand() throws Exception {
        waitForCommand(null);
    }

    /**
     * The same, in a battle whose first enemy is not before: a battle start replaces units[0]
     * after it has set battleState 4, so the last battle's states no longer count.
     */
    static void waitForCommand(Object before) throws Exception {
        for (int t = 0; t < 60000; t += 50) {
            int state = GameHarness.num("GameCore", "gameState");
            if (enemy(0) != before && (state != 2 && state != 30 || state == 2 && GameHarness.num(B, "battleState") == 3
                    || state == 2 && GameHarness.num(B, "battleState") == 1 && GameHarness.num(B, "battleMode") == 3))
                return;
            Thread.sleep(50);
        }
        throw new AssertionError("no command turn");
    }

    /** Waits until the hero's action, just chosen, is over (gauges filling or the next unit's turn). */
    static void waitForTurnEnd() throws Exception {
        for (int t = 0; GameHarness.num(B, "battleState") == 2 && GameHarness.num(B, "actingUnit") == 0; t += 20) {
            if (t > 30000)
                throw new AssertionError("the hero's action never ended");
            Thread.sleep(20);
        }
    }

    /** The value of the first damage popup the running action shows. */
    static int popupValue() throws Exception {
        for (int t = 0; t < 5000; t += 20) {
            Vector popups = (Vector) GameHarness.get(B, "popups");
            if (!popups.isEmpty())
                return ((Number) GameHarness.get(popups.elementAt(0), GameHarness.type("DamageText"), "value")).intValue();
            Thread.sleep(20);
        }
        throw new AssertionError("no popup");
    }

    /** Moves the command cursor (1 攻击 .. 5 逃跑, starting on 1) to entry n and confirms it. */
    static void command(int n) throws Exception {
        waitForCommand();
        for (int i = 0; i < 10 && GameHarness.num(B, "menuCursor") != n; i++)
            key(GameHarness.DOWN);
        assertEquals(n, GameHarness.num(B, "menuCursor"));
        key(GameHarness.FIRE);
    }

    static int itemCount(Object bag, int id) throws Exception {
        int slot = ((Number) GameHarness.call(bag, GameHarness.type("Inventory"), "indexOf", id)).intValue();
        return slot < 0 ? 0 : ((byte[]) GameHarness.get(bag, GameHarness.type("Inventory"), "slotCounts"))[slot];
    }

    static void refillHero() throws Exception {
        ((int[]) GameHarness.get(hero(), GameHarness.type("Hero"), "stats"))[0] = heroInt("maxHp");
    }

    static boolean hasStatus(Object unit, String type, int id) throws Exception {
        return ((Boolean) GameHarness.call(unit, GameHarness.type(type), "hasStatus", id)).booleanValue();
    }

    /**
     * Starts a battle as the game does, on the thread that paints (and so runs the battle), then
     * waits for its first command turn.
     */
    static void battle(String method, Object... args) throws Exception {
        Object before = enemy(0);
        GameHarness.callSerially(GameHarness.get("GameCore", "instance"), GameHarness.type("GameCore"), method, args);
        assertEquals(30, GameHarness.num("GameCore", "gameState"));   // the fade into the battle
        waitForCommand(before);
    }

    static void battle(int... ids) throws Exception {
        battle("startBattleWith", new byte[] {(byte) ids[0], (byte) ids[1], (byte) ids[2]}, 0, 0);
    }

    @Test
    public void a_monsterOnTheMapStartsABattle() throws Exception {
        // the old man's script teaches formation 0; it is chosen on the party menu's second tab
        GameHarness.script("/n3.s");
        Object runner = GameHarness.get("GameCore", "scriptRunner");
        for (int i = 0; i < 20 && (Boolean) GameHarness.get(runner, runner.getClass(), "running"); i++)
            GameHarness.press(GameHarness.FIRE, 400);
        for (int k : new int[] {GameHarness.RIGHT_SOFT, GameHarness.RIGHT, GameHarness.DOWN, GameHarness.FIRE,
                GameHarness.RIGHT_SOFT, GameHarness.RIGHT_SOFT})
            key(k);
        assertEquals(0, GameHarness.num("GameCore", "subState"));
        // through map 2's gate to map 3, where a monster three tiles away chases the hero
        GameHarness.script("/g3.s");
        waitForCommand(null);
        assertEquals(2, GameHarness.num("GameCore", "gameState"));
        assertEquals(0, ((Number) GameHarness.get(enemy(0), GameHarness.type("BuffManager"), "templateId")).intValue());
    }

    @Test
    public void b_attackHitsTheChosenEnemyAndWinGivesRewards() throws Exception {
        waitForCommand();
        int money = GameHarness.num("GameCore", "money");
        key(GameHarness.FIRE);                          // 攻击
        assertEquals(1, GameHarness.num(B, "battleMode"));
        key(GameHarness.FIRE);                          // the enemy
        int damage = popupValue();
        assertTrue(damage > 0);
        assertEquals(40 - damage, enemyHp(0));
        assertTrue(GameHarness.waitFor(B, "battleState", 3, 30000));
        int level = heroInt("level"), maxHp = heroInt("maxHp");
        assertTrue(GameHarness.get(B, "rewardText").toString().startsWith("获得经验:15^获得金钱:5"));
        assertEquals(money + 5, GameHarness.num("GameCore", "money"));
        key(GameHarness.FIRE);                          // the level-up page
        assertEquals(2, GameHarness.num(B, "resultPage"));
        assertTrue(GameHarness.get(B, "levelUpText").toString().contains("升级到2级"));
        assertEquals(2, level);
        assertTrue(maxHp > 60);
        key(GameHarness.FIRE);
        assertEquals(1, GameHarness.num("GameCore", "gameState"));
        assertEquals(1, ((short[]) GameHarness.get("Formation", "progress"))[0]);   // the chosen formation
    }

    @Test
    public void c_skillsCostMpAndHitAnEnemyOrHealTheHero() throws Exception {
        Object hero = hero();
        GameHarness.call(hero, GameHarness.type("Hero"), "addSkill", 16);   // 回春术, learned at level 3
        battle(7, -1, -1);                              // a bear, 180 HP
        // the hero acts when its gauge is full
        assertEquals(0, GameHarness.num(B, "actingUnit"));
        assertEquals(291, ((short[]) GameHarness.get(B, "atbGauge"))[0]);
        int mp = heroStat(1);
        command(2);                                     // 技能
        key(GameHarness.FIRE);                          // into the list
        key(GameHarness.FIRE);                          // 重击, 5 MP, one enemy
        assertEquals(1, GameHarness.num(B, "battleMode"));
        key(GameHarness.FIRE);                          // the bear
        int damage = popupValue();
        assertEquals(180 - damage, enemyHp(0));
        assertEquals(mp - 5, heroStat(1));
        waitForCommand();
        ((int[]) GameHarness.get(hero, GameHarness.type("Hero"), "stats"))[0] = 20;
        mp = heroStat(1);
        command(2);
        key(GameHarness.FIRE);
        key(GameHarness.DOWN);
        key(GameHarness.FIRE);                          // 回春术, 4 MP, on the only hero
        int heal = popupValue();
        assertTrue(heal > 0);
        assertEquals(20 + heal, heroStat(0));
        assertEquals(mp - 4, heroStat(1));
    }

    @Test
    public void d_itemInBattle() throws Exception {
        Object bag = GameHarness.get("GameCore", "itemInv");
        GameHarness.call(bag, GameHarness.type("Inventory"), "clear");
        GameHarness.call(bag, GameHarness.type("Inventory"), "add", 0);    // 金疮药, 50 HP
        waitForCommand();
        ((int[]) GameHarness.get(hero(), GameHarness.type("Hero"), "stats"))[0] = 20;
        int count = itemCount(bag, 0);
        command(3);                                     // 道具
        key(GameHarness.FIRE);                          // into the grid
        key(GameHarness.FIRE);                          // the first item, on the hero
        assertEquals(50, popupValue());
        assertEquals(70, heroStat(0));
        assertEquals(count - 1, itemCount(bag, 0));
    }

    @Test
    public void e_defend() throws Exception {
        refillHero();
        command(4);                                     // 防御
        waitForTurnEnd();
        assertEquals(1, heroInt("state"));
    }

    @Test
    public void f_stunShowsAndWearsOff() throws Exception {
        GameHarness.call(hero(), GameHarness.type("Hero"), "addSkill", 2);  // 定身术
        refillHero();
        command(2);
        key(GameHarness.FIRE);
        key(GameHarness.DOWN);
        key(GameHarness.FIRE);                          // 定身术 (the list is 0, 2, 16)
        key(GameHarness.FIRE);
        popupValue();
        waitForTurnEnd();
        assertTrue(hasStatus(enemy(0), "BuffManager", 3));
        for (int turn = 0; turn < 4 && hasStatus(enemy(0), "BuffManager", 3); turn++)
            defend();
        assertTrue(!hasStatus(enemy(0), "BuffManager", 3));
    }

    /** A generator whose first flee roll (0..99) is below 10 (success) or above 60 (failure). */
    static java.util.Random fleeRoll(boolean low) {
        for (long seed = 0; ; seed++) {
            int roll = Math.abs(new java.util.Random(seed).nextInt()) % 100;
            if (low ? roll < 10 : roll > 60)
                return new java.util.Random(seed);
        }
    }

    @Test
    public void g_fleeFailsThenSucceeds() throws Exception {
        refillHero();
        waitForCommand();
        GameHarness.set(B, "rng", fleeRoll(false));
        command(5);                                     // 逃跑: 逃跑失败!
        key(GameHarness.FIRE);
        assertEquals(2, GameHarness.num("GameCore", "gameState"));
        assertTrue(((short[]) GameHarness.get(B, "atbGauge"))[0] < 291);   // the turn has passed
        flee();
    }

    /** Flees with a roll that succeeds: 逃跑成功!, and the confirm leaves for the map. */
    static void flee() throws Exception {
        refillHero();
        waitForCommand();
        GameHarness.set(B, "rng", fleeRoll(true));
        command(5);
        key(GameHarness.FIRE);
        assertEquals(1, GameHarness.num("GameCore", "gameState"));
    }

    @Test
    public void h_randomEncounterPicksTheMapsEnemies() throws Exception {
        battle("startRandomBattle");
        assertEquals(3, GameHarness.num("GameCore", "mapId"));
        assertEquals(0, ((Number) GameHarness.get(enemy(0), GameHarness.type("BuffManager"), "templateId")).intValue());
        flee();
    }

    @Test
    public void i_poisonShowsDrainsAndWearsOff() throws Exception {
        battle(2, -1, -1);                              // a snake: its skill poisons for 3 turns
        Object hero = hero();
        for (int turn = 0; turn < 6 && !hasStatus(hero, "Hero", 2); turn++)
            defend();
        assertTrue(hasStatus(hero, "Hero", 2));
        // the snake now only bites, so the poison runs out: 3% of max HP at each of the hero's turns
        Object snake = GameHarness.get(enemy(0), GameHarness.type("BuffManager"), "stats");
        java.lang.reflect.Field mp = GameHarness.type("UnitRecord").getDeclaredField("mp");
        mp.setAccessible(true);
        mp.setShort(snake, (short) 0);
        defend();
        assertEquals(heroInt("maxHp") * 3 / 100, GameHarness.num(B, "poisonDamage"));
        for (int turn = 0; turn < 4 && hasStatus(hero, "Hero", 2); turn++)
            defend();
        assertTrue(!hasStatus(hero, "Hero", 2));
        flee();
    }

    /** One turn of 防御 with full HP. */
    static void defend() throws Exception {
        refillHero();
        command(4);
        waitForTurnEnd();
    }

    /** Defends every turn until the battle is over; returns the game state then. */
    static int defendUntilOver() throws Exception {
        for (int turn = 0; turn < 40 && GameHarness.num("GameCore", "gameState") != 19; turn++) {
            waitForCommand();
            if (GameHarness.num("GameCore", "gameState") != 2 || GameHarness.num(B, "battleState") != 1)
                break;
            command(4);
        }
        return GameHarness.num("GameCore", "gameState");
    }

    @Test
    public void j_scriptBattleIsAStoryBattle() throws Exception {
        // map 3's boss script: a line of talk, then op 0x0D group 3 (11, 10, 10), battle type 3,
        // which is meant to be lost: no game over, the fallen heroes get up and the map goes on
        GameHarness.set(B, "rng", new java.util.Random());
        Object before = enemy(0);
        GameHarness.script("/b3.s");
        for (int i = 0; i < 4 && enemy(0) == before; i++)
            key(GameHarness.FIRE);                      // through the boss's line
        waitForCommand(before);
        assertEquals(11, ((Number) GameHarness.get(enemy(0), GameHarness.type("BuffManager"), "templateId")).intValue());
        assertEquals(3, GameHarness.num(B, "battleType"));
        defendUntilOver();
        assertTrue(GameHarness.waitFor("GameCore", "gameState", 1, 30000));
        assertTrue(heroStat(0) > 0);
    }

    @Test
    public void k_losingEndsTheGame() throws Exception {
        battle(11, 10, 10);
        assertEquals(19, defendUntilOver());            // game over
        key(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor("GameCore", "gameState", 11, 30000));   // the main menu
    }

    static Object hero(int i) throws Exception {
        return ((Object[]) GameHarness.get("GameCore", "heroes"))[i];
    }

    static byte[] skillTable(String field) throws Exception {
        return (byte[]) GameHarness.get(GameHarness.get("GameCore", "skillData"), GameHarness.type("SkillTable"), field);
    }

    @Test
    public void l_aMissedPoisonBiteAddsNoPoison() throws Exception {
        newGame();                                      // after the game over, a new game
        battle(2, -1, -1);                              // the snake
        for (int turn = 0; turn < 6 && !hasStatus(hero(), "Hero", 2); turn++)
            defend();
        assertTrue(hasStatus(hero(), "Hero", 2));
        // its bite now lands half the time, and every roll comes out at 99: each bite misses
        skillTable("skillHitRate")[5] = 50;
        GameHarness.set(B, "rng", new java.util.Random() {
            public int nextInt() {
                return 99;
            }
        });
        for (int turn = 0; turn < 6 && hasStatus(hero(), "Hero", 2); turn++)
            defend();
        assertTrue(!hasStatus(hero(), "Hero", 2));
        skillTable("skillHitRate")[5] = 100;
        flee();
    }

    @Test
    public void m_everyHeroGetsTheExperience() throws Exception {
        GameHarness.callSerially(GameHarness.get("GameCore", "instance"), GameHarness.type("GameCore"), "joinHero", 1);
        battle(0, -1, -1);                              // a dog, 15 experience: both heroes reach level 2
        for (int turn = 0; turn < 6 && GameHarness.num(B, "battleState") != 3; turn++) {
            command(1);
            key(GameHarness.FIRE);
            waitForCommand();
        }
        assertEquals(3, GameHarness.num(B, "battleState"));
        assertEquals(2, heroInt("level"));
        assertEquals(2, ((Number) GameHarness.get(hero(1), GameHarness.type("Hero"), "level")).intValue());
        key(GameHarness.FIRE);                          // the level-up page
        key(GameHarness.FIRE);
        assertEquals(1, GameHarness.num("GameCore", "gameState"));
    }

    @Test
    public void n_aPartySkillThatEndsStunFreesTheHeroes() throws Exception {
        GameHarness.call(hero(), GameHarness.type("Hero"), "addSkill", 9);   // 妙手回春, on the party
        skillTable("skillExtra")[9] = 3;                // that also ends stun
        Object before = enemy(0);
        GameHarness.callSerially(GameHarness.get("GameCore", "instance"), GameHarness.type("GameCore"), "startBattleWith",
                new byte[] {7, -1, -1}, 0, 0);          // the bear
        GameHarness.callSerially(hero(1), GameHarness.type("Hero"), "queueBuff", 3);
        GameHarness.callSerially(hero(1), GameHarness.type("Hero"), "addBuff", 3, 9);   // the second hero is stunned
        waitForCommand(before);
        assertEquals(0, GameHarness.num(B, "actingUnit"));
        assertTrue(hasStatus(hero(1), "Hero", 3));
        command(2);
        key(GameHarness.FIRE);
        key(GameHarness.DOWN);
        key(GameHarness.FIRE);                          // 妙手回春 (the list is 0, 9)
        key(GameHarness.FIRE);                          // on all heroes
        popupValue();
        waitForTurnEnd();
        assertTrue(!hasStatus(hero(1), "Hero", 3));
        skillTable("skillExtra")[9] = 0;
        flee();
    }

    @Test
    public void o_theFirstFormationRaisesSpeed() throws Exception {
        // 清风阵法, described as raising speed by 3% a level, chosen at level 10
        java.lang.reflect.Field selected = GameHarness.type("Formation").getDeclaredField("selected");
        selected.setAccessible(true);
        selected.setByte(GameHarness.get("GameCore", "formation"), (byte) 0);
        ((byte[]) GameHarness.get("Formation", "levels"))[0] = 10;
        battle(0, -1, -1);
        assertEquals(heroStat(4) * 130 * 220 / 10000, heroInt("atbStep"));
        flee();
    }

    @Test
    public void p_aPoisonDeathFellsThePoisonedHero() throws Exception {
        battle(2, -1, -1);                              // the snake; the second hero stands by
        for (int turn = 0; turn < 4 && GameHarness.num(B, "actingUnit") != 0; turn++) {
            command(4);
            waitForCommand();
        }
        GameHarness.callSerially(hero(), GameHarness.type("Hero"), "queueBuff", 2);
        GameHarness.callSerially(hero(), GameHarness.type("Hero"), "addBuff", 2, 9);
        ((int[]) GameHarness.get(hero(), GameHarness.type("Hero"), "stats"))[0] = 1;
        command(4);                                     // 防御 at 1 HP: the drain after it kills
        waitForTurnEnd();
        assertEquals(-1, heroInt("state"));
        assertTrue(((Number) GameHarness.get(enemy(0), GameHarness.type("BuffManager"), "status")).intValue() >= 0);
        flee();
    }
}
