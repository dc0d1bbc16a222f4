/*
 * Modal Swing dialog that lists the data files reported by an AsmActions session in a table with a
 * tick box per row, and lets the user add disks, pick a destination folder and start a clone. The
 * constructors build the widgets, install the table model and its check-box editor, then fill the
 * rows through getASMFiles and size the columns to fit. Cancel, Back and Next all post a
 * window-closing event, so every way out ends in formWindowClosing, which releases the session and
 * disposes the dialog. Next also sets RecoverySettings.asmCloneConfirmed before closing. Callers
 * read the ticked rows by calling prepareASMFileClone first and then getSelectedASMFiles.
 */
package com.solsara.gui.core.asm;

import com.solsara.gui.core.general.FileGrowingProgressDialog;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

import com.solsara.gui.core.RecoverySettings;

import solsara.AsmActions;
import solsara.DatafileInfo;

public class ASMFileCloneDialog extends JDialog {
    /**
     * Session that supplies the rows and does the cloning; Add disks replaces it with a new one,
     * and closing the window releases whichever one is current.
     */
    private AsmActions asmActions = null;
    /**
     * Built in customizeMyJTable; getASMFiles adds rows whose column order must match the casts in
     * prepareASMFileClone.
     */
    private AsmFileTableModel asmFileTableModel = null;
    /**
     * Editor component for the tick-box column; it must exist before customizeMyJTable wraps it in
     * a DefaultCellEditor.
     */
    private JCheckBox asmFileSelected = null;
    /**
     * Null until prepareASMFileClone first runs; after that the same list object is cleared and
     * refilled on each call.
     */
    private ArrayList asmSelectedFilesList = null;

    /** Creates new form ASMFileCloneDialog */
    public ASMFileCloneDialog(JDialog parentDialog, AsmActions actions) {
        // The dialog title comes from the bundle key production_name, and the final true makes the
        // dialog modal.
        super(parentDialog, ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("production_name"), true);
        // initComponents must come first because it creates jTable_fileList, which
        // customizeMyJTable and getASMFiles both use.
        initComponents();
        asmFileSelected = new JCheckBox();
        // The caller's session is used as given, and formWindowClosing calls releaseSession on it
        // when this dialog closes.
        asmActions = actions;
        customizeMyJTable();
        getASMFiles();
        // pack runs after the rows are loaded so the dialog's size takes in the fitted column
        // widths.
        this.pack();
        setLocationRelativeTo(parentDialog);
    }

    /**
     * Opened by the wizard when an ASM mode is chosen: the disks are added here, and Next confirms
     * the choice through RecoverySettings.asmCloneConfirmed.
     */
    public ASMFileCloneDialog(JFrame owner) {
        super(owner, ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("production_name"), true);
        initComponents();
        asmFileSelected = new JCheckBox();
        // This constructor opens its own session rather than taking one from the caller.
        asmActions = new AsmActions();
        customizeMyJTable();
        getASMFiles();
        this.pack();
        setLocationRelativeTo(owner);
    }

    /** Shows the wizard's Back and Next buttons. */
    public void setBackButtonVisible() {
        // Both wizard buttons start hidden in initComponents; GroupLayout skips invisible
        // components by default, so pack is needed to make room for them.
        jButton_back.setVisible(true);
        jButton_next.setVisible(true);
        this.pack();
    }

