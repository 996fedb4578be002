import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class GameScreen {
    private byte[] stageLabelIds = new byte[]{(byte)2, (byte)3, (byte)6};
    private byte[][] stageIconTable = new byte[][]{{(byte)1, (byte)2, (byte)-1}, {(byte)3, (byte)2, (byte)-1}, {(byte)-1, (byte)-1, (byte)4}, {(byte)-1, (byte)-1, (byte)5}, {(byte)-1, (byte)-1, (byte)6}, {(byte)-1, (byte)-1, (byte)7}};
    private byte[] itemIds = new byte[]{(byte)0, (byte)1, (byte)30};
    private String[] weaponTitles = new String[]{"鱼肠", "雄剑干将", "巨阙", "雌雄双剑"};
    String[] enemyNames = new String[]{"剑兵", "盾剑兵", "弓兵", "重剑兵", "乌鸦", "蝙蝠", "野狼", "刺猬", "飞贼", 
   									"强盗", "机关虫", "飞贼首领", "剑侠若柏", "机关神兵", "左", "臂", "楚王", "强盗薛霸", "机关兵"};
    String[] npcNames = new String[]{"村长", "商人", "小竹子", "欧冶子", "母亲"};
    private String[] rewardNames = new String[]{"经验", "金钱", "补血药", "补气药", "重生符"};
    private String[] areaNames = new String[]{"南山", "竹林", "街道", "王墓", "王宫"};
    private String[] priceTexts = new String[]{"2元", "4元", "6元", "4元"};
    private String priceLabels[] = new String[] { "label14", "label17", "label20", "label23", "label26" };
    private String listLabels[][] = new String[][] { { "label16", "label18", "label20", "label22", "label24","label26" }, { "label15", "label18", "label21", "label24", "label27" }};
    private String cursorLabels[][] = new String[][] { { "label37", "label38", "label39", "label40", "label41","label42" }, { "label37", "label38", "label39", "label40", "label41" }};
    private byte statLabelIds[][] = new byte[][] { {44,49}, {53,56}};
    public String[] helpLines = { 
    	"应用说明", "干将莫邪之子为父报仇，", "踏上修仙问道之路，", "手持神兵利刃，", "成就一代剑侠宗师！", 
    	"操作说明", "导航左、导航右键左右移动；", "导航中键攻击,", "导航上键向上跳跃；", "导航下键下蹲,","下蹲时导航左、导航右键","左右滚动；", "点技能图标键 使用技能", "点换武器图标 切换武器" 
    	};
    // row 0: shop prices, row 1: sell values indexed by item id
    short itemPrices[][] = new short[][] {{300,300,9999},{300,300,60,80,70,120,100,110,160,150,140,200,180,190,220,240,230,300,600,850,1300,1800,50,90,130,170,210,0,250,0,9999,0,0,0,0}};
    public boolean smsReady;
    private int lastSection=0;
    private String[] detailLines;
    private int totalAttack;
    int purchaseAction = -1;
    int savedVolume;
    int confirmFlag;
    GameState game;
    public ScreenUtil uid;
    public Widget mainPage=null;
    public Widget statusPage=null;
	public Widget stagePage=null;
	public Widget loadingPage=null;
	public Widget bagPage=null;
	public Widget storePage=null;
	public Widget smsPage=null;
	private int pendingOrder = 0;

	Vector visibleItems;	
	int itemIndex;
	int scrollOffset;
	int itemCount;
	int selectedItemId;
	
	public GameScreen(GameState game)
	{
		byte[] leftRight = {-1, 1};
		byte[] rightLeft = {1, -1};
		this.game=game;
		uid=ScreenUtil.init(this);
		ScreenUtil.setSize(240, 320);
		ScreenUtil.setListener(new PageLoadListener(this));

        //game progress
        if (null == loadingPage)
            loadingPage = uid.loadPage("/ui/loading.uid");
	}
	public final void openMainPage(String pageName)
	{
        mainPage = null;
        mainPage = uid.loadPage("/ui/"+pageName);
    }

	/**
	 * sms2 and sms3 pages use page mode 2.
	 */
	public final void openSmsPage(String pageName)
    {
        smsPage = null;
        smsPage = uid.loadPage("/ui/"+pageName);
        if(pageName.equals("sms2.uid")||pageName.equals("sms3.uid")){
        	smsPage.pageMode=2;
        }
    }

	public final void refreshPauseMenu() {
        if (game.gameMode == 1 && game.curScreen == 14)
        {
            if (null != mainPage)
            {
                mainPage.getLabel("label10").setFrame(game.statValues[50]);
                mainPage.getLabel("label11").setFrame(game.statValues[50]);
                mainPage.getLabel("label26").setFrame(game.statValues[50]);
                mainPage.getLabel("label13").setFrame(game.statValues[51]);
                mainPage.getLabel("label14").setFrame(game.statValues[51]);
                mainPage.getLabel("label28").setFrame(game.statValues[51]);
            }
        }
    }
	public final void showServiceHotline() {
        if (game.curScreen == 7 && null != mainPage)
        {
            mainPage.getLabel("textbox0").setText("客服电话：,4000000000,010-00000000");
        }
	}
	/**
	 * Updates the sent-message counters on the open SMS page. Each weapon has its own message
	 * total: 1, 2, 3 or 2.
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
        	if (game.weaponIndex==0)
        	{
        		if(game.levels[game.weaponIndex]==10)
        			smsPage.getLabel("label57").setText("已发送1/1");
        		else
        			smsPage.getLabel("label57").setText("已发送0/1");
        	}else if (game.weaponIndex==1)
        		smsPage.getLabel("label57").setText("已发送"+game.smsPurchase.retryCountA+"/2");   
        	else if (game.weaponIndex==3)
        		smsPage.getLabel("label57").setText("已发送"+game.smsPurchase.retryCountC+"/2"); 
        	else if (game.weaponIndex==2)
        		smsPage.getLabel("label57").setText("已发送"+game.smsPurchase.retryCountB+"/3");
        }
        else if (game.smsPurchase.orderType == 3 && game.smsPurchase.smsState == 0)
        {
            smsPage.getLabel("label25").setText(Integer.toString(game.gold));
        }

        if (game.smsPurchase.orderType == 3 && game.smsPurchase.smsState == 0)
        {
            smsPage.getLabel("label25").setText(Integer.toString(game.gold));
        }
        smsPage.refresh();
    }
	/**
	 * Without SMS only a prompt is shown. Otherwise the state switches to sending and smsReady is
	 * set, telling the caller to dispatch the message.
	 */
	private void sendSms(int orderType)
	{
        if (!game.smsAvailable)
        {
            game.refreshHud();
            game.showPrompt("是否发送短信", 0, 1);
        }
        else
        {
            game.smsPurchase.stage = orderType;
            game.smsPurchase.smsState = 1;
            openSmsPage("smsstate.uid");
            smsPage.getLabel("label3").setImage(null);
            smsPage.getLabel("label21").setImage(null);
            game.refreshDisplay();
            smsReady=true;
        }
	}
    /**
     * Remembers the order to send and shows the confirmation page. The send happens on the next
     * LSOFT.
     */
    private void prepareSms(int i) {
        game.smsPurchase.smsState = 10;
        pendingOrder = i;
        game.screen.openSmsPage("sms6.uid");
	}
    public final void refreshStagePage() {
        if (game.curScreen == 4 && null != stagePage)
        {
            for (int i = 0; i < 3; i++)
            {
                // counters[1] selects a row of stageIconTable, so it must stay within 0..5. A -1
                // entry clears the icon instead of indexing menuImages.
                if (stageIconTable[game.counters[1]][i] != -1)
                {
                    stagePage.getLabel(new StringBuffer().append("label")
                                                   .append(stageLabelIds[i]).toString())
                                                   .setImage(game.menuImages[stageIconTable[game.counters[1]][i]]);
                }
                else
                    stagePage.getLabel(new StringBuffer().append("label")
                                                   .append(stageLabelIds[i]).toString()).setImage(null);
            }

            stagePage.refresh();
        }
	}
    /**
     * Map 32 is the village. Other maps run six per area, so map 8 shows "竹林-2" and map 12 shows
     * "竹林-6", because a zero remainder is the sixth map of the previous area.
     */
    public final void refreshStageTitle() {
        if (game.curScreen == 25)
        {
            if (game.mapId == 32)
                mainPage.getLabel("label1").setText("村庄");
            else
                if (game.mapId % 6 != 0)
                    mainPage.getLabel("label1").setText(new StringBuffer().append(areaNames[(int)game.mapId /
                                6]).append("-").append(game.mapId % 6).toString());
                else
                    mainPage.getLabel("label1").setText(new StringBuffer().append(areaNames[((int)game.mapId /
                                    6) - 1]).append("-").append(6).toString());
        }
	}
    /**
     * Shows the two-digit counts of itemTable rows 0 and 1 as digit images in four labels starting
     * at label<item>. The tens digit is blanked when it is zero, so 7 shows only "7". Counts of
     * 100 or more would index past the tens-digit image range.
     */
    public final void fillItemLabels(Widget wid, int item) {
        if ((int)(game.itemTable[0][1] / 10) == 0)
        {
            wid.getLabel(new StringBuffer().append("label").append(item).toString())
               .setImage(null);
        }
        else
        {
            wid.getLabel(new StringBuffer().append("label").append(item).toString())
               .setImage(game.labelImages[(int)(game.itemTable[0][1] / 10)]);
        }

        wid.getLabel(new StringBuffer().append("label").append(item + 1).toString())
           .setImage(game.labelImages[game.itemTable[0][1] % 10]);

        if ((int)(game.itemTable[1][1] / 10) == 0)
        {
            wid.getLabel(new StringBuffer().append("label").append(item + 2).toString())
               .setImage(null);
        }
        else
        {
            wid.getLabel(new StringBuffer().append("label").append(item + 2).toString())
               .setImage(game.labelImages[(int)(game.itemTable[1][1] / 10)]);
        }

        wid.getLabel(new StringBuffer().append("label").append(item + 3).toString())
           .setImage(game.labelImages[game.itemTable[1][1] % 10]);
    }
    /**
     * Loading progress is counters[0] as a percentage of 15 steps on screen 2 and of 12 steps on
     * the others. For example, 6 of 12 shows 50.
     */
    public final void refreshProgress() {
        if (((game.curScreen == 2) ||
                (game.curScreen == 22) ||
                (game.curScreen == 20) ||
                (game.curScreen == 17)) && null != loadingPage)
        {
            if (game.curScreen != 2)
                loadingPage.getLabel("progress0")
                   .setText(Integer.toString((int)((game.counters[0] * 100) / 12)));
            else
                loadingPage.getLabel("progress0")
                   .setText(Integer.toString((int)((game.counters[0] * 100) / 15)));
            loadingPage.refresh();
        }
    }
    /**
     * The percentages assume maxExp and maxHp are nonzero; zero would cause an integer division by
     * zero.
     */
    public final void refreshStatusPage() {
        if (null != statusPage)
        {
            statusPage.getLabel("progress0")
               .setText(Integer.toString((int)((game.curExp * 100) / game.maxExp)));
            statusPage.getLabel("progress1")
               .setText(Integer.toString((int)((game.curHp * 100) / game.maxHp)));
            statusPage.getLabel("label25").setImage(game.stageIcons[1 + game.weaponIndex]);
            statusPage.getLabel("label27").setImage(game.stageIcons[5 + game.weaponIndex]);

            fillItemLabels(statusPage, 19);
            statusPage.refresh();
        }
    }
    /**
     * lastSection makes the sell list rebuild only on the first refresh after leaving the buy
     * page, so the scroll and cursor state survive later refreshes.
     */
    public final void refreshBuySellPage() {
        if (game.curScreen == 34)
        {
            lastSection = 0;
            mainPage.getLabel("label24").setText(Integer.toString(game.gold));
            // Buy slot 2 is the revive item, which is stored at itemTable row 30 rather than row
            // 2.
            if (mainPage.selIndex!=2)
            mainPage.getLabel("label26")
               .setText(Integer.toString(game.itemTable[mainPage.selIndex][1]));
            else mainPage.getLabel("label26")
            .setText(Integer.toString(game.itemTable[30][1]));
        }
        else
            if (game.curScreen == 35)
            {
                if(lastSection==0)
                 buildItemList();
                lastSection=1;
                mainPage.getLabel("label36").setText(Integer.toString(game.gold));
                fillListLabels(mainPage, 1, 5);
            }
    }

    /**
     * weaponStats is indexed [weapon][stat][level-1] for the current value. Level 10 is the
     * maximum, so the next-level column shows "--" at level 10 instead of reading index 10.
     */
    public final void refreshWeaponPage() {
        if (game.curScreen == 27)
        {
            mainPage.getLabel("label42").setText(weaponTitles[game.weaponIndex]);
            mainPage.getLabel("label43")
               .setText(Integer.toString(game.levels[game.weaponIndex]));
            mainPage.getLabel("label57").setText(Integer.toString(game.gold));
            mainPage.getLabel("label58").setImage(game.stageIcons[1 + game.weaponIndex]);
            if (game.levels[game.weaponIndex] < 10)
            {
                mainPage.getLabel("label52")
                   .setText(Integer.toString(game.levels[game.weaponIndex] + 1));
                // The next upgrade cost is stored in tenths, so a stored 25 shows 250.
                mainPage.getLabel("label50").setText(Integer.toString(game.weaponStats[game.weaponIndex][3][game.levels[game.weaponIndex]]*10));
            }
            else
            {
                mainPage.getLabel("label52").setText("--");
                mainPage.getLabel("label50").setText("--");
            }

            for (int i = 0; i < 2; i++)
            {
                if (i != 1)
                    mainPage.getLabel(new StringBuffer().append("label")
                                                   .append(statLabelIds[0][0]).toString())
                                                   .setText(Integer.toString(game.weaponStats[game.weaponIndex][0][game.levels[game.weaponIndex] -
                                1]));
               
                else
                    mainPage.getLabel(new StringBuffer().append("label")
                                                   .append(statLabelIds[0][1]).toString())
                                                   .setText(Integer.toString(game.weaponStats[game.weaponIndex][4][game.levels[game.weaponIndex] -
                                1]));

                if (game.levels[game.weaponIndex] < 10)
                    mainPage.getLabel(new StringBuffer().append("label")
                                                   .append(statLabelIds[1][i]).toString())
                                                   .setText(Integer.toString(game.weaponStats[game.weaponIndex][i][game.levels[game.weaponIndex]]));
               
                else
                    mainPage.getLabel(new StringBuffer().append("label")
                                                   .append(statLabelIds[1][i]).toString()).setText("--");
            }
        }
    }
    /**
     * This page only renders while an upgrade order (type 1) is waiting to send. The "after" stats
     * are always taken from level 10, at index 9.
     */
    public final void refreshUpgradePage() {
        if (game.curScreen == 29 &&
                null != smsPage)
        {
            if (!(game.smsPurchase.orderType == 1 && 
                game.smsPurchase.smsState == 0))
                return;
            smsPage.getLabel("label42").setText(weaponTitles[game.weaponIndex]);
            smsPage.getLabel("label43")
               .setText(Integer.toString(game.levels[game.weaponIndex]));
            smsPage.getLabel("label58").setImage(game.stageIcons[1 + game.weaponIndex]);
            smsPage.getLabel("label52").setText("10");

            for (int i = 0; i < 2; i++)
            {
                if (i != 1)
                    smsPage.getLabel(new StringBuffer().append("label")
                                                   .append(statLabelIds[0][0]).toString())
                                                   .setText(Integer.toString(game.weaponStats[game.weaponIndex][0][game.levels[game.weaponIndex] -
                                1]));
                else
                    smsPage.getLabel(new StringBuffer().append("label")
                                                   .append(statLabelIds[0][1]).toString())
                                                   .setText(new StringBuffer().append(game.weaponStats[game.weaponIndex][4][game.levels[game.weaponIndex] -
                                1]).append("%").toString());

                if (i != 1)
                    smsPage.getLabel(new StringBuffer().append("label")
                                                   .append(statLabelIds[1][0]).toString())
                                                   .setText(Integer.toString(game.weaponStats[game.weaponIndex][0][9]));
                else
                    smsPage.getLabel(new StringBuffer().append("label")
                                                   .append(statLabelIds[1][1]).toString())
                                                   .setText(new StringBuffer().append(game.weaponStats[game.weaponIndex][4][9])
                                                                              .append("%").toString());
            }

            // priceTexts is indexed by weaponIndex, so it needs one entry per weapon (four).
            smsPage.getLabel("label75")
               .setText(new StringBuffer().append("资费").append(priceTexts[game.weaponIndex])
                                          .append("，2元/条").toString());
            smsPage.refresh();
        }
	}
    public final void refreshEquipPage() {
        if (game.curScreen == 32)
        {
            // Before the first quest progress there is no weapon to show, so every field is
            // blanked.
            if (game.quests.progress < 1)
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
                mainPage.getLabel("label19").setText(weaponTitles[game.weaponIndex]);
                mainPage.getLabel("label20")
                   .setText(Integer.toString(game.levels[game.weaponIndex]));

                for (int i = 0; i < 3; i++)
                {
                    if (i != 1)
                        mainPage.getLabel(new StringBuffer().append("label")
                                                       .append(i + 21).toString())
                                                       .setText(Integer.toString(game.weaponStats[game.weaponIndex][i][game.levels[game.weaponIndex] -
                                    1]));
                    else
                        mainPage.getLabel(new StringBuffer().append("label")
                                                       .append(22).toString())
                                                       .setText(new StringBuffer().append(game.weaponStats[game.weaponIndex][1][game.levels[game.weaponIndex] -
                                        1]).append("%").toString());
                }

                mainPage.getLabel("label17")
                   .setImage(game.stageIcons[1 + game.weaponIndex]);
                mainPage.getLabel("label25")
                   .setText(new StringBuffer().append(game.weaponStats[game.weaponIndex][4][game.levels[game.weaponIndex] -
                            1]).append("%").toString());
            }
        }
    }
    public final void refreshStatePage() {
		if(game.curScreen==30)
		{

            // Attack is base power plus the attack stat of the weapon at its current level.
            totalAttack = (game.power +
                game.weaponStats[game.weaponIndex][0][game.levels[game.weaponIndex] - 1]);

			mainPage.getLabel("label18").setText(Integer.toString(game.level));
			mainPage.getLabel("label16").setText(new StringBuffer().append(game.curExp).append("/").append(game.maxExp).toString());
			mainPage.getLabel("label17").setText(new StringBuffer().append(game.curHp).append("/").append(game.maxHp).toString());
			mainPage.getLabel("label19").setText(Integer.toString(totalAttack));

            // The exp needed for the next level grows by 400 per level from expBase. Level 50 is
            // the cap, so "--" is shown there.
            if (game.level < 50)
                mainPage.getLabel("label22").setText(new StringBuffer().append(game.playerExp).append("/").append(game.expBase + ((game.level -
                            1) * 400)).toString());
            else
                mainPage.getLabel("label22").setText("--");

            fillItemLabels(mainPage, 25);
		}
	}
    public final void refreshTaskDetail() {
        if (game.curScreen == 33)
        {
            if (game.quests.activeStage != -1)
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
     * Builds the six task lines: the goal, the NPC, and up to three rewards. Unfilled reward lines
     * become "" so that refreshTaskDetail never passes null.
     */
    public final void buildTaskLines()
    {
        if (game.quests.activeStage != -1)
        {
            detailLines = null;
            detailLines = new String[6];
            // Column 6 of -1 marks a talk-to-NPC task, with column 4 giving the NPC. Otherwise
            // column 7 chooses the goal kind: 30 or below is an item count, 31 is a kill count,
            // and 32 is the fixed weapon-level goal.
            if (game.quests.stageTable[game.quests.activeStage][6] == -1)
            {
                detailLines[0] = "和" +
                    npcNames[game.quests.stageTable[game.quests.activeStage][4]] +
                    "对话";
            }
            else
            {
                if (game.quests.stageTable[game.quests.activeStage][7] <=
                        30)
                {
                    detailLines[0] = game.weaponNames[game.quests.stageTable[game.quests.activeStage][7]] +
                        " " +
                        game.quests.statSnapshot[game.quests.stageTable[game.quests.activeStage][7]] +
                        "/" +
                        game.quests.conditionTable[game.quests.stageTable[game.quests.activeStage][7]][game.quests.stageTable[game.quests.activeStage][8]][1];
                }
                else
                    if (game.quests.stageTable[game.quests.activeStage][7] ==
                            31)
                    {
                        detailLines[0] = enemyNames[game.quests.conditionTable[game.quests.stageTable[game.quests.activeStage][7]][game.quests.stageTable[game.quests.activeStage][8]][2]] +
                            " " +
                            game.quests.statSnapshot[31] +
                            "/" +
                            game.quests.conditionTable[game.quests.stageTable[game.quests.activeStage][7]][game.quests.stageTable[game.quests.activeStage][8]][1];
                    }
                    else
                        if (game.quests.stageTable[game.quests.activeStage][7] == 32)
                        {
                            detailLines[0] = "鱼肠升到2级";
                        }
                        else
                        {
                            detailLines[0] = "寻找剑侠";
                        }
            }

            if (game.quests.stageTable[game.quests.activeStage][4] != -1)
                detailLines[1] = npcNames[game.quests.stageTable[game.quests.activeStage][4]];

            if (game.quests.rewardTable[game.quests.activeStage].length > 1)
            {
                // reward entries come as (type, amount) pairs after the first element
                for (int i = 0; i < game.quests.rewardTable[game.quests.activeStage].length;
                        i++)
                    if (i % 2 == 1)
                    {
                        // Reward types are at the odd indices, each followed by its amount. Index
                        // 1 goes to line 2 and index 3 to line 3; the array has room for three
                        // rewards.
                        detailLines[2 + (int)(i / 2)] = rewardNames[game.quests.rewardTable[game.quests.activeStage][i]] +
                            " " + game.quests.rewardTable[game.quests.activeStage][i + 1];
                    }
            }
            for(int i=0;i<3;i++)
            {
              if(null==detailLines[i+2])
                detailLines[i+2]="";
            }
        }
    }

    public final void showMessage(String msg, int lines) {
        game.messageTexts = null;
        game.messageTexts = new String[1];
        game.messageTexts[0] = msg;
        game.openDialog(1);
    }

    public final void showTwoLineMessage(String s1, String s2)
    {
        game.messageTexts = null;
        game.messageTexts = new String[2];
        game.messageTexts[0] = s1;
        game.messageTexts[1] = s2;
        game.openDialog(2);
    } // showTwoLineMessage

    /**
     * The first call moves to stage 31 and the loading screen, restarting progress. If already on
     * stage 31, it just resumes play on screen 13.
     */
    private void advanceFlow()
    {
        if (game.stageNo != 31)
        {
            game.stageNo = 31;
            game.curScreen = 2;
            game.counters[0] = 0;
            game.inMenu = false;
            game.flowStep = 1;
        }
        else
        {
            game.curScreen = 13;
            game.inMenu = false;
            mainPage = null;
        }
    } // advanceFlow
    /**
     * Dispatches a soft-key or label command according to curScreen. The screen 29 branch is the
     * SMS purchase flow. There, smsState 10 means a confirmation is showing, 0 is the offer page,
     * and 2 and 3 are the result states; orderType selects the product.
     */
    public final void handleCommand(String cmd) {
        if (game.curScreen == 29)
        {
            if (cmd.equals("LSOFT"))
            {
                // The second LSOFT on a confirmation sends the stored order. The first press only
                // opened the confirmation through prepareSms.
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
                    prepareSms(0);
                    game.screen.smsPage.getLabel("textbox0").setText(("发短信开启全部关卡，资费4元（2元/条，不含通信费）是否发送？" + "已发送") + game.smsPurchase.retryCountD + "条");
                    return;
                }
                else if (game.smsPurchase.orderType == 0 && 
                    game.smsPurchase.smsState == 3)
                {
                	game.closeSms();
                    smsPage = null;
                    return;
                }
                else if (game.smsPurchase.orderType == 0 && 
                    game.smsPurchase.smsState == 2)
                {
                    game.curScreen = 25;
                } 
                else if (game.smsPurchase.orderType == 1 || 
                    game.smsPurchase.orderType == 4)
                {
                    if (game.smsPurchase.smsState == 0)
                    {
                        // Only a weapon upgrade below level 10 continues. Any other order type
                        // reaching this point is told the maximum level has been reached.
                        if (!(game.smsPurchase.orderType == 4) &&
                        (!(game.smsPurchase.orderType == 1)||
                        (game.levels[game.weaponIndex] >= 10)))
                        {
                            showMessage("已升到最高级", 1);
                            return;
                        }
                        else
                        {
                            if (game.smsPurchase.orderType == 1)
                            {
                                prepareSms(0);
                                if (game.weaponIndex==0)
		                        	game.screen.smsPage.getLabel("textbox0").setText("此武器升至满级，资费2元（2元/条，不含通信费），是否发送？");
		                        else if (game.weaponIndex==1)
		                        	game.screen.smsPage.getLabel("textbox0").setText("此武器升至满级，资费4元（2元/条，不含通信费），是否发送？,已发送"+game.smsPurchase.retryCountA+"条");
		                        else if (game.weaponIndex==2)
		                        	game.screen.smsPage.getLabel("textbox0").setText("此武器升至满级，资费6元（2元/条，不含通信费），是否发送？,已发送"+game.smsPurchase.retryCountB+"条");
		                        else if (game.weaponIndex==3)
		                        	game.screen.smsPage.getLabel("textbox0").setText("此武器升至满级，资费4元（2元/条，不含通信费），是否发送？,已发送"+game.smsPurchase.retryCountC+"条");
                            }
                            else if (game.smsPurchase.orderType == 4)
                            {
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
                        if (game.smsPurchase.orderType == 1)
                        {
                            // Upgrade orders return to whichever screen opened them, and reload
                            // the pause or upgrade page if it was dropped.
                            game.curScreen = game.smsPurchase.savedState;
                            if (null == mainPage)
                            {
                                if (game.curScreen == 14)
                                    openMainPage("pause.uid");
                                else if (game.curScreen == 27)
                                    openMainPage("weaponlvup.uid");
                            }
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
                            game.curScreen = 14;
                            if (null == mainPage)
                                openMainPage("pause.uid");
                            return;
                            }
                        }
                    }
                }
                else if (game.smsPurchase.orderType == 2)
                {
                    if (game.smsPurchase.smsState == 3 || game.smsPurchase.smsState == 2)
                    {
                        smsPage = null;
                        game.curScreen = 13;
                    }
                } 
                else if (game.smsPurchase.orderType == 3 && 
                    (game.smsPurchase.smsState == 3||game.smsPurchase.smsState == 2))
                {
                    game.curScreen = game.smsPurchase.savedState;
                    smsPage = null;
                }
                else if(game.smsPurchase.orderType==5)
                {
            	    if (game.smsPurchase.smsState == 0)
                    {
                        sendSms(0);
                        if(smsReady)
                        {
                     	    game.smsPurchase.sendCurrentSms();
                    	    return;
                        }
                    }else if(game.smsPurchase.smsState == 2 ||game.smsPurchase.smsState == 3){
                	    game.curScreen = game.smsPurchase.savedState;
                        smsPage=null;
                        return;
                    }
                }
            }
            else if (cmd.equals("30"))
            {
                prepareSms(0);
                game.screen.smsPage.getLabel("textbox0").setText("发送短信立即获得10000铜币，资费1元（1元/条，不含通信费）。是否发送？");
            }
            else if (cmd.equals("31"))
            {
                prepareSms(1);
                game.screen.smsPage.getLabel("textbox0").setText("发送短信立即获得100000铜币，资费4元（2元/条，不含通信费）。是否发送？" + "共2条，已发送" + game.smsPurchase.retryCountE + "条");
            }
            else if (cmd.equals("20"))
            {
                prepareSms(0);
                game.screen.smsPage.getLabel("textbox0").setText("发送短信原地重生获得10000经验，资费1元（1元/条，不含通信费）。是否发送？");
            }
            else if (cmd.equals("21"))
            {
                prepareSms(1);
                game.screen.smsPage.getLabel("textbox0").setText("发送短信原地重生立即满级50级，资费4元（2元/条，不含通信费）。是否发送？ 共2条，已发送" + game.smsPurchase.retryCountF + "条");
            }
            else if (cmd.equals("RSOFT"))
            {
                // When SMS is unavailable, RSOFT backs out one step. From the confirmation it
                // reopens the offer page for the current order type; from a result or offer page
                // it returns to the screen each order type came from.
                if (!game.smsAvailable)
                {
                    if (game.smsPurchase.smsState == 10)
                    {
                        game.smsPurchase.smsState = 0;
                        openSmsPage("sms" + game.smsPurchase.orderType +
                            ".uid");
                    }
                    else if (game.smsPurchase.smsState == 3 || game.smsPurchase.smsState == 2)
                    {
                	    if(game.smsPurchase.orderType == 1){
                        game.curScreen = game.smsPurchase.savedState;
                        if (null == mainPage)
                        {
                            if (game.curScreen == 14)
                            {
                                openMainPage("pause.uid");
                            }
                            else if (game.curScreen == 27)
                            {
                                openMainPage("weaponlvup.uid");
                            }
                        }
                	    }
                	    else if(game.smsPurchase.orderType == 0)
                		    game.curScreen = 25;
                	    else if(game.smsPurchase.orderType == 3||game.smsPurchase.orderType == 5)
                	    {
                		    game.curScreen = game.smsPurchase.savedState;
                	    }
                	    else if(game.smsPurchase.orderType == 2)
                	    {
                		    game.curScreen = 13;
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
                            game.curScreen = 14;
                            if (null == mainPage)
                                openMainPage("pause.uid");
                            return;
                		    }
                	    }
                    } 
                    else if (game.smsPurchase.smsState == 0)
                    {
                        smsPage = null;
                        if (game.smsPurchase.orderType == 0)
                        {
                    	    game.curScreen = 25;
                        }
                        else if (game.smsPurchase.orderType == 1 || 
                            game.smsPurchase.orderType == 4)
                        {
                            if (game.smsPurchase.orderType == 1)
                            {
                                game.curScreen = game.smsPurchase.savedState;
                                if (null == mainPage)
                                {
                                    if (game.curScreen == 14)
                                    {
                                        openMainPage("pause.uid");
                                    }
                                    else if (game.curScreen == 27)
                                    {
                                        openMainPage("weaponlvup.uid");
                                    }
                                }
                            }
                            else
                            {
                                game.curScreen = 14;
                                if (null == mainPage)
                                    openMainPage("pause.uid");
                            }

                            if (game.smsPurchase.orderType == 1)
                                game.refreshHud();
                        }
                        else if (game.smsPurchase.orderType == 2)
                        {
                            game.curScreen = 13;
                            game.needRefresh = true;
                            return;
                        } 
                        else if (game.smsPurchase.orderType == 3||game.smsPurchase.orderType == 5)
                        {
                            game.curScreen = game.smsPurchase.savedState;
                        }
                    }
                }
                else
                {
                    game.refreshDisplay();
                    game.refreshHud();
                }
            }
            return;
        }
        // needRefresh blocks input on the game screen until it is cleared elsewhere.
        if (game.curScreen == 13 && false == game.needRefresh)
        {
            if (cmd.equals("LSOFT"))
            {
                if (!game.smsAvailable)
                {
                    if (game.stageNo + 1 != 38)
                    {
                        game.curScreen = 14;
                        openMainPage("pause.uid");
                    }
                }
                else if (false != game.inBattle)
                {
                    // Reviving in battle needs counters[45] to be at least 3. It restores full exp
                    // and hp and uses one revive item (row 30).
                    if (game.counters[45] >= 3)
                    {
                        game.curExp = game.maxExp;
                        game.curHp = game.maxHp;
                        game.restartFlag = true;
                        game.pos[3] = 0;
                        game.itemTable[30][1]--;
                        game.refreshDisplay();
                        game.inBattle = false;
                    }
                }
                else
                {
					// Exp items in rows 29 and 31..34 are worth 100..500 each and are always
					// consumed. The exp is only added below level 50, but the log line still
					// reports the full amount.
					if(game.level<50)
					{
						game.playerExp+=game.itemTable[29][1]*100;
						game.playerExp+=game.itemTable[31][1]*200;
						game.playerExp+=game.itemTable[32][1]*300;
						game.playerExp+=game.itemTable[33][1]*400;
						game.playerExp+=game.itemTable[34][1]*500;
					}
					game.logLines[game.logIndex]	="获得经验"+(game.itemTable[29][1]*100+game.itemTable[31][1]*200+game.itemTable[32][1]*300+game.itemTable[33][1]*400+game.itemTable[34][1]*500);
					game.logIndex++;
					// logLines is a ring of three entries.
					if (game.logIndex >= 3)
						game.logIndex = 0;
					game.itemTable[29][1]=0;
					game.itemTable[31][1]=0;
					game.itemTable[32][1]=0;
					game.itemTable[33][1]=0;
					game.itemTable[34][1]=0;	
					game.refreshDisplay();
                }
            
                game.dirty = false;
            }
            else if (cmd.equals("RSOFT"))
            {
                if (!game.smsAvailable)
                {
                    if (game.gameMode == 0)
                    {
                        game.curScreen = 26;
                        bagPage.selIndex = 0;
                    }
                }
                else if (false != game.inBattle)
                {
                    game.needRefresh = true;
                    game.refreshDisplay();
                    game.inBattle = false;
                }
                else
                {
                    game.refreshDisplay();
                }

                game.dirty = false;
            }
        }
        else if (game.curScreen == 26)
        {
            if (cmd.equals("状态"))
            {
                openMainPage("state.uid");
                game.curScreen = 30;
            }
            else if (cmd.equals("道具"))
            {
                openMainPage("item.uid");
                game.curScreen = 31;

                buildItemList();
            }
            else if (cmd.equals("武器"))
            {
                openMainPage("wuqi.uid");
                game.curScreen = 32;
            }
            else if (cmd.equals("任务"))
            {
                openMainPage("renwu.uid");
                game.curScreen = 33;

        	    buildTaskLines();
            }
            else if (cmd.equals("RSOFT"))
            {
                game.curScreen = 13;
            }
        }
        else if (game.curScreen == 28)
        {
            if (cmd.equals("RSOFT"))
            {
                game.curScreen = 13;
                storePage = null;
            }
            else if (cmd.equals("购买"))
            {
                storePage = null;
                openMainPage("buy.uid");
                game.curScreen = 34;
            }
            else if (cmd.equals("卖出"))
            {
                storePage = null;
                openMainPage("sell.uid");
                buildItemList();
                game.curScreen = 35;
            }
        }
        else if (game.curScreen == 34 
                || game.curScreen == 35){
		    // Buy and sell commands map to item slots. A cost above the player's gold turns into a
		    // coin-purchase order; otherwise the quantity prompt opens if the stack is below 99.
		    purchaseAction = -1;
		    if(cmd.equals("血"))
			    purchaseAction = 0;
		    else if(cmd.equals("气"))
			    purchaseAction = 1;
		    else if(cmd.equals("复"))
			    purchaseAction = 2;
		    else if(cmd.equals("RSOFT"))
		    {
			    game.refreshHud();
			    game.counters[1] = 0;										
			    scrollOffset = 0;
			    game.reloadState();
			    mainPage = null;
		    }	
		    if(purchaseAction >= 0)		
		    {
			    // Slot 2 stands for the revive item, whose table row is 30.
			    if ( itemIds[purchaseAction] != 2 )
                    game.smsPurchase.selectOrderSlot(itemIds[purchaseAction], 1, -1);
                else
                	game.smsPurchase.selectOrderSlot(30, 1, -1);	
				
			    if(game.curScreen != 29)
			    { 	
				    if (game.gold < itemPrices[0][purchaseAction])
				    {
                        game.smsPurchase.sendOrder(3);
					    itemIndex = 0;
					    return;
				    }				
				    if(!game.smsAvailable)
				    {
					    selectedItemId = itemIds[purchaseAction]; 
                   	    if ( game.itemTable[selectedItemId][1] < 99 )
                        {
                            game.showPrompt("数量", 100, 0);
                    	    game.inputMode=1;										    			      						      
                            return;
                        }else{
                    	    showMessage("数量已满", 1);
                        }
				    }
			    }
		    }			    
        }
        else if (game.curScreen == 14)
        {
            if(cmd.equals("RSOFT")||cmd.equals("继续")){
        	    game.curScreen = 13;
        	    game.inMenu=false;
        	    mainPage=null;
        	    return;
            }
            if (cmd.equals("铜币"))
	        { 
		        if (game.gameMode == 0)
		        { 
		    	    game.smsPurchase.sendOrder(3);
                    return;
		        }
		        else
		            return;
		    }
            else if (cmd.equals("经验")) 
            {
        	    if (game.gameMode == 0) 
        	    {
            	    game.smsPurchase.sendOrder(1);
            	    return;
                }
                else
            	    return;
        	}
            else if (cmd.equals("返回")) 
            {
        	    if (game.gameMode == 0) 
        	    {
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
         	    // The volume is saved before entering the sound page so it can be restored on
         	    // cancel.
         	    savedVolume = game.canvas.getVolume();
           	    game.curScreen = 5;
           	    openMainPage("sound.uid");
           	    game.inMenu = true;
           	    return;
            }
            else if (cmd.equals("帮助")) 
            {
        	    game.curScreen = 6;
                openMainPage("help.uid");
                game.inMenu = true;
                return;
            }
            else if (cmd.equals("退出")) 
            {
           	    game.pauseMenu(1);
           	    game.inMenu = false; 
           	    if (game.exitFlag == 1) 
           	    {
               	    game.resumeGame(1);
               	    return;
           	    }
            }
        }
        else if (game.curScreen == 6 
                || game.curScreen == 7
                || game.curScreen == 5)
        {
           if (cmd.equals("RSOFT"))
           {
               // Help and sound opened from the pause menu return to it. Otherwise the menu is
               // closed.
               if ((game.curScreen == 6 || game.curScreen == 5) && game.inMenu == true)
               {
	                game.curScreen = 14;
	                openMainPage("pause.uid");
	           	    return;
               }
               mainPage = null;
               game.closeMenu(1);
           }
           return;
        }
        else if (game.curScreen == 30
		    || game.curScreen == 32
		    || game.curScreen == 33
		    || game.curScreen == 31)
        {
    	    mainPage = null;
            // the task page returns to the game directly when opened from outside the bag
            if(game.curScreen == 33&&confirmFlag!=0)
            {
        	    game.curScreen = 13;
                confirmFlag=0;
            }else{
        	    game.curScreen = 26;
                bagPage.selIndex = 0;
            }
            detailLines=null;
            scrollOffset=0;
            game.counters[1]=0;
	    }
        else if (game.curScreen == 27 && !game.smsAvailable && cmd.equals("RSOFT"))
        {
            game.refreshHud();
            mainPage = null;
            game.curScreen = 13;
        }
    }

	/**
	 * Fills at most maxLines rows from visibleItems starting at scrollOffset, and marks row
	 * counters[1] with the cursor. itemCount is left as the exclusive end index.
	 */
	public final void fillListLabels(Widget ui, int panelType, int maxLines)
	{	
		itemCount = visibleItems.size();
		
		// Clamping the end to scrollOffset+maxLines keeps row indices below the length of
		// listLabels and priceLabels. With 8 items, offset 2 and 5 lines, rows 2..6 are drawn.
		if(itemCount - scrollOffset >= maxLines)
			itemCount = maxLines + scrollOffset;
		
		// All cursor slots are cleared first, so the previous highlight does not remain when the
		// selection moves.
		for(int i = 0; i < cursorLabels[panelType].length; i++)
		{
			ui.getLabel(cursorLabels[panelType][i]).setImage(null);
			ui.getLabel(cursorLabels[panelType][i]).setAlign(0);
		}
		
		for(int i = scrollOffset; i < itemCount; i++)
		{
			int item[] = (int[])visibleItems.elementAt(i);				
			if (panelType == 0)
				ui.getLabel(listLabels[panelType][i - scrollOffset]).setText(game.weaponNames[item[0]] + " x " + item[1]);
			else
			{
				ui.getLabel(listLabels[panelType][i - scrollOffset]).setText(game.weaponNames[item[0]]);	
				// The sell price shown is a tenth of itemPrices[1]; item 5 is worth 120, so it
				// shows 12.
				ui.getLabel(priceLabels[i - scrollOffset]).setText(Integer.toString(itemPrices[1][item[0]]/10));
			}
			if (i == game.counters[1])
			{        
	        	ui.getLabel(cursorLabels[panelType][i - scrollOffset]).setImage(game.images[2]);
	        	ui.getLabel(cursorLabels[panelType][i - scrollOffset]).setAlign(2);	        	
	        	// On the sell panel the highlighted row also decides selectedItemId and the owned
	        	// count shown in label42.
	        	if (panelType == 1)
	        	{
					selectedItemId = item[0];
					ui.getLabel("label42").setText(Integer.toString(item[1]));
	        	}
		    }					  								 				
		}																							  
	}

	/**
	 * Keeps references to the itemTable rows that have a nonzero count, so the counts shown later
	 * are live. The list must be rebuilt after items appear or run out.
	 */
	public final void buildItemList()
	{
		visibleItems = null;
		visibleItems = new Vector();
	
		for(int i = 0; i < game.itemTable.length; i++)
		if(game.itemTable[i][1] != 0)
				visibleItems.addElement(game.itemTable[i]);
	}
	
	/**
	 * Moves the list cursor in counters[1] with wraparound, keeping scrollOffset so the cursor
	 * stays on screen. Key codes -1 and -2 are the up and down directional keys, handled alongside
	 * 2 and 8.
	 */
	public final void moveSelection(int maxLines)
	{	
		if(game.inputKey == Canvas.KEY_NUM2 || game.inputKey == -1) 
		{	
			game.refreshHud();
			game.counters[1]--;

			if(game.counters[1] < 0)
			{
				// Wrapping up to the last item scrolls so that the end is visible. The offset is
				// clamped at 0 for short lists.
				game.counters[1] = visibleItems.size() - 1;
				scrollOffset = game.counters[1] - maxLines;
				
				if(scrollOffset < 0)
					scrollOffset = 0;
			}
			else
				if(game.counters[1] < scrollOffset)
					scrollOffset = game.counters[1];			
		}
		else if(game.inputKey == Canvas.KEY_NUM8 || game.inputKey == -2)
		{
			game.refreshHud();
			game.counters[1]++;
			
			// Wrapping down from the last item returns to the top and resets scrolling. With an
			// empty list the cursor also stays at 0.
			if(game.counters[1] >= visibleItems.size()) 
			{
				game.counters[1] = 0;
				scrollOffset = 0;
			}
			else 
				if(game.counters[1] - scrollOffset > maxLines)
					scrollOffset = game.counters[1] - maxLines;					
		}	
		
		// When resetFlag is set, it clears counters 45 and 46 once and then drops the flag.
		if( game.resetFlag )
	    	{
	        game.counters[45] = 0;
	        game.counters[46] = 0;
	    
	        game.resetFlag = false;
	    	}		
	}

	
	/**
	 * Up to three log lines are stacked 20 pixels apart, from y=285 upward, and only while a
	 * backdrop exists.
	 */
	public final void drawMessages()
	{		
		if(null != game.backdrop ) 		
		for (int i = 0; i < 3; i++)
		{
			if(null != game.logLines[i]&&!game.hideLog)
			{
			// outline drawn first, then the white text on top
			game.canvas.drawText(0x0F36DB,game.logLines[i],234,285-i*20 ,40);
			// The four draws offset by one pixel around (235,285) form the outline, so the white
			// pass must stay last.
			game.canvas.drawText(0x0F36DB,game.logLines[i],236,285-i*20 ,40);
			game.canvas.drawText(0x0F36DB,game.logLines[i],235,286-i*20 ,40);
			game.canvas.drawText(0x0F36DB,game.logLines[i],235,284-i*20 ,40);
			game.canvas.drawText(0xFFFFFF,game.logLines[i],235,285-i*20 ,40);
	        }
	    }
	}

    /**
     * Draws units whose 32x32 box overlaps the 240x320 view at (camX, camY); kinds 31..45 are
     * skipped, and only units with an odd unit[i][3] are drawn.
     */
    public final void drawSprites(int[][] unit, int unitType) {
        if (null != unit)
        {
            for (int i = 0; i < unit.length; i++)
            {
                if ((null != unit[i]) &&
                        (unit[i][1] <= (game.camX + 240)) &&
                        ((unit[i][1] + 32) >= game.camX) &&
                        (unit[i][2] <= (game.camY + 320)) &&
                        ((unit[i][2] + 32) >= game.camY) &&
                        !((unit[i][0] >= 31) && (unit[i][0] <= 45)))
                {
                    // Kinds 0..1 and 22 and above get their vertical offset unit[i][7] set from
                    // counters[40] each frame: 0 when it equals 2, otherwise 2.
                    if ((unit[i][0] >= 22) || (unit[i][0] <= 1))
                    {
                        if (game.counters[40] == 2)
                            unit[i][7] = 0;
                        else
                            unit[i][7] = 2;
                    }

                    if ((unit[i][3] % 2) == 1)
                    {
                        // The sprite index depends on the kind range: kinds 0..1 map directly,
                        // 2..30 use kind-20, and 31+ use kind-35. Changing the kind numbering
                        // means changing these offsets too.
                        if (unit[i][0] < 2)
                            game.canvas.drawSprite(game.itemNames[unit[i][0]],
                                unit[i][1],
                                ((unit[i][2] - 15) - unit[i][7]), 0, -game.camX,
                                -game.camY);
                        else if (unit[i][0] < 31)
                            game.canvas.drawSprite(game.itemNames[(unit[i][0] - 20)],
                                unit[i][1],
                                ((unit[i][2] - 15) - unit[i][7]), 0, -game.camX,
                                -game.camY);
                        else
                            game.canvas.drawSprite(game.itemNames[(unit[i][0] - 35)],
                                unit[i][1],
                                ((unit[i][2] - 15) - unit[i][7]), 0, -game.camX,
                                -game.camY);
                    }
                }
            }

            // focusIndex is used as an index into unit, so it must stay inside the array whenever
            // showFocus is set.
            if (false != game.showFocus &&
                    null != unit[game.focusIndex])
                game.canvas.drawImage(game.effectImages[7],
                    (unit[game.focusIndex][1] + 4),
                    (unit[game.focusIndex][2] - 64), 0, -game.camX, -game.camY);

            // counters[13] fills the bar out of 20, so 10 gives 50 of the 100-pixel width. Above
            // 20, the fill runs past the 102-pixel frame.
            if (game.counters[13] > 0)
            {
                // The bar follows pos[2]-40 on screen, but when that point falls within 32 pixels
                // of the top of the view it is pinned at y=48.
                if ((game.pos[2] - 40) >= (game.camY + 32))
                {
                    game.canvas.fillRect(0x241E09, 57, (game.pos[2] - 40) - game.camY,
                        102, 4);
                    game.canvas.drawBar(0xE8EA35, 58,
                        ((game.pos[2] - 40) - game.camY) + 1,
                        ((game.counters[13] * 100) / 20), 2);
                    game.canvas.drawImage(game.images[6], 95,
                        ((game.pos[2] - 40) - game.camY) - 5, 0, 0, 0);
                }
                else
                {
                    game.canvas.fillRect(0x241E09, 57, 48, 102, 4);
                    game.canvas.drawBar(0xE8EA35, 58, 49,
                        ((game.counters[13] * 100) / 20), 2);
                    game.canvas.drawImage(game.images[6], 95, 48 - 5, 0, 0, 0);
                }
            }
        }
    } // drawSprites
}
