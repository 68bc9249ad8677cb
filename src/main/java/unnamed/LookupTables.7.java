package unnamed;

// Static counter and flag fields and the initial lookup table.
public final class LookupTables {
    public static int counter;
    public static int flags;

    public static final int[][] lookupTable2 = {readIntArray(25, ""), readIntArray(25, ""), readIntArray(0, "")};

}
