/**
 * Runs paid SMS orders for the game. sendOrder checks the one-time flags, stores the chapter,
 * switches it to 29 and opens the order page. sendCurrentSms sends the code for the current order
 * type and stage through SmsSender. onSmsResult grants what was bought and shows the outcome page,
 * but only while smsState is 1. Some orders take two or three messages: the retry counters count
 * the messages already sent, state 10 asks for the next one, state 3 means the order is finished
 * and state 2 means sending failed. After each successful send, the purchase state is saved
 * through GameState.
 */
public final class SmsPurchase  {
    private GameState game;
    
    /**
     * Picks variant 0 or 1 of order types 2 and 3, which differ in the code sent and in what is
     * granted. Other types ignore it.
     */
    int stage = 0;
    public int orderType = 0;
    /**
     * Set to 0 when an order page opens. onSmsResult acts only in state 1 and then moves to 10
     * (another message needed), 3 (done) or 2 (failed).
     */
    public int smsState = 0;
    
    /**
     * Holds one flag per one-time order. Indices 0, game.mapNode, 31 and 32 are set when
     * their order completes, and a set flag stops that order from opening again.
     */
    public byte[] sentFlags = new byte[33];
    
    private SmsSender smsSender = null;
    
    /**
     * Holds the chapter that was in force before sendOrder switched it to 29.
     */
    int savedState;
    
    /**
     * Count the messages already sent for multi-message orders. A, B and C serve weapon orders on
     * weapons 1, 2 and 3, D serves order 0, and E and F serve the stage-1 variants of orders 3 and
     * 2.
     */
    public int retryCountA;
    public int retryCountB;
    public int retryCountC;
    public int retryCountD;
    public int retryCountE;
    public int retryCountF;
    
    int orderLimit = 30;
    
    public SmsPurchase(GameState game) {
        this.game = game;
        try {
            // If the sender class cannot be loaded, the exception is swallowed and smsSender stays
            // null.
            smsSender = new SmsSender(this);
            smsSender.open("sms://");
        } catch (ClassNotFoundException ignored) {
        }
    }
    
    public final void sendOrder(int orderType) {
        if ( orderType == 0 || orderType >= 4 ) {
            // Types 1 to 3 always open. Type 0 opens only while both flag 0 and the flag at
            // game.mapNode are clear, type 4 only while flag 31 is clear, and type 5 only while
            // flag 32 is clear. Type 6 and above never open here.
            if ( orderType != 0 || this.sentFlags[0] != 0 || this.sentFlags[game.mapNode] != 0 ) {
                if ( orderType != 4 || sentFlags[31] != 0 )
                    if ( orderType != 5 || sentFlags[32] != 0)
                        return;
            }
        }
        // The value 29 set here is what completeStage checks to tell that an order page has just
        // opened.
        savedState = game.chapter;
        game.chapter = 29;
        this.smsState = 0;
        this.orderType = orderType;
        // The extra plus is unary, so the page name is just "sms" followed by the number; for
        // example, order 4 opens sms4.uid.
        game.gameScreen.openSmsPage("sms" + 
                +orderType + ".uid");
    }
    
    /**
     * Runs only while spawnTimer is 6 and order 5 is not yet bought. When more than six item kinds
     * are stocked, the new item is parked in pairCounts with its stock zeroed, and order 5 is
     * opened. Buying it restores the amount, caps it at 99 and lifts spawnTimer to 99, so this
     * check stops firing.
     */
    public final void selectOrderSlot(int itemIdx, int itemValue, int send) {
        if (game.spawnTimer == 6) {
            if (this.sentFlags[32] == 0) {
                int slotCount = 0;
                // Counts the item kinds in stock. With send -1, the item being added counts even
                // while its stock is still zero. For example, six stocked kinds plus a new seventh
                // give 7 > 6, which opens order 5.
                for (int i = 0; i < game.itemCounts.length; ++i) {
                    if (game.itemCounts[i][1] > 0 || send == -1 && i == itemIdx)
                        ++slotCount;
                }
                game.gravity = slotCount;
                if (game.gravity > game.spawnTimer) {
                    game.pairCounts[0] = itemIdx;
                    game.pairCounts[1] = itemValue;
                    game.itemCounts[itemIdx][1] = 0;
                    // With send -1 the stored amount is zero, so buying order 5 restores no stock
                    // for this item.
                    if (send == -1) game.pairCounts[1] = 0;
                    sendOrder(5);
                }
            }
        }
    }
    
