package zalbenix.main;

import javax.microedition.lcdui.Graphics;

import unnamed.BattleScene;
import unnamed.BattleRegistry;
import unnamed.ConnectionThread;
import unnamed.GameContext;
import unnamed.GameItem;
import unnamed.ImageItem;
import unnamed.ItemPanel;
import unnamed.ItemTable;
import unnamed.ChatScreen;
import unnamed.SpriteRegistry;
import unnamed.TileMap;
import unnamed.Updatable;

public final class GameScreen extends ScreenStack implements Updatable {
    private static GameScreen instance = null;

    public static TileMap mapPage = null;

    private ChatScreen hudPanel = null;
    private static ChatScreen tipPanel = null;
    public static boolean loading = false;
    public boolean autoMove = true;

    public static int lookDelay = 6000;
    public static int fightLookDelay = 3000;
    public static long lastLookTime = 0;

    /**
     * Registers this object as the one returned by getInstance; a later construction replaces it
     * for every caller, including popPage.
     */
    public GameScreen(GameContext game) {
        super(game);
        instance = this;
    }

    public static synchronized GameScreen getInstance() {
        return instance;
    }

    /**
     * Keeps the main page's soft-key icons in line with the current page: item id -1 takes leftKeyIcon
     * and id -3 takes rightKeyIcon, and a key of -1 leaves its icon alone. It also copies the focused
     * item's name into the title.
     */
    private void syncSoftKeys() {
        if (getMainPage() == null || currentPage == null) {
            return;
        }
        ItemPanel mainGui = getMainPage();
        if (currentPage.leftKeyIcon != -1 || currentPage.rightKeyIcon != -1) {
            GameItem[] items = mainGui.getItems();
            int count = mainGui.getItemCount();
            for (int i = 0; i < count; i++) {
                int type = items[i].getItemId();
                // Items with id -1 or -3 are cast to ImageItem, so the main page must only hold
                // image items under those ids.
                if (type == -1 && currentPage.leftKeyIcon != -1 && ((ImageItem) items[i]).getImageIndex() != currentPage.leftKeyIcon) {
                    ((ImageItem) items[i]).setImageIndex(currentPage.leftKeyIcon);
                } else if (type == -3 && currentPage.rightKeyIcon != -1 && ((ImageItem) items[i]).getImageIndex() != currentPage.rightKeyIcon) {
                    ((ImageItem) items[i]).setImageIndex(currentPage.rightKeyIcon);
                }
            }
        }
        setTitle(currentPage.getFocusName());
    }

    /**
     * Each frame while not loading, updates every stacked page except TileMaps while a battle is
     * on, then steps the message and tip panels and ends the busy indicator once the connection
     * is idle. While loading, only a page whose id matches getValue(12) is updated, and only when
     * it is on top.
     */
    public final void tick() {
        if (!loading) {
            if (pageCount > 0) {
                for (int i = 0; i < pageCount; i++) {
                    if (!BattleScene.inBattle || !(pages[i] instanceof TileMap)) {
                        pages[i].updateItems();
                    }
                }
            }

            syncSoftKeys();

            if (hudPanel == null) {
                // The panel is looked up lazily and cached; onReset clears the cache so the next
                // tick fetches it again.
                hudPanel = (ChatScreen) BattleRegistry.find(getValue(2));
            }
            if (hudPanel != null) {
                if (ChatScreen.isRefreshDue()) {
                    ChatScreen.removeOldest();
                }
                ChatScreen.tickFade();
            }

            // The busy indicator stays up until ConnectionThread reports idle, and clearing paused
            // then lets onPointer accept input again.
            if (paused) {
                if (ConnectionThread.isActive()) {
                    ClientSetup.updateBusy();
                } else {
                    ClientSetup.stopBusy();
                    paused = false;
                }
            }

            syncSoftKeys();

            if (tipPanel == null) {
                tipPanel = (ChatScreen) BattleRegistry.find(getValue(13));
            }
            // The tip panel shares ChatScreen's static history and ticker: it steps them only when
            // there is no HUD panel to do it.
            if (tipPanel != null && hudPanel == null) {
                if (ChatScreen.isRefreshDue()) {
                    ChatScreen.removeOldest();
                }
                ChatScreen.tickFade();
            }

            if (paused) {
                if (ConnectionThread.isActive()) {
                    ClientSetup.updateBusy();
                } else {
                    ClientSetup.stopBusy();
                    paused = false;
                }
            }
        } else if (topPageId() == getValue(12)) {
            peekPage().updateItems();
        }
    }