    private void customizeMyJTable() {
        asmFileTableModel = new AsmFileTableModel();
        jTable_fileList.setModel(asmFileTableModel);
        jTable_fileList.getTableHeader().setReorderingAllowed(false);
        // Only column 0 gets the check-box editor, and getASMFiles puts a Boolean in that column
        // of every row.
        jTable_fileList.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(asmFileSelected));
  }

  /**
   * Sets each column's width to the largest preferred width among its header and all its cells,
   * plus the intercell spacing. For example, a header of 40 px, cells of 120 px and 90 px and a
   * spacing of 1 px give a width of 121.
   */
  private void fitTableColumns(JTable myTable) {
        JTableHeader header = myTable.getTableHeader();
        int rowCount = myTable.getRowCount();

        Enumeration columns = myTable.getColumnModel().getColumns();
        while (columns.hasMoreElements()) {
                TableColumn column = (TableColumn)columns.nextElement();
                // The index is looked up from the column's identifier; because reordering is
                // turned off, view order and model order stay the same.
                int col = header.getColumnModel().getColumnIndex(column.getIdentifier());
                // Row -1 asks the header renderer for the header cell, so the header text counts
                // toward the minimum width.
                int width = (int)myTable.getTableHeader().getDefaultRenderer()
                        .getTableCellRendererComponent(myTable, column.getIdentifier()
                        , false, false, -1, col).getPreferredSize().getWidth();
                for (int row = 0; row<rowCount; row++) {
                        int preferedWidth =(int)myTable.getCellRenderer(row, col).getTableCellRendererComponent(myTable,
                                myTable.getValueAt(row, col), false, false, row, col).getPreferredSize().getWidth();
                        width = Math.max(width, preferedWidth);
                }
                // Marking the column as being resized makes JTable's next layout keep the width
                // set below instead of recomputing it from the column's preferred width.
                header.setResizingColumn(column); // 此行很重要
                column.setWidth(width + myTable.getIntercellSpacing().width);
        }
  }

    /**
     * Copies each DatafileInfo into a five-cell row (tick, fileNo, startOffset, endOffset,
     * fileFullPath). A null list adds no rows and leaves the column widths alone.
     */
    private void getASMFiles() {
        ArrayList fileInfo = asmActions.getDatafiles();
        if (fileInfo != null) {
            Object[] rowData = null;            //设置行
            DatafileInfo oneFileInfo = null;
            Iterator iter = fileInfo.iterator();
            while (iter.hasNext()) {
                oneFileInfo = (DatafileInfo) iter.next();
                rowData = new Object[5];
                // Every row starts unticked, and the value is a Boolean so the check-box editor
                // and the cast in prepareASMFileClone both work.
                rowData [0] = false;
                rowData [1] = oneFileInfo.fileNo;
                rowData [2] = oneFileInfo.startOffset;
                rowData [3] = oneFileInfo.endOffset;
                rowData [4] = oneFileInfo.fileFullPath;
                asmFileTableModel.addRow(rowData);
            }
            // The list returned by the session is emptied once its values have been copied into
            // rows.
            fileInfo.clear();
            // With auto-resize off, the fitted widths are not stretched or squeezed to the
            // viewport, and the scroll pane scrolls sideways instead.
            jTable_fileList.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            //设置自适应列宽度
            fitTableColumns(jTable_fileList);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        jScrollPane1 = new javax.swing.JScrollPane();
        jTable_fileList = new javax.swing.JTable();
        jCheckBox_selectAll = new javax.swing.JCheckBox();
        jLabel_destinationFolder = new javax.swing.JLabel();
        jTextField_clone_to_folder = new javax.swing.JTextField();
        jButton_select_folder = new javax.swing.JButton();
        jButton_startClone = new javax.swing.JButton();
        jButton_cancel = new javax.swing.JButton();
        jButton_addDisks = new javax.swing.JButton();
        jButton_back = new javax.swing.JButton();
        jButton_next = new javax.swing.JButton();

        // The window listener added below still runs on close, so the session is released before
        // the dialog is disposed.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });

        // This empty placeholder model is replaced by AsmFileTableModel in customizeMyJTable.
        jTable_fileList.setModel(new javax.swing.table.DefaultTableModel(
                new Object [][] {
                        {},
                        {},
                        {},
                        {}
                },
                new String [] {
                }
        ));
        jScrollPane1.setViewportView(jTable_fileList);

        jCheckBox_selectAll.setText(ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("asm_select_all_files"));
        jCheckBox_selectAll.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jCheckBox_selectAll.setMargin(new Insets(0, 0, 0, 0));
        jCheckBox_selectAll.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBox_selectAllActionPerformed(evt);
            }
        });

        jLabel_destinationFolder.setText(ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("asm_files_clone_to"));

        jButton_select_folder.setText(ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("asm_clone_to_destination_folder"));
        jButton_select_folder.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_select_folderActionPerformed(evt);
            }
        });

        jButton_startClone.setText(ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("asm_start_clone_button"));
        jButton_startClone.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_startCloneActionPerformed(evt);
            }
        });

        jButton_cancel.setText(ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("navigator_panel1_world_cancel"));
        jButton_cancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_cancelActionPerformed(evt);
            }
        });

        jButton_addDisks.setText(ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("asm_add_disks"));
        jButton_addDisks.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_addDisksActionPerformed(evt);
            }
        });

        // Back and Next are the wizard's; setBackButtonVisible shows them.
        jButton_back.setText(ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("navigator_panel1_world_back"));
        jButton_back.setVisible(false);
        // Back does exactly what Cancel does and leaves RecoverySettings.asmCloneConfirmed
        // unchanged.
        jButton_back.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton_cancelActionPerformed(evt);
            }
        });
        jButton_next.setText(ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("navigator_panel1_world_next"));
        jButton_next.setVisible(false);
        jButton_next.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // The flag is set before the close event is posted, so code that runs after this
                // modal dialog returns sees the confirmation.
                RecoverySettings.asmCloneConfirmed = true;
                jButton_cancelActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Back and Next sit in the same row as Cancel and Start; while they are hidden,
        // GroupLayout leaves no space for them.
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 733, Short.MAX_VALUE)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addComponent(jCheckBox_selectAll)
                                                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                                                .addComponent(jButton_addDisks))
                                                        .addComponent(jLabel_destinationFolder, GroupLayout.PREFERRED_SIZE, 92, GroupLayout.PREFERRED_SIZE))
                                                .addContainerGap())
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(jTextField_clone_to_folder, GroupLayout.PREFERRED_SIZE, 186, GroupLayout.PREFERRED_SIZE)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(jButton_select_folder)
                                                .addPreferredGap(ComponentPlacement.RELATED, 172, Short.MAX_VALUE)
                                                .addComponent(jButton_cancel)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(jButton_startClone)
                                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                                .addComponent(jButton_back)
                                                .addPreferredGap(ComponentPlacement.RELATED)
                                                .addComponent(jButton_next)
                                                .addGap(58, 58, 58))))
        );
        // linkSize gives Cancel and Start clone the same width.
        layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {jButton_cancel, jButton_startClone});
        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 249, GroupLayout.PREFERRED_SIZE)
                                .addGap(23, 23, 23)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jCheckBox_selectAll)
                                        .addComponent(jButton_addDisks))
                                .addGap(24, 24, 24)
                                .addComponent(jLabel_destinationFolder)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(jTextField_clone_to_folder, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jButton_select_folder, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jButton_startClone)
                                        .addComponent(jButton_cancel)
                                        .addComponent(jButton_back)
                                        .addComponent(jButton_next))
                                .addContainerGap(22, Short.MAX_VALUE))
        );
    }// </editor-fold>//GEN-END:initComponents

    /**
     * The shared end point for the title-bar close button and for the events posted by Cancel,
     * Back and Next.
     */
    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        asmActions.releaseSession();
        this.setVisible(false);
        this.dispose();
    }//GEN-LAST:event_formWindowClosing

    private void jButton_cancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton_cancelActionPerformed
        // The event is posted to the queue rather than handled directly, so it runs later on the
        // event thread through the same listener as a title-bar close.
        WindowEvent e = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
    }//GEN-LAST:event_jButton_cancelActionPerformed

    private void jButton_startCloneActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton_startCloneActionPerformed
        // The field text is trimmed, and the clone starts only if that path names an existing
        // directory; otherwise a warning is shown.
        File destDir = new File(jTextField_clone_to_folder.getText().trim());
        if (destDir.exists() && destDir.isDirectory()) {
            // The progress dialog gets this dialog as its owner.
            final FileGrowingProgressDialog progressDialog = new FileGrowingProgressDialog(this, 1024);
            progressDialog.startWork();
            progressDialog.setVisible(true);
        } else {
            JOptionPane.showMessageDialog(this
                                        , ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("asm_clone_to_folder_not_exist")
                                        , ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("production_name")
                                        , JOptionPane.WARNING_MESSAGE);
        }
    }//GEN-LAST:event_jButton_startCloneActionPerformed
    
    /**
     * Rebuilds asmSelectedFilesList from the rows whose tick is set, copying the four data columns
     * into new DatafileInfo objects in table order. The casts depend on the cell types set in
     * getASMFiles, and a null tick cell would fail when unboxed.
     */
    public void prepareASMFileClone () {
        Boolean ifSelected = false;
        int rowCount = jTable_fileList.getRowCount();
        if (asmSelectedFilesList != null) {
            asmSelectedFilesList.clear();
        } else {
            // The list is created on the first call only, so a list already handed out by
            // getSelectedASMFiles is updated in place on later calls.
            asmSelectedFilesList = new ArrayList(32);
        }
        DatafileInfo oneFileInfo = null;
        for(int i = 0; i < rowCount; i++) {
            ifSelected = (Boolean)jTable_fileList.getValueAt(i, 0);
            if (ifSelected) {
                oneFileInfo = new DatafileInfo();
                oneFileInfo.fileNo = (Integer)jTable_fileList.getValueAt(i, 1);
                oneFileInfo.startOffset = (Long)jTable_fileList.getValueAt(i, 2);
                oneFileInfo.endOffset = (Long)jTable_fileList.getValueAt(i, 3);
                oneFileInfo.fileFullPath = (String)jTable_fileList.getValueAt(i, 4);
                asmSelectedFilesList.add(oneFileInfo);
            }
        }
    }
    
    /**
     * Returns null if prepareASMFileClone has never been called.
     */
    public ArrayList getSelectedASMFiles() {
        return asmSelectedFilesList;
    }
    
    public String getDestinationFolder() {
        // A relative path typed into the field is resolved against the process working directory.
        File destDir = new File(jTextField_clone_to_folder.getText().trim());
        return destDir.getAbsolutePath();
    }
    
    /**
     * Passes the arrays straight to the current session, which is the new one if disks have been
     * added since the dialog opened.
     */
    public int[] copySpecifiedASMFile(int[] fileNo, long[] startOffset, long[] endOffset, String destPath) {
        return asmActions.cloneFiles(fileNo, startOffset, endOffset, destPath);
    }
    
    private void jCheckBox_selectAllActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBox_selectAllActionPerformed
        int rowCount = jTable_fileList.getRowCount();
        
        // Select all copies its own state into every row's tick; ticking rows by hand does not
        // update the Select all box.
        if (jCheckBox_selectAll.isSelected()) {
            for(int i=0; i < rowCount; i++) {
                jTable_fileList.setValueAt(true, i, 0);
            }
        } else {
            for(int i=0; i < rowCount; i++) {
                jTable_fileList.setValueAt(false, i, 0);
            }
        }
    }//GEN-LAST:event_jCheckBox_selectAllActionPerformed

    /**
     * Adds the chosen files as ASM disks. A file that is not an ASM disk is named in a warning.
     * The rows are then rebuilt from a new session over every disk added so far.
     */
    private void jButton_addDisksActionPerformed(java.awt.event.ActionEvent evt) {
        final JFileChooser fc = new JFileChooser();
        fc.setMultiSelectionEnabled(true);
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            for (File disk : fc.getSelectedFiles()) {
                // addDisk is called on the class, not on the session, and a non-null return is the
                // text of a warning shown as is; the loop then goes on with the remaining files.
                String problem = AsmActions.addDisk(disk.getAbsolutePath());
                if (problem != null) {
                    JOptionPane.showMessageDialog(this, problem
                                                , ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("production_name")
                                                , JOptionPane.WARNING_MESSAGE);
                }
            }
            // The old session is released before a new one is opened, so the rebuilt rows come
            // from a session that covers every disk added so far.
            asmActions.releaseSession();
            asmActions = new AsmActions();
            // Clearing the rows first keeps files from being listed twice when getASMFiles adds
            // them again.
            asmFileTableModel.setRowCount(0);
            getASMFiles();
            this.pack();
        }
    }

   private void jButton_select_folderActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton_select_folderActionPerformed
      // Create a file chooser
      final JFileChooser fc = new JFileChooser();
      // The chooser accepts folders only; if it is cancelled, the destination field keeps its old
      // text.
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      // In response to a button click:
      int returnVal = fc.showOpenDialog(this);
      if(returnVal == JFileChooser.APPROVE_OPTION) {
         jTextField_clone_to_folder.setText(fc.getSelectedFile().getAbsolutePath());
      }
      
   }//GEN-LAST:event_jButton_select_folderActionPerformed
   
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton jButton_cancel;
    private javax.swing.JButton jButton_addDisks;
    /**
     * Hidden until setBackButtonVisible is called; the same holds for jButton_next.
     */
    private javax.swing.JButton jButton_back;
    private javax.swing.JButton jButton_next;
    private javax.swing.JButton jButton_select_folder;
    private javax.swing.JButton jButton_startClone;
    private javax.swing.JCheckBox jCheckBox_selectAll;
    private javax.swing.JLabel jLabel_destinationFolder;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTable jTable_fileList;
    private javax.swing.JTextField jTextField_clone_to_folder;
    // End of variables declaration//GEN-END:variables
    
}
