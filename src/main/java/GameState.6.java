/*
 * Moves the player each frame against the world: it rides moving platforms, stays inside the
 * level, lands on tiles, platforms and enemies, bumps ceilings, is pushed out of walls and
 * enemies, takes contact damage and starts falling when nothing supports it. updatePlayer runs
 * these checks in a fixed order, and many steps call refreshBounds so the later tests see the box
 * derived from the new position. Positions carry over between calls through lastY, lastTop and
 * cameraOffsetX, and platform anchors through triggerXs, triggerYs and itemPrices. flags[2] is
 * compared against cooldown to choose between the landing checks and the ceiling checks.
 */
import javax.microedition.lcdui.Image;

/**
 * Game state; this part holds the player update: collision against tiles, enemies and
 * platforms, standing and falling checks, and falling out of the map in chapter 13.
 */
public final class GameState { int tileSize = 12;
	public Image backImage;
	public Image[] frameImages;
	private Image background;
	public Image overlayImage2;
	public int[] flags;
	public int keyCode;
	public int lastKeyCode;
	public boolean levelComplete;
	public boolean actionPending;
	public int[] playerState;
	public int maxHp;
	public int chapter2;
	int money;
	int animTimer;
	private int attackTimer;
	/**
	 * Player x from the end of the previous call; a collision with a wall or enemy puts
	 * playerState[1] back to this value.
	 */
	private int cameraOffsetX;
	/**
	 * Player y from the end of the previous call; landing tests require it to be above the surface
	 * so the player can only land from above.
	 */
	private int lastY;
	private int lastTop;
	private int boxLeft;
	private int boxRight;
	private int altLeft;
	private int altTop;
	private int attackTop;
	private int attackBottom;
	private int savedDirection;
	/**
	 * Read only in the test cooldown - flags[2] * 5. Setting flags[2] = cooldown / 5 + 1 always
	 * makes that test negative: with cooldown 12, flags[2] becomes 3 and 12 - 15 = -3.
	 */
	private int cooldown;
	private int playerWidth;
	private int bottomPadding;
	private int hitboxRight;
	private int hitboxLeft;
	private int triggerX;
	private int triggerY;
	private int[] itemPrices;
	/**
	 * Per-platform anchors, index 0 for entity type 14 and 1 for type 15, saved by the second
	 * platform loop and read by the carry loop in the next call.
	 */
	private int[] triggerXs;
	private int[] triggerYs;
	private int[] damageAmounts;
	int[][] entities;
	public int cameraX;
	public int cameraY;
	private int lastCameraX;
	public int levelWidth;
	private int mapHeight;
	private int mapWidth;
	private int inset;
	private int frameHeight;
	private int[] frameOffsets;
	short[][] enemies;
	private int pendingIndex;
	private short[] entityState;
	private int[] frameWidths;
	private int[] frameHeights;
	private short[][][] tileFlags;
	private int blockTileMin;
	private int blockTileMax;
	/**
	 * Selects the airborne checks (landing, ceiling) over the grounded ones (standing, fall
	 * start); starting a fall sets it and dropping out of the chapter 13 map clears it.
	 */
	public boolean paused;
	public boolean bossActive3;
	public boolean dead;
	private boolean standingOn;
	/**
	 * Both are reset at the end of each grounded pass, so every call must find support again or a
	 * fall begins.
	 */
	private boolean falling;
	private boolean cutscene;
	private boolean bossActive;
	public boolean actionQueued;
	private short[][][][] frameData;
	public int chapter;

