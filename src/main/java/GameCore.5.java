/*
 * Keeps the game's images, text-loaded frame tables and per-actor int arrays, and loads or drops
 * them in steps chosen by flags[0]. Each call to loadAssets runs the one step for the current
 * flags[0] value, 2 to 12, and mostly fills only fields that are still null, so repeating a step
 * keeps what is already loaded. Step 3 uses tables that step 2 allocates, step 5 reads frames that
 * step 4 loads, and step 12 sets flags[0] back to 0. releaseAssets drops level data and the
 * per-actor slots from 2 upward, resets the boolean state and requests a collection.
 * advanceAnimation moves an actor array through its moveData sequence, and hitTest checks a box
 * against one sprites2 entry.
 */
import javax.microedition.lcdui.Image;

public final class GameCore{
	public String messageText;
	public int level;
	public Image mainImage;
	private Image[] frameImages;
	public Image coverImage;
	private Image[][] animFrames = new Image[3][];
	Image[] backgroundImages;
	Image[] stageImages;
	Image[] headFrames;
	private Image altImage;
	private Image effectImage;
	private Image spriteSheet;
	Image background2;
	public Image[] effectImages;
	private Image[] effectImages2;
	private Image[] buttonImages;
	private Image[] addFrames;
	private Image[] heroImages = new Image[25];
	private Image bomImage;
	private Image jgImage;
	public Guide guide;
	/**
	 * Slot 0 picks which loadAssets step runs; step 12 writes it back to 0.
	 */
	public int[] flags = new int[70];
	private int[] counters = new int[5];
	private short[][][] bulletsTable;
	/**
	 * Rows of frame indices; every value is a small non-negative index.
	 */
	public short[][] motionSequences = {{0, 0, 1, 1, 0, 0, 2, 2, 0, 0, 1, 1, 0, 0, 2, 2, 3, 4, 4, 4}, {5, 5, 6, 6, 5, 5, 4, 4}};
	private short[][][] clickFrames;
	private short[][][] npcClickData;
	private short[][][] defaultFrames;
	private short[][] frameBank;
	private short[][][] animFrames2;
	private byte[] byteBuffer = new byte[32];
	public int guardTimer = 0;
	public boolean attacking = false;
	public boolean defending = false;
	int mode;
	/**
	 * Compared by identity in advanceAnimation, so only this exact array gets the player-only
	 * rules there.
	 */
	public int[] playerState;
	private short[][] attackClickData;
	private short[][][] frameTable2;
	private short[][][] actionTable;
	private int bodyHeight;
	private short[][] buttonFrames;
	int[][] sprites;
	private int[][] actorDefaults;
	public int[][] enemies;
	private int[][] items;
	int scrollX;
	int scrollY;
	public int[] levelIds;
	int[][] stageEvents;
	private int[] frameCounts;
	private int[] frameTotals;
	private int hitInset;
	private int feetOffset;
	private int[] frameOffsets;
	short[][] sprites2;
	private short[] frameWidths;
	private short[] frameHeights;
	private int[] boxWidths;
	private int[] boxHeights;
	private short[][][] tileMap;
	private short[][][] animations;
	private short[][][] frameTable3;
	private short[][] jgClickData;
	private short[][][] attackPatterns;
	private int[][] movers;
	int[][] activeBullets;
	private int[][] bullets;
	private short[][] bomClickData;
	private short[][][] bombFrameData;
	public boolean onGround;
	public boolean paused;
	public boolean attacking2;
	public boolean cleared;
	public boolean bossKilled;
	public boolean cutscene;
	private boolean shaking;
	private boolean airborne;
	private boolean flashing;
	private boolean cameraLocked;
	private boolean crouching;
	public boolean gameOver;
	public boolean paused2;
	private boolean dialogOpen;
	private boolean active2;
	private boolean paused3;
	private boolean hintVisible;
	public boolean autoFire;
	public boolean groundHit;
	private boolean bonusActive;
	private boolean comboActive;
	private boolean bossActive;
	private boolean bossEntering;
	private boolean stageEnding;
	public boolean active;
	public boolean abortRequested;
	public boolean pendingExit;
	private boolean bossMode;
	private int bombTimer;
	/**
	 * Has 25 slots, like clickFrames and heroImages. Slot 0 is shared, and slots 2 and up are
	 * filled per level from stage events and cleared by releaseAssets.
	 */
	private short[][][][] frameTable;
	private short[][][][] npcImageData;
	/**
	 * Indexed as [actor type + id][action][frame cursor], giving the frame number to show.
	 */
	private short[][][] moveData;
	/**
	 * Indexed by actor type minus 13, so only types 13 to 15 use it.
	 */
	private byte[][][] moveDelays;
	public int chapter;
	public DialogBox dialogBox;
	public GameProgress gameProgress;
	private int bossTimer;
	
