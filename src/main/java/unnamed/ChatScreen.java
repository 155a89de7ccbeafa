/*
 * Runs a chat panel with two display paths. The first is a scrolling list of up to 30 text lines
 * held in the inherited item array. The second is a five-slot message history shared by every
 * instance and drawn upward from a text anchor. addItem with type 1 appends a line, restacks the
 * older lines below it, can copy it into the history, and keeps the selection and scroll in view.
 * A separate static ticker shows text-table entry 1: loadCurrentText measures it, tickFade pauses,
 * scrolls or expires it, and paintText draws it at its current offset. Keys and pointer taps move
 * the selection, activate lines or run the panel's configured actions.
 */
package unnamed;

import zalbenix.main.ActionHandler;
import zalbenix.main.ClientSetup;
import zalbenix.main.ScreenStack;

import javax.microedition.lcdui.Graphics;

public final class ChatScreen extends ItemPanel {
    /**
     * Absolute top-left of the line area, computed by setBounds from the given offset, the panel
     * origin and the per-type insets; width and height size that area and serve as the visibility
     * window for lines.
     */
    private short screenX;
    private short screenY;
    private short width;
    private short height;

    /**
     * Number of lines in the list, capped at 30; kept separately from itemCount.
     */
    private byte lineCount;
    /**
     * Offsets added to every item's stored position when painting, hit-testing and scrolling;
     * changed only through moveBy.
     */
    private short scrollX;
    private short scrollY;

    /**
     * Index of the focused line, or -1 when nothing is focused.
     */
    private short selectedIndex;

    /**
     * Static, so all instances share one history; fixed at five slots, with messageCount slots in
     * use and the oldest at index 0.
     */
    private static String[] messages;
    private static short[] messageHeights;
    /**
     * How far above textY the history may reach when painted; recomputed in setTextPosition as
     * fontHeight times scale.
     */
    private short scrollLimit;
    private short textX;
    private short textY;
    /**
     * Sprite drawn behind history messages and the ticker, -1 for none; iconStep holds its height
     * and is used as the tiling band size.
     */
    private short iconId;
    private short iconStep;
    private static byte messageCount;
    /**
     * With the default of 5, the history area spans five font heights above textY.
     */
    private byte scale;

    /**
     * Time of the latest pushMessage or of the latest true result from isRefreshDue.
     */
    private static long lastMessageTime;

    /**
     * Ticker state: null means nothing is shown. textScroll is the horizontal draw offset, and a
     * fadeStartTime of 0 means the pause timer has not started.
     */
    private static String currentText;
    private static int textWidth;
    private static short textScroll = ClientSetup.viewWidth;
    private static boolean isLongText;
    private static long fadeStartTime;

    public ChatScreen(ScreenStack parent, int typeId, short x, short y, short width) {
        super(parent, typeId, x, y, width);

        this.screenX = 0;
        this.screenY = 0;
        this.width = 0;
        this.height = 0;
        this.lineCount = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.selectedIndex = -1;
        this.scrollLimit = 0;
        this.textX = 0;
        this.textY = 0;
        this.iconId = -1;
        this.iconStep = 0;
        this.scale = 5;

        // The history is static, so constructing any ChatScreen wipes the messages every other
        // instance shows.
        clearMessages();
    }

    public static void clearMessages() {
        messages = new String[5];
        messageHeights = new short[5];
        messageCount = 0;
    }

    /**
     * Shifts every message down one slot and drops the count; with an empty history it does
     * nothing.
     */
    public static void removeOldest() {
        if (messageCount > 0) {
            System.arraycopy(messages, 1, messages, 0, messageCount - 1);
            System.arraycopy(messageHeights, 1, messageHeights, 0, messageCount - 1);
            messageCount--;
        }
    }

    public static boolean hasMessages() {
        return messageCount > 0;
    }

    /**
     * Returns true at most once per 6000 ms while messages exist and restarts the window each
     * time; because pushMessage also resets the time, the first true comes at least 6 s after the
     * latest push.
     */
    public static boolean isRefreshDue() {
        if (messageCount <= 0) return false;
        long now = System.currentTimeMillis();
        if (now - lastMessageTime < 6000) return false;
        lastMessageTime = now;
        return true;
    }

