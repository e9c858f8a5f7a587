/**
 * Constant tables of names, numbers and bytes that any implementing class, ScriptPlayer among
 * them, inherits together with ResourceTable's.
 */
public interface GameData extends ResourceTable {
   byte[][] storySteps = new byte[][]{{10, 11, 98}, {14, 1, 15, 6, 98}, {16, 2, 17, 6, 98}, {12, 3, 13, 6, 98}, {18, 4, 19, 6, 98}, {20, 5, 21, 100}};
   String[] bossNames = new String[]{"GRESSIL", "ABIGOR", "WALLOW", "BLACKHEART"};
   int[] bossIndices = new int[]{0, 1, 2, 0, 0, 3};
   String[] uiImageNames = new String[]{"handsonlogo", "marvel", "skl", "chain", "grlogo", "scrlT", "scrlB", "scrlMrk", "arrow", "Ghostrider"};
   String[] fontNames = new String[]{"Treb17", "Treb18B", "Treb13"};
   /**
    * Each row has the layout BitmapFont's constructor reads as pagePalettes: a count of extra
    * pages, then a start colour, end colour and pixel-capture flag for each page.
    */
   int[][] fontPalettes = new int[][]{{2, 5637130, 16776960, 0, 10493984, 16777215, 0}, {1, 0, 10526880, 0}, {2, 5637130, 12632288, 0, 16777215, 0, 1}};
   String[] playerNames = new String[]{"Ray", "Kim", "Lee", "Max", "Tom", "Ned", "Joe", "Ian"};
   int[] highScores = new int[]{20000, 10000, 5000, 2000, 1000, 500, 200, 100};
}
