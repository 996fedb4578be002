/*
 * Runs per-frame behaviour for a boss and for ordinary enemies, and applies damage to the player.
 * Each entity is a row of ints in entities: slot 12 selects a state, and the other slots are
 * reused as timers, targets and sub-phases depending on that state. updateWaterEntity drives the
 * boss through a fixed cycle of moving, firing and returning. updateEnemy runs per-type logic that
 * moves enemies between idle, patrol, attack and recovery states, reading the player's position
 * from playerState, keyDelay and levelPartBits and the view from cameraX and cameraY.
 * advanceCounter turns any slot into a frame timer that wraps to zero when it fires, and results
 * are kept in shared flags such as bossExposed, bossStunned and hurt.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public final class GameState {
    /**
     * Distances below are built from this value; with 12, 27 * tileSize is 324 and 2 * tileSize,
     * the left wall used by the boss and by type 4 movers, is 24.
     */
    int tileSize = 12;
    public String message;
    Image[] tileImages;
    private Image[][] imageSets = new Image[3][];
    private Image backgroundImage;
    private Image[] frameImages = new Image[25];
    public Image[] spriteImages;
    public Image[] effectImages;
    private InputStream inputStream;
    /**
     * hurtPlayer zeroes index 13 on every accepted hit.
     */
    public int[] counters;
    private short[][][] clickData;
    private short[][] blockRows;
    int playerMode;
    public int[] playerState;
    int health;
    public int stageIndex;
    int areaIndex;
    int roomIndex;
    private int levelPartBits;
    private int keyDelay;
    private short[] spriteWidths;
    private short[] spriteHeights;
    private short[][][] blockMapAlt;
    private int playerWidth;
    private int bottomPadding;
    private int[] stepOffsets;
    private byte[] enemyRadii;
    /**
     * One row per entity: slot 0 is the type, slots 1 and 2 are x and y, slot 3 is the pose value
     * each state writes, slot 4 is facing (1 moves x up, 0 moves it down), and slot 12 is the
     * state; slots 14 to 19 change meaning from state to state.
     */
    int[][] entities;
    private int enemyWidth;
    private int entityHeight;
    private int attackReach;
    private int headPadding;
    public int cameraX;
    public int cameraY;
    public int levelWidth;
    public boolean attacksDisabled;
    public boolean blinking;
    public boolean shielded;
    public boolean frozen;
    public boolean hurt;
    private boolean hitThisFrame;
    private boolean bossExposed;
    private boolean bossStunned;
    public int shieldLevel;

    // Increments the counter at index; wraps it to 0 and returns true once it reaches limit.
    public static boolean advanceCounter(int[] counters, int index, int limit) {
        // Example with limit 30 from 0: calls 1 to 29 return false, and the 30th sets the slot
        // back to 0 and returns true, so callers get true once every 30 calls and the slot is
        // already zero for the next phase.
        counters[index]++;
        if (counters[index] >= limit) {
            counters[index] = 0;
            return true;
        }
        return false;
    }

    /**
     * Same wrap-at-limit rule as the int version, applied to a short slot.
     */
    private static boolean advanceCounter(short[] counters, int index, int limit) {
        counters[index]++;
        if (counters[index] >= limit) {
            counters[index] = 0;
            return true;
        }
        return false;
    }

    private void hurtPlayer(int amount) {
        // A hit is accepted only when the block map entry for the player's slots 0 and 5 does not
        // have length 1, and the player is not already hurt, blinking or frozen. A shield blocks
        // it unless shieldLevel is 1 or playerMode is 1.
        if (blockMapAlt[playerState[0]][playerState[5]].length != 1 && !hurt && !blinking && !frozen
                && (!shielded || shielded && shieldLevel == 1 || playerMode == 1)) {
            hitThisFrame = true;
            // Health falls only in mode 0, or in mode 1 while shielded; an accepted hit in other
            // cases still sets hitThisFrame and resets counter 13.
            if (playerMode == 0 || playerMode == 1 && shielded) {
                health -= amount;
            }
            counters[13] = 0;
            if (health > 0) {
                // Pose 4 replaces the current pose only when it lies outside 13..23, so poses in
                // that range are kept through a hit.
                if (playerState[3] < 13 || playerState[3] > 23) {
                    playerState[3] = 4;
                    resetAnimation(playerState, 0);
                }
                // Set only when the player survives, so a hit that drops health to 0 or below
                // leaves hurt unchanged.
                hurt = true;
            }
        }
    }

    private void setEnemyPhase(int idx, int phase) {
        // The spawn height is 324 minus a random number of tiles plus 4; for example, if
        // randomInt(3) returns 0 it is 324 - 48 + 4 = 280. The new phase is stored in slot 15,
        // which updateWaterEntity's state 3 reads.
        addSprite(entities[idx][4], idx, 10, 27 * tileSize - (4 + randomInt(3)) * tileSize + 4);
        entities[idx][15] = phase;
    }

    // Boss state machine: 1 descend, 2 patrol and fire, 3 volley sequence, 4 return, 5 stunned.
    public final void updateWaterEntity(int idx, int level) {
        // State 1 lowers y by 9 per frame and clamps it at 27 * 12 - 9 * 12 = 216, then moves to
        // state 2.
        if (entities[idx][12] == 1) {
            entities[idx][2] -= 9;
            if (entities[idx][2] < 27 * tileSize - 9 * tileSize) {
                entities[idx][2] = 27 * tileSize - 9 * tileSize;
                entities[idx][12] = 2;
                return;
            }
        } else if (entities[idx][12] == 2) {
            // Cleared on every frame of state 2; it is set only at the wall turn that enters state
            // 3.
            bossExposed = false;
            // Slot 14 is the firing sub-phase. While idle (0) and fewer than two volleys are done
            // (slot 28), slot 15 counts 30 frames before firing starts with pose 13.
            if (entities[idx][14] == 0 && entities[idx][28] < 2 && advanceCounter(entities[idx], 15, 30)) {
                entities[idx][14] = 1;
                entities[idx][3] = 13;
            }
            if (entities[idx][14] == 1) {
                entities[idx][15]++;
                // While firing, slot 15 counts frames and a shot goes out on frames 6, 9, 12 and
                // so on, one per stepOffsets entry, indexed by slot 16.
                if (entities[idx][15] % 3 == 0 && entities[idx][15] >= 6) {
                    if (entities[idx][16] < stepOffsets.length) {
                        addSprite(3, idx, 9, stepOffsets[entities[idx][16]] + 2 * tileSize);
                        entities[idx][16]++;
                    } else {
                        // After the offsets run out, five shots go out at x = 2 + shot * 42 + 24
                        // with tileSize 12, that is 26, 68, 110, 152 and 194. The volley count in
                        // slot 28 then rises and the sub-phase becomes a 12-frame cooldown.
                        for (int shot = 0; shot < 5; shot++) {
                            addSprite(3, idx, 9, 2 + shot * (3 * tileSize + tileSize / 2) + 2 * tileSize);
                        }
                        entities[idx][14] = 2;
                        entities[idx][15] = 0;
                        entities[idx][16] = 0;
                        entities[idx][28]++;
                    }
                }
            } else if (entities[idx][14] == 2 && advanceCounter(entities[idx], 15, 12)) {
                entities[idx][14] = 0;
                entities[idx][3] = 0;
            }
            // Keeps pose 13 while firing; any other pose is forced to 0 in state 2.
            if (entities[idx][3] != 13) {
                entities[idx][3] = 0;
            }
            // Horizontal travel happens only when level is 0. The boss moves 5 px per frame and
            // bounces between x = 24 and levelWidth - 36 - enemyWidth.
            if (level == 0) {
                if (entities[idx][4] == 0) {
                    entities[idx][1] -= 5;
                    if (entities[idx][1] < 2 * tileSize) {
                        entities[idx][1] = 2 * tileSize;
                        entities[idx][4] = 1;
                        // Reaching a wall with two volleys done and the firing sub-phase idle
                        // starts state 3 with pose 1 and bossExposed set. The return skips the
                        // rest of the frame.
                        if (entities[idx][28] == 2 && entities[idx][14] == 0) {
                            entities[idx][12] = 3;
                            entities[idx][15] = 0;
                            entities[idx][3] = 1;
                            bossExposed = true;
                            return;
                        }
                    }
                } else {
                    entities[idx][1] += 5;
                    // The right-wall test uses the boss's right edge, so the clamp puts that edge
                    // exactly at levelWidth - 36.
                    if (entities[idx][1] + enemyWidth > levelWidth - 3 * tileSize) {
                        entities[idx][1] = levelWidth - 3 * tileSize - enemyWidth;
                        entities[idx][4] = 0;
                        if (entities[idx][28] == 2 && entities[idx][14] == 0) {
                            entities[idx][12] = 3;
                            entities[idx][15] = 0;
                            entities[idx][3] = 1;
                            bossExposed = true;
                            return;
                        }
                    }
                }
            }
        } else if (entities[idx][12] == 3) {
            // In state 3, slot 15 is the phase and slot 14 the timer, which starts at 0 because
            // advanceCounter wrapped it or it was idle. Phase 0 waits 15 frames, and pose 14 is
            // set on the frame the timer reads 6, which is the seventh frame.
            if (entities[idx][15] == 0) {
                if (entities[idx][14] == 6) {
                    entities[idx][3] = 14;
                }
                if (advanceCounter(entities[idx], 14, 15)) {
                    entities[idx][15] = 1;
                    return;
                }
            } else {
                // Phase 1 spawns at once, and phases 2 to 6 each spawn after 14 frames, giving six
                // spawns. Phase 7 then waits 30 frames, so the whole sequence takes 15 + 1 + 70 +
                // 30 = 116 frames before state 4.
                if (entities[idx][15] == 1) {
                    setEnemyPhase(idx, 2);
                    return;
                }
                if (entities[idx][15] == 2) {
                    if (advanceCounter(entities[idx], 14, 14)) {
                        setEnemyPhase(idx, 3);
                        return;
                    }
                } else if (entities[idx][15] == 3) {
                    if (advanceCounter(entities[idx], 14, 14)) {
                        setEnemyPhase(idx, 4);
                        return;
                    }
                } else if (entities[idx][15] == 4) {
                    if (advanceCounter(entities[idx], 14, 14)) {
                        setEnemyPhase(idx, 5);
                        return;
                    }
                } else if (entities[idx][15] == 5) {
                    if (advanceCounter(entities[idx], 14, 14)) {
                        setEnemyPhase(idx, 6);
                        return;
                    }
                } else if (entities[idx][15] == 6) {
                    if (advanceCounter(entities[idx], 14, 14)) {
                        setEnemyPhase(idx, 7);
                        return;
                    }
                } else if (entities[idx][15] == 7 && advanceCounter(entities[idx], 14, 30)) {
                    entities[idx][15] = 0;
                    entities[idx][12] = 4;
                    return;
                }
            }
        } else if (entities[idx][12] == 4) {
            // State 4 phase 0 raises y by 12 per frame up to 27 * 12 - 12 = 312.
            if (entities[idx][15] == 0) {
                entities[idx][2] += 12;
                if (entities[idx][2] >= 27 * tileSize - tileSize) {
                    entities[idx][2] = 27 * tileSize - tileSize;
                    entities[idx][15] = 1;
                    return;
                }
            } else if (entities[idx][15] == 1) {
                // Phase 1 slides 9 px per frame along the facing. The right bound here is the
                // literal 240 rather than levelWidth, and reaching either bound flips the facing.
                if (entities[idx][4] == 1) {
                    entities[idx][1] += 9;
                } else {
                    entities[idx][1] -= 9;
                }
                if (entities[idx][4] == 1 && entities[idx][1] >= 240 - enemyWidth - 3 * tileSize
                        || entities[idx][4] == 0 && entities[idx][1] <= 2 * tileSize) {
                    if (entities[idx][4] == 1) {
                        entities[idx][1] = 240 - enemyWidth - 3 * tileSize;
                        entities[idx][4] = 0;
                    } else {
                        entities[idx][1] = 2 * tileSize;
                        entities[idx][4] = 1;
                    }
                    entities[idx][15] = 2;
                    return;
                }
            } else if (entities[idx][15] == 2 && advanceCounter(entities[idx], 14, 30)) {
                entities[idx][15] = 0;
                entities[idx][12] = 1;
                entities[idx][28] = 0;
                return;
            }
        } else if (entities[idx][12] == 5) {
            // State 5 holds pose 6 for 80 frames with bossStunned set, then clears slots 15, 28
            // and 32 and re-enters state 1 with pose 1.
            bossStunned = true;
            entities[idx][3] = 6;
            if (advanceCounter(entities[idx], 14, 80)) {
                bossStunned = false;
                entities[idx][15] = 0;
                entities[idx][12] = 1;
                entities[idx][28] = 0;
                entities[idx][32] = 0;
                entities[idx][3] = 1;
            }
        }
    }

    /**
     * Per-frame update for a non-boss entity. The first chain handles states 0, 1 and 3. A
     * separate if then handles states 4 and 12, so an entity switched to 4 earlier in the same
     * call is processed in state 4 on that frame.
     */
    private void updateEnemy(int idx) {
        // Type 2 turns to face the player only after 15 frames on the wrong side, counted in slot
        // 19. The count is not cleared while the player is on the facing side, so it resumes from
        // where it was.
        if (entities[idx][0] == 2 && (entities[idx][12] == 1 || entities[idx][12] == 12)) {
            if (entities[idx][4] == 1 && entities[idx][1] + 15 >= playerState[1] + 13) {
                entities[idx][19]++;
                if (entities[idx][0] == 2 && entities[idx][19] >= 15) {
                    entities[idx][19] = 0;
                    entities[idx][4] = 0;
                }
            } else if (entities[idx][4] == 0 && entities[idx][1] + 15 < playerState[1] + 13) {
                entities[idx][19]++;
                if (entities[idx][0] == 2 && entities[idx][19] >= 15) {
                    entities[idx][19] = 0;
                    entities[idx][4] = 1;
                }
            }
        }
        // State 0 counts frames in slot 16. On exactly frame 8 it turns around if the player faces
        // the same way and its x bounds (keyDelay or levelPartBits) are past the entity's near
        // edge.
        if (entities[idx][12] == 0) {
            entities[idx][31] = 0;
            entities[idx][16]++;
            if (entities[idx][16] == 8 && playerState[4] == entities[idx][4]
                    && (playerState[4] == 1 && keyDelay < entities[idx][1] + enemyWidth
                    || playerState[4] == 0 && levelPartBits > entities[idx][1])) {
                turnAround(idx);
            }
            // State 0 lasts 9 frames, or 12 for type 7, and then enters state 1 with slot 15
            // cleared.
            if (entities[idx][16] >= 9 && entities[idx][0] != 7 || entities[idx][16] >= 12 && entities[idx][0] == 7) {
                entities[idx][16] = 0;
                entities[idx][12] = 1;
                entities[idx][15] = 0;
            }
            // Poses 4, 12 and 5 survive state 0; any other pose becomes 0, or 6 for type 7.
            if (entities[idx][3] != 4 && entities[idx][3] != 12 && entities[idx][3] != 5) {
                if (entities[idx][0] != 7) {
                    entities[idx][3] = 0;
                } else {
                    entities[idx][3] = 6;
                }
            }
        } else if (entities[idx][12] == 1) {
            // This branch covers types 2, 4, 5 and 10 and any type above 9. Types 0, 1, 3 and 6 to
            // 9 fall to the overlap-and-patrol branch below.
            if (entities[idx][0] > 1 && entities[idx][0] != 3 && (entities[idx][0] < 6 || entities[idx][0] > 9)) {
                if (entities[idx][0] == 2) {
                    // Type 2 acts only inside a view window. Facing 1 needs x <= cameraX + 220 and
                    // x + 40 >= cameraX + 12; facing 0 needs x <= cameraX + 228 and x + 20 >=
                    // cameraX + 20. In both cases y must lie between cameraY + 50 and cameraY +
                    // 320.
                    if ((entities[idx][4] == 1 && entities[idx][1] <= cameraX + 240 - 20 && entities[idx][1] + 40 >= cameraX + 12
                            || entities[idx][4] == 0 && entities[idx][1] <= cameraX + 240 - 12 && entities[idx][1] + 20 >= cameraX + 20)
                            && entities[idx][2] >= cameraY + 50 && entities[idx][2] - 50 <= cameraY + 320 - 50) {
                        attackReach = 56;
                        // Player within the enemy's extended attack reach
                        boolean inReach = (keyDelay >= entities[idx][1] - attackReach
                                && levelPartBits + playerWidth / 2 <= entities[idx][1] + spriteWidths[entities[idx][0] + 2]
                                && entities[idx][4] == 0
                                || levelPartBits + playerWidth / 2 >= entities[idx][1]
                                && levelPartBits <= entities[idx][1] + spriteWidths[entities[idx][0] + 2] + attackReach
                                && entities[idx][4] == 1)
                                && playerState[2] <= entities[idx][2] + spriteHeights[playerState[0]] - 5
                                && playerState[2] > entities[idx][2] - entityHeight - 1;
                        // Out of reach it always enters state 4. In reach, randomInt(100) < 70
                        // also gives state 4, and otherwise it enters state 3 with slots 14 and 15
                        // cleared.
                        if (!inReach) {
                            entities[idx][12] = 4;
                        } else if (randomInt(100) < 70) {
                            entities[idx][12] = 4;
                        } else {
                            entities[idx][12] = 3;
                            entities[idx][15] = 0;
                            entities[idx][14] = 0;
                        }
                    }
                    entities[idx][3] = 0;
                } else if (entities[idx][0] == 4) {
                    // Type 4 watches 60 px (5 tiles) on either side, turns toward the player with
                    // pose 1 and counts frames in range in slot 17. The count is not cleared when
                    // the player leaves.
                    if (playerState[1] >= entities[idx][1] && playerState[1] - entities[idx][1] <= 5 * tileSize) {
                        entities[idx][3] = 1;
                        entities[idx][4] = 1;
                        entities[idx][17]++;
                        if (entities[idx][17] >= 6 && !attacksDisabled) {
                            entities[idx][12] = 3;
                            entities[idx][14] = playerState[1];
                            entities[idx][15] = playerState[2] - 20;
                            // Slot 16 holds the squared distance to the target point. For example,
                            // from (100, 200) with the player at (130, 230), the target is (130,
                            // 210) and the value is 900 + 100 = 1000.
                            entities[idx][16] = (entities[idx][14] - entities[idx][1]) * (entities[idx][14] - entities[idx][1])
                                    + (entities[idx][15] - entities[idx][2]) * (entities[idx][15] - entities[idx][2]);
                            // Slot 17 stops being the in-range count here and becomes the start y;
                            // slot 11 becomes the start x.
                            entities[idx][17] = entities[idx][2];
                            entities[idx][11] = entities[idx][1];
                        }
                    } else if (playerState[1] < entities[idx][1] && playerState[1] - entities[idx][1] >= -5 * tileSize) {
                        entities[idx][3] = 1;
                        entities[idx][4] = 0;
                        entities[idx][17]++;
                        if (entities[idx][17] >= 6 && !attacksDisabled) {
                            entities[idx][12] = 3;
                            entities[idx][14] = playerState[1] + 11;
                            entities[idx][15] = playerState[2] - 20;
                            entities[idx][16] = (entities[idx][14] - entities[idx][1]) * (entities[idx][14] - entities[idx][1])
                                    + (entities[idx][15] - entities[idx][2]) * (entities[idx][15] - entities[idx][2]);
                            entities[idx][17] = entities[idx][2];
                            entities[idx][11] = entities[idx][1];
                        }
                    } else {
                        entities[idx][3] = 0;
                    }
                } else if (entities[idx][0] == 5) {
                    // Type 5 reacts only when it is more than 32 px above the player and within 78
                    // px horizontally. It stores a drop target of player y - 37 in slot 15 and
                    // enters state 3 unless attacksDisabled.
                    if (entities[idx][2] < playerState[2] - 32) {
                        if (playerState[1] >= entities[idx][1] && playerState[1] - entities[idx][1] <= 6 * tileSize + tileSize / 2) {
                            if (!attacksDisabled) {
                                entities[idx][3] = 1;
                                entities[idx][4] = 1;
                                entities[idx][15] = playerState[2] - 37;
                                entities[idx][12] = 3;
                            }
                        } else if (playerState[1] < entities[idx][1]
                                && playerState[1] - entities[idx][1] >= -6 * tileSize - tileSize / 2 && !attacksDisabled) {
                            entities[idx][3] = 1;
                            entities[idx][4] = 0;
                            entities[idx][15] = playerState[2] - 37;
                            entities[idx][12] = 3;
                        }
                    }
                } else if (entities[idx][0] == 10) {
                    // Type 10 rolls only when slot 10 is 1 and no cooldown runs. randomInt(100) <=
                    // 70 gives a state 4 jump facing toward keyDelay, and otherwise a cooldown
                    // starts.
                    if (entities[idx][10] == 1 && entities[idx][17] == 0) {
                        if (entities[idx][0] == 10 && randomInt(100) <= 70) {
                            entities[idx][12] = 4;
                            entities[idx][14] = 0;
                            if (entities[idx][1] > keyDelay) {
                                entities[idx][4] = 0;
                            } else {
                                entities[idx][4] = 1;
                            }
                        } else {
                            entities[idx][17] = 1;
                        }
                    }
                    // The cooldown in slot 17 counts from 1 up past 4 and then clears, so it
                    // blocks new rolls for four further frames.
                    if (entities[idx][17] > 0) {
                        entities[idx][17]++;
                        if (entities[idx][17] > 4) {
                            entities[idx][17] = 0;
                        }
                    }
                }
            } else {
                if (isPlayerOverlapping(idx) && entities[idx][17] == 0) {
                    // Type 3 always attacks on overlap. Types 0 and 9 attack when randomInt(100)
                    // <= 70, type 1 when <= 60 and type 6 when <= 30; types 7 and 8 only ever
                    // start the cooldown.
                    if (entities[idx][0] == 9 && randomInt(100) <= 70 || entities[idx][0] == 3
                            || entities[idx][0] == 0 && randomInt(100) <= 70
                            || entities[idx][0] == 1 && randomInt(100) <= 60
                            || entities[idx][0] == 6 && randomInt(100) <= 30) {
                        entities[idx][12] = 4;
                        entities[idx][14] = 0;
                    } else {
                        entities[idx][17] = 1;
                    }
                }
                if (entities[idx][17] > 0) {
                    entities[idx][17]++;
                    if (entities[idx][17] > 4) {
                        entities[idx][17] = 0;
                    }
                }
                // Patrol speed is 3 for types 0, 1 and 6 and 2 for types 3, 7 and 9; type 8 gets
                // no patrol call here.
                if (entities[idx][12] == 1) {
                    if (entities[idx][0] != 3 && entities[idx][0] != 7 && entities[idx][0] != 6
                            && entities[idx][0] != 8 && entities[idx][0] != 9) {
                        patrol(idx, 3);
                    } else if (entities[idx][0] == 3) {
                        patrol(idx, 2);
                    } else if (entities[idx][0] == 6) {
                        patrol(idx, 3);
                    } else if (entities[idx][0] == 9 || entities[idx][0] == 7) {
                        patrol(idx, 2);
                    }
                }
            }
        } else if (entities[idx][12] != 2 && entities[idx][12] == 3) {
            // Type 2 patrols at speed 3 while slot 14 counts 1 to 15, and on the 16th frame
            // returns to state 1 with pose 0.
            if (entities[idx][0] == 2) {
                entities[idx][14]++;
                if (entities[idx][14] < 16) {
                    patrol(idx, 3);
                }
                if (entities[idx][14] >= 16) {
                    entities[idx][14] = 0;
                    entities[idx][12] = 1;
                    entities[idx][3] = 0;
                }
            } else if (entities[idx][0] == 4) {
                if (entities[idx][19] == 0) {
                    // Swoop from the start point towards the stored target until the stored squared distance is covered
                    entities[idx][3] = 2;
                    entities[idx][1] += signedScaledSqrt(entities[idx][14] - entities[idx][11], entities[idx][16], 4);
                    // The y step's sign comes from comparing the target y in slot 15 with the
                    // start y in slot 17, so the swoop can go either up or down.
                    if (entities[idx][15] >= entities[idx][17]) {
                        entities[idx][2] += scaledSqrt(entities[idx][15] - entities[idx][17], entities[idx][16], 4);
                    } else {
                        entities[idx][2] -= scaledSqrt(entities[idx][15] - entities[idx][17], entities[idx][16], 4);
                    }
                    // The swoop ends once the squared distance from the start reaches the stored
                    // value. y is then snapped to the target so later phases start from an exact
                    // height.
                    if ((entities[idx][1] - entities[idx][11]) * (entities[idx][1] - entities[idx][11])
                            + (entities[idx][2] - entities[idx][17]) * (entities[idx][2] - entities[idx][17]) >= entities[idx][16]) {
                        entities[idx][2] = entities[idx][15];
                        entities[idx][3] = 1;
                        entities[idx][19] = 1;
                    }
                } else if (entities[idx][19] == 1) {
                    // Phase 1 climbs 5 px per frame back to the start y, then flips the facing so
                    // phase 2 heads back toward the start x.
                    entities[idx][2] -= 5;
                    if (entities[idx][2] <= entities[idx][17]) {
                        entities[idx][2] = entities[idx][17];
                        entities[idx][19] = 2;
                        if (entities[idx][4] == 0) {
                            entities[idx][4] = 1;
                        } else {
                            entities[idx][4] = 0;
                        }
                    }
                } else if (entities[idx][19] == 2) {
                    // Phase 2 moves 4 px per frame and clamps at the start x in slot 11, so it
                    // cannot overshoot.
                    if (entities[idx][4] == 1) {
                        entities[idx][1] += 4;
                        if (entities[idx][1] >= entities[idx][11]) {
                            entities[idx][1] = entities[idx][11];
                            entities[idx][19] = 3;
                            entities[idx][16] = 0;
                        }
                    } else {
                        entities[idx][1] -= 4;
                        if (entities[idx][1] <= entities[idx][11]) {
                            entities[idx][1] = entities[idx][11];
                            entities[idx][19] = 3;
                            entities[idx][16] = 0;
                        }
                    }
                } else if (entities[idx][19] == 3) {
                    // Phase 3 rests 20 frames with pose 0. Clearing slot 17 on exit restarts the
                    // 6-frame in-range count before the next swoop.
                    entities[idx][3] = 0;
                    entities[idx][16]++;
                    if (entities[idx][16] >= 20) {
                        entities[idx][12] = 1;
                        entities[idx][19] = 0;
                        entities[idx][16] = 0;
                        entities[idx][17] = 0;
                    }
                }
            } else if (entities[idx][0] == 5) {
                // Type 5 drops 5 px per frame to the target y, then flies along its facing at 5 px
                // per frame.
                if (entities[idx][19] == 0) {
                    entities[idx][2] += 5;
                    if (entities[idx][2] >= entities[idx][15]) {
                        entities[idx][2] = entities[idx][15];
                        entities[idx][19] = 1;
                    }
                } else if (entities[idx][19] == 1) {
                    setEntityXO(idx, 5);
                    if (entities[idx][4] == 1) {
                        // It leaves play by taking state -1 once it is 32 px past the right edge
                        // of a 240-wide view or 48 px left of cameraX; no branch in this method
                        // handles -1.
                        if (entities[idx][1] >= cameraX + 240 + 32) {
                            entities[idx][12] = -1;
                        }
                    } else if (entities[idx][1] < cameraX - 48) {
                        entities[idx][12] = -1;
                    }
                }
            }
        }
        if (entities[idx][12] == 4) {
            if (entities[idx][0] == 10) {
                // Type 10 sets pose 2 only on the first frame of the jump (slot 19 from 0 to 1).
                // It saves y in slot 11 every frame before jumpEntity, and returns so the pose-13
                // code below never applies to it.
                if (entities[idx][19] == 0) {
                    entities[idx][19] = 1;
                    entities[idx][3] = 2;
                }
                entities[idx][11] = entities[idx][2];
                jumpEntity(idx, 8, 18);
                spawnEntityEffect(18, idx, 12, 0);
                return;
            }
            if (entities[idx][3] != 13) {
                entities[idx][3] = 13;
            }
            // Type 2 adds a sprite while slot 7 is 7, on every frame that value holds.
            if (entities[idx][0] == 2 && entities[idx][7] == 7) {
                addSprite(entities[idx][4], idx, 0, 0);
            }
            // Type 6 lunges 20 px per frame while slot 5 is 5 or 6 and 4 px while it is 7 or 8,
            // then hands off to updateAttackMove and returns.
            if (entities[idx][0] == 6) {
                if (entities[idx][5] == 5 || entities[idx][5] == 6) {
                    if (entities[idx][4] == 0) {
                        entities[idx][1] -= 20;
                    } else {
                        entities[idx][1] += 20;
                    }
                }
                if (entities[idx][5] == 7 || entities[idx][5] == 8) {
                    if (entities[idx][4] == 0) {
                        entities[idx][1] -= 4;
                    } else {
                        entities[idx][1] += 4;
                    }
                }
                updateAttackMove(idx);
                return;
            }
        } else if (entities[idx][12] == 12) {
            // Recovery length in frames by type: 0 is 12, 1 is 16, 2 is 20, 3 is 16, and 8 and 9
            // are 14. Because the type test comes first, only the matching type's timer advances.
            // Types not listed here or below stay in state 12.
            if (entities[idx][0] == 0 && advanceCounter(entities[idx], 16, 12)
                    || entities[idx][0] == 1 && advanceCounter(entities[idx], 16, 16)
                    || entities[idx][0] == 2 && advanceCounter(entities[idx], 16, 20)
                    || entities[idx][0] == 3 && advanceCounter(entities[idx], 16, 16)
                    || entities[idx][0] == 8 && advanceCounter(entities[idx], 16, 14)
                    || entities[idx][0] == 9 && advanceCounter(entities[idx], 16, 14)) {
                entities[idx][12] = 1;
                entities[idx][17] = 0;
                return;
            }
            // Type 6 leaves recovery with the cooldown already started, so it cannot roll an
            // attack on its first frame back.
            if (entities[idx][0] == 6 && advanceCounter(entities[idx], 16, 6)) {
                entities[idx][12] = 1;
                entities[idx][17] = 1;
                return;
            }
            if (entities[idx][0] == 10 && advanceCounter(entities[idx], 16, 6)) {
                entities[idx][12] = 1;
                entities[idx][17] = 0;
            }
        }
    }

    private boolean isPlayerOverlapping(int id) {
        // Type 12 gets 16 px of extra height above its top, giving a taller vertical window.
        if (entities[id][0] != 12) {
            headPadding = 0;
        } else {
            headPadding = 16;
        }
        // Interval overlap on x. The entity's span is widened by enemyRadii[type] on the side it
        // faces; for example, x 100, enemyWidth 30, radius 20 and facing 0 give 80..130. keyDelay
        // must reach the span's low end and levelPartBits must not pass its high end. Player y
        // must also lie between y - entityHeight - headPadding and y + bottomPadding - 5, with the
        // upper limit inclusive.
        if ((keyDelay >= entities[id][1] - enemyRadii[entities[id][0]]
                && levelPartBits <= entities[id][1] + enemyWidth && entities[id][4] == 0
                || keyDelay >= entities[id][1]
                && levelPartBits <= entities[id][1] + enemyWidth + enemyRadii[entities[id][0]] && entities[id][4] == 1)
                && playerState[2] <= entities[id][2] + bottomPadding - 5
                && playerState[2] > entities[id][2] - entityHeight - 1 - headPadding) {
            return true;
        }
        return false;
    }

    private void turnAround(int idx) {
        // Any facing other than 0 becomes 0, so only 0 and 1 round-trip.
        if (entities[idx][4] == 0) {
            entities[idx][4] = 1;
            return;
        }
        entities[idx][4] = 0;
    }

    // Moves the entity along its facing; type 2 moves against its facing.
    private void setEntityXO(int idx, int xo) {
        if (entities[idx][4] == 1) {
            if (entities[idx][0] == 2) {
                entities[idx][1] -= xo;
            } else {
                entities[idx][1] += xo;
            }
        } else if (entities[idx][0] != 2) {
            entities[idx][1] -= xo;
        } else {
            entities[idx][1] += xo;
        }
        // Moving sets pose 1 unless the entity is in pose 4 or 12, which are kept.
        if (entities[idx][3] != 4 && entities[idx][3] != 12) {
            entities[idx][3] = 1;
        }
    }
}