    /**
     * Resets the whole ticker state before loading, so textScroll starts at 0 and the text begins
     * at the left edge. If the table has no entry 1, currentText is left as it was.
     */
    public static void loadCurrentText() {
        textWidth = 0;
        textScroll = 0;
        fadeStartTime = 0;
        isLongText = false;

        String text = TextTable.get(1);
        if (text == null) return;

        textWidth = RichText.measureWidth(text);
        currentText = text;

        // Only text wider than the view is scrolled; narrower text is just shown and then expired
        // by time.
        if (textWidth > ClientSetup.viewWidth) {
            isLongText = true;
        }
    }

    /**
     * For long text, a position of 0 acts as a pause. The first call starts the timer and returns,
     * and later calls return until 3000 ms pass. Then the timer restarts and scrolling begins, 3
     * pixels per call, until the text is fully off the left edge. Example: width 300 reaches -300
     * after 100 moving calls, and the next call clears it. Short text is cleared 3000 ms after the
     * first tick.
     */
    public static void tickFade() {
        if (currentText == null) return;

        if (isLongText) {
            if (textScroll == 0) {
                if (fadeStartTime == 0) {
                    fadeStartTime = System.currentTimeMillis();
                    return;
                } else if (System.currentTimeMillis() - fadeStartTime >= 3000) {
                    fadeStartTime = System.currentTimeMillis();
                } else {
                    return;
                }
            }

            if (textScroll + textWidth <= 0) {
                currentText = null;
                textScroll = 0;
                textWidth = 0;
                fadeStartTime = 0;
            } else {
                textScroll -= 3;
            }
        } else {
            if (fadeStartTime == 0) {
                fadeStartTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - fadeStartTime >= 3000) {
                currentText = null;
                textScroll = 0;
                textWidth = 0;
                fadeStartTime = 0;
            }
        }
    }

    /**
     * The icon, when set, covers the whole view behind the text; the text is drawn at the ticker
     * offset on row 0.
     */
    public final void paintText(Graphics g) {
        if (currentText == null) return;

        if (iconId != -1) {
            SpriteRegistry.drawSpriteRegion(g, iconId, 0, 0, 0, 0,
                    ClientSetup.viewWidth, ClientSetup.viewHeight);
        }

        RichText.drawWrappedText(g, currentText, textScroll, 0, 1000,
                ClientSetup.fontHeight, 0, 0,
                ClientSetup.viewWidth, ClientSetup.viewHeight);
    }

    /**
     * The height is measured at the view width before storing. When all five slots are full, the
     * oldest entry is shifted out and the new one takes slot 4, so the count stays at 5.
     */
    public static void pushMessage(String text) {
        short height = RichText.measureHeight(text, ClientSetup.viewWidth);
        if (messageCount != 5) {
            messages[messageCount] = text;
            // The value stored per message is its measured height at the view width;
            // paintMessages stacks messages by this value.
            messageHeights[messageCount] = height;
            messageCount++;
        } else {
            System.arraycopy(messages, 1, messages, 0, 4);
            System.arraycopy(messageHeights, 1, messageHeights, 0, 4);
            messages[4] = text;
            messageHeights[4] = height;
        }
        lastMessageTime = System.currentTimeMillis();
    }

