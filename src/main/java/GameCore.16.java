/*
 * Runs the per-frame game logic for a tile-based stage: moving hazards, dropped items, the stage
 * exit, stage completion bookkeeping and a fade transition that leads into menus. Movers and items
 * are int records with fixed field positions. The map is tileMap indexed [column][row][layer],
 * with cells tileSize pixels wide. A mover is removed by setting its y to 10000 and decrementing
 * bossPhase, which serves as the live mover count; updateMovers then compacts the array.
 * updateStageExit drives the exit walk and calls completeStage every frame until that method's own
 * counter lets it finish the stage and pick the next chapter and level.
 */
import javax.microedition.lcdui.Image;

public final class GameCore {
	/**
	 * Pixel size of one map cell; every world-to-cell conversion in this class divides by it.
	 */
	int tileSize = 16;
	public int level;
	private Image animSheet;
	Image frameImage;
	private short[][] shapeData;
	public GameCanvas painter;
	private byte[][] byteTable = { { -27, -45, -62, -63, -63 }, { 0, 1, 0, 1, 0, 1, 2, 3, 4 } };
	/**
	 * Shared state slots. Here flags[41] is a fade level kept within 0..6, flags[44] reverses the
	 * fade, flags[25] counts completeStage calls and flags[33] counts exit wait frames.
	 */
	public int[] flags = new int[70];
	private int mapOffsetX;
	private int mapOffsetY;
	private int regionX;
	private int regionY;
	/**
	 * Per-level marker indexed by level + 1 and set to 1 in completeStage, so each level adds to
	 * clearStats at most once.
	 */
	private byte[] bitBuffer = new byte[32];
	private int regionWidth;
	private int regionHeight;
	public int actionTimer = 0;
	public boolean attacking = false;
	public int[] playerState;
	public int attackPower = 20;
	public int level2 = 1;
	private int viewLeft;
	private int viewRight;
	private int cellY;
	private short[] spriteWidths;
	private short[][] attackClickData;
	private short[][][] actionTable;
	private int attackLeft;
	private int attackMaxX;
	private int attackMaxY;
	private int attackBottom;
	private int[] damageTable;
	private int cameraX;
	private int cameraY;
	int tick;
	private int mapRows;
	private int mapCols;
	/**
	 * Item records: [0] type, [1] x, [2] y, [3] and [4] ageing counters, [5] facing that the exit
	 * requires, [6] fall speed.
	 */
	private int[][] items;
	public int[][] itemCounts;
	int flashTimer;
	String[] floatingTexts;
	private byte[] popupTimers;
	int coinCount;
	private int selectedEntity;
	String[] attributeNames;
	short[][] sprites2;
	private int blockCount;
	private short[][][] tileMap;
	private int solidTileMin;
	private int solidTileMax;
	/**
	 * Mover records: [0] x, [1] y, [2] direction (0 and 1 horizontal, with 1 leading at x + 36; 2
	 * and 3 vertical, with 3 leading at y + 36), [3] state counter (100 or more means stopping or
	 * expiring), [4] kind, [6] animation frame.
	 */
	private int[][] movers;
	/**
	 * Number of live movers; it bounds the update loop and reaches 0 when every mover has been
	 * removed.
	 */
	private int bossPhase;
	private short[][] animFrames3;
	public boolean onGround;
	public boolean paused;
	public boolean attacking2;
	public boolean bossKilled;
	public boolean cutscene;
	private boolean crouching;
	public boolean paused2;
	private boolean paused3;
	private boolean flagJ;
	public boolean abortRequested;
	public boolean noSpawn;
	public int chapter;
	private int pendingAction;
	public int selectedOption;
	private byte[] clearStats;
	int archiveSaved;
	private byte bossFlag;
	public MenuScreen dialogBox;
	private int bossTimer;
	GameStats dialogBox2;

