/*
 * Moves enemies, keeps them on solid ground, resolves hits on them and computes the damage dealt,
 * with a small pool of floating damage numbers. Each enemy is a row of entities read through fixed
 * slots: 0 type, 1 x, 2 bottom y, 3 state and 4 facing. moveEntity walks an enemy and turns it at
 * ledges, walls and level edges. snapToTiles applies scripted steps from movementPatterns and
 * pushes the enemy back out of solid tiles. hitEntity tests a hit box against the view box, sets
 * hurt or stagger states, and calls calculateDamage. That call leaves its result in damageDealt
 * and critFlag, which the damage text and health update then read.
 */
import javax.microedition.lcdui.Image;

public final class GameState {
	int tileSize = 12;
	public String label;
	public int stage;
	public Image[] iconImages;
	private Image background;
	public Image[] itemImages;
	private Image[] tileImages = new Image[25];
	public Image[] effectImages2;
	public GameScreen2 renderer;
	public int stage2;
	int boostFlag;
	/**
	 * Slots read here: 0 and 5 select the per-area tables, 1 is x, 2 is y, 3 is the action state
	 * and 4 is facing.
	 */
	public int[] playerState;
	int cameraTargetX;
	public int attackPower;
	public int weaponIndex2;
	public int[] weaponLevels;
	int energy;
	int animTimer;
	private int damageDealt;

	/**
	 * Per-weapon percentage of damage lost for each level the weapon's level trails the target's
	 * level in slot 21.
	 */
	private int[] decayRates;
	private int damageScale;
	/**
	 * Indexed as [weapon][row][level-1]: row 0 holds the base attack added to attackPower, row 1
	 * the damage scale in percent, and row 4 the critical chance compared with randomInt(100).
	 */
	short[][][] weaponTable;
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
	private int bottomPadding;
	/**
	 * Twelve slots, allocated on first use, each holding value, x, y, age and critical flag; a
	 * null slot is free.
	 */
	private short[][] damageNumbers;
	private byte[] entityHeights;

	private int[] itemTypes;
	int[][] entities;
	private int enemyWidth;
	private int entityHeight;
	public int cameraX;

	public int levelWidth;
	private int mapHeight;
	private int mapWidth;
	int gravity;
	/**
	 * Indexed [column][row][0]: -1 marks an empty cell with no ground. Values from blockTileMin to
	 * blockTileMax can be walked through. Any other non-negative value blocks movement.
	 */
	private short[][][] tileFlags;
	private int blockTileMin;

	private int blockTileMax;

	private int[][] coins;
	private boolean bossActive;
	private boolean hasShield;
	private boolean actionLocked;
	/**
	 * Indexed by entity type plus 2: row 0 is the per-frame x step for state 4, and row 1 is the
	 * step for states 5 and 12.
	 */
	private byte[][][] movementPatterns;