    /**
     * Only messageType 1 does anything. newIndex is the slot addLinkItem is expected to fill,
     * which is lineCount or 29 once the list is full and item 0 has been dropped.
     */
    public final void addItem(String text, int actionId, boolean appendToHistory, int messageType) {
        if (messageType == 1) {
            short textHeight = RichText.measureHeight(text, this.width);
            byte newIndex = this.lineCount;
            if (newIndex < 0) newIndex = 0;
            // at most 30 lines are kept; the oldest one is dropped
            if (this.lineCount == 30) {
                newIndex = 30 - 1;
                removeItemAt(0);
            }
            addLinkItem(this.screenX, this.screenY, this.width, textHeight, (short)0, text, actionId, null);

            GameItem newest = this.items[newIndex];
            // The item at newIndex is placed at the top, at screenY. Each older item, at a lower index,
            // is stacked below the one after it, so the newest line is always on top.
            short nextY = (short)(newest.height + screenY);
            for(int i = newIndex - 1; i >= 0; --i) {
                this.items[i].y = nextY;
                nextY += this.items[i].height;
            }

            if (this.lineCount != 30) {
                ++this.lineCount;
            }

            if (appendToHistory) {
                pushMessage(text);
            }

            // When nothing is selected yet, the newest line becomes the selection.
            if (this.selectedIndex < 0) {
                this.selectedIndex = (short)(this.lineCount - 1);
            }

            // Lower indices sit lower on screen. A selection scrolled above the top therefore
            // walks toward index 0, and one below the bottom walks toward newer lines, until a
            // visible line is reached; scrollToItem then brings it fully into view.
            if (this.selectedIndex >= 0) {
                short itemY = this.items[this.selectedIndex].y;
                short itemHeight = this.items[this.selectedIndex].height;
                if (itemY + this.scrollY + itemHeight < this.screenY) {
                    while (itemY + this.scrollY + itemHeight < this.screenY && this.selectedIndex > 0) {
                        --this.selectedIndex;
                        if (this.selectedIndex > 0) {
                            itemY = this.items[this.selectedIndex].y;
                            itemHeight = this.items[this.selectedIndex].height;
                        }
                    }
                    this.scrollToItem(this.items[this.selectedIndex]);
                    return;
                }

                if (itemY + this.scrollY >= this.screenY + this.height) {
                    while (itemY + this.scrollY >= this.screenY + this.height
                            && this.selectedIndex < this.lineCount - 1) {
                        ++this.selectedIndex;
                        if (this.selectedIndex < this.lineCount - 1) {
                            itemY = this.items[this.selectedIndex].y;
                        }
                    }
                    this.scrollToItem(this.items[this.selectedIndex]);
                }
            }
        }

    }

    /**
     * Re-running setTextPosition keeps scrollLimit in step with the new scale.
     */
    public final void setScale(int scale) {
        this.scale = (byte)scale;
        this.setTextPosition(this.textX, this.textY);
    }

    /**
     * The array grows in steps of 10. Owner and page are set before the item is stored, and
     * itemCount counts every stored item, not just chat lines.
     */
    protected final void addItem(GameItem item) {
        if (this.items == null) {
            this.items = new GameItem[10];
        } else if (this.items.length == this.itemCount) {
            GameItem[] newItems = new GameItem[this.itemCount + 10];
            System.arraycopy(this.items, 0, newItems, 0, this.itemCount);
            this.items = newItems;
        }

        item.owner = this;
        item.setPage(this.game);
        this.items[this.itemCount] = item;
        ++this.itemCount;
    }

    public final void setBounds(short x, short y, short width, short height) {
        this.screenX = (short)(x + this.originX + ItemTable.leftInsets[this.typeIndex]);
        this.screenY = (short)(y + this.originY + ItemTable.topInsets[this.typeIndex]);
        this.width = width;
        this.height = height;
    }

    public final void setTextPosition(short x, short y) {
        this.textX = x;
        this.textY = y;
        // Depends on scale, so setScale calls this again.
        this.scrollLimit = (short)(ClientSetup.fontHeight * this.scale);
    }

    /**
     * The sprite height becomes the band size that paintMessages uses for tall messages.
     */
    public final void setIcon(int iconId) {
        this.iconId = (short)iconId;
        this.iconStep = SpriteRegistry.getSpriteHeight(this.iconId);
    }

    /**
     * Removing index 0 lineCount times empties the line list from the front before the base class
     * disposes the panel.
     */
    public final void dispose() {
        for(int i = 0; i < this.lineCount; ++i) {
            this.removeItemAt(0);
        }

        this.lineCount = 0;
        this.selectedIndex = -1;
        super.dispose();
    }

