import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryTest extends MidpTest {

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
      assertEquals(100, GameContext.highScores[7]);
   }
}
