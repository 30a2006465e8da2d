import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * A joiner whose radio refuses the service search, as a busy stack does. BlueCove's emulator reads
 * its settings once a JVM, so this radio has a test class of its own.
 */
public class LinkSessionBusyRadioTest {
   private volatile LinkSession joiner;

   @Test
   public void aServiceSearchThatCannotStartEndsTheSearch() throws Exception {
      File settings = File.createTempFile("busy", ".properties");
      // bluetooth.sd.trans.max=0 allows no service search, so every search refuses to start.
      Files.write(settings.toPath(), "deviceClass=0x5a020c\nbluetooth.sd.trans.max=0\n".getBytes());
      System.setProperty("bluecove.emulator.properties", settings.getPath());
      EmulatorTestsHelper.startInProcessServer();
      EmulatorTestsHelper.useThreadLocalEmulator();
      LinkSession host = new LinkSession();
      BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
      // The host listens, so the joiner finds a device to search.
      host.startListening();

      EmulatorTestsHelper.runNewEmulatorStack(() -> {
         LinkSession link = joiner = new LinkSession();
         link.startInquiry();
         // The 30 s bound turns a search that never ends into a failure instead of a hang.
         long end = System.currentTimeMillis() + 30000;
         while (link.hasPendingDevices() && System.currentTimeMillis() < end) {
            link.searchNextDevice();
            GameEngine.sleepMillis(20);
         }
      }).join();
      // Code 3 is what a search that could not start leaves behind.
      assertEquals(3, joiner.getErrorCode());
      // The refused search also empties the list of devices still to search.
      assertFalse(joiner.hasPendingDevices());
   }
}
