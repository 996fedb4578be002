/*
 * Holds the game's shared state and images, and draws whichever screen the `chapter` field
 * selects. Most screen changes go through `chapter` and through the `flags` array, which many
 * methods share. `openScene` resets `flags[0]`. Repeated `loadAssets(0)` calls then advance
 * `flags[0]` one loading step per call, and the sequence ends by switching to chapter 4. On the
 * room map (chapter 25), `moveToRoom` walks neighbour links in `mapAttributes` that `bitBuffer`
 * has unlocked. `enterLevel` then turns the chosen room into a level. Image arrays are filled from
 * length-prefixed bundles by `readImageBundle`.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore {

    /**
     * Pixel size of one map tile, used to turn pixel coordinates into tile columns and rows; 47 /
     * 16 gives row 2.
     */
    int tileSize = 16;
    public String label;
    public int level;
    public Image bigImage;
    public Image backBuffer;
    private Image[] frameImages;
    public Image background;
    /**
     * Only slot 2 is filled in the shown code: `loadAssets` loads it in chapter 22 and records
     * each image's size in `boxWidths` and `boxHeights`.
     */
    private Image[][] animFrames = new Image[3][];
    Image[] buttonFrames;
    private Image altImage;
    private Image effectImage;
    private Image spriteSheet;
    Image background2;
    private Image bomImage;
    public Image[] textImages;
    public Image[] numberImages;
    public Image[] iconImages;
    private short[][] frameData;
    public GameCanvas painter;
    private byte[][] byteTable = {{-27, -45, -62, -63, -63}, {0, 1, 0, 1, 0, 1, 2, 3, 4}};
    public int currentLevel;
    /**
     * Shared counters indexed by fixed slots: 0 is the loading step, 1 is set from `currentSlot`,
     * 18 picks the room marker frame, 21 is set after an item is used, 41 gates text paging and 68
     * drives the target blink.
     */
    public int[] flags = new int[70];
    private int[] bonusCounts = new int[5];
    private String[] menuItems;
    private short[][][] fmShorts;
    public short[][] animTable = {{0, 0, 1, 1, 0, 0, 2, 2, 0, 0, 1, 1, 0, 0, 2, 2, 3, 4, 4, 4}, {5, 5, 6, 6, 5, 5, 4, 4}};
    private short[][][] defaultFrames;
    private short[][][] objectLayers;
    private short[][][][] animTable2;
    /**
     * Rows of room id, x and y; used both to draw room markers and to place the map cursor.
     */
    private short[][] mapLayout;
    /**
     * One byte per room, with room id n stored at index n - 1; a value of 1 lets the room be drawn
     * and entered.
     */
    private byte[] bitBuffer = new byte[32];
    int currentMapId;
    /**
     * Rows start with a room id, followed by up to four neighbour room ids in columns 1 to 4,
     * where -1 means no neighbour.
     */
    private short[][] mapAttributes;
    private int mapOffsetX;
    private int mapOffsetY;
    public int actionTimer = 0;
    public boolean attacking = false;
    int health = 100;
    int altGauge = 80;
    public int maxHp = 100;
    public int maxMp = 80;
    String[] labels;
    public int animFrame = 0;
    /**
     * `nextFrame` wraps `animFrame` back to 0 once it reaches this count.
     */
    private int frameCount = 1;
    public int coins;
    int bonusScore;
    int timeLimit = 500;
    short[][][] blocks;
    private int viewLeft;
    private int viewRight;
    private int boundY1;
    private int boundY2;
    private int cellY;
    private int bottom;
    private int cameraX;
    private int cameraY;
    int tick;
    private int mapCols;
    /**
     * Column 1 of row 0 or row 1 is a stock count that `recoverMeter` spends.
     */
    public int[][] itemCounts;
    int flashTimer;
    short[][] sprites2;
    /**
     * Number of leading `sprites2` entries of kind 7 after `partitionSprites`.
     */
    private int blockCount;
    private short[] spriteState;
    private int[] boxWidths;
    private int[] boxHeights;
    private short[][][] tileMap;
    private int solidTileMin;
    private int solidTileMax;
    public int chapter;
    public LevelManager hud;
    public int param;
    private int currentSlot;
    private int labelY;
    byte deathState;
    public MenuScreen dialogBox;
    public TutorialController gameProgress;
    private int cursor;
    private String[] loadedLines;
    /**
     * Cursor state for `readImageBundle`: the current entry length and the next slot to fill, both
     * reset to 0 after every bundle.
     */
    private int readLen;
    private int readIndex;

    /**
     * Every case returns directly, so only one screen is drawn per call; unknown chapters and 31
     * draw nothing.
     */
    public final void paint(Graphics g) {
        switch (chapter) {
            case 1:
                painter.drawSplash();
                return;
            case 2:
            case 17:
            case 20:
            case 22:
                dialogBox.loadingLayout.draw(g, 0, 0);
                return;
            case 3:
            case 13:
                draw(g);
                // The skip prompt overlay appears only in chapter 3, and only while the tutorial
                // is at stage 0 and its first counter is 9.
                if (chapter == 3
                        && gameProgress.stage == 0
                        && gameProgress.counters[0] == 9) {
                    painter.drawIntro(0);
                    painter.fillRect(0, 0, 292, 240, 28);
                    painter.drawText(0xffffff, "0键跳过", 120, 296, 17);
                }
                return;
            case 4:
                painter.drawMap(frameImages, fmShorts);
                painter.drawDialog(cursor);
                return;
            case 5:
            case 6:
            case 7:
            case 14:
            case 27:
                dialogBox.currentLayout.draw(g, 0, 0);
                if (chapter == 27) {
                    painter.drawMenu(labels, 0, 2);
                    painter.drawDialog(cursor);
                }
                if (chapter == 6) {
                    painter.drawHelpText(dialogBox.helpText);
                }
                return;
            case 12:
                painter.drawLevelTitle();
                return;
            case 16:
                painter.drawIntro(1);
                return;
            case 23:
                painter.drawMusicPrompt();
                return;
            case 25:
                {
                    painter.fillBackground(0);
                    painter.drawImage(buttonFrames[0], 8, 27, 0, 0, 0);

                    // Draws a marker on every room whose `bitBuffer` byte is 1.
                    for (int i = 0; i < mapLayout.length; ++i) {
                        if (bitBuffer[mapLayout[i][0] - 1] == 1) {
                            painter.drawImage(buttonFrames[2], mapLayout[i][1], mapLayout[i][2], 0, 0, 0);
                        }
                    }

                    // The target highlight needs a valid selection, a target room that is not -1,
                    // and an entry whose second value is not 3.
                    if (hud.selection != -1 && null != hud.targetRooms && hud.targetRooms[hud.selection] != -1
                            && hud.entryData[hud.selection][1] != 3) {
                        // Visible while `flags[68] / 2` is even: values 0 and 1 show it, 2 and 3
                        // hide it, so it blinks in pairs of ticks.
                        if (flags[68] / 2 % 2 == 0) {
                            painter.drawImage(buttonFrames[3], mapLayout[hud.targetRooms[hud.selection]][1],
                                    mapLayout[hud.targetRooms[hud.selection]][2], 0, 0, 0);
                        }

                        cycleIndex(flags, 68, 10);
                    }

                    // Draws the neighbour arrows for the current room, but only for neighbours
                    // that exist and are unlocked.
                    for (int i = 0; i < mapAttributes.length; ++i) {
                        if (currentMapId == mapAttributes[i][0] && mapAttributes[i].length > 1) {
                            for (int j = 1; j < 5; ++j) {
                                if (mapAttributes[i][j] != -1 && bitBuffer[mapAttributes[i][j] - 1] == 1) {
                                    // Neighbours 2 and 3 sit side by side: j = 2 gives x offset
                                    // -11 and j = 3 gives +24. Neighbours 1 and 4 stack
                                    // vertically: j = 1 gives y offset -14 and j = 4 gives +22.
                                    // The images come from `buttonFrames[6]` to `buttonFrames[9]`.
                                    if (j != 1 && j != 4) {
                                        painter.drawImage(buttonFrames[j + 6 - 1], mapOffsetX - 11 + (j - 2) * 35, mapOffsetY + 4, 0, 0, 0);
                                    } else {
                                        painter.drawImage(buttonFrames[j + 6 - 1], mapOffsetX + 5, mapOffsetY - 14 + (j - 1) * 12, 0, 0, 0);
                                    }
                                }
                            }
                        }
                    }

                    // `flags[18] / 2` picks the cursor frame; for example, `flags[18] = 3` selects
                    // `buttonFrames[5]`.
                    painter.drawImage(buttonFrames[4 + flags[18] / 2], mapOffsetX, mapOffsetY, 0, 0, 0);
                    dialogBox.currentLayout.draw(g, 0, 0);
                    painter.drawMenu(labels, 0, 2);
                    painter.drawDialog(cursor);
                    drawQuestText();
                    return;
                }
            case 26:
                dialogBox.mainScreen.draw(g, 0, 0);
                return;
            case 28:
                dialogBox.itemScreen.draw(g, 0, 0);
                painter.drawMenu(labels, 0, 2);
                painter.drawDialog(cursor);
                return;
            case 29:
                if (null != dialogBox.dialogLayout) {
                    dialogBox.dialogLayout.draw(g, 0, 0);
                }

                painter.drawMenu(labels, 0, 2);
                painter.drawDialog(cursor);
                return;
            case 31:
                return;
            case 777:
                painter.drawPause();
                return;
            default:
        }
    }

    /**
     * Clears `attacking` when `actionTimer` holds any of six codes: 56 or -2, 53 or -5 page the
     * text forward, and 50 or -1 page it back. Paging happens only once `flags[41]` is at least 6.
     * Any other code changes nothing.
     */
    private void handleKeyRelease() {
        if (this.actionTimer != 56 && this.actionTimer != -2) {  // 0xfffffffe = -2
            if (this.actionTimer != 53 && this.actionTimer != -5) {  // 0xfffffffb = -5
                if (this.actionTimer == 50 || this.actionTimer == -1) {  // 0xffffffff = -1
                    if (this.flags[41] >= 6) {
                        this.painter.retreatText(0);
                    }
                    this.attacking = false;
                }
            } else {
                if (this.flags[41] >= 6) {
                    this.painter.advanceText(0);
                }
                this.attacking = false;
            }
        } else {
            if (this.flags[41] >= 6) {
                this.painter.advanceText(0);
            }
            this.attacking = false;
        }

    }

    /**
     * `direction` is a column from 1 to 4 of `mapAttributes`. The move happens only when that
     * neighbour exists and its `bitBuffer` byte is 1; otherwise the current room is kept.
     */
    private void moveToRoom(int direction) {
        int i = 0;

        while (i < this.mapAttributes.length) {
            if (this.currentMapId == this.mapAttributes[i][0]) {
                if (this.mapAttributes[i][direction] != -1 && this.bitBuffer[this.mapAttributes[i][direction] - 1] == 1) {
                    this.currentMapId = this.mapAttributes[i][direction];

                    // There is no break here, so if several layout rows share the id, the last one
                    // sets the cursor. The cursor sits 5 pixels left of and 8 pixels above the
                    // room's point.
                    for (int j = 0; j < this.mapLayout.length; ++j) {
                        if (this.currentMapId == this.mapLayout[j][0]) {
                            this.mapOffsetX = this.mapLayout[j][1] - 5;
                            this.mapOffsetY = this.mapLayout[j][2] - 8;
                        }
                    }
                }

                // Pushes `i` past the end so the search stops after the first matching row,
                // whether or not the move happened.
                i = this.mapAttributes.length + 1;
            }

            ++i;
        }

    }

    /**
     * `level` is zero-based: room 6 becomes level 5. Setting chapter 2 with `flags[0] = 0` makes
     * `paint` show the loading layout.
     */
    public final void enterLevel() {
        this.hud.targetRooms = null;
        this.level = this.currentMapId - 1;
        this.chapter = 2;
        this.flags[0] = 0;
        // Room 6 sets the pending index only if none is pending, and room 19 only if `deathState`
        // is non-zero. Every room not listed clears the index to 0.
        if (this.level + 1 == 6 && this.gameProgress.pendingIndex == 0) {
            this.gameProgress.pendingIndex = 1;
        } else if (this.level + 1 == 1) {
            this.gameProgress.pendingIndex = 2;
        } else if (this.level + 1 == 7) {
            this.gameProgress.pendingIndex = 3;
        } else if (this.level + 1 == 13) {
            this.gameProgress.pendingIndex = 4;
        } else if (this.level + 1 == 19 && this.deathState != 0) {
            this.gameProgress.pendingIndex = 5;
        } else {
            this.gameProgress.pendingIndex = 0;
        }

        this.dialogBox.currentLayout = null;
    }

    /**
     * Returns false if any tile in the row just above is solid, or if any nearby active sprite
     * hits that space; otherwise returns true.
     */
    private boolean isPathClear() {
        int gridY;
        // Covers every column from `viewLeft / tileSize` to `viewRight / tileSize` inclusive,
        // skipping columns outside the map. The row is `(cellY - 15) / tileSize`, and rows that
        // come out negative are skipped.
        for (int col = this.viewLeft / this.tileSize; col <= this.viewRight / this.tileSize; ++col) {
            if (col >= 0 && col < this.mapCols) {
                gridY = (this.cellY - 15) / this.tileSize;
                if (gridY < 0) {
                    continue;
                }
                // Negative tile ids count as empty. Ids between `solidTileMin` and `solidTileMax`
                // inclusive also pass, so only ids outside that range block.
                if (this.tileMap[col][gridY][0] >= 0
                        && (this.tileMap[col][gridY][0] < this.solidTileMin
                        || this.tileMap[col][gridY][0] > this.solidTileMax)) {
                    return false;
                }
            }
        }

        // `gridY` is reused here as a pixel height, not a row.
        gridY = this.bottom - 15;
        boolean blocked = false;
        if (null != this.sprites2) {
            for (int i = 0; i < this.sprites2.length; ++i) {
                // Only sprites with state 0 are tested, and field 6 must be neither 999 nor
                // negative. The sprite must also overlap a 240 by 320 window at the camera,
                // counting its 32 pixel extent. Kind 7 is tested against `boundY1`/`boundY2`;
                // every other kind against `viewLeft`/`viewRight`.
                if (this.spriteState[this.sprites2[i][0]] == 0
                        && this.sprites2[i][6] != 999
                        && this.sprites2[i][6] >= 0
                        && this.sprites2[i][1] <= this.cameraX + 240
                        && this.sprites2[i][1] + 32 >= this.cameraX
                        && this.sprites2[i][2] <= this.cameraY + 320
                        && this.sprites2[i][2] + 32 >= this.cameraY
                        && (this.sprites2[i][0] != 7
                        && this.hitTest(i, this.viewLeft, this.viewRight, gridY - 1)
                        || this.sprites2[i][0] == 7
                        && this.hitTest(i, this.boundY1, this.boundY2, gridY - 1))) {
                    blocked = true;
                    break;
                }
            }
        }

        if (blocked) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Caps the coin total at six digits.
     */
    public final void clampScore() {
        if (this.coins > 999999) {
            this.coins = 999999;
        }
    }

    /**
     * With `frameCount` 4 the sequence is 0, 2, 3, 0, skipping 1. With `frameCount` 1 the frame
     * always stays 0.
     */
    public final void nextFrame() {
        ++this.animFrame;
        if (this.frameCount == 4 && this.animFrame == 1) {
            this.animFrame = 2;
        }

        if (this.animFrame >= this.frameCount) {
            this.animFrame = 0;
        }

    }

    /**
     * Type 0 restores health; any other type restores `altGauge`. Each use spends one item and
     * adds a fifth of the maximum, so a max of 100 gives +20, capped at the maximum. With no
     * stock, `enterStoreScreen` is called instead.
     */
    public final void recoverMeter(int type) {
        if (type == 0) {
            if (this.itemCounts[0][1] > 0) {
                int[] counts = this.itemCounts[0];
                counts[1] += -1;
                this.health += this.maxHp / 5;
                if (this.health > this.maxHp) {
                    this.health = this.maxHp;
                }

                this.flags[21] = 1;
            } else {
                this.enterStoreScreen();
            }
        } else if (this.itemCounts[1][1] > 0) {
            int[] counts = this.itemCounts[1];
            counts[1] += -1;
            this.altGauge += this.maxMp / 5;
            if (this.altGauge > this.maxMp) {
                this.altGauge = this.maxMp;
            }

            this.flags[21] = 1;
        } else {
            this.enterStoreScreen();
        }

    }

    /**
     * Appends the `.xml` suffix to the name. On any failure it prints the name and returns null,
     * so callers can receive null entries.
     */
    private static Image loadImage(String name) {
        Image image = null;

        try {
            image = Image.createImage(name + ".xml");
        } catch (Exception e) {
            System.out.println(name + "  装载错误！");
        }

        return image;
    }

    /**
     * Resetting `flags[0]` makes the next `loadAssets` calls start from step 0. Kind 0 opens
     * chapter 22 and any other kind opens chapter 20.
     */
    public final void openScene(int kind, int value) {
        this.flags[0] = 0;
        if (kind == 0) {
            this.chapter = 22;
        } else {
            this.chapter = 20;
        }

        this.param = value;
    }

    /**
     * With mode 0, each call runs one loading step chosen by `flags[0]` and then increments it.
     * Steps 0, 5, 8 and 9 do nothing, and steps 2 to 6 act only in chapter 22. Any non-zero mode
     * skips straight to the final switch.
     */
    public final void loadAssets(int mode) {
        if (mode == 0) {
            if (this.flags[0] == 1) {
                this.releaseAssets();
            } else if (this.flags[0] == 2) {
                if (this.chapter == 22) {
                    this.animFrames[2] = new Image[31];
                    this.loadImageBundle(this.animFrames[2], "/bianMap");
                    this.boxWidths = new int[this.animFrames[2].length];
                    this.boxHeights = new int[this.animFrames[2].length];

                    for (int i = 0; i < this.animFrames[2].length; ++i) {
                        this.boxWidths[i] = this.animFrames[2][i].getWidth();
                        this.boxHeights[i] = this.animFrames[2][i].getHeight();
                    }

                    // Fixed sizes replace the measured ones for these three entries.
                    this.boxHeights[22] = 33;
                    this.boxHeights[23] = 33;
                    this.boxWidths[30] = 34;
                    this.boxHeights[30] = 21;
                    this.blocks = new TextTable(this.getClass().getResourceAsStream("/wqshu.txt")).readShorts3();
                    this.objectLayers = new TextTable(this.getClass().getResourceAsStream("/tx/sjclick.txt")).readShorts3();
                    this.animTable2 = new TextTable(this.getClass().getResourceAsStream("/tx/sj.txt")).readShorts4();
                }
            } else if (this.flags[0] == 3) {
                // The null checks load these bundles only once, so the arrays are kept across
                // later visits.
                if (this.chapter == 22 && null == this.textImages) {
                    this.textImages = new Image[56];
                    this.loadImageBundle(this.textImages, "/wz");
                    this.textImages[55] = loadImage("/fanhui");
                }
            } else if (this.flags[0] == 4) {
                if (this.chapter == 22) {
                    if (null == this.numberImages) {
                        this.numberImages = new Image[10];
                        this.loadImageBundle(this.numberImages, "/number1");
                    }

                    if (null == this.iconImages) {
                        this.iconImages = new Image[11];
                        this.loadImageBundle(this.iconImages, "/xue");
                    }

                    if (null == this.background) {
                        this.background = loadImage("/jian1");
                    }
                }
            } else if (this.flags[0] == 6) {
                // Replaces the help text with the lines produced by `wrapText`.
                if (this.chapter == 22) {
                    this.loadedLines = null;
                    this.loadedLines = this.painter.wrapText(this.dialogBox.helpText);
                    this.dialogBox.helpText = null;
                    this.dialogBox.helpText = this.loadedLines;
                }
            } else if (this.flags[0] == 7 && null == this.frameImages) {
                if (this.chapter != 22) {
                    this.painter.playDefaultMusic();
                }

                this.frameImages = new Image[14];
                this.loadImageBundle(this.frameImages, "/fm");
                this.fmShorts = (new TextTable(this.getClass().getResourceAsStream("/fm.txt"))).readShorts3();
                if (null == this.dialogBox.battleLayout) {
                    this.dialogBox.battleLayout = this.dialogBox.display.loadLayout("/ui/mainmenu.uid");
                }
            }

            ++this.flags[0];
        }

        // Finishes loading: for example, mode 0 with `flags[0]` at 9 increments to 10 and lands
        // here. The method then sets chapter 4 and rebuilds `menuItems`. `flags[1]` is 0 only when
        // `currentSlot` is 0.
        if (this.flags[0] >= 10 || mode != 0) {
            if (mode != 0) {
                this.param = 2;
            }

            this.flags[0] = 0;
            this.flags[31] = 0;
            if (this.currentSlot == 0) {
                this.flags[1] = 0;
            } else {
                this.flags[1] = 1;
            }

            this.chapter = 4;
            this.menuItems = null;
            this.menuItems = new String[]{"start", "load", "music", "help", "about", "exit"};
        }

    }

    /**
     * Swaps every kind-7 entry to the front, keeping their relative order; other entries may be
     * reordered. For example, kinds [3, 7, 7] become [7, 7, 3] with `blockCount` 2.
     */
    private void partitionSprites() {
        this.blockCount = 0;
        if (null != this.sprites2) {
            int i = 0;

            while (i < this.sprites2.length) {
                if (this.sprites2[i][0] == 7) {
                    if (this.blockCount != i) {
                        short[] swap = this.sprites2[this.blockCount];
                        this.sprites2[this.blockCount] = this.sprites2[i];
                        this.sprites2[i] = swap;
                    }

                    ++this.blockCount;
                }

                ++i;
            }
        }


    }

    // Reads big-endian length-prefixed image entries until a non-positive length is met.
    private void readImageBundle(Image[] images, String path, int reserved) {
        try {
            InputStream in = this.getClass().getResourceAsStream(path);
            this.readLen = (in.read() & 255) << 24;
            this.readLen |= (in.read() & 255) << 16;
            this.readLen |= (in.read() & 255) << 8;
            this.readLen |= in.read() & 255;

            // At end of stream each `read` returns -1, which `& 255` turns into 255. The four
            // bytes then form 0xFFFFFFFF, which is -1, and that ends the loop.
            while (this.readLen > 0) {
                byte[] data = new byte[this.readLen];
                int off = 0;
                while (off < data.length) {
                    int n = in.read(data, off, data.length - off);
                    if (n < 0) {
                        break;
                    }
                    off += n;
                }
                // Images are stored in order from slot 0. A bundle with more entries than the
                // array has slots throws, and the catch block handles it.
                images[this.readIndex] = Image.createImage(data, 0, data.length);
                ++this.readIndex;
                this.readLen = (in.read() & 255) << 24;
                this.readLen |= (in.read() & 255) << 16;
                this.readLen |= (in.read() & 255) << 8;
                this.readLen |= in.read() & 255;
            }

            in.close();
            this.readIndex = 0;
            this.readLen = 0;
            System.gc();
        } catch (Exception e) {
            // Resets the cursor so the next bundle starts at slot 0; images already stored stay in
            // the array.
            this.readIndex = 0;
            this.readLen = 0;
            e.printStackTrace();
        }

    }

    /**
     * Appends the `.bin` suffix and reads the bundle into `images` from slot 0.
     */
    private void loadImageBundle(Image[] images, String path) {
        this.readImageBundle(images, path + ".bin", 0);
    }
}
