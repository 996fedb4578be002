import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Every widget field can be null until its page is loaded, and several refreshers guard on chapter
 * alone, so they expect mainPage to be loaded for that chapter.
 */
public final class GameScreen {
    /**
     * The three label numbers that refreshTitlePage fills, matching the three columns of
     * titleIconTable: label2, label3 and label6.
     */
    private byte[] titleLabelIds = new byte[]{2, 3, 6};
    /**
     * Six rows, one per value of flags[1], each giving a titleImages index for the three title
     * labels, or -1 to clear one. For example, flags[1] = 1 reads {3, 2, -1}, so label2 gets
     * titleImages[3], label3 gets titleImages[2] and label6 is cleared.
     */
    private byte[][] titleIconTable = new byte[][]{{1, 2, -1}, {3, 2, -1}, {-1, -1, 4}, {-1, -1, 5}, {-1, -1, 6}, {-1, -1, 7}};
    /**
     * Item id for each buy slot, indexed by purchaseAction: 0 and 1 map to themselves and slot 2
     * maps to row 30, which holds the revive item.
     */
    private byte[] itemIds = new byte[]{0, 1, 30};
    /**
     * Weapon names indexed by currentWeapon. The four entries fix the valid weapon range at 0..3
     * for every page that shows a name.
     */
    private String[] weaponTitles = new String[]{"鱼肠", "雄剑干将", "巨阙", "雌雄双剑"};
    /**
     * Indexed by column 2 of a quest thing entry in buildTaskLines when the target is an enemy
     * kill count.
     */
    String[] enemyNames = new String[]{"剑兵", "盾剑兵", "弓兵", "重剑兵", "乌鸦", "蝙蝠", "野狼", "刺猬", "飞贼", 
   									"强盗", "机关虫", "飞贼首领", "剑侠若柏", "机关神兵", "左", "臂", "楚王", "强盗薛霸", "机关兵"};
    /**
     * Indexed by column 4 of a quest stage row, both for talk objectives and for the task giver
     * line.
     */
    String[] npcNames = new String[]{"村长", "商人", "小竹子", "欧冶子", "母亲"};
    /**
     * Indexed by the reward type at the odd positions of a rewardTable row. Types 0..4 are the
     * valid range.
     */
    private String[] rewardNames = new String[]{"经验", "金钱", "补血药", "补气药", "重生符"};
    /**
     * Each area holds six map nodes, and refreshStageTitle picks the area from mapNode / 6.
     */
    private String[] areaNames = new String[]{"南山", "竹林", "街道", "王墓", "王宫"};
    private String[] priceTexts = new String[]{"2元", "4元", "6元", "4元"};
    /**
     * Price label for each row of the sell page (panelType 1). The five entries match the five
     * rows of listLabels[1].
     */
    private String priceLabels[] = new String[] { "label14", "label17", "label20", "label23", "label26" };
    /**
     * Row text labels indexed [panelType][row]. Row 0 is the item page with six rows and row 1 is
     * the sell page with five, so maxLines passed to fillListLabels must not exceed that panel's
     * row count.
     */
    private String listLabels[][] = new String[][] { { "label16", "label18", "label20", "label22", "label24","label26" }, { "label15", "label18", "label21", "label24", "label27" }};
    /**
     * Cursor marker labels with the same shape as listLabels. fillListLabels clears all of them
     * before marking the selected row.
     */
    private String cursorLabels[][] = new String[][] { { "label37", "label38", "label39", "label40", "label41","label42" }, { "label37", "label38", "label39", "label40", "label41" }};
    /**
     * Indexed [column][stat]: column 0 is the current level (label44 attack, label49 crit) and
     * column 1 is the next or maximum level (label53, label56).
     */
    private byte statLabelIds[][] = new byte[][] { {44,49}, {53,56}};
    public String[] helpLines = { 
    	"应用说明", "干将莫邪之子为父报仇，", "踏上修仙问道之路，", "手持神兵利刃，", "成就一代剑侠宗师！", 
    	"操作说明", "导航左、导航右键左右移动；", "导航中键攻击,", "导航上键向上跳跃；", "导航下键下蹲,","下蹲时导航左、导航右键","左右滚动；", "点技能图标键 使用技能", "点换武器图标 切换武器" 
    	};
    // row 0: shop prices, row 1: sell values indexed by item id
    short itemPrices[][] = new short[][] {{300,300,9999},{300,300,60,80,70,120,100,110,160,150,140,200,180,190,220,240,230,300,600,850,1300,1800,50,90,130,170,210,0,250,0,9999,0,0,0,0}};
    /**
     * Set by sendSms only when it takes the sending path. handleCommand reads it right after
     * sendSms to decide whether to call sendCurrentSms.
     */
    public boolean smsReady;
    /**
     * 0 after a buy-page refresh and 1 after a sell-page refresh. refreshBuySellPage rebuilds the
     * sell list only on the switch from 0 to 1.
     */
    private int lastSection=0;
    /**
     * Built by buildTaskLines and read by refreshTaskDetail. It is set to null again when the task
     * page closes, so refreshTaskDetail relies on buildTaskLines having run since the page opened.
     */
    private String[] detailLines;
    /**
     * Recomputed on every refreshStatePage call from base attack plus the current weapon's attack.
     */
    private int totalAttack;
    /**
     * Buy slot picked by the last shop command (0, 1 or 2), or -1 when the command was not a
     * purchase.
     */
    int purchaseAction = -1;
    /**
     * Volume captured from the renderer before the sound page opens from the pause menu.
     */
    int savedVolume;
    /**
     * When nonzero, leaving the task page goes straight back to play (chapter 13) instead of the
     * bag. Leaving that way resets it to 0.
     */
    int confirmFlag;
    GameState game;
    /**
     * Handle returned by ScreenUtil.init. Every page in this class is loaded through its loadPage.
     */
    public ScreenUtil uid;
    /**
     * openMainPage replaces mainPage, and closing a sub-page sets it to null, which is how
     * handleCommand tells whether pause.uid or weaponlvup.uid must be reloaded.
     */
    public Widget mainPage=null;
    public Widget statusPage=null;
	public Widget titlePage=null;
	public Widget loadingPage=null;
	public Widget bagPage=null;
	public Widget storePage=null;
	public Widget smsPage=null;
	/**
	 * Order index stored by prepareSms while the confirmation page shows, then passed to sendSms
	 * when the player accepts.
	 */
	private int pendingOrder = 0;

	/**
	 * Holds the itemCounts rows themselves, not copies, so a row's [0] is the item id and its [1]
	 * is the live count. flags[1] indexes it as the list cursor.
	 */
	Vector visibleItems;	
	/**
	 * Cleared to 0 when a purchase fails for lack of money.
	 */
	int inputMask;
	/**
	 * Index in visibleItems of the first row shown. moveSelection keeps it so the cursor row stays
	 * on screen.
	 */
	int scrollOffset;
	/**
	 * After fillListLabels, the exclusive end index of the rows drawn, at most scrollOffset +
	 * maxLines.
	 */
	int itemCount;
	/**
	 * Item id either highlighted on the sell page or chosen to buy on the shop page.
	 */
	int selectedItemId;
	
	/**
	 * Only the loading page is loaded here. Every other page is loaded on demand when its chapter
	 * is entered.
	 */
	public GameScreen(GameState game)
	{
		byte[] leftRight = {-1, 1};
		byte[] rightLeft = {1, -1};
		this.game=game;
		// init binds ScreenUtil to this screen and returns the loader that loadPage uses below, so
		// it must come first.
		uid=ScreenUtil.init(this);
		// Matches the 240x320 view bounds that drawSprites uses for culling.
		ScreenUtil.setSize(240, 320);
		// The listener gets this screen so that page-load callbacks can reach its fields.
		ScreenUtil.setListener(new PageLoadListener(this));

        //game progress
        if (null == loadingPage)
            loadingPage = uid.loadPage("/ui/loading.uid");
	}
	/**
	 * Prefixes "/ui/" to the file name, so "pause.uid" loads "/ui/pause.uid". The old page
	 * reference is dropped first, so mainPage is null while the load runs.
	 */
	public final void openMainPage(String pageName)
	{
        mainPage = null;
        mainPage = uid.loadPage("/ui/"+pageName);
    }

