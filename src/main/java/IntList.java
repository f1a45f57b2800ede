/**
 * A growing list of ints. Cells keep their occupants in it and units their pending scripts.
 */
public final class IntList {

   /**
    * Backing store; only the first size entries are live.
    */
   public int[] values;
   public int size;

   public IntList(int capacity) {
      values = new int[capacity];
   }

   /**
    * Puts value at index and moves the later entries up by one.
    */
   public final void insert(int value, int index) {
      if (size == values.length) {
         // A full list grows by four slots, so a list made with capacity 0 grows on its first
         // insert.
         int[] grown = new int[size + 4];
         System.arraycopy(values, 0, grown, 0, size);
         values = grown;
      }
      // index must lie in 0..size; at size nothing moves and the value is appended.
      System.arraycopy(values, index, values, index + 1, size - index);
      values[index] = value;
      size++;
   }

   /**
    * Takes out the first entry equal to value, if there is one.
    */
   public final void remove(int value) {
      for (int i = 0; i < size; i++) {
         if (values[i] == value) {
            // size drops first, so size - i counts the entries after i.
            size--;
            System.arraycopy(values, i + 1, values, i, size - i);
            return;
         }
      }
   }

}
