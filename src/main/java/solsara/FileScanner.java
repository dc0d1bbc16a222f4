package solsara;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks a source sector by sector and keeps every Oracle block found there: a header that
 * ByteReader accepts whose tail check matches at a block size of 2K to 32K, in either byte
 * order. Datafile header blocks (type 0x0B, block 1) also give the file's layout, and the block 0
 * in front of them is kept under that file's number.
 */
public final class FileScanner {
    private static final Logger LOG = LoggerFactory.getLogger(FileScanner.class);

    private static final int[] BLOCK_SIZES = {2048, 4096, 8192, 16384, 32768};
    private static final int MAX_BLOCK_SIZE = 32768;
    private static final int WINDOW_SIZE = 4 * 1024 * 1024;
    private static final List<ByteOrder> ORDERS = List.of(ByteOrder.LITTLE_ENDIAN, ByteOrder.BIG_ENDIAN);
    private static final int FILE_HEADER_TYPE = 0x0B;

    public ScanResult3 scan(DataSource source, ScanOptions options, EvidenceSink sink) throws IOException {
        long started = System.currentTimeMillis();
        ScanResult3 result = new ScanResult3();
        ByteReader reader = new ByteReader(source);
        long size = source.getSize();
        // Devices may report no size; they are then read until a read comes back short.
        long limit = size > 0 ? size : Long.MAX_VALUE;
        List<DataFile> layouts = new ArrayList<>();
        int headers = 0;
        long runStart = -1;
        long runEnd = -1;
        long runFamily = -1;

        byte[] window = new byte[0];
        long windowStart = 0;
        boolean lastWindow = false;
        long pos = 0;
        while (pos < limit) {
            if (pos + MAX_BLOCK_SIZE > windowStart + window.length && !lastWindow) {
                if (sink.isCancelled()) {
                    result.addWarning("Scan of " + source.getDisplayName() + " cancelled at offset " + pos + ".");
                    break;
                }
                int want = (int) Math.min(WINDOW_SIZE, limit - pos);
                window = reader.readBytes(pos, want);
                windowStart = pos;
                lastWindow = window.length < want || pos + want >= limit;
            }
            int at = (int) (pos - windowStart);
            if (at >= window.length) {
                break;
            }
            int blockSize = 0;
            ByteOrder order = null;
            for (ByteOrder candidate : ORDERS) {
                blockSize = detectBlockSize(window, at, candidate);
                if (blockSize > 0) {
                    order = candidate;
                    break;
                }
            }
            if (order == null) {
                pos += options.getAlignment();
                continue;
            }

            byte[] block = Arrays.copyOfRange(window, at, at + blockSize);
            long rdba = ByteReader.readInt32(block, ByteReader.OFFSET_LENGTH, order);
            if ((block[0] & 0xFF) == FILE_HEADER_TYPE && ByteReader.getLowBits(rdba) == 1) {
                DataFile layout = readLayout(source, reader, result, block, pos, blockSize, order);
                if (layout != null) {
                    layouts.add(layout);
                    headers++;
                }
            }
            result.addBlock(BlockHeader.fromBytes(source.getId(), source.getDisplayName(), pos, blockSize,
                    order, block, describe(block, order), parentOf(layouts, pos, blockSize, order, rdba)));

            // Adjacent blocks of one file number are reported as one fragment.
            long family = ByteReader.getHighBits(rdba);
            if (pos != runEnd || family != runFamily) {
                if (runStart >= 0) {
                    sink.onEvidence(source.getId(), runStart, runEnd - runStart, (int) runFamily);
                }
                runStart = pos;
                runFamily = family;
            }
            runEnd = pos + blockSize;
            pos += blockSize;
        }
        if (runStart >= 0) {
            sink.onEvidence(source.getId(), runStart, runEnd - runStart, (int) runFamily);
        }

        String diagnostic = String.format("%s: %d Oracle block(s), %d datafile header(s) in %d bytes, %d ms",
                source.getDisplayName(), result.getBlocks().size(), headers, Math.min(pos, limit),
                System.currentTimeMillis() - started);
        result.setDiagnostic(diagnostic);
        LOG.info(diagnostic);
        if (result.getBlocks().isEmpty()) {
            result.addError("No Oracle blocks found in " + source.getDisplayName() + ".");
        }
        return result;
    }