	/**
	 * Loads an SMS page the same way as openMainPage. The sms2 and sms3 pages also get pageMode 2.
	 */
	public final void openSmsPage(String pageName)
    {
        smsPage = null;
        smsPage = uid.loadPage("/ui/"+pageName);
        if(pageName.equals("sms2.uid")||pageName.equals("sms3.uid")){
        	smsPage.pageMode=2;
        }
    }

	/**
	 * Runs only with boostFlag 1 on the pause menu (chapter 14). It sets three labels each from
	 * flags[50] and flags[51].
	 */
	public final void refreshPauseMenu() {
        if (game.boostFlag == 1 && game.chapter == 14)
        {
            if (null != mainPage)
            {
                mainPage.getLabel("label10").setState(game.flags[50]);
                mainPage.getLabel("label11").setState(game.flags[50]);
                mainPage.getLabel("label26").setState(game.flags[50]);
                mainPage.getLabel("label13").setState(game.flags[51]);
                mainPage.getLabel("label14").setState(game.flags[51]);
                mainPage.getLabel("label28").setState(game.flags[51]);
            }
        }
    }
	/**
	 * Fills textbox0 only on chapter 7 and only when a page is loaded.
	 */
	public final void showServiceHotline() {
        if (game.chapter == 7 && null != mainPage)
        {
            mainPage.getLabel("textbox0").setText("客服电话：,4000000000,010-00000000");
        }
	}
	/**
	 * Updates the sent counters on an offer page (smsState 0) by orderType. Type 0 shows
	 * retryCountD of 2. Type 1 shows a per-weapon counter against totals 1, 2, 3 and 2 for weapons
	 * 0, 1, 2 and 3; weapon 0 has no counter and shows 1/1 only once its level is 10. Type 3 shows
	 * the current money.
	 */
	public final void refreshSmsPage() {
        if (null == smsPage)
            return;
        if (game.smsPurchase.orderType == 0 && game.smsPurchase.smsState == 0)
        {
            smsPage.getLabel("label29").setText("共2条，已发送"+game.smsPurchase.retryCountD+"条" );
        } 
        else if (game.smsPurchase.orderType == 1 && game.smsPurchase.smsState == 0)
        {
        	if (game.currentWeapon==0)
        	{
        		if(game.weaponLevels[game.currentWeapon]==10)
        			smsPage.getLabel("label57").setText("已发送1/1");
        		else
        			smsPage.getLabel("label57").setText("已发送0/1");
        	}else if (game.currentWeapon==1)
        		smsPage.getLabel("label57").setText("已发送"+game.smsPurchase.retryCountA+"/2");   
        	else if (game.currentWeapon==3)
        		smsPage.getLabel("label57").setText("已发送"+game.smsPurchase.retryCountC+"/2"); 
        	else if (game.currentWeapon==2)
        		smsPage.getLabel("label57").setText("已发送"+game.smsPurchase.retryCountB+"/3");
        }
        else if (game.smsPurchase.orderType == 3 && game.smsPurchase.smsState == 0)
        {
            smsPage.getLabel("label25").setText(Integer.toString(game.money));
        }

        if (game.smsPurchase.orderType == 3 && game.smsPurchase.smsState == 0)
        {
            smsPage.getLabel("label25").setText(Integer.toString(game.money));
        }
        smsPage.refresh();
    }
	/**
	 * When game is not active, it closes the panel and opens a send prompt, leaving smsReady
	 * untouched. Otherwise it records the order, switches smsState to 1, shows the sending page
	 * and sets smsReady.
	 */
	private void sendSms(int orderType)
	{
        if (!game.active)
        {
            game.closePanel();
            game.openPrompt("是否发送短信", 0, 1);
        }
        else
        {
            // The order index chosen through prepareSms becomes the purchase stage for the send
            // that follows.
            game.smsPurchase.stage = orderType;
            game.smsPurchase.smsState = 1;
            // smsPage is replaced by the status page, and its two images are then cleared.
            openSmsPage("smsstate.uid");
            smsPage.getLabel("label3").setImage(null);
            smsPage.getLabel("label21").setImage(null);
            // Deactivates the game before flagging ready, so the caller's sendCurrentSms runs with
            // input paused.
            game.deactivate();
            smsReady=true;
        }
	}
    /**
     * smsState 10 marks the confirmation page as showing, and LSOFT then sends pendingOrder.
     * Callers set textbox0 on the new sms6 page right after this returns.
     */
    private void prepareSms(int i) {
        game.smsPurchase.smsState = 10;
        pendingOrder = i;
        game.gameScreen.openSmsPage("sms6.uid");
	}
    /**
     * Runs only on chapter 4 with the title page loaded. It places up to three icons chosen by the
     * flags[1] row of titleIconTable.
     */
    public final void refreshTitlePage() {
        if (game.chapter == 4 && null != titlePage)
        {
            for (int i = 0; i < 3; i++)
            {
                // flags[1] selects a row of titleIconTable, so it must stay within 0..5. A -1
                // entry clears the icon instead of indexing titleImages.
                if (titleIconTable[game.flags[1]][i] != -1)
                {
                    // Label names are built as "label" plus the id, for example "label3" for
                    // titleLabelIds[1].
                    titlePage.getLabel(new StringBuffer().append("label")
                                                   .append(titleLabelIds[i]).toString())
                                                   .setImage(game.titleImages[titleIconTable[game.flags[1]][i]]);
                }
                else
                    titlePage.getLabel(new StringBuffer().append("label")
                                                   .append(titleLabelIds[i]).toString()).setImage(null);
            }

            titlePage.refresh();
        }
	}
    /**
     * Runs on chapter 25. Node 32 is shown as the village; any other node shows area-step, with
     * nodes counted from 1. mapNode 8 gives areaNames[1] and 8 % 6 = 2, so "竹林-2". mapNode 12 has
     * remainder 0, so it shows the previous area, areaNames[1], with step 6, giving "竹林-6".
     */
    public final void refreshStageTitle() {
        if (game.chapter == 25)
        {
            if (game.mapNode == 32)
                mainPage.getLabel("label1").setText("村庄");
            else
                if (game.mapNode % 6 != 0)
                    mainPage.getLabel("label1").setText(new StringBuffer().append(areaNames[game.mapNode /
                                6]).append("-").append(game.mapNode % 6).toString());
                else
                    mainPage.getLabel("label1").setText(new StringBuffer().append(areaNames[(game.mapNode /
                                    6) - 1]).append("-").append(6).toString());
        }
	}
    /**
     * Shows the two-digit counts of itemCounts rows 0 and 1 as digit images in four labels starting
     * at label<item>. The tens digit is blanked when it is zero, so 7 shows only "7". Counts of
     * 100 or more would index past the tens-digit image range.
     */
    public final void fillItemLabels(Widget wid, int item) {
        if (game.itemCounts[0][1] / 10 == 0)
        {
            wid.getLabel(new StringBuffer().append("label").append(item).toString())
               .setImage(null);
        }
        else
        {
            wid.getLabel(new StringBuffer().append("label").append(item).toString())
               .setImage(game.hudImages[game.itemCounts[0][1] / 10]);
        }

        // The units digit is always drawn, so a count of 0 shows a single "0".
        wid.getLabel(new StringBuffer().append("label").append(item + 1).toString())
           .setImage(game.hudImages[game.itemCounts[0][1] % 10]);

        // The second count, from itemCounts row 1, fills labels item+2 and item+3 the same way.
        if (game.itemCounts[1][1] / 10 == 0)
        {
            wid.getLabel(new StringBuffer().append("label").append(item + 2).toString())
               .setImage(null);
        }
        else
        {
            wid.getLabel(new StringBuffer().append("label").append(item + 2).toString())
               .setImage(game.hudImages[game.itemCounts[1][1] / 10]);
        }

        wid.getLabel(new StringBuffer().append("label").append(item + 3).toString())
           .setImage(game.hudImages[game.itemCounts[1][1] % 10]);
    }
    /**
     * Loading progress is flags[0] as a percentage of 15 steps on screen 2 and of 12 steps on
     * the others. For example, 6 of 12 shows 50.
     */
    public final void refreshProgress() {
        // These four chapters show the loading page, and the percentage is written only there.
        if (((game.chapter == 2) ||
                (game.chapter == 22) ||
                (game.chapter == 20) ||
                (game.chapter == 17)) && null != loadingPage)
        {
            if (game.chapter != 2)
                loadingPage.getLabel("progress0")
                   .setText(Integer.toString((game.flags[0] * 100) / 12));
            else
                loadingPage.getLabel("progress0")
                   .setText(Integer.toString((game.flags[0] * 100) / 15));
            // Redraws the page so the new percentage shows right away.
            loadingPage.refresh();
        }
    }
    /**
     * The percentages assume maxHp and maxMp are nonzero; zero would cause an integer division by
     * zero.
     */
    public final void refreshStatusPage() {
        if (null != statusPage)
        {
            // Shows hp as a whole percentage rounded down; for example, 45 of 60 gives 4500 / 60 =
            // 75.
            statusPage.getLabel("progress0")
               .setText(Integer.toString((game.hp * 100) / game.maxHp));
            statusPage.getLabel("progress1")
               .setText(Integer.toString((game.mp * 100) / game.maxMp));
            // hudImages2 holds a weapon icon at 1 + weapon and a second per-weapon image at 5 +
            // weapon, so four weapons use indices 1..8.
            statusPage.getLabel("label25").setImage(game.hudImages2[1 + game.currentWeapon]);
            statusPage.getLabel("label27").setImage(game.hudImages2[5 + game.currentWeapon]);

            // The two item counts fill label19 through label22.
            fillItemLabels(statusPage, 19);
            statusPage.refresh();
        }
    }
    /**
     * Chapter 34 is the buy page and chapter 35 is the sell page, both on mainPage.
     */
    public final void refreshBuySellPage() {
        if (game.chapter == 34)
        {
            // Resetting this makes the next sell-page refresh rebuild the item list.
            lastSection = 0;
            // Money goes to label24 and the owned count of the selected buy slot goes to label26.
            mainPage.getLabel("label24").setText(Integer.toString(game.money));
            // Buy slot 2 is the revive item, which is stored at itemCounts row 30 rather than row
            // 2.
            if (mainPage.selIndex!=2)
            mainPage.getLabel("label26")
               .setText(Integer.toString(game.itemCounts[mainPage.selIndex][1]));
            else mainPage.getLabel("label26")
            .setText(Integer.toString(game.itemCounts[30][1]));
        }
        else
            if (game.chapter == 35)
            {
                // Rebuilds once on entering the sell view, since purchases may have added or used
                // up rows. Later refreshes reuse visibleItems, whose rows show live counts.
                if(lastSection==0)
                 buildItemList();
                lastSection=1;
                mainPage.getLabel("label36").setText(Integer.toString(game.money));
                // Draws the sell list (panel 1) with up to five rows.
                fillListLabels(mainPage, 1, 5);
            }
    }

