package solsara;

/**
 * Mutable file settings container for file metadata.
 * Usage:
 * - Holds file name, version, offset, size, block size, and flags
 * - Default values: version=-1, offset=-1, length=-1, blockSize=8192, flags=0, name=null
 */
public class FileSettings {
    public String name;
    public int version;
    public long offset;
    public long length;
    public int blockSize;
    public int flags;

    /**
     * -1 marks version, offset and length as unknown. The block size defaults to 8192, not zero.
     */
    public FileSettings() {
        this.name = null;
        this.version = -1;
        this.offset = -1L;
        this.length = -1L;
        this.blockSize = 8192;
        this.flags = 0;
    }
}
