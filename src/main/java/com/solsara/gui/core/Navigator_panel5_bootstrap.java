package com.solsara.gui.core;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Card 5 of the recovery wizard: the messages of the bootstrap or scan, appended by card 4.
 */
public class Navigator_panel5_bootstrap extends JPanel {
    private final JTextArea messagePanel = new JTextArea();

    public Navigator_panel5_bootstrap() {
        super(new BorderLayout());
        messagePanel.setEditable(false);
        messagePanel.setLineWrap(true);
        JScrollPane scroll = new JScrollPane(messagePanel);
        scroll.setPreferredSize(new Dimension(600, 300));
        add(scroll, BorderLayout.CENTER);
    }

    public JTextArea getMessagePanel() {
        return messagePanel;
    }
}
