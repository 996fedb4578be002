/*
 * Runs per-tick movement and state changes for a tile-based game whose actors are int arrays:
 * sprites for airborne actors, playerState for the player, sprites2 for enemies. moveSprite moves
 * an airborne sprite along an arc whose vertical step shrinks by 5 each tick, counted in column
 * 14. landSprite then scans the tile rows crossed since the previous y to snap the sprite onto a
 * tile and clear its airborne flag. walk, onPress and onRelease change playerState and the shared
 * flags. moveEnemy carries the player along with a moving enemy, and updateEnemyStates switches
 * enemies between paired states.
 */
import javax.microedition.lcdui.Image;

public final class GameCore {

    /**
     * Converts pixel coordinates to tile indices; with 16, a y of 200 falls in row 12.
     */
    int tileSize = 16;

    // Level and animation management
    public int level;
    private Image[][] animationFrames = new Image[3][];

    // Images
    private Image spriteSheet;
    Image background2;
    private Image overlayImage;

    //game flags
    public int[] flags = new int[70];
    /**
     * The columns used here are 1 for x, 2 for y, 3 for the action state and 4 for facing, where 1
     * means right.
     */
    public int[] playerState;
    int bonusScore;
    int timeLimit = 500;
    private int airTime;
    private int boundY1;
    private int boundY2;
    private int bottom;
    private int facing;
    private int holdTimer;

    /**
     * Indexed by sprite and then column: 0 is the type, 1 is x, 2 is y, 3 is the state, 4 is
     * facing, 11 is the lower bound of the landing scan, 14 is the tick count and 19 is the
     * airborne flag.
     */
    int[][] sprites;
    private int spriteWidth;
    private int mapRows;
    private int[] frameOffsets;
    /**
     * Enemy rows: 0 is the type, 1 is x, 2 is y, 3 is a frame index into frameOffsets, and 6 is
     * the state.
     */
    short[][] sprites2;
    private int[] boxHeights;
    /**
     * Indexed by column, then row, then layer; layer 0 holds the tile id that is compared against
     * solidTileMax.
     */
    private short[][][] tileMap;
    private int solidTileMax;

    public boolean onGround;
    public boolean autoFire;


    public final void moveSprite(int index, int deltaX, int deltaY) {
        if (sprites[index][19] == 1) {
            if (sprites[index][4] == 1) {
                // Handle right movement
                sprites[index][1] += deltaX;
            } else {
                // Handle left movement
                sprites[index][1] -= deltaX;
            }
            
            // The step is deltaY - 5 * ticks. With deltaY 20, tick 0 moves the sprite up 20, tick
            // 4 holds it still, and tick 6 moves it down 10.
            sprites[index][2] -= deltaY - sprites[index][14] * 5;
            // The tick count stops growing once the step drops below -35. With deltaY 20 it stops
            // at 12, so the sprite falls at most 40 pixels per call.
            if (deltaY - sprites[index][14] * 5 >= 0 || deltaY - sprites[index][14] * 5 >= -35) {
                // Apply gravity
                sprites[index][14] += 1; // Increase gravity effect
            }
        }
    }
    
    public final void landSprite(int yPosition, int spriteIndex, int animationState, int terrainFlag) {
        // Only airborne sprites that are moving downward can land
        if (sprites[spriteIndex][19] == 1) {
            // yPosition should match the deltaY given to moveSprite, so a landing is tried only
            // while the step is negative, that is, while the sprite is descending.
            if (yPosition - sprites[spriteIndex][14] * 5 < 0) {
                // Iterate through the vertical range to find the ground
                for (int row = sprites[spriteIndex][11] / tileSize; row <= sprites[spriteIndex][2] / tileSize; ++row) {
                    // The lower bound keeps the row - 1 lookup inside the map.
                    if (row - 1 >= 0 && row < mapRows) {
                        // Check terrain conditions
                        if ((terrainFlag == 0 && tileMap[(sprites[spriteIndex][1] + spriteWidth / 2) / tileSize][row][0] >= 0 && tileMap[(sprites[spriteIndex][1] + spriteWidth / 2) / tileSize][row - 1][0] <= solidTileMax)
                            || (terrainFlag == 1 && tileMap[(sprites[spriteIndex][1] + spriteWidth / 2) / tileSize][row][0] > solidTileMax)) {
                            // Only a row edge crossed during this tick counts, so the sprite is
                            // not pulled back onto a tile it has already passed.
                            if (sprites[spriteIndex][11] < row * tileSize) {
                                // Handle landing on the ground
                                sprites[spriteIndex][2] = row * tileSize;
                                sprites[spriteIndex][19] = 0;
                                // Resetting the tick count makes the next jump start at full
                                // upward speed.
                                sprites[spriteIndex][14] = 0;
                                // Type 11 keeps its landing animation in column 15; all other
                                // types use column 12.
                                if (sprites[spriteIndex][0] == 11) {
                                    sprites[spriteIndex][15] = animationState;
                                } else {
                                    sprites[spriteIndex][12] = animationState;
                                }
                                if (sprites[spriteIndex][0] == 9 && sprites[spriteIndex][2] == 12 * tileSize) {
                                    sprites[spriteIndex][12] = 3;
                                }
                                // State 6 survives a landing; every other state becomes 8.
                                if (sprites[spriteIndex][3] != 6) {
                                    sprites[spriteIndex][3] = 8; // Switch to landing state
                                }
                                row = sprites[spriteIndex][2] / tileSize + 1; // Jump out of the loop
                            }
                        }
                    }
                }
            }
        }
    }


