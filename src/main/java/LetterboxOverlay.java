/*
 * Draws black horizontal stripes, each secondLimit tall, over the 320x240 screen. As seconds
 * grows, even stripes shrink from the right and odd stripes shrink from the left.
 */
import javax.microedition.lcdui.Graphics;

public class LetterboxOverlay extends TimedBar {
   public void draw(Graphics g) {
      g.setClip(0, 0, 320, 240);
      g.setColor(0);

      for(int i = 0; i < barCount; ++i) {
         g.fillRect(0, i * 2 * secondLimit, firstLimit - seconds, secondLimit);
      }

      for(int i = 0; i < barCount; ++i) {
         g.fillRect(0 + seconds, i * 2 * secondLimit + secondLimit, firstLimit - seconds, secondLimit);
      }

   }
}
