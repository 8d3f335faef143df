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
      for (int i = 0; i < 40 && !(game.canvas.events.running && game.canvas.events.eventIndex == event); ++i) {
         game.tick();
      }
      assertTrue("event " + event, game.canvas.events.running && game.canvas.events.eventIndex == event);
      game.tick();
   }

   static int rgb(GameDriver game, int x, int y) {
      int[] pixel = new int[1];
      game.screen.getRGB(pixel, 0, 1, x, y, 1, 1);
      return pixel[0] & 0xFFFFFF;
   }

   /** Ticks until a prop of sprite and kind is spawned (at most 41 ticks). */
   static boolean spawns(GameDriver game, int sprite, int kind) throws Exception {
      for (int i = 0; i < 41 && count(game.canvas, sprite, kind) == 0; ++i) {
         game.tick();
      }
      return count(game.canvas, sprite, kind) == 1;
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
      assertFalse(ev.running);
      assertTrue(ev.triggered[3] && ev.triggered[4] && ev.triggered[5] && ev.triggered[6]);
      assertFalse(c.player.actionEventsEnabled);
      game.press(53);
      game.ticks(10);
      assertFalse(ev.running);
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
      assertEquals(3, p.queuedAnim);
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

   /** Whether a damage number from source (1 enemy, 2 player) shows value; an enemy's hit also adds a jittered second one. */
   static boolean shown(int source, int value) {
      for (int i = 0; i < GameCanvas.damageNumbers.length; ++i) {
         if (GameCanvas.damageNumbers[i][0] == source && GameCanvas.damageNumbers[i][2] == value) {
            return true;
         }
      }
      return false;
   }

   @Test
   public void enemyChasesAttacksAndDiesForExpALevelAndADrop() throws Exception {
      GameDriver game = play(13);
      GameCanvas c = game.canvas;
      PlayerSprite p = c.player;
      put(c, 330, 239);
      Enemy enemy = firstEnemy(c);
      assertEquals(446, enemy.x);
      p.exp = 90;
      c.dropChances[0] = 100;
      GameCanvas.running = true;
      int states = 0;
      int hurt = 0;
      int dealt = 0;
      for (int i = 0; i < 200 && c.actors.contains(enemy); ++i) {
         states |= 1 << enemy.ai.state;
         if (hurt == 0 && p.health < 200) {
            // damage 10 less defence 1, plus 0..9, doubled on a crit; its number floats from the player
            hurt = 200 - p.health;
            assertTrue(shown(2, hurt));
            assertTrue(hurt >= 9 && hurt <= 18 || hurt % 2 == 0 && hurt <= 36);
         }
         if (dealt == 0 && enemy.health < 86) {
            dealt = 86 - enemy.health;
            assertTrue(shown(1, dealt));
         }
         if (i > 12 && i % 3 == 0) {
            game.press(53);
         } else {
            game.tick();
         }
      }
      // idle, walking toward the player, attacking, waiting
      assertEquals(1 | 4 | 8 | 128, states & (1 | 4 | 8 | 128));
      assertTrue(enemy.x < 446);
      assertFalse(c.actors.contains(enemy));
      assertFalse(GameCanvas.running);
      assertTrue(hurt > 0 && dealt > 0);
      // 90 + 20 exp passes nextExp 100: level 2, nextExp 200, maxHp +10 and full hp.
      assertEquals(2, p.level);
      assertEquals(110, p.exp);
      assertEquals(200, p.nextExp);
      assertEquals(210, p.health);
      assertEquals(210, p.maxHealth);
      assertTrue(p.levelUp);
      game.ticks(12);
      assertFalse(p.levelUp);
      assertNotNull(c.levelUpImage);
      int[] drop = (int[]) c.drops.elementAt(0);
      assertEquals(enemy.x, drop[1]);
      put(c, drop[1], drop[2]);
      game.tick();
      int had = p.blockedTypes[drop[0]];
      c.keyPressed(56);
      assertEquals(had + 1, p.blockedTypes[drop[0]]);
      assertEquals(0, c.drops.size());
      assertTrue(c.pickupNotice);
      assertEquals(drop[0], c.pickupItem);
      c.keyReleased(56);
      game.ticks(30);
      assertFalse(c.pickupNotice);
   }

   @Test
   public void propsFallFlyRunCarryThrowAndHold() throws Exception {
      // Level 1: a rock drops above the player on a ledge mid-climb, lands on the player and knocks it back.
      GameDriver game = play(1, 12);
      GameCanvas c = game.canvas;
      put(c, 160, 719);
      assertTrue(spawns(game, 4, 0));
      for (int i = 0; i < 20 && c.player.animId != 14; ++i) {
         game.tick();
      }
      assertEquals(14, c.player.animId);
      assertTrue(c.player.health < 200);
      // Level 14 sends eagles in from the right edge: a dive hits a standing player and misses a crouching one.
      assertTrue(underEagle(false) < 200);
      assertEquals(200, underEagle(true));
      // Level 35 sends scorpions.
      assertTrue(spawns(play(35, 21), 18, 8));
      // Level 7: the ring moves right 4 a tick, turns on tile 6 and carries the player hanging on it.
      game = play(7);
      c = game.canvas;
      EnemyUnit ring = (EnemyUnit) c.actors.elementAt(1);
      put(c, 330, 239);
      game.tick();
      int x = ring.x;
      game.tick();
      assertEquals(x + 4, ring.x);
      put(c, ring.x, ring.y + 40);
      c.player.setAnimation(6);
      game.tick();
      assertEquals(10, c.player.animId);
      for (int i = 0; i < 40 && ring.stepX > 0; ++i) {
         game.tick();
      }
      assertEquals(-4, ring.stepX);
      assertEquals(30, ring.x / 16);
      game.tick();
      assertEquals(ring.x, c.player.x);
      // Level 2: the spring throws the player up; the solid block holds the player on top until it walks off.
      game = play(2, 13);
      c = game.canvas;
      put(c, 420, 200);
      c.player.setAnimation(8);
      int rise = 0;
      for (int i = 0; i < 8; ++i) {
         int y = c.player.y;
         game.tick();
         rise = Math.max(rise, y - c.player.y);
      }
      assertEquals(20, rise); // the spring's prop row gives speed 20 up
      put(c, 24, 80);
      c.player.setAnimation(8);
      game.ticks(8);
      assertEquals(127, c.player.y);
      hold(game, 54, 5);
      assertTrue(c.player.visible);
      assertTrue(c.player.y > 127);
      // Level 6: the landing platform holds the player on its top.
      game = play(6);
      put(game.canvas, 232, 1400);
      game.canvas.player.setAnimation(8);
      game.ticks(8);
      assertEquals(1471, game.canvas.player.y);
      // Level 8's switch, as an event runs it: stepping on it turns the camera to its gate, stepping off turns it back.
      game = play(8);
      c = game.canvas;
      EnemyUnit button = (EnemyUnit) c.actors.elementAt(1);
      put(c, button.x, button.y);
      c.player.updateBoxes();
      button.advanceAnimation();
      assertEquals(c.actors.elementAt(2), c.followTarget);
      put(c, button.x + 100, button.y);
      c.player.updateBoxes();
      button.advanceAnimation();
      assertEquals(c.player, c.followTarget);
   }

   /** The hp a player standing (or crouching) at x 100 on level 14 has after the first eagle's dive. */
   static int underEagle(boolean crouch) throws Exception {
      GameDriver game = play(14, 19);
      put(game.canvas, 100, 239);
      game.ticks(8);
      if (crouch) {
         game.canvas.keyPressed(56);
      }
      assertTrue(spawns(game, 14, 4));
      game.ticks(20);
      return game.canvas.player.health;
   }

   @Test
   public void tilesOneWayHazardHangAndBackExit() throws Exception {
      // Tile 2: jumped through from below, stood on from above.
      GameDriver game = play(1, 12);
      GameCanvas c = game.canvas;
      put(c, 150, 1519);
      game.ticks(2);
      game.press(50);
      game.ticks(20);
      assertEquals(1439, c.player.y);
      assertEquals(0, c.player.animId);
      // Tile 5 costs 20 hp and puts the player back at the level start; tile 4 leads back a level.
      game = play(4);
      c = game.canvas;
      put(c, 620, 239);
      game.ticks(2);
      hold(game, 54, 2);
      assertEquals(180, c.player.health);
      assertEquals(50, c.player.x);
      hold(game, 52, 2);
      assertTrue(c.fadingOut);
      assertEquals(1, c.tileMap.exitDirection);
      // Tile 10: a jump catches the bar, 6 moves along it and 8 lets go.
      game = play(8);
      c = game.canvas;
      put(c, 150, 239);
      game.ticks(2);
      game.press(50);
      game.ticks(3);
      assertEquals(10, c.player.animId);
      int y = c.player.y;
      hold(game, 54, 2);
      assertEquals(174, c.player.x);
      assertEquals(y, c.player.y);
      game.press(56);
      game.ticks(6);
      assertEquals(239, c.player.y);
   }

   @Test
   public void aJumpingPlayerHitFromTheEnemysRightIsKnockedRight() throws Exception {
      GameDriver game = play(13);
      PlayerSprite p = game.canvas.player;
      Enemy enemy = firstEnemy(game.canvas);
      for (int i = 0; i < 300 && p.animId != 14; ++i) {
         if (p.animId == 0) {
            put(game.canvas, enemy.x + 12, 239);
            p.setFacing(1);
            game.press(50);
         } else {
            game.tick();
         }
      }
      assertEquals(14, p.animId);
      int x = p.x;
      game.tick();
      assertEquals(x + 10, p.x); // the hit's own push, before the knockback arc
      game.ticks(2);
      assertEquals(0, p.facing);
      assertTrue(p.x > x);
   }

   @Test
   public void aContactHitThatTakesTheLastHpEndsTheGame() throws Exception {
      GameDriver game = play(14, 19);
      GameCanvas c = game.canvas;
      PlayerSprite p = c.player;
      put(c, 100, 239);
      EnemyUnit eagle = new EnemyUnit(c);
      eagle.setSprite(14);
      eagle.flag = 4;
      eagle.x = 100;
      eagle.y = 239;
      eagle.updateBoxes();
      c.actors.addElement(eagle);
      // 10 hp against a hit of 10 to 19 (or a doubled crit): about one hit in ten leaves exactly 0.
      for (int i = 0; i < 100; ++i) {
         p.setAnimation(0);
         p.updateBoxes();
         p.health = 10;
         c.fadingOut = false;
         p.handleCollision(c.actors.size() - 1);
         assertEquals(0, p.health);
         assertTrue(c.fadingOut);
      }
   }

   @Test
   public void aDirectionReleasedAfterTheSpecialClearedHeldKeysStaysReleased() throws Exception {
      GameDriver game = play(13);
      GameCanvas c = game.canvas;
      PlayerSprite p = c.player;
      c.keyPressed(52);
      game.ticks(2);
      c.keyPressed(48);
      game.ticks(30);
      c.keyPressed(54);
      game.tick();
      c.keyReleased(52);
      game.tick();
      c.keyReleased(54);
      game.ticks(2);
      int x = p.x;
      game.ticks(3);
      assertEquals(x, p.x);
      assertEquals(0, c.holdCounter);
   }

   @Test
   public void hitsAddUpToNineToTheBaseAndCritsDouble() throws Exception {
      GameDriver game = play(13);
      Enemy enemy = firstEnemy(game.canvas);
      PlayerSprite p = game.canvas.player;
      for (int i = 0; i < 20; ++i) {
         enemy.health = 100;
         assertEquals(2, p.dealDamage(10, enemy, 100));
         assertTrue(100 - enemy.health == p.lastDamage && p.lastDamage % 2 == 0 && p.lastDamage >= 20 && p.lastDamage <= 38);
         assertEquals(1, p.dealDamage(10, enemy, -1));
         assertTrue(p.lastDamage >= 10 && p.lastDamage <= 19);
      }
   }
}
