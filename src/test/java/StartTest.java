/*
 * Drives one game through GameHarness, which starts it, presses keys and reads or writes
 * GameCore's static fields by reflection, asserting the state after each step. The four tests
 * share that game and run in name order: a_ starts it and leaves it on the main menu, b_ and c_
 * walk the menu and the pause from there, and d_ ends it. pressUntil and waitFor both stop once
 * gameState equals the value given, so the constants below are the states each step must reach.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start as a user meets it: first run (music prompt, activation dialog, main menu), the main
 * menu's entries, the pause popup on hide, and 退出游戏. One game for the class, steps in order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /**
     * gameState values the tests wait on; 12, the title state, appears once as a literal.
     */
    static final int MENU = 11, SCREEN = 13, MUSIC = 16, SOUND_CONFIRM = 20, DIALOG = 34, PAUSED = 35;

    static int screenId() throws Exception {
        return GameHarness.num("Screen", "screenId");
    }

    static Object game() throws Exception {
        return GameHarness.get("RPGMIDlet", "gameScreen");
    }

    /** Whether the title song (player 0) is playing. */
    static boolean songPlays() throws Exception {
        // Only Player.STARTED counts as playing; a stopped or prefetched player reads false.
        return ((Player) ((Object[]) GameHarness.get("GameCore", "players"))[0]).getState() == Player.STARTED;
    }

    static boolean soundOn() throws Exception {
        return (Boolean) GameHarness.get("GameCore", "soundOn");
    }

    @Test
    public void a_firstRunActivatesAndReachesMainMenu() throws Exception {
        GameHarness.start();
        assertEquals(12, GameHarness.num("GameCore", "gameState")); // the title
        assertTrue(GameHarness.waitFor("GameCore", "gameState", SOUND_CONFIRM, 4000));
        // With no activation yet the stored "xun" byte reads 0; after 确定 the test expects 1, so
        // the dialog step is what sets it.
        assertEquals(0, ((Number) GameHarness.call(null, GameHarness.type("GameCore"), "readRecordByte", "xun")).intValue());
        GameHarness.pressUntil(GameHarness.LEFT_SOFT, DIALOG); // 是
        assertTrue(soundOn());
        Thread.sleep(3000); // the dialog takes keys after 30 frames
        GameHarness.press(GameHarness.LEFT_SOFT); // 确定: ActivateThread
        assertTrue(GameHarness.waitFor("GameCore", "gameState", MENU, 3000));
        assertEquals(1, ((Number) GameHarness.call(null, GameHarness.type("GameCore"), "readRecordByte", "xun")).intValue());
        assertTrue(songPlays());
        assertEquals(5, ((String[]) GameHarness.get(game(), GameHarness.type("GameCore"), "menuItems")).length);
        // A later run: with "xun" stored, the step after the music prompt goes straight to the menu.
        GameHarness.set("GameCore", "gameState", (byte) SOUND_CONFIRM);
        // Since "xun" now reads 1, pressing from the music prompt ends at MENU rather than DIALOG.
        GameHarness.pressUntil(GameHarness.LEFT_SOFT, MENU);
    }

    @Test
    public void b_settingsHelpAbout() throws Exception {
        GameHarness.press(GameHarness.DOWN);
        // One DOWN moves the cursor from entry 0 to entry 1, 游戏设置; pressUntil keeps pressing FIRE
        // until MUSIC is reached.
        GameHarness.pressUntil(GameHarness.FIRE, MUSIC); // 游戏设置
        // Each FIRE flips soundOn, and the title song stops or restarts with it.
        GameHarness.press(GameHarness.FIRE);
        assertFalse(soundOn());
        assertFalse(songPlays());
        GameHarness.press(GameHarness.FIRE);
        assertTrue(soundOn());
        assertTrue(songPlays());
        GameHarness.pressUntil(GameHarness.RIGHT_SOFT, MENU);

        GameHarness.press(GameHarness.DOWN);
        GameHarness.pressUntil(GameHarness.FIRE, SCREEN); // 游戏帮助
        assertEquals(121, screenId());
        // RIGHT and LEFT step between help pages, 121 and 122.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(122, screenId());
        GameHarness.press(GameHarness.LEFT);
        assertEquals(121, screenId());
        GameHarness.pressUntil(GameHarness.RIGHT_SOFT, MENU);

        GameHarness.press(GameHarness.DOWN);
        GameHarness.pressUntil(GameHarness.FIRE, SCREEN); // 游戏关于
        assertEquals(123, screenId());
        GameHarness.pressUntil(GameHarness.RIGHT_SOFT, MENU);
    }

    @Test
    public void c_hideShowsPauseAndConfirmResumes() throws Exception {
        GameHarness.call(game(), GameHarness.type("GameCore"), "hideNotify");
        assertEquals(PAUSED, GameHarness.num("GameCore", "gameState"));
        assertFalse(songPlays());
        GameHarness.call(game(), GameHarness.type("GameCore"), "showNotify");
        GameHarness.pressUntil(GameHarness.FIRE, MENU);
        // Three DOWNs in b_ left the cursor on entry 3, 游戏关于; the pause and resume keep it there.
        assertEquals(3, GameHarness.num("GameCore", "menuIndex"));
        assertTrue(songPlays());
    }

    @Test
    public void d_exitEndsTheMidlet() throws Exception {
        // From entry 3 one DOWN reaches entry 4, the last of the five menu items.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE); // 退出游戏
        Thread.sleep(1000);
        assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("RPGMIDlet")); // the launcher is back
    }
}
