package solsara;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Column values of a row change, cut out of the change vector's fields. The row data starts at
 * rowDataOffset (the field after the KDO part): one field per column for a row piece (IRP/ORP),
 * a column-number list then one field per changed column for an update (URP), and packed rows
 * for a multi-row insert. A zero-length field is NULL. Lists are never null.
 */
public final class ColumnExtractor {

    private static final int KDO_IRP = 0x02;
    private static final int KDO_URP = 0x05;
    private static final int KDO_ORP = 0x06;

    private ColumnExtractor() {
    }

    /** One column value; the index is zero-based. */
    public static class ColumnData {
        private final int columnIndex;
        private final byte[] data;

        ColumnData(int columnIndex, byte[] data) {
            this.columnIndex = columnIndex;
            this.data = data;
        }

        public int getColumnIndex() { return columnIndex; }
        public byte[] getData() { return data; }
        public boolean isNull() { return data == null; }
    }

    /** The full row image of an insert or overwrite row piece (a redo 11.2 or the undo of a delete). */
    public static List<ColumnData> extractRowColumns(ByteOrderCodec codec, RedoRecord rec) {
        int op = kdoOp(rec);
        if (op != KDO_IRP && op != KDO_ORP) {
            return Collections.emptyList();
        }
        return columns(codec, rec, rec.columnCount > 0 ? rec.columnCount : Integer.MAX_VALUE);
    }

    /** The column fields counted by vectorCount. */
    public static List<ColumnData> extractVectorColumns(ByteOrderCodec codec, RedoRecord rec) {
        return rec.vectorCount > 0 ? columns(codec, rec, rec.vectorCount) : Collections.emptyList();
    }

    /** The changed columns of an update row piece, numbered by its column-number list. */
    public static List<ColumnData> extractUpdateColumns(ByteOrderCodec codec, RedoRecord rec) {
        if (kdoOp(rec) != KDO_URP) {
            return Collections.emptyList();
        }
        List<int[]> fields = rowFields(codec, rec);
        if (fields.isEmpty()) {
            return Collections.emptyList();
        }
        int[] numbers = fields.get(0);
        List<ColumnData> out = new ArrayList<>();
        for (int i = 1; i < fields.size() && 2 * i <= numbers[1]; i++) {
            int column = codec.readUShort(rec.payload, numbers[0] + 2 * (i - 1));
            out.add(new ColumnData(column, value(rec, fields.get(i))));
        }
        return out;
    }

    /** Every row-data field as a column, in order. */
    public static List<ColumnData> extractColumns(ByteOrderCodec codec, RedoRecord rec) {
        return columns(codec, rec, Integer.MAX_VALUE);
    }

    /** The supplemental-log columns: the last suppColumnCount fields of the vector. */
    public static List<ColumnData> extractSupplementalColumns(ByteOrderCodec codec, RedoRecord rec) {
        List<ColumnData> all = extractColumns(codec, rec);
        int from = Math.max(0, all.size() - rec.suppColumnCount);
        List<ColumnData> out = new ArrayList<>();
        for (int i = from; i < all.size(); i++) {
            out.add(new ColumnData(i - from, all.get(i).getData()));
        }
        return out;
    }

    /**
     * Rows of a multi-row insert: after the slot list, rowCount rows packed as flag, lock and
     * column count bytes, then each column as a length byte (0xFF = NULL, 0xFE = u16 length
     * follows) and its bytes.
     */
    public static List<List<ColumnData>> extractRows(ByteOrderCodec codec, RedoRecord rec) {
        List<List<ColumnData>> rows = new ArrayList<>();
        List<int[]> fields = rowFields(codec, rec);
        if (rec.rowCount <= 0 || fields.isEmpty()) {
            return rows;
        }
        byte[] p = rec.payload;
        int pos = fields.get(0)[0];
        int end = pos + fields.get(0)[1];
        for (int r = 0; r < rec.rowCount && pos + 3 <= end; r++) {
            int cc = p[pos + 2] & 0xFF;
            pos += 3;
            List<ColumnData> row = new ArrayList<>();
            for (int c = 0; c < cc && pos < end; c++) {
                int len = p[pos++] & 0xFF;
                if (len == 0xFF) {
                    row.add(new ColumnData(c, null));
                    continue;
                }
                if (len == 0xFE) {
                    len = codec.readUShort(p, pos);
                    pos += 2;
                }
                row.add(new ColumnData(c, Arrays.copyOfRange(p, pos, Math.min(pos + len, end))));
                pos += len;
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Oracle NUMBER to decimal text: exponent byte, then base-100 digits (+1 for positive
     * numbers; 101 minus the digit and a 0x66 terminator for negative ones). Bytes that are not a
     * NUMBER come back as "0x" and their hex.
     */
    public static String formatNumber(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        int head = data[0] & 0xFF;
        if (head == 0x80 && data.length == 1) {
            return "0";
        }
        boolean positive = (head & 0x80) != 0;
        int exponent = (positive ? head & 0x7F : ~head & 0x7F) - 65;
        int end = !positive && (data[data.length - 1] & 0xFF) == 0x66 ? data.length - 1 : data.length;
        BigDecimal value = BigDecimal.ZERO;
        for (int i = 1; i < end; i++) {
            int b = data[i] & 0xFF;
            int digit = positive ? b - 1 : 101 - b;
            if (digit < 0 || digit > 99) {
                return "0x" + ByteUtils.toHex(data);
            }
            value = value.add(BigDecimal.valueOf(digit).scaleByPowerOfTen(2 * (exponent - (i - 1))));
        }
        if (end <= 1) {
            return "0x" + ByteUtils.toHex(data);
        }
        return (positive ? value : value.negate()).stripTrailingZeros().toPlainString();
    }

    private static int kdoOp(RedoRecord rec) {
        return rec.kdoLength >= 14 && rec.payload != null ? rec.payload[rec.kdoOffset + 10] & 0x1F : -1;
    }

    private static List<ColumnData> columns(ByteOrderCodec codec, RedoRecord rec, int max) {
        List<ColumnData> out = new ArrayList<>();
        List<int[]> fields = rowFields(codec, rec);
        for (int i = 0; i < fields.size() && i < max; i++) {
            out.add(new ColumnData(i, value(rec, fields.get(i))));
        }
        return out;
    }

    /** Position and length of each field from rowDataOffset to the end of the vector. */
    private static List<int[]> rowFields(ByteOrderCodec codec, RedoRecord rec) {
        List<int[]> fields = new ArrayList<>();
        if (rec.rowDataOffset <= 0 || rec.payload == null) {
            return fields;
        }
        int[] cursor = {0};
        int[] pos = {0};
        int[] len = {0};
        while (RedoRecord.hasField(codec, rec, cursor, pos, len, 90100)) {
            if (pos[0] >= rec.rowDataOffset) {
                fields.add(new int[] {pos[0], len[0]});
            }
        }
        return fields;
    }

    private static byte[] value(RedoRecord rec, int[] field) {
        return field[1] == 0 ? null : Arrays.copyOfRange(rec.payload, field[0], field[0] + field[1]);
    }
}
