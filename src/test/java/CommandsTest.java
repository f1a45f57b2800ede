/*
 * Calls Resources.handleCommand directly by opcode, on one level that Phone.pausedInLevel has
 * stopped, so reflection calls and field writes do not race the worker thread. The first test
 * checks each opcode range by the state it leaves and the second checks the alarm. The last sets
 * the result variables, presses the soft key through updateInput and compares dynamicText with
 * text rebuilt from textData. All three tests share the one phone, so each sets gameState or
 * chapter before relying on it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Resources.handleCommand's ranges and the results text, in a level with the game paused. */
public class CommandsTest {

   static Phone phone;

   @BeforeClass
   public static void level() throws Exception {
      phone = Phone.pausedInLevel();
   }

   static void command(int opcode) throws Exception {
      phone.call("Resources", "handleCommand", opcode);
   }

   @Test
   public void everyRangeOfCommandsHasItsEffect() throws Exception {
      // State 5 is the play state that Phone.enterLevel waits for.
      phone.set("Resources", "gameState", 5);
      command(1);
      assertTrue("popup", phone.getInt("Resources", "popupOffset") > 0);
      command(15);
      assertEquals("below 18 a popup in chapters 1-2", 5, phone.state());
      phone.set("Resources", "chapter", 3);
      command(15);
      assertEquals("from 14 a text page in chapters 3-4", 9, phone.state());
      // Chapter goes back to 1 before the later opcodes.
      phone.set("Resources", "chapter", 1);
      command(130);
      assertEquals(26, phone.state());
      assertEquals("help section 2", 2, phone.getInt("Resources", "shownPage"));
      command(251);
      command(245);
      command(245);
      // After 251 and 245 twice, the items list reads 0, 1, 2, 8.
      assertArrayEquals(new byte[] {0, 1, 2, 8}, PlayTest.items(phone));
      command(248);
      command(244);
      // 248 and then 244 leave the list unchanged.
      assertArrayEquals(new byte[] {0, 1, 2, 8}, PlayTest.items(phone));
      phone.set("Resources", "gameState", 5);
      command(252);
      assertEquals(28, phone.state());
      command(252);
      assertEquals(5, phone.state());
      // 254 leads to state 10, which PlayTest reaches on completing a level, and 255 leads to
      // state 11, which it reaches on failing one.
      command(254);
      assertEquals(10, phone.state());
      command(255);
      assertEquals(11, phone.state());
   }

   @Test
   public void theAlarmTintsPlaysCountsAndQueuesScript15() throws Exception {
      byte[] vars = (byte[]) phone.get("Script", "vars");
      int[] tints = (int[]) phone.get("Resources", "tints");
      // vars[0] picks the tint and the sound: 1 gives tints[1] and sound 2, and 2 gives tints[2]
      // and sound 3. Only the second raises vars[37] to 1, and vars[9] rises by one with each
      // call, to 3 and then 4.
      vars[0] = 1;
      vars[37] = 0;
      command(253);
      assertEquals(tints[1], phone.getInt("Resources", "tintColor"));
      assertEquals(2, phone.getInt("Resources", "currentSound"));
      assertEquals(0, vars[37]);
      assertEquals(3, vars[9]);
      vars[0] = 2;
      command(253);
      assertEquals(tints[2], phone.getInt("Resources", "tintColor"));
      assertEquals(3, phone.getInt("Resources", "currentSound"));
      assertEquals(1, vars[37]);
      assertEquals(4, vars[9]);
      Object player = phone.unit(0);
      Object pending = Phone.read(player, player.getClass(), "pending");
      int[] queued = (int[]) Phone.read(pending, pending.getClass(), "values");
      // Script 15 must be the last entry in the player's pending list.
      assertEquals(15, queued[Phone.field(pending, "size") - 1]);
   }

   /** The text that the results should show, from the pieces 32..36 and the rating. */
   static byte[] expected(int[] numbers, int rating) throws Exception {
      // Piece k is textData from textOffsets[k] to textOffsets[k + 1]. The text is pieces 32 to
      // 35, each followed by its number, then piece 36 and the rating's own piece.
      byte[] text = (byte[]) phone.get("Resources", "textData");
      short[] at = (short[]) phone.get("Resources", "textOffsets");
      int zero = phone.getInt("Resources", "digitBase");
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      for (int i = 0; i < 4; i++) {
         b.write(text, at[32 + i], at[33 + i] - at[32 + i]);
         if (numbers[i] >= 10) {
            // Digit codes count down from digitBase, so 12 is written as digitBase - 1 and then
            // digitBase - 2, and a number below 10 gets one digit.
            b.write(zero - numbers[i] / 10);
         }
         b.write(zero - numbers[i] % 10);
      }
      b.write(text, at[36], at[37] - at[36]);
      b.write(text, at[rating], at[rating + 1] - at[rating]);
      return b.toByteArray();
   }

   /** Shots 36, targets 35, taken out 43, alarms 37, guards 39; then the results key. */
   static void results(int shots, int targets, int out, int alarms, int guards, int rating)
         throws Exception {
      byte[] vars = (byte[]) phone.get("Script", "vars");
      vars[36] = (byte) shots;
      vars[35] = (byte) targets;
      vars[43] = (byte) out;
      vars[37] = (byte) alarms;
      vars[39] = (byte) guards;
      // In state 10, with level slot 0 and chapter 1, the soft key leads to the results in state
      // 16 and stores the rating in ratings[0].
      phone.set("Resources", "gameState", 10);
      phone.set("Resources", "levelSlot", 0);
      phone.set("Resources", "chapter", 1);
      phone.key("keyPressed", Phone.SOFT_LEFT);
      // With the worker stopped, updateInput is called here so the pressed key is taken before it
      // is released.
      phone.call("Resources", "updateInput");
      phone.key("keyReleased", Phone.SOFT_LEFT);
      assertEquals(16, phone.state());
      assertEquals(rating, ((byte[]) phone.get("Resources", "ratings"))[0]);
      assertArrayEquals(expected(new int[] {shots, targets, out, alarms}, rating),
            (byte[]) phone.get("Resources", "dynamicText"));
   }

   @Test
   public void theResultsTextShowsTheCountsAndTheRatingOfEachBranch() throws Exception {
      // No shots, two targets both out and no alarms rate 40. 11 of 12 targets out rates 39, and
      // so do 15 alarms. 3 shots rate 37, and 10 shots with 20 guards rate 38. The counts 12, 11,
      // 10 and 15 exercise the tens digit.
      results(0, 2, 2, 0, 1, 40);
      results(0, 12, 11, 0, 1, 39);
      results(0, 2, 2, 15, 1, 39);
      results(3, 2, 2, 0, 1, 37);
      results(10, 2, 2, 0, 20, 38);
   }

}