	private void updatePlayer() {
		int idx;
		int idx2;
		int idx3;
		int entityY;
		int idx4;
		// carry the player along with the moving platforms of entity types 14 and 15
		if (this.bossActive && null != this.entities) {
			for (idx = 0; idx < this.entities.length; idx++) {
				idx2 = idx;
				if (this.entities[idx2][0] == 14 || this.entities[idx2][0] == 15) {
					for (idx3 = 0; idx3 < this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]].length; idx3++) {
						if (this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][idx3][0] == 26) {
							this.triggerX = this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][idx3][1]
									+ this.entities[idx2][1];
							this.triggerY = this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][idx3][2]
									+ this.entities[idx2][2];
							if (this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][idx3][3] == 3
									&& (this.entities[idx2][0] == 14 && this.itemPrices[0] == 3
											&& this.altLeft <= this.triggerXs[0] + 27
											&& this.altTop >= this.triggerXs[0]
											&& this.playerState[2] == this.triggerYs[0] + 5
											|| this.entities[idx2][0] == 15 && this.itemPrices[0] == 3
													&& this.altLeft <= this.triggerXs[1] + 27
													&& this.altTop >= this.triggerXs[1]
													&& this.playerState[2] == this.triggerYs[1] + 5)) {
								if (this.entities[idx2][0] == 14) {
									this.playerState[1] += this.triggerX - this.triggerXs[0];
									this.playerState[2] += this.triggerY - this.triggerYs[0];
								} else {
									this.playerState[1] += this.triggerX - this.triggerXs[1];
									this.playerState[2] += this.triggerY - this.triggerYs[1];
								}
							}
						}
					}
				}
			}
		}
		// Clamps x to [0, levelWidth - playerWidth - 3] unless bossActive3 is set. With levelWidth
		// 480 and playerWidth 20 the largest x is 457.
		refreshBounds();
		if (!this.bossActive3) {
			if (this.playerState[1] < 0) {
				this.playerState[1] = 0;
			} else if (this.playerState[1] + this.playerWidth + 3 > this.levelWidth) {
				this.playerState[1] = this.levelWidth - this.playerWidth - 3;
			}
		}

		if (null != this.tileFlags) {
			refreshBounds();
			// Landing marker for this call: 0 means nothing was found, 1 means a tile blocks
			// landing on the enemy, and 2 means the player landed on an enemy and settleOnTile is
			// still due.
			this.flags[49] = 0;
			if (this.bossActive && null != this.entities) {
				for (int i = 0; i < this.entities.length; i++) {
					idx2 = i;
					if (this.entities[idx2][0] == 14 || this.entities[idx2][0] == 15) {
						for (int j = 0; j < this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]].length; j++) {
							if (this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][j][0] == 26) {
								this.triggerX = this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][j][1]
										+ this.entities[idx2][1];
								this.triggerY = this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][j][2]
										+ this.entities[idx2][2];
								// Lands on a platform only while descending, within its 27 pixel
								// span, with the box crossing its surface, and only if the
								// previous y was above the platform's previous surface. Afterwards
								// the anchors are saved whether or not a landing happened.
								if (this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][j][3] == 3
										&& this.paused && this.cooldown - this.flags[2] * 5 < 0
										&& this.altLeft <= this.triggerX + 27 && this.altTop >= this.triggerX
										&& this.attackBottom >= this.triggerY + 5 && this.attackTop < this.triggerY
												+ 16
										&& (this.entities[idx2][0] == 14 && this.lastY < this.triggerYs[0] + 5
												|| this.entities[idx2][0] == 15
														&& this.lastY < this.triggerYs[1] + 5)) {
									this.lastY = this.playerState[2];
									this.playerState[2] = this.triggerY + 5;
									settleOnTile();
									if (this.keyCode == 49 || this.keyCode == 51) {
										this.actionPending = false;
									}
								}

								if (this.entities[idx2][0] == 14) {
									this.triggerYs[0] = this.triggerY;
									this.triggerXs[0] = this.triggerX;
									this.itemPrices[0] = this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][j][3];
								} else {
									this.triggerYs[1] = this.triggerY;
									this.triggerXs[1] = this.triggerX;
									this.itemPrices[1] = this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][j][3];
								}
							}
						}

					}
				}
			}

			// Enemy landing and collision run only while airborne. Each enemy must be active ([6]
			// not negative and not 999, entityState not -1) and inside the 240 by 320 window
			// starting at cameraX, cameraY.
			if (null != this.enemies && this.paused) {
				refreshBounds();
				for (idx = 0; idx < this.enemies.length; idx++) {
					if (this.enemies[idx][6] >= 0 && this.enemies[idx][6] != 999
							&& this.entityState[this.enemies[idx][0]] != -1 && this.enemies[idx][1] <= this.cameraX + 240
							&& this.enemies[idx][1] + this.frameWidths[this.enemies[idx][3]] >= this.cameraX
							&& this.enemies[idx][2] <= this.cameraY + 320 && this.enemies[idx][2] + 32 >= this.cameraY) {
						// The enemy's surface is its y plus frameOffsets of its frame. Types 0 and
						// 1 allow 4 pixels of overshoot: with a surface at 100, a previous y of
						// 103 still lands because 99 <= 100.
						if ((this.cooldown - this.flags[2] * 5 < 0)
								&& collidesWith(idx, this.altLeft, this.altTop, this.playerState[2])
								&& (this.lastY < this.enemies[idx][2] + this.frameOffsets[this.enemies[idx][3]]
										|| (this.enemies[idx][0] == 0 || this.enemies[idx][0] == 1)
												&& this.lastY
														- 4 <= this.enemies[idx][2]
																+ this.frameOffsets[this.enemies[idx][3]])) {
							// For types 16, 7, 4 and 5, the code scans from the enemy's tile row
							// up to three rows higher across the player's columns. A tile there
							// that the player was above, with passable tiles over it, sets
							// flags[49] to 1 so the tile wins over the enemy.
							if (this.enemies[idx][0] == 16 || this.enemies[idx][0] == 7 || this.enemies[idx][0] == 4
									|| this.enemies[idx][0] == 5) {
								entityY = this.enemies[idx][2];
								idx2 = idx;
								for (idx3 = entityY / this.tileSize; idx3 >= entityY / this.tileSize
										- 3; idx3--) {
									for (idx4 = this.altLeft / this.tileSize; idx4 <= this.altTop
											/ this.tileSize; idx4++) {
										if (idx3 >= 0 && idx3 < this.mapHeight && this.tileFlags[idx4][idx3][0] >= 0
												&& this.lastY < idx3 * this.tileSize
												&& (idx3 - 1 < 0 || (idx3 - 1 >= 0
														&& this.tileFlags[idx4][idx3 - 1][0] <= this.blockTileMax))
												&& (idx3 - 2 <= 0 || (idx3 - 2 >= 0
														&& this.tileFlags[idx4][idx3 - 2][0] <= this.blockTileMax))
												&& (idx3 - 3 <= 0 || (idx3 - 3 >= 0
														&& this.tileFlags[idx4][idx3 - 3][0] <= this.blockTileMax))) {
											this.flags[49] = 1;
										}
									}
								}

								// Type 4 spans 3 tiles (36 pixels). A tile at or above
								// blockTileMax in the row over it also blocks the landing,
								// depending on facing (playerState[4]) and which side of the enemy
								// the previous x was on.
								if (this.enemies[idx2][0] == 4 && this.flags[49] == 0) {
									idx3 = entityY / this.tileSize - 1;
									for (idx4 = this.altLeft / this.tileSize; idx4 <= this.altTop
											/ this.tileSize; idx4++) {
										if (idx3 >= 0 && idx3 < this.mapHeight
												&& this.tileFlags[idx4][idx3][0] >= this.blockTileMax) {
											if (this.playerState[4] == 1
													&& this.enemies[idx2][1] >= idx4 * this.tileSize
													&& this.cameraOffsetX <= this.enemies[idx2][1]) {
												this.flags[49] = 1;
											} else if (this.playerState[4] == 0
													&& this.enemies[idx2][1] + 3 * this.tileSize <= idx4 * this.tileSize
															+ this.tileSize
													&& this.cameraOffsetX >= this.enemies[idx2][1] + 3 * this.tileSize) {
												this.flags[49] = 1;
											}
										}
									}

								}
							}

							// The player lands on the enemy's surface. The inner scan then lowers
							// y to any higher surface of another enemy it also overlaps, so the
							// topmost one wins.
							if (this.flags[49] != 1) {
								this.lastY = this.playerState[2];
								this.playerState[2] = this.enemies[idx][2] + this.frameOffsets[this.enemies[idx][3]];
								idx2 = idx;

								for (idx3 = 0; idx3 < this.enemies.length; idx3++) {
									if (idx3 != idx2 && this.enemies[idx3][6] >= 0 && this.enemies[idx3][6] != 999
											&& this.entityState[this.enemies[idx3][0]] != -1
											&& this.enemies[idx3][1] <= this.cameraX + 240
											&& this.enemies[idx3][1] + this.frameWidths[this.enemies[idx3][3]] >= this.cameraX
											&& this.enemies[idx3][2] <= this.cameraY + 320
											&& this.enemies[idx3][2] + 32 >= this.cameraY
											&& collidesWith(idx3, this.altLeft, this.altTop, this.playerState[2])
											&& (this.lastY < this.enemies[idx3][2]
													+ this.frameOffsets[this.enemies[idx3][3]]
													|| (this.enemies[idx3][0] == 0 || this.enemies[idx3][0] == 1)
															&& this.lastY
																	- 4 <= this.enemies[idx3][2]
																			+ this.frameOffsets[this.enemies[idx3][3]])
											&& this.enemies[idx3][2] + this.frameOffsets[this.enemies[idx3][3]] < this.playerState[2]) {
										this.playerState[2] = this.enemies[idx3][2]
												+ this.frameOffsets[this.enemies[idx3][3]];
									}
								}

								if (this.keyCode == 49 || this.keyCode == 51) {
									this.actionPending = false;
								}

								// Sets marker 2 so settleOnTile runs once after the loop. idx is
								// set past the array, which ends the loop and skips the side test
								// below.
								this.flags[49] = 2;
								refreshBounds();
								idx = this.enemies.length + 1;
							}
						}

						// The side and head test runs in the ceiling phase, or when actionQueued
						// is set for types above 3 with no landing found. It applies only to
						// enemies whose entityState is 0.
						if (idx < this.enemies.length && ((this.cooldown - this.flags[2] * 5 >= 0) || (this.actionQueued && this.enemies[idx][0] > 3 && this.flags[49] == 0))
								&& this.entityState[this.enemies[idx][0]] == 0) {

							boolean colliding;
							if (this.cooldown - this.flags[2] * 5 >= 0) {
								colliding = collidesWith(idx, this.boxLeft + 1, this.boxRight - 1, this.attackBottom - 1);
							} else {
								// Same box test as collidesWith but inline, using the previous top
								// (lastTop) rather than the current y. Types 8 and 9 shrink it by
								// 2 pixels per side.
								idx2 = this.boxLeft + 1;
								idx3 = this.boxRight - 1;
								entityY = idx2;
								idx4 = idx;
								this.frameHeight = this.frameOffsets[this.enemies[idx4][3]];
								if (this.enemies[idx4][0] != 8 && this.enemies[idx4][0] != 9) {
									this.inset = 0;
								} else {
									this.inset = 2;
								}

								colliding = entityY <= this.enemies[idx4][1]
										+ this.frameWidths[this.enemies[idx4][3]] - this.inset && idx3 >= this.enemies[idx4][1] + this.inset
										&& this.lastTop >= this.enemies[idx4][2] + this.frameHeight && this.attackTop < this.enemies[idx4][2]
												+ this.frameHeights[this.enemies[idx4][3]];
							}

							if (colliding) {
								// A hit undoes this call's horizontal move by restoring x and
								// cameraX.
								this.playerState[1] = this.cameraOffsetX;
								this.cameraX = this.lastCameraX;
								refreshBounds();
								// If the box still overlaps the enemy after the undo (4 pixels
								// narrower for types 2 and 3), the player is put 36 pixels below
								// the enemy's frame height and switched to descent in state 3.
								if (this.enemies[idx][0] != 2 && this.enemies[idx][0] != 3 && collidesWith(idx, this.boxLeft, this.boxRight, this.attackBottom - 1) || (this.enemies[idx][0] == 2 || this.enemies[idx][0] == 3) && collidesWith(idx, this.boxLeft + 4, this.boxRight - 4, this.attackBottom - 1)) {
									this.flags[2] = this.cooldown / 5 + 1;
									this.playerState[2] = this.enemies[idx][2] + this.frameHeights[this.enemies[idx][3]]
											+ 35 + 1;
									this.lastY = this.playerState[2];
									refreshBounds();
									this.playerState[3] = 3;
								}

								// Contact with types 0 to 3 costs a fifth of maxHp, for example 20
								// of 100, unless bossActive3, dead or cutscene is set.
								if (this.enemies[idx][0] <= 3 && !this.bossActive3 && !this.dead && !this.cutscene) {
									applyDamage(this.maxHp / 5);
								}

								idx = this.enemies.length;
							}
						}
					}
				}

				if (this.flags[49] == 2) {
					settleOnTile();
					this.flags[49] = 0;
				}
			}

			if (this.paused) {
				// During a boss fight the top edge may not go above 0; the player is put at
				// bottomPadding + 1 and starts descending.
				if (this.bossActive && this.attackTop < 0) {
					this.playerState[2] = this.bottomPadding + 1;
					refreshBounds();
					this.flags[2] = this.cooldown / 5 + 1;
					this.playerState[3] = 3;
				}
				if (this.cooldown - this.flags[2] * 5 < 0) {
					// Scans every tile row crossed since the last call, so a fast fall cannot pass
					// through a floor. Example: lastY 100 (row 8) and y 115 (row 9). A solid tile
					// in row 9 with passable rows 6 to 8 above it and lastY <= 108 gives y = 108.
					for (idx = this.lastY / this.tileSize; idx <= this.playerState[2]
							/ this.tileSize; idx++) {
						for (idx2 = this.altLeft / this.tileSize; idx2 <= this.altTop
								/ this.tileSize; idx2++) {
							if (idx - 1 >= 0 && idx < this.mapHeight && this.tileFlags[idx2][idx][0] >= 0
									&& this.tileFlags[idx2][idx - 1][0] <= this.blockTileMax
									&& (idx - 2 < 0 || this.tileFlags[idx2][idx - 2][0] <= this.blockTileMax)
									&& (idx - 3 < 0 || this.tileFlags[idx2][idx - 3][0] <= this.blockTileMax)
									&& this.lastY <= idx * this.tileSize) {
								this.lastY = this.playerState[2];
								this.playerState[2] = idx * this.tileSize;
								if (this.keyCode == 49 || this.keyCode == 51) {
									this.actionPending = false;
								}

								settleOnTile();
								refreshBounds();
								// Both indices are set past their bounds, which ends the scan
								// after the first landing.
								idx = this.playerState[2] / this.tileSize + 1;
								idx2 = this.altTop / this.tileSize + 1;
							}
						}
					}
				}

				// Tiles that are non-negative and outside [blockTileMin, blockTileMax] block the
				// head. The first pass undoes the horizontal move; the second, with the updated
				// box, pushes the player down under the tile row.
				if (this.cooldown - this.flags[2] * 5 >= 0 || this.actionQueued) {
					for (idx = this.boxLeft / this.tileSize; idx <= this.boxRight
							/ this.tileSize; idx++) {
						for (idx2 = this.lastTop / this.tileSize; idx2 >= this.attackTop
								/ this.tileSize; idx2--) {
							if (idx >= 0 && idx < this.mapWidth && idx2 >= 0 && idx2 < this.mapHeight
									&& this.tileFlags[idx][idx2][0] >= 0
									&& (this.tileFlags[idx][idx2][0] < this.blockTileMin || this.tileFlags[idx][idx2][0] > this.blockTileMax)) {
								this.playerState[1] = this.cameraOffsetX;
								this.cameraX = this.lastCameraX;
								refreshBounds();
								idx2 = this.attackTop / this.tileSize - 1;
								idx = this.boxRight / this.tileSize + 1;
							}
						}
					}

					for (idx = this.boxLeft / this.tileSize; idx <= this.boxRight
							/ this.tileSize; idx++) {
						for (idx2 = this.lastTop / this.tileSize; idx2 >= this.attackTop
								/ this.tileSize; idx2--) {
							if (idx >= 0 && idx < this.mapWidth && idx2 >= 0 && idx2 < this.mapHeight
									&& this.tileFlags[idx][idx2][0] >= 0
									&& (this.tileFlags[idx][idx2][0] < this.blockTileMin || this.tileFlags[idx][idx2][0] > this.blockTileMax)) {
								this.lastY = this.playerState[2];
								// Drops the player to 36 pixels below the bottom of that tile row.
								// For row 3 that is 36 + 12 + 36 = 84, and descent starts.
								this.playerState[2] = idx2 * this.tileSize + this.tileSize + 35 + 1;
								refreshBounds();
								this.flags[2] = this.cooldown / 5 + 1;
								this.playerState[3] = 3;
								idx = this.boxRight / this.tileSize + 1;
								idx2 = this.attackTop / this.tileSize - 1;
							}
						}
					}
				}
			}

			refreshBounds();
			// Wall pushback runs only when the whole box lies inside the map. For each row the box
			// covers, the right edge column is checked first, then the left.
			if (this.boxLeft / this.tileSize >= 0 && this.boxRight / this.tileSize < this.mapWidth
					&& this.attackTop / this.tileSize >= 0
					&& this.attackBottom / this.tileSize < this.mapHeight) {
				for (idx = this.attackTop / this.tileSize; idx <= (this.attackBottom - 1)
						/ this.tileSize; idx++) {
					if (idx >= 0 && idx < this.mapHeight) {
						if (this.tileFlags[this.boxRight / this.tileSize][idx][0] >= 0
								&& (this.tileFlags[this.boxRight / this.tileSize][idx][0] < this.blockTileMin || this.tileFlags[this.boxRight / this.tileSize][idx][0] > this.blockTileMax)) {
							// Aligns against the wall tile's left side. Example: boxRight 130 is
							// column 10, so x = 120 - playerWidth - 1 + hitboxLeft.
							this.playerState[1] = this.boxRight / this.tileSize * this.tileSize
									- this.playerWidth - 1 + this.hitboxLeft;
							idx = (this.attackBottom - 1) / this.tileSize + 1;
						} else if (this.tileFlags[this.boxLeft / this.tileSize][idx][0] >= 0
								&& (this.tileFlags[this.boxLeft / this.tileSize][idx][0] < this.blockTileMin || this.tileFlags[this.boxLeft / this.tileSize][idx][0] > this.blockTileMax)) {
							// Aligns against the right side of the wall tile, one tile past its
							// left edge, corrected by hitboxRight.
							this.playerState[1] = this.boxLeft / this.tileSize * this.tileSize + this.tileSize
									- this.hitboxRight;
							idx = (this.attackBottom - 1) / this.tileSize + 1;
						}
					}
				}

				refreshBounds();

				if (null != this.enemies) {
					refreshBounds();
					for (idx = 0; idx < this.enemies.length; idx++) {
						if (this.entityState[this.enemies[idx][0]] == 0 && this.enemies[idx][6] != 999
								&& this.enemies[idx][6] >= 0 && this.enemies[idx][1] <= this.cameraX + 240
								&& this.enemies[idx][1] + 32 >= this.cameraX
								&& this.enemies[idx][2] <= this.cameraY + 320
								&& this.enemies[idx][2] + 32 >= this.cameraY) {
							if ((this.enemies[idx][0] != 7
									&& collidesWith(idx, this.boxLeft, this.boxRight, this.attackBottom - 1))
									|| (this.enemies[idx][0] == 7
											&& collidesWith(idx, this.boxLeft, this.boxRight, this.attackBottom - 1))) {
								// Touching type 7 while in state 1 switches to state 10 and
								// remembers that enemy in pendingIndex.
								if (this.enemies[idx][0] == 7 && this.playerState[3] == 1) {
									this.playerState[3] = 10;
									this.pendingIndex = idx;
									refreshPlayerFrame(this.playerState, 0);
								}

								if (this.enemies[idx][0] == 7) {
									if (this.boxRight >= this.enemies[idx][1] && this.boxLeft < this.enemies[idx][1]) {
										this.playerState[1] = this.enemies[idx][1] - this.playerWidth - 1
												+ this.hitboxLeft;
									} else {
										this.playerState[1] = this.enemies[idx][1]
												+ this.frameWidths[this.enemies[idx][3]] + 1 - this.hitboxRight;
									}
								} else if (this.boxRight >= this.enemies[idx][1] && this.boxLeft < this.enemies[idx][1] || this.playerState[4] == 1 && this.boxRight <= this.enemies[idx][1] + this.frameWidths[this.enemies[idx][3]] && this.boxLeft >= this.enemies[idx][1]) {
									this.playerState[1] = this.enemies[idx][1] - this.playerWidth - 1 + this.hitboxLeft;
								} else {
									this.playerState[1] = this.enemies[idx][1]
											+ this.frameWidths[this.enemies[idx][3]] + 1 - this.hitboxRight;
								}

								if (this.enemies[idx][0] <= 3 && !this.bossActive3 && !this.dead && !this.cutscene) {
									applyDamage(this.maxHp / 5);
								}

								refreshBounds();
							}

							// A type 17 enemy hurts over a zone widened by [7] * 6 pixels: to the
							// left when [6] is not 3, to the right when it is 3.
							if (this.enemies[idx][0] == 17 && this.enemies[idx][6] != 999) {
								if (this.enemies[idx][6] != 3) {
									if (this.altLeft <= this.enemies[idx][1]
											+ this.frameWidths[this.enemies[idx][3]] + 5
											&& this.altTop >= this.enemies[idx][1] - 6
													- this.enemies[idx][7] * 6
											&& this.attackBottom > this.enemies[idx][2] + 8
											&& this.attackTop < this.enemies[idx][2]
													+ this.frameHeights[this.enemies[idx][3]]) {
										applyDamage(this.damageAmounts[18]);
									}
								} else if (this.altLeft <= this.enemies[idx][1]
										+ this.frameWidths[this.enemies[idx][3]] + 6
										+ this.enemies[idx][7] * 6
										&& this.altTop >= this.enemies[idx][1] - 5
										&& this.attackBottom > this.enemies[idx][2] + 8
										&& this.attackTop < this.enemies[idx][2]
												+ this.frameHeights[this.enemies[idx][3]]) {
									applyDamage(this.damageAmounts[18]);
								}
							}
						}
					}

					// Grounded only: the player counts as supported when its y equals an enemy's
					// surface and it overlaps the enemy horizontally.
					for (idx = 0; idx < this.enemies.length; idx++) {
						if (this.enemies[idx][6] != -1 && this.entityState[this.enemies[idx][0]] != -1) {
							if (this.enemies[idx][0] != 8 && this.enemies[idx][0] != 9) {
								this.inset = 0;
							} else {
								this.inset = 2;
							}
							if (!this.paused && this.playerState[2] == this.enemies[idx][2]
									+ this.frameOffsets[this.enemies[idx][3]]
									&& this.altLeft <= this.enemies[idx][1]
											+ this.frameWidths[this.enemies[idx][3]] - this.inset
									&& this.altTop >= this.enemies[idx][1] + this.inset) {
								this.standingOn = true;
							}
						}
					}
				}

				// Grounded only: the same support check for platform parts of value 3, whose
				// surface is at triggerY + 5.
				if (this.bossActive && null != this.entities) {
					for (idx = 0; idx < this.entities.length; idx++) {
						idx2 = idx;
						if (this.entities[idx2][0] == 14 || this.entities[idx2][0] == 15) {
							for (idx3 = 0; idx3 < this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]].length; idx3++) {
								if (this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][idx3][0] == 26 && this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][idx3][3] == 3) {
									this.triggerX = this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][idx3][1]
											+ this.entities[idx2][1];
									this.triggerY = this.frameData[this.entities[idx2][0] + 2][this.entities[idx2][5]][idx3][2]
											+ this.entities[idx2][2];
									if (!this.paused && this.playerState[2] == this.triggerY + 5
											&& this.altLeft <= this.triggerX + 27 && this.altTop >= this.triggerX) {
										this.standingOn = true;
									}
								}
							}
						}
					}
				}

				refreshBounds();
				// start falling when neither a tile nor an enemy or platform is under the player
				if (!this.paused) {
					// A non-negative tile in the row under the box, with y exactly on that row's
					// top edge, counts as ground.
					for (idx = this.altLeft / this.tileSize; idx <= this.altTop
							/ this.tileSize; idx++) {
						if (this.attackBottom / this.tileSize >= 0 && this.attackBottom / this.tileSize < this.mapHeight && idx >= 0 && idx < this.mapWidth && (this.tileFlags[idx][this.attackBottom
								/ this.tileSize][0] >= 0 && this.playerState[2] == this.attackBottom / this.tileSize * this.tileSize)) {
							this.falling = false;
							idx = this.boxRight / this.tileSize + 1;
						}
					}

					// With no support the player returns to the previous y, starts descending, and
					// saves facing in savedDirection for the chapter 13 recovery. States 4 and 5
					// keep their animation.
					if (this.falling && !this.standingOn) {
						this.paused = true;
						this.attackTimer = 0;
						this.flags[2] = this.cooldown / 5 + 1;
						this.playerState[2] = this.lastY;
						this.savedDirection = this.playerState[4];
						if (this.playerState[3] != 4 && this.playerState[3] != 5) {
							// States 6 and 9 also move down 15 pixels when isPathClear returns
							// false, before switching to state 3.
							if ((this.playerState[3] == 6 || this.playerState[3] == 9) && !isPathClear()) {
								this.playerState[2] += 15;
							}

							this.playerState[3] = 3;
							refreshPlayerFrame(this.playerState, 0);
						}
					}
				}

				this.standingOn = false;
				this.falling = true;
			}

			// Saves this call's y, top and x as the previous values that the next call's landing
			// and undo steps read.
			this.lastY = this.playerState[2];
			this.lastTop = this.attackTop;
			this.cameraOffsetX = this.playerState[1];
			// In chapter 13, dropping 48 pixels past the map bottom resets the airborne state.
			// Once advanceIntCounter reports true for flags index 4, the player is moved sideways
			// in the saved direction, takes 20 damage, and levelComplete and dead are set.
			if (this.playerState[2] >= this.mapHeight * this.tileSize + 48 && this.chapter == 13) {
				this.paused = false;
				this.flags[2] = 0;
				this.levelComplete = false;
				this.actionPending = false;
				refreshBounds();
				if (advanceIntCounter(this.flags, 4, 4)) {
					if (this.savedDirection == 1) {
						if (!tryMoveRight()) {
							tryMoveLeft();
						}

						tryMoveRight();
					} else if (!tryMoveLeft()) {
						tryMoveRight();
					}

					refreshBounds();
					applyDamage(20);
					this.levelComplete = true;
					this.dead = true;
					this.lastKeyCode = 0;
				}
			}
		}

		// Repeated outside the tileFlags check, so the previous values are updated even when there
		// is no tile map.
		this.lastY = this.playerState[2];
		this.cameraOffsetX = this.playerState[1];
	}

}
