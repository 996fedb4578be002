/*
 * Holds the game's shared state and constant tables (images, map and enemy data, player stats,
 * menu and dialog flags) and builds all of it in its constructor. The constructor fills the lookup
 * tables first. It then loads images, creates the Player, reads a stored flag from a record store,
 * and creates the MenuScreen, TutorialController and GameStats helpers, each given a reference
 * back to this object. Last, it reads action data, calls loadGame and loadSms, and starts the
 * painter's default music. setLevel derives max HP, MP and attack from a level, randomBelow draws
 * bounded random ints, and unlockSkills maps the player's level onto skillUnlocked.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One instance is built per Painter, and every helper created in the constructor receives this
 * object, so each helper sees only the fields already assigned when it is constructed.
 */
public final class GameCore {
    /**
     * Pixel size of a map tile. The constructor multiplies it into arcOffsets and waveOffsets,
     * which works because field initializers run before the constructor body, so the value is
     * already 16 there.
     */
    int tileSize = 16;
    public String messageText;
    public int selectedIndex;
    public Image spriteImage;
    public Image logoImage;
    private Image[] iconImages;
    public Image backgroundImage;
    /**
     * Three rows whose inner arrays start as null and must be assigned before any frame is read
     * from them.
     */
    private Image[][] animationFrames = new Image[3][];
    Image[] effectImages;
    Image[] enemyImages;
    Image[] npcImages;
    private Image dialogImage;
    private Image frameImage;
    private Image arrowImage;
    Image shadowImage;
    public Image[] numberImages;
    private Image[] tileImages;
    private Image[] itemImages;
    private Image[] skillImages;
    /**
     * Length 25 matches spriteWidths and spriteHeights, which the constructor fills as size tables
     * parallel to this array by index.
     */
    private Image[] partImages = new Image[25];
    private Image titleImage;
    private Image cursorImage;
    public Image[] interfaceImages;
    public Image[] buttonImages;
    public Image[] fontImages;
    public Image[] weaponImages;
    private short[][] mapLayers;
    private short[][] collisionLayer;
    public Painter painter;
    private InputStream inputStream;
    private byte[][] blinkTable = {{-27, -45, -62, -63, -63}, {0, 1, 0, 1, 0, 1, 2, 3, 4}};
    private short[][] eventTable;
    public int eventCount;
    /**
     * Seventy int slots, all zero when the object is created.
     */
    public int[] gameFlags = new int[70];
    private int[] slotValues = new int[5];
    private String[] dialogLines;
    private Random random;
    private short[][][] enemyData;
    /**
     * Two frame-index sequences of 20 and 8 steps; a frame number is repeated to hold that frame
     * for several ticks.
     */
    public short[][] walkFrames = {{0, 0, 1, 1, 0, 0, 2, 2, 0, 0, 1, 1, 0, 0, 2, 2, 3, 4, 4, 4}, {5, 5, 6, 6, 5, 5, 4, 4}};
    private short[][][] npcData;
    private short[][][] itemData;
    private short[][][] triggerData;
    private short[][] doorData;
    private short[][][] projectileData;
    private short[][][] effectData;
    private short[][][][] frameData;
    /**
     * Seven groups of frame numbers; the first six cover 0 to 21 once each, and the last reuses 15
     * and 17.
     */
    private byte[][] frameGroups = {{18, 19, 20, 21}, {14, 15, 16, 17}, {11, 12, 13}, {0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10},
            {15, 17}};
    private byte[] stageOffsets = {16, 8, 19, 38, 88, 28};
    private int mapColumns;
    private int mapRows;
    public int messageType;
    public int messageLine;
    private int scrollOffset;
    private int[][] spawnPoints;
    private int cameraX;
    private int cameraY;
    private int targetX;
    private int targetY;
    private short[][] pathData;
    /**
     * One flag per skill index, 0 locked and 1 unlocked. The constructor sets index 31, and
     * unlockSkills sets the indices named in skillUnlockLevels, all of which lie below 32.
     */
    private byte[] skillUnlocked = new byte[32];
    int skillIndex;
    // pairs of {skill index, player level needed to unlock it}
    private byte[][] skillUnlockLevels = {{0, 3}, {5, 15}, {6, 18}, {11, 35}, {12, 37}, {17, 53}, {18, 56}, {23, 74}, {24, 77},
            {29, 99}};
    private short[][] shopData;
    private int shopCursor;
    private int shopScroll;
    public int menuIndex = 0;
    public int menuPage = 0;
    private int menuTimer = 0;
    public boolean fadeOut = false;
    public boolean attacking = false;
    public boolean defending = false;
    public boolean repaintRequested = false;
    int frameCount;
    public int[] playerState;
    /**
     * Starting value equals the default maxHp of 100, which is also what setLevel(1) produces.
     */
    int health = 100;
    /**
     * Starting value equals the default maxMp of 80, matching setLevel(1).
     */
    int altGauge = 80;
    public int maxHp = 100;
    public int maxMp = 80;
    /**
     * Level-1 attack value; setLevel recomputes it for any level.
     */
    public int attackPower = 20;
    private int[] directionKeys = new int[4];
    String[] menuItems;
    public int stage = 1;
    public int scene = 0;
    public int[] counters = {1, 1, 1, 1};
    private int speed = 1;
    public int coins;
    int bonusScore;
    int timeLimit = 500;
    private int elapsedTime;
    /**
     * Four lengths, one per animation row.
     */
    private int[] animationLengths = {21, 14, 4, 10};
    private int animationIndex;
    short[][][] layerData;
    private int playerX;
    private int playerY;
    private int playerDir;
    private int playerAction;
    private int actionFrame;
    private int moveTimer;
    private int jumpHeight;
    private int jumpSpeed;
    private int hurtTimer;
    private int invincibleTimer;
    private int comboCount;
    private int comboTimer;
    private int attackFrame;
    private int attackType;
    private int chargeTimer;
    private int skillCooldown;
    private int maxSpawn = 20;
    private short[] spriteWidths;
    private short[] spriteHeights;
    private short[][] enemyStates;
    private short[][][] enemyFrames;
    private short[][][] npcFrames;
    private int enemyCount;
    private int npcCount;
    private int itemCount;
    private int triggerCount;
    private int doorCount;
    private int projectileCount;
    private int effectCount;
    private int bossX;
    private int bossY;
    private int bossHp;
    private int bossMaxHp;
    private int bossState;
    private int bossTimer;
    private int bossFrame;
    private int bossDir;
    private int bossAttack;
    private int shakeTimer;
    private int shakeX;
    private int shakeY;
    private int flashTimer;
    private int flashColor;
    private int pauseTimer;
    private short[][] bossData;
    private int[] arcOffsets;
    private int arcIndex;
    private int arcTimer;
    private int[] hitPosition;
    private int[] damagePosition;
    private int[] dropPosition;
    private byte[] enemyWidths;
    private byte[] enemyOffsets;
    private int[] enemyHp;
    private int[] enemyAttack;
    private int[] enemyDefense;
    private int[] enemyExperience;
    int[][] enemyList;
    private int[][] enemyPositions;
    private int[][] waveOffsets;
    private int waveIndex;
    private int waveTimer;
    private int spawnTimer;
    private int spawnCount;
    private int killCount;
    private int comboKills;
    private int bestCombo;
    public int[][] itemSlots;
    private int inventoryCursor;
    private int inventoryScroll;
    private int inventoryPage;
    private int equipCursor;
    private int equipSlot;
    int selectedItem;
    private int tradeCursor;
    private int tradeCount;
    private int tradePrice;
    private int tradeTimer;
    private int tradeState;
    private int[][] mapLinks;
    private byte[][][] craftRecipes;
    public int[][] inventory;
    int inventoryCount;
    int inventoryColumns;
    int[] selectedItems;
    String[] infoLines;
    private byte[] infoFlags;
    int questIndex;
    private int questState;
    String[] itemNames;
    public int[] itemLevels;
    private int[] textColors;
    int[][] itemEffects;
    private int[] iconWidths;
    private int[] iconHeights;
    short[] questRewards;
    private int questProgress;
    private int questTarget;
    private int[] questItems;
    private byte[] difficultyLevels;
    short[][] questData;
    private int dialogIndex;
    private int dialogPage;
    private short[] dialogSpeakers;
    private short[] dialogTexts;
    private short[] dialogOptions;
    private int[] optionX;
    private int[] optionY;
    private short[][][] cutsceneData;
    private short[][][] cutsceneActors;
    private short[][][] cutsceneMoves;
    private int cutsceneIndex;
    private int cutsceneStep;
    private int cutsceneTimer;
    private int cutsceneState;
    private short[][] cutsceneCamera;
    private short[][][] cutsceneScripts;
    private int[] menuOrder;
    private int[] tabOrder;
    private int[][] particleData;
    private int particleCount;
    public int soundLevel;
    int[][] particleSpeeds;
    private int[][] particleColors;
    private int rotationIndex;
    private int rotationTimer;
    // cosine and sine of 0, 20, 40, 60 and 80 degrees, scaled by 1000
    private short[] cosTable;
    private short[] sinTable;
    private byte[] arcWidths;
    private byte[] arcHeights;
    private int arcStep;
    private short[][] trailData;
    private short[][][] trailFrames;
    private short[][] trailGroups;
    public boolean paused;
    public boolean gameOver;
    public boolean stageClear;
    public boolean mapShown;
    public boolean menuShown;
    public boolean dialogShown;
    private boolean loading;
    private boolean loaded;
    private boolean shaking;
    private boolean flashing;
    private boolean bossActive;
    public boolean cutsceneActive;
    public boolean shopOpen;
    private boolean tradeOpen;
    private boolean soundOn;
    private boolean musicPlaying;
    private boolean keyLocked;
    public boolean inventoryOpen;
    public boolean questOpen;
    private boolean skillMenuOpen;
    private boolean equipMenuOpen;
    private boolean helpShown;
    private boolean confirmShown;
    private boolean saving;
    public boolean tutorialActive;
    public boolean autoAttack;
    public boolean running;
    private boolean chargeReady;
    public boolean bossDefeated;
    private int effectTimer;
    private short[][][][] bossFrames;
    private short[][][][] bossActions;
    private short[][] weaponOffsets;
    private short[][][] actionData;
    private byte[][][] actionSounds;
    private byte[][][] actionHitBoxes;
    private byte[][][] actionShifts;
    private int actionId;
    private int actionStep;
    private int actionDelay;
    public int chapter;
    public String[][] chapterTexts;
    private int chapterPage;
    public int saveSlot;
    public int gold;
    public int experience;
    public Player player;
    public int screenWidth;
    public int screenHeight;
    private byte[] slotOffsets;
    /**
     * Assigned by the constructor from the store named "yx" and kept in this field after its first
     * record is read.
     */
    private RecordStore SmsRB;
    private byte[] slotStates;
    private int smsState;
    int purchaseCount;
    private int purchaseIndex;
    private int purchaseTimer;
    private byte purchaseState;
    byte purchaseResult;
    public MenuScreen dialogBox;
    public TutorialController gameProgress;
    private int loadStep;
    private int loadProgress;
    GameStats dialogBox2;
    private int messageTimer;
    private String[] helpLines;
    private int helpPage;
    private int helpScroll;

