/**
 * Runs a chain of quest stages read from resource tables. Each stageTable row holds a stage id, a
 * status, a start trigger id, a start talk group, a finish trigger id, an end talk group, a goal
 * kind, a goal type and a goal layer. The status goes 0, 1 (unlocked), 2 (active), 3 (goal met), 4
 * (done). refreshStageStates moves stages forward and marks map objects. activateStage and
 * completeStage act when game.triggerId matches a stage's start or finish trigger. Goals compare
 * counters copied into thingCount by snapshotStats with condition rows in thing, and a finished
 * stage pays out its rewardTable rows into the GameState.
 */
public final class QuestManager  {
    short[][] stageTable;
    short[] bonusTable;
    /**
     * Each reward row starts with a stage id, followed by pairs of reward kind and amount in
     * columns 1-2, 3-4 and so on.
     */
    short[][] rewardTable;

    /**
     * This literal is overwritten in the constructor by the table read from /thingif.txt. It is
     * indexed [type][layer], giving a row of comparison mode and bounds.
     */
    short[][][] thing = {
        {
            {
            },
            {
            }
        }, 
        {
            {
            }, 
            {
            }
        }, 
        {
            {
            }, 
            {
            }            
        }
    };
    /**
     * One counter per goal type: 0-30 hold item stock and 32 and 33 a weapon level and the rebirth
     * count, all copied in by snapshotStats. Slot 31 is left alone by snapshotStats and zeroed by
     * completeStage.
     */
    int[] thingCount = new int[34];

    boolean inStageBonus = false;
    int bonusValue;

    /**
     * This is -1 whenever no activated stage is waiting to be completed. currentStage is the only
     * row that activateStage will consider.
     */
    int activeStage = -1;

    int currentStage = 0;

    int pendingStage = -1;

    String questName;
    GameState game;

    public QuestManager(GameState game) {
        this.game = game;
        stageTable = new ResourceReader(getClass().getResourceAsStream("/thing.txt")).readTable(0);
        rewardTable = new ResourceReader(getClass().getResourceAsStream("/thingjl.txt")).readTable(0);
        thing = new ResourceReader(getClass().getResourceAsStream("/thingif.txt")).readShortTable();
    }
    
    /** 同步更新阶段计数用变量 */
    public final void snapshotStats() {
        // Only slots 0-30 come from item stock, so meetsCondition sees stale values until this has
        // run.
        for (int i = 0; i < 31; i++) thingCount[i] = game.itemCounts[i][1];
        this.thingCount[32] = game.weaponLevels[0];
        this.thingCount[33] = game.rebirthCount;
    }
    
    /**
     * The row thing[type][layer] is {mode, a, b}. Mode 0 tests count >= a, mode 1 tests count < a,
     * mode 2 tests count == a, and any other mode tests a <= count < b. For example, row {3, 5,
     * 10} passes with count 7 but fails with count 10.
     */
    public final boolean meetsCondition(int type, int layer) {
        if (thing[type][layer][0] == 0) {
            if (thingCount[type] >= thing[type][layer][1]) {
                return true;
            }
            return false;
        }
        if (thing[type][layer][0] == 1) {
            if (thingCount[type] < thing[type][layer][1]) {
                return true;
            }
            return false;
        }
        if (thing[type][layer][0] == 2) {
            if (thingCount[type] == thing[type][layer][1]) {
                return true;
            }
            return false;
        }
        if (thingCount[type] >= thing[type][layer][1] &&
                thingCount[type] < thing[type][layer][2]) {
            return true;
        }
        return false;
    }
    
    public final void activateStage() {
        // Acts only on the next stage in order, only when the current trigger equals its start
        // trigger, and only while its status is 1. In any other case the call does nothing.
        if (currentStage < stageTable.length &&
                game.triggerId == stageTable[currentStage][2]) {
            // 由 未激活 --> 激活中
            if (stageTable[currentStage][1] == 1) {
                pendingStage = currentStage;
                stageTable[currentStage][1] = 2;
                // 刷新任务所出现位置
                for (int i = 0; i < game.objects.length; i++) {
                    // This clears every object's quest marker. refreshStageStates sets the markers
                    // again from the stage statuses.
                    game.objects[i][12] = 0;
                }
                // Goal type 31 has no stock counter. bonusValue takes column 2 of the condition
                // row picked by the stage's layer.
                if (stageTable[currentStage][6] != -1 && stageTable[currentStage][7] == 31) {
                    inStageBonus = true;
                    bonusValue= thing[31][stageTable[currentStage][8]][2];
                }
                activeStage = currentStage;
                // 运行激活事件
                if (stageTable[currentStage][3] != -1) {
                    game.talkGroup = stageTable[currentStage][3];
                    game.startTalk(2);
                }
            }
        }
    }
    
