/*
 * Keeps SpriteSlot objects keyed by their index in two parallel stores, a short array of ids and a
 * Vector, where position i in one matches position i in the other. add, remove and clear must
 * change both together to keep that pairing.
 */
package unnamed;

import java.util.Vector;

// Registry of game items

public final class ItemRegistry {
    private static short[] ids = null;
    private static Vector objects = null;
    private static int count = 0;

    public static void add(final SpriteSlot item) {
        if (ids == null) {
            ids = new short[10];
            objects = new Vector();
        }
        // Adding an index already present is ignored, so the first slot registered with an index
        // stays.
        if (!ArrayUtil.contains(ids, count, item.index)) {
            ids = ArrayUtil.insert(ids, count, item.index);
            objects.addElement(item);
            count++;
        }
    }

    public static SpriteSlot get(final int idx) {
        for (int i = count - 1; i >= 0; i--) {
            if (ids[i] == idx) return (SpriteSlot) objects.elementAt(i);
        }
        return null;
    }

    public static void remove(final int idx) {
        for (int i = count - 1; i >= 0; i--) {
            if (ids[i] == idx) {
                ArrayUtil.remove(ids, count, i);
                objects.removeElementAt(i);
                count--;
                return;
            }
        }
    }

    public static void clear() {
        ids = null;
        count = 0;
        if (objects != null) objects.removeAllElements();
    }
}
