/*
 * Boots the game in the Phone harness, drives it with key presses, and reads private fields of
 * Resources by name through get, getInt, set and call. In the checks, state 4 with menu 0 is the
 * main menu. Menu entries are the text indexes from DataGen's MENUS and TEXTS, such as 24 for
 * Continue, 3 for Sound: off and 65 for the first level's name. Every test builds its own Phone,
 * and the only thing carried over is what Phone.record keeps through restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Start-up, the language menu, the menus, new game and continue, help, options, credits, exit,
 * and the sound setting kept over a restart.
 */
public class StartTest {

   @Test
   public void showsTwoSplashTextsThenTheLanguageMenu() throws Exception {
      Phone phone = new Phone();
      // The short sleep lets start-up reach state 1 before it is checked.
      Thread.sleep(500);
      assertEquals(1, phone.state());
      phone.waitFor(2);
      phone.waitFor(4);
      assertEquals(6, phone.menu());
      // Menu 6 holds five entries, one for each language in DataGen's MENUS[6].
      assertEquals(5, ((byte[][]) phone.get("Resources", "menuData"))[6].length);
   }

   @Test
   public void aLanguageLoadsItsTextsThenLogosTitleAndTheMainMenuWithItsSound() throws Exception {
      Phone phone = new Phone();
      phone.waitFor(4);
      // Four DOWNs from the first entry reach the fifth language, whose tag is s.
      phone.press(Phone.DOWN, 4);
      phone.press(Phone.FIRE);
      List<Integer> states = new ArrayList<Integer>();
      // Each distinct state is recorded once, in order, until the main menu's state 4 appears.
      while (phone.state() != 4 && states.size() < 400) {
         int state = phone.state();
         if (states.isEmpty() || states.get(states.size() - 1) != state) {
            states.add(state);
         }
         Thread.sleep(20);
      }
      assertEquals("[21, 22, 23, 25]", states.subList(0, 4).toString());
      assertEquals(0, phone.menu());
      assertEquals("s", phone.get("Resources", "levelTag"));
      DataInputStream spanish = new DataInputStream(phone.midlet.getClass()
            .getResourceAsStream("/ms.dat"));
      // A text file starts with an int length followed by that many text bytes, as DataGen.table
      // writes it.
      byte[] texts = new byte[spanish.readInt()];
      spanish.readFully(texts);
      assertArrayEquals(texts, (byte[]) phone.get("Resources", "textData"));
      assertEquals(0, phone.getInt("Resources", "currentSound"));
      Object sound = ((Object[]) phone.get("Resources", "sounds"))[0];
      // Sound is reached by reflection; its getState gives 0 once play has been called.
      assertEquals(0, sound.getClass().getMethod("getState").invoke(sound));
   }

   @Test
   public void menusMoveWrapChooseAndGoBack() throws Exception {
      Phone phone = new Phone().toMainMenu(0);
      phone.press(Phone.UP);
      // UP from the first of the five main-menu entries wraps to index 4, and DOWN wraps back to
      // 0.
      assertEquals(4, phone.cursor());
      phone.press(Phone.DOWN);
      assertEquals(0, phone.cursor());
      // Two presses of '8' move the cursor to 2, the Options entry, and '5' chooses it. FIRE on
      // Options' first entry, Back, returns to menu 0 with the cursor restored to 2.
      phone.press('8', 2);
      phone.press('5');
      assertEquals(1, phone.menu());
      phone.press(Phone.FIRE);
      assertEquals(0, phone.menu());
      assertEquals(2, phone.cursor());
      phone.press(Phone.UP, 2);
      // SOFT_LEFT chooses New game like FIRE, leading to state 24. A second SOFT_LEFT leaves it
      // for menu 7, and SOFT_RIGHT steps back to menu 0.
      phone.press(Phone.SOFT_LEFT);
      phone.waitFor(24);
      phone.press(Phone.SOFT_LEFT);
      assertEquals(7, phone.menu());
      phone.press(Phone.SOFT_RIGHT);
      assertEquals(0, phone.menu());
      assertEquals(4, phone.state());
   }

   @Test
   public void newGameShowsTheIntroThenTheUnlockedLevels() throws Exception {
      Phone phone = new Phone().toMainMenu(0);
      phone.press(Phone.FIRE);
      assertEquals(24, phone.state());
      short[] texts = (short[]) phone.get("Resources", "textOffsets");
      // The first line break equals the start offset of text 30, so the shown page begins with
      // that text.
      assertEquals(texts[30], ((short[]) phone.get("Resources", "lineBreaks"))[0]);
      phone.press(Phone.SOFT_LEFT);
      assertEquals(4, phone.state());
      assertEquals(7, phone.menu());
      // After a fresh start, menu 7 lists only entry 65, the first level's name.
      assertArrayEquals(new byte[] {65}, ((byte[][]) phone.get("Resources", "menuData"))[7]);
   }

