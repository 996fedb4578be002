public final class TutorialFlow
{
	private GameState game;

	int activeKey;
	int step;
	private int savedMode;

	public int[] counters=new int[4];
	private int blinkTimer=0;

	public TutorialFlow(GameState parent){
		game=parent;
	}

	/**
	 * Entering any step locks input, sets flag 51 and clears all counters. counters[0] is the
	 * sub-stage and counters[1] is the timer.
	 */
	public final void setStep(int nStep){
		game.scene=3;
		this.step=nStep;
		game.inputLocked=true;
		game.flags[51]=1;
		blinkTimer=0;
		game.subState=0;
		for(int n=0;n<counters.length;n++)counters[n]=0;
		// Step 20 is a variant of step 0 that starts at sub-stage 2. Both run as step 0.
		if(step==0||step==20){
			this.step=0;
			game.hudMode=1;
			game.mode=1;
			game.slots[3]=5;
			if(nStep==20){
				counters[0]=2;
				game.slots[1]=10;
			} else{
				game.slots[1]=4;
				counters[0]=9;
				game.painter.setOffset(-28);
			}
		}

		if(step==1 && game.introState==0)
			game.introState=1;

		if(step==2){
			game.playerStats[0][1]=14*game.unit-8;
			game.playerStats[0][2]=19*game.unit;
			game.gauges[1]=6*game.unit;
			game.gauges[3]=0;
		} else if(step==3){
			game.gauges[2]=22*game.unit;
			game.gauges[1]=4*game.unit;
		} else if(step==4){
			game.gauges[2]=23*game.unit;
			game.gauges[1]=3*game.unit;
		} else if(step==5){
			game.gauges[2]=17*game.unit;
			game.gauges[1]=4*game.unit;
		} else if(step==6){
			game.gauges[2]=14*game.unit;
			game.gauges[1]=6*game.unit-8;
			game.gauges[3]=0;
			savedMode=game.mode;
		}
	}

	public final void drawHint(){
		// activeKey 0 means no key hint, and drawKey receives activeKey-1.
		if(activeKey==0) return;

		blinkTimer++;
		// blinkTimer cycles 0..4, so the skip hint is shown when blinkTimer is 0, 1 or 4.
		if(blinkTimer>4) blinkTimer=0;

		game.painter.fillRect(0,0,0,240,23);
		game.painter.fillRect(0,0,297,240,23);
		if(counters[3]<16)
			game.painter.drawText(0xff0000,"教学演示",120,160-game.unit*3,33);
		counters[3]++;
		// Capped at 20, so the title stays hidden after 16 frames and the counter cannot overflow.
		if(counters[3]>=20) counters[3]=20;
		// blinking skip hint
		if(((blinkTimer/2)%2) == 0)
			game.painter.drawText(0xffffff,"导航中键跳过教学",120,2,17);


		game.painter.drawKey(activeKey-1,299);
	}


	/**
	 * Called once per frame. Each sub-stage waits for its condition, advances counters[0] and
	 * returns, so at most one transition happens per frame.
	 */
	public final void update(){
		//handle intro/tutorial locks...
		if(step==0){
			if(counters[0]==0){
					if(GameState.advanceCounter(counters,1,6)){
						game.startScript(9,0);
						counters[0]=1;
						return;
					}
			} else if(counters[0]==1 && !game.busy){
				if(GameState.advanceCounter(counters,1,6)){
					game.scene=13;
					game.inputLocked=false;
					game.gauges[2]=15*game.unit;
					game.flags[51]=0;
					return;
				}
			} else if(counters[0]==2){
				game.setPhase(3);
				if(game.gauges[1]>=7*game.unit){
					game.gauges[3]=0;
					game.gauges[1]=7*game.unit;
					if(GameState.advanceCounter(counters,1,6)){
						game.startScript(9,1);
						counters[0]=3;
						return;
					}
				}
			} else if(counters[0]==3 && !game.busy){
				if(game.gauges[3]!=16){
					if(GameState.advanceCounter(counters,1,4)){
						counters[2]++;
						game.gauges[3]=16;
					}
					}
					if(counters[2]>=2){counters[0]=4;counters[2]=0;return;}
			} else if(counters[0]==4){
				counters[1]++;
				if(counters[1]>=12){
					game.playerStats[0][12]=2;
					if(counters[1]==12) game.playerStats[0][15]=28;
					game.setRoom(0,1); return;
				}
			} else if(counters[0]==5){
				game.startScript(9,2);
				counters[0]=6;
				counters[1]=0;
				return;
			} else if(counters[0]==6 && !game.busy){
				game.flags[50]=1;
				game.flags[25]++;
				// Flag 25 counts frames. The shift makes the limit 20 frames.
				if((game.flags[25]<<1)>=40){game.flags[50]=0;game.flags[25]=0;counters[0]=7;return;}

			} else if(counters[0]==7){
				if(GameState.advanceCounter(counters,1,6)){
					game.startScript(9,9);
					counters[0]=8;
					return;
				}
			} else if(counters[0]==8 && !game.busy){
					game.stageTarget=31;
					game.scene=2;
					game.hudMode=0;
					game.mode=0;
					game.slots[1]=1;
					return;
			} else if(counters[0]==9){
				return;
			}
		} else if(step==1){
			game.mode=2;

			if(counters[0]==0){
				game.setPhase(3);
				if(game.gauges[1]>=7*game.unit){
					game.gauges[3]=0;
					counters[0]=1;
					return;
				}
				} else if(counters[0]==1){
				game.startScript(9,4);
				counters[0]=2;
				return;
			} else if(counters[0]==2){
				if(!game.busy && GameState.advanceCounter(counters,1,6)){
					game.gauges[3]=19;
					counters[0]=3;
					return;
				}
			} else if(counters[0]==3){
				if(GameState.advanceCounter(counters,1,12)){
					game.startScript(9,5);
					counters[0]=4;
					return;
				}
			} else if(counters[0]==4){
				if(!game.busy && GameState.advanceCounter(counters,1,6)){
					// Actors of type 4 become type 5 and take type 5's base value.
					for (int a=0;a<game.actors.length;a++){
						if(game.actors[a][0]==4){
							game.actors[a][0]=5;
							game.actors[a][3]=game.actorValues[game.actors[a][0]];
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
					game.startScript(9,6);
					counters[0]=7;
					return;
				}
			} else if(counters[0]==7 && !game.busy){
				game.stageTarget=18;
				game.scene=2;
				game.mode=savedMode;
				game.flags[0]=0;
				game.enterStage(1);
				return;
				}
		} else if(step==2){
			if(counters[0]==0){
				if(GameState.advanceCounter(counters,1,6)){
					game.playerStats[0][3]=14;
					counters[0]=1;
					return;
				}
			} else if(counters[0]==1){
				if(game.playerStats[0][3]==14 && game.playerStats[0][6]==4){
					game.moveActor(0,0,6,0);
					counters[0]=2;
					return;
				}
			} else if(counters[0]==2){
				counters[1]++;
				if(counters[1]>7){
					game.gauges[4]=0;
					game.gauges[3]=1;
					if(game.playerStats[0][3]!=14) game.setPhase(4);
					if(game.gauges[1]<=3*game.unit){
						game.gauges[3]=6;
						game.playerStats[0][3]=14;
						// Always true for stat 3, because it was just set to 14.
						if(game.playerStats[0][3]==14 && game.playerStats[0][6]==4){
							game.moveActor(0,0,7,0);
							counters[0]=3;
							counters[1]=0;
							return;
						}
					}
					}
			} else if(counters[0]==3){
				counters[1]++;
				if(counters[1]>20){
					game.gauges[4]=0;
					game.gauges[3]=1;
					game.setPhase(4);
					if(game.gauges[1]<=2*game.unit){
						game.gauges[3]=0;
						counters[0]=4;counters[1]=0;
						return;
					}
				}
			} else if(counters[0]==4){
				game.playAction(0);
				counters[0]=5;
				return;
			} else if(counters[0]==5){
				if(!game.pending){
					game.playAction(0);
					counters[0]=6;
					return;
				}
			} else if(counters[0]==6){
				if(!game.pending){
					game.playAction(0);
					counters[0]=7;
					return;
				}
			} else if(counters[0]==7){
				if(!game.pending){
					game.playAction(0);
					counters[0]=8;
					return;
				}
			} else if(counters[0]==8){
				if(game.playerStats[0][12]==6){
					game.playerStats[0][11]=game.playerStats[0][2];
					game.playerStats[0][15]=0;
					game.spawnActor(0,0,29);
					if(game.playerStats[0][19]==0 && game.playerStats[0][3]!=8)
						game.playerStats[0][19]=1;
					game.triggerEvent(29,0,8,0);
					return;
				} else if(game.playerStats[0][12]==8){
					game.actors[game.actors.length-4][6]=-1;
					game.gauges[4]=1;
					game.setPhase(4);
					if(game.gauges[1]>=4*game.unit){
						counters[0]=9;
						game.gauges[3]=0;
						return;
					}
				}
			} else if(counters[0]==9){
				// After 20 frames the drill resets to sub-stage 0 with the starting positions used
				// by setStep(2), so it repeats.
				if(GameState.advanceCounter(counters,1,20)){
					counters[0]=0;
					game.playerStats[0][12]=1;
					game.playerStats[0][1]=14*game.unit-8;
					game.playerStats[0][2]=19*game.unit;
					game.playerStats[0][3]=0;
					game.gauges[1]=6*game.unit;
					game.gauges[2]=25*game.unit;
					game.gauges[3]=0;
					return;
				}
			}
		} else if(step==3){
			if(counters[0]==0){
				if(GameState.advanceCounter(counters,1,12)){
					game.gauges[3]=15;
					counters[0]=1;
					return;
				}
			} else if(counters[0]==1){
				if(game.playerStats[0][13]<0){
					if(GameState.advanceCounter(counters,1,30)){
					counters[0]=0;
					game.playerStats[0][13]=1;
					game.playerStats[0][12]=1;
					game.playerStats[0][18]=0;
					game.playerStats[0][3]=0;
					game.playerStats[0][5]=0;
					return;
					}
				}
			}
		} else if(step==4){
			if(counters[0]==0){
				if(GameState.advanceCounter(counters,1,12)){
					game.gauges[3]=23;
					counters[0]=1;
					return;
				}
			} else if(counters[0]==1){
				if(game.gauges[3]==23 && game.gauges[7]==3){
					// A null merchant also allows the item use.
					if(null == game.merchant || game.merchant[0][3]>=100){
						game.useItem(1,0);
					}
				}
				if(GameState.advanceCounter(counters,1,10)){
					game.playAction(2);
					counters[0]=2;
					return;
				}
			} else if(counters[0]==2){
				if(!game.pending && GameState.advanceCounter(counters,1,10)){
					game.playAction(2);
					counters[0]=3;
					return;
						}
						} else if(counters[0]==3){
				game.setPhase(3);
				// Once past cameraX+32, the step restarts at sub-stage 0 from its initial gauges.
				if(game.gauges[1]>(game.cameraX+32)){
					game.gauges[2]=23*game.unit;
					game.gauges[1]=3*game.unit;
					game.actors[game.actors.length-1][6]=-1;
					game.actors[game.actors.length-2][6]=-1;
					counters[0]=0;
					game.gauges[3]=0;
				}
			}
		}
	}
}
