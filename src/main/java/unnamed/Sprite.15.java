/*
 * Holds per-instance sprite state: animation counters, level, checkpoint and bonus flags, label
 * strings and seven integer frame tables. The six-argument constructor chains to the no-argument
 * constructor, advances the random sequence, fills the string and frame arrays, and takes its
 * parent from the static activeMap. It then resets the flags and counters to fixed starting
 * values.
 */
package unnamed;

public class Sprite {
    public static final int[] angleTable;
    /**
     * Shared by all instances; each new instance copies the reference current at construction into
     * parent, so reassigning activeMap later leaves existing parents unchanged.
     */
    public static Sprite activeMap;
    public boolean finished;
    public boolean dirty;
    public boolean dirty2;
    public int animTime;
    public int animCount;
    public int animDelay;
    public boolean flagK;
    public int indexM;
    public int activeCount2;
    public boolean flagO;
    public boolean completedLevel;
    public boolean[] checkpointHit;
    public boolean flagR;
    public boolean flagS;
    public boolean bonusCheck;
    public boolean bonusAwarded;
    public int bestTime;
    public boolean dirty3;
    public String[] entryNames;
    public String[] labels;
    public int frameHeight;
    public int collisionState;
    public int[][] frameData;
    public int activeCount3;
    public Sprite parent;
    public boolean enabledAl;
    public boolean enabledAm;
    public boolean enabledAn;
    public boolean debugOn;

    public Sprite(final int width, final boolean b, final boolean b2, final boolean b3, final boolean b4, final boolean b5) {
        this();
        MathMidlet.nextRandom();
        this.entryNames = new String[] { "", "", "", "", "", "", "" };
        final String[] array = new String[] { "", "", "", "", "", "", "" };
        this.labels = new String[] { "", "", "", "", "", "" };
        // Frames are requested with first arguments 242, 6, 20, 68, 6, 65 and 142, in that order,
        // so frameData[0] comes from the 242 request and frameData[6] from the 142 request.
        this.frameData = new int[][] { this.readIntArray(242, ""), this.readIntArray(6, ""), this.readIntArray(20, ""), this.readIntArray(68, ""), this.readIntArray(6, ""), this.readIntArray(65, ""), this.readIntArray(142, "") };
        this.parent = Sprite.activeMap;
        // Must be set before the final collisionState step reads it: width 1 gives 100, and any
        // other width, including 0 or a negative value, gives 300.
        this.activeCount3 = width;
        this.enabledAl = b;
        this.enabledAm = b2;
        this.enabledAn = b3;
        this.debugOn = b5;
        this.dirty3 = false;
        this.frameHeight = -1;
        this.finished = false;
        this.dirty = false;
        this.dirty2 = false;
        this.animTime = 0;
        this.animCount = 0;
        this.animDelay = 0;
        this.flagK = false;
        this.indexM = -1;
        this.activeCount2 = 1;
        this.flagO = false;
        this.completedLevel = false;
        // Left unallocated, so code reading checkpointHit has to check for null before indexing
        // it.
        this.checkpointHit = null;
        this.flagR = false;
        this.flagS = false;
        this.bonusCheck = false;
        this.bonusAwarded = false;
        this.bestTime = 0;
        // mode 1 uses the smaller limit
        this.collisionState = ((this.activeCount3 == 1) ? 100 : 300);
    }

}