	/**
	 * direction is a distance in pixels; its sign comes from playerState[4], and flags[32] records
	 * 1 for right or 2 for left.
	 */
	public final void walk(int direction) {
        if (playerState[4] == 1) {
            flags[32] = 1; // Walking right
            playerState[1] += direction; // Move to the right
        } else {
            flags[32] = 2; // Walking left
            playerState[1] -= direction; // Move to the left
        }

        // The position has already changed by this point, so these states block only the change to
        // the walking state.
        if (playerState[3] == 4 || playerState[3] == 10 || playerState[3] == 2 || playerState[3] == 3 || onGround) {
            // States that walking must not override
            return;
        }

        if (playerState[3] == 6 || playerState[3] == 9) {
            playerState[3] = 9;
        } else {
            // Set to walking state
            playerState[3] = 1;
        }
    }


	/**
	 * Only the first press stores power, latches onGround and the facing, and starts a 7-tick
	 * hold; later presses change only the state. State 5 is never overridden.
	 */
	public final void onPress(int power) {
	    if (!onGround) {
	        airTime = power;
	        onGround = true;
	        facing = playerState[4]; // Set the facing direction based on player's state
	        holdTimer = 7; // Set timer for action duration
	    }

	    if (playerState[3] != 5) {
	        playerState[3] = 2;
	    }
	}
    
    private void onRelease(int stamina) {
        // Only after a press and before a second release
        if (onGround && !autoFire) {
            airTime = stamina;
            autoFire = true;
            facing = playerState[4]; // Set the direction the player is facing
            holdTimer = 7; // Set timer for action duration
        }

        // Update the player's state
        if (playerState[3] != 5) {
            playerState[3] = 11;
        }
    }

    
    private void moveEnemy(int index, int deltaX, int deltaY) {
        // Check if the player is colliding with the enemy
        if (hitTest(index, boundY1, boundY2, bottom)) {
            // Check if the player's position matches the enemy's position
            if (playerState[2] == sprites2[index][2] + frameOffsets[sprites2[index][3]]) {
                // Move the player along with it
                playerState[1] += deltaX;
                playerState[2] += deltaY;
            }
        }
        
        // Move the enemy based on provided offsets
        sprites2[index][1] += deltaX;
        sprites2[index][2] += deltaY;
    }
    
    
    private void updateEnemyStates(int index) {
        // Iterate through all sprites to update their states
        for (int enemyIndex = 0; enemyIndex < sprites2.length - 4; enemyIndex++) {
            if (sprites2[enemyIndex][0] == 12 || sprites2[enemyIndex][0] == 14) {
                // These flags are written again for every type 12 or 14 entry the loop finds.
                flags[9] = 1;
                flags[15] = 0;
                flags[16] = 0;
                
                // Check if the specified sprite is in state 3
                if (sprites2[index][6] == 3) {
                    if (sprites2[enemyIndex][6] == 1 || sprites2[enemyIndex][6] == 4) {
                        sprites2[enemyIndex][3] = 15;
                        
                        // Adjust position if the enemy is not in state 4
                        if (sprites2[enemyIndex][4] == 0 && sprites2[enemyIndex][6] != 4) {
                            // When column 4 is 0, switching to frame 15 shifts y by boxHeights[14]
                            // - boxHeights[15].
                            sprites2[enemyIndex][2] += (boxHeights[14] - boxHeights[15]);
                        }
                        
                        sprites2[enemyIndex][6] = 2; // Update the state
                    }
                } else if (sprites2[enemyIndex][6] == 3 || sprites2[enemyIndex][6] == 2) {
                    sprites2[enemyIndex][3] = 15;
                    
                    // Adjust position if the enemy is not in state 2
                    if (sprites2[enemyIndex][4] == 0 && sprites2[enemyIndex][6] != 2) {
                        // Same adjustment as above, but using boxHeights[16].
                        sprites2[enemyIndex][2] += (boxHeights[16] - boxHeights[15]);
                    }
                    
                    sprites2[enemyIndex][6] = 4; // Update the state
                }
            }
        }
    }

}
