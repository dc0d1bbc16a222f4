package solsara;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes the outcome of a segment-record rebuild (SegmentScanner) to
 * {@code <outputDir>/scanTables_segmentsMode.out}: a heading per segment, then one UNLOAD TABLE
 * statement per table found in it, framed like the extent-mode report of AnalysisWriter.
 */
public class RecordWriter implements AutoCloseable {

    static final String REPORT_NAME = "scanTables_segmentsMode.out";

    private final RebuildRequest config;
    private BufferedWriter writer;

    public RecordWriter(RebuildRequest config) {
        this.config = config;
    }

    /** Creates the output directory if needed and replaces an earlier report. */
    public void initialize() throws IOException {
        File dir = new File(config.getOutputDir());
        dir.mkdirs();
        writer = new BufferedWriter(new FileWriter(new File(dir, REPORT_NAME)), 8192);
    }

    public void beginSegment(long segmentId, long rFileNo, long startBlock) throws IOException {
        writer.write("\r\n\r\nAnalyzing segment: data object id " + segmentId
            + " segment header at ( file " + rFileNo + " block " + startBlock + ")\r\n");
    }

    /** Closes the table's column statistics and writes its statement, or why there is none. */
    public void write(UnloadTableBuilder table) throws IOException {
        if (!table.isSuccess()) {
            writer.write("  SOLSARA: Warning: " + table.getErrorMessage() + "\r\n\r\n");
            return;
        }
        if (table.getColumnCount() == 0) {
            writer.write("  No rows found in this table\r\n\r\n");
            return;
        }
        table.finishColumns();
        writer.write("\r\n" + table.toUnloadStatement() + "\r\n\r\n");
    }

    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        if (writer != null) {
            writer.close();
        }
    }
}