	private int critFlag;
	/**
	 * Direction 0 always yields false; otherwise it is true when the entity has moved at least
	 * distance away from slot 11, measured in the direction it faces.
	 */
	private boolean hasClearance(int index, int direction, int distance) {
		if (direction!=0&&((entities[index][4]==0 && entities[index][11]-entities[index][1]>=distance )|| (entities[index][4]==1 && entities[index][1]-entities[index][11]>=distance))) {
			return true;
		} else {
			return false;
		}
	}
	/**
	 * Holds the entity idle in state 0 with slot 15 set. Only when advanceIntCounter reports true
	 * for slot 14 against 12 does it clear the pause flags in slots 15 and 31 and turn the entity
	 * around.
	 */
	private void resetEntity(int index){
		entities[index][15]=1;
		entities[index][3]=0;
		if (advanceIntCounter(entities[index], 14, 12)) {
			entities[index][15]=0;
			entities[index][31]=0;
			toggleFacing(index);
		}
	}
	/**
	 * Walks the entity unless slot 15 marks it paused. It then checks the cell under its leading
	 * foot and the cells beside its body. Type 2 treats the opposite edge as leading, so every
	 * test swaps facing 0 and 1 for it.
	 */
	private void moveEntity(int index, int offset) {
		if (entities[index][15]!=1) {
			moveEnemy(index, offset);
		}
		// An entity whose box reaches outside the tile map skips all tile checks, so tileFlags is
		// never indexed out of range.
		if (entities[index][1]/tileSize<0||(entities[index][1]+enemyWidth)/tileSize>=mapWidth||(entities[index][2]-entityHeight)/tileSize<0||entities[index][2]/tileSize>=mapHeight) {
		}
		else{
			// the tile checks run when the player is close, when the boss is active or when no clearance applies
			if (entityHeights[entities[index][0]]!=0&&(entities[index][4]==0&&boxRight>=entities[index][1]-entityHeights[entities[index][0]]&&boxLeft<=entities[index][1]+enemyWidth ||entities[index][4]==1&&boxRight>=entities[index][1]&&boxLeft<=entities[index][1]+enemyWidth+entityHeights[entities[index][0]])&&playerState[2]<=entities[index][2]+bottomPadding-5&&playerState[2]>entities[index][2]-entityHeight-1||bossActive||!(entities[index][0]==6&&hasClearance(index, 1, 80)||entities[index][0]==9&&hasClearance(index, 1, 80)||entities[index][0]==8&&hasClearance(index, 1, 80)||(entities[index][0]!=6&&entities[index][0]!=8&&entities[index][0]!=7&&entities[index][0]!=9&&hasClearance(index, 0, 64)))) {
				// An empty cell under the leading edge is a ledge: most types stop, pause and are
				// pulled back onto the last tile, while type 2 only sets its pause flag with slot
				// 14 at 16.
				if((entities[index][4]==1&&entities[index][0]!=2||entities[index][4]==0&&entities[index][0]==2)&&tileFlags[(entities[index][1]+spriteWidths[entities[index][0]+2])/tileSize][entities[index][2]/tileSize][0]==-1||((entities[index][4]==0&&entities[index][0]!=2||entities[index][4]==1&&entities[index][0]==2)&&tileFlags[entities[index][1]/tileSize][entities[index][2]/tileSize][0]==-1)){
					if (entities[index][0]!=2) {
						resetEntity(index);
						entities[index][31]=1;
						if (entities[index][4]==1) {
							// With tileSize 12, x 30 and a sprite width of 20, x becomes
							// (50/12)*12-20-1 = 27, so the front edge sits one pixel inside column
							// 3.
							entities[index][1] = (entities[index][1]+spriteWidths[entities[index][0]+2])/tileSize*tileSize-spriteWidths[entities[index][0]+2]-1;
						}
						else{
							entities[index][1] = entities[index][1]/tileSize*tileSize+tileSize;
						}
					} else {
						entities[index][15]=1;
						entities[index][14]=16;
					}
				}
				else if((entities[index][4]==0&&entities[index][0]!=2||entities[index][4]==1&&entities[index][0]==2)&&entities[index][1]<=0){
					if (entities[index][0]!=2) {
						entities[index][4]=1;
					} else {
						entities[index][14]=16;
					}
				}
				else if ((entities[index][4]==1&&entities[index][0]!=2||entities[index][4]==0&&entities[index][0]==2)&&entities[index][1]+spriteWidths[entities[index][0]+2]>=levelWidth-3) {
					if (entities[index][0]!=2) {
						entities[index][4]=0;
					} else {
						entities[index][14]=16;
					}
				}
				else{
					// Scans every row the body covers. Assigning past the last row ends the loop
					// after the first wall found, so one frame produces only one turn and one
					// push.
					for (int row = (entities[index][2]-entityHeight)/tileSize; row <= (entities[index][2]-1)/tileSize; row++) {
						if ((entities[index][4]==0&&entities[index][0]!=2||entities[index][4]==1&&entities[index][0]==2)&&tileFlags[entities[index][1]/tileSize][row][0]>=0 && (tileFlags[entities[index][1]/tileSize][row][0]<blockTileMin || tileFlags[entities[index][1]/tileSize][row][0]>blockTileMax) ) {								
							if (entities[index][0]!=2) {
								toggleFacing(index);
							} else {
								entities[index][15]=1;
								entities[index][14]=16;
							}
							// Moves the left edge to the start of the next column, clear of the
							// blocking cell.
							entities[index][1] = entities[index][1]/tileSize*tileSize + tileSize;
							row = (entities[index][2]-1)/tileSize+1;
						}
						else if ((entities[index][4]==1&&entities[index][0]!=2||entities[index][4]==0&&entities[index][0]==2)&&(tileFlags[(entities[index][1]+spriteWidths[entities[index][0]+2])/tileSize][row][0]>=0 && tileFlags[(entities[index][1]+spriteWidths[entities[index][0]+2])/tileSize][row][0] < blockTileMin|| tileFlags[(entities[index][1]+enemyWidth)/tileSize][row][0]>blockTileMax)) {
							if (entities[index][0]!=2) {
								toggleFacing(index);
							} else {
								entities[index][15]=1;
								entities[index][14]=16;
							}
							entities[index][1] = (entities[index][1]+spriteWidths[entities[index][0]+2])/tileSize*tileSize - spriteWidths[entities[index][0]+2]-1;
							row = (entities[index][2]-1)/tileSize+1;
						}
					}
				}
			} else if (entities[index][0]!=2) {
				resetEntity(index);
			}
		}
		// Slot 31 keeps the ledge pause running on later frames until resetEntity clears it.
		if (entities[index][31]==1) {
			resetEntity(index);
		}
	}
	/**
	 * Clamps x inside the level, then advances scripted knockback or attack motion one step per
	 * call. Afterwards it pushes the entity out of any solid tiles and back off empty cells.
	 */
	private void snapToTiles(int index) {
		if (entities[index][0]!=5) {
			if (entities[index][1] < 0) {
				entities[index][1] = 0;
			} else if (entities[index][1]+enemyWidth+1 > levelWidth)
				entities[index][1] = levelWidth-enemyWidth-1;
		}
		if ((entities[index][0]==10||entities[index][0]==9)&&entities[index][3]==2||entities[index][0]==6&&entities[index][3]==13||entities[index][3]==5&&entities[index][0]!=4&&entities[index][0]!=5&&entities[index][0]!=10||entities[index][3]==12||entities[index][3]==4) {
			if (entities[index][3]==5||entities[index][3]==12) {
				// Slot 17 is the step index; once it passes the pattern's length the motion stops,
				// and hitEntity resets it to 0 to replay the pattern.
				if (entities[index][17]<movementPatterns[entities[index][0]+2][1].length) {
					if (entities[index][4]==0) {
						entities[index][1]+=movementPatterns[entities[index][0]+2][1][entities[index][17]];
					} else {
						entities[index][1]-=movementPatterns[entities[index][0]+2][1][entities[index][17]];
					}
					entities[index][17]++;
				}
			} else if(entities[index][3]==4&&entities[index][17]<movementPatterns[entities[index][0]+2][0].length){
				if (entities[index][4]==0) {
					entities[index][1]+=movementPatterns[entities[index][0]+2][0][entities[index][17]];
				} else {
					entities[index][1]-=movementPatterns[entities[index][0]+2][0][entities[index][17]];
				}
				entities[index][17]++;
			}
			if(entities[index][0]==16||entities[index][0]==5){

			} else {
				if (entities[index][1] < 0) {
					entities[index][1] = 0;
				} else if (entities[index][1]+enemyWidth+1 > levelWidth)
					entities[index][1] = levelWidth-enemyWidth-1;
				// The facing and state decide which side is tested. The first branch scans columns
				// left to right and stops the right edge before the wall. The second scans right
				// to left and stops the left edge after it.
				for (int row = (entities[index][2]-entityHeight)/tileSize; row <= (entities[index][2]-1)/tileSize; row++) {
					if ((entities[index][4]==0&&(entities[index][3]==5||entities[index][3]==12))||(entities[index][4]==1&&entities[index][3]!=5&&entities[index][3]!=12&&entities[index][3]!=4)) {
						for (int col = entities[index][1]/tileSize; col <= (entities[index][1]+enemyWidth)/tileSize; col++) {
							if (tileFlags[col][row][0]>=0&&(tileFlags[col][row][0] < blockTileMin || tileFlags[col][row][0] > blockTileMax)) {
								// With tileSize 12, enemyWidth 20 and a wall in column 5, x
								// becomes 60-20-1 = 39, so the right edge at 59 stays just left of
								// the wall at 60.
								entities[index][1] = col*tileSize-enemyWidth-1;
								row = (entities[index][2]-1)/tileSize+1;
								col = (entities[index][1]+enemyWidth)/tileSize+1;
							}
						}
					}
					else if ((entities[index][4]==1&&(entities[index][3]==5||entities[index][3]==12))||(entities[index][4]==0&&entities[index][3]!=5&&entities[index][3]!=12&&entities[index][3]!=4)) {
						for (int col = (entities[index][1]+enemyWidth)/tileSize; col >= entities[index][1]/tileSize; col--) {
							if (tileFlags[col][row][0]>=0&&(tileFlags[col][row][0] < blockTileMin || tileFlags[col][row][0] > blockTileMax)) {
								entities[index][1] = col*tileSize+tileSize+1;
								row = (entities[index][2]-1)/tileSize+1;
								col = entities[index][1]/tileSize-1;
							}
						}
					}
				}
				// Types 10, 11 and 12, type 9 while the boss is active, and states 2 and 4 skip
				// the ledge check, so they may end a step over an empty cell.
				if ((entities[index][0]==9||entities[index][0]==12||entities[index][0]==11)&&!(entities[index][0]==9 && !bossActive)||entities[index][0]==10||entities[index][3]==2||entities[index][3]==4) {

				} else {
					if ((entities[index][4]==0&&(entities[index][3]==5||entities[index][3]==12))||(entities[index][4]==1&&entities[index][3]!=5&&entities[index][3]!=12)) {
						for (int col = entities[index][1]/tileSize; col <= (entities[index][1]+enemyWidth)/tileSize; col++) {
							// A cell with no ground under the feet pulls the entity back so its
							// body ends on the tile edge.
							if (tileFlags[col][entities[index][2]/tileSize][0]==-1) {
								entities[index][1] = col*tileSize-enemyWidth;
								col = (entities[index][1]+enemyWidth)/tileSize+1;
							}
						}
					}
					else if ((entities[index][4]==1&&(entities[index][3]==5||entities[index][3]==12))||(entities[index][4]==0&&entities[index][3]!=5&&entities[index][3]!=12)) {
						for (int col = (entities[index][1]+enemyWidth)/tileSize; col >= entities[index][1]/tileSize; col--) {
							if (tileFlags[col][entities[index][2]/tileSize][0]==-1) {
								entities[index][1] = col*tileSize+tileSize;
								col = entities[index][1]/tileSize-1;
							}
						}
					}
				}

			}
		}
	}
	private void reduceHealth(int index, int amount){
		// Slot 22 accumulates damage taken since the last stagger; hitEntity compares it with a
		// third of itemTypes for the type.
		entities[index][13]-=amount;
		entities[index][22]+=amount;
	}
	private void addDamageText(int value, int x, int y, int critical){
		int i;
		// Finds the first free slot and fills it; when all twelve are in use the number is
		// dropped.
		if (null==damageNumbers) {
			damageNumbers = new short[12][];
		}
		if (null!=damageNumbers) {
			for (i = 0; i < damageNumbers.length; i++) {
				if (null==damageNumbers[i]) {
					damageNumbers[i]= new short[5];
					damageNumbers[i][0]=(short)value;
					damageNumbers[i][1]=(short)x;
					damageNumbers[i][2]=(short)y;
					damageNumbers[i][4]=(short)critical;
					// Setting i to the length ends the loop, so one call fills at most one slot.
					i=damageNumbers.length;
				}
			}
		}
	}
	/**
	 * Each call raises every live number by 4 pixels and ages it. A number is freed on its sixth
	 * call, after rising 24 pixels.
	 */
	private void updateDamageTexts(){
		if (null!=damageNumbers) {
			for (int i = 0; i < damageNumbers.length; i++) {
				if (null!=damageNumbers[i]) {
					damageNumbers[i][3]++;
					damageNumbers[i][2]-=4;
					if (damageNumbers[i][3]>=6) {
						damageNumbers[i]=null;
					}
				}
			}
		}

	}
	/**
	 * Ignores the hit when the box misses the view box. It also ignores it when slot 12 is 9999 or
	 * more, or when slot 18 already records a hit. Otherwise it marks slot 18 with 1 for side 0 or
	 * 2 for any other side, which blocks repeat hits until slot 18 is cleared again.
	 */
	private void hitEntity(int top, int bottom, int left, int right, int index, int tile, int side) {
		if (top>viewBottom||bottom<=viewTop||left>viewRight||right<viewLeft||entities[index][12]>=9999||entities[index][18]!=0) {
			
		} else {
			if (side==0) {
				entities[index][18]=1;
			} else {
				entities[index][18]=2;
			}
			// State 2, type 13 and a shielded type 16 keep their state; the others usually enter
			// the hurt state 4.
			if (entities[index][3]==2||entities[index][0]==13||(hasShield&&entities[index][0]==16)) {

			} else{
				if (entities[index][3]!=6&&entities[index][3]!=25&&entities[index][3]<13||entities[index][3]==6&&!(entities[index][0]==9||entities[index][0]==11||entities[index][0]==16||entities[index][0]==12)) {
					entities[index][3]=4;
				}
				else if (entities[index][3]==13&&(entities[index][0]==0||entities[index][0]==1||entities[index][0]==2)&&entities[index][7]>=1&&entities[index][7]<=4) {
					entities[index][3]=4;
				}
			}
			if(entities[index][23]==-1 && entities[index][0]!=1&&entities[index][0]!=4&&entities[index][0]!=5&&entities[index][0]!=10&&!(entities[index][0]>=13&&entities[index][0]<=15)){
				entities[index][23]=0;
			}
			// Runs only while slot 26 is -1. It places the hit effect in slots 24 and 25 from the
			// overlap of the hit box and the view box, clipped to whichever edges stick out.
			if (entities[index][26]==-1) {
				entities[index][26]=0;
				if (left>=viewLeft&&right<=viewRight) {
					entities[index][24]=(left+right)/2;
				} else if(left<viewLeft&&right>viewRight){
					entities[index][24]=entities[index][2]+spriteHeights[entities[index][0]+2]/2;
				} else if (left>=viewLeft&&right>viewRight) {
					entities[index][24]=(left+viewRight)/2;
				} else {
					entities[index][24]=(right+viewLeft)/2;
				}
				if (top>=viewTop&&bottom<=viewBottom) {
					entities[index][25]=(top+bottom)/2;
				} else if(top<viewTop&&bottom>viewBottom){
					entities[index][25]=(viewTop+viewBottom)/2;
				} else if (top>=viewTop&&bottom>viewBottom) {
					entities[index][25]=(top+viewBottom)/2;
				} else {
					entities[index][25]=(bottom+viewTop)/2;
				}
				if (side==0) {
					entities[index][27]=2;
				} else {
					entities[index][27]=1;
				}
			}
			if (side==1) {
				// Slot 3 of that coins row is set to 100 for side 1 hits.
				coins[tile][3]=100;
			}
			// Must run before the text and the health update, which both read the damageDealt it
			// writes.
			calculateDamage(side, index);
			if (entities[index][0]==16&&(entities[index][0]!=16||entities[index][2]<=tileSize*15)) {
				// The text is centred on the entity, about 20 to 30 pixels above the sprite top,
				// with randomInt adding vertical jitter.
				addDamageText(damageDealt, entities[index][1]+enemyWidth/2-21, entities[index][2]-spriteHeights[entities[index][0]+2]/2-15-20-randomInt(10), critFlag);

			} else {
				addDamageText(damageDealt, entities[index][1]+enemyWidth/2-21, entities[index][2]-spriteHeights[entities[index][0]+2]-20-randomInt(10), critFlag);
			}
			reduceHealth(index, damageDealt);
			// A type below 11 other than type 1 and the active boss staggers once the damage taken
			// reaches a third of its itemTypes entry. For example, an entry of 90 staggers after
			// 30 damage, entering state 12 with its counters cleared.
			if (entities[index][0]!=1&&entities[index][0]<11&&!(entities[index][0]==9&&bossActive)&&entities[index][22]>=itemTypes[entities[index][0]]/3&&entities[index][13]>0&&entities[index][3]==4) {
				entities[index][22]=0;
				entities[index][3]=12;
				entities[index][15]=0;
				entities[index][14]=0;
				entities[index][31]=0;
				// Faces 0 when the player's right edge is left of the enemy's right edge; state 12
				// with facing 0 adds to x in snapToTiles, so the knockback carries it away from
				// the player.
				if (playerState[1]+spriteWidths[0]<entities[index][1]+enemyWidth) {
					entities[index][4]=0;
				} else {
					entities[index][4]=1;
				}
				
			}
			if (playerState[3]==4||playerState[3]==12) {
				advanceCounter(entities[index], 2);
			}
			if ((entities[index][13]>0||entities[index][0]==1)&&!(entities[index][0]==9&&bossActive)&&entities[index][0]<11) {
				// When the player faces the same way as the enemy and is past its far edge, slots
				// 12 and 16 are cleared, and type 1 also turns around.
				if (playerState[4]==entities[index][4]&&(playerState[4]==1&&boxRight<entities[index][1]+enemyWidth||playerState[4]==0&&boxLeft>entities[index][1])&&entities[index][12]!=0&&(entities[index][15]==0||entities[index][12]!=1)) {
					entities[index][12]=0;
					entities[index][16]=0;
					if (entities[index][0]==1) {
						toggleFacing(index);
					} 
					

				}
			}

			entities[index][17]=0;
			if (entities[index][0]==7&&entities[index][12]!=0||entities[index][0]==9&&bossActive&&entities[index][12]==1) {
				entities[index][12]=0;
				entities[index][16]=0;
			}

			if (entities[index][0]==16) {
				if (entities[index][12]==4&&entities[index][15]==2&&(playerState[3]==19||playerState[3]==20)) {
					entities[index][12]=5;
					entities[index][15]=0;
					entities[index][14]=0;
				}
			} else if (entities[index][0]==13&&entities[index][3]>=21&&entities[index][3]<=23) {
				entities[index][16]++;
				for (int i = 0; i < entities.length; i++) {
					if (entities[i][0]==14||entities[i][0]==15) {
						entities[i][16]++;
					}
				}
			}
		}

	}
	/**
	 * Damage is attackPower plus the weapon's base for its level, times the scale percent, then
	 * cut for level gaps, halved, thirded or divided by ten for certain types. It is doubled on a
	 * critical, trimmed by a random few percent and kept at least 1.
	 */
	private void calculateDamage(int side, int index){
	
        critFlag=0;
        if(playerState[3] != 20 && playerState[3] != 23 && side == 0){
            damageScale = 100;
        }
        else{
            // weaponLevels for the current weapon must be at least 1, since it is used as level
            // minus 1.
            damageScale = weaponTable[weaponIndex2][1][weaponLevels[weaponIndex2]-1];
        }

        if(weaponLevels[weaponIndex2] < entities[index][21] && !(playerState[3] == 20 && side == 0)){
            if((entities[index][0] < 11 && entities[index][0]!=9) || !actionLocked){
                // With attackPower 20, base 10, scale 100, a gap of 2 and decay 15, damage is
                // 30*100*70/10000 = 21.
                damageDealt = (attackPower + weaponTable[weaponIndex2][0][weaponLevels[weaponIndex2]-1])*damageScale*(100-(entities[index][21]-weaponLevels[weaponIndex2])*decayRates[weaponIndex2])/10000;
            }
            else{
                damageDealt = (attackPower + weaponTable[weaponIndex2][0][weaponLevels[weaponIndex2]-1])*damageScale/100;
            }
        }
        else{
            damageDealt = (attackPower + weaponTable[weaponIndex2][0][weaponLevels[weaponIndex2]-1])*damageScale/100;
		}
        // Type 1 takes a third, and an unlocked shielded type 16 a tenth, except when the player's
        // action state is 19 or 20.
        if(((entities[index][0] == 16 && hasShield && !actionLocked) || entities[index][0] == 1) && (playerState[3] != 19&&playerState[3] != 20)){
            if (entities[index][0] == 1) {
                damageDealt/=3;
            } else {
                damageDealt/=10;
			}
        }
        
        // The critical check uses <=, and boostFlag 1 forces it.
        if(randomInt(100) <= weaponTable[weaponIndex2][4][weaponLevels[weaponIndex2]-1] || boostFlag==1){
            damageDealt <<= 1;
            critFlag=1;
        }
		// Removes up to randomInt(6) percent; for example 21*97/100 gives 20 after integer
		// division.
		damageDealt = damageDealt*(100-randomInt(6))/100;
		
		// Against the active boss or types 12 and above, weapons 0 and 1 are halved. The exception
		// is weapon 0 against any type other than 9, which takes a third.
		if (((entities[index][0] == 9 && bossActive) || entities[index][0]>=12) && weaponIndex2 <= 1) {
			if (weaponIndex2==1||entities[index][0]==9) {
				damageDealt/=2;
			} else {
				damageDealt/=3;
			}
		}
        if(damageDealt<1){
            damageDealt=1;
        }

	}

