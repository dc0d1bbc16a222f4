/*
 * The two visibility states; ViewportElement reports Visible unless overridden.
 */
package solsara;

public enum Visibility {
    Visible, Hidden
}
