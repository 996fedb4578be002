/*
 * Implements the game's full-screen 240x320 canvas: a thread started in the constructor loops over
 * scene-dependent MIDI control, GameCore.update, a blocking repaint and a sleep that pads each
 * frame to about 90 ms. paint keeps the Graphics it is given and hands it to GameCore.render,
 * which calls back into the drawing helpers here; they all draw on that stored Graphics. Key
 * events become held, pending and combo-key flags on the shared GameCore. showNotify and
 * hideNotify switch GameCore.running and the music state, which is guarded by musicLock against
 * the loop thread. The text helpers split strings by a fixed character count taken from the width
 * of one wide glyph, and share position fields between calls.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 游戏画布类
 * 处理图形渲染、输入事件、音乐播放和文本显示
 */
public final class GameCanvas extends Canvas implements Runnable {
	private GameMIDlet midlet; // 游戏主类引用

	private Font font; // 默认字体
	/**
	 * The loop in run continues while this is false; stop() sets it to true, so the loop ends
	 * after the frame in progress.
	 */
	private boolean running;  // 停止标志，为true时主循环结束

	private long frameStart; // 帧开始时间
	private long frameEnd; // 帧结束时间

	/**
	 * Shared with the loop thread, the key handlers and the draw helpers, which read and write its
	 * fields directly.
	 */
	GameCore game; // 游戏逻辑核心

	/**
	 * Replaced on every paint; it stays null until the first paint, which is why drawSplash checks
	 * it.
	 */
	private Graphics graphics; // 图形上下文

	// 文本显示相关
	private int charsPerLine;  // 每行字符数
	private int lineHeight; // 行高
	/**
	 * Y origin for wrapped text: drawProgress sets it to 275, and drawIntro lowers it by 2 on each
	 * call.
	 */
	private int scrollY; // 垂直滚动位置
	private int textPos; // 文本位置
	private int lineCount;// 行数统计
	/**
	 * Character offset of the first visible character on the current dialog page; advanceText and
	 * retreatText move it by one page of characters.
	 */
	private int textOffset; // 文本偏移
	private int charWidth; // 字符宽度

	/**
	 * setCounters replaces this default array with the caller's; indices 1, 31, 41, 42, 43 and 45
	 * drive animation steps and dialog positions.
	 */
	private int[] counters = new int[70]; // 计数器数组

	// 文本列表相关
	private int firstLine;  // 显示的第一行索引
	private int visibleLines = 9; // 可显示的行数
	private int lastLine; // 最后一行索引

	// 音乐相关
	private Player player; // MIDI播放器
	/**
	 * Guards playing, musicState and player between the loop thread and hideNotify.
	 */
	private final Object musicLock = new Object(); // 音乐状态锁
	private VolumeControl volumeControl; // 音量控制
	/**
	 * A value of 0 makes the loop stop playback instead of starting it.
	 */
	private int volume = 100; // 当前音量
	private boolean playing = false; // 播放状态
	private String[] tips; // 提示文本数组

	// 文本常量
	private String introText;
	private String storyText;

	// 音乐相关
	private byte[] songIds;
	/**
	 * At 0 the loop may start music in scenes 3, 4, 5 and 13; hideNotify sets it to 1 so nothing
	 * restarts until showNotify resets it to 0.
	 */
	private int musicState;

	/**
	 * Creates GameCore with this canvas and starts the loop thread, then takes the font from the
	 * loading layout and derives the character width and line height.
	 */
	public GameCanvas(GameMIDlet midlet) {

		new Random();

		// 初始化提示文本
		tips = new String[]{
				"找机会用机关刺伤敌人，可以让敌人进入虚弱状态。",
				"按7使用鱼肠剑技能：匕首散射，对空中敌人非常有效。",
				"按9切换武器，按7使用干将剑技能，向前投出剑，可插入土石，供踩踏。",
				"巨阙剑技能可击碎石块，破敌人防御。按9切换武器，按7使用技能。",
				"站在机关兵的头上也可以攻击它。",
		};

		introText = "什么才是天下太平的王道？眉间尺的脑海突然出现了一个名字：“剑灵神君”。他握紧手中的剑，踏上了寻找剑灵神君的旅程……敬请期待，剑侠春秋2——万剑归宗，星河互动 荣誉出品。";
		storyText = "春秋时期，天下战乱纷争，君王将相争权夺利，尤以楚国君王残暴不仁，这个故事便从这里开始……";

		new Random();

		songIds = new byte[] {1, 2,3,4,5,6};

		int[] musicState = {0, 1, 2, 1};
		this.musicState = 0;

		// 设置全屏模式
		setFullScreenMode(true);

		this.midlet = midlet;

		game = new GameCore(this);

		// 启动游戏线程
		new Thread(this).start();

		// 初始化字体相关属性
		font = game.menu.loadingLayout.font;
		// Measures one full-width CJK glyph, so wrapping treats every character as that wide; the
		// 16-pixel fallback also keeps the later divisions by charWidth from dividing by zero.
		charWidth = font.charWidth('我');
		if (charWidth == 0) {
			charWidth = 16;
		}
		lineHeight = font.getHeight() + 2;
	}

