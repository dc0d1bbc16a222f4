/*
 * Runs the RedoDumpTest command-line entry on the log that RedoLogWriter.sample() writes and
 * checks both the summary lines it logs and the trace file it produces. A record limit is tried on
 * RedoLogDumper directly, and a text file shows the header failure path. The run helper swaps
 * System.err for a buffer, because the logger writes there, and restores it in a finally block
 * even if main throws.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RedoDumpJobTest {

    @TempDir
    Path dir;

    /** Runs main with the given arguments and returns what it logged (slf4j-simple logs to System.err). */
    private static String run(String... args) {
        // The original stream is kept so that later tests and JUnit's own output are not left
        // writing into this buffer.
        PrintStream saved = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush makes every logged line reach the buffer before it is read back.
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        try {
            RedoDumpTest.main(args);
        } finally {
            System.setErr(saved);
        }
        return log.toString(StandardCharsets.UTF_8);
    }

    @Test
    void dumpsHeaderAndRecordsOfAWrittenRedoLog() throws Exception {
        Path log = dir.resolve("test.log");
        Path trc = dir.resolve("out.trc");
        RedoLogWriter.sample().write(log);

        // Arguments are the input log, then the trace file path.
        String out = run(log.toString(), trc.toString());
        // Expected values follow from RedoLogWriter: DBID 0x12345678 is 305419896, and the five
        // records hold 3+2+2+1+3 = 11 vectors in one LWN; "CURRENT" goes with the 0xFF bytes the
        // writer puts after the first time in the header.
        for (String line : new String[] {"Database: TESTDB", "DBID: 305419896", "Sequence: 7", "Thread: 1",
                "Block Size: 512", "First SCN: 0x0000000100002000", "Next SCN: CURRENT", "Records dumped: 5",
                "Vectors dumped: 11", "LWN count: 1", "Errors: 0", "Test completed successfully!"}) {
            assertTrue(out.contains(line), line + " missing in:\n" + out);
        }
        String trace = Files.readString(trc);
        // RBA 0x000007.00000002.0010 is sequence 7, block 2, offset 16, where the writer puts the
        // first record; the SCN range runs from FIRST_SCN to FIRST_SCN+4 over the five records;
        // four records carry a 5.1 undo vector and two carry an 11.2 insert.
        for (String line : new String[] {"Db ID=305419896=0x12345678, Db Name='TESTDB'",
                "descrip:\"T 0001, S 0000000007, SCN 0x0000000100002000-CURRENT\"",
                "REDO RECORD - Thread:1 RBA: 0x000007.00000002.0010 LEN: 0x",
                "SCN: 0x0000000100002000 SUBSCN:  1", "OP:5.2 ", "OP:5.1 ", "OP:11.2 ", "OP:11.5 ", "OP:11.3 ", "OP:5.4 ",
                "ktudh redo: slt: 0x000a sqn: 0x00002605", "xid:  0x0003.00a.00002605", "Begin trans",
                "DBA:0x00c00077 OBJ:74 SCN:0x0000000100002000 SEQ:1 OP:5.1 ",
                "ktucm redo: slt: 0x000a sqn: 0x00002605 srt: 0 sta: 0 flg: 0x2", "fb: --H-FL-- lb: 0x0  cc: 2",
                "Redo records: 5", "Change vectors: 11", "SCN range: 0x0000000100002000 - 0x0000000100002004",
                "OP 11.2  (INSERT): 2", "OP  5.1  (UNDO): 4", "OP  5.4  (COMMIT): 1", "Errors encountered: 0"}) {
            assertTrue(trace.contains(line), line + " missing in:\n" + trace);
        }
    }

    @Test
    void theRecordLimitKeepsEveryVectorOfTheLastRecord() throws Exception {
        Path log = dir.resolve("test.log");
        Path trc = dir.resolve("one.trc");
        RedoLogWriter.sample().write(log);

        RedoLogDumper dumper = new RedoLogDumper();
        // maxRecords(1) stops after the first record, but at level 2 that record is dumped in
        // full.
        dumper.dump(new DumpOptions().input(log.toString()).output(trc.toString()).level(2).maxRecords(1L));
        assertEquals(1, dumper.getRecordCount());
        // The first record holds three vectors (5.2, 5.1, 11.2), and all three are counted despite
        // the one-record limit.
        assertEquals(3, dumper.getChangeVectorCount());
        String trace = Files.readString(trc);
        // 11.5 first appears in the second record, so its absence shows that dumping stopped at
        // the record boundary.
        assertTrue(trace.contains("OP:11.2 ") && !trace.contains("OP:11.5 "), trace);
    }

    @Test
    void aFileThatIsNotARedoLogEndsInTheHeaderError() throws Exception {
        Path notRedo = dir.resolve("notes.txt");
        // Repeated text makes the file longer than a few blocks, so the failure comes from the
        // header content and not from a short read.
        Files.writeString(notRedo, "not a redo log\n".repeat(200));
        Path trc = dir.resolve("none.trc");

        String out = run(notRedo.toString(), trc.toString());
        // 110 is the code of 'n', the first byte of the text, as reported from header byte 0.
        assertTrue(out.contains("Error: [40001] Invalid header[0]: 110"), out);
        assertFalse(out.contains("Test completed"), out);
        // The header check fails before the trace file is created.
        assertFalse(Files.exists(trc));
    }
}
