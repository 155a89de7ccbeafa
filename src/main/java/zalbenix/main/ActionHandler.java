/*
 * Turns an integer action code, produced when a page link fires in ScreenStack.onCommand, into an
 * effect on the current screen, the network layer or stored settings. handleAction reads the type
 * from the top byte and the parameters from the low bits. It acts on the ScreenStack returned by
 * GameContext.getCurrentScreen and on static state held by ConnectionThread, RecordStorage,
 * ClientSetup, TextTable and BattleScene. Type 0 codes go to the server, type 1 runs fixed client
 * commands such as login, register and return to login, types 2 and 3 move between panels, types 4
 * and 6 change stored settings, type 5 feeds the chat form and type 7 opens a URL. The lazily
 * created singleton carries no state; all work happens in the static method.
 */
package zalbenix.main;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;

import unnamed.AccountForm;
import unnamed.ArgLookup;
import unnamed.BattleRegistry;
import unnamed.BattleScene;
import unnamed.ConnectionThread;
import unnamed.ContactForm;
import unnamed.GameContext;
import unnamed.GameItem;
import unnamed.InputTextBox;
import unnamed.ItemPanel;
import unnamed.RecordStorage;
import unnamed.TextInputForm;
import unnamed.TextItem;
import unnamed.TextTable;
import unnamed.ChoiceItem;
import unnamed.ToggleItem;

public final class ActionHandler {
    private static ActionHandler instance = null;

    private ActionHandler() {
    }

