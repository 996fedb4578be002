/*
 * Runs one tick of enemy and NPC logic: every row of sprites is an int record whose slots hold
 * kind, position, facing, behaviour state, life and counters, and updateSprites walks each row
 * once. For each sprite it sets activation from the camera window and runs the kind-specific
 * behaviour state machine. It then advances animation, tests hits from the player's attack box,
 * bullets and shots through tryAttack, and applies contact damage through damagePlayer. Deaths add
 * score, place a drop from the current stage's table and hand out boss rewards gated by
 * bossProgress. computeBounds is called once before the loop, and the attack box and view edges it
 * precedes are not recomputed inside the loop.
 */
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public final class GameCore
{
	/**
	 * Pixel size of one tile; behaviour ranges are multiples of it, e.g. the kind-4 range
	 * 5*tileSize is 80 px and the kind-5 range 6*16+16/2 is 104 px.
	 */
	int tileSize=16;
	public String caption;
	public int level;
	private Image[] spriteImages;
	private Image[][] imageGroups=new Image[3][];
	Image[] effectImages;
	Image image;
	public Image[] iconImages;
	private Image[] itemImages;
	public GameCanvas canvas;
	private InputStream input;
	private short[][][] frameData;
	private byte[][] actionFrames=
			{
			{18,19,20,21},
			{14,15,16,17},
			{11,12,13},
			{0,1,2,3},
			{4,5,6,7},
			{8,9,10},
			{15,17}
			};
	
	int scoreMode;
	public int[] player;
	int health=100;
	public int scoreLevel=1;
	public int[] slots={1,1,1,1};
	/**
	 * Boss reward step; each boss death shows its message only while this is below that boss's
	 * step and then raises it, so each reward is given once and the value never goes back.
	 */
	private int bossProgress=1;
	public int status;
	int score;
	private int ViewLeft;
	private int ViewRight;
	private short[] spriteWidths;
	private short[] spriteHeights;
	private short[][][] frameSets;
	private short[][][] actionSets;
	private int attackLeft;
	private int attackRight;
	private int attackBottom;
	private int attackTop;
	private int playerWidth;
	private int[] maxLife;
	private int[] scoreValues;
	/**
	 * One int record per sprite; slots used here include 0 kind (offset by 2 into the size and
	 * action tables), 1 and 2 position, 3 action, 4 facing (0 or 1), 10 activation, 12 behaviour
	 * state, 13 life, 18 which blocks hits while nonzero, and 30 the id used for score, drops and
	 * hud tracking.
	 */
	int[][] sprites;
	private int spriteWidth;
	private int spriteHeight;
	private int attackRange;
	/**
	 * Top-left of the view; the tests below treat the visible area as 240 px wide and 320 px high.
	 */
	private int cameraX;
	private int cameraY;
	int tick;
	/**
	 * Drop slots; a null entry is free and receives an int[8] when a sprite dies.
	 */
	private int[][] drops;
	private byte[][][] dropTables;
	public int[][] items;
	int frameCounter;
	int phase;
	public int[] stageMaps;
	private int[] offsets;
	int[][] shots;
	private int[][] bullets;
	private int bulletCount;
	private byte[] bulletWidths;
	private byte[] bulletHeights;
	public boolean onGround;
	public boolean paused;
	public boolean attacking2;
	public boolean bossKilled;
	public boolean locked;
	private boolean frozen;
	public boolean paused2;
	private boolean paused3;
	private boolean active;
	private boolean ready;
	public int gameState;
	public int cooldown;
	public LevelManager hud;
	/**
	 * 0 before the kind-16 sprite first dies, 1 after its first death, 2 after any later one.
	 */
	private byte finalBossState;
	public MenuScreen dialogBox;

	// Updates activation, AI, collisions and death handling of every sprite.
	private void updateSprites()
	{
		if(null == sprites)
		{
			return;
		}
		// The attack box and view edges read for every sprite below are not recomputed inside the
		// loop.
		computeBounds();
		for(int i=0;i<sprites.length;i++)
		{
			// A nonzero slot 18 keeps the sprite out of every tryAttack check below. The value 1,
			// set when a kind-1 sprite is revived, lasts until player[3] leaves 13..23 or is 21
			// with player[7] at 5. Any other value clears when tickCounter on slot 29 with limit 4
			// reports true.
			if(sprites[i][18]>=1)
			{
				if(sprites[i][18]==1)
				{
					if( player[3]<13 || player[3]>23 || (player[3]==21 && player[7]==5) )
					{
						sprites[i][18]=0;
					}
				}
				else if(tickCounter(sprites[i],29,4))
				{
					sprites[i][18]=0;
				}
			}
			if(sprites[i][12]>=0 && sprites[i][12]!=11)
			{
				if(sprites[i][12]!=-1 && sprites[i][12]!=10
						 && sprites[i][12]!=11
						 )
				{
					// Activation uses the view widened by 48 px on each side (x from cameraX-48 to
					// cameraX+288). Deactivation uses a 64 px margin, so a sprite between the two
					// margins keeps its current slot-10 value instead of toggling every tick.
					if( sprites[i][1] + spriteWidths[sprites[i][0]+2]>=cameraX - 48
				    		&& sprites[i][1]<=cameraX+240+48
				    		&& sprites[i][2]>=cameraY
				    		&& sprites[i][2] - 64<=cameraY+320
				    	)
					{
				    	if(sprites[i][10]!=1)
				    	{
				    		// Kinds 2 and 4 face the player on activation: facing 0 when the
				    		// sprite's x+15 is at or right of the player's x+13, otherwise 1.
				    		if(sprites[i][0]==2 || sprites[i][0]==4)
							{
				    			if(sprites[i][1]+15>=player[1]+13)
				    			{
						    		sprites[i][4]=0;
				    			}
						    	else
						    	{
						    		sprites[i][4]=1;
						    	}
							}
				    		if(sprites[i][12]!=-1)
				    		{
					    		sprites[i][10]=1;//激活精灵
				    		}
				    	}
				    }
					else if( ( sprites[i][1]<cameraX-64 ||  sprites[i][1]>cameraX+240+64 ||
							 sprites[i][2]>cameraY+320 || sprites[i][2]-spriteHeights[sprites[i][0]+2]<cameraY )
							&& sprites[i][10]==1 )
					{
						sprites[i][10]=2;//冻结精灵
					}
				}
			}
			// spriteWidth and spriteHeight are scratch values for this sprite only. computeSegment
			// reads them before the height is capped at 48, and the cap then applies to the
			// vertical range test of kind 2.
			if(
				sprites[i][0]>=0
				&& sprites[i][10]>0
				&& sprites[i][12]!=11
				&& sprites[i][5]!=-1
			)
			{
		    	spriteWidth=spriteWidths[sprites[i][0]+2];
		    	spriteHeight=spriteHeights[sprites[i][0]+2];
		    	computeSegment(i);
		    	if(spriteHeight>48)
		    	{
		    		spriteHeight=48;
		    	}
			}
			// Dead (10), removed (11 or negative) and never-activated sprites skip all remaining
			// work, including collisions and movement.
			if(sprites[i][12]<0 || sprites[i][10] == 0 || sprites[i][12]==11)
			{
				continue;
			}
			// Actions 4 and 12 advance here, before the behaviour code, and are excluded from the
			// later advance, so each sprite's animation steps once per pass outside of dying.
			if(sprites[i][3]==4 || sprites[i][3]==12)
			{
				advanceAnimation(sprites[i],2);
			}
			// Behaviour runs only while unpaused and gameState is 13. Sprites in action 4 or 12
			// are held unless they are standing, in state 12, or kind 9 in state 8 or 9.
			if( 	!paused
					&& gameState==13
					&& ( (sprites[i][3]!=4 && sprites[i][3]!=12)
						|| sprites[i][12]==0 || sprites[i][12]==12
						|| (sprites[i][0]==9 && (sprites[i][12]==8 || sprites[i][12]==9) )
					   )
					&& sprites[i][10]!=0
					&& sprites[i][12]!=10
				)
			{
				// Kind-9 sprites while paused3 is set, and kinds 11 and up until bossKilled is
				// set, use updateSprite instead of the shared state machine.
				if( (paused3 && sprites[i][0]==9) || (sprites[i][0]>=11 && !bossKilled) )
				{
					updateSprite(i);
				}
				else
				{
			    	// Kind 2 turns only after slot 19 has counted 15 ticks with the player behind
			    	// it. The counter is reset only on a turn, so separate crossings add up: 10
			    	// ticks behind, a return, then 5 more ticks behind makes it turn.
			    	if(sprites[i][0]==2 && (sprites[i][12]==1 || sprites[i][12]==12) )
			    	{
			    		if(sprites[i][4]==1 && sprites[i][1]+15>=player[1]+13)
			    		{
			    			sprites[i][19]++;
			    			if(sprites[i][0]==2 && sprites[i][19]>=15)
			    			{
			    				sprites[i][19]=0;
			    				sprites[i][4]=0;
			    			}
						}
			    		else if(sprites[i][4]==0 && sprites[i][1]+15<player[1]+13)
			    		{
			    			sprites[i][19]++;
			    			if(sprites[i][0]==2 && sprites[i][19]>=15)
			    			{
			    				sprites[i][19]=0;
			    				sprites[i][4]=1;
			    			}
			    		}
					}
			    	if(sprites[i][0]==8)
			    	{
						if( sprites[i][10]==1 && sprites[i][12]!=4 && sprites[i][12]!=5)
						{
							// Active kind-8 sprites switch to state 6 (a single shot) whenever
							// tickCounter on slot 19 with limit 42 reports true, unless they are
							// in state 4 or 5.
							if(tickCounter(sprites[i],19,42))
				    		{
				    			sprites[i][12]=6;
				    			sprites[i][15]=0;
				    			sprites[i][14]=0;
				    		}
						}
			    	}
					//站着不动
					if(sprites[i][12]==0)
					{
						sprites[i][31]=0;
						sprites[i][16]++;
						//转身
						if(sprites[i][16]==8
								&& player[4]==sprites[i][4]
								&& ( (player[4]==1 && ViewRight<sprites[i][1] + spriteWidth) || (player[4]==0 && ViewLeft > sprites[i][1]) )
								)
						{
							toggleDirection(i);
						}
						// Standing lasts 9 ticks, or 12 for kind 7, and then the sprite runs with
						// slot 15 cleared.
						if( sprites[i][16]>=9 && sprites[i][0]!=7
							|| sprites[i][16]>=12 && sprites[i][0]==7)
						{
							sprites[i][16]=0;
							sprites[i][12]=1;
							sprites[i][15]=0;
						}
						if(sprites[i][3]!=4 && sprites[i][3]!=12 && sprites[i][3]!=5)
						{
							if(sprites[i][0]!=7 )
							{
								sprites[i][3]=0;
							}
							else
							{
								sprites[i][3]=6;
							}
						}
					}	//站着不动
			    	else if(sprites[i][12]==1)		//跑动
					{
						if( sprites[i][0]<=1 || sprites[i][0]==3 || (sprites[i][0]>=6 && sprites[i][0]<=9) )
						{
							// Touching the player while slot 17 is 0 rolls for an attack (state
							// 4); kind 3 always attacks. A failed roll starts slot 17 as a pause:
							// it becomes 2 this tick, then 3, then 4, and 5 resets it to 0, so the
							// next roll comes four ticks later.
							if(isCollidingPlayer(i) && sprites[i][17]==0)
							{
								if( (sprites[i][0]==9 && randomInt(100)<=70)
									|| (sprites[i][0]==8 && randomInt(100)<=60)
									|| (sprites[i][0]==3)
									|| (sprites[i][0]==0 && randomInt(100)<=70)
									|| (sprites[i][0]==1 && randomInt(100)<=60)
									|| (sprites[i][0]==6 && randomInt(100)<=30)
								)
								{
									sprites[i][12]=4;
									sprites[i][14]=0;
								}
								else
								{
									sprites[i][17]=1;
								}
							}
							if(sprites[i][17]>0)
							{
								sprites[i][17]++;
								if(sprites[i][17]>4)
								{
									sprites[i][17]=0;
								}
							}
							if(sprites[i][12]==1)
							{
								// Each kind moves with its own updatePhysics argument; kinds 0 and
								// 1 reach the first branch and use 3.
								if(sprites[i][0]!=3 && sprites[i][0]!=7
									&& sprites[i][0]!=6 && sprites[i][0]!=8 && sprites[i][0]!=9
								)
								{
									updatePhysics(i,3);
								}
								else if(sprites[i][0]==3)
								{
									updatePhysics(i,2);
								}
								else if(sprites[i][0]==6)
								{
									updatePhysics(i,3);
								}
								else if(sprites[i][0]==8)
								{	
									updatePhysics(i,7);
								}
								else if(sprites[i][0]==9
										|| sprites[i][0]==7
										 )
								{
									updatePhysics(i,2);							
								}
							}
						}
						else if(sprites[i][0] == 2)
						{
							// Kind 2 acts only when its box lies inside the view inset by 12 to 20
							// px and its y is between cameraY+50 and cameraY+320.
							if(
									( (sprites[i][4]==1
									 && sprites[i][1]<=cameraX+240-20
									 && sprites[i][1]+40>=cameraX+12)
									||
									(sprites[i][4]==0
									 && sprites[i][1]<=cameraX+240-12
									 && sprites[i][1]+20>=cameraX+20) )
									&& sprites[i][2]>=cameraY+50
									&& sprites[i][2]-50<=cameraY+320-50
							  )
							{
								attackRange=56;
								// When the player is not within 56 px in front of it and inside
								// its vertical band, kind 2 always attacks (state 4). When the
								// player is that close, it attacks on a roll under 70 and
								// otherwise jumps (state 3) with slots 14 and 15 cleared.
								if(!(	(
											(
												ViewRight>=sprites[i][1]-attackRange
												&& ViewLeft+playerWidth/2<=sprites[i][1] + spriteWidths[sprites[i][0]+2]
												&& sprites[i][4]==0
											)
											||
											(
												ViewLeft+playerWidth/2>=sprites[i][1]
												&& ViewLeft<=sprites[i][1] + spriteWidths[sprites[i][0]+2] + attackRange
												&& sprites[i][4]==1
											)
										)
										&& player[2]<=sprites[i][2]+spriteHeights[player[0]]-5
										&& player[2]>sprites[i][2]-spriteHeight-1
									))
								{
									sprites[i][12]=4;
								}
								else
								{
									if(randomInt(100)<70)
									{
										sprites[i][12]=4;
									}
									else
									{
										sprites[i][12]=3;
										sprites[i][15]=0;sprites[i][14]=0;
									}
								}
							}
							sprites[i][3]=0;
						}
						else if(sprites[i][0] == 4)
						{
							// Kind 4 watches 5 tiles (80 px) on each side, facing the player and
							// counting slot 17. From the sixth tick, if the player is off the
							// ground, it dives: the start goes into slots 11 (x) and 17 (y), the
							// target into 14 and 15, and the squared distance into 16. For
							// example, a target 30 px right and 40 px below gives 2500.
							if( (player[1]>=sprites[i][1]
							     && player[1]-sprites[i][1]<=5*tileSize)
							  )
							{
								sprites[i][3]=1;
								sprites[i][4]=1;
								sprites[i][17]++;
								if(sprites[i][17]>=6 && !onGround)
								{
									sprites[i][12]=3;
									sprites[i][14]=player[1]+13;
									sprites[i][15]=player[2]-28;
									sprites[i][16]=(sprites[i][14]-sprites[i][1])*(sprites[i][14]-sprites[i][1])
												+(sprites[i][15]-sprites[i][2])*(sprites[i][15]-sprites[i][2]);//dist.^2
									sprites[i][17]=sprites[i][2];
									sprites[i][11]=sprites[i][1];
								}
							}
							else if( (player[1]<sprites[i][1]
				                       && player[1]-sprites[i][1]>=-5*tileSize)
				                   )
							{
								sprites[i][3]=1;
								sprites[i][4]=0;
								sprites[i][17]++;
								if(sprites[i][17]>=6 && !onGround)
								{
									sprites[i][12]=3;
									sprites[i][14]=player[1]+13;
									sprites[i][15]=player[2]-28;
									sprites[i][16]=(sprites[i][14]-sprites[i][1])*(sprites[i][14]-sprites[i][1])
												+(sprites[i][15]-sprites[i][2])*(sprites[i][15]-sprites[i][2]);//dist.^2
									sprites[i][17]=sprites[i][2];
									sprites[i][11]=sprites[i][1];
								}
							}
							else
							{
								sprites[i][3]=0;
							}
						}
						else if(sprites[i][0] == 5)
						{
							// Kind 5 reacts only when it is more than 37 px above the player and
							// the player is airborne within 104 px; it then heads for
							// player[2]-37.
							if( (sprites[i][2]<player[2]-37) )
							{
								if( player[1]>=sprites[i][1]
									      && player[1] - sprites[i][1] <= 6 * tileSize+tileSize/2)
								{
									if(!onGround)
									{
										sprites[i][3]=1;
										sprites[i][4]=1;
										sprites[i][15]=player[2]-37;
										sprites[i][12]=3;
									}
								}
								else if( ( player[1]<sprites[i][1]
						                       && player[1]-sprites[i][1]>=-6*tileSize-tileSize/2))
								{
									if(!onGround)
									{
										sprites[i][3]=1;
										sprites[i][4]=0;
										sprites[i][15]=player[2]-37;
										sprites[i][12]=3;
									}
								}
							}
						}
						else if(sprites[i][0] == 10)
						{
							// Kind 10 uses the same roll-and-pause scheme as the melee kinds but
							// needs no contact. When it attacks, it takes facing 0 if it is right
							// of ViewRight and 1 otherwise.
							if( sprites[i][10]==1 && sprites[i][17]==0)
							{
					    		if(sprites[i][0]==10
							    	&& (randomInt(100)<=(70))
									)
							    {
							    	sprites[i][12]=4;
							    	sprites[i][14]=0;
							    	if(sprites[i][1]>ViewRight)
							    	{
							    		sprites[i][4]=0;
							    	}
							    	else
							    	{
							    		sprites[i][4]=1;
							    	}
							    }
								else
								{
									sprites[i][17]=1;
								}
							}
							if(sprites[i][17]>0)
							{
								sprites[i][17]++;
								if(sprites[i][17]>4)
								{
									sprites[i][17]=0;
								}
							}
						}
					}	//跑动
					else if(sprites[i][12]==3)//跳动
					{
						// Kind 2's jump runs updatePhysics(i,4) while slot 14 counts 1 to 15 and
						// returns to running on the 16th tick.
						if(sprites[i][0]==2)
						{
							sprites[i][14]++;
							if(sprites[i][14]<16)
							{
								updatePhysics(i,4);
							}
							if(sprites[i][14]>=16)
							{
								sprites[i][14]=0;
								sprites[i][12]=1;
								sprites[i][3]=0;
							}
						}
						else if(sprites[i][0]==4)
						{
							// Kind 4's dive runs in steps kept in slot 19. Step 0 moves toward the
							// target until the squared distance from the start reaches slot 16
							// (2500 means 50 px), then snaps y to the target. Step 1 rises 5 px a
							// tick back to the start y and turns round. Step 2 walks 4 px a tick
							// back to the start x. Step 3 waits 20 ticks, then resumes running
							// with its counters cleared.
							if(sprites[i][19]==0)
							{
								sprites[i][3]=2;
								sprites[i][1]+=signedScaledSqrt(
											sprites[i][14]-sprites[i][11],
											sprites[i][16],
											5);
								if(sprites[i][15]>=sprites[i][17])
								{
									sprites[i][2]+=scaledSqrt(
											sprites[i][15]-sprites[i][17],
											sprites[i][16],
											5);
								}
								else
								{
									sprites[i][2]-=scaledSqrt(
											sprites[i][15]-sprites[i][17],
											sprites[i][16],
											5);
								}
								if( ( sprites[i][1]-sprites[i][11]
								      )*( sprites[i][1]-sprites[i][11]
								      ) + ( sprites[i][2]
													-sprites[i][17]
								    )*( sprites[i][2]
								    			-sprites[i][17]
								      ) >= sprites[i][16])
								{
									sprites[i][2]=sprites[i][15];
								    sprites[i][3]=1;sprites[i][19]=1;
								}
							}
							else if(sprites[i][19]==1)
							{
								sprites[i][2]-=5;
								if(sprites[i][2]<=sprites[i][17])
								{
									sprites[i][2]=sprites[i][17];
									sprites[i][19]=2;
									if(sprites[i][4] == 0)
									{
										sprites[i][4] = 1;
									}
									else
									{
										sprites[i][4] = 0;
									}
								}
							}
							else if(sprites[i][19]==2)
							{
								if( sprites[i][4] == 1 )
								{
									sprites[i][1]+=4;
									if(sprites[i][1]>=sprites[i][11])
									{
										sprites[i][1]=sprites[i][11];
										sprites[i][19]=3;
										sprites[i][16]=0;
									}
								}
								else
								{
									sprites[i][1]-=4;
									if(sprites[i][1]<=sprites[i][11])
									{
										sprites[i][1]=sprites[i][11];
										sprites[i][19]=3;
										sprites[i][16]=0;
									}
								}
							}
							else if(sprites[i][19]==3)
							{
								sprites[i][3]=0;
								sprites[i][16]++;
								if(sprites[i][16]>=20)
								{
									sprites[i][12]=1;
									sprites[i][19]=0;
									sprites[i][16]=0;
									sprites[i][17]=0;
								}
							}
						}
						else if(sprites[i][0]==5)
						{
							// Kind 5 falls 6 px a tick to the saved y, then travels sideways until
							// it is 32 px past the right edge or 48 px past the left. State -1
							// then removes it from all later updates and from activation.
							if(sprites[i][19]==0)
							{
								sprites[i][2]+=6;
								if(sprites[i][2]>=sprites[i][15])
								{
									sprites[i][2]=sprites[i][15];
									
									sprites[i][19]=1;
								}
							}
							else if(sprites[i][19]==1)
							{
								moveSprite(i,7);
								if(sprites[i][4] == 1)
								{
									if(sprites[i][1]>=cameraX+240+32)
									{
										sprites[i][12]=-1;
									}
								}
								else
								{
									if(sprites[i][1]<cameraX-48)
									{
										sprites[i][12]=-1;
									}
								}
							}
						}
					}
					// In the attack state, kind 2 fires a projectile when slot 7 is 7. Kind 6
					// lunges 20 px on slot-5 frames 5 and 6 and 4 px on frames 7 and 8, with one
					// extra updateMovement call per tick.
					if(sprites[i][12]==4)
					{
						if(sprites[i][0]!=10)
						{
						    if( sprites[i][3]!= 13 )
							{
								sprites[i][3]=13;
							}
					    	if(sprites[i][0]==2)
					    	{
					    		if( sprites[i][7]==7)
					    		{
					    			spawnProjectile( sprites[i][4], i,
					    						0,0);
					    		}
					    	}
							if(sprites[i][0]==6)
					    	{
								if( sprites[i][5]==5 || sprites[i][5]==6 )
								{
									if(sprites[i][4]==0)
							    	{
										sprites[i][1]-=20;
							    	}
							    	else
							    	{
							    		sprites[i][1]+=20;
							    	}
								}
								if( sprites[i][5]==7 || sprites[i][5]==8 )
								{
									if(sprites[i][4]==0)
							    	{
										sprites[i][1]-=4;
							    	}
							    	else
							    	{
							    		sprites[i][1]+=4;
							    	}
								}
								updateMovement(i);
					    	}
						}
						else
						{
							// Kind 10's attack sets action 2 once, keeps its current y in slot 11
							// and passes the rest of the sequence to setActorFrame and landSprite.
							if(sprites[i][19]==0)
							{
								sprites[i][19]=1;
								sprites[i][3]=2;
							}
							sprites[i][11]=sprites[i][2];
							setActorFrame(i,8,18);
							landSprite(18,i,12,0);
						}
					}
					if(sprites[i][12]==6)
					{
						// Setting action 14 marks the shot as fired, so state 6 spawns one
						// projectile per entry, aimed at the side the player is on.
						if( sprites[i][3]!= 14 )
						{
							sprites[i][3]=14;
						    if(ViewRight<= sprites[i][1] + spriteWidth/2)
						    {
						    	sprites[i][4]=0;
						    }
						    else if(ViewLeft > sprites[i][1] + spriteWidth/2)
						    {
						    	sprites[i][4]=1;
						    }
							spawnProjectile( sprites[i][4], i, 5,0);
						}
					}
					else if(sprites[i][12]==12)
					{
						// State 12 returns to running when tickCounter on slot 16 reaches a limit
						// set per kind (12 for kind 0, 20 for kind 2, 14 for kinds 8 and 9). Kind
						// 6 resumes with slot 17 at 1, so its first contact roll is delayed.
						boolean noTalk = false;
						if(sprites[i][0] == 0)
						{
							noTalk = tickCounter(sprites[i],16,12);
						}
						else if(sprites[i][0] == 1)
						{
							noTalk = tickCounter(sprites[i],16,16);
						}
						else if(sprites[i][0] == 2)
						{
							noTalk = tickCounter(sprites[i],16,20);
						}
						else if(sprites[i][0] == 3)
						{
							noTalk = tickCounter(sprites[i],16,16);
						}
						else if(sprites[i][0] == 8)
						{
							noTalk = tickCounter(sprites[i],16,14);
						}
						else if(sprites[i][0] == 9)
						{
							noTalk = tickCounter(sprites[i],16,14);
						}
						if(noTalk == true)
						{
							sprites[i][12]=1;
							sprites[i][17]=0;
						}
						else if(sprites[i][0] == 6 
							&& tickCounter(sprites[i],16,6)
							)
						{
							sprites[i][12]=1;
							sprites[i][17]=1;
						}
						else if(sprites[i][0] == 10 
							&& tickCounter(sprites[i],16,6)
							)
						{
							sprites[i][12]=1;
							sprites[i][17]=0;
						}
					}
					else if(sprites[i][12]==13)
					{
						// State 13 ends only for kind 8, once tickCounter on slot 16 with limit 4
						// reports true.
						if(sprites[i][0] == 8
							&& tickCounter(sprites[i],16,4)
							)
						{
							sprites[i][12]=1;
							sprites[i][17]=0;
						}
					}
				}
			}

			// Actions other than 4 and 12 advance after the behaviour code. computeSegment is then
			// called again, before the hit tests.
			if(sprites[i][3]!=4 && sprites[i][3]!=12)
			{
				advanceAnimation(sprites[i],2);
			}
			computeSegment(i);
    		// The player's attack box can hit only when both the player's and the sprite's current
    		// frame sets have more than one entry. Sprites with slot 18 set, dying sprites and
    		// sprites in action 12 or 9 are excluded.
    		if( health>0
				&& sprites[i][18]==0
				&& sprites[i][12]!=10
				&& sprites[i][12]!=11
    			&& frameSets[player[0]][player[5]].length!=1
    			&& actionSets[sprites[i][0]+2][sprites[i][5]].length!=1
    			&& sprites[i][12]!=77
    			&& sprites[i][3]!=12
    			&& sprites[i][3]!=9
    			 )
    		{
    			tryAttack(
    					attackLeft,attackRight,attackTop,attackBottom,
    					i,
    					0,0
    				);
    		}
    		// Each live bullet (slot 3 under 100) is tested with its size looked up by
    		// bullets[n][4]-5. Each of the two shots uses a fixed box 21..50 by 6..11 px from its
    		// origin. The last tryAttack argument tells the three sources apart.
    		if(null != bullets)
    		{
	    		for(int n=0;n<bulletCount;n++)
	    		{
	    			if(bullets[n][3]<100
	    				&& (health>0)
	    				&& sprites[i][18]==0
    					&& sprites[i][12]!=10
						&& sprites[i][12]!=11
		    			&& actionSets[sprites[i][0]+2][sprites[i][5]].length!=1
		    			&& sprites[i][12]!=77
		    			&& sprites[i][3]!=4
		    			&& sprites[i][3]!=12
		    			&& sprites[i][3]!=9
						)
	    			{
		    			tryAttack(
		    					bullets[n][0],bullets[n][0]+bulletWidths[bullets[n][4]-5],
		    					bullets[n][1],bullets[n][1]+bulletHeights[bullets[n][4]-5],
		    					i,
		    					n,1
	    					);
	    			}
	    		}
    		}
    		if(null != shots)
    		{
	    		for(int n=0;n<2;n++)
	    		{
	    			if(health>0
	    				&& shots[n][3]<100
	    					&& sprites[i][18]==0
	    					&& sprites[i][12]!=10
							&& sprites[i][12]!=11
			    			&& actionSets[sprites[i][0]+2][sprites[i][5]].length!=1
			    			&& sprites[i][12]!=77
			    			&& sprites[i][3]!=4
			    			&& sprites[i][3]!=12
			    			&& sprites[i][3]!=9
	    				)
	    			{
		    			tryAttack(shots[n][0]+21,shots[n][0]+50,
		    					shots[n][1]+6,shots[n][1]+11,
	    					i,
	    					n,2
	    					);
	    			}
	    		}
    		}
    		// Contact damage needs a sprite with life left, not of kind 14 or 15, and no player
    		// cooldown. None of attacking2, locked, frozen or paused2 may be set, and
    		// hasAttackZone must return true.
    		if(
    			cooldown==0 && (!attacking2) && (!locked) && (!frozen) && sprites[i][13]>0 
				 && sprites[i][0]!=14 && sprites[i][0]!=15
    			 && (!paused2)
				 && sprites[i][3]!=4 && sprites[i][3]!=12
    			 && frameSets[sprites[i][0]+2][sprites[i][5]].length!=1
	    			&& hasAttackZone()
    			)
    		{
    			damagePlayer( sprites[i][20]);
    		}						 
    		// On level index 17 the kind-11 boss stops at half life. The first time it drops to
    		// half, its life is clamped to maxLife/2 (a maxLife of 300 holds at 150) and a talk is
    		// loaded. bossKilled and attacking2 are also set, which ends its updateSprite handling
    		// and blocks contact damage.
    		if(level+1==18
			&& sprites[i][0]==11 
			&& !bossKilled
			&& 
			sprites[i][13] <= maxLife[sprites[i][0]]/2
			)
			{
				loadTalkWithValue(8, 2);
				bossKilled = true;
				sprites[i][13] = maxLife[sprites[i][0]]/2;
				attacking2 = true;
			}
    		//精灵死亡
    		if( sprites[i][13]<= 0 && sprites[i][12]!=11 && sprites[i][12]!=10 )
    		{
    			if(sprites[i][0]!=1)
				{
    				// Counts kills of the tracked id for the hud.
    				if(hud.tracking
		    			 && sprites[i][30]==hud.trackedId)
		    		{
		    			hud.counters[31]++;
		    		}

    				// Ordinary kinds turn to face the player as they die: facing 0 when the
    				// player's x plus spriteWidths[0] is left of the sprite's right edge.
    				if(sprites[i][0]!=1
						&& sprites[i][0] < 11
					 	&& (sprites[i][0] != 9 || (sprites[i][0] == 9 && !paused3))
    					)
		    		{
	    				if(
		    				(player[1] + spriteWidths[0]
	    						   < sprites[i][1] + spriteWidth)
	    				)
		    			{
		    				sprites[i][4]=0;
		    			}
		    			else
		    			{
		    				sprites[i][4]=1;
		    			}
		    		}
					sprites[i][12]=10;
					sprites[i][3]=5;
					
					// Kinds 14 and 15 give no score or rewards. A kind-9 death while paused3 is
					// set scores from scoreValues[17] and shows its message once. Other deaths
					// score by their slot-30 id only when scoreMode is 0. Score stops growing once
					// scoreLevel reaches 50.
					if(sprites[i][0]!=14 && sprites[i][0]!=15)
					{
						if((sprites[i][0]==9)&& paused3)
						{
							if(scoreLevel < 50)
							{
								score+=scoreValues[17];
							}
							if(bossProgress<2)
							{
								String str="获得雄剑干将";
								dialogBox.showMessage(str,1);
								loadTalkWithValue(6, 1);
								bossProgress=2;
							}
							bossKilled=true;
						}
						else if(scoreMode==0 && scoreLevel < 50)
						{
							score+=scoreValues[sprites[i][30]];
						}
						// Each boss kind shows its message once, gated and raised by bossProgress;
						// kind 12 also adds an item, and kind 13 copies slots[1] into slots[3].
						if(sprites[i][0]==12)
						{
							if(bossProgress<3)
							{
								String str="获得竹萧，巨阙";
								dialogBox.showMessage(str,1);
								items[18][1]++;
								loadTalkWithValue(7, 1);
								bossProgress=3;
							}
							bossKilled=true;
						}
						else if(sprites[i][0]==13)
						{
							if(bossProgress<4)
							{
								String str="获得雌雄双剑";
								dialogBox.showMessage(str,1);
								loadTalkWithValue(8, 4);
								bossProgress=4;
								slots[3]=slots[1];
							}
							bossKilled=true;
						}
						else if(sprites[i][0]==11 && level == 32)
						{
							bossKilled=true;
						}
						else if(sprites[i][0]==16)
						{
							if(finalBossState==0)
							{
								loadTalkWithValue(9, 8);
								finalBossState=1;
							}
							else
							{
								finalBossState=2;
							}
							bossKilled=true;
						}
					}
					// Killing kind 13 also puts every kind 14 and 15 sprite into the dying state.
					if(sprites[i][0]==13)
					{
						for(int k=0;k<sprites.length;k++)
						{
							if(sprites[k][0]==14 || sprites[k][0]==15)
							{
								sprites[k][12]=10;
								sprites[k][15]=0;
								sprites[k][3]=5;
							}
						}
					}
					sprites[i][17]=0;
					// Kind 12 places a drop only while the game is not paused.
					if(sprites[i][0]==12 && (!paused)
					|| sprites[i][0]!=12
					)
					{
						// place the first matching drop of the current stage into a free slot
						for(int n=0;n<drops.length;n++)
			    		{
			    			if(null==drops[n])
			    			{
		    					// Only a free slot scans the stage table. On a match, both loop
		    					// indexes are pushed to their ends, so exactly one drop is made.
		    					// With no free slot nothing drops, and an id missing from the
		    					// table leaves every slot empty.
		    					for(int m=0;m<dropTables[stageMaps[level]-1].length;m++)
		    					{
		    						if(sprites[i][30]==dropTables[stageMaps[level]-1][m][0])
		    						{
		    							drops[n]=new int[8];
		    							drops[n][0]=dropTables[stageMaps[level]-1][m][1];
		    							drops[n][1]=sprites[i][1]+8;
		    							drops[n][2]=sprites[i][2];
		    							// Kind-16 drops are kept no lower than 18 tiles, which is
		    							// 288 px.
		    							if(sprites[i][0]==16
		    								&& drops[n][2]>18*tileSize)
		    							{
		    								drops[n][2]=18*tileSize;
		    							}
		    							drops[n][3]=1;
		    							n=drops.length;
		    							m=dropTables[stageMaps[level]-1].length;
		    						}
		    					}
			    			}
			    		}
					}
				}
				else if(sprites[i][3]!=9)
				{
					// Instead of dying, kind 1 becomes kind 0 with its kind-1 maxLife, state 5,
					// action 9 and slot 18 set to 1. Action 9 keeps this from repeating and
					// excludes the sprite from hits and contact damage.
					sprites[i][12]=5;
					sprites[i][13]=maxLife[sprites[i][0]];
					sprites[i][0]=0;
					sprites[i][3]=9;
					sprites[i][18]=1;
				}
				// Dying sprites advance their animation once more here, on top of the earlier
				// advance.
				advanceAnimation(sprites[i],2);
    		}
	    	// Every sprite that was not skipped gets its movement applied last, after collisions
	    	// and death handling.
	    	updateMovement(i);
		}
	}

}
