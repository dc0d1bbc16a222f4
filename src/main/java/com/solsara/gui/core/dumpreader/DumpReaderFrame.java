/*
 * Reads a dump path from the command line, treats the file as an exp dump or otherwise as Data
 * Pump, lists its tables into a RebuildOutput catalog, and wraps the chosen reader in a
 * DumpSqliteCache and DumpSqlExecutor. The window is then built on the event thread. Its
 * SqlQueryPanel gets the executor through a supplier and passes each SqlResult to showResult,
 * which replaces the result table. The frame owns the cache and closes it once the window is
 * disposed.
 */
package com.solsara.gui.core.dumpreader;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import solsara.DataPumpReader;
import solsara.DumpSqlExecutor;
import solsara.DumpSqliteCache;
import solsara.ExpReader;
import solsara.HexUtil;
import solsara.RebuildOutput;
import solsara.SqlResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens an export dump (exp or Data Pump), lists its tables into the SQLite cache beside it and
 * shows the SQL panel over it, with each result the panel hands on shown in a table below.
 * Tables are loaded into the cache when a query first names them.
 *
 * <p>Start: {@code DumpReaderFrame <dump file> [initial SQL]}.</p>
 */
public final class DumpReaderFrame extends JFrame {
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(DumpReaderFrame.class);

    private final DefaultTableModel resultModel = new DefaultTableModel();

    private DumpReaderFrame(Path dump, RebuildOutput catalog, DumpSqliteCache cache, DumpSqlExecutor executor,
                            String sql) {
        // The title uses the catalog's plan count, e.g. "Dump SQL - full.dmp (12 tables)".
        super("Dump SQL - " + dump.getFileName() + " (" + catalog.getPlans().size() + " tables)");
        ResourceBundle bundle = ResourceBundle.getBundle("com/solsara/gui/locales/Bundle");
        // The supplier always returns the one executor built in main; showResult receives every
        // result.
        SqlQueryPanel panel = new SqlQueryPanel(bundle, () -> executor, this::showResult);
        if (sql != null) {
            panel.setSqlText(sql);
        }
        JTable table = new JTable(resultModel);
        table.setAutoCreateRowSorter(true);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, panel, new JScrollPane(table));
        // A weight of 0.4 gives the SQL panel 40% of any extra height and the result table 60%.
        split.setResizeWeight(0.4);
        getContentPane().add(split, BorderLayout.CENTER);
        // Disposing is what fires windowClosed below, so the cache is closed only after the window
        // is gone; a failed close is only logged.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                try {
                    cache.close();
                } catch (SQLException ex) {
                    logger.warn("Dump cache close failed: {}", ex.getMessage());
                }
            }
        });
        setPreferredSize(new Dimension(1000, 650));
        pack();
        setLocationRelativeTo(null);
        // Called after pack so the editor is laid out when it asks for focus.
        panel.focusEditor();
    }

    /** Error results clear the table; the panel's status line shows their message. */
    private void showResult(SqlResult result) {
        List<Object[]> rows = new ArrayList<>();
        for (List<Object> row : result.getRows()) {
            Object[] cells = row.toArray();
            for (int i = 0; i < cells.length; i++) {
                // Binary cells are shown as HexUtil hex strings; other values stay as they are.
                if (cells[i] instanceof byte[]) {
                    cells[i] = HexUtil.bytes2HexString((byte[]) cells[i]);
                }
            }
            rows.add(cells);
        }
        // Replaces columns and rows together, so each result fully redefines the table's shape.
        resultModel.setDataVector(rows.toArray(new Object[0][]), result.getColumns().toArray());
    }

    public static void main(String[] args) throws Exception {
        // Without a dump path the process prints usage and exits with status 1.
        if (args.length < 1) {
            System.err.println("Usage: DumpReaderFrame <dump file> [initial SQL]");
            System.exit(1);
        }
        Path dump = Paths.get(args[0]);
        RebuildOutput catalog = new RebuildOutput(dump);
        ExpReader expReader = null;
        DataPumpReader dataPumpReader = null;
        // Exactly one of the two readers is created; the other stays null when both are handed to
        // the cache.
        if (ExpReader.isExpDump(dump)) {
            expReader = new ExpReader(dump);
            expReader.listTables(catalog);
        } else {
            dataPumpReader = new DataPumpReader(dump);
            dataPumpReader.listTables(catalog);
        }
        catalog.getNotes().forEach(note -> logger.info("{}", note));
        DumpSqliteCache cache = new DumpSqliteCache(dump, expReader, dataPumpReader, catalog);
        DumpSqlExecutor executor = new DumpSqlExecutor(cache);
        String sql = args.length > 1 ? args[1] : null;
        // main returns after scheduling; the frame is built and shown later on the event thread.
        SwingUtilities.invokeLater(() -> new DumpReaderFrame(dump, catalog, cache, executor, sql).setVisible(true));
    }
}
