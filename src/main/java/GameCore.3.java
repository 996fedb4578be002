/*
 * Holds one scene's per-frame game state and draws its world layers through painter: one-shot
 * effect animations, items, bullets, moving objects, damage numbers and a quest hint. Every world
 * draw passes the negated cameraX and cameraY as a translation, and most layers skip objects
 * outside a 240 by 320 view with a margin of 22 to 40 pixels. Each loadRect call comes just before
 * the drawImageFrame that reads dx, dy, dw and dh, so those four fields are scratch state shared
 * by all drawing methods. The timer methods share flags[45], flags[46] and flags[69] with the
 * noSpawn and active switches. updateQuestText builds questLog.hint, which drawQuestText then
 * paints.
 */
import javax.microedition.lcdui.Image;

public final class GameCore {
    public int level;
    public String label;
    public int index;
    private int cursor;
    public boolean active;

    public Image backBuffer;
    public Image background;
    Image[] backgroundImages;
    private Image effectImage;
    private Image spriteSheet;
    Image background2;
    public Image[] effectImages;
    private Image[] effectImages2;
    private Image[] addFrames;
    private Image[] heroImages = new Image[25];
    private Image bomImage;
    public Image[] hudImages;
    public GameCanvas painter;

    /**
     * General-purpose counters indexed by fixed positions; the ones used here are 13 (progress bar
     * length), 14 (marker variant), 28 (image variant), 40 (item bob phase), 45, 46 and 69
     * (timers).
     */
    public int[] flags = new int[70];
    private short[][] frameBank;
    private short[][][] animFrames2;
    /**
     * Each row lists animFrames2 indices for one effect kind, played in order; row 6 is the
     * two-step spark used by bullets and movers at hit counters 101 and 102.
     */
    private byte[][] animDefs = {{18, 19, 20, 21}, {14, 15, 16, 17}, {11, 12, 13}, {0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10},
            {15, 17}};

    /**
     * Box width per effect kind 0 to 5, used to centre and mirror effects; kind 4 is also shifted
     * by half of it toward the player's facing.
     */
    private byte[] offsets = {16, 8, 19, 38, 88, 28};
    private int ax;
    private int bx;

    /**
     * Rows hold frame position (negative when idle), effect kind, x and y, as read by drawEffect.
     */
    private int[][] itemSlots;
    /**
     * dx, dy, dw and dh are read by drawImageFrame right after each loadRect call; their values
     * are only meaningful for that one draw.
     */
    private int dx;
    private int dy;
    private int dw;
    private int dh;
    public int[] playerState;

    public int attackPower = 20;
    public int level2 = 1;

    public int animFrame = 0;

    public int coins;
    int bonusScore;

    int timeLimit = 500;

    /**
     * Each non-null row is a damage number: value, x, y, and in column 4 a switch that adds the
     * prefix sprite.
     */
    private short[][] buttonData;
    private int cameraX;
    private int cameraY;

    private int[][] items;
    private int selectedEntity;
    String[] attributeNames;
    private int[] angles;
    private int[][] movers;
    private int bossPhase;
    public int stageType;
    int[][] activeBullets;
    private int[][] bullets;
    private int bulletCount;
    private short[][] bomClickData;
    private short[][][] bombFrameData;
    public boolean paused;
    private boolean flagJ;
    public boolean noSpawn;
    public int chapter;
    public QuestLog questLog;
    private int labelX;
    private int labelY;
    public TextTable texts;

