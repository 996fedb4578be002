/*
 * Holds the live state of a tile-based level: loaded images, map and tile tables, int arrays for
 * the player and other actors, key input and many boolean flags. advanceFrame steps an actor's
 * animation through actionFrames and, when an action's frames run out, holds, loops or replaces
 * the action. updatePlayerBox and updateEntityBox turn the actor's position and current frame
 * image (slot 5) into box edges kept in shared fields, which overlapsEnemy and the floor searches
 * then read, so the box must be rebuilt before those checks. moveToLeftFloor and moveToRightFloor
 * scan tileFlags for a free spot and then call resetMovement. releaseResources drops level data
 * between levels.
 */
import javax.microedition.lcdui.Image;

public final class GameState {
	int tileSize = 12;
	Image[] spriteImages;
	/**
	 * Three slots, but releaseResources clears only the first two, so the third survives a level
	 * change.
	 */
	private Image[][] imageSets = new Image[3][];
	public Image[] iconImages;
	public Image[] tileImages;
	private Image mapBackgroundImage;
	private Image tileImage;
	private Image effectImage;
	public Image[] lifeImages;
	public Image[] bootImages;
	private Image[] cachedImages = new Image[25];
	public Image titleImage;
	public int[] flags;
	/**
	 * Indexed like mapLayers; releaseResources clears only the entries from index 2 up, so it must
	 * be at least as long as mapLayers.
	 */
	private short[][][] layerFrames;
	public int actionKeyCode;
	public int keyCode;
	private int releasedKeyCode;
	public boolean actionPending;
	public boolean useColor23;
	int combatMode;
	public int[] playerState;
	public int stage;
	int scrollX;
	int scrollY;
	private int boxLeft;
	private int boxRight;
	private int altLeft;
	private int altTop;
	private int attackTop;
	private int attackBottom;
	private short[] characterWidths;
	/**
	 * Indexed by actor type (entity type plus 2) and frame image; each row holds four offsets,
	 * where values 0 and 2 are horizontal and 1 and 3 are vertical. A row with fewer than four
	 * values leaves the previous box fields unchanged.
	 */
	private short[][][] attackData;
	private short[][][] attackFrames;
	private int effectLeft;
	private int effectTop;
	private int effectRight;
	private int effectBottom;
	private int goalLeft;
	private int goalRight;
	private int goalBottom;
	private int goalTop;
	private int zoneTop;
	private int zoneBottom;
	private int zoneLeft;
	private int zoneRight;
	private int viewTop;
	private int viewBottom;
	private int viewRight;
	private int viewLeft;
	private int playerWidth;
	private int bottomPadding;
	private int hitboxRight;
	private int hitboxLeft;
	private int altLeftOffset;
	private int altRightOffset;
	private short[][] blockMap;
	int[][] entities;
	private int enemyWidth;
	public int[][] objects;
	public int cameraX;
	private int mapHeight;
	private int mapWidth;
	public int[][] reachable;
	private int inset;
	private int frameHeight;
	private int[] enemyTopOffsets;
	short[][] enemies;
	private int[] enemyWidths;
	private int[] enemyHeights;
	private short[][][] tileFlags;
	private short[][][] mapInfo;
	private int blockTileMin;
	private int blockTileMax;
	private int[][] weightedTable;
	int[][] projectiles;
	private int[][] coins;
	public boolean paused;
	public boolean killed;
	public boolean cutscene;
	public boolean hasDisposable;
	public boolean hasCamera;
	public boolean trigger;
	private boolean moveLeft;
	private boolean hit;
	private boolean requeue;
	private boolean notifyRefresh;
	private boolean hasShield;
	public boolean closeRequested;
	private boolean running;
	private boolean gameActive;
	private boolean moveRight;
	private boolean primaryColor;
	public boolean pendingState;
	public boolean hit2;
	public boolean layerOrder;
	private boolean jumpHolding;
	private boolean falling;
	private boolean bonusActive;
	private boolean effectActive;
	public boolean hintShown;
	public boolean menuShown;
	public boolean soundPending;
	private boolean exitPending;
	private int weaponIndex;
	private short[][][][] mapLayers;
	/**
	 * Indexed by actor type plus a set offset, then by action; each list gives the frame image
	 * shown at each step of that action.
	 */
	private short[][][] actionFrames;
	/**
	 * Indexed by actor type minus 13, so only types 13 to 15 read it; each value is the number of
	 * steps a frame is held.
	 */
	private byte[][][] frameTimes;

