/**
 * Maps sound and music indices to resource paths through static tables; the getters index them
 * directly, so an index out of range throws ArrayIndexOutOfBoundsException.
 */
class SoundTable {
   public static final String[] musicFiles = new String[]{"/ghost.mid"};
   public static final String[] soundFiles = new String[]{"/butr.wav", "/chain.wav", "/fire.wav", "/impact.wav", "/wind.wav", "/water.wav", "/pickup.wav", "/eng1.mid", "/eng2.mid", "/eng3.mid", "/eng4.mid", "/eng5.mid", "/shot.mid", "/dshot.mid", "/crash.mid"};
   /**
    * 17 entries against 15 sound files; entries 15 and 16 are -1.
    */
   public static final int[] soundIds = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, -1, -1};

   public String getSoundFile(int index) {
      return soundFiles[index];
   }

   public int getSoundId(int index) {
      return soundIds[index];
   }

   public int getSoundCount() {
      return soundFiles.length;
   }

   public int getMusicCount() {
      return musicFiles.length;
   }

   public String getMusicFile(int index) {
      return musicFiles[index];
   }
}
