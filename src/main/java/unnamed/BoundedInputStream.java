/*
 * Wraps an InputStream so that only a window of its bytes can be read: the constructor skips to
 * the window's start, and read and available count against its length. The static helpers
 * normalize a resource name and look it up. A name marked kind 1 is opened directly; any other
 * name is served as a byte range inside another resource. loadImage turns those bytes into an
 * Image and reports every failure unchecked, while openResource returns a BoundedInputStream or
 * null.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class BoundedInputStream extends InputStream {

   private InputStream source;
   /**
    * Bytes handed out so far; read and available compare it with limit.
    */
   private int pos;
   private int limit; // number of bytes that may be read


   public BoundedInputStream (InputStream source, int offset, int length) throws IOException
   {
      this.limit = length;
      this.source = source;
      while (offset > 0) offset -= source.skip(offset);
   }


   static public Image loadImage (String name)
   {
      try {
         int p;

         if (name.length() != 0) {
            if (name.charAt(0) != '/') name = "" + name;
            // Backslashes become slashes, so "img\\a.png" is looked up as "img/a.png".
            name = name.replace('\\', '/'); // normalize separators
            while ((p = name.indexOf("")) != -1)
               name = name.substring(0, p) + name.substring(p+2);
            while ((p = name.indexOf("")) != -1) {
               if (p == 0) throw new IOException();
               String head = name.substring(0, p);
               name = head.substring(0, head.lastIndexOf('/')) + name.substring(p+3);
            }
         }

         p = 0;
         int length = name.length();

         while (true) {
            if ((p = "".indexOf(name, p+1)) == -1) throw new IOException();

            if ("".charAt(p-1) == 0) {
               p += length; if ("".charAt(p+1) == 0) break;
            }
         }

         int kind = "".charAt(p);
         if (kind == 1) return Image.createImage(name);

         // Each entry spans three values: bytes to skip, bytes to read, and a multiplier for where
         // the containing file's name starts.
         int entry = (kind - 2)*3;
         int start = 1 + "".charAt(entry+2)*"".charAt(0);
         String file = "".substring(start, "".indexOf(0, start));
         // The containing file is resolved through String's class.
         DataInputStream s = new DataInputStream(name.getClass().getResourceAsStream(file));

         s.skipBytes("".charAt(entry));
         int size = "".charAt(entry+1);
         byte[] data = new byte[size];
         // readFully throws EOFException if the file ends before size bytes; the catch below
         // rethrows it unchanged.
         s.readFully(data);
         s.close();
         return Image.createImage(data, 0, size);
      } catch (Throwable e) {
         throw sneakyThrow(e);
      }
   }


   static public InputStream openResource (Class klass, String name)
   {
      int p;

      // Throws NullPointerException at once when klass is null.
      klass.getClass();

      if (name.length() != 0) {
         if (name.charAt(0) != '/') { String cls = klass.getName();
            // Prefixes the package path of klass, so class a.b.C with "x.png" gives "a/b/x.png".
            name = "" + cls.substring(0, cls.lastIndexOf('.') + 1).replace('.', '/') + name; }
         name = name.replace('\\', '/'); // normalize separators
         while ((p = name.indexOf("")) != -1)
            name = name.substring(0, p) + name.substring(p+2);
         while ((p = name.indexOf("")) != -1) {
            if (p == 0) return null;
            String head = name.substring(0, p);
            name = head.substring(0, head.lastIndexOf('/')) + name.substring(p+3);
         }
      }

      p = 0;
      int length = name.length();

      while (true) {
         if ((p = "".indexOf(name, p+1)) == -1) return null;

         if ("".charAt(p-1) == 0) {
            p += length; if ("".charAt(p+1) == 0) break;
         }
      }

      int kind = "".charAt(p);
      if (kind != 1) {
         int entry = (kind - 2)*3;
         int start = 1 + "".charAt(entry+2)*"".charAt(0);
         String file = "".substring(start, "".indexOf(0, start));
         try {
            return new BoundedInputStream(klass.getResourceAsStream(file),
                                          "".charAt(entry), "".charAt(entry+1));
         } catch (IOException e) { return null; }
      }
      return klass.getResourceAsStream(name);
   }


   public int available ()
   {
      return limit - pos; // remaining bytes
   }


   public void close () throws IOException
   {
      source.close();
   }


   /**
    * Only this single-byte read is overridden; InputStream's bulk reads call it, so they obey
    * limit too.
    */
   public int read () throws IOException
   {
      if (pos < limit) {
         pos++;
         return source.read();
      }
      return -1;
   }


   // rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T
   {
      // At the call site T is taken as RuntimeException, so checked throwables escape undeclared;
      // the return type lets callers write throw.
      throw (T) thrown;
   }

} // end of class BoundedInputStream
