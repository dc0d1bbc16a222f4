/*
 * Decodes stored number, date and timestamp bytes through a fresh ColumnTemplate loaded with one
 * column of the given type; a failed decode comes back as null.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Oracle's stored NUMBER and DATE forms as the unload writes them. */
class ColumnDecodingTest {

    private static String decode(String type, int... bytes) {
        ColumnTemplate t = new ColumnTemplate();
        t.load("C", type);
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) bytes[i];
        }
        return t.decode(b) ? t.getDecodedValue() : null;
    }

    @Test
    void numbers() {
        assertEquals("0", decode("number", 0x80));
        // Exponent byte 0xC2, then base-100 digits stored plus one: 12, 34, 56, giving 1234.56.
        assertEquals("1234.56", decode("number", 0xC2, 13, 35, 57));
        assertEquals("-0.5", decode("number", 0x3F, 51, 102));
        assertEquals("-1500", decode("number", 0x3D, 86, 102));
        assertEquals("100000000000000000000", decode("number", 0xCB, 2));
        assertEquals("0.001", decode("number", 0xBF, 11));
    }

    @Test
    void datesAndTimestamps() {
        // Century and year are stored plus 100 (19, 80); hour, minute and second are stored plus
        // one (10, 46, 0).
        assertEquals("17-DEC-1980 10:46:00 AD", decode("date", 119, 180, 12, 17, 11, 47, 1));
        assertEquals("01-JAN-0044 00:00:00 BC", decode("date", 100, 56, 1, 1, 1, 1, 1));
        // The last four bytes are the nanoseconds, big-endian: 0x075BCD15 is 123456789.
        assertEquals("29-FEB-2024 23:59:59.123456789 AD", decode("timestamp", 120, 124, 2, 29, 24, 60, 60, 7, 91, 205, 21));
        // Three bytes are too few for a date, so decode fails.
        assertNull(decode("date", 120, 124, 2));
        assertFalse(new ColumnTemplate().decode(new byte[] {1}));
    }
}
