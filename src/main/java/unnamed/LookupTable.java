/*
 * Static cache mapping short ids to short[][] tables, with the key array and the value vector
 * sharing one index up to count. Storage is created lazily on the first put, and clear drops
 * everything.
 */
package unnamed;

import java.util.Vector;

public final class LookupTable
{
    private static int count = 0;
    private static short[] keys = null;
    private static Vector values = null;
    
    public static void put(final short id, final short[][] val) {
        if (keys == null) {
            keys = new short[10];
            values = new Vector();
        }
        // A duplicate id is ignored, so the first table stored for an id is kept.
        if (!ArrayUtil.contains(keys, count, id)) {
            keys = ArrayUtil.insert(keys, count, id);
            values.addElement(val);
            ++count;
        }
    }
    
    public static short[][] get(final short id) {
        // Returns null for an unknown id, and also before any put, because count is 0 and the loop
        // never reads keys.
        for (int i = count - 1; i >= 0; --i) {
            if (keys[i] == id) {
                return (short[][])values.elementAt(i);
            }
        }
        return null;
    }
    
    public static void clear() {
        count = 0;
        keys = null;
        if (values != null) {
            values.removeAllElements();
        }
    }
}
