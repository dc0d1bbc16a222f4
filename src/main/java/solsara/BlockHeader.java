/*
 * Holds the parsed description of one block header found at a source offset, along with the
 * results of checks made on it. The static factories read the raw header bytes through ByteReader,
 * take descriptive fields from a HeaderSource, and build an instance whose only mutable field is
 * the score. CandidateScorer reads the getters and writes that score back through setScore.
 * fromBytesWithSize folds the parent DataFile's start block into the packed value, while fromBytes
 * takes the packed value straight from the header.
 */
package solsara;

import java.nio.ByteOrder;

public final class BlockHeader {
    private final String path;
    private final String label;
    private final long sourceOffset;
    private final int blockSize;
    private final ByteOrder byteOrder;
    private final long packedValue;
    private final long packedLow;
    private final long packedHigh;
    private final int entryCount;
    private final String category;
    private final long lastModified;
    private final String status;
    private final String description;
    private final boolean complete;
    private final boolean consistent;
    private final double distance;
    private final DataFile parent;
    /**
     * The only non-final field: it stays 0 until a scorer calls setScore, so read it only after
     * scoring.
     */
    private int score;

    public BlockHeader(String path, String label, long sourceOffset, int blockSize, ByteOrder byteOrder,
                       long packedValue, int entryCount, String category, long lastModified, String status,
                       String description, boolean complete, boolean consistent, double distance, DataFile parent) {
        this.path = path;
        this.label = label;
        this.sourceOffset = sourceOffset;
        this.blockSize = blockSize;
        this.byteOrder = byteOrder;
        this.packedValue = packedValue;
        // packedLow and packedHigh are derived from packedValue once here and never recomputed, so
        // the three always stay in step.
        this.packedLow = ByteReader.getHighBits(packedValue);
        this.packedHigh = ByteReader.getLowBits(packedValue);
        this.entryCount = entryCount;
        this.category = category;
        this.lastModified = lastModified;
        this.status = status;
        this.description = description;
        this.complete = complete;
        this.consistent = consistent;
        this.distance = distance;
        this.parent = parent;
    }

    /**
     * Takes the packed value from the 32-bit field at byte 4 of the header, read in the given byte
     * order; the header must be long enough for every ByteReader read done in create.
     */
    public static BlockHeader fromBytes(String path, String label, long sourceOffset, int blockSize,
                                        ByteOrder byteOrder, byte[] header, HeaderSource headerSource,
                                        DataFile parent) {
        return create(path, label, sourceOffset, blockSize, byteOrder, header, headerSource, parent,
                ByteReader.readInt32(header, 4, byteOrder));
    }

    /**
     * Builds the packed value from the parent instead of the header. Example: parent start block 3
     * and packedValue 5 give (3 << 22) | 5 = 12582917. A packedValue above 4194303 loses its upper
     * bits to the mask, and a null parent leaves the upper part 0.
     */
    public static BlockHeader fromBytesWithSize(String path, String label, long sourceOffset, int blockSize,
                                                ByteOrder byteOrder, byte[] header, HeaderSource headerSource,
                                                long packedValue, DataFile parent) {
        // parent's value goes into the upper bits, the low 22 bits of packedValue below it
        return create(path, label, sourceOffset, blockSize, byteOrder, header, headerSource, parent,
                ((parent == null ? 0L : parent.getFileStartBlock()) << 22) | (packedValue & 4194303L));
    }

    /**
     * Shared by both factories: runs two self-checks on the header bytes and combines them with
     * the HeaderSource fields.
     */
    private static BlockHeader create(String path, String label, long sourceOffset, int blockSize,
                                      ByteOrder byteOrder, byte[] header, HeaderSource headerSource,
                                      DataFile parent, long packedValue) {
        long trailer = ByteReader.readTrailer(header, byteOrder);
        long key = ByteReader.readKey(header, byteOrder);
        int checksum16 = ByteReader.readInt16(header, 16, byteOrder);
        int checksum = ByteReader.checksum(header, byteOrder);

        // A stored 16-bit checksum of zero counts as a pass, as does one equal to the checksum
        // computed over the header; likewise a zero trailer passes, and otherwise it must equal
        // the key.
        boolean complete = checksum16 == 0 || checksum16 == checksum;
        boolean consistent = trailer == 0 || trailer == key;
        return new BlockHeader(path, label, sourceOffset, blockSize, byteOrder, packedValue,
                headerSource.getEntryCount(), headerSource.getCategory(), headerSource.getLastModified(),
                headerSource.getStatus(), headerSource.getDescription(), complete, consistent,
                headerSource.getDistance(), parent);
    }

    public String getPath() {
        return path;
    }

    public String getLabel() {
        return label;
    }

    public long getSourceOffset() {
        return sourceOffset;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public ByteOrder getByteOrder() {
        return byteOrder;
    }

    public long getPackedValue() {
        return packedValue;
    }

    public long getPackedLow() {
        return packedLow;
    }

    public long getPackedHigh() {
        return packedHigh;
    }

    public int getEntryCount() {
        return entryCount;
    }

    public String getCategory() {
        return category;
    }

    public long getLastModified() {
        return lastModified;
    }

    public String getStatus() {
        return status;
    }

    public String getDescription() {
        return description;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isConsistent() {
        return consistent;
    }

    public double getDistance() {
        return distance;
    }

    public DataFile getParent() {
        return parent;
    }

    public boolean hasParent() {
        return parent != null;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
