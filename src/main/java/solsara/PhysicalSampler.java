/*
 * Samples blocks from data files within a time budget and tallies them in a SamplingSummary.
 * sampleFiles splits a sample budget across the files, and sampleFile opens a BlockReader2 for
 * each file and reads the offsets chosen by candidateOffsets. Each block is sorted by its first
 * byte. Blocks of type 0x06 also have their header inspected and up to two neighbours on each side
 * read. The deadline and the stop supplier are checked before each file, offset and neighbour
 * ring, and a stop marks the summary partial. Exceptions are logged and recorded in the summary
 * rather than thrown.
 */
package solsara;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bootstrap evidence sampler.
 *
 * <p>Performs a small, time-bounded read of sampled blocks from each data file and records
 * the block type distribution and lightweight shape evidence derived from block headers.</p>
 */
final class PhysicalSampler {
    static final long DEFAULT_BUDGET_MS = 10_000L;

    private static final Logger log = LoggerFactory.getLogger(PhysicalSampler.class);
    private static final int MIN_SAMPLES = 32;
    private static final int MAX_SAMPLES = 768;
    private static final int SAMPLE_BUDGET = 6000;
    private static final int NEIGHBOR_RADIUS = 2;

    private PhysicalSampler() {
    }

    static SamplingSummary sample(DbRecoverer recoverer, long timeoutMs) {
        return sample(recoverer, timeoutMs, () -> false);
    }

    static SamplingSummary sample(DbRecoverer recoverer, long timeoutMs, BooleanSupplier stop) {
        return sampleFiles(usableTargets(recoverer.dataFiles), recoverer.bigEndian, timeoutMs, stop);
    }

    static SamplingSummary sampleFiles(List<FileSettings> files, boolean bigEndian, long timeoutMs) {
        return sampleFiles(files, bigEndian, timeoutMs, () -> false);
    }

    static SamplingSummary sampleFiles(List<FileSettings> files, boolean bigEndian, long timeoutMs,
            BooleanSupplier stop) {
        // The budget becomes an absolute System.nanoTime deadline: 10,000 ms adds 10,000,000,000
        // ns to the start.
        long budgetMs = timeoutMs <= 0 ? DEFAULT_BUDGET_MS : timeoutMs;
        long startedAt = System.nanoTime();
        long deadline = startedAt + budgetMs * 1_000_000L;
        SamplingSummary.Builder summary = SamplingSummary.builder("bootstrap-sample", budgetMs);
        summary.setTotalFiles(files.size());

        try {
            if (files.isEmpty()) {
                summary.markUnavailable("No data files were available for physical sampling.");
                // unavailable is passed as false because the summary was marked unavailable just
                // above.
                return finish(summary, startedAt, false);
            }

            int perFileBudget = perFileBudget(files.size());
            for (FileSettings file : files) {
                if (shouldStop(deadline, stop)) {
                    summary.markPartial();
                    break;
                }
                sampleFile(file, bigEndian, perFileBudget, deadline, stop, summary);
            }

            // Zero scanned blocks, for example when every file is skipped or fails, marks the
            // result unavailable in finish.
            boolean unavailable = summary.getBlocksScanned() <= 0;
            return finish(summary, startedAt, unavailable);
        } catch (Exception e) {
            log.warn("Bootstrap physical evidence sampling failed: {}", e.getMessage());
            summary.markUnavailable("Physical sampling failed without affecting the recovery operation: " +
                    sanitizeMessage(e.getMessage()));
            return finish(summary, startedAt, false);
        }
    }

    /**
     * Keeps only FileSettings items with a non-blank name; other elements are dropped, and a null
     * list gives an empty result.
     */
    private static List<FileSettings> usableTargets(List<?> files) {
        List<FileSettings> result = new ArrayList<>();
        if (files == null) {
            return result;
        }
        for (Object item : files) {
            if (item instanceof FileSettings file && file.name != null && !file.name.isBlank()) {
                result.add(file);
            }
        }
        return result;
    }

    private static int perFileBudget(int fileCount) {
        // Splits 6000 samples evenly and clamps the share to 32..768 per file: 1 file gives 768,
        // 10 files 600, and 500 files 32.
        return Math.max(MIN_SAMPLES, Math.min(MAX_SAMPLES, SAMPLE_BUDGET / Math.max(1, fileCount)));
    }