	// Drops level data and images and resets the state flags.
	private void releaseResources() {
		if (this.imageSets != null) {
			this.imageSets[0] = null;
			this.imageSets[1] = null;
		}

		this.spriteImages = null;
		this.tileImages = null;
		this.blockMap = null;
		this.playerState = null;
		this.entities = null;
		this.objects = null;
		this.projectiles = null;
		this.reachable = null;
		this.tileFlags = null;
		this.weightedTable = null;
		this.coins = null;

		// mapInfo must already be allocated with at least three entries; unlike mapLayers, it is
		// not null-checked here.
		for(int i = 0; i < 3; ++i) {
			this.mapInfo[i] = null;
		}

		if (null != this.mapLayers) {
			// Starting at 2 keeps layers 0 and 1 loaded across levels; attackData may be shorter
			// than mapLayers, hence the length guard.
			for(int i = 2; i < this.mapLayers.length; ++i) {
				this.mapLayers[i] = null;
				this.layerFrames[i] = null;
				if (i < this.attackData.length) {
					this.attackData[i] = null;
					this.attackFrames[i] = null;
				}
			}
		}

		for(int i = 0; i < this.cachedImages.length; ++i) {
			this.cachedImages[i] = null;
		}

		this.mapBackgroundImage = null;
		this.tileImage = null;
		this.lifeImages = null;
		this.bootImages = null;
		this.iconImages = null;
		this.effectImage = null;
		this.enemies = null;
		this.paused = false;
		this.killed = false;
		this.cutscene = false;
		this.hasDisposable = false;
		this.hasCamera = false;
		this.trigger = false;
		this.moveLeft = false;
		this.hit = false;
		this.requeue = false;
		this.notifyRefresh = false;
		this.hasShield = false;
		this.closeRequested = false;
		// moveRight is the only flag reset to true.
		this.moveRight = true;
		this.running = false;
		this.gameActive = false;
		this.primaryColor = false;
		this.pendingState = false;
		this.hit2 = false;
		this.layerOrder = false;
		this.jumpHolding = false;
		this.falling = false;
		this.bonusActive = false;
		this.effectActive = false;
		this.hintShown = false;
		this.soundPending = false;
		this.menuShown = false;
		this.exitPending = false;
		System.gc();
	}

