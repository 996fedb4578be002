/*
 * Holds the live state of a level and steps its moving parts each tick: gravity and landing for
 * entities, player walking and action starts, and the update of every sprite in enemies. Each
 * sprite row uses slot 0 to pick its behaviour and slot 6 to hold a small state machine, with
 * slots 7 and 8 as counters or anchor positions. updateSprites3 reads the player's box in altLeft,
 * altTop, attackTop and attackBottom, and also lastY, so these must be current before it runs.
 * Platforms carry the player through moveSprite. Step switches drive gates through turnEnemies and
 * flags 9, 15 and 16.
 */
import javax.microedition.lcdui.Image;

/**
 * ゲーム中の状態(プレイヤ, エンティティ, 仕掛け, マップ)を保持するクラス
 */
public final class GameState {

	/*------------------

	variables

	--------------------*/	

	/** タイル1枚の大きさ */
	int tileSize = 12;
	public int stage;

	/** 画像リスト */
	Image[] effectImages;
	private Image background;
	private Image digitImage;
	public Image[] enemyImages;

	public int chapter;
	/** 状態フラグ(9: スイッチで仕掛けが動いた, 15/16: スイッチ側の経過カウンタ, 32: プレイヤの向き) */
	public int[] flags;
	private short[][] blockRows;
	/** プレイヤの状態. 1: x, 2: y, 3: アクション, 4: 向き(1で右) */
	public int[] playerState;
	public int maxHp;
	public int level;
	public int exp;
	public int power;
	int item;
	/**
	 * Strength given to the action last started by queueFirstAction or queueSecondAction.
	 */
	private int attackTimer;
	/** 前回のプレイヤのy座標 */
	private int lastY;
	/** プレイヤの当たり判定. altLeft: 左端, altTop: 右端, attackTop: 上端, attackBottom: 下端 */
	private int altLeft;
	private int altTop;
	private int attackTop;
	private int attackBottom;
	/**
	 * Player facing copied when an action starts.
	 */
	private int savedDirection;
	private int actionTimer;
	/**
	 * Step switches subtract flags[2] times 5 from it, and only a negative result lets the player
	 * press one.
	 */
	private int cooldown;
	/**
	 * Indexed by entity type plus 2, giving the entity width used in the gate hit test.
	 */
	private short[] sizes;
	/** エンティティ. 0: 種類, 1: x, 2: y, 3: アクション, 4: 向き, 14: 落下カウンタ, 19: 空中にいるか */
	int[][] entities;
	/**
	 * Half of it is added to an entity's x, so landing tests the tile column under the entity's
	 * centre.
	 */
	private int enemyWidth;
	public int cameraX;
	public int cameraY;
	public int cameraOffset;
	private int mapHeight;
	private int mapWidth;
	/** 種類ごとのフレーム番号 */
	short[] some2;
	/** フレームごとの乗れる面の高さ */
	private int[] animIndices;
	/** 仕掛け. 0: 種類, 1: x, 2: y, 3: フレーム, 4: 向き, 5: 間隔, 6: 状態, 7/8: カウンタ */
	short[][] enemies;
	/** プレイヤが押しているブロックの番号 */
	private int pendingIndex;
	/** フレームごとの幅 */
	private int[] frameWidths;
	/** フレームごとの高さ */
	private int[] frameHeights;
	/**
	 * Indexed as [column][row][0]. A negative value is an empty cell, and a value outside
	 * blockTileMin..blockTileMax stops a pushed block sideways.
	 */
	private short[][][] tileFlags;

	/**
	 * Index of the type 18/19 switch the player last stood on; only that switch clears bossActive2
	 * when the player leaves it.
	 */
	private int bossIndex;
	/** 乗れるタイル番号の範囲 */
	private int blockTileMin;
	private int blockTileMax;
	/**
	 * Set when the first action starts. While it is set, walking keeps the current action,
	 * queueFirstAction captures nothing new, and a second action may be queued.
	 */
	public boolean paused;
	/** プレイヤが生きてるかどうかのフラグ */
	public boolean dead;
	public boolean cutscene;
	private boolean invincible;
	private boolean bossActive;
	public boolean actionQueued;
	private boolean bossActive2;

	/*------

	functions

	--------*/
	
