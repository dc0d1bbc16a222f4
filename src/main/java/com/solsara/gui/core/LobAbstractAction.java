/*
 * Swing action that, when fired from a JTable, checks whether the selected cell's column is one of
 * the LOB column descriptors given at construction and, if so, opens an HTML dialog for that cell.
 * The stored raw value is written into a lazily created LobExtractor; when it yields text, the
 * dialog shows that text followed by the extractor's path and summary, otherwise the raw value
 * itself.
 */
package com.solsara.gui.core;

import com.solsara.gui.core.general.GeneralHtmlViewDialog;

import java.awt.event.ActionEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JTable;

import solsara.AppConfig;
import solsara.LobColumn;
import solsara.LobExtractor;

/**
 * Shows the LOB value of the selected table cell.
 */
class LobAbstractAction extends AbstractAction {

    private LinkedList columns = null;
    private LobExtractor extractor = null;

    LobAbstractAction(LinkedList columns) {
        this.columns = columns;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JTable table = (JTable) e.getSource();
        int mainRow = table.getSelectedRow();
        int mainColumn = table.getSelectedColumn();
        // Stored 1-based, so column 0 becomes 1; with no selection getSelectedColumn returns -1,
        // giving 0.
        AppConfig.currentLobColumnNo = mainColumn + 1;

        LobColumn lc = null;
        boolean isLobColumn = false;
        Iterator iterator = columns.iterator();
        while (iterator.hasNext()) {
            lc = (LobColumn) iterator.next();
            // Matches on the view column index; the first descriptor with that index wins, and lc
            // keeps it after the break for the lookup below.
            if (lc.columnIndex == mainColumn) {
                isLobColumn = true;
                break;
            }
        }

        // Columns that match no descriptor do nothing at all, not even show a dialog.
        if (isLobColumn) {
            // Boxed so the map lookup uses an Integer key; rows with no entry get the no-data
            // message instead.
            Integer mainRowObject = mainRow;
            String title = ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("lob_quick_viewer");
            if (lc.valuesByRow.containsKey(mainRowObject)) {
                String lobValue = (String) lc.valuesByRow.get(mainRowObject);
                // Created on first use and reused by every later invocation of this action.
                if (extractor == null) {
                    extractor = new LobExtractor();
                }
                extractor.writeValue(lobValue);

                String lobResult = extractor.getLobText();
                StringBuilder htmlBuilder = new StringBuilder(1024);
                // A null extracted text means the raw stored value is shown as it is, with no path
                // or summary.
                if (lobResult == null) {
                    htmlBuilder.append(lobValue);
                } else {
                    htmlBuilder.append(lobResult);

                    htmlBuilder.append(extractor.getLobPath());
                    htmlBuilder.append(extractor.getLobSummary());
                }
                new GeneralHtmlViewDialog(title, table, htmlBuilder.toString()).setVisible(true);
            } else {
                new GeneralHtmlViewDialog(title, table,
                        ResourceBundle.getBundle("com/solsara/gui/locales/Bundle")
                        .getString("lob_column_has_no_data")).setVisible(true);
            }
        }
    }
}
