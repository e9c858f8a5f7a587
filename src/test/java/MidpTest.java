import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Sets up MicroEmulator's device headless once, as org.microemu.app.Headless does, so that
// MIDP images, graphics and records work in tests; records are kept in memory.
public abstract class MidpTest {
   /**
    * This is static so the device is set up once per run, not once per test class.
    */
   static boolean ready;

   @BeforeClass
   public static void setUpDevice() throws Exception {
      if (ready) {
         return;
      }
      Headless headless = new Headless();
      // The emulator field is private, so it is reached by reflection.
      Field field = Headless.class.getDeclaredField("emulator");
      field.setAccessible(true);
      ((Common) field.get(headless)).initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      ready = true;
   }

   // A first start with no records: the start-up script, then the first language chosen
   static GameContext startGame() throws Exception {
      clearRecords();
      // Both are statics and may still hold another test's values.
      GameContext.musicEnabled = 1;
      GameContext.soundEnabled = 1;
      GameContext game = boot();
      frames(game, 0x1000, 1);
      return game;
   }

   // A start of the game, run through its start-up script (loading pauses cut short)
   static GameContext boot() {
      GameContext game = new GameContext(null);
      for (int i = 0; i < 400 && game.menu.state == 130; i++) {
         // This is zeroed on every frame, since the start-up script may set it again.
         GameContext.loadDelay = 0;
         frames(game, 0, 1);
      }
      return game;
   }

   // Deletes the game's record store, closing it as often as the game opened it
   static void clearRecords() {
      try {
         RecordStore store = RecordStore.openRecordStore("jarbasename-1", true);
         try {
            // This closes until closeRecordStore throws, because a store opened several times
            // stays open until it is closed as often, and an open store cannot be deleted.
            // Failures are ignored, so a missing store does not fail a test.
            while (true) {
               store.closeRecordStore();
            }
         } catch (Exception e) {
         }
         RecordStore.deleteRecordStore("jarbasename-1");
      } catch (Exception e) {
      }
   }

   // Runs frames of the game as its loop does, with the given keys pressed in the first one
   static void frames(GameContext game, int keys, int count) {
      game.keysLatched = keys;
      for (int i = 0; i < count; i++) {
         game.tick(40);
      }
   }
}
