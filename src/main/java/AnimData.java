/*
 * Loads a binary animation description from a resource and draws its frames by cutting rectangles
 * out of one sheet image. readAnimFile fills three tables: source rectangles, frames built from
 * placed rectangles, and timed sequences of frame numbers. One of the two load methods must run
 * before advanceSequence or drawFrame, which index those tables. Callers keep the playback
 * position in their own int array, so one loaded instance can drive several players.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimData
{
    public AnimData()
    {
    }

    public void loadAnim(String s, Image images[])
        throws IOException
    {
        readAnimFile(s);
        frames = images;
        sheet = images[0];
    }

    public void loadAnimWithSheet(String s, Image image)
        throws IOException
    {
        readAnimFile(s);
        sheet = image;
    }

    public void readAnimFile(String s)
        throws IOException
    {
        path = s;
        // Looked up through this class: a String's class lies in the JVM's own module on Java 9 and
        // later, where the lookup never reaches the game's resources outside MicroEmulator's loader.
        DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream(s));
        // The header is three unsigned 16-bit counts, in order: regions, frames, sequences.
        int regionCount = readValue(datainputstream, 1, true);
        int frameCount = readValue(datainputstream, 1, true);
        int sequenceCount = readValue(datainputstream, 1, true);
        // Four values per region, read by drawFrame as source x, y, width and height on the sheet.
        regionData = new short[regionCount * 4];
        for(int i = 0; i < regionCount * 4; i++)
            regionData[i] = (short)readValue(datainputstream, 1, true);

        frameParts = new short[frameCount][];
        for(int i = 0; i < frameCount; i++)
        {
            int partCount = readValue(datainputstream, 1, true);
            frameParts[i] = new short[partCount * 4];
            // Each part is four values: an unsigned byte of flip and rotate flags, then signed
            // shorts for the region index and the x and y offsets from the anchor.
            for(int j = 0; j < partCount * 4; j++)
                if(j % 4 == 0)
                    frameParts[i][j] = (short)readValue(datainputstream, 0, true);
                else
                    frameParts[i][j] = (short)readValue(datainputstream, 1, false);

        }

        sequences = new short[sequenceCount][];
        sequenceLengths = new byte[sequenceCount];
        for(int i = 0; i < sequenceCount; i++)
        {
            int length = readValue(datainputstream, 1, false);
            sequenceLengths[i] = (byte)length;
            // Steps are stored in pairs, with the frame number at the even index and its duration
            // in ticks at the odd one; for example, length 3 fills six slots.
            sequences[i] = new short[length * 2];
            for(int j = 0; j < length; j++)
            {
                sequences[i][j * 2] = (short)readValue(datainputstream, 1, false);
                sequences[i][j * 2 + 1] = (short)readValue(datainputstream, 0, false);
            }

        }

        datainputstream.close();
        datainputstream = null;
        System.gc();
    }

    // size 0 reads a byte, 1 a short, anything else an int
    private static int readValue(DataInputStream datainputstream, int size, boolean unsigned)
        throws IOException
    {
        if(size == 0)
        {
            if(unsigned)
                return datainputstream.readUnsignedByte();
            else
                return datainputstream.readByte();
        }
        if(size == 1)
        {
            if(unsigned)
                return datainputstream.readUnsignedShort();
            else
                return datainputstream.readShort();
        } else
        {
            return datainputstream.readInt();
        }
    }

    protected int getSequenceFrame(int sequence, int index)
    {
        return sequences[sequence][index << 1] & 0xff;
    }

    // state: [0] frame, [1] sequence, [2] step, [3] tick; returns true when the sequence ends
    protected boolean advanceSequence(int state[], boolean loop)
    {
        state[3]++;
        // A step with duration 3 returns false on ticks 1 and 2 and advances on tick 3; a duration
        // of 0 or 1 advances on every call.
        if(state[3] < sequences[state[1]][(state[2] << 1) + 1])
            return false;
        state[2]++;
        boolean finished = false;
        // Past the last step, a looping sequence wraps to step 0 while a non-looping one stays on
        // its last step. Both report finished, so a non-looping sequence returns true again each
        // time that step's duration runs out.
        if(state[2] > sequenceLengths[state[1]] - 1)
        {
            if(loop)
                state[2] = 0;
            else
                state[2]--;
            finished = true;
        }
        state[0] = getSequenceFrame(state[1], state[2]);
        state[3] = 0;
        return finished;
    }

    protected void drawFrame(Graphics g, Image image, int x, int y, int frame, boolean flipX, boolean flipY)
    {
        short parts[] = frameParts[frame];
        int l = 0;
        while(l < parts.length)
        {
            int region = parts[l + 1];
            region *= 4;
            int partFlags = parts[l] & 0xff;
            short clipX = regionData[region + 0];
            short clipY = regionData[region + 1];
            short clipW = regionData[region + 2];
            short clipH = regionData[region + 3];
            boolean mirrorX = flipX ^ (partFlags & 1) != 0;
            boolean mirrorY = flipY ^ (partFlags & 2) != 0;
            boolean rotated = (partFlags & 4) != 0;
            // Flipping mirrors the part's offset about the anchor, and drawX and drawY then
            // subtract the drawn size so the box lands on the mirrored side. With flipX, anchor
            // 100, offset 10 and width 20, the part spans 70..90 instead of 110..130.
            int posX = flipX ? x - parts[l + 2] : x + parts[l + 2];
            int posY = flipY ? y - parts[l + 3] : y + parts[l + 3];
            short drawW = rotated ? clipH : clipW;
            short drawH = rotated ? clipW : clipH;
            int drawX = posX - (flipX ? drawW : 0);
            int drawY = posY - (flipY ? drawH : 0);
            int transform;
            // These sums are MIDP Sprite transform codes. Unrotated gives 0 none, 2 mirror, 1
            // mirror-rotate-180 for a vertical flip and 3 rotate-180 for both. Rotated gives 5
            // rotate-90, and 4, 7 and 6 for the mirrored cases.
            if(rotated)
                transform = (mirrorX ? 0 : 1) + (mirrorY ? 2 : 0) + 4;
            else
                transform = (mirrorX ? 2 : 0) + (mirrorY ? 1 : 0);
            g.drawRegion(image, clipX, clipY, clipW, clipH, transform, drawX, drawY, 0);
            l += 4;
        }
    }

    private short regionData[];
    private short frameParts[][];
    private short sequences[][];
    private byte sequenceLengths[];
    public Image frames[];
    public Image sheet;
    public String path;
}
