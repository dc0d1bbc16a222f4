package solsara;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Statistics for one column of a table whose layout is being worked out from its rows. For each
 * non-null value the caller sets the value length, counts the value, lets FileSignatureDispatcher
 * mark the types the bytes fit, then stores the value (kept as a sample while there is room).
 * finish() picks the column type from the counters; read the statistics after it.
 */
public class ColumnInfo {

    /** Type code for a national character column (not an Oracle code; ValueFormatter knows it). */
    public static final int NSTRING = 10000;

    private static final int MAX_SAMPLES = 10;

    private final int index;
    private int length;
    private int nonNullCount;
    private int maxSize;
    private int stringNice;
    private int numberNice;
    private int dateNice;
    private int timestampNice;
    private int timestampWithTzNice;
    private int nstringNice;
    private int clobNice;
    private int blobNice;
    private int columnType = 1;
    private final List<ValueEntry> samples = new ArrayList<>();

    public ColumnInfo(int index) {
        this.index = index;
    }

    /** Type name as used in UNLOAD TABLE statements and the _st_col_types table. */
    public static String getTypeName(int type) {
        if (type == NSTRING) {
            return "NVARCHAR2";
        }
        return ColumnTypeNames.typeName(type);
    }

    /** Length of the value about to be counted. */
    public void setLength(int length) {
        this.length = length;
    }

    /** Counts one non-null value of the length last set. */
    public void countValue() {
        nonNullCount++;
        if (length > maxSize) {
            maxSize = length;
        }
    }

    /** One more value that reads as the given type code (called by FileSignatureDispatcher). */
    void addNice(int type) {
        switch (type) {
            case 1: stringNice++; break;
            case 2: numberNice++; break;
            case 12: dateNice++; break;
            case 180: timestampNice++; break;
            case 181: timestampWithTzNice++; break;
            case NSTRING: nstringNice++; break;
            case 112: clobNice++; break;
            case 113: blobNice++; break;
            default: break;
        }
    }

    /** Stores a value given as hex text; null is a NULL column. */
    public void addValue(int row, String hex) {
        addValue(row, hex == null ? null : HexUtil.hexString2Bytes(hex));
    }

    /** Stores a raw value; null is a NULL column. */
    public void addValue(int row, byte[] value) {
        if (samples.size() < MAX_SAMPLES) {
            samples.add(new ValueEntry(row, value));
        }
    }

    /** Stores length bytes of the buffer from offset (absolute; the position is not moved). */
    public void addValue(int row, ByteBuffer data, int offset, int length) {
        if (samples.size() >= MAX_SAMPLES) {
            return;
        }
        byte[] value = new byte[length];
        for (int i = 0; i < length; i++) {
            value[i] = data.get(offset + i);
        }
        addValue(row, value);
    }

    /**
     * Picks the type: the first of DATE, TIMESTAMP WITH TIME ZONE, TIMESTAMP, NUMBER, VARCHAR,
     * NVARCHAR2, CLOB, BLOB that every non-null value fits; failing that the one most values fit;
     * RAW when none fits. A column with no values stays VARCHAR.
     */
    public void finish() {
        if (nonNullCount == 0) {
            columnType = 1;
            return;
        }
        int[][] candidates = {
            {12, dateNice}, {181, timestampWithTzNice}, {180, timestampNice}, {2, numberNice},
            {1, stringNice}, {NSTRING, nstringNice}, {112, clobNice}, {113, blobNice}
        };
        int best = 23;
        int bestCount = 0;
        for (int[] c : candidates) {
            if (c[1] >= nonNullCount) {
                columnType = c[0];
                return;
            }
            if (c[1] > bestCount) {
                best = c[0];
                bestCount = c[1];
            }
        }
        columnType = best;
    }

    public int getColumnType() {
        return columnType;
    }

    public int getNonNullCount() {
        return nonNullCount;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getStringNice() {
        return stringNice;
    }

    public int getNumberNice() {
        return numberNice;
    }

    public int getDateNice() {
        return dateNice;
    }

    public int getTimestampNice() {
        return timestampNice;
    }

    public int getTimestampWithTzNice() {
        return timestampWithTzNice;
    }

    public int getNstringNice() {
        return nstringNice;
    }

    public int getClobNice() {
        return clobNice;
    }

    public int getBlobNice() {
        return blobNice;
    }

    /** The first values seen, NULLs included, in row order. */
    public List<ValueEntry> getSamples() {
        return samples;
    }

    /** One stored sample: its row index and raw bytes (null for NULL). */
    public static class ValueEntry {
        private final int row;
        private final byte[] data;

        public ValueEntry(int row, byte[] data) {
            this.row = row;
            this.data = data;
        }

        public int getRow() {
            return row;
        }

        public byte[] getData() {
            return data;
        }
    }
}
