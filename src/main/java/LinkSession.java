/*
 * Runs one Bluetooth L2CAP link through JSR-82 in either role. As server, startListening makes the
 * device discoverable and starts run on a new thread, which registers the service URL and blocks
 * in acceptAndOpen until a client joins. As client, startInquiry gathers phone-class devices
 * through deviceDiscovered, then repeated searchNextDevice calls query each one for the service
 * UUID, servicesDiscovered records matches, and connect opens a chosen record's URL. Both roles
 * then exchange packets with send and receive, and failures are kept as numeric codes read back
 * through getErrorCode.
 */
import java.io.IOException;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

public final class LinkSession implements Runnable, DiscoveryListener
{

   private String serviceUuid,
      serverName, serverUrl;

   private LocalDevice localDevice;
   private L2CAPConnectionNotifier notifier;
   private L2CAPConnection connection;

   /**
    * Codes set here: 0 no local device, 1 listen, 2 inquiry, 3 service search, 4 connect, 5
    * accept, 6 send, 7 receive; reported only while failed is true.
    */
   private int errorCode;

   /**
    * inquiring and searching track the discovery agent's running inquiry and service search;
    * hasPendingDevices reads them.
    */
   private boolean inquiring,
      searching,
      failed;

   /**
    * Tables of 32 entries: devices from the inquiry, and per found host its service records and
    * name, indexed by serviceCount, which connect's index refers to.
    */
   private RemoteDevice[] devices;
   private ServiceRecord[][] serviceRecords;
   private String[] deviceNames;
   public String[] hostNames;

   public int deviceCount,
      serviceCount;
   /**
    * searchIndex is the next device to query; searchTransactionId is -1 when no service search
    * runs, and callbacks with another id are ignored.
    */
   private int searchIndex;
   private int searchTransactionId;
   /**
    * Set once a client is accepted in the server role, or once a service search found a host in
    * the client role.
    */
   public boolean connected;
   /**
    * Sized to the 512-byte TransmitMTU requested in serverUrl.
    */
   public byte[] receiveBuffer;

   public LinkSession() {
      try {
         devices = new RemoteDevice[32];
         deviceNames = new String[32];
         serviceRecords = new ServiceRecord[32][];
         hostNames = new String[32];

         receiveBuffer = new byte[512];

         serviceUuid = "c55324fa3a444562be3ab33bc0364b7d";
         serverName = "QUIENESQUIEN";

         // Server URL on localhost with the service UUID; authentication, authorization and
         // encryption are all off.
         serverUrl = "btl2cap://localhost:" + serviceUuid + ";authenticate=false" + ";authorize=false" + ";encrypt=false" + ";name="
            + serverName + ";TransmitMTU=512";

         inquiring = false;
         failed = false;
         searching = false;
         searchTransactionId = -1;
         errorCode = -1;

         // getLocalDevice throws BluetoothStateException when Bluetooth is unavailable, which
         // becomes error 0.
         localDevice = LocalDevice.getLocalDevice();
         localDevice.getDeviceClass();

         // Resets counts and hides the device, so each session starts undiscoverable.
         disconnect();
      } catch (BluetoothStateException e) {
         setError(0);
      }
   }

   public final void send(byte[] bytes) {
      try {
         connection.send(bytes);
      } catch (Exception e) {
         setError(6);
      }
   }
   
   /**
    * With syncWait false, returns at once whether a packet was read; with syncWait true, polls
    * ready every 10 ms for up to 5000 ms and counts a timeout as error 7. A packet lands in
    * receiveBuffer; with no connection the result is false and no error is set.
    */
   public final boolean receive(boolean syncWait) {
      if (connection == null)
         return false;
      try {
         boolean result = connection.ready();
         
         // wait up to 5 seconds for data
         long time = System.currentTimeMillis();
         while (!result && syncWait) {
        	sleep(10); 
            result = connection.ready();
            if (System.currentTimeMillis() - time >= 5000 && result == false)
            	break;
         }

         if (result) {
            connection.receive(receiveBuffer);
            return result;
         } else {
            // Throwing sends the timeout through the catch so it is recorded like any other
            // receive error.
            if(syncWait) throw new IOException();
            else return false;
         }
         
      } catch (Exception e) {
         setError(7);
         return false;
      }
   }


   /**
    * disconnect first closes any old notifier, so run opens a new one.
    */
   public final void startListening() {
      try {
         failed = false;
         disconnect();

         localDevice.setDiscoverable(DiscoveryAgent.GIAC);
         Thread thread = new Thread(this);
         thread.start();
      } catch (Exception e) {
         setError(1);
      }
   }

   /**
    * True while an inquiry or search runs or a found device is still unqueried; callers loop on it
    * with searchNextDevice.
    */
   public final boolean hasPendingDevices() {
      return inquiring || searching || searchIndex < deviceCount;
   }


   /**
    * index selects a row of serviceRecords, matching hostNames; the first record's URL is opened
    * without requiring authentication or encryption.
    */
   public final void connect(int index) {
      try {
         cancelDiscovery();
         connection = (L2CAPConnection) Connector.open(serviceRecords[index][0].getConnectionURL(0, false));
      } catch (Exception e) {
         setError(4);
      }
   }
  

