/*
 * Holds the game's shared state: images, animation tables, player and sprite rows, counters and
 * flags. It draws scene layers and sprites relative to a camera, and it saves progress to MIDP
 * record stores. saveGame writes record 1 of "yx" and loadGame reads it back in the same field
 * order. "yxSms" separately keeps dialogBox2's settings bytes and score. The drawing methods cull
 * entries against a 240 by 320 window at cameraX/cameraY and pass the negated camera to painter,
 * which turns world coordinates into screen coordinates. srcX..srcH, frameOffset, yOffset and
 * frameDirection are scratch fields, and they hold meaning only within a single draw call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCore {

	public int level;
	public Image backBuffer;
	private Image[] frameImages;
	public Image background;
	/**
	 * Only row 1 is read here, indexed by a layer entry's type plus frameOffset.
	 */
	private Image[][] animFrames = new Image[3][];
	Image[] headFrames;
	private Image altImage;
	private Image effectImage;
	Image background2;
	private Image[] effectImages2;
	private Image[] addFrames;
	private Image[] buttonImages;
	private Image[] heroImages = new Image[25];
	public Image[] hudImages;
	private short[][] frameData;
	private short[][] pTalkHeaders;
	public Painter painter;
	/**
	 * Indices 41 to 44 gate drawItem and pick its portrait row and column.
	 */
	public int[] flags = new int[70];
	private short[][][] clickFrames;
	private short[][][] defaultFrames;
	/**
	 * srcX..srcH form a source rectangle. The load helpers write it and the next drawImageFrame in
	 * drawObject reads it, so a helper must run before each part is drawn.
	 */
	private int srcX;
	private int srcY;
	private int srcW;
	private int srcH;
	/**
	 * Index 0 selects the frameTable type, 4 picks the mapping branch in updateFacing, and 5
	 * selects the animation row.
	 */
	public int[] playerState;
	int health = 100;
	int altGauge = 80;
	public int attackPower = 20;
	public int level2 = 1;
	public int animFrame = 0;
	public int[] counters = {1, 1, 1, 1};
	private int frameCount = 1;
	public int coins;
	int bonusScore;
	private int direction;
	private int frameDirection;
	private short[] spriteWidths;
	private int[] defaultHeights;
	/**
	 * Per-sprite rows. Column 0 is the type (tables use type + 2), 1 is x, 2 is the bottom y, 3 is
	 * a state read for yOffset, 4 is facing, 5 is the animation (-1 hides it), 7 is a step, and 10
	 * through 18 hold gauges and visibility state.
	 */
	int[][] sprites;
	private int tempFlag;
	private int yOffset;
	private int cameraX;
	private int cameraY;
	/**
	 * Only column 1 of each row is reset, saved and loaded.
	 */
	public int[][] itemCounts;
	int flashTimer;
	public int[] levelIds;
	private short[] frameWidths;
	private short[] frameHeights;
	/**
	 * Layers of rows laid out as [frame type, x, bottom y, alpha index]. A null layer is skipped
	 * entirely.
	 */
	private short[][][] animations;
	private int frameOffset;
	private int[] alphaLevels;
	private boolean paused3;
	private boolean bossMode;
	/**
	 * Indexed [type][animation][part], giving [frame index, dx, dy, flip code] for each part.
	 */
	private short[][][][] frameTable;
	/**
	 * Entry [type][1] lists per-step vertical offsets, indexed by sprite column 7.
	 */
	private byte[][][] offsetTable;
	private int timerA;
	private int timerB;
	private int timerC;
	public int chapter;
	private int pendingAction;
	public LevelManager hud;
	/**
	 * Opened and closed inside every save and load call, so it is not held open between them.
	 */
	private RecordStore recordStore;
	private byte[] clearStats;
	/**
	 * Set by saveGame and written first in the record; loadGame reads past it without restoring
	 * it.
	 */
	private int currentSlot;
	private byte bossFlag;
	byte deathState;
	GameStats dialogBox2;

	/**
	 * Restores starting progress in memory. Mode 1 then writes that state over record 1 of "yx"
	 * through saveGame(0); any other mode leaves the stored record untouched.
	 */
	private void resetGame(int mode) {
		int i = 0;
		this.currentSlot = 0;
		for (i = 0; i < this.itemCounts.length; i++) {
			this.itemCounts[i][1] = 0;
		}
		this.level2 = 1;
		for (i = 0; i < this.counters.length; i++) {
			this.counters[i] = 1;
		}
		this.frameCount = 1;
		this.coins = 0;
		this.bonusScore = 0;
		for (i = 0; i < this.clearStats.length; i++) {
			this.clearStats[i] = 0;
		}
		this.hud.finished = false;
		this.hud.pageIndex = 0;
		this.hud.flags[31] = 0;
		this.hud.lastStage = -1;
		this.hud.stageTick = 0;
		for (i = 0; i < this.hud.stageData.length; i++) {
			// The first stageData row gets 1 in column 1 and every other row gets 0, matching the
			// state a new game starts with.
			if (i == 0) {
				this.hud.stageData[i][1] = 1;
			} else {
				this.hud.stageData[i][1] = 0;
			}
		}
		this.hud.pendingStage = -1;
		this.bossFlag = (byte) 0;
		this.deathState = (byte) 0;
		this.health = 100;
		this.altGauge = 80;
		this.animFrame = 0;
		if (mode == 1) {
			try {
				saveGame(0);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * The record is one byte per settings entry followed by the score as an int, so it is
	 * settings.length + 4 bytes long. Failures are only printed.
	 */
	public final void saveSms() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			for (int i = 0; i < this.dialogBox2.settings.length; i++) {
				out.writeByte(this.dialogBox2.settings[i]);
			}
			out.writeInt(this.dialogBox2.score);
			this.recordStore = RecordStore.openRecordStore("yxSms", true);
			// Any existing record is overwritten as id 1, and a new one is added only to an empty
			// store, so the store keeps a single record that loadSms reads as id 1.
			if (this.recordStore.getNumRecords() != 0) {
				this.recordStore.setRecord(1, buffer.toByteArray(), 0, buffer.toByteArray().length);
			} else {
				this.recordStore.addRecord(buffer.toByteArray(), 0, buffer.toByteArray().length);
			}
			this.recordStore.closeRecordStore();
			out.close();
			buffer.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			this.closeStore();
		}
	}

	/**
	 * Reads the record written by saveSms in the same order. An empty store changes nothing, and a
	 * record shorter than settings.length + 4 throws inside the try, leaving the earlier settings
	 * already overwritten.
	 */
	private void loadSms() {
		try {
			this.recordStore = RecordStore.openRecordStore("yxSms", true);
			if (this.recordStore.getNumRecords() != 0) {
				ByteArrayInputStream buffer = new ByteArrayInputStream(this.recordStore.getRecord(1));
				DataInputStream in = new DataInputStream(buffer);
				for (int i = 0; i < this.dialogBox2.settings.length; i++) {
					this.dialogBox2.settings[i] = in.readByte();
				}
				this.dialogBox2.score = in.readInt();
				// A settings entry 32 of 1 sets flashTimer to 99.
				if (this.dialogBox2.settings[32] == 1) {
					this.flashTimer = 99;
				}
				in.close();
				buffer.close();
			}
			this.recordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
			this.closeStore();
		}
	}

	/**
	 * Writes the game state to the "yx" record store.
	 * @param slot slot number stored at the start of the record
	 */
	public final void saveGame(final int slot) {
		// The write order below is the record format, and loadGame must read the same fields with
		// the same types in the same order: stageData as shorts, bossFlag and deathState as bytes,
		// finished as a boolean. Adding or reordering a field means changing both methods, and
		// records already stored in the old layout would then misread or run short.
		int i = 0;
		DataOutputStream out;
		try {
			this.currentSlot = slot;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			out = new DataOutputStream(buffer);
			out.writeInt(this.currentSlot);
			for (i = 0; i < this.itemCounts.length; i++) {
				out.writeInt(this.itemCounts[i][1]);
			}
			out.writeInt(this.level2);
			for (i = 0; i < this.counters.length; i++) {
				out.writeInt(this.counters[i]);
			}
			out.writeInt(this.frameCount);
			out.writeInt(this.coins);
			out.writeInt(this.bonusScore);
			// One byte per clearStats entry, so the record length depends on that array's length
			// at save time.
			for (i = 0; i < this.clearStats.length; i++) {
				out.writeByte(this.clearStats[i]);
			}
			out.writeBoolean(this.hud.finished);
			out.writeInt(this.hud.pageIndex);
			out.writeInt(this.hud.flags[31]);
			out.writeInt(this.hud.lastStage);
			out.writeInt(this.hud.stageTick);
			for (i = 0; i < this.hud.stageData.length; i++) {
				out.writeShort(this.hud.stageData[i][1]);
			}
			out.writeInt(this.hud.pendingStage);
			out.writeByte(this.bossFlag);
			out.writeByte(this.deathState);
			out.writeInt(this.health);
			out.writeInt(this.altGauge);
			out.writeInt(this.animFrame);
			out.writeInt(this.dialogBox2.score);
			out.writeInt(this.dialogBox2.lives);
			out.writeInt(this.dialogBox2.ammo);
			out.writeInt(this.dialogBox2.keys);
			out.writeInt(this.dialogBox2.shields);
			out.writeInt(this.dialogBox2.kills);
			out.writeInt(this.dialogBox2.bonus);
			out.writeInt(this.timerC);
			out.writeInt(this.timerA);
			out.writeInt(this.timerB);
			// The store is created if absent. The record is then replaced at id 1, or added when
			// the store is empty.
			this.recordStore = RecordStore.openRecordStore("yx", true);
			if (this.recordStore.getNumRecords() != 0) {
				this.recordStore.setRecord(1, buffer.toByteArray(), 0, buffer.toByteArray().length);
			} else {
				this.recordStore.addRecord(buffer.toByteArray(), 0, buffer.toByteArray().length);
			}
			this.recordStore.closeRecordStore();
			out.close();
			buffer.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			this.closeStore();
		}
	}

	/**
	 * Does nothing when "yx" has no record. Otherwise it overwrites fields one by one, so an
	 * exception partway leaves the fields read so far restored and the rest unchanged.
	 */
	private void loadGame() {
		int i = 0;
		DataInputStream in;
		try {
			this.recordStore = RecordStore.openRecordStore("yx", true);
			if (this.recordStore.getNumRecords() != 0) {
				ByteArrayInputStream buffer = new ByteArrayInputStream(this.recordStore.getRecord(1));
				in = new DataInputStream(buffer);
				// the stored slot number is skipped, not restored
				in.readInt();
				for (i = 0; i < this.itemCounts.length; i++) {
					this.itemCounts[i][1] = in.readInt();
				}
				this.level2 = in.readInt();
				for (i = 0; i < this.counters.length; i++) {
					this.counters[i] = in.readInt();
				}
				this.frameCount = in.readInt();
				this.coins = in.readInt();
				this.bonusScore = in.readInt();
				for (i = 0; i < this.clearStats.length; i++) {
					this.clearStats[i] = in.readByte();
				}
				this.hud.finished = in.readBoolean();
				this.hud.pageIndex = in.readInt();
				this.hud.flags[31] = in.readInt();
				this.hud.lastStage = in.readInt();
				this.hud.stageTick = in.readInt();
				for (i = 0; i < this.hud.stageData.length; i++) {
					this.hud.stageData[i][1] = in.readShort();
				}
				this.hud.pendingStage = in.readInt();
				this.bossFlag = in.readByte();
				this.deathState = in.readByte();
				this.health = in.readInt();
				this.altGauge = in.readInt();
				this.animFrame = in.readInt();
				this.dialogBox2.score = in.readInt();
				this.dialogBox2.lives = in.readInt();
				this.dialogBox2.ammo = in.readInt();
				this.dialogBox2.keys = in.readInt();
				this.dialogBox2.shields = in.readInt();
				this.dialogBox2.kills = in.readInt();
				this.dialogBox2.bonus = in.readInt();
				this.timerC = in.readInt();
				this.timerA = in.readInt();
				this.timerB = in.readInt();
				// A saved frameCount of 4 with animFrame 1 is brought back as animFrame 3.
				if (this.frameCount == 4 && this.animFrame == 1) {
					this.animFrame = 3;
				}
				in.close();
				buffer.close();
			}
			this.recordStore.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
			this.closeStore();
		}
	}

	/**
	 * Draws one layer of animations. frameOffset is shared with drawEnemies, so each resets it to
	 * 0 before choosing a per-level value.
	 */
	private void drawObjects(final int index) {
		int i = 0;
		if (null != this.animations[index]) {
			this.frameOffset = 0;
			if (index == 1) {
				// Only layer 1 shifts frame indices by level. For example, when levelIds[level] is
				// 4, an entry of type 0 draws frame 7 and its size comes from frameWidths[7] and
				// frameHeights[7].
				if (this.levelIds[this.level] == 1 || this.levelIds[this.level] == 2) {
					this.frameOffset = 2;
				} else if (this.levelIds[this.level] == 3) {
					this.frameOffset = 1;
				} else if (this.levelIds[this.level] == 4) {
					this.frameOffset = 7;
				} else if (this.levelIds[this.level] == 5) {
					this.frameOffset = 5;
				} else if (this.levelIds[this.level] == 6) {
					this.frameOffset = 3;
				}
			}
			for (i = 0; i < this.animations[index].length; i++) {
				// The entry's y is its bottom edge. With cameraX 100, an entry at x 330 with width
				// 20 passes because 330 < 340 and 350 > 100; the edges are strict, so an entry
				// exactly touching the window is skipped.
				if (this.animations[index][i][1] < this.cameraX + 240 && this.animations[index][i][1] + this.frameWidths[this.animations[index][i][0] + this.frameOffset] > this.cameraX && this.animations[index][i][2] > this.cameraY && this.animations[index][i][2] - this.frameHeights[this.animations[index][i][0] + this.frameOffset] < this.cameraY + 320) {
					// A non-zero column 3 selects an alpha level and goes through drawImageRegion;
					// a zero draws the image as is.
					if (this.animations[index][i][3] != 0) {
						this.painter.drawImageRegion(this.animFrames[1][this.animations[index][i][0] + this.frameOffset], this.animations[index][i][1], this.animations[index][i][2], 36, this.alphaLevels[this.animations[index][i][3]], -this.cameraX, -this.cameraY);
					} else {
						this.painter.drawImage(this.animFrames[1][this.animations[index][i][0] + this.frameOffset], this.animations[index][i][1], this.animations[index][i][2], 36, -this.cameraX, -this.cameraY);
					}
				}
			}
		}
	}

	/**
	 * Same as drawObjects for layer 2, with its own per-level offsets: 14, 17 or 42 for level ids
	 * 1, 4 and 6, and 0 for any other id.
	 */
	private void drawEnemies() {
		int i = 0;
		if (null != this.animations[2]) {
			this.frameOffset = 0;
			if (this.levelIds[this.level] == 1) {
				this.frameOffset = 14;
			} else if (this.levelIds[this.level] == 4) {
				this.frameOffset = 17;
			} else if (this.levelIds[this.level] == 6) {
				this.frameOffset = 42;
			}
			for (i = 0; i < this.animations[2].length; i++) {
				// This test uses <= and >= horizontally, so an entry touching the left or right
				// window edge is still drawn.
				if (this.animations[2][i][1] <= this.cameraX + 240 && this.animations[2][i][1] + this.frameWidths[this.animations[2][i][0] + this.frameOffset] >= this.cameraX && this.animations[2][i][2] > this.cameraY && this.animations[2][i][2] - this.frameHeights[this.animations[2][i][0] + this.frameOffset] < this.cameraY + 320) {
					if (this.animations[2][i][3] != 0) {
						this.painter.drawImageRegion(this.animFrames[1][this.animations[2][i][0] + this.frameOffset], this.animations[2][i][1], this.animations[2][i][2], 36, this.alphaLevels[this.animations[2][i][3]], -this.cameraX, -this.cameraY);
					} else {
						this.painter.drawImage(this.animFrames[1][this.animations[2][i][0] + this.frameOffset], this.animations[2][i][1], this.animations[2][i][2], 36, -this.cameraX, -this.cameraY);
					}
				}
			}
		}
	}

	/**
	 * Maps the current part's flip code (column 3) to a direction. The mapping differs when
	 * playerState[4] is non-zero: code 2 gives 1 when it is 0 but 3 otherwise. A code with no
	 * case, such as 5, leaves direction as it was.
	 */
	private void updateFacing(final int index) {
		if (this.playerState[4] == 0) {
			if (this.frameTable[this.playerState[0]][this.playerState[5]][index][3] == 0) {
				this.direction = 2;
				return;
			}
			if (this.frameTable[this.playerState[0]][this.playerState[5]][index][3] == 1) {
				this.direction = 6;
				return;
			}
			if (this.frameTable[this.playerState[0]][this.playerState[5]][index][3] == 2) {
				this.direction = 1;
				return;
			}
			if (this.frameTable[this.playerState[0]][this.playerState[5]][index][3] == 3) {
				this.direction = 5;
				return;
			}
			if (this.frameTable[this.playerState[0]][this.playerState[5]][index][3] == 4) {
				this.direction = 0;
				return;
			}
			if (this.frameTable[this.playerState[0]][this.playerState[5]][index][3] == 6) {
				this.direction = 3;
				return;
			}
		} else {
			if (this.frameTable[this.playerState[0]][this.playerState[5]][index][3] == 0) {
				this.direction = 0;
				return;
			}
			if (this.frameTable[this.playerState[0]][this.playerState[5]][index][3] == 1) {
				this.direction = 5;
				return;
			}
			if (this.frameTable[this.playerState[0]][this.playerState[5]][index][3] == 2) {
				this.direction = 3;
				return;
			}
			if (this.frameTable[this.playerState[0]][this.playerState[5]][index][3] == 3) {
				this.direction = 6;
				return;
			}
			if (this.frameTable[this.playerState[0]][this.playerState[5]][index][3] == 4) {
				this.direction = 2;
				return;
			}
			if (this.frameTable[this.playerState[0]][this.playerState[5]][index][3] == 6) {
				this.direction = 1;
			}
		}
	}

	/**
	 * Maps a sprite part's flip code to frameDirection, choosing the mapping by sprite column 4.
	 * In the column-4-is-0 branch, codes 1 and 3 have no case, so frameDirection keeps the value
	 * from the previous part or sprite.
	 */
	private void updateFrameDirection(final int index, final int failedPos) {
		if (this.sprites[index][4] == 0) {
			if (this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][failedPos][3] == 0) {
				this.frameDirection = 2;
				return;
			}
			if (this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][failedPos][3] == 2) {
				this.frameDirection = 1;
				return;
			}
			if (this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][failedPos][3] == 4) {
				this.frameDirection = 0;
				return;
			}
			if (this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][failedPos][3] == 6) {
				this.frameDirection = 3;
				return;
			}
		} else {
			if (this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][failedPos][3] == 0) {
				this.frameDirection = 0;
				return;
			}
			if (this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][failedPos][3] == 1) {
				this.frameDirection = 5;
				return;
			}
			if (this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][failedPos][3] == 2) {
				this.frameDirection = 3;
				return;
			}
			if (this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][failedPos][3] == 3) {
				this.frameDirection = 6;
				return;
			}
			if (this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][failedPos][3] == 4) {
				this.frameDirection = 2;
				return;
			}
			if (this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][failedPos][3] == 6) {
				this.frameDirection = 1;
			}
		}
	}

	private void clearFlag() {
		this.tempFlag = 0;
	}

	private void closeStore() {
		try {
			if (this.recordStore != null) {
				this.recordStore.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Copies the four values [x, y, w, h] of one atlas frame from clickFrames into the scratch
	 * rectangle.
	 */
	private void loadFrameRect(final int index, final int frameIndex) {
		this.srcX = this.clickFrames[index][frameIndex][0];
		this.srcY = this.clickFrames[index][frameIndex][1];
		this.srcW = this.clickFrames[index][frameIndex][2];
		this.srcH = this.clickFrames[index][frameIndex][3];
	}

	/**
	 * Same copy from defaultFrames[0], the frame list used with altImage.
	 */
	private void loadDefaultFrame(final int frameIndex) {
		this.srcX = this.defaultFrames[0][frameIndex][0];
		this.srcY = this.defaultFrames[0][frameIndex][1];
		this.srcW = this.defaultFrames[0][frameIndex][2];
		this.srcH = this.defaultFrames[0][frameIndex][3];
	}

	private void loadRect(final short[][] rows, final int rowIndex) {
		this.srcX = rows[rowIndex][0];
		this.srcY = rows[rowIndex][1];
		this.srcW = rows[rowIndex][2];
		this.srcH = rows[rowIndex][3];
	}

	/** Returns 10 raised to n - 1. */
	private static int pow10(int n) {
		// With n = 3 the loop multiplies twice, giving 100; n of 1 or less returns 1, and for n
		// above 10 the int overflows and wraps.
		int result = 1;
		if (n != 1) {
			for (int k = 0; k < n - 1; ++k) {
				result *= 10;
			}
		}
		return result;
	}

	public final void drawItem(final int index) {
		// Draws only when flags[44] is 0, or when flags[41] has reached 3.
		if ((this.flags[41] >= 3 && this.flags[44] != 0) || this.flags[44] == 0) {
			// A non-zero pendingAction takes the portrait from frameData, otherwise from
			// pTalkHeaders. Both are indexed by flags[42] and flags[43], and -1 means no portrait.
			if (this.pendingAction != 0) {
				if (this.frameData[this.flags[42]][this.flags[43]] != -1) {
					// Portrait 6 is placed at x 0 with anchor 36; every other portrait goes at x
					// 240 with anchor 40, all at y 266.
					if (this.frameData[this.flags[42]][this.flags[43]] != 6) {
						this.painter.drawImage(this.headFrames[this.frameData[this.flags[42]][this.flags[43]]], 240, 266, 40, 0, 0);
					} else {
						this.painter.drawImage(this.headFrames[this.frameData[this.flags[42]][this.flags[43]]], 0, 266, 36, 0, 0);
					}
				}
			} else if (this.pTalkHeaders[this.flags[42]][this.flags[43]] != -1) {
				if (this.pTalkHeaders[this.flags[42]][this.flags[43]] != 6) {
					this.painter.drawImage(this.headFrames[this.pTalkHeaders[this.flags[42]][this.flags[43]]], 240, 266, 40, 0, 0);
				} else {
					this.painter.drawImage(this.headFrames[this.pTalkHeaders[this.flags[42]][this.flags[43]]], 0, 266, 36, 0, 0);
				}
			}
		}
	}

	/**
	 * Draws one sprite row: first the optional gauge bars, then every part of its current
	 * animation.
	 */
	private void drawObject(final int index) {
		// In chapter 13 with paused3 set, types 9, 11 to 13 and 16 show a 120-pixel health bar
		// when column 13 is positive.
		if (this.paused3 && this.chapter == 13 && this.sprites[index][13] > 0 && (this.sprites[index][0] == 9 || (this.sprites[index][0] >= 11 && this.sprites[index][0] <= 13) || this.sprites[index][0] == 16)) {
			this.painter.drawImage(this.hudImages[26], 55, 40, 0, 0, 0);
			if (this.sprites[index][13] > 0) {
				if (this.sprites[index][0] == 9) {
					// Bar width is column 13 × 120 over the type's defaultHeights entry, and type
					// 9 uses entry 17. For example, 30 against 60 gives 60 pixels.
					this.painter.fillRect(16711680, 60, 43, (this.sprites[index][13] * 120) / this.defaultHeights[17], 4);
				} else {
					this.painter.fillRect(16711680, 60, 43, (this.sprites[index][13] * 120) / this.defaultHeights[this.sprites[index][0]], 4);
				}
			}
			if (this.bossMode) {
				this.painter.drawImage(this.hudImages[26], 55, 160, 0, 0, 0);
				if (this.sprites[index][0] != 16) {
					// The boss bar shrinks as column 14 grows from 0 toward 50, or 80 for type 16.
					// Column 14 at 10 gives 120 × 40 / 50 = 96 pixels.
					this.painter.fillRect(15264309, 60, 163, (120 * (50 - this.sprites[index][14])) / 50, 4);
				} else {
					this.painter.fillRect(15264309, 60, 163, (120 * (80 - this.sprites[index][14])) / 80, 4);
				}
				this.painter.drawImage(this.hudImages[27], 107, 158, 0, 0, 0);
			}
		}
		// Drawn only when column 10 is non-zero, column 12 is between 0 and 9998 and not 11, and
		// an animation is set. The x test allows a 48-pixel margin on each side. Because y is the
		// bottom edge, a sprite counts as visible until its bottom is 64 pixels past the window's
		// lower edge.
		if (this.sprites[index][10] != 0 && this.sprites[index][12] < 9999 && this.sprites[index][5] != -1 && this.sprites[index][12] >= 0 && this.sprites[index][12] != 11 && this.sprites[index][1] <= this.cameraX + 240 + 48 && this.sprites[index][1] + this.spriteWidths[this.sprites[index][0] + 2] >= this.cameraX - 48 && this.sprites[index][2] >= this.cameraY && this.sprites[index][2] - 64 <= this.cameraY + 320) {
			this.clearFlag();
			// States 5 and 12 take a vertical offset from offsetTable by step column 7, and a step
			// past the table's end gives 0. The offset is added to -cameraY, so it shifts every
			// part of the sprite together.
			if ((this.sprites[index][3] == 5 || this.sprites[index][3] == 12) && this.offsetTable[this.sprites[index][0] + 2][1].length > 0) {
				if (this.sprites[index][7] < this.offsetTable[this.sprites[index][0] + 2][1].length) {
					this.yOffset = this.offsetTable[this.sprites[index][0] + 2][1][this.sprites[index][7]];
				} else {
					this.yOffset = 0;
				}
			} else {
				this.yOffset = 0;
			}
			// Column 4 equal to 1 places each part at x + dx; any other value mirrors parts across
			// the sprite's width.
			if (this.sprites[index][4] == 1) {
				for (int i = 0; i < this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]].length; ++i) {
					// Runs before every part, because parts of one animation can carry different
					// flip codes.
					this.updateFrameDirection(index, i);
					// Frame indices below the clickFrames length come from the type's heroImages
					// atlas; higher ones index defaultFrames after subtracting that length. With 6
					// atlas frames, index 8 draws default frame 2 from altImage.
					if (this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][i][0] <= this.clickFrames[this.sprites[index][0] + 2].length - 1) {
						// Type 13 with column 18 at 1 shows atlas frame 1 in place of frame 0.
						// This substitution happens only in this unmirrored branch.
						if (this.sprites[index][0] == 13 && this.sprites[index][18] == 1 && this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][i][0] == 0) {
							this.loadFrameRect(this.sprites[index][0] + 2, 1);
						} else {
							this.loadFrameRect(this.sprites[index][0] + 2, this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][i][0]);
						}
						this.painter.drawImageFrame(this.heroImages[this.sprites[index][0] + 2], this.srcX, this.srcY, this.srcW, this.srcH, this.sprites[index][1] + this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][i][1], this.sprites[index][2] + this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][i][2], 0, this.frameDirection, -this.cameraX, -this.cameraY + this.yOffset);
					} else {
						this.loadDefaultFrame(this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][i][0] - this.clickFrames[this.sprites[index][0] + 2].length);
						this.painter.drawImageFrame(this.altImage, this.srcX, this.srcY, this.srcW, this.srcH, this.sprites[index][1] + this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][i][1], this.sprites[index][2] + this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][i][2], 0, this.frameDirection, -this.cameraX, -this.cameraY + this.yOffset);
					}
				}
			} else {
				// mirrored: part offsets are measured from the sprite's right edge
				for (int i = 0; i < this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]].length; ++i) {
					this.updateFrameDirection(index, i);
					if (this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][i][0] <= this.clickFrames[this.sprites[index][0] + 2].length - 1) {
						this.loadFrameRect(this.sprites[index][0] + 2, this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][i][0]);
						// Mirrored x is x + width − (dx + srcW). With x 100, width 40, dx 5 and
						// srcW 10, the part starts at 125.
						this.painter.drawImageFrame(this.heroImages[this.sprites[index][0] + 2], this.srcX, this.srcY, this.srcW, this.srcH, this.sprites[index][1] + this.spriteWidths[this.sprites[index][0] + 2] - (this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][i][1] + this.srcW), this.sprites[index][2] + this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][i][2], 0, this.frameDirection, -this.cameraX, -this.cameraY + this.yOffset);
					} else {
						// Same index split as the unmirrored branch, so a frame past the atlas
						// still comes from altImage.
						this.loadDefaultFrame(this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][i][0] - this.clickFrames[this.sprites[index][0] + 2].length);
						this.painter.drawImageFrame(this.altImage, this.srcX, this.srcY, this.srcW, this.srcH, this.sprites[index][1] + this.spriteWidths[this.sprites[index][0] + 2] - (this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][i][1] + this.srcW), this.sprites[index][2] + this.frameTable[this.sprites[index][0] + 2][this.sprites[index][5]][i][2], 0, this.frameDirection, -this.cameraX, -this.cameraY + this.yOffset);
					}
				}
			}
		}
	}
}
