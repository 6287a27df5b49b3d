import javax.microedition.lcdui.Graphics;

/**
 * Subclasses implement tick and draw, drawing with the supplied Graphics.
 */
public abstract class Scene {
    public abstract void tick();
    public abstract void draw(Graphics g);

}
