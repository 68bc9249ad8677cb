/*
 * Resolves resource paths through an index table and serves either a standalone resource or a byte
 * slice of a container resource, with the slice exposed as a bounded stream. A path is first
 * normalized: backslashes become slashes, and segments are removed at matches of the marker
 * strings. The table is then searched for the path, and the character after it picks a set.
 * loadImage decodes the bytes as an Image and rethrows any failure unchecked. openResource returns
 * a stream, or null on failure.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Slice input stream.
 *
 */
public class SlicedInputStream extends InputStream {
	/**
	 * Bytes handed out by read so far; together with limit it bounds the window.
	 */
	private int consumed;
	private int limit;
	private InputStream source;

	@Override
	public int available() {
		// Counts only what remains of the window, not of the source stream.
		return limit - consumed;
	}

	@Override
	public void close() throws IOException {
		source.close();
	}

	@Override
	public int read() throws IOException {
		// After limit bytes the source is no longer read, so callers see end of stream at the
		// window's end.
		if (consumed < limit) {
			consumed++;
			return source.read();
		} else {
			return -1;
		}
	}

	/**
	 * Creates the instance.
	 */
	public SlicedInputStream(InputStream source, int offset, int limit)
			throws IOException {
		this.limit = limit;
		this.source = source;
		// skip may pass fewer bytes than asked, so the count actually skipped is subtracted until
		// offset bytes are passed.
		while (offset > 0) {
			offset -= source.skip(offset);
		}
	}

	/**
	 * Loads image resource.
	 */
	@SuppressWarnings("boxing")
	public static Image loadImage(String path) {
		try {
			if (path.length() != 0) {
				if (path.charAt(0) != '/') {
					path = "".concat(path);
				}
				path = path.replace('\\', '/');
				// Each match is cut out together with the character after it, two characters in
				// all.
				for (int index; (index = path.indexOf("")) != -1;) {
					path = path.substring(0, index).concat(
							path.substring(index + 2));
				}
				// Each match drops three characters and the segment before them back to the last
				// slash; a match at the start has no parent and fails.
				for (int index; (index = path.indexOf("")) != -1;) {
					if (index == 0)
						throw new IOException();
					path = (path.substring(0, index).substring(0, path
							.substring(0, index).lastIndexOf('/'))).concat(path
							.substring(index + 3));
				}
			}
			int pathLength = path.length();
			// A match counts only with a zero character before it and another zero two places past
			// the path's end; the character between them is the set.
			for (int index = 0;;) {
				index = ""
						.indexOf(path, index + 1);
				if (index == -1) {
					throw new IOException();
				}
				if (""
						.charAt(index - 1) == 0) {
					index += pathLength;
					if (""
							.charAt(index + 1) == 0) {
						char set = ""
								.charAt(index);
						if (set != (char) 1) {
							// Each set above 1 owns a three-character record, so set 3 starts at
							// 3. Its first character is the skip offset and its second the length.
							// Its third, times the table's first character plus one, marks where
							// the zero-terminated container name starts.
							int index2 = (set - 2) * 3;
							InputStream in;
							int len;
							byte[] data;
							int start = (int) 1
									+ (""
											.charAt(2 + index2))
									* (int) (""
											.charAt(0));
							String zipName = ""
									.substring(
											start,
											""
													.indexOf(0, start));
							in = new DataInputStream(path.getClass()
									.getResourceAsStream(zipName));
							DataInputStream zip = (DataInputStream) in;
							zip.skipBytes(""
									.charAt(index2));
							len = (int) ""
									.charAt(1 + index2);
							data = new byte[len];
							zip.readFully(data);
							zip.close();
							return Image.createImage(data, 0, len);
						} else {
							// Set 1 means the path is a standalone resource.
							return Image.createImage(path);
						}
					}
				}
			}
		} catch (Throwable thrown) {
			// Rethrown unchecked, so a failed lookup's IOException reaches the caller undeclared.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Opens resource.
	 * 
	 * @param ownerClass
	 *            owner class object
	 * @param path
	 *            resource path
	 * @return stream
	 */
	public static InputStream openResource(Class ownerClass, String path) {
		if (ownerClass == null) {
			throw new NullPointerException();
		}
		if (path.length() != 0) {
			if (path.charAt(0) != '/') {
				// A relative path gets the owner's package as a directory prefix, so owner a.b.C
				// yields a/b/ followed by the path.
				String n = ownerClass.getName();
				path = "".concat(n.substring(0, n.lastIndexOf('.') + 1)
						.replace('.', '/')).concat(path);
			}
			path = path.replace('\\', '/');
			for (int index; (index = path.indexOf("")) != -1;) {
				path = path.substring(0, index).concat(
						path.substring(index + 2));
			}
			for (int index; (index = path.indexOf("")) != -1;) {
				if (index == 0) {
					return null;
				}
				path = (path.substring(0, index).substring(0, path
						.substring(0, index).lastIndexOf('/')))
						.concat(path.substring(index + 3));
			}
		}
		int index = 0;
		int pathLength = path.length();
		while ((index = ""
				.indexOf(path, index + 1)) != -1) {
			if (""
					.charAt(index - 1) != 0) {
				continue;
			}
			index += pathLength;
			if (""
					.charAt(index + 1) != 0) {
				continue;
			}
			char set = ""
					.charAt(index);
			if (set == (char) 1) {
				return ownerClass.getResourceAsStream(path);
			}
			int index2 = (set - 2) * 3;
			int start = (int) 1 + (""
					.charAt(2 + index2))
					* (int) (""
							.charAt(0));
			String zipName = ""
					.substring(
							start,
							""
									.indexOf(0, start));
			try {
				// The stream starts at the slice offset and ends after the slice length; closing
				// it closes the container stream.
				return new SlicedInputStream(
						ownerClass.getResourceAsStream(zipName),
						(int) ""
								.charAt(index2),
						(int) ""
								.charAt(1 + index2));
			} catch (IOException _ex) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Rethrows any throwable, checked or not, without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(
			Throwable thrown) throws T {
		// The declared return type lets callers write throw sneakyThrow(...); the method itself
		// never returns.
		throw (T) thrown;
	}
}
