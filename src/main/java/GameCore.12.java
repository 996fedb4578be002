/*
 * Keeps per-sprite state in the rows of the int table sprites and moves those sprites across a
 * tile map, turning them at walls, ledges and map edges. Slot [0] of a row picks entries in the
 * per-type tables spriteWidths2, spriteSolid, spriteWidths and animationSteps. Slots [1] and [2]
 * are the horizontal and bottom pixel positions that are divided by tileSize to index tileMap, and
 * [4] is a 0/1 facing flag. Slots [3] and [15] are state codes that choose branches. updatePhysics
 * and updateMovement read the shared fields viewLeft, viewRight, playerState, spriteWidth,
 * currentHeight and bodyHeight, so these must already describe the current sprite when they are
 * called.
 */
import javax.microedition.lcdui.Image;

public final class GameCore {
	
	/* Variables */
	int tileSize = 16;
	
	private Image[] effectImages;
	private Image[][] animFrames = new Image[3][];
	Image[] backgroundImages;
	Image background2;
	private Image[] effectImages2;
	private Image[] addFrames;
	
	public GameData gameData;
	
	/**
	 * Only slot [2] is read here. It is compared against a sprite's [2] in the vertical overlap
	 * tests.
	 */
	int[] playerState; 
	/**
	 * Horizontal pixel span tested against sprite boxes for overlap. chooseState also checks
	 * whether viewLeft is under two tiles or viewRight is past seventeen tiles.
	 */
	private int viewLeft, viewRight;
	/**
	 * Indexed by sprite type plus 2. It gives the offset from [1] of the edge checked on the side
	 * that direction 1 leads with (for types other than 2).
	 */
	private short[] spriteWidths;
	private int bodyHeight;
	
	/**
	 * Per-type horizontal reach added on the facing side of a sprite. spriteWidths2 is used in
	 * isCollidingPlayer and spriteSolid in updatePhysics, where a zero disables the check.
	 */
	private byte[] spriteWidths2, spriteSolid;
	/**
	 * One row per sprite. Rows need at least 32 slots because slot [31] is written.
	 */
	int[][] sprites;
	/**
	 * spriteWidth is the current box width and currentHeight the box height above [2].
	 * extraOffset, set by isCollidingPlayer, extends the upward reach by 16 for type 12 only.
	 */
	private int spriteWidth, currentHeight, extraOffset;
	
	/**
	 * Used as the right pixel limit when clamping [1]; a box must end at least one pixel before
	 * it.
	 */
	int tick;
	
	/**
	 * Bound the in-bounds test in updatePhysics and set the floor and right-edge spawn points in
	 * chooseState.
	 */
	private int mapRows, mapCols;
	
	int flashTimer, coinCount;
	
	/**
	 * Indexed [column][row][0]. A value of -1 marks an empty cell.
	 */
	private short[][][] tileMap;
	
	/**
	 * Nonnegative tile values inside this inclusive range count as passable. Other nonnegative
	 * values block horizontal movement.
	 */
	private int solidTileMin, solidTileMax;
	
	private int[] angles;
	
	private boolean active2;
	
	/**
	 * paused3 enables the path check in updatePhysics and keeps type 9 on the early return in
	 * updateMovement.
	 */
	private boolean paused3, flagA;

	/**
	 * Indexed by type plus 2. Row [0] serves state 4 and row [1] serves states 5 and 12; each
	 * holds per-call x deltas stepped through by slot [17].
	 */
	private byte[][][] animationSteps;
	
	
	/**
	 * Any value other than 0 becomes 0, so [28] settles into the 0/1 range after one call.
	 */
	private void toggleFlag(int spriteIndex) {
		if (sprites[spriteIndex][28] == 0) sprites[spriteIndex][28] = 1;
		else sprites[spriteIndex][28] = 0;
	}
	