	// Steps the animation of an actor (player or entity) and picks its next action when the current one ends.
	private void advanceFrame(int[] actor, int setOffset) {
		// Drops the player from action 1 to action 0 when no action is pending and either
		// useColor23 is off or the held key is none of the four listed codes; the same test
		// follows for action 10. Both are skipped during a cutscene.
		if (actor == this.playerState && actor[3] == 1 && (!this.actionPending && !this.useColor23 || !this.actionPending && this.keyCode != 52 && this.keyCode != 54 && this.keyCode != -3 && this.keyCode != -4) && !this.cutscene) {
			actor[3] = 0;
		}

		if (actor == this.playerState && actor[3] == 10 && (!this.actionPending && !this.useColor23 || !this.actionPending && this.keyCode != 52 && this.keyCode != 54 && this.keyCode != -3 && this.keyCode != -4) && !this.cutscene) {
			actor[3] = 0;
		}

		// Action 9 becomes action 6 from its first frame once nothing is pending; setting slot 6
		// here matters because the reset below skips a change that comes from 9.
		if (actor == this.playerState && actor[3] == 9 && !this.actionPending && !this.useColor23 && !this.cutscene) {
			actor[3] = 6;
			actor[6] = 0;
		}

		// A changed action restarts the frame counter (slot 6) and slot 9, except for a change
		// from action 9 or into action 6, which keeps the counter unless the type is 13. Types 13
		// to 15 also clear their tick counter in slot 28.
		if (actor[8] != actor[3] && (actor[8] != 9 && actor[3] != 6 || actor[0] == 13)) {
			actor[6] = 0;
			actor[9] = 0;
			if (actor[0] >= 13 && actor[0] <= 15) {
				actor[28] = 0;
			}
		}

		// The counter has run past the action's frame list. Actions 2, 3, 5 and 11 hold their last
		// frame, and so does action 6 for types below 11. Types 13 to 15 loop, except actions 7,
		// 8, 10 and 21 up, which hold. Type 16 holds action 13, and type 12 restarts action 14 at
		// frame 4. Everything else loops to frame 0.
		if (actor[6] >= this.actionFrames[actor[0] + setOffset][actor[3]].length) {
			if (actor[3] != 2 && actor[3] != 11 && actor[3] != 3 && actor[3] != 5 && (actor[3] != 6 || actor[0] >= 13 && actor[0] <= 15 || actor[0] >= 11 && actor[3] == 6)) {
				if (actor[0] >= 13 && actor[0] <= 15) {
					if (actor[3] != 7 && actor[3] != 8 && actor[3] != 10 && actor[3] < 21) {
						actor[6] = 0;
					} else {
						actor[6] = this.actionFrames[actor[0] + setOffset][actor[3]].length - 1;
					}
				} else if (actor[0] == 16 && actor[3] == 13) {
					actor[6] = this.actionFrames[actor[0] + setOffset][actor[3]].length - 1;
				} else if (actor[0] == 12 && actor[3] == 14) {
					actor[6] = 4;
				} else {
					actor[6] = 0;
				}
			} else {
				actor[6] = this.actionFrames[actor[0] + setOffset][actor[3]].length - 1;
			}

			// A non-player actor of type below 13, other than type 4, with slot 13 above zero that
			// finishes action 13 (or 14, except types 11 and 12) gets a follow-up code in slot 12.
			// Type 11 maps 2 to 22 and leaves 17 as it is; type 8 finishing action 14 ends with
			// 13.
			if (actor != this.playerState && (actor[3] == 13 || actor[0] != 11 && actor[0] != 12 && actor[3] == 14) && actor[0] != 4 && actor[0] < 13 && actor[13] > 0) {
				if (actor[0] == 11 && actor[12] == 2) {
					actor[12] = 22;
				} else if (actor[0] != 11 || actor[12] != 17) {
					actor[12] = 12;
					actor[14] = 0;
				}

				if (actor[0] == 8 && actor[3] == 14) {
					actor[12] = 13;
				}
			}

			// Types 13 to 15 record in slot 15 a value chosen by the finished action; action 24
			// writes 0 or 15 depending on whether slot 16 is zero.
			if (actor[0] >= 13 && actor[0] <= 15) {
				if (actor[3] == 16) {
					actor[15] = 2;
				} else if (actor[3] == 20) {
					actor[15] = 4;
				} else if (actor[3] == 14) {
					actor[15] = 7;
				} else if (actor[3] == 18) {
					actor[15] = 9;
				} else if (actor[3] == 22) {
					actor[15] = 12;
				} else if (actor[3] == 21) {
					actor[15] = 13;
				} else if (actor[3] == 24) {
					if (actor[16] == 0) {
						actor[15] = 0;
					} else {
						actor[15] = 15;
					}
				}
			}

			// Type 11 finishing action 15 sets slot 12 to 10000 if it held 77, otherwise to 9999.
			if (actor[0] == 11 && actor[3] == 15) {
				if (actor[12] == 77) {
					actor[12] = 10000;
				} else {
					actor[12] = 9999;
				}
			}

			if (actor != this.playerState && actor[3] == 9) {
				actor[12] = 1;
			}

			// Picks the next action. For the player this happens only when nothing is pending (or
			// the action is 4 or 13 to 23) and the action is not 2; for other actors it happens
			// for any action but 1. Actions 1, 2, 3, 5, 6, 11 and 25, the player's action 9 and
			// types 13 to 15 keep their action. Type 16 only turns action 14 into 1. Type 12 keeps
			// actions 14 and 15. Otherwise the player goes from 10 to 1, or to 3 from 13 to 23
			// while paused, and all others go to 0.
			if ((!this.actionPending || actor[3] == 4 || actor[3] >= 13 && actor[3] <= 23) && actor == this.playerState && actor[3] != 2 || actor != this.playerState && actor[3] != 1) {
				if (actor != this.playerState && actor[3] == 5) {
					actor[12] = 11;
				} else if ((actor == this.playerState || actor != this.playerState) && actor[3] != 2 && actor[3] != 3 && actor[3] != 11 && actor[3] != 5
						&& actor[3] != 25 && actor[3] != 1 && actor[3] != 6 && (actor[3] != 9 || actor != this.playerState && actor[3] != 6)
						&& actor[3] != 5 && (actor[0] < 13 || actor[0] > 15)) {
					if (actor[0] == 16 && (actor[0] != 16 || actor[3] >= 13)) {
						if (actor[0] == 16 && actor[3] == 14) {
							actor[3] = 1;
						}
					} else if (actor[0] != 12 || actor[3] != 14 && actor[3] != 15) {
						if (actor == this.playerState && actor[3] == 10) {
							actor[3] = 1;
						} else if (actor == this.playerState && actor[3] >= 13 && actor[3] <= 23 && this.paused) {
							actor[3] = 3;
						} else {
							actor[3] = 0;
						}
					}
				}
			}
		}

		// weaponIndex always reads row 1 of actionFrames at the player's action and counter,
		// whatever setOffset is; it is -1 when that row is empty.
		if (this.combatMode == 1 && actor == this.playerState) {
			this.weaponIndex = -1;
			if (this.actionFrames[1][actor[3]].length > 0) {
				this.weaponIndex = this.actionFrames[1][actor[3]][actor[6]];
			}
		}

		// Slot 5 receives the frame image that the box updates use; slot 7 keeps the counter that
		// was shown before it advances.
		actor[5] = this.actionFrames[actor[0] + setOffset][actor[3]][actor[6]];
		actor[7] = actor[6];
		if (actor[0] >= 13 && actor[0] <= 15) {
			// With a time list, slot 28 counts steps and the frame advances when the count reaches
			// that frame's time. For a time of 3 the count goes 1, 2, 3, and on the third call it
			// resets and slot 6 moves on, so the frame is shown for three steps.
			if (this.frameTimes[actor[0] - 13][actor[3]].length == 0) {
				++actor[6];
			} else {
				++actor[28];
				if (actor[28] >= this.frameTimes[actor[0] - 13][actor[3]][actor[6]]) {
					actor[28] = 0;
					++actor[6];
				}
			}
		} else {
			++actor[6];
		}

		// Storing the action shown makes the change test at the top fire only on the next real
		// change, not for a switch made inside this call.
		actor[8] = actor[3];
	}