	private void updateMovers() {
		if (null != this.movers) {

			// The count is copied before the loop because removals decrement the field during it,
			// and every original slot must still be visited.
			int bossPhase = this.bossPhase;
			for (int i = 0; i < bossPhase; ++i) {
				if (this.movers[i][4] < 5) {
					// Kinds below 5 stop, entering state 100, when their strip meets the walk
					// zone. The strip is x+3..x+33 by y+1..y+6 for horizontal movers and the same
					// shape turned for vertical ones.
					if (this.movers[i][3] < 100 && ((this.movers[i][2] == 0 || this.movers[i][2] == 1)
							&& this.inWalkZone(this.movers[i][0] + 3, this.movers[i][0] + 33,
									this.movers[i][1] + 1, this.movers[i][1] + 6)
							|| (this.movers[i][2] == 2 || this.movers[i][2] == 3) && this.inWalkZone(
									this.movers[i][0] + 1, this.movers[i][0] + 6, this.movers[i][1] + 3,
									this.movers[i][1] + 33))) {
						this.movers[i][3] = 100;
					}
					// Contact damage applies only while the mover is still active and the player
					// is not in a cutscene, crouching or paused2; with level2 = 1 it deals 16.
					if (!this.cutscene && !this.crouching && !this.paused2 && this.movers[i][3] < 100
							&& ((this.movers[i][2] == 0 || this.movers[i][2] == 1)
									&& this.overlapsAttackZone(this.movers[i][0] + 3, this.movers[i][0] + 33,
											this.movers[i][1] + 1, this.movers[i][1] + 6)
									|| (this.movers[i][2] == 2 || this.movers[i][2] == 3) && this
											.overlapsAttackZone(this.movers[i][0] + 1, this.movers[i][0] + 6,
													this.movers[i][1] + 3, this.movers[i][1] + 33))) {
						this.damagePlayer(15 + this.level2);
					}
					// Horizontal movers must stay within the 240-wide camera window and vertical
					// ones within the 320-high window, each with a 40-pixel margin, or they are
					// removed.
					if ((this.movers[i][2] != 0 && this.movers[i][2] != 1
							|| this.movers[i][0] <= this.cameraX + 240 && this.movers[i][0] + 40 >= this.cameraX)
							&& (this.movers[i][2] != 2 && this.movers[i][2] != 3
									|| this.movers[i][1] <= this.cameraY + 320
											&& this.movers[i][1] + 40 >= this.cameraY)) {
						// The mover stops when the cell at its leading edge holds a tile of 0 or
						// more that lies outside solidTileMin..solidTileMax. A value of -1 counts
						// as empty. The bounds checks keep the tileMap index inside the map.
						if (this.movers[i][0] / this.tileSize >= 0
								&& (this.movers[i][0] + 36) / this.tileSize < this.mapCols
								&& this.movers[i][1] / this.tileSize >= 0
								&& (this.movers[i][1] + 36) / this.tileSize < this.mapRows
								&& (this.movers[i][2] == 0
										&& this.tileMap[this.movers[i][0] / this.tileSize][this.movers[i][1]
												/ this.tileSize][0] >= 0
										&& (this.tileMap[this.movers[i][0]
												/ this.tileSize][this.movers[i][1] / this.tileSize][0] < this.solidTileMin
												|| this.tileMap[this.movers[i][0]
														/ this.tileSize][this.movers[i][1]
																/ this.tileSize][0] > this.solidTileMax)
										|| this.movers[i][2] == 1
												&& this.tileMap[(this.movers[i][0] + 36)
														/ this.tileSize][this.movers[i][1]
																/ this.tileSize][0] >= 0
												&& (this.tileMap[(this.movers[i][0] + 36)
														/ this.tileSize][this.movers[i][1]
																/ this.tileSize][0] < this.solidTileMin
														|| this.tileMap[(this.movers[i][0] + 36)
																/ this.tileSize][this.movers[i][1]
																		/ this.tileSize][0] > this.solidTileMax)
										|| this.movers[i][2] == 3
												&& this.tileMap[this.movers[i][0]
														/ this.tileSize][(this.movers[i][1] + 36)
																/ this.tileSize][0] >= 0
												&& (this.tileMap[this.movers[i][0]
														/ this.tileSize][(this.movers[i][1] + 36)
																/ this.tileSize][0] < this.solidTileMin
														|| this.tileMap[this.movers[i][0]
																/ this.tileSize][(this.movers[i][1] + 36)
																		/ this.tileSize][0] > this.solidTileMax)
										|| this.movers[i][2] == 2 && this.tileMap[this.movers[i][0]
												/ this.tileSize][this.movers[i][1] / this.tileSize][0] >= 0
												&& (this.tileMap[this.movers[i][0]
														/ this.tileSize][this.movers[i][1]
																/ this.tileSize][0] < this.solidTileMin
														|| this.tileMap[this.movers[i][0]
																/ this.tileSize][this.movers[i][1]
																		/ this.tileSize][0] > this.solidTileMax))) {
							if (this.movers[i][3] < 100) {
								this.movers[i][3] = 100;
							}
							// The mover snaps flush to the cell edge. With tileSize 16 and x =
							// 100: for direction 1, 136 / 16 = 8, then 128 - 18 + 3 = 113; for
							// direction 0, 96 + 16 - 3 = 109.
							if (this.movers[i][2] == 1) {
								this.movers[i][0] = (this.movers[i][0] + 36) / this.tileSize * this.tileSize
										- 18 + 3;
							} else if (this.movers[i][2] == 0) {
								this.movers[i][0] = this.movers[i][0] / this.tileSize * this.tileSize
										+ this.tileSize - 3;
							} else if (this.movers[i][2] == 3) {
								this.movers[i][1] = (this.movers[i][1] + 36) / this.tileSize * this.tileSize
										- 18 + 3;
							} else if (this.movers[i][2] == 2) {
								this.movers[i][1] = this.movers[i][1] / this.tileSize * this.tileSize
										+ this.tileSize - 3;
							}
						}
					} else { // mover has left the visible area
						this.movers[i][1] = 10000;
						this.bossPhase -= 1;
					}
					if (this.movers[i][3] < 100 && null != this.sprites2) { // stop at blocking objects
						// Each of the first blockCount sprites2 entries is a 32-pixel square at
						// ([1], [2]). Overlap stops the mover and snaps it against the block's
						// side.
						for (int j = 0; j < this.blockCount; ++j) {
							if ((this.movers[i][2] == 0 || this.movers[i][2] == 1)
									&& (this.movers[i][0] <= this.sprites2[j][1] + 32
											&& this.movers[i][0] + 36 >= this.sprites2[j][1]
											&& this.movers[i][1] + 2 < this.sprites2[j][2] + 32
											&& this.movers[i][1] + 5 > this.sprites2[j][2])
									|| this.movers[i][2] == 3
											&& (this.movers[i][0] + 2 < this.sprites2[j][1] + 32
													&& this.movers[i][0] + 5 > this.sprites2[j][1]
													&& this.movers[i][1] < this.sprites2[j][2] + 32
													&& this.movers[i][1] + 36 > this.sprites2[j][2])) {
								this.movers[i][3] = 100;
								if (this.movers[i][2] == 1) {
									this.movers[i][0] = this.sprites2[j][1] - 18 + 3;
								} else if (this.movers[i][2] == 0) {
									this.movers[i][0] = this.sprites2[j][1] + 32 - 3;
								} else if (this.movers[i][2] == 3) {
									this.movers[i][1] = this.sprites2[j][2] - 18 + 3;
								}
							}
						}
					}
					// Once stopped, the counter runs 101, 102, 103 and 104; at 104 the mover is
					// reset and removed, four frames after stopping.
					if (this.movers[i][3] >= 100) {
						++this.movers[i][3];
						if (this.movers[i][3] > 103 && this.movers[i][1] != 10000) {
							this.movers[i][3] = 0;
							this.movers[i][1] = 10000;
							this.bossPhase -= 1;
						}
					}
				} else if (this.movers[i][4] != 9 && this.movers[i][4] != 10) {
					// Kinds 5, 6 and 7 do nothing in this branch; they are handled by the checks
					// further down.
					if (this.movers[i][4] == 8) {
						if (!this.cutscene && !this.crouching && !this.paused2 && this.movers[i][3] < 100
								&& this.overlapsAttackZone(this.movers[i][0] + 1, this.movers[i][0] + 25,
										this.movers[i][1], this.movers[i][1] + 4)) {
							this.damagePlayer(this.damageTable[11]);
						}
						// Direction 0 is removed once its right edge (x + 26) is left of the
						// camera; any other direction is removed once it passes cameraX + 240.
						if (this.movers[i][2] == 0) {
							if (this.movers[i][0] + 26 < this.cameraX) {
								this.movers[i][1] = 10000;
								this.bossPhase -= 1;
							}
						} else if (this.movers[i][0] > this.cameraX + 240) {
							this.movers[i][1] = 10000;
							this.bossPhase -= 1;
						}
					}
				} else {
					// Kinds 9 and 10 use an 18 by 20 hit box and damageTable[16].
					if (!this.cutscene && !this.crouching && !this.paused2 && this.movers[i][3] < 100
							&& this.overlapsAttackZone(this.movers[i][0] + 2, this.movers[i][0] + 20,
									this.movers[i][1], this.movers[i][1] + 20)) {
						this.damagePlayer(this.damageTable[16]);
					}
					if (this.movers[i][4] == 9) {
						// Kind 9 is removed below y 380. Kind 10 is removed past fixed bounds of
						// 240 and -48 that do not depend on cameraX.
						if (this.movers[i][1] > 380) {
							this.movers[i][1] = 10000;
							this.bossPhase -= 1;
						}
					} else if (this.movers[i][2] == 1 && this.movers[i][0] > 240
							|| this.movers[i][2] == 0 && this.movers[i][0] < -48) {
						this.movers[i][1] = 10000;
						this.bossPhase -= 1;
					}
				}
				if (this.movers[i][4] == 6 || this.movers[i][4] == 7) {
					if (!this.cutscene && !this.crouching && !this.paused2 && this.movers[i][3] < 100
							&& this.overlapsAttackZone(this.movers[i][0] + 1, this.movers[i][0] + 40,
									this.movers[i][1] + 1, this.movers[i][1] + 40)) {
						this.damagePlayer(this.damageTable[17]);
					}
					// Kind 7 hitting a tile on its leading side becomes the sprites2 slot four
					// from the end. That slot gets frame 0, the facing opposite to the mover's, a
					// snapped x, and y + 12 (y + 16 for direction 0).
					if (this.movers[i][4] == 7 && this.movers[i][0] / this.tileSize >= 0
							&& (this.movers[i][0] + 40) / this.tileSize < this.mapCols
							&& this.movers[i][1] / this.tileSize >= 0
							&& this.movers[i][1] / this.tileSize < this.mapRows
							&& (this.movers[i][2] == 0
									&& this.tileMap[this.movers[i][0]
											/ this.tileSize][this.movers[i][1] / this.tileSize][0] >= 0
									&& (this.tileMap[this.movers[i][0]
											/ this.tileSize][this.movers[i][1] / this.tileSize][0] < this.solidTileMin
											|| this.tileMap[this.movers[i][0]
													/ this.tileSize][this.movers[i][1]
															/ this.tileSize][0] > this.solidTileMax)
									|| this.movers[i][2] == 1
											&& this.tileMap[(this.movers[i][0] + 40)
													/ this.tileSize][this.movers[i][1]
															/ this.tileSize][0] >= 0
											&& (this.tileMap[(this.movers[i][0] + 40)
													/ this.tileSize][this.movers[i][1]
															/ this.tileSize][0] < this.solidTileMin
													|| this.tileMap[(this.movers[i][0] + 40)
															/ this.tileSize][this.movers[i][1]
																	/ this.tileSize][0] > this.solidTileMax))) {

						this.sprites2[this.sprites2.length - 4][6] = 0;
						if (this.movers[i][2] == 1) {
							this.sprites2[this.sprites2.length - 4][4] = 0;
						} else {
							this.sprites2[this.sprites2.length - 4][4] = 1;
						}
						if (this.movers[i][2] == 1) {
							// With tileSize 16 and x = 100, direction 1 gives 140 / 16 * 16 - 40 =
							// 88; otherwise 96 + 16 - 17 = 95.
							this.sprites2[this.sprites2.length - 4][1] = (short) ((this.movers[i][0] + 40)
									/ this.tileSize * this.tileSize - 40);
						} else {
							this.sprites2[this.sprites2.length - 4][1] = (short) (this.movers[i][0]
									/ this.tileSize * this.tileSize + 16 - 17);
						}
						this.sprites2[this.sprites2.length - 4][2] = (short) (this.movers[i][1] + 12);
						if (this.movers[i][2] == 0) {
							this.sprites2[this.sprites2.length - 4][2] = (short) (this.movers[i][1] + 16);
						}
						this.movers[i][1] = 10000;
					}
					// A kind 7 mover that has just converted has y = 10000, so this check also
					// decrements the count whenever 10000 is beyond cameraY + 320.
					if (this.movers[i][1] > this.cameraY + 320) {
						this.movers[i][1] = 10000;
						this.bossPhase -= 1;
					}
				}
				// Kind 5 animation, with n = counter - 100: n 1..4 alternate rows 0, n 5..8 row 1
				// and n 9..12 row 2, all chosen by parity. From 13 on it steps through row 3, so
				// counter 113 shows index 0. After the last frame the mover is removed.
				if (this.movers[i][4] == 5 && this.movers[i][3] >= 100) {
					++this.movers[i][3];
					if (this.movers[i][3] - 100 <= 4) {
						this.movers[i][6] = this.animFrames3[0][(this.movers[i][3] - 100) % 2];
					} else if (this.movers[i][3] - 100 <= 8) {
						this.movers[i][6] = this.animFrames3[1][(this.movers[i][3] - 100) % 2];
					} else if (this.movers[i][3] - 100 <= 12) {
						this.movers[i][6] = this.animFrames3[2][(this.movers[i][3] - 100) % 2];
					} else {
						if (this.movers[i][3] - 113 < this.animFrames3[3].length) {
							this.movers[i][6] = this.animFrames3[3][this.movers[i][3] - 113];
						} else {
							this.movers[i][3] = 0;
							this.movers[i][1] = 10000;
							this.bossPhase -= 1;
						}
						// During row 3, the frame's attackClickData box ([0], [2] on x and [1],
						// [3] on y, relative to the mover) is tested against the attack rectangle.
						// The test also needs a box of more than one value and a current
						// actionTable entry whose length is not 1.
						if (this.movers[i][1] != 10000 && !this.cutscene
								&& this.attackClickData[this.movers[i][6]].length > 1
								&& this.actionTable[this.playerState[0]][this.playerState[5]].length != 1
								&& this.attackLeft <= this.movers[i][0] + this.attackClickData[this.movers[i][6]][2]
								&& this.attackMaxX >= this.movers[i][0] + this.attackClickData[this.movers[i][6]][0]
								&& this.attackMaxY >= this.movers[i][1]
										+ this.attackClickData[this.movers[i][6]][1]
								&& this.attackBottom <= this.movers[i][1]
										+ this.attackClickData[this.movers[i][6]][3]) {
							this.damagePlayer(62);
						}
					}
				}
			}
			int j;
			int i;
			// move removed movers behind the remaining ones, then drop them
			for (i = 0; i < bossPhase; ++i) {
				if (null != this.movers[i] && this.movers[i][1] == 10000) {
					for (j = i + 1; j < bossPhase; ++j) {
						if (this.movers[j][1] != 10000) {
							int[] swap = this.movers[i];
							this.movers[i] = this.movers[j];
							this.movers[j] = swap;
						}
					}
				}
			}
			// The whole array is scanned, not just the counted part, so every sentinel slot is
			// nulled.
			for (i = 0; i < this.movers.length; ++i) {
				if (null != this.movers[i] && this.movers[i][1] == 10000) {
					this.movers[i] = null;
				}
			}
			// Dropping the array makes later calls return at once until new movers are assigned.
			if (this.bossPhase <= 0) {
				if (null != this.movers) {
					this.movers = null;
				}
			}
		}
	}

