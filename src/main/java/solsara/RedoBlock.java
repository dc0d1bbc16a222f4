package solsara;

/**
 * Redo log block parser.
 * Parses block headers and provides access to block content.
 */
public class RedoBlock {

    // ==================== BLOCK HEADER CONSTANTS ====================

    public static final int BLOCK_HEADER_SIZE = 16;

    // Block header field offsets

    /** Magic number offset */
    public static final int MAGIC_OFFSET = 0;

    /** Block number offset (4 bytes) */
    public static final int BLOCK_NUMBER_OFFSET = 4;

    /** Sequence offset (4 bytes) - Log/Redo file sequence number */
    public static final int SEQUENCE_OFFSET = 8;

    /** Checksum offset (2 bytes) */
    public static final int CHECKPOINT_OFFSET = 14;

    // LWN header offsets
    public static final int FLAG_OFFSET = 4;          // Flags byte
    /**
     * These offsets are relative to the start of a record, not the block. RedoLogParser.parse
     * reads the same positions after the 16-byte block header: 26 as the member count, 28 as the
     * LWN length in blocks, 40 as the SCN and 64 as the resetlogs value.
     */
    public static final int SCN_OFFSET = 24;
    public static final int THREAD_OFFSET = 26;
    public static final int SCN_WRAP_OFFSET = 28;
    public static final int NEXT_SCN_OFFSET = 40;
    public static final int RESETLOGS_OFFSET = 64;    // RESETLOGS (4 bytes)

    // Record header size
    public static final int RECORD_HEADER_SIZE = 24;

    // Full LWN record header size
    public static final int LWN_HEADER_SIZE = 68;

    // ==================== STATE ====================

    /** Block number within the file */
    private int blockNumber;

    /** Block sequence number from header */
    private Uint32Value sequence;

    /** Block size (512, 1024, or 4096) */
    private int blockSize;

    /** Raw block data */
    private byte[] data;

    /** Whether block is empty (0x0000 magic) */
    private boolean empty;

    /** Whether block is valid */
    private boolean valid;

    /** Last error message */
    private String lastError;

    /** The checksum from the header */
    private int headerChecksum;

    /** The checksum as computed from the block */
    private int computedChecksum;

    // ==================== CONSTRUCTOR ====================

    /**
     * Create a redo block from raw data.
     *
     * @param data Block data
     * @param blockSize Block size
     * @param byteReader Reader for the file's byte order
     */
    public RedoBlock(byte[] data, int blockSize, ByteOrderCodec byteReader) {
        // The header is decoded immediately. Unless data starts with two zero bytes, it must hold
        // at least the 16 header bytes.
        this.data = data;
        this.blockSize = blockSize;
        parseHeader(byteReader);
    }

    // ==================== HEADER PARSING ====================

    /**
     * Parse block header.
     */
    private void parseHeader(ByteOrderCodec byteReader) {

        // Check for empty block (0x0000 magic)
        if (data[0] == 0 && data[1] == 0) {
            // An empty block still counts as valid. Its number, sequence and checksums keep their
            // defaults (0, null, 0, 0).
            empty = true;
            valid = true;
            return;
        }

        empty = false;
        blockNumber = (int)byteReader.readUInt32(data, BLOCK_NUMBER_OFFSET);
        sequence = new Uint32Value((int)byteReader.readUInt32(data, SEQUENCE_OFFSET));
        // The header checksum is the 2-byte field at CHECKPOINT_OFFSET; getCheckpoint returns the
        // same value.
        this.headerChecksum = byteReader.readUShort(data, CHECKPOINT_OFFSET);
        // Computed over blockSize bytes once at construction, so later changes to data do not
        // update it.
        this.computedChecksum = byteReader.checksumUShorts(data, blockSize);
        valid = true;
    }

    /**
     * Check if the checksum in the block header matches the computed one
     */
    public boolean checksumMatches() {
        return this.headerChecksum == this.computedChecksum;
    }

    /**
     * Check if the 'magic' matches the one expected for the block size
     */
    public boolean hasValidMagic() {
        switch (this.blockSize) {
        case 512:
        case 1024:
            // The expected second byte depends on block size. The (byte) cast is needed because
            // data[] is signed and 0x82 as an int would never match. Any other block size never
            // passes.
            return data[1] == 0x22;
        case 4096:
            return data[1] == (byte)0x82;
        default:
            return false;
        }
    }

    /**
     * Get the block header size.
     */
    public int getHeaderSize() {
        return BLOCK_HEADER_SIZE;
    }

    /**
     * Check if there is an LWN header at the given offset.
     *
     * @param offset Offset within block
     * @return true if LWN header present
     */
    public boolean isLwnAt(int offset) {
        // Returns false rather than reading past the block when the flag byte lies outside it.
        if (offset + 4 >= blockSize) {
            return false;
        }
        return (data[offset + 4] & 0x04) != 0;
    }

    /**
     * Get the record length at the given offset.
     *
     * @param offset Offset within block
     * @return Record length (rounded to 4-byte boundary)
     */
    public int getRecordLength(int offset, ByteOrderCodec byteReader) {
        // Rounds in long before the cast: 13 becomes 16 and 16 stays 16.
        return (int) ((byteReader.readUInt32(data, offset) + 3) & ~3L);
    }

    /**
     * Get the flag byte at the given offset.
     *
     * @param offset Offset within block
     * @return Flag byte
     */
    public byte getFlagByte(int offset) {
        // Unlike isLwnAt there is no bounds check, so offset + 4 must be inside data.
        return data[offset + 4];
    }

    /**
     * Check if the record is active at the given offset.
     *
     * @param offset Offset within block
     * @return true if record is active
     */
    public boolean isActive(int offset) {
        return (getFlagByte(offset) & 0x01) != 0;
    }

    /**
     * Get the record header size at the given offset.
     * LWN records have larger headers.
     *
     * @param offset Offset within block
     * @return Record header size
     */
    public int getRecordHeaderSize(int offset) {
        // Uses the same 68/24 split as RedoLogParser.parseBlock.
        return isLwnAt(offset) ? LWN_HEADER_SIZE : RECORD_HEADER_SIZE;
    }

    // ==================== GETTERS ====================

    public int getBlockNumber() {
        return blockNumber;
    }

    public Uint32Value getSequence() {
        return sequence;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean isValid() {
        return valid;
    }

    public String getError() {
        return lastError;
    }

    public int getCheckpoint() {
        return headerChecksum;
    }

    public int getComputedChecksum() {
        return computedChecksum;
    }

    // ==================== TOSTRING ====================

    @Override
    public String toString() {
        if (empty) {
            return "RedoBlock{EMPTY}";
        }
        return String.format("RedoBlock{block=%d, seq=%s, size=%d, valid=%s}",
            blockNumber, sequence, blockSize, valid);
    }
}
