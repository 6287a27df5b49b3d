import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map sheet: 16x16 cells laid out row by row across the PNG, so with a 64 px wide image cell 5
 * is at (16, 16). Transform 1 flips Y, 2 flips X and 3 both, which are the MIDP Sprite transform
 * values TRANS_MIRROR_ROT180, TRANS_MIRROR and TRANS_ROT180.
 */
public class SpriteSheet
{
    /**
     * Every caller passes mode 0 and the screen size; the sheet draws the same way for any of them.
     */
    public SpriteSheet(int mode, InputStream inputstream, int screenW, int screenH)
        throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for(int b = inputstream.read(); b != -1; b = inputstream.read())
            bytes.write(b);
        data = bytes.toByteArray();
        clear();
        columns = image.getWidth() / 16;
    }

    public void drawTile(Graphics g, int idx, int x, int y)
    {
        drawTileTransformed(g, idx, x, y, 0, 0);
    }

    // Anchor 0 is read by drawRegion as top-left.
    public void drawTileTransformed(Graphics g, int idx, int x, int y, int anchor, int transform)
    {
        idx &= 0x1f;
        g.drawRegion(image, (idx % columns) << 4, (idx / columns) << 4, 16, 16, transform, x, y, anchor);
    }

    public void drawFrame(Graphics g, int idx, int x, int y)
    {
        drawTileTransformed(g, idx, x, y, 0, 0);
    }

    public void drawFrameTransformed(Graphics g, int idx, int x, int y, int transform)
    {
        drawTileTransformed(g, idx, x, y, 0, transform);
    }

    // The map loader calls release then clear on every sheet: the image is dropped and built
    // again from the PNG bytes the sheet keeps.
    public void release()
    {
        image = null;
        System.gc();
    }

    public void clear()
    {
        if(image == null)
            image = Image.createImage(data, 0, data.length);
    }

    Image image;
    byte data[];
    int columns;
}