    /**
     * weaponStats is indexed [weapon][stat][level-1] for the current value. Both columns show
     * stat 0 (attack) and stat 4 (crit). Level 10 is the maximum, so the next-level column
     * shows "--" at level 10 instead of reading index 10.
     */
    public final void refreshWeaponPage() {
        if (game.chapter == 27)
        {
            // Shows name, level, money and icon for the current weapon, using the same label
            // numbers that refreshUpgradePage uses on the SMS page.
            mainPage.getLabel("label42").setText(weaponTitles[game.currentWeapon]);
            mainPage.getLabel("label43")
               .setText(Integer.toString(game.weaponLevels[game.currentWeapon]));
            mainPage.getLabel("label57").setText(Integer.toString(game.money));
            mainPage.getLabel("label58").setImage(game.hudImages2[1 + game.currentWeapon]);
            // The next-level fields read index level, which is the next level's slot in
            // weaponStats. This read is only valid below level 10.
            if (game.weaponLevels[game.currentWeapon] < 10)
            {
                mainPage.getLabel("label52")
                   .setText(Integer.toString(game.weaponLevels[game.currentWeapon] + 1));
                // Stat 3 at the next level, times 10. For example, at level 4 it reads
                // weaponStats[w][3][4], the level-5 value.
                mainPage.getLabel("label50").setText(Integer.toString(game.weaponStats[game.currentWeapon][3][game.weaponLevels[game.currentWeapon]]*10));
            }
            else
            {
                mainPage.getLabel("label52").setText("--");
                mainPage.getLabel("label50").setText("--");
            }

            // i = 0 writes attack (stat 0) and i = 1 writes crit (stat 4). Each is written to the
            // current column first and then to the next-level column.
            for (int i = 0; i < 2; i++)
            {
                if (i != 1)
                    mainPage.getLabel(new StringBuffer().append("label")
                                                   .append(statLabelIds[0][0]).toString())
                                                   .setText(Integer.toString(game.weaponStats[game.currentWeapon][0][game.weaponLevels[game.currentWeapon] -
                                1]));
               
                else
                    mainPage.getLabel(new StringBuffer().append("label")
                                                   .append(statLabelIds[0][1]).toString())
                                                   .setText(Integer.toString(game.weaponStats[game.currentWeapon][4][game.weaponLevels[game.currentWeapon] -
                                1]));

                // Index level, not level - 1, reads the value for the level after the current one.
                if (game.weaponLevels[game.currentWeapon] < 10)
                    mainPage.getLabel(new StringBuffer().append("label")
                                                   .append(statLabelIds[1][i]).toString())
                                                   .setText(Integer.toString(game.weaponStats[game.currentWeapon][i != 1 ? 0 : 4][game.weaponLevels[game.currentWeapon]]));
               
                else
                    mainPage.getLabel(new StringBuffer().append("label")
                                                   .append(statLabelIds[1][i]).toString()).setText("--");
            }
        }
    }
    /**
     * Runs only on chapter 29 with an offer page for a weapon upgrade (orderType 1, smsState 0).
     * It compares current stats with level-10 stats, since this purchase raises the weapon to the
     * maximum.
     */
    public final void refreshUpgradePage() {
        if (game.chapter == 29 &&
                null != smsPage)
        {
            if (!(game.smsPurchase.orderType == 1 && 
                game.smsPurchase.smsState == 0))
                return;
            smsPage.getLabel("label42").setText(weaponTitles[game.currentWeapon]);
            smsPage.getLabel("label43")
               .setText(Integer.toString(game.weaponLevels[game.currentWeapon]));
            smsPage.getLabel("label58").setImage(game.hudImages2[1 + game.currentWeapon]);
            // The target level is always shown as 10, matching the maximum that refreshWeaponPage
            // enforces.
            smsPage.getLabel("label52").setText("10");

            for (int i = 0; i < 2; i++)
            {
                if (i != 1)
                    smsPage.getLabel(new StringBuffer().append("label")
                                                   .append(statLabelIds[0][0]).toString())
                                                   .setText(Integer.toString(game.weaponStats[game.currentWeapon][0][game.weaponLevels[game.currentWeapon] -
                                1]));
                else
                    smsPage.getLabel(new StringBuffer().append("label")
                                                   .append(statLabelIds[0][1]).toString())
                                                   .setText(new StringBuffer().append(game.weaponStats[game.currentWeapon][4][game.weaponLevels[game.currentWeapon] -
                                1]).append("%").toString());

                // Index 9 is the level-10 slot, used here as the right-hand column whatever the
                // current level is.
                if (i != 1)
                    smsPage.getLabel(new StringBuffer().append("label")
                                                   .append(statLabelIds[1][0]).toString())
                                                   .setText(Integer.toString(game.weaponStats[game.currentWeapon][0][9]));
                else
                    smsPage.getLabel(new StringBuffer().append("label")
                                                   .append(statLabelIds[1][1]).toString())
                                                   .setText(new StringBuffer().append(game.weaponStats[game.currentWeapon][4][9])
                                                                              .append("%").toString());
            }

            // priceTexts is indexed by currentWeapon, so it needs one entry per weapon (four).
            smsPage.getLabel("label75")
               .setText(new StringBuffer().append("资费").append(priceTexts[game.currentWeapon])
                                          .append("，2元/条").toString());
            // The page is redrawn once, after every label is set.
            smsPage.refresh();
        }
	}
    /**
     * Runs on chapter 32. When questManager.pendingStage is below 1 every field is blanked, and
     * otherwise the current weapon's name, level, stats and icon are shown.
     */
    public final void refreshEquipPage() {
        if (game.chapter == 32)
        {
            if (game.questManager.pendingStage < 1)
            {
                mainPage.getLabel("label19").setText("");
                mainPage.getLabel("label20").setText("");

                for (int i = 0; i < 3; i++)
                    mainPage.getLabel(new StringBuffer().append("label").append(i +
                            21).toString()).setText("");

                mainPage.getLabel("label17").setImage(null);
                mainPage.getLabel("label25").setText("");
            }
            else
            {
                mainPage.getLabel("label19").setText(weaponTitles[game.currentWeapon]);
                mainPage.getLabel("label20")
                   .setText(Integer.toString(game.weaponLevels[game.currentWeapon]));

                // Stats 0, 1 and 2 at the current level go to label21, label22 and label23, and
                // stat 1 gets a "%" suffix.
                for (int i = 0; i < 3; i++)
                {
                    if (i != 1)
                        mainPage.getLabel(new StringBuffer().append("label")
                                                       .append(i + 21).toString())
                                                       .setText(Integer.toString(game.weaponStats[game.currentWeapon][i][game.weaponLevels[game.currentWeapon] -
                                    1]));
                    else
                        mainPage.getLabel(new StringBuffer().append("label")
                                                       .append(22).toString())
                                                       .setText(new StringBuffer().append(game.weaponStats[game.currentWeapon][1][game.weaponLevels[game.currentWeapon] -
                                        1]).append("%").toString());
                }

                mainPage.getLabel("label17")
                   .setImage(game.hudImages2[1 + game.currentWeapon]);
                // Stat 4 is shown as a percentage in label25, the same stat that the weapon pages
                // show as crit.
                mainPage.getLabel("label25")
                   .setText(new StringBuffer().append(game.weaponStats[game.currentWeapon][4][game.weaponLevels[game.currentWeapon] -
                            1]).append("%").toString());
            }
        }
    }
    /**
     * Runs on chapter 30 and shows level, hp, mp, attack, experience and the two item counts.
     */
    public final void refreshStatePage() {
		if(game.chapter==30)
		{

            // Base attackPower plus the current weapon's stat 0 at its level; for example, 20 plus
            // a weapon value of 35 shows 55.
            totalAttack = (game.attackPower +
                game.weaponStats[game.currentWeapon][0][game.weaponLevels[game.currentWeapon] - 1]);

			mainPage.getLabel("label18").setText(Integer.toString(game.playerLevel));
			mainPage.getLabel("label16").setText(new StringBuffer().append(game.hp).append("/").append(game.maxHp).toString());
			mainPage.getLabel("label17").setText(new StringBuffer().append(game.mp).append("/").append(game.maxMp).toString());
			mainPage.getLabel("label19").setText(Integer.toString(totalAttack));

            // Below level 50, the threshold is expBase plus 400 per level past 1. If expBase were
            // 500, a level-3 player would see experience/1300. At level 50 it shows "--".
            if (game.playerLevel < 50)
                mainPage.getLabel("label22").setText(new StringBuffer().append(game.experience).append("/").append(game.expBase + ((game.playerLevel -
                            1) * 400)).toString());
            else
                mainPage.getLabel("label22").setText("--");

            // The two item counts fill label25 through label28.
            fillItemLabels(mainPage, 25);
		}
	}
    /**
     * Runs on chapter 33 while a stage is active. It copies detailLines 0..4 into five labels, so
     * buildTaskLines must have filled them first; entering from the bag does this.
     */
    public final void refreshTaskDetail() {
        if (game.chapter == 33)
        {
            if (game.questManager.activeStage != -1)
            {
                mainPage.getLabel("label17").setText(detailLines[0]);
                mainPage.getLabel("label19").setText(detailLines[1]);
                mainPage.getLabel("label21").setText(detailLines[2]);
                mainPage.getLabel("label22").setText(detailLines[3]);
                mainPage.getLabel("label23").setText(detailLines[4]);
            }
        }
	}
    /**
     * Reads the active stage's row of stageTable. Column 6 = -1 means a talk objective with the
     * NPC in column 4. Otherwise column 7 picks the target: 0..30 is an item count, 31 is an enemy
     * kill count, 32 is a fixed weapon-level goal, and anything else is a fixed search goal.
     */
    public final void buildTaskLines()
    {
        if (game.questManager.activeStage != -1)
        {
            detailLines = null;
            // A fresh six-entry array starts with every entry null. The padding loop below fills
            // the reward lines that stay empty.
            detailLines = new String[6];
            if (game.questManager.stageTable[game.questManager.activeStage][6] == -1)
            {
                detailLines[0] = "和" +
                    npcNames[game.questManager.stageTable[game.questManager.activeStage][4]] +
                    "对话";
            }
            else
            {
                if (game.questManager.stageTable[game.questManager.activeStage][7] <=
                        30)
                {
                    // Item goal text: item name, the count gathered so far from thingCount, then
                    // the required count from column 1 of thing[target][column 8].
                    detailLines[0] = game.itemNames[game.questManager.stageTable[game.questManager.activeStage][7]] +
                        " " +
                        game.questManager.thingCount[game.questManager.stageTable[game.questManager.activeStage][7]] +
                        "/" +
                        game.questManager.thing[game.questManager.stageTable[game.questManager.activeStage][7]][game.questManager.stageTable[game.questManager.activeStage][8]][1];
                }
                else
                    if (game.questManager.stageTable[game.questManager.activeStage][7] ==
                            31)
                    {
                        // Kill goal text: the enemy name from column 2 of the thing entry, kills
                        // counted in thingCount[31], then the required count from column 1.
                        detailLines[0] = enemyNames[game.questManager.thing[game.questManager.stageTable[game.questManager.activeStage][7]][game.questManager.stageTable[game.questManager.activeStage][8]][2]] +
                            " " +
                            game.questManager.thingCount[31] +
                            "/" +
                            game.questManager.thing[game.questManager.stageTable[game.questManager.activeStage][7]][game.questManager.stageTable[game.questManager.activeStage][8]][1];
                    }
                    else
                        if (game.questManager.stageTable[game.questManager.activeStage][7] == 32)
                        {
                            detailLines[0] = "鱼肠升到2级";
                        }
                        else
                        {
                            detailLines[0] = "寻找剑侠";
                        }
            }

            // The giver line is written only when column 4 names an NPC.
            if (game.questManager.stageTable[game.questManager.activeStage][4] != -1)
                detailLines[1] = npcNames[game.questManager.stageTable[game.questManager.activeStage][4]];

            if (game.questManager.rewardTable[game.questManager.activeStage].length > 1)
            {
                // reward entries come as (type, amount) pairs after the first element
                for (int i = 0; i < game.questManager.rewardTable[game.questManager.activeStage].length;
                        i++)
                    if (i % 2 == 1)
                    {
                        // The pair at i = 1 fills detailLines[2], at i = 3 fills [3] and at i = 5
                        // fills [4]. For example, a row {x, 0, 500, 1, 200} gives "经验 500" and "金钱
                        // 200".
                        detailLines[2 + i / 2] = rewardNames[game.questManager.rewardTable[game.questManager.activeStage][i]] +
                            " " + game.questManager.rewardTable[game.questManager.activeStage][i + 1];
                    }
            }
            for(int i=0;i<3;i++)
            {
              if(null==detailLines[i+2])
                detailLines[i+2]="";
            }
        }
    }

