/*
 * Unloads table rows read from data-file blocks into CSV files, and can also feed a bridge table
 * writer and a per-thread logging session. It also loads and clears the SQLite catalog tables that
 * describe those tables. loadDictionary fills dbr_user, dbr_obj, dbr_tab and dbr_col from
 * sys.*$.dat dumps. unloadRange walks registered BootstrapEntry items, resolves data and control
 * file names, binds a ColumnTemplate from ColumnTemplateFactory and hands each entry to the
 * DbRecoverer context through dispatchByType. The extent-based paths (generateSegmentTemplate,
 * unloadObject, buildExtentStatement) take column types and extent lists from per-database SQLite
 * tables instead. Nearly all state lives in the shared context (row counters, output names, the
 * one-shot templateOverride flag, the CSV writer), so callers set those fields before a call and
 * read the counters after it.
 */
package solsara;

import com.solsara.DBRConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.channels.FileChannel;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles data unloading for various table types: indexed by bootstrap offset,
 * named via templates, with cluster support, and single-column access.
 * Manages the full lifecycle of unloading: file reading, CSV output,
 * row counting, and post-unload cleanup.
 */
class TableUnloader {

    // -- Constants --

    private static final Logger log = LoggerFactory.getLogger(TableUnloader.class);

    // -- Instance fields --

    private final DbRecoverer context;

    // -- Construction --

    TableUnloader(DbRecoverer db) {
        // All methods read and update this shared context rather than fields of their own; the
        // instance holds no other state.
        this.context = db;
    }


    // -- Unload by type --

    /**
     * Execute the appropriate unload method for the given entry kind.
     *
     * @param entry  the bootstrap entry
     * @param ct     the column template
     * @param out    CSV output
     * @param truncate flag passed through to the segment unload
     */
    void dispatchByType(BootstrapEntry entry, ColumnTemplate ct, CsvWriter2 out, boolean truncate) {
        // Kind 0 passes the entry's tabNo to exportSegment, kind 2 passes -1 in its place, and
        // kind 4 adds the prefix, suffix and label. Any other kind, including 3, does nothing
        // here.
        switch (entry.kind) {
            case 0:
                unloadSegment(entry, ct, out, truncate);
                break;
            case 2:
                unloadPlain(entry, ct, out, truncate);
                break;
            case 4:
                unloadWithOptions(entry, ct, out, truncate);
                break;
            default:
                break;
        }
    }

    /**
     * Exports the entry's segment with -1 as the table number, for kind 2 entries, which
     * createUnloadEntry builds for tables without a cluster key; the truncate flag is passed
     * through untouched.
     */
    void unloadPlain(BootstrapEntry entry, ColumnTemplate ct, CsvWriter2 out, boolean truncate) {
        context.exportSegment(entry.file, entry.block, entry.tablespace, ct, out, truncate, -1);
    }

    /**
     * Uses the same -1 table number as unloadPlain, but calls exportSegmentFull with true plus the
     * entry's prefix, suffix and label, for kind 4 entries.
     */
    void unloadWithOptions(BootstrapEntry entry, ColumnTemplate ct, CsvWriter2 out, boolean truncate) {
        context.exportSegmentFull(entry.file, entry.block, entry.tablespace, ct, out, truncate,
                -1, true, entry.prefix, entry.suffix, entry.label);
    }

    /**
     * Passes the entry's own tabNo where the other variants pass -1; createUnloadEntry sets tabNo
     * only on the kind 0 entries it builds for clustered tables.
     */
    void unloadSegment(BootstrapEntry entry, ColumnTemplate ct, CsvWriter2 out, boolean truncate) {
        context.exportSegment(entry.file, entry.block, entry.tablespace, ct, out, truncate, entry.tabNo);
    }

    // -- Unload ranges --

    /**
     * Unload a range of entries from the unload entry list.
     *
     * @param cnt the starting index in the unload entry list.
     * @param tnn the number of entries to be unloaded from cnt.
     *
     * @return false if the requested range is out of bounds, true otherwise.
     */
    boolean unloadRange(int cnt, int tnn) {
        // The size is read before the counters are reset, but the bounds check comes after the
        // reset, so even a rejected range clears exportedRows, exportedRowsCount and, in bridge
        // mode, exportedBytes.
        int size = context.dictEntries.size();

        // exportedRowsCount sums the whole range while exportedRows holds the count of the table
        // just exported; for a range of more than one entry the sum is copied back into
        // exportedRows at the end.
        context.exportedRowsCount = 0;

        context.exportedRows = 0;

        // exportedBytes is reset only in bridge mode, where it receives the bridge writer's row
        // totals; otherwise it keeps whatever value it had before the call.
        if (DbRecoverer.isBridgeActive())
            context.exportedBytes = 0;

        // Running sum of bridge-writer rows over all entries; it is written to exportedBytes after
        // each entry and again after the loop.
        long totalRows = 0;

        // Example: with 5 registered entries, cnt 3 and tnn 2 pass (3 + 2 = 5) while cnt 4 and tnn
        // 2 fail. On failure the pending output names are cleared so they are not applied to the
        // next call.
        if (cnt + tnn > size) {
            log.error("Out of Unload object list bound.");
            context.outputName = null;
            context.tempOutputName = null;

            return false;
        }

        // -- Per-column metadata output state --
        boolean writeControlFile = false;
        // Both buffers are reused for every entry and emptied at the start of each non-kind-3
        // iteration; one holds the control file path, the other the data file reference written
        // into it.
        StringBuilder ctrlFileBuf = new StringBuilder(32);
        StringBuilder logFileBuf = new StringBuilder(32);

        // -- Path resolution for unload targets --

        String ol = context.outputName;
        // Both names are captured once before the loop, so a user-given name applies to every
        // entry of the range even after the context fields are cleared midway. When both are set,
        // ol is used and tempO ignored.
        String tempO = context.tempOutputName;

        // have path for control file name
        for (int i = 0; i < tnn; i++) {
            // j indexes the shared dictEntries list. Each entry is marked processed before
            // anything else, even when it is then skipped for kind 3, a missing template or a
            // failed writer setup.
            int j = i + cnt;

            BootstrapEntry entry = context.dictEntries.get(j);

            entry.processed = true;

            String fn;

            // ct stays null for kind 3 entries, which are skipped before any template lookup.
            ColumnTemplate ct = null;

            // Kind 3 entries produce no output and clear the context's output names, while the
            // local ol and tempO copies still apply to later entries.
            if (entry.kind == 3) {
                // entries of kind 3 are not unloaded here
                context.outputName = null;
                context.tempOutputName = null;

                continue;
            } else {
                // reset the control file and log file name
                ctrlFileBuf.setLength(0);
                logFileBuf.setLength(0);

                boolean hasOL = (ol != null);
                // tempO counts only when ol is absent, so exactly one of the three branches below
                // runs: automatic naming, the temporary name, or the specified name.
                boolean hasTempO = (hasOL == false && tempO != null);

                // Automatic naming example: dataDirPath "/out/", schema "scott" and table "emp"
                // give data file /out/./scott.emp.dat, control file /out/./scott.emp.ctl, and the
                // bare name scott.emp.dat as the data reference inside the control file.
                if (hasOL == false && hasTempO == false) {
                    // no specified control and log file name

                    String schema = entry.schemaName;
                    String table = entry.tableName;

                    // "./" is appended to dataDirPath as it stands, so dataDirPath needs its own
                    // trailing separator for files to land inside it; "/out" would give
                    // /out./scott.emp.dat.
                    fn = context.dataDirPath + "./" + schema + "."
                            + table + ".dat";

                    ctrlFileBuf.append(context.dataDirPath);
                    ctrlFileBuf.append("./");
                    ctrlFileBuf.append(schema);
                    ctrlFileBuf.append('.');
                    ctrlFileBuf.append(table);

                    logFileBuf.append(schema);
                    logFileBuf.append('.');
                    logFileBuf.append(table);
                    logFileBuf.append(".dat");

                    // include the Loader control file
                    ctrlFileBuf.append(".ctl");
                } else if (hasTempO) {
                    // use temporary specified control and log file name
                    fn = tempO;

                    // With a given name the control file is that name plus .ctl, e.g. out.csv
                    // becomes out.csv.ctl, and the data reference is the full given name.
                    ctrlFileBuf.append(tempO);
                    ctrlFileBuf.append(".ctl");

                    logFileBuf.append(tempO);
                } else {
                    // use specified control and log file name
                    fn = ol;

                    ctrlFileBuf.append(ol);
                    ctrlFileBuf.append(".ctl");

                    logFileBuf.append(ol);
                }

                // prepare the column type
                ct = ColumnTemplateFactory.getInstance().findTemplate(
                        entry.schemaName, entry.tableName);

                // The template is looked up by schema and table name in the factory registry. On a
                // miss the else branch logs, drops the context's output names and, in dry-run
                // mode, stops the whole range.
                if (ct != null) {
                    // bind the data file path to the template
                    ct = ct.withPath(fn);

                    // propagate user-specified decode charset from session to template
                    ct.setDecodeCharset(context.decodeCharset);

                    // templateOverride is a one-shot dry-run flag: it is cleared, the bound
                    // template is published through currentTemplate, and the break ends the range
                    // before any file is opened, so later entries are not processed.
                    if (context.templateOverride) {
                        // dry-run only
                        // assign the parsed column template for testing
                        context.templateOverride = false;
                        context.currentTemplate = ct;

                        context.outputName = null;
                        context.tempOutputName = null;

                        break;
                    } else if (hasOL == false && hasTempO == false) {
                        // When the effective value equals the sentinel code, the export below
                        // still runs but writes to the platform null device, so no data file is
                        // created.
                        if (context.getEffectiveDbVersion() != AppConfig.getSentinelCode()) {
                            // This path is built the same way as fn above, so the data file opened
                            // and the name checked for a CSV header agree.
                            context.csvWriter.open(context.dataDirPath + "./"
                                    + entry.schemaName + "." + entry.tableName
                                    + ".dat");
                        } else {
                            // user wants to prevent data file creation
                            context.csvWriter.openFile(HexUtil.isWindows() ? "NUL:" : "/dev/null", true);
                        }
                    } else if (hasTempO) {
                        // use temporary specified name
                        context.csvWriter.open(tempO);
                    } else {
                        // use specified name
                        context.csvWriter.open(ol);
                    }

                    // writeControlFile lives outside the loop. A row limit other than the view code
                    // turns it on, and the sentinel limit turns it off again.
                    if (context.getEffectiveDbVersion() != AppConfig.getUnloadRowCountForView())
                        writeControlFile = true;

                    // no data file is written in sentinel mode
                    final boolean skipOutput = (context.getEffectiveDbVersion()
                                == AppConfig.getSentinelCode());

                    if (skipOutput)
                        writeControlFile = false;

                    // write the CSV header if required
                    csvWriterHeader(context.csvWriter, ct, fn, skipOutput);

                    // -- Bridge & logging session setup --

                    if (DbRecoverer.isBridgeActive()) {
                        // Create the BRIDGE writer instance
                        context.setTableWriter(new OracleTableWriter(ct));

                        // In restricted create-table mode the writer prepares its restricted
                        // column set, otherwise its wide column set. A non-zero result drops the
                        // writer, zeroes exportedBytes and skips this entry before anything is
                        // exported.
                        if (DBRConfig.isRestrictCreateTableMode) {
                            if (DbRecoverer.getThreadTableWriter().prepareRestrictedColumns() != 0) {
                                context.setTableWriter((OracleTableWriter) null);
                                context.exportedBytes = 0;
                                continue;
                            }
                        } else if (DbRecoverer.getThreadTableWriter().prepareWideColumns() != 0) {
                            context.setTableWriter((OracleTableWriter) null);
                            context.exportedBytes = 0;
                            continue;
                        }
                    }

                    // Logging mode opens a session bound to this template on the current thread;
                    // its SQLite table name is the lowercased table name with every $ removed and
                    // a dbr_ prefix, e.g. TAB$ becomes dbr_tab.
                    if (DbRecoverer.isLoggingActive()) {
                        DbRecoverer.setThreadSession(new SessionContext(ct));

                        String tableName = "dbr_" + entry.tableName.toLowerCase().replace("$", "");

                        DbRecoverer.getThreadSession().createTable(tableName);

                        DbRecoverer.getThreadSession().setSqlitePath(AppConfig.sqlitePath);

                        // A non-zero error count after table creation and path setup discards the
                        // session and skips this entry without exporting it.
                        if (DbRecoverer.getThreadSession().getErrorCount() != 0) {
                            DbRecoverer.setThreadSession((SessionContext) null);
                            continue;
                        }
                    }

                    // -- Main unload dispatch --

                    // the object whose LOB settings (dbr_lob_info) LobExtractor looks up
                    AppConfig.currentLobObjectId = entry.segObjNo;

                    // LOB pre-scanning depends on the pair (thread code, defaultCodeA): (0,0)
                    // scans the LOB index with scanningFlag raised, (5,1) and (6,1) scan LOB pages
                    // directly, and (0,1) scans pages with loadingFlag raised. Any other pair does
                    // no pre-scan.
                    if (DbRecoverer.isBridgeActive() && DbRecoverer.getThreadTableWriter().hasLobScanner()) {
                        if (AppConfig.getThreadCode() == 0
                                && AppConfig.defaultCodeA == 0) {
                            // indexed scanning first

                            context.scanningFlag = true;
                            // scanningFlag is raised only around this call and lowered again
                            // before the row export starts.
                            DbRecoverer.getThreadTableWriter().scanLobIndex();
                            context.scanningFlag = false;
                        } else if (AppConfig.getThreadCode() == 5
                                && AppConfig.defaultCodeA == 1) {
                            DbRecoverer.getThreadTableWriter().scanLobPages();
                        } else if (AppConfig.getThreadCode() == 6
                                && AppConfig.defaultCodeA == 1) {
                            DbRecoverer.getThreadTableWriter().scanLobPages();
                        } else if (AppConfig.getThreadCode() == 0
                                && AppConfig.defaultCodeA == 1) {
                            // scanning first
                            context.loadingFlag = true;
                            // loadingFlag is likewise raised only for the page scan and lowered
                            // before dispatch.
                            DbRecoverer.getThreadTableWriter().scanLobPages();
                            context.loadingFlag = false;
                        }
                    }

                    // -- Unload dispatch --
                    dispatchByType(entry, ct, context.csvWriter, context.solsaRaFlag);

                    // -- Bridge cleanup --

                    if (DbRecoverer.isBridgeActive()) {
                        // Rows still batched in the writer are pushed before closing; a failure is
                        // only logged, and the writer's row count is still added to totalRows
                        // afterwards.
                        try {
                            DbRecoverer.getThreadTableWriter().executeBatch();
                        } catch (Exception e1) {
                            log.error("Exception to commit all data.");
                            log.error("{}", e1.getMessage());
                        }

                        DbRecoverer.getThreadTableWriter().close();

                        // totalRows is cumulative, so exportedBytes after each entry is the
                        // running total over the range so far, not this table's count.
                        totalRows += DbRecoverer.getThreadTableWriter().getRowsWritten();

                        context.exportedBytes = totalRows;
                    }

                    // -- Logging cleanup --

                    if (DbRecoverer.isLoggingActive() && DbRecoverer.getThreadSession() != null) {
                        // A commit failure is logged, but the session is still closed and cleared.
                        // The bridge writer is released here, inside the logging block, not in the
                        // bridge block above.
                        try {
                            DbRecoverer.getThreadSession().commit();
                        } catch (Exception e1) {
                            log.error("Exception to commit SQLite data.");
                            log.error("{}", e1.getMessage());
                        }

                        // sessionElapsed receives the session's row count as returned by
                        // getRowCount.
                        context.sessionElapsed = DbRecoverer.getThreadSession().getRowCount();

                        DbRecoverer.getThreadSession().close();
                        DbRecoverer.setThreadSession((SessionContext) null);
                        context.setTableWriter((OracleTableWriter) null);
                    }

                    // -- Post-unload housekeeping --

                    context.columnNames = ct.getColumnNames();

                    // columnNames and lastColumnTypes are overwritten per entry, so after the loop
                    // they describe the last table handled.
                    context.lastColumnTypes = ct.getColumnTypes();

                    // exportedRows here is the count the export left for this table; the next line
                    // adds it to the range total.
                    log.error("TABLE {}.{} {} rows unloaded", entry.schemaName.toUpperCase(),
                            entry.tableName.toUpperCase(), context.exportedRows);

                    context.exportedRowsCount += context.exportedRows;

                    // generate control loader file here
                    if (writeControlFile && context.writeControlFiles) {
                        // write the control file for this table before the
                        // next table replaces the column names.

                        writeLoaderControl(ctrlFileBuf.toString(),
                                logFileBuf.toString(),
                                entry.schemaName + "." + entry.tableName,
                                context.columnNames, ct.getColumnTypeCodes());
                    }
                } else {
                    // A missing template skips the entry. Unlike the success path, the context's
                    // output names are cleared, while the local ol and tempO copies keep applying
                    // to later entries.
                    log.error("Error: Template not found in registry for: {}.{}",
                            entry.schemaName, entry.tableName);

                    // falls back to use auto naming for control & log files
                    context.outputName = null;
                    context.tempOutputName = null;

                    // do not loop for rest of template
                    if (context.templateOverride) {
                        // A dry run ends here with currentTemplate set to null, and the break
                        // stops the rest of the range.
                        context.templateOverride = false;
                        context.currentTemplate = null;

                        break;
                    }
                }
            }
        }

        // Given names are used for one call only: they are cleared after the range, also on paths
        // that never reached the clearing code inside the loop.
        if (ol != null || tempO != null) {
            // a specified name trail, not used again
            context.outputName = null;
            context.tempOutputName = null;
        }

        // The shared CSV writer is closed once here, after all entries, not per table; each open
        // in the loop retargets the same writer.
        context.csvWriter.close();

        // For a single entry exportedRows already holds that table's count; for more, it becomes
        // the range sum, e.g. tables of 10 and 25 rows leave exportedRows at 35.
        if (tnn > 1) {
            // has more files, get the total row count
            context.exportedRows = context.exportedRowsCount;
        }

        // In bridge mode exportedBytes ends as the bridge row sum over every entry of the range.
        if (DbRecoverer.isBridgeActive()) {
            // write total number of records to session
            context.exportedBytes = totalRows;
        }

        // Per-table state is reset on every true return; the early false return skips this reset.
        context.resetTableState();

        return true;
    }

