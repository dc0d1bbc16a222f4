package solsara;

/**
 * Marks an element that holds child nodes of type T.
 */
public interface NodeContainer<T> {
}
