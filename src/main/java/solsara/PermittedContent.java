package solsara;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * The content an element may hold: categories, single element classes, character data.
 */
@Target(ElementType.TYPE)
public @interface PermittedContent {
    ElementCategory[] categories() default {};

    Class<?>[] elements() default {};

    boolean characterData() default false;

    boolean cdata() default false;
}
