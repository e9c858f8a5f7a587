/*
 * Runs races of GameEngine frame by frame on a 352x416 image and checks BattleScene's per-slot
 * arrays, in which slot 0 is the rider and slots 1 to 5 are rivals. race starts a level with three
 * lives, drive feeds frames with keys pressed on the first and held on all, and alone clears the
 * field to a single rival at a chosen distance. Depths are fixed point with 8 fractional bits, so
 * a row is 256 units and rows << 8 converts rows to depth.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RaceTest extends MidpTest {
   GameContext game;
   GameEngine engine;
   BattleScene scene;
   Graphics screen;

   void race(int level, int stage) {
      this.game = new GameContext(null);
      this.engine = new GameEngine(this.game);
      this.engine.lives = 3;
      this.engine.startLevel(level, stage);
      this.scene = this.engine.scene;
      this.screen = Image.createImage(352, 416).getGraphics();
      // frameDelta is static and is set after startLevel, so every frame run by drive advances 40
      // ms.
      GameContext.frameDelta = 40;
   }

   // Frames as GameContext runs them: keys latched, update, paint
   void drive(int keys, int count) {
      // Stops at the first nonzero result, so the frames after a win or a loss are not run.
      for (int i = 0; i < count && this.engine.result == 0; i++) {
         this.game.keysPressed = i == 0 ? keys : 0;
         this.game.keysHeld = keys;
         this.engine.update();
         this.engine.paint(this.screen);
      }
   }

   // Leaves only rival 1 in the race, at depth rows ahead of the rider's place and lateral
   void alone(int rows, int lateral) {
      for (int r = 2; r < 6; r++) {
         // A deadTimer of -1 and a depth of -102400 (400 rows behind) take rivals 2 to 5 out of
         // the race.
         this.scene.deadTimer[r] = -1;
         this.scene.sprDepth[r] = -102400;
      }
      // 5120 is 20 rows, so rival 1 is placed 20 + rows rows ahead of the rider; for rows 30 that
      // is 12800 units.
      this.scene.sprDepth[1] = this.scene.sprDepth[0] + 5120 + (rows << 8);
      this.scene.sprLateral[1] = lateral;
      this.scene.targetLateral[1] = lateral;
      // A large thinkTimer keeps the rival from choosing a new course while the test runs.
      this.scene.thinkTimer[1] = 1000;
      this.engine.shieldTimer = 0;
   }

   @Test
   public void aLevelDrivenToItsFinishIsWon() {
      race(6, 3);
      drive(0x2000, 3000);
      assertEquals(1, this.engine.result);
      assertTrue(this.engine.endingActive);
      // A won level keeps all three lives.
      assertEquals(3, this.engine.lives);
   }

   @Test
   public void aRiderWhoseHealthRunsOutFallsAndLosesALife() {
      race(1, 0);
      this.engine.shieldTimer = 0;
      // With 7 health left, a knock of -7 brings the rider to 0.
      this.scene.pushCount[0] = 7;
      this.engine.knockBack(0, -7);
      drive(0x2000, 200);
      assertTrue(this.scene.deadTimer[0] > 30);
      assertEquals(2, this.engine.result);
      assertEquals(2, this.engine.lives);
      this.engine.lives = 1;
      this.engine.inputLock = 0;
      this.engine.result = 0;
      // With one life left and the input lock cleared, cue 1 gives result 3 instead of 2.
      this.engine.playCue(1);
      assertEquals(3, this.engine.result);
   }

   @Test
   public void knockBackLowersHealthAndARivalAtNoneFallsBehind() {
      race(2, 0);
      int score = GameContext.score;
      this.engine.knockBack(3, -10);
      // Health starts at 100, so -10 leaves 90 and a further -90 brings it to 0, which starts
      // deadTimer at 1 and adds to the score.
      assertEquals(90, this.scene.pushCount[3]);
      assertEquals(0, this.scene.deadTimer[3]);
      this.engine.knockBack(3, -90);
      assertEquals(1, this.scene.deadTimer[3]);
      assertTrue(GameContext.score > score);
      drive(0x2000, 300);
      assertEquals(-1, this.scene.deadTimer[3]);
      // After 300 frames the fallen rival is out (-1) and lies less than 20 rows ahead of the
      // rider.
      assertTrue(this.scene.sprDepth[3] < this.scene.sprDepth[0] + 5120);
   }

   @Test
   public void aRiderRunningIntoARivalFromBehindBouncesBackOffIt() {
      race(2, 0);
      this.scene.speed[0] = 4000;
      alone(30, 0);
      this.scene.targetSpeed[1] = 0;
      boolean bounced = false;
      for (int i = 0; i < 10 && !bounced; i++) {
         // The rival's speed is forced to 0 before each frame, so only the rider closes the gap.
         this.scene.speed[1] = 0;
         drive(0x2000, 1);
         // 3072 is 12 rows: the bounce leaves the rider exactly 20 + 12 rows behind the rival.
         bounced = this.scene.sprDepth[0] == this.scene.sprDepth[1] - 5120 - 3072;
      }
      assertTrue(bounced);
   }

   @Test
   public void aDepthRowProjectsBelowTheHorizonSmallerWithDistance() {
      race(1, 0);
      int[] rider = this.scene.projectToScreen(0, 422, 0, 0);
      // At lateral 0 a sprite is centred at x 176, half of the 352-pixel width.
      assertEquals(176, rider[0]);
      assertEquals(this.engine.horizonBase + this.engine.rowOffsets[422], rider[1]);
      assertTrue(rider[2] < 90);
      int[] far = this.scene.projectToScreen(0, 100, 450, 0);
      int[] near = this.scene.projectToScreen(0, 400, 450, 0);
      // A farther row (100) projects higher but still below the horizon, and for the same lateral
      // offset of 450 it lands closer to the centre than row 400 does.
      assertTrue(far[1] < near[1] && far[1] > this.engine.horizonBase);
      assertTrue(far[0] - 176 < near[0] - 176 && far[0] > 176);
   }

   @Test
   public void theTrackSpawnsItsEventsAtTheirDistance() {
      // Level 4 opens with still water (28, which BattleScene makes 40 from level 4 on) at row 400
      race(4, 0);
      int[] track = this.engine.track;
      // Frames run until the engine has taken its first track step.
      while (this.engine.stepCount == 0) {
         drive(0x2000, 1);
      }
      boolean found = false;
      for (int i = 6; i < 40; i++) {
         // Slots 6 to 39 hold spawned objects; the first event has to appear at its track row
         // converted to depth.
         found |= this.scene.type[i] == 40 && this.scene.sprDepth[i] == track[0] << 8;
      }
      assertTrue(found);
      // The track position plus 430 rows has reached the event's row.
      assertTrue((this.scene.trackPos >> 8) + 430 >= track[0]);
   }

   @Test
   public void aShotThatReachesARivalLowersItsHealth() {
      race(2, 0);
      this.scene.speed[0] = 2000;
      alone(40, 0);
      this.scene.speed[1] = 2000;
      // 0x1000 is pressed once; the 20 idle frames that follow give the shot time to reach the
      // rival 60 rows ahead.
      drive(0x1000, 1);
      drive(0, 20);
      assertTrue(this.scene.pushCount[1] < 100);
   }

   @Test
   public void aHookedRivalIsThrownAndLosesHealth() {
      race(2, 0);
      drive(0x2000, 5);
      // The rival is placed 20 rows ahead and 200 to the side of the rider.
      alone(0, this.scene.sprLateral[0] + 200);
      drive(0x1000, 1);
      // Pressing 0x1000 hooks the rival: focusIdx names the hooked slot and stage becomes 9.
      assertEquals(1, this.scene.focusIdx);
      assertEquals(9, this.scene.stage);
      for (int i = 0; i < 300 && this.scene.deadTimer[1] == 0; i++) {
         drive(0x2000, 1);
      }
      assertEquals(1, this.scene.deadTimer[1]);
      // The throw leaves the rival at 0 health and releases the hook, so focusIdx returns to 0.
      assertEquals(0, this.scene.pushCount[1]);
      assertEquals(0, this.scene.focusIdx);
   }

   @Test
   public void theBossComesWhenTheRivalsAreDown() {
      race(3, 0);
      // trackEnd 0, together with all five rivals knocked to 0 health, clears the round so the
      // boss comes.
      this.engine.trackEnd = 0;
      for (int r = 1; r < 6; r++) {
         this.engine.knockBack(r, -100);
      }
      drive(0x2000, 400);
      assertEquals(2, this.scene.roundState);
      assertEquals(64, this.scene.type[1]);
      assertEquals(0, this.scene.deadTimer[1]);
      // The boss takes slot 1 as type 64, alive and at full health.
      assertEquals(100, this.scene.pushCount[1]);
   }

   @Test
   public void theDigitKeysSpeedUpSlowDownAndSteerAsTheArrowsDo() {
      // Up (or 2) from a standstill, then up and right (or 2 and 6), or down and left (or 8 and 4)
      int[][] keys = {{0x2000, 0x2000 | 0x4000}, {0x2000, 0x8000 | 0x10000}, {0x4, 0x4 | 0x40}, {0x4, 0x100 | 0x10}};
      // Each pair is raced from a fresh start, so the digit keys must give exactly the same speed
      // and lateral as their arrow pair.
      int[] speed = new int[4];
      int[] lateral = new int[4];
      int start = 0;
      for (int k = 0; k < 4; k++) {
         race(1, 0);
         drive(keys[k][0], 40);
         // The lateral after the first 40 frames is the reference that right and left steering are
         // compared against.
         start = this.scene.sprLateral[0];
         drive(keys[k][1], 10);
         speed[k] = this.scene.speed[0];
         lateral[k] = this.scene.sprLateral[0];
      }
      assertTrue(speed[0] > speed[1]);
      assertTrue(lateral[0] > start && start > lateral[1]);
      assertEquals(speed[0], speed[2]);
      assertEquals(lateral[0], lateral[2]);
      assertEquals(speed[1], speed[3]);
      assertEquals(lateral[1], lateral[3]);
   }
}
