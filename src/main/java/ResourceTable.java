/**
 * Constant image names and byte arrays; ScriptPlayer.loadImage builds each path as "/" +
 * imageNames[i] + ".png", and subScripts holds the two byte arrays in order.
 */
public interface ResourceTable {
   String[] imageNames = new String[]{"sunrise", "torso", "handle", "hand_h", "hand_p", "rbike", "crouching", "bike", "bike_full", "blaze", "skull", "gressel", "abigor", "wallow", "blackheart", "mephisto", "roxanne", "mhand_l", "mhand_r", "ghost_torso", "hellcycle", "shotgun", "gun_barrels", "skyline", "hellcycle_crash", "shoulder", "rox_torso", "chain"};
   byte[] primaryBytes = new byte[]{30, 0, 0, 0, 45, 1, 50, -45, 49, 42, 51, 117, 11, 9, 44, 7, 45, 1, 16};
   byte[] secondaryBytes = new byte[]{46, -1, -1, -1, 42, 1, 0, 0, 0, 16};
   byte[][] subScripts = new byte[][]{primaryBytes, secondaryBytes};
}
