/*
 * Holds one row of panel layout data per id in parallel public static arrays: size, four insets,
 * four edge sprite ids, a tile sprite id and a background color. addEntry appends a row at index
 * entryCount. Other code reads a row by index, as TextElement does through its owner's typeIndex.
 * A row's index therefore stays fixed until clearEntries empties the table.
 */
package unnamed;

public final class ItemTable {
    /**
     * Number of rows in use; each array holds at least this many entries.
     */
    public static int entryCount = 0;
    public static short[] ids = null;
    public static short[] panelWidths = null;
    public static short[] panelHeights = null;
    /**
     * The insets are bytes, so each one lies between -128 and 127.
     */
    public static byte[] leftInsets = null;
    public static byte[] topInsets = null;
    public static byte[] rightInsets = null;
    public static byte[] bottomInsets = null;
    public static short[] leftEdgeSprites = null;
    public static short[] topEdgeSprites = null;
    public static short[] rightEdgeSprites = null;
    public static short[] bottomEdgeSprites = null;
    public static short[] tileSprites = null;
    public static int[] backColors = null;

    public static void addEntry(short id, short width, short height, byte leftInset, byte topInset, byte rightInset, byte bottomInset, short leftEdgeSprite, short topEdgeSprite, short rightEdgeSprite, short bottomEdgeSprite, short tileSprite, int backColor) {
        // The arrays are created with room for 10 rows on the first add, and again after
        // clearEntries resets the count to zero.
        if (entryCount == 0) {
            ids = new short[10];
            panelWidths = new short[10];
            panelHeights = new short[10];
            leftInsets = new byte[10];
            topInsets = new byte[10];
            rightInsets = new byte[10];
            bottomInsets = new byte[10];
            leftEdgeSprites = new short[10];
            topEdgeSprites = new short[10];
            rightEdgeSprites = new short[10];
            bottomEdgeSprites = new short[10];
            tileSprites = new short[10];
            backColors = new int[10];
        }

        // A repeated id is ignored, so the first row stored for an id is kept and its index does
        // not move.
        for (int index = 0; index < entryCount; ++index) {
            if (ids[index] == id) {
                return;
            }
        }

        // Every column receives its value at the same index so the rows stay aligned;
        // ArrayUtil.insert returns the array to keep.
        ids = ArrayUtil.insert(ids, entryCount, id);
        panelWidths = ArrayUtil.insert(panelWidths, entryCount, width);
        panelHeights = ArrayUtil.insert(panelHeights, entryCount, height);
        leftInsets = ArrayUtil.insert(leftInsets, entryCount, leftInset);
        topInsets = ArrayUtil.insert(topInsets, entryCount, topInset);
        rightInsets = ArrayUtil.insert(rightInsets, entryCount, rightInset);
        bottomInsets = ArrayUtil.insert(bottomInsets, entryCount, bottomInset);
        leftEdgeSprites = ArrayUtil.insert(leftEdgeSprites, entryCount, leftEdgeSprite);
        topEdgeSprites = ArrayUtil.insert(topEdgeSprites, entryCount, topEdgeSprite);
        rightEdgeSprites = ArrayUtil.insert(rightEdgeSprites, entryCount, rightEdgeSprite);
        bottomEdgeSprites = ArrayUtil.insert(bottomEdgeSprites, entryCount, bottomEdgeSprite);
        tileSprites = ArrayUtil.insert(tileSprites, entryCount, tileSprite);
        backColors = ArrayUtil.insert(backColors, entryCount, backColor);
        // Incremented last, so the count covers only rows whose columns have all been written.
        ++entryCount;
    }

    /**
     * All arrays are null after this, so readers must not index them until new rows are added.
     */
    public static void clearEntries() {
        entryCount = 0;
        ids = null;
        panelWidths = null;
        panelHeights = null;
        leftInsets = null;
        topInsets = null;
        rightInsets = null;
        bottomInsets = null;
        leftEdgeSprites = null;
        topEdgeSprites = null;
        rightEdgeSprites = null;
        bottomEdgeSprites = null;
        tileSprites = null;
        backColors = null;
    }
}
