package unnamed;

public final class LookupTables {
	public static int counter;
	public static int flags2;
	// Built from encoded data by a helper declared elsewhere in this class.
	public static final int[][] tables2 = {
		readIntArray(2, ""), readIntArray(38, ""), readIntArray(0, "")
	};
}
