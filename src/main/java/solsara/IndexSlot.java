package solsara;

/**
 * Mutable index slot holder.
 * Usage:
 * - Holds a single index position (-1 = unset)
 */
public class IndexSlot {
    /**
     * -1 means unset, so valid positions are non-negative.
     */
    public int pointer;

    public IndexSlot() {
        this.pointer = -1;
    }
}
