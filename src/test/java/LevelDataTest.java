/*
 * Loads the second level of /s1.dat over the paused first level and checks its size, terrain,
 * units, first path and script table. It then paints the view and the minimap with the camera at
 * each corner of the map, and with the followed player at two opposite corners. The painting part
 * asserts nothing and passes as long as no exception is thrown.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** TileMap.loadLevel on the level files, and paintView and paintMinimap at the map's edges. */
public class LevelDataTest {

   static Phone phone;

   @BeforeClass
   public static void play() throws Exception {
      phone = Phone.pausedInLevel();
   }

   @Test
   public void theSecondLevelOfAFileIsReadPastTheFirst() throws Exception {
      // The script table is set to 24 first, and the load leaves it at 26 entries.
      phone.call("TileMap", "resizeScripts", 24);
      phone.call("TileMap", "loadLevel", "/s1.dat", 1);
      assertEquals(8, phone.getInt("TileMap", "width"));
      assertEquals(8, phone.getInt("TileMap", "height"));
      byte[] map = (byte[]) phone.get("TileMap", "cellMap");
      assertEquals("wall", 1, map[4]);
      assertEquals("low step", 2, map[11]);
      assertEquals("high step", 3, map[12]);
      // Index 9 of an 8-wide map is cell (1, 1). It reads -2 because a unit holds it.
      assertEquals("the player's cell", -2, map[9]);
      Object[] units = (Object[]) phone.get("TileMap", "units");
      int[] types = new int[units.length];
      for (int i = 0; i < units.length; i++) {
         types[i] = Phone.field(units[i], "typeIndex");
         assertEquals(6, Phone.field(units[i], "pixelPos"));
      }
      // Every unit starts at pixelPos 6, and unit 1 starts on row 7.
      assertArrayEquals(new int[] {0, 9, 3, 3, 6, 5}, types);
      assertEquals(7, Phone.field(units[1], "cellY"));
      assertArrayEquals(new byte[] {1, 7, 6, 7}, ((byte[][]) phone.get("Walker", "paths"))[0]);
      Object[] scripts = (Object[]) phone.get("TileMap", "scripts");
      assertEquals(26, scripts.length);
      // The last script's id equals its index.
      assertEquals(25, Phone.field(scripts[25], "id"));
   }

   @Test
   public void theViewAndTheMapDrawAtEveryCornerOfTheMap() throws Exception {
      Graphics g = Image.createImage(208, 208).getGraphics();
      phone.set("TileMap", "followedUnit", -1);
      for (int corner = 0; corner < 4; corner++) {
         // Bit 0 of corner sets camX and bit 1 sets camY to either 0 or 7 * 18 = 126, so corner 3
         // gives (126, 126). followedUnit -1 leaves the camera where it is set.
         phone.set("TileMap", "camX", (corner & 1) * 7 * 18);
         phone.set("TileMap", "camY", (corner >> 1) * 7 * 18);
         phone.call("TileMap", "paintView", g);
         phone.call("TileMap", "paintMinimap", g);
      }
      phone.set("TileMap", "followedUnit", 0);
      Object player = phone.unit(0);
      java.lang.reflect.Field x = player.getClass().getDeclaredField("cellX");
      java.lang.reflect.Field y = player.getClass().getDeclaredField("cellY");
      // With the player followed, cells (7, 7) and (0, 0) put it at opposite corners of the 8x8
      // map.
      x.set(player, 7);
      y.set(player, 7);
      phone.call("TileMap", "paintView", g);
      x.set(player, 0);
      y.set(player, 0);
      phone.call("TileMap", "paintView", g);
   }

}
