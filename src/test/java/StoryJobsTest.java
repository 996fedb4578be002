import static org.junit.Assert.*;
import org.junit.Test;
/** Talk and quests, status pages and death, with the quest and revive rules. */
public final class StoryJobsTest {
   private static GameHarness village() throws Exception {
      GameHarness h = new GameHarness().toVillage();
      assertEquals(13, h.game.chapter);
      return h;
   }

   /** From the village into stage 1 (stage index 0), as a stage load does. */
   private static GameHarness stageOne() throws Exception {
      GameHarness h = village();
      h.game.stage = 0;
      h.game.chapter = 2;
      h.game.flags[0] = 0;
      assertTrue(h.until(13, 200));
      return h;
   }

   /** Walks right into NPC npc's trigger, releases Up there and presses Fire; Fire pages the talk. */
   private static void talk(GameHarness h, int npc) {
      h.walkTo(npc);
      assertTrue(h.game.exitRequested);
      for (int i = 0; i < 20 && (i == 0 || h.game.talking); i++) {
         h.key(-5);
         h.frames(10);
      }
   }

   @Test
   public void npcTalkTakesTracksAndRewardsAQuest() throws Exception {
      GameHarness h = village();
      h.key(-5);                                           // Fire away from any NPC: an attack, no talk
      assertFalse(h.game.talking);
      talk(h, 0);                                          // quest 0 taken: its talk, then the task page
      assertEquals(33, h.game.chapter);
      assertEquals("和村长对话", GameHarness.text(h.game.gameScreen.mainPage, "label17"));
      assertEquals("金钱 100", GameHarness.text(h.game.gameScreen.mainPage, "label22"));
      h.key(-7);
      assertEquals(13, h.game.chapter);
      int exp = h.game.experience;
      talk(h, 0);                                          // back to its end NPC: done and rewarded
      assertEquals(4, h.game.questManager.stageTable[0][1]);
      assertEquals(100, h.game.money);
      assertEquals(exp + 50, h.game.experience);
      assertEquals(1, h.game.objects[1][12]);              // the next quest's NPC is marked
   }

   @Test
   public void statusPagesShowStateItemsWeaponsAndTasks() throws Exception {
      GameHarness h = village();
      h.game.itemCounts[0][1] = 3;
      h.game.itemCounts[30][1] = 1;
      h.game.questManager.pendingStage = 1;
      h.tap(10, 305);                                      // left soft area: the bag
      assertEquals(26, h.game.chapter);
      h.key(-5);
      assertEquals(30, h.game.chapter);
      assertEquals("100/100", GameHarness.text(h.game.gameScreen.mainPage, "label16"));
      h.key(-7);
      h.key(-2);
      h.key(-5);
      assertEquals(31, h.game.chapter);
      assertEquals("重生符 x 1", GameHarness.text(h.game.gameScreen.mainPage, "label18"));
      h.key(-7);
      h.key(-2);
      h.key(-2);
      h.tap(10, 305);                                      // left soft selects as Fire does
      assertEquals(32, h.game.chapter);
      assertEquals("鱼肠", GameHarness.text(h.game.gameScreen.mainPage, "label19"));
      h.tap(210, 305);
      h.tap(210, 305);
      assertEquals(13, h.game.chapter);
      h.tap(120, 305);                                     // the task icon opens the task page
      assertEquals(33, h.game.chapter);
   }

   @Test
   public void deathOffersTheReviveStoneOrEndsInTheVillage() throws Exception {
      GameHarness h = stageOne();
      h.game.itemCounts[30][1] = 1;
      h.game.hp = 0;
      h.frames(30);
      assertEquals("是否使用重生石", h.game.promptTitle);
      h.key(-6);                                           // 是: revived in place with full life
      assertEquals(h.game.maxHp, h.game.hp);
      assertEquals(0, h.game.itemCounts[30][1]);
      h.game.hp = 0;                            // no stone left: the paid revive page
      h.frames(30);
      assertEquals(29, h.game.chapter);
      assertEquals(2, h.game.smsPurchase.orderType);
      h.key(-7);                                           // declined: back to the village, full life
      assertTrue(h.until(2, 40));
      assertTrue(h.until(13, 200));
      assertEquals(31, h.game.stage);
      assertEquals(h.game.maxHp, h.game.hp);
   }

