package solsara;

/**
 * Mutable holder for a timestamp, a length and a state value.
 */
public class Record {
    /**
     * No constructor is given, so all fields start at 0.
     */
    public long timestamp;
    public long length;
    public int state;
}
