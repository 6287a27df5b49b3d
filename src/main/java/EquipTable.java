/*
 * Holds an equipment table as parallel arrays indexed by entry, sized once from the entry count
 * and then filled from a binary stream. The constructor allocates the inherited name, text,
 * length, offset, flag and code arrays alongside the equipment-specific ones. readEntries must run
 * after construction and writes each entry into the same index of every array.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class EquipTable extends TableData {
   byte entryCount;
   byte[] category;
   byte[] roleCode;
   byte[] requiredLevel;
   short[] firstStat;
   short[] secondStat;
   short[] thirdStat;
   short[] fourthStat;
   byte[] fifthStat;

   /**
    * entryCount is a signed byte, so at most 127 entries fit, and a negative count makes the first
    * allocation throw NegativeArraySizeException.
    */
   EquipTable(byte entryCount) {
      this.entryCount = entryCount;
      this.names = new String[this.entryCount];
      this.texts = new String[this.entryCount];
      this.lengths = new short[this.entryCount];
      this.offsets = new short[this.entryCount];
      this.flags = new byte[this.entryCount];
      this.category = new byte[this.entryCount];
      this.roleCode = new byte[this.entryCount];
      this.requiredLevel = new byte[this.entryCount];
      this.firstStat = new short[this.entryCount];
      this.secondStat = new short[this.entryCount];
      this.thirdStat = new short[this.entryCount];
      this.fourthStat = new short[this.entryCount];
      this.fifthStat = new byte[this.entryCount];
      this.codes = new byte[this.entryCount];
   }

   /**
    * Each record is two UTF strings, two shorts, four bytes, four shorts, then two bytes; the
    * order must match the file, and a short stream throws EOFException with earlier entries
    * already filled.
    */
   void readEntries(DataInputStream stream) throws IOException {
      for(int i = 0; i < this.entryCount; ++i) {
         this.names[i] = stream.readUTF();
         this.texts[i] = stream.readUTF();
         this.lengths[i] = stream.readShort();
         this.offsets[i] = stream.readShort();
         this.flags[i] = stream.readByte();
         this.category[i] = stream.readByte();
         this.roleCode[i] = stream.readByte();
         this.requiredLevel[i] = stream.readByte();
         this.firstStat[i] = stream.readShort();
         this.secondStat[i] = stream.readShort();
         this.thirdStat[i] = stream.readShort();
         this.fourthStat[i] = stream.readShort();
         this.fifthStat[i] = stream.readByte();
         this.codes[i] = stream.readByte();
      }

   }
}
