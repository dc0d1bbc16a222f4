/*
 * Enumerates the two match modes, Auto and Exact.
 */
package solsara;

public enum MatchMode {
    Auto, Exact
}
