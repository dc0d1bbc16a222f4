package solsara;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Writes the recovery assessment report at the end of a bootstrap (database, charsets, datafiles,
 * errors and the physical sampling summary) into the data directory, and saves the dictionary's
 * work mode so the dictionary-only constructor can reload it later.
 */
public final class ResultWriter {
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(ResultWriter.class);

    private ResultWriter() {
    }

    /** The report of the capture the model writes to. */
    public static String reportPathOf(DbRecoverer context) {
        return context.getDataDirPath() + "recovery_report.txt";
    }

    static void writeResults(DbRecoverer context) {
        context.exportSqlite("Y", "N");
        context.awaitSamplerShort();
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(Paths.get(reportPathOf(context)), StandardCharsets.UTF_8))) {
            out.println("Recovery assessment report " + HexUtil.currentTimestamp());
            out.println("Database:        " + context.getCurrentDbName());
            out.println("Version:         " + context.dbVersion);
            out.println("DB Charset:      " + context.dbCharset);
            out.println("DB NCharset:     " + context.dbNcharset);
            out.println("Dictionary:      " + context.getSqlitePath() + ".db");
            out.println();
            out.println("Datafiles (rfile, tablespace, block size, offset, path):");
            for (Object o : context.getDataFiles()) {
                FileSettings file = (FileSettings) o;
                out.println("  " + file.rfileNo + "\t" + file.tablespaceNo + "\t" + file.blockSize + "\t" + file.fileOffset + "\t" + file.name);
            }
            out.println();
            out.println("Errors: " + context.getErrorList().size());
            for (String error : context.getErrorList()) {
                out.println("  " + error);
            }
            out.println();
            out.println("Physical sampling: " + context.getPhysicalSummary().describe());
        } catch (IOException e) {
            LOG.error("cannot write the recovery report {}", reportPathOf(context), e);
        }
    }
}
