package solsara;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns one column value of an export dump, held in Oracle's internal format, into the text the
 * SQLite cache stores. Shared by ExpReader and DataPumpReader; BLOB bytes are not decoded here.
 */
final class DumpValueDecoder {

    private DumpValueDecoder() {
    }

    /** Raw values of the next row in column order (null for NULL), or null after the last row. */
    @FunctionalInterface
    interface RowSource {
        List<byte[]> next() throws IOException;
    }

    /**
     * Decodes the rows of one table and hands each on, skipping the first startRow rows. A row's
     * BLOB bytes go into the store, under the index of the row among those handed on, just before
     * the row itself; the BLOB's list entry stays null. Returns the number of rows handed on.
     */
    static int handRows(RowSource source, RebuildStep table, int startRow, BlobStore blobStore,
                        ProgressListener progress, ListConsumer consumer, Charset charset,
                        DumpInput in) throws IOException {
        List<ColumnInfo2> columns = table.getColumns();
        long total = table.getDataEnd() - table.getDataStart();
        int seen = 0;
        int handed = 0;
        List<byte[]> raw;
        while (in.position() < table.getDataEnd() && (raw = source.next()) != null) {
            if (seen++ < startRow) {
                continue;
            }
            List<String> values = new ArrayList<>(columns.size());
            for (int i = 0; i < columns.size(); i++) {
                ColumnInfo2 column = columns.get(i);
                byte[] value = raw.get(i);
                if (column.getTypeCode() == 113) {
                    if (value != null && blobStore != null) {
                        blobStore.put(handed, column.getName(), value);
                    }
                    values.add(null);
                } else {
                    values.add(value == null ? null : decode(column, value, charset));
                }
            }
            consumer.accept(values);
            handed++;
            if (progress != null && handed % 1000 == 0) {
                progress.onProgress("Read " + handed + " rows of " + table.getDisplayName(),
                        in.position() - table.getDataStart(), total);
            }
        }
        if (progress != null) {
            progress.onProgress("Read " + handed + " rows of " + table.getDisplayName(), total, total);
        }
        return handed;
    }

    /**
     * NUMBER as a plain decimal, DATE as yyyy-MM-dd HH:mm:ss, TIMESTAMP with a fraction when it
     * has one, character data in the dump charset (national columns in AL16UTF16), and RAW and
     * any other type as hex.
     */
    static String decode(ColumnInfo2 column, byte[] value, Charset charset) {
        switch (column.getTypeCode()) {
            case 1:
            case 8:
            case 96:
            case 112:
                // National columns are typed NCHAR, NVARCHAR or NCLOB by the readers.
                return new String(value, column.getTypeName().startsWith("N") ? StandardCharsets.UTF_16BE : charset);
            case 2:
                return number(value);
            case 12:
            case 180:
            case 181:
            case 231:
                return dateTime(value);
            case 100:
                return Float.toString(Float.intBitsToFloat((int) ieeeBits(value)));
            case 101:
                return Double.toString(Double.longBitsToDouble(ieeeBits(value)));
            default:
                return ByteUtils.toHex(value);
        }
    }

    /**
     * Exponent byte (excess 65, base 100, complemented for negatives) followed by base-100 digits
     * stored +1, or as 101 - digit with a 102 terminator for negatives. C2 4A 46 is 7369 and
     * 3E 64 33 66 is -1.5.
     */
    static String number(byte[] b) {
        if (b.length == 0) {
            return "";
        }
        int first = b[0] & 0xFF;
        if (first == 0x80) {
            return "0";
        }
        if (b.length == 1 && first == 0x00) {
            return "-Infinity";
        }
        if (b.length == 2 && first == 0xFF && (b[1] & 0xFF) == 101) {
            return "Infinity";
        }
        boolean positive = (first & 0x80) != 0;
        int exponent = (positive ? first & 0x7F : ~first & 0x7F) - 65;
        int end = !positive && (b[b.length - 1] & 0xFF) == 102 ? b.length - 1 : b.length;
        StringBuilder digits = new StringBuilder();
        for (int i = 1; i < end; i++) {
            int digit = positive ? (b[i] & 0xFF) - 1 : 101 - (b[i] & 0xFF);
            digits.append(digit < 10 ? "0" : "").append(digit);
        }
        int groups = end - 1;
        if (groups == 0) {
            return "0";
        }
        BigDecimal value = new BigDecimal(new BigInteger(digits.toString()), 2 * (groups - 1 - exponent));
        return (positive ? value : value.negate()).stripTrailingZeros().toPlainString();
    }

    /**
     * 7 bytes (century+100, year+100, month, day, hour+1, minute+1, second+1), then 4 bytes of
     * nanoseconds for TIMESTAMP, then for TIMESTAMP WITH TIME ZONE the offset hour+20 and
     * minute+60; the stored time is UTC and is shown at its offset.
     */
    static String dateTime(byte[] b) {
        if (b.length < 7) {
            return ByteUtils.toHex(b);
        }
        int year = ((b[0] & 0xFF) - 100) * 100 + (b[1] & 0xFF) - 100;
        int nanos = b.length >= 11 ? (int) ByteCodec.readU32BE(b, 7) : 0;
        LocalDateTime time = LocalDateTime.of(year, b[2], b[3], (b[4] & 0xFF) - 1, (b[5] & 0xFF) - 1,
                (b[6] & 0xFF) - 1, nanos);
        String zone = "";
        // A set top bit in the hour byte names a time-zone region, which is left as UTC.
        if (b.length >= 13 && (b[11] & 0x80) == 0) {
            int hours = b[11] - 20;
            int minutes = b[12] - 60;
            time = time.plusHours(hours).plusMinutes(minutes);
            zone = String.format(" %s%02d:%02d", hours < 0 || minutes < 0 ? "-" : "+", Math.abs(hours),
                    Math.abs(minutes));
        }
        String text = String.format("%04d-%02d-%02d %02d:%02d:%02d", time.getYear(), time.getMonthValue(),
                time.getDayOfMonth(), time.getHour(), time.getMinute(), time.getSecond());
        if (time.getNano() != 0) {
            text += String.format(".%09d", time.getNano()).replaceAll("0+$", "");
        }
        return text + zone;
    }

    /**
     * BINARY_FLOAT/DOUBLE: big-endian IEEE bits with the sign bit set for positives and all bits
     * inverted for negatives.
     */
    private static long ieeeBits(byte[] b) {
        long bits = 0;
        for (byte x : b) {
            bits = (bits << 8) | (x & 0xFF);
        }
        long sign = 1L << (8 * b.length - 1);
        long mask = b.length == 8 ? -1L : (1L << (8 * b.length)) - 1;
        return (bits & sign) != 0 ? bits & ~sign : ~bits & mask;
    }
}
