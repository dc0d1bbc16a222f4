/*
 * Builds a hex CLOB locator whose text is stored inline as UTF-16BE and files it under row 0 of a
 * LobColumn. It then selects the matching cell of a two-column JTable and fires LobAbstractAction
 * on the event thread. The test polls the open windows for a visible GeneralHtmlViewDialog and
 * checks that its editor pane holds both the text and the LOB id from the locator.
 */
package com.solsara.gui.core;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.solsara.gui.core.general.GeneralHtmlViewDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import solsara.HexUtil;
import solsara.LobColumn;

/** The LOB viewer of a data table (run under xvfb-run): a CLOB cell opens the HTML dialog with its text. */
class LobAbstractActionTest {

    @Test
    void aClobValueOpensTheDialogWithItsText() throws Exception {
        // On a headless JVM the test is skipped rather than failed.
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        // Nine characters in UTF-16BE give 18 bytes, so the length field formatted below is
        // "0012".
        byte[] text = "Hello LOB".getBytes(StandardCharsets.UTF_16BE);
        // locator: length, version, flags (0x02 CLOB), byte length, LOB id; inode: flag 0x09 (valid, data in row)
        String locator = "0036" + "0001" + "020C8000" + "0002" + "00000001000000000042"
            + "0022" + "09" + "00" + "00000000" + String.format("%04X", text.length) + "000000000000"
            + HexUtil.bytes2HexString(text);
        LobColumn column = new LobColumn();
        column.columnIndex = 1;
        // Key 0 is the row and columnIndex 1 is the DOC column, matching the cell selected before
        // the action runs.
        column.valuesByRow.put(0, locator);
        LinkedList columns = new LinkedList();
        columns.add(column);
        JTable table = new JTable(new Object[][] {{"1", "(CLOB)"}}, new Object[] {"ID", "DOC"});
        SwingUtilities.invokeAndWait(() -> table.changeSelection(0, 1, false, false));
        // invokeLater keeps the test thread free to poll for the dialog even if actionPerformed
        // blocks while showing it.
        SwingUtilities.invokeLater(() -> new LobAbstractAction(columns).actionPerformed(new ActionEvent(table, 0, "lob")));
        GeneralHtmlViewDialog dialog = null;
        // At most 100 checks, 50 ms apart, roughly five seconds, before the assertion below
        // reports no dialog.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                if (w instanceof GeneralHtmlViewDialog && w.isVisible()) {
                    dialog = (GeneralHtmlViewDialog) w;
                }
            }
        }
        assertTrue(dialog != null, "no LOB dialog");
        String html = pane(dialog).getText();
        // The text is read before dispose so the pane's content is still in place.
        SwingUtilities.invokeAndWait(dialog::dispose);
        assertTrue(html.contains("Hello LOB") && html.contains("00000001000000000042"), html);
    }

    /**
     * Depth-first search that returns the first JEditorPane found, or null when the tree holds
     * none.
     */
    private static JEditorPane pane(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JEditorPane) {
                return (JEditorPane) child;
            }
            if (child instanceof Container) {
                JEditorPane p = pane((Container) child);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }
}
