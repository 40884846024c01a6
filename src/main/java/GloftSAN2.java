/*
 * MIDlet entry: the first startApp builds and initialises the GameCore and passes it to Launcher
 * at 240 by 320; every startApp resumes it; pause and destroy call Gfx.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSAN2 extends MIDlet {
   public static GloftSAN2 instance;
   public static GameCore game;
   
   public GloftSAN2() {
      instance = this;
   }
   
   public final void startApp() {
      if(game == null) {
         game = new GameCore(this, Display.getDisplay(this));
         game.init();
         Launcher.launch(instance, game, 240, 320);
      }
      game.resume();
   }
   
   public final void pauseApp() {
      Gfx.pause();
   }
   
   public final void destroyApp(boolean flag) {
      if(game != null) {
         Gfx.shutdown();
      }
   }
}