   @Test
   public void questGoalsCompareCountsAsTheirTableSays() throws Exception {
      QuestManager q = new GameHarness().game.questManager;
      q.thing = new short[][][] {{{0, 2, 0}, {1, 2, 0}, {2, 2, 0}, {3, 2, 4}}};
      int[][] expect = {{0, 1, 0, 0}, {0, 1, 0, 0}, {1, 0, 1, 1}, {1, 0, 0, 1}, {1, 0, 0, 0}};
      for (int n = 0; n < expect.length; n++) {
         q.thingCount[0] = n;
         for (int kind = 0; kind < 4; kind++) {
            assertEquals("count " + n + " kind " + kind, expect[n][kind] == 1, q.meetsCondition(0, kind));
         }
      }
   }

   @Test
   public void itemQuestOpensAtItsNpcEndsAtItsEndNpcAndTakesTheItems() throws Exception {
      GameHarness h = village();
      QuestManager q = h.game.questManager;
      q.stageTable[0] = new short[] {0, 1, 2, -1, 3, -1, 0, 0, 0};   // bring 2 HP potions from NPC 2 to NPC 3
      q.thing[0] = new short[][] {{0, 2, 0}};
      q.rewardTable[0] = new short[] {0, 4, 1};                       // a revive stone
      h.game.triggerId = 1;
      q.activateStage();
      assertEquals(-1, q.activeStage);                                // not its start NPC
      h.game.triggerId = 2;
      q.activateStage();
      assertEquals(2, q.stageTable[0][1]);
      h.game.itemCounts[0][1] = 1;
      h.frames(2);
      assertEquals(2, q.stageTable[0][1]);                            // 1 of 2: still open
      h.game.itemCounts[0][1] = 3;
      h.frames(2);
      assertEquals(3, q.stageTable[0][1]);
      assertEquals(2, h.game.objects[3][12]);                         // the end NPC is marked
      q.completeStage();
      assertEquals(3, q.stageTable[0][1]);                            // still at the start NPC
      h.game.triggerId = 3;
      q.completeStage();
      assertEquals(4, q.stageTable[0][1]);
      assertEquals(1, h.game.itemCounts[0][1]);
      assertEquals(1, h.game.itemCounts[30][1]);
      assertEquals(1, q.currentStage);
   }

   @Test
   public void onlyKillsOfTheQuestMonsterCount() throws Exception {
      GameHarness h = stageOne();
      QuestManager q = h.game.questManager;
      q.inStageBonus = true;
      q.bonusValue = 4;
      int[][] en = h.game.entities;
      assertEquals(6, en[1][0]);
      en[1][13] = 0;
      h.frames(5);
      assertEquals(0, q.thingCount[31]);
      assertEquals(4, en[0][0]);
      en[0][13] = 0;
      h.frames(5);
      assertEquals(1, q.thingCount[31]);
   }

   @Test
   public void declinedReviveStoneIsKeptAndNoPaidOrderOpens() throws Exception {
      GameHarness h = village();
      h.game.itemCounts[30][1] = 1;
      h.game.hp = 0;
      h.frames(30);
      h.key(-7);                                           // 否
      for (int i = 0; i < 60 && h.game.chapter != 2; i++) {
         h.frames(1);
         assertNotEquals(29, h.game.chapter);
      }
      assertTrue(h.until(13, 200));
      assertEquals(1, h.game.itemCounts[30][1]);
      assertEquals(h.game.maxHp, h.game.hp);
   }
}
