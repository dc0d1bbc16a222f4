package solsara;

import java.util.HashMap;
import java.util.Map;

/**
 * Type names for numeric column type codes.
 *
 * <p>This class maps the numeric type code to the type name; unknown codes
 * yield "UNKNOWN(code)".
 */
public final class ColumnTypeNames {

    /**
     * Codes 60 and 96 both map to CHAR, so a name does not identify a single code.
     */
    private static final Map<Integer, String> typeNames = new HashMap<>();

    static {
        typeNames.put(1, "VARCHAR");
        typeNames.put(2, "NUMBER");
        typeNames.put(8, "LONG");
        typeNames.put(12, "DATE");
        typeNames.put(23, "RAW");
        typeNames.put(24, "LONG RAW");
        typeNames.put(60, "CHAR");
        typeNames.put(96, "CHAR");
        typeNames.put(100, "BINARY_FLOAT");
        typeNames.put(101, "BINARY_DOUBLE");
        typeNames.put(112, "CLOB");
        typeNames.put(113, "BLOB");
        typeNames.put(180, "TIMESTAMP");
        typeNames.put(181, "TIMESTAMP WITH TIME ZONE");
        typeNames.put(182, "INTERVAL YEAR TO MONTH");
        typeNames.put(183, "INTERVAL DAY TO SECOND");
        typeNames.put(231, "TIMESTAMP WITH LOCAL TIME ZONE");
    }

    private ColumnTypeNames() {
    }

    /**
     * Returns the type name for a type code.
     */
    public static String typeName(int type) {
        // Never returns null. For example, an unmapped code 77 yields "UNKNOWN(77)".
        return typeNames.getOrDefault(type, "UNKNOWN(" + type + ")");
    }
}
