/*
 * Drives the cut-scene player, the scripted layers and the scrolling texture of GameContext on a
 * headless 352x416 MIDP image, and checks the results through pixels read back from that image and
 * through static text and layout fields. Each test first gets a fresh context from setUp, in which
 * gotoScene only records its scene in endedWith, so a script's end can be seen without leaving the
 * test. Scripts are fed as byte streams, either through ScriptPlayer, which is reset before being
 * updated and rendered frame by frame, or straight into Layer.parseCommands followed by paint.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Static GameContext fields, such as textLines, fadeAlpha and waitingForKey, outlive a test, so
 * each test sets up or overwrites what it asserts on rather than relying on an earlier test.
 */
public class CutSceneTest extends MidpTest {
   /**
    * Stays 0 until the script reaches its end and calls gotoScene.
    */
   int endedWith;
   GameContext game;
   Image screen;

   @Before
   public void setUp() {
      GameContext.languageIndex = 0;
      GameContext.fonts[2] = new BitmapFont("Treb13", GameData.fontPalettes[2]);
      // Overriding gotoScene turns the script's end into a value the tests can assert on.
      this.game = new GameContext(null) {
         void gotoScene(int scene) {
            CutSceneTest.this.endedWith = scene;
         }
      };
      this.screen = Image.createImage(352, 416);
   }

   // A script of a single 10x10 white layer: fades it in over 1 s, waits for select, ends
   ScriptPlayer playWhiteSquare() {
      ScriptPlayer player = new ScriptPlayer(this.game);
      player.scriptStream = new ByteArrayInputStream(new byte[] {4, 1, 15, 1, 0x1F, 0, 0, 0, 0x13, 10, 10,
         0x1E, -1, -1, -1, 0x07, 2, 0x10, 10, 10, 11, 2});
      // Reset comes after the stream is set, so playback starts from the first byte of the script.
      player.reset();
      return player;
   }

   int screenAt(int x, int y) {
      int[] pixel = new int[1];
      this.screen.getRGB(pixel, 0, 1, x, y, 1, 1);
      // The mask drops the alpha byte, so the result can be compared with plain 0xRRGGBB values.
      return pixel[0] & 0xFFFFFF;
   }

   String dialogText() {
      StringBuffer text = new StringBuffer();
      for (int i = 0; i < GameContext.textLines.size(); i++) {
         // Lines are joined with one space and no leading space, so a wrapped dialog compares as
         // one sentence.
         text.append(i > 0 ? " " : "").append(GameContext.textLines.elementAt(i));
      }
      return text.toString();
   }

   @Test
   public void playsTheSecondIntroCutWithItsDialogsToItsEnd() {
      GameContext.setBoss(0);
      ScriptPlayer player = new ScriptPlayer(this.game);
      // loadCut reports the cut's total, and readNext is then called until it returns that total;
      // only after that are the player reset and the frames run.
      int total = player.loadCut(11);
      assertEquals(4, total);
      while (player.readNext() < total) {
      }
      player.reset();
      StringBuffer shown = new StringBuffer();
      // Frames of 100 ms run until gotoScene fires, capped at 500 so a script that never ends
      // fails the test instead of hanging it.
      for (int frame = 0; frame < 500 && this.endedWith == 0; frame++) {
         // The key is cleared every frame, so a press lasts one update and a dialog is not skipped
         // twice.
         this.game.keysPressed = 0;
         // Every fifth waiting frame gives each dialog a few frames to lay out before it is
         // recorded and dismissed; the asserts check that the whole text is visible and the left
         // soft key is set.
         if (ScriptPlayer.waitingForKey && frame % 5 == 0) {
            assertEquals(11, this.game.leftSoftKey);
            assertEquals(GameContext.itemCount, GameContext.visibleItems);
            shown.append(dialogText()).append('|');
            this.game.keysPressed = 0x1000;
         }
         player.update(100);
         player.render(this.screen.getGraphics());
      }
      assertEquals(4, this.endedWith);
      assertEquals("Mephisto: My son Blackheart has sent his demons to take my power.|"
         + "Mephisto: GRESSIL leads them. Ride him down, Johnny!|"
         + "The fire takes Johnny. The Ghost Rider is born.|", shown.toString());
      player.dispose();
   }

   @Test
   public void wrapsADialogToItsWidthAndNamesTheBossForTheMarker() {
      GameContext.setBoss(5);
      assertEquals(3, GameContext.selectedCharacter);
      Layer layer = new Layer();
      layer.setBounds(0, 0, 352, 396);
      layer.parseCommands(new ByteArrayInputStream(new byte[] {0x3D, 1, 86, 0, 0x21, (byte) 120, 0x07, 1, 0x10}));
      assertEquals("Mephisto: BLACKHEART leads them. Ride him down, Johnny!", dialogText());
      int widest = 0;
      for (int i = 0; i < GameContext.textLines.size(); i++) {
         widest = Math.max(widest, GameContext.fonts[2].stringWidth((String) GameContext.textLines.elementAt(i)));
      }
      // The text must wrap into at least four lines that each fit the 114-pixel width, and
      // getTextWidth must report the widest of them.
      assertTrue(widest <= 114 && GameContext.textLines.size() >= 4);
      assertEquals(widest, GameContext.getTextWidth());
      assertEquals(GameContext.textLines.size(), GameContext.visibleItems);
      assertEquals(14, GameContext.lineSpacing);
      assertEquals(2, GameContext.textTop);
      layer.paint(this.screen.getGraphics());
      int dark = 0;
      // Counts pixels whose packed RGB value is below 0x404040 in the band of three 14-pixel lines
      // just above the layer's bottom edge (y 354 to 391), where the drawn text is expected.
      for (int y = 396 - 3 * 14; y < 392; y++) {
         for (int x = 124; x < 228; x++) {
            dark += screenAt(x, y) < 0x404040 ? 1 : 0;
         }
      }
      assertTrue(dark > 100);

      layer.parseCommands(new ByteArrayInputStream(new byte[] {0x3E, 1, 86, 0, 0x21, (byte) 240, 0x20, 50, 0x10}));
      // With this second command the boss marker is not replaced, so the text keeps "#" in front
      // of "leads".
      assertTrue(dialogText().indexOf("# leads") > 0);
   }

