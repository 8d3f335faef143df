/*
 * Drives whole play sequences through GameDriver. start goes from the title into a chosen level,
 * and helpers then walk the player to an exit, page through scripted events with key 5, or read
 * one pixel of the last painted frame. Each test checks the canvas's public state after a bounded
 * number of ticks, so a loop limit reached too early shows up as a failed assertion rather than a
 * hang. The box mini-game tests share boxGame, which replays level 0 up to the aiming phase.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level exits, the ending, the special scenes and death, played as a player plays them. */
public class LevelFlowTest {
   /** From the title into level, as Continue does with that level saved. */
   static GameDriver start(int soundKey, int level) throws Exception {
      // The title is left through soundKey, and the canvas then gets 20 empty animation slots and
      // a 40-flag event manager with event 0 already marked as triggered.
      GameDriver game = TitleTest.toTitle(soundKey);
      game.canvas.animations = new Animation[20];
      game.canvas.events = new ScriptedEvent(game.canvas, 40);
      game.canvas.events.triggered[0] = true;
      // The track is loaded with a loop count of -1, which in MMAPI means it repeats until
      // stopped; it is set before the loading screen runs.
      game.canvas.sound.stop();
      game.canvas.sound.load("/mid/1.mid", -1);
      LevelLoadTest.load(game, level);
      return game;
   }

   /** Walks from x with key held (-4 right, -3 left) until the exit fade starts. */
   static void walkOut(GameDriver game, int x, int key) throws Exception {
      // The camera is recentred on the new x. The key stays held across ticks, and the 40-tick
      // bound turns an exit that is never reached into a failed assertion.
      game.canvas.player.x = x;
      game.canvas.centerCamera(game.canvas.player);
      game.canvas.keyPressed(key);
      for (int i = 0; i < 40 && !game.canvas.fadingOut; ++i) {
         game.tick();
      }
      game.canvas.keyReleased(key);
      assertTrue(game.canvas.fadingOut);
   }

   /** Presses 5 until the running event ends or the state leaves st. */
   static void talk(GameDriver game, int st) throws Exception {
      // Each round holds 5 for one tick and then waits 30 ticks, for at most 40 rounds. A change
      // of gameState, for example to 14 when the box mini-game opens, also ends the loop.
      for (int i = 0; i < 40 && game.canvas.events.running && game.canvas.gameState == st; ++i) {
         game.press(53);
         game.ticks(30);
      }
   }

   /**
    * The mask drops the alpha byte, so a result of 0 means a black pixel whatever its alpha.
    */
   static int pixel(GameDriver game, int x, int y) {
      int[] p = new int[1];
      game.screen.getRGB(p, 0, 1, x, y, 1, 1);
      return p[0] & 0xffffff;
   }

   @Test
   public void exitsLoadTheNextOrPreviousLevelWithItsMapAndCamera() throws Exception {
      // Walking left from x 60 on level 4 sets exitDirection 1, which leads back to level 3. The
      // player arrives at width - 80 with facing 0.
      GameDriver game = start(-6, 4);
      GameCanvas canvas = game.canvas;
      walkOut(game, 60, -3);
      assertEquals(1, canvas.tileMap.exitDirection);
      // Level 3's eagle dives at the player as soon as it plays, so the arrival is checked at once.
      for (int i = 0; i < 70 && (canvas.level != 3 || canvas.gameState != 4); ++i) {
         game.tick();
      }
      assertEquals(3, canvas.level);
      assertEquals(4, canvas.gameState);
      assertEquals(canvas.tileMap.width - 80, canvas.player.x);
      assertEquals(0, canvas.player.facing);
      assertEquals(3, canvas.tileMap.variant);
      assertEquals("/mid/1.mid", TitleTest.music(canvas));
      // Leaving level 3 to the right (exitDirection 0) arrives at x 50 on level 4. Leaving level 4
      // to the right reaches level 5, a vertical level whose start y is 1519.
      walkOut(game, 700, -4);
      assertEquals(0, canvas.tileMap.exitDirection);
      // Seventy ticks leave room for the exit fade and the loading screen to finish.
      game.ticks(70);
      assertEquals(4, canvas.level);
      assertEquals(50, canvas.player.x);
      walkOut(game, 850, -4);
      game.ticks(70);
      assertEquals(5, canvas.level);
      assertEquals(1519, canvas.player.y);
      // With the camera low on the vertical map, pixels near both the top and the bottom of the
      // screen must be drawn, not black.
      assertTrue(GameCanvas.cameraY > 1200);
      assertTrue(pixel(game, 120, 100) != 0);
      assertTrue(pixel(game, 120, 310) != 0);
   }

