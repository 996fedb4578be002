/*
 * GameState keeps one level's data (tile map, props, enemies, NPCs, items, player, shots and
 * effects) and draws it back to front in drawWorld, one pass per frame. World coordinates go to
 * the renderer along with the negated camera position. Each drawRegion call reads its source
 * rectangle from clipX, clipY, clipW and clipH right after a select call, so a select call must
 * come before every region draw. Drawing also changes state: enemy effect frame indices move
 * forward and reset, and flags[22] ramps up or down, so drawWorld should run exactly once per
 * frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Level state and drawing of the play field.
public final class GameState {
    /**
     * Edge length of one map cell in pixels. Cell (i, j) is drawn at (i * 12, j * 12), and the
     * camera position divided by this value gives the visible columns and rows.
     */
    int tileSize = 12;
    public int stage;
    public Image backImage;
    /**
     * Three image groups: [0] holds tiles indexed by tileMap[..][..][0], [1][0] is the backdrop,
     * and [2] holds prop images indexed by props[i][3].
     */
    private Image[][] layerImages = new Image[3][];
    public Image[] iconImages;
    private Image equipmentSheet;
    private Image effectSheet;
    private Image bagImage;
    private Image bagMaskImage;
    public Image[] objectImages;
    public Image[] markerImages;
    /**
     * One sheet per actor type, indexed by player[0] and npcs[i][0]. Type 24 gets its own
     * horizontal placement for NPCs.
     */
    private Image[] spriteSheets = new Image[25];
    public Image[] hudImages;
    public Image[] pickupImages;
    public GameScreen2 renderer;
    /**
     * Indices read here: 10 (its parity drives blinking), 22 (bar height step, 0 to 4), 25 (stripe
     * width), 28 (added to a projectile image index), 50 and 51 (overlay switches).
     */
    public int[] flags;
    /**
     * Four wipe counters. Each is multiplied by 20 (the first also by 30 for its width) to get the
     * size of one covering rectangle.
     */
    private int[] wipeSteps;
    /**
     * partRects[0].length splits frame part numbers: numbers below it are rectangles on the actor
     * sheet, and higher ones are equipment rectangles.
     */
    private short[][][] partRects;
    private short[][] effectRects;
    /**
     * effectFrames[f] lists the parts of frame f as {rectangle index, dx, dy}. effectSequences[k]
     * is the ordered list of frame numbers for effect k, and effectWidths[k] is used to centre
     * effect k.
     */
    private short[][][] effectFrames;
    private byte[][] effectSequences;
    private byte[] effectWidths;
    /**
     * Source rectangle for the next drawRegion call, filled by the select calls and read right
     * after them.
     */
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;
    private byte[] dataBuffer;
    int subMode;
    /**
     * Player fields used here: [0] sheet, [1] x, [2] y, [3] action, [4] facing (1 draws
     * unmirrored), [5] animation frame.
     */
    public int[] player;
    int scrollBase;
    int scrollStep;
    public int chapter;
    public int returnScreen;
    String[] messageLines;
    public int frameCount;
    int animTimer;
    /**
     * Extra screen shift for the player sprite, added to the negated camera position when drawing
     * it.
     */
    private int flipOffsetX;
    private int flipOffsetY;
    private int playerTransform;
    private short[] spriteWidths;
    private short[] spriteHeights;
    private int playerWidth;
    /**
     * Enemy rows: [0] type, [1] x, [3] state, [4] facing (0 draws unmirrored), [5] sub-counter,
     * [23] frame index of the sequence-0 effect or -1, [24] effect y, [25] effect centre x, [26]
     * frame index of a second effect or -1, [27] that second effect's sequence.
     */
    int[][] enemies;
    /**
     * NPC rows: [0] sheet, [1] x, [2] y of the bottom edge, [4] facing, [5] frame, [10] id matched
     * against markedNpc, [12] indicator kind (1 or 2).
     */
    public int[][] npcs;
    public int cameraX;
    public int cameraY;
    private int mapRows;
    private int mapColumns;
    /**
     * Item rows: [0] kind (32 to 45 are drawn in the first item pass), [1] x, [2] y, [5] transform
     * index for kinds 40 to 42.
     */
    public int[][] items;
    private int[] stageBackgrounds;
    private int[] backgroundColors;
    /**
     * Prop rows: [0] kind, [1] x, [2] y, [3] image index or -1 for none, [4] transform index (0
     * draws plainly), [6] visibility (negative hides; 999 also hides in the front pass).
     */
    short[][] props;
    private int[] propWidths;
    private int[] propHeights;
    /**
     * Indexed [column][row]. Entry [0] is a tile image index, or -1 for an empty cell, and [1] is
     * a transform index where 0 means a plain draw.
     */
    private short[][][] tileMap;
    private int markedProp;
    /**
     * Maps the small transform indices stored in props, tiles and items to the value passed to
     * drawImageTransformed.
     */
    public int[] transforms;
    private int[] rotations;
    /**
     * Only the first projectileCount rows are drawn. The array can be longer.
     */
    private int[][] projectiles;
    private int projectileCount;
    /**
     * The shot loop always reads exactly two rows, so shots needs at least two entries whenever it
     * is non-null.
     */
    int[][] shots;
    private int[][] enemyShots;
    private int enemyShotCount;
    public boolean paused;
    public boolean wiping;
    public boolean introActive;
    public boolean blinking;
    private boolean playerVisible;
    private boolean propMarkerVisible;
    private boolean npcMarkerVisible;
    private int weaponFrame;
    private short[][][][] frameData;
    private short[][] weaponOffsets;
    public int screenMode;
    public int markedNpc;
    private int messageX;
    private int messageY;
    public GameScreen messageBox;
    public TutorialFlow menu;
    private int fadeLevel;

    // Draws the level: background, props, tiles, enemies, items, NPCs, the player,
    // shots, projectiles, effects and the screen overlays.
    private void drawWorld(Graphics g) {
        // Background numbers start at 1, hence the minus one. For example, stageBackgrounds[stage]
        // = 3 fills with backgroundColors[2].
        renderer.fillScreen(backgroundColors[stageBackgrounds[stage] - 1]);
        // Screen mode 13 draws the world 8 pixels higher
        if (screenMode == 13 && subMode == 0) {
            // This shift is undone at 163, reapplied at 167 and undone again at 476. The shifts
            // must stay paired, or later draws and the next frame would be offset.
            g.translate(0, -8);
        }
        // Backgrounds 1 to 3 draw the backdrop at y 200 plus a fixed-colour band at y 287.
        // Background 5 repeats the backdrop six times at 48 px steps, aligned to the bottom of the
        // 320 px screen. Background 4 and others draw nothing extra here.
        if (stageBackgrounds[stage] < 4) {
            renderer.drawImage(layerImages[1][0], 0, 200, 0, 0, 0);
            renderer.fillRect(6992566, 0, 287, 240, 40);
        } else if (stageBackgrounds[stage] == 5) {
            for (int i1 = 0; i1 < 6; i1++) {
                renderer.drawImage(layerImages[1][0], i1 * 48, 320 - layerImages[1][0].getHeight(), 0, 0, 0);
            }
        }
        // The last four props are drawn behind the tiles
        if (null != props) {
            // Starts at props.length - 4, so it assumes props holds at least four rows. Those last
            // rows are drawn before the tiles and end up behind them.
            for (int i1 = props.length - 4; i1 < props.length; i1++) {
                // Culling keeps a prop whose box overlaps the 240 x 320 view, widened by 32 px to
                // the right and 16 px below. Kind 21 is left out of this back pass, and kind 17
                // out of the front pass.
                if (props[i1][3] != -1 && props[i1][0] != 21 && props[i1][6] > -1
                        && cameraX <= props[i1][1] + propWidths[props[i1][3]] && cameraX + 240 + 32 >= props[i1][1]
                        && cameraY <= props[i1][2] + propHeights[props[i1][3]] && cameraY + 320 + 16 >= props[i1][2]) {
                    // The marker position comes from row props.length - 3, not from the row being
                    // drawn.
                    if (props[i1][0] == 6 && props[i1][6] != 999) {
                        renderer.drawImage(markerImages[4], props[props.length - 3][1] + 12, props[props.length - 3][2] - 5, 36,
                                -cameraX, -cameraY);
                    }
                    // For kind 20, the marker x offset is 15 when the prop is untransformed and 25
                    // when it has a transform.
                    if (props[i1][0] == 20) {
                        if (props[i1][4] == 0) {
                            renderer.drawImage(markerImages[1], props[i1][1] + 15, props[i1][2] - 8, 36, -cameraX, -cameraY);
                        } else {
                            renderer.drawImage(markerImages[1], props[i1][1] + 25, props[i1][2] - 8, 36, -cameraX, -cameraY);
                        }
                    }
                    if (props[i1][4] == 0) {
                        renderer.drawImage(layerImages[2][props[i1][3]], props[i1][1], props[i1][2], 0, -cameraX, -cameraY);
                    } else {
                        renderer.drawImageTransformed(layerImages[2][props[i1][3]], props[i1][1], props[i1][2], 0, transforms[props[i1][4]],
                                -cameraX, -cameraY);
                    }
                }
            }
        }
        if (null != tileMap) {
            // Columns run from one left of the camera to one past its right edge. For example,
            // cameraX = 100 gives 100 / 12 - 1 = 7 through 340 / 12 = 28. Rows run from the bottom
            // of the view upward, and the bounds test skips cells outside the map.
            for (int i1 = cameraX / tileSize - 1; i1 < (cameraX + 240) / tileSize + 1; i1++) {
                for (int i2 = (cameraY + 320) / tileSize; i2 >= cameraY / tileSize; i2--) {
                    if (i1 >= 0 && i1 < mapColumns && i2 >= 0 && i2 < mapRows && tileMap[i1][i2][0] != -1) {
                        if (tileMap[i1][i2][1] == 0) {
                            renderer.drawImage(layerImages[0][tileMap[i1][i2][0]], i1 * tileSize, i2 * tileSize, 0, -cameraX, -cameraY);
                        } else {
                            renderer.drawImageTransformed(layerImages[0][tileMap[i1][i2][0]], i1 * tileSize, i2 * tileSize, 0,
                                    transforms[tileMap[i1][i2][1]], -cameraX, -cameraY);
                        }
                    }
                }
            }
        }
        if (null != props) {
            // The remaining props are drawn after the tiles, so they appear in front of them.
            // Unlike the back pass, this pass also skips visibility 999.
            for (int i1 = 0; i1 < props.length - 4; i1++) {
                if (props[i1][3] != -1 && props[i1][0] != 17 && props[i1][6] > -1
                        && cameraX <= props[i1][1] + propWidths[props[i1][3]] && cameraX + 240 + 32 >= props[i1][1]
                        && cameraY <= props[i1][2] + propHeights[props[i1][3]] && cameraY + 320 + 16 >= props[i1][2]
                        && props[i1][6] != 999) {
                    if (props[i1][4] == 0) {
                        renderer.drawImage(layerImages[2][props[i1][3]], props[i1][1], props[i1][2], 0, -cameraX, -cameraY);
                    } else {
                        renderer.drawImageTransformed(layerImages[2][props[i1][3]], props[i1][1], props[i1][2], 0, transforms[props[i1][4]],
                                -cameraX, -cameraY);
                    }
                }
            }
            // The prop marker is drawn after every prop so nothing covers it.
            if (propMarkerVisible) {
                renderer.drawImage(markerImages[4], props[markedProp][1] + 12, props[markedProp][2] - 17, 36, -cameraX, -cameraY);
            }
        }
        if (screenMode == 13 && subMode == 0) {
            g.translate(0, 8);
        }
        // The mid layer is drawn with the mode-13 shift removed.
        drawMidLayer();
        if (screenMode == 13 && subMode == 0) {
            g.translate(0, -8);
        }
        if (null != enemies) {
            for (int i1 = 0; i1 <= enemies.length - 1; i1++) {
                // Enemies of type 4 or 5 in state 5 are skipped here and drawn in the second pass
                // at 421, after shots and projectiles, so they end up on top of them.
                if (enemies[i1][0] != 4 && enemies[i1][0] != 5 || (enemies[i1][0] == 4 || enemies[i1][0] == 5) && enemies[i1][3] != 5) {
                    drawEnemy(i1);
                }
            }
        }
        // The item culling and drawing go through messageBox.game's camera, renderer and images
        // rather than this object's fields. The margin is 32 px on the right and bottom.
        GameScreen screen = messageBox;
        int[][] items = this.items;
        if (null != items) {
            for (int i1 = 0; i1 < items.length; i1++) {
                if (null != items[i1] && items[i1][1] <= screen.game.cameraX + 240 && items[i1][1] + 32 >= screen.game.cameraX
                        && items[i1][2] <= screen.game.cameraY + 320 && items[i1][2] + 32 >= screen.game.cameraY) {
                    // Kinds 32 to 39 use markerImages 0 to 7. Kinds 40 to 42 use markerImages 8 to
                    // 10 with the transform from [5], drawn 16 px higher. Kinds 43 to 45 use
                    // pickupImages 1 to 3. Other kinds are not drawn in this pass.
                    if (items[i1][0] >= 32 && items[i1][0] <= 39) {
                        screen.game.renderer.drawImage(screen.game.markerImages[items[i1][0] - 32], items[i1][1], items[i1][2] - 1, 36,
                                -screen.game.cameraX, -screen.game.cameraY);
                    } else if (items[i1][0] >= 40 && items[i1][0] <= 42) {
                        screen.game.renderer.drawImageTransformed(screen.game.markerImages[items[i1][0] - 40 + 8], items[i1][1], items[i1][2] - 16, 0,
                                screen.game.transforms[items[i1][5]], -screen.game.cameraX, -screen.game.cameraY);
                    } else if (items[i1][0] >= 43 && items[i1][0] <= 45) {
                        screen.game.renderer.drawImage(screen.game.pickupImages[items[i1][0] - 43 + 1], items[i1][1], items[i1][2], 36,
                                -screen.game.cameraX, -screen.game.cameraY);
                    }
                }
            }
        }
        if (null != npcs) {
            for (int i1 = 0; i1 < npcs.length; i1++) {
                // x is tested with a 48 px margin on each side. y is the NPC's bottom edge: it
                // must be at or below the camera top and, less 64, not past the view bottom.
                if (npcs[i1][1] <= cameraX + 240 + 48 && npcs[i1][1] + spriteWidths[npcs[i1][0]] >= cameraX - 48
                        && npcs[i1][2] >= cameraY && npcs[i1][2] - 64 <= cameraY + 320) {
                    if (npcs[i1][4] == 1) {
                        // Facing 1 draws each frame part at its own offset. Type 24 is also pushed
                        // right by its sprite width.
                        for (int i2 = 0; i2 < frameData[npcs[i1][0]][npcs[i1][5]].length; i2++) {
                            selectSpritePart(npcs[i1][0], frameData[npcs[i1][0]][npcs[i1][5]][i2][0]);
                            if (npcs[i1][0] == 24) {
                                renderer.drawRegion(spriteSheets[npcs[i1][0]], clipX, clipY, clipW, clipH,
                                        npcs[i1][1] + frameData[npcs[i1][0]][npcs[i1][5]][i2][1]
                                        + spriteWidths[npcs[i1][0]],
                                        npcs[i1][2] + frameData[npcs[i1][0]][npcs[i1][5]][i2][2], 0, 0,
                                        -cameraX, -cameraY);
                            } else {
                                renderer.drawRegion(spriteSheets[npcs[i1][0]], clipX, clipY, clipW, clipH,
                                        npcs[i1][1] + frameData[npcs[i1][0]][npcs[i1][5]][i2][1],
                                        npcs[i1][2] + frameData[npcs[i1][0]][npcs[i1][5]][i2][2], 0, 0,
                                        -cameraX, -cameraY);
                            }
                        }
                    } else {
                        // The mirrored placement is x + width - (clipW + dx). For example, width
                        // 30, clipW 10 and dx 4 put the part at x + 16, so its right edge sits 4
                        // px from the sprite's right edge.
                        for (int i2 = 0; i2 < frameData[npcs[i1][0]][npcs[i1][5]].length; i2++) {
                            selectSpritePart(npcs[i1][0], frameData[npcs[i1][0]][npcs[i1][5]][i2][0]);
                            renderer.drawRegion(spriteSheets[npcs[i1][0]], clipX, clipY, clipW, clipH,
                                    npcs[i1][1] + spriteWidths[npcs[i1][0]]
                                    - (clipW + frameData[npcs[i1][0]][npcs[i1][5]][i2][1]),
                                    npcs[i1][2] + frameData[npcs[i1][0]][npcs[i1][5]][i2][2], 0, 2, -cameraX,
                                    -cameraY);
                        }
                    }
                    // The indicator is centred over the sprite 25 px above its top and hidden
                    // while paused. Kind 1 is shifted a further 7 px left.
                    if (npcs[i1][12] == 1) {
                        if (!paused) {
                            renderer.drawImage(objectImages[16], npcs[i1][1] + spriteWidths[npcs[i1][0]] / 2 - 7,
                                    npcs[i1][2] - spriteHeights[npcs[i1][0]] - 25, 0, -cameraX, -cameraY);
                        }
                    } else if (npcs[i1][12] == 2 && !paused) {
                        renderer.drawImage(objectImages[17], npcs[i1][1] + spriteWidths[npcs[i1][0]] / 2,
                                npcs[i1][2] - spriteHeights[npcs[i1][0]] - 25, 0, -cameraX, -cameraY);
                    }
                    // Only the NPC whose [10] equals markedNpc gets the marker. Type 24 puts it at
                    // its right edge instead of its centre.
                    if (npcMarkerVisible && npcs[i1][10] == markedNpc) {
                        if (npcs[i1][0] == 24) {
                            renderer.drawImage(markerImages[4], npcs[i1][1] + spriteWidths[npcs[i1][0]],
                                    npcs[i1][2] - spriteHeights[npcs[i1][0]] - 10, 36, -cameraX, -cameraY);
                        } else {
                            renderer.drawImage(markerImages[4], npcs[i1][1] + spriteWidths[npcs[i1][0]] / 2 - 8,
                                    npcs[i1][2] - spriteHeights[npcs[i1][0]] - 10, 36, -cameraX, -cameraY);
                        }
                    }
                }
            }
        }
        // Actions 10 and 25 shift the player sprite sideways, depending on facing
        if (player[3] != 10 && player[3] != 25) {
            // Actions 10 and 25 shift in opposite directions. Facing 1 gives -8 for action 10 and
            // +8 for action 25, and the other facing swaps the signs.
            flipOffsetX = 0;
        } else if (player[4] == 1) {
            if (player[3] == 25) {
                flipOffsetX = 8;
            } else {
                flipOffsetX = -8;
            }
        } else if (player[3] == 25) {
            flipOffsetX = -8;
        } else {
            flipOffsetX = 8;
        }
        // Runs after flipOffsetX is chosen and before playerVisible is read below.
        updatePlayerState();
        // While blinking, the player is drawn only on frames where flags[10] is odd, or always in
        // action 4, which makes the sprite flicker.
        if (playerVisible && (!blinking || blinking && (flags[10] % 2 != 0 || player[3] == 4))) {
            if (player[3] == 25) {
                // Action 25 also lifts the sprite 6 px.
                flipOffsetY = -6;
            } else {
                flipOffsetY = 0;
            }
            if (player[4] == 1) {
                // A part number below partRects[0].length comes from the actor sheet. A higher
                // number is rebased to an equipment rectangle: if partRects[0] held 100
                // rectangles, part 103 would be equipment rectangle 3.
                for (int i1 = 0; i1 < frameData[player[0]][player[5]].length; i1++) {
                    preparePart(i1);
                    if (frameData[player[0]][player[5]][i1][0] <= partRects[0].length - 1) {
                        selectSpritePart(player[0], frameData[player[0]][player[5]][i1][0]);
                        renderer.drawRegion(spriteSheets[player[0]], clipX, clipY, clipW, clipH,
                                player[1] + frameData[player[0]][player[5]][i1][1],
                                player[2] + frameData[player[0]][player[5]][i1][2], 0, playerTransform, -cameraX + flipOffsetX,
                                -cameraY + flipOffsetY);
                    } else {
                        selectEquipmentPart(frameData[player[0]][player[5]][i1][0] - partRects[0].length);
                        renderer.drawRegion(equipmentSheet, clipX, clipY, clipW, clipH,
                                player[1] + frameData[player[0]][player[5]][i1][1],
                                player[2] + frameData[player[0]][player[5]][i1][2], 0, playerTransform, -cameraX + flipOffsetX,
                                -cameraY + flipOffsetY);
                    }
                }
                // The weapon overlay appears only in subMode 1 with a weaponFrame other than -1.
                // It selects part 115 for player[0] but draws from spriteSheets[0], placed by
                // weaponOffsets.
                if (subMode == 1 && weaponFrame != -1) {
                    selectSpritePart(player[0], 115);
                    renderer.drawRegion(spriteSheets[0], clipX, clipY, clipW, clipH, player[1] + weaponOffsets[weaponFrame][0],
                            player[2] + weaponOffsets[weaponFrame][1], 0, 0, -cameraX + flipOffsetX, -cameraY + flipOffsetY);
                }
            } else {
                // Mirrored facing uses the same formula as the NPCs, with playerWidth as the
                // sprite width.
                for (int i1 = 0; i1 < frameData[player[0]][player[5]].length; i1++) {
                    preparePart(i1);
                    if (frameData[player[0]][player[5]][i1][0] <= partRects[0].length - 1) {
                        selectSpritePart(player[0], frameData[player[0]][player[5]][i1][0]);
                        renderer.drawRegion(spriteSheets[player[0]], clipX, clipY, clipW, clipH,
                                player[1] + playerWidth - (clipW + frameData[player[0]][player[5]][i1][1]),
                                player[2] + frameData[player[0]][player[5]][i1][2], 0, playerTransform, -cameraX + flipOffsetX,
                                -cameraY + flipOffsetY);
                    } else {
                        selectEquipmentPart(frameData[player[0]][player[5]][i1][0] - partRects[0].length);
                        renderer.drawRegion(equipmentSheet, clipX, clipY, clipW, clipH,
                                player[1] + playerWidth - (clipW + frameData[player[0]][player[5]][i1][1]),
                                player[2] + frameData[player[0]][player[5]][i1][2], 0, playerTransform, -cameraX + flipOffsetX,
                                -cameraY + flipOffsetY);
                    }
                }
                if (subMode == 1 && weaponFrame != -1) {
                    selectSpritePart(player[0], 115);
                    renderer.drawRegion(spriteSheets[0], clipX, clipY, clipW, clipH, player[1] + playerWidth - (clipW + weaponOffsets[weaponFrame][0]),
                            player[2] + weaponOffsets[weaponFrame][1], 0, 2, -cameraX + flipOffsetX, -cameraY + flipOffsetY);
                }
            }
        }
        if (null != shots) {
            for (int i1 = 0; i1 < 2; i1++) {
                // A timer in [3] below 100 means the shot is drawn. Direction [2] = 1 draws
                // unmirrored.
                if (shots[i1][3] < 100) {
                    if (shots[i1][2] == 1) {
                        renderer.drawImage(objectImages[4], shots[i1][0], shots[i1][1], 0, -cameraX, -cameraY);
                    } else {
                        renderer.drawImageTransformed(objectImages[4], shots[i1][0], shots[i1][1], 0, 2, -cameraX, -cameraY);
                    }
                }
            }
        }
        if (null != enemyShots) {
            for (int i1 = 0; i1 < enemyShotCount; i1++) {
                // Enemy shots are culled with a 22 px margin on the left and top.
                if (enemyShots[i1][0] <= cameraX + 240 && enemyShots[i1][0] + 22 >= cameraX && enemyShots[i1][1] + 22 >= cameraY
                        && enemyShots[i1][1] <= cameraY + 320) {
                    // Below 100 the shot is drawn every frame. From 100 up it is drawn only when
                    // the timer % 3 == 2, so it blinks; for example, 101 is skipped and 104 is
                    // drawn.
                    if (enemyShots[i1][3] < 100) {
                        if (enemyShots[i1][2] == 1) {
                            renderer.drawImage(objectImages[enemyShots[i1][4]], enemyShots[i1][0], enemyShots[i1][1], 0, -cameraX, -cameraY);
                        } else {
                            renderer.drawImageTransformed(objectImages[enemyShots[i1][4]], enemyShots[i1][0], enemyShots[i1][1], 0, 2, -cameraX, -cameraY);
                        }
                    } else if (enemyShots[i1][3] >= 100 && enemyShots[i1][3] % 3 == 2) {
                        if (enemyShots[i1][2] == 1) {
                            renderer.drawImage(objectImages[enemyShots[i1][4]], enemyShots[i1][0], enemyShots[i1][1], 0, -cameraX, -cameraY);
                        } else {
                            renderer.drawImageTransformed(objectImages[enemyShots[i1][4]], enemyShots[i1][0], enemyShots[i1][1], 0, 2, -cameraX, -cameraY);
                        }
                    }
                    // With [7] = 1, timer 101 starts effect sequence 6 at frame 0, and 103 shows
                    // frame 2. Drawing stops once timer - 101 passes the sequence's last index.
                    if (enemyShots[i1][7] == 1 && enemyShots[i1][3] >= 101 && enemyShots[i1][3] - 101 <= effectSequences[6].length - 1) {
                        for (int i2 = 0; i2 < effectFrames[effectSequences[6][enemyShots[i1][3] - 101]].length; i2++) {
                            selectRect(effectRects, effectFrames[effectSequences[6][enemyShots[i1][3] - 101]][i2][0]);
                            if (enemyShots[i1][2] == 1) {
                                renderer.drawRegion(effectSheet, clipX, clipY, clipW, clipH,
                                        enemyShots[i1][0] + 12 + effectFrames[effectSequences[6][enemyShots[i1][3] - 101]][i2][1],
                                        enemyShots[i1][1] + 8 + effectFrames[effectSequences[6][enemyShots[i1][3] - 101]][i2][2], 0, 0,
                                        -cameraX, -cameraY);
                            } else {
                                renderer.drawRegion(effectSheet, clipX, clipY, clipW, clipH,
                                        enemyShots[i1][0] - 10 + effectFrames[effectSequences[6][enemyShots[i1][3] - 101]][i2][1],
                                        enemyShots[i1][1] + 8 + effectFrames[effectSequences[6][enemyShots[i1][3] - 101]][i2][2], 0, 0,
                                        -cameraX, -cameraY);
                            }
                        }
                    }
                }
            }
        }
        // Kinds below 5 are camera-culled with a 40 px margin. Kinds 6 to 10 are not culled here;
        // a y of 10000 or more, or a timer of 100 or more, hides them.
        for (int i1 = 0; i1 < projectileCount; i1++) {
            if (projectiles[i1][4] < 5) {
                if (projectiles[i1][0] <= cameraX + 240 && projectiles[i1][0] + 40 >= cameraX && projectiles[i1][1] + 40 >= cameraY
                        && projectiles[i1][1] <= cameraY + 320) {
                    // Directions 1 and 3 draw plainly, and 0 and 2 use transforms 2 and 3. After
                    // the timer reaches 100, the next image is shown blinking, with a fixed
                    // offset.
                    if (projectiles[i1][3] < 100) {
                        if (projectiles[i1][2] == 1) {
                            renderer.drawImage(objectImages[0], projectiles[i1][0], projectiles[i1][1], 0, -cameraX, -cameraY);
                        } else if (projectiles[i1][2] == 0) {
                            renderer.drawImageTransformed(objectImages[0], projectiles[i1][0], projectiles[i1][1], 0, 2, -cameraX, -cameraY);
                        } else if (projectiles[i1][2] == 3) {
                            renderer.drawImage(objectImages[2], projectiles[i1][0], projectiles[i1][1], 0, -cameraX, -cameraY);
                        } else if (projectiles[i1][2] == 2) {
                            renderer.drawImageTransformed(objectImages[2], projectiles[i1][0], projectiles[i1][1], 0, 3, -cameraX, -cameraY);
                        }
                    } else if (projectiles[i1][3] >= 100 && projectiles[i1][3] % 3 == 2) {
                        if (projectiles[i1][2] == 1) {
                            renderer.drawImage(objectImages[1], projectiles[i1][0] + 2, projectiles[i1][1] - 15, 0, -cameraX, -cameraY);
                        } else if (projectiles[i1][2] == 0) {
                            renderer.drawImageTransformed(objectImages[1], projectiles[i1][0] + 2, projectiles[i1][1] - 15, 0, 2, -cameraX, -cameraY);
                        } else if (projectiles[i1][2] == 3) {
                            renderer.drawImage(objectImages[3], projectiles[i1][0] - 15, projectiles[i1][1] - 2, 0, -cameraX, -cameraY);
                        } else if (projectiles[i1][2] == 2) {
                            renderer.drawImageTransformed(objectImages[3], projectiles[i1][0] - 15, projectiles[i1][1] - 2, 0, 3, -cameraX, -cameraY);
                        }
                    }
                    // The impact effect offset depends on direction: directions 2 and 3 use (-5,
                    // +15), and directions 0 and 1 use (+3, +8).
                    if (projectiles[i1][3] >= 101 && projectiles[i1][3] - 101 <= effectSequences[6].length - 1) {
                        for (int i2 = 0; i2 < effectFrames[effectSequences[6][projectiles[i1][3] - 101]].length; i2++) {
                            selectRect(effectRects, effectFrames[effectSequences[6][projectiles[i1][3] - 101]][i2][0]);
                            if (projectiles[i1][2] != 1 && projectiles[i1][2] != 0) {
                                renderer.drawRegion(effectSheet, clipX, clipY, clipW, clipH,
                                        projectiles[i1][0] - 5 + effectFrames[effectSequences[6][projectiles[i1][3] - 101]][i2][1],
                                        projectiles[i1][1] + 15 + effectFrames[effectSequences[6][projectiles[i1][3] - 101]][i2][2], 0, 0,
                                        -cameraX, -cameraY);
                            } else {
                                renderer.drawRegion(effectSheet, clipX, clipY, clipW, clipH,
                                        projectiles[i1][0] + 3 + effectFrames[effectSequences[6][projectiles[i1][3] - 101]][i2][1],
                                        projectiles[i1][1] + 8 + effectFrames[effectSequences[6][projectiles[i1][3] - 101]][i2][2], 0, 0,
                                        -cameraX, -cameraY);
                            }
                        }
                    }
                }
            } else if (projectiles[i1][4] != 6 && projectiles[i1][4] != 7) {
                if (projectiles[i1][4] == 8) {
                    if (projectiles[i1][3] < 100 && projectiles[i1][1] < 10000) {
                        if (projectiles[i1][2] == 1) {
                            renderer.drawImage(objectImages[11], projectiles[i1][0], projectiles[i1][1], 0, -cameraX, -cameraY);
                        } else if (projectiles[i1][2] == 0) {
                            renderer.drawImageTransformed(objectImages[11], projectiles[i1][0], projectiles[i1][1], 0, 2, -cameraX, -cameraY);
                        }
                    }
                } else if ((projectiles[i1][4] == 9 || projectiles[i1][4] == 10) && projectiles[i1][3] < 100
                        && projectiles[i1][1] < 10000) {
                    // Kinds 9 and 10 pick their image as 12 plus flags[28].
                    renderer.drawImage(objectImages[12 + flags[28]], projectiles[i1][0], projectiles[i1][1], 0, -cameraX, -cameraY);
                }
            } else if (projectiles[i1][3] < 100 && projectiles[i1][1] < 10000) {
                // Kinds 6 and 7 take their transform from rotations, indexed by [5].
                renderer.drawImageTransformed(objectImages[10], projectiles[i1][0], projectiles[i1][1], 0, rotations[projectiles[i1][5]], -cameraX, -cameraY);
            }
        }
        if (null != enemies) {
            for (int i1 = 0; i1 <= enemies.length - 1; i1++) {
                // This second pass draws the type 4 and 5 enemies in state 5 that the first pass
                // skipped.
                if ((enemies[i1][0] == 4 || enemies[i1][0] == 5) && enemies[i1][3] == 5) {
                    drawEnemy(i1);
                }
                // The effect index moves forward once per drawn frame and resets to -1 past the
                // end of sequence 0. For type 11 in state 5 with [5] >= 21, drawing is suppressed,
                // but the index still advances.
                if (enemies[i1][23] >= 0) {
                    if (enemies[i1][0] != 11 || enemies[i1][0] == 11
                            && (enemies[i1][3] != 5 || enemies[i1][3] == 5 && enemies[i1][5] < 21)) {
                        prepareEffects();
                        for (int i3 = 0; i3 < effectFrames[effectSequences[0][enemies[i1][23]]].length; i3++) {
                            selectRect(effectRects, effectFrames[effectSequences[0][enemies[i1][23]]][i3][0]);
                            if (enemies[i1][4] == 0) {
                                renderer.drawRegion(effectSheet, clipX, clipY, clipW, clipH,
                                        enemies[i1][1] + effectFrames[effectSequences[0][enemies[i1][23]]][i3][1],
                                        enemies[i1][24] + effectFrames[effectSequences[0][enemies[i1][23]]][i3][2], 0, 0, -cameraX,
                                        -cameraY);
                            } else {
                                // Mirrored effects take their width from spriteWidths at the enemy
                                // type plus 2.
                                renderer.drawRegion(effectSheet, clipX, clipY, clipW, clipH,
                                        enemies[i1][1] + spriteWidths[enemies[i1][0] + 2]
                                        - (clipW + effectFrames[effectSequences[0][enemies[i1][23]]][i3][1]),
                                        enemies[i1][24] + effectFrames[effectSequences[0][enemies[i1][23]]][i3][2], 0, 2, -cameraX,
                                        -cameraY);
                            }
                        }
                    }
                    enemies[i1][23]++;
                    if (enemies[i1][23] > effectSequences[0].length - 1) {
                        enemies[i1][23] = -1;
                    }
                }
                // The second effect plays the sequence chosen by [27], centred on x [25] using
                // that sequence's effectWidths entry. Whether it is mirrored depends on the
                // player's facing, not the enemy's.
                if (enemies[i1][26] >= 0) {
                    for (int i3 = 0; i3 < effectFrames[effectSequences[enemies[i1][27]][enemies[i1][26]]].length; i3++) {
                        selectRect(effectRects, effectFrames[effectSequences[enemies[i1][27]][enemies[i1][26]]][i3][0]);
                        if (player[4] == 1) {
                            renderer.drawRegion(effectSheet, clipX, clipY, clipW, clipH,
                                    enemies[i1][25] - effectWidths[enemies[i1][27]] / 2
                                    + effectFrames[effectSequences[enemies[i1][27]][enemies[i1][26]]][i3][1],
                                    enemies[i1][24] + effectFrames[effectSequences[enemies[i1][27]][enemies[i1][26]]][i3][2], 0,
                                    0, -cameraX, -cameraY);
                        } else {
                            renderer.drawRegion(effectSheet, clipX, clipY, clipW, clipH,
                                    enemies[i1][25] - effectWidths[enemies[i1][27]] / 2 + effectWidths[enemies[i1][27]]
                                    - (clipW + effectFrames[effectSequences[enemies[i1][27]][enemies[i1][26]]][i3][1]),
                                    enemies[i1][24] + effectFrames[effectSequences[enemies[i1][27]][enemies[i1][26]]][i3][2], 0,
                                    2, -cameraX, -cameraY);
                        }
                    }
                    // Like the sequence-0 effect, the index moves forward per frame and resets to
                    // -1 after its sequence's last frame.
                    enemies[i1][26]++;
                    if (enemies[i1][26] > effectSequences[enemies[i1][27]].length - 1) {
                        enemies[i1][26] = -1;
                    }
                }
            }
        }
        // A second item pass with argument 2 runs after all actors and effects.
        this.messageBox.drawItems(this.items, 2);
        drawTopLayer();
        if (screenMode == 13 && subMode == 0) {
            g.translate(0, 8);
        }
        this.messageBox.drawEffects();
        // The HUD panel is painted only in mode 13 with subMode 0, after the translation has been
        // undone, so it sits at the true screen origin.
        if (screenMode == 13 && subMode == 0) {
            this.messageBox.hudPanel.paint(g, 0, 0);
        }
        renderer.drawMessages(messageLines, messageX, messageY);
        renderer.drawOverlay(fadeLevel);
        // In screen mode 3, certain menu states first clear the whole screen to 0, and the menu at
        // 510 then paints over it.
        if (screenMode == 3 && (menu.mode == 1 && menu.state[0] >= 6
                || menu.mode == 0 && (menu.state[0] <= 1 || menu.state[0] >= 7 && menu.state[0] <= 8))) {
            renderer.fillScreen(0);
        }
        // Black bars slide in at the top and bottom while flag 51 is set
        if (flags[51] == 1) {
            // flags[22] moves one step per frame, capped at 4, so the bars reach 16 px. After
            // three frames each bar is 12 px high: the top one starts at y 0 and the bottom one at
            // 320 - 12 = 308.
            flags[22]++;
            if (flags[22] >= 4) {
                flags[22] = 4;
            }
        } else if (flags[22] > 0) {
            flags[22]--;
        }
        if (flags[22] > 0) {
            renderer.fillRect(0, 0, 0, 240, 4 * flags[22]);
            renderer.fillRect(0, 0, 320 - (flags[22] << 2), 240, 4 * flags[22]);
        }
        if (paused) {
            // Paused frames are dimmed after the bars, so the bars are dimmed too.
            renderer.dimScreen(0);
        }
        if ((introActive || screenMode == 3) && flags[50] == 1) {
            // Eight vertical stripes start 30 px apart. Each is flags[25] * 2 wide and 320 high.
            for (int i1 = 0; i1 < 8; i1++) {
                renderer.fillRect(0, i1 * 30, 0, flags[25] << 1, 320);
            }
        }
        if (screenMode == 3) {
            // The menu is painted after the dimming and stripes, so it stays on top of them.
            menu.paint();
        }
        if (wiping) {
            // Each wipe counter grows one covering rectangle in 20 px steps. For example,
            // wipeSteps[3] = 2 fills a 40 px band starting at y 280, while wipeSteps[1] grows a
            // band down from y 0 and wipeSteps[2] a band right from x 0.
            renderer.fillRect(0, 240 - wipeSteps[0] * 20, 20, wipeSteps[0] * 30, 300);
            renderer.fillRect(0, 20, 0, 220, wipeSteps[1] * 20);
            renderer.fillRect(0, 0, 0, wipeSteps[2] * 20, 300);
            renderer.fillRect(0, 0, 320 - wipeSteps[3] * 20, 240, wipeSteps[3] * 20);
        }
    }
}
