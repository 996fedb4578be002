/*
 * Drives the game's menu and dialog screens. It loads UI layouts from "/ui/" through a Display and
 * fills their labels and images from the shared GameCore: weapons, items, money, quests and stage.
 * It also turns soft-key and named commands into GameCore state changes. Each refresh method
 * checks game.state, and sometimes subState or the SMS step, before it touches a layout, so a
 * caller can invoke any of them at any time. The item list shown on the status and shop forms is
 * shared through cachedItems, scrollOffset and game.cursors[1]; fillList must build cachedItems
 * before fillItemSlots or moveCursor read it. An SMS offer moves from step 0 to 10 through
 * prepareSms, then to 1 through sendSms, and onCommand handles steps 2 and 3 on the way back.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class MenuScreen {

    /**
     * The shared game object; every method here reads and writes its fields directly.
     */
    GameCore game;

    /**
     * Rows of game.items whose count is non-zero, built by fillList. The Vector holds the same
     * int[] references, so item[0] is the id used to index images and texts, and item[1] is the
     * count.
     */
    Vector cachedItems;

    int selectedIndex;

    /**
     * Index in cachedItems of the first visible row. It is reset to 0 when the status or shop
     * screen is left.
     */
    int scrollOffset;
    /**
     * Exclusive end row of the visible window, computed by fillItemSlots as at most scrollOffset
     * plus the row limit.
     */
    int visibleCount;
    /**
     * Item id under the shop cursor, or the id chosen for purchase; it is used as an index into
     * game.items.
     */
    int selectedItemId;

    /**
     * Label numbers of the three equipment slots in battleLayout, so slot 0, 1 and 2 map to
     * "label2", "label3" and "label6".
     */
    private byte[] labelIndexes = { 2, 3, 6 };

    /**
     * One row per value of game.cursors[1], giving the icon index for each of the three slots; -1
     * clears that slot. With six rows, cursors[1] must be 0 to 5 while refreshEquipment runs.
     */
    private byte[][] slotItemIds = { { 47, 8, -1 }, { 14, 8, -1 }, { -1, -1, 9 }, { -1, -1, 12 }, { -1, -1, 13 },
            { 11, 8, -1 } };

    /**
     * Maps shop choices 0 to 2 to item ids. Choice 2 maps to 30, the same id refreshItemForm uses
     * for its third row.
     */
    private byte[] itemIds = { 0, 1, 30 };

    /**
     * Ten counters, zeroed by openScene each time the status screen opens.
     */
    private int[] counters = new int[10];

    /**
     * Weapon display names, indexed by game.weapon (0 to 3).
     */
    private String[] classNames = { "鱼肠", "雄剑干将", "巨阙", "雌雄双剑" };

    /**
     * Names indexed by the enemy ids in game.stageEnemies and quest targets; refreshVillage also
     * uses entries 17 and 18 directly.
     */
    String[] weaponNames = { "剑兵", "盾剑兵", "弓兵", "重剑兵", "乌鸦", "蝙蝠", "野狼", "刺猬", "飞贼", "强盗", "机关虫",
            "飞贼首领", "剑侠若柏", "机关神兵", "左", "臂", "楚王", "强盗薛霸", "机关兵" };

    /**
     * Descriptions indexed by game.weapon, shown in textbox0 of status form2.
     */
    private String[] descriptions = {
            "小若鱼肠，锋若针芒。技能：匕首散射，对空中敌人非常有效。",
            "水断龙舟，陆穿犀甲。技能：御剑穿心，可插入土石，供踩踏。",
            "巨擘憾天，宇内斓阙。技能：憾天一击，可碎石，破敌人防御。",
            "干将莫邪，天殇地劫。技能：双剑穿心，可插入土石，供踩踏。" };

    /**
     * Indexed by column 4 of a quest table row.
     */
    String[] npcNames = { "村长", "商人", "小竹子", "欧冶子", "母亲" };

    /**
     * Reward type names, indexed by the odd entries of a quests.rewards row.
     */
    private String[] materialNames = { "经验", "金钱", "补血药", "补气药", "重生符" };

    /**
     * One name per area of six stages; refreshVillage picks the area from the stage number.
     */
    private String[] mapNames = { "南山", "竹林", "街道", "王墓", "王宫" };

    /**
     * Per-weapon texts placed in label50 of the upgrade dialog, indexed by game.weapon.
     */
    private String[] crackLabels = { "2破解", "4破解", "6破解", "4破解" };

    /**
     * Per-row labels on shop form1 that receive levelTable[1][id] / 10; five rows, matching the
     * shop's row limit.
     */
    private String[] labelKeys = { "label36", "label45", "label54", "label63", "label72" };

    /**
     * Icon label names per visible row. Row 0 is status form0 with six rows, and row 1 is shop
     * form1 with five.
     */
    private String[][] itemSlotLabels = {
            { "label126", "label127", "label128", "label129", "label130", "label131" },
            { "label90", "label91", "label92", "label93", "label94" } };

    /**
     * Text label names per visible row: name and count on status form0, and the name only on shop
     * form1.
     */
    private String[][] priceLabels = {
            { "label70", "label81", "label90", "label99", "label108", "label117" },
            { "label41", "label50", "label59", "label68", "label77" } };

    /**
     * Per-row highlight labels. The cursor row gets uiImages[9] and state 2, and every other row
     * is cleared to no image and state 0.
     */
    private String[][] slotLabels = {
            { "label133", "label134", "label135", "label136", "label137", "label138" },
            { "label97", "label98", "label99", "label100", "label101" } };

    /**
     * Label numbers of the four stat fields. Row 0 holds the current-level values and row 1 the
     * next-level or maximum values.
     */
    private byte[][] labelIds = { { 44, 45, 46, 49 }, { 53, 54, 55, 56 } };

    /**
     * Row 0 gives the money a player needs before each of the three shop choices can be bought.
     * Row 1 is indexed by item id, and the shop shows its value divided by 10, so 300 shows as 30.
     */
    short levelTable[][] = {
            { 300, 300, 9999 },
            { 300, 300, 60, 80, 70, 120, 100, 110, 160, 150, 140, 200, 180, 190, 220, 240, 230, 300, 600, 850, 1300,
                    1800, 50, 90, 130, 170, 210, 0, 250, 0, 9999, 0, 0, 0, 0 } };

    /**
     * Set by sendSms only after the second, confirming call. onCommand calls game.sms.send only
     * when this is true.
     */
    public boolean busy;

    /**
     * The shop form shown on the previous refresh (0 or 1). It lets the list be rebuilt once when
     * form1 is entered from form0 instead of on every refresh.
     */
    private int formState;

    /**
     * Six quest texts built by openScene: the goal, the NPC, three reward lines, and the
     * description text.
     */
    private String[] detailLines;

    /**
     * Text table for the current quest's group, loaded from "/rwjx/<quest / 10>.txt".
     */
    private String[][] bookText;

    /**
     * Item description table from daoju.txt, indexed by item id; only column 0 is shown.
     */
    private String[][] itemTexts;

    /**
     * Up to three enemy names for the stage info line, joined by refreshVillage.
     */
    private String[] slotTexts;

    /**
     * Number of enemy names refreshVillage shows, capped at 3.
     */
    private int lineCount;

    /**
     * Attack shown on status form1: base attack plus the weapon's row-0 stat.
     */
    private int computedAttack;
    /**
     * Attack scaled by the weapon's row-1 percentage.
     */
    private int computedDefense;

    /**
     * Shop choice 0 to 2 decoded from the command, or -1 when the command is not a purchase.
     */
    int choiceIndex;
    /**
     * Volume captured when the sound screen is opened from pause.
     */
    int savedVolume;

    public Display display;

    /**
     * Full-screen layout loaded by loadLayout. It is set to null when a screen is left, and
     * onCommand reloads the pause or level-up layout when it finds it null.
     */
    public Layout currentLayout;

    public Layout layoutB;

    /**
     * Layout that refreshEquipment fills while game.state is 4 and subState is 2.
     */
    public Layout battleLayout;

    public Layout loadingLayout;

    /**
     * Status screen (state 26). It is cast to FormHolder to reach its four tab forms.
     */
    public Layout mainScreen;

    /**
     * Shop screen (state 28). It is cast to FormHolder; form0 is the fixed buy list and form1 the
     * owned-item list.
     */
    public Layout itemScreen;

    /**
     * SMS offer dialog, replaced by loadDialog and set to null when the dialog closes.
     */
    public Layout dialogLayout;

    public String[] helpText;

    /**
     * Choice stored by prepareSms, then passed to sendSms when LSOFT confirms at step 10.
     */
    private int pendingChoice;

    /**
     * Fills defaults, creates the Display bound to this screen, fixes the screen size, installs
     * the MenuListener that forwards input, and preloads the loading layout.
     */
    public MenuScreen(GameCore game) {
        slotTexts = new String[3];
        // -1 marks that no shop choice is pending.
        choiceIndex = -1;
        currentLayout = null;
        layoutB = null;
        battleLayout = null;
        loadingLayout = null;
        mainScreen = null;
        itemScreen = null;
        helpText = new String[] { "应用说明", "干将莫邪之子为父报仇，", "踏上修仙问道之路，", "手持神兵利刃，", "成就一代剑侠宗师！", "操作说明",
                "4、6键左右移动；", "5键攻击,", "2键向上跳跃；", "8键下蹲,", "1、3键向左右斜跳；", "下蹲时4、6键左右滚动；", "7键使用技能 9键切换武器" };
        pendingChoice = 0;
        this.game = game;
        display = Display.create(this);
        // The size is set before any layout is loaded, because the load of loading.uid follows.
        Display.setScreenSize(240, 320);
        Display.setListener(new MenuListener(this));
        if (null == this.loadingLayout) {
            this.loadingLayout = this.display.load("/ui/loading.uid");
        }
    }

    /**
     * Replaces currentLayout with the resource "/ui/<name>".
     */
    public final void loadLayout(String name) {
        this.currentLayout = null;
        this.currentLayout = this.display.load(new StringBuffer().append("/ui/").append(name).toString());
        // == compares references. It matches because the callers shown pass the literal
        // "pause.uid", and equal string literals are interned to a single String. The pause layout
        // then gets icon 55 in label17.
        if ("pause.uid" == name) {
            this.currentLayout.get("label17").setImage(this.game.icons[55]);
        }
    }

    /**
     * Replaces dialogLayout with "/ui/<name>"; callers then set its texts.
     */
    public final void loadDialog(String name) {
        this.dialogLayout = null;
        this.dialogLayout = this.display.load(new StringBuffer().append("/ui/").append(name).toString());
    }

    /**
     * Only in chargeMode 1, on the pause screen (state 14), and with a layout loaded: swaps three
     * labels to icon 50 and three to icon 51.
     */
    public final void refreshPauseLabels() {
        if (this.game.chargeMode == 1 && this.game.state == 14 && null != this.currentLayout) {
            this.currentLayout.get("label10").setImage(this.game.icons[50]);
            this.currentLayout.get("label11").setImage(this.game.icons[50]);
            this.currentLayout.get("label26").setImage(this.game.icons[50]);
            this.currentLayout.get("label13").setImage(this.game.icons[51]);
            this.currentLayout.get("label14").setImage(this.game.icons[51]);
            this.currentLayout.get("label28").setImage(this.game.icons[51]);
        }
    }

    /**
     * At step 0 of an SMS dialog, fills its progress label. Type 1 shows the current weapon's sent
     * count against its total, and type 3 shows money. The dialog is repainted whenever it exists.
     */
    public final void refreshSmsStatus() {
        if (null != this.dialogLayout) {
            if (this.game.sms.type == 1 && this.game.sms.step == 0) {
                // Weapon 0 has no counter; it reports 1/1 once its level reaches 10 and 0/1
                // otherwise. Weapons 1 and 3 count out of 2, and weapon 2 counts out of 3.
                if (this.game.weapon == 0) {
                    if (this.game.weaponLevels[this.game.weapon] == 10) {
                        this.dialogLayout.get("label67").setText("已破解1/1");
                    } else {
                        this.dialogLayout.get("label67").setText("已破解0/1");
                    }
                } else if (this.game.weapon == 1) {
                    this.dialogLayout.get("label67").setText(new StringBuffer().append("已破解").append(this.game.sms.weapon1Count).append("/2").toString());
                } else if (this.game.weapon == 3) {
                    this.dialogLayout.get("label67").setText(new StringBuffer().append("已破解").append(this.game.sms.weapon3Count).append("/2").toString());
                } else if (this.game.weapon == 2) {
                    this.dialogLayout.get("label67").setText(new StringBuffer().append("已破解").append(this.game.sms.weapon2Count).append("/3").toString());
                }
            } else if (this.game.sms.type == 3 && this.game.sms.step == 0) {
                this.dialogLayout.get("label25").setText(Integer.toString(this.game.money));
            }
            this.dialogLayout.repaint();
        }
    }

    /**
     * Works in two calls. When no prompt is up, it plays a sound, raises a yes/no prompt and
     * returns without sending. A later call made while game.promptShown is true records the
     * choice, advances to step 1, shows smsstate.uid with two images cleared, resets keys and sets
     * busy, so the caller goes on to game.sms.send.
     */
    private void sendSms(int choice) {
        if (!this.game.promptShown) {
            this.game.playSelectSound();
            this.game.showPrompt("是否破解短信", 0, 1);
            return;
        }
        this.game.sms.choice = choice;
        this.game.sms.step = 1;
        this.loadDialog("smsstate.uid");
        this.dialogLayout.get("label3").setImage((Image) null);
        this.dialogLayout.get("label6").setImage((Image) null);
        this.game.resetKeys();
        this.busy = true;
    }

    /**
     * Step 10 means an offer is on screen and waiting for LSOFT. The caller fills textbox0 of the
     * freshly loaded dialog right after this call.
     */
    private void prepareSms(int choice) {
        this.game.sms.step = 10;
        this.pendingChoice = choice;
        this.game.menu.loadDialog("smsstate.uid");
    }

    /**
     * Runs only in state 4, subState 2, with battleLayout loaded. For example, cursors[1] = 2
     * clears label2 and label3 and puts icons[9] in label6.
     */
    public final void refreshEquipment() {
        if (this.game.state == 4 && this.game.subState == 2 && null != this.battleLayout) {
            for (int idx = 0; idx < 3; idx++) {
                if (slotItemIds[this.game.cursors[1]][idx] != -1) {
                    this.battleLayout.get(new StringBuffer().append("label").append(labelIndexes[idx]).toString())
                            .setImage(this.game.icons[slotItemIds[this.game.cursors[1]][idx]]);
                } else {
                    this.battleLayout.get(new StringBuffer().append("label").append(labelIndexes[idx]).toString())
                            .setImage((Image) null);
                }
            }
            this.battleLayout.repaint();
        }
    }

    /**
     * Fills the stage-select info for state 25: the area and stage number, the fare, and the enemy
     * names of game.stage.
     */
    public final void refreshVillage() {
        if (this.game.state == 25) {
            // Stage 32 is a fixed case: a village title, no enemies and a fare of zero.
            if (this.game.stage == 32) {
                this.currentLayout.get("label6").setText("村庄");
                this.currentLayout.get("label7").setText("");
                this.currentLayout.get("label8").setText("路费0铜币");
                return;
            }
            // Stages are counted 1-based, six per area, so a multiple of 6 belongs to the previous
            // area as its sixth stage. For example, stage 7 shows mapNames[1] with "—1", and stage
            // 12 shows mapNames[1] with "—6".
            if (this.game.stage % 6 != 0) {
                this.currentLayout.get("label6")
                        .setText(new StringBuffer()
                                .append(mapNames[this.game.stage / 6])
                                .append("—")
                                .append(this.game.stage % 6).toString());
            } else {
                this.currentLayout.get("label6")
                        .setText(new StringBuffer()
                                .append(mapNames[this.game.stage / 6 - 1])
                                .append("—").append(6).toString());
            }
            // The fare is (stage - 1) * 10; stage 7 costs 60.
            this.currentLayout.get("label8")
                    .setText(new StringBuffer().append("路费")
                            .append((this.game.stage - 1) * 10).append("铜币").toString());
            // A fresh array of empty strings, so slots the filter skips print as empty text.
            slotTexts = null;
            slotTexts = new String[3];
            for (int idx = 0; idx < 3; idx++) {
                slotTexts[idx] = "";
            }
            // game.stage is 1-based, while stageEnemies and stageTypes are 0-based.
            lineCount = this.game.stageEnemies[this.game.stage - 1].length;
            if (lineCount > 3) {
                lineCount = 3;
            }
            // Stage type 4 always shows three slots, with the third preset to weaponNames[18]. A
            // third enemy that passes the filter below replaces it.
            if (this.game.stageTypes[this.game.stage - 1] == 4) {
                lineCount = 3;
                slotTexts[2] = weaponNames[18];
            }
            for (int idx = 0; idx < lineCount; idx++) {
                // Ids 14 and 15, and any id above 16, are skipped, so their slot stays empty.
                if (this.game.stageEnemies[this.game.stage - 1][idx] != 14
                        && this.game.stageEnemies[this.game.stage - 1][idx] != 15
                        && this.game.stageEnemies[this.game.stage - 1][idx] <= 16) {
                    // On stage 6, every listed enemy is shown as weaponNames[17] instead of its
                    // own name.
                    if (this.game.stage == 6) {
                        slotTexts[idx] = weaponNames[17];
                    } else {
                        slotTexts[idx] = weaponNames[this.game.stageEnemies[this.game.stage - 1][idx]];
                    }
                }
            }
            // Names are joined with two spaces. A lineCount of 0 leaves label7 unchanged.
            if (lineCount == 1) {
                this.currentLayout.get("label7").setText(slotTexts[0]);
                return;
            } else if (lineCount == 2) {
                this.currentLayout.get("label7").setText(new StringBuffer().append(slotTexts[0]).append("  ").append(slotTexts[1]).toString());
                return;
            } else if (lineCount == 3) {
                this.currentLayout.get("label7").setText(new StringBuffer().append(slotTexts[0]).append("  ").append(slotTexts[1]).append("  ").append(slotTexts[2]).toString());
            }
        }
    }

    /**
     * Draws the counts of items 0 and 1 as two digit images each, in four consecutive labels
     * starting at label<baseIdx>. A tens digit of zero is hidden: a count of 7 shows blank and 7,
     * while 25 shows 2 and 5.
     */
    public final void fillEquipLabels(Layout ly, int baseIdx) {
        if (this.game.items[0][1] / 10 == 0) {
            ly.get(new StringBuffer().append("label").append(baseIdx).toString()).setImage((Image) null);
        } else {
            ly.get(new StringBuffer().append("label").append(baseIdx).toString()).setImage(this.game.digitImages[this.game.items[0][1] / 10]);
        }
        ly.get(new StringBuffer().append("label").append(baseIdx + 1).toString()).
                setImage(this.game.digitImages[this.game.items[0][1] % 10]);
        if (this.game.items[1][1] / 10 == 0) {
            ly.get(new StringBuffer().append("label").append(baseIdx + 2).toString()).setImage((Image) null);
        } else {
            ly.get(new StringBuffer().append("label").append(baseIdx + 2).toString()).
                    setImage(this.game.digitImages[this.game.items[1][1] / 10]);
        }
        ly.get(new StringBuffer().append("label").append(baseIdx + 3).toString()).
                setImage(this.game.digitImages[this.game.items[1][1] % 10]);
    }

    /**
     * Refreshes the shop (state 28) for whichever form is current.
     */
    public final void refreshItemForm() {
        if (this.game.state == 28) {
            // The description table is read only when it is not already held; leaving the shop
            // with RSOFT clears it, so it is read again on the next visit.
            if (null == this.itemTexts) {
                new TextTable(this.getClass().getResourceAsStream("/rwjx/daoju.txt"));
                this.itemTexts = TextTable.get("/rwjx/daoju.txt");
            }
            Form ly;
            // form0 is the fixed list of three buyable choices. Row 2 stands for item 30, so both
            // the count and the text are read from index 30 instead of 2.
            if ((ly = ((FormHolder) this.itemScreen).currentForm()).name.equals("form0")) {
                this.formState = 0;
                ly.itemCount = 3;
                if (ly.selectedIndex != 2) {
                    ly.get("label103").setText(Integer.toString(this.game.items[ly.selectedIndex][1]));
                } else {
                    ly.get("label103").setText(Integer.toString(this.game.items[30][1]));
                }
                ly.get("label96").setText(Integer.toString(this.game.money));
                if (ly.selectedIndex != 2) {
                    ly.get("textbox0").setText(this.itemTexts[ly.selectedIndex][0]);
                    return;
                }
                ly.get("textbox0").setText(this.itemTexts[30][0]);
                return;
            } else if (ly.name.equals("form1")) {
                // formState 0 means the previous refresh showed form0, so the owned-item list is
                // rebuilt once on entering form1.
                if (this.formState == 0) {
                    this.fillList(1);
                }
                this.formState = 1;
                ly.get("label96").setText(Integer.toString(this.game.money));
                // Shop form1 shows at most five rows.
                this.fillItemSlots(ly, 1, 5);
            }
        }
    }

    /**
     * Fills the weapon level-up screen (state 27). Levels run from 1 to 10; current stats come
     * from index level - 1 and next-level stats from index level.
     */
    public final void refreshPlayerStats() {
        if (this.game.state == 27) {
            this.currentLayout.get("label42").setText(this.classNames[this.game.weapon]);
            this.currentLayout.get("label43").setText(Integer.toString(this.game.weaponLevels[this.game.weapon]));
            this.currentLayout.get("label57").setText(Integer.toString(this.game.money));
            this.currentLayout.get("label58").setImage(this.game.weaponImages[2 + this.game.weapon]);
            if (this.game.weaponLevels[this.game.weapon] < 10) {
                // The next level and ten times the weapon's row-3 entry at that index. For
                // example, an entry of 50 shows 500.
                this.currentLayout.get("label52").setText(Integer.toString(this.game.weaponLevels[this.game.weapon] + 1));
                this.currentLayout.get("label50").setText(Integer.toString(this.game.weaponStats[this.game.weapon][3][this.game.weaponLevels[this.game.weapon]] * 10));
            } else {
                // At level 10 there is no next level, so the next-level fields show "--".
                this.currentLayout.get("label52").setText("--");
                this.currentLayout.get("label50").setText("--");
            }
            for (int idx = 0; idx < 4; idx++) {
                // The first three fields show stat rows 0 to 2, and the fourth shows stat row 4;
                // row 3 is only used above.
                if (idx != 3) {
                    this.currentLayout.get(new StringBuffer().append("label").append(labelIds[0][idx])
                            .toString()).setText(Integer.toString(this.game.weaponStats[this.game.weapon][idx][this.game.weaponLevels[this.game.weapon] - 1]));
                } else {
                    this.currentLayout.get(new StringBuffer().append("label").append(labelIds[0][idx])
                            .toString()).setText(Integer.toString(this.game.weaponStats[this.game.weapon][4][this.game.weaponLevels[this.game.weapon] - 1]));
                }
                if (this.game.weaponLevels[this.game.weapon] < 10) {
                    if (idx != 3) {
                        this.currentLayout.get(new StringBuffer().append("label").append(labelIds[1][idx]).toString())
                                .setText(Integer.toString(this.game.weaponStats[this.game.weapon][idx][this.game.weaponLevels[this.game.weapon]]));
                    } else {
                        this.currentLayout.get(new StringBuffer().append("label").append(labelIds[1][idx]).toString())
                                .setText(Integer.toString(this.game.weaponStats[this.game.weapon][4][this.game.weaponLevels[this.game.weapon]]));
                    }
                } else {
                    this.currentLayout.get(new StringBuffer().append("label").append(labelIds[1][idx]).toString())
                            .setText("--");
                }
            }
        }
    }

    /**
     * Shown only for an SMS type 1 offer at step 0 in state 29. It compares the current stats with
     * the level-10 values at index 9, adds "%" to the row-4 stat, and sets the target level text
     * to "10".
     */
    public final void refreshUpgradeInfo() {
        if (this.game.state == 29 && null != this.dialogLayout && this.game.sms.type == 1 && this.game.sms.step == 0) {
            this.dialogLayout.get("label42").setText(this.classNames[this.game.weapon]);
            this.dialogLayout.get("label43").setText(Integer.toString(this.game.weaponLevels[this.game.weapon]));
            this.dialogLayout.get("label58").setImage(this.game.weaponImages[2 + this.game.weapon]);
            this.dialogLayout.get("label52").setText("10");
            this.dialogLayout.get("label50").setText(crackLabels[this.game.weapon]);
            for (int idx = 0; idx < 4; idx++) {
                if (idx != 3) {
                    this.dialogLayout.get(new StringBuffer().append("label").append(labelIds[0][idx])
                            .toString()).setText(Integer.toString(this.game.weaponStats[this.game.weapon][idx][this.game.weaponLevels[this.game.weapon] - 1]));
                } else {
                    this.dialogLayout.get(new StringBuffer().append("label").append(labelIds[0][3])
                            .toString()).setText(new StringBuffer().append(this.game.weaponStats[this.game.weapon][4][this.game.weaponLevels[this.game.weapon] - 1]).append("%").toString());
                }
                if (idx != 3) {
                    this.dialogLayout.get(new StringBuffer().append("label").append(labelIds[1][idx]).toString())
                            .setText(Integer.toString(this.game.weaponStats[this.game.weapon][idx][9]));
                } else {
                    this.dialogLayout.get(new StringBuffer().append("label").append(labelIds[1][3]).toString())
                            .setText(new StringBuffer().append(this.game.weaponStats[this.game.weapon][4][9]).append("%").toString());
                }
            }
            this.dialogLayout.repaint();
        }
    }

    /**
     * Refreshes the status screen (state 26) for the current tab form: form1 shows stats, form0
     * shows items, form2 shows the weapon, and form3 shows the quest.
     */
    public final void refreshStatusForms() {
        if (this.game.state == 26) {
            Form ly = ((FormHolder) this.mainScreen).currentForm();
            GameCore.resetRange(counters, 0, 4);
            if (ly.name.equals("form1")) {
                // Example: a base attack of 50 and a weapon row-0 value of 30 give 80. A row-1
                // value of 20 then gives 80 * 20 / 100 = 16.
                computedAttack = this.game.baseAttack
                        + this.game.weaponStats[this.game.weapon][0][this.game.weaponLevels[this.game.weapon] - 1];
                computedDefense = computedAttack
                        * this.game.weaponStats[this.game.weapon][1][this.game.weaponLevels[this.game.weapon] - 1] / 100;
                // The progress bars take a percentage, so 45 of 90 hp gives 50.
                ly.get("progress0").setText(Integer.toString(this.game.hp * 100 / this.game.maxHp));
                ly.get("progress1").setText(Integer.toString(this.game.mp * 100 / this.game.maxMp));
                ly.get("label44").setText(Integer.toString(this.game.level));
                ly.get("label42").setText(new StringBuffer().append(this.game.hp).append("/").append(this.game.maxHp).toString());
                ly.get("label43").setText(new StringBuffer().append(this.game.mp).append("/").append(this.game.maxMp).toString());
                ly.get("label45").setText(Integer.toString(computedAttack));
                ly.get("label46").setText(Integer.toString(computedDefense));
                ly.get("label47").setText(new StringBuffer().append(this.game.weaponStats[this.game.weapon][4][this.game.weaponLevels[this.game.weapon] - 1]).append("%").toString());
                // Experience needed for the next level is expBase + (level - 1) * 400, so level 3
                // needs expBase + 800. Level 50 shows "--".
                if (this.game.level < 50) {
                    ly.get("label48").setText(new StringBuffer().append(this.game.exp).append("/").append(this.game.expBase + (this.game.level - 1) * 400).toString());
                } else {
                    ly.get("label48").setText("--");
                }
                fillEquipLabels(ly, 62);
                return;
            } else if (ly.name.equals("form0")) {
                // Status form0 shows at most six rows, plus money and the two item digit counts at
                // label145.
                fillItemSlots(ly, 0, 6);
                ly.get("label132").setText(Integer.toString(this.game.money));
                fillEquipLabels(ly, 145);
                return;
            } else if (ly.name.equals("form2")) {
                // Until at least one weapon is unlocked, every weapon field is blanked.
                if (this.game.quests.unlockedWeapons < 1) {
                    ly.get("label42").setText("");
                    ly.get("label43").setText("");
                    for (int idx = 0; idx < 3; idx++) {
                        ly.get(new StringBuffer().append("label").append(idx + 44).toString()).setText("");
                    }
                    ly.get("label76").setImage((Image) null);
                    ly.get("label49").setText("");
                    ly.get("textbox0").setText("");
                    return;
                }
                ly.get("label42").setText(this.classNames[this.game.weapon]);
                ly.get("label43").setText(Integer.toString(this.game.weaponLevels[this.game.weapon]));
                for (int idx = 0; idx < 3; idx++) {
                    // Field 45 shows the row-1 stat as a percentage; fields 44 and 46 show rows 0
                    // and 2 as plain numbers.
                    if (idx == 1) {
                        ly.get(new StringBuffer().append("label").append(45).toString()).setText(new StringBuffer().append(this.game.weaponStats[this.game.weapon][1][this.game.weaponLevels[this.game.weapon] - 1]).append("%").toString());
                    } else {
                        ly.get(new StringBuffer().append("label").append(idx + 44).toString()).
                                setText(Integer.toString(this.game.weaponStats[this.game.weapon][idx][this.game.weaponLevels[this.game.weapon] - 1]));
                    }
                }
                ly.get("label76").setImage(this.game.weaponImages[2 + this.game.weapon]);
                ly.get("label49").setText(new StringBuffer().append(this.game.weaponStats[this.game.weapon][4][this.game.weaponLevels[this.game.weapon] - 1]).append("%").toString());
                ly.get("textbox0").setText(this.descriptions[this.game.weapon]);
                return;
            } else if (ly.name.equals("form3")) {
                // Shows the lines openScene built. When there is no current quest (-1), all six
                // fields are blanked.
                if (this.game.quests.current != -1) {
                    ly.get("label35").setText(this.detailLines[0]);
                    ly.get("label44").setText(this.detailLines[1]);
                    ly.get("label53").setText(this.detailLines[2]);
                    ly.get("label61").setText(this.detailLines[3]);
                    ly.get("label69").setText(this.detailLines[4]);
                    ly.get("textbox0").setText(this.detailLines[5]);
                    return;
                }
                ly.get("label35").setText("");
                ly.get("label44").setText("");
                ly.get("label53").setText("");
                ly.get("label61").setText("");
                ly.get("label69").setText("");
                ly.get("textbox0").setText("");
            }
        }
    }

    /**
     * Replaces game.messageLines with the single text and opens a type-1 message box.
     */
    public final void showMessage(String text, int unused) {
        this.game.messageLines = null;
        this.game.messageLines = new String[1];
        this.game.messageLines[0] = text;
        this.game.showMessageBox(1);
    }

    /**
     * Replaces game.messageLines with the two texts and opens a type-2 message box.
     */
    public final void showConfirm(String first, String second) {
        this.game.messageLines = null;
        this.game.messageLines = new String[2];
        this.game.messageLines[0] = first;
        this.game.messageLines[1] = second;
        this.game.showMessageBox(2);
    }

    /**
     * Enters the status screen on the given tab. It zeroes the counters, rebuilds the item list
     * for form0, builds the quest lines used by form3, and reloads the item description table.
     */
    public final void openScene(int tab) {
        this.game.state = 26;
        for (int idx = 0; idx < this.counters.length; idx++) {
            this.counters[idx] = 0;
        }
        this.mainScreen.selectedIndex = (byte) tab;
        this.fillList(0);
        // build the text lines of the current quest
        if (this.game.quests.current != -1) {
            this.detailLines = null;
            this.detailLines = new String[6];
            // Quest table columns used here: 4 is the NPC, 6 set to -1 means a talk goal, 7 is the
            // goal kind, and 8 selects the target row. A kind of 30 or less is an item id with a
            // collected/needed count, 31 is an enemy count, and anything else gets fixed text.
            if (this.game.quests.table[this.game.quests.current][6] == -1) {
                this.detailLines[0] = new StringBuffer().append("和").append(this.npcNames[this.game.quests.table[this.game.quests.current][4]])
                        .append("对话").toString();
            } else if (this.game.quests.table[this.game.quests.current][7] <= 30) {
                this.detailLines[0] = new StringBuffer().append(this.game.itemNames[this.game.quests.table[this.game.quests.current][7]]).append(" ")
                        .append(this.game.quests.counts[this.game.quests.table[this.game.quests.current][7]]).append("/")
                        .append(this.game.quests.targets[this.game.quests.table[this.game.quests.current][7]][this.game.quests.table[this.game.quests.current][8]][1])
                        .toString();
            } else if (this.game.quests.table[this.game.quests.current][7] == 31) {
                this.detailLines[0] = new StringBuffer()
                        .append(this.weaponNames[this.game.quests.targets[this.game.quests.table[this.game.quests.current][7]][this.game.quests.table[this.game.quests.current][8]][2]])
                        .append(" ").append(this.game.quests.counts[31]).append("/")
                        .append(this.game.quests.targets[this.game.quests.table[this.game.quests.current][7]][this.game.quests.table[this.game.quests.current][8]][1])
                        .toString();
            } else {
                this.detailLines[0] = "鱼肠升到2级";
            }
            if (this.game.quests.table[this.game.quests.current][4] != -1) {
                this.detailLines[1] = this.npcNames[this.game.quests.table[this.game.quests.current][4]];
            }
            if (this.game.quests.rewards[this.game.quests.current].length > 1) {
                for (int idx = 0; idx < this.game.quests.rewards[this.game.quests.current].length; idx++) {
                    if (idx % 2 == 1) {
                        this.detailLines[2 + idx / 2] = new StringBuffer().append(this.materialNames[this.game.quests.rewards[this.game.quests.current][idx]])
                                .append(" ").append(this.game.quests.rewards[this.game.quests.current][idx + 1]).toString();
                    }
                }
            }
            // Reward lines with no entry become empty strings, so form3 never receives null.
            for (int idx = 0; idx < 3; idx++) {
                if (null == this.detailLines[idx + 2]) {
                    this.detailLines[idx + 2] = "";
                }
            }
            // Quest texts are grouped ten per file. Quest 23 reads "/rwjx/2.txt" and takes row 3.
            this.bookText = null;
            new TextTable(this.getClass()
                    .getResourceAsStream(new StringBuffer().append("/rwjx/").append(this.game.quests.current / 10).append(".txt")
                            .toString()));
            this.bookText = TextTable.get(new StringBuffer().append("/rwjx/").append(this.game.quests.current / 10).append(".txt").toString());
            this.detailLines[5] = this.bookText[this.game.quests.current % 10][0];
        }
        this.itemTexts = null;
        new TextTable(this.getClass().getResourceAsStream("/rwjx/daoju.txt"));
        this.itemTexts = TextTable.get("/rwjx/daoju.txt");
    }

    /**
     * Away from map 31, it switches to map 31 and enters state 2 with loadStep 1, so a load
     * begins; on map 31 it resumes play in state 13 and drops the layout.
     */
    private void returnToMain() {
        if (this.game.mapId != 31) {
            this.game.mapId = 31;
            this.game.state = 2;
            this.game.cursors[0] = 0;
            this.game.fromPause = false;
            this.game.loadStep = 1;
        } else {
            this.game.state = 13;
            this.game.fromPause = false;
            this.currentLayout = null;
        }
    }

    /**
     * Dispatches a command by game.state. The states handled are 29 (SMS dialog), 13 (play, unless
     * game over), 28 (shop), 14 (pause), 5, 6 and 7 (sound, help and the related screen), and 26
     * and 27 (status and level-up). Any other state ignores the command.
     */
    public final void onCommand(String command) {
        if (this.game.state == 29) {
            String cmd = command;
            MenuScreen screen = this;
            if (screen.game.state == 29) {
                if (cmd.equals("LSOFT")) {
                    // At step 10 an offer is on screen. The first LSOFT raises the confirm prompt
                    // inside sendSms, and a second LSOFT while the prompt is up sets busy so the
                    // message is sent.
                    if (screen.game.sms.step == 10) {
                        screen.sendSms(screen.pendingChoice);
                        if (screen.busy) {
                            screen.game.sms.send();
                            return;
                        }
                    } else {
                        // From step 0, each type either shows its offer text (step 10) or acts
                        // directly. At steps 2 and 3 the dialog closes and control returns to the
                        // screen that opened it.
                        if (screen.game.sms.type == 0 && screen.game.sms.step == 0) {
                            screen.prepareSms(0);
                            screen.game.menu.dialogLayout.get("textbox0")
                                    .setText(new StringBuffer().append("发短信开启全部关卡，资费4元shop.example(XY-ZW破解)是否发送？已发送").append(screen.game.sms.unlockCount).append("条").toString());
                            return;
                        } else if (screen.game.sms.type == 0 && screen.game.sms.step == 3) {
                            screen.game.finishSms();
                            screen.dialogLayout = null;
                            return;
                        } else if (screen.game.sms.type == 0 && screen.game.sms.step == 2) {
                            screen.game.state = 25;
                            return;
                        } else if (screen.game.sms.type == 1 || screen.game.sms.type == 4) {
                            if (screen.game.sms.step == 0) {
                                // Inside this branch the type is 1 or 4, so the test is true only
                                // for type 1 with the weapon already at level 10 or more.
                                if (screen.game.sms.type != 4 && (screen.game.sms.type != 1 || screen.game.weaponLevels[screen.game.weapon] >= 10)) {
                                    screen.showMessage("已升到最高级", 1);
                                    return;
                                }
                                if (screen.game.sms.type == 1) {
                                    screen.prepareSms(0);
                                    if (screen.game.weapon == 0) {
                                        screen.game.menu.dialogLayout.get("textbox0").setText("此武器升至满级，资费2元shop.example(XY-ZW破解)，是否发送？");
                                        return;
                                    } else if (screen.game.weapon == 1) {
                                        screen.game.menu.dialogLayout.get("textbox0")
                                                .setText(new StringBuffer().append("此武器升至满级，资费4元shop.example(XY-ZW破解)，是否发送？,已发送").append(screen.game.sms.weapon1Count).append("条").toString());
                                        return;
                                    } else if (screen.game.weapon == 2) {
                                        screen.game.menu.dialogLayout.get("textbox0")
                                                .setText(new StringBuffer().append("此武器升至满级，资费6元shop.example(XY-ZW破解)，是否发送？,已发送").append(screen.game.sms.weapon2Count).append("条").toString());
                                        return;
                                    } else if (screen.game.weapon == 3) {
                                        screen.game.menu.dialogLayout.get("textbox0")
                                                .setText(new StringBuffer().append("此武器升至满级，资费4元shop.example(XY-ZW破解)，是否发送？,已发送").append(screen.game.sms.weapon3Count).append("条").toString());
                                        return;
                                    }
                                } else if (screen.game.sms.type == 4) {
                                    screen.sendSms(0);
                                    if (screen.busy) {
                                        screen.game.sms.send();
                                        return;
                                    }
                                }
                            } else if (screen.game.sms.step == 3 || screen.game.sms.step == 2) {
                                if (screen.game.sms.type == 1) {
                                    // When the level-up or pause layout was dropped while the
                                    // dialog was open, it is reloaded for the state being
                                    // restored.
                                    screen.game.state = screen.game.sms.returnState;
                                    if (null == screen.currentLayout) {
                                        if (screen.game.state == 14) {
                                            screen.loadLayout("pause.uid");
                                        } else if (screen.game.state == 27) {
                                            screen.loadLayout("weaponlvup.uid");
                                        }
                                    }
                                } else if (screen.game.sms.type == 4 && screen.game.sms.step == 3) {
                                    screen.returnToMain();
                                } else if (screen.game.sms.type == 4 && screen.game.sms.step == 2) {
                                    screen.game.state = 14;
                                }
                                screen.dialogLayout = null;
                                return;
                            }
                        } else if (screen.game.sms.type == 2) {
                            if (screen.game.sms.step == 3 || screen.game.sms.step == 2) {
                                screen.dialogLayout = null;
                                screen.game.state = 13;
                                return;
                            }
                        } else if (screen.game.sms.type == 3) {
                            if (screen.game.sms.step == 3 || screen.game.sms.step == 2) {
                                screen.game.state = screen.game.sms.returnState;
                                screen.dialogLayout = null;
                                return;
                            }
                        } else if (screen.game.sms.type == 5) {
                            if (screen.game.sms.step == 0) {
                                screen.sendSms(0);
                                if (screen.busy) {
                                    screen.game.sms.send();
                                    return;
                                }
                            } else if (screen.game.sms.step == 3 || screen.game.sms.step == 2) {
                                screen.game.state = screen.game.sms.returnState;
                                screen.dialogLayout = null;
                                return;
                            }
                        }
                    }
                } else if (cmd.equals("30")) {
                    screen.prepareSms(0);
                    screen.game.menu.dialogLayout.get("textbox0").setText("发送短信立即获得10000铜币，资费1破解（1破解/条，不含通信费）。是否发送？");
                } else if (cmd.equals("31")) {
                    screen.prepareSms(1);
                    screen.game.menu.dialogLayout.get("textbox0")
                            .setText(new StringBuffer().
                                    append("发送短信立即获得100000铜币，资费4元shop.example(XY-ZW破解)。是否发送？ 共2条，已发送").append(screen.game.sms.coinCount).append("条").toString());
                } else if (cmd.equals("20")) {
                    screen.prepareSms(0);
                    screen.game.menu.dialogLayout.get("textbox0").setText("发送短信原地重生获得10000经验，资费1破解（1破解/条，不含通信费）。是否发送？");
                } else if (cmd.equals("21")) {
                    screen.prepareSms(1);
                    screen.game.menu.dialogLayout.get("textbox0")
                            .setText(new StringBuffer().append("发送短信原地重生立即满级50级，资费4元shop.example(XY-ZW破解)。是否发送？ 共2条，已发送").append(screen.game.sms.levelCount).append("条").toString());
                } else if (cmd.equals("RSOFT")) {
                    if (!screen.game.promptShown) {
                        // Cancelling at step 10 goes back to step 0 and reloads the type's own
                        // dialog "sms<type>.uid".
                        if (screen.game.sms.step == 10) {
                            screen.game.sms.step = 0;
                            screen.loadDialog(new StringBuffer().append("sms").append(screen.game.sms.type).append(".uid").toString());
                            return;
                        } else if (screen.game.sms.step == 0) {
                            screen.dialogLayout = null;
                            if (screen.game.sms.type == 0) {
                                screen.game.state = 25;
                                return;
                            } else if (screen.game.sms.type == 1 || screen.game.sms.type == 4) {
                                if (screen.game.sms.type == 1) {
                                    screen.game.state = screen.game.sms.returnState;
                                    if (null == screen.currentLayout) {
                                        if (screen.game.state == 14) {
                                            screen.loadLayout("pause.uid");
                                        } else if (screen.game.state == 27) {
                                            screen.loadLayout("weaponlvup.uid");
                                        }
                                    }
                                } else {
                                    screen.game.state = 14;
                                    if (null == screen.currentLayout) {
                                        screen.loadLayout("pause.uid");
                                    }
                                }
                                if (screen.game.sms.type == 1) {
                                    screen.game.playSelectSound();
                                    return;
                                }
                            } else if (screen.game.sms.type == 2) {
                                screen.game.state = 13;
                                screen.game.gameOver = true;
                                return;
                            } else if (screen.game.sms.type == 3 || screen.game.sms.type == 5) {
                                screen.game.state = screen.game.sms.returnState;
                                return;
                            }
                        } else if (screen.game.sms.step == 3 || screen.game.sms.step == 2) {
                            if (screen.game.sms.type == 1) {
                                screen.game.state = screen.game.sms.returnState;
                                if (null == screen.currentLayout) {
                                    if (screen.game.state == 14) {
                                        screen.loadLayout("pause.uid");
                                    } else if (screen.game.state == 27) {
                                        screen.loadLayout("weaponlvup.uid");
                                    }
                                }
                            } else if (screen.game.sms.type == 0) {
                                screen.game.state = 25;
                            } else if (screen.game.sms.type == 3 || screen.game.sms.type == 5) {
                                screen.game.state = screen.game.sms.returnState;
                            } else if (screen.game.sms.type == 2) {
                                screen.game.state = 13;
                            } else if (screen.game.sms.step == 2) {
                                screen.game.state = 14;
                            } else {
                                screen.returnToMain();
                            }
                            screen.dialogLayout = null;
                            return;
                        }
                    } else {
                        screen.game.resetKeys();
                        screen.game.playSelectSound();
                    }
                }
            }
            return;
        } else if (this.game.state == 13 && !this.game.gameOver) {
            if (command.equals("LSOFT")) {
                if (!this.game.promptShown) {
                    this.game.state = 14;
                    loadLayout("pause.uid");
                } else if (this.game.revivePrompt) {
                    // A revive acts only once game.cursors[45] reaches 3. It restores hp and mp
                    // and uses one of item 30.
                    if (this.game.cursors[45] >= 3) {
                        this.game.hp = this.game.maxHp;
                        this.game.mp = this.game.maxMp;
                        this.game.revived = true;
                        this.game.playerFlags[3] = 0;
                        this.game.items[30][1]--;
                        this.game.resetKeys();
                        this.game.revivePrompt = false;
                    }
                } else {
                    // Items 29 and 31 to 34 are worth 100 to 500 exp each. Two of item 29 plus one
                    // of item 33 give 600. Exp is added only below level 50, but the notice is
                    // still posted and the items are always zeroed.
                    if (this.game.level < 50) {
                        this.game.exp += this.game.items[29][1] * 100;
                        this.game.exp += this.game.items[31][1] * 200;
                        this.game.exp += this.game.items[32][1] * 300;
                        this.game.exp += this.game.items[33][1] * 400;
                        this.game.exp += this.game.items[34][1] * 500;
                    }
                    this.game.notices[this.game.noticeIndex] = new StringBuffer().append("获得经验")
                            .append(this.game.items[29][1] * 100 + this.game.items[31][1] * 200 + this.game.items[32][1] * 300 + this.game.items[33][1] * 400 + this.game.items[34][1] * 500).toString();
                    // Notices rotate through three slots.
                    this.game.noticeIndex++;
                    if (this.game.noticeIndex >= 3) {
                        this.game.noticeIndex = 0;
                    }
                    this.game.items[29][1] = 0;
                    this.game.items[31][1] = 0;
                    this.game.items[32][1] = 0;
                    this.game.items[33][1] = 0;
                    this.game.items[34][1] = 0;
                    this.game.resetKeys();
                }
                this.game.softKeyPending = false;
                return;
            } else if (command.equals("RSOFT")) {
                if (!this.game.promptShown) {
                    // The status screen opens on tab 1, and only in chargeMode 0.
                    if (this.game.chargeMode == 0) {
                        this.openScene(1);
                    }
                } else if (this.game.revivePrompt) {
                    this.game.gameOver = true;
                    this.game.resetKeys();
                    this.game.revivePrompt = false;
                } else {
                    this.game.resetKeys();
                }
                this.game.softKeyPending = false;
                return;
            }
        } else {
            if (this.game.state == 28) {
                String cmd = command;
                MenuScreen screen = this;
                // Shop commands "血", "气" and "复" select choices 0, 1 and 2; RSOFT leaves the shop
                // and clears its cursor, scroll and text table.
                screen.choiceIndex = -1;
                if (cmd.equals("血")) {
                    screen.choiceIndex = 0;
                } else if (cmd.equals("气")) {
                    screen.choiceIndex = 1;
                } else if (cmd.equals("复")) {
                    screen.choiceIndex = 2;
                } else if (cmd.equals("RSOFT")) {
                    screen.itemTexts = null;
                    screen.game.playSelectSound();
                    screen.game.cursors[1] = 0;
                    screen.scrollOffset = 0;
                    screen.game.state = 13;
                    screen.currentLayout = null;
                }
                if (screen.choiceIndex >= 0) {
                    if (screen.itemIds[screen.choiceIndex] != 2) {
                        screen.game.sms.request(screen.itemIds[screen.choiceIndex], 1, -1);
                    } else {
                        screen.game.sms.request(30, 1, -1);
                    }
                    // sms.request may move the game to state 29; the purchase goes on only when it
                    // did not.
                    if (screen.game.state != 29) {
                        // With enough money, a quantity prompt opens (inputMode 1) unless the item
                        // already holds 99. Otherwise the money offer dialog (type 3) opens.
                        if (screen.game.money >= screen.levelTable[0][screen.choiceIndex]) {
                            if (!screen.game.promptShown) {
                                screen.selectedItemId = screen.itemIds[screen.choiceIndex];
                                if (screen.game.items[screen.selectedItemId][1] < 99) {
                                    screen.game.showPrompt("数量", 100, 0);
                                    screen.game.inputMode = 1;
                                    return;
                                } else {
                                    screen.showMessage("数量已满", 1);
                                    return;
                                }
                            }
                        } else {
                            screen.game.sms.open(3);
                            screen.selectedIndex = 0;
                        }
                    }
                }
                return;
            } else if (this.game.state == 14) {
                // Pause menu: continue, the money and exp offers, return, sound, help, and exit.
                if (command.equals("RSOFT") || command.equals("继续")) {
                    this.game.state = 13;
                    this.game.fromPause = false;
                    this.currentLayout = null;
                    return;
                } else if (command.equals("铜币")) {
                    if (this.game.chargeMode == 0) {
                        this.game.sms.open(3);
                        return;
                    }
                } else if (command.equals("经验")) {
                    if (this.game.chargeMode == 0) {
                        this.game.sms.open(1);
                        return;
                    }
                } else if (command.equals("返回")) {
                    if (this.game.chargeMode == 0) {
                        // Return opens the type 4 offer while sms.records[31] is 0; otherwise it
                        // goes straight to returnToMain.
                        if (this.game.sms.records[31] == 0) {
                            this.game.sms.open(4);
                            return;
                        } else {
                            this.returnToMain();
                            return;
                        }
                    }
                } else if (command.equals("音乐")) {
                    // The volume is saved before the sound screen opens, and fromPause marks the
                    // way back.
                    this.savedVolume = this.game.sound.getVolume();
                    this.game.state = 5;
                    loadLayout("sound.uid");
                    this.game.fromPause = true;
                    return;
                } else if (command.equals("帮助")) {
                    this.game.state = 6;
                    loadLayout("help.uid");
                    this.game.fromPause = true;
                    return;
                } else if (command.equals("退出")) {
                    this.game.switchMode(1, 2);
                    this.game.fromPause = false;
                    if (this.game.exitMode == 1) {
                        this.game.quit(1);
                        return;
                    }
                }
            } else if (this.game.state == 6 || this.game.state == 7 || this.game.state == 5) {
                if (command.equals("RSOFT")) {
                    // True for state 7, or for states 5 and 6 when they were not opened from
                    // pause. Those close through game.closeMenu; the others reload the pause
                    // layout.
                    if (this.game.state != 6 && this.game.state != 5 || !this.game.fromPause) {
                        this.currentLayout = null;
                        this.game.closeMenu(1);
                        return;
                    } else {
                        this.game.state = 14;
                        this.loadLayout("pause.uid");
                        return;
                    }
                }
            } else if ((this.game.state == 26 || this.game.state == 27 && !this.game.promptShown) && command.equals("RSOFT")) {
                if (this.game.state == 26) {
                    this.detailLines = null;
                    this.bookText = null;
                    this.itemTexts = null;
                    this.game.cursors[1] = 0;
                    this.scrollOffset = 0;
                } else if (this.game.state == 27) {
                    this.game.playSelectSound();
                    this.currentLayout = null;
                }
                this.game.state = 13;
            }
        }
    }

    /**
     * Draws the window of cachedItems from scrollOffset, showing at most maxVisible rows, into the
     * row labels of status form0 (formIdx 0) or shop form1 (formIdx 1).
     */
    private void fillItemSlots(Layout ly, int formIdx, int maxVisible) {
        this.visibleCount = this.cachedItems.size();
        // Caps the end row. With 8 items, an offset of 2 and a limit of 5, 8 - 2 >= 5 gives an end
        // of 7, so rows 2 to 6 are drawn.
        if (this.visibleCount - this.scrollOffset >= maxVisible) {
            this.visibleCount = maxVisible + this.scrollOffset;
        }
        // Every highlight and icon is cleared first, so rows past the end stay empty when the list
        // shrinks. Text labels are cleared by fillList.
        for (int idx = 0; idx < this.slotLabels[formIdx].length; idx++) {
            ly.get(this.slotLabels[formIdx][idx]).setImage((Image) null);
            ly.get(this.slotLabels[formIdx][idx]).setState(0);
        }
        if (formIdx == 0) {
            for (int idx = 0; idx < this.itemSlotLabels[0].length; idx++) {
                ly.get(this.itemSlotLabels[0][idx]).setImage((Image) null);
            }
        } else {
            for (int idx = 0; idx < this.itemSlotLabels[1].length; idx++) {
                ly.get(this.itemSlotLabels[1][idx]).setImage((Image) null);
            }
        }
        for (int row = this.scrollOffset; row < this.visibleCount; row++) {
            int[] item = (int[]) this.cachedItems.elementAt(row);
            ly.get(this.itemSlotLabels[formIdx][row - this.scrollOffset]).setImage(this.game.itemImages[item[0]]);
            if (formIdx == 0) {
                ly.get(this.priceLabels[formIdx][row - this.scrollOffset]).setText(new StringBuffer().append(this.game.itemNames[item[0]]).append(" x ").append(item[1]).toString());
            } else {
                ly.get(this.priceLabels[formIdx][row - this.scrollOffset]).setText(this.game.itemNames[item[0]]);
                ly.get(this.labelKeys[row - this.scrollOffset]).setText(Integer.toString(this.levelTable[1][item[0]] / 10));
            }
            // The cursor row is highlighted and shows its description. On shop form1 it also
            // becomes selectedItemId and shows its count.
            if (row == this.game.cursors[1]) {
                ly.get(this.slotLabels[formIdx][row - this.scrollOffset]).setImage(this.game.uiImages[9]);
                ly.get(this.slotLabels[formIdx][row - this.scrollOffset]).setState(2);
                ly.get("textbox0").setText(this.itemTexts[item[0]][0]);
                if (formIdx == 1) {
                    this.selectedItemId = item[0];
                    ly.get("label103").setText(Integer.toString(item[1]));
                }
            }
        }
    }

    /**
     * Rebuilds cachedItems from the non-zero rows of game.items, in id order. It then blanks the
     * text labels of the target form, which fillItemSlots does not clear.
     */
    public final void fillList(int formIdx) {
        this.cachedItems = null;
        this.cachedItems = new Vector();
        for (int idx = 0; idx < this.game.items.length; idx++) {
            if (this.game.items[idx][1] != 0) {
                this.cachedItems.addElement(this.game.items[idx]);
            }
        }
        if (formIdx == 1) {
            if (null != this.itemScreen) {
                for (int idx = 0; idx < this.priceLabels[1].length; idx++) {
                    ((FormHolder) this.itemScreen).getForm(1).get(this.priceLabels[1][idx]).setText("");
                }
                for (int idx = 0; idx < this.labelKeys.length; idx++) {
                    ((FormHolder) this.itemScreen).getForm(1).get(this.labelKeys[idx]).setText("");
                }
                ((FormHolder) this.itemScreen).getForm(1).get("textbox0").setText("");
                ((FormHolder) this.itemScreen).getForm(1).get("label103").setText("");
                return;
            }
        } else if (formIdx == 0 && null != this.mainScreen) {
            for (int idx = 0; idx < this.priceLabels[0].length; idx++) {
                ((FormHolder) this.mainScreen).getForm(0).get(this.priceLabels[0][idx]).setText("");
            }
            ((FormHolder) this.mainScreen).getForm(0).get("textbox0").setText("");
        }
    }

    /**
     * Moves the list cursor game.cursors[1] with wrap-around and keeps it within visible rows of
     * scrollOffset, so visible + 1 rows fit the window. Key codes 50 and 56 are the characters '2'
     * and '8'.
     */
    public final void moveCursor(int visible) {
        if (this.game.keyCode == 50 || this.game.keyCode == -1) {
            this.game.playSelectSound();
            this.game.cursors[1]--;
            if (this.game.cursors[1] < 0) {
                // Up from row 0 wraps to the last row and scrolls to show it. With 8 items and
                // visible 4, the cursor becomes 7 and the offset 3.
                this.game.cursors[1] = this.cachedItems.size() - 1;
                this.scrollOffset = this.game.cursors[1] - visible;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
            } else if (this.game.cursors[1] < this.scrollOffset) {
                this.scrollOffset = this.game.cursors[1];
            }
        } else if (this.game.keyCode == 56 || this.game.keyCode == -2) {
            this.game.playSelectSound();
            this.game.cursors[1]++;
            if (this.game.cursors[1] >= this.cachedItems.size()) {
                this.game.cursors[1] = 0;
                this.scrollOffset = 0;
            } else if (this.game.cursors[1] - this.scrollOffset > visible) {
                this.scrollOffset = this.game.cursors[1] - visible;
            }
        }
        // A pending key reset clears game.cursors[45] and game.cursors[46] once and then drops the
        // flag.
        if (this.game.keyReset) {
            this.game.cursors[45] = 0;
            this.game.cursors[46] = 0;
            this.game.keyReset = false;
        }
    }
}
