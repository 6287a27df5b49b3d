import javax.microedition.lcdui.Graphics;

/**
 * Subclasses implement update and paint, drawing with the supplied Graphics.
 */
public abstract class GameScreen2 {
    public abstract void update();
    public abstract void paint(Graphics g);

}
