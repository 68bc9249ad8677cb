/*
 * Holds static mutable state: a counter, an int flags2, and a table of five int arrays.
 */
package unnamed;

public final class LookupTables {

	public static int counter;
	/**
	 * Each row is filled once, when the class initializes, by calling readIntArray with its own
	 * number.
	 */
	public static final int[][] entries2 = {
			readIntArray(28, ""), 
			readIntArray(107, ""),
			readIntArray(87, ""), 
			readIntArray(33, ""), 
			readIntArray(98, "") };
	public static int flags2;
}
