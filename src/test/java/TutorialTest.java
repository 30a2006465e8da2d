/*
 * Drives both tutorials end to end on the running phone, waiting for each page's mode before
 * pressing the key it asks for. The tests share one session: NAME_ASCENDING runs the normal
 * tutorial first, and because it ends at the main menu the advanced one can start from there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Both tutorials from their menu entry back to the main menu, pressing the keys their pages ask for. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TutorialTest {

   @BeforeClass
   public static void startAtTheMainMenu() {
      MatchTest.startAtTheMainMenu();
   }

   static void page(int mode) {
      // Pressing only after the mode is reached ties each press to the intended page.
      Phone.waitFor("page " + mode, () -> GameEngine.mode == mode);
      Phone.press(Phone.FIRE);
   }

   /** The answer to the user's question, the page after it and the end of the turn, shared by both tutorials. */
   static void seeTheAnswerAndEndTheTurn() {
      page(5);
      page(28);
      Phone.waitFor("the end of your turn", () -> GameEngine.mode == 51);
      Phone.press(Phone.LEFT_SOFT, Phone.RIGHT, Phone.FIRE);
   }

   @Test
   public void a_theNormalTutorialRunsToTheMainMenu() {
      Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
      page(15);
      page(16);
      page(17);
      page(19);
      Phone.waitFor("your free move", () -> GameEngine.mode == 21);
      Phone.press(Phone.LEFT_SOFT);
      Phone.waitFor("the question the menu walks to", () -> GameEngine.mode == 23);
      // Reaching mode 23 with the cursor at row 3, column 2 shows the menu walked itself to the
      // question.
      assertEquals(3, GameEngine.rowCursor);
      assertEquals(2, GameEngine.colCursor);
      page(23);
      seeTheAnswerAndEndTheTurn();
      page(24);
      page(25);
      page(26);
      // Mode 8 alone is not enough; the phone's question is up only once it also waits for a
      // confirmation.
      Phone.waitFor("the phone's question", () -> GameEngine.mode == 8 && GameEngine.isWaitingConfirm);
      MatchTest.answerThePhoneTruthfully();
      page(27);
      page(29);
      page(30);
      Phone.waitFor("the main menu", () -> GameEngine.state == 4);
      // Back at the main menu, the main tune is playing again.
      assertTrue(GameEngine.playsMainTune);
   }

   @Test
   public void b_theAdvancedTutorialRunsToTheMainMenu() {
      // allUnlocked is static and stays set after this test.
      GameEngine.allUnlocked = true;
      Phone.press(Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE);
      for (int mode = 32; mode <= 36; mode++) {
         page(mode);
      }
      Phone.waitFor("your free move", () -> GameEngine.mode == 37);
      Phone.press(Phone.LEFT_SOFT);
      page(38);
      page(39);
      Phone.waitFor("the question menu", () -> GameEngine.mode == 2);
      Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
      page(40);
      seeTheAnswerAndEndTheTurn();
      for (int mode = 41; mode <= 45; mode++) {
         page(mode);
      }
      Phone.waitFor("the main menu", () -> GameEngine.state == 4);
   }
}
