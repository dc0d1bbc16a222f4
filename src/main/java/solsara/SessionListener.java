/*
 * Declares an empty package-private interface with no methods or constants.
 */
package solsara;

interface SessionListener {
}
