/*
 * Steps every level object in sprites2 once per call. Each object is a short array: slot 0 picks
 * its behaviour, slot 6 holds its state, slots 1 and 2 hold x and y, and slot 3 indexes boxWidths
 * and boxHeights for its size and frame; the remaining slots act as timers, counters or
 * parameters. The update reads shared player data (playerState, onGround, playerTop, boundY1,
 * boundY2, cellY, bottom), the tile grid and both bullet arrays. It writes results back into
 * flags, itemSlots, items, bonusScore, the hud counters and the other actor array, sprites.
 * computeBounds is called once before the loop, so whatever it sets is already in place for every
 * object in that pass.
 */
import javax.microedition.lcdui.Image;

public final class GameCore {
    /**
     * Pixel size of one map cell; positions are divided by it to find a cell, so x 40 lies in
     * column 2 and an offset of [5] * tileSize means [5] whole cells.
     */
    int tileSize = 16;
    public int level;
    public Image background;
    Image background2;
    private short[][] frameData;
    /**
     * Shared integer slots. This update clears 65 and 9 on every pass, sets 15 and 16 to 1 when a
     * pressure switch is released, and compares 15 against 20 and 16 against 6 to trigger types 12
     * and 14; slot 2 weighs against energy when a switch is pressed.
     */
    public int[] flags = new int[70];
    private byte[][] animDefs = {{18,19,20,21},{14,15,16,17},{11,12,13},{0,1,2,3},{4,5,6,7},{8,9,10},{15,17}};
    private int[][] itemSlots;
    /**
     * Player data read by the object update: [2] is compared with a switch's y, [3] is an action
     * code (10 pushes a block, 20 starts type 6, 22 changes the melee hit value), and [4] is the
     * facing direction, 0 meaning left for a pushed block.
     */
    public int[] playerState;
    public int maxHp = 100;
    public int level2 = 1;
    public int animFrame = 0;
    int bonusScore;
    int timeLimit = 500;
    private int playerTop;
    private int viewLeft;
    private int boundY1;
    private int boundY2;
    private int cellY;
    private int bottom;
    private int energy = 20;
    private short[] spriteWidths;
    private int attackMaxY;
    private int attackBottom;
    private int[] scoreTable;
    int[][] sprites;
    private int cameraX;
    private int cameraY;
    int tick;
    private int mapRows;
    private int mapCols;
    /**
     * Fixed-size pickup list; a null entry is a free slot, and a dying type 17 takes the first
     * free one.
     */
    private int[][] items;
    int coinCount;
    short[] spriteTypeTable;
    private byte[] explosionFrames;
    short[][] sprites2;
    private int activeSprite;
    /**
     * Widths looked up by an object's slot 3, so changing slot 3 changes both the drawn frame and
     * the collision box.
     */
    private int[] boxWidths;
    private int[] boxHeights;
    /**
     * Indexed [column][row][layer], with x / tileSize first; in layer 0, -1 means an empty cell
     * and a value above 0 stops a falling block.
     */
    private short[][][] tileMap;
    private short[][][] frameTable3;
    private int actorIndex;
    /**
     * Together with solidTileMax this is the range of tile values a pushed block may overlap
     * sideways; a value of 0 or more outside the range pushes the block out of that cell.
     */
    private int solidTileMin;
    private int solidTileMax;
    int[][] activeBullets;
    /**
     * Only the first bulletCount entries are live; [3] at 100 or more marks a bullet that has
     * already hit, and [4] minus 5 indexes bulletOffsetX and bulletOffsetY for its size.
     */
    private int[][] bullets;
    private int bulletCount;
    private byte[] bulletOffsetX;
    private byte[] bulletOffsetY;
    public boolean onGround;
    public boolean attacking2;
    public boolean cutscene;
    private boolean crouching;
    private boolean paused3;
    private boolean inRange;
    public LevelManager hud;

