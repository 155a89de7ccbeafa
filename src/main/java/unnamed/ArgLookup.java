/*
 * Keeps a list of int key/value pairs in two parallel static arrays; add appends a pair and clear
 * wipes them all. describeArgs scans every pair for one key and splits each matching value into a
 * panel id and an item id. It finds that item in the panel registered with BattleRegistry and
 * appends its text, choice value or toggle id to an "_arg=" string. findKey goes the other way,
 * from a value to its key.
 */
package unnamed;

public final class ArgLookup {
    /**
     * keys[i] and values[i] form one pair; both arrays are null until the first add and again
     * after clear.
     */
    private static int[] keys = null;
    private static int[] values = null;
    private static int size = 0;

    public static void add(int key, int value) {
        if (keys == null) {
            keys = new int[10];
            values = new int[10];
        }

        // Each pair goes at index size, so insertion order is kept; the array returned by
        // ArrayUtil.insert replaces the old reference.
        keys = ArrayUtil.insert(keys, size, key);
        values = ArrayUtil.insert(values, size, value);
        ++size;
    }

    public static String describeArgs(int key) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("_arg=");

        for (int i = 0; i < size; ++i) {
            if (keys[i] == key) {
                // each value packs the panel id above the low 7 bits, which hold the item id
                ItemPanel panel = BattleRegistry.find(values[i] >> 7 & 131071);
                // Example: value 1283 gives panel 1283 >> 7 = 10 and item 1283 & 127 = 3.
                int itemId = values[i] & 127;
                int itemCount = panel.getItemCount();
                GameItem[] items = panel.getItems();

                int j;
                // Searches from the last item down; j ends at -1 when no item has the id, and that
                // value then adds nothing, not even a space.
                for (j = itemCount - 1; j >= 0 && items[j].getItemId() != itemId; --j) {
                }

                if (j >= 0) {
                    switch (items[j].getKind()) {
                        case 3:
                            buffer.append(((TextItem) items[j]).getText());
                            break;
                        case 8:
                            buffer.append(((ChoiceItem) items[j]).getValue());
                            break;
                        case 10:
                            if (((ToggleItem) items[j]).isChecked()) {
                                buffer.append(items[j].getItemId());
                            }
                    }

                    buffer.append(' ');
                }
            }
        }

        return buffer.toString();
    }

    public static int findKey(int value) {
        // Stays -1 when no pair holds the value; with duplicate values the first pair's key wins.
        int result = -1;

        for (int i = 0; i < size; ++i) {
            if (values[i] == value) {
                result = keys[i];
                break;
            }
        }

        return result;
    }

    public static void clear() {
        size = 0;
        values = null;
        keys = null;
    }
}
