/*
 * Plays the in-game menus through key presses, mostly on level 4. play starts a new game with its
 * own event manager and loads a level, keys presses a list of keys for one tick each, pick and
 * craft drive the crafting screen, and save stores progress at the level's save point. Assertions
 * read gameState, the menu's variant, cursor, state and resultCode, the player's counters and the
 * record store. The last test uses the store alone and reads back each kind of record it writes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game attribute panel, system menu, crafting, save points and Continue. */
public class MenuTest {
   /** A new game moved to level, with a fresh event manager as Continue would make; level 4 has a save point at x 140. */
   static GameDriver play(int level) throws Exception {
      GameDriver game = TitleTest.newGame(-6);
      game.canvas.events = new ScriptedEvent(game.canvas, 40);
      LevelLoadTest.load(game, level);
      return game;
   }

   static void keys(GameDriver game, int... keys) throws Exception {
      for (int i = 0; i < keys.length; ++i) {
         game.press(keys[i]);
      }
   }

   /** From the crafting slots: down into the material list, over to material m, pick it, back up to the slots. */
   static void pick(GameDriver game, int m) throws Exception {
      // Materials lie in two rows of five. An m above 4 needs a second down press, and m % 5 right
      // presses pick the column: m 8 gives two downs and three rights. Then 5 selects it, and one
      // up per down returns to the slots.
      keys(game, m > 4 ? new int[]{-2, -2} : new int[]{-2});
      for (int i = 0; i < m % 5; ++i) {
         game.press(-4);
      }
      keys(game, m > 4 ? new int[]{53, -1, -1} : new int[]{53, -1});
   }

   /** Picks a and b, crafts and returns the result code once the result box has timed out. */
   static int craft(GameDriver game, int a, int b) throws Exception {
      pick(game, a);
      pick(game, b);
      // Two right presses and 5 craft the pair. resultCode is read at once, because the result box
      // resets it to 0 within 21 ticks.
      keys(game, -4, -4, 53);
      int result = game.canvas.gameMenu.resultCode;
      game.ticks(21);
      assertEquals(0, game.canvas.gameMenu.resultCode);
      return result;
   }

   /** At the save point of level 4: select opens the save dialog, -6 saves and returns to play. */
   static void save(GameDriver game) throws Exception {
      // One tick runs update with the player standing on the save point; only after that does 5
      // open the save dialog, state 10.
      game.canvas.player.x = 140;
      game.tick();
      game.press(53);
      assertEquals(10, game.canvas.gameState);
      game.press(-6);
      assertEquals(4, game.canvas.gameState);
   }

   @Test
   public void attributePanelOpensAndClosesOnTheLeftSoftKey() throws Exception {
      GameDriver game = play(4);
      // -6 opens the attribute panel, state 5 with variant 0. -7 leaves it open, and a second -6
      // closes it.
      game.press(-6);
      assertEquals(5, game.canvas.gameState);
      assertEquals(0, game.canvas.gameMenu.variant);
      game.press(-7);
      assertEquals(5, game.canvas.gameState);
      game.press(-6);
      assertEquals(4, game.canvas.gameState);
   }

