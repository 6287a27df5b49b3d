/*
 * Draws a whole image anchored at its bottom centre. draw uses the stored x and y with no
 * transform, while drawAt takes a position and horizontal and vertical flip flags and maps them to
 * a MIDP Sprite transform.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class Sprite2 {

	public int x;
	public int y;
	public Image image;
	private boolean flipped;

	Sprite2(Image img) {
		image = img;
	}

	public void setFlipped(byte value) {
		flipped = (value != 0);
	}

	public void drawAt(Graphics g, int x, int y, boolean flippedH, boolean flippedV) {
		int flip;
		if (flippedH) {
			if (flippedV)
				flip = Sprite.TRANS_ROT180;
			else
				flip = Sprite.TRANS_MIRROR;
		} else {
			// Mirroring then rotating 180 degrees gives a vertical flip; both flags together equal
			// a 180-degree rotation.
			if (flippedV)
				flip = Sprite.TRANS_MIRROR_ROT180;
			else
				flip = Sprite.TRANS_NONE;
		}
		
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), flip, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}

	public void draw(Graphics g) {
		int flip = Sprite.TRANS_NONE;

		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), flip, x, y, Graphics.BOTTOM | Graphics.HCENTER);
	}
}