    /**
     * Everything is drawn under GameContext.lock so that pages are not changed by another thread
     * halfway through a frame.
     */
    public final void paint(Graphics g) {
        g.translate(ClientSetup.offsetX, ClientSetup.offsetY);

        synchronized (GameContext.renderer) {
            g.setClip(0, 0, ClientSetup.maxWidth, ClientSetup.maxHeight);
            // Clears the whole usable area first, because pages only draw their own rectangles.
            SpriteRegistry.fillRect(g, 0, 0, 0, ClientSetup.maxWidth, ClientSetup.maxHeight);

            if (!loading) {
                if (pageCount > 0) {
                    // During a battle, the main page is hidden unless BattleScene.mode is 1.
                    if (currentPage != null && (!BattleScene.inBattle || BattleScene.mode == 1) && getMainPage() != null) {
                        getMainPage().paint(g);
                    }

                    // Only pages from activeIndex upward are drawn, so pages below a full-screen
                    // one are skipped.
                    for (int i = activeIndex; i <= pageCount - 1; i++) {
                        pages[i].paint(g);
                    }

                    // The HUD and tip panels draw themselves as overlays only when they are not
                    // already on the stack, so they are never painted twice.
                    if (!containsPage(getValue(2))) {
                        if (hudPanel == null) {
                            hudPanel = (ChatScreen) BattleRegistry.find(getValue(2));
                        }
                        if (hudPanel != null) {
                            if (ChatScreen.hasMessages()) {
                                hudPanel.paintMessages(g);
                            }
                            hudPanel.paintText(g);
                        }
                    }

                    if (!containsPage(getValue(13))) {
                        if (tipPanel == null) {
                            tipPanel = (ChatScreen) BattleRegistry.find(getValue(13));
                        }
                        if (tipPanel != null && ChatScreen.hasMessages()) {
                            tipPanel.paintMessages(g);
                        }
                    }
                }

                if (ConnectionThread.isActive()) {
                    if (paused) {
                        ClientSetup.drawBusy(g, ClientSetup.halfWidth - 8, ClientSetup.halfHeight - 7);
                    }
                }

                ClientSetup.drawKeyboard(g);
            } else {
                ClientSetup.drawLogo(g, 0, 0);
                ClientSetup.drawGauge(g);
                ClientSetup.drawTip(g, 0, 0);

                if (topPageId() == getValue(12)) {
                    peekPage().paint(g);
                }
            }
        }

        // translate is relative in MIDP, so the offset is undone by its negative.
        g.translate(-ClientSetup.offsetX, -ClientSetup.offsetY);
    }

    /**
     * Sends a touch to, in order: the on-screen keyboard, the chat area of the map page, the
     * current page's rectangle, and then the soft-key ends of the top bar. The first one that
     * matches takes the touch.
     */
    public final void onPointer(int pressX, int pressY) {
        // MAX_VALUE means no target area was chosen, so the current-page hit test is skipped.
        int checkX = Integer.MAX_VALUE;
        int checkY = Integer.MAX_VALUE;
        int checkW = Integer.MAX_VALUE;
        int checkH = Integer.MAX_VALUE;

        if (!loading && !paused && currentPage != null) {
            ItemPanel topBar = getMainPage();
            if (currentPage != null) {
                int kbKey = ClientSetup.touchKeyboard(pressX, pressY);
                if (kbKey != -1) {
                    currentPage.handleKey(kbKey);
                    return;
                }

                if (currentPage == mapPage) {
                    if (ClientSetup.hitChat(pressX, pressY)) {
                        int ctrlPage = getValue(7);
                        if (ctrlPage > 0) {
                            pushPage(BattleRegistry.find(ctrlPage));
                        }
                        GameContext.clearPointer();
                        return;
                    }

                    checkX = 0;
                    checkY = 0;
                    checkW = ClientSetup.viewWidth;
                    checkH = ClientSetup.viewHeight;

                    if (topBar != null) {
                        // On the map page, the target area is the view less the height of the
                        // top bar.
                        checkH -= ItemTable.panelHeights[topBar.typeIndex];
                    }

                    // With autoMove off, a touch on the map is swallowed and nothing fires.
                    if (!autoMove) {
                        if (GameContext.isPointerInRect(0, 0, checkW, checkH)) {
                            GameContext.clearPointer();
                            return;
                        }
                    }
                } else {
                    checkX = currentPage.originX;
                    checkY = currentPage.originY;
                    checkW = ItemTable.panelWidths[currentPage.typeIndex];
                    checkH = ItemTable.panelHeights[currentPage.typeIndex];
                }
            }

            if (checkX != Integer.MAX_VALUE && GameContext.isPointerInRect(checkX, checkY, checkW, checkH)) {
                currentPage.onFire(pressX, pressY);
                return;
            }

            // The 40 pixel wide ends of the top bar act as the left and right soft keys.
            if (topBar != null && GameContext.isPointerInRect(topBar.originX, topBar.originY, ItemTable.panelWidths[topBar.typeIndex], ItemTable.panelHeights[topBar.typeIndex])) {
                if (GameContext.isPointerInRect(topBar.originX, topBar.originY, 40, ItemTable.panelHeights[topBar.typeIndex])) {
                    currentPage.handleKey(9);
                } else if (GameContext.isPointerInRect(topBar.originX + ItemTable.panelWidths[topBar.typeIndex] - 40, topBar.originY, 40, ItemTable.panelHeights[topBar.typeIndex])) {
                    currentPage.handleKey(10);
                }
                GameContext.clearPointer();
            }
            return;
        }
    }

