/*
 * Runs per-tick logic for three pools of moving objects over a tile map indexed as
 * tileMap[column][row][0]: a two-slot pair spawned at the view edges (activeBullets), a compacting
 * list of thrown debris (bullets, sized by bulletCount), and up to 25 projectiles (movers, filled
 * up to bossPhase). Spawn methods lazily allocate each pool and write position, direction and a
 * state value, where below 100 means moving and 100 or more means finished. The move methods then
 * advance positions, and the collision methods test the tiles swept since the last step, stopping
 * an object at a tile edge. Anything that runs off the map or out of the 240 by 320 view at
 * cameraX/cameraY is retired. Hits by the edge pair are reported back through the last two rows of
 * sprites2.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public final class GameCore  {
  int tileW = 16;
  public Image mainImage;
  Image auxImage;
  private short[][] levelLayout;
  private InputStream resourceStream;
  public int stateIndex;
  private short[][][] frameTable;
  private byte[][] animDefs = {
      { 18, 19, 20, 21 }, { 14, 15, 16, 17 }, { 11, 12, 13 }, { 0, 1, 2, 3 }, { 4, 5, 6, 7 }, { 8, 9, 10 }, { 15, 17 }
  };
  private int tickCount;
  private int stepCount;
  private int delayCount;
  public int[] playerState;
  private int viewLeft;
  private int viewRight;
  private int[] damageTable;
  int[][] sprites;
  private int spriteWidth;
  private int cameraX;
  private int cameraY;
  int frameTimer;
  private int mapRows;
  private int mapCols;
  /**
   * Its last two rows mirror the edge pair: column 6 becomes 1 on a tile hit and -1 on respawn,
   * and columns 1, 2 and 4 get the hit x, y and 0 for a rightward or 1 for a leftward slot.
   */
  short[][] sprites2;
  /**
   * Indexed [column][row]; only element 0 of each cell is read here, and every scan bounds-checks
   * the column and row it uses first.
   */
  private short[][][] tileMap;
  /**
   * In the sweeps below, negative tile values and values from solidTileMin to solidTileMax
   * inclusive let objects pass; every other value stops them.
   */
  private int solidTileMin;
  private int solidTileMax;
  /**
   * Each row holds x, y, direction, state and type in columns 0 to 4; types 5 to 7 add previous
   * position, velocity, a step counter and a mode.
   */
  private int[][] movers;
  /**
   * Count of filled movers slots and the index the next spawnProjectile writes; updateProjectiles
   * walks the slots below it.
   */
  private int bossPhase;
  /**
   * Two slots of x, y, direction and state; state 1000 marks an idle slot, 100 one that hit a
   * tile, and below 100 a moving one.
   */
  int[][] activeBullets;
  /**
   * Rows hold x, y, direction, state, type, previous x, previous y and a landed flag; live rows
   * are kept ahead of removed ones after each collision pass.
   */
  private int[][] bullets;
  private int bulletCount;
  /**
   * Indexed by type minus 5; values are pixels per 1000, scaled by 20 each step, so 500 gives a 10
   * px step.
   */
  private short[] debrisSpeedX;
  private short[] debrisSpeedY;
  /**
   * Also indexed by type minus 5: the horizontal offset from x to the side tested when debris
   * moves right.
   */
  private byte[] bulletOffsetX;
  /**
   * Scratch result of the latest debris tile search, holding a column after the first sweep and a
   * row after the second.
   */
  private int landedRow;
  public boolean cutscene;
  private boolean crouching;
  public boolean paused2;
  private boolean flagActive;
  private boolean flagPending;

  /**
   * Arms slot config (0 or 1) of the edge pair: it starts at viewRight-21 when direction is 1,
   * else at viewLeft-20, 55 px above playerState[2], with state 0 so moveEnemies picks it up. A
   * hit marker still set to 1 in the matching sprites2 row is reset to -1.
   */
  public final void spawnEnemy(int direction, int config) {
    // Both slots start idle at 1000, so a slot never armed is skipped by the below-100 tests.
    if (null == activeBullets) {
      activeBullets = new int[2][4];
      activeBullets[0][3] = 1000;
      activeBullets[1][3] = 1000;
    }
    if (direction == 1) {
      activeBullets[config][0] = viewRight - 21;
    } else {
      activeBullets[config][0] = viewLeft - 36 + 16;
    }
    activeBullets[config][1] = playerState[2] - 55;
    activeBullets[config][2] = direction;
    activeBullets[config][3] = 0;
    if (config == 0) {
      if (null != sprites2 && sprites2[sprites2.length - 2][6] == 1) {
        sprites2[sprites2.length - 2][6] = -1;
        return;
      }
    } else 
    if (null != sprites2 && sprites2[sprites2.length - 1][6] == 1) {
      sprites2[sprites2.length - 1][6] = -1;
    }
  }

  /**
   * Moves each moving slot 20 px per call, right for direction 1 and left otherwise; hit and idle
   * slots stay put.
   */
  private void moveEnemies() {
    if (null != activeBullets) {
      for (int i = 0; i < 2; i++) {
        if (activeBullets[i][3] < 100) {
          if (activeBullets[i][2] == 1) {
            activeBullets[i][0] += 20;
          } else {
            activeBullets[i][0] -= 20;
          }
        }
      }
    }
  }

  /**
   * Scans the columns a moving slot covers from x to x+50 in its direction of travel; the first
   * blocking column stops it at state 100 and publishes the hit into sprites2, and a slot outside
   * the view becomes idle.
   */
  private void handleEnemyTileCollision() {
    if (null != activeBullets) {
      int k;
      for (int i = 0; i < 2; i++) {
        if (activeBullets[i][3] < 100) {
          // Both tested rows, y+6 and y+11, must be on the map; otherwise the tile scan is skipped
          // but the view check below still runs.
          if ((activeBullets[i][1] + 6) / tileW >= 0 && (activeBullets[i][1] + 11) / tileW < mapRows) {
            if (activeBullets[i][2] == 1) {
              for (k = activeBullets[i][0] / tileW; k <= (activeBullets[i][0] + 50) / tileW; k++) {
                // A column off the map is treated as open, as is a cell whose two tested rows are
                // both negative or in the pass range; one blocking row is enough for a hit.
                if (k < 0 || k >= mapCols || (tileMap[k][(activeBullets[i][1] + 6) / tileW][0] < 0 || tileMap[k][(activeBullets[i][1] + 6) / tileW][0] >= solidTileMin && tileMap[k][(activeBullets[i][1] + 6) / tileW][0] <= solidTileMax) && (tileMap[k][(activeBullets[i][1] + 11) / tileW][0] < 0 || tileMap[k][(activeBullets[i][1] + 11) / tileW][0] >= solidTileMin && tileMap[k][(activeBullets[i][1] + 11) / tileW][0] <= solidTileMax)) {
                  continue;
                }
                activeBullets[i][3] = 100;
                if (null == sprites2) {
                  break;
                }
                sprites2[sprites2.length - 2 + i][6] = 1;
                // The marker sits 44 px left of the blocking column's left edge: column 10 with
                // tileW 16 gives x 116.
                sprites2[sprites2.length - 2 + i][1] = (short)(k * tileW - 44);
                sprites2[sprites2.length - 2 + i][2] = (short)activeBullets[i][1];
                sprites2[sprites2.length - 2 + i][4] = 0;
                // Pushing k past the loop bound ends the scan after the first hit.
                k = (activeBullets[i][0] + 50) / tileW + 1;
              }

            } else {
              for (k = (activeBullets[i][0] + 50) / tileW; k >= activeBullets[i][0] / tileW; k--) {
                if (k < 0 || k >= mapCols || (tileMap[k][(activeBullets[i][1] + 6) / tileW][0] < 0 || tileMap[k][(activeBullets[i][1] + 6) / tileW][0] >= solidTileMin && tileMap[k][(activeBullets[i][1] + 6) / tileW][0] <= solidTileMax) && (tileMap[k][(activeBullets[i][1] + 11) / tileW][0] < 0 || tileMap[k][(activeBullets[i][1] + 11) / tileW][0] >= solidTileMin && tileMap[k][(activeBullets[i][1] + 11) / tileW][0] <= solidTileMax)) {
                  continue;
                }
                activeBullets[i][3] = 100;
                if (null == sprites2) {
                  break;
                }
                sprites2[sprites2.length - 2 + i][6] = 1;
                // The marker sits 6 px inside the blocking column's right edge: column 10 gives x
                // 170.
                sprites2[sprites2.length - 2 + i][1] = (short)((k * tileW + tileW) - 6);
                sprites2[sprites2.length - 2 + i][2] = (short)activeBullets[i][1];
                sprites2[sprites2.length - 2 + i][4] = 1;
                k = activeBullets[i][0] / tileW - 1;
              }

            }
          }
          // A slot whose 55 px span lies wholly outside the 240 px view returns to idle.
          if (activeBullets[i][0] > cameraX + 240 || activeBullets[i][0] + 55 < cameraX) {
            activeBullets[i][3] = 1000;
          }
        }
      }

    }
  }

  /**
   * Saves the previous position in columns 5 and 6 before moving, because updateDebrisCollisions
   * sweeps from there. Integer division drops fractions: speed 750 gives 15 px; the vertical term
   * is always subtracted from y whatever the direction.
   */
  private void updateDebrisMotion() {
    if (null != bullets) {
      for (int i = 0; i < bulletCount; i++) {
        if (bullets[i][3] < 100) {
          bullets[i][5] = bullets[i][0];
          bullets[i][6] = bullets[i][1];
          if (bullets[i][2] == 1) {
            bullets[i][0] += (20 * debrisSpeedX[bullets[i][4] - 5]) / 1000;
          } else {
            bullets[i][0] -= (20 * debrisSpeedX[bullets[i][4] - 5]) / 1000;
          }
          bullets[i][1] -= (20 * debrisSpeedY[bullets[i][4] - 5]) / 1000;
        }
      }

    }
  }

  /**
   * Retires debris outside the view, sweeps the tiles crossed since the last motion step to find a
   * landing, lets landed pieces linger a few calls, then compacts the array.
   */
  private void updateDebrisCollisions() {
    if (null != bullets) {
      // the count at the start of the update bounds both passes
      int count = bulletCount;
      for (int i = 0; i < count; i++) {
        // Debris outside the 240 by 320 view is marked removed at once in the else branch by
        // setting y to 10000.
        if (bullets[i][0] <= cameraX + 240 && bullets[i][0] + 22 >= cameraX && bullets[i][1] < cameraY + 320 && bullets[i][1] + 20 > cameraY) {
          // The whole 22 px box must be on the map; otherwise the piece keeps flying unchecked
          // this step.
          if (bullets[i][0] / tileW >= 0 && (bullets[i][0] + 22) / tileW < mapCols && bullets[i][1] / tileW >= 0 && (bullets[i][1] + 22) / tileW < mapRows) {
            boolean result = false;
            // The label lets the first blocking cell leave both nested loops.
            scan:
            if (bullets[i][2] == 0) {
              // Moving left, columns run from the previous x down to the current one and rows from
              // the previous y up to the current one; landedRow takes the column found.
              for (int x = bullets[i][5] / tileW; x >= bullets[i][0] / tileW; x--) {
                for (int y = bullets[i][6] / tileW; y >= bullets[i][1] / tileW; y--) {
                  if (tileMap[x][y][0] >= 0 && (tileMap[x][y][0] < solidTileMin || tileMap[x][y][0] > solidTileMax)) {
                    result = true;
                    landedRow = x;
                    break scan;
                  }
                }

              }

            } else {
              // Moving right, the tested column is shifted by the per-type bulletOffsetX so the
              // piece's right side is checked.
              for (int x = (bullets[i][5] + bulletOffsetX[bullets[i][4] - 5]) / tileW; x <= (bullets[i][0] + bulletOffsetX[bullets[i][4] - 5]) / tileW; x++) {
                for (int y = bullets[i][6] / tileW; y >= bullets[i][1] / tileW; y--) {
                  if (tileMap[x][y][0] >= 0 && (tileMap[x][y][0] < solidTileMin || tileMap[x][y][0] > solidTileMax)) {
                    result = true;
                    landedRow = x;
                    break scan;
                  }
                }

              }

            }
            // Only a piece still active lands: column 7 records the landing and state 100 starts
            // the linger count below.
            if (result && bullets[i][3] < 100) {
              bullets[i][7] = 1;
              bullets[i][3] = 100;
              result = false;
              // Types below 8 skip the row search, so they are always pushed back horizontally
              // from the column found above.
              if (bullets[i][4] < 8) {
                result = false;
              } else 
              if (bullets[i][2] == 0) {
                // Types 8 and up rescan rows in the previous column; a hit there makes landedRow a
                // row instead of a column.
                int y = bullets[i][6] / tileW;
                do {
                  if (y < bullets[i][1] / tileW) {
                    break;
                  }
                  if (tileMap[bullets[i][5] / tileW][y][0] >= 0 && (tileMap[bullets[i][5] / tileW][y][0] < solidTileMin || tileMap[bullets[i][5] / tileW][y][0] > solidTileMax)) {
                    result = true;
                    landedRow = y;
                    break;
                  }
                  y--;
                } while (true);
              } else {
                for (int y = bullets[i][6] / tileW; y >= bullets[i][1] / tileW; y--) {
                  if (tileMap[(bullets[i][5] + bulletOffsetX[bullets[i][4] - 5]) / tileW][y][0] < 0 || tileMap[(bullets[i][5] + bulletOffsetX[bullets[i][4] - 5]) / tileW][y][0] >= solidTileMin && tileMap[(bullets[i][5] + bulletOffsetX[bullets[i][4] - 5]) / tileW][y][0] <= solidTileMax) {
                    continue;
                  }
                  result = true;
                  landedRow = y;
                  break;
                }

              }
              // A row hit places y just below that row: row 5 with tileW 16 gives 96. Otherwise x
              // is pushed back from the column: moving right, column 12 with offset 10 gives 187;
              // moving left, 203.
              if (result) {
                bullets[i][1] = landedRow * tileW + tileW;
              } else if (bullets[i][2] == 1) {
                bullets[i][0] = (landedRow * tileW - bulletOffsetX[bullets[i][4] - 5]) + 5;
              } else if (bullets[i][2] == 0) {
                bullets[i][0] = (landedRow * tileW + tileW) - 5;
              }
            }
          }
        } else {
          bullets[i][1] = 10000;
          bulletCount--;
        }
        // State rises by one per call from 100, and the piece is removed once it passes 103, on
        // the fourth call counting the one it landed in.
        if (bullets[i][3] >= 100 && bullets[i][1] != 10000) {
          bullets[i][3]++;
          if (bullets[i][3] > 103) {
            bullets[i][3] = 0;
            bullets[i][1] = 10000;
            bulletCount--;
          }
        }
      }

      // Moves entries marked with y 10000 behind the live ones within the first count slots;
      // afterwards no live entry follows a removed one, though live entries can change order (R,
      // L1, L2 ends as L2, L1, R).
      for (int i = 0; i < count; i++) {
        if (null != bullets[i] && bullets[i][1] == 10000) {
          for (int j = i + 1; j < count; j++) {
            if (bullets[j][1] != 10000) {
              int tmp[] = bullets[i];
              bullets[i] = bullets[j];
              bullets[j] = tmp;
            }
          }

        }
      }

      // Removed rows become null, leaving live rows ahead of the nulls.
      for (int i = 0; i < bullets.length; i++) {
        if (null != bullets[i] && bullets[i][1] == 10000) {
          bullets[i] = null;
        }
      }

      // An empty pool is released; the motion and collision methods skip a null pool.
      if (bulletCount <= 0 && null != bullets) {
        bullets = null;
      }
    }
  }

  // approximate integer square root
  private static int integerSqrt(int i) {
    // Counts up from 0 and returns whichever of j-1 or j is nearer, taking j on a tie: 10 gives 3,
    // 13 gives 4. Input of 0 or less returns 0; the loop runs about the
    // root's value in steps.
    for (int j = 0; j <= i; j++) {
      if (j * j == i) {
        return j;
      }
      if (j * j > i) {
        if (j * j - i > i - (j - 1) * (j - 1)) {
          return j - 1;
        } else {
          return j;
        }
      }
    }

    return 0;
  }

  /**
   * Returns about k*i*sqrt(10)/sqrt(j) with the sign of i; with j = dx*dx+dy*dy this is one axis
   * of a step near 12.6 px for k 4. Example: k 4, i 30, j 2500 gives 16*900*100/2500/10 = 57,
   * whose nearest root is 8.
   */
  private int signedScaledSqrt(int i, int j, int k) {
    long l = k * k * i * i * 100 / j / 10;
    if (i >= 0) {
      return integerSqrt((int)l);
    } else {
      return -integerSqrt((int)l);
    }
  }

  /**
   * Same magnitude without the sign, so never negative: i 40 with the same j gives 102 and root
   * 10, making the step (8, 10), about 12.8 px long.
   */
  private int scaledSqrt(int i, int j, int k) {
    long l = k * k * i * i * 100 / j / 10;
    return integerSqrt((int)l);
  }

  /**
   * Fills movers slot bossPhase and advances it. Types 0, 5 to 8 start from sprites[spriteIndex],
   * using column 1 as x and column 2 as y; 9 and 10 enter from outside the screen; other types
   * start beside sprites2[spriteIndex], with direction picking the side.
   */
  public final void spawnProjectile(int direction, int spriteIndex, int type, int velY) {
    // The first call allocates 25 slots and resets the counter; rows are created on demand and
    // reused if already present.
    if (null == movers) {
      bossPhase = 0;
      movers = new int[25][];
    }
    if (bossPhase >= movers.length) {
      compactMovers();
      if (bossPhase >= movers.length) {
        return;
      }
    }
    // Types 5 to 7 need 11 ints for their extra motion state; others use 5.
    if (type >= 5 && type < 8) {
      if (null == movers[bossPhase]) {
        movers[bossPhase] = new int[11];
      }
    } else if (null == movers[bossPhase]) {
      movers[bossPhase] = new int[5];
    }
    if (type == 0) {
      if (direction == 1) {
        movers[bossPhase][0] = sprites[spriteIndex][1] + 20;
      } else {
        movers[bossPhase][0] = (sprites[spriteIndex][1] + spriteWidth - 36) - 20;
      }
      movers[bossPhase][1] = sprites[spriteIndex][2] - 36;
    } else if (type == 9) {
      // Type 9 enters at x velY just above the top edge; type 10 uses velY as its y and starts off
      // the left edge when moving right, else at the 240 px right edge.
      movers[bossPhase][0] = velY;
      movers[bossPhase][1] = -32;
    } else if (type == 10) {
      if (direction == 1) {
        movers[bossPhase][0] = -32;
      } else {
        movers[bossPhase][0] = 240;
      }
      movers[bossPhase][1] = velY;
    } else if (type == 5) {
      if (direction == 0) {
        movers[bossPhase][0] = sprites[spriteIndex][1] + 10;
      } else {
        movers[bossPhase][0] = (sprites[spriteIndex][1] + spriteWidth) - 10;
      }
      movers[bossPhase][1] = sprites[spriteIndex][2] - 20;
      // A spawner whose column 0 is 11 passes its column 12 on as the mode and velY as the target
      // x in column 9; any other spawner gives mode 0.
      if (sprites[spriteIndex][0] == 11) {
        if (sprites[spriteIndex][12] == 1) {
          movers[bossPhase][10] = 1;
        } else if (sprites[spriteIndex][12] == 2) {
          movers[bossPhase][10] = 2;
        }
        movers[bossPhase][9] = velY;
      } else {
        movers[bossPhase][10] = 0;
      }
      // Column 5 is the step counter that shapes the arc in updateProjectiles.
      movers[bossPhase][5] = 0;
      movers[bossPhase][6] = 0;
    } else if (type == 8) {
      if (direction == 1) {
        movers[bossPhase][0] = sprites[spriteIndex][1] + 48;
      } else {
        movers[bossPhase][0] = (sprites[spriteIndex][1] + spriteWidth - 48) - 26;
      }
      movers[bossPhase][1] = (sprites[spriteIndex][2] - 16) - 4;
      // Type 8 strikes at spawn: damageTable[11] applies only while cutscene, crouching and
      // paused2 are all false and the slot is active, over a 24 by 4 box starting at x+1.
      if (!cutscene && !crouching && !paused2 && movers[bossPhase][3] < 100) {
        if (overlapsAttackZone(movers[bossPhase][0] + 1, movers[bossPhase][0] + 25, movers[bossPhase][1], movers[bossPhase][1] + 4)) {
          damagePlayer(damageTable[11]);
        }
      }
    } else if (type == 6 || type == 7) {
      if (direction == 0) {
        movers[bossPhase][0] = (sprites[spriteIndex][1] + spriteWidth) - 60 + 20;
      } else {
        movers[bossPhase][0] = (sprites[spriteIndex][1] + 60) - 20;
      }
      movers[bossPhase][1] = sprites[spriteIndex][2] - 20;
      int dx;
      int dy;
      int dist2;
      // Type 6 aims at the player's x plus 15 minus 20 and a y near 20 tiles down, 280 or 288 with
      // tileW 16; type 7 aims past the side edges at 280 or -50 and 15 tiles down.
      if (type == 6) {
        dx = (playerState[1] + 15) - 20 - movers[bossPhase][0];
        if (direction == 0) {
          dy = 20 * tileW - 40 - movers[bossPhase][1];
        } else {
          dy = 20 * tileW - 32 - movers[bossPhase][1];
        }
        dist2 = dx * dx + dy * dy;
      } else {
        if (direction == 1) {
          dx = 280 - movers[bossPhase][0];
        } else {
          dx = -50 - movers[bossPhase][0];
        }
        dy = 20 * tileW - 5 * tileW - movers[bossPhase][1];
        dist2 = dx * dx + dy * dy;
      }
      // The velocity is fixed here and added unchanged each tick; its vertical part is never
      // negative.
      movers[bossPhase][8] = signedScaledSqrt(dx, dist2, 4);
      movers[bossPhase][9] = scaledSqrt(dy, dist2, 4);
    } else if (direction == 0 || direction == 1) {
      if (direction == 0) {
        movers[bossPhase][0] = sprites2[spriteIndex][1] - 12;
      } else if (direction == 1) {
        movers[bossPhase][0] = (sprites2[spriteIndex][1] + 16) - 24;
      }
      movers[bossPhase][1] = sprites2[spriteIndex][2] + 6;
    } else if (direction == 2 || direction == 3) {
      if (direction == 3) {
        movers[bossPhase][1] = (sprites2[spriteIndex][2] + 16) - 24;
      } else {
        movers[bossPhase][1] = sprites2[spriteIndex][2] - 12;
      }
      movers[bossPhase][0] = sprites2[spriteIndex][1] + 6;
    }
    // State 0 marks the slot active, and incrementing bossPhase points the next spawn at a fresh
    // slot.
    movers[bossPhase][2] = direction;
    movers[bossPhase][3] = 0;
    movers[bossPhase][4] = type;
    bossPhase++;
  }

  /**
   * Moves the still active slots to the front, clears finished ones and lowers bossPhase to match.
   */
  private void compactMovers() {
    int n = 0;
    for (int i = 0; i < bossPhase; i++) {
      if (movers[i][3] < 100) {
        movers[n++] = movers[i];
      }
    }
    for (int i = n; i < bossPhase; i++) {
      movers[i] = null;
    }
    bossPhase = n;
  }

  /**
   * Adds k to ai[i] for direction 1 or 3 and subtracts it otherwise, so 1 and 3 mean increasing x
   * or y.
   */
  private static void adjustByDirection(int ai[], int i, int j, int k) {
    if (j == 1 || j == 3) {
      ai[i] += k;
    } else {
      ai[i] -= k;
    }
  }

  /**
   * Advances every active slot below bossPhase by its type; only type 5 consults tiles here.
   */
  private void updateProjectiles() {
    if (null != movers) {
      for (int i = 0; i < bossPhase; i++) {
        if (movers[i][3] >= 100) {
          continue;
        }
        // Types under 5 move 12 px along x for directions 0 and 1, along y for 2 and 3.
        if (movers[i][4] < 5) {
          if (movers[i][2] == 1 || movers[i][2] == 0) {
            adjustByDirection(movers[i], 0, movers[i][2], 12);
          } else {
            adjustByDirection(movers[i], 1, movers[i][2], 12);
          }
        } else 
        if (movers[i][4] == 8) {
          adjustByDirection(movers[i], 0, movers[i][2], 13);
        } else 
        if (movers[i][4] == 9) {
          // Type 9 always falls 18 px, ignoring its stored direction.
          adjustByDirection(movers[i], 1, 3, 18);
        } else 
        if (movers[i][4] == 10) {
          adjustByDirection(movers[i], 0, movers[i][2], 16);
        } else 
        if (movers[i][4] == 6 || movers[i][4] == 7) {
          movers[i][0] += movers[i][8];
          movers[i][1] += movers[i][9];
          // Column 5 counts 0 to 3 and wraps; the position just adds the fixed velocity.
          movers[i][5]++;
          if (movers[i][5] > 3) {
            movers[i][5] = 0;
          }
        } else 
        if (movers[i][4] == 5) {
          // Type 5 arcs: the previous position goes to columns 7 and 8 for the sweeps, horizontal
          // speed is 19-3*step (19, 16, ... 1, none from step 7), and the fall is 5*step capped at
          // 25.
          movers[i][7] = movers[i][0];
          movers[i][8] = movers[i][1];
          if (19 - movers[i][5] * 3 > 0) {
            if (movers[i][2] == 1) {
              if (movers[i][10] == 0) {
                movers[i][0] += 19 - movers[i][5] * 3;
              }
              // Only mode 0 moves sideways, but the sweep still runs, stopping x 11 px short of
              // the first blocking column in the row above y.
              if ((movers[i][7] + 11) / tileW >= 0 && (movers[i][0] + 11) / tileW < mapCols && (movers[i][1] - 1) / tileW >= 0 && (movers[i][1] - 1) / tileW < mapRows) {
                for (int k = (movers[i][7] + 11) / tileW; k <= (movers[i][0] + 11) / tileW; k++) {
                  if (tileMap[k][(movers[i][1] - 1) / tileW][0] >= 0 && (tileMap[k][(movers[i][1] - 1) / tileW][0] < solidTileMin || tileMap[k][(movers[i][1] - 1) / tileW][0] > solidTileMax)) {
                    movers[i][0] = k * tileW - 11;
                    k = (movers[i][0] + 11) / tileW + 1;
                  }
                }

              }
            } else {
              if (movers[i][10] == 0) {
                movers[i][0] -= 19 - movers[i][5] * 3;
              }
              if (movers[i][0] / tileW >= 0 && movers[i][7] / tileW < mapCols && (movers[i][1] - 1) / tileW >= 0 && (movers[i][1] - 1) / tileW < mapRows) {
                // Moving left, x stops at the right edge of the first blocking column.
                for (int k1 = movers[i][7] / tileW; k1 >= movers[i][0] / tileW; k1--) {
                  if (tileMap[k1][(movers[i][1] - 1) / tileW][0] >= 0 && (tileMap[k1][(movers[i][1] - 1) / tileW][0] < solidTileMin || tileMap[k1][(movers[i][1] - 1) / tileW][0] > solidTileMax)) {
                    movers[i][0] = k1 * tileW + tileW;
                    k1 = movers[i][0] / tileW - 1;
                  }
                }

              }
            }
          }
          // Mode 2 slides 8 px per tick toward the target x in column 9 and clamps there rather
          // than overshoot.
          if (movers[i][10] == 2) {
            if (movers[i][2] == 1) {
              movers[i][0] += 8;
              if (movers[i][0] > movers[i][9]) {
                movers[i][0] = movers[i][9];
              }
            } else {
              movers[i][0] -= 8;
              if (movers[i][0] < movers[i][9]) {
                movers[i][0] = movers[i][9];
              }
            }
          }
          if (5 * movers[i][5] < 25) {
            movers[i][1] += 5 * movers[i][5];
          } else {
            movers[i][1] += 25;
          }
          // Sweeps rows from the previous to the new y in the column under x+5 and sets y to the
          // top of a landing row; mode 1 lands on any non-negative tile, the pass range included.
          if ((movers[i][0] + 5) / tileW >= 0 && (movers[i][0] + 5) / tileW < mapCols && movers[i][1] / tileW >= 0 && movers[i][1] / tileW < mapRows) {
            for (int k2 = movers[i][8] / tileW; k2 <= movers[i][1] / tileW; k2++) {
              if (tileMap[(movers[i][0] + 5) / tileW][k2][0] >= 0 && (movers[i][10] == 1 || tileMap[(movers[i][0] + 5) / tileW][k2][0] < solidTileMin || tileMap[(movers[i][0] + 5) / tileW][k2][0] > solidTileMax)) {
                movers[i][1] = k2 * tileW;
                // Mode 0 keeps going after touching ground until its horizontal speed is spent;
                // modes 1 and 2 stop on first touch.
                if (movers[i][10] != 0 || 19 - movers[i][5] * 3 <= 0) {
                  movers[i][3] = 100;
                }
              }
            }

          } else {
            // Leaving the map ends the projectile.
            movers[i][3] = 100;
          }
          movers[i][5]++;
        }
      }

    }
  }
}
