/*
 * Static integer math helpers for subclasses: fixed-point squares with 16 fractional bits, a
 * table-driven square root, sine and cosine in degrees scaled by 256, directions on a 256-step
 * circle, and in-place operations on two-element int vectors. shortTable is built at class load,
 * but sine and normalize need sineTable and byteTable, which exist only after loadTables has run.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

/**
 * Basic MIDlet class. Stores some common math routines.
 */
public abstract class BaseMidlet extends MIDlet {

	/**
	 * used for generating random numbers
	 */
	
	public static Random random = new Random();
	
	private static final short[] shortTable;
	
	// Entry i holds floor(16 * sqrt(i)).
	static {
	    shortTable = new short[256];
	    for (int i = 0; i < shortTable.length; i++) {
	        shortTable[i] = (short) Math.sqrt(i << 8);
	    }
	}
	
	/**
	 * Set by loadTables to round(16*sqrt(256+i)) - 256, so 256 plus entry p-256 gives about
	 * 256*sqrt(p/256) for p in 256..512.
	 */
	private static byte[] byteTable;

	/**
	 * sineTable[] contains scaled sine values
	 */
	public static short[] sineTable;
	
	/**
	 * The long products keep squares of 16.16 values from overflowing before the shift back to 16
	 * fractional bits.
	 */
	public static final int distSq(int x, int y) {
		return (int)(((long)x * x + (long)y * y) >> 16);
	}
	
	public static final int square(int x) {
		return (int)((long)x * x >> 16);
	}
	
	public static final int clamp(int x, int min, int max) {
		if (x < min) x = min;
		if (x > max) x = max;
		return x;
	}
	
	public static final int random() {
		return random.nextInt();
	}
	
	public static final int sign(int n) {
		return n >= 0 ? (n > 0 ? 1 : 0) : -1;
	}
	
	public static final int abs(int n) {
		return n >= 0 ? n : -n;
	}
	
	/**
	 * Approximate integer square root, or -1 for negative n: each branch shifts n by an even count
	 * so the table index lies in 64..255 (0..255 below 256), then shifts the entry, which is 16
	 * times a root, back. For n=0x1000 the index is 64, the entry 128, and the result 64.
	 */
	public static final int lookupScaled(int n) {
		if (n < 0x10000) {
			if (n >= 0x100) {
				if (n >= 0x1000) {
					// n is between 0x1000 and 0x10000
					if (n >= 0x4000) {
						return shortTable[n >> 8];
					} 
					else {
						return shortTable[n >> 6] >> 1;
					}
				} 
				else {
					// n is between 0x100 and 0x1000
					if (n < 0x400) {
						return shortTable[n >> 2] >> 3;
					} 
					else {
						return shortTable[n >> 4] >> 2;
					}
				}
			} 
			else {
				// n is between 0(+) and 0x100
				if (n >= 0x0) {
					return shortTable[n] >> 4;
				} 
				else {
					return -1;
				}
			}
		}
		else {
			if (n >= 0x1000000) {
				if (n < 0x10000000) {
					if (n < 0x4000000) {
						return shortTable[n >> 18] << 5;
					} 
					else {
						return shortTable[n >> 20] << 6;
					}
				} 
				else {
					if (n < 0x40000000) {
						return shortTable[n >> 22] << 7;
					} 
					else {
						return shortTable[n >> 24] << 8;
					}
				}
			}
			else {
				if (n < 0x100000) {
					if (n >= 0x40000) {
						return shortTable[n >> 12] << 2;
					} 
					else {
						return shortTable[n >> 10] << 1;
					}
				} 
				else {
					if (n >= 0x400000) {
						return shortTable[n >> 16] << 4;
					} 
					else {
						return shortTable[n >> 14] << 3;
					}
				}
			}
		}
	}

	public static final int dot(int[] v1, int[] v2) {
		return (int)((long)v1[0] * v2[0] + (long)v1[1] * v2[1]);
	}
	
	/**
	 * Approximate direction of (dx, dy) on a 256-step circle: a ratio in -256..256 is mapped
	 * linearly onto a quarter turn around base 32, or 96 for negative dx; a dy of zero counts as 1
	 * to keep the divisors nonzero. +x gives 0, dx=dy=1 gives 32, +y gives 64, -x gives 128.
	 */
	public static final int angleRatio(int dx, int dy) {
		int res;
		int baseAngle;
		int absDy = dy < 0 ? -dy : dy;
		if (absDy == 0)
			absDy = 1;
		if (dx < 0) {
			baseAngle = 24576;
			res = (((256 * (absDy + dx)) / (absDy - dx)));
		} 
		else {
			baseAngle = 8192;
			res = (((256 * (dx - absDy)) / (dx + absDy)));
		}
		res = baseAngle - (8192 * res) / 256;
		res >>= 8;
		// Negative dy mirrors the angle into the lower half, so results run from 0 to 256.
		if (dy < 0) {
			res = 256 - res;
		}
		return res;
	}

