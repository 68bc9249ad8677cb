/*
 * Builds a four-row int table once, during class initialization, by calling readIntArray for each
 * row.
 */
package unnamed;

public final class LookupTables {
  public static final int[][] lookup;
  public static int counter = 0;
  public static int flags2 = 0;
  
  static {
    // Row order here fixes each row's index, 0 through 3.
    lookup = 
      new int[][] { 
        readIntArray(20, ""), 
        readIntArray(60, 
               ""), 

        readIntArray(6, ""), 
        readIntArray(65, 
               "") };
  }
}
