/*
 * Runs the per-frame motion and collision logic for three pools that share the tile map: at most
 * two projectiles, a list of particles in coins, and sprites in monsters. Projectiles move 15
 * pixels per call in moveEnemies, then checkProjectileCollisions stops them at solid tiles and
 * writes the impact point into the last two rows of enemies. updateParticles must run before
 * removeDeadParticles, because it saves each particle's previous position and the removal pass
 * sweeps tiles between the old and new positions. addSprite appends sprites at spriteCount, and
 * updateSprites moves them by type. Types 6 and 7 use step vectors built by the square-root
 * helpers.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public final class GameState {
    /**
     * Pixel size of one map tile; every pixel-to-tile conversion in this class divides by it, so
     * with 12 a pixel x of 100 falls in tile column 8.
     */
    int tileSize = 12;
    public int status;
    private Image image;
    private InputStream inputStream;
    public int level;
    private short[][][] layerTiles;
    private short[][][] layerAttributes;
    private short[][] objectTable;
    public int[] playerState;
    public int score;
    /**
     * Horizontal edges of the player's box; spawnEnemy launches a projectile 16 pixels left of one
     * of them, chosen by direction.
     */
    private int boxLeft;
    private int boxRight;
    /**
     * Indexed by situation; only entry 11 is read here, as the damage dealt when a type-8 sprite
     * appears overlapping the box passed to inGoalArea.
     */
    private int[] damageAmounts;
    /**
     * Rows read by addSprite as {kind, x, y, ..., [12] variant}; kind 11 is the only kind that
     * passes its variant on to a type-5 sprite.
     */
    int[][] entities;
    private int entityWidth;
    /**
     * Top-left of the visible area; the shown visibility tests treat it as 240 pixels wide and 320
     * pixels high.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Map size in tiles, used to keep tileFlags indices in range before the collision scans read
     * it.
     */
    private int mapHeight;
    private int mapWidth;
    int areaState;
    public int counter;
    /**
     * The last two rows mirror projectile slots 0 and 1: column 6 becomes 1 on impact and -1 on
     * relaunch, and columns 1, 2 and 4 hold the impact x, y and facing.
     */
    short[][] enemies;
    /**
     * Indexed [tileX][tileY][0]; a tile counts as solid when this value is non-negative and lies
     * outside blockTileMin..blockTileMax, so negative values and values inside that range never
     * block.
     */
    private short[][][] tileFlags;
    /**
     * Inclusive bounds of the non-blocking range of tile values used by every solid-tile test.
     */
    private int blockTileMin;
    private int blockTileMax;
    /**
     * Created with 25 slots on the first addSprite call; only slots below spriteCount are moved by
     * updateSprites.
     */
    private int[][] monsters;
    private int spriteCount;
    public int timer;
    /**
     * Two slots laid out as described in the projectile section; null until the first spawnEnemy
     * call.
     */
    int[][] projectiles;
    /**
     * Particle rows; only the first coinCount2 are processed, and the array is dropped once that
     * count reaches zero.
     */
    private int[][] coins;
    /**
     * Number of live particles; removeDeadParticles lowers it each time it marks a particle for
     * removal.
     */
    private int coinCount2;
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
    /**
     * Scratch value in removeDeadParticles: first the tile column of a wall hit, then, for types 8
     * and up, possibly the tile row of a ceiling hit.
     */
    private int collisionRow;
    public boolean levelComplete;
    private boolean cutscene;
    private boolean active;
    private boolean visible;

    // ======================================================================
    //  PROJECTILES
    //
    //  projectiles[slot] : {x, y, direction (0=left,1=right), state}
    //  state 100 marks a projectile that hit a wall, 1000 an inactive one.
    // ======================================================================

    /** Launches the projectile in the given slot from the player's box. */
    public final void spawnEnemy(int direction, int slot) {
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
    private void moveEnemies() {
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
    //  coins[i] : {x, y, direction (0=left,1=right), state, type,
    //              prevX, prevY, hitFlag}
    // ======================================================================

    /** Advances all active particles using the per-type speed tables. */
    private void updateParticles() {
        if (null != coins) {
            for (int particle = 0; particle < coinCount2; particle++) {
                // Stopped particles (state 100 and up) keep their position; removeDeadParticles
                // counts their remaining frames.
                if (coins[particle][3] < 100) {
                    // The saved position is the start of the swept tile scan that
                    // removeDeadParticles performs.
                    coins[particle][5] = coins[particle][0]; // save prev X
                    coins[particle][6] = coins[particle][1]; // save prev Y

                    // With a speed entry of 500, the step is 16·500/1000 = 8 pixels; integer
                    // division truncates, so entries below 63 give no horizontal motion.
                    if (coins[particle][2] == 1) {
                        // Moving right
                        coins[particle][0] += 16 * particleSpeedX[coins[particle][4] - 5] / 1000;
                    } else {
                        // Moving left
                        coins[particle][0] -= 16 * particleSpeedX[coins[particle][4] - 5] / 1000;
                    }
                    // y is reduced, so a positive speedY entry moves the particle up the screen.
                    coins[particle][1] -= 16 * particleSpeedY[coins[particle][4] - 5] / 1000;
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
    //  coins[particle][7] is set to 1 when a particle hits a wall.
    // ======================================================================

    private void removeDeadParticles() {
        if (null != coins) {
            // The loop bound is fixed here, because coinCount2 drops during the loop as particles
            // are marked.
            int particleCount = coinCount2;

            for (int particle = 0; particle < particleCount; particle++) {
                // A particle stays when it overlaps the view, allowing 22 pixels of width and 20
                // of height, so x may be as low as cameraX − 22.
                if (coins[particle][0] <= cameraX + 240
                        && coins[particle][0] + 22 >= cameraX
                        && coins[particle][1] < cameraY + 320
                        && coins[particle][1] + 20 > cameraY) {

                    // Keeps the current position's tiles inside the map before the swept scan
                    // reads tileFlags.
                    if (coins[particle][0] / tileSize >= 0
                            && (coins[particle][0] + 22) / tileSize < mapWidth
                            && coins[particle][1] / tileSize >= 0
                            && (coins[particle][1] + 22) / tileSize < mapHeight) {

                        // Check tile collision along the path since the last step
                        boolean hitWall = false;

                        // The scan walks from the previous tile to the current one; the inner loop
                        // counts rows downward, so a particle whose y grew since the last step has
                        // an empty row range and cannot hit anything.
                        if (coins[particle][2] == 0) {
                            // Moving left: check tiles from old position to new one
                            leftScan:
                            for (int tileX = coins[particle][5] / tileSize; tileX >= coins[particle][0] / tileSize; tileX--) {
                                for (int tileY = coins[particle][6] / tileSize; tileY >= coins[particle][1] / tileSize; tileY--) {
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
                            for (int tileX = (coins[particle][5] + hazardOffsetX[coins[particle][4] - 5]) / tileSize;
                                    tileX <= (coins[particle][0] + hazardOffsetX[coins[particle][4] - 5]) / tileSize; tileX++) {
                                for (int tileY = coins[particle][6] / tileSize; tileY >= coins[particle][1] / tileSize; tileY--) {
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
                        if (hitWall && coins[particle][3] < 100) {

                            coins[particle][7] = 1;

                            // Mark this particle as stopped
                            coins[particle][3] = 100;
                            boolean found;

                            // Types 8 and up first look for a solid tile in the column they came
                            // from; finding one means they struck a ceiling rather than a wall.
                            // Lower types always back out sideways.
                            if (coins[particle][4] >= 8) {
                                // Types 8 and up: look for a solid tile in the previous column
                                found = false;

                                if (coins[particle][2] == 0) {
                                    for (int tileY = coins[particle][6] / tileSize; tileY >= coins[particle][1] / tileSize; tileY--) {
                                        // Rows are scanned from the previous y upward, so the
                                        // lowest solid tile in that column is chosen.
                                        if (tileFlags[coins[particle][5] / tileSize][tileY][0] >= 0
                                                && (tileFlags[coins[particle][5] / tileSize][tileY][0] < blockTileMin
                                                    || tileFlags[coins[particle][5] / tileSize][tileY][0] > blockTileMax)) {
                                            found = true;
                                            collisionRow = tileY;
                                            break;
                                        }
                                    }
                                } else {
                                    for (int tileY = coins[particle][6] / tileSize; tileY >= coins[particle][1] / tileSize; tileY--) {
                                        if (tileFlags[(coins[particle][5] + hazardOffsetX[coins[particle][4] - 5]) / tileSize][tileY][0] >= 0
                                                && (tileFlags[(coins[particle][5] + hazardOffsetX[coins[particle][4] - 5]) / tileSize][tileY][0] < blockTileMin
                                                    || tileFlags[(coins[particle][5] + hazardOffsetX[coins[particle][4] - 5]) / tileSize][tileY][0] > blockTileMax)) {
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
                                coins[particle][1] = collisionRow * tileSize + tileSize;
                            } else {
                                // Back the particle out of the wall in its travel direction
                                if (coins[particle][2] == 1) {
                                    // Right-moving example: wall column 10 and offset 20 give x =
                                    // 120 − 20 + 5 = 105, so the leading edge ends 5 pixels inside
                                    // the wall column.
                                    coins[particle][0] = collisionRow * tileSize - hazardOffsetX[coins[particle][4] - 5] + 5;
                                } else if (coins[particle][2] == 0) {
                                    // Left-moving example: wall column 5 gives x = 60 + 12 − 5 =
                                    // 67, 5 pixels inside that column's right edge.
                                    coins[particle][0] = collisionRow * tileSize + tileSize - 5;
                                }
                            }
                        }
                    }
                } else {
                    // Particle is off-screen: mark for removal
                    coins[particle][1] = 10000;
                    // y 10000 is the removal mark that the compaction pass below looks for.
                    coinCount2--;
                }

                // While in the "stopped" state, count frames until removal
                if (coins[particle][3] >= 100) {
                    // A particle that stopped this frame already counts once, so the counter
                    // reaches 101 at once.
                    coins[particle][3]++;

                    // States 101, 102, 103 and 104 are reached on four successive calls, and the
                    // fourth call removes the particle.
                    if (coins[particle][3] > 103) {
                        coins[particle][3] = 0;
                        coins[particle][1] = 10000; // mark for removal
                        coinCount2--;
                    }
                }
            }

            // Move removal-marked particles behind the remaining ones
            for (int particle = 0; particle < particleCount; particle++) {
                // Each marked slot swaps with every later unmarked one, which leaves live
                // particles ahead of marked ones but may reorder the live ones; for example [M, A,
                // B] becomes [B, A, M].
                if (null != coins[particle] && coins[particle][1] == 10000) {
                    for (int other = particle + 1; other < particleCount; other++) {
                        if (coins[other][1] != 10000) {
                            int[] temp = coins[particle];
                            coins[particle] = coins[other];
                            coins[other] = temp;
                        }
                    }
                }
            }

            // Drop the marked particles
            for (int particle = 0; particle < coins.length; particle++) {
                // Scans the whole array, not only the first particleCount rows, so every marked
                // row anywhere is released.
                if (null != coins[particle] && coins[particle][1] == 10000) {
                    coins[particle] = null;
                }
            }

            // Dropping the array lets the null checks at the top of the particle methods skip all
            // work until new particles are created.
            if (coinCount2 <= 0 && null != coins) {
                coins = null; // free the array
            }
        }
    }

    // ======================================================================
    //  UTILITY / MATH HELPERS
    // ======================================================================

    /**
     * Integer square root rounded to the nearest integer.  Returns 0 when
     * no candidate below {@code radicand} is found.
     */
    private static int integerSqrt(int radicand) {
        int guess;
        // Linear search, so the cost grows with the root; 0 and 1 both return 0, because only
        // guesses below the radicand are tried.
        for (guess = 0; guess < radicand; guess++) {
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
        // Also reached for zero and negative input.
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
        long scaled = rawValue * 16 * rawValue * 100 / denominator / 10;
        if (rawValue >= 0) {
            return integerSqrt((int) scaled); // positive sqrt
        } else {
            return -integerSqrt((int) scaled); // negative sqrt (preserves sign)
        }
    }

    /**
     * Same scaling as {@link #signedScaledSqrt} but always non-negative.
     */
    private int scaledSqrt(int rawValue, int denominator, int terrainWeight) {
        long scaled;
        // Raw 40 with squared distance 2500 gives 102, whose root is 10; the sign of rawValue is
        // lost.
        return integerSqrt((int) (scaled = rawValue * 16 * rawValue * 100 / denominator / 10));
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
                monsters[spriteCount][0] = entities[entitySlot][1] + entityWidth - 36 - 20;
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
                monsters[spriteCount][0] = entities[entitySlot][1] + entityWidth - 10;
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
                monsters[spriteCount][0] = entities[entitySlot][1] + entityWidth - 36 - 19;
            }
            monsters[spriteCount][1] = entities[entitySlot][2] - 16 - 4;

            // Damage the player right away when the new sprite overlaps
            if (!levelComplete && !cutscene
                    && monsters[spriteCount][3] < 100
                    && inGoalArea(monsters[spriteCount][0] + 1, monsters[spriteCount][0] + 25,
                            monsters[spriteCount][1], monsters[spriteCount][1] + 4)) {
                // The check runs only outside completed levels and cutscenes; the contact box
                // spans x+1 to x+25 and y to y+4.
                applyDamage(damageAmounts[11]);
            }
        } else if (monsterType == 6 || monsterType == 7) {
            if (direction == 0) {
                // Types 6 and 7 start 23 pixels inside the entity's far edge and 17 pixels above
                // its y.
                monsters[spriteCount][0] = entities[entitySlot][1] + entityWidth - 40 + 17;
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

        // Nothing here stops the count at 25, so callers must keep the number of sprites within
        // the array size.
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

}
