/*
 * Calls Resources' text functions by name on a Phone that is started once and stopped, so all
 * tests share its loaded font. text() turns a readable string into the game's byte form: findGlyph
 * indexes, 255 for a space, and 254 followed by a letter for each control, as DataGen.encode
 * writes them. wrapText returns each line's start offset followed by the end offset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Resources.wrapText, computePages, findGlyph and measureText on the game's font. */
public class TextLayoutTest {

   static Phone phone;

   @BeforeClass
   public static void font() throws Exception {
      phone = new Phone();
      phone.stop();
   }

   static int glyph(char c) throws Exception {
      return (Integer) phone.call("Resources", "findGlyph", (int) c);
   }

   /** ' ' is a space, '|' the control 'n', '^' the control 'c' and '~' the control 'p'. */
   static byte[] text(String s) throws Exception {
      java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
      for (char c : s.toCharArray()) {
         // Each marker maps to the control letter at the same index in "ncp".
         int i = "|^~".indexOf(c);
         if (i >= 0) {
            b.write(254);
            b.write("ncp".charAt(i));
         } else {
            b.write(c == ' ' ? 255 : glyph(c));
         }
      }
      return b.toByteArray();
   }

   static int width(String s) throws Exception {
      byte[] t = text(s);
      return (Integer) phone.call("Resources", "measureText", t, 0, t.length);
   }

   static short[] wrap(String s, int width) throws Exception {
      byte[] t = text(s);
      return (short[]) phone.call("Resources", "wrapText", t, 0, t.length, width);
   }

   @Test
   public void wordsWrapAtTheBoxAndNewLinesBreakAfterTheirControl() throws Exception {
      // "ab cd ef" is 8 bytes. With the box just wide enough for "ab cd", the second line starts
      // at 6, after the space.
      assertArrayEquals(new short[] {0, 6, 8}, wrap("ab cd ef", width("ab cd") + 1));
      assertArrayEquals(new short[] {0, 8}, wrap("ab cd ef", width("ab cd ef") + 1));
      // "ab|cd" is a, b, 254, 'n', c, d, so the new line starts at 4, after both control bytes.
      assertArrayEquals(new short[] {0, 4, 6}, wrap("ab|cd", 200));
   }

   @Test
   public void aWordWiderThanTheBoxIsCutAtTheByteThatOverflows() throws Exception {
      // The first line runs to offset 4, past d, the first byte that does not fit.
      assertArrayEquals(new short[] {0, 4, 6}, wrap("abcdef", width("abc") + 1));
   }

   @Test
   public void centreAndPageControlsStartLinesOfTheirOwn() throws Exception {
      // The centre control's two bytes form a line of their own, 0 to 2. The page control starts
      // its own line at 2, with the control in it.
      assertArrayEquals(new short[] {0, 2, 7}, wrap("^ab cd", 200));
      assertArrayEquals(new short[] {0, 2, 6}, wrap("ab~cd", 200));
   }

   @Test
   public void pagesBreakWhenFullAndAtEveryPageControl() throws Exception {
      int line = phone.getInt("Resources", "lineHeight");
      byte[] t = text("a|b|c|d|e");
      // Each line here is a letter with its new-line control, giving five lines in a box two lines
      // high.
      phone.call("Resources", "setText", t, 0, t.length, 200, 2 * line);
      assertEquals(2, phone.getInt("Resources", "pageCount"));
      int[] pages = (int[]) phone.get("Resources", "pageStarts");
      assertEquals(2, pages[0]);
      assertEquals(4, pages[1]);
      t = text("ab~cd");
      phone.call("Resources", "setText", t, 0, t.length, 200, 10 * line);
      assertEquals(1, phone.getInt("Resources", "pageCount"));
      // The page control's line, index 1, starts a page even though the box has room left.
      assertEquals(1, ((int[]) phone.get("Resources", "pageStarts"))[0]);
   }

   @Test
   public void digitsRunBackwardsAndWidthsAddOnePixelBetweenGlyphs() throws Exception {
      int zero = glyph('0');
      for (int d = 1; d <= 9; d++) {
         // DataGen's font characters begin "9876543210", so '0' has index 9 and each larger digit
         // is one lower.
         assertEquals(zero - d, glyph((char) ('0' + d)));
      }
      assertTrue(glyph('-') >= 0);
      assertEquals(-1, glyph('~'));
      byte[] widths = (byte[]) phone.get("Resources", "glyphWidths");
      int a = widths[glyph('a')], b = widths[glyph('b')];
      assertEquals(a + 1 + b, width("ab"));
      assertEquals(a + 1 + phone.getInt("Resources", "spaceWidth") + b, width("a b"));
      assertEquals(a, width("a|"));
      // Each glyph adds its width plus one and the total drops by one. A space adds only
      // spaceWidth and a control adds nothing, so empty text measures -1.
      assertEquals(-1, width(""));
   }

   @Test
   public void theTextsOfEveryLanguageUseOnlyTheFontsGlyphsAndControls() throws Exception {
      int glyphs = ((byte[]) phone.get("Resources", "glyphWidths")).length;
      String[] files = {"lm", "me", "mf", "mi", "mg", "ms", "he1", "hf1", "hi1", "hg1", "hs1",
            "he2", "hf2", "hi2", "hg2", "hs2"};
      for (String file : files) {
         DataInputStream in = new DataInputStream(phone.midlet.getClass()
               .getResourceAsStream("/" + file + ".dat"));
         byte[] text = new byte[in.readInt()];
         in.readFully(text);
         for (int i = 0; i < text.length; i++) {
            int b = text[i] & 255;
            if (b == 254) {
               // A 254 must be followed by n, c or p; the pre-increment skips that letter.
               assertTrue(file, "ncp".indexOf(text[++i]) >= 0);
            } else {
               assertTrue(file, b == 255 || b < glyphs);
            }
         }
      }
   }

}
