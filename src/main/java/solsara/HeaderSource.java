package solsara;

/**
 * Per-block details that a scanner worked out beside the block's own header bytes; BlockHeader
 * copies them into its fields of the same names.
 */
public interface HeaderSource {
    int getEntryCount();

    String getCategory();

    long getLastModified();

    /** "OK", "WARN" or another verdict; CandidateScorer rewards the first two. */
    String getStatus();

    String getDescription();

    /** Byte entropy of the block in bits per byte; values above 7.5 look like random data. */
    double getDistance();
}
