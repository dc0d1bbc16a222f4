/*
 * Checks ColumnExtractor.formatNumber on stored number bytes, including one that cannot be read as
 * a number.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ColumnExtractorTest {

    @Test
    void oracleNumbers() {
        // Digits 0x4A and 0x46, stored plus one, give 73 and 69, so 7369.
        assertEquals("7369", ColumnExtractor.formatNumber(new byte[] {(byte) 0xC2, 0x4A, 0x46}));
        assertEquals("-5", ColumnExtractor.formatNumber(new byte[] {0x3E, 0x60, 0x66}));
        assertEquals("0", ColumnExtractor.formatNumber(new byte[] {(byte) 0x80}));
        assertEquals("0.5", ColumnExtractor.formatNumber(new byte[] {(byte) 0xC0, 0x33}));
        // A digit byte of 0 is not read as a number, and the bytes come back as hex.
        assertTrue(ColumnExtractor.formatNumber(new byte[] {(byte) 0xC2, 0x00}).startsWith("0x"));
    }
}
