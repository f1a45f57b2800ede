import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TreeSet;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

/**
 * Writes the game's data files into src/main/resources, each in the order its reader in
 * Resources or TileMap reads it: the font, the text tables, the menus, the placeholder images,
 * the main data, the terrain, the chapter sprites and the eight levels.
 * Run from the project's root: java tools/DataGen.java
 * The font's glyphs are drawn from a local font (DejaVu Sans); every other image is a flat,
 * single-colour placeholder.
 */
public class DataGen {

   static final String OUT = "src/main/resources/";
   static final String[] LANGUAGES = {"e", "f", "i", "g", "s"};

   /** The text table used before a language is chosen: the five language names, two splashes. */
   static final String[] LANGUAGE_MENU = {"English", "Français", "Italiano", "Deutsch", "Español",
         "{c}A MIDP 2.0 phone game", "{c}Please choose a language"};

   // One table a language, indexed as Resources reads it (0 new game, 26 main menu title, 30..31
   // help, 46 credits, 56.. item names, 65.. level names). Menu entries use the free indexes 4, 6,
   // 9 and 18.
   static final String[][] TEXTS = {{
         "New game", "Options", "Sound: on", "Sound: off", "Back", "Loading...", "Yes", "Exit",
         "Items", "No", "Menu", "Map: #", "Alarm", "Health", "Count", "Item", "Quit mission",
         "Reset progress", "Resume", "", "", "Mission complete", "Missions", "Briefing",
         "Continue", "Mission failed", "Main menu", "Pause", "Objectives", "Help",
         "Controls{n}2 4 6 8 or arrows: turn, then walk.{n}5 or fire: act.{n}*: look around."
               + " 0: help.{n}#: map. Left soft key: menu.{p}Aiming{n}Choose the pistol in the"
               + " items, then press fire to aim. 2 or 8: steady the aim. Fire: shoot. Right"
               + " soft key: lower the pistol.{p}Guards{n}A guard who sees you raises the alarm"
               + " and the mission fails. Walls hide you.",
         "Results", "{c}Shots fired: ", "{n}Targets: ", "{n}Taken out: ", "{n}Alarms: ",
         "{n}{n}Rating: ", "Loud", "Careless", "Quiet", "Silent",
         "{c}All missions done{n}{n}Overall: loud", "{c}All missions done{n}{n}Overall: careless",
         "{c}All missions done{n}{n}Overall: quiet", "{c}All missions done{n}{n}Overall: silent",
         "Credits", "{c}Code: the original team{n}Data: the developers{n}{n}Version ",
         "A stealth game", "{c}Thank you for playing.", "Floor", "Wall", "Low step", "High step",
         "", "", "", "Pistol", "Bare hands", "Rifle", "Wire", "Poison", "Key card", "Disguise",
         "Knife", "Camera", "Docks", "Villa", "Garden", "Hotel", "Museum", "Harbour", "Tower",
         "Palace"}, {
         "Nouvelle partie", "Options", "Son: oui", "Son: non", "Retour", "Chargement...", "Oui",
         "Quitter", "Objets", "Non", "Menu", "Carte: #", "Alerte", "Santé", "Nombre", "Objet",
         "Quitter la mission", "Effacer la progression", "Reprendre", "", "", "Mission réussie",
         "Missions", "Briefing", "Continuer", "Mission échouée", "Menu principal", "Pause",
         "Objectifs", "Aide",
         "Commandes{n}2 4 6 8 ou flèches: tourner, puis marcher.{n}5 ou feu: agir.{n}*:"
               + " regarder. 0: aide.{n}#: carte. Touche gauche: menu.{p}Viser{n}Choisissez le"
               + " pistolet dans les objets, puis appuyez sur feu pour viser. 2 ou 8: stabiliser."
               + " Feu: tirer. Touche droite: baisser l'arme.{p}Gardes{n}Un garde qui vous voit"
               + " donne l'alerte et la mission échoue. Les murs vous cachent.",
         "Résultats", "{c}Tirs: ", "{n}Cibles: ", "{n}Éliminées: ", "{n}Alertes: ",
         "{n}{n}Note: ", "Bruyant", "Négligent", "Discret", "Silencieux",
         "{c}Toutes les missions finies{n}{n}Bilan: bruyant",
         "{c}Toutes les missions finies{n}{n}Bilan: négligent",
         "{c}Toutes les missions finies{n}{n}Bilan: discret",
         "{c}Toutes les missions finies{n}{n}Bilan: silencieux", "Crédits",
         "{c}Code: l'équipe d'origine{n}Données: les développeurs{n}{n}Version ",
         "Un jeu d'infiltration", "{c}Merci d'avoir joué.", "Sol", "Mur", "Marche basse",
         "Marche haute", "", "", "", "Pistolet", "Mains nues", "Fusil", "Fil", "Poison",
         "Carte d'accès", "Déguisement", "Couteau", "Appareil photo", "Les docks", "La villa",
         "Le jardin", "L'hôtel", "Le musée", "Le port", "La tour", "Le palais"}, {
         "Nuova partita", "Opzioni", "Audio: sì", "Audio: no", "Indietro", "Caricamento...",
         "Sì", "Esci", "Oggetti", "No", "Menu", "Mappa: #", "Allarme", "Salute", "Numero",
         "Oggetto", "Abbandona missione", "Azzera progressi", "Riprendi", "", "",
         "Missione compiuta", "Missioni", "Briefing", "Continua", "Missione fallita",
         "Menu principale", "Pausa", "Obiettivi", "Aiuto",
         "Comandi{n}2 4 6 8 o frecce: girarsi, poi camminare.{n}5 o fuoco: agire.{n}*:"
               + " guardarsi intorno. 0: aiuto.{n}#: mappa. Tasto sinistro: menu.{p}Mirare{n}"
               + "Scegli la pistola negli oggetti, poi premi fuoco per mirare. 2 o 8: ferma la"
               + " mira. Fuoco: spara. Tasto destro: abbassa l'arma.{p}Guardie{n}Una guardia che"
               + " ti vede dà l'allarme e la missione fallisce. I muri ti nascondono.",
         "Risultati", "{c}Colpi sparati: ", "{n}Bersagli: ", "{n}Eliminati: ", "{n}Allarmi: ",
         "{n}{n}Giudizio: ", "Rumoroso", "Distratto", "Discreto", "Silenzioso",
         "{c}Missioni tutte compiute{n}{n}Totale: rumoroso",
         "{c}Missioni tutte compiute{n}{n}Totale: distratto",
         "{c}Missioni tutte compiute{n}{n}Totale: discreto",
         "{c}Missioni tutte compiute{n}{n}Totale: silenzioso", "Riconoscimenti",
         "{c}Codice: la squadra originale{n}Dati: gli sviluppatori{n}{n}Versione ",
         "Un gioco di infiltrazione", "{c}Grazie per aver giocato.", "Pavimento", "Muro",
         "Gradino basso", "Gradino alto", "", "", "", "Pistola", "Mani nude", "Fucile", "Filo",
         "Veleno", "Tessera", "Travestimento", "Coltello", "Macchina foto", "I moli", "La villa",
         "Il giardino", "L'hotel", "Il museo", "Il porto", "La torre", "Il palazzo"}, {
         "Neues Spiel", "Optionen", "Ton: an", "Ton: aus", "Zurück", "Lädt...", "Ja", "Beenden",
         "Gegenstände", "Nein", "Menü", "Karte: #", "Alarm", "Leben", "Anzahl", "Gegenstand",
         "Mission abbrechen", "Fortschritt löschen", "Weiter", "", "", "Mission erfüllt",
         "Missionen", "Einsatz", "Fortsetzen", "Mission gescheitert", "Hauptmenü", "Pause",
         "Ziele", "Hilfe",
         "Steuerung{n}2 4 6 8 oder Pfeile: drehen, dann gehen.{n}5 oder Feuer: handeln.{n}*:"
               + " umsehen. 0: Hilfe.{n}#: Karte. Linke Taste: Menü.{p}Zielen{n}Wähle die Pistole"
               + " bei den Gegenständen und drücke Feuer zum Zielen. 2 oder 8: ruhiger zielen."
               + " Feuer: schießen. Rechte Taste: Waffe senken.{p}Wachen{n}Sieht dich eine"
               + " Wache, gibt es Alarm und die Mission scheitert. Mauern verbergen dich.",
         "Ergebnis", "{c}Schüsse: ", "{n}Ziele: ", "{n}Ausgeschaltet: ", "{n}Alarme: ",
         "{n}{n}Wertung: ", "Laut", "Nachlässig", "Leise", "Lautlos",
         "{c}Alle Missionen erfüllt{n}{n}Gesamt: laut",
         "{c}Alle Missionen erfüllt{n}{n}Gesamt: nachlässig",
         "{c}Alle Missionen erfüllt{n}{n}Gesamt: leise",
         "{c}Alle Missionen erfüllt{n}{n}Gesamt: lautlos", "Mitwirkende",
         "{c}Code: das ursprüngliche Team{n}Daten: die Entwickler{n}{n}Version ",
         "Ein Schleichspiel", "{c}Danke fürs Spielen.", "Boden", "Mauer", "Niedrige Stufe",
         "Hohe Stufe", "", "", "", "Pistole", "Bloße Hände", "Gewehr", "Draht", "Gift",
         "Schlüsselkarte", "Verkleidung", "Messer", "Kamera", "Die Docks", "Die Villa",
         "Der Garten", "Das Hotel", "Das Museum", "Der Hafen", "Der Turm", "Der Palast"}, {
         "Nueva partida", "Opciones", "Sonido: sí", "Sonido: no", "Volver", "Cargando...", "Sí",
         "Salir", "Objetos", "No", "Menú", "Mapa: #", "Alarma", "Salud", "Cantidad", "Objeto",
         "Abandonar misión", "Borrar progreso", "Seguir", "", "", "Misión cumplida", "Misiones",
         "Informe", "Continuar", "Misión fallida", "Menú principal", "Pausa", "Objetivos",
         "Ayuda",
         "Controles{n}2 4 6 8 o flechas: girar y luego andar.{n}5 o fuego: actuar.{n}*: mirar"
               + " alrededor. 0: ayuda.{n}#: mapa. Tecla izquierda: menú.{p}Apuntar{n}Elige la"
               + " pistola en los objetos y pulsa fuego para apuntar. 2 u 8: afinar la puntería."
               + " Fuego: disparar. Tecla derecha: bajar el arma.{p}Guardias{n}Un guardia que te"
               + " ve da la alarma y la misión fracasa. Los muros te ocultan.",
         "Resultados", "{c}Disparos: ", "{n}Objetivos: ", "{n}Eliminados: ", "{n}Alarmas: ",
         "{n}{n}Nota: ", "Ruidoso", "Descuidado", "Discreto", "Silencioso",
         "{c}Todas las misiones cumplidas{n}{n}Total: ruidoso",
         "{c}Todas las misiones cumplidas{n}{n}Total: descuidado",
         "{c}Todas las misiones cumplidas{n}{n}Total: discreto",
         "{c}Todas las misiones cumplidas{n}{n}Total: silencioso", "Créditos",
         "{c}Código: el equipo original{n}Datos: los desarrolladores{n}{n}Versión ",
         "Un juego de sigilo", "{c}¡Gracias por jugar!", "Suelo", "Muro", "Escalón bajo",
         "Escalón alto", "", "", "", "Pistola", "Manos", "Rifle", "Alambre", "Veneno", "Tarjeta",
         "Disfraz", "Cuchillo", "Cámara", "Los muelles", "La villa", "El jardín", "El hotel",
         "El museo", "El puerto", "La torre", "El palacio"}};

