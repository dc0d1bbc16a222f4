package solsara;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Tests one raw column value against Oracle's stored formats (NUMBER, DATE, TIMESTAMP, TIMESTAMP
 * WITH TIME ZONE, database and national character text, LOB locator) and binary file signatures,
 * and adds one to the column's counter of every type the value fits.
 */
public final class FileSignatureDispatcher {

    /** Leading bytes of binary files (PDF, PNG, JPEG, GIF, ZIP, gzip) taken as BLOB content. */
    private static final byte[][] FILE_SIGNATURES = {
        {'%', 'P', 'D', 'F'},
        {(byte) 0x89, 'P', 'N', 'G'},
        {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF},
        {'G', 'I', 'F', '8'},
        {'P', 'K', 3, 4},
        {0x1F, (byte) 0x8B}
    };

    private FileSignatureDispatcher() {
    }

    public static void dispatchBufferMatches(ByteBuffer data, int offset, int length, ColumnInfo column) {
        byte[] value = new byte[length];
        for (int i = 0; i < length; i++) {
            value[i] = data.get(offset + i);
        }
        dispatchByteMatches(value, column);
    }

    /** The value is hex text, as RowParser's default sink hands it on. */
    public static void dispatchStringMatches(String value, ColumnInfo column) {
        dispatchByteMatches(HexUtil.hexString2Bytes(value), column);
    }

    public static void dispatchByteMatches(byte[] value, ColumnInfo column) {
        if (value == null || value.length == 0) {
            return;
        }
        if (isNumber(value)) {
            column.addNice(2);
        }
        if (value.length == 7 && isDate(value)) {
            column.addNice(12);
        }
        if (value.length == 11 && isTimestamp(value)) {
            column.addNice(180);
        }
        if (value.length == 13 && isTimestamp(value) && isTimeZone(value[11], value[12])) {
            column.addNice(181);
        }
        if (isText(value, StandardCharsets.UTF_8.newDecoder())) {
            column.addNice(1);
        }
        if (value.length % 2 == 0 && isText(value, StandardCharsets.UTF_16BE.newDecoder())) {
            column.addNice(ColumnInfo.NSTRING);
        }
        if (isLobLocator(value)) {
            column.addNice(112);
        }
        if (hasFileSignature(value)) {
            column.addNice(113);
        }
    }

    /**
     * Oracle NUMBER: 0x80 alone is zero; a positive value has an exponent byte above 0x80 and
     * base-100 digits stored as 1..100; a negative one an exponent byte below 0x80, digits stored
     * as 2..101 and, when shorter than 21 bytes, a closing 102.
     */
    static boolean isNumber(byte[] v) {
        if (v.length > 22) {
            return false;
        }
        int exp = v[0] & 0xFF;
        if (v.length == 1) {
            return exp == 0x80;
        }
        if (exp > 0x80) {
            for (int i = 1; i < v.length; i++) {
                int d = v[i] & 0xFF;
                if (d < 1 || d > 100) {
                    return false;
                }
            }
            return true;
        }
        if (exp < 0x80) {
            int end = v.length;
            if ((v[end - 1] & 0xFF) == 102) {
                end--;
            } else if (v.length < 21) {
                return false;
            }
            for (int i = 1; i < end; i++) {
                int d = v[i] & 0xFF;
                if (d < 2 || d > 101) {
                    return false;
                }
            }
            return end > 1;
        }
        return false;
    }

    /** Oracle DATE: century and year plus 100, month, day, then hour, minute, second plus 1. */
    static boolean isDate(byte[] v) {
        return inRange(v[0], 100, 199) && inRange(v[1], 100, 199) && inRange(v[2], 1, 12)
            && inRange(v[3], 1, 31) && inRange(v[4], 1, 24) && inRange(v[5], 1, 60)
            && inRange(v[6], 1, 60);
    }

    /** A DATE followed by nanoseconds as a big-endian 32-bit value below one billion. */
    static boolean isTimestamp(byte[] v) {
        long nanos = ((v[7] & 0xFFL) << 24) | ((v[8] & 0xFF) << 16) | ((v[9] & 0xFF) << 8) | (v[10] & 0xFF);
        return isDate(v) && nanos < 1_000_000_000L;
    }

    /** Offset form: hour plus 20 (-12..+14) and minute plus 60; a set top bit is a region id. */
    private static boolean isTimeZone(byte hour, byte minute) {
        if ((hour & 0x80) != 0) {
            return true;
        }
        return inRange(hour, 8, 34) && inRange(minute, 0, 119);
    }

    /** Decodes cleanly and holds no control characters other than tab, CR and LF. */
    private static boolean isText(byte[] v, CharsetDecoder decoder) {
        try {
            CharBuffer chars = decoder.onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(v));
            while (chars.hasRemaining()) {
                char c = chars.get();
                if (Character.isISOControl(c) && c != '\t' && c != '\r' && c != '\n') {
                    return false;
                }
            }
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }

    /** An in-row LOB locator starts with its own remaining length (2 bytes) and version 00 01. */
    private static boolean isLobLocator(byte[] v) {
        return v.length >= 20 && ((v[0] & 0xFF) << 8 | (v[1] & 0xFF)) == v.length - 2
            && v[2] == 0 && v[3] == 1;
    }

    private static boolean hasFileSignature(byte[] v) {
        for (byte[] sig : FILE_SIGNATURES) {
            if (v.length >= sig.length) {
                boolean match = true;
                for (int i = 0; i < sig.length && match; i++) {
                    match = v[i] == sig[i];
                }
                if (match) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean inRange(byte b, int min, int max) {
        int v = b & 0xFF;
        return v >= min && v <= max;
    }
}