   /**
    * Clears previous results and starts a general inquiry, hiding this device while it looks for
    * others.
    */
   public final void startInquiry() {
      try {
         disconnect();
         deviceCount = 0;
         serviceCount = 0;
         searchIndex = 0;
         failed = false;

         inquiring = true;
         localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
         localDevice.getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this);
      } catch (Exception e) {
         setError(2);
      }
   }

   /**
    * Starts at most one service search at a time, and none while the inquiry runs and the device
    * list is still growing.
    */
   public final void searchNextDevice() {
      if (inquiring) return;
      
      if (searchIndex < deviceCount && !searching) {
         searchServices(searchIndex);
      }
   }

   private synchronized void searchServices(int i) {
      try {
         searching = true;
         // searchIndex advances before the search starts, so hasPendingDevices already counts this
         // device as handled.
         searchIndex = i + 1;

         final UUID[] searchUuidSet = new UUID[1];
         searchUuidSet[0] = new UUID(serviceUuid, false);
         searchTransactionId = localDevice.getDiscoveryAgent().searchServices(null, searchUuidSet, devices[i], this);
      } catch (Exception e) {
         searching = false;
         setError(3);
      }
   }

   // error handler

   public final int getErrorCode() {
      // -1 means no failure is pending.
      return (failed ? errorCode : -1);
   }

   private void setError(final int errorCode) {
      this.failed = true;
      this.errorCode = errorCode;
      System.out.println("ERROR CODE: " + errorCode);
   }

   /**
    * Closes both connection ends and cancels discovery; errors here are printed, not recorded, so
    * getErrorCode is unaffected.
    */
   public final void disconnect() {
      try {
         if (connection != null) {
            connection.close();
            connection = null;
         }
         if (notifier != null) {
            notifier.close();
            notifier = null;
         }

         localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
         deviceCount = serviceCount = 0;
         connected = false;

         cancelDiscovery();
         final int transactionId = searchTransactionId;
         if (searchTransactionId != -1) {
            searchTransactionId = -1;
            localDevice.getDiscoveryAgent().cancelServiceSearch(transactionId);
         }
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Acts only while an inquiry runs, and then also drops any service search in progress.
    */
   public final void cancelDiscovery() {
      if (inquiring) {
         inquiring = false;
         connected = false;
         localDevice.getDiscoveryAgent().cancelInquiry(this);
         final int transactionId = searchTransactionId;
         if (searchTransactionId != -1) {
            searchTransactionId = -1;
            localDevice.getDiscoveryAgent().cancelServiceSearch(transactionId);
         }
      }
   }
   
   /**
    * false lets the stack answer from a cached name rather than asking the remote device; on
    * failure "UNKNOWN" is used.
    */
   private static String getDeviceName(RemoteDevice device) {
      try {
         return device.getFriendlyName(false);
      } catch (Exception ex) {
         return "UNKNOWN";
      }
   }

   public final void deviceDiscovered(RemoteDevice remDev, DeviceClass devClass) {
     
      // 512 = phone major device class
      if (devClass.getMajorDeviceClass() == 512) {
    	System.out.println("[client] RemoteDevice founded: " + getDeviceName(remDev));
        devices[deviceCount] = remDev;
        deviceNames[deviceCount] = getDeviceName(remDev);
        deviceCount++;
      }
   }


   /**
    * Only the first record's host is named; all records are kept, and connect uses the first.
    */
   public final synchronized void servicesDiscovered(int transID, ServiceRecord[] serviceRecords) {
    if (searchTransactionId == transID) {
          hostNames[serviceCount] = getDeviceName(serviceRecords[0].getHostDevice());
          this.serviceRecords[serviceCount] = serviceRecords;
          this.serviceCount++;
       }
   }

   /**
    * A matching id marks connected when any host has been found; a stale id clears the pending
    * error instead. Either way searching ends so searchNextDevice can move on.
    */
   public final synchronized void serviceSearchCompleted(int transID, int respCode) {
      if (searchTransactionId == transID) {
         if (serviceCount > 0) {
            connected = true;
         }
      } else {
         errorCode = -1;
         failed = false;
      }
      searching = false;
   }

   /**
    * Lets searchNextDevice begin querying the collected devices.
    */
   public final void inquiryCompleted(int discType) {
      inquiring = false;
      System.out.println("[client] Inquiry Completed");
   }
   
   private static void sleep(final int millis) {
	      try {
	         Thread.sleep(millis);
	      } catch (Exception e) {
	      }
	   }

   /**
    * Listener thread body: blocks in acceptAndOpen until a client connects; any failure becomes
    * error 5.
    */
   public final void run() {
      try {
         if (notifier == null) {
            notifier = (L2CAPConnectionNotifier) Connector.open(serverUrl);
         }
         connection = notifier.acceptAndOpen();

         if (connection != null) {
            connected = true;
            // Hides the device once a client has joined.
            localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
         } else {
            setError(5);
         }
      } catch (Exception e) {
         setError(5);
      }
   }
}
