/*
 * Runs Walker's movement rules on a one-row map with the player, type 0, at x 0 and a pushable
 * box, type 1, at x 3. probeCell gives a surface height, or -999 where a move is blocked. tryMove
 * reports whether a step started, and updateUnits then moves the units tick by tick. Occupancy
 * lives in TileMap's cell lists, which is why every move by hand vacates the old cell and occupies
 * the new one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Walker.tryMove, probeCell, advance and computeStop on a one-row map. */
public class WalkerRulesTest {

   // A row of cells: floor, low step, floor, floor, floor, wall. Kinds: 0 floor 6 high,
   // 1 wall 42 high, 2 low step 15 high.
   static final byte[] ROW = {0, 2, 0, 0, 0, 1};

   Walker player;
   Walker box;

   @Before
   public void world() {
      TileMap.width = ROW.length;
      TileMap.height = 1;
      // The copy lets tests change cells without touching ROW.
      TileMap.cellMap = ROW.clone();
      TileMap.cellStacks = new byte[][] {{0}, {1}, {2}};
      TileMap.cellHeights = new byte[3];
      TileMap.cellData = new byte[] {0, 0, 0, 6, 1, 0, 1, 0, 0, 42, 1, 0, 2, 0, 0, 15, 1, 0};
      TileMap.cellCount = 0;
      // Type 0: 27 high, steps up 12, 3 ticks a cell. Type 1: 18 high, pushable (flag 4).
      Walker.unitStats = new byte[] {27, 12, 3, 0, 1, 0, 18, 0, 3, 4, 1, 0};
      Walker.frameTable = new byte[][] {{0, 0, 0, 0}};
      TileMap.units = new Walker[] {new Walker(), new Walker()};
      player = TileMap.units[0];
      box = TileMap.units[1];
      place(player, 0, 0, 0);
      place(box, 1, 3, 1);
   }

   static void place(Walker unit, int id, int x, int type) {
      unit.init(x, 0, 6, id, type);
      // With one row, x is also the cell index.
      unit.cellSlots = new byte[] {(byte) TileMap.occupy(id, x)};
   }

   /** Ticks the units until neither moves. */
   static void settle() {
      // Twenty ticks at 3 ticks a cell give room for every step these tests start.
      for (int i = 0; i < 20; i++) {
         TileMap.updateUnits();
      }
   }

   @Test
   public void probingGivesTheSurfaceOrBlocksAtWallsAndEdges() {
      assertEquals(15, player.probeCell(1, 0, 1));
      // An x of -1 lies off the map, so it blocks.
      assertEquals(-999, player.probeCell(-1, 0, 3));
      TileMap.cellMap[1] = -1;
      assertEquals("an empty cell", -999, player.probeCell(1, 0, 1));
      player.cellX = 4;
      // From x 4, the wall at x 5 blocks too.
      assertEquals(-999, player.probeCell(5, 0, 1));
   }

   @Test
   public void aStepOverTheBorderListsTheUnitInBothCellsThenOnlyTheNewOne() {
      TileMap.cells[player.cellSlots[0]].vacate(0);
      place(player, 0, 2, 0);
      assertTrue(player.tryMove(1));
      // A second tryMove fails while the first step is still under way.
      assertFalse(player.tryMove(1));
      TileMap.updateUnits();
      int from = TileMap.findCellIndex(2), to = TileMap.findCellIndex(3);
      assertEquals(0, TileMap.cells[from].occupants.values[0]);
      // One tick into the step, unit 0 is listed in both cells.
      assertEquals(0, TileMap.cells[to].occupants.values[0]);
      settle();
      assertEquals(3, player.cellX);
      assertEquals(0, player.offsetX);
      // Once empty, cell 2 has no cell record, though cellMap still gives its kind, 0.
      assertEquals(-1, TileMap.findCellIndex(2));
      assertEquals(0, TileMap.cellMap[2]);
      assertArrayEquals(new byte[] {(byte) TileMap.findCellIndex(3)}, player.cellSlots);
   }

   @Test
   public void aUnitClimbsALowStepAndFallsFromIt() {
      player.tryMove(1);
      settle();
      assertEquals(1, player.cellX);
      // The step at x 1 is 15 high, 9 above the 6 floor and within type 0's step-up of 12, so the
      // player climbs onto it.
      assertEquals(15, player.pixelPos);
      player.tryMove(1);
      settle();
      assertEquals(2, player.cellX);
      assertEquals(6, player.pixelPos);
      // Walking off to the floor, the player falls back to 6, and verticalSpeed is back at 0 after
      // landing.
      assertEquals(0, player.verticalSpeed);
   }

   @Test
   public void aPushedUnitMovesAheadUnlessSomethingBlocksIt() {
      TileMap.cells[player.cellSlots[0]].vacate(0);
      place(player, 0, 2, 0);
      assertTrue(player.tryMove(1));
      settle();
      assertEquals(3, player.cellX);
      // The player moving from 2 to 3 pushes the box, which has flag 4, from 3 to 4.
      assertEquals(4, box.cellX);
      assertFalse("the wall stops the box", player.tryMove(1));
      settle();
      assertEquals(3, player.cellX);
      // The wall at x 5 stops the box, so neither unit moves.
      assertEquals(4, box.cellX);
   }

}