    /**
     * Draws one step of the effect in itemSlots[i] and advances it, so each call plays the next
     * frame and the effect ends by itself. Kind 4 is shifted by half its box: with offsets[4] of
     * 88, ax is 44 when playerState[4] is 1 and -44 otherwise. With facing 1 a part is drawn at
     * slotX - width/2 + ax + partX; otherwise it is mirrored (transform 2) inside the box at slotX
     * - width/2 + ax + width - (dw + partX). Example, kind 0 (width 16), slot x 100, part x 2, dw
     * 10: facing 1 gives 94, mirrored gives 96, so both span around x 100.
     */
    private void drawEffect(int i) {
        if (this.itemSlots[i][0] >= 0) {
            this.bx = 0;
            if (this.itemSlots[i][1] != 4) {
                this.ax = 0;
            } else if (this.playerState[4] == 1) {
                this.ax = this.offsets[this.itemSlots[i][1]] / 2;
            } else {
                this.ax = (-this.offsets[this.itemSlots[i][1]]) / 2;
            }
            // An animFrames2 entry is a list of parts, each giving a frame-bank rectangle id, an x
            // offset and a y offset.
            for (int j = 0; j < this.animFrames2[this.animDefs[this.itemSlots[i][1]][this.itemSlots[i][0]]].length; j++) {
                loadRect(this.frameBank, this.animFrames2[this.animDefs[this.itemSlots[i][1]][this.itemSlots[i][0]]][j][0]);
                if (this.playerState[4] == 1) {
                    this.painter.drawImageFrame(this.effectImage, this.dx, this.dy,
                            this.dw, this.dh, this.itemSlots[i][2] - (this.offsets[this.itemSlots[i][1]] / 2) + this.ax + this.animFrames2[this.animDefs[this.itemSlots[i][1]][this.itemSlots[i][0]]][j][1],
                            this.itemSlots[i][3] + this.animFrames2[this.animDefs[this.itemSlots[i][1]][this.itemSlots[i][0]]][j][2], 0, 0,
                            -this.cameraX, -this.cameraY + this.bx);
                } else {
                    this.painter.drawImageFrame(this.effectImage, this.dx, this.dy,
                            this.dw, this.dh, ((this.itemSlots[i][2] - (this.offsets[this.itemSlots[i][1]] / 2)) + this.ax) + this.offsets[this.itemSlots[i][1]]
                            - (this.dw + this.animFrames2[this.animDefs[this.itemSlots[i][1]][this.itemSlots[i][0]]][j][1]),
                            this.itemSlots[i][3] + this.animFrames2[this.animDefs[this.itemSlots[i][1]][this.itemSlots[i][0]]][j][2], 0, 2,
                            -this.cameraX, -this.cameraY + this.bx);
                }
            }
            int[] slot = this.itemSlots[i];
            slot[0] = slot[0] + 1;
            // Past the kind's last frame the slot goes back to -1, so the effect is not drawn
            // again until something sets column 0 to a frame index.
            if (this.itemSlots[i][0] > this.animDefs[this.itemSlots[i][1]].length - 1) {
                this.itemSlots[i][0] = -1;
            }
        }
    }

    /**
     * Draws visible items, then a marker over the selected item, then the progress bar; a null
     * items array skips all three.
     */
    private void drawItems() {
        if (null != this.items) {
            for (int i = 0; i < this.items.length; i++) {
                // An item is drawn when its 32-pixel box overlaps the view from cameraX to
                // cameraX+240 and cameraY to cameraY+320; types 31 to 45 are never drawn here.
                if (null != this.items[i] && this.items[i][1] <= this.cameraX + 240 && this.items[i][1] + 32 >= this.cameraX && this.items[i][2] <= this.cameraY + 320 && this.items[i][2] + 32 >= this.cameraY && (this.items[i][0] < 31 || this.items[i][0] > 45)) {
                    // Types 22 and up and 0 to 1 bob: column 7 becomes 0 when flags[40] is 2 and 2
                    // otherwise, raising the sprite by that many pixels.
                    if (this.items[i][0] >= 22 || this.items[i][0] <= 1) {
                        if (this.flags[40] == 2) {
                            this.items[i][7] = 0;
                        } else {
                            this.items[i][7] = 2;
                        }
                    }
                    // Only an odd state (remainder 1) is drawn; even and negative states leave the
                    // item hidden.
                    if (this.items[i][3] % 2 == 1) {
                        // Types below 31 use their own image index; types above 45 shift down by
                        // 15, so type 46 uses backgroundImages[31].
                        if (this.items[i][0] < 31) {
                            this.painter.drawImage(this.backgroundImages[this.items[i][0]], this.items[i][1], (this.items[i][2] - 18) - this.items[i][7], 0, -this.cameraX,
                                    -this.cameraY);
                        } else {
                            this.painter.drawImage(this.backgroundImages[this.items[i][0] - 15], this.items[i][1], (this.items[i][2] - 18) - this.items[i][7], 0,
                                    -this.cameraX, -this.cameraY);
                        }
                    }
                }
            }
            // The marker image is picked in steps of 8 by flags[14], so flags[14] of 1 picks
            // effectImages2[15], and is placed 64 pixels above the selected item.
            if (this.flagJ && null != this.items[this.selectedEntity]) {
                this.painter.drawImage(this.effectImages2[7 + (this.flags[14] << 3)], this.items[this.selectedEntity][1] + 4,
                        this.items[this.selectedEntity][2] - 64, 0, -this.cameraX, -this.cameraY);
            }
            // The bar is flags[13] * 6 pixels long (flags[13] * 120 / 20), so 10 gives 60 pixels,
            // drawn between two HUD end caps.
            if (this.flags[13] > 0) {
                // The bar follows 50 pixels above the player unless that would land within 32
                // pixels of the view's top; then it sits at fixed screen y 48. The early return
                // keeps the fixed copy from also being drawn.
                if (this.playerState[2] - 50 >= this.cameraY + 32) {
                    this.painter.drawImage(this.hudImages[26], 55, (this.playerState[2] - 50) - this.cameraY, 0, 0, 0);
                    this.painter.fillRect(15264309, 60, ((this.playerState[2] - 50) - this.cameraY) + 3, (this.flags[13] * 120) / 20, 4);
                    this.painter.drawImage(this.hudImages[28], 107, ((this.playerState[2] - 50) - this.cameraY) - 2, 0, 0, 0);
                    return;
                }
                this.painter.drawImage(this.hudImages[26], 55, 48, 0, 0, 0);
                this.painter.fillRect(15264309, 60, 51, (this.flags[13] * 120) / 20, 4);
                this.painter.drawImage(this.hudImages[28], 107, 46, 0, 0, 0);
            }
        }
    }

