package com.solsara.gui.core;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import solsara.AppState;
import solsara.FileSettings;

/**
 * The right side of the main window: the datafiles of the database opened last.
 */
public class DBRMainPanel extends JPanel {
    private final DefaultListModel<String> files = new DefaultListModel<>();

    public DBRMainPanel() {
        super(new BorderLayout());
        setBorder(BorderFactory.createTitledBorder(ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("main_panel_datafiles")));
        add(new JScrollPane(new JList<>(files)), BorderLayout.CENTER);
    }

    /** Lists the datafiles of AppState.appModel with their block sizes. */
    public void refreshDataFilesList() {
        files.clear();
        if (AppState.appModel == null || AppState.appModel.getDataFiles() == null) {
            return;
        }
        for (Object o : AppState.appModel.getDataFiles()) {
            FileSettings f = (FileSettings) o;
            files.addElement(f.name + "   (block size " + f.blockSize + ")");
        }
    }
}
