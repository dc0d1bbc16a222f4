/*
 * Recovers the synthetic database, runs SchemaDataBridge to copy EMP and BIG into a SQLite target,
 * then reads the copies back. The test sets the shared AppState.appModel and the ObjectRegistry
 * entry before initialize and start. The listener records what happens to each table, and a latch
 * lets the test wait for the worker threads.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.solsara.gui.bridge.DbConnectionInfo;
import com.solsara.gui.bridge.ObjectRegistry;
import com.solsara.gui.bridge.SchemaDataBridge;


/** The tree's data bridge on a user: the recovered table is created in the target and filled. */
class DataBridgeJobTest {

    @Test
    void bridgesTheRecoveredTableIntoTheTarget(@TempDir Path dir) throws Exception {
        DbRecoverer db = new DbRecoverer(SyntheticDatabase.write(dir), false);
        db.startCapture("BRIDGETEST");
        Files.deleteIfExists(Path.of(db.getSqlitePath() + ".db")); // left by an earlier run in target/
        assertTrue(db.recoverDatabase(db.getErrorPath()));

        // What Database_tree_viewer.dataBridge does once its form is confirmed (blank tablespace).
        String target = dir.resolve("target.db").toString();
        // The key scott@target is the connection name the bridge is given; the URL carries the
        // target file path, which is opened through the SQLite driver afterwards.
        ObjectRegistry.entries.put("scott@target", new DbConnectionInfo("scott", "tiger", "jdbc:standin:" + target));
        AppState.appModel = db;
        List<String> events = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        // Schema SCOTT, the target key, the suffix _BAK added to each table name (EMP becomes
        // EMP_BAK), a blank tablespace, the tables to copy and the worker count.
        SchemaDataBridge bridge = new SchemaDataBridge("SCOTT", "scott@target", "_BAK", "",
            new ArrayList<>(List.of("EMP", "BIG")), SchemaDataBridge.DEFAULT_THREAD_COUNT);
        bridge.setListener(new SchemaDataBridge.SchemaDataBridgeListener() {
            public void onWorkerTableStarted(int w, String t) { }
            // Only completed, failed and skipped tables are recorded, with their row counts, so a
            // failure shows up in the compared list.
            public void onWorkerTableCompleted(int w, String t, long rows, double s) { events.add(t + " " + rows); }
            public void onWorkerTableFailed(int w, String t, String error) { events.add(t + " failed " + error); }
            public void onWorkerTableSkipped(int w, String t, long rows, double s) { events.add(t + " skipped"); }
            public void onWorkerStatusChanged(int w, String status) { }
            public void onWorkerRowCountUpdated(int w, long rows) { }
            public void onAllWorkersCompleted() { done.countDown(); }
            public void onGlobalStatsUpdated(int completed, int failed, int skipped, long rows) { }
        });
        bridge.initialize();
        bridge.start();
        // Waits up to 60 seconds for the last worker; false means the bridge did not finish in
        // time.
        assertTrue(done.await(60, TimeUnit.SECONDS));

        // BIG (10 050 rows) stops at the licence cap of an unlicensed run: 10 000 rows.
        events.sort(null);
        assertEquals(List.of("BIG 10000", "EMP 3"), events);
        List<String> rows = new ArrayList<>();
        // Each row is joined with '|', with NULLs written as the word null, so a missing HIRED or
        // SALARY is told apart from a value.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + target); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select ID||'|'||NAME||'|'||ifnull(HIRED,'null')||'|'||ifnull(SALARY,'null') from EMP_BAK order by ID")) {
            while (rs.next()) {
                rows.add(rs.getString(1));
            }
        }
        assertEquals(List.of("1|Zoë|1980-12-17 10:46:00|-42", "2|Bob|null|1500", "3|Ann|2024-02-29 00:00:00|null"), rows);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + target); Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("select count(*) from BIG_BAK")) {
            // The cap holds in the target as well: BIG_BAK has exactly 10000 rows.
            assertEquals(10000, rs.getInt(1));
        }
    }
}
