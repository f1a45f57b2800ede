/**
 * One script of the level VM: its lines (opcode, then argument bytes) and where it stands.
 * TileMap.runScript executes it; vars is shared by all scripts, and 255 is the result variable.
 */
public final class Script {

   /**
    * Static, so values written by one script are seen by every other.
    */
   public static byte[] vars = new byte[256];

   public byte[][] lines = new byte[0][];
   public int pc;
   public int depth;
   public int counter;
   public int state;
   public int phase;
   public int id;

   public Script(int id) {
      this.id = id;
   }

   public final void addLine(byte[] line) {
      // Grows by exactly one, so lines.length always equals the number of lines added.
      byte[][] grown = new byte[lines.length + 1][];
      System.arraycopy(lines, 0, grown, 0, lines.length);
      grown[lines.length] = line;
      lines = grown;
   }

}