    // Updates every level object by its type ([0]) and state ([6]); types 4, 5 and 10 have no update here.
    private void updateSprites3() {
        // With no objects loaded nothing runs, and flags 65 and 9 keep their values from before.
        if (null != sprites2) {
            flags[65] = 0;
            // flags[9] is raised by a type 12 or 14 that triggers in this pass, which stops every
            // later 12 or 14 in the same pass from running its normal cycle.
            flags[9] = 0;
            computeBounds();
            for (int spriteIndex = 0; spriteIndex < sprites2.length; spriteIndex++) {
                // Types 0 and 1 move vertically between an origin in slot 8 and a point [5] cells
                // away. Type 0 goes up first in state 1, pauses in 3, comes back down in 2 and
                // pauses in 4; type 1 mirrors this, moving down in state 1 and up in 2. With [5] =
                // 3 and tileSize 16 the far leg ends after 48 pixels.
                if (sprites2[spriteIndex][0] == 0 || sprites2[spriteIndex][0] == 1) {
                    if (sprites2[spriteIndex][0] == 0 && sprites2[spriteIndex][6] == 1 || sprites2[spriteIndex][0] == 1 && sprites2[spriteIndex][6] == 2) {
                        moveEnemy(spriteIndex, 0, -4);
                        // The far leg stops on a distance of at least [5] * tileSize, but the
                        // return leg stops only when y equals slot 8 exactly.
                        if (sprites2[spriteIndex][0] == 0 && sprites2[spriteIndex][8] - sprites2[spriteIndex][2] >= sprites2[spriteIndex][5] * tileSize ||
                                sprites2[spriteIndex][0] == 1 && sprites2[spriteIndex][2] == sprites2[spriteIndex][8]) {
                            if (sprites2[spriteIndex][0] == 0) {
                                sprites2[spriteIndex][6] = 3;
                            } else {
                                sprites2[spriteIndex][6] = 4;
                            }
                        }
                    } else if (sprites2[spriteIndex][0] == 0 && sprites2[spriteIndex][6] == 2 || sprites2[spriteIndex][0] == 1 && sprites2[spriteIndex][6] == 1) {
                        moveEnemy(spriteIndex, 0, 4);
                        if (sprites2[spriteIndex][0] == 0 && sprites2[spriteIndex][2] == sprites2[spriteIndex][8] ||
                                sprites2[spriteIndex][0] == 1 && sprites2[spriteIndex][2] - sprites2[spriteIndex][8] >= sprites2[spriteIndex][5] * tileSize) {
                            if (sprites2[spriteIndex][0] == 0) {
                                sprites2[spriteIndex][6] = 4;
                            } else {
                                sprites2[spriteIndex][6] = 3;
                            }
                        }
                    } else if ((sprites2[spriteIndex][6] == 3 || sprites2[spriteIndex][6] == 4) && tickCounter(sprites2[spriteIndex], 7, 12)) {
                        if (sprites2[spriteIndex][6] == 3) {
                            sprites2[spriteIndex][6] = 2;
                        } else {
                            sprites2[spriteIndex][6] = 1;
                        }
                    }
                } else if (sprites2[spriteIndex][0] == 2 || sprites2[spriteIndex][0] == 3) {
                    if (sprites2[spriteIndex][0] == 2 && sprites2[spriteIndex][6] == 1 || sprites2[spriteIndex][0] == 3 && sprites2[spriteIndex][6] == 2) {
                        moveEnemy(spriteIndex, -4, 0);
                        if (sprites2[spriteIndex][0] == 2 && sprites2[spriteIndex][8] - sprites2[spriteIndex][1] >= sprites2[spriteIndex][5] * tileSize ||
                                sprites2[spriteIndex][0] == 3 && sprites2[spriteIndex][1] == sprites2[spriteIndex][8]) {
                            if (sprites2[spriteIndex][0] == 2) {
                                sprites2[spriteIndex][6] = 3;
                            } else {
                                sprites2[spriteIndex][6] = 4;
                            }
                        }
                    } else if (sprites2[spriteIndex][0] == 2 && sprites2[spriteIndex][6] == 2 || sprites2[spriteIndex][0] == 3 && sprites2[spriteIndex][6] == 1) {
                        moveEnemy(spriteIndex, 4, 0);
                        if (sprites2[spriteIndex][0] == 2 && sprites2[spriteIndex][1] == sprites2[spriteIndex][8] ||
                                sprites2[spriteIndex][0] == 3 && sprites2[spriteIndex][1] - sprites2[spriteIndex][8] >= sprites2[spriteIndex][5] * tileSize) {
                            if (sprites2[spriteIndex][0] == 2) {
                                sprites2[spriteIndex][6] = 4;
                            } else {
                                sprites2[spriteIndex][6] = 3;
                            }
                        }
                    } else if ((sprites2[spriteIndex][6] == 3 || sprites2[spriteIndex][6] == 4) && tickCounter(sprites2[spriteIndex], 7, 12)) {
                        if (sprites2[spriteIndex][6] == 3) {
                            sprites2[spriteIndex][6] = 2;
                        } else {
                            sprites2[spriteIndex][6] = 1;
                        }
                    }
                } else if (sprites2[spriteIndex][0] == 4 || sprites2[spriteIndex][0] == 5) {
                    // nothing to update for these types
                } else if (sprites2[spriteIndex][0] == 6) {
                    // Type 6 waits until the player performs action 20 inside a 32 by 48 box at
                    // its position, then stores the player's facing in slot 5 and starts its
                    // sequence.
                    if (sprites2[spriteIndex][6] == 1) {
                        if (playerState[3] == 20 && inWalkZone(sprites2[spriteIndex][1], sprites2[spriteIndex][1] + 32, sprites2[spriteIndex][2], sprites2[spriteIndex][2] + 48)) {
                            sprites2[spriteIndex][6] = 999;
                            sprites2[spriteIndex][5] = (short)playerState[4];
                        }
                    } else if (sprites2[spriteIndex][6] == 999) {
                        // Slot 7 steps through frameTable3 one entry per pass; after the last
                        // entry the object goes to state -1. With five entries that takes five
                        // passes.
                        sprites2[spriteIndex][7]++;
                        if (sprites2[spriteIndex][7] >= frameTable3.length) {
                            sprites2[spriteIndex][7] = 0;
                            sprites2[spriteIndex][6] = -1;
                        }
                    }
                } else if (sprites2[spriteIndex][0] == 7) {
                    if (sprites2[spriteIndex][6] == 1) {
                        // Type 7 is a 32 by 32 block that moves only while the player is doing
                        // action 10 and this block is activeSprite; a facing of 0 pushes it left.
                        if (playerState[3] == 10 && activeSprite == spriteIndex) {
                            if (playerState[4] == 0) {
                                // The step comes from slot 8: values 0 to 2 give 0, 3 to 5 give 1,
                                // and 6 to 8 give 3 instead of 2. For example, slot 8 = 7 gives 7
                                // / 3 = 2, which is replaced by 3.
                                if (sprites2[spriteIndex][8] / 3 == 2) {
                                    sprites2[spriteIndex][1] -= 3;
                                } else {
                                    sprites2[spriteIndex][1] -= sprites2[spriteIndex][8] / 3;
                                }
                            } else if (sprites2[spriteIndex][8] / 3 == 2) {
                                sprites2[spriteIndex][1] += 3;
                            } else {
                                sprites2[spriteIndex][1] += sprites2[spriteIndex][8] / 3;
                            }
                            // Slot 8 is handed to tickCounter with limit 9 after the move, so the
                            // next step is chosen from its new value.
                            tickCounter(sprites2[spriteIndex], 8, 9);
                            // Objects of type 10 or 5 are obstacles. On overlap the block is set
                            // flush against the side it pushed into: its x becomes the obstacle's
                            // right edge when moving left, or the obstacle's x minus 32 when
                            // moving right. Because switches 18 and 19 turn type 4 into 5 and
                            // back, they decide which of those objects block.
                            for (int j = 0; j < sprites2.length; j++) {
                                if ((sprites2[j][0] == 10 || sprites2[j][0] == 5) && sprites2[spriteIndex][1] < sprites2[j][1] + boxWidths[sprites2[j][3]] && sprites2[spriteIndex][1] + 32 > sprites2[j][1] && sprites2[spriteIndex][2] + 32 > sprites2[j][2] && sprites2[spriteIndex][2] < sprites2[j][2] + boxHeights[sprites2[j][3]]) {
                                    if (playerState[4] == 0) {
                                        sprites2[spriteIndex][1] = (short)(sprites2[j][1] + boxWidths[sprites2[j][3]]);
                                    } else {
                                        sprites2[spriteIndex][1] = (short)(sprites2[j][1] - 32);
                                    }
                                }
                            }
                        } else {
                            // When not being pushed, the step counter is cleared, so the next push
                            // starts again at step 0.
                            sprites2[spriteIndex][8] = 0;
                        }
                        // Gravity and side alignment run only while the block's left and right
                        // columns and the row under its bottom edge (y + 32) lie inside the map.
                        if (sprites2[spriteIndex][1] / tileSize >= 0 && (sprites2[spriteIndex][1] + 32) / tileSize < mapCols && (sprites2[spriteIndex][2] + 32) / tileSize >= 0 && (sprites2[spriteIndex][2] + 32) / tileSize < mapRows) {
                            // The block falls only when the cells under both bottom corners are
                            // empty (-1). Slot 7 adds speed: with slot 7 at 0 it falls 8, then 13,
                            // then 18, then 23 on every later pass, because slot 7 stops growing
                            // once 8 + slot 7 reaches 20.
                            if (tileMap[sprites2[spriteIndex][1] / tileSize][(sprites2[spriteIndex][2] + 32) / tileSize][0] == -1 && tileMap[(sprites2[spriteIndex][1] + 32) / tileSize][(sprites2[spriteIndex][2] + 32) / tileSize][0] == -1) {
                                sprites2[spriteIndex][2] += 8 + sprites2[spriteIndex][7];
                                if (8 + sprites2[spriteIndex][7] < 20) {
                                    sprites2[spriteIndex][7] += 5;
                                }
                                // Rows are scanned from the bottom edge minus the current speed
                                // down to the new bottom row. The first row with a solid tile
                                // under either corner places the block on top of it, so row 10
                                // gives y = 10 * 16 - 32 = 128. Setting j past the upper bound
                                // ends the scan.
                                for (int j = (sprites2[spriteIndex][2] + 32 - (8 + sprites2[spriteIndex][7])) / tileSize; j <= (sprites2[spriteIndex][2] + 32) / tileSize; j++) {
                                    if (tileMap[sprites2[spriteIndex][1] / tileSize][j][0] > 0 || tileMap[(sprites2[spriteIndex][1] + 32) / tileSize][j][0] > 0) {
                                        sprites2[spriteIndex][2] = (short)(j * tileSize - 32);
                                        j = (sprites2[spriteIndex][2] + 32) / tileSize + 1;
                                    }
                                }
                            } else if (tileMap[sprites2[spriteIndex][1] / tileSize][(sprites2[spriteIndex][2] + 16) / tileSize][0] >= 0 && (tileMap[sprites2[spriteIndex][1] / tileSize][(sprites2[spriteIndex][2] + 16) / tileSize][0] < solidTileMin || tileMap[sprites2[spriteIndex][1] / tileSize][(sprites2[spriteIndex][2] + 16) / tileSize][0] > solidTileMax)) {
                                sprites2[spriteIndex][1] = (short)(sprites2[spriteIndex][1] / tileSize * tileSize + tileSize);
                            } else if (tileMap[(sprites2[spriteIndex][1] + 32) / tileSize][(sprites2[spriteIndex][2] + 16) / tileSize][0] >= 0 && (tileMap[(sprites2[spriteIndex][1] + 32) / tileSize][(sprites2[spriteIndex][2] + 16) / tileSize][0] < solidTileMin || tileMap[(sprites2[spriteIndex][1] + 32) / tileSize][(sprites2[spriteIndex][2] + 16) / tileSize][0] > solidTileMax)) {
                                sprites2[spriteIndex][1] = (short)((sprites2[spriteIndex][1] + 32) / tileSize * tileSize - 32);
                            }
                        }
                    }
                } else if (sprites2[spriteIndex][0] == 8 || sprites2[spriteIndex][0] == 9) {
                    // Types 8 and 9 are pressure switches: states 1 and 2 are raised and states 3
                    // and 4 are pressed.
                    if (sprites2[spriteIndex][6] != 1 && sprites2[spriteIndex][6] != 2) {
                        // A pressed switch is released when playerState[2] no longer equals its y,
                        // or when the boundY1 to boundY2 span no longer overlaps x + 2 to x + 14.
                        // It then rises 2 pixels, shows frame 9 or 11, and sets flags[16] (from
                        // state 3) or flags[15] (from state 4) to 1.
                        if ((sprites2[spriteIndex][6] == 3 || sprites2[spriteIndex][6] == 4) && (playerState[2] != sprites2[spriteIndex][2] || boundY1 > sprites2[spriteIndex][1] + 16 - 2 || boundY2 < sprites2[spriteIndex][1] + 2)) {
                            if (sprites2[spriteIndex][6] == 3) {
                                sprites2[spriteIndex][2] -= 2;
                                sprites2[spriteIndex][3] = 9;
                                sprites2[spriteIndex][6] = 1;
                                flags[16] = 1;
                            } else {
                                sprites2[spriteIndex][2] -= 2;
                                sprites2[spriteIndex][3] = 11;
                                sprites2[spriteIndex][6] = 2;
                                flags[15] = 1;
                            }
                        }
                    } else if (onGround && energy - flags[2] * 5 < 0 && playerTop < sprites2[spriteIndex][2] + 2 && playerState[2] >= sprites2[spriteIndex][2] + 2 && playerTop <= sprites2[spriteIndex][2] + 6 && boundY1 <= sprites2[spriteIndex][1] + 16 - 2 && boundY2 >= sprites2[spriteIndex][1] + 2) {
                        // Pressing lowers the switch by 2 pixels, the same amount a release raises
                        // it, so y returns to its start after a full press and release.
                        if (sprites2[spriteIndex][6] == 1) {
                            sprites2[spriteIndex][3] = 10;
                            sprites2[spriteIndex][6] = 3;
                            sprites2[spriteIndex][2] += 2;
                            updateEnemyStates(spriteIndex);
                        } else {
                            sprites2[spriteIndex][2] += 2;
                            sprites2[spriteIndex][3] = 12;
                            sprites2[spriteIndex][6] = 4;
                            updateEnemyStates(spriteIndex);
                        }
                    }
                } else if (sprites2[spriteIndex][0] != 10) {
                    // Types 11 to 14 cycle through four states: 1 with frame 14, 2 with frame 15,
                    // 3 with frame 16, then 4 with frame 15, and back to 1. States 2 and 4 last
                    // one pass each. Types 11 and 13 wait in states 1 and 3 on tickCounter with
                    // limit slot 5 (or 12 when slot 5 is 0). Types 12 and 14 leave those states
                    // only when triggered.
                    if (sprites2[spriteIndex][0] >= 11 && sprites2[spriteIndex][0] <= 14) {
                        // A waiting type 12 or 14 in state 1 is triggered once flags[15] passes
                        // 20. It moves to state 2 and raises flags[9], so the cycle below skips it
                        // for the rest of this pass.
                        if (flags[15] > 20 && sprites2[spriteIndex][6] == 1 && (sprites2[spriteIndex][0] == 12 || sprites2[spriteIndex][0] == 14)) {
                            flags[9] = 1;
                            sprites2[spriteIndex][6] = 2;
                            sprites2[spriteIndex][3] = 15;
                            if (sprites2[spriteIndex][4] == 0 && sprites2[spriteIndex][6] != 4) {
                                // When slot 4 is 0, y is shifted by the old height minus the new
                                // height to keep the bottom edge fixed. For example, heights 16
                                // and 24 move y up by 8.
                                sprites2[spriteIndex][2] = (short)(sprites2[spriteIndex][2] + boxHeights[14] - boxHeights[15]);
                            }
                        }
                        // Likewise, a type 12 or 14 waiting in state 3 is triggered once flags[16]
                        // passes 6, and goes on to state 4.
                        if (flags[16] > 6 && sprites2[spriteIndex][6] == 3 && (sprites2[spriteIndex][0] == 12 || sprites2[spriteIndex][0] == 14)) {
                            flags[9] = 1;
                            sprites2[spriteIndex][6] = 4;
                            sprites2[spriteIndex][3] = 15;
                            if (sprites2[spriteIndex][4] == 0 && sprites2[spriteIndex][6] != 2) {
                                sprites2[spriteIndex][2] = (short)(sprites2[spriteIndex][2] + boxHeights[16] - boxHeights[15]);
                            }
                        }
                        if (flags[9] != 1 || sprites2[spriteIndex][0] == 11 || sprites2[spriteIndex][0] == 13) {
                            if (sprites2[spriteIndex][6] == 1) {
                                sprites2[spriteIndex][3] = 14;
                                if (sprites2[spriteIndex][0] == 11 || sprites2[spriteIndex][0] == 13) {
                                    if (sprites2[spriteIndex][5] != 0) {
                                        if (tickCounter(sprites2[spriteIndex], 7, sprites2[spriteIndex][5])) {
                                            sprites2[spriteIndex][6] = 2;
                                            sprites2[spriteIndex][3] = 15;
                                            if (sprites2[spriteIndex][4] == 0) {
                                                sprites2[spriteIndex][2] = (short)(sprites2[spriteIndex][2] + boxHeights[14] - boxHeights[sprites2[spriteIndex][3]]);
                                            }
                                        }
                                    } else if (tickCounter(sprites2[spriteIndex], 7, 12)) {
                                        sprites2[spriteIndex][6] = 2;
                                        sprites2[spriteIndex][3] = 15;
                                        if (sprites2[spriteIndex][4] == 0) {
                                            sprites2[spriteIndex][2] = (short)(sprites2[spriteIndex][2] + boxHeights[14] - boxHeights[sprites2[spriteIndex][3]]);
                                        }
                                    }
                                }
                            } else if (sprites2[spriteIndex][6] == 2) {
                                sprites2[spriteIndex][6] = 3;
                                sprites2[spriteIndex][3] = 16;
                                if (sprites2[spriteIndex][4] == 0) {
                                    sprites2[spriteIndex][2] = (short)(sprites2[spriteIndex][2] + boxHeights[15] - boxHeights[sprites2[spriteIndex][3]]);
                                }
                            } else if (sprites2[spriteIndex][6] == 3) {
                                if (sprites2[spriteIndex][0] == 11 || sprites2[spriteIndex][0] == 13) {
                                    if (sprites2[spriteIndex][5] != 0) {
                                        if (tickCounter(sprites2[spriteIndex], 7, sprites2[spriteIndex][5])) {
                                            sprites2[spriteIndex][6] = 4;
                                            sprites2[spriteIndex][3] = 15;
                                            if (sprites2[spriteIndex][4] == 0) {
                                                sprites2[spriteIndex][2] = (short)(sprites2[spriteIndex][2] + boxHeights[16] - boxHeights[sprites2[spriteIndex][3]]);
                                            }
                                        }
                                    } else if (tickCounter(sprites2[spriteIndex], 7, 12)) {
                                        sprites2[spriteIndex][6] = 4;
                                        sprites2[spriteIndex][3] = 15;
                                        if (sprites2[spriteIndex][4] == 0) {
                                            sprites2[spriteIndex][2] = (short)(sprites2[spriteIndex][2] + boxHeights[16] - boxHeights[sprites2[spriteIndex][3]]);
                                        }
                                    }
                                }
                            } else if (sprites2[spriteIndex][6] == 4) {
                                sprites2[spriteIndex][6] = 1;
                                sprites2[spriteIndex][3] = 14;
                                if (sprites2[spriteIndex][4] == 0) {
                                    sprites2[spriteIndex][2] = (short)(sprites2[spriteIndex][2] + boxHeights[15] - boxHeights[sprites2[spriteIndex][3]]);
                                }
                            }
                        }
                        // Any state other than 1 is dangerous. Overlapping the attack zone (with a
                        // 3-pixel inset on each side) costs maxHp / 5, which is 20 with the
                        // default 100, unless the player is attacking2, in a cutscene or
                        // crouching.
                        if (sprites2[spriteIndex][6] != 1) {
                            if (!attacking2 && !cutscene && !crouching && overlapsAttackZone(sprites2[spriteIndex][1] + 3, sprites2[spriteIndex][1] + boxWidths[sprites2[spriteIndex][3]] - 3, sprites2[spriteIndex][2], sprites2[spriteIndex][2] + boxHeights[sprites2[spriteIndex][3]])) {
                                damagePlayer(maxHp / 5);
                            }
                            // While paused3 is set, actors in sprites whose y lies within this
                            // object's height are put into state 6. By precedence a type 9 actor
                            // needs only that vertical match, while a type 12 must also overlap
                            // horizontally. Either way, slot 19 must be 0.
                            if (paused3 && null != sprites) {
                                for (int j = 0; j < sprites.length; j++) {
                                    if (sprites[j][2] >= sprites2[spriteIndex][2] && sprites[j][2] <= sprites2[spriteIndex][2] + boxHeights[sprites2[spriteIndex][3]] &&
                                            (sprites[j][0] == 9 || sprites[j][0] == 12 && sprites[j][1] <= sprites2[spriteIndex][1] + boxWidths[sprites2[spriteIndex][3]] && sprites[j][1] + spriteWidths[sprites[j][0] + 2] >= sprites2[spriteIndex][1]) &&
                                            sprites[j][19] == 0) {
                                        sprites[j][3] = 6;
                                        if (sprites[j][0] == 9) {
                                            sprites[j][12] = 6;
                                        } else {
                                            // A type 12 actor is marked in slot 19, so it is
                                            // caught only once; a type 9 actor is not marked.
                                            sprites[j][12] = 8;
                                            sprites[j][19] = 1;
                                        }
                                        sprites[j][14] = 6;
                                    }
                                }
                            }
                        }
                    } else if (sprites2[spriteIndex][0] == 15) {
                        if (sprites2[spriteIndex][6] == 1) {
                            // Type 15 counts down only while its 16 by 16 box touches the 240 by
                            // 320 view at cameraX, cameraY. Its delay is slot 5, or 20 when slot 5
                            // is 0 or less.
                            if (sprites2[spriteIndex][1] + 16 >= cameraX && sprites2[spriteIndex][1] <= cameraX + 240 && sprites2[spriteIndex][2] + 16 >= cameraY && sprites2[spriteIndex][2] <= cameraY + 320) {
                                if (sprites2[spriteIndex][5] > 0) {
                                    if (tickCounter(sprites2[spriteIndex], 7, sprites2[spriteIndex][5])) {
                                        sprites2[spriteIndex][6] = 2;
                                        if (sprites2[spriteIndex][3] == 17) {
                                            sprites2[spriteIndex][3] = 18;
                                        } else if (sprites2[spriteIndex][3] == 19) {
                                            sprites2[spriteIndex][3] = 20;
                                        }
                                    }
                                } else if (tickCounter(sprites2[spriteIndex], 7, 20)) {
                                    sprites2[spriteIndex][6] = 2;
                                    if (sprites2[spriteIndex][3] == 17) {
                                        sprites2[spriteIndex][3] = 18;
                                    } else if (sprites2[spriteIndex][3] == 19) {
                                        sprites2[spriteIndex][3] = 20;
                                    }
                                }
                            }
                        } else if (sprites2[spriteIndex][6] == 2) {
                            // The alternate frame (18 or 20) is shown until tickCounter with limit
                            // 4 reports true; then the base frame returns and the object goes to
                            // state 3.
                            if (tickCounter(sprites2[spriteIndex], 7, 4)) {
                                if (sprites2[spriteIndex][3] == 18) {
                                    sprites2[spriteIndex][3] = 17;
                                } else if (sprites2[spriteIndex][3] == 20) {
                                    sprites2[spriteIndex][3] = 19;
                                }
                                sprites2[spriteIndex][6] = 3;
                            }
                        } else if (sprites2[spriteIndex][6] == 3) {
                            // State 3 fires once and returns to 1. The base frame and slot 4
                            // choose the spawnProjectile arguments, and any slot 4 value not
                            // listed fires nothing.
                            sprites2[spriteIndex][6] = 1;
                            if (sprites2[spriteIndex][3] == 17) {
                                if (sprites2[spriteIndex][4] == 0) {
                                    spawnProjectile(1, spriteIndex, 1, 0);
                                } else if (sprites2[spriteIndex][4] == 1) {
                                    spawnProjectile(0, spriteIndex, 2, 0);
                                }
                            } else if (sprites2[spriteIndex][4] == 0) {
                                spawnProjectile(3, spriteIndex, 4, 0);
                            } else if (sprites2[spriteIndex][4] == 2) {
                                spawnProjectile(2, spriteIndex, 3, 0);
                            }
                        }
                    } else if (sprites2[spriteIndex][0] != 18 && sprites2[spriteIndex][0] != 19) {
                        if (sprites2[spriteIndex][0] == 16) {
                            // Type 16 is removed (state -1) once it leaves the view by more than
                            // 16 pixels sideways; with cameraX 100 that means x above 356 or x +
                            // 36 below 84.
                            if (sprites2[spriteIndex][6] == 1 && (sprites2[spriteIndex][1] > cameraX + 240 + 16 || sprites2[spriteIndex][1] + 36 < cameraX - 16)) {
                                sprites2[spriteIndex][6] = -1;
                            }
                        } else if (sprites2[spriteIndex][0] == 17) {
                            // Type 17 waits in state 1, switches to state 4 when tickCounter on
                            // slot 8 with limit 8 reports true, then moves to state 2 or 3. States
                            // 2 and 3 share one timed cycle before it returns to state 1. State
                            // 999 is its dying sequence.
                            if (sprites2[spriteIndex][6] == 1) {
                                if (tickCounter(sprites2[spriteIndex], 8, 8)) {
                                    sprites2[spriteIndex][6] = 4;
                                }
                            } else if (sprites2[spriteIndex][6] != 2 && sprites2[spriteIndex][6] != 3) {
                                if (sprites2[spriteIndex][6] == 4) {
                                    // In state 4, slot 10 alternates between +1 and -1 with the
                                    // parity of slot 8. It is cleared when the state ends, and
                                    // viewLeft compared with x chooses between state 3 and state
                                    // 2.
                                    if (sprites2[spriteIndex][8] % 2 == 1) {
                                        sprites2[spriteIndex][10] = 1;
                                    } else {
                                        sprites2[spriteIndex][10] = -1;
                                    }
                                    if (tickCounter(sprites2[spriteIndex], 8, 8)) {
                                        if (viewLeft >= sprites2[spriteIndex][1]) {
                                            sprites2[spriteIndex][6] = 3;
                                            sprites2[spriteIndex][10] = 0;
                                        } else {
                                            sprites2[spriteIndex][6] = 2;
                                            sprites2[spriteIndex][10] = 0;
                                        }
                                    }
                                } else if (sprites2[spriteIndex][6] == 999) {
                                    // Slot 8 counts frames of the dying sequence. Only on its
                                    // first frame does the reward apply: scoreTable[18] is added
                                    // to bonusScore while level2 is below 50, and a type 13 pickup
                                    // is placed in the first free items slot at x + 8, y + 33,
                                    // just under the 18 by 33 body.
                                    sprites2[spriteIndex][8]++;
                                    if (sprites2[spriteIndex][8] == 1) {
                                        if (level2 < 50) {
                                            bonusScore += scoreTable[18];
                                        }
                                        for (int j = 0; j < items.length; j++) {
                                            if (null == items[j]) {
                                                items[j] = new int[8];
                                                items[j][0] = 13;
                                                items[j][1] = sprites2[spriteIndex][1] + 8;
                                                items[j][2] = sprites2[spriteIndex][2] + 33;
                                                items[j][3] = 1;
                                                items[j][5] = items[j][3];
                                                // Setting j to the length stops the search after the
                                                // first free slot; when every slot is taken, no
                                                // pickup is created.
                                                j = items.length;
                                            }
                                        }
                                    }
                                    // The object ends (state -1) once slot 8 passes the last index
                                    // of explosionFrames.
                                    if (sprites2[spriteIndex][8] > explosionFrames.length - 1) {
                                        sprites2[spriteIndex][6] = -1;
                                        sprites2[spriteIndex][8] = 0;
                                    }
                                }
                            } else if (sprites2[spriteIndex][8] == 0) {
                                sprites2[spriteIndex][7]++;
                                if (sprites2[spriteIndex][7] >= 8) {
                                    sprites2[spriteIndex][8] = 1;
                                }
                            } else {
                                sprites2[spriteIndex][7]--;
                                if (sprites2[spriteIndex][7] <= 0) {
                                    sprites2[spriteIndex][8] = 0;
                                    sprites2[spriteIndex][6] = 1;
                                }
                            }
                            if (sprites2[spriteIndex][6] != 999 && sprites2[spriteIndex][6] >= 0) {
                                // Damage is taken only while slot 12 (hit points) is above 0 and
                                // slot 11 is 0. A melee hit sets itemSlots[slot 13][1] by attack
                                // kind (2 for animFrame 0, 5 for animFrame 2, 4 for action 22,
                                // otherwise 3) before calling layoutItemSlot with mode 0.
                                if (sprites2[spriteIndex][12] > 0 && sprites2[spriteIndex][11] == 0 && inWalkZone(sprites2[spriteIndex][1], sprites2[spriteIndex][1] + 18, sprites2[spriteIndex][2], sprites2[spriteIndex][2] + 33)) {
                                    if (animFrame == 0) {
                                        itemSlots[sprites2[spriteIndex][13]][1] = 2;
                                    } else if (animFrame == 2) {
                                        itemSlots[sprites2[spriteIndex][13]][1] = 5;
                                    } else if (playerState[3] == 22) {
                                        itemSlots[sprites2[spriteIndex][13]][1] = 4;
                                    } else {
                                        itemSlots[sprites2[spriteIndex][13]][1] = 3;
                                    }
                                    layoutItemSlot(attackBottom, attackMaxY, spriteIndex, 0);
                                }
                                if (null != bullets) {
                                    for (int j = 0; j < bulletCount; j++) {
                                        // A bullet hits when its box, sized by bulletOffsetX and
                                        // bulletOffsetY, overlaps the 18 by 33 body. Setting [3]
                                        // to 101 takes it out of the < 100 test, so one bullet
                                        // scores only once.
                                        if (bullets[j][3] < 100 && sprites2[spriteIndex][12] > 0 && sprites2[spriteIndex][11] == 0 && bullets[j][0] <= sprites2[spriteIndex][1] + 18 && bullets[j][0] + bulletOffsetX[bullets[j][4] - 5] >= sprites2[spriteIndex][1] && bullets[j][1] < sprites2[spriteIndex][2] + 33 && bullets[j][1] + bulletOffsetY[bullets[j][4] - 5] > sprites2[spriteIndex][2]) {
                                            layoutItemSlot(bullets[j][1], bullets[j][1] + bulletOffsetY[bullets[j][4] - 5], spriteIndex, 2);
                                            itemSlots[sprites2[spriteIndex][13]][1] = 1;
                                            bullets[j][3] = 101;
                                        }
                                    }
                                }
                                if (null != activeBullets) {
                                    // Exactly two activeBullets entries are tested, each with a
                                    // fixed box 36 wide running from its y + 4 to y + 7. These
                                    // entries are not marked after a hit.
                                    for (int j = 0; j < 2; j++) {
                                        if (activeBullets[j][3] < 100 && activeBullets[j][0] <= sprites2[spriteIndex][1] + 18 && activeBullets[j][0] + 36 >= sprites2[spriteIndex][1] && activeBullets[j][1] + 4 < sprites2[spriteIndex][2] + 33 && activeBullets[j][1] + 7 > sprites2[spriteIndex][2] && sprites2[spriteIndex][12] > 0 && sprites2[spriteIndex][11] == 0) {
                                            layoutItemSlot(activeBullets[j][1] + 4, activeBullets[j][1] + 7, spriteIndex, 1);
                                            itemSlots[sprites2[spriteIndex][13]][1] = 1;
                                        }
                                    }
                                }
                                // Once slot 11 is non-zero it runs up to 7 and then resets to 0.
                                // Starting from 1, that is six passes in which further hits are
                                // ignored.
                                if (sprites2[spriteIndex][11] > 0) {
                                    sprites2[spriteIndex][11]++;
                                    if (sprites2[spriteIndex][11] > 6) {
                                        sprites2[spriteIndex][11] = 0;
                                    }
                                }
                                // Slot 9 is 1 on odd slot 11 counts and 0 otherwise, so it toggles
                                // on every pass of that window.
                                if (sprites2[spriteIndex][11] % 2 == 1) {
                                    sprites2[spriteIndex][9] = 1;
                                } else {
                                    sprites2[spriteIndex][9] = 0;
                                }
                                // Running out of hit points starts the dying state with slot 8 at
                                // 0, so its first-frame reward is paid once. During hud stage 18
                                // with levelFlag set, this also adds one to levelCounters[31].
                                if (sprites2[spriteIndex][12] <= 0) {
                                    sprites2[spriteIndex][6] = 999;
                                    sprites2[spriteIndex][8] = 0;
                                    if (hud.levelFlag && hud.levelStage == 18) {
                                        hud.levelCounters[31]++;
                                    }
                                }
                            }
                        }
                    } else if (sprites2[spriteIndex][6] == 1) {
                        // For types 18 and 19 in state 1, the player's box (boundY1 to boundY2
                        // across, cellY to bottom down) is tested against the switch with a
                        // 4-pixel horizontal inset. Only a player who is not onGround sets inRange
                        // and records the switch in actorIndex.
                        if (boundY2 >= sprites2[spriteIndex][1] + 4 && boundY1 <= sprites2[spriteIndex][1] + boxWidths[sprites2[spriteIndex][3]] - 4 && bottom > sprites2[spriteIndex][2] && cellY <= sprites2[spriteIndex][2] + boxHeights[sprites2[spriteIndex][3]]) {
                            if (!onGround) {
                                inRange = true;
                                actorIndex = spriteIndex;
                            }
                        } else if (spriteIndex == actorIndex) {
                            inRange = false;
                        }
                    } else if (sprites2[spriteIndex][6] == 2) {
                        // State 2 flips the whole level: every type 4 or 5 becomes 5 if this
                        // switch is 18, or 4 if it is 19. Every other switch is set to the type
                        // this one is about to take, and each changed object gets its frame again
                        // from spriteTypeTable.
                        for (int j = 0; j < sprites2.length; j++) {
                            if (sprites2[j][0] == 4 || sprites2[j][0] == 5) {
                                if (sprites2[spriteIndex][0] == 18) {
                                    sprites2[j][0] = 5;
                                } else {
                                    sprites2[j][0] = 4;
                                }
                                sprites2[j][3] = spriteTypeTable[sprites2[j][0]];
                            }
                            if (spriteIndex != j && (sprites2[j][0] == 18 || sprites2[j][0] == 19)) {
                                if (sprites2[spriteIndex][0] == 18) {
                                    sprites2[j][0] = 19;
                                } else {
                                    sprites2[j][0] = 18;
                                }
                                sprites2[j][3] = spriteTypeTable[sprites2[j][0]];
                            }
                        }
                        // This switch flips last, so afterwards all switches share one type; for
                        // example, a type 18 turns the others into 19 and then becomes 19 itself.
                        if (sprites2[spriteIndex][0] == 18) {
                            sprites2[spriteIndex][0] = 19;
                        } else {
                            sprites2[spriteIndex][0] = 18;
                        }
                        sprites2[spriteIndex][3] = spriteTypeTable[sprites2[spriteIndex][0]];
                        sprites2[spriteIndex][6] = 1;
                    }
                }
            }
        }
    }
}