   @Test
   public void leavingTheLastLevelScrollsTheClosingTextThenReturnsToTheTitle() throws Exception {
      // Level 45 is the last level, so its right exit leads to state 8, the closing text, instead
      // of a level load. The 2000-tick bound covers the scroll.
      GameDriver game = start(-6, 45);
      GameCanvas canvas = game.canvas;
      walkOut(game, 720, -4);
      game.ticks(20);
      assertEquals(8, canvas.gameState);
      for (int i = 0; i < 2000 && canvas.gameState == 8; ++i) {
         game.tick();
      }
      // Returning to the title clears the player, resets level to 0 and switches to /mid/0.mid.
      // The title's lights appear within 60 ticks.
      assertEquals(1, canvas.gameState);
      assertNull(canvas.player);
      assertEquals(0, canvas.level);
      assertEquals("/mid/0.mid", TitleTest.music(canvas));
      game.ticks(60);
      assertTrue(TitleTest.lights(canvas) > 0);
   }

   /** Level 0 up to the box mini-game in aiming (state 14, phase 1). */
   static GameDriver boxGame() throws Exception {
      GameDriver game = start(-7, 0);
      walkOut0(game);
      return game;
   }

   /**
    * From x 690, walking right starts event 7 within 10 ticks. Paging through it leads to state 14
    * with timer 40, and paging through the mini-game's own text leaves it in phase 1.
    */
   static void walkOut0(GameDriver game) throws Exception {
      game.canvas.player.x = 690;
      game.canvas.centerCamera(game.canvas.player);
      game.canvas.keyPressed(-4);
      for (int i = 0; i < 10 && !game.canvas.events.running; ++i) {
         game.tick();
      }
      game.canvas.keyReleased(-4);
      assertEquals(7, game.canvas.events.eventIndex);
      talk(game, 4);
      game.ticks(30);
      assertEquals(14, game.canvas.gameState);
      assertEquals(40, game.canvas.timer);
      talk(game, 14);
      assertEquals(1, game.canvas.miniGamePhase);
   }

   @Test
   public void boxMiniGameThrowsOnFiveAndTheMiddleThrowWins() throws Exception {
      GameDriver game = boxGame();
      GameCanvas canvas = game.canvas;
      // Waiting for aim frame 6 and pressing 5 gives throw animation 6. After 30 ticks play
      // resumes in state 4 with event 10 running.
      while (canvas.miniGameFrame != 6) {
         game.tick();
      }
      game.press(53);
      assertEquals(6, canvas.throwAnim);
      game.ticks(30);
      assertEquals(4, canvas.gameState);
      assertEquals(10, canvas.events.eventIndex);
      assertTrue(canvas.events.running);

      // A second run, thrown at aim frame 0, gives throw animation 3 and event 9. After that text
      // the game goes back to state 14 for another throw.
      game = boxGame();
      canvas = game.canvas;
      while (canvas.miniGameFrame != 0) {
         game.tick();
      }
      game.press(53);
      assertEquals(3, canvas.throwAnim);
      game.ticks(30);
      assertEquals(9, canvas.events.eventIndex);
      talk(game, 4);
      game.ticks(2);
      assertEquals(14, canvas.gameState);
   }

   @Test
   public void onlyTheMiddleAimFramesThrowTheWinningThrow() throws Exception {
      // Each frame index of the throw sequence is forced as the aim frame, and keyPressed is
      // called directly with no tick between. Every press moves phase 1 to 2, and resetting
      // throwAnim to 1 fixes the loop bound on animation 1's sequence after the first pass.
      GameCanvas canvas = boxGame().canvas;
      String hits = "";
      for (int f = 0; f < canvas.miniGameAnim.frames[canvas.throwAnim].length; ++f) {
         canvas.miniGamePhase = 1;
         canvas.miniGameFrame = f;
         canvas.keyPressed(53);
         assertEquals(2, canvas.miniGamePhase);
         hits += canvas.throwAnim == 6 ? " " + f : "";
         canvas.throwAnim = 1;
      }
      // The hits string collects each winning frame with a leading space. So winners at frames 6,
      // 7, 18 and 19 give exactly " 6 7 18 19".
      assertEquals(" 6 7 18 19", hits);
   }