	/**
	 * Places the sprite at a fixed spawn point chosen by [15], [28] and the player's height, then
	 * advances [15] around the cycle 0→2→3→4→0. Example with tileSize 16 and mapRows 20: [15]=0
	 * and [28]=0 give x=0, direction 1 and y=320-80=240; then [28] flips to 1 and [15] becomes 2.
	 * Codes other than 0, 2, 3 and 4 get no spawn point, but [3] is still set to 16 and [28] still
	 * toggles.
	 */
	private void chooseState(int spriteIndex) {
		sprites[spriteIndex][3] = 16;
		if (sprites[spriteIndex][15] == 0 || sprites[spriteIndex][15] == 3) {
			if (sprites[spriteIndex][28] == 0 && sprites[spriteIndex][15] == 0
					|| sprites[spriteIndex][28] == 1 && sprites[spriteIndex][15] == 3) {
				sprites[spriteIndex][1] = 0;
				sprites[spriteIndex][4] = 1;
			} else {
				// Two tiles in from the right edge of the map.
				sprites[spriteIndex][1] = mapCols * tileSize - (tileSize << 1);
				sprites[spriteIndex][4] = 0;
			}
			sprites[spriteIndex][2] = mapRows * tileSize - tileSize*5;
		} else if (sprites[spriteIndex][15] == 2) {
			if (sprites[spriteIndex][28] == 0) {
				sprites[spriteIndex][1] = tileSize*14;
				
				if (playerState[2] <= tileSize*15 && playerState[2] > tileSize*12
						&& viewLeft < (tileSize << 1)) {
					sprites[spriteIndex][2] = tileSize*15;
					sprites[spriteIndex][1] = tileSize*17 - 8;
					sprites[spriteIndex][15] = 11;
				} else if (playerState[2] > tileSize*15) {
					sprites[spriteIndex][2] = tileSize*18;
					sprites[spriteIndex][1] = tileSize*14;
					sprites[spriteIndex][15] = 12;
				} else {
					sprites[spriteIndex][2] = tileSize*12;
					sprites[spriteIndex][1] = tileSize*14;
				}
				
				sprites[spriteIndex][4] = 0;
			} else {
				if (playerState[2] <= tileSize*15 && playerState[2] > tileSize*12
						&& viewRight > tileSize*17) {
					sprites[spriteIndex][2] = tileSize*15;
					sprites[spriteIndex][1] = 0;
					sprites[spriteIndex][15] = 11;
				} else if (playerState[2] > tileSize*15) {
					sprites[spriteIndex][2] = tileSize*18;
					sprites[spriteIndex][1] = tileSize*2;
					sprites[spriteIndex][15] = 12;
				} else {
					sprites[spriteIndex][1] = tileSize*3;
					sprites[spriteIndex][2] = tileSize*12;
				}
				
				sprites[spriteIndex][4] = 1;
			}
		} else if (sprites[spriteIndex][15] == 4) {
			if (sprites[spriteIndex][28] == 0) {
				
				if (playerState[2] <= tileSize*15 && viewLeft < (tileSize << 1)) {
					sprites[spriteIndex][2] = tileSize*15;
					sprites[spriteIndex][1] = tileSize*17 - 8;
					sprites[spriteIndex][15] = 13;
				} else if (playerState[2] <= tileSize*12) {
					sprites[spriteIndex][1] = tileSize*14 + 8;
					sprites[spriteIndex][2] = tileSize*12;
					sprites[spriteIndex][15] = 14;
				} else {
					sprites[spriteIndex][1] = tileSize*14 + 8;
					sprites[spriteIndex][2] = tileSize*18;
				}
				
				sprites[spriteIndex][4] = 0;
			} else {
				
				if (playerState[2] <= tileSize*15 && viewRight > tileSize*17) {
					sprites[spriteIndex][2] = tileSize*15;
					sprites[spriteIndex][1] = 0;
					sprites[spriteIndex][15] = 13;
				} else if (playerState[2] <= tileSize*12) {
					sprites[spriteIndex][1] = tileSize*3;
					sprites[spriteIndex][2] = tileSize*12;
					sprites[spriteIndex][15] = 14;
				} else {
					sprites[spriteIndex][1] = tileSize*2;
					sprites[spriteIndex][2] = tileSize*18;
				}
				
				sprites[spriteIndex][4] = 1;
			}
		}
		
		// Only the plain codes flip [28], so a special spawn keeps the same side for the next
		// call.
		if (sprites[spriteIndex][15] < 11) toggleFlag(spriteIndex);
		
		if (sprites[spriteIndex][15] == 0 || sprites[spriteIndex][15] == 13) sprites[spriteIndex][15] = 2;
		else if (sprites[spriteIndex][15] == 2 || sprites[spriteIndex][15] == 14) sprites[spriteIndex][15] = 3;
		else if (sprites[spriteIndex][15] == 3 || sprites[spriteIndex][15] == 11) sprites[spriteIndex][15] = 4;
		else if (sprites[spriteIndex][15] == 4 || sprites[spriteIndex][15] == 12) sprites[spriteIndex][15] = 0;
		
		sprites[spriteIndex][12] = 7;
	}
	
