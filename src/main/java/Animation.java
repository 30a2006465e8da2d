import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame sequences cut from one atlas image, read from a .lqa file: the sequence count, then per
 * sequence its frame count, its frame time in ms (two bytes) and six bytes per frame (atlas x,
 * atlas y, width, height, then x and y offsets that play subtracts from the point, signed); all
 * remaining bytes are the atlas image.
 */
public final class Animation {
   private short[][][] frames;
   private int[] frameTimes;
   private Image atlas;

   public Animation(byte[] data) {
      try {
         DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
         int sequenceCount = dis.readUnsignedByte();
         frames = new short[sequenceCount][][];
         frameTimes = new int[sequenceCount];
         for (int s = 0; s < sequenceCount; s++) {
            // The frame count is one unsigned byte, so a sequence holds at most 255 frames.
            frames[s] = new short[dis.readUnsignedByte()][6];
            frameTimes[s] = dis.readUnsignedShort();
            for (int f = 0; f < frames[s].length; f++) {
               for (int k = 0; k < 4; k++) {
                  // Atlas x, atlas y, width and height are unsigned, 0 to 255.
                  frames[s][f][k] = (short)dis.readUnsignedByte();
               }
               // The two offsets are signed, -128 to 127.
               frames[s][f][4] = dis.readByte();
               frames[s][f][5] = dis.readByte();
            }
         }
         // On a byte array stream, available() is everything left after the table, so the image
         // runs to the end of the data.
         byte[] imageBytes = new byte[dis.available()];
         dis.readFully(imageBytes);
         atlas = Image.createImage(imageBytes, 0, imageBytes.length);
      } catch (Exception e) {
      }
   }

   /**
    * Draws the frame that time (ms since the sequence began) falls on; without loop the last
    * frame stays. Leaves the Graphics clip set to the frame's box.
    */
   public final void play(Graphics g, int sequence, long time, int x, int y, boolean loop) {
      final short[][] sequenceFrames = frames[sequence];
      // A frame time of 0 throws here. At 100 ms a frame, time 450 gives index 4: with 4 frames,
      // loop wraps it to 0 and no loop holds it at 3.
      int index = (int)(time / frameTimes[sequence]);
      if (loop) {
         index %= sequenceFrames.length;
      } else if (index >= sequenceFrames.length) {
         index = sequenceFrames.length - 1;
      }
      final short[] frame = sequenceFrames[index];
      final int px = x - frame[4], py = y - frame[5];
      g.setClip(px, py, frame[2], frame[3]);
      // The atlas is shifted so the frame's rectangle lands at px, py, and the clip hides the rest
      // of it.
      g.drawImage(atlas, px - frame[0], py - frame[1], Graphics.TOP | Graphics.LEFT);
   }
}
