package solsara;

/**
 * The spreadMethod values of a gradient.
 */
public enum SpreadMethod {
    Pad, Reflect, Repeat
}