	private void loadAssets(){
		if( flags[0] == 2 ){
			if( null == frameTable ){
				frameTable = new short[25][][][];
				frameTable[0] = new TextTable( this.getClass().getResourceAsStream( "/rw0.txt" ) ).readCubeTable();
			}
			
			if( null == npcClickData ){
				npcClickData = new TextTable( getClass().getResourceAsStream( "/npcclick.txt" ) ).readCubeTable();
			}
			
			if( null == npcImageData ){ 
				npcImageData = new TextTable( getClass().getResourceAsStream( "/npc.txt" ) ).readQuadTable();
			}
			
			// Each stage event id e fills slot 2+e: ids up to 16 read their own numbered file,
			// while higher ids reuse npcImageData row e-17. For example, id 18 gives
			// frameTable[20] = npcImageData[1]. With 25 slots, ids above 22 would run past the
			// end. This loop reloads every time step 2 runs.
			for(int n=0;n<stageEvents[level].length;n++){
				if( stageEvents[level][n] <= 16 ){
					frameTable[ 2 + stageEvents[level][n] ] =  new TextTable( this.getClass().getResourceAsStream("/rw" + (2 + stageEvents[level][n] ) + ".txt" ) ).readCubeTable();
				}else{
					frameTable[ 2 + stageEvents[level][n] ] = npcImageData[ stageEvents[level][n] - 17 ];
				}
			}
			
			if( null == clickFrames ){
				// Only slot 0 is read here. Step 3 fills the slots for the stage events.
				clickFrames = new short[25][][];
				clickFrames[0] = new TextTable( this.getClass().getResourceAsStream( "/rwclick0.txt" ) ).readRows( 0 );
			}
			
			if( null == defaultFrames ){
				defaultFrames = new TextTable( this.getClass().getResourceAsStream( "/guang.txt" ) ).readCubeTable( );
			}
			
			if( null == frameBank ){
				frameBank = new TextTable( this.getClass().getResourceAsStream( "/txclick.txt" ) ).readRows( 0 );
			}
			
			if( null == animFrames2 ){
				animFrames2 = new TextTable( this.getClass().getResourceAsStream( "/tx.txt" ) ).readCubeTable( );
			}
			
			if( null == frameTable2 ){
				// Has 19 slots. Step 3 writes slot 2+e only for ids up to 16, so the largest is
				// 18, the last index.
				frameTable2 = new short[19][][];
				frameTable2[0] = new TextTable( this.getClass().getResourceAsStream( "/attack0.txt" ) ).readRows( 0 );
			}
			
			if( null == actionTable ){
				actionTable = new short[19][][];
				actionTable[0] = new TextTable( this.getClass().getResourceAsStream( "/isattack0.txt" ) ).readRows( 0 );
			}
			
			if( null == attackClickData ){
				attackClickData = new TextTable( this.getClass().getResourceAsStream( "/bomAttack.txt" ) ).readRows( 0 );
			}
			if( null == frameTable3 ){
				frameTable3 = new TextTable( this.getClass().getResourceAsStream( "/sui.txt" ) ).readCubeTable( );
			}
			
			
		}else if( flags[0] == 3 ){
			
			for(int n=0;n<stageEvents[level].length;n++){
				if( stageEvents[level][n] <= 16 ){
					// Slots 3 and 4 share one table read into slot 2, so that file is read once.
					// Slots 16 and 17 copy whatever slot 15 holds when the loop reaches them.
					if( 2 + stageEvents[level][n] == 3 || 2 + stageEvents[level][n] == 4 ){
						if( null == clickFrames[2] ){
							clickFrames[2] = new TextTable( this.getClass().getResourceAsStream( "/rwclick2.txt" ) ).readRows( 0 );
						}
						clickFrames[3] = clickFrames[2];
						clickFrames[4] = clickFrames[2];
					}else if( 2 + stageEvents[level][n] == 16 || 2 + stageEvents[level][n] == 17 ){
						clickFrames[16] = clickFrames[15];
						clickFrames[17] = clickFrames[15];
					}else{
						clickFrames[2 + stageEvents[level][n] ] = new TextTable( this.getClass().getResourceAsStream( "/rwclick" + (2 + stageEvents[level][n] ) + ".txt" ) ).readRows( 0 );
					}
					// Attack tables are loaded for every event id up to 16, including the slots
					// whose click data is shared.
					frameTable2[2 + stageEvents[level][n] ] = new TextTable( this.getClass().getResourceAsStream( "/attack" + ( 2 + stageEvents[level][n] ) + ".txt" ) ).readRows( 0 );
					actionTable[2 + stageEvents[level][n] ] = new TextTable( this.getClass().getResourceAsStream( "/isattack" + ( 2 + stageEvents[level][n] ) + ".txt" ) ).readRows( 0 );
				}else{
					// Higher event ids take their click rows from the NPC table read in step 2.
					clickFrames[ 2 + stageEvents[level][n] ] = npcClickData[ stageEvents[level][n] - 17 ];
				}
			}
			
			if( null == heroImages[0] ){
				heroImages[0] = loadImage("/hero");
			}
			
			if( null == altImage ){
				altImage = loadImage("/guang");
			}
			
			if( null == effectImage ){
				effectImage = loadImage("/tx");
			}
			
			return;
			
		}else if( flags[0] == 4 ){//闯关背景
			
			if( null == animFrames ){
				animFrames = new Image[3][];
			}
			
			// The guard checks slot 0 but fills slot 1 first. releaseAssets clears both, so each
			// level reloads them. levelIds are 1-based: level id 3 sizes slot 1 with
			// frameCounts[2] and slot 0 with frameTotals[2].
			if( null == animFrames[0] ){
				animFrames[1] = new Image[ frameCounts[ levelIds[level] - 1 ] ];
				if( levelIds[level] == 1 ){
					loadImageBundle( animFrames[1], "/b" + levelIds[level] );
				}else if( levelIds[level] == 3 ){
					loadImageBundle( animFrames[1], "/b" + levelIds[level] );
				}else if( levelIds[level] == 6 ){
					loadImageBundle( animFrames[1], "/b" + levelIds[level] );
				}else{
					loadImageBundle( animFrames[1], "/b" + levelIds[level] );
				}
				animFrames[0] = new Image[ frameTotals[ levelIds[level] - 1 ] ];
				loadImageBundle( animFrames[0], "/f" + levelIds[level] );
			}	
		}else if( flags[0] == 5 ){
			//关底背景
			frameWidths = null;
			// Records each slot-1 frame's width and height as shorts, so step 4 must have run
			// first. Slot 2 survives releaseAssets, so its 31 images load once.
			frameHeights = null;
			frameWidths = new short[ animFrames[1].length ];
			frameHeights = new short[ animFrames[1].length ];
			
			for(int n=0;n<frameWidths.length;n++){
				frameWidths[n] = (short)animFrames[1][n].getWidth();
				frameHeights[n] = (short)animFrames[1][n].getHeight();
			}
			
			if( null == animFrames[2] ){
				animFrames[2] = new Image[31];
				loadImageBundle( animFrames[2], "/bianMap" );
			}
			
			if( null == jgClickData ){
				jgClickData = new TextTable( this.getClass().getResourceAsStream( "/jgclick.txt" ) ).readRows( 0 );
			}
			
			if( null == attackPatterns ){
				attackPatterns = new TextTable( this.getClass().getResourceAsStream( "/jg.txt" ) ).readCubeTable( );
			}
		}else if( flags[0] == 6 ){
			// Uses the same slot mapping and sharing as step 3, applied to the hero images. For
			// example, event id 5 loads slot 7 from "/7".
			for(int n=0;n<stageEvents[level].length;n++){
				if( 2 + stageEvents[level][n] == 3 || 2 + stageEvents[level][n] == 4 ){
					if( null == heroImages[2] ){
						heroImages[2] = loadImage("/2");
					}
					heroImages[3] = heroImages[2];
					heroImages[4] = heroImages[2];
				}else if( 2 + stageEvents[level][n] == 16 || 2 + stageEvents[level][n] == 17 ){
					heroImages[16] = heroImages[15];
					heroImages[17] = heroImages[15];
				}else{
					heroImages[2 + stageEvents[level][n] ] = loadImage("/" + (2 + stageEvents[level][n]) );
				}
			}
			
		}else if( flags[0] == 7 ){
			//load qt imgs
			if( null == effectImages ){
				effectImages = new Image[18];
				loadImageBundle( effectImages, "/qt" );
			}
			
			if( null == effectImages2 ){
				effectImages2 = new Image[19];
				loadImageBundle( effectImages2, "/num" );
			}
			
		}else if( flags[0] == 8 ){
			// The image guard also covers both bomb tables, so all three load together, only once.
			if( null == bomImage ){
				bomImage = loadImage("/bom");
				bomClickData = new TextTable( getClass().getResourceAsStream("/bomclick.txt") ).readRows( 0 );
				bombFrameData = new TextTable( getClass().getResourceAsStream("/bom.txt") ).readCubeTable( );
			}
			if( null == jgImage ){
				jgImage = loadImage("/jg");
			}
			if( null == backgroundImages ){
				backgroundImages = new Image[35];
				loadImageBundle( backgroundImages, "/daoju" );
			}
			
		}else if( flags[0] == 9 ){
			if( null == buttonImages ){
				buttonImages = new Image[3];
				buttonImages[0] = loadImage("/addsj");
				buttonImages[1] = loadImage("/addxue");
				buttonImages[2] = loadImage("/num");
			}
			
			// Loaded only when the level index is 11 or 29. releaseAssets drops these again.
			if( null == addFrames && ( level + 1 == 12 || level + 1 == 30 ) ){
				addFrames = new Image[5];
				loadImageBundle( addFrames, "/retx" );
			}
			
		}else if( flags[0] == 10 ){
			if( null == headFrames ){
				headFrames = new Image[8];
				loadImageBundle( headFrames, "/head" );
			}
			
			// Requires dialogBox and its display to be set before this step runs.
			if( null == dialogBox.playLayout ){
				dialogBox.playLayout = dialogBox.display.loadLayout( "/ui/play.uid" );
			}
			
			if( null == dialogBox.itemScreen ){
				dialogBox.itemScreen = dialogBox.display.loadLayout( "/ui/buysell.uid" );
			}
			
			if( null == dialogBox.mainScreen ){
				dialogBox.mainScreen = dialogBox.display.loadLayout( "/ui/status.uid" );
			}
			
			return;
		}else if( flags[0] == 11 ){
			if( null == spriteSheet ){
				spriteSheet = loadImage("/bao"); 
			}
			
			if( null == background2 ){
				background2 = loadImage("/teacher");
			}
			
			// Runs on every pass through step 11, even when both images are already loaded.
			guide.prepare();
		}else if( flags[0] == 12 ){
			// Calls to setStage run in order, so a later one wins. Level 37 selects 0. Level index
			// 30 selects 1, or 20 if bossTimer was set, and it also clears bossTimer. A
			// pendingIndex from 1 to 5 then overrides both: 3 gives setStage(4).
			chapter = 13;
			if( level == 37 ){
				gameProgress.setStage(0);
			}
			if( level + 1 == 31 ){
				if( bossTimer == 0 ){
					gameProgress.setStage(1);
				}else{
					bossTimer = 0;
					gameProgress.setStage(20);
				}
				
			}
			
			if( gameProgress.pendingIndex >= 1 && gameProgress.pendingIndex <= 5 ){
				gameProgress.setStage(gameProgress.pendingIndex + 1 );
			}
			
			flags[0] = 0;
		}
	}
	
