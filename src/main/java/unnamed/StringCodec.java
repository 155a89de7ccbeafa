/*
 * Keeps a static table from byte-sized keys to int colour values and uses it to rewrite "{#key}"
 * markers in text into "{C<hex>}" colour codes. put adds or replaces an entry, growing the two
 * parallel arrays by 10 when full. indexOf scans only the first size entries. ChoiceItem and
 * SpriteUpdateReader run received strings through expandColorCodes.
 */
package unnamed;

public final class StringCodec
{
    private static int      size = 0;       
    private static byte[]   keys = null;   
    private static int[]    values = null;   

    
    public static void put(int key, int value)
    {
        int i;

        if (values == null)
        {
            keys = new byte[10];
            values = new int[10];
        }

        // An existing key keeps its slot and only its value changes.
        if ((i = indexOf(key)) != -1)
        {
            values[i] = value;
            return;
        }

        // Example: the eleventh distinct key copies the 10 entries into arrays of 20.
        if (size == keys.length)
        {
            byte[] newKeys = new byte[size + 10];
            int[] newValues = new int[size + 10];

            System.arraycopy(keys, 0, newKeys, 0, size);
            System.arraycopy(values, 0, newValues, 0, size);

            keys = newKeys;
            values = newValues;
        }

        // Keys must fit in a byte: key 300 is stored as 44, and a later lookup of 300 compares
        // against the int 300 and misses.
        keys[size] = (byte)key;
        values[size] = value;
        size++;
    }

    
    private static int indexOf(int key)
    {
        byte[] keys = StringCodec.keys;
        int i;
        if (keys == null) return -1;
        for (i = 0; i < size; i++)
        {
            if (keys[i] == key) return i;
        }
        return -1;
    }

    
    // replaces "{#key}" with "{C<color>}" using the registered colors; unknown keys are dropped
    public static String expandColorCodes(String str)
    {
        int n;
        int i;
        StringBuffer buffer;

        if (str == null) return str;
        if ("".equals(str)) return str;

        buffer = new StringBuffer(str.length());
        n = str.length();
        i = 0;

        char ch, next;
        int closeBrace;
        int key, color, idx;

        for (i = 0; i < n; i++)
        {
            ch = str.charAt(i);
            // A '{' needs two more characters after it to start a marker, so a "{#" at the very
            // end is copied as is.
            if (i + 2 < n && ch == '{')
            {
                next = str.charAt(i + 1);
                if (next == '#')
                {
                    closeBrace = str.indexOf('}', i + 2);
                    if (closeBrace != -1)
                    {
                        // A non-numeric key is dropped like an unknown one.
                        try
                        {
                            key = Integer.parseInt(str.substring(i + 2, closeBrace));
                        }
                        catch (NumberFormatException e)
                        {
                            // A non-numeric marker such as "{#ab}" disappears entirely, since i
                            // jumps to its closing brace.
                            i = closeBrace;
                            continue;
                        }
                        color = -1;
                        idx = indexOf(key);
                        if (idx != -1)
                        {
                            color = values[idx];
                        }
                        // A stored value of -1 is treated like a missing key, so its marker is
                        // also dropped.
                        if (color != -1)
                        {
                            // The hex string loses its first two digits: 0xFF112233 gives
                            // "ff112233" and then "112233".
                            buffer.append("{C").append(Integer.toHexString(color).substring(2)).append("}");
                        }
                        // The loop's i++ then resumes just after the marker.
                        i = closeBrace;
                    }
                    else
                    {
                        // With no closing brace, only the '{' is copied here, and the following
                        // characters are copied literally on later passes.
                        buffer.append(str.charAt(i));
                    }
                }
                else
                {
                    buffer.append(str.charAt(i));
                }
            }
            else
            {
                buffer.append(str.charAt(i));
            }
        }
        return buffer.toString();
    }
}
