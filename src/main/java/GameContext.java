/*
 * Runs the game on a full-screen canvas: a thread calls tick and then repaints about every 40 ms,
 * and tick and paint both switch on scene to hand the frame to the menu, a cut-scene player or the
 * race engine. The story moves on through GameData.storySteps: nextStep reads the row's next code
 * and starts a cut scene, a race or the row's end, and it is called again when a cut finishes or a
 * race is won. Key events are folded into bit masks that tick snapshots once per frame, and tick,
 * paint and keyPressed are synchronized on this canvas so they never interleave. Static fields
 * hold what the other screens share: fonts, strings by language, scores, saved progress and
 * wrapped text lines.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameContext extends Canvas implements Runnable {
   /**
    * Scene codes for tick and paint; pause keeps the interrupted scene in pausedScene so resuming
    * returns to it.
    */
   static final int SCENE_MENU = 0;
   static final int SCENE_CUT_LOADING = 1;
   static final int SCENE_CUT = 2;
   static final int SCENE_RACE_LOADING = 3;
   static final int SCENE_RACE = 4;
   static final int SCENE_PAUSED = 5;
   /**
    * fonts[1] draws the soft-key labels (paint skips them while it is null), fonts[2] measures
    * dialog lines, and GameEngine draws its text with fonts[0].
    */
   static BitmapFont[] fonts = new BitmapFont[3];
   static SoundPlayer sound = new SoundPlayer();
   /**
    * Indexed strings[language][id] once loadLanguage has run; a language the file lacks stays
    * null, and getString then answers an empty string for every id.
    */
   static String[][] strings = new String[0][];
   static byte languageIndex;
   static int loadedLanguage;
   static Vector textLines = new Vector();
   static int frameDelta;
   static int loadDelay;
   static boolean hasSoftKeyBar = true;
   static int loadingTextId;
   static int musicEnabled = 1;
   static int soundEnabled = 1;
   static int savedSetting;
   static int savedProgress;
   static int savedLevel;
   static int unlockedLevels;
   static int score;
   static int newHighScoreIndex;
   /**
    * Slots 10 to 12 hold level 1's checkpoint as GameEngine.startLevel reads it: two score bytes
    * and the rider's health, where 0 in slot 12 means no checkpoint.
    */
   static byte[] progressFlags = new byte[16];
   /**
    * Best score first, as endStory keeps the table; resetData(true) refills both arrays from
    * GameData's defaults.
    */
   static String[] highScoreNames = new String[8];
   static int[] highScores = new int[8];
   static boolean demoMode;
   static boolean linkEnabled;
   static boolean linkPromptEnabled;
   static String linkText;
   static int vibrationLevel = 1;
   static Random random = new Random();
   GhostRider midlet;
   Display display;
   MenuScreen menu;
   ScriptPlayer player;
   GameEngine engine;
   int scene;
   int pausedScene;
   int storyRow;
   int storyStep;
   int raceLevel;
   int raceStage;
   int loadRead;
   int loadTotal;
   boolean sceneDone;
   String versionText;
   boolean[] availableLanguages = new boolean[8];
   int selection = -1;
   /**
    * keysLatched gathers every key pressed since the last tick and keysDown the keys held now;
    * tick copies them into keysPressed and keysHeld so a whole frame sees one consistent set.
    */
   int keysPressed;
   int keysHeld;
   int keysDown;
   int keysLatched;
   int leftSoftKey;
   int rightSoftKey;
   boolean exitRequested;
   boolean closing;
   /**
    * Written by tick's exit path and read by the frame thread, hence volatile.
    */
   volatile boolean running = true;

   /**
    * With a null midlet no properties are read, no display is fetched and no thread starts, so
    * frames advance only when something calls tick directly.
    */
   GameContext(GhostRider midlet) {
      this.midlet = midlet;
      this.setFullScreenMode(true);
      if (midlet != null) {
         this.display = Display.getDisplay(midlet);
         this.versionText = midlet.getAppProperty("MIDlet-Version");
         linkText = midlet.getAppProperty("Link-URL");
         linkEnabled = linkText != null && "true".equals(midlet.getAppProperty("Link-Enabled"));
         linkPromptEnabled = linkText != null && "true".equals(midlet.getAppProperty("Link-Prompt"));
         demoMode = "true".equals(midlet.getAppProperty("Demo"));
      }
      // Every language in the file is loaded now; availableLanguages comes back marking which
      // numbers were found.
      loadLanguage("/language", this.availableLanguages, -1);
      this.resetData(true);
      this.menu = new MenuScreen(this);
      this.engine = new GameEngine(this);
      if (midlet != null) {
         new Thread(this).start();
      }
   }

   public void run() {
      long last = System.currentTimeMillis();
      while (this.running) {
         long now = System.currentTimeMillis();
         // The elapsed milliseconds since the previous frame become frameDelta, which the timers
         // and effects scale by.
         this.tick((int) (now - last));
         last = now;
         // Checked before repainting, so no frame is drawn once exit has been requested.
         if (this.exitRequested) {
            this.running = false;
            this.midlet.exit();
            return;
         }
         this.repaint();
         this.serviceRepaints();
         long spent = System.currentTimeMillis() - now;
         try {
            // Sleeps the rest of a 40 ms frame but never less than 5 ms: work of 12 ms sleeps 28
            // ms, work of 60 ms sleeps 5.
            Thread.sleep(Math.max(5, 40 - spent));
         } catch (InterruptedException e) {
         }
      }
   }

   // One frame: timing, the keys since the last frame, then the current scene
   synchronized void tick(int delta) {
      frameDelta = delta;
      if (loadDelay > 0) {
         loadDelay -= delta;
      }
      // A tap shorter than a frame still shows in keysPressed, for exactly one tick, because
      // keysLatched is only cleared here.
      this.keysPressed = this.keysLatched;
      this.keysLatched = 0;
      this.keysHeld = this.keysDown;
      // After showTitle scenes stop updating and exit waits for loadDelay to run out; its 3000 ms
      // at 40 ms frames is about 75 ticks.
      if (this.closing) {
         this.exitRequested |= loadDelay <= 0;
         return;
      }
      switch (this.scene) {
         case SCENE_MENU:
            this.menu.handleInput(delta);
            break;
         case SCENE_CUT_LOADING:
            // One readNext per frame, its return taken as the amount read so far; the cut starts
            // once it reaches the total loadCut gave.
            this.loadRead = this.player.readNext();
            if (this.loadRead >= this.loadTotal) {
               this.player.reset();
               this.scene = SCENE_CUT;
            }
            break;
         case SCENE_CUT:
            // Key code -7 (bit 0x40000) skips the cut; -8 (bit 0x80000) pauses it with menu state
            // 5.
            if ((this.keysPressed & 0x40000) != 0) {
               this.sceneDone = true;
            } else if ((this.keysPressed & 0x80000) != 0) {
               this.pause(5);
            } else {
               this.player.update(delta);
            }
            // sceneDone is also set by gotoScene from the script, so a finished cut and a skipped
            // one both free the player and move the story on.
            if (this.sceneDone) {
               this.sceneDone = false;
               this.player.dispose();
               this.player = null;
               this.nextStep();
            }
            break;
         case SCENE_RACE_LOADING:
            // SCENE_RACE_LOADING has been painted once with an empty progress bar before this
            // builds the level within a single tick.
            this.engine.startLevel(this.raceLevel, this.raceStage);
            this.setSoftKeys(0, 9);
            this.scene = SCENE_RACE;
            break;
         case SCENE_RACE:
            // Key code -7 or -8 pauses the race, with menu state 4.
            if ((this.keysPressed & 0xC0000) != 0) {
               this.pause(4);
               break;
            }
            this.engine.update();
            // Result 1 goes on with the story, 2 replays the same race after a lost life, 3 ends
            // the story as lost.
            if (this.engine.result == 1) {
               this.nextStep();
            } else if (this.engine.result == 2) {
               this.race(this.raceLevel, this.raceStage);
            } else if (this.engine.result == 3) {
               this.endStory();
            }
            break;
         case SCENE_PAUSED:
            int action = this.menu.tickMenu();
            // Menu action 111 resumes (right label 9 in a race, 8 in a cut), 110 restarts the
            // race, 114 quits to the menu.
            if (action == 111) {
               this.scene = this.pausedScene;
               this.setSoftKeys(0, this.scene == SCENE_RACE ? 9 : 8);
            } else if (action == 110) {
               this.race(this.raceLevel, this.raceStage);
            } else if (action == 114) {
               this.quitStory();
               this.menu.setState(1);
            }
            break;
      }
   }

   protected synchronized void paint(Graphics g) {
      switch (this.scene) {
         case SCENE_MENU:
            this.menu.paint(g);
            break;
         case SCENE_CUT_LOADING:
            this.menu.drawProgressBar(g, this.loadRead, this.loadTotal);
            break;
         case SCENE_CUT:
            this.player.render(g);
            break;
         case SCENE_RACE_LOADING:
            this.menu.drawProgressBar(g, 0, 1);
            break;
         case SCENE_RACE:
            this.engine.paint(g);
            break;
         case SCENE_PAUSED:
            this.menu.paintSimple(g);
            break;
      }
      // A soft-key value v shows string 7 + v, so setSoftKeys(0, 9) puts string 16 on the right; 0
      // hides that label.
      if (hasSoftKeyBar && fonts[1] != null) {
         g.setClip(0, 0, this.getWidth(), this.getHeight());
         fonts[1].setPage(0);
         if (this.leftSoftKey > 0) {
            fonts[1].drawString(g, getString(7 + this.leftSoftKey), 4, this.getHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
         }
         if (this.rightSoftKey > 0) {
            fonts[1].drawString(g, getString(7 + this.rightSoftKey), this.getWidth() - 4, this.getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
         }
      }
   }

   int keyBit(int keyCode) {
      // Digits 0 to 9 (codes 48 to 57) take bits 0 to 9, so '5' is 0x20; codes -6, -7 and -8 take
      // bits 17 to 19, and game actions bits 12 to 16.
      if (keyCode >= 48 && keyCode <= 57) {
         return 1 << keyCode - 48;
      }
      switch (keyCode) {
         case -6:
            return 0x20000;
         case -7:
            return 0x40000;
         case -8:
            return 0x80000;
      }
      switch (this.getGameAction(keyCode)) {
         case FIRE:
            return 0x1000;
         case UP:
            return 0x2000;
         case RIGHT:
            return 0x4000;
         case DOWN:
            return 0x8000;
         case LEFT:
            return 0x10000;
      }
      return 0;
   }

   protected synchronized void keyPressed(int keyCode) {
      int bit = this.keyBit(keyCode);
      this.keysDown |= bit;
      this.keysLatched |= bit;
   }

   protected void keyReleased(int keyCode) {
      this.keysDown &= ~this.keyBit(keyCode);
   }

   void setSoftKeys(int left, int right) {
      this.leftSoftKey = left;
      this.rightSoftKey = right;
   }

   // The language file: a line "#N" starts language N, then "id<TAB>text" lines ("\n" is a line break)
   static void loadLanguage(String path, boolean[] found, int id) {
      // Lines end at '\n' or the end of the stream, with '\r' dropped; a line needs a tab after at
      // least one character to count, and text before any "#N" line is ignored.
      Vector[] texts = new Vector[8];
      try {
         InputStream in = "".getClass().getResourceAsStream(path);
         InputStreamReader reader = new InputStreamReader(in, "UTF-8");
         StringBuffer line = new StringBuffer();
         int lang = -1;
         int ch;
         do {
            ch = reader.read();
            if (ch != '\n' && ch != -1) {
               if (ch != '\r') {
                  line.append((char) ch);
               }
               continue;
            }
            String text = line.toString();
            line.setLength(0);
            int tab = text.indexOf('\t');
            if (text.startsWith("#")) {
               // A language number of 8 or more, a non-numeric id or a missing resource throws;
               // the catch ends reading there, but the languages read until then are still kept.
               lang = Integer.parseInt(text.substring(1).trim());
               texts[lang] = new Vector();
               if (found != null) {
                  found[lang] = true;
               }
            } else if (lang >= 0 && tab > 0) {
               int key = Integer.parseInt(text.substring(0, tab));
               // Ids may leave gaps: "#1" followed only by "5<TAB>Hi\nthere" gives strings[1] six
               // entries, 0 to 4 null and 5 "Hi" and "there" on two lines.
               while (texts[lang].size() <= key) {
                  texts[lang].addElement(null);
               }
               texts[lang].setElementAt(replace(text.substring(tab + 1), "\\n", "\n"), key);
            }
         } while (ch != -1);
         reader.close();
      } catch (Exception e) {
      }
      strings = new String[texts.length][];
      for (int n = 0; n < texts.length; n++) {
         if (texts[n] != null) {
            strings[n] = new String[texts[n].size()];
            texts[n].copyInto(strings[n]);
         }
      }
      // The constructor passes -1, so applyLanguage before any other load sets languageIndex to
      // -1.
      loadedLanguage = id;
   }

   static String replace(String text, String from, String to) {
      int at;
      // Each pass rescans from the start and replaces the first match left.
      while ((at = text.indexOf(from)) >= 0) {
         text = text.substring(0, at) + to + text.substring(at + from.length());
      }
      return text;
   }

   static String getString(int id) {
      String[] table = strings[languageIndex];
      // A language with no table, an id out of range or a gap in the ids all give an empty string.
      if (table == null || id < 0 || id >= table.length || table[id] == null) {
         return "";
      }
      return table[id];
   }

   void previewLanguage(int id, int flags) {
      // Switches getString to language id at once; applyLanguage switches to loadedLanguage
      // instead.
      languageIndex = (byte) id;
   }

   void applyLanguage() {
      languageIndex = (byte) loadedLanguage;
   }

   // The language id that MenuScreen.saveRecords keeps as the record's second int
   int getStoredLanguage() {
      // Opens the store, creating it if absent, and reads record 1; only when its first int is
      // 191006 is the second one returned, and any other content or exception gives -1.
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("jarbasename-1", true);
         if (store.getNumRecords() > 0) {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            if (input.readInt() == 191006) {
               return input.readInt();
            }
         }
      } catch (Exception e) {
      } finally {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }
      return -1;
   }

   static void clearText() {
      textLines.removeAllElements();
   }

   // Appends the text's lines to textLines, broken at spaces to fit width in the font
   static void wrapText(String text, int font, int width) {
      // Each '\n' starts a new line; a line too wide is cut at the last space where its start
      // fits, the rest trimmed and measured again.
      BitmapFont f = fonts[font];
      int start = 0;
      while (start < text.length()) {
         int end = text.indexOf('\n', start);
         if (end < 0) {
            end = text.length();
         }
         String line = text.substring(start, end);
         while (line.length() > 0 && f.stringWidth(line) > width) {
            int cut = line.lastIndexOf(' ');
            while (cut > 0 && f.stringWidth(line.substring(0, cut)) > width) {
               cut = line.lastIndexOf(' ', cut - 1);
            }
            // With no fitting space the cut falls back to characters, but never below one
            // character, so every pass shortens the line and the loop ends.
            if (cut <= 0) {
               cut = line.length() - 1;
               while (cut > 1 && f.stringWidth(line.substring(0, cut)) > width) {
                  cut--;
               }
            }
            textLines.addElement(line.substring(0, cut));
            line = line.substring(cut).trim();
         }
         textLines.addElement(line);
         // A trailing '\n' ends the loop without adding an empty line, and an empty text adds
         // nothing.
         start = end + 1;
      }
   }

   /**
    * Mode 1 is linear; any other eases out as t(2T - t)/T: from 0 to 100 over 10 with t = 5 gives
    * 70 instead of 50. At or past total it returns to.
    */
   static int interpolate(int from, int to, int t, int total, int mode) {
      if (t >= total) {
         return to;
      }
      if (mode != 1) {
         t = t * (2 * total - t) / total;
      }
      return from + (to - from) * t / total;
   }

   static int randomInt() {
      return random.nextInt();
   }

   void resetData(boolean scores) {
      // With scores true the high-score table goes back to GameData's defaults; progress, levels
      // and flags are always cleared.
      if (scores) {
         for (int i = 0; i < 8; i++) {
            highScoreNames[i] = GameData.playerNames[i];
            highScores[i] = GameData.highScores[i];
         }
      }
      savedLevel = 0;
      unlockedLevels = 0;
      savedProgress = 0;
      savedSetting = 0;
      for (int i = 0; i < progressFlags.length; i++) {
         progressFlags[i] = 0;
      }
   }

   void showTitle() {
      // Hides both soft keys and starts the 3000 ms wait after which tick requests exit.
      this.setSoftKeys(0, 0);
      this.closing = true;
      loadDelay = 3000;
   }

   void openLink() {
      try {
         this.midlet.platformRequest(linkText);
      } catch (Exception e) {
      }
   }

   void loadFullContent() {
      GameEngine.loadContent();
   }

   // Runs the story from row on: the steps of GameData.storySteps, one after another
   void startLevel(int row) {
      // storyStep starts at -1 because nextStep pre-increments it before reading the row.
      this.engine.lives = 3;
      this.storyRow = row;
      this.storyStep = -1;
      this.nextStep();
   }

   // Plays a level's row; with raceOnly, just its race
   void loadLevel(int level, boolean raceOnly) {
      // The score starts at zero; with raceOnly every cut the row begins with is started and
      // passed over until a race is queued.
      score = 0;
      this.startLevel(level);
      while (raceOnly && this.scene != SCENE_RACE_LOADING) {
         this.nextStep();
      }
   }

   void nextStep() {
      // Step codes: 98 ends the row (saved, then the next row continues), 100 ends the story, 10
      // or more is a cut scene, anything below is a race level.
      int step = GameData.storySteps[this.storyRow][++this.storyStep];
      if (step == 98) {
         this.storyRow++;
         this.storyStep = -1;
         savedLevel = this.storyRow;
         unlockedLevels = Math.max(unlockedLevels, this.storyRow);
         // Saved before the next row's first step runs, so its level is recorded even if that step
         // is a cut.
         this.menu.saveRecords();
         this.nextStep();
      } else if (step == 100) {
         this.endStory();
      } else if (step >= 10) {
         this.menu.releaseResources(false);
         setBoss(this.storyRow);
         this.player = new ScriptPlayer(this);
         this.loadTotal = this.player.loadCut(step);
         this.loadRead = 0;
         loadingTextId = 0;
         this.scene = SCENE_CUT_LOADING;
      } else {
         // Only level 6 races in stages, taking the row as its stage: row 2 step 6 races level 6,
         // stage 2.
         this.race(step, step == 6 ? this.storyRow : 0);
      }
   }

   void race(int level, int stage) {
      this.menu.releaseResources(true);
      this.raceLevel = level;
      this.raceStage = stage;
      // The loading caption follows the level: level 3 shows string 65.
      loadingTextId = 62 + level;
      this.setSoftKeys(0, 0);
      this.scene = SCENE_RACE_LOADING;
   }

   void pause(int state) {
      // The scene is kept so resuming from SCENE_PAUSED returns to the race or the cut.
      this.pausedScene = this.scene;
      this.scene = SCENE_PAUSED;
      this.menu.gotoState(state);
   }

   void quitStory() {
      // Frees a cut that is still playing before returning to the menu screen.
      if (this.player != null) {
         this.player.dispose();
         this.player = null;
      }
      this.scene = SCENE_MENU;
      this.menu.loadResources(false);
   }

   // The story is over, lost or won: a score that beats an entry of the table takes its place
   void endStory() {
      this.quitStory();
      int place = 8;
      // The score climbs past every lower entry: with 9000, 8000, 7000, 6000, 4000 and below, 5000
      // stops at place 4; a tie stays below the equal score.
      while (place > 0 && score > highScores[place - 1]) {
         place--;
      }
      if (place == 8) {
         this.menu.setState(1);
         return;
      }
      // Entries from place down slide one further, dropping the eighth; the new one gets an empty
      // name and menu state 16.
      for (int i = 7; i > place; i--) {
         highScores[i] = highScores[i - 1];
         highScoreNames[i] = highScoreNames[i - 1];
      }
      highScores[place] = score;
      highScoreNames[place] = "";
      newHighScoreIndex = place;
      this.menu.gotoState(16);
   }

   // The script's end (op 2): scene 4 goes on with the story's next step
   void gotoScene(int scene) {
      this.sceneDone = scene == 4;
   }

   // --- what only the cut scenes' layers use ---
   static String markerText = "";
   /**
    * Shared with the cut scenes' layers: the boss's name and index, and textLines' layout for the
    * dialog font.
    */
   static int selectedCharacter;
   static int itemCount;
   static int visibleItems;
   static int textTop;
   static int lineSpacing;
   int[] scrollBuffer;

   // The boss of the story's row: the name for '#' in a dialog and picture 28
   static void setBoss(int row) {
      // The boss index comes from the story row, the name from that index.
      selectedCharacter = GameData.bossIndices[row];
      markerText = GameData.bossNames[selectedCharacter];
   }

   // The widest line of textLines in the dialog font
   static int getTextWidth() {
      int widest = 0;
      for (int i = 0; i < textLines.size(); i++) {
         widest = Math.max(widest, fonts[2].stringWidth((String) textLines.elementAt(i)));
      }
      return widest;
   }

   // The lines of textLines that fit in height, centred in it
   static void setTextHeight(int height) {
      lineSpacing = fonts[2].getLineHeight();
      itemCount = textLines.size();
      visibleItems = Math.max(0, Math.min(itemCount, height / lineSpacing));
      textTop = (height - visibleItems * lineSpacing) / 2;
   }

   // A size x size ARGB texture: kind 0 ground, 2 smoke (tiled), 1 flames drawn by their alpha
   void setScrollMode(int kind, int size) {
      // One random shade 0..63 per pixel: kind 0 is opaque with red shade + 48 and green shade;
      // kind 2 is grey shade + 64 with alpha 0x80 + 2 * shade, so shade 10 gives 0x944A4A4A; kind
      // 1 is orange with alpha and green taken from the shade.
      this.scrollBuffer = new int[size * size];
      for (int i = 0; i < size * size; i++) {
         int shade = randomInt() & 63;
         if (kind == 1) {
            this.scrollBuffer[i] = shade << 26 | 0xFF6000 | shade << 9;
         } else if (kind == 2) {
            this.scrollBuffer[i] = 0x80000000 + (shade << 25) | (shade + 64) * 0x10101;
         } else {
            this.scrollBuffer[i] = 0xFF000000 | shade + 48 << 16 | shade << 8;
         }
      }
   }

   // Moves the texture up one row (wrapping), in place: a kind 1 layer draws this array itself
   void refreshScroll() {
      if (this.scrollBuffer != null) {
         // Rows are taken as 64 ints wide: the first row is saved, the rest moved up, and the
         // saved one put at the bottom.
         int size = 64;
         int[] top = new int[size];
         System.arraycopy(this.scrollBuffer, 0, top, 0, size);
         System.arraycopy(this.scrollBuffer, size, this.scrollBuffer, 0, this.scrollBuffer.length - size);
         System.arraycopy(top, 0, this.scrollBuffer, this.scrollBuffer.length - size, size);
      }
   }

   void releaseScroll() {
      this.scrollBuffer = null;
   }
}
