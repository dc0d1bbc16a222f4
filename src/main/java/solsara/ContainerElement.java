package solsara;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * An element that holds child nodes.
 */
public abstract class ContainerElement extends BaseNode {
    @NotNull private final List<MarkupNode> children = new ArrayList<>();

    /**
     * The live child list.
     */
    @NotNull
    public List<MarkupNode> children() {
        return children;
    }

    /**
     * A new list of the children of the given type, in document order.
     */
    @NotNull
    public <T> List<T> childrenOfType(@NotNull Class<T> type) {
        List<T> result = new ArrayList<>();
        for (MarkupNode child : children) {
            if (type.isInstance(child)) result.add(type.cast(child));
        }
        return result;
    }
}
