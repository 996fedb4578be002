/*
 * Drives a boss-style sprite and the effects around it. updateActor steps each actor through the
 * phases stored in sprites[actor][12], 1 → 2 → 3 → 4 → 1, with phase 5 also returning to 1. It
 * uses tickCounter on slots of the actor's own row so that each wait lasts a fixed number of
 * calls. spawnParticles fills the small mapData pool, and updateEffects ages and frees those
 * entries. damagePlayer and layoutItemSlot apply damage, guarded by the shared booleans cutscene,
 * paused, attacking2 and mode. layoutItemSlot also places the hit entry's effectData record.
 */
import javax.microedition.lcdui.Image;

public final class GameCore
{


	/**
	 * Many positions in updateActor come from this value; with 16, the phase 1 floor is 20*16-9*16
	 * = 176 and the phase 4 limit is 20*16-16+6 = 310.
	 */
	int tileSize = 16;

	public String label;
	public int level;
	public Image background;
	Image background2;
	private Image bomImage;
	/**
	 * The shown code reads only the length of row 1: updateEffects frees a mapData entry once its
	 * age exceeds that length minus one (8).
	 */
	private byte[][] byteTable = {{-27,  -45,  -62,  -63,  -63}, {0, 1, 0, 1, 0, 1, 2, 3, 4}};

	/**
	 * There are four lazily created slots of short[4]: [1] x, [2] y, [3] age. A null slot is free.
	 */
	private short[][] mapData;
	public int[] flags = new int[70];

	private byte[][] animDefs = {
		{18, 19, 20, 21},
		{14, 15, 16, 17},
		{11, 12, 13},
		{0, 1, 2, 3},
		{4, 5, 6, 7},
		{8, 9, 10},
		{15, 17}
	};

	private int[][] effectData;

	int mode;

	public int[] playerState;

	int health = 100;

	private int damage;

	private short[] spriteWidths;
	private short[][][] actionTable;
	
	private int[] spawnTimes;
	private int[] defaultHeights;
	int[][] sprites;
	private int[][] actorDefaults;
	
	private int spriteWidth;
	int tick;

	short[][] sprites2;

	public boolean paused;
			
	public boolean attacking2;
	public boolean bossKilled;
	public boolean cutscene;
	private boolean crouching;
	
	private boolean paused3;
	private boolean flagA;
	private boolean bossActive;
	private boolean bossMode;
	public int dialogState;

	/**
	 * Marks the sprites2 entry as hit and subtracts damage from its [12]. It then reuses that
	 * entry's effectData record (index [13]), resetting [0] and positioning it against the slot
	 * span [x, x+33].
	 */
	private void layoutItemSlot(int left, int right, int eacho, int blockIndex)
	{
		this.sprites2[eacho][11] = 1;
		this.showDamage(eacho, blockIndex, 1);
		short[] row = this.sprites2[eacho];
		row[12] = (short) (row[12] - this.damage);
		this.effectData[this.sprites2[eacho][13]][0] = 0;
		// place the effect in the middle of the overlap between [left, right] and the slot
		if (left >= this.sprites2[eacho][2] && right <= this.sprites2[eacho][2] + 33)
		{
			this.effectData[this.sprites2[eacho][13]][3] = (left + right) / 2;
		} else if (left < this.sprites2[eacho][2] && right > this.sprites2[eacho][2] + 33)
		{
			this.effectData[this.sprites2[eacho][13]][3] = (this.sprites2[eacho][2] + this.sprites2[eacho][2] + 33) / 2;
		} else if (left >= this.sprites2[eacho][2] && right > this.sprites2[eacho][2] + 33)
		{
			this.effectData[this.sprites2[eacho][13]][3] = (left + this.sprites2[eacho][2] + 33) / 2;
		} else
		{
			// Reached when left lies before the slot start; e.g. slot x 100, left 90, right 120
			// gives (120+100)/2 = 110.
			this.effectData[this.sprites2[eacho][13]][3] = (right + this.sprites2[eacho][2]) / 2;
		}

		this.effectData[this.sprites2[eacho][13]][2] = this.sprites2[eacho][1] + 9;

		// Effect kinds 3 and 4 ignore the computed centre and snap to the slot's right edge.
		if (this.effectData[this.sprites2[eacho][13]][1] == 3 || this.effectData[this.sprites2[eacho][13]][1] == 4)
		{
			this.effectData[this.sprites2[eacho][13]][3] = this.sprites2[eacho][2] + 33;
		}

	}

