/*
 * Places the player on a tile map and works out the collision boxes for the player and for other
 * sprites. tryMoveLeft and tryMoveRight search the map for a column and height where the player's
 * body fits. When they find one, they call resetState, which clears movement flags, may change the
 * animation state and then calls computeBounds. computeBounds and computeSegment turn a position,
 * facing and animation frame into box edges. They store those edges in shared fields, so a caller
 * must read the fields right after the call, before another call overwrites them.
 */
import javax.microedition.lcdui.Image;

public final class GameCore {
    int tileSize = 16;
    Image[] buttonFrames;
    Image[] headFrames;
    private Image spriteSheet;
    Image background2;
    public int[] flags = new int[70];
    public int actionTimer = 0;
    public int guardTimer = 0;
    private int idleMarker = 0;
    public boolean attacking = false;
    public boolean defending = false;
    /**
     * Layout: [0] selects a row of spriteWidths, frameTable2 and actionTable; [1] is x; [2] is the
     * y of the feet, which becomes bottom; [3] is a state code; [4] is facing, where 1 uses table
     * offsets as-is and any other value mirrors them; [5] is the frame index.
     */
    public int[] playerState;
    public int coins;
    private int viewLeft;
    private int viewRight;
    private int boundY1;
    private int boundY2;
    private int cellY;
    private int bottom;
    private short[] spriteWidths;
    private short[][][] frameTable2;
    private short[][][] actionTable;
    private int solidLeftA;
    private int solidRightA;
    private int solidTopA;
    private int solidBottomA;
    private int attackLeft;
    private int attackMaxX;
    private int attackMaxY;
    private int attackBottom;
    private int segLeftA;
    private int segRightA;
    private int segTopA;
    private int segBottomA;
    private int segLeftB;
    private int segRightB;
    private int segTopB;
    private int segBottomB;
    private int baseX;
    private int bodyHeight;
    private int dirOffsetA;
    private int dirOffsetB;
    private int offsetTop;
    private int offsetBottom;
    /**
     * Each row uses the playerState layout, except that its table row is [0] + 2 and a [5] of -1
     * means the sprite gets no boxes.
     */
    int[][] sprites;
    private int spriteWidth;
    private int cameraX;
    private int mapRows;
    private int mapCols;
    int mode;
    /**
     * Indexed [column][row][layer]. In layer 0, a -1 rules out that cell as a landing row, and any
     * value above 0 blocks the body.
     */
    private short[][][] tileMap;
    private int solidTileMin;
    private int solidTileMax;
    private int[] angles;
    public boolean onGround;
    public boolean autoFire;
    public boolean groundHit;

    // Scans the map for a free spot to the left of the player and places the player there, facing right.
    private boolean tryMoveLeft() {
        boolean moved = false;
        int oldY = this.playerState[2];
        // Tries rows from the bottom of the map upward and columns from nearest the player
        // outward, and takes the first fit. Row 0 and column 0 are never tried. The starting
        // column comes from boundY1, so computeBounds must have run for the current position.
        for (int row = this.mapRows - 1; row > 0; --row) {
            for (int col = this.boundY1 / this.tileSize - 1; col > 0; --col) {
                // With tileSize 16, col 3 gives px 56, which maps back to column 3.
                int px = col * this.tileSize + 8;
                if (this.tileMap[px / this.tileSize][row][0] == -1) continue;
                // Each probe overwrites playerState[2]; a failed search puts the old height back.
                for (int py = row; py > 0; --py) {
                    this.playerState[2] = py * this.tileSize;
                    this.computeBounds();
                    if (this.cellY < 0) break;
                    // Only two cells in the column are tested: the one holding the body's top and
                    // the one holding the pixel just above the feet. For example, py 5 gives y 80,
                    // cellY 35 (standing), so cells [3][2] and [3][4] are checked.
                    boolean hit = this.tileMap[px / this.tileSize][this.cellY / this.tileSize][0] > 0;
                    if (hit || this.tileMap[px / this.tileSize][(this.bottom - 1) / this.tileSize][0] > 0) continue;
                    // resetState runs while x still holds the old value. Then cameraX moves by the
                    // same amount x changes, so the player's offset from the camera stays the
                    // same.
                    this.resetState();
                    this.cameraX += px - this.playerState[1];
                    this.playerState[1] = px;
                    this.playerState[4] = 1;
                    return true;
                }
            }
        }
        // Reached only when no cell fits; the method then returns false.
        this.playerState[2] = oldY;
        return moved;
    }