    private static void sampleFile(FileSettings file, boolean bigEndian, int perFileBudget, long deadline,
            BooleanSupplier stop, SamplingSummary.Builder summary) {
        // Files without a positive block size are never opened; they are only counted through
        // addMatchedBlock.
        if (file.blockSize <= 0) {
            summary.addMatchedBlock();
            return;
        }
        boolean fileSampled = false;

        try (BlockReader2 reader = new BlockReader2(file.name, file.blockSize, file.fileOffset, 64)) {
            reader.setBigEndian(bigEndian);
            long blockCount = reader.getBlockCount();
            summary.addBlock(blockCount);
            if (blockCount <= 0) {
                return;
            }

            // Shared with sampleNeighbors so no offset in a file is read twice, whether reached as
            // a candidate or as a neighbour.
            Set<Long> offsets = new LinkedHashSet<>();
            for (long offset : candidateOffsets(blockCount, perFileBudget, file.rfileNo, file.tablespaceNo)) {
                if (shouldStop(deadline, stop)) {
                    summary.markPartial();
                    break;
                }
                if (!offsets.add(offset)) {
                    continue;
                }
                fileSampled = true;
                if (sampleBlock(reader, offset, summary)) {
                    sampleNeighbors(reader, offset, blockCount, offsets, deadline, stop, summary);
                }
            }
        } catch (Exception e) {
            log.debug("Physical evidence sampling skipped file {}: {}", file.name, e.getMessage());
            summary.addMatchedBlock();
        }
        if (fileSampled) {
            summary.addFileSampled();
        }
    }

    private static List<Long> candidateOffsets(long blockCount, int perFileBudget, long seedA, long seedB) {
        // The limit never exceeds one candidate per block: blockCount 4 with budget 768 gives a
        // limit of 4.
        int limit = (int) Math.min(blockCount, Math.max(MIN_SAMPLES, perFileBudget));
        LinkedHashSet<Long> offsets = new LinkedHashSet<>();

        // The first, second, last, middle and quarter points come first; in the 4-block case these
        // are 0, 1, 3 and 2, which already fill the limit.
        offsets.add(0L);
        if (blockCount > 1) {
            offsets.add(1L);
            offsets.add(blockCount - 1);
        }
        if (blockCount > 2) {
            offsets.add(blockCount / 2);
            offsets.add(blockCount / 4);
            offsets.add(blockCount * 3 / 4);
        }

        // The seed comes from the file and tablespace numbers, so a given file yields the same
        // offsets on every run.
        long seed = Math.floorMod(seedA * 1_103_515_245L + seedB * 2_654_435_761L, Math.max(1L, blockCount));
        // Each pass adds an evenly spaced centre and a pseudo-random offset, so the set can end
        // one over the limit; limit*3 passes bound the loop when duplicates keep the set small.
        for (int i = 0; offsets.size() < limit && i < limit * 3; i++) {
            // This is the centre of the i-th of limit equal slices: with blockCount 1000, limit
            // 600 and i 0 it is 0.5*1000/600 = 0.83, truncated to 0.
            long center = Math.min(blockCount - 1L, Math.max(0L, (long) ((i + 0.5d) * blockCount / limit)));
            offsets.add(center);
            offsets.add(Math.floorMod(seed + i * 1_140_071_481L, blockCount));
        }
        return new ArrayList<>(offsets);
    }

    /**
     * Reads blocks at distance 1 and then 2 on each side, stays within 0..blockCount-1 and skips
     * offsets already in the set; the results are not used to spread further.
     */
    private static void sampleNeighbors(BlockReader2 reader, long offset, long blockCount, Set<Long> offsets,
            long deadline, BooleanSupplier stop, SamplingSummary.Builder summary) {
        for (int radius = 1; radius <= NEIGHBOR_RADIUS; radius++) {
            if (shouldStop(deadline, stop)) {
                summary.markPartial();
                return;
            }
            long before = offset - radius;
            if (before >= 0 && offsets.add(before)) {
                sampleBlock(reader, before, summary);
            }
            long after = offset + radius;
            if (after < blockCount && offsets.add(after)) {
                sampleBlock(reader, after, summary);
            }
        }
    }

    private static boolean sampleBlock(BlockReader2 reader, long offset, SamplingSummary.Builder summary) {
        ByteBuffer block = reader.readBlock(offset);
        summary.addBlockScanned();
        // A missing block, or one under 20 bytes, is counted through addMatchedBlock and goes no
        // further.
        if (block == null || block.capacity() < 20) {
            summary.addMatchedBlock();
            return false;
        }

        int type = block.get(0) & 0xFF;
        // Other first-byte values count only as scanned; type 0x0B passes this check but gets no
        // tally beyond addOracleBlock.
        if (!isInterestingType(type)) {
            return false;
        }

        summary.addOracleBlock();
        switch (type) {
            case 0x06 -> inspectHeader(block, summary);
            case 0x10, 0x12, 0x23, 0x24 -> summary.addLobBlock();
            case 0x1B, 0x28 -> summary.addOtherBlock();
            default -> {
            }
        }
        return type == 0x06;
    }

