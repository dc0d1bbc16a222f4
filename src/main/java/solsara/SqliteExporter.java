/*
 * Writes the run's settings into a new SQLite database at dbPath plus ".db": one dbr_work_mode row
 * with the mode flags and encodings, and one dbr_files row per FileSettings. A single connection
 * with autocommit off is committed after each step, so a failure rolls back only the part since
 * the last commit and makes the method return false. The two tables are created without an
 * existence check, so the first create fails if the database already has them.
 */
package solsara;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SqliteExporter {
    private static final Logger LOG = LoggerFactory.getLogger(SqliteExporter.class);

    private SqliteExporter() {
    }

    static boolean exportDatabase(String dbPath,
                                  boolean bigEndian,
                                  String charEncoding,
                                  String nCharEncoding,
                                  ArrayList rawFileSettings,
                                  long sysBlockNo,
                                  String hasSysObjectsDat,
                                  String isAsmMode) {
        Connection conn = null;
        Statement stmt = null;
        PreparedStatement prepStmt = null;
        boolean success = true;

        try {
            conn = DriverManager.getConnection("jdbc:sqlite:" + dbPath + ".db");
            stmt = conn.createStatement();
            // Wait up to 30s for database locks
            stmt.execute("PRAGMA busy_timeout = 30000");

            // Each commit below makes its step permanent; if the dbr_files inserts fail, both
            // tables and the work-mode row remain.
            conn.setAutoCommit(false);
            stmt.execute("create table dbr_files(fileNO integer, rFileNO bigint, tablespaceNO bigint, blockSize integer, offset integer, fileSize bigint, filePath varchar(1000), systemDBFileHeaderBlockNO bigint)");
            conn.commit();
            stmt.execute("create table dbr_work_mode(isBootstrap varchar(1), isASM varchar(1), isBigEndian varchar(1), dbName varchar(100), dbVersion integer, charEncoding varchar(100), nCharEncoding varchar(100), asmDictPath varchar(1000))");
            conn.commit();
            prepStmt = conn.prepareStatement("insert into dbr_work_mode values(?,?,?,?,?,?,?,?)");

            prepStmt.setString(1, hasSysObjectsDat);
            prepStmt.setString(2, isAsmMode);
            prepStmt.setString(3, bigEndian ? "Y" : "N");
            // The dbName column gets the first element the key iterator yields; an empty
            // collection throws here and the method returns false.
            Iterator iterLicenceKey = AppConfig.activeLicenceKeys.iterator();
            prepStmt.setString(4, (String) iterLicenceKey.next());
            prepStmt.setInt(5, AppConfig.dbVersion);
            prepStmt.setString(6, charEncoding);
            prepStmt.setString(7, nCharEncoding);
            // The asmDictPath column gets fallbackLicence, or SQL NULL when it is unset.
            if (AppConfig.fallbackLicence != null) {
                prepStmt.setString(8, AppConfig.fallbackLicence);
            } else {
                prepStmt.setNull(8, Types.VARCHAR);
            }
            prepStmt.addBatch();
            prepStmt.executeBatch();
            conn.commit();

            // The first statement is closed before the variable is reused, so the finally block
            // only has to close the second one.
            try {
                prepStmt.close();
            } catch (Exception e) {
            }
            prepStmt = null;
            prepStmt = conn.prepareStatement("insert into dbr_files values(?,?,?,?,?,?,?,?)");
            Iterator iter = null;
            Long fs = null;
            FileSettings aFS;
            iter = rawFileSettings.iterator();
            while (iter.hasNext()) {
                aFS = (FileSettings) iter.next();
                prepStmt.setInt(1, aFS.fileNo);
                prepStmt.setLong(2, aFS.rfileNo);
                prepStmt.setLong(3, aFS.tablespaceNo);
                prepStmt.setInt(4, aFS.blockSize);
                prepStmt.setInt(5, aFS.fileOffset);
                // The file size is looked up in typeCache by file name and stored as NULL when
                // there is no entry; a value that is not a Long throws and fails the export.
                fs = (Long) AppConfig.typeCache.get(aFS.name);
                if (fs == null) {
                    prepStmt.setNull(6, Types.BIGINT);
                } else {
                    prepStmt.setLong(6, fs.longValue());
                }
                prepStmt.setString(7, aFS.name);
                // Only a row with tablespaceNo 0 and fileNo 1 gets sysBlockNo in the last column; every
                // other row gets NULL.
                if (aFS.tablespaceNo == 0 && aFS.fileNo == 1) {
                    prepStmt.setLong(8, sysBlockNo);
                } else {
                    prepStmt.setNull(8, Types.BIGINT);
                }
                prepStmt.addBatch();
            }
            // All file rows go in one batch and one commit; with an empty list only the work-mode
            // row is stored.
            prepStmt.executeBatch();
            conn.commit();
        } catch (Exception e) {
            success = false;
            LOG.error("Error when process inserting data into dbr_files or dbr_work_mode:  {}", e.getMessage());
            try {
                // Errors from the rollback are ignored, including the case where no connection was
                // ever opened.
                conn.rollback();
            } catch (Exception e1) {
            }
        } finally {
            // Each resource is closed in its own try, so a failed or null close does not skip the
            // others.
            try {
                prepStmt.close();
            } catch (Exception e) {
            }
            try {
                stmt.close();
            } catch (Exception e) {
            }
            try {
                conn.close();
            } catch (Exception e) {
            }
        }

        return success;
    }
}
