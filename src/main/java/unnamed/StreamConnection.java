/*
 * Abstract base for a connection: subclasses supply the steps, named for opening, setting headers,
 * writing a body, reading a response code and data, resetting and closing. These steps work around
 * a shared input stream and data output stream. The class also provides urlEncode, which
 * percent-encodes a string as UTF-8, and the hex helper it relies on.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class StreamConnection {
    /**
     * Public, so code outside subclasses can read from this stream directly.
     */
    public InputStream input = null;
    /**
     * Left for subclasses to create; null until they do.
     */
    protected DataOutputStream output = null;

    abstract void writeBody() throws IOException;

    abstract void setHeaders() throws IOException;

    abstract int getResponseCode() throws IOException;

    abstract int readInto(int count, byte[] buffer) throws IOException;

    abstract void open() throws IOException;

    abstract void close() throws IOException;

    abstract void reset() throws IOException;

    /**
     * Walks the string one char at a time. ASCII characters listed in the switch become their %XX
     * form, and other ASCII is copied unchanged. Chars from 128 to 2047 become two UTF-8 bytes and
     * chars from 2048 to 65535 become three, each byte written as % plus two uppercase hex digits.
     */
    public static String urlEncode(String s) {
        try {
            int length = s.length();
            StringBuffer buffer = new StringBuffer();

            for (int i = 0; i < length; ++i) {
                char ch;
                // The mask keeps the char's 16 bits as a non-negative int, so code always lies
                // between 0 and 65535.
                int code = 0 | (ch = s.charAt(i)) & '\uffff';
                if (code >= 0 && code < 128) {
                    // Letters, digits and characters such as '-', '_', '*', '?', '!' and ':' fall
                    // to default and are copied unchanged.
                    switch (ch) {
                        case ' ':
                            buffer.append("%20");
                            break;
                        case '#':
                            buffer.append("%23");
                            break;
                        case '%':
                            buffer.append("%25");
                            break;
                        case '&':
                            buffer.append("%26");
                            break;
                        case '\'':
                            buffer.append("%27");
                            break;
                        case '+':
                            buffer.append("%2B");
                            break;
                        case '.':
                            buffer.append("%2E");
                            break;
                        case '/':
                            buffer.append("%2F");
                            break;
                        case '<':
                            buffer.append("%3C");
                            break;
                        case '=':
                            buffer.append("%3D");
                            break;
                        case '>':
                            buffer.append("%3E");
                            break;
                        case '[':
                            buffer.append("%5B");
                            break;
                        case '\\':
                            buffer.append("%5C");
                            break;
                        case ']':
                            buffer.append("%5D");
                            break;
                        case '^':
                            buffer.append("%5E");
                            break;
                        case '{':
                            buffer.append("%7B");
                            break;
                        case '}':
                            buffer.append("%7D");
                            break;
                        case '~':
                            buffer.append("%7E");
                            break;
                        default:
                            buffer.append(ch);
                    }
                } else if (code > 127 && code < 2048) {
                    buffer.append("%");
                    // Example: 'é' (233) gives 0xC0 | 3 = 0xC3 and 0x80 | 0x29 = 0xA9, which
                    // yields "%C3%A9".
                    buffer.append(toHex(new byte[]{(byte) (0xC0 | code >> 6)}));
                    buffer.append("%");
                    buffer.append(toHex(new byte[]{(byte) (0x80 | code & 0x3F)}));
                } else if (code > 2047 && code < 65536) {
                    buffer.append("%");
                    // Example: '€' (8364) gives the bytes 0xE2, 0x82 and 0xAC, which yields
                    // "%E2%82%AC".
                    buffer.append(toHex(new byte[]{(byte) (0xE0 | code >> 12)}));
                    buffer.append("%");
                    buffer.append(toHex(new byte[]{(byte) (0x80 | code >> 6 & 0x3F)}));
                    buffer.append("%");
                    buffer.append(toHex(new byte[]{(byte) (0x80 | code & 0x3F)}));
                } else if (code > '\uffff' && code < 1048575) {
                    buffer.append("%");
                    buffer.append(toHex(new byte[]{(byte) (0xF0 | code >> 18)}));
                    buffer.append("%");
                    buffer.append(toHex(new byte[]{(byte) (0x80 | code >> 12 & 0x3F)}));
                    buffer.append("%");
                    buffer.append(toHex(new byte[]{(byte) (0x80 | code >> 6 & 0x3F)}));
                    buffer.append("%");
                    buffer.append(toHex(new byte[]{(byte) (0x80 | code & 0x3F)}));
                }
            }

            return buffer.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        }
    }

    /**
     * Writes each byte as two uppercase hex digits, high nibble first; an empty array yields null.
     */
    private static String toHex(byte[] data) {
        int index = 0;
        if (data.length <= 0) {
            return null;
        } else {
            String[] digits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};

            StringBuffer buffer;
            for (buffer = new StringBuffer(data.length << 1); index < data.length; ++index) {
                // Masking with 240 before the shift avoids sign extension: byte 0xC3 is -61, -61 &
                // 240 = 192, and 192 >>> 4 = 12 selects "C".
                buffer.append(digits[(data[index] & 240) >>> 4]);
                buffer.append(digits[data[index] & 15]);
            }

            return new String(buffer);
        }
    }
}
