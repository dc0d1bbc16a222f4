package solsara;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * The content an element may hold: whole categories and single element classes.
 */
@Target(ElementType.TYPE)
public @interface Content {
    ElementCategory[] categories() default {};

    Class<?>[] children() default {};
}
