/*
 * One entry of a log write unit, located by block and offset and carrying its change number,
 * sub-number, size and raw data. Members sort by change number, then sub-number, then block, then
 * offset. compareTo casts its argument to LwnMember, so sorting a collection that mixes in other
 * types throws ClassCastException.
 */
package solsara;

public
class LwnMember implements Comparable {
    public int block,     // block number
           offset;    // offset in block
    public Uint64Value scn = Uint64Value.ZERO;   // change's SCN
    public int     size,      // entry's size
           subScn;    // change's SUBSCN
    public byte[] data;      // entry's full data

    public LwnMember() { }

    public LwnMember(int offset,
                      Uint64Value _scn,
                      int size,
                      int block, int subscn, byte[] data) {
        this.offset = offset;
        scn     = _scn;
        this.size   = size;
        this.block  = block;
        subScn = subscn;
        this.data   = data;
    }

    public byte[] getData() {
        return data;
    }

    // To sort LWN members in a list - used by compareTo below
    public int compareMember(LwnMember ot) {
        // Change numbers are compared as unsigned 64-bit values.
        int i = scn.compareUnsigned(ot.scn);
        if (i != 0)
            return i;

        i = Integer.compare(subScn, ot.subScn);
        if (i != 0)
            return i;

        // Block numbers are compared as unsigned, so a block above 0x7FFFFFFF sorts after smaller
        // ones.
        i = Integer.compareUnsigned(block, ot.block);
        if (i != 0)
            return i;

        return Integer.compare(offset, ot.offset);
    }

    public boolean isBefore(LwnMember ot) {
        return compareMember(ot) < 0;
    }

    public long absoluteOffset(int blockSize) {
        // The block is widened to long before the multiply, so large blocks do not overflow int.
        // For example, block 3 with block size 512 and offset 16 gives 1552.
        return ((long)block) * blockSize + offset;
    }

    public String toKeyString(int logNumber) {
        // For example, log 7, block 0x1A and offset 0x10 give "7.0000001A.0010".
        return String.format("%d.%08X.%04X", logNumber, block, offset);
    }

    public String toString() {
        return String.format("LwnMember{block=%d, offset=%d, scn=%s, subScn=%d, size=%d}",
                block, offset, scn, subScn, size);
    }

    @Override
    public int compareTo(Object o) {
        return compareMember((LwnMember) o);
    }
}
