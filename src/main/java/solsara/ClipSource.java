package solsara;

/**
 * An element a shape can be clipped by (referenced through clip-path).
 */
public interface ClipSource {
}
