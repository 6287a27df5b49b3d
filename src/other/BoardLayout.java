/**
 * Groups constant tables as interface fields, which Java makes public, static and final; any class
 * can read them through the interface name.
 */
public interface BoardLayout {
   int[] layoutA = new int[]{25, 13, 26, 11, 27};
   int[] layoutB = new int[]{35, 19, 20, 21, 18};
   int[] layoutC = new int[]{13, 26};
   int[] layoutD = new int[]{36, 37, 38};
   byte[][] neighbors = new byte[][]{{0, 1, 8, 9, 17, 18, 26, 27, 35, 36, 44, 45, 53, 54}, {2, 3, 10, 11, 19, 20, 28, 29, 37, 38, 46, 47, 55, 56}, {5, 13, 22, 31, 40, 49, 58}, {4, 12, 21, 30, 39, 48, 57, 6, 14, 23, 32, 41, 50, 59}};
   byte[][] edges = new byte[][]{{0, 1, 4, 5, 8, 10, 12, 14}, {2, 5, 9, 11, 13, 15}, {3, 7, 16}, {2, 6, 15, 16}};
   /**
    * Each of the five rows holds only -1; final fixes the array references, while their elements
    * can still be changed.
    */
   byte[][] emptyLinks = new byte[][]{{-1}, {-1}, {-1}, {-1}, {-1}};
   byte[] offsetsA = new byte[]{8, 9, 18, 19, 28, 29, 38, 39, 48, 49, 58, 59, 68, 69};
   byte[] offsetsB = new byte[]{10, 11};
   byte[] offsetsC = new byte[]{1, 2};
   byte[] offsetsD = new byte[]{0, 1, 2};
   byte[] offsetsE = new byte[]{52, 53, 54};
}
