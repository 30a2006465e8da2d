import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.bluetooth.LocalDevice;

import org.junit.After;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Two LinkSessions in one JVM over BlueCove's emulated radio, as two phones use them: the test's
 * thread hosts, a second emulated device joins, then each side sends the other one message.
 */
public class LinkSessionTest {

   private volatile LinkSession joiner;

   @After
   public void stopEmulator() {
      // Stopping the server after each test lets the next one start a fresh emulated radio.
      EmulatorTestsHelper.stopInProcessServer();
   }

   @Test
   public void aJoinerFindsTheHostAndBothSidesSendAndReceive() throws Exception {
      // The game's emulator settings make the devices phones, the only ones LinkSession lists.
      System.setProperty("bluecove.emulator.properties", "stubs/bluecove.emulator.properties");
      EmulatorTestsHelper.startInProcessServer();
      EmulatorTestsHelper.useThreadLocalEmulator();
      LinkSession host = new LinkSession();
      // LinkSession accepts on a thread of its own, which has no stack: it gets the host's.
      BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
      host.startListening();

      // The joiner gets its own emulated device on its own thread.
      Thread joining = EmulatorTestsHelper.runNewEmulatorStack(() -> {
         LinkSession link = joiner = new LinkSession();
         link.startInquiry();
         // -1 means no error; any error ends the search early.
         while (link.hasPendingDevices() && link.getErrorCode() == -1) {
            link.searchNextDevice();
            sleep(20);
         }
         // With no service found the joiner never connects. The host then times out, and the
         // message below reports the joiner's error.
         if (link.serviceCount > 0) {
            link.connect(0);
            link.send("hello host".getBytes());
            link.receive(true);
         }
      });

      // The 30 s bound keeps a host that is never joined from hanging the test.
      long end = System.currentTimeMillis() + 30000;
      while (!host.connected && host.getErrorCode() == -1 && System.currentTimeMillis() < end) {
         sleep(20);
      }
      assertTrue("host not joined: joiner error " + joiner.getErrorCode() + ", services " + joiner.serviceCount,
         host.connected);
      assertTrue("host error " + host.getErrorCode(), host.receive(true));
      // 10 is the length of "hello host"; the buffer may hold more bytes than that.
      assertEquals("hello host", new String(host.receiveBuffer, 0, 10));
      host.send("hello joiner".getBytes());
      // Still -1 means the send reported no error.
      assertEquals("host's send", -1, host.getErrorCode());

      joining.join(10000);
      assertEquals("joiner's error", -1, joiner.getErrorCode());
      assertEquals(1, joiner.serviceCount);
      // On this thread the local device is the host's, so the joiner must have listed it by the
      // host's name.
      assertEquals(LocalDevice.getLocalDevice().getFriendlyName(), joiner.hostNames[0]);
      // 12 is the length of "hello joiner".
      assertEquals("hello joiner", new String(joiner.receiveBuffer, 0, 12));
   }

   private static void sleep(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }
}
