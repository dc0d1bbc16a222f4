/*
 * Pairs static helpers that decode fixed header fields in a chosen byte order with an instance
 * that reads raw bytes from a DataSource. The static side reads 16- and 32-bit fields, splits
 * values at bit 22, XOR-checksums 16-bit words and screens header bytes. The instance side repeats
 * source reads until a request is filled or the source stops returning data.
 */
package solsara;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 封装对 DataSource 的原始字节读取，屏蔽缓冲区细节。
 */
public final class ByteReader {
	public static final int START_OFFSET = 0;
	public static final int MIN_VERSION = 1;
	public static final int OFFSET_LENGTH = 4;
	public static final int OFFSET_KEY = 8;
	public static final int OFFSET_CHECK = 0xC;
	public static final int OFFSET_TAIL = 0xE;
	public static final int OFFSET_BLOCK = 0x10;
	public static final int TAIL_LENGTH = 0xB;
	public static final long MASK_22BIT = 0x3FFFFFL;

	public static long readInt32(byte[] data, int offset, ByteOrder order) {
		return order == ByteOrder.LITTLE_ENDIAN
				? ((data[offset] & 0xFFL)) |
				((data[offset + 1] & 0xFFL) << 8) |
				((data[offset + 2] & 0xFFL) << 16) |
				((data[offset + 3] & 0xFFL) << 24)
				: ((data[offset] & 0xFFL) << 24) |
				((data[offset + 1] & 0xFFL) << 16) |
				((data[offset + 2] & 0xFFL) << 8) |
				(data[offset + 3] & 0xFFL);
	}

	public static int readInt16(byte[] data, int offset, ByteOrder order) {
		return order == ByteOrder.LITTLE_ENDIAN
				? (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8)
				: ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	/**
	 * Splits a value at bit 22: 0x400005 gives high bits 1 and low bits 5.
	 */
	public static long getHighBits(long value) {
		return value >>> 22;
	}

	public static long getLowBits(long value) {
		return value & MASK_22BIT;
	}

	/**
	 * Joins the unsigned 32-bit word at offset 8 with the 16-bit word at offset 0xC as its upper
	 * part: low 0x10 and high 1 give 0x1_0000_0010.
	 */
	public static long readLong48(byte[] data, ByteOrder order) {
		long low = readInt32(data, OFFSET_KEY, order);
		long high = readInt16(data, OFFSET_CHECK, order);
		return low + high * 0x1_0000_0000L;
	}

	public static int checksum(byte[] data, ByteOrder order) {
		return checksumRange(data, START_OFFSET, data.length, order);
	}

	/**
	 * XORs consecutive 16-bit words from offset, skipping the word at relative offset 0x10 and any
	 * odd trailing byte. end is clipped to the array, so an over-long length is tolerated. Words
	 * 0x0102 and 0x0304 give 0x0206.
	 */
	public static int checksumRange(byte[] data, int offset, int length, ByteOrder order) {
		int sum = 0;
		int end = Math.min(data.length, offset + length);
		for (int i = offset; i + 1 < end; i += 2) {
			sum ^= (i - offset) == OFFSET_BLOCK ? 0 : readInt16(data, i, order);
		}
		return sum;
	}

	public static long readKey(byte[] data, ByteOrder order) {
		return readKeyAt(data, START_OFFSET, order);
	}

	/**
	 * Packs three fields: the byte at start+0xE as bits 0-7, the byte at start as bits 8-15, and
	 * the low 16 bits of the word at start+8 as bits 16-31. Bytes 0x06 and 0x02 with word 0x0001
	 * give 0x10602.
	 */
	public static long readKeyAt(byte[] data, int start, ByteOrder order) {
		long id3 = data[start + 0] & 0xFF;
		long id1 = data[start + OFFSET_TAIL] & 0xFF;
		long id2 = readInt32(data, start + OFFSET_KEY, order) & 0xFFFF;
		return id1 | (id2 << 16) | (id3 << 8);
	}

	public static long readTrailer(byte[] data, ByteOrder order) {
		return readTrailerAt(data, START_OFFSET, data.length, order);
	}

	public static long readTrailerAt(byte[] data, int start, int length, ByteOrder order) {
		return readInt32(data, start + length - 4, order);
	}

	public static boolean isValidHeader(byte[] data, ByteOrder order) {
		return isValidHeaderAt(data, START_OFFSET, data.length, order);
	}

	public static boolean isValidHeaderAt(byte[] data, int start, int length, ByteOrder order) {
		// Needs a non-negative start and a range of at least 20 bytes lying inside the array;
		// otherwise returns false instead of throwing an index exception.
		if (length < 4 + OFFSET_BLOCK || start < 0 || start + 4 + OFFSET_BLOCK > data.length || start + length > data.length) {
			return false;
		}
		int min = data[start + START_OFFSET] & 0xFF;
		int max = data[start + START_OFFSET + 1] & 0xFF;
		// The first byte must be 1 to 0x7F, and the low nibble of the second byte must be at most
		// 2.
		if (min <= 0 || min > 0x7F || (max & 0xF) > 2) {
			return false;
		} else {
			return getLowBits(readInt32(data, start + OFFSET_LENGTH, order)) <= MASK_22BIT;
		}
	}

    private final DataSource source;

    ByteReader(DataSource source) {
        this.source = source;
    }

    /**
     * Returns an empty array for non-positive lengths and a shorter array when the source ends
     * early, so callers must check the returned length.
     */
    byte[] readBytes(long offset, int length) throws IOException {
        if (length <= 0) {
            return new byte[0];
        }
        byte[] buffer = new byte[length];
        int actual = readInto(offset, buffer, 0, length);
        if (actual == length) {
            return buffer;
        }
        byte[] truncated = new byte[Math.max(0, actual)];
        System.arraycopy(buffer, 0, truncated, 0, truncated.length);
        return truncated;
    }

    int readInto(long offset, byte[] destination, int dstOffset, int length) throws IOException {
        int total = 0;
        // A read of zero or less ends the loop, and the partial total is returned.
        while (total < length) {
            ByteBuffer tmp = ByteBuffer.allocate(length - total);
            int read = source.read(offset + total, tmp);
            if (read <= 0) {
                break;
            }
            tmp.flip();
            tmp.get(destination, dstOffset + total, read);
            total += read;
        }
        return total;
    }
}
