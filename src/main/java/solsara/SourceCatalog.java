/*
 * Holds a list of input sources and runs the recovery steps scan, buildPlan and openReader, each
 * of which reads state left by the one before. scan expands each source into file-extent
 * candidates where a complete extent map is found. It scans each of them with FileScanner and
 * merges the parts into one result kept as lastResult. buildPlan turns that result into the plan,
 * and openReader rebuilds datafiles from the plan over the expanded sources. Any change to the
 * source list clears the expanded list, so openReader then reads the raw sources.
 */
package solsara;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SourceCatalog implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(SourceCatalog.class);

    private final List<DataSource> sources = new ArrayList<>();
    private List<DataSource> selectedSources = List.of();
    private ScanResult3 lastResult = new ScanResult3();
    private ExtentGroups plan = new ExtentGroups(List.of());

    /**
     * Rebuilds datafiles from disk images or devices:
     * {@code SourceCatalog <image-or-device>... <output-dir>}. Ends with an IOException carrying
     * the scan's errors when no Oracle block was found.
     */
    public static void main(String[] args) throws IOException {
        // All arguments but the last name image files and the last is the output directory, so at
        // least two are needed.
        if (args.length < 2) {
            LOG.info("Usage: SourceCatalog <image-or-device>... <output-dir>");
            return;
        }
        try (SourceCatalog catalog = new SourceCatalog()) {
            for (int i = 0; i < args.length - 1; i++) {
                catalog.addSource(new DataSource2(args[i], args[i], Map.of("type", "IMAGE_FILE")));
            }
            ScanResult3 result = catalog.scan(new ScanOptions(), (sourceId, start, length, family) ->
                    LOG.debug("{}: blocks of file {} at {} (+{} bytes)", sourceId, family, start, length));
            result.getWarnings().forEach(LOG::warn);
            result.getErrors().forEach(LOG::error);
            // A scan that finds no blocks fails the run, with the joined error messages as the
            // exception text.
            if (result.getBlocks().isEmpty()) {
                throw new IOException(String.join(" ", result.getErrors()));
            }
            ExtentGroups plan = catalog.buildPlan();
            ExportPaths paths = catalog.openReader(Path.of(args[args.length - 1]));
            LOG.info("Rebuilt {} datafile(s) from {} block(s) into {}", plan.getCount(),
                    result.getBlocks().size(), paths.getDataPath());
        }
    }

    public void addSource(DataSource source) {
        sources.add(source);
        // Clearing the expanded list keeps openReader from using a selection made before this
        // change.
        selectedSources = List.of();
    }

    public void addSources(List<DataSource> newSources) {
        sources.addAll(newSources);
        selectedSources = List.of();
    }

    public void removeSource(int index) throws IOException {
        // The source leaves the list before it is closed, so it is gone even if closing throws.
        DataSource source = sources.remove(index);
        selectedSources = List.of();
        source.close();
    }

    public void removeSources(List<DataSource> toRemove) throws IOException {
        // removeAll drops every equal element, and each listed source is closed even if it was not
        // in the catalog.
        sources.removeAll(toRemove);
        selectedSources = List.of();
        closeAll(toRemove);
    }

    public List<DataSource> getSources() {
        // Read-only view of the live list, so it reflects later additions and removals.
        return Collections.unmodifiableList(sources);
    }

    public ScanResult3 scan(ScanOptions options, EvidenceSink sink) throws IOException {
        FileScanner scanner = new FileScanner();
        ExtentResolver resolver = new ExtentResolver();
        ScanResult3 combined = new ScanResult3();
        List<DataSource> effective = new ArrayList<>();
        // Iterates a copy of the list taken when scan is called.
        for (DataSource source : List.copyOf(sources)) {
            List<DataSource> scanSources = expandSource(resolver, source, combined);
            effective.addAll(scanSources);
            for (DataSource scanSource : scanSources) {
                ScanResult3 part = scanner.scan(scanSource, options, sink);
                part.getBlocks().forEach(combined::addBlock);
                part.getLayouts().forEach(combined::addLayout);
                part.getErrors().forEach(combined::addError);
                part.getWarnings().forEach(combined::addWarning);
                // Each part overwrites the diagnostic, so the one from the last scanned source is
                // kept.
                combined.setDiagnostic(part.getDiagnostic());
            }
        }
        selectedSources = List.copyOf(effective);
        lastResult = combined;
        return lastResult;
    }

    /**
     * Falls back to scanning the source itself when probing throws (recorded as a warning), finds
     * nothing, or returns an incomplete extent map; only a complete map replaces the source with
     * its candidate sources.
     */
    private List<DataSource> expandSource(ExtentResolver resolver, DataSource source,
            ScanResult3 result) throws IOException {
        Optional<FileExtents> resolved;
        try {
            resolved = resolver.resolve(source);
        } catch (IOException e) {
            result.addWarning("File system probe failed for " + source.getDisplayName() +
                    ": " + e.getMessage() + "; raw scan fallback will be used.");
            return List.of(source);
        }
        if (resolved.isEmpty()) {
            return List.of(source);
        }
        FileExtents extents = resolved.get();
        // Probe warnings are kept even when the extents are then discarded as incomplete.
        extents.getWarnings().forEach(result::addWarning);
        if (!extents.isComplete()) {
            return List.of(source);
        }
        result.addWarning("Using " + extents.getStrategy() + " file extents from " +
                source.getDisplayName() + ": " + extents.getCandidateSources().size() +
                " candidate source(s).");
        return extents.getCandidateSources();
    }

    public ExtentGroups buildPlan() {
        plan = new SegmentBuilder().build(lastResult);
        return plan;
    }

    public ExportPaths openReader(Path sparseWorkingFile) throws IOException {
        // An empty selection, before any scan or after the source list changed, falls back to
        // every added source.
        List<DataSource> readerSources = selectedSources.isEmpty() ? sources : selectedSources;
        return new BlockRebuilder().rebuild(plan, readerSources, sparseWorkingFile);
    }

    public ScanResult3 getLastResult() {
        return lastResult;
    }

    public ExtentGroups getPlan() {
        return plan;
    }

    @Override
    public void close() throws IOException {
        closeAll(sources);
    }

    private void closeAll(List<DataSource> toClose) throws IOException {
        // Tries every close, keeping the first IOException and attaching later ones as suppressed
        // before rethrowing.
        IOException first = null;
        for (DataSource source : toClose) {
            try {
                source.close();
            } catch (IOException e) {
                if (first == null) {
                    first = e;
                } else {
                    first.addSuppressed(e);
                }
            }
        }
        if (first != null) {
            throw first;
        }
    }
}