    /**
     * Replaces panelLines with the single message and opens panel type 1.
     */
    public final void showMessage(String msg, int lines) {
        game.panelLines = null;
        game.panelLines = new String[1];
        game.panelLines[0] = msg;
        game.openPanel(1);
    }

    /**
     * Replaces panelLines with the two lines and opens panel type 2.
     */
    public final void showTwoLineMessage(String s1, String s2)
    {
        game.panelLines = null;
        game.panelLines = new String[2];
        game.panelLines[0] = s1;
        game.panelLines[1] = s2;
        game.openPanel(2);
    } // showTwoLineMessage

    /**
     * The first call moves to stage 31 and the loading chapter 2, whose progress refreshProgress
     * counts out of 15 from flags[0] = 0, and marks archiveSaved. A call while already at stage 31
     * returns to play (chapter 13) and drops mainPage.
     */
    private void advanceFlow()
    {
        if (game.stage != 31)
        {
            game.stage = 31;
            game.chapter = 2;
            game.flags[0] = 0;
            game.pauseRequested = false;
            game.archiveSaved = 1;
        }
        else
        {
            game.chapter = 13;
            game.pauseRequested = false;
            mainPage = null;
        }
    } // advanceFlow
    /**
     * Dispatches a soft-key or label command according to chapter. The screen 29 branch is the
     * SMS purchase flow. There, smsState 10 means a confirmation is showing, 0 is the offer page,
     * and 2 and 3 are the result states; orderType selects the product.
     */
    public final void handleCommand(String cmd) {
        // Every path in the SMS branch ends in a return, so commands on chapter 29 never reach the
        // other chapters' branches.
        if (game.chapter == 29)
        {
            if (cmd.equals("LSOFT"))
            {
                // LSOFT while the confirmation shows means accept: pendingOrder is sent, and the
                // SMS goes out only if sendSms took the active path.
                if (game.smsPurchase.smsState == 10)
                {
                    sendSms(pendingOrder);
                    if (smsReady)
                    {
                    	game.smsPurchase.sendCurrentSms();
                    	return;
                    }
                }
                else if (game.smsPurchase.orderType == 0 && 
                    game.smsPurchase.smsState == 0)
                {
                    // Opening the unlock-all-levels offer: a confirmation page is prepared, then
                    // its text is set with the count already sent.
                    prepareSms(0);
                    game.gameScreen.smsPage.getLabel("textbox0").setText(("发短信开启全部关卡，资费4元（2元/条，不含通信费）是否发送？" + "已发送") + game.smsPurchase.retryCountD + "条");
                    return;
                }
                else if (game.smsPurchase.orderType == 0 && 
                    game.smsPurchase.smsState == 3)
                {
                	// On the type-0 result page, smsState 3 closes the SMS flow and drops the
                	// page, while state 2 returns to the map (chapter 25).
                	game.closeSms();
                    smsPage = null;
                    return;
                }
                else if (game.smsPurchase.orderType == 0 && 
                    game.smsPurchase.smsState == 2)
                {
                    game.chapter = 25;
                } 
                else if (game.smsPurchase.orderType == 1 || 
                    game.smsPurchase.orderType == 4)
                {
                    // Within types 1 and 4 the guard reduces to type 1 with the weapon already at
                    // level 10 or higher. For example, a type-1 offer at level 10 shows the
                    // maximum-level message and returns, while type 4 never stops here.
                    if (game.smsPurchase.smsState == 0)
                    {
                        if (!(game.smsPurchase.orderType == 4) &&
                        (!(game.smsPurchase.orderType == 1)||
                        (game.weaponLevels[game.currentWeapon] >= 10)))
                        {
                            showMessage("已升到最高级", 1);
                            return;
                        }
                        else
                        {
                            if (game.smsPurchase.orderType == 1)
                            {
                                // The price in each text follows the weapon: 2, 4, 6 and 4 yuan
                                // for weapons 0..3, the same as priceTexts.
                                prepareSms(0);
                                if (game.currentWeapon==0)
		                        	game.gameScreen.smsPage.getLabel("textbox0").setText("此武器升至满级，资费2元（2元/条，不含通信费），是否发送？");
		                        else if (game.currentWeapon==1)
		                        	game.gameScreen.smsPage.getLabel("textbox0").setText("此武器升至满级，资费4元（2元/条，不含通信费），是否发送？,已发送"+game.smsPurchase.retryCountA+"条");
		                        else if (game.currentWeapon==2)
		                        	game.gameScreen.smsPage.getLabel("textbox0").setText("此武器升至满级，资费6元（2元/条，不含通信费），是否发送？,已发送"+game.smsPurchase.retryCountB+"条");
		                        else if (game.currentWeapon==3)
		                        	game.gameScreen.smsPage.getLabel("textbox0").setText("此武器升至满级，资费4元（2元/条，不含通信费），是否发送？,已发送"+game.smsPurchase.retryCountC+"条");
                            }
                            else if (game.smsPurchase.orderType == 4)
                            {
                            	// Type 4 skips the confirmation page and sends at once.
                            	sendSms(0);
                            	if(smsReady)
                            	{
                            		game.smsPurchase.sendCurrentSms();
                            		return;
                            	}
                            }
                        }
                    }
                    else if (game.smsPurchase.smsState == 3 ||game.smsPurchase.smsState == 2 )
                    {
                        // After a weapon upgrade, play resumes at the saved chapter, and pause.uid
                        // or weaponlvup.uid is reloaded if mainPage was dropped.
                        if (game.smsPurchase.orderType == 1)
                        {
                            game.chapter = game.smsPurchase.savedState;
                            if (null == mainPage)
                            {
                                if (game.chapter == 14)
                                    openMainPage("pause.uid");
                                else if (game.chapter == 27)
                                    openMainPage("weaponlvup.uid");
                            }
                        }
                        else
                        {
                            // For type 4, result 3 runs advanceFlow and result 2 returns to the
                            // pause menu.
                            if(game.smsPurchase.smsState==3)
                            {
                                advanceFlow();
                                smsPage = null;
                                return;
                            }
                            else{
                            game.chapter = 14;
                            if (null == mainPage)
                                openMainPage("pause.uid");
                            return;
                            }
                        }
                    }
                }
                else if (game.smsPurchase.orderType == 2)
                {
                    // Type 2's result page always leads back to play (chapter 13).
                    if (game.smsPurchase.smsState == 3 || game.smsPurchase.smsState == 2)
                    {
                        smsPage = null;
                        game.chapter = 13;
                    }
                } 
                else if (game.smsPurchase.orderType == 3 && 
                    (game.smsPurchase.smsState == 3||game.smsPurchase.smsState == 2))
                {
                    // Type 3 (coins) returns to whatever chapter opened the offer, kept in
                    // savedState.
                    game.chapter = game.smsPurchase.savedState;
                    smsPage = null;
                }
                else if(game.smsPurchase.orderType==5)
                {
            	    // Type 5 sends without confirmation like type 4, but its result pages return
            	    // to savedState.
            	    if (game.smsPurchase.smsState == 0)
                    {
                        sendSms(0);
                        if(smsReady)
                        {
                     	    game.smsPurchase.sendCurrentSms();
                    	    return;
                        }
                    }else if(game.smsPurchase.smsState == 2 ||game.smsPurchase.smsState == 3){
                	    game.chapter = game.smsPurchase.savedState;
                        smsPage=null;
                        return;
                    }
                }
            }
            else if (cmd.equals("30"))
            {
                // Labels "30" and "31" are the two coin offers and "20" and "21" are the two
                // revive offers. The second of each pair is a two-message order, so its text shows
                // how many have been sent.
                prepareSms(0);
                game.gameScreen.smsPage.getLabel("textbox0").setText("发送短信立即获得10000铜币，资费1元（1元/条，不含通信费）。是否发送？");
            }
            else if (cmd.equals("31"))
            {
                prepareSms(1);
                game.gameScreen.smsPage.getLabel("textbox0").setText("发送短信立即获得100000铜币，资费4元（2元/条，不含通信费）。是否发送？" + "共2条，已发送" + game.smsPurchase.retryCountE + "条");
            }
            else if (cmd.equals("20"))
            {
                prepareSms(0);
                game.gameScreen.smsPage.getLabel("textbox0").setText("发送短信原地重生获得10000经验，资费1元（1元/条，不含通信费）。是否发送？");
            }
            else if (cmd.equals("21"))
            {
                prepareSms(1);
                game.gameScreen.smsPage.getLabel("textbox0").setText("发送短信原地重生立即满级50级，资费4元（2元/条，不含通信费）。是否发送？ 共2条，已发送" + game.smsPurchase.retryCountF + "条");
            }
            else if (cmd.equals("RSOFT"))
            {
                // RSOFT works here only while game is inactive. With game active it instead
                // deactivates and closes the current panel, in the final else.
                if (!game.active)
                {
                    if (game.smsPurchase.smsState == 10)
                    {
                        // Cancelling the confirmation reopens the offer page named by orderType;
                        // for example, type 3 reopens "sms3.uid", which openSmsPage puts in
                        // pageMode 2.
                        game.smsPurchase.smsState = 0;
                        openSmsPage("sms" + game.smsPurchase.orderType +
                            ".uid");
                    }
                    else if (game.smsPurchase.smsState == 3 || game.smsPurchase.smsState == 2)
                    {
                	    // On the result pages, RSOFT leads to the same place as LSOFT for each
                	    // order type.
                	    if(game.smsPurchase.orderType == 1){
                        game.chapter = game.smsPurchase.savedState;
                        if (null == mainPage)
                        {
                            if (game.chapter == 14)
                            {
                                openMainPage("pause.uid");
                            }
                            else if (game.chapter == 27)
                            {
                                openMainPage("weaponlvup.uid");
                            }
                        }
                	    }
                	    else if(game.smsPurchase.orderType == 0)
                		    game.chapter = 25;
                	    else if(game.smsPurchase.orderType == 3||game.smsPurchase.orderType == 5)
                	    {
                		    game.chapter = game.smsPurchase.savedState;
                	    }
                	    else if(game.smsPurchase.orderType == 2)
                	    {
                		    game.chapter = 13;
                	    }
                	    else 
                	    {
                		    if(game.smsPurchase.smsState==3)
                            {
                                advanceFlow();
                                smsPage = null;
                                return;
                            }		
                		    else{
                            game.chapter = 14;
                            if (null == mainPage)
                                openMainPage("pause.uid");
                            return;
                		    }
                	    }
                    } 
                    else if (game.smsPurchase.smsState == 0)
                    {
                        // Declining an offer drops the SMS page and returns to the chapter that
                        // fits its order type.
                        smsPage = null;
                        if (game.smsPurchase.orderType == 0)
                        {
                    	    game.chapter = 25;
                        }
                        else if (game.smsPurchase.orderType == 1 || 
                            game.smsPurchase.orderType == 4)
                        {
                            if (game.smsPurchase.orderType == 1)
                            {
                                game.chapter = game.smsPurchase.savedState;
                                if (null == mainPage)
                                {
                                    if (game.chapter == 14)
                                    {
                                        openMainPage("pause.uid");
                                    }
                                    else if (game.chapter == 27)
                                    {
                                        openMainPage("weaponlvup.uid");
                                    }
                                }
                            }
                            else
                            {
                                game.chapter = 14;
                                if (null == mainPage)
                                    openMainPage("pause.uid");
                            }

                            if (game.smsPurchase.orderType == 1)
                                game.closePanel();
                        }
                        else if (game.smsPurchase.orderType == 2)
                        {
                            game.chapter = 13;
                            // Declining type 2 sets animating, which blocks chapter-13 soft keys
                            // until the wipe ends.
                            game.animating = true;
                            return;
                        } 
                        else if (game.smsPurchase.orderType == 3||game.smsPurchase.orderType == 5)
                        {
                            game.chapter = game.smsPurchase.savedState;
                        }
                    }
                }
                else
                {
                    game.deactivate();
                    game.closePanel();
                }
            }
            return;
        }
        // A declined revive starts the wipe back to the village (animating); the game screen takes
        // no soft keys until the wipe ends.
        if (game.chapter == 13 && false == game.animating)
        {
            if (cmd.equals("LSOFT"))
            {
                // With game inactive, LSOFT opens the pause menu unless stage is 37.
                if (!game.active)
                {
                    if (game.stage + 1 != 38)
                    {
                        game.chapter = 14;
                        openMainPage("pause.uid");
                    }
                }
                else if (false != game.reviving)
                {
                    // Reviving in battle needs flags[45] to be at least 3. It restores full exp
                    // and hp and uses one revive item (row 30).
                    if (game.flags[45] >= 3)
                    {
                        // A successful revive refills both hp and mp and makes the player
                        // invulnerable. If flags[45] is below 3, nothing changes and reviving
                        // stays set.
                        game.hp = game.maxHp;
                        game.mp = game.maxMp;
                        game.invulnerable = true;
                        game.playerState[3] = 0;
                        game.itemCounts[30][1]--;
                        game.deactivate();
                        game.reviving = false;
                    }
                }
                else
                {
					// Turns the counts of rows 29 and 31..34 into experience at 100, 200, 300, 400
					// and 500 each. For example, 2 of row 29 and 1 of row 33 gives 600. Experience
					// is added only below level 50, but the message and the zeroing of the rows
					// always happen.
					if(game.playerLevel<50)
					{
						game.experience+=game.itemCounts[29][1]*100;
						game.experience+=game.itemCounts[31][1]*200;
						game.experience+=game.itemCounts[32][1]*300;
						game.experience+=game.itemCounts[33][1]*400;
						game.experience+=game.itemCounts[34][1]*500;
					}
					game.messageLines[game.messageIndex]	="获得经验"+(game.itemCounts[29][1]*100+game.itemCounts[31][1]*200+game.itemCounts[32][1]*300+game.itemCounts[33][1]*400+game.itemCounts[34][1]*500);
					game.messageIndex++;
					// messageLines is a ring of three entries.
					if (game.messageIndex >= 3)
						game.messageIndex = 0;
					game.itemCounts[29][1]=0;
					game.itemCounts[31][1]=0;
					game.itemCounts[32][1]=0;
					game.itemCounts[33][1]=0;
					game.itemCounts[34][1]=0;	
					game.deactivate();
                }
            
                // Every LSOFT on this screen clears actionPending, whichever branch ran.
                game.actionPending = false;
            }
            else if (cmd.equals("RSOFT"))
            {
                if (!game.active)
                {
                    // Opens the bag (chapter 26) with the first entry selected, but only without
                    // boostFlag.
                    if (game.boostFlag == 0)
                    {
                        game.chapter = 26;
                        bagPage.selIndex = 0;
                    }
                }
                else if (false != game.reviving)
                {
                    // Declining a revive starts the wipe described above.
                    game.animating = true;
                    game.deactivate();
                    game.reviving = false;
                }
                else
                {
                    game.deactivate();
                }

                // Every RSOFT on this screen clears actionPending too.
                game.actionPending = false;
            }
        }
        else if (game.chapter == 26)
        {
            // The bag menu labels open their sub-pages. The chapter is set before buildItemList,
            // so the new item page's rows are blanked, and before buildTaskLines, which needs no
            // page.
            if (cmd.equals("状态"))
            {
                openMainPage("state.uid");
                game.chapter = 30;
            }
            else if (cmd.equals("道具"))
            {
                openMainPage("item.uid");
                game.chapter = 31;

                buildItemList();
            }
            else if (cmd.equals("武器"))
            {
                openMainPage("wuqi.uid");
                game.chapter = 32;
            }
            else if (cmd.equals("任务"))
            {
                openMainPage("renwu.uid");
                game.chapter = 33;

        	    buildTaskLines();
            }
            else if (cmd.equals("RSOFT"))
            {
                game.chapter = 13;
            }
        }
        else if (game.chapter == 28)
        {
            // Every store command drops storePage. The buy and sell commands open their pages on
            // mainPage.
            if (cmd.equals("RSOFT"))
            {
                game.chapter = 13;
                storePage = null;
            }
            else if (cmd.equals("购买"))
            {
                storePage = null;
                openMainPage("buy.uid");
                game.chapter = 34;
            }
            else if (cmd.equals("卖出"))
            {
                storePage = null;
                openMainPage("sell.uid");
                buildItemList();
                game.chapter = 35;
            }
        }
        else if (game.chapter == 34 
                || game.chapter == 35){
		    // The shop labels pick a buy slot: 血 is 0, 气 is 1 and 复 is 2. Any other command leaves
		    // purchaseAction at -1, so no purchase runs.
		    purchaseAction = -1;
		    if(cmd.equals("血"))
			    purchaseAction = 0;
		    else if(cmd.equals("气"))
			    purchaseAction = 1;
		    else if(cmd.equals("复"))
			    purchaseAction = 2;
		    else if(cmd.equals("RSOFT"))
		    {
			    // RSOFT resets the cursor and scroll, then hands back through showBuySell and
			    // drops the page.
			    game.closePanel();
			    game.flags[1] = 0;										
			    scrollOffset = 0;
			    game.showBuySell();
			    mainPage = null;
		    }	
		    if(purchaseAction >= 0)		
		    {
			    // The order slot is set to the slot's item id, so slot 2 passes 30, the revive
			    // row.
			    if ( itemIds[purchaseAction] != 2 )
                    game.smsPurchase.selectOrderSlot(itemIds[purchaseAction], 1, -1);
                else
                	game.smsPurchase.selectOrderSlot(30, 1, -1);	
				
			    // The money check and quantity prompt run only if the order selection left the
			    // chapter off the SMS screen.
			    if(game.chapter != 29)
			    { 	
				    // Shop prices are 300, 300 and 9999 for slots 0..2. Short money leads to the
				    // coin offer (order 3) instead of buying.
				    if (game.money < itemPrices[0][purchaseAction])
				    {
                        game.smsPurchase.sendOrder(3);
					    inputMask = 0;
					    return;
				    }				
				    if(!game.active)
				    {
					    selectedItemId = itemIds[purchaseAction]; 
                   	    // Counts are capped at 99. Below that, a quantity prompt opens with
                   	    // quantity starting at 1; at 99 a full message shows.
                   	    if ( game.itemCounts[selectedItemId][1] < 99 )
                        {
                            game.openPrompt("数量", 100, 0);
                    	    game.quantity=1;										    			      						      
                            return;
                        }else{
                    	    showMessage("数量已满", 1);
                        }
				    }
			    }
		    }			    
        }
        else if (game.chapter == 14)
        {
            // Resume returns to play and drops the pause page.
            if(cmd.equals("RSOFT")||cmd.equals("继续")){
        	    game.chapter = 13;
        	    game.pauseRequested=false;
        	    mainPage=null;
        	    return;
            }
            if (cmd.equals("铜币"))
	        { 
		        // The coin, experience and return entries place an order only without boostFlag;
		        // with it they do nothing.
		        if (game.boostFlag == 0)
		        { 
		    	    game.smsPurchase.sendOrder(3);
                    return;
		        }
		        else
		            return;
		    }
            else if (cmd.equals("经验")) 
            {
        	    if (game.boostFlag == 0) 
        	    {
            	    game.smsPurchase.sendOrder(1);
            	    return;
                }
                else
            	    return;
        	}
            else if (cmd.equals("返回")) 
            {
        	    if (game.boostFlag == 0) 
        	    {
        		    // If sentFlags[31] is already set, the order is skipped and the flow advances
        		    // straight away.
        		    if(game.smsPurchase.sentFlags[31]==0)
            		    game.smsPurchase.sendOrder(4);
            	    else
            		    advanceFlow();
            	    return;
        	    }
        	    else
            	    return;
            } 
            else if (cmd.equals("音乐")) 
            { 
         	    // The volume is saved and pauseRequested set, so RSOFT on the sound page returns
         	    // to the pause menu.
         	    savedVolume = game.renderer.getVolume();
           	    game.chapter = 5;
           	    openMainPage("sound.uid");
           	    game.pauseRequested = true;
           	    return;
            }
            else if (cmd.equals("帮助")) 
            {
        	    game.chapter = 6;
                openMainPage("help.uid");
                game.pauseRequested = true;
                return;
            }
            else if (cmd.equals("退出")) 
            {
           	    // Exit enters mode 1 and resumes at once when exitFlag is 1.
           	    game.enterMode(1);
           	    game.pauseRequested = false; 
           	    if (game.exitFlag == 1) 
           	    {
               	    game.resumeGame(1);
               	    return;
           	    }
            }
        }
        else if (game.chapter == 6 
                || game.chapter == 7
                || game.chapter == 5)
        {
           if (cmd.equals("RSOFT"))
           {
               // Sound and help pages opened from pause go back to it. Chapter 7 and pages opened
               // elsewhere drop mainPage and continue loading with loadStep(1).
               if ((game.chapter == 6 || game.chapter == 5) && game.pauseRequested == true)
               {
	                game.chapter = 14;
	                openMainPage("pause.uid");
	           	    return;
               }
               mainPage = null;
               game.loadStep(1);
           }
           return;
        }
        else if (game.chapter == 30
		    || game.chapter == 32
		    || game.chapter == 33
		    || game.chapter == 31)
        {
    	    // Any command on these four bag sub-pages closes them.
    	    mainPage = null;
            // the task page returns to the game directly when opened from outside the bag
            if(game.chapter == 33&&confirmFlag!=0)
            {
        	    game.chapter = 13;
                confirmFlag=0;
            }else{
        	    game.chapter = 26;
                bagPage.selIndex = 0;
            }
            // Clearing the detail lines, scroll and cursor makes the next list or task page start
            // fresh.
            detailLines=null;
            scrollOffset=0;
            game.flags[1]=0;
	    }
        else if (game.chapter == 27 && !game.active && cmd.equals("RSOFT"))
        {
            // Closing the weapon page needs the game inactive and RSOFT, and returns to play.
            game.closePanel();
            mainPage = null;
            game.chapter = 13;
        }
    }

