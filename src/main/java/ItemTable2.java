import java.io.DataInputStream;
import java.io.IOException;

public class ItemTable2{
	//以下主要作为道具的属性存储用
	byte count;
	byte[] kinds;
	String[] titles;
	String[] descriptions;
	byte[] types;
	byte[] levels;
	byte[] costs;
	byte[] rates;
	short[] durations;
	byte[] tags;
	byte[] groups;
	short[] values;
	byte[] states;
	byte[][] payloads;
	short[] extras;
	byte[] marks;
	ItemTable2(byte count){
	  this.count=count;
    this.kinds=new byte[this.count];
    this.titles=new String[this.count];
    this.descriptions=new String[this.count];
    this.types=new byte[this.count];
    this.levels=new byte[this.count];
    this.costs=new byte[this.count];
    this.rates=new byte[this.count];
    this.durations=new short[this.count];
    this.tags=new byte[this.count];
    this.groups=new byte[this.count];
    this.values=new short[this.count];
    this.states=new byte[this.count];
		this.payloads=new byte[this.count][];
    this.extras=new short[this.count];
    this.marks=new byte[this.count];
	}
	void readFrom(DataInputStream stream) throws IOException {
		for (byte b=0;b<this.count;b++){
      titles[b]=stream.readUTF();
      descriptions[b]=stream.readUTF();
      types[b]=stream.readByte();
      levels[b]=stream.readByte();
      costs[b]=stream.readByte();
      rates[b]=stream.readByte();
      durations[b]=stream.readShort();
      tags[b]=stream.readByte();
      groups[b]=stream.readByte();
      values[b]=stream.readShort();
      states[b]=stream.readByte();
      extras[b]=(short) stream.readByte();
      marks[b]=stream.readByte();
		}
	}
}