   @Test
   public void helpPagesForwardAndBack() throws Exception {
      Phone phone = new Phone().toMainMenu(0);
      phone.press(Phone.DOWN);
      phone.press(Phone.FIRE);
      assertEquals(7, phone.state());
      assertEquals(2, phone.getInt("Resources", "pageCount"));
      // Three DOWNs leave shownPage at 2 with two pages, and one UP takes it back to 1.
      phone.press(Phone.DOWN, 3);
      assertEquals(2, phone.getInt("Resources", "shownPage"));
      phone.press(Phone.UP);
      assertEquals(1, phone.getInt("Resources", "shownPage"));
      phone.press(Phone.SOFT_LEFT);
      assertEquals(4, phone.state());
      assertEquals(0, phone.menu());
   }

   @Test
   public void soundIsSwitchedSavedAndKeptOverARestart() throws Exception {
      Phone phone = new Phone().toMainMenu(0);
      phone.press(Phone.DOWN, 2);
      phone.press(Phone.FIRE);
      phone.press(Phone.DOWN);
      phone.press(Phone.FIRE);
      assertFalse((Boolean) phone.get("Resources", "soundOn"));
      // Entry 1 of menu 1 switches from text 2 to text 3, and the setting is written to the record
      // at once.
      assertEquals(3, ((byte[][]) phone.get("Resources", "menuData"))[1][1]);
      assertEquals(0, Phone.record()[1]);
      phone = phone.restart().toMainMenu(0);
      assertFalse((Boolean) phone.get("Resources", "soundOn"));
      byte[][] menus = (byte[][]) phone.get("Resources", "menuData");
      assertEquals(3, menus[1][1]);
      // After the restart, the main menu's first entry is 24, Continue, in place of New game.
      assertEquals(24, menus[0][0]);
   }

   @Test
   public void resetAfterItsConfirmationLocksTheLevelsAgain() throws Exception {
      Phone phone = new Phone().toMainMenu(0);
      phone.set("Resources", "unlockedLevels", 5);
      phone.press(Phone.DOWN, 2);
      phone.press(Phone.FIRE);
      phone.press(Phone.UP);
      phone.press(Phone.FIRE);
      assertEquals(3, phone.menu());
      // The confirmation opens with the cursor on its second entry, so UP is needed before FIRE
      // confirms.
      assertEquals(1, phone.cursor());
      phone.press(Phone.UP);
      phone.press(Phone.FIRE);
      assertEquals(0, phone.menu());
      assertEquals(1, phone.getInt("Resources", "unlockedLevels"));
      assertEquals(1, ((byte[][]) phone.get("Resources", "menuData"))[7].length);
      assertFalse((Boolean) phone.get("Resources", "introSeen"));
   }

   @Test
   public void creditsEndWithTheVersionFromTheJad() throws Exception {
      Phone phone = new Phone().toMainMenu(0);
      // Two UPs from entry 0 wrap to index 3, Credits.
      phone.press(Phone.UP, 2);
      phone.press(Phone.FIRE);
      assertEquals(20, phone.state());
      byte[] text = (byte[]) phone.get("Resources", "dynamicText");
      String version = "1.0.0";
      for (int i = 0; i < version.length(); i++) {
         // The credits text ends with the font indexes of the version characters, each found with
         // findGlyph.
         assertEquals(phone.call("Resources", "findGlyph", (int) version.charAt(i)),
               (int) text[text.length - version.length() + i]);
      }
      phone.press(Phone.SOFT_LEFT);
      assertEquals(4, phone.state());
   }

   @Test
   public void exitAfterItsConfirmationStopsSoundFreesImagesAndEnds() throws Exception {
      Phone phone = new Phone().toMainMenu(0);
      phone.press(Phone.UP);
      phone.press(Phone.FIRE);
      assertEquals(2, phone.menu());
      phone.press(Phone.FIRE);
      // FIRE straight away backs out of the confirmation to menu 0; the second attempt presses UP
      // first.
      assertEquals(0, phone.menu());
      phone.press(Phone.FIRE);
      phone.press(Phone.UP);
      phone.press(Phone.FIRE);
      // The sleep gives the shutdown time to finish before its fields are read.
      Thread.sleep(300);
      assertEquals(-1, phone.getInt("Resources", "currentSound"));
      assertNull(phone.get("Resources", "logo"));
      assertNull(((Object[]) phone.get("Resources", "icons"))[0]);
      assertTrue((Boolean) phone.get("Resources", "stopped"));
   }

}
