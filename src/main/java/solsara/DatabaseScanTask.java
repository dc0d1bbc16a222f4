/*
 * Runs a timed full scan of the configured datafiles through DbRecoverer and records block counts
 * and throughput as task results. prepareDirectories creates the folders. runScan builds the
 * recoverer, starts capture under the database name plus a timestamp, scans, checks the outcome
 * and stores metrics. publishResults then hands the recoverer and scan result on as metrics.
 */
package solsara;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 数据库扫描任务
 */
public class DatabaseScanTask extends ScanTask {
    
    /**
     * Stays null until runScan builds it; publishResults and getOraDb depend on it being set.
     */
    private DbRecoverer oraDb;
    private ScanResult scanResult;

    public DatabaseScanTask() {
        super("NDMT-SCAN-001", "Non-Dict Mode Database Scan",
              "Scan database files and verify block counts");
    }

    @Override
    protected void prepareDirectories() throws Exception {
        // 确保必要目录存在
        new File("./db").mkdirs();
        new File("./data").mkdirs();
        if (config != null) {
            new File(config.getOutputDir()).mkdirs();
        }
    }

    @Override
    protected void runScan() throws Exception {
        log("Initializing OraDB...");
        
        // 创建 OraDB 实例
        String[] datafiles = config.getDataFileArray();
        // The auto-detect constructor finds block size and offset per file; startCapture below
        // sets the data directory.
        oraDb = new DbRecoverer(datafiles, config.isBigEndian());
        
        // 设置字符集和输出
        oraDb.setDecodeCharset(config.getCharacterSet());
        
        // A 14-digit, second-precision timestamp appended to the database name, so runs started in
        // different seconds get distinct capture names.
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        oraDb.startCapture(config.getDbName() + "_" + timestamp);
        
        log("OraDB initialized successfully");
        log("Scanning database...");
        
        // 执行扫描
        long startTime = System.currentTimeMillis();
        // Only the wall time around this call is reported as scanTime.
        scanResult = oraDb.scanWithCallback(false, null);
        long endTime = System.currentTimeMillis();
        
        // 验证结果
        assertTrue(scanResult.success, "Database scan should succeed");
        assertAtLeast(scanResult.totalBlocks, 1, "Should have scanned some blocks");
        
        // 记录结果
        results.setTotalBlocks(scanResult.totalBlocks);
        results.setBlocksPerSecond(scanResult.blocksPerSecond());
        // Converts blocks per second to MB per second at 8 KB per block: 2048 blocks/s * 8 / 1024
        // = 16 MB/s.
        results.setMbPerSecond(scanResult.blocksPerSecond() * 8 / 1024.0); // 8KB blocks
        
        results.addMetric("segmentHeaders", scanResult.segmentHeaders);
        results.addMetric("dataBlocks", scanResult.dataBlocks);
        results.addMetric("lobBlocks", scanResult.lobBlocks);
        results.addMetric("scanTime", endTime - startTime);
        
        log("Scan complete: " + scanResult.totalBlocks + " blocks, " +
            scanResult.segmentHeaders + " segment headers, " +
            String.format("%.2f blocks/sec", scanResult.blocksPerSecond()));
    }
    
    @Override
    protected void publishResults() throws Exception {
        // Skipped when runScan never built a recoverer, so no null oraDB or scanResult metric is
        // added.
        if (oraDb != null) {
            results.addMetric("oraDB", oraDb);
            results.addMetric("scanResult", scanResult);
        }
    }
    
    /**
     * Both return null until runScan has reached the matching assignment.
     */
    public DbRecoverer getOraDb() { return oraDb; }
    public ScanResult getScanResult() { return scanResult; }
}
