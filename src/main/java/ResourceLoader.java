/*
 * Reads files by name from the jar's root, adding a leading slash. Either loader prints a message
 * and returns null when the read fails, so callers must check for null.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the named files from the root of the jar.
 */
public final class ResourceLoader {

   public final Image loadImage(String name) {
      try {
         return Image.createImage("/" + name);
      } catch (Exception e) {
         System.out.println("Image " + name + " not found");
         return null;
      }
   }

   public final byte[] loadBytes(String name) {
      try {
         InputStream in = getClass().getResourceAsStream("/" + name);
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         // Copies the stream 512 bytes at a time until read returns -1, so the result holds the
         // whole file whatever its size.
         byte[] chunk = new byte[512];
         int length;
         while ((length = in.read(chunk)) != -1) {
            out.write(chunk, 0, length);
         }
         in.close();
         return out.toByteArray();
      } catch (Exception e) {
         System.out.println("File " + name + " not found");
         return null;
      }
   }

   public final byte[] loadAnimationData(String name) {
      return loadBytes(name);
   }
}
