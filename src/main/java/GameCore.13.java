/*
 * Resolves the player's hits on enemy sprites and keeps the floating damage numbers that show
 * them. tryAttack tests a hit box against the target box held in the segB fields, marks the target
 * as hit and records where the contact landed, then calls showDamage. showDamage works out the
 * damage, leaves it in the damage field for adjustCounters, and queues a popup through addPopup;
 * updatePopups later moves popups up and retires them. The box fields (segA/segB, attack and solid
 * bounds) are shared state and must be filled in before the overlap predicates or tryAttack run.
 */
import javax.microedition.lcdui.Image;

public final class GameCore {
	private static final int FACE_UP = 0;
	private static final int FACE_DOWN = 1;
	private static final int FOUR = 4;
	private static final int STATE_AIR = 19;
	private static final int STATE_GROUNDED = 20;
	private static final int STATE_AIR_ATTACK = 22;
	private static final int STATE_JUMP_ATTACK = 23;
	int tileSize = 16;
	public String text;
	public int level;
	Image background;
	public Image[] effectImages;
	private Image[] images;
	private short[][] firsts;
	private byte[][] animDefs = { { 18, 19, 20, 21 },
			{ 14, 15, 16, 17 },
			{ 11, 12, 13 },
			{ 0, 1, 2, 3 },
			{ 4, 5, 6, 7 },
			{ 8, 9, 10 },
			{ 15, 17 } };
	int mode;
	public int[] playerState;
	/**
	 * The base damage per hit used by the player in battle
	 */
	public int attackPower = 20;
	public int animFrame = 0;
	/**
	 * Per-animFrame step counters; showDamage reads blocks columns at counter minus one, so each
	 * entry must stay at least 1.
	 */
	public int[] counters = { 1, 1, 1, 1 };
	private int damage;
	/**
	 * Percentage points of damage lost for each step the counter is short of the target's limit,
	 * indexed by animFrame.
	 */
	private int[] penaltyFactor = { 21, 14, 4, 10 };
	/**
	 * Hit-rate percentage chosen by showDamage, used as a multiplier over 100.
	 */
	private int strikeRate;
	/**
	 * Per-animFrame stat rows indexed by counter minus one: row 0 adds to attackPower, row 1 gives
	 * the strike rate and row 4 the critical chance.
	 */
	short[][][] blocks;
	private int viewLeft;
	private int viewRight;
	private short[] spriteWidths;
	private short[] spriteHeights;
	private short[][][] frameTable2;
	private short[][][] actionTable;
	private int solidLeftA;
	private int solidRightA;
	private int solidTopA;
	private int solidBottomA;
	private int attackLeft;
	private int attackMaxX;
	private int attackMaxY;
	private int attackBottom;
	private int segLeftA;
	private int segRightA;
	private int segTopA;
	private int segBottomA;
	private int segLeftB;
	private int segRightB;
	private int segTopB;
	private int segBottomB;
	/**
	 * Damage popups: value, x, y, age and crit flag per entry.
	 */
	private short[][] popups;
	private int[] defaultHeights;
	private int[] limitTable;
	int[][] sprites;
	private int spriteWidth;
	int flashTimer;
	short[][] sprites2;
	private int[] angles;
	private int[][] bullets;
	public boolean onGround;
	private boolean paused3;
	public boolean autoFire;
	private boolean flagJ;
	private boolean bossActive;
	private boolean bossMode;
	/**
	 * Set by showDamage and passed to the popup so a doubled hit can be drawn differently.
	 */
	private int critFlag;

