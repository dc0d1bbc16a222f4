package com.solsara.gui.core;

import java.util.Enumeration;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.table.JTableHeader;

import solsara.AsmActions;
import solsara.DatafileInfo;

/**
 * core business function: load data and control output to the corresponding
 * frame.
 *
 */
public class Navigator_panel4_files extends javax.swing.JPanel {

    private static final String PREF_LAST_DATA_FILE_DIRECTORY
            = "recovery_wizard_data_file_last_directory";

    /**
     * Per-user preferences under this class's package node, holding the last data file directory.
     */
    private static final java.util.prefs.Preferences PREFS
            = java.util.prefs.Preferences.userNodeForPackage(Navigator_panel4_files.class);

    /**
     * previous panel
     */
    private JPanel previousPanel = null;

    /**
     * container after this
     */
    private JPanel nextPanel = null;

    /**
     * main frame
     */
    private JFrame parentFrame = null;

    private RecoverySettings zrmData = null;

    private DbfTableModel dbfTableModel = null;

    private AsmTableModel asmTableModel = null;

    /**
     * flag variable to show mode
     */
    private boolean asmMode = false;

    private JComboBox blockSizeList = null;

    /**
     * Used as a set of paths already in the table: only the keys matter, and every value is dummy.
     * Shared by both table layouts.
     */
    private java.util.HashMap dbfFilesStoreMap = null;	// keep in order to avoid adding duplicate entries
    private final Object dummy = new Object();

    private Navigator_panel5_bootstrap panel_bts = null;

    private javax.swing.JTextArea msgBox = null;

    /**
     * Filled by the bootstrap worker and read by the UI poller, which tracks its progress by list
     * index.
     */
    private final java.util.ArrayList bootstrapMsgList = new java.util.ArrayList(128);

    private javax.swing.Timer bootstrapTextAreaTimer = null;

    /**
     * set default block size
     */
    private int default_BlockSize = 8192;

    private int default_Offset = 0;

    private javax.swing.JButton jButton_chooseFiles;

    private javax.swing.JButton jButton_loadExternalFileList;

    private javax.swing.JButton jButton_loadFiles;

    private javax.swing.JCheckBox jCheckBox_scan_base_tables;

    private javax.swing.JCheckBox jCheckBox_select_all_asm_files;

    private javax.swing.JLabel jLabel_pic;

    private javax.swing.JScrollPane jScrollPane1;

    private javax.swing.JTable jTable_dataFiles;

    public Navigator_panel4_files(Navigator_panel5_bootstrap panel_bts) {
        this.initComponents();
        this.blockSizeList = new JComboBox();
        // 8192 is added first, so it is the combo box's initial item.
        this.blockSizeList.addItem(8192);
        this.blockSizeList.addItem(2048);
        this.blockSizeList.addItem(4096);
        this.blockSizeList.addItem(16384);
        this.blockSizeList.addItem(32768);
        this.dbfFilesStoreMap = new java.util.HashMap(100);
        this.panel_bts = panel_bts;
        this.msgBox = this.panel_bts.getMessagePanel();
    }

    void initAsDBFMode() {
        this.asmMode = false;
        this.customizeMyJTable();
        this.jCheckBox_select_all_asm_files.setVisible(false);
        // Cleared together with the new empty model, so earlier paths do not block re-adding them.
        // initAsASMMode does not clear it.
        this.dbfFilesStoreMap.clear();
    }

    void initAsASMMode() {
        this.asmMode = true;
        // defaultEnabled makes the table rebuild and the ASM load happen only once. The first call
        // clears it; later calls only set asmMode and return, keeping the existing rows.
        if (RecoverySettings.defaultEnabled) {
            RecoverySettings.defaultEnabled = false;
        } else {
            return;
        }

        this.customizeMyJTableWithASM();

        this.loadASMFilesToFrontend();

        this.jCheckBox_select_all_asm_files.setVisible(true);
    }

    void setDefaultBlockSize(final int bs) {
        this.default_BlockSize = bs;
    }

    void setDefaultOffset(final int offset) {
        this.default_Offset = offset;
    }

    private void loadASMFilesToFrontend() {
        java.util.ArrayList asmFilesList = AsmActions.getAsmFileList();
        if (null == asmFilesList) {
            return;
        }

        if (!asmFilesList.isEmpty()) {
            java.util.Iterator iter = asmFilesList.iterator();
            DatafileInfo dbf = null;
            Integer offsetForASM = 0; // block offset = 0

            Boolean yesOrNo = false; // ASM files are unchecked by default
            Object[] tableRowData = null;
            while (iter.hasNext()) {
                dbf = (DatafileInfo) iter.next();

                // ASM files listed by AsmActions start with offset 0, no size or code page, and
                // unchecked. The '+' lines of a file list or the select-all box check them.
                tableRowData = new Object[]{dbf.fileFullPath, dbf.blockSize, offsetForASM, null, null, yesOrNo};
                asmTableModel.addRow(tableRowData);
                // Registering the path lets duplicates be skipped and lets '+' lines find this
                // row.
                dbfFilesStoreMap.put(tableRowData[0], dummy);
            }

            // Auto resize off keeps the fitted widths and lets the scroll pane scroll
            // horizontally.
            jTable_dataFiles.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
            this.fitTableColumns(this.jTable_dataFiles);
        }

        asmFilesList.clear();
    }

    public void setPreviousPanel(JPanel pre) {
        this.previousPanel = pre;
    }

    public void setNextPanel(JPanel next) {
        this.nextPanel = next;
    }

    public void setParentContainer(JFrame mf) {
        this.parentFrame = mf;
    }

    public void setDBRData(RecoverySettings zrmData) {
        this.zrmData = zrmData;
    }

    void setLoadButtonTextAsNonBootstrap() {
        this.jButton_loadFiles.setText(java.util.ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("navigator_panel4_files_scan_database"));
    }

    void setLoadButtonTextAsBootstrap() {
        this.jButton_loadFiles.setText(java.util.ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("navigator_panel4_files_load"));
    }