   @Test
   public void aGrayedChildLayerIsStillDrawnOntoItsParent() {
      Layer layer = new Layer();
      layer.setBounds(0, 0, 352, 396);
      layer.parseCommands(new ByteArrayInputStream(new byte[] {0x12, 1, 0x13, 20, 20, 0x1E, 0, 0, 0,
         0x14, 1, 0x13, 10, 10, 0x1E, -1, 0, 0, 0x18, 0x07, 1, 0x10, 0x07, 1, 0x10}));
      // prepare runs before paint, so the child layer is first drawn onto its parent.
      layer.prepare();
      layer.paint(this.screen.getGraphics());
      assertEquals(0x555555, screenAt(5, 5));
      assertEquals(0, screenAt(15, 15));
   }

   @Test
   public void aRightAlignedMoveKeepsItsOffsetAndALeftPointingBubbleEndsBesideItsAnchor() {
      Layer layer = new Layer();
      layer.setBounds(0, 0, 352, 396);
      layer.parseCommands(new ByteArrayInputStream(new byte[] {0x13, 20, 20, 0x1E, -1, 0, 0,
         0x1F, (byte) 226, 0, 0x48, 0x07, 1, 0x10}));
      layer.paint(this.screen.getGraphics());
      assertEquals(0xFF0000, screenAt(305, 5));
      assertEquals(0xFFFFFF, screenAt(330, 5));

      Layer bubble = new Layer();
      bubble.setBounds(300, 0, 40, 396);
      bubble.parseCommands(new ByteArrayInputStream(new byte[] {0x3C, 1, 86, 0, 0x40, (byte) 120, 0x07, 1, 0x10}));
      // The bubble's left edge is expected at 300 + 7 - (text width + 6); for a text width of 100
      // that is x 201, with a dark pixel there and white just to its left.
      int left = 300 + 7 - (GameContext.getTextWidth() + 6);
      bubble.paint(this.screen.getGraphics());
      assertTrue(screenAt(left, 3) < 0x404040 && screenAt(left - 1, 3) == 0xFFFFFF);
   }

   @Test
   public void fadesInOverTheFadeTime() {
      ScriptPlayer player = playWhiteSquare();
      int last = -1;
      for (int t = 0; t <= 1000; t += 250) {
         // The first update passes 0 ms, so the first render shows the fade at time 0; each later
         // step adds 250 ms.
         player.update(t == 0 ? 0 : 250);
         player.render(this.screen.getGraphics());
         // Expected alpha is t*256/1000, less 1 at t = 1000: 0, 64, 128, 192, then 255 rather than
         // 256.
         assertEquals(t * 256 / 1000 - t / 1000, ScriptPlayer.fadeAlpha);
         int red = screenAt(16, 16) >> 16;
         // The drawn red channel has to rise at every step and stay within 2 of fadeAlpha.
         assertTrue(red > last && Math.abs(red - ScriptPlayer.fadeAlpha) <= 2);
         last = red;
      }
      assertFalse(ScriptPlayer.waitingForKey);
      // Only a further 40 ms after the full fade does the player start waiting for a key.
      player.update(40);
      assertTrue(ScriptPlayer.waitingForKey);
   }

   @Test
   public void waitsForTheLeftSoftKey() {
      ScriptPlayer player = playWhiteSquare();
      for (int frame = 0; frame < 40; frame++) {
         player.update(100);
      }
      assertTrue(ScriptPlayer.waitingForKey);
      assertEquals(11, this.game.leftSoftKey);
      assertEquals(8, this.game.rightSoftKey);
      // This combination does not end the script, while 0x20000 alone does, and it also clears
      // leftSoftKey to 0.
      this.game.keysPressed = 0x40000 | 0x2000;
      player.update(100);
      assertEquals(0, this.endedWith);
      this.game.keysPressed = 0x20000;
      player.update(100);
      assertEquals(0, this.game.leftSoftKey);
      assertEquals(4, this.endedWith);
   }

   @Test
   public void movingTextureIsMadeForItsKindMovesOnAndIsFreed() {
      this.game.setScrollMode(1, 64);
      int[] texture = this.game.scrollBuffer;
      assertEquals(64 * 64, texture.length);
      boolean clear = false;
      boolean solid = false;
      for (int i = 0; i < texture.length; i++) {
         // The top byte of each texel is its alpha; the texture must hold both nearly clear and
         // nearly opaque texels.
         clear |= texture[i] >>> 24 < 64;
         solid |= texture[i] >>> 24 > 192;
      }
      assertTrue(clear && solid);
      // Index 64 starts the texture's second row; after refreshScroll it is found at index 0 of
      // the same array, so the rows move up by one in place.
      int second = texture[64];
      this.game.refreshScroll();
      assertEquals(second, texture[0]);
      this.game.setScrollMode(0, 64);
      // In mode 0 the texel at index 100 is fully opaque.
      assertEquals(0xFF, this.game.scrollBuffer[100] >>> 24);
      this.game.releaseScroll();
      assertEquals(null, this.game.scrollBuffer);
   }
}
