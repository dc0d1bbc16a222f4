/*
 * Describes one data file's identity and block layout, built either from a parsed file header or
 * as an orphan placeholder keyed by a data object id. The constructor normalizes missing values.
 * toKey and equals give two different notions of sameness, and nextBlockAfter uses the stored end
 * block to step past the file.
 */
package solsara;

import java.nio.ByteOrder;
import java.util.Objects;

public final class DataFile {

    private final BlockInfo2 identity;
    private final int fileNumber;
    private final long dataObjectId;
    private final long fileStartBlock;
    private final int segmentHeaderBlock;
    private final String fileName;
    private final long minBlock;
    private final long maxBlock;
    private final long endBlock;
    private final int blockSize;
    private final ByteOrder byteOrder;
    private final long checkpointScn;
    private final String description;

    public DataFile(
            BlockInfo2 identity,
            int fileNumber,
            long dataObjectId,
            long fileStartBlock,
            int segmentHeaderBlock,
            String fileName,
            long minBlock,
            long maxBlock,
            long endBlock,
            int blockSize,
            ByteOrder byteOrder,
            long checkpointScn,
            String description) {
        // identity must be non-null. A blank or null file name becomes UNKNOWN and other names are
        // trimmed, a null byte order defaults to little endian, and a null description becomes an
        // empty string.
        this.identity = Objects.requireNonNull(identity, "databaseIdentity");
        this.fileNumber = fileNumber;
        this.dataObjectId = dataObjectId;
        this.fileStartBlock = fileStartBlock;
        this.segmentHeaderBlock = segmentHeaderBlock;
        this.fileName = fileName == null || fileName.isBlank() ? "UNKNOWN" : fileName.trim();
        this.minBlock = minBlock;
        this.maxBlock = maxBlock;
        this.endBlock = endBlock;
        this.blockSize = blockSize;
        this.byteOrder = byteOrder == null ? ByteOrder.LITTLE_ENDIAN : byteOrder;
        this.checkpointScn = checkpointScn;
        this.description = description == null ? "" : description;
    }

    /**
     * Takes the file start block from the high bits of the header's rdba and builds the identity
     * from the header's database id, name and resetlogs values plus the given block size and byte
     * order; the remaining header values fill the constructor arguments in the order shown.
     */
    public static DataFile fromHeader(DataFileHeader header, int blockSize, ByteOrder byteOrder, long checkpointScn, String description) {
        long fileStartBlock = ByteReader.getHighBits(header.getRdba());
        BlockInfo2 id = new BlockInfo2(
                header.getDbid(),
                header.getDbName(),
                header.getResetlogsScn(),
                header.getResetlogsCounter(),
                blockSize,
                byteOrder);
        return new DataFile(
                id,
                header.getFileNumber(),
                header.getRelativeFileNumber(),
                fileStartBlock,
                header.getTablespaceNumber(),
                header.getTablespaceName(),
                header.getCreationScn(),
                header.getCreationTime(),
                header.getFileBlockCount(),
                blockSize,
                byteOrder,
                checkpointScn,
                description);
    }

    /**
     * Uses dataObjectId for the file number, the data object id and the start block, with the int
     * cast keeping only its low 32 bits for the file number; -1 marks no segment header block and
     * no checkpoint, and an end block of 0 makes nextBlockAfter step one block at a time.
     */
    public static DataFile orphan(long dataObjectId, int blockSize, ByteOrder byteOrder) {
        BlockInfo2 id = BlockInfo2.ofBlockSize(blockSize, byteOrder);
        return new DataFile(
                id,
                (int) dataObjectId,
                dataObjectId,
                dataObjectId,
                -1,
                "ORPHAN",
                0L,
                0L,
                0L,
                blockSize,
                byteOrder,
                -1L,
                "");
    }

    public BlockInfo2 getIdentity() {
        return identity;
    }

    public int getFileNumber() {
        return fileNumber;
    }

    public long getDataObjectId() {
        return dataObjectId;
    }

    public long getFileStartBlock() {
        return fileStartBlock;
    }

    public int getSegmentHeaderBlock() {
        return segmentHeaderBlock;
    }

    public String getFileName() {
        return fileName;
    }

    public long getMinBlock() {
        return minBlock;
    }

    public long getMaxBlock() {
        return maxBlock;
    }

    public long getEndBlock() {
        return endBlock;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public ByteOrder getByteOrder() {
        return byteOrder;
    }

    public long getCheckpointScn() {
        return checkpointScn;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Joins identity and layout values with pipes; unlike equals it leaves out the file name, so
     * two files that differ only in name share a key.
     */
    public String toKey() {
        return identity.toKeyString()
                + "|" + fileNumber
                + "|" + dataObjectId
                + "|" + fileStartBlock
                + "|" + segmentHeaderBlock
                + "|" + minBlock
                + "|" + maxBlock
                + "|" + blockSize;
    }

    public String getDisplayName() {
        return identity.getDisplayName() + " / " + fileName + " / file " + fileStartBlock;
    }

    /**
     * With a positive end block the argument is ignored: end block 100 gives 101 for any block.
     * With an end block of 0 or less, block 7 gives 8.
     */
    public long nextBlockAfter(long block) {
        if (endBlock > 0) {
            return endBlock + 1L;
        }
        return block + 1L;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof DataFile)) {
            return false;
        }
        DataFile that = (DataFile) other;
        // End block, byte order, checkpointScn and description take no part in equality or the
        // hash code.
        return fileNumber == that.fileNumber
                && dataObjectId == that.dataObjectId
                && fileStartBlock == that.fileStartBlock
                && segmentHeaderBlock == that.segmentHeaderBlock
                && minBlock == that.minBlock
                && maxBlock == that.maxBlock
                && blockSize == that.blockSize
                && Objects.equals(identity, that.identity)
                && Objects.equals(fileName, that.fileName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(identity, fileNumber, dataObjectId, fileStartBlock, segmentHeaderBlock, fileName, minBlock, maxBlock, blockSize);
    }
}