   @Test
   public void mapPacksAndLevelTablesCoverLevelsZeroTo45() throws Exception {
      // No driver is needed here. setVariant maps a level to a map variant: for example level 9
      // gives 9, level 10 gives 0, 33 gives 23 and 34 gives 0.
      TileMap map = new TileMap(1);
      int[] variants = {0, 9, 0, 23, 0, 11};
      int[] levels = {0, 9, 10, 33, 34, 45};
      for (int i = 0; i < levels.length; ++i) {
         map.setVariant(levels[i]);
         assertEquals(variants[i], map.variant);
      }
      assertTrue(map.rowOffsets.length > 45 && map.startPoints.length > 45);
      for (int level = 0; level <= 45; ++level) {
         // Levels 1, 5, 6 and 9 are the vertical ones, with row offset 80 and start y 1519. Every
         // other level up to 45 has row offset 0 and start y 239.
         boolean vertical = level == 1 || level == 5 || level == 6 || level == 9;
         assertEquals(vertical ? 80 : 0, map.rowOffsets[level]);
         assertEquals(vertical ? 1519 : 239, map.startPoints[level][1]);
      }
   }

   @Test
   public void boxMiniGameEndsAsAMissWhenTheTimerRunsOut() throws Exception {
      GameDriver game = boxGame();
      // This allows 12 ticks for each unit of the 40 timer, plus 12 more. Running out of time ends
      // like a missed throw, with event 9 and play state 4.
      game.ticks(40 * 12 + 12);
      assertEquals(4, game.canvas.gameState);
      assertEquals(9, game.canvas.events.eventIndex);
   }

   @Test
   public void talismanSceneGivesTheBallWhoseHitsDealTheBonus() throws Exception {
      GameDriver game = start(-7, 0);
      GameCanvas canvas = game.canvas;
      // Standing at (856, 175) starts event 11. Pressing 8 opens scene state 15, which returns to
      // play after 80 ticks with product 0 at 1 and the ball loaded.
      canvas.player.x = 856;
      canvas.player.y = 175;
      canvas.centerCamera(canvas.player);
      game.ticks(3);
      assertEquals(11, canvas.events.eventIndex);
      game.press(56);
      game.ticks(3);
      assertEquals(15, canvas.gameState);
      game.ticks(80);
      assertEquals(4, canvas.gameState);
      assertEquals(1, canvas.player.ballCounters[0]);
      assertTrue(canvas.player.ballLoaded);
      // The first actor after the props is taken as the enemy and placed 20 pixels to the right of
      // the player. A critChance of -1 rules out a critical hit, so one ball hit must take between
      // 30 and 39 health.
      Enemy enemy = (Enemy) canvas.actors.elementAt(canvas.propCount);
      enemy.x = canvas.player.x + 20;
      enemy.y = canvas.player.y;
      int hp = enemy.health;
      canvas.player.critChance = -1;
      enemy.active = false;
      enemy.setAnimation(2);
      game.press(53);
      assertTrue(canvas.player.ballReturning);
      assertEquals(1, canvas.player.ballTimer);
      game.ticks(3);
      assertTrue(hp - enemy.health >= 30 && hp - enemy.health < 40);
   }

