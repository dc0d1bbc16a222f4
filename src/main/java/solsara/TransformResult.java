package solsara;

/**
 * The result of a PointTransform.
 */
public interface TransformResult {
}
