/*
 * Builds cards 2 and 3 directly without a display, attaches each to a fresh RecoverySettings, and
 * works their controls the way a user would. Each test then reads back what the card wrote into
 * the settings. all collects components depth-first, so controls are addressed by their position
 * in the card.
 */
package com.solsara.gui.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;

import org.junit.jupiter.api.Test;

/** The rules of cards 2 and 3: which modes are offered and what each card writes into RecoverySettings. */
class WizardPanelsTest {

    @Test
    void cardTwoOffersOnlyTheModesTheWizardHandlesAndResetClearsTheChoice() {
        RecoverySettings settings = new RecoverySettings();
        Navigator_panel2_choices card = new Navigator_panel2_choices();
        card.setDBRData(settings);
        List<JRadioButton> buttons = all(card, JRadioButton.class);
        List<Integer> modes = new ArrayList<>();
        for (JRadioButton b : buttons) {
            // Clicking each radio button in component order records the mode it writes: four
            // buttons, and no MODE_2 among them.
            b.doClick();
            modes.add(settings.getDbType());
        }
        assertEquals(List.of(RecoverySettings.MODE_0, RecoverySettings.MODE_1, RecoverySettings.MODE_3, RecoverySettings.MODE_4), modes);
        assertTrue(card.isAlreadySelected());
        // Reset both clears the selection and writes -1 back as the mode.
        card.resetAllRadioButton();
        assertFalse(card.isAlreadySelected());
        assertEquals(-1, settings.getDbType());
    }

    @Test
    void cardThreeWritesCharsetsByteOrderAndVersionAndOffersIntegerBlockSizes() {
        RecoverySettings settings = new RecoverySettings();
        Navigator_panel3_setup card = new Navigator_panel3_setup();
        card.setDBRData(settings);
        // The defaults are UTF8, UTF16 and little-endian, and the block size stays -1 until a
        // value is chosen.
        card.setupCharacterEncoding();
        assertEquals("UTF8", settings.getCharacterEncoding());
        assertEquals("UTF16", settings.getWideCharsetName());
        assertFalse(settings.getBigEndian());
        assertEquals(-1, settings.getBlockSize(), "the version is read from the headers unless chosen");

        List<JComboBox> combos = all(card, JComboBox.class);
        // Every item of the first combo must be an Integer, because MainFrame casts the selected
        // block size to Integer.
        for (int i = 0; i < combos.get(0).getItemCount(); i++) {
            assertTrue(combos.get(0).getItemAt(i) instanceof Integer, "MainFrame casts the block size to Integer");
        }
        // The spaces around ZHS16GBK are dropped, and the value lands in both the character
        // encoding and the charset name.
        combos.get(1).setSelectedItem(" ZHS16GBK ");
        combos.get(2).setSelectedItem("AL16UTF16");
        // Index 1 of the fourth combo selects big-endian; 19 from the fifth combo is what
        // getBlockSize returns.
        combos.get(3).setSelectedIndex(1);
        combos.get(4).setSelectedItem(19);
        assertEquals("ZHS16GBK", settings.getCharacterEncoding());
        assertEquals("ZHS16GBK", settings.getCharsetName());
        assertEquals("AL16UTF16", settings.getWideCharsetName());
        assertTrue(settings.getBigEndian());
        assertEquals(19, settings.getBlockSize());
    }

    /**
     * Pre-order, c included; combo indexes in the tests follow this order, so reordering a card's
     * components changes which index is which.
     */
    static <T> List<T> all(Component c, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(c)) {
            found.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                found.addAll(all(child, type));
            }
        }
        return found;
    }
}