    /**
     * Writes an SQL*Loader control file for the given data file and columns.
     *
     * @param ctlFile     path of the control file to write
     * @param dataFile    the data file referenced by INFILE
     * @param tableName   the target table name
     * @param columnNames the column names
     * @param columnTypes the column types
     */
    void writeLoaderControl(String ctlFile, String dataFile, String tableName,
            String[] columnNames, String[] columnTypes) {
        // The context's column separator and quote character are passed on with the names and
        // types; every control file written in this class goes through this method.
        ControlFileWriter.write(ctlFile, dataFile, tableName, columnNames, columnTypes,
                context.columnSeparator, context.quoteChar);
    }

    /**
     * Write the CSV header row when the output requires one.
     *
     * @param csv         the CSV output
     * @param ct          the column template providing the header names
     * @param fn          the data file path
     * @param skipOutput  true if no data file is written
     */
    private void csvWriterHeader(CsvWriter2 csv, ColumnTemplate ct, String fn, boolean skipOutput) {
        // Order matters: the mode checks come first, then the writer is enabled, and only then is
        // the header row written if isEmptyFile reports no content yet.
        if (!needsCsvHeader(csv, skipOutput)) {
            return;
        }

        // The writer is enabled whenever headers are wanted, even when the file already has
        // content and no header row follows.
        csv.setEnabled(true);

        // write only when the csv file is missing or empty
        if (isEmptyFile(fn)) {
            // With no template the row handed to the writer is null.
            csv.writeRow((ct == null) ? null : ct.getColumnNames());
        }
    }

    /**
     * Determine whether a CSV header row is required for the current output.
     */
    private boolean needsCsvHeader(CsvWriter2 csv, boolean skipOutput) {
        // Headers need csvHeaderMode set and plain CSV output: none for the null device, bridge
        // mode or logging mode.
        return context.csvHeaderMode
                && csv != null
                && !skipOutput
                && !DbRecoverer.isBridgeActive()
                && !DbRecoverer.isLoggingActive();
    }

    /**
     * Check if the file is missing or has no content (for CSV header decisions).
     */
    private boolean isEmptyFile(String fn) {
        // A null path counts as not empty, so no header is written when the file name is unknown.
        if (fn == null) {
            return false;
        }

        // Any exception while inspecting the file is logged at debug level and yields false,
        // meaning no header.
        try {
            File f = new File(fn);
            // Example: a missing file or a zero-length file gives true; a file holding one byte or
            // more gives false.
            return !f.exists() || f.length() == 0;
        } catch (Exception e) {
            log.debug("Cannot inspect CSV file before header write: {}", fn, e);
        }

        return false;
    }

    // -- Dictionary data loading --

