/*
 * Plays the first level, and in one test the eighth, by Phone key presses on a fresh record store.
 * It checks what the level scripts leave in Script.vars and in Resources: var 43 rises with each
 * target out, var 36 with each shot, and var 12 falls with each shot of the chosen item. Helpers
 * walk the player step by step from the start at (1, 1) to each target and choose entries from the
 * items list. The restart test relies on Phone's in-memory record store outliving the restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * What the level scripts make of play: actions and aiming, level events, completing a level,
 * failing it, and progress kept over a restart.
 */
public class PlayTest {

   /** From the start at (1, 1) to (5, 1), facing the first target at (6, 1). */
   static void toFirstTarget(Phone phone) throws Exception {
      // DOWN goes to (1, 2), four RIGHT steps to (5, 2), then UP to (5, 1). step turns the player
      // first when needed.
      phone.step(Phone.DOWN);
      for (int i = 0; i < 4; i++) {
         phone.step(Phone.RIGHT);
      }
      phone.step(Phone.UP);
      phone.face(Phone.RIGHT);
   }

   /** From (5, 1) to (5, 3), facing the second target at (6, 3). */
   static void toSecondTarget(Phone phone) throws Exception {
      // Two DOWN steps from (5, 1) reach (5, 3).
      phone.step(Phone.DOWN);
      phone.step(Phone.DOWN);
      phone.face(Phone.RIGHT);
   }

   /** Takes out both targets with bare hands, which completes the level. */
   static void takeOutBothTargets(Phone phone) throws Exception {
      toFirstTarget(phone);
      phone.press(Phone.FIRE);
      toSecondTarget(phone);
      phone.press(Phone.FIRE);
      // State 10 follows once the second target is out.
      phone.waitFor(10);
   }

   static byte[] items(Phone phone) throws Exception {
      return ((byte[][]) phone.get("Resources", "menuData"))[5];
   }

   /** Opens the items list from play and chooses the entry at index. */
   static void choose(Phone phone, int index) throws Exception {
      // SOFT_LEFT opens the pause menu on its first entry, and FIRE opens the items list. The
      // cursor is then moved one press at a time.
      phone.press(Phone.SOFT_LEFT);
      phone.press(Phone.FIRE);
      while (phone.cursor() != index) {
         phone.press(phone.cursor() < index ? Phone.DOWN : Phone.UP);
      }
      phone.press(Phone.FIRE);
   }

   static short[] levelIndexes(Phone phone) throws Exception {
      return (short[]) phone.get("Resources", "levelIndexes");
   }

   @Test
   public void actionsTakeOutAimHitMissLowerTheAimAndOpenHelp() throws Exception {
      Phone phone = new Phone().toMainMenu(0).enterLevel(0);
      // Key 0 opens help at section 1, while opcode 130 in CommandsTest opens section 2.
      phone.press('0');
      assertEquals("help section 1", 26, phone.state());
      assertEquals(1, phone.getInt("Resources", "shownPage"));
      phone.press(Phone.SOFT_LEFT);
      assertEquals(5, phone.state());
      toFirstTarget(phone);
      phone.press(Phone.FIRE);
      assertEquals(1, phone.var(43));
      // Index 14 of the 8-wide map is (6, 1), the first target's cell. It reads 0 once no unit
      // holds it.
      assertEquals("the target left its cell", 0, ((byte[]) phone.get("TileMap", "cellMap"))[14]);
      choose(phone, 0);
      assertEquals(6, phone.var(12));
      phone.press(Phone.FIRE);
      // FIRE with an item chosen starts aiming with var 8 at 2. '8', UP and '2' bring it to 5, and
      // '8' brings it back to 2.
      assertEquals("aiming", 2, phone.var(8));
      phone.press('8');
      phone.press(Phone.UP);
      phone.press('2');
      assertEquals(5, phone.var(8));
      phone.press('8');
      assertEquals(2, phone.var(8));
      // No chance at aim level 2: the shot misses, and popup 1 says so.
      ((byte[]) phone.get("Resources", "itemInfo"))[4] = -1;
      // The miss still uses a shot, taking var 12 from 6 to 5. It counts the shot in var 36, ends
      // aiming, and shows the popup that starts at levelIndexes[9].
      phone.press(Phone.FIRE);
      assertEquals(0, phone.var(8));
      assertEquals(5, phone.var(12));
      assertEquals(1, phone.var(36));
      assertEquals(levelIndexes(phone)[9], phone.getInt("Resources", "popupStart"));
      phone.press(Phone.FIRE);
      phone.press(Phone.SOFT_RIGHT);
      // After FIRE and SOFT_RIGHT, var 8 is 0.
      assertEquals("aim lowered", 0, phone.var(8));
      toSecondTarget(phone);
      // Item 1, given three shots and a sure hit at aim level 2 in its own record, hits there.
      ((byte[]) phone.get("Resources", "itemCounts"))[1] = 3;
      ((byte[]) phone.get("Resources", "itemInfo"))[12] = 100;
      choose(phone, 1);
      phone.press(Phone.FIRE);
      phone.press(Phone.FIRE);
      // One shot takes item 1's count from 3 to 2.
      assertEquals(2, phone.var(12));
      phone.waitFor(10);
      assertEquals("the hit took out the last target", 2, phone.var(43));
   }