    /**
     * The smallest size whose last 4 bytes repeat the header's tail key, or 0. The smallest comes
     * first because 2K blocks written at one SCN can share their tail with a later block.
     */
    static int detectBlockSize(byte[] data, int start, ByteOrder order) {
        for (int blockSize : BLOCK_SIZES) {
            if (!ByteReader.isValidHeaderAt(data, start, blockSize, order)) {
                continue;
            }
            if (ByteReader.readTrailerAt(data, start, blockSize, order) == ByteReader.readKeyAt(data, start, order)) {
                return blockSize;
            }
        }
        return 0;
    }

    /**
     * Parses a datafile header block with the block 0 in front of it. The layout remembers the
     * source offset of block 1 and the source id, which CandidateScorer uses to place the file's
     * blocks. Block 0 is kept under the file's number when it names the same block size.
     */
    private DataFile readLayout(DataSource source, ByteReader reader, ScanResult3 result, byte[] block,
            long offset, int blockSize, ByteOrder order) throws IOException {
        byte[] block0 = offset >= blockSize ? reader.readBytes(offset - blockSize, blockSize) : null;
        DataFileHeader header = new DataFileHeader();
        if (!header.parseHeader(block, block0, order, blockSize)) {
            result.addWarning("Invalid datafile header at offset " + offset + " of " + source.getDisplayName() + ".");
            return null;
        }
        DataFile layout = DataFile.fromHeader(header, blockSize, order, offset, source.getId());
        result.addLayout(layout);
        if (block0 != null && header.getBlock0BlockSize() == blockSize) {
            result.addBlock(BlockHeader.fromBytesWithSize(source.getId(), source.getDisplayName(),
                    offset - blockSize, blockSize, order, block0, describe(block0, order), 0L, layout));
        }
        return layout;
    }

    /**
     * The layout of this source that the block belongs to in place: same size, byte order and
     * file number, at the offset the file's block 1 gives for its block number.
     */
    private DataFile parentOf(List<DataFile> layouts, long offset, int blockSize, ByteOrder order, long rdba) {
        for (DataFile layout : layouts) {
            if (layout.getBlockSize() == blockSize && layout.getByteOrder() == order
                    && layout.getFileStartBlock() == ByteReader.getHighBits(rdba)
                    && layout.getCheckpointScn() + (ByteReader.getLowBits(rdba) - 1) * blockSize == offset) {
                return layout;
            }
        }
        return null;
    }

    private HeaderSource describe(byte[] block, ByteOrder order) {
        int[] counts = new int[256];
        int nonZero = 0;
        for (byte b : block) {
            counts[b & 0xFF]++;
            if (b != 0) {
                nonZero++;
            }
        }
        double entropy = 0;
        for (int count : counts) {
            if (count > 0) {
                double p = (double) count / block.length;
                entropy -= p * Math.log(p) / Math.log(2);
            }
        }
        int stored = ByteReader.readInt16(block, ByteReader.OFFSET_BLOCK, order);
        // A stored checksum of 0 means checksums were off when the block was written.
        String status = stored == 0 || stored == ByteReader.checksum(block, order) ? "OK" : "WARN";
        long rdba = ByteReader.readInt32(block, ByteReader.OFFSET_LENGTH, order);
        long scn = ByteReader.readLong48(block, order);
        String description = String.format("type 0x%02X file %d block %d scn %d", block[0] & 0xFF,
                ByteReader.getHighBits(rdba), ByteReader.getLowBits(rdba), scn);
        return new BlockTraits(nonZero, String.format("0x%02X", block[0] & 0xFF), scn, status, description, entropy);
    }

    /** The per-block details handed to BlockHeader. */
    private static final class BlockTraits implements HeaderSource {
        private final int entryCount;
        private final String category;
        private final long lastModified;
        private final String status;
        private final String description;
        private final double distance;

        BlockTraits(int entryCount, String category, long lastModified, String status, String description,
                double distance) {
            this.entryCount = entryCount;
            this.category = category;
            this.lastModified = lastModified;
            this.status = status;
            this.description = description;
            this.distance = distance;
        }

        @Override
        public int getEntryCount() {
            return entryCount;
        }

        @Override
        public String getCategory() {
            return category;
        }

        @Override
        public long getLastModified() {
            return lastModified;
        }

        @Override
        public String getStatus() {
            return status;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public double getDistance() {
            return distance;
        }
    }
}
