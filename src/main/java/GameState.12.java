/*
 * Runs the per-tick checks of a tile-based stage. It tests the live rows of monsters against map
 * tiles, solid enemies rows, the player and the camera, then removes spent sprites. It finds which
 * dropSlots row the player overlaps and whether the player has reached the exit, and it drives the
 * end-of-stage and screen-transition sequences. All methods share state through fields: pixel
 * positions are divided by tileSize to index tileFlags, the camera window is 240 by 320, and the
 * flags array holds counters such as the fade level and the stage-end timers. updateExit leads to
 * advanceStage, which acts only after twenty calls, and updateTransition runs while paused2 is
 * set, then opens the screen chosen by returnScreen or endingType.
 */
import javax.microedition.lcdui.Image;

public final class GameState {


    /**
     * Pixel size of one map tile; every x or y is divided by it to index tileFlags, e.g. x 50 lies
     * in column 50 / 12 = 4.
     */
    int tileSize = 12;



    public int stage; private Image background; private Image digitImage; public Image[] enemyImages;



    private int loadProgress;
    public GameScreen2 renderer;
    public int stage2;



    public int[] flags;







    /**
     * One byte per stage number, set to 1 the first time advanceStage moves past that stage, so
     * its tally in extraBytes is raised only once.
     */
    private byte[] clearedStages;




    public int keyCode;
    public boolean actionPending;



    /**
     * Read here as [1] x, [2] bottom y and [4] facing, where facing 1 walks out past levelWidth on
     * the right and 0 off the left edge.
     */
    public int[] playerState;
    public int attack;
    public int chapter2;

    int energy;
    
    /**
     * Player's horizontal extent and top edge, tested with playerState[2] as the bottom when
     * checking overlap with dropSlots rows.
     */
    private int boxLeft; private int boxRight; private int attackTop;

    private short[] spriteWidths;
    /**
     * Damage per hazard kind: index 11 for kind 8, 16 for kinds 9 and 10, and 17 for kinds 6 and
     * 7.
     */
    private int[] damageAmounts;




    /**
     * Camera origin in pixels; sprites are culled against a 240 by 320 window starting here.
     */
    public int cameraX; public int cameraY; public int levelWidth;
    /**
     * Map size in tiles, used as the upper bound for every tileFlags lookup.
     */
    private int mapHeight; private int mapWidth;
    /**
     * Rows read as [0] kind, [1] x, [2] y and [5] facing; null rows are empty. Kind 31 is the
     * stage exit.
     */
    public int[][] dropSlots;




    public int[][] itemCounts;
    /**
     * Up to three lines, each aged by its counter in messageFlags and cleared after 12 ticks.
     */
    public String[] messageLines;





    private byte[] messageFlags;





    public int enemyIndex;







    /**
     * Rows read as [1] x and [2] y of a 24-pixel square. The first platformCount rows stop
     * projectiles, and the row at length - 4 is repositioned by kind 7 sprites.
     */
    short[][] enemies;

    private int platformCount;


    /**
     * Indexed [column][row][0] for a tile id; a tile blocks when its id is non-negative and
     * outside blockTileMin..blockTileMax.
     */
    private short[][][] tileFlags;


    /**
     * Inclusive range of tile ids that do not block sprites.
     */
    private int blockTileMin; private int blockTileMax;


    /**
     * Rows read as [0] x, [1] y, [2] direction (0 and 1 horizontal, 2 and 3 vertical), [3] state,
     * where 100 to 103 is the hit animation, and [4] kind.
     */
    private int[][] monsters;
    private int spriteCount;


    public boolean paused;
    public boolean paused2;

    public boolean bossActive3;



    public boolean bossDefeated;
    public boolean dead;

    private boolean cutscene;
    private boolean bossActive;


    public boolean nearEnemy;
    public boolean exitReached;


    private boolean actionLocked;
    public boolean animating2;





    public int chapter;





    private int endingType;
    public int returnScreen;
    public int menuMode;


    private byte[] extraBytes;
    int archiveSaved;


    private byte mood;


