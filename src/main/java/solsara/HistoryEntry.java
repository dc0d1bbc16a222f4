package solsara;

/** One entry of a BoundedHistory, looked up by its source and identity. */
public class HistoryEntry {
    public String source;
    public String identity;
}