    // Asks the server for a view refresh at most once per delay; always returns false.
    public final boolean isBusy() {
        // lastLookTime is shared between both delays, so a look made in one mode also holds back
        // the next one in the other mode.
        final long now = System.currentTimeMillis();
        if (!BattleScene.inBattle) {
            if (now - GameScreen.lastLookTime < GameScreen.lookDelay) {
                return false;
            }
            GameScreen.lastLookTime = now;
            ConnectionThread.getInstance().connect("look", "", true);
            return false;
        } else {
            if (now - GameScreen.lastLookTime < GameScreen.fightLookDelay) {
                return false;
            }
            GameScreen.lastLookTime = now;
            // Mode 3 only resets the timer and sends nothing. Mode 2 sends the chosen focusIndex
            // once, then falls back to "fightlook" while timeUp stays set.
            if (BattleScene.mode == 3) {
                return false;
            } else if (BattleScene.mode == 1) {
                ConnectionThread.getInstance().connect("fightlook", "", true);
            } else if (BattleScene.mode == 2) {
                if (!BattleScene.timeUp) {
                    ConnectionThread.getInstance().connect(String.valueOf(BattleScene.focusIndex), "", false);
                    BattleScene.timeUp = true;
                } else {
                    ConnectionThread.getInstance().connect("fightlook", "", true);
                }
            }
            return false;
        }
    }

    /**
     * Each call makes a new map page and registers it. popPage never removes it, and pushing the
     * HUD page unwinds the stack down to it.
     */
    public static void openMapPage(int stage) {
        mapPage = new TileMap();
        mapPage.stage = stage;
        mapPage.markDirty(true);
        BattleRegistry.register(mapPage);
    }

    public static TileMap getMapPage() {
        return mapPage;
    }

    /**
     * Returns the stage of the removed page, or -1 when the stack is empty or the top page is the
     * map page, or is the combat scene during a battle.
     */
    public final int popPage() {
        int id = -1;
        GameScreen game = GameScreen.getInstance();
        BattleScene combat = (BattleScene) BattleRegistry.find(game.getValue(8));
        if (pageCount > 0) {
            if (BattleScene.inBattle && pages[pageCount - 1] == combat) {
                return id;
            } else if (pages[pageCount - 1] == mapPage) {
                return id;
            } else {
                ItemPanel popped = pages[--pageCount];
                id = popped.stage;

                if (pageCount == 0) {
                    currentPage = null;
                } else {
                    currentPage = pages[pageCount - 1];
                }
                if (currentPage != null) {
                    currentPage.focusById(currentPage.getFocusId());
                }
                updateActiveIndex();
            }
        }
        return id;
    }

    /**
     * A null page or a page already on top is ignored. Any other copy of the same stage is removed
     * first, so each stage appears on the stack at most once.
     */
    public final void pushPage(ItemPanel gui) {
        if (gui == null) {
            return;
        }

        int stage = gui.stage;
        if (pages == null) {
            pages = new ItemPanel[10];
        }

        if (pageCount > 0 && pages[pageCount - 1].stage == stage) {
            return;
        }

        // Outside a battle, opening the HUD page first pops back to the map page; this needs
        // mapPage to be set.
        if (pageCount > 0 && stage == getValue(2) && !BattleScene.inBattle) {
            popUntil(mapPage.stage);
        }

        removePage(stage);

        // The array grows by 5 slots when full, starting from 10.
        if (pageCount == pages.length) {
            ItemPanel[] dest = new ItemPanel[pageCount + 5];
            System.arraycopy(pages, 0, dest, 0, pageCount);
            pages = dest;
        }

        pages[pageCount++] = gui;
        currentPage = gui;
        currentPage.focusById(currentPage.getFocusId());
        updateActiveIndex();
    }

    public final void update() {
    }

    /**
     * Disposes the cached panels and the map page and clears them, so they are created or
     * fetched again after a reset.
     */
    protected final void onReset() {
        if (hudPanel != null) {
            hudPanel.dispose();
            hudPanel = null;
        }
        if (tipPanel != null) {
            tipPanel.dispose();
            tipPanel = null;
        }
        if (mapPage != null) {
            mapPage.dispose();
            mapPage = null;
        }
    }
}
