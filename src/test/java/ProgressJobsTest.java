/*
 * Drives a GameHarness from the title with key presses and frame steps, and checks the chapter,
 * stage and saved fields along the way. Each test builds its own harness. enter forces a stage
 * load: it sets the stage, chapter 2 and flags[0], then waits for chapter 13 on that stage. Save
 * and load are checked across two harnesses, where the one built with false is expected to read
 * back what the earlier one saved.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** New game, continue, finishing a stage and the ending; the rule: what saveState writes to "yx" is read back. */
public final class ProgressJobsTest {
   /** Starts a stage the way the travel map's startChapter does (no tutorial demo). */
   private static void enter(GameHarness h, int stage) {
      h.game.stage = stage;
      h.game.chapter = 2;
      h.game.flags[0] = 0;
      // fireTo must succeed, so a stage that never reaches chapter 13 fails the calling test here
      // rather than at a later assertion.
      assertTrue(h.fireTo(13, stage));
   }

   @Test
   public void newGameScrollsTheStoryRunsTheTutorialAndHandsOverToPlay() throws Exception {
      GameHarness h = new GameHarness().toTitle();
      h.key(-5);
      assertTrue(h.until(3, 100));
      // The counter is 9 while the story scrolls and drops to 1 once the tutorial's talk opens;
      // the loop below waits up to 400 frames for that.
      assertEquals(9, h.game.tutorialFlow.counters[0]);
      // the story scrolls out by itself, then the tutorial's first talk opens
      for (int i = 0; i < 400 && !h.game.talking; i++) {
         h.frames(1);
      }
      assertEquals(1, h.game.tutorialFlow.counters[0]);
      assertTrue(h.fireTo(13, 37));
      // Holding -4 for 80 frames is expected to lead back to chapter 3 within 300 more frames,
      // with stage 30 set.
      h.hold(-4, 80);
      assertTrue(h.until(3, 300));
      assertEquals(30, h.game.stage);
      assertTrue(h.fireTo(13, 31));
      assertFalse(h.game.bossActive3);
      // stage 19 first runs its tutorial (TutorialFlow step 1, on stage 30), which hands over to stage 19
      enter(h, 18);
   }

   @Test
   public void finishingAStageSavesAndTheTravelMapShowsTheNextStage() throws Exception {
      GameHarness h = new GameHarness().toTitle();
      enter(h, 0);
      h.hold(-4, 80);
      assertTrue(h.until(25, 300));
      // Clearing stage index 0 sets clearedStages[1] to 1, so the cleared list sits one above the
      // stage index.
      assertEquals(1, ((byte[]) GameHarness.get(h.game, "clearedStages"))[1]);
      assertEquals(1, h.game.mapNode);
      // At node 1, -3 leaves mapNode unchanged, while -4 moves it from 1 to 2.
      h.key(-3);
      assertEquals(1, h.game.mapNode);
      h.key(-4);
      assertEquals(2, h.game.mapNode);
      // the village is left the same way, through the exit, to the map
      enter(h, 31);
      h.hold(-4, 100);
      assertTrue(h.until(25, 300));
   }

   @Test
   public void continueLoadsTheSavedGameIntoTheVillage() throws Exception {
      GameHarness h = new GameHarness().toTitle();
      h.key(-4);
      // A fresh title has flags[1] at 2; after the stage-0 save below, the harness built with
      // false reports 1.
      assertEquals(2, h.game.flags[1]);
      enter(h, 0);
      h.hold(-4, 80);
      assertTrue(h.until(25, 300));
      h = new GameHarness(false).toTitle();
      assertEquals(1, h.game.flags[1]);
      h.key(-5);
      assertTrue(h.until(13, 100));
      // Continue places the player in stage 31 and brings back extraBytes[0] and clearedStages[1]
      // from the record the first harness wrote.
      assertEquals(31, h.game.stage);
      assertEquals(1, ((byte[]) GameHarness.get(h.game, "extraBytes"))[0]);
      assertEquals(1, ((byte[]) GameHarness.get(h.game, "clearedStages"))[1]);
   }

   @Test
   public void theLastQuestDoneInTheVillageShowsTheClosingTextThenTheTitle() throws Exception {
      GameHarness h = new GameHarness().toTitle();
      enter(h, 31);
      QuestManager q = h.game.questManager;
      // Stage 99 is made both active and current with status 3, ready to hand in at NPC
      // stageTable[99][4]; the loop walks for at most 40 more frames until triggerId reaches it.
      q.activeStage = q.currentStage = 99;
      q.stageTable[99][1] = 3;
      h.hold(-4, 20);
      for (int i = 0; i < 40 && h.game.triggerId != q.stageTable[99][4]; i++) {
         h.hold(-4, 1);
      }
      h.key(-1);
      h.key(-5);
      assertTrue(h.game.allQuestsDone);
      h.fireTo(13, 31);
      // After the hand-in the game passes through chapters 16 and 20 before reaching 4, and each
      // wait is bounded.
      assertTrue(h.until(16, 200));
      assertTrue(h.until(20, 800));
      assertTrue(h.until(4, 200));
   }

   @Test
   public void whatSaveStateWritesToYxIsReadBack() throws Exception {
      // The harness is not taken to the title first, so saveState(1) writes the field values set
      // directly below.
      GameHarness h = new GameHarness();
      GameState g = h.game;
      g.itemCounts[30][1] = 3;
      g.playerLevel = 7;
      g.weaponLevels[2] = 4;
      g.weaponsOwned = 3;
      g.money = 1234;
      g.experience = 56;
      ((byte[]) GameHarness.get(h.game, "extraBytes"))[4] = 2;
      g.questManager.bonusValue = 9;
      g.questManager.activeStage = 5;
      g.questManager.stageTable[5][1] = 2;
      g.questManager.pendingStage = 4;
      g.phase = 1;
      g.hp = 77;
      g.currentWeapon = 2;
      g.saveState(1);
      // g is rebound to the new harness's state, so every assertion below reads values loaded by
      // continue, not the ones set above.
      h = new GameHarness(false).toTitle();
      g = h.game;
      h.key(-5);
      assertEquals(31, g.stage);
      assertEquals(3, g.itemCounts[30][1]);
      assertEquals(7, g.playerLevel);
      assertEquals(4, g.weaponLevels[2]);
      assertEquals(3, g.weaponsOwned);
      assertEquals(1234, g.money);
      assertEquals(56, g.experience);
      assertEquals(2, ((byte[]) GameHarness.get(h.game, "extraBytes"))[4]);
      assertEquals(9, g.questManager.bonusValue);
      assertEquals(5, g.questManager.activeStage);
      assertEquals(2, g.questManager.stageTable[5][1]);
      assertEquals(4, g.questManager.pendingStage);
      assertEquals(1, g.phase);
      assertEquals(77, g.hp);
      assertEquals(2, g.currentWeapon);
   }
}
