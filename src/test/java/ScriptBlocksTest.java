/*
 * Runs hand-built scripts through TileMap.runScript to check how conditions open, skip and close
 * blocks, and how the restart and end lines choose where the next run starts. Every line is built
 * by ScriptOpcodesTest.script, and every result is read from the static Script.vars array.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** TileMap.runScript: conditions, blocks (9 open, 24 else, 10 close), restart (65), end (32). */
public class ScriptBlocksTest {

   @Before
   public void clearVars() {
      // Script.vars is static, so it is replaced with 256 zeros before each test; otherwise one
      // test's values would leak into the next.
      Script.vars = new byte[256];
   }

   private static Script script(int[]... lines) {
      // The shared builder puts a one-byte line before the given ones, so pc index 1 is the first
      // line written here.
      return ScriptOpcodesTest.script(0, lines);
   }

   /** if vars[1] == 5 { vars[2] = 1 } else { vars[2] = 2 }; vars[3] = 7; end */
   private static Script ifElse() {
      return script(new int[] {22, 1, 5}, new int[] {9}, new int[] {14, 2, 1}, new int[] {24},
            new int[] {14, 2, 2}, new int[] {10}, new int[] {14, 3, 7}, new int[] {32});
   }

   @Test
   public void aPassingConditionRunsTheBlockAndSkipsTheElse() {
      Script.vars[1] = 5;
      Script s = ifElse();
      TileMap.runScript(0, s);
      assertEquals(1, Script.vars[2]);
      assertEquals(7, Script.vars[3]);
      // Running into end (32) leaves pc at 0, so the next run starts from the top.
      assertEquals(0, s.pc);
   }

   @Test
   public void aFailingConditionSkipsTheBlockAndRunsTheElse() {
      Script.vars[1] = 4;
      TileMap.runScript(0, ifElse());
      assertEquals(2, Script.vars[2]);
      assertEquals(7, Script.vars[3]);
   }

   @Test
   public void aSkippedBlockSkipsTheBlocksNestedInIt() {
      Script.vars[1] = 4;
      // vars[1] > 5 fails (25); inside its block, vars[1] == 4 would pass (22).
      TileMap.runScript(0, script(new int[] {25, 1, 5}, new int[] {9}, new int[] {14, 2, 9},
            new int[] {22, 1, 4}, new int[] {9}, new int[] {14, 2, 8}, new int[] {10},
            new int[] {10}, new int[] {14, 3, 7}));
      // vars[2] stays 0. The skip paired the first close with the inner open and kept skipping
      // until the second close; only then did vars[3] = 7 run.
      assertEquals(0, Script.vars[2]);
      assertEquals(7, Script.vars[3]);
   }

   @Test
   public void restartRunsFromTheFirstLineUntilALineWaits() {
      // vars[4] += 1; wait one call; restart
      Script s = script(new int[] {15, 4, 1}, new int[] {33, 2}, new int[] {65});
      TileMap.runScript(0, s);
      assertEquals(1, Script.vars[4]);
      TileMap.runScript(0, s);
      assertEquals(2, Script.vars[4]);
      // On the second call the wait is over, 65 jumps back to the first line, and the add gives 2.
      // The wait then stops the run again at index 2, which counts the builder's leading line.
      assertEquals(2, s.pc);
   }

   @Test
   public void anEndedScriptStartsOverOnItsNextRun() {
      Script s = script(new int[] {15, 4, 1}, new int[] {32}, new int[] {15, 4, 10});
      TileMap.runScript(0, s);
      TileMap.runScript(0, s);
      // The first run adds 1 and ends before the add of 10. The second run starts over and adds 1
      // again, giving 2, not 11.
      assertEquals(2, Script.vars[4]);
   }

}
