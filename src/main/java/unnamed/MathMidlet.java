/*
 * Static integer math for a MIDlet, on two-element int vectors changed in place. atan and
 * angleDiff use 256 steps per circle, sin and cos take degrees, and sines and unit lengths are
 * scaled by 256. lookupTable is built in the static initializer, so sqrt works once the class
 * loads. sineTable and correctionTable are filled only by loadTables, which must run before sin,
 * cos or normalize. randomInt and nextRandom share one Random.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.midlet.MIDlet;

/**
 * Math helpers: fixed point, tables, vectors and random numbers.
 */

public abstract class MathMidlet extends MIDlet{
    
    // Tables
    public static short[] sineTable;
    private static final short[] lookupTable;
    /**
     * normalize reads indexes 0 to 256, so this needs at least 257 entries.
     */
    private static byte[] correctionTable;
    
    // Random generator
    public static Random random=new Random();
    
    // Calculate table values from a string
	static{
		
		// Square roots
		String buf="";
		
		// Calculate length and resize
		short[] table=new short[buf.charAt(0)];
		
		// Fill table
		int pos=1;
		// Character 0 holds the entry count, so entry i comes from character i+1.
		for(int i=0;i<table.length;i++){
			table[i]=(short)buf.charAt(pos);
			pos++;
		}
		
		// Set table to final
		lookupTable=table;
		
	}
	
	public static final void scale(int[] vec,int scale){
		vec[0]*=scale;
		vec[1]*=scale;
	}
	
	/**
	 * Division truncates toward zero, so (-3,5) scaled down by 2 becomes (-1,2).
	 */
	public static final void scaleDown(int[] vec,int scale){
		vec[0]/=scale;
		vec[1]/=scale;
	}
	
	public static final void subtract(int[] vec1,int[] vec2){
		vec1[0]-=vec2[0];
		vec1[1]-=vec2[1];
	}
	
	public static final void add(int[] vec1,int[] vec2){
		vec1[0]+=vec2[0];
		vec1[1]+=vec2[1];
	}
	
	public static final void copy(int[] vec1,int[] vec2){
		vec1[0]=vec2[0];
		vec1[1]=vec2[1];
	}
	
	// Table based square root, returns -1 for negative input
	public static final int sqrt(int number){
		// Each branch shifts the input right by 2k bits to keep the index in range, then rescales
		// the entry by k bits. For example 0x50000 reads entry 0x50 shifted left by 2, and inputs
		// under 256 read entry n shifted right by 4.
		if(number>=0x10000){
			if(number<0x1000000){
				if(number<0x100000){
					if(number<0x40000)return((int)lookupTable[number>>10])<<1;
					return((int)lookupTable[number>>12])<<2;
				}
				if(number<0x400000)return((int)lookupTable[number>>14])<<3;
				return((int)lookupTable[number>>16])<<4;
			}
			if(number<0x10000000){
				if(number<0x4000000)return((int)lookupTable[number>>18])<<5;
				return((int)lookupTable[number>>20])<<6;
			}
			if(number<0x40000000)return((int)lookupTable[number>>22])<<7;
			return((int)lookupTable[number>>24])<<8;
		}
		if(number>=0x100){
			if(number<0x1000){
				if(number>=0x400)return((int)lookupTable[number>>4])>>2;
				return((int)lookupTable[number>>2])>>3;
			}
			if(number>=0x4000)return (int)lookupTable[number>>8];
			return((int)lookupTable[number>>6])>>1;
		}
		if(number>=0)return((int)lookupTable[number])>>4;
		return -1;
	}
	
	
	/**
	 * Pulls out the sign, folds the angle into 0 to 90, and returns 256 for 88 and above without
	 * reading sineTable. For example -200 becomes 200, then 20 with the sign flipped back, giving
	 * sineTable[20].
	 */
	public final static int sin(int degree){
	    boolean isNeg=false; // Whether to negate the sine later or not
	    if(degree<0){
	    	isNeg=true;
	    	degree=-degree;
	    }
	    // Exactly 360 is not reduced here but still folds to 0 in the next two steps.
	    if(degree>360)degree%=360;
	    if(degree>180){
	    	degree-=180;
	    	isNeg=!isNeg;
	    }
	    if(degree>90)degree=180-degree;
	    int sin=256;
	    if(degree<0x58)sin=(int)sineTable[degree];
	    if(isNeg)sin=-sin;
	    return sin;
	}
	
	/**
	 * Interpolates linearly on r, the ratio (x-|y|)/(x+|y|) times 256, which runs from -256 to
	 * 256. For x=y=10, r is 0 and the result is 32, an eighth of a circle; (0,5) gives 64.
	 */
	public static final int atan(int x,int y){
		 int den=Math.abs(y);
		 if(den==0)den=1;
		 int angle;
		 int r;
		 if(x>=0){
			 angle=0x2000;
			 r=((x-den)<<0x8)/(den+x);
		 }else{
			 angle=0x6000;
			 r=((x+den)<<0x8)/(den-x);
		 }
		 angle-=(0x2000*r>>0x8);
		 angle=angle>>0x8;
		 // Mirrors into the lower half, so (0,-5) gives 192.
		 if(y<0){
			 angle=0x100-angle;
		 }
		 return angle;

	 }
	
