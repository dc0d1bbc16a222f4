package solsara;

import java.nio.ByteBuffer;

/**
 * Source of database blocks addressed by relative file number, block number and tablespace number.
 */
public interface BlockSource {

    /** The block, or null when it cannot be read. */
    ByteBuffer readBlock(long rFileNO, long blockNO, long tsNO);

    /** True when a datafile holding the block is known. */
    boolean hasBlock(long rFileNO, long blockNO, long tsNO);

    /** Block size of the datafile with this relative file number, or -1. */
    int getBlockSize(long rfileNO);
}
