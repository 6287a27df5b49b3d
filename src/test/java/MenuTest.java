import static org.junit.Assert.*;

import java.lang.reflect.Array;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menus on the map, from a new game (main menu, empty slot, map 1): the left-key menu (103),
 * the party tabs (0-3), equipment (40), skills (41) and the pause popup of a hidden program. The
 * tests share one game and run in name order; the last one leaves for the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT,
            FIRE = GameHarness.FIRE, LSOFT = GameHarness.LEFT_SOFT, RSOFT = GameHarness.RIGHT_SOFT;

    @BeforeClass
    public static void newGame() throws Exception {
        GameHarness.start();
        assertTrue(GameHarness.waitFor("GameCore", "gameState", 20, 10000));
        GameHarness.pressUntil(LSOFT, 34);                   // music prompt: yes
        GameHarness.pressUntil(LSOFT, 11);                   // activation dialog: confirm -> main menu
        GameHarness.press(FIRE, 800);            // 开始游戏 -> slot screen
        GameHarness.press(FIRE);                 // empty slot -> map 1
        assertTrue(GameHarness.waitFor("GameCore", "gameState", 1, 10000));
        Thread.sleep(1500);
    }

    static Object hero() throws Exception {
        return Array.get(GameHarness.get("GameCore", "heroes"), 0);
    }

    static int stat(int i) throws Exception {
        Object h = hero();
        return Array.getInt(GameHarness.get(h, h.getClass(), "stats"), i);
    }

    static Object core(String field) throws Exception {
        return GameHarness.get("GameCore", field);
    }

    static Object field(Object o, String f) throws Exception {
        return GameHarness.get(o, o.getClass(), f);
    }

    static void call(Object o, String m, Object... args) throws Exception {
        GameHarness.call(o, o.getClass(), m, args);
    }

    static int screen() throws Exception {
        return GameHarness.num("Screen", "screenId");
    }

    /** Back out of any menu with the right soft key until the map takes keys again. */
    static void toMap() throws Exception {
        for (int i = 0; i < 8 && GameHarness.num("GameCore", "subState") != 0; i++)
            GameHarness.press(RSOFT);
        assertEquals(0, GameHarness.num("GameCore", "subState"));
    }

    @Test
    public void t1LeftMenuSoundSaveLoad() throws Exception {
        GameHarness.press(LSOFT);
        assertEquals(103, screen());
        GameHarness.press(RSOFT);                // continue: back to the map
        assertEquals(0, GameHarness.num("GameCore", "subState"));
        GameHarness.press(LSOFT);
        GameHarness.press(DOWN);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);                 // 声音：开 -> 关
        assertFalse((Boolean) core("soundOn"));
        GameHarness.press(FIRE);
        assertTrue((Boolean) core("soundOn"));
        GameHarness.press(UP);
        GameHarness.press(UP);
        GameHarness.press(FIRE);                 // 保存进度
        assertEquals(102, screen());
        GameHarness.press(FIRE);                 // empty slot 0: saved at once
        assertEquals(1, Array.getByte(core("slotPartySizes"), 0));
        GameHarness.press(FIRE);                 // dismiss 保存成功
        GameHarness.press(RSOFT);
        assertEquals(103, screen());
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);                 // 读取进度
        assertEquals(101, screen());
        GameHarness.press(FIRE);                 // slot 0: 是否放弃当前游戏
        GameHarness.press(FIRE, 1000);           // 是
        assertTrue(GameHarness.waitFor("GameCore", "gameState", 1, 10000));
        Thread.sleep(1000);
        assertEquals(12, GameHarness.num("GameCore", "playerX"));
        assertEquals(12, GameHarness.num("GameCore", "playerY"));
        toMap();
    }

    @Test
    public void t2PartyTabsItems() throws Exception {
        GameHarness.press(RSOFT);
        assertEquals(0, screen());
        for (int tab = 1; tab <= 4; tab++) {
            GameHarness.press(RIGHT);
            assertEquals(tab % 4, screen());
        }
        // items: 金疮药 (item 0, heals 50) used on the hurt hero, then one discarded
        Object bag = core("itemInv");
        call(bag, "add", 0);
        call(bag, "add", 0);
        call(bag, "add", 0);
        call(hero(), "takeDamage", 40);
        int hp = stat(0);
        GameHarness.press(RIGHT);
        GameHarness.press(RIGHT);
        assertEquals(2, screen());
        GameHarness.press(DOWN);                 // category bar: 装备
        for (int c = 1; c <= 3; c++) {
            GameHarness.press(RIGHT);
            assertEquals(c % 3, GameHarness.num("Screen", "pendingFocus"));
        }
        GameHarness.press(RIGHT);                // 道具
        GameHarness.press(DOWN);                 // into the grid, cell 0
        GameHarness.press(FIRE);                 // 使用 / 丢弃
        GameHarness.press(FIRE);                 // 使用: choose a member
        assertEquals(0, screen());
        GameHarness.press(FIRE);                 // focus the first member
        GameHarness.press(FIRE);
        assertEquals(Math.min(hp + 50, ((Number) field(hero(), "maxHp")).intValue()), stat(0));
        assertEquals(2, Array.getByte(field(bag, "slotCounts"), 0));
        GameHarness.press(RSOFT);                // back to the items
        assertEquals(2, screen());
        GameHarness.press(DOWN);                 // into the grid
        GameHarness.press(FIRE);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);                 // 丢弃
        assertEquals(1, Array.getByte(field(bag, "slotCounts"), 0));
        toMap();
    }

    @Test
    public void t3EquipReplaceUnequip() throws Exception {
        Object bag = core("equipInv");
        call(bag, "add", 12);                    // a second sword for hero 0 (wears 15)
        GameHarness.press(RSOFT);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertEquals(40, screen());
        int attack = stat(2);
        GameHarness.press(DOWN);                 // weapon slot
        GameHarness.press(FIRE);                 // 替换 / 卸下
        GameHarness.press(FIRE);                 // 替换: the bag's swords
        GameHarness.press(FIRE);
        Object h = hero();
        assertEquals(12, Array.getByte(field(h, "slots"), 0));
        assertEquals(attack - 15, stat(2));
        assertEquals(15, Array.getByte(field(bag, "slotIds"), 0));
        GameHarness.press(RSOFT);                // back to the slots
        GameHarness.press(FIRE);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);                 // 卸下
        assertEquals(-1, Array.getByte(field(h, "slots"), 0));
        assertEquals(attack - 30, stat(2));
        assertTrue(((Number) GameHarness.call(bag, bag.getClass(), "indexOf", 12)).intValue() >= 0);
        toMap();
    }

    @Test
    public void t4HealSkillOutsideBattle() throws Exception {
        call(hero(), "levelUp");                 // level 3: hero 0 learns the heal skill
        call(hero(), "levelUp");
        call(hero(), "takeDamage", 30);
        int hp = stat(0), mp = stat(1);
        GameHarness.press(RSOFT);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        GameHarness.press(RIGHT);
        assertEquals(41, screen());
        GameHarness.press(DOWN);
        GameHarness.press(DOWN);                 // row 1: the heal skill
        GameHarness.press(FIRE);
        assertEquals(0, screen());
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        assertTrue(stat(0) > hp);
        assertEquals(mp - 4, stat(1));           // its cost, 消耗内力值：4, taken once
        toMap();
    }

    @Test
    public void t5HideShowsPausePopup() throws Exception {
        Object canvas = core("instance");
        call(canvas, "hideNotify");
        assertEquals(35, GameHarness.num("GameCore", "gameState"));
        call(canvas, "showNotify");
        GameHarness.press(FIRE);
        assertEquals(1, GameHarness.num("GameCore", "gameState"));
        assertEquals(0, GameHarness.num("GameCore", "subState"));
    }

    @Test
    public void t6BackToMainMenu() throws Exception {
        GameHarness.press(LSOFT);
        GameHarness.press(UP);                   // 回主菜单
        GameHarness.press(FIRE);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);                 // 否
        assertEquals(1, GameHarness.num("GameCore", "gameState"));
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);                 // 是
        assertEquals(11, GameHarness.num("GameCore", "gameState"));
    }
}
