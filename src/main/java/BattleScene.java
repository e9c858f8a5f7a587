/*
 * Runs and draws the sprites of a pseudo-3D road scene kept in 40 parallel slot arrays, where slot
 * 0 is the player, slots 1 to 5 are the racers the code checks as a group, and a type of 0 marks a
 * free slot. updateSprites moves each occupied slot by its type code and places it on screen
 * through placeOnTrack, sortByDepth fills drawOrder farthest first, and paintSprites draws in that
 * order. Depth is fixed point with 8 fraction bits: a sprite's row is engine.spawnLimit minus its
 * depth gap to trackPos shifted right by 8, so rows grow as a sprite nears the player. Painting
 * also writes state that updates read, such as prevLateral[0] and sprLift. All pixel drawing
 * passes through the static pixelBuffer, which each draw call overwrites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene implements GameTables, GameData {

	/**
	 * Shared scratch ARGB buffer: drawFrame, drawScaledSprite and blitAtlasRow fill it from index
	 * 0 and pass it to drawRGB. The scaled draws lower their scale until width times height fits
	 * its length, so its size caps the largest sprite.
	 */
	public static int[] pixelBuffer;

	/**
	 * Decoded frames indexed by frame number; each is read row by row with frameWidths[f] as its
	 * row length and frameHeights[f] as its number of rows.
	 */
	public static int[][] spriteFrames = new int[16][];
	public static int[] frameWidths = new int[16];
	public static int[] frameHeights = new int[16];

	/**
	 * Pose pixels read by blitAtlasRow, which steps atlasStride entries to move down one row of a
	 * rectangle.
	 */
	public static int[] atlasPixels;
	public static int atlasStride;
	public static int atlasRowLen;

	/**
	 * Strip images drawn through a clip window so only one cell shows: index 0 holds cells 16
	 * pixels wide picked by flameFrame, index 1 cells 23 pixels wide picked by wrapOffset, index 2
	 * the cells listed in sparkRects.
	 */
	public static Image[] frameImages = new Image[16];
	public static int[] frameX = new int[16];
	public static int[] frameY = new int[16];

	/**
	 * Depth of slot 0, set in the type 1 update; the rows of other slots are measured from it.
	 */
	int trackPos = 0;

	/**
	 * Depth 20 rows (5120 = 20 << 8) beyond trackPos; isNearPlayer, the type 26 wall and the racer
	 * catch-up checks measure against this point rather than the player's own depth.
	 */
	int cameraPos = 0;

	int flashTimer = 0;

	/**
	 * Lateral reference subtracted from a sprite's previous lateral when the contact code decides
	 * from which side a touch came.
	 */
	int lastLeadX = 0;

	/**
	 * Copy of cameraPos taken before the player moves, so for the rest of the pass it holds last
	 * frame's camera depth; contact code subtracts it from prevDepth to learn whether a sprite was
	 * ahead or behind before the touch.
	 */
	int leadPosX = 0;

	/**
	 * Nonzero while updatePause runs the freeze and shake; many contact tests require it to be 0
	 * so the player is not hit during that sequence.
	 */
	int pauseTimer = 0;

	/**
	 * Vertical offset in 1/128 pixel added to the player's screen y as shakeOffset >> 7.
	 * updatePause starts it at -40960, which lifts the player 320 pixels, and adds a growing
	 * shakeStep each frame until it is back at 0.
	 */
	int shakeOffset = 0;

	int shakeStep = 0;

	int pendingCount = 0;

	int leaderIdx = 0;

	int secondIdx = 0;

	int markPos = 0;

	/**
	 * Frames left after spawnFlash, which sets 15; updateShout counts it down, and while it is
	 * nonzero most contacts skip knockBack and the flash, so one touch is not punished on every
	 * frame.
	 */
	int shoutCooldown = 0;

	int shoutDir = 0;

	/**
	 * Index into bonusTypes while above 0, which swaps the player's pose set; spawnFlash clears it
	 * and the type 20 gate raises it by 2 per frame while it is below 8.
	 */
	int comboLevel = 0;

	int bonusCount = 0;

	/**
	 * Frame counter of the chain: paintSprites draws the chain only while it is above 0, and
	 * paintChain reads it modulo 12, 24 or 26 to time swings, setting it back to 1 on each stage
	 * change and to 0 when the chain ends.
	 */
	int beatCounter = 0;

	/**
	 * Sign used by the chain: it multiplies every link's x offset and, when not positive, selects
	 * the mirrored hero poses and the other-side reach in obstacle contacts.
	 */
	int facing = 0;

	int flashCount = 0;

	/**
	 * Slot of the racer held on the chain, 0 for none; while stage is between 1 and 8 that racer
	 * is skipped by updateSprites and paintChain draws a racer frame at labelX and labelY instead.
	 */
	int focusIdx = 0;

	int focusScreenX = 0;

	int lastDrawn = 0;

	/**
	 * Chain phase read by paintChain: 0 and 8 retract, 1 and 2 run the throws, 9 holds the racer
	 * and 10 sparks it; values come from stageOrder or are set directly when a throw ends.
	 */
	int stage = 0;

	/**
	 * Index of the next entry in stageOrder; paintChain wraps it to 0 once it passes engine.level
	 * or reaches 4, so lower levels cycle through fewer entries.
	 */
	int stageIdx = 1;

	int subStep = 0;

	/**
	 * Scale percentage of the racer frame drawn at the chain end during stage 1; it shrinks by 2
	 * each frame once the throw starts.
	 */
	int fadeY = 0;

	/**
	 * Screen position of the racer frame drawn at the chain end during stages 1 and 2.
	 */
	int labelX = 0;

	int labelY = 0;

	/**
	 * Compared against 25600 to end a stage 9 hold and pick the next stage.
	 */
	int stageTimer = 0;

	int reserved = 0;

	int bounceOffset = 0;

	int attackFlash = 0;

	/**
	 * While above 0 the player cannot be hit by shots, type 13 or the team barrier, the rubber
	 * band stops lifting racer speeds, and the chain and trail draw sparks.
	 */
	long comboTimer = 0L;

	/**
	 * Round phase: 0 is normal racing, 1 makes racers brake while the player pulls away, 2 or more
	 * is the final part where only slot 1 races; the player update moves it from 1 to 2.
	 */
	int roundState = 0;

	int pendingType = 0;

	/**
	 * Team move state: 0 none, 1 the two racers in teamIdx speed ahead, 2 they hold a fixed gap
	 * across the road as a barrier; updateRacers drives it.
	 */
	int teamMode = 0;

	int[] teamIdx = new int[2];

	/**
	 * Lateral of the first team member in mode 2, -400 or 0 by tick parity; the second sits 400
	 * above it.
	 */
	int teamBase = 0;

	/**
	 * Frames before updateRacers may form a new team, set to 600 plus random(600) when one forms
	 * and counted down only while no team is active.
	 */
	int teamCooldown = 0;

	/**
	 * Per racer (slot & 3) choice of overlay part, 0 to 2, drawn in paintSprites; it advances and
	 * wraps back to 0 on each respawn.
	 */
	int[] laneIdx = { 0, 1, 2, 1 };

	/**
	 * Frames the hero keeps a random tint after a shot, type 13 or barrier hit; blitAtlasRow
	 * counts it down, and impactKind picks the colour range.
	 */
	int impactTimer = 0;

	int impactKind = 0;

	/**
	 * Set once slot 1 first drops behind the camera, which matches its speed to the player's a
	 * single time.
	 */
	int firstFlag = 0;

	/**
	 * Row at which paintSprites draws the type 26 walls; at 442 the area above them is filled
	 * solid.
	 */
	int targetY = 0;

	int markerY = 0;

	int viewHorizon = 0;

	/**
	 * Slot of the active type 26 wall, 0 when none; type 41 clears it and frees that wall once its
	 * marker reaches row 442.
	 */
	int lockIdx = 0;

	int pathIdx = 0;

	int specialIdx = 0;

	int spawnFlag = 0;

	// === per-sprite state ===

	int[] sprX = new int[40];

	/**
	 * Screen y of the sprite's base in pixels, written with sprX by placeOnTrack; frames are drawn
	 * upward from it.
	 */
	int[] sprY = new int[40];

	/**
	 * Distance along the track in 1/256 row units, so 256 units move a sprite one screen row
	 * relative to trackPos.
	 */
	int[] sprDepth = new int[40];

	/**
	 * Depth before this frame's move; contact code compares these to decide from which side two
	 * sprites met.
	 */
	int[] prevDepth = new int[40];

	/**
	 * Row last computed for the sprite, reused by paintSprites for trails, the gate and buildings.
	 */
	int[] screenRow = new int[40];

	/**
	 * Height above the road in lateral-like units; placeOnTrack turns it into pixels scaled by the
	 * row size.
	 */
	int[] sprLift = new int[40];

	/**
	 * 1 when placeOnTrack put the sprite on screen this frame; most updates clear it first, so a
	 * sprite whose row fails the checks is skipped by paintSprites and by isAbove.
	 */
	int[] visible = new int[40];

	/**
	 * Sideways position; racers are clamped to ±engine.laneLimit and walls hold the player at
	 * ±300.
	 */
	int[] sprLateral = new int[40];

	int[] prevLateral = new int[40];

	/**
	 * Steering goal of a racer; midLateral is the halfway point past which the steering eases off.
	 */
	int[] targetLateral = new int[40];

	int[] midLateral = new int[40];

	/**
	 * Frames until a racer picks a new random goal; setting it to 1 makes it rethink on the next
	 * update.
	 */
	int[] thinkTimer = new int[40];

	int[] animFrame = new int[40];

	/**
	 * Type code that selects update and paint behaviour; 0 marks the slot free for spawnSprite and
	 * spawnWave.
	 */
	int[] type = new int[40];

	/**
	 * Per-type link: a shot stores the slot it stuck to, a racer the shot carrying it, and types
	 * 14 to 18 count down frames after being smashed.
	 */
	int[] pairIdx = new int[40];

	/**
	 * Per-type counter: it slows a racer while positive, and for shots and type 13 counts the
	 * frames of the burst after a hit.
	 */
	int[] hitTimer = new int[40];

	/**
	 * Depth added per frame, except type 13, which reuses it as an angle into sinTable.
	 */
	int[] speed = new int[40];

	/**
	 * Base speed a racer eases toward when the rubber band does not apply.
	 */
	int[] targetSpeed = new int[40];

	int[] rowIdx = new int[40];

	/**
	 * Size percentage taken from rowOffsets at the sprite's row, scaled further per type before
	 * drawing.
	 */
	int[] scale = new int[40];

	// Painter's order, farthest first
	int[] drawOrder = new int[40];

	/**
	 * Per-type counter or angle: firing cooldown for racers, launch progress for shots, sway angle
	 * for type 22, building height for types 31 and 53 to 60.
	 */
	int[] phaseTimer = new int[40];

	int[] contactFlag = new int[40];

	/**
	 * Frames a racer dashes at the player's lateral with faster steering; contact while it runs
	 * hurts the player.
	 */
	int[] stunTimer = new int[40];

	/**
	 * Frames a racer is carried by a shot: it wobbles by bobTable, steers a quarter of the way
	 * each frame and cannot speed up.
	 */
	int[] carryTimer = new int[40];

	/**
	 * Frames before a racer may start another dash.
	 */
	int[] cooldown = new int[40];

	/**
	 * Lateral change per frame for racers.
	 */
	int[] velocity = new int[40];

	/**
	 * Slot that fired a shot; the shot follows it until launched.
	 */
	int[] parentIdx = new int[40];

	/**
	 * Drawn as a bar pushCount / 10 pixels wide beside an invulnerable racer; set to 100 on
	 * respawn and to 5 before the heavy knocks.
	 */
	int[] pushCount = new int[40];

	/**
	 * 0 while active, counting up from 1 while wrecked, -1 once out of the race until a respawn.
	 */
	int[] deadTimer = new int[40];

	/**
	 * Counts down each update; shots cancel while their parent has it, and above 20 the draw
	 * routines add a glow.
	 */
	int[] invulnTimer = new int[40];

	/**
	 * Frames a racer drags its steering goal toward the player's lateral after firing.
	 */
	int[] fadeTimer = new int[40];

	// === lookup tables ===

	int[] bobTable = new int[] { 0, 4, 8, 4, 0, -4, -8, -4, 0, 4, 8, 4, 0, -4, -8, -4, 0, 0, 4, 8, 4, 0, -4, -8, -4, 0, 4, 8,
			4, 0, -4, -8, -4, 0 };

	/**
	 * Lateral sway of each trail segment behind the hero, eased on each paint toward scrollX plus
	 * the player's sideways drift.
	 */
	int[] waveAmp = new int[14];

	/**
	 * Scroll positions of the trail strip in 1/256 cell units; wrapOffset >> 8 picks one of six
	 * 23-pixel cells, and paintSprites wraps each value into 0..1535.
	 */
	int[] wrapOffset = new int[] { 0, 256, 0, 256, 512, 768, 1024, 1280, 0, 256, 512, 768, 1024, 1280 };

	public static GameEngine engine;

	/**
	 * By engine.level, the type given to slot 1 when the final round starts; that type minus 64
	 * becomes engine.laneHint.
	 */
	int[] typeLane = { 0, 65, 66, 64, 64, 67, 65 };

	/**
	 * Maps (-scrollX >> 8) + 20, a value in 0..40, to a hero pose: 0 to 7 on one side, 8 to 14 on
	 * the other, which are drawn flipped.
	 */
	int[] stepToRow = { 14, 14, 13, 13, 12, 12, 11, 11, 11, 10, 10, 10, 9, 9, 9, 8, 8, 8, 0, 0, 0, 0, 0, 1, 1, 1, 2, 2, 2,
			3, 3, 3, 4, 4, 4, 5, 5, 6, 6, 7, 7 };

	/**
	 * By comboLevel, pose set 40 or 41 for the hero; the same value minus 40 indexes dustOffsets.
	 */
	int[] bonusTypes = { 40, 40, 40, 40, 41, 41, 41, 41, 41, 41, 41, 41, 40, 40, 40 };

	int labelOffset = 0;

	int flameX = 0;

	int flameY = 0;

	int[] pulseSteps = { 0, 4, 8, 12, 16, 12, 8, 4 };

	/**
	 * Sideways amount added to even and taken from odd trail segments while the player is wrecked.
	 */
	int maxDepth = 30;

	int[] dustOffsets = { -4, -8 };

	/**
	 * Running counter that steps through rampLaterals and racerLaterals on level 6.
	 */
	int spawnSeq = 0;

	int[] rampLaterals = { -450, 0, 250, -250, 450, -450, 250, 0, 450, -250, 0, -350, 350, -450, 450, 0 };

	int[] racerLaterals = { 250, -300, 250, 0, -300, 250, -300, 0 };

	int[] slotFlags = new int[40];

	int[] slotTimers = new int[40];

	int trailStart = 0;

	int trailEnd = 0;

	int trailTimer = 0;

	int trailMode = 0;

	int trailFlag = 0;

	/**
	 * Screen point of the chain's end link, recorded while a racer is held.
	 */
	int crowdX;

	int crowdY;

	/**
	 * Radius added per chain link on each axis; growing it fans the chain out.
	 */
	int linkStepX = 0;

	int linkStepY = 0;

	/**
	 * Groups of four ints per link: x and y offsets in 1/65536 pixel and, at index 2, the link's
	 * angle; paintChain uses 41 links.
	 */
	int[] chainLinks = new int[320];

	/**
	 * Offset of the sparkRects group in use, sparkLevel times 4.
	 */
	int sparkRectIdx = 0;

	int sparkLevel = 0;

	/**
	 * Number of chain links drawn with sparks; in stage 10 it also counts frames up to 64.
	 */
	int rowLimit = 0;

	/**
	 * Advances 4 per paintChain call; the plain link whose offset equals it emits a spark.
	 */
	int sparkCursor = 0;

	/**
	 * Mask ANDed with grayPulse for the plain link dots.
	 */
	int[] colorPair = { 16777215, 16776960 };

	/**
	 * Stages chosen in turn when a stage 9 hold ends.
	 */
	int[] stageOrder = { 0, 1, 2, 10 };

	/**
	 * Groups of x, y, width and height inside frameImages[2]; groups 0 to 2 are the link looks by
	 * sparkLevel and group 3 the end piece.
	 */
	int[] sparkRects = { 0, 0, 4, 4, 4, 0, 4, 10, 8, 0, 4, 10, 12, 0, 12, 7 };

	/**
	 * Sixteen colours rising then falling, indexed by a tick that advances one per link so a pulse
	 * runs along the chain.
	 */
	int[] grayPulse = { 0, 2105376, 4210752, 6316128, 8421504, 10526880, 12632256, 14737632, 16777215, 14737632, 12632256,
			10526880, 8421504, 6316128, 4210752, 2105376 };

	/**
	 * Maps a spin angle divided by 26, 0 to 13, to a frame index that rises to 7 and back.
	 */
	int[] wobbleTable = { 0, 1, 2, 3, 4, 5, 6, 7, 6, 5, 4, 3, 2, 1 };

	int[] markerSizes = { 10, 30, 20, 10, 30, 20, 10, 30, 20, 10, 30, 20, 30, 10, 20 };

	int[] markerDepths = { 150, 350, 550, 750, 950, 1150, 1350, 1550, 1750, 1950, 2150, 2350, 2550, 2750, 2950 };

	int[] markerLanes = { 0, 2, 3, 1, 3, 0, 2, 3, 1, 2, 1, 3, 0, 2, 3, 0, 1, 3, 0, 2, 0, 1, 3, 0, 2, 3, 0, 2, 1 };

	int[] shadeColors = { 6316032, 4210688, 3158064, 64 };

	int[] glowColors = { 16776960, 16776960, 16777215, 255 };

	/**
	 * Percentage scale of a tower's sign by slot & 7.
	 */
	int[] signScales = { 65, 100, 150, 100, 65, 100, 100, 100 };

	/**
	 * Four six-colour palettes for type 31 houses chosen by (slot & 3) * 6: offsets 0 and 1 colour
	 * the roof triangles, 2 and 3 alternate on the side stripes with 3 also filling the front, 4
	 * the two upright bars and 5 the band below the roof.
	 */
	int[] houseColors = { 8404992, 4204544, 2101248, 1050624, 2101248, 3153936, 4202496, 3151872, 2105376, 1052688,
			2097152, 3153936, 3158064, 1579032, 2097152, 1048576, 2105344, 3153936, 2101264, 1050632, 2101248, 1050624,
			2101248, 3153936 };

	// Ten entries per tower kind
	int[] towerLayout = { 0, -40, 40, 220, 16448, 24672, 2105360, 0, 3, 0, 0, -90, 20, 160, 6316144, 7368832, 1056800, 0,
			3, 0, 0, -40, 40, 220, 16448, 24672, 2105376, 0, 4, 16, 0, -20, 20, 260, 16448, 24672, 2101248, 0, 4, 16, 0,
			-40, 40, 220, 16448, 24672, 4210720, 0, 3, 0, 0, -90, 20, 160, 6316144, 7368832, 2113600, 0, 3, 0, 0, -40, 40,
			220, 16448, 24672, 4210752, 0, 4, 16, 0, -20, 20, 260, 16448, 24672, 4206624, 0, 4, 16 };

	/**
	 * Lit (1) or dark (0) windows, indexed by (floor + pane) & 15.
	 */
	int[] windowPattern = { 0, 1, 0, 1, 1, 0, 1, 0, 1, 1, 0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 1 };

	/**
	 * Stores the engine in a static field, so every instance shares the last engine passed in.
	 */
	public BattleScene(GameEngine engineObj) {
		engine = engineObj;
	}

	/**
	 * Runs one frame for each slot with a positive type, in slot order; the type 1 update, which
	 * in slot 0 runs first, sets trackPos and cameraPos for the rest. Racers get rubber-band
	 * speed, steering, firing and collisions; shots, obstacles and scenery project through
	 * placeOnTrack and test contact with isNearPlayer and isAbove. A slot leaves by setting its
	 * type to 0, a racer by setting deadTimer to -1.
	 */
	public void updateSprites(Graphics g) {
		for (int id = 0; id < 40; id++) {
			if (type[id] <= 0) {
				continue;
			}
			switch (type[id]) {
			case 1: {
				visible[id] = 1;
				// leadPosX keeps last frame's cameraPos because cameraPos is only moved further
				// down in this case.
				leadPosX = cameraPos;
				sprDepth[id] += speed[0];
				// In variant 2 while moving, the player throws two effects from 28 and 18 pixels
				// above its base when near the centre (lateral within ±120), or within ±550 once
				// past engine.bossPos in the final round; attackFlash records the spray.
				if (speed[0] > 0 && engine.variant == 2) {
					attackFlash = 0;
					if (sprLateral[id] > -120 && sprLateral[id] < 120 || roundState > 1 && sprDepth[0] > engine.bossPos
							&& sprLateral[id] > -550 && sprLateral[id] < 550) {
						engine.spawnEffect(id, sprX[0], sprY[0] - 28, 8, speed[id] / 600, 30 + speed[id] / 100, 0, 1);
						engine.spawnEffect(id, sprX[0], sprY[0] - 28 + 10, 8, speed[id] / 600, 30 + speed[id] / 100, 0,
								1);
						attackFlash = 1;
					}
				}
				if (engine.level == 5) {
					// Level 5 places two pulses at random depths up to 19 rows past the camera, 20
					// to either side of the player.
					engine.pulseAt(cameraPos + (engine.random(20) << 8), sprLateral[0] - 20);
					engine.pulseAt(cameraPos + (engine.random(20) << 8), sprLateral[0] + 20);
				}
				if (engine.level == 4 && attackFlash > 0) {
					attackFlash--;
				}
				if (roundState == 1) {
					// Counts racers not yet left 30 rows (7680) behind, plus on level 1 any type
					// 14 to 18 obstacle; when none remain the final round starts.
					int ahead = 0;
					for (int racer = 1; racer < 6; racer++) {
						if (sprDepth[racer] > sprDepth[0] - 7680) {
							ahead++;
						}
					}
					if (engine.level == 1) {
						for (int slot = 6; slot < 40; slot++) {
							if (type[slot] >= 14 && type[slot] <= 18) {
								ahead++;
							}
						}
					}
					if (ahead == 0) {
						if (engine.level == 1) {
							// Level 1 places the type 20 gate 500 rows ahead (128000) and, unless
							// recording, saves score bits 8 to 23, pushCount and lives into
							// progressFlags.
							spawnWave(20, 0, sprDepth[0] + 128000);
							engine.stepCount = 0;
							if (!engine.recording) {
								GameContext.progressFlags[10] = (byte) (GameContext.score >> 8 & 0xff);
								GameContext.progressFlags[11] = (byte) (GameContext.score >> 16 & 0xff);
								GameContext.progressFlags[12] = (byte) pushCount[0];
								GameContext.progressFlags[13] = (byte) engine.lives;
							}
						}
						roundState = 2;
						engine.spawnText(engine.context.getString(133), sprX[0], 312);
						// Slot 1 returns 400 rows ahead (102400) at 1000 below the player's speed
						// with a full bar, and bossPos is set 440 rows (112640) past trackPos.
						sprDepth[1] = sprDepth[0] + 102400;
						markPos = sprDepth[0];
						speed[1] = speed[0] - 1000;
						pushCount[1] = 100;
						deadTimer[1] = 0;
						if (engine.level == 4) {
							type[1] = pendingType;
						} else {
							type[1] = typeLane[engine.level];
						}
						engine.laneHint = type[1] - 64;
						engine.bossPos = trackPos + 112640;
						invulnTimer[1] = 0;
					}
				}
				// Wreck: cue 1 plays each frame after 30 frames unless input is locked; below
				// speed 1000 with no pause the pose rests on frame 5, otherwise it cycles 0 to 4
				// with smoke.
				if (deadTimer[0] > 0) {
					int jitterX = engine.random(60);
					int jitterY = engine.random(8);
					if (deadTimer[0] > 30 && engine.inputLock == 0) {
						engine.playCue(1);
					}
					deadTimer[0]++;
					if (speed[0] < 1000 && pauseTimer == 0) {
						animFrame[id] = 5;
					} else {
						engine.spawnEffect(id, sprX[id] - 30 + jitterX, sprY[id] - 8 + jitterY, 16, 4, 100, 0, 0);
						animFrame[id]++;
						if (animFrame[id] == 5) {
							animFrame[id] = 0;
						}
					}
					if (speed[0] > 0) {
						engine.spawnEffect(id, sprX[id] - 30 + jitterX, sprY[id] - 8 + jitterY, 4, 4, 100, 0, 0);
					}
				}
				// The camera sits 20 rows ahead of the player; every other slot measures its row
				// from these two values.
				trackPos = sprDepth[id];
				cameraPos = sprDepth[id] + 5120;
				int row = 424 - engine.horizonY;
				// Lateral lift only applies on the snow stages
				if (engine.level == 2 || engine.level == 6 && engine.stageNo == 4) {
					// Lift is half of how far the lateral passes ±400: lateral 600 gives 100, -500
					// gives 50.
					if (sprLateral[id] > 400) {
						sprLift[id] = sprLateral[id] - 400 >> 1;
					} else if (sprLateral[id] < -400) {
						sprLift[id] = -(sprLateral[id] + 400) >> 1;
					} else {
						sprLift[id] = 0;
					}
				}
				// The player is always drawn at x 176, the middle of the 352-pixel screen, with y
				// from the row table plus the shake offset; lift is scaled by rowOffsets / 220 so
				// it shrinks with distance.
				if (row >= 0 && row < engine.rowOffsets.length) {
					if (engine.rowOffsets[row] >= 90) {
						row = 0;
						sprDepth[id] = 0;
					}
					int lift = sprLift[id] * engine.rowOffsets[row] / 220;
					sprY[id] = engine.horizonBase + engine.rowOffsets[row] + (shakeOffset >> 7);
					scale[id] = engine.rowOffsets[row];
					sprX[id] = 176;
					sprY[id] -= lift;
				}
				if (invulnTimer[id] > 0) {
					invulnTimer[id]--;
				}
				break;
			}
			case 2:
			case 64:
			case 65:
			case 66:
			case 67:
				// A racer with deadTimer -1, a locked input, a held racer in stages 1 to 8, or any
				// racer on level 6 skips everything and is hidden at the end of the case.
				if (deadTimer[id] != -1) {
					if (engine.inputLock == 0 && (focusIdx != id || stage <= 0 || stage >= 9)) {
						if (engine.level != 6) {
							// On level 1, type 65 waits hidden 500 rows past the player until the
							// ending.
							if (engine.level == 1 && type[id] == 65 && !engine.endingActive) {
								visible[id] = 0;
								sprDepth[id] = sprDepth[0] + 128000;
								break;
							}
							prevDepth[id] = sprDepth[id];
							prevLateral[id] = sprLateral[id];
							// gap is how many rows the player is ahead of this racer: positive
							// when the racer trails.
							int gap = trackPos - sprDepth[id] >> 8;
							// Catch-up is 8 per row of gap, 16 when the racer trails, clamped to
							// ±2000: 50 rows behind gives 800, 150 rows behind gives 2000 instead
							// of 2400.
							int maxCatchUp = 2000;
							int goalSpeed = targetSpeed[id];
							int catchUp = gap * 8;
							if (gap > 0) {
								catchUp = gap * 16;
							}
							if (catchUp < -maxCatchUp) {
								catchUp = -maxCatchUp;
							}
							if (catchUp > maxCatchUp) {
								catchUp = maxCatchUp;
							}
							// Rubber band only applies with no combo and a result above 1000: the
							// leader gets the full catch-up; when tick & 255 is above 96 only the
							// second racer gets half, otherwise every non-leader does, and the
							// rest keep targetSpeed.
							if (comboTimer <= 0L && speed[0] + catchUp > 1000) {
								if (id == leaderIdx) {
									goalSpeed = speed[0] + catchUp;
								} else if ((engine.tick & 0xff) > 96) {
									if (id == secondIdx) {
										goalSpeed = speed[0] + catchUp / 2;
									}
								} else {
									goalSpeed = speed[0] + catchUp / 2;
								}
							}
							if (firstFlag == 0 && id == 1 && sprDepth[id] < cameraPos) {
								firstFlag = 1;
								speed[id] = speed[0];
							}
							// A leader left more than 40 rows (10240) behind the camera and slower
							// than the player is given the player's speed, in plain racing with no
							// team.
							if (id == leaderIdx && sprDepth[id] < cameraPos - 10240 && speed[id] < speed[0]
									&& deadTimer[id] == 0 && teamMode == 0 && roundState == 0) {
								speed[id] = speed[0];
							}
							// Hit slowdown of 20 per frame, 10 once racing has ended, floored at
							// 500.
							if (hitTimer[id] > 0) {
								hitTimer[id]--;
								if (roundState > 0) {
									speed[id] -= 10;
								} else {
									speed[id] -= 20;
								}
								if (speed[id] < 500) {
									speed[id] = 500;
								}
							}
							if (roundState >= 2) {
								engine.bumpLane(id);
							}
							// On level 2 a racer up to 350 rows ahead of the player throws spray
							// near the centre, or within ±550 for type 66; its speed (350 + gap)
							// >> 5 grows as the racer nears, so 300 rows ahead gives 1.
							if (engine.level == 2) {
								if (gap > -350 && gap < 0 && visible[id] > 0
										&& (sprLateral[id] > -120 && sprLateral[id] < 120
												|| sprLateral[id] > -550 && sprLateral[id] < 550 && type[id] == 66)) {
									engine.spawnEffect(id, sprX[id], sprY[id], 8, 350 + gap >> 5, 60, 0, 1);
								}
							} else if (engine.level == 5) {
								engine.pulseAt(sprDepth[id] + 2560, sprLateral[id]);
							}
							// Firing: with no cooldown, the racer 100 to 400 rows ahead and no
							// team, type 67 fires type 37 and the others fire type 12 when
							// random(10) is below 5, else type 13; then 60 plus random(60) frames
							// of cooldown and 32 frames of homing.
							if (roundState <= 0 || engine.limitPos <= 1048576) {
								if (phaseTimer[id] == 0) {
									if (gap < -100 && gap > -400 && teamMode == 0) {
										if (type[id] == 67) {
											spawnSprite(37, sprX[id], sprY[id], sprDepth[id], sprLateral[id],
													sprLift[id] + 140, 3000, id);
										} else if (engine.random(10) < 5) {
											spawnSprite(12, sprX[id], sprY[id], sprDepth[id], sprLateral[id],
													sprLift[id] + 140, 3000, id);
										} else {
											spawnSprite(13, sprX[id], sprY[id], sprDepth[id], sprLateral[id],
													sprLift[id], 3000, id);
										}
										phaseTimer[id] = engine.random(60) + 60;
										fadeTimer[id] = 32;
									}
								} else {
									phaseTimer[id]--;
								}
							}
							// Every 20 plus random(20) frames a free racer picks a new goal; level
							// 2 snaps it to eight lanes -laneLimit + k * (2 * laneLimit / 8), so
							// laneLimit 400 gives -400, -300 up to 300.
							thinkTimer[id]--;
							if (thinkTimer[id] <= 0) {
								thinkTimer[id] = 20 + engine.random(20);
								if (stunTimer[id] == 0 && carryTimer[id] == 0) {
									if (engine.level == 2) {
										targetLateral[id] = -engine.laneLimit
												+ engine.random(8) * ((engine.laneLimit << 1) / 8);
									} else {
										targetLateral[id] = -engine.laneLimit + engine.random(engine.laneLimit << 1);
									}
									midLateral[id] = sprLateral[id] + (targetLateral[id] - sprLateral[id]) / 2;
								}
							}
							// Homing after firing: goal and position both move 10 per frame toward
							// the player's lateral and stop on it.
							if (fadeTimer[id] > 0) {
								if (targetLateral[id] < sprLateral[0]) {
									targetLateral[id] += 10;
									sprLateral[id] += 10;
									if (targetLateral[id] >= sprLateral[0]) {
										targetLateral[id] = sprLateral[0];
									}
									midLateral[id] = sprLateral[id] + (targetLateral[id] - sprLateral[id]) / 2;
								}
								if (targetLateral[id] > sprLateral[0]) {
									targetLateral[id] -= 10;
									sprLateral[id] -= 10;
									if (targetLateral[id] <= sprLateral[0]) {
										targetLateral[id] = sprLateral[0];
									}
									midLateral[id] = sprLateral[id] + (targetLateral[id] - sprLateral[id]) / 2;
								}
							}
							// When racing ends, roundState 1 brakes racers by 100 per frame to a
							// stop; from 2 on only slot 1 stays, the others are hidden and skip
							// the rest.
							if (roundState > 0) {
								if (roundState == 1) {
									speed[id] -= 100;
									if (speed[id] < 0) {
										speed[id] = 0;
									}
								} else if (id != 1) {
									visible[id] = 0;
									break;
								}
							}
							// Within 50 rows ahead or anywhere behind: a carried racer wobbles by
							// bobTable and smokes, and the leader within ±12 rows of the player
							// starts a 20-frame dash at the player's lateral.
							if (gap > -50) {
								if (carryTimer[id] > 0) {
									velocity[id] = bobTable[carryTimer[id]];
									int jitterX = engine.random(20);
									int jitterY = engine.random(8);
									engine.spawnEffect(id, sprX[id] - 10 + jitterX, sprY[id] - 8 + jitterY, 4, 4, 100, 0,
											0);
								}
								if (carryTimer[id] == 0 && stunTimer[id] == 0 && cooldown[id] == 0 && gap >= -12
										&& gap < 12 && id == leaderIdx) {
									targetLateral[id] = sprLateral[0];
									midLateral[id] = sprLateral[id] + (targetLateral[id] - sprLateral[id]) / 2;
									stunTimer[id] = 20;
									// The spread of the cooldown shrinks for higher slots: slot 1
									// draws random(26), slot 5 random(10), each taken from 30.
									cooldown[id] = 30 - engine.random(30 - id * 4);
								}
								if (cooldown[id] > 0) {
									cooldown[id]--;
								}
							} else {
								// A racer more than 50 rows ahead drops any dash.
								stunTimer[id] = 0;
							}
							// Speed moves 15 per frame toward goalSpeed; a carried racer can slow
							// down but not speed up.
							if (speed[id] > goalSpeed) {
								speed[id] -= 15;
								if (speed[id] < goalSpeed) {
									speed[id] = goalSpeed;
								}
							} else if (carryTimer[id] == 0) {
								speed[id] += 15;
								if (speed[id] > goalSpeed) {
									speed[id] = goalSpeed;
								}
							}
							sprDepth[id] += speed[id];
							// Rows 470 to 499 are close to the player: a racer there coming up
							// over 500 faster inside ±90 of the player is put 120 above the
							// player's lateral when the player is at or below 0, else 120 below,
							// with 40 frames of cooldown.
							int row = engine.spawnLimit - (sprDepth[id] - trackPos >> 8);
							screenRow[id] = row;
							if (row >= 470 && row < 500 && speed[id] > speed[0] + 500
									&& sprLateral[id] > sprLateral[0] - 90 && sprLateral[id] < sprLateral[0] + 90) {
								if (sprLateral[0] <= 0) {
									sprLateral[id] = sprLateral[0] + 120;
								} else {
									sprLateral[id] = sprLateral[0] - 120;
								}
								cooldown[id] = 40;
							}
							// Hidden until placeOnTrack shows it, so a racer off the drawable rows
							// is neither drawn nor hit.
							visible[id] = 0;
							placeOnTrack(id, row);
							contactFlag[id] = 0;
							// Wrecked racer: it brakes 50 per frame, 150 after 20 frames, and
							// smokes; once behind the player it is out.
							if (deadTimer[id] > 0) {
								fadeTimer[id] = 0;
								deadTimer[id]++;
								if (speed[id] > 0) {
									speed[id] -= 50;
									if (deadTimer[id] > 20) {
										speed[id] -= 100;
									}
									if (speed[id] < 0) {
										speed[id] = 0;
									}
								}
								int jitterX = engine.random(32);
								int jitterY = engine.random(8);
								engine.spawnEffect(id, sprX[id] - 16 + jitterX, sprY[id] - 8 + jitterY, 4, 4, 200, 0, 0);
								if (sprDepth[id] < sprDepth[0]) {
									deadTimer[id] = -1;
									carryTimer[id] = 0;
									// Respawn when all five are out during plain racing with
									// aliveCount below aliveMax, or when four are out with
									// aliveCount below aliveMax - 1 in any round, since && binds
									// tighter than ||. The racer returns 400 + 50 * id rows ahead,
									// so slot 3 comes back 550 rows ahead.
									int downed = 0;
									for (int racer = 1; racer < 6; racer++) {
										if (deadTimer[racer] == -1) {
											downed++;
										}
									}
									if (roundState == 0 && downed == 5 && engine.aliveCount < engine.aliveMax
											|| downed == 4 && engine.aliveCount < engine.aliveMax - 1) {
										sprDepth[id] = sprDepth[0] + 102400 + (50 * id << 8);
										pushCount[id] = 100;
										speed[id] = speed[0];
										deadTimer[id] = 0;
										laneIdx[id & 3]++;
										if (laneIdx[id & 3] > 2) {
											laneIdx[id & 3] = 0;
										}
									}
									visible[id] = 0;
								}
								break;
							}
							// Velocity grows by 1 up to 12 normally, or by 8 up to 40 while
							// dashing or carried.
							int steerStep = 1;
							int steerMax = 12;
							if (stunTimer[id] > 0 || carryTimer[id] > 0) {
								steerStep = 8;
								steerMax = 40;
							}
							// Carried racers move a quarter of the remaining distance; others
							// accelerate toward the goal until passing midLateral, then shed 1 per
							// frame while above 1. From 0 toward 200 with midpoint 100, velocity
							// rises until lateral reaches 100, then falls.
							if (carryTimer[id] > 0) {
								if (targetLateral[id] != sprLateral[id]) {
									sprLateral[id] += (targetLateral[id] - sprLateral[id]) / 4;
								}
							} else if (sprLateral[id] < targetLateral[id]) {
								if (sprLateral[id] >= midLateral[id] && velocity[id] > 1) {
									velocity[id]--;
								} else if (velocity[id] < steerMax) {
									velocity[id] += steerStep;
								}
							} else if (sprLateral[id] > targetLateral[id]) {
								if (sprLateral[id] <= midLateral[id] && velocity[id] < -1) {
									velocity[id]++;
								} else if (velocity[id] > -steerMax) {
									velocity[id] -= steerStep;
								}
							}
							sprLateral[id] += velocity[id];
							// Hitting the lane edge stops the racer there and makes the edge its
							// goal.
							if (sprLateral[id] > engine.laneLimit) {
								sprLateral[id] = engine.laneLimit;
								targetLateral[id] = engine.laneLimit;
								velocity[id] = 0;
							}
							if (sprLateral[id] < -engine.laneLimit) {
								sprLateral[id] = -engine.laneLimit;
								targetLateral[id] = -engine.laneLimit;
								velocity[id] = 0;
							}
							// Racer-to-racer collisions
							for (int other = 1; other < 6; other++) {
								// Members of an active team neither push nor are pushed. The side
								// of contact comes from previous positions: a lateral gap of 80 or
								// more puts the other 80 away, otherwise a depth gap of 12 rows
								// sets it 12 rows (3072) off. The front racer then gets 200 more
								// speed than the rear one so they part.
								if ((teamMode <= 0 || teamIdx[0] != id && teamIdx[1] != id && teamIdx[0] != other
										&& teamIdx[1] != other) && id != other && deadTimer[other] == 0
										&& isAbove(id, other, 12, 80)) {
									int latDiff = prevLateral[id] - prevLateral[other];
									int depthDiff = prevDepth[id] - prevDepth[other];
									if (latDiff <= -80) {
										sprLateral[other] = sprLateral[id] + 80;
									} else if (latDiff >= 80) {
										sprLateral[other] = sprLateral[id] - 80;
									} else if (depthDiff >= 12) {
										sprDepth[other] = sprDepth[id] - 3072;
									} else if (depthDiff <= -12) {
										sprDepth[other] = sprDepth[id] + 3072;
									}
									if (sprDepth[other] > sprDepth[id]) {
										speed[other] = speed[id] + 200;
									} else {
										speed[id] = speed[other] + 200;
									}
									velocity[other] = 0;
									targetLateral[other] = sprLateral[other];
									stunTimer[other] = 0;
								}
							}
							// Racer-to-player collision
							if (pauseTimer == 0 && roundState != 1 && isNearPlayer(id, 12, 80, 500)
									&& (teamMode <= 1 || teamIdx[0] != id && teamIdx[1] != id) && focusIdx != id
									&& deadTimer[id] == 0) {
								// Contact needs no pause, no roundState 1, and the racer neither
								// held nor in a locked team from mode 2 on; latDiff and depthDiff
								// use last frame's positions to tell a side touch from a front or
								// rear one.
								int side = sprLateral[id] - sprLateral[0];
								int latDiff = prevLateral[id] - lastLeadX;
								int depthDiff = prevDepth[id] - leadPosX;
								if (comboTimer > 0L) {
									engine.setFocus(id, true);
								}
								int playerShift = sprLateral[0] - prevLateral[0];
								// The racer came from lower lateral: the player is set 80 above
								// it. If the player was moving down by 20 or more with scrollX
								// above 2000 and no cooldown, it shoves the racer 400 away; a
								// dashing racer instead rams the player, who drops to 500 under
								// the racer's speed.
								if (latDiff <= -80) {
									sprLateral[0] = sprLateral[id] + 80;
									if (playerShift <= -20 && engine.scrollX > 2000 && shoutCooldown == 0
											&& carryTimer[id] == 0) {
										engine.setFocus(id, false);
										bounceOffset = -10;
										targetLateral[id] = sprLateral[id] - 400;
										sprLateral[id] -= 50;
										midLateral[id] = sprLateral[id] + (targetLateral[id] - sprLateral[id]) / 2;
									} else if (stunTimer[id] > 0) {
										spawnFlash(120, true);
										speed[0] = speed[id] - 500;
										engine.knockBack(0, -7);
										thinkTimer[id] = 20;
										targetLateral[id] = sprLateral[0] - 200;
										midLateral[id] = sprLateral[id] + (targetLateral[id] - sprLateral[id]) / 2;
										stunTimer[id] = 0;
										velocity[id] = -10;
									}
									// A racer that neither shoves nor dashes freezes its goal at
									// its current lateral and rethinks on the next update.
									if (carryTimer[id] == 0 && stunTimer[id] == 0) {
										targetLateral[id] = sprLateral[id];
										midLateral[id] = 0;
										thinkTimer[id] = 1;
									}
								} else if (latDiff >= 80) {
									sprLateral[0] = sprLateral[id] - 80;
									if (playerShift > 20 && engine.scrollX < -2000 && shoutCooldown == 0
											&& carryTimer[id] == 0) {
										engine.setFocus(id, false);
										bounceOffset = 10;
										targetLateral[id] = sprLateral[id] + 400;
										sprLateral[id] += 50;
										midLateral[id] = sprLateral[id] + (targetLateral[id] - sprLateral[id]) / 2;
										velocity[id] = 10;
									} else if (stunTimer[id] > 0) {
										spawnFlash(-120, true);
										speed[0] = speed[id] - 500;
										engine.knockBack(0, -7);
										stunTimer[id] = 0;
										targetLateral[id] = sprLateral[0] + 200;
										midLateral[id] = sprLateral[id] + (targetLateral[id] - sprLateral[id]) / 2;
										thinkTimer[id] = 20;
										stunTimer[id] = 0;
										velocity[id] = 10;
									}
									if (carryTimer[id] == 0 && stunTimer[id] == 0) {
										targetLateral[id] = sprLateral[id];
										midLateral[id] = 0;
										thinkTimer[id] = 1;
									}
								} else if (depthDiff >= 12) {
									// The player ran into the racer from behind: it is moved back
									// so cameraPos ends 12 rows behind the racer (5120 + 3072).
									sprDepth[0] = sprDepth[id] - 5120 - 3072;
									if (comboTimer > 0L) {
										engine.knockBack(id, -10);
									}
								} else if (depthDiff <= -12) {
									// The racer ran into the player: it is put 12 rows ahead of
									// trackPos and reprojected at once.
									sprDepth[id] = trackPos + 3072;
									if (stunTimer[id] > 0) {
										spawnFlash(0, true);
										speed[0] = speed[id] - 500;
										engine.knockBack(0, -7);
										stunTimer[id] = 0;
										thinkTimer[id] = 0;
										stunTimer[id] = 0;
									}
									int newRow = engine.spawnLimit - (sprDepth[id] - trackPos >> 8);
									visible[id] = 0;
									if (newRow >= 0 && newRow < engine.spawnLimit) {
										placeOnTrack(id, newRow);
									}
								}
								// Eight sparks on the racer's side facing the player, their size
								// growing from 4 to 11.
								for (int spark = 0; spark < 8; spark++) {
									int jitterX = engine.random(8);
									int jitterY = engine.random(24);
									if (side >= 0) {
										engine.spawnEffect(id, sprX[id] - 8 - 4 + jitterX, sprY[0] - 30 + jitterY, 1,
												4 + spark, 200, 0, 0);
									} else {
										engine.spawnEffect(id, sprX[id] + 8 - 4 + jitterX, sprY[0] - 30 + jitterY, 1,
												4 + spark, 200, 0, 0);
									}
								}
							}
							if (invulnTimer[id] > 0) {
								invulnTimer[id]--;
							}
							if (stunTimer[id] > 0) {
								stunTimer[id]--;
							}
							if (carryTimer[id] > 0) {
								carryTimer[id]--;
							}
							if (fadeTimer[id] > 0) {
								fadeTimer[id]--;
							}
							break;
						}
					}
				}
				visible[id] = 0;
				break;

			case 3:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 27:
			case 28:
			case 29:
			case 30:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 38:
			case 39:
			case 40:
			case 42:
			case 43:
			case 44: {
				prevDepth[id] = sprDepth[id];
				// Rows at or past engine.rowLimit mean the object has gone past the player, so the
				// slot is freed; negative rows are still beyond the far end and only wait.
				int row = engine.spawnLimit - (sprDepth[id] - trackPos >> 8);
				visible[id] = 0;
				if (row >= engine.rowLimit) {
					type[id] = 0;
					break;
				}
				if (row < 0) {
					break;
				}
				placeOnTrack(id, row);
				switch (type[id]) {
				case 11:
					// Size becomes 40, 80, 120 or 160 percent by slot & 3; on contact the player
					// loses a tenth of its speed and is pushed 20 away.
					scale[id] = scale[id] * (((id & 3) + 1) * 40) / 100;
					if (isNearPlayer(id, 12, scale[id] * 2, 50)) {
						engine.knockBack(0, -7);
						speed[0] -= speed[0] / 10;
						if (sprLateral[id] - sprLateral[0] < 0) {
							sprLateral[0] += 20;
							engine.playHit();
							spawnFlash(120, true);
							break;
						}
						sprLateral[0] -= 20;
						engine.playHit();
						spawnFlash(-120, true);
					}
					break;
				case 13: {
					// Follows its shooter until launched
					if (phaseTimer[id] < 16) {
						// Held 2 rows (512) behind the shooter for 16 frames; it vanishes if the
						// shooter turns invulnerable or leaves the screen.
						sprX[id] = sprX[parentIdx[id]];
						sprY[id] = sprY[parentIdx[id]];
						sprDepth[id] = sprDepth[parentIdx[id]] - 512;
						sprLateral[id] = sprLateral[parentIdx[id]];
						phaseTimer[id]++;
						if (invulnTimer[parentIdx[id]] <= 0 && visible[parentIdx[id]] != 0) {
							break;
						}
						type[id] = 0;
						break;
					}
					// A hit needs the player within 12 rows and 80 lateral with no combo or pause;
					// the player loses 500 speed and impactKind 2 tints the hero.
					if (hitTimer[id] == 0 && isNearPlayer(id, 12, 80, 50) && comboTimer == 0L && pauseTimer == 0) {
						engine.knockBack(0, -7);
						hitTimer[id]++;
						spawnFlash(0, true);
						speed[0] -= 500;
						impactTimer = 20;
						impactKind = 2;
						sprLift[id] = 0;
						break;
					}
					// After a hit it rides 40 rows ahead of the player until hitTimer reaches 16.
					if (hitTimer[id] > 0) {
						sprDepth[id] = sprDepth[0] + 10240;
						sprX[id] = sprX[0];
						hitTimer[id]++;
						if (hitTimer[id] == 16) {
							type[id] = 0;
						}
						break;
					}
					// speed serves as an angle stepping 20 degrees and wrapping at 360, swaying
					// the lateral by sinTable / 400; for 8 frames it rises 50 a frame at the
					// player's speed, then sinks 40 a frame at half speed.
					speed[id] += 20;
					if (speed[id] >= 360) {
						speed[id] = 0;
					}
					sprLateral[id] = sprLateral[id] + engine.sinTable[speed[id]] / 400;
					if (phaseTimer[id] < 24) {
						sprLift[id] += 50;
						sprDepth[id] += speed[0];
						phaseTimer[id]++;
					} else {
						sprDepth[id] += speed[0] / 2;
						if (sprLift[id] > 0) {
							sprLift[id] -= 40;
						}
					}
					animFrame[id]++;
					if (animFrame[id] >= 12) {
						animFrame[id] = 0;
					}
					break;
				}
				case 14:
				case 15:
				case 16:
				case 17:
				case 18: {
					prevDepth[id] = sprDepth[id];
					prevLateral[id] = sprLateral[id];
					// These obstacles run at a fixed 2000 and are freed 500 rows past the player;
					// once smashed, pairIdx counts 4 frames and then frees the slot.
					speed[id] = 2000;
					if (sprDepth[id] > sprDepth[0] + 128000) {
						type[id] = 0;
						break;
					}
					sprDepth[id] += speed[id];
					scale[id] = scale[id] * 120 / 100;
					if (pairIdx[id] > 0) {
						invulnTimer[id] = 40;
						pairIdx[id]--;
						if (pairIdx[id] == 0) {
							type[id] = 0;
							break;
						}
					}
					int rightReach = 120;
					int leftReach = -120;
					int latRange = 120;
					// While the chain is out in stage 9 or 10, the reach widens to 360 on the
					// facing side and the lateral contact band to 240.
					if (beatCounter > 0 && stage >= 9) {
						if (facing > 0) {
							rightReach = 360;
						} else {
							leftReach = -360;
						}
						latRange = 240;
					}
					// With a combo the obstacle is smashed, scoring 100 on level 6; otherwise the
					// player is held outside its reach, and running into it from behind either
					// pushes the lane under comboLevel or puts the player 24 rows short (5120 +
					// 6144), slowing it to 1000 and releasing a held racer in stage 9.
					if (isNearPlayer(id, 24, latRange, 50)) {
						int side = sprLateral[id] - sprLateral[0];
						int latDiff = prevLateral[id] - lastLeadX;
						int depthDiff = prevDepth[id] - leadPosX;
						if (comboTimer > 0L && pairIdx[id] == 0) {
							pairIdx[id] = 4;
							engine.triggerFx();
							engine.spawnEffect(id, sprX[id], sprY[id] - 20, 128, 48, 180, 50, 0);
							if (engine.level == 6) {
								engine.addScore(100);
							}
							engine.pendingSound = 0;
						}
						if (latDiff <= leftReach) {
							sprLateral[0] = sprLateral[id] - leftReach;
						} else if (latDiff >= rightReach) {
							sprLateral[0] = sprLateral[id] - rightReach;
						} else if (depthDiff >= 24) {
							if (comboLevel > 0) {
								engine.pushLane(id, 120);
							} else {
								sprDepth[0] = sprDepth[id] - 5120 - 6144;
								if (stage == 9 && (sprLateral[0] < sprLateral[id] - 120
										|| sprLateral[0] > sprLateral[id] + 120)) {
									engine.setFocus(focusIdx, false);
									beatCounter = 0;
									focusIdx = 0;
								} else if (comboTimer == 0L) {
									speed[0] = 1000;
									if (stage == 9) {
										speed[focusIdx] = 1000;
										engine.setFocus(focusIdx, false);
										beatCounter = 0;
										focusIdx = 0;
									}
									engine.knockBack(0, -7);
									spawnFlash(0, true);
								}
							}
						} else if (depthDiff <= -24) {
							sprDepth[id] = trackPos;
							if (speed[id] > speed[0]) {
								speed[id] = speed[0];
							}
						}
						if (pairIdx[id] == 0) {
							for (int spark = 0; spark < 8; spark++) {
								int jitterX = engine.random(8);
								int jitterY = engine.random(24);
								if (side >= 0) {
									engine.spawnEffect(id, sprX[id] - 8 - 4 + jitterX, sprY[0] - 30 + jitterY, 1,
											4 + spark, 200, 0, 0);
								} else {
									engine.spawnEffect(id, sprX[id] + 8 - 4 + jitterX, sprY[0] - 30 + jitterY, 1,
											4 + spark, 200, 0, 0);
								}
							}
						}
					}
					// Racers touching the obstacle are held 120 to the side or 24 rows behind,
					// losing 100 speed above 3000, then steerBehind plans a way around it.
					for (int other = 1; other < 6; other++) {
						int reach = 120;
						if (isAbove(other, id, 24, reach)) {
							int latDiff = sprLateral[id] - prevLateral[other];
							int depthDiff = sprDepth[id] - prevDepth[other];
							if (latDiff <= -reach) {
								sprLateral[other] = sprLateral[id] + reach;
							} else if (latDiff >= reach) {
								sprLateral[other] = sprLateral[id] - reach;
							} else if (depthDiff >= 24) {
								sprDepth[other] = sprDepth[id] - 6144;
								if (speed[other] > 3000) {
									speed[other] -= 100;
								}
							}
						}
						steerBehind(other, id, 124, reach);
					}
					break;
				}
				case 21:
				case 39:
					// Types 21 and 39 hand the slot to engine.pushLane with width 100.
					engine.pushLane(id, 100);
					break;
				case 22:
				case 28:
				case 40: {
					int[] swayDivisors = { 20, 24, 28, 32 };
					int[] shoveSteps = { 0, 40, 80, 40, 0, -40, -80, -40 };
					// Type 40 stands still, 22 and 28 move at half the player's speed; type 22
					// sways around its spawn lateral by cosTable divided by 20 to 32 according to
					// slot.
					if (type[id] == 40) {
						speed[id] = 0;
					} else {
						speed[id] = speed[0] / 2;
					}
					sprDepth[id] += speed[id];
					if (type[id] == 22) {
						sprLateral[id] = targetLateral[id] + engine.cosTable[phaseTimer[id]] / swayDivisors[id & 3];
					}
					// The sway angle advances 10 degrees a frame and wraps at 360.
					phaseTimer[id] += 10;
					if (phaseTimer[id] >= 360) {
						phaseTimer[id] -= 360;
					}
					// Scale grows by 0, 20, 40 or 60 percent by slot and is capped at 100 plus
					// that amount.
					scale[id] = scale[id] * (100 + (id & 3) * 20) / 100;
					if (scale[id] > 100 + (id & 3) * 20 || scale[id] < 0) {
						scale[id] = 100 + (id & 3) * 20;
					}
					int reach = scale[id];
					// Contact covers the scaled width on either side up to 40 rows past the
					// camera; the player is shoved by shoveSteps, up to 80 either way by tick.
					if (shoutCooldown == 0 && pauseTimer == 0 && sprLateral[0] < sprLateral[id] + reach
							&& sprLateral[0] > sprLateral[id] - reach && sprDepth[id] <= cameraPos + 10240) {
						engine.knockBack(0, -7);
						if (speed[0] > 1000) {
							speed[0] = speed[0] - 100;
						}
						sprLateral[0] = sprLateral[0] + shoveSteps[engine.tick & 7];
						spawnFlash(120, false);
						if (engine.level == 4 && type[id] == 28) {
							attackFlash = 8;
						}
					}
					// Within 150 rows (38400) of the player a sound plays every 16 ticks: 4 for
					// type 22, 5 otherwise.
					if (sprDepth[id] < sprDepth[0] + 38400 && (engine.tick & 0xf) == 0) {
						if (type[id] == 22) {
							engine.pendingSound = 4;
							break;
						}
						engine.pendingSound = 5;
					}
					break;
				}
				case 23:
					// Raised 450 and scaled to 150 percent.
					sprLift[id] = 450;
					scale[id] = scale[id] * 150 / 100;
					break;
				case 24:
				case 25: {
					if (visible[id] == 0) {
						break;
					}
					// Type 24 reaches 300 and also pushes the lane under comboLevel; type 25
					// reaches 100. The player loses a tenth of its speed and is pushed 50 away,
					// with knockBack and flash only outside the shout cooldown.
					int reach = 300;
					if (type[id] != 24) {
						reach = 100;
					} else if (comboLevel > 0) {
						engine.pushLane(id, reach);
					}
					if (isNearPlayer(id, 20, reach, 50) && pauseTimer == 0) {
						if (shoutCooldown == 0) {
							engine.knockBack(0, -7);
						}
						speed[0] -= speed[0] / 10;
						if (sprLateral[id] - sprLateral[0] < 0) {
							sprLateral[0] += 50;
							engine.playHit();
							if (shoutCooldown == 0) {
								spawnFlash(120, true);
							}
						} else {
							sprLateral[0] -= 50;
							engine.playHit();
							if (shoutCooldown == 0) {
								spawnFlash(-120, true);
							}
						}
					}
					// Racers touching it are pushed 50 away, lose a tenth of their speed and stop
					// homing; a carried racer in plain racing is also knocked back, and a held
					// racer is released in stage 9.
					for (int other = 1; other < 6; other++) {
						if (isAbove(id, other, 20, reach)) {
							if (carryTimer[other] > 0 && roundState == 0) {
								pushCount[other] = 5;
								engine.knockBack(other, -10);
							}
							if (stage == 9 && focusIdx == other) {
								engine.setFocus(other, false);
							}
							fadeTimer[other] = 0;
							speed[other] -= speed[other] / 10;
							engine.spawnEffect(other, sprX[other], sprY[other], 16, 16, 90, 0, 0);
							if (sprLateral[id] - sprLateral[other] < 0) {
								sprLateral[other] += 50;
								targetLateral[other] += 50;
							} else {
								sprLateral[other] -= 50;
								targetLateral[other] -= 50;
							}
						}
						steerBehind(other, id, 184, reach + 40);
					}
					break;
				}
				case 34:
					visible[id] = 1;
					// Pinned at row pathIdx: its depth is set (442 - pathIdx) rows past trackPos.
					sprY[id] = engine.horizonBase + engine.rowOffsets[pathIdx];
					sprY[id] -= engine.rowDrop[engine.rowOffsets[pathIdx]];
					sprDepth[id] = trackPos + (442 - pathIdx << 8);
					break;
				case 42:
					// Sets musicCue 7 while within 100 rows (25600) of the player.
					if (sprDepth[id] < sprDepth[0] + 25600) {
						engine.musicCue = 7;
					}
					break;
				case 43:
					sprLift[id] = 450;
					scale[id] = scale[id] * 150 / 100;
					// Scores 100 once when the player passes within 40 rows and 150 lateral while
					// shakeOffset is below -14000; phaseTimer blocks a second award.
					if (shakeOffset < -14000 && sprDepth[id] < sprDepth[0] + 10240
							&& sprLateral[0] > sprLateral[id] - 150 && sprLateral[0] < sprLateral[id] + 150
							&& phaseTimer[id] == 0) {
						engine.playHit();
						engine.addScore(100);
						phaseTimer[id] = 1;
					}
					break;
				case 44:
					// Sinks by (slot & 3) * 5 for 4 frames, drifts away from the player's lateral,
					// and runs at a third of the player's speed plus (slot & 7) * 300, cut to half
					// the player's speed when faster than the player; scale drops one point per
					// row ahead.
					if (phaseTimer[id] < 4) {
						sprLift[id] -= (id & 3) * 5;
					}
					if (sprLateral[id] < sprLateral[0]) {
						sprLateral[id] -= (id & 7);
					} else {
						sprLateral[id] += (id & 7);
					}
					speed[id] = speed[0] / 3 + (id & 7) * 300;
					if (speed[id] > speed[0]) {
						speed[id] = speed[0] / 2;
					}
					scale[id] = 100 - (sprDepth[id] - sprDepth[0] >> 8);
					sprDepth[id] += speed[id];
					phaseTimer[id]++;
					break;
				default:
					break;
				}
				if (invulnTimer[id] > 0) {
					invulnTimer[id]--;
				}
				break;
			}
			case 4:
			case 5: {
				// Shots move with the player's speed plus their own and sink toward lift 80 by 10
				// a frame; outside rows 100 to spawnLimit - 1 they are freed.
				sprDepth[id] += speed[0] + speed[id];
				if (sprLift[id] > 80) {
					sprLift[id] -= 10;
				}
				int row = engine.spawnLimit - (sprDepth[id] - trackPos >> 8);
				visible[id] = 0;
				if (row < engine.spawnLimit && row >= 100) {
					prevLateral[id] = sprLateral[id];
					if (type[id] == 5) {
						// Type 5 homes on its parent's lateral, or on a 16-step pattern picked by
						// slot when fired from slot 0. Each frame it closes an eighth of the gap,
						// at least 8, without overshooting: 100 away it moves 12, 40 away it moves
						// 8.
						int goal = sprLateral[parentIdx[id]];
						if (parentIdx[id] == 0) {
							goal = (new int[] { -400, -300, -200, -100, 0, 100, 200, 300, 400, 300, 200, 100, 0, -100,
									-200, -300 })[id * 3 & 0xf];
						}
						if (sprLateral[id] != goal) {
							int step = (sprLateral[id] - goal) / 8;
							if (step < 0 && step > -8) {
								step = -8;
							}
							if (step > 0 && step < 8) {
								step = 8;
							}
							sprLateral[id] -= step;
							if (step > 0 && sprLateral[id] < goal) {
								sprLateral[id] = goal;
							}
							if (step < 0 && sprLateral[id] > goal) {
								sprLateral[id] = goal;
							}
						}
					} else {
						// Type 4 drifts sideways by phaseTimer, taken from scrollX at spawn.
						sprLateral[id] += phaseTimer[id];
					}
					screenRow[id] = row;
					placeOnTrack(id, row);
					// A free shot hits the first live racer more than 20 rows ahead of the player,
					// lying between 12 rows behind and 8 rows ahead of the shot, within 15 pixels,
					// while the shot's lift is under 300.
					if (pairIdx[id] <= 0) {
						int other = 1;
						while (other < 6) {
							if (deadTimer[other] > 0 || sprDepth[other] - sprDepth[0] <= 5120
									|| sprDepth[other] < sprDepth[id] - 3072
									|| sprDepth[other] > sprDepth[id] - 3072 + 5120 || sprX[id] - sprX[other] <= -15
									|| sprX[id] - sprX[other] >= 15 || sprLift[id] >= 300) {
								other++;
								continue;
							}
							// The two slots point at each other; the racer is carried for 16
							// frames and slowed, with the hardest knock when it is type 2 and fire
							// is held.
							pairIdx[id] = other;
							pairIdx[other] = id;
							hitTimer[other] = 8;
							speed[id] = speed[other];
							carryTimer[other] = 16;
							targetLateral[other] = sprLateral[other];
							speed[other] -= 100;
							stunTimer[other] = 0;
							if (type[other] == 2 && engine.fireHeld) {
								engine.knockBack(other, -100);
							} else if (type[other] == 2) {
								engine.knockBack(other, -10);
							} else {
								engine.knockBack(other, -2);
							}
							engine.pendingSound = 14;
							break;
						}
					} else {
						// An attached shot stays 1 row behind its racer and sparks until hitTimer
						// passes 15, then frees.
						sprDepth[id] = sprDepth[pairIdx[id]] - 256;
						sprX[id] = sprX[pairIdx[id]];
						hitTimer[id]++;
						if (hitTimer[id] > 15) {
							type[id] = 0;
						}
						int spread = scale[id] / 10;
						int jitterX = engine.random(spread);
						int jitterY = engine.random(spread);
						engine.spawnEffect(id, sprX[id] - (spread >> 1) + jitterX, sprY[id] - (spread >> 1) + jitterY, 1,
								4, 200, 0, 0);
					}
					animFrame[id]++;
					if (animFrame[id] >= 6) {
						animFrame[id] = 0;
					}
					break;
				}
				type[id] = 0;
				break;
			}
			case 12:
			case 37: {
				// When the player runs under 1000 the shot drops back by the shortfall, so it
				// still closes in.
				if (speed[0] < 1000) {
					sprDepth[id] -= 1000 - speed[0];
				}
				int row = engine.spawnLimit - (sprDepth[id] - trackPos >> 8);
				visible[id] = 0;
				if (row < engine.spawnLimit && row >= 10) {
					prevLateral[id] = sprLateral[id];
					screenRow[id] = row;
					placeOnTrack(id, row);
					// For 32 frames the shot rides 5 rows (1280) behind its shooter and is
					// cancelled if the shooter turns invulnerable or hidden.
					if (phaseTimer[id] < 32) {
						sprX[id] = sprX[parentIdx[id]];
						sprY[id] = sprY[parentIdx[id]];
						sprDepth[id] = sprDepth[parentIdx[id]] - 1280;
						sprLateral[id] = sprLateral[parentIdx[id]];
						phaseTimer[id]++;
						if (invulnTimer[parentIdx[id]] > 0 || visible[parentIdx[id]] == 0) {
							type[id] = 0;
						}
					} else if (hitTimer[id] > 0) {
						// After a hit it sticks 40 rows ahead of the player and sparks until
						// hitTimer passes 15.
						sprDepth[id] = sprDepth[0] + 10240;
						sprX[id] = sprX[0];
						hitTimer[id]++;
						if (hitTimer[id] > 15) {
							type[id] = 0;
						}
						int spread = scale[id] / 10;
						int jitterX = engine.random(spread);
						int jitterY = engine.random(spread);
						engine.spawnEffect(id, sprX[id] - (spread >> 1) + jitterX, sprY[id] - (spread >> 1) + jitterY, 1,
								4, 200, 0, 0);
					} else {
						if (sprLift[id] > 80) {
							sprLift[id] -= 10;
						}
						// It hits within 40 rows of the player's depth and 25 pixels, with no
						// combo or pause; type 12 sets impactKind 2 and type 37 kind 1 for the
						// tint.
						if (sprDepth[id] <= sprDepth[0] + 10240 && sprX[id] - sprX[0] > -25 && sprX[id] - sprX[0] < 25
								&& comboTimer == 0L && pauseTimer == 0) {
							pairIdx[id] = 0;
							speed[0] -= 100;
							engine.knockBack(0, -7);
							hitTimer[id] = 1;
							sprDepth[id] = sprDepth[0] + 10240;
							spawnFlash(0, true);
							impactTimer = 20;
							if (type[id] == 12) {
								impactKind = 2;
								break;
							}
							impactKind = 1;
							break;
						}
					}
					// Type 12 also advances at a quarter of the player's speed.
					if (type[id] == 12) {
						speed[id] = speed[0] / 4;
						sprDepth[id] += speed[id];
					}
					animFrame[id]++;
					if (animFrame[id] >= 6) {
						animFrame[id] = 0;
					}
					break;
				}
				type[id] = 0;
				break;
			}
			case 20:
			case 31:
			case 53:
			case 54:
			case 55:
			case 56:
			case 57:
			case 58:
			case 59:
			case 60: {
				int row = engine.spawnLimit - (sprDepth[id] - trackPos >> 8);
				visible[id] = 0;
				// Scenery shows unless the ending is active with endingTimer still 0; negative
				// rows wait beyond the far end.
				if (row < engine.spawnLimit && (!engine.endingActive || engine.endingTimer != 0)) {
					if (row < 0) {
						break;
					}
					placeOnTrack(id, row);
					screenRow[id] = row;
					// Type 20 is held 380 rows (97280) ahead while phaseTimer grows by speed / 300
					// up to 400, and a player wreck sets 400 at once; after that it moves at half
					// the player's speed, so the player reaches it.
					if (type[id] == 20) {
						if (deadTimer[0] > 0) {
							phaseTimer[id] = 400;
						}
						speed[id] = speed[0] - speed[0] / 2;
						if (phaseTimer[id] < 400) {
							phaseTimer[id] += speed[id] / 300;
							sprDepth[id] = sprDepth[0] + 97280;
						} else {
							sprDepth[id] += speed[id];
						}
						// Past row 360 comboLevel climbs by 2 per frame while below 8; past row
						// 400 the ending starts with endingTarget 500 rows and endPos 5000 rows
						// ahead of the player.
						if (row > 360 && comboLevel < 8) {
							comboLevel += 2;
						}
						if (row > 400) {
							engine.endingActive = true;
							engine.endingTarget = sprDepth[0] + 128000;
							engine.endingTimer = 0;
							engine.endPos = sprDepth[0] + 1280000;
						}
					}
					break;
				}
				type[id] = 0;
				break;
			}
			case 26:
				// Only one wall is kept: a second type 26 clears lockIdx and frees itself, and the
				// remaining wall reclaims lockIdx on its next update.
				if (lockIdx != id && lockIdx > 0) {
					lockIdx = 0;
					type[id] = 0;
					break;
				}
				lockIdx = id;
				visible[id] = 1;
				// Once the camera is within 40 rows of the wall, a player outside ±320 is put back
				// at ±300 and, outside the shout cooldown, slowed to 500.
				if (cameraPos > sprDepth[id] - 10240 && (pauseTimer <= 0 || speed[0] <= 4000)
						&& (sprLateral[0] < -320 || sprLateral[0] > 320)) {
					pauseTimer = 0;
					shakeOffset = 0;
					if (sprLateral[0] < 0) {
						sprLateral[0] = -300;
					} else {
						sprLateral[0] = 300;
					}
					engine.playHit();
					if (shoutCooldown == 0) {
						engine.knockBack(0, -7);
						speed[0] = 500;
						spawnFlash(120, true);
					}
				}
				// Visible racers past the wall's start and outside ±320 are set to ±310, or
				// knocked back when carried; any racer beyond ±320 steers toward ±280 by an eighth
				// per frame.
				for (int other = 1; other < 6; other++) {
					if (visible[other] != 0) {
						if (sprDepth[other] > sprDepth[id] - 5120 && (sprLateral[other] < -320 || sprLateral[other] > 320)) {
							if (carryTimer[other] > 0 && roundState == 0) {
								pushCount[other] = 5;
								engine.knockBack(other, -10);
							} else if (sprLateral[other] < -320) {
								sprLateral[other] = -310;
							} else {
								sprLateral[other] = 310;
							}
							targetLateral[other] = sprLateral[other];
							midLateral[other] = 0;
							engine.spawnEffect(other, sprX[other], sprY[other], 16, 16, 90, 0, 0);
							if (stage == 9 && focusIdx == other) {
								engine.setFocus(other, false);
							}
						}
						if (sprLateral[other] <= -320 || sprLateral[other] >= 320) {
							if (sprLateral[other] <= -320) {
								targetLateral[other] = -280;
							} else if (sprLateral[other] >= 320) {
								targetLateral[other] = 280;
							}
							sprLateral[other] += targetLateral[other] - sprLateral[other] >> 3;
							midLateral[other] = sprLateral[other] + (targetLateral[other] - sprLateral[other]) / 2;
							thinkTimer[other] = 20;
							stunTimer[other] = 0;
						}
					}
				}
				break;
			case 41: {
				// The marker holds the HUD timer at 20 and tracks its row against 442; once it
				// reaches 442 or no wall is locked, it clears the marker and frees itself and the
				// wall.
				engine.hudTimer = 20;
				engine.hudPos = 0;
				int row = 442 - (sprDepth[id] - trackPos >> 8);
				if (row >= 0 && row < 442) {
					markerY = row;
				}
				if (row < 442 && lockIdx != 0) {
					break;
				}
				markerY = 0;
				targetY = 0;
				if (lockIdx != 0) {
					type[lockIdx] = 0;
				}
				lockIdx = 0;
				type[id] = 0;
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Draws slots in drawOrder, so sortByDepth must fill it first; with buildingsOnly only types
	 * 53 to 60 are drawn. Painting also moves state on: it scrolls the hero's trail, eases
	 * waveAmp, stores prevLateral[0], steps racer wreck frames and raises smashed obstacles, so
	 * each call advances them.
	 */
	public void paintSprites(Graphics g, boolean buildingsOnly) {
		int poseBase = 0;
		for (int n = 0; n < 40; n++) {
			int m = drawOrder[n];
			int kind = type[m];
			if ((!buildingsOnly || kind >= 53 && kind <= 60) && kind > 0 && visible[m] > 0) {
				switch (kind) {
				case 1: {
					// stepIdx is 20 at scrollX 0, and scrollX -2560 gives 30, which stepToRow maps
					// to pose 3; the table has 41 entries, so scrollX must stay within
					// -5375..5120.
					int stepIdx = (-engine.scrollX >> 8) + 20;
					int pose = stepToRow[stepIdx];
					int shift = 0;
					// While keys in mask 0x1020 are held during flashTimer, the pose set follows
					// powerLevel: 8, 16 or 32.
					if ((engine.context.keysHeld & 0x1020) != 0 && flashTimer > 0) {
						if (engine.powerLevel == 0) {
							poseBase = 8;
						} else if (engine.powerLevel == 1) {
							poseBase = 16;
						} else if (engine.powerLevel == 2) {
							poseBase = 32;
						}
					}
					if (engine.level == 6 && engine.stageNo == 2) {
						comboTimer = 200L;
					}
					if (flashTimer > 0) {
						flashTimer--;
					}
					labelOffset = 0;
					// In a combo the pose set comes from bonusTypes and the head sits higher by
					// dustOffsets.
					if (comboLevel > 0 && deadTimer[0] == 0) {
						poseBase = bonusTypes[comboLevel];
						pose = 0;
						labelOffset = dustOffsets[poseBase - 40];
					}
					// While the chain is out, poses 4 to 7 become 3, 10 and up become 10, then 8
					// and up drop by 4, leaving 0 to 6; overlayX and overlayY mark the hand from
					// chainHand tables, and facing left reads the mirrored step and mirrors
					// offsets across the pose width.
					if (beatCounter > 0) {
						shift = 4;
						if (facing > 0) {
							if (pose > 3 && pose <= 7) {
								pose = 3;
							}
							if (pose >= 10) {
								pose = 10;
							}
							if (pose >= 8) {
								pose -= 4;
							}
							engine.overlayX = chainHandX[pose & 0xf]
									- (frameData[1][((pose & 0xf) + 32 << 3) + 1 + 2] >> 1);
							flameX = chainHeadX[pose & 0xf];
						} else {
							shift = -4;
							int mirroredStep = (-engine.scrollX >> 8) + 20;
							pose = stepToRow[40 - mirroredStep];
							if (pose > 3 && pose <= 7) {
								pose = 3;
							}
							if (pose >= 10) {
								pose = 10;
							}
							if (pose >= 8) {
								pose -= 4;
							}
							engine.overlayX = (frameData[1][((pose & 0xf) + 32 << 3) + 1 + 2] >> 1)
									- chainHandX[pose & 0xf];
							flameX = frameData[1][((pose & 0xf) + 32 << 3) + 1 + 2] - chainHeadX[pose & 0xf];
						}
						engine.overlayY = chainHandY[pose & 0xf];
						flameY = chainHeadY[pose & 0xf];
						poseBase = 32;
					}
					// A wrecked hero uses pose set 24 with animFrame as the pose.
					if (deadTimer[0] > 0) {
						pose = animFrame[m];
						poseBase = 24;
					}
					// Picks one of four 16-pixel cells, changing every 2 ticks.
					int flameFrame = (engine.tick & 7) >> 1;

					// Trail segments above the hero
					g.setClip(sprX[m] + engine.scrollX / 300 - 11, sprY[m] - 30 - 4, 23, 32);
					// The image is offset so the 23-pixel clip shows cell wrapOffset >> 8: 768
					// shows cell 3 by shifting the image 69 pixels left.
					g.drawImage(frameImages[1], sprX[m] + engine.scrollX / 300 - 11 - (wrapOffset[1] >> 8) * 23,
							sprY[m] - 30 - 4, 0);
					for (int seg = 0; seg < 3; seg++) {
						int sway = waveAmp[seg + 2] * (seg + 1) / 2600;
						g.setClip(sprX[m] + sway - 11, sprY[m] - 60 + seg * 2, 23, 32);
						g.drawImage(frameImages[1], sprX[m] + sway - 11 - (wrapOffset[seg + 2] >> 8) * 23,
								sprY[m] - 60 + seg * 2, 0);
					}
					g.setClip(0, 0, 352, 416);
					// frameData[1] keeps eight ints per pose from index 1, with width and height
					// at offsets 2 and 3, so the body is centred on sprX with its base on sprY.
					int bodyX = sprX[m] - (frameData[1][((pose & 7) + poseBase << 3) + 1 + 2] >> 1);
					int bodyY = sprY[m] - frameData[1][((pose & 7) + poseBase << 3) + 1 + 3];
					int baseX = sprX[m] - (frameData[1][((pose & 7) << 3) + 1 + 2] >> 1);
					int baseY = sprY[m] - frameData[1][((pose & 7) << 3) + 1 + 3];
					// Trail segments hang 2 pixels apart, or follow -shakeStep >> 8 while paused.
					int flameDrop = 2;
					if (pauseTimer > 0) {
						flameDrop = -shakeStep >> 8;
					}
					if (deadTimer[0] > 0) {
						blitAtlasRow(g, pose + poseBase, bodyX, bodyY, true);
						// Wreck pose 5 adds a second body shifted back by how far speed is under
						// 1000, divided by 40.
						if (pose == 5) {
							blitAtlasRow(g, 6 + poseBase, bodyX - (1000 - speed[0]) / 40, bodyY, true);
						}
					} else if (beatCounter > 0) {
						int poseX = sprX[m] - (frameData[1][((pose & 0xf) + poseBase << 3) + 1 + 2] >> 1);
						if (facing > 0) {
							blitAtlasRow(g, (pose & 0xf) + poseBase, poseX + shift, bodyY, false);
						} else {
							blitAtlasRow(g, (pose & 0xf) + poseBase, poseX + shift, bodyY, true);
						}
						g.setClip(poseX + shift + flameX - 8, bodyY + flameY - 16, 16, 23);
						g.drawImage(frameImages[0], poseX + shift + flameX - 8 - flameFrame * 16, bodyY + flameY - 16,
								0);
						g.setClip(0, 0, 352, 416);
					} else if (pose >= 8) {
						blitAtlasRow(g, (pose & 7) + poseBase, bodyX, bodyY, true);
						g.setClip(baseX + (frameData[1][((pose & 7) << 3) + 1 + 2] - riderHeadX[pose & 7]) - 8,
								baseY + riderHeadY[pose & 0xf] - 16 + labelOffset, 16, 23);
						g.drawImage(frameImages[0],
								baseX + (frameData[1][((pose & 7) << 3) + 1 + 2] - riderHeadX[pose & 7]) - 8
										- flameFrame * 16,
								baseY + riderHeadY[pose & 0xf] - 16 + labelOffset, 0);
						g.setClip(0, 0, 352, 416);
					} else {
						blitAtlasRow(g, (pose & 7) + poseBase, bodyX, bodyY, false);
						g.setClip(baseX + riderHeadX[pose & 7] - 8, baseY + riderHeadY[pose & 0xf] - 16 + labelOffset, 16,
								23);
						g.drawImage(frameImages[0], baseX + riderHeadX[pose & 7] - 8 - flameFrame * 16,
								baseY + riderHeadY[pose & 0xf] - 16 + labelOffset, 0);
						g.setClip(0, 0, 352, 416);
					}
					// Ten trail segments sway more the lower they hang, and while wrecked they
					// alternate by maxDepth. Under combo or shield each segment is doubled
					// sideways, and the first live visible racer more than 8 rows behind the
					// camera within 10 pixels of it is caught with setFocus.
					for (int seg = 0; seg < 10; seg++) {
						int sway = waveAmp[seg + 2] * (seg + 3) / 1200 + waveAmp[seg + 2] / 500;
						if (deadTimer[0] > 0) {
							if ((seg & 1) == 0) {
								sway += maxDepth;
							} else {
								sway -= maxDepth;
							}
						}
						if (seg == 0 && comboTimer > 0L) {
							engine.random(30);
							engine.spawnEffect(m, sprX[m] - sway / 2, sprY[m] - 30, 4, 4, 100, 0, 0);
						}
						if (comboTimer > 0L || engine.shieldTimer > 0) {
							g.setClip(sprX[m] + sway - 11 - seg * 2, sprY[m] - 30 + seg * 2, 23, 32);
							g.drawImage(frameImages[1], sprX[m] + sway - 11 - seg * 2 - (wrapOffset[seg + 2] >> 8) * 23,
									sprY[m] - 30 + seg * 2, 0);
							g.setClip(sprX[m] + sway - 11 + seg * 2, sprY[m] - 30 + seg * 2, 23, 32);
							g.drawImage(frameImages[1], sprX[m] + sway - 11 + seg * 2 - (wrapOffset[seg + 2] >> 8) * 23,
									sprY[m] - 30 + seg * 2, 0);
							for (int racer = 1; racer < 6; racer++) {
								if (sprDepth[racer] < cameraPos - 2048 && visible[racer] > 0 && deadTimer[racer] == 0
										&& sprX[racer] > sprX[m] + sway - 11 - 10
										&& sprX[racer] < sprX[m] + sway - 11 + 10) {
									engine.setFocus(racer, true);
									break;
								}
							}
						}
						g.setClip(sprX[m] + sway - 11, sprY[m] - 30 + seg * flameDrop, 23, 32);
						g.drawImage(frameImages[1], sprX[m] + sway - 11 - (wrapOffset[seg + 2] >> 8) * 23,
								sprY[m] - 30 + seg * flameDrop, 0);
						g.setClip(0, 0, 352, 416);
					}
					if (beatCounter > 0) {
						paintChain(g, sprX[m] + engine.overlayX, bodyY + engine.overlayY);
					}
					// Trail scroll is speed / 20, at least 128, and offsets wrap within 0..1535,
					// six cells of 256.
					int scroll = speed[0] / 20;
					if (scroll < 128) {
						scroll = 128;
					}
					for (int seg = 0; seg < 12; seg++) {
						wrapOffset[seg] -= scroll;
						if (wrapOffset[seg] < 0) {
							wrapOffset[seg] += 1536;
						}
					}
					// Each segment eases toward scrollX plus drift times 4 per segment below the
					// second: segment 2 jumps straight to its goal while segment 11 moves a tenth
					// of the way, so lower segments lag.
					int drift = prevLateral[0] - sprLateral[0];
					for (int seg = 2; seg < 12; seg++) {
						int goal = engine.scrollX + drift * ((seg - 2) * 4);
						waveAmp[seg] += (goal - waveAmp[seg]) / (seg - 1);
					}
					// The next update reads this as the player's previous lateral to measure its
					// sideways shift in racer contacts.
					prevLateral[0] = sprLateral[0];
					break;
				}
				case 2:
				case 64:
				case 65:
				case 66:
				case 67: {
					boolean mirror = false;
					// Tilt is lateral velocity / 4 plus engine.turnRate / 8000 unless carried; its
					// size, capped at 3, picks the frame and its sign mirrors it. Size is 14 plus
					// 120 percent of scale, so scale 50 draws at 74 percent.
					int tilt = velocity[m] >> 2;
					if (carryTimer[m] == 0) {
						tilt += engine.turnRate / 8000;
					}
					int size = 14 + scale[m] * 120 / 100;
					int tiltFrame = tilt;
					if (tiltFrame < 0) {
						tiltFrame = -tiltFrame;
					}
					if (tiltFrame > 3) {
						tiltFrame = 3;
					}
					if (tilt < 0) {
						mirror = true;
					}
					// Wrecked racers bounce 1 pixel on bit 1 of deadTimer and cycle three frames
					// from index 145; frameData[2] holds the image index at 0 and then frames as
					// groups of four ints.
					if (deadTimer[m] > 0) {
						sprY[m] += deadTimer[m] >> 1 & 1;
						int frame = animFrame[m] >> 1;
						animFrame[m]++;
						if (animFrame[m] > 5) {
							animFrame[m] = 0;
						}
						drawFrame(g, m, spriteFrames[frameData[2][0]], 0, sprX[m], sprY[m], frameWidths[frameData[2][0]],
								frameHeights[frameData[2][0]], frameData[2][145 + (frame << 2)],
								frameData[2][146 + (frame << 2)], frameData[2][147 + (frame << 2)],
								frameData[2][148 + (frame << 2)], size, false, -1, true);
						break;
					}
					int[] rect;
					// A held racer in stage 9 or 10 with invulnTimer above 20 cycles frames 54 to
					// 57 unmirrored; a dashing racer shows frame 58.
					if (m == focusIdx && stage >= 9 && invulnTimer[m] > 20) {
						mirror = false;
						int frame = 54 + ((engine.tick & 7) >> 1);
						rect = drawFrame(g, m, spriteFrames[frameData[2][0]], 0, sprX[m], sprY[m],
								frameWidths[frameData[2][0]], frameHeights[frameData[2][0]],
								frameData[2][1 + (frame << 2)], frameData[2][2 + (frame << 2)],
								frameData[2][3 + (frame << 2)], frameData[2][4 + (frame << 2)], size, mirror, -1, true);
						tiltFrame = 0;
					} else if (stunTimer[m] > 0 && (stage < 9 || m != focusIdx)) {
						int frame = 58;
						rect = drawFrame(g, m, spriteFrames[frameData[2][0]], 0, sprX[m], sprY[m],
								frameWidths[frameData[2][0]], frameHeights[frameData[2][0]],
								frameData[2][1 + (frame << 2)], frameData[2][2 + (frame << 2)],
								frameData[2][3 + (frame << 2)], frameData[2][4 + (frame << 2)], size, mirror, -1, true);
						tiltFrame = 0;
					} else {
						rect = drawFrame(g, m, spriteFrames[frameData[2][0]], 0, sprX[m], sprY[m],
								frameWidths[frameData[2][0]], frameHeights[frameData[2][0]],
								frameData[2][1 + (tiltFrame << 2)], frameData[2][2 + (tiltFrame << 2)],
								frameData[2][3 + (tiltFrame << 2)], frameData[2][4 + (tiltFrame << 2)], size, mirror, -1,
								true);
					}
					// Slots with slot & 3 below 3 get an overlay part: laneIdx, or laneHint - 1 in
					// the final round, selects a group of six ints (x, y, w, h, offset x, offset
					// y) at 49 + lane * 24 + tilt * 6, or 237 + lane * 6 while dashing; offsets
					// scale with size and mirror across the drawn width.
					if ((m & 3) < 3) {
						int lane = laneIdx[m & 3];
						if (roundState >= 2) {
							lane = engine.laneHint - 1;
						}
						if (lane >= 0) {
							int base;
							if (stunTimer[m] > 0 && (stage < 9 || m != focusIdx)) {
								base = lane * 6 + 237;
							} else {
								base = tiltFrame * 6 + 49 + lane * 24;
							}
							int offX = frameData[2][base + 4] * size / 100;
							int offY = frameData[2][base + 5] * size / 100;
							if (mirror) {
								offX = rect[2] - offX - frameData[2][base + 2] * size / 100;
							}
							drawFrame(g, m, spriteFrames[frameData[2][0]], 0, rect[0] + offX, sprY[m] + offY,
									frameWidths[frameData[2][0]], frameHeights[frameData[2][0]], frameData[2][base],
									frameData[2][base + 1], frameData[2][base + 2], frameData[2][base + 3], size, mirror,
									-1, false);
						}
						// In the final round a second part from 121 + tilt * 6, or 255 while
						// dashing, is layered on.
						if (roundState >= 2) {
							int base;
							if (stunTimer[m] > 0 && (stage < 9 || m != focusIdx)) {
								base = 255;
							} else {
								base = tiltFrame * 6 + 121;
							}
							int offX = frameData[2][base + 4] * size / 100;
							int offY = frameData[2][base + 5] * size / 100;
							if (mirror) {
								offX = rect[2] - offX - frameData[2][base + 2] * size / 100;
							}
							drawFrame(g, m, spriteFrames[frameData[2][0]], 0, rect[0] + offX, sprY[m] + offY,
									frameWidths[frameData[2][0]], frameHeights[frameData[2][0]], frameData[2][base],
									frameData[2][base + 1], frameData[2][base + 2], frameData[2][base + 3], size, mirror,
									-1, false);
						}
					}
					// A held racer in stage 9 or 10 gets a 6 by 3 grid of spark cells over it.
					if (m == focusIdx && stage >= 9) {
						int[] ropeDrop = { -3, 0, 1, 2, 3, 6 };
						for (int seg = 0; seg < 6; seg++) {
							for (int dy = 12; dy <= 36; dy += 12) {
								g.setClip(sprX[m] + seg * 4 - (frameData[2][3 + (tiltFrame << 2)] >> 2),
										sprY[m] + ropeDrop[seg] - frameData[2][4 + (tiltFrame << 2)] + dy,
										sparkRects[sparkRectIdx + 2], sparkRects[sparkRectIdx + 3]);
								g.drawImage(frameImages[2],
										sprX[m] + seg * 4 - (frameData[2][3 + (tiltFrame << 2)] >> 2)
												- sparkRects[sparkRectIdx],
										sprY[m] + ropeDrop[seg] - frameData[2][4 + (tiltFrame << 2)] + dy
												- sparkRects[sparkRectIdx + 1],
										0);
							}
						}
					}
					g.setClip(0, 0, 352, 416);
					// The bar is pushCount / 10 pixels inside a 12 by 4 frame at the racer's top
					// right, at least 1 pixel while pushCount is positive.
					if (invulnTimer[m] > 0 && rect[0] != 0 && deadTimer[m] == 0 && roundState == 0) {
						int bar = pushCount[m] / 10;
						if (pushCount[m] > 0 && bar == 0) {
							bar = 1;
						}
						g.setColor(8388608);
						g.drawRect(rect[0] + rect[2] - 1, rect[1] - 1, 12, 4);
						g.setColor(16711680);
						g.fillRect(rect[0] + rect[2], rect[1], bar, 3);
					}
					// Lightning between the two team-mates
					if (teamMode > 1 && teamIdx[0] == m) {
						// Three bolts at different heights run in 10 steps to the partner, each
						// step jittering up or down by up to half of 12, 16 or 20 scaled by size,
						// with the last step back on the start height; x is stepped in 1/256
						// pixels.
						int[] jitters = { 12, 16, 20 };
						for (int bolt = 0; bolt < 3; bolt++) {
							jitters[bolt] = jitters[bolt] * size / 100;
						}
						for (int bolt = 0; bolt < 3; bolt++) {
							int fromX = sprX[m] << 8;
							int fromY;
							if (bolt == 1) {
								fromY = sprY[m] - rect[3] + (rect[3] >> 2) << 8;
							} else if (bolt == 2) {
								fromY = sprY[m] - (rect[3] >> 2) << 8;
							} else {
								fromY = sprY[m] - rect[3] / 2 << 8;
							}
							int endX = sprX[teamIdx[1]] << 8;
							int baseY = fromY;
							int stepX = (endX - fromX) / 10;
							int toX = fromX;
							int color = 16777215 - engine.random(8) * 2035728;
							for (int step = 0; step < 10; step++) {
								toX += stepX;
								int toY;
								if (step == 9) {
									toY = baseY;
								} else {
									toY = baseY + (engine.random(jitters[bolt]) - (jitters[bolt] >> 1) << 8);
								}
								g.setColor(color);
								g.drawLine(fromX >> 8, fromY >> 8, toX >> 8, toY >> 8);
								if (bolt == 0) {
									g.setColor(color - 32768);
									g.drawLine(fromX >> 8, (fromY >> 8) - 1, toX >> 8, (toY >> 8) - 1);
									g.drawLine(fromX >> 8, (fromY >> 8) + 1, toX >> 8, (toY >> 8) + 1);
								}
								fromX = toX;
								fromY = toY;
							}
						}
					}
					break;
				}
				case 3:
				case 24:
				case 25:
				case 27:
				case 38: {
					int size;
					// Types 25 and 27 use 6 plus scale, the others 14 plus 140 percent; sprites at
					// lateral 0 or more are drawn mirrored.
					if (type[m] != 27 && type[m] != 25) {
						size = 14 + scale[m] * 140 / 100;
					} else {
						size = 6 + scale[m] * 100 / 100;
					}
					if (sprLateral[m] < 0) {
						drawFrame(g, m, spriteFrames[frameData[kind][0]], 0, sprX[m], sprY[m],
								frameWidths[frameData[kind][0]], frameHeights[frameData[kind][0]], frameData[kind][1],
								frameData[kind][2], frameData[kind][3], frameData[kind][4], size, false, -1, true);
						break;
					}
					drawFrame(g, m, spriteFrames[frameData[kind][0]], 0, sprX[m], sprY[m], frameWidths[frameData[kind][0]],
							frameHeights[frameData[kind][0]], frameData[kind][1], frameData[kind][2], frameData[kind][3],
							frameData[kind][4], size, true, -1, true);
					break;
				}
				case 4:
				case 5:
				case 12:
				case 37: {
					int frame = animFrame[m];
					int[] dotOffset = { 0, 0, 0, 0 };
					// Once a shot hits, a burst of frame 5 grows by 4 pixels per frame at the x of
					// the slot it hit.
					if (hitTimer[m] > 0) {
						int[] pos = projectToScreen(m, screenRow[m], sprLateral[m], sprLift[m]);
						int size = (pos[2] + 4) * 2 + (hitTimer[m] << 2);
						if (type[m] == 12) {
							drawScaledSprite(g, m, 5, 0, sprX[pairIdx[m]], pos[1] + size * 8 / 100, size, false,
									-50266113);
							break;
						}
						drawScaledSprite(g, m, 5, 0, sprX[pairIdx[m]], pos[1] + size * 8 / 100, size, false,
								-268435456 - hitTimer[m] * 268435456);
						break;
					}
					// Otherwise the head is drawn at step 0, then dots every second row toward the
					// camera trace back to the previous lateral with a scatter that shrinks as
					// step grows; types 12 and 37 stop after the head.
					for (int step = 0; step < 50; step += 2) {
						if (step == 0) {
							int[] pos = projectToScreen(m, screenRow[m] + step, sprLateral[m], sprLift[m]);
							int size = (pos[2] + 4) * 2;
							if (type[m] == 12) {
								// Blinks while still attached to its shooter
								if (!(phaseTimer[m] >= 16 && phaseTimer[m] < 32 && (engine.tick & 1) == 0)) {
									drawFrame(g, 0, spriteFrames[8], 0, pos[0], pos[1], frameWidths[8], frameHeights[8],
											frame * (frameWidths[8] / 6), 0, frameWidths[8] / 6, frameHeights[8], size,
											false, -1, true);
									int glowHeight = 18 * size / 100;
									if (phaseTimer[m] >= 32) {
										engine.spawnEffect(m, pos[0], pos[1] - (glowHeight >> 1), 4, size / 25, 350, 0,
												3);
									}
								}
							} else {
								drawFrame(g, 0, spriteFrames[4], 0, pos[0], pos[1], frameWidths[4], frameHeights[4],
										frame * (frameWidths[4] / 6), 0, frameWidths[4] / 6, frameHeights[4], size, false,
										-1, true);
							}
							if (type[m] == 37 || type[m] == 12) {
								break;
							}
						} else {
							int jitterX = engine.random(50 - step);
							int jitterY = engine.random(50 - step);
							int[] pos = projectToScreen(m, screenRow[m] + step,
									sprLateral[m] + (prevLateral[m] - sprLateral[m]) * step / 8 - (50 - step) / 2
											+ jitterX,
									sprLift[m] - (50 - step) / 2 + jitterY);
							g.setColor(16777215 - (step >> 1 & 1) * 255);
							g.fillRect(pos[0], pos[1] - dotOffset[3] / 2, 1, 1);
						}
						if (++frame >= 6) {
							frame = 0;
						}
					}
					break;
				}
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 21:
				case 29:
				case 32:
				case 33:
				case 39:
				case 42: {
					int size;
					// Size is 4 plus scale, or 150 percent of scale for type 10. Type 39 mirrors
					// on the positive side and picks a look by level in groups of five ints; types
					// 7 and 29 vary size by slot & 3 and mirror odd slots.
					if (kind == 10) {
						size = 4 + scale[m] * 150 / 100;
					} else {
						size = 4 + scale[m] * 100 / 100;
					}
					boolean mirror = false;
					int variantOffset = 0;
					if (kind == 39) {
						if (sprLateral[m] > 0) {
							mirror = true;
						}
						if (engine.level == 6) {
							variantOffset = (engine.stageLooks[engine.stageNo - 1] - 1) * 5;
						} else {
							variantOffset = (engine.level - 1) * 5;
						}
					}
					if (kind == 7 || kind == 29) {
						size = 4 + scale[m] * (100 + (m & 3) * 25) / 100;
						if ((m & 1) == 1) {
							mirror = true;
						}
					}
					drawFrame(g, m, spriteFrames[frameData[kind][0 + variantOffset]], 0, sprX[m], sprY[m],
							frameWidths[frameData[kind][0 + variantOffset]],
							frameHeights[frameData[kind][0 + variantOffset]], frameData[kind][1 + variantOffset],
							frameData[kind][2 + variantOffset], frameData[kind][3 + variantOffset],
							frameData[kind][4 + variantOffset], size, mirror, -1, true);
					break;
				}
				case 13: {
					// Type 13 rises from the ground over 16 frames: the shown height is fullHeight
					// * phaseTimer / 16 under a clip, with ring frame 7 below it; after launch it
					// trails an effect, and after a hit only the effect remains.
					int frameIdx = 9;
					if (hitTimer[m] > 0) {
						frameIdx = 7;
					}
					int size = 4 + scale[m] * 100 / 100 + hitTimer[m] * 10;
					if (phaseTimer[m] < 16) {
						int ringHeight = frameHeights[7] * size / 100;
						drawScaledSprite(g, m, 7, 0, sprX[m], sprY[m] + (ringHeight >> 1), size, false, -50266113);
					}
					int fullHeight = frameHeights[frameIdx] * size / 100;
					int shown = fullHeight * phaseTimer[m] / 16;
					if (shown > fullHeight) {
						shown = fullHeight;
					}
					if (phaseTimer[m] >= 16) {
						engine.spawnEffect(m, sprX[m], sprY[m] - fullHeight, 4, size / 25, 350, 0, 3);
					}
					if (shown > 0) {
						if (phaseTimer[m] < 16) {
							g.setClip(0, sprY[m] - shown, 352, shown);
						}
						if (frameIdx != 7) {
							boolean mirror = false;
							if (animFrame[m] >= 6) {
								mirror = true;
							}
							drawScaledSprite(g, m, 7, 0, sprX[m], sprY[m] + fullHeight - shown, size * 3, false,
									-50331393);
							drawFrame(g, m, spriteFrames[frameData[kind][0]], 0, sprX[m], sprY[m] + fullHeight - shown,
									frameWidths[frameData[kind][0]], frameHeights[frameData[kind][0]],
									frameData[kind][1 + (animFrame[m] << 2)], frameData[kind][2 + (animFrame[m] << 2)],
									frameData[kind][3 + (animFrame[m] << 2)], frameData[kind][4 + (animFrame[m] << 2)],
									size, mirror, -536870912, true);
						}
						g.setClip(0, 0, 352, 416);
					}
					break;
				}
				case 14:
				case 15:
				case 16:
				case 18: {
					int size = 4 + scale[m] * 100 / 100;
					// Slot & 3 picks a tint; more than 200 lateral from the player the side frame
					// (ints 5 to 8) is used, mirrored on the lower side.
					int tint = (new int[] { -65536, -16711936, -16776961, -256 })[m & 3];
					if (sprLateral[m] - sprLateral[0] > 200) {
						drawFrame(g, m, spriteFrames[frameData[kind][0]], 0, sprX[m], sprY[m],
								frameWidths[frameData[kind][0]], frameHeights[frameData[kind][0]], frameData[kind][5],
								frameData[kind][6], frameData[kind][7], frameData[kind][8], size, false, tint, true);
					} else if (sprLateral[m] - sprLateral[0] < -200) {
						drawFrame(g, m, spriteFrames[frameData[kind][0]], 0, sprX[m], sprY[m],
								frameWidths[frameData[kind][0]], frameHeights[frameData[kind][0]], frameData[kind][5],
								frameData[kind][6], frameData[kind][7], frameData[kind][8], size, true, tint, true);
					} else {
						drawFrame(g, m, spriteFrames[frameData[kind][0]], 0, sprX[m], sprY[m],
								frameWidths[frameData[kind][0]], frameHeights[frameData[kind][0]], frameData[kind][1],
								frameData[kind][2], frameData[kind][3], frameData[kind][4], size, false, tint, true);
					}
					// While smashed, a burst grows as pairIdx falls from 4, and each paint raises
					// the obstacle 40.
					if (pairIdx[m] > 0) {
						int frameHeight = frameData[kind][4];
						int drawnHeight = frameHeight * size / 100;
						int burstSize = size + (5 - pairIdx[m]) * frameHeight;
						int burstHeight = 32 * burstSize / 100;
						drawScaledSprite(g, 0, 5, 0, sprX[m], sprY[m] + (burstHeight >> 1) - (drawnHeight >> 1),
								burstSize, false, -1);
						sprLift[m] += 40;
					}
					break;
				}
				case 20: {
					// The gate spans ±(200 + phaseTimer) lateral, widening as phaseTimer rises,
					// drawn as 10 rows of 5 square cells span / 5 + 1 pixels wide, darker per row.
					int[] right = projectToScreen(m, screenRow[m], 200 + phaseTimer[m], 0);
					int[] left = projectToScreen(m, screenRow[m], -(200 + phaseTimer[m]), 0);
					int span = right[0] - left[0];
					int cell = span / 5 + 1;
					int rowStep = 0;
					left[1] -= cell;
					for (int r = 0; r < 10; r++) {
						int colStep = 0;
						for (int c = 0; c < 5; c++) {
							if (sprY[m] - r >= 0) {
								g.setColor(3158064 - r * 197379);
								g.fillRect(left[0] + (colStep >> 8), left[1] - (rowStep >> 8), cell, cell);
								g.setColor(24720 - r * 774);
								g.fillRect(left[0] + (colStep >> 8) + 1, left[1] - (rowStep >> 8) + 1, cell - 2,
										cell - 2);
								colStep += (span << 8) / 5;
							}
						}
						rowStep += (span << 8) / 5;
					}
					break;
				}
				case 22: {
					int[] alphas = { 1073741824, 1610612736, Integer.MIN_VALUE, -1610612736, -1073741824, -1610612736,
							Integer.MIN_VALUE, 1610612736 };
					int size = 4 + scale[m] * 100 / 100;
					// Mirroring flips every 4 ticks, offset by slot, with an alpha taken from
					// alphas.
					if ((engine.tick + m & 7) < 4) {
						drawFrame(g, m, spriteFrames[frameData[kind][0]], 0, sprX[m], sprY[m],
								frameWidths[frameData[kind][0]], frameHeights[frameData[kind][0]], frameData[kind][1],
								frameData[kind][2], frameData[kind][3], frameData[kind][4], size, false,
								alphas[engine.tick + m & 7], true);
						break;
					}
					drawFrame(g, m, spriteFrames[frameData[kind][0]], 0, sprX[m], sprY[m], frameWidths[frameData[kind][0]],
							frameHeights[frameData[kind][0]], frameData[kind][1], frameData[kind][2], frameData[kind][3],
							frameData[kind][4], size, true, alphas[engine.tick + m & 7], true);
					break;
				}
				case 23: {
					int size = 24 + scale[m] * 100 / 100;
					drawFrame(g, m, spriteFrames[frameData[kind][0]], 0, sprX[m], sprY[m], frameWidths[frameData[kind][0]],
							frameHeights[frameData[kind][0]], frameData[kind][1], frameData[kind][2], frameData[kind][3],
							frameData[kind][4], size, false, -1, true);
					break;
				}
				case 26: {
					// The walls' horizon y comes from lateral 412 at lift 310 on row targetY; at
					// targetY 442 the area above is filled solid and the lower-side wall is drawn
					// from -422.
					int[] nearRight = projectToScreen(0, targetY, 412, 0);
					int[] farRight = projectToScreen(0, targetY, 412, 310);
					viewHorizon = farRight[1];
					int depth = nearRight[1] - farRight[1];
					g.setColor(526344);
					g.fillRect(0, farRight[1] - (depth >> 1), 352, depth >> 1);
					if (targetY >= 442) {
						g.setColor(263172);
						g.fillRect(0, 0, 352, farRight[1]);
						g.fillTriangle(nearRight[0], nearRight[1], farRight[0], farRight[1], nearRight[0] + depth * 2,
								farRight[1]);
						int[] nearLeft = projectToScreen(0, targetY, -422, 0);
						int[] farLeft = projectToScreen(0, targetY, -422, 310);
						g.fillTriangle(nearLeft[0] - depth * 2, farLeft[1], farLeft[0], farLeft[1], nearLeft[0],
								nearLeft[1]);
						break;
					}
					g.setColor(2105392);
					g.fillTriangle(nearRight[0], nearRight[1], farRight[0], farRight[1], nearRight[0] + depth * 2,
							farRight[1]);
					int[] nearLeft = projectToScreen(0, targetY, -412, 0);
					int[] farLeft = projectToScreen(0, targetY, -412, 310);
					g.fillTriangle(nearLeft[0] - depth * 2, farLeft[1], farLeft[0], farLeft[1], nearLeft[0], nearLeft[1]);
					break;
				}
				case 28:
				case 40: {
					int size = 4 + scale[m] * 100 / 100;
					// On level 4 and up the flip depends only on the slot, so these do not
					// animate.
					int phase = engine.tick + m;
					if (engine.level >= 4) {
						phase = m;
					}
					if ((phase & 7) < 4) {
						drawFrame(g, m, spriteFrames[frameData[kind][0]], 0, sprX[m], sprY[m],
								frameWidths[frameData[kind][0]], frameHeights[frameData[kind][0]], frameData[kind][1],
								frameData[kind][2], frameData[kind][3], frameData[kind][4], size, false, -1, true);
						break;
					}
					drawFrame(g, m, spriteFrames[frameData[kind][0]], 0, sprX[m], sprY[m], frameWidths[frameData[kind][0]],
							frameHeights[frameData[kind][0]], frameData[kind][1], frameData[kind][2], frameData[kind][3],
							frameData[kind][4], size, true, -1, true);
					break;
				}
				case 30: {
					int size = 4 + scale[m] * 150 / 100;
					drawFrame(g, m, spriteFrames[frameData[kind][0]], 0, sprX[m], sprY[m], frameWidths[frameData[kind][0]],
							frameHeights[frameData[kind][0]], frameData[kind][1], frameData[kind][2], frameData[kind][3],
							frameData[kind][4], size, false, -1, true);
					break;
				}
				case 31:
				case 53:
				case 54:
				case 55:
				case 56:
				case 57:
				case 58:
				case 59:
				case 60: {
					// During an ending past its first tick, buildings are drawn only in the
					// buildingsOnly pass.
					if (engine.endingActive && !buildingsOnly && engine.endingTimer > 1) {
						break;
					}
					// Colour by slot & 3, fixed on level 5; level 2 and level 6 stage 4 raise the
					// base to 450, and in the ending buildings become 1200 to 1900 tall from base
					// -800.
					int[] tints = { 0, 16, 32, 1052672 };
					int row = screenRow[m];
					int height = phaseTimer[m];
					int color;
					if (engine.level == 5) {
						color = 4202496;
					} else {
						color = tints[m & 3];
					}
					if (engine.level == 2 || engine.level == 6 && engine.stageNo == 4) {
						drawBuilding(g, kind, m, row, sprLateral[m], 450, height, 50, color);
					} else if (engine.endingActive && engine.endingTimer > 1) {
						drawBuilding(g, kind, m, row, sprLateral[m], -800, 1200 + (m & 7) * 100, 50, color);
					} else {
						drawBuilding(g, kind, m, row, sprLateral[m], 0, height, 50, color);
					}
					break;
				}
				case 35:
				case 36: {
					int[] poleDrops = { 0, 10, 15, 10, 0 };
					int size = 4 + scale[m] * 150 / 100;
					drawFrame(g, m, spriteFrames[frameData[kind][0]], 0, sprX[m], sprY[m], frameWidths[frameData[kind][0]],
							frameHeights[frameData[kind][0]], frameData[kind][1], frameData[kind][2], frameData[kind][3],
							frameData[kind][4], size, false, -1, true);
					// Type 36 stops after the sprite; type 35 adds wires, four 25-row spans on
					// each side at -40 and +40 lateral, sagging by poleDrops at each joint.
					if (kind == 36) {
						break;
					}
					int seg = 0;
					for (int d = 0; d < 100; d += 25) {
						for (int side = -40; side < 50; side += 80) {
							int[] near = projectToScreen(m, 442 - (sprDepth[m] - (d << 8) - trackPos >> 8),
									sprLateral[m] + side, sprLift[m]);
							int nearSize = 4 + near[2] * 150 / 100;
							int nearDrop = (frameHeights[frameData[35][0]] - poleDrops[seg]) * nearSize / 100;
							int[] far = projectToScreen(m, 442 - (sprDepth[m] - (d + 25 << 8) - trackPos >> 8),
									sprLateral[m] + side, sprLift[m]);
							int farSize = 4 + far[2] * 150 / 100;
							int farDrop = (frameHeights[frameData[35][0]] - poleDrops[seg + 1]) * farSize / 100;
							g.setColor(0);
							g.drawLine(near[0], near[1] - nearDrop, far[0], far[1] - farDrop);
						}
						seg++;
					}
					break;
				}
				case 43: {
					int size = 4 + scale[m];
					int frame = engine.tick & 3;
					int[] offset = new int[2];
					// Eighteen copies every 20 degrees on a circle whose radius is size times the
					// table value / 8000.
					for (int angle = 0; angle < 360; angle += 20) {
						offset[0] = engine.sinTable[angle] * size / 8000;
						offset[1] = engine.cosTable[angle] * size / 8000;
						offset = drawFrame(g, 0, spriteFrames[4], 0, sprX[m] + offset[0], sprY[m] + offset[1],
								frameWidths[4], frameHeights[4], frame * (frameWidths[4] / 6), 0, frameWidths[4] / 6,
								frameHeights[4], size, false, -1, true);
					}
					break;
				}
				case 44: {
					int size = 4 + scale[m];
					// Frame group by slot & 3, flipped every two ticks with a slot offset.
					int base = ((m & 3) << 2) + 1;
					boolean mirror = false;
					if ((engine.tick + m & 3) < 2) {
						mirror = true;
					}
					drawFrame(g, m, spriteFrames[frameData[kind][0]], 0, sprX[m], sprY[m], frameWidths[frameData[kind][0]],
							frameHeights[frameData[kind][0]], frameData[kind][base], frameData[kind][base + 1],
							frameData[kind][base + 2], frameData[kind][base + 3], size, mirror, -1, true);
					break;
				}
				default:
					break;
				}
			}
		}
		// Restores the full-screen clip for whatever draws next.
		g.setClip(0, 0, 352, 416);
	}

	/**
	 * Fills the first free slot; when all 40 are taken nothing is spawned. Types 4 and 5 start
	 * phaseTimer at -scrollX >> 8, which type 4 adds to its lateral every frame.
	 */
	public void spawnSprite(int type, int px, int py, int depth, int lateral, int lift, int speed, int ref) {
		for (int slot = 0; slot < 40; slot++) {
			if (this.type[slot] != 0) {
				continue;
			}
			this.type[slot] = type;
			sprLateral[slot] = lateral;
			sprX[slot] = px;
			sprY[slot] = py;
			sprDepth[slot] = depth;
			sprLift[slot] = lift;
			this.speed[slot] = speed;
			pairIdx[slot] = 0;
			hitTimer[slot] = 0;
			phaseTimer[slot] = 0;
			parentIdx[slot] = ref;
			if (type == 4 || type == 5) {
				phaseTimer[slot] = -engine.scrollX >> 8;
			}
			break;
		}
	}

	/**
	 * Places scenery or an obstacle at depth2 in the first free slot, returning without a spawn
	 * when none is free. Types may be replaced, 28 by 40 on level 4 and up and 19 by 14, 15, 16 or
	 * 18, and some types add companion markers by calling spawnWave again after claiming the slot,
	 * so those calls take other slots.
	 */
	public void spawnWave(int type, int x2, int depth2) {
		int[] kinds = { 14, 15, 16, 18 };
		int[] laterals = { 0, 250, -300, 0 };
		for (int slot = 0; slot < 40; slot++) {
			if (this.type[slot] != 0) {
				continue;
			}
			if (type == 28 && engine.level >= 4) {
				type = 40;
			}
			// Type 19 is skipped when an obstacle of type 14 to 18 lies within 80 rows (20480);
			// otherwise a kind and lateral are picked, in a fixed sequence on level 6.
			if (type == 19) {
				// Skip if another racer of this group is already close by
				for (int other = 6; other < 40; other++) {
					if (this.type[other] >= 14 && this.type[other] <= 18 && sprDepth[other] < depth2 + 20480
							&& sprDepth[other] > depth2 - 20480) {
						return;
					}
				}
				type = kinds[engine.random(4) & 3];
				int pick = engine.random(3);
				if (engine.level == 6) {
					x2 = racerLaterals[spawnSeq & 7];
					spawnSeq++;
				} else {
					x2 = laterals[pick & 3];
				}
			}
			// Roadside types start 550 out plus random(8) steps of 80, or 100 for type 32, on the
			// side given by x2's sign.
			if (type == 7 || type == 29 || type == 32) {
				int offset;
				if (type == 32) {
					offset = 550 + engine.random(8) * 100;
				} else {
					offset = 550 + engine.random(8) * 80;
				}
				if (x2 < 0) {
					offset = -offset;
				}
				x2 = offset;
			}
			this.type[slot] = type;
			sprDepth[slot] = depth2;
			// Level 6 stage 1 ramps (type 21) take their lateral in sequence and add a type 42 300
			// rows nearer (76800) and a type 43 200 rows further (51200); elsewhere type 39 adds
			// only the 42.
			if (engine.level == 6 && engine.stageNo == 1) {
				if (type == 21) {
					x2 = rampLaterals[spawnSeq & 0xf];
					spawnWave(42, x2, depth2 - 76800);
					spawnWave(43, x2, depth2 + 51200);
					spawnSeq++;
				}
			} else if (type == 39) {
				spawnWave(42, x2, depth2 - 76800);
			}
			// On level 1, type 21 goes opposite the player at ±200 until stageFlags[6] is set,
			// then at -450 plus random(9) steps of 100.
			if (engine.level == 1 && type == 21 && !engine.endingActive) {
				if (engine.stageFlags[6] == 0) {
					if (sprLateral[0] < 0) {
						x2 = 200;
					} else {
						x2 = -200;
					}
				} else {
					x2 = -450 + engine.random(9) * 100;
				}
				spawnWave(42, x2, depth2 - 76800);
			}
			sprLateral[slot] = x2;
			targetLateral[slot] = x2;
			sprLift[slot] = 0;
			phaseTimer[slot] = 0;
			// Starting phases: a random angle for 22, heights 600 plus random(10) * 200 for 53 to
			// 56, 600 plus random(4) * 200 for 57 to 60, and 300 plus random(4) * 100 for 31.
			if (type == 22) {
				phaseTimer[slot] = engine.random(359);
			}
			if (type >= 53 && type <= 56) {
				phaseTimer[slot] = 600 + engine.random(10) * 200;
			}
			if (type >= 57 && type <= 60) {
				phaseTimer[slot] = 600 + engine.random(4) * 200;
			}
			if (type == 31) {
				phaseTimer[slot] = 300 + engine.random(4) * 100;
			}
			// Type 34 records its slot in specialIdx and starts at depth 400 rows.
			if (type == 34) {
				specialIdx = slot;
				sprDepth[specialIdx] = 102400;
			}
			invulnTimer[slot] = 0;
			pairIdx[slot] = 0;
			break;
		}
	}

	/**
	 * Fills drawOrder farthest first with a full bubble sort of 40 passes over 39 neighbours. The
	 * player is sorted as if it stood at the camera, 20 rows ahead, and its depth is restored
	 * afterwards.
	 */
	public void sortByDepth() {
		int playerDepth = sprDepth[0];
		sprDepth[0] += 5120;

		for (int slot = 0; slot < 40; slot++) {
			drawOrder[slot] = slot;
		}

		for (int pass = 0; pass < 40; pass++) {
			for (int pos = 0; pos < 39; pos++) {
				if (sprDepth[drawOrder[pos]] <= sprDepth[drawOrder[pos + 1]]) {
					int swap = drawOrder[pos];
					drawOrder[pos] = drawOrder[pos + 1];
					drawOrder[pos + 1] = swap;
				}
			}
		}

		sprDepth[0] = playerDepth;
	}

	/**
	 * While pauseTimer is above 1 the player stops; on the first such frame it is wrecked,
	 * centred, the ending cancelled, a gate placed 100 rows ahead, and the shake starts at -40960.
	 * Steps of 200, 400 and so on bring it back to 0 after 20 frames, since 200 * 20 * 21 / 2 =
	 * 42000. pauseTimer 1 sets comboLevel to 8, and once the offset is back the pause ends, paying
	 * 100 for a pending bonus when no type 23 remains in slots 6 and up.
	 */
	public void updatePause() {
		if (pauseTimer > 0) {
			if (pauseTimer == 1) {
				comboLevel = 8;
			} else {
				speed[0] = 0;
				if (deadTimer[0] == 0) {
					deadTimer[0] = 1;
					sprLateral[0] = 0;
					engine.endingActive = false;
					spawnWave(20, 0, sprDepth[0] + 25600);
					shakeOffset = -40960;
					shakeStep = 200;
				}
			}
			shakeOffset += shakeStep;
			shakeStep += 200;
			if (shakeOffset >= 0 && pauseTimer >= 1) {
				if (deadTimer[0] > 0) {
					engine.pendingSound = 14;
				}
				pauseTimer = 0;
				shakeOffset = 0;
				if (pendingCount > 0) {
					pendingCount = 0;
					int slot;
					for (slot = 6; slot < 40 && type[slot] != 23; slot++) {
					}
					if (slot == 40) {
						engine.addScore(100);
					}
				}
			}
		}
	}

	/**
	 * Whether sprite i is within the given depth, lateral and lift ranges of the
	 * player.
	 */
	private boolean isNearPlayer(int i, int depthRange, int latRange, int liftRange) {
		// Depth is tested against cameraPos, not the player's own depth, with depthRange in rows;
		// the lateral and lift bounds exclude their edges.
		if (cameraPos < sprDepth[i] - (depthRange << 8))
			return false;
		if (cameraPos > sprDepth[i] + (depthRange << 8))
			return false;
		if (sprLateral[i] - sprLateral[0] <= -latRange)
			return false;
		if (sprLateral[i] - sprLateral[0] >= latRange)
			return false;
		if (sprLift[i] >= sprLift[0] + liftRange)
			return false;

		if (sprLift[i] <= sprLift[0] - liftRange) {
			return false;
		}
		return true;
	}

	/**
	 * True when i is within range rows of j in depth, less than width apart sideways, and visible;
	 * lift is not compared.
	 */
	private boolean isAbove(int i, int j, int range, int width) {
		if (sprDepth[i] < sprDepth[j] - (range << 8))
			return false;
		if (sprDepth[i] > sprDepth[j] + (range << 8))
			return false;
		if (sprLateral[j] - sprLateral[i] <= -width)
			return false;
		if (sprLateral[j] - sprLateral[i] >= width)
			return false;
		if (visible[i] != 1)
			return false;
		else
			return true;
	}

	/**
	 * Projects slot i at a row and marks it visible. Rows below 20, at or past engine.rowLimit, or
	 * within 2 of spawnLimit (except types 2 and 14 to 18) are left unplaced, so visible keeps
	 * what the caller set. Rise is lift * rowOffsets / 256 plus lift / 32: lift 256 at size 64
	 * rises 72 pixels. X is rowScale times four thirds of the lateral plus sway, shift (skipped
	 * for types 4 and 5) and lateral * depthScale, in 1/256 pixels, minus cameraX, centred on 176.
	 */
	private void placeOnTrack(int i, int screenRowIn) {
		if (screenRowIn < 20) {
			return;
		}
		if (screenRowIn >= engine.spawnLimit - 2 && type[i] != 2 && (type[i] < 14 || type[i] > 18)) {
			return;
		}
		if (screenRowIn >= engine.rowLimit) {
			return;
		}

		int lift = sprLift[i];
		// In variant 2, 60 percent of the lateral beyond ±400 is added to lift, so lateral 500
		// adds 60.
		if (engine.variant == 2) {
			if (sprLateral[i] > 400) {
				lift += (sprLateral[i] - 400) * 60 / 100;
			} else if (sprLateral[i] < -400) {
				lift += -(sprLateral[i] + 400) * 60 / 100;
			}
		}
		int rise = (lift * engine.rowOffsets[screenRowIn] >> 8) + (lift >> 5);
		sprY[i] = engine.horizonBase + engine.rowOffsets[screenRowIn];
		int screenX = engine.rowScale[screenRowIn] * (sprLateral[i] + sprLateral[i] / 3) >> 8;
		scale[i] = engine.rowOffsets[screenRowIn];
		if (screenRowIn >= engine.rowLimit)
			screenRowIn = engine.rowLimit;

		if (type[i] != 4 && type[i] != 5) {
			screenX = screenX + engine.rowSway[engine.rowOffsets[screenRowIn]]
					+ engine.rowShift[engine.rowOffsets[screenRowIn]] + sprLateral[i] * engine.depthScale;
		} else {
			screenX = screenX + engine.rowSway[engine.rowOffsets[screenRowIn]] + sprLateral[i] * engine.depthScale;
		}

		sprX[i] = (screenX >> 8) - engine.cameraX + 176;
		sprY[i] -= rise;
		sprY[i] -= engine.rowDrop[engine.rowOffsets[screenRowIn]];

		visible[i] = 1;
	}

	/**
	 * Returns x, y and the row size for any lateral and lift, clamping row into 0..spawnLimit - 1
	 * instead of rejecting it; the sprite argument only decides whether rowShift applies. Lift
	 * raises y by lift * (rowScale + 2048) >> 16, so with rowScale 2048 a lift of 256 raises y 16
	 * pixels.
	 */
	public int[] projectToScreen(int sprite, int row, int lateral, int lift) {
		int[] pos = { 0, 0, 0 };
		if (row >= engine.spawnLimit) {
			row = engine.spawnLimit - 1;
		}
		if (row < 0) {
			row = 0;
		}
		int baseY = engine.horizonBase + engine.rowOffsets[row];
		int offsetX = engine.rowScale[row] * (lateral + lateral / 3) >> 8;
		if (type[sprite] != 4 && type[sprite] != 5) {
			pos[0] = offsetX + engine.rowSway[engine.rowOffsets[row]] + engine.rowShift[engine.rowOffsets[row]]
					+ lateral * engine.depthScale;
		} else {
			pos[0] = offsetX + engine.rowSway[engine.rowOffsets[row]] + lateral * engine.depthScale;
		}
		pos[0] = (pos[0] >> 8) - engine.cameraX + 176;
		pos[1] = baseY - (lift * (engine.rowScale[row] + 2048) >> 16);
		pos[1] -= engine.rowDrop[engine.rowOffsets[row]];
		pos[2] = engine.rowOffsets[row];
		return pos;
	}

	/**
	 * Draws the rope/spark trail that hangs from the hero and runs the stage
	 * sequence of the captured racer.
	 */
	private void paintChain(Graphics g, int overlayX, int overlayY) {
		int radiusX = 0;
		int radiusY = 0;
		int colorTick = engine.tick;
		boolean mirror = false;
		sparkLevel = 0;
		// Under a combo or after a flash, links spark at level 1 or 2, alternating every 2 ticks,
		// and rowLimit 50 lets all 40 links spark.
		if (comboTimer > 0L || flashCount > 0) {
			sparkLevel = 1 + ((engine.tick & 3) >> 1);
			rowLimit = 50;
			flashCount = 0;
		}
		if (stage == 10) {
			sparkLevel = 1 + ((engine.tick & 3) >> 1);
		}
		lastDrawn = overlayX;
		// Before the hold, a sound every 12 beats.
		if (stage < 9 && beatCounter % 12 == 4) {
			engine.pendingSound = 1;
		}
		sparkCursor += 4;
		int dropStep = 0;
		int drop = 0;
		// While holding, each link drops a further 8 times the height gap to the held racer in
		// 1/256 pixels, so a 16-pixel gap puts the end link 20 pixels lower.
		if (stage >= 9) {
			dropStep = (sprY[focusIdx] - sprY[0]) * 8;
		}
		int n;
		// Each link sits at its own angle at a radius that grows by linkStepX and linkStepY per
		// link, in 1/65536 pixel, so the chain fans out from the hand; links past rowLimit lose
		// their spark.
		for (n = 0; n < 160; n += 4) {
			if (rowLimit < n >> 2) {
				sparkLevel = 0;
			}
			sparkRectIdx = sparkLevel << 2;
			int angle = chainLinks[n + 2] % 359;
			chainLinks[n] = engine.sinTable[angle] * radiusX * facing;
			chainLinks[n + 1] = engine.cosTable[angle] * radiusY;
			if (sparkLevel >= 1) {
				if ((n & 0xf) == 0 && stage == 10 || comboTimer > 0L) {
					g.setClip(overlayX + (chainLinks[n] >> 16) - 2, overlayY + (chainLinks[n + 1] >> 16) - 6 + (drop >> 8),
							sparkRects[sparkRectIdx + 2], sparkRects[sparkRectIdx + 3]);
					g.drawImage(frameImages[2], overlayX + (chainLinks[n] >> 16) - 2 - sparkRects[sparkRectIdx],
							overlayY + (chainLinks[n + 1] >> 16) - 6 + (drop >> 8) - sparkRects[sparkRectIdx + 1], 0);
				}
				if ((n & 0xf) == 0) {
					engine.spawnEffect(0, overlayX + (chainLinks[n] >> 16) - 2,
							overlayY + (chainLinks[n + 1] >> 16) - 6 + (drop >> 8), 1, 1, 300, 0, 0);
				}
			} else {
				g.setClip(overlayX + (chainLinks[n] >> 16) - 2, overlayY + (chainLinks[n + 1] >> 16) - 2 + (drop >> 8),
						sparkRects[sparkRectIdx + 2], sparkRects[sparkRectIdx + 3]);
				g.drawImage(frameImages[2], overlayX + (chainLinks[n] >> 16) - 2 - sparkRects[sparkRectIdx],
						overlayY + (chainLinks[n + 1] >> 16) - 2 + (drop >> 8) - sparkRects[sparkRectIdx + 1], 0);
				if (n == sparkCursor) {
					engine.spawnEffect(0, overlayX + (chainLinks[n] >> 16) - 2,
							overlayY + (chainLinks[n + 1] >> 16) - 6 + (drop >> 8), 1, 2, 100, 0, 0);
				}
				// Plain links also get two dots coloured by grayPulse masked with colorPair, one
				// colour step further per link.
				g.setColor(grayPulse[colorTick & 0xf] & colorPair[sparkLevel]);
				g.fillRect(overlayX + (chainLinks[n] >> 16) - 1, overlayY + (chainLinks[n + 1] >> 16) - 2 + (drop >> 8), 2,
						1);
				g.fillRect(overlayX + (chainLinks[n] >> 16) - 2, overlayY + (chainLinks[n + 1] >> 16) - 1 + (drop >> 8), 1,
						1);
			}
			radiusX += linkStepX;
			radiusY += linkStepY;
			colorTick++;
			drop += dropStep;
		}
		// The end link at index 160 uses sparkRects group 3, and its x is kept in focusScreenX.
		chainLinks[n] = engine.sinTable[chainLinks[n + 2] % 359] * radiusX * facing;
		chainLinks[n + 1] = engine.cosTable[chainLinks[n + 2] % 359] * radiusY;
		g.setClip(overlayX + (chainLinks[n] >> 16) - 6, overlayY + (chainLinks[n + 1] >> 16) - 6 + (drop >> 8),
				sparkRects[14], sparkRects[15]);
		g.drawImage(frameImages[2], overlayX + (chainLinks[n] >> 16) - 6 - sparkRects[12],
				overlayY + (chainLinks[n + 1] >> 16) - 6 + (drop >> 8) - sparkRects[13], 0);
		g.setClip(0, 0, 352, 416);
		focusScreenX = chainLinks[n] >> 16;
		if (stage >= 9) {
			crowdX = overlayX + (chainLinks[n] >> 16);
			crowdY = overlayY + (chainLinks[n + 1] >> 16);
			// Each link's angle moves halfway to the one before it, so a change to the root angle
			// chainLinks[2] ripples down the chain over frames.
			for (int k = 0; k < 160; k += 4) {
				chainLinks[2 + k + 4] += chainLinks[2 + k] - chainLinks[2 + k + 4] >> 1;
			}
			linkStepX = 22;
			linkStepY = 22;
			// The hold sways the root angle up by 3 for 12 beats, then down by 3 for 12.
			if (beatCounter % 24 < 12) {
				chainLinks[2] += 3;
			} else if (chainLinks[2] >= 3) {
				chainLinks[2] -= 3;
			}
			beatCounter++;
			// Stage 10 keeps the held racer glowing from frame 32, and at 64 throws it 200 to the
			// facing side, 50 rows ahead of the player, at the player's speed.
			if (stage == 10) {
				if (rowLimit >= 32) {
					invulnTimer[focusIdx] = 24 + (engine.tick & 3);
				}
				rowLimit++;
				if (rowLimit == 64) {
					sparkLevel = 0;
					sprLateral[focusIdx] = sprLateral[0] + 200 * facing;
					pushCount[focusIdx] = 5;
					engine.knockBack(focusIdx, -10);
					speed[focusIdx] = speed[0];
					sprDepth[focusIdx] = sprDepth[0] + 12800;
					focusIdx = 0;
					beatCounter = 1;
					stage = 8;
				}
			} else if (stageTimer >= 25600) {
				stage = stageOrder[stageIdx];
				stageIdx++;
				if (stageIdx > engine.level || stageIdx == 4) {
					stageIdx = 0;
				}
				if (stage == 0) {
					pushCount[focusIdx] = 5;
					engine.knockBack(focusIdx, -10);
					sprDepth[focusIdx] = sprDepth[0] + 25600;
					focusIdx = 0;
				}
				if (stage != 10) {
					chainLinks[2] = 180;
				} else {
					rowLimit = 0;
					sparkLevel = 1;
				}
				beatCounter = 1;
			}
		} else if (stage != 0 && stage != 8) {
			// Stage 1 spins the root angle 24 per call while the radius grows to 32. After 59
			// beats, once fadeY is 80 or less, the racer flies off, shrinking 2 per frame while
			// subStep, rising from -8 every other tick, moves it up then down; at 8 it pops and
			// the racer returns 40 rows behind the player.
			if (stage == 1) {
				for (int k = 0; k < 4; k++) {
					chainLinks[2] += 6;
					if (linkStepX < 32) {
						linkStepX++;
					}
					linkStepY = linkStepX / 2;
					for (int j = 0; j < 160; j += 4) {
						chainLinks[2 + j + 4] += chainLinks[2 + j] - chainLinks[2 + j + 4] >> 1;
					}
				}
				beatCounter++;
				int landingSize = 120 + engine.cosTable[(chainLinks[2] + 90) % 359] / 80;
				if (beatCounter >= 59 && fadeY <= 80) {
					fadeY -= 2;
					labelY += subStep;
					int spin = (chainLinks[126] + 270) % 359;
					if (spin >= 180) {
						mirror = true;
					}
					int frame = (engine.tick & 7) >> 1;
					drawFrame(g, 1, spriteFrames[frameData[2][0]], 0, labelX, labelY, frameWidths[frameData[2][0]],
							frameHeights[frameData[2][0]], frameData[2][161 + (frame << 2)],
							frameData[2][162 + (frame << 2)], frameData[2][163 + (frame << 2)],
							frameData[2][164 + (frame << 2)], fadeY, mirror, -1, true);
					if ((engine.tick & 1) == 1) {
						subStep++;
					}
					if (subStep == 8) {
						engine.spawnPopup(labelX, labelY, 0);
						beatCounter = 1;
						stage = 8;
						pushCount[focusIdx] = 5;
						engine.knockBack(focusIdx, -10);
						sprDepth[focusIdx] = sprDepth[0] - 10240;
						focusIdx = 0;
					}
				} else {
					// Before the throw, the racer frame hangs at the end link with a frame from
					// wobbleTable by spin, sized by landingSize.
					int spin = (chainLinks[158] + 270) % 359;
					int frame = wobbleTable[spin / 26];
					if (spin >= 180) {
						mirror = true;
					}
					fadeY = landingSize;
					labelX = overlayX + (chainLinks[156] >> 16);
					labelY = overlayY + (chainLinks[157] >> 16) + 10;
					drawFrame(g, 1, spriteFrames[frameData[2][0]], 0, labelX, labelY, frameWidths[frameData[2][0]],
							frameHeights[frameData[2][0]], frameData[2][161 + (frame << 2)],
							frameData[2][162 + (frame << 2)], frameData[2][163 + (frame << 2)],
							frameData[2][164 + (frame << 2)], fadeY, mirror, -1, true);
					subStep = -8;
				}
			} else if (stage == 2) {
				// Stage 2 swings the root angle between 160 and 420 on a 26-beat cycle with radius
				// up to 36 and two halvings per link; the swing picks the pose from poseRows, and
				// after 64 beats the racer is thrown as in stage 10.
				for (int k = 0; k < 5; k++) {
					if (beatCounter % 26 < 13) {
						if (chainLinks[2] < 420) {
							chainLinks[2] += 6;
						}
					} else if (chainLinks[2] > 160) {
						chainLinks[2] -= 6;
					}
					if (linkStepX < 36) {
						linkStepX++;
					}
					linkStepY = linkStepX;
					for (int j = 0; j < 160; j += 4) {
						chainLinks[2 + j + 4] += chainLinks[2 + j] - chainLinks[2 + j + 4] >> 1;
						chainLinks[2 + j + 4] += chainLinks[2 + j] - chainLinks[2 + j + 4] >> 1;
					}
				}
				labelX = overlayX + (chainLinks[156] >> 16);
				labelY = overlayY + (chainLinks[157] >> 16) + 10;
				fadeY = 100;
				int[] poseRows = { 213, 209, 205, 201, 197, 193, 197, 201, 205, 209, 213 };
				int swing = (chainLinks[154] - 156) / 21;
				if (swing < 0) {
					swing = 0;
				}
				if (swing > 10) {
					swing = 10;
				}
				int strip = poseRows[swing];
				if (swing < 6) {
					mirror = true;
				}
				drawFrame(g, 1, spriteFrames[frameData[2][0]], 0, labelX, labelY, frameWidths[frameData[2][0]],
						frameHeights[frameData[2][0]], frameData[2][strip], frameData[2][strip + 1],
						frameData[2][strip + 2], frameData[2][strip + 3], fadeY, mirror, -1, true);
				if (chainLinks[2] == 420 || chainLinks[2] == 156) {
					engine.spawnEffect(0, labelX, labelY, 16, 4, 200, 0, 0);
				}
				beatCounter++;
				if (beatCounter == 64) {
					beatCounter = 1;
					stage = 8;
					sprLateral[focusIdx] = sprLateral[0] + 200 * facing;
					pushCount[focusIdx] = 5;
					engine.knockBack(focusIdx, -10);
					speed[focusIdx] = speed[0];
					sprDepth[focusIdx] = sprDepth[0] + 12800;
					focusIdx = 0;
				}
			}
		} else {
			// Stages 0 and 8 extend for 12 beats, then pull the angle back 10 per step and, after
			// 18 beats, shrink the radius; after 24 beats the chain ends.
			for (int k = 0; k < 5; k++) {
				if (beatCounter < 12) {
					chainLinks[2] += 6;
					if (linkStepX < 36) {
						linkStepX += 2;
					}
				} else {
					if (chainLinks[2] >= 10) {
						chainLinks[2] -= 10;
					}
					if (beatCounter > 18) {
						linkStepX--;
					}
				}
				for (int j = 0; j < 160; j += 4) {
					chainLinks[2 + j + 4] += chainLinks[2 + j] - chainLinks[2 + j + 4] >> 1;
				}
				linkStepY = linkStepX / 2;
			}
			beatCounter++;
			if (beatCounter > 24) {
				beatCounter = 0;
				focusIdx = 0;
			}
		}
	}

	/**
	 * Draws a whole frame centred on x with its base at y, scaled by nearest-neighbour steps in
	 * 1/256 source pixels: width 32 at 50 percent gives 16 columns stepping 512, so every second
	 * pixel. Scale is at least 4 percent and is lowered until the result fits pixelBuffer; frames
	 * off screen are skipped and return only width and height.
	 */
	public int[] drawScaledSprite(Graphics g, int sprite, int frame, int layer, int x, int y, int scalePercentage,
			boolean mirror, int color) {
		int width = frameWidths[frame];
		int height = frameHeights[frame];
		int[] dimensions = new int[4];
		if (scalePercentage < 4) {
			scalePercentage = 4;
		}
		int scaledWidth = width * scalePercentage / 100;
		int scaledHeight = height * scalePercentage / 100;
		if (scaledWidth == 0) {
			scaledWidth = 1;
		}
		if (scaledHeight == 0) {
			scaledHeight = 1;
		}
		int max = scaledWidth * scaledHeight;
		// Culling uses half the scaled width on each side of x against the 352-pixel screen.
		if (x - (scaledWidth >> 1) <= 352 && x + (scaledWidth >> 1) >= 0) {
			for (; max > pixelBuffer.length; max = scaledWidth * scaledHeight) {
				scalePercentage--;
				scaledWidth = width * scalePercentage / 100;
				scaledHeight = height * scalePercentage / 100;
			}
			int[] source = spriteFrames[frame];
			int out = 0;
			int col = 0;
			int increaseX = (width << 8) / scaledWidth;
			int increaseY = (height << 8) / scaledHeight;
			int srcX = 0;
			int srcY = 0;
			int rowStart = 0;
			int lastCol = width - 1;
			// The tint path is disabled; sprites are copied as-is
			int tint = -1;
			if (tint == -1) {
				if (mirror) {
					while (out < max) {
						pixelBuffer[out] = source[rowStart + lastCol - (srcX >> 8)];
						out++;
						col++;
						srcX += increaseX;
						if (col == scaledWidth) {
							srcY += increaseY;
							srcX = 0;
							col = 0;
							rowStart = (srcY >> 8) * width;
						}
					}
				} else {
					while (out < max) {
						pixelBuffer[out] = source[rowStart + (srcX >> 8)];
						out++;
						col++;
						srcX += increaseX;
						if (col == scaledWidth) {
							srcY += increaseY;
							srcX = 0;
							col = 0;
							rowStart = (srcY >> 8) * width;
						}
					}
				}
			} else if ((tint & ~0xffffff) == -50331648) {
				if (mirror) {
					while (out < max) {
						if ((source[rowStart + lastCol - (srcX >> 8)] & ~0xffffff) != 0) {
							pixelBuffer[out] = source[rowStart + lastCol - (srcX >> 8)] & tint;
						} else {
							pixelBuffer[out] = source[rowStart + lastCol - (srcX >> 8)];
						}
						out++;
						col++;
						srcX += increaseX;
						if (col == scaledWidth) {
							srcY += increaseY;
							srcX = 0;
							col = 0;
							rowStart = (srcY >> 8) * width;
						}
					}
				} else {
					while (out < max) {
						if ((source[rowStart + (srcX >> 8)] & ~0xffffff) != 0) {
							pixelBuffer[out] = source[rowStart + (srcX >> 8)] & tint;
						} else {
							pixelBuffer[out] = source[rowStart + (srcX >> 8)] & tint;
						}
						out++;
						col++;
						srcX += increaseX;
						if (col == scaledWidth) {
							srcY += increaseY;
							srcX = 0;
							col = 0;
							rowStart = (srcY >> 8) * width;
						}
					}
				}
			} else if ((tint & 0xffffff) == 0) {
				if (mirror) {
					while (out < max) {
						if ((source[rowStart + lastCol - (srcX >> 8)] & ~0xffffff) != 0) {
							pixelBuffer[out] = source[rowStart + lastCol - (srcX >> 8)] & 0xffffff | tint;
						} else {
							pixelBuffer[out] = source[rowStart + lastCol - (srcX >> 8)];
						}
						out++;
						col++;
						srcX += increaseX;
						if (col == scaledWidth) {
							srcY += increaseY;
							srcX = 0;
							col = 0;
							rowStart = (srcY >> 8) * width;
						}
					}
				} else {
					while (out < max) {
						if ((source[rowStart + (srcX >> 8)] & ~0xffffff) != 0) {
							pixelBuffer[out] = source[rowStart + (srcX >> 8)] & 0xffffff | tint;
						} else {
							pixelBuffer[out] = source[rowStart + (srcX >> 8)];
						}
						out++;
						col++;
						srcX += increaseX;
						if (col == scaledWidth) {
							srcY += increaseY;
							srcX = 0;
							col = 0;
							rowStart = (srcY >> 8) * width;
						}
					}
				}
			} else if (mirror) {
				while (out < max) {
					if ((source[rowStart + lastCol - (srcX >> 8)] & ~0xffffff) == -33554432) {
						pixelBuffer[out] = source[rowStart + lastCol - (srcX >> 8)] & tint;
					} else {
						pixelBuffer[out] = source[rowStart + lastCol - (srcX >> 8)];
					}
					out++;
					col++;
					srcX += increaseX;
					if (col == scaledWidth) {
						srcY += increaseY;
						srcX = 0;
						col = 0;
						rowStart = (srcY >> 8) * width;
					}
				}
			} else {
				while (out < max) {
					if ((source[rowStart + (srcX >> 8)] & ~0xffffff) == -33554432) {
						pixelBuffer[out] = source[rowStart + (srcX >> 8)] & tint;
					} else {
						pixelBuffer[out] = source[rowStart + (srcX >> 8)];
					}
					out++;
					col++;
					srcX += increaseX;
					if (col == scaledWidth) {
						srcY += increaseY;
						srcX = 0;
						col = 0;
						rowStart = (srcY >> 8) * width;
					}
				}
			}

			// Glow while invulnerable
			if (sprite > 0 && (comboTimer > 0L || engine.shieldTimer > 0 || focusIdx == sprite && stage == 10)
					&& invulnTimer[sprite] > 20 && deadTimer[sprite] == 0) {
				// The glow rises by 1052160 per frame of invulnTimer above 20 and is ORed into
				// every non-zero pixel.
				int glow = -11517952 + (invulnTimer[sprite] - 20) * 1052160;
				for (int i = 0; i < max; i++) {
					if (pixelBuffer[i] != 0) {
						pixelBuffer[i] |= glow;
					}
				}
			}

			int offsetX = x - (scaledWidth >> 1);
			g.drawRGB(pixelBuffer, 0, scaledWidth, offsetX, y - scaledHeight, scaledWidth, scaledHeight, true);
			dimensions[0] = offsetX;
			dimensions[1] = y - scaledHeight;
			dimensions[2] = scaledWidth;
			dimensions[3] = scaledHeight;
			return dimensions;
		}
		dimensions[2] = scaledWidth;
		dimensions[3] = scaledHeight;
		return dimensions;
	}

	/**
	 * Copies a pose rectangle unscaled from atlasPixels, optionally mirrored, with its top-left at
	 * x, y. When offset 5 is positive the copy splits: the first hollowY rows start at the row in
	 * offset 4 and the rest at the row in offset 6.
	 */
	private void blitAtlasRow(Graphics g, int row, int x, int y, boolean flipHoriz) {
		int frameIndex = (row << 3) + 1;
		int stride = atlasStride;
		int width = frameData[1][frameIndex + 2];
		int height = frameData[1][frameIndex + 3];
		int[] rects = new int[2];
		int hollowY = frameData[1][frameIndex + 5];
		int lowerRow = frameData[1][frameIndex + 6];
		int numRects = 1;
		if (hollowY > 0) {
			numRects = 2;
			rects[0] = width * hollowY;
			rects[1] = width * height;
		} else {
			rects[0] = width * height;
		}
		int out = 0;
		int col = 0;
		for (int rectID = 0; rectID < numRects; rectID++) {
			int rectMax = rects[rectID];
			int src;
			if (numRects == 1) {
				src = frameData[1][frameIndex] + frameData[1][frameIndex + 1] * stride;
			} else if (rectID == 0) {
				src = frameData[1][frameIndex] + frameData[1][frameIndex + 4] * stride;
			} else {
				src = frameData[1][frameIndex] + lowerRow * stride;
			}
			if (flipHoriz) {
				col = width - 1;
				while (out < rectMax) {
					pixelBuffer[out] = atlasPixels[src + col];
					out++;
					if (--col < 0) {
						col = width - 1;
						src += stride;
					}
				}
			} else {
				while (out < rectMax) {
					pixelBuffer[out] = atlasPixels[src + col];
					out++;
					if (++col == width) {
						col = 0;
						src += stride;
					}
				}
			}
		}
		int spriteSize = width * height;
		// Flicker tint after a hit
		if (impactTimer > 0) {
			// Each draw ORs a random colour from impactKind's range into pixels whose top byte is
			// all ones, counts impactTimer down and spawns a spark near the player.
			int tint;
			if (impactKind == 0) {
				tint = -8355840 + engine.random(15) * 16;
			} else if (impactKind == 1) {
				tint = -16777216 + engine.random(15) * 1052672;
			} else {
				tint = -16777216 + engine.random(15) * 4112;
			}
			for (int i = 0; i < spriteSize; i++) {
				if ((pixelBuffer[i] & ~0xffffff) == -16777216) {
					pixelBuffer[i] |= tint;
				}
			}
			impactTimer--;
			int jitterX = engine.random(20);
			int jitterY = engine.random(16);
			engine.spawnEffect(0, sprX[0] - 10 + jitterX, sprY[0] - 32 + jitterY, 4, 4, 100, 0, 0);
		}
		g.drawRGB(pixelBuffer, 0, width, x, y, width, height, true);
	}

	/**
	 * Draws the w by h region at x, y of a sheet width pixels wide, scaled by scalePercentage (at
	 * least 2), base on centredY and, when centred, x centred on centredX. Returns the drawn
	 * rectangle; off-screen draws are skipped and return x 999 with the size, except for type 20
	 * slots. A region 40 wide at 150 percent draws 60 columns stepping 170 / 256 of a source
	 * pixel.
	 */
	public int[] drawFrame(Graphics g, int sprite, int[] cache, int cacheWidth, int centredX, int centredY, int width,
			int height, int x, int y, int w, int h, int scalePercentage, boolean flipHoriz, int tintColor,
			boolean centred) {
		int[] rect = new int[4];
		if (scalePercentage < 2) {
			scalePercentage = 2;
		}
		int scaledWidth = w * scalePercentage / 100;
		int scaledHeight = h * scalePercentage / 100;
		if (scaledWidth == 0) {
			scaledWidth = 1;
		}
		if (scaledHeight == 0) {
			scaledHeight = 1;
		}
		int maxBuf;
		for (maxBuf = scaledWidth * scaledHeight; maxBuf > pixelBuffer.length; maxBuf = scaledWidth * scaledHeight) {
			scalePercentage--;
			scaledWidth = w * scalePercentage / 100;
			scaledHeight = h * scalePercentage / 100;
		}
		// Culling allows a full scaled width beyond either edge, so partly visible frames still
		// draw.
		if (type[sprite] != 20 && (centredX - scaledWidth > 352 || centredX + scaledWidth < 0)) {
			rect[0] = 999;
			rect[2] = scaledWidth;
			rect[3] = scaledHeight;
			return rect;
		}
		int out = 0;
		int col = 0;
		int dx = (w << 8) / scaledWidth;
		int dy = (h << 8) / scaledHeight;
		int srcX = 0;
		int srcY = y << 8;
		int rowStart = (srcY >> 8) * width + x;
		int lastCol = w - 1;
		// The tint path is disabled; frames are copied as-is
		int tint = -1;
		if (tint != -1) {
			if ((tint & 0xffffff) == 0) {
				if (flipHoriz) {
					while (out < maxBuf) {
						if ((cache[rowStart + lastCol - (srcX >> 8)] & ~0xffffff) != 0) {
							pixelBuffer[out] = cache[rowStart + lastCol - (srcX >> 8)] & 0xffffff | tint;
						} else {
							pixelBuffer[out] = cache[rowStart + lastCol - (srcX >> 8)];
						}
						out++;
						col++;
						srcX += dx;
						if (col == scaledWidth) {
							srcY += dy;
							srcX = 0;
							col = 0;
							rowStart = (srcY >> 8) * width + x;
						}
					}
				} else {
					while (out < maxBuf) {
						if ((cache[rowStart + (srcX >> 8)] & ~0xffffff) != 0) {
							pixelBuffer[out] = cache[rowStart + (srcX >> 8)] & 0xffffff | tint;
						} else {
							pixelBuffer[out] = cache[rowStart + (srcX >> 8)];
						}
						out++;
						col++;
						srcX += dx;
						if (col == scaledWidth) {
							srcY += dy;
							srcX = 0;
							col = 0;
							rowStart = (srcY >> 8) * width + x;
						}
					}
				}
			} else if (flipHoriz) {
				while (out < maxBuf) {
					if ((cache[rowStart + lastCol - (srcX >> 8)] & ~0xffffff) == -33554432) {
						pixelBuffer[out] = cache[rowStart + lastCol - (srcX >> 8)] & tint;
					} else {
						pixelBuffer[out] = cache[rowStart + lastCol - (srcX >> 8)];
					}
					out++;
					col++;
					srcX += dx;
					if (col == scaledWidth) {
						srcY += dy;
						srcX = 0;
						col = 0;
						rowStart = (srcY >> 8) * width + x;
					}
				}
			} else {
				while (out < maxBuf) {
					if ((cache[rowStart + (srcX >> 8)] & ~0xffffff) == -33554432) {
						pixelBuffer[out] = cache[rowStart + (srcX >> 8)] & tint;
					} else {
						pixelBuffer[out] = cache[rowStart + (srcX >> 8)];
					}
					out++;
					col++;
					srcX += dx;
					if (col == scaledWidth) {
						srcY += dy;
						srcX = 0;
						col = 0;
						rowStart = (srcY >> 8) * width + x;
					}
				}
			}
		} else if (flipHoriz) {
			while (out < maxBuf) {
				pixelBuffer[out] = cache[rowStart + lastCol - (srcX >> 8)];
				out++;
				col++;
				srcX += dx;
				if (col == scaledWidth) {
					srcY += dy;
					srcX = 0;
					col = 0;
					rowStart = (srcY >> 8) * width + x;
				}
			}
		} else {
			while (out < maxBuf) {
				pixelBuffer[out] = cache[rowStart + (srcX >> 8)];
				out++;
				col++;
				srcX += dx;
				if (col == scaledWidth) {
					srcY += dy;
					srcX = 0;
					col = 0;
					rowStart = (srcY >> 8) * width + x;
				}
			}
		}

		// Glow while invulnerable
		if (sprite > 0 && (comboTimer > 0L || engine.shieldTimer > 0 || focusIdx == sprite && stage == 10 && sparkLevel > 0)
				&& invulnTimer[sprite] > 20 && deadTimer[sprite] == 0) {
			// Same glow as drawScaledSprite, applied only to pixels with a non-zero top byte; the
			// stage 10 case also needs sparkLevel above 0.
			int glow = -11517952 + (invulnTimer[sprite] - 20) * 1052160;
			for (int i = 0; i < maxBuf; i++) {
				if ((pixelBuffer[i] & ~0xffffff) != 0) {
					pixelBuffer[i] |= glow;
				}
			}
		}
		int drawX = centredX;
		if (centred) {
			drawX -= scaledWidth >> 1;
		}
		g.drawRGB(pixelBuffer, 0, scaledWidth, drawX, centredY - scaledHeight, scaledWidth, scaledHeight, true);
		rect[0] = drawX;
		rect[1] = centredY - scaledHeight;
		rect[2] = scaledWidth;
		rect[3] = scaledHeight;
		return rect;
	}

	/**
	 * Draws a box from row to row + span at one lateral, from lift base up by height: kinds 53 to
	 * 60 are towers read from towerLayout in groups of ten, kind 31 a house. Nothing is drawn when
	 * the near bottom corner is off screen.
	 */
	private void drawBuilding(Graphics g, int kind, int slot, int row, int lateral, int base, int height, int span,
			int color) {
		int floors = 3;
		int floorHeight = 300;
		int layout = (kind - 53) * 10;
		int[] shifts = { 16, 8, 0 };
		int[] nearBottom;
		int[] farBottom;
		if (kind != 31) {
			// Height is rounded to whole 300-unit floors plus 100: 1000 gives 3 floors and stays
			// 1000, 600 gives 2 floors and 700.
			floors = height / floorHeight;
			height = floorHeight * floors + 100;
			nearBottom = projectToScreen(0, row, lateral, base);
			farBottom = projectToScreen(0, row + span, lateral, base);
		} else {
			nearBottom = projectToScreen(0, row, lateral, base);
			farBottom = projectToScreen(0, row + span, lateral, base);
		}
		int[] farTop = projectToScreen(0, row + span, lateral, base + height);
		int[] nearTop = projectToScreen(0, row, lateral, base + height);
		// The side wall width comes from the far size and is wider on level 1.
		int wallWidth = farTop[2] * span / 20 + 8;
		int signSize = farTop[2] * span / 30 + 8;
		int[] rgb = new int[3];
		if (nearBottom[0] <= 352 && nearBottom[0] >= 0) {
			if (engine.level == 1) {
				wallWidth = farTop[2] * span / 12 + 16;
				signSize = farTop[2] * span / 15 + 16;
			}
			rgb[0] = (color & 0xff0000) >> 16;
			rgb[1] = (color & 0xff00) >> 8;
			rgb[2] = color & 0xff;
			int frontColor = (rgb[0] << 16) + (rgb[1] << 8) + rgb[2];
			// Side colour halves each channel: 0x204060 becomes 0x102030.
			int sideColor = (rgb[0] >> 1 << 16) + (rgb[1] >> 1 << 8) + (rgb[2] >> 1);
			if (kind == 31) {
				int stripeY = 0;
				int stripeStep = (farBottom[1] - farTop[1] << 8) / 12;
				int signLateral = lateral;
				int palette = (slot & 3) * 6;
				// House: two front triangles, a roof triangle on the far top edge leaning to the
				// house's side, then 12 side stripes.
				g.setColor(houseColors[palette + 3]);
				g.fillTriangle(nearBottom[0], nearBottom[1], farBottom[0], farBottom[1], farTop[0], farTop[1]);
				g.fillTriangle(nearBottom[0], nearBottom[1], nearTop[0], nearTop[1], farTop[0], farTop[1]);
				g.setColor(houseColors[palette]);
				if (lateral < 0) {
					g.fillTriangle(farTop[0] - wallWidth, farTop[1], farTop[0], farTop[1], farTop[0] - (wallWidth >> 1),
							farTop[1] - (wallWidth >> 1));
				} else {
					g.fillTriangle(farTop[0], farTop[1], farTop[0] + wallWidth, farTop[1], farTop[0] + (wallWidth >> 1),
							farTop[1] - (wallWidth >> 1));
				}
				g.setColor(houseColors[palette + 1]);
				if (lateral < 0) {
					g.fillTriangle(farTop[0] - (wallWidth >> 1), farTop[1] - (wallWidth >> 1), nearTop[0], nearTop[1],
							farTop[0], farTop[1]);
				} else {
					g.fillTriangle(farTop[0] + (wallWidth >> 1), farTop[1] - (wallWidth >> 1), nearTop[0], nearTop[1],
							farTop[0], farTop[1]);
				}
				for (int stripe = 0; stripe < 12; stripe++) {
					g.setColor(houseColors[palette + 2 + (stripe & 1)]);
					if (lateral > 0) {
						g.fillRect(farTop[0], farTop[1] + (stripeY >> 8), wallWidth, (stripeStep >> 8) + 1);
					} else {
						g.fillRect(farTop[0] - wallWidth, farTop[1] + (stripeY >> 8), wallWidth, (stripeStep >> 8) + 1);
					}
					stripeY += stripeStep;
				}
				// The upright bars and the lower roof band are drawn 150 laterals nearer to 0.
				if (lateral < 0) {
					lateral += 150;
				} else {
					lateral -= 150;
				}
				int[] farMid = projectToScreen(0, row + span, lateral, base + (height >> 1));
				int[] nearMid = projectToScreen(0, row, lateral, base + (height >> 1));
				int[] farLow = projectToScreen(0, row + span, lateral, base);
				int[] nearLow = projectToScreen(0, row, lateral, base);
				if (lateral < 0) {
					g.setColor(0);
					g.fillRect(nearMid[0] - (nearMid[2] >> 3) + 1, nearMid[1], (nearMid[2] >> 4) + 1,
							nearLow[1] - nearMid[1]);
					g.fillRect(farMid[0] - (farMid[2] >> 3) + 1, farMid[1], (farMid[2] >> 4) + 1, farLow[1] - farMid[1]);
					g.setColor(houseColors[palette + 4]);
					g.fillRect(nearMid[0] - (nearMid[2] >> 3), nearMid[1], (nearMid[2] >> 4) + 1,
							nearLow[1] - nearMid[1]);
					g.fillRect(farMid[0] - (farMid[2] >> 3), farMid[1], (farMid[2] >> 4) + 1, farLow[1] - farMid[1]);
				} else {
					g.setColor(0);
					g.fillRect(nearMid[0] - 1, nearMid[1], (nearMid[2] >> 4) + 1, nearLow[1] - nearMid[1]);
					g.fillRect(farMid[0] - 1, farMid[1], (farMid[2] >> 4) + 1, farLow[1] - farMid[1]);
					g.setColor(houseColors[palette + 4]);
					g.fillRect(nearMid[0], nearMid[1], (nearMid[2] >> 4) + 1, nearLow[1] - nearMid[1]);
					g.fillRect(farMid[0], farMid[1], (farMid[2] >> 4) + 1, farLow[1] - farMid[1]);
				}
				g.setColor(houseColors[palette + 5]);
				g.fillTriangle(farTop[0], farTop[1] + (farBottom[1] - farTop[1] >> 2), nearTop[0],
						nearTop[1] + (nearBottom[1] - nearTop[1] >> 2), farMid[0], farMid[1]);
				g.fillTriangle(nearTop[0], nearTop[1] + (nearBottom[1] - nearTop[1] >> 2), farMid[0], farMid[1],
						nearMid[0], nearMid[1]);
				// Sign data sits in groups of seven ints per slot & 7 in frameData[kind]: region,
				// scale percent, lateral offset and a height shift applied as height >> value.
				if (row < 430) {
					int signBase = (slot & 7) * 7 + 1;
					int signLat;
					if (signLateral < 0) {
						signLat = signLateral - frameData[kind][signBase + 5];
					} else {
						signLat = signLateral + frameData[kind][signBase + 5];
					}
					int[] signPos = projectToScreen(0, row + span, signLat,
							base + height - (height >> frameData[kind][signBase + 6]));
					drawFrame(g, 0, spriteFrames[frameData[kind][0]], 0, signPos[0], signPos[1],
							frameWidths[frameData[kind][0]], frameHeights[frameData[kind][0]], frameData[kind][signBase],
							frameData[kind][signBase + 1], frameData[kind][signBase + 2], frameData[kind][signBase + 3],
							(signPos[2] + 8) * frameData[kind][signBase + 4] / 100, false, -1, true);
				}
				return;
			}
			// Tower: front, side wall and edge line, then a 400-high plinth.
			g.setColor(frontColor);
			g.fillTriangle(nearBottom[0], nearBottom[1], farBottom[0], farBottom[1], farTop[0], farTop[1]);
			g.fillTriangle(nearBottom[0], nearBottom[1], nearTop[0], nearTop[1], farTop[0], farTop[1]);
			g.setColor(sideColor);
			if (lateral > 0) {
				g.fillRect(farTop[0], farTop[1], wallWidth, farBottom[1] - farTop[1]);
			} else {
				g.fillRect(farTop[0] - wallWidth, farTop[1], wallWidth, farBottom[1] - farTop[1]);
			}
			g.setColor(3158064);
			g.drawLine(farBottom[0], farBottom[1], farTop[0], farTop[1]);
			int sideOffset = 0;
			if (lateral < 0) {
				sideOffset = -wallWidth;
			}
			int[] plinthBottom = projectToScreen(0, row + span, lateral, base);
			int[] plinthTop = projectToScreen(0, row + span, lateral, base + 400);
			projectToScreen(0, row, lateral, base);
			projectToScreen(0, row, lateral, base + 400);
			g.setColor(sideColor);
			g.fillRect(plinthTop[0] + sideOffset, plinthTop[1], wallWidth, plinthBottom[1] - plinthTop[1]);
			int floorBase = base + 400;
			// Each floor fades upward: a channel loses value / floors per floor, so 96 with 3
			// floors gives 96, 64, 32.
			for (int floor = 0; floor < floors; floor++) {
				projectToScreen(0, row, lateral, floorBase + towerLayout[layout]);
				int[] floorBottom = projectToScreen(0, row + span, lateral, floorBase);
				int[] nearCeiling = projectToScreen(0, row, lateral, floorBase + towerLayout[layout + 1]);
				int[] farCeiling = projectToScreen(0, row + span, lateral, floorBase + towerLayout[layout + 1]);
				for (int ch = 0; ch < 3; ch++) {
					rgb[ch] = towerLayout[layout + 4] >> shifts[ch] & 0xff;
					rgb[ch] -= rgb[ch] / floors * floor;
				}
				g.setColor(rgb[0], rgb[1], rgb[2]);
				g.fillRect(floorBottom[0] + sideOffset, floorBottom[1], wallWidth, farCeiling[1] - floorBottom[1]);
				g.setColor(8421504);
				g.drawLine(floorBottom[0], floorBottom[1], farCeiling[0], farCeiling[1]);
				g.drawLine(farCeiling[0], farCeiling[1], nearCeiling[0], nearCeiling[1]);
				int litColor = fadeColor(row, towerLayout[layout + 6] + 5263440);
				int darkColor = fadeColor(row, towerLayout[layout + 6]);
				int glowColor = fadeColor(row, towerLayout[layout + 6] + 8421504);
				int frameColor = fadeColor(row, towerLayout[layout + 6] + 2105376);
				// Windows skip level 2, the top floor and layouts with sill 0; a pane is lit when
				// windowPattern at (floor + pane) & 15 is 1.
				if (towerLayout[layout + 2] != 0 && engine.level != 2 && floor != floors - 1) {
					for (int pane = 0; pane < towerLayout[layout + 8]; pane++) {
						int[] sillPos = projectToScreen(0, row + span, lateral, floorBase + towerLayout[layout + 2]);
						int[] lintelPos = projectToScreen(0, row + span, lateral, floorBase + towerLayout[layout + 3]);
						int paneWidth = wallWidth / towerLayout[layout + 8] - 1;
						int paneDepth = span / towerLayout[layout + 8];
						if (lintelPos[0] + sideOffset + (paneWidth + 1) * pane < 352
								&& lintelPos[0] + sideOffset + (paneWidth + 1) * pane + paneWidth >= 0) {
							if (windowPattern[floor + pane & 0xf] == 1) {
								g.setColor(litColor);
							} else {
								g.setColor(darkColor);
							}
							g.fillRect(lintelPos[0] + sideOffset + (paneWidth + 1) * pane, lintelPos[1], paneWidth,
									sillPos[1] - lintelPos[1]);
							if (windowPattern[floor + pane & 0xf] == 1) {
								g.setColor(glowColor);
								g.fillRect(lintelPos[0] + sideOffset + (paneWidth + 1) * pane + paneWidth / 4,
										lintelPos[1] + paneWidth / 4, paneWidth / 3, (sillPos[1] - lintelPos[1]) / 3);
							}
						}
						int[] probe = projectToScreen(0, row + span - paneDepth * pane - paneDepth + 4, lateral,
								floorBase + towerLayout[layout + 2]);
						if (probe[0] <= 352 && probe[0] >= 0 && probe[1] >= 20) {
							int[] sillNear = projectToScreen(0, row + span - paneDepth * pane, lateral,
									floorBase + towerLayout[layout + 2]);
							int[] lintelNear = projectToScreen(0, row + span - paneDepth * pane, lateral,
									floorBase + towerLayout[layout + 3]);
							int[] sillFar = projectToScreen(0, row + span - paneDepth * pane - paneDepth + 4, lateral,
									floorBase + towerLayout[layout + 2]);
							int[] lintelFar = projectToScreen(0, row + span - paneDepth * pane - paneDepth + 4, lateral,
									floorBase + towerLayout[layout + 3]);
							if (sillFar[0] == sillNear[0]) {
								sillFar[0]--;
								lintelFar[0]--;
							}
							if (windowPattern[floor + pane & 0xf] == 1) {
								g.setColor(glowColor);
							} else {
								g.setColor(frameColor);
							}
							if (windowPattern[floor + pane & 0xf] == 1) {
								g.setColor(glowColor + 4210752);
								g.drawLine(lintelNear[0], lintelNear[1], lintelFar[0], lintelFar[1]);
							}
						}
					}
				}
				floorBase += floorHeight;
			}
			// An awning between heights 370 and 400 with one post below it.
			int[] awningTop = projectToScreen(0, row + span, lateral, base + 400);
			int[] awningBottom = projectToScreen(0, row + span, lateral, base + 370);
			int[] ground = projectToScreen(0, row + span, lateral, base);
			g.setColor(2105392);
			if (lateral > 0) {
				g.fillRect(awningTop[0] + sideOffset - (wallWidth >> 2), awningBottom[1], wallWidth + (wallWidth >> 2),
						awningBottom[1] - awningTop[1]);
				g.setColor(1052704);
				g.fillRect(awningTop[0] + sideOffset - (wallWidth >> 2), awningBottom[1], wallWidth / 12,
						ground[1] - awningTop[1]);
			} else {
				g.fillRect(awningTop[0] + sideOffset, awningBottom[1], wallWidth + (wallWidth >> 2),
						awningBottom[1] - awningTop[1]);
				g.setColor(1052704);
				g.fillRect(awningTop[0] + sideOffset + wallWidth + (wallWidth >> 2) - wallWidth / 12, awningBottom[1],
						wallWidth / 12, ground[1] - awningTop[1]);
			}
			// Signs from signRects groups of four by slot & 7 on levels below 5 except 2, outside
			// the ending; on the positive side they shift left by their scaled width so they end
			// at the anchor.
			if (!engine.endingActive && engine.level < 5 && engine.level != 2 && row < 460) {
				int[] signPos = projectToScreen(0, row + span, sprLateral[slot], base + 300);
				int signWidth = signRects[((slot & 7) << 2) + 2];
				int signScale = signSize * signScales[slot & 7] / 100;
				int signShift = 0;
				if (sprLateral[slot] > 0) {
					signShift = signWidth * signScale / 100;
				}
				drawFrame(g, 0, spriteFrames[14], 0, signPos[0] - signShift, signPos[1], frameWidths[14],
						frameHeights[14], signRects[(slot & 7) << 2], signRects[((slot & 7) << 2) + 1],
						signRects[((slot & 7) << 2) + 2], signRects[((slot & 7) << 2) + 3],
						signSize * signScales[slot & 7] / 100, false, -1, false);
			}
		}
	}

	// Darkens a colour the farther away its row is
	private int fadeColor(int row, int color) {
		int[] rgb = new int[3];
		rgb[0] = (color & 0xff0000) >> 16;
		rgb[1] = (color & 0xff00) >> 8;
		rgb[2] = color & 0xff;
		// Each channel loses 100 - row / 2, clamped at 0: row 100 takes 50 off, so 64 becomes 14;
		// rows of 200 or more are left as they are.
		int fade = 100 - (row >> 1);
		if (fade < 0) {
			fade = 0;
		}
		for (int ch = 0; ch < 3; ch++) {
			rgb[ch] -= fade;
			if (rgb[ch] < 0) {
				rgb[ch] = 0;
			}
		}
		return (rgb[0] << 16) + (rgb[1] << 8) + rgb[2];
	}

	/**
	 * Keeps racers within a window of the player, picks leaderIdx and secondIdx, and runs team
	 * moves; once roundState is above 0 it only sets the leader to slot 1 and clears the team.
	 */
	public void updateRacers() {
		int closest = 268435455;
		int secondClosest = 268435455;
		int rank = 1;
		if (roundState > 0) {
			leaderIdx = 1;
			teamMode = 0;
			return;
		}
		// A racer may lead by at most 500 + rank * 100 rows, rank being 1 plus the live racers
		// before it, and trail by at most 30 * slot rows, so slot 3 can trail by 90.
		for (int racer = 1; racer < 6; racer++) {
			int ahead = sprDepth[racer] - sprDepth[0];
			if (ahead > 500 + rank * 100 << 8) {
				sprDepth[racer] = sprDepth[0] + (500 + rank * 100 << 8);
			}
			if (deadTimer[racer] == 0) {
				rank++;
			}
			if (ahead < -30 * racer << 8) {
				sprDepth[racer] = sprDepth[0] + (-30 * racer << 8);
			}
			int distance = sprDepth[racer] - sprDepth[0];
			if (distance < 0) {
				distance = -distance;
			}
			// Tracks the nearest and second-nearest live racers by absolute depth gap.
			if (distance < closest && deadTimer[racer] == 0) {
				secondClosest = closest;
				secondIdx = leaderIdx;
				closest = distance;
				leaderIdx = racer;
			}
			if (distance < secondClosest && deadTimer[racer] == 0 && racer != leaderIdx) {
				secondClosest = distance;
				secondIdx = racer;
			}
		}
		if (teamMode > 0) {
			// Team mode 1: both members run 2000 above the player until 460 rows ahead; once both
			// pass 450 the pair locks into mode 2.
			if (teamMode == 1) {
				for (int i = 0; i < 2; i++) {
					if (sprDepth[teamIdx[i]] < sprDepth[0] + 117760) {
						speed[teamIdx[i]] = speed[0] + 2000;
					}
				}
				if (sprDepth[teamIdx[0]] >= sprDepth[0] + 115200 && sprDepth[teamIdx[1]] >= sprDepth[0] + 115200) {
					teamMode = 2;
				}
			} else {
				// Mode 2: the pair share depth, sit 400 apart from teamBase and crawl at a tenth
				// of the player's speed; passing between them within 20 rows hits the player with
				// knockBack -14 and impactKind 0.
				sprDepth[teamIdx[0]] = sprDepth[teamIdx[1]];
				for (int i = 0; i < 2; i++) {
					sprLateral[teamIdx[i]] = teamBase + i * 400;
					targetLateral[teamIdx[i]] = sprLateral[teamIdx[i]];
				}
				speed[teamIdx[0]] = speed[0] / 10;
				speed[teamIdx[1]] = speed[0] / 10;
				if (shoutCooldown == 0 && sprDepth[teamIdx[0]] <= sprDepth[0] + 5120 && sprX[0] >= sprX[teamIdx[0]] - 15
						&& sprX[0] <= sprX[teamIdx[1]] + 15 && comboTimer == 0L) {
					spawnFlash(120, true);
					if (speed[0] >= 1000) {
						speed[0] = speed[0] - 500;
					}
					engine.knockBack(0, -14);
					impactTimer = 20;
					impactKind = 0;
				}
				// The move ends when the pair fall 30 rows behind the player or either member
				// wrecks.
				if (sprDepth[teamIdx[0]] <= sprDepth[0] - 7680) {
					teamMode = 0;
					speed[teamIdx[0]] = speed[0] - 200;
					speed[teamIdx[1]] = speed[0] - 500;
				}
			}
			if (deadTimer[teamIdx[0]] > 0 || deadTimer[teamIdx[1]] > 0) {
				teamMode = 0;
			}
		}
		// A new team forms outside levels 1 and 2 once the cooldown is spent, from the two nearest
		// racers less than 1500 rows ahead.
		if (teamMode == 0 && teamCooldown == 0 && engine.level != 1 && engine.level != 2) {
			int[] pair = findNearestPair(0, 1500);
			if (pair[1] != 0 && pair[0] != 0) {
				teamIdx[0] = pair[0];
				teamIdx[1] = pair[1];
				teamBase = -400 + (engine.tick & 1) * 400;
				teamMode = 1;
				teamCooldown = 600 + engine.random(600);
			}
			return;
		}
		if (teamMode == 0 && teamCooldown > 0) {
			teamCooldown--;
		}
	}

	/**
	 * Returns the nearest and next-nearest live racers whose lead over the player, in rows, is
	 * above minGap and below maxGap, with 0 meaning none. The scan keeps shrinking nearest, so any
	 * later in-range pick is nearer than an earlier one and pair[0] ends as the nearest in range.
	 */
	public int[] findNearestPair(int minGap, int maxGap) {
		int nearest = 10000000;
		int next = 10000000;
		int[] pair = { 0, 0 };
		for (int racer = 1; racer < 6; racer++) {
			if (deadTimer[racer] == 0 && sprDepth[racer] - sprDepth[0] < nearest
					&& sprDepth[racer] - sprDepth[0] >> 8 > minGap) {
				nearest = sprDepth[racer] - sprDepth[0];
				if (nearest >> 8 > minGap && nearest >> 8 < maxGap) {
					pair[0] = racer;
				}
			}
		}
		for (int racer = 1; racer < 6; racer++) {
			if (deadTimer[racer] == 0 && racer != pair[0] && sprDepth[racer] - sprDepth[0] < next
					&& sprDepth[racer] - sprDepth[0] >> 8 > minGap) {
				next = sprDepth[racer] - sprDepth[0];
				if (next >> 8 > minGap && next >> 8 < maxGap) {
					pair[1] = racer;
				}
			}
		}
		return pair;
	}

	/**
	 * Starts the knock reaction at the player: 15 frames of cooldown, direction from x, combo
	 * cleared, popup and effect, and sound 14 when asked.
	 */
	public void spawnFlash(int x, boolean withSound) {
		shoutCooldown = 15;
		shoutDir = x;
		comboLevel = 0;
		engine.spawnPopup(sprX[0], sprY[0] - 56, 1);
		engine.spawnEffect(0, sprX[0], sprY[0] - 30, 48, 16, 360, 0, 3);
		if (withSound) {
			engine.pendingSound = 14;
		}
	}

	/**
	 * While the cooldown runs, scrollX follows bobTable at indices 15 down to 1 times 400,
	 * starting at -1600, and the player moves 10 per frame in shoutDir's direction, 150 over the
	 * full 15 frames.
	 */
	public void updateShout() {
		if (this.shoutCooldown == 0) {
			return;
		}
		engine.scrollX = bobTable[this.shoutCooldown] * 400;
		this.shoutCooldown--;
		if (this.shoutDir > 0) {
			this.sprLateral[0] += 10;
		} else if (this.shoutDir < 0) {
			this.sprLateral[0] -= 10;
		}
	}

	/**
	 * Steers racer `racer` sideways around `blocker` when it is right behind it.
	 */
	private void steerBehind(int racer, int blocker, int distRows, int lateralScreen) {
		if (carryTimer[racer] > 0) {
			return;
		}
		// The racer must be behind the blocker and overlapping it; its goal goes lateralScreen +
		// 20 past the blocker on the side it already leans to, or the other side if that reaches
		// the lane edge, and it moves a quarter of the way now. Blocker 0, racer 50, reach 124:
		// goal 144, first step to 73.
		if (sprDepth[racer] < sprDepth[blocker] && isAbove(racer, blocker, distRows, lateralScreen)) {
			if (sprLateral[blocker] < sprLateral[racer]) {
				targetLateral[racer] = sprLateral[blocker] + lateralScreen + 20;
				if (targetLateral[racer] >= engine.laneLimit) {
					targetLateral[racer] = sprLateral[blocker] - lateralScreen - 20;
				}
			} else {
				targetLateral[racer] = sprLateral[blocker] - lateralScreen - 20;
				if (targetLateral[racer] <= -engine.laneLimit) {
					targetLateral[racer] = sprLateral[blocker] + lateralScreen + 20;
				}
			}
			sprLateral[racer] += targetLateral[racer] - sprLateral[racer] >> 2;
			midLateral[racer] = sprLateral[racer] + (targetLateral[racer] - sprLateral[racer]) / 2;
			thinkTimer[racer] = 20;
			stunTimer[racer] = 0;
		}
	}
}
