/*
 * SQL console panel made up of an RSyntaxTextArea editor, Execute and Clear buttons, a status
 * label and a caret-position label. runQuery takes the selection, or the whole text if nothing is
 * selected, disables Execute and runs the engine from the supplier on a SwingWorker thread. On the
 * event thread it then hands the result to the consumer and writes the status, and it re-enables
 * Execute in a finally block. The panel is also the SearchListener of lazily built find and
 * replace dialogs, which it serves by running SearchEngine on the editor.
 */
package com.solsara.gui.core.dumpreader;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import solsara.DumpSqlExecutor;
import solsara.SqlResult;

import org.fife.rsta.ui.search.FindDialog;
import org.fife.rsta.ui.search.ReplaceDialog;
import org.fife.rsta.ui.search.SearchEvent;
import org.fife.rsta.ui.search.SearchListener;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.fife.ui.rtextarea.SearchResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dump 模式的 SQL 查询控制台：RSyntaxTextArea 编辑 + 执行按钮/快捷键 + 进度 + 结果回调。
 */
public final class SqlQueryPanel extends JPanel implements SearchListener {
    private static final long serialVersionUID = 1L;

    /**
     * Called on the worker thread for each query; a null return becomes an error result, and an
     * exception shows its cause in the status label.
     */
    @FunctionalInterface
    public interface SqlEngineSupplier {
        DumpSqlExecutor get() throws Exception;
    }

    private static final Logger logger = LoggerFactory.getLogger(SqlQueryPanel.class);
    /**
     * Maximum length of the whitespace-collapsed SQL that is written to the log.
     */
    private static final int SQL_LOG_PREVIEW_LIMIT = 240;

    private final ResourceBundle bundle;
    private final SqlEngineSupplier engineSupplier;
    /**
     * Gets every result the engine returns, error results included, on the event thread; it is not
     * called when the worker throws.
     */
    private final Consumer<SqlResult> resultConsumer;

    private final RSyntaxTextArea editor;
    private final JButton execute;
    private final JButton clear;
    private final JLabel cursorPos;
    private final JLabel status;

    /** rsta-find-replace 查找 / 替换弹窗（懒初始化，作用于 {@link #editor}）。 */
    private FindDialog findDialog;
    private ReplaceDialog replaceDialog;

    public SqlQueryPanel(ResourceBundle b, SqlEngineSupplier engine,
                         Consumer<SqlResult> onResult) {
        this.bundle = b;
        this.engineSupplier = engine;
        this.resultConsumer = onResult;

        // Sets the editor's preferred size to 8 rows by 80 columns.
        editor = new RSyntaxTextArea(8, 80);
        editor.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_SQL);
        editor.setCodeFoldingEnabled(true);
        editor.setAntiAliasingEnabled(true);
        editor.setTabSize(4);
        // Tabs are typed as spaces, four to each tab stop.
        editor.setTabsEmulated(true);
        editor.setHighlightCurrentLine(true);
        editor.setBracketMatchingEnabled(true);
        editor.setAnimateBracketMatching(false);
        Font f = new Font("Monospaced", Font.PLAIN, 14);
        editor.setFont(f);
        editor.setText(b.getString("dumpreader_sql_placeholder"));

        execute = new JButton(b.getString("dumpreader_sql_execute"));
        execute.addActionListener(e -> runQuery());

        clear = new JButton(b.getString("dumpreader_sql_clear"));
        clear.addActionListener(e -> editor.setText(""));

        // This fixed text is shown until the caret first moves; after that the bundle pattern
        // formats the label.
        cursorPos = new JLabel(" Ln 1, Col 1 ");
        cursorPos.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

        status = new JLabel(" ");
        status.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

