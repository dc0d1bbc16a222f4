package com.solsara.gui.core;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Card 2 of the recovery wizard: the work mode. Only the modes MainFrame and card 4 both handle are
 * offered: bootstrap (MODE_0), non-bootstrap (MODE_1), and the same two on ASM disks (MODE_3,
 * MODE_4). A choice is written into RecoverySettings at once.
 */
public class Navigator_panel2_choices extends JPanel {
    private static final int[] MODES = {RecoverySettings.MODE_0, RecoverySettings.MODE_1, RecoverySettings.MODE_3, RecoverySettings.MODE_4};

    private final ButtonGroup group = new ButtonGroup();
    private JFrame parentFrame = null;
    private RecoverySettings dbrData = null;

    public Navigator_panel2_choices() {
        super(new BorderLayout());
        JPanel buttons = new JPanel(new GridLayout(MODES.length, 1, 0, 6));
        add(buttons, BorderLayout.NORTH);
        ResourceBundle bundle = ResourceBundle.getBundle("com/solsara/gui/locales/Bundle");
        setBorder(BorderFactory.createTitledBorder(bundle.getString("navigator_panel2_title")));
        for (final int mode : MODES) {
            JRadioButton button = new JRadioButton(bundle.getString("navigator_panel2_mode" + mode));
            button.addActionListener(evt -> dbrData.setDbType(mode));
            group.add(button);
            buttons.add(button);
        }
    }

    public void setParentContainer(JFrame parentFrame) {
        this.parentFrame = parentFrame;
    }

    public void setDBRData(RecoverySettings dbrData) {
        this.dbrData = dbrData;
    }

    public boolean isAlreadySelected() {
        return group.getSelection() != null;
    }

    /** Clears the choice, in the widgets and in RecoverySettings (-1: nothing chosen). */
    public void resetAllRadioButton() {
        group.clearSelection();
        dbrData.setDbType(-1);
    }
}
