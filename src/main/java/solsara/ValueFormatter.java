package solsara;

import java.math.BigDecimal;

/**
 * Renders one stored sample as text for a type code (1 VARCHAR, 2 NUMBER, 12 DATE, 180 TIMESTAMP,
 * 181 TIMESTAMP WITH TIME ZONE, ColumnInfo.NSTRING). A NULL sample is empty; bytes that do not
 * fit the type, and other types, are shown as hex.
 */
public final class ValueFormatter {

    private ValueFormatter() {
    }

    public static String format(ColumnInfo.ValueEntry entry, int type) {
        byte[] v = entry == null ? null : entry.getData();
        if (v == null) {
            return "";
        }
        switch (type) {
            case 1:
                return ValueDecoder.decodeChar(v);
            case ColumnInfo.NSTRING:
                return ValueDecoder.decodeNChar(v);
            case 2:
                if (FileSignatureDispatcher.isNumber(v)) {
                    return number(v);
                }
                break;
            case 12:
                if (v.length == 7 && FileSignatureDispatcher.isDate(v)) {
                    return date(v);
                }
                break;
            case 180:
                if (v.length == 11 && FileSignatureDispatcher.isTimestamp(v)) {
                    return timestamp(v);
                }
                break;
            case 181:
                if (v.length == 13 && FileSignatureDispatcher.isTimestamp(v)) {
                    return timestamp(localTime(v)) + " " + timeZone(v[11], v[12]);
                }
                break;
            default:
                break;
        }
        return HexUtil.toHex(v);
    }

    /** Base-100 digits times 100 to the power of the exponent, see FileSignatureDispatcher.isNumber. */
    private static String number(byte[] v) {
        int first = v[0] & 0xFF;
        if (first == 0x80) {
            return "0";
        }
        boolean negative = first < 0x80;
        int exponent = negative ? (0x3E - first) : (first - 0xC1);
        BigDecimal value = BigDecimal.ZERO;
        for (int i = 1; i < v.length; i++) {
            int digit = v[i] & 0xFF;
            if (negative && digit == 102) {
                break;
            }
            digit = negative ? 101 - digit : digit - 1;
            value = value.add(BigDecimal.valueOf(digit).scaleByPowerOfTen(2 * (exponent - (i - 1))));
        }
        return (negative ? value.negate() : value).stripTrailingZeros().toPlainString();
    }

    private static String date(byte[] v) {
        int year = ((v[0] & 0xFF) - 100) * 100 + (v[1] & 0xFF) - 100;
        return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, v[2], v[3],
            (v[4] & 0xFF) - 1, (v[5] & 0xFF) - 1, (v[6] & 0xFF) - 1);
    }

    private static String timestamp(byte[] v) {
        long nanos = ((v[7] & 0xFFL) << 24) | ((v[8] & 0xFF) << 16) | ((v[9] & 0xFF) << 8) | (v[10] & 0xFF);
        return date(v) + String.format(".%09d", nanos);
    }

    /** Shifts the stored UTC clock time by a numeric offset; region-based zones are left as stored. */
    private static byte[] localTime(byte[] v) {
        if ((v[11] & 0x80) != 0) {
            return v;
        }
        byte[] local = ValueDecoder.shiftMinutes(v, ((v[11] & 0xFF) - 20) * 60 + (v[12] & 0xFF) - 60);
        // isTimestamp lets through a day the month lacks, such as 31 February: shown as stored
        return local != null ? local : v;
    }

    private static String timeZone(byte hour, byte minute) {
        if ((hour & 0x80) != 0) {
            return "REGION " + HexUtil.toHex(new byte[] {hour, minute});
        }
        int h = (hour & 0xFF) - 20;
        int m = (minute & 0xFF) - 60;
        return String.format("%s%02d:%02d", h < 0 || m < 0 ? "-" : "+", Math.abs(h), Math.abs(m));
    }
}
