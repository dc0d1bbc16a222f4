package solsara;

/** Storage of one LOB column (dbr_lob_info): data tablespace, data relative file (1024 = bigfile), blocks per chunk. */
public class LobColumnInfo {
    public long tablespaceNo;
    public int chunkSize;
    public int pagesPerChunk;
}