	/**
	 * Only the first call while [19] is 0 (and [3] is not 8) sets [19], records prevY in [14] and
	 * sets [3] to 2. Every call then copies the current [2] into [11] and passes 22 to moveSprite
	 * and landSprite.
	 */
	private void startAction(int spriteIndex, int dx, int dy, int prevX, int prevY) {
		if (sprites[spriteIndex][19] == 0 && sprites[spriteIndex][3] != 8) {
			sprites[spriteIndex][19] = 1; 
			sprites[spriteIndex][14] = prevY;
			sprites[spriteIndex][3] = 2; 
		}
		
		sprites[spriteIndex][11] = sprites[spriteIndex][2];
		
		moveSprite(spriteIndex, dx, 22);
		landSprite(22, spriteIndex, prevX, 0);
	}
	
	/**
	 * Returns true when the player's span overlaps the box widened by spriteWidths2 on the facing
	 * side (left for direction 0, right for 1) and playerState[2] lies in (y - currentHeight - 1 -
	 * extraOffset, y + bodyHeight - 5]. Example: y=200, currentHeight 24, bodyHeight 16, type not
	 * 12: player y 176 to 211 qualifies.
	 */
	private boolean isCollidingPlayer(int spriteIndex) {
		if (sprites[spriteIndex][0] != 12) extraOffset = 0;
		else extraOffset = 16;
		
		if (((viewRight >= sprites[spriteIndex][1] - spriteWidths2[sprites[spriteIndex][0]]
				&& viewLeft <= sprites[spriteIndex][1] + spriteWidth && sprites[spriteIndex][4] == 0) ||
				viewRight >= sprites[spriteIndex][1] && viewLeft <= sprites[spriteIndex][1] + spriteWidth +
				spriteWidths2[sprites[spriteIndex][0]] && sprites[spriteIndex][4] == 1)
				&& playerState[2] <= sprites[spriteIndex][2] + bodyHeight - 5 && playerState[2] > sprites[spriteIndex][2] -
				currentHeight - 1 - extraOffset) return true;
		
		return false;
	}
	
	private void toggleDirection(int spriteIndex) {
		if (sprites[spriteIndex][4] == 0) sprites[spriteIndex][4] = 1;
		else sprites[spriteIndex][4] = 0;
	}
	
	/**
	 * Direction 1 increases [1] for most types but decreases it for type 2, so type 2 moves
	 * mirrored. Afterwards [3] becomes 1 unless it holds 4 or 12.
	 */
	private void moveSprite(int spriteIndex, int speed) {
		if (sprites[spriteIndex][4] == 1) {
			if (sprites[spriteIndex][0] == 2) sprites[spriteIndex][1] -= speed;
			else sprites[spriteIndex][1] += speed;
		} else {
			if (sprites[spriteIndex][0] != 2) sprites[spriteIndex][1] -= speed;
			else sprites[spriteIndex][1] += speed;
		}
		
		if (sprites[spriteIndex][3] != 4 && sprites[spriteIndex][3] != 12)
			sprites[spriteIndex][3] = 1;
	}
	
