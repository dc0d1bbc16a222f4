package solsara;

/**
 * Mutable index range holder.
 * Usage:
 * - Holds start and end index positions for a range
 * - Start/end indices indicate the range bounds (-1 = unset)
 */
public class IndexRange {
    public int startIndex;
    public int endIndex;

    /**
     * Both bounds start at -1, meaning no range has been set yet.
     */
    public IndexRange() {
        this.startIndex = -1;
        this.endIndex = -1;
    }
}