    /**
     * Draws newest first, moving upward from textY: each message's top is the previous top minus
     * its height. It stops once a message would start above textY minus scrollLimit. Example:
     * textY 200, limit 60 (12 by 5), heights from newest 12, 24, 12, 24 give tops 188, 164 and
     * 152, and the fourth (128) is skipped.
     */
    public final void paintMessages(Graphics g) {
        int y = this.textY;

        for(int i = messageCount - 1; i >= 0 && y - messageHeights[i] >= this.textY - this.scrollLimit; --i) {
            y -= messageHeights[i];
            if (this.iconId != -1) {
                // A single-line message gets one icon strip; taller ones are tiled in iconStep
                // bands.
                if (messageHeights[i] == ClientSetup.fontHeight) {
                    SpriteRegistry.drawSpriteRegion(g, this.iconId, this.textX, y - 1,
                            this.textX, y - 1, ClientSetup.viewWidth, messageHeights[i]);
                } else if (this.iconStep > 0) {
                    // tile the icon vertically over the whole message height
                    int bands = messageHeights[i] / this.iconStep;
                    // The band count is rounded up, so height 30 with iconStep 12 gives 3 bands.
                    // Each band's drawn height is the remaining height from its top.
                    if (messageHeights[i] % this.iconStep != 0) {
                        ++bands;
                    }

                    for(int part = 0; part < bands; ++part) {
                        SpriteRegistry.drawSpriteRegion(g, this.iconId, this.textX, y + part
                                * this.iconStep - 1, this.textX, y + part * this.iconStep
                                - 1, ClientSetup.viewWidth, messageHeights[i]
                                - part * this.iconStep);
                    }
                }
            }

            RichText.drawTextBox(g, messages[i], this.textX, y, ClientSetup.viewWidth, messageHeights[i]);
        }

    }

    /**
     * The cursor is refreshed only while this panel is the top page.
     */
    public final void updateItems() {
        if (this.game.peekPage() == this) {
            ClientSetup.updateCursor();
        }

    }

