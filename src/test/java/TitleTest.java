/*
 * Drives a GameDriver through the sound prompt, logo, title menu, story pages and pause as key
 * presses and ticks, asserting on canvas and menu state after each step. toTitle brings every test
 * to the title menu, and newGame builds on it to reach level 0 in play. music reads SoundPlayer's
 * fields by reflection to tell which MIDI file is playing, and lights counts the canvas's light
 * sprites. GameCanvas.musicEnabled is accessed through the class, so it outlives any one driver;
 * toTitle clears it before each prompt so that only that prompt's key sets it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/** The title, story and title pages, run as a player runs them. */
public class TitleTest {
   /** The path of the music SoundPlayer is playing, or null when it is silent. */
   static String music(GameCanvas canvas) throws Exception {
      Field playerField = SoundPlayer.class.getDeclaredField("player");
      Field pathField = SoundPlayer.class.getDeclaredField("path");
      playerField.setAccessible(true);
      pathField.setAccessible(true);
      // A player that exists but is not in the STARTED state, for example after a pause, counts as
      // silent and gives null.
      Player player = (Player) playerField.get(canvas.sound);
      return player != null && player.getState() == Player.STARTED ? (String) pathField.get(canvas.sound) : null;
   }

   /** From the sound prompt (-6 music on, -7 silent) through the logo to the title menu. */
   static GameDriver toTitle(int soundKey) throws Exception {
      GameDriver game = new GameDriver();
      // Without this reset, a second driver in the same test (as at 541) would keep the first
      // prompt's setting, and the silent check at 542 could fail.
      GameCanvas.musicEnabled = false;
      game.tick();
      game.press(soundKey);
      assertEquals(9, game.canvas.gameState);
      // Fifty ticks cover the logo; gameState 9 must have turned into 1, the title menu, by then.
      game.ticks(50);
      assertEquals(1, game.canvas.gameState);
      game.ticks(2);
      return game;
   }

   /**
    * Tests only assert that the count is above zero, not a fixed number.
    */
   static int lights(GameCanvas canvas) {
      int n = 0;
      for (int i = 0; i < canvas.lightSprites.length; ++i) {
         if (canvas.lightSprites[i] != null) {
            ++n;
         }
      }
      return n;
   }

   @Test
   public void soundPromptLeadsThroughTheLogoToTheTitleWithMusicAndLights() throws Exception {
      GameDriver game = toTitle(-6);
      assertTrue(GameCanvas.musicEnabled);
      assertEquals("/mid/0.mid", music(game.canvas));
      // The title's light sprites appear only after these 60 ticks, not at once.
      game.ticks(60);
      assertTrue(lights(game.canvas) > 0);

      GameDriver silent = toTitle(-7);
      assertFalse(GameCanvas.musicEnabled);
      assertNull(music(silent.canvas));
   }

   @Test
   public void titleCursorMovesAndWrapsWithArrowFeedback() throws Exception {
      GameDriver game = toTitle(-7);
      MenuScreen menu = game.canvas.mainMenu;
      assertEquals(1, menu.cursor);
      // Called with no tick, so the handler itself moves the cursor and sets the arrow frame; 52
      // and -3 step back and wrap 1 to 6, while 54 and -4 step forward and wrap 6 to 1.
      game.canvas.keyPressed(52);
      assertEquals(6, menu.cursor);
      assertEquals(10, menu.animFrame);
      game.press(-4);
      assertEquals(1, menu.cursor);
      game.press(54);
      // From cursor 1, 54 gives 2, and two -3 presses give 1 and then 6.
      game.press(-3);
      game.press(-3);
      assertEquals(6, menu.cursor);
   }

   /** Title to level 0 in play: story pages, the loading screen with a hint, then play. */
   static GameDriver newGame(int soundKey) throws Exception {
      GameDriver game = toTitle(soundKey);
      // Select on cursor 1 starts a new game in gameState 3.
      game.press(53);
      assertEquals(3, game.canvas.gameState);
      game.ticks(10);
      assertEquals(0, game.canvas.storyPage);
      game.ticks(60);
      assertTrue(lights(game.canvas) > 0);
      // Each -7 turns one story page; after the third, one tick moves to the loading screen
      // (gameState 2), and 48 ticks later level 0 is in play.
      game.press(-7);
      assertEquals(1, game.canvas.storyPage);
      game.press(-7);
      game.press(-7);
      game.tick();
      assertEquals(2, game.canvas.gameState);
      assertTrue(game.canvas.hintText.lineCount > 0);
      game.ticks(48);
      assertEquals(4, game.canvas.gameState);
      assertEquals(0, game.canvas.level);
      return game;
   }