	private void releaseAssets(){
		
		// Only slots 0 and 1 are cleared. Slot 2, filled in step 5, is kept.
		if( animFrames != null ){
			for(int n=0;n<2;n++){
				animFrames[n] = null;
			}
		}
		headFrames = null;
		frameImages = null;
		addFrames = null;
		stageImages = null;
		buttonFrames = null;
		
		playerState = null;
		actorDefaults = null;
		sprites = null;
		enemies = null;
		activeBullets = null;
		items = null;
		tileMap = null;
		movers = null;
		bullets = null;
		bulletsTable = null;
		animFrames2 = null;
		
		for(int n=0;n<3;n++){
			// Assumes animations has already been allocated with at least three entries.
			animations[n] = null;
		}
		
		// Starts at 2, so the shared slot 0 tables stay. frameTable2 and actionTable have only 19
		// slots, hence the length check. This assumes clickFrames, frameTable2 and actionTable
		// exist whenever frameTable does, as step 2 makes them together.
		if( null != frameTable ){
			for(int n=2;n<frameTable.length;n++){
				frameTable[n] = null;
				clickFrames[n] = null;
				if( n < frameTable2.length ){
					frameTable2[n] = null;
					actionTable[n] = null;
				}
				heroImages[n] = null;
			}
		}
		
		sprites2 = null;
		onGround = false;
		paused = false;
		attacking2 = false;
		cleared = false;
		bossKilled = false;
		cutscene = false;
		shaking = false;
		airborne = false;
		flashing = false;
		cameraLocked = false;
		crouching = false;
		gameOver = false;
		// The only flag here that is reset to true.
		active2 = true;
		paused2 = false;
		dialogOpen = false;
		paused3 = false;
		hintVisible = false;
		autoFire = false;
		groundHit = false;
		bonusActive = false;
		comboActive = false;
		bossActive = false;
		bossEntering = false;
		stageEnding = false;
		active = false;
		pendingExit = false;
		abortRequested = false;
		bossMode = false;
		
		System.gc();
	}

