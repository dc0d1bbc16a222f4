package solsara;

/**
 * Mutable file settings container for file metadata.
 * Usage:
 * - Holds file name, file number, relative file number, tablespace number, block size, and the
 *   byte offset of block 0 within the file
 * - Default values: fileNo=-1, rfileNo=-1, tablespaceNo=-1, blockSize=8192, fileOffset=0, name=null
 */
public class FileSettings {
    public String name;
    public int fileNo;
    public long rfileNo;
    public long tablespaceNo;
    public int blockSize;
    public int fileOffset;

    /**
     * -1 marks fileNo, rfileNo and tablespaceNo as unknown. The block size defaults to 8192, not zero.
     */
    public FileSettings() {
        this.name = null;
        this.fileNo = -1;
        this.rfileNo = -1L;
        this.tablespaceNo = -1L;
        this.blockSize = 8192;
        this.fileOffset = 0;
    }
}
