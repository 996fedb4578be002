/*
 * Drives the game through GameHarness into play and checks GameState fields and the widgets of the
 * loaded pages. inStage starts a stage from the title through startChapter and fires past its
 * talk. onMap builds on inStage and walks out of the village onto the travel map, chapter 25.
 * Private GameState methods and fields are reached by reflection through call and GameHarness.get.
 * Each test starts a fresh harness on empty record stores.
 */
import static org.junit.Assert.*;
import java.lang.reflect.*;
import org.junit.Test;

/** Travel map, play and fight; rules: map links, damage, hurt, level-up. */
public final class PlayJobsTest {
   /** A stage entered by the travel map's startChapter, its demo skipped. */
   private static GameHarness inStage(int mapNode) throws Exception {
      GameHarness h = new GameHarness().toTitle();
      h.game.mapNode = mapNode;
      h.game.startChapter();
      // Map node n opens stage n - 1: node 2 gives stage 1, and node 32 gives stage 31, the
      // village.
      assertTrue(h.fireTo(13, mapNode - 1));
      return h;
   }

   /** From the village out through its exit onto the travel map. */
   private static GameHarness onMap() throws Exception {
      GameHarness h = inStage(32);
      h.game.questManager.pendingStage = 3; // the fourth quest is taken: stage 1 opens
      // Holding right for 100 frames walks out through the village's exit; the travel map may take
      // up to 300 more frames.
      h.hold(-4, 100);
      assertTrue(h.until(25, 300));
      return h;
   }

   @Test
   public void travelMapMovesShowsAreaAndFareAndEntersAStage() throws Exception {
      GameHarness h = onMap();
      Widget map = h.game.gameScreen.mainPage;
      assertEquals("村庄", map.getLabel("label1").label);
      h.key(-4); // stage 2 is not open: the cursor stays
      assertEquals(32, h.game.mapNode);
      // Down moves the cursor from the village node to node 1.
      h.key(-2);
      assertEquals(1, h.game.mapNode);
      assertEquals("南山-1", map.getLabel("label1").label);
      h.key(-5); // the paid "all stages" offer first; back
      assertEquals(29, h.game.chapter);
      h.key(-7);
      assertEquals(25, h.game.chapter);
      h.game.smsPurchase.sentFlags[0] = 1; // as if bought (the stand-in never sells)
      h.key(-5);
      // With the offer counted as sent, fire opens a prompt whose title is the fare.
      assertTrue(h.game.active);
      assertEquals("路费0铜币", h.game.promptTitle);
      h.frames(4);
      // Key -6 is the left soft key, which accepts the fare.
      h.key(-6);
      assertTrue(h.fireTo(13, 0)); // its demo skipped, stage 1 itself
      assertEquals(3, h.game.entities.length);
   }

   @Test
   public void playByKeysAndTouchAreasWithTheHud() throws Exception {
      GameHarness h = inStage(2);
      int[] ps = h.game.playerState;
      // playerState[3] holds the hero's action; fire sets it to 13.
      h.key(-5);
      assertEquals(13, ps[3]);
      h.frames(20);
      h.key(55); // skill: 10 energy
      // The skill sets action 15 and leaves 70 mp; the same skill from the 7 touch area takes it
      // to 60.
      assertTrue(ps[3] == 15 && h.game.mp == 70);
      h.frames(20);
      h.tap(62, 305); // the 7 touch area
      assertEquals(60, h.game.mp);
      h.game.weaponsOwned = 2; // two weapons, as after stage 6
      // With two weapons owned, key 57 and the 9 touch area switch between weapons 0 and 1.
      h.key(57);
      assertEquals(1, h.game.currentWeapon);
      h.tap(90, 305); // the 9 touch area
      assertEquals(0, h.game.currentWeapon);
      // itemCounts[0][1] is the stock the * touch area uses; one potion raises hp from 50 to 70.
      h.game.itemCounts[0][1] = 2;
      h.game.hp = 50;
      h.tap(146, 305); // the * touch area: a life potion
      assertEquals(70, h.game.hp);
      Widget hud = h.game.gameScreen.statusPage;
      // Each bar's percent field shows a hud value as a whole percent; progress0 follows hp, 70.
      assertEquals(70, GameHarness.get(hud.getLabel("progress0"), "percent"));
      assertEquals(75, GameHarness.get(hud.getLabel("progress1"), "percent"));
      assertSame(h.game.hudImages[1], hud.getLabel("label20").image);
      h.hold(-4, 6);
      assertEquals(46, ps[1]);
      // Holding left sets playerState[4] to 0 and moves x back below 46.
      h.hold(-3, 6);
      assertTrue(ps[4] == 0 && ps[1] < 46);
      h.key(-1); // a jump
      h.frames(2);
      // The jump lifts y above 312, the ground row, and 14 frames bring it back down.
      assertTrue(ps[2] < 312);
      h.frames(12);
      assertEquals(312, ps[2]);
      h.hold(-4, 1);
      // Down after a one-frame step right starts action 6, the roll.
      h.key(-2);
      assertEquals(6, ps[3]);
      int x = ps[1];
      h.hold(-4, 2);
      assertEquals(x + 14, ps[1]); // the roll, 7 px a frame
   }

