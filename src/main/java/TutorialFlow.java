/**
 * Runs scripted tutorial demos on a shared GameState by setting player, entity and flag values
 * directly on each tick. setStep picks a demo, clears the counters and places the actors. update
 * then advances that demo: counters[0] is the sub-stage, counters[1] is the delay slot passed to
 * GameState.advanceCounter, counters[2] counts poses in step 0, and counters[3] times drawHint's
 * title. Most transitions return at once, so a tick makes at most one, and steps 2, 3 and 4 loop
 * back to sub-stage 0 to replay.
 */
public final class TutorialFlow
{
	private GameState game;

	int demoIndex;
	int step;
	/**
	 * Holds the boostFlag captured by step 6, which step 1 restores when it finishes; it stays 0
	 * until step 6 has been set.
	 */
	private int savedMode;

	public int[] counters=new int[4];
	private int blinkTimer=0;

	public TutorialFlow(GameState parent){
		game=parent;
	}

	/**
	 * Every call forces chapter 3 and flags[51] and clears all four counters first, so re-entering
	 * a step restarts it at sub-stage 0 unless changed below.
	 */
	public final void setStep(int nStep){
		game.chapter=3;
		this.step=nStep;
		game.bossActive3=true;
		game.flags[51]=1;
		blinkTimer=0;
		game.subState=0;
		for(int n=0;n<counters.length;n++)counters[n]=0;
		// Steps 0 and 20 both run the intro as step 0. Step 20 starts at sub-stage 2 with
		// weaponLevels[1] at 10. Step 0 starts at sub-stage 9, where update does nothing, with
		// weaponLevels[1] at 4 and base y -28.
		if(step==0||step==20){
			this.step=0;
			game.boostFlag=1;
			game.boostFlag=1;
			game.weaponLevels[3]=5;
			if(nStep==20){
				counters[0]=2;
				game.weaponLevels[1]=10;
			} else{
				game.weaponLevels[1]=4;
				counters[0]=9;
				game.renderer.setBaseY(-28);
			}
		}

		if(step==1 && game.weaponsOwned==0)
			game.weaponsOwned=1;

		if(step==2){
			// With a 16-pixel tileSize, entity 0 starts at x 216 and y 304, and the player at x
			// 96.
			game.entities[0][1]=14*game.tileSize-8;
			game.entities[0][2]=19*game.tileSize;
			game.playerState[1]=6*game.tileSize;
			game.playerState[3]=0;
		} else if(step==3){
			game.playerState[2]=22*game.tileSize;
			game.playerState[1]=4*game.tileSize;
		} else if(step==4){
			game.playerState[2]=23*game.tileSize;
			game.playerState[1]=3*game.tileSize;
		} else if(step==5){
			game.playerState[2]=17*game.tileSize;
			game.playerState[1]=4*game.tileSize;
		} else if(step==6){
			game.playerState[2]=14*game.tileSize;
			game.playerState[1]=6*game.tileSize-8;
			game.playerState[3]=0;
			savedMode=game.boostFlag;
		}
	}

	public final void drawHint(){
		// demoIndex 0 means no key hint, and drawTip receives demoIndex-1.
		if(demoIndex==0) return;

		// blinkTimer cycles 0 to 4, and (blinkTimer/2)%2 is 0 for 0, 1 and 4, so the skip hint
		// shows on three of every five calls.
		blinkTimer++;
		if(blinkTimer>4) blinkTimer=0;

		game.renderer.fillRect(0,0,0,240,23);
		game.renderer.fillRect(0,0,297,240,23);
		// The title shows for the first 16 calls after setStep clears counters[3], and the counter
		// stops at 20.
		if(counters[3]<16)
			game.renderer.drawText(0xff0000,"教学演示",120,160-game.tileSize*3,33);
		counters[3]++;
		if(counters[3]>=20) counters[3]=20;
		// blinking skip hint
		if(((blinkTimer/2)%2) == 0)
			game.renderer.drawText(0xffffff,"导航中键跳过教学",120,2,17);


		game.renderer.drawTip(demoIndex-1,299);
	}


