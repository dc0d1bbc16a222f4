package solsara;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * The categories an element belongs to; either element may be used.
 */
@Target(ElementType.TYPE)
public @interface ElementCategories {
    ElementCategory[] value() default {};

    ElementCategory[] categories() default {};
}
