/*
 * Decodes a DDL redo record into a transaction id, a layout kind and the DDL statement text. The
 * field with id 0x180101 supplies the xid and layout kind. The scan then walks fields 0x180102 up
 * to 0x18010C and collects printable ASCII runs from each one. The runs are joined, and everything
 * before the first whole-word DDL keyword is cut off to form rec.ddlText. For extended layouts,
 * field 0x18010C also supplies the object number when it is present and at least 4 bytes long.
 */
package solsara;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DdlKeywordParser extends BaseFieldParser {
    /**
     * Order does not matter here: findFirstKeyword keeps the smallest match position across all
     * keywords.
     */
    private static final String[] ddlKeywords = {
        "CREATE", "ALTER", "DROP", "TRUNCATE", "RENAME", "COMMENT",
        "GRANT", "REVOKE", "ANALYZE", "PURGE", "FLASHBACK", "AUDIT", "NOAUDIT"
    };

    /**
     * Throws RedoException 50061 when field 0x180101 is shorter than 18 bytes. The single-element
     * arrays act as out parameters that locateField and hasField overwrite with the field's
     * number, offset and length.
     */
    public static void parseDdl(ByteOrderCodec order, RedoRecord rec) {
        int[] fieldNum = new int[]{0};
        int[] pos = new int[]{0};
        int[] len = new int[]{0};

        RedoRecord.locateField(order, rec, fieldNum, pos, len, 0x180101);

        // 18 bytes cover the furthest read, the unsigned short at offset 16.
        if (len[0] < 18) {
            throw new RedoException(50061, "too short field 24.1.1: " + len[0]);
        }

        // Two unsigned shorts at offsets 4 and 6 and a 32-bit value at offset 8; the int cast
        // makes values above Integer.MAX_VALUE negative.
        rec.xid = new Xid(
            order.readUShort(rec.payload, pos[0] + 4),
            order.readUShort(rec.payload, pos[0] + 6),
            (int) order.readUInt32(rec.payload, pos[0] + 8));

        rec.layoutKind = order.readUShort(rec.payload, pos[0] + 16);
        // Extended is true for every layout kind except 4, 5, 6, 8, 9 and 10, so for example kind
        // 7 or 11 counts as extended.
        rec.extended = rec.layoutKind != 4 && rec.layoutKind != 5 && rec.layoutKind != 6 &&
            rec.layoutKind != 8 && rec.layoutKind != 9 && rec.layoutKind != 10;

        List<String> textBlocks = new ArrayList<String>();
        // Covers fields 0x180102 through 0x18010C. A missing field stores whatever text was
        // gathered so far and returns, which also skips the object number step below.
        for (int i = 2; i <= 12; i++) {
            int fid = 0x180100 + i;
            if (!RedoRecord.hasField(order, rec, fieldNum, pos, len, fid)) {
                rec.ddlText = extractCommand(textBlocks);
                return;
            }
            collectText(rec, pos[0], len[0], textBlocks);
        }

        rec.ddlText = extractCommand(textBlocks);

        // After a full loop, pos and len still describe field 0x18010C, the last field scanned.
        if (rec.extended && len[0] >= 4) {
            rec.objectNumber = (int) order.readUInt32(rec.payload, pos[0]);
            rec.dataObjectNumber = rec.objectNumber;
        }
    }

    /**
     * Splits the field into runs of printable bytes; any other byte ends the current run. The loop
     * also stops at the payload end, so a len reaching past the payload is cut short.
     */
    private static void collectText(RedoRecord rec, int pos, int len, List<String> out) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len && pos + i < rec.payload.length; i++) {
            int b = rec.payload[pos + i] & 0xff;

            if (isPrintable(b)) {
                // Tab, newline and carriage return are stored as plain spaces.
                sb.append(Character.isWhitespace((char) b) ? ' ' : (char) b);
            } else {
                flushText(sb, out);
            }
        }
        flushText(sb, out);
    }

    private static boolean isPrintable(int b) {
        return (b >= 0x20 && b <= 0x7e) || b == 0x09 || b == 0x0a || b == 0x0d;
    }

    private static void flushText(StringBuilder sb, List<String> out) {
        // Runs shorter than 4 characters are dropped, both before and after collapsing; for
        // example "  ab  " passes the first check at 6 chars but collapses to "ab" and is
        // discarded.
        if (sb.length() >= 4) {
            String text = collapseWhitespace(sb.toString());
            if (text.length() >= 4) {
                out.add(text);
            }
        }
        // The buffer is cleared whether or not the run was kept, so the next run starts empty.
        sb.setLength(0);
    }

    /**
     * Returns null when no runs were collected or when no keyword appears in them.
     */
    private static String extractCommand(List<String> values) {
        if (values.isEmpty()) {
            return null;
        }

        // Example: runs ["abcd", "CREATE TABLE t1"] join to "abcd CREATE TABLE t1"; the keyword is
        // found at index 5 and the result is "CREATE TABLE t1".
        String joined = collapseWhitespace(String.join(" ", values));
        int idx = findFirstKeyword(joined);
        if (idx < 0) {
            return null;
        }

        String cmd = joined.substring(idx).trim();
        return cmd.isEmpty() ? null : cmd;
    }

    private static int findFirstKeyword(String text) {
        // The text holds only printable ASCII and spaces, so uppercasing keeps every index aligned
        // with the original string.
        String upper = text.toUpperCase(Locale.ROOT);
        int min = -1;

        for (String keyword : ddlKeywords) {
            int idx = findKeyword(upper, keyword);
            if (idx >= 0 && (min < 0 || idx < min)) {
                min = idx;
            }
        }

        return min;
    }

    /**
     * Returns the first whole-word match. "DROPPED" is rejected because 'P' follows DROP, and
     * "X_CREATE" is rejected because '_' precedes CREATE.
     */
    private static int findKeyword(String text, String keyword) {
        int offset = 0;
        while (offset < text.length()) {
            int idx = text.indexOf(keyword, offset);
            if (idx < 0) {
                return -1;
            }

            int before = idx - 1;
            int after = idx + keyword.length();
            boolean beforeBoundary = before < 0 || !isIdentifierChar(text.charAt(before));
            boolean afterBoundary = after >= text.length() || !isIdentifierChar(text.charAt(after));

            if (beforeBoundary && afterBoundary) {
                return idx;
            }
            // Resumes the search just past the rejected match, so later occurrences are still
            // found.
            offset = idx + keyword.length();
        }

        return -1;
    }

    private static boolean isIdentifierChar(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_' || ch == '$' || ch == '#';
    }

    /**
     * Drops leading and trailing whitespace and turns each inner run of whitespace into one space;
     * for example "  a \t b  " becomes "a b".
     */
    static String collapseWhitespace(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        boolean pendingSpace = false;
        boolean started = false;

        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (Character.isWhitespace(ch)) {
                if (started) {
                    pendingSpace = true;
                }
                continue;
            }
            if (pendingSpace) {
                sb.append(' ');
                pendingSpace = false;
            }
            sb.append(ch);
            started = true;
        }

        return sb.toString();
    }
}
