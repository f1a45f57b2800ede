/*
 * MIDlet entry point: the constructor gets the Display and builds the Resources screen, startApp
 * shows and starts it, and destroyApp stops sound and frees images before telling the platform it
 * has ended. Loading the class requests a garbage collection.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class HitmanA extends MIDlet {

   private static Resources game;
   private static Display display;

   public HitmanA() {
      display = Display.getDisplay(this);
      game = new Resources(this);
   }

   public final void startApp() {
      display.setCurrent(game);
      startGame();
   }

   public final void startGame() {
      game.start();
   }
    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        Resources.stopSound();
        game.freeImages();
        notifyDestroyed();
    }
   static {
      System.gc();
   }

}
