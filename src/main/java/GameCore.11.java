/*
 * Drives each actor's behaviour one step at a time: updateSprite reads the actor's row in sprites,
 * picks a branch by column 0 and then by column 12, and writes new values back into that row. Each
 * branch compares the row with shared state (playerState, viewLeft and viewRight, onGround, flags)
 * and changes it, so one actor's step can move the player, pause it, or show a dialog. Sub-phases
 * live in column 15 and waits in column 14 or 16, and advancing through them is gated by
 * tickCounter. Movement, landing, projectiles and action changes go through helper methods, and
 * the state they leave in the row is read again on the next call.
 */
import javax.microedition.lcdui.Image;

public final class GameCore {
    /**
     * Grid unit for every position threshold in this class; for example 13 * tileSize is 208 and
     * 18 * tileSize is 288.
     */
    int tileSize = 16;

    public String label;
    public int level;
    private Image[] frameImages;

    public Image background;
    /**
     * Three rows are allocated, and each inner array starts as null until it is assigned.
     */
    private Image[][] animFrames = new Image[3][];
    Image[] backgroundImages;
    Image background2;
    public Image[] effectImages;
    private Image[] effectImages2;
    /**
     * Flag and counter slots shared by all actors; updateSprite uses indices 2, 27, 30, 51 and 67,
     * so all type-9 actors share one flags[27] count.
     */
    public int[] flags = new int[70];
    private byte[][] animDefs = new byte[][]{{18, 19, 20, 21}, {14, 15, 16, 17}, {11, 12, 13}, {0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10}, {15, 17}};
    /**
     * Player values read and written by actor logic: [1] and [2] are compared with columns 1 and 2
     * of actor rows, [4] is a 0/1 value matched against actor column 4, and [3] is set to 0 or 25.
     */
    public int[] playerState;
    /**
     * Compared against maxHp / 2 using integer division, so with maxHp 100 the hint fires at
     * health 49 or less.
     */
    int health = 100;
    public int maxHp = 100;
    public int coins;
    /**
     * viewLeft and viewRight are compared against actor column 1 (and column 1 + spriteWidth) to
     * tell which side the player side lies on.
     */
    private int viewLeft;
    private int viewRight;
    /**
     * Read only in the type-12 grab test: boundY1 must be under 14 tiles (224) and boundY2 at
     * least 3 tiles (48).
     */
    private int boundY1;
    private int boundY2;
    /**
     * Indexed by actor type + 2 for actor widths, and at 0 for the width added to playerState[1].
     */
    private short[] spriteWidths;
    /**
     * Indexed by [type + 2][column 5]; a grab is only attempted when the selected entry has a
     * length other than 1.
     */
    private short[][][] frameTable2;
    /**
     * Filled by computeSegment and read right after it to place a grabbed player against the
     * actor.
     */
    private int segLeftA;
    private int segRightA;
    private int[] defaultHeights;
    /**
     * One int row per actor: column 0 is the type, 12 the state, 15 a sub-phase, 3 the action id,
     * 4 a 0/1 facing, and 14, 16 and 17 are counters.
     */
    int[][] sprites;
    /**
     * Must have at least as many rows as sprites, with rows at least as long, because phase 10
     * copies it cell by cell.
     */
    private int[][] actorDefaults;
    /**
     * Row 0 must hold at least eight offsets, one for each shot of type-11 attack phase 1.
     */
    private int[][] pathOffsets;
    private int stateTimer;
    /**
     * One width used for every actor's edge checks in updateSprite, apart from the spriteWidths
     * lookups.
     */
    private int spriteWidth;
    /**
     * Used in updateSprite as the right-hand limit for actor column 1, for example in the check x
     * + spriteWidth >= tick.
     */
    int tick;
    int fadeTimer;
    int flashTimer;
    int coinCount;
    /**
     * Short rows; updateSprite writes only the rows at length - 3 and length - 4, so it needs at
     * least four rows.
     */
    short[][] sprites2;
    private int[] angles;
    /**
     * Changes which type-12 and type-11 triggers apply; set to false here when a type-12 actor
     * grabs the player.
     */
    public boolean onGround;
    /**
     * Set to true when a grab starts, and cleared when the grab ends or when a type 13–15 actor
     * leaves state 0.
     */
    public boolean attacking2;
    public boolean cutscene;
    /**
     * Set to true for the whole length of a type-12 grab (state 3, phase 1), and cleared when the
     * grab ends.
     */
    public boolean paused2;
    private boolean paused3;
    /**
     * Lets the type-11 trigger pass even when the rows differ; cleared at the start of a grab.
     */
    public boolean autoFire;
    /**
     * Set to true for a 50-tick wait in several actors' states, and cleared again when that wait
     * ends.
     */
    private boolean bossMode;
    /**
     * Receives the one-time low-health confirm from type-9 actors.
     */
    public MenuScreen dialogBox;

