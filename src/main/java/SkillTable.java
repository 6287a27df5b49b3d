/*
 * Holds one record per skill as parallel arrays indexed by entry. The constructor sizes each array
 * to count, and readFrom must come after it, since it fills those arrays from a stream.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class SkillTable{
	//以下主要作为道具的属性存储用
	byte count;
	byte[] kinds;
	String[] skillNames;
	String[] descriptions;
	byte[] types;
	byte[] levels;
	byte[] skillType;
	byte[] skillSubtype;
	short[] skillPower;
	byte[] skillHits;
	byte[] skillExtra;
	short[] values;
	byte[] skillHitRate;
	byte[][] skillScripts;
	short[] cost;
	byte[] skillHitRate2;
	/**
	 * A negative count makes the first array creation throw, and count 0 leaves readFrom reading
	 * nothing.
	 */
	SkillTable(byte count){
	  this.count=count;
    this.kinds=new byte[this.count];
    this.skillNames=new String[this.count];
    this.descriptions=new String[this.count];
    this.types=new byte[this.count];
    this.levels=new byte[this.count];
    this.skillType=new byte[this.count];
    this.skillSubtype=new byte[this.count];
    this.skillPower=new short[this.count];
    this.skillHits=new byte[this.count];
    this.skillExtra=new byte[this.count];
    this.values=new short[this.count];
    this.skillHitRate=new byte[this.count];
		this.skillScripts=new byte[this.count][];
    this.cost=new short[this.count];
    this.skillHitRate2=new byte[this.count];
	}
	/**
	 * Reads each record whole before the next, in this field order, so one changed read shifts
	 * every later field and record.
	 */
	void readFrom(DataInputStream stream) throws IOException {
		for (byte b=0;b<this.count;b++){
      skillNames[b]=stream.readUTF();
      descriptions[b]=stream.readUTF();
      types[b]=stream.readByte();
      levels[b]=stream.readByte();
      skillType[b]=stream.readByte();
      skillSubtype[b]=stream.readByte();
      skillPower[b]=stream.readShort();
      skillHits[b]=stream.readByte();
      skillExtra[b]=stream.readByte();
      values[b]=stream.readShort();
      skillHitRate[b]=stream.readByte();
      // cost takes one byte from the stream, widened to short, so it stays within -128 to 127.
      cost[b]=stream.readByte();
      skillHitRate2[b]=stream.readByte();
		}
	}
}
