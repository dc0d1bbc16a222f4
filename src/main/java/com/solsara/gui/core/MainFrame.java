/*
 * Builds a five-card wizard window whose Next and Back buttons move a CardLayout between cards
 * named "1" to "5", keeping the visible name in currentCardLayoutPanelName. One RecoverySettings
 * instance is shared by the second, third and fourth panels. Next from cards 2 and 3 advances only
 * after validating those choices, and leaving card 3 also configures the fourth panel from them.
 * Card 5 is reached through showLauncherDisplay, which hides the navigation and makes window
 * closing a no-op. The wizard ends through the confirm-to-quit listener or one of three restore
 * methods, which refresh shared application state, re-enable the parent frame, print product text
 * and dispose the frame.
 */
package com.solsara.gui.core;

import com.solsara.gui.core.asm.ASMFileCloneDialog;
import com.formdev.flatlaf.extras.FlatSVGUtils;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

import solsara.AppState;

/**
 * The recovery wizard frame.
 */
public class MainFrame extends JFrame {

    /**
     * The resource bundle
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/solsara/gui/locales/Bundle");
    /**
     * Used both as the layout of jPanel_cardLayoutController and for every show call; CardLayout
     * offers no getter for the visible card, so currentCardLayoutPanelName tracks it.
     */
    private final CardLayout cardLayout = new CardLayout();

    /**
     * Re-enabled when the wizard quits or restores; while it is null, the restore methods skip all
     * refreshing of shared state.
     */
    private JFrame parentFrame = null;
    private Navigator_panel1_world panel1_world = null;
    private Navigator_panel2_choices panel2_choices = null;
    private Navigator_panel3_setup panel3_setup = null;
    private Navigator_panel4_files panel4_files = null;
    private Navigator_panel5_bootstrap panel5_launcher_display = null;
    /**
     * Settings handed to the panels in displayNavigatorGUI and read when validating Next; released
     * together with the panels on close.
     */
    private RecoverySettings dbrData = null;

    /**
     * Name of the card on screen; the Back and Next switches decide their move from it.
     */
    private String currentCardLayoutPanelName;
    /**
     * Set only by showLauncherDisplay; once true, every close request on the window is ignored.
     */
    private boolean isLastCardPanel = false;

    private JButton jButton_cancel;
    private JButton jButton_help;
    private JButton jButton_next;
    private JButton jButton_prev;
    private JPanel jPanel_cardLayoutController;
    private JSeparator jSeparator1;

