/*
 * Calls the engine's rule methods directly after the game loop is stopped, so no frame alters the
 * static state between steps. Each test sets static fields of GameEngine and CardGameScreen by
 * hand, calls one rule and reads the result back: answering questions and guesses, choosing the
 * phone's question, catching lies, knocking cards down, exclusive groups and ending a series. The
 * board, the user's answer and the pending guess are reset before each test; other static fields
 * carry over from test to test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules a match against the phone rests on, on a board dealt by the game's own loaders with
 * the game's loop stopped. Characters by id: 0 Anita, 5 Daniel, 20 Sophie; row 3 column 2 of the
 * answers is red hair, which Frank, Max, Sophie and Theo have.
 */
public class MatchRulesTest {
   static final int ANITA = 0, DANIEL = 5, SOPHIE = 20;
   static GameEngine engine;

   @BeforeClass
   public static void stopTheLoopAtTheFirstMenu() {
      Phone.start();
      Phone.waitFor("the first menu", () -> GameEngine.state == 2);
      // Clearing isRunning ends the loop; a condition already true still makes waitFor hold until
      // the game thread is between frames or has ended.
      GameEngine.isRunning = false;
      Phone.waitFor("the loop's end", () -> true);
      engine = CardGameScreen.engine;
   }

   @Before
   public void dealANormalBoard() {
      deal(false);
   }

   /**
    * Reloads the board and clears the user's answer and the pending guess, so each test starts
    * without them.
    */
   static void deal(boolean hard) {
      GameEngine.isHardMode = hard;
      GameEngine.screen.loadAssets(new byte[] {90, 92, 89, 88});
      CardGameScreen.playerAnswer = false;
      GameEngine.isPending = false;
   }

   /**
    * Searches linearly; an id not in the array fails the test with that id.
    */
   static Card card(Card[] cards, int id) {
      for (Card card : cards) {
         if (card.id == id) {
            return card;
         }
      }
      throw new AssertionError(id);
   }

   /**
    * targetCol counts from 1, so column 3 here reads pattern column 2, the red-hair column; the
    * other tests index pattern with targetCol - 1 for this reason.
    */
   static void askRedHair() {
      GameEngine.targetRow = 3;
      GameEngine.targetCol = 3;
   }

   /**
    * Knocks every target down first, then stands only the given ids, indexing targets directly by
    * id.
    */
   static void standOnly(int... ids) {
      for (Card target : engine.targets) {
         target.selected = false;
      }
      for (int id : ids) {
         engine.targets[id].selected = true;
      }
   }

   @Test
   public void answersToYourQuestionsAndGuessesComeFromThePhonesSecretCharacters() {
      GameEngine.rowCursor = 3;
      GameEngine.colCursor = 2;
      GameEngine.isGuessing = false;
      engine.targetTile = card(engine.targets, SOPHIE);
      engine.handleQuestion();
      assertEquals(5, GameEngine.mode);
      assertTrue(CardGameScreen.rivalAnswer);
      engine.targetTile = card(engine.targets, ANITA);
      engine.handleQuestion();
      assertFalse(CardGameScreen.rivalAnswer);

      // In guess mode the answer compares the card under cursorIndex with the phone's secret card;
      // here both are the card at position 7, so the answer is yes.
      GameEngine.isGuessing = true;
      engine.cursorIndex = 7;
      engine.targetTile = card(engine.targets, engine.tiles[7].id);
      engine.handleQuestion();
      assertTrue(CardGameScreen.rivalAnswer);

      // In hard mode the phone has two secret cards, targetTile and extraTile, and a question is
      // answered yes when either has the trait: Anita has no red hair, Sophie has, so yes.
      deal(true);
      GameEngine.isGuessing = false;
      engine.targetTile = card(engine.targets, ANITA);
      engine.extraTile = card(engine.targets, SOPHIE);
      engine.handleQuestion();
      assertTrue(CardGameScreen.rivalAnswer);
   }

   @Test
   public void thePhoneAsksQuestionsThatSplitItsStandingCardsAndGuessesWhenFewStand() {
      // With Anita and Sophie standing, red hair splits them; the question at row 0, pattern
      // column 0, gets the same answer from both, so it is useless.
      standOnly(ANITA, SOPHIE);
      askRedHair();
      assertFalse(engine.isQuestionUseless());
      GameEngine.targetRow = 0;
      GameEngine.targetCol = 1;
      assertTrue(engine.isQuestionUseless());
      // With two standing the phone asks rather than guesses: isPending stays false and the chosen
      // question must separate the two.
      engine.pickQuestion();
      assertFalse(GameEngine.isPending);
      assertNotEquals(engine.targets[ANITA].pattern[GameEngine.targetRow][GameEngine.targetCol - 1],
         engine.targets[SOPHIE].pattern[GameEngine.targetRow][GameEngine.targetCol - 1]);

      // With a single card standing the phone guesses it, setting isPending and naming Sophie in
      // targetIndex.
      standOnly(SOPHIE);
      engine.pickQuestion();
      assertTrue(GameEngine.isPending);
      assertEquals(SOPHIE, GameEngine.targetIndex);

      deal(true);
      // moveCount holds the last used index, so the pre-increment writes the first entry at index
      // 0; with -33 recorded, asking red hair again in hard mode counts as useless.
      GameEngine.moveHistory[++GameEngine.moveCount] = -33;
      askRedHair();
      assertTrue(engine.isQuestionUseless());
   }

