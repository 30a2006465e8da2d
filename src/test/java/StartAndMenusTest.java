/*
 * Follows a first run from the logos to exit, each test starting where the one before left the
 * game, hence the name order. A daemon watcher adds the state it finds every 5 ms to a set, so
 * brief states such as the logos can be checked after they pass. After each language change the
 * save's language field is read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start-up screens and the main menu's entries, in the order a new user meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndMenusTest {
   static final Set<Byte> statesSeen = new HashSet<>();

   @BeforeClass
   public static void start() {
      Thread watcher = new Thread(() -> {
         while (true) {
            statesSeen.add(GameEngine.state);
            GameEngine.sleepMillis(5);
         }
      });
      watcher.setDaemon(true);
      watcher.start();
      Phone.start();
   }

   /** The language field of the save, as the next start reads it. */
   static char savedLanguage() throws IOException {
      // The first UTF field of the store begins with the language's index as a digit.
      return SaveStore.readStore("BD_QuienEsQuien").readUTF().charAt(0);
   }

   @Test
   public void a_firstRunShowsLogosLanguageListSoundQuestionTitleAndMenu() throws IOException {
      Phone.waitFor("the language list", () -> GameEngine.state == 2);
      // States 1 and 31 must have passed before the language list showed.
      assertTrue(statesSeen.contains((byte)1) && statesSeen.contains((byte)31));
      // DOWN then FIRE picks language index 1, saved as '1' and giving the label "Back".
      Phone.press(Phone.DOWN, Phone.FIRE);
      assertEquals(3, GameEngine.state);
      assertEquals(1, GameEngine.language);
      assertEquals('1', savedLanguage());
      assertEquals("Back", GameEngine.screen.backLabel);
      Phone.press(Phone.FIRE);
      // State 26 comes next, and the game then reaches the main menu with no key pressed, with
      // music on.
      assertEquals(26, GameEngine.state);
      Phone.waitFor("the main menu", () -> GameEngine.state == 4);
      assertEquals(1, GameEngine.musicState);
   }

   @Test
   public void b_optionsTurnTheSoundOffAndOnAndSwitchTheLanguage() throws IOException {
      // Reaches the options screen, state 27, switching the sound off; two FIREs switch it back
      // on.
      Phone.press(Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE);
      assertEquals(27, GameEngine.state);
      assertEquals(0, GameEngine.musicState);
      Phone.press(Phone.FIRE, Phone.FIRE);
      assertEquals(1, GameEngine.musicState);
      String[] backs = {"Volver", "Back", "Retour", "Zurück"};
      Phone.press(Phone.DOWN);
      // For each index the list opens in state 8, DOWN is pressed that many times and FIRE loads
      // the texts; the saved digit, back label and tutorial follow the choice, and a new title
      // image replaces the old one.
      for (int language = 0; language < 4; language++) {
         Image title = GameEngine.screen.titleImage;
         Phone.press(Phone.FIRE);
         assertEquals(8, GameEngine.state);
         for (int i = 0; i < language; i++) {
            Phone.press(Phone.DOWN);
         }
         Phone.press(Phone.FIRE);
         Phone.waitFor("the texts loaded", () -> GameEngine.state == 27);
         assertEquals(language, GameEngine.language);
         assertEquals('0' + language, savedLanguage());
         assertEquals(backs[language], GameEngine.screen.backLabel);
         assertEquals(13, GameEngine.screen.advancedTutorialLines.length);
         assertNotSame(title, GameEngine.screen.titleImage);
      }
      // The loop leaves the language at index 3 for the tests that follow.
      Phone.press(Phone.DOWN, Phone.FIRE);
      assertEquals(4, GameEngine.state);
   }

   @Test
   public void c_helpScrollsAndHelpAndAboutGoBackWithTheRightSoftKey() {
      Phone.press(Phone.DOWN, Phone.FIRE);
      assertEquals(10, GameEngine.state);
      Phone.press(Phone.DOWN, Phone.DOWN);
      // The scroll offset is awaited as it changes over frames: 2 after two DOWNs, then 1 after
      // UP.
      Phone.waitFor("the text scrolled", () -> GameEngine.screen.scrollOffset == 2);
      Phone.press(Phone.UP);
      Phone.waitFor("the text scrolled back", () -> GameEngine.screen.scrollOffset == 1);
      Phone.press(Phone.RIGHT_SOFT);
      // The right soft key returns to the main menu with subState on the entry opened: 3 for help,
      // 4 for about.
      assertEquals(4, GameEngine.state);
      assertEquals(3, GameEngine.subState);
      Phone.press(Phone.DOWN, Phone.FIRE);
      assertEquals(11, GameEngine.state);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(4, GameEngine.state);
      assertEquals(4, GameEngine.subState);
   }

   @Test
   public void d_bluetoothWithNoRadioShowsTheLinkErrorAndBackShowsTheMainMenu() {
      // With no radio in this host, the Bluetooth entry ends in state 30 with linkState 2; back
      // restores the main menu's wrapped lines.
      Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.FIRE);
      Phone.waitFor("the link error", () -> GameEngine.state == 30 && GameEngine.linkState == 2);
      Phone.press(Phone.RIGHT_SOFT);
      assertEquals(4, GameEngine.state);
      assertSame(GameEngine.screen.mainMenuLines, CardGameScreen.wrappedLines);
   }

   @Test
   public void e_exitEndsTheLoopAndDestroysTheMidlet() {
      // Exit stops the loop, after which the host destroys the MIDlet, so the current MIDlet is no
      // longer the game's.
      Phone.press(Phone.UP, Phone.FIRE);
      Phone.waitFor("the loop's end", () -> !GameEngine.isRunning);
      Phone.waitFor("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != GameEngine.midlet);
      assertFalse(GameEngine.isRunning);
   }
}
