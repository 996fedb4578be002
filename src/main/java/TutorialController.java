/**
 * Runs scripted tutorial sequences on a shared GameCore, one frame at a time. setStage picks a
 * sequence, clears the counters and places the actors for it. update then advances counters[0],
 * the step within the current stage, changing positions, NPCs, flags, cues and scenes in the game
 * as each step's condition is met. render draws an overlay with a sprite, a blinking text line and
 * a sound while pendingIndex is nonzero. Stages 0 and 1 end by switching scene, while stages 2 to
 * 6 loop back to their first step until setStage is called again.
 */
public final class TutorialController {
    private GameCore game;
    /**
     * Nonzero turns on the render overlay; the value minus one is the sound passed to playSound.
     */
    int pendingIndex;
    /**
     * Selects the branch of update that runs; setStage maps both 0 and 20 to 0.
     */
    int stage;
    /**
     * game.mode as captured by setStage(6), written back when stage 1 finishes.
     */
    private int savedState;
    /**
     * Scratch state for the running stage: [0] is the current step, [1] a frame count for waits,
     * [2] a repeat count in stage 0 and [3] the frames render has shown. The array is also passed
     * to GameCore.roll.
     */
    public int[] counters;
    /**
     * Blink phase for render, cycling from 0 to 4.
     */
    private int frameTick;

    public TutorialController(GameCore core) {
        counters = new int[4];
        frameTick = 0;
        game = core;
    }

    public final void setStage(int value) {
        // Every stage runs as a cutscene in scene 3 with flag 51 set; within update, stage 0 step
        // 1 is the only place that clears inCutscene and flag 51.
        game.scene = 3;
        stage = value;
        game.inCutscene = true;
        game.flags[51] = 1;
        frameTick = 0;
        game.timer = 0;
        // Clearing all counters restarts the stage at step 0 and restarts render's sprite frame
        // count.
        for (int i = 0; i < counters.length; i++)
            counters[i] = 0;

        // Values 0 and 20 both run stage 0 but enter it at different steps: 20 starts at step 2,
        // while 0 parks at step 9, where update does nothing.
        if (value == 0 || value == 20) {
            stage = 0;
            game.hudVisible = 1;
            game.mode = 1;
            game.stats[3] = 5;
            if (value == 20) {
                counters[0] = 2;
                game.stats[1] = 10;
            } else {
                game.stats[1] = 4;
                counters[0] = 9;
                game.screen.shift(-28);
            }
        }
        // Raises progress from 0 to 1 but never lowers a higher value.
        if (value == 1 && game.progress == 0)
            game.progress = 1;
        // Values 2 to 6 place the actors in tile units times game.scale; stages 2, 4 and 5 restore
        // much the same positions at the end of each pass.
        if (value == 2) {
            game.mapData[0][1] = 13 * game.scale - 8;
            game.mapData[0][2] = 12 * game.scale;
            game.vars[1] = 6 * game.scale;
            game.vars[3] = 0;
        } else
        if (value == 3) {
            game.vars[2] = 17 * game.scale;
            game.vars[1] = 4 * game.scale;
        } else
        if (value == 4) {
            game.vars[2] = 17 * game.scale;
            game.vars[1] = 3 * game.scale;
        } else
        if (value == 5) {
            game.vars[2] = 17 * game.scale;
            game.vars[1] = 4 * game.scale;
        } else
        if (value == 6) {
            game.vars[2] = 14 * game.scale;
            game.vars[1] = 6 * game.scale - 8;
            game.vars[3] = 0;
            // Saved so that stage 1 can restore the mode it overrides with 2 on every frame.
            savedState = game.mode;
        }
    }