    // Scans the map for a free spot to the right of the player and places the player there, facing left.
    private boolean tryMoveRight() {
        boolean moved = false;
        int oldY = this.playerState[2];
        for (int row = this.mapRows - 1; row > 0; --row) {
            // Starts one column right of the column holding playerState[1], while the left search
            // starts one column left of the column holding boundY1.
            for (int col = this.playerState[1] / this.tileSize + 1; col < this.mapCols; ++col) {
                int px = col * this.tileSize + 8;
                if (this.tileMap[px / this.tileSize][row][0] == -1) continue;
                for (int py = row; py > 0; --py) {
                    this.playerState[2] = py * this.tileSize;
                    this.computeBounds();
                    if (this.cellY < 0) break;
                    boolean hit = this.tileMap[px / this.tileSize][this.cellY / this.tileSize][0] > 0;
                    if (hit || this.tileMap[px / this.tileSize][(this.bottom - 1) / this.tileSize][0] > 0) continue;
                    this.resetState();
                    this.cameraX += px - this.playerState[1];
                    this.playerState[1] = px;
                    this.playerState[4] = 0;
                    return true;
                }
            }
        }
        this.playerState[2] = oldY;
        return moved;
    }

    private void resetState() {
        this.flags[2] = 0;
        this.onGround = false;
        this.groundHit = false;
        this.autoFire = false;
        // attacking is cleared only when actionTimer equals idleMarker. guardTimer gets the same
        // test below and is also zeroed.
        if (this.actionTimer == this.idleMarker) {
            this.attacking = false;
        }
        if (this.guardTimer == this.idleMarker) {
            this.defending = false;
            this.guardTimer = 0;
        }
        // States 4, 5 and 13 to 23 are kept; every other state is forced to 8 and its animation is
        // advanced.
        if (this.playerState[3] != 5 && this.playerState[3] != 4 && (this.playerState[3] < 13 || this.playerState[3] > 23)) {
            this.playerState[3] = 8;
            this.advanceAnimation(this.playerState, 0);
        }
        // The boxes are refreshed last so they match any state or frame change made above.
        this.computeBounds();
    }

    // Recomputes the player's body and hit boxes from its position, facing and current frame.
    private void computeBounds() {
        // Horizontal insets depend on facing, so the narrower margin falls on a different side
        // when the sprite is mirrored.
        if (this.playerState[4] == 1) {
            this.dirOffsetA = 5;
            this.dirOffsetB = 2;
        } else {
            this.dirOffsetA = 2;
            this.dirOffsetB = 5;
        }
        if (this.playerState[4] == 1) {
            this.offsetTop = 7;
            this.offsetBottom = 3;
        } else {
            this.offsetTop = 3;
            this.offsetBottom = 7;
        }
        // baseX is the sprite width used for mirroring. State 9 replaces it with a fixed 26 and
        // uses wider insets.
        this.baseX = this.spriteWidths[this.playerState[0]];
        if (this.playerState[3] == 9) {
            if (this.playerState[4] == 1) {
                this.offsetTop = 6;
                this.offsetBottom = 8;
            } else {
                this.offsetTop = 8;
                this.offsetBottom = 6;
            }
            this.baseX = 26;
        }
        // With x 100, facing 1 and width 32: viewLeft 105, viewRight 130, boundY1 107, boundY2
        // 129.
        this.viewLeft = this.playerState[1] + this.dirOffsetA;
        this.viewRight = this.playerState[1] + this.baseX - this.dirOffsetB;
        this.boundY1 = this.playerState[1] + this.offsetTop;
        this.boundY2 = this.playerState[1] + this.baseX - this.offsetBottom;
        // Body height is 45 by default, 30 in state 6, and 25 in state 9 or for frames 12 to 15.
        // cellY is the y of the top of the body.
        this.cellY = this.playerState[2] - 45;
        this.bodyHeight = 45;
        if (this.playerState[3] == 6) {
            this.cellY = this.playerState[2] - 30;
            this.bodyHeight = 30;
        } else if (this.playerState[3] == 9 || this.playerState[5] >= 12 && this.playerState[5] <= 15) {
            this.cellY = this.playerState[2] - 25;
            this.bodyHeight = 25;
        }
        this.bottom = this.playerState[2];
        // When frameTable2 is null, every box field keeps its old value.
        if (null != this.frameTable2) {
            if (this.playerState[4] == 1) {
                // Entries shorter than four shorts leave that box's previous values in place. [0]
                // and [2] are x offsets; [3] and [1] are added to y.
                if (this.frameTable2[this.playerState[0]][this.playerState[5]].length >= 4) {
                    this.solidLeftA = this.playerState[1] + this.frameTable2[this.playerState[0]][this.playerState[5]][0];
                    this.solidRightA = this.playerState[1] + this.frameTable2[this.playerState[0]][this.playerState[5]][2];
                    this.solidTopA = this.playerState[2] + this.frameTable2[this.playerState[0]][this.playerState[5]][3];
                    this.solidBottomA = this.playerState[2] + this.frameTable2[this.playerState[0]][this.playerState[5]][1];
                }
                if (this.actionTable[this.playerState[0]][this.playerState[5]].length >= 4) {
                    this.attackLeft = this.playerState[1] + this.actionTable[this.playerState[0]][this.playerState[5]][0];
                    this.attackMaxX = this.playerState[1] + this.actionTable[this.playerState[0]][this.playerState[5]][2];
                    this.attackMaxY = this.playerState[2] + this.actionTable[this.playerState[0]][this.playerState[5]][3];
                    this.attackBottom = this.playerState[2] + this.actionTable[this.playerState[0]][this.playerState[5]][1];
                }
            } else {
                if (this.frameTable2[this.playerState[0]][this.playerState[5]].length >= 4) {
                    // Mirroring reflects offsets across baseX. With x 100, baseX 32 and an entry
                    // of 4 and 20, the edges are 112 and 128, where facing 1 would give 104 and
                    // 120.
                    this.solidLeftA = this.playerState[1] + this.baseX - this.frameTable2[this.playerState[0]][this.playerState[5]][2];
                    this.solidRightA = this.playerState[1] + this.baseX - this.frameTable2[this.playerState[0]][this.playerState[5]][0];
                    this.solidTopA = this.playerState[2] + this.frameTable2[this.playerState[0]][this.playerState[5]][3];
                    this.solidBottomA = this.playerState[2] + this.frameTable2[this.playerState[0]][this.playerState[5]][1];
                }
                if (this.actionTable[this.playerState[0]][this.playerState[5]].length >= 4) {
                    this.attackLeft = this.playerState[1] + this.baseX - this.actionTable[this.playerState[0]][this.playerState[5]][2];
                    this.attackMaxX = this.playerState[1] + this.baseX - this.actionTable[this.playerState[0]][this.playerState[5]][0];
                    this.attackMaxY = this.playerState[2] + this.actionTable[this.playerState[0]][this.playerState[5]][3];
                    this.attackBottom = this.playerState[2] + this.actionTable[this.playerState[0]][this.playerState[5]][1];
                }
            }
        }
    }