	private void updateItems() {
		if (null != this.items) {
			for (int index = 0; index < this.items.length; ++index) {
				if (null != this.items[index]) {
					// Types 2..21 fall while the cell under the item's centre (x + 9) is -1. Row 0
					// is excluded because the row test is strictly greater than zero.
					if (this.items[index][0] > 1 && this.items[index][0] < 22
							&& (this.items[index][1] + 9 > 0 && (this.items[index][1] + 9) / this.tileSize < mapCols
									&& this.items[index][2] / this.tileSize > 0
									&& this.items[index][2] / this.tileSize < mapRows
									&& this.tileMap[(this.items[index][1] + 9)
											/ this.tileSize][this.items[index][2] / this.tileSize][0] == -1)) {
						// Fall speed is capped at 5, so an item moves at most 25 pixels per frame.
						if (this.items[index][6] < 5) {
							++this.items[index][6];
						}
						this.items[index][2] += this.items[index][6] * 5;
						int centerX = this.items[index][1] + 9;
						if (centerX > 0 && centerX / this.tileSize < this.mapCols) {
							// land on the first solid tile passed while falling
							int row = (this.items[index][2] - this.items[index][6] * 5) / this.tileSize;
							while (row <= this.items[index][2] / this.tileSize) {
								if (row >= 0 && row < this.mapRows
										&& this.tileMap[centerX / this.tileSize][row][0] >= 0) {
									this.items[index][2] = row * this.tileSize;
									row = this.items[index][2] / this.tileSize + 1;
								} else {
									++row;
								}
							}
						}
					}
					// The pickup test needs the item's 19-wide span to overlap viewLeft..viewRight
					// and its y to lie above cellY and within 18 pixels above the player's y.
					if (!this.paused && this.viewLeft < this.items[index][1] + 19
							&& this.viewRight > this.items[index][1] && this.cellY < this.items[index][2]
							&& this.playerState[2] > this.items[index][2] - 18) {
						if (this.items[index][0] > 1 && this.items[index][0] < 22) {
							// Held counts are capped at 99, and the new count is passed to
							// dialogBox2.
							++this.itemCounts[this.items[index][0]][1];
							if (this.itemCounts[this.items[index][0]][1] > 99) {
								this.itemCounts[this.items[index][0]][1] = 99;
							}
							this.dialogBox2.updateItem(this.items[index][0], this.itemCounts[this.items[index][0]][1], 0);
							// In chapter 13 a message built from attributeNames goes into one of
							// three floatingTexts slots, used in rotation.
							if (this.chapter == 13) {
								this.floatingTexts[this.coinCount] = "获得"
										+ this.attributeNames[this.items[index][0]];
								++this.coinCount;
								if (this.coinCount >= 3) {
									this.coinCount = 0;
								}
							}
							this.items[index] = null;
						} else if ((this.items[index][0] <= 30 || this.items[index][0] >= 46) && this.flags[13] == 0
								&& !this.onGround) {
							this.flagJ = true;
							this.selectedEntity = index;
						}
					} else if (this.flagJ && this.selectedEntity == index && this.flags[13] == 0) {
						this.flagJ = false;
					}
					if (null != this.items[index] && !this.paused) {
						// Counting from zero, [3] starts rising after frame 60 and reaches 8 at
						// frame 68, when the item disappears.
						if (this.items[index][0] > 1 && this.items[index][0] < 22) {
							++this.items[index][4];
							if (this.items[index][4] > 60) {
								++this.items[index][3];
							}
							if (this.items[index][3] >= 8) {
								this.items[index] = null;
							}
						}
					}
				}
			}
			// Each floating text lasts 12 unpaused frames in its slot.
			for (int index = 0; index < 3; ++index) {
				if (null != this.floatingTexts[index] && !this.paused) {
					++this.popupTimers[index];
					if (this.popupTimers[index] >= 12) {
						this.popupTimers[index] = 0;
						this.floatingTexts[index] = null;
					}
				}
			}
		}
	}