   @Test
   public void aFalseAnswerIsCaught() {
      // currentTile is the user's card; Sophie has red hair, so no is a lie and yes is not, while
      // yes to a pending guess on Anita is a lie.
      engine.currentTile = card(engine.tiles, SOPHIE);
      askRedHair();
      CardGameScreen.playerAnswer = false;
      assertTrue(engine.isAnswerLie());
      CardGameScreen.playerAnswer = true;
      assertFalse(engine.isAnswerLie());
      GameEngine.isPending = true;
      GameEngine.targetIndex = ANITA;
      assertTrue(engine.isAnswerLie());

      // In hard mode the user holds currentTile and partnerTile, and no is a lie when either has
      // the trait.
      deal(true);
      engine.currentTile = card(engine.tiles, ANITA);
      engine.partnerTile = card(engine.tiles, SOPHIE);
      askRedHair();
      CardGameScreen.playerAnswer = false;
      assertTrue(engine.isAnswerLie());
   }

   @Test
   public void thePhoneKnocksDownTheCardsTheAnswerRulesOut() {
      askRedHair();
      CardGameScreen.playerAnswer = true;
      // knockDownOne returns true for each card it knocks down, so the loop runs until none is
      // left; after yes to red hair only the four red-haired cards stand.
      while (engine.knockDownOne()) {
      }
      for (int id = 0; id < 24; id++) {
         assertEquals(engine.targets[id].pattern[3][2], engine.targets[id].selected);
      }
      assertEquals(4, GameEngine.countActive(engine.targets));
      // A no to the pending guess on Sophie knocks her down alone: one true, then false, leaving
      // three.
      GameEngine.isPending = true;
      GameEngine.targetIndex = SOPHIE;
      CardGameScreen.playerAnswer = false;
      assertTrue(engine.knockDownOne());
      assertFalse(engine.knockDownOne());
      assertEquals(3, GameEngine.countActive(engine.targets));
      assertFalse(engine.targets[SOPHIE].selected);
   }

   @Test
   public void twoYesAnswersInOneExclusiveGroupRuleOutTheRestOfIt() {
      deal(true);
      GameEngine.moveHistory[++GameEngine.moveCount] = 32;
      GameEngine.moveHistory[++GameEngine.moveCount] = 34;
      GameEngine.moveHistory[++GameEngine.moveCount] = 37;
      GameEngine.moveHistory[++GameEngine.moveCount] = 38;
      // The four yes entries of the row-3 group make addMatchingMoves append the group's remaining
      // entries as negatives in ascending order, taking moveCount from 3 to 7 and leaving index 8
      // at 0.
      engine.addMatchingMoves();
      assertArrayEquals(new byte[] {32, 34, 37, 38, -31, -33, -35, -36, 0},
         java.util.Arrays.copyOf(GameEngine.moveHistory, 9));
      // addSetMoves(9) takes moveCount from 7 to 10, three entries, matching the three row-9
      // columns the check below rules out.
      engine.addSetMoves(9);
      assertEquals(10, GameEngine.moveCount);
      while (engine.knockDownOne()) {
      }
      // A card must stand exactly when it has none of the ruled-out traits: pattern row 3 columns
      // 0, 2, 4 and 5, or row 9 columns 0 to 2.
      for (int id = 0; id < 24; id++) {
         boolean ruledOut = false;
         for (int col : new int[] {0, 2, 4, 5}) {
            ruledOut |= engine.targets[id].pattern[3][col];
         }
         for (int col = 0; col < 3; col++) {
            ruledOut |= engine.targets[id].pattern[9][col];
         }
         assertEquals(!ruledOut, engine.targets[id].selected);
      }
   }

   @Test
   public void aSeriesEndsAtItsRoundsAndAWonSeriesUnlocksItsFlag() {
      // selectedValue is the series' round count; three hits of three end it as a win with
      // isRetry, mode 7 and the unlock flag at index 1 set.
      engine.selectedValue = 3;
      engine.hitCount = 3;
      CardGameScreen.pendingKey = 5;
      engine.handleScores();
      assertTrue(GameEngine.isRetry);
      assertEquals(7, GameEngine.mode);
      assertTrue(GameEngine.unlockFlags[1]);
      assertFalse(GameEngine.unlockFlags[2]);

      GameEngine.isRetry = false;
      // Three failures also end a three-round series, here with one hit.
      engine.hitCount = 1;
      engine.failCount = 3;
      CardGameScreen.pendingKey = 5;
      engine.handleScores();
      assertTrue(GameEngine.isRetry);

      GameEngine.isRetry = false;
      // One hit and two failures leave the series open: mode 4 begins the next round and
      // isConfirmed is cleared.
      engine.failCount = 2;
      engine.lastWasHit = true;
      GameEngine.isConfirmed = true;
      CardGameScreen.pendingKey = 5;
      engine.handleScores();
      assertFalse(GameEngine.isRetry);
      assertEquals(4, GameEngine.mode);
      assertFalse("a false answer of the last round calls the next true one a lie", GameEngine.isConfirmed);

      // With flags 0 and 1 set, winning five of five completes the set, so allUnlocked is raised
      // and mode 10 follows instead of 7.
      GameEngine.unlockFlags[0] = true;
      engine.selectedValue = 5;
      engine.hitCount = 5;
      CardGameScreen.pendingKey = 5;
      engine.handleScores();
      assertEquals(10, GameEngine.mode);
      assertTrue(GameEngine.allUnlocked);
   }
}