    private static void inspectHeader(ByteBuffer block, SamplingSummary.Builder summary) {
        // Requires more than 38 bytes because sumRecordLengths reads byte 38.
        if (block.capacity() <= 38) {
            return;
        }
        // Byte 20 selects the tally: 2 for index, 5 for other and 1 for row slots; any other value
        // records nothing.
        int objectClass = block.get(20) & 0xFF;
        if (objectClass == 2) {
            summary.addIndexBlock();
            return;
        }
        if (objectClass == 5) {
            summary.addOtherBlock();
            return;
        }
        if (objectClass != 1) {
            return;
        }

        summary.addRowSlots(readUInt32At(block, 24), sumRecordLengths(block));
    }

    private static long sumRecordLengths(ByteBuffer block) {
        // The header length is 44 plus 24 bytes per count held in byte 37 (big-endian) or byte 36
        // (otherwise), plus 8 more when byte 38 exceeds 16. A little-endian count of 2 with byte
        // 38 at 0 gives 92.
        int offsetTableOffset = 44 + (block.order() == ByteOrder.BIG_ENDIAN
                ? block.get(37) & 0xFF
                : block.get(36) & 0xFF) * 24 +
                ((block.get(38) & 0xFF) > 16 ? 8 : 0);
        if (offsetTableOffset < 0 || offsetTableOffset + 14 > block.capacity()) {
            return 0L;
        }
        // The byte after the table start holds the slot count, which is accepted only from 1 to
        // 64. Records begin 14 bytes after the table start, which is 106 in the example above.
        int slotsBelow = block.get(offsetTableOffset + 1) & 0xFF;
        if (slotsBelow <= 0 || slotsBelow > 64) {
            return 0L;
        }
        int recordTable = offsetTableOffset + 14;
        if (recordTable + slotsBelow * 4 > block.capacity()) {
            return 0L;
        }

        long sum = 0L;
        for (int i = 0; i < slotsBelow; i++) {
            int recordOffset = recordTable + i * 4;
            if (recordOffset + 4 > block.capacity()) {
                break;
            }
            // Each 4-byte entry keeps its length in its last two bytes, read in the buffer's own
            // byte order; lengths above half the block are left out of the sum.
            int recordLength = block.getShort(recordOffset + 2) & 0xFFFF;
            if (recordLength <= block.capacity() / 2) {
                sum += recordLength;
            }
        }
        return sum;
    }

    private static long readUInt32At(ByteBuffer block, int offset) {
        if (offset < 0 || offset + 4 > block.capacity()) {
            return -1L;
        }
        return block.getInt(offset) & 0xFFFFFFFFL;
    }

    private static boolean isInterestingType(int type) {
        return type == 0x06 ||
                type == 0x10 ||
                type == 0x23 ||
                type == 0x12 ||
                type == 0x24 ||
                type == 0x0B ||
                type == 0x28 ||
                type == 0x1B;
    }

    private static boolean isDeadlinePassed(long deadline) {
        return System.nanoTime() >= deadline;
    }

    /**
     * The deadline is checked first, so an expired budget stops sampling even with a null
     * supplier; a supplier that throws counts as a stop request.
     */
    private static boolean shouldStop(long deadline, BooleanSupplier stop) {
        if (isDeadlinePassed(deadline)) {
            return true;
        }
        if (stop == null) {
            return false;
        }
        try {
            return stop.getAsBoolean();
        } catch (RuntimeException e) {
            log.debug("Physical evidence sampler stop check failed: {}", e.getMessage());
            return true;
        }
    }

    private static SamplingSummary finish(SamplingSummary.Builder summary, long startedAt, boolean unavailable) {
        summary.setElapsedMs((System.nanoTime() - startedAt) / 1_000_000L);
        if (unavailable) {
            summary.markUnavailable("Physical sampling completed without usable sampled blocks.");
        }
        return summary.build();
    }

    private static String sanitizeMessage(String message) {
        // Null or blank messages become "no error message", and CR and LF become spaces so the
        // reason stays on one line.
        return message == null || message.isBlank() ? "no error message" : message.replace('\r', ' ').replace('\n', ' ');
    }
}
