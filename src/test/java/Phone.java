import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs GameMidlet in MicroEmulator's Headless host inside the test's JVM (one game a
 * JVM, as the game's state is static) and presses the phone's keys.
 */
final class Phone {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_0 = 48;

   static void start() {
      Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
         "--resizableDevice", "240", "320", "GameMidlet"}));
      host.setDaemon(true);
      host.start();
      waitFor("the game's thread", () -> GameEngine.screen != null && GameEngine.isRunning);
      waitFor("the game's screen", () -> display().getCurrent() == GameEngine.screen);
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess(GameEngine.midlet).getDisplayAccess();
   }

   /** Presses a key through the host's display and waits until the game has taken it. */
   static void press(int keyCode) {
      display().keyPressed(keyCode);
      waitFor("key " + keyCode + " taken", () -> CardGameScreen.pendingKey == -1);
   }

   static void waitFor(String what, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 30000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + " (state " + GameEngine.state + ", mode "
               + GameEngine.mode + ")");
         }
         GameEngine.sleepMillis(20);
      }
   }
}
