package solsara;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Positional reader over one database block held in a ByteBuffer. Multi-byte reads follow the
 * buffer's byte order (set by the caller before {@link #setBuffer}). Hex text is upper-case:
 * "value order" prints the number most significant byte first, "raw order" keeps storage order.
 */
public class BlockReader3 {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteBuffer buffer;

    public BlockReader3() {
    }

    public BlockReader3(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public void setBuffer(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public int size() {
        return buffer.capacity();
    }

    public ByteOrder order() {
        return buffer.order();
    }

    public ByteOrder getByteOrder() {
        return order();
    }

    public int readByte(int pos) {
        return buffer.get(pos);
    }

    public int readUByte(int pos) {
        return buffer.get(pos) & 0xFF;
    }

    public int readUnsignedByte(int pos) {
        return readUByte(pos);
    }

    public int byteAt(int pos) {
        return readUByte(pos);
    }

    public int readShort(int pos) {
        return buffer.getShort(pos);
    }

    public int readUShort(int pos) {
        return buffer.getShort(pos) & 0xFFFF;
    }

    public int readUnsignedShort(int pos) {
        return readUShort(pos);
    }

    public int readUInt16(int pos) {
        return readUShort(pos);
    }

    public long readUInt(int pos) {
        return buffer.getInt(pos) & 0xFFFFFFFFL;
    }

    public long uint32At(int pos) {
        return readUInt(pos);
    }

    public long readUnsignedInt(int pos) {
        return readUInt(pos);
    }

    /** The 4-byte fields its callers read, unsigned. */
    public long readLong(int pos) {
        return readUInt(pos);
    }

    public byte[] readBytes(int pos, int len) {
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            out[i] = buffer.get(pos + i);
        }
        return out;
    }

    public char readChar(int pos) {
        return (char) readUByte(pos);
    }

    /** Bytes in storage order as unspaced hex. */
    public String hexDump(int pos, int len) {
        StringBuilder sb = new StringBuilder(len * 2);
        for (int i = 0; i < len; i++) {
            appendByte(sb, readUByte(pos + i));
        }
        return sb.toString();
    }

    /** len bytes read as one number in buffer order, printed most significant byte first. */
    public String readHex(int pos, int len) {
        return valueHex(pos, len, "");
    }

    /** As {@link #readHex} with a space between bytes, e.g. "01 00 00 83". */
    public String spacedHex(int pos, int len) {
        return valueHex(pos, len, " ");
    }

    public String readHexString(int pos, int len) {
        return spacedHex(pos, len);
    }

    public String readHexWord(int pos) {
        return spacedHex(pos, 4);
    }

    public String hexWordAt(int pos) {
        return readHexWord(pos);
    }

    public String readHexString(int pos) {
        return readHexWord(pos);
    }

    public String readString(int pos) {
        return readHexWord(pos);
    }

    /** Text of up to len bytes, ending at the first zero byte. */
    public String readString(int pos, int len) {
        byte[] bytes = readBytes(pos, len);
        int end = 0;
        while (end < len && bytes[end] != 0) {
            end++;
        }
        return new String(bytes, 0, end, StandardCharsets.ISO_8859_1).trim();
    }

    public String byteHex(int pos) {
        StringBuilder sb = new StringBuilder(2);
        appendByte(sb, readUByte(pos));
        return sb.toString();
    }

    public String hexByteAt(int pos) {
        return byteHex(pos);
    }

    public String formatByte(int pos) {
        return byteHex(pos);
    }

    public String readHexByte(int pos) {
        return byteHex(pos);
    }

    public String describeFlags(int pos) {
        return byteHex(pos);
    }

    private String valueHex(int pos, int len, String sep) {
        boolean little = buffer.order() == ByteOrder.LITTLE_ENDIAN;
        StringBuilder sb = new StringBuilder(len * 3);
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            appendByte(sb, readUByte(little ? pos + len - 1 - i : pos + i));
        }
        return sb.toString();
    }

    private static void appendByte(StringBuilder sb, int b) {
        sb.append(HEX[b >>> 4]).append(HEX[b & 0xF]);
    }
}
