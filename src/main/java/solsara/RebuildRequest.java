/*
 * Carries the settings for one rebuild. The file settings list and output locations are fixed at
 * construction, and the optional flags and limits are set through chained setters that each return
 * this.
 */
package solsara;

import java.util.List;

public class RebuildRequest {

    private final List<FileSettings> blocks;
    private final String reportPath;
    private final String manifestPath;
    private final String outputDir;
    /**
     * Unless a setter is called: bigEndian false, skipChecks false, maxErrors 100, threads 10,
     * verbose false. Setters accept any value without checks.
     */
    private boolean bigEndian = false;
    private boolean skipChecks = false;
    private int maxErrors = 100;
    private int threads = 10;
    private boolean verbose = false;

    public RebuildRequest(List<FileSettings> blocks, String reportPath,
            String manifestPath, String outputDir) {
        // The list is stored as passed, so later changes by the caller show through getBlocks.
        this.blocks = blocks;
        this.reportPath = reportPath;
        this.manifestPath = manifestPath;
        this.outputDir = outputDir;
    }

    public List<FileSettings> getBlocks() {
        return blocks;
    }

    public String getReportPath() {
        return reportPath;
    }

    public String getManifestPath() {
        return manifestPath;
    }

    public String getOutputDir() {
        return outputDir;
    }

    public boolean isBigEndian() {
        return bigEndian;
    }

    public boolean isSkipChecks() {
        return skipChecks;
    }

    public int getMaxErrors() {
        return maxErrors;
    }

    public int getThreads() {
        return threads;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public RebuildRequest setBigEndian(boolean bigEndian) {
        this.bigEndian = bigEndian;
        return this;
    }

    public RebuildRequest setSkipChecks(boolean skipChecks) {
        this.skipChecks = skipChecks;
        return this;
    }

    public RebuildRequest setMaxErrors(int maxErrors) {
        this.maxErrors = maxErrors;
        return this;
    }

    public RebuildRequest setThreads(int threads) {
        this.threads = threads;
        return this;
    }

    public RebuildRequest setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

}