    /**
     * The message body is a prefix for the type, then the two-digit code, then the renderer's
     * getPalNum value. A type other than 1 or 2 sends nothing.
     */
    private void sendSmsCode(int type, String code) {
        if (type == 1) {
            this.smsSender.send("1060000001", new StringBuffer().append("SERVICE_CODE_1").
                    append(code).append(game.renderer.getPalNum()).toString(), null);
        } else if (type == 2) {
            this.smsSender.send("1060000002", new StringBuffer().append("SERVICE_CODE_2").
                    append(code).
                    append(game.renderer.getPalNum()).toString(), null);
        }
    }

    public final void sendCurrentSms() {
        if ( this.orderType == 0 ) {
            sendSmsCode(2,"02"); 
        } else if ( this.orderType == 1 ) {
            // The weapon order code is 0 followed by currentWeapon+3; for example, weapon 2 sends
            // 05.
            sendSmsCode(2,new StringBuffer().append("0").append(game.currentWeapon+3).toString()); 
        } else if ( this.orderType == 2 ) {
            // Order types 2 and 3 use sender type 1 for stage 0 and sender type 2 for stage 1.
            if ( this.stage == 0 ) {
                sendSmsCode(1,"09"); 
            } else {
                sendSmsCode(2,"10"); 
            }
        } else if ( this.orderType == 3 ) {
            if ( this.stage == 0 ) {
                sendSmsCode(1,"07"); 
            } else {
                sendSmsCode(2,"08"); 
            }
        } else if ( this.orderType == 4 ) {
            sendSmsCode(2,"11"); 
        } else if ( this.orderType == 5 ) {
            sendSmsCode(2,"12"); 
        }
    }
    
