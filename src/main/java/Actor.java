import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Map entity: base of Monster, Npc, Crate and MovingSprite, kept in GameCore.actors. kind tells
 * the subclass apart: 2 monster, 3 npc, 5 crate, 6 scripted object. tileX and tileY are tiles of
 * 16 pixels; the sprite holds the pixel position.
 */
public class Actor
{
    byte kind;
    byte tileX;
    byte tileY;
    AnimPlayer sprite;

    /**
     * A map entity is stored as its tile column and row, the same two bytes a monster starts with.
     */
    void load(DataInputStream is)
    {
        try
        {
            this.tileX = is.readByte();
            this.tileY = is.readByte();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called once a frame while the map is free to run.
     */
    void tick()
    {
    }

    /**
     * Called when the action key is pressed; only kinds 3 and 5 are asked.
     */
    void interact()
    {
    }

    /**
     * Draws the sprite at its pixel position less the camera.
     */
    void paint(Graphics g, int camX, int camY)
    {
        if(this.sprite != null)
            this.sprite.draw(g, this.sprite.x - camX, this.sprite.y - camY, false, false);
    }

    /**
     * The map row the entity is painted with.
     */
    byte getRow()
    {
        return this.tileY;
    }
}
