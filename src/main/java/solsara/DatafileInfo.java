/*
 * Mutable holder for a data file's number, byte range, path and block size.
 */
package solsara;

public class DatafileInfo {
    public int fileNo;
    public long startOffset;
    public long endOffset;
    public String fileFullPath = null;
    public int blockSize;
}