    public MainFrame() {
        super(ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("recovery_wizard_name"));
        // Must run before displayNavigatorGUI, which adds cards to jPanel_cardLayoutController and
        // disables jButton_prev, both created here.
        initComponents();

        try {
            List<Image> icons = new ArrayList<>();
            // A missing icon resource leaves the default window icon; any failure while rendering
            // is printed and the frame still opens.
            URL appIconUrl = getClass().getResource("/com/solsara/gui/resources/svg/app_icon.svg");
            if (appIconUrl != null) {
                // Three sizes, 16, 32 and 64 pixels, let the window system choose a fitting image
                // for each place it shows an icon.
                icons.add(FlatSVGUtils.svg2image(appIconUrl, 16, 16));
                icons.add(FlatSVGUtils.svg2image(appIconUrl, 32, 32));
                icons.add(FlatSVGUtils.svg2image(appIconUrl, 64, 64));
                setIconImages(icons);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(java.awt.event.WindowEvent evt) {
                // On the launcher card the close request is dropped and the window stays open.
                if (isLastCardPanel) {
                    return;
                }

                //confirm whether to quit
                if (JOptionPane.showConfirmDialog(
                        (Component) evt.getSource(),
                        ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("navigator_quit"),
                        ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("production_name"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
                    // On Yes the parent is re-enabled before this frame hides, then panels and
                    // settings are released and the frame disposed; on No nothing changes.
                    if (parentFrame != null) {
                        parentFrame.setEnabled(true);
                    }
                    setVisible(false);
                    dbrData = null;
                    panel1_world = null;
                    panel2_choices = null;
                    panel3_setup = null;
                    panel4_files = null;
                    panel5_launcher_display = null;
                    dispose();
                }
            }
        });

        // Builds the cards and shows the frame inside the constructor, so a parent given later
        // through setParentFrame affects only later quit and restore actions.
        displayNavigatorGUI();
    }

    public void setParentFrame(JFrame parentFrame) {
        this.parentFrame = parentFrame;
    }

    /**
     * Restores the program's main frame and closes this wizard.
     */
    void restoreProgramMainFrame() {
        // pendingState 0, the tree and file list refresh and the error dialog all need a parent
        // frame; hiding, printing and disposal happen in either case.
        if (parentFrame != null) {
            AppState.pendingState = 0;
            Database_tree_viewer vw = (Database_tree_viewer) AppState.panel;
            vw.treeToRefresh();
            if (AppState.mainPanel != null) {
                AppState.mainPanel.refreshDataFilesList();
            }
            // Errors are shown after the file list refresh and before the parent is re-enabled,
            // with the parent as their owner.
            showFileAccessErrors();
            parentFrame.setEnabled(true);
        }
        setVisible(false);
        // Product text goes to standard output, framed by blank lines.
        System.out.print('\n');
        System.out.println(RecoverySettings.getProductInfoText());
        System.out.print('\n');

        dbrData = null;
        panel1_world = null;
        panel2_choices = null;
        panel3_setup = null;
        panel4_files = null;
        panel5_launcher_display = null;
        dispose();
    }

    /**
     * Restores the program's main frame under "non-bootstrap" mode and closes this wizard.
     */
    void restoreProgramMainFrameUnderNonBootstrap() {
        if (parentFrame != null) {
            // pendingState is set to 1 here, against 0 in restoreProgramMainFrame.
            AppState.pendingState = 1;

            Database_tree_viewer vw = (Database_tree_viewer) AppState.panel;
            vw.treeToRefreshUnderNonBootstrap();

            // The flag is read as bits: bit 1 adds nodes with false, bit 2 with true. For flag 3
            // both calls run, false first; for 2 only the true call runs; 0 adds none.
            int flag = AppState.appModel.getScannedTableFlags();
            if (flag > 0) {
                if ((flag & 1) != 0) {
                    vw.generateObjNodesAfterScanTablesWithSQLite(false);
                }
                if ((flag & 2) != 0) {
                    vw.generateObjNodesAfterScanTablesWithSQLite(true);
                }
            }

            if (AppState.mainPanel != null) {
                AppState.mainPanel.refreshDataFilesList();
            }
            showFileAccessErrors();
            parentFrame.setEnabled(true);
        }
        setVisible(false);
        System.out.print('\n');
        System.out.println(RecoverySettings.getProductInfoText());
        System.out.print('\n');

        dbrData = null;
        panel1_world = null;
        panel2_choices = null;
        panel3_setup = null;
        panel4_files = null;
        panel5_launcher_display = null;
        dispose();
    }

    /**
     * Restores the program's main frame under "non-bootstrap" mode with SQLite
     * table scanning and closes this wizard.
     */
    void restoreProgramMainFrameUnderNonBootstrapWithSqliteMode() {
        if (parentFrame != null) {
            AppState.pendingState = 1;

            Database_tree_viewer vw = (Database_tree_viewer) AppState.panel;
            vw.treeToRefreshUnderNonBootstrap();

            // Matches exact values rather than bits: 1 and 2 make one call each, 3 makes both with
            // false first, and any other value, such as 0 or 5, adds no nodes.
            switch (AppState.appModel.getScannedTableFlags()) {
                case 1:
                    vw.generateObjNodesAfterScanTablesWithSQLite(false);
                    break;
                case 2:
                    vw.generateObjNodesAfterScanTablesWithSQLite(true);
                    break;
                case 3:
                    vw.generateObjNodesAfterScanTablesWithSQLite(false);
                    vw.generateObjNodesAfterScanTablesWithSQLite(true);
                    break;
                default:
                    break;
            }

            if (AppState.mainPanel != null) {
                AppState.mainPanel.refreshDataFilesList();
            }
            showFileAccessErrors();
            parentFrame.setEnabled(true);
        }
        setVisible(false);
        System.out.print('\n');
        System.out.println(RecoverySettings.getProductInfoText());
        System.out.print('\n');

        dbrData = null;
        panel1_world = null;
        panel2_choices = null;
        panel3_setup = null;
        panel4_files = null;
        panel5_launcher_display = null;
        dispose();
    }

    /**
     * Display overall file access errors after recovery finished and the main
     * frame restored.
     */
    private void showFileAccessErrors() {
        // Nothing is shown when no model exists, when hasErrors is false, or when the list is null
        // or empty.
        if (AppState.appModel == null) {
            return;
        }

        if (AppState.appModel.hasErrors()) {
            ArrayList<String> errors = AppState.appModel.getErrorList();
            if (errors == null || errors.isEmpty()) {
                return;
            }

            StringBuilder sb = new StringBuilder();
            sb.append(bundle.getString("main_frame_file_access_warning")).append("\n\n");

            // At most five errors are listed. With eight, five blocks are appended, the sixth pass
            // appends the more-errors line formatted with 8 - 5 = 3 and stops; with exactly five,
            // no such line appears.
            int max = 5, i = 0;
            for (String err : errors) {
                if (i >= max) {
                    sb.append("\n").append(String.format(bundle.getString("main_frame_more_errors"),
                            errors.size() - max)).append("\n");
                    break;
                }
                // Each listed error is preceded by the fixed separator string; one more separator
                // follows the list, before the closing tip.
                sb.append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
                sb.append(err).append("\n");
                i++;
            }
            sb.append("\n\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\n");
            sb.append(bundle.getString("main_frame_file_access_tip"));

            JOptionPane.showMessageDialog(parentFrame, sb.toString(),
                    bundle.getString("main_frame_file_access_error_title"), JOptionPane.WARNING_MESSAGE);
        }
    }

    private void displayNavigatorGUI() {
        // A single settings object goes to panels 2, 3 and 4, so values they set are the ones read
        // here when validating Next.
        dbrData = new RecoverySettings();
        panel1_world = new Navigator_panel1_world();
        panel2_choices = new Navigator_panel2_choices();
        panel3_setup = new Navigator_panel3_setup();
        // The fifth panel is built before the fourth because the fourth panel's constructor
        // receives it.
        panel5_launcher_display = new Navigator_panel5_bootstrap();
        panel4_files = new Navigator_panel4_files(panel5_launcher_display);
        panel2_choices.setParentContainer(this);
        panel2_choices.setDBRData(dbrData);
        panel3_setup.setDBRData(dbrData);
        panel4_files.setParentContainer(this);
        panel4_files.setDBRData(dbrData);

        // Card names "1" to "5" are the keys used by the Back and Next switches and by
        // showLauncherDisplay.
        jPanel_cardLayoutController.add(panel1_world, "1");
        jPanel_cardLayoutController.add(panel2_choices, "2");
        jPanel_cardLayoutController.add(panel3_setup, "3");
        jPanel_cardLayoutController.add(panel4_files, "4");
        jPanel_cardLayoutController.add(panel5_launcher_display, "5");

        cardLayout.show(jPanel_cardLayoutController, "1");
        currentCardLayoutPanelName = "1";
        // Back starts disabled because card 1 has no card before it.
        jButton_prev.setEnabled(false);

        // pack sizes the frame from preferred sizes before resizing is locked;
        // setLocationRelativeTo(null) centres it on screen.
        pack();
        setResizable(false);
        setLocationRelativeTo(null);
        setVisible(true);
    }

    private void initComponents() {//GEN-BEGIN:initComponents
        jPanel_cardLayoutController = new JPanel();
        jSeparator1 = new JSeparator();
        jButton_cancel = new JButton();
        jButton_help = new JButton();
        jButton_prev = new JButton();
        jButton_next = new JButton();

        // With the default action off, the windowClosing listener alone decides whether the window
        // closes.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

        jPanel_cardLayoutController.setLayout(cardLayout);

        jButton_cancel.setText(bundle.getString("navigator_panel1_world_cancel"));
        jButton_cancel.setPreferredSize(new Dimension(81, 18));
        jButton_cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton_cancelActionPerformed(evt);
            }
        });