    public final void onSmsResult(boolean sent) {
        if (this.smsState == 1) {
            game.gameScreen.smsReady = false;
            if (sent) {
                if (this.orderType != 6) {
                    // The order page is reopened before the state page. For order 3, label25 then
                    // shows the current money.
                    game.gameScreen.openSmsPage(new StringBuffer().append("sms").append(this.orderType).append(".uid").toString());
                    if (this.orderType == 3) game.gameScreen.smsPage.getLabel("label25").setText(Integer.toString(game.money));
                }
                if (this.orderType == 0) {
                    // Order 0 takes two messages. The first moves to state 10; the second sets
                    // flag 0 and finishes, leaving retryCountD at 2.
                    if (retryCountD < 1) {
                        this.smsState = 10;
                        retryCountD++;
                    } else {
                        this.retryCountD = 2;
                        this.sentFlags[0] = 1;
                        this.smsState = 3;
                    }
                } else if (this.orderType == 4) {
                    this.sentFlags[31] = 1;
                    this.smsState = 3;
                } else if (this.orderType == 5) {
                    this.sentFlags[32] = 1;
                    game.itemCounts[game.pairCounts[0]][1] = game.pairCounts[1];
                    if (game.itemCounts[game.pairCounts[0]][1] > 99) game.itemCounts[game.pairCounts[0]][1] = 99;
                    game.spawnTimer = 99;
                    this.smsState = 3;
                } else if (this.orderType == 1) {
                    // Weapon 0 finishes in one message, weapons 1 and 3 take two, and weapon 2
                    // takes three. Each sets that weapon's level to 10 when done. For example,
                    // retryCountB goes 0 to 1 to 2, and the third message finishes and stores 3.
                    if (game.currentWeapon == 0) {
                        game.weaponLevels[game.currentWeapon] = 10;
                        this.smsState = 3;
                    } else if (game.currentWeapon == 1) {
                        if (retryCountA < 1) {
                            this.retryCountA++;
                            this.smsState = 10;
                        } else {
                            this.retryCountA = 2;
                            game.weaponLevels[game.currentWeapon] = 10; 
                            this.smsState = 3;
                        }
                    } else if (game.currentWeapon == 2) {
                        if (retryCountB < 2) {
                            this.retryCountB++;
                            this.smsState = 10;
                        } else {
                            this.retryCountB = 3;
                            game.weaponLevels[game.currentWeapon] = 10; 
                            this.smsState = 3;
                        }
                    } else if (game.currentWeapon == 3) {
                        if (retryCountC < 1) {
                            this.retryCountC++;
                            this.smsState = 10;
                        } else {
                            this.retryCountC = 2;
                            game.weaponLevels[game.currentWeapon] = 10; 
                            this.smsState = 3;
                        }
                    }
                    // 等级提升
                } else if (this.orderType == 2) {
                    // Every send of order 2 refills hp and mp and sets invulnerable, including the
                    // first message of the two-message stage-1 order.
                    game.hp = game.maxHp;
                    game.mp = game.maxMp;
                    game.invulnerable = true;
                    game.playerState[3] = 0;
                    if (this.stage == 0) {
                        if (game.playerLevel < 50) game.experience += 10000;
                        this.smsState = 3;
                    } else if (this.stage == 1) {
                        if (retryCountF < 1) {
                            this.smsState = 10;
                            retryCountF++;
                        } else {
                            game.playerLevel = 50;
                            game.setLevel(50);
                            game.hp = game.maxHp;
                            game.mp = game.maxMp;
                            this.smsState = 3;
                            // retryCountF goes back to 0, so the stage-1 order can be bought again
                            // starting from its first message.
                            retryCountF = 0;
                        }
                    }
                } else if (this.orderType == 3) {
                    if (this.stage == 0) {
                        game.money += 10000;
                        this.smsState = 3;
                    } else if (this.stage == 1) {
                        if (retryCountE < 1) {
                            this.smsState = 10;
                            retryCountE++;
                        } else {
                            // retryCountE goes back to 0 after the pair of messages. Money is
                            // clamped after every send of order 3, whichever variant it is.
                            this.retryCountE = 0; 
                            game.money += 100000;
                            this.smsState = 3;
                        }
                    }
                    game.clampMoney();
                } else if (this.orderType == 6) {
                    // Order 6 returns to state 0, so neither the order page nor the state page is
                    // opened for it.
                    this.smsState = 0;
                }
                if (this.smsState != 0) game.gameScreen.openSmsPage("smsstate.uid");
                // 成功信息
                if (game.smsPurchase.smsState == 10) {
                    if (this.orderType == 1 && game.currentWeapon == 2) {
                        game.gameScreen.smsPage.getLabel("textbox0")
                                .setText(new StringBuffer().append("第").append(retryCountB).
                                        append("条短信发送成功，是否发送第").append(retryCountB + 1).append("条").toString());
                    } else {
                        game.gameScreen.smsPage.getLabel("textbox0").setText("第一条短信发送成功，是否发送第二条");
                    }
                }
                // In state 3 textbox0 shows a fixed success text whose charged amount depends on
                // the order type and, for order 1, the weapon, or for orders 2 and 3, the stage.
                if (this.smsState == 3) {
                    if (this.orderType == 0) {
                        game.gameScreen.smsPage.getLabel(
                                "textbox0").setText("短信发送成功，已扣费4元,请继续享受精彩游戏！");
                    } else if (this.orderType == 1) {
                        if (game.currentWeapon == 0) {
                            game.gameScreen.smsPage.getLabel(
                                    "textbox0").setText("短信发送成功，已扣费2元,请继续享受精彩游戏！");
                        } else if (game.currentWeapon == 1 || game.currentWeapon == 3) {
                            game.gameScreen.smsPage.getLabel(
                                    "textbox0").setText("短信发送成功，已扣费4元,请继续享受精彩游戏！");
                        } else {
                            game.gameScreen.smsPage.getLabel(
                                    "textbox0").setText("短信发送成功，已扣费6元,请继续享受精彩游戏！");
                        }
                    } else if (this.orderType == 2) {
                        if (this.stage == 0) {
                            game.gameScreen.smsPage.getLabel(
                                    "textbox0").setText("短信发送成功，已扣费1元,请继续享受精彩游戏！");
                        } else {
                            game.gameScreen.smsPage.getLabel(
                                    "textbox0").setText("短信发送成功，已扣费4元,请继续享受精彩游戏！");
                        }
                    } else if (this.orderType == 3) {
                        if (this.stage == 0) {
                            game.gameScreen.smsPage.getLabel(
                                    "textbox0").setText("短信发送成功，已扣费1元,请继续享受精彩游戏！");
                        } else {
                            game.gameScreen.smsPage.getLabel(
                                    "textbox0").setText("短信发送成功，已扣费4元,请继续享受精彩游戏！");
                        }
                    } else if (this.orderType == 4 || this.orderType == 5) {
                        game.gameScreen.smsPage.getLabel(
                                "textbox0").setText("短信发送成功，已扣费2元,请继续享受精彩游戏！");
                    }
                }
                try {
                    // Types 0 to 3 also save the game with saveState(1) before saving the purchase
                    // state; other types save only the purchase state. Any exception is printed
                    // and otherwise ignored.
                    if (this.orderType < 0 || this.orderType > 3) {
                        game.saveSmsState();
                    } else {
                        game.saveState(1);
                        game.saveSmsState();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // On failure nothing is granted and no flag or counter changes, so the same
                // message can be sent again.
                this.smsState = 2;
                game.gameScreen.openSmsPage("smsstate.uid");
                // 失败信息
                game.gameScreen.smsPage.getLabel(
                        "textbox0").setText("短信发送失败，未收取您的费用，请重新发送。");
            }
        }
    }
}
