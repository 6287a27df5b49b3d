import javax.microedition.lcdui.Graphics;

/**
 * One player over a shared AnimData: its own position and its own place in a sequence, so several
 * players can show the same animation at different actions or frames.
 */
public class AnimPlayer
{
    public AnimPlayer(AnimData animdata)
    {
        anim = animdata;
        state = new int[4];
        setAction(0);
    }

    /**
     * Starts the sequence from its first step and loops it. isFinished() reports the end of each
     * pass.
     */
    public void setAction(int action)
    {
        setAction(action, true, false);
    }

    public void setAction(int action, boolean loop)
    {
        setAction(action, loop, true);
    }

    /**
     * With keep set, a call for the sequence already playing only takes the new loop flag, so a
     * caller may set it on every tick without holding the first step.
     */
    public void setAction(int action, boolean loop, boolean keep)
    {
        this.loop = loop;
        if(keep && state[1] == action)
            return;
        state[1] = action;
        state[2] = 0;
        state[3] = 0;
        state[0] = anim.getSequenceFrame(action, 0);
        finished = false;
    }

    public int getAction()
    {
        return state[1];
    }

    /**
     * Without looping the last step is held, and isFinished() stays true from then on.
     */
    public void nextFrame()
    {
        finished = anim.advanceSequence(state, loop);
    }

    public boolean isFinished()
    {
        return finished;
    }

    public void draw(Graphics g, int x, int y, boolean flipX, boolean flipY)
    {
        anim.drawFrame(g, anim.sheet, x, y, state[0], flipX, flipY);
    }

    public void paint(Graphics g)
    {
        draw(g, x, y, false, false);
    }

    public int x;
    public int y;
    // body height above y; only battle enemies set it (BuffManager.loadSprite), for DamageText
    public int height;
    AnimData anim;
    // [0] frame, [1] sequence, [2] step, [3] tick, as AnimData.advanceSequence reads them
    int state[];
    boolean loop;
    boolean finished;
}
