package solsara;

/**
 * Column descriptor: name, type code, type name, length, scale and precision.
 */
public final class ColumnInfo2 {

    private final String name;
    private final int    typeCode;
    private final String typeName;
    private final int    length;
    private final int    scale;
    private final int    precision;

    public ColumnInfo2(String name, int typeCode, String typeName,
                   int length, int scale, int precision) {
        // A null or blank name becomes "COL".
        this.name      = (name     != null && !name.isBlank())     ? name     : "COL";
        this.typeCode  = typeCode;
        // A missing type name falls back to a label that carries the code. For example, code 7
        // becomes "UNKNOWN(7)".
        this.typeName  = (typeName != null && !typeName.isBlank()) ? typeName : "UNKNOWN(" + typeCode + ")";
        this.length    = length;
        this.scale     = scale;
        this.precision = precision;
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    /** Column name; never null or blank. */
    public String getName()      { return name; }

    public int    getTypeCode()  { return typeCode; }

    /** Type name; never null or blank. */
    public String getTypeName()  { return typeName; }

    public int    getLength()    { return length; }

    public int    getScale()     { return scale; }

    public int    getPrecision() { return precision; }

    /**
     * True for the LOB type codes 112 and 113.
     */
    public boolean isLob() {
        // Only the type code decides this. typeName is not consulted.
        return typeCode == 112 || typeCode == 113;
    }
}
