/*
 * Plays whole series through key presses alone, from a main menu reached once for the class. Tests
 * run in name order because each returns the game to the main menu for the next, and d_ reads back
 * the save that the unlocks of a_ wrote. playSeries loops over the steps that wait for a key and
 * answers each as a user who knows the secret cards, reading them from the engine.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Matches against the phone, the pause menu and the saved unlocks, played through the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTest {
   static GameEngine engine;

   @BeforeClass
   public static void startAtTheMainMenu() {
      Phone.start();
      Phone.waitFor("the language list", () -> GameEngine.state == 2);
      // Picks the second language, then presses through to the main menu.
      Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.FIRE);
      Phone.waitFor("the main menu", () -> GameEngine.state == 4);
      engine = CardGameScreen.engine;
   }

   /** From the main menu: Play, Versus the phone, Normal or Advanced, and the rounds' entry. */
   static void startSeries(int kind, int roundsEntry) {
      Phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
      // Each entry past the first is one DOWN: kind 1 is Normal and 2 Advanced, and roundsEntry 1,
      // 2 or 3 picks one, three or five rounds.
      for (int i = 1; i < kind; i++) {
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
      for (int i = 1; i < roundsEntry; i++) {
         Phone.press(Phone.DOWN);
      }
      Phone.press(Phone.FIRE);
      // Mode 46 shows the user's secret character, and FIRE leaves it for the match.
      Phone.waitFor("the view of the secret character", () -> GameEngine.state == 15 && GameEngine.mode == 46);
      Phone.press(Phone.FIRE);
   }

   /**
    * A card counts as secret when it is the phone's target, or in hard mode its extra card, unless
    * selectedTile names it while hasSelectedTile is set, so the second guess aims at the other
    * card.
    */
   static boolean isSecret(byte id) {
      return (id == engine.targetTile.id || GameEngine.isHardMode && id == engine.extraTile.id)
         && !(GameEngine.hasSelectedTile && GameEngine.selectedTile == id);
   }

   /** Plays the user's side to the end of the series: always guessing right, always answering true. */
   static void playSeries() {
      // Runs until mode 7 with isRetry, the end of the series, waiting each turn for one of the
      // steps that take a key before acting on it.
      while (!(GameEngine.mode == 7 && GameEngine.isRetry)) {
         Phone.waitFor("a step that takes a key", () -> GameEngine.isAsking && GameEngine.mode == 1
            || GameEngine.isKnockingDown && GameEngine.mode == 1 || GameEngine.mode == 8 && GameEngine.isWaitingConfirm
            || GameEngine.mode == 6 || GameEngine.mode == 9 || GameEngine.mode == 10 || GameEngine.mode == 13
            || GameEngine.mode == 46 || GameEngine.mode == 7 && GameEngine.isRetry);
         if (GameEngine.mode == 1 && GameEngine.isAsking) {
            // These keys open the guess; then the first board position holding a secret card is
            // found and the cursor walked to it.
            Phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
            int position = 0;
            while (!isSecret(engine.tiles[position].id)) {
               position++;
            }
            while (engine.cursorIndex != position) {
               // Rows are 6 wide and the row is matched before the column: from 0 to position 8
               // the row difference 1 gives DOWN, leaving the cursor on 6, then the column
               // difference 2 gives RIGHT twice.
               int row = position / 6 - engine.cursorIndex / 6, column = position % 6 - engine.cursorIndex % 6;
               Phone.press(row > 0 ? Phone.DOWN : row < 0 ? Phone.UP : column > 0 ? Phone.RIGHT : Phone.LEFT);
            }
            // Confirms the guess, which names a secret card, so the phone's answer must be yes.
            Phone.press(Phone.LEFT_SOFT, Phone.RIGHT, Phone.FIRE);
            Phone.waitFor("the answer to the guess", () -> GameEngine.mode == 5);
            assertTrue(CardGameScreen.rivalAnswer);
            Phone.press(Phone.FIRE);
         } else if (GameEngine.mode == 1) {
            // Closes the knock-down step with the same three keys that end a guess.
            Phone.press(Phone.LEFT_SOFT, Phone.RIGHT, Phone.FIRE);
         } else if (GameEngine.mode == 8) {
            answerThePhoneTruthfully();
         } else if (GameEngine.mode != 7) {
            // Every other waiting step goes on with FIRE; mode 7 with isRetry leaves the loop
            // instead.
            Phone.press(Phone.FIRE);
         }
      }
   }

   /** Answers the phone's question or guess, now on screen, with the truth about the user's card(s). */
   static void answerThePhoneTruthfully() {
      // In normal mode partner is the same card, so one expression serves both modes: a pending
      // guess is true when it names either card, a question when either card's pattern has the
      // trait, with targetCol counting from 1.
      Card mine = engine.currentTile, partner = GameEngine.isHardMode ? engine.partnerTile : engine.currentTile;
      boolean truth = GameEngine.isPending ? mine.id == GameEngine.targetIndex || partner.id == GameEngine.targetIndex
         : engine.tiles[mine.id].pattern[GameEngine.targetRow][GameEngine.targetCol - 1]
            || engine.tiles[partner.id].pattern[GameEngine.targetRow][GameEngine.targetCol - 1];
      // RIGHT moves the choice to yes before FIRE confirms; without it FIRE sends no.
      if (truth) {
         Phone.press(Phone.RIGHT);
      }
      Phone.press(Phone.FIRE);
   }

   static void declineToPlayAgain() {
      // LEFT is pressed first only while isSideOpen is set, so that FIRE leads back to the main
      // menu.
      if (GameEngine.isSideOpen) {
         Phone.press(Phone.LEFT);
      }
      Phone.press(Phone.FIRE);
      Phone.waitFor("the main menu", () -> GameEngine.state == 4);
   }

   @Test
   public void a_winningOneThreeAndFiveRoundSeriesOpensTheAdvancedMode() {
      // Entries 1, 2 and 3 start series of one, three and five rounds; winning each sets unlock
      // flag 0, 1 and 2, and only the third raises allUnlocked.
      byte[] roundsEntries = {1, 2, 3};
      for (int series = 0; series < 3; series++) {
         startSeries(1, roundsEntries[series]);
         playSeries();
         assertEquals(engine.selectedValue, engine.hitCount);
         assertTrue(GameEngine.unlockFlags[series]);
         if (series < 2) {
            assertFalse(GameEngine.allUnlocked);
            declineToPlayAgain();
         }
      }
      assertTrue(GameEngine.allUnlocked);
      declineToPlayAgain();
   }

   @Test
   public void b_anAdvancedMatchIsWonByGuessingBothSecretCharacters() {
      startSeries(2, 1);
      // The advanced round needs both secret cards guessed, yet it counts as a single hit.
      assertTrue(GameEngine.isHardMode);
      assertEquals(10, GameEngine.screen.menuTable.length);
      playSeries();
      assertEquals(1, engine.hitCount);
      declineToPlayAgain();
   }

   @Test
   public void c_thePauseMenuContinuesSwitchesSoundShowsHelpAndQuits() {
      startSeries(1, 1);
      // Pausing through the host runs pauseApp, which during a match queues the key that opens the
      // pause menu, state 16.
      MIDletBridge.getMIDletAccess(GameEngine.midlet).pauseApp();
      Phone.waitFor("the pause menu", () -> GameEngine.state == 16);
      Phone.press(Phone.FIRE);
      assertEquals(15, GameEngine.state);
      // These keys switch the sound off, leaving musicState 0; the next ones open help, state 10,
      // whose right soft key returns to the pause menu, and then quit to the main menu.
      Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE);
      assertEquals(16, GameEngine.state);
      assertEquals(0, GameEngine.musicState);
      Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
      assertEquals(10, GameEngine.state);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(16, GameEngine.state);
      Phone.press(Phone.DOWN, Phone.FIRE);
      Phone.waitFor("the main menu", () -> GameEngine.state == 4);
   }

   @Test
   public void d_aRestartReadsTheSavedLanguageAndUnlocks() {
      // Clearing the unlocks and the language first means the values checked can only come from
      // the save written by the earlier tests.
      GameEngine.unlockFlags = null;
      GameEngine.language = -1;
      engine.loadSaveData();
      assertTrue(GameEngine.hasSave);
      assertEquals(1, GameEngine.language);
      assertTrue(GameEngine.allUnlocked);
   }
}
