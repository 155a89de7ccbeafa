/*
 * Holds a panel of positioned GameItems, draws them inside a rectangle described by one ItemTable
 * entry and moves keyboard focus between them. Items live in an array kept sorted by itemId, which
 * sets both paint order and pointer hit priority. Visible items are also indexed in a
 * row-and-column grid that the direction keys walk. Focus changes go through setFocus, which calls
 * scrollToItem and moveBy; moveBy shifts every item and accumulates the offset that addItem
 * applies to later items. The ScreenStack in game supplies the page-stack checks and popPage, and
 * child panels are painted and disposed along with this one.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import zalbenix.main.ActionHandler;
import zalbenix.main.ClientSetup;
import zalbenix.main.ScreenStack;

/**
 * Subclasses can override paintItem, onFire, findHitItem, handleKey and addItem; paint never draws
 * the focus arrow for OptionMenu instances.
 */
public class ItemPanel {

    /**
     * Bit mask read by testFlag in handleKey. For each direction pair, the even bit (0, 2, 4 or 6)
     * makes the key act as fire (key 8) and the odd bit (1, 3, 5 or 7) pops the page; the even bit
     * wins when both are set.
     */
    private int flags = 0;
    public ScreenStack game = null;
    /**
     * Page id compared with game.topPageId(); scrollToItem does nothing unless the two match.
     */
    public int stage = -1;
    /**
     * Index into every ItemTable array, found in the constructor by matching the stage id; it
     * stays -1 when no entry matches.
     */
    public short typeIndex = -1;
    /**
     * Screen position of the panel's top-left corner; item coordinates are relative to this point
     * plus the left and top insets.
     */
    public short originX = 0;
    public short originY = 0;
    /**
     * Total shift applied by moveBy so far; addItem adds it to each new item so that item lines up
     * with content that has already scrolled.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    public TileLayer background = null;
    /**
     * Fill color for paint, used only when greater than zero, so both 0 and the default -1 draw no
     * fill.
     */
    public int backColor = -1;
    /**
     * Only the first itemCount slots are used, ordered ascending by itemId; addItem grows the
     * array ten slots at a time.
     */
    protected GameItem[] items = null;
    protected int itemCount = 0;
    // Focusable items grouped into rows by y, each row sorted by x.
    private GameItem[][] itemGrid = null;
    public GameItem focusItem = null;
    /**
     * Child panels held as ItemPanel objects in a Vector; the field stays null until addChild is
     * first called.
     */
    public Vector children = null;
    /**
     * Action run by key 9 when it is greater than zero; otherwise key 9 behaves like fire.
     */
    public int actionId = -1;
    public static short LEFT_KEY_ICON = 37;
    public static short RIGHT_KEY_ICON = 38;
    /**
     * Per-panel copies of the static defaults, changed through setLeftKeyIcon and setRightKeyIcon.
     */
    public short leftKeyIcon = LEFT_KEY_ICON;
    public int backAction = Integer.MIN_VALUE;
    public short rightKeyIcon = RIGHT_KEY_ICON;
    /**
     * When false, paint skips the focus arrow.
     */
    protected boolean drawFocus = true;
    protected String[] labels = null;
    /**
     * One packed entry per label, with x in the upper 16 bits and y in the lower 16 bits, both
     * relative to the origin.
     */
    protected int[] labelPositions = null;
    private boolean active = false;
    /**
     * Milliseconds that must pass between accepted repeats of a held direction key, enforced by
     * repeatReady.
     */
    private int repeatDelay = 200;
    private long lastRepeatTime = 0L;
    /**
     * Direction group 0 to 3 from setDirection, or Integer.MAX_VALUE when the last key was not a
     * direction, which makes repeatReady refuse.
     */
    private int lastDirection = Integer.MAX_VALUE;
    /**
     * Pairs of source and target ints with at most one pair per source; addLink overwrites the
     * target of an existing source.
     */
    private int[][] gridLinks = null;

    public ItemPanel() {
    }

    /**
     * Sets typeIndex from the first ItemTable entry whose id equals stageId, then builds the tiled
     * background and reads the back color. Both of those steps index ItemTable by typeIndex, so
     * the search has to come first.
     */
    public ItemPanel(ScreenStack stack, int stage, short stageId, short x, short y) {
        this.stage = stage;
        for (byte entryIndex = 0; entryIndex < ItemTable.entryCount; entryIndex++) {
            if (stageId == ItemTable.ids[entryIndex]) {
                this.typeIndex = entryIndex;
                break;
            }
        }
        this.originX = x;
        this.originY = y;
        this.game = stack;
        this.initTiles();
        this.backColor = ItemTable.backColors[this.typeIndex];
    }

    public final int getItemCount() {
        return this.itemCount;
    }

    public final GameItem[] getItems() {
        return this.items;
    }