    public GameScreen messageBox;
    private int nextAction;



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
                    if (!this.dead && !this.cutscene && this.monsters[i][3] < 100 && ((this.monsters[i][2] == 0 || this.monsters[i][2] == 1) && this.inGoalArea(this.monsters[i][0] + 2, this.monsters[i][0] + 26, this.monsters[i][1] + 1, this.monsters[i][1] + 4) || (this.monsters[i][2] == 2 || this.monsters[i][2] == 3) && this.inGoalArea(this.monsters[i][0] + 1, this.monsters[i][0] + 4, this.monsters[i][1] + 2, this.monsters[i][1] + 26))) {
                        this.applyDamage(15 + this.attack);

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
                    // a hit plays for four ticks.
                    if (this.monsters[i][3] >= 100) {
                        int[] cc = this.monsters[i];
                        cc[3]++;
                        if (this.monsters[i][3] > 103) {
                            this.monsters[i][3] = 0;
                            this.monsters[i][1] = 10000;
                            this.spriteCount--;
                        }
                    }



                } else if (this.monsters[i][4] == 9 || this.monsters[i][4] == 10) {
                    // Kinds 9 and 10 use a 16 by 14 hit box.
                    if (!this.dead && !this.cutscene && this.monsters[i][3] < 100 && this.inGoalArea(this.monsters[i][0] + 1, this.monsters[i][0] + 16, this.monsters[i][1], this.monsters[i][1] + 14)) {
                        this.applyDamage(this.damageAmounts[16]);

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
                    if (!this.dead && !this.cutscene && this.monsters[i][3] < 100 && this.inGoalArea(this.monsters[i][0] + 1, this.monsters[i][0] + 18, this.monsters[i][1], this.monsters[i][1] + 3)) {
                        this.applyDamage(this.damageAmounts[11]);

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

                    if (!this.dead && !this.cutscene && this.monsters[i][3] < 100 && this.inGoalArea(this.monsters[i][0] + 1, this.monsters[i][0] + 30, this.monsters[i][1] + 1, this.monsters[i][1] + 30)) {
                        this.applyDamage(this.damageAmounts[17]);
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
     * Marks the dropSlots row the player overlaps through nearEnemy and enemyIndex, and ages the
     * message lines. When dropSlots is null nothing runs, including the message timers.
     */
    private void updateEnemyCollisions() {
        if (null != this.dropSlots) {
            for (int i = 0; i < this.dropSlots.length; i++) {
                if (null != this.dropSlots[i]) {
                    // A slot's box is 15 pixels wide and reaches 15 pixels up from its y.
                    if (!this.paused2 && this.boxLeft < this.dropSlots[i][1] + 15 && this.boxRight > this.dropSlots[i][1] && this.attackTop < this.dropSlots[i][2] && this.playerState[2] > this.dropSlots[i][2] - 15) {

                        // Only kinds 0, 1, 22 to 30 and 46 upward set the mark, and only while
                        // flags[13] is 0 and the game is not paused; kinds 2 to 21 and 31 to 45
                        // are passed over.
                        if ((this.dropSlots[i][0] <= 1 || this.dropSlots[i][0] >= 22) && (this.dropSlots[i][0] <= 30 || this.dropSlots[i][0] >= 46) && this.flags[13] == 0 && !this.paused) {
                            this.nearEnemy = true;
                            this.enemyIndex = i;
                        }
                    } else if (this.nearEnemy && this.enemyIndex == i && this.flags[13] == 0) {
                        this.nearEnemy = false;
                    }




                }
            }

            for (int i = 0; i < 3; i++) {
                if (null != this.messageLines[i] && !this.paused2) {
                    byte[] arrby = this.messageFlags;
                    int n = i;
                    arrby[n] = (byte)(arrby[n] + 1);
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
        if (!this.bossDefeated && !this.paused && null != this.dropSlots) {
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
        if (this.bossDefeated && !this.paused2 && !this.animating2) {
            // With bossActive or exitReached the player stays put while flags[33] counts ticks: 20
            // without a boss, 40 with one. A next stage of 18, or exitReached, advances on the
            // first tick. The return keeps the walk-out below from running.
            if (this.bossActive || this.exitReached) {
                flags[33]++;
                if (flags[33] >= 20 && !bossActive || flags[33] >= 40 && bossActive || stage + 1 == 18 || exitReached) {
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
                    byte[] arrby = this.extraBytes;
                    arrby[0] = (byte)(arrby[0] + 1);
                    this.clearedStages[this.stage + 1] = 1;
                }
            } else if (this.stage + 1 >= 7 && this.stage + 1 < 11) {
                if (this.clearedStages[this.stage + 1] == 0) {
                    byte[] arrby = this.extraBytes;
                    arrby[1] = (byte)(arrby[1] + 1);
                    this.clearedStages[this.stage + 1] = 1;
                }
            } else if (this.stage + 1 >= 13 && this.stage + 1 < 17) {
                if (this.clearedStages[this.stage + 1] == 0) {
                    byte[] arrby = this.extraBytes;
                    arrby[2] = (byte)(arrby[2] + 1);
                    this.clearedStages[this.stage + 1] = 1;
                }
            } else if (this.stage + 1 >= 19 && this.stage + 1 < 23) {
                if (this.clearedStages[this.stage + 1] == 0) {
                    byte[] arrby = this.extraBytes;
                    arrby[3] = (byte)(arrby[3] + 1);
                    this.clearedStages[this.stage + 1] = 1;
                }
            } else if (this.stage + 1 >= 25 && this.stage + 1 < 29 && this.clearedStages[this.stage + 1] == 0) {
                this.extraBytes[4] = (byte)(this.extraBytes[4] + 1);
                this.clearedStages[this.stage + 1] = 1;
            }

            // Chooses where play goes next. Next stage 18 jumps to stage 32; next 30 with mood 1
            // goes to stage 31; leaving 31 with exitReached saves and sets chapter 16; next 38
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
            } else if (this.stage == 31 && this.exitReached) {
                 this.saveState(1);
                this.chapter = 16;
                this.exitReached = false;
                this.resetLevel();
            } else if (this.stage + 1 == 38) {
                this.stage = 30;
                this.chapter = 2;
                this.nextAction = 1;
            } else {
                this.resetLevel();
                int one = 1;
                GameState gs;
                ((gs = this).chapter) = 17;
                (gs.archiveSaved) = one;
                this.flags[0] = 0;
            }
        }
    }

    /**
     * Switches to chapter 28 and reloads the shop page from "/ui/buysell.uid", with its
     * totalAttack reset to 0.
     */
    public final void showBuySell() {
        this.chapter = 28;
        // Clearing the reference first means a load that throws leaves shopPage null rather than
        // still pointing at the previous page.
        this.messageBox.shopPage = null;
        this.messageBox.shopPage = this.messageBox.uiManager.loadImage(new StringBuffer().append("/ui/").append("buysell.uid").toString());
        this.messageBox.shopPage.totalAttack = 0;
    }

    /**
     * Runs only while paused2 is set. flags[41] is a fade level from 0 to 6: it rises while
     * flags[44] is 0 and falls once flags[44] is positive.
     */
    private void updateTransition() {
        if (this.paused2) {
            if (this.flags[44] == 0) {
                this.flags[41]++;
                if (this.flags[41] > 6) {
                    this.flags[41] = 6;
                }
            }
            if (this.flags[44] > 0) {
                this.flags[41]--;
                // When the fade reaches 0, the transition ends: flags 43 and 44 and paused2 are
                // cleared, and the next screen opens.
                if (this.flags[41] <= 0) {
                    this.flags[41] = 0;
                    this.flags[43] = 0;
                    this.flags[44] = 0;
                    this.paused2 = false;
                    // With endingType 0, returnScreen 3 opens the weaponlvup.uid page as chapter
                    // 27 and 1 opens the shop page. 5 starts a scene only if one of itemCounts
                    // rows 29, 31, 32, 33 or 34 has a positive [1]. With endingType 2 the
                    // renwu.uid page opens as chapter 33 with its task lines built.
                    if (this.endingType == 0 && (this.returnScreen == 3 || this.returnScreen == 1 || this.returnScreen == 5 && (this.itemCounts[29][1] > 0 || this.itemCounts[31][1] > 0 || this.itemCounts[32][1] > 0 || this.itemCounts[33][1] > 0 || this.itemCounts[34][1] > 0))
                            ) {
                        if (this.returnScreen == 3) {
                            this.chapter = 27;
                            this.messageBox.openMainPage("weaponlvup.uid");
                        } else if (this.returnScreen == 1) {
                            this.showBuySell();
                        } else {
                            this.startScene("\u4ea4\u6362\u4e94\u5f69\u77f3\uff1f", 0, 0);
                            this.keyCode = 0;
                            this.actionPending = false;
                        }
                        this.actionPending = false;
                    } else if (this.endingType == 2) {
                        this.messageBox.openMainPage("renwu.uid");
                        this.chapter = 33;
                        this.messageBox.buildTaskLines();
                        this.messageBox.confirmFlag = 1;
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

    /**
     * Increments arr[index] and wraps it to 0 on reaching limit, e.g. with limit 4 the value goes
     * 3 then 0; an index outside arr throws.
     */
    private static void advanceCounter(int[] arr, int index, int limit) {
        arr[index]++;
        if (arr[index] >= limit) {
            arr[index] = 0;
        }
    }
}