	/**
	 * A one-element entry in blockMapAlt for the current area means no goal, so false; otherwise
	 * it is true only when the goal fields and zone fields meet all four comparisons.
	 */
	private boolean inFinishZone() {
		if (blockMapAlt[playerState[0]][playerState[5]].length != 1) {
			if (goalLeft<=zoneBottom&&goalRight>zoneTop&&goalTop<=zoneLeft&&goalBottom>=zoneRight) {
				return true;
			}
			else{
				return false;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Returns false when the area's attackData entry has one element; otherwise it compares the
	 * effect box with the four arguments in the order the parameters are named.
	 */
	private boolean inTrapArea(int top, int right, int bottom, int left) {

		if (attackData[playerState[0]][playerState[5]].length == 1) {
			return false;
		} else {
			if (effectLeft<=right&&effectTop>=top&&effectBottom<=left&&effectRight>=bottom) {
				return true;
			} else {
				return false;
			}
		}
	}
	/**
	 * Same test as inTrapArea, but reads blockMapAlt and the goal box.
	 */
	private boolean inGoalArea(int top, int right, int bottom, int left) {

		if (blockMapAlt[playerState[0]][playerState[5]].length == 1) {
			return false;
		} else {
			if (goalLeft<=right&&goalRight>=top&&goalTop<=left&&goalBottom>=bottom) {
				return true;
			} else {
				return false;
			}
		}
	}
}
