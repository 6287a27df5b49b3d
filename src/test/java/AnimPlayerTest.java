import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The player rules the map and battle code waits on: a sequence played once holds its last step
 * and keeps reporting finished, a looped one starts over, and a repeated set of the sequence
 * already playing (Npc and Monster call it every step) does not restart it.
 */
public class AnimPlayerTest
{
    // one region, three empty frames, one sequence of frames 0, 1, 2 held one tick each
    static AnimData threeSteps() throws Exception
    {
        File dir = new File(AnimPlayerTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File file = new File(dir, "animplayertest.anim");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeShort(1);
        out.writeShort(3);
        out.writeShort(1);
        for(int i = 0; i < 4; i++)
            out.writeShort(i < 2 ? 0 : 1);
        for(int i = 0; i < 3; i++)
            out.writeShort(0);
        out.writeShort(3);
        for(int i = 0; i < 3; i++)
        {
            out.writeShort(i);
            out.writeByte(1);
        }
        out.close();
        AnimData anim = new AnimData();
        anim.readAnimFile("/animplayertest.anim");
        file.delete();
        return anim;
    }

    @Test
    public void oncePlayHoldsLastStepAndLoopStartsOver() throws Exception
    {
        AnimData anim = threeSteps();
        AnimPlayer once = new AnimPlayer(anim);
        once.setAction(0, false, false);
        once.nextFrame();
        once.nextFrame();
        assertFalse(once.isFinished());
        once.nextFrame();
        once.nextFrame();
        assertTrue(once.isFinished());
        assertEquals(2, once.state[0]);

        AnimPlayer looped = new AnimPlayer(anim);
        looped.setAction(0, true, false);
        looped.nextFrame();
        looped.nextFrame();
        looped.nextFrame();
        assertTrue(looped.isFinished());
        assertEquals(0, looped.state[0]);
        looped.nextFrame();
        assertFalse(looped.isFinished());
        assertEquals(1, looped.state[0]);
        // set again every tick, as Npc does while walking: the sequence runs on
        looped.setAction(0, true);
        looped.nextFrame();
        assertEquals(2, looped.state[0]);
    }
}
