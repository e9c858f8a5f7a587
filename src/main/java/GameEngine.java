public class GameEngine {
   GameContext context;
   int result;
   int level, tick, spawnLimit, laneLimit, scrollX, pendingSound, stageNo, rowLimit, horizonBase, endingTimer, depthScale,
      shieldTimer, powerLevel, overlayX, overlayY, variant, laneHint, inputLock, cameraX, bossPos, aliveMax, aliveCount,
      turnRate, stepCount, musicCue, lives, limitPos, hudTimer, hudPos, horizonY, endingTarget, endPos;
   boolean endingActive, recording, fireHeld;
   int[] rowOffsets, cosTable, sinTable, rowSway, rowScale, rowDrop, rowShift, stageLengths, stageFlags;

   GameEngine(GameContext context) {
      this.context = context;
   }

   static void loadContent() {}
   void startLevel(int level, int stage) {}
   void update() {}
   void paint(javax.microedition.lcdui.Graphics g) {}
   int random(int n) { return 0; }
   void spawnEffect(int id, int x, int y, int count, int size, int life, int spread, int kind) {}
   void knockBack(int id, int delta) {}
   void setFocus(int id, boolean on) {}
   void playHit() {}
   void pushLane(int id, int reach) {}
   void pulseAt(int depth, int lateral) {}
   void addScore(int points) {}
   void spawnPopup(int x, int y, int kind) {}
   void triggerFx() {}
   void spawnText(String text, int x, int y) {}
   void playCue(int cue) {}
   void bumpLane(int id) {}
}
