package com.solsara.gui.core;

import com.solsara.gui.bridge.DbConnectionInfo;
import com.solsara.gui.bridge.ObjectRegistry;
import com.solsara.gui.bridge.SchemaDataBridge;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import solsara.AppConfig;
import solsara.AppState;
import solsara.DbRecoverer;
import solsara.LobColumn;
import solsara.ObjectName;
import solsara.SchemaDdlExporter;

/**
 * The tree of recovered databases: each database opened by the wizard, its users and their tables
 * from the recovered dictionary, and the objects found by a scan. A right click on a user or a
 * table offers its jobs: unload the table (within the licence row cap), view the unloaded rows
 * (Enter or a double click on a LOB cell shows the LOB), export the user's DDL, and send the
 * user's tables through the data bridge. A table found by the scan offers the unload alone.
 */
public class Database_tree_viewer extends JPanel {
    private static final Logger log = LoggerFactory.getLogger(Database_tree_viewer.class);
    /** Oracle type codes of CLOB and BLOB columns in dbr_col. */
    private static final List<Long> LOB_TYPES = Arrays.asList(112L, 113L);
    private static final int VIEW_ROW_LIMIT = 200;

    private final ResourceBundle bundle = ResourceBundle.getBundle("com/solsara/gui/locales/Bundle");
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode(bundle.getString("tree_root"));
    private final DefaultTreeModel treeModel = new DefaultTreeModel(root);
    private final javax.swing.JTree tree = new javax.swing.JTree(treeModel);