    /**
     * Turns the active timer on and stores the label, index and cursor it is shown with;
     * updateTimers then counts flags[45] and flags[69] up while active stays set.
     */
    public final void setScene(String str, int idx, int cursor) {
        this.active = true;
        this.label = str;
        this.index = idx;
        this.cursor = cursor;
    }

    /**
     * Advances the timers by one tick per call. While noSpawn is set, flags[45] rises to a cap (3,
     * or 6 for stage type 5), then flags[46] counts a hold; once the hold reaches 12 (18) each
     * further tick lowers flags[45], and at 0 noSpawn clears. Trace for stage type 1: flags[45]
     * goes 1, 2, 3 over three calls, flags[46] then counts 1 to 12, flags[45] drops on counts 12,
     * 13 and 14, and the third drop ends noSpawn.
     */
    private void updateTimers() {
        if (this.noSpawn) {
            if (this.flags[46] == 0) {
                this.flags[45] = this.flags[45] + 1;
                // Reaching the cap switches from the rising phase to the hold phase and pins
                // flags[45] at the cap value.
                if ((this.stageType != 5 && this.flags[45] >= 3) || (this.stageType == 5 && this.flags[45] >= 6)) {
                    this.flags[46] = 1;
                    if (this.stageType != 5) {
                        this.flags[45] = 3;
                    } else {
                        this.flags[45] = 6;
                    }
                }
            } else {
                this.flags[46] = this.flags[46] + 1;
                if ((this.stageType != 5 && this.flags[46] >= 12) || (this.stageType == 5 && this.flags[46] >= 18)) {
                    this.flags[45] = this.flags[45] - 1;
                    if (this.flags[45] == 0) {
                        this.flags[46] = 0;
                        this.noSpawn = false;
                    }
                }
            }
        }
        // The active branch also raises flags[45], up to 3, so when both switches are on flags[45]
        // moves by more than one per tick.
        if (this.active) {
            if (this.flags[45] < 3) {
                this.flags[45] = this.flags[45] + 1;
            }
            if (this.flags[69] < 5) {
                this.flags[69] = this.flags[69] + 1;
            }
        }
    }

    /**
     * Clears the noSpawn timers at once rather than letting updateTimers wind them down; does
     * nothing if noSpawn is already off.
     */
    public final void stopRunning() {
        if (this.noSpawn) {
            this.flags[45] = 0;
            this.flags[46] = 0;
            this.noSpawn = false;
        }
    }

    /**
     * Resets all three timer counters together so the next setScene starts from zero.
     */
    public final void stopActive() {
        if (this.active) {
            this.flags[45] = 0;
            this.flags[46] = 0;
            this.flags[69] = 0;
            this.active = false;
        }
    }

    /**
     * Starts the noSpawn timer for stage type i; type 5 also selects a different labelX and labelY
     * pair and gets the longer cap and hold in updateTimers.
     */
    public final void setStageType(int i) {
        this.noSpawn = true;
        this.stageType = i;
        if (this.stageType == 5) {
            this.labelX = 32;
            this.labelY = 1;
            return;
        }
        this.labelX = 0;
        this.labelY = 2;
    }

