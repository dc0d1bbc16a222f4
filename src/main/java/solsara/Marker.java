package solsara;

/**
 * Marker interface.
 */
interface Marker {
}