	private void updateStageExit() {
		if (!this.bossKilled && !this.onGround && null != this.items) {
			for (int index = 0; index < this.items.length; ++index) {
				// A type 31 item triggers the exit when its [5] is the opposite of the player's
				// facing, the player's x + spriteWidths[0] lies within the item's 48-pixel width,
				// and the player's y is at most 16 above the item's y.
				if (null != this.items[index] && this.items[index][0] == 31
						&& (this.items[index][5] == 0 && this.playerState[4] == 1
								|| this.items[index][5] == 1 && this.playerState[4] == 0)
						&& this.playerState[1] + this.spriteWidths[0] >= this.items[index][1]
						&& this.playerState[1] + this.spriteWidths[0] <= this.items[index][1] + 48
						&& this.playerState[2] <= this.items[index][2] && this.playerState[2] >= this.items[index][2] - 16) {
					this.bossKilled = true;
					this.attacking2 = true;
				}
			}

		}
		// The player walks out until off screen: past tick when facing 1, or past 0 when facing 0.
		// With paused3 or abortRequested set, it instead waits 20 or 40 frames in flags[33]. Level
		// 18 and an abort finish at once.
		if (this.bossKilled && !this.paused && !this.noSpawn) {
			if (!this.paused3 && !this.abortRequested) {
				this.flags[51] = 1;
				this.walk(4);
				if (this.playerState[4] == 1 && this.playerState[1] > this.tick
						|| this.playerState[4] == 0 && this.playerState[1] + this.spriteWidths[0] < 0) {
					this.completeStage();
				}
			} else {
				++this.flags[33];
				if (this.flags[33] >= 20 && !this.paused3 || this.flags[33] >= 40 && this.paused3 || this.level + 1 == 18
						|| this.abortRequested) {
					this.completeStage();
				}
			}
		}
	}

