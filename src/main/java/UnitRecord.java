/*
 * Holds one unit's stats and six drop lists, read from a binary stream in a fixed layout or copied
 * from another record. readFrom reads the name, then scalar fields as bytes, shorts and one int,
 * then six byte lists each preceded by its length. copyFrom then lets a second record take on the
 * same values field by field.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class UnitRecord {
   String name;
   byte spriteId;
   byte level;
   byte skillId;
   int currentHp;
   short exp;
   short gold;
   byte agility;
   short atbStep;
   byte tier;
   byte slot;
   short mp;
   short attack;
   short defense;
   byte[] equipDrops;
   byte[] equipDropRates;
   byte[] itemDrops;
   byte[] itemDropRates;
   byte[] questDrops;
   byte[] questDropRates;

   /**
    * Scalar order is name, spriteId, level, skillId, currentHp (an int), exp, gold, agility, tier,
    * slot, mp, attack, defense; a mismatch with the file shifts every later field.
    */
   void readFrom(DataInputStream stream) throws IOException {
      this.name = stream.readUTF();
      this.spriteId = stream.readByte();
      this.level = stream.readByte();
      this.skillId = stream.readByte();
      this.currentHp = stream.readInt();
      this.exp = stream.readShort();
      this.gold = stream.readShort();
      this.agility = stream.readByte();
      this.tier = stream.readByte();
      this.slot = stream.readByte();
      this.mp = stream.readShort();
      this.attack = stream.readShort();
      this.defense = stream.readShort();

      // each list is stored as a byte count followed by that many bytes
      byte count = stream.readByte();
      // A count of 0 gives an empty array and reads nothing; a negative count byte throws
      // NegativeArraySizeException, so lists hold at most 127 entries.
      this.equipDrops = new byte[count];
      for(byte i = 0; i < count; ++i) {
         this.equipDrops[i] = stream.readByte();
      }

      // Each rate list carries its own count, so nothing here makes it as long as the drop list
      // before it.
      count = stream.readByte();
      this.equipDropRates = new byte[count];
      for(byte i = 0; i < count; ++i) {
         this.equipDropRates[i] = stream.readByte();
      }

      count = stream.readByte();
      this.itemDrops = new byte[count];
      for(byte i = 0; i < count; ++i) {
         this.itemDrops[i] = stream.readByte();
      }

      count = stream.readByte();
      this.itemDropRates = new byte[count];
      for(byte i = 0; i < count; ++i) {
         this.itemDropRates[i] = stream.readByte();
      }

      count = stream.readByte();
      this.questDrops = new byte[count];
      for(byte i = 0; i < count; ++i) {
         this.questDrops[i] = stream.readByte();
      }

      count = stream.readByte();
      this.questDropRates = new byte[count];
      for(byte i = 0; i < count; ++i) {
         this.questDropRates[i] = stream.readByte();
      }

   }

   void copyFrom(UnitRecord other) {
      this.name = other.name;
      this.spriteId = other.spriteId;
      this.level = other.level;
      this.skillId = other.skillId;
      this.currentHp = other.currentHp;
      this.exp = other.exp;
      this.gold = other.gold;
      this.agility = other.agility;
      this.tier = other.tier;
      this.slot = other.slot;
      this.mp = other.mp;
      this.attack = other.attack;
      this.defense = other.defense;
      // Arrays are assigned by reference, so both records share the same drop data and a change to
      // an element shows in each.
      this.equipDrops = other.equipDrops;
      this.equipDropRates = other.equipDropRates;
      this.itemDrops = other.itemDrops;
      this.itemDropRates = other.itemDropRates;
      this.questDrops = other.questDrops;
      this.questDropRates = other.questDropRates;
   }
}