	/**
	 * Fills at most maxLines rows from visibleItems starting at scrollOffset, and marks row
	 * flags[1] with the cursor. itemCount is left as the exclusive end index.
	 */
	public final void fillListLabels(Widget ui, int panelType, int maxLines)
	{	
		// For example, with 8 items, scrollOffset 2 and maxLines 5, itemCount becomes 7 and rows
		// 2..6 are drawn. With fewer left, it stays at the list size.
		itemCount = visibleItems.size();
		
		if(itemCount - scrollOffset >= maxLines)
			itemCount = maxLines + scrollOffset;
		
		// All cursor labels of the panel are cleared first, so only the selected row keeps a
		// marker.
		for(int i = 0; i < cursorLabels[panelType].length; i++)
		{
			ui.getLabel(cursorLabels[panelType][i]).setImage(null);
			ui.getLabel(cursorLabels[panelType][i]).setState(0);
		}
		
		for(int i = scrollOffset; i < itemCount; i++)
		{
			int item[] = (int[])visibleItems.elementAt(i);				
			// The item page shows "name x count". The sell page shows the name and a price of sell
			// value / 10, so a value of 600 shows 60.
			if (panelType == 0)
				ui.getLabel(listLabels[panelType][i - scrollOffset]).setText(game.itemNames[item[0]] + " x " + item[1]);
			else
			{
				ui.getLabel(listLabels[panelType][i - scrollOffset]).setText(game.itemNames[item[0]]);	
				ui.getLabel(priceLabels[i - scrollOffset]).setText(Integer.toString(itemPrices[1][item[0]]/10));
			}
			if (i == game.flags[1])
			{        
	        	ui.getLabel(cursorLabels[panelType][i - scrollOffset]).setImage(game.itemImages[2]);
	        	ui.getLabel(cursorLabels[panelType][i - scrollOffset]).setState(2);	        	
	        	// On the sell page the highlighted row also sets selectedItemId and shows its
	        	// count in label42.
	        	if (panelType == 1)
	        	{
					selectedItemId = item[0];
					ui.getLabel("label42").setText(Integer.toString(item[1]));
	        	}
		    }					  								 				
		}																							  
	}

