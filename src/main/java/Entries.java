import java.io.DataInputStream;
import java.io.IOException;

public class Entries extends TableData {
   byte entryCount;
   byte[] flagsA;
   byte[] flagsB;
   byte[] flagsC;
   short[] shortsA;
   short[] shortsB;
   short[] shortsE;
   short[] shortsF;
   byte[] flagsD;

   /**
    * Every per-entry array gets entryCount as its length. A negative count makes the first array
    * creation throw.
    */
   Entries(byte entryCount) {
      this.entryCount = entryCount;
      this.names = new String[this.entryCount];
      this.texts = new String[this.entryCount];
      this.lengths = new short[this.entryCount];
      this.offsets = new short[this.entryCount];
      this.flags = new byte[this.entryCount];
      this.flagsA = new byte[this.entryCount];
      this.flagsB = new byte[this.entryCount];
      this.flagsC = new byte[this.entryCount];
      this.shortsA = new short[this.entryCount];
      this.shortsB = new short[this.entryCount];
      this.shortsE = new short[this.entryCount];
      this.shortsF = new short[this.entryCount];
      this.flagsD = new byte[this.entryCount];
      this.codes = new byte[this.entryCount];
   }

   /**
    * Entries are stored one whole record after another, so the reads must keep this field order.
    * One changed read shifts every later field and entry.
    */
   void readEntries(DataInputStream stream) throws IOException {
      for(int i = 0; i < this.entryCount; ++i) {
         this.names[i] = stream.readUTF();
         this.texts[i] = stream.readUTF();
         this.lengths[i] = stream.readShort();
         this.offsets[i] = stream.readShort();
         this.flags[i] = stream.readByte();
         this.flagsA[i] = stream.readByte();
         this.flagsB[i] = stream.readByte();
         this.flagsC[i] = stream.readByte();
         this.shortsA[i] = stream.readShort();
         this.shortsB[i] = stream.readShort();
         this.shortsE[i] = stream.readShort();
         this.shortsF[i] = stream.readShort();
         this.flagsD[i] = stream.readByte();
         this.codes[i] = stream.readByte();
      }

   }
}