    public GameCore(Painter painter) {
        byte[] stepOffsets = {-2, -4, 2, 4};
        // Twenty-five widths, and below 25 heights, indexed in step with partImages.
        spriteWidths = new short[]{23, 23, 27, 30, 28, 39, 29, 15, 39, 36, 38, 40, 22, 38, 22, 73, 21, 21, 54, 32, 32, 20, 59,
                34, 24};
        spriteHeights = new short[]{48, 48, 46, 46, 46, 48, 25, 26, 27, 31, 36, 57, 20, 48, 49, 93, 34, 34, 94, 47, 49, 27, 64,
                52, 64};
        // Derived from tileSize. With 16 this gives 0, 56, 112, 168, 224, 192, 136, 80 and 40: the
        // offset rises to 14 tiles and falls back.
        arcOffsets = new int[]{0, 3 * tileSize + tileSize / 2, 7 * tileSize, 10 * tileSize + tileSize / 2, 14 * tileSize,
                12 * tileSize, 8 * tileSize + tileSize / 2, 5 * tileSize, 2 * tileSize + tileSize / 2};
        hitPosition = new int[]{0, 0};
        damagePosition = new int[]{0, 0};
        dropPosition = new int[]{0, 0};
        // enemyWidths and enemyOffsets have 13 entries. enemyHp, enemyAttack, enemyDefense and
        // enemyExperience are four parallel tables of 19 entries each, read with the same type
        // number.
        enemyWidths = new byte[]{25, 25, 25, 40, 0, 0, 32, 0, 20, 32, 48, 32, 48};
        enemyOffsets = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 48, 48, 0, 0, 0};
        enemyHp = new int[]{630, 2200, 816, 4500, 1, 1, 405, 450, 750, 1596, 1, 45000, 15000, 75000, 75000, 75000, 150000,
                5000, 592};
        enemyAttack = new int[]{42, 90, 36, 96, 10, 30, 17, 11, 42, 62, 76, 68, 48, 88, 88, 88, 108, 28, 82};
        enemyDefense = new int[]{4, 10, 3, 9, 0, 4, 2, 1, 5, 6, 7, 7, 5, 9, 9, 9, 11, 3, 8};
        enemyExperience = new int[]{100, 120, 110, 230, 60, 160, 80, 70, 140, 150, 180, 1900, 1200, 2600, 2600, 2600, 3600, 600,
                190};
        // Two rows of eight x positions, two tiles apart, running 0 to 224 at tile size 16; the
        // second row is the first reversed.
        waveOffsets = new int[][]{{0, 2 * tileSize, 4 * tileSize, 6 * tileSize, 8 * tileSize, 10 * tileSize, 12 * tileSize, 14 * tileSize},
                {14 * tileSize, 12 * tileSize, 10 * tileSize, 8 * tileSize, 6 * tileSize, 4 * tileSize, 2 * tileSize, 0}};
        // Five groups, each holding three or four byte pairs.
        craftRecipes = new byte[][][]{{{4, 2}, {7, 4}, {6, 3}, {17, 17}}, {{4, 5}, {0, 6}, {2, 7}, {12, 18}},
                {{5, 8}, {9, 9}, {8, 10}, {11, 19}}, {{5, 11}, {10, 12}, {13, 20}},
                {{1, 14}, {2, 15}, {3, 16}, {16, 21}}};
        // One row per entry of itemNames, 35 in all. Column 0 gets the row's own index in the loop
        // below, and column 1 starts at 0.
        inventory = new int[35][2];
        inventoryColumns = 6;
        selectedItems = new int[2];
        infoLines = new String[3];
        infoFlags = new byte[]{0, 0, 0};
        // Thirty-five names, indexed like the inventory rows.
        itemNames = new String[]{"\u8865\u8840\u836f", "\u8865\u6c14\u836f", "\u4e4c\u9e26\u7fbd", "\u72fc\u7259",
                "\u523a\u732c\u8089", "\u4e4c\u9e26\u5599", "\u94dc\u62a4\u8155", "\u94c1\u5f13\u5f26",
                "\u9ed1\u7ffc\u819c", "\u91d1\u6761", "\u98de\u71d5\u4ee4\u724c", "\u51dd\u8840\u73e0",
                "\u67f3\u6728\u6761", "\u9c81\u73ed\u673a\u677c", "\u62a4\u5fc3\u955c", "\u7384\u6e05\u4e39",
                "\u864e\u7eb9\u8170\u5e26", "\u805a\u4e49\u5e16", "\u96d5\u9f99\u7af9\u8427", "\u71d5\u5b50\u56fe",
                "\u795e\u673a\u4e2d\u67a2", "\u5343\u5e74\u6df7\u6c8c", "\u4e03\u65e5\u8349", "\u9c9c\u7af9\u7b0b",
                "\u98de\u71d5\u9556", "\u7af9\u7b80\u6b8b\u5377", "\u9752\u94dc\u9152\u6a3d", "\u5730\u56fe",
                "\u9f99\u7389\u9879\u94fe", "\u84dd\u6676\u77f3", "\u91cd\u751f\u7b26", "\u7ea2\u6676\u77f3",
                "\u7d2b\u6676\u77f3", "\u9ec4\u6676\u77f3", "\u7eff\u6676\u77f3"};
        itemLevels = new int[]{1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 6,
                3, 1, 2, 3, 4, 5};
        textColors = new int[]{12180445, 12180445, 12180445, 0, 0, 12180445};
        // One int array per index, and some of these arrays are empty.
        itemEffects = new int[][]{{4, 6, 7, 22}, {4, 6, 7, 22}, {4, 6, 7, 22}, {4, 6, 7, 22}, {4, 6, 7, 22}, {9},
                {0, 2, 4, 22}, {0, 2, 4, 22}, {0, 2, 4, 22}, {0, 2, 4, 22}, {0, 2, 4, 22}, {12}, {5, 8, 9, 22},
                {5, 8, 9, 22}, {5, 8, 9, 22}, {5, 8, 9, 22}, {5, 8, 9, 22}, {11}, {5, 10, 22}, {5, 10, 22}, {5, 10, 22},
                {5, 10, 22}, {5, 10, 22}, {13, 14, 15, 10}, {0, 1, 2, 3, 22}, {0, 1, 2, 3, 22}, {0, 1, 2, 3, 22},
                {0, 1, 2, 3, 22}, {0, 1, 2, 3, 22}, {16, 0, 1}, {16, 0, 1}, {17, 18, 19, 20, 21}, {11}, new int[0],
                new int[0], new int[0], new int[0], {0}};
        // iconWidths, iconHeights and textColors each hold six entries, paired by index.
        iconWidths = new int[]{16, 16, 35, 19, 19, 44};
        iconHeights = new int[]{11, 17, 10, 13, 10, 7};
        questRewards = new short[]{0, 0, 0, 0, 1, 2, 3, 8, 9, 11, 13, 14, 14, 16, 16, 17, 21, 22, 27, 28, 29, 30};
        questItems = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 4, 7};
        difficultyLevels = new byte[]{0, 1, 2, 2};
        dialogIndex = 0;
        dialogPage = 0;
        // Twenty-two entries, each 0, 1 or -1, the same count as questRewards.
        dialogSpeakers = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, -1, -1, -1, -1, -1, -1, 1, 0, -1, -1, 1, 1};
        cutsceneActors = new short[3][][];
        menuOrder = new int[]{0, 2, 1, 5, 3, 6};
        tabOrder = new int[]{0, 6, 3, 5};
        particleCount = 0;
        soundLevel = 1;
        rotationIndex = 0;
        cosTable = new short[]{1000, 940, 766, 500, 174};
        sinTable = new short[]{0, 342, 643, 866, 985};
        arcWidths = new byte[]{22, 20, 16, 14, 10};
        arcHeights = new byte[]{11, 11, 15, 20, 22};
        // Four groups of indices; the last lists 10 through 22 in order.
        trailGroups = new short[][]{{8, 9}, {6, 7}, {4, 5}, {10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22}};
        paused = false;
        gameOver = false;
        stageClear = false;
        mapShown = false;
        menuShown = false;
        dialogShown = false;
        loading = false;
        loaded = false;
        shaking = false;
        flashing = false;
        bossActive = false;
        cutsceneActive = false;
        shopOpen = false;
        tradeOpen = false;
        soundOn = true;
        musicPlaying = false;
        keyLocked = false;
        inventoryOpen = false;
        questOpen = false;
        skillMenuOpen = false;
        equipMenuOpen = false;
        helpShown = false;
        confirmShown = false;
        saving = false;
        tutorialActive = false;
        autoAttack = false;
        running = false;
        chargeReady = false;
        bossDefeated = false;
        weaponOffsets = new short[][]{{12, -38}, {16, -38}, {16, -39}, {13, -38}, {25, -31}, {15, -38}, {26, -31}, {29, -28},
                {12, -40}, {12, -42}, {12, -24}};
        // Three rows of 26 entries. An empty array stands for an entry with no value, and the
        // others hold a single byte.
        actionSounds = new byte[][][]{{new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
                new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
                {19}, new byte[0], {19}, new byte[0], {19}, new byte[0], {19}, {31}, {31}, {4}, new byte[0],
                new byte[0]},
                {new byte[0], {15}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
                new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
                new byte[0], new byte[0], {19}, new byte[0], {19}, new byte[0], new byte[0], new byte[0], new byte[0],
                {5}},
                {new byte[0], {15}, new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
                new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], {19}, new byte[0], {19},
                new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0], new byte[0],
                {5}}};
        // actionHitBoxes and actionShifts both have 19 entries of two byte arrays each, with an
        // empty array where that part has no data.
        actionHitBoxes = new byte[][][]{{new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {new byte[0], {8, 12, 12}},
                {new byte[0], new byte[0]}, {new byte[0], {8, 12, 12}}, {new byte[0], {0, 4, 36}},
                {new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {{2, -2, 2, -2}, {0, 36}},
                {new byte[0], {0, 10, 14}}, {new byte[0], {0, 24, 8}}, {new byte[0], {0, 40, 16}},
                {new byte[0], new byte[0]}, {new byte[0], {8, 16, 16}}, {new byte[0], {8, 20, 24}},
                {new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]},
                {new byte[0], new byte[0]}};
        actionShifts = new byte[][][]{{new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {new byte[0], {0, -8}},
                {new byte[0], new byte[0]}, {new byte[0], {0, -8}}, {new byte[0], {0, -4}}, {new byte[0], new byte[0]},
                {new byte[0], new byte[0]}, {new byte[0], {0, -4}}, {new byte[0], new byte[0]},
                {new byte[0], {0, -12, 0, -2, 0}}, {new byte[0], {0, -10}}, {new byte[0], new byte[0]},
                {new byte[0], {-4, -8, -8, -8, -8, 0}}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]},
                {new byte[0], new byte[0]}, {new byte[0], new byte[0]}, {new byte[0], new byte[0]}};
        int[] emptySlots = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        chapter = 1;
        saveSlot = 0;
        // Five slot offsets six apart, matching the five entries of slotStates.
        slotOffsets = new byte[]{0, 6, 12, 18, 24};
        slotStates = new byte[]{0, 0, 0, 0, 0};
        // Set before the record store is read, so smsState stays 0 if any step of that read
        // throws.
        smsState = 0;
        purchaseCount = 0;
        purchaseState = 0;
        purchaseResult = 0;
        messageTimer = 0;
        this.painter = painter;
        // Loaded before the Player is created, so these two images are already set when the Player
        // constructor runs.
        spriteImage = loadImage("/sp");
        logoImage = loadImage("/logo");
        loadImage("/jian");
        random = new Random();
        // Player receives this object while the constructor is still running, so fields assigned
        // further down, such as dialogBox and actionData, are still null at that moment.
        player = new Player(this);
        // Gives each inventory row its own index as its id; for example, row 5 starts with id 5.
        for (int i = 0; i < inventory.length; i++) {
            inventory[i][0] = i;
        }
        // Index 31 is unlocked from the start, independent of player level.
        skillUnlocked[31] = 1;
        // Guarded so an array that is already set is not replaced and reloaded.
        if (null == interfaceImages) {
            interfaceImages = new Image[30];
            loadImageBundle(interfaceImages, "/jm");
        }
        GameCore core = this;
        // the first record of the "yx" store holds the saved SMS state
        try {
            // The second argument creates the store if it is missing, so a first run finds zero
            // records and takes the else branch.
            core.SmsRB = RecordStore.openRecordStore("yx", true);
            if (core.SmsRB.getNumRecords() != 0) {
                ByteArrayInputStream stream = new ByteArrayInputStream(core.SmsRB.getRecord(1));
                DataInputStream dataStream;
                // Only the first int of record 1 is read. A value of 1 sets smsState to 1, and any
                // other value sets it to 0.
                if ((dataStream = new DataInputStream(stream)).readInt() == 1) {
                    core.smsState = 1;
                } else {
                    core.smsState = 0;
                }
            } else {
                core.smsState = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // These three helpers are built after the Player, the images and the stored state, and
        // each receives this object.
        dialogBox = new MenuScreen(this);
        gameProgress = new TutorialController(this);
        dialogBox2 = new GameStats(this);
        actionData = null;
        // Reads the action table from the /action.txt resource through ActionReader.read.
        actionData = new ActionReader(getClass().getResourceAsStream("/action.txt")).read();
        // Called only once every table, image and helper above has been assigned, and before
        // loadSms and the music start.
        loadGame();
        loadSms();
        this.painter.playDefaultMusic();
    }

    /**
     * Derives maximum HP, MP and attack from level lv. HP grows by 20 and MP by 8 per level above
     * 1. Attack starts at 20 and is multiplied by 106/100 with integer truncation once per extra
     * level. For lv 3 this gives maxHp 140, maxMp 96 and attack 20, then 21, then 22. For lv 0 or
     * below, the loop never runs, so attackPower keeps its old value while HP and MP drop below
     * their bases. health and altGauge are not touched.
     */
    public final void setLevel(int lv) {
        maxHp = 100 + 20 * (lv - 1);
        maxMp = 80 + 8 * (lv - 1);
        for (int i = 1; i <= lv; i++) {
            if (i == 1) {
                attackPower = 20;
            } else {
                attackPower = attackPower * 106 / 100;
            }
        }
    }

    /**
     * Clearing the sign bit makes the raw value non-negative, so the remainder lies in 0 to max
     * minus 1. For example, a raw -5 becomes 2147483643, which with max 10 gives 3. A max of 0
     * throws ArithmeticException.
     */
    private int randomBelow(int max) {
        return (random.nextInt() & 0x7fffffff) % max;
    }

    // marks every skill whose required level the player has reached as unlocked
    private void unlockSkills() {
        // Only sets flags and never clears them, so unlocked skills stay unlocked. At level 20,
        // the pairs needing levels 3, 15 and 18 unlock skill indices 0, 5 and 6; the comparison is
        // inclusive, so reaching level 15 exactly unlocks index 5.
        for (int i = 0; i < skillUnlockLevels.length; i++) {
            if (player.level >= skillUnlockLevels[i][1]) {
                skillUnlocked[skillUnlockLevels[i][0]] = 1;
            }
        }
    }
}
