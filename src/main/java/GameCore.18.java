/*
 * Loads dialogue cutscene tables and steps the enemies each frame. loadTalk and loadTalkWithValue
 * pause play, record a value in flags[42] and fill talkLines plus one header table. updateSprites2
 * tests each enemy against the view bounds, latches the first one touched into selectedOption, and
 * runs idle or patrol behaviour for each enemy type. selectedOption links the two: loadTalk with a
 * nonzero id reads the files numbered by the type of the enemy last entered.
 */
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameCore {

    int tileSize = 16;
    private Random random;

    /**
     * True while an enemy overlap is latched; other enemies cannot change selectedOption until it
     * is released.
     */
    private boolean flagM;
    private int dramaIdx;

    private int frameCount = 1;
    public int[] playerState;    // 角色状态

    /**
     * Row slots: 0 sprite, 1 x, 2 y, 3 action, 4 patrol direction, 10 type, 11 hold flag, 13 tick
     * counter, 14 spawn x.
     */
    public int[][] enemies;

    public boolean paused;

    public String[][] talkLines;  // 过场动画中的字符串

    private short[][] frameData;
    private short[][] pTalkHeaders;

    Image image;

    public int[] flags = new int[70];
    private short[] spriteWidths, spriteHeights;
    private Image[] frameImages;

    public int lastState;
    private int viewLeft, viewRight, cellY;
    public int selectedOption;

    // 加载对话过场：0 为开场过场，其余按 selectedOption 加载对应文件
    public final void loadTalk(int id) {
        paused = true;
        this.dramaIdx = id;
        flags[42] = lastState;
        // 加载前清空
        talkLines = null;
        frameData = null;
        pTalkHeaders = null;
        // Id 0 fills pTalkHeaders and leaves frameData null; any other id does the reverse, so
        // readers must pick the table that matches the id.
        if (id == 0) {
            // 游戏开始过场动画
            new TextTable(this.getClass().getResourceAsStream("/t/ptalk.txt"));
            talkLines = TextTable.loadTable("/t/ptalk.txt");
            pTalkHeaders = new TextTable(this.getClass().getResourceAsStream("/headname/ptalktx.txt")).readHeaders(0);
            return;
        }
        new TextTable(this.getClass().getResourceAsStream("/t/" + selectedOption + "talk.txt"));
        talkLines = TextTable.loadTable("/t/" + selectedOption + "talk.txt");
        frameData = new TextTable(this.getClass().getResourceAsStream("/headname/" + selectedOption + "talktx.txt")).readHeaders(0);
    }

    // 按编号 t 加载过场，并指定 flags[42] 的值 v
    public final void loadTalkWithValue(int t, int v) {
        paused = true;
        // Unlike loadTalk, this leaves pTalkHeaders as it was and numbers the files by t rather
        // than by selectedOption.
        dramaIdx = 1;
        flags[42] = v;
        talkLines = null; //string table
        new TextTable(this.getClass().getResourceAsStream("/t/" + t + "talk.txt"));
        talkLines = TextTable.loadTable("/t/" + t + "talk.txt");
        frameData = null; //header table
        TextTable head = new TextTable(this.getClass().getResourceAsStream("/headname/" + t + "talktx.txt"));
        frameData = head.readHeaders(0);
    }

    private void updateSprites2() {
        if (null != enemies) {
            for (int x = 0; x < enemies.length; x++) {
                // 未暂停时，检测玩家是否进入该敌人的范围
                if (!paused) {
                    // Box test: the view span against x to x plus sprite width, and the player row
                    // against y minus sprite height to y.
                    if (viewLeft < enemies[x][1] + spriteWidths[enemies[x][0]]
                            && viewRight > enemies[x][1]
                            && playerState[2] > enemies[x][2] - spriteHeights[enemies[x][0]]
                            && cellY < enemies[x][2]) {
                        if (!flagM) {
                            selectedOption = enemies[x][10];
                            flagM = true;
                            // A type 2 enemy is held with action 0 while the player overlaps it,
                            // which also skips its patrol below.
                            if (enemies[x][10] == 2) {
                                enemies[x][11] = 1;
                                enemies[x][3] = 0;
                            }
                        }
                    } else {
                        // Releases when an enemy of the latched type is not overlapping (for type 2,
                        // only the held one); an enemy of another type leaving keeps the latch.
                        if (selectedOption == enemies[x][10] && flagM
                                && (enemies[x][10] != 2 || enemies[x][11] == 1)) {
                            flagM = false;
                            if (enemies[x][10] == 2) {
                                enemies[x][11] = 0;
                            }
                        }
                    }
                }

                if (enemies[x][11] == 0) {
                    if (enemies[x][10] == 0) {
                        if (tickCounter(enemies[x], 13, 33)) {

                            if (Math.abs(random.nextInt()) % 2 == 0) {
                                enemies[x][3] = 7;
                            } else {
                                enemies[x][3] = 8;
                            }
                        }
                    } else if (enemies[x][10] == 1) {
                        if (tickCounter(enemies[x], 13, 24)) {
                            enemies[x][3] = 7;
                        }
                    } else if (enemies[x][10] == 2) {

                        // 在出生点与其左侧 9 格之间来回移动
                        if (enemies[x][4] == 0 && enemies[x][14] - enemies[x][1] >= 9 * tileSize) {
                            enemies[x][4] = 1;
                        } else if (enemies[x][4] == 1 && enemies[x][1] - enemies[x][14] > 0) {
                            enemies[x][4] = 0;
                        }

                        // With a step of 5 and tileSize 16, an enemy spawned at x 200 walks left
                        // to 55 (145 past spawn, at least 144), turns, walks right to 205, then
                        // turns left again.
                        int v1 = 5;
                        if (enemies[x][4] == 0) {
                            enemies[x][1] = enemies[x][1] - v1;
                        } else {
                            enemies[x][1] = enemies[x][1] + v1;
                        }
                        enemies[x][3] = 1;
                    }

                }
                // Runs for every enemy, even when paused or held, so animation keeps advancing.
                advanceAnimation(enemies[x], 0);
            }
        }
    }
}
