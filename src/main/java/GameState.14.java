/*
 * Keeps the shared game state and turns key and touch input into state changes for whichever
 * screen the chapter field selects. handlePointer maps a touch inside one of the current
 * rectangles to a key code and raises actionPending and needsRedraw. update consumes that key once
 * per tick in two stages: first per-chapter game logic, then conversion into an inputMask bit for
 * the UiManager page that owns the screen. After input, update always calls updateState and then
 * refreshes the messageBox parts for the current chapter. Values are shared with messageBox, hud,
 * menu and actorState through fields, and a saved game is read back from record 1 of the record
 * store named yx.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState {
    public String message;
    /**
     * Stage number; the stage-select screen copies its cursor into it, and other branches set
     * fixed values such as 31 or 37 before returning to chapter 2.
     */
    public int stage;
    public Image imgBus;
    public Image bkImgBuleBar;
    Image[] markerImages;
    private Image[][] frameImages = new Image[3][];
    public Image[] iconImages;
    private Image backImage;
    private Image overlayImage;
    private Image overlayImage2;
    private Image effectImage;
    public Image[] effectImages;
    private Image[] imgTile = new Image[25];
    public Image[] effectImages2;
    public Image[] hudImages2;
    public Image[] hudImages;
    public Image[] digitImages;
    /**
     * Restored from the saved record together with loadCount and loadProgress, in the order
     * loadProgress, loadIndex, loadCount.
     */
    private int loadIndex;
    private int loadCount;
    private int loadProgress;
    public Image digitImage;
    public GameCanvas renderer;
    private InputStream is;
    /**
     * Shared slots read by index. Slot 0 steps intros and dialogs, slot 1 is the menu or list
     * cursor, slots 2 and 6 are set to 0 by attacks, slot 13 records a down press near an enemy,
     * slot 45 must be at least 3 before a confirm key acts on an open prompt, and slot 54 forces
     * the confirm path on the menu chapters.
     */
    public int[] flags;
    private int[] frameOffsets;
    /**
     * Title menu entries; its length bounds cursor wrap-around on menu chapters other than 12, and
     * chapter 16 replaces it with two text lines.
     */
    private String[] menuItems;
    private short[][][] frameTable;
    private byte[] label;
    /**
     * Amount chosen in the buy or sell prompt; update keeps it between 1 and the allowed maximum
     * by wrapping around.
     */
    public int quantity;
    private byte[] mapData;
    /**
     * Selected node on the travel map; 32 is handled as the free return trip, every other id costs
     * (currentId - 1) * 10 money.
     */
    int currentId;
    /**
     * Key handled this tick, from the keypad or from handlePointer; branches set it to 0 once they
     * consume a press so later checks in the same pass ignore it.
     */
    public int keyCode;
    /**
     * The earlier key still in effect when a different touch arrived in battle; update reads it
     * only while enemyFacingLeft is set.
     */
    public int lastKeyCode;
    private int savedKeyCode;
    /**
     * Last key code decoded from a touch; keeps its previous value when a touched button id has no
     * mapping.
     */
    public int pointerKey;
    /**
     * Set while a key waits to be handled; most branches clear it so a press acts once, while
     * battle movement keys leave it set and repeat every tick.
     */
    public boolean actionPending;
    /**
     * Set by handlePointer when a different touch arrives in chapter 13 while a key is still
     * pending; update then also moves the player in the lastKeyCode direction each tick.
     */
    public boolean enemyFacingLeft;
    /**
     * Forces one pass of key dispatch even without a new key; cleared at the end of that pass.
     */
    public boolean needsRedraw;
    /**
     * Must be 0 for the battle keys 8, 7, 9, 0, # and * to act.
     */
    int boostFlag;
    /**
     * Player slots used here: 1 is the horizontal position, 3 the action state (13 to 23 are
     * weapon attacks, 6 and 9 need isPathClear before most other actions), 4 the facing, which is
     * 0 after left keys and 1 after right keys.
     */
    public int[] playerState;
    int health;
    /**
     * Spent on weapon skills; the cost comes from weaponTable by weapon and level.
     */
    int energy;
    public int frameCount;
    public int frameIndex;
    public int frameDelay;
    public int attack;
    /**
     * Selected weapon, 0 to 3; picks the attack state, the skill cost and the upgrade price.
     */
    public int weaponIndex2;
    /**
     * Level per weapon, used from 1 up to 10: the skill cost reads index level - 1 and upgrades
     * stop at 10.
     */
    public int[] weaponLevels;
    public int chapter2;
    /**
     * Spent on fares, purchases and upgrades and earned from sales; clampMoney is called after
     * each sale.
     */
    int money;
    int experience;
    /**
     * Per weapon: row 2 holds the skill energy cost indexed by level - 1, row 3 the upgrade price
     * in tens indexed by the current level.
     */
    short[][][] weaponTable;
    /**
     * While paused, movement is allowed only when this is 0, or in the second-key path also when
     * it is 1 or 2 with no key pending.
     */
    private int attackTimer;
    /**
     * Copied from the player position each time a turn shifts it.
     */
    private int cameraOffsetX;
    private int actionTimer;
    private int cooldown;
    /**
     * hitboxRight - hitboxLeft is the shift applied to the player position when the facing
     * changes.
     */
    private int hitboxRight;
    private int hitboxLeft;
    /**
     * Column 1 of each row is the owned count of that item; purchases cap it at 99 and loading a
     * save overwrites it.
     */
    public int[][] itemCounts;
    /**
     * Enemy rows; column 6 of the bossIndex row is set to 2 when Fire dismisses bossActive2.
     */
    short[][] enemies;
    private int bossIndex;
    /**
     * When set, plain moves wait for attackTimer and attack keys go through queueSecondAction
     * instead of queueFirstAction.
     */
    public boolean paused;
    public boolean paused2;
    public boolean bossActive3;
    public boolean animating;
    public boolean actionQueued;
    /**
     * Allows one queued second action while paused; each use clears it and sets cooldown to 16.
     */
    public boolean eventPending;
    /**
     * Turned into flags[13] = 1 by the next down press in battle, then cleared.
     */
    public boolean nearEnemy;
    private boolean bossActive2;
    /**
     * Makes the next Fire press in battle leave the map through loadTalk instead of attacking.
     */
    private boolean exitRequested;
    /**
     * Treated as a prompt being open: most keys are ignored while it is set, confirm keys act on
     * the prompt and deactivate closes it.
     */
    public boolean active;
    /**
     * Selects which row of mapsize and areaRects handlePointer tests.
     */
    private int mapIndex;
    /**
     * Button id per touch rectangle, per map; handlePointer turns each id into a key code.
     */
    private int[][] mapsize;
    /**
     * Touch rectangles per map as {x, y, width, height}; both edges count as inside.
     */
    private int[][][] areaRects;
    /**
     * Current screen; the switch in update and the page routing after it are keyed on this value,
     * for example 13 for battle and 25 for the travel map.
     */
    public int chapter;
    public int mapEntered;
    /**
     * Screen passed to loadTalk when leaving a map: returnScreen, except that 5 becomes 6 once
     * stage is above 0.
     */
    public int nextScreen;
    public int returnScreen;
    public ActorState actorState;
    /**
     * Chapter restored when screen 777 is closed.
     */
    public int menuMode;
    /**
     * Record store handle, opened and closed inside the load branch of update.
     */
    private RecordStore rs;
    /**
     * Raw bytes restored from the save; its length fixes how many bytes are read.
     */
    private byte[] extraBytes;
    /**
     * When 0 the title cursor skips entry 1 and New Game starts at once; when 1 entry 1 is
     * reachable and New Game asks first. Also passed to resetGame.
     */
    private int loadMode;
    private byte mood;
    byte phase;
    /**
     * UI manager whose game field update reads back as owner; its inputMask carries the decoded
     * key to the active page.
     */
    public UiManager messageBox;
    public Menu menu;
    /**
     * Set to 1 whenever a new game starts from the title menu.
     */
    private int nextAction;
    Hud hud;

    // Handles the pending key for the current screen, then refreshes the screen state.
    // Key codes: 48-57 digits, 42 '*', 35 '#', negative values are soft keys and directions.
    public final void update() {
        // Held battle movement keys keep actionPending set, so their branches run again every tick
        // until something else clears it.
        if (actionPending || needsRedraw) {
            switch (chapter) {
                case 3:
                    if (paused2) {
                        handleKeyRelease();
                    }
                    if (menu.activeKey == 0 && (menu.lineIndex != 0 || menu.stepValues[0] != 9) || keyCode != -5) {
                        break;
                    }
                    actionPending = false;
                    if (menu.activeKey != 0) {
                        menu.activeKey = 0;
                        flags[0] = 0;
                        chapter = 2;
                        break;
                    }
                    menu.stepValues[0] = 0;
                    break;
                case 4:
                case 6:
                case 12:
                case 16:
                case 23:
                    // A non-zero flags[54] skips cursor movement and the chapter 23 keys, and
                    // sends the pass into the confirm block below whatever the key.
                    if (flags[54] == 0) {
                        // The cursor moves only on chapter 12, or on chapter 4 with no prompt
                        // open; right adds one, left subtracts one, and both wrap. With six menu
                        // items, index 5 plus right gives 6, which is over 5, so it wraps to 0.
                        if (chapter == 12 || chapter == 4 && !active) {
                            if (keyCode == 54 || keyCode == -4) {
                                flags[1]++;
                                // With loadMode 0 entry 1 is never selected: right goes 0, 1, then
                                // straight to 2, and left from 2 goes to 1, then straight to 0.
                                if (flags[1] == 1 && loadMode == 0 && chapter == 4) {
                                    flags[1] = 2;
                                }
                                // && binds before ||, so this reads as (over 38 on chapter 12) or
                                // (past the last item on any other chapter).
                                if (flags[1] > 38 && chapter == 12 || chapter != 12 && flags[1] > menuItems.length - 1) {
                                    flags[1] = 0;
                                }
                            } else if (keyCode == 52 || keyCode == -3) {
                                flags[1]--;
                                if (flags[1] == 1 && loadMode == 0 && chapter == 4) {
                                    flags[1] = 0;
                                }
                                if (flags[1] < 0) {
                                    if (chapter == 12) {
                                        flags[1] = 38;
                                    } else {
                                        flags[1] = menuItems.length - 1;
                                    }
                                }
                            }
                        }
                        // Both soft keys call enterMode(0); right soft also sets the volume to 0
                        // first.
                        if (chapter == 23) {
                            if (keyCode == -6) {
                                enterMode(0);
                            } else if (keyCode == -7) {
                                enterMode(0);
                                renderer.setVolume(0);
                            }
                        }
                    }
                    // The help screen pages forward on down or 8 and back on up or 2.
                    if (chapter == 6) {
                        if (keyCode == 56 || keyCode == -2) {
                            renderer.nextPage(messageBox.helpPage);
                        } else if (keyCode == 50 || keyCode == -1) {
                            renderer.previousPage();
                        }
                    }
                    // With a prompt open on the title menu and flags[45] at least 3, left soft,
                    // Fire or 5 confirm the new game: resetGame gets loadMode and stage 37 in
                    // chapter 2 follows, while right soft only closes the prompt. keyCode is
                    // zeroed so the confirm block just below does not act on the same press.
                    if (active && chapter == 4 && flags[45] >= 3) {
                        if (keyCode == -6 || flags[45] >= 3 && (keyCode == -5 || keyCode == 53)) {
                            if (loadMode == 1) {
                                resetGame(1);
                            } else {
                                resetGame(0);
                            }
                            nextAction = 1;
                            stage = 37;
                            chapter = 2;
                            deactivate();
                            keyCode = 0;
                        } else if (keyCode == -7) {
                            deactivate();
                            keyCode = 0;
                        }
                    }
                    // Confirm keys are left soft, Fire and 5; flags[54] triggers the same path
                    // without a key.
                    if (keyCode == -6 || keyCode == 53 || keyCode == -5 || flags[54] != 0) {
                        if (chapter == 4) {
                            // Entry 0 starts a new game: with loadMode 1 only a confirmation
                            // prompt opens and the reset happens through the branch above on a
                            // later confirm; with loadMode 0 the game resets to stage 37 in
                            // chapter 2 right away.
                            if (flags[1] == 0) {
                                if (!active) {
                                    if (loadMode == 1) {
                                        startScene("即将删除进度？", 0, 0);
                                    } else {
                                        if (loadMode == 1) {
                                            resetGame(1);
                                        } else {
                                            resetGame(0);
                                        }
                                        nextAction = 1;
                                        stage = 37;
                                        chapter = 2;
                                    }
                                }
                            } else if (flags[1] == 1) {
                                // Load the saved game from the record store
                                try {
                                    // The store is created if absent, and record 1 is read only
                                    // when any record exists; with an empty store nothing is read
                                    // and the current in-memory values stay.
                                    rs = RecordStore.openRecordStore("yx", true);
                                    if (rs.getNumRecords() != 0) {
                                        ByteArrayInputStream bios = new ByteArrayInputStream(rs.getRecord(1));
                                        DataInputStream dios = new DataInputStream(bios);
                                        // The leading int is read and discarded.
                                        dios.readInt();
                                        // Every field below is read in a fixed order, and the loop
                                        // counts come from the current lengths of itemCounts,
                                        // weaponLevels, extraBytes and actorState.entries, so
                                        // changing any of those lengths or this order changes the
                                        // record layout this reader expects.
                                        for (int i = 0; i < itemCounts.length; i++) {
                                            itemCounts[i][1] = dios.readInt();
                                        }
                                        attack = dios.readInt();
                                        for (int i = 0; i < weaponLevels.length; i++) {
                                            weaponLevels[i] = dios.readInt();
                                        }
                                        chapter2 = dios.readInt();
                                        money = dios.readInt();
                                        experience = dios.readInt();
                                        for (int i = 0; i < extraBytes.length; i++) {
                                            extraBytes[i] = dios.readByte();
                                        }
                                        actorState.started = dios.readBoolean();
                                        actorState.state = dios.readInt();
                                        actorState.values[31] = dios.readInt();
                                        actorState.position = dios.readInt();
                                        actorState.counter = dios.readInt();
                                        for (int i = 0; i < actorState.entries.length; i++) {
                                            actorState.entries[i][1] = dios.readShort();
                                        }
                                        actorState.total = dios.readInt();
                                        mood = dios.readByte();
                                        phase = dios.readByte();
                                        health = dios.readInt();
                                        energy = dios.readInt();
                                        weaponIndex2 = dios.readInt();
                                        hud.level = dios.readInt();
                                        hud.exp = dios.readInt();
                                        hud.hp = dios.readInt();
                                        hud.mp = dios.readInt();
                                        hud.atk = dios.readInt();
                                        hud.def = dios.readInt();
                                        loadProgress = dios.readInt();
                                        loadIndex = dios.readInt();
                                        loadCount = dios.readInt();
                                        // Weapon 1 restored together with chapter2 4 is replaced
                                        // by weapon 3.
                                        if (chapter2 == 4 && weaponIndex2 == 1) {
                                            weaponIndex2 = 3;
                                        }
                                        dios.close();
                                        bios.close();
                                    }
                                    rs.closeRecordStore();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                // Runs whether or not a record was found, then the level is set
                                // from attack and stage 31 in chapter 2 is entered.
                                applyLoadedData();
                                setLevel(attack);
                                stage = 31;
                                chapter = 2;
                            } else if (flags[1] == 2) {
                                // Entries 2 to 4 open the sound, help and about pages as chapters
                                // 5, 6 and 7; entry 5 exits.
                                chapter = 5;
                                messageBox.openMainPage("sound.uid");
                                // Chapter 5 adjusts the volume starting from the renderer's
                                // current value.
                                messageBox.savedVolume = renderer.getVolume();
                            } else if (flags[1] == 3) {
                                chapter = 6;
                                messageBox.openMainPage("help.uid");
                            } else if (flags[1] == 4) {
                                chapter = 7;
                                messageBox.openMainPage("about.uid");
                            } else if (flags[1] == 5) {
                                renderer.exitApp();
                            }
                        } else if (chapter == 16) {
                            // The intro advances on each confirm: flags[0] 1 becomes 2, 2 to 3
                            // swaps menuItems for two new lines, and 3 to 4 wraps to 0 and calls
                            // enterMode(1); with flags[0] at 0 a press changes nothing.
                            if (flags[0] >= 2) {
                                flags[0]++;
                                if (flags[0] == 3) {
                                    menuItems = null;
                                    menuItems = new String[] {"星辰工作室", "荣誉出品"};
                                }
                                if (flags[0] == 4) {
                                    flags[0] = 0;
                                    enterMode(1);
                                }
                            } else if (flags[0] == 1) {
                                flags[0] = 2;
                            }
                            actionPending = false;
                        } else if (chapter == 12) {
                            chapter = 2;
                            // The stage-select cursor becomes the stage, and menu.activeKey is
                            // chosen from stage + 1. Cursor 12 gives stage 12, so 13 and activeKey
                            // 4; stage 5 gives 1 only when activeKey was 0, otherwise it falls to
                            // the last branch and becomes 0; stage 18 gives 5 only when phase is
                            // non-zero.
                            stage = flags[1];
                            if (stage + 1 == 6 && menu.activeKey == 0) {
                                menu.activeKey = 1;
                            } else if (stage + 1 == 1) {
                                menu.activeKey = 2;
                            } else if (stage + 1 == 7) {
                                menu.activeKey = 3;
                            } else if (stage + 1 == 13) {
                                menu.activeKey = 4;
                            } else if (stage + 1 == 19 && phase != 0) {
                                menu.activeKey = 5;
                            } else {
                                menu.activeKey = 0;
                            }
                        }
                    }
                    // Cleared for all five chapters even when no key matched, so an unhandled
                    // press is dropped.
                    needsRedraw = false;
                    actionPending = false;
                    break;
                case 13:
                    if (paused2) {
                        handleKeyRelease();
                    }
                    // Battle keys are ignored while bossActive3, animating, paused2 or a prompt is
                    // set, or while the action state is 5.
                    if (!bossActive3 && !animating && playerState[3] != 5 && !paused2 && !active) {
                        if (keyCode == 52 || keyCode == -3) {
                            // Turning from facing 1 to 0 shifts the position by hitboxRight -
                            // hitboxLeft, moves cameraOffsetX with it, and drops state 10 back to
                            // 1. With hitboxLeft 10 and hitboxRight 30 the position grows by 20.
                            if (playerState[4] == 1) {
                                playerState[4] = 0;
                                playerState[1] += hitboxRight - hitboxLeft;
                                cameraOffsetX = playerState[1];
                                if (playerState[3] == 10) {
                                    playerState[3] = 1;
                                }
                            }
                            // States 6 and 9 move with step 7 and become 9; others move with step
                            // 5, but while paused only when attackTimer is 0.
                            if (playerState[3] != 6 && playerState[3] != 9) {
                                if (!paused) {
                                    movePlayerX(5);
                                } else if (attackTimer == 0) {
                                    movePlayerX(5);
                                }
                            } else {
                                playerState[3] = 9;
                                movePlayerX(7);
                            }
                        } else if (keyCode == 54 || keyCode == -4) {
                            if (playerState[4] == 0) {
                                playerState[4] = 1;
                                // Subtracts hitboxLeft - hitboxRight: with hitboxLeft 10 and
                                // hitboxRight 30 that is x - (-20), so the position also grows by
                                // 20.
                                playerState[1] -= hitboxLeft - hitboxRight;
                                cameraOffsetX = playerState[1];
                                if (playerState[3] == 10) {
                                    playerState[3] = 1;
                                }
                            }
                            if (playerState[3] != 6 && playerState[3] != 9) {
                                if (!paused) {
                                    movePlayerX(5);
                                } else if (attackTimer == 0) {
                                    movePlayerX(5);
                                }
                            } else {
                                playerState[3] = 9;
                                movePlayerX(7);
                            }
                        } else if (keyCode == 50 || keyCode == -1) {
                            // Up queues action 0. Unpaused it goes straight to queueFirstAction;
                            // paused, it needs no queued action and eventPending set, and then
                            // uses up the event and restarts cooldown at 16. In states 6 and 9 up
                            // instead returns to state 0 when isPathClear allows it.
                            if (playerState[3] != 6 && playerState[3] != 9) {
                                if (!paused) {
                                    savedKeyCode = keyCode;
                                    queueFirstAction(0);
                                } else if (!actionQueued && eventPending) {
                                    savedKeyCode = keyCode;
                                    queueSecondAction(0);
                                    eventPending = false;
                                    cooldown = 16;
                                    flags[2] = 0;
                                }
                            } else if (isPathClear()) {
                                playerState[3] = 0;
                                actionPending = false;
                            }
                        } else if (keyCode == 53 || keyCode == -5) {
                            // Fire is checked in priority order: leaving the map, dismissing
                            // bossActive2, then a weapon attack.
                            if (exitRequested) {
                                actionPending = false;
                                exitRequested = false;
                                // With mapEntered 1 the stage is completed, and activated again
                                // unless paused2; the screen change through loadTalk also waits
                                // for paused2 to be clear.
                                if (mapEntered == 1) {
                                    actorState.completeStage();
                                    if (!paused2) {
                                        actorState.activateStage();
                                    }
                                }
                                if (!paused2) {
                                    nextScreen = returnScreen;
                                    if (returnScreen == 5 && stage > 0) {
                                        nextScreen = 6;
                                    }
                                    loadTalk(0);
                                }
                            } else if (bossActive2) {
                                // The press is consumed even while paused, but the boss flag and
                                // enemies[bossIndex][6] change only when not paused.
                                actionPending = false;
                                if (!paused) {
                                    bossActive2 = false;
                                    enemies[bossIndex][6] = 2;
                                }
                            } else if (mapEntered == 0 && (playerState[3] != 6 && playerState[3] != 9
                                    || (playerState[3] == 6 || playerState[3] == 9) && isPathClear())
                                    && playerState[3] != 4 && (playerState[3] < 13 || playerState[3] > 23)) {
                                // A plain attack needs mapEntered 0, an action state that is not 4
                                // and not already 13 to 23, and isPathClear when in state 6 or 9.
                                // Weapons 0 to 3 start at states 13, 16, 19 and 21; flags[6] is
                                // reset for all but weapon 2.
                                if (weaponIndex2 == 0) {
                                    playerState[3] = 13;
                                    flags[6] = 0;
                                } else if (weaponIndex2 == 1) {
                                    playerState[3] = 16;
                                    flags[6] = 0;
                                } else if (weaponIndex2 == 2) {
                                    playerState[3] = 19;
                                } else if (weaponIndex2 == 3) {
                                    playerState[3] = 21;
                                    flags[6] = 0;
                                }
                            }
                        } else if (boostFlag == 0 && (keyCode == 56 || keyCode == -2)) {
                            // Down enters state 6 when not paused and not attacking, and clears
                            // the key; a pending nearEnemy becomes flags[13] = 1 even while
                            // paused.
                            if (playerState[3] < 13 || playerState[3] > 23) {
                                if (!paused && playerState[3] != 6) {
                                    playerState[3] = 6;
                                    actionPending = false;
                                }
                                if (nearEnemy) {
                                    flags[13] = 1;
                                    nearEnemy = false;
                                }
                            }
                        } else if (keyCode == 49) {
                            // Key 1 faces 0 and queues action 1, key 3 below faces 1 and queues
                            // action 2, with the same position shift as a turn when the facing
                            // changes. While paused they go through queueSecondAction under the
                            // same eventPending rule as up, without the shift.
                            if (!paused) {
                                if (playerState[3] != 6 && playerState[3] != 9
                                        || (playerState[3] == 6 || playerState[3] == 9) && isPathClear()) {
                                    if (playerState[4] == 1) {
                                        playerState[1] += hitboxRight - hitboxLeft;
                                        cameraOffsetX = playerState[1];
                                    }
                                    playerState[4] = 0;
                                    queueFirstAction(1);
                                    savedKeyCode = keyCode;
                                }
                            } else if (!actionQueued && eventPending) {
                                playerState[4] = 0;
                                queueSecondAction(1);
                                savedKeyCode = keyCode;
                                eventPending = false;
                                cooldown = 16;
                                flags[2] = 0;
                            }
                        } else if (keyCode == 51) {
                            if (!paused) {
                                if (playerState[3] != 6 && playerState[3] != 9
                                        || (playerState[3] == 6 || playerState[3] == 9) && isPathClear()) {
                                    if (playerState[4] == 0) {
                                        playerState[1] -= hitboxLeft - hitboxRight;
                                        cameraOffsetX = playerState[1];
                                    }
                                    playerState[4] = 1;
                                    queueFirstAction(2);
                                    savedKeyCode = keyCode;
                                }
                            } else if (!actionQueued && eventPending) {
                                playerState[4] = 1;
                                queueSecondAction(2);
                                savedKeyCode = keyCode;
                                eventPending = false;
                                cooldown = 16;
                                flags[2] = 0;
                            }
                        } else if (boostFlag == 0 && keyCode == 55) {
                            // Key 7 spends energy on the weapon skill and jumps to the last state
                            // of that weapon's attack range: 15, 18, 20 or 23. The cost is
                            // weaponTable[weapon][2][level - 1], so weapon 0 at level 3 costs
                            // weaponTable[0][2][2]; too little energy shows a two-line message,
                            // and nothing happens while that weapon's attack already runs.
                            actionPending = false;
                            if (mapEntered == 0 && (playerState[3] != 6 && playerState[3] != 9
                                    || (playerState[3] == 6 || playerState[3] == 9) && isPathClear())) {
                                if (weaponIndex2 == 0) {
                                    if (playerState[3] != 13 && playerState[3] != 14 && playerState[3] != 15) {
                                        if (energy >= weaponTable[weaponIndex2][2][weaponLevels[weaponIndex2] - 1]) {
                                            playerState[3] = 15;
                                            energy -= weaponTable[weaponIndex2][2][weaponLevels[weaponIndex2] - 1];
                                        } else {
                                            messageBox.showTwoLineMessage("剑气不足", "按#图标使用补气药");
                                        }
                                    }
                                } else if (weaponIndex2 == 1) {
                                    if (playerState[3] != 16 && playerState[3] != 17 && playerState[3] != 18) {
                                        if (energy >= weaponTable[weaponIndex2][2][weaponLevels[weaponIndex2] - 1]) {
                                            playerState[3] = 18;
                                            energy -= weaponTable[weaponIndex2][2][weaponLevels[weaponIndex2] - 1];
                                        } else {
                                            messageBox.showTwoLineMessage("剑气不足", "按#图标使用补气药");
                                        }
                                    }
                                } else if (weaponIndex2 == 2) {
                                    if (playerState[3] != 19 && playerState[3] != 20) {
                                        if (energy >= weaponTable[weaponIndex2][2][weaponLevels[weaponIndex2] - 1]) {
                                            playerState[3] = 20;
                                            energy -= weaponTable[weaponIndex2][2][weaponLevels[weaponIndex2] - 1];
                                        } else {
                                            messageBox.showTwoLineMessage("剑气不足", "按#图标使用补气药");
                                        }
                                    }
                                } else if (weaponIndex2 == 3 && playerState[3] != 21 && playerState[3] != 22
                                        && playerState[3] != 23) {
                                    if (energy >= weaponTable[weaponIndex2][2][weaponLevels[weaponIndex2] - 1]) {
                                        playerState[3] = 23;
                                        energy -= weaponTable[weaponIndex2][2][weaponLevels[weaponIndex2] - 1];
                                    } else {
                                        messageBox.showTwoLineMessage("剑气不足", "按#图标使用补气药");
                                    }
                                }
                            }
                        } else if (boostFlag == 0 && keyCode == 57) {
                            // Keys 9, 0, # and * need boostFlag 0: 9 calls nextFrame, 0 opens the
                            // task page, # and * call animateBars with 1 and 0.
                            nextFrame();
                            actionPending = false;
                        } else if (boostFlag == 0 && keyCode == 48) {
                            messageBox.openMainPage("renwu.uid");
                            chapter = 33;
                            messageBox.buildTaskLines();
                            // The key is zeroed so nothing that runs after this in the same pass,
                            // including the page section below for the new chapter 33, sees the 0
                            // press.
                            keyCode = 0;
                            messageBox.confirmFlag = 1;
                            actionPending = false;
                        } else if (boostFlag == 0 && keyCode == 35) {
                            animateBars(1);
                            actionPending = false;
                        } else if (boostFlag == 0 && keyCode == 42) {
                            animateBars(0);
                            actionPending = false;
                        }
                    }
                    break;
                case 25:
                    // Directions move to nodes 1 to 4 on the travel map, but only while no prompt
                    // is open.
                    if (keyCode == 50 || keyCode == -1) {
                        if (!active) {
                            moveToNode(1);
                            stopShake();
                        }
                    } else if (keyCode == 52 || keyCode == -3) {
                        if (!active) {
                            moveToNode(2);
                            stopShake();
                        }
                    } else if (keyCode == 54 || keyCode == -4) {
                        if (!active) {
                            moveToNode(3);
                            stopShake();
                        }
                    } else if (keyCode == 56 || keyCode == -2) {
                        if (!active) {
                            moveToNode(4);
                            stopShake();
                        }
                    } else if (!active) {
                        // Confirm with no prompt open asks either for the fare (currentId - 1) *
                        // 10, so id 5 costs 40, or, for id 32, whether to return. Chapter is read
                        // again after hud.showPrompt(0), so no question starts if that call left
                        // chapter at 29.
                        if (keyCode == 53 || keyCode == -5 || keyCode == -6) {
                            keyCode = 0;
                            if (currentId != 32) {
                                stopShake();
                                hud.showPrompt(0);
                            }
                            if (chapter != 29) {
                                if (currentId != 32 && !active) {
                                    stopShake();
                                    startScene("路费" + (currentId - 1) * 10 + "铜币", 0, 0);
                                } else if (currentId == 32 && !active) {
                                    stopShake();
                                    startScene("是否回村", 0, 0);
                                }
                            }
                        } else if (keyCode == -7) {
                            // Right soft leaves the map to stage 31 in chapter 2 and drops
                            // actorState.bonusTable.
                            stage = 31;
                            flags[0] = 0;
                            chapter = 2;
                            actorState.bonusTable = null;
                        }
                    }
                    // Confirming the open prompt checks the fare before startChapter, and id 32 is
                    // free. With currentId 5 and money 30, 30 < 40, so prompt 3 shows and nothing
                    // is paid; with money 50 startChapter runs and 10 remains. The prompt closes
                    // in both cases.
                    if (flags[45] >= 3 && active && (keyCode == -6 || keyCode == 53 || keyCode == -5)) {
                        keyCode = 0;
                        if (currentId != 32 && money < (currentId - 1) * 10) {
                            stopShake();
                            hud.showPrompt(3);
                            messageBox.inputMask = 0;
                        } else {
                            startChapter();
                            if (currentId != 32) {
                                money -= (currentId - 1) * 10;
                            }
                        }
                        deactivate();
                    }
                    if (flags[45] >= 3 && active) {
                        if (keyCode == -7) {
                            keyCode = 0;
                            deactivate();
                        }
                    }
                    actionPending = false;
                    break;
                case 36:
                    needsRedraw = false;
                    actionPending = false;
                    break;
                case 777:
                    // Screen 777 returns to the chapter saved in menuMode on right soft or 5.
                    if (keyCode != -7 && keyCode != 53) {
                        break;
                    }
                    chapter = menuMode;
                    actionPending = false;
                    break;
                default:
                    break;
            }
            UiManager ui = this.messageBox;
            GameState owner = ui.game;
            // && binds before ||, so this section runs when a main page exists outside battle, or
            // always in chapters 26, 28 and 29; battle takes the else branch at the end. Keys
            // become inputMask bits: up 1, down 2, left 4, right 8, Fire, 5 and left soft 16,
            // right soft 64.
            if (null != ui.mainPage && owner.chapter != 13 || owner.chapter == 29 || owner.chapter == 26
                    || owner.chapter == 28) {
                ui.inputMask = 0;
                if (owner.keyCode == -1 || owner.keyCode == 50) {
                    // In chapter 29 with a prompt open, directions and Fire give no bit while the
                    // soft keys still do; chapter 28 stops shaking on any direction.
                    if (owner.chapter != 29 || !owner.active) {
                        ui.inputMask = 1;
                        if (owner.chapter == 28) {
                            owner.stopShake();
                        }
                    }
                } else if (owner.keyCode == -2 || owner.keyCode == 56) {
                    if (owner.chapter != 29 || !owner.active) {
                        ui.inputMask = 2;
                        if (owner.chapter == 28) {
                            owner.stopShake();
                        }
                    }
                } else if (owner.keyCode == -3 || owner.keyCode == 52) {
                    if (owner.chapter != 29 || !owner.active) {
                        ui.inputMask = 4;
                        if (owner.chapter == 28) {
                            owner.stopShake();
                        }
                    }
                } else if (owner.keyCode == -4 || owner.keyCode == 54) {
                    if (owner.chapter != 29 || !owner.active) {
                        ui.inputMask = 8;
                        if (owner.chapter == 28) {
                            owner.stopShake();
                        }
                    }
                } else if (owner.keyCode == -5 || owner.keyCode == 53) {
                    if (owner.chapter != 29 || !owner.active) {
                        ui.inputMask = 16;
                    }
                } else if (owner.keyCode == -6) {
                    ui.inputMask = 16;
                } else if (owner.keyCode == -7) {
                    ui.inputMask = 64;
                }
                // weapon upgrade screen
                if (owner.chapter == 27) {
                    // 9 advances the frame and 0 shows prompt 1, both only with no prompt open;
                    // right soft closes an open prompt.
                    if (owner.keyCode == 57 && !owner.active) {
                        owner.nextFrame();
                        owner.stopShake();
                    } else if (owner.keyCode == 48 && !owner.active) {
                        owner.hud.showPrompt(1);
                        owner.stopShake();
                    } else if (ui.inputMask == 64) {
                        if (owner.active) {
                            owner.deactivate();
                            ui.inputMask = 0;
                        }
                    } else if (ui.inputMask == 16 && owner.weaponLevels[owner.weaponIndex2] < 10) {
                        if (owner.money < owner.weaponTable[owner.weaponIndex2][3][owner.weaponLevels[owner.weaponIndex2]] * 10) {
                            owner.hud.showPrompt(3);
                            ui.inputMask = 0;
                        } else if (owner.weaponLevels[owner.weaponIndex2] >= 10) {
                            ui.showTip("已升到最高级", 1);
                        } else if (!owner.active) {
                            owner.startScene("是否升级", 0, 0);
                        } else {
                            owner.deactivate();
                            owner.money -= owner.weaponTable[owner.weaponIndex2][3][owner.weaponLevels[owner.weaponIndex2]] * 10;
                            owner.weaponLevels[owner.weaponIndex2]++;
                        }
                    }
                }
                // buying and selling items
                if (owner.chapter == 34 && owner.active && !owner.animating) {
                    // While the buy prompt is open, up and down wrap quantity within 1 and 99
                    // minus the owned count: owning 97 gives 1 to 2, so up from 2 returns to 1 and
                    // down from 1 goes to 2.
                    if (ui.inputMask == 1) {
                        owner.quantity++;
                        if (owner.quantity > 99 - owner.itemCounts[ui.selectedItemId][1]) {
                            owner.quantity = 1;
                        }
                    } else if (ui.inputMask == 2) {
                        owner.quantity--;
                        if (owner.quantity < 1) {
                            owner.quantity = 99 - owner.itemCounts[ui.selectedItemId][1];
                        }
                    } else if (ui.inputMask == 64) {
                        owner.deactivate();
                        ui.inputMask = 0;
                    } else if (ui.inputMask == 16) {
                        // Confirm closes the prompt before checking money; the cost is quantity
                        // times prices[0][buyIndex]. Item 2 is credited to row 30 instead of its
                        // own row.
                        ui.inputMask = 0;
                        owner.deactivate();
                        if (owner.money < owner.quantity * ui.prices[0][ui.buyIndex]) {
                            owner.hud.showPrompt(3);
                            ui.inputMask = 0;
                        } else {
                            if (ui.selectedItemId != 2) {
                                owner.itemCounts[ui.selectedItemId][1] += owner.quantity;
                            } else {
                                owner.itemCounts[30][1] += owner.quantity;
                            }
                            owner.money -= owner.quantity * ui.prices[0][ui.buyIndex];
                        }
                    }
                } else if (owner.chapter == 35) {
                    // The sell list moves only with no prompt open; Fire opens a quantity prompt
                    // starting at 1 when the item has a sell price above 0 and ui.itemTotal is
                    // positive.
                    if (!owner.active) {
                        ui.moveSelection(4);
                    }
                    if (ui.inputMask == 16 && !owner.active) {
                        if (ui.prices[1][ui.selectedItemId] > 0) {
                            if (ui.itemTotal > 0) {
                                owner.startScene("数量", 100, 0);
                                owner.quantity = 1;
                            }
                        } else {
                            ui.showTip("此道具不能卖", 1);
                        }
                        ui.inputMask = 0;
                    }
                    if (owner.active) {
                        // Inside the prompt quantity wraps within 1 and the owned count, so an
                        // item owned 4 times cycles 1 to 4.
                        if (ui.inputMask == 1) {
                            owner.quantity++;
                            if (owner.quantity > owner.itemCounts[ui.selectedItemId][1]) {
                                owner.quantity = 1;
                            }
                        } else if (ui.inputMask == 2) {
                            owner.quantity--;
                            if (owner.quantity < 1) {
                                owner.quantity = owner.itemCounts[ui.selectedItemId][1];
                            }
                        } else if (ui.inputMask == 64) {
                            owner.deactivate();
                            ui.inputMask = 0;
                        } else if (ui.inputMask == 16) {
                            ui.inputMask = 0;
                            owner.deactivate();
                            owner.itemCounts[ui.selectedItemId][1] -= owner.quantity;
                            // Multiplying before dividing keeps per-unit fractions: 3 units at
                            // price 15 give 45 / 10 = 4, not 3 * 1 = 3.
                            owner.money += owner.quantity * ui.prices[1][ui.selectedItemId] / 10;
                            owner.clampMoney();
                            // When the sold item ran out and the cursor is on the last visible
                            // entry, the cursor steps back one and scrollOffset becomes cursor -
                            // 5, not below 0, before the list is rebuilt.
                            if (owner.itemCounts[ui.selectedItemId][1] <= 0
                                    && owner.flags[1] == ui.visibleItems.size() - 1) {
                                if (owner.flags[1] > 0) {
                                    owner.flags[1]--;
                                }
                                ui.scrollOffset = owner.flags[1] - 5;
                                if (ui.scrollOffset < 0) {
                                    ui.scrollOffset = 0;
                                }
                            }
                            ui.buildItemList();
                        }
                    }
                }
                // volume setting
                if (owner.chapter == 5) {
                    if (ui.inputMask == 4) {
                        // Left and right change the volume in steps of 20, clamped to 0 and 100:
                        // 90 plus 20 becomes 100.
                        ui.savedVolume -= 20;
                        if (ui.savedVolume < 0) {
                            ui.savedVolume = 0;
                        }
                        owner.renderer.setVolume(ui.savedVolume);
                    } else if (ui.inputMask == 8) {
                        ui.savedVolume += 20;
                        if (ui.savedVolume > 100) {
                            ui.savedVolume = 100;
                        }
                        owner.renderer.setVolume(ui.savedVolume);
                    }
                }
                if (owner.chapter == 30) {
                    if (owner.keyCode == 42) {
                        owner.animateBars(0);
                    } else if (owner.keyCode == 35) {
                        owner.animateBars(1);
                    }
                } else if (owner.chapter == 31) {
                    // Chapter 31 moves its list, and * or # call animateBars(0) or (1); when
                    // itemCounts row 0 or 1 is then empty, a non-zero cursor steps back with
                    // scrollOffset cursor - 6, not below 0, and the list is rebuilt.
                    ui.moveSelection(5);
                    if (owner.keyCode == 42) {
                        owner.animateBars(0);
                        if (owner.itemCounts[0][1] <= 0) {
                            if (owner.flags[1] > 0) {
                                owner.flags[1]--;
                                ui.scrollOffset = owner.flags[1] - 6;
                                if (ui.scrollOffset < 0) {
                                    ui.scrollOffset = 0;
                                }
                            }
                            ui.buildItemList();
                        }
                    } else if (owner.keyCode == 35) {
                        owner.animateBars(1);
                        if (owner.itemCounts[1][1] <= 0) {
                            if (owner.flags[1] > 0) {
                                owner.flags[1]--;
                                ui.scrollOffset = owner.flags[1] - 6;
                                if (ui.scrollOffset < 0) {
                                    ui.scrollOffset = 0;
                                }
                            }
                            ui.buildItemList();
                        }
                    }
                } else if (owner.chapter == 32) {
                    if (owner.keyCode == 57) {
                        owner.nextFrame();
                    }
                } else if (owner.chapter == 33 && ui.inputMask == 16) {
                    // On the task page Fire is turned into the right-soft bit 64.
                    ui.inputMask = 64;
                }
                if (owner.chapter == 29) {
                    if (owner.hud.promptType == 1 && owner.hud.promptPage == 0 && owner.keyCode == 57) {
                        owner.nextFrame();
                    }
                    // Fire becomes bit 32 unless the prompt is on page 0 with promptType 2 or 3,
                    // which keep 16. So promptPage 1 gives 32 for any type, page 0 with type 4
                    // gives 32, and page 0 with type 2 keeps 16.
                    if (ui.inputMask == 16 && (owner.hud.promptPage != 0 || owner.hud.promptPage == 0
                            && (owner.hud.promptType < 2 && owner.hud.promptType > 0 || owner.hud.promptType > 3
                                    || owner.hud.promptType == 0))) {
                        ui.inputMask = 32;
                    }
                }
                // The bit reaches a page only with no prompt open, except in chapters 14 and 29.
                // Bag, shop and quiz have their own pages; any other chapter gets here only when
                // mainPage is non-null, so the last call always has a page.
                if (!owner.active || owner.chapter == 14 || owner.chapter == 29) {
                    if (owner.chapter == 26) {
                        ui.bagPage.handleInput(ui.inputMask);
                    } else if (owner.chapter == 28) {
                        ui.shopPage.handleInput(ui.inputMask);
                    } else if (owner.chapter == 29) {
                        if (null != ui.quizPage) {
                            ui.quizPage.handleInput(ui.inputMask);
                        }
                    } else {
                        ui.mainPage.handleInput(ui.inputMask);
                    }
                }
                // Pages consume the press in one pass; unlike battle movement it does not repeat.
                owner.actionPending = false;
            } else if (owner.chapter == 13) {
                // In battle the soft keys swap meaning with the prompt state: with a prompt open
                // left soft gives 32 and right soft 64, with none right soft gives 32 and left
                // soft 64. Fire or 5 gives 32 only with a prompt open and flags[45] at least 3.
                // battlePage gets the bit every pass, even 0.
                ui.inputMask = 0;
                if (owner.active && owner.flags[45] >= 3 && (owner.keyCode == 53 || owner.keyCode == -5)) {
                    ui.inputMask = 32;
                    owner.actionPending = false;
                }
                if (owner.keyCode == -6 && owner.active) {
                    ui.inputMask = 32;
                    owner.actionPending = false;
                } else if (owner.keyCode == -7 && !owner.active) {
                    ui.inputMask = 32;
                    owner.actionPending = false;
                } else if (owner.keyCode == -7 && owner.active) {
                    ui.inputMask = 64;
                    owner.actionPending = false;
                } else if (owner.keyCode == -6 && !owner.active) {
                    ui.inputMask = 64;
                    owner.actionPending = false;
                }
                ui.battlePage.handleInput(ui.inputMask);
            }
            // Runs after any dispatch, so a forced redraw is served once.
            needsRedraw = false;
        }
        // a second key pressed while the first one was still held
        if (enemyFacingLeft && chapter == 13) {
            // The direction held in lastKeyCode keeps moving while another touch is pending: a
            // held right faces 1 unless the new key is also right, a held left faces 0 unless the
            // new key is also left. While paused, attackTimer 1 or 2 with no key pending moves by
            // 5 - actionTimer, so actionTimer 2 gives a step of 3.
            if (chapter == 13 && (playerState[3] < 13 || playerState[3] > 23) && !bossActive3 && !animating
                    && playerState[3] != 5 && !paused2) {
                if (lastKeyCode != 52 && lastKeyCode != -3 || keyCode == 52 || keyCode == -3) {
                    if ((lastKeyCode == 54 || lastKeyCode == -4) && keyCode != 54 && keyCode != -4) {
                        if (playerState[4] == 0) {
                            playerState[4] = 1;
                        }
                        if (playerState[3] != 6 && playerState[3] != 9) {
                            if (!paused) {
                                movePlayerX(5);
                                // State 10 returns to 1 only when the new key points opposite to
                                // the held direction.
                                if (playerState[3] == 10 && (keyCode == 52 || keyCode == -3)) {
                                    playerState[3] = 1;
                                }
                            } else if (attackTimer == 0 || (attackTimer == 1 || attackTimer == 2) && !actionPending) {
                                if (attackTimer == 0) {
                                    movePlayerX(5);
                                } else {
                                    movePlayerX(5 - actionTimer);
                                }
                            }
                        } else {
                            movePlayerX(7);
                        }
                    }
                } else {
                    if (playerState[4] == 1) {
                        playerState[4] = 0;
                    }
                    if (playerState[3] != 6 && playerState[3] != 9) {
                        if (!paused) {
                            movePlayerX(5);
                            if (playerState[3] == 10 && (keyCode == 54 || keyCode == -4)) {
                                playerState[3] = 1;
                            }
                        } else if (attackTimer == 0 || (attackTimer == 1 || attackTimer == 2) && !actionPending) {
                            if (attackTimer == 0) {
                                movePlayerX(5);
                            } else {
                                movePlayerX(5 - actionTimer);
                            }
                        }
                    } else {
                        movePlayerX(7);
                    }
                }
            }
        }
        // Game logic advances after input, so this tick already sees the key's effect; the UI
        // parts for the current chapter refresh afterwards.
        updateState();
        if (chapter == 13) {
            this.messageBox.updateBattle();
        }
        this.messageBox.updateTips();
        this.messageBox.updateEffects();
        if (chapter == 26) {
            this.messageBox.bagPage.refresh();
        }
        if (chapter == 28) {
            this.messageBox.shopPage.refresh();
        }
        if (chapter == 29) {
            this.messageBox.updateQuiz();
            this.messageBox.updateQuizText();
        }
        // The main page refreshes outside the quiz only; the sound page writes savedVolume into
        // progress0, and chapter 31 fills rows 0 to 6, shows money in label36 and fills the footer
        // with 44.
        if (null != this.messageBox.mainPage && chapter != 29) {
            this.messageBox.updateTitle();
            this.messageBox.updateIcons();
            this.messageBox.updateItems();
            if (this.messageBox.game.chapter == 5 && null != this.messageBox.mainPage) {
                this.messageBox.mainPage.findById("progress0").setText(Integer.toString(this.messageBox.savedVolume));
            }
            this.messageBox.updateLabels();
            if (this.messageBox.game.chapter == 31) {
                this.messageBox.fillRows(this.messageBox.mainPage, 0, 6);
                this.messageBox.mainPage.findById("label36").setText(Integer.toString(this.messageBox.game.money));
                this.messageBox.fillFooter(this.messageBox.mainPage, 44);
            }
            this.messageBox.updateWeapons();
            this.messageBox.updateTasks();
            this.messageBox.updateHelp();
            this.messageBox.updateCursor();
            this.messageBox.mainPage.refresh();
        }
    }

    // Maps a touch point to the key code of the on-screen button under it.
    public final void handlePointer(final int x, int y) {
        // Every rectangle is tested with no early exit, so when several overlap the last hit
        // decides keyCode, and the loop bound comes from mapsize, so areaRects[mapIndex] needs at
        // least as many rows. Ids map as: 0 and 6 to left soft, 7 and 8 to right soft, 1 to 55, 2
        // to 57, 3 and 9 to 48, 4 and 19 to 42, 5 to 35.
        for (int i = 0; i < mapsize[mapIndex].length; i++) {
            if (x >= areaRects[mapIndex][i][0] && x <= areaRects[mapIndex][i][0] + areaRects[mapIndex][i][2]
                    && y >= areaRects[mapIndex][i][1] && y <= areaRects[mapIndex][i][1] + areaRects[mapIndex][i][3]) {
                if (mapsize[mapIndex][i] == 0) {
                    pointerKey = -6;
                } else if (mapsize[mapIndex][i] == 1) {
                    pointerKey = 55;
                } else if (mapsize[mapIndex][i] == 2) {
                    pointerKey = 57;
                } else if (mapsize[mapIndex][i] == 3) {
                    pointerKey = 48;
                } else if (mapsize[mapIndex][i] == 4) {
                    pointerKey = 42;
                } else if (mapsize[mapIndex][i] == 5) {
                    pointerKey = 35;
                } else if (mapsize[mapIndex][i] == 6) {
                    pointerKey = -6;
                } else if (mapsize[mapIndex][i] == 7) {
                    pointerKey = -7;
                } else if (mapsize[mapIndex][i] == 8) {
                    pointerKey = -7;
                } else if (mapsize[mapIndex][i] > 9 && mapsize[mapIndex][i] <= 18) {
                    // Ids 10 to 18 become 49 + id - 10: id 10 gives 49, id 14 gives 53, id 18
                    // gives 57.
                    pointerKey = 49 + mapsize[mapIndex][i] - 10;
                } else if (mapsize[mapIndex][i] == 9) {
                    pointerKey = 48;
                } else if (mapsize[mapIndex][i] == 19) {
                    pointerKey = 42;
                }
                // In battle, a different touch arriving while a key is still pending keeps the
                // older key in lastKeyCode and starts the held-key movement in update; any other
                // chapter clears that state.
                if (chapter == 13 && !enemyFacingLeft && actionPending && pointerKey != keyCode) {
                    lastKeyCode = keyCode;
                    enemyFacingLeft = true;
                }
                if (chapter != 13) {
                    lastKeyCode = 0;
                    enemyFacingLeft = false;
                }
                // An id with no branch, such as 20, leaves pointerKey at its previous value, which
                // is still delivered as a press.
                keyCode = pointerKey;
                actionPending = true;
                needsRedraw = true;
            }
        }
    }
}