	/**
	 * Keeps references to the itemCounts rows that have a nonzero count, so the counts shown later
	 * are live. The list must be rebuilt after items appear or run out; the rows of the open item
	 * or sell page are blanked, so an item that ran out leaves no row behind.
	 */
	public final void buildItemList()
	{
		visibleItems = null;
		visibleItems = new Vector();
	
		// Rows are added in itemCounts order, so list positions follow item ids.
		for(int i = 0; i < game.itemCounts.length; i++)
		if(game.itemCounts[i][1] != 0)
				visibleItems.addElement(game.itemCounts[i]);
		// The new list may be shorter, so on an open item or sell page every row label (and price)
		// is blanked before fillListLabels redraws.
		if(null != mainPage && (game.chapter == 31 || game.chapter == 35))
		{
			int panel = game.chapter == 35 ? 1 : 0;
			for(int i = 0; i < listLabels[panel].length; i++)
			{
				mainPage.getLabel(listLabels[panel][i]).setText("");
				if(panel == 1)
					mainPage.getLabel(priceLabels[i]).setText("");
			}
			if(panel == 1)
				mainPage.getLabel("label42").setText("");
		}
	}
	
	/**
	 * Moves the list cursor in flags[1] with wraparound, keeping scrollOffset so the cursor
	 * stays on screen. Key codes -1 and -2 are the up and down directional keys, handled alongside
	 * 2 and 8.
	 */
	public final void moveSelection(int maxLines)
	{	
		if(game.keyCode == Canvas.KEY_NUM2 || game.keyCode == -1) 
		{	
			// Any cursor move closes the current panel first.
			game.closePanel();
			game.flags[1]--;

			// Moving up from the top wraps to the last item. For example, with 8 items and
			// maxLines 4, flags[1] becomes 7 and scrollOffset 3, clamped at 0 for short lists.
			if(game.flags[1] < 0)
			{
				game.flags[1] = visibleItems.size() - 1;
				scrollOffset = game.flags[1] - maxLines;
				
				if(scrollOffset < 0)
					scrollOffset = 0;
			}
			else
				if(game.flags[1] < scrollOffset)
					scrollOffset = game.flags[1];			
		}
		else if(game.keyCode == Canvas.KEY_NUM8 || game.keyCode == -2)
		{
			game.closePanel();
			game.flags[1]++;
			
			// Moving down past the end wraps to the top and resets the scroll.
			if(game.flags[1] >= visibleItems.size()) 
			{
				game.flags[1] = 0;
				scrollOffset = 0;
			}
			else 
				if(game.flags[1] - scrollOffset > maxLines)
					scrollOffset = game.flags[1] - maxLines;					
		}	
		
		// When panelOpen is set, it clears flags 45 and 46 once and then drops the flag.
		if( game.panelOpen )
	    	{
	        game.flags[45] = 0;
	        game.flags[46] = 0;
	    
	        game.panelOpen = false;
	    	}		
	}

	
	/**
	 * Up to three log lines are stacked 20 pixels apart, from y=285 upward, and only while a
	 * background exists.
	 */
	public final void drawMessages()
	{		
		// Nothing is drawn without a background, and each line is skipped while talking is set.
		if(null != game.background ) 		
		for (int i = 0; i < 3; i++)
		{
			if(null != game.messageLines[i]&&!game.talking)
			{
			// outline drawn first, then the white text on top
			game.renderer.drawText(0x0F36DB,game.messageLines[i],234,285-i*20 ,40);
			game.renderer.drawText(0x0F36DB,game.messageLines[i],236,285-i*20 ,40);
			game.renderer.drawText(0x0F36DB,game.messageLines[i],235,286-i*20 ,40);
			game.renderer.drawText(0x0F36DB,game.messageLines[i],235,284-i*20 ,40);
			game.renderer.drawText(0xFFFFFF,game.messageLines[i],235,285-i*20 ,40);
	        }
	    }
	}

