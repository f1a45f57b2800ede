/*
 * Builds a 3x2 indexed-colour PNG byte by byte, with its image data in one uncompressed zlib
 * block. The first test checks that Resources.mirroredImage returns the image flipped left to
 * right and leaves its input bytes alone. The second checks that mirrorRows rewrites the rows in
 * place, with Adler-32 and CRC-32 values that match the new bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Resources.mirroredImage: the mirrored copy of an 8-bit palette PNG with one stored block. */
public class MirroredImageTest {

   static final int[] PALETTE = {0xFF0000, 0x00FF00, 0x0000FF};
   // 3x2 pixels: rows 0 1 2 and 2 2 0.
   static final byte[] PIXELS = {0, 1, 2, 2, 2, 0};

   @BeforeClass
   public static void device() throws Exception {
      // Image needs the emulator's headless device, even though no MIDlet runs.
      Phone.device();
   }

   static byte[] png() throws IOException {
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      for (int y = 0; y < 2; y++) {
         // Each scanline starts with filter type 0, so the raw data is 2 rows of 1 + 3 bytes, 8
         // bytes in all.
         raw.write(0);
         raw.write(PIXELS, y * 3, 3);
      }
      ByteArrayOutputStream zlib = new ByteArrayOutputStream();
      DataOutputStream z = new DataOutputStream(zlib);
      // The zlib header 0x78 0x01 comes first. It is followed by the stored-block header: 1 marks
      // the final block with no compression, then LEN 8 low byte first, then NLEN as its ones'
      // complement.
      z.write(new byte[] {0x78, 0x01, 1, 8, 0, ~8, ~0});
      z.write(raw.toByteArray());
      Adler32 adler = new Adler32();
      adler.update(raw.toByteArray());
      // The zlib stream ends with the Adler-32 of the uncompressed bytes, big-endian.
      z.writeInt((int) adler.getValue());
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(png);
      out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
      // Width 3, height 2, bit depth 8 and colour type 3 (palette), followed by compression,
      // filter and interlace, all 0.
      chunk(out, "IHDR", new byte[] {0, 0, 0, 3, 0, 0, 0, 2, 8, 3, 0, 0, 0});
      byte[] plte = new byte[9];
      for (int i = 0; i < 3; i++) {
         plte[i * 3] = (byte) (PALETTE[i] >> 16);
         plte[i * 3 + 1] = (byte) (PALETTE[i] >> 8);
         plte[i * 3 + 2] = (byte) PALETTE[i];
      }
      chunk(out, "PLTE", plte);
      chunk(out, "IDAT", zlib.toByteArray());
      chunk(out, "IEND", new byte[0]);
      return png.toByteArray();
   }

   static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
      // A chunk is its data length, the four type letters, the data, and a CRC-32 over the type
      // and data.
      out.writeInt(data.length);
      byte[] typed = new byte[4 + data.length];
      System.arraycopy(type.getBytes("ISO-8859-1"), 0, typed, 0, 4);
      System.arraycopy(data, 0, typed, 4, data.length);
      out.write(typed);
      CRC32 crc = new CRC32();
      crc.update(typed);
      out.writeInt((int) crc.getValue());
   }

   static int readInt(byte[] b, int at) {
      // Reads big-endian, as PNG stores its integers.
      return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
   }

   @Test
   public void theImageIsMirroredAndTheInputKept() throws Exception {
      byte[] png = png();
      byte[] before = png.clone();
      Image image = Resources.mirroredImage(png);
      int[] rgb = new int[6];
      image.getRGB(rgb, 0, 3, 0, 0, 3, 2);
      int[] expected = new int[6];
      // Each row is reversed: 0 1 2 becomes 2 1 0, and 2 2 0 becomes 0 2 2. An alpha of 0xFF makes
      // every pixel opaque.
      byte[] mirrored = {2, 1, 0, 0, 2, 2};
      for (int i = 0; i < 6; i++) {
         expected[i] = 0xFF000000 | PALETTE[mirrored[i]];
      }
      assertArrayEquals(expected, rgb);
      // The input array must stay byte for byte as it was.
      assertArrayEquals(before, png);
   }

   @Test
   public void theMirroredDataHasValidChecksums() throws Exception {
      byte[] png = png();
      Method mirrorRows = Resources.class.getDeclaredMethod("mirrorRows", byte[].class);
      mirrorRows.setAccessible(true);
      mirrorRows.invoke(null, (Object) png);
      // Signature 8, IHDR 25, PLTE 21: the IDAT chunk starts at 54, its rows at 69.
      int idat = 54;
      // The rows start after the 8 bytes of length and type plus 2 + 5 bytes of zlib and block
      // header: 54 + 15 = 69. The IDAT data is 7 + 8 + 4 = 19 bytes.
      int length = readInt(png, idat);
      assertArrayEquals(new byte[] {0, 2, 1, 0, 0, 0, 2, 2}, java.util.Arrays.copyOfRange(png, 69, 77));
      Adler32 adler = new Adler32();
      adler.update(png, 69, 8);
      // The Adler-32 follows the 8 row bytes, at 69 + 8 = 77.
      assertEquals((int) adler.getValue(), readInt(png, 77));
      CRC32 crc = new CRC32();
      crc.update(png, idat + 4, 4 + length);
      // The chunk's CRC follows its 8-byte head and its data.
      assertEquals((int) crc.getValue(), readInt(png, idat + 8 + length));
   }

}