	/**
	 * Scales v in place to a length of about 256; (0, 0) stays unchanged. The major axis becomes
	 * ±256, the minor r*256, and byteTable turns p=256*(1+r*r) into the divisor 256*sqrt(1+r*r).
	 * For (3, 4): minor 192, p 400, divisor 320, result (153, 204).
	 */
	public static final void normalize(int[] v) {
		int dy, dx;
		int p;
		dx = Math.abs(v[0]);
		dy = Math.abs(v[1]);
		if (v[0] != 0 || v[1] != 0) {
			int minorAxis;
			if (dx > dy) {
				v[1] = (v[1] << 8) / dx;
				v[0] = v[0] >= 0 ? 256 : -256;
				minorAxis = 1;
				p = v[1];
			} 
			else {
				v[0] = (v[0] << 8) / dy;
				v[1] = v[1] < 0 ? -256 : 256;
				minorAxis = 0;
				p = v[0];
			}
			p = 256 + ((p * v[minorAxis]) >> 8);
			p = (p < 256 ? 256 : (p > 512 ? 512 : p));
			p = 256 + byteTable[p - 256];
			v[0] = 256 * v[0] / p;
			v[1] = 256 * v[1] / p;
		}
	}
	
	public static final void scale(int[] v, int n) {
		v[0] *= n;
		v[1] *= n;
	}
	
	public static final void divide(int[] v, int n) {
		v[0] /= n;
		v[1] /= n;
	}

	public static final void subtract(int[] v1, int[] v2) {
		v1[0] -= v2[0];
		v1[1] -= v2[1];
	}
	
	public static final void add(int[] v1, int[] v2) {
		v1[0] += v2[0];
		v1[1] += v2[1];
	}
	
	public static final void copy(int[] v1, int[] v2) {
		v1[0] = v2[0];
		v1[1] = v2[1];
	}
	
	/**
	 * return the signed difference b - a of two angles on a circle of 256 steps
	 */
	
	public static final int angleDiff(int a, int b) {
		// Shifting the smaller angle by a full turn picks the shorter way round: a=250, b=10 gives
		// 16.
		if (Math.abs(b - a) > 128) if (b > a) a += 256; else b += 256;
		return b - a;
	}

	/**
	 * return a random number from the interval [0...n)
	 */
	public static final int randomBelow(int n) {
		return n > 1 ? Math.abs(random.nextInt() % n) : 0;
	}
	
	/**
	 * return the sine of an integer angle. If the angle is out of bounds, 
	 * the necessary adjustments are made.
	 */
	
	public static final int sine(int n) {
		short value;
		boolean negate =  false;
		if (n < 0) {
			n = -n;
			negate = true;
		}
		// n is now in 0..360, then folded into 0..90 with the sign held in negate; 88 to 90 count
		// as 256.
		if (n > 360) n %= 360;
		if (n > 180) {
			n -= 180;
			negate = !negate;
		}
		if (n > 90) {
			n = 180 - n;
		}
		if (n < 88) 
			value = sineTable[n];
		else 
			value = 256;
		return negate ? -value : value;
	}
	
	public static final int cosine(int n) {
		return sine(n + 90);
	}
	

	public static final int log2(int n) {
		int count = 0;
		while (n > 1) {
			n >>= 1;
			++count;
		}
		return count;
	}
	
	/**
	 * Resource data is read with errors ignored, but both tables are then always rebuilt:
	 * sineTable as round(256*sin i°) capped at 255 for 0..89 degrees, byteTable as the 257
	 * square-root corrections used by normalize.
	 */
	public static final void loadTables() {
		DataInputStream in = null;
		try {
			in = Game.openResource("");
			int size = in.readShort();
			sineTable = new short[size];
			for (int i = 0; i < size; ++i) {
				sineTable[i] = (short)(in.readByte() & 0xFF);
			}
			size = in.readShort();
			byteTable = new byte[size];
			for (int i = 0; i < size; ++i) {
				byteTable[i] = in.readByte();
			}
		}
		catch (Throwable t) { }
		finally {
			try {
				in.close();
			} catch(Throwable t) { }
		}
		sineTable = new short[90];
		for (int i = 0; i < sineTable.length; ++i) {
			sineTable[i] = (short)Math.min(255, (int)(256 * Math.sin(Math.toRadians(i)) + 0.5));
		}
		byteTable = new byte[257];
		for (int i = 0; i < byteTable.length; ++i) {
			byteTable[i] = (byte)((int)(Math.sqrt((256 + i) << 8) + 0.5) - 256);
		}
	}

}
