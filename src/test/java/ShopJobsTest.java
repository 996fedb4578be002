/*
 * Runs the shop, weapon level-up and SMS order flows by talking to village NPCs and then pressing
 * keys, checking money, item counts, weapon levels and page labels. talkTo sets the money first,
 * then presses -5 every 10 frames, up to 20 times, until the chapter leaves 13. Paid results are
 * simulated by setting smsState to 1 and calling onSmsResult(true), because SmsSender.send answers
 * each order with onSmsResult(false).
 */
import static org.junit.Assert.*;
import org.junit.Test;
/** The shop, the weapon level-up and the paid (SMS) orders, with their rules. */
public final class ShopJobsTest {
   /** From the title into the village (as the tutorial's end does), walks to NPC npc and talks until its page opens. */
   private static GameHarness talkTo(int npc, int money) throws Exception {
      GameHarness h = new GameHarness().toVillage();
      assertEquals(13, h.game.chapter);
      h.game.money = money;
      h.walkTo(npc);
      // Twenty tries bound the loop; an NPC that never opens a page leaves the chapter at 13, so
      // the caller's chapter assertion fails.
      for (int i = 0; i < 20 && h.game.chapter == 13; i++) {
         h.key(-5);
         h.frames(10);
      }
      return h;
   }

   @Test
   public void shopBuysAndSellsItems() throws Exception {
      GameHarness h = talkTo(1, 1000);
      assertEquals(28, h.game.chapter);
      h.keys(-5, -5, -1, -5);           // 购买, 血, quantity 2, confirm
      assertEquals(34, h.game.chapter);
      // Two potions at 300 each take 1000 down to 400; the next one, also at 300, leaves 100.
      assertEquals(400, h.game.money);
      assertEquals(2, h.game.itemCounts[0][1]);
      h.keys(-2, -5, -5);               // 气 x1
      assertEquals(100, h.game.money);
      assertEquals("1", GameHarness.text(h.game.gameScreen.mainPage, "label26"));
      h.keys(-7, -2, -5);               // back to the shop, 卖出
      assertEquals(35, h.game.chapter);
      // Each sells for a tenth of 300, so two bring 60 and money goes from 100 to 160; with that
      // stock at 0, label15 names the remaining item and label18 is empty.
      h.keys(-5, -1, -5);               // sell both 血 at 300/10
      assertEquals(160, h.game.money);
      assertEquals(0, h.game.itemCounts[0][1]);
      assertEquals("补气药", GameHarness.text(h.game.gameScreen.mainPage, "label15"));
      assertEquals("", GameHarness.text(h.game.gameScreen.mainPage, "label18"));
   }

   @Test
   public void weaponLevelUpShowsCostAndStatsAndSpendsMoney() throws Exception {
      GameHarness h = talkTo(3, 1000);
      assertEquals(27, h.game.chapter);
      short[][] w = h.game.weaponStats[h.game.currentWeapon];
      Widget page = h.game.gameScreen.mainPage;
      // The shown cost is w[3][1] times 10, the same amount spent below; w[4] holds the two stats
      // shown before the upgrade and w[0][2] the one shown after.
      assertEquals("" + w[3][1] * 10, GameHarness.text(page, "label50"));
      assertEquals("" + w[4][0], GameHarness.text(page, "label49"));
      assertEquals("" + w[4][1], GameHarness.text(page, "label56"));
      h.keys(-5, -5);                   // 是否升级, yes
      assertEquals(2, h.game.weaponLevels[h.game.currentWeapon]);
      assertEquals(1000 - w[3][1] * 10, h.game.money);
      assertEquals("2", GameHarness.text(page, "label43"));
      assertEquals("" + w[0][2], GameHarness.text(page, "label53"));
   }

   @Test
   public void paidOrderIsAnsweredUnpaidAndGrantsNothing() throws Exception {
      GameHarness h = talkTo(3, 1000);
      h.keys(48, -5, -5, -6);           // weapon to max by SMS: offer, confirm page, prompt, send
      // smsState 2 and the failure text mark an unpaid answer, and the level and money stay
      // unchanged.
      assertEquals(2, h.game.smsPurchase.smsState);
      assertTrue(GameHarness.text(h.game.gameScreen.smsPage, "textbox0").startsWith("短信发送失败"));
      assertEquals(1, h.game.weaponLevels[h.game.currentWeapon]);
      assertEquals(1000, h.game.money);
      h.keys(-6);
      assertEquals(27, h.game.chapter);
   }