	/**
	 * Sets the longer component to ±256 and scales the other to match, then divides both by a
	 * diagonal correction. Equal |x| and |y| take the y branch.
	 */
	public static final void normalize(int[] vec){
		
		// Find the longest side
		int sidex=Math.abs(vec[0]);
		int sidey=Math.abs(vec[1]);
		int side;
		
		// Check for 0,0
		if(vec[0]==0&&vec[1]==0)return;
		
		// If x is longest
		if(sidex>sidey){
			
			// Calculate x
			vec[1]=(0x100*vec[1])/sidex;
			if(vec[0]<0)vec[0]=-0x100;
			else vec[0]=0x100;
			side=vec[1];
			
		// If y is longest
		}else{
			
			// Calculate y
			vec[0]=(0x100*vec[0])/sidey;
			if(vec[1]<0)vec[1]=-0x100;
			else vec[1]=0x100;
			side=vec[0];
			
		}
		
		// Correct for normalization
		int arrayindex=side*side;
		arrayindex=arrayindex>>0x8;
		arrayindex+=0x100;
		
		// Clamp to the table range
		if(arrayindex<0x100)arrayindex=0x100;
		if(arrayindex>0x200)arrayindex=0x200;
		// A byte is at least -128, so correction is at least 128 and never zero.
		int correction=0x100+correctionTable[arrayindex-0x100];
		
		// Normalize
		vec[0]=(0x100*vec[0])/correction;
		vec[1]=(0x100*vec[1])/correction;
		
	}
	
	/**
	 * Reads a short count and that many unsigned bytes into sineTable, then a count and signed
	 * bytes into correctionTable. On failure it closes the stream and returns silently, which can
	 * leave either table null or partly filled.
	 */
	public static final void loadTables(){
		
		DataInputStream is=null;
		try{
			
			// Open input stream
			is=Display2.openStream("");
			
			// Get sine length
			short size=is.readShort();
			sineTable=new short[size];
			
			// Load values into sine table
			for(int i=0;i<size;i++){
				sineTable[i]=(short)(is.readByte()&0xFF);
			}
			
			// Get correction table length
			size=is.readShort();
			correctionTable=new byte[size];
			
			// Load values to correction table
			for(int i=0;i<size;i++){
				correctionTable[i]=(byte)is.readByte();
			}
			
		}catch(Throwable t){
			try{
				is.close();
			}catch(Throwable t2){}
			return;
		}
		
		// Close input stream
		try{
			is.close();
		}catch(Throwable t){}
		
	}
	
	public static final int clamp(int in,int min,int max){
		if(in<min)in=min;
		if(in>max)in=max;
		return in;
	}
	
	/**
	 * Lifts the smaller angle a full turn when the two are over half a turn apart, giving the
	 * shorter signed step. For 250 and 10, ang2 becomes 266 and the result is 16.
	 */
	public static final int angleDiff(int ang1,int ang2){
        
		int diff;
        
        if(Math.abs(ang2-ang1)>0x80){
            if(ang2>ang1){
            	ang1+=0x100;
            }else{
            	ang2+=0x100;
            }
        }
        
        diff=ang2-ang1;
        return diff;
        
	}
	
	/**
	 * Counts shifts for the floor of log2; inputs of 1 or less give 0, and 40 gives 5.
	 */
	public static final int log2(int in){
		int result=0;
		while(in>1){
			in=in>>1;
			result++;
		}
		return result;
	}
	
	public static final int randomInt(int max){
		// The remainder lies strictly between -max and max, so its absolute value is 0 to max-1.
		if(max>1){return Math.abs(random.nextInt()%max);}else{return 0;}
	}
	
	public static final int sign(int in){
		if(in<0){return-1;}
		if(in>0){return 1;}
		return 0;
	}
	
	public static final int abs(int in){
		if(in<0){return -in;}
		return in;
	}
	
	/**
	 * Squares a 16.16 value in a long before shifting, so 0x20000 gives 0x40000.
	 */
	public static final int square(int in){
		long temp=in;
		temp*=temp;
		temp=temp>>16;
		return (int)temp;
	}
	
	public static final int lengthSquared(int x,int y){
		long temp1=x,temp2=y;
		temp1*=temp1;
		temp2*=temp2;
		temp1+=temp2;
		temp1=temp1>>16;
		return (int)temp1;
	}
	
	/**
	 * Not shifted like lengthSquared, so the result keeps the product of the inputs' scales.
	 */
	public static final int dot(int[] vec1,int[] vec2){
		long temp1=vec1[0],temp2=vec1[1];
		temp1*=vec2[0];
		temp2*=vec2[1];
		temp1+=temp2;
		return (int)temp1;
	}
	
	public static final int nextRandom(){
		return random.nextInt();
	}
	
	/**
	 * cos(0) reads sin(90), which is 256 because 90 is not below 88.
	 */
	public static final int cos(int degree){
		return sin(degree+90);
	}
    
}
