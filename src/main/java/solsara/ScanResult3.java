package solsara;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Outcome of scanning one or more sources: the Oracle blocks found, the datafile layouts read
 * from their file headers, and the errors, warnings and last diagnostic of the scan.
 */
public final class ScanResult3 {
    private final List<BlockHeader> blocks = new ArrayList<>();
    private final List<DataFile> layouts = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();
    private String diagnostic;

    public void addBlock(BlockHeader block) {
        blocks.add(block);
    }

    public void addLayout(DataFile layout) {
        layouts.add(layout);
    }

    public void addError(String error) {
        errors.add(error);
    }

    public void addWarning(String warning) {
        warnings.add(warning);
    }

    public List<BlockHeader> getBlocks() {
        return Collections.unmodifiableList(blocks);
    }

    public List<DataFile> getLayouts() {
        return Collections.unmodifiableList(layouts);
    }

    public List<String> getErrors() {
        return Collections.unmodifiableList(errors);
    }

    public List<String> getWarnings() {
        return Collections.unmodifiableList(warnings);
    }

    public String getDiagnostic() {
        return diagnostic;
    }

    public void setDiagnostic(String diagnostic) {
        this.diagnostic = diagnostic;
    }
}