   /**
    * Per language: briefing (with the level's number and name), mission text, popup 0 (item
    * found), popup 1 (shot missed) and text page 18 (item used).
    */
   static final String[][] LEVEL_TEXTS = {{
         "Mission %d: %s{n}Two targets hide here. Take them out.{p}A guard walks the south"
               + " yard. Keep out of his sight.",
         "Take out both targets. Do not let the guard see you.", "You found a key card.",
         "Missed!", "You use the key card. Somewhere a door opens."}, {
         "Mission %d: %s{n}Deux cibles se cachent ici. Éliminez-les.{p}Un garde patrouille la"
               + " cour sud. Restez hors de sa vue.",
         "Éliminez les deux cibles. Que le garde ne vous voie pas.",
         "Vous trouvez une carte d'accès.", "Raté!",
         "Vous utilisez la carte d'accès. Une porte s'ouvre quelque part."}, {
         "Missione %d: %s{n}Qui si nascondono due bersagli. Eliminali.{p}Una guardia sorveglia"
               + " il cortile sud. Resta fuori dalla sua vista.",
         "Elimina i due bersagli. Non farti vedere dalla guardia.", "Hai trovato una tessera.",
         "Mancato!", "Usi la tessera. Da qualche parte si apre una porta."}, {
         "Mission %d: %s{n}Hier verstecken sich zwei Ziele. Schalte sie aus.{p}Eine Wache läuft"
               + " im Südhof. Bleib außer Sicht.",
         "Schalte beide Ziele aus. Lass dich nicht von der Wache sehen.",
         "Du findest eine Schlüsselkarte.", "Daneben!",
         "Du benutzt die Schlüsselkarte. Irgendwo öffnet sich eine Tür."}, {
         "Misión %d: %s{n}Aquí se esconden dos objetivos. Elimínalos.{p}Un guardia vigila el"
               + " patio sur. No dejes que te vea.",
         "Elimina los dos objetivos. Que el guardia no te vea.", "Has encontrado una tarjeta.",
         "¡Fallo!", "Usas la tarjeta. En algún lugar se abre una puerta."}};