	/**
	 * True only when dir is nonzero and the sprite has moved at least tolerance pixels away from
	 * [11] in its facing direction. Example: [11]=100, [1]=30, facing 0, tolerance 64 gives 70≥64,
	 * so it returns true. Passing dir 0 always yields false.
	 */
	private boolean hasClearPath(int spriteIndex, int dir, int tolerance) {
		if (dir != 0 && (sprites[spriteIndex][4] == 0 && sprites[spriteIndex][11] - sprites[spriteIndex][1] >= tolerance ||
				sprites[spriteIndex][4] == 1 && sprites[spriteIndex][1] - sprites[spriteIndex][11] >= tolerance))
			return true;
		return false;
	}
	
	/**
	 * Sets [15] to 1 and [3] to 0. Only when tickCounter on slot 14 with 12 returns true are [15]
	 * and [31] cleared and the direction flipped.
	 */
	private void resetState(int spriteIndex) {
		sprites[spriteIndex][15] = 1;
		sprites[spriteIndex][3] = 0;
		
		if (tickCounter(sprites[spriteIndex], 14, 12)) {
			sprites[spriteIndex][15] = 0;
			sprites[spriteIndex][31] = 0;
			toggleDirection(spriteIndex);
		}
	}
	
	/**
	 * Clamps x to [0, tick - spriteWidth - 1] before any column is computed from it.
	 */
	private void snapToGround(int spriteIndex) {
		if (sprites[spriteIndex][1] < 0) sprites[spriteIndex][1] = 0;
		else if (sprites[spriteIndex][1] + spriteWidth + 1 > tick)
			sprites[spriteIndex][1] = tick - spriteWidth - 1;
		
		// Scans each row the box covers. A blocking cell at the leading edge pushes x out of that
		// column, and setting row past the last row ends the scan. Example: facing 0 at x=37 with
		// tileSize 16 moves x to 48.
		for (int row = (sprites[spriteIndex][2] - currentHeight)/tileSize;
				row <= (sprites[spriteIndex][2] - 1)/tileSize; row++) {
			if (sprites[spriteIndex][4] == 0 && tileMap[sprites[spriteIndex][1]/tileSize][row][0] >= 0 
					&& (tileMap[sprites[spriteIndex][1]/tileSize][row][0] < solidTileMin
					|| tileMap[sprites[spriteIndex][1]/tileSize][row][0] > solidTileMax)) {
				sprites[spriteIndex][1] = ((sprites[spriteIndex][1]/tileSize)*tileSize) + tileSize;
				row = (((sprites[spriteIndex][2] - 1)/tileSize) + 1);
			} else if (sprites[spriteIndex][4] == 1 && tileMap[(sprites[spriteIndex][1] +
					spriteWidths[sprites[spriteIndex][0] + 2])/tileSize][row][0] >= 0 &&
					(tileMap[(sprites[spriteIndex][1] + spriteWidths[sprites[spriteIndex][0]
					+ 2])/tileSize][row][0] < solidTileMin || tileMap[(sprites[spriteIndex][1] +
					spriteWidths[sprites[spriteIndex][0] + 2])/tileSize][row][0] > solidTileMax)) {
				sprites[spriteIndex][1] = (((sprites[spriteIndex][1] + spriteWidths[sprites[spriteIndex][0] + 2])/tileSize)
						*tileSize) - spriteWidths[sprites[spriteIndex][0] + 2] - 1;
				row = (((sprites[spriteIndex][2] - 1)/tileSize) + 1);
			}
		}
		
		// If [19] is 0 and the cells under both bottom corners, 4 pixels in from each side, are
		// empty, [19] is set to 1.
		if (sprites[spriteIndex][19] == 0 &&
				tileMap[(sprites[spriteIndex][1] + 4)/tileSize][sprites[spriteIndex][2]/tileSize][0] == -1
				&& tileMap[(sprites[spriteIndex][1] + spriteWidth - 4)/tileSize]
				[sprites[spriteIndex][2]/tileSize][0] == -1)
			sprites[spriteIndex][19] = 1; 
	}
	
