package com.solsara.gui.core;

import javax.swing.table.DefaultTableModel;

/**
 * The datafile rows of card 4: path, block size, offset of the header, and the optional
 * tablespace number and relative file number that DbRecoverer uses when a header is unreadable.
 */
public class DbfTableModel extends DefaultTableModel {

    public DbfTableModel() {
        super(new Object[] {"Datafile", "Block size", "Offset", "Tablespace#", "Relative file#"}, 0);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return column == 0 ? String.class : Object.class;
    }

    /** The path is fixed; the other columns may be edited. */
    @Override
    public boolean isCellEditable(int row, int column) {
        return column != 0;
    }
}
