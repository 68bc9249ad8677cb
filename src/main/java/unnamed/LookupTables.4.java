/*
 * Builds a static table of eight int arrays once, at class initialization, each row coming from
 * readIntArray with an int and a string.
 */
package unnamed;

public final class LookupTables {
  public static final int[][] keyTable;

  public static int counter;
  public static int flags2;

  static {
    // Row order sets each row's index, zero through seven.
    keyTable =
          new int[][] {readIntArray(47, ""),
                       readIntArray(44, ""),
                       readIntArray(57, ""),
                       readIntArray(169, ""),
                       readIntArray(0, ""),
                       readIntArray(11, ""),
                       readIntArray(8, ""),
                       readIntArray(2, "")};
  }
}
