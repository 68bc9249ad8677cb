/*
 * Integer math helpers that the MIDlet builds on: sine and cosine in degrees from a 90-entry
 * table, an atan2 and angle difference with 256 units per turn, table-driven square roots, and 2D
 * vector operations on two-element int arrays. The static initializer builds the square-root table
 * and the random generator. sinTable and normTable stay null until loadTables runs, so loadTables
 * must be called before sin, cos or normalize. The vector helpers change their first argument in
 * place.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public abstract class FixedMath extends MIDlet {
	public static Random random;

	static {
		// Entry i holds sqrt(i*256), which is 16*sqrt(i) truncated, so sqrt can rescale by shifts;
		// entry 100 is 160.
		short[] table = new short[256];
		for (int i = 0; i < table.length; i++)
			table[i] = (short) Math.sqrt(i << 8);
		sqrtTable = table;
		random = new Random();
	}

	public FixedMath() {
	}

	public static short[] sinTable;
	private static final short[] sqrtTable;
	private static byte[] normTable;

	public static final int cos(int i) {
		return sin(i + 90);
	}

	public static final int nextRandom() {
		return random.nextInt();
	}

	public static final void copy(int[] dst, int[] src) {
		dst[0] = src[0];
		dst[1] = src[1];
	}

	public static final void add(int[] v, int[] other) {
		v[0] += other[0];
		v[1] += other[1];
	}

	public static final void subtract(int[] v, int[] other) {
		v[0] -= other[0];
		v[1] -= other[1];
	}

	public static final void divide(int[] v, int i) {
		v[0] /= i;
		v[1] /= i;
	}

	public static final void scale(int[] v, int i) {
		v[0] *= i;
		v[1] *= i;
	}

	/**
	 * Plain integer dot product with no fixed-point shift; the long sum is truncated to int.
	 */
	public static final int dot(int[] v, int[] other) {
		long x = (long) v[0];
		long y = (long) v[1];
		return (int) (x * other[0] + y * other[1]);
	}

	/**
	 * 16.16 fixed-point square: 2.0 (131072) gives 262144, which is 4.0.
	 */
	public static final int square(int i) {
		long v = (long) i;
		return (int) (v * v >> 16);
	}

	public static final int lengthSquared(int x, int y) {
		long lx = (long) x;
		long ly = (long) y;
		return (int) (lx * lx + ly * ly >> 16);
	}

	public static final int clamp(int n, int min, int max) {
		if (n < min)
			n = min;
		if (n > max)
			n = max;
		return n;
	}

	public static final int abs(int i) {
		return i >= 0 ? i : -i;
	}

	/**
	 * Returns 0..max-1 by taking the absolute remainder; any max of 1 or less gives 0.
	 */
	public static final int randomInt(int max) {
		if (max > 1)
			return Math.abs(random.nextInt() % max);
		return 0;
	}

	public static final int sign(int i) {
		if (i >= 0)
			if (i > 0)
				return 1;
			else
				return 0;
		return -1;
	}

	/**
	 * Each range of i picks a shift that brings i into the table's 0..255 index, and the result is
	 * rescaled by the matching shift. For example i=1000 uses table[250]=252, and 252>>3 gives 31.
	 * Negative input gives -1.
	 */
	public static final int sqrt(int i) {
		if (i < 65536) {
			if (i >= 256) {
				if (i < 4096) {
					if (i < 1024)
						return sqrtTable[i >> 2] >> 3;
					return sqrtTable[i >> 4] >> 2;
				}
				if (i < 16384)
					return sqrtTable[i >> 6] >> 1;
				return sqrtTable[i >> 8];
			}
			if (i >= 0)
				return sqrtTable[i] >> 4;
			return -1;
		}
		if (i >= 16777216) {
			if (i < 268435456) {
				if (i >= 67108864)
					return sqrtTable[i >> 20] << 6;
				return sqrtTable[i >> 18] << 5;
			}
			if (i >= 1073741824)
				return sqrtTable[i >> 24] << 8;
			return sqrtTable[i >> 22] << 7;
		}
		if (i < 1048576) {
			if (i >= 262144)
				return sqrtTable[i >> 12] << 2;
			return sqrtTable[i >> 10] << 1;
		}
		if (i < 4194304)
			return sqrtTable[i >> 14] << 3;
		return sqrtTable[i >> 16] << 4;
	}

	/**
	 * Signed shortest difference on a 256-unit circle: from=250, to=10 gives a raw -240, so to
	 * becomes 266 and the result is 16.
	 */
	public static final int angleDiff(int from, int to) {
		if (Math.abs((to - from)) > 128)
			if (to > from)
				from += 256;
			else
				to += 256;
		return to - from;
	}

	/**
	 * Floor of log base 2; 0 for any value up to 1.
	 */
	public static final int log2(int i) {
		int count;
		for (count = 0; i > 1; count++)
			i >>= 1;
		return count;
	}

	/**
	 * Reads a sine table (short count, then unsigned bytes) and a norm table (short count, then
	 * signed bytes) from a resource and ignores any error, then fills both tables by computation.
	 */
	public static final void loadTables() {
		try {
			DataInputStream is = Game.openResource("");
			try {
				short sinLen = is.readShort();
				sinTable = new short[sinLen];
				for (int n = 0; n < sinLen; n++) {
					short value = (short) (is.readByte() & 0xff);
					sinTable[n] = value;
				}
				short length = is.readShort();
				normTable = new byte[length];
				for (int n = 0; n < length; n++) {
					byte value = is.readByte();
					normTable[n] = value;
				}
			} finally {
				is.close();
			}
		} catch (Throwable e) {
		}
		sinTable = new short[90];
		for (int n = 0; n < sinTable.length; n++)
			sinTable[n] = (short) Math.min(255, (int) (256 * Math.sin(Math.toRadians(n)) + 0.5));
		normTable = new byte[257];
		for (int n = 0; n < normTable.length; n++)
			normTable[n] = (byte) ((int) (Math.sqrt((256 + n) << 8) + 0.5) - 256);
	}

	/**
	 * Scales v in place to a length of about 256 (an 8.8 unit vector) while keeping its direction;
	 * a zero vector is left unchanged.
	 */
	public static final void normalize(int[] v) {

		int absX = Math.abs(v[0]);
		int absY = Math.abs(v[1]);
		if (v[0] == 0 && v[1] == 0)
			return;
		// The larger component becomes ±256 and the smaller is scaled in proportion; absX is then
		// reused as the index of the smaller component, and absY holds its value.
		if (absX > absY) {
			v[1] = 256 * v[1] / absX;
			v[0] = (v[0] >= 0) ? 256 : -256;
			absY = v[1];
			absX = 1;
		} else {
			v[0] = 256 * v[0] / absY;
			v[1] = (v[1] >= 0) ? 256 : -256;
			absY = v[0];
			absX = 0;
		}
		// index-256 is the minor component squared over 256, in 0..256, so 256+normTable gives
		// 256*sqrt(1+(minor/256)^2). For (300,400): minor 192, index 144, len 320, result
		// (153,204).
		int index = 256 + (v[absX] * absY >> 8);
		if (index < 256)
			index = 256;
		if (index > 512)
			index = 512;
		index -= 256;
		int len = 256 + normTable[index];
		v[0] = 256 * v[0] / len;
		v[1] = 256 * v[1] / len;
	}

	/**
	 * Angle of (x,y) with 256 units per turn, 0 along +y and 64 along +x. ratio is an 8.8 value in
	 * -256..256 that interpolates between the base angles, and a negative x mirrors the result. A
	 * zero x counts as 1 to avoid dividing by zero. Example: x=1, y=0 gives ratio -256 and angle
	 * (8192+8192)>>8 = 64.
	 */
	public static final int atan2(int y, int x) {

		int absX = (x >= 0) ? x : -x;
		if (absX == 0)
			absX = 1;
		int baseAngle;
		int ratio;
		if (y < 0) {
			ratio = (y + absX << 8) / (absX - y);
			baseAngle = 24576;
		} else {
			baseAngle = 8192;
			ratio = (y - absX << 8) / (y + absX);
		}
		int angle = baseAngle - (8192 * ratio >> 8) >> 8;
		if (x < 0)
			return 256 - angle;
		return angle;
	}

	/**
	 * Folds the sign, reduces modulo 360, maps 181..360 onto the negative half and 91..180 by
	 * symmetry onto 0..90. Angles 88..90 return 256 without a table lookup. sin(-30) gives -128
	 * and sin(270) gives -256.
	 */
	public static final int sin(int angle) {
		int negate = 0;

		if (angle < 0) {
			angle = -angle;
			negate = 1;
		}
		if (angle > 360) {
			angle = angle % 360;
		}
		if (angle > 180) {
			angle -= 180;
			negate = (negate == 0) ? 1 : 0;
		}
		if (angle > 90) {
			angle = 180 - angle;
		}
		short value = 256;
		if (angle < 88) {
			value = sinTable[angle];
		}

		return (negate != 0) ? -value : value;
	}
}
