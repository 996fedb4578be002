/*
 * Keeps the game's shared runtime state and draws parts of it. It writes a fixed run of progress
 * values to one record store and reads a separate store's flags back into the hud. It builds
 * entity sprites part by part from frame tables, offset by the camera, and draws boss health and
 * counter bars, floating damage numbers and the current quest line. It also steps the shake and
 * scene timers held in the flags array. The clip fields are shared scratch space: each loadTile
 * call fills them and the drawRegion call right after reads them, and drawQuestText only shows the
 * text that updateQuestText last built.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState {

    public String label;
    public int stage;

    public Image[] iconImages;

    /**
     * Each weapon's value is written in index order by saveState, so the length of this array
     * fixes how many ints the save record holds for it.
     */
    public int[] weaponLevels;

    /**
     * Only column 1 of each row is saved, one int per row.
     */
    public int[][] itemCounts;
    String[] itemNames;

    public boolean active;

    public boolean paused2;

    public QuestManager actorState;
    public GameScreen messageBox;

    public int level;

    public int attack;

    public int[] flags;
    public int chapter2;

    public int weaponIndex2;

    byte phase;

    public int maxHp;

    /**
     * Index 0 picks the sprite table and 5 the animation row in frameData; index 4 picks which of
     * the two direction maps updateDirA uses.
     */
    public int[] playerState;

    private Image background;
    private short[] spriteWidths;
    private int scrollBase;
    private byte mood;
    int money;
    int energy;
    private short[][][] clickData;
    private short[][][] glowData;
    private short[][] damageNumbers;
    private int[] itemTypes;
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;
    private int loadProgress;
    private int loadIndex;
    private int loadCount;
    private Image effectImage;
    public int chapter;
    public GameScreen2 renderer;
    private int dirA;
    private int dirB;
    public boolean animating2;
    private boolean bossActive;
    private int tempA;
    private int yOffset;
    public int cameraX;
    public int cameraY;
    private boolean actionLocked;
    /**
     * Indexed [sprite][animation][part][field]: field 0 is the part index into clickData, fields 1
     * and 2 are x and y offsets from the sprite origin, and field 3 is a code that updateDirA and
     * updateDirB map to a transform.
     */
    private short[][][][] frameData;
    /**
     * Per-sprite tables. Row 1 holds a vertical offset for each attack frame, used while an entity
     * is in state 5 or 12.
     */
    private byte[][][] attackOffsets;
    public int attack2;
    public Image overlayImage;
    private int brightness;
    public Image[] hudImages2;
    int spawnTimer;
    public int coinCount;
    private int scrollStep;
    private Image digitImage;
    private Image bagImage;
    private RecordStore recordStore;
    private byte[] extraBytes;
    private int loadMode;
    /**
     * One row per entity. Column 0 is the type; entity sprites use table index type+2. Columns 1
     * and 2 are the position, 4 the facing, 5 the animation row and 7 the frame counter. Column 10
     * must be 1 for the entity to be drawn, 13 feeds the health bar and 14 the counter bar.
     */
    int[][] entities;
    int cameraTargetX;
    int cameraTargetY;
    public int maxHealth;
    SmsManager hud;

    /**
     * Indexed by the same sprite index as frameData and clickData, so entity sprites sit at
     * type+2.
     */
    private Image[] tileImages = new Image[25];

    /**
     * Reads only record 1 of the "yxSms" store: one byte per sentFlags slot, then orderLimit. That
     * store is separate from the "yx" store saveState writes. If the store is empty nothing
     * changes, but opening with true still creates it. If a read fails part way, the fields read
     * so far stay updated and the exception is only printed.
     */
    private void loadState() {
        try {
            recordStore = RecordStore.openRecordStore("yxSms", true);
            if (recordStore.getNumRecords() != 0) {
                ByteArrayInputStream stream_11 = new ByteArrayInputStream(recordStore.getRecord(1));
                DataInputStream stream_12 = new DataInputStream(stream_11);

                for (int loadIndex = 0; loadIndex < this.hud.sentFlags.length; loadIndex++) {
                    this.hud.sentFlags[loadIndex] = stream_12.readByte();
                }
                this.hud.orderLimit = stream_12.readInt();

                // Flag slot 32 set to 1 forces spawnTimer to 99 after loading.
                if (this.hud.sentFlags[32] == 1) {
                    this.spawnTimer = 99;
                }
                stream_12.close();
                stream_11.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Serialises progress in a fixed order: the argument (kept in loadMode), item counts, attack,
     * weapon levels, chapter, money, energy, extra bytes, quest state, mood, phase, camera target,
     * six hud retry counters and the three load counters. Any reader must use the same order and
     * the same array lengths, because no lengths are written.
     */
    public final void saveState(int chaoptIndex) {
        try {
            loadMode = chaoptIndex;
            ByteArrayOutputStream stream_0 = new ByteArrayOutputStream();
            DataOutputStream stream_1 = new DataOutputStream(stream_0);
            stream_1.writeInt(loadMode);

            for (int loadIndex = 0; loadIndex < this.itemCounts.length; loadIndex++) {
                stream_1.writeInt(this.itemCounts[loadIndex][1]);
            }

            stream_1.writeInt(this.attack);
            for (int loadIndex = 0; loadIndex < this.weaponLevels.length; loadIndex++) {
                stream_1.writeInt(this.weaponLevels[loadIndex]);
            }

            stream_1.writeInt(this.chapter2);
            stream_1.writeInt(this.money);
            stream_1.writeInt(this.energy);

            for (int loadIndex = 0; loadIndex < this.extraBytes.length; loadIndex++) {
                stream_1.writeByte(this.extraBytes[loadIndex]);
            }

            stream_1.writeBoolean(this.actorState.inStageBonus);
            stream_1.writeInt(this.actorState.bonusValue);
            stream_1.writeInt(this.actorState.statSnapshot[31]);
            stream_1.writeInt(this.actorState.activeStage);
            stream_1.writeInt(this.actorState.currentStage);

            // Only column 1 of each stage row is saved, as a short, so values outside the short
            // range are cut off.
            for (int loadIndex = 0; loadIndex < this.actorState.stageTable.length; loadIndex++) {
                stream_1.writeShort(this.actorState.stageTable[loadIndex][1]);
            }
            stream_1.writeInt(this.actorState.pendingStage);
            stream_1.writeByte(this.mood);
            stream_1.writeByte(this.phase);
            stream_1.writeInt(this.cameraTargetX);
            stream_1.writeInt(this.cameraTargetY);
            stream_1.writeInt(this.weaponIndex2);
            stream_1.writeInt(this.hud.retryCountD);
            stream_1.writeInt(this.hud.retryCountA);
            stream_1.writeInt(this.hud.retryCountB);
            stream_1.writeInt(this.hud.retryCountC);
            stream_1.writeInt(this.hud.retryCountF);
            stream_1.writeInt(this.hud.retryCountE);
            stream_1.writeInt(this.loadCount);
            stream_1.writeInt(this.loadProgress);
            stream_1.writeInt(this.loadIndex);
            recordStore = RecordStore.openRecordStore("yx", true);
            // The first addRecord on an empty store creates record 1, so later saves overwrite it
            // with setRecord and the store holds a single snapshot.
            if (recordStore.getNumRecords() != 0) {
                recordStore.setRecord(1, stream_0.toByteArray(), 0, stream_0.toByteArray().length);
            } else {
                recordStore.addRecord(stream_0.toByteArray(), 0, stream_0.toByteArray().length);
            }
            recordStore.closeRecordStore();
            stream_1.close();
            stream_0.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the frame part's field-3 code to the transform value passed to drawRegion. The second
     * branch is the mirrored map used when playerState[4] is not 0. Codes with no branch, such as
     * 5, leave dirA as the previous call set it.
     */
    private void updateDirA(int frame) {
        if (this.playerState[4] == 0) {
            if (this.frameData[playerState[0]][playerState[5]][frame][3] == 0) {
                this.dirA = 2;
            } else if ((this.frameData[playerState[0]][playerState[5]][frame][3] == 1)) {
                this.dirA = 6;

            } else if ((this.frameData[playerState[0]][playerState[5]][frame][3] == 2)) {
                this.dirA = 1;
            } else if ((this.frameData[playerState[0]][playerState[5]][frame][3] == 3)) {
                this.dirA = 5;

            } else if ((this.frameData[playerState[0]][playerState[5]][frame][3] == 4)) {
                this.dirA = 0;
            } else if ((this.frameData[playerState[0]][playerState[5]][frame][3] == 6)) {
                this.dirA = 3;
            }

        } else {
            if (this.frameData[playerState[0]][playerState[5]][frame][3] == 0) {
                this.dirA = 0;
            } else if ((this.frameData[playerState[0]][playerState[5]][frame][3] == 1)) {
                this.dirA = 5;

            } else if ((this.frameData[playerState[0]][playerState[5]][frame][3] == 2)) {
                this.dirA = 3;
            } else if ((this.frameData[playerState[0]][playerState[5]][frame][3] == 3)) {
                this.dirA = 6;
            } else if ((this.frameData[playerState[0]][playerState[5]][frame][3] == 4)) {
                this.dirA = 2;
            } else if ((this.frameData[playerState[0]][playerState[5]][frame][3] == 6)) {
                this.dirA = 1;
            }
        }
    }

    /**
     * The entity version of updateDirA, reading the sprite at type+2. Each facing branch handles a
     * different set of codes, and any unhandled code keeps the dirB left by the previous part, so
     * the result can depend on part order.
     */
    private void updateDirB(int entityIndex, int frame) {
        if (this.entities[entityIndex][4] == 0) {
            if (this.frameData[entities[entityIndex][0] + 2][entities[entityIndex][5]][frame][3] == 0) {
                this.dirB = 2;
            } else if ((this.frameData[entities[entityIndex][0] + 2][entities[entityIndex][5]][frame][3] == 2)) {
                this.dirB = 1;

            } else if ((this.frameData[entities[entityIndex][0] + 2][entities[entityIndex][5]][frame][3] == 4)) {
                this.dirB = 0;
            } else if ((this.frameData[entities[entityIndex][0] + 2][entities[entityIndex][5]][frame][3] == 6)) {
                this.dirB = 3;
            }

        } else {
            if (this.frameData[entities[entityIndex][0] + 2][entities[entityIndex][5]][frame][3] == 0) {
                this.dirB = 0;
            } else if ((this.frameData[entities[entityIndex][0] + 2][entities[entityIndex][5]][frame][3] == 2)) {
                this.dirB = 3;
            } else if ((this.frameData[entities[entityIndex][0] + 2][entities[entityIndex][5]][frame][3] == 3)) {
                this.dirB = 6;

            } else if ((this.frameData[entities[entityIndex][0] + 2][entities[entityIndex][5]][frame][3] == 4)) {
                this.dirB = 2;
            } else if ((this.frameData[entities[entityIndex][0] + 2][entities[entityIndex][5]][frame][3] == 6)) {
                this.dirB = 1;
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
     * these straight to drawRegion, so nothing may change them in between.
     */
    private void loadTileFromMap(int mapIndex, int tileIndex) {
        this.clipX = clickData[mapIndex][tileIndex][0];
        this.clipY = clickData[mapIndex][tileIndex][1];
        this.clipW = clickData[mapIndex][tileIndex][2];
        this.clipH = clickData[mapIndex][tileIndex][3];
    }

    private void loadDefaultTile(int tileIndex) {
        this.clipX = glowData[0][tileIndex][0];
        this.clipY = glowData[0][tileIndex][1];
        this.clipW = glowData[0][tileIndex][2];
        this.clipH = glowData[0][tileIndex][3];
    }

    /**
     * Same rectangle copy, but taken from a table the caller passes in.
     */
    private void loadTileFromArray(short[][] tileMap, int tileIndex) {
        this.clipX = tileMap[tileIndex][0];
        this.clipY = tileMap[tileIndex][1];
        this.clipW = tileMap[tileIndex][2];
        this.clipH = tileMap[tileIndex][3];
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
     * passed to drawRegion turn world positions into screen positions.
     */
    private void drawEntity(int entityIndex) {
        int entityId;
        // Boss bars appear only in chapter 13 while a boss is active, for living entities of type
        // 9, 11 to 13 or 16.
        if (this.bossActive && chapter == 13 && entities[entityIndex][13] > 0) {
            entityId = entities[entityIndex][0];
            if ((entityId == 9) || ((entityId >= 11) && (entityId <= 13)) || (entityId == 16)) {
                if (stage != 17) {
                    this.renderer.drawBarFrame(0x00ff00, 57, 64, 102, 6);
                    if (entities[entityIndex][13] > 0) {
                        if (entities[entityIndex][0] == 9) {
                            // Bar width in pixels is the health percent, so it fits the 100-pixel
                            // inner frame. For example, 150 health of a 300 maximum gives 50. Type
                            // 9 takes its maximum from slot 17 instead of its own type slot.
                            this.renderer.fillBar(0xff0000, 58, 65, (entities[entityIndex][13] * 100) / itemTypes[17], 4);
                        } else {
                            this.renderer.fillBar(0xff0000, 58, 65, (entities[entityIndex][13] * 100) / itemTypes[entities[entityIndex][0]], 4);
                        }
                    }
                } else {
                    this.renderer.drawBarFrame(0x00ff00, 37, 72, 102, 4);
                    if (entities[entityIndex][13] > 0) {
                        if (entities[entityIndex][0] == 9) {
                            this.renderer.fillBar(0xff0000, 38, 73, (entities[entityIndex][13] * 100) / itemTypes[17], 2);
                        } else {
                            this.renderer.fillBar(0xff0000, 38, 73, (entities[entityIndex][13] * 100) / itemTypes[entities[entityIndex][0]], 2);
                        }
                    }
                }

                // The yellow bar shrinks as column 14 counts toward its limit, 50 or 80 for type
                // 16. For example, 20 of 50 gives (50-20)*100/50 = 60 pixels. Stage 23 draws it
                // higher up the screen.
                if (this.actionLocked) {
                    if (stage + 1 == 24) {
                        this.renderer.drawBarFrame(0x241e09, 57, 190, 102, 4);

                        if (entities[entityIndex][0] != 16) {
                            this.renderer.fillBar(0xe8ea35, 58, 191, (0x32 - entities[entityIndex][14]) * 100 / 0x32, 2);
                        } else {
                            this.renderer.fillBar(0xe8ea35, 58, 191, (80 - entities[entityIndex][14]) * 100 / 80, 2);
                        }
                        this.renderer.drawImage(this.hudImages2[7], 95, 185, 0, 0, 0);

                    } else {

                        this.renderer.drawBarFrame(0x241e09, 57, 230, 102, 4);

                        if (entities[entityIndex][0] != 16) {
                            this.renderer.fillBar(0xe8ea35, 58, 231, (0x32 - entities[entityIndex][14]) * 100 / 0x32, 2);
                        } else {
                            this.renderer.fillBar(0xe8ea35, 58, 231, (80 - entities[entityIndex][14]) * 100 / 80, 2);
                        }
                        this.renderer.drawImage(this.hudImages2[7], 95, 225, 0, 0, 0);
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
                        this.updateDirB(entityIndex, frame);
                        // Part indexes beyond the sprite's rectangle table are skipped rather than
                        // drawn.
                        if (this.frameData[this.entities[entityIndex][0] + 2][this.entities[entityIndex][5]][frame][0] <= this.clickData[this.entities[entityIndex][0] + 2].length - 1) {
                            // Type 13 with column 18 set swaps its base part 0 for rectangle 1.
                            if ((this.entities[entityIndex][0] == 13) && (this.entities[entityIndex][18] == 1) && (this.frameData[this.entities[entityIndex][0] + 2][this.entities[entityIndex][5]][frame][0]) == 0) {
                                this.loadTileFromMap(this.entities[entityIndex][0] + 2, 1);
                            } else {
                                this.loadTileFromMap(this.entities[entityIndex][0] + 2, this.frameData[this.entities[entityIndex][0] + 2][this.entities[entityIndex][5]][frame][0]);
                            }
                            this.renderer.drawRegion(this.tileImages[this.entities[entityIndex][0] + 2], this.clipX, this.clipY, this.clipW, this.clipH, this.entities[entityIndex][1] + this.frameData[this.entities[entityIndex][0] + 2][this.entities[entityIndex][5]][frame][1], this.entities[entityIndex][2] + this.frameData[this.entities[entityIndex][0] + 2][this.entities[entityIndex][5]][frame][2], 0, this.dirB, -this.cameraX, -this.cameraY + this.yOffset);
                        }
                    }
                } else {
                    // The mirrored facing places each part from the right edge: x + width - (clipW
                    // + offset). For example, sprite width 40, part offset 5 and clip width 10
                    // draw at x+25.
                    for (int frame = 0; frame < this.frameData[this.entities[entityIndex][0] + 2][this.entities[entityIndex][5]].length; frame++) {
                        this.updateDirB(entityIndex, frame);
                        if (this.frameData[this.entities[entityIndex][0] + 2][this.entities[entityIndex][5]][frame][0] <= this.clickData[this.entities[entityIndex][0] + 2].length - 1) {
                            this.loadTileFromMap(this.entities[entityIndex][0] + 2, this.frameData[this.entities[entityIndex][0] + 2][this.entities[entityIndex][5]][frame][0]);
                            this.renderer.drawRegion(this.tileImages[this.entities[entityIndex][0] + 2], this.clipX, this.clipY, this.clipW, this.clipH, this.entities[entityIndex][1] + this.spriteWidths[this.entities[entityIndex][0] + 2] - (this.clipW + this.frameData[this.entities[entityIndex][0] + 2][this.entities[entityIndex][5]][frame][1]), this.entities[entityIndex][2] + this.frameData[this.entities[entityIndex][0] + 2][this.entities[entityIndex][5]][frame][2], 0, this.dirB, -this.cameraX, -this.cameraY + this.yOffset);
                        }
                    }

                }

            }

        }

    }

    /**
     * Marks the scene active, which lets updateTimers ramp flags 45 and 69. The third argument is
     * kept in brightness.
     */
    public final void startScene(String title, int level2, int sceneIndex) {
        this.active = true;
        this.label = title;
        this.level = level2;
        this.brightness = sceneIndex;
    }

    /**
     * Shake, when animating2 is set, runs in three phases on flags 45 and 46. Flag 45 rises to 3
     * (6 for type 5). Flag 46 then counts to 12 (18). After that, flag 45 falls by one each tick,
     * and when it reaches 0 both flags reset and animating2 clears.
     */
    private void updateTimers() {
        if (animating2) {
            if (this.flags[46] == 0) {
                this.flags[45]++;
                if ((coinCount != 5 && this.flags[45] >= 3) || (coinCount == 5 && this.flags[45] >= 6)) {
                    this.flags[46] = 1;
                    if (coinCount != 5) {
                        this.flags[45] = 3;
                    } else {
                        this.flags[45] = 6;
                    }
                }
            } else {
                this.flags[46]++;
                if ((coinCount != 5 && this.flags[46] >= 12) || (coinCount == 5 && this.flags[46] >= 18)) {
                    this.flags[45]--;
                    if (this.flags[45] == 0) {
                        this.flags[46] = 0;
                        animating2 = false;
                    }
                }
            }
        }

        // The active scene shares flag 45 with the shake, nudging it up to 3, and separately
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
     * Cuts a running shake short by zeroing its two counters.
     */
    public final void stopShake() {

        if (animating2) {
            this.flags[45] = 0;
            this.flags[46] = 0;
            animating2 = false;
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
     * The shake type is stored in coinCount, and updateTimers reads it to choose the longer type-5
     * timing. Type 5 also gets a scroll base of 32 and step 1, while every other type gets base 0
     * and step 2.
     */
    public final void startShake(int shakeType) {
        animating2 = true;
        this.coinCount = shakeType;

        if (shakeType == 5) {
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
                            this.renderer.drawImage(this.bagImage, 10 * (digits - 1) + baseX - 27, baseY - 19 + 8, 0, -this.cameraX, -this.cameraY);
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
                            this.renderer.drawRegion(this.digitImage, placeAmount * 10, 0, 10, 13, baseX + 11 * (startDigit - placeValue), baseY, 0, 0, -this.cameraX, -this.cameraY);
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
                                this.renderer.drawRegion(this.digitImage, placeAmount * 10, 0, 10, 13, baseX + 11 * (startDigit - placeValue), baseY, 0, 0, -this.cameraX, -this.cameraY);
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
        if (this.actorState.activeStage == -1) {
            this.actorState.questName = null;
            return;
        }

        this.actorState.questName = null;

        // A finished stage (column 1 equal to 3) shows completion text only in chapters 13 and 25;
        // elsewhere questName stays null. Stage 31 of chapter 13 is left out of this check.
        if ((this.actorState.stageTable[this.actorState.activeStage][1] == 3) && (this.actorState.stageTable[this.actorState.activeStage][6] != -1) && ((this.stage != 31) || (this.chapter != 13))) {
            if (chapter == 13) {
                this.actorState.questName = "任务完成，菜单可选回村";
            } else if (chapter == 25) {
                this.actorState.questName = "任务完成";
            }
            return;
        }

        if (this.actorState.stageTable[this.actorState.activeStage][6] == -1) {
            this.actorState.questName = "和" + this.messageBox.npcNames[this.actorState.stageTable[this.actorState.activeStage][4]] + "对话";
            return;
        }

        // Goal kinds 0 to 30 show the item name with progress and target. For example, 2 collected
        // of a required 5 reads "name 2/5". Kind 31 uses the condition row's column 2 as the
        // monster name and the kill count kept in slot 31.
        if (this.actorState.stageTable[this.actorState.activeStage][7] <= 30) {
            this.actorState.questName = this.itemNames[this.actorState.stageTable[this.actorState.activeStage][7]] + " " + this.actorState.statSnapshot[this.actorState.stageTable[this.actorState.activeStage][7]] + "/" + this.actorState.conditionTable[this.actorState.stageTable[this.actorState.activeStage][7]][this.actorState.stageTable[this.actorState.activeStage][8]][1];
        } else if (this.actorState.stageTable[this.actorState.activeStage][7] == 31) {
            this.actorState.questName = this.messageBox.monsterNames[this.actorState.conditionTable[this.actorState.stageTable[this.actorState.activeStage][7]][this.actorState.stageTable[this.actorState.activeStage][8]][2]] + " " + this.actorState.statSnapshot[31] + "/" + this.actorState.conditionTable[this.actorState.stageTable[this.actorState.activeStage][7]][this.actorState.stageTable[this.actorState.activeStage][8]][1];
        } else if (this.actorState.stageTable[this.actorState.activeStage][7] == 32) {
            this.actorState.questName = "鱼肠升到2级";
        } else {
            this.actorState.questName = "找到剑侠";
        }
    }

    /**
     * Draws nothing while paused2 is set, without a quest string, or outside chapters 13 and 25.
     * Chapter 13 draws the text at the top-left, and chapter 25 draws it at x 120 near the bottom.
     */
    private void drawQuestText() {
        if (null != this.actorState.questName) {
            if (((this.chapter == 13 || this.chapter == 25) && this.actorState.activeStage != -1) && !this.paused2) {
                if (this.chapter == 13) {
                    this.renderer.drawString(0xff0000, this.actorState.questName, 0, 32, 0);
                } else {
                    this.renderer.drawString(0xff0000, this.actorState.questName, 120, 298 - 7, 1 | 16);
                }
            }
        }
    }
}