	//播放人物/敌人状态数据
	private void advanceAnimation( int animData[], int id ){
		// For the player, action 1 or 10 falls back to 0 unless an attack is running, or defending
		// with guardTimer at 52, 54, -3 or -4. Action 9 falls to 6 with its cursor restarted once
		// no attack or defence is active.
		if( animData == playerState ){
			if( animData[3] == 1 && (  ( !attacking && !defending ) || (  !attacking && guardTimer != 52 && guardTimer != 54 && guardTimer != -3 && guardTimer != -4 ) ) && !attacking2 ){
				animData[3] = 0;
			}
			
			if( animData[3] == 10 && ( (  !attacking && !defending ) || (  !attacking && guardTimer != 52 && guardTimer != 54 && guardTimer != -3 && guardTimer != -4 ) ) && !attacking2 ){
				animData[3] = 0;
			}
			
			if( animData[3] == 9 && !attacking && !defending && !attacking2 ){
				animData[3] = 6;
				animData[6] = 0;
			}
			
		}
		
		// When the action has changed since the last call, index 6 (frame cursor) and index 9
		// restart. Leaving action 9 or entering 6 keeps the cursor, except for type 13. Types 13
		// to 15 also clear their delay counter at index 28.
		if( animData[8] != animData[3] && ( ( animData[8] != 9 && animData[3] != 6 ) || animData[0] == 13 ) ){
			animData[6] = 0;
			animData[9] = 0;
			if( animData[0] >= 13 && animData[0] <= 15 ){
				animData[28] = 0;
			}
		}
		
		// The cursor has run past the sequence end. Actions 2, 3, 5 and 11 hold the last frame,
		// and so does 6 for types below 11. Types 13 to 15 hold for 7, 8, 10 and 21 up, and wrap
		// otherwise. Type 12 action 14 resumes at frame 4. For example, with length 5 and action
		// 2, cursor 5 becomes 4.
		if( animData[6] >= moveData[animData[0] + id][ animData[3] ].length ){
			if( animData[3] == 2 || animData[3] == 11 || animData[3] == 3 || animData[3] == 5 || ( animData[3] == 6 && !( animData[0] >= 13 && animData[0] <= 15 || animData[0] >= 11 && animData[3] == 6 ) ) ){
				animData[6] = moveData[animData[0] + id][ animData[3] ].length - 1;
			}else{
				if( animData[0] >= 13 && animData[0] <= 15 ){
					if( animData[3] == 7 || animData[3] == 8 || animData[3] == 10 || animData[3] >= 21 ){
						animData[6] = moveData[animData[0] + id][ animData[3] ].length - 1;
					}else{
						animData[6] = 0;
					}
				}else if( animData[0] == 16 && animData[3] == 13 ){
					animData[6] = moveData[animData[0] + id][ animData[3] ].length - 1;
				}else if( animData[0] == 12 && animData[3] == 14 ){
					animData[6] = 4;
				}else{
					animData[6] = 0;
				}
			}
			
			if( animData != playerState ){
				// When a non-player finishes action 13, or action 14 for types other than 11 and
				// 12, types below 13 except 4 set index 12 to 12 and clear 14 while index 13 is
				// positive. Type 11 maps 2 to 22 and keeps 17, and type 8 action 14 gives 13.
				if( (  animData[3] == 13 ) || ( animData[0] != 11 && animData[0] != 12 && animData[3] == 14 ) ){
					
					if( animData[0] != 4 && animData[0] < 13 && animData[13] > 0 ){
						if( animData[0] == 11 && animData[12] == 2 ){
							animData[12] = 22;
						}else if( animData[0] == 11 && animData[12] == 17 ){
							
						}else{
							animData[12] = 12;
							animData[14] = 0;
						}
						
						if( animData[0] == 8 && animData[3] == 14 ){
							animData[12] = 13;
						}
					}
				}
			}
			
			// For types 13 to 15, each finished action writes a fixed code into index 15. Action
			// 24 writes 0 or 15, depending on index 16.
			if( animData[0] >= 13 && animData[0] <= 15 ){
				if( animData[3] == 16 ){
					animData[15] = 2;
				}else if( animData[3] == 20 ){
					animData[15] = 4;
				}else if( animData[3] == 14 ){
					animData[15] = 7;
				}else if( animData[3] == 18 ){
					animData[15] = 9;
				}else if( animData[3] == 22 ){
					animData[15] = 12;
				}else if( animData[3] == 21 ){
					animData[15] = 13;
				}else if( animData[3] == 24 ){
					if( animData[16] == 0 ){
						animData[15] = 0;
					}else{
						animData[15] = 15;
					}
				}
			}
			
			if( animData[0] == 11 && animData[3]  == 15 ){
				if( animData[12] == 77 ){
					animData[12] = 10000;
				}else{
					animData[12] = 9999;
				}
			}
			
			if( animData != playerState && animData[3] == 9 ){
				animData[12] = 1;
			}
			
			// After a sequence ends, the action is reset. This applies to the player when action 2
			// is not running and either no attack is running or the action is 4 or 13 to 23, and
			// to others when the action is not 1. Type 16 turns 14 into 1. Type 12 keeps 14 and
			// 15. The player goes 10 to 1, goes 13 to 23 to 3 when on the ground, and otherwise
			// goes to 0.
			if( ( ( !attacking || animData[3] == 4 || ( animData[3] >= 13 && animData[3] <= 23 ) ) && animData == playerState && animData[3] != 2 ) || ( animData != playerState && animData[3] != 1 ) ){
				if( animData != playerState && animData[3] == 5 ){
					animData[12] = 11;
				}else if( ( animData != playerState || animData == playerState ) && animData[3] != 2 && animData[3] != 3 && animData[3] != 11 && animData[3] != 5 && animData[3] != 25 && animData[3] != 1 && animData[3] != 6 && !( animData[3] == 9 && ( animData == playerState || animData[3] == 6 ) ) && animData[3] != 5 && !( animData[0] >= 13 && animData[0] <= 15 ) ){
					if( animData[0] == 16 && ( animData[0] != 16 || animData[3] >= 13 ) ){
						if( animData[0] == 16 && animData[3] == 14 ){
							animData[3] = 1;
						}
					}else if( !( animData[0] == 12  && ( animData[3] == 14 || animData[3] == 15 ) ) ){
						if( animData == playerState && animData[3] == 10 ){
							animData[3] = 1;
						}else if( animData == playerState && animData[3] >= 13 && animData[3] <= 23 && onGround ){
							animData[3] = 3;
						}else{
							animData[3] = 0;
						}
					}
				}
			}
		}
		
		// In mode 1, bombTimer takes the player's entry at the current cursor in moveData[1],
		// ignoring id. It is -1 when that sequence is empty.
		if(mode == 1&& animData == playerState){
			bombTimer = -1;
			
			if( moveData[1][ animData[3] ].length > 0 ){
				bombTimer = moveData[1][ animData[3] ][ animData[6] ];
			}
		}
		
		// Index 5 receives the frame to draw. Index 7 keeps the cursor that was used, before the
		// cursor advances.
		animData[5] = moveData[ animData[0] + id][ animData[3] ][ animData[6] ];
		//动作集
		animData[7] = animData[6];
		
		// Types 13 to 15 hold each frame for the per-frame delay in moveDelays, counted at index
		// 28. A delay of 3 keeps the cursor for three calls, and an empty delay row advances it on
		// every call.
		if( animData[0] >= 13 && animData[0] <= 15 ){
			if( ( moveDelays[ animData[0] - 13 ][ animData[3] ].length == 0 ) ){
				animData[6]++;
			}else{
				animData[28]++;
				if( animData[28] >= moveDelays[ animData[0] - 13 ][ animData[3] ][ animData[6] ] ){
					animData[28] = 0;
					animData[6]++;
				}
			}
		}else{
			animData[6]++;
		}
		
		//动作集
		animData[8] = animData[3];
	}

	private boolean hitTest( int id, int left, int right, int bottom ){
		// Offsets and box sizes are looked up by the sprite's frame at index 3. Types 8 and 9
		// shrink the box by 2 on each side horizontally.
		feetOffset = frameOffsets[ sprites2[id][3] ];
		if( sprites2[ id ][0] == 8 || sprites2[id][0] == 9 ){
			hitInset = 2;
		}else{
			hitInset = 0;
		}
		// Overlap needs left at or before x+width-inset, right at or after x+inset, bottom at or
		// below y+feetOffset, and bottom minus bodyHeight above y+height. For example, x 100,
		// width 30 and inset 2 accept left up to 128 and right from 102.
		if( left <= sprites2[ id ][1] + boxWidths[ sprites2[ id ][3] ] - hitInset && right >= sprites2[ id ][1] + hitInset && bottom >= sprites2[ id ][2] + feetOffset && bottom - bodyHeight < sprites2[ id ][2] + boxHeights[sprites2[ id ][3] ] ){
			return true;
		}
		return false;
	}
	
}