	/**
	 * Computes damage in stages: base (attackPower + blocks bonus) × strikeRate, scaled down when
	 * the counter is under the target's limit, then kind reductions, a critical doubling, a small
	 * random cut and a floor of 1. Example: power 20, bonus 10, rate 100, limit 3, counter 1,
	 * penalty 21 gives 30 × 100 × (100 − 2 × 21) / 10000 = 17, against 30 at full count. tryAttack
	 * passes its own hit type as source and always FACE_UP as type.
	 */
	private void showDamage(int targetIdx, int source, int type) {
		critFlag = 0;
		// An airborne or attacking player (neither grounded nor jump-attacking) hitting with
		// source 0 always strikes at 100 percent.
		if (playerState[3] != STATE_GROUNDED && playerState[3] != STATE_JUMP_ATTACK
				&& source == 0) {
			strikeRate = 100;
		} else {
			strikeRate = blocks[animFrame][1][counters[animFrame] - 1];
		}
		// Full damage needs the counter at or above the limit: the target's own entry 21 for type
		// FACE_UP, limitTable[18] otherwise. A grounded player with source 0 also gets full
		// damage.
		if ((type == FACE_UP
				&& counters[animFrame] >= sprites[targetIdx][21])
				|| (type == FACE_DOWN && counters[animFrame] >= limitTable[18])
				|| (playerState[3] == STATE_GROUNDED
				&& source == 0)) {
			damage = (attackPower + blocks[animFrame][0][counters[animFrame] - 1])
					* strikeRate / 100;
		} else if (type == FACE_UP) {
			if ((sprites[targetIdx][0] < 11 && sprites[targetIdx][0] != 9) || !bossMode) {
				damage = (attackPower + blocks[animFrame][0][counters[animFrame] - 1])
						* strikeRate
						* (100 - (sprites[targetIdx][21] - counters[animFrame])
						* penaltyFactor[animFrame]) / 10000;
			} else {
				damage = (attackPower + blocks[animFrame][0][counters[animFrame] - 1]) * strikeRate / 100;
			}
		} else {
			damage = (attackPower + blocks[animFrame][0][counters[animFrame] - 1])
					* strikeRate
					* (100 - (limitTable[18] - counters[animFrame])
					* penaltyFactor[animFrame]) / 10000;
		}
		// Kind 1, and kind 16 while bossActive and not bossMode, take a third or a tenth unless
		// the player is in the air or grounded states.
		if (type == FACE_UP
				&& ((sprites[targetIdx][0] == 16 && bossActive && !bossMode) || sprites[targetIdx][0] == 1)
				&& playerState[3] != STATE_AIR
				&& playerState[3] != STATE_GROUNDED) {
			if (sprites[targetIdx][0] == 1) {
				damage = damage / 3;
			} else {
				damage = damage / 10;
			}
		}

		if (randomBelow(100) <= blocks[animFrame][4][counters[animFrame] - 1]
				|| mode == 1) {
			damage = damage * 2;
			critFlag = 1;
		}
		// Integer arithmetic truncates at every stage, so small hits can fall to 0 here, which the
		// floor below lifts back to 1.
		damage = damage * (100 - randomBelow(6)) / 100;
		if (type == FACE_UP
				&& ((sprites[targetIdx][0] == 9 && paused3) || sprites[targetIdx][0] >= 12)
				&& animFrame <= 1) {
			if (animFrame == 1 || sprites[targetIdx][0] == 9) {
				damage = damage / 2;
			} else {
				damage = damage / 3;
			}
		}

		if (damage < 1) {
			damage = 1;
		}
		// Popups for type 1 are placed from sprites2 at a fixed offset; others are centred on the
		// sprite width and raised above its height from spriteHeights, plus a random lift.
		if (type == 1) {
			addPopup(damage, sprites2[targetIdx][1] + 9 - 26,
					sprites2[targetIdx][2] - 29 - 20 - randomBelow(10), critFlag);
		} else {
			addPopup(damage, sprites[targetIdx][1] + spriteWidth / 2 - 26,
					sprites[targetIdx][2]
							- spriteHeights[sprites[targetIdx][0] + 2] - 20
							- randomBelow(10), critFlag);
		}
	}

	/**
	 * Stores a damage popup in the first free slot.
	 */
	private void addPopup(int val, int x, int y, int flag) {
		// Twelve slots are made on first use; when all are taken the new popup is dropped.
		if (null == popups) {
			popups = new short[12][];
		}
		if (null != popups) {
			for (int i = 0; i < popups.length; ++i) {
				if (null == popups[i]) {
					popups[i] = new short[5];
					popups[i][0] = (short) val;
					popups[i][1] = (short) x;
					popups[i][2] = (short) y;
					popups[i][4] = (short) flag;
					// Setting i to the length ends the loop so only the first free slot is filled;
					// the age field starts at 0.
					i = popups.length;
				}
			}
		}
	}