    /**
     * Paint order matters. The clip and background come first. The focus fill goes under the text,
     * and the lines follow. The edge sprites and focus outline go on top, then the labels, and the
     * child panels are painted last.
     */
    public final void paint(Graphics g) {
        int i;
        if (this.typeIndex >= 0 && this.typeIndex < ItemTable.entryCount) {
            g.setClip(this.originX, this.originY, ItemTable.panelWidths[this.typeIndex], ItemTable.panelHeights[this.typeIndex]);
            if (this.backColor > 0) {
                SpriteRegistry.fillRect(g, this.backColor, this.originX, this.originY,
                        ItemTable.panelWidths[this.typeIndex], ItemTable.panelHeights[this.typeIndex]);
            }

            if (this.background != null) {
                this.background.paintRegion(g, this.originX, this.originY, this.originX, this.originY, ItemTable.panelWidths[this.typeIndex] + this.originX, ItemTable.panelHeights[this.typeIndex] + this.originY);
            }
        }

        if (this.lineCount != 0) {
            if (this.drawFocus && this.lineCount > 0 && this.selectedIndex >= 0 && this.game.peekPage() == this) {
                SpriteRegistry.fillClippedRect(g, ClientSetup.backColor, this.items[this.selectedIndex].x - 1
                                + this.scrollX, this.items[this.selectedIndex].y - 1 + this.scrollY,
                        this.items[this.selectedIndex].width + 1, this.items[this.selectedIndex].height
                                + 1, this.screenX, this.screenY, this.width, this.height);
            }

            int lineY;
            TextItem line;

            for(i = this.lineCount - 1; i >= 0; --i) {
                line = (TextItem)this.items[i];
                lineY = line.y + this.scrollY;
                short lineHeight = line.height;
                // Lines are drawn only when they overlap the visible band vertically, clipped to
                // the line area.
                if (lineY + lineHeight >= this.screenY && lineY < this.screenY + this.height) {
                    RichText.drawWrappedText(g, line.shownText, this.screenX, lineY, this.width, lineHeight,
                            this.screenX, this.screenY, this.screenX + this.width,
                            this.screenY + this.height);
                }
            }
        }

        if (this.typeIndex >= 0 && this.typeIndex < ItemTable.entryCount) {
            short spriteSize;
            int left;
            if (ItemTable.leftEdgeSprites[this.typeIndex] != -1) {
                SpriteRegistry.drawSpriteRegion(g, ItemTable.leftEdgeSprites[this.typeIndex],
                        this.originX, this.originY, this.originX, this.originY,
                        this.originX + SpriteRegistry.getSpriteWidth(ItemTable.leftEdgeSprites[this.typeIndex]), ItemTable.panelHeights[this.typeIndex]);
            }

            if (ItemTable.rightEdgeSprites[this.typeIndex] != -1) {
                spriteSize = SpriteRegistry.getSpriteWidth(ItemTable.rightEdgeSprites[this.typeIndex]);
                left = this.originX + ItemTable.panelWidths[this.typeIndex] - spriteSize;
                short top = this.originY;
                SpriteRegistry.drawSpriteRegion(g, ItemTable.rightEdgeSprites[this.typeIndex], left, top, left, top, spriteSize, ItemTable.panelHeights[this.typeIndex]);
            }

            if (ItemTable.topEdgeSprites[this.typeIndex] != -1) {
                SpriteRegistry.drawSpriteRegion(g, ItemTable.topEdgeSprites[this.typeIndex],
                        this.originX, this.originY, this.originX, this.originY, ItemTable.panelWidths[this.typeIndex], this.originY
                                + SpriteRegistry.getSpriteHeight(ItemTable.topEdgeSprites[this.typeIndex]));
            }

            if (ItemTable.bottomEdgeSprites[this.typeIndex] != -1) {
                spriteSize = SpriteRegistry.getSpriteHeight(ItemTable.bottomEdgeSprites[this.typeIndex]);
                left = this.originX;
                int top = this.originY + ItemTable.panelHeights[this.typeIndex] - spriteSize;
                SpriteRegistry.drawSpriteRegion(g, ItemTable.bottomEdgeSprites[this.typeIndex], left, top, left, top, ItemTable.panelWidths[this.typeIndex], spriteSize);
            }

            if (this.drawFocus && this.lineCount > 0 && this.selectedIndex >= 0 && this.game.peekPage() == this) {
                SpriteRegistry.drawRect(g, 12632256, this.items[this.selectedIndex].x - 1
                                + this.scrollX, this.items[this.selectedIndex].y - 1 + this.scrollY,
                        this.items[this.selectedIndex].width + 1, this.items[this.selectedIndex].height
                                + 1);
            }

            if (this.labels != null) {
                for(int labelIndex = 0; labelIndex < this.labels.length; ++labelIndex) {
                    String str;
                    // "{@}<id>" labels are looked up in the text table
                    if ((str = this.labels[labelIndex]).length() > 3 && str.startsWith("{@}")) {
                        int textId = Integer.parseInt(str.substring(3));
                        str = TextTable.get(textId);
                    }

                    if (str != null) {
                        // labelPositions packs x in the high 16 bits and y in the low 16, both
                        // relative to the origin; for example 0x0014000A gives x 20, y 10.
                        RichText.drawTextBox(g, str, (this.labelPositions[labelIndex] >> 16
                                & '\uffff') + this.originX, (this.labelPositions[labelIndex] & '\uffff')
                                + this.originY, ItemTable.panelWidths[this.typeIndex] + this.originX,
                                ItemTable.topInsets[this.typeIndex] + this.originY);
                    }
                }
            }
        }

        if (this.children != null) {
            for(i = 0; i < this.children.size(); ++i) {
                ((ItemPanel)this.children.elementAt(i)).paint(g);
            }
        }

    }