   /** Menus 0..8: text indexes, except menu 5 (item numbers) and menu 6 (lm.dat indexes). */
   static final int[][] MENUS = {{0, 29, 1, 45, 7}, {4, 2, 17}, {6, 9}, {6, 9},
         {8, 18, 28, 29, 2, 16}, {0, 1}, {0, 1, 2, 3, 4}, {}, {6, 9}};

   /** Argument bytes of each opcode that TileMap.runScript implements, indexed by opcode. */
   static final int[] ARGS = new int[78];
   static {
      // Opcodes not listed take no argument bytes, for example 9, 10, 24, 32 and 65. scripts()
      // checks every line's length against this table.
      int[][] counts = {{1, 2}, {2, 2}, {3, 1}, {11, 2}, {12, 1}, {13, 2}, {14, 2}, {15, 2},
            {16, 2}, {17, 3}, {19, 3}, {21, 1}, {22, 2}, {23, 3}, {25, 2}, {26, 2}, {28, 1},
            {29, 2}, {30, 2}, {31, 1}, {33, 1}, {35, 2}, {36, 2}, {37, 2}, {38, 2}, {39, 2},
            {40, 2}, {41, 1}, {43, 4}, {45, 3}, {47, 2}, {48, 1}, {49, 1}, {50, 1}, {51, 2},
            {52, 2}, {58, 3}, {60, 2}, {62, 2}, {64, 2}, {66, 2}, {67, 3}, {68, 3}, {69, 2},
            {70, 2}, {71, 2}, {72, 2}, {73, 2}, {76, 1}, {77, 1}};
      // Each pair is an opcode and its argument count.
      for (int[] c : counts) {
         ARGS[c[0]] = c[1];
      }
   }

