import java.io.DataInputStream;
import java.io.IOException;

public class UnitRecord {
   String name;
   byte kind;
   byte level;
   byte rank;
   int id;
   short power;
   short speed;
   byte cost;
   short range;
   byte tier;
   byte slot;
   short hp;
   short mp;
   short attack;
   byte[] dataA;
   byte[] dataB;
   byte[] dataC;
   byte[] dataD;
   byte[] dataE;
   byte[] dataF;

   /**
    * The read order is the stream layout. If the stream ends early, a read throws EOFException and
    * leaves the record partly filled.
    */
   void readFrom(DataInputStream stream) throws IOException {
      this.name = stream.readUTF();
      this.kind = stream.readByte();
      this.level = stream.readByte();
      this.rank = stream.readByte();
      this.id = stream.readInt();
      this.power = stream.readShort();
      this.speed = stream.readShort();
      this.cost = stream.readByte();
      this.tier = stream.readByte();
      this.slot = stream.readByte();
      this.hp = stream.readShort();
      this.mp = stream.readShort();
      this.attack = stream.readShort();

      // each list is stored as a byte count followed by that many bytes
      byte count = stream.readByte();
      // count is a signed byte, so a list holds at most 127 bytes. A count byte of 128 or more
      // reads as negative, and the array creation throws.
      this.dataA = new byte[count];
      // A byte index is enough because count never exceeds 127.
      for(byte i = 0; i < count; ++i) {
         this.dataA[i] = stream.readByte();
      }

      count = stream.readByte();
      this.dataB = new byte[count];
      for(byte i = 0; i < count; ++i) {
         this.dataB[i] = stream.readByte();
      }

      count = stream.readByte();
      this.dataC = new byte[count];
      for(byte i = 0; i < count; ++i) {
         this.dataC[i] = stream.readByte();
      }

      count = stream.readByte();
      this.dataD = new byte[count];
      for(byte i = 0; i < count; ++i) {
         this.dataD[i] = stream.readByte();
      }

      count = stream.readByte();
      this.dataE = new byte[count];
      for(byte i = 0; i < count; ++i) {
         this.dataE[i] = stream.readByte();
      }

      count = stream.readByte();
      this.dataF = new byte[count];
      for(byte i = 0; i < count; ++i) {
         this.dataF[i] = stream.readByte();
      }

   }

   /**
    * This is a shallow copy. The six arrays are shared with other, so writing into one record's
    * data arrays changes the other record too.
    */
   void copyFrom(UnitRecord other) {
      this.name = other.name;
      this.kind = other.kind;
      this.level = other.level;
      this.rank = other.rank;
      this.id = other.id;
      this.power = other.power;
      this.speed = other.speed;
      this.cost = other.cost;
      this.tier = other.tier;
      this.slot = other.slot;
      this.hp = other.hp;
      this.mp = other.mp;
      this.attack = other.attack;
      this.dataA = other.dataA;
      this.dataB = other.dataB;
      this.dataC = other.dataC;
      this.dataD = other.dataD;
      this.dataE = other.dataE;
      this.dataF = other.dataF;
   }
}
