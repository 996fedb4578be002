/*
 * Turns queued key presses and releases into game actions and screen changes, then refreshes the
 * on-screen forms once per call. processInput reads keyCode and releasedKey while keyPending,
 * inputPending or releasePending is set, and first runs the logic for the current chapter value:
 * menus, level select, in-level movement and skills, the travel map and a few modal screens. It
 * then turns the same key into a keyMask bit set on the UiManager and hands it to whichever form
 * has focus, handles releases for chapter 13, calls updateFrame and pushes HUD, loading and form
 * values. The pieces share state through public fields: the vars slots, confirmShown for the
 * prompt, money, inventory and the skill tables. Order matters, because chapter logic may clear
 * keyCode so that the later keyMask mapping ignores the same press.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public final class GameCore {
    /**
     * Default of 16; nothing in processInput reads it.
     */
    int gridSize = 16;
    public String text;
    public int level;
    public Image backgroundImage;
    private Image[] frameImages;
    public Image titleImage;
    /**
     * Only the outer array of three slots is created here; each inner array stays null until it is
     * assigned.
     */
    private Image[][] actorImages = new Image[3][];
    private Image panelImage;
    private Image borderImage;
    private Image arrowImage;
    Image shadowImage;
    private Image[] effectImages;
    /**
     * Fixed at 25 entries, so any index written into it must stay in 0..24.
     */
    private Image[] iconImages = new Image[25];
    private Image logoImage;
    public Image[] numberImages;
    public Image[] skillIcons;
    public GameMidlet midlet;
    private InputStream dataStream;
    private short[][] mapData;
    public int mapId;
    /**
     * General-purpose slots indexed by number. In processInput, vars[1] is the menu or list
     * cursor, vars[0] a step counter for loading and chapter 16, and vars[45] must reach 3 before
     * a prompt accepts a confirm key.
     */
    public int[] vars = new int[70];
    /**
     * Five slots that processInput never touches.
     */
    private int[] slots = new int[5];
    private String[] menuItems;
    private short[][][] enemyData;
    private short[][][] npcData;
    private short[][][][] animData;
    public int quantity;
    /**
     * Per-index flags. On continue, ranges from unlockIndexes and clearStats are set to 1 here
     * before commitUnlocks runs, so every index written must stay below 32.
     */
    private byte[] bitBuffer = new byte[32];
    /**
     * Travel-map choice. The fare is (destination - 1) * 10 coins, and the value 32 is handled
     * apart: it has no fare and a different prompt.
     */
    int destination;
    /**
     * Last pressed key code. Some branches zero it after acting so that later checks in the same
     * call see no key.
     */
    public int keyCode = 0;
    /**
     * Key code from the last release, read only by the chapter 13 release handling.
     */
    public int releasedKey = 0;
    /**
     * Written just before walk or fly is called; processInput never reads it.
     */
    private int lastActionKey = 0;
    /**
     * Set for a new press. Most branches clear it after one use, but walk keys leave it set, so
     * those branches repeat on later calls.
     */
    public boolean keyPending = false;
    public boolean releasePending = false;
    /**
     * Second trigger for dispatch, cleared at the end of every dispatch.
     */
    public boolean inputPending = false;
    /**
     * While nonzero, chapter 13 ignores the 56/-2 action and the 55, 57, 48, 35 and 42 keys.
     */
    int busy;
    /**
     * In-level actor state. Index 1 is the x value shifted on turns, index 3 the action state
     * (13..23 are skill and attack states) and index 4 the facing, 0 or 1.
     */
    public int[] player;
    /**
     * Current health and skill gauge. The HUD shows each as a percent of maxHp and maxMp, and
     * casting a skill spends altGauge.
     */
    int health = 100;
    int altGauge = 80;
    public int maxHp = 100;
    public int maxMp = 80;
    public int attackPower = 20;
    /**
     * Passed to setLevel when a save is continued.
     */
    public int level2 = 1;
    /**
     * Selected skill, 0 to 3. It picks the attack states, the skillTable entry and the HUD icons.
     */
    public int skill = 0;
    /**
     * One level per skill, starting at 1. The upgrade screen raises a level only while it is below
     * 10.
     */
    public int[] skillLevels = {1, 1, 1, 1};
    /**
     * Coins. Travel, upgrades and shop purchases take from it, and shop sales add to it.
     */
    public int money;
    int frameCount;
    int timeLimit = 500;
    /**
     * Indexed as [skill][row][column]. Row 2 holds the gauge cost, read at level - 1. Row 3 holds
     * an upgrade price in tens of coins, read at the current level.
     */
    short[][][] skillTable;
    /**
     * Airborne movement state; 0 and 1/2 pick different animations when turning or releasing in
     * the air.
     */
    private int moveState;
    /**
     * Copied from player[1] right after a turn shifts it.
     */
    private int anchorX;
    /**
     * Subtracted from 7 to pick the airborne release animation when moveState is 1 or 2.
     */
    private int stepOffset;
    /**
     * Set to 16 each time a fly action starts.
     */
    private int jumpSpeed = 20;
    /**
     * Their difference is added to player[1] whenever the facing flips.
     */
    private int dirOffsetA;
    private int dirOffsetB;
    /**
     * Rows are item kinds and column 1 is the count held. Row 30 receives purchases of shop item
     * 2.
     */
    public int[][] inventory;
    /**
     * Per-NPC rows; a confirm press near one sets column 6 of row npcIndex to 2.
     */
    short[][] npcs;
    private int npcIndex;
    public boolean flying;
    public boolean talking;
    public boolean dying;
    public boolean paused;
    public boolean gameOver;
    /**
     * Alternates the first and second hit of a two-hit attack: set by the first press, cleared by
     * the second or by the skill key.
     */
    private boolean comboPending;
    public boolean landing;
    /**
     * Allows one fly action. Each fly clears it, so something else must set it again before the
     * next one.
     */
    public boolean canFly;
    /**
     * When set, the 56/-2 action puts 1 into vars[13] and clears this flag.
     */
    private boolean dashReady;
    /**
     * Checked before attacking: an exit takes priority over an NPC, and an NPC takes priority over
     * an attack.
     */
    private boolean nearNpc;
    private boolean nearExit;
    /**
     * True while a yes/no or quantity prompt is up. Most cursor and menu keys are blocked while it
     * is set.
     */
    public boolean confirmShown;
    /**
     * Screen selector that drives the switch below and the per-screen refresh at the end of
     * processInput.
     */
    public int chapter;
    /**
     * Attacks and skills run only in mode 0; in mode 1, taking an exit also stops the scene.
     */
    public int mode;
    /**
     * Map passed to enterMap; it is taken from exitTarget, except that exit 5 becomes map 6 once
     * level is above 0.
     */
    public int targetMap;
    public int exitTarget;
    public Scene scene;
    /**
     * Chapter restored when leaving chapter 777.
     */
    public int previousChapter;
    /**
     * In chapter 4, the first confirm press only moves this from 1 to 2; menu choices act only at
     * 2.
     */
    public int menuStage;
    /**
     * Together with clearStats, gives five start indexes and counts used to fill bitBuffer on
     * continue.
     */
    private byte[] unlockIndexes;
    private byte[] clearStats;
    /**
     * 1 when a save exists. Without one, menu entry 1 is skipped in both directions, and a new
     * game starts without a prompt.
     */
    private int hasSave;
    /**
     * Must be nonzero for level-select entry 18 (level + 1 == 19) to set pendingIndex 5.
     */
    byte deathState;
    public UiManager ui;
    public GameProgress gameProgress;
    /**
     * Set to 1 whenever a new game is started from the menu.
     */
    private int newGame;
    DialogBox dialog;

    // Key codes: 48..57 are the digit keys, negative values are the arrows and soft keys.
    public final void processInput() {
        // Press handling runs only when a press is queued; release handling, updateFrame and the
        // form refresh below run on every call.
        if (keyPending || inputPending) {
            GameCore core = this;
            // Each chapter value picks its own key logic; chapters not listed reach only the
            // generic form handling after the switch.
            switch (chapter) {
                case 3:
                    if (core.talking) {
                        core.endTalk();
                    }
                    // Key 48 acts only when a pendingIndex is set, or when step is 0 and
                    // counters[0] is 9. Example: pendingIndex 0, step 0, counters[0] 9 and key 48
                    // set counters[0] back to 0.
                    if (core.gameProgress.pendingIndex == 0 && (core.gameProgress.step != 0 || core.gameProgress.counters[0] != 9) || core.keyCode != 48) {
                        break;
                    }
                    core.keyPending = false;
                    // With a pendingIndex set, 48 clears it and vars[0], and moves to chapter 2,
                    // whose loading form shows vars[0] as progress.
                    if (core.gameProgress.pendingIndex != 0) {
                        core.gameProgress.pendingIndex = 0;
                        core.vars[0] = 0;
                        core.chapter = 2;
                        break;
                    }
                    core.gameProgress.counters[0] = 0;
                    break;
                // These five menu chapters share one block, and each step below tests chapter
                // again.
                case 4:
                case 6:
                case 12:
                case 16:
                case 23:
                    {
                        GameCore game = core;
                        // A nonzero vars[54] skips cursor movement and forces the confirm path at
                        // the chapter 4 menu check further down.
                        if (core.vars[54] == 0) {
                            // The cursor moves in chapter 12, or in chapter 4 while no prompt is
                            // shown. 54/-4 steps forward and 52/-3 steps back.
                            if (game.chapter == 12 || game.chapter == 4 && !game.confirmShown) {
                                if (game.keyCode != 54 && game.keyCode != -4) {
                                    if (game.keyCode == 52 || game.keyCode == -3) {
                                        game.vars[1]--;
                                        // Without a save, chapter 4 steps over entry 1. Example:
                                        // vars[1] 2 goes to 1, is reset to 0, and a further back
                                        // step wraps.
                                        if (game.vars[1] == 1 && game.hasSave == 0 && game.chapter == 4) {
                                            game.vars[1] = 0;
                                        }
                                        // Backward wrap: chapter 12 has 39 entries (0..38), and
                                        // the other chapters wrap to the last menuItems index.
                                        if (game.vars[1] < 0) {
                                            if (game.chapter == 12) {
                                                game.vars[1] = 38;
                                            } else {
                                                game.vars[1] = game.menuItems.length - 1;
                                            }
                                        }
                                    }
                                } else {
                                    game.vars[1]++;
                                    // Forward skip for the no-save case: 0 goes to 1 and straight
                                    // on to 2.
                                    if (game.vars[1] == 1 && game.hasSave == 0 && game.chapter == 4) {
                                        game.vars[1] = 2;
                                    }
                                    // Forward wrap to 0 past 38 in chapter 12, or past the last
                                    // menuItems index elsewhere.
                                    if (game.vars[1] > 38 && game.chapter == 12
                                            || game.chapter != 12 && game.vars[1] > game.menuItems.length - 1) {
                                        game.vars[1] = 0;
                                    }
                                }
                            }
                            // In chapter 23, both -6 and -7 call switchScreen(0, 0); -7 also sets
                            // the midlet volume to 0 first.
                            if (game.chapter == 23) {
                                if (game.keyCode != -6) {
                                    if (game.keyCode == -7) {}
                                    if (game.keyCode != -7) {
                                        if (game.keyCode == -6) {}
                                    } else {
                                        game.switchScreen(0, 0);
                                        game.midlet.setVolume(0);
                                    }
                                } else {
                                    game.switchScreen(0, 0);
                                }
                            }
                        }
                        // In chapter 6, 56/-2 restores ui.savedVolume and 50/-1 mutes.
                        if (game.chapter == 6) {
                            if (game.keyCode != 56 && game.keyCode != -2) {
                                if (game.keyCode == 50 || game.keyCode == -1) {
                                    game.midlet.muteSound();
                                }
                            } else {
                                game.midlet.setVolume(game.ui.savedVolume);
                            }
                        }
                        // Accepts the chapter 4 prompt only after vars[45] reaches 3. With that
                        // true, the test below passes only for -6, 53 or -5, and -7 cancels.
                        if (game.confirmShown && game.chapter == 4 && game.vars[45] >= 3) {
                            if (game.keyCode != -6 && (game.vars[45] < 3 || game.keyCode != -5 && game.keyCode != 53)) {
                                if (game.keyCode != -7) {
                                    if (game.keyCode == -6) {}
                                } else {
                                    game.closePrompt();
                                    game.keyCode = 0;
                                }
                            } else {
                                // Accepting resets the game with the save flag, then goes to
                                // chapter 2 at level 37. Zeroing keyCode stops the keyMask mapping
                                // below from seeing the same press.
                                if (game.hasSave == 1) {
                                    game.resetGame(1);
                                } else {
                                    game.resetGame(0);
                                }
                                game.newGame = 1;
                                game.level = 37;
                                game.chapter = 2;
                                game.closePrompt();
                                game.keyCode = 0;
                            }
                        }
                        // Confirm keys, or a forced confirm from vars[54], select the highlighted
                        // item of the current chapter.
                        if (game.keyCode == -6 || game.keyCode == 53 || game.keyCode == -5 || game.vars[54] != 0) {
                            if (game.chapter == 4) {
                                // Only the second confirm acts on a menu choice; the first just
                                // raises menuStage to 2.
                                if (game.menuStage == 1) {
                                    game.menuStage = 2;
                                } else if (game.menuStage == 2) {
                                    // Entry 0 starts a new game. With a save it only shows the
                                    // prompt, and the reset happens later through the accept path
                                    // above.
                                    if (game.vars[1] == 0) {
                                        if (!game.confirmShown) {
                                            if (game.hasSave == 1) {
                                                game.showPrompt("\u5373\u5c06\u5220\u9664\u8fdb\u5ea6\uff1f", 0, 0);
                                            } else {
                                                // Without a save the game resets at once and moves
                                                // to chapter 2 at level 37.
                                                if (game.hasSave == 1) {
                                                    game.resetGame(1);
                                                } else {
                                                    game.resetGame(0);
                                                }
                                                game.newGame = 1;
                                                game.level = 37;
                                                game.chapter = 2;
                                            }
                                        }
                                    } else if (game.vars[1] == 1) {
                                        // Entry 1 continues a save. The loop marks clearStats[i] +
                                        // 1 flags from unlockIndexes[i]. Example: unlockIndexes[i]
                                        // 4 and clearStats[i] 2 set bitBuffer[4], [5] and [6].
                                        game.loadSave();
                                        GameCore save = game;
                                        // mark the cleared stages as unlocked
                                        for (int i1 = 0; i1 < 5; i1++) {
                                            if (save.clearStats[i1] != 0) {
                                                for (int i2 = 0; i2 <= save.clearStats[i1]; i2++) {
                                                    save.bitBuffer[save.unlockIndexes[i1] + i2] = 1;
                                                }
                                            }
                                        }
                                        // The unlocks are committed only after all five ranges are
                                        // filled; then setLevel runs with level2, and the game
                                        // goes to chapter 2 at level 31.
                                        save.commitUnlocks();
                                        game.setLevel(game.level2);
                                        game.level = 31;
                                        game.chapter = 2;
                                    } else if (game.vars[1] == 2) {
                                        // Entries 2 to 4 switch chapter and load a form by file
                                        // name. The sound entry copies the midlet volume into
                                        // ui.volume, so the chapter 5 slider starts at the current
                                        // value.
                                        game.chapter = 5;
                                        game.ui.loadForm("sound.uid");
                                        game.ui.volume = game.midlet.getVolume();
                                    } else if (game.vars[1] == 3) {
                                        game.chapter = 6;
                                        game.ui.loadForm("help.uid");
                                    } else if (game.vars[1] == 4) {
                                        game.chapter = 7;
                                        game.ui.loadForm("about.uid");
                                    } else if (game.vars[1] == 5) {
                                        // Entry 5 calls midlet.quit.
                                        game.midlet.quit();
                                    }
                                }
                            } else if (game.chapter == 16) {
                                // vars[0] counts confirm presses in chapter 16, and a value of 0
                                // ignores them. 1 goes to 2. From 2, each press adds 1: at 3
                                // menuItems is replaced, and at 4 the counter resets and
                                // switchScreen(1, 2) runs.
                                if (game.vars[0] >= 2) {
                                    game.vars[0]++;
                                    if (game.vars[0] == 3) {
                                        game.menuItems = null;
                                        game.menuItems = new String[]{"\u661f\u6cb3\u6e38\u620f", "\u8363\u8a89\u51fa\u54c1"};
                                    }
                                    if (game.vars[0] == 4) {
                                        game.vars[0] = 0;
                                        game.switchScreen(1, 2);
                                    }
                                } else if (game.vars[0] == 1) {
                                    game.vars[0] = 2;
                                }
                                game.keyPending = false;
                            } else if (game.chapter == 12) {
                                // Level select makes the cursor the level and picks pendingIndex
                                // from level + 1. Example: vars[1] 12 gives level 12, and 13 maps
                                // to pendingIndex 4. Entry 5 sets 1 only when none is pending.
                                game.chapter = 2;
                                game.level = game.vars[1];
                                if (game.level + 1 == 6 && game.gameProgress.pendingIndex == 0) {
                                    game.gameProgress.pendingIndex = 1;
                                } else if (game.level + 1 == 1) {
                                    game.gameProgress.pendingIndex = 2;
                                } else if (game.level + 1 == 7) {
                                    game.gameProgress.pendingIndex = 3;
                                } else if (game.level + 1 == 13) {
                                    game.gameProgress.pendingIndex = 4;
                                } else if (game.level + 1 == 19 && game.deathState != 0) {
                                    game.gameProgress.pendingIndex = 5;
                                } else {
                                    game.gameProgress.pendingIndex = 0;
                                }
                            }
                        }
                        // Both flags are cleared for all five menu chapters, so one press acts
                        // only once.
                        core.inputPending = false;
                        core.keyPending = false;
                        break;
                    }
                case 13:
                    if (core.talking) {
                        core.endTalk();
                    }
                    // After death with game over, each 53/-5 press adds 1 to vars[30].
                    if (core.dying && core.gameOver && (core.keyCode == 53 || core.keyCode == -5)) {
                        core.vars[30]++;
                        core.keyPending = false;
                    }
                    // In-level control is skipped while dying, paused, talking, during a prompt,
                    // or in action state 5. Keys 52/-3 and 54/-4 (turn), 50/-1 (walk) and 53/-5
                    // (confirm) each fall through to the blocks further down.
                    if (!core.dying && !core.paused && core.player[3] != 5 && !core.talking && !core.confirmShown) {
                        if (core.keyCode != 52 && core.keyCode != -3) {
                            if (core.keyCode != 54 && core.keyCode != -4) {
                                if (core.keyCode != 50 && core.keyCode != -1) {
                                    if (core.keyCode != 53 && core.keyCode != -5) {
                                        // The 56/-2 key does nothing during states 13..23. On the
                                        // ground it sets state 6 once, and a ready dash sets
                                        // vars[13] to 1.
                                        if (core.busy == 0 && (core.keyCode == 56 || core.keyCode == -2)) {
                                            if (core.player[3] >= 13 && core.player[3] <= 23) {
                                                break;
                                            }
                                            if (!core.flying && core.player[3] != 6) {
                                                core.player[3] = 6;
                                                core.keyPending = false;
                                            }
                                            if (core.dashReady) {
                                                core.vars[13] = 1;
                                                core.dashReady = false;
                                            }
                                            break;
                                        }
                                        // Key 49 on the ground is allowed outside states 6 and 9,
                                        // or in them once isActionFinished is true. Turning to
                                        // facing 0 shifts x by dirOffsetA - dirOffsetB. keyPending
                                        // stays set, so the walk repeats.
                                        if (core.keyCode == 49) {
                                            if (!core.flying) {
                                                if (core.player[3] != 6 && core.player[3] != 9
                                                        || (core.player[3] == 6 || core.player[3] == 9) && core.isActionFinished()) {
                                                    if (core.player[4] == 1) {
                                                        core.player[1] += core.dirOffsetA - core.dirOffsetB;
                                                        core.anchorX = core.player[1];
                                                    }
                                                    core.player[4] = 0;
                                                    core.walk(1);
                                                    core.lastActionKey = core.keyCode;
                                                }
                                                break;
                                            }
                                            // In the air, key 49 starts one fly action per canFly;
                                            // the flag is cleared, jumpSpeed becomes 16 and
                                            // vars[2] 0.
                                            if (!core.landing && core.canFly) {
                                                core.player[4] = 0;
                                                core.fly(1);
                                                core.lastActionKey = core.keyCode;
                                                core.canFly = false;
                                                core.jumpSpeed = 16;
                                                core.vars[2] = 0;
                                            }
                                            break;
                                        }
                                        // Key 51 mirrors 49 for facing 1 and walk(2). The shift
                                        // works out the same: with dirOffsetA 4 and dirOffsetB 10,
                                        // both turns add -6 to player[1].
                                        if (core.keyCode == 51) {
                                            if (!core.flying) {
                                                if (core.player[3] != 6 && core.player[3] != 9
                                                        || (core.player[3] == 6 || core.player[3] == 9) && core.isActionFinished()) {
                                                    if (core.player[4] == 0) {
                                                        core.player[1] -= core.dirOffsetB - core.dirOffsetA;
                                                        core.anchorX = core.player[1];
                                                    }
                                                    core.player[4] = 1;
                                                    core.walk(2);
                                                    core.lastActionKey = core.keyCode;
                                                }
                                                break;
                                            }
                                            if (!core.landing && core.canFly) {
                                                core.player[4] = 1;
                                                core.fly(2);
                                                core.lastActionKey = core.keyCode;
                                                core.canFly = false;
                                                core.jumpSpeed = 16;
                                                core.vars[2] = 0;
                                            }
                                            break;
                                        }
                                        // Key 55 casts the selected skill in mode 0. The cost is
                                        // skillTable[skill][2][level - 1], so level 1 reads column
                                        // 0. Example: altGauge 30 and cost 25 give state 15 and
                                        // altGauge 5.
                                        if (core.busy == 0 && core.keyCode == 55) {
                                            core.keyPending = false;
                                            core.comboPending = false;
                                            if (core.mode == 0 && (core.player[3] != 6 && core.player[3] != 9
                                                    || (core.player[3] == 6 || core.player[3] == 9) && core.isActionFinished())) {
                                                if (core.skill == 0) {
                                                    // A cast is refused while the skill's own states are
                                                    // active. If the gauge is short, a message is shown
                                                    // and state and gauge stay as they were.
                                                    if (core.player[3] != 13 && core.player[3] != 14 && core.player[3] != 15) {
                                                        if (core.altGauge >= core.skillTable[core.skill][2][core.skillLevels[core.skill] - 1]) {
                                                            core.player[3] = 15;
                                                            core.altGauge -= core.skillTable[core.skill][2][core.skillLevels[core.skill] - 1];
                                                            break;
                                                        }
                                                        core.ui.showMessage("\u5251\u6c14\u4e0d\u8db3",
                                                                "\u6309#\u4f7f\u7528\u8865\u6c14\u836f");
                                                    }
                                                    break;
                                                }
                                                if (core.skill == 1) {
                                                    if (core.player[3] != 16 && core.player[3] != 17 && core.player[3] != 18) {
                                                        if (core.altGauge >= core.skillTable[core.skill][2][core.skillLevels[core.skill] - 1]) {
                                                            core.player[3] = 18;
                                                            core.altGauge -= core.skillTable[core.skill][2][core.skillLevels[core.skill] - 1];
                                                            break;
                                                        }
                                                        core.ui.showMessage("\u5251\u6c14\u4e0d\u8db3",
                                                                "\u6309#\u4f7f\u7528\u8865\u6c14\u836f");
                                                    }
                                                    break;
                                                }
                                                if (core.skill == 2) {
                                                    if (core.player[3] != 19 && core.player[3] != 20) {
                                                        if (core.altGauge >= core.skillTable[core.skill][2][core.skillLevels[core.skill] - 1]) {
                                                            core.player[3] = 20;
                                                            core.altGauge -= core.skillTable[core.skill][2][core.skillLevels[core.skill] - 1];
                                                            break;
                                                        }
                                                        core.ui.showMessage("\u5251\u6c14\u4e0d\u8db3",
                                                                "\u6309#\u4f7f\u7528\u8865\u6c14\u836f");
                                                    }
                                                    break;
                                                }
                                                if (core.skill == 3 && core.player[3] != 21 && core.player[3] != 22 && core.player[3] != 23) {
                                                    if (core.altGauge >= core.skillTable[core.skill][2][core.skillLevels[core.skill] - 1]) {
                                                        core.player[3] = 23;
                                                        core.altGauge -= core.skillTable[core.skill][2][core.skillLevels[core.skill] - 1];
                                                        break;
                                                    }
                                                    core.ui.showMessage("\u5251\u6c14\u4e0d\u8db3",
                                                            "\u6309#\u4f7f\u7528\u8865\u6c14\u836f");
                                                }
                                            }
                                            break;
                                        }
                                        // Key 57 runs onHotkey, and key 48 opens UI screen 3.
                                        // Zeroing keyCode keeps 48 from also reaching the form
                                        // mapping below.
                                        if (core.busy == 0 && core.keyCode == 57) {
                                            core.comboPending = false;
                                            core.onHotkey();
                                            core.keyPending = false;
                                            break;
                                        }
                                        if (core.busy == 0 && core.keyCode == 48) {
                                            core.ui.openScreen(3);
                                            core.keyCode = 0;
                                            core.keyPending = false;
                                            break;
                                        }
                                        // Key 35 (#) uses potion 1 and key 42 (*) uses potion 0,
                                        // each only when busy is 0.
                                        if (core.busy == 0 && core.keyCode == 35) {
                                            core.usePotion(1);
                                            core.keyPending = false;
                                            break;
                                        }
                                        if (core.busy == 0 && core.keyCode == 42) {
                                            core.usePotion(0);
                                            core.keyPending = false;
                                        }
                                        break;
                                    }
                                    // A confirm press near an exit goes to targetMap. In mode 1
                                    // the scene is stopped, and it is reset unless a talk is
                                    // running. While talking, the map change is skipped, but
                                    // nearExit is still cleared.
                                    if (core.nearExit) {
                                        core.keyPending = false;
                                        core.nearExit = false;
                                        if (core.mode == 1) {
                                            core.scene.stop();
                                            if (!core.talking) {
                                                core.scene.reset();
                                            }
                                        }
                                        if (!core.talking) {
                                            core.targetMap = core.exitTarget;
                                            if (core.exitTarget == 5 && core.level > 0) {
                                                core.targetMap = 6;
                                            }
                                            core.enterMap(0);
                                        }
                                        break;
                                    }
                                    // Near an NPC on the ground, the press marks the NPC and
                                    // clears nearNpc. In the air the press is used up but nearNpc
                                    // stays set.
                                    if (core.nearNpc) {
                                        core.keyPending = false;
                                        if (!core.flying) {
                                            core.nearNpc = false;
                                            core.npcs[core.npcIndex][6] = 2;
                                        }
                                        break;
                                    }
                                    // Attacks need mode 0, the state 6/9 gate, a state other than
                                    // 4, and a state outside 13..23. A second hit can start only
                                    // after the first state has ended.
                                    if (core.mode == 0 && (core.player[3] != 6 && core.player[3] != 9
                                            || (core.player[3] == 6 || core.player[3] == 9) && core.isActionFinished()) && core.player[3] != 4
                                            && (core.player[3] < 13 || core.player[3] > 23)) {
                                        // Skills 0, 1 and 3 alternate first and second hits
                                        // through comboPending, and the first hit zeroes vars[6].
                                        // Skill 2 has the single state 19.
                                        if (core.skill == 0) {
                                            if (!core.comboPending) {
                                                core.player[3] = 13;
                                                core.comboPending = true;
                                                core.vars[6] = 0;
                                                break;
                                            }
                                            core.player[3] = 14;
                                            core.comboPending = false;
                                            break;
                                        }
                                        if (core.skill == 1) {
                                            if (!core.comboPending) {
                                                core.player[3] = 16;
                                                core.comboPending = true;
                                                core.vars[6] = 0;
                                                break;
                                            }
                                            core.player[3] = 17;
                                            core.comboPending = false;
                                            break;
                                        }
                                        if (core.skill == 2) {
                                            core.player[3] = 19;
                                            break;
                                        }
                                        if (core.skill == 3) {
                                            if (!core.comboPending) {
                                                core.player[3] = 21;
                                                core.comboPending = true;
                                                core.vars[6] = 0;
                                                break;
                                            }
                                            core.player[3] = 22;
                                            core.comboPending = false;
                                        }
                                    }
                                    break;
                                }
                                // Key 50/-1 walks with walk(0) on the ground, or starts one fly in
                                // the air. In state 6 or 9 it returns the actor to state 0 once
                                // the action has finished.
                                if (core.player[3] != 6 && core.player[3] != 9) {
                                    if (!core.flying) {
                                        core.lastActionKey = core.keyCode;
                                        core.walk(0);
                                        break;
                                    }
                                    if (!core.landing && core.canFly) {
                                        core.lastActionKey = core.keyCode;
                                        core.fly(0);
                                        core.canFly = false;
                                        core.jumpSpeed = 16;
                                        core.vars[2] = 0;
                                    }
                                    break;
                                }
                                if (core.isActionFinished()) {
                                    core.player[3] = 0;
                                    core.keyPending = false;
                                }
                                break;
                            }
                            // Key 54/-4 turns to facing 1, with the same x shift as a 51 turn.
                            // State 10 drops back to 1 on a turn.
                            if (core.player[4] == 0) {
                                core.player[4] = 1;
                                core.player[1] -= core.dirOffsetB - core.dirOffsetA;
                                core.anchorX = core.player[1];
                                if (core.player[3] == 10) {
                                    core.player[3] = 1;
                                }
                            }
                            // On the ground a turn sets animation 7. In the air it does so only
                            // when moveState is 0. In state 6 or 9 it switches to state 9 with
                            // animation 10.
                            if (core.player[3] != 6 && core.player[3] != 9) {
                                if (!core.flying) {
                                    core.setAnimation(7);
                                    break;
                                }
                                if (core.moveState == 0) {
                                    core.setAnimation(7);
                                }
                                break;
                            }
                            if (core.player[3] != 6 && core.player[3] != 9) {
                                break;
                            }
                            core.player[3] = 9;
                            core.setAnimation(10);
                            break;
                        }
                        // Key 52/-3 is the mirror case: it turns to facing 0 and applies the same
                        // animation rules.
                        if (core.player[4] == 1) {
                            core.player[4] = 0;
                            core.player[1] += core.dirOffsetA - core.dirOffsetB;
                            core.anchorX = core.player[1];
                            if (core.player[3] == 10) {
                                core.player[3] = 1;
                            }
                        }
                        if (core.player[3] != 6 && core.player[3] != 9) {
                            if (!core.flying) {
                                core.setAnimation(7);
                                break;
                            }
                            if (core.moveState == 0) {
                                core.setAnimation(7);
                            }
                            break;
                        }
                        if (core.player[3] != 6 && core.player[3] != 9) {
                            break;
                        }
                        core.player[3] = 9;
                        core.setAnimation(10);
                    }
                    break;
                // On the travel map, arrows move the cursor (1 to 4) and play a click while no
                // prompt is up. The labeled block lets a confirm skip the -7 check below.
                case 25:
                    {
                        GameCore game = core;
                        handled: {
                            if (core.keyCode != 50 && game.keyCode != -1) {
                                if (game.keyCode != 52 && game.keyCode != -3) {
                                    if (game.keyCode != 54 && game.keyCode != -4) {
                                        if (game.keyCode != 56 && game.keyCode != -2) {
                                            if (!game.confirmShown) {
                                                // A confirm with no prompt zeroes keyCode, so the
                                                // accept test below cannot accept the same press. It
                                                // then prompts with the fare. Example: destination 4
                                                // gives (4 - 1) * 10 = 30 coins.
                                                if (game.keyCode == 53 || game.keyCode == -5 || game.keyCode == -6) {
                                                    game.keyCode = 0;
                                                    if (game.destination != 32) {
                                                        game.playClick();
                                                        game.dialog.show(0);
                                                    }
                                                    if (game.chapter != 29) {
                                                        if (game.destination != 32 && !game.confirmShown) {
                                                            game.playClick();
                                                            game.showPrompt(new StringBuffer().append("\u8def\u8d39")
                                                                    .append((game.destination - 1) * 10).append("\u94dc\u5e01")
                                                                    .toString(), 0, 0);
                                                        } else if (game.destination == 32 && !game.confirmShown) {
                                                            game.playClick();
                                                            game.showPrompt("\u662f\u5426\u56de\u6751", 0, 0);
                                                        }
                                                    }
                                                    break handled;
                                                }
                                                if (game.keyCode == -7) {}
                                            }
                                            // -7 with no prompt leaves the map for chapter 2 at
                                            // level 31, zeroes vars[0] and sets scene.data to
                                            // null.
                                            if (!game.confirmShown) {
                                                if (game.keyCode != -7) {
                                                    if (game.keyCode == -6) {}
                                                } else {
                                                    game.level = 31;
                                                    game.vars[0] = 0;
                                                    game.chapter = 2;
                                                    game.scene.data = null;
                                                }
                                            }
                                        } else if (!game.confirmShown) {
                                            game.moveMapCursor(4);
                                            game.playClick();
                                        }
                                    } else if (!game.confirmShown) {
                                        game.moveMapCursor(3);
                                        game.playClick();
                                    }
                                } else if (!game.confirmShown) {
                                    game.moveMapCursor(2);
                                    game.playClick();
                                }
                            } else if (!game.confirmShown) {
                                game.moveMapCursor(1);
                                game.playClick();
                            }
                        }
                        // Accepting the prompt needs vars[45] >= 3. If money is short (destination
                        // 4 with 25 coins against a 30 fare), dialog 3 is shown. Otherwise travel
                        // runs and the fare is taken, and destination 32 is free.
                        if (game.vars[45] >= 3 && game.confirmShown && (game.keyCode == -6 || game.keyCode == 53 || game.keyCode == -5)) {
                            game.keyCode = 0;
                            if (game.destination != 32 && game.money < (game.destination - 1) * 10) {
                                game.playClick();
                                game.dialog.show(3);
                                game.ui.keyMask = 0;
                            } else {
                                game.travel();
                                if (game.destination != 32) {
                                    game.money -= (game.destination - 1) * 10;
                                }
                            }
                            game.closePrompt();
                        }
                        // -7 closes an open travel prompt after vars[45] reaches 3.
                        if (game.vars[45] >= 3 && game.confirmShown) {
                            if (game.keyCode != -7) {
                                if (game.keyCode == -6) {}
                            } else {
                                game.keyCode = 0;
                                game.closePrompt();
                            }
                        }
                        game.keyPending = false;
                        break;
                    }
                // Chapter 31 drops every press.
                case 31:
                    core.inputPending = false;
                    core.keyPending = false;
                    break;
                // Chapter 777 returns to previousChapter on -7 or 53 and ignores other keys.
                case 777:
                    if (core.keyCode != -7 && core.keyCode != 53) {
                        break;
                    }
                    core.chapter = core.previousChapter;
                    core.keyCode = 0;
                    core.keyPending = false;
                    break;
                default:
                    break;
            }
            UiManager ui = this.ui;
            // By operator precedence, this runs when a form is current outside chapter 13, and for
            // chapters 29, 26 and 28 in any case.
            if (null != ui.currentForm && ui.core.chapter != 13 || ui.core.chapter == 29 || ui.core.chapter == 26
                    || ui.core.chapter == 28) {
                // Maps keys to bits: 50/-1 gives 1, 56/-2 gives 2, 52/-3 gives 4, 54/-4 gives 8,
                // 53/-5 or -6 gives 16, -7 gives 64, and 0 means no key. In chapter 29 an open
                // prompt blocks arrows and 53/-5, but not -6 or -7.
                ui.keyMask = 0;
                if (ui.core.keyCode != -1 && ui.core.keyCode != 50) {
                    if (ui.core.keyCode != -2 && ui.core.keyCode != 56) {
                        if (ui.core.keyCode != -3 && ui.core.keyCode != 52) {
                            if (ui.core.keyCode != -4 && ui.core.keyCode != 54) {
                                if (ui.core.keyCode != -5 && ui.core.keyCode != 53) {
                                    if (ui.core.keyCode != -6) {
                                        if (ui.core.keyCode == -7) {}
                                        if (ui.core.keyCode != -7) {
                                            if (ui.core.keyCode == -6) {}
                                        } else {
                                            ui.keyMask = 64;
                                        }
                                    } else {
                                        ui.keyMask = 16;
                                    }
                                } else if (ui.core.chapter != 29 || ui.core.chapter == 29 && !ui.core.confirmShown) {
                                    ui.keyMask = 16;
                                }
                            } else if (ui.core.chapter != 29 || ui.core.chapter == 29 && !ui.core.confirmShown) {
                                ui.keyMask = 8;
                                // Chapter 28 plays a click for each arrow key that gets mapped.
                                if (ui.core.chapter == 28) {
                                    ui.core.playClick();
                                }
                            }
                        } else if (ui.core.chapter != 29 || ui.core.chapter == 29 && !ui.core.confirmShown) {
                            ui.keyMask = 4;
                            if (ui.core.chapter == 28) {
                                ui.core.playClick();
                            }
                        }
                    } else if (ui.core.chapter != 29 || ui.core.chapter == 29 && !ui.core.confirmShown) {
                        ui.keyMask = 2;
                        if (ui.core.chapter == 28) {
                            ui.core.playClick();
                        }
                    }
                } else if (ui.core.chapter != 29 || ui.core.chapter == 29 && !ui.core.confirmShown) {
                    ui.keyMask = 1;
                    if (ui.core.chapter == 28) {
                        ui.core.playClick();
                    }
                }
                UiManager menuUi = ui;
                // Item menu tabs are matched by page name. form2 runs 57 as the hotkey, form3
                // turns 48 into 64, and form1 uses the potions.
                if (ui.core.chapter == 26) {
                    FormPage page;
                    if ((page = ((TabbedForm) menuUi.itemForm).getCurrentPage()).name.equals("form2")) {
                        if (menuUi.core.keyCode == 57) {
                            menuUi.core.onHotkey();
                        }
                    } else if (page.name.equals("form3")) {
                        if (menuUi.core.keyCode == 48) {
                            menuUi.keyMask = 64;
                        }
                    } else if (page.name.equals("form1")) {
                        if (menuUi.core.keyCode == 42) {
                            menuUi.core.usePotion(0);
                        } else if (menuUi.core.keyCode == 35) {
                            menuUi.core.usePotion(1);
                        }
                    } else if (page.name.equals("form0")) {
                        // On form0 the list is updated first. If a potion runs out, the cursor
                        // moves up and listOffset becomes vars[1] - 6, floored at 0. Example:
                        // vars[1] 3 becomes 2 and the offset becomes 0.
                        menuUi.updateList(5);
                        if (menuUi.core.keyCode == 42) {
                            menuUi.core.usePotion(0);
                            if (menuUi.core.inventory[0][1] <= 0) {
                                if (menuUi.core.vars[1] > 0) {
                                    menuUi.core.vars[1]--;
                                    menuUi.listOffset = menuUi.core.vars[1] - 6;
                                    if (menuUi.listOffset < 0) {
                                        menuUi.listOffset = 0;
                                    }
                                }
                                menuUi.refreshItems(0);
                            }
                        } else if (menuUi.core.keyCode == 35) {
                            menuUi.core.usePotion(1);
                            if (menuUi.core.inventory[1][1] <= 0) {
                                if (menuUi.core.vars[1] > 0) {
                                    menuUi.core.vars[1]--;
                                    menuUi.listOffset = menuUi.core.vars[1] - 6;
                                    if (menuUi.listOffset < 0) {
                                        menuUi.listOffset = 0;
                                    }
                                }
                                menuUi.refreshItems(0);
                            }
                        }
                    }
                    // On form3, confirm (16) becomes 64. On the other tabs confirm is dropped, so
                    // the form never acts on it.
                    if (page.name.equals("form3")) {
                        if (menuUi.keyMask == 16) {
                            menuUi.keyMask = 64;
                        }
                    } else if (menuUi.keyMask == 16) {
                        menuUi.keyMask = 0;
                    }
                }
                UiManager upgradeUi = ui;
                // On the upgrade screen, 57 runs the hotkey and 48 shows dialog 1 when no prompt
                // is up, and 64 closes an open prompt.
                if (ui.core.chapter == 27) {
                    if (upgradeUi.core.keyCode == 57 && !upgradeUi.core.confirmShown) {
                        upgradeUi.core.onHotkey();
                        upgradeUi.core.playClick();
                    } else if (upgradeUi.core.keyCode == 48 && !upgradeUi.core.confirmShown) {
                        upgradeUi.core.dialog.show(1);
                        upgradeUi.core.playClick();
                    } else if (upgradeUi.keyMask == 64) {
                        if (upgradeUi.core.confirmShown) {
                            upgradeUi.core.closePrompt();
                            upgradeUi.keyMask = 0;
                        }
                    } else if (upgradeUi.keyMask == 16 && upgradeUi.core.skillLevels[upgradeUi.core.skill] < 10) {
                        if (upgradeUi.core.money < upgradeUi.core.skillTable[upgradeUi.core.skill][3][upgradeUi.core.skillLevels[upgradeUi.core.skill]] * 10) {
                            upgradeUi.core.dialog.show(3);
                            upgradeUi.keyMask = 0;
                        } else if (upgradeUi.core.skillLevels[upgradeUi.core.skill] >= 10) {
                            upgradeUi.showTip("\u5df2\u5347\u5230\u6700\u9ad8\u7ea7", 1);
                        } else if (!upgradeUi.core.confirmShown) {
                            upgradeUi.core.showPrompt("\u662f\u5426\u5347\u7ea7", 0, 0);
                        } else {
                            upgradeUi.core.closePrompt();
                            upgradeUi.core.money -= upgradeUi.core.skillTable[upgradeUi.core.skill][3][upgradeUi.core.skillLevels[upgradeUi.core.skill]] * 10;
                            upgradeUi.core.skillLevels[upgradeUi.core.skill]++;
                        }
                    }
                }
                UiManager shopUi = ui;
                if (ui.core.chapter == 28) {
                    FormPage page;
                    // On the buy tab with a prompt up (and not paused), 1 and 2 step the quantity
                    // through 1 to 99 - held, wrapping at both ends. Example: 95 held gives a
                    // maximum of 4, so 4 + 1 wraps to 1.
                    if ((page = ((TabbedForm) shopUi.shopForm).getCurrentPage()).name.equals("form0")) {
                        if (shopUi.core.chapter == 28 && shopUi.core.confirmShown && !shopUi.core.paused) {
                            if (shopUi.keyMask == 1) {
                                shopUi.core.quantity++;
                                if (shopUi.core.quantity > 99 - shopUi.core.inventory[shopUi.selectedItem][1]) {
                                    shopUi.core.quantity = 1;
                                }
                            } else if (shopUi.keyMask == 2) {
                                shopUi.core.quantity--;
                                if (shopUi.core.quantity < 1) {
                                    shopUi.core.quantity = 99 - shopUi.core.inventory[shopUi.selectedItem][1];
                                }
                            } else if (shopUi.keyMask == 64) {
                                shopUi.core.closePrompt();
                                shopUi.keyMask = 0;
                            } else if (shopUi.keyMask == 16) {
                                shopUi.keyMask = 0;
                                shopUi.core.closePrompt();
                                if (shopUi.core.money < shopUi.core.quantity * shopUi.prices[0][shopUi.buyIndex]) {
                                    shopUi.core.dialog.show(3);
                                    shopUi.keyMask = 0;
                                } else {
                                    if (shopUi.selectedItem != 2) {
                                        shopUi.core.inventory[shopUi.selectedItem][1] += shopUi.core.quantity;
                                    } else {
                                        shopUi.core.inventory[30][1] += shopUi.core.quantity;
                                    }
                                    shopUi.core.money -= shopUi.core.quantity * shopUi.prices[0][shopUi.buyIndex];
                                }
                            }
                        }
                    } else {
                        // Sell tabs refresh the list only while no prompt is up. Confirm opens a
                        // quantity prompt starting at 1 for items with a sell price and a nonzero
                        // itemCount, or shows a tip otherwise.
                        if (!shopUi.core.confirmShown) {
                            shopUi.updateList(4);
                        }
                        if (shopUi.keyMask == 16 && !shopUi.core.confirmShown) {
                            if (shopUi.prices[1][shopUi.selectedItem] > 0) {
                                if (shopUi.itemCount > 0) {
                                    shopUi.core.showPrompt("\u6570\u91cf", 100, 0);
                                    shopUi.core.quantity = 1;
                                }
                            } else {
                                shopUi.showTip("\u6b64\u9053\u5177\u4e0d\u80fd\u5356", 1);
                            }
                            shopUi.keyMask = 0;
                        }
                        // The sell quantity wraps through 1 to the count held, and 64 cancels.
                        if (shopUi.core.confirmShown) {
                            if (shopUi.keyMask == 1) {
                                shopUi.core.quantity++;
                                if (shopUi.core.quantity > shopUi.core.inventory[shopUi.selectedItem][1]) {
                                    shopUi.core.quantity = 1;
                                }
                            } else if (shopUi.keyMask == 2) {
                                shopUi.core.quantity--;
                                if (shopUi.core.quantity < 1) {
                                    shopUi.core.quantity = shopUi.core.inventory[shopUi.selectedItem][1];
                                }
                            } else if (shopUi.keyMask == 64) {
                                shopUi.core.closePrompt();
                                shopUi.keyMask = 0;
                            } else if (shopUi.keyMask == 16) {
                                shopUi.keyMask = 0;
                                shopUi.core.closePrompt();
                                shopUi.core.inventory[shopUi.selectedItem][1] -= shopUi.core.quantity;
                                shopUi.core.money += shopUi.core.quantity * shopUi.prices[1][shopUi.selectedItem] / 10;
                                // compactInventory runs before the empty check. If the sold slot
                                // is empty and the cursor was on the last entry, the cursor moves
                                // up and listOffset is set to vars[1] - 5, floored at 0.
                                shopUi.core.compactInventory();
                                if (shopUi.core.inventory[shopUi.selectedItem][1] <= 0 && shopUi.core.vars[1] == shopUi.items.size() - 1) {
                                    if (shopUi.core.vars[1] > 0) {
                                        shopUi.core.vars[1]--;
                                    }
                                    shopUi.listOffset = shopUi.core.vars[1] - 5;
                                    if (shopUi.listOffset < 0) {
                                        shopUi.listOffset = 0;
                                    }
                                }
                                shopUi.refreshItems(1);
                            }
                        }
                    }
                }
                UiManager soundUi = ui;
                // The sound screen steps volume by 20 with 4 and 8, clamps it to 0..100 and
                // applies it to the midlet at once.
                if (ui.core.chapter == 5) {
                    if (soundUi.keyMask == 4) {
                        soundUi.volume -= 20;
                        if (soundUi.volume < 0) {
                            soundUi.volume = 0;
                        }
                        soundUi.core.midlet.setVolume(soundUi.volume);
                    } else if (soundUi.keyMask == 8) {
                        soundUi.volume += 20;
                        if (soundUi.volume > 100) {
                            soundUi.volume = 100;
                        }
                        soundUi.core.midlet.setVolume(soundUi.volume);
                    }
                }
                // In chapter 29, 57 runs the hotkey on page 0 of a kind 1 dialog. Confirm (16)
                // becomes 32 on any later page, or on page 0 when kind is 0, 1 or above 3. Kinds 2
                // and 3 keep 16 on page 0.
                if (ui.core.chapter == 29) {
                    if (ui.core.dialog.kind == 1 && ui.core.dialog.page == 0 && ui.core.keyCode == 57) {
                        ui.core.onHotkey();
                    }
                    if (ui.keyMask == 16 && (ui.core.dialog.page != 0 || ui.core.dialog.page == 0
                            && (ui.core.dialog.kind < 2 && ui.core.dialog.kind >= 0 || ui.core.dialog.kind > 3))) {
                        ui.keyMask = 32;
                    }
                }
                // The mask goes to the focused form only when no prompt is up, except in chapters
                // 14 and 29, which pass it even then. Chapter 29 skips this step if it has no
                // dialog form.
                if (!ui.core.confirmShown || ui.core.chapter == 14 || ui.core.chapter == 29) {
                    if (ui.core.chapter == 26) {
                        ui.itemForm.handleKeys(ui.keyMask);
                    } else if (ui.core.chapter == 28) {
                        ui.shopForm.handleKeys(ui.keyMask);
                    } else if (ui.core.chapter == 29) {
                        if (null != ui.dialogForm) {
                            ui.dialogForm.handleKeys(ui.keyMask);
                        }
                    } else {
                        ui.currentForm.handleKeys(ui.keyMask);
                    }
                }
                // keyPending is cleared only after the mask has been handed on, so the press
                // reaches the form only once.
                ui.core.keyPending = false;
            } else if (ui.core.chapter == 13) {
                ui.keyMask = 0;
                if (ui.core.confirmShown && ui.core.vars[45] >= 3 && (ui.core.keyCode == 53 || ui.core.keyCode == -5)) {
                    ui.keyMask = 32;
                    ui.core.keyPending = false;
                }
                if (ui.core.keyCode == -6 && (!ui.core.confirmShown || ui.core.confirmShown)) {
                    ui.keyMask = 32;
                    ui.core.keyPending = false;
                } else {
                    if (ui.core.keyCode == -7 && ui.core.confirmShown) {}
                    if (ui.core.keyCode == -7 && (!ui.core.confirmShown || ui.core.confirmShown)) {
                        ui.keyMask = 64;
                        ui.core.keyPending = false;
                    } else if (ui.core.keyCode == -6 && ui.core.confirmShown) {}
                }
                ui.hudForm.handleKeys(ui.keyMask);
            }
            // inputPending is cleared after every dispatch. keyPending is left to each branch
            // above, which is how walk keys keep repeating.
            inputPending = false;
        }
        // Release handling runs only in chapter 13, and not during states 13..23, game over,
        // dying, pause, state 5 or a talk.
        if (releasePending && chapter == 13) {
            GameCore core = this;
            if (chapter == 13 && (core.player[3] < 13 || core.player[3] > 23) && !core.gameOver && !core.dying && !core.paused && core.player[3] != 5
                    && !core.talking) {
                // Releasing 52/-3 while it is no longer the current key goes to the facing-0
                // branch. Releasing 54/-4 under the same condition goes to the facing-1 branch.
                if (core.releasedKey != 52 && core.releasedKey != -3 || core.keyCode == 52 || core.keyCode == -3) {
                    if ((core.releasedKey == 54 || core.releasedKey == -4) && core.keyCode != 54 && core.keyCode != -4 && (!core.flying || core.flying)) {
                        if (core.player[4] == 0) {
                            core.player[4] = 1;
                        }
                        if (core.player[3] != 6 && core.player[3] != 9) {
                            if (!core.flying) {
                                core.setAnimation(7);
                                // State 10 drops back to 1 only when the opposite direction key is
                                // the current key.
                                if (core.player[3] == 10 && (core.keyCode == 52 || core.keyCode == -3)) {
                                    core.player[3] = 1;
                                }
                            } else if (core.moveState == 0 || (core.moveState == 1 || core.moveState == 2) && !core.keyPending) {
                                if (core.moveState == 0) {
                                    core.setAnimation(7);
                                } else {
                                    core.setAnimation(7 - core.stepOffset);
                                }
                            }
                        } else {
                            core.setAnimation(10);
                        }
                    }
                } else if (!core.flying || core.flying) {
                    if (core.player[4] == 1) {
                        core.player[4] = 0;
                    }
                    if (core.player[3] != 6 && core.player[3] != 9) {
                        if (!core.flying) {
                            core.setAnimation(7);
                            if (core.player[3] == 10 && (core.keyCode == 54 || core.keyCode == -4)) {
                                core.player[3] = 1;
                            }
                        } else if (core.moveState == 0 || (core.moveState == 1 || core.moveState == 2) && !core.keyPending) {
                            if (core.moveState == 0) {
                                core.setAnimation(7);
                            } else {
                                core.setAnimation(7 - core.stepOffset);
                            }
                        }
                    } else {
                        core.setAnimation(10);
                    }
                }
            }
        }
        // updateFrame runs after all input, so it sees this call's key changes.
        updateFrame();
        if (chapter == 13) {
            UiManager ui = this.ui;
            if (null != ui.hudForm) {
                // The HUD shows integer percents. Example: health 45 of maxHp 120 gives 37. A
                // maxHp or maxMp of 0 would throw ArithmeticException.
                ui.hudForm.getControl("progress0").setText(Integer.toString(ui.core.health * 100 / ui.core.maxHp));
                ui.hudForm.getControl("progress1").setText(Integer.toString(ui.core.altGauge * 100 / ui.core.maxMp));
                // The icons are offset by 2 and by 7 plus the skill, so skills 0..3 need
                // skillIcons indexes up to 10.
                ui.hudForm.getControl("label25").setImage(ui.core.skillIcons[2 + ui.core.skill]);
                ui.hudForm.getControl("label27").setImage(ui.core.skillIcons[7 + ui.core.skill]);
                ui.fillIcons(ui.hudForm, 19);
                ui.hudForm.refresh();
            }
        }
        this.ui.tick();
        UiManager ui;
        // Loading chapters show vars[0] out of 12 as a percent. Example: vars[0] 3 gives 25, and
        // 12 gives 100.
        if (((ui = this.ui).core.chapter == 2 || ui.core.chapter == 22 || ui.core.chapter == 20 || ui.core.chapter == 17)
                && null != ui.loadingForm) {
            ui.loadingForm.getControl("progress0").setText(Integer.toString(ui.core.vars[0] * 100 / 12));
            ui.loadingForm.getControl("textbox0").setText("");
            ui.loadingForm.refresh();
        }
        // The item, shop and dialog screens rebuild their forms on every call, whether or not a
        // key came in.
        if (chapter == 26) {
            this.ui.updateItemForm();
        }
        if (chapter == 28) {
            this.ui.updateShopForm();
            this.ui.shopForm.refresh();
        }
        if (chapter == 29) {
            this.ui.updateDialogForm();
            this.ui.drawDialogForm();
        }
        // Chapter 7 writes a fixed text into textbox0 on every call.
        if (chapter == 7) {
            UiManager aboutUi;
            (aboutUi = this.ui).currentForm.getControl("textbox0").setText("\u5ba2\u670d\u7535\u8bdd\uff1a,4000000000,010-00000000");
        }
        // The current form is refreshed here, except in chapter 29, whose dialog form was already
        // drawn above. The chapter 5 volume is written into progress0 before the refresh so the
        // slider matches ui.volume.
        if (null != this.ui.currentForm && chapter != 29) {
            this.ui.updateForm();
            this.ui.updateCursor();
            this.ui.updateLabels();
            UiManager volumeUi;
            if ((volumeUi = this.ui).core.chapter == 5 && null != volumeUi.currentForm) {
                volumeUi.currentForm.getControl("progress0").setText(Integer.toString(volumeUi.volume));
            }
            this.ui.currentForm.refresh();
        }
    }
}
