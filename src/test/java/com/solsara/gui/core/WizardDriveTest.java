/*
 * Drives the real recovery wizard on a display. Before each test, shared static settings are set
 * and Database_tree_viewer.main opens the MainFrame. After each test, every window is disposed.
 * Tests advance the cards with press, answer file choosers with choose, and close message dialogs
 * found by message. All three helpers locate components with the depth-first find over
 * Window.getWindows and sleep fixed times so the event thread can settle. Later tests reach the
 * main frame's tree through the static AppState fields and pick jobs from its popup menu, then
 * read the files the unloads wrote.
 */
package com.solsara.gui.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.solsara.gui.core.asm.ASMFileCloneDialog;
import com.solsara.gui.core.general.GeneralHtmlViewDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import solsara.AppState;
import solsara.AsmActions;

/**
 * Drives the wizard through its real classes on a display (run under xvfb-run): buttons are found
 * by their text and pressed, file choosers are answered, and message dialogs are read and closed.
 */
class WizardDriveTest {
    @TempDir
    Path dir;
    /**
     * Assigned in openWizard, so it is the MainFrame of the current test only.
     */
    MainFrame wizard;

    @BeforeEach
    void openWizard() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        // These statics outlive a test, so they are set before main runs to give every test the
        // same starting state whatever the run order.
        RecoverySettings.defaultEnabled = true;
        AsmActions.clearDisks();
        Database_tree_viewer.main(new String[0]);
        wizard = (MainFrame) waitWindow(w -> w instanceof MainFrame);
    }

    @AfterEach
    void close() {
        // Disposing every window makes it non-displayable, so a dialog left open by a failed test
        // can never satisfy a later waitWindow.
        for (Window w : Window.getWindows()) {
            w.dispose();
        }
    }

    @Test
    void cardsOneToFourWithTheCodesOwnMessagesAndOffsetRules() throws Exception {
        // later is true because the confirmation dialog would hold an invokeAndWait click until it
        // closes; answering No keeps the wizard open.
        press(wizard, "Cancel", true);
        press(message("Quit the recovery wizard?"), "No", true);
        press(wizard, "Next >", false);
        // The first Next left card 1; this second Next on card 2, with no mode chosen, must raise
        // the mode message.
        press(wizard, "Next >", true);
        press(message("Please choose a recovery mode."), "OK", true);
        press(wizard, "Bootstrap: read", false);
        press(wizard, "Next >", false);
        // The only showing text field on this card is the offset, given "12x", which is not a
        // number.
        JTextField offset = find(wizard, JTextField.class, f -> f.isShowing());
        SwingUtilities.invokeAndWait(() -> offset.setText("12x"));
        press(wizard, "Next >", false);
        press(wizard, "Load database", true);
        press(message("No datafile has been added."), "OK", true);

        // 8192 zero bytes, so column 1 of the datafile table shows 8192.
        Path f = Files.write(dir.resolve("users01.dbf"), new byte[8192]);
        press(wizard, "Add datafiles...", true);
        choose(f.toFile());
        JTable table = find(wizard, JTable.class, t -> t.isShowing());
        assertEquals(1, table.getRowCount());
        assertEquals(8192, table.getValueAt(0, 1));
        // The unparsable "12x" from the offset field was stored as 0 for the added file.
        assertEquals(0, table.getValueAt(0, 2), "an offset that is not a number becomes 0");
        // Editing the cell to "x1" lets the wizard advance, but loading refuses with a message
        // quoting the value.
        SwingUtilities.invokeAndWait(() -> table.setValueAt("x1", 0, 2));
        press(wizard, "Load database", true);
        press(message("x1 is not a valid offset."), "OK", true);

        // the file list: a quoted path with block size and offset; a line with a block size
        // Oracle has not, and one naming a missing file, are dropped
        Path spaced = Files.write(dir.resolve("sys tem.dbf"), new byte[8192]);
        Path odd = Files.write(dir.resolve("odd.dbf"), new byte[8192]);
        Path list = Files.write(dir.resolve("files.txt"), List.of("\"" + spaced + "\" 4096 12", odd + " 1234 0", dir.resolve("gone.dbf") + " 8192"));
        press(wizard, "Load file list...", true);
        choose(list.toFile());
        // users01.dbf stays as row 0 and only the quoted line of the list is added, so the count
        // goes from 1 to 2.
        assertEquals(2, table.getRowCount());
        assertEquals(Arrays.asList(spaced.toString(), 4096, 12), Arrays.asList(table.getValueAt(1, 0), table.getValueAt(1, 1), table.getValueAt(1, 2)));
    }

    @Test
    void asmChoiceListsTheDiskFilesClonesOneAndRefusesAPlainFile() throws Exception {
        // writeDisk is relied on to leave disk0.img in the temp directory holding two files whose
        // bytes are file256 and file257.
        solsara.AsmActionsTest disk = new solsara.AsmActionsTest();
        disk.dir = dir;
        disk.writeDisk();
        Path plain = Files.write(dir.resolve("plain.dbf"), new byte[8192]);
        Path out = Files.createDirectory(dir.resolve("clone"));
        press(wizard, "Next >", false);
        press(wizard, "ASM, bootstrap", false);
        // later is true because this Next opens the ASM clone dialog.
        press(wizard, "Next >", true);
        Window asm = waitWindow(w -> w instanceof ASMFileCloneDialog && w.isShowing());
        press(asm, "Add ASM disks...", true);
        choose(plain.toFile());
        // The zero-filled plain file is refused with a message naming its path.
        press(message("Not an ASM disk (no ORCLDISK disk header): " + plain), "OK", true);
        press(asm, "Add ASM disks...", true);
        choose(dir.resolve("disk0.img").toFile());
        // Column 4 holds the ASM path and column 3 the size as a long, one row per file on the
        // disk.
        JTable files = find(asm, JTable.class, t -> true);
        assertEquals(2, files.getRowCount());
        assertEquals("+DATA/ORCL/SYSTEM.256.1", files.getValueAt(0, 4));
        assertEquals((long) disk.file256.length, files.getValueAt(0, 3));
        assertEquals((long) disk.file257.length, files.getValueAt(1, 3));

        // Ticking row 0 and setting the output directory run together on the event thread before
        // the clone starts.
        SwingUtilities.invokeAndWait(() -> {
            files.setValueAt(true, 0, 0);
            find(asm, JTextField.class, t -> true).setText(out.toString());
        });
        press(asm, "Start clone", true);
        File clone = out.resolve("SYSTEM.256.1").toFile();
        // The clone runs without blocking this thread, so its length is polled up to 100 times at
        // 100 ms; the extra 500 ms lets writing finish before the bytes are compared.
        for (int i = 0; i < 100 && clone.length() < disk.file256.length; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        assertArrayEquals(disk.file256, Files.readAllBytes(clone.toPath()));

        // Leaving the dialog with Next is what sets RecoverySettings.asmCloneConfirmed.
        press(asm, "Next >", true);
        assertTrue(RecoverySettings.asmCloneConfirmed);
        press(wizard, "Next >", false);
        // The wizard's datafile table now lists both ASM files, with their ASM paths in column 0.
        JTable rows = find(wizard, JTable.class, t -> t.isShowing());
        assertEquals(2, rows.getRowCount());
        assertEquals("+DATA/ORCL/USERS.257.1", rows.getValueAt(1, 0));
        assertEquals(Boolean.FALSE, rows.getValueAt(1, 5));
    }

    @Test
    void bootstrapOfTheSyntheticDatafilesFillsTheTreeWhoseTableUnloadsWithinTheCap() throws Exception {
        String[] files = solsara.SyntheticDatabase.write(dir);
        press(wizard, "Next >", false);
        press(wizard, "Bootstrap: read", false);
        press(wizard, "Next >", false);
        press(wizard, "Next >", false);
        press(wizard, "Add datafiles...", true);
        // Both synthetic datafiles go through one chooser; choose selects them together when
        // multi-selection is on.
        choose(new File(files[0]), new File(files[1]));
        // The card 5 log is the one non-editable text area; it is found before loading because the
        // wizard is hidden afterwards.
        JTextArea card5 = find(wizard, JTextArea.class, t -> !t.isEditable());
        press(wizard, "Load database", true);
        // Answering Close to the report question ends the wizard: it hides and the main frame
        // becomes enabled.
        press(message("Open the report now?"), "Close", true);
        assertFalse(wizard.isVisible());
        assertTrue(card5.getText().contains("Dictionary recovered into"), card5.getText());
        assertTrue(AppState.frame.isEnabled());

        JTree tree = find(AppState.frame, JTree.class, t -> true);
        // The root's first child is the database, SCOTT sits under it and its tables under SCOTT;
        // get() throws if a name is absent, failing the test.
        TreeNode db = ((TreeNode) tree.getModel().getRoot()).getChildAt(0);
        TreeNode scott = Collections.list(db.children()).stream().filter(n -> n.toString().equals("SCOTT")).findFirst().get();
        TreeNode emp = Collections.list(scott.children()).stream().filter(n -> n.toString().equals("EMP")).findFirst().get();
        TreeNode big = Collections.list(scott.children()).stream().filter(n -> n.toString().equals("BIG")).findFirst().get();
        TreeNode docs = Collections.list(scott.children()).stream().filter(n -> n.toString().equals("DOCS")).findFirst().get();
        Database_tree_viewer viewer = (Database_tree_viewer) AppState.panel;
        // Each unload ends in an OK message naming SCOTT and the node's text, which must be
        // answered before the next job starts.
        for (TreeNode table : new TreeNode[] {emp, docs, big}) {
            job(viewer, table, "Unload table");
            press(message("Unloaded SCOTT." + table), "OK", true);
        }
        String dataDir = AppState.appModel.getDataDirPath();
        List<String> rows = Files.readAllLines(Path.of(dataDir, "scott.emp.dat"));
        // Fields are quoted and space-separated, and the date carries its era; trim drops
        // surrounding whitespace.
        assertEquals("\"1\" \"Zoë\" \"17-DEC-1980 10:46:00 AD\" \"-42\"", rows.get(0).trim());
        assertEquals(3, rows.size());
        // BIG holds more rows than this, and its data file stops at 10,000 lines.
        assertEquals(10_000, Files.readAllLines(Path.of(dataDir, "scott.big.dat")).size(), "the unlicensed row cap");

        job(viewer, emp, "View unloaded rows");
        // The view is recognised by the one table holding EMP's three rows.
        Window view = waitWindow(w -> w.isShowing() && find(w, JTable.class, t -> t.getRowCount() == 3) != null);
        assertEquals("Zoë", find(view, JTable.class, t -> true).getValueAt(0, 1));

        // Enter on DOCS' out-of-row CLOB (row 2), with BIG unloaded after DOCS: the LOB viewer shows its text
        job(viewer, docs, "View unloaded rows");
        // The DOCS view is recognised by its three-column table; selecting row index 1, column 1
        // picks row 2's CLOB.
        JTable cells = find(waitWindow(w -> w.isShowing() && find(w, JTable.class, t -> t.getColumnCount() == 3) != null), JTable.class, t -> true);
        SwingUtilities.invokeAndWait(() -> cells.changeSelection(1, 1, false, false));
        // The action bound to ENTER is run directly, through invokeLater because it opens the LOB
        // dialog.
        SwingUtilities.invokeLater(() -> cells.getActionMap().get(cells.getInputMap().get(KeyStroke.getKeyStroke("ENTER")))
                .actionPerformed(new ActionEvent(cells, ActionEvent.ACTION_PERFORMED, "lob")));
        String html = find(waitWindow(w -> w instanceof GeneralHtmlViewDialog && w.isShowing()), JEditorPane.class, p -> true).getText();
        assertTrue(html.contains("stored out of r"), html);
    }

    @Test
    void scanModeFindsTheTablesOfADatafileWithoutDictionaryWhichUnloadWithinTheCap() throws Exception {
        // Only the second synthetic file is added, and scanning reads it without a bootstrap.
        String users = solsara.SyntheticDatabase.write(dir)[1];
        press(wizard, "Next >", false);
        press(wizard, "No bootstrap: scan", false);
        press(wizard, "Next >", false);
        press(wizard, "Next >", false);
        press(wizard, "Add datafiles...", true);
        choose(new File(users));
        press(wizard, "Scan database", true);
        // The scan is finished once the main frame becomes enabled again.
        waitWindow(w -> w == AppState.frame && w.isEnabled());

        JTree tree = find(AppState.frame, JTree.class, t -> true);
        TreeNode db = ((TreeNode) tree.getModel().getRoot()).getChildAt(0);
        // Scan results sit under this node; each table's node text starts with its object name,
        // then "_0 ".
        TreeNode found = Collections.list(db.children()).stream().filter(n -> n.toString().equals("Tables found in the extents")).findFirst().get();
        Database_tree_viewer viewer = (Database_tree_viewer) AppState.panel;
        String[] written = new String[2];
        for (int i = 0; i < 2; i++) {
            String obj = "OBJ100" + (i + 1);
            // resolveFilePath gives the file each unload writes, and its success message shows
            // exactly that path.
            written[i] = AppState.appModel.resolveFilePath(AppState.appModel.getCurrentDbName(), obj.toLowerCase());
            job(viewer, Collections.list(found.children()).stream().filter(n -> n.toString().startsWith(obj + "_0 ")).findFirst().get(), "Unload table");
            press(message(written[i]), "OK", true);
        }
        // Scan-mode lines keep a trailing space and are compared untrimmed; a missing value is
        // written as an empty quoted field.
        assertEquals(List.of("\"1\" \"Zoë\" \"17-DEC-1980 10:46:00 AD\" \"-42\" ", "\"2\" \"Bob\" \"\" \"1500\" ",
            "\"3\" \"Ann\" \"29-FEB-2024 00:00:00 AD\" \"\" "), Files.readAllLines(Path.of(written[0])));
        List<String> big = Files.readAllLines(Path.of(written[1]));
        assertEquals(10_000, big.size(), "the unlicensed row cap");
        // The last of the 10,000 capped lines holds the single value 10000.
        assertEquals("\"10000\" ", big.get(big.size() - 1));
    }

    /** Picks a job from the tree's popup menu for the node. */
    static void job(Database_tree_viewer viewer, TreeNode node, String label) throws Exception {
        // The node must be a DefaultMutableTreeNode, since its path is read through that cast to
        // build the popup.
        JPopupMenu jobs = viewer.jobMenu(new TreePath(((DefaultMutableTreeNode) node).getPath()));
        // The item whose text starts with the label is clicked later on the event thread, so a job
        // that opens a modal dialog does not block the test.
        SwingUtilities.invokeLater(find(jobs, JMenuItem.class, m -> m.getText().startsWith(label))::doClick);
    }

    static void choose(File... files) throws Exception {
        // Waits for any showing window that contains a file chooser.
        Window w = waitWindow(x -> x.isShowing() && find(x, JFileChooser.class, c -> true) != null);
        JFileChooser fc = find(w, JFileChooser.class, c -> true);
        SwingUtilities.invokeAndWait(() -> {
            // files must hold at least one entry; the first gives the directory, and also the
            // selection when multi-selection is off.
            fc.setCurrentDirectory(files[0].getParentFile());
            if (fc.isMultiSelectionEnabled()) {
                fc.setSelectedFiles(files);
            } else {
                fc.setSelectedFile(files[0]);
            }
            fc.approveSelection();
        });
        // Leaves 500 ms for the approved choice to be handled before the caller's next step.
        Thread.sleep(500);
    }

    /** The message dialog showing exactly this text. */
    static Dialog message(String text) throws Exception {
        // The clone dialog is a Dialog that stays open, so it is excluded; a match needs a JLabel
        // or JTextArea whose text equals the given text exactly.
        return (Dialog) waitWindow(w -> w instanceof Dialog && w.isShowing() && !(w instanceof ASMFileCloneDialog)
                && find(w, Component.class, c -> c instanceof JLabel && text.equals(((JLabel) c).getText())
                        || c instanceof JTextArea && text.equals(((JTextArea) c).getText())) != null);
    }

    static void press(Container c, String label, boolean later) throws Exception {
        // Buttons match by text prefix, so "Bootstrap: read" finds a longer label; a missing or
        // disabled button fails with the label as the message.
        AbstractButton b = find(c, AbstractButton.class, x -> x.isShowing() && x.getText() != null && x.getText().startsWith(label));
        assertNotNull(b, label);
        assertTrue(b.isEnabled(), label);
        // later suits clicks that open a modal dialog, since invokeAndWait would wait until that
        // dialog closed; either way 300 ms pass afterwards.
        if (later) {
            SwingUtilities.invokeLater(b::doClick);
        } else {
            SwingUtilities.invokeAndWait(b::doClick);
        }
        Thread.sleep(300);
    }

    static Window waitWindow(Predicate<Window> p) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                // Only displayable windows count, so disposed ones are skipped; a match gets a
                // further 200 ms to settle before it is returned.
                if (w.isDisplayable() && p.test(w)) {
                    Thread.sleep(200);
                    return w;
                }
            }
            Thread.sleep(100);
        }
        // Reached after 100 rounds of 100 ms with no window matching.
        throw new AssertionError("window not shown");
    }

    static <T> T find(Component c, Class<T> type, Predicate<T> p) {
        // c itself is checked before its children, so the first match in depth-first order is
        // returned, or null.
        if (type.isInstance(c) && p.test(type.cast(c))) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type, p);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
