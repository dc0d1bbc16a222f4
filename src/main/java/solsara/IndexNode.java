package solsara;

/** A LOB index node; the root carries the tablespaces and address decoding of its column. */
public class IndexNode {
    /** 0 for a leaf. */
    public int level;
    /** Tablespace of the LOB index. */
    public long tablespaceNo;
    /** Tablespace of the LOB data. */
    public long dataTablespaceNo;
    /** Bigfile decoding of data block addresses. */
    public boolean blockFlag;
    /** Bigfile decoding of index block addresses. */
    public boolean altDecode;
}