   /**
    * The global scripts, by id. Units: 0 player, 1 guard. Vars: 0 tint, 1 lives, 8 aiming,
    * 11 item, 12 its count, 35 targets, 36 shots, 37 alarms, 38 targets on the map, 40 guard
    * range, 43 taken out, 255 result.
    */
   static final int[][][] GLOBAL_SCRIPTS = new int[24][][];
   static {
      // Unused ids get empty scripts, so a script's id stays equal to its index.
      for (int i = 0; i < 24; i++) {
         GLOBAL_SCRIPTS[i] = new int[0][];
      }
      // Level start: input on, view on the player, lives 3, counters reset, guard scripts queued.
      GLOBAL_SCRIPTS[0] = new int[][] {{13, 0, 1}, {41, 0}, {14, 1, 3}, {14, 0, 0}, {14, 8, 0},
            {14, 36, 0}, {14, 43, 0}, {14, 37, 0}, {14, 40, 4}, {2, 1, 24}, {2, 1, 25}, {32}};
      // Fire: takes out the target ahead (the last one ends the level) or picks up item 5.
      GLOBAL_SCRIPTS[1] = new int[][] {{28, 3}, {9}, {3, 255}, {15, 43, 1}, {39, 38, 255},
            {22, 43, 255}, {9}, {39, 38, 35}, {31, 254}, {10}, {10}, {28, 5}, {9}, {3, 255},
            {31, 248}, {31, 0}, {10}, {47, 254, 1}, {32}};
      // '*' queues 2, then 23; the newest runs first. 2: with item 5 in hand, it is used up (244)
      // and text page 18 opens.
      GLOBAL_SCRIPTS[2] = new int[][] {{22, 11, 5}, {9}, {31, 244}, {31, 18}, {10},
            {47, 254, 2}, {32}};
      // Fire with an item that has a count: aim.
      GLOBAL_SCRIPTS[3] = new int[][] {{14, 8, 2}, {47, 254, 3}, {32}};
      // Hit: one shot less, aim lowered, the target ahead taken out by script 1.
      GLOBAL_SCRIPTS[4] = new int[][] {{16, 12, 1}, {15, 36, 1}, {14, 8, 0}, {2, 254, 1},
            {47, 254, 4}, {32}};
      // Miss: one shot less, aim lowered, popup 1.
      GLOBAL_SCRIPTS[9] = new int[][] {{16, 12, 1}, {15, 36, 1}, {14, 8, 0}, {31, 1},
            {47, 254, 9}, {32}};
      // Right soft key while aiming, or another item chosen: aim lowered.
      GLOBAL_SCRIPTS[10] = new int[][] {{14, 8, 0}, {47, 254, 10}, {32}};
      // 2 or 8 while aiming: the aim steadies, 2 to 5 and round again.
      GLOBAL_SCRIPTS[11] = new int[][] {{15, 8, 1}, {25, 8, 5}, {9}, {14, 8, 2}, {10},
            {47, 254, 11}, {32}};
      // '0': help section 1.
      GLOBAL_SCRIPTS[12] = new int[][] {{31, 129}, {47, 254, 12}, {32}};
      // Queued on the player by the alarm.
      GLOBAL_SCRIPTS[15] = new int[][] {{47, 254, 15}, {32}};
      // 23: unless item 5 is in hand, a letterbox scene that pans the camera over the targets.
      GLOBAL_SCRIPTS[23] = new int[][] {{69, 11, 5}, {9}, {31, 252}, {43, 6, 2, 33, 16},
            {33, 10}, {41, 0}, {31, 252}, {10}, {47, 254, 23}, {32}};
   }

   /** Each level's own scripts, ids 24 and 25: the guard's patrol and its line of sight. */
   static final int[][][] LEVEL_SCRIPTS = {{{1, 0, 0}, {65}},
         {{67, 254, 0, 40}, {9}, {14, 0, 2}, {31, 253}, {31, 255}, {10}, {32}}};

   /** The map shared by the eight levels: . floor, W wall, s low step, H high step. */
   static final String[] MAP = {"....W...", "...sH...", "........", "........", "........",
         "WWW.WWWW", "........", "........"};
   /** Units: type, x, y. 0 player, 9 guard, 3 targets, 6 pushable box, 5 item to pick up. */
   static final int[][] UNITS = {{0, 1, 1}, {9, 1, 7}, {3, 6, 1}, {3, 6, 3}, {6, 1, 3},
         {5, 0, 1}};
   /** Unit stats per type: height, step up, speed, flags, sprite parts, first sprite. */
   static final int[][] UNIT_STATS = {{27, 12, 3, 0, 1, 0}, {}, {}, {27, 0, 3, 0, 1, 2}, {},
         {18, 0, 3, 0, 1, 4}, {18, 0, 3, 4, 1, 3}, {}, {}, {27, 12, 6, 0, 1, 1}};
   /** Terrain layers: image, x, y, height, mode 1 (solid block), direction. One per cell kind. */
   static final int[][] LAYERS = {{0, 0, 0, 6, 1, 0}, {1, 0, 0, 42, 1, 0}, {2, 0, 0, 15, 1, 0},
         {3, 0, 0, 33, 1, 0}};
   /** Terrain palettes of t1.dat and t2.dat; index 0 is transparent. Floor and wall colours are
    * the originals of Resources.patchTable. */
   static final int[][] TERRAIN_PALETTES = {{0, 0x6E7B5A, 0x8C8C96, 0xB08D57, 0x7A5236},
         {0, 0x6E7B5A, 0x8C8C96, 0x9A7BB0, 0x5E4A80}};

   static String fontChars;

