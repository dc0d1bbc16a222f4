/*
 * Immutable holder for the output paths of one export job: a data path, a list of further paths,
 * and index, log, control, dump and bad-record paths, all set once in the constructor.
 */
package solsara;

import java.nio.file.Path;
import java.util.List;

/**
 * Output paths of an export job.
 */
public final class ExportPaths {

    private final Path dataPath;
    private final List<Path> paths;
    private final Path indexPath;
    private final Path logPath;
    private final Path controlPath;
    private final Path dumpPath;
    private final Path badPath;

    public ExportPaths(Path dataPath, List<Path> paths, Path indexPath,
                       Path logPath, Path controlPath,
                       Path dumpPath, Path badPath) {
        this.dataPath    = dataPath;
        // List.copyOf takes a snapshot, so later changes to the caller's list do not show here; it
        // throws NullPointerException on a null list or element, while the single paths may be
        // null.
        this.paths       = List.copyOf(paths);
        this.indexPath   = indexPath;
        this.logPath     = logPath;
        this.controlPath = controlPath;
        this.dumpPath    = dumpPath;
        this.badPath     = badPath;
    }

    public Path getDataPath() { return dataPath; }

    public List<Path> getPaths() { return paths; }

    public Path getIndexPath() { return indexPath; }

    public Path getLogPath() { return logPath; }

    public Path getControlPath() { return controlPath; }

    public Path getDumpPath() { return dumpPath; }

    public Path getBadPath() { return badPath; }
}
