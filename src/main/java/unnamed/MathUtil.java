package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

public abstract class MathUtil extends MIDlet {	
	// Reciprocal lookup table used by normalize
	private static byte[] reciprocalTable;
	public static Random random = new Random();
	public static short[] sineTable;
	
	public static final int cos(int angle)
	{
		return sin(angle + 90);
	}
	
	public static final int nextRandom()
	{
		return random.nextInt();
	}
	
	/**
	 * Sets this vector to the supplied vector
	 */
	public static final void copyVector(int v[], int w[])
	{
		v[0] = w[0];
		v[1] = w[1];
	}

	/**
	 * Adds supplied vector to this vector
	 */
	public final static void addVector(int v[], int w[])
	{
		v[0] += w[0];
		v[1] += w[1];
	}

	/**
	 * Subtracts supplied vector to this vector
	 */
	public final static void subtractVector(int v[], int w[])
	{
		v[0] -= w[0];
		v[1] -= w[1];
	}

	/**
	 * Divides this vector by supplied value
	 */
	public final static void divideVector(int v[], int n)
	{
		v[0] /= n;
		v[1] /= n;
	}

	/**
	 * Scales this vector by supplied value
	 */
	public final static void scaleVector(int v[], int n)
	{
		v[0] *= n;
		v[1] *= n;
	}

	/**
	 * Returns the dot product with the supplied vector
	 */
	public final static int dotProduct(int v[], int w[])
	{
		return (v[0] * w[0] + v[1] * w[1]);
	}

	/**
	 * Returns the square of the vector's length
	 */
	public final static int lengthSquared(int a, int b)
	{
		long aSqr = a;
		long bSqr = b;
		return (int)((aSqr * aSqr + bSqr * bSqr) >> 16);
	}
	
	/**
	 * Returns the result of squaring the parameter
	 */
	public final static int squareFixed(int a)
	{
		long aSqr = a;
		return (int)((aSqr * aSqr) >> 16);
	}
	
	public final static int abs(int i)
	{
		if (i >= 0)
		{
			return i;
		}
		
		return -i;
	}
	
	public final static int signum(int x) {
		if (x < 0) {
			return -1;
		} else {
			if (x > 0) {
				return 1;
			}
		}
		return 0;
	}
	
	public final static int randomBelow(int value)
	{
		if (value > 1)
		{
			return Math.abs(random.nextInt() % value);
		}
		
		return 0;
	}
	
	/**
	 * Counts down log2 of supplied value
	 */
	public final static int log2(int value)
	{
		int result = 0;
		
		while (value > 1)
		{
			value >>= 1;
			result++;
		}
		
		return result;
	}
	
	/**
	 * Finds the shortest angle between two angles
	 */
	public final static int angleDiff(int a1, int a2)
	{
		if (Math.abs(a2 - a1) > 128)
		{
			if (a2 > a1)
			{
				a1 += 256;
			} else {
				a2 += 256;
			}
		}
		
		return (a2 - a1);
	}
	
	/**
	 * Normalize the supplied vector
	 */
	public final static void normalize(int v[])
	{
		int xt = abs(v[0]);
		int yt = abs(v[1]);
		
		// Avoid divide-by-zero error
		if (v[0] == 0 && v[1] == 0)
		{
			return;
		}
		
		int major, minor;
		
		// Convert the longest axis to 256
		if (xt > yt)
		{
			major = 0;
			minor = 1;
		} else {
			major = 1;
			minor = 0;
		}
		
		v[minor] = (v[minor] * 256) / abs(v[major]);
		v[major] = (v[major] >= 0) ? 256 : -256;
		
		// Get range
		int d = (256 + ((v[minor] * v[minor]) >> 8));
		if (d < 256)
		{
			d = 256;
		}
		else if (d > 512)
		{
			d = 512;
		}
		
		d = 256 + reciprocalTable[d - 256];
		v[minor] = (v[minor] * 256) / d;
		v[major] = (v[major] * 256) / d;
	}
	
