/*
 * Feeds sample values into ColumnInfo as a column scan would, then checks the type it settles on
 * and how ValueFormatter renders its samples, including a time-zone offset and a non-UTF-8
 * charset.
 */
package solsara;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ColumnTypeRulesTest {

    /**
     * Only non-null values set the length, the count and the type matches; every value, null
     * included, is kept as a sample by row index, and finish is called last to settle the type.
     */
    private static ColumnInfo column(byte[]... values) {
        ColumnInfo c = new ColumnInfo(0);
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                c.setLength(values[i].length);
                c.countValue();
                FileSignatureDispatcher.dispatchByteMatches(values[i], c);
            }
            c.addValue(i, values[i]);
        }
        c.finish();
        return c;
    }

    @Test
    void typeChoiceAndRendering() {
        // -12.5 as NUMBER: exponent 0x3E, digits 101-12 and 101-50, closing 102.
        byte[] negative = {0x3E, 89, 51, 102};
        ColumnInfo numbers = column(SyntheticBlocks.number(1234), negative, null);
        assertEquals(2, numbers.getColumnType());
        assertEquals(2, numbers.getNonNullCount());
        assertEquals("1234", ValueFormatter.format(numbers.getSamples().get(0), 2));
        assertEquals("-12.5", ValueFormatter.format(numbers.getSamples().get(1), 2));
        // The null sample renders as an empty string.
        assertEquals("", ValueFormatter.format(numbers.getSamples().get(2), 2));

        byte[] ts = {120, 124, 1, 15, 11, 21, 31, 0, 0, 0, 5};
        ColumnInfo timestamps = column(ts);
        assertEquals(180, timestamps.getColumnType());
        // Fractional bytes 0, 0, 0, 5 are 5 nanoseconds, shown with all nine digits.
        assertEquals("2024-01-15 10:20:30.000000005", ValueFormatter.format(timestamps.getSamples().get(0), 180));

        // Mixed values: the type most values fit; nothing fits gives RAW; no values stay VARCHAR.
        assertEquals(1, column(SyntheticBlocks.text("a"), SyntheticBlocks.text("b"), new byte[] {1}).getColumnType());
        assertEquals(23, column(new byte[] {0, 1, 2}).getColumnType());
        assertEquals(1, column((byte[]) null).getColumnType());
        assertEquals("DATE", ColumnInfo.getTypeName(column(SyntheticBlocks.date(2000, 2, 29, 0, 0, 0)).getColumnType()));
    }

    @Test
    void aTimeZoneTimestampIsShownAtItsOffset() {
        // 2024-01-15 22:20:30 UTC stored with offset +02:00 (hour 20 + 2, minute 60 + 0)
        byte[] tstz = {120, 124, 1, 15, 23, 21, 31, 0, 0, 0, 5, 22, 60};
        // Adding the offset to 22:20 crosses midnight, so the shown date moves to the 16th.
        assertEquals("2024-01-16 00:20:30.000000005 +02:00", ValueFormatter.format(column(tstz).getSamples().get(0), 181));
    }

    @Test
    void textIsShownInTheDatabaseCharset() {
        // The charset is static state shared by all tests, so finally resets it.
        ValueDecoder.setCharset("WE8ISO8859P1");
        try {
            // 0xE9 is é in ISO 8859-1.
            assertEquals("café", ValueFormatter.format(column(new byte[] {'c', 'a', 'f', (byte) 0xE9}).getSamples().get(0), 1));
        } finally {
            ValueDecoder.setCharset("AL32UTF8");
        }
    }
}
