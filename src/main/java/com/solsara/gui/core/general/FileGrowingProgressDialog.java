/*
 * Drives one clone run from start to report. startWork copies the owner's selected DatafileInfo
 * entries into parallel arrays of file numbers and offsets, sums the byte total and builds each
 * destination File. It then starts a Swing timer and a worker thread. The timer sums the
 * destination file lengths to move the bar, while the worker runs the owner's copy and posts its
 * per-file result back to the event thread. finish stops the timer, closes the dialog and reports
 * nonzero results. targets and totalBytes are filled once in startWork and only read afterwards.
 */
package com.solsara.gui.core.general;

import com.solsara.gui.core.asm.ASMFileCloneDialog;

import java.awt.BorderLayout;
import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import solsara.AsmActions;
import solsara.DatafileInfo;

/**
 * Modal progress of an ASM clone: the owner's copy runs on a worker thread while this dialog shows
 * how the destination files grow, counted in units of the given size (1024: KB). It closes itself
 * when the copy ends and then names any file that could not be read completely.
 */
public class FileGrowingProgressDialog extends JDialog {
    private static final Logger log = LoggerFactory.getLogger(FileGrowingProgressDialog.class);
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/solsara/gui/locales/Bundle");
    private final ASMFileCloneDialog owner;
    private final int unit;
    private final JProgressBar progressBar = new JProgressBar();
    private final JLabel progressLabel = new JLabel(" ");
    /**
     * Kept in selection order, so finish can name the file behind result[i] as targets.get(i).
     */
    private final ArrayList<File> targets = new ArrayList<>();
    private long totalBytes = 0;
    private Timer timer;

    public FileGrowingProgressDialog(ASMFileCloneDialog owner, int unit) {
        super(owner, ResourceBundle.getBundle("com/solsara/gui/locales/Bundle").getString("production_name"), true);
        this.owner = owner;
        this.unit = unit;
        // Closing the window does nothing, so the dialog closes only through finish once the
        // worker is done.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        progressLabel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        getContentPane().add(progressLabel, BorderLayout.NORTH);
        getContentPane().add(progressBar, BorderLayout.CENTER);
        setSize(420, 110);
        setLocationRelativeTo(owner);
    }

    /** Takes the selection from the owner and starts the copy; call it before setVisible(true). */
    public void startWork() {
        owner.prepareASMFileClone();
        ArrayList selected = owner.getSelectedASMFiles();
        final String destination = owner.getDestinationFolder();
        final int n = selected.size();
        final int[] fileNo = new int[n];
        final long[] start = new long[n];
        final long[] end = new long[n];
        for (int i = 0; i < n; i++) {
            DatafileInfo info = (DatafileInfo) selected.get(i);
            fileNo[i] = info.fileNo;
            start[i] = info.startOffset;
            end[i] = info.endOffset;
            // For example, a file with offsets 0 and 8192 adds 8192 bytes.
            totalBytes += end[i] - start[i];
            targets.add(new File(destination, AsmActions.cloneTargetName(info.fileFullPath)));
        }
        // Math.max keeps the maximum at least 1. For example, 500 bytes with unit 1024 would
        // otherwise give a maximum of 0.
        progressBar.setMaximum((int) Math.max(1, totalBytes / unit));
        timer = new Timer(200, e -> showGrowth());
        timer.start();
        Thread worker = new Thread(() -> {
            int[] result = new int[0];
            try {
                result = owner.copySpecifiedASMFile(fileNo, start, end, destination);
            } catch (RuntimeException e) {
                log.error("ASM clone failed", e);
                result = new int[n];
                Arrays.fill(result, -1);
            }
            final int[] outcome = result;
            // The result goes back to the event thread because finish changes Swing components.
            SwingUtilities.invokeLater(() -> finish(outcome));
        }, "asm-clone");
        worker.start();
    }

    private void showGrowth() {
        long copied = 0;
        for (File f : targets) {
            copied += f.length();
        }
        progressBar.setValue((int) (copied / unit));
        progressLabel.setText(MessageFormat.format(bundle.getString("asm_clone_progress"), copied / unit, totalBytes / unit));
    }

    private void finish(int[] result) {
        // The timer stops first so that no poll runs on a disposed dialog; then one last
        // showGrowth shows the final sizes.
        timer.stop();
        showGrowth();
        setVisible(false);
        dispose();
        StringBuilder problems = new StringBuilder();
        for (int i = 0; i < result.length; i++) {
            // A result of 0 is clean, a negative one means the file failed, and a positive one is
            // a count of unreadable extents.
            if (result[i] != 0) {
                problems.append(targets.get(i).getName()).append(": ").append(result[i] < 0
                        ? bundle.getString("asm_clone_failed")
                        : MessageFormat.format(bundle.getString("asm_clone_unreadable_extents"), result[i])).append('\n');
            }
        }
        // The warning appears only when at least one file had a problem, after this dialog is
        // gone.
        if (problems.length() > 0) {
            JOptionPane.showMessageDialog(owner, problems.toString(), bundle.getString("production_name"), JOptionPane.WARNING_MESSAGE);
        }
    }
}
