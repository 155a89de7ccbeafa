/*
 * Holds animation records keyed by short id in static parallel storage, searching the first count
 * slots linearly from the newest. add ignores a key that is already present, so the first record
 * stored for a key wins. getRecord wraps a stored record in a new SpriteAnimation, while get,
 * getOriginX and getOriginY each return a single field. clear drops all storage, and the next add
 * recreates it with room for 10.
 */
package unnamed;

import java.util.Vector;

/**
 * Keeps parallel arrays indexed by insertion slot; entry i of keys, values, loopCounts, oneShots, originXs
 * and originYs always describe the same record, so every change must touch all six.
 */
public final class IdTable
{
    private static int count = 0;
    private static short[] keys = null;
    private static Vector values = null;
    private static byte[] loopCounts = null;
    private static boolean[] oneShots = null;
    private static short[] originXs = null;
    private static short[] originYs = null;

    public static void add(short key, short[][] frames, byte loopCount, boolean oneShot, short originX, short originY)
    {
        if (keys == null) {
            keys = new short[10];
            values = new Vector();
            loopCounts = new byte[10];
            oneShots = new boolean[10];
            originXs = new short[10];
            originYs = new short[10];
        }

        // A duplicate key is rejected silently, keeping the earlier frames, loop count, flag and
        // origin.
        for (int index = count - 1; index >= 0; --index) {
            if (keys[index] == key) {
                return;
            }
        }

        keys = ArrayUtil.insert(keys, count, key);
        values.addElement(frames);
        loopCounts = ArrayUtil.insert(loopCounts, count, loopCount);
        boolean[] flagArray = oneShots;

        // grow the flag array by 10 when it is full
        if (count == flagArray.length) {
            // With count at 10, the flags move into an array of 20 before slot 10 is written.
            boolean[] grown = new boolean[count + 10];
            System.arraycopy(flagArray, 0, grown, 0, count);
            flagArray = grown;
        }

        flagArray[count] = oneShot;
        oneShots = flagArray;
        originXs = ArrayUtil.insert(originXs, count, originX);
        originYs = ArrayUtil.insert(originYs, count, originY);
        // count rises last, after every array holds the new entry at index count.
        ++count;
    }

    public static short[][] get(short key)
    {
        for (int index = count - 1; index >= 0; --index) {
            if (key == keys[index]) {
                return (short[][])values.elementAt(index);
            }
        }

        // Returns null when the key is absent.
        return null;
    }

    public static SpriteAnimation getRecord(short key)
    {
        for (int index = count - 1; index >= 0; --index) {
            if (keys[index] == key) {
                // Each call builds a new SpriteAnimation from the five values stored at the
                // matching index.
                return new SpriteAnimation((short[][])values.elementAt(index), loopCounts[index], oneShots[index], originXs[index], originYs[index]);
            }
        }

        return null;
    }

    public static int indexOf(short key)
    {
        for (int index = count - 1; index >= 0; --index) {
            if (keys[index] == key) {
                return index;
            }
        }

        // Returns -1 when the key is absent, so this method can tell a missing key from a stored
        // origin of 0.
        return -1;
    }

    public static boolean remove(short key)
    {
        for (int index = count - 1; index >= 0; --index) {
            if (keys[index] == key) {
                ArrayUtil.remove(keys, count, index);
                values.removeElementAt(index);
                ArrayUtil.remove(loopCounts, count, index);
                // The flags are shifted left in place starting from index+1; with count 4 and
                // index 1, slots 2 and 3 move to 1 and 2, and slot 3 keeps its old value but now
                // lies past the reduced count.
                System.arraycopy(oneShots, index + 1, oneShots, index, count - index - 1);
                ArrayUtil.remove(originXs, count, index);
                ArrayUtil.remove(originYs, count, index);
                --count;
                return true;
            }
        }

        return false;
    }

    public static short getOriginX(short key)
    {
        for (int index = count - 1; index >= 0; --index) {
            if (keys[index] == key) {
                return originXs[index];
            }
        }

        // A missing key gives 0, the same result as a stored origin of 0; indexOf tells the two
        // apart.
        return 0;
    }

    public static short getOriginY(short key)
    {
        for (int index = count - 1; index >= 0; --index) {
            if (keys[index] == key) {
                return originYs[index];
            }
        }

        return 0;
    }

    public static void clear()
    {
        count = 0;
        keys = null;

        if (values != null) {
            values = null;
        }

        loopCounts = null;
        oneShots = null;
        originXs = null;
        originYs = null;
    }
}
