/*
 * Collects rebuild steps and text notes for one output path. The getters return read-only views of
 * the live lists, so callers see later additions but cannot change the lists through those views.
 */
package solsara;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RebuildOutput {
    private final Path outputPath;
    private final List<RebuildStep> plans = new ArrayList<>();
    private final List<String> notes = new ArrayList<>();

    public RebuildOutput(Path outputPath) {
        this.outputPath = outputPath;
    }

    public Path getOutputPath() {
        return outputPath;
    }

    public List<RebuildStep> getPlans() {
        return Collections.unmodifiableList(plans);
    }

    public void addPlan(RebuildStep plan) {
        plans.add(plan);
    }

    public List<String> getNotes() {
        return Collections.unmodifiableList(notes);
    }

    public void addNote(String note) {
        notes.add(note);
    }
}