   @Test
   public void buyingMoreThanTheMoneyCoversOpensTheCoinOrder() throws Exception {
      GameHarness h = talkTo(1, 400);
      // 600 exceeds 400, so chapter 29 opens with orderType 3 instead of a purchase, and nothing
      // is charged or added.
      h.keys(-5, -5, -1, -5);           // 2 x 300 > 400
      assertEquals(29, h.game.chapter);
      assertEquals(3, h.game.smsPurchase.orderType);
      assertEquals(400, h.game.money);
      assertEquals(0, h.game.itemCounts[0][1]);
   }

   @Test
   public void sellingWithAnEmptyBagDoesNothing() throws Exception {
      GameHarness h = talkTo(1, 50);
      h.keys(-2, -5, -5);
      assertEquals(35, h.game.chapter);
      // With nothing to sell, the confirm presses leave the money unchanged and the chapter at 35.
      assertFalse(h.game.active);
      assertEquals(50, h.game.money);
   }

   @Test
   public void sellingClampsMoney() throws Exception {
      GameHarness h = talkTo(1, 999990);
      h.game.itemCounts[1][1] = 1;
      // 999990 plus the item's sale price would pass 999999, so money is capped there.
      h.keys(-2, -5, -5, -5);
      assertEquals(999999, h.game.money);
   }

   @Test
   public void levelUpNeedsTheFullCost() throws Exception {
      GameHarness h = talkTo(3, 0);
      // One coin short of w[3][1] times 10 opens chapter 29, the page the coin order also uses,
      // and the weapon does not level up.
      h.game.money = h.game.weaponStats[0][3][1] * 10 - 1;
      h.keys(-5);
      assertEquals(29, h.game.chapter);
      assertEquals(1, h.game.weaponLevels[0]);
   }

   @Test
   public void levelTenIsTheLimit() throws Exception {
      GameHarness h = talkTo(3, 5000);
      h.game.weaponLevels[0] = 10;
      h.keys(-5, -5);
      assertEquals(10, h.game.weaponLevels[0]);
      assertEquals(5000, h.game.money);
      // At level 10 the cost label shows -- and the confirm charges nothing.
      assertEquals("--", GameHarness.text(h.game.gameScreen.mainPage, "label50"));
   }

   @Test
   public void paidWeaponOrderGrantsLevelTen() throws Exception {
      GameHarness h = talkTo(3, 0);
      h.keys(48, -5, -5, -6);           // sent, answered unpaid by the stand-in
      // smsState 1 before the true answer makes it count as paid; state 3 follows, with the level
      // set to 10.
      h.game.smsPurchase.smsState = 1;           // the billing service's paid answer, test only
      h.game.smsPurchase.onSmsResult(true);
      assertEquals(3, h.game.smsPurchase.smsState);
      assertEquals(10, h.game.weaponLevels[0]);
   }

   @Test
   public void paidLargeCoinOrderGrantsOnTheSecondMessageOnly() throws Exception {
      GameHarness h = talkTo(1, 950000);
      h.game.smsPurchase.sendOrder(3);
      h.keys(-2, -5, -5, -6);           // 31: 100000 coins, two messages; unpaid first
      assertEquals(950000, h.game.money);
      h.game.smsPurchase.smsState = 1;           // paid answers, test only
      h.game.smsPurchase.onSmsResult(true);
      assertEquals(10, h.game.smsPurchase.smsState);
      assertEquals(950000, h.game.money);
      // The first paid answer left smsState at 10 with money unchanged; only this second one adds
      // the coins, and 950000 plus 100000 is capped at 999999.
      h.game.smsPurchase.smsState = 1;
      h.game.smsPurchase.onSmsResult(true);
      assertEquals(999999, h.game.money);
   }
}
