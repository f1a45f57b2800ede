import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts the MIDlet from target/game.jad in MicroEmulator's headless mode, as the README's start
 * command does in a window, presses keys on its canvas and reads the game's state. Each start
 * loads the game's classes afresh; the record store in memory outlives a restart.
 */
final class Phone {

   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
         SOFT_RIGHT = -7, STAR = 42, POUND = 35;
   /**
    * Static, so one store serves every start; only the public constructor clears it.
    */
   static final RecordStoreManager STORE = new MemoryRecordStoreManager();
   static final DeviceEntry DEVICE = new DeviceEntry("Default device", null,
         "org/microemu/device/default/device.xml", true, false);

   /** The last game started; starting another stops it. */
   static Phone running;

   final MIDlet midlet;

   /** A first start, on an empty record store. */
   Phone() throws Exception {
      this(true);
   }

   private Phone(boolean clearStore) throws Exception {
      // Only one game runs at a time: the previous one is stopped first.
      if (running != null) {
         running.stop();
      }
      running = this;
      if (clearStore) {
         STORE.deleteStores();
      }
      Common emulator = emulator();
      emulator.initParams(new ArrayList<String>(Arrays.asList("--quiet", "--propertiesjad",
            "target/game.jad", "HitmanA")), DEVICE, J2SEDevice.class);
      emulator.setRecordStoreManager(STORE);
      emulator.initMIDlet(true);
      midlet = MIDletBridge.getCurrentMIDlet();
   }

   /** Sets up MicroEmulator's headless device without a MIDlet, for images in tests. */
   static void device() throws Exception {
      emulator().initParams(new ArrayList<String>(Arrays.asList("--quiet")), DEVICE,
            J2SEDevice.class);
   }

   static Common emulator() throws Exception {
      // Headless keeps its Common in a private field, read here by reflection.
      return (Common) read(new Headless(), Headless.class, "emulator");
   }

   /** A static field of one of the game's classes. */
   Object get(String className, String field) throws Exception {
      // Loaded through the MIDlet's own loader, since each start loads the game's classes afresh;
      // the test's loader would give other classes.
      return read(null, midlet.getClass().getClassLoader().loadClass(className), field);
   }

   int getInt(String className, String field) throws Exception {
      return ((Number) get(className, field)).intValue();
   }

   void set(String className, String field, Object value) throws Exception {
      Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(field);
      f.setAccessible(true);
      f.set(null, value);
   }

