/*
 * Runs one frame of a 2D side-scrolling game and holds nearly all of its per-level state in plain
 * fields and int or short tables. updateState switches on state, and the other states mostly
 * advance counters and call refresh. State 2 loads a stage over several frames: on step 1 it
 * parses a binary map resource into tileGrid, mechanisms, sceneObjects, monsters, items and
 * heavyObjects, then places the player and camera, picks music and starts dialogs. States 3 and 13
 * run gameplay: timers, item pickup, death, jumping, the update chain, level-up, quests and, in
 * state 13, camera follow. The counters array is handed to the canvas at the end of every frame.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

//----------------------------------------------------------------------------
//  General game class 
public final class GameCore {
    /**
     * Pixel size of one map tile; map coordinates in pixels are divided by it to get column and
     * row indexes.
     */
    int tileSize = 16;
    public String title;
    public int stage;
    public Image splashImage;
    public Image splashImage2;
    public Image overlayImage;

    Image hudImage;
    private Image panelImage;
    private Image iconImage;
    private Image cursorImage;
    private Image arrowImage;

    private Image[][] imageGroups = new Image[3][];

    Image[] smallMapImages;
    private Image[] effectImages;
    public Image[] spriteImages;
    public GameCanvas canvas;
    private InputStream mapStream;
    private byte dropTable[][] = {{-27, -45, -62, -63, -63},
            {0, 1, 0, 1, 0, 1, 2, 3, 4}
    };

    /**
     * General frame counters indexed by slot. Slot 0 steps through multi-frame states such as
     * loading, slot 2 drives the jump arc, slot 12 the death delay and slot 13 item pickup. A
     * stage load clears every slot except 0.
     */
    public int counters[] = new int[70];
    /**
     * Slots 0 to 3 count the fade frames when returning home. Slot 4 picks which of them is
     * incremented and is also the slot passed to tick.
     */
    private int fadeCounters[] = new int[5];

    /**
     * Frame sequences for the intro state. Row 0 plays once, then row 1 loops.
     */
    public short[][] introFrames = {{0, 0, 1, 1, 0, 0, 2, 2, 0, 0, 1, 1, 0, 0, 2, 2, 3, 4, 4, 4},
            {5, 5, 6, 6, 5, 5, 4, 4}};
    private int chestCount;
    /**
     * One row per chest object, in the order the chests were read from the map. Column 0 starts at
     * -1. The array stays null when the map has no chests.
     */
    private int[][] chestStates;
    private int markX, markY, markIndex;
    private short[][] smallMapNodes;
    int smallMapStage;
    private short[][] smallMapPaths;

    /**
     * Indexed by monster type plus 2, then by animation frame. A frame array of length 1 is
     * treated as a frame with no attack.
     */
    private short[][][] animFrames;
    private int smallMapX, smallMapY;
    public int pressedKey = 0;
    public int releasedKey = 0;
    private int noKey = 0;
    public boolean showImmediately = false;
    public boolean keyHeld = false;
    public boolean releaseHeld = false;
    int specialMode;
    /**
     * Player record of 11 ints. As used here, [1] is x and [2] is y in map pixels, [3] is the
     * current action, [4] is facing with 1 meaning right, [7] is the frame within the action, and
     * [5] and [6] also feed camera and prompt checks.
     */
    public int player[];
    int hp = 100;
    int sp = 80;
    public int maxHp = 100;
    public int maxSp = 80;
    public int attack = 20;
    private int[] oldStats = new int[4];
    String levelUpLines[];
    public int level = 1;
    public int element = 0;
    private int storyStep = 1;
    public int selection;
    /**
     * Experience toward the next level. The amount needed is baseExp + (level - 1) * 400, and it
     * is subtracted when a level is gained.
     */
    int exp;
    int baseExp = 500;
    private int dashMode;
    private int playerStartX;
    private int bodyLeft;
    private int bodyRight;
    private int flySpeed;
    private int jumpPower = 20;
    public int[][] heavyObjects;
    private int stageOriginX, stageOriginY;
    private int playerWidth;
    private int[] stageCounters;
    /**
     * Starting hit points per monster type. Slot 18 is also used for chests, and slot 17 for every
     * monster on map 6.
     */
    private int[] monsterHp;
    private int[] monsterRangeX;
    private int[] monsterRangeY;
    /**
     * One row of 33 ints per monster. Slot 0 is the map type and slot 30 the type whose stats were
     * applied. Slots 1 and 2 hold position, 11 the starting x, 12 a mode, 13 hit points, and 20
     * and 21 attack ranges.
     */
    int[][] monsters;
    private int[][] monsterSnapshot;
    /**
     * cameraX and cameraY are the top-left of a 240 by 320 view in map pixels. maxCameraY is the
     * lowest allowed cameraY.
     */
    private int cameraX, cameraY, cloudX, maxCameraY, cameraOffset;
    int mapWidth;
    private int mapRows, mapColumns, scrollMargin, cameraTargetX, scrollShift;

    /**
     * Pickup rows of 8 ints, or null when the map row was filtered out or the item was collected.
     * The array has 15 spare rows after the map's items for items added at run time.
     */
    private int[][] items;
    /**
     * Indexed by item id. Column 1 is the count held, capped at 99 on pickup.
     */
    public int[][] inventory;
    int menuCursor;
    int menuScroll;
    /**
     * Three-slot ring of pickup messages written at messageIndex.
     */
    String[] messages;

    private byte[] messageFlags;
    int messageIndex;
    private int pickedItem;
    public int[] stageTypes;
    String[] itemNames;
    /**
     * Maps a scene object type to its mesh index. meshOffsets then gives the height used to raise
     * that mesh above its map y.
     */
    short objectMeshes[];
    /**
     * Scene object rows of 14 shorts. 0 is type, 1 and 2 are x and y, 3 is mesh, 4 and 5 are map
     * values, 8 is a saved coordinate and 13 is the chest index.
     */
    short[][] sceneObjects;
    private int plantTimer;
    private int[] meshOffsets;
    /**
     * [column][row][0] is the tile id, or -1 for an empty cell, and [1] is the small value stored
     * with the tile.
     */
    private short[][][] tileGrid;
    /**
     * Three mechanism groups, each row being type, x, y and the small map value.
     */
    private short[][][] mechanisms;
    private int burstCount;
    private int skillEffectIndex;
    private int lightningPhase;
    int[][] trails;
    /**
     * Ring of 15 effect slots filled five at a time when the player's skill frame is reached.
     */
    private int[][] skillEffects;
    public boolean jumping;
    public boolean finished;
    public boolean bossActive;
    public boolean returningHome;
    public boolean talkEnded;
    public boolean levelUpShown;
    private boolean scrollReset;
    private boolean scrollingUp;
    private boolean specialAttack;
    private boolean bagOpen;
    private boolean specialStage;
    private boolean teleporting;
    public boolean staffPressed;
    private boolean arrowHit;
    private boolean tripleArc;
    private boolean minigame;
    private boolean showLevelUp;
    public boolean townScreen;
    public boolean rebirthPrompt;
    public boolean questsDone;
    public boolean askNextStage;

    /**
     * Selects the branch of updateState run each frame. Assigning it takes effect on the next
     * frame.
     */
    public int state;
    public int townMode;
    public LevelManager levelManager;
    public int introPhase;
    int saveFlag;
    private byte stageEventFlag;
    byte hornFlag;
    public MenuScreen menu;
    
    public TutorialController tutorial;
    GameStats stats;

    // per-frame update for the current state
    private void updateState() {
        // Each case runs once per frame. Multi-step cases use counters[0] as their step number.
        switch (state) {
            case 1:
                // The splash shows for 30 frames. Then its images are released and state 23
                // begins.
                counters[0]++;
                if (counters[0] > 30) {
                    counters[0] = 0;
                    showImmediately = true;
                    state = 23;
                    splashImage = null;
                    splashImage2 = null;
                    System.gc();
                }
                break;
            //Loading
            case 2:
                // All map parsing happens on the frame where counters[0] is 1. Every other loading
                // frame is left to loadStep.
                if (counters[0] == 1) {
                    resetStage();
                    // Stage index 18 without the horn flag is redirected to stage index 30, which
                    // loads map31.
                    if (stage == 18 && hornFlag == 0) {
                        stage = 30;
                    }
                    try {
                        // Scratch fields for one map record: 0 is x, 1 is y, 2 is type, 3 is a
                        // small value from 0 to 6 and 4 is a larger value.
                        short[] f = new short[5];
                        chestCount = 0;
                        chestStates = null;

                        // Tutorial modes 0 and 1 use map file stage + 1. Higher modes use map 34 +
                        // mode - 2, so mode 3 loads map35.
                        if (tutorial.mode < 2)
                            mapStream = getClass().getResourceAsStream("/map" + (stage + 1) + ".map");
                        else {
                            mapStream = getClass().getResourceAsStream("/map" + (34 + tutorial.mode - 2) + ".map");
                        }

                        DataInputStream da = new DataInputStream(mapStream);

                        // The header gives the width in pixels. These maps use the exact column
                        // count, while all others get one extra column. For example, a width of
                        // 480 gives 30 columns here and 31 otherwise.
                        if (tutorial.mode >= 2 || stage + 1 == 20 || stage + 1 == 22 || stage + 1 == 27 || stage + 1 == 6 || stage + 1 == 12 || stage + 1 == 18 || stage + 1 == 33 || stage + 1 == 24 || stage + 1 == 30 || stage + 1 == 31)
                            mapColumns = da.readShort() / tileSize;
                        else
                            mapColumns = da.readShort() / tileSize + 1;
                        mapRows = da.readShort() / tileSize;
                        // Number of layers that follow, cut to a byte. The int after it is read
                        // and ignored.
                        int l = (byte) da.readShort();
                        da.readInt();
                        tileGrid = new short[mapColumns][mapRows][2];
                        // Every tile cell starts as -1, so cells absent from the map stay empty.
                        for (int a = 0; a < mapColumns; a++)
                            for (int k = 0; k < mapRows; k++)
                                tileGrid[a][k][0] = -1;
                        // Each layer is a count followed by that many records. Layers 0 to 2 are
                        // mechanisms, 3 tiles, 4 scene objects, 5 monsters, 6 items and 7 heavy
                        // objects.
                        for (int k = 0; k < l; k++) {
                            int arrLen = da.readShort();
                            // An empty layer is skipped with no allocation. The exceptions are
                            // layer 4, which still gets its four fixed rows, and layer 6, which
                            // still gets the 15 spare item rows.
                            if (arrLen == 0 && k != 4) {
                                if (k == 6)
                                    items = new int[15][];
                                continue;
                            }
                            if (k <= 2)
                                mechanisms[k] = new short[arrLen][4];
                            else if (k == 4) {
                                // Sized for the map rows plus four fixed rows. Those rows get slot
                                // 6 set to -1, unlike map rows, whose slot 6 is never left at 0.
                                sceneObjects = new short[arrLen + 4][14];
                                // four fixed objects follow the ones read from the map
                                for (int a = 2; a < 4; a++) {
                                    sceneObjects[arrLen + a][0] = 16;
                                    sceneObjects[arrLen + a][6] = -1;
                                    sceneObjects[arrLen + a][3] = 21;
                                }
                                sceneObjects[arrLen][0] = 20;
                                sceneObjects[arrLen][6] = -1;
                                sceneObjects[arrLen][3] = 29;
                                sceneObjects[arrLen + 1][0] = 6;
                                sceneObjects[arrLen + 1][6] = -1;
                                sceneObjects[arrLen + 1][3] = 3;
                            } else if (k == 5)
                                monsters = new int[arrLen][33];
                            else if (k == 6)
                                items = new int[arrLen + 15][];
                            else if (k == 7)
                                heavyObjects = new int[arrLen][15];
                            // Fields 3 and 4 are cleared per record because only some encodings
                            // set them. Fields 0 to 2 are always overwritten.
                            for (int a = 0; a < arrLen; a++) {
                                short value = da.readShort();
                                f[3] = 0;
                                f[4] = 0;
                                // A first short from -7 to -1 gives field 3 = value + 7. If the
                                // next short is negative it gives field 4 and x follows; otherwise
                                // that short is x. A first short below -7 gives field 4 directly.
                                // For example, -5, -99, 40 gives field 3 = 2, field 4 = 99 and x =
                                // 40.
                                if (value < 0) {//如果为负数，表示动画帧数、当前帧数           
                                    if (value >= -7) {
                                        f[3] = (short) (value + 7);
                                        short z = da.readShort();
                                        if (z < 0) {
                                            f[4] = (short) Math.abs(z);
                                            f[0] = da.readShort();
                                        } else
                                            f[0] = z;
                                    } else {
                                        f[4] = (short) Math.abs(value);
                                        f[0] = da.readShort();
                                    }
                                } else //只有X坐标         
                                    f[0] = value;
                                f[1] = da.readShort();//Y坐标
                                f[2] = (short) da.readByte();
                                if (k <= 2) {
                                    mechanisms[k][a][0] = f[2];
                                    mechanisms[k][a][1] = f[0];
                                    mechanisms[k][a][2] = f[1];
                                    mechanisms[k][a][3] = f[3];
                                } else if (k == 3) {
                                    // The row is y / 16 - 1, so y = 32 lands in row 1 and y = 0
                                    // gives -1 and is dropped. Only the row is range-checked.
                                    if (f[1] / tileSize - 1 < mapRows && f[1] / tileSize - 1 >= 0) {
                                        tileGrid[f[0] / tileSize][f[1] / tileSize - 1][0] = f[2];
                                        tileGrid[f[0] / tileSize][f[1] / tileSize - 1][1] = f[3];
                                    }
                                } else if (k == 4) {
                                    sceneObjects[a][0] = f[2];
                                    // Chests are numbered in read order. The final count sizes
                                    // chestStates after all layers are read.
                                    if (sceneObjects[a][0] == 17) {
                                        sceneObjects[a][13] = (short) (chestCount);
                                        chestCount++;
                                    }
                                    sceneObjects[a][1] = f[0];
                                    sceneObjects[a][3] = objectMeshes[f[2]];
                                    if (sceneObjects[a][0] == 13 || sceneObjects[a][0] == 14)
                                        sceneObjects[a][6] = 3;
                                    // Types 11 to 14 with a nonzero field 3 sit 16 pixels above
                                    // their map y. All others are raised by their mesh's offset so
                                    // the mesh's base rests at the map y.
                                    if (sceneObjects[a][0] >= 11 && sceneObjects[a][0] <= 14 && f[3] != 0)
                                        sceneObjects[a][2] = (short) (f[1] - 16);
                                    else
                                        sceneObjects[a][2] = (short) (f[1] - meshOffsets[sceneObjects[a][3]]);

                                    sceneObjects[a][4] = f[3];
                                    // Keeps the last two decimal digits, so 105 becomes 5 and 99
                                    // stays 99.
                                    sceneObjects[a][5] = (short) (f[4] % 100);
                                    sceneObjects[a][7] = 0;
                                    sceneObjects[a][9] = 1;

                                    // Chests get field 9 set to 0 and take their hit points from
                                    // monster slot 18.
                                    if (sceneObjects[a][0] == 17) {
                                        sceneObjects[a][9] = 0;
                                        sceneObjects[a][12] = (short) (monsterHp[18]);
                                    }
                                    // Saves the starting y for types 0 and 1 and the starting x
                                    // for types 2 and 3 in slot 8.
                                    if (sceneObjects[a][0] == 0 || sceneObjects[a][0] == 1)
                                        sceneObjects[a][8] = sceneObjects[a][2];
                                    else if (sceneObjects[a][0] == 2 || sceneObjects[a][0] == 3)
                                        sceneObjects[a][8] = sceneObjects[a][1];
                                    // Runs after types 13 and 14 were set to 3, so only rows still
                                    // at 0 become 1. Type 9 then overrides to 2.
                                    if (sceneObjects[a][6] == 0)
                                        sceneObjects[a][6] = 1;
                                    if (sceneObjects[a][0] == 9)
                                        sceneObjects[a][6] = 2;
                                    // Type 15 always gets slot 7 = 15. Variants 3 and 5 switch to
                                    // mesh 19 with variant 0 and 2 respectively.
                                    if (sceneObjects[a][0] == 15)
                                    {
                                        sceneObjects[a][7] = 15;
                                        if (sceneObjects[a][4] == 3)
                                        {
                                            sceneObjects[a][3] = 19;
                                            sceneObjects[a][4] = 0;
                                           
                                        }
                                        else if (sceneObjects[a][4] == 5)
                                        {
                                            sceneObjects[a][3] = 19;
                                            sceneObjects[a][4] = 2;
                                           
                                        }
                                    }
                                } else if (k == 5) {//怪物
                                    monsters[a][0] = f[2];
                                    monsters[a][30] = monsters[a][0];
                                    monsters[a][1] = f[0];
                                    monsters[a][2] = f[1];
                                    monsters[a][11] = f[0];
                                    // A larger value of 99 sets mode -1 instead of 1. In that case
                                    // a nonzero small value also sets slot 4.
                                    if (f[4] != 99) {
                                        monsters[a][12] = 1;
                                    } else {
                                        monsters[a][12] = -1;
                                        if (f[3] != 0)
                                            monsters[a][4] = 1;
                                    }
                                    // Map 6 applies type 17 hit points and ranges to every monster
                                    // and records 17 in slot 30, while slot 0 keeps the map type.
                                    if (stage + 1 != 6) {
                                        monsters[a][13] = monsterHp[monsters[a][0]];
                                        monsters[a][20] = monsterRangeX[monsters[a][0]];//攻击范围X
                                        monsters[a][21] = monsterRangeY[monsters[a][0]];//攻击范围Y
                                    } else {
                                        monsters[a][13] = monsterHp[17];
                                        monsters[a][20] = monsterRangeX[17];//攻击范围X
                                        monsters[a][21] = monsterRangeY[17];//攻击范围Y
                                        monsters[a][30] = 17;
                                    }
                                    monsters[a][23] = -1;
                                    monsters[a][26] = -1;
                                    // Types 11 and up set slot 10. Later checks on type then
                                    // override slots 4 and 12 for types 11, 13, 14 and 15.
                                    if (monsters[a][0] >= 11)
                                        monsters[a][10] = 1;
                                    if (monsters[a][0] == 11)
                                        monsters[a][4] = 1;
                                    if (monsters[a][0] == 13)
                                    {
                                        monsters[a][4] = 1;
                                        monsters[a][12] = 0;
                                    }
                                    // Types 14 and 15 start at the position of the first monster
                                    // in the layer, which has already been read when a is above 0.
                                    if (monsters[a][0] == 14 || monsters[a][0] == 15)
                                    {
                                        monsters[a][4] = 1;
                                        monsters[a][12] = 0;
                                        monsters[a][1] = monsters[0][1];
                                        monsters[a][2] = monsters[0][2];
                                    }
                                    // Type 11 has half hit points on stage index 32 and mode 2 on
                                    // stage index 17.
                                    if (monsters[a][0] == 11) {
                                        if (stage == 32) {
                                            monsters[a][13] = monsterHp[11] / 2;
                                        } else if (stage == 17) {
                                            monsters[a][12] = 2;
                                        }
                                    }
                                } else if (k == 6) {
                                    // Item type 27 loads only while none is held and quest 2
                                    // status is not 4. Records with a larger value of 99 also load
                                    // only while quest 2 status is not 4. Filtered records leave
                                    // their row null.
                                    if ((f[2] != 27 || f[2] == 27 && inventory[27][1] == 0 && levelManager.quests[2][1] != 4) &&
                                            (f[4] != 99 || f[4] == 99 && levelManager.quests[2][1] != 4)) {
                                        items[a] = new int[8];
                                        items[a][0] = f[2];
                                        items[a][1] = f[0];
                                        items[a][2] = f[1];
                                        items[a][3] = 1;
                                        items[a][5] = f[3];
                                    }
                                } else if (k == 7) {
                                    // Slot 0 holds the map type shifted by 19 and slot 10 keeps
                                    // the raw type. Slot 14 remembers the starting x.
                                    heavyObjects[a][0] = f[2] + 19;
                                    heavyObjects[a][1] = f[0];
                                    heavyObjects[a][2] = f[1];
                                    heavyObjects[a][10] = f[2];
                                    heavyObjects[a][14] = f[0];
                                    if (heavyObjects[a][10] == 5) {
                                        heavyObjects[a][4] = 1;
                                    }
                                }
                            }
                        }
                        if (chestCount != 0) {
                            chestStates = new int[chestCount][4];
                            for (int a = 0; a < chestStates.length; a++)
                                chestStates[a][0] = -1;
                        }

                        da.close();
                        mapStream = null;
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
                    // The camera starts at the bottom of the map with a 320-pixel view. For 40
                    // rows both values are 640 - 320 = 320.
                    cameraY = mapRows * tileSize - 320;
                    maxCameraY = mapRows * tileSize - 320;
                    cameraX = 0;
                    cloudX = 0;
                    townMode = 0;
                    cameraOffset = 0;
                    mapWidth = mapColumns * tileSize;
                    // Slot 0 is kept because it is still stepping the loading state.
                    for (int i = 0; i < counters.length; i++) {
                        if (i != 0)
                            counters[i] = 0;
                    }
                    for (int i = 0; i < fadeCounters.length; i++)
                        fadeCounters[i] = 0;
                    // The player record is created only once. It starts at x 16 and two tiles
                    // above the map bottom, since cameraY + 320 is the map height, so 40 rows give
                    // y = 608. Later loads keep the old position unless a map below overrides it.
                    if (null == player) {
                        player = new int[11];
                        player[1] = 16;
                        player[2] = cameraY + 320 - (tileSize << 1);
                        player[3] = 0;
                        player[4] = 1;
                        player[0] = 0;
                        player[5] = 0;
                        player[8] = 0;

                    }
                    // Per-map start positions. Map 32 also turns on town mode and saves when
                    // saveFlag is 1.
                    if (stage + 1 == 32)
                    {
                        player[2] = mapRows * tileSize - tileSize * 3;
                        townMode = 1;
                        if (saveFlag == 1) saveGame(1);

                    } else if (stage + 1 == 33)
                        player[1] = 36;
                    else if (stage + 1 == 3)
                        player[2] = (mapRows) * tileSize - (tileSize << 2);
                    else if (stage + 1 == 21)
                        player[2] = 9 * tileSize;
                    else if (stage + 1 == 26) {
                        player[2] = 13 * tileSize;
                    } else if (stage + 1 == 15)
                        player[2] = (mapRows) * tileSize - tileSize * 7;
                    else if (stage + 1 == 29) {
                        player[2] = (mapRows) * tileSize - (tileSize << 3);
                    } else if (stage + 1 == 20) {
                        player[2] = tileSize * 9;
                        cameraY = 0;
                    }
                    //载入地图声音  
                    if (stageTypes[stage] == 1)
                        playMusic(0, 3);
                    else if (stageTypes[stage] == 2 || stageTypes[stage] == 4)
                        playMusic(0, 2);
                    else if (stageTypes[stage] == 3 || stageTypes[stage] == 5)
                        playMusic(0, 1);
                    else if (stageTypes[stage] == 6)
                        playMusic(0, 3);
                    else
                        playMusic(0, 1);

                    lightningPhase = 0;
                    burstCount = 0;
                    skillEffectIndex = 0;

                    partitionSprites();
                    for (int i = 0; i < messageFlags.length; i++) {
                        messageFlags[i] = 0;
                        messages[i] = null;
                    }
                    messageIndex = 0;
                    // Exactly the maps that use the exact column count above are marked special.
                    // Their dialogs depend on storyStep or flags, so they play only until the
                    // story moves past them.
                    if (stage + 1 == 6 || stage + 1 == 12 || stage + 1 == 18 || stage + 1 == 33 || stage + 1 == 24 || stage + 1 == 30 || stage + 1 == 31)
                    {
                        specialStage = true;
                        if (stage + 1 == 6) {
                            if (storyStep < 2 && tutorial.mode == 0) startDialog(6, 0);
                        } else if (stage + 1 == 12) {
                            if (storyStep < 3) startDialog(7, 0);
                        } else if (stage + 1 == 24) {
                            // Map 24 starts its boss fight at once.
                            bossActive = true;
                            counters[51] = 1;
                        } else if (stage + 1 == 18) {
                            startDialog(8, 0);
                        } else if (stage + 1 == 30) {
                            if (stageEventFlag == 0) startDialog(9, 7);
                        }
                    }

                    stageCounters[0] = 0;
                    stageCounters[1] = 0;

                    // keep a copy of the monsters as loaded
                    if (specialStage && null != monsters) {
                        monsterSnapshot = null;
                        monsterSnapshot = new int[monsters.length][33];
                        for (int a = 0; a < monsters.length; a++) {
                            for (int k = 0; k < monsters[a].length; k++) {
                                monsterSnapshot[a][k] = monsters[a][k];
                            }
                        }
                    }
                    plantTimer = 0;
                    specialMode = 0;
                    if (storyStep == 4 && element == 1)
                        element = 3;
                    // Recorded after all per-map overrides, so it holds the x the player actually
                    // starts at.
                    playerStartX = player[1];
                } else
                    loadStep();

                // The step advances only while loading is still the state, so when loadStep
                // switches state counters[0] is left as it is.
                if (state == 2) {
                    counters[0]++;
                }
                break;
            case 3:
            case 13:
                // State 3 is the tutorial form of play and state 13 the normal one. While
                // returning home, only the fade below runs.
                if (!returningHome) {
                    if (state == 3)
                        tutorial.update();
                    updateRevive();
                    // Slots 20 and 21 advance only once something sets them to 1 or more; level-up
                    // below sets slot 20. Slots 15 and 16 likewise count up only while positive.
                    if (counters[20] >= 1)
                        advanceCounter(counters, 20, 8);
                    if (counters[21] >= 1)
                        advanceCounter(counters, 21, 7);
                    if (counters[15] > 0)
                        counters[15]++;
                    if (counters[16] > 0)
                        counters[16]++;
                    advanceCounter(counters, 14, 2);
                    advanceCounter(counters, 28, 3);
                    advanceCounter(counters, 40, 3);
                    updateTimers();
                    //存档后
                    if (saveFlag == 1 && stage + 1 == 32) {
                        menu.showMessage("已存档", 1);
                        saveFlag = 0;
                    }
                    // Leaving action 6 cancels a pickup in progress.
                    if (player[3] != 6 && counters[13] > 0)
                        counters[13] = 0;
                    if (counters[13] > 0)    //取物品计数器
                    {
                        counters[13]++;
                        if (counters[13] >= 20) {
                            counters[13] = 0;
                            // After 20 frames the item is credited. Ids up to 30 index the
                            // inventory directly and higher ids use id - 15, so id 40 adds to
                            // inventory[25]. The count is capped at 99.
                            if (items[pickedItem][0] <= 30) {
                                inventory[items[pickedItem][0]][1]++;
                                if (inventory[items[pickedItem][0]][1] > 99)
                                    inventory[items[pickedItem][0]][1] = 99;
                                stats.recordItem(items[pickedItem][0], inventory[items[pickedItem][0]][1], 0);
                            } else {
                                inventory[items[pickedItem][0] - 15][1]++;
                                if (inventory[items[pickedItem][0] - 15][1] > 99)
                                    inventory[items[pickedItem][0] - 15][1] = 99;
                                stats.recordItem(items[pickedItem][0] - 15, inventory[items[pickedItem][0] - 15][1], 0);
                            }
                            if (state == 13) {
                                // Names for ids below 46 are looked up directly, and others at id
                                // - 15. The message ring wraps after three entries.
                                if (items[pickedItem][0] < 46)
                                    messages[messageIndex] = "获得" + itemNames[items[pickedItem][0]];
                                else
                                    messages[messageIndex] = "获得" + itemNames[items[pickedItem][0] - 15];
                                messageIndex++;
                                if (messageIndex >= 3)
                                    messageIndex = 0;
                            }
                            items[pickedItem] = null;//清零取物品记录
                        }

                    }
                    // Teleporting lasts for a tick on slot 6 of length 10, 12 or 20 for elements
                    // 0, 1 and 3. Here it is never cleared for any other element.
                    if (teleporting && (element == 0 && tick(counters, 6, 10) || element == 1 && tick(counters, 6, 12) || element == 3 && tick(counters, 6, 20)))
                        teleporting = false;
                    // The jump strength returns to 20 whenever the staff is not held.
                    if (!staffPressed)
                        jumpPower = 20;
                    if (levelUpShown && tick(counters, 10, 17))
                        levelUpShown = false;
                    updateAirMeter();
                    if (hp <= 0 && !rebirthPrompt){  //主角死时
                        // Death sets action 5. With a rebirth stone in inventory 30 the prompt
                        // flag is set, and the dialog itself opens in the camera block. Without
                        // one, tick on slot 12 with length 18 ends the delay: the tutorial
                        // restores hit points, and play records event 2.
                        player[3] = 5;
                        if (inventory[30][1] > 0) {
                            rebirthPrompt = true;
                            counters[12] = 0;
                            pressedKey = 0;
                        } else if (tick(counters, 12, 18))
                        {
                            if (state == 3 && specialMode == 1)
                            {
                                tutorial.counters[0] = 5;
                                hp = maxHp;

                            } else {
                                stats.recordEvent(2);
                                pressedKey = 0;
                                keyHeld = false;
                            }
                        }
                    }
                    animate(player, 0);
                    // At frame 8 of action 15, five effects are written at skillEffectIndex. They
                    // start at the body edge on the facing side, 20 pixels above the player. Slot
                    // 4 runs from 5 to 9, and slots 5 and 6 keep the starting point.
                    // A burst that would not fit after the live ones is skipped.
                    if (player[3] == 15 && player[7] == 8 && (null == skillEffects || skillEffectIndex <= skillEffects.length - 5)) 
                    {
                        int g = player[4];

                        if (null == skillEffects)
                        {
                            skillEffectIndex = 0;
                            skillEffects = new int[15][];
                        }
                        for (short a = 0; a < 5; a++) {
                            if (null == skillEffects[skillEffectIndex + a])
                                skillEffects[skillEffectIndex + a] = new int[8];

                            if (g == 1)
                                skillEffects[skillEffectIndex + a][0] = bodyRight - 2;
                            else
                                skillEffects[skillEffectIndex + a][0] = bodyLeft + 9;
                            skillEffects[skillEffectIndex + a][1] = player[2] - 20;
                            skillEffects[skillEffectIndex + a][2] = g;
                            skillEffects[skillEffectIndex + a][3] = 0;
                            skillEffects[skillEffectIndex + a][4] = a + 5;
                            skillEffects[skillEffectIndex + a][5] = skillEffects[skillEffectIndex + a][0];
                            skillEffects[skillEffectIndex + a][6] = skillEffects[skillEffectIndex + a][1];
                        }
                        skillEffectIndex += 5;
                    } 

                    // At frame 3 of actions 18 or 23, fire waits until there is no trail or the
                    // first trail's slot 3 reaches 100. Lightning alternates phases, so phase 1
                    // always spawns and phase 0 waits on the same condition.
                    if ((player[3] == 18 || player[3] == 23) && player[7] == 3)
                        if (element == 1)     //火
                        {
                            if (null == trails || trails[0][3] >= 100)
                                spawnTrail(player[4], 0);
                        } else if (element == 3)     //闪电
                        {

                            if (lightningPhase != 0 || lightningPhase == 0 && (null == trails || trails[0][3] >= 100))
                                spawnTrail(player[4], lightningPhase);
                            lightningPhase++;
                            if (lightningPhase == 2) lightningPhase = 0;
                        }

                    if (jumping && (player[7] >= 0 || player[3] != 2))
                    {
                        // In dash modes 1 and 2, fly speed drops by 1 per frame in normal play
                        // without a held key, down to 2.
                        if (dashMode == 1 || dashMode == 2)
                        {
                            if (!keyHeld && state == 13 && flySpeed > 2)
                                flySpeed--;
                            fly(flySpeed);
                        }

                        // Vertical speed is jumpPower - counters[2] * 5. With 20 the player moves
                        // up by 20, 15, 10, 5 and 0 pixels, then falls by 5, 10 and so on.
                        player[2] -= jumpPower - counters[2] * 5;

                        // Releasing the key while rising outside the tutorial jumps the counter to
                        // jumpPower / 5 - 2, leaving a speed of 10 for a short hop. The counter is
                        // only ever moved forward.
                        if ((!keyHeld && pressedKey == noKey || !releaseHeld && releasedKey == noKey) && state != 3
                                && jumpPower - counters[2] * 5 > 0 && counters[2] <= jumpPower / 5 - 2)
                            counters[2] = jumpPower / 5 - 2;
                    }

                    // Both tests reduce to speed >= -30, so the counter stops after reaching speed
                    // -35. That makes 35 pixels per frame the fastest fall.
                    if (jumping && (player[7] >= 0 || player[3] != 2)
                            && (jumpPower - counters[2] * 5 >= 0 || jumpPower - counters[2] * 5 >= -30))
                        counters[2]++;
                    
                    // Updates run in this order each frame. Stage index 23 runs its arrows after
                    // the effects instead of here.
                    updateMonsters();
                    updateMonsterShots();
                    updateProjectiles();
                    updateObjects();
                    if (stage != 23 && (!talkEnded || talkEnded && !bossActive))
                        updateMonsterArrows();
                    updateSprings();
                    updatePlatforms();
                    updateMechanisms();
                    updateItems();
                    updateTripleArc();
                    updateEffects();
                    if (stage == 23) {
                        if (!talkEnded || talkEnded && !bossActive)
                            updateMonsterArrows();
                        if (null != monsters)
                            for (int a = 0; a < monsters.length; a++) {
                                // On that stage, types 14 and 15 are updated here and fire with
                                // the range of type 13 on any frame with a real attack entry.
                                if (monsters[a][0] == 14 || monsters[a][0] == 15)
                                {
                                    updateMonster(a);
                                    if (animFrames[monsters[a][0] + 2][monsters[a][5]].length != 1)//把无效帧过滤
                                    {
                                        if (!bossActive && !levelUpShown && !specialAttack && monsters[a][13] > 0 && canAttack())
                                        {
                                            fireAt(monsterRangeX[13]);
                                        }
                                    }
                                }
                            }
                    }

                    // Only one level is gained per frame, up to level 50. For example, with
                    // baseExp 500 at level 1, 600 experience becomes level 2 with 100 left over.
                    // The new stats are 120 max hp and 88 max sp, and attack becomes 20 * 106 /
                    // 100 = 21 by integer division.
                    if (specialMode == 0 && level < 50 && !askNextStage && !finished){
                        if (exp >= baseExp + (level + 1 - 2) * 400)
                        {
                            // Starts the slot 20 timer that is advanced at the top of play, and
                            // keeps the old stats for the text lines.
                            counters[20] = 1;
                            oldStats[0] = level;
                            oldStats[1] = maxHp;
                            oldStats[2] = maxSp;
                            oldStats[3] = attack;

                            exp -= baseExp + (level + 1 - 2) * 400;
                            level++;
                            maxHp += 20;
                            maxSp += 8;
                            hp = maxHp;
                            sp = maxSp;
                            attack = attack * 106 / 100;
                            levelUpLines = null;

                            levelUpLines = new String[5];
                            levelUpLines[0] = "等级提升";
                            levelUpLines[1] = "等级: " + oldStats[0] + " ——> " + level;
                            levelUpLines[2] = "生命: " + oldStats[1] + " ——> " + maxHp;
                            levelUpLines[3] = "剑气: " + oldStats[2] + " ——> " + maxSp;
                            levelUpLines[4] = "攻击: " + oldStats[3] + " ——> " + attack;
                            levelUpShown = true;
                            openDialog(5);
                        }
                    }
                    
                    refresh();
                    
                    this.levelManager.update();
                    // In town, finishing all quests starts sequence 0 once. Setting talkEnded
                    // first stops it from starting again on later frames.
                    if (townMode == 1)
                    {
                        this.levelManager.updateTown();
                        if (this.levelManager.game.questsDone && !this.levelManager.game.finished
                                && !this.levelManager.game.talkEnded) {
                            this.levelManager.game.talkEnded = true;
                            this.levelManager.game.bossActive = true;
                            this.levelManager.game.canvas.startSequence(0);
                        }
                    } else {
                        // The active quest moves from status 2 to 3 when its column 6 is 0 and its
                        // goal in columns 7 and 8 is met.
                        if (this.levelManager.activeQuest != -1)
                        {
                            if (this.levelManager.quests[this.levelManager.activeQuest][1] == 2 && this.levelManager.quests[this.levelManager.activeQuest][6] == 0)
                                if (this.levelManager.isQuestDone(this.levelManager.quests[this.levelManager.activeQuest][7], this.levelManager.quests[this.levelManager.activeQuest][8]))
                                    this.levelManager.quests[this.levelManager.activeQuest][1] = 3;
                        }
                    }
                    updateGrass();

                    // camera follows the player
                    if (state == 13) {
                        updateView();

                        // The target is 8 pixels inside the player on the facing side. The camera
                        // eases 12 pixels per frame toward target - 60 when facing right or target
                        // - 180 when facing left, keeping 60 pixels of the 240-pixel view behind
                        // the player. For example, with a target of 300 facing right, camera 200
                        // moves to 212, 224, 236 and then snaps to 240.
                        if (player[4] == 1)
                            cameraTargetX = player[1] + 8;
                        else
                            cameraTargetX = player[1] + playerWidth - 8;

                        if (!bossActive)
                        {
                            if (player[4] == 1)
                            {
                                if (cameraX < cameraTargetX - 60) {
                                    cameraX += 12;
                                    if (cameraX >= cameraTargetX - 60)
                                    {
                                        cameraX = cameraTargetX - 60;
                                    }
                                } else if (cameraX > cameraTargetX - 60) {
                                    cameraX -= 12;
                                    if (cameraX <= cameraTargetX - 60) {
                                        cameraX = cameraTargetX - 60;
                                    }
                                }
                            } else
                            {
                                if (cameraX > cameraTargetX - 180) {
                                    cameraX -= 12;
                                    if (cameraX <= cameraTargetX - 180) {
                                        cameraX = cameraTargetX - 180;
                                    }
                                } else if (cameraX < cameraTargetX - 180) {
                                    cameraX += 12;
                                    if (cameraX >= cameraTargetX - 180) {
                                        cameraX = cameraTargetX - 180;
                                    }
                                }
                            }
                            // Clamps to the map, and snaps to an edge when the target is within 60
                            // pixels of it. The second check fixes maps narrower than 240, where
                            // mapWidth - 240 is negative.
                            if (cameraX < 0)
                                cameraX = 0;
                            else if (cameraX > mapWidth - 240) {
                                cameraX = mapWidth - 240;
                            } else if (player[4] == 1 && cameraTargetX < 60) {
                                cameraX = 0;
                            } else if (player[4] == 0 && cameraTargetX > mapWidth - 60) {
                                cameraX = mapWidth - 240;
                            }
                            if (cameraX < 0) cameraX = 0;
                        }
                        cloudX = cameraX;
                        if (!bossActive) {
                            scrollMargin = 8;
                            scrollShift = 0;
                            if (player[2] < cameraY + 160 + scrollMargin && !scrollingUp)
                                cameraY = player[2] - 160 - scrollMargin;
                            else
                                if (player[2] > cameraY + 160 + scrollMargin &&
                                        (maxCameraY != cameraY && (jumping && jumpPower - counters[2] * 5 < 0 || !jumping)))
                                {
                                    scrollReset = false;
                                    scrollingUp = true;
                                }
                            if (jumping && jumpPower - counters[2] * 5 >= 0)
                                if (scrollingUp) scrollingUp = false;
                            if (scrollingUp)
                            {
                                cameraY = player[2] - 160 - scrollMargin;
                                if (!jumping)
                                    scrollingUp = false;
                                if (cameraY > maxCameraY)
                                {
                                    cameraY = maxCameraY;
                                    scrollingUp = false;
                                }
                            }
                            // The camera top is also kept within 45 pixels above the player, or 32
                            // when player[5] is from 12 to 15, and never goes below 0.
                            if (player[2] - 45 < cameraY && (player[5] < 12 || player[5] > 15))
                                cameraY = player[2] - 45;
                            else if (player[2] - 32 < cameraY && player[5] >= 12 && player[5] <= 15)
                                cameraY = player[2] - 32;

                            if (cameraY < 0)
                                cameraY = 0;
                        }
                        if (specialAttack && player[3] != 4)
                            specialAttack = false;
                        // The rebirth confirm opens once player[6] reaches 11 and tick on slot 12
                        // with length 8 ends. Clearing the keys stops the held press from
                        // answering it.
                        if (rebirthPrompt && player[6] >= 11 && !townScreen && tick(counters, 12, 8)) {
                            showConfirm("是否使用重生石", 0, 0);
                            pressedKey = 0;
                            keyHeld = false;
                        }
                    }
                    break;
                }
                // The fade runs 16 rounds of tick on slot 4, then loads stage index 31, the town
                // map, with full hit points. Resetting counters[0] to 0 gives loadStep the first
                // loading frame before the parse.
                fadeCounters[fadeCounters[4] % 4]++;
                if (tick(fadeCounters, 4, 16)) {
                    returningHome = false;
                    stage = 31;
                    counters[0] = 0;
                    hp = maxHp;
                    state = 2;
                }
                break;
            case 4:
                // counters[31] indexes the intro rows. Row 0 plays its 20 frames once, then
                // introPhase 1 loops row 1's 8 frames.
                if (introPhase == 0) {
                    counters[31]++;
                    if (counters[31] > introFrames[0].length - 1) {
                        counters[31] = 0;
                        introPhase = 1;
                    }
                } else {
                    counters[31]++;
                    if (counters[31] > introFrames[1].length - 1)
                        counters[31] = 0;
                }
                refresh();
                break;
            case 16:
                updateAirMeter();
                break;
            case 17:
                if (counters[0] == 1) {
                    // Node and path tables are read once from the same resource and kept for later
                    // visits. The images are also loaded once.
                    if (null == smallMapNodes) {
                        smallMapNodes = new DataReader(getClass().getResourceAsStream("/smallMap.txt")).readTable(0);
                        smallMapPaths = new DataReader(getClass().getResourceAsStream("/smallMap.txt")).readTable(1);
                    }
                    prepareSmallMap();
                    if (null == smallMapImages) {
                        smallMapImages = new Image[10];
                        loadImages(smallMapImages, "/smallMap");
                    }
                } else if (counters[0] == 2) {
                    // Stage index 32 is shown as 17, and stage itself is changed. If no node
                    // matches, the marker keeps its previous position.
                    if (stage == 32)
                        stage = 17;
                    smallMapStage = stage + 1;
                    for (int i = 0; i < smallMapNodes.length; i++) {
                        if (smallMapStage == smallMapNodes[i][0]) {
                            smallMapX = smallMapNodes[i][1] - 5;
                            smallMapY = smallMapNodes[i][2] - 8;
                        }
                    }
                    menu.loadResource("smallmaps.uid");
                } else if (counters[0] == 3 && saveFlag == 1) {
                    saveGame(1);
                }
                counters[0]++;
                // After 10 frames the map screen opens. Mission text is read on first use only.
                if (counters[0] >= 10) {
                    state = 25;
                    updateView();
                    if (null == levelManager.missionData)
                        levelManager.missionData = new DataReader(getClass().getResourceAsStream("/rwMission.txt")).readLines();
                    counters[0] = 0;
                }
                break;
            case 20:
            case 22:
                updateMenu(0);
                break;
            case 25:
                if (saveFlag == 1) {
                    menu.showMessage("已存档", 1);
                    saveFlag = 0;
                }
                // Loops slot 18 through 0 to 3 for the map screen animation.
                counters[18]++;
                if (counters[18] >= 4)
                    counters[18] = 0;
                refresh();
                break;
            case 27:
            case 28:
                refresh();
                break;
            case 29:
                refresh();
                break;
            default:
                break;
        }
        // Runs after every state, including unknown ones, so the canvas always draws with this
        // frame's counters.
        canvas.setCounters(counters);
    }
}