    public Database_tree_viewer() {
        super(new BorderLayout());
        tree.setShowsRootHandles(true);
        add(new JScrollPane(tree), BorderLayout.CENTER);
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showJobs(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showJobs(e);
            }
        });
    }

    /** A database of the tree with the model that recovered it. */
    static final class DbNode {
        final String name;
        final DbRecoverer model;

        DbNode(String name, DbRecoverer model) {
            this.name = name;
            this.model = model;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** After a bootstrap: the new database with its users and tables from the dictionary. */
    public void treeToRefresh() {
        DefaultMutableTreeNode dbNode = addDatabaseNode();
        addUsersAndTables(dbNode);
        showNode(dbNode);
    }

    /** After a scan: the new database; users and tables too when a dictionary was recovered. */
    public void treeToRefreshUnderNonBootstrap() {
        treeToRefresh();
    }

    /**
     * Adds the objects found by the scan under the newest database: false for the base-table
     * scan, true for the scan of the tables found in the extents.
     */
    public void generateObjNodesAfterScanTablesWithSQLite(boolean fromExtents) {
        if (root.getChildCount() == 0) {
            return;
        }
        DefaultMutableTreeNode dbNode = (DefaultMutableTreeNode) root.getLastChild();
        final String label = bundle.getString(fromExtents ? "tree_objects_from_extents" : "tree_objects_scanned");
        // Not a String, so the node takes no user jobs; its tables take the unload.
        DefaultMutableTreeNode scanned = new DefaultMutableTreeNode(new Object() {
            @Override
            public String toString() {
                return label;
            }
        });
        List<ObjectName> objects = ((DbNode) dbNode.getUserObject()).model.getTableColumns(fromExtents);
        if (objects != null) {
            for (ObjectName obj : objects) {
                scanned.add(new DefaultMutableTreeNode(obj.objName + " (" + obj.dataObjId + ")", false));
            }
        }
        treeModel.insertNodeInto(scanned, dbNode, dbNode.getChildCount());
        showNode(scanned);
    }

    private DefaultMutableTreeNode addDatabaseNode() {
        DbRecoverer model = AppState.appModel;
        DefaultMutableTreeNode dbNode = new DefaultMutableTreeNode(new DbNode(model.getCurrentDbName(), model));
        treeModel.insertNodeInto(dbNode, root, root.getChildCount());
        return dbNode;
    }

    /** Users (dbr_user, type 1) and, under each, its tables from the dictionary join. */
    private void addUsersAndTables(DefaultMutableTreeNode dbNode) {
        DbRecoverer model = ((DbNode) dbNode.getUserObject()).model;
        String dbFile = model.getSqlitePath() + ".db";
        if (!new File(dbFile).exists()) {
            return;
        }
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
             Statement stmt = conn.createStatement()) {
            java.util.HashMap<String, DefaultMutableTreeNode> users = new java.util.HashMap<>();
            try (ResultSet rs = stmt.executeQuery(AppConfig.USER_NAMES_QUERY)) {
                while (rs.next()) {
                    DefaultMutableTreeNode user = new DefaultMutableTreeNode(rs.getString(1));
                    users.put(rs.getString(1), user);
                    dbNode.add(user);
                }
            }
            // filled by the recovery with AppConfig.JOIN_QUERY_SQL, whose BITAND only its connection knows
            try (ResultSet rs = stmt.executeQuery("select user_name, table_name from dbr_tables_collection")) {
                while (rs.next()) {
                    DefaultMutableTreeNode user = users.get(rs.getString(1));
                    if (user != null) {
                        user.add(new DefaultMutableTreeNode(rs.getString(2), false));
                    }
                }
            }
        } catch (Exception e) {
            log.error("Cannot read the dictionary of {}: {}", dbFile, e.getMessage());
        }
        treeModel.nodeStructureChanged(dbNode);
    }

    private void showNode(DefaultMutableTreeNode node) {
        // makeVisible opens the parents too, so a node without children (nothing recovered) shows
        tree.makeVisible(new TreePath(node.getPath()));
        tree.expandPath(new TreePath(node.getPath()));
    }

    /** The popup of jobs for a user (depth 2) or a table (depth 3, a found table too) under a recovered database. */
    private void showJobs(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        TreePath path = tree.getPathForLocation(e.getX(), e.getY());
        if (path == null || path.getPathCount() < 3 || !(((DefaultMutableTreeNode) path.getPathComponent(1)).getUserObject() instanceof DbNode)) {
            return;
        }
        tree.setSelectionPath(path);
        JPopupMenu menu = jobMenu(path);
        if (menu != null) {
            menu.show(tree, e.getX(), e.getY());
        }
    }

    JPopupMenu jobMenu(TreePath path) {
        final DbRecoverer model = ((DbNode) ((DefaultMutableTreeNode) path.getPathComponent(1)).getUserObject()).model;
        final String owner = path.getPathComponent(2).toString();
        JPopupMenu menu = new JPopupMenu();
        if (path.getPathCount() == 4 && ((DefaultMutableTreeNode) path.getPathComponent(2)).getUserObject() instanceof String) {
            final String table = path.getPathComponent(3).toString();
            addItem(menu, "tree_unload_table", () -> unloadTable(model, owner, table));
            addItem(menu, "tree_view_rows", () -> viewRows(model, owner, table));
        } else if (path.getPathCount() == 3 && ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject() instanceof String) {
            addItem(menu, "tree_export_ddl", () -> exportDdl(model, owner));
            addItem(menu, "tree_data_bridge", () -> dataBridge(model, owner, (DefaultMutableTreeNode) path.getLastPathComponent()));
        } else if (path.getPathCount() == 4) {
            // a table found by the scan: "OBJ<data object id>_<table#> (<data object id>)"
            final String[] found = path.getPathComponent(3).toString().substring(3).split("[_ ]");
            addItem(menu, "tree_unload_table", () -> unloadFoundTable(model, Long.parseLong(found[0]), Integer.parseInt(found[1])));
        } else {
            return null;
        }
        return menu;
    }

    private void addItem(JPopupMenu menu, String key, Runnable job) {
        JMenuItem item = new JMenuItem(bundle.getString(key));
        item.addActionListener(evt -> job.run());
        menu.add(item);
    }

    /** Runs a job off the event thread and shows its outcome. */
    private void runJob(final Callable<String> job) {
        setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                return job.call();
            }

            @Override
            protected void done() {
                setCursor(null);
                String message;
                try {
                    message = get();
                } catch (Exception e) {
                    log.error("Job failed", e);
                    message = bundle.getString("tree_job_failed") + " " + e.getCause();
                }
                JOptionPane.showMessageDialog(Database_tree_viewer.this, message, bundle.getString("production_name"), JOptionPane.INFORMATION_MESSAGE);
            }
        }.execute();
    }

    /** Unloads the table's rows to its data file, capped by the licence row limit. */
    void unloadTable(final DbRecoverer model, final String owner, final String table) {
        unload(model, owner + "." + table, model.getDataDirPath(), () -> model.unloadByTemplatePair(owner, table));
    }

    /**
     * Unloads a table found by the scan (data object id, table#) with its scanned column types to
     * the data file named as its template, db.objN[_T].dat, capped by the licence row limit.
     */
    void unloadFoundTable(final DbRecoverer model, final long dataObjId, final int tabNo) {
        final String name = "obj" + dataObjId + (tabNo != 0 ? "_" + tabNo : "");
        final File file = new File(model.resolveFilePath(model.getCurrentDbName(), name));
        unload(model, name.toUpperCase(), file.getPath(), () -> {
            model.unloadObject(model.getTableRowCount(dataObjId, tabNo), dataObjId, tabNo, file.getPath(), null, tabNo != 0, null, null, null);
            return file.isFile();
        });
    }

    private void unload(final DbRecoverer model, final String table, final String written, final Callable<Boolean> job) {
        runJob(() -> {
            model.setDbVersion(AppConfig.checkLicenceLevel());
            boolean ok = job.call();
            return (ok ? bundle.getString("tree_unload_done") : bundle.getString("tree_job_failed"))
                    + " " + table + "\n" + written;
        });
    }

    /** Writes the DDL of every section for the user through SchemaDdlExporter. */
    void exportDdl(final DbRecoverer model, final String owner) {
        runJob(() -> {
            SchemaDdlExporter exporter = new SchemaDdlExporter(model.getSqlitePath() + ".db", owner,
                    Arrays.asList("usertablespace", "table", "index", "constraint", "sp", "sequence", "synonyml", "dblink"),
                    Arrays.asList("view", "trigger"));
            boolean ok = exporter.exportDdl();
            return ok ? bundle.getString("tree_ddl_done") + "\n" + exporter.getCanonicalOutputPath() : bundle.getString("tree_job_failed");
        });
    }

    /**
     * Asks for the target Oracle database and sends the user's tables through the data bridge;
     * its events are shown in a text window.
     */
    void dataBridge(final DbRecoverer model, final String owner, DefaultMutableTreeNode userNode) {
        JTextField url = new JTextField("jdbc:oracle:thin:@//localhost:1521/ORCL");
        JTextField user = new JTextField();
        JPasswordField password = new JPasswordField();
        JTextField suffix = new JTextField();
        JTextField tablespace = new JTextField();
        JPanel form = new JPanel(new GridLayout(5, 2, 6, 6));
        for (Object[] row : new Object[][] {{"tree_bridge_url", url}, {"tree_bridge_user", user}, {"tree_bridge_password", password},
                {"tree_bridge_suffix", suffix}, {"tree_bridge_tablespace", tablespace}}) {
            form.add(new javax.swing.JLabel(bundle.getString((String) row[0])));
            form.add((java.awt.Component) row[1]);
        }
        if (JOptionPane.showConfirmDialog(this, form, bundle.getString("tree_data_bridge"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION) {
            return;
        }
        ArrayList<String> tables = new ArrayList<>();
        for (int i = 0; i < userNode.getChildCount(); i++) {
            tables.add(userNode.getChildAt(i).toString());
        }
        String connectionName = user.getText().trim() + "@" + url.getText().trim();
        ObjectRegistry.entries.put(connectionName, new DbConnectionInfo(user.getText().trim(), new String(password.getPassword()), url.getText().trim()));
        AppState.appModel = model;
        final JTextArea events = new JTextArea(20, 70);
        events.setEditable(false);
        JFrame window = new JFrame(bundle.getString("tree_data_bridge") + " " + owner);
        window.getContentPane().add(new JScrollPane(events));
        window.pack();
        window.setLocationRelativeTo(this);
        window.setVisible(true);
        SchemaDataBridge bridge = new SchemaDataBridge(owner, connectionName, suffix.getText().trim(),
                tablespace.getText().trim(), tables, SchemaDataBridge.DEFAULT_THREAD_COUNT);
        bridge.setListener(new SchemaDataBridge.SchemaDataBridgeListener() {
            private void show(String line) {
                SwingUtilities.invokeLater(() -> events.append(line + "\n"));
            }

            public void onWorkerTableStarted(int w, String t) { show(t + ": started"); }
            public void onWorkerTableCompleted(int w, String t, long rows, double s) { show(t + ": " + rows + " rows, " + s + " s"); }
            public void onWorkerTableFailed(int w, String t, String error) { show(t + ": failed: " + error); }
            public void onWorkerTableSkipped(int w, String t, long rows, double s) { show(t + ": skipped after " + rows + " rows"); }
            public void onWorkerStatusChanged(int w, String status) { }
            public void onWorkerRowCountUpdated(int w, long rows) { }
            public void onAllWorkersCompleted() { show("All tables done."); }
            public void onGlobalStatsUpdated(int done, int failed, int skipped, long rows) { }
        });
        try {
            bridge.initialize();
            bridge.start();
        } catch (Exception e) {
            events.append(bundle.getString("tree_job_failed") + " " + e.getMessage() + "\n");
        }
    }

    /**
     * Shows the first rows of the table's unloaded data file. The CLOB and BLOB columns get the LOB
     * viewer on Enter and on a double click.
     */
    void viewRows(final DbRecoverer model, final String owner, final String table) {
        try {
            ArrayList<String> names = new ArrayList<>();
            LinkedList<LobColumn> lobColumns = new LinkedList<>();
            long dataObj = AppConfig.currentLobObjectId;
            String sql = "select c.dbr_name, c.dbr_type from dbr_col c, dbr_obj o, dbr_user u where c.dbr_obj = o.dbr_obj"
                    + " and o.dbr_owner = u.dbr_user and u.dbr_name = ? and o.dbr_name = ? order by c.dbr_col";
            try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + model.getSqlitePath() + ".db");
                 PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, owner);
                ps.setString(2, table);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        if (LOB_TYPES.contains(rs.getLong(2))) {
                            LobColumn lc = new LobColumn();
                            lc.columnIndex = names.size();
                            lobColumns.add(lc);
                        }
                        names.add(rs.getString(1));
                    }
                }
                try (PreparedStatement ps2 = conn.prepareStatement("select t.dbr_dataobj from dbr_tab t, dbr_obj o, dbr_user u"
                        + " where t.dbr_obj = o.dbr_obj and o.dbr_owner = u.dbr_user and u.dbr_name = ? and o.dbr_name = ?")) {
                    ps2.setString(1, owner);
                    ps2.setString(2, table);
                    try (ResultSet rs = ps2.executeQuery()) {
                        if (rs.next()) {
                            dataObj = rs.getLong(1);
                        }
                    }
                }
            }
            DefaultTableModel rows = new DefaultTableModel(names.toArray(), 0) {
                @Override
                public boolean isCellEditable(int row, int column) {
                    return false;
                }
            };
            // the unload names its file after the template's keys, which are lower case
            File dataFile = new File(model.resolveFilePath(owner.toLowerCase(), table.toLowerCase()));
            try (BufferedReader in = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
                String line;
                while ((line = in.readLine()) != null && rows.getRowCount() < VIEW_ROW_LIMIT) {
                    List<String> values = splitRow(line);
                    for (LobColumn lc : lobColumns) {
                        if (lc.columnIndex < values.size() && !values.get(lc.columnIndex).isEmpty()) {
                            lc.valuesByRow.put(rows.getRowCount(), values.get(lc.columnIndex));
                        }
                    }
                    rows.addRow(values.toArray());
                }
            }
            final JTable view = new JTable(rows);
            final long lobObject = dataObj;
            final LobAbstractAction lobAction = new LobAbstractAction(lobColumns) {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // the object whose LOB settings (dbr_lob_info) LobExtractor looks up, as the unload sets it
                    AppConfig.currentLobObjectId = lobObject;
                    super.actionPerformed(e);
                }
            };
            view.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "lob");
            view.getActionMap().put("lob", lobAction);
            view.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (e.getClickCount() == 2) {
                        lobAction.actionPerformed(new java.awt.event.ActionEvent(view, java.awt.event.ActionEvent.ACTION_PERFORMED, "lob"));
                    }
                }
            });
            JFrame window = new JFrame(owner + "." + table + "  " + dataFile.getAbsolutePath());
            JScrollPane scroll = new JScrollPane(view);
            scroll.setPreferredSize(new Dimension(800, 400));
            window.getContentPane().add(scroll);
            window.pack();
            window.setLocationRelativeTo(this);
            window.setVisible(true);
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, bundle.getString("tree_no_rows") + "\n" + e.getMessage(), bundle.getString("production_name"), JOptionPane.WARNING_MESSAGE);
        }
    }

    /** Splits a data-file line at spaces outside double quotes; "" inside quotes is one quote. */
    static List<String> splitRow(String line) {
        List<String> values = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false, any = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                    cur.append('"');
                    i++;
                } else {
                    quoted = !quoted;
                }
                any = true;
            } else if (c == ' ' && !quoted) {
                if (any || cur.length() > 0) {
                    values.add(cur.toString());
                }
                cur.setLength(0);
                any = false;
            } else {
                cur.append(c);
            }
        }
        if (any || cur.length() > 0) {
            values.add(cur.toString());
        }
        return values;
    }

    /**
     * The program's start: the main window with the tree and the datafile list, and the recovery
     * wizard opened from it.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            JFrame parent = new JFrame(ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("production_name"));
            Database_tree_viewer viewer = new Database_tree_viewer();
            DBRMainPanel mainPanel = new DBRMainPanel();
            AppState.panel = viewer;
            AppState.mainPanel = mainPanel;
            AppState.frame = parent;
            JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, viewer, mainPanel);
            split.setDividerLocation(320);
            parent.getContentPane().add(split);
            parent.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            parent.setSize(1000, 650);
            parent.setLocationRelativeTo(null);
            parent.setVisible(true);
            parent.setEnabled(false);
            MainFrame wizard = new MainFrame();
            wizard.setParentFrame(parent);
        });
    }
}
