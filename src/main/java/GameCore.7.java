/*
 * Resolves the player's position each frame against moving platforms, a tile grid and solid sprite
 * objects, by adjusting playerState and several status fields. updatePlatformCollision first
 * carries the player along with a platform, then clamps x. It then tests in order: landing on
 * platform anchors, landing on sprites2 tops, landing on tiles, ceiling and wall hits, side pushes
 * and hazards from sprites, and finally whether support was lost. Many steps change playerState
 * and then call computeBounds before bounds fields are read again, so that order must be kept.
 * playerTop, prevTop and lastX carry the previous pass's position into the next call, where they
 * show which way a surface was crossed and let a blocked move be undone.
 */
import javax.microedition.lcdui.Image;

public final class GameCore {
    public int maxHp = 100;
    int tick;
    int timeLimit = 500;
    private short[] spriteState;
    /**
     * Indices read here: [1] horizontal position, [2] the vertical position that gets snapped to
     * tile and sprite tops, [3] a state code and [4] a direction value compared with 0 and 1.
     */
    public int[] playerState;
    private int[] dirCounters;
    /**
     * Row layout used here: [0] type, which also indexes spriteState; [1] x; [2] y; [3] size index
     * into boxWidths, boxHeights and frameOffsets; [6] status, where negative values and 999 are
     * skipped; [7] reach multiplier for type 17.
     */
    short[][] sprites2;
    /**
     * This method uses index 2 (compared against energy) and index 49 as a landing result: 0 none,
     * 1 blocked by tiles above, 2 landed on a sprite. It also passes the array to tickCounter with
     * index 4.
     */
    public int[] flags = new int[70];
    int coinCount;
    /**
     * Slot 0 holds the anchor of a type 14 platform and slot 1 a type 15 platform. They are
     * written in the landing block and read by the carry block at the top of the next call.
     */
    private int[] platformX;
    private int[] platformY;
    /**
     * Rows give [0] type, [1] x, [2] y and [5] a frame index into frameTable[type + 2].
     */
    int[][] sprites;
    /**
     * Indexed [column][row][0]. A negative value is empty. Values between solidTileMin and
     * solidTileMax do not block sideways or upward movement, and values at or below solidTileMax
     * count as open above a landing row.
     */
    private short[][][] tileMap;
    private int[] boxWidths;
    private int[] boxHeights;
    private int[] frameOffsets;
    private int feetOffset;
    private int airTime;
    /**
     * boundY1 and boundY2 are compared with x coordinates and divided into tileMap column indices,
     * so they act as horizontal extents.
     */
    private int boundY1;
    private int boundY2;
    private int bottom;
    private int cellY;
    private int baseX;
    private int bodyHeight;
    private int[] damageTable;
    private int mapRows;
    private int mapCols;
    int tileSize = 16;
    public int actionTimer = 0;
    public int guardTimer = 0;
    public boolean fadeOut = false;
    /**
     * With energy 20, the recurring test energy - flags[2] * 5 < 0 holds once flags[2] reaches 5.
     * The code forces this by assigning energy / 5 + 1, which is 20 / 5 + 1 = 5, giving 20 - 25 =
     * -5.
     */
    private int energy = 20;
    public boolean onGround;
    public boolean attacking2;
    private boolean airborne;
    private int playerTop;
    private int prevTop;
    private int hitInset;
    private int lastX;
    private int activeSprite;
    public boolean attacking = false;
    public boolean cutscene;
    private boolean flagA2;
    private int facing;
    private int dirOffsetA;
    private int dirOffsetB;
    private boolean crouching;
    public boolean paused2;
    private boolean active2;
    private boolean paused3;
    public boolean autoFire;
    private int cameraTargetX;
    private int viewLeft;
    private int viewRight;
    private int cameraY;
    private int cameraX;
    private int[] extraData;
    private short[][][][] frameTable;
    Image[] headFrames;
    Image background2;
    private int objX;
    private int objY;
    Image[] buttonFrames;
    public Image bigImage;
    public int chapter;
    private int solidTileMax;
    private int solidTileMin;