	/**
	 * Enemy rows hold kind, x, y and a size index into enemyWidths, enemyHeights and
	 * enemyTopOffsets. Kinds 8 and 9 are narrowed by 2 on each side, so an enemy at x 100 with
	 * width 20 spans 102 to 118. Vertically, bottom must reach the enemy's top (y plus its top
	 * offset) while bottom minus bottomPadding stays above y plus its height. bottomPadding comes
	 * from updatePlayerBox, which must run first; frameHeight and inset are only scratch fields.
	 */
	private boolean overlapsEnemy(int index, int left, int right, int bottom) {
		this.frameHeight = this.enemyTopOffsets[this.enemies[index][3]];
		if (this.enemies[index][0] != 8 && this.enemies[index][0] != 9) {
			this.inset = 0;
		} else {
			this.inset = 2;
		}

		return left <= this.enemies[index][1] + this.enemyWidths[this.enemies[index][3]] - this.inset && right >= this.enemies[index][1] + this.inset && bottom >= this.enemies[index][2] + this.frameHeight && bottom - this.bottomPadding < this.enemies[index][2] + this.enemyHeights[this.enemies[index][3]];
	}

	// Recomputes the player's body, attack and hit boxes from its position, facing and frame.
	private void updatePlayerBox() {
		// Facing 1 insets the body 3 on the left and 1 on the right, and facing 0 mirrors that.
		// With x 50, width 16 and facing 1, boxLeft is 53, boxRight 65, altLeft 55 and altTop 64,
		// so altTop is a horizontal edge.
		if (this.playerState[4] == 1) {
			this.hitboxRight = 3;
			this.hitboxLeft = 1;
		} else {
			this.hitboxRight = 1;
			this.hitboxLeft = 3;
		}

		if (this.playerState[4] == 1) {
			this.altLeftOffset = 5;
			this.altRightOffset = 2;
		} else {
			this.altLeftOffset = 2;
			this.altRightOffset = 5;
		}

		this.playerWidth = this.characterWidths[this.playerState[0]];
		if (this.playerState[3] == 9) {
			if (this.playerState[4] == 1) {
				this.altLeftOffset = 5;
				this.altRightOffset = 6;
			} else {
				this.altLeftOffset = 6;
				this.altRightOffset = 5;
			}

			// Action 9 uses a fixed width of 23 instead of the type's width.
			this.playerWidth = 23;
		}

		this.boxLeft = this.playerState[1] + this.hitboxRight;
		this.boxRight = this.playerState[1] + this.playerWidth - this.hitboxLeft;
		this.altLeft = this.playerState[1] + this.altLeftOffset;
		this.altTop = this.playerState[1] + this.playerWidth - this.altRightOffset;
		// Slot 2 is the bottom edge; the box reaches 35 above it, 23 in action 6, and 18 in action
		// 9 or for frame images 12 to 15. bottomPadding keeps the same height for overlapsEnemy.
		this.attackTop = this.playerState[2] - 35;
		this.bottomPadding = 35;
		if (this.playerState[3] == 6) {
			this.attackTop = this.playerState[2] - 23;
			this.bottomPadding = 23;
		} else if (this.playerState[3] == 9 || this.playerState[5] >= 12 && this.playerState[5] <= 15) {
			this.attackTop = this.playerState[2] - 18;
			this.bottomPadding = 18;
		}

		this.attackBottom = this.playerState[2];
		if (null != this.attackData) {
			// Facing 1 adds the offsets directly. Otherwise they are mirrored within playerWidth
			// and the two horizontal values swap; with width 16 and offsets 4 and 10, facing 1
			// gives x+4 to x+10 and the mirror gives x+6 to x+12. effectLeft and effectTop take
			// the horizontal pair, effectRight and effectBottom the vertical one; the goal fields
			// work the same way.
			if (this.playerState[4] == 1) {
				if (this.attackData[this.playerState[0]][this.playerState[5]].length >= 4) {
					this.effectLeft = this.playerState[1] + this.attackData[this.playerState[0]][this.playerState[5]][0];
					this.effectTop = this.playerState[1] + this.attackData[this.playerState[0]][this.playerState[5]][2];
					this.effectRight = this.playerState[2] + this.attackData[this.playerState[0]][this.playerState[5]][3];
					this.effectBottom = this.playerState[2] + this.attackData[this.playerState[0]][this.playerState[5]][1];
				}

				if (this.attackFrames[this.playerState[0]][this.playerState[5]].length >= 4) {
					this.goalLeft = this.playerState[1] + this.attackFrames[this.playerState[0]][this.playerState[5]][0];
					this.goalRight = this.playerState[1] + this.attackFrames[this.playerState[0]][this.playerState[5]][2];
					this.goalBottom = this.playerState[2] + this.attackFrames[this.playerState[0]][this.playerState[5]][3];
					this.goalTop = this.playerState[2] + this.attackFrames[this.playerState[0]][this.playerState[5]][1];
				}
			} else {
				if (this.attackData[this.playerState[0]][this.playerState[5]].length >= 4) {
					this.effectLeft = this.playerState[1] + this.playerWidth - this.attackData[this.playerState[0]][this.playerState[5]][2];
					this.effectTop = this.playerState[1] + this.playerWidth - this.attackData[this.playerState[0]][this.playerState[5]][0];
					this.effectRight = this.playerState[2] + this.attackData[this.playerState[0]][this.playerState[5]][3];
					this.effectBottom = this.playerState[2] + this.attackData[this.playerState[0]][this.playerState[5]][1];
				}

				if (this.attackFrames[this.playerState[0]][this.playerState[5]].length >= 4) {
					this.goalLeft = this.playerState[1] + this.playerWidth - this.attackFrames[this.playerState[0]][this.playerState[5]][2];
					this.goalRight = this.playerState[1] + this.playerWidth - this.attackFrames[this.playerState[0]][this.playerState[5]][0];
					this.goalBottom = this.playerState[2] + this.attackFrames[this.playerState[0]][this.playerState[5]][3];
					this.goalTop = this.playerState[2] + this.attackFrames[this.playerState[0]][this.playerState[5]][1];
				}
			}

		}
	}

