/*
 * Checks the text and list rules behind the menus and text screens without a running phone: how
 * text bytes become lines, how a small hand-built font measures and wraps text, and how lists wrap
 * at their ends. The list test leaves GameEngine's static subState and allUnlocked changed for
 * later tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The rules the menus and text screens rest on: line splitting, font layout and list cycling. */
public class TextAndListRulesTest {

   /** A font of two glyphs, 'a' 5 and 'b' 6 pixels wide: letter spacing 1, line gap 2, space 3. */
   static BitmapFont twoGlyphFont() throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.write(new byte[] {0, 2, 0, 0, 5, 10, 0, 10, 5, 0, 6, 10, 0, 10, 10, 1, 2, 3, 2});
      out.writeChar('a');
      out.write(new byte[] {1, 0});
      out.writeChar('b');
      out.write(new byte[] {1, 1});
      return new BitmapFont(bytes.toByteArray());
   }

   @Test
   public void textFilesSplitIntoLinesAtEitherLineEndAndByte172BreaksInsideALine() {
      // CR LF and a lone LF both end a line, while byte 172 becomes a newline character inside the
      // line.
      assertArrayEquals(new String[] {"ab", "c", "d"}, SaveStore.splitLines("ab\r\nc\nd".getBytes()));
      assertArrayEquals(new String[] {"a\nb", "c"}, SaveStore.splitLines(new byte[] {'a', (byte)172, 'b', '\n', 'c'}));
      // A trailing line end still yields an empty last line, and empty input gives one empty line.
      assertArrayEquals(new String[] {"a", "", "b", ""}, SaveStore.splitLines("a\n\nb\n".getBytes()));
      assertArrayEquals(new String[] {""}, SaveStore.splitLines(new byte[0]));
      // Every occurrence of the token is replaced, not only the first.
      assertEquals("Serial: 42, 42", SaveStore.replaceAll("Serial: $SRL$, $SRL$", "$SRL$", "42"));
   }

   @Test
   public void theFontMeasuresAndWrapsAtWholeWordsAndLineBreaks() throws IOException {
      BitmapFont font = twoGlyphFont();
      assertEquals(5 + 1 + 6, font.stringWidth("ab".toCharArray()));
      short[][] oneRow = font.wrapLines("ab ab".toCharArray(), 100);
      assertEquals(1, oneRow.length);
      // Each row holds its start index, last index and pixel width, so the single row spans
      // indices 0 to 4.
      assertArrayEquals(new short[] {0, 4, (short)font.stringWidth("ab ab".toCharArray())}, oneRow[0]);
      // At 15 pixels "ab" (12 wide) fits but the space and second word do not, so row one ends at
      // index 1 and row two starts at index 3, past the space.
      short[][] twoRows = font.wrapLines("ab ab".toCharArray(), 15);
      assertEquals(2, twoRows.length);
      assertEquals(1, twoRows[0][1]);
      assertEquals(3, twoRows[1][0]);
      // An explicit newline forces a second row even when the width would fit both words.
      assertEquals(2, font.wrapLines("ab\nab".toCharArray(), 100).length);
      assertEquals(8, font.rowsFitting(100));

      // Glyph 128 and above: the font's glyph indices are unsigned bytes.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.write(new byte[] {0, (byte)129});
      for (int i = 0; i < 129; i++) {
         out.write(new byte[] {0, 0, (byte)(i == 128 ? 7 : 5), 10, 0, 10});
      }
      out.write(new byte[] {10, 1, 2, 3, 1});
      out.writeChar('z');
      out.write(new byte[] {1, (byte)128});
      // Only glyph 128 is 7 wide, so a width of 7 shows the index was read unsigned.
      assertEquals(7, new BitmapFont(bytes.toByteArray()).stringWidth("z".toCharArray()));
   }

   @Test
   public void listsCycleAtBothEndsAndStepOverTheLockedEntry() {
      GameEngine.subState = 4;
      CardGameScreen.pendingKey = 8;
      // From the last of 4 entries key 8 wraps to 1, and key 2 from 1 wraps back to 4.
      GameEngine.cycleSubState(4);
      assertEquals(1, GameEngine.subState);
      CardGameScreen.pendingKey = 2;
      GameEngine.cycleSubState(4);
      assertEquals(4, GameEngine.subState);

      GameEngine.allUnlocked = false;
      GameEngine.subState = 1;
      CardGameScreen.pendingKey = 8;
      // With entry 2 locked, key 8 from 1 lands on 3 and key 2 from 3 lands on 1; once allUnlocked
      // is set, entry 2 is reachable again.
      GameEngine.cycleOption(3, 2);
      assertEquals(3, GameEngine.subState);
      CardGameScreen.pendingKey = 2;
      GameEngine.cycleOption(3, 2);
      assertEquals(1, GameEngine.subState);
      GameEngine.allUnlocked = true;
      CardGameScreen.pendingKey = 8;
      GameEngine.cycleOption(3, 2);
      assertEquals(2, GameEngine.subState);
   }
}
