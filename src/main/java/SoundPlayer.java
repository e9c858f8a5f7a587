/*
 * Plays sound effects and music through MIDP Players built from the resource files that SoundTable
 * lists. loadSounds must run first, and before it the play calls do nothing. At most one music
 * track is remembered as playing, in currentTrack, and the two switches block new playback.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer extends SoundTable {
   Player[] sounds;
   Player[] music;
   boolean soundOn = true;
   boolean musicOn = true;
   int currentTrack = -1;

   public void loadSounds() {
      this.sounds = new Player[this.getSoundCount()];
      for (int i = 0; i < this.sounds.length; i++) {
         this.sounds[i] = createPlayer(this.getSoundFile(i));
      }
      this.music = new Player[this.getMusicCount()];
      for (int i = 0; i < this.music.length; i++) {
         this.music[i] = createPlayer(this.getMusicFile(i));
      }
   }

   /**
    * Any failure yields null, which start treats as silent. Paths ending in .mid are played as
    * MIDI and all others as WAV.
    */
   static Player createPlayer(String path) {
      try {
         InputStream in = "".getClass().getResourceAsStream(path);
         Player player = Manager.createPlayer(in, path.endsWith(".mid") ? "audio/midi" : "audio/x-wav");
         player.realize();
         return player;
      } catch (Throwable e) {
         return null;
      }
   }

   static boolean start(Player player, int loops) {
      if (player == null) {
         return false;
      }
      try {
         // Stopping and rewinding first lets a clip that is already playing restart from its
         // beginning.
         player.stop();
         player.setMediaTime(0);
         player.setLoopCount(loops);
         player.start();
         return true;
      } catch (Throwable e) {
         return false;
      }
   }

   static void stop(Player player) {
      try {
         if (player != null) {
            player.stop();
         }
      } catch (Throwable e) {
      }
   }

   public void playSound(int id) {
      if (!this.soundOn || this.sounds == null) {
         return;
      }
      // getSoundId maps the event id to a file index, and a negative result plays nothing.
      int file = this.getSoundId(id);
      if (file >= 0) {
         start(this.sounds[file], 1);
      }
   }

   public void playMusic(int track, int loops) {
      this.stopMusic();
      // currentTrack is set only when start succeeds, so stopMusic stops only a track that
      // actually began.
      if (this.musicOn && this.music != null && track < this.music.length && start(this.music[track], loops)) {
         this.currentTrack = track;
      }
   }

   public void stopMusic() {
      if (this.currentTrack >= 0) {
         stop(this.music[this.currentTrack]);
         this.currentTrack = -1;
      }
   }

   public void stopAll() {
      this.stopMusic();
      for (int i = 0; this.sounds != null && i < this.sounds.length; i++) {
         stop(this.sounds[i]);
      }
   }

   public void setSoundEnabled(boolean on) {
      this.soundOn = on;
   }

   public void setMusicEnabled(boolean on) {
      this.musicOn = on;
      if (!on) {
         this.stopMusic();
      }
   }
}
