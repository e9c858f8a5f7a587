/*
 * Boots the game on empty record storage to check the first-run language choice, and that the
 * choice is saved and reused on the next boot, then checks key latching across ticks and word
 * wrapping to a pixel width.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest extends MidpTest {

   @Test
   public void startsToLanguageChooserThenMainMenuAndRemembersTheLanguage() throws Exception {
      // With no records there is no stored language, so boot opens menu state 120, which lists the
      // languages.
      clearRecords();
      GameContext game = boot();
      assertEquals(120, game.menu.state);
      assertEquals("English", game.menu.labels[0]);
      assertEquals("Deutsch", game.menu.labels[1]);
      frames(game, 0x8000, 1);
      frames(game, 0x1000, 1);
      assertEquals(1, game.menu.state);
      assertEquals("Neues Spiel", GameContext.getString(26));
      assertEquals(1, game.getStoredLanguage());

      // A second boot reads the saved language and goes straight to state 1, with the strings
      // already in German.
      GameContext again = boot();
      assertEquals(1, again.menu.state);
      assertEquals("Optionen", GameContext.getString(28));
   }

   @Test
   public void latchesKeysPressedOnceAndHeldWhileDown() {
      GameContext game = new GameContext(null);
      game.keyPressed(-6);
      game.keyPressed('5');
      game.keyReleased('5');
      game.tick(40);
      // 0x20020 is the two keys' bits together; '5' was released before the tick yet still counts
      // as pressed for that tick, while only -6's bit, 0x20000, stays held.
      assertEquals(0x20020, game.keysPressed);
      assertEquals(0x20000, game.keysHeld);
      game.tick(40);
      assertEquals(0, game.keysPressed);
      assertEquals(0x20000, game.keysHeld);
      game.keyReleased(-6);
      game.tick(40);
      assertEquals(0, game.keysHeld);
   }

   @Test
   public void wrapsTextToWidthAndAtNewlines() {
      GameContext.fonts[2] = new BitmapFont("Treb13", GameData.fontPalettes[2]);
      GameContext.clearText();
      GameContext.wrapText("one two three four five six\nseven", 2, 60);
      int lines = GameContext.textLines.size();
      assertTrue(lines >= 3);
      assertEquals("seven", GameContext.textLines.elementAt(lines - 1));
      StringBuffer all = new StringBuffer();
      for (int i = 0; i < lines - 1; i++) {
         String line = (String) GameContext.textLines.elementAt(i);
         assertTrue(GameContext.fonts[2].stringWidth(line) <= 60);
         all.append(line).append(' ');
      }
      // Joining the lines with spaces gives back every word in order, so the breaks drop only the
      // spaces.
      assertEquals("one two three four five six ", all.toString());
   }
}
