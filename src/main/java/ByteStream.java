/*
 * Keeps one shared static byte buffer with a single cursor and end mark. It reads big-endian
 * values and length-prefixed modified UTF-8 strings from a wrapped array, and writes bytes and
 * strings into a buffer that grows as needed. Callers call wrap before reading or allocate before
 * writing. All reads and writes then advance the same position, and toByteArray copies the bytes
 * before it. Because every field is static, only one stream can be in use at a time.
 */
import java.io.EOFException;
import java.io.UTFDataFormatException;

public class ByteStream{
	public static int bufferSize=200;  //缓冲区默认大小为200个位元组，写入时不够会按此扩展
	public static byte[] buffer;    //儲存資料的缓冲区
	protected static int position;   //当前读写的位置
	protected static int limit;       //有效資料的结束位置
  
  public static void wrap(byte[] binfo){//包装一个儲存資料的byte数组
    buffer=binfo;
    position=0;
    limit=buffer.length;
  }
	public static void allocate(){//新建一个默认大小的缓冲区
		buffer=new byte[bufferSize];
    position=0;
    limit=buffer.length;
	}
	/**
	 * Uses position rather than limit, so after reading a wrapped array it returns only the bytes
	 * consumed so far.
	 */
	public static byte[] toByteArray(){//返回已写入部分的拷贝
    byte[] b=new byte[position];
    System.arraycopy(buffer,0,b,0,position);
    return b;
  }
	//—————————————————————————————————————————————————
	//读取的方法
	//读取单个无符号byte，已到结尾时返回-1
	public static int readUnsignedByte() {
		// Masking with 0xff maps bytes 0x80..0xFF to 128..255, so the -1 end marker can never be
		// confused with data.
		return (position>=limit)?-1:(int)(buffer[position++]&0xff);
	}
	//一次读取len个byte，储存在b数组的off偏移量处
	//b数组必须预先存在，len指长度
	public static void readFully(byte b[], int off, int len) throws EOFException {
		if (b == null) 
			throw new NullPointerException();
		// The off + len < 0 test catches int overflow when both values are large.
		if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) 
			throw new IndexOutOfBoundsException();
		if (len == 0) 
			return;
		// When fewer than len bytes remain, nothing is copied and position stays where it was.
		if (limit-position<len) 
			throw new EOFException();
		System.arraycopy(buffer,position,b,off,len);
		position+=len;
	}
	//读取一个有符号的byte
	public static byte readByte() throws EOFException {
		int c=readUnsignedByte();
		if (c < 0) {
			throw new EOFException();
		}
		return (byte)c;
	}
	//读取一个无符号的short（高位在前的2个位元组）
	public static int readUnsignedShort() throws EOFException {
		int c1=readUnsignedByte();
		int c2=readUnsignedByte();
		if ((c1 | c2) < 0){
		  throw new EOFException();
		}
		// Example: bytes 0x01 0x2C give (1<<8)+44 = 300.
		return (c1 << 8) + (c2 << 0);
	}
	//读取java的String字符串，开头2个位元组说明长度len，之后是len个byte的UTF编码
	public static String readUTF() throws EOFException, UTFDataFormatException {
		int utflen=readUnsignedShort();
		// utflen counts bytes, and every char takes at least one byte, so utflen chars is always
		// enough room; chararr_count records how many are actually filled.
		char[] bchars=new char[utflen];//用来储存字符串的空间
		byte[] bbuffer=new byte[utflen];//用来预存编码后的数组
		int c,char2,char3;
		int count=0;
		int chararr_count=0;
		//开始读取UTF字符串数组
		readFully(bbuffer,0,utflen);
		//——————————————————————————————————————————————
		while (count<utflen){//逐个解码UTF的String
			c=(int)bbuffer[count]&0xFF;
			switch(c>>4){//按高4位判断该字符占几个byte
				// Example: 0xE4 0xB8 0xAD has high nibble 14 and decodes to
				// (0x4<<12)|(0x38<<6)|0x2D = 0x4E2D.
				case 14://1110开头，3个byte
					count+=3;
					if (count>utflen){
						throw new UTFDataFormatException();
					}
					// These bytes are sign-extended, but the 0xC0 and 0x3F masks discard the extra
					// high bits.
					char2=(int)bbuffer[count-2];
					char3=(int)bbuffer[count-1];
					if(((char2&0xC0)!=0x80)|((char3&0xC0)!=0x80)){
						throw new UTFDataFormatException();
					}
					bchars[chararr_count++]=(char)(((c&0x0F)<<12)|((char2&0x3F)<<6)|((char3&0x3F)<<0));
					break;
				case 13://110开头，2个byte
				case 12:
				  count+=2;
				  if (count>utflen){
            throw new UTFDataFormatException();
				  }
				  char2=(int)bbuffer[count-1];
				  if ((char2&0xC0)!=0x80){//下一个byte应该是10开头
            throw new UTFDataFormatException();
            }
          bchars[chararr_count++]=(char)(((c&0x1F)<<6)|(char2&0x3F));
          break;
				// A lead byte of the form 10xxxxxx is a continuation byte, and 1111xxxx has no
				// form in this encoding, so either one stops decoding.
				case 15://以下统统是非法内容
				case 11:
				case 10:
				case 9:
				case 8:
					throw new UTFDataFormatException();
				// Nibbles 0 to 7 cover 0x00 to 0x7F, so a raw zero byte is also accepted here even
				// though writeUTF never produces one.
				default://0开头，单个byte，直接读取即可
          count++;
          bchars[chararr_count++]=(char)c;
			}
		}//结束查询while
		return new String(bchars, 0, chararr_count);
	}	
	//-------------------------------------------------------------------------
	//写入部分代码
	//写入单个位元组，缓冲区不够时创建一个更大的byte buffer
	public static void writeByte(int v1){
		// Grows to bufferSize bytes past position and copies everything up to limit; with the
		// default 200, a full 200-byte buffer becomes 400 bytes. A wrapped array is replaced, not
		// extended.
		if (position>=buffer.length){
		  byte[] newSec = new byte[position+bufferSize];
		  //原数组写入到新数组中
		  System.arraycopy(buffer,0,newSec,0,limit);
		  buffer=newSec;
		}
		buffer[position++]=(byte)v1;
		if (position>limit)
		  limit=position;
	}
	//写入整个byte数组
	public static void writeBytes(byte[] inbyte){
		writeBytesRange(inbyte, 0, inbyte.length);
	}
	//写入inbyte数组中从off开始长度为len的部分，现有缓冲区不够就重创缓冲区
	public static void writeBytesRange(byte[]inbyte,int off,int len){
		if (inbyte == null)
			throw new NullPointerException();
		if (off < 0 || off > inbyte.length || len < 0 || off + len > inbyte.length || off + len < 0) 
			throw new IndexOutOfBoundsException();
		if (len == 0) 
			return;
		// The new size is position plus the larger of bufferSize and len, so the copy always fits.
		// Example: position 150, len 300 gives 450 bytes. The >= test also triggers growth on an
		// exact fit.
		if (position+len>=buffer.length){
		  byte[] newSec=new byte[position+(bufferSize>len?bufferSize:len)];
		  System.arraycopy(buffer,0,newSec,0,limit);
		  buffer=newSec;
		}
    System.arraycopy(inbyte,off,buffer,position,len);
    position=position+len;
    // limit only moves forward, so bytes written earlier past the current position still count as
    // data.
    if (position>limit)
      limit=position;
	}
	//写入一个byte值
	public static void writeByteValue(int v){
		writeByte(v);
	}
	//写入一个java的String整个字串，开头2个位元组为编码后的长度
	public static void writeUTF(String str) throws UTFDataFormatException {
		int strlen=str.length();
		int utflen=0;//编码后的长度
		char[] chararr=new char[strlen];//用来保存字符的原始数组
		int bytelen=0;
		int c;
		//----------------------------------------------------------
		str.getChars(0,strlen,chararr,0);//把字符串的内容拷贝到数组中
		//——————————————————————————————————————————————————
		//先计算编码后的长度
		for (int i=0;i<strlen;i++){
			c=(int)chararr[i];
			// Character 0 falls through to the two-byte branch and is written as 0xC0 0x80, never
			// as a zero byte.
			if ((c>=0x0001)&&(c<=0x007F)){
				utflen+=1;
			}else if(c>0x07FF){
				utflen+=3;
			}else{
				utflen+=2;
			}
		}
		// The length must fit in the two-byte prefix; the check runs before anything is written,
		// so a failed call leaves the stream unchanged.
		if (utflen>65535)//总体字符长度还是有限度
			throw new UTFDataFormatException();
    //————————————————————————————————————————————————
    byte[] bytearr=new byte[utflen+2];
    // Example: for "A中", utflen = 1+3 = 4 and the bytes are 00 04 41 E4 B8 AD.
    bytearr[bytelen++]=(byte)((utflen>>>8)&0xFF);//将长度写在最前面
    bytearr[bytelen++]=(byte)((utflen>>>0)&0xFF);
    for (int i=0;i<strlen;i++){
      c=(int)chararr[i];
      if ((c>=0x0001)&&(c<=0x007F)){
        bytearr[bytelen++]=(byte)c;
      }else if(c>0x07FF){//3个byte，否则2个
        bytearr[bytelen++]=(byte)(0xE0|((c>>12)&0x0F));
        bytearr[bytelen++]=(byte)(0x80|((c>>6)&0x3F));
        bytearr[bytelen++]=(byte)(0x80|((c>>0)&0x3F));
      }else{
        bytearr[bytelen++]=(byte)(0xC0|((c>>6)&0x1F));
        bytearr[bytelen++]=(byte)(0x80|((c>>0)&0x3F));
      }
    }
    //—————————————————————————————————————————————————
    ByteStream.writeBytes(bytearr);
	}
}
