/*
 * Collects the block batches of one data file by block number and derives counts and coverage from
 * them.
 */
package solsara;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public final class FileBlocks {
    private final DataFile datafile;
    private final long startBlock;
    private final Map<Long, Batch> blockMap = new TreeMap<>();
    private long maxBlockSeen;

    public FileBlocks(DataFile datafile, long startBlock) {
        this.datafile = datafile;
        this.startBlock = startBlock;
    }

    public DataFile getDatafile() {
        return datafile;
    }

    public long getStartBlock() {
        return startBlock;
    }

    /**
     * A batch whose id is already present replaces the earlier one; the highest id seen only ever
     * grows.
     */
    public void addBlock(Batch batch) {
        blockMap.put(batch.getId(), batch);
        maxBlockSeen = Math.max(maxBlockSeen, batch.getId());
    }

    public Map<Long, Batch> getBlocks() {
        return Collections.unmodifiableMap(blockMap);
    }

    public long countWithData() {
        return blockMap.values().stream().filter(batch -> batch.getRoot() != null).count();
    }

    public long countCorrupt() {
        // Counts batches whose isEnabled returns true.
        return blockMap.values().stream().filter(Batch::isEnabled).count();
    }

    public long countMissing() {
        return Math.max(0L, getEndBlock() - countWithData());
    }

    public long getMaxSeenBlock() {
        return maxBlockSeen;
    }

    /**
     * Highest id plus one, but never below startBlock: ids 0 to 9 give 10, and an empty group
     * gives max(startBlock, 1).
     */
    public long getEndBlock() {
        return Math.max(startBlock, maxBlockSeen + 1);
    }

    /**
     * Example: 5 blocks with data and an end block of 10 give 50.0.
     */
    public double getPresentPercent() {
        long max = getEndBlock();
        return max == 0 ? 0.0 : (countWithData() * 100.0) / max;
    }
}
