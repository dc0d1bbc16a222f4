/*
 * Contract for a line-based output target with counts, reset, flush and close.
 */
package solsara;

/**
 * Line-oriented output target.
 */
public interface OutputSink {

    int getCount();

    void writeLine(String line);

    void reset();

    void flush();

    void close();

    long getRowCount();
}
