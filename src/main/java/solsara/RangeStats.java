/*
 * Mutable tallies for one offset range: its bounds and stride, plus hit, miss, error and skip
 * counts.
 */
package solsara;

public class RangeStats {
    public long startOffset;
    public long endOffset;
    public long stride;
    public int hits;
    public int misses;
    public int errors;
    public int skips;
}
