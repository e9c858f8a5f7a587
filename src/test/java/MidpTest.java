import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Sets up MicroEmulator's device headless once, as org.microemu.app.Headless does, so that
// MIDP images, graphics and records work in tests; records are kept in memory.
public abstract class MidpTest {
   static boolean ready;

   @BeforeClass
   public static void setUpDevice() throws Exception {
      if (ready) {
         return;
      }
      Headless headless = new Headless();
      Field field = Headless.class.getDeclaredField("emulator");
      field.setAccessible(true);
      ((Common) field.get(headless)).initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
            new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      ready = true;
   }

   // Runs frames of the game as its loop does, with the given keys pressed in the first one
   static void frames(GameContext game, int keys, int count) {
      game.keysLatched = keys;
      for (int i = 0; i < count; i++) {
         game.tick(40);
      }
   }
}