   @Test
   public void eventsPopupItemsTextPageLetterboxAndPatrol() throws Exception {
      Phone phone = new Phone().toMainMenu(0).enterLevel(0);
      // Facing left from the start and pressing FIRE adds item 5, so the list reads 0, 1, 5, and
      // shows the popup at levelIndexes[8].
      phone.face(Phone.LEFT);
      phone.press(Phone.FIRE);
      assertArrayEquals(new byte[] {0, 1, 5}, items(phone));
      assertTrue(phone.getInt("Resources", "popupOffset") > 0);
      assertEquals(levelIndexes(phone)[8], phone.getInt("Resources", "popupStart"));
      phone.press(Phone.STAR);
      phone.waitFor(28);
      // camX and camY are sampled only while followedUnit is negative, so camera keeps the last
      // position of state 28 in which no unit was followed.
      int[] camera = new int[2];
      while (phone.state() == 28) {
         if (phone.getInt("TileMap", "followedUnit") < 0) {
            camera[0] = phone.getInt("TileMap", "camX");
            camera[1] = phone.getInt("TileMap", "camY");
         }
         Thread.sleep(20);
      }
      assertArrayEquals("the camera went over the targets", new int[] {108, 36}, camera);
      assertEquals(5, phone.state());
      assertEquals(0, phone.getInt("TileMap", "followedUnit"));
      // Entry 2 is item 5, which var 11 then holds. STAR now opens the text page in state 9, whose
      // first line starts at levelIndexes[26], and uses the item up.
      choose(phone, 2);
      assertEquals(5, phone.var(11));
      phone.press(Phone.STAR);
      phone.waitFor(9);
      assertEquals(levelIndexes(phone)[26], ((short[]) phone.get("Resources", "lineBreaks"))[0]);
      assertArrayEquals("the item was used up", new byte[] {0, 1}, items(phone));
      phone.press(Phone.SOFT_LEFT);
      assertEquals(5, phone.state());
      // The guard walks to (6, 7) and back to (1, 7): east, facing 1, then west, facing 3.
      Object guard = phone.unit(1);
      int furthest = 0;
      // Runs at most 200 times 50 ms, until the guard no longer faces east and has reached column
      // 5. Every sample must lie on row 7.
      for (int i = 0; i < 200 && (Phone.field(guard, "facing") == 1 || furthest < 5); i++) {
         furthest = Math.max(furthest, Phone.field(guard, "cellX"));
         assertEquals(7, Phone.field(guard, "cellY"));
         Thread.sleep(50);
      }
      assertEquals(5, furthest);
      assertEquals(3, Phone.field(guard, "facing"));
   }