	/**
	 * Applies gravity to an airborne entity.
	 * 
	 * @param index エンティティ番号
	 * @param speedX 横方向の移動量
	 * @param jumpPower ジャンプの強さ
	 */
	public final void applyFall(int index, int speedX, int jumpPower) {
		// Only airborne entities (slot 19 equal to 1) move. Slot 14 counts ticks in the air, and
		// each tick cuts the upward speed by 5.
		if (entities[index][19] == 1) {
			if (entities[index][4] == 1) {
				entities[index][1] += speedX;
			}
			else {
				entities[index][1] -= speedX;
			}

			// The rise per tick is (jumpPower - 5 * slot14) * 3 / 4 + 1. With jumpPower 20 the
			// entity climbs 16 at count 0 and 1 at count 4, then drops 2 at count 5, because Java
			// truncates -15/4 to -3.
			entities[index][2] -= (jumpPower - entities[index][14] * 5) * 3 / 4 + 1;

			// Both tests reduce to the bracket being at least -35, so the counter stops there.
			// With jumpPower 20 it stops at 12, where the bracket is -40 and each tick drops the
			// entity 29 pixels.
			if (jumpPower - entities[index][14] * 5 >= 0 || jumpPower - entities[index][14] * 5 >= -35) {
				entities[index][14]++;
			}
		}
	}

	/**
	 * Determines whether a falling entity lands on the floor.
	 * 
	 * @param jumpPower ジャンプの強さ
	 * @param index エンティティ番号
	 * @param landState 着地後の状態
	 * @param reserved 未使用
	 */
	public final void landOnFloor(int jumpPower, int index, int landState, int reserved) {
		// Landing is checked only while falling, when the same bracket as in applyFall is
		// negative.
		if (entities[index][19] == 1 && jumpPower - entities[index][14] * 5 < 0) {
			// Every row is scanned, from the one holding slot 11's y down to the current y's row,
			// so a fall that crosses several rows in one tick still finds the first floor.
			for (int y = entities[index][11] / tileSize; y <= entities[index][2] / tileSize; y++) {
				// A row counts as floor when three things hold: the cell under the centre has a
				// tile, the cell above is no greater than blockTileMax, and slot 11's y lies above
				// the row's top.
				if (y - 1 >= 0 && y < mapHeight
						&& (tileFlags[(entities[index][1] + enemyWidth / 2) / tileSize][y][0] >= 0 && tileFlags[(entities[index][1] + enemyWidth / 2) / tileSize][y-1][0] <= blockTileMax)
						&& entities[index][11] < y * tileSize) {
					
					// タイルの上に着地
					entities[index][2] = y * tileSize;
					// Clearing the airborne flag and the fall counter stops applyFall's motion, so
					// the next jump starts at full power.
					entities[index][19] = 0;
					entities[index][14] = 0;
					
					// Type 11 keeps its landing state in slot 15; every other type uses slot 12.
					if (entities[index][0] == 11) {
						entities[index][15] = landState;
					}
					else {
						entities[index][12] = landState;
					}

					// A type 9 that lands exactly on row 19 gets slot 12 set to 3, overriding
					// landState.
					if (entities[index][0] == 9 && entities[index][2] == tileSize * 19) {
						entities[index][12] = 3;
					}

					// Action 6 survives landing; any other action becomes 8.
					if (entities[index][3] != 6) {
						entities[index][3] = 8;
					} 
					// ループを抜ける
					y = entities[index][2] / tileSize + 1;
				}
			}
		}
	}

	/**
	 * Moves the player horizontally in the direction it faces.
	 * 
	 * @param speed 移動量
	 */
	public final void movePlayerX(int speed) {
		// Facing 1 moves right and records 1 in flags[32]; any other facing moves left and records
		// 2.
		if (playerState[4] == 1) {
			flags[32] = 1;
			playerState[1] += speed;
		}
		else {
			flags[32] = 2;
			playerState[1] -= speed;
		}

		// ジャンプ中などでなければ歩きモーションにする
		if (playerState[3] != 4 && playerState[3] != 10 && playerState[3] != 2 && playerState[3] != 3 && !paused) {
			// The walk pose is skipped for actions 2, 3, 4 and 10 and while paused. Actions 6 and
			// 9 become 9 instead of the plain walk action 1.
			if (playerState[3] == 6 || playerState[3] == 9) {
				playerState[3] = 9;
			} 
			else {
				playerState[3] = 1;
			}
		}
	}

