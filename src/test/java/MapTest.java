import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map jobs on one game, in order, as a player does them from the main menu: a new game on map
 * 1, walking and the camera, the box, the quest NPC, the one-time trigger, the exit to map 2 and
 * back, the shop, the world map, and saving into and loading from both slots.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, FIRE = GameHarness.FIRE, LSOFT = GameHarness.LEFT_SOFT,
            RSOFT = GameHarness.RIGHT_SOFT;

    static int num(String field) throws Exception {
        return GameHarness.num("GameCore", field);
    }

    static Object runner(String field) throws Exception {
        return GameHarness.get(GameHarness.get("GameCore", "scriptRunner"), GameHarness.type("ScriptRunner"), field);
    }

    static int screenId() throws Exception {
        return GameHarness.num("Screen", "screenId");
    }

    static int count(String inventory, int id) throws Exception {
        Object inv = GameHarness.get("GameCore", inventory);
        byte[] ids = (byte[]) GameHarness.get(inv, GameHarness.type("Inventory"), "slotIds");
        byte[] counts = (byte[]) GameHarness.get(inv, GameHarness.type("Inventory"), "slotCounts");
        for (int i = 0; i < ids.length; i++)
            if (ids[i] == id)
                return counts[i];
        return 0;
    }

    /** Holds a key until the static field of cls reaches value (or ms pass), then lets it go. */
    static void walk(int key, String cls, String field, int value, int ms) throws Exception {
        GameHarness.call(GameHarness.canvas, Canvas.class, "keyPressed", key);
        for (int t = 0; t < ms && GameHarness.num(cls, field) != value; t += 2)
            Thread.sleep(2);
        GameHarness.call(GameHarness.canvas, Canvas.class, "keyReleased", key);
        Thread.sleep(250);
    }

    static void press(int... keys) throws Exception {
        for (int k : keys)
            GameHarness.press(k, 400);
    }

    @Test
    public void a_newGameFromSlotScreen() throws Exception {
        GameHarness.start();
        assertTrue(GameHarness.waitFor("GameCore", "gameState", 20, 10000));
        Thread.sleep(1000);
        GameHarness.press(LSOFT, 2500);                   // music: yes
        GameHarness.press(LSOFT, 500);                    // activation: OK
        assertTrue(GameHarness.waitFor("GameCore", "gameState", 11, 5000));
        GameHarness.press(FIRE, 1000);                    // 开始游戏
        assertEquals(101, screenId());
        GameHarness.press(FIRE);                          // an empty slot: new game
        assertTrue(GameHarness.waitFor("GameCore", "gameState", 1, 8000));
        Thread.sleep(1000);
        assertEquals(1, num("mapId"));
        assertEquals(12, num("playerX"));
        assertEquals(12, num("playerY"));
        assertEquals(2, num("playerDir"));
        assertTrue(num("partySize") >= 1);
        assertNotNull(((Object[]) GameHarness.get("GameCore", "heroes"))[0]);
    }

    @Test
    public void b_wallStopsAndCameraFollows() throws Exception {
        int cameraY = GameHarness.num("TileMap", "cameraY");
        walk(UP, "GameCore", "playerY", 0, 1000);          // the old man at (12,9) stops the player
        assertEquals(10, num("playerY"));
        walk(DOWN, "TileMap", "targetY", 192, 3000);
        walk(RIGHT, "TileMap", "targetX", 224, 3000);      // column 14: nothing up to the wall
        walk(UP, "GameCore", "playerY", 0, 3000);          // the top wall stops the player
        assertEquals(1, num("playerY"));
        assertTrue(GameHarness.num("TileMap", "cameraY") < cameraY);
        walk(DOWN, "TileMap", "targetY", 192, 3000);       // back to (12,12)
        walk(LEFT, "TileMap", "targetX", 192, 3000);
        // walls at the upper right and lower left: a step up slides left, that slide would slide
        // up again; one slide a step, and no stack overflow
        byte[][] tiles = (byte[][]) GameHarness.get(((Object[]) GameHarness.get("GameCore", "maps"))[0],
                GameHarness.type("TileMap"), "tiles");
        tiles[13][24] |= 0x80;
        tiles[12][26] |= 0x80;
        GameHarness.set("TileMap", "targetX", 200);
        GameHarness.set("TileMap", "targetY", 196);
        try {
            GameHarness.callSerially(GameHarness.get("GameCore", "hero"), GameHarness.type("MoveController"), "move", 0);
        } finally {
            tiles[13][24] &= 0x7F;
            tiles[12][26] &= 0x7F;
            GameHarness.set("TileMap", "targetX", 192);
            GameHarness.set("TileMap", "targetY", 192);
        }
    }

    @Test
    public void c_boxGivesItemAndMoney() throws Exception {
        walk(LEFT, "GameCore", "playerX", 10, 3000);       // next to the box at (9,12)
        GameHarness.press(FIRE, 500);
        assertEquals(1, count("itemInv", 0));             // 金疮药
        press(FIRE, FIRE);
        assertEquals(500, num("money"));
        assertFalse(((Boolean) runner("running")).booleanValue());
    }

    @Test
    public void d_oldManTalksAndGivesQuest() throws Exception {
        walk(RIGHT, "TileMap", "targetX", 192, 3000);
        walk(UP, "GameCore", "playerY", 10, 3000);        // below the old man at (12,9)
        GameHarness.press(FIRE, 600);
        assertEquals("老人", GameHarness.get("GameCore", "speakerName"));
        assertEquals("年轻人，城外最近不太平。", new String((char[]) GameHarness.get("GameCore", "captionChars")));
        Thread.sleep(1000);
        assertEquals(6, ((Number) GameHarness.call(GameHarness.get("GameCore", "scriptRunner"),
                GameHarness.type("ScriptRunner"), "currentOpcode")).intValue());   // waits
        press(FIRE, FIRE, FIRE, FIRE);
        assertFalse(((Boolean) runner("running")).booleanValue());
        assertEquals(1, ((java.util.Vector) GameHarness.get("GameCore", "dialogues")).size());
        GameHarness.press(RSOFT, 600);                    // the menu; the formation tab lists the
        press(RIGHT, DOWN, FIRE);                         // taught formation 0, chosen there
        Object formations = GameHarness.get("GameCore", "formation");
        assertEquals(0, ((Number) GameHarness.get(formations, GameHarness.type("Formation"), "selected")).intValue());
        press(RSOFT, RIGHT, RIGHT);                       // the fourth tab
        assertEquals(3, screenId());
        press(RSOFT);
        assertEquals(0, num("subState"));
        // a colour code at the very end of a line colours nothing
        GameHarness.script("colour.s", new String[] {"老人：小心/1"}, new int[] {6, 0, -1, 0, 0});
        Thread.sleep(600);
        assertEquals("小心", new String((char[]) GameHarness.get("GameCore", "captionChars")));
        for (int i = 0; i < 4 && ((Boolean) runner("running")).booleanValue(); i++)
            press(FIRE);
        assertFalse(((Boolean) runner("running")).booleanValue());
    }

    @Test
    public void e_triggerOnceThenExitToMap2AndBack() throws Exception {
        // arriving on row 14 from a script's map change runs only map 1's on-entry script
        GameHarness.script("arrive.s", new String[0], new int[] {0, 1, 12, 14, 2});
        assertTrue(GameHarness.waitFor("GameCore", "gameState", 1, 8000));
        Thread.sleep(1500);
        assertEquals(14, num("playerY"));
        GameHarness.press(Canvas.KEY_POUND, 500);         // a key that does nothing on the map
        assertFalse(((Boolean) runner("running")).booleanValue());
        assertEquals(0, ((byte[]) GameHarness.get("GameCore", "flagTable"))[10]);
        // two scene effects of one id side by side: removing the id stops both
        java.util.Vector effects = (java.util.Vector) GameHarness.get("GameCore", "activeEffects");
        java.lang.reflect.Constructor<?> effect = GameHarness.type("AnimationPlayer").getDeclaredConstructor();
        effect.setAccessible(true);
        effects.addElement(effect.newInstance());
        effects.addElement(effect.newInstance());
        GameHarness.call(null, GameHarness.type("GameCore"), "removeEffect", 0);
        assertTrue(effects.isEmpty());
        walk(UP, "GameCore", "playerY", 13, 3000);
        walk(DOWN, "GameCore", "playerY", 14, 3000);       // row 14: t1.s runs on its own
        Thread.sleep(300);
        assertTrue(((Boolean) runner("running")).booleanValue());
        assertEquals(7, ((Number) GameHarness.call(GameHarness.get("GameCore", "scriptRunner"),
                GameHarness.type("ScriptRunner"), "currentOpcode")).intValue());
        GameHarness.press(FIRE, 500);
        assertEquals(1, ((byte[]) GameHarness.get("GameCore", "flagTable"))[10]);
        walk(UP, "GameCore", "playerY", 13, 3000);
        walk(DOWN, "GameCore", "playerY", 14, 3000);      // the second time nothing runs
        assertFalse(((Boolean) runner("running")).booleanValue());
        walk(DOWN, "GameCore", "mapId", 2, 3000);         // the gap in the bottom wall
        assertTrue(GameHarness.waitFor("GameCore", "gameState", 1, 8000));
        Thread.sleep(1000);
        assertEquals(2, num("mapId"));
        assertEquals(12, num("playerX"));
        assertEquals(2, num("playerY"));
        walk(UP, "GameCore", "mapId", 1, 3000);           // the top gap of map 2
        assertTrue(GameHarness.waitFor("GameCore", "gameState", 1, 8000));
        Thread.sleep(1000);
        assertEquals(1, num("mapId"));
        assertEquals(12, num("playerX"));
        assertEquals(13, num("playerY"));
    }

    static void openShop(int choice) throws Exception {
        GameHarness.press(FIRE, 600);                     // the shopkeeper's line
        assertEquals("店主", GameHarness.get("GameCore", "speakerName"));
        GameHarness.press(FIRE, 500);                     // 买入 / 卖出
        if (choice == 1)
            press(DOWN);
        GameHarness.press(FIRE, 800);
        assertEquals(2, screenId());
    }

    @Test
    public void f_shopBuysSellsAndRefuses() throws Exception {
        walk(UP, "TileMap", "targetY", 192, 3000);
        walk(RIGHT, "TileMap", "targetX", 224, 3000);      // (14,12), facing the shopkeeper
        openShop(0);
        int money = num("money");
        press(FIRE, FIRE, FIRE);                          // tab 道具, item 0, 确定买入: yes
        assertEquals(money - 20, num("money"));
        assertEquals(2, count("itemInv", 0));
        press(FIRE, DOWN, FIRE);                          // again, 否: nothing bought
        assertEquals(money - 20, num("money"));
        assertEquals(2, count("itemInv", 0));
        // a head piece fills the equipment bag's fifth block, past 21 cells
        GameHarness.call(GameHarness.get("GameCore", "equipInv"), GameHarness.type("Inventory"), "add", 40);
        press(RSOFT, LEFT, FIRE, FIRE);                   // tab 装备, equipment 15 (1800)
        assertEquals("铜钱不足", GameHarness.get("GameCore", "errorMessage"));
        assertEquals(money - 20, num("money"));
        press(FIRE, DOWN, DOWN, DOWN);                    // dismiss; the shop's 3 rows do not scroll
        assertEquals(0, GameHarness.num("Screen", "scrollPos"));
        press(RSOFT, RSOFT);                              // leave the shop
        assertEquals(0, num("subState"));
        openShop(1);
        press(FIRE, FIRE, FIRE);                          // tab 道具, item 0, 确定卖出: yes
        assertEquals(money - 20 + 4, num("money"));
        assertEquals(1, count("itemInv", 0));
        press(RSOFT, RSOFT);
        assertEquals(0, num("subState"));
    }

    @Test
    public void g_worldMapTravel() throws Exception {
        walk(LEFT, "TileMap", "targetX", 192, 3000);
        walk(DOWN, "GameCore", "mapId", 2, 4000);         // map 1 bottom gap: map 2
        assertTrue(GameHarness.waitFor("GameCore", "gameState", 1, 8000));
        Thread.sleep(1000);
        walk(DOWN, "GameCore", "gameState", 33, 5000);    // map 2 bottom gate: w2.s, world map
        assertEquals(33, num("gameState"));
        assertEquals(1, GameHarness.num("MapScreen", "currentNode"));
        walk(UP, "MapScreen", "markerY", 47, 3000);        // the cursor up and left to node 0
        walk(LEFT, "MapScreen", "currentNode", 0, 3000);
        assertEquals(0, GameHarness.num("MapScreen", "currentNode"));
        GameHarness.press(FIRE);                          // world.s: node 0 is map 2 (15,10)
        assertTrue(GameHarness.waitFor("GameCore", "gameState", 1, 8000));
        Thread.sleep(1000);
        assertEquals(2, num("mapId"));
        assertEquals(15, num("playerX"));
        assertEquals(10, num("playerY"));
    }

    /** Left soft key menu, row 0 (save) or 1 (load), then a slot; returns with the menu closed. */
    static void saveOrLoad(int row, int slot) throws Exception {
        GameHarness.press(LSOFT, 600);
        assertEquals(103, screenId());
        if (row == 1)
            press(DOWN);
        GameHarness.press(FIRE, 600);
        assertEquals(102 - row, screenId());
        if (slot == 1)
            press(DOWN);
        GameHarness.press(FIRE, 600);
        if (((Boolean) GameHarness.get(GameHarness.get("GameCore", "confirmPopup"), GameHarness.type("PopupMenu"), "visible")).booleanValue())
            GameHarness.press(FIRE, 600);                 // yes: overwrite / give up this game
    }

    @Test
    public void h_saveBothSlotsAndLoadThem() throws Exception {
        GameHarness.set("GameCore", "money", 13000);     // past what two bytes keep
        saveOrLoad(0, 0);                                 // slot 0 at (15,10) on map 2
        assertEquals("保存成功", GameHarness.get("GameCore", "errorMessage"));
        press(FIRE, RSOFT, RSOFT);
        assertEquals(0, num("subState"));
        walk(LEFT, "GameCore", "playerX", 10, 3000);
        saveOrLoad(0, 1);                                 // slot 1 at (10,10)
        press(FIRE, RSOFT, RSOFT);
        byte[] saved = (byte[]) GameHarness.get("GameCore", "slotPartySizes");
        assertTrue(saved[0] > 0 && saved[1] > 0);
        saveOrLoad(1, 0);
        assertTrue(GameHarness.waitFor("GameCore", "gameState", 1, 8000));
        Thread.sleep(1000);
        assertEquals(2, num("mapId"));
        assertEquals(15, num("playerX"));
        assertEquals(10, num("playerY"));
        assertEquals(13000, num("money"));
        assertEquals(1, count("itemInv", 0));
        assertEquals(1, ((java.util.Vector) GameHarness.get("GameCore", "dialogues")).size());
        saveOrLoad(1, 1);
        assertTrue(GameHarness.waitFor("GameCore", "gameState", 1, 8000));
        Thread.sleep(1000);
        assertEquals(10, num("playerX"));
        // as in a new start, no box is marked used in memory; the saved flag keeps map 1's box away
        java.util.Arrays.fill((byte[]) GameHarness.get("GameCore", "crateState"), (byte) 0);
        GameHarness.script("/e2.s");
        assertTrue(GameHarness.waitFor("GameCore", "mapId", 1, 8000));
        assertTrue(GameHarness.waitFor("GameCore", "gameState", 1, 8000));
        Thread.sleep(1000);
        for (Object actor : (java.util.Vector<?>) GameHarness.get("GameCore", "actors"))
            assertNotEquals("Crate", actor.getClass().getName());
        GameHarness.press(LSOFT, 600);                    // 回主菜单, yes; then 开始游戏
        for (int i = 0; i < 4; i++)
            press(DOWN);
        press(FIRE, FIRE);
        assertTrue(GameHarness.waitFor("GameCore", "gameState", 11, 5000));
        GameHarness.press(FIRE, 1000);
        assertEquals(101, screenId());
        String[] labels = (String[]) GameHarness.get("GameCore", "slotLabels");
        assertTrue(labels[0].length() > 0 && labels[1].length() > 0);
    }
}