    /**
     * Draws units whose 32x32 box overlaps the 240x320 view at (cameraX, cameraY); kinds 31..45 are
     * skipped, and only units with an odd unit[i][3] are drawn.
     */
    public final void drawSprites(int[][] unit, int unitType) {
        if (null != unit)
        {
            for (int i = 0; i < unit.length; i++)
            {
                // For example, with cameraX 100, a unit at x 80 is kept because 80 + 32 >= 100,
                // while one at x 60 is culled.
                if ((null != unit[i]) &&
                        (unit[i][1] <= (game.cameraX + 240)) &&
                        ((unit[i][1] + 32) >= game.cameraX) &&
                        (unit[i][2] <= (game.cameraY + 320)) &&
                        ((unit[i][2] + 32) >= game.cameraY) &&
                        !((unit[i][0] >= 31) && (unit[i][0] <= 45)))
                {
                    // Kinds 0..1 and 22 and above get their vertical offset unit[i][7] set from
                    // flags[40] each frame: 0 when it equals 2, otherwise 2.
                    if ((unit[i][0] >= 22) || (unit[i][0] <= 1))
                    {
                        if (game.flags[40] == 2)
                            unit[i][7] = 0;
                        else
                            unit[i][7] = 2;
                    }

                    // Only units whose unit[i][3] is odd are drawn. The image is drawn 15 pixels
                    // above y, less the offset unit[i][7].
                    if ((unit[i][3] % 2) == 1)
                    {
                        // Kinds 0 and 1 use frameImages at their own index, kinds up to 30 use
                        // kind - 20 and kinds above 45 use kind - 35. For example, kind 22 draws
                        // frameImages[2] and kind 46 draws frameImages[11].
                        if (unit[i][0] < 2)
                            game.renderer.drawImageAt(game.frameImages[unit[i][0]],
                                unit[i][1],
                                ((unit[i][2] - 15) - unit[i][7]), 0, -game.cameraX,
                                -game.cameraY);
                        else if (unit[i][0] < 31)
                            game.renderer.drawImageAt(game.frameImages[(unit[i][0] - 20)],
                                unit[i][1],
                                ((unit[i][2] - 15) - unit[i][7]), 0, -game.cameraX,
                                -game.cameraY);
                        else
                            game.renderer.drawImageAt(game.frameImages[(unit[i][0] - 35)],
                                unit[i][1],
                                ((unit[i][2] - 15) - unit[i][7]), 0, -game.cameraX,
                                -game.cameraY);
                    }
                }
            }

            // nearItemIndex is used as an index into unit, so it must stay inside the array whenever
            // nearItem is set.
            if (false != game.nearItem &&
                    null != unit[game.nearItemIndex])
                game.renderer.drawImageAt(game.itemImages[7],
                    (unit[game.nearItemIndex][1] + 4),
                    (unit[game.nearItemIndex][2] - 64), 0, -game.cameraX, -game.cameraY);

            // flags[13] fills the bar out of 20, so 10 gives 50 of the 100-pixel width. Above
            // 20, the fill runs past the 102-pixel frame.
            if (game.flags[13] > 0)
            {
                // When the point 40 pixels above the player is at least 32 pixels below the camera
                // top, the bar follows the player. Otherwise it stays fixed at y = 48.
                if ((game.playerState[2] - 40) >= (game.cameraY + 32))
                {
                    // A dark 102x4 frame at x 57 holds a 2-pixel yellow fill starting one pixel
                    // in, with itemImages[6] drawn 5 pixels above at x 95.
                    game.renderer.fillRect(0x241E09, 57, (game.playerState[2] - 40) - game.cameraY,
                        102, 4);
                    game.renderer.fillRect(0xE8EA35, 58,
                        ((game.playerState[2] - 40) - game.cameraY) + 1,
                        ((game.flags[13] * 100) / 20), 2);
                    game.renderer.drawImageAt(game.itemImages[6], 95,
                        ((game.playerState[2] - 40) - game.cameraY) - 5, 0, 0, 0);
                }
                else
                {
                    game.renderer.fillRect(0x241E09, 57, 48, 102, 4);
                    game.renderer.fillRect(0xE8EA35, 58, 49,
                        ((game.flags[13] * 100) / 20), 2);
                    game.renderer.drawImageAt(game.itemImages[6], 95, 48 - 5, 0, 0, 0);
                }
            }
        }
    } // drawSprites
}
