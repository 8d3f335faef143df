import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Playing a level as a player does: the level 0 tutorial, the controls, enemies and props. */
public class PlayTest {
   /** A new game moved to level, loaded as Continue loads a save (with a fresh event table whose listed slots are already seen). */
   static GameDriver play(int level, int... seen) throws Exception {
      GameDriver game = TitleTest.newGame(-7);
      game.canvas.events = new ScriptedEvent(game.canvas, 40);
      game.canvas.hudShown = true; // level 0's opening hid it; a fresh start has it shown
      for (int i = 0; i < seen.length; ++i) {
         game.canvas.events.triggered[seen[i]] = true;
      }
      LevelLoadTest.load(game, level);
      return game;
   }

   static void put(GameCanvas c, int x, int y) {
      c.player.x = x;
      c.player.y = y;
      c.centerCamera(c.player);
   }

   static void hold(GameDriver game, int key, int ticks) throws Exception {
      game.canvas.keyPressed(key);
      game.ticks(ticks);
      game.canvas.keyReleased(key);
   }

   /** Ticks until the tutorial event runs (at most 40 ticks). */
   static void waitEvent(GameDriver game, int event) throws Exception {
      for (int i = 0; i < 40 && !(game.canvas.events.done && game.canvas.events.eventIndex == event); ++i) {
         game.tick();
      }
      assertTrue("event " + event, game.canvas.events.done && game.canvas.events.eventIndex == event);
      game.tick();
   }

   static int rgb(GameDriver game, int x, int y) {
      int[] pixel = new int[1];
      game.screen.getRGB(pixel, 0, 1, x, y, 1, 1);
      return pixel[0] & 0xFFFFFF;
   }

   static Enemy firstEnemy(GameCanvas c) {
      for (int i = 0; i < c.actors.size(); ++i) {
         if (c.actors.elementAt(i) instanceof Enemy) {
            return (Enemy) c.actors.elementAt(i);
         }
      }
      return null;
   }

   static int count(GameCanvas c, int sprite, int kind) {
      int n = 0;
      for (int i = 0; i < c.actors.size(); ++i) {
         Actor a = (Actor) c.actors.elementAt(i);
         n += a.spriteId == sprite && a.flag == kind ? 1 : 0;
      }
      return n;
   }

   @Test
   public void tutorialDropsInTalksAndTeachesEachMoveOnce() throws Exception {
      GameDriver game = TitleTest.newGame(-7);
      GameCanvas c = game.canvas;
      ScriptedEvent ev = c.events;
      game.ticks(40);
      assertEquals(239, c.player.y);
      assertEquals(2, ev.stage);
      assertTrue(c.talking && c.animating);
      assertNotNull(c.animations[8]);
      assertEquals(15920090, rgb(game, GameCanvas.centerX - 38, 57));
      for (int stage = 3; stage <= 9; ++stage) {
         game.press(stage % 2 == 0 ? 53 : -5);
         assertEquals(stage, ev.stage);
         assertTrue(stage == 8 || stage == 9 || !c.animating && c.messageBox != null);
      }
      assertFalse(c.talking);
      waitEvent(game, 1);
      assertEquals(6, c.bubbleAnim);
      assertNotNull(c.animations[12]);
      game.press(53);
      assertEquals(1, ev.eventIndex);
      game.press(54);
      waitEvent(game, 2);
      game.ticks(25);
      assertEquals(5, c.bubbleAnim);
      int[] keys = {53, 53, 55, 57, 48};
      for (int i = 0; i < keys.length; ++i) {
         game.press(keys[i]);
         if (i < 4) {
            waitEvent(game, 3 + i);
         }
      }
      game.ticks(30);
      assertFalse(ev.done);
      assertTrue(ev.triggered[3] && ev.triggered[4] && ev.triggered[5] && ev.triggered[6]);
      assertFalse(c.player.sfxEnabled);
      game.press(53);
      game.ticks(10);
      assertFalse(ev.done);
   }

   @Test
   public void keysWalkJumpCrouchAttackKickSpendAndHeal() throws Exception {
      GameDriver game = play(13);
      GameCanvas c = game.canvas;
      PlayerSprite p = c.player;
      hold(game, 54, 6);
      assertEquals(122, p.x);
      assertEquals(48, c.followOffsetX);
      assertEquals(122 - (GameCanvas.centerX - 48), GameCanvas.cameraX);
      hold(game, 52, 2);
      assertEquals(98, p.x);
      assertEquals(0, p.facing);
      assertEquals(-48, c.followOffsetX);
      game.ticks(2);
      game.press(50);
      game.ticks(4);
      assertEquals(6, p.animId);
      assertTrue(p.y < 200);
      game.ticks(14);
      assertEquals(239, p.y);
      game.press(51);
      game.ticks(8);
      assertEquals(1, p.facing);
      assertTrue(p.x > 130 && p.y < 239);
      game.ticks(14);
      c.keyPressed(56);
      game.tick();
      assertEquals(17, p.animId);
      c.keyReleased(56);
      game.tick();
      game.press(53);
      assertEquals(2, p.animId);
      game.press(53);
      assertEquals(3, p.spare);
      game.ticks(12);
      game.press(55);
      assertEquals(4, p.animId);
      game.ticks(12);
      game.press(57);
      assertEquals(16, p.animId);
      assertEquals(1, p.fireCooldown);
      game.ticks(6);
      game.press(57);
      assertEquals(0, p.animId);
      game.ticks(30);
      game.press(48);
      assertEquals(12, p.animId);
      assertEquals(9, p.shotsLeft);
      game.ticks(3);
      assertTrue(c.cameraLocked && c.shaking);
      int camera = GameCanvas.cameraX;
      game.ticks(2);
      assertEquals(camera, GameCanvas.cameraX);
      game.ticks(20);
      assertFalse(c.cameraLocked);
      p.health = 100;
      game.press(42);
      assertEquals(200, p.health);
      assertEquals(8, p.healCharges);
      p.health = 100;
      game.tick();
      // HUD: the hp gauge is 69 px at full health, the item counts sit at the right.
      int bar = 0;
      for (int x = 45; x < 120; ++x) {
         bar += rgb(game, x, 38) == 16736352 ? 1 : 0;
      }
      assertEquals(35, bar);
   }
}
