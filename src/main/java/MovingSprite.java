/*
 * An actor of kind 6 that plays an animation and can walk to a target tile, where each tile is 16
 * pixels. moveTo only sets the target and the playMode. tick then steps the sprite toward the
 * target by speed on each axis. paint draws the sprite, advances its frame and, once the animation
 * ends while the sprite is not moving, applies playMode: 0 resumes the script and removes the
 * actor, 1 only removes it, 2 does nothing, and 3 resumes once and then becomes 2.
 */
import javax.microedition.lcdui.Graphics;

public class MovingSprite extends Actor
{
	/**
	 * Tile coordinates are 16px each, so col 3 gives x 48. mode is stored as playMode.
	 */
	MovingSprite(byte type, byte spriteId, byte col, byte row, byte action, byte mode)
	{
		this.kind = 6;
		this.type = type;
		tileX = col;
		tileY = row;
		sprite = ImageLoader.getAnim("a"+spriteId, "/a"+spriteId+".png");
		sprite.setAction(action);
		sprite.x = col<<4;
		sprite.y = row<<4;
		playMode = mode;
	}

	/**
	 * This constructor uses the "look" animation and never sets the tile or sprite position.
	 */
	MovingSprite(byte type, byte action, byte mode)
	{
		this.kind = 6;
		this.type = type;
		this.sprite = ImageLoader.getAnim("look", "/look.png");
		sprite.setAction(action);
		playMode = mode;
	}

	void paint(Graphics g, int dx, int dy)
	{
		// When hidden is nonzero, drawing, frame advance and end-of-animation handling are all
		// skipped.
		if (hidden == 0)
		{
			if (frameMode == 0)
				sprite.draw(g,sprite.x-dx,sprite.y-dy,false,false);
			else if (frameMode == 1)
				sprite.draw(g,sprite.x-dx,sprite.y-dy+bobOffset,false,false);
			else if (frameMode == 2)
				sprite.draw(g,sprite.x-dx+bobOffset,sprite.y-dy,false,false);
			toggleBob();
			sprite.nextFrame();
			// once the animation ends, playMode decides what happens to this actor
			if (sprite.isFinished() && moving == 0)
			{
				// An actor of type 127 clears GameCore.scriptWait when its animation ends, before
				// playMode is applied.
				if (type == 127)
				{
					GameCore.scriptWait = 0;
				}
				if (playMode == 0)
				{
					GameCore.resumeScript(0,true);
					GameCore.actors.removeElement(this);
				}
				else if (playMode == 1)
				{
					GameCore.actors.removeElement(this);
				}
				else if (playMode == 2)
				{}
				else if (playMode == 3)
				{
					GameCore.resumeScript(0,true);
					playMode = 2;
				}
			}
		}
	}

	void toggleBob()
	{
		if (GameCore.frameCounter % 4 == 0)
		{
			// The sign flips every fourth frame, so an offset of 2 alternates between +2 and -2.
			// frameMode 1 applies this offset vertically and frameMode 2 horizontally.
			bobOffset = (byte)-bobOffset;
		}
	}

	/**
	 * This only sets the target. tick() moves the sprite toward it.
	 */
	void moveTo(byte x, byte y, byte index)
	{
		tileX = x;
		tileY = y;
		playMode = index;
		moving = 1;
	}

	void tick()
	{
		if (moving == 1)
		{
			// The arrival check runs before the step, so arrival is noticed on the tick after the
			// last step. Setting playMode to 2 afterward keeps paint from removing the actor.
			if ((tileX<<4)==sprite.x && (tileY<<4)==sprite.y)
			{
				moving = 0;
				if (playMode == 0)
				{
					GameCore.resumeScript(0,true);
				}
				playMode = 2;
			}
			// Each axis moves on its own. For example, with speed 1 from (0,0) toward tile (2,1),
			// x and y both rise until y reaches 16, and then only x continues to 32.
			if ((tileX<<4)<sprite.x)
			{
				sprite.x -= speed;
			}
			else if ((tileX<<4)>sprite.x)
			{
				sprite.x += speed;
			}
			if ((tileY<<4)<sprite.y)
			{
				sprite.y -= speed;
			}
			else if ((tileY<<4)>sprite.y)
			{
				sprite.y += speed;
			}
		}
	}

	void setSpeed(byte speed)
	{
		this.speed = speed;
	}

	void setFrame(byte mode, byte offset)
	{
		frameMode = mode;
		bobOffset = offset;
	}

	void setAnimation(byte seqNum, byte playMode)
	{
		sprite.setAction(seqNum);
		moving = 0;
		this.playMode = playMode;
	}

	void setPosition(int x, int y)
	{
		sprite.x  = x;
		sprite.y  = y;
	}

	void setTargetY(byte y)
	{
		tileY = y;
	}

	void teleport(byte x, byte y)
	{
		tileX = x;
		tileY = y;
		sprite.x = x<<4;
		sprite.y = y<<4;
	}

	byte type;
	byte playMode;
	byte moving = 0;
	byte speed = 1;
	byte hidden = 0;
	byte frameMode = 0;
	byte bobOffset = 0;
}