    /**
     * Draws the two fixed bullets, the first bulletCount pooled bullets, then the first bossPhase
     * movers; the loop bounds assume the arrays hold at least that many rows.
     */
    private void drawObjects() {
        if (null != this.activeBullets) {
            for (int i = 0; i < 2; i++) {
                // Column 3 is a hit counter; at 100 or above this pair is no longer drawn.
                // Direction 1 draws plainly, anything else mirrored.
                if (this.activeBullets[i][3] < 100) {
                    if (this.activeBullets[i][2] == 1) {
                        this.painter.drawImage(this.effectImages[4], this.activeBullets[i][0], this.activeBullets[i][1], 0, -this.cameraX,
                                -this.cameraY);
                    } else {
                        this.painter.drawImageRegion(this.effectImages[4], this.activeBullets[i][0], this.activeBullets[i][1], 0, 2, -this.cameraX,
                                -this.cameraY);
                    }
                }
            }
        }
        if (null != this.bullets) {
            for (int i2 = 0; i2 < this.bulletCount; i2++) {
                // Bullets are culled with a 22-pixel box against the 240 by 320 view.
                if (this.bullets[i2][0] <= this.cameraX + 240 && this.bullets[i2][0] + 22 >= this.cameraX && this.bullets[i2][1] + 22 >= this.cameraY && this.bullets[i2][1] <= this.cameraY + 320) {
                    // Below 100 the bullet draws every frame; from 100 up it draws only when the
                    // counter mod 3 is 2, so it flickers one frame in three.
                    if (this.bullets[i2][3] < 100) {
                        if (this.bullets[i2][2] == 1) {
                            this.painter.drawImage(this.effectImages[this.bullets[i2][4]], this.bullets[i2][0], this.bullets[i2][1], 0, -this.cameraX,
                                    -this.cameraY);
                        } else {
                            this.painter.drawImageRegion(this.effectImages[this.bullets[i2][4]], this.bullets[i2][0], this.bullets[i2][1], 0, 2,
                                    -this.cameraX, -this.cameraY);
                        }
                    } else if (this.bullets[i2][3] >= 100 && this.bullets[i2][3] % 3 == 2) {
                        if (this.bullets[i2][2] == 1) {
                            this.painter.drawImage(this.effectImages[this.bullets[i2][4]], this.bullets[i2][0], this.bullets[i2][1], 0, -this.cameraX,
                                    -this.cameraY);
                        } else {
                            this.painter.drawImageRegion(this.effectImages[this.bullets[i2][4]], this.bullets[i2][0], this.bullets[i2][1], 0, 2,
                                    -this.cameraX, -this.cameraY);
                        }
                    }
                    // When column 7 is 1, counters 101 and 102 play the two spark steps of
                    // animDefs[6]; later counters show no spark.
                    if (this.bullets[i2][7] == 1 && this.bullets[i2][3] >= 101 && this.bullets[i2][3] - 101 <= this.animDefs[6].length - 1) {
                        for (int j = 0; j < this.animFrames2[this.animDefs[6][this.bullets[i2][3] - 101]].length; j++) {
                            loadRect(this.frameBank, this.animFrames2[this.animDefs[6][this.bullets[i2][3] - 101]][j][0]);
                            if (this.bullets[i2][2] == 1) {
                                this.painter.drawImageFrame(this.effectImage, this.dx, this.dy,
                                        this.dw, this.dh, this.bullets[i2][0] + 12 + this.animFrames2[this.animDefs[6][this.bullets[i2][3] - 101]][j][1],
                                        this.bullets[i2][1] + 8 + this.animFrames2[this.animDefs[6][this.bullets[i2][3] - 101]][j][2], 0, 0,
                                        -this.cameraX, -this.cameraY);
                            } else {
                                this.painter.drawImageFrame(this.effectImage, this.dx, this.dy,
                                        this.dw, this.dh, (this.bullets[i2][0] - 10) + this.animFrames2[this.animDefs[6][this.bullets[i2][3] - 101]][j][1],
                                        this.bullets[i2][1] + 8 + this.animFrames2[this.animDefs[6][this.bullets[i2][3] - 101]][j][2], 0, 0,
                                        -this.cameraX, -this.cameraY);
                            }
                        }
                    }
                }
            }
        }
        for (int i3 = 0; i3 < this.bossPhase; i3++) {
            // Kinds 0 to 4 are sprites with 40-pixel culling; directions 1 and 0 use image 0 plain
            // or mirrored, 3 and 2 use image 2 plain or with transform 3.
            if (this.movers[i3][4] < 5) {
                if (this.movers[i3][0] <= this.cameraX + 240 && this.movers[i3][0] + 40 >= this.cameraX && this.movers[i3][1] + 40 >= this.cameraY && this.movers[i3][1] <= this.cameraY + 320) {
                    if (this.movers[i3][3] < 100) {
                        if (this.movers[i3][2] == 1) {
                            this.painter.drawImage(this.effectImages[0], this.movers[i3][0], this.movers[i3][1], 0, -this.cameraX,
                                    -this.cameraY);
                        } else if (this.movers[i3][2] == 0) {
                            this.painter.drawImageRegion(this.effectImages[0], this.movers[i3][0], this.movers[i3][1], 0, 2, -this.cameraX,
                                    -this.cameraY);
                        } else if (this.movers[i3][2] == 3) {
                            this.painter.drawImage(this.effectImages[2], this.movers[i3][0], this.movers[i3][1], 0, -this.cameraX,
                                    -this.cameraY);
                        } else if (this.movers[i3][2] == 2) {
                            this.painter.drawImageRegion(this.effectImages[2], this.movers[i3][0], this.movers[i3][1], 0, 3,
                                    -this.cameraX, -this.cameraY);
                        }
                    } else if (this.movers[i3][3] >= 100 && this.movers[i3][3] % 3 == 2) {
                        if (this.movers[i3][2] == 1) {
                            this.painter.drawImage(this.effectImages[1], this.movers[i3][0] + 2, this.movers[i3][1] - 15, 0, -this.cameraX,
                                    -this.cameraY);
                        } else if (this.movers[i3][2] == 0) {
                            this.painter.drawImageRegion(this.effectImages[1], this.movers[i3][0] + 2, this.movers[i3][1] - 15, 0, 2,
                                    -this.cameraX, -this.cameraY);
                        } else if (this.movers[i3][2] == 3) {
                            this.painter.drawImage(this.effectImages[3], this.movers[i3][0] - 15, this.movers[i3][1] - 2, 0, -this.cameraX,
                                    -this.cameraY);
                        } else if (this.movers[i3][2] == 2) {
                            this.painter.drawImageRegion(this.effectImages[1], this.movers[i3][0] - 15, this.movers[i3][1] - 2, 0, 3,
                                    -this.cameraX, -this.cameraY);
                        }
                    }
                    // Same two-step spark as bullets, placed at (-5, +15) for directions other
                    // than 0 and 1 and at (+3, +8) for those two.
                    if (this.movers[i3][3] >= 101 && this.movers[i3][3] - 101 <= this.animDefs[6].length - 1) {
                        for (int j2 = 0; j2 < this.animFrames2[this.animDefs[6][this.movers[i3][3] - 101]].length; j2++) {
                            loadRect(this.frameBank, this.animFrames2[this.animDefs[6][this.movers[i3][3] - 101]][j2][0]);
                            if (this.movers[i3][2] != 1 && this.movers[i3][2] != 0) {
                                this.painter.drawImageFrame(this.effectImage, this.dx, this.dy,
                                        this.dw, this.dh, (this.movers[i3][0] - 5) + this.animFrames2[this.animDefs[6][this.movers[i3][3] - 101]][j2][1],
                                        this.movers[i3][1] + 15 + this.animFrames2[this.animDefs[6][this.movers[i3][3] - 101]][j2][2], 0, 0,
                                        -this.cameraX, -this.cameraY);
                            } else {
                                this.painter.drawImageFrame(this.effectImage, this.dx, this.dy,
                                        this.dw, this.dh, (this.movers[i3][0] + 3) + this.animFrames2[this.animDefs[6][this.movers[i3][3] - 101]][j2][1],
                                        this.movers[i3][1] + 8 + this.animFrames2[this.animDefs[6][this.movers[i3][3] - 101]][j2][2], 0, 0,
                                        -this.cameraX, -this.cameraY);
                            }
                        }
                    }
                }
            } else if (this.movers[i3][4] != 6 && this.movers[i3][4] != 7) {
                // Kinds 6 to 10 skip culling and are hidden once the counter reaches 100 or y
                // reaches 10000.
                if (this.movers[i3][4] == 8) {
                    if (this.movers[i3][3] < 100 && this.movers[i3][1] < 10000) {
                        if (this.movers[i3][2] == 1) {
                            this.painter.drawImage(this.effectImages[11], this.movers[i3][0], this.movers[i3][1], 0, -this.cameraX,
                                    -this.cameraY);
                        } else if (this.movers[i3][2] == 0) {
                            this.painter.drawImageRegion(this.effectImages[11], this.movers[i3][0], this.movers[i3][1], 0, 2,
                                    -this.cameraX, -this.cameraY);
                        }
                    }
                } else if (this.movers[i3][4] != 9 && this.movers[i3][4] != 10) {
                    // Kind 5 plays the bomb animation step held in column 6, building each part
                    // from bomClickData; its culling box is widened 40 pixels to the left.
                    if (this.movers[i3][4] == 5 && this.movers[i3][0] - 40 <= this.cameraX + 240 && this.movers[i3][0] + 40 >= this.cameraX && this.movers[i3][1] + 40 >= this.cameraY && this.movers[i3][1] <= this.cameraY + 320) {
                        for (int j3 = 0; j3 < this.bombFrameData[this.movers[i3][6]].length; j3++) {
                            loadRect(this.bomClickData, this.bombFrameData[this.movers[i3][6]][j3][0]);
                            this.painter.drawImageFrame(this.bomImage, this.dx, this.dy,
                                    this.dw, this.dh, this.movers[i3][0] + this.bombFrameData[this.movers[i3][6]][j3][1],
                                    this.movers[i3][1] + this.bombFrameData[this.movers[i3][6]][j3][2], 0, 0,
                                    -this.cameraX, -this.cameraY);
                        }
                    }
                } else if (this.movers[i3][3] < 100 && this.movers[i3][1] < 10000) {
                    // Kinds 9 and 10 pick their image by flags[28] starting at index 12.
                    this.painter.drawImage(this.effectImages[12 + this.flags[28]], this.movers[i3][0],
                            this.movers[i3][1], 0, -this.cameraX, -this.cameraY);
                }
            } else if (this.movers[i3][3] < 100 && this.movers[i3][1] < 10000) {
                // Kinds 6 and 7 pass angles[column 5] as the draw transform.
                this.painter.drawImageRegion(this.effectImages[10], this.movers[i3][0], this.movers[i3][1], 0,
                        this.angles[this.movers[i3][5]], -this.cameraX, -this.cameraY);
            }
        }
    }

