/*
 * Holds the address, segment, offset, type, file number, count and name of one block.
 */
package solsara;

class BlockRecord {
    long blockAddress = -808911L;
    long segmentNo = -808911L;
    long lobOffset;
    int dataType;
    int fileNo;
    long blockCount = 0L;
    String name = null;
}