	// Recomputes the attack and hit boxes of the given entity, mirrored when it faces left.
	private void updateEntityBox(int index) {
		// Does nothing without attackData or when the entity's frame is -1. The mirrored case uses
		// enemyWidth, which this method does not set, so the caller must set it first. zoneTop and
		// zoneBottom hold the horizontal pair, zoneLeft and zoneRight the vertical one, and the
		// view fields follow the same pattern.
		if (null != this.attackData && this.entities[index][5] != -1) {
			if (this.entities[index][4] == 1) {
				if (this.attackData[this.entities[index][0] + 2][this.entities[index][5]].length >= 4) {
					this.zoneTop = this.entities[index][1] + this.attackData[this.entities[index][0] + 2][this.entities[index][5]][0];
					this.zoneBottom = this.entities[index][1] + this.attackData[this.entities[index][0] + 2][this.entities[index][5]][2];
					this.zoneLeft = this.entities[index][2] + this.attackData[this.entities[index][0] + 2][this.entities[index][5]][3];
					this.zoneRight = this.entities[index][2] + this.attackData[this.entities[index][0] + 2][this.entities[index][5]][1];
				}

				if (this.attackFrames[this.entities[index][0] + 2][this.entities[index][5]].length >= 4) {
					this.viewTop = this.entities[index][1] + this.attackFrames[this.entities[index][0] + 2][this.entities[index][5]][0];
					this.viewBottom = this.entities[index][1] + this.attackFrames[this.entities[index][0] + 2][this.entities[index][5]][2];
					this.viewRight = this.entities[index][2] + this.attackFrames[this.entities[index][0] + 2][this.entities[index][5]][3];
					this.viewLeft = this.entities[index][2] + this.attackFrames[this.entities[index][0] + 2][this.entities[index][5]][1];
				}
			} else {
				if (this.attackData[this.entities[index][0] + 2][this.entities[index][5]].length >= 4) {
					this.zoneTop = this.entities[index][1] + this.enemyWidth - this.attackData[this.entities[index][0] + 2][this.entities[index][5]][2];
					this.zoneBottom = this.entities[index][1] + this.enemyWidth - this.attackData[this.entities[index][0] + 2][this.entities[index][5]][0];
					this.zoneLeft = this.entities[index][2] + this.attackData[this.entities[index][0] + 2][this.entities[index][5]][3];
					this.zoneRight = this.entities[index][2] + this.attackData[this.entities[index][0] + 2][this.entities[index][5]][1];
				}

				if (this.attackFrames[this.entities[index][0] + 2][this.entities[index][5]].length >= 4) {
					this.viewTop = this.entities[index][1] + this.enemyWidth - this.attackFrames[this.entities[index][0] + 2][this.entities[index][5]][2];
					this.viewBottom = this.entities[index][1] + this.enemyWidth - this.attackFrames[this.entities[index][0] + 2][this.entities[index][5]][0];
					this.viewRight = this.entities[index][2] + this.attackFrames[this.entities[index][0] + 2][this.entities[index][5]][3];
					this.viewLeft = this.entities[index][2] + this.attackFrames[this.entities[index][0] + 2][this.entities[index][5]][1];
				}
			}

		}
	}