	/**
	 * [15] equal to 1 holds the sprite still for this call, but the edge and wall checks below
	 * still run.
	 */
	private void updatePhysics(int spriteIndex, int speed) {
		if (sprites[spriteIndex][15] != 1) moveSprite(spriteIndex, speed);
		
		// The labelled block lets an early break skip the ledge, edge and wall handling while
		// still reaching the [31] check at the end.
		inBounds:
		if (sprites[spriteIndex][1]/tileSize >= 0 &&
				(sprites[spriteIndex][1] + spriteWidth)/tileSize < mapCols &&
				(sprites[spriteIndex][2] - currentHeight)/tileSize >= 0
				&& sprites[spriteIndex][2]/tileSize < mapRows) {
		// the path check is skipped while the player is within the sprite's spriteSolid reach
		if (spriteSolid[sprites[spriteIndex][0]] == 0 || !((sprites[spriteIndex][4] == 0
				&& viewRight >= sprites[spriteIndex][1] - spriteSolid[sprites[spriteIndex][0]]
				&& viewLeft <= sprites[spriteIndex][1] + spriteWidth || sprites[spriteIndex][4] == 1
				&& viewRight >= sprites[spriteIndex][1]
				&& viewLeft <= sprites[spriteIndex][1] + spriteWidth + spriteSolid[sprites[spriteIndex][0]])
				&& playerState[2] <= sprites[spriteIndex][2] + bodyHeight - 5
				&& playerState[2] > sprites[spriteIndex][2] - currentHeight - 1)) {
			// Types 6, 8 and 9 use an 80-pixel path check. Other types pass dir 0, so their check
			// is always false, and type 7 is never checked.
			if (!paused3 && ((sprites[spriteIndex][0] == 6 && hasClearPath(spriteIndex, 1, 80)) ||
					(sprites[spriteIndex][0] == 9 && hasClearPath(spriteIndex, 1, 80)) ||
					(sprites[spriteIndex][0] == 8 && hasClearPath(spriteIndex, 1, 80)) ||
					(sprites[spriteIndex][0] != 6 && sprites[spriteIndex][0] != 8 && sprites[spriteIndex][0] != 7
					&& sprites[spriteIndex][0] != 9 && hasClearPath(spriteIndex, 0, 64)))) {
				if (sprites[spriteIndex][0] != 2) resetState(spriteIndex);
				break inBounds;
			}
		}

		// An empty cell (-1) below the leading or trailing corner means a ledge. Types other than
		// 2 call resetState, mark [31] and snap x back inside the tile; type 2 sets [15] to 1 and
		// [14] to 16.
		if (((sprites[spriteIndex][4] == 1 && sprites[spriteIndex][0] != 2) ||
				sprites[spriteIndex][4] == 0 && sprites[spriteIndex][0] == 2)
				&& tileMap[(sprites[spriteIndex][1] + spriteWidths[sprites[spriteIndex][0] + 2])/tileSize]
				[sprites[spriteIndex][2]/tileSize][0] == -1 || ((sprites[spriteIndex][4] == 0
				&& sprites[spriteIndex][0] != 2) || sprites[spriteIndex][4] == 1 && sprites[spriteIndex][0] == 2)
				&& tileMap[sprites[spriteIndex][1]/tileSize][sprites[spriteIndex][2]/tileSize][0] == -1) {
			if (sprites[spriteIndex][0] != 2) {
				resetState(spriteIndex);
				sprites[spriteIndex][31] = 1;
				
				if (sprites[spriteIndex][4] == 1)
					sprites[spriteIndex][1] = (((sprites[spriteIndex][1] +
					spriteWidths[sprites[spriteIndex][0] + 2])/tileSize)*tileSize) -
					spriteWidths[sprites[spriteIndex][0] + 2] - 1;
				else sprites[spriteIndex][1] = ((sprites[spriteIndex][1]/tileSize)*tileSize) + tileSize;
			} else {
				sprites[spriteIndex][15] = 1;
				sprites[spriteIndex][14] = 16;
			}
		} else if (((sprites[spriteIndex][4] == 0 && sprites[spriteIndex][0] != 2)
				|| (sprites[spriteIndex][4] == 1 && sprites[spriteIndex][0] == 2))
				&& sprites[spriteIndex][1] <= 0 ) {
			if (sprites[spriteIndex][0] != 2) {
				sprites[spriteIndex][4] = 1;
			} else sprites[spriteIndex][14] = 16;
		} else if (((sprites[spriteIndex][4] == 1 && sprites[spriteIndex][0] != 2)
				|| (sprites[spriteIndex][4] == 0 && sprites[spriteIndex][0] == 2))
				&& sprites[spriteIndex][1] + spriteWidths[sprites[spriteIndex][0] + 2] >= tick - 3) {
			if (sprites[spriteIndex][0] != 2) {
				sprites[spriteIndex][4] = 0;
			} else sprites[spriteIndex][14] = 16;
			
		} else {
			// Wall scan over the covered rows. It turns the sprite, or stops type 2, then places x
			// just clear of the blocking column.
			for (int row = (sprites[spriteIndex][2] - currentHeight)/tileSize;
					row <= (sprites[spriteIndex][2] - 1)/tileSize; row++) {
				if (((sprites[spriteIndex][4] == 0 && sprites[spriteIndex][0] != 2) || sprites[spriteIndex][4]
					== 1 && sprites[spriteIndex][0] == 2)
					&& tileMap[sprites[spriteIndex][1]/tileSize][row][0] >= 0 &&
					(tileMap[sprites[spriteIndex][1]/tileSize][row][0] < solidTileMin
					|| tileMap[sprites[spriteIndex][1]/tileSize][row][0] > solidTileMax)) {
					if (sprites[spriteIndex][0] != 2) {
						toggleDirection(spriteIndex);
					} else {
						sprites[spriteIndex][15] = 1;
						sprites[spriteIndex][14] = 16;
					}
					sprites[spriteIndex][1] = ((sprites[spriteIndex][1]/tileSize)*tileSize) + tileSize;
					row = (((sprites[spriteIndex][2] - 1)/tileSize) + 1);
				} else if (((sprites[spriteIndex][4] == 1 && sprites[spriteIndex][0] != 2)
					|| sprites[spriteIndex][4] == 0 && sprites[spriteIndex][0] == 2)
					&& ((tileMap[(sprites[spriteIndex][1] + spriteWidths[sprites[spriteIndex][0] + 2])/tileSize]
					[row][0] >= 0 && tileMap[(sprites[spriteIndex][1] + spriteWidths[sprites[spriteIndex][0]
					+ 2])/tileSize][row][0] < solidTileMin) || tileMap[(sprites[spriteIndex][1] +
					spriteWidth)/tileSize][row][0] > solidTileMax)){
					if (sprites[spriteIndex][0] != 2) toggleDirection(spriteIndex);
					else {
						sprites[spriteIndex][15] = 1;
						sprites[spriteIndex][14] = 16;
					}

					sprites[spriteIndex][1] = (((sprites[spriteIndex][1] +
							spriteWidths[sprites[spriteIndex][0] + 2])/tileSize)*tileSize) -
							spriteWidths[sprites[spriteIndex][0] + 2] - 1;
					row = (((sprites[spriteIndex][2] - 1)/tileSize) + 1);
				}
			}
			
			}
		}
		
		// While [31] stays 1, each call repeats resetState until tickCounter lets resetState clear
		// it.
		if (sprites[spriteIndex][31] == 1) resetState(spriteIndex);
	}
	
