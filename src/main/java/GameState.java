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

// Holds the game's state, loaded resources and saved progress.
public final class GameState {
   /**
    * Field initializers run before the constructor body, so this is already 12 when stepOffsets is
    * computed from it. Changing it rescales every entry of that table.
    */
   int tileSize = 12;
   public String label;
   public int stage;
   public Image backImage;
   public Image overlayImage;
   Image[] spriteImages;
   /**
    * Only the outer array of three slots is created here; each inner sheet array stays null until
    * something assigns it.
    */
   private Image[][] spriteSheets = new Image[3][];
   public Image[] frameImages;
   public Image[] iconImages;
   private Image background;
   private Image effectImage;
   private Image bagImage;
   private Image digitImage;
   public Image[] itemImages;
   public Image[] hudImages;
   private Image[] tileImages = new Image[25];
   public Image[] hudImages2;
   public Image[] markerImages;
   public Image[] enemyImages;
   public Image[] effectImages2;
   private int loadProgress;
   private int loadIndex;
   private int loadCount;
   public Image overlayImage2;
   public GameScreen2 renderer;
   private InputStream dataStream;
   public int selected;
   public int[] flags;
   private int[] borderSizes;
   private String[] menuItems;
   private Random random;
   private short[][][] clickData;
   private short[][][] npcClickData;
   private short[][][] glowData;
   private short[][] blockRows;
   private short[][][] mapTiles;
   private byte[][] animIndex;
   private byte[] dataBuffer;
   public int screenX;
   public int screenY;
   private int scrollX;
   private int scrollY;
   private int scrollLimitX;
   private int scrollLimitY;
   private short[][] layerData;
   /**
    * One byte per stage, with 1 marking it. With 32 entries, every index written by the unlock
    * methods must fall in 0..31. The constructor always sets index 31.
    */
   private byte[] clearedStages;
   int layerCount;
   /**
    * Each pair is {index into clearedStages, threshold}. unlockByProgress marks that index once
    * actorState.pendingStage reaches the threshold.
    */
   private byte[][] unlockTable;
   private short[][] unlockMarks;
   private int levelChecked;
   private int levelReward;
   public int keyCode;
   public int lastKeyCode;
   private int savedKeyCode;
   public int pendingKeyCode;
   public boolean levelComplete;
   public boolean actionPending;
   public boolean enemyFacingLeft;
   public boolean needsRedraw;
   int boostFlag;
   public int[] playerState;
   int cameraTargetX;
   int cameraTargetY;
   public int maxHp;
   public int maxHealth;
   public int attackPower;
   private int[] statsBackup;
   String[] weaponNames;
   public int attack;
   public int weaponIndex2;
   public int[] weaponLevels;
   public int chapter2;
   int money;
   int energy;
   int animTimer;
   private int actionTimer;
   private int[] decayRates;
   private int damageDealt;
   short[][][] comboFrames;
   private int damageScale;
   private int attackTimer;
   private int cameraOffsetX;
   private int lastY;
   private int lastTop;
   private int boxLeft;
   private int boxRight;
   private int altLeft;
   private int altTop;
   private int attackTop;
   private int attackBottom;
   private int flipOffsetX;
   private int flipOffsetY;
   private int dirA;
   private int dirB;
   private int savedDirection;
   private int cooldown;
   private short[] spriteWidths;
   private short[] spriteHeights;
   private short[][][] attackData;
   private short[][][] blockMapAlt;
   private int effectLeft;
   private int effectTop;
   private int effectRight;
   private int effectBottom;
   private int goalLeft;
   private int goalRight;
   private int goalBottom;
   private int goalTop;
   private int zoneTop;
   private int zoneBottom;
   private int zoneLeft;
   private int zoneRight;
   private int viewTop;
   private int viewBottom;
   private int viewRight;
   private int viewLeft;
   private int hitboxWidth;
   private int playerWidth;
   private int bottomPadding;
   private int hitboxRight;
   private int hitboxLeft;
   private int hitboxTop;
   private short[][] damageNumbers;
   private int[] stepOffsets;
   private int triggerX;
   private int triggerY;
   private int[] itemPrices;
   private int[] triggerXs;
   private int[] triggerYs;
   private byte[] enemyRadii;
   private byte[] entityHeights;
   private int[] itemTypes;
   private int[] damageAmounts;
   private int[] itemLevels;
   private int[] expTable;
   int[][] entities;
   private int enemyWidth;
   private int entityHeight;
   private int tempA;
   private int yOffset;
   private int attackReach;
   private int attackBonus;
   public int[][] objects;
   public int cameraX;
   public int cameraY;
   private int lastCameraX;
   private int cameraLimitX;
   private int scrollLock;
   public int levelWidth;
   private int mapHeight;
   private int mapWidth;
   private int cameraOffset;
   private int cameraGoal;
   private int cameraBias;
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
   public String[] messageLines;
   private byte[] messageFlags;
   int stepCounter;
   public int enemyIndex;
   String[] itemNames;
   private int[] levelTypes;
   private int[] textColors;
   private int[][] stageFrames;
   private int[] frameCounts;
   short[] spriteTypeTable;
   private int scrollMinX;
   private int scrollMinY;
   private int[] frameOffsets;
   short[][] enemies;
   private int platformCount;
   private int tmpY;
   private short[] entityState;
   private int[] frameWidths;
   private int[] frameHeights;
   private short[][][] tileFlags;
   private short[][][] mapInfo;
   private int bossIndex;
   private int blockTileMin;
   private int blockTileMax;
   public int[] rotations;
   private int[] speeds;
   private int[][] monsters;
   private int spriteCount;
   public int coinCount;
   int[][] projectiles;
   private int[][] coins;
   private int coinCount2;
   private int smokeIndex;
   private short[] particleSpeedX;
   private short[] particleSpeedY;
   private byte[] hazardOffsetX;
   private byte[] hazardOffsetY;
   private int collisionRow;
   public boolean paused;
   public boolean paused2;
   public boolean bossActive3;
   public boolean animating;
   public boolean bossDefeated;
   public boolean dead;
   private boolean standingOn;
   private boolean falling;
   private boolean cameraPinned;
   private boolean cameraFollowing;
   private boolean cutscene;
   public boolean pauseRequested;
   private boolean wasOnGround;
   private boolean jumping;
   private boolean attackPending;
   private boolean facingRight;
   public boolean actionQueued;
   public boolean eventPending;
   public boolean nearEnemy;
   private boolean helpShown;
   private boolean hudDirty;
   private boolean exitRequested;
   private boolean inGame;
   public boolean active;
   public boolean actionLocked2;
   public boolean useRebirthPrompt;
   private boolean actionLocked;
   public boolean animating2;
   private int weaponIndex;
   private short[][][][] frameData;
   private short[][][][] npcList;
   private short[][] weaponOffsets;
   private short[][][] actionScript;
   private byte[][][] animEvents;
   private byte[][][] movementPatterns;
   private byte[][][] attackOffsets;
   private int mapIndex;
   private int[][] areaTypes;
   private int[][][] areaRects;
   public int chapter;
   public String[][] dialogTexts;
   private int bossMaxHp;
   public int mapEntered;
   public int nextScreen;
   public int returnScreen;
   public QuestManager actorState;
   public int menuMode;
   /**
    * Start index in clearedStages for each of the five groups, six apart. It is read together with
    * extraBytes in unlockByItems.
    */
   private byte[] groupOffsets;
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
   public GameScreen messageBox;
   public TutorialFlow menu;
   private int nextAction;
   private int critFlag;
   SmsPurchase hud;
   private int brightness;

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
      this.enemyFacingLeft = false;
      this.needsRedraw = false;
      this.cameraTargetX = 100;
      this.cameraTargetY = 80;
      this.maxHp = 100;
      this.maxHealth = 80;
      this.attackPower = 20;
      this.statsBackup = new int[4];
      this.attack = 1;
      this.weaponIndex2 = 0;
      this.weaponLevels = new int[]{1, 1, 1, 1};
      this.chapter2 = 1;
      this.animTimer = 500;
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
      this.itemTypes = new int[]{630, 2200, 816, 4500, 1, 1, 405, 450, 750, 1596, 1, 45000, 15000, 75000, 75000, 75000, 150000, 5000, 592};
      this.damageAmounts = new int[]{42, 90, 36, 96, 10, 30, 17, 11, 42, 62, 76, 68, 48, 88, 88, 88, 108, 28, 82};
      this.itemLevels = new int[]{4, 10, 3, 9, 0, 4, 2, 1, 5, 6, 7, 7, 5, 9, 9, 9, 11, 3, 8};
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
      this.tmpY = 0;
      this.entityState = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, -1, -1, -1, -1, -1, -1, 1, 0, -1, -1, 1, 1};
      this.mapInfo = new short[3][][];
      this.rotations = new int[]{0, 2, 1, 5, 3, 6};
      this.speeds = new int[]{0, 6, 3, 5};
      this.spriteCount = 0;
      this.coinCount = 1;
      this.coinCount2 = 0;
      this.particleSpeedX = new short[]{1000, 940, 766, 500, 174};
      this.particleSpeedY = new short[]{0, 342, 643, 866, 985};
      this.hazardOffsetX = new byte[]{17, 15, 11, 10, 8};
      this.hazardOffsetY = new byte[]{9, 9, 12, 14, 17};
      this.paused = false;
      this.paused2 = false;
      this.bossActive3 = false;
      this.animating = false;
      this.bossDefeated = false;
      this.dead = false;
      this.standingOn = false;
      this.falling = false;
      this.cameraPinned = false;
      this.cameraFollowing = false;
      this.cutscene = false;
      this.pauseRequested = false;
      this.wasOnGround = false;
      this.jumping = false;
      this.attackPending = true;
      this.facingRight = false;
      this.actionQueued = false;
      this.eventPending = false;
      this.nearEnemy = false;
      this.helpShown = false;
      this.hudDirty = false;
      this.exitRequested = false;
      this.inGame = false;
      this.active = false;
      this.actionLocked2 = false;
      this.useRebirthPrompt = false;
      this.actionLocked = false;
      this.animating2 = false;
      this.weaponOffsets = new short[][]{{10, -31}, {12, -32}, {12, -33}, {11, -32}, {20, -27}, {14, -32}, {23, -26}, {10, -34}, {10, -30}, {10, -19}};
      this.animEvents = new byte[][][]{{new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], {19}, new byte[0], {19}, new byte[0], {19}, new byte[0], {19}, {31}, {31}, {4}, new byte[0], new byte[0]}, {new byte[0], {15}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], {19}, new byte[0], {19}, new byte[0], new byte[0], new byte[0], new byte[0], {5}}, {new byte[0], {15}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], {19}, new byte[0], {19}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], {5}}};
      this.movementPatterns = new byte[][][]{{new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {new byte[0], {6, 9, 9}}, {new byte[0], new byte[0]}, {new byte[0], {6, 9, 9}}, {new byte[0], {0, 3, 27}}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {{2, -2, 2, -2}, {0, 27}}, {new byte[0], {0, 8, 12}}, {new byte[0], {0, 20, 6}}, {new byte[0], {0, 30, 12}}, {new byte[0], new byte[0]}, {new byte[0], {6, 12, 12}}, {new byte[0], {6, 15, 18}}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]}};
      this.attackOffsets = new byte[][][]{{new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {new byte[0], {0, -6}}, {new byte[0], new byte[0]}, {new byte[0], {0, -6}}, {new byte[0], {0, -3}}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {new byte[0], {0, -3}}, {new byte[0], new byte[0]}, {new byte[0], {0, -9, 0, -2, 0}}, {new byte[0], {0, -10}}, {new byte[0], new byte[0]}, {new byte[0], {-3, -6, -6, -6, -6, 0}}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]}};
      this.mapIndex = 0;
      this.areaTypes = new int[][]{{0, 1, 2, 3, 4, 5, 8}, {2, 7}, {6, 7}, {9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 6, 7}};
      this.areaRects = new int[][][]{{{0, 296, 40, 24}, {52, 296, 20, 24}, {80, 296, 20, 24}, {110, 296, 20, 24}, {136, 296, 20, 24}, {166, 296, 20, 24}, {200, 296, 35, 24}}, {{0, 296, 40, 24}, {200, 296, 35, 24}}, {{0, 296, 40, 24}, {200, 296, 35, 24}}, {{20, 175, 40, 27}, {61, 175, 40, 27}, {101, 175, 40, 27}, {141, 175, 40, 27}, {20, 215, 40, 27}, {61, 215, 40, 27}, {101, 215, 40, 27}, {141, 215, 40, 27}, {20, 255, 40, 27}, {61, 255, 40, 27}, {101, 255, 40, 27}, {0, 296, 40, 24}, {200, 296, 35, 24}}};
      this.chapter = 1;
      this.mapEntered = 0;
      this.groupOffsets = new byte[]{0, 6, 12, 18, 24};
      this.extraBytes = new byte[]{0, 0, 0, 0, 0};
      this.loadMode = 0;
      this.archiveSaved = 0;
      this.mood = 0;
      this.phase = 0;
      this.brightness = 0;
      this.renderer = renderer;
      this.backImage = loadImage("/sp");
      this.overlayImage = loadImage("/logo1");
      this.overlayImage2 = loadImage("/jian");
      this.random = new Random();
      // QuestManager receives this instance before the record store is read. resetGame and
      // unlockByProgress later read and write its pendingStage, stageTable and related fields.
      this.actorState = new QuestManager(this);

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
            DataInputStream dataIn;
            if ((dataIn = new DataInputStream(byteStream)).readInt() == 1) {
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

      // These helpers receive this instance and are created after actorState and all the tables.
      // saveSmsState reads hud.sentFlags and hud.orderLimit, so it cannot run before this line.
      this.messageBox = new GameScreen(this);
      this.menu = new TutorialFlow(this);
      this.hud = new SmsPurchase(this);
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
    * Derives three base stats from level. maxHp and maxHealth grow linearly: level 3 gives 100 +
    * 40 = 140 and 80 + 16 = 96. attackPower starts at 20 and grows 6% per level, truncated to an
    * integer at each step: level 2 gives 2120 / 100 = 21, and level 3 gives 2226 / 100 = 22. For
    * level 0 or below the loop never runs, so attackPower keeps its previous value while maxHp
    * falls under 100 (level 0 gives 80).
    */
   public final void setLevel(int level) {
      this.maxHp = 100 + 20 * (level - 1);
      this.maxHealth = 80 + 8 * (level - 1);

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
         if (this.actorState.pendingStage >= this.unlockTable[i][1]) {
            this.clearedStages[this.unlockTable[i][0]] = 1;
         }
      }

   }

   /**
    * Returns progress to a new-game state: item counts, weapon levels, money, energy, extraBytes
    * and the quest fields in actorState. In stageTable only row 0 keeps 1 in column 1, and all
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

      this.attack = 1;

      for(i = 0; i < this.weaponLevels.length; ++i) {
         this.weaponLevels[i] = 1;
      }

      this.chapter2 = 1;
      this.money = this.energy = 0;

      for(i = 0; i < this.extraBytes.length; ++i) {
         this.extraBytes[i] = 0;
      }

      this.actorState.inStageBonus = false;
      this.actorState.bonusValue = 0;
      this.actorState.statSnapshot[31] = 0;
      this.actorState.activeStage = -1;
      this.actorState.currentStage = 0;

      for(i = 0; i < this.actorState.stageTable.length; ++i) {
         if (i == 0) {
            this.actorState.stageTable[i][1] = 1;
         } else {
            this.actorState.stageTable[i][1] = 0;
         }
      }

      this.actorState.pendingStage = -1;
      this.mood = 0;
      this.phase = 0;
      this.cameraTargetX = 100;
      this.cameraTargetY = 80;
      this.weaponIndex2 = 0;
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
         for(int i = 0; i < this.hud.sentFlags.length; ++i) {
            dataOut.writeByte(this.hud.sentFlags[i]);
         }

         dataOut.writeInt(this.hud.orderLimit);
         this.recordStore = RecordStore.openRecordStore("yxSms", true);
         // Record 1 is overwritten when the store already has records. Otherwise addRecord creates
         // it, and in a fresh store the first record gets id 1, so later calls find it at the same
         // id.
         if (this.recordStore.getNumRecords() != 0) {
            this.recordStore.setRecord(1, byteStream.toByteArray(), 0, byteStream.toByteArray().length);
         } else {
            this.recordStore.addRecord(byteStream.toByteArray(), 0, byteStream.toByteArray().length);
         }

         // The store is closed only after a successful write. If any earlier step throws, the
         // catch prints the trace and the remaining steps are skipped.
         this.recordStore.closeRecordStore();
         dataOut.close();
         byteStream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

}