   public static void main(String[] args) throws IOException {
      // Headless mode lets the AWT font drawing run without a display.
      System.setProperty("java.awt.headless", "true");
      // Five languages, two parts, 27 strings. Four levels take 8 of them (briefing and mission
      // text), and script texts take the other 19.
      String[][][] levelTexts = new String[5][2][27];
      TreeSet<Character> used = new TreeSet<Character>();
      collect(LANGUAGE_MENU, used);
      for (int l = 0; l < 5; l++) {
         // The reads below need 73 texts: 64 + level reaches 65 for level 1 and 72 for level 8.
         if (TEXTS[l].length != 73) {
            throw new IllegalStateException(LANGUAGES[l] + ": " + TEXTS[l].length + " texts");
         }
         collect(TEXTS[l], used);
         for (int part = 0; part < 2; part++) {
            String[] strings = levelTexts[l][part];
            for (int slot = 0; slot < 4; slot++) {
               // Part 0 holds levels 1 to 4 and part 1 holds levels 5 to 8. The briefing of slot s
               // is string 2s and its mission text 2s + 1.
               int level = part * 4 + slot + 1;
               strings[slot * 2] = String.format(LEVEL_TEXTS[l][0], level, TEXTS[l][64 + level]);
               strings[slot * 2 + 1] = LEVEL_TEXTS[l][1];
            }
            // Script opcode n uses string n + 8: popups 0 and 1, text page 18.
            for (int n = 0; n < 19; n++) {
               // Only n 0, 1 and 18 have text. The rest stay empty so the indexes keep their
               // places.
               strings[n + 8] = n < 2 ? LEVEL_TEXTS[l][2 + n] : n == 18 ? LEVEL_TEXTS[l][4] : "";
            }
            collect(strings, used);
         }
      }
      // These get glyphs even when no text uses them.
      used.add('-');
      used.add('.');
      // Digits come first, in reverse, so '0' is glyph 9 and '7' is glyph 2. The space gets no
      // glyph because encode writes it as 255.
      StringBuilder chars = new StringBuilder("9876543210");
      for (char c : used) {
         if (c != ' ' && (c < '0' || c > '9')) {
            chars.append(c);
         }
      }
      fontChars = chars.toString();
      writeFont();
      write("lm.dat", table(LANGUAGE_MENU));
      for (int l = 0; l < 5; l++) {
         write("m" + LANGUAGES[l] + ".dat", table(TEXTS[l]));
         for (int part = 0; part < 2; part++) {
            write("h" + LANGUAGES[l] + (part + 1) + ".dat", table(levelTexts[l][part]));
         }
      }
      writeSetup();
      write("eidos.png", flat(120, 50, 0x2050A0));
      write("io.png", flat(120, 50, 0xA02020));
      write("morpheme.png", flat(120, 50, 0x20A050));
      write("splash.png", flat(180, 110, 0x505050));
      write("title.png", flat(160, 30, 0xB0B0B0));
      writeMain();
      for (int t = 0; t < 2; t++) {
         writeTerrain(t);
      }
      for (int chapter = 1; chapter <= 4; chapter++) {
         // Chapter sprites: none of the units needs them, so each set holds no image.
         Out o = new Out();
         o.writeInt(0);
         header(o, 1, 1, new int[] {0});
         write("g" + chapter + ".dat", o.bytes());
         writeLevels(chapter);
      }
   }

   /** Adds the characters of the strings, without their controls, to the font's set. */
   static void collect(String[] strings, TreeSet<Character> used) {
      for (String s : strings) {
         s = s.replaceAll("\\{.\\}", "");
         for (int i = 0; i < s.length(); i++) {
            used.add(s.charAt(i));
         }
      }
   }

   /** A text table: the glyph bytes of all strings, then the string boundaries. */
   static byte[] table(String[] strings) throws IOException {
      ByteArrayOutputStream text = new ByteArrayOutputStream();
      Out o = new Out();
      short[] offsets = new short[strings.length + 1];
      for (int i = 0; i < strings.length; i++) {
         // offsets[0] stays 0 and offsets[i + 1] ends string i. For "ab" and "" the offsets are 0,
         // 2, 2. As shorts they hold up to 32767 text bytes.
         text.write(encode(strings[i]));
         offsets[i + 1] = (short) text.size();
      }
      o.writeInt(text.size());
      o.write(text.toByteArray());
      o.writeInt(offsets.length);
      for (short offset : offsets) {
         o.writeShort(offset);
      }
      return o.bytes();
   }