	public final void update(){
		//handle intro/tutorial locks...
		if(step==0){
			// Sub-stage 0 opens dialogue 9,0 after the delay. Sub-stage 1 waits for it to close,
			// then switches to chapter 13 and clears bossActive3 and flags[51].
			if(counters[0]==0){
					if(GameState.advanceCounter(counters,1,6)){
						game.startTalkFile(9,0);
						counters[0]=1;
						return;
					}
			} else if(counters[0]==1 && !game.talking){
				if(GameState.advanceCounter(counters,1,6)){
					game.chapter=13;
					game.bossActive3=false;
					game.playerState[2]=15*game.tileSize;
					game.flags[51]=0;
					return;
				}
			} else if(counters[0]==2){
				game.movePlayerX(3);
				if(game.playerState[1]>=7*game.tileSize){
					game.playerState[3]=0;
					game.playerState[1]=7*game.tileSize;
					if(GameState.advanceCounter(counters,1,6)){
						game.startTalkFile(9,1);
						counters[0]=3;
						return;
					}
				}
			} else if(counters[0]==3 && !game.talking){
				// counters[2] rises each time pose 16 is reapplied after the player left it; after
				// two times the script moves on.
				if(game.playerState[3]!=16){
					if(GameState.advanceCounter(counters,1,4)){
						counters[2]++;
						game.playerState[3]=16;
					}
					}
					if(counters[2]>=2){counters[0]=4;counters[2]=0;return;}
			} else if(counters[0]==4){
				counters[1]++;
				// From tick 12 boss entity 0 updates every tick, while entities[0][15] is set to
				// 28 only on tick 12 because counters[1] keeps rising.
				if(counters[1]>=12){
					game.entities[0][12]=2;
					if(counters[1]==12) game.entities[0][15]=28;
					game.updateBoss(0,1); return;
				}
			} else if(counters[0]==5){
				game.startTalkFile(9,2);
				counters[0]=6;
				counters[1]=0;
				return;
			} else if(counters[0]==6 && !game.talking){
				game.flags[50]=1;
				game.flags[25]++;
				// flags[25] rises by one per tick and its double is compared with 40, so from 0
				// this phase lasts 20 ticks before both flags clear.
				if((game.flags[25]<<1)>=40){game.flags[50]=0;game.flags[25]=0;counters[0]=7;return;}

			} else if(counters[0]==7){
				if(GameState.advanceCounter(counters,1,6)){
					game.startTalkFile(9,9);
					counters[0]=8;
					return;
				}
			} else if(counters[0]==8 && !game.talking){
					game.stage=31;
					game.chapter=2;
					game.boostFlag=0;
					game.boostFlag=0;
					game.weaponLevels[1]=1;
					return;
			} else if(counters[0]==9){
				return;
			}
		} else if(step==1){
			game.boostFlag=2;

			if(counters[0]==0){
				game.movePlayerX(3);
				if(game.playerState[1]>=7*game.tileSize){
					game.playerState[3]=0;
					counters[0]=1;
					return;
				}
				} else if(counters[0]==1){
				game.startTalkFile(9,4);
				counters[0]=2;
				return;
			} else if(counters[0]==2){
				if(!game.talking && GameState.advanceCounter(counters,1,6)){
					game.playerState[3]=19;
					counters[0]=3;
					return;
				}
			} else if(counters[0]==3){
				if(GameState.advanceCounter(counters,1,12)){
					game.startTalkFile(9,5);
					counters[0]=4;
					return;
				}
			} else if(counters[0]==4){
				if(!game.talking && GameState.advanceCounter(counters,1,6)){
					// Each enemy of type 4 becomes type 5, and its sprite slot is reloaded from
					// spriteTypeTable to match.
					for (int a=0;a<game.enemies.length;a++){
						if(game.enemies[a][0]==4){
							game.enemies[a][0]=5;
							game.enemies[a][3]=game.spriteTypeTable[game.enemies[a][0]];
						}
					}
					counters[0]=5;
					return;
				}
			} else if(counters[0]==5){
				counters[1]++;
				if(counters[1]>=12){
					game.flags[50]=1;
					game.flags[25]++;
					if((game.flags[25]<<1)>=40){game.flags[50]=0;game.flags[25]=0;counters[0]=6;counters[1]=0;return;}
				}
			} else if(counters[0]==6){
				if(GameState.advanceCounter(counters,1,6)){
					game.startTalkFile(9,6);
					counters[0]=7;
					return;
				}
			} else if(counters[0]==7 && !game.talking){
				game.stage=18;
				game.chapter=2;
				game.boostFlag=savedMode;
				game.flags[0]=0;
				game.enterStage(1);
				return;
				}
		} else if(step==2){
			if(counters[0]==0){
				if(GameState.advanceCounter(counters,1,6)){
					game.entities[0][3]=14;
					counters[0]=1;
					return;
				}
			} else if(counters[0]==1){
				if(game.entities[0][3]==14 && game.entities[0][6]==4){
					game.addSprite(0,0,6,0);
					counters[0]=2;
					return;
				}
			} else if(counters[0]==2){
				counters[1]++;
				if(counters[1]>7){
					game.playerState[4]=0;
					game.playerState[3]=1;
					if(game.entities[0][3]!=14) game.movePlayerX(4);
					if(game.playerState[1]<=3*game.tileSize){
						game.playerState[3]=6;
						game.entities[0][3]=14;
						if(game.entities[0][3]==14 && game.entities[0][6]==4){
							game.addSprite(0,0,7,0);
							counters[0]=3;
							counters[1]=0;
							return;
						}
					}
					}
			} else if(counters[0]==3){
				counters[1]++;
				if(counters[1]>20){
					game.playerState[4]=0;
					game.playerState[3]=1;
					game.movePlayerX(4);
					if(game.playerState[1]<=2*game.tileSize){
						game.playerState[3]=0;
						counters[0]=4;counters[1]=0;
						return;
					}
				}
			} else if(counters[0]==4){
				// Sub-stages 4 to 7 queue action 0 four times; the first queues at once and each
				// later one waits until the player is not airborne.
				game.queueFirstAction(0);
				counters[0]=5;
				return;
			} else if(counters[0]==5){
				if(!game.airborne){
					game.queueFirstAction(0);
					counters[0]=6;
					return;
				}
			} else if(counters[0]==6){
				if(!game.airborne){
					game.queueFirstAction(0);
					counters[0]=7;
					return;
				}
			} else if(counters[0]==7){
				if(!game.airborne){
					game.queueFirstAction(0);
					counters[0]=8;
					return;
				}
			} else if(counters[0]==8){
				// Branches on entity 0's field 12. State 6 runs the fall and landing; state 8
				// clears an enemy near the end of the array and moves the player until x reaches 4
				// tiles.
				if(game.entities[0][12]==6){
					game.entities[0][11]=game.entities[0][2];
					game.entities[0][15]=0;
					game.applyFall(0,0,29);
					if(game.entities[0][19]==0 && game.entities[0][3]!=8)
						game.entities[0][19]=1;
					game.landOnFloor(29,0,8,0);
					return;
				} else if(game.entities[0][12]==8){
					game.enemies[game.enemies.length-4][6]=-1;
					game.playerState[4]=1;
					game.movePlayerX(4);
					if(game.playerState[1]>=4*game.tileSize){
						counters[0]=9;
						game.playerState[3]=0;
						return;
					}
				}
			} else if(counters[0]==9){
				// After a 20-tick pause, step 2's starting placement is restored with the player's
				// y at 25 tiles, and the demo replays.
				if(GameState.advanceCounter(counters,1,20)){
					counters[0]=0;
					game.entities[0][12]=1;
					game.entities[0][1]=14*game.tileSize-8;
					game.entities[0][2]=19*game.tileSize;
					game.entities[0][3]=0;
					game.playerState[1]=6*game.tileSize;
					game.playerState[2]=25*game.tileSize;
					game.playerState[3]=0;
					return;
				}
			}
		} else if(step==3){
			if(counters[0]==0){
				if(GameState.advanceCounter(counters,1,12)){
					game.playerState[3]=15;
					counters[0]=1;
					return;
				}
			} else if(counters[0]==1){
				if(game.entities[0][13]<0){
					if(GameState.advanceCounter(counters,1,30)){
					counters[0]=0;
					game.entities[0][13]=1;
					game.entities[0][12]=1;
					game.entities[0][18]=0;
					game.entities[0][3]=0;
					game.entities[0][5]=0;
					return;
					}
				}
			}
		} else if(step==4){
			if(counters[0]==0){
				if(GameState.advanceCounter(counters,1,12)){
					game.playerState[3]=23;
					counters[0]=1;
					return;
				}
			} else if(counters[0]==1){
				if(game.playerState[3]==23 && game.playerState[7]==3){
					// A null projectiles array also allows the item use.
					if(null == game.projectiles || game.projectiles[0][3]>=100){
						game.launchProjectile(1,0);
					}
				}
				// This delay runs whether or not a projectile launched, so after 10 ticks action 2
				// is queued and the script moves on.
				if(GameState.advanceCounter(counters,1,10)){
					game.queueFirstAction(2);
					counters[0]=2;
					return;
				}
			} else if(counters[0]==2){
				if(!game.airborne && GameState.advanceCounter(counters,1,10)){
					game.queueFirstAction(2);
					counters[0]=3;
					return;
						}
						} else if(counters[0]==3){
				game.movePlayerX(3);
				// Once past cameraX+32, the step restarts at sub-stage 0 from its initial playerState.
				if(game.playerState[1]>(game.cameraX+32)){
					game.playerState[2]=23*game.tileSize;
					game.playerState[1]=3*game.tileSize;
					game.enemies[game.enemies.length-1][6]=-1;
					game.enemies[game.enemies.length-2][6]=-1;
					counters[0]=0;
					game.playerState[3]=0;
				}
			}
		}
	}
}