    /**
     * paint reads the two arrays in parallel, so positions needs at least as many entries as
     * labels.
     */
    public final void setLabels(String[] labels, int[] positions) {
        this.labels = labels;
        this.labelPositions = positions;
    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * The game's updateActiveIndex is called on every call, even when the value does not change.
     */
    public final void setActive(boolean active) {
        this.active = active;
        this.game.updateActiveIndex();
    }

    /**
     * Only the panel on top of the stack scrolls. A null item counts as in bounds and an item
     * without an owner counts as out of bounds. Items taller than the panel's height entry are never
     * scrolled here.
     */
    public void scrollToItem(GameItem item) {
        if (this.stage != this.game.topPageId()) {
            return;
        }
        boolean inBounds;
        if (item == null) {
            inBounds = true;
        } else if (item.owner == null) {
            inBounds = false;
        } else {
            // The in-bounds test uses the owner's table entry, while the shift below uses this
            // panel's own entry.
            short ownerType = item.owner.typeIndex;
            // The inner area is the panel's width and height minus the left/right and
            // top/bottom insets, which are the same bounds paint clips items against.
            int innerWidth = ItemTable.panelWidths[ownerType] - ItemTable.leftInsets[ownerType] - ItemTable.rightInsets[ownerType];
            int innerHeight = ItemTable.panelHeights[ownerType] - ItemTable.topInsets[ownerType] - ItemTable.bottomInsets[ownerType];
            // Touching an edge counts as inside: with an inner width of 100, an item at x 80 with
            // width 20 passes.
            inBounds = item.x >= 0 && item.y >= 0 && item.x + item.width <= innerWidth && item.y + item.height <= innerHeight;
        }
        if (inBounds) {
            return;
        }
        // The whole content moves, not just this item, so relative positions and the grid stay as
        // they were.
        if (item.height < ItemTable.panelHeights[this.typeIndex]) {
            int dx = 0;
            int dy = 0;
            // A negative x is shifted so the item lands at x 1; for example, x -5 gives dx 6.
            if (item.x < 0) {
                dx = 1 - item.x;
            } else if (item.x + item.width > ItemTable.panelWidths[this.typeIndex] - ItemTable.leftInsets[this.typeIndex] - ItemTable.rightInsets[this.typeIndex]) {
                // Puts the right edge one pixel inside the inner width: with inner width 100, x 90
                // and width 20 give dx -11, which moves x to 79 and the right edge to 99.
                dx = ItemTable.panelWidths[this.typeIndex] - ItemTable.leftInsets[this.typeIndex] - ItemTable.rightInsets[this.typeIndex] - item.x - item.width - 1;
            }
            // Vertical shifts follow the same rule, landing the top at y 1 or the bottom one pixel
            // above the inner height.
            if (item.y < 0) {
                dy = 1 - item.y;
            } else if (item.y + item.height > ItemTable.panelHeights[this.typeIndex] - ItemTable.topInsets[this.typeIndex] - ItemTable.bottomInsets[this.typeIndex]) {
                dy = ItemTable.panelHeights[this.typeIndex] - ItemTable.topInsets[this.typeIndex] - ItemTable.bottomInsets[this.typeIndex] - item.y - item.height - 1;
            }
            this.moveBy(dx, dy);
        }
    }

    /**
     * Adds or replaces the target for source. The first call allocates a one-pair array, and each
     * new source grows the array by exactly one pair through a full copy.
     */
    public final void addLink(int source, int target) {
        if (this.gridLinks == null) {
            this.gridLinks = new int[1][2];
            this.gridLinks[0][0] = source;
            this.gridLinks[0][1] = target;
            return;
        }
        int index = -1;
        int length = this.gridLinks.length;
        for (int i = 0; i < length; i++) {
            if (source == this.gridLinks[i][0]) {
                index = i;
                break;
            }
        }
        if (index == -1) {
            int[][] newArray = new int[length + 1][2];
            System.arraycopy(this.gridLinks, 0, newArray, 0, length);
            this.gridLinks = newArray;
            index = length;
        }
        this.gridLinks[index][0] = source;
        this.gridLinks[index][1] = target;
    }

    /**
     * Returns the target stored for source, or -1 when no pair matches or no link was ever added;
     * a stored target of -1 looks the same as a missing one.
     */
    public final int findLink(int source) {
        if (this.gridLinks != null) {
            int length = this.gridLinks.length;
            for (int i = 0; i < length; i++) {
                if (source == this.gridLinks[i][0]) {
                    return this.gridLinks[i][1];
                }
            }
        }
        return -1;
    }

    /**
     * Each item is reset and its slot nulled before the array is dropped. offsetX and offsetY are
     * not cleared, so items added afterwards still receive the current scroll offset.
     */
    public final void clearItems() {
        for (int i = 0; i < this.itemCount; i++) {
            this.items[i].reset();
            this.items[i] = null;
        }
        this.items = null;
        this.itemCount = 0;
        this.itemGrid = null;
        // Runs after the grid is gone, so focusItem ends up null.
        this.setFocus(null);
    }

    /**
     * Re-placing a visible item repositions it in the grid after its x or y changed. This relies
     * on gridColumn and gridRow still matching its old place.
     */
    final void linkItem(GameItem item) {
        // Invisible items are not in the grid, so there is nothing to reposition.
        if (item.visible) {
            this.removeFromGrid(item);
            this.insertIntoGrid(item);
        }
    }

    /**
     * Handles a pointer fire: tapping the focused item activates it, and tapping any other item
     * only moves focus there. The mode and value arguments are not read, and the pointer is
     * cleared even when nothing was hit.
     */
    public void onFire(int mode, int value) {
        int index;
        if ((index = this.findHitItem()) != -1) {
            // Items are matched by itemId rather than by reference, so any item sharing the
            // focused id counts as the focused one.
            if (this.focusItem != null && this.focusItem.itemId == this.items[index].itemId) {
                if (this.focusItem instanceof Updatable) {
                    ((Updatable) this.focusItem).update();
                }
            } else {
                this.setFocus(this.items[index]);
            }
        }
        GameContext.clearPointer();
    }

    /**
     * Returns the index of the topmost item under the pointer, or -1. The scan runs from the
     * highest itemId down, the reverse of paint order, so when items overlap the one painted last
     * wins.
     */
    protected int findHitItem() {
        int index = this.itemCount - 1;
        int offsetX = this.originX + ItemTable.leftInsets[this.typeIndex];
        int offsetY = this.originY + ItemTable.topInsets[this.typeIndex];
        GameItem item = null;
        // Because items are sorted by itemId, the scan stops at the first negative id, which
        // leaves every negative-id item out of hit testing.
        while (index >= 0 && this.items[index].itemId >= 0) {
            item = this.items[index];
            if (GameContext.isPointerInRect(offsetX + item.x, offsetY + item.y, item.width, item.height)) {
                return index;
            }
            index--;
        }
        return -1;
    }

    /**
     * Zeroing lastRepeatTime makes the next repeatReady succeed at once, since the current time
     * minus zero exceeds the delay.
     */
    public final void resetRepeat() {
        this.lastRepeatTime = 0L;
        this.lastDirection = Integer.MAX_VALUE;
    }

    /**
     * Folds the two key codes for each direction into one group: 0 and 4 move to the previous row,
     * 1 and 7 to the next row, 2 and 5 to the previous column, and 3 and 6 to the next column.
     */
    protected final void setDirection(int direction) {
        int mappedDirection = Integer.MAX_VALUE;
        switch (direction) {
            case 0:
            case 4:
                mappedDirection = 0;
                break;
            case 1:
            case 7:
                mappedDirection = 1;
                break;
            case 2:
            case 5:
                mappedDirection = 2;
                break;
            case 3:
            case 6:
                mappedDirection = 3;
                break;
        }
        // A change of group, including a switch to a non-direction key, restarts the repeat timer,
        // so the first press in a new direction is accepted immediately.
        if (this.lastDirection != mappedDirection) {
            this.resetRepeat();
            this.lastDirection = mappedDirection;
        }
    }

    /**
     * Lets a held direction act at most once per repeatDelay. With the 200 ms delay, a first press
     * at time t succeeds and stores t, a call at t+150 fails, and a call at t+200 succeeds.
     */
    protected final boolean repeatReady() {
        if (this.lastDirection == Integer.MAX_VALUE) {
            return false;
        }
        long currentTime;
        if ((currentTime = System.currentTimeMillis()) - this.lastRepeatTime >= this.repeatDelay) {
            this.lastRepeatTime = currentTime;
            return true;
        }
        return false;
    }

    /**
     * Handles one key code. For each direction pair, flags can turn the key into fire or a page
     * pop; otherwise the move happens only when repeatReady allows it and both a focused item and
     * a grid exist. Keys 8 and 14 activate the focused item, 9 runs actionId, and 10 handles back.
     */
    public void handleKey(int key) {
        // Runs for every key, so after any non-direction key no direction is held.
        this.setDirection(key);
        switch (key) {
            case 0:
            case 4:
                if (this.testFlag((byte) 0)) {
                    // The recursive call passes 8, which also clears the direction state before
                    // the keys are reset.
                    this.handleKey(8);
                    GameContext.resetKeys();
                    return;
                } else if (this.testFlag((byte) 1)) {
                    this.game.popPage();
                    GameContext.resetKeys();
                    return;
                } else if (this.repeatReady()) {
                    if (this.focusItem != null && this.itemGrid != null) {
                        // When the focused item is taller than the panel and its top is above the
                        // content area, the content scrolls down 19 pixels per accepted repeat
                        // instead of focus moving.
                        if (this.focusItem.height > ItemTable.panelHeights[this.typeIndex] && this.focusItem.y < 0) {
                            this.moveBy(0, 19);
                            return;
                        }
                        int row;
                        // With a single row, focus stays where it is.
                        if ((row = this.focusItem.gridRow) == 0 && this.itemGrid.length == 1) {
                            return;
                        }
                        int targetRow = 0;
                        // Moving up from the first row wraps around to the last row.
                        if (row == 0) {
                            targetRow = this.itemGrid.length - 1;
                        } else {
                            targetRow = row - 1;
                        }
                        // Ties keep the earliest column, because only a strictly smaller distance
                        // replaces the choice. For example, a focused x of 40 and row x values 10,
                        // 35 and 45 give distances 30, 5 and 5, so column 1 is picked.
                        int minDistance = Integer.MAX_VALUE;
                        int bestCol = 0;
                        int bestRow = 0;
                        int i = 0;
                        // Pick the item in the target row closest in x to the focused one.
                        for (int numItems = this.itemGrid[targetRow].length; i < numItems; i++) {
                            int distance;
                            if ((distance = Math.abs(this.focusItem.x - this.itemGrid[targetRow][i].x)) == 0) {
                                bestRow = targetRow;
                                bestCol = i;
                                break;
                            }
                            if (distance < minDistance) {
                                minDistance = distance;
                                bestRow = targetRow;
                                bestCol = i;
                            }
                        }
                        this.setFocus(this.itemGrid[bestRow][bestCol]);
                        return;
                    }
                }
                break;
            case 1:
            case 7:
                if (this.testFlag((byte) 2)) {
                    this.handleKey(8);
                    GameContext.resetKeys();
                    return;
                } else if (this.testFlag((byte) 3)) {
                    this.game.popPage();
                    GameContext.resetKeys();
                    return;
                } else if (this.repeatReady()) {
                    if (this.focusItem != null && this.itemGrid != null) {
                        // The top inset is added to the item's height and to its bottom edge.
                        // While both sums exceed the panel height, the content scrolls up 19
                        // pixels per accepted repeat instead of focus moving.
                        byte boundsAdjust = ItemTable.topInsets[this.typeIndex];
                        if (this.focusItem.height + boundsAdjust > ItemTable.panelHeights[this.typeIndex]
                                && this.focusItem.y + this.focusItem.height + boundsAdjust > ItemTable.panelHeights[this.typeIndex]) {
                            this.moveBy(0, -19);
                            return;
                        }
                        int row;
                        if ((row = this.focusItem.gridRow) == 0 && this.itemGrid.length == 1) {
                            return;
                        } else {
                            int targetRow = 0;
                            // Moving down from the last row wraps around to the first row.
                            if (row == this.itemGrid.length - 1) {
                                targetRow = 0;
                            } else {
                                targetRow = row + 1;
                            }
                            // Uses the same nearest-x search and tie rule as the up case, applied
                            // to the following row.
                            int minDistance = Integer.MAX_VALUE;
                            int bestCol = 0;
                            int bestRow = 0;
                            int i = 0;
                            for (int numItems = this.itemGrid[targetRow].length; i < numItems; i++) {
                                int distance;
                                if ((distance = Math.abs(this.focusItem.x - this.itemGrid[targetRow][i].x)) == 0) {
                                    bestRow = targetRow;
                                    bestCol = i;
                                    break;
                                }
                                if (distance < minDistance) {
                                    minDistance = distance;
                                    bestRow = targetRow;
                                    bestCol = i;
                                }
                            }
                            this.setFocus(this.itemGrid[bestRow][bestCol]);
                            return;
                        }
                    }
                }
                break;
            case 2:
            case 5:
                if (this.testFlag((byte) 4)) {
                    this.handleKey(8);
                    GameContext.resetKeys();
                    return;
                } else if (this.testFlag((byte) 5)) {
                    this.game.popPage();
                    GameContext.resetKeys();
                    return;
                } else if (this.repeatReady()) {
                    if (this.focusItem != null && this.itemGrid != null) {
                        // Walks the grid in reverse reading order: previous column, then the last
                        // item of the previous row, then wrapping to the very last item.
                        int col = this.focusItem.gridColumn;
                        int row = this.focusItem.gridRow;
                        if (col > 0) {
                            this.setFocus(this.itemGrid[row][col - 1]);
                            return;
                        }
                        if (row > 0) {
                            this.setFocus(this.itemGrid[row - 1][this.itemGrid[row - 1].length - 1]);
                            return;
                        }
                        // When the grid holds a single item, this refocuses that same item.
                        row = this.itemGrid.length - 1;
                        col = this.itemGrid[row].length - 1;
                        this.setFocus(this.itemGrid[row][col]);
                        return;
                    }
                }
                break;
            case 3:
            case 6:
                if (this.testFlag((byte) 6)) {
                    this.handleKey(8);
                    GameContext.resetKeys();
                    return;
                } else if (this.testFlag((byte) 7)) {
                    this.game.popPage();
                    GameContext.resetKeys();
                    return;
                } else if (this.repeatReady()) {
                    if (this.focusItem != null && this.itemGrid != null) {
                        int col = this.focusItem.gridColumn;
                        int row = this.focusItem.gridRow;
                        // Mirrors the left case: next column, then the first item of the next row,
                        // then wrapping to the first item of the first row.
                        if (col < this.itemGrid[row].length - 1) {
                            this.setFocus(this.itemGrid[row][col + 1]);
                            return;
                        }
                        if (row < this.itemGrid.length - 1) {
                            this.setFocus(this.itemGrid[row + 1][0]);
                            return;
                        }
                        this.setFocus(this.itemGrid[0][0]);
                        return;
                    }
                }
                break;
            case 8:
            case 14:
                // Only Updatable items react to fire; for any other item the key has no effect.
                if (this.focusItem != null && this.focusItem instanceof Updatable) {
                    ((Updatable) this.focusItem).update();
                    return;
                }
                break;
            case 9:
                // A zero or negative actionId counts as no action.
                if (this.actionId > 0) {
                    ActionHandler.getInstance();
                    ActionHandler.handleAction(this.actionId);
                    return;
                }
                this.handleKey(8);
                return;
            case 10:
                // Key 10 runs backAction as an action when it is zero or more. The default
                // MIN_VALUE pops the page, and any other negative value does nothing.
                if (this.backAction >= 0) {
                    ActionHandler.getInstance();
                    ActionHandler.handleAction(this.backAction);
                    return;
                } else if (this.backAction == Integer.MIN_VALUE) {
                    this.game.popPage();
                    return;
                }
                break;
        }
    }

    public void onKeyRelease(int key) {
    }

    /**
     * RectItem items are skipped during per-frame updates.
     */
    public void updateItems() {
        // Items tick in array order, that is, by ascending itemId.
        if (this.itemCount > 0) {
            for (short i = 0; i < this.itemCount; i++) {
                if (!(this.items[i] instanceof RectItem)) {
                    this.items[i].tick();
                }
            }
            // The arrow update runs only when this panel is on top of its own stack and holds at
            // least one item.
            if (this.game.peekPage() == this) {
                ClientSetup.updateArrow();
            }
        }
    }

    /**
     * Draws in layers: back color and tiled background, then items in ascending itemId, then child
     * panels, then edge sprites, the focus arrow and labels on top. The clip covers the whole
     * panel, so the frame drawn afterwards covers anything that reaches into the insets.
     */
    public void paint(Graphics g) {
        g.setClip(this.originX, this.originY, ItemTable.panelWidths[this.typeIndex], ItemTable.panelHeights[this.typeIndex]);
        if (this.typeIndex >= 0 && this.typeIndex < ItemTable.entryCount) {
            int color;
            if ((color = this.backColor) > 0) {
                SpriteRegistry.fillRect(g, color, this.originX, this.originY, ItemTable.panelWidths[this.typeIndex], ItemTable.panelHeights[this.typeIndex]);
            }
            if (this.background != null) {
                this.background.paintRegion(g, this.originX, this.originY, this.originX, this.originY, ItemTable.panelWidths[this.typeIndex] + this.originX, ItemTable.panelHeights[this.typeIndex] + this.originY);
            }
        }
        if (this.itemCount > 0) {
            int startX = this.originX + ItemTable.leftInsets[this.typeIndex];
            int startY = this.originY + ItemTable.topInsets[this.typeIndex];
            int viewWidth = ItemTable.panelWidths[this.typeIndex] - ItemTable.leftInsets[this.typeIndex] - ItemTable.rightInsets[this.typeIndex];
            int viewHeight = ItemTable.panelHeights[this.typeIndex] - ItemTable.topInsets[this.typeIndex] - ItemTable.bottomInsets[this.typeIndex];
            GameItem item = null;
            for (int i = 0; i < this.itemCount; i++) {
                item = this.items[i];
                // Culling uses content coordinates, and an item is drawn when any part lies within
                // the inner width and height. With inner width 100, x -10 with width 20 is drawn,
                // but x -20 with width 19 is not.
                if (item.x < viewWidth && item.x + item.width >= 0 && item.y < viewHeight && item.y + item.height >= 0) {
                    this.paintItem(g, this.items[i], startX, startY);
                }
            }
        }
        // Children are painted after this panel's items, so they appear above them.
        if (this.children != null) {
            for (int i = 0; i < this.children.size(); i++) {
                ((ItemPanel) this.children.elementAt(i)).paint(g);
            }
        }
        if (this.typeIndex >= 0 && this.typeIndex < ItemTable.entryCount) {
            int anchorX = 0;
            int anchorY = 0;
            int drawX = 0;
            int drawY = 0;
            // A sprite id of -1 means that side has no frame piece; the right and bottom pieces
            // are placed against the panel's right and bottom edges using their sprite size.
            if (ItemTable.leftEdgeSprites[this.typeIndex] != -1) {
                SpriteRegistry.drawSpriteRegion(g, ItemTable.leftEdgeSprites[this.typeIndex], this.originX, this.originY, this.originX, this.originY, this.originX + SpriteRegistry.getSpriteWidth(ItemTable.leftEdgeSprites[this.typeIndex]), ItemTable.panelHeights[this.typeIndex]);
            }
            if (ItemTable.rightEdgeSprites[this.typeIndex] != -1) {
                int spriteWidth = SpriteRegistry.getSpriteWidth(ItemTable.rightEdgeSprites[this.typeIndex]);
                int rectX = this.originX + ItemTable.panelWidths[this.typeIndex] - spriteWidth;
                int rectY = this.originY;
                SpriteRegistry.drawSpriteRegion(g, ItemTable.rightEdgeSprites[this.typeIndex], rectX, rectY, rectX, rectY, spriteWidth, ItemTable.panelHeights[this.typeIndex]);
            }
            if (ItemTable.topEdgeSprites[this.typeIndex] != -1) {
                SpriteRegistry.drawSpriteRegion(g, ItemTable.topEdgeSprites[this.typeIndex], this.originX, this.originY, this.originX, this.originY, ItemTable.panelWidths[this.typeIndex], this.originY + SpriteRegistry.getSpriteHeight(ItemTable.topEdgeSprites[this.typeIndex]));
            }
            if (ItemTable.bottomEdgeSprites[this.typeIndex] != -1) {
                int spriteWidth = SpriteRegistry.getSpriteWidth(ItemTable.bottomEdgeSprites[this.typeIndex]);
                int spriteHeight = SpriteRegistry.getSpriteHeight(ItemTable.bottomEdgeSprites[this.typeIndex]);
                int rectX = this.originX;
                int rectY = this.originY + ItemTable.panelHeights[this.typeIndex] - spriteHeight;
                SpriteRegistry.drawSpriteRegion(g, ItemTable.bottomEdgeSprites[this.typeIndex], rectX, rectY, rectX, rectY, spriteWidth, spriteHeight);
            }
            // The top-page test uses GameContext's current screen rather than this.game.
            if (!(this instanceof OptionMenu) && this.drawFocus && this.focusItem != null && GameContext.getCurrentScreen().peekPage() == this) {
                short itemX = this.focusItem.x;
                short itemY = this.focusItem.y;
                short itemWidth = this.focusItem.width;
                short itemHeight = this.focusItem.height;
                // Kinds 3, 4, 5, 8, 10 and 11 are the numbers that the link, image link, image
                // button, choice, toggle and list factory methods below pass when creating items;
                // any other kind gets no arrow.
                switch (this.focusItem.kind) {
                    case 3:
                    case 4:
                    case 5:
                    case 8:
                    case 10:
                    case 11:
                        // The arrow is centered on the item in screen coordinates: origin 10, left
                        // inset 4, x 20 and width 30 give an x of 49.
                        ClientSetup.drawArrow(g, this.originX + ItemTable.leftInsets[this.typeIndex] + itemX + itemWidth / 2, this.originY + ItemTable.topInsets[this.typeIndex] + itemY + itemHeight / 2);
                }
            }
            if (this.labels != null) {
                int maxLineWidth = 0;
                int labelIndex = 0;
                while (labelIndex < this.labels.length) {
                    String label;
                    // A "{@}" prefix marks a text table id instead of literal text.
                    if ((label = this.labels[labelIndex]).length() > 3 && label.startsWith("{@}")) {
                        // The length check guarantees at least one character after the prefix;
                        // text that is not a decimal integer makes Integer.parseInt throw
                        // NumberFormatException.
                        label = TextTable.get(Integer.parseInt(label.substring("{@}".length())));
                    }
                    // A null result from TextTable skips the label.
                    if (label != null) {
                        // A position of 0x00140008 unpacks to x 20 and y 8 from the origin. The
                        // last two arguments are the panel's right screen edge and the bottom of
                        // its top inset.
                        RichText.drawTextBox(g, label, (this.labelPositions[labelIndex] >> 16 & 0xFFFF) + this.originX, (this.labelPositions[labelIndex] & 0xFFFF) + this.originY, ItemTable.panelWidths[this.typeIndex] + this.originX, ItemTable.topInsets[this.typeIndex] + this.originY);
                    }
                    labelIndex++;
                }
            }
        }
    }

    /**
     * Hook for subclasses; x and y are the screen position of the content area's top-left corner,
     * that is, the origin plus the left and top insets.
     */
    protected void paintItem(Graphics g, GameItem item, int x, int y) {
        item.paint(g, x, y);
    }

    /**
     * Every item moves by the same amount, so order by x and y is unchanged and the grid needs no
     * rebuild. The running offset lets addItem place later items in the same scrolled space and
     * lets setFocus undo the whole scroll.
     */
    public void moveBy(int dx, int dy) {
        GameItem item;
        for (int i = 0; i < this.itemCount; i++) {
            item = this.items[i];
            item.x += dx;
            item.y += dy;
        }
        this.offsetX += dx;
        this.offsetY += dy;
    }

    public String getFocusName() {
        if (this.focusItem == null)
            return null;
        // No focus gives null, while a focused item without text gives an empty string.
        return this.focusItem.text == null ? "" : this.focusItem.text;
    }

    /**
     * Releases the items, then each child recursively, then the background.
     */
    public void dispose() {
        this.clearItems();
        if (this.children != null) {
            // Children are removed from the end, so removeElementAt never shifts an entry that has
            // yet to be visited.
            for (int i = this.children.size() - 1; i >= 0; i--) {
                ((ItemPanel) this.children.elementAt(i)).dispose();
                this.children.removeElementAt(i);
            }
            this.children = null;
        }
        if (this.background != null) {
            this.background.clear();
            this.background = null;
        }
    }

    /**
     * A null child or one already present, by Vector.contains, is ignored, so a child added here
     * is painted once per parent.
     */
    public final void addChild(ItemPanel child) {
        if (child == null)
            return;
        if (this.children == null) {
            this.children = new Vector();
        }
        if (!this.children.contains(child)) {
            this.children.addElement(child);
        }
    }

    /**
     * addChild never adds duplicates, so one removeElement is enough for children added through
     * it.
     */
    public final void removeChild(ItemPanel child) {
        if (this.children == null)
            return;
        if (this.children.contains(child)) {
            this.children.removeElement(child);
        }
    }

    /**
     * Replaces the whole mask rather than adding bits to it.
     */
    public final void setFlags(int mask) {
        this.flags = mask;
    }

    /**
     * True when the single bit at position bit is set; handleKey uses bits 0 to 7.
     */
    private boolean testFlag(byte bit) {
        int mask = 1 << bit;
        return ((this.flags & mask) == mask);
    }

    /**
     * The value is stored as backAction and used by key 10 as handleKey describes.
     */
    public final void setBackAction(int key) {
        this.backAction = key;
    }

    public final void setLeftKeyIcon(short value) {
        this.leftKeyIcon = value;
    }

    public final void setRightKeyIcon(short value) {
        this.rightKeyIcon = value;
    }

    /**
     * Fills a TileLayer with the entry's tile sprite repeated over the panel. Nothing is built
     * when the type is unknown or its tile sprite id is negative.
     */
    private void initTiles() {
        if (this.typeIndex >= 0 && this.typeIndex < ItemTable.entryCount && ItemTable.tileSprites[this.typeIndex] >= 0) {
            short spriteWidth = SpriteRegistry.getSpriteWidth(ItemTable.tileSprites[this.typeIndex]);
            short spriteHeight = SpriteRegistry.getSpriteHeight(ItemTable.tileSprites[this.typeIndex]);
            // One extra column and row cover a partial tile at the edge: a width of 176 with
            // 16-pixel tiles gives 12 columns, and a width of 180 also gives 12.
            int cols = ItemTable.panelWidths[this.typeIndex] / spriteWidth + 1;
            int rows = ItemTable.panelHeights[this.typeIndex] / spriteHeight + 1;
            this.background = new TileLayer((byte) cols, (byte) rows);
            short[] tiles = new short[cols * rows];
            for (int i = tiles.length - 1; i >= 0; i--) {
                tiles[i] = ItemTable.tileSprites[this.typeIndex];
            }
            this.background.setTiles(tiles);
        }
    }

    /**
     * Only the first item with that id is removed; any later duplicates stay.
     */
    public final void removeItemById(int itemId) {
        for (short i = 0; i < this.itemCount; i++) {
            if (this.items[i].itemId == itemId) {
                this.removeItemAt(i);
                return;
            }
        }
    }

    /**
     * Returns the first match in ascending id order, or null.
     */
    public final GameItem getItemById(int itemId) {
        for (short i = 0; i < this.itemCount; i++) {
            if (this.items[i].itemId == itemId)
                return this.items[i];
        }
        return null;
    }

    /**
     * Adds an item in itemId order, binds it to this panel and its page, and indexes it in the
     * grid when it is visible. When nothing is focused, the first item to enter the grid takes
     * focus, which can scroll the panel.
     */
    protected void addItem(GameItem item) {
        if (this.items == null) {
            this.items = new GameItem[10];
        } else if (this.items.length == this.itemCount) {
            GameItem[] newItems = new GameItem[this.itemCount + 10];
            System.arraycopy(this.items, 0, newItems, 0, this.itemCount);
            this.items = newItems;
        }
        // Walks back past items with a larger id and inserts after the last one whose id is
        // smaller or equal, so equal ids keep their arrival order. For example, ids 1, 3 and 5
        // with a new 4 stop the walk at 3, giving 1, 3, 4, 5.
        int insertIndex = 0;
        if (this.itemCount > 0) {
            short baseId = item.itemId;
            for (insertIndex = this.itemCount - 1; insertIndex >= 0 && this.items[insertIndex].itemId > baseId; insertIndex--)
                ;
            insertIndex++;
            // Opens the slot by shifting the tail one place right; the growth step above
            // guarantees there is room.
            System.arraycopy(this.items, insertIndex, this.items, insertIndex + 1, this.itemCount - insertIndex);
        }
        item.owner = this;
        item.setPage(this.game);
        // The current scroll offset is applied so that an item given in unscrolled coordinates
        // lines up with moved content. This has to happen before insertIntoGrid, which groups by
        // the shifted y.
        item.x += this.offsetX;
        item.y += this.offsetY;
        this.items[insertIndex] = item;
        this.itemCount++;
        if (item.visible) {
            this.insertIntoGrid(item);
        }
    }

    /**
     * Out-of-range indices are ignored. The array is closed up first, then the grid entry is
     * removed using the item's stored gridRow and gridColumn.
     */
    protected final void removeItemAt(int index) {
        if (index >= 0 && index < this.itemCount) {
            GameItem removed = this.items[index];
            System.arraycopy(this.items, index + 1, this.items, index, this.itemCount - index - 1);
            this.itemCount--;
            if (removed.visible) {
                this.removeFromGrid(removed);
            }
            removed.reset();
        }
    }

    /**
     * Rows are kept ordered by y, and within a row items are ordered by x. For every grid item,
     * gridRow is its row and gridColumn is its column, and every insert or remove must keep both
     * fields matching its position.
     */
    private void insertIntoGrid(GameItem item) {
        if (this.itemGrid != null) {
            int rows = this.itemGrid.length;
            short itemX = item.x;
            short itemY = item.y;
            boolean inserted = false;
            // Scans rows from the bottom, comparing each row's y through its first item. An equal
            // y joins that row, and the first smaller y stops the scan so the new row goes just
            // after it. For example, rows at y 0, 20 and 40 with a new y of 30 pass 40, stop at
            // 20, and create a row at index 2, which pushes the y 40 row to index 3.
            int rowIndex = rows - 1;
            while (rowIndex >= 0) {
                // Rows match on exact y equality, so items whose y differs by one pixel form
                // separate rows.
                if (this.itemGrid[rowIndex][0].y == itemY) {
                    int cols = this.itemGrid[rowIndex].length;
                    // For example, a row with x 0, 50 and 100 and a new x of 60 bumps the item at
                    // 100 to column 3 and places the new item at column 2.
                    int insertPos = cols - 1;
                    while (true) {
                        // Items with an x greater than the new item's slide one column right, so
                        // their gridColumn is bumped before the new item is placed. An equal x goes
                        // after the existing item.
                        if (insertPos < 0 || this.itemGrid[rowIndex][insertPos].x <= itemX) {
                            insertPos++;
                            GameItem[] newRow = new GameItem[cols + 1];
                            System.arraycopy(this.itemGrid[rowIndex], 0, newRow, 0, insertPos);
                            System.arraycopy(this.itemGrid[rowIndex], insertPos, newRow, insertPos + 1, cols - insertPos);
                            item.gridColumn = insertPos;
                            item.gridRow = rowIndex;
                            newRow[insertPos] = item;
                            this.itemGrid[rowIndex] = newRow;
                            inserted = true;
                            break;
                        }
                        this.itemGrid[rowIndex][insertPos].gridColumn++;
                        insertPos--;
                    }
                    break;
                }
                if (this.itemGrid[rowIndex][0].y < itemY) {
                    break;
                }
                rowIndex--;
            }
            if (!inserted) {
                // rowIndex points at the last row with a smaller y, or is -1, so adding one gives
                // the slot for the new row. Every later row's gridRow is then incremented.
                rowIndex++;
                GameItem[][] newGrid = new GameItem[rows + 1][];
                System.arraycopy(this.itemGrid, 0, newGrid, 0, rowIndex);
                System.arraycopy(this.itemGrid, rowIndex, newGrid, rowIndex + 1, rows - rowIndex);
                this.itemGrid = newGrid;
                item.gridColumn = 0;
                item.gridRow = rowIndex;
                this.itemGrid[rowIndex] = new GameItem[1];
                this.itemGrid[rowIndex][0] = item;
                rows = this.itemGrid.length;
                rowIndex++;
                while (rowIndex < rows) {
                    int cols = this.itemGrid[rowIndex].length;
                    for (int col = 0; col < cols; col++) {
                        this.itemGrid[rowIndex][col].gridRow++;
                    }
                    rowIndex++;
                }
            }
        } else {
            // An empty grid starts as one row holding only this item.
            this.itemGrid = new GameItem[1][1];
            this.itemGrid[0][0] = item;
            item.gridColumn = 0;
            item.gridRow = 0;
        }
        if (this.focusItem == null) {
            this.setFocus(item);
        }
    }

    /**
     * Removes an item at its stored gridRow and gridColumn, renumbers the items that shift, and
     * moves focus to a neighbour if the removed item had it. The stored position must be current,
     * or the wrong slot is removed.
     */
    private void removeFromGrid(GameItem item) {
        if (this.itemGrid != null) {
            int col = item.gridColumn;
            int row = item.gridRow;
            // Removing the last item leaves the grid as null rather than an empty array.
            if (col == 0 && row == 0 && this.itemGrid.length == 1 && this.itemGrid[0].length == 1) {
                this.itemGrid = null;
                this.setFocus(null);
            } else if (col == 0 && this.itemGrid[row].length == 1) {
                GameItem[][] newGrid = new GameItem[this.itemGrid.length - 1][];
                System.arraycopy(this.itemGrid, 0, newGrid, 0, row);
                System.arraycopy(this.itemGrid, row + 1, newGrid, row, this.itemGrid.length - row - 1);
                this.itemGrid = newGrid;
                int rows = this.itemGrid.length;
                for (int r = row; r < rows; r++) {
                    int cols = this.itemGrid[r].length;
                    for (int c = 0; c < cols; c++) {
                        this.itemGrid[r][c].gridRow--;
                    }
                }
                // Focus goes to the first item of the row that took the removed row's place, or to
                // the first item of the row above when the last row was removed.
                if (this.focusItem == item) {
                    if (row < this.itemGrid.length) {
                        this.setFocus(this.itemGrid[row][0]);
                    } else if (row > 0) {
                        this.setFocus(this.itemGrid[row - 1][0]);
                    } else {
                        this.setFocus(null);
                    }
                }
            } else {
                GameItem[] newRow = new GameItem[this.itemGrid[row].length - 1];
                System.arraycopy(this.itemGrid[row], 0, newRow, 0, col);
                System.arraycopy(this.itemGrid[row], col + 1, newRow, col, this.itemGrid[row].length - col - 1);
                this.itemGrid[row] = newRow;
                int cols = this.itemGrid[row].length;
                for (int c = col; c < cols; c++) {
                    this.itemGrid[row][c].gridColumn--;
                }
                // Focus moves to the item that slid into the freed column, or to the new last item
                // of the row when the removed one was last.
                if (this.focusItem == item) {
                    if (col < this.itemGrid[row].length) {
                        this.setFocus(this.itemGrid[row][col]);
                    } else if (col > 0) {
                        this.setFocus(this.itemGrid[row][col - 1]);
                    } else {
                        this.setFocus(null);
                    }
                }
            }
        }
    }

    /**
     * Invisible items are refused and focus stays as it was; null clears focus without scrolling.
     * A newly focused item is scrolled into view first. If it is the first grid item while content
     * is scrolled, the whole scroll is undone: an offset of (0, -40) becomes moveBy(0, 40),
     * returning every item to its unscrolled place.
     */
    protected final void setFocus(GameItem item) {
        if (item == null || item.visible) {
            this.focusItem = item;
            if (this.focusItem != null) {
                this.scrollToItem(this.focusItem);
                if (item.gridColumn == 0 && item.gridRow == 0 && (this.offsetX != 0 || this.offsetY != 0)) {
                    this.moveBy(-this.offsetX, -this.offsetY);
                }
            }
        }
    }

    /**
     * An unknown id leaves focus unchanged.
     */
    public final void focusById(int itemId) {
        GameItem item;
        if ((item = this.getItemById(itemId)) != null) {
            this.setFocus(item);
        }
    }

    /**
     * Integer.MIN_VALUE means nothing is focused.
     */
    public final int getFocusId() {
        if (this.focusItem == null) {
            return Integer.MIN_VALUE;
        }
        return this.focusItem.itemId;
    }

    /**
     * Each factory method below builds one item type with a fixed kind number as its fifth
     * constructor argument and passes it to addItem, so the item is sorted, offset and gridded
     * like any other.
     */
    public final void addTextItem(short x, short y, short width, short height, short itemId, String text) {
        this.addItem(new TextElement(x, y, width, height, 1, itemId, text, null));
    }

    public final void addTableTextItem(short x, short y, short width, short height, short itemId, int textId) {
        this.addItem(new TableTextItem(x, y, width, height, 2, itemId, textId, null));
    }

    public final void addLinkItem(short x, short y, short width, short height, short itemId, String text, int actionId, String name) {
        this.addItem(new TextItem(x, y, width, height, 3, itemId, actionId, text, name));
    }

    public final void addImageLinkItem(short x, short y, short width, short height, short itemId, int imageId) {
        this.addItem(new ImageItem(x, y, width, height, 4, itemId, imageId, null));
    }

    public final void addImageButtonItem(short x, short y, short width, short height, short itemId, int imageIndex, int action, String text) {
        this.addItem(new ImageButtonItem(x, y, width, height, 5, itemId, imageIndex, action, text));
    }

    /**
     * assetId is narrowed to short before the IdTable lookup, so values outside the short range
     * wrap.
     */
    public final void addAssetItem(short x, short y, short width, short height, short itemId, int assetId) {
        this.addItem(new AnimationItem(x, y, width, height, 6, itemId, IdTable.getRecord((short) assetId), null));
    }

    public final void addAssetButtonItem(short x, short y, short width, short height, short itemId, int assetId, int iconSpriteId, int actionId, String text) {
        this.addItem(new AnimatedWidget(x, y, width, height, 7, itemId, actionId, IdTable.getRecord((short) assetId), iconSpriteId, text));
    }

    public final void addChoiceItem(short x, short y, short width, short height, short itemId, String shownText, int actionId, int priority, String value, String name) {
        this.addItem(new ChoiceItem(x, y, width, height, 8, itemId, actionId, priority, shownText, value, name));
    }

    public final void addToggleItem(short x, short y, short width, short height, short itemId, String title, String label, short labelX, short labelY,
            int onImageId, short onOffsetX, short onOffsetY, int offImageId, short offOffsetX, short offOffsetY) {
        this.addItem(new ToggleItem(x, y, width, height, 10, itemId, title, label, labelX, labelY, onImageId, onOffsetX, onOffsetY, offImageId, offOffsetX, offOffsetY));
    }

    public final void addListItem(short x, short y, short width, short height, short itemId, String name, int actionId, String label, short labelX,
            short labelY, int imageIndex, short imageX, short imageY) {
        this.addItem(new LabelItem(x, y, width, height, 11, itemId, name, actionId, label, labelX, labelY, imageIndex, imageX, imageY));
    }

    public final void addScrollingTextItem(short x, short y, short width, short height, short itemId, String text, byte direction, int speed, int padX, int padY,
            int labelWidth, int labelHeight, int startDelay, boolean running) {
        this.addItem(new ScrollingTextItem(x, y, width, height, 12, itemId, text, direction, speed, padX, padY, labelWidth, labelHeight, startDelay, running));
    }

    /**
     * Uses kind 1, the same number as addTextItem, and any nonzero filled means true; updateItems
     * never ticks these items.
     */
    public final void addRectItem(short x, short y, short width, short height, short itemId, int color, byte filled) {
        this.addItem(new RectItem(x, y, width, height, 1, itemId, color, filled != 0));
    }
}
