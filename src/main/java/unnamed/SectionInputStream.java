/*
 * Finds a resource path in a character table and opens it either as a plain class resource or as a
 * byte section of a packed archive. The path is normalized first, then searched for in the table,
 * and the character after a match picks the source. SectionInputStream handles the archive case by
 * skipping to the section start and counting reads against its length. loadImage reads the same
 * kind of section into a byte array to build an Image.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads at most a given number of bytes from another stream, after skipping an offset.
 */
public class SectionInputStream extends InputStream {

	/**
	 * position counts bytes handed out and limit is the section length, so available() reports
	 * what is left of the section.
	 */
	private int position;
	private int limit;
	private InputStream source;

	public int available() {
		return limit - position;
	}

	public void close() throws IOException {
		source.close();
	}

	public int read() throws IOException {
		if (position < limit) {
			// The byte is counted before the read, even if the source returns -1 at its own end.
			position++;
			return source.read();
		} else {
			return -1;
		}
	}

	public SectionInputStream(InputStream in, int offset, int length)
			throws IOException {
		position = 0;
		limit = length;
		source = in;
		// skip may move fewer bytes than asked, so it repeats until the whole offset has been
		// consumed.
		while (offset > 0) {
			offset = (int) (offset - source.skip(offset));
		}
	}

	public static Image loadImage(String s) {
		try {
			if (s.length() != 0) {
				if (s.charAt(0) != '/') {
					s = "".concat(s);
				}
				s = s.replace('\\', '/');
				int j;
				while ((j = s.indexOf("")) != -1) {
					s = s.substring(0, j).concat(s.substring(j + 2));
				}
				while ((j = s.indexOf("")) != -1) {
					if (j == 0) {
						throw new IOException();
					}
					String s1 = s.substring(0, j);
					s = s1.substring(0, s1.lastIndexOf('/')).concat(s.substring(j + 3));
				}
			}
			int length = s.length();
			int j = 0;
			for (;;) {
				j = ("").indexOf(s, j + 1);
				if (j == -1) {
					throw new IOException();
				}
				// A match counts only when a zero character comes before it and another follows
				// the code character after the name.
				if (("").charAt(j - 1) != 0) {
					continue;
				}
				j += length;
				if (("").charAt(j + 1) != 0) {
					continue;
				}
				char c = ("").charAt(j);
				// Code 1 means the file is stored on its own. Any other code c selects the
				// three-character entry at (c - 2) * 3, holding offset, size and archive index;
				// for example, c = 4 gives entry 6.
				if (c == 1) {
					return Image.createImage(s);
				}
				int entry = (c - 2) * 3;
				// The archive name starts at the index times the table's first character, plus
				// one, and runs to the next zero character.
				int nameStart = 1 + ("").charAt(entry + 2) * ("").charAt(0);
				String archive = ("").substring(nameStart, ("").indexOf(0, nameStart));
				DataInputStream in = new DataInputStream(s.getClass().getResourceAsStream(archive));
				in.skipBytes(("").charAt(entry));
				char size = ("").charAt(entry + 1);
				byte[] data = new byte[size];
				in.readFully(data);
				in.close();
				return Image.createImage(data, 0, size);
			}
		} catch (Throwable t) {
			// Any failure, including a name that is not found, leaves the method as an undeclared
			// throw.
			throw sneakyThrow(t);
		}
	}

	public static InputStream openResource(Class clazz, String s) {
		if (s.length() != 0) {
			if (s.charAt(0) != '/') {
				// Relative names get the package of clazz, as directories, inserted before them.
				String className = clazz.getName();
				s = "".concat(className.substring(0, className.lastIndexOf('.') + 1).replace('.', '/')).concat(s);
			}
			s = s.replace('\\', '/');
			int j;
			while ((j = s.indexOf("")) != -1) {
				s = s.substring(0, j).concat(s.substring(j + 2));
			}
			while ((j = s.indexOf("")) != -1) {
				if (j == 0) {
					return null;
				}
				String s1 = s.substring(0, j);
				s = s1.substring(0, s1.lastIndexOf('/')).concat(s.substring(j + 3));
			}
		}
		int length = s.length();
		int j = 0;
		for (;;) {
			j = ("").indexOf(s, j + 1);
			if (j == -1) {
				return null;
			}
			if (("").charAt(j - 1) != 0) {
				continue;
			}
			j += length;
			if (("").charAt(j + 1) != 0) {
				continue;
			}
			char c = ("").charAt(j);
			if (c == 1) {
				return clazz.getResourceAsStream(s);
			}
			int entry = (c - 2) * 3;
			int nameStart = 1 + ("").charAt(entry + 2) * ("").charAt(0);
			String archive = ("").substring(nameStart, ("").indexOf(0, nameStart));
			try {
				InputStream in = clazz.getResourceAsStream(archive);
				// The offset and length are single table characters, so each is at most 65535.
				return new SectionInputStream(in, ("").charAt(entry), ("").charAt(entry + 1));
			} catch (IOException e) {
				return null;
			}
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked Throwable pass undeclared, and the RuntimeException
		// return type lets callers write throw.
		throw (T) thrown;
	}
}