    /**
     * Draws each damage number one digit at a time from addFrames[2], with each glyph 12 by 16
     * pixels cut at x = digit * 12.
     */
    private void drawDamage() {
        if (null != this.buttonData) {
            for (int item_index = 0; item_index < this.buttonData.length; item_index++) {
                if (null != this.buttonData[item_index]) {
                    int damage = this.buttonData[item_index][0];
                    int digit_pos = this.buttonData[item_index][1];
                    int layer = this.buttonData[item_index][2];
                    int places = 4;
                    int remainder = damage;
                    int nonzero_flag = 0;
                    // The prefix sprite moves 12 pixels right per extra digit: a 3-digit value
                    // puts it at x - 8. Only a value whose digit count is exactly 1 skips it.
                    if (this.buttonData[item_index][4] == 1) {
                        int rest = damage;
                        int length = 0;
                        while (rest > 0) {
                            rest /= 10;
                            length++;
                        }
                        if (length != 1) {
                            this.painter.drawImage(this.spriteSheet, digit_pos - 32 + (12 * (length - 1)), (layer - 23) + 8, 0,
                                    -this.cameraX, -this.cameraY);
                        }
                    }

                    // digits from the highest place down; a zero is only drawn once a higher digit is non-zero
                    for (int k = places; k > 0; k--) {
                        int d1 = remainder / pow10(k);
                        remainder %= pow10(k);
                        // A zero digit above place 1 is drawn only if some higher place of damage
                        // is non-zero; the inner loop rescans those higher places to decide. Place
                        // 1 is always drawn, so a damage of 0 shows a single 0 at digit_pos.
                        if (d1 <= 0 && k != 1) {
                            int higher = 4;
                            int head = damage;
                            int tail = damage;
                            int z;
                            while (true) {
                                if (higher > k) {
                                    int digit = head / pow10(higher);
                                    tail %= pow10(higher);
                                    if (digit > 0) {
                                        z = 1;
                                        break;
                                    }
                                    head = tail;
                                    higher--;
                                } else {
                                    z = 0;
                                    break;
                                }
                            }
                            if (z != 0) {
                                this.painter.drawImageFrame(this.addFrames[2], d1 * 12, 0, 12, 16, digit_pos + (13 * (nonzero_flag - k)), layer, 0, 0, -this.cameraX,
                                        -this.cameraY);
                            }
                        } else {
                            if (nonzero_flag == 0) {
                                nonzero_flag = k;
                            }
                            this.painter.drawImageFrame(this.addFrames[2], d1 * 12, 0, 12, 16, digit_pos + (13 * (nonzero_flag - k)), layer, 0, 0, -this.cameraX,
                                    -this.cameraY);
                        }
                    }
                }
            }

        }
    }