	/**
	 * Moves each popup upwards and drops it after six ticks.
	 */
	private void updatePopups() {
		if (null != popups) {
			for (int i = 0; i < popups.length; ++i) {
				if (null != popups[i]) {
					// Each call ages the popup and lifts it 5 pixels; on the sixth call the age
					// reaches 6 and the slot is freed, after 30 pixels of travel.
					popups[i][3]++;
					popups[i][2] -= 5;
					if (popups[i][3] >= 6) {
						popups[i] = null;
					}
				}
			}
		}
	}

	/**
	 * Runs a hit only when the box overlaps the segB box, entry 12 is below 9999 and entry 18 is
	 * 0; entry 18 is then set, so the same target cannot take this hit again until something
	 * clears it.
	 */
	private void tryAttack(int left, int right, int top, int bottom, int targetIdx,
			int bulletIdx, int type) {
		if (left <= segRightB && right > segLeftB && top <= segTopB
				&& bottom >= segBottomB && sprites[targetIdx][12] < 9999
				&& sprites[targetIdx][18] == 0) {

			if (type == FACE_UP) {
				sprites[targetIdx][18] = 1;
			} else {
				sprites[targetIdx][18] = 2;
			}
			// Kind 13, targets in state 2 and kind 16 while bossActive keep their state; states 6,
			// 25 and 13 or above are kept for kinds 9, 11, 12 and 16, and every other case drops
			// to state 4.
			if (sprites[targetIdx][3] != 2 && sprites[targetIdx][0] != 13
					&& (!bossActive || sprites[targetIdx][0] != 16)) {
				if ((sprites[targetIdx][3] == 6 || sprites[targetIdx][3] == 25 || sprites[targetIdx][3] >= 13)
						&& (sprites[targetIdx][3] != 6 || sprites[targetIdx][0] == 9
						|| sprites[targetIdx][0] == 11
						|| sprites[targetIdx][0] == 16 || sprites[targetIdx][0] == 12)) {
					if (sprites[targetIdx][3] == 13
							&& (sprites[targetIdx][0] == FACE_UP || sprites[targetIdx][0] == FACE_DOWN || sprites[targetIdx][0] == 2)
							&& sprites[targetIdx][7] >= 1
							&& sprites[targetIdx][7] <= 4) {
						sprites[targetIdx][3] = 4;
					}
				} else {
					sprites[targetIdx][3] = 4;
				}
			}
			if (sprites[targetIdx][23] == -1 && sprites[targetIdx][0] != 1
					&& sprites[targetIdx][0] != FOUR
					&& sprites[targetIdx][0] != 5 && sprites[targetIdx][0] != 10
					&& (sprites[targetIdx][0] < 13 || sprites[targetIdx][0] > 15)) {
				sprites[targetIdx][23] = 0;
			}

			// Contact point and effect type are recorded only once, while entry 26 still holds -1:
			// entry 24 gets a y and entry 25 an x from the overlap of the two boxes, and entry 27
			// the effect kind.
			if (sprites[targetIdx][26] == -1) {
				sprites[targetIdx][26] = 0;
				if (top >= segBottomB && bottom <= segTopB) {
					sprites[targetIdx][24] = (bottom + top) / 2;
				} else if (top < segBottomB && bottom > segTopB) {
					sprites[targetIdx][24] = sprites[targetIdx][2]
							+ spriteHeights[sprites[targetIdx][0] + 2] / 2;
				} else if (top >= segBottomB && bottom > segTopB) {
					sprites[targetIdx][24] = (top + segTopB) / 2;
				} else {
					sprites[targetIdx][24] = (bottom + segBottomB) / 2;
				}
				if (left >= segLeftB && right <= segRightB) {
					sprites[targetIdx][25] = (left + right) / 2;
				} else if (left < segLeftB && right > segRightB) {
					sprites[targetIdx][25] = (segLeftB + segRightB) / 2;
				} else if (left >= segLeftB && right > segRightB) {
					sprites[targetIdx][25] = (left + segRightB) / 2;
				} else {
					sprites[targetIdx][25] = (right + segLeftB) / 2;
				}
				// Melee effect depends on animFrame 0 or 2, then on an air attack; any non-melee
				// hit uses effect 1.
				if (type == FACE_UP) {
					if (animFrame == 0) {
						sprites[targetIdx][27] = 2;
					} else if (animFrame == 2) {
						sprites[targetIdx][27] = 5;
					} else if (playerState[3] == STATE_AIR_ATTACK) {
						sprites[targetIdx][27] = 4;
					} else {
						sprites[targetIdx][27] = 3;
					}
				} else {
					sprites[targetIdx][27] = 1;
				}
			}
			if (type == 1) {
				// Setting entry 3 of a bullet to 100 after a hit.
				bullets[bulletIdx][3] = 100;
			}

			showDamage(targetIdx, type, FACE_UP);
			int oldDir = sprites[targetIdx][4];
			int playerDir = playerState[4];
			// Uses the damage value that showDamage just left in the field.
			adjustCounters(targetIdx, damage);
			// An ordinary target still holding entry 13 whose entry 22 has reached a third of its
			// kind's defaultHeights is staggered into state 12 and turned to face the player.
			if (sprites[targetIdx][0] != 1 && sprites[targetIdx][0] < 11
					&& (sprites[targetIdx][0] != 9 || (sprites[targetIdx][0] == 9 && !paused3))
					&& sprites[targetIdx][22] >= defaultHeights[sprites[targetIdx][0]]
					/ 3 && sprites[targetIdx][13] > 0
					&& sprites[targetIdx][3] == 4) {
				sprites[targetIdx][22] = 0;
				sprites[targetIdx][3] = 12;
				sprites[targetIdx][15] = 0;
				sprites[targetIdx][14] = 0;
				sprites[targetIdx][31] = 0;
				if (playerState[1] + spriteWidths[0] < sprites[targetIdx][1]
						+ spriteWidth) {
					sprites[targetIdx][4] = FACE_UP;
				} else {
					sprites[targetIdx][4] = 1;
				}
			}
			if (playerState[3] == 4 || playerState[3] == 12) {
				advanceAnimation(sprites[targetIdx], 2);
			}

			// When an ordinary target faces the same way as the player and stands beyond the
			// player's view edge on that side, its entry 12 and 16 reset to 0; kind 1 also
			// reverses direction.
			if ((sprites[targetIdx][13] > 0 || sprites[targetIdx][0] == 1)
					&& ((sprites[targetIdx][0] != 9 && sprites[targetIdx][0] < 11)
					|| (sprites[targetIdx][0] == 9 && !paused3))
					&& playerState[4] == sprites[targetIdx][4]
					&& ((playerState[4] == 1 && viewRight < sprites[targetIdx][1]
					+ spriteWidth) || (playerState[4] == FACE_UP && viewLeft > sprites[targetIdx][1]))
					&& sprites[targetIdx][12] != 0
					&& (sprites[targetIdx][15] == 0 || sprites[targetIdx][12] != 1)) {
				sprites[targetIdx][12] = 0;
				sprites[targetIdx][16] = 0;
				if (sprites[targetIdx][0] == 1) {
					toggleDirection(targetIdx);
				}
			}
			sprites[targetIdx][17] = 0;
			if ((sprites[targetIdx][0] == 7 && sprites[targetIdx][12] != 0)
					|| (sprites[targetIdx][0] == 9 && paused3 && sprites[targetIdx][12] == 1)) {
				sprites[targetIdx][12] = 0;
				sprites[targetIdx][16] = 0;
			}
			if (sprites[targetIdx][0] == 16) {
				if (sprites[targetIdx][12] == 4
						&& sprites[targetIdx][15] == 2
						&& (playerState[3] == STATE_AIR || playerState[3] == STATE_GROUNDED)) {
					sprites[targetIdx][12] = 5;
					sprites[targetIdx][15] = 0;
					sprites[targetIdx][14] = 0;
				}
				return;
			} else if (sprites[targetIdx][0] == 13) {
				// Hits on kind 13 in states 21 to 23 bump entry 16 on it and on every kind 14 and
				// 15 sprite.
				if (sprites[targetIdx][3] >= 21 && sprites[targetIdx][3] <= 23) {
					sprites[targetIdx][16]++;
					for (int i = 0; i < sprites.length; ++i) {
						if (sprites[i][0] == 14 || sprites[i][0] == 15) {
							sprites[i][16]++;
						}
					}
				}
				return;
			} else if (sprites[targetIdx][0] == 11) {
				if ((sprites[targetIdx][12] == 1
						|| sprites[targetIdx][12] == 12 || sprites[targetIdx][12] == 4)
						&& sprites[targetIdx][19] == 0
						&& type == FACE_UP
						&& sprites[targetIdx][4] != playerState[4]
						&& ((sprites[targetIdx][4] == 1 && viewLeft >= sprites[targetIdx][1]) || (sprites[targetIdx][4] == FACE_UP && viewRight <= sprites[targetIdx][1]
						+ spriteWidth))) {
					// Kind 11 sets entry 12 to 17 when the player is on its row, or on matching
					// tile rows 12, 15 or 18 (with tileSize 16, row 12 is y 192) with the view
					// placed as tested, and the target is behind the view edge. Otherwise it flips
					// its flag and fires a projectile of kind 5.
					if ((sprites[targetIdx][2] == playerState[2] || onGround || autoFire)
							&& sprites[targetIdx][19] == 0
							&& (sprites[targetIdx][2] == playerState[2]
							|| (sprites[targetIdx][2] == 12 * tileSize && playerState[2] <= 12 * tileSize)
							|| (sprites[targetIdx][2] == 18 * tileSize && playerState[2] > 12 * tileSize && viewLeft >= 2 * tileSize && viewRight <= 17 * tileSize) || (sprites[targetIdx][2] == 15 * tileSize && ((sprites[targetIdx][1] <= 2 * tileSize && viewRight >= 17 * tileSize) || ((sprites[targetIdx][1] + spriteWidth >= 17 * tileSize && viewLeft <= 2 * tileSize)))))
							&& ((sprites[targetIdx][4] == FACE_UP && viewRight < sprites[targetIdx][1]
							+ spriteWidth) || (sprites[targetIdx][4] == 1 && viewLeft > sprites[targetIdx][1]))) {
						sprites[targetIdx][12] = 17;
						sprites[targetIdx][3] = 4;
					}
					if (sprites[targetIdx][12] != 17
							&& sprites[targetIdx][15] != 2
							&& sprites[targetIdx][15] != 4) {
						toggleFlag(targetIdx);
						sprites[targetIdx][12] = 1;
						sprites[targetIdx][16] = 1;
						spawnProjectile(sprites[targetIdx][4], targetIdx,
								FOUR + 1, 0);
					}
				}
				// Kind 11 targets with entry 28 not below 0 in these states are reset to entry 12
				// = 2 and entry 15 = 5.
				if (sprites[targetIdx][28] >= 0
						&& ((sprites[targetIdx][12] == 2 && sprites[targetIdx][15] == 3)
						|| sprites[targetIdx][12] == 22 || sprites[targetIdx][12] == 8)) {
					sprites[targetIdx][28] = 0;
					sprites[targetIdx][15] = 5;
					sprites[targetIdx][12] = 2;
					sprites[targetIdx][16] = 0;
					sprites[targetIdx][14] = 0;
				}

			}
		}
	}

	/**
	 * A one-element actionTable entry for the player's current action and frame means no attack
	 * box; otherwise the attack box is tested against the segA box.
	 */
	private boolean hasAttackZone() {
		if (actionTable[playerState[0]][playerState[5]].length == 1) {
			return false;
		} else {
			if (attackLeft <= segRightA && attackMaxX > segLeftA
					&& attackBottom <= segTopA && attackMaxY >= segBottomA) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Same rule as the attack test but against frameTable2 and the solid box; the rectangle edges
	 * compare inclusively on every side.
	 */
	private boolean inWalkZone(int left, int right, int top, int bottom) {
		if (frameTable2[playerState[0]][playerState[5]].length != 1) {
			if (solidLeftA <= right && solidRightA >= left && solidBottomA <= bottom
					&& solidTopA >= top) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Like hasAttackZone but against a caller-given rectangle, with inclusive comparisons on both
	 * x edges.
	 */
	private boolean overlapsAttackZone(int left, int right, int top, int bottom) {
		if (actionTable[playerState[0]][playerState[5]].length == 1) {
			return false;
		}
		if (attackLeft <= right && attackMaxX >= left && attackBottom <= bottom
				&& attackMaxY >= top) {
			return true;
		}
		return false;
	}
}