   @Test
   public void systemMenuTogglesSoundShowsHelpAndReturnsToTheTitle() throws Exception {
      GameDriver game = play(4);
      GameCanvas canvas = game.canvas;
      MenuScreen menu = canvas.gameMenu;
      // -7 and then -1 open system menu variant 1 with the cursor at 4, and another -7 closes it.
      keys(game, -7, -1);
      assertEquals(1, menu.variant);
      assertEquals(4, menu.cursor);
      game.press(-7);
      assertEquals(4, canvas.gameState);
      // Two downs and 5 turn music off and leave no track loaded; a second 5 turns it on again
      // with the level's track.
      keys(game, -7, -2, -2, 53);
      assertFalse(GameCanvas.musicEnabled);
      assertNull(TitleTest.music(canvas));
      game.press(53);
      assertEquals("/mid/1.mid", TitleTest.music(canvas));
      // Two more downs and 5 open help, menu state 4. After 6 ticks one down press scrolls by
      // SCROLL_LINES, and -7 followed by 14 ticks goes back to menu state 0.
      keys(game, -2, -2, 53);
      assertEquals(4, menu.state);
      game.ticks(6);
      game.press(-2);
      assertEquals(menu.SCROLL_LINES, menu.scrollOffset);
      game.press(-7);
      game.ticks(14);
      assertEquals(0, menu.state);
      keys(game, -1, 53, -6);
      assertEquals(0, menu.state);
      assertEquals(5, canvas.gameState);
      // From the attribute panel, 5 and then -7 return to the title with /mid/0.mid and no player.
      keys(game, 53, -7);
      assertEquals(1, canvas.gameState);
      assertNull(canvas.player);
      assertEquals("/mid/0.mid", TitleTest.music(canvas));
      game.ticks(3);
      assertEquals(0, canvas.mainMenu.state);
   }

   @Test
   public void craftingSpendsTheRightPairAndRaisesTheProduct() throws Exception {
      GameDriver game = play(4);
      PlayerSprite player = game.canvas.player;
      MenuScreen menu = game.canvas.gameMenu;
      // blockedTypes holds the ten material counts here. Crafting 8 with 1 gives code 1, takes one
      // of each, raises product 1 to level 1 and adds 2 to defense.
      player.blockedTypes = new int[]{1, 2, 1, 0, 1, 0, 1, 0, 2, 0};
      int defence = player.defense;
      keys(game, -7, 53, -4, 53);
      assertEquals(1, craft(game, 8, 1));
      assertEquals(1, player.ballCounters[1]);
      assertEquals(defence + 2, player.defense);
      assertArrayEquals(new int[]{1, 1, 1, 0, 1, 0, 1, 0, 1, 0}, player.blockedTypes);
      assertEquals(2, craft(game, 1, 8));
      // One material alone, followed by -7, leaves result code 3 with menu state 10.
      pick(game, 0);
      keys(game, -4, -4, 53, -7);
      assertEquals(3, menu.resultCode);
      assertEquals(10, menu.state);
      game.ticks(21);
      // Every product is set to level 3, and the fifth entry is chosen before crafting 2 with 0,
      // which adds one shot.
      for (int p = 0; p < 4; ++p) {
         player.ballCounters[p] = 3;
      }
      keys(game, -7, 53, -4, -4, -4, -4);
      int shots = player.shotsLeft;
      game.press(53);
      assertEquals(1, craft(game, 2, 0));
      assertEquals(shots + 1, player.shotsLeft);
   }

   @Test
   public void recipesMatchInEitherOrderAndRefuseTheSameMaterialTwice() throws Exception {
      GameDriver game = play(4);
      PlayerSprite player = game.canvas.player;
      // Product 0 starts at level 1. Picking material 4 twice leaves slot 1 empty (-1); adding 9
      // then crafts product 0 to level 2 with damage 30, and 6 with 4 raises it to level 3 with
      // damage 40.
      player.blockedTypes = new int[]{0, 0, 1, 0, 2, 0, 1, 0, 0, 1};
      player.ballCounters[0] = 1;
      keys(game, -7, 53, 53);
      pick(game, 4);
      pick(game, 4);
      assertEquals(-1, game.canvas.gameMenu.selectedItems[1]);
      pick(game, 9);
      keys(game, -4, -4, 53);
      game.ticks(21);
      assertEquals(2, player.ballCounters[0]);
      assertEquals(30, player.damageTable[0]);
      assertEquals(1, craft(game, 6, 4));
      assertEquals(3, player.ballCounters[0]);
      assertEquals(40, player.damageTable[0]);
      // Still crafting product 0, now at level 3: another attempt fails and spends nothing.
      player.blockedTypes[4] = 1;
      player.blockedTypes[6] = 1;
      assertEquals(2, craft(game, 6, 4));
      assertEquals(3, player.ballCounters[0]);
      assertEquals(1, player.blockedTypes[4]);
   }