	/**
	 * Increments counters[number]; once it reaches seperation it is reset to 0.
	 * 
	 * @return true when the counter wrapped around
	 */
	public static boolean tickCounter(int[] counters, int number,
			int seperation)
	{
		// With seperation 30, calls 1 to 29 return false and the 30th returns true and restarts at
		// 0, so callers get one event every 30 calls.
		boolean tick = false;
		counters[number]++;
		if (counters[number] >= seperation)
		{
			tick = true;
			counters[number] = 0;
		}
		return tick;
	}

	/**
	 * Similar to tickCounter(int[] counters, int number, int seperation) except for short values
	 * 
	 * @return true when the counter wrapped around
	 */
	private static boolean tickCounter(short[] counters, int number,
			int seperation)
	{
		boolean tick = false;
		counters[number]++;
		if (counters[number] >= seperation)
		{
			tick = true;
			counters[number] = 0;
		}
		return tick;
	}

	/**
	 * Decrements the player's health by the given amount
	 * 
	 * @param loss
	 *              The amount of health to subtract
	 */
	private void damagePlayer(int loss)
	{
		// Does nothing when the current action entry holds a single element.
		if (actionTable[playerState[0]][playerState[5]].length != 1)
		{
			if (!cutscene && !paused && !bossKilled)
			{
				if (!attacking2 || (attacking2 && dialogState == 1)
						|| mode == 1)
				{
					crouching = true;
					if (mode == 0 || (mode == 1 && this.attacking2))
					{
						// Only mode 0, or mode 1 while attacking2, loses health; crouching and
						// flags[13] are set either way.
						health -= loss;
					}
					this.flags[13] = 0;
					if (health > 0)
					{
						// The animation state is replaced by 4 only when it lies outside 13..23.
						if (playerState[3] < 13 || playerState[3] > 23)
						{
							playerState[3] = 4;
							advanceAnimation(this.playerState, 0);
						}
						// While cutscene stays true, the check above makes later calls do nothing.
						this.cutscene = true;
					}
				}
			}
		}
	}

	private void updateEffects()
	{
		// Entries age only while paused3 is set.
		if (null != this.mapData && this.paused3)
		{
			for (int x = 0; x < this.mapData.length; x++)
			{
				if (null != this.mapData[x])
				{
					this.mapData[x][3] += 1;
					// With nine entries in byteTable[1], an entry created at age 0 is freed on the
					// ninth call.
					if (this.mapData[x][3] > this.byteTable[1].length - 1)
					{
						this.mapData[x] = null;
					}
				}
			}
		}
	}

	/**
	 * Counts [28] for actors of type 0..2 in state -1 or 11. With shouldClearMap 1, an entry
	 * spawns at count 200 and the actor resets at 207. With 0, it spawns at count 1 and resets at
	 * 8. enemyRow is not read.
	 */
	private void spawnParticles(int number, int enemyRow, int shouldClearMap)
	{
		int i;

		for (i = 0; i < sprites.length;i ++)
		{
			if (sprites[i][0] <= 2)
			{
				if ((sprites[i][12] == -1 || sprites[i][12] == 11))
				{
					sprites[i][28]++;

					if ((shouldClearMap == 1 && sprites[i][28] >= 200)
							|| shouldClearMap == 0)
					{
						if ((shouldClearMap == 1 && sprites[i][28] == 200)
								|| (shouldClearMap == 0 && sprites[i][28] == 1))
						{
							if (null == this.mapData)
							{
								this.mapData = new short[4][];
							}
							// take the first free slot
							for (int x = 0; x < this.mapData.length; x++)
							{
								if (null == this.mapData[x])
								{
									this.mapData[x] = new short[4];
									// Centres the entry on the actor: actor x plus half of
									// spriteWidths[type+2], minus 26.
									this.mapData[x][1] = (short) (this.sprites[i][1]
											+ this.spriteWidths[this.sprites[i][0] + 2]
											/ 2 - 26);
									this.mapData[x][2] = (short) this.sprites[i][2];
									// Forces the loop to end after the first free slot; if all
									// four slots are taken, nothing is added.
									x = this.mapData.length + 1;
								}
							}

						}

						if ((shouldClearMap == 1 && sprites[i][28] > 206)
								|| (shouldClearMap == 0 && sprites[i][28] > 7))
						{
							sprites[i][28] = 0;
							for (int x = 0; x < sprites[i].length; x++)
							{
								// The actor row is restored from its actorDefaults row, then
								// forced into phase 1 with the default height for its type.
								sprites[i][x] = actorDefaults[i][x];
							}
							
							sprites[i][12] = 1;
							sprites[i][13] = defaultHeights[sprites[i][0]];

							if (shouldClearMap == 0)
							{
								// Setting [32] stops phase 5 of that actor from calling this again
								// until it leaves phase 5.
								sprites[number][32] = 1;
							}
						}

					}
				}
			}
		}
	}