        // The buttons and labels must already exist here, because buildLayout adds them and the
        // listeners refer to them.
        buildLayout();
        bindShortcuts();
        wireCursorPosUpdates();
    }

    private void buildLayout() {
        setLayout(new BorderLayout(0, 4));
        RTextScrollPane scroll = new RTextScrollPane(editor);
        scroll.setLineNumbersEnabled(true);
        scroll.setFoldIndicatorEnabled(true);

        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
        toolbar.add(execute);
        toolbar.add(clear);

        JPanel footer = new JPanel(new BorderLayout());
        footer.add(toolbar, BorderLayout.WEST);
        footer.add(status, BorderLayout.CENTER);
        footer.add(cursorPos, BorderLayout.EAST);

        add(scroll, BorderLayout.CENTER);
        add(footer, BorderLayout.SOUTH);
    }

    private void bindShortcuts() {
        // 执行：Ctrl+Enter 与 F5。
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_DOWN_MASK),
             "dbr.sql.execute", this::runQuery);
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
             "dbr.sql.execute.f5", this::runQuery);
        // 查找 / 替换（Ctrl+F / Ctrl+H）。
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK),
             "dbr.sql.find", this::showFindDialog);
        bind(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.CTRL_DOWN_MASK),
             "dbr.sql.replace", this::showReplaceDialog);
    }

    /**
     * Registers the key in the editor's focused-state input map, so the shortcuts work only while
     * the editor has focus. The string key links the input map to the action map, and binding the
     * same key again replaces the earlier action.
     */
    private void bind(KeyStroke ks, String key, Runnable action) {
        editor.getInputMap().put(ks, key);
        editor.getActionMap().put(key, new AbstractAction() {
            private static final long serialVersionUID = 1L;
            @Override public void actionPerformed(ActionEvent e) { action.run(); }
        });
    }

    private void wireCursorPosUpdates() {
        editor.addCaretListener(e -> {
            try {
                int pos = e.getDot();
                int ln = editor.getLineOfOffset(pos);
                int col = pos - editor.getLineStartOffset(ln);
                cursorPos.setText(MessageFormat.format(
                    bundle.getString("dumpreader_sql_cursor_pos"), ln + 1, col + 1));
            } catch (javax.swing.text.BadLocationException ignored) { /* 偶发，忽略 */ }
        });
    }

    /** 用一段 SQL 替换编辑区内容。 */
    public void setSqlText(String sql) {
        // Null clears the editor, and the caret is moved to the end of the new text.
        editor.setText(sql == null ? "" : sql);
        editor.setCaretPosition(editor.getDocument().getLength());
    }

    /**
     * Appends sql after a blank line: "A" becomes "A\n\nB", "A\n" also becomes "A\n\nB", and text
     * that already ends in "\n\n" gets no extra newline. An empty editor takes sql as is, and null
     * or empty sql changes nothing.
     */
    public void appendSqlText(String sql) {
        if (sql == null || sql.isEmpty()) {
            return;
        }
        String current = editor.getText();
        if (current == null) {
            current = "";
        }
        StringBuilder sb = new StringBuilder(current);
        if (!current.isEmpty()) {
            if (!current.endsWith("\n")) {
                sb.append('\n');
            }
            if (!sb.toString().endsWith("\n\n")) {
                sb.append('\n');
            }
        }
        sb.append(sql);
        editor.setText(sb.toString());
        editor.setCaretPosition(editor.getDocument().getLength());
    }

    /** 把光标焦点给到 SQL 编辑区。 */
    public void focusEditor() {
        editor.requestFocusInWindow();
    }

    /**
     * Returns null when the panel is not inside a Frame, and the dialogs are then created with a
     * null owner.
     */
    private java.awt.Frame ownerFrame() {
        java.awt.Window w = SwingUtilities.getWindowAncestor(this);
        return (w instanceof java.awt.Frame) ? (java.awt.Frame) w : null;
    }

    /**
     * The dialog is built once and reused; an open replace dialog is hidden first so only one of
     * the two is visible at a time.
     */
    private void showFindDialog() {
        if (findDialog == null) {
            findDialog = new FindDialog(ownerFrame(), this);
            findDialog.setModalityType(java.awt.Dialog.ModalityType.MODELESS);
        }
        if (replaceDialog != null && replaceDialog.isVisible()) {
            replaceDialog.setVisible(false);
        }
        findDialog.setVisible(true);
    }

    private void showReplaceDialog() {
        if (replaceDialog == null) {
            replaceDialog = new ReplaceDialog(ownerFrame(), this);
            replaceDialog.setModalityType(java.awt.Dialog.ModalityType.MODELESS);
        }
        if (findDialog != null && findDialog.isVisible()) {
            findDialog.setVisible(false);
        }
        replaceDialog.setVisible(true);
    }

    // ---- SearchListener：驱动 rsyntaxtextarea 搜索引擎 ----------------
    @Override
    public void searchEvent(SearchEvent e) {
        // Event types other than these four are ignored. A miss on find, replace or replace-all
        // shows not-found, a successful replace-all shows the count, and mark-all or a successful
        // find or replace leaves the status as it was.
        SearchEvent.Type type = e.getType();
        SearchContext context = e.getSearchContext();
        SearchResult result;
        switch (type) {
            case MARK_ALL:
                result = SearchEngine.markAll(editor, context);
                break;
            case FIND:
                result = SearchEngine.find(editor, context);
                break;
            case REPLACE:
                result = SearchEngine.replace(editor, context);
                break;
            case REPLACE_ALL:
                result = SearchEngine.replaceAll(editor, context);
                break;
            default:
                return;
        }
        if (!result.wasFound() && type != SearchEvent.Type.MARK_ALL) {
            status.setText(MessageFormat.format(
                bundle.getString("dumpreader_sql_search_not_found"),
                context.getSearchFor()));
        } else if (type == SearchEvent.Type.REPLACE_ALL) {
            status.setText(MessageFormat.format(
                bundle.getString("dumpreader_sql_replace_count"),
                result.getCount()));
        }
    }

    /**
     * Required by SearchListener; returns the editor's current selection.
     */
    @Override
    public String getSelectedText() {
        return editor.getSelectedText();
    }

    private void runQuery() {
        // Keyboard shortcuts bypass the button's disabled state, so this check stops a second
        // query from starting while one is still running.
        if (!execute.isEnabled()) {
            return;
        }
        // 有选区时优先执行选区；否则执行整段文本。
        String selected = editor.getSelectedText();
        // A selection made only of whitespace counts as no selection, and the whole text is run
        // instead.
        final String sqlText = (selected != null && !selected.isBlank())
            ? selected : editor.getText();
        if (sqlText == null || sqlText.isBlank()) {
            return;
        }
        final String sqlSummary = summarizeSql(sqlText);
        logger.info("SQL panel execute requested: chars={}, selectedText={}, sql={}",
            sqlText.length(), selected != null && !selected.isBlank(), sqlSummary);
        // Disabled before the worker starts; the finally block in done turns it back on whatever
        // the outcome.
        execute.setEnabled(false);
        status.setText(bundle.getString("dumpreader_sql_running"));

        new SwingWorker<SqlResult, Void>() {
            @Override protected SqlResult doInBackground() throws Exception {
                // The supplier runs off the event thread, so a slow engine lookup does not freeze
                // the UI.
                DumpSqlExecutor eng = engineSupplier.get();
                if (eng == null) {
                    return SqlResult.error(bundle.getString("dumpreader_sql_no_session"));
                }
                return eng.execute(sqlText);
            }
            @Override protected void done() {
                try {
                    // done runs after doInBackground has finished, so get returns at once.
                    SqlResult r = get();
                    resultConsumer.accept(r);
                    if (r.isError()) {
                        logger.warn("SQL panel execute failed: error={}, sql={}",
                            r.getErrorMessage(), sqlSummary);
                        status.setText(MessageFormat.format(
                            bundle.getString("dumpreader_sql_error"), r.getErrorMessage()));
                    } else {
                        logger.info("SQL panel execute completed: rows={}, elapsedMs={}, truncated={}, sql={}",
                            r.getRows().size(), r.getElapsedMs(), r.isTruncated(), sqlSummary);
                        // A note is appended to the row-count status only when the result reports
                        // truncation.
                        String trunc = r.isTruncated() ? " "
                            + MessageFormat.format(bundle.getString("dumpreader_sql_truncated"),
                                  5000) : "";
                        status.setText(MessageFormat.format(
                            bundle.getString("dumpreader_sql_status"),
                            r.getRows().size(), r.getElapsedMs()) + trunc);
                    }
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    logger.warn("SQL panel execute interrupted: sql={}", sqlSummary, ex);
                    status.setText(ex.getMessage());
                } catch (ExecutionException ex) {
                    // An exception from the supplier or from execute arrives wrapped; its cause's
                    // message goes to the status label, and the consumer is not called.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    logger.error("SQL panel execute crashed: sql={}", sqlSummary, cause);
                    status.setText(cause.getMessage());
                } finally {
                    execute.setEnabled(true);
                }
            }
        }.execute();
    }

    /**
     * Collapses each run of whitespace into one space and trims the ends, then cuts the text to
     * 240 characters plus "..."; a 300-character query is logged as 243 characters.
     */
    private static String summarizeSql(String sql) {
        String normalized = sql == null ? "" : sql.replaceAll("\\s+", " ").trim();
        if (normalized.length() <= SQL_LOG_PREVIEW_LIMIT) {
            return normalized;
        }
        return normalized.substring(0, SQL_LOG_PREVIEW_LIMIT) + "...";
    }
}