   @Test
   public void saveDialogSavesOnlyOnTheLeftSoftKeyAndASecondSaveReplacesTheFirst() throws Exception {
      GameDriver game = play(4);
      GameCanvas canvas = game.canvas;
      canvas.player.x = 140;
      game.tick();
      // 5 and then -7 close the dialog without writing, so the store stays empty.
      keys(game, 53, -7);
      assertEquals(4, canvas.gameState);
      assertTrue(canvas.store.isEmpty());
      canvas.player.exp = 30;
      save(game);
      canvas.player.exp = 40;
      save(game);
      // After saves with exp 30 and then 40, loadInts holds level 4 at index 0 and exp 40 at index
      // 7, so the second save replaced the first.
      assertEquals(4, canvas.store.loadInts()[0]);
      assertEquals(40, canvas.store.loadInts()[7]);
   }

   @Test
   public void continueLoadsTheLastSaveAndWithoutOneStartsANewGame() throws Exception {
      GameDriver game = play(4);
      GameCanvas canvas = game.canvas;
      save(game);
      PlayerSprite player = canvas.player;
      // Exp, heal charges, product 0, material 7 and event flag 20 are changed before the second
      // save, so Continue must bring back these values.
      player.exp = 55;
      player.healCharges = 3;
      player.ballCounters[0] = 1;
      player.blockedTypes[7] = 4;
      canvas.events.triggered[20] = true;
      save(game);
      // These keys close the system menu path back to the title. Pressing 6 and then 5 choose
      // Continue, which passes through loading state 2 and reaches level 4 after 48 ticks.
      keys(game, -7, -1, -1, 53, -7);
      game.ticks(2);
      keys(game, 54, 53);
      assertEquals(2, canvas.gameState);
      game.ticks(48);
      assertEquals(4, canvas.gameState);
      assertEquals(4, canvas.level);
      assertEquals(55, canvas.player.exp);
      assertEquals(3, canvas.player.healCharges);
      assertEquals(4, canvas.player.blockedTypes[7]);
      // The ball is loaded because product 0 was at level 1 when saved.
      assertTrue(canvas.player.ballLoaded);
      assertTrue(canvas.events.triggered[20]);
      assertEquals("/mid/1.mid", TitleTest.music(canvas));

      // In a fresh driver with no save, the same keys lead to state 3, the new-game path.
      GameDriver fresh = TitleTest.toTitle(-7);
      keys(fresh, 54, 53);
      assertEquals(3, fresh.canvas.gameState);
   }

   @Test
   public void storeReadsBackWhatItSaved() throws Exception {
      RecordStoreWrapper store = new GameDriver().canvas.store;
      boolean[] flags = {true, false, true};
      int[] a = {1, 2}, b = {3}, c = {4, 5};
      // Thirteen ints, three flags and arrays of lengths 2, 1 and 2 are written. Each is then read
      // back into arrays of the same sizes and compared in order.
      store.saveIntRecord(9, 8, 7, 6, 5, 4, 3, 2, 1, 0, -1, -2, -3);
      store.saveBooleans(flags);
      store.saveIntArrays(a, b, c);
      boolean[] flagsBack = new boolean[3];
      int[] aBack = new int[2], bBack = new int[1], cBack = new int[2];
      store.loadBooleans(flagsBack);
      store.loadIntArrays(aBack, bBack, cBack);
      assertArrayEquals(new int[]{9, 8, 7, 6, 5, 4, 3, 2, 1, 0, -1, -2, -3}, store.loadInts());
      assertTrue(java.util.Arrays.equals(flags, flagsBack));
      assertArrayEquals(new int[]{1, 2, 3, 4, 5}, new int[]{aBack[0], aBack[1], bBack[0], cBack[0], cBack[1]});
   }
}
