package solsara;

import java.io.File;

/**
 * Output locations of one capture: the SQLite dictionary (sqlitePath + ".db") and the data
 * directory for unloaded files, both named after the database.
 */
final class PathResolver {
    private static String lastSqlitePath = null;

    private PathResolver() {
    }

    static final class ResolvedPaths {
        String sqlitePath;
        String dbName;
        String dataDir;
    }

    /** The name is dbName if given, else the name read from the headers, else the default. */
    static ResolvedPaths resolve(String dbName, String confirmedDbName, String baseSqlite, String baseData) {
        ResolvedPaths paths = new ResolvedPaths();
        paths.dbName = dbName != null && !dbName.trim().isEmpty() ? dbName.trim()
                : confirmedDbName != null && !confirmedDbName.trim().isEmpty() ? confirmedDbName.trim() : DbRecoverer.DEFAULT_DB_NAME;
        paths.sqlitePath = baseSqlite + "/" + paths.dbName;
        paths.dataDir = baseData + "/" + paths.dbName + "/";
        lastSqlitePath = paths.sqlitePath;
        return paths;
    }

    /** Creates the data directory and the directory of the SQLite file. */
    static void prepareDataDir(String dataDir) {
        new File(dataDir).mkdirs();
        if (lastSqlitePath != null) {
            File parent = new File(lastSqlitePath).getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
        }
    }

    static String resolveFilePath(String dataDir, String owner, String table) {
        return dataDir + "./" + owner + "." + table + ".dat";
    }

    static String resolveSubPath(String dataDir, String owner, String table) {
        return dataDir + "./" + owner + "." + table + "/";
    }

    static String resolveTreePath(String dataDir, String owner, String table, String partition) {
        return dataDir + "./" + owner + "." + table + (partition != null && !partition.isEmpty() ? "_" + partition : "") + ".dat";
    }

    static String resolveTreePathLog(String dataDir, String owner, String table, String partition) {
        return dataDir + "./" + owner + "." + table + (partition != null && !partition.isEmpty() ? "_" + partition : "") + ".log";
    }

    static String resolveLogPath(String dir, String file) {
        return dir.endsWith("/") ? dir + file : dir + "/" + file;
    }

    static String getSqliteDbName(String confirmedDbName, String currentDbName) {
        return currentDbName != null ? currentDbName : confirmedDbName != null ? confirmedDbName : DbRecoverer.DEFAULT_DB_NAME;
    }
}
