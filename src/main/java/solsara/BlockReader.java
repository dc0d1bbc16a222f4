package solsara;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link BlockSource} implementation that reads database blocks
 * directly from datafiles on disk.
 *
 * <p>The reader looks up the appropriate datafile using the file number
 * and tablespace number. If no datafile matches or the read fails,
 * it returns {@code null} instead of throwing an exception.
 */
public class BlockReader implements BlockSource {
    private static final Logger LOG = LoggerFactory.getLogger(BlockReader.class);

    private final DbRecoverer db;

    /**
     * Creates a block reader backed by the given database.
     *
     * @param db the database whose datafiles are read
     */
    public BlockReader(DbRecoverer db) {
        if (db == null) {
            throw new IllegalArgumentException("oraDB must not be null");
        }
        this.db = db;
    }

    /**
     * Read a single block.
     *
     * <p>Returns null if an error occur.
     *
     * @param rFileNO the file number of the block to read
     * @param blockNO the block number when the record/block residents
     * @param tsNO the tablespace number when it is created
     *
     * @return {@link ByteBuffer} of database block, or null if an error occur
     */
    @Override
    public ByteBuffer readBlock(long rFileNO, long blockNO, long tsNO) {
        // A datafile is chosen by file number and tablespace number, with the fallbacks in
        // findDataFile. Null means no datafile matched; that is logged as a warning, not an error.
        FileSettings fileProp = findDataFile(rFileNO, tsNO);
        if (fileProp == null) {
            LOG.warn(
                "Cannot read block: no data file found for rFileNO={}, tablespaceNO={}",
                rFileNO,
                tsNO
            );
            return null;
        }
        int blockSize = fileProp.blockSize;
        // The byte offset is the block number times the block size, plus the file's fileOffset value.
        // For example, block 10 at 8192 bytes with fileOffset 512 gives 81920 + 512 = 82432. The long
        // cast keeps large block numbers from overflowing int arithmetic.
        long position = (blockNO * (long)blockSize) + fileProp.fileOffset;
        ByteBuffer blockBuf = ByteBuffer.allocate(blockSize);
        try {
            // Try the direct read first; fall back to a channel read
            if (BlockIo.readCached(fileProp.name, blockBuf, position, blockSize)) {
                // The cached read leaves the position at the end, so rewind lets callers read the
                // block from byte 0.
                blockBuf.rewind();
                return blockBuf;
            }
            FileChannel fileChannel = BlockIo.openChannel(fileProp.name, position);
            if (fileChannel == null) {
                LOG.warn("DBRIO.fetch returned null for file={}, position={}",
                    fileProp.name, position);
                return null;
            }
            // This resets position and limit in case the cached attempt moved them before
            // returning false.
            blockBuf.clear();
            int bytesRead = BlockIo.readInto(fileChannel, blockBuf);
            // A short read returns null, so callers never receive a partial block.
            if (bytesRead != blockSize) {
                LOG.warn("Incomplete block read for file={}, position={}: {}/{}",
                    fileProp.name, position, bytesRead, blockSize);
                return null;
            }
            // Prepare for reading
            blockBuf.flip();
            return blockBuf;
        } catch (Exception ex) {
            // Log and return null on any read error
            LOG.error(
                "Error reading block rFileNO={}, blockNO={}, tablespaceNO={}: {}",
                rFileNO,
                blockNO,
                tsNO,
                ex.getMessage(),
                ex
            );
            return null;
        }
    }

    /**
     * Check whether a datafile is known for the given block address.
     *
     * @param rFileNO the file number of the block to read
     * @param blockNO the block number when the record/block residents
     * @param tsNO the tablespace number when it is created
     *
     * @return {@code true} if the block number is not negative and a datafile matches, {@code false} otherwise.
     */
    @Override
    public boolean hasBlock(long rFileNO, long blockNO, long tsNO) {
        // Negative block numbers are rejected before the datafile lookup. readBlock does not make
        // this check.
        if (blockNO < 0) {
            return false;
        }
        return (findDataFile(rFileNO, tsNO) != null);
    }

    /**
     * Get the block size for the datafile.
     *
     * @param rfileNO the file number of the block to read
     *
     * @return the block size for the datafile with the rfileNo
     */
    @Override
    public int getBlockSize(long rfileNO) {
        // Returns -1 when there is no session file list or no entry matches.
        ArrayList<FileSettings> files = db.getDataFiles();
        if (files == null) {
            return -1;
        }
        for (int i = 0; i < files.size(); i++) {
            FileSettings dbfile = files.get(i);
            if (dbfile.rfileNo == rfileNO) {
                return dbfile.blockSize;
            }
        }
        return -1;
    }

    /**
     * The lookups go from most to least specific, and within each pass the first file in list
     * order wins. Null is returned only when the list is null or empty, or when rFileNO is
     * non-zero and no file number matches.
     */
    private FileSettings findDataFile(long rFileNO, long tsNO) {
        ArrayList<FileSettings> files = db.getDataFiles();
        if (files == null || files.isEmpty()) {
            return null;
        }
        int fileSize = files.size();
        // 1. Primary match: rFileNO + tsNO
        for (int i = 0; i < fileSize; i++) {
            FileSettings file = files.get(i);
            if (file.rfileNo == rFileNO && file.tablespaceNo == tsNO) {
                return file;
            }
        }
        // 2. Fallback by file number only
        // Covers cases where tsNO differs but rFileNO matches
        for (int i = 0; i < fileSize; i++) {
            FileSettings file = files.get(i);
            if (file.rfileNo == rFileNO) {
                LOG.debug(
                    "Fallback: found data file by rFileNO={} only (tsNO={})",
                    rFileNO, file.tablespaceNo
                );
                return file;
            }
        }
        // 3. Oracle 23ai PDB workaround
        // Pluggable Databases sometimes report rFileNO as 0
        if (rFileNO == 0) {
            // 3a. Match by tablespace number only
            for (int i = 0; i < fileSize; i++) {
                FileSettings file = files.get(i);
                if (file.tablespaceNo == tsNO) {
                    LOG.debug(
                        "Oracle 23ai PDB fallback: using rFileNO={} for tablespaceNO={}",
                        file.rfileNo, tsNO
                    );
                    return file;
                }
            }
            // 4. Last-resort fallback:
            // Use the first available datafile. This is limited to rFileNO == 0 cases only.
            FileSettings file = files.get(0);
            LOG.debug(
                "Oracle 23ai PDB last-resort fallback: using first file rFileNO={}",
                file.rfileNo
            );
            return file;
        }
        return null;
    }

}
// end-of-file
