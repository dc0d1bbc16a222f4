/*
 * Runs a manual two-step check on one redo log file. First it opens the file with DumpFileReader
 * and logs the parsed header fields. Then it runs RedoLogDumper with DumpOptions and logs the
 * dump's counters. The first two arguments override the default input and output paths. An
 * exception from either step is logged, and main still returns normally.
 */
package solsara;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RedoDumpTest - Simple test class for redo log dump functionality
 */
public class RedoDumpTest {

    private static final Logger log = LoggerFactory.getLogger(RedoDumpTest.class);

    /**
     * args[0] replaces the source path and args[1] the output path; any further arguments are
     * ignored.
     */
    public static void main(String[] args) {
        // Default paths
        String sourcePath = "E:\\O1_MF_1_JN5SHFY8_.LOG";
        String outputPath = "F:\\dump_test_output.trc";
        
        if (args.length > 0) {
            sourcePath = args[0];
        }
        if (args.length > 1) {
            outputPath = args[1];
        }
        
        log.info("===========================================");
        log.info("SolsaRa Redo Log Dump Test");
        log.info("===========================================");
        log.info("Source: {}", sourcePath);
        log.info("Output: {}", outputPath);
        log.info("");
        
        // The steps run in order; if the header read throws, the full dump is skipped.
        try {
            // Test 1: Simple header read
            testHeaderRead(sourcePath);
            
            // Test 2: Full dump
            testFullDump(sourcePath, outputPath);
            
            log.info("\n===========================================");
            log.info("Test completed successfully!");
            log.info("Output written to: {}", outputPath);
            log.info("===========================================");
            
        } catch (Exception e) {
            log.error("Error: {}", e.getMessage());
            log.error("Unexpected error", e);
        }
    }
    
    private static void testHeaderRead(String sourcePath) throws RedoException {
        log.info("--- Testing Header Read ---");
        // Try-with-resources closes the reader even when readHeader throws.
        try (DumpFileReader reader = new DumpFileReader()) {
            reader.open(sourcePath);
            // Needs the preceding open call; the header is parsed from the file opened there.
            RedoLogHeader header = reader.readHeader();
            
            log.info("  Database: {}", header.getDatabaseName());
            log.info("  DBID: {}", header.getDbid());
            log.info("  Version: {}", header.getVersionString());
            log.info("  Sequence: {}", header.getSequence());
            log.info("  Thread: {}", header.getThread());
            log.info("  Block Size: {}", header.getBlockSize());
            log.info("  First SCN: {}", header.getFirstScn().toHex64NoFlag());
            // A next SCN with all bits set is printed as CURRENT instead of hex.
            log.info("  Next SCN: {}", header.getNextScn().isAllOnes() ? "CURRENT" : header.getNextScn().toHex64NoFlag());
            log.info("  First Time: {}", header.getFirstTimeText());
            log.info("  Valid: {}", header.isValid());
            log.info("");
        }
    }
    
    private static void testFullDump(String sourcePath, String outputPath) throws Exception {
        log.info("--- Testing Full Dump ---");
        RedoLogDumper dumper = new RedoLogDumper();
        // The options chain sets level 2, header output on and a cap of 100 records before dump
        // runs.
        dumper.dump(new DumpOptions()
                .input(sourcePath)
                .output(outputPath)
                .level(2)
                .headers(true)
                .maxRecords(100L));
        
        // These counters are read after dump returns, so they reflect only the finished run.
        log.info("  Records dumped: {}", dumper.getRecordCount());
        log.info("  Vectors dumped: {}", dumper.getChangeVectorCount());
        log.info("  LWN count: {}", dumper.getLwnCount());
        log.info("  Errors: {}", dumper.getErrorCount());
    }
}
