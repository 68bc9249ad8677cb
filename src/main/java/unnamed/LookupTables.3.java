/*
 * Holds two mutable static ints and a three-row int table built once at class load.
 */
package unnamed;

public final class LookupTables {
    public static int counter;
    public static int flags2;
    public static final int[][] entries = {readIntArray(11,
            ""),
            readIntArray(57,
            ""),
            readIntArray(0,
            "")};
}
