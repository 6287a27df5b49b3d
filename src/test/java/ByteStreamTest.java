import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A save record is written and read back through ByteStream's one static buffer: a string longer
 * than the 200-byte start has to survive the buffer's growth.
 */
public class ByteStreamTest
{
    @Test
    public void byteStreamReadsBackWhatItWrote() throws Exception
    {
        StringBuffer longName = new StringBuffer();
        for(int i = 0; i < 100; i++)
            longName.append("\u540d");
        ByteStream.allocate();
        ByteStream.writeByteValue(-3);
        ByteStream.writeUTF("\u540d\u5b57 a");
        ByteStream.writeUTF(longName.toString());
        ByteStream.writeByteValue(7);
        ByteStream.wrap(ByteStream.toByteArray());
        assertEquals(-3, ByteStream.readByte());
        assertEquals("\u540d\u5b57 a", ByteStream.readUTF());
        assertEquals(longName.toString(), ByteStream.readUTF());
        assertEquals(7, ByteStream.readByte());
        assertEquals(-1, ByteStream.readUnsignedByte());
    }

    /** A ranking name is escaped for its record and read back: every char, short codes too. */
    @Test
    public void urlEncodingReadsBackEveryChar() throws Exception
    {
        String name = "a \u02c7\u540d";
        assertEquals(name, MapPosition.urlDecode(MapPosition.urlEncode(name)));
    }
}
