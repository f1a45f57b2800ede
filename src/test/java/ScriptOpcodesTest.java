/*
 * Builds a 5x5 world in the static fields of TileMap, Walker and Script, then runs one-line
 * scripts through TileMap.runScript. The tests check the script's state and pc, the camera fields,
 * Script.vars and the units' pending queues. Because all of this state is static, world() rebuilds
 * it before every test. The script builder is also used by ScriptBlocksTest. state() wraps one
 * line as a throwaway script with id 9 and returns its state: 0 when a condition held and 1 when
 * it failed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

/** The runScript opcodes that the levels use, on a 5x5 floor with units of type 0 and 1. */
public class ScriptOpcodesTest {

   /**
    * The same three units are also installed as TileMap.units, so scripts and tests see the same
    * objects.
    */
   Walker[] units;

   @Before
   public void world() {
      TileMap.width = 5;
      TileMap.height = 5;
      // All 25 bytes are 0, so every cell is kind 0, the floor.
      TileMap.cellMap = new byte[25];
      TileMap.cellStacks = new byte[][] {{0}, {1}};
      TileMap.cellHeights = new byte[2];
      // Kind 0: floor 6 high; kind 1: wall 42 high.
      TileMap.cellData = new byte[] {0, 0, 0, 6, 1, 0, 1, 0, 0, 42, 1, 0};
      TileMap.cellCount = 0;
      // Type 0: 27 high, 3 ticks a cell. Type 1: 40 high.
      Walker.unitStats = new byte[] {27, 12, 3, 0, 1, 0, 40, 0, 3, 0, 1, 0};
      Walker.frameTable = new byte[][] {{0, 0, 0, 0}};
      Script.vars = new byte[256];
      // Scripts 0 and 1 hold only the builder's leading line; the tests replace entries by index.
      TileMap.scripts = new Script[] {script(0), script(1)};
      units = new Walker[3];
      TileMap.units = units;
      // Each row is x, y and type. Unit 0 is type 0 at (0,0), unit 1 is type 0 at (3,0), and unit
      // 2 is type 1 at (0,4).
      int[][] at = {{0, 0, 0}, {3, 0, 0}, {0, 4, 1}};
      for (int i = 0; i < 3; i++) {
         units[i] = new Walker();
         units[i].init(at[i][0], at[i][1], 6, i, at[i][2]);
         // The cell index is x + y * 5. The slot that occupy returns becomes the unit's only cell
         // slot.
         units[i].cellSlots = new byte[] {(byte) TileMap.occupy(i, at[i][0] + at[i][1] * 5)};
      }
   }

   static Script script(int id, int[]... lines) {
      Script script = new Script(id);
      // This leading one-byte line shifts every given line up by one, which is what the pc values
      // in the tests count.
      script.addLine(new byte[] {0});
      for (int[] line : lines) {
         byte[] bytes = new byte[line.length];
         for (int i = 0; i < line.length; i++) {
            // The narrowing cast lets callers write 254 or 255 as plain ints.
            bytes[i] = (byte) line[i];
         }
         script.addLine(bytes);
      }
      return script;
   }

   static int state(int unit, int... line) {
      Script s = script(9, line);
      TileMap.runScript(unit, s);
      return s.state;
   }

   @Test
   public void conditionsCompareWithTheResultVariableThatNeighboursSet() {
      Script.vars[1] = 7;
      Script.vars[255] = 7;
      // An argument of 255 reads vars[255] instead of a literal: 7 against 7 holds (state 0), and
      // 7 against 6 fails (state 1).
      assertEquals(0, state(0, 22, 1, 255));
      Script.vars[255] = 6;
      assertEquals(1, state(0, 22, 1, 255));
      units[0].facing = 1;
      units[1].cellX = 1;
      // The cell lists are kept apart from cellX, so moving unit 1 to (1,0) by hand also vacates
      // its old cell and occupies cell 1.
      TileMap.cells[units[1].cellSlots[0]].vacate(1);
      units[1].cellSlots = new byte[] {(byte) TileMap.occupy(1, 1)};
      // With facing 1 the neighbour at cell 1 passes opcode 28 and vars[255] becomes 1. With
      // facing 0 the same check fails.
      assertEquals(0, state(0, 28, 0));
      assertEquals(1, Script.vars[255]);
      units[0].facing = 0;
      assertEquals(1, state(0, 28, 0));
   }