    void setChooseFileButtonTextAsASMMode() {
        this.jButton_chooseFiles.setText(java.util.ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("navigator_panel4_more_files"));
    }

    void setChooseFileButtonTextAsDBFMode() {
        this.jButton_chooseFiles.setText(java.util.ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("navigator_panel4_files_choose"));
    }

    /**
     * Disabling also unchecks the box, so setDbChecked never receives true from a disabled box.
     */
    void setScanBaseTablesCheckboxStatus(boolean enabled) {
        if (enabled) {
            this.jCheckBox_scan_base_tables.setEnabled(true);
        } else {
            this.jCheckBox_scan_base_tables.setSelected(false);
            this.jCheckBox_scan_base_tables.setEnabled(false);
        }
    }

    private void initComponents() {
        this.jLabel_pic = new javax.swing.JLabel();
        this.jButton_chooseFiles = new javax.swing.JButton();
        this.jButton_loadFiles = new javax.swing.JButton();
        this.jScrollPane1 = new javax.swing.JScrollPane();
        this.jTable_dataFiles = new javax.swing.JTable();
        this.jCheckBox_select_all_asm_files = new javax.swing.JCheckBox();
        this.jButton_loadExternalFileList = new javax.swing.JButton();
        this.jCheckBox_scan_base_tables = new javax.swing.JCheckBox();

        final java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("com/solsara/gui/locales/Bundle");

        this.jButton_chooseFiles.setText(bundle.getString("navigator_panel4_files_choose"));
        this.jButton_chooseFiles.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_chooseFilesActionPerformed(evt);
            }
        });

        this.jButton_loadFiles.setText(bundle.getString("navigator_panel4_files_load")); // NOI18N
        this.jButton_loadFiles.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                try {
                    jButton_loadFilesActionPerformed(evt);
                } catch (java.io.IOException e) {
                    // ActionListener cannot throw checked exceptions, so the IOException is
                    // rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
        });

        // Placeholder model; customizeMyJTable or customizeMyJTableWithASM replaces it before any
        // files are added.
        this.jTable_dataFiles.setModel(new javax.swing.table.DefaultTableModel(
                new Object[][]{
                    {},
                    {},
                    {},
                    {}
                },
                new String[]{}
        ));
        this.jTable_dataFiles.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTable_dataFilesMouseClicked(evt);
            }
        });
        this.jScrollPane1.setViewportView(this.jTable_dataFiles);

        this.jCheckBox_select_all_asm_files.setText(bundle.getString("asm_select_all_files")); // NOI18N
        this.jCheckBox_select_all_asm_files.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        this.jCheckBox_select_all_asm_files.setMargin(new java.awt.Insets(0, 0, 0, 0));
        this.jCheckBox_select_all_asm_files.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBox_select_all_asm_filesActionPerformed(evt);
            }
        });

        this.jButton_loadExternalFileList.setText(bundle.getString("navigator_panel4_external_dbf_load")); // NOI18N
        this.jButton_loadExternalFileList.setMaximumSize(new java.awt.Dimension(98, 27));
        this.jButton_loadExternalFileList.setMinimumSize(new java.awt.Dimension(98, 27));
        this.jButton_loadExternalFileList.setPreferredSize(new java.awt.Dimension(98, 27));
        this.jButton_loadExternalFileList.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_loadExternalFileListActionPerformed(evt);
            }
        });

        this.jCheckBox_scan_base_tables.setText(bundle.getString("text_navigator_scan_base_tables")); // NOI18N

        final javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGap(12, 12, 12)
                                                .addComponent(this.jLabel_pic, javax.swing.GroupLayout.PREFERRED_SIZE, 20, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 134, Short.MAX_VALUE)
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(this.jCheckBox_select_all_asm_files, javax.swing.GroupLayout.PREFERRED_SIZE, 111, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(this.jScrollPane1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 700, javax.swing.GroupLayout.PREFERRED_SIZE)))
                                        .addGroup(javax.swing.GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                                                .addContainerGap()
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                                                        .addComponent(this.jCheckBox_scan_base_tables, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        .addComponent(this.jButton_loadExternalFileList, javax.swing.GroupLayout.DEFAULT_SIZE, 128, Short.MAX_VALUE))
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(this.jButton_chooseFiles)
                                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(this.jButton_loadFiles)))
                                .addGap(55, 55, 55))
        );

        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[]{this.jButton_chooseFiles, this.jButton_loadFiles});

        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGap(25, 25, 25)
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(this.jLabel_pic, javax.swing.GroupLayout.PREFERRED_SIZE, 376, javax.swing.GroupLayout.PREFERRED_SIZE)
                                                        .addComponent(this.jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 356, javax.swing.GroupLayout.PREFERRED_SIZE))
                                                .addGap(14, 14, 14)
                                                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                                        .addComponent(this.jButton_loadFiles)
                                                        .addComponent(this.jButton_chooseFiles)))
                                        .addGroup(layout.createSequentialGroup()
                                                .addGap(415, 415, 415)
                                                .addComponent(this.jButton_loadExternalFileList, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                                        .addGroup(layout.createSequentialGroup()
                                                .addGap(415, 415, 415)
                                                .addComponent(this.jCheckBox_select_all_asm_files)))
                                .addGap(18, 18, 18)
                                .addComponent(this.jCheckBox_scan_base_tables)
                                .addContainerGap(39, Short.MAX_VALUE))
        );

        layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[]{this.jButton_chooseFiles, this.jButton_loadExternalFileList, this.jButton_loadFiles});

    }

    /**
     * mouse event handler: shift-click in the check column copies the clicked
     * row's check state to all selected rows
     *
     * @param evt
     */
    private void jTable_dataFilesMouseClicked(java.awt.event.MouseEvent evt) {
        // Shift-click bulk edit applies only in the ASM layout (db types other than 0 and 1) and
        // only when column 5 is the selected column. The value is read at getSelectedRow(), the
        // lowest selected row index, and copied to every selected row.
        if (zrmData.getDbType() != 0
                && zrmData.getDbType() != 1) {
            if (evt.isShiftDown()) {
                if (this.jTable_dataFiles.getSelectedColumn() == 5) {
                    int[] rowIndice = this.jTable_dataFiles.getSelectedRows();
                    Boolean firstRowValue = (Boolean) this.jTable_dataFiles.getValueAt(this.jTable_dataFiles.getSelectedRow(), 5);

                    for (int i = 0, length = rowIndice.length; i < length; i++) {
                        this.jTable_dataFiles.setValueAt(firstRowValue, rowIndice[i], 5);
                    }
                }
            }
        }
    }

    /**
     * button handler: load external DBFs.
     *
     * @param evt
     */
    private void jButton_loadExternalFileListActionPerformed(java.awt.event.ActionEvent evt) {
        final javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
        fc.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);

        if (fc.showOpenDialog(this) != javax.swing.JFileChooser.APPROVE_OPTION) {
            return;
        }

        java.io.File selectedFile = fc.getSelectedFile();
        if (!selectedFile.isFile() || !selectedFile.canRead()) {
            return;
        }

        java.io.BufferedReader br = null;
        String fullLine = null;
        String tmpStr = null;

        // These are the positions of the optional tokens that follow the file path. Unquoted lines
        // add 1 because there the path is token 0.
        final int BLOCK_LESS = 0, BLOCK_OFFSET = 1, FILE_SIZE = 2, FILENAME_CODEPAGE = 3;
        int tokenCount = 0;

        // default values: 8K block size, no offset, unknown file size and code page
        int blockSize = 8192, assumedIndex = 0, tmpCodePage = -1;
        long currentFileSize = -1l;
        final int NO_OFFSET = 0;

        final char ASM_MARKING = (char) 43, DOUBLE_QUOTE = (char) 34;
        char firstNWStartCharacter = (char) 0;

        try {
            // FileReader decodes with the default charset.
            br = new java.io.BufferedReader(new java.io.FileReader(selectedFile), 8192);

            while ((fullLine = br.readLine()) != null) {

                tmpStr = fullLine.trim(); // discard all leading and trailing white spaces
                if (tmpStr.length() == 0) {
                    continue; // skip empty lines
                }

                // using default values and try to replace them later
                blockSize = 8192;
                currentFileSize = -1l;
                tmpCodePage = -1;

                assumedIndex = 0;
                tokenCount = 0;

                firstNWStartCharacter = tmpStr.charAt(0);
                if (ASM_MARKING == firstNWStartCharacter) {
                    // ASM file paths start with '+': select the matching listed ASM file
                    String[] tokens = tmpStr.split("\\s+");
                    // Only the first token is used. The rest of a '+' line is ignored, and no new
                    // row is added.
                    this.selectRequiredASMFile(tokens[0]);
                    continue;
                }

                if (DOUBLE_QUOTE == firstNWStartCharacter) {
                    // separate the quoted file path from the other tokens
                    int closingTagLocation = tmpStr.lastIndexOf(DOUBLE_QUOTE);
                    // lastIndexOf finds the last quote, so a line with only the opening quote
                    // yields 0, which NO_OFFSET matches. With a closing quote, the path is
                    // everything between the first and last quote: "C:\a b\x.dbf" 8192 2 gives the
                    // path C:\a b\x.dbf and the tokens 8192 and 2.
                    if (NO_OFFSET == closingTagLocation) {
                        // the line begins with an opening quotation mark, but has no closing one
                        System.err.println("This line format is invalid: " + tmpStr);
                        continue;
                    }

                    // parse file path token
                    String fullFilePath = tmpStr.substring(1, closingTagLocation);
                    if (!(new java.io.File(fullFilePath)).exists()) {
                        System.err.println("File is not exist: " + tmpStr);
                        continue;
                    }

                    if (closingTagLocation + 1 < tmpStr.length()) {
                        String[] otherTokens = tmpStr.substring(closingTagLocation + 1).trim().split("\\s+");
                        tokenCount = otherTokens.length;
                        if (tokenCount > 4 || 0 == tokenCount) {
                            // more than 4 tokens, or less than one token
                            System.err.println("This line format is invalid: " + tmpStr);
                            continue;
                        }

                        // The tokens after a quoted path are block size, offset, file size and
                        // code page. The later tokens are read only after the block size proves to
                        // be 2048, 4096, 8192, 16384 or 32768.
                        if (tokenCount >= 1) {
                            try {
                                blockSize = Integer.parseInt(otherTokens[BLOCK_LESS]);
                                switch (blockSize) {
                                    case 2048:
                                    case 4096:
                                    case 8192:
                                    case 16384:
                                    case 32768:
                                        if (tokenCount >= 2) {
                                            assumedIndex = Integer.parseInt(otherTokens[BLOCK_OFFSET]);
                                        }
                                        if (tokenCount >= 3) {
                                            currentFileSize = Long.parseLong(otherTokens[FILE_SIZE]);
                                        }
                                        if (tokenCount == 4) {
                                            tmpCodePage = Integer.parseInt(otherTokens[FILENAME_CODEPAGE]);
                                        }
                                        break;
                                    default:
                                        System.err.println("Block size is invalid: " + tmpStr);
                                        // A continue inside the switch applies to the enclosing
                                        // while loop, so an unsupported block size drops the whole
                                        // line.
                                        continue;
                                }
                            } catch (Exception e) {
                                System.err.println("This line format is invalid: " + tmpStr);
                                continue;
                            }
                        }
                    }

                    // Also reached with the defaults when nothing follows the closing quote.
                    this.add2DataFileTable(fullFilePath, blockSize, assumedIndex, currentFileSize, tmpCodePage);
                } else {
                    // space-separated, and handle each single line
                    String[] tokens = tmpStr.split("\\s+");
                    tokenCount = tokens.length;

                    // verify token count
                    if (tokenCount < 1 || tokenCount > 5) {
                        System.err.println("This line format is invalid: " + tmpStr);
                        continue;
                    }

                    // verify file path token
                    String fullFilePath = tokens[0];
                    if (!(new java.io.File(fullFilePath)).exists()) {
                        System.err.println("File is not exist: " + tmpStr);
                        continue;
                    }

                    try {
                        if (tokenCount >= 2) {
                            blockSize = Integer.parseInt(tokens[BLOCK_LESS + 1]);
                            switch (blockSize) {
                                case 2048:
                                case 4096:
                                case 8192:
                                case 16384:
                                case 32768:
                                    if (tokenCount >= 3) {
                                        assumedIndex = Integer.parseInt(tokens[BLOCK_OFFSET + 1]);
                                    }
                                    if (tokenCount >= 4) {
                                        currentFileSize = Long.parseLong(tokens[FILE_SIZE + 1]);
                                    }
                                    if (tokenCount == 5) {
                                        tmpCodePage = Integer.parseInt(tokens[FILENAME_CODEPAGE + 1]);
                                    }
                                    break;
                                default:
                                    System.err.println("Block size is invalid: " + tmpStr);
                                    continue;
                            }
                        }
                    } catch (Exception e) {
                        System.err.println("This line format is invalid: " + tmpStr);
                        continue;
                    }

                    this.add2DataFileTable(fullFilePath, blockSize, assumedIndex, currentFileSize, tmpCodePage);
                }
            }
        } catch (Exception e) {
            System.err.println("Exception to process " + selectedFile.getName());
            System.err.println(e.getMessage());
        } finally {
            if (null != br) {
                try {
                    br.close();
                } catch (Exception e) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * The extension match ignores case; null or empty paths also count as ignored.
     */
    private boolean shouldIgnoreFile(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return true;
        }

        String lower = filePath.toLowerCase();
        if (lower.endsWith(".ctl") || lower.endsWith(".log")) {
            System.err.println("Ignoring non-datafile (control/log file): " + filePath);
            return true;
        }
        return false;
    }

    private void add2DataFileTable(final String fullFilePath,
            final int blockSize, final int assumedIndex0fHDR,
            final long fileSizeIndicator, final int codePage) {
        if (this.shouldIgnoreFile(fullFilePath)) {
            return;
        }

        // Db types other than 0 and 1 use the ASM model, whose rows carry the check flag in column
        // 5.
        if (zrmData.getDbType() != 0
                && zrmData.getDbType() != 1) {
            // Keys are the path strings as given, so duplicates are detected by exact string. Rows
            // from the file list are checked (column 5 is TRUE). A negative size or code page, the
            // parser's -1 default, becomes null, meaning not given.
            if (!this.dbfFilesStoreMap.containsKey(fullFilePath)) {
                this.dbfFilesStoreMap.put(fullFilePath, this.dummy);

                Object tableRowData[] = new Object[]{fullFilePath, blockSize,
                    assumedIndex0fHDR,
                    (fileSizeIndicator < 0l) ? null : fileSizeIndicator,
                    (codePage < 0) ? null : codePage, Boolean.TRUE};
                this.asmTableModel.addRow(tableRowData);
            }
        } else {
            if (!this.dbfFilesStoreMap.containsKey(fullFilePath)) {
                this.dbfFilesStoreMap.put(fullFilePath, this.dummy);
                Object tableRowData[] = new Object[]{fullFilePath, blockSize,
                    assumedIndex0fHDR,
                    (fileSizeIndicator < 0l) ? null : fileSizeIndicator,
                    (codePage < 0) ? null : codePage};
                this.dbfTableModel.addRow(tableRowData);
            }
        }
    }

    /**
     * ASM mode only
     *
     * @param fullFilePath
     */
    private void selectRequiredASMFile(final String fullFilePath) {
        if (this.zrmData.getDbType() == 0
                || this.zrmData.getDbType() == 1) {
            return;
        }

        // The map lookup is case-sensitive, so the path must match a listed path exactly, while
        // the row scan compares ignoring case. Only the first matching row is checked.
        if (this.dbfFilesStoreMap.containsKey(fullFilePath)) {
            int rowCnt = this.asmTableModel.getRowCount();

            for (int i = 0; i < rowCnt; i++) {
                if (((String) this.asmTableModel.getValueAt(i, 0)).equalsIgnoreCase(fullFilePath)) {
                    this.asmTableModel.setValueAt(Boolean.TRUE, i, 5); // check it
                    break;
                }
            }
        } else {
            System.err.println("Not get matched ASM file for: " + fullFilePath);
        }
    }

    /**
     * checkbox handler
     *
     * @param evt
     */
    private void jCheckBox_select_all_asm_filesActionPerformed(java.awt.event.ActionEvent evt) {
        // This box is visible only in ASM mode, the only layout that has column 5.
        int rowCnt = this.jTable_dataFiles.getRowCount();

        if (this.jCheckBox_select_all_asm_files.isSelected()) {
            for (int i = 0; i < rowCnt; i++) {
                this.jTable_dataFiles.setValueAt(Boolean.TRUE, i, 5); // check it
            }
        } else {
            for (int i = 0; i < rowCnt; i++) {
                this.jTable_dataFiles.setValueAt(Boolean.FALSE, i, 5); // uncheck it
            }
        }
    }

    /**
     * button handler: start here to load data
     *
     * @param evt
     * @throws java.io.IOException
     */
    private void jButton_loadFilesActionPerformed(java.awt.event.ActionEvent evt) throws java.io.IOException {
        int rowCnt = this.jTable_dataFiles.getRowCount(),
                valuableRowCnt = 0;
        String tmpStr = null;
        if (rowCnt == 0) {
            javax.swing.JOptionPane.showMessageDialog(this,
                    java.util.ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("navigator_panel4_files_not_exist"),
                    java.util.ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("production_name"),
                    javax.swing.JOptionPane.WARNING_MESSAGE);
            return;
        }

        if (this.asmMode) {
            // count checked files
            for (int i = 0; i < rowCnt; i++) {
                // Column 5 must hold a non-null Boolean in every row; unboxing a null would throw
                // here.
                if ((Boolean) this.jTable_dataFiles.getValueAt(i, 5)) {
                    valuableRowCnt++;
                }
            }

            // verify valuable files
            if (valuableRowCnt == 0) {
                javax.swing.JOptionPane.showMessageDialog(this,
                        java.util.ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("navigator_panel4_files_not_exist"),
                        java.util.ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("production_name"),
                        javax.swing.JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        // initialization
        final int dataColumnCount = 5;
        final int check4ASM = 5, fileSizeColumn = 3,
                fileCodePageColumn = 4;

        java.util.HashMap fileSizeMap = null;
        java.util.HashMap fileCodePageMap = null;
        java.util.HashMap fileBlockSizeMap = null;  // block size
        java.util.HashMap assumedHDROffsetMap = null;  // block offset
        int[] assumedIndexOfHDRArray = null;	// block offset of each file
        int[] blockSizeArray = null;	// array of block size stored in integer
        String[] fullFilePathArray = null; // array of file name stored in the string array
        Object tableElement = null;

        fileSizeMap
                = new java.util.HashMap();
        fileBlockSizeMap
                = new java.util.HashMap();
        assumedHDROffsetMap
                = new java.util.HashMap();
        fileCodePageMap
                = new java.util.HashMap();

        // In ASM mode the arrays hold only checked rows, so they are sized to the checked count
        // from above. In DBF mode every row is kept.
        if (this.asmMode) {
            assumedIndexOfHDRArray
                    = new int[valuableRowCnt];
            blockSizeArray
                    = new int[valuableRowCnt];
            fullFilePathArray = new String[valuableRowCnt];
        } else {
            assumedIndexOfHDRArray
                    = new int[rowCnt];
            blockSizeArray
                    = new int[rowCnt];
            fullFilePathArray = new String[rowCnt];
        }

        int offsetCount = 0, blockSizeCount = 0, pathCount = 0, processedRowCnt = 0;

        // loop each row or grab checked items if ASM mode, and retrieve the
        // correct value
        try {
            for (int i = 0; i < rowCnt; i++) {
                if (this.asmMode) {
                    // All checked rows have been collected, so the remaining rows need not be
                    // read.
                    if (processedRowCnt == valuableRowCnt) {
                        break;
                    }
                    if (!(Boolean) this.jTable_dataFiles.getValueAt(i, check4ASM)) {
                        // skip unchecked rows
                        continue;
                    }
                }

                for (int k = 0; k < dataColumnCount; k++) {
                    tableElement = this.jTable_dataFiles.getValueAt(i, k);

                    if (k == 0) {
                        fullFilePathArray[pathCount++]
                                = (String) tableElement;
                    } else if (k == 1) {
                        // Block size must be an Integer; the combo box editor supplies only
                        // Integer values.
                        blockSizeArray[blockSizeCount++]
                                = (Integer) tableElement;
                    } else if (k == 2) {
                        // The offset may be an Integer or edited text, hence parsing its string
                        // form. A non-number throws to the handler below, which shows that cell's
                        // value.
                        assumedIndexOfHDRArray[offsetCount++]
                                = Integer.parseInt(tableElement.toString());
                    } else if (k == fileSizeColumn) {
                        // The file size column decides whether a row enters the four per-file
                        // maps. Its code page starts at -1 and is overwritten by column 4, which
                        // this loop visits after column 3; reordering the column checks would let
                        // the -1 replace a real code page. A code page given without a file size
                        // lands only in fileCodePageMap.
                        if (tableElement != null) {
                            try {
                                long fze = Long.parseLong(tableElement.toString());

                                String filePath = (String) this.jTable_dataFiles.getValueAt(i, 0);
                                fileSizeMap.put(filePath, fze);
                                fileBlockSizeMap.put(filePath, (Integer) this.jTable_dataFiles.getValueAt(i, 1));
                                assumedHDROffsetMap.put(filePath, Integer.parseInt(this.jTable_dataFiles.getValueAt(i, 2).toString()));
                                fileCodePageMap.put(filePath, -1);
                            } catch (Exception nfe) {
                                // A bad file size is only logged. The row still goes into the
                                // arrays, just without map entries.
                                System.err.println("Error in setup: " + nfe.getMessage());
                            }
                        }
                    } else if (k == fileCodePageColumn && tableElement != null) {
                        try {
                            int cp = Integer.parseInt(tableElement.toString());
                            String fullFilePathAlias = (String) this.jTable_dataFiles.getValueAt(i, 0);
                            fileCodePageMap.put(fullFilePathAlias, cp);
                        } catch (Exception nfe) {
                            System.err.println("Error in setup: " + nfe.getMessage());
                        }
                    }
                }

                if (this.asmMode) {
                    processedRowCnt++;
                }
            }
        } catch (final Exception nfe) {
            // tableElement is the last cell read, i.e. the value whose parse or cast failed.
            tmpStr = tableElement + " "
                    + java.util.ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("navigator_panel4_files_validation_offset");
            javax.swing.JOptionPane.showMessageDialog(this.parentFrame,
                    tmpStr,
                    java.util.ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("production_name"),
                    javax.swing.JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Cleared first, so a constructor that throws below leaves no earlier model in place.
        solsara.AppState.appModel = null;

        // No row gave a file size, so the simpler constructor is used and the per-file maps are
        // not passed.
        if (fileSizeMap.isEmpty()) {
            solsara.AppState.appModel = new solsara.DbRecoverer(fullFilePathArray, blockSizeArray,
                    assumedIndexOfHDRArray, this.zrmData.getBigEndian());
        } else {
            solsara.AppState.appModel = new solsara.DbRecoverer(fullFilePathArray, blockSizeArray, assumedIndexOfHDRArray,
                    this.zrmData.getBigEndian(), fileSizeMap, fileCodePageMap, fileBlockSizeMap,
                    assumedHDROffsetMap, this.zrmData.getBlockSize());
        }

        // When isRecovered() returns false, the first model is discarded and a second one is built from
        // the paths alone. That second model ignores every block size, offset, file size and code
        // page from the table. If it also returns false, loading stops with the
        // incompatible-version warning.
        if (!solsara.AppState.appModel.isRecovered()) {
            // retry in guess mode with the file paths only
            System.err.println("caution: we begin guess mode now!!!");
            solsara.AppState.appModel = new solsara.DbRecoverer(fullFilePathArray,
                    this.zrmData.getBigEndian());
            if (!solsara.AppState.appModel.isRecovered()) {
                // give up here
                System.err.println("even force mode is not working, we have to give up");
                javax.swing.JOptionPane.showMessageDialog(this.parentFrame,
                        java.util.ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("db_file_version_incompatible"),
                        java.util.ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("production_name"),
                        javax.swing.JOptionPane.WARNING_MESSAGE);
                return;
            }
        }

        // Db types 1 and 4 skip the system tablespace check below and run scanDatabase, which
        // restores the frame in non-bootstrap mode. Every other type logs getErrorPath() as the
        // system tablespace path and continues.
        if (this.zrmData.getDbType() != 1
                && this.zrmData.getDbType() != 4) {
            System.err.println("dbr gui confirmed system tablespace data file path is "
                    + solsara.AppState.appModel.getErrorPath());
        } else {
            this.scanDatabase();
            return;
        }

        // Only db types 0 and 3 require getErrorPath() to be non-null here. Types 1 and 4 have
        // already left through scanDatabase, and any other type goes on to bootstrap even when the
        // path is null.
        if ((solsara.AppState.appModel.getErrorPath() == null
                && this.zrmData.getDbType() == 0)
                || (solsara.AppState.appModel.getErrorPath() == null
                && this.zrmData.getDbType() == 3)) {

            // Check if this is a file access error (file not found or permission denied)
            if (solsara.AppState.appModel.hasErrors()) {
                this.showFileAccessErrorDialog();
                solsara.AppState.appModel = null;
                return;
            }

            // system tablespace missing in the loaded files
            tmpStr = java.util.ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("navigator_panel4_files_systemTS_not_exist");
            javax.swing.JOptionPane.showMessageDialog(this.parentFrame,
                    tmpStr,
                    java.util.ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("production_name"),
                    javax.swing.JOptionPane.WARNING_MESSAGE);

            solsara.AppState.appModel = null;
            return;
        }

        // here starts bootstrap
        this.zrmData.setDbChecked(this.jCheckBox_scan_base_tables.isSelected());

        ((MainFrame) this.parentFrame).showLauncherDisplay();

        System.err.println("dbr gui confirm user defined db version is " + this.zrmData.getBlockSize());

        // The worker appends messages to bootstrapMsgList on its own thread, and the timer below
        // reads them.
        final BootstrapWorker worker = new BootstrapWorker(solsara.AppState.appModel, bootstrapMsgList, this.zrmData);

        final Thread bootstrapThread = new Thread(worker);
        bootstrapThread.start();

        this.bootstrapTextAreaTimer = new javax.swing.Timer(50,
                new java.awt.event.ActionListener() {

                    int count = 0;
                    String message;

                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        // A Swing Timer runs this on the event dispatch thread every 50 ms, so
                        // msgBox can be appended to directly. count remembers how many list
                        // entries are already shown, and the catch stops the drain if an index
                        // cannot be read yet.
                        while (this.count < bootstrapMsgList.size()) {
                            try {
                                this.message = (String) bootstrapMsgList.get(this.count);
                            } catch (final IndexOutOfBoundsException e) {
                                break;
                            }
                            msgBox.append(this.message);
                            this.count++;
                        }

                        // The timer stops only once the worker has finished and every message has
                        // been drained. If the worker finishes after the drain above, count is
                        // behind size, so the next tick drains the rest before stopping.
                        if (worker.isFinished()) {
                            if (this.count >= bootstrapMsgList.size()) {
                                bootstrapTextAreaTimer.stop();
                                ((MainFrame) parentFrame).restoreProgramMainFrame();

                                // show a popup window to indicate the report generation finished.
                                Navigator_panel4_files.this.showRecoveryAssessmentReportDialog(worker.getReportFilename());
                            }
                        }
                    }
                });
        this.bootstrapTextAreaTimer.start();

    }

    private void scanDatabase() {

        ((MainFrame) this.parentFrame).showLauncherDisplay();

        final BootstrapWorker worker = new BootstrapWorker(solsara.AppState.appModel, this.bootstrapMsgList, this.zrmData);
        Thread bootstrapThread = new Thread(worker);
        bootstrapThread.start();

        (new java.lang.Thread(new java.lang.Runnable() {

            int counter = 0;
            int delayTime = 50; // 50ms
            String message = null;

            public void run() {
                while (true) {
                    // Finish is checked before draining, so after the worker ends the loop makes
                    // one more drain pass and exits on the following check. This thread sleeps 50
                    // ms between passes and never touches Swing components directly.
                    if (worker.isFinished()) {
                        if (this.counter >= Navigator_panel4_files.this.bootstrapMsgList.size()) {
                            break;
                        }
                    }

                    while (this.counter < Navigator_panel4_files.this.bootstrapMsgList.size()) {
                        try {
                            this.message = (String) Navigator_panel4_files.this.bootstrapMsgList.get(this.counter);
                            this.counter++;
                        } catch (final IndexOutOfBoundsException e) {
                            break;
                        }

                        // Copied into a final local because message is overwritten on the next
                        // pass, before the queued runnable runs.
                        final String value = this.message;
                        javax.swing.SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                msgBox.append(value);
                            }
                        });
                    }

                    try {
                        java.lang.Thread.sleep(this.delayTime);
                    } catch (final Exception e) {
                        // keep polling
                    }
                }

                // The frame restore and report dialog run on the event dispatch thread. Because
                // invokeLater runs tasks in order, this follows every queued append.
                javax.swing.SwingUtilities.invokeLater(new java.lang.Runnable() {
                    @Override
                    public void run() {
                        ((MainFrame) Navigator_panel4_files.this.parentFrame).restoreProgramMainFrameUnderNonBootstrap();

                        // show a popup window to indicate the report generation finished.
                        Navigator_panel4_files.this.showRecoveryAssessmentReportDialog(worker.getReportFilename());
                    }
                });
            }
        })).start();
    }

    /**
     * Show the generated report file to the user
     *
     * @param reportFilename
     */
    private void showRecoveryAssessmentReportDialog(String reportFilename) {
        // isBlank needs Java 11 or later. Nothing is shown for a missing or blank name.
        if (reportFilename == null || reportFilename.isBlank()) {
            return;
        }

        // A relative name is resolved against the working directory, so the dialog shows and opens
        // the full path.
        final java.nio.file.Path reportPath = java.nio.file.Paths.get(reportFilename)
                .toAbsolutePath()
                .normalize();

        final String message = "A detailed recovery assessment HTML report has been generated.\n\n"
                + reportPath
                + "\n\nOpen the report now?";
        final Object[] anOptions = new Object[]{"Open HTML Report", "Close"};
        // showOptionDialog returns the index of the chosen option, so "Open HTML Report" is 0,
        // equal to YES_OPTION. "Close" or closing the window returns other values.
        final int yesOrNo = javax.swing.JOptionPane.showOptionDialog(
                this.parentFrame,
                message,
                "Recovery Assessment Report",
                javax.swing.JOptionPane.YES_NO_OPTION,
                javax.swing.JOptionPane.INFORMATION_MESSAGE,
                null,
                anOptions,
                anOptions[0]
        );

        if (yesOrNo == javax.swing.JOptionPane.YES_OPTION) {
            this.openRecoveryAssessmentReport(reportPath);
        }
    }

    /**
     * Open recovery assessment report in the default desktop browser.
     *
     * @param reportPath absolute HTML report path
     */
    private void openRecoveryAssessmentReport(final java.nio.file.Path reportPath) {
        // BROWSE is tried before OPEN. Any failure, including the two exceptions thrown here, ends
        // in the warning dialog instead of propagating.
        try {
            if (!java.awt.Desktop.isDesktopSupported()) {
                throw new java.io.IOException("Desktop integration is not supported on this platform.");
            }

            final java.awt.Desktop desktop = java.awt.Desktop.getDesktop();

            if (desktop.isSupported(java.awt.Desktop.Action.BROWSE)) {
                desktop.browse(reportPath.toUri());
                return;
            }

            if (desktop.isSupported(java.awt.Desktop.Action.OPEN)) {
                desktop.open(reportPath.toFile());
                return;
            }

            throw new java.io.IOException("No supported desktop action is available for opening the report.");
        } catch (final Exception e) {
            final StringBuilder sb = new StringBuilder();
            sb.append("Unable to open the recovery assessment report.\n\n");
            sb.append(reportPath);
            sb.append("\n\n");
            sb.append(e.getMessage());

            javax.swing.JOptionPane.showMessageDialog(
                    this.parentFrame,
                    sb.toString(),
                    "Recovery Assessment Report",
                    javax.swing.JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * button handler: choose data files from file select dialog
     *
     * @param evt
     */
    private void jButton_chooseFilesActionPerformed(java.awt.event.ActionEvent evt) {
        final javax.swing.JFileChooser fc = new javax.swing.JFileChooser();
        fc.setMultiSelectionEnabled(true);
        fc.setFileSelectionMode(javax.swing.JFileChooser.FILES_ONLY);
        // Must run before showOpenDialog so the dialog opens in the remembered directory.
        setRecoveryDataFileChooserDirectory(fc);

        if (fc.showOpenDialog(this) != javax.swing.JFileChooser.APPROVE_OPTION) {
            return;
        }

        // Remembered only after approval; a cancelled dialog leaves the stored directory
        // unchanged.
        rememberRecoveryDataFileChooserDirectory(fc);

        final java.io.File[] selectedFiles = fc.getSelectedFiles();
        final int len = selectedFiles.length;

        // Chooser rows use the defaults from setDefaultBlockSize and setDefaultOffset; file-list
        // rows carry their own values.
        final Integer blockSize = this.default_BlockSize,
                offset = this.default_Offset;

        Object[] newEntry;
        // Chooser-added rows in the ASM layout are checked by default, unlike rows loaded from
        // AsmActions.
        if (this.zrmData.getDbType() != 0
                && this.zrmData.getDbType() != 1) {

            final Boolean yesOrNo = Boolean.TRUE;
            // add all files to the ASM table, checked by default

            for (int i = 0; i < len; i++) {
                if (!selectedFiles[i].exists()) {
                    continue;
                }

                if (selectedFiles[i].isDirectory()) {
                    continue;
                }

                String filePath = selectedFiles[i].getAbsolutePath();
                if (this.shouldIgnoreFile(filePath)) {
                    continue;
                }
                // Keys here are absolute paths.
                if (this.dbfFilesStoreMap.containsKey(filePath)) {
                    continue;
                }

                this.dbfFilesStoreMap.put(filePath, this.dummy);

                newEntry = new Object[]{filePath, blockSize, offset, null, null,
                    yesOrNo};
                this.asmTableModel.addRow(newEntry);
            }
        } else {
            for (int i = 0; i < len; i++) {
                if (!selectedFiles[i].exists()) {
                    continue;
                }

                if (selectedFiles[i].isDirectory()) {
                    continue;
                }

                String filePath = selectedFiles[i].getAbsolutePath();
                if (this.shouldIgnoreFile(filePath)) {
                    continue;
                }

                if (this.dbfFilesStoreMap.containsKey(filePath)) {
                    continue;
                }
                this.dbfFilesStoreMap.put(filePath, this.dummy);

                newEntry = new Object[]{filePath, blockSize, offset, null, null};
                this.dbfTableModel.addRow(newEntry);
            }
        }
    }

    private void setRecoveryDataFileChooserDirectory(final javax.swing.JFileChooser fc) {
        final String lastSelectedDirectory = PREFS.get(
                PREF_LAST_DATA_FILE_DIRECTORY,
                null
        );

        // null means nothing has been stored yet.
        if (lastSelectedDirectory == null) {
            // First use: keep default file chooser behavior.
            return;
        }

        final java.io.File directory = new java.io.File(lastSelectedDirectory);

        // A stored directory that no longer exists is ignored.
        if (directory.isDirectory()) {
            fc.setCurrentDirectory(directory);
        }
    }

    private void rememberRecoveryDataFileChooserDirectory(final javax.swing.JFileChooser fc) {
        java.io.File directoryToRemember = null;

        final java.io.File[] selectedFiles = fc.getSelectedFiles();

        if (selectedFiles != null
                && selectedFiles.length > 0
                && selectedFiles[0] != null) {
            // The parent of the first selected file is remembered, or the chooser's current
            // directory if there is none.
            directoryToRemember = selectedFiles[0].getParentFile();
        }

        if (directoryToRemember == null) {
            directoryToRemember = fc.getCurrentDirectory();
        }

        if (directoryToRemember != null && directoryToRemember.isDirectory()) {
            PREFS.put(
                    PREF_LAST_DATA_FILE_DIRECTORY,
                    directoryToRemember.getAbsolutePath()
            );
        }
    }

    /**
     * a convenient method to fit table column width
     *
     * @param table
     */
    private void fitTableColumns(javax.swing.JTable table) {
        final javax.swing.table.JTableHeader header = table.getTableHeader();
        int rowCount = table.getRowCount();

        Enumeration columns = table.getColumnModel().getColumns();
        while (columns.hasMoreElements()) {
            javax.swing.table.TableColumn column = (javax.swing.table.TableColumn) columns.nextElement();
            int col = header.getColumnModel().getColumnIndex(column.getIdentifier());
            // Starts from the header text width (row -1 is the header), and each cell can only
            // widen the column. For example, header 60, widest cell 210 and spacing 1 give 211.
            int width = (int) table.getTableHeader().getDefaultRenderer()
                    .getTableCellRendererComponent(table, column.getIdentifier(),
                            false, false, -1, col).getPreferredSize().getWidth();
            for (int row = 0; row < rowCount; row++) {
                int preferedWidth = (int) table.getCellRenderer(row, col)
                        .getTableCellRendererComponent(table,
                                table.getValueAt(row, col), false, false,
                                row, col).getPreferredSize().getWidth();
                width = Math.max(width, preferedWidth);
            }
            // Without a resizing column, the next JTable layout resets widths from the preferred
            // widths and drops setWidth. Marking the column keeps the new width.
            header.setResizingColumn(column); // this line is very important
            column.setWidth(width + table.getIntercellSpacing().width);
        }
    }

    /**
     * customize table, make it easy to set checkbox when loading data files
     */
    private void customizeMyJTable() {
        this.dbfTableModel = new DbfTableModel();

        this.jTable_dataFiles.setModel(this.dbfTableModel);

        JTableHeader header = this.jTable_dataFiles.getTableHeader();
        header.setReorderingAllowed(false);
        // The block size column is edited through the shared combo box of the five supported
        // sizes, which keeps the cell value an Integer.
        this.jTable_dataFiles.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(this.blockSizeList));
    }

    /**
     * ASM mode: show columns
     */
    private void customizeMyJTableWithASM() {
        this.asmTableModel = new AsmTableModel();

        this.jTable_dataFiles.setModel(this.asmTableModel);

        JTableHeader header = this.jTable_dataFiles.getTableHeader();
        header.setReorderingAllowed(false);
        this.jTable_dataFiles.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(this.blockSizeList));
    }

    /**
     * Shows a friendly dialog when file access errors occur during database file loading,
     * with solutions for Windows and Linux.
     */
    private void showFileAccessErrorDialog() {
        final java.util.ArrayList errorList = solsara.AppState.appModel.getErrorList();

        if (errorList == null || errorList.isEmpty()) {
            return;
        }

        final StringBuilder message = new StringBuilder();
        message.append("Error: Data file access failed!\n");
        message.append("错误：数据文件访问失败！\n\n");

        int count = 0;
        final int MAX_ERRORS_TO_SHOW = 3;

        for (Object obj : errorList) {
            if (count >= MAX_ERRORS_TO_SHOW) {
                // With 5 errors, 3 are shown, followed by "... and 2 more".
                message.append("\n... and ").append(errorList.size() - MAX_ERRORS_TO_SHOW).append(" more file(s) with access errors.\n");
                message.append("... 还有 ").append(errorList.size() - MAX_ERRORS_TO_SHOW).append(" 个文件存在访问错误。\n");
                break;
            }
            message.append("------------------------------------------------\n");
            message.append((String) obj).append("\n");
            count++;
        }

        message.append("\n================================================\n");
        message.append("SOLUTION / 解决方案:\n\n");

        message.append("Windows:\n");
        message.append("  - Right-click the program and select 'Run as Administrator'\n");
        message.append("  - 右键点击程序，选择“以管理员身份运行”\n\n");

        message.append("Linux:\n");
        message.append("  - Run with: sudo java -jar solsara.jar\n");
        message.append("  - Or add user to oracle/oinstall group\n");
        message.append("  - 使用 sudo 运行，或将用户添加到 oracle/oinstall 组\n");

        javax.swing.JOptionPane.showMessageDialog(this.parentFrame,
                message.toString(),
                "File Access Error / 文件访问错误",
                javax.swing.JOptionPane.ERROR_MESSAGE);
    }
}
