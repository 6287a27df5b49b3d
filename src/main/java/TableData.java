/**
 * Holds plain arrays with package access that other code fills and reads directly.
 */
public class TableData
{
    String[] names;
    String[] texts;
    short[] lengths;
    short[] offsets;
    byte[] flags;
    byte[] codes;
}