    /** 达成条件后结束任务 */
    public final void completeStage() {
        // Needs an active stage whose goal is met (status 3) and whose finish trigger equals the
        // current trigger.
        if (activeStage >= 0 && game.triggerId == stageTable[activeStage][4] && stageTable[activeStage][1] == 3) {
            stageTable[activeStage][1] = 4;
            thingCount[31] = 0;
            inStageBonus = false;
            // Moves to the following row, which activateStage will consider next. Reaching row 100
            // marks the whole chain done.
            currentStage = activeStage + 1;
            // 任务完成时扣除任务目标
            if (stageTable[activeStage][6] != -1 && stageTable[activeStage][7] <= 30) {
                // Only item goals (types 0-30) use up stock. The threshold from column 1 of the
                // condition row is subtracted, so a threshold of 5 with 8 in stock leaves 3.
                game.itemCounts[stageTable[activeStage][7]][1] -= thing[stageTable[activeStage][7]][stageTable[activeStage][8]][1];
            }
            // 所有任务阶段 --> 结束
            if (currentStage == 100) {
                game.allQuestsDone = true;
            }
            // 刷新任务所出现位置
            for (int i = 0; i < game.objects.length; i++) {
                game.objects[i][12] = 0;
            }
            // Every reward row whose first column equals this stage's id is paid, so one stage can
            // draw on several rows.
            for (int row = 0; row < rewardTable.length; row++) {
                if (rewardTable[row][0] == stageTable[activeStage][0]) {
                    for (int col = 0; col < rewardTable[row].length; col++) {
                        // 奇数列为奖励类型,下一列为数量
                        if (col % 2 == 1) {
                            // Kind 0 gives experience, but only below level 50. Kind 1 gives
                            // money, which is then clamped. Kinds 2 and 3 add stock of items 0 and
                            // 1, and kind 4 adds stock of item 30; any other kind is skipped. Each
                            // payout writes a line into the three-slot messageLines ring, and
                            // messageIndex wraps from 3 back to 0.
                            if (rewardTable[row][col] == 0) {
                                if (game.playerLevel < 50) {
                                    game.experience += rewardTable[row][col + 1];
                                }
                                game.messageLines[game.messageIndex] = new StringBuffer().append("获得经验").
                                        append(rewardTable[row][col + 1]).toString();

                                game.messageIndex++;
                                if (game.messageIndex >= 3) game.messageIndex = 0;
                            } else if (rewardTable[row][col] == 1) {
                                game.money += rewardTable[row][col + 1];
                                game.clampMoney();
                                game.messageLines[game.messageIndex] = new StringBuffer().append("获得金钱").
                                        append(rewardTable[row][col + 1]).toString();
                                game.messageIndex++;
                                if (game.messageIndex >= 3) game.messageIndex = 0;
                            } else if (rewardTable[row][col] == 2) {
                                game.itemCounts[0][1] += rewardTable[row][col + 1];
                                game.messageLines[game.messageIndex] = new StringBuffer().append("获得补血药").
                                        append(rewardTable[row][col + 1]).toString();
                                game.messageIndex++;
                                if (game.messageIndex >= 3) game.messageIndex = 0;
                            } else if (rewardTable[row][col] == 3) {
                                game.itemCounts[1][1] += rewardTable[row][col + 1];
                                game.messageLines[game.messageIndex] = new StringBuffer().append("获得补气药").
                                        append(rewardTable[row][col + 1]).toString();
                                game.messageIndex++;
                                if (game.messageIndex >= 3) game.messageIndex = 0;
                            } else if (rewardTable[row][col] == 4) {
                                game.itemCounts[30][1] += rewardTable[row][col + 1];
                                game.messageLines[game.messageIndex] = new StringBuffer().append("获得重生符").
                                        append(rewardTable[row][col + 1]).toString();
                                // Item 30 also goes through selectOrderSlot, which may open order
                                // 5. The message index moves on only while chapter is not 29, the
                                // value that sendOrder sets when it opens an order page.
                                game.smsPurchase.selectOrderSlot(30, rewardTable[row][col + 1], 0);
                                if (game.chapter != 29) {
                                    game.messageIndex++;
                                    if (game.messageIndex >= 3) game.messageIndex = 0;
                                }
                            }
                        }
                    }
                }
            }
            // 运行结束事件
            if (stageTable[activeStage][5] != -1) {
                game.talkGroup = stageTable[activeStage][5];
                game.startTalk(1);
            }
            // Clearing activeStage stops this stage from being completed twice; activateStage must
            // pick the next stage first.
            activeStage = -1;
        }
    }
    
    public final void refreshStageStates() {
        // Each call scans every stage. A stage goes from 0 to 1 when the previous stage is done,
        // and from 2 to 3 when its goal is met. Objects whose column 10 matches an unlocked
        // stage's start trigger are then marked 1, and those matching a goal-met stage's finish
        // trigger are marked 2.
        for (int i = 0; i < stageTable.length; i++) {
            // 未激活
            if (stageTable[i][1] == 0) {
                // 前一个阶段是否完成
                if (stageTable[i-1][1] == 4) {
                    stageTable[i][1] = 1;
                }
            } else if (stageTable[i][1] == 2) {
                // Goal kind -1 means the stage has no goal, so an active stage can be finished at
                // once. Kind 0 waits for meetsCondition.
                if (stageTable[i][6] == -1) {
                    stageTable[i][1] = 3;
                }
                if (stageTable[i][6] == 0) {
                    if (meetsCondition(stageTable[i][7], stageTable[i][8])) {
                        stageTable[i][1] = 3;
                    }
                }
            }
            if (stageTable[i][1] == 1) {
                for (int j = 0; j < game.objects.length; j++) {
                    if (game.objects[j][10] == stageTable[i][2]) {
                        game.objects[j][12] = 1;
                    }
                }
            } else if (stageTable[i][1] == 3) {
                for (int j = 0; j < game.objects.length; j++) {
                    if (game.objects[j][10] == stageTable[i][4]) {
                        game.objects[j][12] = 2;
                    }
                }
            }
        }
    }
}