    /**
     * Using sqlite as meta data storage. If there is no content in it,
     * we have to initialize it using the sys.user$, sys.tab$, sys.col$,
     * sys.obj$ dumped data.
     *
     * @return true if successfully, false for something wrong.
     */
    boolean loadDictionary() {
        // For each of the four catalog tables a file in ./manual/, relative to the working
        // directory, takes precedence over the dump in dataDirPath.
        String userPath = "./manual/";

        try {
            // Required for sqlite native library
            System.setProperty("sqlite.system.durability", "test");
            System.setProperty("sqlite.storage.pageCacheSize", "30000");
            System.setProperty("sqlite.storage.pageSize", "32768");

            // The properties are set before the driver class loads; a missing driver class fails
            // the whole load before any connection is opened.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException ex) {
            log.error("ClassNotFoundException:  ");
            log.error("{}", ex.getMessage());

            return false;
        }

        // result starts true and is set false by any table whose load fails; later tables are
        // still attempted, so a false return can come with some tables filled.
        boolean result = true;

        Connection conn = null;
        Statement stmt = null;
        BufferedReader reader = null;
        PreparedStatement pstmt = null;

        // tempIdx, batchCount, reader and pstmt are shared by the four per-table sections and are
        // reset at each section's start or nulled in its finally block.
        int tempIdx = 0;
        int batchCount = 0;
        final int BATCH_SIZE = 10000;
        // escLen is the length of the quote string: the first field loses that many leading
        // characters and the last field, after trimming, that many trailing ones. With a
        // one-character quote, "'7" becomes "7" and "x' " becomes "x".
        int escLen = context.quoteChar.length();

        try {
            // The database file is sqlitePath plus .db, e.g. sqlitePath ./dbr gives
            // jdbc:sqlite:./dbr.db; the driver creates the file if it does not exist.
            String url = "jdbc:sqlite:" + context.sqlitePath + ".db";
            conn = DriverManager.getConnection(url);
            // With autocommit off, every table creation, batch and final flush is committed
            // explicitly, and a failure rolls back only the uncommitted part of that table's load.
            conn.setAutoCommit(false);

            // This statement serves table creation and the final IND$ update; row inserts use a
            // separate prepared statement per table.
            stmt = conn.createStatement();

            HexUtil.logStep("Loading Dictionary Data");

            // For dbr_user table
            if (!HexUtil.probeUpdate(
                    "update dbr_user set dbr_name='PROBE_TEST_ONLY' where 1 = 2", conn)) {
                // need to create the dbr_user table
                String table = "create table dbr_user (dbr_user integer, dbr_name varchar(40), dbr_type bigint, dbr_PASSWORD varchar(40), dbr_DATATS bigint, dbr_TEMPTS bigint, dbr_CTIME timestamp, dbr_PTIME timestamp, dbr_EXPTIME timestamp, dbr_LTIME timestamp, dbr_RESOURCE bigint, dbr_AUDIT varchar(60), dbr_DEFROLE bigint, dbr_DEFGRP bigint, dbr_DEFGRP_SEQ bigint, dbr_ASTATUS bigint, dbr_LCOUNT bigint, dbr_DEFSCHCLASS varchar(40), dbr_EXT_USERNAME varchar(100), dbr_SPARE1 bigint, dbr_SPARE2 bigint, dbr_SPARE3 bigint, dbr_SPARE4 varchar(100), dbr_SPARE5 varchar(100), dbr_SPARE6 timestamp)";

                // The probe's update can change no row because its condition is always false; when
                // probeUpdate returns false the table is created here and committed at once.
                stmt.execute(table);
                conn.commit();
            }

            // Rows are loaded only into an empty table, so a later call with data present skips
            // the dump file entirely; clearCatalogTables empties these tables again.
            if (HexUtil.countRows("select count(1) from dbr_user", conn) == 0) {

                // 25 placeholders match the 25 dbr_user columns and the 25 bind codes below.
                pstmt = conn.prepareStatement("insert into dbr_user values" + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                String fn;

                try {
                    // loading dictionary information from manual directory as first
                    File defaultfn = new File(userPath + "sys.user$.dat");

                    log.debug("the manual path for user$ is {}sys.user$.dat", userPath);

                    // Only existence as a regular file is checked, so even an empty manual file
                    // takes precedence over the default dump.
                    if (defaultfn.exists() && defaultfn.isFile()) {
                        log.debug("the manual load user$.dat exists & not empty, using it:{}sys.user$.dat", userPath);
                        fn = userPath + "sys.user$.dat";
                    } else {
                        log.debug("the manual load user$.dat not exists, using default :{}./sys.user$.dat", context.dataDirPath);
                        fn = context.dataDirPath + "./sys.user$.dat";
                    }

                    reader = new BufferedReader(new FileReader(fn));

                    String line = null;

                    String[] columns = null;

                    // One code per insert column, 25 in all, handed with each row to
                    // HexUtil.bindRow; the same array is reused for every line.
                    int[] bindCodes = new int[25];

                    // Pre-compute column bind type codes
                    tempIdx = 0;
                    bindCodes[tempIdx++] = 0;
                    bindCodes[tempIdx++] = 2;
                    bindCodes[tempIdx++] = 1;
                    bindCodes[tempIdx++] = 2;
                    bindCodes[tempIdx++] = 1;
                    bindCodes[tempIdx++] = 1;
                    bindCodes[tempIdx++] = 3;
                    bindCodes[tempIdx++] = 3;
                    bindCodes[tempIdx++] = 3;
                    bindCodes[tempIdx++] = 3;
                    bindCodes[tempIdx++] = 1;
                    bindCodes[tempIdx++] = 2;
                    bindCodes[tempIdx++] = 1;
                    bindCodes[tempIdx++] = 1;
                    bindCodes[tempIdx++] = 1;
                    bindCodes[tempIdx++] = 1;
                    bindCodes[tempIdx++] = 1;
                    bindCodes[tempIdx++] = 2;
                    bindCodes[tempIdx++] = 2;
                    bindCodes[tempIdx++] = 1;
                    bindCodes[tempIdx++] = 1;
                    bindCodes[tempIdx++] = 1;
                    bindCodes[tempIdx++] = 2;
                    bindCodes[tempIdx++] = 2;
                    bindCodes[tempIdx++] = 3;

                    // read by line
                    while ((line = reader.readLine()) != null) {
                        columns = null;

                        // generally it's quoted, delete it, and process it
                        columns = DictionaryLoader.splitLine(line);

                        int length = columns.length;

                        // Rows with fewer than 17 fields are logged as invalid and skipped without
                        // stopping the load.
                        if (length >= 17) {
                            try {
                                columns[0] = columns[0]
                                        .substring(escLen);

                                // length now indexes the last field, whose trailing quote is
                                // removed after trimming.
                                length--;

                                columns[length] = columns[length]
                                        .trim();

                                int len = columns[length]
                                        .length();

                                // A last field shorter than escLen after trimming makes substring
                                // throw; the catch logs the raw line and skips that row.
                                columns[length] = columns[length]
                                        .substring(0, len - escLen);

                                // blank out columns not loaded from the dump
                                if (columns.length >= 19)
                                    columns[18] = "";
                                if (columns.length >= 23) columns[22] = "";
                                if (columns.length >= 24) columns[23] = "";

                                // A row that fails anywhere in trimming or binding is logged with
                                // its raw text and skipped; batchCount counts only rows that got
                                // past this call.
                                HexUtil.bindRow(pstmt, bindCodes, columns);
                            } catch (Exception ex) {
                                log.error("Exception to load data to dbr_user. Message: {}", ex.getMessage());
                                log.error("String in sys.user$.dat:  {}", line);
                                continue;
                            }

                            batchCount++;

                            // Batches are flushed and committed every 10000 rows and once more at
                            // the end, so a 25000-row dump commits at 10000, 20000 and then the
                            // last 5000.
                            if (batchCount >= BATCH_SIZE) {
                                batchCount = 0;
                                pstmt.executeBatch();
                                conn.commit();
                            }
                        } else {
                            log.error("Invalid string in sys.user$.dat: {}", line);
                        }
                    }

                    // Final flush for the remainder below 10000; a failure here or while reading
                    // goes to the catch, which rolls back only what was not yet committed.
                    pstmt.executeBatch();
                    conn.commit();
                } catch (Exception ex) {
                    log.error("Error when process inserting data into dbr_user:  {}", ex.getMessage());

                    // Earlier batches of 10000 are already committed, so after a failure dbr_user
                    // can hold part of the dump, and since it is then non-empty a later call does
                    // not reload it.
                    conn.rollback();

                    result = false;
                } finally {
                    // reader and pstmt are nulled after closing so the next section starts clean;
                    // an exception from a close propagates to the outer catch.
                    if (reader != null) {
                        reader.close();
                        reader = null;
                    }

                    if (pstmt != null) {
                        pstmt.close();
                        pstmt = null;
                    }
                }
            }

            // For dbr_obj table
            if (!HexUtil.probeUpdate(
                    "update dbr_obj set dbr_name='PROBE_TEST_ONLY_201310' where 1 = 2", conn)) {
                // need to create the dbr_obj table
                String table = "create table dbr_obj (dbr_obj bigint, dbr_dataobj bigint, dbr_owner integer, dbr_name varchar(200), dbr_namespace bigint, dbr_subname varchar(200), dbr_type integer, dbr_ctime timestamp, dbr_mtime timestamp, dbr_stime timestamp, dbr_status bigint, dbr_remoteowner varchar(200), dbr_linkname varchar(128), dbr_flags bigint, dbr_oid varchar(200), dbr_spare1 bigint, dbr_spare2 bigint, dbr_spare3 bigint, dbr_spare4 varchar(1000), dbr_spare5 varchar(1000), dbr_spare6 timestamp)";

                stmt.execute(table);
                conn.commit();
            }

            // Same pattern as dbr_user: load only an empty table, with 21 columns, 21 placeholders
            // and 21 bind codes.
            if (HexUtil.countRows("select count(1) from dbr_obj", conn) == 0) {
                String fn;

                String line = null;

                String[] columns = null;

                pstmt = conn.prepareStatement("insert into dbr_obj values" + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                int[] bindCodes = new int[21];

                // Pre-compute column bind type codes
                tempIdx = 0;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 0;
                bindCodes[tempIdx++] = 2;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 2;
                bindCodes[tempIdx++] = 0;
                bindCodes[tempIdx++] = 3;
                bindCodes[tempIdx++] = 3;
                bindCodes[tempIdx++] = 3;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 2;
                bindCodes[tempIdx++] = 2;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 2;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 2;
                bindCodes[tempIdx++] = 2;
                bindCodes[tempIdx++] = 3;

                try {
                    // loading dictionary information from manual directory as first
                    File defaultfn = new File(userPath + "sys.obj$.dat");

                    log.debug("the manual path for obj$ is {}sys.obj$.dat", userPath);

                    if (defaultfn.exists() && defaultfn.isFile()) {
                        log.debug("the manual load obj$.dat exists & not empty, using it:{}sys.obj$.dat", userPath);
                        fn = userPath + "sys.obj$.dat";
                    } else {
                        log.debug("the manual load obj$.dat not exists, using default :{}./sys.obj$.dat", context.dataDirPath);
                        fn = context.dataDirPath + "./sys.obj$.dat";
                    }

                    // The file chosen above is opened here; a missing file throws into this
                    // section's catch, rolls back and sets result false.
                    reader = new BufferedReader(new FileReader(fn));

                    batchCount = 0;
                    line = null;
                    columns = null;

                    // read by line
                    while ((line = reader.readLine()) != null) {
                        columns = null;

                        // generally it's quoted, delete it, and process it
                        columns = DictionaryLoader.splitLine(line);

                        int length = columns.length;

                        // Rows with fewer than 11 fields are logged and skipped; the catch logs
                        // the first field, which has already lost its leading quote when the
                        // failure came after that step.
                        if (length >= 11) {
                            try {

                                columns[0] = columns[0]
                                        .substring(escLen);

                                length = columns.length;

                                length--;

                                columns[length] = columns[length]
                                        .trim();

                                int len = columns[length]
                                        .length();

                                columns[length] = columns[length]
                                        .substring(0, len - escLen);

                                HexUtil.bindRow(pstmt, bindCodes, columns);
                            } catch (Exception ex) {
                                log.error("Exception when process sys.obj$.dat data for obj#: {} {}", columns[0], ex.getMessage());
                                log.error("Invalid string in sys.obj$.dat: {}", line);
                                continue;
                            }

                            batchCount++;

                            // Same 10000-row flush and commit as the other tables.
                            if (batchCount >= BATCH_SIZE) {
                                batchCount = 0;
                                pstmt.executeBatch();
                                conn.commit();
                            }
                        } else {
                            log.error("Invalid string in sys.obj$.dat: {}", line);
                        }
                    }

                    pstmt.executeBatch();
                    conn.commit();
                } catch (Exception ex) {
                    log.error("Error when process inserting data into dbr_obj:  {}", ex.getMessage());
                    conn.rollback();
                    result = false;
                } finally {
                    if (reader != null) {
                        reader.close();
                        reader = null;
                    }

                    if (pstmt != null) {
                        pstmt.close();
                        pstmt = null;
                    }
                }
            }

            // For tab table
            if (!HexUtil.probeUpdate(
                    "update dbr_tab set dbr_tab = 0 where 1 = 2", conn)) {
                // need to create the 'dbr_tab' table
                String table = "create table dbr_tab (dbr_obj bigint, dbr_dataobj bigint, dbr_ts bigint, dbr_file integer, dbr_block bigint, dbr_bobj bigint, dbr_tab integer, dbr_cols bigint, dbr_CLUCOLS bigint, dbr_PCTFREE bigint, dbr_PCTUSED bigint, dbr_INITRANS bigint, dbr_MAXTRANS bigint, dbr_flags bigint, dbr_AUDIT varchar(60), dbr_rowcnt bigint, dbr_blkcnt bigint, dbr_EMPCNT bigint, dbr_AVGSPC bigint, dbr_CHNCNT bigint, dbr_AVGRLN bigint, dbr_AVGSPC_FLB bigint, dbr_FLBCNT bigint, dbr_ANALYZETIME timestamp, dbr_SAMPLESIZE bigint, dbr_DEGREE bigint, dbr_INSTANCES bigint, dbr_INTCOLS bigint, dbr_KERNELCOLS bigint, dbr_property bigint, dbr_TRIGFLAG bigint, SPARE1 bigint, SPARE2 bigint, SPARE3 bigint, SPARE4 varchar(100), SPARE5 varchar(100), SPARE6 timestamp)";

                stmt.execute(table);
                conn.commit();
            }

            // 37 columns, 37 placeholders and 37 bind codes; rows need at least 30 fields.
            if (HexUtil.countRows("select count(1) from dbr_tab", conn) == 0) {
                String fn;

                String line = null;

                String[] columns = null;

                pstmt = conn.prepareStatement("insert into dbr_tab values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                int[] bindCodes = new int[37];

                // Pre-compute column bind type codes
                tempIdx = 0;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 0;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 0;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 2;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 3;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 1;
                bindCodes[tempIdx++] = 2;
                bindCodes[tempIdx++] = 2;
                bindCodes[tempIdx++] = 3;

                try {
                    // loading data from manual folder
                    File defaultfn = new File(userPath + "sys.tab$.dat");

                    log.debug("the manual path for tab$ is {}sys.tab$.dat", userPath);

                    if (defaultfn.exists() && defaultfn.isFile()) {
                        log.debug("the manual load tab$.dat exists & not empty, using it:{}sys.tab$.dat", userPath);
                        fn = userPath + "sys.tab$.dat";
                        reader = new BufferedReader(new FileReader(fn));
                    } else {
                        log.debug("the manual load tab$.dat not exists, using default :{}./sys.tab$.dat", context.dataDirPath);
                        fn = context.dataDirPath + "./sys.tab$.dat";
                        // When the default tab$ dump is empty, the load warns at info and error
                        // level in two languages and pauses 60 seconds, then reads the empty file;
                        // the manual file path gets no such check.
                        reader = new BufferedReader(new FileReader(fn));
                        // warn and pause when the default tab$ dump is empty
                        File tf = new File(context.dataDirPath + "./sys.tab$.dat");
                        long size = tf.length();
                        if (size == 0) {
                            log.info("TAB$ is empty , load it by another way , or contact support@vendor.example ");
                            log.error("TAB$ is empty , load it by another way , or contact support@vendor.example ");

                            log.info("TAB$表是空的，需要手动load该表，如不能解决请联系微信 support_contact ");
                            log.error("TAB$表是空的，需要手动load该表，如不能解决请联系微信 support_contact ");

                            // The sleep blocks the calling thread; an interrupt throws
                            // InterruptedException into the catch below, which rolls back and
                            // marks the load failed.
                            TimeUnit.SECONDS.sleep(60);
                        }
                    }

                    batchCount = 0;
                    line = null;
                    columns = null;

                    // read by line
                    while ((line = reader.readLine()) != null) {
                        columns = null;

                        // generally it's quoted, delete it, and process it
                        columns = DictionaryLoader.splitLine(line);

                        int length = columns.length;

                        if (length >= 30) {
                            try {

                                columns[0] = columns[0]
                                        .substring(escLen);

                                length--;

                                columns[length] = columns[length]
                                        .trim();

                                int len = columns[length]
                                        .length();

                                columns[length] = columns[length]
                                        .substring(0, len - escLen);

                                // Fields 34 and 35 (zero-based) are blanked before binding, so
                                // their dump values are never stored.
                                if (columns.length >= 35) columns[34] = "";
                                if (columns.length >= 36) columns[35] = "";

                                // Fields 13 and 29 pass through HexUtil.normalizeValue before
                                // binding; rows with fewer than 30 fields never get here, so index
                                // 29 always exists.
                                columns[13] = HexUtil.normalizeValue(columns[13]);
                                columns[29] = HexUtil.normalizeValue(columns[29]);

                                HexUtil.bindRow(pstmt, bindCodes, columns);
                            } catch (Exception ex) {
                                // Unlike the other tables, only the first field and the message
                                // are logged here, not the raw line.
                                log.error("Exception when process sys.tab$.dat data for obj#: {} {}", columns[0], ex.getMessage());
                                continue;
                            }

                            batchCount++;

                            if (batchCount >= BATCH_SIZE) {
                                batchCount = 0;
                                pstmt.executeBatch();
                                conn.commit();
                            }
                        } else {
                            log.error("Invalid string in sys.tab$.dat: {}", line);
                        }
                    }

                    pstmt.executeBatch();
                    conn.commit();
                } catch (Exception ex) {
                    log.error("Error when process inserting data into dbr_tab:  {}", ex.getMessage());
                    conn.rollback();
                    result = false;
                } finally {
                    if (reader != null) {
                        reader.close();
                        reader = null;
                    }

                    if (pstmt != null) {
                        pstmt.close();
                        pstmt = null;
                    }
                }
            }

            // For col table
            if (!HexUtil.probeUpdate(
                    "update dbr_col set dbr_name = 'PROBE_TEST_ONLY' where 1 = 2", conn)) {
                // no dbr_col table exists, creating it
                String table = "create table dbr_col (dbr_obj bigint, dbr_col bigint, dbr_segcol bigint, dbr_segcollength bigint, dbr_offset bigint, dbr_name varchar(999), dbr_type bigint, dbr_length bigint, dbr_FIXEDSTORAGE bigint, dbr_precision bigint, dbr_scale bigint, dbr_null bigint, dbr_DEFLENGTH bigint, dbr_SPARE6 timestamp, dbr_intcol bigint, dbr_property bigint, dbr_charsetid bigint, dbr_charsetform bigint, dbr_spare1 bigint, dbr_spare2 bigint, dbr_spare3 bigint, dbr_SPARE4 varchar(100), dbr_SPARE5 varchar(100), dbr_DEFAULT varchar(100))";

                stmt.execute(table);
                conn.commit();
            }

            // 24 columns; rows need at least 16 fields, and short rows are only counted and
            // reported once as a warning instead of logged line by line.
            if (HexUtil.countRows("select count(1) from dbr_col", conn) == 0) {
                String fn;

                String line = null;

                String[] columns = null;

                pstmt = conn.prepareStatement("insert into dbr_col values" + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                int skipped = 0;

                try {
                    // loading data from manual folder
                    File defaultfn = new File(userPath + "sys.col$.dat");

                    log.debug("the manual path for col$ is {}sys.col$.dat", userPath);

                    if (defaultfn.exists() && defaultfn.isFile()) {
                        log.debug("the manual load col$.dat exists & not empty, using it:{}sys.col$.dat", userPath);
                        fn = userPath + "sys.col$.dat";
                    } else {
                        log.debug("the manual load col$.dat not exists, using default :{}./sys.col$.dat", context.dataDirPath);
                        fn = context.dataDirPath + "./sys.col$.dat";
                    }

                    reader = new BufferedReader(new FileReader(fn));

                    int[] bindCodes = new int[24];

                    // Pre-compute column bind type codes
                    for (int k = 0; k < 24; k++)
                        bindCodes[k] = 1;

                    // Every code starts at 1 from the loop above; among the assignments below only
                    // 2 for fields 5, 21, 22 and 23 and 3 for field 13 change a value.
                    bindCodes[0] = 1;
                    bindCodes[4] = 1;
                    bindCodes[5] = 2;
                    bindCodes[11] = 1;
                    bindCodes[13] = 3;
                    bindCodes[18] = 1;
                    bindCodes[19] = 1;
                    bindCodes[20] = 1;
                    bindCodes[21] = 2;
                    bindCodes[22] = 2;
                    bindCodes[23] = 2;

                    batchCount = 0;
                    line = null;
                    columns = null;

                    // read by line
                    while ((line = reader.readLine()) != null) {
                        columns = null;

                        // generally it's quoted, delete it, and process it
                        columns = DictionaryLoader.splitLine(line);

                        int length = columns.length;

                        if (length >= 16) {
                            try {

                                columns[0] = columns[0]
                                        .substring(escLen);

                                length--;

                                columns[length] = columns[length]
                                        .trim();

                                int len = columns[length]
                                        .length();

                                columns[length] = columns[length]
                                        .substring(0, len - escLen);

                                // blank out columns not loaded from the dump
                                if (columns.length >= 22) columns[21] = "";
                                if (columns.length >= 23) columns[22] = "";
                                if (columns.length >= 24) columns[23] = "";

                                // Fields 21 to 23 were blanked just before, so dbr_col never
                                // stores their dump values.
                                HexUtil.bindRow(pstmt, bindCodes, columns);
                            } catch (Exception ex) {
                                log.error("Exception to load data to dbr_col. Message: {}", ex.getMessage());
                                log.error("String in sys.col$.dat:  {}", line);
                                continue;
                            }

                            batchCount++;

                            if (batchCount >= BATCH_SIZE) {
                                batchCount = 0;
                                pstmt.executeBatch();
                                conn.commit();
                            }
                        } else {
                            skipped++;
                        }
                    }

                    pstmt.executeBatch();
                    conn.commit();
                } catch (Exception ex) {
                    log.error("Error when process inserting data into dbr_col:  {}", ex.getMessage());
                    conn.rollback();
                    result = false;
                } finally {
                    if (reader != null) {
                        reader.close();
                        reader = null;
                    }

                    if (pstmt != null) {
                        pstmt.close();
                        pstmt = null;
                    }

                    // The skipped-row warning is issued in finally, so it also appears when the
                    // load failed afterwards.
                    if (skipped > 0)
                        HexUtil.logWarning("sys.col$: skipped " + skipped + " incomplete rows");
                }
            }

            // The connection is bound to the context here and then closed in the outer finally
            // when this method returns.
            context.bindConnection(conn);

            // Any exception from this update is swallowed and does not affect the method's result;
            // if no IND$ row owned by owner 0 exists, the subquery yields no object and no row
            // changes.
            try {
                // mark the SPARE4-6 columns of IND$ as ignored (type -2)
                stmt
                        .execute("update dbr_col set dbr_type = -2 where dbr_obj = (select distinct dbr_obj from dbr_obj where dbr_owner = 0 and dbr_name = 'IND$') and dbr_name in ('SPARE4', 'SPARE5', 'SPARE6')");
                conn.commit();
            } catch (Exception ex) {
                // ignore if no exist
            }
        } catch (Exception ex) {
            // A failure outside the per-table sections, such as connecting, creating, probing,
            // counting or closing, marks the whole load failed and logs both the message and the
            // stack trace.
            result = false;
            log.error("Error when loading data:  {}", ex.getMessage());
            log.error("Unexpected error", ex);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                    stmt = null;
                }

                if (conn != null) {
                    conn.close();
                    conn = null;
                }
            } catch (Exception ex) {

            }
        }

        return result;
    }

    // -- Cleanup --

    /**
     * Deletes the dictionary files generated by data dump
     */
    void deleteDictionaryFiles() {
        // Every name is resolved under dataDirPath, so the dumps in ./manual/ are never deleted.
        String[] filesNames = {"bootstrap$.dat", "sys.obj$.dat",
                "sys.tab$.dat", "sys.user$.dat", "sys.col$.dat", "sys.tabsubpart$.dat",
                "sys.tabpart$.dat", "sys.tabcompart$.dat", "sys.indpart$.dat", "sys.indcompart$.dat", "sys.indsubpart$.dat",
                "dict.ddl",
                "sys.ind$.dat", "sys.icol$.dat",
                "sys.undo$.dat",
                "sys.type$.dat", "sys.ts$.dat", "sys.props$.dat",
                "sys.lobfrag$.dat", "sys.lob$.dat", "sys.lobcomppart$.dat",
                "sys.coltype$.dat", "sys.collection$.dat", "sys.attribute$.dat"};

        File file = null;

        try {
            int lengthofFileArray = filesNames.length;

            for (int i = 0; i < lengthofFileArray; i++) {
                file = new File(context.dataDirPath + "./" + filesNames[i]);

                // Names that are missing or are not regular files are skipped. delete's result is
                // not checked; only an exception is logged, and it ends the loop for the remaining
                // names.
                if (file.exists() && file.isFile()) {
                    file.delete();
                    file = null;
                }
            }
        } catch (Exception ex) {
            log.error("SOLSARA:  Warning: Can not clean all required data as required");

            log.error("SOLSARA:  Error: {}", ex.getMessage());
        }
    }

    /**
     * Clears the dictionary data tables.
     */
    void clearCatalogTables() {
        // Empties the catalog tables, including some loadDictionary does not create. A table that
        // does not exist makes its DELETE fail; that failure is ignored and the rest still run.
        String[] SQLs = {"DELETE FROM dbr_col", "DELETE FROM dbr_tab",
                "DELETE FROM dbr_obj", "DELETE FROM dbr_user",
                "DELETE FROM dbr_props", "DELETE FROM dbr_tables_collection",
                "DELETE FROM dbr_tabpart", "DELETE FROM dbr_tabsubpart",
                "DELETE FROM dbr_lob", "DELETE FROM dbr_lobfrag",
                "DELETE FROM dbr_indpart"};

        int count = SQLs.length;

        // Without the driver the method returns quietly, logging nothing.
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            return;
        }

        Connection conn = null;
        Statement stmt = null;

        try {
            String url = "jdbc:sqlite:" + context.sqlitePath + ".db";

            conn = DriverManager.getConnection(url);
            conn.setAutoCommit(false);

            stmt = conn.createStatement();

            for (int i = 0; i < count; i++) {
                try {
                    stmt.execute(SQLs[i]);
                } catch (SQLException e) {
                    // ignore failures of single statements
                }
            }

            // All deletes are committed together; afterwards loadDictionary reloads dbr_user,
            // dbr_obj, dbr_tab and dbr_col because it fills only empty tables.
            conn.commit();

            stmt.close();

            stmt = null;

            conn.close();

            conn = null;
        } catch (Exception e) {
            log.error("SOLSARA:  Info: There are more than one SOLSARA processes in running, plz close others first");
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (conn != null)
                    conn.close();
            } catch (Exception e) {
            }
        }
    }

