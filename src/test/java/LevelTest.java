/*
 * Plays the game in MicroEmulator through Phone. Each test starts a fresh phone on an empty record
 * store, presses keys with pauses between them, and reads the game's static fields by reflection.
 * States and menus are checked by number: 5 is play, 4 shows the menu named by menuId, 15 is the
 * briefing and 17 the objectives. Screen colours are read from the back buffer with retries,
 * because the worker keeps redrawing it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Entering levels, walking, the pause menu (also opened by hiding the app) and the map view. */
public class LevelTest {

   /**
    * Cell x, cell y, pixelPos and facing as one array. Facing 0 to 3 is down, right, up and left,
    * as in Phone.face.
    */
   static int[] at(Object unit) throws Exception {
      return new int[] {Phone.field(unit, "cellX"), Phone.field(unit, "cellY"),
            Phone.field(unit, "pixelPos"), Phone.field(unit, "facing")};
   }

   /**
    * The colour at (x, y) once it is the expected one, or after a second: the worker thread
    * redraws the screen all the time, so a single read can fall in the middle of a frame.
    */
   static int pixel(Phone phone, int x, int y, int expected) throws Exception {
      int[] rgb = new int[1];
      Image screen = phone.screen();
      // Reads up to 50 times, 20 ms apart. The last colour read is returned even if it never
      // matched, so a failed assert shows it.
      for (int i = 0; i < 50; i++) {
         screen.getRGB(rgb, 0, 1, x, y, 1, 1);
         if ((rgb[0] & 0xFFFFFF) == expected) {
            break;
         }
         Thread.sleep(20);
      }
      // Alpha is masked off so the colour compares with a 24-bit value.
      return rgb[0] & 0xFFFFFF;
   }

   @Test
   public void everyLevelOpensWithItsTypedBriefingMissionTextAndPlay() throws Exception {
      Phone phone = new Phone().toMainMenu(0);
      // Eight unlocked levels, with the labels rebuilt, give the list an entry for each level.
      phone.set("Resources", "unlockedLevels", 8);
      phone.call("Resources", "buildLevelLabels");
      phone.press(Phone.FIRE);
      phone.press(Phone.SOFT_LEFT);
      phone.press(Phone.UP, 7);
      phone.press(Phone.FIRE);
      phone.waitFor(15);
      // The briefing scrolls in: scrollOffset starts above zero and has fallen 300 ms later.
      int hidden = phone.getInt("Resources", "scrollOffset");
      assertTrue(hidden > 0);
      Thread.sleep(300);
      assertTrue(phone.getInt("Resources", "scrollOffset") < hidden);
      assertEquals(1, phone.getInt("Resources", "pageCount"));
      phone.press(Phone.SOFT_LEFT);
      assertEquals(15, phone.state());
      phone.press(Phone.DOWN, 2);
      assertEquals(1, phone.getInt("Resources", "shownPage"));
      // Each SOFT_LEFT then moves on, to 17, then 12, and finally play in 5. These are the
      // objectives, HUD help and play screens that enterLevel goes through on a first entry.
      phone.press(Phone.SOFT_LEFT);
      assertEquals(17, phone.state());
      phone.press(Phone.SOFT_LEFT);
      assertEquals(12, phone.state());
      phone.press(Phone.SOFT_LEFT);
      assertEquals(5, phone.state());
      // The first pass checks the level entered above as level 0, and later passes go through
      // enterLevel. Level n belongs to chapter n / 2 + 1, so levels 6 and 7 are chapter 4.
      for (int level = 0; level < 8; level++) {
         if (level > 0) {
            phone.enterLevel(level);
         }
         assertEquals(level / 2 + 1, phone.getInt("Resources", "chapter"));
         assertEquals(6, ((Object[]) phone.get("TileMap", "units")).length);
         assertEquals(0, phone.getInt("TileMap", "followedUnit"));
         // Quits through the pause menu and ends on menu 0, where enterLevel can start the next
         // level.
         phone.press(Phone.SOFT_LEFT);
         phone.press(Phone.UP);
         phone.press(Phone.FIRE);
         phone.press(Phone.UP);
         phone.press(Phone.FIRE);
         assertEquals(0, phone.menu());
      }
   }

   @Test
   public void walkingTurnsStepsClimbsFallsPushesAndIsBlocked() throws Exception {
      Phone phone = new Phone().toMainMenu(0).enterLevel(0);
      Object player = phone.unit(0);
      assertEquals(0x3060E0, pixel(phone, 100, 100, 0x3060E0));
      // From (1, 1), the first RIGHT only turns to facing 1, and the second steps to (2, 1).
      phone.walk(Phone.RIGHT);
      assertArrayEquals(new int[] {1, 1, 6, 1}, at(player));
      phone.walk(Phone.RIGHT);
      assertArrayEquals(new int[] {2, 1, 6, 1}, at(player));
      assertEquals(0x3060E0, pixel(phone, 100, 100, 0x3060E0));
      // pixelPos is 15 on the low step at (3, 1) and 6 on the floor. The high step at (4, 1) stops
      // the next step.
      phone.walk(Phone.RIGHT);
      assertArrayEquals("climbs the low step", new int[] {3, 1, 15, 1}, at(player));
      phone.walk(Phone.RIGHT);
      assertArrayEquals("the high step blocks", new int[] {3, 1, 15, 1}, at(player));
      // The first UP turns the player, and the second steps off the low step to (3, 0), where
      // pixelPos falls back to 6.
      phone.walk(Phone.UP);
      phone.walk(Phone.UP);
      assertArrayEquals("falls to the floor", new int[] {3, 0, 6, 2}, at(player));
      phone.walk(Phone.RIGHT);
      phone.walk(Phone.RIGHT);
      assertArrayEquals("the wall blocks", new int[] {3, 0, 6, 1}, at(player));
      assertEquals(0x3060E0, pixel(phone, 100, 100, 0x3060E0));
      // LEFT turns and then steps twice, to (1, 0). DOWN turns and steps three times, to (1, 3),
      // and the last of these steps pushes unit 4 on to (1, 4).
      phone.walk(Phone.LEFT);
      phone.walk(Phone.LEFT);
      phone.walk(Phone.LEFT);
      phone.walk(Phone.DOWN);
      phone.walk(Phone.DOWN);
      phone.walk(Phone.DOWN);
      phone.walk(Phone.DOWN);
      assertArrayEquals("pushes the box", new int[] {1, 3, 6, 0}, at(player));
      assertArrayEquals(new int[] {1, 4, 6, 0}, at(phone.unit(4)));
      phone.walk(Phone.DOWN);
      assertArrayEquals("the box against the wall blocks", new int[] {1, 3, 6, 0}, at(player));
   }

