import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelLoadTest {
   /** Loads level through the loading screen, as Continue does with a saved level. */
   static void load(GameDriver game, int level) throws Exception {
      GameCanvas canvas = game.canvas;
      canvas.level = level;
      canvas.levelStarted = false;
      canvas.loadMode = 1;
      canvas.showRandomHint();
      game.ticks(48);
      assertEquals("level " + level, 4, canvas.gameState);
      assertEquals(level, canvas.level);
   }

   @Test
   public void everyLevelLoadsAndPlays() throws Exception {
      GameDriver game = PlayTest.play(0, 0);
      for (int level = 0; level <= 45; ++level) {
         load(game, level);
         GameCanvas canvas = game.canvas;
         assertTrue("level " + level, canvas.tileMap.tiles.length * 16 > canvas.player.y);
         for (int i = 0; i < canvas.actors.size(); ++i) {
            assertNotNull("level " + level, canvas.animations[((Actor) canvas.actors.elementAt(i)).spriteId]);
         }
         // Pages through the level's opening scene, if it has one, to its end.
         game.ticks(30);
         LevelFlowTest.talk(game, 4);
         assertFalse("level " + level, canvas.events.running);
         // Level 1's opening drops a rock and removes it again; the save point stays.
         if (level == 1) {
            assertEquals(1, PlayTest.count(canvas, 10, 1));
         }
      }
   }
}