   @Test
   public void newGameRunsTheStoryAndLoadsLevelZeroWithItsMusic() throws Exception {
      GameDriver game = newGame(-6);
      assertNotNull(game.canvas.player);
      assertEquals("/mid/1.mid", music(game.canvas));
      game.ticks(20);
      // Skip pressed four times within one tick runs past the last page and still ends the story.
      GameDriver quick = toTitle(-7);
      quick.press(53);
      quick.ticks(10);
      for (int i = 0; i < 4; ++i) {
         // All four presses come before the tick, so the extra press lands past the last page.
         quick.canvas.keyPressed(-7);
      }
      quick.tick();
      assertEquals(2, quick.canvas.gameState);
   }

   @Test
   public void musicPageTogglesTheMusic() throws Exception {
      GameDriver game = toTitle(-6);
      MenuScreen menu = game.canvas.mainMenu;
      // Three 54 presses move the cursor from 1 to 4; select opens menu state 1, and a second
      // select turns the music off.
      game.press(54);
      game.press(54);
      game.press(54);
      game.press(53);
      assertEquals(1, menu.state);
      game.press(53);
      assertFalse(GameCanvas.musicEnabled);
      assertNull(music(game.canvas));
      game.press(-6);
      assertTrue(GameCanvas.musicEnabled);
      assertEquals("/mid/0.mid", music(game.canvas));
      // -6 turns the music back on and restarts the title track; -7 leaves the page.
      game.press(-7);
      assertEquals(0, menu.state);
   }

   @Test
   public void aboutPageOpensPagesAndCloses() throws Exception {
      GameDriver game = toTitle(-7);
      MenuScreen menu = game.canvas.mainMenu;
      // Four 54 presses reach cursor 5, whose page is menu state 5.
      for (int i = 0; i < 4; ++i) {
         game.press(54);
      }
      game.press(53);
      assertEquals(5, menu.state);
      game.ticks(6);
      assertEquals(1, menu.animPhase);
      // -2 scrolls one page of SCROLL_LINES; ten 56 presses stop at the last page, so the offset
      // ends below lineCount.
      game.press(-2);
      assertEquals(menu.SCROLL_LINES, menu.scrollOffset);
      for (int i = 0; i < 10; ++i) {
         game.press(56);
      }
      assertTrue(menu.scrollOffset >= menu.aboutPanel.lineCount - menu.SCROLL_LINES);
      assertTrue(menu.scrollOffset < menu.aboutPanel.lineCount);
      game.press(50);
      // Three -1 presses after the 50 press bring the offset back to 0 and no lower.
      game.press(-1);
      game.press(-1);
      game.press(-1);
      assertEquals(0, menu.scrollOffset);
      game.press(-7);
      // Fourteen ticks let the page close before menu state returns to 0.
      game.ticks(14);
      assertEquals(0, menu.state);
   }

   @Test
   public void exitPageAsksAndEndsTheMidlet() throws Exception {
      GameDriver game = toTitle(-7);
      MenuScreen menu = game.canvas.mainMenu;
      // 52 wraps the cursor from 1 to 6, whose page is menu state 6; -6 backs out and -7 confirms
      // the exit.
      game.press(52);
      game.press(53);
      assertEquals(6, menu.state);
      game.press(-6);
      assertEquals(0, menu.state);
      game.press(53);
      game.canvas.keyPressed(-7);
      assertTrue(game.destroyed());
   }

   @Test
   public void moreGamesAsksThePlatformToOpenItsLinkAndExits() throws Exception {
      GameDriver game = toTitle(-7);
      // Two 54 presses reach cursor 3; select there ends the MIDlet in the key handler, with no
      // tick.
      game.press(54);
      game.press(54);
      game.canvas.keyPressed(53);
      assertTrue(game.destroyed());
   }

   @Test
   public void pauseShowsThePauseScreenStopsTheMusicAndSelectResumes() throws Exception {
      GameDriver game = toTitle(-6);
      // Three ticks after pauseApp show the pause screen with the music stopped; select resumes it
      // and restarts the title track.
      game.midlet.pauseApp();
      game.ticks(3);
      assertTrue(game.canvas.paused);
      assertNull(music(game.canvas));
      game.press(53);
      assertFalse(game.canvas.paused);
      assertEquals("/mid/0.mid", music(game.canvas));

      GameDriver playing = newGame(-6);
      // In play, hideNotify stops the music after one tick, and -5 resumes level 0's track while
      // staying in gameState 4.
      playing.canvas.hideNotify();
      playing.tick();
      assertNull(music(playing.canvas));
      playing.press(-5);
      assertEquals("/mid/1.mid", music(playing.canvas));
      assertEquals(4, playing.canvas.gameState);
   }
}
