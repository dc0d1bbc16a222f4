/*
 * Three positions within a segment: Start, Middle and End.
 */
package solsara;

public enum SegmentPosition {
    Start,
    Middle,
    End
}
