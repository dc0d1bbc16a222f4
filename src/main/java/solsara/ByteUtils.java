/*
 * Static helpers that turn raw bytes into numbers, hex text and trimmed strings. The file readers
 * use little-endian order, while the byte-array readers use big-endian order.
 */
package solsara;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class ByteUtils {
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private ByteUtils() {}

    public static int unsignedByte(byte value) {
        return value & 0xFF;
    }

    public static int readUnsignedShort(RandomAccessFile file) throws IOException {
        int b0 = file.read();
        int b1 = file.read();
        // Both bytes are read before the check, so an end of file on either byte raises
        // EOFException instead of building a value from -1.
        if (b0 < 0 || b1 < 0) throw new EOFException();
        return b0 | (b1 << 8);
    }

    public static long readUnsignedInt(RandomAccessFile file) throws IOException {
        long b0 = file.read();
        long b1 = file.read();
        long b2 = file.read();
        long b3 = file.read();
        if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) throw new EOFException();
        // The bytes are held in longs so the top byte can shift to bit 31 without the result
        // turning negative. For example, bytes 01 00 00 80 give 0x80000001.
        return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
    }

    public static long readLong(byte[] data, int offset) {
        long value = 0;
        for (int i = 0; i < 8; i++)
            value = (value << 8) | (data[offset + i] & 0xFFL);
        return value;
    }

    public static int readUnsignedShortAt(byte[] data, int offset) {
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    public static String toHex(byte[] b) {
        char[] hex = new char[b.length * 2];
        for (int j = 0; j < b.length; j++) {
            int v = b[j] & 0xFF;
            // The high nibble is written first, so byte 0x3C becomes "3C".
            hex[j * 2] = HEX_DIGITS[v >>> 4];
            hex[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hex);
    }

    // strip trailing \r \n \0 and leading \0 from String
    public static String trimNulls(String s) {
        // A null input gives an empty string rather than null.
        if (s == null) return "";
        int end = s.length();
        while (end > 0) {
            char c = s.charAt(end - 1);
            if (c == '\n' || c == '\r' || c == '\0') end--; else break;
        }
        int start = 0;
        // Only NUL characters are removed from the front, so a leading newline is kept.
        while (start < end) {
            char c = s.charAt(start);
            if (c == '\0') start++; else break;
        }
        return s.substring(start, end);
    }
}
