/**
 * Constant tables declared as interface fields, so each is implicitly public, static and final and
 * can be used by name in any implementing class. menuCodes and menuLabels both hold five entries,
 * gridLayoutA and gridLayoutB each hold four rows of differing length, and emptyGroups holds five
 * groups that contain only -1.
 */
public interface UiConstants {//菜单标签、编号与索引数组等常量定义。

  static final int[] menuCodes = {25, 13, 26, 11, 27};
  static final String[] menuLabels = {"\u7ee7\u7eed\u6e38\u620f", "\u4fdd\u5b58\u8bb0\u5f55", "\u8bfb\u53d6\u6e38\u620f", "\u58f0\u97f3   ", "\u56de\u4e3b\u83dc\u5355"};
  static final int[] secondaryCodes = {13, 26};
  static final int[] tertiaryCodes = {36, 37, 38};
  static final byte[][] gridLayoutA = {{0, 1, 8, 9, 17, 18, 26, 27, 35, 36, 44, 45, 53, 54}, {2, 3, 10, 11, 19, 20, 28, 29, 37, 38, 46, 47, 55, 56}, {5, 13, 22, 31, 40, 49, 58}, {4, 12, 21, 30, 39, 48, 57, 6, 14, 23, 32, 41, 50, 59}};
  static final byte[][] gridLayoutB = {{0, 1, 4, 5, 8, 10, 12, 14}, {2, 5, 9, 11, 13, 15}, {3, 7, 16}, {2, 6, 15, 16}};
  static final byte[][] emptyGroups = {{-1}, {-1}, {-1}, {-1}, {-1}};
  static final byte[] indexListA = {8, 9, 18, 19, 28, 29, 38, 39, 48, 49, 58, 59, 68, 69};
  static final byte[] indexListB = {10, 11};
  static final byte[] indexListC = {1, 2};
  static final byte[] indexListD = {0, 1, 2};
  static final byte[] indexListE = {52, 53, 54};

}