    /**
     * Rebuilds questLog.hint for the current quest from its columns: 1 and 6 pick the completed
     * branch, 4 an NPC name, 7 a goal kind and 8 a goal entry. The hint is cleared first, so every
     * branch that sets nothing leaves it null.
     */
    private void updateQuestText() {
        if (this.questLog.current == -1) {
            this.questLog.hint = null;
            return;
        }
        this.questLog.hint = null;
        // Completed case: column 1 is 3 and column 6 is not -1, excluding level 31 in chapter 13.
        // Only chapters 13 and 25 get a fixed string; other chapters keep no hint.
        if (this.questLog.quests[this.questLog.current][1] == 3 && this.questLog.quests[this.questLog.current][6] != -1 && (this.level != 31 || this.chapter != 13)) {
            if (this.chapter == 13) {
                this.questLog.hint = "\u4efb\u52a1\u5b8c\u6210\uff0c\u83dc\u5355\u53ef\u9009\u56de\u6751";
                return;
            } else {
                if (this.chapter == 25) {
                    this.questLog.hint = "\u4efb\u52a1\u5b8c\u6210";
                    return;
                }
                return;
            }
        }
        // Column 6 of -1 selects a talk-to hint that puts npcNames[column 4] between two fixed
        // fragments.
        if (this.questLog.quests[this.questLog.current][6] == -1) {
            this.questLog.hint = new StringBuffer().append("\u548c").append(this.texts.npcNames[this.questLog.quests[this.questLog.current][4]]).append("\u5bf9\u8bdd").toString();
            return;
        }
        // Goal kinds 0 to 30 read as name, space, progress, slash, target; for example progress 3
        // and target 10 give "<name> 3/10", with the name from attributeNames and the target from
        // goals[kind][column 8][1].
        if (this.questLog.quests[this.questLog.current][7] <= 30) {
            this.questLog.hint = new StringBuffer().append(this.attributeNames[this.questLog.quests[this.questLog.current][7]]).append((" ")).append(this.questLog.progress[this.questLog.quests[this.questLog.current][7]]).append(("/")).append(this.questLog.goals[this.questLog.quests[this.questLog.current][7]][this.questLog.quests[this.questLog.current][8]][1]).toString();
            return;
        }
        // Goal kind 31 names an item taken from goals[31][entry][2] and counts progress[31]
        // against the same target column.
        if (this.questLog.quests[this.questLog.current][7] == 31) {
            this.questLog.hint = new StringBuffer().append(this.texts.itemNames[this.questLog.goals[this.questLog.quests[this.questLog.current][7]][this.questLog.quests[this.questLog.current][8]][2]]).append((" ")).append(this.questLog.progress[31]).append(("/")).append(this.questLog.goals[this.questLog.quests[this.questLog.current][7]][this.questLog.quests[this.questLog.current][8]][1]).toString();
            return;
        }
        this.questLog.hint = "\u9c7c\u80a0\u5347\u52302\u7ea7";
    }

    /**
     * Paints the hint only in chapters 13 and 25, while not paused and with a current quest;
     * chapter 13 draws it near the top left, chapter 25 at x 120, the middle of the 240-wide view
     * used by the culling.
     */
    private void drawQuestText() {
        if (null != this.questLog.hint && (this.chapter == 13 || this.chapter == 25) && this.questLog.current != -1 && !this.paused) {
            if (this.chapter == 13) {
                this.painter.drawText(16711680, this.questLog.hint, 0, 30, 0);
            } else {
                this.painter.drawText(16711680, this.questLog.hint, 120, 275, 17);
            }
        }
    }

}