	/**
	 * 加载音乐
	 *
	 * @param path MIDI文件路径
	 */
	private void loadMusic(String path) {
		// Creates the player and moves it through realize and prefetch without starting it; the
		// loop thread calls start on a later frame.
		try {

			player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
			player.realize();
			player.prefetch();
			// A loop count of -1 repeats the MIDI indefinitely.
			player.setLoopCount(-1); // 循环播放

			// 获取音量控制
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
			// Applies the stored volume to the new control, because the previous control was
			// cleared with the previous player.
			setVolume(volume);

		} catch (Exception e) {
			// 忽略加载异常
			if (null != player) {
				// Closes a partly built player and clears both references, so the next call sees
				// null and tries to load again.
				player.close();
			}
			player = null;
			volumeControl = null;
		}
	}

	/**
	 * 设置音量
	 *
	 * @param vol 音量值(0-100)
	 */
	public final void setVolume(int vol) {
		// The value is stored even when there is no control, so loadMusic can apply it to the next
		// player.
		volume = vol;
		if (null != volumeControl) {
			volumeControl.setLevel(volume);
		}
	}

	/**
	 * 获取当前音量
	 *
	 * @return 音量值(0-100)
	 */
	public final int getVolume() {
		return volume;
	}

	/**
	 * 播放默认音乐
	 */
	public final void playDefaultMusic() {
		// stopMusic leaves player null, so this always loads a fresh "/0.mid".
		stopMusic();
		if (null == player) {
			loadMusic("/0.mid");
		}
	}

	/**
	 * 停止音乐并释放资源
	 */
	public final void stopMusic() {
		if (null != player) {
			player.close();
			player = null;
			volumeControl = null;
		}

	}

	/**
	 * 播放当前关卡音乐
	 */
	public final void playLevelMusic() {
		stopMusic();
		if (null == player) {
			// 加载对应关卡的音乐
			loadMusic("/" + songIds[game.stageIds[game.stage] - 1] + ".mid");
		}
	}


	/**
	 * 读取应用属性 palnum
	 *
	 * @return 属性值
	 */
	public final String getPalNum() {
		// MIDlet.getAppProperty returns null when the descriptor or manifest has no such
		// attribute.
		return this.midlet.getAppProperty("palnum");
	}

	/**
	 * 画布显示时调用
	 */
	public final void showNotify() {
		game.running = true;
		synchronized (musicLock) {
			musicState = 0;
		}
	}

	/**
	 * 画布隐藏时调用
	 */
	public final void hideNotify() {
		// Clears the key flags so a key that is still down when the canvas hides does not remain
		// pressed after it returns.
		game.running = false;
		game.keyPending = false;
		game.keyHeld = false;

		// 处理暂停状态：游戏中（场景13）切换到暂停（场景14）
		if (game.sceneId == 13) {
			// Remembers scene 13 and switches to the pause scene, loading its layout.
			game.lastSceneId = game.sceneId;
			game.sceneId = 14;
			game.menu.loadLayout("pause.uid");
		}

		synchronized (musicLock) {
		try {
			playing = false;
			if (null != player) {
				// Closes the player, so the next music scene reloads it from its resource.
				stopMusic();
			}
			musicState = 1; // 标记为已停止
		} catch (Exception e) {
			// 忽略异常
		}
		}

	}

