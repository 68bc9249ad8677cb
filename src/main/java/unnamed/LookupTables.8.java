/*
 * Gathers state that other code reads and writes directly: a static table of three integer rows
 * built when the class loads, many static counters and flags shared by all callers, and
 * per-instance fields for focus, cursor, sprites, actor arrays and margins. No methods act on
 * these fields here, so any call order is set by the code that uses them.
 */
package unnamed;

import java.util.Vector;

public final class LookupTables {
    /**
     * Rows are requested with lengths 34, 11 and 34, in that order, so the row index picks the
     * size. The final modifier fixes only the outer reference: rows and their elements can still
     * be overwritten.
     */
    public static final int[][] layoutTable = {decodeIntArray(34,
            ""),
            decodeIntArray(11,
            ""),
            decodeIntArray(34,
            "")};

    public static int activeCount;

    public static int bufferLength;

    public static int colorCode;

    public static int depth;

    public static int baseLine;

    public static int gridWidth;

    public static int anchorX;

    public static int infoY;

    public static int hitCount;

    public static int hudHeight;

    public static boolean finished;

    public static int offsetX;

    public static int barWidthLimit;

    private boolean hasFocus;

    public boolean hasPending;

    public boolean extraFlag;

    public boolean forceSkip;

    private int focusIndex;

    public static int flagBits;

    public static int flags;

    public static int counter;

    public static int bankIndex;

    private SpriteSet markerSprite;

    public SpriteSet cursorItem;

    private Label itemState;

    public static int channelCount;

    public static boolean debugMode;

    public static int energyLevel;

    public static int flags2;

    public static int gainValue;

    public static int hitCount2;

    public static int itemCursor;

    public static int count;

    public static int blockCursor;

    public static int counter2;

    public static int bonus;

    public static int coinCount;

    public int offsetY2;

    public static MenuScreen[] enemyTemplates;

    public static boolean hintShown;

    public static boolean helpShown;

    public static boolean isSilent;

    public static int rowCursor;

    public static int clock;

    public static MenuScreen[] bulletTemplates;

    public static int anchor;

    public static int difficultyLevel;

    public static int yOffset;

    public static int limit;

    /**
     * Raw Vector, so entries are untyped and callers must cast; it stays null until some code
     * assigns it.
     */
    public static Vector afterList;

    public static int anchorJ;

    public int dirty;

    public int cursorX;

    public int cursorY;

    public HitCounterSprite board;

    public boolean paused;

    /**
     * The three actor arrays start as null on each instance and must be assigned before indexing.
     */
    public Actor[] enemies;

    public Actor[] allies;

    public Actor[] auxSprites;

    public int activeCount2;

    public int edgeOffset;

    public int gapSize;

    public int health;

    public GameSprite overlay;

    public int leftMargin;

    public int targetY;

    public int rightMargin;

    public int bottomMargin;

}
