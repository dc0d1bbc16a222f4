package com.solsara.gui.core.asm;

import javax.swing.table.DefaultTableModel;

/**
 * The rows of the ASM clone dialog: a check box, the ASM file number, the start and end offset
 * in bytes, and the full ASM path. Only the check box can be edited.
 */
public class AsmFileTableModel extends DefaultTableModel {
    private static final Class<?>[] TYPES = {Boolean.class, Integer.class, Long.class, Long.class, String.class};

    public AsmFileTableModel() {
        super(new Object[] {"Clone", "File#", "Start", "End", "ASM file"}, 0);
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return TYPES[column];
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column == 0;
    }
}
