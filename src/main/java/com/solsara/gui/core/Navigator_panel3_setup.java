/*
 * Builds a six-row form of labelled fields and copies the character sets, byte order and version
 * choice into the RecoverySettings given by setDBRData whenever one of those four combos changes.
 * Block size and offset are never copied here; callers read them through the two getters. Until
 * setDBRData has run, setupCharacterEncoding returns at once, so choices made earlier reach the
 * settings only at its next call.
 */
package com.solsara.gui.core;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Card 3 of the recovery wizard: the defaults for the datafiles of card 4 (block size and header
 * offset, read by MainFrame) and the settings this card writes into RecoverySettings itself:
 * character sets, byte order and the Oracle version (RecoverySettings.blockSize; -1 = read from
 * the file headers).
 */
public class Navigator_panel3_setup extends JPanel {
    /**
     * Both charset combos are made editable, so these lists are suggestions and a typed name is
     * passed on as entered, apart from trimming.
     */
    static final String[] CHARSETS = {"UTF8", "AL32UTF8", "ZHS16GBK", "JA16SJIS", "KO16MSWIN949", "WE8MSWIN1252", "WE8ISO8859P1", "US7ASCII"};
    static final String[] WIDE_CHARSETS = {"UTF16", "AL16UTF16", "UTF8"};
    /**
     * -1 comes first, so a new combo starts on the "read from headers" choice, and every entry is
     * an Integer, which the cast in setupCharacterEncoding relies on.
     */
    static final Object[] DB_VERSIONS = {-1, 7, 8, 9, 10, 11, 12, 18, 19, 21, 23, 26};

    /**
     * A JComboBox selects its first item, so 8192 is the default block size even though the rest
     * are in ascending order.
     */
    private final JComboBox<Integer> comboBox_blockSize = new JComboBox<>(new Integer[] {8192, 2048, 4096, 16384, 32768});
    private final JTextField textField_offset = new JTextField("0");
    private final JComboBox<String> comboBox_charset = new JComboBox<>(CHARSETS);
    private final JComboBox<String> comboBox_wideCharset = new JComboBox<>(WIDE_CHARSETS);
    private final JComboBox<String> comboBox_byteOrder;
    private final JComboBox<Object> comboBox_dbVersion = new JComboBox<>(DB_VERSIONS);
    /**
     * Six rows of two columns match the six addRow calls, each of which fills one label cell and
     * then one field cell.
     */
    private final JPanel form = new JPanel(new GridLayout(6, 2, 8, 8));
    private RecoverySettings dbrData = null;

    public Navigator_panel3_setup() {
        super(new BorderLayout());
        add(form, BorderLayout.NORTH);
        ResourceBundle bundle = ResourceBundle.getBundle("com/solsara/gui/locales/Bundle");
        setBorder(BorderFactory.createTitledBorder(bundle.getString("navigator_panel3_title")));
        comboBox_byteOrder = new JComboBox<>(new String[] {bundle.getString("navigator_panel3_little_endian"), bundle.getString("navigator_panel3_big_endian")});
        comboBox_charset.setEditable(true);
        comboBox_wideCharset.setEditable(true);
        comboBox_dbVersion.setRenderer(new javax.swing.DefaultListCellRenderer() {
            @Override
            public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index, boolean selected, boolean focus) {
                // Only the displayed text changes; the item stays Integer -1, which is the value
                // setupCharacterEncoding hands on.
                Object shown = Integer.valueOf(-1).equals(value) ? bundle.getString("navigator_panel3_version_from_headers") : value;
                return super.getListCellRendererComponent(list, shown, index, selected, focus);
            }
        });
        addRow(bundle.getString("navigator_panel3_block_size"), comboBox_blockSize);
        addRow(bundle.getString("navigator_panel3_offset"), textField_offset);
        addRow(bundle.getString("navigator_panel3_charset"), comboBox_charset);
        addRow(bundle.getString("navigator_panel3_wide_charset"), comboBox_wideCharset);
        addRow(bundle.getString("navigator_panel3_byte_order"), comboBox_byteOrder);
        addRow(bundle.getString("navigator_panel3_db_version"), comboBox_dbVersion);
        // Every listener runs the same full copy, so a change to any one combo rewrites all five
        // settings from the current screen state.
        comboBox_charset.addActionListener(evt -> setupCharacterEncoding());
        comboBox_wideCharset.addActionListener(evt -> setupCharacterEncoding());
        comboBox_byteOrder.addActionListener(evt -> setupCharacterEncoding());
        comboBox_dbVersion.addActionListener(evt -> setupCharacterEncoding());
    }

    private void addRow(String label, java.awt.Component field) {
        form.add(new JLabel(label));
        form.add(field);
    }

    public void setDBRData(RecoverySettings dbrData) {
        this.dbrData = dbrData;
    }

    /**
     * Writes the character sets, byte order and Oracle version shown on this card into
     * RecoverySettings. MainFrame calls it when card 2 is left; every change on this card calls it
     * again.
     */
    public void setupCharacterEncoding() {
        if (dbrData == null) {
            return;
        }
        // Trimming drops spaces typed into the editable combos, e.g. " AL32UTF8 " becomes
        // "AL32UTF8".
        String charset = String.valueOf(comboBox_charset.getSelectedItem()).trim();
        dbrData.setCharsetName(charset);
        dbrData.setCharacterEncoding(charset);
        dbrData.setWideCharsetName(String.valueOf(comboBox_wideCharset.getSelectedItem()).trim());
        // Index 1 is the second entry built in the constructor, the big-endian label; any other
        // index, including -1, gives little-endian.
        dbrData.setBigEndian(comboBox_byteOrder.getSelectedIndex() == 1);
        dbrData.setBlockSize((Integer) comboBox_dbVersion.getSelectedItem());
    }

    public JComboBox getComboBox_blockSize() {
        return comboBox_blockSize;
    }

    public JTextField getTextField_offset() {
        return textField_offset;
    }
}