   @Test
   public void aPathIsWalkedPointByPointThenItsLineEnds() {
      Walker.paths = new byte[][] {{0, 0, 2, 0, 2, 2}};
      TileMap.scripts[1] = script(1, new int[] {1, 0, 0}, new int[] {14, 9, 1}, new int[] {32});
      units[0].pending.insert(1, 0);
      // The loop is capped at 60 ticks, so a walk that never finishes fails the assertion instead
      // of looping forever.
      for (int i = 0; i < 60 && Script.vars[9] == 0; i++) {
         TileMap.updateUnits();
      }
      assertEquals(1, Script.vars[9]);
      assertEquals(2, units[0].cellX);
      assertEquals(2, units[0].cellY);
   }

   @Test
   public void aCameraPanMovesBySpeedOnEveryAxisUntilAllArrive() {
      TileMap.followedUnit = 0;
      // To cell (2, 1) at height 6, 9 world units a call.
      Script pan = script(9, new int[] {43, 2, 1, 6, 8});
      TileMap.runScript(0, pan);
      assertEquals(-1, TileMap.followedUnit);
      assertEquals(9, TileMap.camX);
      assertEquals(9, TileMap.camY);
      assertEquals(1, pan.pc);
      TileMap.runScript(0, pan);
      TileMap.runScript(0, pan);
      // Y reaches its target of 18 after two calls and holds there while X keeps moving.
      assertEquals(18, TileMap.camY);
      assertEquals(1, pan.pc);
      TileMap.runScript(0, pan);
      assertEquals(36, TileMap.camX);
      // On the fourth call X also arrives, at 36, and only then does pc move past the pan line.
      assertEquals(2, pan.pc);
   }

   @Test
   public void lineOfSightIsClearOrBlockedByGroundByAUnitOrByRange() {
      Script.vars[20] = 3;
      assertEquals("clear", 0, state(0, 67, 0, 1, 20));
      Script.vars[20] = 2;
      // Units 0 and 1 are three cells apart, so range 3 reaches and range 2 does not.
      assertEquals("out of range", 1, state(0, 67, 0, 1, 20));
      Script.vars[20] = 3;
      TileMap.cellMap[2] = 1;
      assertEquals("a wall between", 1, state(0, 67, 0, 1, 20));
      TileMap.cellMap[2] = -1;
      assertEquals("an empty cell between", 0, state(0, 67, 0, 1, 20));
      TileMap.cellMap[10] = -1;
      Script.vars[20] = 4;
      // Unit 2 is four cells below unit 0, and cell 10, which is (0,2), lies on the line between
      // them.
      assertEquals("an empty cell on a mostly vertical line", 0, state(0, 67, 0, 2, 20));
      Script.vars[20] = 3;
      TileMap.cellMap[2] = 0;
      units[2].cellY = 0;
      units[2].cellX = 1;
      TileMap.cells[units[2].cellSlots[0]].vacate(2);
      TileMap.occupy(2, 1);
      // Unit 2 is type 1, 40 high against type 0's 27. Standing at (1,0), it blocks the line from
      // unit 0 to unit 1.
      assertEquals("a taller unit between", 1, state(0, 67, 0, 1, 20));
   }

   @Test
   public void queuedScriptsAreCopiedWhenRunningElsewhereAndRemovedById() {
      Script.vars[9] = 0;
      TileMap.runScript(0, script(9, new int[] {2, 1, 1}));
      assertArrayEquals(new int[] {1}, pending(1));
      TileMap.runScript(0, script(9, new int[] {2, 0, 1}));
      assertEquals(3, TileMap.scripts.length);
      assertEquals(1, TileMap.scripts[2].id);
      assertSame(TileMap.scripts[1].lines, TileMap.scripts[2].lines);
      // Unit 1 still holds script 1, so unit 0 gets a copy appended at index 2 with the same id
      // and the same lines. Unit 0's queue holds that index.
      assertArrayEquals(new int[] {2}, pending(0));
      TileMap.runScript(0, script(9, new int[] {2, 1, 1}));
      // Queuing script 1 on a unit that already holds it adds nothing.
      assertArrayEquals("already held", new int[] {1}, pending(1));
      TileMap.runScript(0, script(9, new int[] {47, 1, 1}, new int[] {48, 0}));
      assertArrayEquals(new int[0], pending(1));
      assertArrayEquals(new int[0], pending(0));
   }

   int[] pending(int unit) {
      IntList list = units[unit].pending;
      int[] ids = new int[list.size];
      // Only size entries are copied, so spare capacity in the backing array never reaches the
      // assertions.
      System.arraycopy(list.values, 0, ids, 0, list.size);
      return ids;
   }

}
