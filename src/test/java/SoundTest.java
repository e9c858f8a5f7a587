/*
 * Checks that only the Player for a played sound starts, and only while sound is on, and that
 * turning music off stops the current track and blocks later starts; each Player is a dynamic
 * proxy that logs its name when started.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
   /**
    * Holds the names of the proxies whose start ran, in call order; JUnit makes a new instance per
    * test, so each test begins with it empty.
    */
   StringBuffer started = new StringBuffer();

   Player player(final String name) {
      return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, new InvocationHandler() {
         public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getName().equals("start")) {
               started.append(name);
            }
            // Calls returning long need a non-null Long, because a proxy that returns null for a
            // primitive return type throws; void and object calls get null.
            return method.getReturnType() == long.class ? new Long(0) : null;
         }
      });
   }

   @Test
   public void playSoundStartsTheMappedFilesPlayerOnlyWhenSoundIsOn() {
      SoundPlayer sound = new SoundPlayer();
      sound.sounds = new Player[sound.getSoundCount()];
      sound.sounds[2] = player("fire");
      sound.sounds[14] = player("crash");
      sound.playSound(2);
      sound.playSound(16);
      sound.setSoundEnabled(false);
      sound.playSound(14);
      assertEquals("fire", started.toString());
      assertEquals(-1, sound.getSoundId(16));
   }

   @Test
   public void musicOffStopsWhatPlays() {
      SoundPlayer sound = new SoundPlayer();
      sound.music = new Player[] {player("ghost")};
      sound.playMusic(0, -1);
      assertEquals(0, sound.currentTrack);
      sound.setMusicEnabled(false);
      assertEquals(-1, sound.currentTrack);
      // Music is now off, so this call adds no second name to the buffer.
      sound.playMusic(0, -1);
      assertEquals("ghost", started.toString());
   }
}