	/**
	 * Starts the first action.
	 * 
	 * @param action 強さ
	 */
	public final void queueFirstAction(int action) {
		// Timer, facing and strength are captured only when no action is running, so repeated
		// calls keep the first values.
		if (!paused) {
			attackTimer = action;
			paused = true;
			savedDirection = playerState[4];
			actionTimer = 5;
		}

		// Action 5 is never replaced; any other action becomes 2, even on repeated calls.
		if (playerState[3] != 5) {
			playerState[3] = 2;
		}
	}

	/**
	 * Starts the second action while the first one is running.
	 * 
	 * @param action 強さ
	 */
	private void queueSecondAction(int action) {
		// Only one second action can be captured during a first action, because actionQueued
		// blocks any further capture.
		if (paused && !actionQueued) {
			attackTimer = action;
			actionQueued = true;
			savedDirection = playerState[4];
			actionTimer = 5;
		}
		
		// Action 5 is kept; otherwise the pose becomes 11, whether or not anything was captured.
		if (playerState[3] != 5) {
			playerState[3] = 11;
		}
	}

	
	/**
	 * Moves a sprite and carries the player standing on it.
	 * 
	 * @param index 仕掛けの番号
	 * @param dx 横移動
	 * @param dy 縦移動
	 */
	private void moveSprite(int index, int dx, int dy) {
		// 上に乗っているプレイヤも同期移動
		if (inTrapArea(index, altLeft, altTop, attackBottom) && playerState[2] == enemies[index][2] + animIndices[enemies[index][3]]) {
			// The player rides only when inside the sprite's area and standing exactly on its top
			// (its y plus the frame's ride height in animIndices). The player moves first, because
			// the test uses the sprite's old position.
			playerState[1] += dx;
			playerState[2] += dy;
		}

		enemies[index][1] += dx;
		enemies[index][2] += dy;
	}


	/**
	 * Turns the gates of type 12 and 14 when a switch is pressed.
	 * 
	 * @param index 押されたスイッチの番号
	 */
	private void turnEnemies(int index) {
		// The last four entries of enemies are never visited. Finding any gate sets flags[9] and
		// zeroes both switch counters, so gate timers restart from the next release.
		for (int i = 0; i < enemies.length - 4; i++) {
			if (enemies[i][0] == 12 || enemies[i][0] == 14) {
				flags[9] = 1;
				flags[15] = 0;
				flags[16] = 0;
				// A switch in state 3 (pressed from state 1) sends gates in states 1 and 4 into
				// state 2. Otherwise, gates in states 2 and 3 go to state 4.
				if (enemies[index][6] == 3) {
					if (enemies[i][6] == 1 || enemies[i][6] == 4) {
						enemies[i][3] = 15;
						if (enemies[i][4] == 0 && enemies[i][6] != 4) {
							// For facing 0, y shifts by the height change so the bottom edge stays
							// put. If frame 14 is 24 high and frame 15 is 12, y goes from 100 to
							// 112 and the bottom stays at 124. State 4 already shows frame 15, so
							// it gets no shift.
							enemies[i][2] = (short) (enemies[i][2] + frameHeights[14] - frameHeights[15]);
						}
						enemies[i][6] = 2;
					}
				} 
				else {
					if (enemies[i][6] == 3 || enemies[i][6] == 2) {
						enemies[i][3] = 15;
						if (enemies[i][4] == 0 && enemies[i][6] != 2) {
							// The same bottom anchoring applies from frame 16 to frame 15; state 2
							// skips it because it already shows frame 15.
							enemies[i][2] = (short) (enemies[i][2] + frameHeights[16] - frameHeights[15]);
						}
						enemies[i][6] = 4;
					}
				}
			}
		}
	}


