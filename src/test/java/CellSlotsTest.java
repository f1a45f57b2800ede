/*
 * Tests how units take and give up the slots of a tiny 4x4 map. map() rebuilds the static state of
 * TileMap and Walker before each test, so no test sees another's cells. occupy answers with a slot
 * index, or -1 when the unit is already listed. While a map cell is in use it reads -2 in cellMap,
 * and its slot keeps the value it replaced in kind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** TileMap.occupy and release, and Cell.vacate: the slots that hold the units of a map cell. */
public class CellSlotsTest {

   @Before
   public void map() {
      // Cell values repeat 0 1 2 3 along each row, so index 5 holds 1, index 6 holds 2 and index
      // 10 holds 2.
      TileMap.width = 4;
      TileMap.height = 4;
      TileMap.cellMap = new byte[] {0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3};
      TileMap.cellCount = 0;
      // Type 0 is 10 pixels tall; one frame table row for the four facings.
      Walker.unitStats = new byte[] {10, 0, 3, 0, 1, 0};
      Walker.frameTable = new byte[][] {{0, 0, 0, 0}};
      TileMap.units = new Walker[3];
      for (int i = 0; i < 3; i++) {
         TileMap.units[i] = new Walker();
      }
      TileMap.units[0].init(1, 1, 12, 0, 0);
      TileMap.units[1].init(1, 1, 0, 1, 0);
      TileMap.units[2].init(1, 1, 24, 2, 0);
   }

   /**
    * Copies only the first size entries, because IntList grows by four and leaves unused room
    * after them.
    */
   private int[] occupants(int slot) {
      IntList list = TileMap.cells[slot].occupants;
      int[] ids = new int[list.size];
      System.arraycopy(list.values, 0, ids, 0, list.size);
      return ids;
   }

   @Test
   public void occupantsStayOrderedLowestFirstAndAreListedOnce() {
      int slot = TileMap.occupy(0, 5);
      assertEquals(slot, TileMap.occupy(2, 5));
      assertEquals(slot, TileMap.occupy(1, 5));
      // The order 1, 0, 2 follows the units' third init arguments, 0, 12 and 24, lowest first.
      assertArrayEquals(new int[] {1, 0, 2}, occupants(slot));
      // Occupying the same cell again with unit 0 returns -1 and leaves the list as it was.
      assertEquals(-1, TileMap.occupy(0, 5));
      assertEquals(-2, TileMap.cellMap[5]);
      // kind keeps 1, the value cellMap held at index 5.
      assertEquals(1, TileMap.cells[slot].kind);
   }

   @Test
   public void theLastOccupantLeavingGivesTheCellBack() {
      int slot = TileMap.occupy(0, 5);
      TileMap.occupy(1, 5);
      TileMap.cells[slot].vacate(0);
      assertEquals(-2, TileMap.cellMap[5]);
      assertArrayEquals(new int[] {1}, occupants(slot));
      TileMap.cells[slot].vacate(1);
      // Once the cell is empty, cellMap gets its value back and mapIndex -1 marks the slot free.
      assertEquals(1, TileMap.cellMap[5]);
      assertEquals(-1, TileMap.cells[slot].mapIndex);
      assertEquals(0, TileMap.cellCount);
   }

   @Test
   public void aFreedSlotInTheMiddleIsReused() {
      int first = TileMap.occupy(0, 5);
      int second = TileMap.occupy(1, 6);
      TileMap.cells[first].vacate(0);
      // Freeing the first slot leaves cellCount at 2, so the later slot keeps its index.
      assertEquals(2, TileMap.cellCount);
      assertEquals(-1, TileMap.findCellIndex(5));
      assertEquals(first, TileMap.occupy(2, 10));
      assertEquals(second, TileMap.findCellIndex(6));
      assertEquals(first, TileMap.findCellIndex(10));
      // kind 2 is the old value of cellMap[10].
      assertEquals(2, TileMap.cells[first].kind);
   }

}