	private void completeStage() {
		this.flags[50] = 1;
		++this.flags[25];
		// completeStage runs every frame of the exit, so it finishes only on its 20th call, when
		// flags[25] << 1 reaches 40.
		if (this.flags[25] << 1 >= 40) {
			this.flags[50] = 0;
			this.flags[25] = 0;
			this.flags[51] = 0;
			this.flags[22] = 0;
			this.flags[0] = 0;
			// Cleared levels add to clearStats by group: level + 1 in 1..4 counts in index 0,
			// 7..10 in 1, 13..16 in 2, 19..22 in 3 and 25..28 in 4.
			if (this.level + 1 >= 1 && this.level + 1 < 5) {
				if (this.bitBuffer[this.level + 1] == 0) {
					++this.clearStats[0];
					this.bitBuffer[this.level + 1] = 1;
				}
			} else if (this.level + 1 >= 7 && this.level + 1 < 11) {
				if (this.bitBuffer[this.level + 1] == 0) {
					++this.clearStats[1];
					this.bitBuffer[this.level + 1] = 1;
				}
			} else if (this.level + 1 >= 13 && this.level + 1 < 17) {
				if (this.bitBuffer[this.level + 1] == 0) {
					++this.clearStats[2];
					this.bitBuffer[this.level + 1] = 1;
				}
			} else if (this.level + 1 >= 19 && this.level + 1 < 23) {
				if (this.bitBuffer[this.level + 1] == 0) {
					++this.clearStats[3];
					this.bitBuffer[this.level + 1] = 1;
				}
			} else if (this.level + 1 >= 25 && this.level + 1 < 29) {
				if (this.bitBuffer[this.level + 1] == 0) {
					++this.clearStats[4];
					this.bitBuffer[this.level + 1] = 1;
				}
			}
			// Fixed routes send level 18 to 32, level 30 (with bossFlag 1) to 31, and level 38 to
			// 30, each in chapter 2. An aborted level 31 saves and goes to chapter 16. Anything
			// else releases assets and goes to chapter 17.
			if (this.level + 1 == 18) {
				this.level = 32;
				this.chapter = 2;
			} else if (this.level + 1 == 30 && this.bossFlag == 1) {
				this.level = 31;
				this.chapter = 2;
				this.flags[0] = 0;
				this.archiveSaved = 1;
			} else if (this.level == 31 && this.abortRequested) {
				this.saveGame(1);
				this.chapter = 16;
				this.abortRequested = false;
				this.releaseAssets();
			} else if (this.level + 1 == 38) {
				this.level = 30;
				this.chapter = 2;
				this.bossTimer = 1;
			} else {
				this.releaseAssets();
				this.chapter = 17;
				this.archiveSaved = 1;
				this.flags[0] = 0;
			}
		}
	}

