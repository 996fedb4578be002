/*
 * Runs the game loop on its own thread and serves as the game's drawing surface. Each pass starts,
 * mutes or resumes looping MIDI music depending on game.chapter and the volume. It then calls
 * game.update, repaints and waits for the paint to finish, and sleeps so a frame takes at least 90
 * ms. Key and pointer events only write key slots and flags into the shared GameState, which
 * update reads later. The draw helpers use the Graphics stored by paint, so they work only while a
 * paint is running. Text paging shares scrollOffset, charsPerLine and lineCount between
 * drawWrappedText and advanceText or retreatText.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

// 游戏主画布屏幕 - 继承Canvas实现渲染和输入处理
public final class GameScreen2 extends Canvas implements Runnable {
   // 字符宽度和行高
   private int charWidth;
   /**
    * Font height plus 2 px of spacing, set once in the constructor.
    */
   private int lineHeight;
   // 每页显示的文本行数
   private int visibleCount = 9;
   // 当前显示行数
   private int lineCount;
   // 游戏核心数据对象
   GameState game;
   // 游戏主类引用
   private GameMIDlet midlet;
   // 当前字体
   private Font font;
   // 停止标志
   private boolean stopped;
   // 帧开始/结束时间
   private long frameStart;
   /**
    * Compared with frameStart after serviceRepaints to size the sleep that pads the frame.
    */
   private long frameEnd;
   /**
    * Computed by drawWrappedText; advanceText and retreatText reuse the value from the last draw
    * to size a page.
    */
   private int charsPerLine;
   /**
    * Working character index while wrapping; reset to scrollOffset after a mode 0 draw.
    */
   private int charOffset;
   /**
    * Y of the first wrapped text row; drawStory lowers it by 2 each call to scroll the story
    * upward.
    */
   private int baseY;
   /**
    * Index of the first line shown by drawTextLines, moved a page at a time by scrollDown and
    * scrollUp.
    */
   private int topIndex;
   private int lastIndex;
   /**
    * Character index in the current dialogue entry where the visible page starts.
    */
   private int scrollOffset;
   // 当前图形上下文
   private Graphics graphics;
   // 状态计数数组
   private int[] counters = new int[70];
   /**
    * Null whenever no music is loaded; created by startMusic and released by stopMusic.
    */
   private Player player;
   private VolumeControl volumeControl;
   /**
    * Level in the 0 to 100 range of VolumeControl.setLevel; 0 makes the run loop stop playback.
    */
   private int volume = 100;
   private boolean musicPlaying;
   private String[] tips;
   private String introText;
   private String storyText;
   /**
    * 0 lets the run loop start or resume music; 1, set by hideNotify, blocks it until showNotify.
    */
   private int musicPlayState = 0;

   // 构造函数
   public GameScreen2(GameMIDlet midlet) {
      this.musicPlaying = false;
      new Random();
      this.tips = new String[]{"找机会用机关刺伤敌人，可以让敌人进入虚弱状态。", "按技能图标使用鱼肠剑技能：匕首散射，对空中敌人非常有效。", "按切换武器图标切换武器，按技能图标使用干将剑技能，向前投出剑，可插入土石，供踩踏。", "巨阙剑技能可击碎石块，破敌人防御。按切换武器图标切换武器，按技能图标使用技能。", "站在机关兵的头上也可以攻击它。"};
      this.introText = "什么才是天下太平的王道？眉间尺的脑海突然出现了一个名字：“剑灵神君”。他握紧手中的剑，踏上了寻找剑灵神君的旅程……敬请期待，剑侠春秋2——万剑归宗，示例工作室 荣誉出品。";
      this.storyText = "春秋时期，天下战乱纷争，君王将相争权夺利，尤以楚国君王残暴不仁，这个故事便从这里开始……";
      new Random();
      byte[] values = new byte[]{1, 2, 3, 4, 5, 6};
      int[] pattern = new int[]{0, 1, 2, 1};
      this.musicPlayState = 0;
      // Full-screen mode matches the fixed 240x320 area that every draw helper assumes.
      this.setFullScreenMode(true);
      this.midlet = midlet;
      // The game state must exist before the thread below starts, because run reads game.chapter
      // and calls game.update immediately.
      this.game = new GameState(this);
      (new Thread(this)).start();
      this.font = this.game.gameScreen.loadingPage.font;
      // Measured on a CJK glyph, since wrapping assumes every character has this width.
      this.charWidth = this.font.charWidth('我');
      if (this.charWidth == 0) {
         // Fallback so the division by charWidth in drawWrappedText never divides by zero.
         this.charWidth = 16;
      }

      this.lineHeight = this.font.getHeight() + 2;
   }

   public final void setVolume(int level) {
      // The level is stored even with no player, so startMusic applies it to the next player it
      // creates.
      this.volume = level;
      if (null != this.volumeControl) {
         this.volumeControl.setLevel(this.volume);
      }

   }

   public final int getVolume() {
      return this.volume;
   }

   public final void startMusic() {
      // Closing any previous player first means a fresh player is built on each call.
      this.stopMusic();
      if (null == this.player) {
         try {
            // Loads the bundled /0.mid resource; it is only realized and prefetched here, and the
            // run loop calls start on a later frame.
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/0.mid"), "audio/midi");
            this.player.realize();
            this.player.prefetch();
            // A loop count of -1 repeats the track indefinitely.
            this.player.setLoopCount(-1);
            // May return null where volume control is unsupported, which is why every use checks
            // for null.
            this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
            this.setVolume(this.volume);
         } catch (Exception e) {
            ;
         }
      }

   }

   public final void stopMusic() {
      if (null != this.player) {
         // close releases the device resources, and clearing both references lets the run loop
         // rebuild music later.
         this.player.close();
         this.player = null;
         this.volumeControl = null;
      }

   }

   public final void pointerPressed(int x, int y) {
      // The game decodes the touch into a key, which pointerReleased then clears through
      // pendingKeyCode.
      this.game.handlePointer(x, y);
   }

   /**
    * Mirrors keyReleased, but matches against the game's pendingKeyCode instead of a key code from
    * the event.
    */
   public final void pointerReleased(int x, int y) {
      GameState state = this.game;
      if (state.running) {
         state.needsRedraw = false;
         // It clears whichever slot holds the key last decoded from a touch, pendingKeyCode.
         if (state.pendingKeyCode == state.lastKeyCode) {
            state.lastKeyHeld = false;
            state.lastKeyCode = 0;
         }

         // Not an else branch: if both slots hold the same key, both are cleared.
         if (state.pendingKeyCode == state.keyCode) {
            state.actionPending = false;
            state.keyCode = 0;
         }
      }

   }

   // 显示通知时启动
   public final void showNotify() {
      this.game.running = true;
      // Re-enables music in the run loop after hideNotify blocked it.
      this.musicPlayState = 0;
   }

   // 隐藏通知时暂停
   public final void hideNotify() {
      GameState state = this.game;
      state.running = false;
      state.needsRedraw = false;
      state.actionPending = false;
      // Chapter 13 is remembered in menuMode and switched to 14 with the pause page open, so a
      // hidden canvas comes back paused.
      if (state.chapter == 13) {
         state.menuMode = state.chapter;
         state.chapter = 14;
         state.gameScreen.openMainPage("pause.uid");
      }

      try {
         // 不论是否在播放都停止音乐
         // State 1 blocks the run loop from starting music, also music that a load creates
         // while hidden, until showNotify sets it back to 0.
         this.musicPlayState = 1;
         this.musicPlaying = false;
         this.stopMusic();
      } catch (Exception e) {
         ;
      }

   }

   public final void run() {
      try {
         while(!this.stopped) {
            this.frameStart = System.currentTimeMillis();

            try {
               // 播放状态为真时
               if (this.musicPlaying) {
                  // 音量为0，停止播放
                  if (this.volume == 0) {
                     this.musicPlaying = false;
                     if (null != this.player) {
                        this.player.stop();
                        this.musicPlayState = 0;
                     }
                  } else if (this.game.chapter != 3 && this.game.chapter != 13 && this.game.chapter != 4 && this.game.chapter != 5 && null != this.volumeControl) {
                     // 不在状态 3、13、4、5 时，音量设为0
                     this.volumeControl.setLevel(0);
                     // Clearing musicPlaying lets the branch below restore the level and restart
                     // when play returns to a music chapter.
                     this.musicPlaying = false;
                     this.musicPlayState = 0;
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
            }

            // 暂停播放状态为0
            if (this.musicPlayState == 0) {
               try {
                  // 处于状态 13、4、5、3 时，启动音乐
                  if (this.game.chapter == 13 || this.game.chapter == 4 || this.game.chapter == 5 || this.game.chapter == 3) {
                     if (null == this.player) {
                        this.startMusic();
                     }
                     // 不播放且音量大于0，开始播放
                     else if (!this.musicPlaying && this.volume > 0) {
                        if (null != this.volumeControl) {
                           this.volumeControl.setLevel(this.volume);
                        }

                        this.player.start();
                        this.musicPlaying = true;
                     }
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }

            // 更新游戏状态
            this.game.update();
            // 重绘屏幕
            this.repaint();
            // Blocks until paint has run, so the measured frame time includes drawing.
            this.serviceRepaints();
            this.frameEnd = System.currentTimeMillis();
            // 状态 2, 20, 17 时执行垃圾回收
            if (this.game.chapter == 2 || this.game.chapter == 20 || this.game.chapter == 17) {
               // Collection is forced every frame only in chapters 2, 20 and 17.
               System.gc();
            }

            // Pads the frame to 90 ms. A 30 ms frame sleeps 60 ms; a frame of 90 ms or more does
            // not sleep at all.
            if (this.frameEnd - this.frameStart < 90L) {
               Thread.sleep(90L - (this.frameEnd - this.frameStart));
            }
         }
      } catch (Exception e) {
         // An exception that escapes update, paint or sleep ends the loop, and the thread does not
         // restart.
         e.printStackTrace();
      }

   }

   /**
    * In chapter 13 with bossActive3 set, keys are ignored unless talking is true; in every other
    * case a running game accepts them.
    */
   public final void keyPressed(int keyCode) {
      GameState state = this.game;
      // 处理键盘按下事件
      if (state.running && (!state.bossActive3 || state.bossActive3 && state.talking || state.chapter != 13)) {
         // 页面状态为13且上个按键未被按下，当前按键已被按下，且不是当前按键，保存上个按键
         if (state.chapter == 13 && !state.lastKeyHeld && state.actionPending && keyCode != state.keyCode && !state.active) {
            // Keeps the previous key in a second slot, so two keys can be held at once during
            // chapter 13 play.
            state.lastKeyCode = state.keyCode;
            state.lastKeyHeld = true;
         }

         // 页面状态不为13或对话框打开，清空上个按键
         if (state.chapter != 13 || state.active) {
            state.lastKeyCode = 0;
            state.lastKeyHeld = false;
         }

         state.keyCode = keyCode;
         // 对话框打开且计数小于4，当前按键置0
         if (state.active && state.flags[69] < 4) {
            // While a dialog is active and flags[69] is below 4, the press still sets
            // actionPending but carries no key code.
            state.keyCode = 0;
         }

         state.actionPending = true;
         state.needsRedraw = true;
      }

   }

   // 键盘释放事件处理方法
   public final void keyReleased(int keyCode) {
      GameState state = this.game;
      // 处理键盘释放事件
      if (state.running) {
         // Each slot is cleared only if the released key is the one it holds, so letting go of one
         // key leaves the other held.
         state.needsRedraw = false;
         if (keyCode == state.lastKeyCode) {
            state.lastKeyHeld = false;
            state.lastKeyCode = 0;
         }

         if (keyCode == state.keyCode) {
            state.actionPending = false;
            state.keyCode = 0;
         }

         // 允许退出时，响应退出按键
         if (state.inTrigger && !state.talking && (keyCode == 50 || keyCode == -1 || keyCode == 49 || keyCode == 51)) {
            // 49, 50 and 51 are Canvas.KEY_NUM1 to KEY_NUM3; -1 is also accepted here.
            state.exitRequested = true;
         }
      }

   }

   /**
    * Wraps by a fixed character count, not by measured widths. mode 0 draws at most the given
    * number of rows from scrollOffset; other modes draw the whole text from its start, 320 px
    * below baseY, for the scrolling story.
    */
   private void drawWrappedText(String text, int x, int mode, int lines) {
      if (text != null) {
         this.graphics.setColor(12513006);
         // Usable width is the screen width minus x on both sides, for example (240 - 12) / 16 =
         // 14 characters when x is 6.
         this.charsPerLine = (240 - (x << 1)) / this.charWidth;
         // 设置显示行数
         this.lineCount = lines;
         int line;
         // 模式0：从当前滚动偏移量开始，绘制指定行数
         if (mode == 0) {
            this.charOffset = this.scrollOffset;

            for(line = 0; line < this.lineCount; ++line) {
               // The last row draws only what remains instead of a full charsPerLine run.
               if (this.charsPerLine >= text.length() - this.charOffset) {
                  this.graphics.drawSubstring(text, this.charOffset, text.length() - this.charOffset, x, this.baseY + line * this.lineHeight, 0);
               } else {
                  this.graphics.drawSubstring(text, this.charOffset, this.charsPerLine, x, this.baseY + line * this.lineHeight, 0);
               }

               this.charOffset += this.charsPerLine;
               if (this.charOffset >= text.length() && line < this.lineCount) {
                  // Forces the loop to end once the text runs out before the row limit.
                  line = this.lineCount;
               }
            }

            // 重置字符偏移量为滚动偏移量
            this.charOffset = this.scrollOffset;
         } else {
            // 其他模式：从头绘制全部文本，纵向偏移320
            this.charOffset = 0;

            // For 30 characters at 14 per line the bound is row 3. Rows 0 to 2 draw offsets 0, 14
            // and 28; the offset then reaches 42, which passes the end and ends the loop.
            for(line = 0; line <= text.length() / this.charsPerLine + 1; ++line) {
               if (this.charsPerLine >= text.length() - this.charOffset) {
                  this.graphics.drawSubstring(text, this.charOffset, text.length() - this.charOffset, x, 320 + this.baseY + line * this.lineHeight, 0);
               } else {
                  this.graphics.drawSubstring(text, this.charOffset, this.charsPerLine, x, 320 + this.baseY + line * this.lineHeight, 0);
               }

               this.charOffset += this.charsPerLine;
               if (this.charOffset >= text.length()) {
                  line = text.length() / this.charsPerLine + 2;
               }
            }

         }
      }
   }

   // 绘制提示文本的方法，参数 unused 未使用
   public final void drawTip(int index, int unused) {
      // The ticker starts at the right edge (x = 240) and moves 3 px left on each call. It resets
      // to 0 once the estimated text width has fully left the screen, for example below -560 for a
      // 20-character tip at 16 px.
      this.graphics.setColor(12357718);
      // 提示文本 X 坐标每次都减少 3，实现移动效果，当文本移动到屏幕左侧之外时，将 X 坐标重置为 0
      this.game.tipScrollX -= 3;
      if (this.game.tipScrollX < -240 - this.tips[index].length() * this.charWidth) {
         this.game.tipScrollX = 0;
      }

      // 绘制提示文本
      this.graphics.drawString(this.tips[index], 240 + this.game.tipScrollX, 299, 0);
   }

   /**
    * counters[45] acts as an opening step. The box is 9 + 16n px tall and centred on y = 160; at n
    * = 3 it runs from y = 131 to 188, and only then is text drawn. Style 0 is a narrow yes/no box;
    * other styles are full-width send/cancel boxes.
    */
   public final void drawDialog(int style) {
      // 显示对话框
      if (this.game.active) {
         if (style == 0) {
            this.drawFrame(0, 49, 155 - (this.counters[45] << 3), 142, 9 + (this.counters[45] << 4));
            this.fillRect(1474977, 50, 160 - (this.counters[45] << 3) - 2, 141, 7 + (this.counters[45] << 4));
            this.fillRect(5491131, 50, 160 - (this.counters[45] << 3) - 2, 2, (this.counters[45] << 4) + 4);
            this.fillRect(5491131, 188, 160 - (this.counters[45] << 3) - 2, 2, (this.counters[45] << 4) + 4);
         } else {
            // 全屏宽度的对话框
            this.drawFrame(0, 0, 155 - (this.counters[45] << 3), 240, 9 + (this.counters[45] << 4));
            this.fillRect(1474977, 1, 160 - (this.counters[45] << 3) - 2, 239, 7 + (this.counters[45] << 4));
            this.fillRect(5491131, 1, 160 - (this.counters[45] << 3) - 2, 2, (this.counters[45] << 4) + 4);
            this.fillRect(5491131, 238, 160 - (this.counters[45] << 3) - 2, 2, (this.counters[45] << 4) + 4);
         }

         // 绘制对话框文本内容
         if (this.counters[45] == 3) {
            // Prompt code 100 adds the quantity and item image 15 twice. The second copy is drawn
            // with transform 3, Sprite.TRANS_ROT180, 28 px higher.
            if (this.game.promptCode == 100) {
               this.drawCenteredText(2763306, this.game.promptTitle, 9, 8);
               this.drawCenteredText(2763306, Integer.toString(this.game.quantity), -20, 8);
               // 绘制图标
               this.drawImageAt(this.game.itemImages[15], 137, 164, 0, 0, 0);
               this.drawRegionAt(this.game.itemImages[15], 137, 136, 0, 3, 0, 0);
            } else {
               this.drawCenteredText(2763306, this.game.promptTitle, 0, 13);
            }

            if (style == 0) {
               // drawCenteredText subtracts offsets from the centre, so "是" lands at (70, 182) and
               // "否" at (170, 182).
               this.drawCenteredText(2763306, "是", 50, -14);
               this.drawCenteredText(2763306, "否", -50, -14);
            } else {
               this.drawText(2763306, "发送", 5, 182, 36);
               this.drawText(2763306, "取消", 235, 182, 40);
            }
         }

         if (style == 0) {
            this.fillRect(5491131, 50, 155 - (this.counters[45] << 3) + 1, 140, 2);
            this.fillRect(5491131, 50, 164 + (this.counters[45] << 3) - 2, 140, 2);
         } else {
            this.fillRect(5491131, 1, 155 - (this.counters[45] << 3) + 1, 238, 2);
            this.fillRect(5491131, 1, 164 + (this.counters[45] << 3) - 2, 238, 2);
         }
      }

   }

   // 绘制滚动面板的方法
   public final void drawScrollPanel(String[] lines, int offsetY, int scale) {
      // 首先检查游戏成员变量 game 中的 panelOpen 是否为 true，即面板是否可见 若不可见，则不进行绘制
      if (this.game.panelOpen) {
         // 绘制一个矩形框，使用 drawFrame 方法 矩形框的边框颜色为 0（黑色），位置和大小根据 offsetY、counters[45]、scale 和 game.panelLineCount 等变量计算得出
         this.drawFrame(0, 32, 160 - offsetY - 5 - (this.game.panelLineCount * (this.lineHeight + 2) + 8) * this.counters[45] * scale / 12, 175, 2 + (this.game.panelLineCount * (this.lineHeight + 2) + 8) * this.counters[45] * scale / 6);
         // 填充矩形，使用 fillRect 方法 填充颜色为 1474977，位置和大小同样根据相关变量计算得出
         this.fillRect(1474977, 33, 160 - offsetY - 4 - (this.game.panelLineCount * (this.lineHeight + 2) + 8) * this.counters[45] * scale / 12, 174, (this.game.panelLineCount * (this.lineHeight + 2) + 8) * this.counters[45] * scale / 6);
         // Lines appear only once the opening reaches its final step: 3 for ordinary panels, 6 for
         // five-line panels. The height formula scales the full height by counters[45] * scale /
         // 6, so step 3 with scale 2 gives the full height.
         if (this.counters[45] == 3 && this.game.panelLineCount != 5 || this.counters[45] == 6 && this.game.panelLineCount == 5) {
            // 遍历 lines 数组，逐条绘制文本
            for(int index = 0; index < lines.length; ++index) {
               if (index == 0) {// 第一行文本居中显示
                  this.drawText(2763306, lines[index], 120, 160 - offsetY - 5 - (this.game.panelLineCount * (this.lineHeight + 2) + 8) / 2 + 4, 17);
               } else if (this.game.panelLineCount == 5) {// 当 game.panelLineCount 为 5 时 文本左对齐显示
                  this.drawText(2763306, lines[index], 40, 160 - offsetY - 5 - (this.game.panelLineCount * (this.lineHeight + 2) + 8) / 2 + 4 + (this.lineHeight + 2) * index, 0);
               } else {// 其他情况下 文本居中显示
                  this.drawText(2763306, lines[index], 120, 160 - offsetY - 5 - (this.game.panelLineCount * (this.lineHeight + 2) + 8) / 2 + 4 + (this.lineHeight + 2) * index, 17);
               }
            }
         }

         // 在面板上下边缘各绘制一条细线
         this.fillRect(5491131, 33, 160 - offsetY - 5 - (this.game.panelLineCount * (this.lineHeight + 2) + 8) * this.counters[45] * scale / 12 + 1, 174, 1);
         // Bottom edge, mirroring the top edge so the panel stays centred about 160 - offsetY - 5.
         this.fillRect(5491131, 33, 160 - offsetY - 4 + (this.game.panelLineCount * (this.lineHeight + 2) + 8) * this.counters[45] * scale / 12, 174, 1);
      }
   }

   public final void drawTalkBox(int unused) {
      // Reserves two text rows plus a 5 px margin at the bottom of the 320 px screen.
      this.baseY = 320 - (this.lineHeight << 1) - 5;
      // 填充矩形
      this.fillRect(1060933, 120 - this.counters[41] * 240 / 12, this.baseY - 3, this.counters[41] * 240 / 6, (this.lineHeight << 1) + 5 + 3);
      // 绘制提示框边框（空心矩形）
      this.drawFrame(11916772, 120 - this.counters[41] * 240 / 12, this.baseY - 3, this.counters[41] * 240 / 6, (this.lineHeight << 1) + 5 + 3);
      // The box grows by 40 px per step of counters[41], centred on x = 120, and reaches the full
      // 240 px at step 6, when the text is drawn.
      if (this.counters[41] == 6) {
         // Wraps the dialogue group index back to 0 when it runs past the end of dialogTexts.
         if (null != this.game.dialogTexts && this.counters[42] >= this.game.dialogTexts.length) {
            this.counters[42] = 0;
         }

         if (null != this.game.dialogTexts && null != this.game.dialogTexts[this.counters[42]][this.counters[43]]) {
            // Draws two rows of entry counters[43] in group counters[42], starting at
            // scrollOffset.
            this.drawWrappedText(this.game.dialogTexts[this.counters[42]][this.counters[43]], 6, 0, 2);
         }

         this.graphics.setColor(255, 0, 0);

         for(int row = 0; row < 4; ++row) {
            // A small red downward triangle: rows at y = 315 to 318 narrow from 7 px to 1 px wide.
            this.graphics.drawLine(row + 120 - 3, row + 315, 123 - row, row + 315);
         }

      }
   }

   // 推进文本的方法，将文本滚动到下一页或下一段
   public final void advanceText(int unused) {
      // Moves forward one page; with 14 characters per line and 2 rows that is 28 characters. Past
      // the end of the entry, paging restarts at 0 on the next entry in game.flags[43]. After the
      // last entry the index stays on it and game.flags[44] is set to 1.
      this.scrollOffset += this.charsPerLine * this.lineCount;
      if (this.scrollOffset >= this.game.dialogTexts[this.counters[42]][this.counters[43]].length()) {
         this.scrollOffset = 0;
         ++this.game.flags[43];
         if (this.game.flags[43] >= this.game.dialogTexts[this.counters[42]].length) {
            this.game.flags[43] = this.game.dialogTexts[this.counters[42]].length - 1;
            this.game.flags[44] = 1;
         }
      }

   }

   // 回退文本的方法，将文本滚动到上一页或上一段
   public final void retreatText(int unused) {
      // Steps back one page; stepping back before the start moves to the previous entry at offset
      // 0, not to its last page, and the index stops at 0.
      this.scrollOffset -= this.charsPerLine * this.lineCount;
      if (this.scrollOffset < 0) {
         this.scrollOffset = 0;
         --this.game.flags[43];
         if (this.game.flags[43] < 0) {
            this.game.flags[43] = 0;
         }
      }

   }

   public final void paint(Graphics g) {
      // Stores the paint context so the draw helpers called from game.drawScene use it.
      this.graphics = g;
      // The font is set on every paint because the Graphics object may differ between calls.
      this.graphics.setFont(this.font);
      this.game.drawScene(this.graphics);
   }

   // 安全的条件绘制
   public final void drawImageAt(Image image, int x, int y, int anchor, int offsetX, int offsetY) {
      if (null != image) {
         // Offsets are added to the position; a null image draws nothing.
         graphics.drawImage(image, offsetX + x, offsetY + y, anchor);
      }
   }

   public final void drawRegionAt(Image image, int x, int y, int anchor, int transform, int dx, int dy) {
      if (null != image) {
         // Draws the whole image with an MIDP transform, always anchored top-left whatever anchor
         // is passed.
         graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, dx + x, dy + y, 0);
      }
   }

   public final void drawRegionPart(Image image, int rx, int ry, int rwidth, int rheight, int x, int y, int anchor, int trans, int dx, int dy) {
      if (null != image) {
         // Same as drawRegionAt but copies only the given source rectangle.
         graphics.drawRegion(image, rx, ry, rwidth, rheight, trans, dx + x, dy + y, 0);
      }
   }

   public final void drawSplash() {
      if (null != this.graphics) {
         this.fillScreen(0);
         // Frames 0 to 9 of counters[0] show the logo centred (anchor 3); frames 10 to 19 show the
         // splash image anchored bottom-centre (33); after that the screen stays black.
         if (this.counters[0] < 10) {
            this.fillScreen(0);
            this.drawImageAt(this.game.logoImage, 120, 160, 3, 0, 0);
         }

         if (this.counters[0] >= 10 && this.counters[0] < 20) {
            this.fillScreen(0);
            this.drawImageAt(this.game.splashImage, 120, 194, 33, 0, 0);
         }

      }
   }

   public final void setBaseY(int y) {
      this.baseY = y;
   }

   // 绘制背景图和标题标签
   public final void drawImages(Image[] imgs) {
      // Clears to white, draws the background at the origin, then paints the title page on top.
      this.fillScreen(16777215);
      this.drawImageAt(imgs[0], 0, 0, 0, 0, 0);
      this.game.gameScreen.titlePage.paint(this.graphics, 0, 0);
   }

   public final void setCounters(int[] values) {
      // Keeps the caller's array itself, so later writes to it by the caller are seen here.
      this.counters = values;
   }

   public final void fillScreen(int color) {
      graphics.setColor(color);
      // Always covers the fixed 240x320 area.
      graphics.fillRect(0, 0, 240, 320);
   }

   public final void fillRect(int color, int x, int y, int width, int height) {
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
   }

   public final void drawFrame(int color, int x, int y, int width, int height) {
      graphics.setColor(color);
      graphics.drawRect(x, y, width, height);
   }

   public final void stopLoop() {
      // run checks this at the top of each loop, so the current frame still finishes.
      this.stopped = true;
   }

   public final void drawLevelTitle() {
      // 填充黑色背景
      this.fillScreen(0);
      this.graphics.setColor(16777215);
      // counters[1] counts from 0, so level index 0 shows as "关卡1".
      this.graphics.drawString((new StringBuffer()).append("关卡").append(this.counters[1] + 1).toString(), 120, 168, 33);
   }

   public final void drawMusicPrompt() {
      this.fillScreen(0);
      this.graphics.setColor(16777215);
      this.graphics.drawString("是否打开音乐", 120, 160, 33);
      // Anchors 36 and 40 put the choices in the bottom-left and bottom-right corners.
      this.graphics.drawString("是", 5, 316, 36);
      this.graphics.drawString("否", 235, 316, 40);
   }

   // 绘制故事文本
   public final void drawStory(int page) {
      // The text starts 320 px below baseY and climbs 2 px per call. It is finished once baseY
      // drops below -320 minus the text height, for example -410 for 5 rows of 18 px. Page 1 then
      // enters mode 1; the other page resets tutorialFlow.counters[0].
      this.fillScreen(0);
      if (page == 1) {
         this.drawWrappedText(this.introText, 16, 1, 0);
      } else {
         this.drawWrappedText(this.storyText, 16, 1, 0);
      }

      this.baseY -= 2;
      if (page == 1) {
         if (this.baseY < -320 - (this.introText.length() / this.charsPerLine + 1) * this.lineHeight) {
            this.game.enterMode(1);
            return;
         }
      } else if (this.baseY < -320 - (this.storyText.length() / this.charsPerLine + 1) * this.lineHeight) {
         this.game.tutorialFlow.counters[0] = 0;
      }

   }

   public final void drawTextLines(String[] lines) {
      this.graphics.setColor(16777215);
      // With 12 lines and topIndex 9, 9 + 9 > 11, so lastIndex clamps to 11 and three lines are
      // drawn.
      if (this.topIndex + this.visibleCount > lines.length - 1) {
         this.lastIndex = lines.length - 1;
      } else {
         this.lastIndex = this.topIndex + this.visibleCount - 1;
      }

      for(int index = this.topIndex; index <= this.lastIndex; ++index) {
         // In chapter 6 these two heading strings are centred; all other lines are left-aligned at
         // x = 6.
         if (this.game.chapter == 6 && (lines[index].equals("应用说明") || lines[index].equals("操作说明"))) {
            this.graphics.drawString(lines[index], 120, 40 + (index - this.topIndex) * (this.lineHeight + 2), 17);
         } else {
            this.graphics.drawString(lines[index], 6, 40 + (index - this.topIndex) * (this.lineHeight + 2), 0);
         }
      }

      if (this.lastIndex < lines.length - 1) {
         // Transform 5 (TRANS_ROT90) arrow at the bottom means more lines follow; transform 6
         // (TRANS_ROT270) at the top means lines precede.
         this.drawRegionAt(this.game.arrowImage, 115, 297, 0, 5, 0, 0);
      }

      if (this.topIndex > 0) {
         this.drawRegionAt(this.game.arrowImage, 115, 25, 0, 6, 0, 0);
      }

   }

   public final void scrollDown(String[] lines) {
      // Pages only when the next page has at least one line; with 12 lines topIndex goes 0 to 9
      // and then stays there.
      if (lines.length > this.visibleCount && this.topIndex + this.visibleCount < lines.length) {
         this.topIndex += this.visibleCount;
      }

   }

   public final void scrollUp() {
      // Moves back one page and clamps at the first line.
      this.topIndex -= this.visibleCount;
      if (this.topIndex < 0) {
         this.topIndex = 0;
      }

   }

   public final void drawPaused() {
      this.fillScreen(0);
      this.graphics.setColor(16777215);
      this.graphics.drawString("暂停", 120, 160, 33);
      this.graphics.drawString("返回", 240, 318, 40);
   }

   // 退出游戏
   public final void exitGame() {
      this.midlet.destroy();
   }

   private void drawCenteredText(int color, String text, int xOffset, int yOffset) {
      this.graphics.setColor(color);
      // Positive offsets move the text left and up from the point (120, 168), anchored
      // bottom-centre.
      this.graphics.drawString(text, 120 - xOffset, 168 - yOffset, 33);
   }

   public final void drawText(int color, String text, int x, int y, int anchor) {
      this.graphics.setColor(color);
      this.graphics.drawString(text, x, y, anchor);
   }

   // 读取应用属性 palnum
   public final String getPalNum() {
      // getAppProperty returns null when the descriptor does not define this key.
      return this.midlet.getAppProperty("palnum");
   }
}
