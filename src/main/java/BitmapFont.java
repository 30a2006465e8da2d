/*
 * Loads a bitmap font from one byte array holding glyph metrics, a character-to-glyph table and an
 * atlas image, then measures, wraps and draws char arrays through MIDP Graphics clipping. Drawing
 * funnels through drawChar, which finds a character by binary search in glyphChars and blits each
 * of its glyphs from the atlas inside a clip rectangle. wrapLines turns text into {start, end,
 * width} records that drawWrapped, drawWrappedPage and drawLine consume, with alignment offsets
 * taken from those widths. All methods share the arrays and spacing values parsed by the
 * constructor.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   /**
    * Public so callers can size layouts; wrapped rows step down by lineHeight + lineGap.
    */
   public int lineHeight,
      lineGap;

   /**
    * spaceWidth is the advance of ' ', which drawChar never looks up in the glyph table;
    * letterSpacing is read as a signed byte and added after characters, so it may be negative to
    * tighten text.
    */
   private int spaceWidth,
      letterSpacing;
   private Image atlas;
   
   private int glyphCount;
   /**
    * One row per glyph: [0],[1] atlas source x and y, [2],[3] width and height, [4],[5] signed
    * offsets subtracted from the pen position before drawing.
    */
   private short[][] glyphMetrics;
   
   private int charCount;
   /**
    * Must be sorted ascending, since findGlyphIndex binary-searches it; charGlyphIndex[i] lists
    * the glyph rows that make up glyphChars[i], so one character can stack several glyphs.
    */
   private char[] glyphChars;
   private byte[][] charGlyphIndex;

   public BitmapFont(byte[] data) {
      // Any parse or image error is swallowed, leaving the fields read so far set and the rest at
      // their defaults.
      try {
         // parse metrics data
         ByteArrayInputStream bis = new ByteArrayInputStream(data);
         DataInputStream dis = new DataInputStream(bis);
         
         dis.readByte(); // leading byte is not used
         // Counts are unsigned bytes, so at most 255 glyphs and 255 mapped characters.
         glyphCount = dis.readUnsignedByte();
		 glyphMetrics = new short[glyphCount][6];
         for (int i = 0; i < glyphCount; i++) {
		    glyphMetrics[i][0] = (short)dis.readUnsignedByte();
		    glyphMetrics[i][1] = (short)dis.readUnsignedByte();
			glyphMetrics[i][2] = (short)dis.readUnsignedByte();
			glyphMetrics[i][3] = (short)dis.readUnsignedByte();
			// The two offsets are read signed, unlike the four fields before them.
			glyphMetrics[i][4] = dis.readByte();
			glyphMetrics[i][5] = dis.readByte();
         }
		 lineHeight = dis.readUnsignedByte();
		 letterSpacing = dis.readByte();
		 lineGap = dis.readUnsignedByte();
		 spaceWidth = dis.readUnsignedByte();
         
         // parse character mapping
         charCount = dis.readUnsignedByte();
         glyphChars = new char[charCount];
         charGlyphIndex = new byte[charCount][];

         for (int i = 0; i < charCount; i++) {
		    // readChar takes two bytes big-endian, so characters beyond one byte can be mapped.
		    glyphChars[i] = dis.readChar();
            int count = dis.readUnsignedByte();

            charGlyphIndex[i] = new byte[count];
            for (int k = 0; k < count; k++)
               charGlyphIndex[i][k] = (byte)dis.readUnsignedByte();
         }
         
         // Everything after the mapping is the atlas image; its length is not stored, so it is
         // copied in 128-byte chunks until the stream ends.
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         byte chunk[] = new byte[128];
         int numLength;
         while ((numLength = dis.read(chunk)) != -1) {
            baos.write(chunk, 0, numLength);
         }
         
         byte[] imageBytes = baos.toByteArray();
         atlas = Image.createImage(imageBytes, 0, imageBytes.length);
         
         baos.close();
         bis.close();
         dis.close();
      } catch (Exception e) {
      }
   }

   /**
    * Returns one {start, end, width} entry per line, with start and end inclusive indices into
    * data and width excluding the trailing letterSpacing; an all-zero entry marks an empty line,
    * which the drawing methods skip. Lines break at the last space before the running width
    * reaches width, or at '\n'.
    */
   public final short[][] wrapLines(char[] data, int width) {
      int start = 0,
         end = 0,
         line_width = 0;
      // breakStart is 1 while no character of the current line has been seen; lastBreak is the
      // index of the first character of the latest word.
      int breakStart = 1,
         lastBreak = 0,
         lineWidth = 0;
      char ch;

      // Class of the previous character: 83 for space, 67 for any other character, 78 for newline;
      // 48 means nothing seen yet.
      int code,
         last = 48;

      Vector vec = new Vector();

      for (int i = 0; i < data.length; i++) {
         switch (ch = data[i]) {
         case ' ':
            code = 83;

            // A space right after a word closes a candidate line ending at that word, so a later
            // overflow can break here.
            if (last == 67) {
               end = i - 1;
               line_width = lineWidth - letterSpacing;
            }
            lineWidth += spaceWidth + letterSpacing;

            break;
         case '\n':
            code = 78;
            // Newlines add no width and force the line to be emitted below.
            end = i - 1;
            line_width = lineWidth - letterSpacing;

            break;

         default:
            if (breakStart != 0) {
               start = i;
               breakStart = 0;
            }
            code = 67;

            if (last == 83 || last == 78)
               lastBreak = i;

            // Unmapped characters add only letterSpacing, as charWidth returns 0 for them.
            lineWidth += charWidth(ch) + letterSpacing;
            break;
         }
         last = code;

         // The last character always ends the final line, whatever its width.
         if (i == data.length - 1) {
            end = i;
            last = 78;
            line_width = lineWidth - letterSpacing;
         }

         // Worked case with width 20, glyph width 4, spacing 1, spaceWidth 3 on "ab cd": after 'd'
         // lineWidth is 24, so {0,1,9} is emitted; lastBreak 3 exceeds end 1, so the next line
         // starts at 3 and lineWidth drops by one space (4) and by 9+1, leaving 10, the width of
         // "cd".
         if (lineWidth >= width || last == 78) {
            short info[] = new short[3];
            if (breakStart == 0) {
               // store line info
               info[0] = (short)start;
               info[1] = (short)end;
               info[2] = (short)line_width;
            }
            vec.addElement(info);

            // If no word began after the break, the next line starts at the next non-space
            // character; otherwise the overflowing word carries over and the spaces before it
            // leave the running width.
            if (lastBreak <= end) {
               // set next line breakStart index + recount width
               breakStart = 1;
            } else {
               start = lastBreak;
               lineWidth -= (lastBreak - end - 1) * (spaceWidth + letterSpacing);
            }
            lineWidth -= line_width + letterSpacing;
         }
      }

      // re-dim to array
      short[][] lines = new short[vec.size()][];
      Enumeration elements = vec.elements();
      for (int i = 0; i < lines.length; i++) {
         lines[i] = (short[]) elements.nextElement();
      }
      return lines;
   }

   /**
    * Width of the first glyph mapped to c; an unmapped ' ' falls back to spaceWidth, and any other
    * unmapped character is logged and counts as 0.
    */
   private int charWidth(char c) {
      final short[] glyph = findGlyph(c, 0);

      if (glyph == null) {
         if (c == ' ')
            return spaceWidth;
         else {
            System.out.println("Character " + c + " not found");
            return 0;
         }
      } else
         return glyph[2];
   }

   /**
    * idx picks which of the character's glyphs to return; callers here pass 0. The & 0xFF reads
    * the stored index as unsigned so rows up to 255 work.
    */
   private short[] findGlyph(char c, int idx) {
      final int index = findGlyphIndex(c, 0, (glyphChars.length - 1));
      return (index == -1) ? null : glyphMetrics[charGlyphIndex[index][idx] & 0xFF];
   }

   /**
    * Recursive binary search over glyphChars[low..high]; -1 once the range is empty.
    */
   private int findGlyphIndex(final char c, final int low, final int high) {
      if (high < low) {
         return -1;
      }

      final int mid = (low + high) / 2;

      if (glyphChars[mid] == c) {
         return mid;
      } else if (c < glyphChars[mid]) {
         return findGlyphIndex(c, low, mid - 1);
      } else {
         return findGlyphIndex(c, mid + 1, high);
      }
   }

   /**
    * Draws all glyphs of c at the same pen position so they overlay, and returns the widest as the
    * advance; a space is never drawn and an unmapped character advances 0.
    */
   private int drawChar(Graphics g, char c, int x, int y) {
      if (c == ' ') {
         return spaceWidth;
      }

      // find character
      final int index = findGlyphIndex(c, 0, (glyphChars.length - 1));
      if (index == -1) {
         return 0;
      }

      // draw every glyph of the character
      final byte[] glyphs = charGlyphIndex[index];
      int cx = drawGlyph(g, glyphMetrics[glyphs[0] & 0xFF], x, y);
      for (int i = 1; i < glyphs.length; i++) {
         cx = Math.max(cx, drawGlyph(g, glyphMetrics[glyphs[i] & 0xFF], x, y));
      }
      return cx;
   }

   /**
    * Adds letterSpacing between characters but not after the last: widths 4 and 4 with spacing 1
    * give 9.
    */
   public final int stringWidth(char[] text) {
      if (text.length < 1)
         return 0;

      int w = charWidth(text[0]);

      for (int i = 1; i < text.length; i++) {
         w += charWidth(text[i]) + letterSpacing;
      }
      return w;
   }

   /**
    * Clips to the glyph's cell at the offset position and draws the whole atlas shifted so the
    * source rectangle lands inside the clip; the clip is left set afterwards.
    */
   private int drawGlyph(Graphics g, short[] g2, int sx, int sy) {
      final int px = sx - g2[4], py = sy - g2[5]; // XPOS, YPOS

      g.setClip(px, py, g2[2], g2[3]);
      g.drawImage(atlas, px - g2[0], py - g2[1], Graphics.TOP | Graphics.LEFT);
      return g2[2];
   }

   /**
    * TOP adds lineHeight, BOTTOM subtracts lineGap, VCENTER adds half a line to y. For RIGHT or
    * HCENTER the measured width shifts x and is returned; otherwise cx stays 0 and serves as the
    * pen offset, so the result is the total advance including letterSpacing after the last
    * character.
    */
   public final int drawString(Graphics g, char[] data, int sx, int sy, int align) {
      int cx = 0, 
    		  x = sx, 
    		  y = sy;
      
      if ((align & Graphics.TOP) != 0) {
         y += lineHeight;
      } else if ((align & Graphics.BOTTOM) != 0) {
         y -= lineGap;
      } else if ((align & Graphics.VCENTER) != 0) {
         y += lineHeight / 2;
      }
      
      if ((align & Graphics.RIGHT & ~Graphics.HCENTER) != 0) {
         cx = stringWidth(data);
         x -= cx;
      } else if ((align & Graphics.HCENTER) != 0) {
         cx = stringWidth(data);
         x -= cx / 2;
      }

      // cx is still 0 here only for left alignment or text measuring 0 wide.
      if (cx == 0) {
         for (int i = 0; i < data.length; i++) {
            cx += drawChar(g, data[i], x + cx, y) + letterSpacing;
         }
      } else {
         for (int i = 0; i < data.length; i++) {
            x += drawChar(g, data[i], x, y) + letterSpacing;
         }
      }

      return cx;
   }


   /**
    * Wraps data to w and draws as many lines as fit in h; the wrap result is returned for reuse.
    */
   public final short[][] drawWrapped(Graphics g, char[] data, int sx, int sy, int w, int h, int align) {
      return drawWrappedLines(g, data, sx, sy, w, h, align, wrapLines(data, w));
   }

   private short[][] drawWrappedLines(Graphics g, char[] data, int sx, int sy, int w, int h, int align, short[][] lines) {
      // Fits h / lineHeight - 1 lines, capped by the line count: h 100 with lineHeight 12 gives 7.
      final int maxLines = ((h / lineHeight) - 1) < lines.length ? (h / lineHeight) - 1 : lines.length;
      
      // A single line needs no gap below it.
      final int height = ((maxLines == 1) ? maxLines * lineHeight : maxLines * (lineGap + lineHeight));
      int y = sy;

      if ((align & Graphics.BOTTOM & ~Graphics.VCENTER) != 0) {
         y -= height; // bottom anchor
      } else if ((align & Graphics.VCENTER) != 0) {
         y += lineHeight + ((h - height) >> 1); // vertical center
      } else {
         y += lineHeight; // top anchor
      }
      
      int x = sx;

      // x becomes the right edge or centre; drawLine then subtracts each line's own width or half
      // of it.
      if ((align & Graphics.RIGHT & ~Graphics.HCENTER) != 0) {
         x += w; // xmax (right)
      } else if ((align & Graphics.HCENTER) != 0) {
         x += w / 2; // hcenter
      }
      
      for (int i = 0; i < maxLines; i++) {
         // Empty lines still advance y, so blank lines keep their space.
         if (lines[i][2] != 0) {
            drawLine(g, data, x, y, align, lines[i]);
         }
         y += lineGap + lineHeight;
      }
      return lines;
   }
   
  

   /**
    * Uses the full row pitch, while the wrapped drawing methods size their area from height /
    * lineHeight - 1.
    */
   public final int rowsFitting(int height) {
      return height / (lineHeight + lineGap);
   }

   public final short[][] drawWrappedPage(Graphics g, char[] source, int x, int y, int width, int height, int align, int firstRow, int rowCount) {
      final short[][] lines = wrapLines(source, width);

      // visibleRows only sets the vertical placement of the block; the rows drawn are firstRow up
      // to firstRow + rowCount, capped at the line count.
      int visibleRows = height / lineHeight - 1;
      if (rowCount < visibleRows) {
         visibleRows = rowCount;
      }

      final int blockHeight = ((visibleRows == 1) ? visibleRows * lineHeight : visibleRows * (lineGap + lineHeight));
      int top;

      if ((align & Graphics.BOTTOM & ~Graphics.VCENTER) != 0) {
         top = y - blockHeight;
      } else if ((align & Graphics.VCENTER) != 0) {
         top = y + ((height - blockHeight) >> 1);
      } else {
         top = y + lineHeight;
      }

      // drawLineRange adds another lineHeight to top before its first row.
      drawLineRange(g, source, lines, x, top, width, align, firstRow, rowCount);
      return lines;
   }

   private void drawLineRange(Graphics g, char[] source, short[][] lines, int x, int y, int width, int align,   
           int startRow, int rowCount) {
      // endRow is exclusive and clamped, so a page past the end draws only the remaining rows.
      int endRow = startRow + rowCount;
      if (endRow > lines.length) {
         endRow = lines.length;
      }

      y += lineHeight;
      if ((align & Graphics.RIGHT & ~Graphics.HCENTER) != 0) {
         x += width;
      } else {
         if ((align & Graphics.HCENTER) != 0) {
            x += width / 2;
         }
      }

      for (int row = startRow; row < endRow; row++) {
         if (lines[row][2] != 0) {
            drawLine(g, source, x, y, align, lines[row]);
         }
         y += lineGap + lineHeight;
      }
   }

   /**
    * info[1] is inclusive, hence the + 1 bound.
    */
   private void drawLine(Graphics g, char[] data, int x, int y, int align, short[] info) {
      if ((align & Graphics.RIGHT & ~Graphics.HCENTER) != 0) {
         x -= info[2];
      } else if ((align & Graphics.HCENTER) != 0) {
         x -= info[2] / 2;
      }
      for (int i = info[0]; i < info[1] + 1; i++) {
         x += drawChar(g, data[i], x, y) + letterSpacing;
      }
   }

}
