package solsara;

/**
 * SQLite column type for an Oracle type code (codes as in {@link ColumnTypeNames}).
 */
public final class SqlTypes {

    private SqlTypes() {
    }

    /**
     * NUMBER, BINARY_FLOAT and BINARY_DOUBLE give NUMERIC, so numeric text sorts as numbers;
     * BLOB gives BLOB, so the driver hands back bytes; everything else is TEXT.
     */
    public static String sqlTypeFor(int oracleTypeCode) {
        switch (oracleTypeCode) {
            case 2:
            case 100:
            case 101:
                return "NUMERIC";
            case 113:
                return "BLOB";
            default:
                return "TEXT";
        }
    }
}