   @Test
   public void thePauseMenuChoosesItemsResumesShowsObjectivesHelpSoundAndQuits() throws Exception {
      Phone phone = new Phone().toMainMenu(0).enterLevel(0);
      // The canvas is the MIDlet's static field game. hideNotify is called on it directly, as the
      // platform does when the app is hidden.
      Object canvas = Phone.read(null, phone.midlet.getClass(), "game");
      java.lang.reflect.Method hide = canvas.getClass().getDeclaredMethod("hideNotify");
      hide.setAccessible(true);
      // States 3 and 32 stay as they were when hidden. From state 5, hiding opens pause menu 4.
      phone.set("Resources", "previousState", 27);
      phone.set("Resources", "gameState", 3);
      hide.invoke(canvas);
      assertEquals("a level entry is left to the worker that runs it", 3, phone.state());
      phone.set("Resources", "gameState", 32);
      hide.invoke(canvas);
      assertEquals("so is loading the game data", 32, phone.state());
      phone.set("Resources", "gameState", 5);
      hide.invoke(canvas);
      assertEquals("hiding opens the pause menu", 4, phone.menu());
      assertEquals("titled Pause", 27, phone.getInt("Resources", "titleIndex"));
      // UP and FIRE open menu 5, the items list, with the cursor on 1. UP and FIRE again choose
      // entry 0 and return to play.
      phone.press(Phone.UP);
      phone.press(Phone.FIRE);
      assertEquals(5, phone.menu());
      assertEquals(1, phone.cursor());
      phone.press(Phone.UP);
      phone.press(Phone.FIRE);
      assertEquals(5, phone.state());
      // Choosing entry 0 leaves var 11 at 0 and var 12 at 6, the same as PlayTest's choose(phone,
      // 0).
      assertEquals(0, phone.var(11));
      assertEquals(6, phone.var(12));
      assertEquals(0, phone.getInt("Resources", "iconIndex"));
      // Each SOFT_LEFT from play opens the pause menu on entry 0. One DOWN reaches resume, two
      // reach objectives, and five reach the entry that opens menu 8.
      phone.press(Phone.SOFT_LEFT);
      phone.press(Phone.DOWN);
      phone.press(Phone.FIRE);
      assertEquals("resumed", 5, phone.state());
      phone.press(Phone.SOFT_LEFT);
      phone.press(Phone.DOWN, 2);
      phone.press(Phone.FIRE);
      assertEquals("objectives", 17, phone.state());
      // Leaving objectives or help returns to menu 4 with the cursor kept, so one more DOWN
      // reaches the next entry: help, and then sound.
      phone.press(Phone.SOFT_LEFT);
      assertEquals(4, phone.menu());
      phone.press(Phone.DOWN);
      phone.press(Phone.FIRE);
      assertEquals("help", 7, phone.state());
      phone.press(Phone.SOFT_LEFT);
      phone.press(Phone.DOWN);
      phone.press(Phone.FIRE);
      // The fifth entry of menu 4 reads 3 after it is chosen, and SOFT_RIGHT then returns to play.
      assertEquals(3, ((byte[][]) phone.get("Resources", "menuData"))[4][4]);
      phone.press(Phone.SOFT_RIGHT);
      assertEquals(5, phone.state());
      phone.press(Phone.SOFT_LEFT);
      phone.press(Phone.DOWN, 5);
      phone.press(Phone.FIRE);
      assertEquals(8, phone.menu());
      // UP and FIRE in menu 8 lead to the main menu, menuId 0 in state 4.
      phone.press(Phone.UP);
      phone.press(Phone.FIRE);
      assertEquals(0, phone.menu());
      assertEquals(4, phone.state());
   }

   @Test
   public void theMapShowsTerrainAndPlayerAndItsLegend() throws Exception {
      Phone phone = new Phone().toMainMenu(0).enterLevel(0);
      // POUND opens the map in state 13, and the wait lets it be drawn.
      phone.press(Phone.POUND);
      assertEquals(13, phone.state());
      Thread.sleep(200);
      // The 8x8 map starts at (92, 92), 3 pixels a cell: the player at (1, 1), a wall at (4, 0).
      assertEquals(0xFFFFFF, pixel(phone, 96, 96, 0xFFFFFF));
      assertEquals(0x8C8C96, pixel(phone, 105, 93, 0x8C8C96));
      assertEquals(0x6E7B5A, pixel(phone, 93, 93, 0x6E7B5A));
      // SOFT_LEFT switches to the legend in state 18 and back again, and POUND returns to play.
      phone.press(Phone.SOFT_LEFT);
      assertEquals(18, phone.state());
      phone.press(Phone.SOFT_LEFT);
      assertEquals(13, phone.state());
      phone.press(Phone.POUND);
      assertEquals(5, phone.state());
   }

}