	/**
	 * Load sine and reciprocal tables
	 */
	public static final void loadTables()
	{
		DataInputStream stream = null;
		
		try {
			stream = GameCanvas.openResource("");
			
			short sineLength = stream.readShort();
			sineTable = new short[sineLength];
			
			for (int i = 0; i < sineLength; i++)
			{
				sineTable[i] = (short) (stream.readByte() & 0xFF);
			}
			
			short reciprocalLength = stream.readShort();
			reciprocalTable = new byte[reciprocalLength];
			
			for (int i = 0; i < reciprocalLength; i++)
			{
				reciprocalTable[i] = stream.readByte();
			}
		} catch (Throwable e)
		{
			return;
		} finally {
			try {
				stream.close();
			} catch (Throwable e) {
				return;
			}
		}
	}
	
	// Square-root lookup table, unpacked from a length-prefixed string
	private static final short[] sqrtTable;
	
	static
	{
		char length = ""
				.charAt(0);
		short[] table = new short[length];
		int pos = 0 + 1;
		for (int i = 0; i < length; i++)
		{
			table[i] = (short) ""
					.charAt(pos);
			pos++;
		}
		sqrtTable = table;
	}
	
	/**
	 * Returns square root of a number
	 */
	public final static int sqrt(int q)
	{
		if (q >= 0x00010000)
		{
			if (q < 0x01000000)
			{
				if (q >= 0x00100000)
				{
					if (q >= 0x00400000)
					{
						return (int) sqrtTable[q >> 16] << 4;
					}
					
					return (int) sqrtTable[q >> 14] << 3;
				} else {
					if (q < 0x00040000)
					{
						return (int) sqrtTable[q >> 10] << 1;
					}
					return (int) sqrtTable[q >> 12] << 2;
				}
			} else {
				if (q >= 0x10000000)
				{
					if (q < 0x40000000)
					{
						return (int) sqrtTable[q >> 22] << 7;
					}
					return (int) sqrtTable[q >> 24] << 8;
				} else {
					if (q < 0x04000000)
					{
						return (int) sqrtTable[q >> 18] << 5;
					}
					return (int) sqrtTable[q >> 20] << 6;
				}
			}
		
		} else {
			if (q >= 0x100)
			{
				if (q >= 0x1000)
				{
					if (q < 0x4000)
					{
						return (int) sqrtTable[q >> 6] >> 1;
					}
					return (int) sqrtTable[q >> 8];
				} else {
					if (q >= 0x400)
					{
						return (int) sqrtTable[q >> 4] >> 2;
					}
					return (int) sqrtTable[q >> 2] >> 3;
				}
			} else {
				if (q >= 0x0000)
				{
					return (int) sqrtTable[q] >> 4;
				}
				return -1;
			}
		}
	}

	/**
	 * Returns a fixed-point sine value of an angle
	 */
	public final static int sin(int angle)
	{
		boolean negative = false;
		
		if (angle < 0)
		{
			angle = -angle;
			negative = true;
		}
		
		if (angle > 360)
		{
			angle %= 360;
		}
		
		if (angle > 180)
		{
			angle -= 180;
			negative = !negative;
		}
		
		if (angle > 90)
		{
			angle = 180 - angle;
		}
		
		int sine = 256;
		
		if (angle < 88)
		{
			sine = sineTable[angle];
		}
		
		if (negative)
		{
			return -sine;
		}
		
		return sine;
	}
	
	/**
	 * Finds the arctangent of an x and y
	 */
	public final static int atan2(int x, int y)
	{
		if (y == 0)
		{
			y = 1;
		}
		
		int yabs = y;
		
		int angle;
		if (y < 0)
		{
			yabs = -yabs;
		}
		if (x >= 0)
		{
			angle = 0x2000;
			angle -= ((((x - yabs) << 8) / (x + yabs)) * 0x2000) >> 8;
		} else {
			angle = 0x6000;
			angle -= ((((x + yabs) << 8) / (yabs - x)) * 0x2000) >> 8;
		}
		angle >>= 8;
		if (y < 0)
		{
			angle = 256 - angle;
		}
		return angle;
	}
}