	/**
	 * Fires kind 10 in the actor's direction [4] at 320 - (4+r)*tileSize + 4, where r is
	 * randomBelow(3); e.g. r 0 gives 260. It then stores frame in [15], which selects the next
	 * step of phase 3.
	 */
	private void setActorFrame(int actor, int frame)
	{
		this.spawnProjectile(this.sprites[actor][4], actor, 10,
								320 - (4 + randomBelow(3)) * this.tileSize
										+ 4);
		this.sprites[actor][15] = frame;
	}

	/**
	 * Advances the state machine of a sprite (state kept in this.sprites[actor][12])
	 * 
	 * @param actor
	 *              Sprite's Index in this.sprites
	 * @param update
	 *              0 if the sprite also moves horizontally while in state 2
	 */
	public final void updateActor(int actor, int update)
	{
		if (this.sprites[actor][12] == 1)
		{
			// Phase 1 lowers [2] by 12 per call until it is clamped at 176, then enters phase 2.
			this.sprites[actor][2] = this.sprites[actor][2] - 12;
			if (this.sprites[actor][2] < 20 * this.tileSize - 9
					* this.tileSize)
			{
				this.sprites[actor][2] = 20 * this.tileSize - 9
						* this.tileSize;
				this.sprites[actor][12] = 2;
			}
		} else if (this.sprites[actor][12] == 2)
		{
			// bossActive is cleared on every phase 2 call and set again only when phase 3 starts
			// below.
			this.bossActive = false;

			// Sub-phase [14] 0 waits 30 calls on counter [15] before a volley, and only while
			// fewer than two volleys ([28]) have run.
			if (this.sprites[actor][14] == 0 && this.sprites[actor][28] < 2)
			{
				if (tickCounter(this.sprites[actor], 15, 30))
				{
					this.sprites[actor][14] = 1;
					this.sprites[actor][3] = 13;
				}

			}
			if (this.sprites[actor][14] == 1)
			{
				this.sprites[actor][15]++;
				// Fires on every third call from [15] = 6, first using the spawnTimes entries in
				// order. The final burst uses 2 + x*56 for a tileSize of 16, giving 2, 58, 114,
				// 170 and 226.
				if (this.sprites[actor][15] % 3 == 0
						&& this.sprites[actor][15] >= 6)
				{
					if (this.sprites[actor][16] < this.spawnTimes.length)
					{
						this.spawnProjectile(3, actor, 9,
								this.spawnTimes[this.sprites[actor][16]]);
						this.sprites[actor][16]++;
					} else
					{
						for (int x = 0; x < 5; x++)
						{
							this.spawnProjectile(3, actor, 9, 2 + x
									* (this.tileSize * 3 + this.tileSize / 2));
						}
						this.sprites[actor][14] = 2;
						this.sprites[actor][15] = 0;
						this.sprites[actor][16] = 0;
						this.sprites[actor][28]++;

					}
				}

			} else if (this.sprites[actor][14] == 2)
			{
				// Sub-phase 2 is a 12-call cooldown before the next wait.
				if (tickCounter(this.sprites[actor], 15, 12))
				{
					this.sprites[actor][14] = 0;
					this.sprites[actor][3] = 0;

				}
			}
			
			if (this.sprites[actor][3] != 13)
			{
				this.sprites[actor][3] = 0;
			}

			// The actor bounces 6 per call between 0 and tick - spriteWidth. Hitting a wall after
			// two volleys, while idle, starts phase 3.
			if (update == 0)
			{
				if (this.sprites[actor][4] == 0)
				{
					this.sprites[actor][1] = this.sprites[actor][1] - 6;

					if (this.sprites[actor][1] < 0)
					{
						this.sprites[actor][1] = 0;
						this.sprites[actor][4] = 1;

						if (this.sprites[actor][28] == 2 && this.sprites[actor][14] == 0)
						{
							this.sprites[actor][12] = 3;
							this.sprites[actor][15] = 0;
							this.sprites[actor][3] = 1;
							this.bossActive = true;

						}
					}

				} else
				{
					this.sprites[actor][1] = this.sprites[actor][1] + 6;
					if (this.sprites[actor][1] + this.spriteWidth > this.tick)
					{
						this.sprites[actor][1] = this.tick - this.spriteWidth;
						this.sprites[actor][4] = 0;

						if (this.sprites[actor][28] == 2 && this.sprites[actor][14] == 0)
						{
							this.sprites[actor][12] = 3;
							this.sprites[actor][15] = 0;
							this.sprites[actor][3] = 1;
							this.bossActive = true;
							
						}
					}
				}
			}

		} else if (this.sprites[actor][12] == 3)
		{
			// Phase 3 arrives with [14] at 0 and reuses it as the wait counter. Step 0 waits 15
			// calls, step 1 fires at once, steps 2 to 6 each wait 14 calls before firing, and step
			// 7 waits 30 calls before phase 4.
			if (this.sprites[actor][15] == 0)
			{
				if (this.sprites[actor][14] == 6)
				{
					this.sprites[actor][3] = 14;
				}

				if (tickCounter(this.sprites[actor], 14, 15))
				{
					this.sprites[actor][15] = 1;
				}
			}

			else if (this.sprites[actor][15] == 1)
			{
				this.setActorFrame(actor, 2);
			} else if (this.sprites[actor][15] == 2)
			{
				if (tickCounter(this.sprites[actor], 14, 14))
				{
					this.setActorFrame(actor, 3);
				}
			} else if (this.sprites[actor][15] == 3)
			{
				if (tickCounter(this.sprites[actor], 14, 14))
				{
					this.setActorFrame(actor, 4);
				}
			} else if (this.sprites[actor][15] == 4)
			{
				if (tickCounter(this.sprites[actor], 14, 14))
				{
					this.setActorFrame(actor, 5);
				}
			} else if (this.sprites[actor][15] == 5)
			{
				if (tickCounter(this.sprites[actor], 14, 14))
				{
					this.setActorFrame(actor, 6);
				}
			} else if (this.sprites[actor][15] == 6)
			{
				if (tickCounter(this.sprites[actor], 14, 14))
				{
					this.setActorFrame(actor, 7);
				}
			} else if (this.sprites[actor][15] == 7)
			{
				if (tickCounter(this.sprites[actor], 14, 30))
				{
					this.sprites[actor][15] = 0;
					this.sprites[actor][12] = 4;
				}

			}
		} else if (this.sprites[actor][12] == 4)
		{
			if (this.sprites[actor][15] == 0)
			{
				// Phase 4 raises [2] by 15 per call to 310, then sweeps 12 per call to the far
				// edge (0 or 240 - spriteWidth). It turns around and waits 30 calls before phase
				// 1, resetting the volley count.
				this.sprites[actor][2] = this.sprites[actor][2] + 15;
				if (this.sprites[actor][2] >= 20 * this.tileSize
						- this.tileSize + 6)
				{
					this.sprites[actor][2] = 20 * this.tileSize
							- this.tileSize + 6;
					this.sprites[actor][15] = 1;
				}

			} else if (this.sprites[actor][15] == 1)
			{

				if (this.sprites[actor][4] == 1)
				{
					this.sprites[actor][1] = this.sprites[actor][1] + 12;

				} else
				{
					this.sprites[actor][1] = this.sprites[actor][1] - 12;

				}
				if (this.sprites[actor][4] == 1
						&& this.sprites[actor][1] >= 240
								- this.spriteWidth
						|| this.sprites[actor][4] == 0
						&& this.sprites[actor][1] <= 0)
				{
					if (this.sprites[actor][4] == 1)
					{
						this.sprites[actor][1] = 240
								- this.spriteWidth;
						this.sprites[actor][4] = 0;
					} else
					{
						this.sprites[actor][1] = 0;
						this.sprites[actor][4] = 1;
					}
					this.sprites[actor][15] = 2;

				}
			} else if (this.sprites[actor][15] == 2)
			{
				if (tickCounter(this.sprites[actor], 14, 30))
				{
					this.sprites[actor][15] = 0;
					this.sprites[actor][12] = 1;
					this.sprites[actor][28] = 0;

				}
			}
		} else if (this.sprites[actor][12] == 5)
		{
			// Phase 5 holds pose 6 for 80 calls. From the second call it calls spawnParticles in
			// mode 0 until [32] is set, then restores phase 1 with counters cleared.
			this.bossMode = true;
			this.sprites[actor][3] = 6;

			if (this.sprites[actor][14] >= 2 && this.sprites[actor][32] == 0)
			{
				this.spawnParticles(actor, 2, 0);
			}
			if (tickCounter(this.sprites[actor], 14, 80))
			{
				this.bossMode = false;
				this.sprites[actor][15] = 0;
				this.sprites[actor][12] = 1;
				this.sprites[actor][28] = 0;
				this.sprites[actor][32] = 0;
				this.sprites[actor][3] = 1;
			}
		}
	}

	
}