   Object call(String className, String method, Object... args) throws Exception {
      for (Method m : midlet.getClass().getClassLoader().loadClass(className).getDeclaredMethods()) {
         // The first method with that name and number of arguments; overloads with the same count
         // are not told apart.
         if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
            m.setAccessible(true);
            // invoke with a null receiver, so only static methods can be called.
            return m.invoke(null, args);
         }
      }
      throw new NoSuchMethodException(method);
   }

   int state() throws Exception {
      return getInt("Resources", "gameState");
   }

   int menu() throws Exception {
      return getInt("Resources", "menuId");
   }

   int cursor() throws Exception {
      return getInt("Resources", "menuCursor");
   }

   byte var(int index) throws Exception {
      return ((byte[]) get("Script", "vars"))[index];
   }

   /** The game's back buffer, which paint copies to the screen. */
   Image screen() throws Exception {
      return (Image) get("Resources", "backBuffer");
   }

   /** Calls the canvas's keyPressed or keyReleased, as the phone's key events do. */
   void key(String event, int key) throws Exception {
      Method m = midlet.getClass().getClassLoader().loadClass("Resources")
            .getDeclaredMethod(event, int.class);
      m.setAccessible(true);
      m.invoke(read(null, midlet.getClass(), "game"), key);
   }

   /** Presses a key and lets it go once the game has taken it, or after half a second. */
   void press(int key) throws Exception {
      key("keyPressed", key);
      // keyState becomes 0 once the game has taken the key; 10 checks 50 ms apart allow half a
      // second.
      for (int i = 0; i < 10 && getInt("Resources", "keyState") != 0; i++) {
         Thread.sleep(50);
      }
      key("keyReleased", key);
      // The pause after release gives the worker time to handle it before the next press.
      Thread.sleep(150);
   }

   void press(int key, int times) throws Exception {
      for (int i = 0; i < times; i++) {
         press(key);
      }
   }

   /**
    * Holds a direction key until the player turns or starts a step (or half a second passes),
    * then lets it go and waits for the step to end.
    */
   void walk(int key) throws Exception {
      Object player = unit(0);
      int facing = field(player, "facing");
      key("keyPressed", key);
      // 25 checks of 20 ms: half a second to turn or start moving.
      for (int i = 0; i < 25 && field(player, "facing") == facing
            && field(player, "moving") == 0; i++) {
         Thread.sleep(20);
      }
      key("keyReleased", key);
      // Up to a second for the step to end, then 250 ms more.
      for (int i = 0; i < 50 && field(player, "moving") != 0; i++) {
         Thread.sleep(20);
      }
      Thread.sleep(250);
   }

   /** Turns the player to the side of a direction key, if it does not face it already. */
   void face(int key) throws Exception {
      // Facings: 0 down, 1 right, 2 up, 3 left.
      int facing = key == DOWN ? 0 : key == RIGHT ? 1 : key == UP ? 2 : 3;
      if (field(unit(0), "facing") != facing) {
         // Against a new direction the first walk only turns the player.
         walk(key);
      }
   }

   /** Turns the player to the side of a direction key if needed, then walks one cell. */
   void step(int key) throws Exception {
      face(key);
      walk(key);
   }

   /** Holds a key down for the given time, as walking needs. */
   void hold(int key, long millis) throws Exception {
      key("keyPressed", key);
      Thread.sleep(millis);
      key("keyReleased", key);
      Thread.sleep(150);
   }

   /** Waits up to 20 seconds for the game to reach a state. */
   void waitFor(int state) throws Exception {
      // 200 checks 100 ms apart: the 20 seconds.
      for (int i = 0; i < 200 && state() != state; i++) {
         Thread.sleep(100);
      }
      // Checked again after the loop, so a timeout reports the state actually reached.
      if (state() != state) {
         throw new AssertionError("state " + state() + " instead of " + state);
      }
   }

   /** From the start: the language menu, a language, its screens, then the main menu. */
   Phone toMainMenu(int language) throws Exception {
      // State 4 is both the language menu and, after the screens, the main menu.
      waitFor(4);
      // The language index is the number of Down presses from the top entry.
      press(DOWN, language);
      press(FIRE);
      waitFor(4);
      return this;
   }

   /**
    * From the main menu: new game or continue, the given level of the list, its briefing paged
    * through, the mission text, and the HUD help the first time; then play.
    */
   Phone enterLevel(int level) throws Exception {
      press(FIRE);
      // State 24 shows on some starts before the level list; SOFT_LEFT gets past it.
      if (state() == 24) {
         press(SOFT_LEFT);
      }
      while (cursor() != level) {
         press(cursor() < level ? DOWN : UP);
      }
      press(FIRE);
      waitFor(15);
      // timer stays above 0 while briefing pages remain; Down pages on.
      while (getInt("Resources", "timer") != 0) {
         press(DOWN);
      }
      press(SOFT_LEFT);
      press(SOFT_LEFT);
      // State 12, the HUD help, only shows some of the time and needs one more press.
      if (state() == 12) {
         press(SOFT_LEFT);
      }
      waitFor(5);
      return this;
   }

   /** The level's unit at index: 0 the player, 1 the guard, 2 and 3 the targets. */
   Object unit(int index) throws Exception {
      return ((Object[]) get("TileMap", "units"))[index];
   }

   /** A field of one of the game's objects, such as a unit's cellX. */
   static int field(Object owner, String name) throws Exception {
      return ((Number) read(owner, owner.getClass(), name)).intValue();
   }

   /** The first level, entered and then held still: the worker stops after its last frame. */
   static Phone pausedInLevel() throws Exception {
      Phone phone = new Phone().toMainMenu(0).enterLevel(0);
      // The worker is stopped, then 300 ms let it finish its last frame.
      phone.stop();
      Thread.sleep(300);
      return phone;
   }

   /** Leaves the game and starts it again on the same record store. */
   Phone restart() throws Exception {
      stop();
      return new Phone(false);
   }

   /** The progress record that saveProgress writes. */
   static byte[] record() throws Exception {
      // Record 1 of the store; PlayTest reads byte 0 as the unlocked level count.
      return STORE.openRecordStore("hitmana_data", false).getRecord(1);
   }

   /** Stops the game's worker thread, as leaving the MIDlet does. */
   void stop() throws Exception {
      Method m = midlet.getClass().getClassLoader().loadClass("Resources")
            .getDeclaredMethod("stopWorker");
      m.setAccessible(true);
      m.invoke(read(null, midlet.getClass(), "game"));
   }

   static Object read(Object owner, Class<?> type, String field) throws Exception {
      Field f = type.getDeclaredField(field);
      f.setAccessible(true);
      return f.get(owner);
   }

}
