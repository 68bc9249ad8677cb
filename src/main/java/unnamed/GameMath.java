/*
 * Fixed-point math helpers for the game: square root and sine come from lookup tables, and atan2
 * returns angles on a 256-step circle, whose differences angleDelta then measures. It also scales
 * and combines two-element int[] vectors in place, and gives random numbers from one shared
 * Random. The table read by sqrt is built once by the first static block. The two tables read by
 * sin, cos and normalize stay null until loadTables has read them from a stream, so loadTables
 * must succeed before those methods run.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public abstract class GameMath extends MIDlet {
    /**
     * Built by the static block below. For any input of 256 or more, sqrt reads indexes 64..255 of
     * it, and for smaller inputs it reads the index equal to the input, so it needs 256 entries to
     * cover every int.
     */
    private static final short[] sineTable;
    /**
     * Signed bytes from loadTables; normalize reads indexes 0..256 and adds 256 to each value.
     */
    private static byte[] invTable;
    /**
     * Shared by nextInt and randomBelow; created in the second static block.
     */
    public static Random random;
    /**
     * Unsigned byte values 0..255 from loadTables; sin reads indexes 0..87 only.
     */
    public static short[] sqrtTable;

    static {
        // Packed table: the first char holds the length, the values follow.
        int index2 = 0 + 1;
        String table = "";
        char count = table.charAt(0);
        short[] sine = new short[count];

        for (int k = 0; k < count; k++) {
            // Each char is narrowed to short, so char values above 32767 become negative.
            sine[k] = (short)table.charAt(index2);
            index2++;
        }

        sineTable = sine;
    }

    public static final int nextInt() {
        return random.nextInt();
    }

    public static final int randomBelow(int limit) {
        // The remainder lies strictly between -limit and limit, so its absolute value is in
        // 0..limit-1. A limit of 1, 0 or less returns 0 without using the generator.
        return limit > 1 ? Math.abs(random.nextInt() % limit) : 0;
    }

    /**
     * Splits the range at powers of four. Each band shifts the input right by an even count 2k so
     * the table index lands in 64..255, then shifts the looked-up value by k relative to the
     * 16384..65535 band, since sqrt(x*4^k) = 2^k*sqrt(x). Example: 100000 falls in 65536..262143,
     * the index is 100000>>10 = 97, and the result is table[97]<<1. A negative input returns -1.
     */
    public static final int sqrt(int value) {
        if (value >= 65536) {
            if (value < 16777216) {
                if (value >= 1048576) {
                    if (value >= 4194304) {
                        return sineTable[value >> 16] << 4;
                    } else {
                        return sineTable[value >> 14] << 3;
                    }
                } else if (value < 262144) {
                    return sineTable[value >> 10] << 1;
                } else {
                    return sineTable[value >> 12] << 2;
                }
            } else if (value < 268435456) {
                if (value < 67108864) {
                    return sineTable[value >> 18] << 5;
                } else {
                    return sineTable[value >> 20] << 6;
                }
            } else if (value < 1073741824) {
                return sineTable[value >> 22] << 7;
            } else {
                // Inputs of 2^30 and above only reach indexes 64..127.
                return sineTable[value >> 24] << 8;
            }
        } else if (value >= 256) {
            if (value < 4096) {
                if (value < 1024) {
                    return sineTable[value >> 2] >> 3;
                } else {
                    return sineTable[value >> 4] >> 2;
                }
            } else if (value >= 16384) {
                return sineTable[value >> 8];
            } else {
                return sineTable[value >> 6] >> 1;
            }
        } else {
            // Below 256 the input indexes the table directly, and the shift right by 4 matches the
            // band above.
            return value >= 0 ? sineTable[value] >> 4 : -1;
        }
    }

    /**
     * Takes degrees and returns a value whose peak is 256. It folds the angle into 0..90 while
     * tracking the sign: it negates negatives, reduces modulo 360, takes 180 off with a sign flip,
     * and reflects 91..180 down to 89..0. Example: -200 becomes 200 with the sign negative, then
     * 20 with the sign flipped back to positive, so it returns table[20], as sin(160) is positive.
     */
    public static final int sin(int angle) {
        boolean negative = false;
        if (angle < 0) {
            negative = true;
            angle = -angle;
        }

        // 360 itself is not reduced, but the next steps take it to 180 and then to 0.
        if (angle > 360) {
            angle %= 360;
        }

        if (angle > 180) {
            angle -= 180;
            negative = !negative;
        }

        if (angle > 90) {
            angle = 180 - angle;
        }

        // Angles 88 to 90 return 256 directly because the table covers only 0..87.
        short value = 256;
        if (angle < 88) {
            value = GameMath.sqrtTable[angle];
        }

        return !negative ? value : -value;
    }

    /**
     * Returns 0..256 steps around the circle.
     */
    public static final int atan2(int dy, int dx) {
        // Takes the magnitude of dx and uses 1 when dx is zero, which keeps both divisors below at
        // 1 or more.
        int scale = (dx >= 0 ? dx : -dx) == 0 ? 1 : (dx >= 0 ? dx : -dx);

        int ratio;
        int base;

        if (dy < 0) {
            ratio = 256 * (scale + dy) / (scale - dy);
            base = 24576;
        } else {
            ratio = 256 * (dy - scale) / (scale + dy);
            base = 8192;
        }

        // Shift binds looser than minus. Ratio runs -256..256, so with dy >= 0 this gives 64 at dy
        // 0, 32 at dy = |dx|, and tends to 0 as dy grows. With dy < 0 it gives 96 at dy = -|dx|
        // and tends to 128.
        int angle = base - (8192 * ratio >> 8) >> 8;

        // A negative dx mirrors the 0..128 half into 128..256.
        return dx >= 0 ? angle : 256 - angle;
    }

    /**
     * Scales the vector in place to a length of about 256 and leaves a zero vector as it is.
     * Example: (300,400) first becomes (192,256). The squared length term is then 256 +
     * (192*192>>8) = 400, so both parts are divided by invTable[144]+256 after being multiplied by
     * 256.
     */
    public static final void normalize(int[] vec) {
        int absX = Math.abs(vec[0]);
        int absY = Math.abs(vec[1]);

        if (vec[0] != 0 || vec[1] != 0) {
            int axis;
            int value;

            if (absX <= absY) {
                vec[0] = 256 * vec[0] / absY;
                vec[1] = vec[1] >= 0 ? 256 : -256;
                axis = 0;
                value = vec[0];
            } else {
                vec[1] = 256 * vec[1] / absX;
                vec[0] = vec[0] >= 0 ? 256 : -256;
                axis = 1;
                value = vec[1];
            }

            // value*vec[axis] is the minor component squared. With the major part at 256 this is
            // the squared length in 1/256 units, 256..512 since the minor part is at most 256 in
            // magnitude; the clamp keeps the table index in 0..256.
            int scale = 256 + (value * vec[axis] >> 8);
            if (scale < 256) {
                scale = 256;
            } else if (scale > 512) {
                scale = 512;
            }

            // A signed byte plus 256 gives a divisor of 128..383.
            int inv = invTable[scale - 256] + 256;

            vec[0] = 256 * vec[0] / inv;
            vec[1] = 256 * vec[1] / inv;
        }
    }

    /**
     * The stream holds a short count followed by that many bytes, stored unsigned, then a second
     * short count and that many signed bytes. Every Throwable, including one thrown while closing,
     * is swallowed, so on failure the tables may be null or only partly filled and callers see no
     * error.
     */
    public static final void loadTables() {
        DataInputStream sqrtIn = null;

        try {
            sqrtIn = GameCanvas.openStream("");
            sqrtTable = new short[sqrtIn.readShort()];
            for (int i = 0; i < sqrtTable.length; i++) {
                sqrtTable[i] = (short)(sqrtIn.readByte() & 255);
            }
            invTable = new byte[sqrtIn.readShort()];
            for (int i = 0; i < invTable.length; i++) {
                invTable[i] = sqrtIn.readByte();
            }
        } catch (Throwable ignored) {
            return;
        } finally {
            try {
                sqrtIn.close();
            } catch (Throwable ignored) {
                return;
            }
        }
    }

    /**
     * Checks min first, then max, so when min exceeds max the result is max.
     */
    public static final int clamp(int value, int min, int max) {
        if (value < min) {
            value = min;
        }

        if (value > max) {
            value = max;
        }

        return value;
    }

    /**
     * Floor of the base-2 logarithm, found by counting halvings: 10 gives 3. Any value of 1 or
     * less, negatives included, gives 0.
     */
    public static final int log2(int value) {
        int result;
        for (result = 0; value > 1; result++) {
            value >>= 1;
        }

        return result;
    }

    /**
     * Takes angles on the 256-step circle and returns the shorter signed turn from one to the
     * other. Example: from 250 to 5 the raw difference -245 exceeds 128, so 5 becomes 261 and the
     * result is 11.
     */
    public static final int angleDelta(int from, int to) {
        if (Math.abs(to - from) > 128) {
            if (to > from) {
                from += 256;
            } else {
                to += 256;
            }
        }

        return to - from;
    }

    public static final int sign(int value) {
        return value < 0 ? -1 : (value > 0 ? 1 : 0);
    }

    public static final int abs(int value) {
        return value < 0 ? -value : value;
    }

    /**
     * Treats the value as 16.16 fixed point. The long keeps the product from overflowing before
     * the shift, and the cast keeps only the low 32 bits.
     */
    public static final int square(int value) {
        long widened = value;
        return (int)(widened * widened >> 16);
    }

    /**
     * Same 16.16 scaling as square, applied to x²+y².
     */
    public static final int lengthSquared(int x, int y) {
        return (int)(((long)x * (long)x + (long)y * (long)y) >> 16);
    }

    /**
     * Unlike square there is no shift, so the raw sum is truncated to int.
     */
    public static final int dot(int[] lhs, int[] rhs) {
        return (int)((long)lhs[0] * (long)rhs[0] + (long)lhs[1] * (long)rhs[1]);
    }

    public static final void scale(int[] vec, int factor) {
        vec[0] *= factor;
        vec[1] *= factor;
    }

    /**
     * Integer division truncates toward zero; a divisor of 0 throws ArithmeticException.
     */
    public static final void divide(int[] vec, int divisor) {
        vec[0] /= divisor;
        vec[1] /= divisor;
    }

    public static final void subtract(int[] lhs, int[] rhs) {
        lhs[0] -= rhs[0];
        lhs[1] -= rhs[1];
    }

    public static final void add(int[] lhs, int[] rhs) {
        lhs[0] += rhs[0];
        lhs[1] += rhs[1];
    }

    public static final void copy(int[] dest, int[] source) {
        dest[0] = source[0];
        dest[1] = source[1];
    }

    /**
     * Shifting by 90 degrees reuses the same folding in sin.
     */
    public static final int cos(int angle) {
        return sin(angle + 90);
    }

    static {
        // Static initializers run in textual order, so this runs after the table block above.
        random = new Random();
    }
}
