/*
 * Counts the table structures recovered from extents by a recoverer handed in from an earlier
 * task. setOraDb must be called first. runScan then runs the extent scan and the marking step,
 * reads the resulting count back from the recoverer's SQLite file, and records it with the elapsed
 * time.
 */
package solsara;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * 表结构扫描任务
 */
public class TableStructureScanTask extends ScanTask {
    
    /**
     * Never created here; it must be supplied through setOraDb, for example the instance from
     * DatabaseScanTask.getOraDb.
     */
    private DbRecoverer oraDb;
    private int foundTables;
    
    public TableStructureScanTask() {
        super("NDMT-TABSCAN-001", "Non-Dict Mode Table Structure Scan",
              "Scan table structures from extents");
    }
    
    /**
     * 设置已存在的 OraDB 实例
     */
    public void setOraDb(DbRecoverer oraDb) {
        this.oraDb = oraDb;
    }
    
    @Override
    protected void runScan() throws Exception {
        // Guards the scan, since every later step calls methods on this instance.
        assertNotNull(oraDb, "OraDB instance required (run scan test first)");
        
        log("Scanning table structures from extents...");
        
        long startTime = System.currentTimeMillis();
        // The extent scan runs before markExtentTablesScanned, and both are inside the timed window reported
        // as scanTime.
        oraDb.scanTablesFromExtents();
        oraDb.markExtentTablesScanned();
        long endTime = System.currentTimeMillis();
        
        // 查询表数量
        foundTables = getTableCount();
        
        log("Found " + foundTables + " tables in " + (endTime - startTime) + "ms");
        
        assertAtLeast(foundTables, 1, "Should find at least one table");
        results.setTableCount(foundTables);
        results.addMetric("scanTime", endTime - startTime);
    }
    
    /**
     * Returns the row count of the first SQLite table whose name matches the LIKE pattern. It
     * returns 0 when none matches, and 0 after logging on any error. In LIKE, _ matches any single
     * character, so the pattern is looser than a literal suffix. If several tables match, only the
     * first returned is counted.
     */
    private int getTableCount() {
        Connection conn = null;
        try {
            // 通过 SQLite 查询
            String sqlitePath = oraDb.getSqlitePath() + ".db";
            conn = DriverManager.getConnection("jdbc:sqlite:" + sqlitePath);
            Statement stmt = conn.createStatement();
            
            ResultSet rs = stmt.executeQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name LIKE '%_st_obj_info'"
            );
            
            String tableName = null;
            if (rs.next()) {
                tableName = rs.getString(1);
            }
            rs.close();
            
            if (tableName == null) {
                conn.close();
                return 0;
            }
            
            ResultSet countRs = stmt.executeQuery("SELECT COUNT(*) FROM " + tableName);
            int count = 0;
            if (countRs.next()) {
                count = countRs.getInt(1);
            }
            countRs.close();
            conn.close();
            
            return count;
        } catch (Exception e) {
            logError("Failed to get table count: " + e.getMessage());
            return 0;
        } finally {
            // Runs on every path, including after the explicit closes above; any error from this
            // close is ignored.
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
    
    /**
     * Zero until runScan has counted, and also when counting failed or found no matching table.
     */
    public int getFoundTables() { return foundTables; }
}
