import java.io.DataInputStream;
import java.io.IOException;

/**
 * Parallel per-item arrays, all indexed by item id and sized by size. size is a byte, so at most
 * 127 items.
 */
public class ItemTable extends TableData
{
    byte size;

    byte[] slot;

    byte[] classes;

    byte[] useLevels;

    short[] healthBonus;

    byte[] agilityBonus;

    short[] energyBonus;

    byte[] attackBonus;

    ItemTable(byte size)
    {
        this.size = size;
        this.names = new String[this.size];
        this.descriptions = new String[this.size];
        this.prices = new short[this.size];
        this.sellPrices = new short[this.size];
        this.flags = new byte[this.size];
        this.slot = new byte[this.size];
        this.classes = new byte[this.size];
        this.useLevels = new byte[this.size];
        this.healthBonus = new short[this.size];
        this.agilityBonus = new byte[this.size];
        this.energyBonus = new short[this.size];
        this.attackBonus = new byte[this.size];
    }

    /**
     * Reads size records whose fields must come in exactly this order and with these widths. Any
     * change to the file layout shifts every later field.
     */
    void readFrom(DataInputStream stream) throws IOException
    {
        for (int index = 0; index < this.size; ++index)
        {
            this.names[index] = stream.readUTF();
            this.descriptions[index] = stream.readUTF();
            this.prices[index] = stream.readShort();
            this.sellPrices[index] = stream.readShort();
            this.flags[index] = stream.readByte();
            this.slot[index] = stream.readByte();
            this.classes[index] = stream.readByte();
            this.useLevels[index] = stream.readByte();
            this.healthBonus[index] = stream.readShort();
            this.agilityBonus[index] = stream.readByte();
            this.energyBonus[index] = stream.readShort();
            this.attackBonus[index] = stream.readByte();
        }

    }
}
