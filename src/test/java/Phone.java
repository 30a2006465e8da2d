import java.util.Map;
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
   private static Thread gameThread;

   static void start() {
      // The system class loader lets the tests read the same static fields the game runs on.
      // "--rms memory" keeps saves only for this JVM.
      Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
         "--resizableDevice", "240", "320", "GameMidlet"}));
      host.setDaemon(true);
      host.start();
      waitFor("the game's thread", () -> GameEngine.screen != null && GameEngine.isRunning);
      waitFor("the game's screen", () -> display().getCurrent() == GameEngine.screen);
      // The game's thread is found by its stack, as the one running GameEngine.run.
      for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
         for (StackTraceElement frame : thread.getValue()) {
            if (frame.getClassName().equals("GameEngine") && frame.getMethodName().equals("run")) {
               gameThread = thread.getKey();
            }
         }
      }
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess(GameEngine.midlet).getDisplayAccess();
   }

   /** True while the game's loop sleeps between two frames. */
   static boolean betweenFrames() {
      StackTraceElement[] frames = gameThread.getStackTrace();
      // Only a sleep called straight from run counts, not one made inside a frame.
      for (int i = 0; i + 1 < frames.length; i++) {
         if (frames[i].getMethodName().equals("sleepMillis")) {
            return frames[i + 1].getMethodName().equals("run");
         }
      }
      // A finished loop counts as between frames, so waits after a stop still end.
      return !gameThread.isAlive();
   }

   /** Waits for the condition, then for the end of the game's frame. */
   static void waitFor(String what, BooleanSupplier condition) {
      long end = System.currentTimeMillis() + 30000;
      // While gameThread is not yet known, only the condition is checked.
      while (!condition.getAsBoolean() || gameThread != null && !betweenFrames()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + " (state " + GameEngine.state + ", mode "
               + GameEngine.mode + ")");
         }
         GameEngine.sleepMillis(5);
      }
   }

   /** Presses a key through the host's display, which hands it on later, and waits until the game has taken it. */
   static void press(int keyCode) {
      // MIN_VALUE marks the key as not yet taken, since the host delivers it later.
      CardGameScreen.lastKey = Integer.MIN_VALUE;
      display().keyPressed(keyCode);
      waitFor("key " + keyCode + " taken", () -> CardGameScreen.lastKey != Integer.MIN_VALUE && CardGameScreen.pendingKey == -1);
   }

   static void press(int... keyCodes) {
      for (int keyCode : keyCodes) {
         press(keyCode);
      }
   }
}
