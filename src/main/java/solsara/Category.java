package solsara;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * The categories an element belongs to.
 */
@Target(ElementType.TYPE)
public @interface Category {
    ElementCategory[] value();
}