	private void updateMovement(int spriteIndex) {
		if (sprites[spriteIndex][0] != 5 ) {
			if (sprites[spriteIndex][1] < 0) {
				sprites[spriteIndex][1] = 0;
			} else if(sprites[spriteIndex][1] + spriteWidth + 1 > tick)
				sprites[spriteIndex][1] = tick - spriteWidth - 1;
		}
		
		// Scripted moves: types 9 and 10 in state 2, type 6 in state 13, state 5 for types other
		// than 4, 5 and 10, and states 12 and 4 for every type.
		if ((((sprites[spriteIndex][0] == 10) || 
				(sprites[spriteIndex][0] == 9)) && sprites[spriteIndex][3] == 2) ||
				sprites[spriteIndex][0] == 6 && sprites[spriteIndex][3] == 13 ||
				sprites[spriteIndex][3] == 5 && sprites[spriteIndex][0] != 4 &&
				sprites[spriteIndex][0] != 5 && sprites[spriteIndex][0] != 10 ||
				sprites[spriteIndex][3] == 12 || sprites[spriteIndex][3] == 4) {
			
			if (sprites[spriteIndex][3] == 5 || sprites[spriteIndex][3] == 12) {
				// [17] advances by one per call until it reaches the row length, after which no
				// more offset is applied. Direction 0 adds each delta and direction 1 subtracts
				// it.
				if ((sprites[spriteIndex][17] < animationSteps[sprites[spriteIndex][0] + 2][1].length)) {
					if (sprites[spriteIndex][4] == 0)
						sprites[spriteIndex][1] += animationSteps[sprites[spriteIndex][0] + 2][1][sprites[spriteIndex][17]];
					
					else sprites[spriteIndex][1] -= animationSteps[sprites[spriteIndex][0] + 2][1][sprites[spriteIndex][17]];

					sprites[spriteIndex][17]++; 
				}
			} else if (sprites[spriteIndex][3] == 4) {
				if ((sprites[spriteIndex][17] < animationSteps[sprites[spriteIndex][0] + 2][0].length)) {
					if (sprites[spriteIndex][4] == 0)
						sprites[spriteIndex][1] += animationSteps[sprites[spriteIndex][0] + 2][0][sprites[spriteIndex][17]];
					
					else sprites[spriteIndex][1] -= animationSteps[sprites[spriteIndex][0] + 2][0][sprites[spriteIndex][17]];

					sprites[spriteIndex][17]++; 
				}
			}
			
			// Types 16 and 5 skip clamping and collision entirely.
			if (sprites[spriteIndex][0] != 16 && sprites[spriteIndex][0] != 5) {
				if (sprites[spriteIndex][1] < 0) {
					sprites[spriteIndex][1] = 0;
				} else if (sprites[spriteIndex][1] + spriteWidth + 1 > tick)
					sprites[spriteIndex][1] = tick - spriteWidth - 1;
				
				for (int row = (sprites[spriteIndex][2] - currentHeight)/tileSize;
						row <= (sprites[spriteIndex][2] - 1)/tileSize; row++) {
					if ((sprites[spriteIndex][4] == 0 && (sprites[spriteIndex][3] == 5
							|| sprites[spriteIndex][3] == 12))
							|| (sprites[spriteIndex][4] == 1 && sprites[spriteIndex][3] != 5
							&& sprites[spriteIndex][3] != 12
							&& sprites[spriteIndex][3] != 4)) {
						
						// The first blocking column found from the left puts the box's right edge
						// one pixel before it. Example: col 5, tileSize 16, spriteWidth 12 gives
						// x=80-13=67. Setting col and row past their limits ends both loops.
						for (int col = sprites[spriteIndex][1]/tileSize;
								col <= (sprites[spriteIndex][1] + spriteWidth)/tileSize; col++) {
							if (tileMap[col][row][0] >= 0 && (tileMap[col][row][0] < solidTileMin
									|| tileMap[col][row][0] > solidTileMax)) {
								sprites[spriteIndex][1] = (col*tileSize) - spriteWidth - 1;
								col = (((sprites[spriteIndex][1] + spriteWidth)/tileSize) + 1);
								row = (((sprites[spriteIndex][2] - 1)/tileSize) + 1);
							}
						}
					} else if ((sprites[spriteIndex][4] == 1 && (sprites[spriteIndex][3] 
							== 5 || sprites[spriteIndex][3] == 12))
							|| (sprites[spriteIndex][4] == 0 && sprites[spriteIndex][3] != 5
							&& sprites[spriteIndex][3] != 12
							&& sprites[spriteIndex][3] != 4)) {
						for (int col = (sprites[spriteIndex][1] + spriteWidth)/tileSize;
								col >= sprites[spriteIndex][1]/tileSize; col--) {
							if (tileMap[col][row][0] >= 0 && (tileMap[col][row][0] < solidTileMin
									|| tileMap[col][row][0] > solidTileMax)) {
								// The first blocking column found from the right puts x one pixel
								// past it. Example: col 5 gives x=97.
								sprites[spriteIndex][1] = (col*tileSize) + tileSize + 1;
								col = ((sprites[spriteIndex][1]/tileSize) - 1);
								row = (((sprites[spriteIndex][2] - 1)/tileSize) + 1);
							}
						}
					}
				}
				
				// Types 11 and 12, type 9 while paused3 is set, type 10, and states 2 and 4 return
				// here and skip the ledge alignment below.
				if (((sprites[spriteIndex][0] == 9 || sprites[spriteIndex][0] == 12)
				|| sprites[spriteIndex][0] == 11) && !(sprites[spriteIndex][0] == 9 && !paused3)
						|| sprites[spriteIndex][0] == 10 || sprites[spriteIndex][3] == 2 ||
						sprites[spriteIndex][3] == 4) {
					return;
				} else if ((sprites[spriteIndex][4] == 0 && (sprites[spriteIndex][3] == 5
							|| sprites[spriteIndex][3] == 12)) || (sprites[spriteIndex][4] == 1
							&& sprites[spriteIndex][3] != 5 && sprites[spriteIndex][3] != 12)) {
					for (int col = sprites[spriteIndex][1]/tileSize;
							col <= (sprites[spriteIndex][1] + spriteWidth)/tileSize; col++) {
						if (tileMap[col][sprites[spriteIndex][2]/tileSize][0] == -1) {
							// Over an empty cell below, the box is shifted so its right edge sits
							// on that column's left boundary.
							sprites[spriteIndex][1] = (col*tileSize) - spriteWidth;
							col = (((sprites[spriteIndex][1] + spriteWidth)/tileSize) + 1);
						}
					}
				} else if ((sprites[spriteIndex][4] == 1 && (sprites[spriteIndex][3] == 5
						|| sprites[spriteIndex][3] == 12)) || (sprites[spriteIndex][4] == 0
						&& sprites[spriteIndex][3] != 5
						&& sprites[spriteIndex][3] != 12)) {
					for (int col = (sprites[spriteIndex][1] + spriteWidth)/tileSize;
							col >= sprites[spriteIndex][1]/tileSize; col--) {
						if (tileMap[col][sprites[spriteIndex][2]/tileSize][0] == -1) {
							// Over an empty cell below, the box is shifted so its left edge starts
							// at the next column.
							sprites[spriteIndex][1] = (col*tileSize) + tileSize;
							col = ((sprites[spriteIndex][1]/tileSize) - 1);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Moves value from [13] to [22], so their sum never changes. Example: 10 and 0 with value 3
	 * become 7 and 3.
	 */
	private void adjustCounters(int spriteIndex, int value) {
		sprites[spriteIndex][13] -= value;
		sprites[spriteIndex][22] += value;
	}
}