      public final void render() {
        if (pendingIndex != 0) {
            frameTick++;
            // Since frameTick cycles 0 to 4, the text below shows at ticks 0, 1 and 4 and hides at
            // 2 and 3.
            if (frameTick > 4)
                frameTick = 0;
            game.screen.fillRect(0, 0, 0, 240, 28);
            game.screen.fillRect(0, 0, 292, 240, 28);
            // The sprite appears only for the first 16 frames after the counters were cleared;
            // counters[3] stops at 20.
            if (counters[3] < 16)
                game.screen.drawSprite(game.offsetX, 120, 160 - game.scale * 3, 33, 0, 0);
            counters[3]++;
            if (counters[3] >= 20)
                counters[3] = 20;
            if ((frameTick / 2) % 2 == 0)
                game.screen.drawText(0xffffff, "0\u952E\u8DF3\u8FC7\u6559\u5B66", 120, 4, 17);
            game.screen.playSound(pendingIndex - 1, 296);
        }
      }

    public final void update() {
        // Every change of step is followed by return, so at most one step advances per call.
        if (stage == 0) {
            if (counters[0] == 0) {
                // Many steps advance only when GameCore.roll(counters, 1, N) returns true, with N
                // differing from step to step.
                if (GameCore.roll(counters, 1, 6)) {
                    game.playCue(9, 0);
                    counters[0] = 1;
                    return;
                }
            }
            // Once input is unlocked and the roll succeeds, the game moves to scene 13 and the
            // cutscene ends, while counters[0] stays 1.
            if (counters[0] == 1 && !game.inputLocked) {
                if (GameCore.roll(counters, 1, 6)) {
                    game.scene = 13;
                    game.inCutscene = false;
                    game.vars[2] = 15 * game.scale;
                    game.flags[51] = 0;
                    return;
                }
            } else
            if (counters[0] == 2) {
                // Advances time by 4 until vars[1] reaches 8 * scale, then clamps it there and
                // sets vars[3] to 0 before the cue.
                game.advanceTime(4);
                if (game.vars[1] >= 8 * game.scale) {
                    game.vars[3] = 0;
                    game.vars[1] = 8 * game.scale;
                    if (GameCore.roll(counters, 1, 6)) {
                        game.playCue(9, 1);
                        counters[0] = 3;
                        return;
                    }
                }
            } else
            if (counters[0] == 3 && !game.inputLocked) {
                // Sets vars[3] to 16 on the first successful roll and to 17 on the second; no roll
                // is tried while vars[3] is 16. After two sets the step moves on and counters[2]
                // is cleared.
                if (game.vars[3] != 16 && GameCore.roll(counters, 1, 4)) {
                    if (counters[2] == 0)
                        game.vars[3] = 16;
                    else
                        game.vars[3] = 17;
                    counters[2]++;
                }
                if (counters[2] >= 2) {
                    counters[0] = 4;
                    counters[2] = 0;
                    return;
                }
            } else
            if (counters[0] == 4) {
                // From frame 12 on, each call sets mapData[0][12] to 2 and starts dialog 0, 1;
                // mapData[0][15] is set only on exactly frame 12. This step does not change
                // counters[0] itself.
                counters[1]++;
                if (counters[1] >= 12) {
                    game.mapData[0][12] = 2;
                    if (counters[1] == 12)
                        game.mapData[0][15] = 28;
                    game.startDialog(0, 1);
                    return;
                }
            } else
            if (counters[0] == 5) {
                game.playCue(9, 2);
                counters[0] = 6;
                counters[1] = 0;
                return;
            }
            if (counters[0] == 6 && !game.inputLocked) {
                // Holds flag 50 while flags[25] counts frames. Doubled, it reaches 40 on the 20th
                // frame, which clears both flags and moves to step 7.
                game.flags[50] = 1;
                game.flags[25]++;
                if ((game.flags[25] << 1) >= 40) {
                    game.flags[50] = 0;
                    game.flags[25] = 0;
                    counters[0] = 7;
                    return;
                }
            } else
            if (counters[0] == 7) {
                if (GameCore.roll(counters, 1, 6)) {
                    game.playCue(9, 9);
                    counters[0] = 8;
                    return;
                }
            } else
            if (counters[0] == 8 && !game.inputLocked) {
                // Leaves the tutorial: queues id 31, switches to scene 2, hides the HUD and sets
                // mode 0.
                game.nextId = 31;
                game.scene = 2;
                game.hudVisible = 0;
                game.mode = 0;
                game.stats[1] = 1;
                return;
            }
            // Step 9, where setStage(0) starts, does nothing.
            if (counters[0] == 9)
                return;
        } else
        if (stage == 1) {
            // Forces mode 2 on every frame; step 7 restores savedState.
            game.mode = 2;
            if (counters[0] == 0) {
                game.advanceTime(3);
                if (game.vars[1] >= 10 * game.scale) {
                    game.vars[3] = 0;
                    counters[0] = 1;
                    return;
                }
            } else
            if (counters[0] == 1) {
                game.playCue(9, 4);
                counters[0] = 2;
                return;
            }
            if (counters[0] == 2) {
                if (!game.inputLocked && GameCore.roll(counters, 1, 6)) {
                    game.vars[3] = 19;
                    counters[0] = 3;
                    return;
                }
            } else
            if (counters[0] == 3) {
                if (GameCore.roll(counters, 1, 12)) {
                    game.playCue(9, 5);
                    counters[0] = 4;
                    return;
                }
            } else
            if (counters[0] == 4) {
                if (!game.inputLocked && GameCore.roll(counters, 1, 6)) {
                    // Turns every NPC of type 4 into type 5 and reloads its column 3 from the
                    // template for type 5.
                    for (int i = 0; i < game.npcs.length; i++)
                        if (game.npcs[i][0] == 4) {
                            game.npcs[i][0] = 5;
                            game.npcs[i][3] = game.npcTemplates[game.npcs[i][0]];
                        }

                    counters[0] = 5;
                    return;
                }
            } else
            if (counters[0] == 5) {
                // Waits 12 frames, then runs the same 20-frame flag count as stage 0 step 6.
                counters[1]++;
                if (counters[1] >= 12) {
                    game.flags[50] = 1;
                    game.flags[25]++;
                    if ((game.flags[25] << 1) >= 40) {
                        game.flags[50] = 0;
                        game.flags[25] = 0;
                        counters[0] = 6;
                        counters[1] = 0;
                        return;
                    }
                }
            } else
            if (counters[0] == 6) {
                if (GameCore.roll(counters, 1, 6)) {
                    game.playCue(9, 6);
                    counters[0] = 7;
                    return;
                }
            } else
            if (counters[0] == 7 && !game.inputLocked) {
                // Finishes stage 1: queues id 18, sets world index 5, restores the saved mode and
                // enters level 1.
                game.nextId = 18;
                game.scene = 2;
                game.world.index = 5;
                game.mode = savedState;
                game.flags[0] = 0;
                game.enterLevel(1);
                return;
            }
        } else
        if (stage == 2) {
            // controller is only an alias for this; the stage reads the same fields either way.
            TutorialController controller = this;

            if (controller.counters[0] == 0) {
                if (GameCore.roll(controller.counters, 1, 6)) {
                    controller.game.mapData[0][3] = 14;
                    controller.counters[0] = 1;
                    return;
                }
            }
            // Waits for mapData[0][3] to be 14 and mapData[0][6] to be 4 before setting NPC 0's
            // state to 6.
            if (controller.counters[0] == 1) {
                if (controller.game.mapData[0][3] == 14 && controller.game.mapData[0][6] == 4) {
                    controller.game.setNpcState(0, 0, 6, 0);
                    controller.counters[0] = 2;
                    return;
                }
            } else
            if (controller.counters[0] == 2) {
                controller.counters[1]++;
                // After more than 7 frames, time advances while mapData[0][3] is not 14, and the
                // step returns each frame until vars[1] is at most 3 * scale.
                if (controller.counters[1] > 7) {
                    controller.game.vars[4] = 0;
                    controller.game.vars[3] = 1;
                    if (controller.game.mapData[0][3] != 14)
                        controller.game.advanceTime(4);
                    if (controller.game.vars[1] > 3 * controller.game.scale)
                        return;
                    controller.game.vars[3] = 6;
                    controller.game.mapData[0][3] = 14;
                    // mapData[0][3] was set to 14 just above, so this test depends only on
                    // mapData[0][6] being 4; otherwise the step repeats next frame.
                    if (controller.game.mapData[0][3] == 14 && controller.game.mapData[0][6] == 4) {
                        controller.game.setNpcState(0, 0, 7, 0);
                        controller.counters[0] = 3;
                        controller.counters[1] = 0;
                        return;
                    }
                }
            } else
            if (controller.counters[0] == 3) {
                controller.counters[1]++;
                // After more than 20 frames, advances time until vars[1] falls to 2 * scale or
                // below, then clears vars[3] and moves on.
                if (controller.counters[1] > 20) {
                    controller.game.vars[4] = 0;
                    controller.game.vars[3] = 1;
                    controller.game.advanceTime(4);
                    if (controller.game.vars[1] > 2 * controller.game.scale)
                        return;
                    controller.game.vars[3] = 0;
                    controller.counters[0] = 4;
                    controller.counters[1] = 0;
                    return;
                }
            } else
            if (controller.counters[0] == 4) {
                // Steps 4 to 7 call playAnim(0) four times in all; each later call waits until
                // game.talking is false.
                controller.game.playAnim(0);
                controller.counters[0] = 5;
                return;
            }
            if (controller.counters[0] == 5) {
                if (!controller.game.talking) {
                    controller.game.playAnim(0);
                    controller.counters[0] = 6;
                    return;
                }
            } else
            if (controller.counters[0] == 6) {
                if (!controller.game.talking) {
                    controller.game.playAnim(0);
                    controller.counters[0] = 7;
                    return;
                }
            } else
            if (controller.counters[0] == 7) {
                if (!controller.game.talking) {
                    controller.game.playAnim(0);
                    controller.counters[0] = 8;
                    return;
                }
            } else
            if (controller.counters[0] == 8) {
                // mapData[0][12] picks the phase. At 6 the step repositions, spawns NPC 29 and
                // moves it every frame; at 8 it advances time until vars[1] reaches 3 * scale. Any
                // other value waits.
                if (controller.game.mapData[0][12] == 6) {
                    controller.game.mapData[0][11] = controller.game.mapData[0][2];
                    controller.game.mapData[0][15] = 0;
                    controller.game.spawnNpc(0, 0, 29);
                    // Sets mapData[0][19] to 1 only when it is 0 and mapData[0][3] is not 8.
                    if (controller.game.mapData[0][19] == 0 && controller.game.mapData[0][3] != 8)
                        controller.game.mapData[0][19] = 1;
                    controller.game.moveNpc(29, 0, 8, 0);
                    return;
                }
                if (controller.game.mapData[0][12] == 8) {
                    controller.game.npcs[controller.game.npcs.length - 4][6] = -1;
                    controller.game.vars[4] = 1;
                    controller.game.advanceTime(4);
                    if (controller.game.vars[1] >= 3 * controller.game.scale) {
                        controller.counters[0] = 9;
                        controller.game.vars[3] = 0;
                        return;
                    }
                }
            } else
            if (controller.counters[0] == 9 && GameCore.roll(controller.counters, 1, 20)) {
                controller.counters[0] = 0;
                controller.game.mapData[0][12] = 1;
                controller.game.mapData[0][1] = 13 * controller.game.scale - 8;
                controller.game.mapData[0][2] = 12 * controller.game.scale;
                controller.game.mapData[0][3] = 0;
                controller.game.vars[1] = 6 * controller.game.scale;
                controller.game.vars[2] = 18 * controller.game.scale;
                controller.game.vars[3] = 0;
                return;
            }
        } else
        if (stage == 3) {
            TutorialController controller = this;

            if (controller.counters[0] == 0) {
                if (GameCore.roll(controller.counters, 1, 12)) {
                    controller.game.vars[3] = 15;
                    controller.counters[0] = 1;
                    return;
                }
            }
            // Once mapData[0][13] is negative and the roll succeeds, these mapData fields are
            // reset and the stage restarts at step 0.
            if (controller.counters[0] == 1 && controller.game.mapData[0][13] < 0 &&
                    GameCore.roll(controller.counters, 1, 30)) {
                controller.counters[0] = 0;
                controller.game.mapData[0][13] = 1;
                controller.game.mapData[0][12] = 1;
                controller.game.mapData[0][18] = 0;
                controller.game.mapData[0][3] = 0;
                controller.game.mapData[0][5] = 0;
                return;
            }
        } else
        if (stage == 4) {
            TutorialController controller = this;

            if (controller.counters[0] == 0) {
                if (GameCore.roll(controller.counters, 1, 12)) {
                    controller.game.vars[3] = 23;
                    controller.counters[0] = 1;
                    return;
                }
            } else
            if (controller.counters[0] == 1) {
                // Starts event 1, 0 while vars[3] is 23 and vars[7] is 3, if there are no active
                // NPCs or the first one's column 3 is at least 100. The null test comes first, so
                // activeNpcs[0] is read only when the array exists. This can fire on several
                // frames before the roll succeeds.
                if (controller.game.vars[3] == 23 && controller.game.vars[7] == 3 && (null == controller.game.activeNpcs || controller.game.activeNpcs[0][3] >= 100))
                    controller.game.startEvent(1, 0);
                if (GameCore.roll(controller.counters, 1, 10)) {
                    controller.game.playAnim(2);
                    controller.counters[0] = 2;
                    return;
                }
            } else
            if (controller.counters[0] == 2) {
                if (!controller.game.talking && GameCore.roll(controller.counters, 1, 10)) {
                    controller.game.playAnim(2);
                    controller.counters[0] = 3;
                    return;
                }
            } else
            if (controller.counters[0] == 3) {
                controller.game.advanceTime(4);
                // Once vars[1] passes limit + 32, restores the setStage(4) position, sets column 6
                // of the last two NPCs to -1 and restarts at step 0.
                if (controller.game.vars[1] > controller.game.limit + 32) {
                    controller.game.vars[2] = 17 * controller.game.scale;
                    controller.game.vars[1] = 3 * controller.game.scale;
                    controller.game.npcs[controller.game.npcs.length - 1][6] = -1;
                    controller.game.npcs[controller.game.npcs.length - 2][6] = -1;
                    controller.counters[0] = 0;
                    controller.game.vars[3] = 0;
                    return;
                }
            }
        } else
        if (stage == 5) {
            TutorialController controller = this;

            if (controller.counters[0] == 0) {
                if (GameCore.roll(controller.counters, 1, 10)) {
                    controller.game.vars[3] = 20;
                    controller.counters[0] = 1;
                    return;
                }
            } else
            if (controller.counters[0] == 1 && controller.game.vars[3] != 20) {
                controller.counters[1]++;
                if (controller.counters[1] > 6) {
                    controller.game.advanceTime(4);
                    // Past limit + 32, restores the setStage(5) position, sets NPC 0's columns 6
                    // and 7 to 1 and 0 and restarts the stage.
                    if (controller.game.vars[1] > controller.game.limit + 32) {
                        controller.counters[0] = 0;
                        controller.counters[1] = 0;
                        controller.game.vars[2] = 17 * controller.game.scale;
                        controller.game.vars[1] = 4 * controller.game.scale;
                        controller.game.vars[3] = 0;
                        controller.game.npcs[0][6] = 1;
                        controller.game.npcs[0][7] = 0;
                        return;
                    }
                }
            }
        } else
        if (stage == 6) {
            TutorialController controller = this;
            // Rewritten on every frame of stage 6, so it returns to 10000 on the next update even
            // if something else changes it.
            game.npcs[0][12] = 10000;
            if (controller.counters[0] == 0) {
                if (GameCore.roll(controller.counters, 1, 11)) {
                    controller.game.vars[3] = 19;
                    controller.game.mode = 2;
                    controller.counters[0] = 1;
                    return;
                }
            } else
            if (controller.counters[0] == 1 && GameCore.roll(controller.counters, 1, 11)) {
                controller.counters[0] = 0;
                return;
            }
        }
      }
}
