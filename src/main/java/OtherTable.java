/*
 * Reads a table of fixed-layout records into parallel arrays, one slot per entry.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class OtherTable extends TableData
{
    /**
     * The constructor must size the arrays first; each record is two UTF strings, two signed
     * shorts and two signed bytes, in that order.
     */
    void readEntries(DataInputStream datainputstream)
        throws IOException
    {
        for(int i = 0; i < entryCount; i++)
        {
            names[i] = datainputstream.readUTF();
            texts[i] = datainputstream.readUTF();
            lengths[i] = datainputstream.readShort();
            offsets[i] = datainputstream.readShort();
            flags[i] = datainputstream.readByte();
            codes[i] = datainputstream.readByte();
        }

    }

    /**
     * count is a byte, so there are at most 127 entries; a negative count makes array creation
     * throw.
     */
    OtherTable(byte count)
    {
        entryCount = count;
        names = new String[entryCount];
        texts = new String[entryCount];
        lengths = new short[entryCount];
        offsets = new short[entryCount];
        flags = new byte[entryCount];
        codes = new byte[entryCount];
    }

    byte entryCount;
}
