/*
 * Static helpers for keeping one blob per MIDP record store and for plain text handling.
 * writeStore leaves a store holding one record with the latest bytes, readStore returns a stream
 * over a record of such a store, and clearStore empties it; each opens and closes the store within
 * the call. splitLines and replaceAll split and rewrite text by direct scanning.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveStore {

   static {
      /* Array of the sin values from 0 to 90 degrees */
      int[] sin =
         { 0,
            175,
            349,
            523,
            698,
            872,
            1045,
            1219,
            1392,
            1564,
            1736,
            1908,
            2079,
            2250,
            2419,
            2588,
            2756,
            2924,
            3090,
            3256,
            3420,
            3584,
            3746,
            3907,
            4067,
            4226,
            4384,
            4540,
            4695,
            4848,
            5000,
            5150,
            5299,
            5446,
            5592,
            5736,
            5878,
            6018,
            6157,
            6293,
            6428,
            6561,
            6691,
            6820,
            6947,
            7071,
            7193,
            7314,
            7431,
            7547,
            7660,
            7771,
            7880,
            7986,
            8090,
            8192,
            8290,
            8387,
            8480,
            8572,
            8660,
            8746,
            8829,
            8910,
            8988,
            9063,
            9135,
            9205,
            9272,
            9336,
            9397,
            9455,
            9511,
            9563,
            9613,
            9659,
            9703,
            9744,
            9781,
            9816,
            9848,
            9877,
            9903,
            9925,
            9945,
            9962,
            9976,
            9986,
            9994,
            9998,
            10000 };
   }

   // splits text at '\n' / '\r\n'; byte 172 inside a line becomes '\n'
   public static final String[] splitLines(final byte[] text) {
      // One more entry than '\n' bytes, so text without a newline gives one line and a trailing
      // newline gives an empty last line.
      int count = 1;

      for (int i = 0; i < text.length; i++) {
         if (text[i] == '\n')
            count++;
      }

      final String[] data = new String[count];
      int offset = 0;

      for (int i = 0; i < count; i++, offset++) {
         int index = offset;

         while (index < text.length && text[index] != '\n' && text[index] != '\r') {
            // This writes into the caller's array, so the input is changed.
            if ((text[index] & 0xFF) == 172)
               text[index] = '\n';

            index++;
         }

         // Bytes decode with the platform's default character encoding.
         data[i] = new String(text, offset, index - offset);
         offset += index - offset;

         if (index < text.length && text[index] == '\r')
            offset++;
      }
      return data;
   }

   /**
    * Creates the store if absent; failures are ignored.
    */
   public static void clearStore(final String recordName) {
      try {
         final RecordStore store = RecordStore.openRecordStore(recordName, true);
         final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

         while (enumeration.hasNextElement()) {
            store.deleteRecord(enumeration.nextRecordId());
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Replaces all records with one holding the stream's bytes, then closes the stream. The old
    * records are deleted only once the new one is stored, so a failed add keeps them.
    */
   public static void writeStore(final String recordName, final ByteArrayOutputStream byteStream) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(recordName, true);
         // Lists the old records only, as the enumeration is not kept updated.
         final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

         final byte[] byteArray = byteStream.toByteArray();
         store.addRecord(byteArray, 0, byteArray.length);

         while (enumeration.hasNextElement()) {
            store.deleteRecord(enumeration.nextRecordId());
         }
         store.closeRecordStore();

         byteStream.close();
      } catch (Exception e) {
         e.printStackTrace();
         try {
            // If opening failed, store is null and this close throws, which the empty catch
            // absorbs; byteStream is closed only on success.
            store.closeRecordStore();
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * Opens without creating, so a missing or empty store gives null; the stream covers the first
    * record enumerated, the only one after writeStore.
    */
   public static DataInputStream readStore(final String recordName) {
      try {
         final RecordStore store = RecordStore.openRecordStore(recordName, false);
         final RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

         final ByteArrayInputStream byteStream = new ByteArrayInputStream(enumeration.nextRecord());
         // nextRecord returns a copy of the data, so the stream stays usable after the store
         // closes.
         store.closeRecordStore();
         return new DataInputStream(byteStream);
      } catch (Exception e) {
         return null;
      }
   }

   // replaces every occurrence of search in target
   public static String replaceAll(String target, String search, String replace) {
      // Empty search returns target unchanged, since indexOf("") would match at 0 on every pass.
      if (target.length() == 0) {
         return target;
      }

      final int searchLen = search.length();

      if (searchLen == 0) {
         return target;
      }

      final StringBuffer buf = new StringBuffer();
      int match;

      // Each pass appends the text before the match plus replace, then drops everything through
      // the match: "a-b-c" with "-" to "+" gives "a+b+c".
      while ((match = target.indexOf(search)) != -1) {
         if (match != 0) {
            buf.append(target.substring(0, match) + replace);
         } else {
            buf.append(replace);
         }

         target = target.substring(match + searchLen);
      }

      buf.append(target);
      return buf.toString();
   }

}
