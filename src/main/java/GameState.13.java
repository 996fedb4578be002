/*
 * Holds the game's shared mutable state and advances it one frame per call to update, which
 * switches on `state`. State 2 loads a level over several frames. On its first frame it parses a
 * binary map resource into the tile grid, layers, objects, enemies, items and triggers, then
 * places the player and camera. States 3 and 13 run play: timers, input, the player, the jump arc,
 * shots, world entities, level-ups, quests and camera scrolling. Other states load the small map
 * or only refresh the interface. Every frame ends by handing `counters` to the canvas. startTalk
 * and startTalkFile set `talking`, which stops trigger checks until the dialogue ends.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public final class GameState {
    /**
     * Pixel coordinates from the map are divided by this to get grid cells, so a map x of 100
     * falls in column 8.
     */
    int tileSize = 12;
    public String title;
    public int level;
    public Image logoImage;
    public Image logoImage2;
    Image[] effectImages;
    public Image[] smallMapImages;
    private Image frameImage;
    private Image panelImage;
    private Image borderImage;
    private Image cursorImage;
    public Image[] itemImages;
    private Image[] tileImages = new Image[25];
    public Image[] iconImages;
    private int blinkTimer;
    private int fadeTimer;
    private int flashTimer;
    public GameCanvas canvas;
    private InputStream mapStream;
    /**
     * Per-frame timers shared with the canvas through sync. Index 0 steps the current state's
     * sequence, 2 counts jump frames, 12 times death and revive, 13 times an item pickup and 18
     * cycles 0 to 3 in state 25. Index 42 holds the dialogue target.
     */
    public int[] counters;
    /**
     * Slots 0 to 3 are bumped in turn while fading, and slot 4 is the fade's own countdown.
     */
    private int[] fadeCounters;
    /**
     * Rows of level number, x and y read from table 0 of the small-map text; a row matching the
     * current level sets the small-map origin.
     */
    private short[][] smallMapPositions;
    int smallMapLevel;
    private short[][] smallMapLinks;
    private int smallMapX;
    private int smallMapY;
    public int pressedKey;
    public int heldKey;
    private int jumpKey;
    public boolean splashDone;
    public boolean keyPressed;
    public boolean keyHeld;
    int battleMode;
    /**
     * Created once on the first load and kept across levels. Slot 1 is x, slot 2 is the bottom y,
     * slot 3 the action, slot 4 the facing (1 = right), and slots 5 to 7 are frame indices.
     */
    public int[] player;
    int hp;
    int energy;
    public int maxHp;
    public int maxEnergy;
    public int attack;
    private int[] previousStats;
    String[] levelUpLines;
    public int playerLevel;
    public int weaponType;
    public int storyProgress;
    int money;
    int experience;
    int experienceBase;
    private int jumpType;
    private int startX;
    private int hitLeft;
    private int hitRight;
    private int hitTop;
    private int jumpSpeed;
    private int jumpHeight;
    private short[] triggerWidths;
    private short[] triggerHeights;
    private short[][][] enemyFrames;
    private int playerWidth;
    private int[] comboCounters;
    private int[] enemyMaxHp;
    private int[] enemyDamage;
    private int[] enemyReward;
    /**
     * One row of 33 ints per map enemy. Slot 0 is the map type and slot 30 the type whose stats
     * were used. Slots 1 and 2 hold the position, 11 the start x, 13 the hp, 20 the damage and 21
     * the reward.
     */
    int[][] enemies;
    /**
     * One row of 15 ints per map trigger. Slot 0 is type + 19, an index into triggerWidths and
     * triggerHeights. Slots 1 and 2 give the left x and bottom y, slot 10 the raw type reported as
     * triggerId, and slot 11 whether a type-2 trigger is occupied.
     */
    public int[][] triggers;
    public int cameraX;
    public int cameraY;
    private int lastCameraX;
    private int maxCameraY;
    private int cameraOffset;
    public int mapWidth;
    private int mapRows;
    private int mapColumns;
    private int cameraBias;
    private int focusX;
    private int cameraSway;
    /**
     * Rows of 8 ints for items on the map, with type in slot 0, position in slots 1 and 2 and flag
     * in slot 5; a null row is a free or collected slot.
     */
    public int[][] items;
    public int[][] inventory;
    int menuIndex;
    int menuOffset;
    public String[] messages;
    private byte[] messageTimers;
    int messageIndex;
    public int pickedItem;
    String[] itemNames;
    private int[] levelTypes;
    short[] objectSprites;
    /**
     * Rows of 14 shorts: type, x, y, sprite, flag, parameter, a state that is 1 to 3 for map
     * objects and -1 for the four extra slots, and an origin in slot 8.
     */
    short[][] objects;
    private int effectCount;
    private int[] spriteOffsets;
    /**
     * Indexed [column][row]; slot 0 is the tile kind, -1 when empty, and slot 1 its flag.
     */
    private short[][][] tiles;
    /**
     * Up to three decoration layers, each a list of [type, x, y, flag] rows.
     */
    private short[][][] layers;
    private int shotTimer;
    public int selectedItem;
    int[][] shots;
    /**
     * Fifteen reusable slots filled five at a time by a burst attack; projectileIndex points at
     * the next free group.
     */
    private int[][] projectiles;
    private int projectileIndex;
    private int shotPhase;
    public boolean jumping;
    public boolean talking;
    public boolean cutscene;
    public boolean fading;
    public boolean bossActive;
    public boolean invincible;
    private boolean cameraLocked;
    private boolean cameraFollow;
    private boolean guarding;
    private boolean clampCamera;
    public boolean highJump;
    private boolean inTrigger;
    private boolean paused;
    public boolean reviveShown;
    public boolean reviving;
    public boolean bossDefeated;
    private boolean muted;
    public boolean levelCapped;
    private int stateGroup;
    public int state;
    public String[][] dialogue;
    private int dialogueMode;
    public int bossStage;
    public int talkTarget;
    public int triggerId;
    public QuestManager quests;
    public int hintIndex;
    int saveRequested;
    private byte visitFlag;
    byte storyFlag;
    public MessageBox messageBox;
    public Arena arena;
    Records records;

    /**
     * Runs exactly one frame of the current state; several cases count frames in counters[0] and
     * move to another state when it reaches a limit.
     */
    private void update() {
        // stateGroup is recomputed from state before every dispatch: 0 for state 13, 1 for state
        // 32, 2 for everything else.
        if (state == 13) {
            stateGroup = 0;
        } else if (state == 32) {
            stateGroup = 1;
        } else {
            stateGroup = 2;
        }
        switch (state) {
            // The splash lasts 21 frames: the counter climbs to 21, then resets, marks the splash
            // done, switches to state 23 and drops both logo images.
            case 1:
                counters[0]++;
                if (counters[0] > 20) {
                    counters[0] = 0;
                    splashDone = true;
                    state = 23;
                    logoImage = null;
                    logoImage2 = null;
                }
                break;
            // Loading spreads over frames. When counters[0] is 1 the map is parsed and set up in
            // one go; every other frame calls loadStep. The counter only advances while the state
            // is still 2, so a state change stops the count.
            case 2:
                {
                    if (counters[0] == 1) {
                        unloadLevel();
                        // Redirect happens before the resource name is built, so with storyFlag
                        // still 0 level 18 loads map31 instead of map19.
                        if (level == 18 && storyFlag == 0) {
                            level = 30;
                        }
                        try {
                            // entry: 0 = x, 1 = y, 2 = type, 3 = flag, 4 = parameter
                            short[] entry = new short[5];
                            // Story maps are named by level + 1, so level 4 reads /map5.map. Arena
                            // modes 2 and up read from 34, so mode 2 reads /map34.map and mode 3
                            // reads /map35.map.
                            if (arena.mode < 2) {
                                mapStream = getClass()
                                        .getResourceAsStream(new StringBuffer().append("/map").append(level + 1)
                                        .append(".map").toString());
                            } else {
                                mapStream = getClass()
                                        .getResourceAsStream(new StringBuffer().append("/map")
                                        .append(34 + arena.mode - 2).append(".map").toString());
                            }
                            DataInputStream stream = new DataInputStream(mapStream);
                            // Header: map width in pixels, height in pixels, section count, then
                            // an int that is skipped. Most story maps get one extra column, so a
                            // width of 480 gives 41 columns; the listed levels and all arena maps
                            // get exactly 40.
                            if (arena.mode < 2 && level + 1 != 20 && level + 1 != 22 && level + 1 != 27
                                    && level + 1 != 6 && level + 1 != 12 && level + 1 != 18 && level + 1 != 33
                                    && level + 1 != 24 && level + 1 != 30 && level + 1 != 31) {
                                mapColumns = stream.readShort() / tileSize + 1;
                            } else {
                                mapColumns = stream.readShort() / tileSize;
                            }
                            mapRows = stream.readShort() / tileSize;
                            byte sectionCount = (byte) stream.readShort();
                            stream.readInt();
                            tiles = new short[mapColumns][mapRows][2];
                            // Every cell starts empty with kind -1; only cells named in section 3
                            // are filled in.
                            for (int x = 0; x < mapColumns; x++) {
                                for (int y = 0; y < mapRows; y++) {
                                    tiles[x][y][0] = -1;
                                }
                            }
                            // Sections come in a fixed order: 0 to 2 are layers, 3 tiles, 4
                            // objects, 5 enemies, 6 items and 7 triggers. Each starts with a short
                            // entry count. Section 3 needs no allocation because tiles was created
                            // above.
                            for (int section = 0; section < sectionCount; section++) {
                                short count;
                                // An empty section allocates nothing, except that empty item data
                                // still yields 15 free slots. An empty object section skips this
                                // branch, so the four extra object slots always exist.
                                if ((count = stream.readShort()) == 0 && section != 4) {
                                    if (section == 6) {
                                        items = new int[15][];
                                    }
                                } else if (section <= 2) {
                                    // Only the inner array is created here; layers itself must
                                    // already hold at least three slots.
                                    layers[section] = new short[count][4];
                                } else if (section == 4) {
                                    // four extra object slots follow the ones read from the map
                                    objects = new short[count + 4][14];
                                    // The extra slots all have state -1. The last two get type 16
                                    // with sprite 21, slot count gets type 20 with sprite 29, and
                                    // slot count + 1 gets type 6 with sprite 3.
                                    for (int j = 2; j < 4; j++) {
                                        objects[count + j][0] = 16;
                                        objects[count + j][6] = -1;
                                        objects[count + j][3] = 21;
                                    }
                                    objects[count][0] = 20;
                                    objects[count][6] = -1;
                                    objects[count][3] = 29;
                                    objects[count + 1][0] = 6;
                                    objects[count + 1][6] = -1;
                                    objects[count + 1][3] = 3;
                                } else if (section == 5) {
                                    enemies = new int[count][33];
                                } else if (section == 6) {
                                    // Leaves 15 trailing slots that the map never fills.
                                    items = new int[count + 15][];
                                } else if (section == 7) {
                                    triggers = new int[count][15];
                                }
                                for (int j = 0; j < count; j++) {
                                    // Every entry is written as optional prefixes, then x as a
                                    // short, y as a short and the type as a byte.
                                    short head = stream.readShort();
                                    // Flag and parameter are cleared per entry so values from the
                                    // previous entry never carry over.
                                    entry[3] = 0;
                                    entry[4] = 0;
                                    // negative values prefix the entry with a flag and/or a parameter
                                    if (head < 0) {
                                        // A head from -7 to -1 is a flag of head + 7, from 0 to 6.
                                        // A further negative short is then a parameter, and x
                                        // follows it. A head below -7 is itself the parameter. For
                                        // example, -5, -99, 120 gives flag 2, parameter 99 and x
                                        // 120, while -20, 64 gives flag 0, parameter 20 and x 64.
                                        if (head >= -7) {
                                            entry[3] = (short) (head + 7);
                                            short next;
                                            if ((next = stream.readShort()) < 0) {
                                                entry[4] = (short) Math.abs(next);
                                                entry[0] = stream.readShort();
                                            } else {
                                                entry[0] = next;
                                            }
                                        } else {
                                            entry[4] = (short) Math.abs(head);
                                            entry[0] = stream.readShort();
                                        }
                                    } else {
                                        entry[0] = head;
                                    }
                                    entry[1] = stream.readShort();
                                    entry[2] = (short) stream.readByte();
                                    if (section <= 2) {
                                        layers[section][j][0] = entry[2];
                                        layers[section][j][1] = entry[0];
                                        layers[section][j][2] = entry[1];
                                        layers[section][j][3] = entry[3];
                                    } else if (section == 3) {
                                        // Tile row is y / tileSize - 1, so y marks the cell's
                                        // bottom edge: y 24 lands in row 1. Rows outside the grid
                                        // are skipped, while the column is used unchecked.
                                        if (entry[1] / tileSize - 1 < mapRows && entry[1] / tileSize - 1 >= 0) {
                                            tiles[entry[0] / tileSize][entry[1] / tileSize - 1][0] = entry[2];
                                            tiles[entry[0] / tileSize][entry[1] / tileSize - 1][1] = entry[3];
                                        }
                                    } else if (section == 4) {
                                        objects[j][0] = entry[2];
                                        objects[j][1] = entry[0];
                                        // Sprite comes from the per-type objectSprites table and
                                        // decides the vertical offset applied next.
                                        objects[j][3] = objectSprites[entry[2]];
                                        if (objects[j][0] == 13 || objects[j][0] == 14) {
                                            objects[j][6] = 3;
                                        }
                                        // Flagged objects of types 11 to 14 are raised by exactly
                                        // one tile of 12; all others are raised by their sprite's
                                        // offset.
                                        if (objects[j][0] >= 11 && objects[j][0] <= 14 && entry[3] != 0) {
                                            objects[j][2] = (short) (entry[1] - 12);
                                        } else {
                                            objects[j][2] = (short) (entry[1] - spriteOffsets[objects[j][3]]);
                                        }
                                        objects[j][4] = entry[3];
                                        // Only the last two decimal digits of the parameter are
                                        // kept, so 199 becomes 99 and 250 becomes 50.
                                        objects[j][5] = (short) (entry[4] % 100);
                                        objects[j][7] = 0;
                                        objects[j][9] = 1;
                                        // Type 17 starts with slot 9 at 0 and takes its slot-12
                                        // value from enemy type 18's maximum hp.
                                        if (objects[j][0] == 17) {
                                            objects[j][9] = 0;
                                            objects[j][12] = (short) enemyMaxHp[18];
                                        }
                                        // Types 0 and 1 remember their starting y in slot 8, and
                                        // types 2 and 3 their starting x; other types leave it 0.
                                        if (objects[j][0] != 0 && objects[j][0] != 1) {
                                            if (objects[j][0] == 2 || objects[j][0] == 3) {
                                                objects[j][8] = objects[j][1];
                                            }
                                        } else {
                                            objects[j][8] = objects[j][2];
                                        }
                                        // Map objects never keep state 0, so only the four extra
                                        // slots carry -1.
                                        if (objects[j][6] == 0) {
                                            objects[j][6] = 1;
                                        }
                                        if (objects[j][0] == 9) {
                                            objects[j][6] = 2;
                                        }
                                        // Type 15 gets 15 in slot 7. Flag 3 becomes sprite 19 with
                                        // flag 0, and flag 5 becomes sprite 19 with flag 2.
                                        if (objects[j][0] == 15) {
                                            objects[j][7] = 15;
                                            if (objects[j][4] == 3) {
                                                objects[j][3] = 19;
                                                objects[j][4] = 0;
                                            } else if (objects[j][4] == 5) {
                                                objects[j][3] = 19;
                                                objects[j][4] = 2;
                                            }
                                        }
                                    } else if (section == 5) {
                                        enemies[j][0] = entry[2];
                                        // Slot 30 starts as the map type and is overwritten when
                                        // another type's stats are used.
                                        enemies[j][30] = enemies[j][0];
                                        enemies[j][1] = entry[0];
                                        enemies[j][2] = entry[1];
                                        enemies[j][11] = entry[0];
                                        // Parameter 99 sets slot 12 to -1 and, with a nonzero
                                        // flag, slot 4 to 1. Any other parameter sets slot 12 to
                                        // 1.
                                        if (entry[4] != 99) {
                                            enemies[j][12] = 1;
                                        } else {
                                            enemies[j][12] = -1;
                                            if (entry[3] != 0) {
                                                enemies[j][4] = 1;
                                            }
                                        }
                                        // On level 6 every enemy uses type 17's hp, damage and
                                        // reward and records 17 in slot 30, while slot 0 keeps the
                                        // map's type.
                                        if (level + 1 != 6) {
                                            enemies[j][13] = enemyMaxHp[enemies[j][0]];
                                            enemies[j][20] = enemyDamage[enemies[j][0]];
                                            enemies[j][21] = enemyReward[enemies[j][0]];
                                        } else {
                                            enemies[j][13] = enemyMaxHp[17];
                                            enemies[j][20] = enemyDamage[17];
                                            enemies[j][21] = enemyReward[17];
                                            enemies[j][30] = 17;
                                        }
                                        enemies[j][23] = -1;
                                        enemies[j][26] = -1;
                                        // Type-based overrides run after the parameter rule. Types
                                        // 13 to 15 force slot 12 to 0 even when the parameter was
                                        // 99.
                                        if (enemies[j][0] >= 11) {
                                            enemies[j][10] = 1;
                                        }
                                        if (enemies[j][0] == 11) {
                                            enemies[j][4] = 1;
                                        }
                                        if (enemies[j][0] == 13) {
                                            enemies[j][4] = 1;
                                            enemies[j][12] = 0;
                                        }
                                        if (enemies[j][0] == 14 || enemies[j][0] == 15) {
                                            enemies[j][4] = 1;
                                            enemies[j][12] = 0;
                                            // Types 14 and 15 take the position of enemy 0, so the
                                            // entry placed first in the section decides where they
                                            // start.
                                            enemies[j][1] = enemies[0][1];
                                            enemies[j][2] = enemies[0][2];
                                        }
                                        // Type 11 has half its hp on level index 32 and slot 12
                                        // set to 2 on level index 17.
                                        if (enemies[j][0] == 11) {
                                            if (level == 32) {
                                                enemies[j][13] = enemyMaxHp[11] / 2;
                                            } else if (level == 17) {
                                                enemies[j][12] = 2;
                                            }
                                        }
                                    } else if (section == 6) {
                                        // Type 27 is skipped once inventory slot 27 is nonzero or
                                        // quest 2 is in state 4. Any entry with parameter 99 is
                                        // also skipped in quest state 4. A skipped entry is still
                                        // read from the stream but leaves its slot null.
                                        if ((entry[2] != 27
                                                || entry[2] == 27 && inventory[27][1] == 0 && quests.states[2][1] != 4)
                                                && (entry[4] != 99 || entry[4] == 99 && quests.states[2][1] != 4)) {
                                            items[j] = new int[8];
                                            items[j][0] = entry[2];
                                            items[j][1] = entry[0];
                                            items[j][2] = entry[1];
                                            items[j][3] = 1;
                                            items[j][5] = entry[3];
                                        }
                                    } else if (section == 7) {
                                        // Slot 0 offsets the raw type by 19 to index the trigger
                                        // size tables; slot 10 keeps the raw type for comparison
                                        // with triggerId.
                                        triggers[j][0] = entry[2] + 19;
                                        triggers[j][1] = entry[0];
                                        triggers[j][2] = entry[1];
                                        triggers[j][10] = entry[2];
                                        triggers[j][14] = entry[0];
                                        if (triggers[j][10] == 5) {
                                            triggers[j][4] = 1;
                                        }
                                    }
                                }
                            }
                            stream.close();
                            mapStream = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The view is 320 pixels tall and starts at the map's bottom. With 40
                        // rows, 480 pixels, cameraY and maxCameraY are both 160.
                        cameraY = mapRows * tileSize - 320;
                        maxCameraY = mapRows * tileSize - 320;
                        cameraX = 0;
                        lastCameraX = 0;
                        bossStage = 0;
                        cameraOffset = 0;
                        mapWidth = mapColumns * tileSize;
                        // Index 0 is left alone because it drives this loading sequence; every
                        // other timer restarts at 0 for the new level.
                        for (int i = 0; i < counters.length; i++) {
                            if (i != 0) {
                                counters[i] = 0;
                            }
                        }
                        for (int i = 0; i < fadeCounters.length; i++) {
                            fadeCounters[i] = 0;
                        }
                        // New game only: x 16, and y two tiles above the bottom of the view, which
                        // is mapRows * 12 - 24. Later loads keep the previous position unless a
                        // level case below overrides it.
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
                        // start positions that differ from the default
                        if (level + 1 == 32) {
                            player[2] = mapRows * tileSize - tileSize * 3;
                            bossStage = 1;
                            // Save request is kept at 1 here, so the play state can show its
                            // notice and clear it.
                            if (saveRequested == 1) {
                                saveGame(1);
                            }
                        } else if (level + 1 == 31) {
                            player[2] = tileSize * 23;
                        } else if (level + 1 == 33) {
                            player[1] = 36;
                        } else if (level + 1 == 3) {
                            player[2] = mapRows * tileSize - (tileSize << 2);
                        } else if (level + 1 == 21) {
                            player[2] = 9 * tileSize;
                        } else if (level + 1 == 26) {
                            player[2] = 13 * tileSize;
                        } else if (level + 1 == 15) {
                            player[2] = mapRows * tileSize - tileSize * 7;
                        } else if (level + 1 == 29) {
                            player[2] = mapRows * tileSize - (tileSize << 3);
                        } else if (level + 1 == 20) {
                            player[2] = tileSize * 9;
                            cameraY = 0;
                        } else if (level + 1 == 27) {
                            // Starts 10 pixels below maxCameraY.
                            cameraY = mapRows * tileSize - 320 + 10;
                        } else if (level + 1 == 12) {
                            player[2] = tileSize * 23;
                        } else if (level + 1 == 6) {
                            player[2] = tileSize * 25;
                        } else if (level + 1 == 24) {
                            player[2] = tileSize * 23;
                        } else if (level + 1 == 30 || level + 1 == 31) {
                            player[1] = 36;
                            player[2] = tileSize * 25;
                        }
                        // Level type 5 starts the player with mode 1, every other type with mode
                        // 0.
                        if (levelTypes[level] == 5) {
                            initPlayer(0, 1);
                        } else {
                            initPlayer(0, 0);
                        }
                        shotPhase = 0;
                        shotTimer = 0;
                        projectileIndex = 0;
                        resetEnemies();
                        // messageTimers' length bounds both arrays, so messages must be at least
                        // as long.
                        for (int i = 0; i < messageTimers.length; i++) {
                            messageTimers[i] = 0;
                            messages[i] = null;
                        }
                        messageIndex = 0;
                        // These four levels keep cameraY from going above 0. Level 6 opens a
                        // dialogue only before story progress 2 outside the arena. Level 24 starts
                        // a cutscene with counters[51] at 1, and level 30 opens a dialogue while
                        // visitFlag is 0.
                        if (level + 1 == 6 || level + 1 == 24 || level + 1 == 30 || level + 1 == 31) {
                            clampCamera = true;
                            if (level + 1 == 6) {
                                if (storyProgress < 2 && arena.mode == 0) {
                                    startTalkFile(6, 0);
                                }
                            } else if (level + 1 == 24) {
                                cutscene = true;
                                counters[51] = 1;
                            } else if (level + 1 == 30 && visitFlag == 0) {
                                startTalkFile(9, 7);
                            }
                        }
                        if (level + 1 == 12 && storyProgress < 3) {
                            startTalkFile(7, 0);
                        }
                        comboCounters[0] = 0;
                        comboCounters[1] = 0;
                        effectCount = 0;
                        battleMode = 0;
                        // From story progress 4, weapon type 1 becomes type 3, which fires in two
                        // alternating phases.
                        if (storyProgress == 4 && weaponType == 1) {
                            weaponType = 3;
                        }
                        startX = player[1];
                    } else {
                        loadStep();
                    }
                    if (state == 2) {
                        counters[0]++;
                    }
                    break;
                }
            case 3:
            case 13:
                // While fading, this whole block is skipped and control falls through to the fade
                // code after it.
                if (!fading) {
                    if (state == 3) {
                        arena.tick();
                    }
                    if (counters[20] >= 1) {
                        advance(counters, 20, 8);
                    }
                    if (counters[21] >= 1) {
                        advance(counters, 21, 7);
                    }
                    // Timers 15 and 16 are idle at 0; once set above 0 they count up every frame.
                    if (counters[15] > 0) {
                        counters[15]++;
                    }
                    if (counters[16] > 0) {
                        counters[16]++;
                    }
                    advance(counters, 28, 3);
                    advance(counters, 40, 3);
                    updateEffects();
                    // Runs on the first frame no dialogue is open after the level-12 load dialogue
                    // ends. Setting progress to 3 makes this one-time, and it also stops that
                    // dialogue from being reopened on later loads.
                    if (level + 1 == 12 && storyProgress < 3 && !talking) {
                        messageBox.show("\u83b7\u5f97\u7af9\u8427\uff0c\u5de8\u9619", 1);
                        inventory[18][1]++;
                        storyProgress = 3;
                    }
                    // Pairs with the save made while loading level 32: the notice shows once and
                    // clearing the flag stops repeats.
                    if (saveRequested == 1 && level + 1 == 32) {
                        messageBox.show("\u5df2\u5b58\u6863", 1);
                        saveRequested = 0;
                    }
                    // Pickup is cancelled as soon as the player leaves action 6.
                    if (player[3] != 6 && counters[13] > 0) {
                        counters[13] = 0;
                    }
                    // picking up an item takes 20 frames
                    if (counters[13] > 0) {
                        counters[13]++;
                        if (counters[13] >= 20) {
                            counters[13] = 0;
                            // Item types up to 30 index the inventory directly; higher types are
                            // shifted down by 15, so type 40 goes to slot 25. Counts are capped at
                            // 99 and then written to records.
                            if (items[pickedItem][0] <= 30) {
                                inventory[items[pickedItem][0]][1]++;
                                if (inventory[items[pickedItem][0]][1] > 99) {
                                    inventory[items[pickedItem][0]][1] = 99;
                                }
                                records.setItem(items[pickedItem][0], inventory[items[pickedItem][0]][1], 0);
                            } else {
                                inventory[items[pickedItem][0] - 15][1]++;
                                if (inventory[items[pickedItem][0] - 15][1] > 99) {
                                    inventory[items[pickedItem][0] - 15][1] = 99;
                                }
                                records.setItem(items[pickedItem][0] - 15, inventory[items[pickedItem][0] - 15][1], 0);
                            }
                            if (state == 13) {
                                // Names use a different cutoff from the inventory: types below 46
                                // index itemNames directly and higher ones are shifted by 15.
                                if (items[pickedItem][0] < 46) {
                                    messages[messageIndex] = new StringBuffer().append("\u83b7\u5f97").append(itemNames[items[pickedItem][0]])
                                            .toString();
                                } else {
                                    messages[messageIndex] = new StringBuffer().append("\u83b7\u5f97").append(itemNames[items[pickedItem][0] - 15])
                                            .toString();
                                }
                                // Messages form a ring of three slots, overwriting the oldest.
                                messageIndex++;
                                if (messageIndex >= 3) {
                                    messageIndex = 0;
                                }
                            }
                            // Slot is freed, so later passes see no item there.
                            items[pickedItem] = null;
                        }
                    }
                    // Rebuilt every frame, so any larger jumpHeight lasts only while highJump
                    // stays true.
                    if (!highJump) {
                        jumpHeight = 20;
                    }
                    if (invincible && countUp(counters, 10, 17)) {
                        invincible = false;
                    }
                    handleKeys();
                    // At zero hp the player switches to action 5. A nonzero inventory slot 30
                    // starts reviving instead of losing. Otherwise, once the death timer runs out,
                    // an arena fight records result 5 and refills hp, and story play opens records
                    // screen 2.
                    if (hp <= 0 && !reviving) {
                        player[3] = 5;
                        if (inventory[30][1] > 0) {
                            reviving = true;
                            counters[12] = 0;
                            pressedKey = 0;
                        } else if (countUp(counters, 12, 18)) {
                            if (state == 3 && battleMode == 1) {
                                arena.results[0] = 5;
                                hp = maxHp;
                            } else {
                                records.show(2);
                                pressedKey = 0;
                                keyPressed = false;
                            }
                        }
                    }
                    movePlayer(player, 0);
                    // Action 15 on frame 8 launches a burst of five projectiles into consecutive
                    // slots. The index is not wrapped here, so it must be at most 10 when a burst
                    // starts or the 15-slot array is overrun.
                    if (player[3] == 15 && player[7] == 8) {
                        int facing = player[4];
                        if (null == projectiles) {
                            projectileIndex = 0;
                            projectiles = new int[15][];
                        }
                        for (int i = 0; i < 5; i++) {
                            if (null == projectiles[projectileIndex + i]) {
                                projectiles[projectileIndex + i] = new int[8];
                            }
                            // Facing right spawns at hitRight - 2 and facing left at hitLeft + 9,
                            // 20 pixels above the feet. Slot 4 runs 5 to 9 across the burst, and
                            // slots 5 and 6 keep the spawn point.
                            if (facing == 1) {
                                projectiles[projectileIndex + i][0] = hitRight - 2;
                            } else {
                                projectiles[projectileIndex + i][0] = hitLeft + 9;
                            }
                            projectiles[projectileIndex + i][1] = player[2] - 20;
                            projectiles[projectileIndex + i][2] = facing;
                            projectiles[projectileIndex + i][3] = 0;
                            projectiles[projectileIndex + i][4] = i + 5;
                            projectiles[projectileIndex + i][5] = projectiles[projectileIndex + i][0];
                            projectiles[projectileIndex + i][6] = projectiles[projectileIndex + i][1];
                        }
                        projectileIndex += 5;
                    }
                    // Actions 18 and 23 fire on frame 3. Weapon 1 fires only when no shots exist
                    // or the first shot's slot 3 is at least 100. Weapon 3 applies that gate only
                    // to phase 0, always fires phase 1, and toggles the phase every such frame
                    // even when phase 0 was blocked.
                    if ((player[3] == 18 || player[3] == 23) && player[7] == 3) {
                        if (weaponType == 1) {
                            if (null == shots || shots[0][3] >= 100) {
                                fire(player[4], 0);
                            }
                        } else if (weaponType == 3) {
                            if (shotPhase != 0 || shotPhase == 0 && (null == shots || shots[0][3] >= 100)) {
                                fire(player[4], shotPhase);
                            }
                            shotPhase++;
                            if (shotPhase == 2) {
                                shotPhase = 0;
                            }
                        }
                    }
                    if (jumping && (player[7] >= 0 || player[3] != 2)) {
                        // For jump types 1 and 2 in state 13, jumpSpeed decays by one per frame
                        // without a key press, down to 2.
                        if (jumpType == 1 || jumpType == 2) {
                            if (!keyPressed && state == 13 && jumpSpeed > 2) {
                                jumpSpeed--;
                            }
                            jump(jumpSpeed);
                        }
                        // Vertical speed is jumpHeight - counters[2] * 5, moved by speed * 3 / 4 +
                        // 1. At height 20 the rise is 16, 12, 8 and 4 pixels, the zero-speed frame
                        // is skipped, then the fall is 2, 6, 10, 14, 17 and 21 pixels.
                        if (jumpHeight - counters[2] * 5 < 0 || jumpHeight - counters[2] * 5 != 0) {
                            player[2] -= (jumpHeight - counters[2] * 5) * 3 / 4 + 1;
                        }
                        // Releasing the jump key while still rising skips ahead. At height 20 the
                        // counter jumps to 2, so speed drops to 10 and the rise ends early. Arena
                        // play, state 3, ignores this.
                        if ((!keyPressed && pressedKey == jumpKey || !keyHeld && heldKey == jumpKey) && state != 3
                                && jumpHeight - counters[2] * 5 > 0 && counters[2] <= jumpHeight / 5 - 2) {
                            counters[2] = jumpHeight / 5 - 2;
                        }
                    }
                    // Stops counting at counters[2] = 11, where speed is -35, so falling settles
                    // at 25 pixels per frame.
                    if (jumping && (player[7] >= 0 || player[3] != 2)
                            && (jumpHeight - counters[2] * 5 >= 0 || jumpHeight - counters[2] * 5 >= -30)) {
                        counters[2]++;
                    }
                    // World updates run in this order after the player moves, so they see this
                    // frame's player position.
                    updateObjects();
                    updateEnemies();
                    updateItems();
                    updatePlayerHits();
                    // On level index 23, enemy movement runs after the trigger check instead.
                    // Bosses of types 14 and 15 then take their own update. Contact hurts with
                    // type 13's damage when the boss frame has more than one part and the player
                    // is not invincible or guarding.
                    if (level != 23 && (!bossActive || bossActive && !cutscene)) {
                        updateEnemyAi();
                    }
                    updateShots();
                    updateProjectiles();
                    updateDrops();
                    updateSparks();
                    updateTraps();
                    checkTriggers();
                    if (level == 23) {
                        if (!bossActive || bossActive && !cutscene) {
                            updateEnemyAi();
                        }
                        if (null != enemies) {
                            for (int i = 0; i < enemies.length; i++) {
                                if (enemies[i][0] == 14 || enemies[i][0] == 15) {
                                    updateBoss(i);
                                    if (enemyFrames[enemies[i][0] + 2][enemies[i][5]].length != 1 && !cutscene && !invincible && !guarding
                                            && enemies[i][13] > 0 && bossHits()) {
                                        hurtPlayer(enemyDamage[13]);
                                    }
                                }
                            }
                        }
                    }
                    // Threshold is experienceBase + (playerLevel - 1) * 400: with base 100 at
                    // level 3 it is 900. That amount is subtracted so the excess carries over, and
                    // at most one level is gained per frame.
                    if (battleMode == 0 && playerLevel < 50 && !levelCapped && !talking
                            && experience >= experienceBase + (playerLevel + 1 - 2) * 400) {
                        previousStats[0] = playerLevel;
                        previousStats[1] = maxHp;
                        previousStats[2] = maxEnergy;
                        previousStats[3] = attack;
                        experience -= experienceBase + (playerLevel + 1 - 2) * 400;
                        playerLevel++;
                        maxHp += 20;
                        maxEnergy += 8;
                        hp = maxHp;
                        energy = maxEnergy;
                        // Attack grows 6% with truncation, so 50 becomes 53.
                        attack = attack * 106 / 100;
                        levelUpLines = null;
                        // Holds a title line and four before-and-after lines for level, hp, energy
                        // and attack, shown by popup 5.
                        levelUpLines = new String[5];
                        levelUpLines[0] = "\u7b49\u7ea7\u63d0\u5347";
                        levelUpLines[1] = new StringBuffer().append("\u7b49\u7ea7: ").append(previousStats[0]).append(" --> ")
                                .append(playerLevel).toString();
                        levelUpLines[2] = new StringBuffer().append("\u751f\u547d: ").append(previousStats[1]).append(" --> ")
                                .append(maxHp).toString();
                        levelUpLines[3] = new StringBuffer().append("\u5251\u6c14: ").append(previousStats[2]).append(" --> ")
                                .append(maxEnergy).toString();
                        levelUpLines[4] = new StringBuffer().append("\u653b\u51fb: ").append(previousStats[3]).append(" --> ")
                                .append(attack).toString();
                        openPopup(5);
                    }
                    updateUi();
                    this.quests.update();
                    // Boss stage 1 is set when level 32 loads. Once the boss is defeated with no
                    // dialogue open, the boss cutscene starts; bossActive makes this fire once. In
                    // other stages, an active quest in state 2 with slot 6 at 0 moves to state 3
                    // when its target point in slots 7 and 8 is reached.
                    if (bossStage == 1) {
                        this.quests.updateBossQuest();
                        QuestManager manager = this.quests;
                        if (manager.game.bossDefeated && !manager.game.talking && !manager.game.bossActive) {
                            manager.game.bossActive = true;
                            manager.game.cutscene = true;
                            manager.game.canvas.setScene(0);
                        }
                    } else {
                        QuestManager manager = this.quests;
                        if (manager.activeQuest != -1 && manager.states[manager.activeQuest][1] == 2
                                && manager.states[manager.activeQuest][6] == 0
                                && manager.isReached(manager.states[manager.activeQuest][7], manager.states[manager.activeQuest][8])) {
                            manager.states[manager.activeQuest][1] = 3;
                        }
                    }
                    updateHud();
                    if (state == 13) {
                        updateView();
                        // Focus is 8 pixels in from the edge of the sprite on the side the player
                        // faces.
                        if (player[4] == 1) {
                            focusX = player[1] + 8;
                        } else {
                            focusX = player[1] + playerWidth - 8;
                        }
                        // scroll the camera towards the side the player faces
                        if (!cutscene) {
                            // Camera approaches focusX - 60 when facing right and focusX - 180
                            // when facing left, at 12 pixels per frame without overshoot. With
                            // focusX 200 facing right and cameraX 100, it goes 112, 124, 136 and
                            // then stops at 140.
                            if (player[4] == 1) {
                                if (cameraX < focusX - 60) {
                                    cameraX += 12;
                                    if (cameraX >= focusX - 60) {
                                        cameraX = focusX - 60;
                                    }
                                } else if (cameraX > focusX - 60) {
                                    cameraX -= 12;
                                    if (cameraX <= focusX - 60) {
                                        cameraX = focusX - 60;
                                    }
                                }
                            } else if (cameraX > focusX - 180) {
                                cameraX -= 12;
                                if (cameraX <= focusX - 180) {
                                    cameraX = focusX - 180;
                                }
                            } else if (cameraX < focusX - 180) {
                                cameraX += 12;
                                if (cameraX >= focusX - 180) {
                                    cameraX = focusX - 180;
                                }
                            }
                            // Clamps to the 240-pixel view, from 0 to mapWidth - 240, and snaps to
                            // an edge when the focus is within 60 pixels of it. The second check
                            // catches maps narrower than 240, where the upper clamp goes negative.
                            if (cameraX < 0) {
                                cameraX = 0;
                            } else if (cameraX > mapWidth - 240) {
                                cameraX = mapWidth - 240;
                            } else if (player[4] == 1 && focusX < 60) {
                                cameraX = 0;
                            } else if (player[4] == 0 && focusX > mapWidth - 60) {
                                cameraX = mapWidth - 240;
                            }
                            if (cameraX < 0) {
                                cameraX = 0;
                            }
                        }
                        lastCameraX = cameraX;
                        if (!cutscene) {
                            // Normally keeps the player's feet 160 pixels into the 320-pixel view,
                            // or 144 on level index 23. The camera snaps up when the player rises
                            // above that line. Follow mode starts when the player is below it
                            // while falling or standing, unless the camera is already at
                            // maxCameraY.
                            if (level == 23) {
                                cameraBias = -16;
                            } else {
                                cameraBias = 0;
                            }
                            cameraSway = 0;
                            if (player[2] < cameraY + 160 + cameraBias && !cameraFollow) {
                                cameraY = player[2] - 160 - cameraBias;
                            } else if (player[2] > cameraY + 160 + cameraBias && maxCameraY != cameraY
                                    && (jumping && jumpHeight - counters[2] * 5 < 0 || !jumping)) {
                                cameraLocked = false;
                                cameraFollow = true;
                            }
                            // Follow ends once the player is rising again, has landed, or the
                            // camera reaches maxCameraY.
                            if (jumping && jumpHeight - counters[2] * 5 >= 0 && cameraFollow) {
                                cameraFollow = false;
                            }
                            if (cameraFollow) {
                                cameraY = player[2] - 160 - cameraBias;
                                if (!jumping) {
                                    cameraFollow = false;
                                }
                                if (cameraY > maxCameraY) {
                                    cameraY = maxCameraY;
                                    cameraFollow = false;
                                }
                            }
                            // Keeps at least 35 pixels between the top of the view and the
                            // player's feet, or 18 while frame slot 5 is between 12 and 15.
                            if (player[2] - 35 < cameraY && (player[5] < 12 || player[5] > 15)) {
                                cameraY = player[2] - 35;
                            } else if (player[2] - 18 < cameraY && player[5] >= 12 && player[5] <= 15) {
                                cameraY = player[2] - 18;
                            }
                            if ((clampCamera || level + 1 == 20) && cameraY < 0) {
                                cameraY = 0;
                            }
                        }
                        // Guarding lasts only while the player stays in action 4.
                        if (guarding && player[3] != 4) {
                            guarding = false;
                        }
                        // Prompt appears once the revive animation reaches frame 11 and the timer
                        // allows. reviveShown limits it to once, and input is cleared so a pending
                        // press is not applied to it.
                        if (reviving && player[6] >= 11 && !reviveShown && countUp(counters, 12, 8)) {
                            showConfirm("\u662f\u5426\u4f7f\u7528\u91cd\u751f\u77f3", 0, 0);
                            pressedKey = 0;
                            keyPressed = false;
                        }
                    }
                    break;
                }
                // Fade code cycles the increment through slots 0 to 3 by fadeCounters[4] % 4. When
                // it ends, level index 31 is loaded with full hp by restarting state 2 at counter
                // 0; that frame runs loadStep and the map is parsed on the next frame.
                fadeCounters[fadeCounters[4] % 4]++;
                if (countUp(fadeCounters, 4, 16)) {
                    fading = false;
                    level = 31;
                    counters[0] = 0;
                    hp = maxHp;
                    state = 2;
                }
                break;
            case 4:
                updateUi();
                break;
            case 16:
                handleKeys();
                break;
            case 17:
                {
                    // the small map is loaded over several frames
                    if (counters[0] == 1) {
                        if (null == smallMapPositions) {
                            // Same file is read twice, taking table 0 for positions and table 1
                            // for links.
                            smallMapPositions = new TextReader(getClass().getResourceAsStream("/smallMap.txt")).readTable(0);
                            smallMapLinks = new TextReader(getClass().getResourceAsStream("/smallMap.txt")).readTable(1);
                        }
                        buildSmallMap();
                    } else if (counters[0] == 3) {
                        if (null == smallMapImages) {
                            smallMapImages = new Image[10];
                            loadImages(0, 10, smallMapImages, "/smallMap");
                        }
                    } else if (counters[0] == 5) {
                        // Level index 32 is shown as index 17 on the small map.
                        if (level == 32) {
                            level = 17;
                        }
                        smallMapLevel = level + 1;
                        // Last matching row wins; with no match the previous small-map origin is
                        // kept.
                        for (int i = 0; i < smallMapPositions.length; i++) {
                            if (smallMapLevel == smallMapPositions[i][0]) {
                                smallMapX = smallMapPositions[i][1] - 5;
                                smallMapY = smallMapPositions[i][2] - 8;
                            }
                        }
                        messageBox.load("smallmaps.uid");
                    } else if (counters[0] == 7 && saveRequested == 1) {
                        saveGame(1);
                    }
                    counters[0]++;
                    if (counters[0] >= 10) {
                        state = 25;
                        updateView();
                        if (null == quests.missions) {
                            quests.missions = new TextReader(getClass().getResourceAsStream("/rwMission.txt")).readMissions();
                        }
                        counters[0] = 0;
                    }
                    break;
                }
            case 20:
            case 22:
                updateShop(0);
                break;
            case 25:
                if (saveRequested == 1) {
                    messageBox.show("\u5df2\u5b58\u6863", 1);
                    saveRequested = 0;
                }
                // Counter 18 cycles 0, 1, 2, 3 while the small map is open.
                counters[18]++;
                if (counters[18] >= 4) {
                    counters[18] = 0;
                }
                updateUi();
                break;
            case 27:
            case 34:
            case 35:
                updateUi();
                break;
            case 29:
                updateUi();
                break;
            default:
                break;
        }
        // Runs for every state, including the default one, so the canvas always sees this frame's
        // timers.
        canvas.sync(counters);
    }

    /**
     * Mode 0 reads /t/ptalk.txt. Any other mode reads the file named after the current triggerId,
     * so trigger 3 reads /t/3talk.txt. The dialogue comes from the static readDialogue; the
     * TextReader built before it is discarded. Setting talking pauses trigger checks.
     */
    public final void startTalk(int mode) {
        talking = true;
        this.dialogueMode = mode;
        counters[42] = talkTarget;
        dialogue = null;
        if (mode == 0) {
            new TextReader(getClass().getResourceAsStream("/t/ptalk.txt"));
            dialogue = TextReader.readDialogue("/t/ptalk.txt");
            return;
        }
        new TextReader(getClass().getResourceAsStream(new StringBuffer().append("/t/").append(triggerId).append("talk.txt").toString()));
        dialogue = TextReader.readDialogue(new StringBuffer().append("/t/").append(triggerId).append("talk.txt").toString());
    }

    /**
     * Like startTalk with mode 1, but the file number and target are given. startTalkFile(6, 0)
     * reads /t/6talk.txt.
     */
    public final void startTalkFile(int file, int target) {
        talking = true;
        dialogueMode = 1;
        counters[42] = target;
        dialogue = null;
        new TextReader(getClass().getResourceAsStream(new StringBuffer().append("/t/").append(file).append("talk.txt").toString()));
        dialogue = TextReader.readDialogue(new StringBuffer().append("/t/").append(file).append("talk.txt").toString());
    }

    /**
     * Overlap uses strict edges. A trigger covers x to x + width and y - height to y, and the
     * player box spans hitLeft to hitRight and hitTop to player[2]. A trigger at x 100, y 200
     * sized 24 by 36 covers 100 to 124 and 164 to 200. While inside, entering another trigger is
     * ignored, and only a trigger whose type matches triggerId can clear the state. The scan is
     * skipped entirely during dialogue.
     */
    private void checkTriggers() {
        if (null != triggers) {
            for (int i = 0; i < triggers.length; i++) {
                if (!talking) {
                    if (hitLeft < triggers[i][1] + triggerWidths[triggers[i][0]] && hitRight > triggers[i][1]
                            && player[2] > triggers[i][2] - triggerHeights[triggers[i][0]] && hitTop < triggers[i][2]) {
                        if (!inTrigger) {
                            triggerId = triggers[i][10];
                            inTrigger = true;
                            // Type-2 triggers mark themselves occupied in slot 11 and reset slot 3
                            // on entry, and clear slot 11 on exit.
                            if (triggers[i][10] == 2) {
                                triggers[i][11] = 1;
                                triggers[i][3] = 0;
                            }
                        }
                    } else if (triggerId == triggers[i][10] && inTrigger) {
                        inTrigger = false;
                        if (triggers[i][10] == 2) {
                            triggers[i][11] = 0;
                        }
                    }
                }
            }
        }
    }
}