    // Per-frame state machine for the actor at the given index, chosen by its type (column 0)
    private void updateSprite(int index) {
        // Type 9 uses states 0–9 and 12 in column 12; the flags[27] counter at the top runs before
        // the state branch on every call.
        if (sprites[index][0] == 9) {
            // One-time hint when health drops below half
            if (health < maxHp / 2 && flags[67] == 0) {
                // The flag is set before the dialog, so the hint appears once until something else
                // clears flags[67].
                flags[67] = 1;
                dialogBox.showConfirm("血量过低", "*键使用补血药");
            }

            // State 4 also adds to the count but cannot spend it, so a count built up in state 4
            // can send the actor into state 2 on its first call back in state 0, 1 or 12.
            if (sprites[index][12] <= 1 || sprites[index][12] == 12 || sprites[index][12] == 4) {
                flags[27]++;
            }

            if ((sprites[index][12] <= 1 || sprites[index][12] == 12) && flags[27] >= 88) {
                // Clearing columns 17, 19 and 14 lets state 2 start with its first-entry branch
                // and a fresh timer; flags[27] restarts from 0, so the next switch comes after
                // another 88 counted calls.
                flags[27] = 0;
                sprites[index][12] = 2;
                sprites[index][17] = 0;
                sprites[index][19] = 0;
                sprites[index][14] = 0;
            }

            if (sprites[index][12] == 0) {
                // Column 16 counts calls in state 0; on the third call it resets and the actor
                // goes to state 4.
                ++sprites[index][16];
                if (sprites[index][16] == 3) {
                    sprites[index][16] = 0;
                    sprites[index][12] = 4;
                    // If the player faces the same way as the actor and is already past it on that
                    // side, the actor turns and the method returns, leaving state 4 in place.
                    if (playerState[4] == sprites[index][4]
                        && (playerState[4] == 1 && viewRight < sprites[index][1] + spriteWidth
                            || playerState[4] == 0 && viewLeft > sprites[index][1])) {
                        toggleDirection(index);
                        return;
                    }
                }
            } else if (sprites[index][12] == 1) {
                // On contact while the column-17 cooldown is idle, a roll of 80 or less sends the
                // actor to state 4 with a zeroed timer; a higher roll starts the cooldown.
                if (isCollidingPlayer(index) && sprites[index][17] == 0) {
                    if (randomBelow(100) <= 80) {
                        sprites[index][12] = 4;
                        sprites[index][14] = 0;
                    } else {
                        sprites[index][17] = 1;
                    }
                }

                // The cooldown starts at 1 and rises to 2 in the same call, then 3, 4 and 5, and
                // resets at 5; contact is therefore ignored for four calls in all.
                if (sprites[index][17] > 0) {
                    ++sprites[index][17];
                    if (sprites[index][17] > 4) {
                        sprites[index][17] = 0;
                    }
                }

                // Only an actor still in state 1 moves; one that just switched to state 4 skips
                // physics this call.
                if (sprites[index][12] == 1) {
                    updatePhysics(index, 2);
                    return;
                }
            } else if (sprites[index][12] == 4) {
                // Sets action 13 once and returns; no branch in this method moves a type-9 actor
                // out of state 4.
                if (sprites[index][3] != 13) {
                    sprites[index][3] = 13;
                    return;
                }
            } else if (sprites[index][12] == 12) {
                // Above 208 the actor returns to state 1; at or below 208 it goes to the shooting
                // state 5.
                if (sprites[index][2] > 13 * tileSize) {
                    sprites[index][12] = 1;
                    return;
                }

                sprites[index][12] = 5;
                return;
            } else {
                if (sprites[index][12] == 2) {
                    // Column 11 takes the current column 2 before landing, so landSprite gets the
                    // row the actor started from.
                    sprites[index][11] = sprites[index][2];
                    if (sprites[index][6] > 2) {
                        advanceAction(index, 8, 29);
                    }

                    // First entry only: column 19 records that the setup has run, and action 2
                    // starts unless the action is already 8.
                    if (sprites[index][19] == 0 && sprites[index][3] != 8) {
                        sprites[index][19] = 1;
                        sprites[index][14] = 0;
                        sprites[index][3] = 2;
                    }

                    landSprite(29, index, 2, 0);
                    return;
                }

                if (sprites[index][12] == 3) {
                    // Column 1 below 120 makes the actor face 1 and it moves while x + 40 < 64 (x
                    // < 24); otherwise it faces 0 and moves while x + 10 > 208 (x > 198). In both
                    // cases it then goes to state 5 with columns 15 and 19 cleared.
                    if (sprites[index][1] < 120) {
                        sprites[index][4] = 1;
                        if (sprites[index][1] + 40 < 4 * tileSize) {
                            moveSprite(index, 2);
                            return;
                        }

                        sprites[index][3] = 0;
                        sprites[index][12] = 5;
                        sprites[index][15] = 0;
                        sprites[index][19] = 0;
                        return;
                    }

                    sprites[index][4] = 0;
                    if (sprites[index][1] + 10 > 13 * tileSize) {
                        moveSprite(index, 2);
                        return;
                    }

                    // Only this side also clears the column-14 timer before state 5.
                    sprites[index][3] = 0;
                    sprites[index][12] = 5;
                    sprites[index][15] = 0;
                    sprites[index][19] = 0;
                    sprites[index][14] = 0;
                    return;
                }

                if (sprites[index][12] == 5) {
                    // Action 6 stops the whole shooting routine until it changes.
                    if (sprites[index][3] != 6) {
                        // Column 15 counts shots, 0 to 7; action 14 is re-armed whenever the
                        // column-16 tick passes, as long as fewer than seven shots have been
                        // fired.
                        if (sprites[index][3] != 14 && sprites[index][15] < 7
                            && tickCounter(sprites[index], 16, 16)) {
                            sprites[index][3] = 14;
                        }

                        // A shot fires on frame 4 of action 14; the fourth shot (column 15 equal
                        // to 3) uses projectile kind 7 and all the others use kind 6.
                        if (sprites[index][3] == 14 && sprites[index][6] == 4 && sprites[index][15] < 7) {
                            if (sprites[index][15] != 3) {
                                spawnProjectile(sprites[index][4], index, 6, 0);
                            } else {
                                spawnProjectile(sprites[index][4], index, 7, 0);
                            }

                            ++sprites[index][15];
                        }

                        // After seven shots and an 11-tick wait the actor enters state 7, with
                        // column 14 set to 6 and action 2.
                        if (sprites[index][15] >= 7 && tickCounter(sprites[index], 14, 11)) {
                            sprites[index][12] = 7;
                            sprites[index][14] = 6;
                            sprites[index][3] = 2;
                            return;
                        }
                    }
                } else {
                    if (sprites[index][12] == 6 || sprites[index][12] == 7) {
                        // States 6 and 7 share the same setup and differ only in the landing
                        // target they pass: 8 for state 6, 9 for state 7.
                        sprites[index][11] = sprites[index][2];
                        sprites[index][15] = 0;
                        int previousState = sprites[index][12];
                        advanceAction(index, 0, 29);
                        if (sprites[index][19] == 0 && sprites[index][3] != 8) {
                            sprites[index][19] = 1;
                        }

                        if (sprites[index][12] == 6) {
                            landSprite(29, index, 8, 0);
                            return;
                        }

                        landSprite(29, index, 9, 0);
                        return;
                    }

                    if (sprites[index][12] == 8 || sprites[index][12] == 9) {
                        // The row at sprites2.length - 4 has column 6 set to -1 on every call in
                        // these states.
                        sprites2[sprites2.length - 4][6] = -1;
                        if (sprites[index][12] == 8) {
                            bossMode = true;
                            // State 8 holds bossMode for 50 ticks and then returns to state 1;
                            // state 9 waits only 4 ticks and never touches bossMode.
                            if (tickCounter(sprites[index], 14, 50)) {
                                sprites[index][12] = 1;
                                bossMode = false;
                            }
                        } else if (tickCounter(sprites[index], 14, 4)) {
                            sprites[index][12] = 1;
                        }
                    }
                }
            }

        } else if (sprites[index][0] == 12) {

            // Particles are spawned on every call, before the state is checked.
            spawnParticles(index, 2, 1);
            if (sprites[index][12] == 1) {
                // Column 19 equal to 1 skips both detection and movement, so the actor only
                // settles and starts its action.
                if (sprites[index][19] != 1) {
                    if (isCollidingPlayer(index)) {
                        sprites[index][12] = 4;
                    } else if (playerState[2] == sprites[index][2]
                        && (sprites[index][1] > playerState[1] && sprites[index][4] == 0
                        && sprites[index][1] - (playerState[1] - 32) <= 9 * tileSize
                        || sprites[index][1] + spriteWidth < viewRight && sprites[index][4] == 1
                        && viewRight + 32 - (sprites[index][1] + spriteWidth) <= 9 * tileSize)) {
                        sprites[index][12] = 5;
                        if (sprites[index][4] == 0) {
                            // Column 11 holds the dash target; for example, with player x at 40 it
                            // is 8, which is then raised to 16.
                            sprites[index][11] = playerState[1] - 32;
                            if (sprites[index][11] < 16) {
                                sprites[index][11] = 16;
                            }
                        } else {
                            // On the other side the target is viewRight + 32, capped at tick -
                            // actor width - 16, so the dash ends before the right-hand limit.
                            sprites[index][11] = viewRight + 32;
                            if (sprites[index][11]
                                > tick - spriteWidths[sprites[index][0] + 2] - 16) {
                                sprites[index][11] =
                                    tick - spriteWidths[sprites[index][0] + 2] - 16;
                            }
                        }
                    }
                }

                if (sprites[index][12] == 1) {
                    if (sprites[index][19] != 1) {
                        if (sprites[index][15] != 1) {
                            // Sub-phase 1 starts when the actor's column 2 is at least 96 greater
                            // than the player's and onGround is false; if that still holds after
                            // 12 ticks, the actor goes to state 7.
                            if (sprites[index][2] - playerState[2] >= 6 * tileSize
                                && !onGround) {
                                sprites[index][15] = 1;
                                sprites[index][14] = 0;
                            }
                        } else if (sprites[index][15] == 1) {
                            if (tickCounter(sprites[index], 14, 12)) {
                                sprites[index][15] = 0;
                                if (sprites[index][2] - playerState[2] >= 6 * tileSize) {
                                    sprites[index][12] = 7;
                                }
                            }
                        }

                        // Sub-phase 2 works the other way: it needs the player's column 2 to be at
                        // least 96 greater, or at least 48 greater when the player sits at 288. If
                        // that still holds after 12 ticks, column 19 is set.
                        if (sprites[index][15] != 2) {
                            if (playerState[2] - sprites[index][2] >= 6 * tileSize
                                || playerState[2] == 18 * tileSize
                                && playerState[2] - sprites[index][2] >= 3 * tileSize) {
                                sprites[index][15] = 2;
                                sprites[index][14] = 0;
                            }
                        } else if (sprites[index][15] == 2) {
                            if (tickCounter(sprites[index], 14, 12)) {
                                sprites[index][15] = 0;
                                if (playerState[2] - sprites[index][2] >= 6 * tileSize
                                    || playerState[2] == 18 * tileSize
                                    && playerState[2] - sprites[index][2] >= 3 * tileSize) {
                                    sprites[index][19] = 1;
                                }
                            }
                        }

                        // Facing turns toward the player using the actor's midpoint: with a width
                        // of 40, it faces 0 once the player's right edge is at or before x + 20.
                        if (!onGround) {
                            if (sprites[index][4] == 1
                                && playerState[1] + spriteWidths[0]
                                <= sprites[index][1] + spriteWidth / 2) {
                                sprites[index][4] = 0;
                            } else if (sprites[index][4] == 0
                                && playerState[1] > sprites[index][1] + spriteWidth / 2) {
                                sprites[index][4] = 1;
                            }
                        }

                        moveSprite(index, 2);
                    }

                    // snapToGround runs even when column 19 is set, before the landing action
                    // starts.
                    snapToGround(index);
                    if (sprites[index][19] == 1) {
                        // Column 14 is raised to at least 5 before startAction is given that
                        // column.
                        if (sprites[index][14] < 5) {
                            sprites[index][14] = 5;
                        }

                        sprites[index][3] = 2;
                        startAction(index, 0, 22, 1, 5);
                    }
                }
            } else if (sprites[index][12] == 7) {
                sprites[index][11] = sprites[index][2];
                // The same pattern as type-9 state 2, but advanceAction begins once column 6
                // exceeds 1, and the landing target is 1.
                if (sprites[index][6] > 1) {
                    advanceAction(index, 0, 29);
                }

                if (sprites[index][19] == 0 && sprites[index][3] != 8) {
                    sprites[index][19] = 1;
                    sprites[index][14] = 0;
                    sprites[index][3] = 2;
                }

                landSprite(29, index, 1, 0);
            } else if (sprites[index][12] == 8) {
                sprites[index][11] = sprites[index][2];
                // State 8 lands with kind 22 toward state 9 and passes 1 as the last argument,
                // unlike the 0 used elsewhere.
                advanceAction(index, 0, 22);
                landSprite(22, index, 9, 1);
            } else if (sprites[index][12] == 9) {
                bossMode = true;
                if (tickCounter(sprites[index], 14, 50)) {
                    sprites[index][12] = 1;
                    bossMode = false;
                }
            } else if (sprites[index][12] == 12) {
                if (tickCounter(sprites[index], 14, 11)) {
                    sprites[index][12] = 1;
                }
            } else if (sprites[index][12] == 4) {
                // Forced to action 13; no branch here leaves state 4 for type 12.
                sprites[index][3] = 13;
            } else if (sprites[index][12] == 3) {
                if (sprites[index][15] == 0) {
                    // Phase 0 waits 5 ticks, then pauses the player, places the sprites2 row at
                    // length - 3 at the player's x and 36 above the player's y, and clears
                    // flags[30].
                    if (tickCounter(sprites[index], 14, 5)) {
                        paused2 = true;
                        playerState[3] = 0;
                        sprites2[sprites2.length - 3][6] = 1;
                        sprites2[sprites2.length - 3][1] = (short) playerState[1];
                        sprites2[sprites2.length - 3][2] = (short) (playerState[2] - 36);
                        sprites[index][15] = 1;
                        sprites[index][3] = 0;
                        flags[30] = 0;
                    }
                } else if (sprites[index][15] == 1) {
                    // After 15 more ticks the action switches to 13.
                    if (tickCounter(sprites[index], 14, 15)) {
                        sprites[index][3] = 13;
                    }

                    // The grab ends when frame 8 of action 13 is reached, or when flags[30]
                    // reaches 4 counting from the reset at entry. The sprites2 row gets column 6
                    // set to 999 and column 5 set to the actor's facing.
                    if (sprites[index][6] >= 8 && sprites[index][3] == 13 || flags[30] >= 4) {
                        sprites2[sprites2.length - 3][6] = 999;
                        sprites2[sprites2.length - 3][5] = (short) sprites[index][4];
                        paused2 = false;
                        sprites[index][15] = 0;
                        // A grab that ended before action 13 returns to state 1; one that reached
                        // it goes to state 4.
                        if (sprites[index][3] != 13) {
                            sprites[index][12] = 1;
                        } else {
                            sprites[index][12] = 4;
                        }

                        attacking2 = false;
                        return;
                    }
                }
            } else if (sprites[index][12] == 5) {
                if (sprites[index][19] == 0) {
                    sprites[index][3] = 14;
                    // Action 14 is set on the line above, so this moves 10 units per call once
                    // column 6 exceeds 3.
                    if (sprites[index][6] > 3 && sprites[index][3] == 14) {
                        if (sprites[index][4] == 0) {
                            sprites[index][1] -= 10;
                            // Going left stops at 0 or below; the right-hand limit check below
                            // runs for both directions.
                            if (sprites[index][1] <= 0) {
                                sprites[index][12] = 1;
                                sprites[index][15] = 0;
                            }
                        } else {
                            sprites[index][1] += 10;
                        }

                        if (sprites[index][1] + spriteWidth >= tick) {
                            sprites[index][12] = 1;
                            sprites[index][15] = 0;
                        }
                    }
                }

                snapToGround(index);
                if (sprites[index][19] == 1) {
                    if (sprites[index][14] < 5) {
                        sprites[index][14] = 5;
                    }

                    sprites[index][3] = 2;
                    startAction(index, 0, 22, 1, 5);
                }

                // The grab test runs only without column 19 and while the player is airborne,
                // inside the boundY window, or below 240.
                if (sprites[index][19] == 0 && (!onGround
                    || onGround && (boundY1 < 14 * tileSize && boundY2 >= 3 * tileSize
                    || playerState[2] > 15 * tileSize))) {
                    // The player's column 2 must not exceed the actor's, the action must be at
                    // frame 3 or later, and the frame list must have more than one entry; only
                    // then are computeSegment and hasAttackZone tried.
                    if (!cutscene && playerState[2] <= sprites[index][2]
                        && sprites[index][6] >= 3
                        && frameTable2
                        [sprites[index][0] + 2]
                        [sprites[index][5]]
                        .length
                        != 1) {
                        computeSegment(index);
                        if (hasAttackZone()) {
                            attacking2 = true;
                            sprites[index][12] = 3;
                            sprites[index][15] = 0;
                            sprites[index][14] = 0;
                            sprites[index][3] = 15;
                            // The player is pinned to the actor's row, loses onGround and
                            // autoFire, and has playerState[3] set to 25 for the grab.
                            playerState[3] = 25;
                            playerState[2] = sprites[index][2];
                            onGround = false;
                            autoFire = false;
                            flags[2] = 0;
                            // The player is placed on the actor's facing side and turned toward
                            // it; for example, segLeftA 100 with a player width of 24 gives x =
                            // 88.
                            if (sprites[index][4] == 0) {
                                playerState[1] = segLeftA - spriteWidths[0] + 12;
                                playerState[4] = 1;
                            } else {
                                playerState[1] = segRightA - 12;
                                playerState[4] = 0;
                            }
                        }
                    }

                    // A grab sets state 3 on the lines above, so this end-of-dash check is skipped
                    // in that case.
                    if (sprites[index][12] == 5
                        && (sprites[index][4] == 0 && sprites[index][1] <= sprites[index][11]
                        || sprites[index][4] == 1
                        && sprites[index][1] + spriteWidth >= sprites[index][11])) {
                        // Overshoot is clamped: facing 0 puts the left edge on the target, and
                        // facing 1 puts the right edge on it.
                        if (sprites[index][4] == 0) {
                            sprites[index][1] = sprites[index][11];
                        } else {
                            sprites[index][1] = sprites[index][11] - spriteWidth;
                        }

                        sprites[index][3] = 0;
                        sprites[index][12] = 1;
                        sprites[index][15] = 0;
                    }
                }
            }

        } else if (sprites[index][0] == 16) {
            // Type 16 is handed to updateActor entirely.
            updateActor(index, 0);
        } else if (sprites[index][0] != 13 && sprites[index][0] != 14 && sprites[index][0] != 15) {
            if (sprites[index][0] == 11) {
                // Type 11 switches to state 4 only when column 16 is 0, column 19 is clear, and
                // the rows line up (or onGround or autoFire is set). The actor's row must also
                // meet one of the 192, 288 or 240 layout cases, and the player must be past the
                // actor on its facing side.
                if (sprites[index][12] == 1 && sprites[index][16] == 0
                    && (sprites[index][2] == playerState[2] || onGround || autoFire)
                    && sprites[index][19] == 0 && (sprites[index][2] == playerState[2]
                                                       || sprites[index][2] == 12 * tileSize
                                                              && playerState[2] <= 12 * tileSize
                                                       || sprites[index][2] == 18 * tileSize
                                                              && playerState[2] > 12 * tileSize
                                                              && viewLeft >= 2 * tileSize
                                                              && viewRight <= 17 * tileSize
                                                       || sprites[index][2] == 15 * tileSize
                                                              && (sprites[index][1] <= 2 * tileSize
                                                                      && viewRight >= 17 * tileSize
                                                                      || sprites[index][1]
                                                                      + spriteWidth >= 17 * tileSize
                                                                      && viewLeft <= 2 * tileSize))
                    && (sprites[index][4] == 0 && viewRight < sprites[index][1] + spriteWidth
                            || sprites[index][4] == 1 && viewLeft > sprites[index][1])) {
                    sprites[index][12] = 4;
                }

                if (sprites[index][12] == 1) {
                    sprites[index][16] = 0;
                    // Column 28 picks which side the patrol starts from, and every facing in the
                    // sub-phases mirrors it.
                    if (sprites[index][15] == 0) {
                        if (sprites[index][28] == 0) {
                            sprites[index][4] = 1;
                        } else {
                            sprites[index][4] = 0;
                        }

                        // Phase 0 walks at speed 9 to the far edge: side 0 stops once x + width +
                        // 1 exceeds 272, and side 1 stops at 32 or less.
                        moveSprite(index, 9);
                        if (sprites[index][28] == 0) {
                            if (sprites[index][1] + spriteWidth + 1 > 17 * tileSize) {
                                sprites[index][15] = 1;
                                // If the view already lies beyond that edge, the actor goes to
                                // state 6 with action 15 instead of continuing.
                                if (viewRight > 17 * tileSize) {
                                    sprites[index][12] = 6;
                                    sprites[index][3] = 15;
                                    sprites[index][15] = 0;
                                }
                            }
                        } else if (sprites[index][1] <= 2 * tileSize) {
                            sprites[index][15] = 1;
                            if (viewLeft < tileSize << 1) {
                                sprites[index][12] = 6;
                                sprites[index][3] = 15;
                                sprites[index][15] = 0;
                            }
                        }
                    } else if (sprites[index][15] == 1) {
                        // In this chain the fourth startAction argument matches the next phase
                        // number (2, 3, 4, then 0).
                        startAction(index, 8, 22, 2, 0);
                    } else if (sprites[index][15] == 2) {
                        // State 6 is entered only when the player's column 2 is 192 or less and
                        // the player has reached the far side: x + width >= 224 for side 0, or x
                        // <= 80 for side 1.
                        if (playerState[2] <= 12 * tileSize && sprites[index][19] != 1
                            && (sprites[index][28] == 0 && playerState[1] + spriteWidths[0]
                                >= 14 * tileSize || sprites[index][28] == 1
                                                       && playerState[1] <= 5 * tileSize)) {
                            sprites[index][12] = 6;
                            sprites[index][3] = 15;
                        }

                        // Otherwise the actor faces back toward where it started and starts its
                        // action, unless the action is already 8.
                        if (sprites[index][12] == 1 && sprites[index][3] != 8) {
                            if (sprites[index][28] == 0) {
                                sprites[index][4] = 0;
                            } else {
                                sprites[index][4] = 1;
                            }

                            startAction(index, 8, 22, 3, 0);
                        }
                    } else if (sprites[index][15] == 3) {
                        moveSprite(index, 9);
                        snapToGround(index);
                        if (sprites[index][28] == 0) {
                            sprites[index][4] = 0;
                        } else {
                            sprites[index][4] = 1;
                        }

                        // In phase 3, an actor at row 192 that reaches the opposite end while the
                        // view is near that edge goes to state 6 with column 19 cleared.
                        if (sprites[index][19] != 1 && sprites[index][2] == 12 * tileSize) {
                            if (sprites[index][28] == 0) {
                                if (sprites[index][1] <= 4 * tileSize && viewLeft < tileSize << 1
                                    && playerState[2] <= 15 * tileSize) {
                                    sprites[index][12] = 6;
                                    sprites[index][3] = 15;
                                    sprites[index][19] = 0;
                                }
                            } else if (sprites[index][1] + spriteWidth >= 15 * tileSize
                                && viewRight > tick - (tileSize << 1)
                                && playerState[2] <= 15 * tileSize) {
                                sprites[index][12] = 6;
                                sprites[index][3] = 15;
                                sprites[index][19] = 0;
                            }
                        }

                        // Column 19 without a state change starts the drop, with the timer clamped
                        // to at least 5.
                        if (sprites[index][19] == 1 && sprites[index][12] == 1) {
                            if (sprites[index][14] < 5) {
                                sprites[index][14] = 5;
                            }

                            sprites[index][3] = 2;
                            startAction(index, 0, 22, 4, 5);
                        }
                    } else if (sprites[index][15] == 4) {
                        // Phase 4 ends in state 6 when the player is below 240 and the view is
                        // near the starting side; otherwise the actor walks back at speed 8.
                        if (playerState[2] > 15 * tileSize && sprites[index][19] != 1 && (
                            sprites[index][28] == 0 && viewLeft <= 4 * tileSize
                                || sprites[index][28] == 1
                                       && viewRight >= 14 * tileSize + 8)) {
                            sprites[index][12] = 6;
                            sprites[index][3] = 15;
                        }

                        if (sprites[index][12] == 1) {
                            if (sprites[index][28] == 0) {
                                sprites[index][4] = 1;
                            } else {
                                sprites[index][4] = 0;
                            }

                            moveSprite(index, 8);
                            snapToGround(index);
                            if (sprites[index][19] == 1) {
                                if (sprites[index][14] < 5) {
                                    sprites[index][14] = 5;
                                }

                                sprites[index][3] = 2;
                                startAction(index, 0, 22, 0, 5);
                            }
                        }
                    }

                    // Runs after every state-1 phase, so phases 3 and 4 snap twice.
                    snapToGround(index);
                } else {
                    if (sprites[index][12] == 2) {
                        // Column 15 steps through the attack cycle of state 2; phase 0 waits 10
                        // ticks, then clears stateTimer and faces 0.
                        if (sprites[index][15] == 0) {
                            if (tickCounter(sprites[index], 14, 10)) {
                                sprites[index][15] = 1;
                                stateTimer = 0;
                                sprites[index][4] = 0;
                            }
                        } else if (sprites[index][15] == 1) {
                            // Phase 1 fires eight shots, one on each frame 3 of action 14, taking
                            // offsets pathOffsets[0][0] to [7]; from the fourth shot on, the actor
                            // faces 1.
                            if (sprites[index][16] >= 3) {
                                sprites[index][4] = 1;
                            }

                            if (sprites[index][16] < 8) {
                                if (sprites[index][3] == 14 && sprites[index][6] == 3) {
                                    spawnProjectile(sprites[index][4], index, 5,
                                                    pathOffsets[0][sprites[index][16]]
                                    );
                                    ++sprites[index][16];
                                }
                            } else {
                                sprites[index][15] = 2;
                                sprites[index][16] = 0;
                            }

                            // Action 14 is re-armed every 6 ticks so that more frame-3 shots can
                            // happen.
                            if (sprites[index][15] == 1) {
                                if (tickCounter(sprites[index], 14, 6)) {
                                    sprites[index][3] = 14;
                                }
                            }
                        } else if (sprites[index][15] == 2) {
                            if (tickCounter(sprites[index], 14, 20)) {
                                // No branch here handles state 77; column 12 must change elsewhere
                                // before this actor acts again.
                                sprites[index][12] = 77;
                                sprites[index][3] = 15;
                            }
                        } else if (sprites[index][15] == 3) {
                            // Phase 3 uses column 14 as a shot count rather than a timer: four
                            // kind-8 shots, one on each frame 2 of action 13.
                            if (sprites[index][3] == 13 && sprites[index][7] == 2) {
                                spawnProjectile(sprites[index][4], index, 8, 0);
                                ++sprites[index][14];
                                if (sprites[index][14] >= 4) {
                                    sprites[index][12] = 77;
                                    sprites[index][3] = 15;
                                    sprites[index][15] = 4;
                                    sprites[index][14] = 0;
                                }
                            }

                            if (sprites[index][15] == 3) {
                                sprites[index][3] = 13;
                            }
                        } else if (sprites[index][15] == 4) {
                            sprites[index][12] = 77;
                            sprites[index][3] = 15;
                        } else if (sprites[index][15] == 5) {
                            bossMode = true;
                            sprites[index][3] = 6;
                            if (tickCounter(sprites[index], 14, 50)) {
                                bossMode = false;
                                sprites[index][12] = 77;
                                sprites[index][3] = 15;
                            }
                        } else if (sprites[index][15] == 6) {
                            if (sprites[index][3] == 14 && sprites[index][6] == 3) {
                                // Four shots at offsets 0, 64, 128 and 192, two in direction 0 and
                                // two in direction 1.
                                spawnProjectile(0, index, 5, 0 * tileSize);
                                spawnProjectile(0, index, 5, 4 * tileSize);
                                spawnProjectile(1, index, 5, 8 * tileSize);
                                spawnProjectile(1, index, 5, 12 * tileSize);
                                sprites[index][15] = 7;
                            }

                            sprites[index][3] = 14;
                        } else if (sprites[index][15] == 7) {
                            // After 15 calls a second volley fills the gaps at offsets 36, 100,
                            // 164 and 228, spaced 32 units from the first.
                            ++sprites[index][14];
                            if (sprites[index][14] >= 15) {
                                if (sprites[index][3] == 14 && sprites[index][6] == 3) {
                                    spawnProjectile(0, index, 5, 2 * tileSize + 4);
                                    spawnProjectile(1, index, 5, 6 * tileSize + 4);
                                    spawnProjectile(1, index, 5, 10 * tileSize + 4);
                                    spawnProjectile(1, index, 5, 14 * tileSize + 4);
                                    sprites[index][15] = 8;
                                    sprites[index][14] = 0;
                                }

                                sprites[index][3] = 14;
                            }
                        } else if (sprites[index][15] == 8) {
                            // Phase 8 waits 20 ticks and restarts the cycle at phase 0.
                            if (tickCounter(sprites[index], 14, 20)) {
                                sprites[index][15] = 0;
                            }
                        }
                    } else if (sprites[index][12] == 4 || sprites[index][12] == 17) {
                        if (sprites[index][3] == 13 && sprites[index][7] == 2) {
                            spawnProjectile(sprites[index][4], index, 8, 0);
                            // State 17 also goes back to state 1 with column 16 set to 1, which
                            // blocks the state-4 trigger on the next call; the state-1 branch
                            // clears it again in that same call.
                            if (sprites[index][12] == 17) {
                                toggleFlag(index);
                                sprites[index][12] = 1;
                                sprites[index][16] = 1;
                                spawnProjectile(sprites[index][4], index, 5, 0);
                            }
                        }

                        sprites[index][3] = 13;
                    } else if (sprites[index][12] == 12) {
                        // This wait uses column 16, not column 14.
                        if (tickCounter(sprites[index], 16, 10)) {
                            sprites[index][12] = 1;
                        }
                    } else if (sprites[index][12] == 22) {
                        if (tickCounter(sprites[index], 16, 12)) {
                            sprites[index][12] = 2;
                        }
                    } else if (sprites[index][12] == 7) {
                        // The actor stays in state 7 until the action leaves 16.
                        if (sprites[index][3] != 16) {
                            sprites[index][12] = 1;
                        }
                    } else if (sprites[index][12] == 8) {
                        // After action 16 ends, phase 2 waits 3 ticks and becomes phase 3, phase 4
                        // becomes 0, and phase 5 becomes 6; each then returns to state 2.
                        if (sprites[index][3] != 16) {
                            if (sprites[index][15] == 2) {
                                if (tickCounter(sprites[index], 14, 3)) {
                                    sprites[index][15] = 3;
                                    sprites[index][12] = 2;
                                }
                            } else if (sprites[index][15] == 4) {
                                sprites[index][15] = 0;
                                sprites[index][12] = 2;
                            } else if (sprites[index][15] == 5) {
                                sprites[index][15] = 6;
                                sprites[index][12] = 2;
                            }
                        }
                    } else if (sprites[index][12] == 9999) {
                        if (tickCounter(sprites[index], 14, 8)) {
                            chooseState(index);
                        }
                    } else if (sprites[index][12] == 10000
                        && tickCounter(sprites[index], 14, 12)) {
                        if (sprites[index][15] == 2) {
                            // For example, player x 100 with width 48 gives a centre of 124, which
                            // is 120 or more, so the actor appears at x 0 facing 1; it is always
                            // placed at row 288.
                            if (playerState[1] + spriteWidths[0] / 2 >= 120) {
                                sprites[index][1] = 0;
                                sprites[index][4] = 1;
                            } else {
                                sprites[index][1] = 240 - spriteWidth;
                                sprites[index][4] = 0;
                            }

                            sprites[index][2] = 20 * tileSize - 2 * tileSize;
                        } else if (sprites[index][15] == 4) {
                            // Phases 4 and 5 both place the actor at (96, 96) and differ only in
                            // facing.
                            sprites[index][1] = 6 * tileSize;
                            sprites[index][2] = 6 * tileSize;
                            sprites[index][4] = 0;
                        } else if (sprites[index][15] == 5) {
                            sprites[index][1] = 6 * tileSize;
                            sprites[index][2] = 6 * tileSize;
                            sprites[index][4] = 1;
                        }

                        // Every placement ends in state 8, which picks the next attack phase after
                        // action 16 ends.
                        sprites[index][12] = 8;
                    }
                }
            }
        } else if (sprites[index][12] == 0) {
            // Shared by types 13–15: action 1 for 30 ticks, then action 0 for 6, then action 6 for
            // 30; any other phase value takes the last branch.
            if (sprites[index][15] == 0) {
                sprites[index][3] = 1;
                if (tickCounter(sprites[index], 14, 30)) {
                    sprites[index][15] = 1;
                }
            } else if (sprites[index][15] == 1) {
                sprites[index][3] = 0;
                if (tickCounter(sprites[index], 14, 6)) {
                    sprites[index][15] = 2;
                }
            } else {
                sprites[index][3] = 6;
                if (tickCounter(sprites[index], 14, 30)) {
                    sprites[index][15] = 0;
                    sprites[index][12] = 1;
                    // Leaving state 0 clears flags[51] and attacking2; only type 15 also calls
                    // loadTalkWithValue(8, 1).
                    flags[51] = 0;
                    attacking2 = false;
                    if (sprites[index][0] == 15) {
                        loadTalkWithValue(8, 1);
                    }
                }
            }
        } else if (sprites[index][12] == 1) {
            // Column 15 selects the action; phases 1, 3, 6, 8, 11, 12 and 14 are never advanced in
            // this method.
            if (sprites[index][15] == 0) {
                sprites[index][3] = 15;
                if (tickCounter(sprites[index], 14, 10)) {
                    sprites[index][15] = 1;
                }
            } else if (sprites[index][15] == 1) {
                sprites[index][3] = 16;
            } else if (sprites[index][15] == 2) {
                sprites[index][3] = 19;
                if (tickCounter(sprites[index], 14, 10)) {
                    sprites[index][15] = 3;
                }
            } else if (sprites[index][15] == 3) {
                sprites[index][3] = 20;
            } else if (sprites[index][15] == 4) {
                sprites[index][3] = 7;
                if (tickCounter(sprites[index], 14, 12)) {
                    sprites[index][15] = 5;
                }
            } else if (sprites[index][15] == 5) {
                sprites[index][3] = 13;
                if (tickCounter(sprites[index], 14, 10)) {
                    sprites[index][15] = 6;
                }
            } else if (sprites[index][15] == 6) {
                sprites[index][3] = 14;
            } else if (sprites[index][15] == 7) {
                sprites[index][3] = 17;
                if (tickCounter(sprites[index], 14, 10)) {
                    sprites[index][15] = 8;
                }
            } else if (sprites[index][15] == 8) {
                sprites[index][3] = 18;
            } else if (sprites[index][15] == 9) {
                sprites[index][3] = 8;
                if (tickCounter(sprites[index], 14, 10)) {
                    sprites[index][15] = 10;
                }
            } else if (sprites[index][15] == 10) {
                sprites[index][3] = 10;
                // Respawn inactive type-10 actors next to this one
                if (sprites[index][14] == 0) {
                    for (int r = 0; r < sprites.length; ++r) {
                        if (sprites[r][0] == 10 && (sprites[r][12] == -1
                            || sprites[r][12] == 11)) {
                            for (int c = 0;
                                 c < sprites[r].length;
                                 ++c) {
                                sprites[r][c] = actorDefaults[r][c];
                            }

                            sprites[r][12] = 4;
                            // Column 13 is taken from defaultHeights by type, so defaultHeights
                            // needs an index for type 10.
                            sprites[r][13] = defaultHeights[sprites[r][0]];
                            if (sprites[r][4] == 0) {
                                // Spawn x depends on the respawned row's default facing: +28 for
                                // facing 0 and +35 for facing 1, with y 20 above this actor.
                                sprites[r][1] = sprites[index][1] + 28;
                            } else {
                                sprites[r][1] = sprites[index][1] + 35;
                            }

                            sprites[r][2] = sprites[index][2] - 20;
                        }
                    }
                }

                if (tickCounter(sprites[index], 14, 30)) {
                    sprites[index][15] = 11;
                }
            } else if (sprites[index][15] == 11) {
                sprites[index][3] = 22;
            } else if (sprites[index][15] == 12) {
                if (tickCounter(sprites[index], 14, 11)) {
                    sprites[index][3] = 21;
                }
            } else if (sprites[index][15] == 13) {
                // Column 14 counts calls: action 23 from the 11th call, then phase 14 once the
                // count passes 26, with the count reset.
                ++sprites[index][14];
                if (sprites[index][14] >= 11) {
                    sprites[index][3] = 23;
                    if (sprites[index][14] > 26) {
                        sprites[index][15] = 14;
                        sprites[index][14] = 0;
                    }
                }
            } else if (sprites[index][15] == 14) {
                sprites[index][3] = 24;
            } else if (sprites[index][15] == 15) {
                sprites[index][3] = 25;
                // bossMode holds for 50 ticks, then phase 16 waits 10 ticks and wraps back to
                // phase 0.
                bossMode = true;
                if (tickCounter(sprites[index], 14, 50)) {
                    bossMode = false;
                    sprites[index][15] = 16;
                    sprites[index][16] = 0;
                }
            } else if (sprites[index][15] == 16) {
                sprites[index][3] = 0;
                if (tickCounter(sprites[index], 14, 10)) {
                    sprites[index][15] = 0;
                    sprites[index][16] = 0;
                }
            }
        }

    }
}
