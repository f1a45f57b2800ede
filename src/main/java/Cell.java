/**
 * Records one occupied map cell and the unit ids inside it; reset recycles the record, and vacate
 * returns the cell to TileMap when its last occupant leaves.
 */
public final class Cell {

   public byte kind;
   public int mapIndex;
   public IntList occupants;
   public int index;

   public Cell() {
      occupants = new IntList(0);
   }

   protected final void reset(int index, int mapIndex, byte kind) {
      this.index = index;
      this.mapIndex = mapIndex;
      this.kind = kind;
      occupants.size = 0;
   }

   protected final void vacate(int id) {
      occupants.remove(id);
      if (occupants.size == 0) {
         TileMap.release(index);
      }
   }

}
