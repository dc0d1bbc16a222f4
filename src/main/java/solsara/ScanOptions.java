package solsara;

/**
 * Settings of a FileScanner run.
 */
public final class ScanOptions {
    /** Oracle blocks are looked for at every multiple of one disk sector. */
    private final int alignment = 512;

    public int getAlignment() {
        return alignment;
    }
}
