/*
 * Mutable holder pairing a block offset with a kind and an optional label, which starts as null.
 */
package solsara;

class BlockInfo {
    long offset;
    String label = null;
    int kind;
}
