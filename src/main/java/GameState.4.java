/*
 * Holds the game's loaded images and data tables, the world-map position, the player's counters
 * and the current screen state, and draws and loads according to `chapter`. `drawScene` switches
 * on `chapter` and hands each state to `renderer` or one of `messageBox`'s pages. `loadStep` and
 * `loadLevelData` each do one loading step per call, chosen by `flags[0]`. `loadStep` advances
 * that step itself, while `loadLevelData` only resets it at step 15, so its caller advances it
 * between calls. On the world map, `moveToNode` moves `currentId` along `nodeLinks` to cleared
 * stages only, and `startChapter` turns `currentId` into `stage` and switches to the loading
 * state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {
    /**
     * Pixel size of one map tile; `isBlocked` divides pixel coordinates by it to get tile columns
     * and rows.
     */
    int tileSize = 12;
    public String label;
    public int stage;
    public Image backImage;
    public Image overlayImage;
    Image[] effectImages;
    /**
     * Slot 0 holds the level's animation frames, slot 1 a one-image array chosen by level type,
     * and slot 2 the 31 frames loaded in state 22.
     */
    private Image[][] animationFrames = new Image[3][];
    public Image[] frameImages;
    public Image[] iconImages;
    private Image background;
    private Image effectImage;
    private Image bagImage;
    private Image digitImage;
    public Image[] itemImages;
    public Image[] hudImages;
    /**
     * Indexed by 2 plus a level sprite id, as in `loadLevelData` step 9; slot 0 holds the hero
     * image, and slots 3/4 and 16/17 alias slots 2 and 15.
     */
    private Image[] tileImages = new Image[25];
    public Image[] markerImages;
    public Image[] enemyImages;
    public Image[] effectImages2;
    public Image overlayImage2;
    public GameScreen2 renderer;
    public int stage2;
    /**
     * Shared counters at fixed indexes: index 0 is the current loading step, 68 drives the
     * world-map marker blink, 41 gates text paging and 18 picks the player icon.
     */
    public int[] flags;
    private int[] borderSizes;
    private String[] menuItems;
    private short[][][] clickData;
    private short[][][] npcClickData;
    private short[][][] glowData;
    private short[][] blockRows;
    private short[][][] mapTiles;
    private byte[][] animIndex;
    private byte[] dataBuffer;
    /**
     * Each row is read as {stage id, x, y} when drawing icons and placing the map cursor.
     */
    private short[][] npcPositions;
    /**
     * Indexed by stage id minus 1; a value of 1 marks a stage that can be shown and entered on the
     * map.
     */
    private byte[] clearedStages;
    int currentId;
    /**
     * Each row is {stage id, link 1..4}; a link of -1 means no neighbour in that direction.
     */
    private short[][] nodeLinks;
    private int mapOffsetX;
    private int mapOffsetY;
    public int keyCode;
    public boolean actionPending;
    /**
     * Raised by items in `animateBars` and capped at `maxHp`; `cameraTargetY` is capped at
     * `maxHealth` the same way.
     */
    int cameraTargetX;
    int cameraTargetY;
    public int maxHp;
    public int maxHealth;
    String[] levelUpMessages;
    public int attack;
    public int weaponIndex2;
    public int chapter2;
    int money;
    int energy;
    short[][][] weaponTable;
    private int boxLeft;
    private int boxRight;
    private int altLeft;
    private int altTop;
    private int attackTop;
    private int attackBottom;
    private short[][][] attackData;
    private short[][][] blockMapAlt;
    public int cameraX;
    public int cameraY;
    private int mapWidth;
    public int[][] itemCounts;
    private int[] levelTypes;
    private int[][] levelSprites;
    private int[] frameCounts;
    /**
     * Each row is read as [0] type, [1] x, [2] y, with [6] equal to 999 or negative excluding the
     * row from `isBlocked`; rows of type 7 are grouped first by `groupEntities`.
     */
    short[][] enemies;
    private int platformCount;
    /**
     * Indexed by entity type (`enemies[w][0]`); 0 lets that type take part in the hit checks in
     * `isBlocked`.
     */
    private short[] entityState;
    private int[] frameWidths;
    private int[] frameHeights;
    private short[][][] tileFlags;
    private int blockTileMin;
    private int blockTileMax;
    private short[][][][] frameData;
    private short[][][][] npcList;
    public int chapter;
    public QuestManager actorState;
    private int loadMode;
    public GameScreen messageBox;
    public TutorialFlow menu;
    private int nextAction;
    private int brightness;

    public final void drawScene(Graphics graphics) {
        switch (chapter) {
            case 1:
                renderer.drawSplash();
                return;
            case 2:
            case 17:
            case 20:
            case 22:
                messageBox.progressPage.paint(graphics, 0, 0);
                return;
            case 3:
            case 13:
                drawWorld(graphics);
                // The story overlay is added only in state 3 while the tutorial is at step 0 and
                // its first counter is 9; state 13 draws the world alone.
                if (chapter == 3 && menu.step == 0 && menu.counters[0] == 9) {
                    renderer.drawStory(0);
                    renderer.fillArea(0, 0, 292, 240, 28);
                    renderer.drawText(16777215, "导航中键跳过", 120, 296, 17);
                    return;
                }
                return;
            case 4:
                renderer.drawImages(effectImages);
                renderer.drawDialog(brightness);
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
                renderer.fillArea(-15716283, 0, 0, 240, 320);
                messageBox.mainPage.paint(graphics, 0, 0);
                if (chapter == 27 || chapter == 34 || chapter == 35) {
                    renderer.drawScrollPanel(levelUpMessages, 0, 2);
                    renderer.drawDialog(brightness);
                }
                if (chapter == 6) {
                    renderer.drawTextLines(messageBox.helpLines);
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
                renderer.drawExitPrompt();
                return;
            case 25:
                Graphics graphics2 = graphics;
                renderer.fillScreen(0);
                // Map icons are placed in coordinates relative to this offset; the translation is
                // undone before the full-screen page is painted so the page stays at the origin.
                graphics2.translate(32, 80);
                renderer.drawSprite(iconImages[0], 9, -5, 0, 0, 0);
                for (int i = 0; i < npcPositions.length; i++) {
                    // Marks every cleared stage with icon 2 at its node, raised 16 pixels above
                    // the stored y.
                    if (clearedStages[npcPositions[i][0] - 1] == 1) {
                        renderer.drawSprite(iconImages[2], npcPositions[i][1], npcPositions[i][2] - 16, 0, 0, 0);
                    }
                }
                // The flashing marker needs an active stage, a bonus table, a bonus entry other
                // than -1 and a stage-table kind other than 3.
                if (actorState.activeStage != -1 && null != actorState.bonusTable && actorState.bonusTable[actorState.activeStage] != -1 && actorState.stageTable[actorState.activeStage][1] != 3) {
                    // The marker shows only while `flags[68]`/2 is even, so counter values 0 and 1
                    // draw it and 2 and 3 hide it, and it blinks as the counter advances.
                    if (flags[68] / 2 % 2 == 0) {
                        renderer.drawSprite(iconImages[3], npcPositions[actorState.bonusTable[actorState.activeStage]][1], npcPositions[actorState.bonusTable[actorState.activeStage]][2] - 16, 0, 0, 0);
                    }
                    advanceCounter(flags, 68, 10);
                }
                for (int i = 0; i < nodeLinks.length; i++) {
                    if (currentId == nodeLinks[i][0] && nodeLinks[i].length > 1) {
                        // Direction arrows use icons 6 to 9 (j+5) for each linked cleared
                        // neighbour of the current node.
                        for (int j = 1; j < 5; j++) {
                            if (nodeLinks[i][j] != -1 && clearedStages[nodeLinks[i][j] - 1] == 1) {
                                // Directions 1 and 4 stack vertically at x+1: j=1 gives y-30 and
                                // j=4 gives y-18 relative to `mapOffsetY`; directions 2 and 3 sit
                                // side by side at x-16 and x+19.
                                if (j == 1 || j == 4) {
                                    renderer.drawSprite(iconImages[(j + 6) - 1], mapOffsetX + 1, (mapOffsetY + ((j - 1) * 12)) - 14 - 16, 0, 0, 0);
                                } else {
                                    renderer.drawSprite(iconImages[(j + 6) - 1], (mapOffsetX + ((j - 2) * 35)) - 16, mapOffsetY + 4 - 16, 0, 0, 0);
                                }
                            }
                        }
                    }
                }
                // Player icon index is 4 plus `flags[18]`/2, so `flags[18]` values 0 and 1 both
                // give icon 4.
                renderer.drawSprite(iconImages[4 + (flags[18] / 2)], mapOffsetX, mapOffsetY - 16, 0, 0, 0);
                graphics2.translate(-32, -80);
                messageBox.mainPage.paint(graphics, 0, 0);
                renderer.drawScrollPanel(levelUpMessages, 0, 2);
                renderer.drawDialog(brightness);
                drawQuestText();
                return;
            case 26:
                messageBox.bagPage.paint(graphics, 0, 0);
                return;
            case 28:
                messageBox.shopPage.paint(graphics, 0, 0);
                return;
            case 29:
                if (null != messageBox.smsPage) {
                    messageBox.smsPage.paint(graphics, 0, 0);
                }
                renderer.drawScrollPanel(levelUpMessages, 0, 2);
                renderer.drawDialog(brightness);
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
     * `dir` (1 to 4) selects the link column in the current node's `nodeLinks` row. The cursor
     * moves only to an existing, cleared neighbour; it is then placed at that stage's
     * `npcPositions` entry minus (5, 8). For example, a node at (100, 60) puts the cursor at (95,
     * 52).
     */
    private void moveToNode(int dir) {
        for (int i = 0; i < nodeLinks.length; i++) {
            if (currentId == nodeLinks[i][0]) {
                if (nodeLinks[i][dir] != -1 && clearedStages[nodeLinks[i][dir] - 1] == 1) {
                    currentId = nodeLinks[i][dir];
                    for (int j = 0; j < npcPositions.length; j++) {
                        if (currentId == npcPositions[j][0]) {
                            mapOffsetX = npcPositions[j][1] - 5;
                            mapOffsetY = npcPositions[j][2] - 8;
                        }
                    }
                }
                // Ends the search after the first row matching `currentId`, whether or not a move
                // happened.
                i = nodeLinks.length + 1;
            }
        }
    }

    /**
     * `stage` is zero-based, so `currentId` 7 gives `stage` 6. Entering state 2 with `flags[0]` at
     * 0 starts loading from the first step.
     */
    public final void startChapter() {
        actorState.bonusTable = null;
        stage = currentId - 1;
        chapter = 2;
        flags[0] = 0;
        // Stages 6, 1, 7 and 13 (one-based) map to `activeKey` 1 to 4. Stage 6 gets 1 only when
        // `activeKey` is 0; otherwise it falls through and `activeKey` becomes 0, like every other
        // stage.
        if (stage + 1 == 6 && menu.activeKey == 0) {
            menu.activeKey = 1;
        } else if (stage + 1 == 1) {
            menu.activeKey = 2;
        } else if (stage + 1 == 7) {
            menu.activeKey = 3;
        } else if (stage + 1 == 13) {
            menu.activeKey = 4;
        } else {
            menu.activeKey = 0;
        }
        messageBox.mainPage = null;
    }

    /**
     * Returns true only when the tile row above the box has no blocking tile and no visible entity
     * overlaps the probe line.
     */
    private boolean isBlocked() {
        // Scans the columns covered by the box, e.g. `boxLeft` 30 and `boxRight` 50 give columns 2
        // to 4. Columns outside the map and a negative row are skipped. Any tile value of 0 or
        // more outside [`blockTileMin`, `blockTileMax`] ends the check with false.
        for (int i = boxLeft / this.tileSize; i <= boxRight / this.tileSize; i++) {
            if (i >= 0 && i < mapWidth && (attackTop - 12) / this.tileSize >= 0 && tileFlags[i][(attackTop - 12) / this.tileSize][0] >= 0 && (tileFlags[i][(attackTop - 12) / this.tileSize][0] < blockTileMin || tileFlags[i][(attackTop - 12) / this.tileSize][0] > blockTileMax)) {
                return false;
            }
        }
        int probeY = attackBottom - 12;
        boolean hit = false;
        if (null != enemies) {
            for (int w = 0; w < enemies.length; w++) {
                // Only active entities within the camera view, widened by 32 pixels to the left
                // and top, are tested. Type 7 uses `altLeft`/`altTop` as its span instead of the
                // box edges.
                if (entityState[enemies[w][0]] == 0 && enemies[w][6] != 999 && enemies[w][6] >= 0 && enemies[w][1] <= cameraX + 240 && enemies[w][1] + 32 >= cameraX && enemies[w][2] <= cameraY + 320 && enemies[w][2] + 32 >= cameraY && ((enemies[w][0] != 7 && checkEntityHit(w, boxLeft, boxRight, probeY - 1)) || (enemies[w][0] == 7 && checkEntityHit(w, altLeft, altTop, probeY - 1)))) {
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
     * Cycles `weaponIndex2` through 0 to `chapter2`-1. When `chapter2` is 4, index 1 is skipped,
     * giving 0, 2, 3, 0.
     */
    public final void nextFrame() {
        weaponIndex2++;
        if (chapter2 == 4 && weaponIndex2 == 1) {
            weaponIndex2 = 2;
        }
        if (weaponIndex2 >= chapter2) {
            weaponIndex2 = 0;
        }
    }

    /**
     * Bar 0 uses item 0 to add a fifth of `maxHp` to `cameraTargetX`; any other bar uses item 1
     * for `cameraTargetY` and `maxHealth`. For example, `maxHp` 100 at 90 becomes 110 and is
     * capped to 100. With no item left, `showBuySell` is called and nothing is consumed.
     */
    public final void animateBars(int bar) {
        if (bar == 0) {
            if (itemCounts[0][1] <= 0) {
                showBuySell();
                return;
            }
            itemCounts[0][1] = itemCounts[0][1] - 1;
            cameraTargetX += maxHp / 5;
            if (cameraTargetX > maxHp) {
                cameraTargetX = maxHp;
                return;
            }
            return;
        }
        if (itemCounts[1][1] > 0) {
            itemCounts[1][1] = itemCounts[1][1] - 1;
            cameraTargetY += maxHealth / 5;
            if (cameraTargetY > maxHealth) {
                cameraTargetY = maxHealth;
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
                resetSession();
            } else if (flags[0] == 2) {
                if (chapter == 22) {
                    // Frames 3 to 7 are never loaded and stay null, and a failed load also leaves
                    // its slot null.
                    animationFrames[2] = new Image[31];
                    for (int i = 0; i < 31; i++) {
                        if (i <= 2 || i >= 8) {
                            try {
                                animationFrames[2][i] = Image.createImage("/bianMap/" + i + ".xml");
                            } catch (Exception e) {
                            }
                        }
                    }
                    // Null frames keep width and height 0. The four fixed sizes after the loop
                    // override the image sizes for frames 22, 23 and 30.
                    frameWidths = new int[animationFrames[2].length];
                    frameHeights = new int[animationFrames[2].length];
                    for (int i = 0; i < animationFrames[2].length; i++) {
                        if (null != animationFrames[2][i]) {
                            frameWidths[i] = animationFrames[2][i].getWidth();
                            frameHeights[i] = animationFrames[2][i].getHeight();
                        }
                    }
                    frameHeights[22] = 26;
                    frameHeights[23] = 26;
                    frameWidths[30] = 34;
                    frameHeights[30] = 21;
                    weaponTable = new ResourceReader(getClass().getResourceAsStream("/wqshu.txt")).readTable3();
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
                        frameData[0] = new ResourceReader(getClass().getResourceAsStream("/rw0.txt")).readTable3();
                    }
                    if (null == npcClickData) {
                        npcClickData = new ResourceReader(getClass().getResourceAsStream("/npcclick.txt")).readTable3();
                    }
                    if (null == npcList) {
                        npcList = new ResourceReader(getClass().getResourceAsStream("/npc.txt")).readTable4();
                    }
                    if (null == clickData) {
                        clickData = new short[25][][];
                    }
                    if (null == clickData[0]) {
                        clickData[0] = new ResourceReader(getClass().getResourceAsStream("/rwclick0.txt")).readTable2(0);
                    }
                    if (null == glowData) {
                        glowData = new ResourceReader(getClass().getResourceAsStream("/guang.txt")).readTable3();
                    }
                    if (null == blockRows) {
                        blockRows = new ResourceReader(getClass().getResourceAsStream("/txclick.txt")).readTable2(0);
                    }
                    if (null == mapTiles) {
                        mapTiles = new ResourceReader(getClass().getResourceAsStream("/tx.txt")).readTable3();
                    }
                    if (null == attackData) {
                        attackData = new short[19][][];
                    }
                    if (null == attackData[0]) {
                        attackData[0] = new ResourceReader(getClass().getResourceAsStream("/attack0.txt")).readTable2(0);
                    }
                    if (null == blockMapAlt) {
                        blockMapAlt = new short[19][][];
                    }
                    if (null == blockMapAlt[0]) {
                        blockMapAlt[0] = new ResourceReader(getClass().getResourceAsStream("/isattack0.txt")).readTable2(0);
                    }
                }
            } else if (flags[0] == 7) {
                // Step 6 has no branch and only advances the counter. Music starts at step 7 only
                // outside state 22 and only before the title images exist.
                if (null == effectImages && chapter != 22) {
                    renderer.startMusic();
                }
            } else if (flags[0] == 8) {
                if (null == effectImages) {
                    effectImages = new Image[13];
                    loadImages(0, 13, effectImages, "/fm");
                }
            } else if (flags[0] == 9) {
                GameScreen screen = messageBox;
                if (null == screen.stagePage) {
                    screen.stagePage = screen.uiManager.loadUi("/ui/mainmenu.uid");
                }
            }
            // After step 9 the counter reaches 10, so the finishing block below runs in the same
            // call.
            flags[0] = flags[0] + 1;
        }
        // Finishing resets the step counters, copies `loadMode` into `flags[1]` as 0 or 1, and
        // enters state 4. `drawScene` draws state 4 from `effectImages`, which step 8 loads.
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
            if (levelSprites[stage].length > 0) {
                for (int i = 0; i < levelSprites[stage].length; i++) {
                    // Sprite ids up to 16 read frame tables from the file "rw(2+id)". Higher ids
                    // reuse entry id-17 of the NPC list, so id 17 takes `npcList[0]`.
                    if (levelSprites[stage][i] <= 16) {
                        frameData[2 + levelSprites[stage][i]] = new ResourceReader(getClass().getResourceAsStream("/rw" + (2 + levelSprites[stage][i]) + ".txt")).readTable3();
                    } else {
                        frameData[2 + levelSprites[stage][i]] = npcList[levelSprites[stage][i] - 17];
                    }
                }
                return;
            }
            return;
        }
        if ((flags[0] == 3 && stage != 23) || (flags[0] == 14 && stage == 23)) {
            if (levelSprites[stage].length > 0) {
                for (int i = 0; i < levelSprites[stage].length; i++) {
                    if (levelSprites[stage][i] <= 16) {
                        // Slots 3 and 4 share the slot-2 click table, and slots 16 and 17 take
                        // whatever slot 15 holds. Attack tables are still read per slot for every
                        // id up to 16.
                        if (2 + levelSprites[stage][i] == 3 || 2 + levelSprites[stage][i] == 4) {
                            if (null == clickData[2]) {
                                clickData[2] = new ResourceReader(getClass().getResourceAsStream("/rwclick2.txt")).readTable2(0);
                            }
                            clickData[3] = clickData[2];
                            clickData[4] = clickData[2];
                        } else if (2 + levelSprites[stage][i] == 16 || 2 + levelSprites[stage][i] == 17) {
                            clickData[16] = clickData[15];
                            clickData[17] = clickData[15];
                        } else {
                            clickData[2 + levelSprites[stage][i]] = new ResourceReader(getClass().getResourceAsStream("/rwclick" + (2 + levelSprites[stage][i]) + ".txt")).readTable2(0);
                        }
                        attackData[2 + levelSprites[stage][i]] = new ResourceReader(getClass().getResourceAsStream("/attack" + (2 + levelSprites[stage][i]) + ".txt")).readTable2(0);
                        blockMapAlt[2 + levelSprites[stage][i]] = new ResourceReader(getClass().getResourceAsStream("/isattack" + (2 + levelSprites[stage][i]) + ".txt")).readTable2(0);
                    } else {
                        clickData[2 + levelSprites[stage][i]] = npcClickData[levelSprites[stage][i] - 17];
                    }
                }
                return;
            }
            return;
        }
        if (flags[0] == 5) {
            if (null == tileImages[0]) {
                tileImages[0] = loadImage("/hero");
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
            if (null == animationFrames) {
                animationFrames = new Image[3][];
            }
            if (null == animationFrames[0]) {
                animationFrames[1] = new Image[1];
                if (levelTypes[stage] < 4) {
                    animationFrames[1][0] = loadImage("/b1");
                } else if (levelTypes[stage] == 5) {
                    animationFrames[1][0] = loadImage("/b5");
                }
                // `frameCounts` is indexed by level type minus 1, so type 2 uses `frameCounts[1]`
                // frames from folder "/f2".
                animationFrames[0] = new Image[frameCounts[levelTypes[stage] - 1]];
                loadImages(0, frameCounts[levelTypes[stage] - 1], animationFrames[0], "/f" + levelTypes[stage]);
                return;
            }
            return;
        }
        if (flags[0] == 9) {
            if (levelSprites[stage].length > 0) {
                for (int i = 0; i < levelSprites[stage].length; i++) {
                    // Sprite images follow the same sharing as the click tables: slots 3 and 4
                    // alias slot 2, and slots 16 and 17 alias slot 15.
                    if (2 + levelSprites[stage][i] == 3 || 2 + levelSprites[stage][i] == 4) {
                        if (null == tileImages[2]) {
                            tileImages[2] = loadImage("/2");
                        }
                        tileImages[3] = tileImages[2];
                        tileImages[4] = tileImages[2];
                    } else if (2 + levelSprites[stage][i] == 16 || 2 + levelSprites[stage][i] == 17) {
                        tileImages[16] = tileImages[15];
                        tileImages[17] = tileImages[15];
                    } else {
                        tileImages[2 + levelSprites[stage][i]] = loadImage("/" + (2 + levelSprites[stage][i]));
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
            GameScreen screen = messageBox;
            if (null == screen.statusPage) {
                screen.statusPage = screen.uiManager.loadUi("/ui/play.uid");
            }
            GameScreen screen2 = messageBox;
            if (null == screen2.bagPage) {
                screen2.bagPage = screen2.uiManager.loadUi("/ui/status.uid");
                return;
            }
            return;
        }
        if ((flags[0] == 14 && stage != 23) || (flags[0] == 3 && stage == 23)) {
            if (null == bagImage) {
                bagImage = loadImage("/bao");
            }
            renderer.startMusic();
            return;
        }
        // The last step enters state 13, which `drawScene` draws through `drawWorld`, and resets
        // the step counter.
        if (flags[0] == 15) {
            chapter = 13;
            if (stage == 37) {
                menu.setStep(0);
            }
            // Stage 31 (one-based) starts tutorial step 1 unless `nextAction` is set; in that case
            // it clears `nextAction` and starts step 20.
            if (stage + 1 == 31) {
                if (nextAction == 0) {
                    menu.setStep(1);
                } else {
                    nextAction = 0;
                    menu.setStep(20);
                }
            }
            // An `activeKey` of 1 to 5 overrides any step chosen above with `activeKey`+1, since
            // it is applied last.
            if (menu.activeKey >= 1 && menu.activeKey <= 5) {
                menu.setStep(menu.activeKey + 1);
            }
            flags[0] = 0;
        }
    }
}
