package unnamed;

public class Sprite {
    static final public int angleTable[];
    public int amounts[];
    public boolean isRacing;
    public int axisA[];
    public int axisB[];
    public int accelVec[];
    public int activeIndex;
    public int[] bodyAnchors;
    public int[] bodyOffsets;
    public int[] bodyPoints;
    public int[] cacheB;

    public Sprite() {
        this(false);
        // Runs after the delegated constructor, so this and the assignments below replace whatever
        // it stored in these fields.
        isRacing = true;
        bodyAnchors = readIntArray(6, "");
        bodyOffsets = new int[] { 65536, 0 };
        amounts = readIntArray(6,"");
        accelVec = readIntArray(6, "");
        axisA = readIntArray(6, "");
        axisB = readIntArray(6, "");
        // Both twelve-element arrays start zero-filled, as Java does for new int arrays.
        bodyPoints = new int[12];
        cacheB = new int[12];
        // Starts at -1, outside every valid array index.
        activeIndex = -1;
    }
}
