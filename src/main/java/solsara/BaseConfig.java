/*
 * Base type whose isActive hook returns true unless a subclass overrides it.
 */
package solsara;

public class BaseConfig {

    protected boolean isActive() {
        return true;
    }
}
