/*
 * Checks that a new GameDriver starts in gameState 0 and stays there after one tick with no key
 * pressed.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
   @Test
   public void midletStartsOnTheSoundPrompt() throws Exception {
      GameDriver game = new GameDriver();
      assertEquals(0, game.canvas.gameState);
      game.tick();
      assertEquals(0, game.canvas.gameState);
   }
}
