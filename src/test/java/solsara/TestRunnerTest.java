/*
 * Runs TestRunner in a child JVM inside a temporary directory and captures its exit code and its
 * merged output. A scan of a synthetic datafile should pass with exit code 0. A missing datafile
 * or a missing control file should give exit code 1.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solsara.SyntheticBlocks.number;
import static solsara.SyntheticBlocks.row;
import static solsara.SyntheticBlocks.text;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TestRunner.main ends with System.exit, so it runs in a child JVM with the test classpath. */
class TestRunnerTest {

    @TempDir
    Path dir;

    /**
     * Set by runner so that every assertion can show the child's full output as its message.
     */
    private String output;

    private int runner(String... args) throws Exception {
        // Uses the same java binary and classpath as the current test run.
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), "solsara.TestRunner"));
        command.addAll(List.of(args));
        // Merging stderr into stdout lets the checks see error and usage text as well.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // Reading the output to its end before waitFor keeps the child from blocking on a full
        // pipe.
        output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // exitValue is only valid once the process has ended, so the test fails if it has not
        // exited within 60 seconds.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return process.exitValue();
    }

    private String controlFile(String datafile) throws Exception {
        // A minimal control file with DB_NAME and a single DATAFILE.
        return Files.writeString(dir.resolve("ctl.txt"), "DB_NAME=SYN\nDATAFILE=" + datafile + "\n").toString();
    }

    @Test
    void nonDictionarySuiteScansSyntheticDatafile() throws Exception {
        SyntheticBlocks blocks = new SyntheticBlocks(5, 4);
        blocks.segment(77, row(number(1), text("alpha")),
            row(number(2), text("beta")));
        Path file = dir.resolve("users01.dbf");
        blocks.write(file);
        String datafile = file.toString();

        assertEquals(0, runner("-c", controlFile(datafile), "-s", "nondictmode"), output);
        assertTrue(output.contains("[OK] Non-Dict Mode Database Scan"), output);
        assertTrue(output.contains("[OK] Non-Dict Mode Table Structure Scan"), output);
        // (?s) lets . match across lines; the block count must be at least 1, with no leading
        // zero.
        assertTrue(output.matches("(?s).*Scan complete: [1-9]\\d* blocks.*"), output);
        assertTrue(output.contains("OVERALL RESULT: PASSED"), output);
    }

    @Test
    void missingDatafileOrControlFileExitsWithOne() throws Exception {
        assertEquals(1, runner("-c", controlFile(dir + File.separator + "missing.dbf"), "-s", "nondictmode"), output);
        assertTrue(output.contains("Warning: Data file not found"), output);
        assertTrue(output.contains("OVERALL RESULT: *** FAILED ***"), output);

        // Without -c, the runner prints the usage text and exits with 1.
        assertEquals(1, runner("-s", "nondictmode"), output);
        assertTrue(output.contains("Error: Control file required") && output.contains("Usage:"), output);
    }
}
