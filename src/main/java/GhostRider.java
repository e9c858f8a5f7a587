/*
 * Runs the game as a MIDlet: the first startApp builds a GameContext and shows it, and destroying
 * the app clears that context's running flag.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GhostRider extends MIDlet {
   GameContext context;

   public void startApp() {
      // startApp runs again after a pause, so the existing context is reused instead of rebuilt.
      if (this.context == null) {
         this.context = new GameContext(this);
      }
      Display.getDisplay(this).setCurrent(this.context);
   }

   public void pauseApp() {
   }

   public void destroyApp(boolean unconditional) {
      if (this.context != null) {
         this.context.running = false;
      }
   }

   void exit() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }

   public static Image loadImage(String path) throws IOException {
      return Image.createImage(path);
   }
}