   @Test
   public void completingALevelShowsResultsSavesAndUnlocksTheNextKeptOverARestart()
         throws Exception {
      Phone phone = new Phone().toMainMenu(0).enterLevel(0);
      // Item 5 is picked up first, so the restart can show it kept in menu 5.
      phone.face(Phone.LEFT);
      phone.press(Phone.FIRE);
      takeOutBothTargets(phone);
      phone.press(Phone.SOFT_LEFT);
      assertEquals(16, phone.state());
      // A run with no shots and no alarms rates 40, as in CommandsTest's first results case.
      // Unlocking level 2 also writes 2 as the first byte of the progress record.
      assertEquals(40, ((byte[]) phone.get("Resources", "ratings"))[0]);
      assertEquals(2, phone.getInt("Resources", "unlockedLevels"));
      assertEquals(2, Phone.record()[0]);
      short[] texts = (short[]) phone.get("Resources", "textOffsets");
      byte[] results = (byte[]) phone.get("Resources", "dynamicText");
      // The results text must end with text piece 40, the rating's own piece.
      byte[] silent = java.util.Arrays.copyOfRange((byte[]) phone.get("Resources", "textData"),
            texts[40], texts[41]);
      assertArrayEquals(silent, java.util.Arrays.copyOfRange(results,
            results.length - silent.length, results.length));
      phone.press(Phone.SOFT_LEFT);
      assertEquals(0, phone.menu());
      // restart keeps the record store, so the unlocked count, the items and the rating come back
      // from it.
      phone = phone.restart().toMainMenu(0);
      assertEquals(2, phone.getInt("Resources", "unlockedLevels"));
      byte[][] menus = (byte[][]) phone.get("Resources", "menuData");
      assertArrayEquals(new byte[] {65, 66}, menus[7]);
      assertEquals(24, menus[0][0]);
      assertArrayEquals(new byte[] {0, 1, 5}, menus[5]);
      assertEquals(40, ((byte[]) phone.get("Resources", "ratings"))[0]);
   }

   @Test
   public void completingTheEighthLevelShowsTheOverallRating() throws Exception {
      Phone phone = new Phone().toMainMenu(0);
      phone.set("Resources", "unlockedLevels", 8);
      phone.call("Resources", "buildLevelLabels");
      byte[] ratings = (byte[]) phone.get("Resources", "ratings");
      // Levels 0 to 6 each get rating 38 before the eighth level is completed.
      java.util.Arrays.fill(ratings, 0, 7, (byte) 38);
      phone.enterLevel(7);
      takeOutBothTargets(phone);
      phone.press(Phone.SOFT_LEFT);
      // From the results, a second SOFT_LEFT reaches state 19, whose first line is piece 42, that
      // is 4 + 38 from the ratings set above.
      phone.press(Phone.SOFT_LEFT);
      assertEquals(19, phone.state());
      short[] texts = (short[]) phone.get("Resources", "textOffsets");
      assertEquals("overall rating 4 + 38", texts[42],
            ((short[]) phone.get("Resources", "lineBreaks"))[0]);
      phone.press(Phone.SOFT_LEFT);
      // State 31 shows piece 48, and the last SOFT_LEFT returns to the main menu.
      assertEquals(31, phone.state());
      assertEquals(texts[48], ((short[]) phone.get("Resources", "lineBreaks"))[0]);
      phone.press(Phone.SOFT_LEFT);
      assertEquals(4, phone.state());
      assertEquals(0, phone.menu());
   }

   @Test
   public void beingSeenRaisesTheAlarmAndFailsTheLevel() throws Exception {
      Phone phone = new Phone().toMainMenu(0).enterLevel(0);
      // DOWN, RIGHT and RIGHT reach (3, 2). Then up to three more DOWN steps are taken while play
      // lasts.
      phone.step(Phone.DOWN);
      phone.step(Phone.RIGHT);
      phone.step(Phone.RIGHT);
      for (int i = 0; i < 3 && phone.state() == 5; i++) {
         phone.step(Phone.DOWN);
      }
      assertEquals(11, phone.state());
      // Being seen gives the same tint, sound and var 37 as the alarm with vars[0] at 2 in
      // CommandsTest, and the level ends failed in state 11.
      assertEquals(((int[]) phone.get("Resources", "tints"))[2],
            phone.getInt("Resources", "tintColor"));
      assertEquals(3, phone.getInt("Resources", "currentSound"));
      assertEquals(1, phone.var(37));
      phone.press(Phone.SOFT_LEFT);
      assertEquals(4, phone.state());
      assertEquals(0, phone.menu());
      // Failing the level unlocks nothing beyond the first level.
      assertFalse(phone.getInt("Resources", "unlockedLevels") > 1);
   }

}
