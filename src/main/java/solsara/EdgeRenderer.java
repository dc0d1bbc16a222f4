package solsara;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

import org.jetbrains.annotations.NotNull;

/**
 * Strategy for building one edge of a path.
 */
public abstract class EdgeRenderer {

  /**
   * Whether this edge is enabled.
   */
  private final boolean enabled;

  /**
   * Order of this edge among the path's segments.
   */
  private final int order;

  /**
   * An edge built with this constructor is always disabled.
   */
  protected EdgeRenderer(int order) {
    this(false, order);
  }

  protected EdgeRenderer(boolean enabled, int order) {
    this.enabled = enabled;
    this.order = order;
  }

  /**
   * Builds path for the corresponding edge.
   *
   * @param path Path2D object to append.
   * @param context {@link PathContext}
   */
  public abstract void buildPath(@NotNull Path2D path, @NotNull PathContext context);

  /**
   * Returns the context's end point if this edge is enabled, otherwise the origin.
   *
   * @param context {@link PathContext}
   * @return instance of {@link Point2D.Float}
   */
  protected Point2D.Float getEndPoint(@NotNull PathContext context) {
    // A disabled edge yields the origin (0, 0), never null.
    if (isEnabled()) {
      // A new point is returned, so callers may change it without touching the context.
      return new Point2D.Float(context.endPoint.x, context.endPoint.y);
    }
    return new Point2D.Float(0.0F, 0.0F);
  }

  /**
   * Returns the control point reflected through the end point.
   *
   * @param context {@link PathContext}
   * @return instance of {@link Point2D.Float}
   */
  protected Point2D.Float reflectPoint(@NotNull PathContext context) {
    // This runs whether or not the edge is enabled. Control (1, 2) and end (3, 3) give (5, 4).
    float px = context.controlPoint.x;
    float py = context.controlPoint.y;
    float mx = context.endPoint.x;
    float my = context.endPoint.y;

    // 2M - P (reflect P through M)
    return new Point2D.Float(
        2 * mx - px,
        2 * my - py
    );
  }

  public boolean isEnabled() {
    return enabled;
  }

  public int getOrder() {
    return order;
  }
}
