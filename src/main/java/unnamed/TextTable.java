/*
 * Maps int keys to strings through parallel arrays of ids and dirty flags plus a Vector of values,
 * all indexed alike. The dirty flag marks a value replaced since it was last read: put on an
 * existing key sets it to 1, get clears it to 0, and a newly added key starts at 0.
 */
package unnamed;

import java.util.Vector;

// Key-value string store

public final class TextTable {
    private static int count = 0;
    private static int[] ids = null;
    private static Vector values = null;
    private static int[] dirty = null;

    public static void put(final int key, final String value) {
        if (ids == null) {
            ids = new int[10];
            values = new Vector();
            dirty = new int[10];
        }
        // Searching newest-first finds an existing key, which is overwritten in place rather than
        // added again.
        for (int i = count - 1; i >= 0; i--) {
            if (ids[i] == key) {
                values.setElementAt(value, i);
                dirty[i] = 1;
                return;
            }
        }
        ids = ArrayUtil.insert(ids, count, key);
        values.addElement(value);
        dirty = ArrayUtil.insert(dirty, count, 0);
        count++;
    }

    public static String get(final int key) {
        for (int i = count - 1; i >= 0; i--) {
            if (ids[i] == key) {
                dirty[i] = 0;
                return (String) values.elementAt(i);
            }
        }
        return null;
    }

    public static void remove(final int key) {
        for (int i = count - 1; i >= 0; i--) {
            if (ids[i] == key) {
                ArrayUtil.remove(ids, count, i);
                values.removeElementAt(i);
                ArrayUtil.remove(dirty, count, i);
                count--;
                return;
            }
        }
    }

    /**
     * The arrays are dropped so the next put reallocates them; the Vector is emptied and reused.
     */
    public static void clear() {
        count = 0;
        ids = null;
        if (values != null) values.removeAllElements();
        dirty = null;
    }
}
