/*
 * Static readers for unsigned 8-, 16-, 32- and 64-bit integers in little- or big-endian order;
 * 32-bit results come back as long so values above 2^31 stay positive. Callers must keep offset
 * plus width inside the array, or indexing throws.
 */
package solsara;

/**
 * Oracle 二进制解析通用编解码工具，覆盖小/大端与多字节整数。
 */
final class ByteCodec {

    private ByteCodec() {
    }

    static int readU8(byte[] buffer, int offset) {
        return Byte.toUnsignedInt(buffer[offset]);
    }

    /**
     * Bytes 01 02 give 0x0201 (513) here and 0x0102 (258) from readU16BE.
     */
    static int readU16LE(byte[] buffer, int offset) {
        return (Byte.toUnsignedInt(buffer[offset])) |
                (Byte.toUnsignedInt(buffer[offset + 1]) << 8);
    }

    static long readU32LE(byte[] buffer, int offset) {
        return ((long) Byte.toUnsignedInt(buffer[offset])) |
                (((long) Byte.toUnsignedInt(buffer[offset + 1])) << 8) |
                (((long) Byte.toUnsignedInt(buffer[offset + 2])) << 16) |
                (((long) Byte.toUnsignedInt(buffer[offset + 3])) << 24);
    }

    static long readU64LE(byte[] buffer, int offset) {
        // Built from two 32-bit halves, so a top byte of 0x80 or more yields a negative long.
        return readU32LE(buffer, offset) | (readU32LE(buffer, offset + 4) << 32);
    }

    static int readU16BE(byte[] buffer, int offset) {
        return (Byte.toUnsignedInt(buffer[offset]) << 8) |
                Byte.toUnsignedInt(buffer[offset + 1]);
    }

    static long readU32BE(byte[] buffer, int offset) {
        return (((long) Byte.toUnsignedInt(buffer[offset])) << 24) |
                (((long) Byte.toUnsignedInt(buffer[offset + 1])) << 16) |
                (((long) Byte.toUnsignedInt(buffer[offset + 2])) << 8) |
                ((long) Byte.toUnsignedInt(buffer[offset + 3]));
    }

    static long readU64BE(byte[] buffer, int offset) {
        return (readU32BE(buffer, offset) << 32) | readU32BE(buffer, offset + 4);
    }
}