    // -- Named-template unload --

    /**
     * Using template defined.
     *
     * @param tableName
     *            String
     * @param templateName
     *            String
     *
     */
    public boolean unloadByTemplate(String tableName, String templateName) {
        return unloadTemplatePair(tableName, templateName);
    }

    /**
     * Remembers the list size before registering, then unloads exactly the entries loadTablePair
     * appended, e.g. 7 entries before and 9 after gives unloadRange(7, 2).
     */
    boolean unloadTemplatePair(String tn, String tp) {
        String[] tn2 = {tn};
        String[] tp2 = {tp};

        int cnt = context.dictEntries.size();

        // only register one file

        if (context.loadTablePair(tn2, tp2) == false)
            return false;

        // If nothing was appended, unloadRange(cnt, 0) handles no entry but still resets the
        // counters and closes the shared writer.
        return unloadRange(cnt, context.dictEntries.size() - cnt);
    }

    /**
     * Registers a table with its template and unloads it, using the column
     * names and types given here in place of the registered ones.
     *
     * @param tableName  name of table
     * @param templateName the path/name for the template file
     * @param cn         an array of column names, NOT allowed be null
     * @param ct         an array of type names, converted to type codes;
     *                   NOT allowed be null
     *
     * @return false if the table could not be registered, otherwise the
     *         result of the unload
     */
    boolean unloadWithColumnTypes(String tableName, String templateName,
            String[] cn, String[] ct) {
        String[] ttn = {tableName};
        String[] tpt = {templateName};

        // cnt marks where newly registered entries start; the range unloaded at the end is
        // everything loadTablesWith appended after it.
        int cnt = context.dictEntries.size();

        // only register one file

        if (context.loadTablesWith(ttn, tpt, true) == false)
            return false;

        // When the registration left a pendingSchema, its name and type lists are overwritten
        // below before being passed to loadCsvTable.
        if (context.pendingSchema != null) {
            // columnCount is capped at the registered column count: 5 given types against 3
            // registered columns update only the first 3, and fewer given types leave the
            // remaining columns unchanged. cn must be at least as long as the capped count.
            int columnCount = ct.length;

            ArrayList columnNames = context.pendingSchema.nameBuffer;
            ArrayList columnTypes = context.pendingSchema.typeBuffer;

            if (columnCount > columnNames.size())
                columnCount = columnNames.size();

            if (columnCount <= columnNames.size()) {
                try {
                    int tempType;

                    // Type names match case-insensitively and only without a length suffix, so
                    // "varchar2(20)" gives -1 while "VARCHAR2" gives 1; IGNORE gives -2, the value
                    // loadDictionary uses for the IND$ spare columns.
                    for (int i = 0; i < columnCount; i++) {
                        String typeName = ct[i];

                        String columnName = cn[i];

                        // convert the type name into a type code

                        if (typeName.equalsIgnoreCase("varchar2")
                                || typeName.equalsIgnoreCase("varchar")
                                || typeName.equalsIgnoreCase("nvarchar2")
                                || typeName.equalsIgnoreCase("nvarchar")) {
                            // varchar2, nvarchar(n), varchar(n)
                            tempType = 1;
                        } else if (typeName.equalsIgnoreCase("number")) {
                            // number, number(p,s)
                            tempType = 2;
                        } else if (typeName.equalsIgnoreCase("date")) {
                            // date
                            tempType = 12;
                        } else if (typeName.equalsIgnoreCase("char")
                                || typeName.equalsIgnoreCase("nchar")) {
                            // char, nchar(n)
                            tempType = 96;
                        } else if (typeName.equalsIgnoreCase("raw")) {
                            // raw
                            tempType = 23;
                        } else if (typeName.equalsIgnoreCase("long_raw")) {
                            // long raw
                            tempType = 24;
                        } else if (typeName.equalsIgnoreCase("long")) {
                            // long
                            tempType = 8;
                        } else if (typeName.equalsIgnoreCase("timestamp")) {
                            // timestamp
                            tempType = 180;
                        } else if (typeName
                                .equalsIgnoreCase("TIMESTAMP_WITH_TIME_ZONE")) {
                            // timestamp with time zone
                            tempType = 181;
                        } else if (typeName
                                .equalsIgnoreCase("TIMESTAMP_WITH_LOCAL_TIME_ZONE")) {
                            // timestamp with local time zone
                            tempType = 231;
                        } else if (typeName.equalsIgnoreCase("BLOB")) {
                            // BLOB
                            tempType = 113;
                        } else if (typeName.equalsIgnoreCase("CLOB")
                                || typeName.equalsIgnoreCase("NCLOB")) {
                            // CLOB
                            tempType = 112;
                        } else if (typeName.equalsIgnoreCase("IGNORE")) {
                            // column to be ignored
                            tempType = -2;
                        } else {
                            // unable to recognize this type name
                            tempType = -1;
                        }

                        // The lists are updated in place, so the names and type codes held by
                        // pendingSchema change as well.
                        columnNames.set(i, columnName);
                        columnTypes.set(i, tempType);
                    }

                    // A clustered definition is registered twice from the same lists: the first
                    // clusterColCount columns under the cluster name, then the rest, appended
                    // (true), under the table name. With 7 columns and 2 cluster columns that
                    // gives 2 and 5.
                    if (context.pendingSchema.isClusterTable == false) {
                        context.loadCsvTable(
                                context.pendingSchema.objectId,
                                context.pendingSchema.tableName,
                                columnNames, columnTypes,
                                context.pendingSchema.dataFile,
                                false, 0, columnNames.size());
                    } else {
                        // cluster part
                        context.loadCsvTable(
                                context.pendingSchema.objectId,
                                context.pendingSchema.clusterName,
                                columnNames, columnTypes,
                                context.pendingSchema.dataFile,
                                false, 0, context.pendingSchema.clusterColCount);

                        // table part

                        context.loadCsvTable(
                                context.pendingSchema.objectId,
                                context.pendingSchema.tableName,
                                columnNames, columnTypes,
                                context.pendingSchema.dataFile,
                                true, context.pendingSchema.clusterColCount,
                                columnNames.size()
                                        - context.pendingSchema.clusterColCount);
                    }

                } catch (Exception ex) {
                    // Any exception, such as a null entry in ct, leaves the definition as
                    // registered and the unload still runs.
                    log.error("SOLSARA:  Error: can not parse input table definition, using system defined");

                    log.error("SOLSARA:  Exception: {}", ex.getMessage());
                }
            } else {
                log.error("SOLSARA:  Error: Column count is greater than the table defined, using system defined");
            }
        }

        // pendingSchema is used once: it is cleared whether or not the override was applied.
        context.pendingSchema = null;

        int tn = context.dictEntries.size() - cnt;

        // Unloads only the entries added by this registration, the same way unloadTemplatePair
        // does.
        return unloadRange(cnt, tn);
    }

    // -- File reporting --

    /**
     * Reports information about every registered data file.
     */
    public void reportDataFiles() {
        if (context.dataFiles.isEmpty()) {
            log.error("SOLSARA:  Warning: No valid data files");
        } else {
            // Only reached with at least one data file; an empty list gives a single warning
            // instead.
            logDataFiles();
        }
    }

    /**
     * Logs information about loaded datafiles
     */
    void logDataFiles() {
        int countOfArray = context.dataFiles.size();

        FileSettings fileObj = null;

        // Four lines and a separator per data file, at info level, in list order.
        for (int i = 0; i < countOfArray; i++) {

            fileObj = context.dataFiles.get(i);

            log.info("DBF file: {}", fileObj.name);
            log.info("File NO.: {}", fileObj.fileNo);
            log.info("rFile NO.: {}", fileObj.rfileNo);
            log.info("TS#: {}", fileObj.tablespaceNo);

            log.info("===============================");
        }
    }

    // -- Table-by-file unload --

    /**
     * Unloads table defined by file location.
     *
     * @param owner
     * @param schema
     * @param table
     * @param cluster
     * @param clusterColCount
     * @param columnName
     * @param columnTypes
     * @param tablespace
     * @param segmentObjNo
     * @param tabNo
     * @param file
     * @param block
     *
     * @return true: every thing ok, false means some error occurred.
     */
    public boolean unloadTable(String owner, String schema, String table,
            String cluster, int clusterColCount, String[] columnName,
            String[] columnTypes, long tablespace, long segmentObjNo, int tabNo,
            int file, long block) {
        return createUnloadEntry(owner, schema, table, cluster,
                clusterColCount, columnName, columnTypes, tablespace,
                segmentObjNo, tabNo, file, block);
    }

