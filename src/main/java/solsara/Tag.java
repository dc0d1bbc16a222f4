package solsara;

/**
 * Tag interface.
 */
interface Tag {
}
