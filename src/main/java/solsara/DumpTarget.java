/*
 * Package-private marker interface; it declares no methods or constants.
 */
package solsara;

interface DumpTarget {
}