    /**
     * Unload table defined by file location.
     *
     * @param owner
     * @param schema
     * @param table
     * @param cluster
     * @param clusterColCount
     * @param columnNames
     * @param columnTypes
     * @param tablespace
     * @param segObjNo
     * @param tabNo
     * @param file
     * @param block
     *
     * @return false if the template could not be written, otherwise the
     *         result of the unload
     */
    boolean createUnloadEntry(String owner, String schema, String table,
            String cluster, int clusterColCount, String[] columnNames,
            String[] columnTypes, long tablespace, long segObjNo, int tabNo,
            int file, long block) {
        BootstrapEntry entry = new BootstrapEntry();

        // A positive clusterColCount makes a kind 0 entry carrying tabNo; zero or a negative value
        // makes a kind 2 entry, whose tabNo keeps its default.
        if (clusterColCount <= 0) {
            // no cluster key is available

            entry.kind = 2;
        } else {
            entry.kind = 0;

            entry.tabNo = tabNo;
        }

        entry.owner = owner;
        // Table and schema names are stored lowercased, the same case as the template path built
        // below, from which writeTemplateFile derives the registry key; owner keeps its case.
        entry.tableName = table.toLowerCase();
        entry.tablespace = tablespace;
        entry.segObjNo = segObjNo;
        entry.file = file;
        entry.block = block;
        entry.schemaName = schema.toLowerCase();

        // Example: schema SCOTT and table EMP give ./Template/scott.emp.template.
        String templateName = "./Template/" + schema.toLowerCase()
                + "." + table.toLowerCase() + ".template";

        // An unclustered table gets one template with all columns; a clustered one gets two
        // writes, the first clusterColCount columns under the cluster name, then the rest appended
        // under the table name.
        if (clusterColCount <= 0) {
            // write for once
            if (writeTemplateFile(templateName, table,
                    columnNames, columnTypes, false, 0, columnNames.length) == false) {
                log.error("SOLSARA:  Error: generate column template failed");
                return false;
            }
        } else {
            if (writeTemplateFile(templateName, cluster,
                    columnNames, columnTypes, false, 0, clusterColCount) == false) {
                log.error("SOLSARA:  Error: generate column template failed");
                return false;
            }

            if (writeTemplateFile(templateName, table,
                    columnNames, columnTypes, true, clusterColCount,
                    columnNames.length - clusterColCount) == false) {
                log.error("SOLSARA:  Error: generate column template failed");
                return false;
            }
        }

        // The entry is added only after every template write succeeded, so a failure leaves
        // dictEntries unchanged; the new entry is then unloaded on its own.
        int cnt = context.dictEntries.size();

        context.dictEntries.add(entry);

        return unloadRange(cnt, 1);
    }

    /**
     * Writes the column definitions to the template registry for the use of
     * the next unload command.
     *
     * @param fn
     *            the name of template file
     * @param tn
     *            name of table
     * @param cn
     *            columns' names
     * @param ct
     *            columns' types
     * @param plus
     *            true appends to an existing template, false creates a new one.
     * @param start
     *            the array index to start from.
     * @param count
     *            how many elements will be written from start.
     *
     * @return true - all fine, false - some errors occured.
     */
    boolean writeTemplateFile(String fn, String tn,
            String[] cn, String[] ct, boolean plus, int start, int count) {
        // Beyond this check, start + count must not exceed the array length, or the loop below
        // throws ArrayIndexOutOfBoundsException.
        if (cn.length != ct.length) {
            log.error("Column count of names and types are not the same, cannot generate template");
            return false;
        }

        // Extract schema and table name from file path
        String[] schemaTable = ColumnTemplateFactory.parseSchemaTable(fn);

        // Schema and table for the registry come from the file path, not from tn; tn is only
        // passed along as the name the columns are written under.
        if (schemaTable == null) {
            log.error("Cannot parse schema and table name from path: {}", fn);
            return false;
        }

        String schemaName = schemaTable[0];
        String tableName = schemaTable[1];

        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> types = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            int j = i + start;

            // Spaces and tabs in names and types become underscores, e.g. "long raw" becomes
            // long_raw, the spelling unloadWithColumnTypes matches.
            String na = cn[j].replace(' ', '_').replace('\t', '_');
            String tp = ct[j].replace(' ', '_').replace('\t', '_');

            names.add(na);
            types.add(tp);
        }

        // Use ColumnTemplateFactory to write column definitions
        ColumnTemplateFactory factory = ColumnTemplateFactory.getInstance();
        // The template path actually written is rebuilt from the parsed schema and table, so fn
        // itself serves only for parsing.
        String templatePath = ColumnTemplateFactory.buildTemplatePath(schemaName, tableName);

