package solsara;

import java.awt.geom.Point2D;

import org.jetbrains.annotations.NotNull;

/**
 * The annotations require a non-null point and a non-null result.
 */
@FunctionalInterface
public interface PointTransform {
    @NotNull
    TransformResult transform(@NotNull Point2D.Float p);
}
