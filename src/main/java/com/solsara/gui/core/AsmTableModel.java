package com.solsara.gui.core;

/**
 * The datafile rows of card 4 in ASM mode: the DbfTableModel columns plus a check box in column 5
 * that selects the row for loading.
 */
public class AsmTableModel extends DbfTableModel {

    public AsmTableModel() {
        addColumn("Load");
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return column == 5 ? Boolean.class : super.getColumnClass(column);
    }
}