        // Appending returns writeTemplate's result; creating succeeds when createTemplate returns
        // a non-null template.
        if (plus) {
            // Append to existing template
            return factory.writeTemplate(templatePath, tn, names, types);
        } else {
            // Create new template
            return factory.createTemplate(templatePath, tn, names, types, null) != null;
        }
    }

    // -- Statement parsing --

    /**
     * Split a string on whitespace boundaries with a hand-written tokenizer.
     *
     * @param s the string to split
     *
     * @return the token array
     */
    static String[] splitWhitespace(String s) {
        // Null and empty input give an empty array, not one empty token.
        if (s == null || s.isEmpty()) {
            return new String[0];
        }
        ArrayList<String> tokens = new ArrayList<>();
        int len = s.length();
        int i = 0;
        // Each pass skips a whitespace run and then takes the next non-whitespace run, e.g. "
        // a\tbb  c " yields a, bb and c; trailing whitespace ends the loop without an empty token.
        while (i < len) {
            // Skip whitespace
            while (i < len && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            int start = i;
            // Consume non-whitespace
            while (i < len && !Character.isWhitespace(s.charAt(i))) {
                i++;
            }
            if (start < i) {
                tokens.add(s.substring(start, i));
            }
        }
        return tokens.toArray(new String[0]);
    }

    /**
     * Split a string on top-level commas (commas outside parentheses).
     *
     * <p>This tokenizer tracks parenthesis depth so that commas inside
     * nested parentheses (e.g. {@code varchar2(10,char)}) are not split.
     *
     * @param s the string to split
     *
     * @return the token array (each trimmed of leading/trailing whitespace)
     */
    static String[] splitTopLevelCommas(String s) {
        if (s == null || s.isEmpty()) {
            return new String[0];
        }
        ArrayList<String> tokens = new ArrayList<>();
        // depth never drops below zero because a ')' at depth 0 is ignored.
        int depth = 0;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')' && depth > 0) {
                depth--;
            } else if (c == ',' && depth == 0) {
                // Example: "x number(5,2), y date" gives two tokens, since the inner comma sits at
                // depth 1.
                tokens.add(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        // The final piece is added after the loop, so "a,,b" gives a, an empty token and b, and a
        // trailing comma yields a last empty token.
        tokens.add(s.substring(start).trim());
        return tokens.toArray(new String[0]);
    }

    /**
     * Parse a single column definition such as {@code colName varchar2(4000)}
     * into its name and its type without the parenthesized suffix.
     *
     * @param s the column definition string
     *
     * @return the parsed column definition
     *
     * @exception IllegalArgumentException if the definition is malformed
     */
    static ColumnDef parseColumnDef(String s) {
        // Split on whitespace
        String[] tokens = splitWhitespace(s);

        // Fewer than two tokens is rejected; tokens after the second, such as NOT NULL, are
        // ignored.
        if (tokens.length < 2) {
            throw new IllegalArgumentException("Invalid column definition");
        }

        String name = tokens[0].trim();
        String type = tokens[1].trim();

        // Strip parenthesized suffix from type
        int p = type.indexOf('(');
        // Example: varchar2(4000) becomes varchar2; in "c varchar2 (4000)" the suffix is a
        // separate token, so the type is already varchar2.
        if (p >= 0) {
            type = type.substring(0, p).trim();
        }

        return new ColumnDef(name, type);
    }

    /**
     * Parse a storage information block such as
     * {@code tablespace 101 segobjno 3 file 2 block 50}.
     *
     * @param infoStr the extracted content between the parentheses
     * @param hasTabNo true if the block includes a tab number field
     *
     * @return a parsed {@link StorageInfo} object
     *
     * @exception IllegalArgumentException if the format does not match
     */
    static StorageInfo parseStorageInfo(String infoStr, boolean hasTabNo) {
        String[] tokens = splitWhitespace(infoStr);

        // Expect: tablespace <N> segobjno <N> [tabno <N>] file <N> block <N>
        int expectedTokens = hasTabNo ? 10 : 8;

        // Exactly 8 tokens without tabno or 10 with it; the keywords may come in any order and any
        // letter case, each followed by its value.
        if ((tokens.length != expectedTokens)) {
            throw new IllegalArgumentException("Invalid storage token count");
        }

        StorageInfo info = new StorageInfo();

        int i = 0;
        // A repeated keyword replaces its earlier value; with the counts fixed, a repeat leaves
        // some other field at -1, which the check below rejects.
        for (; i < expectedTokens; i += 2) {
            if (tokens[i].equalsIgnoreCase("tablespace")) {
                info.tablespace = Long.parseLong(tokens[i + 1]);
            } else if (tokens[i].equalsIgnoreCase("segobjno")) {
                info.segObjNo = Long.parseLong(tokens[i + 1]);
            } else if (tokens[i].equalsIgnoreCase("file")) {
                // A non-numeric value throws NumberFormatException, a subclass of
                // IllegalArgumentException.
                info.file = Integer.parseInt(tokens[i + 1]);
            } else if (tokens[i].equalsIgnoreCase("block")) {
                info.block = Long.parseLong(tokens[i + 1]);
            } else if (hasTabNo && tokens[i].equalsIgnoreCase("tabno")) {
                info.tabNo = Integer.parseInt(tokens[i + 1]);
            } else {
                // Without hasTabNo, tabno is treated as an unknown keyword.
                throw new IllegalArgumentException("Invalid storage token");
            }
        }

        // Negative values given explicitly are rejected like missing ones, since -1 is the unset
        // marker.
        if ((info.tablespace < 0) || (info.segObjNo < 0)
                || (info.file < 0) || (info.block < 0)
                || (hasTabNo && info.tabNo < 0)) {
            throw new IllegalArgumentException("Missing storage token");
        }

        return info;
    }

    /**
     * Parses an "unload table" statement and passes its table, column and
     * storage information on for unloading.
     *
     * <p>The statement must be in the following format:
     * unload table <em>tableName</em> ( columnName columnType , columnName columnType ,... ) storage ( tablespace tablespaceNo segobjno segNO file fileNO block blockNO );
     *
     * @param s the "unload table" command
     */
    public void parseUnloadCommand(String s) {
        String name = null;

        // Example: "unload table scott.emp (a number, b varchar2(10)) storage (tablespace 4
        // segobjno 512 file 5 block 130)" yields name scott.emp, columns a/number and b/varchar2,
        // and storage 4, 512, 5, 130 with tabNo -1.
        int i = s.indexOf('(');

        if (i < 0) {
            log.error("SOLSARA:  Error: Invalid command.  Only for non-bootstrap unload statement analysis use.");
            return;
        }

        try {
            String header = s.substring(0, i);
            
            // Expected: unload table name ( ...
            String[] headerParts = splitWhitespace(header);
            // Words after the name in the header are ignored; the name keeps its schema prefix,
            // e.g. scott.emp.
            if (headerParts.length < 3 ||
                !headerParts[0].equalsIgnoreCase("unload") ||
                !headerParts[1].equalsIgnoreCase("table")) {
                log.error("SOLSARA:  Error: Invalid command");
                return;
            }
            
            name = headerParts[2];
            int schemaSeparatorIdx = name.lastIndexOf('.');
            
            i = s.indexOf('(');
            int j = i;

            // One level of nested parentheses is tracked with a boolean, enough for types such as
            // number(5,2).
            boolean inParenBlock = false;

            try {
                // find the ')' closing the column list
                while (true) {
                    j++;
                    if (s.charAt(j) == '(') {
                        inParenBlock = true;
                    } else if (s.charAt(j) == ')') {
                        if (inParenBlock) {
                            inParenBlock = false;
                        } else {
                            break;
                        }
                    }
                }
            }
            catch (IndexOutOfBoundsException ex) {
                log.error("SOLSARA:  Error: Invalid format");
                return;
            }
            
            int end = j;
            
            String body = s.substring(i + 1, end);

            String[] colDefs = splitTopLevelCommas(body);

            // A body of only spaces yields one empty definition, which parseColumnDef rejects; a
            // completely empty body yields no columns.
            int cnt = colDefs.length;

            String[] colNames = new String[cnt];
            String[] colTypes = new String[cnt];

            for (int k = 0; k < cnt; k++) {
                ColumnDef cd = parseColumnDef(colDefs[k]);

                colNames[k] = cd.columnName;
                colTypes[k] = cd.columnType;
            }
            
            // Extract cluster information and storage information
            if (end != s.length() - 1) { // text follows the column list
                // Storage values start at -1; a clustered statement fills tabNo and
                // clusterColCount, an unclustered one leaves both at -1.
                String cluster = null;
                int clusterColCount = -1;
                long tablespaceNo = -1;
                long segmentHeader = -1;
                int rfileNo = -1;
                int tabNo = -1;
                long blockNo = -1;

                // The text after the column list must start with "cluster " or "storage " in lower
                // case. Anything else is an error, and a column list that ends the command skips
                // this block, unloading and logging nothing.
                String sub = s.substring(end + 1).trim();
                // Determine if cluster information is provided

                if (sub.startsWith("cluster ")) {
                    // Cluster information is provided
                    // extract cluster name and columns in cluster
                    end = sub.indexOf('(');
                    // "cluster " is 8 characters, so the name runs from index 7 (the space) to the
                    // first '(' and is then trimmed; a '(' at index 7 or earlier leaves no name.
                    if (end <= 7) {
                        log.error("SOLSARA:  Error: Invalid format");
                        return;
                    }

                    cluster = sub.substring(7, end).trim();

                    j = sub.indexOf(')');
                    if (j <= end) {
                        log.error("SOLSARA:  Error: Invalid format");
                        return;
                    }
                    // The cluster key list contributes only its count: (deptno) against 3 table
                    // columns gives clusterColCount 1, and the table needs more columns than the
                    // key list has.
                    String clusterStr = sub.substring(end + 1, j);
                    String[] clusterCols = splitTopLevelCommas(clusterStr);
                    // more columns in table than cluster required
                    if (colNames.length <= clusterCols.length) {
                        log.error("SOLSARA:  Error: Invalid format");
                        return;
                    }
                    clusterColCount = clusterCols.length;

                    end = j + 1;

                    String strAfterClose = sub.substring(end).trim();

                    // The storage block is the first parenthesis pair after the key list; a
                    // missing '(' or ')' makes substring throw, which is reported as invalid
                    // storage information.
                    i = strAfterClose.indexOf('(');

                    j = strAfterClose.indexOf(')');
                    try {
                        StorageInfo info = parseStorageInfo(strAfterClose
                                .substring(i + 1, j), true);

                        tablespaceNo = info.tablespace;
                        segmentHeader = info.segObjNo;
                        rfileNo = info.file;
                        blockNo = info.block;
                        tabNo = info.tabNo;
                    } catch (Exception ex) {
                        log.error("SOLSARA:  Error: Invalid format for storage information");
                        return;
                    }
                } else if (sub.startsWith("storage ")) {
                    // No cluster information is provided
                    i = sub.indexOf('(');
                    j = sub.indexOf(')');
                    try {
                        StorageInfo info = parseStorageInfo(sub
                                .substring(i + 1, j), false);

                        tablespaceNo = info.tablespace;
                        segmentHeader = info.segObjNo;
                        rfileNo = info.file;
                        blockNo = info.block;
                    } catch (Exception ex) {
                        log.error("SOLSARA:  Error: Invalid format for storage information");
                        return;
                    }
                } else {
                    log.error("SOLSARA:  Error: Invalid format");
                    return;
                }
                // Success returns quietly and only a false result is logged; the full command
                // string s is passed along with its parsed parts.
                if (context.unloadSegmentObject(s, context.currentDbName, name, cluster, clusterColCount, colNames,
                        colTypes, tablespaceNo, segmentHeader, tabNo, rfileNo, blockNo) == true)
                    return;
                else
                    log.error("SOLSARA:  Info: unload {} failed", name);
            }
        } catch (Exception ex) {
            log.error("SOLSARA:  Error: can not unload {}", name);
            log.error("SOLSARA:  Error: {}", ex.getMessage());
        }
    }

    // -- Extent-based unloading --

    /**
     * No bootstrap exists mode, where the pre-scan has finished already.
     *
     * @param objectId the object id in the scanned object info
     * @param segObjNo the segment object number
     * @param tabNo tabno, 0 for non cluster table
     * @param fn the data file to write
     * @param cf the control file if not null
     * @param cluster identify if this is a cluster table
     * @param columnNames column names for this table
     * @param columnTypes column types for this table
     * @param ol template path to use if not null
     */
    public void generateSegmentTemplate(long objectId, long segObjNo, int tabNo,
            String fn, String cf, boolean cluster, String[] columnNames,
            String[] columnTypes, String ol) {
        // Names and types must both be given with equal length or both be null; any mix logs an
        // error and returns before the database is opened.
        if ((columnNames != null) && (columnTypes != null)) {
            if (columnNames.length != columnTypes.length) {
                log.error("User specified column quantity of column names and types are not the same.");
                return;
            }
        } else if ((columnNames != null) && (columnTypes == null)) {
            log.error("Column names and types must be specified together.");
            return;
        } else if ((columnNames == null) && (columnTypes != null)) {
            log.error("Column names and types must be specified together.");
            return;
        }

        StringBuilder sb = new StringBuilder(128);

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String objName = null;
        String url = null;
        String cpPar = null;
        String pk = null;

        // Each branch builds the full column list and the template, then leaves stmt and conn open
        // for the shared extent phase after the branches.
        if (cluster) {
            // Finds the cluster's own object: the entry with the same dataobjid and tablespace as
            // objectId and tabno 0. Table names embed currentDbName, e.g.
            // dbr_non_bts_ext_db1_st_obj_info.
            sb.append("select a.id from ");
            sb.append("dbr_non_bts_ext");
            sb.append('_');
            sb.append(context.currentDbName);
            sb.append("_st_obj_info");
            sb.append(" a , ");
            sb.append("dbr_non_bts_ext");
            sb.append('_');
            sb.append(context.currentDbName);
            sb.append("_st_obj_info");
            sb.append(" b where b.id = ");
            sb.append(objectId);
            sb.append(" and b.dataobjid = a.dataobjid and b.tablespace = a.tablespace and a.tabno = 0");

            try {
                url = "jdbc:sqlite:" + context.sqlitePath + ".db";

                // Each call opens its own connection to the SQLite file instead of using the
                // connection loadDictionary bound to the context.
                conn = DriverManager.getConnection(url);
                conn.setAutoCommit(false);
                stmt = conn.createStatement();

                rs = stmt.executeQuery(sb.toString());

                // If the row can't be found, close the result set, the
                // statement, and the connection before returning.
                if (!rs.next()) {
                    // This early return sits outside the later try, so its finally never runs and
                    // the connection is closed here directly.
                    try {
                        rs.close();
                        stmt.close();
                        conn.close();
                    } catch (Exception e) {
                    }
                    log.error("couldn't find cluster info. for the cluster table.");
                    return;
                }

                long clusterObjectId = rs.getLong(1);

                rs.close();

                sb.setLength(0);
                sb.append("select colname, coltype from ");
                sb.append("dbr_non_bts_ext");
                sb.append('_');
                sb.append(context.currentDbName);
                sb.append("_st_col_types");
                sb.append(" where id = ");
                sb.append(clusterObjectId);
                sb.append(" order by colname ASC");

                ArrayList<String> cma = new ArrayList<>(32);
                ArrayList<String> cmb = new ArrayList<>(32);

                rs = stmt.executeQuery(sb.toString());

                StringBuilder sb2 = new StringBuilder(16);
                int idx = 0;
                int count = 0;

                // Step 1, add cluster keys into buffer
                while (rs.next()) {
                    // Cluster key columns get the names cluster_col1, cluster_col2 and so on in
                    // result order; only the type of each row is kept.
                    sb2.setLength(0);
                    sb2.append("cluster_col");
                    idx++;
                    sb2.append(idx);
                    cma.add(sb2.toString());

                    cmb.add(rs.getString(2));
                }

                rs.close();

                // columns in cluster table for this record
                count = cmb.size();

                // count holds the number of cluster key columns; it splits the list into cluster
                // and table parts for the templates, even when user names later replace the first
                // entries.
                sb.setLength(0);
                sb.append("select colname, coltype from ");
                sb.append("dbr_non_bts_ext");
                sb.append('_');
                sb.append(context.currentDbName);
                sb.append("_st_col_types");
                sb.append(" where id = ");
                sb.append(objectId);
                sb.append(" order by colname ASC");

                rs = stmt.executeQuery(sb.toString());

                // Step 2, add rest of all columns into buffer

                idx = 0;

                // Table columns follow as col1, col2 and so on, numbered from 1 again, after the
                // cluster keys in the same lists.
                while (rs.next()) {
                    sb2.setLength(0);
                    sb2.append("col");
                    idx++;
                    sb2.append(idx);
                    cma.add(sb2.toString());

                    cmb.add(rs.getString(2));
                }

                rs.close();

                // Step 3, assign user specified column names & types
                if (columnTypes != null) {
                    // User names and types replace generated ones position by position from index
                    // 0, so in cluster mode they overwrite the cluster keys first; extras are
                    // appended. With 2 keys, 3 columns and 6 user pairs, 5 are replaced and 1
                    // appended.
                    int sizeA = columnTypes.length;

                    int sizeB = cmb.size();

                    for (int i = 0; i < sizeA; i++) {
                        if (i < sizeB) {
                            cma.set(i, columnNames[i]);
                            cmb.set(i, columnTypes[i]);
                        } else {
                            cma.add(columnNames[i]);
                            cmb.add(columnTypes[i]);
                        }
                    }
                }

                int count2 = cmb.size();

                String[] colNameStrs = new String[count2];
                String[] colTypeStrs = new String[count2];

                // Step 4, collect column names and types
                for (int i = 0; i < count2; i++) {
                    colNameStrs[i] = cma.get(i);
                    colTypeStrs[i] = cmb.get(i);
                }

                // Step 5, generating template file

                sb.setLength(0);
                // objName is obj plus segObjNo, with an underscore and tabNo for a non-zero tabNo:
                // segObjNo 512 and tabNo 2 give obj512_2 and the path
                // ./Template/<db>.obj512_2.template.
                sb.append("obj");
                sb.append(segObjNo);
                if (tabNo != 0) {
                    sb.append('_');
                    sb.append(tabNo);
                }
                objName = sb.toString();

                sb.setLength(0);
                sb.append("./Template/");
                sb.append(context.currentDbName);
                sb.append('.');
                sb.append(objName);
                sb.append('.');
                sb.append("template");

                cpPar = sb.toString();

                // Templates are written only when ol is null; with ol, the user's template path is
                // used for the registry lookup further down instead.
                if (ol == null) {
                    // no user specified template path
                    // so generate template file now
                    writeTemplateFile(cpPar, "cluster" + segObjNo, colNameStrs, colTypeStrs,
                            false, 0, count);
                    // Cluster part: the first count entries under the name cluster plus segObjNo;
                    // table part: the rest appended under objName.
                    writeTemplateFile(cpPar, objName, colNameStrs, colTypeStrs, true, count,
                            colTypeStrs.length - count);
                } else {
                    // use user specified path instead
                    cpPar = ol;
                }

                // Step 6, generating loader control files
                if ((cf != null) && (context.writeControlFiles) && (!context.csvHeaderMode)) {
                    // A control file is written here only when cf is given, writeControlFiles is set
                    // and csvHeaderMode is off. The CSV header needs csvHeaderMode on, so this
                    // method never writes both.
                    sb.setLength(0);
                    sb.append(context.currentDbName);
                    sb.append('.');
                    sb.append(objName);

                    pk = cf;
                    // Written only when cf is given; the table name inside is <db>.<objName>, and
                    // fn is the data file it references.
                    writeLoaderControl(pk, fn,
                            sb.toString(), colNameStrs, colTypeStrs);
                }

                cma.clear();
                cmb.clear();

                cma = null;
                cmb = null;
                sb2 = null;
                colNameStrs = null;
                colTypeStrs = null;
            } catch (Exception ex) {
                // A failure in either branch closes the statement and connection and ends the
                // method before the extent phase.
                log.error("can't generate template file for non-bootstrap with extents mode.");
                log.error("{}", ex.getMessage());

                try {
                    stmt.close();

                    conn.close();
                } catch (Exception ex2) {
                }

                return;
            }
        } else {
            sb.append("select colname, coltype from ");
            sb.append("dbr_non_bts_ext");
            sb.append('_');
            sb.append(context.currentDbName);
            sb.append("_st_col_types");
            sb.append(" where id = ");
            sb.append(objectId);
            sb.append(" order by colname ASC");

            ArrayList<String> cma = new ArrayList<>(32);
            ArrayList<String> cmb = new ArrayList<>(32);

            try {
                url = "jdbc:sqlite:" + context.sqlitePath + ".db";

                conn = DriverManager.getConnection(url);
                conn.setAutoCommit(false);
                stmt = conn.createStatement();

                // Step 1, get column types from db table

                rs = stmt.executeQuery(sb.toString());

                StringBuilder sb2 = new StringBuilder(32);
                int idx = 0;

                // Columns are named col1, col2 and so on in result order; only coltype is read
                // from each row.
                while (rs.next()) {
                    cmb.add(rs.getString(2));

                    sb2.setLength(0);
                    sb2.append("col");
                    idx++;
                    sb2.append(idx);

                    cma.add(sb2.toString());
                }

                rs.close();

                // Step 2, assign user specified column names & types
                if (columnTypes != null) {
                    int sizeA = columnTypes.length;

                    int sizeB = cmb.size();

                    for (int i = 0; i < sizeA; i++) {
                        if (i < sizeB) {
                            cma.set(i, columnNames[i]);
                            cmb.set(i, columnTypes[i]);
                        } else {
                            cma.add(columnNames[i]);
                            cmb.add(columnTypes[i]);
                        }
                    }
                }

                int count = cmb.size();

                String[] colNameStrs = new String[count];
                String[] colTypeStrs = new String[count];

                // Step 3, collect column names and types
                for (int i = 0; i < count; i++) {
                    colNameStrs[i] = cma.get(i);
                    colTypeStrs[i] = cmb.get(i);
                }

                // Step 4, generating template file

                sb.setLength(0);
                sb.append("obj");
                sb.append(segObjNo);
                if (tabNo != 0) {
                    sb.append('_');
                    sb.append(tabNo);
                }
                objName = sb.toString();

                sb.setLength(0);
                sb.append("./Template/");
                sb.append(context.currentDbName);
                sb.append('.');
                sb.append(objName);
                sb.append('.');
                sb.append("template");

                cpPar = sb.toString();

                // As in the cluster branch, a given ol replaces the generated path and no template
                // is written.
                if (ol == null) {
                    // no user specified template path
                    // so generate template file now

                    writeTemplateFile(cpPar, objName, colNameStrs, colTypeStrs, false, 0,
                            colTypeStrs.length);
                } else {
                    // use user specified path instead
                    cpPar = ol;
                }

                // Step 5, generating loader control files
                if ((cf != null) && (context.writeControlFiles) && (!context.csvHeaderMode)) {
                    sb.setLength(0);
                    sb.append(context.currentDbName);
                    sb.append('.');
                    sb.append(objName);

                    pk = cf;
                    writeLoaderControl(pk, fn,
                            sb.toString(), colNameStrs, colTypeStrs);
                }

                cma.clear();
                cmb.clear();

                cma = null;
                cmb = null;
                sb2 = null;
                colNameStrs = null;
                colTypeStrs = null;
            } catch (Exception ex) {
                log.error("can not generate template file for non-bootstrap with extents mode.");
                log.error("{}", ex.getMessage());

                try {
                    stmt.close();

                    conn.close();
                } catch (Exception ex2) {
                }

                return;
            }
        }

        // use the result set for query again
        sb.setLength(0);
        // Extents are read for the object's dataobjid and tablespace, ordered by relative file and
        // then block.
        sb.append("select a.rfile, a.blockno, a.blockcount from dbr_extent_info a, ");

        sb.append("dbr_non_bts_ext");
        sb.append('_');
        sb.append(context.currentDbName);
        sb.append("_st_obj_info");

        sb.append(" b where a.dataobjid = b.dataobjid and a.tablespaceno = b.tablespace and b.id = ");
        sb.append(objectId);
        sb.append(" order by a.rfile ASC, a.blockno ASC");

        CsvWriter2 csv = null;
        boolean writerOpen = false;

        try {
            // This try's finally closes stmt and conn on every exit, including the template-miss
            // and dry-run returns below.
            rs = stmt.executeQuery(sb.toString());

            // extents are processed in batches of this size
            int maxToSkip = 40000;
            // limitToSkip counts rows gathered for the current batch, capped at 40000; the list is
            // sized for one full batch plus the row that triggers it.
            int limitToSkip = 0;

            ArrayList<Record> arrayList = new ArrayList<>(maxToSkip + 5);

            Record record = null;

            // unloading counter
            context.exportedRows = 0;
            // Counters and scan state are reset before any extent is exported, so exportedRows
            // counts only this object.
            context.lastProgressMark = 0;

            context.scanState.resetState();

            // Load column template from the registry
            ColumnTemplate ct = null;
            // The registry key is parsed back from cpPar, which holds either the generated path or
            // the user's ol.
            String[] schemaTable = ColumnTemplateFactory.parseSchemaTable(cpPar);
            if (schemaTable != null) {
                ColumnTemplateFactory factory = ColumnTemplateFactory.getInstance();
                ct = factory.findTemplate(schemaTable[0], schemaTable[1]);
                if (ct != null) {
                    // bind data file path and decode charset
                    ct = ct.withPath(fn);
                    ct.setDecodeCharset(context.decodeCharset);
                }
            }
            // A template miss returns before any output file is created.
            if (ct == null) {
                // Template not found in registry - clear stale dry-run state
                if (context.templateOverride) {
                    context.templateOverride = false;
                    context.currentTemplate = null;
                }
                log.error("can't load column template from registry for: {}", cpPar);
                rs.close();
                rs = null;
                return;
            }

            // A dry run ends once the template is known, before any control file, CSV file or
            // bridge writer exists.
            if (context.templateOverride) {
                // dry-run only
                // assign the parsed column template for testing
                context.templateOverride = false;
                context.currentTemplate = ct;

                // not required to continue processing
                return;
            }

            // As in unloadRange, the sentinel value sends output to the null device and turns off
            // the automatic control file.
            boolean skipNullOutput = (context.getEffectiveDbVersion() == AppConfig.getSentinelCode());

            // generate control loader file here

            if (cf == null && skipNullOutput == false
                    && context.writeControlFiles && (!context.csvHeaderMode)
                    // no auto loader file for data under the manual folder
                    && !new File(fn).getParentFile().getName().equalsIgnoreCase("manual")) {
                // Automatic control file naming: /out/obj512.dat gives /out/obj512.ctl, and
                // /out/obj512.dat.truncated loses its last two suffixes, giving the same
                // /out/obj512.ctl.
                String strLogFileName = new File(fn).getName();
                boolean truncated = strLogFileName.endsWith(".truncated");

                int temp;
                if (truncated)
                    temp = fn.lastIndexOf('.', fn.lastIndexOf('.') - 1);
                else
                    temp = fn.lastIndexOf('.');
                pk = fn.substring(0, temp) + '.' + "ctl";

                // generate the log file name
                if (truncated)
                    strLogFileName = new File(fn).getName().substring(0, strLogFileName.lastIndexOf('.', strLogFileName.lastIndexOf('.') - 1));
                else
                    strLogFileName = new File(fn).getName().substring(0, strLogFileName.lastIndexOf('.'));
                // cut the name after the last suffix of the template
                String[] suffix = ct.getSuffixes();
                // The data reference is the file name without those suffixes, cut after the first
                // occurrence of the template's last suffix in lower case: tab_p1_rest with last
                // suffix _P1 gives tab_p1. A match at position 0 is left uncut.
                if (suffix != null) {
                    String tempStr = suffix[suffix.length - 1]
                            .toLowerCase();

                    int it = strLogFileName.indexOf(tempStr);

                    if (it > 0)
                        strLogFileName = strLogFileName.substring(0, it) + tempStr;
                }

                writeLoaderControl(pk, fn,
                        strLogFileName, ct.getColumnNames(), ct.getColumnTypeCodes());
            }

            csv = null;

            // This CSV writer belongs to this call; the shared context writer used by unloadRange
            // is not touched.
            if (skipNullOutput == false) {
                // normal csv file creation

                csv = new CsvWriter2(fn);
            } else {
                // without csv file output, just parsing

                csv = new CsvWriter2();

                csv.openFile(HexUtil.isWindows() ? "NUL:" : "/dev/null", true);
            }

            // write header for csv if required
            csvWriterHeader(csv, ct, fn, skipNullOutput);

            sb.setLength(0);
            sb.append("select tablespace from ");
            sb.append("dbr_non_bts_ext");
            sb.append('_');
            sb.append(context.currentDbName);
            sb.append("_st_obj_info");

            sb.append(" where id = ");
            sb.append(objectId);

            // The tablespace is read on a separate statement because re-executing stmt would close
            // the open extent result set rs; a missing row makes getLong throw into the catch.
            Statement localSt = conn.createStatement();

            ResultSet tsRs = localSt.executeQuery(sb.toString());
            tsRs.next();

            long tablespace = tsRs.getLong(1);

            tsRs.close();

            localSt.close();

            localSt = null;

            int tempTabNo = -1;

            // tabNo 0 is passed on as -1, the same table number unloadPlain uses.
            if (tabNo == 0) {
                tempTabNo = -1;
            } else {
                tempTabNo = tabNo;
            }

            // Bridge mode here prepares only the wide column set and always scans LOB pages before
            // the export; a failed prepare closes the CSV and returns.
            if (DbRecoverer.isBridgeActive()) {
                // set total accounts to 0
                context.exportedBytes = 0;

                // Create the writer to Sqlite DB

                context.setTableWriter(new OracleTableWriter(ct));

                if (DbRecoverer.getThreadTableWriter().prepareWideColumns() != 0) {
                    context.setTableWriter((OracleTableWriter) null);

                    if (csv != null)
                        csv.close();

                    csv = null;

                    context.exportedBytes = 0;

                    return;
                }

                // writerOpen tells the catch block that a bridge writer exists and must be flushed
                // and closed there.
                writerOpen = true;

                if (AppConfig.getThreadCode() == 0)
                    AppConfig.verboseMode = true;

                DbRecoverer.getThreadTableWriter().scanLobPages();
            }

            // read all extents and unload them batch by batch
            while (true) {
                // Rows are gathered until 40000 are held; the next row is added as the 40001st and
                // triggers an export of the batch. When the rows run out, the loop below exports
                // what is left, then the outer loop ends.
                if (rs.next()) {
                    if (limitToSkip < maxToSkip) {
                        limitToSkip++;
                        record = new Record();
                        // Record fields carry the extent: state holds the relative file number,
                        // length the starting block and timestamp the block count.
                        record.state = rs.getInt(1);
                        record.length = rs.getLong(2);
                        record.timestamp = rs.getLong(3);

                        // Logged for the first row and again for the first row after every export,
                        // i.e. once per batch.
                        if (limitToSkip == 1)
                            log.error("\nsegment {} first extent tablespaceNo {} rFileNO {} blockNO {} blockCount {}", objName.toUpperCase(), tablespace, record.state, record.length, record.timestamp);

                        arrayList.add(record);
                        continue;
                    }

                    limitToSkip = 0;
                    record = new Record();
                    record.state = rs.getInt(1);
                    record.length = rs.getLong(2);
                    record.timestamp = rs.getLong(3);

                    arrayList.add(record);

                    // use relative file number of the first extent for search
                    long dbFileNum = arrayList.get(0).state;
                    // The whole batch is exported with the data file found for its first extent's
                    // relative file number and the object's tablespace.
                    FileSettings fioA = context.findDatafileExact(dbFileNum, tablespace);

                    // With no matching data file the first extent is dropped and limitToSkip is
                    // set to the cap, so the next row triggers another attempt with the shortened
                    // list.
                    if (fioA == null) {
                        log.error("can't find dbf file in extracting data in scan tables for extent mode.");
                        log.error("Cannot find dbf file for relative File# {} ,TS# {}", dbFileNum, tablespace);

                        arrayList.remove(0);

                        // retry the batch with the next row
                        limitToSkip = maxToSkip;
                        continue;
                    }

                    int blockSize = fioA.blockSize;
                    int fileOffset = fioA.fileOffset;

                    FileChannel channel = BlockIo.openChannel(fioA.name);

                    // tempTabNo, block size and file offset come from the data file settings; the
                    // same constant string argument is passed in every exportBlockList call in
                    // this class.
                    context.exportBlockList(arrayList, dbFileNum, tablespace, segObjNo, ct,
                            channel, "ZZZZZZZZ", csv, context.solsaRaFlag, tempTabNo,
                            blockSize, fileOffset, fioA.name);

                    arrayList.clear();

                    // A negative limit means no row limit; otherwise, once exportedRows reaches
                    // it, reading stops. With limit 1000 and 1200 rows after a batch, no further
                    // extents are read.
                    int rowLimit = context.getEffectiveDbVersion();
                    if (rowLimit < 0 || context.exportedRows < rowLimit) {
                        continue;
                    }
                }

                // processing the left records if any
                while (arrayList.size() != 0) {
                    long dbFileNum = arrayList.get(0).state;
                    FileSettings fioA = context.findDatafileExact(dbFileNum, tablespace);

                    if (fioA == null) {
                        log.error("can't find dbf file in extracting data in scan tables for extent mode.");
                        log.error("Cannot find dbf file for relative File# {} , TS# {}", dbFileNum, tablespace);

                        arrayList.remove(0);
                        continue;
                    }

                    int blockSize = fioA.blockSize;
                    int fileOffset = fioA.fileOffset;

                    FileChannel channel = BlockIo.openChannel(fioA.name);

                    context.exportBlockList(arrayList, dbFileNum, tablespace, segObjNo, ct,
                            channel, "ZZZZZZZZ", csv, context.solsaRaFlag, tempTabNo,
                            blockSize, fileOffset, fioA.name);

                    arrayList.clear();
                }

                break;
            }

            rs.close();

            rs = null;

            if (csv != null)
                csv.close();

            csv = null;

            // Remaining bridge rows are flushed; exportedBytes receives this object's writer
            // count, not a running total.
            if (DbRecoverer.isBridgeActive()) {
                // commit left records
                try {
                    DbRecoverer.getThreadTableWriter().executeBatch();
                } catch (Exception ex) {
                    log.error("Exception to commit all data.");
                    log.error("{}", ex.getMessage());
                }

                DbRecoverer.getThreadTableWriter().close();

                // Report the total records written to session
                context.exportedBytes = DbRecoverer.getThreadTableWriter().getRowsWritten();

                // Release the writer to Sqlite DB
                context.setTableWriter((OracleTableWriter) null);
            }

            // This method never opens a logging session; one already on the thread is committed,
            // counted and cleared here.
            if (DbRecoverer.isLoggingActive() && DbRecoverer.getThreadSession() != null) {
                try {
                    DbRecoverer.getThreadSession().commit();
                } catch (Exception ex) {
                    log.error("Exception to commit SQLite data.");
                    log.error("{}", ex.getMessage());
                }

                context.sessionElapsed = DbRecoverer.getThreadSession().getRowCount();

                DbRecoverer.getThreadSession().close();

                DbRecoverer.setThreadSession((SessionContext) null);
            }

            // Display the summary of total records written

            log.error("TABLE {} {} rows unloaded", objName.toUpperCase(), context.exportedRows);
        } catch (Exception ex) {
            // On failure the CSV is closed and an open bridge writer is flushed, closed and
            // released.
            log.error("Exception in extracting data under scan tables from extents mode.");
            log.error("{}", ex.getMessage());
            log.error("Unexpected error", ex);

            try {
                if (csv != null)
                    csv.close();
            } catch (Exception ex2) {
            }

            csv = null;

            if (writerOpen && DbRecoverer.getThreadTableWriter() != null) {
                try {
                    DbRecoverer.getThreadTableWriter().executeBatch();
                } catch (Exception ex2) {
                    log.error("Exception to commit all data.");
                    log.error("{}", ex2.getMessage());
                }

                try {
                    DbRecoverer.getThreadTableWriter().close();
                } catch (Exception ex2) {
                }

                context.setTableWriter((OracleTableWriter) null);
            }
        } finally {
            // Runs for every exit of the extent phase, including the early returns above.
            try {
                stmt.close();
                conn.close();
            } catch (Exception ex) {
            }

            stmt = null;
            conn = null;
        }
    }

    // -- Object unloading dispatcher --

    /**
     * Object unload dispatcher — delegates to TableRecovery.prepare() and export().
     *
     * <p>TableUnloader handles here:
     * <ul>
     *   <li>CsvWriter2 lifecycle (open, header, close)</li>
     *   <li>BlockAnalyzer lifecycle for bridge mode (create, prepare, close)</li>
     *   <li>Evidence (SQLite) session lifecycle for logging mode</li>
     *   <li>Row count accumulation (context callbacks)</li>
     * </ul>
     */
    public void unloadObject(long objectId, long clusterNo, int partitionNo, String templateName, String controlFile,
            boolean isClusterTable, String[] colNames, String[] colTypes,
            String templatePath) {

        // 1. Delegate to TableRecovery.prepare()
        TableRecovery recovery = new TableRecovery(context.currentDbName, context.sqlitePath, context.dataFiles);
        // TableRecovery prepares the template, names and extent lookup; this method owns the
        // output writers and counters around its export call.
        recovery.setOutputDir(context.dataDirPath);

        TableRecovery.ExportOptions opts = new TableRecovery.ExportOptions();
        opts.objectId = objectId;
        opts.clusterNo = clusterNo;
        opts.partitionNo = partitionNo;
        opts.templateName = templateName;
        opts.controlFile = controlFile;
        opts.isClusterTable = isClusterTable;
        opts.colNames = colNames;
        opts.colTypes = colTypes;
        opts.templatePath = templatePath;
        // forceReload follows bridge mode, and dryRun takes the context's one-shot
        // templateOverride flag.
        opts.forceReload = DbRecoverer.isBridgeActive();
        opts.dryRun = context.templateOverride;

        TableRecovery.ExportResult result = recovery.prepare(opts);
        // A failed prepare logs its error and returns before any counter is reset or file opened.
        if (!result.success) {
            log.error("SOLSARA: {}", result.error);
            return;
        }

        // 2. Dry-run: store template and return immediately
        if (opts.dryRun) {
            // A dry run consumes the flag and publishes the prepared template without exporting.
            context.templateOverride = false;
            context.currentTemplate = result.template;
            return;
        }

        // 3. Reset row counters (the parser's too, so the row limit applies per object)
        context.exportedRows = 0;
        context.lastProgressMark = 0;
        context.blockAnalyzer.resetProcessed();
        context.scanState.resetState();

        // 4. Create and configure CsvWriter2
        boolean skipNullOutput = (context.getEffectiveDbVersion() == AppConfig.getSentinelCode());

        // templateName is used as the output data file path here; the sentinel value again sends
        // output to the null device.
        CsvWriter2 csv;
        try {
            if (!skipNullOutput) {
                csv = new CsvWriter2(templateName);
            } else {
                csv = new CsvWriter2();
                csv.openFile(HexUtil.isWindows() ? "NUL:" : "/dev/null", true);
            }
        } catch (Exception e) {
            log.error("SOLSARA: Error creating DataOutput: {}", e.getMessage());
            return;
        }
        // The header check inspects the file at templateName after the writer for it has been
        // created.
        csvWriterHeader(csv, result.template, templateName, skipNullOutput);

        // 5. Bridge mode: create writer and scan LOB pages
        if (DbRecoverer.isBridgeActive()) {
            context.exportedBytes = 0;
            context.setTableWriter(new OracleTableWriter(result.template));
            // Only the wide column set is prepared here; a failure releases the writer, closes the
            // CSV and returns with exportedBytes at 0.
            if (DbRecoverer.getThreadTableWriter().prepareWideColumns() != 0) {
                context.setTableWriter((OracleTableWriter) null);
                try {
                    csv.close();
                } catch (Exception e) {
                }
                return;
            }
            if (AppConfig.getThreadCode() == 0) {
                AppConfig.verboseMode = true;
            }
            DbRecoverer.getThreadTableWriter().scanLobPages();
        }

        // 6. Delegate segment export; the callbacks unload each batch of
        //    extents through the context.
        final CsvWriter2 writer = csv;
        final ColumnTemplate template = result.template;
        final String objName = result.objName;
        final DbRecoverer db = context;

        // Each batch is exported through the context with the template from prepare rather than
        // the ct argument, and the handler returns the context's running exportedRows.
        TableRecovery.BatchHandler handler = new TableRecovery.BatchHandler() {
            @Override
            public long handle(ArrayList extents, long dbFileNum, long tablespace,
                               long objectId2, ColumnTemplate ct, int tempTabNo, FileSettings fio) throws Exception {
                // Each batch opens a channel on the data file named in the settings TableRecovery
                // passes in.
                FileChannel channel = BlockIo.openChannel(fio.name);
                db.exportBlockList(extents, dbFileNum, tablespace, objectId2, template,
                        channel, "ZZZZZZZZ", writer, db.solsaRaFlag, tempTabNo,
                        fio.blockSize, fio.fileOffset, fio.name);
                return db.exportedRows;
            }

            @Override
            public long getRowsWritten() {
                return db.exportedRows;
            }

            @Override
            public boolean isDone() {
                // A negative limit never reports done; otherwise the export is done once
                // exportedRows reaches the limit, so a limit of 0 reports done at once.
                int limit = db.getEffectiveDbVersion();
                return limit >= 0 && db.exportedRows >= limit;
            }
        };

        // Once export returns, the CSV is closed, then the bridge writer, then the logging
        // session, in that order.
        recovery.export(opts, template, objName, handler);

        // 7. Cleanup CsvWriter2
        try {
            csv.close();
        } catch (Exception e) {
        }

        // 8. BRIDGE: flush and close the writer
        if (DbRecoverer.isBridgeActive() && DbRecoverer.getThreadTableWriter() != null) {
            try {
                DbRecoverer.getThreadTableWriter().executeBatch();
            } catch (Exception ex) {
                log.error("Exception to commit all data: {}", ex.getMessage());
            }
            // exportedBytes is read from the writer before it is closed and released.
            context.exportedBytes = DbRecoverer.getThreadTableWriter().getRowsWritten();
            DbRecoverer.getThreadTableWriter().close();
            context.setTableWriter((OracleTableWriter) null);
        }

        // 9. LOGGING: flush and close Evidence
        if (DbRecoverer.isLoggingActive() && DbRecoverer.getThreadSession() != null) {
            try {
                DbRecoverer.getThreadSession().commit();
            } catch (Exception ex) {
                log.error("Exception to commit SQLite data: {}", ex.getMessage());
            }
            // sessionElapsed receives the session's row count before the session is closed and
            // cleared from the thread.
            context.sessionElapsed = DbRecoverer.getThreadSession().getRowCount();
            DbRecoverer.getThreadSession().close();
            DbRecoverer.setThreadSession((SessionContext) null);
        }
    }

    // -- Extent statement builder --

    /**
     * Generates an "unload table" statement for an object found by the
     * extents scan and stores it in the context.
     *
     * @param objectId the data object id
     * @param tabNo tabno, 0 for non cluster table
     */
    void buildExtentStatement(long objectId, int tabNo) {
        // The result is left in context.lastComment: the built statement, an error text, or null
        // when the object is already known.
        context.lastComment = null;

        // When context.hasRows is true for this object and tabNo, no statement is built and
        // lastComment stays null.
        if (context.hasRows(objectId, tabNo))
            return;

        // The value returned by getTableRowCount is used as the object id for the column lookups
        // below, and a negative value marks the object as unknown.
        long objNo = context.getTableRowCount(objectId, tabNo);

        if (objNo < 0) {
            context.lastComment = "This object doesn't exist.";
            return;
        }

        boolean hasTabNo = (tabNo != 0);

        // Example: objectId 512, tabNo 2, one cluster key of type NUMBER and one column of type
        // VARCHAR2 give "unload table obj512_2 segobjno 512 tabno 2 ( cluster_col1 NUMBER, col1
        // VARCHAR2 )".
        StringBuilder sb = new StringBuilder(128);

        // have to create a new one for it
        sb.append("unload table obj");
        sb.append(objectId);

        StringBuilder sb2 = new StringBuilder(128);

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String url = null;

        if (hasTabNo) {
            sb2.append("select a.id from ");
            sb2.append("dbr_non_bts_ext");
            sb2.append('_');
            sb2.append(context.currentDbName);
            sb2.append("_st_obj_info");
            sb2.append(" a , ");
            sb2.append("dbr_non_bts_ext");
            sb2.append('_');
            sb2.append(context.currentDbName);
            sb2.append("_st_obj_info");
            sb2.append(" b where b.id = ");
            sb2.append(objNo);
            sb2.append(" and b.dataobjid = a.dataobjid and b.tablespace = a.tablespace and a.tabno = 0");

            try {
                url = "jdbc:sqlite:" + context.sqlitePath + ".db";
                conn = DriverManager.getConnection(url);
                conn.setAutoCommit(false);
                stmt = conn.createStatement();

                rs = stmt.executeQuery(sb2.toString());

                // Without a matching tabno 0 entry the method logs and returns with lastComment
                // still null.
                if (!rs.next()) {
                    try {
                        rs.close();
                        stmt.close();
                        conn.close();
                        stmt = null;
                        conn = null;
                    } catch (Exception e) {
                        stmt = null;
                        conn = null;
                    }

                    log.error("couldn't find cluster info. for the cluster table.");
                    return;
                }

                long clusterObjectId = rs.getLong(1);

                rs.close();

                sb2.setLength(0);
                sb2.append("select colname, coltype from ");
                sb2.append("dbr_non_bts_ext");
                sb2.append('_');
                sb2.append(context.currentDbName);
                sb2.append("_st_col_types");
                sb2.append(" where id = ");
                sb2.append(clusterObjectId);
                sb2.append(" order by colname ASC");

                ArrayList<String> columnNames = new ArrayList<>(32);
                ArrayList<String> columnTypes = new ArrayList<>(32);

                rs = stmt.executeQuery(sb2.toString());

                StringBuilder sb3 = new StringBuilder(16);
                int idx = 0;

                // Cluster key names and types come first, from the cluster's own object, as in
                // generateSegmentTemplate.
                while (rs.next()) {
                    sb3.setLength(0);
                    sb3.append("cluster_col");
                    idx++;
                    sb3.append(idx);
                    columnNames.add(sb3.toString());

                    columnTypes.add(rs.getString(2));
                }

                rs.close();

                sb2.setLength(0);
                sb2.append("select colname, coltype from ");
                sb2.append("dbr_non_bts_ext");
                sb2.append('_');
                sb2.append(context.currentDbName);
                sb2.append("_st_col_types");
                sb2.append(" where id = ");
                sb2.append(objNo);
                sb2.append(" order by colname ASC");

                rs = stmt.executeQuery(sb2.toString());

                idx = 0;

                // Table columns follow, numbered from col1 again and read for objNo, not for
                // objectId.
                while (rs.next()) {
                    sb3.setLength(0);
                    sb3.append("col");
                    idx++;
                    sb3.append(idx);
                    columnNames.add(sb3.toString());

                    columnTypes.add(rs.getString(2));
                }

                rs.close();

                if (hasTabNo) {
                    sb.append('_');
                    sb.append(tabNo);
                }

                sb.append(" segobjno ");
                sb.append(objectId);

                if (hasTabNo) {
                    sb.append(" tabno ");
                    sb.append(tabNo);
                }

                sb.append(" ( ");

                int count = columnTypes.size();

                for (int i = 0; i < count; i++) {
                    sb.append((String) columnNames.get(i));
                    sb.append(' ');
                    sb.append((String) columnTypes.get(i));
                    sb.append(", ");
                }

                // ignore ',', and ' '
                sb.deleteCharAt(sb.length() - 1);
                sb.deleteCharAt(sb.length() - 1);

                sb.append(" )");
                // The finished statement is the result; column lists are released afterwards.
                context.lastComment = sb.toString();

                columnNames.clear();
                columnNames = null;
                columnTypes.clear();
                columnTypes = null;
            } catch (Exception ex) {
                log.error("Error for generating unload statement for extents scan mode.");
                log.error("{}", ex.getMessage());

                try {
                    stmt.close();
                    conn.close();
                    stmt = null;
                    conn = null;
                } catch (Exception ex2) {
                    stmt = null;
                    conn = null;
                }

                return;
            } finally {
                // Closes statement and connection if the try left them open; the early returns
                // above have already nulled them.
                try {
                    if (conn != null) {
                        stmt.close();
                        conn.close();
                        stmt = null;
                        conn = null;
                    }
                } catch (Exception ex3) {
                }
            }

            return;
        }

        // no cluster specified
        sb2.append("select colname, coltype from ");
        sb2.append("dbr_non_bts_ext");
        sb2.append('_');
        sb2.append(context.currentDbName);
        sb2.append("_st_col_types");
        sb2.append(" where id = ");
        sb2.append(objNo);
        sb2.append(" order by colname ASC");

        // Unclustered objects get generated names col1, col2 and so on, built inline from the
        // position, with only the types read for objNo.
        ArrayList<String> columnTypes = new ArrayList<>(32);

        try {
            url = "jdbc:sqlite:" + context.sqlitePath + ".db";
            conn = DriverManager.getConnection(url);
            conn.setAutoCommit(false);
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sb2.toString());

            while (rs.next()) {
                columnTypes.add(rs.getString(2));
            }

            rs.close();

            if (hasTabNo) {
                sb.append('_');
                sb.append(tabNo);
            }

            sb.append(" segobjno ");
            sb.append(objectId);

            if (hasTabNo) {
                sb.append(" tabno ");
                sb.append(tabNo);
            }

            sb.append(" ( ");

            int count = columnTypes.size();

            for (int i = 0; i < count; i++) {
                sb.append("col");
                sb.append(i + 1);
                sb.append(' ');
                sb.append((String) columnTypes.get(i));
                sb.append(", ");
            }

            sb.deleteCharAt(sb.length() - 1);
            sb.deleteCharAt(sb.length() - 1);

            sb.append(" )");
            // Same result slot as the cluster branch; on any exception lastComment stays null.
            context.lastComment = sb.toString();

            columnTypes.clear();
            columnTypes = null;
        } catch (Exception ex) {
            log.error("Error for generating unload statement for extents scan mode.");
            log.error("{}", ex.getMessage());

            try {
                stmt.close();
                conn.close();
                stmt = null;
                conn = null;
            } catch (Exception ex2) {
                stmt = null;
                conn = null;
            }

            return;
        } finally {
            try {
                if (conn != null) {
                    stmt.close();
                    conn.close();
                    stmt = null;
                    conn = null;
                }
            } catch (Exception ex3) {
            }
        }

        return;
    }

    // -- Single column unload --

    /**
     * Unloads a single LOB column of the given object through the bridge writer.
     *
     * @param objId   the object id
     * @param colName the column name
     * @param colType the column type, BLOB or another LOB type
     */
    public void unloadSingleColumn(long objId, String colName,
            String colType) {
        // Works only through the bridge table writer; no CSV file or logging session is involved,
        // and exportedBytes ends as the writer's row count.
        context.exportedBytes = 0;

        // construct a temp column template instance
        ColumnTemplate ct = new ColumnTemplate();
        // A one-column template built from the given name and type drives the writer.
        ct.load(colName, colType);

        // Create the BRIDGE writer instance
        context.setTableWriter(new OracleTableWriter(ct));

        if (DbRecoverer.getThreadTableWriter().prepareWideColumns() != 0) {
            context.setTableWriter((OracleTableWriter) null);
            context.exportedBytes = 0;

            return;
        }

        // LOB-only mode is set before the page scan.
        DbRecoverer.getThreadTableWriter().enableLobOnlyMode();

        DbRecoverer.getThreadTableWriter().scanLobPages();

        // BLOB calls beginLobs and any other type string calls endLobs; setLobData then receives
        // the object id and the same type string.
        if (colType.equalsIgnoreCase("BLOB"))
            DbRecoverer.getThreadTableWriter().beginLobs();

        else {
            DbRecoverer.getThreadTableWriter().endLobs();
        }

        DbRecoverer.getThreadTableWriter().setLobData(objId, colType);

        // exportedBytes is read after close, then the writer is released from the context.
        DbRecoverer.getThreadTableWriter().close();

        // Report the total records written to session
        context.exportedBytes = DbRecoverer.getThreadTableWriter().getRowsWritten();

        // Release the writer to Sqlite DB
        context.setTableWriter((OracleTableWriter) null);
    }

    // -- Inner classes --

    /**
     * Parsed column definition (e.g. {@code colName varchar2(4000)}).
     */
    static class ColumnDef {
        /**
         * columnType has any parenthesized suffix already removed by parseColumnDef.
         */
        final String columnName;
        final String columnType;

        ColumnDef(String columnName, String columnType) {
            this.columnName = columnName;
            this.columnType = columnType;
        }
    }

    /**
     * Parsed storage descriptor (e.g. {@code tablespace 101 segobjno 3 file 2 block 50}).
     */
    static class StorageInfo {
        /**
         * Every field starts at -1, the unset marker parseStorageInfo rejects; tabNo stays -1 when
         * the block has no tabno.
         */
        long tablespace = -1;
        long segObjNo = -1;
        int tabNo = -1;
        int file = -1;
        long block = -1;
    }
}
