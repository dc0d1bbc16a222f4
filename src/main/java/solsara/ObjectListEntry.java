package solsara;

import java.util.Comparator;

/**
 * One entry of a LOB index branch block: the child block address and the key (LOB id, page
 * number) it starts at. Sorted by LOB id (ignoring case), then page number.
 */
public class ObjectListEntry implements Comparator<ObjectListEntry> {
    /** Child block address, unspaced hex. */
    public String objectNumber;
    /** LOB id of the key, hex. */
    public String name;
    /** Page number of the key; -1 when the key is truncated. */
    public long blockOffset;

    @Override
    public int compare(ObjectListEntry a, ObjectListEntry b) {
        int cmp = a.name.compareToIgnoreCase(b.name);
        return (cmp != 0) ? cmp : Long.compare(a.blockOffset, b.blockOffset);
    }
}
