public interface GameTables {
   int[][] frameData = new int[80][];
   int[] signRects = new int[32];
   int[] O_HERO_RIM = new int[8];
   int[] HOME_X = new int[16];
   int[] HOME_W = new int[16];
   int[] HOME_RX = new int[16];
   int[] HOME_RY = new int[16];
   int[] HOME_H = new int[16];
}
