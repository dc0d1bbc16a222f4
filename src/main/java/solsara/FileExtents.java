package solsara;

import java.util.List;

/**
 * What a file-system probe found on a source: the datafiles as sources of their own, whether
 * that list is complete, and warnings met on the way.
 */
public final class FileExtents {
    private final String strategy;
    private final List<DataSource> candidateSources;
    private final boolean complete;
    private final List<String> warnings;

    public FileExtents(String strategy, List<DataSource> candidateSources, boolean complete,
            List<String> warnings) {
        this.strategy = strategy;
        this.candidateSources = List.copyOf(candidateSources);
        this.complete = complete;
        this.warnings = List.copyOf(warnings);
    }

    public String getStrategy() {
        return strategy;
    }

    public List<DataSource> getCandidateSources() {
        return candidateSources;
    }

    public boolean isComplete() {
        return complete;
    }

    public List<String> getWarnings() {
        return warnings;
    }
}
