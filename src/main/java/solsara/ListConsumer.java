/*
 * Callback that receives a list of strings and may throw IOException.
 */
package solsara;

import java.io.IOException;
import java.util.List;

@FunctionalInterface
public
interface ListConsumer {
    void accept(List<String> list) throws IOException;
}
