/*
 * Keeps a table of JSR-135 players built from in-memory audio and plays one at a time. load
 * returns the number that play, stop and isPlaying take as a handle; play stops the current sound
 * through stop before starting another, and currentIndex records which one runs, or -1.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer {

   /**
    * playerTypes[n] holds the type given to load for handle n; play and stop act only on types 0
    * to 2.
    */
   private byte[] playerTypes;
   private Player players[];
   /**
    * Also the last handle given out; slots fill from 1, as the count rises before use.
    */
   private int playerCount;
   
   public int currentIndex;

   public SoundPlayer() {
      currentIndex = -1;
      players = new Player[16];
      playerTypes = new byte[16];
      playerCount = 0;
   }

   // creates a player; type 0 = MIDI, 1 = AMR, 2 = MP3

   public final int load(byte[] data, int type) {
      // A type outside 0 to 2 creates no player yet still uses up a handle.
      ByteArrayInputStream byteStream = new ByteArrayInputStream(data);

      try {
         playerCount++;
         Player player;
         switch (type) {
         case 0:
            player = Manager.createPlayer(byteStream, "audio/midi");
            this.players[playerCount] = player;
            this.playerTypes[playerCount] = 0;
            break;
         case 1:
            player = Manager.createPlayer(byteStream, "audio/amr");
            this.players[playerCount] = player;
            this.playerTypes[playerCount] = 1;
            break;
         case 2:
            player = Manager.createPlayer(byteStream, "audio/mp3");
            this.players[playerCount] = player;
            this.playerTypes[playerCount] = 2;
            break;
         default:
            break;
         }
         return playerCount;
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * Handles above playerCount are ignored and start failures are silent; start on a player not
    * yet realized realizes and prefetches it first.
    */
   public final void play(int index) {
      if(index <= playerCount) {
         stop(currentIndex);
         try {
            switch (playerTypes[index]) {
            case 0:
            case 1:
            case 2:
               this.players[index].start();
               this.currentIndex = index;
               break;
            default:
               break;
            }
         } catch (Exception e) {
         }
      }
   }

   public final void stop(int index) {
      // Does nothing when no sound is current; Player.stop pauses at the current media time.
      if(index <= playerCount && currentIndex != -1) {
         try {
            switch (playerTypes[index]) {
            case 0:
            case 1:
            case 2:
               this.players[index].stop();
               this.currentIndex = -1;
               break;
            default:
               break;
            }
         } catch (Exception e) {
         }
      }
   }

   /**
    * A missing player or out-of-range handle gives false instead of an exception.
    */
   public final boolean isPlaying(int index) {
      try {
         return this.players[index].getState() == Player.STARTED;
      } catch (Exception e) {
         return false;
      }
   }

}
