/*
 * Drives the story frame by frame through the MidpTest helpers: new game and continue play their
 * cuts before racing, and a race result moves on to the row's next step. It also checks that
 * select-level lists only unlocked rows, that the pause menu resumes or quits, and that the
 * story's end places a score in the high-score table.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryTest extends MidpTest {

   // Frames until the scene is reached, skipping cuts with the right soft key
   static void until(GameContext game, int scene) {
      // The 200-frame cap makes a flow that never reaches the scene fail the assertion below
      // instead of looping forever.
      for (int i = 0; i < 200 && game.scene != scene; i++) {
         frames(game, game.scene == GameContext.SCENE_CUT ? 0x40000 : 0, 1);
      }
      assertEquals(scene, game.scene);
   }

   @Test
   public void newGamePlaysTheIntroCutsThenTheFirstLevelsCutAndRace() throws Exception {
      GameContext game = startGame();
      game.menu.selectById(96);
      frames(game, 0x1000, 2);
      assertEquals(GameContext.SCENE_CUT_LOADING, game.scene);
      assertEquals(10, ScriptPlayer.currentCut);
      until(game, GameContext.SCENE_CUT);
      // Skipping cut 10 leads to cut 11 rather than to the race, so the intro holds two cuts.
      frames(game, 0x40000, 2);
      assertEquals(11, ScriptPlayer.currentCut);
      until(game, GameContext.SCENE_RACE);
      assertEquals(1, game.storyRow);
      assertEquals(1, game.raceLevel);
      assertEquals(1, GameContext.savedLevel);
   }

   @Test
   public void continueStartsAtTheSavedRowAndItsStepsFollowInOrder() throws Exception {
      GameContext game = startGame();
      GameContext.savedLevel = 3;
      game.menu.setState(1);
      game.menu.selectById(101);
      frames(game, 0x1000, 2);
      assertEquals(3, game.storyRow);
      assertEquals(12, ScriptPlayer.currentCut);
      until(game, GameContext.SCENE_RACE);
      assertEquals(3, game.raceLevel);
      // A result of 1 ends the race; row 3 then plays cut 13 and a second race, on level 6, stage
      // 3.
      game.engine.result = 1;
      frames(game, 0, 1);
      assertEquals(13, ScriptPlayer.currentCut);
      until(game, GameContext.SCENE_RACE);
      assertEquals(6, game.raceLevel);
      assertEquals(3, game.raceStage);
      game.engine.result = 1;
      frames(game, 0, 1);
      // Finishing the row's second race moves on to row 4, and saves and unlocks it.
      assertEquals(4, game.storyRow);
      assertEquals(4, GameContext.savedLevel);
      assertEquals(4, GameContext.unlockedLevels);
      assertEquals(18, ScriptPlayer.currentCut);
   }

   @Test
   public void selectLevelListsTheUnlockedLevelsAndPlaysTheChosenRow() throws Exception {
      GameContext game = startGame();
      GameContext.unlockedLevels = 2;
      game.menu.setState(12);
      // With two levels unlocked the menu shows two items, and cursor 1 picks row 2.
      assertEquals(2, game.menu.itemCount);
      game.menu.cursor = 1;
      frames(game, 0x1000, 2);
      assertEquals(2, game.storyRow);
      assertEquals(16, ScriptPlayer.currentCut);
   }

   @Test
   public void pauseMenuResumesTheRaceAndQuitsToTheMainMenu() throws Exception {
      GameContext game = startGame();
      game.race(1, 0);
      frames(game, 0, 1);
      assertEquals(GameContext.SCENE_RACE, game.scene);
      frames(game, 0x40000, 1);
      assertEquals(GameContext.SCENE_PAUSED, game.scene);
      assertEquals(4, game.menu.state);
      frames(game, 0x1000, 1);
      assertEquals(GameContext.SCENE_RACE, game.scene);

      frames(game, 0x80000, 1);
      game.menu.cursor = 4;
      frames(game, 0x1000, 1);
      // Item 4 of the pause menu opens state 45, and the next input there returns to main menu
      // state 1.
      assertEquals(45, game.menu.state);
      frames(game, 0x20000, 1);
      assertEquals(GameContext.SCENE_MENU, game.scene);
      assertEquals(1, game.menu.state);
   }

   @Test
   public void aScoreThatBeatsTheTableTakesItsPlaceAndANameIsEntered() throws Exception {
      GameContext game = startGame();
      GameContext.score = 6000;
      game.endStory();
      assertEquals(16, game.menu.state);
      // 6000 lands at index 2 and pushes the lower entries down one: 5000 by Lee moves to 3, and
      // the 200 at index 6 moves to 7, so the 100 that otherwise ends the table drops out.
      assertEquals(2, GameContext.newHighScoreIndex);
      assertEquals(6000, GameContext.highScores[2]);
      assertEquals(5000, GameContext.highScores[3]);
      assertEquals("Lee", GameContext.highScoreNames[3]);
      assertEquals(200, GameContext.highScores[7]);
      frames(game, 0x4000, 1);
      frames(game, 0x1000, 1);
      assertEquals(15, game.menu.state);
      assertEquals("AA", GameContext.highScoreNames[2]);
   }

   @Test
   public void aScoreBelowTheTableGoesToTheMainMenu() throws Exception {
      GameContext game = startGame();
      GameContext.score = 50;
      game.endStory();
      assertEquals(1, game.menu.state);
      // 50 is below the table's lowest entry, 100, so the table stays as it was.
      assertEquals(100, GameContext.highScores[7]);
   }
}
