import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** 取消 at the activation dialog of a first run ends the MIDlet. */
public class ActivationCancelTest {
    @Test
    public void cancelAtActivationExits() throws Exception {
        GameHarness.start();
        assertTrue(GameHarness.waitFor("GameCore", "gameState", 20, 4000));
        GameHarness.pressUntil(GameHarness.RIGHT_SOFT, 34); // 否: no music, then the dialog
        Thread.sleep(3000);
        GameHarness.press(GameHarness.RIGHT_SOFT, 1000); // 取消
        assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().equals("RPGMIDlet"));
    }
}