        jButton_help.setText(bundle.getString("navigator_panel1_world_help"));
        jButton_help.setPreferredSize(new Dimension(81, 18));
        jButton_help.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton_helpActionPerformed(evt);
            }
        });

        jButton_prev.setText(bundle.getString("navigator_panel1_world_back"));
        jButton_prev.setPreferredSize(new Dimension(81, 18));
        jButton_prev.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton_prevActionPerformed(evt);
            }
        });

        jButton_next.setText(bundle.getString("navigator_panel1_world_next"));
        jButton_next.setPreferredSize(new Dimension(81, 18));
        jButton_next.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton_nextActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, Cancel and Help sit on the left, a fixed 580-pixel gap pushes Back and
        // Next right with 22 pixels after them, and the card panel spans the width above.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(jSeparator1)
                .addGroup(layout.createSequentialGroup()
                .addComponent(jButton_cancel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton_help, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(580, 580, 580)
                .addComponent(jButton_prev, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButton_next, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGap(22, 22, 22))
                .addComponent(jPanel_cardLayoutController, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertically the card panel keeps its preferred height, followed by a 10-pixel separator,
        // the button row aligned on baseline, and a 13-pixel bottom gap.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel_cardLayoutController, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(jButton_cancel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButton_help, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButton_prev, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButton_next, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGap(13, 13, 13))
        );
    }//GEN-END:initComponents

    private void jButton_cancelActionPerformed(ActionEvent evt) {
        // Posting a WINDOW_CLOSING event sends Cancel through the same listener as the window's
        // close control, including the confirmation and the launcher-card guard.
        WindowEvent windowExit = new WindowEvent(this, WindowEvent.WINDOW_CLOSING);
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(windowExit);
    }

    private void jButton_helpActionPerformed(ActionEvent evt) {
        JOptionPane.showMessageDialog(this,
                bundle.getString("main_frame_user_guide_message"),
                bundle.getString("production_name"),
                JOptionPane.INFORMATION_MESSAGE);
    }

    private void jButton_prevActionPerformed(ActionEvent evt) {
        // Card 1 has no case since Back is disabled there, and card 5 none since the buttons are
        // hidden. Leaving card 4 re-enables Next, which was disabled on entry.
        switch (currentCardLayoutPanelName) {
            case "2":
                currentCardLayoutPanelName = "1";
                jButton_prev.setEnabled(false);
                cardLayout.show(jPanel_cardLayoutController, currentCardLayoutPanelName);
                break;
            case "3":
                currentCardLayoutPanelName = "2";
                cardLayout.show(jPanel_cardLayoutController, currentCardLayoutPanelName);
                break;
            case "4":
                currentCardLayoutPanelName = "3";
                jButton_next.setEnabled(true);
                cardLayout.show(jPanel_cardLayoutController, currentCardLayoutPanelName);
                break;
        }
    }

    private void jButton_nextActionPerformed(ActionEvent evt) {
        // Card 1 moves on without checks; cards 2 and 3 advance only when their validation returns
        // true, otherwise the current card stays. Card 4 has no case because Next is disabled
        // there.
        switch (currentCardLayoutPanelName) {
            case "1":
                currentCardLayoutPanelName = "2";
                jButton_prev.setEnabled(true);
                cardLayout.show(jPanel_cardLayoutController, currentCardLayoutPanelName);
                break;
            case "2":
                if (jButton_nextActionPerformed_Panel2()) {
                    currentCardLayoutPanelName = "3";
                    cardLayout.show(jPanel_cardLayoutController, currentCardLayoutPanelName);
                }
                break;
            case "3":
                if (jButton_nextActionPerformed_Panel3()) {
                    currentCardLayoutPanelName = "4";
                    jButton_next.setEnabled(false);
                    cardLayout.show(jPanel_cardLayoutController, currentCardLayoutPanelName);
                }
                break;
        }
    }

    private boolean jButton_nextActionPerformed_Panel2() {
        // With no selection made, a warning is shown and the wizard stays on card 2.
        if (!panel2_choices.isAlreadySelected()) {
            JOptionPane.showMessageDialog(this,
                    bundle.getString("navigator_panel2_not_selected"),
                    bundle.getString("production_name"),
                    JOptionPane.WARNING_MESSAGE);
            return false;
        } else if (dbrData.getDbType() == RecoverySettings.MODE_3 || dbrData.getDbType() == RecoverySettings.MODE_4) {
            //ASM
            RecoverySettings.asmCloneConfirmed = false;
            // The static flag is cleared just above, so a value left from an earlier run cannot
            // pass; it is read once setVisible(true) returns, and if still false the radio choices
            // are reset and the wizard stays on card 2.
            ASMFileCloneDialog ASMFileCloneDialog = new ASMFileCloneDialog(this);
            ASMFileCloneDialog.setBackButtonVisible();
            ASMFileCloneDialog.setVisible(true);
            if (!RecoverySettings.asmCloneConfirmed) {
                panel2_choices.resetAllRadioButton();
                return false;
            }
        }

        // Runs for every accepted mode, ASM or not, before card 3 is shown.
        panel3_setup.setupCharacterEncoding();

        return true;
    }

    private boolean jButton_nextActionPerformed_Panel3() {
        // A fresh name is generated on every attempt, so pressing Next again after a duplicate
        // warning tries a new name.
        dbrData.generateDbName();

        if (AppState.activeKeys.contains(dbrData.getDbName())) {
            //the generated name is already in use
            JOptionPane.showMessageDialog(this,
                    bundle.getString("navigator_panel3_dbname_duplicate_check"),
                    bundle.getString("production_name"),
                    JOptionPane.WARNING_MESSAGE);
            return false;
        }

        // non-bootstrap mode
        if (dbrData.getDbType() == RecoverySettings.MODE_1 || dbrData.getDbType() == RecoverySettings.MODE_4) {
            // Modes 1 and 4 get the non-bootstrap load label, modes 0 and 3 the bootstrap one; any
            // other type, including the initial -1, leaves the label as it was.
            panel4_files.setLoadButtonTextAsNonBootstrap();
        } else if (dbrData.getDbType() == RecoverySettings.MODE_0 || dbrData.getDbType() == RecoverySettings.MODE_3) {
            panel4_files.setLoadButtonTextAsBootstrap();
        }

        if (dbrData.getDbType() == RecoverySettings.MODE_3 || dbrData.getDbType() == RecoverySettings.MODE_4) {
            //ASM
            panel4_files.setChooseFileButtonTextAsASMMode();
            panel4_files.initAsASMMode();
        } else {
            // Every type other than 3 and 4, including -1, takes this DBF setup.
            panel4_files.setChooseFileButtonTextAsDBFMode();
            panel4_files.initAsDBFMode();
        }

        // The selected item is cast to Integer, so the block size combo box has to hold Integer
        // items.
        panel4_files.setDefaultBlockSize((Integer) panel3_setup.getComboBox_blockSize().getSelectedItem());
        int offset;
        // A blank or non-numeric offset falls back to 0: " 16 " parses as 16 after trim, while
        // "abc" gives 0.
        try {
            offset = Integer.parseInt(panel3_setup.getTextField_offset().getText().trim());
        } catch (Exception ignore) {
            offset = 0;
        }
        panel4_files.setDefaultOffset(offset);

        // The checkbox status passed is true only for modes 0 and 3.
        panel4_files.setScanBaseTablesCheckboxStatus(
                dbrData.getDbType() == RecoverySettings.MODE_0 || dbrData.getDbType() == RecoverySettings.MODE_3);

        return true;
    }

    void showLauncherDisplay() {
        // Hides every navigation control so card 5 cannot be left through Back, Next or Cancel,
        // and sets isLastCardPanel so the window's close control does nothing either.
        jButton_cancel.setVisible(false);
        jButton_help.setVisible(false);
        jButton_prev.setVisible(false);
        jButton_next.setVisible(false);
        jSeparator1.setVisible(false);

        isLastCardPanel = true;
        cardLayout.show(jPanel_cardLayoutController, "5");
    }
}
