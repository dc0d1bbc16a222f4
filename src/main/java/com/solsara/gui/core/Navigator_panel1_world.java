package com.solsara.gui.core;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

/**
 * Card 1 of the recovery wizard: the welcome text and the edition of this run.
 */
public class Navigator_panel1_world extends JPanel {

    public Navigator_panel1_world() {
        super(new BorderLayout());
        ResourceBundle bundle = ResourceBundle.getBundle("com/solsara/gui/locales/Bundle");
        JEditorPane welcome = new JEditorPane("text/html", "<html><h2>" + bundle.getString("recovery_wizard_name")
                + "</h2><p>" + bundle.getString("navigator_panel1_world_text") + "</p><p>"
                + RecoverySettings.getProductInfoHtml() + "</p></html>");
        welcome.setEditable(false);
        welcome.setOpaque(false);
        welcome.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Without a width the pane asks for its whole text on one line.
        welcome.setPreferredSize(new Dimension(700, 300));
        add(welcome, BorderLayout.CENTER);
    }
}
