package solsara;

import java.util.Comparator;
import java.util.List;

public final class Batch {
    private final long id;
    private final BlockHeader root;
    private final List<BlockHeader> items;
    private final boolean enabled;

    public Batch(long id, BlockHeader root, List<BlockHeader> items, boolean enabled){
        this.id = id;
        this.root = root;
        // Sorted by score, highest first. Equal scores keep their input order. The result is
        // unmodifiable and detached from the caller's list.
        this.items = items.stream()
                .sorted(Comparator.comparingInt(BlockHeader::getScore).reversed())
                .toList();
        this.enabled = enabled;
    }


    public long getId(){
        return id;
    }

    public BlockHeader getRoot(){
        return root;
    }

    public List<BlockHeader> getItems(){
        return items;
    }

    public boolean isEnabled(){
        return enabled;
    }
}
