/*
 * Decodes big-endian values from one shared byte buffer set by setData, moving a static cursor
 * forward with each read. Each read checks bounds first and, when too few bytes remain, returns a
 * default (0, false, null or an empty string) instead of throwing. readString and readSizedString
 * read a length prefix and then that many UTF-8 bytes. The buffer and cursor are static while
 * length belongs to the instance, and getInstance hands out one shared reader.
 */
package unnamed;

public final class PacketReader extends AbstractBase
{
    private int length = 0;
    private static PacketReader instance = null;
    private static int position = 0;
    private static byte[] data = null;

    public static synchronized PacketReader getInstance()
    {
        if (instance == null) {
            instance = new PacketReader();
        }

        return instance;
    }

    private PacketReader()
    {
    }

    private boolean canRead(int count)
    {
        // length is size + 1, so this test means position + count <= size; with size 4 at position
        // 2, a 2-byte read passes and a 3-byte read fails.
        return position + count < this.length;
    }

    public final boolean readBoolean()
    {
        if (data != null && this.canRead(1)) {
            return data[position++] != 0;
        } else {
            return false;
        }
    }

    public final byte readByte()
    {
        return data != null && this.canRead(1) ? data[position++] : 0;
    }

    public final byte[] readBytes()
    {
        return this.readSizedBytes((byte)0);
    }

    // sizeType: 1 = one-byte length, 0 = two-byte length, 2 = four-byte length
    public final byte[] readSizedBytes(byte sizeType)
    {
        if (data != null) {
            int size = 0;

            // The prefix is consumed even when the body then fails its bounds check, so a
            // truncated field leaves the cursor just after its prefix. A zero length also returns
            // null, and an unknown sizeType reads nothing and returns null.
            if (sizeType == 1 && this.canRead(1)) {
                size = data[position++] & 255;
            } else if(sizeType == 0 && this.canRead(2)) {
                // Prefix bytes 0x01 0x02 give a size of 258.
                size = (data[position++] & 255) << 8 | data[position++] & 255;
            } else if(sizeType == 2 && this.canRead(4)) {
                // A four-byte prefix with its top bit set comes out negative and fails the size >
                // 0 test below.
                size = (data[position++] & 255) << 24 | (data[position++] & 255) << 16 | (data[position++] & 255) << 8 | data[position++] & 255;
            }

            if (size > 0 && this.canRead(size)) {
                byte[] bytes = new byte[size];

                for (int index = 0; index < size; ++index) {
                    bytes[index] = data[position++];
                }

                return bytes;
            }
        }

        return null;
    }

    public final short readShort()
    {
        if (data != null && this.canRead(2)) {
            // Each byte is masked with 255 so sign extension cannot spill into higher bits; bytes
            // 0xFF 0xFE give -2 after the cast.
            return (short)((data[position++] & 255) << 8 | data[position++] & 255);
        } else {
            return 0;
        }
    }

    public final int readInt()
    {
        if (data != null && this.canRead(4)) {
            return (data[position++] & 255) << 24 | (data[position++] & 255) << 16 | (data[position++] & 255) << 8 | data[position++] & 255;
        } else {
            return 0;
        }
    }

    public final String readString()
    {
        try {
            byte[] bytes;

            if ((bytes = this.readSizedBytes((byte)0)) != null) {
                return new String(bytes, "UTF-8");
            }

            // A missing or empty payload gives an empty string, never null.
            return "";
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final String readSizedString(byte sizeType)
    {
        try {
            byte[] bytes;

            if ((bytes = this.readSizedBytes(sizeType)) != null) {
                return new String(bytes, "UTF-8");
            }

            return "";
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final void setData(byte[] buffer, int offset, int size)
    {
        // A call with a size of 0 or less, or larger than the buffer, is ignored, and the previous
        // data and cursor stay in place.
        if (0 < size && buffer.length > 0 && buffer.length >= size) {
            this.reset();
            this.length = size + 1;
            position = 0;
            data = buffer;
        }
    }

    /**
     * Clears the shared data and cursor along with this instance's length, after which every read
     * returns its default.
     */
    public final void reset()
    {
        data = null;
        this.length = 0;
        position = 0;
    }

    private static boolean hasBytes(byte[] buffer, int offset, int count)
    {
        return buffer != null && offset + count <= buffer.length;
    }

    public static short readShortFrom(byte[] buffer, int offset)
    {
        // Returns 0 for a null buffer or one shorter than two bytes.
        if (hasBytes(buffer, 0, 2)) {
            return (short)((buffer[0] & 255) << 8 | buffer[1] & 255);
        } else {
            return 0;
        }
    }

    public static int readIntFrom(byte[] buffer, int offset)
    {
        if (hasBytes(buffer, 0, 4)) {
            return (buffer[0] & 255) << 24 | (buffer[1] & 255) << 16 | (buffer[2] & 255) << 8 | buffer[3] & 255;
        } else {
            return 0;
        }
    }

    // passes checked exceptions on unchanged without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
