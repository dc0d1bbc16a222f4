package solsara;

import java.util.Comparator;

/**
 * One row of a LOB index leaf block. Sorted by LOB id (ignoring case), then page number.
 */
public class IndexListEntry implements Comparator<IndexListEntry> {
    /** The 32-byte row data (inode header and block addresses) as hex. */
    public String indexName;
    /** LOB id, hex. */
    public String name;
    /** Page number the row starts at; 0 for the row carrying the LOB header. */
    public long blockOffset;

    @Override
    public int compare(IndexListEntry a, IndexListEntry b) {
        int cmp = a.name.compareToIgnoreCase(b.name);
        return (cmp != 0) ? cmp : Long.compare(a.blockOffset, b.blockOffset);
    }
}
