/*
 * Builds one shared table of three int rows once, when the class first loads.
 */
package unnamed;

public final class LookupTables {
    public static final int[][] lookupTable;
    public static int counter;
    public static int flags2;

    static {
        // Rows are indexed 0 to 2 in the order of these calls.
        lookupTable = new int[][]{
                readIntArray(34, ""),
                readIntArray(38, ""),
                readIntArray(92, "")
        };
    }
}
