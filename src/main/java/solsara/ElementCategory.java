package solsara;

/**
 * Content categories of SVG elements, named in the element annotations.
 */
public enum ElementCategory {
    Animation, BasicShape, Container, Descriptive, Gradient, Graphic, Shape, Structural
}