    // Recomputes the body and hit boxes of the sprite at the given index.
    private void computeSegment(int id) {
        // Same scheme as computeBounds, but it writes the seg fields and skips the sprite entirely
        // when its frame is -1.
        if (null != this.frameTable2 && this.sprites[id][5] != -1) {
            if (this.sprites[id][4] == 1) {
                // Table rows for sprites are shifted by 2 from sprites[id][0].
                if (this.frameTable2[this.sprites[id][0] + 2][this.sprites[id][5]].length >= 4) {
                    this.segLeftA = this.sprites[id][1] + this.frameTable2[this.sprites[id][0] + 2][this.sprites[id][5]][0];
                    this.segRightA = this.sprites[id][1] + this.frameTable2[this.sprites[id][0] + 2][this.sprites[id][5]][2];
                    this.segTopA = this.sprites[id][2] + this.frameTable2[this.sprites[id][0] + 2][this.sprites[id][5]][3];
                    this.segBottomA = this.sprites[id][2] + this.frameTable2[this.sprites[id][0] + 2][this.sprites[id][5]][1];
                }
                if (this.actionTable[this.sprites[id][0] + 2][this.sprites[id][5]].length >= 4) {
                    this.segLeftB = this.sprites[id][1] + this.actionTable[this.sprites[id][0] + 2][this.sprites[id][5]][0];
                    this.segRightB = this.sprites[id][1] + this.actionTable[this.sprites[id][0] + 2][this.sprites[id][5]][2];
                    this.segTopB = this.sprites[id][2] + this.actionTable[this.sprites[id][0] + 2][this.sprites[id][5]][3];
                    this.segBottomB = this.sprites[id][2] + this.actionTable[this.sprites[id][0] + 2][this.sprites[id][5]][1];
                }
            } else {
                if (this.frameTable2[this.sprites[id][0] + 2][this.sprites[id][5]].length >= 4) {
                    // Mirroring here uses the single spriteWidth field rather than a per-row width
                    // from spriteWidths.
                    this.segLeftA = this.sprites[id][1] + this.spriteWidth - this.frameTable2[this.sprites[id][0] + 2][this.sprites[id][5]][2];
                    this.segRightA = this.sprites[id][1] + this.spriteWidth - this.frameTable2[this.sprites[id][0] + 2][this.sprites[id][5]][0];
                    this.segTopA = this.sprites[id][2] + this.frameTable2[this.sprites[id][0] + 2][this.sprites[id][5]][3];
                    this.segBottomA = this.sprites[id][2] + this.frameTable2[this.sprites[id][0] + 2][this.sprites[id][5]][1];
                }
                if (this.actionTable[this.sprites[id][0] + 2][this.sprites[id][5]].length >= 4) {
                    this.segLeftB = this.sprites[id][1] + this.spriteWidth - this.actionTable[this.sprites[id][0] + 2][this.sprites[id][5]][2];
                    this.segRightB = this.sprites[id][1] + this.spriteWidth - this.actionTable[this.sprites[id][0] + 2][this.sprites[id][5]][0];
                    this.segTopB = this.sprites[id][2] + this.actionTable[this.sprites[id][0] + 2][this.sprites[id][5]][3];
                    this.segBottomB = this.sprites[id][2] + this.actionTable[this.sprites[id][0] + 2][this.sprites[id][5]][1];
                }
            }
        }
    }

    /**
     * Always resets solidTileMin to 0 and takes solidTileMax from to.
     */
    private void setPhase(int from, int to) {
        this.solidTileMin = 0;
        this.solidTileMax = to;
    }
}