   @Test
   public void fightMonstersAndBossHitAndAreHitDieForExperienceAndLootAndTheHeroLevelsUp() throws Exception {
      GameHarness h = inStage(2); // monsters of types 4, 6 and 7
      int[][] en = h.game.entities;
      // 480 plus the 60 from the type 4 monster makes 540, which passes level 1's 500 and leaves
      // 40.
      h.game.experience = 480;
      h.hold(-4, 30);
      for (int i = 0; i < 1000 && h.game.hp == 100; i++) {
         h.frames(1); // they come
      }
      // Entity 1 must have moved off x 280 and hit the hero at least once.
      assertTrue(h.game.hp < 100 && en[1][1] != 280);
      boolean numbers = false; // damage shown
      // en[0][13] is entity 0's hp; fire until it reaches 0, checking after each hit whether a
      // damage number shows.
      for (int i = 0; i < 100 && en[0][13] > 0; i++) {
         h.key(-5);
         Object[] dn = (Object[]) GameHarness.get(h.game, "damageNumbers");
         numbers |= dn != null && dn[0] != null;
      }
      assertTrue(numbers);
      assertEquals(5, en[0][3]); // type 4 fell: 60 experience and its loot, item 2
      assertEquals(1, h.game.itemCounts[2][1]);
      assertTrue(h.game.playerLevel == 2 && h.game.experience == 40); // 540 of 500
      assertEquals("等级提升", h.game.panelLines[0]);
      // Node 6 opens stage 5, where entity 0 is the boss.
      h = inStage(6); // the boss walks up, strikes and takes hits
      en = h.game.entities;
      for (int i = 0; i < 200 && h.game.hp == 100; i++) {
         h.frames(1);
      }
      assertTrue(en[0][1] < 200 && h.game.hp < 100);
      for (int i = 0; i < 30 && en[0][13] == 5000; i++) {
         h.key(-5); // enemyMaxHp[9]
      }
      assertTrue(en[0][13] < 5000);
   }

   @Test
   public void mapCursorFollowsTheSmallMapLinksToOpenNodesOnly() throws Exception {
      GameHarness h = onMap();
      // Table 1 rows are {stage, up, left, right, down}, with -1 where there is no link.
      short[][] links = new ResourceReader(getClass().getResourceAsStream("/smallMap.txt")).readTable(1);
      byte[] open = (byte[]) GameHarness.get(h.game, "clearedStages");
      // Keys follow the row's column order: up, left, right, down.
      int[] keys = {-1, -3, -4, -2};
      for (int n = 0; n < 2; n++) {
         // Pass 0 marks no stage cleared, so the cursor never moves; pass 1 marks all cleared, so
         // each key follows its link or stays put on -1.
         java.util.Arrays.fill(open, (byte) n);
         for (short[] row : links) {
            for (int d = 1; d < 5; d++) {
               h.game.mapNode = row[0];
               h.key(keys[d - 1]);
               assertEquals(n == 0 || row[d] == -1 ? row[0] : row[d], h.game.mapNode);
            }
         }
      }
   }

   private static int call(GameHarness h, String name, Object... args) throws Exception {
      Class i = int.class;
      // The argument count chooses the signature, (int) or (int, int); call then returns hp after
      // the invocation.
      Method m = GameState.class.getDeclaredMethod(name, args.length == 1 ? new Class[] {i} : new Class[] {i, i});
      m.setAccessible(true);
      m.invoke(h.game, args);
      return h.game.hp;
   }

   @Test
   public void damageIsAttackPlusWeaponCutByLevelGapDoubledOnCritLessUpTo5Percent() throws Exception {
      GameHarness h = inStage(2);
      // Entity 1 gets 24 * 79 / 100 = 18, and entity 2 gets the full 24.
      int[] base = {24 * 79 / 100, 24}; // 20 + 4; type 6 is a level above the weapon
      int crits = 0;
      for (int i = 0; i < 400; i++) {
         call(h, "calculateDamage", 0, 1 + i % 2);
         int c = (Integer) GameHarness.get(h.game, "critFlag");
         // A crit shifts left by critFlag, so 18 becomes 36; the spread allows 36 * 95 / 100 = 34
         // up to 36.
         int b = base[i % 2] << c;
         int d = (Integer) GameHarness.get(h.game, "damageDealt");
         assertTrue(d <= b && d >= b * 95 / 100);
         crits += c;
      }
      assertTrue(crits > 0 && crits < 100); // 6 %
   }

   @Test
   public void aHitTakesItsAmountThenGuards17FramesAndAnEmptyLifeKills() throws Exception {
      GameHarness h = inStage(2);
      // A hit of 30 takes hp from 100 to 70 and sets action 4.
      assertEquals(70, call(h, "hurtPlayer", 30));
      assertEquals(4, h.game.playerState[3]);
      // A second hit straight away changes nothing while the guard lasts.
      assertEquals(70, call(h, "hurtPlayer", 30));
      h.frames(17);
      // After 17 frames the guard is over, so 30 more brings hp to 40.
      assertEquals(40, call(h, "hurtPlayer", 30));
      h.frames(17);
      // A hit of 100 takes hp below zero, to -60, and on the next frame the action is 5.
      assertEquals(-60, call(h, "hurtPlayer", 100));
      h.frames(1);
      assertEquals(5, h.game.playerState[3]);
   }

   @Test
   public void levelsTake500Then900ExperienceAndGiveSetLevelsStats() throws Exception {
      GameHarness h = inStage(2);
      // 1399 passes level 1's 500, leaving 899, one short of level 2's 900.
      h.game.experience = 1399;
      h.frames(1);
      assertTrue(h.game.playerLevel == 2 && h.game.experience == 899);
      h.frames(40);
      assertEquals(2, h.game.playerLevel);
      h.game.experience++;
      h.frames(1);
      assertTrue(h.game.playerLevel == 3 && h.game.experience == 0);
      // The stats reached by levelling must match the ones setLevel(3) sets.
      int[] got = {h.game.maxHp, h.game.maxMp, (Integer) GameHarness.get(h.game, "attackPower")};
      h.game.setLevel(3); // 140, 96, 22
      assertArrayEquals(new int[] {h.game.maxHp, h.game.maxMp, (Integer) GameHarness.get(h.game, "attackPower")}, got);
   }
}
