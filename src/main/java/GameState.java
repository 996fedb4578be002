/*
 * Central game state: it builds fixed lookup tables, loads the startup images and owns progress
 * values such as item counts, weapon levels, cleared stages and stats. The constructor runs in a
 * fixed order: tables, then images, then a QuestManager bound to this object, then a read of the
 * "yx" store to pick the load mode, then the GameScreen, TutorialFlow and SmsPurchase helpers, the
 * action table, loadState and finally music. setLevel derives stats from a level. The unlock
 * methods fill clearedStages from extraBytes and quest progress. resetGame wipes progress, and
 * saveSmsState persists purchase flags.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Graphics;

// Holds the game's state, loaded resources and saved progress.
public final class GameState {
   /**
    * Field initializers run before the constructor body, so this is already 12 when stepOffsets is
    * computed from it. Changing it rescales every entry of that table.
    */
   int tileSize = 12;
   public String promptTitle;
   /**
    * Stage number; the stage-select screen copies its cursor into it, and other branches set
    * fixed values such as 31 or 37 before returning to chapter 2.
    */
   public int stage;
   public Image splashImage;
   public Image logoImage;
   /** 画像リスト */
   Image[] titleImages;
   /**
    * Only the outer array of three slots is created here; each inner sheet array stays null until
    * something assigns it.
    */
   private Image[][] spriteSheets = new Image[3][];
   public Image[] frameImages;
   public Image[] iconImages;
   Image background;
   private Image effectImage;
   private Image critImage;
   private Image digitImage;
   public Image[] itemImages;
   public Image[] hudImages;
   /**
    * Indexed by the same sprite index as frameData and clickData, so entity sprites sit at
    * type+2.
    */
   private Image[] actorImages = new Image[25];
   public Image[] hudImages2;
   public Image[] markerImages;
   public Image[] enemyImages;
   public Image[] effectImages2;
   /**
    * Restored from the saved record together with loadIndex and loadCount, in the order
    * loadCount, loadProgress, loadIndex.
    */
   private int loadProgress;
   private int loadIndex;
   private int loadCount;
   public Image arrowImage;
   public GameScreen2 renderer;
   private InputStream dataStream;
   public int tipScrollX;
   /**
    * Indices read here: 10 (its parity drives the invulnerable blink), 22 (bar height step, 0 to 4), 25 (stripe
    * width), 28 (added to a projectile image index), 50 and 51 (overlay switches).
    */
   public int[] flags;
   /**
    * Four wipe counters. Each is multiplied by 20 (the first also by 30 for its width) to get the
    * size of one covering rectangle.
    */
   private int[] borderSizes;
   /**
    * Title menu entries; its length bounds cursor wrap-around on menu chapters other than 12, and
    * chapter 16 replaces it with two text lines.
    */
   private String[] menuItems;
   private Random random;
   /**
    * clickData[0].length splits frame part numbers: numbers below it are rectangles on the actor
    * sheet, and higher ones are equipment rectangles.
    */
   private short[][][] clickData;
   private short[][][] npcClickData;
   private short[][][] glowData;
   private short[][] effectRects;
   /**
    * effectFrames[f] lists the parts of frame f as {rectangle index, dx, dy}. animIndex[k]
    * is the ordered list of frame numbers for effect k, and dataBuffer[k] is used to centre
    * effect k.
    */
   private short[][][] effectFrames;
   private byte[][] animIndex;
   private byte[] dataBuffer;
   /**
    * Amount chosen in the buy or sell prompt; update keeps it between 1 and the allowed maximum
    * by wrapping around.
    */
   public int quantity;
   /**
    * Code of the open prompt, set by openPrompt; GameScreen2.drawDialog shows the quantity
    * prompt for 100.
    */
   public int promptCode;
   /**
    * scrollX, scrollY, scrollLimitX and scrollLimitY are the x, y, width and height of the source
    * rectangle for the next drawRegionPart call, filled by the loadTile calls and read right
    * after them.
    */
   private int scrollX;
   private int scrollY;
   private int scrollLimitX;
   private int scrollLimitY;
   /**
    * Each row is read as {stage id, x, y} when drawing icons and placing the map cursor.
    */
   private short[][] mapNodes;
   /**
    * One byte per stage, with 1 marking it. With 32 entries, every index written by the unlock
    * methods must fall in 0..31. The constructor always sets index 31.
    */
   private byte[] clearedStages;
   /**
    * Selected node on the travel map; 32 is handled as the free return trip, every other id costs
    * (mapNode - 1) * 10 money.
    */
   int mapNode;
   /**
    * Each pair is {index into clearedStages, threshold}. unlockByProgress marks that index once
    * questManager.pendingStage reaches the threshold.
    */
   private byte[][] unlockTable;
   /**
    * Each row is {stage id, link 1..4}; a link of -1 means no neighbour in that direction.
    */
   private short[][] mapLinks;
   private int mapCursorX;
   private int mapCursorY;
   /**
    * Key handled this tick, from the keypad or from handlePointer; branches set it to 0 once they
    * consume a press so later checks in the same pass ignore it.
    */
   public int keyCode;
   /**
    * The earlier key still in effect when a different touch arrived in battle; update reads it
    * only while lastKeyHeld is set.
    */
   public int lastKeyCode;
   private int savedKeyCode;
   /**
    * Last key code decoded from a touch; keeps its previous value when a touched button id has no
    * mapping.
    */
   public int pendingKeyCode;
   public boolean levelComplete;
   /**
    * Set while a key waits to be handled; most branches clear it so a press acts once, while
    * battle movement keys leave it set and repeat every tick.
    */
   public boolean actionPending;
   /**
    * Set by handlePointer when a different touch arrives in chapter 13 while a key is still
    * pending; update then also moves the player in the lastKeyCode direction each tick.
    */
   public boolean lastKeyHeld;
   /**
    * Forces one pass of key dispatch even without a new key; cleared at the end of that pass.
    */
   public boolean needsRedraw;
   /**
    * Must be 0 for the battle keys 8, 7, 9, 0, # and * to act.
    */
   int boostFlag;
   /**
    * Index 0 picks the sprite table and 5 the animation row in frameData; index 4 picks which of
    * the two direction maps updatePlayerTransform uses.
    */
   public int[] playerState;
   /**
    * Raised by items in `usePotion` and capped at `maxHp`; `mp` is capped at
    * `maxMp` the same way.
    */
   int hp;
   /**
    * Spent on weapon skills; the cost comes from weaponStats by weapon and level.
    */
   int mp;
   public int maxHp;
   public int maxMp;
   public int attackPower;
   private int[] statsBackup;
   String[] panelLines;
   public int playerLevel;
   /**
    * Selected weapon, 0 to 3; picks the attack state, the skill cost and the upgrade price.
    */
   public int currentWeapon;
   /**
    * Each weapon's value is written in index order by saveState, so the length of this array
    * fixes how many ints the save record holds for it.
    */
   public int[] weaponLevels;
   public int weaponsOwned;
   /**
    * Spent on fares, purchases and upgrades and earned from sales; clampMoney is called after
    * each sale.
    */
   int money;
   int experience;
   int expBase;
   private int actionTimer;
   /**
    * Per-weapon percentage of damage lost for each level the weapon's level trails the target's
    * level in slot 21.
    */
   private int[] decayRates;
   private int damageDealt;
   /**
    * Indexed as [weapon][row][level-1]: row 0 holds the base attack added to attackPower, row 1
    * the damage scale in percent, and row 4 the critical chance compared with randomInt(100).
    */
   short[][][] weaponStats;
   private int damageScale;
   /**
    * Strength given to the action last started by queueFirstAction or queueSecondAction.
    */
   private int attackTimer;
   /**
    * Player x from the end of the previous call; a collision with a wall or enemy puts
    * playerState[1] back to this value.
    */
   private int lastX;
   /**
    * Player y from the end of the previous call; landing tests require it to be above the surface
    * so the player can only land from above.
    */
   private int lastY;
   private int lastTop;
   /**
    * Horizontal edges of the player's box; launchProjectile launches a projectile 16 pixels left of one
    * of them, chosen by direction.
    */
   private int boxLeft;
   private int boxRight;
   /** プレイヤの当たり判定. altLeft: 左端, altRight: 右端, bodyTop: 上端, bodyBottom: 下端 */
   private int altLeft;
   private int altRight;
   private int bodyTop;
   private int bodyBottom;
   /**
    * Extra screen shift for the player sprite, added to the negated camera position when drawing
    * it.
    */
   private int flipOffsetX;
   private int flipOffsetY;
   private int playerTransform;
   private int entityTransform;
   /**
    * Player facing copied when an action starts.
    */
   private int savedDirection;
   /**
    * Read only in the test cooldown - flags[2] * 5. Setting flags[2] = cooldown / 5 + 1 always
    * makes that test negative: with cooldown 12, flags[2] becomes 3 and 12 - 15 = -3.
    */
   private int cooldown;
   /**
    * Indexed by entity type plus 2, giving the entity width used in the gate hit test.
    */
   private short[] spriteWidths;
   private short[] spriteHeights;
   /**
    * Indexed by actor type (entity type plus 2) and frame image; each row holds four offsets,
    * where values 0 and 2 are horizontal and 1 and 3 are vertical. A row with fewer than four
    * values leaves the previous box fields unchanged.
    */
   private short[][][] attackData;
   private short[][][] hurtBoxes;
   private int attackLeft;
   private int attackRight;
   private int attackBottom;
   private int attackTop;
   private int hurtLeft;
   private int hurtRight;
   private int hurtBottom;
   private int hurtTop;
   private int enemyAttackLeft;
   private int enemyAttackRight;
   private int enemyAttackBottom;
   private int enemyAttackTop;
   private int enemyHurtLeft;
   private int enemyHurtRight;
   private int enemyHurtBottom;
   private int enemyHurtTop;
   private int hitboxWidth;
   private int playerWidth;
   private int bottomPadding;
   /**
    * boxLeftInset - boxRightInset is the shift applied to the player position when the facing
    * changes.
    */
   private int boxLeftInset;
   private int boxRightInset;
   private int altLeftInset;
   /**
    * Twelve slots, allocated on first use, each holding value, x, y, age and critical flag; a
    * null slot is free.
    */
   private short[][] damageNumbers;
   private int[] stepOffsets;
   private int triggerX;
   private int triggerY;
   private int[] itemPrices;
   /**
    * Per-platform anchors, index 0 for entity type 14 and 1 for type 15, saved by the second
    * platform loop and read by the carry loop in the next call.
    */
   private int[] triggerXs;
   private int[] triggerYs;
   private byte[] enemyRadii;
   private byte[] entityHeights;
   private int[] enemyMaxHp;
   /**
    * Indexed by situation; only entry 11 is read here, as the damage dealt when a type-8 sprite
    * appears overlapping the box passed to inGoalArea.
    */
   private int[] enemyAttack;
   private int[] enemyLevels;
   private int[] expTable;
   /**
    * One row per entity. Column 0 is the type; entity sprites use table index type+2. Columns 1
    * and 2 are the position, 4 the facing, 5 the animation row and 7 the frame counter. Column 10
    * must be 1 for the entity to be drawn, 13 feeds the health bar and 14 the counter bar.
    */
   int[][] entities;
   /**
    * Half of it is added to an entity's x, so landing tests the tile column under the entity's
    * centre.
    */
   private int enemyWidth;
   private int entityHeight;
   private int tempA;
   private int yOffset;
   private int attackReach;
   private int attackBonus;
   /**
    * NPC rows: [0] sheet, [1] x, [2] y of the bottom edge, [4] facing, [5] frame, [10] id matched
    * against triggerId, [12] indicator kind (1 or 2).
    */
   public int[][] objects;
   /**
    * Top-left of the visible area; the shown visibility tests treat it as 240 pixels wide and 320
    * pixels high.
    */
   public int cameraX;
   public int cameraY;
   private int lastCameraX;
   private int cameraLimitX;
   private int scrollLock;
   public int levelWidth;
   /**
    * Map size in tiles, used to keep tileFlags indices in range before the collision scans read
    * it.
    */
   private int mapHeight;
   private int mapWidth;
   private int cameraOffset;
   private int cameraGoal;
   private int cameraBias;
   /**
    * Item rows: [0] kind (32 to 45 are drawn in the first item pass), [1] x, [2] y, [5] transform
    * index for kinds 40 to 42.
    */
   public int[][] dropSlots;
   private byte[][][] comboTable;
   /**
    * Each row is {item id, count}. The constructor writes the row index into column 0, and
    * resetGame zeroes column 1. Its 35 rows line up with the 35 entries of itemNames.
    */
   public int[][] itemCounts;
   int gravity;
   int spawnTimer;
   int[] pairCounts;
   /**
    * Up to three lines, each aged by its counter in messageFlags and cleared after 12 ticks.
    */
   public String[] messageLines;
   private byte[] messageFlags;
   int messageIndex;
   public int nearItemIndex;
   String[] itemNames;
   private int[] levelTypes;
   private int[] textColors;
   private int[][] stageFrames;
   private int[] frameCounts;
   /** 種類ごとのフレーム番号 */
   short[] spriteTypeTable;
   private int scrollMinX;
   private int scrollMinY;
   /** フレームごとの乗れる面の高さ */
   private int[] frameOffsets;
   /**
    * Prop rows: [0] kind, [1] x, [2] y, [3] image index or -1 for none, [4] transform index (0
    * draws plainly), [6] visibility (negative hides; 999 also hides in the front pass).
    */
   short[][] enemies;
   private int platformCount;
   /** プレイヤが押しているブロックの番号 */
   private int pushedBlock;
   /**
    * Indexed by entity type (`enemies[w][0]`); 0 lets that type take part in the hit checks in
    * `isPathClear`.
    */
   private short[] entityState;
   /** フレームごとの幅 */
   private int[] frameWidths;
   /** フレームごとの高さ */
   private int[] frameHeights;
   /**
    * Indexed [column][row]. Entry [0] is a tile image index, or -1 for an empty cell, and [1] is
    * a transform index where 0 means a plain draw.
    */
   private short[][][] tileFlags;
   /**
    * Up to three decoration layers, each a list of [type, x, y, flag] rows.
    */
   private short[][][] mapInfo;
   /**
    * Index of the type 18/19 switch the player last stood on; only that switch clears onSwitch
    * when the player leaves it.
    */
   private int switchIndex;
   /** 乗れるタイル番号の範囲 */
   private int blockTileMin;
   private int blockTileMax;
   /**
    * Maps the small transform indices stored in props, tiles and items to the value passed to
    * drawRegionAt.
    */
   public int[] rotations;
   private int[] speeds;
   /**
    * Only the first spriteCount rows are drawn. The array can be longer.
    */
   private int[][] monsters;
   private int spriteCount;
   public int panelLineCount;
   /**
    * The shot loop always reads exactly two rows, so projectiles needs at least two entries whenever it
    * is non-null.
    */
   int[][] projectiles;
   /**
    * Particle rows; only the first liveParticles are processed, and the array is dropped once that
    * count reaches zero.
    */
   private int[][] particles;
   /**
    * Number of live particles; removeDeadParticles lowers it each time it marks a particle for
    * removal.
    */
   private int liveParticles;
   private int shotSlot;
   /**
    * Speed tables indexed by particle type minus 5, so particle types must be at least 5; a value
    * is in thousandths of a 16-pixel step.
    */
   private short[] particleSpeedX;
   private short[] particleSpeedY;
   /**
    * Per-type horizontal offset, indexed by type minus 5, added to a right-moving particle's x so
    * that tile scans use its leading edge.
    */
   private byte[] hazardOffsetX;
   private byte[] hazardOffsetY;
   /**
    * Scratch value in removeDeadParticles: first the tile column of a wall hit, then, for types 8
    * and up, possibly the tile row of a ceiling hit.
    */
   private int collisionRow;
   /**
    * Selects the airborne checks (landing, ceiling) over the grounded ones (standing, fall
    * start); starting a fall sets it and dropping out of the chapter 13 map clears it.
    */
   public boolean airborne;
   public boolean talking;
   /** 立っている間(ボスの登場演出など)プレイヤはダメージを受けない */
   public boolean bossActive3;
   public boolean animating;
   public boolean bossDefeated;
   public boolean invulnerable;
   private boolean standingOn;
   /**
    * Both are reset at the end of each grounded pass, so every call must find support again or a
    * fall begins.
    */
   private boolean falling;
   private boolean cameraPinned;
   private boolean cameraFollowing;
   private boolean cutscene;
   public boolean pauseRequested;
   boolean inTrigger;
   private boolean jumping;
   private boolean playerVisible;
   /**
    * Boss-stage flag: with it the stage end waits 40 ticks instead of 20. Loading stages 6, 24, 30
    * and 31 (one-based) sets it.
    */
   private boolean bossStage;
   public boolean actionQueued;
   /**
    * Allows one queued second action while airborne; each use clears it and sets cooldown to 16.
    */
   public boolean eventPending;
   /**
    * Turned into flags[13] = 1 by the next down press in battle, then cleared.
    */
   public boolean nearItem;
   private boolean onSwitch;
   private boolean hudDirty;
   /**
    * Makes the next Fire press in battle leave the map through startTalk instead of attacking.
    */
   boolean exitRequested;
   private boolean inGame;
   /**
    * Treated as a prompt being open: most keys are ignored while it is set, confirm keys act on
    * the prompt and deactivate closes it.
    */
   public boolean active;
   /**
    * Set once every quest is done (QuestManager); leaving stage 31 with it set saves and opens
    * the ending, chapter 16.
    */
   public boolean allQuestsDone;
   public boolean useRebirthPrompt;
   private boolean actionLocked;
   public boolean panelOpen;
   private int weaponFrame;
   /**
    * Indexed [sprite][animation][part][field]: field 0 is the part index into clickData, fields 1
    * and 2 are x and y offsets from the sprite origin, and field 3 is a code that
    * updatePlayerTransform and updateEntityTransform map to a transform.
    */
   private short[][][][] frameData;
   private short[][][][] npcList;
   private short[][] weaponOffsets;
   /**
    * Indexed by actor type plus a set offset, then by action; each list gives the frame image
    * shown at each step of that action.
    */
   private short[][][] actionScript;
   /**
    * Indexed by actor type minus 13, so only types 13 to 15 read it; each value is the number of
    * steps a frame is held.
    */
   private byte[][][] animEvents;
   /**
    * Indexed by entity type plus 2: row 0 is the per-frame x step for state 4, and row 1 is the
    * step for states 5 and 12.
    */
   private byte[][][] movementPatterns;
   /**
    * Per-sprite tables. Row 1 holds a vertical offset for each attack frame, used while an entity
    * is in state 5 or 12.
    */
   private byte[][][] attackOffsets;
   /**
    * Selects which row of mapsize and areaRects handlePointer tests.
    */
   private int mapIndex;
   /**
    * Button id per touch rectangle, per map; handlePointer turns each id into a key code.
    */
   private int[][] areaTypes;
   /**
    * Touch rectangles per map as {x, y, width, height}; both edges count as inside.
    */
   private int[][][] areaRects;
   /**
    * Current screen; the switch in update and the page routing after it are keyed on this value,
    * for example 13 for battle and 25 for the travel map.
    */
   public int chapter;
   public String[][] dialogTexts;
   /**
    * Mode of the running talk, set by startTalk(mode) and startTalkFile (1); read when the talk's
    * fade ends: 0 opens the screen chosen by triggerId, 2 the task page.
    */
   private int talkMode;
   public int inVillage;
   /**
    * Screen passed to startTalk when leaving a map: triggerId, except that 5 becomes 6 once
    * stage is above 0.
    */
   public int talkGroup;
   public int triggerId;
   public QuestManager questManager;
   /**
    * Chapter restored when screen 777 is closed.
    */
   public int menuMode;
   /**
    * Start index in clearedStages for each of the five groups, six apart. It is read together with
    * extraBytes in unlockByItems.
    */
   private byte[] groupOffsets;
   /**
    * Record store handle, opened and closed inside the load branch of update.
    */
   private RecordStore recordStore;
   /**
    * Per-group count read by unlockByItems. Zero means the group adds nothing, and resetGame sets
    * every entry back to zero.
    */
   private byte[] extraBytes;
   /**
    * Becomes 1 only when the constructor finds that value at the start of record 1 in "yx";
    * resetGame returns it to 0.
    */
   private int loadMode;
   int archiveSaved;
   private int scrollBase;
   private int scrollStep;
   private byte mood;
   byte phase;
   /**
    * UI manager; its inputMask carries the decoded key to the active page.
    */
   public GameScreen gameScreen;
   public TutorialFlow tutorialFlow;
   /**
    * Set to 1 whenever a new game starts from the title menu.
    */
   private int nextAction;
   private int critFlag;
   SmsPurchase smsPurchase;
   private int promptStyle;
   private int altRightInset;
   public boolean highJump;
   public boolean reviveShown;
   public boolean reviving;
   /**
    * Set while the canvas is shown (GameScreen2.showNotify/hideNotify); key and pointer-release
    * events act only while it is set. releaseResources must not clear it.
    */
   public boolean running;
   int exitFlag;
   int rebirthCount;
   int subState;

   public GameState(GameScreen2 renderer) {
      int[] emptySlots = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
      this.flags = new int[70];
      this.borderSizes = new int[5];
      this.animIndex = new byte[][]{{7, 8, 7, 8}, {3, 4, 5, 6}, {0, 1, 2}, {0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10}, {5, 6}};
      this.dataBuffer = new byte[]{12, 6, 16, 32, 65, 24};
      this.clearedStages = new byte[32];
      this.unlockTable = new byte[][]{{0, 3}, {5, 15}, {6, 18}, {11, 35}, {12, 37}, {17, 53}, {18, 37}, {23, 47}, {24, 50}, {29, 69}};
      this.keyCode = 0;
      this.lastKeyCode = 0;
      this.savedKeyCode = 0;
      this.pendingKeyCode = 0;
      this.levelComplete = false;
      this.actionPending = false;
      this.lastKeyHeld = false;
      this.needsRedraw = false;
      this.hp = 100;
      this.mp = 80;
      this.maxHp = 100;
      this.maxMp = 80;
      this.attackPower = 20;
      this.statsBackup = new int[4];
      this.playerLevel = 1;
      this.currentWeapon = 0;
      this.weaponLevels = new int[]{1, 1, 1, 1};
      this.weaponsOwned = 1;
      this.expBase = 500;
      this.decayRates = new int[]{21, 14, 4, 10};
      this.cooldown = 20;
      byte[] stepDeltas = new byte[]{-2, -4, 2, 4};
      this.spriteWidths = new short[]{19, 19, 24, 27, 25, 33, 26, 12, 39, 30, 32, 37, 18, 35, 19, 63, 16, 16, 44, 28, 28, 18, 49, 29, 23};
      this.spriteHeights = new short[]{39, 39, 35, 35, 35, 41, 22, 21, 26, 26, 30, 45, 16, 42, 42, 78, 27, 27, 75, 39, 40, 22, 53, 43, 45};
      // Each entry is a multiple of tileSize, with tileSize / 2 added for half steps. With
      // tileSize 12 the table is 0, 42, 84, 126, 168, 144, 102, 60, 30: it rises to a peak and
      // falls back.
      this.stepOffsets = new int[]{0, 3 * this.tileSize + this.tileSize / 2, 7 * this.tileSize, 10 * this.tileSize + this.tileSize / 2, 14 * this.tileSize, 12 * this.tileSize, 8 * this.tileSize + this.tileSize / 2, 5 * this.tileSize, 2 * this.tileSize + this.tileSize / 2};
      this.itemPrices = new int[]{0, 0};
      this.triggerXs = new int[]{0, 0};
      this.triggerYs = new int[]{0, 0};
      this.enemyRadii = new byte[]{23, 23, 23, 32, 0, 0, 26, 0, 15, 24, 38, 26, 38};
      this.entityHeights = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 36, 36, 0, 0, 0};
      // The four tables from here through expTable each hold 19 entries and are read by the same
      // index.
      this.enemyMaxHp = new int[]{630, 2200, 816, 4500, 1, 1, 405, 450, 750, 1596, 1, 45000, 15000, 75000, 75000, 75000, 150000, 5000, 592};
      this.enemyAttack = new int[]{42, 90, 36, 96, 10, 30, 17, 11, 42, 62, 76, 68, 48, 88, 88, 88, 108, 28, 82};
      this.enemyLevels = new int[]{4, 10, 3, 9, 0, 4, 2, 1, 5, 6, 7, 7, 5, 9, 9, 9, 11, 3, 8};
      this.expTable = new int[]{100, 120, 110, 230, 60, 160, 80, 70, 140, 150, 180, 1900, 1200, 2600, 2600, 2600, 3600, 600, 190};
      // Five groups of byte pairs. The fourth group has three pairs where the others have four, so
      // code that walks a group cannot assume a fixed length.
      this.comboTable = new byte[][][]{{{4, 2}, {7, 4}, {6, 3}, {17, 17}}, {{4, 5}, {0, 6}, {2, 7}, {12, 18}}, {{5, 8}, {9, 9}, {8, 10}, {11, 19}}, {{5, 11}, {10, 12}, {13, 20}}, {{1, 14}, {2, 15}, {3, 16}, {16, 21}}};
      this.itemCounts = new int[35][2];
      this.spawnTimer = 6;
      this.pairCounts = new int[2];
      this.messageLines = new String[3];
      this.messageFlags = new byte[]{0, 0, 0};
      this.itemNames = new String[]{"\u8865\u8840\u836f", "\u8865\u6c14\u836f", "\u4e4c\u9e26\u7fbd", "\u72fc\u7259", "\u523a\u732c\u8089", "\u4e4c\u9e26\u5599", "\u94dc\u62a4\u8155", "\u94c1\u5f13\u5f26", "\u9ed1\u7ffc\u819c", "\u91d1\u6761", "\u98de\u71d5\u4ee4\u724c", "\u51dd\u8840\u73e0", "\u67f3\u6728\u6761", "\u9c81\u73ed\u673a\u677c", "\u62a4\u5fc3\u955c", "\u7384\u6e05\u4e39", "\u864e\u7eb9\u8170\u5e26", "\u805a\u4e49\u5e16", "\u96d5\u9f99\u7af9\u8427", "\u71d5\u5b50\u56fe", "\u795e\u673a\u4e2d\u67a2", "\u5343\u5e74\u6df7\u6c8c", "\u4e03\u65e5\u8349", "\u9c9c\u7af9\u7b0b", "\u98de\u71d5\u9556", "\u7af9\u7b80\u6b8b\u5377", "\u9752\u94dc\u9152\u6a3d", "\u5730\u56fe", "\u9f99\u7389\u9879\u94fe", "\u84dd\u6676\u77f3", "\u91cd\u751f\u7b26", "\u7ea2\u6676\u77f3", "\u7d2b\u6676\u77f3", "\u9ec4\u6676\u77f3", "\u7eff\u6676\u77f3"};
      // Holds 38 entries, the same count as stageFrames, so one stage number can index both.
      // Several stageFrames rows are empty arrays.
      this.levelTypes = new int[]{1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 1, 3, 1, 2, 3, 4, 5};
      this.textColors = new int[]{12180445, 12180445, 10351357, 0, 0, 16165960};
      this.stageFrames = new int[][]{{4, 6, 7, 22}, {4, 6, 7, 22}, {4, 6, 7, 22}, {4, 6, 7, 22}, {4, 6, 7, 22}, {9}, {0, 2, 4, 22}, {0, 2, 4, 22}, {0, 2, 4, 22}, {0, 2, 4, 22}, {0, 2, 4, 22}, {12}, {5, 8, 9, 22}, {5, 8, 9, 22}, {5, 8, 9, 22}, {5, 8, 9, 22}, {5, 8, 9, 22}, {11}, {5, 10, 22}, {5, 10, 22}, {5, 10, 22}, {5, 10, 22}, {5, 10, 22}, {13, 14, 15}, {2, 3, 22}, {0, 1, 3, 22}, {0, 1, 3, 22}, {0, 1, 3, 22}, {0, 1, 3, 22}, {16}, {16}, {17, 18, 19, 20, 21}, {11}, new int[0], new int[0], new int[0], new int[0], {0}};
      this.frameCounts = new int[]{10, 11, 11, 10, 12, 7};
      this.spriteTypeTable = new short[]{0, 0, 0, 0, 1, 2, 3, 8, 9, 11, 13, 14, 14, 16, 16, 17, 21, 22, 27, 28, 29, 30};
      this.frameOffsets = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 4, 5};
      byte[] stepPattern = new byte[]{0, 1, 2, 2};
      this.platformCount = 0;
      this.pushedBlock = 0;
      this.entityState = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, -1, -1, -1, -1, -1, -1, 1, 0, -1, -1, 1, 1};
      this.mapInfo = new short[3][][];
      this.rotations = new int[]{0, 2, 1, 5, 3, 6};
      this.speeds = new int[]{0, 6, 3, 5};
      this.spriteCount = 0;
      this.panelLineCount = 1;
      this.liveParticles = 0;
      this.particleSpeedX = new short[]{1000, 940, 766, 500, 174};
      this.particleSpeedY = new short[]{0, 342, 643, 866, 985};
      this.hazardOffsetX = new byte[]{17, 15, 11, 10, 8};
      this.hazardOffsetY = new byte[]{9, 9, 12, 14, 17};
      this.airborne = false;
      this.talking = false;
      this.bossActive3 = false;
      this.animating = false;
      this.bossDefeated = false;
      this.invulnerable = false;
      this.standingOn = false;
      this.falling = false;
      this.cameraPinned = false;
      this.cameraFollowing = false;
      this.cutscene = false;
      this.pauseRequested = false;
      this.inTrigger = false;
      this.jumping = false;
      this.playerVisible = true;
      this.bossStage = false;
      this.actionQueued = false;
      this.eventPending = false;
      this.nearItem = false;
      this.onSwitch = false;
      this.hudDirty = false;
      this.exitRequested = false;
      this.inGame = false;
      this.active = false;
      this.allQuestsDone = false;
      this.useRebirthPrompt = false;
      this.actionLocked = false;
      this.panelOpen = false;
      this.weaponOffsets = new short[][]{{10, -31}, {12, -32}, {12, -33}, {11, -32}, {20, -27}, {14, -32}, {23, -26}, {10, -34}, {10, -30}, {10, -19}};
      this.animEvents = new byte[][][]{{new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], {19}, new byte[0], {19}, new byte[0], {19}, new byte[0], {19}, {31}, {31}, {4}, new byte[0], new byte[0]}, {new byte[0], {15}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], {19}, new byte[0], {19}, new byte[0], new byte[0], new byte[0], new byte[0], {5}}, {new byte[0], {15}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], {19}, new byte[0], {19}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], {5}}};
      this.movementPatterns = new byte[][][]{{new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {new byte[0], {6, 9, 9}}, {new byte[0], new byte[0]}, {new byte[0], {6, 9, 9}}, {new byte[0], {0, 3, 27}}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {{2, -2, 2, -2}, {0, 27}}, {new byte[0], {0, 8, 12}}, {new byte[0], {0, 20, 6}}, {new byte[0], {0, 30, 12}}, {new byte[0], new byte[0]}, {new byte[0], {6, 12, 12}}, {new byte[0], {6, 15, 18}}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]}};
      this.attackOffsets = new byte[][][]{{new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {new byte[0], {0, -6}}, {new byte[0], new byte[0]}, {new byte[0], {0, -6}}, {new byte[0], {0, -3}}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {new byte[0], {0, -3}}, {new byte[0], new byte[0]}, {new byte[0], {0, -9, 0, -2, 0}}, {new byte[0], {0, -10}}, {new byte[0], new byte[0]}, {new byte[0], {-3, -6, -6, -6, -6, 0}}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]}};
      this.mapIndex = 0;
      this.areaTypes = new int[][]{{0, 1, 2, 3, 4, 5, 8}, {2, 7}, {6, 7}, {9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 6, 7}};
      this.areaRects = new int[][][]{{{0, 296, 40, 24}, {52, 296, 20, 24}, {80, 296, 20, 24}, {110, 296, 20, 24}, {136, 296, 20, 24}, {166, 296, 20, 24}, {200, 296, 35, 24}}, {{0, 296, 40, 24}, {200, 296, 35, 24}}, {{0, 296, 40, 24}, {200, 296, 35, 24}}, {{20, 175, 40, 27}, {61, 175, 40, 27}, {101, 175, 40, 27}, {141, 175, 40, 27}, {20, 215, 40, 27}, {61, 215, 40, 27}, {101, 215, 40, 27}, {141, 215, 40, 27}, {20, 255, 40, 27}, {61, 255, 40, 27}, {101, 255, 40, 27}, {0, 296, 40, 24}, {200, 296, 35, 24}}};
      this.chapter = 1;
      this.inVillage = 0;
      this.groupOffsets = new byte[]{0, 6, 12, 18, 24};
      this.extraBytes = new byte[]{0, 0, 0, 0, 0};
      this.loadMode = 0;
      this.archiveSaved = 0;
      this.mood = 0;
      this.phase = 0;
      this.promptStyle = 0;
      this.renderer = renderer;
      this.splashImage = loadImage("/sp");
      this.logoImage = loadImage("/logo1");
      this.arrowImage = loadImage("/jian");
      this.random = new Random();
      // QuestManager receives this instance before the record store is read. resetGame and
      // unlockByProgress later read and write its pendingStage, stageTable and related fields.
      this.questManager = new QuestManager(this);

      // Sets column 0 of every itemCounts row to the row's own index, so it holds the item id.
      // Column 1 stays at its default 0 here.
      for(int i = 0; i < this.itemCounts.length; ++i) {
         this.itemCounts[i][0] = i;
      }

      // Stage 31 is marked unconditionally, before any saved data is read. resetGame does not
      // touch clearedStages.
      this.clearedStages[31] = 1;
      // hudImages2 has no initializer, so it is always null at this point, and the ten images with
      // prefix "/jm" are always requested here.
      if (null == this.hudImages2) {
         this.hudImages2 = new Image[10];
         loadImages(0, 10, this.hudImages2, "/jm");
      }

      // The first int of the "yx" record selects the load mode.
      try {
         // Passing true creates the store when it is absent, and an empty store leaves loadMode at
         // 0. Only record 1 is consulted. Any exception, including a missing record 1, is printed
         // and leaves loadMode at the 0 assigned earlier. The store stays referenced by
         // recordStore and is not closed in this block.
         this.recordStore = RecordStore.openRecordStore("yx", true);
         if (this.recordStore.getNumRecords() != 0) {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(this.recordStore.getRecord(1));
            if (new DataInputStream(byteStream).readInt() == 1) {
               this.loadMode = 1;
            } else {
               this.loadMode = 0;
            }
         } else {
            this.loadMode = 0;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // These helpers receive this instance and are created after questManager and all the tables.
      // saveSmsState reads smsPurchase.sentFlags and smsPurchase.orderLimit, so it cannot run
      // before this line.
      this.gameScreen = new GameScreen(this);
      this.tutorialFlow = new TutorialFlow(this);
      this.smsPurchase = new SmsPurchase(this);
      this.actionScript = null;
      // The short table is parsed from the "/action.txt" resource through ResourceReader before
      // loadState runs.
      this.actionScript = (new ResourceReader(this.getClass().getResourceAsStream("/action.txt"))).readShortTable();
      // loadState runs only after every helper object exists, and music starts last, once state
      // has been loaded.
      this.loadState();
      this.renderer.startMusic();
   }

   /**
    * Derives three base stats from level. maxHp and maxMp grow linearly: level 3 gives 100 +
    * 40 = 140 and 80 + 16 = 96. attackPower starts at 20 and grows 6% per level, truncated to an
    * integer at each step: level 2 gives 2120 / 100 = 21, and level 3 gives 2226 / 100 = 22. For
    * level 0 or below the loop never runs, so attackPower keeps its previous value while maxHp
    * falls under 100 (level 0 gives 80).
    */
   public final void setLevel(int level) {
      this.maxHp = 100 + 20 * (level - 1);
      this.maxMp = 80 + 8 * (level - 1);

      for(int i = 1; i <= level; ++i) {
         if (i == 1) {
            this.attackPower = 20;
         } else {
            this.attackPower = this.attackPower * 106 / 100;
         }
      }

   }

   /**
    * Clearing the sign bit makes the value non-negative before the remainder, so the result lies
    * in 0..bound-1. For example, nextInt() = -7 becomes 2147483641, and % 10 gives 1. bound must
    * be positive, because zero throws ArithmeticException.
    */
   private int randomInt(int bound) {
      return (this.random.nextInt() & Integer.MAX_VALUE) % bound;
   }

   /**
    * For each group with a non-zero count n, marks clearedStages from groupOffsets[i] through
    * groupOffsets[i] + n inclusive, which is n + 1 stages. Group 1 with n = 2 marks indices 6, 7
    * and 8. It then applies the progress-based unlocks too, so one call covers both sources.
    */
   private void unlockByItems() {
      for(int i = 0; i < 5; ++i) {
         if (this.extraBytes[i] != 0) {
            for(int j = 0; j <= this.extraBytes[i]; ++j) {
               this.clearedStages[this.groupOffsets[i] + j] = 1;
            }
         }
      }

      this.unlockByProgress();
   }

   /**
    * Marks every stage whose threshold has been reached; it only sets entries and never clears
    * them. With pendingStage 37, the pairs with thresholds 3 through 37 qualify, so stages 0, 5,
    * 6, 11, 12 and 18 are marked. After resetGame, pendingStage is -1, which is below every
    * threshold, so nothing is marked.
    */
   private void unlockByProgress() {
      for(int i = 0; i < this.unlockTable.length; ++i) {
         if (this.questManager.pendingStage >= this.unlockTable[i][1]) {
            this.clearedStages[this.unlockTable[i][0]] = 1;
         }
      }

   }

   /**
    * Returns progress to a new-game state: item counts, weapon levels, money, experience, extraBytes
    * and the quest fields in questManager. In stageTable only row 0 keeps 1 in column 1, and all
    * other rows get 0. clearedStages, flags and the stats from setLevel are left unchanged. With
    * mode 1 the reset state is also passed to saveState(0); any other mode changes memory only. A
    * save failure is printed and swallowed, and the in-memory reset still stands.
    */
   private void resetGame(int mode) {
      this.loadMode = 0;

      int i;
      for(i = 0; i < this.itemCounts.length; ++i) {
         this.itemCounts[i][1] = 0;
      }

      this.playerLevel = 1;

      for(i = 0; i < this.weaponLevels.length; ++i) {
         this.weaponLevels[i] = 1;
      }

      this.weaponsOwned = 1;
      this.money = this.experience = 0;

      for(i = 0; i < this.extraBytes.length; ++i) {
         this.extraBytes[i] = 0;
      }

      this.questManager.inStageBonus = false;
      this.questManager.bonusValue = 0;
      this.questManager.thingCount[31] = 0;
      this.questManager.activeStage = -1;
      this.questManager.currentStage = 0;

      for(i = 0; i < this.questManager.stageTable.length; ++i) {
         if (i == 0) {
            this.questManager.stageTable[i][1] = 1;
         } else {
            this.questManager.stageTable[i][1] = 0;
         }
      }

      this.questManager.pendingStage = -1;
      this.mood = 0;
      this.phase = 0;
      this.hp = 100;
      this.mp = 80;
      this.currentWeapon = 0;
      if (mode == 1) {
         try {
            this.saveState(0);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   // Writes the purchase flags and limit to the "yxSms" record store.
   public final void saveSmsState() {
      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream dataOut = new DataOutputStream(byteStream);

         // Record layout is one byte per sentFlags entry, followed by orderLimit as a four-byte
         // int. writeByte keeps only the low eight bits of each value, so any reader must use the
         // same order and flag count.
         for(int i = 0; i < this.smsPurchase.sentFlags.length; ++i) {
            dataOut.writeByte(this.smsPurchase.sentFlags[i]);
         }

         dataOut.writeInt(this.smsPurchase.orderLimit);
         this.recordStore = RecordStore.openRecordStore("yxSms", true);
         // Record 1 is overwritten when the store already has records. Otherwise addRecord creates
         // it, and in a fresh store the first record gets id 1, so later calls find it at the same
         // id.
         if (this.recordStore.getNumRecords() != 0) {
            this.recordStore.setRecord(1, byteStream.toByteArray(), 0, byteStream.toByteArray().length);
         } else {
            this.recordStore.addRecord(byteStream.toByteArray(), 0, byteStream.toByteArray().length);
         }

         // If any earlier step throws, the catch prints the trace and closes the store, so it
         // is not left open.
         this.recordStore.closeRecordStore();
         dataOut.close();
         byteStream.close();
      } catch (Exception e) {
         e.printStackTrace();
         this.closeStore();
      }
   }

   /*
    * Keeps the game's shared runtime state and draws parts of it. It writes a fixed run of progress
    * values to one record store and reads a separate store's flags back into smsPurchase. It builds
    * entity sprites part by part from frame tables, offset by the camera, and draws boss health and
    * counter bars, floating damage numbers and the current quest line. It also steps the panel and
    * scene timers held in the flags array. The clip fields (scrollX, scrollY, scrollLimitX,
    * scrollLimitY) are shared scratch space: each loadTile call fills them and the drawRegionPart
    * call right after reads them, and drawQuestText only shows the text that updateQuestText last
    * built.
    */

   /**
    * Reads only record 1 of the "yxSms" store: one byte per sentFlags slot, then orderLimit. That
    * store is separate from the "yx" store saveState writes. If the store is empty nothing
    * changes, but opening with true still creates it. If a read fails part way, the fields read
    * so far stay updated, the exception is printed and the store is closed.
    */
   private void loadState() {
      try {
         recordStore = RecordStore.openRecordStore("yxSms", true);
         if (recordStore.getNumRecords() != 0) {
            ByteArrayInputStream stream_11 = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream stream_12 = new DataInputStream(stream_11);

            for (int loadIndex = 0; loadIndex < this.smsPurchase.sentFlags.length; loadIndex++) {
               this.smsPurchase.sentFlags[loadIndex] = stream_12.readByte();
            }
            this.smsPurchase.orderLimit = stream_12.readInt();

            // Flag slot 32 set to 1 forces spawnTimer to 99 after loading.
            if (this.smsPurchase.sentFlags[32] == 1) {
               this.spawnTimer = 99;
            }
            stream_12.close();
            stream_11.close();
         }
         recordStore.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
         closeStore();
      }

   }

   /**
    * Serialises progress in a fixed order: the argument (kept in loadMode), item counts,
    * playerLevel, weapon levels, weaponsOwned, money, experience, extra bytes, quest state, mood,
    * phase, hp, mp, currentWeapon, six smsPurchase retry counters and the three load counters. Any reader
    * must use the same order and the same array lengths, because no lengths are written.
    */
   public final void saveState(int mode) {
      try {
         loadMode = mode;
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         DataOutputStream dataOut = new DataOutputStream(byteOut);
         dataOut.writeInt(loadMode);

         for (int i = 0; i < this.itemCounts.length; i++) {
            dataOut.writeInt(this.itemCounts[i][1]);
         }

         dataOut.writeInt(this.playerLevel);
         for (int i = 0; i < this.weaponLevels.length; i++) {
            dataOut.writeInt(this.weaponLevels[i]);
         }

         dataOut.writeInt(this.weaponsOwned);
         dataOut.writeInt(this.money);
         dataOut.writeInt(this.experience);

         for (int i = 0; i < this.extraBytes.length; i++) {
            dataOut.writeByte(this.extraBytes[i]);
         }

         dataOut.writeBoolean(this.questManager.inStageBonus);
         dataOut.writeInt(this.questManager.bonusValue);
         dataOut.writeInt(this.questManager.thingCount[31]);
         dataOut.writeInt(this.questManager.activeStage);
         dataOut.writeInt(this.questManager.currentStage);

         // Only column 1 of each stage row is saved, as a short, so values outside the short
         // range are cut off.
         for (int i = 0; i < this.questManager.stageTable.length; i++) {
            dataOut.writeShort(this.questManager.stageTable[i][1]);
         }
         dataOut.writeInt(this.questManager.pendingStage);
         dataOut.writeByte(this.mood);
         dataOut.writeByte(this.phase);
         dataOut.writeInt(this.hp);
         dataOut.writeInt(this.mp);
         dataOut.writeInt(this.currentWeapon);
         dataOut.writeInt(this.smsPurchase.retryCountD);
         dataOut.writeInt(this.smsPurchase.retryCountA);
         dataOut.writeInt(this.smsPurchase.retryCountB);
         dataOut.writeInt(this.smsPurchase.retryCountC);
         dataOut.writeInt(this.smsPurchase.retryCountF);
         dataOut.writeInt(this.smsPurchase.retryCountE);
         dataOut.writeInt(this.loadCount);
         dataOut.writeInt(this.loadProgress);
         dataOut.writeInt(this.loadIndex);
         recordStore = RecordStore.openRecordStore("yx", true);
         // The first addRecord on an empty store creates record 1, so later saves overwrite it
         // with setRecord and the store holds a single snapshot.
         if (recordStore.getNumRecords() != 0) {
            recordStore.setRecord(1, byteOut.toByteArray(), 0, byteOut.toByteArray().length);
         } else {
            recordStore.addRecord(byteOut.toByteArray(), 0, byteOut.toByteArray().length);
         }
         recordStore.closeRecordStore();
         dataOut.close();
         byteOut.close();
      } catch (Exception e) {
         e.printStackTrace();
         closeStore();
      }
   }

   /**
    * Closes recordStore after a failed read or write. A store that is already closed throws,
    * and that is ignored.
    */
   private void closeStore() {
      try {
         if (recordStore != null) {
            recordStore.closeRecordStore();
         }
      } catch (Exception e) {
      }
   }

   /**
    * Maps the frame part's field-3 code to the transform value passed to drawRegionPart. The
    * second branch is the mirrored map used when playerState[4] is not 0. Codes with no branch,
    * such as 5, leave playerTransform as the previous call set it.
    */
   private void updatePlayerTransform(int frame) {
      if (this.playerState[4] == 0) {
         if (this.frameData[playerState[0]][playerState[5]][frame][3] == 0) {
            this.playerTransform = 2;
         } else if ((this.frameData[playerState[0]][playerState[5]][frame][3] == 1)) {
            this.playerTransform = 6;

         } else if ((this.frameData[playerState[0]][playerState[5]][frame][3] == 2)) {
            this.playerTransform = 1;
         } else if ((this.frameData[playerState[0]][playerState[5]][frame][3] == 3)) {
            this.playerTransform = 5;

         } else if ((this.frameData[playerState[0]][playerState[5]][frame][3] == 4)) {
            this.playerTransform = 0;
         } else if ((this.frameData[playerState[0]][playerState[5]][frame][3] == 6)) {
            this.playerTransform = 3;
         }

      } else {
         if (this.frameData[playerState[0]][playerState[5]][frame][3] == 0) {
            this.playerTransform = 0;
         } else if ((this.frameData[playerState[0]][playerState[5]][frame][3] == 1)) {
            this.playerTransform = 5;

         } else if ((this.frameData[playerState[0]][playerState[5]][frame][3] == 2)) {
            this.playerTransform = 3;
         } else if ((this.frameData[playerState[0]][playerState[5]][frame][3] == 3)) {
            this.playerTransform = 6;
         } else if ((this.frameData[playerState[0]][playerState[5]][frame][3] == 4)) {
            this.playerTransform = 2;
         } else if ((this.frameData[playerState[0]][playerState[5]][frame][3] == 6)) {
            this.playerTransform = 1;
         }
      }
   }

   /**
    * The entity version of updatePlayerTransform, reading the sprite at type+2. Each facing branch
    * handles a different set of codes, and any unhandled code keeps the entityTransform left by
    * the previous part, so the result can depend on part order.
    */
   private void updateEntityTransform(int entityIndex, int frame) {
      if (this.entities[entityIndex][4] == 0) {
         if (this.frameData[entities[entityIndex][0] + 2][entities[entityIndex][5]][frame][3] == 0) {
            this.entityTransform = 2;
         } else if ((this.frameData[entities[entityIndex][0] + 2][entities[entityIndex][5]][frame][3] == 2)) {
            this.entityTransform = 1;

         } else if ((this.frameData[entities[entityIndex][0] + 2][entities[entityIndex][5]][frame][3] == 4)) {
            this.entityTransform = 0;
         } else if ((this.frameData[entities[entityIndex][0] + 2][entities[entityIndex][5]][frame][3] == 6)) {
            this.entityTransform = 3;
         }

      } else {
         if (this.frameData[entities[entityIndex][0] + 2][entities[entityIndex][5]][frame][3] == 0) {
            this.entityTransform = 0;
         } else if ((this.frameData[entities[entityIndex][0] + 2][entities[entityIndex][5]][frame][3] == 1)) {
            this.entityTransform = 5;
         } else if ((this.frameData[entities[entityIndex][0] + 2][entities[entityIndex][5]][frame][3] == 2)) {
            this.entityTransform = 3;
         } else if ((this.frameData[entities[entityIndex][0] + 2][entities[entityIndex][5]][frame][3] == 3)) {
            this.entityTransform = 6;

         } else if ((this.frameData[entities[entityIndex][0] + 2][entities[entityIndex][5]][frame][3] == 4)) {
            this.entityTransform = 2;
         } else if ((this.frameData[entities[entityIndex][0] + 2][entities[entityIndex][5]][frame][3] == 6)) {
            this.entityTransform = 1;
         }
      }
   }

   /**
    * Clears tempA before each entity is drawn.
    */
   private void resetTemp() {
      this.tempA = 0;
   }

   /**
    * Copies one x, y, width, height source rectangle into the clip fields. drawEntity then passes
    * these straight to drawRegionPart, so nothing may change them in between.
    */
   private void loadTileFromMap(int mapIndex, int tileIndex) {
      this.scrollX = clickData[mapIndex][tileIndex][0];
      this.scrollY = clickData[mapIndex][tileIndex][1];
      this.scrollLimitX = clickData[mapIndex][tileIndex][2];
      this.scrollLimitY = clickData[mapIndex][tileIndex][3];
   }

   private void loadDefaultTile(int tileIndex) {
      this.scrollX = glowData[0][tileIndex][0];
      this.scrollY = glowData[0][tileIndex][1];
      this.scrollLimitX = glowData[0][tileIndex][2];
      this.scrollLimitY = glowData[0][tileIndex][3];
   }

   /**
    * Same rectangle copy, but taken from a table the caller passes in.
    */
   private void loadTileFromArray(short[][] tileMap, int tileIndex) {
      this.scrollX = tileMap[tileIndex][0];
      this.scrollY = tileMap[tileIndex][1];
      this.scrollLimitX = tileMap[tileIndex][2];
      this.scrollLimitY = tileMap[tileIndex][3];
   }

   /**
    * Returns 10 to the power exponent-1, so the argument counts digit places from 1. For example,
    * powerOfTen(4) gives 1000 and powerOfTen(1) gives 1. Zero or negative arguments also give 1
    * because the loop never runs.
    */
   private static int powerOfTen(int exponent) {
      int safeExponent = exponent;
      int result = 1;
      if (safeExponent != 1) {
         for (int step = 0; step < safeExponent - 1; step++) {
            result *= 10;
         }
      }
      return result;
   }

   /**
    * Draws boss bars first, then the entity's sprite if it is near the view. The camera offsets
    * passed to drawRegionPart turn world positions into screen positions.
    */
   private void drawEntity(int entityIndex) {
      int entityId;
      // Boss bars appear only in chapter 13 while a boss is active, for living entities of type
      // 9, 11 to 13 or 16.
      if (this.bossStage && chapter == 13 && entities[entityIndex][13] > 0) {
         entityId = entities[entityIndex][0];
         if ((entityId == 9) || ((entityId >= 11) && (entityId <= 13)) || (entityId == 16)) {
            if (stage != 17) {
               this.renderer.drawFrame(0x00ff00, 57, 64, 102, 6);
               if (entities[entityIndex][13] > 0) {
                  if (entities[entityIndex][0] == 9) {
                     // Bar width in pixels is the health percent, so it fits the 100-pixel
                     // inner frame. For example, 150 health of a 300 maximum gives 50. Type
                     // 9 takes its maximum from slot 17 instead of its own type slot.
                     this.renderer.fillRect(0xff0000, 58, 65, (entities[entityIndex][13] * 100) / enemyMaxHp[17], 4);
                  } else {
                     this.renderer.fillRect(0xff0000, 58, 65, (entities[entityIndex][13] * 100) / enemyMaxHp[entities[entityIndex][0]], 4);
                  }
               }
            } else {
               this.renderer.drawFrame(0x00ff00, 37, 72, 102, 4);
               if (entities[entityIndex][13] > 0) {
                  if (entities[entityIndex][0] == 9) {
                     this.renderer.fillRect(0xff0000, 38, 73, (entities[entityIndex][13] * 100) / enemyMaxHp[17], 2);
                  } else {
                     this.renderer.fillRect(0xff0000, 38, 73, (entities[entityIndex][13] * 100) / enemyMaxHp[entities[entityIndex][0]], 2);
                  }
               }
            }

            // The yellow bar shrinks as column 14 counts toward its limit, 50 or 80 for type
            // 16. For example, 20 of 50 gives (50-20)*100/50 = 60 pixels. Stage 23 draws it
            // higher up the screen.
            if (this.actionLocked) {
               if (stage + 1 == 24) {
                  this.renderer.drawFrame(0x241e09, 57, 190, 102, 4);

                  if (entities[entityIndex][0] != 16) {
                     this.renderer.fillRect(0xe8ea35, 58, 191, (0x32 - entities[entityIndex][14]) * 100 / 0x32, 2);
                  } else {
                     this.renderer.fillRect(0xe8ea35, 58, 191, (80 - entities[entityIndex][14]) * 100 / 80, 2);
                  }
                  this.renderer.drawImageAt(this.hudImages2[7], 95, 185, 0, 0, 0);

               } else {

                  this.renderer.drawFrame(0x241e09, 57, 230, 102, 4);

                  if (entities[entityIndex][0] != 16) {
                     this.renderer.fillRect(0xe8ea35, 58, 231, (0x32 - entities[entityIndex][14]) * 100 / 0x32, 2);
                  } else {
                     this.renderer.fillRect(0xe8ea35, 58, 231, (80 - entities[entityIndex][14]) * 100 / 80, 2);
                  }
                  this.renderer.drawImageAt(this.hudImages2[7], 95, 225, 0, 0, 0);
               }

            }

         }
      }
      // Sentinel values in column 12 (9999 or more, negative, or 11) and animation -1 mean the
      // entity is not drawn.
      if (entities[entityIndex][10] == 1) {
         if ((entities[entityIndex][12] >= 9999) || (entities[entityIndex][5] == -1) || (entities[entityIndex][12] < 0) || (entities[entityIndex][12] == 11)) {
            return;
         }

         // Culls against a 240 by 320 view with a 32-pixel side margin. An entity counts as
         // visible if its x span meets that band, its foot y is at or below the camera top, and
         // y-48 is above the bottom edge.
         if ((entities[entityIndex][1] <= this.cameraX + 240 + 32) && (entities[entityIndex][1] + this.spriteWidths[entities[entityIndex][0] + 2] >= this.cameraX - 32) && (entities[entityIndex][2] >= this.cameraY) && (entities[entityIndex][2] - 48 <= this.cameraY + 320)) {
            resetTemp();
            // Attack states 5 and 12 raise or lower the whole sprite by the offset for the
            // current frame. Past the end of the table the offset falls back to 0.
            if (((this.entities[entityIndex][3] == 5) || this.entities[entityIndex][3] == 12) && (this.attackOffsets[this.entities[entityIndex][0] + 2][1].length > 0)) {

               if (this.entities[entityIndex][7] < this.attackOffsets[this.entities[entityIndex][0] + 2][1].length) {
                  this.yOffset = this.attackOffsets[this.entities[entityIndex][0] + 2][1][this.entities[entityIndex][7]];
               } else {
                  this.yOffset = 0;
               }
            } else {
               this.yOffset = 0;
            }
            if (this.entities[entityIndex][4] == 1) {
               for (int frame = 0; frame < this.frameData[this.entities[entityIndex][0] + 2][this.entities[entityIndex][5]].length; frame++) {
                  this.updateEntityTransform(entityIndex, frame);
                  // Part indexes beyond the sprite's rectangle table are skipped rather than
                  // drawn.
                  if (this.frameData[this.entities[entityIndex][0] + 2][this.entities[entityIndex][5]][frame][0] <= this.clickData[this.entities[entityIndex][0] + 2].length - 1) {
                     // Type 13 with column 18 set swaps its base part 0 for rectangle 1.
                     if ((this.entities[entityIndex][0] == 13) && (this.entities[entityIndex][18] == 1) && (this.frameData[this.entities[entityIndex][0] + 2][this.entities[entityIndex][5]][frame][0]) == 0) {
                        this.loadTileFromMap(this.entities[entityIndex][0] + 2, 1);
                     } else {
                        this.loadTileFromMap(this.entities[entityIndex][0] + 2, this.frameData[this.entities[entityIndex][0] + 2][this.entities[entityIndex][5]][frame][0]);
                     }
                     this.renderer.drawRegionPart(this.actorImages[this.entities[entityIndex][0] + 2], this.scrollX, this.scrollY, this.scrollLimitX, this.scrollLimitY, this.entities[entityIndex][1] + this.frameData[this.entities[entityIndex][0] + 2][this.entities[entityIndex][5]][frame][1], this.entities[entityIndex][2] + this.frameData[this.entities[entityIndex][0] + 2][this.entities[entityIndex][5]][frame][2], 0, this.entityTransform, -this.cameraX, -this.cameraY + this.yOffset);
                  }
               }
            } else {
               // The mirrored facing places each part from the right edge: x + width - (scrollLimitX
               // + offset). For example, sprite width 40, part offset 5 and clip width 10
               // draw at x+25.
               for (int frame = 0; frame < this.frameData[this.entities[entityIndex][0] + 2][this.entities[entityIndex][5]].length; frame++) {
                  this.updateEntityTransform(entityIndex, frame);
                  if (this.frameData[this.entities[entityIndex][0] + 2][this.entities[entityIndex][5]][frame][0] <= this.clickData[this.entities[entityIndex][0] + 2].length - 1) {
                     this.loadTileFromMap(this.entities[entityIndex][0] + 2, this.frameData[this.entities[entityIndex][0] + 2][this.entities[entityIndex][5]][frame][0]);
                     this.renderer.drawRegionPart(this.actorImages[this.entities[entityIndex][0] + 2], this.scrollX, this.scrollY, this.scrollLimitX, this.scrollLimitY, this.entities[entityIndex][1] + this.spriteWidths[this.entities[entityIndex][0] + 2] - (this.scrollLimitX + this.frameData[this.entities[entityIndex][0] + 2][this.entities[entityIndex][5]][frame][1]), this.entities[entityIndex][2] + this.frameData[this.entities[entityIndex][0] + 2][this.entities[entityIndex][5]][frame][2], 0, this.entityTransform, -this.cameraX, -this.cameraY + this.yOffset);
                  }
               }

            }

         }

      }

   }

   /**
    * Marks the scene active, which lets updateTimers ramp flags 45 and 69. The third argument is
    * kept in promptStyle.
    */
   public final void openPrompt(String title, int code, int style) {
      this.active = true;
      this.promptTitle = title;
      this.promptCode = code;
      this.promptStyle = style;
   }

   /**
    * The panel, when panelOpen is set, opens and closes in three phases on flags 45 and 46. Flag
    * 45 rises to 3 (6 for five lines). Flag 46 then counts to 12 (18). After that, flag 45 falls
    * by one each tick, and when it reaches 0 both flags reset and panelOpen clears.
    */
   private void updateTimers() {
      if (panelOpen) {
         if (this.flags[46] == 0) {
            this.flags[45]++;
            if ((panelLineCount != 5 && this.flags[45] >= 3) || (panelLineCount == 5 && this.flags[45] >= 6)) {
               this.flags[46] = 1;
               if (panelLineCount != 5) {
                  this.flags[45] = 3;
               } else {
                  this.flags[45] = 6;
               }
            }
         } else {
            this.flags[46]++;
            if ((panelLineCount != 5 && this.flags[46] >= 12) || (panelLineCount == 5 && this.flags[46] >= 18)) {
               this.flags[45]--;
               if (this.flags[45] == 0) {
                  this.flags[46] = 0;
                  panelOpen = false;
               }
            }
         }
      }

      // The active scene shares flag 45 with the panel, nudging it up to 3, and separately
      // counts flag 69 up to 5.
      if (active) {
         if (this.flags[45] < 3) {
            this.flags[45]++;
         }
         if (this.flags[69] < 5) {
            this.flags[69]++;
         }
      }
   }

   /**
    * Closes an open panel at once by zeroing its two counters.
    */
   public final void closePanel() {

      if (panelOpen) {
         this.flags[45] = 0;
         this.flags[46] = 0;
         panelOpen = false;
      }
   }

   /**
    * Clears flag 69 too, which only an active scene increments.
    */
   public final void deactivate() {
      if (active) {
         this.flags[45] = 0;
         this.flags[46] = 0;
         this.flags[69] = 0;
         this.active = false;
      }
   }

   /**
    * The line count is stored in panelLineCount, and updateTimers reads it to choose the longer
    * 5-line timing. Five lines also get a scroll base of 32 and step 1, while every other count
    * gets base 0 and step 2.
    */
   public final void openPanel(int lineCount) {
      panelOpen = true;
      this.panelLineCount = lineCount;

      if (lineCount == 5) {
         this.scrollBase = 32;
         this.scrollStep = 1;
      } else {
         this.scrollBase = 0;
         this.scrollStep = 2;
      }
   }

   /**
    * Draws each non-null entry as up to four digits taken from a strip of 10-by-13 digit cells,
    * at x = digit*10. Columns 0 to 2 hold value, x and y, and column 4 set to 1 adds the bag
    * image before the number.
    */
   private void drawDamageNumbers() {
      if (null != this.damageNumbers) {
         for (int entryIndex = 0; entryIndex < damageNumbers.length; entryIndex++) {
            if (null != this.damageNumbers[entryIndex]) {
               short damage = this.damageNumbers[entryIndex][0];
               short baseX = this.damageNumbers[entryIndex][1];
               short baseY = this.damageNumbers[entryIndex][2];

               int remaining = damage;
               int startDigit = 0;

               if (this.damageNumbers[entryIndex][4] == 1) {
                  int check = damage;
                  int digits = 0;
                  while (check > 0) {
                     check /= 10;
                     digits++;
                  }
                  if (digits != 1) {
                     // With more than one digit, the bag shifts 10 pixels right per extra
                     // digit. For example, 305 has 3 digits, so the bag goes at baseX-7,
                     // baseY-11.
                     this.renderer.drawImageAt(this.critImage, 10 * (digits - 1) + baseX - 27, baseY - 19 + 8, 0, -this.cameraX, -this.cameraY);
                  }
               }

               // Walks the thousands, hundreds, tens and ones places. The first nonzero place
               // sets startDigit, so numbers are left-aligned at baseX with an 11-pixel step.
               // For 305, the 3 goes at baseX, the 0 at baseX+11 and the 5 at baseX+22.
               for (int placeValue = 4; placeValue > 0; placeValue--) {
                  int placeAmount = remaining / powerOfTen(placeValue);
                  remaining %= powerOfTen(placeValue);

                  // The ones place always draws, so a damage of 0 still shows a single 0.
                  if (placeAmount > 0 || placeValue == 1) {
                     if (startDigit == 0) {
                        startDigit = placeValue;
                     }
                     this.renderer.drawRegionPart(this.digitImage, placeAmount * 10, 0, 10, 13, baseX + 11 * (startDigit - placeValue), baseY, 0, 0, -this.cameraX, -this.cameraY);
                  } else {
                     // a zero is drawn only when a higher place already holds a digit
                     boolean hasHigherDigit = false;
                     int higher = damage;
                     // Rescans from the top place of the original value. For the tens place
                     // of 305, the hundreds place gives 3, so the zero is drawn.
                     for (int higherPlace = 4; higherPlace > placeValue; higherPlace--) {
                        if (higher / powerOfTen(higherPlace) > 0) {
                           hasHigherDigit = true;
                           break;
                        }
                        higher %= powerOfTen(higherPlace);
                     }
                     if (hasHigherDigit) {
                        this.renderer.drawRegionPart(this.digitImage, placeAmount * 10, 0, 10, 13, baseX + 11 * (startDigit - placeValue), baseY, 0, 0, -this.cameraX, -this.cameraY);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Rebuilds questName from the active stage row, clearing it first so every early return leaves
    * either a fresh string or null. Column 6 at -1 means talk to the NPC in column 4. Otherwise
    * column 7 picks the goal kind and column 8 picks its condition row.
    */
   private void updateQuestText() {
      if (this.questManager.activeStage == -1) {
         this.questManager.questName = null;
         return;
      }

      this.questManager.questName = null;

      // A finished stage (column 1 equal to 3) shows completion text only in chapters 13 and 25;
      // elsewhere questName stays null. Stage 31 of chapter 13 is left out of this check.
      if ((this.questManager.stageTable[this.questManager.activeStage][1] == 3) && (this.questManager.stageTable[this.questManager.activeStage][6] != -1) && ((this.stage != 31) || (this.chapter != 13))) {
         if (chapter == 13) {
            this.questManager.questName = "任务完成，菜单可选回村";
         } else if (chapter == 25) {
            this.questManager.questName = "任务完成";
         }
         return;
      }

      if (this.questManager.stageTable[this.questManager.activeStage][6] == -1) {
         this.questManager.questName = "和" + this.gameScreen.npcNames[this.questManager.stageTable[this.questManager.activeStage][4]] + "对话";
         return;
      }

      // Goal kinds 0 to 30 show the item name with progress and target. For example, 2 collected
      // of a required 5 reads "name 2/5". Kind 31 uses the condition row's column 2 as the
      // monster name and the kill count kept in slot 31.
      if (this.questManager.stageTable[this.questManager.activeStage][7] <= 30) {
         this.questManager.questName = this.itemNames[this.questManager.stageTable[this.questManager.activeStage][7]] + " " + this.questManager.thingCount[this.questManager.stageTable[this.questManager.activeStage][7]] + "/" + this.questManager.thing[this.questManager.stageTable[this.questManager.activeStage][7]][this.questManager.stageTable[this.questManager.activeStage][8]][1];
      } else if (this.questManager.stageTable[this.questManager.activeStage][7] == 31) {
         this.questManager.questName = this.gameScreen.enemyNames[this.questManager.thing[this.questManager.stageTable[this.questManager.activeStage][7]][this.questManager.stageTable[this.questManager.activeStage][8]][2]] + " " + this.questManager.thingCount[31] + "/" + this.questManager.thing[this.questManager.stageTable[this.questManager.activeStage][7]][this.questManager.stageTable[this.questManager.activeStage][8]][1];
      } else if (this.questManager.stageTable[this.questManager.activeStage][7] == 32) {
         this.questManager.questName = "鱼肠升到2级";
      } else {
         this.questManager.questName = "找到剑侠";
      }
   }

   /**
    * Draws nothing while talking is set, without a quest string, or outside chapters 13 and 25.
    * Chapter 13 draws the text at the top-left, and chapter 25 draws it at x 120 near the bottom.
    */
   private void drawQuestText() {
      if (null != this.questManager.questName) {
         if (((this.chapter == 13 || this.chapter == 25) && this.questManager.activeStage != -1) && !this.talking) {
            if (this.chapter == 13) {
               this.renderer.drawText(0xff0000, this.questManager.questName, 0, 32, 0);
            } else {
               this.renderer.drawText(0xff0000, this.questManager.questName, 120, 298 - 7, 1 | 16);
            }
         }
      }
   }

   /*
    * GameState keeps one level's data (tile map, props, enemies, NPCs, items, player, shots and
    * effects) and draws it back to front in drawWorld, one pass per frame. World coordinates go to
    * the renderer along with the negated camera position. Each drawRegionPart call reads its source
    * rectangle from scrollX, scrollY, scrollLimitX and scrollLimitY right after a loadTile call, so a
    * loadTile call must come before every region draw. Drawing also changes state: enemy effect
    * frame indices move forward and reset, and flags[22] ramps up or down, so drawWorld should run
    * exactly once per frame.
    */
   // Level state and drawing of the play field.

   // Draws the level: background, props, tiles, enemies, items, NPCs, the player,
   // shots, projectiles, effects and the screen overlays.
   private void drawWorld(Graphics g) {
      // Background numbers start at 1, hence the minus one. For example, levelTypes[stage]
      // = 3 fills with textColors[2].
      renderer.fillScreen(textColors[levelTypes[stage] - 1]);
      // Screen mode 13 draws the world 8 pixels higher
      if (chapter == 13 && boostFlag == 0) {
         // This shift is undone before drawMidLayer, reapplied after it and undone again at the
         // end of the world drawing. The shifts must stay paired, or later draws and the next
         // frame would be offset.
         g.translate(0, -8);
      }
      // Backgrounds 1 to 3 draw the backdrop at y 200 plus a fixed-colour band at y 287.
      // Background 5 repeats the backdrop six times at 48 px steps, aligned to the bottom of the
      // 320 px screen. Background 4 and others draw nothing extra here.
      if (levelTypes[stage] < 4) {
         renderer.drawImageAt(spriteSheets[1][0], 0, 200, 0, 0, 0);
         renderer.fillRect(6992566, 0, 287, 240, 40);
      } else if (levelTypes[stage] == 5) {
         for (int i1 = 0; i1 < 6; i1++) {
            renderer.drawImageAt(spriteSheets[1][0], i1 * 48, 320 - spriteSheets[1][0].getHeight(), 0, 0, 0);
         }
      }
      // The last four props are drawn behind the tiles
      if (null != enemies) {
         // Starts at enemies.length - 4, so it assumes props holds at least four rows. Those last
         // rows are drawn before the tiles and end up behind them.
         for (int i1 = enemies.length - 4; i1 < enemies.length; i1++) {
            // Culling keeps a prop whose box overlaps the 240 x 320 view, widened by 32 px to
            // the right and 16 px below. Kind 21 is left out of this back pass, and kind 17
            // out of the front pass.
            if (enemies[i1][3] != -1 && enemies[i1][0] != 21 && enemies[i1][6] > -1
                  && cameraX <= enemies[i1][1] + frameWidths[enemies[i1][3]] && cameraX + 240 + 32 >= enemies[i1][1]
                  && cameraY <= enemies[i1][2] + frameHeights[enemies[i1][3]] && cameraY + 320 + 16 >= enemies[i1][2]) {
               // The marker position comes from row enemies.length - 3, not from the row being
               // drawn.
               if (enemies[i1][0] == 6 && enemies[i1][6] != 999) {
                  renderer.drawImageAt(hudImages[4], enemies[enemies.length - 3][1] + 12, enemies[enemies.length - 3][2] - 5, 36,
                        -cameraX, -cameraY);
               }
               // For kind 20, the marker x offset is 15 when the prop is untransformed and 25
               // when it has a transform.
               if (enemies[i1][0] == 20) {
                  if (enemies[i1][4] == 0) {
                     renderer.drawImageAt(hudImages[1], enemies[i1][1] + 15, enemies[i1][2] - 8, 36, -cameraX, -cameraY);
                  } else {
                     renderer.drawImageAt(hudImages[1], enemies[i1][1] + 25, enemies[i1][2] - 8, 36, -cameraX, -cameraY);
                  }
               }
               if (enemies[i1][4] == 0) {
                  renderer.drawImageAt(spriteSheets[2][enemies[i1][3]], enemies[i1][1], enemies[i1][2], 0, -cameraX, -cameraY);
               } else {
                  renderer.drawRegionAt(spriteSheets[2][enemies[i1][3]], enemies[i1][1], enemies[i1][2], 0, rotations[enemies[i1][4]],
                        -cameraX, -cameraY);
               }
            }
         }
      }
      if (null != tileFlags) {
         // Columns run from one left of the camera to one past its right edge. For example,
         // cameraX = 100 gives 100 / 12 - 1 = 7 through 340 / 12 = 28. Rows run from the bottom
         // of the view upward, and the bounds test skips cells outside the map.
         for (int i1 = cameraX / tileSize - 1; i1 < (cameraX + 240) / tileSize + 1; i1++) {
            for (int i2 = (cameraY + 320) / tileSize; i2 >= cameraY / tileSize; i2--) {
               if (i1 >= 0 && i1 < mapWidth && i2 >= 0 && i2 < mapHeight && tileFlags[i1][i2][0] != -1) {
                  if (tileFlags[i1][i2][1] == 0) {
                     renderer.drawImageAt(spriteSheets[0][tileFlags[i1][i2][0]], i1 * tileSize, i2 * tileSize, 0, -cameraX, -cameraY);
                  } else {
                     renderer.drawRegionAt(spriteSheets[0][tileFlags[i1][i2][0]], i1 * tileSize, i2 * tileSize, 0,
                           rotations[tileFlags[i1][i2][1]], -cameraX, -cameraY);
                  }
               }
            }
         }
      }
      if (null != enemies) {
         // The remaining props are drawn after the tiles, so they appear in front of them.
         // Unlike the back pass, this pass also skips visibility 999.
         for (int i1 = 0; i1 < enemies.length - 4; i1++) {
            if (enemies[i1][3] != -1 && enemies[i1][0] != 17 && enemies[i1][6] > -1
                  && cameraX <= enemies[i1][1] + frameWidths[enemies[i1][3]] && cameraX + 240 + 32 >= enemies[i1][1]
                  && cameraY <= enemies[i1][2] + frameHeights[enemies[i1][3]] && cameraY + 320 + 16 >= enemies[i1][2]
                  && enemies[i1][6] != 999) {
               if (enemies[i1][4] == 0) {
                  renderer.drawImageAt(spriteSheets[2][enemies[i1][3]], enemies[i1][1], enemies[i1][2], 0, -cameraX, -cameraY);
               } else {
                  renderer.drawRegionAt(spriteSheets[2][enemies[i1][3]], enemies[i1][1], enemies[i1][2], 0, rotations[enemies[i1][4]],
                        -cameraX, -cameraY);
               }
            }
         }
         // The prop marker is drawn after every prop so nothing covers it.
         if (onSwitch) {
            renderer.drawImageAt(hudImages[4], enemies[switchIndex][1] + 12, enemies[switchIndex][2] - 17, 36, -cameraX, -cameraY);
         }
      }
      if (chapter == 13 && boostFlag == 0) {
         g.translate(0, 8);
      }
      // The mid layer is drawn with the mode-13 shift removed.
      drawMidLayer();
      if (chapter == 13 && boostFlag == 0) {
         g.translate(0, -8);
      }
      if (null != entities) {
         for (int i1 = 0; i1 <= entities.length - 1; i1++) {
            // Enemies of type 4 or 5 in state 5 are skipped here and drawn in the second pass
            // at 421, after shots and projectiles, so they end up on top of them.
            if (entities[i1][0] != 4 && entities[i1][0] != 5 || (entities[i1][0] == 4 || entities[i1][0] == 5) && entities[i1][3] != 5) {
               drawEntity(i1);
            }
         }
      }
      // The margin of the item culling is 32 px on the right and bottom.
      int[][] items = this.dropSlots;
      if (null != items) {
         for (int i1 = 0; i1 < items.length; i1++) {
            if (null != items[i1] && items[i1][1] <= this.cameraX + 240 && items[i1][1] + 32 >= this.cameraX
                  && items[i1][2] <= this.cameraY + 320 && items[i1][2] + 32 >= this.cameraY) {
               // Kinds 32 to 39 use hudImages 0 to 7. Kinds 40 to 42 use hudImages 8 to
               // 10 with the transform from [5], drawn 16 px higher. Kinds 43 to 45 use
               // effectImages2 1 to 3. Other kinds are not drawn in this pass.
               if (items[i1][0] >= 32 && items[i1][0] <= 39) {
                  this.renderer.drawImageAt(this.hudImages[items[i1][0] - 32], items[i1][1], items[i1][2] - 1, 36,
                        -this.cameraX, -this.cameraY);
               } else if (items[i1][0] >= 40 && items[i1][0] <= 42) {
                  this.renderer.drawRegionAt(this.hudImages[items[i1][0] - 40 + 8], items[i1][1], items[i1][2] - 16, 0,
                        this.rotations[items[i1][5]], -this.cameraX, -this.cameraY);
               } else if (items[i1][0] >= 43 && items[i1][0] <= 45) {
                  this.renderer.drawImageAt(this.effectImages2[items[i1][0] - 43 + 1], items[i1][1], items[i1][2], 36,
                        -this.cameraX, -this.cameraY);
               }
            }
         }
      }
      if (null != objects) {
         for (int i1 = 0; i1 < objects.length; i1++) {
            // x is tested with a 48 px margin on each side. y is the NPC's bottom edge: it
            // must be at or below the camera top and, less 64, not past the view bottom.
            if (objects[i1][1] <= cameraX + 240 + 48 && objects[i1][1] + spriteWidths[objects[i1][0]] >= cameraX - 48
                  && objects[i1][2] >= cameraY && objects[i1][2] - 64 <= cameraY + 320) {
               if (objects[i1][4] == 1) {
                  // Facing 1 draws each frame part at its own offset. Type 24 is also pushed
                  // right by its sprite width.
                  for (int i2 = 0; i2 < frameData[objects[i1][0]][objects[i1][5]].length; i2++) {
                     loadTileFromMap(objects[i1][0], frameData[objects[i1][0]][objects[i1][5]][i2][0]);
                     if (objects[i1][0] == 24) {
                        renderer.drawRegionPart(actorImages[objects[i1][0]], scrollX, scrollY, scrollLimitX, scrollLimitY,
                              objects[i1][1] + frameData[objects[i1][0]][objects[i1][5]][i2][1]
                              + spriteWidths[objects[i1][0]],
                              objects[i1][2] + frameData[objects[i1][0]][objects[i1][5]][i2][2], 0, 0,
                              -cameraX, -cameraY);
                     } else {
                        renderer.drawRegionPart(actorImages[objects[i1][0]], scrollX, scrollY, scrollLimitX, scrollLimitY,
                              objects[i1][1] + frameData[objects[i1][0]][objects[i1][5]][i2][1],
                              objects[i1][2] + frameData[objects[i1][0]][objects[i1][5]][i2][2], 0, 0,
                              -cameraX, -cameraY);
                     }
                  }
               } else {
                  // The mirrored placement is x + width - (scrollLimitX + dx). For example, width
                  // 30, scrollLimitX 10 and dx 4 put the part at x + 16, so its right edge sits 4
                  // px from the sprite's right edge.
                  for (int i2 = 0; i2 < frameData[objects[i1][0]][objects[i1][5]].length; i2++) {
                     loadTileFromMap(objects[i1][0], frameData[objects[i1][0]][objects[i1][5]][i2][0]);
                     renderer.drawRegionPart(actorImages[objects[i1][0]], scrollX, scrollY, scrollLimitX, scrollLimitY,
                           objects[i1][1] + spriteWidths[objects[i1][0]]
                           - (scrollLimitX + frameData[objects[i1][0]][objects[i1][5]][i2][1]),
                           objects[i1][2] + frameData[objects[i1][0]][objects[i1][5]][i2][2], 0, 2, -cameraX,
                           -cameraY);
                  }
               }
               // The indicator is centred over the sprite 25 px above its top and hidden
               // while a talk runs. Kind 1 is shifted a further 7 px left.
               if (objects[i1][12] == 1) {
                  if (!talking) {
                     renderer.drawImageAt(itemImages[16], objects[i1][1] + spriteWidths[objects[i1][0]] / 2 - 7,
                           objects[i1][2] - spriteHeights[objects[i1][0]] - 25, 0, -cameraX, -cameraY);
                  }
               } else if (objects[i1][12] == 2 && !talking) {
                  renderer.drawImageAt(itemImages[17], objects[i1][1] + spriteWidths[objects[i1][0]] / 2,
                        objects[i1][2] - spriteHeights[objects[i1][0]] - 25, 0, -cameraX, -cameraY);
               }
               // Only the NPC whose [10] equals triggerId gets the marker. Type 24 puts it at
               // its right edge instead of its centre.
               if (exitRequested && objects[i1][10] == triggerId) {
                  if (objects[i1][0] == 24) {
                     renderer.drawImageAt(hudImages[4], objects[i1][1] + spriteWidths[objects[i1][0]],
                           objects[i1][2] - spriteHeights[objects[i1][0]] - 10, 36, -cameraX, -cameraY);
                  } else {
                     renderer.drawImageAt(hudImages[4], objects[i1][1] + spriteWidths[objects[i1][0]] / 2 - 8,
                           objects[i1][2] - spriteHeights[objects[i1][0]] - 10, 36, -cameraX, -cameraY);
                  }
               }
            }
         }
      }
      // Actions 10 and 25 shift the player sprite sideways, depending on facing
      if (playerState[3] != 10 && playerState[3] != 25) {
         // Actions 10 and 25 shift in opposite directions. Facing 1 gives -8 for action 10 and
         // +8 for action 25, and the other facing swaps the signs.
         flipOffsetX = 0;
      } else if (playerState[4] == 1) {
         if (playerState[3] == 25) {
            flipOffsetX = 8;
         } else {
            flipOffsetX = -8;
         }
      } else if (playerState[3] == 25) {
         flipOffsetX = -8;
      } else {
         flipOffsetX = 8;
      }
      // Runs after flipOffsetX is chosen and before playerVisible is read below.
      resetTemp();
      // While invulnerable (the post-hit blink) is set, the player is drawn only on frames where flags[10] is odd, or always in
      // action 4, which makes the sprite flicker.
      if (playerVisible && (!invulnerable || invulnerable && (flags[10] % 2 != 0 || playerState[3] == 4))) {
         if (playerState[3] == 25) {
            // Action 25 also lifts the sprite 6 px.
            flipOffsetY = -6;
         } else {
            flipOffsetY = 0;
         }
         if (playerState[4] == 1) {
            // A part number below clickData[0].length comes from the actor sheet. A higher
            // number is rebased to an equipment rectangle: if clickData[0] held 100
            // rectangles, part 103 would be equipment rectangle 3.
            for (int i1 = 0; i1 < frameData[playerState[0]][playerState[5]].length; i1++) {
               updatePlayerTransform(i1);
               if (frameData[playerState[0]][playerState[5]][i1][0] <= clickData[0].length - 1) {
                  loadTileFromMap(playerState[0], frameData[playerState[0]][playerState[5]][i1][0]);
                  renderer.drawRegionPart(actorImages[playerState[0]], scrollX, scrollY, scrollLimitX, scrollLimitY,
                        playerState[1] + frameData[playerState[0]][playerState[5]][i1][1],
                        playerState[2] + frameData[playerState[0]][playerState[5]][i1][2], 0, playerTransform, -cameraX + flipOffsetX,
                        -cameraY + flipOffsetY);
               } else {
                  loadDefaultTile(frameData[playerState[0]][playerState[5]][i1][0] - clickData[0].length);
                  renderer.drawRegionPart(background, scrollX, scrollY, scrollLimitX, scrollLimitY,
                        playerState[1] + frameData[playerState[0]][playerState[5]][i1][1],
                        playerState[2] + frameData[playerState[0]][playerState[5]][i1][2], 0, playerTransform, -cameraX + flipOffsetX,
                        -cameraY + flipOffsetY);
               }
            }
            // The weapon overlay appears only in boostFlag 1 with a weaponFrame other than -1.
            // It selects part 115 for playerState[0] but draws from actorImages[0], placed by
            // weaponOffsets.
            if (boostFlag == 1 && weaponFrame != -1) {
               loadTileFromMap(playerState[0], 115);
               renderer.drawRegionPart(actorImages[0], scrollX, scrollY, scrollLimitX, scrollLimitY, playerState[1] + weaponOffsets[weaponFrame][0],
                     playerState[2] + weaponOffsets[weaponFrame][1], 0, 0, -cameraX + flipOffsetX, -cameraY + flipOffsetY);
            }
         } else {
            // Mirrored facing uses the same formula as the NPCs, with playerWidth as the
            // sprite width.
            for (int i1 = 0; i1 < frameData[playerState[0]][playerState[5]].length; i1++) {
               updatePlayerTransform(i1);
               if (frameData[playerState[0]][playerState[5]][i1][0] <= clickData[0].length - 1) {
                  loadTileFromMap(playerState[0], frameData[playerState[0]][playerState[5]][i1][0]);
                  renderer.drawRegionPart(actorImages[playerState[0]], scrollX, scrollY, scrollLimitX, scrollLimitY,
                        playerState[1] + playerWidth - (scrollLimitX + frameData[playerState[0]][playerState[5]][i1][1]),
                        playerState[2] + frameData[playerState[0]][playerState[5]][i1][2], 0, playerTransform, -cameraX + flipOffsetX,
                        -cameraY + flipOffsetY);
               } else {
                  loadDefaultTile(frameData[playerState[0]][playerState[5]][i1][0] - clickData[0].length);
                  renderer.drawRegionPart(background, scrollX, scrollY, scrollLimitX, scrollLimitY,
                        playerState[1] + playerWidth - (scrollLimitX + frameData[playerState[0]][playerState[5]][i1][1]),
                        playerState[2] + frameData[playerState[0]][playerState[5]][i1][2], 0, playerTransform, -cameraX + flipOffsetX,
                        -cameraY + flipOffsetY);
               }
            }
            if (boostFlag == 1 && weaponFrame != -1) {
               loadTileFromMap(playerState[0], 115);
               renderer.drawRegionPart(actorImages[0], scrollX, scrollY, scrollLimitX, scrollLimitY, playerState[1] + playerWidth - (scrollLimitX + weaponOffsets[weaponFrame][0]),
                     playerState[2] + weaponOffsets[weaponFrame][1], 0, 2, -cameraX + flipOffsetX, -cameraY + flipOffsetY);
            }
         }
      }
      if (null != projectiles) {
         for (int i1 = 0; i1 < 2; i1++) {
            // A timer in [3] below 100 means the shot is drawn. Direction [2] = 1 draws
            // unmirrored.
            if (projectiles[i1][3] < 100) {
               if (projectiles[i1][2] == 1) {
                  renderer.drawImageAt(itemImages[4], projectiles[i1][0], projectiles[i1][1], 0, -cameraX, -cameraY);
               } else {
                  renderer.drawRegionAt(itemImages[4], projectiles[i1][0], projectiles[i1][1], 0, 2, -cameraX, -cameraY);
               }
            }
         }
      }
      if (null != particles) {
         for (int i1 = 0; i1 < liveParticles; i1++) {
            // Enemy shots are culled with a 22 px margin on the left and top.
            if (particles[i1][0] <= cameraX + 240 && particles[i1][0] + 22 >= cameraX && particles[i1][1] + 22 >= cameraY
                  && particles[i1][1] <= cameraY + 320) {
               // Below 100 the shot is drawn every frame. From 100 up it is drawn only when
               // the timer % 3 == 2, so it blinks; for example, 101 is skipped and 104 is
               // drawn.
               if (particles[i1][3] < 100) {
                  if (particles[i1][2] == 1) {
                     renderer.drawImageAt(itemImages[particles[i1][4]], particles[i1][0], particles[i1][1], 0, -cameraX, -cameraY);
                  } else {
                     renderer.drawRegionAt(itemImages[particles[i1][4]], particles[i1][0], particles[i1][1], 0, 2, -cameraX, -cameraY);
                  }
               } else if (particles[i1][3] >= 100 && particles[i1][3] % 3 == 2) {
                  if (particles[i1][2] == 1) {
                     renderer.drawImageAt(itemImages[particles[i1][4]], particles[i1][0], particles[i1][1], 0, -cameraX, -cameraY);
                  } else {
                     renderer.drawRegionAt(itemImages[particles[i1][4]], particles[i1][0], particles[i1][1], 0, 2, -cameraX, -cameraY);
                  }
               }
               // With [7] = 1, timer 101 starts effect sequence 6 at frame 0, and 103 shows
               // frame 2. Drawing stops once timer - 101 passes the sequence's last index.
               if (particles[i1][7] == 1 && particles[i1][3] >= 101 && particles[i1][3] - 101 <= animIndex[6].length - 1) {
                  for (int i2 = 0; i2 < effectFrames[animIndex[6][particles[i1][3] - 101]].length; i2++) {
                     loadTileFromArray(effectRects, effectFrames[animIndex[6][particles[i1][3] - 101]][i2][0]);
                     if (particles[i1][2] == 1) {
                        renderer.drawRegionPart(effectImage, scrollX, scrollY, scrollLimitX, scrollLimitY,
                              particles[i1][0] + 12 + effectFrames[animIndex[6][particles[i1][3] - 101]][i2][1],
                              particles[i1][1] + 8 + effectFrames[animIndex[6][particles[i1][3] - 101]][i2][2], 0, 0,
                              -cameraX, -cameraY);
                     } else {
                        renderer.drawRegionPart(effectImage, scrollX, scrollY, scrollLimitX, scrollLimitY,
                              particles[i1][0] - 10 + effectFrames[animIndex[6][particles[i1][3] - 101]][i2][1],
                              particles[i1][1] + 8 + effectFrames[animIndex[6][particles[i1][3] - 101]][i2][2], 0, 0,
                              -cameraX, -cameraY);
                     }
                  }
               }
            }
         }
      }
      // Kinds below 5 are camera-culled with a 40 px margin. Kinds 6 to 10 are not culled here;
      // a y of 10000 or more, or a timer of 100 or more, hides them.
      for (int i1 = 0; i1 < spriteCount; i1++) {
         if (monsters[i1][4] < 5) {
            if (monsters[i1][0] <= cameraX + 240 && monsters[i1][0] + 40 >= cameraX && monsters[i1][1] + 40 >= cameraY
                  && monsters[i1][1] <= cameraY + 320) {
               // Directions 1 and 3 draw plainly, and 0 and 2 use transforms 2 and 3. After
               // the timer reaches 100, the next image is shown blinking, with a fixed
               // offset.
               if (monsters[i1][3] < 100) {
                  if (monsters[i1][2] == 1) {
                     renderer.drawImageAt(itemImages[0], monsters[i1][0], monsters[i1][1], 0, -cameraX, -cameraY);
                  } else if (monsters[i1][2] == 0) {
                     renderer.drawRegionAt(itemImages[0], monsters[i1][0], monsters[i1][1], 0, 2, -cameraX, -cameraY);
                  } else if (monsters[i1][2] == 3) {
                     renderer.drawImageAt(itemImages[2], monsters[i1][0], monsters[i1][1], 0, -cameraX, -cameraY);
                  } else if (monsters[i1][2] == 2) {
                     renderer.drawRegionAt(itemImages[2], monsters[i1][0], monsters[i1][1], 0, 3, -cameraX, -cameraY);
                  }
               } else if (monsters[i1][3] >= 100 && monsters[i1][3] % 3 == 2) {
                  if (monsters[i1][2] == 1) {
                     renderer.drawImageAt(itemImages[1], monsters[i1][0] + 2, monsters[i1][1] - 15, 0, -cameraX, -cameraY);
                  } else if (monsters[i1][2] == 0) {
                     renderer.drawRegionAt(itemImages[1], monsters[i1][0] + 2, monsters[i1][1] - 15, 0, 2, -cameraX, -cameraY);
                  } else if (monsters[i1][2] == 3) {
                     renderer.drawImageAt(itemImages[3], monsters[i1][0] - 15, monsters[i1][1] - 2, 0, -cameraX, -cameraY);
                  } else if (monsters[i1][2] == 2) {
                     renderer.drawRegionAt(itemImages[3], monsters[i1][0] - 15, monsters[i1][1] - 2, 0, 3, -cameraX, -cameraY);
                  }
               }
               // The impact effect offset depends on direction: directions 2 and 3 use (-5,
               // +15), and directions 0 and 1 use (+3, +8).
               if (monsters[i1][3] >= 101 && monsters[i1][3] - 101 <= animIndex[6].length - 1) {
                  for (int i2 = 0; i2 < effectFrames[animIndex[6][monsters[i1][3] - 101]].length; i2++) {
                     loadTileFromArray(effectRects, effectFrames[animIndex[6][monsters[i1][3] - 101]][i2][0]);
                     if (monsters[i1][2] != 1 && monsters[i1][2] != 0) {
                        renderer.drawRegionPart(effectImage, scrollX, scrollY, scrollLimitX, scrollLimitY,
                              monsters[i1][0] - 5 + effectFrames[animIndex[6][monsters[i1][3] - 101]][i2][1],
                              monsters[i1][1] + 15 + effectFrames[animIndex[6][monsters[i1][3] - 101]][i2][2], 0, 0,
                              -cameraX, -cameraY);
                     } else {
                        renderer.drawRegionPart(effectImage, scrollX, scrollY, scrollLimitX, scrollLimitY,
                              monsters[i1][0] + 3 + effectFrames[animIndex[6][monsters[i1][3] - 101]][i2][1],
                              monsters[i1][1] + 8 + effectFrames[animIndex[6][monsters[i1][3] - 101]][i2][2], 0, 0,
                              -cameraX, -cameraY);
                     }
                  }
               }
            }
         } else if (monsters[i1][4] != 6 && monsters[i1][4] != 7) {
            if (monsters[i1][4] == 8) {
               if (monsters[i1][3] < 100 && monsters[i1][1] < 10000) {
                  if (monsters[i1][2] == 1) {
                     renderer.drawImageAt(itemImages[11], monsters[i1][0], monsters[i1][1], 0, -cameraX, -cameraY);
                  } else if (monsters[i1][2] == 0) {
                     renderer.drawRegionAt(itemImages[11], monsters[i1][0], monsters[i1][1], 0, 2, -cameraX, -cameraY);
                  }
               }
            } else if ((monsters[i1][4] == 9 || monsters[i1][4] == 10) && monsters[i1][3] < 100
                  && monsters[i1][1] < 10000) {
               // Kinds 9 and 10 pick their image as 12 plus flags[28].
               renderer.drawImageAt(itemImages[12 + flags[28]], monsters[i1][0], monsters[i1][1], 0, -cameraX, -cameraY);
            }
         } else if (monsters[i1][3] < 100 && monsters[i1][1] < 10000) {
            // Kinds 6 and 7 take their transform from speeds, indexed by [5].
            renderer.drawRegionAt(itemImages[10], monsters[i1][0], monsters[i1][1], 0, speeds[monsters[i1][5]], -cameraX, -cameraY);
         }
      }
      if (null != entities) {
         for (int i1 = 0; i1 <= entities.length - 1; i1++) {
            // This second pass draws the type 4 and 5 enemies in state 5 that the first pass
            // skipped.
            if ((entities[i1][0] == 4 || entities[i1][0] == 5) && entities[i1][3] == 5) {
               drawEntity(i1);
            }
            // The effect index moves forward once per drawn frame and resets to -1 past the
            // end of sequence 0. For type 11 in state 5 with [5] >= 21, drawing is suppressed,
            // but the index still advances.
            if (entities[i1][23] >= 0) {
               if (entities[i1][0] != 11 || entities[i1][0] == 11
                     && (entities[i1][3] != 5 || entities[i1][3] == 5 && entities[i1][5] < 21)) {
                  resetTemp();
                  for (int i3 = 0; i3 < effectFrames[animIndex[0][entities[i1][23]]].length; i3++) {
                     loadTileFromArray(effectRects, effectFrames[animIndex[0][entities[i1][23]]][i3][0]);
                     if (entities[i1][4] == 0) {
                        renderer.drawRegionPart(effectImage, scrollX, scrollY, scrollLimitX, scrollLimitY,
                              entities[i1][1] + effectFrames[animIndex[0][entities[i1][23]]][i3][1],
                              entities[i1][24] + effectFrames[animIndex[0][entities[i1][23]]][i3][2], 0, 0, -cameraX,
                              -cameraY);
                     } else {
                        // Mirrored effects take their width from spriteWidths at the enemy
                        // type plus 2.
                        renderer.drawRegionPart(effectImage, scrollX, scrollY, scrollLimitX, scrollLimitY,
                              entities[i1][1] + spriteWidths[entities[i1][0] + 2]
                              - (scrollLimitX + effectFrames[animIndex[0][entities[i1][23]]][i3][1]),
                              entities[i1][24] + effectFrames[animIndex[0][entities[i1][23]]][i3][2], 0, 2, -cameraX,
                              -cameraY);
                     }
                  }
               }
               entities[i1][23]++;
               if (entities[i1][23] > animIndex[0].length - 1) {
                  entities[i1][23] = -1;
               }
            }
            // The second effect plays the sequence chosen by [27], centred on x [25] using
            // that sequence's dataBuffer entry. Whether it is mirrored depends on the
            // player's facing, not the enemy's.
            if (entities[i1][26] >= 0) {
               for (int i3 = 0; i3 < effectFrames[animIndex[entities[i1][27]][entities[i1][26]]].length; i3++) {
                  loadTileFromArray(effectRects, effectFrames[animIndex[entities[i1][27]][entities[i1][26]]][i3][0]);
                  if (playerState[4] == 1) {
                     renderer.drawRegionPart(effectImage, scrollX, scrollY, scrollLimitX, scrollLimitY,
                           entities[i1][25] - dataBuffer[entities[i1][27]] / 2
                           + effectFrames[animIndex[entities[i1][27]][entities[i1][26]]][i3][1],
                           entities[i1][24] + effectFrames[animIndex[entities[i1][27]][entities[i1][26]]][i3][2], 0,
                           0, -cameraX, -cameraY);
                  } else {
                     renderer.drawRegionPart(effectImage, scrollX, scrollY, scrollLimitX, scrollLimitY,
                           entities[i1][25] - dataBuffer[entities[i1][27]] / 2 + dataBuffer[entities[i1][27]]
                           - (scrollLimitX + effectFrames[animIndex[entities[i1][27]][entities[i1][26]]][i3][1]),
                           entities[i1][24] + effectFrames[animIndex[entities[i1][27]][entities[i1][26]]][i3][2], 0,
                           2, -cameraX, -cameraY);
                  }
               }
               // Like the sequence-0 effect, the index moves forward per frame and resets to
               // -1 after its sequence's last frame.
               entities[i1][26]++;
               if (entities[i1][26] > animIndex[entities[i1][27]].length - 1) {
                  entities[i1][26] = -1;
               }
            }
         }
      }
      // A second item pass with argument 2 runs after all actors and effects.
      this.gameScreen.drawSprites(this.dropSlots, 2);
      drawTopLayer();
      if (chapter == 13 && boostFlag == 0) {
         g.translate(0, 8);
      }
      this.gameScreen.drawMessages();
      // The HUD panel is painted only in mode 13 with boostFlag 0, after the translation has been
      // undone, so it sits at the true screen origin.
      if (chapter == 13 && boostFlag == 0) {
         this.gameScreen.statusPage.paint(g, 0, 0);
      }
      renderer.drawScrollPanel(panelLines, scrollBase, scrollStep);
      renderer.drawDialog(promptStyle);
      // In screen mode 3, certain menu states first clear the whole screen to 0, and the menu drawn
      // later paints over it.
      if (chapter == 3 && (tutorialFlow.step == 1 && tutorialFlow.counters[0] >= 6
            || tutorialFlow.step == 0 && (tutorialFlow.counters[0] <= 1 || tutorialFlow.counters[0] >= 7 && tutorialFlow.counters[0] <= 8))) {
         renderer.fillScreen(0);
      }
      // Black bars slide in at the top and bottom while flag 51 is set
      if (flags[51] == 1) {
         // flags[22] moves one step per frame, capped at 4, so the bars reach 16 px. After
         // three frames each bar is 12 px high: the top one starts at y 0 and the bottom one at
         // 320 - 12 = 308.
         flags[22]++;
         if (flags[22] >= 4) {
            flags[22] = 4;
         }
      } else if (flags[22] > 0) {
         flags[22]--;
      }
      if (flags[22] > 0) {
         renderer.fillRect(0, 0, 0, 240, 4 * flags[22]);
         renderer.fillRect(0, 0, 320 - (flags[22] << 2), 240, 4 * flags[22]);
      }
      if (talking) {
         // Paused frames are dimmed after the bars, so the bars are dimmed too.
         renderer.drawTalkBox(0);
      }
      if ((bossDefeated || chapter == 3) && flags[50] == 1) {
         // Eight vertical stripes start 30 px apart. Each is flags[25] * 2 wide and 320 high.
         for (int i1 = 0; i1 < 8; i1++) {
            renderer.fillRect(0, i1 * 30, 0, flags[25] << 1, 320);
         }
      }
      if (chapter == 3) {
         // The menu is painted after the dimming and stripes, so it stays on top of them.
         tutorialFlow.drawHint();
      }
      if (animating) {
         // Each wipe counter grows one covering rectangle in 20 px steps. For example,
         // borderSizes[3] = 2 fills a 40 px band starting at y 280, while borderSizes[1] grows a
         // band down from y 0 and borderSizes[2] a band right from x 0.
         renderer.fillRect(0, 240 - borderSizes[0] * 20, 20, borderSizes[0] * 30, 300);
         renderer.fillRect(0, 20, 0, 220, borderSizes[1] * 20);
         renderer.fillRect(0, 0, 0, borderSizes[2] * 20, 300);
         renderer.fillRect(0, 0, 320 - borderSizes[3] * 20, 240, borderSizes[3] * 20);
      }
   }

   /**
    * Mid layer, drawn between the tiles and the actors without the mode-13 shift. The map's
    * decoration layers (mapInfo) have no images in this build: spriteSheets[1] holds only the
    * single backdrop drawn at the start of drawWorld, so nothing is drawn here.
    */
   private void drawMidLayer() {
   }

   /**
    * Top layer, drawn over actors, effects and items while the mode-13 shift still applies: the
    * floating damage numbers, then the quest line (which shows only in chapters 13 and 25).
    */
   private void drawTopLayer() {
      drawDamageNumbers();
      drawQuestText();
   }

   /*
    * Holds the game's loaded images and data tables, the world-map position, the player's counters
    * and the current screen state, and draws and loads according to `chapter`. `drawScene` switches
    * on `chapter` and hands each state to `renderer` or one of `gameScreen`'s pages. `loadStep` and
    * `loadLevelData` each do one loading step per call, chosen by `flags[0]`. `loadStep` advances
    * that step itself, while `loadLevelData` only resets it at step 15, so its caller advances it
    * between calls. On the world map, `moveToNode` moves `mapNode` along `mapLinks` to cleared
    * stages only, and `startChapter` turns `mapNode` into `stage` and switches to the loading
    * state.
    */

   public final void drawScene(Graphics graphics) {
      switch (chapter) {
         case 1:
            renderer.drawSplash();
            return;
         case 2:
         case 17:
         case 20:
         case 22:
            gameScreen.loadingPage.paint(graphics, 0, 0);
            return;
         case 3:
         case 13:
            drawWorld(graphics);
            // The story overlay is added only in state 3 while the tutorial is at step 0 and
            // its first counter is 9; state 13 draws the world alone.
            if (chapter == 3 && tutorialFlow.step == 0 && tutorialFlow.counters[0] == 9) {
               renderer.drawStory(0);
               renderer.fillRect(0, 0, 292, 240, 28);
               renderer.drawText(16777215, "导航中键跳过", 120, 296, 17);
               return;
            }
            return;
         case 4:
            renderer.drawImages(titleImages);
            renderer.drawDialog(promptStyle);
            return;
         case 5:
         case 6:
         case 7:
         case 14:
         case 27:
         case 30:
         case 31:
         case 32:
         case 33:
         case 34:
         case 35:
            renderer.fillRect(-15716283, 0, 0, 240, 320);
            gameScreen.mainPage.paint(graphics, 0, 0);
            if (chapter == 27 || chapter == 34 || chapter == 35) {
               renderer.drawScrollPanel(panelLines, 0, 2);
               renderer.drawDialog(promptStyle);
            }
            if (chapter == 6) {
               renderer.drawTextLines(gameScreen.helpLines);
               return;
            }
            return;
         case 12:
            renderer.drawLevelTitle();
            return;
         case 16:
            renderer.drawStory(1);
            return;
         case 23:
            renderer.drawMusicPrompt();
            return;
         case 25:
            renderer.fillScreen(0);
            // Map icons are placed in coordinates relative to this offset; the translation is
            // undone before the full-screen page is painted so the page stays at the origin.
            graphics.translate(32, 80);
            renderer.drawImageAt(iconImages[0], 9, -5, 0, 0, 0);
            for (int i = 0; i < mapNodes.length; i++) {
               // Marks every cleared stage with icon 2 at its node, raised 16 pixels above
               // the stored y.
               if (clearedStages[mapNodes[i][0] - 1] == 1) {
                  renderer.drawImageAt(iconImages[2], mapNodes[i][1], mapNodes[i][2] - 16, 0, 0, 0);
               }
            }
            // The flashing marker needs an active stage, a bonus table, a bonus entry other
            // than -1 and a stage-table kind other than 3.
            if (questManager.activeStage != -1 && null != questManager.bonusTable && questManager.bonusTable[questManager.activeStage] != -1 && questManager.stageTable[questManager.activeStage][1] != 3) {
               // The marker shows only while `flags[68]`/2 is even, so counter values 0 and 1
               // draw it and 2 and 3 hide it, and it blinks as the counter advances.
               if (flags[68] / 2 % 2 == 0) {
                  renderer.drawImageAt(iconImages[3], mapNodes[questManager.bonusTable[questManager.activeStage]][1], mapNodes[questManager.bonusTable[questManager.activeStage]][2] - 16, 0, 0, 0);
               }
               advanceCounter(flags, 68, 10);
            }
            for (int i = 0; i < mapLinks.length; i++) {
               if (mapNode == mapLinks[i][0] && mapLinks[i].length > 1) {
                  // Direction arrows use icons 6 to 9 (j+5) for each linked cleared
                  // neighbour of the current node.
                  for (int j = 1; j < 5; j++) {
                     if (mapLinks[i][j] != -1 && clearedStages[mapLinks[i][j] - 1] == 1) {
                        // Directions 1 and 4 stack vertically at x+1: j=1 gives y-30 and
                        // j=4 gives y-18 relative to `mapCursorY`; directions 2 and 3 sit
                        // side by side at x-16 and x+19.
                        if (j == 1 || j == 4) {
                           renderer.drawImageAt(iconImages[(j + 6) - 1], mapCursorX + 1, (mapCursorY + ((j - 1) * 12)) - 14 - 16, 0, 0, 0);
                        } else {
                           renderer.drawImageAt(iconImages[(j + 6) - 1], (mapCursorX + ((j - 2) * 35)) - 16, mapCursorY + 4 - 16, 0, 0, 0);
                        }
                     }
                  }
               }
            }
            // Player icon index is 4 plus `flags[18]`/2, so `flags[18]` values 0 and 1 both
            // give icon 4.
            renderer.drawImageAt(iconImages[4 + (flags[18] / 2)], mapCursorX, mapCursorY - 16, 0, 0, 0);
            graphics.translate(-32, -80);
            gameScreen.mainPage.paint(graphics, 0, 0);
            renderer.drawScrollPanel(panelLines, 0, 2);
            renderer.drawDialog(promptStyle);
            drawQuestText();
            return;
         case 26:
            gameScreen.bagPage.paint(graphics, 0, 0);
            return;
         case 28:
            gameScreen.storePage.paint(graphics, 0, 0);
            return;
         case 29:
            if (null != gameScreen.smsPage) {
               gameScreen.smsPage.paint(graphics, 0, 0);
            }
            renderer.drawScrollPanel(panelLines, 0, 2);
            renderer.drawDialog(promptStyle);
            return;
         case 36:
            return;
         case 777:
            renderer.drawPaused();
            return;
         default:
            return;
      }
   }

   /**
    * Keys 56 and 53 match MIDP's `KEY_NUM8` and `KEY_NUM5` and page text forward; 50 (`KEY_NUM2`)
    * pages it back. `-2`, `-5` and `-1` take the same branches. Paging happens only once
    * `flags[41]` reaches 6, but a matching key always clears `actionPending`.
    */
   private void handleKeyRelease() {
      if (keyCode == 56 || keyCode == -2 || keyCode == 53 || keyCode == -5) {
         if (flags[41] >= 6) {
            renderer.advanceText(0);
         }
         actionPending = false;
      } else {
         if (keyCode == 50 || keyCode == -1) {
            if (flags[41] >= 6) {
               renderer.retreatText(0);
            }
            actionPending = false;
         }
      }
   }

   /**
    * `dir` (1 to 4) selects the link column in the current node's `mapLinks` row. The cursor
    * moves only to an existing, cleared neighbour; it is then placed at that stage's
    * `mapNodes` entry minus (5, 8). For example, a node at (100, 60) puts the cursor at (95,
    * 52).
    */
   private void moveToNode(int dir) {
      for (int i = 0; i < mapLinks.length; i++) {
         if (mapNode == mapLinks[i][0]) {
            if (mapLinks[i][dir] != -1 && clearedStages[mapLinks[i][dir] - 1] == 1) {
               mapNode = mapLinks[i][dir];
               for (int j = 0; j < mapNodes.length; j++) {
                  if (mapNode == mapNodes[j][0]) {
                     mapCursorX = mapNodes[j][1] - 5;
                     mapCursorY = mapNodes[j][2] - 8;
                  }
               }
            }
            // Ends the search after the first row matching `mapNode`, whether or not a move
            // happened.
            i = mapLinks.length + 1;
         }
      }
   }

   /**
    * `stage` is zero-based, so `mapNode` 7 gives `stage` 6. Entering state 2 with `flags[0]` at
    * 0 starts loading from the first step.
    */
   public final void startChapter() {
      questManager.bonusTable = null;
      stage = mapNode - 1;
      chapter = 2;
      flags[0] = 0;
      // Stages 6, 1, 7 and 13 (one-based) map to `demoIndex` 1 to 4. Stage 6 gets 1 only when
      // `demoIndex` is 0; otherwise it falls through and `demoIndex` becomes 0, like every other
      // stage.
      if (stage + 1 == 6 && tutorialFlow.demoIndex == 0) {
         tutorialFlow.demoIndex = 1;
      } else if (stage + 1 == 1) {
         tutorialFlow.demoIndex = 2;
      } else if (stage + 1 == 7) {
         tutorialFlow.demoIndex = 3;
      } else if (stage + 1 == 13) {
         tutorialFlow.demoIndex = 4;
      } else {
         tutorialFlow.demoIndex = 0;
      }
      gameScreen.mainPage = null;
   }

   /**
    * Returns true only when the tile row above the box has no blocking tile and no visible entity
    * overlaps the probe line.
    */
   private boolean isPathClear() {
      // Scans the columns covered by the box, e.g. `boxLeft` 30 and `boxRight` 50 give columns 2
      // to 4. Columns outside the map and a negative row are skipped. Any tile value of 0 or
      // more outside [`blockTileMin`, `blockTileMax`] ends the check with false.
      for (int i = boxLeft / this.tileSize; i <= boxRight / this.tileSize; i++) {
         if (i >= 0 && i < mapWidth && (bodyTop - 12) / this.tileSize >= 0 && tileFlags[i][(bodyTop - 12) / this.tileSize][0] >= 0 && (tileFlags[i][(bodyTop - 12) / this.tileSize][0] < blockTileMin || tileFlags[i][(bodyTop - 12) / this.tileSize][0] > blockTileMax)) {
            return false;
         }
      }
      int probeY = bodyBottom - 12;
      boolean hit = false;
      if (null != enemies) {
         for (int w = 0; w < enemies.length; w++) {
            // Only active entities within the camera view, widened by 32 pixels to the left
            // and top, are tested. Type 7 uses `altLeft`/`altRight` as its span instead of the
            // box edges.
            if (entityState[enemies[w][0]] == 0 && enemies[w][6] != 999 && enemies[w][6] >= 0 && enemies[w][1] <= cameraX + 240 && enemies[w][1] + 32 >= cameraX && enemies[w][2] <= cameraY + 320 && enemies[w][2] + 32 >= cameraY && ((enemies[w][0] != 7 && overlapsEnemy(w, boxLeft, boxRight, probeY - 1)) || (enemies[w][0] == 7 && overlapsEnemy(w, altLeft, altRight, probeY - 1)))) {
               hit = true;
               break;
            }
         }
      }
      if (hit) {
         return false;
      }
      return true;
   }

   /**
    * Caps `money` at six digits; no lower bound is applied.
    */
   public final void clampMoney() {
      if (money > 999999) {
         money = 999999;
      }
   }

   /**
    * Cycles `currentWeapon` through 0 to `weaponsOwned`-1. When `weaponsOwned` is 4, index 1 is skipped,
    * giving 0, 2, 3, 0.
    */
   public final void nextWeapon() {
      currentWeapon++;
      if (weaponsOwned == 4 && currentWeapon == 1) {
         currentWeapon = 2;
      }
      if (currentWeapon >= weaponsOwned) {
         currentWeapon = 0;
      }
   }

   /**
    * Bar 0 uses item 0 to add a fifth of `maxHp` to `hp`; any other bar uses item 1
    * for `mp` and `maxMp`. For example, `maxHp` 100 at 90 becomes 110 and is
    * capped to 100. With no item left, `showBuySell` is called and nothing is consumed.
    */
   public final void usePotion(int bar) {
      if (bar == 0) {
         if (itemCounts[0][1] <= 0) {
            showBuySell();
            return;
         }
         itemCounts[0][1] = itemCounts[0][1] - 1;
         hp += maxHp / 5;
         if (hp > maxHp) {
            hp = maxHp;
            return;
         }
         return;
      }
      if (itemCounts[1][1] > 0) {
         itemCounts[1][1] = itemCounts[1][1] - 1;
         mp += maxMp / 5;
         if (mp > maxMp) {
            mp = maxMp;
            return;
         }
         return;
      }
      showBuySell();
   }

   /**
    * Appends ".xml" to the path. On failure it prints the path and returns null, so callers that
    * test for null before loading will try again the next time their step runs.
    */
   private static Image loadImage(String path) {
      try {
         return Image.createImage(path + ".xml");
      } catch (Exception exception) {
         System.out.println(path + "  装载错误！");
         return null;
      }
   }

   /**
    * Both states start loading from step 0; state 22 is the one for which `loadStep` reads the
    * extra frame, table and image groups.
    */
   public final void enterMode(int kind) {
      flags[0] = 0;
      if (kind == 0) {
         chapter = 22;
      } else {
         chapter = 20;
      }
   }

   // Loads one resource group per call; flags[0] holds the current step.
   public final void loadStep(int phase) {
      // A nonzero `phase` skips loading entirely and jumps straight to the finishing block
      // below.
      if (phase == 0) {
         if (flags[0] == 1) {
            releaseResources();
         } else if (flags[0] == 2) {
            if (chapter == 22) {
               // Frames 3 to 7 are never loaded and stay null, and a failed load also leaves
               // its slot null.
               spriteSheets[2] = new Image[31];
               for (int i = 0; i < 31; i++) {
                  if (i <= 2 || i >= 8) {
                     try {
                        spriteSheets[2][i] = Image.createImage("/bianMap/" + i + ".xml");
                     } catch (Exception e) {
                     }
                  }
               }
               // Null frames keep width and height 0. The four fixed sizes after the loop
               // override the image sizes for frames 22, 23 and 30.
               frameWidths = new int[spriteSheets[2].length];
               frameHeights = new int[spriteSheets[2].length];
               for (int i = 0; i < spriteSheets[2].length; i++) {
                  if (null != spriteSheets[2][i]) {
                     frameWidths[i] = spriteSheets[2][i].getWidth();
                     frameHeights[i] = spriteSheets[2][i].getHeight();
                  }
               }
               frameHeights[22] = 26;
               frameHeights[23] = 26;
               frameWidths[30] = 34;
               frameHeights[30] = 21;
               weaponStats = new ResourceReader(getClass().getResourceAsStream("/wqshu.txt")).readShortTable();
            }
         } else if (flags[0] == 3) {
            if (chapter == 22 && null == markerImages) {
               markerImages = new Image[2];
               loadImages(0, 2, markerImages, "/wz");
            }
         } else if (flags[0] == 4) {
            if (chapter == 22) {
               if (null == enemyImages) {
                  enemyImages = new Image[10];
                  loadImages(0, 10, enemyImages, "/number1");
               }
               if (null == effectImages2) {
                  effectImages2 = new Image[9];
                  loadImages(0, 9, effectImages2, "/xue");
               }
            }
         } else if (flags[0] == 5) {
            if (chapter == 22) {
               // Only index 0 of the per-sprite tables is read here; `loadLevelData` fills
               // the other slots at 2 plus the sprite id. Each null test lets repeated runs
               // skip data that is already loaded.
               if (null == frameData) {
                  frameData = new short[25][][][];
               }
               if (null == frameData[0]) {
                  frameData[0] = new ResourceReader(getClass().getResourceAsStream("/rw0.txt")).readShortTable();
               }
               if (null == npcClickData) {
                  npcClickData = new ResourceReader(getClass().getResourceAsStream("/npcclick.txt")).readShortTable();
               }
               if (null == npcList) {
                  npcList = new ResourceReader(getClass().getResourceAsStream("/npc.txt")).readTable4();
               }
               if (null == clickData) {
                  clickData = new short[25][][];
               }
               if (null == clickData[0]) {
                  clickData[0] = new ResourceReader(getClass().getResourceAsStream("/rwclick0.txt")).readTable(0);
               }
               if (null == glowData) {
                  glowData = new ResourceReader(getClass().getResourceAsStream("/guang.txt")).readShortTable();
               }
               if (null == effectRects) {
                  effectRects = new ResourceReader(getClass().getResourceAsStream("/txclick.txt")).readTable(0);
               }
               if (null == effectFrames) {
                  effectFrames = new ResourceReader(getClass().getResourceAsStream("/tx.txt")).readShortTable();
               }
               if (null == attackData) {
                  attackData = new short[19][][];
               }
               if (null == attackData[0]) {
                  attackData[0] = new ResourceReader(getClass().getResourceAsStream("/attack0.txt")).readTable(0);
               }
               if (null == hurtBoxes) {
                  hurtBoxes = new short[19][][];
               }
               if (null == hurtBoxes[0]) {
                  hurtBoxes[0] = new ResourceReader(getClass().getResourceAsStream("/isattack0.txt")).readTable(0);
               }
            }
         } else if (flags[0] == 7) {
            // Step 6 has no branch and only advances the counter. Music starts at step 7 only
            // outside state 22 and only before the title images exist.
            if (null == titleImages && chapter != 22) {
               renderer.startMusic();
            }
         } else if (flags[0] == 8) {
            if (null == titleImages) {
               titleImages = new Image[13];
               loadImages(0, 13, titleImages, "/fm");
            }
         } else if (flags[0] == 9) {
            if (null == gameScreen.titlePage) {
               gameScreen.titlePage = gameScreen.uid.loadPage("/ui/mainmenu.uid");
            }
         }
         // After step 9 the counter reaches 10, so the finishing block below runs in the same
         // call.
         flags[0] = flags[0] + 1;
      }
      // Finishing resets the step counters, copies `loadMode` into `flags[1]` as 0 or 1, and
      // enters state 4. `drawScene` draws state 4 from `titleImages`, which step 8 loads.
      if (flags[0] >= 10 || phase != 0) {
         flags[0] = 0;
         flags[31] = 0;
         if (loadMode == 0) {
            flags[1] = 0;
         } else {
            flags[1] = 1;
         }
         chapter = 4;
         menuItems = null;
         menuItems = new String[]{"start", "load", "music", "help", "about", "exit"};
      }
   }

   // Moves all entities of type 7 to the front of the list.
   private void groupEntities() {
      // When it finishes, type-7 rows fill indexes 0 to `platformCount`-1, and the swaps can
      // reorder the other rows. For example, types [3,7,5,7] become [7,3,5,7] and then
      // [7,7,5,3], with `platformCount` 2.
      platformCount = 0;
      if (null != enemies) {
         for (int i = 0; i < enemies.length; i++) {
            if (enemies[i][0] == 7) {
               if (platformCount != i) {
                  short[] temp = enemies[platformCount];
                  enemies[platformCount] = enemies[i];
                  enemies[i] = temp;
               }
               platformCount++;
            }
         }
      }
   }

   /**
    * Loads images "name/0.xml" to "name/(count-1).xml" into slots 0 to count-1. A failed image
    * prints its stack trace and leaves its slot unchanged.
    */
   private static void loadImages(int start, int count, Image[] images, String name) {
      for (int i = 0; i < count; i++) {
         try {
            images[i] = Image.createImage(name + "/" + i + ".xml");
         } catch (Exception exception) {
            exception.printStackTrace();
         }
      }
   }

   private void loadLevelData() {
      // Stage 23 runs its sprite data at steps 13 and 14 and its screens and music at steps 2
      // and 3, swapping places with the usual order.
      if ((stage != 23 && flags[0] == 2) || (stage == 23 && flags[0] == 13)) {
         if (stageFrames[stage].length > 0) {
            for (int i = 0; i < stageFrames[stage].length; i++) {
               // Sprite ids up to 16 read frame tables from the file "rw(2+id)". Higher ids
               // reuse entry id-17 of the NPC list, so id 17 takes `npcList[0]`.
               if (stageFrames[stage][i] <= 16) {
                  frameData[2 + stageFrames[stage][i]] = new ResourceReader(getClass().getResourceAsStream("/rw" + (2 + stageFrames[stage][i]) + ".txt")).readShortTable();
               } else {
                  frameData[2 + stageFrames[stage][i]] = npcList[stageFrames[stage][i] - 17];
               }
            }
            return;
         }
         return;
      }
      if ((flags[0] == 3 && stage != 23) || (flags[0] == 14 && stage == 23)) {
         if (stageFrames[stage].length > 0) {
            for (int i = 0; i < stageFrames[stage].length; i++) {
               if (stageFrames[stage][i] <= 16) {
                  // Slots 3 and 4 share the slot-2 click table, and slots 16 and 17 take
                  // whatever slot 15 holds. Attack tables are still read per slot for every
                  // id up to 16.
                  if (2 + stageFrames[stage][i] == 3 || 2 + stageFrames[stage][i] == 4) {
                     if (null == clickData[2]) {
                        clickData[2] = new ResourceReader(getClass().getResourceAsStream("/rwclick2.txt")).readTable(0);
                     }
                     clickData[3] = clickData[2];
                     clickData[4] = clickData[2];
                  } else if (2 + stageFrames[stage][i] == 16 || 2 + stageFrames[stage][i] == 17) {
                     clickData[16] = clickData[15];
                     clickData[17] = clickData[15];
                  } else {
                     clickData[2 + stageFrames[stage][i]] = new ResourceReader(getClass().getResourceAsStream("/rwclick" + (2 + stageFrames[stage][i]) + ".txt")).readTable(0);
                  }
                  attackData[2 + stageFrames[stage][i]] = new ResourceReader(getClass().getResourceAsStream("/attack" + (2 + stageFrames[stage][i]) + ".txt")).readTable(0);
                  hurtBoxes[2 + stageFrames[stage][i]] = new ResourceReader(getClass().getResourceAsStream("/isattack" + (2 + stageFrames[stage][i]) + ".txt")).readTable(0);
               } else {
                  clickData[2 + stageFrames[stage][i]] = npcClickData[stageFrames[stage][i] - 17];
               }
            }
            return;
         }
         return;
      }
      if (flags[0] == 5) {
         if (null == actorImages[0]) {
            actorImages[0] = loadImage("/hero");
            return;
         }
         return;
      }
      if (flags[0] == 6) {
         if (null == background) {
            background = loadImage("/guang");
            return;
         }
         return;
      }
      if (flags[0] == 7) {
         if (null == effectImage) {
            effectImage = loadImage("/tx");
            return;
         }
         return;
      }
      if (flags[0] == 8) {
         // The slot-0 check decides whether to load, and slot 1 is rebuilt alongside it. Level
         // types below 4 take "/b1", type 5 takes "/b5", and any other type leaves the image
         // null.
         if (null == spriteSheets) {
            spriteSheets = new Image[3][];
         }
         if (null == spriteSheets[0]) {
            spriteSheets[1] = new Image[1];
            if (levelTypes[stage] < 4) {
               spriteSheets[1][0] = loadImage("/b1");
            } else if (levelTypes[stage] == 5) {
               spriteSheets[1][0] = loadImage("/b5");
            }
            // `frameCounts` is indexed by level type minus 1, so type 2 uses `frameCounts[1]`
            // frames from folder "/f2".
            spriteSheets[0] = new Image[frameCounts[levelTypes[stage] - 1]];
            loadImages(0, frameCounts[levelTypes[stage] - 1], spriteSheets[0], "/f" + levelTypes[stage]);
            return;
         }
         return;
      }
      if (flags[0] == 9) {
         if (stageFrames[stage].length > 0) {
            for (int i = 0; i < stageFrames[stage].length; i++) {
               // Sprite images follow the same sharing as the click tables: slots 3 and 4
               // alias slot 2, and slots 16 and 17 alias slot 15.
               if (2 + stageFrames[stage][i] == 3 || 2 + stageFrames[stage][i] == 4) {
                  if (null == actorImages[2]) {
                     actorImages[2] = loadImage("/2");
                  }
                  actorImages[3] = actorImages[2];
                  actorImages[4] = actorImages[2];
               } else if (2 + stageFrames[stage][i] == 16 || 2 + stageFrames[stage][i] == 17) {
                  actorImages[16] = actorImages[15];
                  actorImages[17] = actorImages[15];
               } else {
                  actorImages[2 + stageFrames[stage][i]] = loadImage("/" + (2 + stageFrames[stage][i]));
               }
            }
            return;
         }
         return;
      }
      if (flags[0] == 10) {
         if (null == itemImages) {
            itemImages = new Image[18];
            loadImages(0, 18, itemImages, "/qt");
            return;
         }
         return;
      }
      if (flags[0] == 11) {
         if (null == hudImages) {
            hudImages = new Image[11];
            loadImages(0, 11, hudImages, "/num");
            return;
         }
         return;
      }
      if (flags[0] == 12) {
         if (null == frameImages) {
            frameImages = new Image[15];
            loadImages(0, 15, frameImages, "/daoju");
         }
         if (null == digitImage) {
            digitImage = loadImage("/num");
            return;
         }
         return;
      }
      if ((stage != 23 && flags[0] == 13) || (stage == 23 && flags[0] == 2)) {
         if (null == gameScreen.statusPage) {
            gameScreen.statusPage = gameScreen.uid.loadPage("/ui/play.uid");
         }
         if (null == gameScreen.bagPage) {
            gameScreen.bagPage = gameScreen.uid.loadPage("/ui/status.uid");
            return;
         }
         return;
      }
      if ((flags[0] == 14 && stage != 23) || (flags[0] == 3 && stage == 23)) {
         if (null == critImage) {
            critImage = loadImage("/bao");
         }
         renderer.startMusic();
         return;
      }
      // The last step enters state 13, which `drawScene` draws through `drawWorld`, and resets
      // the step counter.
      if (flags[0] == 15) {
         chapter = 13;
         if (stage == 37) {
            tutorialFlow.setStep(0);
         }
         // Stage 31 (one-based) starts tutorial step 1 unless `nextAction` is set; in that case
         // it clears `nextAction` and starts step 20.
         if (stage + 1 == 31) {
            if (nextAction == 0) {
               tutorialFlow.setStep(1);
            } else {
               nextAction = 0;
               tutorialFlow.setStep(20);
            }
         }
         // A `demoIndex` of 1 to 5 overrides any step chosen above with `demoIndex`+1, since
         // it is applied last.
         if (tutorialFlow.demoIndex >= 1 && tutorialFlow.demoIndex <= 5) {
            tutorialFlow.setStep(tutorialFlow.demoIndex + 1);
         }
         flags[0] = 0;
      }
   }

   /*
    * Holds the live state of a tile-based level: loaded images, map and tile tables, int arrays for
    * the player and other actors, key input and many boolean flags. advanceFrame steps an actor's
    * animation through actionScript and, when an action's frames run out, holds, loops or replaces
    * the action. updatePlayerBox and updateEntityBox turn the actor's position and current frame
    * image (slot 5) into box edges kept in shared fields, which overlapsEnemy and the floor searches
    * then read, so the box must be rebuilt before those checks. moveToLeftFloor and moveToRightFloor
    * scan tileFlags for a free spot and then call resetMovement. releaseResources drops level data
    * between levels.
    */

   // Drops level data and images and resets the state flags.
   private void releaseResources() {
      if (this.spriteSheets != null) {
         this.spriteSheets[0] = null;
         this.spriteSheets[1] = null;
      }

      this.titleImages = null;
      this.iconImages = null;
      this.damageNumbers = null;
      this.playerState = null;
      this.entities = null;
      this.objects = null;
      this.projectiles = null;
      this.dropSlots = null;
      this.tileFlags = null;
      this.monsters = null;
      this.particles = null;

      // mapInfo must already be allocated with at least three entries; unlike frameData, it is
      // not null-checked here.
      for(int i = 0; i < 3; ++i) {
         this.mapInfo[i] = null;
      }

      if (null != this.frameData) {
         // Starting at 2 keeps layers 0 and 1 loaded across levels; attackData may be shorter
         // than frameData, hence the length guard.
         for(int i = 2; i < this.frameData.length; ++i) {
            this.frameData[i] = null;
            this.clickData[i] = null;
            if (i < this.attackData.length) {
               this.attackData[i] = null;
               this.hurtBoxes[i] = null;
            }
         }
      }

      for(int i = 0; i < this.actorImages.length; ++i) {
         this.actorImages[i] = null;
      }

      this.background = null;
      this.effectImage = null;
      this.itemImages = null;
      this.hudImages = null;
      this.frameImages = null;
      this.critImage = null;
      this.enemies = null;
      this.airborne = false;
      this.talking = false;
      this.bossActive3 = false;
      this.animating = false;
      this.bossDefeated = false;
      this.invulnerable = false;
      this.standingOn = false;
      this.falling = false;
      this.cameraPinned = false;
      this.cameraFollowing = false;
      this.cutscene = false;
      this.pauseRequested = false;
      // playerVisible is the only flag reset to true.
      this.playerVisible = true;
      this.inTrigger = false;
      this.jumping = false;
      this.bossStage = false;
      this.actionQueued = false;
      this.eventPending = false;
      this.nearItem = false;
      this.onSwitch = false;
      this.hudDirty = false;
      this.exitRequested = false;
      this.inGame = false;
      this.active = false;
      this.useRebirthPrompt = false;
      this.allQuestsDone = false;
      this.actionLocked = false;
      System.gc();
   }

   // Steps the animation of an actor (player or entity) and picks its next action when the current one ends.
   private void advanceFrame(int[] actor, int setOffset) {
      // Drops the player from action 1 to action 0 when no action is pending and either
      // lastKeyHeld is off or the held key is none of the four listed codes; the same test
      // follows for action 10. Both are skipped while bossActive3 is set.
      if (actor == this.playerState && actor[3] == 1 && (!this.actionPending && !this.lastKeyHeld || !this.actionPending && this.lastKeyCode != 52 && this.lastKeyCode != 54 && this.lastKeyCode != -3 && this.lastKeyCode != -4) && !this.bossActive3) {
         actor[3] = 0;
      }

      if (actor == this.playerState && actor[3] == 10 && (!this.actionPending && !this.lastKeyHeld || !this.actionPending && this.lastKeyCode != 52 && this.lastKeyCode != 54 && this.lastKeyCode != -3 && this.lastKeyCode != -4) && !this.bossActive3) {
         actor[3] = 0;
      }

      // Action 9 becomes action 6 from its first frame once nothing is pending; setting slot 6
      // here matters because the reset below skips a change that comes from 9.
      if (actor == this.playerState && actor[3] == 9 && !this.actionPending && !this.lastKeyHeld && !this.bossActive3) {
         actor[3] = 6;
         actor[6] = 0;
      }

      // A changed action restarts the frame counter (slot 6) and slot 9, except for a change
      // from action 9 or into action 6, which keeps the counter unless the type is 13. Types 13
      // to 15 also clear their tick counter in slot 28.
      if (actor[8] != actor[3] && (actor[8] != 9 && actor[3] != 6 || actor[0] == 13)) {
         actor[6] = 0;
         actor[9] = 0;
         if (actor[0] >= 13 && actor[0] <= 15) {
            actor[28] = 0;
         }
      }

      // The counter has run past the action's frame list. Actions 2, 3, 5 and 11 hold their last
      // frame, and so does action 6 for types below 11. Types 13 to 15 loop, except actions 7,
      // 8, 10 and 21 up, which hold. Type 16 holds action 13, and type 12 restarts action 14 at
      // frame 4. Everything else loops to frame 0.
      if (actor[6] >= this.actionScript[actor[0] + setOffset][actor[3]].length) {
         if (actor[3] != 2 && actor[3] != 11 && actor[3] != 3 && actor[3] != 5 && (actor[3] != 6 || actor[0] >= 13 && actor[0] <= 15 || actor[0] >= 11 && actor[3] == 6)) {
            if (actor[0] >= 13 && actor[0] <= 15) {
               if (actor[3] != 7 && actor[3] != 8 && actor[3] != 10 && actor[3] < 21) {
                  actor[6] = 0;
               } else {
                  actor[6] = this.actionScript[actor[0] + setOffset][actor[3]].length - 1;
               }
            } else if (actor[0] == 16 && actor[3] == 13) {
               actor[6] = this.actionScript[actor[0] + setOffset][actor[3]].length - 1;
            } else if (actor[0] == 12 && actor[3] == 14) {
               actor[6] = 4;
            } else {
               actor[6] = 0;
            }
         } else {
            actor[6] = this.actionScript[actor[0] + setOffset][actor[3]].length - 1;
         }

         // A non-player actor of type below 13, other than type 4, with slot 13 above zero that
         // finishes action 13 (or 14, except types 11 and 12) gets a follow-up code in slot 12.
         // Type 11 maps 2 to 22 and leaves 17 as it is; type 8 finishing action 14 ends with
         // 13.
         if (actor != this.playerState && (actor[3] == 13 || actor[0] != 11 && actor[0] != 12 && actor[3] == 14) && actor[0] != 4 && actor[0] < 13 && actor[13] > 0) {
            if (actor[0] == 11 && actor[12] == 2) {
               actor[12] = 22;
            } else if (actor[0] != 11 || actor[12] != 17) {
               actor[12] = 12;
               actor[14] = 0;
            }

            if (actor[0] == 8 && actor[3] == 14) {
               actor[12] = 13;
            }
         }

         // Types 13 to 15 record in slot 15 a value chosen by the finished action; action 24
         // writes 0 or 15 depending on whether slot 16 is zero.
         if (actor[0] >= 13 && actor[0] <= 15) {
            if (actor[3] == 16) {
               actor[15] = 2;
            } else if (actor[3] == 20) {
               actor[15] = 4;
            } else if (actor[3] == 14) {
               actor[15] = 7;
            } else if (actor[3] == 18) {
               actor[15] = 9;
            } else if (actor[3] == 22) {
               actor[15] = 12;
            } else if (actor[3] == 21) {
               actor[15] = 13;
            } else if (actor[3] == 24) {
               if (actor[16] == 0) {
                  actor[15] = 0;
               } else {
                  actor[15] = 15;
               }
            }
         }

         // Type 11 finishing action 15 sets slot 12 to 10000 if it held 77, otherwise to 9999.
         if (actor[0] == 11 && actor[3] == 15) {
            if (actor[12] == 77) {
               actor[12] = 10000;
            } else {
               actor[12] = 9999;
            }
         }

         if (actor != this.playerState && actor[3] == 9) {
            actor[12] = 1;
         }

         // Picks the next action. For the player this happens only when nothing is pending (or
         // the action is 4 or 13 to 23) and the action is not 2; for other actors it happens
         // for any action but 1. Actions 1, 2, 3, 5, 6, 11 and 25, the player's action 9 and
         // types 13 to 15 keep their action. Type 16 only turns action 14 into 1. Type 12 keeps
         // actions 14 and 15. Otherwise the player goes from 10 to 1, or to 3 from 13 to 23
         // while airborne, and all others go to 0.
         if ((!this.actionPending || actor[3] == 4 || actor[3] >= 13 && actor[3] <= 23) && actor == this.playerState && actor[3] != 2 || actor != this.playerState && actor[3] != 1) {
            if (actor != this.playerState && actor[3] == 5) {
               actor[12] = 11;
            } else if ((actor == this.playerState || actor != this.playerState) && actor[3] != 2 && actor[3] != 3 && actor[3] != 11 && actor[3] != 5
                  && actor[3] != 25 && actor[3] != 1 && actor[3] != 6 && (actor[3] != 9 || actor != this.playerState && actor[3] != 6)
                  && actor[3] != 5 && (actor[0] < 13 || actor[0] > 15)) {
               if (actor[0] == 16 && (actor[0] != 16 || actor[3] >= 13)) {
                  if (actor[0] == 16 && actor[3] == 14) {
                     actor[3] = 1;
                  }
               } else if (actor[0] != 12 || actor[3] != 14 && actor[3] != 15) {
                  if (actor == this.playerState && actor[3] == 10) {
                     actor[3] = 1;
                  } else if (actor == this.playerState && actor[3] >= 13 && actor[3] <= 23 && this.airborne) {
                     actor[3] = 3;
                  } else {
                     actor[3] = 0;
                  }
               }
            }
         }
      }

      // weaponFrame always reads row 1 of actionScript at the player's action and counter,
      // whatever setOffset is; it is -1 when that row is empty.
      if (this.boostFlag == 1 && actor == this.playerState) {
         this.weaponFrame = -1;
         if (this.actionScript[1][actor[3]].length > 0) {
            this.weaponFrame = this.actionScript[1][actor[3]][actor[6]];
         }
      }

      // Slot 5 receives the frame image that the box updates use; slot 7 keeps the counter that
      // was shown before it advances.
      actor[5] = this.actionScript[actor[0] + setOffset][actor[3]][actor[6]];
      actor[7] = actor[6];
      if (actor[0] >= 13 && actor[0] <= 15) {
         // With a time list, slot 28 counts steps and the frame advances when the count reaches
         // that frame's time. For a time of 3 the count goes 1, 2, 3, and on the third call it
         // resets and slot 6 moves on, so the frame is shown for three steps.
         if (this.animEvents[actor[0] - 13][actor[3]].length == 0) {
            ++actor[6];
         } else {
            ++actor[28];
            if (actor[28] >= this.animEvents[actor[0] - 13][actor[3]][actor[6]]) {
               actor[28] = 0;
               ++actor[6];
            }
         }
      } else {
         ++actor[6];
      }

      // Storing the action shown makes the change test at the top fire only on the next real
      // change, not for a switch made inside this call.
      actor[8] = actor[3];
   }

   /**
    * Enemy rows hold kind, x, y and a size index into frameWidths, frameHeights and
    * frameOffsets. Kinds 8 and 9 are narrowed by 2 on each side, so an enemy at x 100 with
    * width 20 spans 102 to 118. Vertically, bottom must reach the enemy's top (y plus its top
    * offset) while bottom minus bottomPadding stays above y plus its height. bottomPadding comes
    * from updatePlayerBox, which must run first; scrollMinY and scrollMinX are only scratch fields.
    */
   private boolean overlapsEnemy(int index, int left, int right, int bottom) {
      this.scrollMinY = this.frameOffsets[this.enemies[index][3]];
      if (this.enemies[index][0] != 8 && this.enemies[index][0] != 9) {
         this.scrollMinX = 0;
      } else {
         this.scrollMinX = 2;
      }

      return left <= this.enemies[index][1] + this.frameWidths[this.enemies[index][3]] - this.scrollMinX && right >= this.enemies[index][1] + this.scrollMinX && bottom >= this.enemies[index][2] + this.scrollMinY && bottom - this.bottomPadding < this.enemies[index][2] + this.frameHeights[this.enemies[index][3]];
   }

   // Recomputes the player's body, attack and hit boxes from its position, facing and frame.
   private void updatePlayerBox() {
      // Facing 1 insets the body 3 on the left and 1 on the right, and facing 0 mirrors that.
      // With x 50, width 16 and facing 1, boxLeft is 53, boxRight 65, altLeft 55 and altRight 64.
      if (this.playerState[4] == 1) {
         this.boxLeftInset = 3;
         this.boxRightInset = 1;
      } else {
         this.boxLeftInset = 1;
         this.boxRightInset = 3;
      }

      if (this.playerState[4] == 1) {
         this.altLeftInset = 5;
         this.altRightInset = 2;
      } else {
         this.altLeftInset = 2;
         this.altRightInset = 5;
      }

      this.playerWidth = this.spriteWidths[this.playerState[0]];
      if (this.playerState[3] == 9) {
         if (this.playerState[4] == 1) {
            this.altLeftInset = 5;
            this.altRightInset = 6;
         } else {
            this.altLeftInset = 6;
            this.altRightInset = 5;
         }

         // Action 9 uses a fixed width of 23 instead of the type's width.
         this.playerWidth = 23;
      }

      this.boxLeft = this.playerState[1] + this.boxLeftInset;
      this.boxRight = this.playerState[1] + this.playerWidth - this.boxRightInset;
      this.altLeft = this.playerState[1] + this.altLeftInset;
      this.altRight = this.playerState[1] + this.playerWidth - this.altRightInset;
      // Slot 2 is the bottom edge; the box reaches 35 above it, 23 in action 6, and 18 in action
      // 9 or for frame images 12 to 15. bottomPadding keeps the same height for overlapsEnemy.
      this.bodyTop = this.playerState[2] - 35;
      this.bottomPadding = 35;
      if (this.playerState[3] == 6) {
         this.bodyTop = this.playerState[2] - 23;
         this.bottomPadding = 23;
      } else if (this.playerState[3] == 9 || this.playerState[5] >= 12 && this.playerState[5] <= 15) {
         this.bodyTop = this.playerState[2] - 18;
         this.bottomPadding = 18;
      }

      this.bodyBottom = this.playerState[2];
      if (null != this.attackData) {
         // Facing 1 adds the offsets directly. Otherwise they are mirrored within playerWidth
         // and the two horizontal values swap; with width 16 and offsets 4 and 10, facing 1
         // gives x+4 to x+10 and the mirror gives x+6 to x+12. The hurt box fields work the
         // same way.
         if (this.playerState[4] == 1) {
            if (this.attackData[this.playerState[0]][this.playerState[5]].length >= 4) {
               this.attackLeft = this.playerState[1] + this.attackData[this.playerState[0]][this.playerState[5]][0];
               this.attackRight = this.playerState[1] + this.attackData[this.playerState[0]][this.playerState[5]][2];
               this.attackBottom = this.playerState[2] + this.attackData[this.playerState[0]][this.playerState[5]][3];
               this.attackTop = this.playerState[2] + this.attackData[this.playerState[0]][this.playerState[5]][1];
            }

            if (this.hurtBoxes[this.playerState[0]][this.playerState[5]].length >= 4) {
               this.hurtLeft = this.playerState[1] + this.hurtBoxes[this.playerState[0]][this.playerState[5]][0];
               this.hurtRight = this.playerState[1] + this.hurtBoxes[this.playerState[0]][this.playerState[5]][2];
               this.hurtBottom = this.playerState[2] + this.hurtBoxes[this.playerState[0]][this.playerState[5]][3];
               this.hurtTop = this.playerState[2] + this.hurtBoxes[this.playerState[0]][this.playerState[5]][1];
            }
         } else {
            if (this.attackData[this.playerState[0]][this.playerState[5]].length >= 4) {
               this.attackLeft = this.playerState[1] + this.playerWidth - this.attackData[this.playerState[0]][this.playerState[5]][2];
               this.attackRight = this.playerState[1] + this.playerWidth - this.attackData[this.playerState[0]][this.playerState[5]][0];
               this.attackBottom = this.playerState[2] + this.attackData[this.playerState[0]][this.playerState[5]][3];
               this.attackTop = this.playerState[2] + this.attackData[this.playerState[0]][this.playerState[5]][1];
            }

            if (this.hurtBoxes[this.playerState[0]][this.playerState[5]].length >= 4) {
               this.hurtLeft = this.playerState[1] + this.playerWidth - this.hurtBoxes[this.playerState[0]][this.playerState[5]][2];
               this.hurtRight = this.playerState[1] + this.playerWidth - this.hurtBoxes[this.playerState[0]][this.playerState[5]][0];
               this.hurtBottom = this.playerState[2] + this.hurtBoxes[this.playerState[0]][this.playerState[5]][3];
               this.hurtTop = this.playerState[2] + this.hurtBoxes[this.playerState[0]][this.playerState[5]][1];
            }
         }

      }
   }

   // Recomputes the attack and hit boxes of the given entity, mirrored when it faces left.
   private void updateEntityBox(int index) {
      // Does nothing without attackData or when the entity's frame is -1. The mirrored case uses
      // enemyWidth, which this method does not set, so the caller must set it first. The enemyHurt
      // fields follow the same pattern as the enemyAttack ones.
      if (null != this.attackData && this.entities[index][5] != -1) {
         if (this.entities[index][4] == 1) {
            if (this.attackData[this.entities[index][0] + 2][this.entities[index][5]].length >= 4) {
               this.enemyAttackLeft = this.entities[index][1] + this.attackData[this.entities[index][0] + 2][this.entities[index][5]][0];
               this.enemyAttackRight = this.entities[index][1] + this.attackData[this.entities[index][0] + 2][this.entities[index][5]][2];
               this.enemyAttackBottom = this.entities[index][2] + this.attackData[this.entities[index][0] + 2][this.entities[index][5]][3];
               this.enemyAttackTop = this.entities[index][2] + this.attackData[this.entities[index][0] + 2][this.entities[index][5]][1];
            }

            if (this.hurtBoxes[this.entities[index][0] + 2][this.entities[index][5]].length >= 4) {
               this.enemyHurtLeft = this.entities[index][1] + this.hurtBoxes[this.entities[index][0] + 2][this.entities[index][5]][0];
               this.enemyHurtRight = this.entities[index][1] + this.hurtBoxes[this.entities[index][0] + 2][this.entities[index][5]][2];
               this.enemyHurtBottom = this.entities[index][2] + this.hurtBoxes[this.entities[index][0] + 2][this.entities[index][5]][3];
               this.enemyHurtTop = this.entities[index][2] + this.hurtBoxes[this.entities[index][0] + 2][this.entities[index][5]][1];
            }
         } else {
            if (this.attackData[this.entities[index][0] + 2][this.entities[index][5]].length >= 4) {
               this.enemyAttackLeft = this.entities[index][1] + this.enemyWidth - this.attackData[this.entities[index][0] + 2][this.entities[index][5]][2];
               this.enemyAttackRight = this.entities[index][1] + this.enemyWidth - this.attackData[this.entities[index][0] + 2][this.entities[index][5]][0];
               this.enemyAttackBottom = this.entities[index][2] + this.attackData[this.entities[index][0] + 2][this.entities[index][5]][3];
               this.enemyAttackTop = this.entities[index][2] + this.attackData[this.entities[index][0] + 2][this.entities[index][5]][1];
            }

            if (this.hurtBoxes[this.entities[index][0] + 2][this.entities[index][5]].length >= 4) {
               this.enemyHurtLeft = this.entities[index][1] + this.enemyWidth - this.hurtBoxes[this.entities[index][0] + 2][this.entities[index][5]][2];
               this.enemyHurtRight = this.entities[index][1] + this.enemyWidth - this.hurtBoxes[this.entities[index][0] + 2][this.entities[index][5]][0];
               this.enemyHurtBottom = this.entities[index][2] + this.hurtBoxes[this.entities[index][0] + 2][this.entities[index][5]][3];
               this.enemyHurtTop = this.entities[index][2] + this.hurtBoxes[this.entities[index][0] + 2][this.entities[index][5]][1];
            }
         }

      }
   }

   /**
    * The first argument is not read; the minimum is always 0.
    */
   private void setBlockRange(int ignored, int max) {
      this.blockTileMin = 0;
      this.blockTileMax = max;
   }

   // Searches leftwards for a free floor spot and places the player there facing right.
   private boolean moveToLeftFloor() {
      // Rows are scanned from the bottom up and row 0 is never tried. Columns start one tile
      // left of altLeft and stop at column 1. Adding 8 keeps x inside the same 12-pixel column.
      // For each tile not marked -1, y climbs one tile at a time until both the top and the
      // bottom edge of the box sit on tiles of 0 or below, or the top would leave the map.
      int oldY = this.playerState[2];
      for(int row = this.mapHeight - 1; row > 0; --row) {
         for(int col = this.altLeft / this.tileSize - 1; col > 0; --col) {
            int x = col * this.tileSize + 8;
            if (this.tileFlags[x / this.tileSize][row][0] != -1) {
               for(int y = row; y > 0; --y) {
                  this.playerState[2] = y * this.tileSize;
                  this.updatePlayerBox();
                  if (this.bodyTop < 0) {
                     break;
                  }

                  if (this.tileFlags[x / this.tileSize][this.bodyTop / this.tileSize][0] <= 0 && this.tileFlags[x / this.tileSize][(this.bodyBottom - 1) / this.tileSize][0] <= 0) {
                     this.resetMovement();
                     // The camera shifts by the same distance as the player, so the view
                     // keeps its offset.
                     this.cameraX += x - this.playerState[1];
                     this.playerState[1] = x;
                     this.playerState[4] = 1;
                     return true;
                  }
               }
            }
         }
      }

      // Nothing fits: slot 2 gets back the y it had before the probes.
      this.playerState[2] = oldY;
      return false;
   }

   // Searches rightwards for a free floor spot and places the player there facing left.
   private boolean moveToRightFloor() {
      int oldY = this.playerState[2];
      for(int row = this.mapHeight - 1; row > 0; --row) {
         // Unlike the left search, this one starts from the tile right of the player's x and
         // runs to the last column; the player ends facing 0.
         for(int col = this.playerState[1] / this.tileSize + 1; col < this.mapWidth; ++col) {
            int x = col * this.tileSize + 8;
            if (this.tileFlags[x / this.tileSize][row][0] != -1) {
               for(int y = row; y > 0; --y) {
                  this.playerState[2] = y * this.tileSize;
                  this.updatePlayerBox();
                  if (this.bodyTop < 0) {
                     break;
                  }

                  if (this.tileFlags[x / this.tileSize][this.bodyTop / this.tileSize][0] <= 0 && this.tileFlags[x / this.tileSize][(this.bodyBottom - 1) / this.tileSize][0] <= 0) {
                     this.resetMovement();
                     this.cameraX += x - this.playerState[1];
                     this.playerState[1] = x;
                     this.playerState[4] = 0;
                     return true;
                  }
               }
            }
         }
      }

      this.playerState[2] = oldY;
      return false;
   }

   private void resetMovement() {
      this.flags[2] = 0;
      this.airborne = false;
      this.eventPending = false;
      this.actionQueued = false;
      // A held key is cleared only when it equals savedKeyCode, so a key still held is not
      // lost.
      if (this.keyCode == this.savedKeyCode) {
         this.actionPending = false;
      }

      if (this.lastKeyCode == this.savedKeyCode) {
         this.lastKeyHeld = false;
         this.lastKeyCode = 0;
      }

      // Forces action 8 unless the player is in action 4, 5 or 13 to 23. One animation step
      // makes the change take effect, normally from frame 0; the box is then rebuilt from the
      // new state.
      if (this.playerState[3] != 5 && this.playerState[3] != 4 && (this.playerState[3] < 13 || this.playerState[3] > 23)) {
         this.playerState[3] = 8;
         this.advanceFrame(this.playerState, 0);
      }

      this.updatePlayerBox();
   }

   /*
    * Moves the player each frame against the world: it rides moving platforms, stays inside the
    * level, lands on tiles, platforms and enemies, bumps ceilings, is pushed out of walls and
    * enemies, takes contact damage and starts falling when nothing supports it. updatePlayer runs
    * these checks in a fixed order, and many steps call updatePlayerBox so the later tests see the box
    * derived from the new position. Positions carry over between calls through lastY, lastTop and
    * lastX, and platform anchors through triggerXs, triggerYs and itemPrices. flags[2] is
    * compared against cooldown to choose between the landing checks and the ceiling checks.
    */
   /**
    * Game state; this part holds the player update: collision against tiles, enemies and
    * platforms, standing and falling checks, and falling out of the map in chapter 13.
    */

   private void updatePlayer() {
      int idx;
      int idx2;
      int idx3;
      int entityY;
      int idx4;
      // carry the player along with the moving platforms of entity types 14 and 15
      if (this.bossStage && null != this.entities) {
         for (idx = 0; idx < this.entities.length; idx++) {
            idx2 = idx;
            if (this.entities[idx2][0] == 14 || this.entities[idx2][0] == 15) {
               for (idx3 = 0; idx3 < this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]].length; idx3++) {
                  if (this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][idx3][0] == 26) {
                     this.triggerX = this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][idx3][1]
                           + this.entities[idx2][1];
                     this.triggerY = this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][idx3][2]
                           + this.entities[idx2][2];
                     if (this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][idx3][3] == 3
                           && (this.entities[idx2][0] == 14 && this.itemPrices[0] == 3
                                 && this.altLeft <= this.triggerXs[0] + 27
                                 && this.altRight >= this.triggerXs[0]
                                 && this.playerState[2] == this.triggerYs[0] + 5
                                 || this.entities[idx2][0] == 15 && this.itemPrices[1] == 3
                                       && this.altLeft <= this.triggerXs[1] + 27
                                       && this.altRight >= this.triggerXs[1]
                                       && this.playerState[2] == this.triggerYs[1] + 5)) {
                        if (this.entities[idx2][0] == 14) {
                           this.playerState[1] += this.triggerX - this.triggerXs[0];
                           this.playerState[2] += this.triggerY - this.triggerYs[0];
                        } else {
                           this.playerState[1] += this.triggerX - this.triggerXs[1];
                           this.playerState[2] += this.triggerY - this.triggerYs[1];
                        }
                     }
                  }
               }
            }
         }
      }
      // Clamps x to [0, levelWidth - playerWidth - 3] unless bossActive3 is set. With levelWidth
      // 480 and playerWidth 20 the largest x is 457.
      updatePlayerBox();
      if (!this.bossActive3) {
         if (this.playerState[1] < 0) {
            this.playerState[1] = 0;
         } else if (this.playerState[1] + this.playerWidth + 3 > this.levelWidth) {
            this.playerState[1] = this.levelWidth - this.playerWidth - 3;
         }
      }

      if (null != this.tileFlags) {
         updatePlayerBox();
         // Landing marker for this call: 0 means nothing was found, 1 means a tile blocks
         // landing on the enemy, and 2 means the player landed on an enemy and resetMovement is
         // still due.
         this.flags[49] = 0;
         if (this.bossStage && null != this.entities) {
            for (int i = 0; i < this.entities.length; i++) {
               idx2 = i;
               if (this.entities[idx2][0] == 14 || this.entities[idx2][0] == 15) {
                  for (int j = 0; j < this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]].length; j++) {
                     if (this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][j][0] == 26) {
                        this.triggerX = this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][j][1]
                              + this.entities[idx2][1];
                        this.triggerY = this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][j][2]
                              + this.entities[idx2][2];
                        // Lands on a platform only while descending, within its 27 pixel
                        // span, with the box crossing its surface, and only if the
                        // previous y was above the platform's previous surface. Afterwards
                        // the anchors are saved whether or not a landing happened.
                        if (this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][j][3] == 3
                              && this.airborne && this.cooldown - this.flags[2] * 5 < 0
                              && this.altLeft <= this.triggerX + 27 && this.altRight >= this.triggerX
                              && this.bodyBottom >= this.triggerY + 5 && this.bodyTop < this.triggerY
                                    + 16
                              && (this.entities[idx2][0] == 14 && this.lastY < this.triggerYs[0] + 5
                                    || this.entities[idx2][0] == 15
                                          && this.lastY < this.triggerYs[1] + 5)) {
                           this.lastY = this.playerState[2];
                           this.playerState[2] = this.triggerY + 5;
                           resetMovement();
                           if (this.keyCode == 49 || this.keyCode == 51) {
                              this.actionPending = false;
                           }
                        }

                        if (this.entities[idx2][0] == 14) {
                           this.triggerYs[0] = this.triggerY;
                           this.triggerXs[0] = this.triggerX;
                           this.itemPrices[0] = this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][j][3];
                        } else {
                           this.triggerYs[1] = this.triggerY;
                           this.triggerXs[1] = this.triggerX;
                           this.itemPrices[1] = this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][j][3];
                        }
                     }
                  }

               }
            }
         }

         // Enemy landing and collision run only while airborne. Each enemy must be active ([6]
         // not negative and not 999, entityState not -1) and inside the 240 by 320 window
         // starting at cameraX, cameraY.
         if (null != this.enemies && this.airborne) {
            updatePlayerBox();
            for (idx = 0; idx < this.enemies.length; idx++) {
               if (this.enemies[idx][6] >= 0 && this.enemies[idx][6] != 999
                     && this.entityState[this.enemies[idx][0]] != -1 && this.enemies[idx][1] <= this.cameraX + 240
                     && this.enemies[idx][1] + this.frameWidths[this.enemies[idx][3]] >= this.cameraX
                     && this.enemies[idx][2] <= this.cameraY + 320 && this.enemies[idx][2] + 32 >= this.cameraY) {
                  // The enemy's surface is its y plus frameOffsets of its frame. Types 0 and
                  // 1 allow 4 pixels of overshoot: with a surface at 100, a previous y of
                  // 103 still lands because 99 <= 100.
                  if ((this.cooldown - this.flags[2] * 5 < 0)
                        && overlapsEnemy(idx, this.altLeft, this.altRight, this.playerState[2])
                        && (this.lastY < this.enemies[idx][2] + this.frameOffsets[this.enemies[idx][3]]
                              || (this.enemies[idx][0] == 0 || this.enemies[idx][0] == 1)
                                    && this.lastY
                                          - 4 <= this.enemies[idx][2]
                                                + this.frameOffsets[this.enemies[idx][3]])) {
                     // For types 16, 7, 4 and 5, the code scans from the enemy's tile row
                     // up to three rows higher across the player's columns. A tile there
                     // that the player was above, with passable tiles over it, sets
                     // flags[49] to 1 so the tile wins over the enemy.
                     if (this.enemies[idx][0] == 16 || this.enemies[idx][0] == 7 || this.enemies[idx][0] == 4
                           || this.enemies[idx][0] == 5) {
                        entityY = this.enemies[idx][2];
                        idx2 = idx;
                        for (idx3 = entityY / this.tileSize; idx3 >= entityY / this.tileSize
                              - 3; idx3--) {
                           for (idx4 = this.altLeft / this.tileSize; idx4 <= this.altRight
                                 / this.tileSize; idx4++) {
                              if (idx3 >= 0 && idx3 < this.mapHeight && this.tileFlags[idx4][idx3][0] >= 0
                                    && this.lastY < idx3 * this.tileSize
                                    && (idx3 - 1 < 0 || (idx3 - 1 >= 0
                                          && this.tileFlags[idx4][idx3 - 1][0] <= this.blockTileMax))
                                    && (idx3 - 2 <= 0 || (idx3 - 2 >= 0
                                          && this.tileFlags[idx4][idx3 - 2][0] <= this.blockTileMax))
                                    && (idx3 - 3 <= 0 || (idx3 - 3 >= 0
                                          && this.tileFlags[idx4][idx3 - 3][0] <= this.blockTileMax))) {
                                 this.flags[49] = 1;
                              }
                           }
                        }

                        // Type 4 spans 3 tiles (36 pixels). A tile at or above
                        // blockTileMax in the row over it also blocks the landing,
                        // depending on facing (playerState[4]) and which side of the enemy
                        // the previous x was on.
                        if (this.enemies[idx2][0] == 4 && this.flags[49] == 0) {
                           idx3 = entityY / this.tileSize - 1;
                           for (idx4 = this.altLeft / this.tileSize; idx4 <= this.altRight
                                 / this.tileSize; idx4++) {
                              if (idx3 >= 0 && idx3 < this.mapHeight
                                    && this.tileFlags[idx4][idx3][0] >= this.blockTileMax) {
                                 if (this.playerState[4] == 1
                                       && this.enemies[idx2][1] >= idx4 * this.tileSize
                                       && this.lastX <= this.enemies[idx2][1]) {
                                    this.flags[49] = 1;
                                 } else if (this.playerState[4] == 0
                                       && this.enemies[idx2][1] + 3 * this.tileSize <= idx4 * this.tileSize
                                             + this.tileSize
                                       && this.lastX >= this.enemies[idx2][1] + 3 * this.tileSize) {
                                    this.flags[49] = 1;
                                 }
                              }
                           }

                        }
                     }

                     // The player lands on the enemy's surface. The inner scan then lowers
                     // y to any higher surface of another enemy it also overlaps, so the
                     // topmost one wins.
                     if (this.flags[49] != 1) {
                        this.lastY = this.playerState[2];
                        this.playerState[2] = this.enemies[idx][2] + this.frameOffsets[this.enemies[idx][3]];
                        idx2 = idx;

                        for (idx3 = 0; idx3 < this.enemies.length; idx3++) {
                           if (idx3 != idx2 && this.enemies[idx3][6] >= 0 && this.enemies[idx3][6] != 999
                                 && this.entityState[this.enemies[idx3][0]] != -1
                                 && this.enemies[idx3][1] <= this.cameraX + 240
                                 && this.enemies[idx3][1] + this.frameWidths[this.enemies[idx3][3]] >= this.cameraX
                                 && this.enemies[idx3][2] <= this.cameraY + 320
                                 && this.enemies[idx3][2] + 32 >= this.cameraY
                                 && overlapsEnemy(idx3, this.altLeft, this.altRight, this.playerState[2])
                                 && (this.lastY < this.enemies[idx3][2]
                                       + this.frameOffsets[this.enemies[idx3][3]]
                                       || (this.enemies[idx3][0] == 0 || this.enemies[idx3][0] == 1)
                                             && this.lastY
                                                   - 4 <= this.enemies[idx3][2]
                                                         + this.frameOffsets[this.enemies[idx3][3]])
                                 && this.enemies[idx3][2] + this.frameOffsets[this.enemies[idx3][3]] < this.playerState[2]) {
                              this.playerState[2] = this.enemies[idx3][2]
                                    + this.frameOffsets[this.enemies[idx3][3]];
                           }
                        }

                        if (this.keyCode == 49 || this.keyCode == 51) {
                           this.actionPending = false;
                        }

                        // Sets marker 2 so resetMovement runs once after the loop. idx is
                        // set past the array, which ends the loop and skips the side test
                        // below.
                        this.flags[49] = 2;
                        updatePlayerBox();
                        idx = this.enemies.length + 1;
                     }
                  }

                  // The side and head test runs in the ceiling phase, or when actionQueued
                  // is set for types above 3 with no landing found. It applies only to
                  // enemies whose entityState is 0.
                  if (idx < this.enemies.length && ((this.cooldown - this.flags[2] * 5 >= 0) || (this.actionQueued && this.enemies[idx][0] > 3 && this.flags[49] == 0))
                        && this.entityState[this.enemies[idx][0]] == 0) {

                     boolean colliding;
                     if (this.cooldown - this.flags[2] * 5 >= 0) {
                        colliding = overlapsEnemy(idx, this.boxLeft + 1, this.boxRight - 1, this.bodyBottom - 1);
                     } else {
                        // Same box test as overlapsEnemy but inline, using the previous top
                        // (lastTop) rather than the current y. Types 8 and 9 shrink it by
                        // 2 pixels per side.
                        idx2 = this.boxLeft + 1;
                        idx3 = this.boxRight - 1;
                        entityY = idx2;
                        idx4 = idx;
                        this.scrollMinY = this.frameOffsets[this.enemies[idx4][3]];
                        if (this.enemies[idx4][0] != 8 && this.enemies[idx4][0] != 9) {
                           this.scrollMinX = 0;
                        } else {
                           this.scrollMinX = 2;
                        }

                        colliding = entityY <= this.enemies[idx4][1]
                              + this.frameWidths[this.enemies[idx4][3]] - this.scrollMinX && idx3 >= this.enemies[idx4][1] + this.scrollMinX
                              && this.lastTop >= this.enemies[idx4][2] + this.scrollMinY && this.bodyTop < this.enemies[idx4][2]
                                    + this.frameHeights[this.enemies[idx4][3]];
                     }

                     if (colliding) {
                        // A hit undoes this call's horizontal move by restoring x and
                        // cameraX.
                        this.playerState[1] = this.lastX;
                        this.cameraX = this.lastCameraX;
                        updatePlayerBox();
                        // If the box still overlaps the enemy after the undo (4 pixels
                        // narrower for types 2 and 3), the player is put 36 pixels below
                        // the enemy's frame height and switched to descent in state 3.
                        if (this.enemies[idx][0] != 2 && this.enemies[idx][0] != 3 && overlapsEnemy(idx, this.boxLeft, this.boxRight, this.bodyBottom - 1) || (this.enemies[idx][0] == 2 || this.enemies[idx][0] == 3) && overlapsEnemy(idx, this.boxLeft + 4, this.boxRight - 4, this.bodyBottom - 1)) {
                           this.flags[2] = this.cooldown / 5 + 1;
                           this.playerState[2] = this.enemies[idx][2] + this.frameHeights[this.enemies[idx][3]]
                                 + 35 + 1;
                           this.lastY = this.playerState[2];
                           updatePlayerBox();
                           this.playerState[3] = 3;
                        }

                        // Contact with types 0 to 3 costs a fifth of maxHp, for example 20
                        // of 100, unless bossActive3, invulnerable or cutscene is set.
                        if (this.enemies[idx][0] <= 3 && !this.bossActive3 && !this.invulnerable && !this.cutscene) {
                           hurtPlayer(this.maxHp / 5);
                        }

                        idx = this.enemies.length;
                     }
                  }
               }
            }

            if (this.flags[49] == 2) {
               resetMovement();
               this.flags[49] = 0;
            }
         }

         if (this.airborne) {
            // During a boss fight the top edge may not go above 0; the player is put at
            // bottomPadding + 1 and starts descending.
            if (this.bossStage && this.bodyTop < 0) {
               this.playerState[2] = this.bottomPadding + 1;
               updatePlayerBox();
               this.flags[2] = this.cooldown / 5 + 1;
               this.playerState[3] = 3;
            }
            if (this.cooldown - this.flags[2] * 5 < 0) {
               // Scans every tile row crossed since the last call, so a fast fall cannot pass
               // through a floor. Example: lastY 100 (row 8) and y 115 (row 9). A solid tile
               // in row 9 with passable rows 6 to 8 above it and lastY <= 108 gives y = 108.
               for (idx = this.lastY / this.tileSize; idx <= this.playerState[2]
                     / this.tileSize; idx++) {
                  for (idx2 = this.altLeft / this.tileSize; idx2 <= this.altRight
                        / this.tileSize; idx2++) {
                     if (idx - 1 >= 0 && idx < this.mapHeight && this.tileFlags[idx2][idx][0] >= 0
                           && this.tileFlags[idx2][idx - 1][0] <= this.blockTileMax
                           && (idx - 2 < 0 || this.tileFlags[idx2][idx - 2][0] <= this.blockTileMax)
                           && (idx - 3 < 0 || this.tileFlags[idx2][idx - 3][0] <= this.blockTileMax)
                           && this.lastY <= idx * this.tileSize) {
                        this.lastY = this.playerState[2];
                        this.playerState[2] = idx * this.tileSize;
                        if (this.keyCode == 49 || this.keyCode == 51) {
                           this.actionPending = false;
                        }

                        resetMovement();
                        updatePlayerBox();
                        // Both indices are set past their bounds, which ends the scan
                        // after the first landing.
                        idx = this.playerState[2] / this.tileSize + 1;
                        idx2 = this.altRight / this.tileSize + 1;
                     }
                  }
               }
            }

            // Tiles that are non-negative and outside [blockTileMin, blockTileMax] block the
            // head. The first pass undoes the horizontal move; the second, with the updated
            // box, pushes the player down under the tile row.
            if (this.cooldown - this.flags[2] * 5 >= 0 || this.actionQueued) {
               for (idx = this.boxLeft / this.tileSize; idx <= this.boxRight
                     / this.tileSize; idx++) {
                  for (idx2 = this.lastTop / this.tileSize; idx2 >= this.bodyTop
                        / this.tileSize; idx2--) {
                     if (idx >= 0 && idx < this.mapWidth && idx2 >= 0 && idx2 < this.mapHeight
                           && this.tileFlags[idx][idx2][0] >= 0
                           && (this.tileFlags[idx][idx2][0] < this.blockTileMin || this.tileFlags[idx][idx2][0] > this.blockTileMax)) {
                        this.playerState[1] = this.lastX;
                        this.cameraX = this.lastCameraX;
                        updatePlayerBox();
                        idx2 = this.bodyTop / this.tileSize - 1;
                        idx = this.boxRight / this.tileSize + 1;
                     }
                  }
               }

               for (idx = this.boxLeft / this.tileSize; idx <= this.boxRight
                     / this.tileSize; idx++) {
                  for (idx2 = this.lastTop / this.tileSize; idx2 >= this.bodyTop
                        / this.tileSize; idx2--) {
                     if (idx >= 0 && idx < this.mapWidth && idx2 >= 0 && idx2 < this.mapHeight
                           && this.tileFlags[idx][idx2][0] >= 0
                           && (this.tileFlags[idx][idx2][0] < this.blockTileMin || this.tileFlags[idx][idx2][0] > this.blockTileMax)) {
                        this.lastY = this.playerState[2];
                        // Drops the player to 36 pixels below the bottom of that tile row.
                        // For row 3 that is 36 + 12 + 36 = 84, and descent starts.
                        this.playerState[2] = idx2 * this.tileSize + this.tileSize + 35 + 1;
                        updatePlayerBox();
                        this.flags[2] = this.cooldown / 5 + 1;
                        this.playerState[3] = 3;
                        idx = this.boxRight / this.tileSize + 1;
                        idx2 = this.bodyTop / this.tileSize - 1;
                     }
                  }
               }
            }
         }

         updatePlayerBox();
         // Wall pushback runs only when the whole box lies inside the map. For each row the box
         // covers, the right edge column is checked first, then the left.
         if (this.boxLeft / this.tileSize >= 0 && this.boxRight / this.tileSize < this.mapWidth
               && this.bodyTop / this.tileSize >= 0
               && this.bodyBottom / this.tileSize < this.mapHeight) {
            for (idx = this.bodyTop / this.tileSize; idx <= (this.bodyBottom - 1)
                  / this.tileSize; idx++) {
               if (idx >= 0 && idx < this.mapHeight) {
                  if (this.tileFlags[this.boxRight / this.tileSize][idx][0] >= 0
                        && (this.tileFlags[this.boxRight / this.tileSize][idx][0] < this.blockTileMin || this.tileFlags[this.boxRight / this.tileSize][idx][0] > this.blockTileMax)) {
                     // Aligns against the wall tile's left side. Example: boxRight 130 is
                     // column 10, so x = 120 - playerWidth - 1 + boxRightInset.
                     this.playerState[1] = this.boxRight / this.tileSize * this.tileSize
                           - this.playerWidth - 1 + this.boxRightInset;
                     idx = (this.bodyBottom - 1) / this.tileSize + 1;
                  } else if (this.tileFlags[this.boxLeft / this.tileSize][idx][0] >= 0
                        && (this.tileFlags[this.boxLeft / this.tileSize][idx][0] < this.blockTileMin || this.tileFlags[this.boxLeft / this.tileSize][idx][0] > this.blockTileMax)) {
                     // Aligns against the right side of the wall tile, one tile past its
                     // left edge, corrected by boxLeftInset.
                     this.playerState[1] = this.boxLeft / this.tileSize * this.tileSize + this.tileSize
                           - this.boxLeftInset;
                     idx = (this.bodyBottom - 1) / this.tileSize + 1;
                  }
               }
            }

            updatePlayerBox();

            if (null != this.enemies) {
               updatePlayerBox();
               for (idx = 0; idx < this.enemies.length; idx++) {
                  if (this.entityState[this.enemies[idx][0]] == 0 && this.enemies[idx][6] != 999
                        && this.enemies[idx][6] >= 0 && this.enemies[idx][1] <= this.cameraX + 240
                        && this.enemies[idx][1] + 32 >= this.cameraX
                        && this.enemies[idx][2] <= this.cameraY + 320
                        && this.enemies[idx][2] + 32 >= this.cameraY) {
                     if ((this.enemies[idx][0] != 7
                           && overlapsEnemy(idx, this.boxLeft, this.boxRight, this.bodyBottom - 1))
                           || (this.enemies[idx][0] == 7
                                 && overlapsEnemy(idx, this.boxLeft, this.boxRight, this.bodyBottom - 1))) {
                        // Touching type 7 while in state 1 switches to state 10 and
                        // remembers that enemy in pushedBlock.
                        if (this.enemies[idx][0] == 7 && this.playerState[3] == 1) {
                           this.playerState[3] = 10;
                           this.pushedBlock = idx;
                           advanceFrame(this.playerState, 0);
                        }

                        if (this.enemies[idx][0] == 7) {
                           if (this.boxRight >= this.enemies[idx][1] && this.boxLeft < this.enemies[idx][1]) {
                              this.playerState[1] = this.enemies[idx][1] - this.playerWidth - 1
                                    + this.boxRightInset;
                           } else {
                              this.playerState[1] = this.enemies[idx][1]
                                    + this.frameWidths[this.enemies[idx][3]] + 1 - this.boxLeftInset;
                           }
                        } else if (this.boxRight >= this.enemies[idx][1] && this.boxLeft < this.enemies[idx][1] || this.playerState[4] == 1 && this.boxRight <= this.enemies[idx][1] + this.frameWidths[this.enemies[idx][3]] && this.boxLeft >= this.enemies[idx][1]) {
                           this.playerState[1] = this.enemies[idx][1] - this.playerWidth - 1 + this.boxRightInset;
                        } else {
                           this.playerState[1] = this.enemies[idx][1]
                                 + this.frameWidths[this.enemies[idx][3]] + 1 - this.boxLeftInset;
                        }

                        if (this.enemies[idx][0] <= 3 && !this.bossActive3 && !this.invulnerable && !this.cutscene) {
                           hurtPlayer(this.maxHp / 5);
                        }

                        updatePlayerBox();
                     }

                     // A type 17 enemy hurts over a zone widened by [7] * 6 pixels: to the
                     // left when [6] is not 3, to the right when it is 3.
                     if (this.enemies[idx][0] == 17 && this.enemies[idx][6] != 999) {
                        if (this.enemies[idx][6] != 3) {
                           if (this.altLeft <= this.enemies[idx][1]
                                 + this.frameWidths[this.enemies[idx][3]] + 5
                                 && this.altRight >= this.enemies[idx][1] - 6
                                       - this.enemies[idx][7] * 6
                                 && this.bodyBottom > this.enemies[idx][2] + 8
                                 && this.bodyTop < this.enemies[idx][2]
                                       + this.frameHeights[this.enemies[idx][3]]) {
                              hurtPlayer(this.enemyAttack[18]);
                           }
                        } else if (this.altLeft <= this.enemies[idx][1]
                              + this.frameWidths[this.enemies[idx][3]] + 6
                              + this.enemies[idx][7] * 6
                              && this.altRight >= this.enemies[idx][1] - 5
                              && this.bodyBottom > this.enemies[idx][2] + 8
                              && this.bodyTop < this.enemies[idx][2]
                                    + this.frameHeights[this.enemies[idx][3]]) {
                           hurtPlayer(this.enemyAttack[18]);
                        }
                     }
                  }
               }

               // Grounded only: the player counts as supported when its y equals an enemy's
               // surface and it overlaps the enemy horizontally.
               for (idx = 0; idx < this.enemies.length; idx++) {
                  if (this.enemies[idx][6] != -1 && this.entityState[this.enemies[idx][0]] != -1) {
                     if (this.enemies[idx][0] != 8 && this.enemies[idx][0] != 9) {
                        this.scrollMinX = 0;
                     } else {
                        this.scrollMinX = 2;
                     }
                     if (!this.airborne && this.playerState[2] == this.enemies[idx][2]
                           + this.frameOffsets[this.enemies[idx][3]]
                           && this.altLeft <= this.enemies[idx][1]
                                 + this.frameWidths[this.enemies[idx][3]] - this.scrollMinX
                           && this.altRight >= this.enemies[idx][1] + this.scrollMinX) {
                        this.standingOn = true;
                     }
                  }
               }
            }

            // Grounded only: the same support check for platform parts of value 3, whose
            // surface is at triggerY + 5.
            if (this.bossStage && null != this.entities) {
               for (idx = 0; idx < this.entities.length; idx++) {
                  idx2 = idx;
                  if (this.entities[idx2][0] == 14 || this.entities[idx2][0] == 15) {
                     for (idx3 = 0; idx3 < this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]].length; idx3++) {
                        if (this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][idx3][0] == 26 && this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][idx3][3] == 3) {
                           this.triggerX = this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][idx3][1]
                                 + this.entities[idx2][1];
                           this.triggerY = this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][idx3][2]
                                 + this.entities[idx2][2];
                           if (!this.airborne && this.playerState[2] == this.triggerY + 5
                                 && this.altLeft <= this.triggerX + 27 && this.altRight >= this.triggerX) {
                              this.standingOn = true;
                           }
                        }
                     }
                  }
               }
            }

            updatePlayerBox();
            // start falling when neither a tile nor an enemy or platform is under the player
            if (!this.airborne) {
               // A non-negative tile in the row under the box, with y exactly on that row's
               // top edge, counts as ground.
               for (idx = this.altLeft / this.tileSize; idx <= this.altRight
                     / this.tileSize; idx++) {
                  if (this.bodyBottom / this.tileSize >= 0 && this.bodyBottom / this.tileSize < this.mapHeight && idx >= 0 && idx < this.mapWidth && (this.tileFlags[idx][this.bodyBottom
                        / this.tileSize][0] >= 0 && this.playerState[2] == this.bodyBottom / this.tileSize * this.tileSize)) {
                     this.falling = false;
                     idx = this.boxRight / this.tileSize + 1;
                  }
               }

               // With no support the player returns to the previous y, starts descending, and
               // saves facing in savedDirection for the chapter 13 recovery. States 4 and 5
               // keep their animation.
               if (this.falling && !this.standingOn) {
                  this.airborne = true;
                  this.attackTimer = 0;
                  this.flags[2] = this.cooldown / 5 + 1;
                  this.playerState[2] = this.lastY;
                  this.savedDirection = this.playerState[4];
                  if (this.playerState[3] != 4 && this.playerState[3] != 5) {
                     // States 6 and 9 also move down 15 pixels when isPathClear returns
                     // false, before switching to state 3.
                     if ((this.playerState[3] == 6 || this.playerState[3] == 9) && !isPathClear()) {
                        this.playerState[2] += 15;
                     }

                     this.playerState[3] = 3;
                     advanceFrame(this.playerState, 0);
                  }
               }
            }

            this.standingOn = false;
            this.falling = true;
         }

         // Saves this call's y, top and x as the previous values that the next call's landing
         // and undo steps read.
         this.lastY = this.playerState[2];
         this.lastTop = this.bodyTop;
         this.lastX = this.playerState[1];
         // In chapter 13, dropping 48 pixels past the map bottom resets the airborne state.
         // Once advanceCounter reports true for flags index 4, the player is moved sideways
         // in the saved direction, takes 20 damage, and levelComplete and invulnerable are set.
         if (this.playerState[2] >= this.mapHeight * this.tileSize + 48 && this.chapter == 13) {
            this.airborne = false;
            this.flags[2] = 0;
            this.levelComplete = false;
            this.actionPending = false;
            updatePlayerBox();
            if (advanceCounter(this.flags, 4, 4)) {
               if (this.savedDirection == 1) {
                  if (!moveToLeftFloor()) {
                     moveToRightFloor();
                  }
               } else if (!moveToRightFloor()) {
                  moveToLeftFloor();
               }

               updatePlayerBox();
               hurtPlayer(20);
               this.levelComplete = true;
               this.invulnerable = true;
               this.lastKeyCode = 0;
            }
         }
      }

      // Repeated outside the tileFlags check, so the previous values are updated even when there
      // is no tile map.
      this.lastY = this.playerState[2];
      this.lastX = this.playerState[1];
   }

   /*
    * Holds the live state of a level and steps its moving parts each tick: gravity and landing for
    * entities, player walking and action starts, and the update of every sprite in enemies. Each
    * sprite row uses slot 0 to pick its behaviour and slot 6 to hold a small state machine, with
    * slots 7 and 8 as counters or anchor positions. updateSprites3 reads the player's box in altLeft,
    * altRight, bodyTop and bodyBottom, and also lastY, so these must be current before it runs.
    * Platforms carry the player through moveSprite. Step switches drive gates through turnEnemies and
    * flags 9, 15 and 16.
    */
   /**
    * ゲーム中の状態(プレイヤ, エンティティ, 仕掛け, マップ)を保持するクラス
    */

   /*------

   functions

   --------*/
   
   /**
    * Applies gravity to an airborne entity.
    * 
    * @param index エンティティ番号
    * @param speedX 横方向の移動量
    * @param jumpPower ジャンプの強さ
    */
   public final void applyFall(int index, int speedX, int jumpPower) {
      // Only airborne entities (slot 19 equal to 1) move. Slot 14 counts ticks in the air, and
      // each tick cuts the upward speed by 5.
      if (entities[index][19] == 1) {
         if (entities[index][4] == 1) {
            entities[index][1] += speedX;
         }
         else {
            entities[index][1] -= speedX;
         }

         // The rise per tick is (jumpPower - 5 * slot14) * 3 / 4 + 1. With jumpPower 20 the
         // entity climbs 16 at count 0 and 1 at count 4, then drops 2 at count 5, because Java
         // truncates -15/4 to -3.
         entities[index][2] -= (jumpPower - entities[index][14] * 5) * 3 / 4 + 1;

         // Both tests reduce to the bracket being at least -35, so the counter stops there.
         // With jumpPower 20 it stops at 12, where the bracket is -40 and each tick drops the
         // entity 29 pixels.
         if (jumpPower - entities[index][14] * 5 >= 0 || jumpPower - entities[index][14] * 5 >= -35) {
            entities[index][14]++;
         }
      }
   }

   /**
    * Determines whether a falling entity lands on the floor.
    * 
    * @param jumpPower ジャンプの強さ
    * @param index エンティティ番号
    * @param landState 着地後の状態
    * @param reserved 未使用
    */
   public final void landOnFloor(int jumpPower, int index, int landState, int reserved) {
      // Landing is checked only while falling, when the same bracket as in applyFall is
      // negative.
      if (entities[index][19] == 1 && jumpPower - entities[index][14] * 5 < 0) {
         // Every row is scanned, from the one holding slot 11's y down to the current y's row,
         // so a fall that crosses several rows in one tick still finds the first floor.
         for (int y = entities[index][11] / tileSize; y <= entities[index][2] / tileSize; y++) {
            // A row counts as floor when three things hold: the cell under the centre has a
            // tile, the cell above is no greater than blockTileMax, and slot 11's y lies above
            // the row's top.
            if (y - 1 >= 0 && y < mapHeight
                  && (tileFlags[(entities[index][1] + enemyWidth / 2) / tileSize][y][0] >= 0 && tileFlags[(entities[index][1] + enemyWidth / 2) / tileSize][y-1][0] <= blockTileMax)
                  && entities[index][11] < y * tileSize) {
               
               // タイルの上に着地
               entities[index][2] = y * tileSize;
               // Clearing the airborne flag and the fall counter stops applyFall's motion, so
               // the next jump starts at full power.
               entities[index][19] = 0;
               entities[index][14] = 0;
               
               // Type 11 keeps its landing state in slot 15; every other type uses slot 12.
               if (entities[index][0] == 11) {
                  entities[index][15] = landState;
               }
               else {
                  entities[index][12] = landState;
               }

               // A type 9 that lands exactly on row 19 gets slot 12 set to 3, overriding
               // landState.
               if (entities[index][0] == 9 && entities[index][2] == tileSize * 19) {
                  entities[index][12] = 3;
               }

               // Action 6 survives landing; any other action becomes 8.
               if (entities[index][3] != 6) {
                  entities[index][3] = 8;
               } 
               // ループを抜ける
               y = entities[index][2] / tileSize + 1;
            }
         }
      }
   }

   /**
    * Moves the player horizontally in the direction it faces.
    * 
    * @param speed 移動量
    */
   public final void movePlayerX(int speed) {
      // Facing 1 moves right and records 1 in flags[32]; any other facing moves left and records
      // 2.
      if (playerState[4] == 1) {
         flags[32] = 1;
         playerState[1] += speed;
      }
      else {
         flags[32] = 2;
         playerState[1] -= speed;
      }

      // ジャンプ中などでなければ歩きモーションにする
      if (playerState[3] != 4 && playerState[3] != 10 && playerState[3] != 2 && playerState[3] != 3 && !airborne) {
         // The walk pose is skipped for actions 2, 3, 4 and 10 and while airborne. Actions 6 and
         // 9 become 9 instead of the plain walk action 1.
         if (playerState[3] == 6 || playerState[3] == 9) {
            playerState[3] = 9;
         } 
         else {
            playerState[3] = 1;
         }
      }
   }

   /**
    * Starts the first action.
    * 
    * @param action 強さ
    */
   public final void queueFirstAction(int action) {
      // Timer, facing and strength are captured only when no action is running, so repeated
      // calls keep the first values.
      if (!airborne) {
         attackTimer = action;
         airborne = true;
         savedDirection = playerState[4];
         actionTimer = 5;
      }

      // Action 5 is never replaced; any other action becomes 2, even on repeated calls.
      if (playerState[3] != 5) {
         playerState[3] = 2;
      }
   }

   /**
    * Starts the second action while the first one is running.
    * 
    * @param action 強さ
    */
   private void queueSecondAction(int action) {
      // Only one second action can be captured during a first action, because actionQueued
      // blocks any further capture.
      if (airborne && !actionQueued) {
         attackTimer = action;
         actionQueued = true;
         savedDirection = playerState[4];
         actionTimer = 5;
      }
      
      // Action 5 is kept; otherwise the pose becomes 11, whether or not anything was captured.
      if (playerState[3] != 5) {
         playerState[3] = 11;
      }
   }

   
   /**
    * Moves a sprite and carries the player standing on it.
    * 
    * @param index 仕掛けの番号
    * @param dx 横移動
    * @param dy 縦移動
    */
   private void moveSprite(int index, int dx, int dy) {
      // 上に乗っているプレイヤも同期移動
      if (overlapsEnemy(index, altLeft, altRight, bodyBottom) && playerState[2] == enemies[index][2] + frameOffsets[enemies[index][3]]) {
         // The player rides only when inside the sprite's area and standing exactly on its top
         // (its y plus the frame's ride height in frameOffsets). The player moves first, because
         // the test uses the sprite's old position.
         playerState[1] += dx;
         playerState[2] += dy;
      }

      enemies[index][1] += dx;
      enemies[index][2] += dy;
   }


   /**
    * Turns the gates of type 12 and 14 when a switch is pressed.
    * 
    * @param index 押されたスイッチの番号
    */
   private void turnEnemies(int index) {
      // The last four entries of enemies are never visited. Finding any gate sets flags[9] and
      // zeroes both switch counters, so gate timers restart from the next release.
      for (int i = 0; i < enemies.length - 4; i++) {
         if (enemies[i][0] == 12 || enemies[i][0] == 14) {
            flags[9] = 1;
            flags[15] = 0;
            flags[16] = 0;
            // A switch in state 3 (pressed from state 1) sends gates in states 1 and 4 into
            // state 2. Otherwise, gates in states 2 and 3 go to state 4.
            if (enemies[index][6] == 3) {
               if (enemies[i][6] == 1 || enemies[i][6] == 4) {
                  enemies[i][3] = 15;
                  if (enemies[i][4] == 0 && enemies[i][6] != 4) {
                     // For facing 0, y shifts by the height change so the bottom edge stays
                     // put. If frame 14 is 24 high and frame 15 is 12, y goes from 100 to
                     // 112 and the bottom stays at 124. State 4 already shows frame 15, so
                     // it gets no shift.
                     enemies[i][2] = (short) (enemies[i][2] + frameHeights[14] - frameHeights[15]);
                  }
                  enemies[i][6] = 2;
               }
            } 
            else {
               if (enemies[i][6] == 3 || enemies[i][6] == 2) {
                  enemies[i][3] = 15;
                  if (enemies[i][4] == 0 && enemies[i][6] != 2) {
                     // The same bottom anchoring applies from frame 16 to frame 15; state 2
                     // skips it because it already shows frame 15.
                     enemies[i][2] = (short) (enemies[i][2] + frameHeights[16] - frameHeights[15]);
                  }
                  enemies[i][6] = 4;
               }
            }
         }
      }
   }


   /**
    * Updates all sprites (platforms, blocks, switches, gates, turrets).
    */
   private void updateSprites3() {
      // flags[9] is cleared every tick, so it marks only a gate triggered during this call.
      if (null != enemies) {
         flags[65] = 0;
         flags[9] = 0;

         updatePlayerBox();

         for (int e = 0; e < enemies.length; e++) {
            // 縦に動く足場
            if (enemies[e][0] == 0 || enemies[e][0] == 1) {
               // Type 0 rises first from its anchor in slot 8 and type 1 sinks first. States
               // 1 and 2 move 3 pixels a tick, and states 3 and 4 wait.
               if (enemies[e][0] == 0 && enemies[e][6] == 1 || enemies[e][0] == 1 && enemies[e][6] == 2) {
                  moveSprite(e, 0, -3);
                  
                  // 端に着いたら停止状態へ
                  if (enemies[e][0] == 0 && enemies[e][8] - enemies[e][2] >= enemies[e][5] * tileSize || enemies[e][0] == 1 && enemies[e][2] == enemies[e][8]) {
                     if (enemies[e][0] == 0) {
                        enemies[e][6] = 3;
                     } 
                     else {
                        enemies[e][6] = 4;
                     }
                  }
               } 
               else if (enemies[e][0] == 0 && enemies[e][6] == 2 || enemies[e][0] == 1 && enemies[e][6] == 1) {
                  moveSprite(e, 0, 3);
                  
                  if (enemies[e][0] == 0 && enemies[e][2] == enemies[e][8]
                        || enemies[e][0] == 1 && enemies[e][2] - enemies[e][8] >= enemies[e][5] * tileSize) {
                     if (enemies[e][0] == 0) {
                        enemies[e][6] = 4;
                     } 
                     else {
                        enemies[e][6] = 3;
                     }
                  }
               } 
               // 停止後しばらくして逆向きに動き出す
               else if ((enemies[e][6] == 3 || enemies[e][6] == 4) && advanceCounter(enemies[e], 7, 12)) {
                  if (enemies[e][6] == 3) {
                     enemies[e][6] = 2;
                  } 
                  else {
                     enemies[e][6] = 1;
                  }
               }
            } 
            // 横に動く足場
            else if (enemies[e][0] == 2 || enemies[e][0] == 3) {
               // Same cycle horizontally: type 2 goes left first, type 3 goes right first,
               // and slot 8 holds the anchor x.
               if (enemies[e][0] == 2 && enemies[e][6] == 1 || enemies[e][0] == 3 && enemies[e][6] == 2) {
                  moveSprite(e, -3, 0);
                  if (enemies[e][0] == 2 && enemies[e][8] - enemies[e][1] >= enemies[e][5] * tileSize || enemies[e][0] == 3 && enemies[e][1] == enemies[e][8]) {
                     if (enemies[e][0] == 2) {
                        enemies[e][6] = 3;
                     }
                     else {
                        enemies[e][6] = 4;
                     }
                  }
               }
               else if (enemies[e][0] == 2 && enemies[e][6] == 2 || enemies[e][0] == 3 && enemies[e][6] == 1) {
                  moveSprite(e, 3, 0);
                  if (enemies[e][0] == 2 && enemies[e][1] == enemies[e][8]
                        || enemies[e][0] == 3 && enemies[e][1] - enemies[e][8] >= enemies[e][5] * tileSize) {
                     if (enemies[e][0] == 2) {
                        enemies[e][6] = 4;
                     } else {
                        enemies[e][6] = 3;
                     }
                  }
               } 
               else if ((enemies[e][6] == 3 || enemies[e][6] == 4) && advanceCounter(enemies[e], 7, 12)) {
                  if (enemies[e][6] == 3) {
                     enemies[e][6] = 2;
                  } 
                  else {
                     enemies[e][6] = 1;
                  }
               }
            } 
            // プレイヤが押して動かすブロック
            else if (enemies[e][0] == 7) {
               // Only state 1 blocks are updated. The player pushes one while in action 10
               // with pushedBlock pointing at it.
               if (enemies[e][6] == 1) {
                  if (playerState[3] == 10 && pushedBlock == e) {
                     if (playerState[4] == 0) {
                        // Slot 8 is a push ramp whose value divided by 3 gives the step,
                        // except that a quotient of 2 moves 3 pixels. Facing 0 pushes
                        // left.
                        if (enemies[e][8] / 3 == 2) {
                           enemies[e][1] -= 3;
                        } 
                        else {
                           enemies[e][1] -= enemies[e][8] / 3;
                        }
                     } 
                     else if (enemies[e][8] / 3 == 2) {
                        enemies[e][1] += 3;
                     } 
                     else {
                        enemies[e][1] += enemies[e][8] / 3;
                     }

                     advanceCounter(enemies[e], 8, 9);
                     // 壁(種類10, 5)にめり込まないように押し戻す
                     for (int f = 0; f < enemies.length; f++) {
                        // The block is 24 pixels square. Overlapping a type 10 or 5 sprite
                        // snaps it against that sprite's near side for the push direction.
                        if ((enemies[f][0] == 10 || enemies[f][0] == 5) && enemies[e][1] < enemies[f][1] + frameWidths[enemies[f][3]] && enemies[e][1] + 24 > enemies[f][1]
                              && enemies[e][2] + 24 > enemies[f][2] && enemies[e][2] < enemies[f][2] + frameHeights[enemies[f][3]]) {
                           if (playerState[4] == 0) {
                              enemies[e][1] = (short) (enemies[f][1] + frameWidths[enemies[f][3]]);
                           } 
                           else {
                              enemies[e][1] = (short) (enemies[f][1] - 24);
                           }
                        }
                     }
                  } 
                  else {
                     // Stopping the push resets the ramp, so the next push starts slow.
                     enemies[e][8] = 0;
                  }

                  // Tile tests run only when both bottom corners fall inside the map.
                  if (enemies[e][1] / tileSize >= 0 && (enemies[e][1] + 24) / tileSize < mapWidth && (enemies[e][2] + 24) / tileSize >= 0 && (enemies[e][2] + 24) / tileSize < mapHeight) {
                     // If either bottom corner is over a non-empty cell, the block is
                     // supported, and the row 16 pixels down is checked for walls.
                     if (tileFlags[enemies[e][1] / tileSize][(enemies[e][2] + 24) / tileSize][0] != -1
                           || tileFlags[(enemies[e][1] + 24) / tileSize][(enemies[e][2] + 24) / tileSize][0] != -1) {

                        // 壁タイルに当たったら押し戻す
                        if (tileFlags[enemies[e][1] / tileSize][(enemies[e][2] + 16) / tileSize][0] >= 0 && (tileFlags[enemies[e][1] / tileSize][(enemies[e][2] + 16) / tileSize][0] < blockTileMin || tileFlags[enemies[e][1] / tileSize][(enemies[e][2] + 16) / tileSize][0] > blockTileMax)) {
                           // A wall at the left edge moves the block to the next tile
                           // boundary; x 30 with tileSize 12 becomes 36.
                           enemies[e][1] = (short) (enemies[e][1] / tileSize * tileSize + tileSize);
                        } 
                        else if (tileFlags[(enemies[e][1] + 24) / tileSize][(enemies[e][2] + 16) / tileSize][0] >= 0 && (tileFlags[(enemies[e][1] + 24) / tileSize][(enemies[e][2] + 16) / tileSize][0] < blockTileMin || tileFlags[(enemies[e][1] + 24) / tileSize][(enemies[e][2] + 16) / tileSize][0] > blockTileMax)) {
                           // A wall at the right edge places the block's right side on
                           // that tile's left boundary.
                           enemies[e][1] = (short) ((enemies[e][1] + 24) / tileSize * tileSize - 24);
                        }
                     } 
                     else {
                        // 足元が空いているので落下
                        enemies[e][2] += 8 + enemies[e][7];
                        
                        // The fall step in slot 7 starts at 8 and grows by 4 each tick: 8,
                        // 12, 16, then 20 from then on.
                        if (8 + enemies[e][7] < 20) {
                           enemies[e][7] += 4;
                        }
                        // The rows passed during this tick are scanned from the top. The
                        // first row with a tile under either corner stops the block with
                        // its bottom on that row, and f is moved past the range to end the
                        // loop.
                        for (int f = (enemies[e][2] + 24 - (8 + enemies[e][7])) / tileSize; f <= (enemies[e][2] + 24) / tileSize; f++) {
                           if (tileFlags[enemies[e][1] / tileSize][f][0] < 0
                                 && tileFlags[(enemies[e][1] + 24) / tileSize][f][0] < 0) {
                              continue;
                           }
                           enemies[e][2] = (short) (f * tileSize - 24);
                           f = (enemies[e][2] + 24) / tileSize + 1;
                        }
                     }
                  }
               }
            } 
            else if (enemies[e][0] != 4 && enemies[e][0] != 5 && enemies[e][0] != 8 && enemies[e][0] != 9 && enemies[e][0] != 10) {
               // 開閉する仕掛け
               if (enemies[e][0] >= 11 && enemies[e][0] <= 14) {
                  // flags[15] past 20 closes an open type 12 or 14 gate through state 2.
                  // flags[16] past 6 sends a state 3 gate back through state 4.
                  if (flags[15] > 20 && enemies[e][6] == 1 && (enemies[e][0] == 12 || enemies[e][0] == 14)) {
                     flags[9] = 1;
                     enemies[e][6] = 2;
                     enemies[e][3] = 15;
                     if (enemies[e][4] == 0 && enemies[e][6] != 4) {
                        enemies[e][2] = (short) (enemies[e][2] + frameHeights[14] - frameHeights[15]);
                     }
                  }
                  if (flags[16] > 6 && enemies[e][6] == 3 && (enemies[e][0] == 12 || enemies[e][0] == 14)) {
                     flags[9] = 1;
                     enemies[e][6] = 4;
                     enemies[e][3] = 15;
                     if (enemies[e][4] == 0 && enemies[e][6] != 2) {
                        enemies[e][2] = (short) (enemies[e][2] + frameHeights[16] - frameHeights[15]);
                     }
                  }
                  // Types 11 and 13 cycle on their own. States 1 (frame 14) and 3 (frame 16)
                  // wait slot 5 counts, or 12 when slot 5 is 0, and states 2 and 4 (frame
                  // 15) last one tick. Types 12 and 14 leave states 2 and 4 only in a tick
                  // where flags[9] is not set, so a freshly set frame 15 is kept for that
                  // tick.
                  if (flags[9] != 1 || enemies[e][0] == 11 || enemies[e][0] == 13) {
                     if (enemies[e][6] == 1) {
                        enemies[e][3] = 14;
                        if (enemies[e][0] == 11 || enemies[e][0] == 13) {
                           if (enemies[e][5] != 0) {
                              if (advanceCounter(enemies[e], 7, enemies[e][5])) {
                                 enemies[e][6] = 2;
                                 enemies[e][3] = 15;
                                 if (enemies[e][4] == 0) {
                                    enemies[e][2] = (short) (enemies[e][2] + frameHeights[14] - frameHeights[enemies[e][3]]);
                                 }
                              }
                           } else if (advanceCounter(enemies[e], 7, 12)) {
                              enemies[e][6] = 2;
                              enemies[e][3] = 15;
                              if (enemies[e][4] == 0) {
                                 enemies[e][2] = (short) (enemies[e][2] + frameHeights[14] - frameHeights[enemies[e][3]]);
                              }
                           }
                        }
                     } else if (enemies[e][6] == 2) {
                        enemies[e][6] = 3;
                        enemies[e][3] = 16;
                        if (enemies[e][4] == 0) {
                           // Each frame change shifts y by the height difference for
                           // facing 0, which keeps the bottom edge fixed.
                           enemies[e][2] = (short) (enemies[e][2] + frameHeights[15] - frameHeights[enemies[e][3]]);
                        }
                     } else if (enemies[e][6] == 3) {
                        if (enemies[e][0] == 11 || enemies[e][0] == 13) {
                           if (enemies[e][5] != 0) {
                              if (advanceCounter(enemies[e], 7, enemies[e][5])) {
                                 enemies[e][6] = 4;
                                 enemies[e][3] = 15;
                                 if (enemies[e][4] == 0) {
                                    enemies[e][2] = (short) (enemies[e][2] + frameHeights[16] - frameHeights[enemies[e][3]]);
                                 }
                              }
                           } else if (advanceCounter(enemies[e], 7, 12)) {
                              enemies[e][6] = 4;
                              enemies[e][3] = 15;
                              if (enemies[e][4] == 0) {
                                 enemies[e][2] = (short) (enemies[e][2] + frameHeights[16] - frameHeights[enemies[e][3]]);
                              }
                           }
                        }
                     } else if (enemies[e][6] == 4) {
                        enemies[e][6] = 1;
                        enemies[e][3] = 14;
                        if (enemies[e][4] == 0) {
                           enemies[e][2] = (short) (enemies[e][2] + frameHeights[15] - frameHeights[enemies[e][3]]);
                        }
                     }
                  }

                  // 開いていない間は当たり判定あり
                  if (enemies[e][6] != 1) {
                     // Outside state 1 the gate hurts the player, with 3 pixels trimmed
                     // from each side. The damage is a fifth of maxHp, so 50 loses 10.
                     if (!bossActive3 && !invulnerable && !cutscene && inGoalArea(enemies[e][1] + 3, enemies[e][1] + frameWidths[enemies[e][3]] - 3, enemies[e][2], enemies[e][2] + frameHeights[enemies[e][3]])) {
                        hurtPlayer(maxHp / 5);
                     }
                     // While bossStage, grounded entities within the gate's height are
                     // knocked into action 6: type 9 at any x, and type 12 only when it
                     // overlaps the gate horizontally, using its width from spriteWidths. A type
                     // 12 also becomes airborne with its fall counter at 7.
                     if (bossStage && null != entities) {
                        for (int f = 0; f < entities.length; f++) {
                           if (entities[f][2] >= enemies[e][2]
                                 && entities[f][2] <= enemies[e][2] + frameHeights[enemies[e][3]]
                                 && (entities[f][0] == 9 || entities[f][0] == 12
                                 && entities[f][1] <= enemies[e][1] + frameWidths[enemies[e][3]]
                                 && entities[f][1] + spriteWidths[entities[f][0] + 2] >= enemies[e][1])
                                 && entities[f][19] == 0) {
                              entities[f][3] = 6;
                              if (entities[f][0] == 9) {
                                 entities[f][12] = 6;
                              } else {
                                 entities[f][12] = 8;
                                 entities[f][19] = 1;
                              }
                              entities[f][14] = 7;
                           }
                        }
                     }
                  }
               } 
               // 画面内にいる間, 一定間隔で弾を出す
               else if (enemies[e][0] == 15) {
                  // A turret counts only while its 16-pixel box overlaps the 240 by 320 view
                  // at cameraX, cameraY. Its interval is slot 5, or 20 when slot 5 is not
                  // positive.
                  if (enemies[e][6] == 1) {
                     if (enemies[e][1] + 16 >= cameraX && enemies[e][1] <= cameraX + 240 && enemies[e][2] + 16 >= cameraY && enemies[e][2] <= cameraY + 320) {
                        if (enemies[e][5] > 0) {
                           if (advanceCounter(enemies[e], 7, enemies[e][5])) {
                              enemies[e][6] = 2;
                              if (enemies[e][3] == 17) {
                                 enemies[e][3] = 18;
                              }
                              else if (enemies[e][3] == 19) {
                                 enemies[e][3] = 20;
                              }
                           }
                        } 
                        else if (advanceCounter(enemies[e], 7, 20)) {
                           enemies[e][6] = 2;
                           if (enemies[e][3] == 17) {
                              enemies[e][3] = 18;
                           }
                           else if (enemies[e][3] == 19) {
                              enemies[e][3] = 20;
                           }
                        }
                     }
                  }
                  else if (enemies[e][6] == 2) {
                     // The firing frame, 18 or 20, is held for 4 counts; then frame 17 or
                     // 19 returns.
                     if (advanceCounter(enemies[e], 7, 4)) {
                        if (enemies[e][3] == 18) {
                           enemies[e][3] = 17;
                        }
                        else if (enemies[e][3] == 20) {
                           enemies[e][3] = 19;	
                        }

                        enemies[e][6] = 3;
                     }
                  }
                  else if (enemies[e][6] == 3) {
                     // The shot is spawned one tick later, in state 3. Frame 17 turrets
                     // fire for facing 0 and 1, the others for facing 0 and 2, and then the
                     // interval restarts.
                     enemies[e][6] = 1;
                     
                     if (enemies[e][3] == 17) {
                        if (enemies[e][4] == 0) {
                           addSprite(1, e, 1, 0);
                        }
                        else if (enemies[e][4] == 1) {
                           addSprite(0, e, 2, 0);
                        }
                     }
                     else {
                        if (enemies[e][4] == 0) {
                           addSprite(3, e, 4, 0);
                        }
                        else if (enemies[e][4] == 2) {
                           addSprite(2, e, 3, 0);
                        }
                     }
                  }
               }
               // 画面外に出たら消す
               else if (enemies[e][0] != 18 && enemies[e][0] != 19) {
                  // Of the remaining types, only an active 16 acts. Once its 36-pixel span
                  // lies more than 16 pixels outside the 240-wide view, it gets state -1.
                  if (enemies[e][0] == 16 && enemies[e][6] == 1 && (enemies[e][1] > cameraX + 240 + 16 || enemies[e][1] + 36 < cameraX - 16)) {
                     enemies[e][6] = -1;
                  }
               }
               // 切り替えスイッチ: プレイヤが重なっているか判定
               else if (enemies[e][6] == 1) {
                  // An idle toggle switch checks the player box against it, trimmed by 4
                  // pixels at the sides. On overlap, and unless an action is running, it
                  // records itself in switchIndex and sets onSwitch. Only the recorded
                  // switch clears that flag when the player leaves it.
                  if (altRight >= enemies[e][1] + 4 && altLeft <= enemies[e][1] + frameWidths[enemies[e][3]] - 4 && bodyBottom > enemies[e][2] && bodyTop <= enemies[e][2] + frameHeights[enemies[e][3]]) {
                     if (!airborne) {
                        onSwitch = true;
                        switchIndex = e;
                     }
                  } 
                  else if (e == switchIndex) {
                     onSwitch = false;
                  }
               } 
               // 切り替えスイッチ: 作動したら対応する仕掛けとスイッチを反転
               else if (enemies[e][6] == 2) {
                  // State 2 flips everything: all types 4 and 5 become 5 under an 18 and 4
                  // under a 19, every other 18/19 swaps type, and then this one does. Each
                  // takes its frame from spriteTypeTable by type.
                  for (int f = 0; f < enemies.length; f++) {
                     if (enemies[f][0] == 4 || enemies[f][0] == 5) {
                        if (enemies[e][0] == 18) {
                           enemies[f][0] = 5;
                        } 
                        else {
                           enemies[f][0] = 4;
                        }
                        enemies[f][3] = spriteTypeTable[enemies[f][0]];
                     }
                     // This switch is skipped inside the loop, so it swaps only once, after
                     // the loop.
                     if (e == f || enemies[f][0] != 18 && enemies[f][0] != 19) {
                        continue;
                     }
                     if (enemies[e][0] == 18) {
                        enemies[f][0] = 19;
                     } else {
                        enemies[f][0] = 18;
                     }
                     enemies[f][3] = spriteTypeTable[enemies[f][0]];
                  }
                  if (enemies[e][0] == 18) {
                     enemies[e][0] = 19;
                  } 
                  else {
                     enemies[e][0] = 18;
                  }
                  enemies[e][3] = spriteTypeTable[enemies[e][0]];
                  enemies[e][6] = 1;
               }
            } 
            // 踏むスイッチ
            else if (enemies[e][0] == 8 || enemies[e][0] == 9) {
               if (enemies[e][6] == 1 || enemies[e][6] == 2) {
                  // 落下してきたプレイヤが上に乗ったら押される
                  if (airborne && cooldown - flags[2] * 5 < 0 && lastY < enemies[e][2] + 2 && playerState[2] >= enemies[e][2] + 2 && lastY <= enemies[e][2] + 6 && altLeft <= enemies[e][1] + 16 - 2 && altRight >= enemies[e][1] + 2) {
                     // State 1 goes to 3 with frame 10, and state 2 goes to 4 with frame
                     // 12. The switch sinks 2 pixels, and turnEnemies then drives the
                     // gates.
                     if (enemies[e][6] == 1) {
                        enemies[e][3] = 10;
                        enemies[e][6] = 3;
                        enemies[e][2] += 2;
                        turnEnemies(e);
                     } else {
                        enemies[e][2] += 2;
                        enemies[e][3] = 12;
                        enemies[e][6] = 4;
                        turnEnemies(e);
                     }
                  }
               } 
               // プレイヤが離れたら戻る
               else if ((enemies[e][6] == 3 || enemies[e][6] == 4) && (playerState[2] != enemies[e][2] || altLeft > enemies[e][1] + 16 - 2 || altRight < enemies[e][1] + 2)) {
                  // Release comes once the player's y differs from the sunken top or leaves
                  // the x range. The switch rises 2 pixels and returns to idle, and setting
                  // flags[16] or flags[15] to 1 starts the count the gate branch compares
                  // with 6 or 20.
                  if (enemies[e][6] == 3) {
                     enemies[e][2] -= 2;
                     enemies[e][3] = 9;
                     enemies[e][6] = 1;
                     flags[16] = 1;
                  } else {
                     enemies[e][2] -= 2;
                     enemies[e][3] = 11;
                     enemies[e][6] = 2;
                     flags[15] = 1;
                  }
               }
            }
         }
      }
   }

   /*
    * Runs per-frame behaviour for a boss and for ordinary enemies, and applies damage to the player.
    * Each entity is a row of ints in entities: slot 12 selects a state, and the other slots are
    * reused as timers, targets and sub-phases depending on that state. updateBoss drives the
    * boss through a fixed cycle of moving, firing and returning. updateEnemy runs per-type logic that
    * moves enemies between idle, patrol, attack and recovery states, reading the player's position
    * from playerState, altRight and altLeft and the view from cameraX and cameraY.
    * advanceCounter turns any slot into a frame timer that wraps to zero when it fires, and results
    * are kept in shared flags such as hudDirty, actionLocked and invulnerable.
    */

   // Increments the counter at index; wraps it to 0 and returns true once it reaches limit.
   public static boolean advanceCounter(int[] counters, int index, int limit) {
      // Example with limit 30 from 0: calls 1 to 29 return false, and the 30th sets the slot
      // back to 0 and returns true, so callers get true once every 30 calls and the slot is
      // already zero for the next phase.
      counters[index]++;
      if (counters[index] >= limit) {
         counters[index] = 0;
         return true;
      }
      return false;
   }

   /**
    * Same wrap-at-limit rule as the int version, applied to a short slot.
    */
   private static boolean advanceCounter(short[] counters, int index, int limit) {
      counters[index]++;
      if (counters[index] >= limit) {
         counters[index] = 0;
         return true;
      }
      return false;
   }

   private void hurtPlayer(int amount) {
      // A hit is accepted only when the block map entry for the player's slots 0 and 5 does not
      // have length 1, and none of invulnerable, talking and bossDefeated is set. bossActive3 blocks
      // it unless inVillage is 1 or boostFlag is 1.
      if (hurtBoxes[playerState[0]][playerState[5]].length != 1 && !invulnerable && !talking && !bossDefeated
            && (!bossActive3 || bossActive3 && inVillage == 1 || boostFlag == 1)) {
         cutscene = true;
         // Health falls only in mode 0, or in mode 1 while bossActive3; an accepted hit in other
         // cases still sets cutscene and resets counter 13.
         if (boostFlag == 0 || boostFlag == 1 && bossActive3) {
            hp -= amount;
         }
         flags[13] = 0;
         if (hp > 0) {
            // Pose 4 replaces the current pose only when it lies outside 13..23, so poses in
            // that range are kept through a hit.
            if (playerState[3] < 13 || playerState[3] > 23) {
               playerState[3] = 4;
               advanceFrame(playerState, 0);
            }
            // Set only when the player survives, so a hit that drops health to 0 or below
            // leaves invulnerable unchanged.
            invulnerable = true;
         }
      }
   }

   private void setEnemyPhase(int idx, int phase) {
      // The spawn height is 324 minus a random number of tiles plus 4; for example, if
      // randomInt(3) returns 0 it is 324 - 48 + 4 = 280. The new phase is stored in slot 15,
      // which updateBoss's state 3 reads.
      addSprite(entities[idx][4], idx, 10, 27 * tileSize - (4 + randomInt(3)) * tileSize + 4);
      entities[idx][15] = phase;
   }

   // Boss state machine: 1 descend, 2 patrol and fire, 3 volley sequence, 4 return, 5 stunned.
   public final void updateBoss(int idx, int level) {
      // State 1 lowers y by 9 per frame and clamps it at 27 * 12 - 9 * 12 = 216, then moves to
      // state 2.
      if (entities[idx][12] == 1) {
         entities[idx][2] -= 9;
         if (entities[idx][2] < 27 * tileSize - 9 * tileSize) {
            entities[idx][2] = 27 * tileSize - 9 * tileSize;
            entities[idx][12] = 2;
            return;
         }
      } else if (entities[idx][12] == 2) {
         // Cleared on every frame of state 2; it is set only at the wall turn that enters state
         // 3.
         hudDirty = false;
         // Slot 14 is the firing sub-phase. While idle (0) and fewer than two volleys are done
         // (slot 28), slot 15 counts 30 frames before firing starts with pose 13.
         if (entities[idx][14] == 0 && entities[idx][28] < 2 && advanceCounter(entities[idx], 15, 30)) {
            entities[idx][14] = 1;
            entities[idx][3] = 13;
         }
         if (entities[idx][14] == 1) {
            entities[idx][15]++;
            // While firing, slot 15 counts frames and a shot goes out on frames 6, 9, 12 and
            // so on, one per stepOffsets entry, indexed by slot 16.
            if (entities[idx][15] % 3 == 0 && entities[idx][15] >= 6) {
               if (entities[idx][16] < stepOffsets.length) {
                  addSprite(3, idx, 9, stepOffsets[entities[idx][16]] + 2 * tileSize);
                  entities[idx][16]++;
               } else {
                  // After the offsets run out, five shots go out at x = 2 + shot * 42 + 24
                  // with tileSize 12, that is 26, 68, 110, 152 and 194. The volley count in
                  // slot 28 then rises and the sub-phase becomes a 12-frame cooldown.
                  for (int shot = 0; shot < 5; shot++) {
                     addSprite(3, idx, 9, 2 + shot * (3 * tileSize + tileSize / 2) + 2 * tileSize);
                  }
                  entities[idx][14] = 2;
                  entities[idx][15] = 0;
                  entities[idx][16] = 0;
                  entities[idx][28]++;
               }
            }
         } else if (entities[idx][14] == 2 && advanceCounter(entities[idx], 15, 12)) {
            entities[idx][14] = 0;
            entities[idx][3] = 0;
         }
         // Keeps pose 13 while firing; any other pose is forced to 0 in state 2.
         if (entities[idx][3] != 13) {
            entities[idx][3] = 0;
         }
         // Horizontal travel happens only when level is 0. The boss moves 5 px per frame and
         // bounces between x = 24 and levelWidth - 36 - enemyWidth.
         if (level == 0) {
            if (entities[idx][4] == 0) {
               entities[idx][1] -= 5;
               if (entities[idx][1] < 2 * tileSize) {
                  entities[idx][1] = 2 * tileSize;
                  entities[idx][4] = 1;
                  // Reaching a wall with two volleys done and the firing sub-phase idle
                  // starts state 3 with pose 1 and hudDirty set. The return skips the
                  // rest of the frame.
                  if (entities[idx][28] == 2 && entities[idx][14] == 0) {
                     entities[idx][12] = 3;
                     entities[idx][15] = 0;
                     entities[idx][3] = 1;
                     hudDirty = true;
                     return;
                  }
               }
            } else {
               entities[idx][1] += 5;
               // The right-wall test uses the boss's right edge, so the clamp puts that edge
               // exactly at levelWidth - 36.
               if (entities[idx][1] + enemyWidth > levelWidth - 3 * tileSize) {
                  entities[idx][1] = levelWidth - 3 * tileSize - enemyWidth;
                  entities[idx][4] = 0;
                  if (entities[idx][28] == 2 && entities[idx][14] == 0) {
                     entities[idx][12] = 3;
                     entities[idx][15] = 0;
                     entities[idx][3] = 1;
                     hudDirty = true;
                     return;
                  }
               }
            }
         }
      } else if (entities[idx][12] == 3) {
         // In state 3, slot 15 is the phase and slot 14 the timer, which starts at 0 because
         // advanceCounter wrapped it or it was idle. Phase 0 waits 15 frames, and pose 14 is
         // set on the frame the timer reads 6, which is the seventh frame.
         if (entities[idx][15] == 0) {
            if (entities[idx][14] == 6) {
               entities[idx][3] = 14;
            }
            if (advanceCounter(entities[idx], 14, 15)) {
               entities[idx][15] = 1;
               return;
            }
         } else {
            // Phase 1 spawns at once, and phases 2 to 6 each spawn after 14 frames, giving six
            // spawns. Phase 7 then waits 30 frames, so the whole sequence takes 15 + 1 + 70 +
            // 30 = 116 frames before state 4.
            if (entities[idx][15] == 1) {
               setEnemyPhase(idx, 2);
               return;
            }
            if (entities[idx][15] == 2) {
               if (advanceCounter(entities[idx], 14, 14)) {
                  setEnemyPhase(idx, 3);
                  return;
               }
            } else if (entities[idx][15] == 3) {
               if (advanceCounter(entities[idx], 14, 14)) {
                  setEnemyPhase(idx, 4);
                  return;
               }
            } else if (entities[idx][15] == 4) {
               if (advanceCounter(entities[idx], 14, 14)) {
                  setEnemyPhase(idx, 5);
                  return;
               }
            } else if (entities[idx][15] == 5) {
               if (advanceCounter(entities[idx], 14, 14)) {
                  setEnemyPhase(idx, 6);
                  return;
               }
            } else if (entities[idx][15] == 6) {
               if (advanceCounter(entities[idx], 14, 14)) {
                  setEnemyPhase(idx, 7);
                  return;
               }
            } else if (entities[idx][15] == 7 && advanceCounter(entities[idx], 14, 30)) {
               entities[idx][15] = 0;
               entities[idx][12] = 4;
               return;
            }
         }
      } else if (entities[idx][12] == 4) {
         // State 4 phase 0 raises y by 12 per frame up to 27 * 12 - 12 = 312.
         if (entities[idx][15] == 0) {
            entities[idx][2] += 12;
            if (entities[idx][2] >= 27 * tileSize - tileSize) {
               entities[idx][2] = 27 * tileSize - tileSize;
               entities[idx][15] = 1;
               return;
            }
         } else if (entities[idx][15] == 1) {
            // Phase 1 slides 9 px per frame along the facing. The right bound here is the
            // literal 240 rather than levelWidth, and reaching either bound flips the facing.
            if (entities[idx][4] == 1) {
               entities[idx][1] += 9;
            } else {
               entities[idx][1] -= 9;
            }
            if (entities[idx][4] == 1 && entities[idx][1] >= 240 - enemyWidth - 3 * tileSize
                  || entities[idx][4] == 0 && entities[idx][1] <= 2 * tileSize) {
               if (entities[idx][4] == 1) {
                  entities[idx][1] = 240 - enemyWidth - 3 * tileSize;
                  entities[idx][4] = 0;
               } else {
                  entities[idx][1] = 2 * tileSize;
                  entities[idx][4] = 1;
               }
               entities[idx][15] = 2;
               return;
            }
         } else if (entities[idx][15] == 2 && advanceCounter(entities[idx], 14, 30)) {
            entities[idx][15] = 0;
            entities[idx][12] = 1;
            entities[idx][28] = 0;
            return;
         }
      } else if (entities[idx][12] == 5) {
         // State 5 holds pose 6 for 80 frames with actionLocked set, then clears slots 15, 28
         // and 32 and re-enters state 1 with pose 1.
         actionLocked = true;
         entities[idx][3] = 6;
         if (advanceCounter(entities[idx], 14, 80)) {
            actionLocked = false;
            entities[idx][15] = 0;
            entities[idx][12] = 1;
            entities[idx][28] = 0;
            entities[idx][32] = 0;
            entities[idx][3] = 1;
         }
      }
   }

   /**
    * Per-frame update for a non-boss entity. The first chain handles states 0, 1 and 3. A
    * separate if then handles states 4 and 12, so an entity switched to 4 earlier in the same
    * call is processed in state 4 on that frame.
    */
   private void updateEnemy(int idx) {
      // Type 2 turns to face the player only after 15 frames on the wrong side, counted in slot
      // 19. The count is not cleared while the player is on the facing side, so it resumes from
      // where it was.
      if (entities[idx][0] == 2 && (entities[idx][12] == 1 || entities[idx][12] == 12)) {
         if (entities[idx][4] == 1 && entities[idx][1] + 15 >= playerState[1] + 13) {
            entities[idx][19]++;
            if (entities[idx][0] == 2 && entities[idx][19] >= 15) {
               entities[idx][19] = 0;
               entities[idx][4] = 0;
            }
         } else if (entities[idx][4] == 0 && entities[idx][1] + 15 < playerState[1] + 13) {
            entities[idx][19]++;
            if (entities[idx][0] == 2 && entities[idx][19] >= 15) {
               entities[idx][19] = 0;
               entities[idx][4] = 1;
            }
         }
      }
      // State 0 counts frames in slot 16. On exactly frame 8 it turns around if the player faces
      // the same way and its x bounds (altRight or altLeft) are past the entity's near
      // edge.
      if (entities[idx][12] == 0) {
         entities[idx][31] = 0;
         entities[idx][16]++;
         if (entities[idx][16] == 8 && playerState[4] == entities[idx][4]
               && (playerState[4] == 1 && altRight < entities[idx][1] + enemyWidth
               || playerState[4] == 0 && altLeft > entities[idx][1])) {
            turnAround(idx);
         }
         // State 0 lasts 9 frames, or 12 for type 7, and then enters state 1 with slot 15
         // cleared.
         if (entities[idx][16] >= 9 && entities[idx][0] != 7 || entities[idx][16] >= 12 && entities[idx][0] == 7) {
            entities[idx][16] = 0;
            entities[idx][12] = 1;
            entities[idx][15] = 0;
         }
         // Poses 4, 12 and 5 survive state 0; any other pose becomes 0, or 6 for type 7.
         if (entities[idx][3] != 4 && entities[idx][3] != 12 && entities[idx][3] != 5) {
            if (entities[idx][0] != 7) {
               entities[idx][3] = 0;
            } else {
               entities[idx][3] = 6;
            }
         }
      } else if (entities[idx][12] == 1) {
         // This branch covers types 2, 4, 5 and 10 and any type above 9. Types 0, 1, 3 and 6 to
         // 9 fall to the overlap-and-patrol branch below.
         if (entities[idx][0] > 1 && entities[idx][0] != 3 && (entities[idx][0] < 6 || entities[idx][0] > 9)) {
            if (entities[idx][0] == 2) {
               // Type 2 acts only inside a view window. Facing 1 needs x <= cameraX + 220 and
               // x + 40 >= cameraX + 12; facing 0 needs x <= cameraX + 228 and x + 20 >=
               // cameraX + 20. In both cases y must lie between cameraY + 50 and cameraY +
               // 320.
               if ((entities[idx][4] == 1 && entities[idx][1] <= cameraX + 240 - 20 && entities[idx][1] + 40 >= cameraX + 12
                     || entities[idx][4] == 0 && entities[idx][1] <= cameraX + 240 - 12 && entities[idx][1] + 20 >= cameraX + 20)
                     && entities[idx][2] >= cameraY + 50 && entities[idx][2] - 50 <= cameraY + 320 - 50) {
                  attackReach = 56;
                  // Player within the enemy's extended attack reach
                  boolean inReach = (altRight >= entities[idx][1] - attackReach
                        && altLeft + playerWidth / 2 <= entities[idx][1] + spriteWidths[entities[idx][0] + 2]
                        && entities[idx][4] == 0
                        || altLeft + playerWidth / 2 >= entities[idx][1]
                        && altLeft <= entities[idx][1] + spriteWidths[entities[idx][0] + 2] + attackReach
                        && entities[idx][4] == 1)
                        && playerState[2] <= entities[idx][2] + spriteHeights[playerState[0]] - 5
                        && playerState[2] > entities[idx][2] - entityHeight - 1;
                  // Out of reach it always enters state 4. In reach, randomInt(100) < 70
                  // also gives state 4, and otherwise it enters state 3 with slots 14 and 15
                  // cleared.
                  if (!inReach) {
                     entities[idx][12] = 4;
                  } else if (randomInt(100) < 70) {
                     entities[idx][12] = 4;
                  } else {
                     entities[idx][12] = 3;
                     entities[idx][15] = 0;
                     entities[idx][14] = 0;
                  }
               }
               entities[idx][3] = 0;
            } else if (entities[idx][0] == 4) {
               // Type 4 watches 60 px (5 tiles) on either side, turns toward the player with
               // pose 1 and counts frames in range in slot 17. The count is not cleared when
               // the player leaves.
               if (playerState[1] >= entities[idx][1] && playerState[1] - entities[idx][1] <= 5 * tileSize) {
                  entities[idx][3] = 1;
                  entities[idx][4] = 1;
                  entities[idx][17]++;
                  if (entities[idx][17] >= 6 && !airborne) {
                     entities[idx][12] = 3;
                     entities[idx][14] = playerState[1];
                     entities[idx][15] = playerState[2] - 20;
                     // Slot 16 holds the squared distance to the target point. For example,
                     // from (100, 200) with the player at (130, 230), the target is (130,
                     // 210) and the value is 900 + 100 = 1000.
                     entities[idx][16] = (entities[idx][14] - entities[idx][1]) * (entities[idx][14] - entities[idx][1])
                           + (entities[idx][15] - entities[idx][2]) * (entities[idx][15] - entities[idx][2]);
                     // Slot 17 stops being the in-range count here and becomes the start y;
                     // slot 11 becomes the start x.
                     entities[idx][17] = entities[idx][2];
                     entities[idx][11] = entities[idx][1];
                  }
               } else if (playerState[1] < entities[idx][1] && playerState[1] - entities[idx][1] >= -5 * tileSize) {
                  entities[idx][3] = 1;
                  entities[idx][4] = 0;
                  entities[idx][17]++;
                  if (entities[idx][17] >= 6 && !airborne) {
                     entities[idx][12] = 3;
                     entities[idx][14] = playerState[1] + 11;
                     entities[idx][15] = playerState[2] - 20;
                     entities[idx][16] = (entities[idx][14] - entities[idx][1]) * (entities[idx][14] - entities[idx][1])
                           + (entities[idx][15] - entities[idx][2]) * (entities[idx][15] - entities[idx][2]);
                     entities[idx][17] = entities[idx][2];
                     entities[idx][11] = entities[idx][1];
                  }
               } else {
                  entities[idx][3] = 0;
               }
            } else if (entities[idx][0] == 5) {
               // Type 5 reacts only when it is more than 32 px above the player and within 78
               // px horizontally. It stores a drop target of player y - 37 in slot 15 and
               // enters state 3 unless airborne.
               if (entities[idx][2] < playerState[2] - 32) {
                  if (playerState[1] >= entities[idx][1] && playerState[1] - entities[idx][1] <= 6 * tileSize + tileSize / 2) {
                     if (!airborne) {
                        entities[idx][3] = 1;
                        entities[idx][4] = 1;
                        entities[idx][15] = playerState[2] - 37;
                        entities[idx][12] = 3;
                     }
                  } else if (playerState[1] < entities[idx][1]
                        && playerState[1] - entities[idx][1] >= -6 * tileSize - tileSize / 2 && !airborne) {
                     entities[idx][3] = 1;
                     entities[idx][4] = 0;
                     entities[idx][15] = playerState[2] - 37;
                     entities[idx][12] = 3;
                  }
               }
            } else if (entities[idx][0] == 10) {
               // Type 10 rolls only when slot 10 is 1 and no cooldown runs. randomInt(100) <=
               // 70 gives a state 4 jump facing toward altRight, and otherwise a cooldown
               // starts.
               if (entities[idx][10] == 1 && entities[idx][17] == 0) {
                  if (entities[idx][0] == 10 && randomInt(100) <= 70) {
                     entities[idx][12] = 4;
                     entities[idx][14] = 0;
                     if (entities[idx][1] > altRight) {
                        entities[idx][4] = 0;
                     } else {
                        entities[idx][4] = 1;
                     }
                  } else {
                     entities[idx][17] = 1;
                  }
               }
               // The cooldown in slot 17 counts from 1 up past 4 and then clears, so it
               // blocks new rolls for four further frames.
               if (entities[idx][17] > 0) {
                  entities[idx][17]++;
                  if (entities[idx][17] > 4) {
                     entities[idx][17] = 0;
                  }
               }
            }
         } else {
            if (isPlayerOverlapping(idx) && entities[idx][17] == 0) {
               // Type 3 always attacks on overlap. Types 0 and 9 attack when randomInt(100)
               // <= 70, type 1 when <= 60 and type 6 when <= 30; types 7 and 8 only ever
               // start the cooldown.
               if (entities[idx][0] == 9 && randomInt(100) <= 70 || entities[idx][0] == 3
                     || entities[idx][0] == 0 && randomInt(100) <= 70
                     || entities[idx][0] == 1 && randomInt(100) <= 60
                     || entities[idx][0] == 6 && randomInt(100) <= 30) {
                  entities[idx][12] = 4;
                  entities[idx][14] = 0;
               } else {
                  entities[idx][17] = 1;
               }
            }
            if (entities[idx][17] > 0) {
               entities[idx][17]++;
               if (entities[idx][17] > 4) {
                  entities[idx][17] = 0;
               }
            }
            // Patrol speed is 3 for types 0, 1 and 6 and 2 for types 3, 7 and 9; type 8 gets
            // no patrol call here.
            if (entities[idx][12] == 1) {
               if (entities[idx][0] != 3 && entities[idx][0] != 7 && entities[idx][0] != 6
                     && entities[idx][0] != 8 && entities[idx][0] != 9) {
                  moveEntity(idx, 3);
               } else if (entities[idx][0] == 3) {
                  moveEntity(idx, 2);
               } else if (entities[idx][0] == 6) {
                  moveEntity(idx, 3);
               } else if (entities[idx][0] == 9 || entities[idx][0] == 7) {
                  moveEntity(idx, 2);
               }
            }
         }
      } else if (entities[idx][12] != 2 && entities[idx][12] == 3) {
         // Type 2 patrols at speed 3 while slot 14 counts 1 to 15, and on the 16th frame
         // returns to state 1 with pose 0.
         if (entities[idx][0] == 2) {
            entities[idx][14]++;
            if (entities[idx][14] < 16) {
               moveEntity(idx, 3);
            }
            if (entities[idx][14] >= 16) {
               entities[idx][14] = 0;
               entities[idx][12] = 1;
               entities[idx][3] = 0;
            }
         } else if (entities[idx][0] == 4) {
            if (entities[idx][19] == 0) {
               // Swoop from the start point towards the stored target until the stored squared distance is covered
               entities[idx][3] = 2;
               entities[idx][1] += signedScaledSqrt(entities[idx][14] - entities[idx][11], entities[idx][16], 4);
               // The y step's sign comes from comparing the target y in slot 15 with the
               // start y in slot 17, so the swoop can go either up or down.
               if (entities[idx][15] >= entities[idx][17]) {
                  entities[idx][2] += scaledSqrt(entities[idx][15] - entities[idx][17], entities[idx][16], 4);
               } else {
                  entities[idx][2] -= scaledSqrt(entities[idx][15] - entities[idx][17], entities[idx][16], 4);
               }
               // The swoop ends once the squared distance from the start reaches the stored
               // value. y is then snapped to the target so later phases start from an exact
               // height.
               if ((entities[idx][1] - entities[idx][11]) * (entities[idx][1] - entities[idx][11])
                     + (entities[idx][2] - entities[idx][17]) * (entities[idx][2] - entities[idx][17]) >= entities[idx][16]) {
                  entities[idx][2] = entities[idx][15];
                  entities[idx][3] = 1;
                  entities[idx][19] = 1;
               }
            } else if (entities[idx][19] == 1) {
               // Phase 1 climbs 5 px per frame back to the start y, then flips the facing so
               // phase 2 heads back toward the start x.
               entities[idx][2] -= 5;
               if (entities[idx][2] <= entities[idx][17]) {
                  entities[idx][2] = entities[idx][17];
                  entities[idx][19] = 2;
                  if (entities[idx][4] == 0) {
                     entities[idx][4] = 1;
                  } else {
                     entities[idx][4] = 0;
                  }
               }
            } else if (entities[idx][19] == 2) {
               // Phase 2 moves 4 px per frame and clamps at the start x in slot 11, so it
               // cannot overshoot.
               if (entities[idx][4] == 1) {
                  entities[idx][1] += 4;
                  if (entities[idx][1] >= entities[idx][11]) {
                     entities[idx][1] = entities[idx][11];
                     entities[idx][19] = 3;
                     entities[idx][16] = 0;
                  }
               } else {
                  entities[idx][1] -= 4;
                  if (entities[idx][1] <= entities[idx][11]) {
                     entities[idx][1] = entities[idx][11];
                     entities[idx][19] = 3;
                     entities[idx][16] = 0;
                  }
               }
            } else if (entities[idx][19] == 3) {
               // Phase 3 rests 20 frames with pose 0. Clearing slot 17 on exit restarts the
               // 6-frame in-range count before the next swoop.
               entities[idx][3] = 0;
               entities[idx][16]++;
               if (entities[idx][16] >= 20) {
                  entities[idx][12] = 1;
                  entities[idx][19] = 0;
                  entities[idx][16] = 0;
                  entities[idx][17] = 0;
               }
            }
         } else if (entities[idx][0] == 5) {
            // Type 5 drops 5 px per frame to the target y, then flies along its facing at 5 px
            // per frame.
            if (entities[idx][19] == 0) {
               entities[idx][2] += 5;
               if (entities[idx][2] >= entities[idx][15]) {
                  entities[idx][2] = entities[idx][15];
                  entities[idx][19] = 1;
               }
            } else if (entities[idx][19] == 1) {
               setEntityXO(idx, 5);
               if (entities[idx][4] == 1) {
                  // It leaves play by taking state -1 once it is 32 px past the right edge
                  // of a 240-wide view or 48 px left of cameraX; no branch in this method
                  // handles -1.
                  if (entities[idx][1] >= cameraX + 240 + 32) {
                     entities[idx][12] = -1;
                  }
               } else if (entities[idx][1] < cameraX - 48) {
                  entities[idx][12] = -1;
               }
            }
         }
      }
      if (entities[idx][12] == 4) {
         if (entities[idx][0] == 10) {
            // Type 10 sets pose 2 only on the first frame of the jump (slot 19 from 0 to 1).
            // It saves y in slot 11 every frame before applyFall, and returns so the pose-13
            // code below never applies to it.
            if (entities[idx][19] == 0) {
               entities[idx][19] = 1;
               entities[idx][3] = 2;
            }
            entities[idx][11] = entities[idx][2];
            applyFall(idx, 8, 18);
            landOnFloor(18, idx, 12, 0);
            return;
         }
         if (entities[idx][3] != 13) {
            entities[idx][3] = 13;
         }
         // Type 2 adds a sprite while slot 7 is 7, on every frame that value holds.
         if (entities[idx][0] == 2 && entities[idx][7] == 7) {
            addSprite(entities[idx][4], idx, 0, 0);
         }
         // Type 6 lunges 20 px per frame while slot 5 is 5 or 6 and 4 px while it is 7 or 8,
         // then hands off to snapToTiles and returns.
         if (entities[idx][0] == 6) {
            if (entities[idx][5] == 5 || entities[idx][5] == 6) {
               if (entities[idx][4] == 0) {
                  entities[idx][1] -= 20;
               } else {
                  entities[idx][1] += 20;
               }
            }
            if (entities[idx][5] == 7 || entities[idx][5] == 8) {
               if (entities[idx][4] == 0) {
                  entities[idx][1] -= 4;
               } else {
                  entities[idx][1] += 4;
               }
            }
            snapToTiles(idx);
            return;
         }
      } else if (entities[idx][12] == 12) {
         // Recovery length in frames by type: 0 is 12, 1 is 16, 2 is 20, 3 is 16, and 8 and 9
         // are 14. Because the type test comes first, only the matching type's timer advances.
         // Types not listed here or below stay in state 12.
         if (entities[idx][0] == 0 && advanceCounter(entities[idx], 16, 12)
               || entities[idx][0] == 1 && advanceCounter(entities[idx], 16, 16)
               || entities[idx][0] == 2 && advanceCounter(entities[idx], 16, 20)
               || entities[idx][0] == 3 && advanceCounter(entities[idx], 16, 16)
               || entities[idx][0] == 8 && advanceCounter(entities[idx], 16, 14)
               || entities[idx][0] == 9 && advanceCounter(entities[idx], 16, 14)) {
            entities[idx][12] = 1;
            entities[idx][17] = 0;
            return;
         }
         // Type 6 leaves recovery with the cooldown already started, so it cannot roll an
         // attack on its first frame back.
         if (entities[idx][0] == 6 && advanceCounter(entities[idx], 16, 6)) {
            entities[idx][12] = 1;
            entities[idx][17] = 1;
            return;
         }
         if (entities[idx][0] == 10 && advanceCounter(entities[idx], 16, 6)) {
            entities[idx][12] = 1;
            entities[idx][17] = 0;
         }
      }
   }

   private boolean isPlayerOverlapping(int id) {
      // Type 12 gets 16 px of extra height above its top, giving a taller vertical window.
      if (entities[id][0] != 12) {
         attackBonus = 0;
      } else {
         attackBonus = 16;
      }
      // Interval overlap on x. The entity's span is widened by enemyRadii[type] on the side it
      // faces; for example, x 100, enemyWidth 30, radius 20 and facing 0 give 80..130. altRight
      // must reach the span's low end and altLeft must not pass its high end. Player y
      // must also lie between y - entityHeight - attackBonus and y + bottomPadding - 5, with the
      // upper limit inclusive.
      if ((altRight >= entities[id][1] - enemyRadii[entities[id][0]]
            && altLeft <= entities[id][1] + enemyWidth && entities[id][4] == 0
            || altRight >= entities[id][1]
            && altLeft <= entities[id][1] + enemyWidth + enemyRadii[entities[id][0]] && entities[id][4] == 1)
            && playerState[2] <= entities[id][2] + bottomPadding - 5
            && playerState[2] > entities[id][2] - entityHeight - 1 - attackBonus) {
         return true;
      }
      return false;
   }

   private void turnAround(int idx) {
      // Any facing other than 0 becomes 0, so only 0 and 1 round-trip.
      if (entities[idx][4] == 0) {
         entities[idx][4] = 1;
         return;
      }
      entities[idx][4] = 0;
   }

   // Moves the entity along its facing; type 2 moves against its facing.
   private void setEntityXO(int idx, int xo) {
      if (entities[idx][4] == 1) {
         if (entities[idx][0] == 2) {
            entities[idx][1] -= xo;
         } else {
            entities[idx][1] += xo;
         }
      } else if (entities[idx][0] != 2) {
         entities[idx][1] -= xo;
      } else {
         entities[idx][1] += xo;
      }
      // Moving sets pose 1 unless the entity is in pose 4 or 12, which are kept.
      if (entities[idx][3] != 4 && entities[idx][3] != 12) {
         entities[idx][3] = 1;
      }
   }

   /*
    * Moves enemies, keeps them on solid ground, resolves hits on them and computes the damage dealt,
    * with a small pool of floating damage numbers. Each enemy is a row of entities read through fixed
    * slots: 0 type, 1 x, 2 bottom y, 3 state and 4 facing. moveEntity walks an enemy and turns it at
    * ledges, walls and level edges. snapToTiles applies scripted steps from movementPatterns and
    * pushes the enemy back out of solid tiles. hitEntity tests a hit box against the enemy hurt box, sets
    * hurt or stagger states, and calls calculateDamage. That call leaves its result in damageDealt
    * and critFlag, which the damage text and health update then read.
    */
   /**
    * Direction 0 always yields false; otherwise it is true when the entity has moved at least
    * distance away from slot 11, measured in the direction it faces.
    */
   private boolean hasClearance(int index, int direction, int distance) {
      if (direction!=0&&((entities[index][4]==0 && entities[index][11]-entities[index][1]>=distance )|| (entities[index][4]==1 && entities[index][1]-entities[index][11]>=distance))) {
         return true;
      } else {
         return false;
      }
   }
   /**
    * Holds the entity idle in state 0 with slot 15 set. Only when advanceCounter reports true
    * for slot 14 against 12 does it clear the pause flags in slots 15 and 31 and turn the entity
    * around.
    */
   private void resetEntity(int index){
      entities[index][15]=1;
      entities[index][3]=0;
      if (advanceCounter(entities[index], 14, 12)) {
         entities[index][15]=0;
         entities[index][31]=0;
         turnAround(index);
      }
   }
   /**
    * Walks the entity unless slot 15 marks it paused. It then checks the cell under its leading
    * foot and the cells beside its body. Type 2 treats the opposite edge as leading, so every
    * test swaps facing 0 and 1 for it.
    */
   private void moveEntity(int index, int offset) {
      if (entities[index][15]!=1) {
         setEntityXO(index, offset);
      }
      // An entity whose box reaches outside the tile map skips all tile checks, so tileFlags is
      // never indexed out of range.
      if (entities[index][1]/tileSize<0||(entities[index][1]+enemyWidth)/tileSize>=mapWidth||(entities[index][2]-entityHeight)/tileSize<0||entities[index][2]/tileSize>=mapHeight) {
      }
      else{
         // the tile checks run when the player is close, when the boss is active or when no clearance applies
         if (entityHeights[entities[index][0]]!=0&&(entities[index][4]==0&&boxRight>=entities[index][1]-entityHeights[entities[index][0]]&&boxLeft<=entities[index][1]+enemyWidth ||entities[index][4]==1&&boxRight>=entities[index][1]&&boxLeft<=entities[index][1]+enemyWidth+entityHeights[entities[index][0]])&&playerState[2]<=entities[index][2]+bottomPadding-5&&playerState[2]>entities[index][2]-entityHeight-1||bossStage||!(entities[index][0]==6&&hasClearance(index, 1, 80)||entities[index][0]==9&&hasClearance(index, 1, 80)||entities[index][0]==8&&hasClearance(index, 1, 80)||(entities[index][0]!=6&&entities[index][0]!=8&&entities[index][0]!=7&&entities[index][0]!=9&&hasClearance(index, 0, 64)))) {
            // An empty cell under the leading edge is a ledge: most types stop, pause and are
            // pulled back onto the last tile, while type 2 only sets its pause flag with slot
            // 14 at 16.
            if((entities[index][4]==1&&entities[index][0]!=2||entities[index][4]==0&&entities[index][0]==2)&&tileFlags[(entities[index][1]+spriteWidths[entities[index][0]+2])/tileSize][entities[index][2]/tileSize][0]==-1||((entities[index][4]==0&&entities[index][0]!=2||entities[index][4]==1&&entities[index][0]==2)&&tileFlags[entities[index][1]/tileSize][entities[index][2]/tileSize][0]==-1)){
               if (entities[index][0]!=2) {
                  resetEntity(index);
                  entities[index][31]=1;
                  if (entities[index][4]==1) {
                     // With tileSize 12, x 30 and a sprite width of 20, x becomes
                     // (50/12)*12-20-1 = 27, so the front edge sits one pixel inside column
                     // 3.
                     entities[index][1] = (entities[index][1]+spriteWidths[entities[index][0]+2])/tileSize*tileSize-spriteWidths[entities[index][0]+2]-1;
                  }
                  else{
                     entities[index][1] = entities[index][1]/tileSize*tileSize+tileSize;
                  }
               } else {
                  entities[index][15]=1;
                  entities[index][14]=16;
               }
            }
            else if((entities[index][4]==0&&entities[index][0]!=2||entities[index][4]==1&&entities[index][0]==2)&&entities[index][1]<=0){
               if (entities[index][0]!=2) {
                  entities[index][4]=1;
               } else {
                  entities[index][14]=16;
               }
            }
            else if ((entities[index][4]==1&&entities[index][0]!=2||entities[index][4]==0&&entities[index][0]==2)&&entities[index][1]+spriteWidths[entities[index][0]+2]>=levelWidth-3) {
               if (entities[index][0]!=2) {
                  entities[index][4]=0;
               } else {
                  entities[index][14]=16;
               }
            }
            else{
               // Scans every row the body covers. Assigning past the last row ends the loop
               // after the first wall found, so one frame produces only one turn and one
               // push.
               for (int row = (entities[index][2]-entityHeight)/tileSize; row <= (entities[index][2]-1)/tileSize; row++) {
                  if ((entities[index][4]==0&&entities[index][0]!=2||entities[index][4]==1&&entities[index][0]==2)&&tileFlags[entities[index][1]/tileSize][row][0]>=0 && (tileFlags[entities[index][1]/tileSize][row][0]<blockTileMin || tileFlags[entities[index][1]/tileSize][row][0]>blockTileMax) ) {								
                     if (entities[index][0]!=2) {
                        turnAround(index);
                     } else {
                        entities[index][15]=1;
                        entities[index][14]=16;
                     }
                     // Moves the left edge to the start of the next column, clear of the
                     // blocking cell.
                     entities[index][1] = entities[index][1]/tileSize*tileSize + tileSize;
                     row = (entities[index][2]-1)/tileSize+1;
                  }
                  else if ((entities[index][4]==1&&entities[index][0]!=2||entities[index][4]==0&&entities[index][0]==2)&&(tileFlags[(entities[index][1]+spriteWidths[entities[index][0]+2])/tileSize][row][0]>=0 && tileFlags[(entities[index][1]+spriteWidths[entities[index][0]+2])/tileSize][row][0] < blockTileMin|| tileFlags[(entities[index][1]+enemyWidth)/tileSize][row][0]>blockTileMax)) {
                     if (entities[index][0]!=2) {
                        turnAround(index);
                     } else {
                        entities[index][15]=1;
                        entities[index][14]=16;
                     }
                     entities[index][1] = (entities[index][1]+spriteWidths[entities[index][0]+2])/tileSize*tileSize - spriteWidths[entities[index][0]+2]-1;
                     row = (entities[index][2]-1)/tileSize+1;
                  }
               }
            }
         } else if (entities[index][0]!=2) {
            resetEntity(index);
         }
      }
      // Slot 31 keeps the ledge pause running on later frames until resetEntity clears it.
      if (entities[index][31]==1) {
         resetEntity(index);
      }
   }
   /**
    * Clamps x inside the level, then advances scripted knockback or attack motion one step per
    * call. Afterwards it pushes the entity out of any solid tiles and back off empty cells.
    */
   private void snapToTiles(int index) {
      if (entities[index][0]!=5) {
         if (entities[index][1] < 0) {
            entities[index][1] = 0;
         } else if (entities[index][1]+enemyWidth+1 > levelWidth)
            entities[index][1] = levelWidth-enemyWidth-1;
      }
      if ((entities[index][0]==10||entities[index][0]==9)&&entities[index][3]==2||entities[index][0]==6&&entities[index][3]==13||entities[index][3]==5&&entities[index][0]!=4&&entities[index][0]!=5&&entities[index][0]!=10||entities[index][3]==12||entities[index][3]==4) {
         if (entities[index][3]==5||entities[index][3]==12) {
            // Slot 17 is the step index; once it passes the pattern's length the motion stops,
            // and hitEntity resets it to 0 to replay the pattern.
            if (entities[index][17]<movementPatterns[entities[index][0]+2][1].length) {
               if (entities[index][4]==0) {
                  entities[index][1]+=movementPatterns[entities[index][0]+2][1][entities[index][17]];
               } else {
                  entities[index][1]-=movementPatterns[entities[index][0]+2][1][entities[index][17]];
               }
               entities[index][17]++;
            }
         } else if(entities[index][3]==4&&entities[index][17]<movementPatterns[entities[index][0]+2][0].length){
            if (entities[index][4]==0) {
               entities[index][1]+=movementPatterns[entities[index][0]+2][0][entities[index][17]];
            } else {
               entities[index][1]-=movementPatterns[entities[index][0]+2][0][entities[index][17]];
            }
            entities[index][17]++;
         }
         if(entities[index][0]==16||entities[index][0]==5){

         } else {
            if (entities[index][1] < 0) {
               entities[index][1] = 0;
            } else if (entities[index][1]+enemyWidth+1 > levelWidth)
               entities[index][1] = levelWidth-enemyWidth-1;
            // The facing and state decide which side is tested. The first branch scans columns
            // left to right and stops the right edge before the wall. The second scans right
            // to left and stops the left edge after it.
            for (int row = (entities[index][2]-entityHeight)/tileSize; row <= (entities[index][2]-1)/tileSize; row++) {
               if ((entities[index][4]==0&&(entities[index][3]==5||entities[index][3]==12))||(entities[index][4]==1&&entities[index][3]!=5&&entities[index][3]!=12&&entities[index][3]!=4)) {
                  for (int col = entities[index][1]/tileSize; col <= (entities[index][1]+enemyWidth)/tileSize; col++) {
                     if (tileFlags[col][row][0]>=0&&(tileFlags[col][row][0] < blockTileMin || tileFlags[col][row][0] > blockTileMax)) {
                        // With tileSize 12, enemyWidth 20 and a wall in column 5, x
                        // becomes 60-20-1 = 39, so the right edge at 59 stays just left of
                        // the wall at 60.
                        entities[index][1] = col*tileSize-enemyWidth-1;
                        row = (entities[index][2]-1)/tileSize+1;
                        col = (entities[index][1]+enemyWidth)/tileSize+1;
                     }
                  }
               }
               else if ((entities[index][4]==1&&(entities[index][3]==5||entities[index][3]==12))||(entities[index][4]==0&&entities[index][3]!=5&&entities[index][3]!=12&&entities[index][3]!=4)) {
                  for (int col = (entities[index][1]+enemyWidth)/tileSize; col >= entities[index][1]/tileSize; col--) {
                     if (tileFlags[col][row][0]>=0&&(tileFlags[col][row][0] < blockTileMin || tileFlags[col][row][0] > blockTileMax)) {
                        entities[index][1] = col*tileSize+tileSize+1;
                        row = (entities[index][2]-1)/tileSize+1;
                        col = entities[index][1]/tileSize-1;
                     }
                  }
               }
            }
            // Types 10, 11 and 12, type 9 while the boss is active, and states 2 and 4 skip
            // the ledge check, so they may end a step over an empty cell.
            if ((entities[index][0]==9||entities[index][0]==12||entities[index][0]==11)&&!(entities[index][0]==9 && !bossStage)||entities[index][0]==10||entities[index][3]==2||entities[index][3]==4) {

            } else {
               if ((entities[index][4]==0&&(entities[index][3]==5||entities[index][3]==12))||(entities[index][4]==1&&entities[index][3]!=5&&entities[index][3]!=12)) {
                  for (int col = entities[index][1]/tileSize; col <= (entities[index][1]+enemyWidth)/tileSize; col++) {
                     // A cell with no ground under the feet pulls the entity back so its
                     // body ends on the tile edge.
                     if (tileFlags[col][entities[index][2]/tileSize][0]==-1) {
                        entities[index][1] = col*tileSize-enemyWidth;
                        col = (entities[index][1]+enemyWidth)/tileSize+1;
                     }
                  }
               }
               else if ((entities[index][4]==1&&(entities[index][3]==5||entities[index][3]==12))||(entities[index][4]==0&&entities[index][3]!=5&&entities[index][3]!=12)) {
                  for (int col = (entities[index][1]+enemyWidth)/tileSize; col >= entities[index][1]/tileSize; col--) {
                     if (tileFlags[col][entities[index][2]/tileSize][0]==-1) {
                        entities[index][1] = col*tileSize+tileSize;
                        col = entities[index][1]/tileSize-1;
                     }
                  }
               }
            }

         }
      }
   }
   private void reduceHealth(int index, int amount){
      // Slot 22 accumulates damage taken since the last stagger; hitEntity compares it with a
      // third of enemyMaxHp for the type.
      entities[index][13]-=amount;
      entities[index][22]+=amount;
   }
   private void addDamageText(int value, int x, int y, int critical){
      int i;
      // Finds the first free slot and fills it; when all twelve are in use the number is
      // dropped.
      if (null==damageNumbers) {
         damageNumbers = new short[12][];
      }
      if (null!=damageNumbers) {
         for (i = 0; i < damageNumbers.length; i++) {
            if (null==damageNumbers[i]) {
               damageNumbers[i]= new short[5];
               damageNumbers[i][0]=(short)value;
               damageNumbers[i][1]=(short)x;
               damageNumbers[i][2]=(short)y;
               damageNumbers[i][4]=(short)critical;
               // Setting i to the length ends the loop, so one call fills at most one slot.
               i=damageNumbers.length;
            }
         }
      }
   }
   /**
    * Each call raises every live number by 4 pixels and ages it. A number is freed on its sixth
    * call, after rising 24 pixels.
    */
   private void updateDamageTexts(){
      if (null!=damageNumbers) {
         for (int i = 0; i < damageNumbers.length; i++) {
            if (null!=damageNumbers[i]) {
               damageNumbers[i][3]++;
               damageNumbers[i][2]-=4;
               if (damageNumbers[i][3]>=6) {
                  damageNumbers[i]=null;
               }
            }
         }
      }

   }
   /**
    * Ignores the hit when the box misses the enemy hurt box. It also ignores it when slot 12 is 9999 or
    * more, or when slot 18 already records a hit. Otherwise it marks slot 18 with 1 for side 0 or
    * 2 for any other side, which blocks repeat hits until slot 18 is cleared again.
    */
   private void hitEntity(int left, int right, int top, int bottom, int index, int tile, int side) {
      if (left>enemyHurtRight||right<=enemyHurtLeft||top>enemyHurtBottom||bottom<enemyHurtTop||entities[index][12]>=9999||entities[index][18]!=0) {
         
      } else {
         if (side==0) {
            entities[index][18]=1;
         } else {
            entities[index][18]=2;
         }
         // State 2, type 13 and a shielded type 16 keep their state; the others usually enter
         // the hurt state 4.
         if (entities[index][3]==2||entities[index][0]==13||(hudDirty&&entities[index][0]==16)) {

         } else{
            if (entities[index][3]!=6&&entities[index][3]!=25&&entities[index][3]<13||entities[index][3]==6&&!(entities[index][0]==9||entities[index][0]==11||entities[index][0]==16||entities[index][0]==12)) {
               entities[index][3]=4;
            }
            else if (entities[index][3]==13&&(entities[index][0]==0||entities[index][0]==1||entities[index][0]==2)&&entities[index][7]>=1&&entities[index][7]<=4) {
               entities[index][3]=4;
            }
         }
         if(entities[index][23]==-1 && entities[index][0]!=1&&entities[index][0]!=4&&entities[index][0]!=5&&entities[index][0]!=10&&!(entities[index][0]>=13&&entities[index][0]<=15)){
            entities[index][23]=0;
         }
         // Runs only while slot 26 is -1. It places the hit effect in slots 24 and 25 from the
         // overlap of the hit box and the enemy hurt box, clipped to whichever edges stick out.
         if (entities[index][26]==-1) {
            entities[index][26]=0;
            if (top>=enemyHurtTop&&bottom<=enemyHurtBottom) {
               entities[index][24]=(top+bottom)/2;
            } else if(top<enemyHurtTop&&bottom>enemyHurtBottom){
               entities[index][24]=entities[index][2]+spriteHeights[entities[index][0]+2]/2;
            } else if (top>=enemyHurtTop&&bottom>enemyHurtBottom) {
               entities[index][24]=(top+enemyHurtBottom)/2;
            } else {
               entities[index][24]=(bottom+enemyHurtTop)/2;
            }
            if (left>=enemyHurtLeft&&right<=enemyHurtRight) {
               entities[index][25]=(left+right)/2;
            } else if(left<enemyHurtLeft&&right>enemyHurtRight){
               entities[index][25]=(enemyHurtLeft+enemyHurtRight)/2;
            } else if (left>=enemyHurtLeft&&right>enemyHurtRight) {
               entities[index][25]=(left+enemyHurtRight)/2;
            } else {
               entities[index][25]=(right+enemyHurtLeft)/2;
            }
            if (side==0) {
               entities[index][27]=2;
            } else {
               entities[index][27]=1;
            }
         }
         if (side==1) {
            // Slot 3 of that particles row is set to 100 for side 1 hits.
            particles[tile][3]=100;
         }
         // Must run before the text and the health update, which both read the damageDealt it
         // writes.
         calculateDamage(side, index);
         if (entities[index][0]==16&&(entities[index][0]!=16||entities[index][2]<=tileSize*15)) {
            // The text is centred on the entity, about 20 to 30 pixels above the sprite top,
            // with randomInt adding vertical jitter.
            addDamageText(damageDealt, entities[index][1]+enemyWidth/2-21, entities[index][2]-spriteHeights[entities[index][0]+2]/2-15-20-randomInt(10), critFlag);

         } else {
            addDamageText(damageDealt, entities[index][1]+enemyWidth/2-21, entities[index][2]-spriteHeights[entities[index][0]+2]-20-randomInt(10), critFlag);
         }
         reduceHealth(index, damageDealt);
         // A type below 11 other than type 1 and the active boss staggers once the damage taken
         // reaches a third of its enemyMaxHp entry. For example, an entry of 90 staggers after
         // 30 damage, entering state 12 with its counters cleared.
         if (entities[index][0]!=1&&entities[index][0]<11&&!(entities[index][0]==9&&bossStage)&&entities[index][22]>=enemyMaxHp[entities[index][0]]/3&&entities[index][13]>0&&entities[index][3]==4) {
            entities[index][22]=0;
            entities[index][3]=12;
            entities[index][15]=0;
            entities[index][14]=0;
            entities[index][31]=0;
            // Faces 0 when the player's right edge is left of the enemy's right edge; state 12
            // with facing 0 adds to x in snapToTiles, so the knockback carries it away from
            // the player.
            if (playerState[1]+spriteWidths[0]<entities[index][1]+enemyWidth) {
               entities[index][4]=0;
            } else {
               entities[index][4]=1;
            }
            
         }
         if (playerState[3]==4||playerState[3]==12) {
            advanceFrame(entities[index], 2);
         }
         if ((entities[index][13]>0||entities[index][0]==1)&&!(entities[index][0]==9&&bossStage)&&entities[index][0]<11) {
            // When the player faces the same way as the enemy and is past its far edge, slots
            // 12 and 16 are cleared, and type 1 also turns around.
            if (playerState[4]==entities[index][4]&&(playerState[4]==1&&boxRight<entities[index][1]+enemyWidth||playerState[4]==0&&boxLeft>entities[index][1])&&entities[index][12]!=0&&(entities[index][15]==0||entities[index][12]!=1)) {
               entities[index][12]=0;
               entities[index][16]=0;
               if (entities[index][0]==1) {
                  turnAround(index);
               } 
               

            }
         }

         entities[index][17]=0;
         if (entities[index][0]==7&&entities[index][12]!=0||entities[index][0]==9&&bossStage&&entities[index][12]==1) {
            entities[index][12]=0;
            entities[index][16]=0;
         }

         if (entities[index][0]==16) {
            if (entities[index][12]==4&&entities[index][15]==2&&(playerState[3]==19||playerState[3]==20)) {
               entities[index][12]=5;
               entities[index][15]=0;
               entities[index][14]=0;
            }
         } else if (entities[index][0]==13&&entities[index][3]>=21&&entities[index][3]<=23) {
            entities[index][16]++;
            for (int i = 0; i < entities.length; i++) {
               if (entities[i][0]==14||entities[i][0]==15) {
                  entities[i][16]++;
               }
            }
         }
      }

   }
   /**
    * Damage is attackPower plus the weapon's base for its level, times the scale percent, then
    * cut for level gaps, halved, thirded or divided by ten for certain types. It is doubled on a
    * critical, trimmed by a random few percent and kept at least 1.
    */
   private void calculateDamage(int side, int index){
   
        critFlag=0;
        if(playerState[3] != 20 && playerState[3] != 23 && side == 0){
            damageScale = 100;
        }
        else{
            // weaponLevels for the current weapon must be at least 1, since it is used as level
            // minus 1.
            damageScale = weaponStats[currentWeapon][1][weaponLevels[currentWeapon]-1];
        }

        if(weaponLevels[currentWeapon] < entities[index][21] && !(playerState[3] == 20 && side == 0)){
            if((entities[index][0] < 11 && entities[index][0]!=9) || !actionLocked){
                // With attackPower 20, base 10, scale 100, a gap of 2 and decay 15, damage is
                // 30*100*70/10000 = 21.
                damageDealt = (attackPower + weaponStats[currentWeapon][0][weaponLevels[currentWeapon]-1])*damageScale*(100-(entities[index][21]-weaponLevels[currentWeapon])*decayRates[currentWeapon])/10000;
            }
            else{
                damageDealt = (attackPower + weaponStats[currentWeapon][0][weaponLevels[currentWeapon]-1])*damageScale/100;
            }
        }
        else{
            damageDealt = (attackPower + weaponStats[currentWeapon][0][weaponLevels[currentWeapon]-1])*damageScale/100;
      }
        // Type 1 takes a third, and an unlocked shielded type 16 a tenth, except when the player's
        // action state is 19 or 20.
        if(((entities[index][0] == 16 && hudDirty && !actionLocked) || entities[index][0] == 1) && (playerState[3] != 19&&playerState[3] != 20)){
            if (entities[index][0] == 1) {
                damageDealt/=3;
            } else {
                damageDealt/=10;
         }
        }
        
        // The critical check uses <=, and boostFlag 1 forces it.
        if(randomInt(100) <= weaponStats[currentWeapon][4][weaponLevels[currentWeapon]-1] || boostFlag==1){
            damageDealt <<= 1;
            critFlag=1;
        }
      // Removes up to randomInt(6) percent; for example 21*97/100 gives 20 after integer
      // division.
      damageDealt = damageDealt*(100-randomInt(6))/100;
      
      // Against the active boss or types 12 and above, weapons 0 and 1 are halved. The exception
      // is weapon 0 against any type other than 9, which takes a third.
      if (((entities[index][0] == 9 && bossStage) || entities[index][0]>=12) && currentWeapon <= 1) {
         if (currentWeapon==1||entities[index][0]==9) {
            damageDealt/=2;
         } else {
            damageDealt/=3;
         }
      }
        if(damageDealt<1){
            damageDealt=1;
        }

   }

   /**
    * A one-element entry in hurtBoxes for the current area means no goal, so false; otherwise
    * it is true only when the hurt and enemyAttack fields meet all four comparisons.
    */
   private boolean inFinishZone() {
      if (hurtBoxes[playerState[0]][playerState[5]].length != 1) {
         if (hurtLeft<=enemyAttackRight&&hurtRight>enemyAttackLeft&&hurtTop<=enemyAttackBottom&&hurtBottom>=enemyAttackTop) {
            return true;
         }
         else{
            return false;
         }
      }
      else {
         return false;
      }
   }

   /**
    * Returns false when the area's attackData entry has one element; otherwise it compares the
    * attack box with the box given by the four arguments.
    */
   private boolean inTrapArea(int left, int right, int top, int bottom) {

      if (attackData[playerState[0]][playerState[5]].length == 1) {
         return false;
      } else {
         if (attackLeft<=right&&attackRight>=left&&attackTop<=bottom&&attackBottom>=top) {
            return true;
         } else {
            return false;
         }
      }
   }
   /**
    * Same test as inTrapArea, but reads hurtBoxes and the hurt box.
    */
   private boolean inGoalArea(int left, int right, int top, int bottom) {

      if (hurtBoxes[playerState[0]][playerState[5]].length == 1) {
         return false;
      } else {
         if (hurtLeft<=right&&hurtRight>=left&&hurtTop<=bottom&&hurtBottom>=top) {
            return true;
         } else {
            return false;
         }
      }
   }

   /*
    * Advances every entity once per frame: it manages activation against the camera window, runs
    * scripted boss state machines in chapter 13 or generic behaviour otherwise, then resolves hits,
    * contact damage, defeat, rewards and drops. Each entity is an int row whose slots are shared with
    * the helper calls, so slot meanings must stay consistent across them. updatePlayerBox runs
    * once before the loop, and every hit test in the loop comes after it. The box fields boxLeft,
    * boxRight and the attack box fields are read inside the loop alongside per-entity width and
    * height, and those two are recomputed for each entity before use.
    */

   // Per-frame update of every entity: activation, behaviour, hits, damage and defeat
   private void updateEntities() {
      if (null != entities) {
         updatePlayerBox();
         for (int e = 0; e < entities.length; e++) {
            // Slot 18 blocks further hits. A value of 1 clears once the player's action leaves
            // 13..23 (or is 21 with playerState[7] at 5); larger values clear when
            // advanceCounter on slot 29 with limit 4 returns true.
            if (entities[e][18] >= 1) {
               if (entities[e][18] == 1) {
                  if (playerState[3] < 13 || playerState[3] > 23
                        || (playerState[3] == 21 && playerState[7] == 5)) {
                     entities[e][18] = 0;
                  }
               } else {
                  if (advanceCounter(entities[e], 29, 4)) {
                     entities[e][18] = 0;
                  }
               }

            }

            // 在镜头内激活敌人
            if (entities[e][12] >= 0 && entities[e][12] != 11) {
               // The activate and deactivate windows differ (48 versus 64 pixels beyond the
               // 240x320 view) so an entity near the edge does not flip state every frame.
               // With cameraX 100 it activates when its right edge is at least 52 and its x
               // is at most 388, but deactivates only below 36 or above 404.
               if (entities[e][12] != -1 && entities[e][12] != 10 && entities[e][12] != 11) {
                  if (entities[e][1] + spriteWidths[entities[e][0] + 2] >= cameraX - 48
                        && entities[e][1] <= cameraX + 240 + 48 && entities[e][2] >= cameraY
                        && entities[e][2] - 64 <= cameraY + 320) {
                     if (entities[e][10] != 1) {
                        // Types 2 and 4 turn toward the player on activation: x + 15 at or
                        // past the player's x + 13 gives facing 0, otherwise 1.
                        if (entities[e][0] == 2 || entities[e][0] == 4) {
                           if (entities[e][1] + 15 >= playerState[1] + 13) {
                              entities[e][4] = 0;
                           } else {
                              entities[e][4] = 1;
                           }
                        }
                        if (entities[e][12] != -1) {
                           entities[e][10] = 1;
                        }
                     }
                  } else if (entities[e][1] < cameraX - 64 || entities[e][1] > cameraX + 240 + 64
                        || entities[e][2] > cameraY + 320 || entities[e][2] - spriteHeights[entities[e][0] + 2] < cameraY) {
                     // Only an active entity (1) becomes 2 when it leaves the wider window;
                     // an entity that was never activated stays 0 and is skipped below.
                     if (entities[e][10] == 1) {
                        entities[e][10] = 2;
                     }
                  }
               }
            }
            if (entities[e][0] >= 0 && entities[e][10] > 0 && entities[e][12] != 11 && entities[e][5] != -1) {
               // Width and height come from sprite index type + 2. The height is capped at 48
               // only after updateEntityBox, so that call sees the full height while later
               // checks see the capped one.
               enemyWidth = spriteWidths[entities[e][0] + 2];
               entityHeight = spriteHeights[entities[e][0] + 2];
               updateEntityBox(e);
               if (entityHeight > 48) {
                  entityHeight = 48;
               }
            }

            if (entities[e][12] >= 0 && entities[e][10] != 0 && entities[e][12] != 11) {

               if (entities[e][3] == 4 || entities[e][3] == 12) {
                  advanceFrame(entities[e], 2);
               }
               if (!this.talking) {
                  // Scripted boss logic runs in chapter 13 unless the action is 4 or 12.
                  // States 0 and 12, and type 9 in states 8 or 9, run even then, so those
                  // timers keep advancing.
                  if (this.chapter == 13 && ((entities[e][3] != 4 && entities[e][3] != 12)
                        || entities[e][12] == 0 || entities[e][12] == 12
                        || (entities[e][0] == 9 && (entities[e][12] == 8 || entities[e][12] == 9)))
                        && entities[e][10] != 0 && entities[e][12] != 10) {

                     // Reads as (bossStage and type 9) or (type 11 or higher and no boss
                     // defeated yet); everything else falls through to
                     // updateEnemy.
                     if (bossStage && entities[e][0] == 9 || entities[e][0] >= 11 && !this.bossDefeated) {
                        if (entities[e][0] == 9) {
                           // hp is compared with half of maxHp here; flag 67
                           // makes the two-line hint fire only once.
                           if (this.hp < this.maxHp / 2 && this.flags[67] == 0) {
                              this.flags[67] = 1;
                              this.gameScreen.showTwoLineMessage("血量过低", "按图标使用补血药");
                           }
                           if (entities[e][12] <= 1 || entities[e][12] == 12 || entities[e][12] == 4) {
                              // flags[27] counts frames spent in states 0, 1, 4 and 12.
                              // Once it reaches 88 in state 0, 1 or 12, it resets and
                              // the boss is forced into state 2.
                              flags[27]++;
                           }
                           if (entities[e][12] <= 1 || entities[e][12] == 12) {
                              if (flags[27] >= 88) {
                                 flags[27] = 0;
                                 entities[e][12] = 2;
                                 entities[e][17] = 0;
                                 entities[e][19] = 0;
                                 entities[e][14] = 0;
                              }
                           }
                           if (entities[e][12] == 0) {
                              entities[e][16]++;
                              if (entities[e][16] == 3) {
                                 entities[e][16] = 0;
                                 entities[e][12] = 4;
                                 // Every third frame in state 0 the boss switches to
                                 // state 4. If it faces the same way as the player and
                                 // the player's box lies behind it, turnAround turns
                                 // it around.
                                 if (playerState[4] == entities[e][4]) {
                                    if (((playerState[4] == 1)
                                          && (boxRight < entities[e][1] + enemyWidth))
                                          || ((playerState[4] == 0)
                                                && (boxLeft > entities[e][1]))) {
                                       turnAround(e);
                                    }
                                 }
                              }
                           } else if (entities[e][12] == 1) {
                              if (isPlayerOverlapping(e) && entities[e][17] == 0) {
                                 // When the player overlaps and slot 17 is clear, an r
                                 // of 80 or less enters state 4. Any higher r starts
                                 // slot 17, which then counts 1 to 4 and resets,
                                 // blocking this roll until it is clear again.
                                 int r = randomInt(100);
                                 if (r <= 80) {
                                    entities[e][12] = 4;
                                    entities[e][14] = 0;
                                 } else {
                                    entities[e][17] = 1;
                                 }
                              }
                              if (entities[e][17] > 0) {
                                 entities[e][17]++;
                                 if (entities[e][17] > 4) {
                                    entities[e][17] = 0;
                                 }
                              }
                              if (entities[e][12] == 1) {
                                 moveEntity(e, 2);
                              }
                           } else if (entities[e][12] == 4) {
                              if (entities[e][3] != 13) {
                                 entities[e][3] = 13;
                              }
                           } else if (entities[e][12] == 12) {
                              // With tileSize 12, a y above 240 sends the boss back to
                              // walking (state 1); otherwise it enters the firing state
                              // 5.
                              if (entities[e][2] > (20 * tileSize)) {
                                 entities[e][12] = 1;
                              } else {
                                 entities[e][12] = 5;
                              }
                           } else if (entities[e][12] == 2) {
                              // Slot 11 keeps the y from before applyFall moves the
                              // entity this frame.
                              entities[e][11] = entities[e][2];
                              if (entities[e][6] > 2) {
                                 applyFall(e, 8, 29);
                              }
                              if (entities[e][19] == 0) {
                                 if (entities[e][3] != 8) {
                                    entities[e][19] = 1;
                                    entities[e][14] = 0;
                                    entities[e][3] = 2;
                                 }
                              }
                              landOnFloor(29, e, 2, 0);
                           } else if (entities[e][12] == 3) {
                              // The boss walks toward the near wall: below x 120 it
                              // faces 1 and moves until x + 34 reaches 60; otherwise it
                              // faces 0 and moves until x + 10 drops to 168. It then
                              // starts state 5 with the shot count in slot 15 cleared.
                              if (entities[e][1] < 120) {
                                 entities[e][4] = 1;
                                 if (entities[e][1] + 34 < (5 * tileSize)) {
                                    setEntityXO(e, 2);
                                 } else {
                                    entities[e][3] = 0;
                                    entities[e][12] = 5;
                                    entities[e][15] = 0;
                                    entities[e][19] = 0;
                                 }
                              } else {
                                 entities[e][4] = 0;
                                 if (entities[e][1] + 10 > (14 * tileSize)) {
                                    setEntityXO(e, 2);
                                 } else {
                                    entities[e][3] = 0;
                                    entities[e][12] = 5;
                                    entities[e][15] = 0;
                                    entities[e][19] = 0;
                                    entities[e][14] = 0;
                                 }
                              }
                           } else if (entities[e][12] == 5) {
                              if (entities[e][3] != 6) {
                                 if (entities[e][3] != 14 && entities[e][15] < 7) {
                                    if (advanceCounter(entities[e], 16, 16)) {
                                       entities[e][3] = 14;
                                    }
                                 }
                                 // A sprite is added each time action 14 is on slot 6
                                 // value 4, up to seven times; the fourth (slot 15
                                 // equal to 3) uses kind 7 instead of 6. After the
                                 // seventh, an advanceCounter on slot 14 with limit
                                 // 11 moves the boss to state 7.
                                 if ((entities[e][3] == 14) && (entities[e][6] == 4) && entities[e][15] < 7) {
                                    if (entities[e][15] != 3) {
                                       addSprite(entities[e][4], e, 6, 0);
                                    } else {
                                       addSprite(entities[e][4], e, 7, 0);
                                    }
                                    entities[e][15]++;
                                 }

                                 if (entities[e][15] >= 7) {
                                    if (advanceCounter(entities[e], 14, 11)) {
                                       entities[e][12] = 7;
                                       entities[e][14] = 7;
                                       entities[e][3] = 2;
                                    }
                                 }

                              }

                           } else if (entities[e][12] == 6 || entities[e][12] == 7) {
                              entities[e][11] = entities[e][2];
                              entities[e][15] = 0;
                              int dir = entities[e][12];
                              applyFall(e, 0, 29);
                              if (entities[e][19] == 0) {
                                 if (entities[e][3] != 8) {
                                    entities[e][19] = 1;
                                 }
                              }
                              if (entities[e][12] == 6) {
                                 landOnFloor(29, e, 8, 0);
                              } else {
                                 landOnFloor(29, e, 9, 0);
                              }
                           } else if (entities[e][12] == 8 || entities[e][12] == 9) {
                              // Every frame in states 8 and 9, slot 6 of the
                              // fourth-from-last enemies row is forced to -1. State 8
                              // also holds actionLocked until its 50-count timer ends.
                              enemies[enemies.length - 4][6] = -1;
                              if (entities[e][12] == 8) {
                                 actionLocked = true;
                                 if (advanceCounter(entities[e], 14, 50)) {
                                    entities[e][12] = 1;
                                    actionLocked = false;
                                 }
                              } else {
                                 if (advanceCounter(entities[e], 14, 4)) {
                                    entities[e][12] = 1;
                                 }
                              }

                           }
                        } else if (entities[e][0] != 12) {
                           if (entities[e][0] == 16) {
                              updateBoss(e, 0);
                           } else if (entities[e][0] == 13 || entities[e][0] == 14 || entities[e][0] == 15) {
                              // Types 13 to 15 use slot 15 as a phase inside each AI
                              // state, with slot 14 as the phase timer. Phases that only
                              // set an action here keep it until something else changes
                              // slot 15.
                              if (entities[e][12] == 0) {
                                 if (entities[e][15] == 0) {
                                    entities[e][3] = 1;
                                    if (advanceCounter(entities[e], 14, 30)) {
                                       entities[e][15] = 1;
                                    }
                                 } else if (entities[e][15] == 1) {
                                    entities[e][3] = 0;
                                    if (advanceCounter(entities[e], 14, 6)) {
                                       entities[e][15] = 2;
                                    }
                                 } else {
                                    entities[e][3] = 6;
                                    if (advanceCounter(entities[e], 14, 30)) {
                                       entities[e][15] = 0;
                                       // When the intro ends, the entity moves to state 1,
                                       // flags[51] is cleared and bossActive3 is dropped,
                                       // which lets contact damage apply again. Type 15
                                       // also starts talk 8,1.
                                       entities[e][12] = 1;
                                       flags[51] = 0;
                                       bossActive3 = false;
                                       if (entities[e][0] == 15) {
                                          startTalkFile(8, 1);
                                       }
                                    }
                                 }
                              } else if (entities[e][12] == 1) {
                                 if (entities[e][15] == 0) {
                                    entities[e][3] = 15;
                                    if (advanceCounter(entities[e], 14, 10)) {
                                       entities[e][15] = 1;
                                    }
                                 } else if (entities[e][15] == 1) {
                                    entities[e][3] = 16;
                                 } else if (entities[e][15] == 2) {
                                    entities[e][3] = 19;
                                    if (advanceCounter(entities[e], 14, 10)) {
                                       entities[e][15] = 3;
                                    }
                                 } else if (entities[e][15] == 3) {
                                    entities[e][3] = 20;
                                 } else if (entities[e][15] == 4) {
                                    entities[e][3] = 7;
                                    if (advanceCounter(entities[e], 14, 12)) {
                                       entities[e][15] = 5;
                                    }
                                 } else if (entities[e][15] == 5) {
                                    entities[e][3] = 13;
                                    if (advanceCounter(entities[e], 14, 10)) {
                                       entities[e][15] = 6;
                                    }
                                 } else if (entities[e][15] == 6) {
                                    entities[e][3] = 14;
                                 } else if (entities[e][15] == 7) {
                                    entities[e][3] = 17;
                                    if (advanceCounter(entities[e], 14, 10)) {
                                       entities[e][15] = 8;
                                    }
                                 } else if (entities[e][15] == 8) {
                                    entities[e][3] = 18;
                                 } else if (entities[e][15] == 9) {
                                    entities[e][3] = 8;
                                    if (advanceCounter(entities[e], 14, 10)) {
                                       entities[e][15] = 10;
                                    }
                                 } else if (entities[e][15] == 10) {
                                    entities[e][3] = 10;
                                    if (advanceCounter(entities[e], 14, 30)) {
                                       entities[e][15] = 11;
                                    }
                                 } else if (entities[e][15] == 11) {
                                    entities[e][3] = 22;
                                 } else if (entities[e][15] == 12) {
                                    if (advanceCounter(entities[e], 14, 11)) {
                                       entities[e][3] = 21;
                                    }
                                 } else if (entities[e][15] == 13) {
                                    // Phase 13 waits 11 frames before showing action 23,
                                    // then switches to phase 14 once slot 14 passes 26,
                                    // that is 16 more frames.
                                    entities[e][14]++;
                                    if (entities[e][14] >= 11) {
                                       entities[e][3] = 23;
                                       if (entities[e][14] > 26) {
                                          entities[e][15] = 14;
                                          entities[e][14] = 0;
                                       }
                                    }
                                 } else if (entities[e][15] == 14) {
                                    entities[e][3] = 24;
                                 } else if (entities[e][15] == 15) {
                                    entities[e][3] = 25;
                                    // actionLocked stays true for the whole 50-count of
                                    // phase 15 and is released together with the move to
                                    // phase 16.
                                    actionLocked = true;
                                    if (advanceCounter(entities[e], 14, 50)) {
                                       actionLocked = false;
                                       entities[e][15] = 16;
                                       entities[e][16] = 0;
                                    }
                                 } else if (entities[e][15] == 16) {
                                    entities[e][3] = 0;
                                    if (advanceCounter(entities[e], 14, 10)) {
                                       entities[e][15] = 0;
                                       entities[e][16] = 0;
                                    }
                                 }
                              }
                           }
                        }
                     } else {
                        updateEnemy(e);
                     }
                  }
               }

               if (entities[e][3] != 4 && entities[e][3] != 12) {
                  advanceFrame(entities[e], 2);
               }

               updateEntityBox(e);
               // Player attacks only land while hp is positive, the entity is not
               // stunned, defeated or in state 11, and both the player's attack frame and the
               // entity's body frame have an entry longer than one.
               if (hp > 0
                     && (entities[e][18] == 0
                           && entities[e][12] != 10 && entities[e][12] != 11
                           && attackData[playerState[0]][playerState[5]].length != 1)
                     && hurtBoxes[entities[e][0] + 2][entities[e][5]].length != 1) {
                  if (((entities[e][12] != 77) && (entities[e][3] != 12) && (entities[e][3] != 9))) {
                     hitEntity(attackLeft, attackRight, attackTop, attackBottom, e, 0, 0); // 主角攻击
                  }
               }

               if (null != particles) {
                  for (int k2 = 0; k2 < liveParticles; k2++) {
                     // Only coin entries with slot 3 below 100 can hit. The box size comes
                     // from hazardOffsetX and hazardOffsetY indexed by slot 4 minus 5; the
                     // last argument of hitEntity, 1 here, tells it which source and index
                     // hit.
                     if (particles[k2][3] < 100) {
                        if (hp > 0
                              && (entities[e][18] == 0
                                    && entities[e][12] != 10 && entities[e][12] != 11)
                              && (hurtBoxes[entities[e][0] + 2][entities[e][5]].length != 1)) {
                           if (((entities[e][12] != 77) && (entities[e][3] != 4) && (entities[e][3] != 12)
                                 && (entities[e][3] != 9))) {
                              hitEntity(particles[k2][0], particles[k2][0] + hazardOffsetX[particles[k2][4] - 5],
                                    particles[k2][1], particles[k2][1] + hazardOffsetY[particles[k2][4] - 5], e, k2, 1);
                           }
                        }
                     }
                  }
               }

               if (null != projectiles) {
                  // Two projectile slots are always scanned; each hits through a fixed box
                  // from x+14 to x+40 and y+3 to y+8, with source code 2.
                  for (int k2 = 0; k2 < 2; k2++) {
                     if (hp > 0 && (projectiles[k2][3] < 100)
                           && (entities[e][18] == 0
                                 && entities[e][12] != 10 && entities[e][12] != 11)
                           && (hurtBoxes[entities[e][0] + 2][entities[e][5]].length != 1)) {
                        if (((entities[e][12] != 77) && (entities[e][3] != 4) && (entities[e][3] != 12)
                              && (entities[e][3] != 9))) {
                           hitEntity(projectiles[k2][0] + 14, projectiles[k2][0] + 40,
                                 projectiles[k2][1] + 3, projectiles[k2][1] + 8, e, k2, 2);
                        }
                     }
                  }
               }

               // Contact damage needs no map transition, no bossActive3, a live player
               // outside a cutscene, and a live entity other than types 14 and 15. The
               // entity's current attack frame must also have an entry longer than one, and
               // inFinishZone must return true. The damage amount is slot 20.
               if (inVillage == 0 && !bossActive3) {
                  if (!invulnerable && !cutscene) {
                     if (entities[e][13] > 0) {
                        if (entities[e][0] != 14 && entities[e][0] != 15) {
                           if (entities[e][3] != 4 && entities[e][3] != 12) {
                              if (attackData[entities[e][0] + 2][entities[e][5]].length != 1) {
                                 if (inFinishZone()) {
                                    hurtPlayer(entities[e][20]); // 玩家被攻击
                                 }
                              }
                           }
                        }
                     }
                  }
               }
               // On stage index 17, type 11 falling to half of its full value (enemyMaxHp[11]
               // / 2) is clamped there. It starts talk 8,2 and sets bossActive3, which stops
               // contact damage until the flag is cleared.
               if (((this.stage + 1) == 18)
                     && (entities[e][0] == 11)
                     && !bossDefeated
                     && (entities[e][13] <= (enemyMaxHp[entities[e][0]] / 2))) {
                  startTalkFile(8, 2);
                  bossDefeated = true;
                  entities[e][13] = (enemyMaxHp[entities[e][0]] / 2);
                  bossActive3 = true;
               }

               // 击败敌人
               if ((entities[e][13] <= 0)
                     && (entities[e][12] != 11)
                     && (entities[e][12] != 10)) {
                  // Type 1 is not removed. The else branch below refills slot 13 from
                  // enemyMaxHp[1] before the type becomes 0, so that order matters. Action 9
                  // guards it so this happens only once.
                  if (entities[e][0] != 1) {
                     if ((questManager.inStageBonus)
                           && (entities[e][30] == questManager.bonusValue)) {
                        questManager.thingCount[31]++;
                     }
                     if ((entities[e][0] != 1) && (entities[e][0] < 11)
                           && (entities[e][0] != 9 || (entities[e][0] == 9)
                                 && !bossStage)) {
                        // The defeated entity faces the side away from the player: the
                        // player's right edge left of the entity's right edge gives facing
                        // 0.
                        if ((playerState[1] + spriteWidths[0]) < (entities[e][1] + enemyWidth)) {
                           entities[e][4] = 0;
                        } else {
                           entities[e][4] = 1;
                        }
                     }
                     entities[e][12] = 10;
                     entities[e][3] = 5;
                     if ((entities[e][0] != 14) && (entities[e][0] != 15)) {
                        if ((entities[e][0] == 9) && bossStage) {
                           // Energy is granted only while attack is below 50. A
                           // bossStage type 9 always uses expTable[17], while other
                           // entities use expTable of slot 30 only when boostFlag is 0.
                           if (playerLevel < 50) {
                              experience += expTable[17];
                           }
                           // weaponsOwned only rises: type 9 raises it to 2 and type 13 to 4,
                           // each time with a message and talk. At 4, weaponLevels[3]
                           // also copies weaponLevels[1].
                           if (weaponsOwned < 2) {
                              gameScreen.showMessage("获得雄剑干将", 1);
                              startTalkFile(6, 1);
                              weaponsOwned = 2;
                           }
                           bossDefeated = true;
                        } else if (boostFlag == 0) {
                           if (playerLevel < 50) {
                              experience += expTable[entities[e][30]];
                           }
                        }
                        if (entities[e][0] == 13) {
                           if (weaponsOwned < 4) {
                              gameScreen.showMessage("获得雌雄双剑", 1);
                              startTalkFile(8, 4);
                              weaponsOwned = 4;
                              weaponLevels[3] = weaponLevels[1];
                           }
                           bossDefeated = true;
                        } else {
                           if ((entities[e][0] == 11) && (this.stage == 32)) {
                              bossDefeated = true;
                           } else if (entities[e][0] == 16) {
                              // The first type 16 defeat starts talk 9,8 and sets mood
                              // to 1; any later one sets mood to 2 without talk.
                              if (mood == 0) {
                                 startTalkFile(9, 8);
                                 mood = 1;
                              } else {
                                 mood = 2;
                              }
                              bossDefeated = true;
                           }
                        }
                     }
                     if (entities[e][0] == 13) {
                        // Defeating type 13 also puts every type 14 and 15 entity into the
                        // defeated state 10 with action 5.
                        for (int k2 = 0; k2 < entities.length; k2++) {
                           if ((entities[k2][0] == 14) || (entities[k2][0] == 15)) {
                              entities[k2][12] = 10;
                              entities[k2][15] = 0;
                              entities[k2][3] = 5;
                           }
                        }

                     }

                     entities[e][17] = 0;

                     // 掉落
                     if ((entities[e][0] == 12 && !talking) || entities[e][0] != 12) {
                        for (int k2 = 0; k2 < dropSlots.length; k2++) {
                           if (null == dropSlots[k2]) {
                              // The drop table row is levelTypes[stage] minus 1, so
                              // levelTypes values start at 1. The first row entry whose
                              // key equals slot 30 awards its item, capped at 99.
                              for (int j2 = 0; j2 < comboTable[levelTypes[this.stage] - 1].length; j2++) {
                                 if (entities[e][30] == comboTable[levelTypes[this.stage]
                                       - 1][j2][0]) {
                                    byte itemId = comboTable[levelTypes[this.stage] - 1][j2][1];
                                    itemCounts[itemId][1]++;
                                    if (itemCounts[itemId][1] > 99) {
                                       itemCounts[itemId][1] = 99;
                                    }
                                    smsPurchase.selectOrderSlot(itemId, itemCounts[itemId][1], 0);
                                    if (this.chapter == 13) {
                                       // In chapter 13 the pickup text goes into a
                                       // three-entry ring of messageLines, wrapping
                                       // messageIndex from 3 back to 0.
                                       messageLines[messageIndex] = new StringBuffer().append("获得").append(itemNames[itemId])
                                             .toString();
                                       messageIndex++;
                                       if (messageIndex >= 3) {
                                          messageIndex = 0;
                                       }
                                    }
                                    // Setting both indices to their last value ends both
                                    // loops after the first match, so one defeat gives
                                    // at most one item.
                                    k2 = dropSlots.length - 1;
                                    j2 = comboTable[levelTypes[this.stage] - 1].length - 1;
                                 }
                              }

                           }
                        }
                     }
                  } else if (entities[e][3] != 9) {
                     entities[e][12] = 5;
                     entities[e][13] = enemyMaxHp[entities[e][0]];
                     entities[e][0] = 0;
                     entities[e][3] = 9;
                     entities[e][18] = 1;
                  }

                  advanceFrame(entities[e], 2);

               }

               // snapToTiles runs last for every active entity, after movement, hits and
               // defeat handling for this frame.
               snapToTiles(e);
            }
         }
      }

   }

   /*
    * Runs the per-frame motion and collision logic for three pools that share the tile map: at most
    * two projectiles, the particles, and sprites in monsters. Projectiles move 15
    * pixels per call in moveProjectiles, then checkProjectileCollisions stops them at solid tiles and
    * writes the impact point into the last two rows of enemies. updateParticles must run before
    * removeDeadParticles, because it saves each particle's previous position and the removal pass
    * sweeps tiles between the old and new positions. addSprite appends sprites at spriteCount, and
    * updateSprites moves them by type. Types 6 and 7 use step vectors built by the square-root
    * helpers.
    */

   // ======================================================================
   //  PROJECTILES
   //
   //  projectiles[slot] : {x, y, direction (0=left,1=right), state}
   //  state 100 marks a projectile that hit a wall, 1000 an inactive one.
   // ======================================================================

   /** Launches the projectile in the given slot from the player's box. */
   public final void launchProjectile(int direction, int slot) {
      // Both slots are created at once, so a call for either slot leaves the other one inactive
      // with state 1000.
      if (null == projectiles) {
         projectiles = new int[2][4];
         projectiles[0][3] = 1000; // slot 0 starts inactive
         projectiles[1][3] = 1000; // slot 1 starts inactive
      }

      // With boxRight 100, a right-facing shot starts at x 84; slot must be 0 or 1.
      if (direction == 1) {
         projectiles[slot][0] = boxRight - 16;
      } else {
         projectiles[slot][0] = boxLeft  - 16;
      }
      // playerState[2] is taken as a y reference; the shot starts 42 pixels above it.
      projectiles[slot][1] = playerState[2] - 42;
      projectiles[slot][2] = direction;
      projectiles[slot][3] = 0; // active

      // Relaunching clears the impact flag left by this slot's previous hit, changing 1 to -1,
      // so the enemies row no longer shows the old impact.
      if (slot == 0) {
         if (null != enemies && enemies[enemies.length - 2][6] == 1) {
            enemies[enemies.length - 2][6] = -1;
         }
      } else {
         if (null != enemies && enemies[enemies.length - 1][6] == 1) {
            enemies[enemies.length - 1][6] = -1;
         }
      }
   }

   /** Advances active projectiles horizontally. */
   private void moveProjectiles() {
      if (null != projectiles) {
         for (int slot = 0; slot < 2; slot++) {
            // States 100 (stopped at a wall) and 1000 (inactive) both fail this test, so only
            // a freshly launched shot with state 0 moves.
            if (projectiles[slot][3] < 100) {
               if (projectiles[slot][2] == 1) {
                  projectiles[slot][0] += 15;
               } else {
                  projectiles[slot][0] -= 15;
               }
            }
         }
      }
   }

   /**
    * Stops projectiles that run into a solid tile, placing the matching
    * entry of {@code enemies} at the impact point, and deactivates
    * projectiles that left the screen.
    */
   private void checkProjectileCollisions() {
      if (null != projectiles) {
         for (int slot = 0; slot < 2; slot++) {
            if (projectiles[slot][3] < 100) {
               // Two rows are probed, at y+4 and y+7; both must lie inside the map before any
               // column is read.
               if ((projectiles[slot][1] + 4) / tileSize >= 0 && (projectiles[slot][1] + 7) / tileSize < mapHeight) {
                  if (projectiles[slot][2] == 1) {
                     // Right-moving shots scan the columns covered by their 40-pixel span
                     // from left to right, so the first solid column found is the leftmost
                     // one; the column bound is checked before tileFlags is indexed.
                     for (int tileX = projectiles[slot][0] / tileSize; tileX <= (projectiles[slot][0] + 40) / tileSize; tileX++) {
                        if (tileX >= 0 && tileX < mapWidth && (tileFlags[tileX][(projectiles[slot][1] + 4) / tileSize][0] >= 0
                              && (tileFlags[tileX][(projectiles[slot][1] + 4) / tileSize][0] < blockTileMin
                              || tileFlags[tileX][(projectiles[slot][1] + 4) / tileSize][0] > blockTileMax)
                              || tileFlags[tileX][(projectiles[slot][1] + 7) / tileSize][0] >= 0
                              && (tileFlags[tileX][(projectiles[slot][1] + 7) / tileSize][0] < blockTileMin
                              || tileFlags[tileX][(projectiles[slot][1] + 7) / tileSize][0] > blockTileMax))) {
                           projectiles[slot][3] = 100;
                           if (null != enemies) {
                              enemies[enemies.length - 2 + slot][6] = 1;
                              // The impact marker is placed 36 pixels left of the solid
                              // column's left edge; with x 100 the scan covers columns 8
                              // to 11, and a solid column 10 gives 120 − 36 = 84.
                              enemies[enemies.length - 2 + slot][1] = (short) (tileX * tileSize - 36);
                              enemies[enemies.length - 2 + slot][2] = (short) projectiles[slot][1];
                              enemies[enemies.length - 2 + slot][4] = 0;
                              // leave the scan
                              tileX = (projectiles[slot][0] + 50) / tileSize + 1;
                           }
                        }
                     }
                  } else {
                     // Left-moving shots scan the same span from its right end, so the
                     // rightmost solid column is found first.
                     for (int tileX = (projectiles[slot][0] + 40) / tileSize; tileX >= projectiles[slot][0] / tileSize; tileX--) {
                        if (tileX >= 0 && tileX < mapWidth && (tileFlags[tileX][(projectiles[slot][1] + 4) / tileSize][0] >= 0
                              && (tileFlags[tileX][(projectiles[slot][1] + 4) / tileSize][0] < blockTileMin
                              || tileFlags[tileX][(projectiles[slot][1] + 4) / tileSize][0] > blockTileMax)
                              || tileFlags[tileX][(projectiles[slot][1] + 7) / tileSize][0] >= 0
                              && (tileFlags[tileX][(projectiles[slot][1] + 7) / tileSize][0] < blockTileMin
                              || tileFlags[tileX][(projectiles[slot][1] + 7) / tileSize][0] > blockTileMax))) {
                           projectiles[slot][3] = 100;
                           if (null != enemies) {
                              enemies[enemies.length - 2 + slot][6] = 1;
                              // The marker sits 4 pixels inside the right edge of the
                              // solid column; column 9 gives 9·12 + 12 − 4 = 116.
                              enemies[enemies.length - 2 + slot][1] = (short) (tileX * tileSize + tileSize - 4);
                              enemies[enemies.length - 2 + slot][2] = (short) projectiles[slot][1];
                              enemies[enemies.length - 2 + slot][4] = 1;
                              // leave the scan
                              tileX = projectiles[slot][0] / tileSize - 1;
                           }
                        }
                     }
                  }
               }
               // This check also runs after a hit in the same call, so a shot that stopped
               // off screen goes straight from 100 to 1000.
               if (projectiles[slot][0] > cameraX + 240 || projectiles[slot][0] + 55 < cameraX) {
                  projectiles[slot][3] = 1000;
               }
            }
         }
      }
   }

   // ======================================================================
   //  PARTICLE MOVEMENT
   //
   //  particles[i] : {x, y, direction (0=left,1=right), state, type,
   //              prevX, prevY, hitFlag}
   // ======================================================================

   /** Advances all active particles using the per-type speed tables. */
   private void updateParticles() {
      if (null != particles) {
         for (int particle = 0; particle < liveParticles; particle++) {
            // Stopped particles (state 100 and up) keep their position; removeDeadParticles
            // counts their remaining frames.
            if (particles[particle][3] < 100) {
               // The saved position is the start of the swept tile scan that
               // removeDeadParticles performs.
               particles[particle][5] = particles[particle][0]; // save prev X
               particles[particle][6] = particles[particle][1]; // save prev Y

               // With a speed entry of 500, the step is 16·500/1000 = 8 pixels; integer
               // division truncates, so entries below 63 give no horizontal motion.
               if (particles[particle][2] == 1) {
                  // Moving right
                  particles[particle][0] += 16 * particleSpeedX[particles[particle][4] - 5] / 1000;
               } else {
                  // Moving left
                  particles[particle][0] -= 16 * particleSpeedX[particles[particle][4] - 5] / 1000;
               }
               // y is reduced, so a positive speedY entry moves the particle up the screen.
               particles[particle][1] -= 16 * particleSpeedY[particles[particle][4] - 5] / 1000;
            }
         }
      }
   }

   // ======================================================================
   //  PARTICLE COLLISION AND REMOVAL
   //
   //  Stops particles at solid tiles and removes particles that have
   //  left the screen or finished their stopped phase.
   //
   //  particles[particle][7] is set to 1 when a particle hits a wall.
   // ======================================================================

   private void removeDeadParticles() {
      if (null != particles) {
         // The loop bound is fixed here, because liveParticles drops during the loop as particles
         // are marked.
         int particleCount = liveParticles;

         for (int particle = 0; particle < particleCount; particle++) {
            // A particle stays when it overlaps the view, allowing 22 pixels of width and 20
            // of height, so x may be as low as cameraX − 22.
            if (particles[particle][0] <= cameraX + 240
                  && particles[particle][0] + 22 >= cameraX
                  && particles[particle][1] < cameraY + 320
                  && particles[particle][1] + 20 > cameraY) {

               // Keeps the current position's tiles inside the map before the swept scan
               // reads tileFlags.
               if (particles[particle][0] / tileSize >= 0
                     && (particles[particle][0] + 22) / tileSize < mapWidth
                     && particles[particle][1] / tileSize >= 0
                     && (particles[particle][1] + 22) / tileSize < mapHeight) {

                  // Check tile collision along the path since the last step
                  boolean hitWall = false;

                  // The scan walks from the previous tile to the current one; the inner loop
                  // counts rows downward, so a particle whose y grew since the last step has
                  // an empty row range and cannot hit anything.
                  if (particles[particle][2] == 0) {
                     // Moving left: check tiles from old position to new one
                     leftScan:
                     for (int tileX = particles[particle][5] / tileSize; tileX >= particles[particle][0] / tileSize; tileX--) {
                        for (int tileY = particles[particle][6] / tileSize; tileY >= particles[particle][1] / tileSize; tileY--) {
                           // The first solid tile ends both loops through the label,
                           // leaving its column in collisionRow.
                           if (tileFlags[tileX][tileY][0] >= 0
                                 && (tileFlags[tileX][tileY][0] < blockTileMin
                                    || tileFlags[tileX][tileY][0] > blockTileMax)) {
                              collisionRow = tileX;
                              hitWall = true;
                              break leftScan;
                           }
                        }
                     }
                  } else {
                     // Moving right: shift by the particle's width
                     rightScan:
                     for (int tileX = (particles[particle][5] + hazardOffsetX[particles[particle][4] - 5]) / tileSize;
                           tileX <= (particles[particle][0] + hazardOffsetX[particles[particle][4] - 5]) / tileSize; tileX++) {
                        for (int tileY = particles[particle][6] / tileSize; tileY >= particles[particle][1] / tileSize; tileY--) {
                           if (tileFlags[tileX][tileY][0] >= 0
                                 && (tileFlags[tileX][tileY][0] < blockTileMin
                                    || tileFlags[tileX][tileY][0] > blockTileMax)) {
                              collisionRow = tileX;
                              hitWall = true;
                              break rightScan;
                           }
                        }
                     }
                  }

                  // The state test keeps an already stopped particle from being placed
                  // again.
                  if (hitWall && particles[particle][3] < 100) {

                     particles[particle][7] = 1;

                     // Mark this particle as stopped
                     particles[particle][3] = 100;
                     boolean found;

                     // Types 8 and up first look for a solid tile in the column they came
                     // from; finding one means they struck a ceiling rather than a wall.
                     // Lower types always back out sideways.
                     if (particles[particle][4] >= 8) {
                        // Types 8 and up: look for a solid tile in the previous column
                        found = false;

                        if (particles[particle][2] == 0) {
                           for (int tileY = particles[particle][6] / tileSize; tileY >= particles[particle][1] / tileSize; tileY--) {
                              // Rows are scanned from the previous y upward, so the
                              // lowest solid tile in that column is chosen.
                              if (tileFlags[particles[particle][5] / tileSize][tileY][0] >= 0
                                    && (tileFlags[particles[particle][5] / tileSize][tileY][0] < blockTileMin
                                       || tileFlags[particles[particle][5] / tileSize][tileY][0] > blockTileMax)) {
                                 found = true;
                                 collisionRow = tileY;
                                 break;
                              }
                           }
                        } else {
                           for (int tileY = particles[particle][6] / tileSize; tileY >= particles[particle][1] / tileSize; tileY--) {
                              if (tileFlags[(particles[particle][5] + hazardOffsetX[particles[particle][4] - 5]) / tileSize][tileY][0] >= 0
                                    && (tileFlags[(particles[particle][5] + hazardOffsetX[particles[particle][4] - 5]) / tileSize][tileY][0] < blockTileMin
                                       || tileFlags[(particles[particle][5] + hazardOffsetX[particles[particle][4] - 5]) / tileSize][tileY][0] > blockTileMax)) {
                                 found = true;
                                 collisionRow = tileY;
                                 break;
                              }
                           }
                        }
                     } else {
                        found = false;
                     }

                     // With a ceiling hit at row 4, y becomes 4·12 + 12 = 60, just under
                     // that tile.
                     if (found) {
                        // Place the particle just below the solid tile above it
                        particles[particle][1] = collisionRow * tileSize + tileSize;
                     } else {
                        // Back the particle out of the wall in its travel direction
                        if (particles[particle][2] == 1) {
                           // Right-moving example: wall column 10 and offset 20 give x =
                           // 120 − 20 + 5 = 105, so the leading edge ends 5 pixels inside
                           // the wall column.
                           particles[particle][0] = collisionRow * tileSize - hazardOffsetX[particles[particle][4] - 5] + 5;
                        } else if (particles[particle][2] == 0) {
                           // Left-moving example: wall column 5 gives x = 60 + 12 − 5 =
                           // 67, 5 pixels inside that column's right edge.
                           particles[particle][0] = collisionRow * tileSize + tileSize - 5;
                        }
                     }
                  }
               }
            } else {
               // Particle is off-screen: mark for removal
               particles[particle][1] = 10000;
               // y 10000 is the removal mark that the compaction pass below looks for.
               liveParticles--;
            }

            // While in the "stopped" state, count frames until removal; a particle already
            // marked off-screen above was counted out once and is skipped.
            if (particles[particle][3] >= 100 && particles[particle][1] != 10000) {
               // A particle that stopped this frame already counts once, so the counter
               // reaches 101 at once.
               particles[particle][3]++;

               // States 101, 102, 103 and 104 are reached on four successive calls, and the
               // fourth call removes the particle.
               if (particles[particle][3] > 103) {
                  particles[particle][3] = 0;
                  particles[particle][1] = 10000; // mark for removal
                  liveParticles--;
               }
            }
         }

         // Move removal-marked particles behind the remaining ones
         for (int particle = 0; particle < particleCount; particle++) {
            // Each marked slot swaps with every later unmarked one, which leaves live
            // particles ahead of marked ones but may reorder the live ones; for example [M, A,
            // B] becomes [B, A, M].
            if (null != particles[particle] && particles[particle][1] == 10000) {
               for (int other = particle + 1; other < particleCount; other++) {
                  if (particles[other][1] != 10000) {
                     int[] temp = particles[particle];
                     particles[particle] = particles[other];
                     particles[other] = temp;
                  }
               }
            }
         }

         // Drop the marked particles
         for (int particle = 0; particle < particles.length; particle++) {
            // Scans the whole array, not only the first particleCount rows, so every marked
            // row anywhere is released.
            if (null != particles[particle] && particles[particle][1] == 10000) {
               particles[particle] = null;
            }
         }

         // Dropping the array lets the null checks at the top of the particle methods skip all
         // work until new particles are created.
         if (liveParticles <= 0 && null != particles) {
            particles = null; // free the array
         }
      }
   }

   // ======================================================================
   //  UTILITY / MATH HELPERS
   // ======================================================================

   /**
    * Integer square root rounded to the nearest integer.  Returns 0 for
    * zero and negative input.
    */
   private static int integerSqrt(int radicand) {
      int guess;
      // Linear search, so the cost grows with the root; guesses run up to the radicand itself,
      // so 1 gives 1 and 2 gives 1.
      for (guess = 0; guess <= radicand; guess++) {
         if (guess * guess == radicand) {
            return guess; // exact match
         }
         // For 10: guess 3 gives 9, guess 4 gives 16; since 16 − 10 = 6 is more than 10 − 9 =
         // 1, the result is 3.
         if (guess * guess > radicand) {
            // Overshot the target — pick the closer neighbour
            if (guess * guess - radicand > radicand - (guess - 1) * (guess - 1)) {
               guess--;
            }
            return guess;
         }
      }
      // Reached only for negative input.
      return 0;
   }

   /**
    * Scaled direction component whose sign follows {@code rawValue}:
    * {@code ±√(rawValue² × 16 × 100 / denominator / 10)}.
    *
    * @param rawValue       signed axis distance
    * @param denominator    squared total distance
    * @param terrainWeight  not used
    */
   private int signedScaledSqrt(int rawValue, int denominator, int terrainWeight) {
      // Example: raw 30 with squared distance 2500 gives 30·16·30·100/2500/10 = 57, whose root
      // rounds to 8; across both axes the step length is about √160 ≈ 12.6 pixels, split in
      // proportion to each axis.
      int scaled = rawValue * 16 * rawValue * 100 / denominator / 10;
      if (rawValue >= 0) {
         return integerSqrt(scaled); // positive sqrt
      } else {
         return -integerSqrt(scaled); // negative sqrt (preserves sign)
      }
   }

   /**
    * Same scaling as {@link #signedScaledSqrt} but always non-negative.
    */
   private int scaledSqrt(int rawValue, int denominator, int terrainWeight) {
      // Raw 40 with squared distance 2500 gives 102, whose root is 10; the sign of rawValue is
      // lost.
      return integerSqrt(rawValue * 16 * rawValue * 100 / denominator / 10);
   }

   // ======================================================================
   //  SPRITE SPAWNING
   //
   //  monsters[slot] layout:
   //    [0] = X position (pixels)
   //    [1] = Y position (pixels)
   //    [2] = direction
   //    [3] = state (100 and above: stopped)
   //    [4] = sprite type
   //    [5] = animation counter  (types 5-7)
   //    [6] = cleared on spawn    (types 5-7)
   //    [8] = X step             (types 6, 7)
   //    [9] = Y step (types 6, 7) / extra value (type 5)
   //   [10] = variant            (type 5)
   // ======================================================================

   /**
    * Spawns a sprite of the given type.
    *
    * @param direction   travel direction
    * @param entitySlot  index into {@code entities} or {@code enemies}
    * @param monsterType sprite type
    * @param altParam    start position for types 9 and 10, extra value for type 5
    */
   public final void addSprite(int direction, int entitySlot,
                        int monsterType, int altParam) {
      // Lazy-init the monsters array on first use
      if (null == monsters) {
         // The counter is reset only when the array is created, so sprites accumulate from slot
         // 0 upward.
         spriteCount = 0;
         monsters = new int[25][];
      }
      // With all 25 slots live the new sprite is not spawned.
      if (spriteCount >= monsters.length) {
         return;
      }

      // Types 5-7 use the extended 11-slot layout
      if (monsterType >= 5 && monsterType < 8) {
         // An array already in the slot is reused, so columns that this call does not set keep
         // their old values.
         if (null == monsters[spriteCount]) {
            monsters[spriteCount] = new int[11];
         }
      } else {
         if (null == monsters[spriteCount]) {
            monsters[spriteCount] = new int[5];
         }
      }

      // Initialize position based on sprite type
      if (monsterType == 0) {
         if (direction == 1) {
            // Type 0 starts 20 pixels in from the entity's left edge when facing right, or 56
            // pixels in from its right edge otherwise, and 32 pixels above the entity's y.
            monsters[spriteCount][0] = entities[entitySlot][1] + 20;
         } else {
            monsters[spriteCount][0] = entities[entitySlot][1] + enemyWidth - 36 - 20;
         }
         monsters[spriteCount][1] = entities[entitySlot][2] - 32;
      } else if (monsterType == 9) {
         // Enters from above the screen
         monsters[spriteCount][0] = altParam;
         // Starts 32 pixels above the top of the screen; updateSprites then moves it down 13
         // pixels per call.
         monsters[spriteCount][1] = -32;
      } else if (monsterType == 10) {
         // Enters from the screen edge opposite to its direction
         if (direction == 1) {
            monsters[spriteCount][0] = -32;
         } else {
            monsters[spriteCount][0] = 240;
         }
         monsters[spriteCount][1] = altParam;
      } else if (monsterType == 5) {
         if (direction == 0) {
            monsters[spriteCount][0] = entities[entitySlot][1] + 10;
         } else {
            monsters[spriteCount][0] = entities[entitySlot][1] + enemyWidth - 10;
         }
         monsters[spriteCount][1] = entities[entitySlot][2] - 20;

         // When the entity's variant is neither 1 nor 2, column 10 keeps whatever value the
         // slot already held.
         if (entities[entitySlot][0] == 11) {
            // Variant taken from the spawning entity
            if (entities[entitySlot][12] == 1) {
               monsters[spriteCount][10] = 1;
            } else if (entities[entitySlot][12] == 2) {
               monsters[spriteCount][10] = 2;
            }
            monsters[spriteCount][9] = altParam;
         } else {
            monsters[spriteCount][10] = 0;
         }

         // Reset the animation state for a fresh spawn
         monsters[spriteCount][5] = 0;
         monsters[spriteCount][6] = 0;
      } else if (monsterType == 8) {
         if (direction == 1) {
            // Type 8 starts 36 pixels into the entity from the left, or 55 pixels in from the
            // right, and 20 pixels above its y.
            monsters[spriteCount][0] = entities[entitySlot][1] + 36;
         } else {
            monsters[spriteCount][0] = entities[entitySlot][1] + enemyWidth - 36 - 19;
         }
         monsters[spriteCount][1] = entities[entitySlot][2] - 16 - 4;

         // Damage the player right away when the new sprite overlaps
         if (!invulnerable && !cutscene
               && monsters[spriteCount][3] < 100
               && inGoalArea(monsters[spriteCount][0] + 1, monsters[spriteCount][0] + 25,
                     monsters[spriteCount][1], monsters[spriteCount][1] + 4)) {
            // The check runs only outside completed levels and cutscenes; the contact box
            // spans x+1 to x+25 and y to y+4.
            hurtPlayer(enemyAttack[11]);
         }
      } else if (monsterType == 6 || monsterType == 7) {
         if (direction == 0) {
            // Types 6 and 7 start 23 pixels inside the entity's far edge and 17 pixels above
            // its y.
            monsters[spriteCount][0] = entities[entitySlot][1] + enemyWidth - 40 + 17;
         } else {
            monsters[spriteCount][0] = entities[entitySlot][1] + 40 - 17;
         }
         monsters[spriteCount][1] = entities[entitySlot][2] - 17;

         // Distance vector to the target for straight-line travel
         int distanceX, distanceY, totalDistSq;

         // Type 6 aims at playerState[1] − 3 horizontally and at a fixed row height: with
         // tileSize 12 the target y is 284 facing left or 292 facing right.
         if (monsterType == 6) {
            // Aimed at the player
            distanceX = playerState[1] + 12 - 15 - monsters[spriteCount][0];

            if (direction == 0) {
               distanceY = 27 * tileSize - 40 - monsters[spriteCount][1];
            } else {
               distanceY = 27 * tileSize - 32 - monsters[spriteCount][1];
            }
            totalDistSq = distanceX * distanceX + distanceY * distanceY;
         } else {
            // Aimed at a fixed point depending on direction
            if (direction == 1) {
               // Type 7 ignores the player: with tileSize 12 it aims at x 244 when facing
               // right or x −60 otherwise, and always at y 264.
               distanceX = 17 * tileSize + 40 - monsters[spriteCount][0];
            } else {
               distanceX = -60 - monsters[spriteCount][0];
            }
            distanceY = 27 * tileSize - 5 * tileSize - monsters[spriteCount][1];
            totalDistSq = distanceX * distanceX + distanceY * distanceY;
         }

         // Store the X and Y steps as scaled integers
         monsters[spriteCount][8] = signedScaledSqrt(distanceX, totalDistSq, 4);
         // scaledSqrt never returns a negative value, so types 6 and 7 always move down or stay
         // level, even when the target lies above them.
         monsters[spriteCount][9] = scaledSqrt(distanceY, totalDistSq, 4);

      } else {
         // Remaining types: positioned relative to an entry of enemies
         if (direction == 0 || direction == 1) {
            // Other types are positioned from a row of enemies rather than entities; direction
            // values other than 0 to 3 leave x and y untouched.
            if (direction == 0) {
               monsters[spriteCount][0] = enemies[entitySlot][1] - 12;
            } else if (direction == 1) {
               monsters[spriteCount][0] = enemies[entitySlot][1] + 16 - 24;
            }
            monsters[spriteCount][1] = enemies[entitySlot][2] + 6;

         } else if (direction == 2 || direction == 3) {
            // Vertical directions place the sprite 3 pixels right of the enemy's x and above
            // or below its y.
            if (direction == 3) {
               monsters[spriteCount][1] = enemies[entitySlot][2] + 16 - 24;
            } else {
               monsters[spriteCount][1] = enemies[entitySlot][2] - 12;
            }
            monsters[spriteCount][0] = enemies[entitySlot][1] + 3;
         }
      }

      // These three columns are written for every type, so a reused slot always restarts as
      // active.
      monsters[spriteCount][2] = direction;    // travel direction
      monsters[spriteCount][3] = 0;            // active
      monsters[spriteCount][4] = monsterType;  // sprite type

      spriteCount++;
   }

   // ======================================================================
   //  SPRITE MOVEMENT
   // ======================================================================

   /**
    * Moves {@code slot[axis]} by {@code speed}: forward for direction
    * {@code 1} or {@code 3}, backward for any other direction.
    */
   private static void adjustByDirection(int[] slot, int axis, int direction, int speed) {
      // Directions 1 and 3 add, every other direction subtracts; updateSprites passes 3 to force
      // downward motion.
      if (direction == 1 || direction == 3) {
         slot[axis] += speed;
      } else {
         slot[axis] -= speed;
      }
   }

   /** Advances all active sprites based on their type. */
   private void updateSprites() {
      int monster;

      if (null != monsters) {
         for (monster = 0; monster < spriteCount; monster++) {
            if (monsters[monster][3] < 100) {

               // Types below 5 move 8 pixels per call; direction 0 or 1 selects the x axis,
               // and any other direction the y axis.
               if (monsters[monster][4] < 5) {
                  if (monsters[monster][2] == 1 || monsters[monster][2] == 0) {
                     // Left/right: move along the X axis
                     adjustByDirection(monsters[monster], 0, monsters[monster][2], 8);
                  } else {
                     // Up/down: move along the Y axis
                     adjustByDirection(monsters[monster], 1, monsters[monster][2], 8);
                  }

               } else if (monsters[monster][4] == 8) {
                  // Type 8 moves 10 pixels sideways; type 5 has no branch here, so this
                  // method leaves it in place.
                  adjustByDirection(monsters[monster], 0, monsters[monster][2], 10);

               } else if (monsters[monster][4] == 9) {
                  // Always falls downward
                  adjustByDirection(monsters[monster], 1, 3, 13);

               } else if (monsters[monster][4] == 10) {
                  // Type 10 moves 12 pixels sideways in the direction it entered from.
                  adjustByDirection(monsters[monster], 0, monsters[monster][2], 12);

               } else if (monsters[monster][4] == 6 || monsters[monster][4] == 7) {
                  // Straight-line travel along the stored step vector
                  monsters[monster][0] += monsters[monster][8] * 3 / 4;
                  // Three quarters of the stored step, truncated: steps of 8 and 10 move 6
                  // and 7 pixels.
                  monsters[monster][1] += monsters[monster][9] * 3 / 4;

                  monsters[monster][5]++;
                  // The animation counter cycles 0, 1, 2, 3 and back to 0.
                  if (monsters[monster][5] > 3) {
                     monsters[monster][5] = 0;
                  }

               }
            }
         }
      }
   }

   /*
    * Runs the per-tick checks of a tile-based stage. It tests the live rows of monsters against map
    * tiles, solid enemies rows, the player and the camera, then removes spent sprites. It finds which
    * dropSlots row the player overlaps and whether the player has reached the exit, and it drives the
    * end-of-stage and screen-transition sequences. All methods share state through fields: pixel
    * positions are divided by tileSize to index tileFlags, the camera window is 240 by 320, and the
    * flags array holds counters such as the fade level and the stage-end timers. updateExit leads to
    * advanceStage, which acts only after twenty calls, and updateTransition runs while talking is
    * set, then opens the screen chosen by triggerId or talkMode.
    */



   // A y coordinate of 10000 marks a sprite as removed; removed entries are moved to the end and cleared.
   private void updateSprites2() {



      if (null != this.monsters) {
         // dc is a snapshot because spriteCount drops inside the loop, while every row that was
         // live at the start must still be visited.
         int dc = this.spriteCount;
         for (int i = 0; i < dc; i++) {


            // Kinds below 5 are straight movers with a 28-pixel long axis; their hit box is a
            // thin strip along that axis.
            if (this.monsters[i][4] < 5) {

               // A sprite that enters the trap area starts its hit animation instead of
               // flying on.
               if (this.monsters[i][3] < 100 && ((this.monsters[i][2] == 0 || this.monsters[i][2] == 1) && this.inTrapArea(this.monsters[i][0] + 2, this.monsters[i][0] + 26, this.monsters[i][1] + 1, this.monsters[i][1] + 4) || (this.monsters[i][2] == 2 || this.monsters[i][2] == 3) && this.inTrapArea(this.monsters[i][0] + 1, this.monsters[i][0] + 4, this.monsters[i][1] + 2, this.monsters[i][1] + 26))) {
                  this.monsters[i][3] = 100;
               }
               if (!this.invulnerable && !this.cutscene && this.monsters[i][3] < 100 && ((this.monsters[i][2] == 0 || this.monsters[i][2] == 1) && this.inGoalArea(this.monsters[i][0] + 2, this.monsters[i][0] + 26, this.monsters[i][1] + 1, this.monsters[i][1] + 4) || (this.monsters[i][2] == 2 || this.monsters[i][2] == 3) && this.inGoalArea(this.monsters[i][0] + 1, this.monsters[i][0] + 4, this.monsters[i][1] + 2, this.monsters[i][1] + 26))) {
                  this.hurtPlayer(15 + this.playerLevel);

               }
               // Horizontal movers are culled once fully outside the 240-wide camera window
               // and vertical ones outside the 320-tall window; the 32-pixel margin lets the
               // sprite leave the screen entirely first.
               if ((this.monsters[i][2] == 0 || this.monsters[i][2] == 1) && (this.monsters[i][0] > this.cameraX + 240 || this.monsters[i][0] + 32 < this.cameraX) || (this.monsters[i][2] == 2 || this.monsters[i][2] == 3) && (this.monsters[i][1] > this.cameraY + 320 || this.monsters[i][1] + 32 < this.cameraY)) {
                  this.monsters[i][1] = 10000;

                  this.spriteCount--;
               } else if (this.monsters[i][0] / this.tileSize >= 0 && (this.monsters[i][0] + 28) / this.tileSize < this.mapWidth && this.monsters[i][1] / this.tileSize >= 0 && (this.monsters[i][1] + 28) / this.tileSize < this.mapHeight && (this.monsters[i][2] == 0 && this.tileFlags[this.monsters[i][0] / this.tileSize][this.monsters[i][1] / this.tileSize][0] >= 0 && (this.tileFlags[this.monsters[i][0] / this.tileSize][this.monsters[i][1] / this.tileSize][0] < this.blockTileMin || this.tileFlags[this.monsters[i][0] / this.tileSize][this.monsters[i][1] / this.tileSize][0] > this.blockTileMax) || this.monsters[i][2] == 1 && this.tileFlags[(this.monsters[i][0] + 28) / this.tileSize][this.monsters[i][1] / this.tileSize][0] >= 0 && (this.tileFlags[(this.monsters[i][0] + 28) / this.tileSize][this.monsters[i][1] / this.tileSize][0] < this.blockTileMin || this.tileFlags[(this.monsters[i][0] + 28) / this.tileSize][this.monsters[i][1] / this.tileSize][0] > this.blockTileMax) || this.monsters[i][2] == 3 && this.tileFlags[this.monsters[i][0] / this.tileSize][(this.monsters[i][1] + 28) / this.tileSize][0] >= 0 && (this.tileFlags[this.monsters[i][0] / this.tileSize][(this.monsters[i][1] + 28) / this.tileSize][0] < this.blockTileMin || this.tileFlags[this.monsters[i][0] / this.tileSize][(this.monsters[i][1] + 28) / this.tileSize][0] > this.blockTileMax) || this.monsters[i][2] == 2 && this.tileFlags[this.monsters[i][0] / this.tileSize][this.monsters[i][1] / this.tileSize][0] >= 0 && (this.tileFlags[this.monsters[i][0] / this.tileSize][this.monsters[i][1] / this.tileSize][0] < this.blockTileMin || this.tileFlags[this.monsters[i][0] / this.tileSize][this.monsters[i][1] / this.tileSize][0] > this.blockTileMax))) {
                  // The preceding test reads the tile at the leading edge (x or y for
                  // directions 0 and 2, +28 for 1 and 3) and fires only inside the map and
                  // only on a blocking tile.
                  if (this.monsters[i][3] < 100) {
                     this.monsters[i][3] = 100;
                  }
                  if (this.monsters[i][2] == 1) {
                     // Snaps to the blocking tile's edge: moving right from x 50 gives (50
                     // + 28) / 12 = 6, then 6 * 12 - 18 + 3 = 57.
                     this.monsters[i][0] = (this.monsters[i][0] + 28) / this.tileSize * this.tileSize - 18 + 3;
                  } else if (this.monsters[i][2] == 0) {
                     // Moving left from x 50 gives 50 / 12 = 4, then 48 + 12 - 3 = 57.
                     this.monsters[i][0] = this.monsters[i][0] / this.tileSize * this.tileSize + this.tileSize - 3;
                  } else if (this.monsters[i][2] == 3) {
                     this.monsters[i][1] = (this.monsters[i][1] + 28) / this.tileSize * this.tileSize - 18 + 3;
                  } else if (this.monsters[i][2] == 2) {
                     this.monsters[i][1] = this.monsters[i][1] / this.tileSize * this.tileSize + this.tileSize - 3;
                  }
               }


               if (this.monsters[i][3] < 100 && null != this.enemies) {
                  // Only the first platformCount rows of enemies are solid, and direction 2
                  // is never tested against them.
                  for (int j = 0; j < this.platformCount; j++) {
                     if ((this.monsters[i][2] == 0 || this.monsters[i][2] == 1) && this.monsters[i][0] <= this.enemies[j][1] + 24 && this.monsters[i][0] + 28 >= this.enemies[j][1] && this.monsters[i][1] + 1 < this.enemies[j][2] + 24 && this.monsters[i][1] + 4 > this.enemies[j][2] || this.monsters[i][2] == 3 && this.monsters[i][0] + 1 < this.enemies[j][1] + 24 && this.monsters[i][0] + 4 > this.enemies[j][1] && this.monsters[i][1] < this.enemies[j][2] + 24 && this.monsters[i][1] + 28 > this.enemies[j][2]) {
                        this.monsters[i][3] = 100;
                        if (this.monsters[i][2] == 1) {
                           this.monsters[i][0] = this.enemies[j][1] - 18 + 3;
                        } else if (this.monsters[i][2] == 0) {
                           this.monsters[i][0] = this.enemies[j][1] + 24 - 3;
                        } else if (this.monsters[i][2] == 3) {
                           this.monsters[i][1] = this.enemies[j][2] - 18 + 3;
                        }
                     }
                  }
               }
               // State climbs from 100 to 104, and the sprite is removed on reaching 104, so
               // a hit plays for four ticks. A sprite culled above this tick was already
               // counted out.
               if (this.monsters[i][3] >= 100 && this.monsters[i][1] != 10000) {
                  this.monsters[i][3]++;
                  if (this.monsters[i][3] > 103) {
                     this.monsters[i][3] = 0;
                     this.monsters[i][1] = 10000;
                     this.spriteCount--;
                  }
               }



            } else if (this.monsters[i][4] == 9 || this.monsters[i][4] == 10) {
               // Kinds 9 and 10 use a 16 by 14 hit box.
               if (!this.invulnerable && !this.cutscene && this.monsters[i][3] < 100 && this.inGoalArea(this.monsters[i][0] + 1, this.monsters[i][0] + 16, this.monsters[i][1], this.monsters[i][1] + 14)) {
                  this.hurtPlayer(this.enemyAttack[16]);

               }

               if (this.monsters[i][4] == 9) {

                  // Kind 9 is dropped below screen y 380; kind 10 is dropped past x 240 or
                  // -48. Both limits are fixed screen values, not camera-relative.
                  if (this.monsters[i][1] > 380) {
                     this.monsters[i][1] = 10000;

                     this.spriteCount--;
                  }
               } else if (this.monsters[i][2] == 1 && this.monsters[i][0] > 240 || this.monsters[i][2] == 0 && this.monsters[i][0] < -48) {
                  this.monsters[i][1] = 10000;

                  this.spriteCount--;
               }

            } else if (this.monsters[i][4] == 8) {
               // Kind 8 uses a thin 18 by 3 hit box and is culled against the camera's left
               // or right edge, depending on direction.
               if (!this.invulnerable && !this.cutscene && this.monsters[i][3] < 100 && this.inGoalArea(this.monsters[i][0] + 1, this.monsters[i][0] + 18, this.monsters[i][1], this.monsters[i][1] + 3)) {
                  this.hurtPlayer(this.enemyAttack[11]);

               }
               if (this.monsters[i][2] == 0) {
                  if (this.monsters[i][0] + 19 < this.cameraX) {
                     this.monsters[i][1] = 10000;

                     this.spriteCount--;
                  }
               } else if (this.monsters[i][0] > this.cameraX + 240) {
                  this.monsters[i][1] = 10000;

                  this.spriteCount--;
               }
            }




            // Kinds 6 and 7 use a 30-pixel square hit box; this test stands apart from the
            // else-if chain above.
            if (this.monsters[i][4] == 6 || this.monsters[i][4] == 7) {

               if (!this.invulnerable && !this.cutscene && this.monsters[i][3] < 100 && this.inGoalArea(this.monsters[i][0] + 1, this.monsters[i][0] + 30, this.monsters[i][1] + 1, this.monsters[i][1] + 30)) {
                  this.hurtPlayer(this.enemyAttack[17]);
               }
               // A kind 7 sprite that hits a blocking tile becomes the enemies row at length
               // - 4. That row takes its facing from the direction, an x snapped to the wall
               // (moving right from x 50: (50 + 30) / 12 = 6, 72 - 30 = 42), and a y 18
               // lower, or 16 for direction 0.
               if (this.monsters[i][4] == 7 && this.monsters[i][0] / this.tileSize >= 0 && (this.monsters[i][0] + 30) / this.tileSize < this.mapWidth && this.monsters[i][1] / this.tileSize >= 0 && this.monsters[i][1] / this.tileSize < this.mapHeight && (this.monsters[i][2] == 0 && this.tileFlags[this.monsters[i][0] / this.tileSize][this.monsters[i][1] / this.tileSize][0] >= 0 && (this.tileFlags[this.monsters[i][0] / this.tileSize][this.monsters[i][1] / this.tileSize][0] < this.blockTileMin || this.tileFlags[this.monsters[i][0] / this.tileSize][this.monsters[i][1] / this.tileSize][0] > this.blockTileMax) || this.monsters[i][2] == 1 && this.tileFlags[(this.monsters[i][0] + 30) / this.tileSize][this.monsters[i][1] / this.tileSize][0] >= 0 && (this.tileFlags[(this.monsters[i][0] + 30) / this.tileSize][this.monsters[i][1] / this.tileSize][0] < this.blockTileMin || this.tileFlags[(this.monsters[i][0] + 30) / this.tileSize][this.monsters[i][1] / this.tileSize][0] > this.blockTileMax))) {
                  this.enemies[this.enemies.length - 4][6] = 0;
                  if (this.monsters[i][2] == 1) {
                     this.enemies[this.enemies.length - 4][4] = 0;
                  } else {
                     this.enemies[this.enemies.length - 4][4] = 1;
                  }
                  if (this.monsters[i][2] == 1) {
                     this.enemies[this.enemies.length - 4][1] = (short)((this.monsters[i][0] + 30) / this.tileSize * this.tileSize - 30);
                  } else {
                     this.enemies[this.enemies.length - 4][1] = (short)(this.monsters[i][0] / this.tileSize * this.tileSize + 16 - 12);
                  }
                  this.enemies[this.enemies.length - 4][2] = (short)(this.monsters[i][1] + 18);
                  if (this.monsters[i][2] == 0) {
                     this.enemies[this.enemies.length - 4][2] = (short)(this.monsters[i][1] + 16);
                  }
                  // The 10000 y then passes the next test whenever cameraY + 320 is below
                  // 10000, and that is where spriteCount is decremented.
                  this.monsters[i][1] = 10000;
               }
               if (this.monsters[i][1] > this.cameraY + 320) {
                  this.monsters[i][1] = 10000;
                  this.spriteCount--;
               }
            }
         }


         // Swaps removed rows behind live ones within the first dc rows.
         for (int i = 0; i < dc; i++) {
            if (null != this.monsters[i] && this.monsters[i][1] == 10000) {
               for (int j = i + 1; j < dc; j++) {
                  if (this.monsters[j][1] != 10000) {
                     int[] cc = this.monsters[i];
                     this.monsters[i] = this.monsters[j];
                     this.monsters[j] = cc;
                  }
               }
            }
         }


         // Scanning the full length also clears removed rows that lie beyond dc.
         for (int i = 0; i < this.monsters.length; i++) {
            if (null != this.monsters[i] && this.monsters[i][1] == 10000) {
               this.monsters[i] = null;
            }
         }


         // With no live sprites the array itself is dropped, so the outer null check skips all
         // work until a new array is built.
         if (this.spriteCount <= 0 && null != this.monsters) {

            this.monsters = null;
         }
      }


   }

   /**
    * Marks the dropSlots row the player overlaps through nearItem and nearItemIndex, and ages the
    * message lines. When dropSlots is null nothing runs, including the message timers.
    */
   private void checkItemPickup() {
      if (null != this.dropSlots) {
         for (int i = 0; i < this.dropSlots.length; i++) {
            if (null != this.dropSlots[i]) {
               // A slot's box is 15 pixels wide and reaches 15 pixels up from its y.
               if (!this.talking && this.boxLeft < this.dropSlots[i][1] + 15 && this.boxRight > this.dropSlots[i][1] && this.bodyTop < this.dropSlots[i][2] && this.playerState[2] > this.dropSlots[i][2] - 15) {

                  // Only kinds 0, 1, 22 to 30 and 46 upward set the mark, and only while
                  // flags[13] is 0 and the player is not airborne; kinds 2 to 21 and 31 to 45
                  // are passed over.
                  if ((this.dropSlots[i][0] <= 1 || this.dropSlots[i][0] >= 22) && (this.dropSlots[i][0] <= 30 || this.dropSlots[i][0] >= 46) && this.flags[13] == 0 && !this.airborne) {
                     this.nearItem = true;
                     this.nearItemIndex = i;
                  }
               } else if (this.nearItem && this.nearItemIndex == i && this.flags[13] == 0) {
                  this.nearItem = false;
               }




            }
         }

         for (int i = 0; i < 3; i++) {
            if (null != this.messageLines[i] && !this.talking) {
               this.messageFlags[i] = (byte)(this.messageFlags[i] + 1);
               // A line is cleared on its twelfth tick: the counter goes from 11 to 12, then
               // the line is dropped and the counter reset to 0.
               if (this.messageFlags[i] >= 12) {
                  this.messageFlags[i] = 0;
                  this.messageLines[i] = null;
               }
            }
         }
      }


   }


   private void updateExit() {
      if (!this.bossDefeated && !this.airborne && null != this.dropSlots) {
         for (int i = 0; i < this.dropSlots.length; i++) {
            if (null != this.dropSlots[i] && this.dropSlots[i][0] == 31) {
               // The player must face opposite to the exit's [5] value, with x +
               // spriteWidths[0] within 48 pixels right of the slot's x and bottom y within
               // 16 pixels above the slot's y.
               if ((this.dropSlots[i][5] == 0 && this.playerState[4] == 1 || this.dropSlots[i][5] == 1 && this.playerState[4] == 0) && this.playerState[1] + this.spriteWidths[0] >= this.dropSlots[i][1] && this.playerState[1] + this.spriteWidths[0] <= this.dropSlots[i][1] + 48 && this.playerState[2] <= this.dropSlots[i][2] && this.playerState[2] >= this.dropSlots[i][2] - 16) {
                  this.bossDefeated = true;
                   this.bossActive3 = true;
                }
             }
          }
       }
      if (this.bossDefeated && !this.talking && !this.panelOpen) {
         // With bossStage or allQuestsDone the player stays put while flags[33] counts ticks:
         // 20 without a boss, 40 with one. A next stage of 18, or allQuestsDone, advances on the
         // first tick. The return keeps the walk-out below from running.
         if (this.bossStage || this.allQuestsDone) {
            flags[33]++;
            if (flags[33] >= 20 && !bossStage || flags[33] >= 40 && bossStage || stage + 1 == 18 || allQuestsDone) {
               advanceStage();
            }
            return;
         }

          // Otherwise the player walks out 4 pixels per tick with flags[51] set. Once off the
          // level, advanceStage is called every tick until its own counter fires.
          this.flags[51] = 1;
          this.movePlayerX(4);
          if (this.playerState[4] == 1 && this.playerState[1] > this.levelWidth || this.playerState[4] == 0 && this.playerState[1] + this.spriteWidths[0] < 0) {

             this.advanceStage();
          }

      }
   }

   /**
    * Counts calls in flags[25], and the work runs on the call that makes flags[25] << 1 reach 40,
    * the twentieth. Earlier calls only set flags[50]; the work resets the counter and flags 50,
    * 51, 22 and 0.
    */
   private void advanceStage() {
      this.flags[50] = 1;
      this.flags[25]++;
      if (this.flags[25]<<1 >= 40) {
         this.flags[50] = 0;
         this.flags[25] = 0;

         this.flags[51] = 0;

         this.flags[22] = 0;
         this.flags[0] = 0;
         
         // Next stages in blocks of four (1-4, 7-10, 13-16, 19-22, 25-28) each raise one
         // extraBytes tally; e.g. next stage 8 raises extraBytes[1]. clearedStages keeps a
         // replay from counting again.
         if (this.stage + 1 >= 1 && this.stage + 1 < 5) {
            if (this.clearedStages[this.stage + 1] == 0) {
               this.extraBytes[0] = (byte)(this.extraBytes[0] + 1);
               this.clearedStages[this.stage + 1] = 1;
            }
         } else if (this.stage + 1 >= 7 && this.stage + 1 < 11) {
            if (this.clearedStages[this.stage + 1] == 0) {
               this.extraBytes[1] = (byte)(this.extraBytes[1] + 1);
               this.clearedStages[this.stage + 1] = 1;
            }
         } else if (this.stage + 1 >= 13 && this.stage + 1 < 17) {
            if (this.clearedStages[this.stage + 1] == 0) {
               this.extraBytes[2] = (byte)(this.extraBytes[2] + 1);
               this.clearedStages[this.stage + 1] = 1;
            }
         } else if (this.stage + 1 >= 19 && this.stage + 1 < 23) {
            if (this.clearedStages[this.stage + 1] == 0) {
               this.extraBytes[3] = (byte)(this.extraBytes[3] + 1);
               this.clearedStages[this.stage + 1] = 1;
            }
         } else if (this.stage + 1 >= 25 && this.stage + 1 < 29 && this.clearedStages[this.stage + 1] == 0) {
            this.extraBytes[4] = (byte)(this.extraBytes[4] + 1);
            this.clearedStages[this.stage + 1] = 1;
         }

         // Chooses where play goes next. Next stage 18 jumps to stage 32; next 30 with mood 1
         // goes to stage 31; leaving 31 with allQuestsDone saves and sets chapter 16; next 38
         // goes to stage 30 with nextAction 1. Every other case resets the level and sets
         // chapter 17 with archiveSaved 1. From stage 31 the next stage is 32, so only the
         // third case can match it.
         if (this.stage + 1 == 18) {
            this.stage = 32;
            this.chapter = 2;
         } else if (this.stage + 1 == 30 && this.mood == 1) {
            this.stage = 31;
            this.chapter = 2;
            this.flags[0] = 0;
            this.archiveSaved = 1;
         } else if (this.stage == 31 && this.allQuestsDone) {
             this.saveState(1);
            this.chapter = 16;
            this.allQuestsDone = false;
            this.releaseResources();
         } else if (this.stage + 1 == 38) {
            this.stage = 30;
            this.chapter = 2;
            this.nextAction = 1;
         } else {
            this.releaseResources();
            this.chapter = 17;
            this.archiveSaved = 1;
            this.flags[0] = 0;
         }
      }
   }

   /**
    * Switches to chapter 28 and reloads the shop page from "/ui/buysell.uid", with its
    * selIndex reset to 0.
    */
   public final void showBuySell() {
      this.chapter = 28;
      // Clearing the reference first means a load that throws leaves storePage null rather than
      // still pointing at the previous page.
      this.gameScreen.storePage = null;
      this.gameScreen.storePage = this.gameScreen.uid.loadPage(new StringBuffer().append("/ui/").append("buysell.uid").toString());
      this.gameScreen.storePage.selIndex = 0;
   }

   /**
    * Runs only while talking is set. flags[41] is a fade level from 0 to 6: it rises while
    * flags[44] is 0 and falls once flags[44] is positive.
    */
   private void updateTransition() {
      if (this.talking) {
         if (this.flags[44] == 0) {
            this.flags[41]++;
            if (this.flags[41] > 6) {
               this.flags[41] = 6;
            }
         }
         if (this.flags[44] > 0) {
            this.flags[41]--;
            // When the fade reaches 0, the transition ends: flags 43 and 44 and talking are
            // cleared, and the next screen opens.
            if (this.flags[41] <= 0) {
               this.flags[41] = 0;
               this.flags[43] = 0;
               this.flags[44] = 0;
               this.talking = false;
               // With talkMode 0, triggerId 3 opens the weaponlvup.uid page as chapter
               // 27 and 1 opens the shop page. 5 starts a scene only if one of itemCounts
               // rows 29, 31, 32, 33 or 34 has a positive [1]. With talkMode 2 the
               // renwu.uid page opens as chapter 33 with its task lines built.
               if (this.talkMode == 0 && (this.triggerId == 3 || this.triggerId == 1 || this.triggerId == 5 && (this.itemCounts[29][1] > 0 || this.itemCounts[31][1] > 0 || this.itemCounts[32][1] > 0 || this.itemCounts[33][1] > 0 || this.itemCounts[34][1] > 0))
                     ) {
                  if (this.triggerId == 3) {
                     this.chapter = 27;
                     this.gameScreen.openMainPage("weaponlvup.uid");
                  } else if (this.triggerId == 1) {
                     this.showBuySell();
                  } else {
                     this.openPrompt("\u4ea4\u6362\u4e94\u5f69\u77f3\uff1f", 0, 0);
                     this.keyCode = 0;
                     this.actionPending = false;
                  }
                  this.actionPending = false;
               } else if (this.talkMode == 2) {
                  this.gameScreen.openMainPage("renwu.uid");
                  this.chapter = 33;
                  this.gameScreen.buildTaskLines();
                  this.gameScreen.confirmFlag = 1;
               }
               // Whichever screen was chosen, chapter 16 resets the renderer's base y to 0 at
               // the end of the transition.
               if (this.chapter == 16) {
                  this.renderer.setBaseY(0);
               }
            }
         }
      }
   }

   /*
    * Holds the game's shared mutable state and advances it one frame per call to update, which
    * switches on `chapter`. State 2 loads a level over several frames. On its first frame it parses a
    * binary map resource into the tile grid, layers, objects, enemies, items and triggers, then
    * places the player and camera. States 3 and 13 run play: timers, input, the player, the jump arc,
    * shots, world entities, level-ups, quests and camera scrolling. Other states load the small map
    * or only refresh the interface. Every frame ends by handing `flags` to the canvas. startTalk
    * and startTalkFile set `talking`, which stops trigger checks until the dialogue ends.
    */

   /**
    * Runs exactly one frame of the current state; several cases count frames in flags[0] and
    * move to another state when it reaches a limit.
    */
   private void updateState() {
      // mapIndex is recomputed from state before every dispatch: 0 for state 13, 1 for state
      // 32, 2 for everything else.
      if (chapter == 13) {
         mapIndex = 0;
      } else if (chapter == 32) {
         mapIndex = 1;
      } else {
         mapIndex = 2;
      }
      switch (chapter) {
         // The splash lasts 21 frames: the counter climbs to 21, then resets, marks the splash
         // done, switches to state 23 and drops both logo images.
         case 1:
            flags[0]++;
            if (flags[0] > 20) {
               flags[0] = 0;
               levelComplete = true;
               chapter = 23;
               splashImage = null;
               logoImage = null;
            }
            break;
         // Loading spreads over frames. When flags[0] is 1 the map is parsed and set up in
         // one go; every other frame calls loadLevelData. The counter only advances while the state
         // is still 2, so a state change stops the count.
         case 2:
            {
               if (flags[0] == 1) {
                  releaseResources();
                  // Redirect happens before the resource name is built, so with phase
                  // still 0 level 18 loads map31 instead of map19.
                  if (stage == 18 && phase == 0) {
                     stage = 30;
                  }
                  try {
                     // entry: 0 = x, 1 = y, 2 = type, 3 = flag, 4 = parameter
                     short[] entry = new short[5];
                     // Story maps are named by level + 1, so level 4 reads /map5.map. The demo
                     // keys 2 to 5 (the demos of stages 1, 7, 13 and 19) read from 34, so key 2
                     // reads /map34.map and key 3 reads /map35.map; the stage 6 demo (key 1)
                     // runs on the stage's own map, and a skipped demo (key 0) reloads it.
                     if (tutorialFlow.demoIndex < 2) {
                        dataStream = getClass()
                              .getResourceAsStream(new StringBuffer().append("/map").append(stage + 1)
                              .append(".map").toString());
                     } else {
                        dataStream = getClass()
                              .getResourceAsStream(new StringBuffer().append("/map")
                              .append(34 + tutorialFlow.demoIndex - 2).append(".map").toString());
                     }
                     DataInputStream stream = new DataInputStream(dataStream);
                     // Header: map width in pixels, height in pixels, section count, then
                     // an int that is skipped. Most story maps get one extra column, so a
                     // width of 480 gives 41 columns; the listed levels and all tutorial maps
                     // get exactly 40.
                     if (tutorialFlow.demoIndex < 2 && stage + 1 != 20 && stage + 1 != 22 && stage + 1 != 27
                           && stage + 1 != 6 && stage + 1 != 12 && stage + 1 != 18 && stage + 1 != 33
                           && stage + 1 != 24 && stage + 1 != 30 && stage + 1 != 31) {
                        mapWidth = stream.readShort() / tileSize + 1;
                     } else {
                        mapWidth = stream.readShort() / tileSize;
                     }
                     mapHeight = stream.readShort() / tileSize;
                     byte sectionCount = (byte) stream.readShort();
                     stream.readInt();
                     tileFlags = new short[mapWidth][mapHeight][2];
                     // Every cell starts empty with kind -1; only cells named in section 3
                     // are filled in.
                     for (int x = 0; x < mapWidth; x++) {
                        for (int y = 0; y < mapHeight; y++) {
                           tileFlags[x][y][0] = -1;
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
                              dropSlots = new int[15][];
                           }
                        } else if (section <= 2) {
                           // Only the inner array is created here; layers itself must
                           // already hold at least three slots.
                           mapInfo[section] = new short[count][4];
                        } else if (section == 4) {
                           // four extra object slots follow the ones read from the map
                           enemies = new short[count + 4][14];
                           // The extra slots all have state -1. The last two get type 16
                           // with sprite 21, slot count gets type 20 with sprite 29, and
                           // slot count + 1 gets type 6 with sprite 3.
                           for (int j = 2; j < 4; j++) {
                              enemies[count + j][0] = 16;
                              enemies[count + j][6] = -1;
                              enemies[count + j][3] = 21;
                           }
                           enemies[count][0] = 20;
                           enemies[count][6] = -1;
                           enemies[count][3] = 29;
                           enemies[count + 1][0] = 6;
                           enemies[count + 1][6] = -1;
                           enemies[count + 1][3] = 3;
                        } else if (section == 5) {
                           entities = new int[count][33];
                        } else if (section == 6) {
                           // Leaves 15 trailing slots that the map never fills.
                           dropSlots = new int[count + 15][];
                        } else if (section == 7) {
                           objects = new int[count][15];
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
                           entry[2] = stream.readByte();
                           if (section <= 2) {
                              mapInfo[section][j][0] = entry[2];
                              mapInfo[section][j][1] = entry[0];
                              mapInfo[section][j][2] = entry[1];
                              mapInfo[section][j][3] = entry[3];
                           } else if (section == 3) {
                              // Tile row is y / tileSize - 1, so y marks the cell's
                              // bottom edge: y 24 lands in row 1. Rows outside the grid
                              // are skipped, while the column is used unchecked.
                              if (entry[1] / tileSize - 1 < mapHeight && entry[1] / tileSize - 1 >= 0) {
                                 tileFlags[entry[0] / tileSize][entry[1] / tileSize - 1][0] = entry[2];
                                 tileFlags[entry[0] / tileSize][entry[1] / tileSize - 1][1] = entry[3];
                              }
                           } else if (section == 4) {
                              enemies[j][0] = entry[2];
                              enemies[j][1] = entry[0];
                              // Sprite comes from the per-type spriteTypeTable table and
                              // decides the vertical offset applied next.
                              enemies[j][3] = spriteTypeTable[entry[2]];
                              if (enemies[j][0] == 13 || enemies[j][0] == 14) {
                                 enemies[j][6] = 3;
                              }
                              // Flagged objects of types 11 to 14 are raised by exactly
                              // one tile of 12; all others are raised by their sprite's
                              // offset.
                              if (enemies[j][0] >= 11 && enemies[j][0] <= 14 && entry[3] != 0) {
                                 enemies[j][2] = (short) (entry[1] - 12);
                              } else {
                                 enemies[j][2] = (short) (entry[1] - frameHeights[enemies[j][3]]);
                              }
                              enemies[j][4] = entry[3];
                              // Only the last two decimal digits of the parameter are
                              // kept, so 199 becomes 99 and 250 becomes 50.
                              enemies[j][5] = (short) (entry[4] % 100);
                              enemies[j][7] = 0;
                              enemies[j][9] = 1;
                              // Type 17 starts with slot 9 at 0 and takes its slot-12
                              // value from enemy type 18's maximum hp.
                              if (enemies[j][0] == 17) {
                                 enemies[j][9] = 0;
                                 enemies[j][12] = (short) enemyMaxHp[18];
                              }
                              // Types 0 and 1 remember their starting y in slot 8, and
                              // types 2 and 3 their starting x; other types leave it 0.
                              if (enemies[j][0] != 0 && enemies[j][0] != 1) {
                                 if (enemies[j][0] == 2 || enemies[j][0] == 3) {
                                    enemies[j][8] = enemies[j][1];
                                 }
                              } else {
                                 enemies[j][8] = enemies[j][2];
                              }
                              // Map objects never keep state 0, so only the four extra
                              // slots carry -1.
                              if (enemies[j][6] == 0) {
                                 enemies[j][6] = 1;
                              }
                              if (enemies[j][0] == 9) {
                                 enemies[j][6] = 2;
                              }
                              // Type 15 gets 15 in slot 7. Flag 3 becomes sprite 19 with
                              // flag 0, and flag 5 becomes sprite 19 with flag 2.
                              if (enemies[j][0] == 15) {
                                 enemies[j][7] = 15;
                                 if (enemies[j][4] == 3) {
                                    enemies[j][3] = 19;
                                    enemies[j][4] = 0;
                                 } else if (enemies[j][4] == 5) {
                                    enemies[j][3] = 19;
                                    enemies[j][4] = 2;
                                 }
                              }
                           } else if (section == 5) {
                              entities[j][0] = entry[2];
                              // Slot 30 starts as the map type and is overwritten when
                              // another type's stats are used.
                              entities[j][30] = entities[j][0];
                              entities[j][1] = entry[0];
                              entities[j][2] = entry[1];
                              entities[j][11] = entry[0];
                              // Parameter 99 sets slot 12 to -1 and, with a nonzero
                              // flag, slot 4 to 1. Any other parameter sets slot 12 to
                              // 1.
                              if (entry[4] != 99) {
                                 entities[j][12] = 1;
                              } else {
                                 entities[j][12] = -1;
                                 if (entry[3] != 0) {
                                    entities[j][4] = 1;
                                 }
                              }
                              // On level 6 every enemy uses type 17's hp, damage and
                              // weapon level and records 17 in slot 30, while slot 0 keeps the
                              // map's type.
                              if (stage + 1 != 6) {
                                 entities[j][13] = enemyMaxHp[entities[j][0]];
                                 entities[j][20] = enemyAttack[entities[j][0]];
                                 entities[j][21] = enemyLevels[entities[j][0]];
                              } else {
                                 entities[j][13] = enemyMaxHp[17];
                                 entities[j][20] = enemyAttack[17];
                                 entities[j][21] = enemyLevels[17];
                                 entities[j][30] = 17;
                              }
                              entities[j][23] = -1;
                              entities[j][26] = -1;
                              // Type-based overrides run after the parameter rule. Types
                              // 13 to 15 force slot 12 to 0 even when the parameter was
                              // 99.
                              if (entities[j][0] >= 11) {
                                 entities[j][10] = 1;
                              }
                              if (entities[j][0] == 11) {
                                 entities[j][4] = 1;
                              }
                              if (entities[j][0] == 13) {
                                 entities[j][4] = 1;
                                 entities[j][12] = 0;
                              }
                              if (entities[j][0] == 14 || entities[j][0] == 15) {
                                 entities[j][4] = 1;
                                 entities[j][12] = 0;
                                 // Types 14 and 15 take the position of enemy 0, so the
                                 // entry placed first in the section decides where they
                                 // start.
                                 entities[j][1] = entities[0][1];
                                 entities[j][2] = entities[0][2];
                              }
                              // Type 11 has half its hp on level index 32 and slot 12
                              // set to 2 on level index 17.
                              if (entities[j][0] == 11) {
                                 if (stage == 32) {
                                    entities[j][13] = enemyMaxHp[11] / 2;
                                 } else if (stage == 17) {
                                    entities[j][12] = 2;
                                 }
                              }
                           } else if (section == 6) {
                              // Type 27 is skipped once inventory slot 27 is nonzero or
                              // quest 2 is in state 4. Any entry with parameter 99 is
                              // also skipped in quest state 4. A skipped entry is still
                              // read from the stream but leaves its slot null.
                              if ((entry[2] != 27
                                    || entry[2] == 27 && itemCounts[27][1] == 0 && questManager.stageTable[2][1] != 4)
                                    && (entry[4] != 99 || entry[4] == 99 && questManager.stageTable[2][1] != 4)) {
                                 dropSlots[j] = new int[8];
                                 dropSlots[j][0] = entry[2];
                                 dropSlots[j][1] = entry[0];
                                 dropSlots[j][2] = entry[1];
                                 dropSlots[j][3] = 1;
                                 dropSlots[j][5] = entry[3];
                              }
                           } else if (section == 7) {
                              // Slot 0 offsets the raw type by 19 to index the trigger
                              // size tables; slot 10 keeps the raw type for comparison
                              // with triggerId.
                              objects[j][0] = entry[2] + 19;
                              objects[j][1] = entry[0];
                              objects[j][2] = entry[1];
                              objects[j][10] = entry[2];
                              objects[j][14] = entry[0];
                              if (objects[j][10] == 5) {
                                 objects[j][4] = 1;
                              }
                           }
                        }
                     }
                     stream.close();
                     dataStream = null;
                  } catch (Exception e) {
                     e.printStackTrace();
                  }
                  // The view is 320 pixels tall and starts at the map's bottom. With 40
                  // rows, 480 pixels, cameraY and cameraLimitX are both 160.
                  cameraY = mapHeight * tileSize - 320;
                  cameraLimitX = mapHeight * tileSize - 320;
                  cameraX = 0;
                  lastCameraX = 0;
                  inVillage = 0;
                  scrollLock = 0;
                  levelWidth = mapWidth * tileSize;
                  // Index 0 is left alone because it drives this loading sequence; every
                  // other timer restarts at 0 for the new level.
                  for (int i = 0; i < flags.length; i++) {
                     if (i != 0) {
                        flags[i] = 0;
                     }
                  }
                  for (int i = 0; i < borderSizes.length; i++) {
                     borderSizes[i] = 0;
                  }
                  // New game only: x 16, and y two tiles above the bottom of the view, which
                  // is mapHeight * 12 - 24. Later loads keep the previous position unless a
                  // level case below overrides it.
                  if (null == playerState) {
                     playerState = new int[11];
                     playerState[1] = 16;
                     playerState[2] = cameraY + 320 - (tileSize << 1);
                     playerState[3] = 0;
                     playerState[4] = 1;
                     playerState[0] = 0;
                     playerState[5] = 0;
                     playerState[8] = 0;
                  }
                  // start positions that differ from the default
                  if (stage + 1 == 32) {
                     playerState[2] = mapHeight * tileSize - tileSize * 3;
                     inVillage = 1;
                     // Save request is kept at 1 here, so the play state can show its
                     // notice and clear it.
                     if (archiveSaved == 1) {
                        saveState(1);
                     }
                  } else if (stage + 1 == 31) {
                     playerState[2] = tileSize * 23;
                  } else if (stage + 1 == 33) {
                     playerState[1] = 36;
                  } else if (stage + 1 == 3) {
                     playerState[2] = mapHeight * tileSize - (tileSize << 2);
                  } else if (stage + 1 == 21) {
                     playerState[2] = 9 * tileSize;
                  } else if (stage + 1 == 26) {
                     playerState[2] = 13 * tileSize;
                  } else if (stage + 1 == 15) {
                     playerState[2] = mapHeight * tileSize - tileSize * 7;
                  } else if (stage + 1 == 29) {
                     playerState[2] = mapHeight * tileSize - (tileSize << 3);
                  } else if (stage + 1 == 20) {
                     playerState[2] = tileSize * 9;
                     cameraY = 0;
                  } else if (stage + 1 == 27) {
                     // Starts 10 pixels below cameraLimitX.
                     cameraY = mapHeight * tileSize - 320 + 10;
                  } else if (stage + 1 == 12) {
                     playerState[2] = tileSize * 23;
                  } else if (stage + 1 == 6) {
                     playerState[2] = tileSize * 25;
                  } else if (stage + 1 == 24) {
                     playerState[2] = tileSize * 23;
                  } else if (stage + 1 == 30 || stage + 1 == 31) {
                     playerState[1] = 36;
                     playerState[2] = tileSize * 25;
                  }
                  // Level type 5 starts the player with mode 1, every other type with mode
                  // 0.
                  if (levelTypes[stage] == 5) {
                     setBlockRange(0, 1);
                  } else {
                     setBlockRange(0, 0);
                  }
                  shotSlot = 0;
                  spriteCount = 0;
                  liveParticles = 0;
                  groupEntities();
                  // messageFlags' length bounds both arrays, so messages must be at least
                  // as long.
                  for (int i = 0; i < messageFlags.length; i++) {
                     messageFlags[i] = 0;
                     messageLines[i] = null;
                  }
                  messageIndex = 0;
                  // These four levels keep cameraY from going above 0. Level 6 opens a
                  // dialogue only before story progress 2 outside its demo. Level 24 starts
                  // a cutscene with flags[51] at 1, and level 30 opens a dialogue while
                  // mood is 0.
                  if (stage + 1 == 6 || stage + 1 == 24 || stage + 1 == 30 || stage + 1 == 31) {
                     bossStage = true;
                     if (stage + 1 == 6) {
                        if (weaponsOwned < 2 && tutorialFlow.demoIndex == 0) {
                           startTalkFile(6, 0);
                        }
                     } else if (stage + 1 == 24) {
                        bossActive3 = true;
                        flags[51] = 1;
                     } else if (stage + 1 == 30 && mood == 0) {
                        startTalkFile(9, 7);
                     }
                  }
                  if (stage + 1 == 12 && weaponsOwned < 3) {
                     startTalkFile(7, 0);
                  }
                  itemPrices[0] = 0;
                  itemPrices[1] = 0;
                  platformCount = 0;
                  boostFlag = 0;
                  // From story progress 4, weapon type 1 becomes type 3, which fires in two
                  // alternating phases.
                  if (weaponsOwned == 4 && currentWeapon == 1) {
                     currentWeapon = 3;
                  }
                  lastX = playerState[1];
               } else {
                  loadLevelData();
               }
               if (chapter == 2) {
                  flags[0]++;
               }
               break;
            }
         case 3:
         case 13:
            // While fading, this whole block is skipped and control falls through to the fade
            // code after it.
            if (!animating) {
               if (chapter == 3) {
                  tutorialFlow.update();
               }
               if (flags[20] >= 1) {
                  advanceCounter(flags, 20, 8);
               }
               if (flags[21] >= 1) {
                  advanceCounter(flags, 21, 7);
               }
               // Timers 15 and 16 are idle at 0; once set above 0 they count up every frame.
               if (flags[15] > 0) {
                  flags[15]++;
               }
               if (flags[16] > 0) {
                  flags[16]++;
               }
               advanceCounter(flags, 28, 3);
               advanceCounter(flags, 40, 3);
               updateDamageTexts();
               // Runs on the first frame no dialogue is open after the level-12 load dialogue
               // ends. Setting progress to 3 makes this one-time, and it also stops that
               // dialogue from being reopened on later loads.
               if (stage + 1 == 12 && weaponsOwned < 3 && !talking) {
                  gameScreen.showMessage("\u83b7\u5f97\u7af9\u8427\uff0c\u5de8\u9619", 1);
                  itemCounts[18][1]++;
                  weaponsOwned = 3;
               }
               // Pairs with the save made while loading level 32: the notice shows once and
               // clearing the flag stops repeats.
               if (archiveSaved == 1 && stage + 1 == 32) {
                  gameScreen.showMessage("\u5df2\u5b58\u6863", 1);
                  archiveSaved = 0;
               }
               // Pickup is cancelled as soon as the player leaves action 6.
               if (playerState[3] != 6 && flags[13] > 0) {
                  flags[13] = 0;
               }
               // picking up an item takes 20 frames
               if (flags[13] > 0) {
                  flags[13]++;
                  if (flags[13] >= 20) {
                     flags[13] = 0;
                     // Item types up to 30 index the inventory directly; higher types are
                     // shifted down by 15, so type 40 goes to slot 25. Counts are capped at
                     // 99 and then passed to smsPurchase.
                     if (dropSlots[nearItemIndex][0] <= 30) {
                        itemCounts[dropSlots[nearItemIndex][0]][1]++;
                        if (itemCounts[dropSlots[nearItemIndex][0]][1] > 99) {
                           itemCounts[dropSlots[nearItemIndex][0]][1] = 99;
                        }
                        smsPurchase.selectOrderSlot(dropSlots[nearItemIndex][0], itemCounts[dropSlots[nearItemIndex][0]][1], 0);
                     } else {
                        itemCounts[dropSlots[nearItemIndex][0] - 15][1]++;
                        if (itemCounts[dropSlots[nearItemIndex][0] - 15][1] > 99) {
                           itemCounts[dropSlots[nearItemIndex][0] - 15][1] = 99;
                        }
                        smsPurchase.selectOrderSlot(dropSlots[nearItemIndex][0] - 15, itemCounts[dropSlots[nearItemIndex][0] - 15][1], 0);
                     }
                     if (chapter == 13) {
                        // Names use a different cutoff from the inventory: types below 46
                        // index itemNames directly and higher ones are shifted by 15.
                        if (dropSlots[nearItemIndex][0] < 46) {
                           messageLines[messageIndex] = new StringBuffer().append("\u83b7\u5f97").append(itemNames[dropSlots[nearItemIndex][0]])
                                 .toString();
                        } else {
                           messageLines[messageIndex] = new StringBuffer().append("\u83b7\u5f97").append(itemNames[dropSlots[nearItemIndex][0] - 15])
                                 .toString();
                        }
                        // Messages form a ring of three slots, overwriting the oldest.
                        messageIndex++;
                        if (messageIndex >= 3) {
                           messageIndex = 0;
                        }
                     }
                     // Slot is freed, so later passes see no item there.
                     dropSlots[nearItemIndex] = null;
                  }
               }
               // Rebuilt every frame, so any larger cooldown lasts only while highJump
               // stays true.
               if (!highJump) {
                  cooldown = 20;
               }
               if (invulnerable && advanceCounter(flags, 10, 17)) {
                  invulnerable = false;
               }
               updateTransition();
               // At zero hp the player switches to action 5. A nonzero inventory slot 30
               // starts reviving instead of losing. Otherwise, once the death timer runs out,
               // the tutorial records result 5 and refills hp, and story play sends smsPurchase order
               // 2 (the revive offer).
               if (hp <= 0 && !reviving) {
                  playerState[3] = 5;
                  if (itemCounts[30][1] > 0) {
                     reviving = true;
                     flags[12] = 0;
                     keyCode = 0;
                  } else if (advanceCounter(flags, 12, 18)) {
                     if (chapter == 3 && boostFlag == 1) {
                        tutorialFlow.counters[0] = 5;
                        hp = maxHp;
                     } else {
                        smsPurchase.sendOrder(2);
                        keyCode = 0;
                        actionPending = false;
                     }
                  }
               }
               advanceFrame(playerState, 0);
               // Action 15 on frame 8 launches a burst of five projectiles into consecutive
               // slots after the liveParticles live ones. With more than 10 still live, the five
               // would not fit in the 15-slot array, so that burst is skipped.
               if (playerState[3] == 15 && playerState[7] == 8 && (null == particles || liveParticles <= particles.length - 5)) {
                  int facing = playerState[4];
                  if (null == particles) {
                     liveParticles = 0;
                     particles = new int[15][];
                  }
                  for (int i = 0; i < 5; i++) {
                     if (null == particles[liveParticles + i]) {
                        particles[liveParticles + i] = new int[8];
                     }
                     // Facing right spawns at boxRight - 2 and facing left at boxLeft + 9,
                     // 20 pixels above the feet. Slot 4 runs 5 to 9 across the burst, and
                     // slots 5 and 6 keep the spawn point.
                     if (facing == 1) {
                        particles[liveParticles + i][0] = boxRight - 2;
                     } else {
                        particles[liveParticles + i][0] = boxLeft + 9;
                     }
                     particles[liveParticles + i][1] = playerState[2] - 20;
                     particles[liveParticles + i][2] = facing;
                     particles[liveParticles + i][3] = 0;
                     particles[liveParticles + i][4] = i + 5;
                     particles[liveParticles + i][5] = particles[liveParticles + i][0];
                     particles[liveParticles + i][6] = particles[liveParticles + i][1];
                  }
                  liveParticles += 5;
               }
               // Actions 18 and 23 fire on frame 3. Weapon 1 fires only when no shots exist
               // or the first shot's slot 3 is at least 100. Weapon 3 applies that gate only
               // to phase 0, always fires phase 1, and toggles the phase every such frame
               // even when phase 0 was blocked.
               if ((playerState[3] == 18 || playerState[3] == 23) && playerState[7] == 3) {
                  if (currentWeapon == 1) {
                     if (null == projectiles || projectiles[0][3] >= 100) {
                        launchProjectile(playerState[4], 0);
                     }
                  } else if (currentWeapon == 3) {
                     if (shotSlot != 0 || shotSlot == 0 && (null == projectiles || projectiles[0][3] >= 100)) {
                        launchProjectile(playerState[4], shotSlot);
                     }
                     shotSlot++;
                     if (shotSlot == 2) {
                        shotSlot = 0;
                     }
                  }
               }
               if (airborne && (playerState[7] >= 0 || playerState[3] != 2)) {
                  // For jump types 1 and 2 in state 13, actionTimer decays by one per frame
                  // without a key press, down to 2.
                  if (attackTimer == 1 || attackTimer == 2) {
                     if (!actionPending && chapter == 13 && actionTimer > 2) {
                        actionTimer--;
                     }
                     movePlayerX(actionTimer);
                  }
                  // Vertical speed is cooldown - flags[2] * 5, moved by speed * 3 / 4 +
                  // 1. At height 20 the rise is 16, 12, 8 and 4 pixels, the zero-speed frame
                  // is skipped, then the fall is 2, 6, 10, 14, 17 and 21 pixels.
                  if (cooldown - flags[2] * 5 < 0 || cooldown - flags[2] * 5 != 0) {
                     playerState[2] -= (cooldown - flags[2] * 5) * 3 / 4 + 1;
                  }
                  // Releasing the jump key while still rising skips ahead. At height 20 the
                  // counter jumps to 2, so speed drops to 10 and the rise ends early. Tutorial
                  // play, state 3, ignores this.
                  if ((!actionPending && keyCode == savedKeyCode || !lastKeyHeld && lastKeyCode == savedKeyCode) && chapter != 3
                        && cooldown - flags[2] * 5 > 0 && flags[2] <= cooldown / 5 - 2) {
                     flags[2] = cooldown / 5 - 2;
                  }
               }
               // Stops counting at flags[2] = 11, where speed is -35, so falling settles
               // at 25 pixels per frame.
               if (airborne && (playerState[7] >= 0 || playerState[3] != 2)
                     && (cooldown - flags[2] * 5 >= 0 || cooldown - flags[2] * 5 >= -30)) {
                  flags[2]++;
               }
               // World updates run in this order after the player moves, so they see this
               // frame's player position.
               updateSprites3();
               updateSprites();
               updateSprites2();
               updatePlayer();
               // On level index 23, enemy movement runs after the trigger check instead.
               // Bosses of types 14 and 15 then take their own update. Contact hurts with
               // type 13's damage when the boss frame has more than one part and the player
               // is not invincible or guarding.
               if (stage != 23 && (!bossDefeated || bossDefeated && !bossActive3)) {
                  updateEntities();
               }
               moveProjectiles();
               checkProjectileCollisions();
               updateParticles();
               removeDeadParticles();
               checkItemPickup();
               checkTriggers();
               if (stage == 23) {
                  if (!bossDefeated || bossDefeated && !bossActive3) {
                     updateEntities();
                  }
                  if (null != entities) {
                     for (int i = 0; i < entities.length; i++) {
                        if (entities[i][0] == 14 || entities[i][0] == 15) {
                           updateEntityBox(i);
                           if (attackData[entities[i][0] + 2][entities[i][5]].length != 1 && !bossActive3 && !invulnerable && !cutscene
                                 && entities[i][13] > 0 && inFinishZone()) {
                              hurtPlayer(enemyAttack[13]);
                           }
                        }
                     }
                  }
               }
               // Threshold is expBase + (playerLevel - 1) * 400: with base 100 at
               // level 3 it is 900. That amount is subtracted so the excess carries over, and
               // at most one level is gained per frame.
               if (boostFlag == 0 && playerLevel < 50 && !panelOpen && !talking
                     && experience >= expBase + (playerLevel - 1) * 400) {
                  statsBackup[0] = playerLevel;
                  statsBackup[1] = maxHp;
                  statsBackup[2] = maxMp;
                  statsBackup[3] = attackPower;
                  experience -= expBase + (playerLevel - 1) * 400;
                  playerLevel++;
                  maxHp += 20;
                  maxMp += 8;
                  hp = maxHp;
                  mp = maxMp;
                  // Attack grows 6% with truncation, so 50 becomes 53.
                  attackPower = attackPower * 106 / 100;
                  panelLines = null;
                  // Holds a title line and four before-and-after lines for level, hp, energy
                  // and attack, shown by popup 5.
                  panelLines = new String[5];
                  panelLines[0] = "\u7b49\u7ea7\u63d0\u5347";
                  panelLines[1] = new StringBuffer().append("\u7b49\u7ea7: ").append(statsBackup[0]).append(" --> ")
                        .append(playerLevel).toString();
                  panelLines[2] = new StringBuffer().append("\u751f\u547d: ").append(statsBackup[1]).append(" --> ")
                        .append(maxHp).toString();
                  panelLines[3] = new StringBuffer().append("\u5251\u6c14: ").append(statsBackup[2]).append(" --> ")
                        .append(maxMp).toString();
                  panelLines[4] = new StringBuffer().append("\u653b\u51fb: ").append(statsBackup[3]).append(" --> ")
                        .append(attackPower).toString();
                  openPanel(5);
               }
               updateTimers();
               this.questManager.snapshotStats();
               // Boss stage 1 is set when level 32 loads. Once the boss is defeated with no
               // dialogue open, the boss cutscene starts; bossDefeated makes this fire once. In
               // other stages, an active quest in state 2 with slot 6 at 0 moves to state 3
               // when its target point in slots 7 and 8 is reached.
               if (inVillage == 1) {
                  this.questManager.refreshStageStates();
                  if (allQuestsDone && !talking && !bossDefeated) {
                     bossDefeated = true;
                     bossActive3 = true;
                     renderer.setBaseY(0);
                  }
               } else {
                  QuestManager manager = this.questManager;
                  if (manager.activeStage != -1 && manager.stageTable[manager.activeStage][1] == 2
                        && manager.stageTable[manager.activeStage][6] == 0
                        && manager.meetsCondition(manager.stageTable[manager.activeStage][7], manager.stageTable[manager.activeStage][8])) {
                     manager.stageTable[manager.activeStage][1] = 3;
                  }
               }
               // The exit runs after the quest refresh: leaving the stage releases objects,
               // which refreshStageStates reads.
               updateExit();
               if (chapter == 13) {
                  updateQuestText();
                  // Focus is 8 pixels in from the edge of the sprite on the side the player
                  // faces.
                  if (playerState[4] == 1) {
                     cameraGoal = playerState[1] + 8;
                  } else {
                     cameraGoal = playerState[1] + playerWidth - 8;
                  }
                  // scroll the camera towards the side the player faces
                  if (!bossActive3) {
                     // Camera approaches cameraGoal - 60 when facing right and cameraGoal - 180
                     // when facing left, at 12 pixels per frame without overshoot. With
                     // cameraGoal 200 facing right and cameraX 100, it goes 112, 124, 136 and
                     // then stops at 140.
                     if (playerState[4] == 1) {
                        if (cameraX < cameraGoal - 60) {
                           cameraX += 12;
                           if (cameraX >= cameraGoal - 60) {
                              cameraX = cameraGoal - 60;
                           }
                        } else if (cameraX > cameraGoal - 60) {
                           cameraX -= 12;
                           if (cameraX <= cameraGoal - 60) {
                              cameraX = cameraGoal - 60;
                           }
                        }
                     } else if (cameraX > cameraGoal - 180) {
                        cameraX -= 12;
                        if (cameraX <= cameraGoal - 180) {
                           cameraX = cameraGoal - 180;
                        }
                     } else if (cameraX < cameraGoal - 180) {
                        cameraX += 12;
                        if (cameraX >= cameraGoal - 180) {
                           cameraX = cameraGoal - 180;
                        }
                     }
                     // Clamps to the 240-pixel view, from 0 to levelWidth - 240, and snaps to
                     // an edge when the focus is within 60 pixels of it. The second check
                     // catches maps narrower than 240, where the upper clamp goes negative.
                     if (cameraX < 0) {
                        cameraX = 0;
                     } else if (cameraX > levelWidth - 240) {
                        cameraX = levelWidth - 240;
                     } else if (playerState[4] == 1 && cameraGoal < 60) {
                        cameraX = 0;
                     } else if (playerState[4] == 0 && cameraGoal > levelWidth - 60) {
                        cameraX = levelWidth - 240;
                     }
                     if (cameraX < 0) {
                        cameraX = 0;
                     }
                  }
                  lastCameraX = cameraX;
                  if (!bossActive3) {
                     // Normally keeps the player's feet 160 pixels into the 320-pixel view,
                     // or 144 on level index 23. The camera snaps up when the player rises
                     // above that line. Follow mode starts when the player is below it
                     // while falling or standing, unless the camera is already at
                     // cameraLimitX.
                     if (stage == 23) {
                        cameraOffset = -16;
                     } else {
                        cameraOffset = 0;
                     }
                     cameraBias = 0;
                     if (playerState[2] < cameraY + 160 + cameraOffset && !cameraFollowing) {
                        cameraY = playerState[2] - 160 - cameraOffset;
                     } else if (playerState[2] > cameraY + 160 + cameraOffset && cameraLimitX != cameraY
                           && (airborne && cooldown - flags[2] * 5 < 0 || !airborne)) {
                        cameraPinned = false;
                        cameraFollowing = true;
                     }
                     // Follow ends once the player is rising again, has landed, or the
                     // camera reaches cameraLimitX.
                     if (airborne && cooldown - flags[2] * 5 >= 0 && cameraFollowing) {
                        cameraFollowing = false;
                     }
                     if (cameraFollowing) {
                        cameraY = playerState[2] - 160 - cameraOffset;
                        if (!airborne) {
                           cameraFollowing = false;
                        }
                        if (cameraY > cameraLimitX) {
                           cameraY = cameraLimitX;
                           cameraFollowing = false;
                        }
                     }
                     // Keeps at least 35 pixels between the top of the view and the
                     // player's feet, or 18 while frame slot 5 is between 12 and 15.
                     if (playerState[2] - 35 < cameraY && (playerState[5] < 12 || playerState[5] > 15)) {
                        cameraY = playerState[2] - 35;
                     } else if (playerState[2] - 18 < cameraY && playerState[5] >= 12 && playerState[5] <= 15) {
                        cameraY = playerState[2] - 18;
                     }
                     if ((bossStage || stage + 1 == 20) && cameraY < 0) {
                        cameraY = 0;
                     }
                  }
                  // Guarding lasts only while the player stays in action 4.
                  if (cutscene && playerState[3] != 4) {
                     cutscene = false;
                  }
                  // Prompt appears once the revive animation reaches frame 11 and the timer
                  // allows (nothing in the program sets reviveShown), and input is cleared so a
                  // pending press is not applied to it.
                  if (reviving && playerState[6] >= 11 && !reviveShown && advanceCounter(flags, 12, 8)) {
                     openPrompt("\u662f\u5426\u4f7f\u7528\u91cd\u751f\u77f3", 0, 0);
                     keyCode = 0;
                     actionPending = false;
                  }
               }
               break;
            }
            // Fade code cycles the increment through slots 0 to 3 by borderSizes[4] % 4. When
            // it ends, level index 31 is loaded with full hp by restarting state 2 at counter
            // 0; that frame runs loadLevelData and the map is parsed on the next frame.
            borderSizes[borderSizes[4] % 4]++;
            if (advanceCounter(borderSizes, 4, 16)) {
               animating = false;
               stage = 31;
               flags[0] = 0;
               hp = maxHp;
               chapter = 2;
            }
            break;
         case 4:
            updateTimers();
            break;
         case 16:
            updateTransition();
            break;
         case 17:
            {
               // the small map is loaded over several frames
               if (flags[0] == 1) {
                  if (null == mapNodes) {
                     // Same file is read twice, taking table 0 for positions and table 1
                     // for links.
                     mapNodes = new ResourceReader(getClass().getResourceAsStream("/smallMap.txt")).readTable(0);
                     mapLinks = new ResourceReader(getClass().getResourceAsStream("/smallMap.txt")).readTable(1);
                  }
                  // Marks the stages that quest progress has unlocked since the game was
                  // loaded, so the map below shows them.
                  unlockByProgress();
               } else if (flags[0] == 3) {
                  if (null == iconImages) {
                     iconImages = new Image[10];
                     loadImages(0, 10, iconImages, "/smallMap");
                  }
               } else if (flags[0] == 5) {
                  // Level index 32 is shown as index 17 on the small map.
                  if (stage == 32) {
                     stage = 17;
                  }
                  mapNode = stage + 1;
                  // Last matching row wins; with no match the previous small-map origin is
                  // kept.
                  for (int i = 0; i < mapNodes.length; i++) {
                     if (mapNode == mapNodes[i][0]) {
                        mapCursorX = mapNodes[i][1] - 5;
                        mapCursorY = mapNodes[i][2] - 8;
                     }
                  }
                  gameScreen.openMainPage("smallmaps.uid");
               } else if (flags[0] == 7 && archiveSaved == 1) {
                  saveState(1);
               }
               flags[0]++;
               if (flags[0] >= 10) {
                  chapter = 25;
                  updateQuestText();
                  if (null == questManager.bonusTable) {
                     questManager.bonusTable = new ResourceReader(getClass().getResourceAsStream("/rwMission.txt")).readMissions();
                  }
                  flags[0] = 0;
               }
               break;
            }
         case 20:
         case 22:
            loadStep(0);
            break;
         case 25:
            if (archiveSaved == 1) {
               gameScreen.showMessage("\u5df2\u5b58\u6863", 1);
               archiveSaved = 0;
            }
            // Counter 18 cycles 0, 1, 2, 3 while the small map is open.
            flags[18]++;
            if (flags[18] >= 4) {
               flags[18] = 0;
            }
            updateTimers();
            break;
         case 27:
         case 34:
         case 35:
            updateTimers();
            break;
         case 29:
            updateTimers();
            break;
         default:
            break;
      }
      // Runs for every state, including the default one, so the canvas always sees this frame's
      // timers.
      renderer.setCounters(flags);
   }

   /**
    * Mode 0 reads /t/ptalk.txt. Any other mode reads the file named after the current triggerId,
    * so trigger 3 reads /t/3talk.txt. The dialogue comes from the static readDialogue; the
    * ResourceReader built before it is discarded. Setting talking pauses trigger checks.
    */
   public final void startTalk(int mode) {
      talking = true;
      this.talkMode = mode;
      flags[42] = talkGroup;
      dialogTexts = null;
      if (mode == 0) {
         new ResourceReader(getClass().getResourceAsStream("/t/ptalk.txt"));
         dialogTexts = ResourceReader.readDialogue("/t/ptalk.txt");
         return;
      }
      new ResourceReader(getClass().getResourceAsStream(new StringBuffer().append("/t/").append(triggerId).append("talk.txt").toString()));
      dialogTexts = ResourceReader.readDialogue(new StringBuffer().append("/t/").append(triggerId).append("talk.txt").toString());
   }

   /**
    * Like startTalk with mode 1, but the file number and target are given. startTalkFile(6, 0)
    * reads /t/6talk.txt.
    */
   public final void startTalkFile(int file, int target) {
      talking = true;
      talkMode = 1;
      flags[42] = target;
      dialogTexts = null;
      new ResourceReader(getClass().getResourceAsStream(new StringBuffer().append("/t/").append(file).append("talk.txt").toString()));
      dialogTexts = ResourceReader.readDialogue(new StringBuffer().append("/t/").append(file).append("talk.txt").toString());
   }

   /**
    * Overlap uses strict edges. A trigger covers x to x + width and y - height to y, and the
    * player box spans boxLeft to boxRight and bodyTop to playerState[2]. A trigger at x 100, y 200
    * sized 24 by 36 covers 100 to 124 and 164 to 200. While inside, entering another trigger is
    * ignored, and only a trigger whose type matches triggerId can clear the state. The scan is
    * skipped entirely during dialogue.
    */
   private void checkTriggers() {
      if (null != objects) {
         for (int i = 0; i < objects.length; i++) {
            if (!talking) {
               if (boxLeft < objects[i][1] + spriteWidths[objects[i][0]] && boxRight > objects[i][1]
                     && playerState[2] > objects[i][2] - spriteHeights[objects[i][0]] && bodyTop < objects[i][2]) {
                  if (!inTrigger) {
                     triggerId = objects[i][10];
                     inTrigger = true;
                     // Type-2 triggers mark themselves occupied in slot 11 and reset slot 3
                     // on entry, and clear slot 11 on exit.
                     if (objects[i][10] == 2) {
                        objects[i][11] = 1;
                        objects[i][3] = 0;
                     }
                  }
               } else if (triggerId == objects[i][10] && inTrigger) {
                  inTrigger = false;
                  if (objects[i][10] == 2) {
                     objects[i][11] = 0;
                  }
               }
            }
         }
      }
   }

   /*
    * Keeps the shared game state and turns key and touch input into state changes for whichever
    * screen the chapter field selects. handlePointer maps a touch inside one of the current
    * rectangles to a key code and raises actionPending and needsRedraw. update consumes that key once
    * per tick in two stages: first per-chapter game logic, then conversion into an inputMask bit for
    * the GameScreen page that owns the screen. After input, update always calls updateState and then
    * refreshes the gameScreen parts for the current chapter. Values are shared with gameScreen, smsPurchase,
    * tutorialFlow and questManager through fields, and a saved game is read back from record 1 of the record
    * store named yx.
    */

   // Handles the pending key for the current screen, then refreshes the screen state.
   // Key codes: 48-57 digits, 42 '*', 35 '#', negative values are soft keys and directions.
   public final void update() {
      // Held battle movement keys keep actionPending set, so their branches run again every tick
      // until something else clears it.
      if (actionPending || needsRedraw) {
         switch (chapter) {
            case 3:
               if (talking) {
                  handleKeyRelease();
               }
               if (tutorialFlow.demoIndex == 0 && (tutorialFlow.step != 0 || tutorialFlow.counters[0] != 9) || keyCode != -5) {
                  break;
               }
               actionPending = false;
               if (tutorialFlow.demoIndex != 0) {
                  tutorialFlow.demoIndex = 0;
                  flags[0] = 0;
                  chapter = 2;
                  break;
               }
               tutorialFlow.counters[0] = 0;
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
                     renderer.scrollDown(gameScreen.helpLines);
                  } else if (keyCode == 50 || keyCode == -1) {
                     renderer.scrollUp();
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
                              openPrompt("即将删除进度？", 0, 0);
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
                           recordStore = RecordStore.openRecordStore("yx", true);
                           if (recordStore.getNumRecords() != 0) {
                              ByteArrayInputStream bios = new ByteArrayInputStream(recordStore.getRecord(1));
                              DataInputStream dios = new DataInputStream(bios);
                              // The leading int is read and discarded.
                              dios.readInt();
                              // Every field below is read in a fixed order, and the loop
                              // counts come from the current lengths of itemCounts,
                              // weaponLevels, extraBytes and questManager.stageTable, so
                              // changing any of those lengths or this order changes the
                              // record layout this reader expects.
                              for (int i = 0; i < itemCounts.length; i++) {
                                 itemCounts[i][1] = dios.readInt();
                              }
                              playerLevel = dios.readInt();
                              for (int i = 0; i < weaponLevels.length; i++) {
                                 weaponLevels[i] = dios.readInt();
                              }
                              weaponsOwned = dios.readInt();
                              money = dios.readInt();
                              experience = dios.readInt();
                              for (int i = 0; i < extraBytes.length; i++) {
                                 extraBytes[i] = dios.readByte();
                              }
                              questManager.inStageBonus = dios.readBoolean();
                              questManager.bonusValue = dios.readInt();
                              questManager.thingCount[31] = dios.readInt();
                              questManager.activeStage = dios.readInt();
                              questManager.currentStage = dios.readInt();
                              for (int i = 0; i < questManager.stageTable.length; i++) {
                                 questManager.stageTable[i][1] = dios.readShort();
                              }
                              questManager.pendingStage = dios.readInt();
                              mood = dios.readByte();
                              phase = dios.readByte();
                              hp = dios.readInt();
                              mp = dios.readInt();
                              currentWeapon = dios.readInt();
                              smsPurchase.retryCountD = dios.readInt();
                              smsPurchase.retryCountA = dios.readInt();
                              smsPurchase.retryCountB = dios.readInt();
                              smsPurchase.retryCountC = dios.readInt();
                              smsPurchase.retryCountF = dios.readInt();
                              smsPurchase.retryCountE = dios.readInt();
                              loadCount = dios.readInt();
                              loadProgress = dios.readInt();
                              loadIndex = dios.readInt();
                              // Weapon 1 restored together with weaponsOwned 4 is replaced
                              // by weapon 3.
                              if (weaponsOwned == 4 && currentWeapon == 1) {
                                 currentWeapon = 3;
                              }
                              dios.close();
                              bios.close();
                           }
                           recordStore.closeRecordStore();
                        } catch (Exception ex) {
                           ex.printStackTrace();
                           closeStore();
                        }
                        // Runs whether or not a record was found, then the level is set
                        // from playerLevel and stage 31 in chapter 2 is entered.
                        unlockByItems();
                        setLevel(playerLevel);
                        stage = 31;
                        chapter = 2;
                     } else if (flags[1] == 2) {
                        // Entries 2 to 4 open the sound, help and about pages as chapters
                        // 5, 6 and 7; entry 5 exits.
                        chapter = 5;
                        gameScreen.openMainPage("sound.uid");
                        // Chapter 5 adjusts the volume starting from the renderer's
                        // current value.
                        gameScreen.savedVolume = renderer.getVolume();
                     } else if (flags[1] == 3) {
                        chapter = 6;
                        gameScreen.openMainPage("help.uid");
                     } else if (flags[1] == 4) {
                        chapter = 7;
                        gameScreen.openMainPage("about.uid");
                     } else if (flags[1] == 5) {
                        renderer.exitGame();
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
                     // The stage-select cursor becomes the stage, and tutorialFlow.demoIndex is
                     // chosen from stage + 1. Cursor 12 gives stage 12, so 13 and demoIndex
                     // 4; stage 5 gives 1 only when demoIndex was 0, otherwise it falls to
                     // the last branch and becomes 0; stage 18 gives 5 only when phase is
                     // non-zero.
                     stage = flags[1];
                     if (stage + 1 == 6 && tutorialFlow.demoIndex == 0) {
                        tutorialFlow.demoIndex = 1;
                     } else if (stage + 1 == 1) {
                        tutorialFlow.demoIndex = 2;
                     } else if (stage + 1 == 7) {
                        tutorialFlow.demoIndex = 3;
                     } else if (stage + 1 == 13) {
                        tutorialFlow.demoIndex = 4;
                     } else if (stage + 1 == 19 && phase != 0) {
                        tutorialFlow.demoIndex = 5;
                     } else {
                        tutorialFlow.demoIndex = 0;
                     }
                  }
               }
               // Cleared for all five chapters even when no key matched, so an unhandled
               // press is dropped.
               needsRedraw = false;
               actionPending = false;
               break;
            case 13:
               if (talking) {
                  handleKeyRelease();
               }
               // Battle keys are ignored while bossActive3, animating, talking or a prompt is
               // set, or while the action state is 5.
               if (!bossActive3 && !animating && playerState[3] != 5 && !talking && !active) {
                  if (keyCode == 52 || keyCode == -3) {
                     // Turning from facing 1 to 0 shifts the position by boxLeftInset -
                     // boxRightInset, moves lastX with it, and drops state 10 back to
                     // 1. With boxRightInset 10 and boxLeftInset 30 the position grows by 20.
                     if (playerState[4] == 1) {
                        playerState[4] = 0;
                        playerState[1] += boxLeftInset - boxRightInset;
                        lastX = playerState[1];
                        if (playerState[3] == 10) {
                           playerState[3] = 1;
                        }
                     }
                     // States 6 and 9 move with step 7 and become 9; others move with step
                     // 5, but while airborne only when attackTimer is 0.
                     if (playerState[3] != 6 && playerState[3] != 9) {
                        if (!airborne) {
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
                        // Subtracts boxRightInset - boxLeftInset: with boxRightInset 10 and
                        // boxLeftInset 30 that is x - (-20), so the position also grows by
                        // 20.
                        playerState[1] -= boxRightInset - boxLeftInset;
                        lastX = playerState[1];
                        if (playerState[3] == 10) {
                           playerState[3] = 1;
                        }
                     }
                     if (playerState[3] != 6 && playerState[3] != 9) {
                        if (!airborne) {
                           movePlayerX(5);
                        } else if (attackTimer == 0) {
                           movePlayerX(5);
                        }
                     } else {
                        playerState[3] = 9;
                        movePlayerX(7);
                     }
                  } else if (keyCode == 50 || keyCode == -1) {
                     // Up queues action 0. On the ground it goes straight to queueFirstAction;
                     // airborne, it needs no queued action and eventPending set, and then
                     // uses up the event and restarts cooldown at 16. In states 6 and 9 up
                     // instead returns to state 0 when isPathClear allows it.
                     if (playerState[3] != 6 && playerState[3] != 9) {
                        if (!airborne) {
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
                     // onSwitch, then a weapon attack.
                     if (exitRequested) {
                        actionPending = false;
                        exitRequested = false;
                        // With inVillage 1 the stage is completed, and activated again
                        // unless talking; the screen change through startTalk also waits
                        // for talking to be clear.
                        if (inVillage == 1) {
                           questManager.completeStage();
                           if (!talking) {
                              questManager.activateStage();
                           }
                        }
                        if (!talking) {
                           talkGroup = triggerId;
                           if (triggerId == 5 && stage > 0) {
                              talkGroup = 6;
                           }
                           startTalk(0);
                        }
                     } else if (onSwitch) {
                        // The press is consumed even while airborne, but the boss flag and
                        // enemies[switchIndex][6] change only when not airborne.
                        actionPending = false;
                        if (!airborne) {
                           onSwitch = false;
                           enemies[switchIndex][6] = 2;
                        }
                     } else if (inVillage == 0 && (playerState[3] != 6 && playerState[3] != 9
                           || (playerState[3] == 6 || playerState[3] == 9) && isPathClear())
                           && playerState[3] != 4 && (playerState[3] < 13 || playerState[3] > 23)) {
                        // A plain attack needs inVillage 0, an action state that is not 4
                        // and not already 13 to 23, and isPathClear when in state 6 or 9.
                        // Weapons 0 to 3 start at states 13, 16, 19 and 21; flags[6] is
                        // reset for all but weapon 2.
                        if (currentWeapon == 0) {
                           playerState[3] = 13;
                           flags[6] = 0;
                        } else if (currentWeapon == 1) {
                           playerState[3] = 16;
                           flags[6] = 0;
                        } else if (currentWeapon == 2) {
                           playerState[3] = 19;
                        } else if (currentWeapon == 3) {
                           playerState[3] = 21;
                           flags[6] = 0;
                        }
                     }
                  } else if (boostFlag == 0 && (keyCode == 56 || keyCode == -2)) {
                     // Down enters state 6 when not airborne and not attacking, and clears
                     // the key; a pending nearItem becomes flags[13] = 1 even while
                     // airborne.
                     if (playerState[3] < 13 || playerState[3] > 23) {
                        if (!airborne && playerState[3] != 6) {
                           playerState[3] = 6;
                           actionPending = false;
                        }
                        if (nearItem) {
                           flags[13] = 1;
                           nearItem = false;
                        }
                     }
                  } else if (keyCode == 49) {
                     // Key 1 faces 0 and queues action 1, key 3 below faces 1 and queues
                     // action 2, with the same position shift as a turn when the facing
                     // changes. While airborne they go through queueSecondAction under the
                     // same eventPending rule as up, without the shift.
                     if (!airborne) {
                        if (playerState[3] != 6 && playerState[3] != 9
                              || (playerState[3] == 6 || playerState[3] == 9) && isPathClear()) {
                           if (playerState[4] == 1) {
                              playerState[1] += boxLeftInset - boxRightInset;
                              lastX = playerState[1];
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
                     if (!airborne) {
                        if (playerState[3] != 6 && playerState[3] != 9
                              || (playerState[3] == 6 || playerState[3] == 9) && isPathClear()) {
                           if (playerState[4] == 0) {
                              playerState[1] -= boxRightInset - boxLeftInset;
                              lastX = playerState[1];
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
                     // weaponStats[weapon][2][level - 1], so weapon 0 at level 3 costs
                     // weaponStats[0][2][2]; too little energy shows a two-line message,
                     // and nothing happens while that weapon's attack already runs.
                     actionPending = false;
                     if (inVillage == 0 && (playerState[3] != 6 && playerState[3] != 9
                           || (playerState[3] == 6 || playerState[3] == 9) && isPathClear())) {
                        if (currentWeapon == 0) {
                           if (playerState[3] != 13 && playerState[3] != 14 && playerState[3] != 15) {
                              if (mp >= weaponStats[currentWeapon][2][weaponLevels[currentWeapon] - 1]) {
                                 playerState[3] = 15;
                                 mp -= weaponStats[currentWeapon][2][weaponLevels[currentWeapon] - 1];
                              } else {
                                 gameScreen.showTwoLineMessage("剑气不足", "按#图标使用补气药");
                              }
                           }
                        } else if (currentWeapon == 1) {
                           if (playerState[3] != 16 && playerState[3] != 17 && playerState[3] != 18) {
                              if (mp >= weaponStats[currentWeapon][2][weaponLevels[currentWeapon] - 1]) {
                                 playerState[3] = 18;
                                 mp -= weaponStats[currentWeapon][2][weaponLevels[currentWeapon] - 1];
                              } else {
                                 gameScreen.showTwoLineMessage("剑气不足", "按#图标使用补气药");
                              }
                           }
                        } else if (currentWeapon == 2) {
                           if (playerState[3] != 19 && playerState[3] != 20) {
                              if (mp >= weaponStats[currentWeapon][2][weaponLevels[currentWeapon] - 1]) {
                                 playerState[3] = 20;
                                 mp -= weaponStats[currentWeapon][2][weaponLevels[currentWeapon] - 1];
                              } else {
                                 gameScreen.showTwoLineMessage("剑气不足", "按#图标使用补气药");
                              }
                           }
                        } else if (currentWeapon == 3 && playerState[3] != 21 && playerState[3] != 22
                              && playerState[3] != 23) {
                           if (mp >= weaponStats[currentWeapon][2][weaponLevels[currentWeapon] - 1]) {
                              playerState[3] = 23;
                              mp -= weaponStats[currentWeapon][2][weaponLevels[currentWeapon] - 1];
                           } else {
                              gameScreen.showTwoLineMessage("剑气不足", "按#图标使用补气药");
                           }
                        }
                     }
                  } else if (boostFlag == 0 && keyCode == 57) {
                     // Keys 9, 0, # and * need boostFlag 0: 9 calls nextWeapon, 0 opens the
                     // task page, # and * call usePotion with 1 and 0.
                     nextWeapon();
                     actionPending = false;
                  } else if (boostFlag == 0 && keyCode == 48) {
                     gameScreen.openMainPage("renwu.uid");
                     chapter = 33;
                     gameScreen.buildTaskLines();
                     // The key is zeroed so nothing that runs after this in the same pass,
                     // including the page section below for the new chapter 33, sees the 0
                     // press.
                     keyCode = 0;
                     gameScreen.confirmFlag = 1;
                     actionPending = false;
                  } else if (boostFlag == 0 && keyCode == 35) {
                     usePotion(1);
                     actionPending = false;
                  } else if (boostFlag == 0 && keyCode == 42) {
                     usePotion(0);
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
                     closePanel();
                  }
               } else if (keyCode == 52 || keyCode == -3) {
                  if (!active) {
                     moveToNode(2);
                     closePanel();
                  }
               } else if (keyCode == 54 || keyCode == -4) {
                  if (!active) {
                     moveToNode(3);
                     closePanel();
                  }
               } else if (keyCode == 56 || keyCode == -2) {
                  if (!active) {
                     moveToNode(4);
                     closePanel();
                  }
               } else if (!active) {
                  // Confirm with no prompt open asks either for the fare (mapNode - 1) *
                  // 10, so id 5 costs 40, or, for id 32, whether to return. Chapter is read
                  // again after smsPurchase.sendOrder(0), so no question starts if that call left
                  // chapter at 29.
                  if (keyCode == 53 || keyCode == -5 || keyCode == -6) {
                     keyCode = 0;
                     if (mapNode != 32) {
                        closePanel();
                        smsPurchase.sendOrder(0);
                     }
                     if (chapter != 29) {
                        if (mapNode != 32 && !active) {
                           closePanel();
                           openPrompt("路费" + (mapNode - 1) * 10 + "铜币", 0, 0);
                        } else if (mapNode == 32 && !active) {
                           closePanel();
                           openPrompt("是否回村", 0, 0);
                        }
                     }
                  } else if (keyCode == -7) {
                     // Right soft leaves the map to stage 31 in chapter 2 and drops
                     // questManager.bonusTable.
                     stage = 31;
                     flags[0] = 0;
                     chapter = 2;
                     questManager.bonusTable = null;
                  }
               }
               // Confirming the open prompt checks the fare before startChapter, and id 32 is
               // free. With mapNode 5 and money 30, 30 < 40, so prompt 3 shows and nothing
               // is paid; with money 50 startChapter runs and 10 remains. The prompt closes
               // in both cases.
               if (flags[45] >= 3 && active && (keyCode == -6 || keyCode == 53 || keyCode == -5)) {
                  keyCode = 0;
                  if (mapNode != 32 && money < (mapNode - 1) * 10) {
                     closePanel();
                     smsPurchase.sendOrder(3);
                     gameScreen.inputMask = 0;
                  } else {
                     startChapter();
                     if (mapNode != 32) {
                        money -= (mapNode - 1) * 10;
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
         GameScreen ui = this.gameScreen;
         // && binds before ||, so this section runs when a main page exists outside battle, or
         // always in chapters 26, 28 and 29; battle takes the else branch at the end. Keys
         // become inputMask bits: up 1, down 2, left 4, right 8, Fire, 5 and left soft 16,
         // right soft 64.
         if (null != ui.mainPage && this.chapter != 13 || this.chapter == 29 || this.chapter == 26
               || this.chapter == 28) {
            ui.inputMask = 0;
            if (this.keyCode == -1 || this.keyCode == 50) {
               // In chapter 29 with a prompt open, directions and Fire give no bit while the
               // soft keys still do; chapter 28 stops shaking on any direction.
               if (this.chapter != 29 || !this.active) {
                  ui.inputMask = 1;
                  if (this.chapter == 28) {
                     this.closePanel();
                  }
               }
            } else if (this.keyCode == -2 || this.keyCode == 56) {
               if (this.chapter != 29 || !this.active) {
                  ui.inputMask = 2;
                  if (this.chapter == 28) {
                     this.closePanel();
                  }
               }
            } else if (this.keyCode == -3 || this.keyCode == 52) {
               if (this.chapter != 29 || !this.active) {
                  ui.inputMask = 4;
                  if (this.chapter == 28) {
                     this.closePanel();
                  }
               }
            } else if (this.keyCode == -4 || this.keyCode == 54) {
               if (this.chapter != 29 || !this.active) {
                  ui.inputMask = 8;
                  if (this.chapter == 28) {
                     this.closePanel();
                  }
               }
            } else if (this.keyCode == -5 || this.keyCode == 53) {
               if (this.chapter != 29 || !this.active) {
                  ui.inputMask = 16;
               }
            } else if (this.keyCode == -6) {
               ui.inputMask = 16;
            } else if (this.keyCode == -7) {
               ui.inputMask = 64;
            }
            // weapon upgrade screen
            if (this.chapter == 27) {
               // 9 advances the frame and 0 shows prompt 1, both only with no prompt open;
               // right soft closes an open prompt.
               if (this.keyCode == 57 && !this.active) {
                  this.nextWeapon();
                  this.closePanel();
               } else if (this.keyCode == 48 && !this.active) {
                  this.smsPurchase.sendOrder(1);
                  this.closePanel();
               } else if (ui.inputMask == 64) {
                  if (this.active) {
                     this.deactivate();
                     ui.inputMask = 0;
                  }
               } else if (ui.inputMask == 16 && this.weaponLevels[this.currentWeapon] < 10) {
                  if (this.money < this.weaponStats[this.currentWeapon][3][this.weaponLevels[this.currentWeapon]] * 10) {
                     this.smsPurchase.sendOrder(3);
                     ui.inputMask = 0;
                  } else if (this.weaponLevels[this.currentWeapon] >= 10) {
                     ui.showMessage("已升到最高级", 1);
                  } else if (!this.active) {
                     this.openPrompt("是否升级", 0, 0);
                  } else {
                     this.deactivate();
                     this.money -= this.weaponStats[this.currentWeapon][3][this.weaponLevels[this.currentWeapon]] * 10;
                     this.weaponLevels[this.currentWeapon]++;
                  }
               }
            }
            // buying and selling items
            if (this.chapter == 34 && this.active && !this.animating) {
               // While the buy prompt is open, up and down wrap quantity within 1 and 99
               // minus the owned count: owning 97 gives 1 to 2, so up from 2 returns to 1 and
               // down from 1 goes to 2.
               if (ui.inputMask == 1) {
                  this.quantity++;
                  if (this.quantity > 99 - this.itemCounts[ui.selectedItemId][1]) {
                     this.quantity = 1;
                  }
               } else if (ui.inputMask == 2) {
                  this.quantity--;
                  if (this.quantity < 1) {
                     this.quantity = 99 - this.itemCounts[ui.selectedItemId][1];
                  }
               } else if (ui.inputMask == 64) {
                  this.deactivate();
                  ui.inputMask = 0;
               } else if (ui.inputMask == 16) {
                  // Confirm closes the prompt before checking money; the cost is quantity
                  // times ui.itemPrices[0][ui.purchaseAction]. Item 2 is credited to row 30 instead of its
                  // own row.
                  ui.inputMask = 0;
                  this.deactivate();
                  if (this.money < this.quantity * ui.itemPrices[0][ui.purchaseAction]) {
                     this.smsPurchase.sendOrder(3);
                     ui.inputMask = 0;
                  } else {
                     if (ui.selectedItemId != 2) {
                        this.itemCounts[ui.selectedItemId][1] += this.quantity;
                     } else {
                        this.itemCounts[30][1] += this.quantity;
                     }
                     this.money -= this.quantity * ui.itemPrices[0][ui.purchaseAction];
                  }
               }
            } else if (this.chapter == 35) {
               // The sell list moves only with no prompt open; Fire opens a quantity prompt
               // starting at 1 when the item has a sell price above 0 and ui.itemCount is
               // positive.
               if (!this.active) {
                  ui.moveSelection(4);
               }
               if (ui.inputMask == 16 && !this.active) {
                  if (ui.itemPrices[1][ui.selectedItemId] > 0) {
                     if (ui.itemCount > 0) {
                        this.openPrompt("数量", 100, 0);
                        this.quantity = 1;
                     }
                  } else {
                     ui.showMessage("此道具不能卖", 1);
                  }
                  ui.inputMask = 0;
               }
               if (this.active) {
                  // Inside the prompt quantity wraps within 1 and the owned count, so an
                  // item owned 4 times cycles 1 to 4.
                  if (ui.inputMask == 1) {
                     this.quantity++;
                     if (this.quantity > this.itemCounts[ui.selectedItemId][1]) {
                        this.quantity = 1;
                     }
                  } else if (ui.inputMask == 2) {
                     this.quantity--;
                     if (this.quantity < 1) {
                        this.quantity = this.itemCounts[ui.selectedItemId][1];
                     }
                  } else if (ui.inputMask == 64) {
                     this.deactivate();
                     ui.inputMask = 0;
                  } else if (ui.inputMask == 16) {
                     ui.inputMask = 0;
                     this.deactivate();
                     this.itemCounts[ui.selectedItemId][1] -= this.quantity;
                     // Multiplying before dividing keeps per-unit fractions: 3 units at
                     // price 15 give 45 / 10 = 4, not 3 * 1 = 3.
                     this.money += this.quantity * ui.itemPrices[1][ui.selectedItemId] / 10;
                     this.clampMoney();
                     // When the sold item ran out and the cursor is on the last visible
                     // entry, the cursor steps back one and scrollOffset becomes cursor -
                     // 5, not below 0, before the list is rebuilt.
                     if (this.itemCounts[ui.selectedItemId][1] <= 0
                           && this.flags[1] == ui.visibleItems.size() - 1) {
                        if (this.flags[1] > 0) {
                           this.flags[1]--;
                        }
                        ui.scrollOffset = this.flags[1] - 5;
                        if (ui.scrollOffset < 0) {
                           ui.scrollOffset = 0;
                        }
                     }
                     ui.buildItemList();
                  }
               }
            }
            // volume setting
            if (this.chapter == 5) {
               if (ui.inputMask == 4) {
                  // Left and right change the volume in steps of 20, clamped to 0 and 100:
                  // 90 plus 20 becomes 100.
                  ui.savedVolume -= 20;
                  if (ui.savedVolume < 0) {
                     ui.savedVolume = 0;
                  }
                  this.renderer.setVolume(ui.savedVolume);
               } else if (ui.inputMask == 8) {
                  ui.savedVolume += 20;
                  if (ui.savedVolume > 100) {
                     ui.savedVolume = 100;
                  }
                  this.renderer.setVolume(ui.savedVolume);
               }
            }
            if (this.chapter == 30) {
               if (this.keyCode == 42) {
                  this.usePotion(0);
               } else if (this.keyCode == 35) {
                  this.usePotion(1);
               }
            } else if (this.chapter == 31) {
               // Chapter 31 moves its list, and * or # call usePotion(0) or (1); when
               // itemCounts row 0 or 1 is then empty, a non-zero cursor steps back with
               // scrollOffset cursor - 6, not below 0, and the list is rebuilt.
               ui.moveSelection(5);
               if (this.keyCode == 42) {
                  this.usePotion(0);
                  if (this.itemCounts[0][1] <= 0) {
                     if (this.flags[1] > 0) {
                        this.flags[1]--;
                        ui.scrollOffset = this.flags[1] - 6;
                        if (ui.scrollOffset < 0) {
                           ui.scrollOffset = 0;
                        }
                     }
                     ui.buildItemList();
                  }
               } else if (this.keyCode == 35) {
                  this.usePotion(1);
                  if (this.itemCounts[1][1] <= 0) {
                     if (this.flags[1] > 0) {
                        this.flags[1]--;
                        ui.scrollOffset = this.flags[1] - 6;
                        if (ui.scrollOffset < 0) {
                           ui.scrollOffset = 0;
                        }
                     }
                     ui.buildItemList();
                  }
               }
            } else if (this.chapter == 32) {
               if (this.keyCode == 57) {
                  this.nextWeapon();
               }
            } else if (this.chapter == 33 && ui.inputMask == 16) {
               // On the task page Fire is turned into the right-soft bit 64.
               ui.inputMask = 64;
            }
            if (this.chapter == 29) {
               if (this.smsPurchase.orderType == 1 && this.smsPurchase.smsState == 0 && this.keyCode == 57) {
                  this.nextWeapon();
               }
               // Fire becomes bit 32 unless the prompt is on smsState 0 with orderType 2 or 3,
               // which keep 16. So smsState 1 gives 32 for any type, state 0 with type 4
               // gives 32, and state 0 with type 2 keeps 16.
               if (ui.inputMask == 16 && (this.smsPurchase.smsState != 0 || this.smsPurchase.smsState == 0
                     && (this.smsPurchase.orderType < 2 && this.smsPurchase.orderType > 0 || this.smsPurchase.orderType > 3
                           || this.smsPurchase.orderType == 0))) {
                  ui.inputMask = 32;
               }
            }
            // The bit reaches a page only with no prompt open, except in chapters 14 and 29.
            // Bag, shop and quiz have their own pages; any other chapter gets here only when
            // mainPage is non-null, so the last call always has a page.
            if (!this.active || this.chapter == 14 || this.chapter == 29) {
               if (this.chapter == 26) {
                  ui.bagPage.handleInput(ui.inputMask);
               } else if (this.chapter == 28) {
                  ui.storePage.handleInput(ui.inputMask);
               } else if (this.chapter == 29) {
                  if (null != ui.smsPage) {
                     ui.smsPage.handleInput(ui.inputMask);
                  }
               } else {
                  ui.mainPage.handleInput(ui.inputMask);
               }
            }
            // Pages consume the press in one pass; unlike battle movement it does not repeat.
            this.actionPending = false;
         } else if (this.chapter == 13) {
            // In battle the soft keys swap meaning with the prompt state: with a prompt open
            // left soft gives 32 and right soft 64, with none right soft gives 32 and left
            // soft 64. Fire or 5 gives 32 only with a prompt open and flags[45] at least 3.
            // statusPage gets the bit every pass, even 0.
            ui.inputMask = 0;
            if (this.active && this.flags[45] >= 3 && (this.keyCode == 53 || this.keyCode == -5)) {
               ui.inputMask = 32;
               this.actionPending = false;
            }
            if (this.keyCode == -6 && this.active) {
               ui.inputMask = 32;
               this.actionPending = false;
            } else if (this.keyCode == -7 && !this.active) {
               ui.inputMask = 32;
               this.actionPending = false;
            } else if (this.keyCode == -7 && this.active) {
               ui.inputMask = 64;
               this.actionPending = false;
            } else if (this.keyCode == -6 && !this.active) {
               ui.inputMask = 64;
               this.actionPending = false;
            }
            ui.statusPage.handleInput(ui.inputMask);
         }
         // Runs after any dispatch, so a forced redraw is served once.
         needsRedraw = false;
      }
      // a second key pressed while the first one was still held
      if (lastKeyHeld && chapter == 13) {
         // The direction held in lastKeyCode keeps moving while another touch is pending: a
         // held right faces 1 unless the new key is also right, a held left faces 0 unless the
         // new key is also left. While airborne, attackTimer 1 or 2 with no key pending moves by
         // 5 - actionTimer, so actionTimer 2 gives a step of 3.
         if (chapter == 13 && (playerState[3] < 13 || playerState[3] > 23) && !bossActive3 && !animating
               && playerState[3] != 5 && !talking) {
            if (lastKeyCode != 52 && lastKeyCode != -3 || keyCode == 52 || keyCode == -3) {
               if ((lastKeyCode == 54 || lastKeyCode == -4) && keyCode != 54 && keyCode != -4) {
                  if (playerState[4] == 0) {
                     playerState[4] = 1;
                  }
                  if (playerState[3] != 6 && playerState[3] != 9) {
                     if (!airborne) {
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
                  if (!airborne) {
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
         this.gameScreen.refreshStatusPage();
      }
      this.gameScreen.refreshTitlePage();
      this.gameScreen.refreshProgress();
      if (chapter == 26) {
         this.gameScreen.bagPage.refresh();
      }
      if (chapter == 28) {
         this.gameScreen.storePage.refresh();
      }
      if (chapter == 29) {
         this.gameScreen.refreshSmsPage();
         this.gameScreen.refreshUpgradePage();
      }
      // The main page refreshes outside the quiz only; the sound page writes savedVolume into
      // progress0, and chapter 31 fills rows 0 to 6, shows money in label36 and fills the footer
      // with 44.
      if (null != this.gameScreen.mainPage && chapter != 29) {
         this.gameScreen.refreshStageTitle();
         this.gameScreen.refreshPauseMenu();
         this.gameScreen.refreshBuySellPage();
         if (this.chapter == 5 && null != this.gameScreen.mainPage) {
            this.gameScreen.mainPage.getLabel("progress0").setText(Integer.toString(this.gameScreen.savedVolume));
         }
         this.gameScreen.refreshStatePage();
         if (this.chapter == 31) {
            this.gameScreen.fillListLabels(this.gameScreen.mainPage, 0, 6);
            this.gameScreen.mainPage.getLabel("label36").setText(Integer.toString(this.money));
            this.gameScreen.fillItemLabels(this.gameScreen.mainPage, 44);
         }
         this.gameScreen.refreshWeaponPage();
         this.gameScreen.refreshTaskDetail();
         this.gameScreen.showServiceHotline();
         this.gameScreen.refreshEquipPage();
         this.gameScreen.mainPage.refresh();
      }
   }

   // Maps a touch point to the key code of the on-screen button under it.
   public final void handlePointer(final int x, int y) {
      // Every rectangle is tested with no early exit, so when several overlap the last hit
      // decides keyCode, and the loop bound comes from mapsize, so areaRects[mapIndex] needs at
      // least as many rows. Ids map as: 0 and 6 to left soft, 7 and 8 to right soft, 1 to 55, 2
      // to 57, 3 and 9 to 48, 4 and 19 to 42, 5 to 35.
      for (int i = 0; i < areaTypes[mapIndex].length; i++) {
         if (x >= areaRects[mapIndex][i][0] && x <= areaRects[mapIndex][i][0] + areaRects[mapIndex][i][2]
               && y >= areaRects[mapIndex][i][1] && y <= areaRects[mapIndex][i][1] + areaRects[mapIndex][i][3]) {
            if (areaTypes[mapIndex][i] == 0) {
               pendingKeyCode = -6;
            } else if (areaTypes[mapIndex][i] == 1) {
               pendingKeyCode = 55;
            } else if (areaTypes[mapIndex][i] == 2) {
               pendingKeyCode = 57;
            } else if (areaTypes[mapIndex][i] == 3) {
               pendingKeyCode = 48;
            } else if (areaTypes[mapIndex][i] == 4) {
               pendingKeyCode = 42;
            } else if (areaTypes[mapIndex][i] == 5) {
               pendingKeyCode = 35;
            } else if (areaTypes[mapIndex][i] == 6) {
               pendingKeyCode = -6;
            } else if (areaTypes[mapIndex][i] == 7) {
               pendingKeyCode = -7;
            } else if (areaTypes[mapIndex][i] == 8) {
               pendingKeyCode = -7;
            } else if (areaTypes[mapIndex][i] > 9 && areaTypes[mapIndex][i] <= 18) {
               // Ids 10 to 18 become 49 + id - 10: id 10 gives 49, id 14 gives 53, id 18
               // gives 57.
               pendingKeyCode = 49 + areaTypes[mapIndex][i] - 10;
            } else if (areaTypes[mapIndex][i] == 9) {
               pendingKeyCode = 48;
            } else if (areaTypes[mapIndex][i] == 19) {
               pendingKeyCode = 42;
            }
            // In battle, a different touch arriving while a key is still pending keeps the
            // older key in lastKeyCode and starts the held-key movement in update; any other
            // chapter clears that state.
            if (chapter == 13 && !lastKeyHeld && actionPending && pendingKeyCode != keyCode) {
               lastKeyCode = keyCode;
               lastKeyHeld = true;
            }
            if (chapter != 13) {
               lastKeyCode = 0;
               lastKeyHeld = false;
            }
            // An id with no branch, such as 20, leaves pendingKeyCode at its previous value, which
            // is still delivered as a press.
            keyCode = pendingKeyCode;
            actionPending = true;
            needsRedraw = true;
         }
      }
   }

   /**
    * Closes the SMS page after a completed order 0 (the offer raised from the travel map) and
    * returns to the travel map, chapter 25, as the failed and declined branches of that order do.
    * The caller drops smsPage.
    */
   public final void closeSms() {
      this.chapter = 25;
   }

   /**
    * Called from the pause menu's 退出 after enterMode(1) only when exitFlag is 1. It runs the
    * finishing block of loadStep at once, which leaves the loading screen for the title menu.
    */
   public final void resumeGame(int phase) {
      this.loadStep(phase);
   }

   /**
    * Ends tutorial step 1. The caller has already set stage, chapter 2 and flags[0] 0, so this
    * does what startChapter does besides that: it drops the map's quest table, clears the tutorial
    * key hint (no hint belongs to the stage it enters) and drops the main page. phase takes kind: a
    * nonzero phase marks the tutorial as run, so a stage-18 load then reads stage 18's own map
    * rather than the tutorial's (stage 30).
    */
   public final void enterStage(int kind) {
      this.phase = (byte) kind;
      this.questManager.bonusTable = null;
      this.tutorialFlow.demoIndex = 0;
      this.gameScreen.mainPage = null;
   }
}
