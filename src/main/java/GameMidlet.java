import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start the phone calls: creates the game and shows its screen.
 */
public final class GameMidlet extends MIDlet {
   private GameEngine engine;

   protected void startApp() {
      // A resumed MIDlet gets startApp again; the game starts only once.
      if (engine == null) {
         engine = new GameEngine(this);
         Display.getDisplay(this).setCurrent(GameEngine.screen);
         // The thread starts only after the screen is current.
         engine.startThread();
      }
   }

   // Hidden during a match, the game takes the right soft key's step into its pause menu.
   protected void pauseApp() {
      // In any other state, hiding the game changes nothing.
      if (GameEngine.state == 15) {
         CardGameScreen.pendingKey = 13;
      }
   }

   protected void destroyApp(boolean unconditional) {
   }
}
