/*
 * Plays a battle scene over the tile map: the static slots vector holds one Animation per
 * position-table entry, and per-instance parallel queues hold timed commands that updateItems runs
 * one at a time from the head. Each command type keeps its own payload arrays, consumed in the
 * same first-in order as commandTypes, and a command's delay is the number of ticks to wait after
 * it runs. A static mode switches between slot mode (item panel, input, countdown), wait mode
 * (count-up) and play mode (messages and an effect overlay), and paint draws what the current mode
 * shows. Slots, position table, timer and mode are static and shared by every instance.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import zalbenix.main.ClientSetup;
import zalbenix.main.GameScreen;
import zalbenix.main.ScreenStack;

public final class BattleScene extends ItemPanel {

    /**
     * Command type codes stored in commandTypes; each selects which payload arrays updateItems
     * reads and trims when that command reaches the head of the queue.
     */
    private static final byte CMD_SLOT = 0;
    private static final byte CMD_EFFECT = 1;
    private static final byte CMD_MESSAGE = 2;
    private static final byte CMD_NAME = 3;
    private static final byte CMD_TARGET = 4;

    /**
     * Values of the shared mode field: slot mode shows the item panel and counts down, wait mode
     * counts up, play mode runs queued commands and shows messages.
     */
    private static final byte MODE_SLOTS = 1;
    private static final byte MODE_WAIT = 2;
    private static final byte MODE_PLAY = 3;

    /**
     * Initial capacity of recentIds.
     */
    private static final int HISTORY_CAP = 40;

    /**
     * One Animation per position-table entry, indexed by slot id; null entries are skipped when
     * painting and updating. Shared by every BattleScene.
     */
    private static Vector slots = null;

    /**
     * Packed screen positions, x in the high 16 bits and y in the low 16; its length fixes how
     * many slots exist.
     */
    private static int[] positionTable = null;
    /**
     * Ticks still to wait before the next queued command runs; loaded from the delay of each
     * command as it runs.
     */
    private byte delayTicks = 0;
    /**
     * commandDelays and commandTypes are parallel and hold commandCount pending commands, with the
     * head at index 0.
     */
    private byte[] commandDelays = null;
    private byte[] commandTypes = null;
    private byte commandCount = 0;
    /**
     * Payload of CMD_SLOT commands: which slot and the value to apply, slotCount entries long, in
     * the same order as the slot commands.
     */
    private byte[] slotIndices = null;
    private byte[] slotValues = null;
    private byte slotCount = 0;
    /**
     * Effect sprite started by the last CMD_EFFECT; overlayActive turns false once it reports
     * finished.
     */
    private SpriteSlot overlay = null;
    private boolean overlayActive = false;
    private short[] effectIds = null;
    private byte[] effectPositions = null;
    private byte effectCount = 0;
    private byte[] targetIds = null;
    private short[] targetWidths = null;
    private short[] targetXs = null;
    private short[] targetYs = null;
    private byte targetCount = 0;
    /**
     * textPositions and textQueue hold CMD_MESSAGE payloads not yet shown; messageQueue with
     * messagePositions and messageTimers holds the shown ones, each timer counting ticks since its
     * message appeared.
     */
    private byte[] textPositions = null;
    private Vector textQueue = new Vector();
    private Vector messageQueue = new Vector();
    private byte[] messagePositions = null;
    private byte[] messageTimers = null;
    /**
     * CMD_NAME payloads: nameIds[i] pairs with the string at nameQueue index i.
     */
    private short[] nameIds = null;
    private Vector nameQueue = new Vector();
    /**
     * Two-digit timer: baseMinutes and baseSeconds are the tens and units digits the countdown
     * starts from, minutesLeft and secondsLeft the digits shown in slot mode, and tenthsCarry and
     * tenthsLeft the tens and units of the wait-mode count-up.
     */
    private static byte baseMinutes = 2;
    private static byte baseSeconds = 0;
    private static byte minutesLeft = 0;
    private static byte secondsLeft = 0;
    private static byte tenthsLeft = 0;
    private static byte tenthsCarry = 0;
    /**
     * Starts in play mode; the resetQueues call in the constructor switches it to slot mode.
     */
    public static byte mode = 3;
    /**
     * Time of the last one-second tick; zero makes the next check pass at once.
     */
    private static long lastTickTime = 0L;
    /**
     * Widget ids recorded by addRecent, with recentCount entries in use.
     */
    private static int[] recentIds = new int[HISTORY_CAP];
    private static int recentCount = 0;
    /**
     * Set by control code 124 and cleared by resetQueues and by control code 125.
     */
    public static boolean inBattle = false;
    public static boolean timeUp = false;
    /**
     * Sprite and sizes used to draw the timer digits; iconId -1 means no digits are drawn.
     */
    public static int iconId = -1;
    /**
     * Height of the panel's top edge sprite, set by resetQueues; it sizes the top edge region and
     * pushes the timer digits down.
     */
    public static int hpBarY = -1;
    public static int focusIndex = -1;
    public static byte iconWidth = -1;
    public static byte iconHeight = -1;
    public static byte iconSpacing = -1;

    /**
     * Loaded lazily from /res/wait.png; its width and height stay zero while it is not loaded.
     */
    private Image waitImage = null;
    private int waitImageWidth = 0;
    private int waitImageHeight = 0;

    /**
     * Source region of mapImage drawn by paint, set by prepareBackground; updateItems overrides
     * mapViewHeight every tick according to mode.
     */
    private static int mapViewX = -1;
    private static int mapViewY = -1;
    public static int mapViewHeight = 0;
    private static int mapViewWidth = 0;
    private static Image mapImage = null;

    public BattleScene(ScreenStack game, int level, short id) {
        this.stage = level;
        // Finds the ItemTable row whose id matches; with no match typeIndex keeps the value
        // ItemPanel gave it. The lookup must come before resetQueues, which reads that row's top
        // edge sprite.
        for (byte i = 0; i < ItemTable.entryCount; i++) {
            if (id == ItemTable.ids[i]) {
                this.typeIndex = i;
                break;
            }
        }
        this.game = game;
        resetQueues();
    }

    /**
     * Resets slots to one null entry per position, so slot ids run from 0 to table.length - 1 and
     * elementAt and setElementAt work for each of them; a table of 6 positions gives slot ids 0 to
     * 5.
     */
    public static void setPositionTable(int[] table) {
        positionTable = table;
        int size = table.length;
        slots = new Vector(size);
        for (int i = 0; i < size; i++) {
            slots.addElement(null);
        }
    }

    /**
     * Splits the value into two decimal digits: 25 gives baseMinutes 2 and baseSeconds 5, and the
     * countdown shows them at once. Values from 1280 up wrap when the tens are cast to byte.
     */
    public static void setInitialTimer(int totalSeconds) {
        baseMinutes = (byte) (totalSeconds / 10);
        secondsLeft = baseSeconds = (byte) (totalSeconds % 10);
        minutesLeft = baseMinutes;
    }

    public static void setMode(byte value) {
        if (mode != value) {
            mode = value;
        }
    }

    /**
     * Empties every command and payload queue with fresh 9-entry arrays, restores the countdown to
     * its base digits and returns to slot mode; delayTicks and overlayActive are left as they are.
     */
    public final void resetQueues() {
        overlay = null;
        commandDelays = new byte[9];
        commandTypes = new byte[9];
        commandCount = 0;
        slotIndices = new byte[9];
        slotValues = new byte[9];
        slotCount = 0;
        effectIds = new short[9];
        effectPositions = new byte[9];
        effectCount = 0;
        textPositions = new byte[9];
        textQueue.removeAllElements();
        nameIds = new short[9];
        nameQueue.removeAllElements();
        targetIds = new byte[9];
        targetWidths = new short[9];
        targetXs = new short[9];
        targetYs = new short[9];
        targetCount = 0;
        messageQueue.removeAllElements();
        messagePositions = new byte[9];
        messageTimers = new byte[9];
        minutesLeft = baseMinutes;
        secondsLeft = baseSeconds;
        setMode(MODE_SLOTS);
        inBattle = false;
        // hpBarY changes only when this row has a top edge sprite; otherwise the previous static
        // value remains.
        if (typeIndex >= 0 && ItemTable.topEdgeSprites[typeIndex] != -1) {
            hpBarY = SpriteRegistry.getSpriteHeight(ItemTable.topEdgeSprites[typeIndex]);
        }
        // Stays -1 until prepareBackground computes the next view region.
        mapViewX = -1;
        mapViewY = -1;
        // Loading here makes the wait image height available to the digit layout in slot mode,
        // before wait mode ever paints.
        loadWaitImage();
    }

    /**
     * Any Animation already in slot id is disposed before it is replaced. id must be below the
     * size passed to setPositionTable.
     */
    public static void addSlot(byte id, short[][] spriteIds, byte[][] offsetXs, byte[][] offsetYs, short[][] frameSetIds, byte originX, byte originY) {
        Animation entry = new Animation(id, spriteIds, offsetXs, offsetYs, frameSetIds, originX, originY);
        Animation old;
        if ((old = (Animation) slots.elementAt(id)) != null) {
            old.dispose();
        }
        slots.setElementAt(entry, id);
    }

    /**
     * Returns null for an empty slot; index must be below slots.size().
     */
    private static Animation getSlot(int index) {
        return (Animation) slots.elementAt(index);
    }

    public static void setSlotHidden(int index, boolean hidden) {
        Animation slot;
        if ((slot = getSlot(index)) != null) {
            slot.hidden = hidden;
        }
    }

    /**
     * Appends a CMD_SLOT: delay and type go at position commandCount, slot and value at slotCount,
     * keeping both queues in step. Values 123 to 127 are control codes in updateItems; any other
     * value becomes the slot animation's next frame.
     */
    public final void queueSlot(byte delay, byte slotIndex, byte value) {
        commandDelays = ArrayUtil.insert(commandDelays, commandCount, delay);
        commandTypes = ArrayUtil.insert(commandTypes, commandCount, CMD_SLOT);
        slotIndices = ArrayUtil.insert(slotIndices, slotCount, slotIndex);
        slotValues = ArrayUtil.insert(slotValues, slotCount, value);
        commandCount++;
        slotCount++;
    }

    /**
     * Appends a CMD_EFFECT; position is an index into the position table, turned into coordinates
     * only when the effect starts.
     */
    public final void queueEffect(byte delay, byte position, short effectId) {
        commandDelays = ArrayUtil.insert(commandDelays, commandCount, delay);
        commandTypes = ArrayUtil.insert(commandTypes, commandCount, CMD_EFFECT);
        effectIds = ArrayUtil.insert(effectIds, effectCount, effectId);
        effectPositions = ArrayUtil.insert(effectPositions, effectCount, position);
        commandCount++;
        effectCount++;
    }

    /**
     * Appends a CMD_MESSAGE; the text waits in textQueue until its command reaches the head, then
     * moves to messageQueue.
     */
    public final void queueMessage(byte delay, byte position, String message) {
        commandDelays = ArrayUtil.insert(commandDelays, commandCount, delay);
        commandTypes = ArrayUtil.insert(commandTypes, commandCount, CMD_MESSAGE);
        textPositions = ArrayUtil.insert(textPositions, textQueue.size(), position);
        commandCount++;
        textQueue.addElement(message);
    }

    /**
     * Appends a CMD_NAME whose string is stored in TextTable under id when the command runs.
     */
    public final void queueName(byte delay, short id, String name) {
        commandDelays = ArrayUtil.insert(commandDelays, commandCount, delay);
        commandTypes = ArrayUtil.insert(commandTypes, commandCount, CMD_NAME);
        nameIds = ArrayUtil.insert(nameIds, nameQueue.size(), id);
        commandCount++;
        nameQueue.addElement(name);
    }

    /**
     * Appends a CMD_TARGET; an x or y of -1 leaves that coordinate of the matching item unchanged.
     */
    public final void queueTarget(byte delay, byte id, short width, short x, short y) {
        commandDelays = ArrayUtil.insert(commandDelays, commandCount, delay);
        commandTypes = ArrayUtil.insert(commandTypes, commandCount, CMD_TARGET);
        targetIds = ArrayUtil.insert(targetIds, targetCount, id);
        targetWidths = ArrayUtil.insert(targetWidths, targetCount, width);
        targetXs = ArrayUtil.insert(targetXs, targetCount, x);
        targetYs = ArrayUtil.insert(targetYs, targetCount, y);
        commandCount++;
        targetCount++;
    }

    /**
     * Draws in layers: map region, visible slot animations, the content of the current mode, then
     * child panels on top.
     */
    public final void paint(Graphics g) {
        // Centres the map when the view is wider: viewWidth 240 and mapPixelWidth 200 give 20.
        // When the map is wider this is negative and unused, as the map is drawn at x 0.
        int xOffset = (ClientSetup.viewWidth - GameScreen.mapPage.mapPixelWidth) / 2;

        // Refreshes mapImage first if a redraw was requested.
        prepareBackground();
        if (mapImage != null) {
            if (ClientSetup.viewWidth > GameScreen.mapPage.mapPixelWidth) {
                SpriteRegistry.drawImageRegion(g, mapImage, xOffset, 0,
                        mapViewX, mapViewY,
                        mapViewWidth, mapViewHeight,
                        0);
            } else {
                SpriteRegistry.drawImageRegion(g, mapImage, 0, 0,
                        mapViewX, mapViewY,
                        mapViewWidth, mapViewHeight,
                        0);
            }
        }
        Animation anim = null;

        for (int i = 0; i < slots.size(); i++) {
            if ((anim = (Animation) slots.elementAt(i)) != null) {
                // Slots are drawn only when hidden is false; setSlotHidden(true) and command 125
                // therefore hide them.
                if (!anim.hidden) {
                    anim.paint(g);
                }
            }
        }

        if (mode == MODE_PLAY) {

            // Runs from the newest message back to the oldest, so older ones are drawn over newer
            // ones; each is raised by its timer, one pixel per tick of age.
            for (int i = messageQueue.size() - 1; i >= 0; i--) {
                RichText.drawTextBox(g, (String) messageQueue.elementAt(i), getPositionX(messagePositions[i]),
                        getPositionY(messagePositions[i]) - messageTimers[i],
                        150, 130);
            }

            // The overlay is drawn at the coordinates set when its effect command ran.
            if (overlayActive) {
                if (overlay != null) {
                    overlay.paint(g, overlay.x, overlay.y);
                }
            }
        } else if (mode == MODE_SLOTS) {

            // Items are drawn at the panel origin plus this row's left and top insets.
            if (itemCount > 0) {

                int px = originX + ItemTable.leftInsets[typeIndex];
                int py = originY + ItemTable.topInsets[typeIndex];

                for (int j = 0; j < itemCount; j++) {
                    paintItem(g, items[j], px, py);
                }
            }
            // Puts an arrow at the centre of the focused item, only for the listed kinds and only
            // while this scene is the top page.
            if (drawFocus) {
                if (focusItem != null && game.peekPage() == this) {

                    short ix = focusItem.x;
                    short iy = focusItem.y;
                    short iw = focusItem.width;
                    short ih = focusItem.height;
                    switch (focusItem.kind) {
                        case 3:
                        case 4:
                        case 5:
                        case 8:
                        case 10:
                        case 11:
                            ClientSetup.drawArrow(g, originX + ix + iw / 2,
                                    originY + iy + ih / 2);
                            break;
                        default:
                            break;
                    }
                }
            }

            // typeIndex is range-checked here, but ItemTable.leftInsets above is indexed without a
            // check whenever itemCount > 0.
            if (typeIndex >= 0 && typeIndex < ItemTable.entryCount) {

                int edgeWidth = 0;
                int footY = 0;
                int footX = 0;
                int edgeX = 0;

                // Left edge spans panelHeights; its width argument is originX plus the sprite
                // width.
                if (ItemTable.leftEdgeSprites[typeIndex] != -1) {
                    SpriteRegistry.drawSpriteRegion(g, ItemTable.leftEdgeSprites[typeIndex],
                            originX, originY,
                            originX, originY,
                            originX + SpriteRegistry.getSpriteWidth(ItemTable.leftEdgeSprites[typeIndex]),
                            ItemTable.panelHeights[typeIndex]);

                }
                if (ItemTable.rightEdgeSprites[typeIndex] != -1) {
                    edgeWidth = SpriteRegistry.getSpriteWidth(ItemTable.rightEdgeSprites[typeIndex]);
                    // Placed so the edge ends at originX + panelWidths: panel width 200 and edge
                    // width 8 put it at originX + 192.
                    SpriteRegistry.drawSpriteRegion(g, ItemTable.rightEdgeSprites[typeIndex],
                            edgeX = originX + ItemTable.panelWidths[typeIndex] - edgeWidth, originY,
                            edgeX, originY,
                            edgeWidth,
                            ItemTable.panelHeights[typeIndex]);
                }
                // The top edge spans panelWidths with a height argument of originY + hpBarY,
                // hpBarY being this sprite's height from resetQueues.
                if (ItemTable.topEdgeSprites[typeIndex] != -1) {

                    SpriteRegistry.drawSpriteRegion(g, ItemTable.topEdgeSprites[typeIndex],
                            originX, originY,
                            originX, originY,
                            ItemTable.panelWidths[typeIndex],
                            originY + hpBarY);
                }
                if (ItemTable.bottomEdgeSprites[typeIndex] != -1) {
                    int rw = SpriteRegistry.getSpriteWidth(ItemTable.bottomEdgeSprites[typeIndex]);
                    int rh = SpriteRegistry.getSpriteHeight(ItemTable.bottomEdgeSprites[typeIndex]);
                    // Drawn at its own size against the panel bottom: panel height 120 and sprite
                    // height 10 give originY + 110.
                    SpriteRegistry.drawSpriteRegion(g, ItemTable.bottomEdgeSprites[typeIndex],
                            footX = originX,
                            footY = originY + ItemTable.panelHeights[typeIndex] - rh, footX, footY,
                            rw,
                            rh);
                }
            }
            // Countdown digits share a y of 20 + twice the wait image height + hpBarY, so 16 and
            // 12 give 64. The tens digit sits left of halfWidth by iconSpacing, the units digit
            // right of it, and in each call the two x values differ by iconWidth times the digit.
            if (iconId != -1) {
                short halfW = ClientSetup.halfWidth;

                SpriteRegistry.drawSpriteRegion(g, iconId,
                        halfW - iconWidth * minutesLeft - iconSpacing, 20 + (waitImageHeight << 1) + hpBarY, halfW - iconSpacing,
                        20 + (waitImageHeight << 1) + hpBarY,
                        iconWidth,
                        iconHeight);
                SpriteRegistry.drawSpriteRegion(g, iconId,
                        halfW - iconWidth * secondsLeft + iconSpacing, 20 + (waitImageHeight << 1) + hpBarY, halfW + iconSpacing,
                        20 + (waitImageHeight << 1) + hpBarY,
                        iconWidth,
                        iconHeight);
            }

        } else if (mode == MODE_WAIT) {
            // Wait mode draws the same frame as slot mode but with the top edge's full sprite
            // height, and no items or focus arrow.
            if (typeIndex >= 0 && typeIndex < ItemTable.entryCount) {
                int edgeWidth = 0;
                int footY = 0;
                int footX = 0;
                int edgeX = 0;
                if (ItemTable.leftEdgeSprites[typeIndex] != -1) {
                    SpriteRegistry.drawSpriteRegion(g, ItemTable.leftEdgeSprites[typeIndex],
                            originX, originY,
                            originX, originY,
                            originX + SpriteRegistry.getSpriteWidth(ItemTable.leftEdgeSprites[typeIndex]),
                            ItemTable.panelHeights[typeIndex]);

                }
                if (ItemTable.rightEdgeSprites[typeIndex] != -1) {
                    edgeWidth = SpriteRegistry.getSpriteWidth(ItemTable.rightEdgeSprites[typeIndex]);
                    SpriteRegistry.drawSpriteRegion(g, ItemTable.rightEdgeSprites[typeIndex],
                            edgeX = originX + ItemTable.panelWidths[typeIndex] - edgeWidth, originY,
                            edgeX, originY,
                            edgeWidth,
                            ItemTable.panelHeights[typeIndex]);
                }
                if (ItemTable.topEdgeSprites[typeIndex] != -1) {
                    SpriteRegistry.drawSpriteRegion(g, ItemTable.topEdgeSprites[typeIndex],
                            originX, originY,
                            originX, originY,
                            ItemTable.panelWidths[typeIndex],
                            originY + SpriteRegistry.getSpriteHeight(ItemTable.topEdgeSprites[typeIndex]));
                }
                if (ItemTable.bottomEdgeSprites[typeIndex] != -1) {
                    int rw = SpriteRegistry.getSpriteWidth(ItemTable.bottomEdgeSprites[typeIndex]);
                    int rh = SpriteRegistry.getSpriteHeight(ItemTable.bottomEdgeSprites[typeIndex]);
                    SpriteRegistry.drawSpriteRegion(g, ItemTable.bottomEdgeSprites[typeIndex],
                            footX = originX,
                            footY = originY + ItemTable.panelHeights[typeIndex] - rh, footX, footY,
                            rw,
                            rh);
                }
            }
            if (iconId != -1) {
                short halfW = ClientSetup.halfWidth;

                // Draws the wait image centred on halfWidth at y 10 + its height; a failed earlier
                // load is retried here.
                if (loadWaitImage() != null) {

                    SpriteRegistry.drawImageRegion(g, waitImage, halfW - waitImageWidth / 2, 10 + waitImageHeight, 0, 0,
                            waitImageWidth,
                            waitImageHeight,
                            0);
                }
                // Same digit layout as the countdown, showing the count-up tenthsCarry and
                // tenthsLeft instead.
                SpriteRegistry.drawSpriteRegion(g, iconId,
                        halfW - iconWidth * tenthsCarry - iconSpacing, 20 + (waitImageHeight << 1) + hpBarY, halfW - iconSpacing,
                        20 + (waitImageHeight << 1) + hpBarY,
                        iconWidth,
                        iconHeight);
                SpriteRegistry.drawSpriteRegion(g, iconId,
                        halfW - iconWidth * tenthsLeft + iconSpacing, 20 + (waitImageHeight << 1) + hpBarY, halfW + iconSpacing,
                        20 + (waitImageHeight << 1) + hpBarY,
                        iconWidth,
                        iconHeight);
            }
        }

        if (children != null) {

            for (int i = 0; i < children.size(); i++) {
                ((ItemPanel) children.elementAt(i)).paint(g);
            }
        }

        // Leaves the clip covering the whole view for whatever draws next.
        SpriteRegistry.setClipRect(g, 0, 0, ClientSetup.viewWidth,
                ClientSetup.viewHeight);
    }

    /**
     * Loads the image once; after an IOException it stays null with zero width and height, and the
     * next call tries again.
     */
    private Image loadWaitImage() {
        if (waitImage == null) {
            try {
                waitImage = Image.createImage("/res/wait.png");
                waitImageWidth = waitImage.getWidth();
                waitImageHeight = waitImage.getHeight();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (waitImage == null) {
            waitImageWidth = 0;
            waitImageHeight = 0;
        }
        return waitImage;
    }

    /**
     * One tick: choose the mode, advance the timer, update slots, messages and overlay, then wait
     * on or run the head command.
     */
    public final void updateItems() {
        // Any pending command or delay forces play mode, so a command queued in slot or wait mode
        // starts playback on the next tick.
        if (mode != MODE_PLAY) {
            if (commandCount != 0 || delayTicks != 0) {
                setMode(MODE_PLAY);
            }
        }
        switch (mode) {
            case MODE_SLOTS:
            case MODE_WAIT:
                if (mode == MODE_SLOTS) {
                    // Slot mode shows only the top panelHeights rows of the map; the other modes
                    // show the full view height.
                    mapViewHeight = ItemTable.panelHeights[typeIndex];
                } else {
                    mapViewHeight = ClientSetup.viewHeight;
                }
                long now;
                // Ticks at most once per call, only when more than a second has passed.
                if ((now = System.currentTimeMillis()) - lastTickTime > 1000L) {
                    lastTickTime = now;
                    if (mode == MODE_WAIT) {
                        // Wait mode counts up: the units run 0 to 9, then reset to 0 and carry one
                        // into tenthsCarry.
                        if (++tenthsLeft >= 10) {
                            tenthsLeft = 0;
                            tenthsCarry++;
                        } else {
                            break;
                        }
                    } else {
                        // Units wrap from 0 to 9 and borrow from the tens, so 2,0 becomes 1,9, and
                        // reaching 0,0 switches to wait mode. Each countdown tick also clears both
                        // count-up digits, so wait mode starts at zero.
                        if (--secondsLeft < 0) {
                            secondsLeft = 9;
                            minutesLeft--;
                        }
                        if (minutesLeft <= 0 && secondsLeft <= 0) {
                            timeUp = false;
                            setMode(MODE_WAIT);
                            mapViewHeight = ClientSetup.viewHeight;
                        }
                        tenthsLeft = tenthsCarry = 0;
                    }
                    break;
                }
                break;
            case MODE_PLAY:
                mapViewHeight = ClientSetup.viewHeight;
                // After the last command, play mode waits out the remaining delay and until all
                // messages have expired, then restores the countdown and returns to slot mode;
                // lastTickTime 0 lets its first tick come at once.
                if (commandCount == 0) {
                    if (delayTicks != 0) {
                        delayTicks--;
                    }
                    if (delayTicks == 0) {
                        if (messageQueue.isEmpty()) {
                            secondsLeft = baseSeconds;
                            minutesLeft = baseMinutes;
                            lastTickTime = 0L;
                            setMode(MODE_SLOTS);
                            mapViewHeight = ItemTable.panelHeights[typeIndex];
                        }
                    }
                }
                break;
            case 0:
            default:
                break;
        }
        // Hidden slots are neither painted nor updated.
        Animation anim = null;
        int size = slots.size();
        for (int i = 0; i < size; i++) {
            if ((anim = (Animation) slots.elementAt(i)) != null) {
                if (!anim.hidden) {
                    anim.update();
                }
            }
        }
        if (mode == MODE_PLAY) {
            int i = messageQueue.size() - 1;

            // messages expire after 12 ticks
            for (; i >= 0; i--) {
                // A message lives for 13 ticks (timer 0..12) before it is removed; the position array
                // and timer array are trimmed along with the queue.
                if (messageTimers[i] > 12) {
                    messagePositions = ArrayUtil.remove(messagePositions, messageQueue.size(), i);
                    messageTimers = ArrayUtil.remove(messageTimers, messageQueue.size(), i);
                    messageQueue.removeElementAt(i);
                } else {
                    messageTimers[i]++;
                }
            }
            // A finished overlay stops drawing but is kept until the command block below releases
            // it.
            if (overlay != null && overlay.isFinished()) {
                overlayActive = false;
            }
            if (overlay != null) {

                if (overlayActive) {
                    overlay.update();
                }
            }
        }
        // A finished overlay is released here, before the next command can start another.
        if (this.commandCount != 0) {
            if (this.overlay != null && this.overlay.isFinished()) {
                this.overlay = null;
                this.overlayActive = false;
            }
            // Delay trace: a command with delay 3 runs, the next three ticks count 3 down to 0,
            // and the next command runs on the fourth tick after it.
            if (this.delayTicks > 0) {
                this.delayTicks--;

            } else if (this.delayTicks == 0) {
                SpriteSlot overlay;
                // run the head of the command queue
                switch (this.commandTypes[0]) {
                    case CMD_SLOT:
                        // Slot values 123 to 127 are control codes: 123 enters play mode, 124
                        // restarts the scene in slot mode with inBattle set, 126 does nothing and
                        // 127 hides the slot.
                        switch (this.slotValues[0]) {
                            case 123:
                                setMode(MODE_PLAY);
                                break;

                            case 124:
                                // resetQueues empties the queues, so this returns without
                                // dequeuing; delayTicks is already zero in this branch.
                                this.resetQueues();
                                inBattle = true;
                                return;
                            case 125:
                                // Ends the battle: hides all slots, resets the scene, pops pages
                                // until the map page's stage is on top, and sends "look". The
                                // return skips dequeuing, because resetQueues has already emptied
                                // the queues.
                                for (int i = 0; i < slots.size(); i++) {
                                    if ((anim = (Animation) slots.elementAt(i)) != null) {
                                        anim.hidden = true;
                                    }
                                }
                                this.resetQueues();
                                GameScreen.getMapPage().markDirty(true);
                                int targetStage = GameScreen.getMapPage().stage;
                                int curStage = this.game.peekPage().stage;
                                while (curStage != targetStage) {
                                    this.game.popPage();
                                    curStage = this.game.topPageId();
                                }
                                this.game.setPaused(true);
                                ConnectionThread.setStatusText("{CFFFFFF}战斗结束");
                                ConnectionThread.getInstance().connect("look", null, true);
                                GameScreen.loading = true;
                                inBattle = false;
                                return;

                            case 126:
                                break;

                            case 127:
                                setSlotHidden(this.slotIndices[0], true);

                                break;
                            default:

                                // Other values set the next frame of the animation in that slot;
                                // an empty slot ignores the value.
                                if ((anim = getSlot(this.slotIndices[0])) != null) {
                                    anim.nextFrame = this.slotValues[0];
                                }
                                break;
                        }
                        // The slot payload is dequeued for every slot command except codes 124 and
                        // 125, which return earlier.
                        this.slotIndices = ArrayUtil.remove(this.slotIndices, this.slotCount, 0);
                        this.slotValues = ArrayUtil.remove(this.slotValues, this.slotCount, 0);
                        this.slotCount--;
                        break;
                    case CMD_EFFECT:
                        // If ItemRegistry has no overlay for the id, nothing is shown, but the
                        // effect payload is still dequeued along with the command.
                        this.overlay = ItemRegistry.get(this.effectIds[0]);
                        if (this.overlay != null) {
                            this.overlay.reset();
                            overlay = this.overlay;
                            int x = getPositionX(this.effectPositions[0]);
                            int y = getPositionY(this.effectPositions[0]);
                            overlay.x = x;
                            overlay.y = y;
                            this.overlayActive = true;
                        }
                        this.effectIds = ArrayUtil.remove(this.effectIds, this.effectCount, 0);
                        this.effectPositions = ArrayUtil.remove(this.effectPositions, this.effectCount, 0);
                        this.effectCount--;
                        break;
                    case CMD_MESSAGE:
                        // A shown message gets its position index from textPositions, which getPositionX and
                        // getPositionY turn into its screen position.
                        this.messagePositions = ArrayUtil.insert(this.messagePositions, this.messageQueue.size(),
                                this.textPositions[0]);
                        this.messageTimers = ArrayUtil.insert(this.messageTimers, this.messageQueue.size(), (byte) 0);
                        this.messageQueue.addElement(this.textQueue.elementAt(0));
                        this.textPositions = ArrayUtil.remove(this.textPositions, this.textQueue.size(), 0);
                        this.textQueue.removeElementAt(0);
                        break;
                    case CMD_NAME:
                        // Stores the name in TextTable under its id.
                        TextTable.put(this.nameIds[0], (String) this.nameQueue.elementAt(0));
                        this.nameIds = ArrayUtil.remove(this.nameIds, this.nameQueue.size(), 0);
                        this.nameQueue.removeElementAt(0);
                        break;

                    case CMD_TARGET:
                        GameItem item = null;
                        // Only the first item whose itemId matches changes; with no match the
                        // payload is still dequeued.
                        for (int i = 0; i < this.itemCount; i++) {
                            item = this.items[i];
                            if (item.itemId != this.targetIds[0]) {

                            } else {
                                item.width = this.targetWidths[0];
                                if (this.targetXs[0] != -1) {
                                    if (this.targetXs[0] != item.x) {
                                        item.x = this.targetXs[0];
                                    }

                                }
                                if (this.targetYs[0] != -1) {
                                    if (this.targetYs[0] != item.y) {
                                        item.y = this.targetYs[0];
                                    }

                                }
                                break;
                            }
                        }
                        this.targetIds = ArrayUtil.remove(this.targetIds, this.targetCount, 0);
                        this.targetWidths = ArrayUtil.remove(this.targetWidths, this.targetCount, 0);
                        this.targetXs = ArrayUtil.remove(this.targetXs, this.targetCount, 0);
                        this.targetYs = ArrayUtil.remove(this.targetYs, this.targetCount, 0);
                        this.targetCount--;
                        break;

                    default:
                        break;
                }

                // The delay of the command just run becomes the wait before the next one.
                this.delayTicks = this.commandDelays[0];
                this.commandDelays = ArrayUtil.remove(this.commandDelays, this.commandCount, 0);
                this.commandTypes = ArrayUtil.remove(this.commandTypes, this.commandCount, 0);
                this.commandCount--;
            }
        }
    }

    public final void onFire(int x, int y) {
        // Pointer input reaches the item panel only in slot mode.
        if (mode != MODE_SLOTS) {
            return;
        }
        super.onFire(x, y);
        return;
    }

    public final void handleKey(int key) {
        // Keys are ignored outside slot mode.
        if (mode != MODE_SLOTS) {
            return;
        }
        switch (key) {
            // Key 10 is ignored in this scene; all other keys are handled by ItemPanel.
            case 10:
                return;
            default:
                super.handleKey(key);
                return;
        }
    }

    /**
     * Key releases are ignored in every mode.
     */
    public final void onKeyRelease(int key) {
    }

    // upper 16 bits of the packed table entry
    public static int getPositionX(byte index) {
        // A negative index passes this check and would index out of range. The packed entry holds
        // x in the high 16 bits and y in the low 16 bits, for example 0x00A00078 gives
        // 160 and 120.
        if (positionTable != null && index < positionTable.length) {
            return (positionTable[index] >> 16) & 0xFFFF;
        }
        return 0;
    }

    // lower 16 bits of the packed table entry
    public static int getPositionY(byte index) {
        // Returns 0 with no table or an index past its end; the mask yields 0 to 65535.
        if (positionTable != null && index < positionTable.length) {
            return positionTable[index] & 0xFFFF;
        }
        return 0;
    }

    /**
     * Keeps distinct widget ids; a repeated id returns before anything is stored, and a null array
     * is recreated with this id as its only entry.
     */
    public static void addRecent(int widgetId) {
        if (recentIds == null) {
            recentIds = new int[HISTORY_CAP];
            recentCount = 0;
            recentIds[recentCount++] = widgetId;
            return;
        }
        for (int i = 0; i < recentCount; i++) {
            if (recentIds[i] == widgetId) {
                return;
            }
        }
        if (recentCount >= recentIds.length) {
            recentIds = ArrayUtil.insert(recentIds, recentCount, widgetId);
        }
        recentIds[recentCount++] = widgetId;
    }

    /**
     * Linear scan of the first recentCount ids; false when none are recorded.
     */
    public static boolean containsRecent(int widgetId) {
        if (recentIds == null) {
            return false;
        }
        for (int i = 0; i < recentCount; i++) {
            if (recentIds[i] == widgetId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Redraws the map buffer only when TileMap.redrawPending is set, clearing the flag first so
     * each request is served once; the buffer then becomes mapImage for paint.
     */
    public static void prepareBackground() {
        if (TileMap.redrawPending && GameScreen.mapPage != null) {

            TileMap.redrawPending = false;

            TileMap map = GameScreen.mapPage;

            int tileW = map.tileWidth;
            int tileH = map.tileHeight;

            int startX = map.scrollX;
            int startY = map.scrollY;
            int endX = map.screenWidth;
            int endY = map.screenHeight;

            int viewX = map.originCol;
            int viewY = map.originRow;
            // Pixel origin of the viewport relative to the buffer. For example, scrollX 100,
            // originCol 3 and tileWidth 16 give 52.
            mapViewX = startX - viewX * tileW;
            mapViewY = startY - viewY * tileH;

            // The full screen size is stored here, but updateItems resets mapViewHeight every
            // tick.
            mapViewWidth = endX;
            mapViewHeight = endY;

            Widget[][][] visibleTiles = map.grid;

            for (int z = 0; z < visibleTiles.length; z++) {
                for (int y = 0; y < visibleTiles[z].length; y++) {
                    for (int x = 0; x < visibleTiles[z][y].length; x++) {
                        Widget tile;

                        // Only widgets with flag 64 are painted, at their cell position plus kind
                        // and subKind as pixel offsets, shifted by the origin column and row into
                        // buffer coordinates.
                        if ((tile = visibleTiles[z][y][x]) != null && tile.hasFlag(64)) {

                            int col = tile.originX;
                            int row = tile.originY;

                            byte dx = tile.kind;
                            byte dy = tile.subKind;

                            boolean insideX = col * tileW + dx >= startX && col * tileW + dx < startX + endX;
                            boolean insideY = row * tileH + dy >= startY && row * tileH + dy < startY + endY;

                            // A tile is drawn when either its x or its y lies within the scrolled
                            // view.
                            if (insideX || insideY) {

                                tile.paintFrame(map.buffer.getGraphics(),
                                        col * tileW + dx - viewX * tileW,
                                        row * tileH + dy - viewY * tileH, 0,
                                        0,
                                        map.visibleCols * tileW,
                                        map.visibleRows * tileH);
                            }
                        }
                    }
                }
            }
            mapImage = map.buffer;

            // Darkens the buffer in place when adEnabled: 0xFF804020 becomes 0xFF402010, and
            // drawRGB writes the pixels back without alpha processing.
            if (ClientSetup.adEnabled) {

                int imgW = mapImage.getWidth();
                int imgH = mapImage.getHeight();

                int[] pixels = new int[imgW * imgH];

                mapImage.getRGB(pixels, 0, imgW, 0, 0, imgW, imgH);

                // halve each colour channel, keeping alpha
                for (int i = 0; i < pixels.length; i++) {
                    int src = pixels[i];
                    src = (src >>> 24 << 24) | (((src >> 16) & 0xFF) >> 1) << 16 | (((src >> 8) & 0xFF) >> 1) << 8 | ((src & 0xFF) >> 1);
                    pixels[i] = src;
                }

                mapImage.getGraphics().drawRGB(pixels, 0, imgW, 0, 0, imgW, imgH, false);
            }
        }
    }

    /**
     * Disposes every animation and clears the static slots and positionTable. setPositionTable must run
     * again before another BattleScene uses slots.
     */
    public final void dispose() {
        super.dispose();

        Animation anim = null;
        // slots is static, so another scene's dispose may already have set it to null.
        for (int i = 0; slots != null && i < slots.size(); i++) {
            anim = (Animation) slots.elementAt(i);
            if (anim != null) {
                anim.dispose();
            }
        }
        mapImage = null;
        if (overlay != null) {
            overlay.dispose();
            overlay = null;
        }

        if (slots != null) {
            slots.removeAllElements();
            slots = null;
        }

        positionTable = null;

        commandDelays = null;
        commandTypes = null;

        slotIndices = null;
        slotValues = null;

        effectIds = null;
        effectPositions = null;

        targetIds = null;
        targetWidths = null;
        targetXs = null;
        targetYs = null;
        targetCount = 0;

        textPositions = null;
        if (textQueue != null) {
            textQueue.removeAllElements();
            textQueue = null;
        }
        if (messageQueue != null) {
            messageQueue.removeAllElements();
            messageQueue = null;
        }
        messagePositions = null;
        messageTimers = null;

        nameIds = null;
        if (nameQueue != null) {
            nameQueue.removeAllElements();
            nameQueue = null;
        }
    }
}
