package solsara;

/**
 * Named in the element annotations only.
 */
public class TextElement {
}
