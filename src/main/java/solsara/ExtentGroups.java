/*
 * Holds an unmodifiable list of file block groups and sums block counts and bytes over them.
 */
package solsara;

import java.util.Collections;
import java.util.List;

/**
 * Immutable list of {@link FileBlocks} entries.
 */
public final class ExtentGroups {

    private final List<FileBlocks> groups;

    public ExtentGroups(List<FileBlocks> entries) {
        this.groups = List.copyOf(entries);
    }

    public List<FileBlocks> getEntries() { return Collections.unmodifiableList(groups); }

    public int getCount() { return groups.size(); }

    public long getTotalBlocks() {
        return groups.stream().mapToLong(FileBlocks::countWithData).sum();
    }

    public long getTotalBytes() {
        // Bytes per group are its data-holding block count times its file's block size, e.g. 10
        // blocks of 8192 bytes give 81920.
        return groups.stream().mapToLong(g -> g.countWithData() * g.getDatafile().getBlockSize()).sum();
    }
}
