/*
 * Opens an HTML view parented to the window of the calling component and sized for reading.
 */
package com.solsara.gui.core.general;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * A modal window that shows an HTML text read-only, placed over the component it was opened from.
 */
public class GeneralHtmlViewDialog extends JDialog {

    public GeneralHtmlViewDialog(String title, Component owner, String html) {
        // With a null owner the dialog has no parent window; otherwise it belongs to the window
        // that contains the owner.
        super(owner == null ? null : SwingUtilities.getWindowAncestor(owner), title, ModalityType.APPLICATION_MODAL);
        JEditorPane pane = new JEditorPane("text/html", html);
        pane.setEditable(false);
        // Putting the caret at position 0 makes the scroll pane open at the top of the text.
        pane.setCaretPosition(0);
        JScrollPane scroll = new JScrollPane(pane);
        scroll.setPreferredSize(new Dimension(640, 420));
        getContentPane().add(scroll);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(owner);
    }
}
