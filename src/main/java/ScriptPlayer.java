/*
 * Plays a cut-scene script. loadCut reads a cut's bytes into memory and runs its header opcodes,
 * readNext loads the listed images one call at a time, and update and render are then called each
 * frame. update interprets opcodes from the same stream until one ends the frame, such as a timed
 * fade, a key wait or a scene change, then prepares every sprite, and render clears the area and
 * paints the sprites. Sprites, images and fade and wait state are static, so every instance shares
 * them.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScriptPlayer implements ResourceTable, GameData {
   public static GameContext app;
   static int currentCut;
   static int phase;
   int readCount;
   static Layer[] sprites;
   static int spriteCount;
   /**
    * Area the sprites are laid out in; the defaults equal what opcode 3 computes for a 328×372
    * area.
    */
   int offsetX = 12;
   int scaledWidth = 328;
   int offsetY = 12;
   int scaledHeight = 372;
   /**
    * Fade length and time remaining in milliseconds, and the resulting alpha from 0 to 255.
    */
   static int fadeTotal;
   static int fadeRemaining;
   static int fadeAlpha;
   /**
    * Set by the fade opcode so that every sprite is ticked once, on the first update after the
    * fade ends.
    */
   static boolean pendingTick;
   static boolean waitingForKey;
   static int lastUpdateMs;
   static int lastDrawMs;
   static int clearColor;
   ByteArrayInputStream scriptStream;
   static Image[] cachedImages;

   public ScriptPlayer(GameContext context) {
      app = context;
      phase = 0;
      // 29 slots: indices 0 to 27 follow imageNames, and 28 holds the character-dependent image.
      cachedImages = new Image[29];
      clearColor = 0;
   }

   /**
    * Stops all sound, resets and drops every sprite and image, then drops the stream and the image
    * array.
    */
   public void dispose() {
      GameContext.sound.stopAll();
      this.unloadAll();
      this.scriptStream = null;
      cachedImages = null;
   }

   public int loadCut(int cut) {
      currentCut = cut;
      // Cut 10 loads /cut1.dat, cut 11 loads /cut2.dat, and so on.
      String path = "/cut" + (cut - 10 + 1) + ".dat";
      InputStream in = Runtime.getRuntime().getClass().getResourceAsStream(path);
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();

      byte[] data = null;
      try {
         int value;
         while ((value = in.read()) != -1) {
            buffer.write(value);
         }
         in.close();
         data = buffer.toByteArray();
         buffer.close();
      } catch (Exception e) {
      }

      this.scriptStream = new ByteArrayInputStream(data);
      data = null;
      // Skips two header bytes before the opcodes.
      this.scriptStream.read();
      this.scriptStream.read();

      while (true) {
         switch (this.scriptStream.read()) {
            case 3:
               // Opcode 3 gives half the width and height, and the area is centred in 352×396.
               // Example: bytes 164 and 186 give 328×372 at offsets (352−328)>>1 = 12 and
               // (396−372)>>1 = 12.
               this.scaledWidth = this.scriptStream.read() << 1;
               this.scaledHeight = this.scriptStream.read() << 1;
               this.offsetX = 352 - this.scaledWidth >> 1;
               this.offsetY = 396 - this.scaledHeight >> 1;
               break;
            case 5:
               // Opcode 5 ends the header with the number of images, and the stream is left at the
               // first image index for readNext.
               int imageTotal = this.scriptStream.read();
               this.readCount = 0;
               return imageTotal;
         }
      }
   }

   /**
    * Loads the image whose index is next in the stream and returns how many have been read since
    * loadCut, for comparison with its return value.
    */
   public int readNext() {
      loadImage(this.scriptStream.read());
      return ++this.readCount;
   }

   static void loadImage(int imageIndex) {
      String path;
      // Index 28 stands for imageNames[11 + selectedCharacter]; a failed load leaves the slot
      // null.
      if (imageIndex == 28) {
         path = "/" + imageNames[11 + GameContext.selectedCharacter] + ".png";
      } else {
         path = "/" + imageNames[imageIndex] + ".png";
      }

      try {
         cachedImages[imageIndex] = GhostRider.loadImage(path);
      } catch (Exception e) {
         cachedImages[imageIndex] = null;
      }
   }

   public void reset() {
      app.setSoftKeys(0, 8);
      fadeAlpha = 0;
      fadeRemaining = 0;
      fadeTotal = 0;
      pendingTick = false;
      waitingForKey = false;
   }

   /**
    * Script sprite ids are 1-based; 0, negative ids and ids above spriteCount give null, and an
    * empty slot gets a new Layer the first time it is used.
    */
   static Layer getSprite(int spriteId) {
      if (spriteId <= 0) {
         return null;
      } else if (spriteId > spriteCount) {
         return null;
      } else {
         if (sprites[spriteId - 1] == null) {
            sprites[spriteId - 1] = new Layer();
         }
         return sprites[spriteId - 1];
      }
   }

   void unloadAll() {
      for (int i = 0; i < spriteCount; i++) {
         if (sprites[i] != null) {
            sprites[i].reset(true);
            sprites[i] = null;
         }
      }

      for (int i = 0; i < cachedImages.length; i++) {
         cachedImages[i] = null;
      }
      System.gc();
   }

   public void update(int elapsed) {
      boolean done = false;
      long startTime = System.currentTimeMillis();
      // While waiting, only a key in the mask releases the script; any other frame reads no
      // opcodes.
      if (waitingForKey) {
         if ((app.keysPressed & 0x21020) != 0) {
            app.setSoftKeys(0, 8);
            waitingForKey = false;
         } else {
            done = true;
         }
      }

      if (fadeRemaining > 0) {
         fadeRemaining -= elapsed;
         if (fadeRemaining < 0) {
            fadeRemaining = 0;
         }

         // Alpha is the elapsed share of the fade scaled to 256 and capped at 255. Example: a 500
         // ms fade after 200 ms gives (200 << 8) / 500 = 102. A 0 ms fade never enters this
         // branch, so fadeTotal is never 0 here.
         fadeAlpha = (fadeTotal - fadeRemaining << 8) / fadeTotal;
         if (fadeAlpha > 255) {
            fadeAlpha = 255;
         }

         done = true;
      }

      // Runs only on a frame with no wait and no fade in progress, so the tick comes after the
      // fade has finished.
      if (pendingTick && !done) {
         for (int i = 0; i < spriteCount; i++) {
            if (sprites[i] != null) {
               sprites[i].tick();
            }
         }
         pendingTick = false;
      }

      // Reads opcodes, each followed by its own operand bytes, until one ends this frame's
      // reading.
      while (!done) {
         int index;
         switch (this.scriptStream.read()) {
            case 1:
            case 5:
               done = true;
               break;
            case 2:
               GameContext.sound.stopMusic();
               app.gotoScene(4);
               done = true;
               break;
            case 4:
               // Allocates an empty sprite table of the given size; getSprite creates the Layers
               // on demand.
               spriteCount = this.scriptStream.read();
               sprites = new Layer[spriteCount];
               break;
            case 6:
               int count = this.scriptStream.read();

               for (int i = 0; i < count; i++) {
                  index = this.scriptStream.read();
                  cachedImages[index] = null;
               }

               System.gc();
               break;
            case 8:
               index = this.scriptStream.read();
               int mode = this.scriptStream.read();
               Layer layer = getSprite(index);
               if (layer != null) {
                  layer.setMode(mode);
               }
               break;
            case 10:
               // The operand is in tenths of a second: 5 gives a 500 ms fade.
               fadeTotal = fadeRemaining = this.scriptStream.read() * 100;
               fadeAlpha = 0;
               pendingTick = true;
               done = true;
               break;
            case 11:
               app.setSoftKeys(11, 8);
               waitingForKey = true;
               done = true;
               break;
            case 15:
               Layer target = getSprite(this.scriptStream.read());
               target.setBounds(this.offsetX, this.offsetY, this.scaledWidth, this.scaledHeight);
               // The Layer reads its own commands from the shared stream, so the script carries on
               // wherever parseCommands stops.
               target.parseCommands(this.scriptStream);
               break;
            case 17:
               Layer removed = getSprite(this.scriptStream.read());
               if (removed != null) {
                  // The Layer stays in its slot after reset, so getSprite returns the same object
                  // for this id later.
                  removed.reset(true);
                  removed = null;
               }
               break;
            case 90:
               int effectId = this.scriptStream.read();
               GameContext.sound.playSound(effectId);
               break;
            case 91:
               GameContext.sound.stopAll();
               break;
            case 92:
               int trackId = this.scriptStream.read();
               GameContext.sound.stopMusic();
               GameContext.sound.playMusic(trackId, -1);
               break;
            case 93:
               // Also in tenths of a second; vibration is skipped when vibrationLevel is 0 or
               // below.
               int duration = this.scriptStream.read() * 100;
               if (GameContext.vibrationLevel > 0) {
                  app.display.vibrate(duration);
               }
         }
      }

      // Every live sprite is prepared after the opcodes, including on frames that only waited or
      // faded.
      for (int i = 0; i < spriteCount; i++) {
         if (sprites[i] != null) {
            sprites[i].prepare();
         }
      }

      lastUpdateMs = (int)(System.currentTimeMillis() - startTime);
   }

   public void render(Graphics g) {
      long startTime = System.currentTimeMillis();
      g.setColor(clearColor);
      // Resets the clip to the full 352×416 area before clearing.
      g.setClip(0, 0, 352, 416);
      g.fillRect(0, 0, 352, 416);

      // Sprites paint in slot order, so higher ids draw over lower ones.
      for (int i = 0; i < spriteCount; i++) {
         if (sprites[i] != null) {
            sprites[i].paint(g);
         }
      }
      lastDrawMs = (int)(System.currentTimeMillis() - startTime);
   }
}