	/**
	 * Updates all sprites (platforms, blocks, switches, gates, turrets).
	 */
	private void updateSprites3() {
		// flags[9] is cleared every tick, so it marks only a gate triggered during this call.
		if (null != enemies) {
			flags[65] = 0;
			flags[9] = 0;

			updateAnimations();

			for (int e = 0; e < enemies.length; e++) {
				// 縦に動く足場
				if (enemies[e][0] == 0 || enemies[e][0] == 1) {
					// Type 0 rises first from its anchor in slot 8 and type 1 sinks first. States
					// 1 and 2 move 3 pixels a tick, and states 3 and 4 wait.
					if (enemies[e][0] == 0 && enemies[e][6] == 1 || enemies[e][0] == 1 && enemies[e][6] == 2) {
						moveSprite(e, 0, -3);
						
						// 端に着いたら停止状態へ
						if (enemies[e][0] == 0 && enemies[e][8] - enemies[e][2] >= enemies[e][5] * tileSize || enemies[e][0] == 1 && enemies[e][2] == enemies[e][8]) {
							if (enemies[e][0] == 0) {
								enemies[e][6] = 3;
							} 
							else {
								enemies[e][6] = 4;
							}
						}
					} 
					else if (enemies[e][0] == 0 && enemies[e][6] == 2 || enemies[e][0] == 1 && enemies[e][6] == 1) {
						moveSprite(e, 0, 3);
						
						if (enemies[e][0] == 0 && enemies[e][2] == enemies[e][8]
								|| enemies[e][0] == 1 && enemies[e][2] - enemies[e][8] >= enemies[e][5] * tileSize) {
							if (enemies[e][0] == 0) {
								enemies[e][6] = 4;
							} 
							else {
								enemies[e][6] = 3;
							}
						}
					} 
					// 停止後しばらくして逆向きに動き出す
					else if ((enemies[e][6] == 3 || enemies[e][6] == 4) && advanceShortCounter(enemies[e], 7, 12)) {
						if (enemies[e][6] == 3) {
							enemies[e][6] = 2;
						} 
						else {
							enemies[e][6] = 1;
						}
					}
				} 
				// 横に動く足場
				else if (enemies[e][0] == 2 || enemies[e][0] == 3) {
					// Same cycle horizontally: type 2 goes left first, type 3 goes right first,
					// and slot 8 holds the anchor x.
					if (enemies[e][0] == 2 && enemies[e][6] == 1 || enemies[e][0] == 3 && enemies[e][6] == 2) {
						moveSprite(e, -3, 0);
						if (enemies[e][0] == 2 && enemies[e][8] - enemies[e][1] >= enemies[e][5] * tileSize || enemies[e][0] == 3 && enemies[e][1] == enemies[e][8]) {
							if (enemies[e][0] == 2) {
								enemies[e][6] = 3;
							}
							else {
								enemies[e][6] = 4;
							}
						}
					}
					else if (enemies[e][0] == 2 && enemies[e][6] == 2 || enemies[e][0] == 3 && enemies[e][6] == 1) {
						moveSprite(e, 3, 0);
						if (enemies[e][0] == 2 && enemies[e][1] == enemies[e][8]
								|| enemies[e][0] == 3 && enemies[e][1] - enemies[e][8] >= enemies[e][5] * tileSize) {
							if (enemies[e][0] == 2) {
								enemies[e][6] = 4;
							} else {
								enemies[e][6] = 3;
							}
						}
					} 
					else if ((enemies[e][6] == 3 || enemies[e][6] == 4) && advanceShortCounter(enemies[e], 7, 12)) {
						if (enemies[e][6] == 3) {
							enemies[e][6] = 2;
						} 
						else {
							enemies[e][6] = 1;
						}
					}
				} 
				// プレイヤが押して動かすブロック
				else if (enemies[e][0] == 7) {
					// Only state 1 blocks are updated. The player pushes one while in action 10
					// with pendingIndex pointing at it.
					if (enemies[e][6] == 1) {
						if (playerState[3] == 10 && pendingIndex == e) {
							if (playerState[4] == 0) {
								// Slot 8 is a push ramp whose value divided by 3 gives the step,
								// except that a quotient of 2 moves 3 pixels. Facing 0 pushes
								// left.
								if (enemies[e][8] / 3 == 2) {
									enemies[e][1] -= 3;
								} 
								else {
									enemies[e][1] -= enemies[e][8] / 3;
								}
							} 
							else if (enemies[e][8] / 3 == 2) {
								enemies[e][1] += 3;
							} 
							else {
								enemies[e][1] += enemies[e][8] / 3;
							}

							advanceShortCounter(enemies[e], 8, 9);
							// 壁(種類10, 5)にめり込まないように押し戻す
							for (int f = 0; f < enemies.length; f++) {
								// The block is 24 pixels square. Overlapping a type 10 or 5 sprite
								// snaps it against that sprite's near side for the push direction.
								if ((enemies[f][0] == 10 || enemies[f][0] == 5) && enemies[e][1] < enemies[f][1] + frameWidths[enemies[f][3]] && enemies[e][1] + 24 > enemies[f][1]
										&& enemies[e][2] + 24 > enemies[f][2] && enemies[e][2] < enemies[f][2] + frameHeights[enemies[f][3]]) {
									if (playerState[4] == 0) {
										enemies[e][1] = (short) (enemies[f][1] + frameWidths[enemies[f][3]]);
									} 
									else {
										enemies[e][1] = (short) (enemies[f][1] - 24);
									}
								}
							}
						} 
						else {
							// Stopping the push resets the ramp, so the next push starts slow.
							enemies[e][8] = 0;
						}

						// Tile tests run only when both bottom corners fall inside the map.
						if (enemies[e][1] / tileSize >= 0 && (enemies[e][1] + 24) / tileSize < mapWidth && (enemies[e][2] + 24) / tileSize >= 0 && (enemies[e][2] + 24) / tileSize < mapHeight) {
							// If either bottom corner is over a non-empty cell, the block is
							// supported, and the row 16 pixels down is checked for walls.
							if (tileFlags[enemies[e][1] / tileSize][(enemies[e][2] + 24) / tileSize][0] != -1
									|| tileFlags[(enemies[e][1] + 24) / tileSize][(enemies[e][2] + 24) / tileSize][0] != -1) {

								// 壁タイルに当たったら押し戻す
								if (tileFlags[enemies[e][1] / tileSize][(enemies[e][2] + 16) / tileSize][0] >= 0 && (tileFlags[enemies[e][1] / tileSize][(enemies[e][2] + 16) / tileSize][0] < blockTileMin || tileFlags[enemies[e][1] / tileSize][(enemies[e][2] + 16) / tileSize][0] > blockTileMax)) {
									// A wall at the left edge moves the block to the next tile
									// boundary; x 30 with tileSize 12 becomes 36.
									enemies[e][1] = (short) (enemies[e][1] / tileSize * tileSize + tileSize);
								} 
								else if (tileFlags[(enemies[e][1] + 24) / tileSize][(enemies[e][2] + 16) / tileSize][0] >= 0 && (tileFlags[(enemies[e][1] + 24) / tileSize][(enemies[e][2] + 16) / tileSize][0] < blockTileMin || tileFlags[(enemies[e][1] + 24) / tileSize][(enemies[e][2] + 16) / tileSize][0] > blockTileMax)) {
									// A wall at the right edge places the block's right side on
									// that tile's left boundary.
									enemies[e][1] = (short) ((enemies[e][1] + 24) / tileSize * tileSize - 24);
								}
							} 
							else {
								// 足元が空いているので落下
								enemies[e][2] += 8 + enemies[e][7];
								
								// The fall step in slot 7 starts at 8 and grows by 4 each tick: 8,
								// 12, 16, then 20 from then on.
								if (8 + enemies[e][7] < 20) {
									enemies[e][7] += 4;
								}
								// The rows passed during this tick are scanned from the top. The
								// first row with a tile under either corner stops the block with
								// its bottom on that row, and f is moved past the range to end the
								// loop.
								for (int f = (enemies[e][2] + 24 - (8 + enemies[e][7])) / tileSize; f <= (enemies[e][2] + 24) / tileSize; f++) {
									if (tileFlags[enemies[e][1] / tileSize][f][0] < 0
											&& tileFlags[(enemies[e][1] + 24) / tileSize][f][0] < 0) {
										continue;
									}
									enemies[e][2] = (short) (f * tileSize - 24);
									f = (enemies[e][2] + 24) / tileSize + 1;
								}
							}
						}
					}
				} 
				else if (enemies[e][0] != 4 && enemies[e][0] != 5 && enemies[e][0] != 8 && enemies[e][0] != 9 && enemies[e][0] != 10) {
					// 開閉する仕掛け
					if (enemies[e][0] >= 11 && enemies[e][0] <= 14) {
						// flags[15] past 20 closes an open type 12 or 14 gate through state 2.
						// flags[16] past 6 sends a state 3 gate back through state 4.
						if (flags[15] > 20 && enemies[e][6] == 1 && (enemies[e][0] == 12 || enemies[e][0] == 14)) {
							flags[9] = 1;
							enemies[e][6] = 2;
							enemies[e][3] = 15;
							if (enemies[e][4] == 0 && enemies[e][6] != 4) {
								enemies[e][2] = (short) (enemies[e][2] + frameHeights[14] - frameHeights[15]);
							}
						}
						if (flags[16] > 6 && enemies[e][6] == 3 && (enemies[e][0] == 12 || enemies[e][0] == 14)) {
							flags[9] = 1;
							enemies[e][6] = 4;
							enemies[e][3] = 15;
							if (enemies[e][4] == 0 && enemies[e][6] != 2) {
								enemies[e][2] = (short) (enemies[e][2] + frameHeights[16] - frameHeights[15]);
							}
						}
						// Types 11 and 13 cycle on their own. States 1 (frame 14) and 3 (frame 16)
						// wait slot 5 counts, or 12 when slot 5 is 0, and states 2 and 4 (frame
						// 15) last one tick. Types 12 and 14 leave states 2 and 4 only in a tick
						// where flags[9] is not set, so a freshly set frame 15 is kept for that
						// tick.
						if (flags[9] != 1 || enemies[e][0] == 11 || enemies[e][0] == 13) {
							if (enemies[e][6] == 1) {
								enemies[e][3] = 14;
								if (enemies[e][0] == 11 || enemies[e][0] == 13) {
									if (enemies[e][5] != 0) {
										if (advanceShortCounter(enemies[e], 7, enemies[e][5])) {
											enemies[e][6] = 2;
											enemies[e][3] = 15;
											if (enemies[e][4] == 0) {
												enemies[e][2] = (short) (enemies[e][2] + frameHeights[14] - frameHeights[enemies[e][3]]);
											}
										}
									} else if (advanceShortCounter(enemies[e], 7, 12)) {
										enemies[e][6] = 2;
										enemies[e][3] = 15;
										if (enemies[e][4] == 0) {
											enemies[e][2] = (short) (enemies[e][2] + frameHeights[14] - frameHeights[enemies[e][3]]);
										}
									}
								}
							} else if (enemies[e][6] == 2) {
								enemies[e][6] = 3;
								enemies[e][3] = 16;
								if (enemies[e][4] == 0) {
									// Each frame change shifts y by the height difference for
									// facing 0, which keeps the bottom edge fixed.
									enemies[e][2] = (short) (enemies[e][2] + frameHeights[15] - frameHeights[enemies[e][3]]);
								}
							} else if (enemies[e][6] == 3) {
								if (enemies[e][0] == 11 || enemies[e][0] == 13) {
									if (enemies[e][5] != 0) {
										if (advanceShortCounter(enemies[e], 7, enemies[e][5])) {
											enemies[e][6] = 4;
											enemies[e][3] = 15;
											if (enemies[e][4] == 0) {
												enemies[e][2] = (short) (enemies[e][2] + frameHeights[16] - frameHeights[enemies[e][3]]);
											}
										}
									} else if (advanceShortCounter(enemies[e], 7, 12)) {
										enemies[e][6] = 4;
										enemies[e][3] = 15;
										if (enemies[e][4] == 0) {
											enemies[e][2] = (short) (enemies[e][2] + frameHeights[16] - frameHeights[enemies[e][3]]);
										}
									}
								}
							} else if (enemies[e][6] == 4) {
								enemies[e][6] = 1;
								enemies[e][3] = 14;
								if (enemies[e][4] == 0) {
									enemies[e][2] = (short) (enemies[e][2] + frameHeights[15] - frameHeights[enemies[e][3]]);
								}
							}
						}

						// 開いていない間は当たり判定あり
						if (enemies[e][6] != 1) {
							// Outside state 1 the gate hurts the player, with 3 pixels trimmed
							// from each side. The damage is a fifth of maxHp, so 50 loses 10.
							if (!dead && !cutscene && !invincible && inGoalArea(enemies[e][1] + 3, enemies[e][1] + frameWidths[enemies[e][3]] - 3, enemies[e][2], enemies[e][2] + frameHeights[enemies[e][3]])) {
								applyDamage(maxHp / 5);
							}
							// While bossActive, grounded entities within the gate's height are
							// knocked into action 6: type 9 at any x, and type 12 only when it
							// overlaps the gate horizontally, using its width from sizes. A type
							// 12 also becomes airborne with its fall counter at 7.
							if (bossActive && null != entities) {
								for (int f = 0; f < entities.length; f++) {
									if (entities[f][2] >= enemies[e][2]
											&& entities[f][2] <= enemies[e][2] + frameHeights[enemies[e][3]]
											&& (entities[f][0] == 9 || entities[f][0] == 12
											&& entities[f][1] <= enemies[e][1] + frameWidths[enemies[e][3]]
											&& entities[f][1] + sizes[entities[f][0] + 2] >= enemies[e][1])
											&& entities[f][19] == 0) {
										entities[f][3] = 6;
										if (entities[f][0] == 9) {
											entities[f][12] = 6;
										} else {
											entities[f][12] = 8;
											entities[f][19] = 1;
										}
										entities[f][14] = 7;
									}
								}
							}
						}
					} 
					// 画面内にいる間, 一定間隔で弾を出す
					else if (enemies[e][0] == 15) {
						// A turret counts only while its 16-pixel box overlaps the 240 by 320 view
						// at cameraX, cameraY. Its interval is slot 5, or 20 when slot 5 is not
						// positive.
						if (enemies[e][6] == 1) {
							if (enemies[e][1] + 16 >= cameraX && enemies[e][1] <= cameraX + 240 && enemies[e][2] + 16 >= cameraY && enemies[e][2] <= cameraY + 320) {
								if (enemies[e][5] > 0) {
									if (advanceShortCounter(enemies[e], 7, enemies[e][5])) {
										enemies[e][6] = 2;
										if (enemies[e][3] == 17) {
											enemies[e][3] = 18;
										}
										else if (enemies[e][3] == 19) {
											enemies[e][3] = 20;
										}
									}
								} 
								else if (advanceShortCounter(enemies[e], 7, 20)) {
									enemies[e][6] = 2;
									if (enemies[e][3] == 17) {
										enemies[e][3] = 18;
									}
									else if (enemies[e][3] == 19) {
										enemies[e][3] = 20;
									}
								}
							}
						}
						else if (enemies[e][6] == 2) {
							// The firing frame, 18 or 20, is held for 4 counts; then frame 17 or
							// 19 returns.
							if (advanceShortCounter(enemies[e], 7, 4)) {
								if (enemies[e][3] == 18) {
									enemies[e][3] = 17;
								}
								else if (enemies[e][3] == 20) {
									enemies[e][3] = 19;	
								}

								enemies[e][6] = 3;
							}
						}
						else if (enemies[e][6] == 3) {
							// The shot is spawned one tick later, in state 3. Frame 17 turrets
							// fire for facing 0 and 1, the others for facing 0 and 2, and then the
							// interval restarts.
							enemies[e][6] = 1;
							
							if (enemies[e][3] == 17) {
								if (enemies[e][4] == 0) {
									addSprite(1, e, 1, 0);
								}
								else if (enemies[e][4] == 1) {
									addSprite(0, e, 2, 0);
								}
							}
							else {
								if (enemies[e][4] == 0) {
									addSprite(3, e, 4, 0);
								}
								else if (enemies[e][4] == 2) {
									addSprite(2, e, 3, 0);
								}
							}
						}
					}
					// 画面外に出たら消す
					else if (enemies[e][0] != 18 && enemies[e][0] != 19) {
						// Of the remaining types, only an active 16 acts. Once its 36-pixel span
						// lies more than 16 pixels outside the 240-wide view, it gets state -1.
						if (enemies[e][0] == 16 && enemies[e][6] == 1 && (enemies[e][1] > cameraX + 240 + 16 || enemies[e][1] + 36 < cameraX - 16)) {
							enemies[e][6] = -1;
						}
					}
					// 切り替えスイッチ: プレイヤが重なっているか判定
					else if (enemies[e][6] == 1) {
						// An idle toggle switch checks the player box against it, trimmed by 4
						// pixels at the sides. On overlap, and unless an action is running, it
						// records itself in bossIndex and sets bossActive2. Only the recorded
						// switch clears that flag when the player leaves it.
						if (altTop >= enemies[e][1] + 4 && altLeft <= enemies[e][1] + frameWidths[enemies[e][3]] - 4 && attackBottom > enemies[e][2] && attackTop <= enemies[e][2] + frameHeights[enemies[e][3]]) {
							if (!paused) {
								bossActive2 = true;
								bossIndex = e;
							}
						} 
						else if (e == bossIndex) {
							bossActive2 = false;
						}
					} 
					// 切り替えスイッチ: 作動したら対応する仕掛けとスイッチを反転
					else if (enemies[e][6] == 2) {
						// State 2 flips everything: all types 4 and 5 become 5 under an 18 and 4
						// under a 19, every other 18/19 swaps type, and then this one does. Each
						// takes its frame from some2 by type.
						for (int f = 0; f < enemies.length; f++) {
							if (enemies[f][0] == 4 || enemies[f][0] == 5) {
								if (enemies[e][0] == 18) {
									enemies[f][0] = 5;
								} 
								else {
									enemies[f][0] = 4;
								}
								enemies[f][3] = some2[enemies[f][0]];
							}
							// This switch is skipped inside the loop, so it swaps only once, after
							// the loop.
							if (e == f || enemies[f][0] != 18 && enemies[f][0] != 19) {
								continue;
							}
							if (enemies[e][0] == 18) {
								enemies[f][0] = 19;
							} else {
								enemies[f][0] = 18;
							}
							enemies[f][3] = some2[enemies[f][0]];
						}
						if (enemies[e][0] == 18) {
							enemies[e][0] = 19;
						} 
						else {
							enemies[e][0] = 18;
						}
						enemies[e][3] = some2[enemies[e][0]];
						enemies[e][6] = 1;
					}
				} 
				// 踏むスイッチ
				else if (enemies[e][0] == 8 || enemies[e][0] == 9) {
					if (enemies[e][6] == 1 || enemies[e][6] == 2) {
						// 落下してきたプレイヤが上に乗ったら押される
						if (paused && cooldown - flags[2] * 5 < 0 && lastY < enemies[e][2] + 2 && playerState[2] >= enemies[e][2] + 2 && lastY <= enemies[e][2] + 6 && altLeft <= enemies[e][1] + 16 - 2 && altTop >= enemies[e][1] + 2) {
							// State 1 goes to 3 with frame 10, and state 2 goes to 4 with frame
							// 12. The switch sinks 2 pixels, and turnEnemies then drives the
							// gates.
							if (enemies[e][6] == 1) {
								enemies[e][3] = 10;
								enemies[e][6] = 3;
								enemies[e][2] += 2;
								turnEnemies(e);
							} else {
								enemies[e][2] += 2;
								enemies[e][3] = 12;
								enemies[e][6] = 4;
								turnEnemies(e);
							}
						}
					} 
					// プレイヤが離れたら戻る
					else if ((enemies[e][6] == 3 || enemies[e][6] == 4) && (playerState[2] != enemies[e][2] || altLeft > enemies[e][1] + 16 - 2 || altTop < enemies[e][1] + 2)) {
						// Release comes once the player's y differs from the sunken top or leaves
						// the x range. The switch rises 2 pixels and returns to idle, and setting
						// flags[16] or flags[15] to 1 starts the count the gate branch compares
						// with 6 or 20.
						if (enemies[e][6] == 3) {
							enemies[e][2] -= 2;
							enemies[e][3] = 9;
							enemies[e][6] = 1;
							flags[16] = 1;
						} else {
							enemies[e][2] -= 2;
							enemies[e][3] = 11;
							enemies[e][6] = 2;
							flags[15] = 1;
						}
					}
				}
			}
		}
	}
}