	/**
	 * 主游戏循环
	 */
	public final void run() {
		try {
			while (!running) {
				// 记录帧开始时间
				frameStart = System.currentTimeMillis();

				// 根据条件停止音乐
				synchronized (musicLock) {
				try {
					// While music is playing: a volume of 0 stops the player, and any scene
					// outside 3, 4, 5 and 13 only mutes it. Both paths reset musicState to 0 so
					// playback can resume later.
					if (playing) {
						if (volume == 0) {
							playing = false;
							if (null != player) {
								player.stop();
								musicState = 0; // 标记为未开始播放
							}
						} else if (game.sceneId != 3
								&& game.sceneId != 13
								&& game.sceneId != 4
								&& game.sceneId != 5
								&& null != volumeControl) {
							volumeControl.setLevel(0); // 其他场景静音

							playing = false;
							musicState = 0; // 标记为未开始播放
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 播放音乐（场景3、4、5、13有背景音乐）
				try {
					// If no player exists, this frame only loads one: scene 4 uses the default
					// track and the other scenes use the stage track. The else branch starts
					// playback on a later frame once playing is false and the volume is above 0.
					if (musicState == 0 && (game.sceneId == 13 || game.sceneId == 4
							|| game.sceneId == 5 || game.sceneId == 3)) {
						if (null == player) {
							if (game.sceneId == 4) {
								playDefaultMusic();
							} else {
								playLevelMusic();
							}
						} else if (!playing && volume > 0) {
							if (null != volumeControl) {
								volumeControl.setLevel(volume);
							}

							player.start();
							playing = true;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				}

				// 更新游戏逻辑
				game.update();

				// 刷新画面
				repaint();
				// Blocks until paint has finished, so render never overlaps the next update.
				serviceRepaints();

				// 控制帧率 (约11fps)
				frameEnd = System.currentTimeMillis();
				// For example, a frame that took 30 ms sleeps for 60 ms; a frame that took 90 ms
				// or more does not sleep.
				long timeSpent = frameEnd - frameStart;
				if (timeSpent < 90) {
					Thread.sleep(90 - timeSpent);
					Thread.yield();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 按键按下事件
	 *
	 * @param code 按键代码
	 */
	public final void keyPressed(int code) {
		// Keys are accepted only while the game is running, and in scene 13 only when the key
		// guard is off, open or overridden.
		GameCore g = game;
		int key = code;

		// 检查游戏是否运行
		if (g.running) {

			// 按键保护逻辑
			if (!g.keyGuard
					|| g.keyGuard && g.keyGuardOpen
					|| g.keyGuard && g.keyGuardOverride
					|| g.sceneId != 13) {

				// 处理组合键
				if (g.sceneId == 13 && !g.holdingPrev && g.keyHeld
						&& key != g.heldKey && !g.inDialog) {
					// In scene 13 outside dialogs, pressing a second key while one is held keeps
					// the first one in prevKey, so two keys are tracked at once.
					g.prevKey = g.heldKey;
					g.holdingPrev = true;
				}

				// 重置组合键状态
				if (g.sceneId != 13 || g.inDialog) {
					g.prevKey = 0;
					g.holdingPrev = false;
				}

				// 记录按键
				g.heldKey = key;

				// 对话模式特殊处理
				if (g.inDialog && g.values[69] < 4) {
					// In a dialog, while values[69] is below 4, the press still sets the flags but
					// carries no key code.
					g.heldKey = 0;
				}

				g.keyHeld = true;
				g.keyPending = true;
			}
		}
	}

	/**
	 * 按键释放事件
	 *
	 * @param code 按键代码
	 */
	public final void keyReleased(int code) {
		GameCore g = game;
		int key = code;

		if (g.running) {
			// Any release clears keyPending; the held state is cleared only by releasing the key
			// it recorded.
			g.keyPending = false;

			// 重置组合键状态
			if (key == g.prevKey) {
				g.holdingPrev = false;
				g.prevKey = 0;
			}

			// 重置按键状态
			if (key == g.heldKey) {
				g.keyHeld = false;
				g.heldKey = 0;
			}

			// 对话确认处理
			if (g.canConfirm && !g.confirmed && (key == KEY_NUM2 || key == -1 || key == KEY_NUM1 || key == KEY_NUM3)) {
				// Confirmation is raised on release, not on press, for keys 1, 2, 3 or code -1.
				g.confirmPressed = true;
			}
		}
	}

	/**
	 * 绘制带换行的文本
	 *
	 * @param text   文本内容
	 * @param marginLeft 左右边距
	 * @param params 模式（0=从当前偏移按行数显示，其他=整段从屏幕底部滚动显示）
	 * @param lines  显示行数
	 */
	private void drawWrappedText(String text, int marginLeft, int params, int lines) {
		// Mode 0 draws at most `lines` rows starting at textOffset, with the first row at scrollY.
		// Any other mode draws the whole text, starting 320 pixels below scrollY.
		if (text != null) {
			// 设置文本颜色
			graphics.setColor(12513006);

			// 计算每行可显示字符数
			charsPerLine = (240 - marginLeft * 2) / charWidth;
			lineCount = lines;

			if (params == 0) {
				// 从当前偏移开始显示
				textPos = textOffset;

				for (int y = 0; y < lineCount; y++) {
					// 绘制可见文本
					if (charsPerLine >= text.length() - textPos) {
						graphics.drawSubstring(text, textPos, text.length() - textPos,
								marginLeft, scrollY + y * lineHeight, 0);
					} else {
						graphics.drawSubstring(text, textPos, charsPerLine,
								marginLeft, scrollY + y * lineHeight, 0);
					}

					textPos += charsPerLine;

					// 文本结束时提前终止循环
					if (textPos >= text.length() && y < lineCount) {
						// Setting y to lineCount ends the loop once the text runs out.
						y = lineCount;
					}
				}

				// textPos is reset so that later page arithmetic starts again from textOffset.
				textPos = textOffset;
			} else {
				// 从屏幕底部开始滚动显示
				textPos = 0;

				// Allows text.length() / charsPerLine + 2 rows, which is enough for a partial last
				// row.
				for (int y = 0; y <= text.length() / charsPerLine + 1; y++) {
					if (charsPerLine >= text.length() - textPos) {
						graphics.drawSubstring(text, textPos, text.length() - textPos,
								marginLeft, 320 + scrollY + y * lineHeight, 0);
					} else {
						graphics.drawSubstring(text, textPos, charsPerLine,
								marginLeft, 320 + scrollY + y * lineHeight, 0);
					}

					textPos += charsPerLine;

					// 文本结束时提前终止循环
					if (textPos >= text.length()) {
						y = text.length() / charsPerLine + 2;
					}
				}
			}
		}
	}

	/**
	 * 绘制滚动提示文本
	 *
	 * @param tipIndex 提示索引
	 * @param y        未使用
	 */
	public final void drawScrollingTip(int tipIndex, int y) {
		graphics.setColor(12357718);
		// The tip moves left 3 pixels per call from the right edge. For a 20-character tip with
		// 16-pixel glyphs, it restarts once offsetX drops below -560.
		game.offsetX -= 3;

		// 循环滚动
		if (game.offsetX < -240 - tips[tipIndex].length() * charWidth) {
			game.offsetX = 0;
		}

		graphics.drawString(tips[tipIndex], 240 + game.offsetX, 296, 0);
	}

	/**
	 * 绘制对话框
	 *
	 * @param mode 对话框模式（0=窄框带是/否，其他=全宽框带破解/取消）
	 */
	public final void drawDialog(int mode) {
		// counters[45] opens the box: it is centred near y 160 and grows 8 pixels up and 8 down
		// per step. At step 3 the frame starts at y 131 with height 57, and only then is the
		// content drawn.
		if (game.inDialog) {
			if (mode == 0) {
				// 窄对话框
				drawFrame(0, 49, 155 - (counters[45] << 3),
						142, 9 + (counters[45] << 4));
				fillRect(1474977, 50, 160 - (counters[45] << 3) - 2,
						141, 7 + (counters[45] << 4));

				fillRect(5491131, 50, 160 - (counters[45] << 3) - 2,
						2, (counters[45] << 4) + 4);
				fillRect(5491131, 188, 160 - (counters[45] << 3) - 2,
						2, (counters[45] << 4) + 4);
			} else {
				// 全宽对话框
				drawFrame(0, 0, 155 - (counters[45] << 3),
						240, 9 + (counters[45] << 4));
				fillRect(1474977, 1, 160 - (counters[45] << 3) - 2,
						239, 7 + (counters[45] << 4));

				fillRect(5491131, 1, 160 - (counters[45] << 3) - 2,
						2, (counters[45] << 4) + 4);
				fillRect(5491131, 238, 160 - (counters[45] << 3) - 2,
						2, (counters[45] << 4) + 4);
			}

			if (counters[45] == 3) {
				// 绘制对话内容
				if (game.dialogMode == 100) {
					// 选择对话模式
					drawCenteredText(2763306, game.dialogText, 9, 8);
					drawCenteredText(2763306,
							Integer.toString(game.dialogValue), -15, 8);
					// The second copy uses drawRegion transform 3 (Sprite.TRANS_ROT180), drawing
					// the image rotated half a turn.
					drawImage(game.images[15], 132, 164, 0, 0, 0);
					drawImageRegion(game.images[15], 132, 136,
							0, 3, 0, 0);
				} else {
					// 普通对话模式
					drawCenteredText(2763306, game.dialogText, 0, 13);
				}

				// 绘制按钮
				if (mode == 0) {
					// drawCenteredText subtracts offsetX, so "是" lands at x 70 and "否" at x 170.
					drawCenteredText(2763306, "是", 50, -14);
					drawCenteredText(2763306, "否", -50, -14);
				} else {
					drawText(2763306, "破解", 5, 182, Graphics.BOTTOM | Graphics.LEFT);
					drawText(2763306, "取消", 235, 182, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}

			// 绘制边框
			if (mode == 0) {
				// The top and bottom bars are drawn last so they lie over the fill.
				fillRect(5491131, 50,
						155 - (counters[45] << 3) + 1, 140, 2);
				fillRect(5491131, 50,
						164 + (counters[45] << 3) - 2, 140, 2);
			} else {
				fillRect(5491131, 1,
						155 - (counters[45] << 3) + 1, 238, 2);
				fillRect(5491131, 1,
						164 + (counters[45] << 3) - 2, 238, 2);
			}
		}

	}

	/**
	 * 绘制菜单
	 *
	 * @param menuItems 菜单项文本
	 * @param offset    偏移量
	 * @param frame     当前帧
	 */
	public final void drawMenu(String[] menuItems, int offset, int frame) {
		// With H = menuItems * (lineHeight + 2) + 8, the panel height is H * counters[45] * frame
		// / 6, centred on 160 - offset - 5. Example: 4 items, lineHeight 18, counters[45] 3 and
		// frame 2 give H = 88 and a full height of 88.
		if (game.showMenu) {
			// 绘制菜单背景
			drawFrame(0, 32,
					160 - offset - 5 - (game.menuItems * (lineHeight + 2) + 8) * counters[45] * frame / 12,
					175,
					2 + (game.menuItems * (lineHeight + 2) + 8) * counters[45] * frame / 6);
			fillRect(1474977, 33,
					160 - offset - 4 - (game.menuItems * (lineHeight + 2) + 8) * counters[45] * frame / 12,
					174,
					(game.menuItems * (lineHeight + 2) + 8) * counters[45] * frame / 6);

			// 绘制菜单项
			if (counters[45] == 3 && game.menuItems != 5 || counters[45] == 6 && game.menuItems == 5) {
				// Row 0 is a centred title, and row i sits i * (lineHeight + 2) below it.
				for (int i = 0; i < menuItems.length; i++) {
					if (i == 0) {
						// 标题居中
						drawText(2763306, menuItems[i], 120,
								160 - offset - 5 - (game.menuItems * (lineHeight + 2) + 8) / 2 + 4,
								Graphics.HCENTER | Graphics.TOP);
					} else {
						// 菜单项：5项时左对齐，否则居中
						if (game.menuItems == 5) {
							drawText(2763306, menuItems[i], 40,
									160 - offset - 5 - (game.menuItems * (lineHeight + 2) + 8) / 2 + 4 + (lineHeight + 2) * i,
									0);
						} else {
							drawText(2763306, menuItems[i], 120,
									160 - offset - 5 - (game.menuItems * (lineHeight + 2) + 8) / 2 + 4 + (lineHeight + 2) * i,
									Graphics.HCENTER | Graphics.TOP);
						}
					}
				}
			}

			// 绘制装饰线
			fillRect(5491131, 33,
					160 - offset - 5 - (game.menuItems * (lineHeight + 2) + 8) * counters[45] * frame / 12 + 1,
					174, 1);
			fillRect(5491131, 33,
					160 - offset - 4 + (game.menuItems * (lineHeight + 2) + 8) * counters[45] * frame / 12,
					174, 1);
		}
	}

	/**
	 * 绘制底部对话面板
	 *
	 * @param state 状态值
	 */
	public final void drawProgress(int state) {
		// Sets scrollY to 275 so the dialog text rows begin inside the panel.
		scrollY = 275;

		// 绘制面板背景
		fillRect(1060933, 120 - counters[41] * 240 / 12,
				270, counters[41] * 240 / 6, 50);

		// 绘制面板装饰
		if (counters[41] > 2) {
			drawImage(game.textImages[2], 136 - counters[41] * 240 / 12,
					266, 0, 0, 0);
			drawImage(game.textImages[2], 104 + counters[41] * 240 / 12,
					266, 24, 0, 0);
		}
		drawImage(game.textImages[25], 120 - counters[41] * 240 / 12,
				264, 0, 0, 0);
		drawImageRegion(game.textImages[25], 104 + counters[41] * 240 / 12,
				264, 0, 2, 0, 0);

		// 绘制名字条
		game.drawNameBar(266);

		// 绘制对话文本
		if (counters[41] == 6) {
			// 处理循环对话
			if (null != game.dialogPages && counters[42] >= game.dialogPages.length) {
				// Wraps the page-group index back to 0 when it runs past the last group.
				counters[42] = 0;
			}

			// 绘制对话文本
			if (null != game.dialogPages && null != game.dialogPages[counters[42]][counters[43]]) {
				// Two rows with a margin of 6; with 16-pixel glyphs that is 28 characters per
				// page.
				drawWrappedText(game.dialogPages[counters[42]][counters[43]], 6, 0, 2);
			}

			// 绘制继续提示
			graphics.setColor(255, 0, 0);
			for (int i = 0; i < 4; i++) {
				// Four red lines that shrink by one pixel per row on each side form a small
				// downward triangle 40 pixels below scrollY.
				graphics.drawLine(i + 120 - 3, 40 + scrollY + i,
						123 - i, 40 + scrollY + i);
			}
		}

	}

	/**
	 * 推进文本
	 */
	public final void advanceText(int mode) {
		// Steps forward by the characters drawn by the last drawWrappedText call, for example 14 ×
		// 2 = 28.
		textOffset += charsPerLine * lineCount;

		// 处理分页
		if (textOffset >= game.dialogPages[counters[42]][counters[43]].length()) {
			textOffset = 0;
			game.values[43]++;

			// 处理结束对话
			if (game.values[43] >= game.dialogPages[counters[42]].length) {
				game.values[43] = game.dialogPages[counters[42]].length - 1;
				game.values[44] = 1;
			}
		}

	}

	/**
	 * 回退文本
	 */
	public final void retreatText(int mode) {
		// Steps back one page of characters; going below 0 resets the offset and moves values[43]
		// back one page, but not below 0.
		textOffset -= charsPerLine * lineCount;

		if (textOffset < 0) {
			textOffset = 0;
			game.values[43]--;

			// 回退到上一页
			if (game.values[43] < 0) {
				game.values[43] = 0;
			}
		}

	}

	/**
	 * 绘制画布
	 *
	 * @param g 图形上下文
	 */
	public final void paint(Graphics g) {
		// Stores the context for the helpers and applies the font before GameCore renders.
		graphics = g;
		graphics.setFont(font);
		game.render(graphics);
	}

	/**
	 * 绘制图像
	 */
	public final void drawImage(Image img, int x, int y,
								int anchor, int xOffset, int yOffset) {
		// A null image is skipped without drawing anything.
		if (null != img) {
			graphics.drawImage(img, x + xOffset, y + yOffset, anchor);
		}

	}

	/**
	 * 绘制图像区域
	 */
	public final void drawImageRegion(Image img, int x, int y, int anchor,
									  int flags, int xOffset, int yOffset) {
		if (null != img) {
			// Draws the whole image, with flags passed as the drawRegion transform.
			graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
					flags, x + xOffset, y + yOffset, anchor);
		}

	}

	/**
	 * 绘制图像帧
	 */
	public final void drawImageFrame(Image img, int srcX, int srcY,
									 int srcWidth, int srcHeight, int destX, int destY,
									 int anchor, int flags, int xOffset, int yOffset) {
		if (null != img) {
			graphics.drawRegion(img, srcX, srcY, srcWidth, srcHeight,
					flags, destX + xOffset, destY + yOffset, 0);
		}

	}

	/**
	 * 绘制启动画面
	 */
	public final void drawSplash() {
		// Returns early until the first paint has supplied a Graphics.
		if (null == graphics) {
			return;
		}

		// Below 15 in values[0] the logo is shown centred on screen; from 15 on, the splash image
		// is shown, bottom-anchored at y 194.
		if (game.values[0] < 15) {
			// 第一部分启动画面
			fillBackground(0);
			drawImage(game.logoImage, 120, 160,
					Graphics.HCENTER | Graphics.VCENTER, 0, 0);
		} else {
			// 第二部分启动画面
			fillBackground(0);
			drawImage(game.splashImage, 120, 194,
					Graphics.HCENTER | Graphics.BOTTOM, 0, 0);
		}

	}

	/**
	 * 设置滚动Y坐标
	 */
	public final void setScrollY(int y) {
		scrollY = y;
	}

	/**
	 * 绘制地图
	 */
	public final void drawMap(Image[] mapImages, short[][][] mapData) {
		fillBackground(16777215);

		// Each mapData chunk lists entries of (image index, x, y), and every y is shifted down 320
		// pixels. sceneFrames picks which chunk to draw for the frame in counters[31].
		if (game.sceneKind == 0) {
			// 按第0组场景帧绘制
			for (int i = 0; i < mapData[game.sceneFrames[0][counters[31]]].length; i++) {
				drawImage(mapImages[mapData[game.sceneFrames[0][counters[31]]][i][0]],
						mapData[game.sceneFrames[0][counters[31]]][i][1],
						320 + mapData[game.sceneFrames[0][counters[31]]][i][2],
						0, 0, 0);
			}
		}

		if (game.sceneKind == 1 || game.sceneKind == 2) {
			// 按第1组场景帧绘制
			for (int i = 0; i < mapData[game.sceneFrames[1][counters[31]]].length; i++) {
				drawImage(mapImages[mapData[game.sceneFrames[1][counters[31]]][i][0]],
						mapData[game.sceneFrames[1][counters[31]]][i][1],
						320 + mapData[game.sceneFrames[1][counters[31]]][i][2],
						0, 0, 0);
			}

			// 绘制交替的叠加层
			if (game.sceneKind == 1) {
				// Chunks 7 and 8 alternate every two values of counters[31]: 0 and 1 draw chunk 7,
				// 2 and 3 draw chunk 8, and each is raised 16 pixels.
				for (int i = 0; i < mapData[7 + (counters[31] / 2 % 2)].length; i++) {
					drawImage(mapImages[mapData[7 + (counters[31] / 2 % 2)][i][0]],
							mapData[7 + (counters[31] / 2 % 2)][i][1],
							320 + mapData[7 + (counters[31] / 2 % 2)][i][2] - 16,
							0, 0, 0);
				}
			} else if (game.sceneKind == 2) {
				game.menu.battleLayout.draw(graphics, 0, 0);
			}
		}

	}

	/**
	 * 设置计数器数组
	 */
	public final void setCounters(int[] counters) {
		// Keeps the caller's array itself, so later changes by the caller show up here.
		this.counters = counters;
	}

	/**
	 * 填充背景
	 */
	public final void fillBackground(int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, 240, 320);
	}

	/**
	 * 填充矩形
	 */
	public final void fillRect(int color, int x, int y, int width, int height) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	/**
	 * 绘制矩形框
	 */
	private void drawFrame(int colorIndex, int x, int y, int width, int height) {
		// Always draws in black; MIDP drawRect covers width + 1 by height + 1 pixels.
		graphics.setColor(0);
		graphics.drawRect(x, y, width, height);
	}

	/**
	 * 停止游戏
	 */
	public final void stop() {
		running = true;
	}

	/**
	 * 绘制关卡标题
	 */
	public final void drawLevelTitle() {
		// 绘制黑色背景
		fillBackground(0);

		// 显示关卡编号
		graphics.setColor(16777215);
		// counters[1] is 0-based, so it is shown plus one.
		graphics.drawString("关卡" + (counters[1] + 1),
				120, 168, Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * 绘制音乐播放提示
	 */
	public final void drawMusicPrompt() {
		// 绘制简单对话框
		fillBackground(0);

		// 显示选项
		graphics.setColor(16777215);
		graphics.drawString("是否打开音乐", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
		graphics.drawString("是", 5, 316, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawString("否", 235, 316, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * 绘制游戏介绍/故事
	 *
	 * @param mode 模式（1=介绍，其他=故事）
	 */
	public final void drawIntro(int mode) {
		// 绘制滚动文本
		fillBackground(0);

		// 根据模式选择文本内容
		if (mode == 1) {
			// Draws the full text and then moves it up 2 pixels per call; the caller sets the
			// starting scrollY through setScrollY.
			drawWrappedText(introText, 16, 1, 0);
		} else {
			drawWrappedText(storyText, 16, 1, 0);
		}

		// 滚动文本
		scrollY -= 2;

		// 检查是否滚动完成
		if (mode == 1) {
			// The text is done once its last row has passed the top. With a margin of 16 and
			// 16-pixel glyphs, each row holds 13 characters.
			if (scrollY < -320 - (introText.length() / charsPerLine + 1) * lineHeight) {
				game.setScene(1, 2);
			}
		} else {
			if (scrollY < -320 - (storyText.length() / charsPerLine + 1) * lineHeight) {
				game.menuState.selections[0] = 0;
			}
		}

	}

	/**
	 * 向下滚动列表
	 */
	public final void scrollDown(String[] items) {
		// Moves one full page down only if the next page has at least one line.
		if (items.length > visibleLines && firstLine + visibleLines < items.length) {
			firstLine += visibleLines;
		}
	}

	/**
	 * 向上滚动列表
	 */
	public final void scrollUp() {
		firstLine -= visibleLines;

		if (firstLine < 0) {
			firstLine = 0;
		}
	}

	/**
	 * 文本换行处理
	 */
	public final String[] wrapText(String[] lines) {
		// Splits each line into fixed chunks of 228 / charWidth characters, for example 14, so a
		// 30-character line becomes rows of 14, 14 and 2. An empty input line adds no rows.
		int maxWidth = 228;
		charsPerLine = maxWidth / charWidth;

		// 使用Vector存储处理后的文本行
		Vector wrappedLines = null;
		wrappedLines = new Vector();

		// 遍历所有文本行
		for (int i = 0; i < lines.length; i++) {
			textPos = 0;

			while (textPos < lines[i].length()) {
				String line;

				// 提取一行文本
				if (textPos + charsPerLine <= lines[i].length()) {
					line = lines[i].substring(textPos, textPos + charsPerLine);
				} else {
					line = lines[i].substring(textPos, lines[i].length());
				}

				// 添加到结果集
				wrappedLines.addElement(line);
				textPos += charsPerLine;
			}
		}

		// 转换为数组
		String[] resultArray = new String[wrappedLines.size()];
		for (int i = 0; i < resultArray.length; i++) {
			resultArray[i] = (String) wrappedLines.elementAt(i);
		}

		return resultArray;
	}

	/**
	 * 绘制文本列表
	 */
	public final void drawTextList(String[] textLines) {
		graphics.setColor(16777215);

		// 确定显示范围
		if (firstLine + visibleLines > textLines.length - 1) {
			lastLine = textLines.length - 1;
		} else {
			lastLine = firstLine + visibleLines - 1;
		}

		// 绘制文本行
		for (int i = firstLine; i <= lastLine; i++) {
			// 根据场景设置对齐方式
			if (game.sceneId == 6
					&& (textLines[i].equals("应用说明")
					|| textLines[i].equals("操作说明"))) {
				// 居中对齐
				graphics.drawString(textLines[i], 120,
						40 + (i - firstLine) * (lineHeight + 2),
						Graphics.HCENTER | Graphics.TOP);
			} else {
				// 左对齐
				graphics.drawString(textLines[i], 6,
						40 + (i - firstLine) * (lineHeight + 2),
						0);
			}
		}

		// 绘制滚动指示箭头
		if (lastLine < textLines.length - 1) {
			// The down arrow appears while lines remain below; the up arrow at y 35 uses transform
			// 1 (Sprite.TRANS_MIRROR_ROT180) and appears once the list has scrolled.
			drawImageRegion(game.arrowImage, 115, 292, 0, 0, 0, 0);
		}

		if (firstLine > 0) {
			drawImageRegion(game.arrowImage, 115, 35, 0, 1, 0, 0);
		}

	}

	/**
	 * 绘制暂停界面
	 */
	public final void drawPause() {
		fillBackground(0);

		// 显示暂停信息
		graphics.setColor(16777215);
		graphics.drawString("暂停", 120, 160, Graphics.HCENTER | Graphics.BOTTOM);
		graphics.drawString("返回", 240, 318, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * 销毁应用
	 */
	public final void destroyApp() {
		midlet.destroy();
	}

	/**
	 * 绘制居中文本
	 */
	private void drawCenteredText(int color, String text, int offsetX, int offsetY) {
		graphics.setColor(color);
		// The offsets are subtracted from the centre point (120, 168), so positive values move the
		// text left and up.
		graphics.drawString(text, 120 - offsetX, 168 - offsetY,
				Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * 绘制文本
	 */
	public final void drawText(int color, String text, int x, int y,
							   int anchor) {
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

}