	/**
	 * The first argument is not read; the minimum is always 0.
	 */
	private void setBlockRange(int ignored, int max) {
		this.blockTileMin = 0;
		this.blockTileMax = max;
	}

	// Searches leftwards for a free floor spot and places the player there facing right.
	private boolean moveToLeftFloor() {
		// Rows are scanned from the bottom up and row 0 is never tried. Columns start one tile
		// left of altLeft and stop at column 1. Adding 8 keeps x inside the same 12-pixel column.
		// For each tile not marked -1, y climbs one tile at a time until both the top and the
		// bottom edge of the box sit on tiles of 0 or below.
		for(int row = this.mapHeight - 1; row > 0; --row) {
			for(int col = this.altLeft / this.tileSize - 1; col > 0; --col) {
				int x = col * this.tileSize + 8;
				if (this.tileFlags[x / this.tileSize][row][0] != -1) {
					for(int y = row; y > 0; --y) {
						this.playerState[2] = y * this.tileSize;
						this.updatePlayerBox();
						if (this.tileFlags[x / this.tileSize][this.attackTop / this.tileSize][0] <= 0 && this.tileFlags[x / this.tileSize][(this.attackBottom - 1) / this.tileSize][0] <= 0) {
							this.resetMovement();
							// The camera shifts by the same distance as the player, so the view
							// keeps its offset. On failure the method returns false with slot 2
							// left at the last y it tried.
							this.cameraX += x - this.playerState[1];
							this.playerState[1] = x;
							this.playerState[4] = 1;
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	// Searches rightwards for a free floor spot and places the player there facing left.
	private boolean moveToRightFloor() {
		for(int row = this.mapHeight - 1; row > 0; --row) {
			// Unlike the left search, this one starts from the tile right of the player's x and
			// runs to the last column; the player ends facing 0.
			for(int col = this.playerState[1] / this.tileSize + 1; col < this.mapWidth; ++col) {
				int x = col * this.tileSize + 8;
				if (this.tileFlags[x / this.tileSize][row][0] != -1) {
					for(int y = row; y > 0; --y) {
						this.playerState[2] = y * this.tileSize;
						this.updatePlayerBox();
						if (this.tileFlags[x / this.tileSize][this.attackTop / this.tileSize][0] <= 0 && this.tileFlags[x / this.tileSize][(this.attackBottom - 1) / this.tileSize][0] <= 0) {
							this.resetMovement();
							this.cameraX += x - this.playerState[1];
							this.playerState[1] = x;
							this.playerState[4] = 0;
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	private void resetMovement() {
		this.flags[2] = 0;
		this.paused = false;
		this.hit2 = false;
		this.pendingState = false;
		// A held key is cleared only when it equals releasedKeyCode, so a key still held is not
		// lost.
		if (this.actionKeyCode == this.releasedKeyCode) {
			this.actionPending = false;
		}

		if (this.keyCode == this.releasedKeyCode) {
			this.useColor23 = false;
			this.keyCode = 0;
		}

		// Forces action 8 unless the player is in action 4, 5 or 13 to 23. One animation step
		// makes the change take effect, normally from frame 0; the box is then rebuilt from the
		// new state.
		if (this.playerState[3] != 5 && this.playerState[3] != 4 && (this.playerState[3] < 13 || this.playerState[3] > 23)) {
			this.playerState[3] = 8;
			this.advanceFrame(this.playerState, 0);
		}

		this.updatePlayerBox();
	}
}
