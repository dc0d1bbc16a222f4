package solsara;

/**
 * Base of an element without children.
 */
public abstract class AbstractElement extends BaseNode {
}
