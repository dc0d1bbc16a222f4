/*
 * Only five fields change through the fluent setters, each of which returns this so calls can
 * chain; the rest are final constants. The summary, LWN, column and hex getters therefore return
 * fixed values, and the SCN and opcode checks return true for any argument. The object, XID, DBA
 * and container checks test for an empty set or a sentinel value first, so with these constants
 * each of them also passes every input.
 */
package solsara;

import java.util.Collections;
import java.util.Set;

/**
 * Options of a redo dump (RedoLogDumper.dump): source, output, verbosity, file header and record
 * cap, set fluently. The filters are open: every opcode, object, DBA, container and XID passes.
 */
public class DumpOptions {

    private String sourceFile;
    private String outputFile;
    /**
     * Defaults to 0 until level is called, which is below every verbosity threshold.
     */
    private int verbosity;
    private boolean showFileHeader;
    /**
     * Defaults to 0 until maxRecords is called, so there is no cap unless one is set.
     */
    private long maxRecords;
    private final boolean showSummary = true;
    private final boolean showLwn = true;
    private final boolean showColumns = true;
    private final boolean dumpHex = false;
    private final String opcodeFilter = "*.*";
    private final Set<Integer> objectFilter = Collections.emptySet();
    private final Set<String> xidFilter = Collections.emptySet();
    private final int dba = 0;
    private final int containerId = -1;

    public DumpOptions input(String path) { this.sourceFile = path; return this; }
    public DumpOptions output(String path) { this.outputFile = path; return this; }
    public DumpOptions level(int level) { this.verbosity = level; return this; }
    public DumpOptions headers(boolean show) { this.showFileHeader = show; return this; }
    public DumpOptions maxRecords(long max) { this.maxRecords = max; return this; }

    public String getSourceFile() { return sourceFile; }
    /** Null means stdout. */
    public String getOutputFile() { return outputFile; }
    /** 1+ prints decoded detail, 2+ unknown operations, 3+ record errors. */
    public int getVerbosity() { return verbosity; }
    public boolean isShowFileHeader() { return showFileHeader; }
    public boolean isShowSummary() { return showSummary; }
    public boolean isShowLwn() { return showLwn; }
    public boolean isShowColumns() { return showColumns; }
    public boolean isDumpHex() { return dumpHex; }
    public String getOpcodeFilter() { return opcodeFilter; }
    /**
     * Fixed text that does not depend on any field.
     */
    public String getRecordFilter() { return "RBAs/SCNs: all"; }
    public Set<Integer> getObjectFilter() { return objectFilter; }
    public Set<String> getXidFilter() { return xidFilter; }
    /** 0 means no DBA filter. */
    public int getDba() { return dba; }
    /** Below 0 means no container filter. */
    public int getContainerId() { return containerId; }
    /** 0 or less means no cap. */
    public long getMaxRecords() { return maxRecords; }

    public boolean isScnAllowed(Uint64Value scn) { return true; }
    public boolean isOpcodeAllowed(int opCode) { return true; }
    /**
     * The empty set short-circuits the check, so contains is never reached.
     */
    public boolean isObjectAllowed(int objectNumber) { return objectFilter.isEmpty() || objectFilter.contains(objectNumber); }
    public boolean isDbaAllowed(int blockAddress) { return dba == 0 || dba == blockAddress; }
    /**
     * The containerId of -1 is below 0, so every container passes, including 0.
     */
    public boolean isContainerAllowed(int container) { return containerId < 0 || containerId == container; }
    public boolean isXidAllowed(String xid) { return xidFilter.isEmpty() || xidFilter.contains(xid); }
}
