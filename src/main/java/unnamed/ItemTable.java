package unnamed;

public final class ItemTable {
    public static int entryCount = 0;
    public static short[] ids = null;
    public static short[] xs = null;
    public static short[] ys = null;
    public static byte[] flagsA = null;
    public static byte[] flagsB = null;
    public static byte[] flagsC = null;
    public static byte[] flagsD = null;
    public static short[] widths = null;
    public static short[] heights = null;
    public static short[] offsetsX = null;
    public static short[] offsetsY = null;
    public static short[] extras = null;
    public static int[] values = null;

    public static void addEntry(short id, short x, short y, byte flagA, byte flagB, byte flagC, byte flagD, short width, short height, short offsetX, short offsetY, short extra, int value) {
        if (entryCount == 0) {
            ids = new short[10];
            xs = new short[10];
            ys = new short[10];
            flagsA = new byte[10];
            flagsB = new byte[10];
            flagsC = new byte[10];
            flagsD = new byte[10];
            widths = new short[10];
            heights = new short[10];
            offsetsX = new short[10];
            offsetsY = new short[10];
            extras = new short[10];
            values = new int[10];
        }

        for (int index = 0; index < entryCount; ++index) {
            if (ids[index] == id) {
                return;
            }
        }

        ids = ArrayUtil.insert(ids, entryCount, id);
        xs = ArrayUtil.insert(xs, entryCount, x);
        ys = ArrayUtil.insert(ys, entryCount, y);
        flagsA = ArrayUtil.insert(flagsA, entryCount, flagA);
        flagsB = ArrayUtil.insert(flagsB, entryCount, flagB);
        flagsC = ArrayUtil.insert(flagsC, entryCount, flagC);
        flagsD = ArrayUtil.insert(flagsD, entryCount, flagD);
        widths = ArrayUtil.insert(widths, entryCount, width);
        heights = ArrayUtil.insert(heights, entryCount, height);
        offsetsX = ArrayUtil.insert(offsetsX, entryCount, offsetX);
        offsetsY = ArrayUtil.insert(offsetsY, entryCount, offsetY);
        extras = ArrayUtil.insert(extras, entryCount, extra);
        values = ArrayUtil.insert(values, entryCount, value);
        ++entryCount;
    }

    public static void clearEntries() {
        entryCount = 0;
        ids = null;
        xs = null;
        ys = null;
        flagsA = null;
        flagsB = null;
        flagsC = null;
        flagsD = null;
        widths = null;
        heights = null;
        offsetsX = null;
        offsetsY = null;
        extras = null;
        values = null;
    }
}
