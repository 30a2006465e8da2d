/*
 * Checks that starting the game reaches its first state with the game loop running.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameMidletTest {

   @Test
   public void theHostShowsTheScreenAndStartsTheGameThread() {
      Phone.start();
      Phone.waitFor("the logo screen", () -> GameEngine.state >= 1);
      assertTrue(GameEngine.isRunning);
   }
}
