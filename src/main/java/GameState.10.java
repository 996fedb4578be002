/*
 * Advances every entity once per frame: it manages activation against the camera window, runs
 * scripted boss state machines in chapter 13 or generic behaviour otherwise, then resolves hits,
 * contact damage, defeat, rewards and drops. Each entity is an int row whose slots are shared with
 * the helper calls, so slot meanings must stay consistent across them. prepareCollisionBoxes runs
 * once before the loop, and every hit test in the loop comes after it. The box fields boxLeft,
 * boxRight and effectLeft to effectBottom are read inside the loop alongside per-entity width and
 * height, and those two are recomputed for each entity before use.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public final class GameState {

	/**
	 * Pixel size of one tile, used to turn tile counts into pixel thresholds; for example 20 * 12
	 * = 240 is the height test for boss state 12.
	 */
	int tileSize = 12;

	public String title;

	public int stage;

	Image[] spriteImages;

	private Image[][] imageSets = new Image[3][];

	public Image[] uiImages;

	private Image backgroundImage;

	public Image[] iconImages;

	private Image[] imageCache = new Image[25];

	public Image[] effectImages;

	public GameCanvas canvas;

	private InputStream inputStream;

	public int[] flags;

	private short[][] mapData;

	int boostFlag;

	public int[] playerState;

	int cameraTargetX;

	public int maxHp;

	public int menuIndex;

	public int attack;

	public int[] weaponLevels;

	public int chapter2;

	int killCount;

	int energy;

	int comboCount;

	private int boxLeft;

	private int boxRight;

	private short[] spriteWidths;

	private short[] spriteHeights;

	private short[][][] attackData;

	private short[][][] blockMapAlt;

	private int effectLeft;

	private int effectTop;

	private int effectRight;

	private int effectBottom;

	private int[] itemTypes;

	private int[] expTable;

	/**
	 * One row per entity; slot 0 is the type, 1 and 2 are x and y, 3 the action, 4 the facing, 10
	 * the activation state, 12 the AI state, 13 the value that triggers defeat at zero or below,
	 * and 30 the key into expTable and dropTable.
	 */
	int[][] entities;

	private int enemyWidth;

	private int entityHeight;

	public int cameraX;

	public int cameraY;

	public int[][] dropSlots;

	private byte[][][] dropTable;

	public int[][] itemCounts;

	int messageTimer;

	public String[] messageLines;

	int messageIndex;

	String[] itemNames;

	private int[] levelTypes;

	short[][] enemies;

	int[][] projectiles;

	private int[][] coins;

	private int coinCount2;

	private byte[] hazardOffsetX;

	private byte[] hazardOffsetY;

	public boolean paused2;

	public boolean bossActive3;

	public boolean bossDefeated;

	public boolean dead;

	private boolean cutscene;

	private boolean bossActive;

	private boolean actionLocked;

	public int chapter;

	public int mapEntered;

	public QuestManager listener2;

	private byte mode;

	public GameScreen messageBox;

	SmsPurchase hud;

	// Per-frame update of every entity: activation, behaviour, hits, damage and defeat
	private void updateEntities() {
		if (null != entities) {
			prepareCollisionBoxes();
			for (int e = 0; e < entities.length; e++) {
				// Slot 18 blocks further hits. A value of 1 clears once the player's action leaves
				// 13..23 (or is 21 with playerState[7] at 5); larger values clear when
				// advanceIntCounter on slot 29 with limit 4 returns true.
				if (entities[e][18] >= 1) {
					if (entities[e][18] == 1) {
						if (playerState[3] < 13 || playerState[3] > 23
								|| (playerState[3] == 21 && playerState[7] == 5)) {
							entities[e][18] = 0;
						}
					} else {
						if (advanceIntCounter(entities[e], 29, 4)) {
							entities[e][18] = 0;
						}
					}

				}

				// 在镜头内激活敌人
				if (entities[e][12] >= 0 && entities[e][12] != 11) {
					// The activate and deactivate windows differ (48 versus 64 pixels beyond the
					// 240x320 view) so an entity near the edge does not flip state every frame.
					// With cameraX 100 it activates when its right edge is at least 52 and its x
					// is at most 388, but deactivates only below 36 or above 404.
					if (entities[e][12] != -1 && entities[e][12] != 10 && entities[e][12] != 11) {
						if (entities[e][1] + spriteWidths[entities[e][0] + 2] >= cameraX - 48
								&& entities[e][1] <= cameraX + 240 + 48 && entities[e][2] >= cameraY
								&& entities[e][2] - 64 <= cameraY + 320) {
							if (entities[e][10] != 1) {
								// Types 2 and 4 turn toward the player on activation: x + 15 at or
								// past the player's x + 13 gives facing 0, otherwise 1.
								if (entities[e][0] == 2 || entities[e][0] == 4) {
									if (entities[e][1] + 15 >= playerState[1] + 13) {
										entities[e][4] = 0;
									} else {
										entities[e][4] = 1;
									}
								}
								if (entities[e][12] != -1) {
									entities[e][10] = 1;
								}
							}
						} else if (entities[e][1] < cameraX - 64 || entities[e][1] > cameraX + 240 + 64
								|| entities[e][2] > cameraY + 320 || entities[e][2] - spriteHeights[entities[e][0] + 2] < cameraY) {
							// Only an active entity (1) becomes 2 when it leaves the wider window;
							// an entity that was never activated stays 0 and is skipped below.
							if (entities[e][10] == 1) {
								entities[e][10] = 2;
							}
						}
					}
				}
				if (entities[e][0] >= 0 && entities[e][10] > 0 && entities[e][12] != 11 && entities[e][5] != -1) {
					// Width and height come from sprite index type + 2. The height is capped at 48
					// only after updateHitbox, so that call sees the full height while later
					// checks see the capped one.
					enemyWidth = spriteWidths[entities[e][0] + 2];
					entityHeight = spriteHeights[entities[e][0] + 2];
					updateHitbox(e);
					if (entityHeight > 48) {
						entityHeight = 48;
					}
				}

				if (entities[e][12] >= 0 && entities[e][10] != 0 && entities[e][12] != 11) {

					if (entities[e][3] == 4 || entities[e][3] == 12) {
						updateAnimation(entities[e], 2);
					}
					if (!this.paused2) {
						// Scripted boss logic runs in chapter 13 unless the action is 4 or 12.
						// States 0 and 12, and type 9 in states 8 or 9, run even then, so those
						// timers keep advancing.
						if (this.chapter == 13 && ((entities[e][3] != 4 && entities[e][3] != 12)
								|| entities[e][12] == 0 || entities[e][12] == 12
								|| (entities[e][0] == 9 && (entities[e][12] == 8 || entities[e][12] == 9)))
								&& entities[e][10] != 0 && entities[e][12] != 10) {

							// Reads as (bossActive and type 9) or (type 11 or higher and no boss
							// defeated yet); everything else falls through to
							// updateEnemyBehaviour.
							if (bossActive && entities[e][0] == 9 || entities[e][0] >= 11 && !this.bossDefeated) {
								if (entities[e][0] == 9) {
									// cameraTargetX is compared with half of maxHp here; flag 67
									// makes the two-line hint fire only once.
									if (this.cameraTargetX < this.maxHp / 2 && this.flags[67] == 0) {
										this.flags[67] = 1;
										this.messageBox.showTwoLineMessage("血量过低", "按图标使用补血药");
									}
									if (entities[e][12] <= 1 || entities[e][12] == 12 || entities[e][12] == 4) {
										// flags[27] counts frames spent in states 0, 1, 4 and 12.
										// Once it reaches 88 in state 0, 1 or 12, it resets and
										// the boss is forced into state 2.
										flags[27]++;
									}
									if (entities[e][12] <= 1 || entities[e][12] == 12) {
										if (flags[27] >= 88) {
											flags[27] = 0;
											entities[e][12] = 2;
											entities[e][17] = 0;
											entities[e][19] = 0;
											entities[e][14] = 0;
										}
									}
									if (entities[e][12] == 0) {
										entities[e][16]++;
										if (entities[e][16] == 3) {
											entities[e][16] = 0;
											entities[e][12] = 4;
											// Every third frame in state 0 the boss switches to
											// state 4. If it faces the same way as the player and
											// the player's box lies behind it, toggleFacing turns
											// it around.
											if (playerState[4] == entities[e][4]) {
												if (((playerState[4] == 1)
														&& (boxRight < entities[e][1] + enemyWidth))
														|| ((playerState[4] == 0)
																&& (boxLeft > entities[e][1]))) {
													toggleFacing(e);
												}
											}
										}
									} else if (entities[e][12] == 1) {
										if (isPlayerOverlapping(e) && entities[e][17] == 0) {
											// When the player overlaps and slot 17 is clear, an r
											// of 80 or less enters state 4. Any higher r starts
											// slot 17, which then counts 1 to 4 and resets,
											// blocking this roll until it is clear again.
											int r = randomInt(100);
											if (r <= 80) {
												entities[e][12] = 4;
												entities[e][14] = 0;
											} else {
												entities[e][17] = 1;
											}
										}
										if (entities[e][17] > 0) {
											entities[e][17]++;
											if (entities[e][17] > 4) {
												entities[e][17] = 0;
											}
										}
										if (entities[e][12] == 1) {
											moveEntity(e, 2);
										}
									} else if (entities[e][12] == 4) {
										if (entities[e][3] != 13) {
											entities[e][3] = 13;
										}
									} else if (entities[e][12] == 12) {
										// With tileSize 12, a y above 240 sends the boss back to
										// walking (state 1); otherwise it enters the firing state
										// 5.
										if (entities[e][2] > (20 * tileSize)) {
											entities[e][12] = 1;
										} else {
											entities[e][12] = 5;
										}
									} else if (entities[e][12] == 2) {
										// Slot 11 keeps the y from before applyFall moves the
										// entity this frame.
										entities[e][11] = entities[e][2];
										if (entities[e][6] > 2) {
											applyFall(e, 8, 29);
										}
										if (entities[e][19] == 0) {
											if (entities[e][3] != 8) {
												entities[e][19] = 1;
												entities[e][14] = 0;
												entities[e][3] = 2;
											}
										}
										landOnFloor(29, e, 2, 0);
									} else if (entities[e][12] == 3) {
										// The boss walks toward the near wall: below x 120 it
										// faces 1 and moves until x + 34 reaches 60; otherwise it
										// faces 0 and moves until x + 10 drops to 168. It then
										// starts state 5 with the shot count in slot 15 cleared.
										if (entities[e][1] < 120) {
											entities[e][4] = 1;
											if (entities[e][1] + 34 < (5 * tileSize)) {
												moveEnemy(e, 2);
											} else {
												entities[e][3] = 0;
												entities[e][12] = 5;
												entities[e][15] = 0;
												entities[e][19] = 0;
											}
										} else {
											entities[e][4] = 0;
											if (entities[e][1] + 10 > (14 * tileSize)) {
												moveEnemy(e, 2);
											} else {
												entities[e][3] = 0;
												entities[e][12] = 5;
												entities[e][15] = 0;
												entities[e][19] = 0;
												entities[e][14] = 0;
											}
										}
									} else if (entities[e][12] == 5) {
										if (entities[e][3] != 6) {
											if (entities[e][3] != 14 && entities[e][15] < 7) {
												if (advanceIntCounter(entities[e], 16, 16)) {
													entities[e][3] = 14;
												}
											}
											// A sprite is added each time action 14 is on slot 6
											// value 4, up to seven times; the fourth (slot 15
											// equal to 3) uses kind 7 instead of 6. After the
											// seventh, an advanceIntCounter on slot 14 with limit
											// 11 moves the boss to state 7.
											if ((entities[e][3] == 14) && (entities[e][6] == 4) && entities[e][15] < 7) {
												if (entities[e][15] != 3) {
													addSprite(entities[e][4], e, 6, 0);
												} else {
													addSprite(entities[e][4], e, 7, 0);
												}
												entities[e][15]++;
											}

											if (entities[e][15] >= 7) {
												if (advanceIntCounter(entities[e], 14, 11)) {
													entities[e][12] = 7;
													entities[e][14] = 7;
													entities[e][3] = 2;
												}
											}

										}

									} else if (entities[e][12] == 6 || entities[e][12] == 7) {
										entities[e][11] = entities[e][2];
										entities[e][15] = 0;
										int dir = entities[e][12];
										applyFall(e, 0, 29);
										if (entities[e][19] == 0) {
											if (entities[e][3] != 8) {
												entities[e][19] = 1;
											}
										}
										if (entities[e][12] == 6) {
											landOnFloor(29, e, 8, 0);
										} else {
											landOnFloor(29, e, 9, 0);
										}
									} else if (entities[e][12] == 8 || entities[e][12] == 9) {
										// Every frame in states 8 and 9, slot 6 of the
										// fourth-from-last enemies row is forced to -1. State 8
										// also holds actionLocked until its 50-count timer ends.
										enemies[enemies.length - 4][6] = -1;
										if (entities[e][12] == 8) {
											actionLocked = true;
											if (advanceIntCounter(entities[e], 14, 50)) {
												entities[e][12] = 1;
												actionLocked = false;
											}
										} else {
											if (advanceIntCounter(entities[e], 14, 4)) {
												entities[e][12] = 1;
											}
										}

									}
								} else if (entities[e][0] != 12) {
									if (entities[e][0] == 16) {
										updateEnemy(e, 0);
									} else if (entities[e][0] == 13 || entities[e][0] == 14 || entities[e][0] == 15) {
										// Types 13 to 15 use slot 15 as a phase inside each AI
										// state, with slot 14 as the phase timer. Phases that only
										// set an action here keep it until something else changes
										// slot 15.
										if (entities[e][12] == 0) {
											if (entities[e][15] == 0) {
												entities[e][3] = 1;
												if (advanceIntCounter(entities[e], 14, 30)) {
													entities[e][15] = 1;
												}
											} else if (entities[e][15] == 1) {
												entities[e][3] = 0;
												if (advanceIntCounter(entities[e], 14, 6)) {
													entities[e][15] = 2;
												}
											} else {
												entities[e][3] = 6;
												if (advanceIntCounter(entities[e], 14, 30)) {
													entities[e][15] = 0;
													// When the intro ends, the entity moves to state 1,
													// flags[51] is cleared and bossActive3 is dropped,
													// which lets contact damage apply again. Type 15
													// also starts talk 8,1.
													entities[e][12] = 1;
													flags[51] = 0;
													bossActive3 = false;
													if (entities[e][0] == 15) {
														loadTalkById(8, 1);
													}
												}
											}
										} else if (entities[e][12] == 1) {
											if (entities[e][15] == 0) {
												entities[e][3] = 15;
												if (advanceIntCounter(entities[e], 14, 10)) {
													entities[e][15] = 1;
												}
											} else if (entities[e][15] == 1) {
												entities[e][3] = 16;
											} else if (entities[e][15] == 2) {
												entities[e][3] = 19;
												if (advanceIntCounter(entities[e], 14, 10)) {
													entities[e][15] = 3;
												}
											} else if (entities[e][15] == 3) {
												entities[e][3] = 20;
											} else if (entities[e][15] == 4) {
												entities[e][3] = 7;
												if (advanceIntCounter(entities[e], 14, 12)) {
													entities[e][15] = 5;
												}
											} else if (entities[e][15] == 5) {
												entities[e][3] = 13;
												if (advanceIntCounter(entities[e], 14, 10)) {
													entities[e][15] = 6;
												}
											} else if (entities[e][15] == 6) {
												entities[e][3] = 14;
											} else if (entities[e][15] == 7) {
												entities[e][3] = 17;
												if (advanceIntCounter(entities[e], 14, 10)) {
													entities[e][15] = 8;
												}
											} else if (entities[e][15] == 8) {
												entities[e][3] = 18;
											} else if (entities[e][15] == 9) {
												entities[e][3] = 8;
												if (advanceIntCounter(entities[e], 14, 10)) {
													entities[e][15] = 10;
												}
											} else if (entities[e][15] == 10) {
												entities[e][3] = 10;
												if (advanceIntCounter(entities[e], 14, 30)) {
													entities[e][15] = 11;
												}
											} else if (entities[e][15] == 11) {
												entities[e][3] = 22;
											} else if (entities[e][15] == 12) {
												if (advanceIntCounter(entities[e], 14, 11)) {
													entities[e][3] = 21;
												}
											} else if (entities[e][15] == 13) {
												// Phase 13 waits 11 frames before showing action 23,
												// then switches to phase 14 once slot 14 passes 26,
												// that is 16 more frames.
												entities[e][14]++;
												if (entities[e][14] >= 11) {
													entities[e][3] = 23;
													if (entities[e][14] > 26) {
														entities[e][15] = 14;
														entities[e][14] = 0;
													}
												}
											} else if (entities[e][15] == 14) {
												entities[e][3] = 24;
											} else if (entities[e][15] == 15) {
												entities[e][3] = 25;
												// actionLocked stays true for the whole 50-count of
												// phase 15 and is released together with the move to
												// phase 16.
												actionLocked = true;
												if (advanceIntCounter(entities[e], 14, 50)) {
													actionLocked = false;
													entities[e][15] = 16;
													entities[e][16] = 0;
												}
											} else if (entities[e][15] == 16) {
												entities[e][3] = 0;
												if (advanceIntCounter(entities[e], 14, 10)) {
													entities[e][15] = 0;
													entities[e][16] = 0;
												}
											}
										}
									}
								}
							} else {
								updateEnemyBehaviour(e);
							}
						}
					}

					if (entities[e][3] != 4 && entities[e][3] != 12) {
						updateAnimation(entities[e], 2);
					}

					updateHitbox(e);
					// Player attacks only land while cameraTargetX is positive, the entity is not
					// stunned, defeated or in state 11, and both the player's attack frame and the
					// entity's body frame have an entry longer than one.
					if (cameraTargetX > 0
							&& (entities[e][18] == 0
									&& entities[e][12] != 10 && entities[e][12] != 11
									&& attackData[playerState[0]][playerState[5]].length != 1)
							&& blockMapAlt[entities[e][0] + 2][entities[e][5]].length != 1) {
						if (((entities[e][12] != 77) && (entities[e][3] != 12) && (entities[e][3] != 9))) {
							checkHit(effectLeft, effectTop, effectBottom, effectRight, e, 0, 0); // 主角攻击
						}
					}

					if (null != coins) {
						for (int k2 = 0; k2 < coinCount2; k2++) {
							// Only coin entries with slot 3 below 100 can hit. The box size comes
							// from hazardOffsetX and hazardOffsetY indexed by slot 4 minus 5; the
							// last argument of checkHit, 1 here, tells it which source and index
							// hit.
							if (coins[k2][3] < 100) {
								if (cameraTargetX > 0
										&& (entities[e][18] == 0
												&& entities[e][12] != 10 && entities[e][12] != 11)
										&& (blockMapAlt[entities[e][0] + 2][entities[e][5]].length != 1)) {
									if (((entities[e][12] != 77) && (entities[e][3] != 4) && (entities[e][3] != 12)
											&& (entities[e][3] != 9))) {
										checkHit(coins[k2][0], coins[k2][0] + hazardOffsetX[coins[k2][4] - 5],
												coins[k2][1], coins[k2][1] + hazardOffsetY[coins[k2][4] - 5], e, k2, 1);
									}
								}
							}
						}
					}

					if (null != projectiles) {
						// Two projectile slots are always scanned; each hits through a fixed box
						// from x+14 to x+40 and y+3 to y+8, with source code 2.
						for (int k2 = 0; k2 < 2; k2++) {
							if (cameraTargetX > 0 && (projectiles[k2][3] < 100)
									&& (entities[e][18] == 0
											&& entities[e][12] != 10 && entities[e][12] != 11)
									&& (blockMapAlt[entities[e][0] + 2][entities[e][5]].length != 1)) {
								if (((entities[e][12] != 77) && (entities[e][3] != 4) && (entities[e][3] != 12)
										&& (entities[e][3] != 9))) {
									checkHit(projectiles[k2][0] + 14, projectiles[k2][0] + 40,
											projectiles[k2][1] + 3, projectiles[k2][1] + 8, e, k2, 2);
								}
							}
						}
					}

					// Contact damage needs no map transition, no bossActive3, a live player
					// outside a cutscene, and a live entity other than types 14 and 15. The
					// entity's current attack frame must also have an entry longer than one, and
					// inFinishZone must return true. The damage amount is slot 20.
					if (mapEntered == 0 && !bossActive3) {
						if (!dead && !cutscene) {
							if (entities[e][13] > 0) {
								if (entities[e][0] != 14 && entities[e][0] != 15) {
									if (entities[e][3] != 4 && entities[e][3] != 12) {
										if (attackData[entities[e][0] + 2][entities[e][5]].length != 1) {
											if (inFinishZone()) {
												applyDamage(entities[e][20]); // 玩家被攻击
											}
										}
									}
								}
							}
						}
					}
					// On stage index 17, type 11 falling to half of its full value (itemTypes[11]
					// / 2) is clamped there. It starts talk 8,2 and sets bossActive3, which stops
					// contact damage until the flag is cleared.
					if (((this.stage + 1) == 18)
							&& (entities[e][0] == 11)
							&& !bossDefeated
							&& (entities[e][13] <= (itemTypes[entities[e][0]] / 2))) {
						loadTalkById(8, 2);
						bossDefeated = true;
						entities[e][13] = (itemTypes[entities[e][0]] / 2);
						bossActive3 = true;
					}

					// 击败敌人
					if ((entities[e][13] <= 0)
							&& (entities[e][12] != 11)
							&& (entities[e][12] != 10)) {
						// Type 1 is not removed. The else branch below refills slot 13 from
						// itemTypes[1] before the type becomes 0, so that order matters. Action 9
						// guards it so this happens only once.
						if (entities[e][0] != 1) {
							if ((listener2.inStageBonus)
									&& (entities[e][30] == listener2.bonusValue)) {
								listener2.statSnapshot[31]++;
							}
							if ((entities[e][0] != 1) && (entities[e][0] < 11)
									&& (entities[e][0] != 9 || (entities[e][0] == 9)
											&& !bossActive)) {
								// The defeated entity faces the side away from the player: the
								// player's right edge left of the entity's right edge gives facing
								// 0.
								if ((playerState[1] + spriteWidths[0]) < (entities[e][1] + enemyWidth)) {
									entities[e][4] = 0;
								} else {
									entities[e][4] = 1;
								}
							}
							entities[e][12] = 10;
							entities[e][3] = 5;
							if ((entities[e][0] != 14) && (entities[e][0] != 15)) {
								if ((entities[e][0] == 9) && bossActive) {
									// Energy is granted only while attack is below 50. A
									// bossActive type 9 always uses expTable[17], while other
									// entities use expTable of slot 30 only when boostFlag is 0.
									if (attack < 50) {
										energy += expTable[17];
									}
									// chapter2 only rises: type 9 raises it to 2 and type 13 to 4,
									// each time with a message and talk. At 4, weaponLevels[3]
									// also copies weaponLevels[1].
									if (chapter2 < 2) {
										messageBox.showMessage("获得雄剑干将", 1);
										loadTalkById(6, 1);
										chapter2 = 2;
									}
									bossDefeated = true;
								} else if (boostFlag == 0) {
									if (attack < 50) {
										energy += expTable[entities[e][30]];
									}
								}
								if (entities[e][0] == 13) {
									if (chapter2 < 4) {
										messageBox.showMessage("获得雌雄双剑", 1);
										loadTalkById(8, 4);
										chapter2 = 4;
										weaponLevels[3] = weaponLevels[1];
									}
									bossDefeated = true;
								} else {
									if ((entities[e][0] == 11) && (this.stage == 32)) {
										bossDefeated = true;
									} else if (entities[e][0] == 16) {
										// The first type 16 defeat starts talk 9,8 and sets mode
										// to 1; any later one sets mode to 2 without talk.
										if (mode == 0) {
											loadTalkById(9, 8);
											mode = 1;
										} else {
											mode = 2;
										}
										bossDefeated = true;
									}
								}
							}
							if (entities[e][0] == 13) {
								// Defeating type 13 also puts every type 14 and 15 entity into the
								// defeated state 10 with action 5.
								for (int k2 = 0; k2 < entities.length; k2++) {
									if ((entities[k2][0] == 14) || (entities[k2][0] == 15)) {
										entities[k2][12] = 10;
										entities[k2][15] = 0;
										entities[k2][3] = 5;
									}
								}

							}

							entities[e][17] = 0;

							// 掉落
							if ((entities[e][0] == 12 && !paused2) || entities[e][0] != 12) {
								for (int k2 = 0; k2 < dropSlots.length; k2++) {
									if (null == dropSlots[k2]) {
										// The drop table row is levelTypes[stage] minus 1, so
										// levelTypes values start at 1. The first row entry whose
										// key equals slot 30 awards its item, capped at 99.
										for (int j2 = 0; j2 < dropTable[levelTypes[this.stage] - 1].length; j2++) {
											if (entities[e][30] == dropTable[levelTypes[this.stage]
													- 1][j2][0]) {
												byte itemId = dropTable[levelTypes[this.stage] - 1][j2][1];
												itemCounts[itemId][1]++;
												if (itemCounts[itemId][1] > 99) {
													itemCounts[itemId][1] = 99;
												}
												hud.selectOrderSlot(itemId, itemCounts[itemId][1], 0);
												if (this.chapter == 13) {
													// In chapter 13 the pickup text goes into a
													// three-entry ring of messageLines, wrapping
													// messageIndex from 3 back to 0.
													messageLines[messageIndex] = new StringBuffer().append("获得").append(itemNames[itemId])
															.toString();
													messageIndex++;
													if (messageIndex >= 3) {
														messageIndex = 0;
													}
												}
												// Setting both indices to their last value ends both
												// loops after the first match, so one defeat gives
												// at most one item.
												k2 = dropSlots.length - 1;
												j2 = dropTable[levelTypes[this.stage] - 1].length - 1;
											}
										}

									}
								}
							}
						} else if (entities[e][3] != 9) {
							entities[e][12] = 5;
							entities[e][13] = itemTypes[entities[e][0]];
							entities[e][0] = 0;
							entities[e][3] = 9;
							entities[e][18] = 1;
						}

						updateAnimation(entities[e], 2);

					}

					// snapToTiles runs last for every active entity, after movement, hits and
					// defeat handling for this frame.
					snapToTiles(e);
				}
			}
		}

	}

}
