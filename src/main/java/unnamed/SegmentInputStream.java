/*
 * Gives resources packed in a table two ways: directly by their normalized name, or as a byte
 * range of a larger container resource, read as an image or as a stream. Both static lookups clean
 * up the name first, then search the table for an entry bounded by zero characters, and read the
 * character after the name as an id. A SegmentInputStream exposes one such range by skipping to
 * its offset and then counting bytes up to a fixed limit.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SegmentInputStream extends InputStream
{
	/**
	 * Bytes handed out so far; read stops once this reaches limit.
	 */
	private int position;
	private int limit;
	private InputStream source;
	
	@Override
	public int available()
	{
		// Reports what is left in the segment, not what the source holds.
		return limit - position;
	}
	
	@Override
	public void close() throws IOException
	{
		source.close();
	}

	@Override
	public int read() throws IOException
	{
		if(position < limit)
		{
			++position;
			return source.read();
		}
		return -1;
	}

	public SegmentInputStream(InputStream source, int skip, int limit) throws IOException
	{
		this.limit = limit;
		this.source = source;
		// skip may move fewer bytes than asked, so it repeats until the whole offset has been
		// passed.
		for(;skip > 0;)
		{
			int skipped = (int)source.skip(skip);
			skip -= skipped; 
		}
	}
	

	public static Image loadImage(String resName)
	{
		try
		{
			if(resName.length() != 0)
			{
				if(resName.charAt(0) != '/')
				{
					resName = "".concat(resName);
				}
				resName = resName.replace('\\', '/');
				while(true)
				{
					int idx = resName.indexOf("");
					if (idx == -1)
					{
						break;
					}
					// Cuts two characters out at each match until none are left.
					resName = resName.substring(0, idx).concat(resName.substring(idx + 2));
				}
				while(true)
				{
					int idx = resName.indexOf("");
					if (idx == -1)
					{
						break;
					}
					// A match at the start has nothing before it to trim, so the name is rejected.
					if(idx == 0)
					{
						throw new IOException();
					}
					String pref = resName.substring(0, idx);
					pref = pref.substring(0, pref.lastIndexOf('/'));
					// Keeps the text up to the last '/' before the match, then resumes three
					// characters after the match.
					resName = pref.concat(resName.substring(idx + 3));
				}
			}
			
			// look the normalized name up in the packed resource table
			int rnLen = resName.length();
			// The search starts at index 1, so the character at i - 1 always exists.
			for(int i = 0;;)
			{
				i = "".indexOf(resName, i + 1);
				if(i == -1)
				{
					throw new IOException();
				}
				if("".charAt(i -1) != 0)
				{
					continue;
				}
				i += rnLen;
				if("".charAt(i + 1) != 0)
				{
					continue;
				}
				char id = "".charAt(i);
				if(id == 1)
				{
					return Image.createImage(resName);
				}
				
				// Any id from 2 up picks a group of three table values (offset, length, container
				// name); id 2 gives bi 0 and id 3 gives bi 3.
				int bi = (id - 2) * 3;
				int chLen = 1 + "".charAt(bi + 2) * "".charAt(0);
				int chEnd = "".indexOf(0, chLen);
				String className = "".substring(chLen, chEnd);
				// The class of a String, so the container is resolved through String.class.
				Class resClazz = resName.getClass();
				InputStream in = resClazz.getResourceAsStream(className);
				DataInputStream din = new DataInputStream(in);
				din.skipBytes("".charAt(bi));
				int ln = "".charAt(bi + 1);
				byte[] d = new byte[ln];
				din.readFully(d);
				din.close();
				return Image.createImage(d, 0, ln);
			}
		}
		catch(Throwable t)
		{
			// Any failure, checked or not, leaves the method without being wrapped.
			throw sneakyThrow(t);
		}
	}

	public static InputStream openResource(Class resClazz, String resName)
	{
		if(resClazz == null)
		{
			throw new NullPointerException();
		}
		if(resName.length() != 0)
		{
			if(resName.charAt(0) != '/')
			{
				String pkg = resClazz.getName();
				// A relative name gets the package path of resClazz as a prefix; class a.b.C gives
				// "a/b/".
				resName = "".concat(pkg.substring(0, pkg.lastIndexOf('.') + 1).replace('.', '/')).concat(resName);
			}
			resName = resName.replace('\\', '/');
			while(true)
			{
				int idx = resName.indexOf("");
				if (idx == -1)
				{
					break;
				}
				resName = resName.substring(0, idx).concat(resName.substring(idx + 2));
			}
			while(true)
			{
				int idx = resName.indexOf("");
				if (idx == -1)
				{
					break;
				}
				
				if(idx == 0)
				{
					return null;
				}
				String pref = resName.substring(0, idx);
				pref = pref.substring(0, pref.lastIndexOf('/'));
				resName = pref.concat(resName.substring(idx + 3));
			}
		}
		
		// look the normalized name up in the packed resource table
		int rnLen = resName.length();
		for(int i = 0;;)
		{
			i = "".indexOf(resName, i + 1);
			if(i == -1)
			{
				return null;
			}
			if("".charAt(i -1) != 0)
			{
				continue;
			}
			i += rnLen;
			if("".charAt(i + 1) != 0)
			{
				continue;
			}
			char id = "".charAt(i);
			if(id == 1)
			{
				return resClazz.getResourceAsStream(resName);
			}
			
			int bi = (id - 2) * 3;
			int chLen = 1 + "".charAt(bi + 2) * "".charAt(0);
			int chEnd = "".indexOf(0, chLen);
			String className = "".substring(chLen, chEnd);
			try
			{
				// A failure while skipping to the offset returns null.
				return new SegmentInputStream(resClazz.getResourceAsStream(className), "".charAt(bi), "".charAt(bi + 1));
			}
			catch(IOException ioe)
			{
				return null;
			}
		}
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
