/*
 * Runs a scripted sprite that can walk toward a target tile and react when its animation or its
 * walk ends. width and height hold the target tile column and row, while anim.x and anim.y hold
 * the pixel position, one tile being 16 pixels. onUpdate steps the position toward the target.
 * drawAt paints, advances the animation and, once it has finished while the actor is not walking,
 * acts on onFinish: 0 resumes the event and removes the actor, 1 only removes it, 2 keeps it idle,
 * and 3 resumes once and then drops to 2.
 */
import javax.microedition.lcdui.Graphics;

public class Actor extends Sprite
{
    byte kind;

    byte onFinish;

    byte moving;

    byte speed;

    byte hidden;

    byte bobMode;

    byte bobOffset;

    /**
     * The animation is looked up under "a" plus spriteId, from the image "/a" plus spriteId plus
     * ".png": spriteId 7 gives "a7" and "/a7.png". A col of 3 places the sprite at x 48.
     */
    Actor(byte kind, byte spriteId, byte col, byte row, byte pose, byte onFinish)
    {
        this.moving = 0;
        this.speed = 1;
        this.hidden = 0;
        this.bobMode = 0;
        this.bobOffset = 0;
        this.layer = 6;
        this.kind = kind;
        this.width = col;
        this.height = row;
        this.anim = ImageLoader.getAnim(new StringBuffer().append("a").append(spriteId).toString(), new StringBuffer().append("/a").append(spriteId).append(".png").toString());
        this.anim.setAction(pose);
        this.anim.x = (col << 4);
        this.anim.y = (row << 4);
        this.onFinish = onFinish;
    }

    /**
     * Uses the shared "look" animation and leaves the pixel position as the animation already
     * holds it.
     */
    Actor(byte kind, byte pose, byte onFinish)
    {
        this.moving = 0;
        this.speed = 1;
        this.hidden = 0;
        this.bobMode = 0;
        this.bobOffset = 0;
        this.layer = 6;
        this.kind = kind;
        this.anim = ImageLoader.getAnim("look", "/look.png");
        this.anim.setAction(pose);
        this.onFinish = onFinish;
    }

    void drawAt(Graphics graphics, int offsetX, int offsetY)
    {
        // Only hidden 0 draws, advances and fires callbacks.
        if (this.hidden == 0)
        {
            if (this.bobMode == 0)
            {
                this.anim.draw(graphics, this.anim.x - offsetX, this.anim.y - offsetY, false, false);
            }
            else if (this.bobMode == 1)
            {
                this.anim.draw(graphics, this.anim.x - offsetX, this.anim.y - offsetY + this.bobOffset, false, false);
            }
            else if (this.bobMode == 2)
            {
                this.anim.draw(graphics, this.anim.x - offsetX + this.bobOffset, this.anim.y - offsetY, false, false);
            }

            // bobMode 1 applies the bob to y, 2 applies it to x, and 0 ignores it.
            this.bob();
            this.anim.nextFrame();
            if (this.anim.isFinished())
            {
                if (this.moving == 0)
                {
                    // Kind 127 clears GameState.actorWait whenever its animation ends, whatever
                    // onFinish is.
                    if (this.kind == 127)
                    {
                        GameState.actorWait = 0;
                    }

                    if (this.onFinish == 0)
                    {
                        GameState game = GameState.instance;
                        GameState.resumeEvent(0, true);
                        GameState.actors.removeElement(this);
                    }
                    else if (this.onFinish == 1)
                    {
                        GameState.actors.removeElement(this);
                    }
                    else if (this.onFinish == 2)
                    {
                    }
                    else if (this.onFinish == 3)
                    {
                        GameState game = GameState.instance;
                        GameState.resumeEvent(0, true);
                        // Dropping to 2 keeps the event from being resumed again on the next
                        // frame, since the finished animation is checked on every frame.
                        this.onFinish = 2;
                    }
                }

            }
        }
    }

    void bob()
    {
        if (GameState.frameCounter % 4 == 0)
        {
            // Flipping the sign every fourth frame swings the sprite between +offset and -offset.
            // An offset of 2 moves it 4 pixels back and forth.
            this.bobOffset = ((byte) -this.bobOffset);
        }

    }

    void moveTo(byte col, byte row, byte onFinish)
    {
        this.width = col;
        this.height = row;
        this.onFinish = onFinish;
        this.moving = 1;
    }

    void onUpdate()
    {
        if (this.moving == 1)
        {
            // The arrival test runs before the step, so arrival is noticed on the frame after the
            // last move. It needs an exact pixel match; with the default speed of 1 the position
            // closes in one pixel at a time.
            if ((this.width << 4 == this.anim.x) && (this.height << 4 == this.anim.y))
            {
                this.moving = 0;
                if (this.onFinish == 0)
                {
                    GameState game = GameState.instance;
                    GameState.resumeEvent(0, true);
                }

                // Set to 2 even when no resume happens, so drawAt's finish handling leaves the
                // actor in place after a walk.
                this.onFinish = 2;
            }

            if (this.width << 4 < this.anim.x)
            {
                this.anim.x -= this.speed;
            }
            else if (this.width << 4 > this.anim.x)
            {
                this.anim.x += this.speed;
            }

            if (this.height << 4 < this.anim.y)
            {
                this.anim.y -= this.speed;
            }
            else if (this.height << 4 > this.anim.y)
            {
                this.anim.y += this.speed;
            }

        }
    }

    void setSpeed(byte speed)
    {
        this.speed = speed;
    }

    void setOffset(byte bobMode, byte bobOffset)
    {
        this.bobMode = bobMode;
        this.bobOffset = bobOffset;
    }

    /**
     * Clearing moving cancels any walk in progress, so drawAt acts on onFinish when the new pose
     * ends.
     */
    void setPose(byte pose, byte onFinish)
    {
        this.anim.setAction(pose);
        this.moving = 0;
        this.onFinish = onFinish;
    }

    void setPosition(int x, int y)
    {
        this.anim.x = x;
        this.anim.y = y;
    }

    /**
     * Only the target row changes; the sprite walks there on onUpdate while moving is set.
     */
    void setY(int row)
    {
        this.height = row;
    }

    void teleport(byte col, byte row)
    {
        this.width = col;
        this.height = row;
        this.anim.x = col << 4;
        this.anim.y = row << 4;
    }
}