   @Test
   public void spotlightRunEndsTheLevelWhenItsTimerRunsOut() throws Exception {
      // From x 470, walking right starts event 14, and paging through it turns on the spotlight
      // run with timer 60. The large health keeps the run from ending in death.
      GameDriver game = start(-7, 4);
      GameCanvas canvas = game.canvas;
      canvas.player.x = 470;
      canvas.centerCamera(canvas.player);
      canvas.keyPressed(-4);
      for (int i = 0; i < 10 && !canvas.events.running; ++i) {
         game.tick();
      }
      canvas.keyReleased(-4);
      assertEquals(14, canvas.events.eventIndex);
      talk(game, 4);
      assertTrue(canvas.spotlight);
      assertEquals(60, canvas.timer);
      canvas.player.health = 10000;
      boolean[] sides = new boolean[3];
      for (int i = 0; i < 60 * 12 && !canvas.fadingOut; ++i) {
         // x is pinned at 480 on every tick. A bubbleAnim of 2, 4 or 6 marks sides 0, 1 or 2
         // through bubbleAnim / 2 - 1, for example 4 / 2 - 1 = 1.
         canvas.player.x = 480;
         game.tick();
         if (canvas.bubbleAnim > 0) {
            sides[canvas.bubbleAnim / 2 - 1] = true;
         }
      }
      // All three sides must have shown before the timer reached 0 and the fade began. The fade
      // then loads level 5.
      assertTrue(sides[0] && sides[1] && sides[2]);
      assertTrue(canvas.fadingOut);
      assertEquals(0, canvas.timer);
      game.ticks(70);
      assertEquals(5, canvas.level);
   }

   @Test
   public void bossDeathOnLevel33RunsEvent18AndOpensTheWay() throws Exception {
      GameDriver game = start(-7, 33);
      GameCanvas canvas = game.canvas;
      // Level 33 opens with levelActive false. The boss is the first non-prop actor and uses
      // sprite 19.
      assertFalse(canvas.levelActive);
      Enemy boss = (Enemy) canvas.actors.elementAt(canvas.propCount);
      assertEquals(19, boss.spriteId);
      canvas.player.health = 10000;
      // A dash that steps onto the map's right edge (x 640 with the camera at 400) as its
      // animation 3 ends drops its rock on the map, and the fight runs on.
      canvas.player.x = 560;
      canvas.centerCamera(canvas.player);
      boss.x = 520;
      boss.setFacing(1);
      boss.ai.state = 8;
      boss.setAnimation(3);
      game.ticks(7);
      // After 7 ticks the camera is at 400, and the actor added last is sprite 4 at x 639, just
      // inside the map's right edge of 640.
      assertEquals(400, GameCanvas.cameraX);
      assertEquals(4, ((Actor) canvas.actors.lastElement()).spriteId);
      assertEquals(639, ((Actor) canvas.actors.lastElement()).x);
      game.ticks(30);
      // With the boss at 1 health, each round turns the player toward the boss, strikes with 5 and
      // waits 5 ticks. This repeats until event 18 starts, for at most 40 rounds.
      boss.health = 1;
      for (int i = 0; i < 40 && !canvas.events.running; ++i) {
         canvas.player.setFacing(boss.x < canvas.player.x ? 0 : 1);
         game.press(53);
         game.ticks(5);
      }
      assertEquals(18, canvas.events.eventIndex);
      talk(game, 4);
      assertTrue(canvas.levelActive);
      game.ticks(70);
      assertEquals(34, canvas.level);
   }

   @Test
   public void deathFadesToGameOverAndMinusSevenStartsAFreshGame() throws Exception {
      GameDriver game = start(-7, 4);
      GameCanvas canvas = game.canvas;
      canvas.player.health = 20;
      // Twenty health runs out on the walk from x 600, and walkOut's fade assertion still holds,
      // so death also starts the fade. Fourteen ticks later the game is in state 7.
      walkOut(game, 600, -4);
      assertEquals(0, canvas.player.health);
      game.ticks(14);
      assertEquals(7, canvas.gameState);
      // Pressing -7 on the game-over screen goes to the title with the player and level cleared.
      // Pressing 5 then reaches state 3, and three more -7 presses and 49 ticks start level 0 with
      // full health at player level 1.
      game.press(-7);
      assertEquals(1, canvas.gameState);
      assertNull(canvas.player);
      assertEquals(0, canvas.level);
      game.press(53);
      assertEquals(3, canvas.gameState);
      game.ticks(10);
      game.press(-7);
      game.press(-7);
      game.press(-7);
      game.ticks(49);
      assertEquals(4, canvas.gameState);
      assertEquals(0, canvas.level);
      assertEquals(canvas.player.maxHealth, canvas.player.health);
      assertEquals(1, canvas.player.level);
   }
}