   /** Glyph indexes; 255 is a space, {n}, {c} and {p} are the controls 254 'n', 'c' and 'p'. */
   static byte[] encode(String s) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if (c == '{') {
            b.write(254);
            // A control is three characters, "{x}". The letter follows 254, and i += 2 with the
            // loop's ++ skips past the '}'.
            b.write(s.charAt(i + 1));
            i += 2;
         } else if (c == ' ') {
            b.write(255);
         } else {
            // main builds fontChars from every string before any table is written, so encode must
            // run after that.
            b.write(fontChars.indexOf(c));
         }
      }
      return b.toByteArray();
   }

   static void writeFont() throws IOException {
      // Where this font is not installed, Java substitutes its default font and the glyphs differ.
      Font font = new Font("DejaVu Sans", Font.PLAIN, 11);
      Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
      FontMetrics metrics = probe.getFontMetrics(font);
      int ascent = metrics.getAscent();
      int height = ascent + metrics.getDescent();
      int n = fontChars.length();
      // Glyph indexes must stay below 254, because 254 marks a control and 255 a space.
      if (n >= 254) {
         throw new IllegalStateException(n + " glyphs");
      }
      Out o = new Out();
      o.write(0);
      o.writeByte(metrics.charWidth(' ') * 2);
      o.writeByte(height);
      o.writeUTF(fontChars);
      byte[][] images = new byte[n][];
      for (int i = 0; i < n; i++) {
         char c = fontChars.charAt(i);
         int width = metrics.charWidth(c);
         o.writeByte(width - 1);
         BufferedImage glyph = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
         Graphics2D g = glyph.createGraphics();
         g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
               RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
         g.setFont(font);
         g.setColor(java.awt.Color.WHITE);
         g.drawString(String.valueOf(c), 0, ascent);
         byte[] pixels = new byte[width * height];
         for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
               // The sign bit of ARGB is the top alpha bit. With anti-aliasing off, a pixel is
               // either set (1) or clear (0).
               pixels[y * width + x] = (byte) ((glyph.getRGB(x, y) >>> 31) == 1 ? 1 : 0);
            }
         }
         images[i] = png(width, height, new int[] {0, 0xFFFFFF}, pixels);
      }
      for (int i = 0; i < n; i++) {
         o.writeByte(0);
      }
      for (byte[] image : images) {
         block(o, image);
      }
      write("f.dat", o.bytes());
   }

   /** s.dat: logo, key sheet, the nine menus and levelBase. */
   static void writeSetup() throws IOException {
      Out o = new Out();
      block(o, flat(80, 8, 0x8080C0));
      // Four 21x21 key icons stacked: choose, back, menu, and the one shown beside a popup.
      int[] keyColours = {0, 0x30A030, 0xC03030, 0x3050C0, 0xC0A030};
      byte[] keys = new byte[21 * 84];
      for (int i = 0; i < keys.length; i++) {
         // Each icon is 21 * 21 = 441 pixels, so i / 441 runs 0 to 3 and picks palette colours 1
         // to 4.
         keys[i] = (byte) (1 + i / (21 * 21));
      }
      block(o, png(21, 84, keyColours, keys));
      o.writeInt(MENUS.length);
      for (int[] menu : MENUS) {
         // Lengths and entries are single bytes, so a menu holds at most 255 entries, each below
         // 256.
         o.write(menu.length);
         for (int entry : menu) {
            o.write(entry);
         }
      }
      o.writeInt(1);
      o.write(0);
      write("s.dat", o.bytes());
   }

   /** g.dat, in the order Resources.loadGameData reads it. */
   static void writeMain() throws IOException {
      Out o = new Out();
      // Sounds: 0 plays with the menus, 1..3 with the tints. The external player's block is empty.
      o.writeInt(4);
      for (int i = 0; i < 4; i++) {
         block(o, midi(60 + 4 * i));
      }
      o.writeInt(0);
      // HUD: the top bar, open where the lives bar shows through.
      byte[] hud = new byte[208 * 18];
      for (int i = 0; i < hud.length; i++) {
         int x = i % 208, y = i / 208;
         // The opening spans x 31 to 66 and y 5 to 12, 36 by 8 pixels.
         hud[i] = (byte) (x >= 31 && x < 67 && y >= 5 && y < 13 ? 0 : 1);
      }
      block(o, png(208, 18, new int[] {0, 0x404858}, hud));
      // Tints, read from the last to the first: alarm, suspicion, calm.
      o.writeInt(0xE02020);
      o.writeInt(0xE0C020);
      o.writeInt(0x30C030);
      // Aiming badge: a 54x54 frame.
      byte[] badge = new byte[54 * 54];
      for (int i = 0; i < badge.length; i++) {
         int x = i % 54, y = i / 54;
         // A 2-pixel border round a clear middle.
         badge[i] = (byte) (x < 2 || y < 2 || x > 51 || y > 51 ? 1 : 0);
      }
      block(o, png(54, 54, new int[] {0, 0xE0E0E0}, badge));
      // Letterbox corners, upper and lower left; the game mirrors them for the right side.
      for (int corner = 0; corner < 2; corner++) {
         byte[] pixels = new byte[24 * 20];
         for (int i = 0; i < pixels.length; i++) {
            int x = i % 24, y = i / 24;
            // Corner 0 fills the triangle above the line from (24, 0) to (0, 20). Corner 1 fills
            // the one below the line from (0, 0) to (24, 20).
            pixels[i] = (byte) ((corner == 0 ? x * 20 + y * 24 < 480 : x * 20 < y * 24) ? 1 : 0);
         }
         block(o, png(24, 20, new int[] {0, 0x606060}, pixels));
      }
      // Minimap tiles, a 3x3 strip: player, item, box, other units, then the four terrain kinds.
      int[] tiles = {0, 0xFFFFFF, 0x30C030, 0x8B5A2B, 0xE02020, 0x6E7B5A, 0x8C8C96, 0xB08D57,
            0x7A5236};
      byte[] strip = new byte[3 * 24];
      for (int i = 0; i < strip.length; i++) {
         // The strip is 24 rows of 3 pixels. Each 3x3 tile is 9 pixels, so i / 9 runs 0 to 7 and
         // picks colours 1 to 8.
         strip[i] = (byte) (1 + i / 9);
      }
      // The number of tiles in the strip.
      o.write(8);
      block(o, png(3, 24, tiles, strip));
      int[] iconColours = {0x909090, 0xD0A080, 0x607080, 0xC0C040, 0x40A040, 0x4080E0};
      for (int colour : iconColours) {
         block(o, flat(14, 14, colour));
      }
      // Items 0..8: count, vars 10, 14 and 27, hit chances for aim levels 2..4, icon.
      int[][] items = {{6, 0, 0, 0, 50, 70, 90, 0}, {0, 0, 0, 0, 0, 0, 0, 1},
            {4, 0, 0, 0, 60, 80, 95, 2}, {0, 0, 0, 0, 0, 0, 0, 3}, {0, 0, 0, 0, 0, 0, 0, 4},
            {0, 0, 0, 0, 0, 0, 0, 5}, {0, 0, 0, 0, 0, 0, 0, 2}, {0, 0, 0, 0, 0, 0, 0, 3},
            {0, 0, 0, 0, 0, 0, 0, 4}};
      // 72 bytes: nine items of eight bytes.
      o.writeInt(72);
      for (int[] item : items) {
         for (int b : item) {
            o.write(b);
         }
      }
      // Sprite group 0: player, guard, target, box, item. Entries: x, height, flags, step.
      int[][] sprites = {{12, 36, 0x3060E0}, {12, 36, 0xC03030}, {12, 36, 0xE0C020},
            {20, 27, 0x8B5A2B}, {10, 14, 0x30C030}};
      o.writeInt(sprites.length * 4);
      for (int[] s : sprites) {
         // Centres the sprite in a 36-pixel cell: width 12 gives 12. Height 36 is stored as 27.
         o.write(18 - s[0] / 2);
         o.write(s[1] - 9);
         o.write(0);
         o.write(0);
      }
      header(o, 12, 36, new int[] {0, 0x3060E0});
      for (int[] s : sprites) {
         block(o, flat(s[0], s[1], s[2]));
      }
      // Unused types write six zeros, so type t stays at bytes 6t to 6t + 5. Type 9 is at 54.
      o.writeInt(UNIT_STATS.length * 6);
      for (int[] stats : UNIT_STATS) {
         for (int i = 0; i < 6; i++) {
            o.write(stats.length == 0 ? 0 : stats[i]);
         }
      }
      // One frame table of one row: the same frame for all four facings.
      o.writeInt(6);
      // 6 bytes: two bytes, then the four facings' frames.
      o.write(1);
      o.write(1);
      o.write(new byte[4]);
      // 78 entries, one for each opcode 0 to 77.
      o.writeInt(ARGS.length);
      for (int a : ARGS) {
         o.write(a);
      }
      block(o, scripts(0, GLOBAL_SCRIPTS));
      write("g.dat", o.bytes());
   }

   /** t1.dat and t2.dat: no offset table, no chunk, then the cell kinds, layers and images. */
   static void writeTerrain(int t) throws IOException {
      int[] palette = TERRAIN_PALETTES[t];
      Out o = new Out();
      o.write(0);
      o.writeInt(0);
      o.writeInt(LAYERS.length);
      o.write(LAYERS.length);
      for (int kind = 0; kind < LAYERS.length; kind++) {
         o.write(0);
         o.write(1);
         o.write(kind);
      }
      o.writeInt(LAYERS.length * 6);
      for (int[] layer : LAYERS) {
         for (int b : layer) {
            o.write(b);
         }
      }
      header(o, 36, 24, palette);
      // Each image is an isometric block 36 pixels wide: an 18-pixel diamond on sides as tall
      // as the layer, in one colour of the shared palette.
      for (int[] layer : LAYERS) {
         int size = layer[3];
         // 36 wide and 18 + size tall. The floor, size 6, gives 36 by 24, the size the header
         // above names.
         byte[] pixels = new byte[36 * (18 + size)];
         for (int i = 0; i < pixels.length; i++) {
            int x = i % 36, y = i / 36;
            // The top diamond, the same diamond moved down by size, and the band between their
            // middles.
            boolean inside = diamond(x, y) || diamond(x, y - size) || y >= 9 && y < 9 + size;
            // Palette entry 0 is transparent, so image n uses colour n + 1.
            pixels[i] = (byte) (inside ? layer[0] + 1 : 0);
         }
         block(o, png(36, 18 + size, palette, pixels));
      }
      write("t" + (t + 1) + ".dat", o.bytes());
   }

   static boolean diamond(int x, int y) {
      // Tests pixel centres against a diamond 18 wide and 9 high on each side of its centre.
      return Math.abs(x + 0.5 - 18) / 18 + Math.abs(y + 0.5 - 9) / 9 <= 1;
   }

   /** s<chapter>.dat: two levels, both on the shared map. */
   static void writeLevels(int chapter) throws IOException {
      Out level = new Out();
      // 2 + 64 bytes: width, height, then the 8x8 cell kinds.
      level.writeInt(2 + MAP.length * MAP[0].length());
      level.write(MAP[0].length());
      level.write(MAP.length);
      for (String row : MAP) {
         for (char c : row.toCharArray()) {
            // '.', 'W', 's' and 'H' become kinds 0 to 3, the order of LAYERS.
            level.write(".WsH".indexOf(c));
         }
      }
      level.writeInt(UNITS.length * 4);
      for (int[] unit : UNITS) {
         level.write(unit[0]);
         level.write(unit[1]);
         level.write(unit[2]);
         // Heights are stored as two thirds: 4 stands on the 6-pixel floor.
         level.write(4);
      }
      // Path 0, the guard's patrol along the south yard.
      level.writeInt(6);
      level.write(1);
      level.write(2);
      level.write(new byte[] {1, 7, 6, 7});
      level.writeInt(LEVEL_SCRIPTS.length);
      // Ids continue after the 24 global scripts, giving 24 and 25, the ids level start queues on
      // the guard.
      block(level, scripts(GLOBAL_SCRIPTS.length, LEVEL_SCRIPTS));
      byte[] one = level.bytes();
      Out o = new Out();
      // Both levels of a chapter are the same block written twice.
      o.writeInt(one.length * 2);
      o.write(one);
      o.write(one);
      write("s" + chapter + ".dat", o.bytes());
   }

   /** Scripts as loadScripts reads them: 0 and the id start each, then opcode and arguments. */
   static byte[] scripts(int firstId, int[][][] list) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      for (int i = 0; i < list.length; i++) {
         b.write(0);
         b.write(firstId + i);
         for (int[] line : list[i]) {
            // Opcode 0 is rejected because a 0 byte starts a new script in this stream.
            if (line.length != 1 + ARGS[line[0]] || line[0] == 0) {
               throw new IllegalStateException("script " + (firstId + i) + ": opcode " + line[0]);
            }
            for (int v : line) {
               b.write(v);
            }
         }
      }
      return b.toByteArray();
   }

   /** A short MIDI file of one note. */
   static byte[] midi(int note) throws IOException {
      Out o = new Out();
      o.writeBytes("MThd");
      o.writeInt(6);
      // Format 0, one track, 96 ticks a quarter note.
      o.write(new byte[] {0, 0, 0, 1, 0, 96});
      o.writeBytes("MTrk");
      // 12 bytes: note on, note off 96 ticks later, then the end-of-track event.
      o.writeInt(12);
      o.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 64, 0,
            (byte) 0xFF, 0x2F, 0});
      return o.bytes();
   }

   static byte[] flat(int width, int height, int colour) {
      byte[] pixels = new byte[width * height];
      java.util.Arrays.fill(pixels, (byte) 1);
      return png(width, height, new int[] {0, colour}, pixels);
   }

   /**
    * An 8-bit palette PNG whose palette entry 0 is transparent and whose pixel rows are one
    * stored (uncompressed) deflate block, the form Resources.mirroredImage mirrors.
    */
   static byte[] png(int width, int height, int[] palette, byte[] pixels) {
      ByteArrayOutputStream raw = new ByteArrayOutputStream();
      for (int y = 0; y < height; y++) {
         // Each row starts with filter type 0, so the rows are stored as they are.
         raw.write(0);
         raw.write(pixels, y * width, width);
      }
      int n = raw.size();
      // A stored deflate block holds at most 65535 bytes.
      if (n > 65535) {
         throw new IllegalStateException("image too large for one stored block");
      }
      Adler32 adler = new Adler32();
      adler.update(raw.toByteArray());
      ByteArrayOutputStream zlib = new ByteArrayOutputStream();
      // 0x7801 is a valid zlib header: deflate, and 30721 is a multiple of 31.
      zlib.write(0x78);
      zlib.write(0x01);
      // 1 marks the final block, of stored type.
      zlib.write(1);
      // LEN in little-endian order, then NLEN, its one's complement.
      zlib.write(n);
      zlib.write(n >> 8);
      zlib.write(~n);
      zlib.write(~n >> 8);
      zlib.write(raw.toByteArray(), 0, n);
      // The Adler-32 of the raw rows ends the zlib stream, in big-endian order.
      writeInt(zlib, (int) adler.getValue());
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, 8);
      ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
      writeInt(ihdr, width);
      writeInt(ihdr, height);
      // Bit depth 8, colour type 3 (palette), then compression, filter and interlace all 0.
      ihdr.write(new byte[] {8, 3, 0, 0, 0}, 0, 5);
      chunk(out, "IHDR", ihdr.toByteArray());
      chunk(out, "PLTE", plte(palette));
      // One tRNS entry gives palette entry 0 alpha 0. Entries without one stay opaque.
      chunk(out, "tRNS", new byte[] {0});
      chunk(out, "IDAT", zlib.toByteArray());
      chunk(out, "IEND", new byte[0]);
      return out.toByteArray();
   }

   /**
    * The PNG parts that Resources.readHeader caches: signature, header chunk fields, the data
    * chunk's type, then a palette chunk and the end chunk.
    */
   static void header(Out o, int width, int height, int[] palette) throws IOException {
      byte[] png = png(width, height, palette, new byte[width * height]);
      o.write(png, 0, 8);
      // Bytes 11 to 25: the low byte of IHDR's length, its type, width, height, bit depth and
      // colour type.
      o.write(png, 11, 15);
      o.writeBytes("IDAT");
      ByteArrayOutputStream chunk = new ByteArrayOutputStream();
      chunk(chunk, "PLTE", plte(palette));
      // chunk.size() is the palette data plus 12, so this stores that length less one: 5 for two
      // colours.
      o.writeShort(chunk.size() - 13);
      o.write(chunk.toByteArray());
      // The last 12 bytes are the IEND chunk: length 0, type and CRC.
      o.write(png, png.length - 12, 12);
   }

   static byte[] plte(int[] palette) {
      byte[] b = new byte[palette.length * 3];
      for (int i = 0; i < palette.length; i++) {
         b[i * 3] = (byte) (palette[i] >> 16);
         b[i * 3 + 1] = (byte) (palette[i] >> 8);
         b[i * 3 + 2] = (byte) palette[i];
      }
      return b;
   }

   static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
      writeInt(out, data.length);
      // ISO-8859-1 maps every byte 0 to 255 to one char and back unchanged. The CRC covers the
      // type and the data.
      byte[] typeAndData = (type + new String(data, java.nio.charset.StandardCharsets.ISO_8859_1))
            .getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
      out.write(typeAndData, 0, typeAndData.length);
      CRC32 crc = new CRC32();
      crc.update(typeAndData);
      writeInt(out, (int) crc.getValue());
   }

   static void writeInt(ByteArrayOutputStream out, int v) {
      // Big-endian order. write keeps only the low 8 bits of each value.
      out.write(v >>> 24);
      out.write(v >>> 16);
      out.write(v >>> 8);
      out.write(v);
   }

   static void block(Out o, byte[] b) throws IOException {
      o.writeInt(b.length);
      o.write(b);
   }

   static void write(String name, byte[] b) throws IOException {
      try (FileOutputStream f = new FileOutputStream(OUT + name)) {
         f.write(b);
      }
   }

   static final class Out extends DataOutputStream {
      Out() {
         // out is DataOutputStream's field, so bytes() can read back everything written.
         super(new ByteArrayOutputStream());
      }

      byte[] bytes() {
         return ((ByteArrayOutputStream) out).toByteArray();
      }
   }

}
