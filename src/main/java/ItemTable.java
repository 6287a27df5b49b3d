/*
 * Holds a fixed-size table of item records as parallel arrays, one index per item, filled from a
 * binary stream. The constructor sizes every array, including the names, texts, lengths, offsets,
 * flags and codes inherited from TableData. readFrom must run on an instance built with the record
 * count the stream holds.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class ItemTable extends TableData
{
    byte size;

    byte[] slot;

    byte[] itemType;

    byte[] itemEffect;

    short[] itemPower;

    byte[] itemEffect2;

    short[] itemPower2;

    /**
     * size is a byte, so a table holds at most 127 records, and a negative size makes the
     * allocations throw.
     */
    ItemTable(byte size)
    {
        this.size = size;
        this.names = new String[this.size];
        this.texts = new String[this.size];
        this.lengths = new short[this.size];
        this.offsets = new short[this.size];
        this.flags = new byte[this.size];
        this.slot = new byte[this.size];
        this.itemType = new byte[this.size];
        this.itemEffect = new byte[this.size];
        this.itemPower = new short[this.size];
        this.itemEffect2 = new byte[this.size];
        this.itemPower2 = new short[this.size];
        this.codes = new byte[this.size];
    }

    /**
     * Reads record by record rather than field by field. Each pass reads two UTF strings, four
     * shorts and six bytes in exactly this order, so the order must match the data file. An early
     * end of stream throws EOFException and leaves later entries at their defaults.
     */
    void readFrom(DataInputStream stream) throws IOException
    {
        for (int index = 0; index < this.size; ++index)
        {
            this.names[index] = stream.readUTF();
            this.texts[index] = stream.readUTF();
            this.lengths[index] = stream.readShort();
            this.offsets[index] = stream.readShort();
            this.flags[index] = stream.readByte();
            this.slot[index] = stream.readByte();
            this.itemType[index] = stream.readByte();
            this.itemEffect[index] = stream.readByte();
            this.itemPower[index] = stream.readShort();
            this.itemEffect2[index] = stream.readByte();
            this.itemPower2[index] = stream.readShort();
            this.codes[index] = stream.readByte();
        }

    }
}