    // 动作码的高 8 位为动作类型，其余位为参数
    public static void handleAction(int action) {
        // Sub-actions 1, 2 and 9 cast this screen to LoginScreen, and sub-actions 10 and 13 cast
        // the current screen to GameScreen, so those codes must only come from pages shown on
        // those screens.
        ScreenStack screen = GameContext.getCurrentScreen();
        // The unsigned shift keeps the type between 0 and 255, so a code with the top bit set
        // reaches the default branch and does nothing. Example: 0x02010005 gives type 2.
        switch (action >>> 24) {
            // Type 0 always sends the full action code to the server. A GameScreen is first
            // paused, or, while a battle is on and the code is recent, switched to the
            // timed-up battle panel.
            case 0: {
                if (screen instanceof GameScreen) {
                    if (!BattleScene.inBattle) {
                        screen.setPaused(true);
                    } else if (BattleScene.containsRecent(action)) {
                        BattleScene.timeUp = true;
                        BattleScene.setMode((byte) 2);
                        BattleScene.mapViewHeight = ClientSetup.viewHeight;
                        screen.pushPage(BattleRegistry.find(screen.getValue(8)));
                    }
                }

                // A type 0 code has a zero top byte, so the command string is just the decimal of
                // its low 24 bits; for example, action 1234 sends "1234".
                String command = "" + action;
                ConnectionThread.getInstance().connect(command, ArgLookup.describeArgs(action), false);
                return;
            }
            case 1: {
                // 16777215 is 0xFFFFFF, so 0x01000002 selects sub-action 2.
                int subAction = action & 16777215;
                switch (subAction) {
                    case 1: {
                        // Items 1 and 3 of the login page hold the account and password. This
                        // branch stores them without the empty checks of sub-action 2 and then
                        // closes the page.
                        String account = ((TextItem) ((LoginScreen) screen).currentPage.getItemById(1)).getText();
                        String password = ((TextItem) ((LoginScreen) screen).currentPage.getItemById(3)).getText();
                        ConnectionThread.setAccount(account);
                        ConnectionThread.setPassword(password);
                        RecordStorage.saveAccount(account, password);
                        screen.popPage();
                        break;
                    }
                    case 2: {
                        ItemPanel page = ((LoginScreen) screen).currentPage;
                        // Only pages of stage 2 and 9 change loginWay: stage 2 sets 0, and stage 9
                        // sets 3 or 2 from toggle item 10. Any other stage keeps the previous
                        // value.
                        if (page.stage == 2) {
                            ClientSetup.loginWay = 0;
                        }

                        if (page.stage == 9) {
                            boolean remember = ((ToggleItem) ((LoginScreen) screen).currentPage.getItemById(10)).isChecked();
                            if (remember) {
                                ClientSetup.loginWay = 3;
                            } else {
                                ClientSetup.loginWay = 2;
                            }
                        }

                        // loginWay is stored little-endian in record 9; for example, 3 becomes {3,
                        // 0, 0, 0}. This is written before the checks below, so the choice is kept
                        // even when the login is refused.
                        byte[] record = new byte[4];
                        record[0] = (byte) ClientSetup.loginWay;
                        record[1] = (byte) (ClientSetup.loginWay >> 8);
                        record[2] = (byte) (ClientSetup.loginWay >> 16);
                        record[3] = (byte) (ClientSetup.loginWay >>> 24);
                        RecordStorage.saveSwordRecord(9, record);
                        RecordStorage.closeSwordStore();
                        String account = ((TextItem) page.getItemById(1)).getText();
                        String password = ((TextItem) page.getItemById(3)).getText();
                        // The account is checked before the password, and each error goes into
                        // text slot 1. On success the slot is blanked so an old message
                        // disappears.
                        if (account.equals("")) {
                            TextTable.put(1, "{C654A4C}账号不能为空");
                        } else if (password.equals("")) {
                            TextTable.put(1, "{C654A4C}密码不能为空");
                        } else {
                            TextTable.put(1, "");
                            ConnectionThread.setAccount(account);
                            ConnectionThread.setPassword(password);
                            // Toggle item 9 decides whether the credentials are saved in
                            // RecordStorage; the ConnectionThread copies above are set either way.
                            boolean saveAccount = ((ToggleItem) ((LoginScreen) screen).currentPage.getItemById(9)).isChecked();
                            if (saveAccount) {
                                RecordStorage.saveAccount(account, password);
                            }

                            // The old screen is captured before the new GameScreen becomes
                            // current, and its pages are cleared only after the init request has
                            // been issued.
                            GameScreen gameScreen = new GameScreen(GameContext.getInstance());
                            ScreenStack previous = GameContext.getCurrentScreen();
                            GameContext.getInstance().setCurrentScreen(gameScreen);
                            ConnectionThread.setServerDomain("game-server.example");
                            ConnectionThread.setServletPath("/GameSaga2_9991/gameservlet");
                            ConnectionThread.setStatusText("{CFFFFFF}正在连接服务器");
                            GameScreen.loading = true;
                            GameContext.unfreeze();
                            StringBuffer args = new StringBuffer();
                            // The init argument is five colon-separated values: source version,
                            // source count, cache level, image version and image entry count, for
                            // example "3:120:50:2:80". Sub-actions 8, 9, 10 and 13 build the same
                            // string.
                            args.append(RecordStorage.getSrcVersion()).append(":").append(RecordStorage.getSrcCount()).append(":").append(RecordStorage.loadCacheLevel()).append(":").append(RecordStorage.getImgVersion()).append(":").append(RecordStorage.getImageEntryCount());
                            ConnectionThread.getInstance().connect("init", "_arg=" + args.toString(), false);
                            previous.clearPages();
                        }
                        break;
                    }
                    case 3:
                        // Sub-actions 3, 4 and 11 set net modes 1, 2 and 3. Each one shows its own
                        // label in text slot 3 and saves the mode so it survives a restart.
                        ConnectionThread.setNetMode((byte) 1);
                        TextTable.put(3, "{C654A4C}代理模式");
                        RecordStorage.saveNetMode((byte) 1);
                        break;
                    case 4:
                        ConnectionThread.setNetMode((byte) 2);
                        TextTable.put(3, "{C654A4C}直连模式");
                        RecordStorage.saveNetMode((byte) 2);
                        break;
                    case 5: {
                        GameMIDlet midlet = GameMIDlet.instance;
                        // The text box is created once, kept on the MIDlet and reused. Sub-actions
                        // 12 and 19 and chat type 5 follow the same create-once pattern.
                        if (midlet.inputBox == null) {
                            midlet.inputBox = new InputTextBox(midlet);
                        }

                        InputTextBox textBox = midlet.inputBox;
                        textBox.saveState();
                        // Key and pointer state is reset before the text box takes the display,
                        // the same order used whenever a form replaces the game canvas.
                        GameContext.resetKeys();
                        GameContext.clearPointer();
                        Display.getDisplay(GameMIDlet.instance).setCurrent(textBox);
                        break;
                    }
                    case 6:
                        screen.popPage();
                        break;
                    case 7:
                        // destroyApp closes the stores and the connection, and opens
                        // ClientSetup.infoUrl if one is set. Only then is the platform told the
                        // MIDlet has ended and the static reference dropped.
                        GameMIDlet.instance.destroyApp(true);
                        GameMIDlet.instance.notifyDestroyed();
                        GameMIDlet.instance = null;
                        break;
                    case 8:
                        // Only a focused item of kind 8, handled as a ChoiceItem, carries the
                        // server choice; any other focus makes this sub-action do nothing.
                        if (screen.currentPage != null && screen.currentPage.focusItem != null && screen.currentPage.focusItem.getKind() == 8) {
                            // 焦点项文本按空格分隔：路径、域名、角色名
                            String value = ((ChoiceItem) screen.currentPage.focusItem).getValue();
                            // The value must contain at least three spaces because the character
                            // name ends at the third one. Example: "/s1 h1 Hero 7" gives path
                            // "/s1", domain "h1" and name "Hero".
                            int first = value.indexOf(' ');
                            String servletPath = value.substring(0, first);
                            int second = value.indexOf(' ', first + 1);
                            String serverDomain = value.substring(first + 1, second);
                            String charName = value.substring(second + 1, value.indexOf(' ', second + 1));
                            if (servletPath != null) {
                                ConnectionThread.setServletPath(servletPath);
                            }

                            if (serverDomain != null) {
                                ConnectionThread.setServerDomain(serverDomain);
                            }

                            ConnectionThread.setCharName(charName);
                            StringBuffer args = new StringBuffer();
                            args.append("_arg=").append(RecordStorage.getSrcVersion()).append(":").append(RecordStorage.getSrcCount()).append(":").append(RecordStorage.loadCacheLevel()).append(":").append(RecordStorage.getImgVersion()).append(":").append(RecordStorage.getImageEntryCount());
                            GameScreen.loading = true;
                            // Setup resources are released before the init request that enters the
                            // game, as in sub-actions 10, 13 and 14.
                            ClientSetup.release();
                            ConnectionThread.setStatusText("{CFFFFFF}正在进入游戏");
                            ConnectionThread.getInstance().connect("init", args.toString(), false);
                        }
                        break;
                    case 9: {
                        LoginScreen loginScreen = (LoginScreen) screen;
                        String account = ((TextItem) loginScreen.currentPage.getItemById(1)).getText();
                        String password = ((TextItem) loginScreen.currentPage.getItemById(3)).getText();
                        // Account and password must both be non-empty and contain no space (AccountForm
                        // writes one as [#SPACE]), because the register request separates them with spaces.
                        if (account != null && !account.equals("")) {
                            if (account.indexOf("[#SPACE]") != -1) {
                                TextTable.put(2, "{C654A4C}不能包含特殊字符");
                            } else if (password != null && !password.equals("")) {
                                if (password.indexOf("[#SPACE]") != -1) {
                                    TextTable.put(2, "{C654A4C}不能包含特殊字符");
                                } else {
                                    TextTable.put(2, "");
                                    StringBuffer args = new StringBuffer();
                                    args.append(RecordStorage.getSrcVersion()).append(":").append(RecordStorage.getSrcCount()).append(":").append(RecordStorage.loadCacheLevel()).append(":").append(RecordStorage.getImgVersion()).append(":").append(RecordStorage.getImageEntryCount());
                                    // The register request puts the account, password and version
                                    // string in one space-separated argument, for example
                                    // "_arg=bob pw 3:120:50:2:80". Pausing the screen then makes
                                    // onCommand ignore input while the request runs.
                                    ConnectionThread.getInstance().connect("register", "_arg=" + account + " " + password + " " + args.toString(), false);
                                    screen.setPaused(true);
                                }
                            } else {
                                TextTable.put(2, "{C654A4C}密码不能为空");
                            }
                        } else {
                            TextTable.put(2, "{C654A4C}账号不能为空");
                        }
                        break;
                    }
                    case 10:
                    case 13: {
                        ConnectionThread.setServerDomain("game-server.example");
                        ConnectionThread.setServletPath("/GameSaga2_9991/gameservlet");
                        StringBuffer args = new StringBuffer();
                        args.append(RecordStorage.getSrcVersion()).append(":").append(RecordStorage.getSrcCount()).append(":").append(RecordStorage.loadCacheLevel()).append(":").append(RecordStorage.getImgVersion()).append(":").append(RecordStorage.getImageEntryCount());
                        // The trailing word tells the init request where to return: 13 appends
                        // "server" and 10 appends "char", for example "_arg=3:120:50:2:80 server".
                        String initArgs = "_arg=" + args.toString() + " ";
                        if (subAction == 13) {
                            initArgs = initArgs + "server";
                        } else if (subAction == 10) {
                            initArgs = initArgs + "char";
                        }

                        GameScreen gameScreen = (GameScreen) GameContext.getCurrentScreen();
                        GameScreen.loading = true;
                        // The game screen's pages are cleared and setup resources released, with a
                        // collection requested, before the init request is sent.
                        gameScreen.clearPages();
                        ClientSetup.release();
                        System.gc();
                        ConnectionThread.setStatusText("{CFFFFFF}返回选区界面");
                        ConnectionThread.getInstance().connect("init", initArgs, false);
                        break;
                    }
                    case 11:
                        ConnectionThread.setNetMode((byte) 3);
                        TextTable.put(3, "{C654A4C}UNINET联网");
                        RecordStorage.saveNetMode((byte) 3);
                        break;
                    case 12: {
                        GameMIDlet midlet = GameMIDlet.instance;
                        if (midlet.smsForm == null) {
                            midlet.smsForm = new ContactForm("发送短信", midlet);
                        }

                        ContactForm contactForm = midlet.smsForm;
                        // reset is static, so it is called on the class rather than on the reused
                        // form instance.
                        ContactForm.reset();
                        GameContext.resetKeys();
                        GameContext.clearPointer();
                        Display.getDisplay(GameMIDlet.instance).setCurrent(contactForm);
                        break;
                    }
                    case 14: {
                        if (screen instanceof LoginScreen) {
                            return;
                        }

                        // The LoginScreen case has already returned, so from here on the screen is
                        // a game screen or null.
                        ScreenStack current = screen;
                        // Any running connection is reset and the start time restarted before the
                        // login screen is rebuilt.
                        if (ConnectionThread.isActive()) {
                            ConnectionThread.resetConnection();
                        }

                        ConnectionThread.setStartTime(System.currentTimeMillis());
                        if (current == null || !(current instanceof LoginScreen)) {
                            if (current != null && current instanceof GameScreen) {
                                GameScreen.loading = true;
                                ((GameScreen) current).clearPages();
                            }

                            ClientSetup.release();
                            ItemPanel.LEFT_KEY_ICON = 37;
                            ItemPanel.RIGHT_KEY_ICON = 38;
                            // Panel 2 is used for loginWay 0 and panel 9 otherwise. These are the
                            // same two stages whose pages sub-action 2 reads when choosing
                            // loginWay.
                            int panelId = 2;
                            if (ClientSetup.loginWay != 0) {
                                panelId = 9;
                            }

                            LoginScreen loginScreen = new LoginScreen(GameContext.getInstance());
                            loginScreen.pushPage(BattleRegistry.find(panelId));
                            GameContext.getInstance().setCurrentScreen(loginScreen);
                        }

                        System.gc();

                        try {
                            // The calling thread sleeps for one second after the collection
                            // request; an interruption is only logged and the branch still ends.
                            Thread.sleep(1000L);
                            break;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    case 16:
                        // The battle timer is set to 20 before cancel_auto_fight is sent. This is
                        // the only request here with empty arguments and a true third flag.
                        BattleScene.setInitialTimer(20);
                        ConnectionThread.getInstance().connect("cancel_auto_fight", "", true);
                        break;
                    case 19: {
                        GameMIDlet midlet = GameMIDlet.instance;
                        if (midlet.accountForm == null) {
                            midlet.accountForm = new AccountForm(midlet);
                        }

                        AccountForm accountForm = midlet.accountForm;
                        // refreshTarget always runs. A target is set only when the top page has a
                        // focused item, using that page's stage and the item itself.
                        accountForm.refreshTarget();
                        ItemPanel page;
                        GameItem focus;
                        if ((page = screen.peekPage()) != null && (focus = page.focusItem) != null) {
                            accountForm.setTarget(page.stage, focus);
                        }

                        GameContext.resetKeys();
                        GameContext.clearPointer();
                        Display.getDisplay(GameMIDlet.instance).setCurrent(accountForm);
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 2: {
                // Byte 2 of the code is a pop flag. For example, 0x02010005 pops the top page and
                // then pushes panel 5; 0x02000005 only pushes it.
                if ((byte) (action >> 16) != 0) {
                    screen.popPage();
                }

                // pushPage ignores a null panel and a panel whose stage is already on top, so an
                // unknown id leaves the stack as the optional pop left it.
                ItemPanel panel = BattleRegistry.find(action & '\uffff');
                screen.pushPage(panel);
                return;
            }
            case 3: {
                // Both codes keep a panel id in bits 7 to 23 and an item id in the low 7 bits.
                // Example: 0x03000285 gives panel (x>>7)&0x1FFFF = 5 and item x&127 = 5; the type
                // byte lands above the 17-bit mask and drops out.
                int key = ArgLookup.findKey(action);
                ItemPanel targetPanel = BattleRegistry.find(key >> 7 & 131071);
                int targetItemId = key & 127;
                ItemPanel sourcePanel = BattleRegistry.find(action >> 7 & 131071);
                int sourceItemId = action & 127;
                int sourceCount = sourcePanel.getItemCount();
                GameItem[] sourceItems = sourcePanel.getItems();

                int sourceIndex;
                // The item is found by id, searching from the last item backwards; if the source
                // or target item is missing, nothing changes.
                for (sourceIndex = sourceCount - 1; sourceIndex >= 0 && sourceItems[sourceIndex].getItemId() != sourceItemId; --sourceIndex) {
                }

                if (sourceIndex < 0) {
                    return;
                }

                int targetCount = targetPanel.getItemCount();
                GameItem[] targetItems = targetPanel.getItems();
                int targetIndex;
                for (targetIndex = targetCount - 1; targetIndex >= 0 && targetItems[targetIndex].getItemId() != targetItemId; --targetIndex) {
                }

                if (targetIndex < 0) {
                    return;
                }

                // Only a kind 8 source copies its value and priority into the target, which is
                // assumed to be a ChoiceItem as well.
                switch (sourceItems[sourceIndex].getKind()) {
                    case 8:
                        ((ChoiceItem) targetItems[targetIndex]).setValue(((ChoiceItem) sourceItems[sourceIndex]).getValue());
                        ((ChoiceItem) targetItems[targetIndex]).setPriority(((ChoiceItem) sourceItems[sourceIndex]).getPriority());
                        // If the target's stage is still on the stack at or above activeIndex,
                        // pages are popped back to it; otherwise the top page is replaced by the
                        // target panel.
                        if (screen.containsPage(targetPanel.stage)) {
                            screen.popUntil(targetPanel.stage);
                            return;
                        }
                        screen.popPage();
                        screen.pushPage(targetPanel);
                        return;
                    default:
                        return;
                }
            }
            case 4: {
                byte cacheLevel;
                // Casting to byte keeps only the low 8 bits, so parameters 128 to 255 become
                // negative and are clamped to 0.
                if ((cacheLevel = (byte) (action & 16777215)) < 0) {
                    cacheLevel = 0;
                }

                RecordStorage.saveCacheLevel(cacheLevel);
                String label = "[不缓存]";
                // Only 25, 50, 75 and 100 have their own labels. Any other level is still saved
                // unchanged but keeps the default "[不缓存]" label.
                switch (cacheLevel) {
                    case 25:
                        label = "[少量缓存]";
                        break;
                    case 50:
                        label = "[中量缓存]";
                        break;
                    case 75:
                        label = "[大量缓存]";
                        break;
                    case 100:
                        label = "[全部缓存]";
                        break;
                    default:
                        break;
                }

                TextTable.put(4, "{C654A4C}" + label);
                return;
            }
            case 5: {
                // Bits 16 to 23 choose the chat sub-action; the form is created once and reused.
                int chatAction = action >> 16 & 255;
                GameMIDlet midlet = GameMIDlet.instance;
                if (midlet.chatForm == null) {
                    midlet.chatForm = new TextInputForm(midlet, "聊天");
                }

                TextInputForm inputForm = midlet.chatForm;
                switch (chatAction) {
                    case 1: {
                        inputForm.clearTarget();
                        ItemPanel page;
                        GameItem focus;
                        // With a focused item on the top page, the form is given that page's stage
                        // and item id as its target.
                        if ((page = screen.peekPage()) != null && (focus = page.focusItem) != null) {
                            inputForm.setTarget(page.stage, focus.getItemId());
                        }

                        GameContext.resetKeys();
                        GameContext.clearPointer();
                        Display.getDisplay(GameMIDlet.instance).setCurrent(inputForm);
                        return;
                    }
                    case 3: {
                        // The panel id in slot 10 must resolve; getValue returns -2 for an empty
                        // slot, and that lookup is expected to give null.
                        if (BattleRegistry.find(screen.getValue(10)) == null) {
                            return;
                        }

                        String text = inputForm.getText();
                        int itemId = action & '\uffff';
                        if (text == null) {
                            text = "";
                        }

                        // The low 16 bits of the code are added as a tag; for example, text "hi"
                        // with item 42 becomes "hi[#42]". The picking page is then popped and the
                        // form shown again.
                        inputForm.setText(text + "[#" + itemId + "]");
                        screen.popPage();
                        GameContext.resetKeys();
                        GameContext.clearPointer();
                        Display.getDisplay(GameMIDlet.instance).setCurrent(inputForm);
                        return;
                    }
                    case 4: {
                        if (BattleRegistry.find(screen.getValue(11)) == null) {
                            return;
                        }

                        String text = inputForm.getText();
                        int itemId = action & '\uffff';
                        if (text == null) {
                            text = "";
                        }

                        // Same as sub-action 3, except that the slot 11 panel must exist and the
                        // tag is "[!id]".
                        inputForm.setText(text + "[!" + itemId + "]");
                        screen.popPage();
                        GameContext.resetKeys();
                        GameContext.clearPointer();
                        Display.getDisplay(GameMIDlet.instance).setCurrent(inputForm);
                        return;
                    }
                    default:
                        return;
                }
            }
            case 6:
                // The low 16 bits become the base check interval immediately and are also saved as
                // the frame delay.
                GameContext.setBaseCheckInterval(action & '\uffff');
                RecordStorage.saveFrameDelay(action & '\uffff');
                return;
            case 7: {
                String url;
                // Casting to short uses the low 16 bits, read as signed, as the TextTable key; a
                // missing entry does nothing, and a failed platform request is only logged.
                if ((url = TextTable.get((short) action)) != null) {
                    try {
                        GameMIDlet.instance.platformRequest(url);
                        return;
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * The instance is created on first call without synchronization and holds no state; onCommand
     * calls this before the static handleAction.
     */
    public static ActionHandler getInstance() {
        if (instance == null) {
            instance = new ActionHandler();
        }

        return instance;
    }
}
