/*
 * Drives a hosted match with key presses while a second emulated stack plays the joining phone. A
 * reader thread sorts what arrives into acknowledgements and the game's other messages, and
 * acknowledges each of the latter. The test then checks the start, question, answer, guess and
 * result messages in the order the game sends them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * The game's side of the link protocol: the game hosts over BlueCove's emulated radio, and the
 * test plays the other phone through a LinkSession of its own, acknowledging as the game does.
 */
public class LinkProtocolTest {
   private LinkSession peer;
   private final BlockingQueue<byte[]> fromGame = new LinkedBlockingQueue<>(), acks = new LinkedBlockingQueue<>();

   @Test
   public void theGameSendsItsStartQuestionsAndCardsAndAppliesTheOtherPhonesAnswersAndGuesses() throws Exception {
      // The settings must be set before the in-process server starts, and the default stack id
      // lets threads started later share this thread's emulated radio.
      System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
      EmulatorTestsHelper.startInProcessServer();
      EmulatorTestsHelper.useThreadLocalEmulator();
      BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
      MatchTest.startAtTheMainMenu();
      GameEngine engine = CardGameScreen.engine;
      Phone.press(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
      // linkState must still be 0 here, before the joining stack exists.
      assertEquals(0, GameEngine.linkState);
      // The joiner runs on its own stack and is joined, so it has searched each found device,
      // pausing 20 ms between, and connected to the first service before the reader starts.
      EmulatorTestsHelper.runNewEmulatorStack(() -> {
         peer = new LinkSession();
         peer.startInquiry();
         while (peer.hasPendingDevices()) {
            peer.searchNextDevice();
            GameEngine.sleepMillis(20);
         }
         peer.connect(0);
      }).join();
      Thread reader = new Thread(() -> {
         while (true) {
            if (peer.receive(false)) {
               (peer.receiveBuffer[0] == 6 ? acks : fromGame).add(peer.receiveBuffer.clone());
               if (peer.receiveBuffer[0] != 6) {
                  peer.send(new byte[] {6});
               }
            }
            GameEngine.sleepMillis(5);
         }
      });
      // As a daemon the endless reader cannot keep the JVM alive after the test.
      reader.setDaemon(true);
      reader.start();
      Phone.waitFor("the host's menus", () -> GameEngine.linkState == 5);

      Phone.press(Phone.FIRE, Phone.FIRE);
      byte[] start = expect(5);
      assertEquals(1, start[2]);
      assertEquals(engine.currentTile.id, start[3]);
      Phone.press(Phone.FIRE, Phone.LEFT_SOFT, Phone.FIRE, Phone.FIRE, Phone.FIRE);
      byte[] question = expect(3);
      assertEquals(0, question[1] + question[2]);
      // A late acknowledgement, as the one for the start message, is not acknowledged back.
      Phone.waitFor("the wait for the answer", () -> GameEngine.mode == 11);
      // Clearing acks first means any acknowledgement within the next second could only be a reply
      // to the one sent here.
      acks.clear();
      peer.send(new byte[] {6});
      assertNull(acks.poll(1, TimeUnit.SECONDS));
      // Type 1 with 1 answers the question yes, which the game shows in mode 5 with rivalAnswer
      // set.
      peer.send(new byte[] {1, 1});
      Phone.waitFor("the answer", () -> GameEngine.mode == 5);
      assertTrue(CardGameScreen.rivalAnswer);
      Phone.press(Phone.FIRE, Phone.FIRE);
      // Type 2 carries the guessed position, which must equal the cursor the keys moved.
      assertEquals(engine.cursorIndex, expect(2)[1]);
      Phone.press(Phone.LEFT_SOFT, Phone.RIGHT, Phone.FIRE);
      expect(7);

      // Type 4 is the other phone's guess; naming the user's own card makes the game wait for the
      // user to confirm it.
      peer.send(new byte[] {4, engine.currentTile.id});
      Phone.waitFor("the other phone's guess", () -> GameEngine.mode == 8 && GameEngine.isWaitingConfirm);
      assertEquals(engine.currentTile.id, GameEngine.targetIndex);
      Phone.press(Phone.RIGHT, Phone.FIRE);
      // Confirming with RIGHT then FIRE sends type 1 with 1; type 9 from the peer then ends the
      // round as lost, counting one failure.
      assertEquals(1, expect(1)[1]);
      peer.send(new byte[] {9});
      Phone.waitFor("the round lost", () -> GameEngine.mode == 6);
      assertEquals(1, engine.failCount);
   }

   /**
    * Waits up to ten seconds for the game's next message that is not an acknowledgement; a timeout
    * yields null, so the read of its type byte fails the test.
    */
   private byte[] expect(int type) throws InterruptedException {
      byte[] message = fromGame.poll(10, TimeUnit.SECONDS);
      assertEquals(type, message[0]);
      return message;
   }
}