    // Resolves player movement against moving platforms, map tiles and sprites.
    private void updatePlatformCollision() {
        // j is reused as a loop index, a saved sprite y, a row index and a saved sprite index
        // across the blocks below.
        int j;
        // Carry the player along with a moving platform it stands on.
        if (paused3 && null != sprites) {
            for (j = 0; j < sprites.length; ++j) {
                if (sprites[j][0] != 14) {
                    if (sprites[j][0] != 15) {
                        continue;
                    }
                }
                for (int k = 0; k < frameTable[sprites[j][0] + 2][sprites[j][5]].length; ++k) {
                    if (frameTable[sprites[j][0] + 2][sprites[j][5]][k][0] != 27) {
                        continue;
                    }
                    objX = frameTable[sprites[j][0] + 2][sprites[j][5]][k][1] + sprites[j][1];
                    objY = frameTable[sprites[j][0] + 2][sprites[j][5]][k][2] + sprites[j][2];
                    // The player is carried only if it rested on that platform last pass: y equal
                    // to the stored anchor y plus 7, horizontal extent overlapping the 34-wide
                    // span from the stored anchor x, and the stored frame field equal to 3.
                    if (frameTable[sprites[j][0] + 2][sprites[j][5]][k][3] != 3 || (sprites[j][0] != 14 || dirCounters[0] != 3 || boundY1 > platformX[0] + 34 || boundY2 < platformX[0] || playerState[2] != platformY[0] + 7) && (sprites[j][0] != 15 || dirCounters[1] != 3 || boundY1 > platformX[1] + 34 || boundY2 < platformX[1] || playerState[2] != platformY[1] + 7)) {
                        continue;
                    }
                    if (sprites[j][0] == 14) {
                        // For example, a stored platformX[0] of 100 and a new objX of 103 move the
                        // player 3 to the right.
                        playerState[1] += objX - platformX[0];
                        playerState[2] += objY - platformY[0];
                    } else {
                        playerState[1] += objX - platformX[1];
                        playerState[2] += objY - platformY[1];
                    }
                }
            }
        }
        computeBounds();
        // Clamps x to 0..tick - baseX - 3; with tick 640 and baseX 20 the largest x is 617.
        if (!attacking2) {
            if (playerState[1] < 0) {
                playerState[1] = 0;
            } else if (playerState[1] + baseX + 3 > tick) {
                playerState[1] = tick - baseX - 3;
            }
        }
        if (null != tileMap && !paused2) {
            computeBounds();
            // Cleared each pass so a stale blocked or landed result cannot carry over.
            flags[49] = 0;
            if (paused3 && null != sprites) {
                for (int i = 0; i < sprites.length; ++i) {
                    if (sprites[i][0] == 14) {
                        for (j = 0; j < frameTable[sprites[i][0] + 2][sprites[i][5]].length; ++j) {
                            if (frameTable[sprites[i][0] + 2][sprites[i][5]][j][0] == 27) {
                                objX = frameTable[sprites[i][0] + 2][sprites[i][5]][j][1] + sprites[i][1];
                                objY = frameTable[sprites[i][0] + 2][sprites[i][5]][j][2] + sprites[i][2];
                                // The player lands on the platform top only while the descending
                                // test holds, the horizontal extents overlap the 34-wide span, and
                                // the previous top was above the stored anchor y plus 7. This
                                // means the surface was crossed from above this pass.
                                if (frameTable[sprites[i][0] + 2][sprites[i][5]][j][3] == 3 && onGround && (energy - flags[2] * 5) < 0 && boundY1 <= objX + 34 && boundY2 >= objX && bottom >= objY + 7 && cellY < objY + 21 && playerTop < platformY[0] + 7) {
                                    playerTop = playerState[2];
                                    playerState[2] = objY + 7;
                                    resetState();
                                    if (actionTimer == 49 || actionTimer == 51) {
                                        attacking = false;
                                    }
                                }
                                // The anchor is stored even without a landing, so the carry step
                                // on the next pass can measure movement.
                                platformY[0] = objY;
                                platformX[0] = objX;
                                dirCounters[0] = frameTable[sprites[i][0] + 2][sprites[i][5]][j][3];
                            }
                        }
                    }
                    if (sprites[i][0] == 15) {
                        for (j = 0; j < frameTable[sprites[i][0] + 2][sprites[i][5]].length; ++j) {
                            if (frameTable[sprites[i][0] + 2][sprites[i][5]][j][0] == 27) {
                                objX = frameTable[sprites[i][0] + 2][sprites[i][5]][j][1] + sprites[i][1];
                                objY = frameTable[sprites[i][0] + 2][sprites[i][5]][j][2] + sprites[i][2];
                                if (frameTable[sprites[i][0] + 2][sprites[i][5]][j][3] == 3 && onGround && (energy - flags[2] * 5) < 0 && boundY1 <= objX + 34 && boundY2 >= objX && bottom >= objY + 7 && cellY < objY + 21 && playerTop < platformY[1] + 7) {
                                    playerTop = playerState[2];
                                    playerState[2] = objY + 7;
                                    resetState();
                                    if (actionTimer == 49 || actionTimer == 51) {
                                        attacking = false;
                                    }
                                }
                                platformY[1] = objY;
                                platformX[1] = objX;
                                dirCounters[1] = frameTable[sprites[i][0] + 2][sprites[i][5]][j][3];
                            }
                        }
                    }
                }
            }
            int i;
            // Landing on solid sprites is checked only while onGround is set, the same flag that
            // is raised when support is lost.
            if (null != sprites2 && onGround) {
                computeBounds();
                for (i = 0; i < sprites2.length; ++i) {
                    // Only sprites inside a 240 by 320 window from cameraX/cameraY, plus their
                    // width or 32, are considered.
                    if (sprites2[i][6] >= 0 && sprites2[i][6] != 999 && spriteState[sprites2[i][0]] != -1 && sprites2[i][1] <= cameraX + 240 && sprites2[i][1] + boxWidths[sprites2[i][3]] >= cameraX && sprites2[i][2] <= cameraY + 320 && sprites2[i][2] + 32 >= cameraY) {
                        // Types 0 and 1 accept a previous top up to 4 above the sprite top, so the
                        // player can still land after sinking slightly into them.
                        if (energy - flags[2] * 5 < 0 && hitTest(i, boundY1, boundY2, playerState[2]) && (playerTop < sprites2[i][2] + frameOffsets[sprites2[i][3]] || (sprites2[i][0] == 0 || sprites2[i][0] == 1) && playerTop - 4 <= sprites2[i][2] + frameOffsets[sprites2[i][3]])) {
                            if (sprites2[i][0] == 16 || sprites2[i][0] == 7 || sprites2[i][0] == 4 || sprites2[i][0] == 5) {
                                j = sprites2[i][2];
                                // Looks at the sprite's row and up to three rows above it. If a
                                // tile sits there with open rows over it and the player was above
                                // that row, flags[49] becomes 1 and the sprite landing is skipped
                                // in favour of the tile.
                                for (int l = j / tileSize; l >= j / tileSize - 3; --l) {
                                    for (int m = boundY1 / tileSize; m <= boundY2 / tileSize; ++m) {
                                        if (l >= 0 && l < mapRows && tileMap[m][l][0] >= 0 && playerTop < l * tileSize && (l - 1 < 0 || (l - 1 >= 0 && tileMap[m][l - 1][0] <= solidTileMax)) && (l - 2 <= 0 || (l - 2 >= 0 && tileMap[m][l - 2][0] <= solidTileMax)) && (l - 3 <= 0 || (l - 3 >= 0 && tileMap[m][l - 3][0] <= solidTileMax))) {
                                            flags[49] = 1;
                                        }
                                    }
                                }
                                // For type 4, a tile in the row above the sprite also blocks
                                // landing when the player approaches from the side facing it.
                                // lastX and playerState[4] decide the side, with the far edge at x
                                // + 3 * tileSize.
                                if (sprites2[i][0] == 4 && flags[49] == 0) {
                                    j = j / tileSize - 1;
                                    for (int l = boundY1 / tileSize; l <= boundY2 / tileSize; ++l) {
                                        if (j >= 0 && j < mapRows && tileMap[l][j][0] >= solidTileMax) {
                                            if (playerState[4] == 1 && sprites2[i][1] >= l * tileSize && lastX <= sprites2[i][1]) {
                                                flags[49] = 1;
                                            } else if (playerState[4] == 0 && sprites2[i][1] + 3 * tileSize <= l * tileSize + tileSize && lastX >= sprites2[i][1] + 3 * tileSize) {
                                                flags[49] = 1;
                                            }
                                        }
                                    }
                                }
                            }
                            if (flags[49] != 1) {
                                playerTop = playerState[2];
                                playerState[2] = sprites2[i][2] + frameOffsets[sprites2[i][3]];
                                j = i;
                                // When sprites overlap, the smallest top wins. For example, tops
                                // at 120 and 112 leave y at 112, so the player rests on the higher
                                // one.
                                for (int ll = 0; ll < sprites2.length; ++ll) {
                                    if (ll != j && sprites2[ll][6] >= 0 && sprites2[ll][6] != 999 && spriteState[sprites2[ll][0]] != -1 && sprites2[ll][1] <= cameraX + 240 && sprites2[ll][1] + boxWidths[sprites2[ll][3]] >= cameraX && sprites2[ll][2] <= cameraY + 320 && sprites2[ll][2] + 32 >= cameraY && hitTest(ll, boundY1, boundY2, playerState[2]) && (playerTop < sprites2[ll][2] + frameOffsets[sprites2[ll][3]] || (sprites2[ll][0] == 0 || sprites2[ll][0] == 1) && playerTop - 4 <= sprites2[ll][2] + frameOffsets[sprites2[ll][3]]) && sprites2[ll][2] + frameOffsets[sprites2[ll][3]] < playerState[2]) {
                                        playerState[2] = sprites2[ll][2] + frameOffsets[sprites2[ll][3]];
                                    }
                                }
                                if (actionTimer == 49 || actionTimer == 51) {
                                    attacking = false;
                                }
                                // Value 2 defers resetState until the loop ends.
                                flags[49] = 2;
                                computeBounds();
                                // Pushes i past the end, so the i < sprites2.length test just
                                // below fails and the outer loop stops after one landing.
                                i = sprites2.length + 1;
                            }
                        }
                        // This side and ceiling check applies only to sprites whose spriteState is
                        // 0. It runs while the descending test fails, or in autoFire mode for
                        // types above 3 when nothing was blocked.
                        if (i < sprites2.length && (energy - flags[2] * 5 >= 0 || (autoFire && sprites2[i][0] > 3 && flags[49] == 0)) && spriteState[sprites2[i][0]] == 0) {
                            // When not descending, an overlap found by hitTest with the view
                            // narrowed by 1 is required. Otherwise (the autoFire path) a manual
                            // box test is used, with a 2-pixel inset for types 8 and 9 and a check
                            // that the previous top was at or below the sprite's feet offset.
                            if (energy - flags[2] * 5 < 0 || !hitTest(i, viewLeft + 1, viewRight - 1, bottom - 1)) {
                                if (energy - flags[2] * 5 >= 0) {
                                    continue;
                                }
                                feetOffset = frameOffsets[sprites2[i][3]];
                                if (sprites2[i][0] != 8 && sprites2[i][0] != 9) {
                                    hitInset = 0;
                                } else {
                                    hitInset = 2;
                                }
                                if (!(viewLeft + 1 <= sprites2[i][1] + boxWidths[sprites2[i][3]] - hitInset && viewRight - 1 >= sprites2[i][1] + hitInset && prevTop >= sprites2[i][2] + feetOffset && cellY < sprites2[i][2] + boxHeights[sprites2[i][3]])) {
                                    continue;
                                }
                            }
                            // Undoes this frame's horizontal move and camera target, then retests.
                            // If the player still overlaps, the hit came from below: the player is
                            // placed 45 + 1 under the sprite's box bottom and made to descend.
                            playerState[1] = lastX;
                            cameraX = cameraTargetX;
                            computeBounds();
                            if (sprites2[i][0] != 2 && sprites2[i][0] != 3 && hitTest(i, viewLeft, viewRight, bottom - 1) || ((sprites2[i][0] == 2 || sprites2[i][0] == 3) && hitTest(i, viewLeft + 4, viewRight - 4, bottom - 1))) {
                                flags[2] = energy / 5 + 1;
                                playerState[2] = sprites2[i][2] + boxHeights[sprites2[i][3]] + 45 + 1;
                                playerTop = playerState[2];
                                computeBounds();
                                playerState[3] = 3;
                            }
                            if ((sprites2[i][0] <= 3) && !attacking2 && !cutscene && !crouching) {
                                // Types 0 to 3 cost a fifth of maxHp, which is 20 for maxHp 100,
                                // unless attacking2, cutscene or crouching is set.
                                damagePlayer(maxHp / 5);
                            }
                            // Ends the sprite loop after the first collision is resolved.
                            i = sprites2.length;
                        }
                    }
                }
                if (flags[49] == 2) {
                    resetState();
                    flags[49] = 0;
                }
            }
            if (onGround) {
                // A top above the map pushes y to bodyHeight + 1 and forces the descending state.
                if (cellY < 0) {
                    playerState[2] = bodyHeight + 1;
                    computeBounds();
                    flags[2] = energy / 5 + 1;
                    playerState[3] = 3;
                }
                if (energy - flags[2] * 5 < 0) {
                    // Scans every row the feet passed between the last pass and now. The player
                    // lands at row i when it holds a tile, the three rows above are open, and the
                    // previous y was at or above the row top. With tileSize 16, moving from y 76
                    // to 83 checks rows 4 and 5, and row 5 snaps y to 80.
                    for (i = playerTop / tileSize; i <= playerState[2] / tileSize; ++i) {
                        for (j = boundY1 / tileSize; j <= boundY2 / tileSize; ++j) {
                            if (i - 1 >= 0 && i < mapRows && tileMap[j][i][0] >= 0 && tileMap[j][i - 1][0] <= solidTileMax && (i - 2 < 0 || tileMap[j][i - 2][0] <= solidTileMax) && (i - 3 < 0 || tileMap[j][i - 3][0] <= solidTileMax) && playerTop <= i * tileSize) {
                                playerTop = playerState[2];
                                playerState[2] = i * tileSize;
                                if (actionTimer == 49 || actionTimer == 51) {
                                    attacking = false;
                                }
                                resetState();
                                computeBounds();
                                // Both indices are pushed past their ends so only the first
                                // landing row is used.
                                i = playerState[2] / tileSize + 1;
                                j = boundY2 / tileSize + 1;
                            }
                        }
                    }
                }
                // Tile walls and ceilings are checked while rising, or always in autoFire mode.
                if (energy - flags[2] * 5 >= 0 || autoFire) {
                    for (i = viewLeft / tileSize; i <= viewRight / tileSize; ++i) {
                        // Scans from the previous top row upward to the current top row. Any
                        // blocking tile undoes the horizontal move first.
                        for (int n = prevTop / tileSize; n >= cellY / tileSize; --n) {
                            if (i >= 0 && i < mapCols && n >= 0 && n < mapRows && tileMap[i][n][0] >= 0 && (tileMap[i][n][0] < solidTileMin || tileMap[i][n][0] > solidTileMax)) {
                                playerState[1] = lastX;
                                cameraX = cameraTargetX;
                                computeBounds();
                                n = cellY / tileSize - 1;
                                i = viewRight / tileSize + 1;
                            }
                        }
                    }
                    for (i = viewLeft / tileSize; i <= viewRight / tileSize; ++i) {
                        for (int n = prevTop / tileSize; n >= cellY / tileSize; --n) {
                            if (i >= 0 && i < mapCols && n >= 0 && n < mapRows && tileMap[i][n][0] >= 0 && (tileMap[i][n][0] < solidTileMin || tileMap[i][n][0] > solidTileMax)) {
                                playerTop = playerState[2];
                                // Places the player so its top sits under the blocking tile. With
                                // tileSize 16 and row 3 this gives 3 * 16 + 16 + 46 = 110.
                                playerState[2] = n * tileSize + tileSize + 45 + 1;
                                computeBounds();
                                flags[2] = energy / 5 + 1;
                                playerState[3] = 3;
                                i = viewRight / tileSize + 1;
                                n = cellY / tileSize - 1;
                            }
                        }
                    }
                }
            }
            computeBounds();
            // Side pushes run only when the whole body lies inside the map. This bounds check also
            // keeps the tileMap accesses below in range.
            if (viewLeft / tileSize >= 0 && viewRight / tileSize < mapCols && cellY / tileSize >= 0 && bottom / tileSize < mapRows) {
                for (i = cellY / tileSize; i <= (bottom - 1) / tileSize; ++i) {
                    if (i >= 0 && i < mapRows) {
                        if (tileMap[viewRight / tileSize][i][0] >= 0 && (tileMap[viewRight / tileSize][i][0] < solidTileMin || tileMap[viewRight / tileSize][i][0] > solidTileMax)) {
                            // A blocking tile at the right edge puts x just left of that column.
                            // For example, viewRight 100 with tileSize 16 gives column 6, so x =
                            // 96 - baseX - 1 + dirOffsetB.
                            playerState[1] = viewRight / tileSize * tileSize - baseX - 1 + dirOffsetB;
                            i = (bottom - 1) / tileSize + 1;
                        } else if (tileMap[viewLeft / tileSize][i][0] >= 0 && (tileMap[viewLeft / tileSize][i][0] < solidTileMin || tileMap[viewLeft / tileSize][i][0] > solidTileMax)) {
                            playerState[1] = viewLeft / tileSize * tileSize + tileSize - dirOffsetA;
                            i = (bottom - 1) / tileSize + 1;
                        }
                    }
                }
                computeBounds();
                if (null != sprites2) {
                    computeBounds();
                    for (i = 0; i < sprites2.length; ++i) {
                        // Side pushes apply only to solid sprites (spriteState 0) with a live
                        // status inside the camera window.
                        if (spriteState[sprites2[i][0]] != 0 || sprites2[i][6] == 999 || sprites2[i][6] < 0 || sprites2[i][1] > cameraX + 240 || sprites2[i][1] + 32 < cameraX || sprites2[i][2] > cameraY + 320 || sprites2[i][2] + 32 < cameraY) {
                            continue;
                        }
                        if ((sprites2[i][0] != 7 && hitTest(i, viewLeft, viewRight, bottom - 1)) || (sprites2[i][0] == 7 && hitTest(i, viewLeft, viewRight, bottom - 1))) {
                            // Touching a type 7 sprite in state 1 switches to state 10 and records
                            // the sprite in activeSprite.
                            if (sprites2[i][0] == 7 && playerState[3] == 1) {
                                playerState[3] = 10;
                                activeSprite = i;
                                advanceAnimation(playerState, 0);
                            }
                            if (sprites2[i][0] == 7) {
                                // The side of the push follows which edge of the sprite the
                                // player's extent crosses. Other types also push left when facing
                                // 1 and fully inside the sprite.
                                if (viewRight >= sprites2[i][1] && viewLeft < sprites2[i][1]) {
                                    playerState[1] = sprites2[i][1] - baseX - 1 + dirOffsetB;
                                } else {
                                    playerState[1] = sprites2[i][1] + boxWidths[sprites2[i][3]] + 1 - dirOffsetA;
                                }
                            } else if ((viewRight >= sprites2[i][1] && viewLeft < sprites2[i][1]) || (playerState[4] == 1 && viewRight <= sprites2[i][1] + boxWidths[sprites2[i][3]] && viewLeft >= sprites2[i][1])) {
                                playerState[1] = sprites2[i][1] - baseX - 1 + dirOffsetB;
                            } else {
                                playerState[1] = sprites2[i][1] + boxWidths[sprites2[i][3]] + 1 - dirOffsetA;
                            }
                            if ((sprites2[i][0] <= 3) && !attacking2 && !cutscene && !crouching) {
                                damagePlayer(maxHp / 5);
                            }
                            computeBounds();
                        }
                        if (sprites2[i][0] != 17 || sprites2[i][6] == 999) {
                            continue;
                        }
                        if (sprites2[i][6] != 3) {
                            // A type 17 sprite hurts within 7 pixels of its box, extended by [7]
                            // << 3 to the left, or to the right when [6] is 3. For example, [7] =
                            // 2 widens the zone by 16.
                            if (boundY1 <= sprites2[i][1] + boxWidths[sprites2[i][3]] + 7 && boundY2 >= sprites2[i][1] - 7 - (sprites2[i][7] << 3) && bottom > sprites2[i][2] + 10 && cellY < sprites2[i][2] + boxHeights[sprites2[i][3]]) {
                                damagePlayer(damageTable[18]);
                            }
                            continue;
                        }
                        if (boundY1 <= sprites2[i][1] + boxWidths[sprites2[i][3]] + 7 + (sprites2[i][7] << 3) && boundY2 >= sprites2[i][1] - 7 && bottom > sprites2[i][2] + 10 && cellY < sprites2[i][2] + boxHeights[sprites2[i][3]]) {
                            damagePlayer(damageTable[18]);
                        }
                    }
                    // Marks flagA2 when the player, with onGround clear, stands exactly on a
                    // sprite top over its horizontal span. This counts as support.
                    for (i = 0; i < sprites2.length; ++i) {
                        if (sprites2[i][6] == -1 || spriteState[sprites2[i][0]] == -1) {
                            continue;
                        }
                        if (sprites2[i][0] != 8 && sprites2[i][0] != 9) {
                            hitInset = 0;
                        } else {
                            hitInset = 2;
                        }
                        if (!onGround && playerState[2] == sprites2[i][2] + frameOffsets[sprites2[i][3]] && boundY1 <= sprites2[i][1] + boxWidths[sprites2[i][3]] - hitInset && boundY2 >= sprites2[i][1] + hitInset) {
                            flagA2 = true;
                        }
                    }
                }
                if (paused3 && null != sprites) {
                    for (i = 0; i < sprites.length; ++i) {
                        if (sprites[i][0] != 14) {
                            if (sprites[i][0] != 15) {
                                continue;
                            }
                        }
                        for (int k = 0; k < frameTable[sprites[i][0] + 2][sprites[i][5]].length; ++k) {
                            if (frameTable[sprites[i][0] + 2][sprites[i][5]][k][0] != 27 || frameTable[sprites[i][0] + 2][sprites[i][5]][k][3] != 3) {
                                continue;
                            }
                            objX = frameTable[sprites[i][0] + 2][sprites[i][5]][k][1] + sprites[i][1];
                            objY = frameTable[sprites[i][0] + 2][sprites[i][5]][k][2] + sprites[i][2];
                            // The same support test for platform anchors: y equal to anchor y plus
                            // 7 and overlap with the 34-wide span.
                            if (!onGround && playerState[2] == objY + 7 && boundY1 <= objX + 34 && boundY2 >= objX) {
                                flagA2 = true;
                            }
                        }
                    }
                }
                computeBounds();
                if (!onGround) {
                    // Standing exactly on the top of a tile row below also counts as support and
                    // clears airborne.
                    for (i = boundY1 / tileSize; i <= boundY2 / tileSize; ++i) {
                        if (bottom / tileSize >= 0 && bottom / tileSize < mapRows && i >= 0 && i < mapCols && tileMap[i][bottom / tileSize][0] >= 0 && playerState[2] == bottom / tileSize * tileSize) {
                            airborne = false;
                            i = viewRight / tileSize + 1;
                        }
                    }
                    // Without tile, sprite or platform support the player is switched into the
                    // onGround mode that enables the landing checks above, y returns to the
                    // previous value and the descending test is forced.
                    if (airborne && !flagA2) {
                        onGround = true;
                        airTime = 0;
                        flags[2] = energy / 5 + 1;
                        playerState[2] = playerTop;
                        facing = playerState[4];
                        if (playerState[3] != 4 && playerState[3] != 5) {
                            // States 6 and 9 add 15 to y when isPathClear reports false.
                            if ((playerState[3] == 6 || playerState[3] == 9) && !isPathClear()) {
                                playerState[2] += 15;
                            }
                            playerState[3] = 3;
                            advanceAnimation(playerState, 0);
                        }
                    }
                }
                // Reset each pass so support must be found again next time.
                flagA2 = false;
                airborne = true;
            }
            // Saved for the next pass, where they show crossing direction and let a blocked move
            // be undone.
            playerTop = playerState[2];
            prevTop = cellY;
            lastX = playerState[1];
            // Falling 48 or more below the bottom of the map in chapter 13 clears the fall state.
            // Every time tickCounter on flags index 4 returns true, the player is moved sideways
            // according to facing and takes 20 damage.
            if (playerState[2] >= mapRows * tileSize + 48 && chapter == 13) {
                onGround = false;
                flags[2] = 0;
                fadeOut = false;
                attacking = false;
                computeBounds();
                if (tickCounter(flags, 4, 4)) {
                    if (facing == 1) {
                        if (!tryMoveLeft()) {
                            tryMoveRight();
                        }
                    } else {
                        if (!tryMoveRight()) {
                            tryMoveLeft();
                        }
                    }
                    computeBounds();
                    damagePlayer(20);
                    fadeOut = true;
                    cutscene = true;
                    guardTimer = 0;
                }
            }
        }
        // Stored again here because the outer block may be skipped when tileMap is null or paused2
        // is set.
        playerTop = playerState[2];
        lastX = playerState[1];
    }
}
