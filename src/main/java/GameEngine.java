/*
 * Plays the race: loadContent reads the pictures once into BattleScene's statics, and startLevel
 * builds the projection tables, the level's track and a new BattleScene with the rider in slot 0
 * and rivals in slots 1 to 5. Each frame GameContext calls update, which runs the rider's control,
 * BattleScene's steps, the track, the rules, the effects and then the road's projection in that
 * order; paint draws sky, road, sprites, effects and HUD from that state. BattleScene calls back
 * into knockBack, setFocus, pushLane, bumpLane and playCue, while update queues at most one sound
 * per frame in pendingSound. result stays 0 while racing, and GameContext reads it after each
 * update.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drives a level of BattleScene: the road's projection, the rider's control, the level's track,
// the rules BattleScene calls, hellfire, the chain, the effects, the HUD and the level's end.
public class GameEngine {
   // The road: depth rows 0 (far) .. rowLimit - 1 (behind the rider); the rider is drawn on row 422
   static final int ROWS = 460;
   /**
    * A row r lies PERSPECTIVE / (CAMERA - r) pixels below the horizon: 22 at row 0, 86 at the
    * rider's row, 114 at the last row.
    */
   static final int PERSPECTIVE = 12642;
   static final int CAMERA = 569;
   /**
    * The road's half-width in lateral units, widened by a third when drawn.
    */
   static final int ROAD = 500;
   /**
    * Top speed of the rider; throttle adds 60 per frame, so full speed from standstill takes about
    * 67 frames.
    */
   static final int MAX_SPEED = 4000;
   static final int PARTICLES = 160;
   // The pictures: spriteFrames[i] from /race<i>.png, frameImages[k] from /racefx<k>.png
   static final int[] SHEETS = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 14};
   /**
    * Stays false while a picture fails to load, so the next startLevel tries again.
    */
   static boolean contentLoaded;

   // Per look (level 1..5): sky top, sky bottom, ground, ground stripe, road, road stripe, kerb, kerb stripe, lines, hills
   static final int[][] COLORS = {null,
      {0x101030, 0x404070, 0x303030, 0x383838, 0x505050, 0x585858, 0xc0c0c0, 0xa00000, 0xe0e0e0, 0x202040},
      {0x6080c0, 0xc0d0f0, 0xe8e8f0, 0xd8d8e8, 0x707080, 0x787888, 0xffffff, 0xc00000, 0xffffff, 0xa0a0c0},
      {0x402040, 0xe08040, 0xc09050, 0xb08040, 0x606060, 0x686868, 0xe0e0e0, 0x804020, 0xffffff, 0x603030},
      {0x000010, 0x203020, 0x204020, 0x183818, 0x404040, 0x484848, 0xa0a0a0, 0x606060, 0xd0d0d0, 0x102010},
      {0x200000, 0x802000, 0x401000, 0x381000, 0x302020, 0x382828, 0xff4000, 0x800000, 0xff8000, 0x400000}};
   // Per look: the road's bends and hills, {rows, curve, hill} repeated
   static final int[][] CURVES = {null,
      {300, 0, 0, 400, 2, 0, 200, 0, 1, 400, -2, 0, 300, 0, -1, 300, 1, 0, 400, -1, 1},
      {200, 0, 0, 300, -2, 1, 300, 2, -1, 200, 0, 2, 400, -1, 0, 300, 1, -2},
      {300, 0, 1, 500, 1, 0, 300, 0, -2, 400, -2, 0, 200, 2, 1},
      {200, 0, 0, 300, 2, -1, 300, -2, 1, 300, 0, 0, 300, 1, 2, 300, -1, -2},
      {300, 1, 0, 300, -1, 1, 400, 2, -1, 300, -2, 0, 200, 0, 2}};
   // Per look: what stands by the roadside
   static final int[][] DECOR = {null, {31, 53, 54, 55, 56, 57, 58, 59, 60, 35, 3}, {7, 29, 53, 54, 3, 7},
      {8, 9, 10, 27, 30, 3}, {7, 29, 32, 33, 38, 36}, {53, 55, 57, 59, 30, 10}};
   // Per level 1..5, then level 6's stages 1..4: {rows between, repeats, then type, lateral pairs}; a
   // tunnel (26) is closed by its exit (41) 900 rows on
   static final int[][] TRACKS = {null,
      {300, 5, 19, 0, 21, 0, 11, -200, 19, 0, 24, 250, 26, 0, 25, -300},
      {240, 6, 22, -200, 11, 150, 24, -250, 19, 0, 25, 300, 22, 250, 11, -100},
      {240, 6, 28, 0, 24, 250, 44, 0, 25, -300, 39, 0, 11, 100, 19, 0},
      {240, 6, 28, -150, 39, 0, 24, 250, 26, 0, 44, 0, 25, -200, 19, 0},
      {240, 6, 39, 0, 44, 0, 22, 200, 24, -250, 25, 250, 11, 0, 19, 0},
      {220, 5, 21, 0, 19, 0, 11, 200, 19, 0},
      {200, 6, 19, 0, 19, 0, 11, -200, 19, 0},
      {220, 5, 28, 0, 24, 250, 39, 0, 44, 0},
      {220, 5, 22, 0, 19, 0, 11, 200, 25, -250}};

   GameContext context;
   int level, tick, spawnLimit, laneLimit, scrollX, pendingSound, stageNo, rowLimit, horizonBase, endingTimer, depthScale,
      shieldTimer, powerLevel, overlayX, overlayY, variant, laneHint, inputLock, cameraX, bossPos, aliveMax, aliveCount,
      turnRate, stepCount, musicCue, lives, limitPos, hudTimer, hudPos, horizonY, endingTarget, endPos;
   boolean endingActive, recording, fireHeld;
   int[] rowOffsets, cosTable, sinTable, rowSway, rowScale, rowDrop, rowShift, stageLooks, stageFlags;

   // 0 while racing; 1 the level is won; 2 a life is lost and lives remain; 3 the race is lost
   int result;
   BattleScene scene;
   int[] track;
   int trackEnd, trackBase, lastStep, decorNext, decorSide, look, seed, fireTime, shotCooldown, cueTimer, gear,
      fxTimer, skyX;
   boolean gateSpawned;
   /**
    * Each rival's deadTimer from the last frame, so a change from -1 to 0 counts as that rival
    * entering play.
    */
   int[] wasDown = new int[6];
   // Particles: x, y, vx, vy in 1/16 pixels, life in ms, kind
   int[] partX = new int[PARTICLES], partY = new int[PARTICLES], partVX = new int[PARTICLES], partVY = new int[PARTICLES],
      partLife = new int[PARTICLES], partKind = new int[PARTICLES];
   /**
    * Next slot of the particle ring; once all 160 are used the oldest is overwritten.
    */
   int partNext;
   /**
    * Four floating texts, picked by tick & 3, each rising one pixel a frame.
    */
   String[] texts = new String[4];
   int[] textX = new int[4], textY = new int[4], textLife = new int[4];
   int[] popX = new int[8], popY = new int[8], popKind = new int[8], popLife = new int[8];
   /**
    * A ring of 128 road marks for pulseAt, each burning 24 frames.
    */
   int[] pulseDepth = new int[128], pulseLat = new int[128], pulseLife = new int[128];
   int pulseNext;
   /**
    * Rebuilt whenever paint receives a different Graphics.
    */
   ClipGraphics clip;

   GameEngine(GameContext context) {
      this.context = context;
   }

   // Loads the race's pictures into BattleScene's statics, once
   static void loadContent() {
      if (contentLoaded) {
         return;
      }
      try {
         // Each sheet is copied into an int pixel array, since BattleScene draws from these arrays
         // and their sizes.
         for (int i = 0; i < SHEETS.length; i++) {
            Image image = GhostRider.loadImage("/race" + SHEETS[i] + ".png");
            int w = image.getWidth();
            int h = image.getHeight();
            int[] pixels = new int[w * h];
            image.getRGB(pixels, 0, w, 0, 0, w, h);
            BattleScene.spriteFrames[SHEETS[i]] = pixels;
            BattleScene.frameWidths[SHEETS[i]] = w;
            BattleScene.frameHeights[SHEETS[i]] = h;
         }
         for (int k = 0; k < 3; k++) {
            BattleScene.frameImages[k] = GhostRider.loadImage("/racefx" + k + ".png");
         }
      } catch (Exception e) {
         return;
      }
      // Sheet 1's pixels become BattleScene's atlas, with its width as both the stride and the row
      // length.
      BattleScene.atlasPixels = BattleScene.spriteFrames[1];
      BattleScene.atlasStride = BattleScene.frameWidths[1];
      BattleScene.atlasRowLen = BattleScene.frameWidths[1];
      BattleScene.pixelBuffer = new int[65536];
      contentLoaded = true;
   }

   void startLevel(int level, int stage) {
      loadContent();
      // The tables depend on no level, so they are built only on the first start.
      if (this.sinTable == null) {
         this.sinTable = new int[360];
         this.cosTable = new int[360];
         for (int a = 0; a < 360; a++) {
            // Sine and cosine by whole degree in 4096ths: sin 90 is 4096.
            this.sinTable[a] = (int) (Math.sin(Math.toRadians(a)) * 4096);
            this.cosTable[a] = (int) (Math.cos(Math.toRadians(a)) * 4096);
         }
         this.rowOffsets = new int[ROWS];
         this.rowScale = new int[ROWS];
         for (int r = 0; r < ROWS; r++) {
            // rowScale is the same ratio in 256ths; at the rider's row 422 it is 3236352 / 147 =
            // 22016.
            this.rowOffsets[r] = PERSPECTIVE / (CAMERA - r);
            this.rowScale[r] = (PERSPECTIVE << 8) / (CAMERA - r);
         }
         this.rowSway = new int[128];
         this.rowShift = new int[128];
         this.rowDrop = new int[128];
         // Level 6's stages 1 to 4 use the looks of levels 1, 5, 3 and 2.
         this.stageLooks = new int[]{1, 5, 3, 2};
         this.stageFlags = new int[8];
      }
      this.level = level;
      this.stageNo = stage;
      this.look = level == 6 ? this.stageLooks[stage - 1] : level;
      this.variant = this.look;
      this.horizonBase = 300;
      this.horizonY = 2;
      this.spawnLimit = 442;
      this.rowLimit = ROWS;
      this.laneLimit = 450;
      this.depthScale = 0;
      this.cameraX = 0;
      // Read before result is cleared: a restart after a lost life gives level 1's checkpoint full
      // health.
      boolean lifeLost = this.result == 2;
      this.result = 0;
      this.tick = 0;
      // The same level and stage always replay the same random sequence.
      this.seed = level * 7919 + stage;
      this.scrollX = 0;
      this.pendingSound = -1;
      this.endingActive = false;
      this.endingTimer = 0;
      this.endingTarget = 0;
      this.endPos = 0;
      this.inputLock = 0;
      // Damage is ignored for the first 75 frames.
      this.shieldTimer = 75;
      this.powerLevel = 0;
      this.fireHeld = false;
      this.laneHint = 0;
      this.hudTimer = 0;
      this.musicCue = 0;
      this.bossPos = 0;
      this.limitPos = 0;
      this.aliveCount = 0;
      this.aliveMax = 2 + level;
      this.stepCount = 0;
      this.lastStep = 0;
      this.trackBase = 0;
      this.gateSpawned = false;
      this.recording = GameContext.demoMode;
      this.partLife = new int[PARTICLES];
      this.textLife = new int[4];
      this.popLife = new int[8];
      this.pulseLife = new int[128];
      // The track: its events at their rows
      int[] plan = TRACKS[level == 6 ? 5 + stage : level];
      // Level 1: seven pairs repeated 5 times give 35 events 300 rows apart from row 400, plus an
      // exit for each of the five tunnels, so 40 entries of 3 ints.
      int kinds = (plan.length - 2) / 2;
      int count = 0;
      for (int i = 0; i < plan[1] * kinds; i++) {
         count += plan[2 + i % kinds * 2] == 26 ? 2 : 1;
      }
      this.track = new int[count * 3];
      int n = 0;
      for (int i = 0; i < plan[1] * kinds; i++) {
         int dist = 400 + i * plan[0];
         this.track[n++] = dist;
         this.track[n++] = plan[2 + i % kinds * 2];
         this.track[n++] = plan[3 + i % kinds * 2];
         if (plan[2 + i % kinds * 2] == 26) {
            this.track[n++] = dist + 900;
            this.track[n++] = 41;
            this.track[n++] = 0;
         }
      }
      // Level 1 ends its track at 400 + 35 * 300 + 200 = 11100 rows.
      this.trackEnd = 400 + plan[1] * kinds * plan[0] + 200;
      this.decorNext = 40;
      this.decorSide = 1;
      BattleScene s = new BattleScene(this);
      this.scene = s;
      // Slot 0 is the rider at full health; pendingType names the level's boss, and boss types
      // start at 64.
      s.type[0] = 1;
      s.pushCount[0] = 100;
      s.pendingType = 64 + GameData.bossIndices[level - 1];
      // Rivals start at lateral -360, -180, 180, 360 and 0, at depth 6144 or 5120 by parity, slot
      // 5 at 9216, each with a random target speed of 3000 to 3599.
      int[] laterals = {0, -360, -180, 180, 360, 0};
      for (int r = 1; r < 6; r++) {
         s.type[r] = 2;
         s.sprDepth[r] = 5120 + (r == 5 ? 4096 : (r & 1) * 1024);
         s.sprLateral[r] = laterals[r];
         s.targetLateral[r] = laterals[r];
         s.targetSpeed[r] = 3000 + this.random(600);
         s.pushCount[r] = 100;
         s.thinkTimer[r] = 20 + this.random(20);
         // Level 6's rivals start out of play, far behind with deadTimer -1, and count as alive
         // only when it turns 0.
         if (level == 6) {
            s.deadTimer[r] = -1;
            s.sprDepth[r] = -102400;
         }
         this.wasDown[r] = s.deadTimer[r];
      }
      // Level 1 goes on from its checkpoint: the rider's health (full after a lost life), the score, the boss round
      if (level == 1 && GameContext.progressFlags[12] != 0) {
         // The saved score keeps bits 8 to 23: bytes 0x34 and 0x12 in slots 10 and 11 give
         // 0x123400 = 1192960.
         s.pushCount[0] = lifeLost ? 100 : GameContext.progressFlags[12];
         GameContext.score = (GameContext.progressFlags[10] & 0xff) << 8 | (GameContext.progressFlags[11] & 0xff) << 16;
         // With the base at -trackEnd the distance already equals trackEnd, so rules go straight
         // to the last round; every event counts as spawned and the roadside resumes from
         // trackEnd.
         this.trackBase = -this.trackEnd;
         this.stepCount = this.track.length / 3;
         this.lastStep = this.stepCount;
         this.decorNext = this.trackEnd;
         for (int r = 1; r < 6; r++) {
            s.sprDepth[r] = -40960;
         }
      }
      // Fills the projection tables so the first paint has a road before any update.
      this.moveRoad();
      GameContext.sound.playMusic(0, -1);
   }

   int random(int n) {
      // A linear congruential step; dropping the low 8 bits avoids the weakest bits, and n of 0 or
      // less gives 0.
      this.seed = this.seed * 1103515245 + 12345;
      return n <= 0 ? 0 : (this.seed >>> 8) % n;
   }

   // One frame of the race
   void update() {
      BattleScene s = this.scene;
      // Once a result is set the race freezes until GameContext starts another level.
      if (this.result != 0) {
         return;
      }
      this.tick++;
      // Input first, then BattleScene's movement and spawns, then the rules on the sorted sprites,
      // so they see this frame's positions.
      this.control(this.context.keysHeld, this.context.keysPressed);
      s.updateRacers();
      s.updateShout();
      s.updatePause();
      this.spawnTrack();
      s.updateSprites(null);
      s.sortByDepth();
      this.rules();
      this.moveEffects();
      this.moveRoad();
      // Only the last sound queued in the frame is played.
      if (this.pendingSound >= 0) {
         GameContext.sound.playSound(this.pendingSound);
         this.pendingSound = -1;
      }
   }

   // The rider: lean and steer, speed, the fire key
   void control(int keys, int pressed) {
      BattleScene s = this.scene;
      // The rider's lateral before steering, kept for BattleScene.
      s.lastLeadX = s.sprLateral[0];
      // While the rider is down, steering, throttle and fire are all ignored and the lean resets.
      if (s.deadTimer[0] != 0) {
         this.scrollX = 0;
         return;
      }
      // Left or key 4 (0x10010) leans one way, right or key 6 (0x4040) the other, 512 per frame up
      // to 5120; with neither the lean loses a quarter each frame.
      if ((keys & 0x10010) != 0) {
         this.scrollX = Math.min(5120, this.scrollX + 512);
      } else if ((keys & 0x4040) != 0) {
         this.scrollX = Math.max(-5120, this.scrollX - 512);
      } else {
         this.scrollX -= this.scrollX / 4;
      }
      if (s.pauseTimer == 0) {
         // Up or key 2 (0x2004) accelerates, down or key 8 (0x8100) brakes by 150; neither applies
         // while pauseTimer is set.
         if ((keys & 0x2004) != 0) {
            s.speed[0] = Math.min(MAX_SPEED, s.speed[0] + 60);
         } else if ((keys & 0x8100) != 0) {
            s.speed[0] = Math.max(0, s.speed[0] - 150);
         }
      }
      // At full lean and speed 4000, 5120 * 5000 / 500000 = 51 a frame; a bend of 2 (turnRate
      // 16000) adds 250 * 4000 / 100000 = 10; bounceOffset pushes back and decays by 1 a frame.
      s.sprLateral[0] -= this.scrollX * (s.speed[0] + 1000) / 500000 + this.turnRate / 64 * s.speed[0] / 100000
            - s.bounceOffset;
      if (s.bounceOffset != 0) {
         s.bounceOffset -= s.bounceOffset > 0 ? 1 : -1;
      }
      s.sprLateral[0] = Math.max(-this.laneLimit, Math.min(this.laneLimit, s.sprLateral[0]));
      // Fire or key 5 (0x1020) held more than 20 frames turns on automatic fire.
      if ((keys & 0x1020) != 0) {
         this.fireTime++;
      } else {
         this.fireTime = 0;
      }
      this.fireHeld = this.fireTime > 20;
      if (this.shotCooldown > 0) {
         this.shotCooldown--;
      }
      // A new press always attacks; held fire attacks each time the cooldown runs out.
      if ((pressed & 0x1020) != 0 || this.fireHeld && this.shotCooldown == 0) {
         this.attack();
      }
   }

   // The fire key: the chain for a rival beside the rider, hellfire shots ahead otherwise
   void attack() {
      BattleScene s = this.scene;
      // The chain comes first: a live visible rival within 4096 of the camera in depth and 80 to
      // 400 to either side is hooked instead of shooting.
      if (s.focusIdx == 0 && s.beatCounter == 0) {
         for (int r = 1; r < 6; r++) {
            int side = s.sprLateral[r] - s.sprLateral[0];
            if (s.type[r] == 2 && s.deadTimer[r] == 0 && s.visible[r] > 0 && s.sprDepth[r] > s.cameraPos - 4096
                  && s.sprDepth[r] < s.cameraPos + 4096 && (side > 80 && side < 400 || side < -80 && side > -400)) {
               this.setFocus(r, true);
               return;
            }
         }
      }
      // A tap within the cooldown is dropped; held fire uses the longer cooldown of 8 frames
      // against 4.
      if (this.shotCooldown > 0 && !this.fireHeld) {
         return;
      }
      this.shotCooldown = this.fireHeld ? 8 : 4;
      s.flashTimer = 8;
      int target = 0;
      int nearest = 0x7fffffff;
      // The nearest live visible rival ahead of the camera becomes the target of a homing shot.
      for (int r = 1; r < 6; r++) {
         int ahead = s.sprDepth[r] - s.cameraPos;
         if (s.type[r] >= 2 && s.deadTimer[r] == 0 && s.visible[r] > 0 && ahead > 0 && ahead < nearest) {
            nearest = ahead;
            target = r;
         }
      }
      int depth = s.sprDepth[0] + 5120;
      // Shots start 5120 ahead of the rider; with no power or no target the shot is type 4 and
      // unguided.
      if (this.powerLevel == 0 || target == 0) {
         s.spawnSprite(4, 176, s.sprY[0], depth, s.sprLateral[0], 140, 2000, 0);
      } else {
         s.spawnSprite(5, 176, s.sprY[0], depth, s.sprLateral[0], 140, 2000, target);
      }
      // At full power two more shots fly 100 to either side.
      if (this.powerLevel == 2) {
         s.spawnSprite(5, 176, s.sprY[0], depth, s.sprLateral[0] - 100, 140, 2000, 0);
         s.spawnSprite(5, 176, s.sprY[0], depth, s.sprLateral[0] + 100, 140, 2000, 0);
      }
      this.pendingSound = this.fireHeld ? 13 : 12;
   }

   // The level's track: its events at their distance, the roadside all along
   void spawnTrack() {
      BattleScene s = this.scene;
      // If stepCount has been set back to 0 after events were spawned, the track starts over from
      // the current position.
      if (this.stepCount == 0 && this.lastStep > 0) {
         this.trackBase = s.trackPos >> 8;
         this.decorNext = 40;
      }
      int dist = (s.trackPos >> 8) - this.trackBase;
      // Events spawn once within 430 rows of the current distance; their depth is (trackBase +
      // row) shifted into 256ths.
      while (this.stepCount * 3 < this.track.length && this.track[this.stepCount * 3] <= dist + 430) {
         int at = this.stepCount * 3;
         s.spawnWave(this.track[at + 1], this.track[at + 2], this.trackBase + this.track[at] << 8);
         this.stepCount++;
      }
      this.lastStep = this.stepCount;
      int[] decor = DECOR[this.look];
      // Roadside pieces alternate sides, 650 to 899 out, every 24 to 47 rows.
      while (this.decorNext <= dist + 430) {
         s.spawnWave(decor[this.random(decor.length)], this.decorSide * (650 + this.random(250)),
               this.trackBase + this.decorNext << 8);
         this.decorSide = -this.decorSide;
         this.decorNext += 24 + this.random(24);
      }
   }

   // What follows BattleScene's frame: timers, the chain's drag, the rounds and the level's end
   void rules() {
      BattleScene s = this.scene;
      // Frame timers: the shield, the combo, the cue gap and the HUD warning each count down to
      // zero.
      if (this.shieldTimer > 0) {
         this.shieldTimer--;
      }
      if (s.comboTimer > 0L) {
         s.comboTimer--;
      }
      // The combo meter drops one every fourth frame while pauseTimer is 0.
      if (s.pauseTimer == 0 && s.comboLevel > 0 && (this.tick & 3) == 0) {
         s.comboLevel--;
      }
      // A cue set this frame plays only if none played in the last 50 frames; otherwise it is
      // dropped, since musicCue is cleared each frame.
      if (this.cueTimer > 0) {
         this.cueTimer--;
      } else if (this.musicCue > 0) {
         GameContext.sound.playSound(this.musicCue);
         this.cueTimer = 50;
      }
      this.musicCue = 0;
      if (this.hudTimer > 0) {
         this.hudTimer--;
      }
      int f = s.focusIdx;
      // While hooked the rival rides 5632 ahead of the rider and 200 to the side it was on, at his
      // speed and unhurt, and stageTimer gains speed / 8 + 256 a frame.
      if (f > 0 && s.stage == 9) {
         if (s.deadTimer[f] != 0 || s.type[f] != 2) {
            this.setFocus(f, false);
         } else {
            s.sprDepth[f] = s.sprDepth[0] + 5120 + 512;
            s.sprLateral[f] = s.sprLateral[0] + 200 * s.facing;
            s.targetLateral[f] = s.sprLateral[f];
            s.speed[f] = s.speed[0];
            s.invulnTimer[f] = 30;
            s.stageTimer += s.speed[0] / 8 + 256;
         }
      }
      // Counts rivals entering play; reaching aliveMax is kept up from the boss round on.
      for (int r = 1; r < 6; r++) {
         if (this.wasDown[r] == -1 && s.deadTimer[r] == 0) {
            this.aliveCount++;
         }
         this.wasDown[r] = s.deadTimer[r];
      }
      // The tunnel's mouth, and what the rider catches in the air
      if (s.lockIdx > 0 && s.type[s.lockIdx] == 26) {
         // The camera height follows the tunnel's mouth: 100 rows ahead gives 342, and it is held
         // between 0 and 442.
         s.targetY = Math.max(0, Math.min(442, 442 - (s.sprDepth[s.lockIdx] - s.trackPos >> 8)));
      }
      // While pauseTimer is 1, items of type 23 within 3072 in depth and 150 sideways are taken
      // for 100 points.
      if (s.pauseTimer == 1) {
         for (int i = 6; i < 40; i++) {
            if (s.type[i] == 23 && s.sprDepth[i] > s.cameraPos - 3072 && s.sprDepth[i] < s.cameraPos + 3072
                  && s.sprLateral[i] > s.sprLateral[0] - 150 && s.sprLateral[i] < s.sprLateral[0] + 150) {
               s.type[i] = 0;
               this.addScore(100);
               this.spawnEffect(i, s.sprX[i], s.sprY[i], 24, 16, 300, 0, 3);
               this.pendingSound = 6;
            }
         }
      }
      // The rounds: the last round at the track's end, the boss, the gate
      if (s.roundState == 0 && (s.trackPos >> 8) - this.trackBase >= this.trackEnd) {
         if (this.level != 6) {
            s.roundState = 1;
         } else if (!this.gateSpawned) {
            this.spawnGate();
         }
      }
      // bossDown needs round 2 with the boss slot's deadTimer at -1.
      boolean bossDown = s.roundState == 2 && s.deadTimer[1] == -1;
      if (s.roundState >= 2) {
         this.aliveCount = this.aliveMax;
         // Outside level 1 the gate follows the boss's defeat.
         if (bossDown && this.level != 1 && !this.endingActive && !this.gateSpawned) {
            this.spawnGate();
         }
         // Level 1's gate is BattleScene's, from the boss round's start, where it may have found no slot
         if (this.level == 1 && !this.endingActive && !this.gateSpawned) {
            // Any type 20 in the 40 slots counts as level 1's gate.
            for (int i = 0; i < 40; i++) {
               this.gateSpawned |= s.type[i] == 20;
            }
            if (!this.gateSpawned) {
               this.spawnGate();
            }
         }
      }
      if (this.endingActive) {
         this.endingTimer++;
         // The level is won once the rider, still up, reaches endingTarget, for level 6 or after
         // the boss is down; level 1 also clears its checkpoint.
         if ((this.level == 6 || bossDown) && s.trackPos >= this.endingTarget && s.deadTimer[0] == 0) {
            this.result = 1;
            this.stageFlags[this.level] = 1;
            if (this.level == 1) {
               GameContext.progressFlags[12] = 0;
            }
         }
      }
      // Five gears over 0 to MAX_SPEED: speed 2000 gives 10000 / 4001 = 2 and sound 9; a change
      // waits for a frame with no other sound queued.
      int g = s.speed[0] * 5 / (MAX_SPEED + 1);
      if (g != this.gear && s.deadTimer[0] == 0 && this.pendingSound < 0) {
         this.gear = g;
         this.pendingSound = 7 + g;
      }
   }

   // The gate (20) that ends the level; spawnWave finds it no slot while shots and the roadside fill
   // all 40, so it counts as spawned only once it is there, and is tried again next frame until then
   void spawnGate() {
      BattleScene s = this.scene;
      // Placed 128000 ahead of the rider, 500 rows in depth units.
      s.spawnWave(20, 0, s.sprDepth[0] + 128000);
      for (int i = 0; i < 40; i++) {
         this.gateSpawned |= s.type[i] == 20;
      }
   }

   // The projection tables for this frame: the camera on the rider, the bends and hills ahead
   void moveRoad() {
      BattleScene s = this.scene;
      // The camera follows the rider's lateral widened by a third, the same factor the road's
      // width gets.
      int lateral = s.sprLateral[0] + s.sprLateral[0] / 3;
      int[] curves = CURVES[this.look];
      int total = 0;
      for (int i = 0; i < curves.length; i += 3) {
         total += curves[i];
      }
      // With look 1's 2300-row cycle, track row 330 gives pos 350, which is 50 rows into the
      // second segment, a bend of 2.
      int pos = ((s.trackPos >> 8) + 20) % total;
      int seg = 0;
      while (pos >= curves[seg]) {
         pos -= curves[seg];
         seg += 3;
      }
      // The bend under the rider, which control turns into drift.
      this.turnRate = curves[seg + 1] * 8000;
      int dx = 0;
      int x = 0;
      int dy = 0;
      int y = 0;
      for (int r = ROWS - 1; r >= 0; r--) {
         int off = this.rowOffsets[r];
         // Rows from the rider forward accumulate the bend and the hill twice: a bend of 2 over
         // 100 rows gives x = 10100 and bend 78, about 20 pixels at row 322.
         if (r < 422) {
            dx += curves[seg + 1];
            x += dx;
            dy += curves[seg + 2];
            y += dy;
            // Segments run on past the rider, wrapping to the cycle's start.
            if (++pos >= curves[seg]) {
               pos = 0;
               seg = (seg + 3) % curves.length;
            }
         }
         // Tables are indexed by the row's pixel offset, at most 114, so rows sharing an offset
         // share one entry.
         int bend = x >> 7;
         this.rowSway[off] = -(this.rowScale[r] * lateral >> 8);
         this.rowShift[off] = this.rowScale[r] * (bend + bend / 3) >> 8;
         // The hill is scaled by the row's offset plus 8, so far rows rise and fall less.
         this.rowDrop[off] = (y >> 9) * (off + 8) >> 8;
      }
      // Hills drift with the bend and speed: a bend of 2 at full speed moves them 8 pixels a
      // frame.
      this.skyX += this.turnRate / 2000 * s.speed[0] / 4000;
   }

   // The rules BattleScene calls

   void knockBack(int id, int delta) {
      BattleScene s = this.scene;
      // Rider: damage is ignored while shielded, in a combo or down; health is capped at 100,
      // damage gives 40 shield frames, and reaching 0 sets pauseTimer to 2 and ends the combo.
      if (id == 0) {
         if (delta < 0 && (this.shieldTimer > 0 || s.comboTimer > 0L || s.deadTimer[0] != 0)) {
            return;
         }
         s.pushCount[0] = Math.min(100, s.pushCount[0] + delta);
         if (delta < 0) {
            this.shieldTimer = 40;
         }
         if (s.pushCount[0] <= 0) {
            s.pushCount[0] = 0;
            s.pauseTimer = 2;
            s.comboLevel = 0;
         }
         return;
      }
      // Rivals already down take nothing; each hit scores 10 and makes the rival untouchable for
      // 40 frames.
      if (s.deadTimer[id] != 0) {
         return;
      }
      s.pushCount[id] += delta;
      s.invulnTimer[id] = 40;
      this.addScore(10);
      if (s.pushCount[id] <= 0) {
         s.pushCount[id] = 0;
         s.deadTimer[id] = 1;
         // A boss (type 64 or more) is worth 5000, anyone else 500.
         this.addScore(s.type[id] >= 64 ? 5000 : 500);
         this.pendingSound = 14;
         s.bonusCount++;
         // Every fourth kill raises the power, 4 kills to 1 and 8 to 2; every fifth starts a
         // 200-frame combo with its own sound.
         this.powerLevel = Math.min(2, s.bonusCount / 4);
         if (s.bonusCount % 5 == 0) {
            s.comboTimer = 200L;
            this.pendingSound = 2;
         }
      }
   }

   // The chain: hooks rival id (stage 9, dragged beside the rider until BattleScene's stages throw it) or lets go
   void setFocus(int id, boolean on) {
      BattleScene s = this.scene;
      if (on) {
         // Hooking needs no rival already hooked, a finished chain, a live rival of type 2 and the
         // rider up.
         if (s.focusIdx != 0 || s.beatCounter != 0 || s.type[id] != 2 || s.deadTimer[id] != 0 || s.deadTimer[0] != 0) {
            return;
         }
         s.focusIdx = id;
         s.stage = 9;
         s.beatCounter = 1;
         s.stageTimer = 0;
         s.facing = s.sprLateral[id] >= s.sprLateral[0] ? 1 : -1;
         s.linkStepX = 0;
         s.linkStepY = 0;
         s.rowLimit = 0;
         // All 41 links of 4 ints get 90 as their third value.
         for (int n = 0; n < 164; n += 4) {
            s.chainLinks[n + 2] = 90;
         }
         s.carryTimer[id] = 0;
         s.stunTimer[id] = 0;
         this.pendingSound = 1;
         return;
      }
      // Letting go of the hooked rival starts stage 8; any other rival of type 2 takes 10 damage
      // instead.
      if (id == s.focusIdx && id > 0) {
         s.stage = 8;
         s.beatCounter = 1;
         s.focusIdx = 0;
      } else if (id != s.focusIdx && s.type[id] == 2) {
         this.knockBack(id, -10);
         this.playHit();
      }
   }

   void playHit() {
      this.pendingSound = 3;
   }

   // Something in the rider's way: a ramp (21, 39) throws him into the air; anything else is knocked aside
   void pushLane(int id, int reach) {
      BattleScene s = this.scene;
      int side = s.sprLateral[id] - s.sprLateral[0];
      // Acts only within 3072 in depth of the camera and strictly inside reach to either side.
      if (s.cameraPos < s.sprDepth[id] - 3072 || s.cameraPos > s.sprDepth[id] + 3072 || side <= -reach || side >= reach) {
         return;
      }
      if (s.type[id] == 21 || s.type[id] == 39) {
         // A ramp needs the rider up, on the ground and faster than 1000; at 4000 the upward step
         // is -3000.
         if (s.pauseTimer == 0 && s.deadTimer[0] == 0 && s.speed[0] > 1000) {
            s.pauseTimer = 1;
            s.shakeOffset = -256;
            s.shakeStep = -s.speed[0] * 3 / 4;
            s.pendingCount = 1;
            this.pendingSound = 0;
         }
         return;
      }
      // Anything else is moved to reach + 40 on the side it was on, for 50 points.
      s.sprLateral[id] = s.sprLateral[0] + (side < 0 ? -reach - 40 : reach + 40);
      s.targetLateral[id] = s.sprLateral[id];
      this.spawnEffect(id, s.sprX[id], s.sprY[id], 16, 16, 200, 0, 0);
      this.addScore(50);
      this.playHit();
   }

   // The boss round: the boss stays in play ahead; the others keep off the road
   void bumpLane(int id) {
      BattleScene s = this.scene;
      // Rivals other than the boss go to 900 on their side, well off the road.
      if (id != 1) {
         s.sprLateral[id] = s.sprLateral[id] < 0 ? -900 : 900;
         return;
      }
      this.limitPos = s.sprDepth[1] - s.sprDepth[0];
      // Once the boss is 7680 (30 rows) behind the rider, still up, it returns 102400 ahead at
      // 1000 below his speed.
      if (this.limitPos < -7680 && s.deadTimer[1] == 0) {
         s.sprDepth[1] = s.sprDepth[0] + 102400;
         s.speed[1] = s.speed[0] - 1000;
      }
   }

   void addScore(int points) {
      GameContext.score += points;
   }

   // 1: the rider's fall is over: a life is lost
   void playCue(int cue) {
      // inputLock makes only the first fall count; startLevel clears it.
      if (cue == 1 && this.inputLock == 0) {
         this.inputLock = 1;
         this.lives--;
         this.result = this.lives > 0 ? 2 : 3;
      }
   }

   // The effects

   void spawnEffect(int id, int x, int y, int count, int size, int life, int spread, int kind) {
      // At most 48 particles a call; velocities are random in -size..size times 4 sixteenths of a
      // pixel, with spread lifting them upward.
      for (int i = 0; i < count && i < 48; i++) {
         int p = this.partNext;
         this.partNext = (p + 1) % PARTICLES;
         this.partX[p] = x << 4;
         this.partY[p] = y << 4;
         this.partVX[p] = (this.random(size * 2 + 1) - size) * 4;
         this.partVY[p] = (this.random(size * 2 + 1) - size) * 4 - spread;
         this.partLife[p] = life;
         this.partKind[p] = kind;
      }
   }

   void spawnText(String text, int x, int y) {
      // Two texts in the same frame share a slot, so the later one replaces the first.
      int i = this.tick & 3;
      this.texts[i] = text;
      this.textX[i] = x;
      this.textY[i] = y;
      this.textLife[i] = 50;
   }

   void spawnPopup(int x, int y, int kind) {
      // Popups grow from 4 to 40 pixels over their 10 frames.
      int i = this.tick & 7;
      this.popX[i] = x;
      this.popY[i] = y;
      this.popKind[i] = kind;
      this.popLife[i] = 10;
   }

   void triggerFx() {
      this.fxTimer = 4;
   }

   // Level 5's trail: a mark burning on the road
   void pulseAt(int depth, int lateral) {
      this.pulseDepth[this.pulseNext] = depth;
      this.pulseLat[this.pulseNext] = lateral;
      this.pulseLife[this.pulseNext] = 24;
      this.pulseNext = (this.pulseNext + 1) & 127;
   }

   void moveEffects() {
      // Particle life falls by the real frame time, clamped to 100 ms, or 40 ms without a time.
      int dt = GameContext.frameDelta > 0 ? Math.min(GameContext.frameDelta, 100) : 40;
      for (int p = 0; p < PARTICLES; p++) {
         if (this.partLife[p] > 0) {
            this.partLife[p] -= dt;
            this.partX[p] += this.partVX[p];
            this.partY[p] += this.partVY[p];
         }
      }
      for (int i = 0; i < 8; i++) {
         if (i < 4 && this.textLife[i] > 0) {
            this.textLife[i]--;
            this.textY[i]--;
         }
         if (this.popLife[i] > 0) {
            this.popLife[i]--;
         }
      }
      for (int i = 0; i < 128; i++) {
         if (this.pulseLife[i] > 0) {
            this.pulseLife[i]--;
         }
      }
      if (this.fxTimer > 0) {
         this.fxTimer--;
      }
   }

   // Drawing: the sky, the road, the sprites, the effects, the HUD
   void paint(Graphics screen) {
      BattleScene s = this.scene;
      // ClipGraphics wraps the screen's Graphics; a new wrapper is made only when that object
      // changes.
      if (this.clip == null || this.clip.g != screen) {
         this.clip = new ClipGraphics(screen);
      }
      Graphics g = this.clip;
      int[] c = COLORS[this.look];
      g.setClip(0, 0, 352, 416);
      // Ten bands of 30 pixels blend from the top colour to the bottom one.
      for (int band = 0; band < 10; band++) {
         g.setColor(mix(c[0], c[1], band, 9));
         g.fillRect(0, band * 30, 352, 30);
      }
      g.setColor(c[9]);
      for (int i = 0; i < 9; i++) {
         // Nine hills 64 apart wrap every 576 pixels, from -112 to 463, 20 to 51 high.
         int hx = ((i * 64 - this.skyX) % 576 + 576) % 576 - 112;
         int hh = 20 + (i * 37 & 31);
         g.fillTriangle(hx, this.horizonBase + 1, hx + 56, this.horizonBase - hh, hx + 112, this.horizonBase + 1);
      }
      // During the ending sprites are also drawn before the ground, which then covers what lies
      // below the horizon.
      if (this.endingActive && this.endingTimer > 1) {
         s.paintSprites(g, true);
      }
      g.setColor(c[2]);
      g.fillRect(0, this.horizonBase, 352, 416 - this.horizonBase);
      int top = 416;
      // From the nearest row outward, each row fills up to the last drawn one; a row not above it
      // is hidden by a hill and skipped.
      for (int r = ROWS - 1; r >= 20; r--) {
         int off = this.rowOffsets[r];
         int y = this.horizonBase + off - this.rowDrop[off];
         if (y >= top) {
            continue;
         }
         int h = top - y;
         top = y;
         int cx = (this.rowSway[off] + this.rowShift[off] >> 8) - this.cameraX + 176;
         // At the rider's row the road is 22016 * 666 >> 16 = 223 pixels to each side, the kerb
         // 251.
         int w = this.rowScale[r] * (ROAD + ROAD / 3) >> 16;
         int kerb = w + (w >> 3) + 1;
         // Colours alternate every 16 rows of track, moving with trackPos.
         int stripe = (s.trackPos >> 8) + 442 - r >> 4 & 1;
         g.setColor(c[2 + stripe]);
         g.fillRect(0, y, 352, h);
         g.setColor(c[6 + stripe]);
         g.fillRect(cx - kerb, y, kerb * 2, h);
         g.setColor(c[4 + stripe]);
         g.fillRect(cx - w, y, w * 2, h);
         // Lane lines appear only on stripe 0 rows, at the centre and 333 to each side.
         if (stripe == 0) {
            int lane = this.rowScale[r] * 333 >> 16;
            int lw = w / 60 + 1;
            g.setColor(c[8]);
            g.fillRect(cx - lane - lw / 2, y, lw, h);
            g.fillRect(cx - lw / 2, y, lw, h);
            g.fillRect(cx + lane - lw / 2, y, lw, h);
         }
      }
      g.setColor(0xff6000);
      for (int i = 0; i < 128; i++) {
         // Marks are placed by rows ahead, 442 minus the distance, and drawn only on the road's
         // rows.
         int row = 442 - (this.pulseDepth[i] - s.trackPos >> 8);
         if (this.pulseLife[i] > 0 && row >= 20 && row < ROWS) {
            int off = this.rowOffsets[row];
            int x = (this.rowScale[row] * (this.pulseLat[i] + this.pulseLat[i] / 3) >> 8) + this.rowSway[off]
                  + this.rowShift[off] >> 8;
            g.fillRect(x - this.cameraX + 175, this.horizonBase + off - this.rowDrop[off] - 1, 3, 2);
         }
      }
      s.paintSprites(g, false);
      int dt = GameContext.frameDelta > 0 ? Math.min(GameContext.frameDelta, 100) : 40;
      for (int p = 0; p < PARTICLES; p++) {
         if (this.partLife[p] > 0) {
            int kind = this.partKind[p];
            // Kind 1 is white, 3 pale blue; the rest are yellow until the last 100 ms plus a
            // frame, then orange.
            g.setColor(kind == 1 ? 0xffffff : kind == 3 ? 0xa0e0ff : this.partLife[p] > 100 + dt ? 0xffe040 : 0xff5000);
            g.fillRect(this.partX[p] >> 4, this.partY[p] >> 4, 2, 2);
         }
      }
      for (int i = 0; i < 8; i++) {
         if (this.popLife[i] > 0) {
            // Size (10 - life) * 4 + 4: 4 pixels when new, 40 in the last frame.
            int size = (10 - this.popLife[i]) * 4 + 4;
            g.setColor(this.popKind[i] == 0 ? 0xff8000 : 0xffffff);
            g.drawArc(this.popX[i] - size / 2, this.popY[i] - size / 2, size, size, 0, 360);
            g.drawLine(this.popX[i] - size / 2, this.popY[i], this.popX[i] + size / 2, this.popY[i]);
            g.drawLine(this.popX[i], this.popY[i] - size / 2, this.popX[i], this.popY[i] + size / 2);
         }
      }
      // triggerFx's 4 frames flash white on the odd counts, 3 and 1.
      if ((this.fxTimer & 1) == 1) {
         g.setColor(0xffffff);
         g.fillRect(0, 0, 352, 416);
      }
      for (int i = 0; i < 4; i++) {
         if (this.textLife[i] > 0) {
            this.drawText(g, this.texts[i], this.textX[i], this.textY[i], Graphics.BOTTOM | Graphics.HCENTER);
         }
      }
      this.paintHud(g);
   }

   void paintHud(Graphics g) {
      BattleScene s = this.scene;
      g.setColor(0x400000);
      // The health bar is one pixel per point, 100 at most, yellow while shielded or in a combo.
      g.fillRect(8, 8, 102, 8);
      g.setColor(s.comboTimer > 0L || this.shieldTimer > 0 ? 0xffc000 : 0xff2000);
      g.fillRect(9, 9, s.pushCount[0], 6);
      this.drawText(g, "x" + this.lives, 116, 20, Graphics.BOTTOM | Graphics.LEFT);
      this.drawText(g, "" + GameContext.score, 344, 20, Graphics.BOTTOM | Graphics.RIGHT);
      // The boss bar shows in round 2 or later while the boss is up, for level 1 only during the
      // ending, two pixels per point.
      if (s.roundState >= 2 && s.type[1] >= 64 && s.deadTimer[1] == 0 && (this.level != 1 || this.endingActive)) {
         this.drawText(g, GameData.bossNames[this.laneHint & 3], 176, 44, Graphics.BOTTOM | Graphics.HCENTER);
         g.setColor(0x400000);
         g.fillRect(75, 48, 202, 6);
         g.setColor(0xc000ff);
         g.fillRect(76, 49, s.pushCount[1] * 2, 4);
      }
      // The warning blinks four frames on, four off, while hudTimer runs.
      if (this.hudTimer > 0 && (this.tick & 4) != 0) {
         g.setColor(0xffff00);
         g.fillTriangle(176, 60, 160, 88, 192, 88);
         g.setColor(0);
         g.fillRect(175, 68, 3, 12);
         g.fillRect(175, 82, 3, 3);
      }
   }

   void drawText(Graphics g, String text, int x, int y, int anchor) {
      // Page 1 of font 0, or the system font in white when no font is loaded.
      BitmapFont font = GameContext.fonts[0];
      if (font != null) {
         font.setPage(1);
         font.drawString(g, text, x, y, anchor);
      } else {
         g.setColor(0xffffff);
         g.drawString(text, x, y, anchor);
      }
   }

   /**
    * Blends each channel apart: from 0x101030 to 0x404070 at 3 of 9 gives 0x202045.
    */
   static int mix(int from, int to, int t, int total) {
      int rgb = 0;
      for (int shift = 0; shift < 24; shift += 8) {
         int a = from >> shift & 0xff;
         rgb |= a + ((to >> shift & 0xff) - a) * t / total << shift;
      }
      return rgb;
   }
}