    /**
     * Scans from the last item backward and stops at the first item with a negative itemId, so
     * items before it are never hit-tested; returns -1 when nothing under the pointer is found.
     */
    protected final int findHitItem() {
        int index = this.itemCount - 1;
        GameItem item = null;

        while(index >= 0) {
            item = this.items[index];
            if (item.itemId < 0) {
                break;
            }

            if (GameContext.isPointerInRect(item.x + this.scrollX, item.y + this.scrollY, item.width, item.height)) {
                return index;
            }

            --index;
        }

        return -1;
    }

    /**
     * Tapping the line that is already selected activates it if it is Updatable; tapping another
     * line selects it and scrolls to it. The pointer is cleared in every case.
     */
    public final void onFire(int x, int y) {
        int index = this.findHitItem();

        if (index != -1) {
            if (this.selectedIndex != -1 && this.selectedIndex == index) {
                if (this.items[index] instanceof Updatable) {
                    ((Updatable)this.items[index]).update();
                }
            } else {
                this.selectedIndex = (short)index;
                this.scrollToItem(this.items[this.selectedIndex]);
            }
        }
        GameContext.clearPointer();
    }

    /**
     * Keys 0, 2, 4 and 5 move to a newer line, which sits higher on screen, and stop at the
     * newest. Keys 1, 3, 6 and 7 move to an older line and wrap from index 0 to the newest.
     * Nothing moves until repeatReady allows it.
     */
    public final void handleKey(int key) {
        this.setDirection(key);
        switch (key) {
            case 0, 2, 4, 5 -> {
                if (this.repeatReady()) {
                    if (this.selectedIndex < this.lineCount - 1) {
                        ++this.selectedIndex;
                        this.scrollToItem(this.items[this.selectedIndex]);
                    }
                    return;
                }
            }
            case 1, 3, 6, 7 -> {
                if (this.repeatReady()) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                        this.scrollToItem(this.items[this.selectedIndex]);
                    } else if (this.selectedIndex == 0) {
                        this.selectedIndex = (short)(this.lineCount - 1);
                        this.scrollToItem(this.items[this.selectedIndex]);
                    }
                    return;
                }
            }
            // Activates the selected line; without a selection the key is ignored.
            case 8, 14 -> {
                if (!(this.selectedIndex < 0)) {
                    ((TextItem) this.items[this.selectedIndex]).update();
                }
            }
            // Runs the panel action when it is positive; otherwise it behaves like key 8.
            case 9 -> {
                if (this.actionId > 0) {
                    ActionHandler.getInstance();
                    ActionHandler.handleAction(this.actionId);
                } else {
                    this.handleKey(8);
                }
            }
            // A non-negative backAction is run, Integer.MIN_VALUE pops the page, and any other
            // negative value does nothing.
            case 10 -> {
                if (this.backAction >= 0) {
                    ActionHandler.getInstance();
                    ActionHandler.handleAction(this.backAction);
                } else if (this.backAction == Integer.MIN_VALUE) {
                    this.game.popPage();
                }
            }
        }

    }

    public final String getFocusName() {
        return "{Cffffff}左键发言";
    }

    /**
     * Acts only while this panel's stage is the top page. It shifts vertically just enough to show
     * the item. Example: screenY 40, height 100, scrollY 0: an item at y 20 shifts by 20; an item
     * at y 150 with height 12 shifts by 140-162 = -22.
     */
    public final void scrollToItem(GameItem item) {
        if (this.stage != this.game.topPageId()) {
            return;
        }

        // an item that already covers the whole view is not scrolled
        if (item.y + this.scrollY < this.screenY
                && item.y + item.height + this.scrollY > this.height + this.screenY) {
            return;
        }

        // Items as tall as the view or taller are never moved.
        if (item.height < this.height) {
            int shift = 0;
            if (item.y + this.scrollY < this.screenY) {
                shift = this.screenY - item.y - this.scrollY;
            } else if (item.y + item.height + this.scrollY > this.height + this.screenY) {
                shift = this.height + this.screenY - item.y - item.height - this.scrollY;
            }

            this.moveBy(0, shift);
        }
    }

    /**
     * Offsets accumulate without any clamping.
     */
    public final void moveBy(int dx, int dy) {
        scrollX += dx;
        scrollY += dy;
    }
}
