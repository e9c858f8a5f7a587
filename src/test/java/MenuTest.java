/*
 * Drives the menus of a fully started GameContext with latched keys and checks menu state, labels,
 * values and the saved settings. startGame clears the records and runs the start-up script, and
 * choose moves the cursor to an item by its state id before running two frames with the select key
 * latched. Settings and progress are static, so a test that changes a shared flag puts it back in
 * a finally block, and a second boot shows what the record store kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends MidpTest {

   // Chooses the main menu's item that leads to state
   static void choose(GameContext game, int state) {
      // selectById moves the cursor only; the two frames with 0x1000 latched are what open the
      // item.
      game.menu.selectById(state);
      frames(game, 0x1000, 2);
   }

   @Test
   public void soundToggleIsSavedAndReadBackAtTheNextStart() throws Exception {
      GameContext game = startGame();
      choose(game, 2);
      assertEquals(2, game.menu.state);
      game.menu.cursor = 1;
      frames(game, 0x1000, 2);
      assertEquals(0, GameContext.soundEnabled);
      assertEquals("Off", game.menu.values[1]);
      assertFalse(GameContext.sound.soundOn);

      // The static is set to 1 before the second boot, so reading 0 afterwards shows the value
      // came back from the records and not from memory.
      GameContext.soundEnabled = 1;
      GameContext again = boot();
      assertEquals(1, again.menu.state);
      assertEquals(0, GameContext.soundEnabled);
      assertEquals(1, GameContext.musicEnabled);
   }

   @Test
   public void resetAfterConfirmRestoresTheTableAndClearsProgress() throws Exception {
      GameContext game = startGame();
      GameContext.highScores[0] = 1;
      GameContext.highScoreNames[0] = "Zed";
      GameContext.savedLevel = 3;
      GameContext.unlockedLevels = 3;
      GameContext.progressFlags[12] = 9;
      game.menu.setState(2);
      game.menu.cursor = 2;
      frames(game, 0x1000, 2);
      // State 93 asks for confirmation; pressing 0x20000 confirms, brings back state 2 and
      // restores the default first entry, 20000 and "Ray".
      assertEquals(93, game.menu.state);
      frames(game, 0x20000, 2);
      assertEquals(2, game.menu.state);
      assertEquals(20000, GameContext.highScores[0]);
      assertEquals("Ray", GameContext.highScoreNames[0]);
      assertEquals(0, GameContext.savedLevel + GameContext.unlockedLevels + GameContext.progressFlags[12]);
   }

   @Test
   public void helpPagesShowTheirTextAndScrollWhenLonger() throws Exception {
      GameContext game = startGame();
      choose(game, 3);
      for (int page = 0; page < 4; page++) {
         game.menu.setState(3);
         game.menu.cursor = page;
         frames(game, 0x1000, 2);
         // Help page n opens state 20 + n.
         assertEquals(20 + page, game.menu.state);
         assertFalse(GameContext.textLines.isEmpty());
      }
      GameContext.clearText();
      // Ten trailing newlines at width 100 make the text longer than the list, so a single frame
      // with 0x8000 down moves scrollTop from 0 to 1.
      GameContext.wrapText(GameContext.getString(70) + "\n\n\n\n\n\n\n\n\n\n", 2, 100);
      game.menu.layoutList();
      game.keysDown = 0x8000;
      frames(game, 0, 1);
      assertEquals(1, game.menu.scrollTop);
   }

   @Test
   public void aboutShowsTitleVersionAndText() throws Exception {
      GameContext game = startGame();
      // versionText is set before the page opens, so the second line shows that value.
      game.versionText = "1.0.0";
      choose(game, 24);
      assertEquals("Ghost Rider", GameContext.textLines.elementAt(0));
      assertEquals("1.0.0", GameContext.textLines.elementAt(1));
      assertTrue(GameContext.textLines.size() > 4);
   }

   @Test
   public void highScoresListEightNamesAndScores() throws Exception {
      GameContext game = startGame();
      choose(game, 15);
      // Row 7 is the last of the eight entries of the default table.
      assertEquals(8, game.menu.itemCount);
      assertEquals("Ian", game.menu.labels[7]);
      assertEquals("100", game.menu.values[7]);
   }

   @Test
   public void exitAsksThenNoReturnsAndYesShowsTheTitleAndEnds() throws Exception {
      GameContext game = startGame();
      choose(game, 90);
      assertEquals(90, game.menu.state);
      frames(game, 0x40000, 2);
      // 0x40000 answers no and returns to state 1.
      assertEquals(1, game.menu.state);
      choose(game, 90);
      frames(game, 0x20000, 2);
      assertEquals(7, game.menu.mode);
      assertFalse(game.exitRequested);
      // After a yes, mode 7 shows the title, and exitRequested is set only after the following 80
      // frames.
      frames(game, 0, 80);
      assertTrue(game.exitRequested);
   }

   @Test
   public void demoOffersNoContinueAndItsExitLeadsToTheUpsell() throws Exception {
      GameContext game = startGame();
      GameContext.demoMode = true;
      GameContext.linkEnabled = true;
      GameContext.linkText = "http://localhost/";
      GameContext.savedLevel = 2;
      try {
         game.menu.setState(1);
         // Entering state 1 in demo mode clears savedLevel.
         assertEquals(0, GameContext.savedLevel);
         choose(game, 90);
         frames(game, 0x20000, 2);
         // In demo mode, confirming the exit leads to state 60 first, and only a second
         // confirmation requests the exit.
         assertEquals(60, game.menu.state);
         frames(game, 0x20000, 2);
         assertTrue(game.exitRequested);
      } finally {
         // Both flags are static, so they are put back here even when an assertion fails, or later
         // tests would run in demo mode.
         GameContext.demoMode = false;
         GameContext.linkEnabled = false;
      }
   }
}
