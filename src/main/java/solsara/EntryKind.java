package solsara;

/**
 * Entry kind constants.
 * Identifies 6 different kinds of entries.
 */
public class EntryKind {
    /**
     * Plain int constants valued 1 to 6. Zero matches no kind.
     */
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_6 = 6;
}
