package solsara;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes Oracle's stored column formats to text: NUMBER, DATE, TIMESTAMP (with and without time
 * zone), and character data in the database or national character set. The two character sets are
 * process-wide and set from the dictionary (props$) or by the user. A decoder returns null when the
 * bytes are not a valid value of the type.
 */
public final class ValueDecoder {

    private static final Logger LOG = LoggerFactory.getLogger(ValueDecoder.class);

    private static final String[] MONTHS = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG",
            "SEP", "OCT", "NOV", "DEC"};

    /** Oracle character set names and the Java charsets that read them. */
    private static final Map<String, String> ORACLE_CHARSETS = new HashMap<>();

    static {
        ORACLE_CHARSETS.put("AL32UTF8", "UTF-8");
        ORACLE_CHARSETS.put("UTF8", "UTF-8");
        ORACLE_CHARSETS.put("AL16UTF16", "UTF-16BE");
        ORACLE_CHARSETS.put("AL16UTF16LE", "UTF-16LE");
        ORACLE_CHARSETS.put("US7ASCII", "US-ASCII");
        ORACLE_CHARSETS.put("WE8ISO8859P1", "ISO-8859-1");
        ORACLE_CHARSETS.put("WE8ISO8859P15", "ISO-8859-15");
        ORACLE_CHARSETS.put("WE8MSWIN1252", "windows-1252");
        ORACLE_CHARSETS.put("EE8MSWIN1250", "windows-1250");
        ORACLE_CHARSETS.put("CL8MSWIN1251", "windows-1251");
        ORACLE_CHARSETS.put("EE8ISO8859P2", "ISO-8859-2");
        ORACLE_CHARSETS.put("ZHS16GBK", "GBK");
        ORACLE_CHARSETS.put("ZHS32GB18030", "GB18030");
        ORACLE_CHARSETS.put("ZHT16BIG5", "Big5");
        ORACLE_CHARSETS.put("ZHT16MSWIN950", "x-windows-950");
        ORACLE_CHARSETS.put("JA16SJIS", "Shift_JIS");
        ORACLE_CHARSETS.put("JA16EUC", "EUC-JP");
        ORACLE_CHARSETS.put("KO16MSWIN949", "x-windows-949");
        ORACLE_CHARSETS.put("KO16KSC5601", "EUC-KR");
    }

    private static volatile Charset charset = Charset.forName("UTF-8");
    private static volatile Charset ncharset = Charset.forName("UTF-16BE");

    private ValueDecoder() {
    }

    /**
     * The Java charset name for an Oracle or Java charset name, or null when it is not known.
     * "ZHS16GBK" gives "GBK", "utf-8" gives "UTF-8".
     */
    public static String normalizeCharset(String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String key = name.trim();
        String mapped = ORACLE_CHARSETS.get(key.toUpperCase(Locale.ROOT));
        if (mapped != null) {
            return mapped;
        }
        try {
            return Charset.isSupported(key) ? Charset.forName(key).name() : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static boolean isSupported(String name) {
        return normalizeCharset(name) != null;
    }

    /** The national character set is AL16UTF16 or UTF8. */
    public static boolean isNationalSupported(String name) {
        String upper = name.trim().toUpperCase(Locale.ROOT);
        return upper.equals("AL16UTF16") || upper.equals("UTF8") || upper.equals("AL32UTF8");
    }

    /** An unknown name is logged and leaves the current charset. */
    public static void setCharset(String name) {
        Charset cs = toCharset(name);
        if (cs != null) {
            charset = cs;
        } else {
            LOG.warn("Unknown database charset {}, keeping {}", name, charset.name());
        }
    }

    public static void setNcharset(String name) {
        Charset cs = toCharset(name);
        if (cs != null) {
            ncharset = cs;
        } else {
            LOG.warn("Unknown national charset {}, keeping {}", name, ncharset.name());
        }
    }

    static Charset toCharset(String name) {
        String normalized = normalizeCharset(name);
        return normalized == null ? null : Charset.forName(normalized);
    }

    public static String decodeChar(byte[] data) {
        return data == null ? null : new String(data, charset);
    }

    static String decodeChar(byte[] data, Charset cs) {
        return data == null ? null : new String(data, cs != null ? cs : charset);
    }

    public static String decodeNChar(byte[] data) {
        return data == null ? null : new String(data, ncharset);
    }

    /** Hex text read as bytes of the database charset. */
    public static String hexToChars(String hex) {
        return decodeChar(HexUtil.hexString2Bytes(hex));
    }

    /**
     * Oracle NUMBER: byte 0 holds sign and base-100 exponent, then base-100 digits. Positive
     * values store digit + 1; negative values store 101 - digit, the exponent byte inverted and a
     * trailing 102. 0x80 is zero. C1 02 is 1, 3E 64 66 is -1.
     */
    public static String decodeNumber(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        int first = data[0] & 0xFF;
        if (data.length == 1) {
            if (first == 0x80) {
                return "0";
            }
            if (first == 0x00) {
                return "-~";
            }
            return null;
        }
        if (first == 0xFF && data.length == 2 && (data[1] & 0xFF) == 101) {
            return "~";
        }
        boolean positive = (first & 0x80) != 0;
        int exponent = positive ? (first & 0x7F) - 65 : ((~first) & 0x7F) - 65;
        int end = data.length;
        if (!positive && (data[end - 1] & 0xFF) == 102) {
            end--;
        }
        StringBuilder digits = new StringBuilder(2 * end);
        for (int i = 1; i < end; i++) {
            int b = data[i] & 0xFF;
            int digit = positive ? b - 1 : 101 - b;
            if (digit < 0 || digit > 99) {
                return null;
            }
            digits.append(digit < 10 ? "0" : "").append(digit);
        }
        if (digits.length() == 0) {
            return null;
        }
        // The first base-100 digit is worth 100^exponent, so the unscaled value has
        // 2 * (digit count - 1 - exponent) decimal places.
        int scale = 2 * (end - 2 - exponent);
        BigDecimal value = new BigDecimal(new BigInteger(digits.toString()), scale);
        if (!positive) {
            value = value.negate();
        }
        value = value.stripTrailingZeros();
        if (value.signum() == 0) {
            return "0";
        }
        return value.toPlainString();
    }

    /** Seven bytes: century + 100, year + 100, month, day, hour + 1, minute + 1, second + 1. */
    public static String decodeDate(byte[] data) {
        if (data == null || data.length < 7) {
            return null;
        }
        StringBuilder sb = new StringBuilder(24);
        if (!appendDate(sb, data, 0)) {
            return null;
        }
        sb.append(era(data));
        return sb.toString();
    }

    /** DATE bytes plus optional 4 bytes of nanoseconds, big endian. */
    public static String decodeTimestamp(byte[] data) {
        if (data == null || (data.length != 7 && data.length != 11)) {
            return null;
        }
        StringBuilder sb = new StringBuilder(32);
        if (!appendDate(sb, data, 0)) {
            return null;
        }
        sb.append('.').append(String.format("%09d", nanos(data)));
        sb.append(era(data));
        return sb.toString();
    }

    /**
     * Thirteen bytes: a TIMESTAMP in UTC, then the zone hour + 20 and minute + 60. The time is
     * shown in the stored zone, followed by the offset. A region zone (high bit of the hour byte)
     * cannot be named without Oracle's zone file, so such values are shown in UTC.
     */
    public static String decodeTimestampTz(byte[] data) {
        if (data == null || data.length != 13) {
            return null;
        }
        int tzHour = data[11] & 0xFF;
        int tzMinute = data[12] & 0xFF;
        int offsetMinutes = 0;
        if ((tzHour & 0x80) == 0) {
            // -03:30 is stored as 17, 30: both parts carry the sign.
            offsetMinutes = (tzHour - 20) * 60 + (tzMinute - 60);
        }
        byte[] local = shiftMinutes(data, offsetMinutes);
        if (local == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(40);
        if (!appendDate(sb, local, 0)) {
            return null;
        }
        sb.append('.').append(String.format("%09d", nanos(data)));
        sb.append(era(local));
        int abs = Math.abs(offsetMinutes);
        sb.append(' ').append(offsetMinutes < 0 ? '-' : '+')
                .append(String.format("%02d:%02d", abs / 60, abs % 60));
        return sb.toString();
    }

    /** Stored like TIMESTAMP, in the database time zone. */
    public static String decodeTimestampLtz(byte[] data) {
        return decodeTimestamp(data);
    }

    private static long nanos(byte[] data) {
        if (data.length < 11) {
            return 0;
        }
        return ((data[7] & 0xFFL) << 24) | ((data[8] & 0xFFL) << 16) | ((data[9] & 0xFFL) << 8)
                | (data[10] & 0xFFL);
    }

    private static int year(byte[] data) {
        return ((data[0] & 0xFF) - 100) * 100 + ((data[1] & 0xFF) - 100);
    }

    private static String era(byte[] data) {
        return year(data) <= 0 ? " BC" : " AD";
    }

    private static boolean appendDate(StringBuilder sb, byte[] d, int off) {
        int year = Math.abs(year(d));
        int month = d[off + 2] & 0xFF;
        int day = d[off + 3] & 0xFF;
        int hour = (d[off + 4] & 0xFF) - 1;
        int minute = (d[off + 5] & 0xFF) - 1;
        int second = (d[off + 6] & 0xFF) - 1;
        if (month < 1 || month > 12 || day < 1 || day > 31 || hour < 0 || hour > 23
                || minute < 0 || minute > 59 || second < 0 || second > 59) {
            return false;
        }
        sb.append(String.format("%02d-%s-%04d %02d:%02d:%02d", day, MONTHS[month - 1], year,
                hour, minute, second));
        return true;
    }

    /** The seven date bytes moved by the given minutes (AD dates only; others are kept). */
    static byte[] shiftMinutes(byte[] d, int minutes) {
        byte[] out = d.clone();
        if (minutes == 0 || year(d) <= 0) {
            return out;
        }
        try {
            java.time.LocalDateTime t = java.time.LocalDateTime.of(year(d), d[2] & 0xFF, d[3] & 0xFF,
                    (d[4] & 0xFF) - 1, (d[5] & 0xFF) - 1, (d[6] & 0xFF) - 1).plusMinutes(minutes);
            out[0] = (byte) (t.getYear() / 100 + 100);
            out[1] = (byte) (t.getYear() % 100 + 100);
            out[2] = (byte) t.getMonthValue();
            out[3] = (byte) t.getDayOfMonth();
            out[4] = (byte) (t.getHour() + 1);
            out[5] = (byte) (t.getMinute() + 1);
            out[6] = (byte) (t.getSecond() + 1);
            return out;
        } catch (java.time.DateTimeException e) {
            return null;
        }
    }
}