	private void enterStoreScreen() {
		this.chapter = 28;
		// The cast requires the active form to be a FormHolder; slot 0 is reset to its first entry
		// before the list is filled.
		this.dialogBox.activeForm.cursorIndex = 0;
		((FormHolder) this.dialogBox.activeForm).slot(0).select(2);
		((FormHolder) this.dialogBox.activeForm).slot(0).cursorIndex = 0;
		this.dialogBox.fillList(1);
	}

	private void updateTransition() {
		if (this.paused) {
			// While paused, the fade level rises to 6 until flags[44] is set, then falls. At 0 the
			// pause ends and the pending choice is carried out.
			if (this.flags[44] == 0) {
				++this.flags[41];
				if (this.flags[41] > 6) {
					this.flags[41] = 6;
				}
			}
			if (this.flags[44] > 0) {
				--this.flags[41];
				if (this.flags[41] <= 0) {
					this.flags[41] = 0;
					this.flags[43] = 0;
					this.flags[44] = 0;
					this.paused = false;
					// Option 3 opens the upgrade layout and option 1 the store. Option 5 shows a
					// prompt only if item 29 or any of items 31..34 is held. With pendingAction 2,
					// openScene(3) runs instead.
					if (this.pendingAction == 0 && (this.selectedOption == 3 || this.selectedOption == 1
							|| this.selectedOption == 5 && (this.itemCounts[29][1] > 0 || this.itemCounts[31][1] > 0
									|| this.itemCounts[32][1] > 0 || this.itemCounts[33][1] > 0
									|| this.itemCounts[34][1] > 0))) {
						if (this.selectedOption == 3) {
							this.chapter = 27;
							this.dialogBox.loadLayout("weaponlvup.uid");
						} else if (this.selectedOption == 1) {
							this.enterStoreScreen();
						} else {
							this.setScene("交换五彩石？", 0, 0);
							this.actionTimer = 0;
							this.attacking = false;
						}
						this.attacking = false;
					} else if (this.pendingAction == 2) {
						this.dialogBox.openScene(3);
					}
					if (this.chapter == 16) {
						this.painter.setScrollY(0);
					}
				}
			}
		}
	}

	/**
	 * Increments values[index] and wraps it to 0 at limit, so a limit of 3 gives 0, 1, 2, 0; a
	 * limit of 1 or less always leaves 0.
	 */
	public static void cycleIndex(int[] values, int index, int limit) {
		values[index]++;
		if (values[index] >= limit) {
			values[index] = 0;
		}
	}
}
