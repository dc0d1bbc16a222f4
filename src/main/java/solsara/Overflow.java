/*
 * Two overflow settings, Visible and Hidden, carrying no other data.
 */
package solsara;

public enum Overflow {
    Visible, Hidden
}
